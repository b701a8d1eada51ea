/*
 * Binds a list of client addresses to RecyclerView rows and narrows that list by free text. items
 * is what rows and getItem read; allItems is what the filter searches, and both point at the same
 * list after construction or setItems. A search runs AddressFilter, whose publishResults swaps
 * items for the matching subset and redraws. Row taps reach the listener with the row's position
 * in items, so callers should read the entry back through getItem.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.clients.ClientAddress;
import app.log.LogReporter;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows ClientAddress entries with the layout given at construction. items may be a filtered subset of
 * allItems.
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> implements Filterable {

    private List<ClientAddress> items;
    private final Context context;
    private final int layoutResId;
    private List<ClientAddress> allItems;  // Lista de todos los elementos
    private AddressFilter filter;
    private AddressItemClickListener clickListener;

    public AddressAdapter(Context context, int layoutResId, List<ClientAddress> items) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.allItems = items;
    }

    /**
     * Looks up the row's views once per inflated layout and forwards taps; as an inner class it
     * reads the adapter's clickListener at tap time, so a listener set after binding still
     * receives clicks.
     */
    public class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final View containerView;
        final TextView titleView;
        final TextView addressView;
        final TextView postalCodeView;
        final TextView phoneView;

        AddressViewHolder(View itemView) {

            super(itemView);

            titleView = itemView.findViewById(R.id.tvDomicilioTitulo);
            addressView = itemView.findViewById(R.id.tvDomicilioDireccion);
            postalCodeView = itemView.findViewById(R.id.tvDomicilioCodPostal);
            phoneView = itemView.findViewById(R.id.tvDomicilioTelefono);
            containerView = itemView.findViewById(R.id.listitem_domicilio_contenedor);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is read at tap time and indexes the current, possibly filtered,
                // items list; RecyclerView gives NO_POSITION (-1) when the row has no settled
                // adapter position.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

    }

    public void setOnItemClickListener(AddressAdapter.AddressItemClickListener listener) {
        this.clickListener = listener;
    }

    public ClientAddress getItem(int index) {
        return items.get(index);
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int index) {

        try {

            ClientAddress address = items.get(index);

            if (address != null) {

                String direccionEnvio = address.getAddress() == null ? context.getString(R.string.info_sin_direccion) : address.getAddress();
                // Joins postal code, town and province with single spaces, turning nulls into
                // empty parts and wrapping the province in brackets: 28001, Madrid and Madrid give
                // "28001 Madrid (Madrid)", while a missing province leaves "28001 Madrid " with a
                // trailing space.
                String codPostalLocalidad = (address.getPostalCode() == null ? "" : address.getPostalCode()) + " "
                        + (address.getTown() == null ? "" : address.getTown()) + " "
                        + (address.getProvince() == null ? "" : "(" + address.getProvince() + ")");
                String telefono = address.getPhone();
                String nombreEnvio = address.getName() == null ? context.getString(R.string.info_sin_nombre) : address.getName();

                holder.titleView.setText(nombreEnvio);
                holder.addressView.setText(direccionEnvio);
                holder.postalCodeView.setText(codPostalLocalidad);
                holder.phoneView.setText(telefono);

                // Only the selection layout colors rows: row 0 gets the default-entry color and
                // every other row gets the standard selector back, which is needed because a
                // recycled holder that last showed row 0 would otherwise keep the highlight.
                if (layoutResId == R.layout.listitem_domicilio_elegir) {
                    if (index == 0) {
                        holder.containerView.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.listitem_predeterminado));
                    } else {
                        holder.containerView.setBackgroundResource(R.drawable.selector_list_standard);
                    }
                }
            }

        } catch (IndexOutOfBoundsException exception) {

            // Reached when index falls outside items, for instance after items was swapped for a
            // shorter list; the row is left unbound and the error goes to the crash reporter and
            // the local log.
            exception.printStackTrace();
            LogReporter.recordCrashlyticsException(exception);

            LogReporter.writeLogEntry(
                    context,
                    "AdapDomicilio",
                    "ERROR",
                    "Error en adaptador de DOMICILIO: " + exception.getMessage());
        }
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int index) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new AddressViewHolder(view);
    }

    /**
     * Both fields take the same reference, so any earlier filter result is dropped and the next
     * search starts from this list.
     */
    public void setItems(List<ClientAddress> items) {
        this.items = items;
        this.allItems = items;
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created on first use and reused for every search.
        if (filter == null) {
            filter = new AddressFilter();
        }
        return filter;
    }

    // Retorna el número de elementos de la lista
    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /* Clases internas */

    private class AddressFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // This works from allItems, so an empty constraint restores the full list.
            if (constraint == null || constraint.length() == 0) {
                results.values = allItems;
                results.count = allItems.size();
            } else {
                List<ClientAddress> filteredList = new ArrayList<>();
                // Case-insensitive substring match over name, address, town, province and
                // description; postal code and phone are not searched, so "mad" keeps an address
                // in Madrid but "280" matches only if it appears in one of those fields.
                String searchStr = constraint.toString().toLowerCase();
                for (ClientAddress address : allItems) {
                    if ((address.getName() != null && address.getName().toLowerCase().contains(searchStr)) ||
                            (address.getAddress() != null && address.getAddress().toLowerCase().contains(searchStr)) ||
                            (address.getTown() != null && address.getTown().toLowerCase().contains(searchStr)) ||
                            (address.getProvince() != null && address.getProvince().toLowerCase().contains(searchStr)) ||
                            (address.getDescription() != null && address.getDescription().toLowerCase().contains(searchStr))) {
                        filteredList.add(address);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread after performFiltering; both branches store a
            // List<ClientAddress>, so the unchecked cast holds.
            items = (List<ClientAddress>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the tapped row view and its position in the currently shown, possibly filtered,
     * list.
     */
    public interface AddressItemClickListener {
        void onItemClick(View view, int index);
    }

}
