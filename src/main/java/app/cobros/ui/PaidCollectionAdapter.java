/*
 * Binds completed collection records to list rows through the shared database facade, which is
 * opened and closed around each row's lookups. Each row looks up its collection format and client;
 * when the record has no column count, it also looks up a matching pending collection for the
 * invoice text. The visible list starts as the list given at construction. The filter, setItems
 * and restoreAllItems replace it, and filtering narrows whichever list is current. Row clicks go
 * to an optional listener together with the adapter position.
 */
package app.cobros.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.printer2.CompletedCollection;
import app.printer2.CollectionType;
import app.printer2.PendingCollection;
import app.log.LogReporter;
import app.util.DateUtils;
import app.util.NumberFormatter;

public class PaidCollectionAdapter extends RecyclerView.Adapter<PaidCollectionAdapter.PaidViewHolder> implements Filterable {
    private final Context context;
    private final DatabaseFacade database;
    /**
     * Reference to the list given at construction; restoreAllItems makes it the visible list
     * again.
     */
    private final List<CompletedCollection> allItems;
    /**
     * The list actually displayed. It starts as the same object as allItems and is replaced by
     * filtering, setItems and restoreAllItems.
     */
    private List<CompletedCollection> items;
    /**
     * Final, so every row of one adapter either shows or hides the client block.
     */
    private final boolean showDetails;
    private PaidItemClickListener clickListener;
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private PaidFilter filter;

    /**
     * Shows client details by default, delegating with showDetails set to true.
     */
    public PaidCollectionAdapter(List<CompletedCollection> items, Context context) {
        this(items, context, true);
    }

    public PaidCollectionAdapter(List<CompletedCollection> items, Context context, boolean showDetails) {
        this.items = items;
        this.allItems = items;

        // Only the facade is fetched here; each bind and each filter pass opens and closes it
        // itself.
        this.database = DatabaseFacade.getInstance(context);

        this.context = context;

        this.showDetails = showDetails;
    }

