/*
 * Binds Client records to a RecyclerView list and filters them by search text. The adapter keeps
 * two references: items, which is what is shown, and allItems, the full list from the constructor
 * or setItems. Filtering replaces items with a list of matches, and restoreItems points items back
 * at allItems. Each row shows in bold the field named by the clients-order setting, and treats
 * null, empty or the literal string "null" as missing. Row taps go to an OnClientClickListener,
 * which must be set before view holders are created, because a holder attaches its click handler
 * only when a listener exists.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.log.LogReporter;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import app.clients.Client;

import java.util.ArrayList;
import java.util.List;

public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.ClientViewHolder> implements Filterable {

    /**
     * The list being displayed. It is the same object as allItems until a filter publishes a
     * result.
     */
    private List<Client> items;
    private List<Client> allItems;
    private final Context context;
    private OnClientClickListener listener;
    private final AppSettings preferences;


    public class ClientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView brandView;
        private final TextView codeView;
        private final TextView townView;
        private final TextView phoneView;

        public ClientViewHolder(View itemView){
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.tvClienteNombre);
            brandView = (TextView)itemView.findViewById(R.id.tvClienteMarca);
            codeView = (TextView)itemView.findViewById(R.id.tvClienteCodQlink);
            townView = (TextView)itemView.findViewById(R.id.tvClientePoblacion);
            phoneView = (TextView)itemView.findViewById(R.id.tvClienteTelefono);

            if (listener != null) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 (NO_POSITION) while the row is being removed, and the
            // listener receives it as it is.
            listener.onItemClick(v, getAdapterPosition());
        }
    }


    public ClientAdapter(Context context, List<Client> items) {
        this.preferences = AppSettings.getInstance(context);
        this.items = items;
        this.context = context;
        // Both fields start as the same list.
        this.allItems = items;
    }

    public void appendItems(List<Client> apItems) {
        // Adds to whatever list items points to. With no filter active that is also allItems, so
        // the new clients survive restoreItems. After a filter it is only the list of matches.
        items.addAll(apItems);
    }

    public Client getItem(int position) {
        // A negative position gives null. A position past the end throws from List.get.
        if (items != null && position >= 0) {
            return items.get(position);
        } else {
            return null;
        }
    }


    @Override
    public void onBindViewHolder(ClientViewHolder holder, int position) {
        String poblacion = "";
        String provincia = "";

        try {
            Client client = items.get(position);
            String order = preferences.getClientsOrder();

            if(client != null){
                // The order setting, for example "nombre", "marca", "codigo", "poblacion" or
                // "provincia", selects which field is drawn bold.
                if(order.equals("nombre")) {
                    holder.nameView.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    holder.nameView.setTypeface(Typeface.DEFAULT);
                }

                if(client.getName() != null && !client.getName().isEmpty() && !client.getName().equals("null")) {
                    holder.nameView.setText(client.getName());
                } else {
                    holder.nameView.setText(context.getString(R.string.info_sin_nombre));
                }

                if(client.getBrand() == null || client.getBrand().isEmpty() || client.getBrand().equals("null")){
                    holder.brandView.setTypeface(Typeface.DEFAULT);
                    holder.brandView.setText(context.getString(R.string.info_sin_marca));
                } else {
                    if(order.equals("marca")){
                        // Bold is derived from the current typeface. The other branch first resets
                        // to DEFAULT so that a recycled view which was bold loses it.
                        holder.brandView.setTypeface(holder.brandView.getTypeface(), Typeface.BOLD);
                    } else {
                        holder.brandView.setTypeface(Typeface.DEFAULT);
                        holder.brandView.setTypeface(holder.brandView.getTypeface(), Typeface.NORMAL);
                    }
                    holder.brandView.setText(client.getBrand());
                }

                // A code of 0 counts as no code. INVISIBLE keeps the row layout aligned.
                if(client.getCode() != 0) {
                    holder.codeView.setText(String.format(context.getString(R.string.format_cliente_codigo), client.getCode()));
                    if(order.equals("codigo")){
                        holder.codeView.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        holder.codeView.setTypeface(Typeface.DEFAULT);
                    }
                    holder.codeView.setVisibility(View.VISIBLE);
                } else {
                    holder.codeView.setVisibility(View.INVISIBLE);
                }

                if(client.getTown() != null && !client.getTown().isEmpty() && !client.getTown().equals("null")){
                    poblacion = (order.equals("poblacion")) ? "<b>" + client.getTown() + "</b>" : client.getTown();
                }

                // Town and province are joined with a comma, and each is wrapped in a b tag when
                // it is the sort field. Example: order "provincia", town Lugo and province Galicia
                // give "Lugo, <b>Galicia</b>"; with no town the text is only "<b>Galicia</b>".
                if(client.getProvince() != null && !client.getProvince().isEmpty() && !client.getProvince().equals("null")){
                    provincia = (order.equals("provincia")) ? "<b>" + client.getProvince() + "</b>" : client.getProvince();
                    poblacion = (poblacion.isEmpty()) ? poblacion + provincia : poblacion + ", " + provincia;
                }

                if(!poblacion.isEmpty()) {
                    // Html.fromHtml turns the b tags into bold spans. API 24 and later needs the
                    // mode argument.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.townView.setText(Html.fromHtml(poblacion, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        holder.townView.setText(Html.fromHtml(poblacion));
                    }
                } else {
                    holder.townView.setText(context.getString(R.string.info_sin_poblacion));
                }

                // A missing phone is set to GONE, so the row shrinks.
                if(client.getPhone() == null || client.getPhone().isEmpty() || client.getPhone().equals("null")) {
                    holder.phoneView.setVisibility(View.GONE);
                } else {
                    holder.phoneView.setText(client.getPhone());
                    holder.phoneView.setVisibility(View.VISIBLE);
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            LogReporter.recordCrashlyticsException(ex);
            LogReporter.writeLogEntry(context, "AdapCliente", "ERROR", "Error en adaptador de CLIENTES: " + ex.getMessage());
        }
    }

    @Override
    public ClientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_cliente, parent, false);

        return new ClientViewHolder(itemView);
    }

    /**
     * Callers restore before filtering because the filter searches the current items, not
     * allItems.
     */
    public void restoreItems(){
        items = allItems;
    }

    public interface OnClientClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnClientClickListener(OnClientClickListener clientClickListener){
        listener = clientClickListener;
    }

    public void setItems(List<Client> items) {
        this.items = items;
        this.allItems = items;
    }

    @Override
    public Filter getFilter() { return new ClientFilter(); }

    private class ClientFilter extends Filter {

        ClientFilter(){ super(); }

        @Override
        protected FilterResults performFiltering(CharSequence search) {
            String filterPattern;
            List<Client> auxList = new ArrayList<>();
            FilterResults filterResults = new FilterResults();

            if (search != null && search.length() != 0) {
                filterPattern = search.toString().toLowerCase();

                for (Client client: items){
                    if( ( client.getName() != null && !client.getName().isEmpty() && client.getName().toLowerCase().contains(filterPattern) ) ||
                        ( client.getBrand() != null && !client.getBrand().isEmpty() && client.getBrand().toLowerCase().contains(filterPattern) ) ||
                        ( client.getTown() != null && !client.getTown().isEmpty() && client.getTown().toLowerCase().contains(filterPattern) ) ||
                        ( client.getProvince() != null && !client.getProvince().isEmpty() && client.getProvince().toLowerCase().contains(filterPattern) ) || Integer.toString(client.getCode()).contains(filterPattern))
                    {
                        auxList.add(client);
                    }
                }
                filterResults.values = auxList;
                filterResults.count = auxList.size();
            } else {
                // A null or empty search returns the current items unchanged.
                filterResults.values = items;
                filterResults.count = items.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence search, FilterResults filterResults){
            // Runs on the main thread. A search with zero matches falls back to the full list, so
            // the user sees every client instead of an empty list.
            items = (List<Client>) filterResults.values;
            if (filterResults.count == 0) {
                restoreItems();
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }
}
