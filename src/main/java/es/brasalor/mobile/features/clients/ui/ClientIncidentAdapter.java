/*
 * Binds a list of Incidence objects to RecyclerView rows showing the note, short date, type label
 * with code, icon and a status colour. The row layout and whether a status background drawable is
 * applied are chosen at construction; the two-argument form uses the incident row layout with
 * backgrounds on. Each bind also installs a click listener on the icon that shows a toast beside
 * it with the type label and status text. Taps on the row itself go to the optional
 * OnIncidentClickListener along with the adapter position.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.incidence.Incidence;
import app.log.LogReporter;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import java.util.Calendar;
import java.util.List;

/**
 * Adaptador utilizado por la ventana con el detalle de un cliente, en su parte con las incidencias.
 */
public class ClientIncidentAdapter extends RecyclerView.Adapter<ClientIncidentAdapter.ClientIncidentViewHolder> {

    // Global
    private final Context context;
    /**
     * Replaced by setIncidences; getItemCount treats null as an empty list.
     */
    private List<Incidence> incidences;

    private final int layoutId;
    /**
     * Controls only the container's background drawable; the backgroundImage tint is applied
     * regardless.
     */
    private final boolean showStateBackground;

    private OnIncidentClickListener clickListener;

    /**
     * Constructor.
     */
    public ClientIncidentAdapter(Context context, List<Incidence> items, int layoutId, boolean showStateBackground) {
        this.context = context;
        this.incidences = items;

        this.layoutId = layoutId;
        this.showStateBackground = showStateBackground;
    }

    public ClientIncidentAdapter(Context context, List<Incidence> items) {
        // Defaults to the client incident row layout with status backgrounds enabled.
        this(context, items, R.layout.listitem_cliente_incidencia, true);
    }

    // INTERFACE
    // -----------------------------------------------------------------------------------------------------------------

    public interface OnIncidentClickListener {
        void onItemClick(View v, int position);
    }

    public void setOnItemClickListener(OnIncidentClickListener listener) {
        clickListener = listener;
    }

    /**
     * An out-of-range position is swallowed silently and returns null.
     */
    public Incidence getItem(int position) {
        Incidence incidence = null;

        try {
            incidence = incidences.get(position);
        } catch (IndexOutOfBoundsException e) {}

        return incidence;
    }

    // VIEW HOLDER
    // -----------------------------------------------------------------------------------------------------------------

    public class ClientIncidentViewHolder extends RecyclerView.ViewHolder {

        final View containerView;
        final TextView typeText;
        final TextView dateText;
        final TextView detailText;
        final ImageView iconImage;
        final ImageView backgroundImage;

        ClientIncidentViewHolder(View view) {
            super(view);
            containerView = view.findViewById(R.id.incidencia_contenedor);
            typeText = view.findViewById(R.id.tvIncidenciaTipo);
            dateText = view.findViewById(R.id.tvIncidenciaFecha);
            detailText = view.findViewById(R.id.tvIncidenciaDetalle);
            iconImage = view.findViewById(R.id.imgIncidenciaIcono);
            backgroundImage = view.findViewById(R.id.imgIncidenciaFondo);

            // The whole row forwards taps; getAdapterPosition can be NO_POSITION (-1) during
            // removal and is passed on unchanged.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public ClientIncidentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ClientIncidentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientIncidentViewHolder holder, int position) {
        try {
            // A null entry skips all binding for the row.
            final Incidence incidence = incidences.get(position);

            if (incidence != null) {
                // El detalle es opcional; si no lo tiene se indica que no está especificado
                String detail;
                // A null or empty note is replaced by the "not specified" text.
                if (incidence.getNote() != null && !incidence.getNote().isEmpty()) {
                    detail = incidence.getNote();
                } else {
                    detail = context.getString(R.string.info_sin_especificar);
                }
                holder.detailText.setText(detail);

                // Si hay fecha válida la mostramos en un formato más corto
                String dateString = DateUtils.formatShortDate(context, incidence.getDate(), incidence.getDate().get(Calendar.HOUR_OF_DAY) > 0 || incidence.getDate().get(Calendar.MINUTE) > 0);
                // The time is included only when the hour or minute is non-zero, so 00:00 shows
                // the date alone and 09:30 shows the date and time. A null result clears the text
                // so recycled rows do not keep an old date.
                if (dateString != null) {
                    holder.dateText.setText(dateString);
                } else {
                    holder.dateText.setText("");
                }

                // Produces "<type label> [<code>]".
                String code = incidence.getCode();
                String label = incidence.getTypeLabel(context) + " [" + code + "]";
                holder.typeText.setText(label);

                // Establece un mini-icono para cada incidencia
                holder.iconImage.setImageDrawable(incidence.getIcon(context));

                // Muestra el color de fondo según el estado de la incidencia
                String info = incidence.getTypeLabel(context);

                // Only states 0, 1 and 2 are handled, and here state 1 is sent and 2 is finalized,
                // which differs from the document numbering. Any other state leaves the background
                // and tint untouched, and the toast shows the type label alone.
                switch (incidence.getState()) {
                    case 0:
                        if (showStateBackground) {
                            holder.containerView.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                        }
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
                        info += " " + context.getString(R.string.doc_estado_sin_enviar);
                        break;
                    case 1:
                        if (showStateBackground) {
                            holder.containerView.setBackgroundResource(R.drawable.selector_list_elemento_enviado);
                        }
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_enviado));
                        info += " " + context.getString(R.string.doc_estado_enviado);
                        break;
                    case 2:
                        if (showStateBackground) {
                            holder.containerView.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                        }
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_finalizado));
                        info += " " + context.getString(R.string.doc_estado_finalizado);
                        break;
                }

                // Establece una descripción breve de la incidencia en función del estado actual...
                final String label2 = info;

                // Al pulsar sobre el icono del estado de las incidencias, mostrara una notificación en pantalla con información
                holder.iconImage.setOnClickListener(new View.OnClickListener() {
                    // label2 is a final copy of info so the anonymous listener can capture it; the
                    // listener is replaced on each bind.
                    @Override
                    public void onClick(View view) {
                        // pos receives the icon's on-screen x and y, from which the toast offset
                        // is computed.
                        int[] pos = new int[2];
                        holder.iconImage.getLocationOnScreen(pos);
                        Toast toast = Toast.makeText(context, label2, Toast.LENGTH_SHORT);
                        // x is the icon's on-screen right edge plus 5, while y is its
                        // on-screen top minus 10.
                        toast.setGravity(Gravity.TOP | Gravity.START, pos[0] + holder.iconImage.getWidth() + 5, pos[1] - 10);
                        toast.show();
                    }
                });
            }

        } catch (IndexOutOfBoundsException e) {
            // An out-of-range position is printed, reported to Crashlytics and written to the app
            // log, and the row is left unbound.
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapClienteIncidencia", "ERROR", "Error en adaptador de INCIDENCIAS: " + e.getMessage());
        }
    }

    public void setIncidences(List<Incidence> incidences) {
        // Does not notify the adapter, so the caller must trigger a refresh.
        this.incidences = incidences;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        int result = 0;

        if (incidences != null) {
            result = incidences.size();
        }
        return result;
    }
}