    public void setOnItemClickListener(PaidItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Returns null instead of throwing when the list is null or the position is outside it, for
     * example position 5 in a 5-item list. The out-of-range case also prints a stack trace.
     */
    public CompletedCollection getItem(int position) {
        List<CompletedCollection> items = this.items;
        if (items != null) {
            try {
                return items.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(PaidViewHolder holder, int position) {
        try {
            CompletedCollection item = items.get(position);
            if (item != null) {
                String brand;
                String clientName;
                String clientCode;
                String city;

                CollectionType format;
                Client client;

                // One open covers every lookup in this row: format, client and the fallback
                // PendingCollection. It is closed only after the last one.
                database.open();

                format = item.findFormat(database);
                // When no format is found, the type text is cleared.
                if (format != null) {
                    holder.typeText.setText(format.getPattern());
                } else {
                    holder.typeText.setText("");
                }

                // Hidden layouts are never made visible again, which holds because showDetails
                // cannot change for this adapter.
                if (showDetails) {
                    client = item.resolveProfile(database);
                    // A missing client clears the four text views, so a recycled row does not keep
                    // the previous client's values.
                    if (client != null) {
                        brand = null;
                        clientName = null;
                        clientCode = null;
                        city = null;

                        // Null and empty names both fall back to the placeholder string; brand and
                        // city below follow the same rule.
                        if (client.getName() != null && !client.getName().isEmpty()) {
                            clientName = client.getName();
                        } else {
                            clientName = context.getString(R.string.info_sin_nombre);
                        }
                        holder.clientNameText.setText(clientName);

                        if (client.getBrand() != null && !client.getBrand().isEmpty()) {
                            brand = client.getBrand();
                        } else {
                            brand = context.getString(R.string.info_sin_marca);
                        }
                        holder.clientBrandText.setText(brand);

                        // The client code always goes through the code format resource and has no
                        // placeholder fallback.
                        clientCode = String.format(context.getString(R.string.format_cliente_codigo), client.getCode());
                        holder.clientCodeText.setText(clientCode);

                        if (client.getCity() != null && !client.getCity().isEmpty()) {
                            city = client.getCity();
                        } else {
                            city = context.getString(R.string.info_sin_poblacion);
                        }
                        holder.cityText.setText(city);
                    } else {
                        holder.clientNameText.setText("");
                        holder.clientBrandText.setText("");
                        holder.clientCodeText.setText("");
                        holder.cityText.setText("");
                    }
                } else {
                    holder.clientLayout.setVisibility(View.GONE);
                    holder.brandLayout.setVisibility(View.GONE);
                }

                String invoice = null;
                // A non-zero column count is used directly as the invoice number, with the model
                // appended in brackets and upper case. Otherwise the reference comes from the
                // matching PendingCollection.
                if (item.getColumns() != 0) {
                    invoice = String.format(context.getString(R.string.format_cobro_factura), item.getColumns());

                    if (item.getModel() != null && !item.getModel().isEmpty()) {
                        // Appends a space, the model in brackets and a trailing space; for
                        // example, model "ab" appends " [AB] ". toUpperCase uses the default
                        // locale.
                        invoice += " [" + item.getModel().toUpperCase() + "] ";
                    }
                } else {
                    // Looked up by the item's client, year, nominal height, type and number. It
                    // needs the database still open from above.
                    PendingCollection data = database.findPendingChargeByKey(item.getType(), item.getWidth(),
                            item.getNominalHeight(), item.getEncoding(), item.getSpeed());
                    // When no PendingCollection matches, or it has a page count of 0, the "no value" text
                    // is shown.
                    if (data != null) {
                        if (data.getPageCount() != 0) {
                            invoice = String.format(context.getString(R.string.format_cobro_factura), data.getPageCount());
                        } else {
                            invoice = context.getString(R.string.info_no_valor);
                        }

                        // The label is appended even when the no-value text was chosen, so label
                        // "x" still adds " [X] " after it.
                        if (data.getLabel() != null && !data.getLabel().isEmpty()) {
                            invoice += " [" + data.getLabel().toUpperCase() + "] ";
                        }
                    } else {
                        invoice = context.getString(R.string.info_no_valor);
                    }
                }

                holder.invoiceText.setText(invoice);

                // The offset field is what this row shows as the amount, formatted with two
                // decimals.
                String amount = String.format(context.getString(R.string.format_importe_euros),
                        NumberFormatter.formatDoubleDecimal(item.getOffset(), 2, true));
                holder.amountText.setText(amount);

                String date = DateUtils.formatShortDate(context, item.getDate(), false);
                holder.dateText.setText(date != null ? date : "");

                // Reached only on the normal path; the state switch below needs no database.
                database.close();

                // States 1 and 2 each pick a background selector. Any other state sets none, so
                // the row keeps the background it already had.
                switch (item.getState()) {
                    case 1:
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                        break;
                    case 2:
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado);
                        break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapCobroRealizado", "ERROR", "Error en adaptador de COBROS REALIZADOS: " + e.getMessage());
        }
    }

    @Override
    public PaidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_cobro_realizado, parent, false);

        return new PaidViewHolder(view);
    }

    /**
     * Does not notify RecyclerView; the caller must refresh the list after swapping it back.
     * setItems below behaves the same.
     */
    public void restoreAllItems() {
        items = allItems;
    }

    public void setItems(List<CompletedCollection> items) {
        this.items = items;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new PaidFilter();
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        // Zero while no list is set, so RecyclerView binds no rows.
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    public interface PaidItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * As android.widget.Filter does, performFiltering runs on a background worker thread and
     * publishResults on the main thread, so the database lookups here happen off the main thread.
     */
    private class PaidFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty query returns the current list unchanged. Because items may already
            // be a filtered list, clearing the query does not bring back removed rows without
            // restoreAllItems.
            if (constraint != null && constraint.length() != 0) {
                String name, brand, code, type;
                Client client;

                List<CompletedCollection> filteredList = new ArrayList<CompletedCollection>();
                // Lowercasing both the query and each field makes the match a case-insensitive
                // substring search.
                String query = constraint.toString().toLowerCase();

                // Opened once for the whole loop and closed after it.
                database.open();

                // Obtenemos los datos del cliente a través de la sesión
                for (CompletedCollection s : items) {
                    // An exception for one item drops only that item.
                    try {
                        name = "";
                        brand = "";
                        code = "";
                        type = "";

                        client = s.resolveProfile(database);
                        if (client != null) {
                            name = client.getName() != null ? client.getName() : "";
                            brand = client.getBrand() != null ? client.getBrand() : "";
                            // The numeric code is matched as text, so the query "12" matches code
                            // 3124.
                            code = String.valueOf(client.getCode());
                        }

                        CollectionType format = s.findFormat(database);
                        if (format != null) {
                            type = format.getPattern();
                        }

                        // An item is kept if its name, brand, code or format pattern contains the
                        // query; for example, "ab" keeps a row whose brand is "Abc".
                        if (name.toLowerCase().contains(query) || brand.toLowerCase().contains(query) || code.toLowerCase().contains(query) || type.toLowerCase().contains(query)) {
                            filteredList.add(s);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                database.close();

                results.values = filteredList;
                results.count = filteredList.size();
            } else {
                results.values = items;
                results.count = PaidCollectionAdapter.this.items.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The unchecked cast is needed because FilterResults.values is an Object; the whole
            // list is then redrawn.
            items = (List<CompletedCollection>) results.values;

            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once and makes the whole row clickable.
     */
    public class PaidViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View container;

        final View clientLayout;
        final View brandLayout;

        final TextView clientNameText;
        final TextView clientBrandText;
        final TextView clientCodeText;

        final TextView invoiceText;
        final TextView amountText;
        final TextView dateText;
        final TextView typeText;

        final TextView cityText;

        PaidViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.lytCobroRealizadoContenedor);

            clientLayout = view.findViewById(R.id.lytCobroRealizadoCliente);
            brandLayout = view.findViewById(R.id.lytCobroRealizadoMarca);

            clientNameText = view.findViewById(R.id.tvCobroRealizadoClienteNombre);
            clientBrandText = view.findViewById(R.id.tvCobroRealizadoClienteMarca);
            clientCodeText = view.findViewById(R.id.tvCobroRealizadoClienteCodigo);

            cityText = view.findViewById(R.id.tvCobroRealizadoClientePoblacion);

            invoiceText = view.findViewById(R.id.tvCobroRealizadoFactura);
            amountText = view.findViewById(R.id.tvCobroRealizadoImporte);
            dateText = view.findViewById(R.id.tvCobroRealizadoFecha);

            typeText = view.findViewById(R.id.tvCobroRealizadoTipo);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                // pending, and that value is passed on unchanged.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
