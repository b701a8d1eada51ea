/*
 * Shows cargo records in a RecyclerView, one row per record, and lets a text query narrow the
 * list. The constructor and setItems store one list as both the shown list `items` and the master
 * list `allItems`. The filter builds a new list from `allItems` and publishResults swaps it into
 * `items`, while restoreItems points `items` back at the master. onBindViewHolder picks images by
 * record type and colors by lane, and opens the shared DatabaseFacade around the origin and
 * destination warehouse lookups. Row taps go through the holder to the optional
 * CargaClickListener, with the adapter position.
 */
package es.brasalor.mobile.features.loads.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cargo.CargoRecord;
import app.database.DatabaseFacade;
import app.document.model.Warehouse;
import app.log.LogReporter;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CargaAdapter extends RecyclerView.Adapter<CargaAdapter.CargaViewHolder> implements Filterable {

    /**
     * The list rows are drawn from; it is either the same object as `allItems` or a list built by
     * the filter.
     */
    private List<CargoRecord> items;
    private CargaClickListener listener;
    private CargaFilter filter;
    /**
     * Unfiltered list that the filter reads from; only the constructor and setItems replace it.
     */
    private List<CargoRecord> allItems;

    private final Context context;
    /**
     * Shared database handle from getInstance; bind and filter open it before their lookups and
     * close it afterwards.
     */
    private final DatabaseFacade session;

    public CargaAdapter(List<CargoRecord> items, Context context) {
        this.items = items;
        allItems = items;
        this.context = context;
        this.session = DatabaseFacade.getInstance(context);
    }

    public void setListener(@Nullable CargaClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null instead of throwing when the list is null or the position is out of range; for
     * example, position 5 in a 3-item list prints the exception and yields null.
     */
    public CargoRecord getItem(int position) {
        CargoRecord item = null;
        if (items != null) {
            try {
                item = items.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    @Override
    public void onBindViewHolder(@NonNull CargaViewHolder holder, int position) {
        try {
            CargoRecord doc = items.get(position);
            if (doc != null) {
                Drawable icono;
                Drawable fondo;

                // Types 'C', 'D' and 'T' each choose their own icon and background image; any
                // other character falls back to the 'C' pair.
                char type = doc.getType();

                switch (type) {
                    case 'C':
                        icono = ContextCompat.getDrawable(context, R.drawable.ic_info_carga);
                        fondo = ContextCompat.getDrawable(context, R.drawable.img_carga_carga);
                        break;
                    case 'D':
                        icono = ContextCompat.getDrawable(context, R.drawable.ic_info_descarga);
                        fondo = ContextCompat.getDrawable(context, R.drawable.img_carga_descarga);
                        break;
                    case 'T':
                        icono = ContextCompat.getDrawable(context, R.drawable.ic_info_traspaso);
                        fondo = ContextCompat.getDrawable(context, R.drawable.img_carga_traspaso);
                        break;
                    default:
                        icono = ContextCompat.getDrawable(context, R.drawable.ic_info_carga);
                        fondo = ContextCompat.getDrawable(context, R.drawable.img_carga_carga);
                }

                holder.typeText.setText(doc.getCode());
                holder.typeText.setCompoundDrawablesWithIntrinsicBounds(icono, null, null, null);

                // The size bits grow from small to xlarge, so this is true for large and
                // extra-large screens. Only those screens show the background image and icon;
                // smaller screens hide both.
                boolean xlarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

                if (xlarge) {
                    holder.icon.setImageDrawable(fondo);

                    // Lanes 0, 1 and 2 each set a tint on the background image; other lane values
                    // make no tint call.
                    switch (doc.getLane()) {
                        case 0:
                            // ESTADO_NO_ENVIADO
                            holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
                            break;
                        case 1:
                            // ESTADO_FINALIZADO
                            holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_finalizado));
                            break;
                        case 2:
                            // ESTADO_ENVIADO
                            holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_enviado));
                            break;
                    }
                } else {
                    holder.backgroundImage.setVisibility(View.GONE);
                    holder.icon.setVisibility(View.GONE);
                }

                // The session is open only for the two warehouse lookups; a missing warehouse
                // shows the placeholder string instead of a name.
                session.open();

                Warehouse wrhOrigin = doc.resolveOrigin(session);
                Warehouse wrhDestination = doc.resolveDestination(session);

                session.close();

                holder.originText.setText(wrhOrigin != null ? wrhOrigin.getName() : context.getString(R.string.info_sin_almacen));
                holder.destinationText.setText(wrhDestination != null ? wrhDestination.getName() : context.getString(R.string.info_sin_almacen));

                // The last argument is true when the start time has a nonzero hour or minute, so
                // 00:00 passes false and 09:30 passes true. A null result leaves the date text the
                // view already had.
                String fecha = DateUtils.formatShortDate(context, doc.getStartDate(), (doc.getStartDate().get(Calendar.HOUR_OF_DAY) > 0 || doc.getStartDate().get(Calendar.MINUTE) > 0));

                if (fecha != null)
                    holder.dateText.setText(fecha);

                // The row background selector follows the same three lane values as the tint
                // above.
                switch (doc.getLane()) {
                    case 0:
                        // ESTADO_NO_ENVIADO
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                        break;
                    case 1:
                        // ESTADO_FINALIZADO
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                        break;
                    case 2:
                        // ESTADO_ENVIADO
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado);
                        break;
                }
            }

        } catch (IndexOutOfBoundsException e) {
            // Only index errors are caught here; they are printed, reported and written to the app
            // log, and the row is left unbound.
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapCarga", "ERROR", "Error en adaptador de CARGAS: " + e.getMessage());
        }
    }


    @NonNull
    @Override
    public CargaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.listitem_carga, viewGroup, false);
        return new CargaViewHolder(view);
    }

    /**
     * Points `items` back at the master list without notifying, so the caller must trigger the
     * refresh.
     */
    public void restoreItems() {
        items = allItems;
    }

    /**
     * Both fields end up referencing the caller's list, and no change is notified here.
     */
    public void setItems(@NonNull List<CargoRecord> items) {
        this.items = items;
        allItems = items;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused for every later call.
        if (filter == null) {
            filter = new CargaFilter();
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface CargaClickListener {
        void onItemClick(View v, int pos);
    }

    class CargaViewHolder extends RecyclerView.ViewHolder {

        final TextView typeText, originText, destinationText, dateText;
        final ImageView backgroundImage, icon;
        final View container;

        CargaViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.lytCargaContenedor);
            backgroundImage = view.findViewById(R.id.imgCargaFondo);
            icon = view.findViewById(R.id.imgCargaIcono);
            typeText = view.findViewById(R.id.tvCargaTipo);
            originText = view.findViewById(R.id.tvCargaAlmacenOrigen);
            destinationText = view.findViewById(R.id.tvCargaAlmacenDestino);
            dateText = view.findViewById(R.id.tvCargaFecha);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION when the row is no
                    // longer bound, and that value is passed on unchanged.
                    if (listener != null)
                        listener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }

    private class CargaFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filterWords) {
            FilterResults res = new FilterResults();
            // A null or empty query returns the full `allItems` list itself, not a copy.
            if (filterWords == null || filterWords.length() == 0) {
                res.values = CargaAdapter.this.allItems;
                res.count = CargaAdapter.this.allItems.size();
            } else {
                List<CargoRecord> filteredCargas = new ArrayList<>();
                // The query is lowercased once so that codes and descriptions match
                // case-insensitively as substrings; for example, the query "Ab" matches the code
                // "XAB1".
                String words = filterWords.toString().toLowerCase();

                session.open();

                for (CargoRecord item : CargaAdapter.this.allItems) {
                    String cargaCode = item.getCode();

                    // A record whose code or description throws, such as a null value, is skipped
                    // and filtering goes on with the next record.
                    try {
                        if (cargaCode.toLowerCase().contains(words) || item.getDescription().toLowerCase().contains(words))
                            filteredCargas.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                session.close();

                res.values = filteredCargas;
                res.count = filteredCargas.size();
            }
            return res;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread after performFiltering has run in the background; the shown
            // list becomes either a new filtered list or `allItems` itself.
            CargaAdapter.this.items = (List<CargoRecord>) results.values;
            CargaAdapter.this.notifyDataSetChanged();
        }
    }
}
