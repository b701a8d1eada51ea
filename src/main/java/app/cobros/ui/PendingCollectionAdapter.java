/*
 * Binds pending collection records to list rows in one of two modes. Without a criteria document,
 * rows may show the client found through the database and are coloured by the record's mode. With
 * a criteria document, each row asks the database whether a payment collection already exists for
 * that document and record, shows the recorded amount, and is coloured by that result and by the
 * multi-selection. The selection is kept in a sparse array keyed by position. The visible list can
 * be narrowed by the filter by client name, brand or code, and replaced through setItems or
 * restoreAllItems. Clicks and long clicks go to optional listeners.
 */
package app.cobros.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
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
import app.document.Document;
import app.document.ReportField;
import app.log.LogReporter;
import app.printer2.PendingCollection;
import app.util.DateUtils;
import app.util.NumberFormatter;

public class PendingCollectionAdapter extends RecyclerView.Adapter<PendingCollectionAdapter.PendingViewHolder>
        implements Filterable {
    private final Context context;
    private final DatabaseFacade database;
    private final List<PendingCollection> allItems;
    /**
     * When non-null, rows switch to marking mode: the client block is hidden and each row is
     * checked against the payment collections for this document.
     */
    private final Document criteria;
    private final boolean showDetails;
    private List<PendingCollection> items;
    /**
     * Keys are positions in the current items list. Only true values are stored, because
     * setSelected deletes deselected keys.
     */
    private SparseBooleanArray selectedPositions;
    private PendingItemClickListener clickListener;
    private PendingItemLongClickListener longClickListener;
    private PendingFilter filter;

    /**
     * Defaults to no criteria document and client details shown.
     */
    public PendingCollectionAdapter(List<PendingCollection> items, Context context) {
        this(items, context, null, true);
    }

    public PendingCollectionAdapter(List<PendingCollection> items, Context context, Document criteria) {
        this(items, context, criteria, true);
    }

    public PendingCollectionAdapter(List<PendingCollection> items, Context context, boolean showDetails) {
        this(items, context, null, showDetails);
    }

    public PendingCollectionAdapter(List<PendingCollection> items, Context context, Document criteria, boolean showDetails) {
        this.items = items;
        this.allItems = items;
        this.database = DatabaseFacade.getInstance(context);

        this.context = context;
        this.criteria = criteria;

        this.showDetails = showDetails;

        this.selectedPositions = new SparseBooleanArray();
    }

    public void setOnItemClickListener(PendingItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnItemLongClickListener(PendingItemLongClickListener clickListener) {
        this.longClickListener = clickListener;
    }

    public PendingCollection getItem(int position) {
        List<PendingCollection> items = this.items;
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

    /**
     * Equals the number of selected rows, because deselected positions are removed rather than
     * stored as false.
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Returns the live array. resetSelection swaps in a new one, so a reference taken earlier
     * stops reflecting later changes.
     */
    public SparseBooleanArray getSelectedPositions() {
        return selectedPositions;
    }

    @Override
    public void onBindViewHolder(PendingViewHolder holder, int position) {
        try {
            PendingCollection item = items.get(position);
            if (item != null) {
                String brand;
                String clientName;
                String clientCode;
                String city;

                // Client details are shown only outside marking mode, and the database is opened
                // just for the client lookup.
                if (criteria == null && showDetails) {
                    Client client;

                    database.open();
                    client = item.resolveProfile(database);
                    database.close();

                    // When no client is found, these text views are cleared during this bind.
                    if (client != null) {
                        brand = null;
                        clientName = null;
                        clientCode = null;
                        city = null;

                        // A null or empty name, brand or city each falls back to its placeholder
                        // string.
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

                    // The marked amount belongs to marking mode, so it is hidden here.
                    holder.markedAmountText.setVisibility(View.GONE);
                } else {
                    // Reached in marking mode or when details are off; both cases hide the client
                    // and brand blocks.
                    holder.clientLayout.setVisibility(View.GONE);
                    holder.brandLayout.setVisibility(View.GONE);
                }

                // The density field is what this row shows as the amount, with two decimals.
                String amount = String.format(context.getString(R.string.format_importe_euros),
                        NumberFormatter.formatDoubleDecimal(item.getDensity(), 2, true));
                holder.amountText.setText(amount);

                String invoice = null;
                // A zero page count shows the no-value text, and the label is still appended; for
                // example, label "b" adds " [B] ".
                if (item.getPageCount() != 0) {
                    invoice = String.format(context.getString(R.string.format_cobro_factura), item.getPageCount());
                } else {
                    invoice = context.getString(R.string.info_no_valor);
                }

                if (item.getLabel() != null && !item.getLabel().isEmpty()) {
                    invoice += " [" + item.getLabel().toUpperCase() + "] ";
                }

                holder.invoiceText.setText(invoice);

                String startDate = DateUtils.formatShortDate(context, item.getStartDate(), false);
                String endDate = DateUtils.formatShortDate(context, item.getEndDate(), false);

                // A null formatted date clears the view's text.
                holder.issueDateText.setText(startDate != null ? startDate : "");
                holder.dueDateText.setText(endDate != null ? endDate : "");

                // Stays false outside marking mode.
                boolean wasRegistered = false;
                if (criteria != null) {
                    database.open();

                    // The lookup is keyed by the document's year, series, type and number, plus
                    // the item's type and status.
                    wasRegistered = database.existsPaymentCollection(criteria.getYear(), criteria.getSeries(), criteria.getType(),
                            criteria.getNumber(), item.getType(), item.getStatus());

                    database.close();

                    ReportField record;
                    PendingCollection oldJob;
                    // This branch assumes that when existsPaymentCollection reports a match, findPaymentCollection
                    // returns a record and resolveCell returns a job. Neither is null-checked.
                    if (wasRegistered) {
                        database.open();
                        record = database.findPaymentCollection(criteria.getYear(), criteria.getSeries(), criteria.getType(),
                                criteria.getNumber(), item.getType(), item.getStatus());
                        oldJob = record.resolveCell(database);
                        database.close();

                        // Shows the record ratio when it differs from the job density, and
                        // otherwise the density, which is then the same number.
                        if (record.getRatio() != oldJob.getDensity()) {
                            holder.markedAmountText.setText(
                                    String.format(context.getString(R.string.format_importe_euros),
                                    NumberFormatter.formatDoubleDecimal(record.getRatio(), 2, false)));
                        } else {
                            holder.markedAmountText.setText(
                                    String.format(context.getString(R.string.format_importe_euros),
                                    NumberFormatter.formatDoubleDecimal(oldJob.getDensity(), 2, false)));
                        }
                    } else {
                        // Rows with no registered collection show a zero amount, formatted with
                        // two decimals.
                        holder.markedAmountText.setText(
                                String.format(context.getString(R.string.format_importe_euros),
                                NumberFormatter.formatDoubleDecimal(0.0, 2, false)));
                    }

                    // Positions that are absent from the array read as false.
                    boolean selected = selectedPositions.get(position, false);

                    // Sets the registered or unregistered background, then fetches the record
                    // again and sets the marked amount to its ratio.
                    if (wasRegistered) {
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);

                        database.open();
                        record = database.findPaymentCollection(criteria.getYear(), criteria.getSeries(), criteria.getType(),
                                criteria.getNumber(), item.getType(), item.getStatus());
                        database.close();

                        holder.markedAmountText.setText(String.format(context.getString(R.string.format_importe_euros),
                                NumberFormatter.formatDoubleDecimal(record.getRatio(), 2, false)));
                    } else {
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                        holder.markedAmountText.setText(String.format(context.getString(R.string.format_importe_euros),
                                NumberFormatter.formatDoubleDecimal(0.0, 2, false)));
                    }

                    // Final background choice: selection wins over registration, so a selected
                    // registered row shows the selected colour.
                    if (selected) {
                        holder.container.setBackgroundResource(R.color.listitem_selected);
                    } else if (wasRegistered) {
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                    } else {
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                    }
                } else {
                    // Outside marking mode, mode 'C' gets the sent-modified selector and any other
                    // mode gets the not-sent one.
                    if (item.getMode() == 'C') {
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado_modificado);
                    } else {
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Reported both to the crash reporting service and to the app log under the tag shown.
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapCobroPendiente", "ERROR", "Error en adaptador de COBROS PENDIENTES: " + e.getMessage());
        }
    }

    @Override
    public PendingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_cobro_pendiente, parent, false);

        return new PendingViewHolder(view);
    }

    public void resetSelection() {
        // Replaces the array instead of clearing it, then redraws every row so the highlights
        // disappear.
        selectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Does not notify RecyclerView; the caller must refresh afterwards. setItems below behaves the
     * same.
     */
    public void restoreAllItems() {
        items = allItems;
    }

    public void toggleSelection(int position) {
        // An absent key reads as false, so toggling position 3 twice stores it and then deletes
        // it, leaving the count at 0.
        setSelected(position, !selectedPositions.get(position));
    }

    private void setSelected(int position, boolean selected) {
        if (selected) {
            selectedPositions.put(position, true);
        } else {
            selectedPositions.delete(position);
        }
        // Rebinds only the changed row, so its background reflects the new selection state.
        notifyItemChanged(position);
    }

    public void setItems(List<PendingCollection> items) {
        this.items = items;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new PendingFilter();
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    public interface PendingItemClickListener {
        public void onItemClick(View view, int position);
    }

    public interface PendingItemLongClickListener {
        public void onItemLongClick(View view, int position);
    }

    /**
     * performFiltering runs on the Filter's worker thread and publishResults on the main thread.
     */
    private class PendingFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty query returns the current list unchanged, and that list may already
            // be filtered.
            if (constraint != null && constraint.length() != 0) {
                String name, brand, code;
                Client client;

                List<PendingCollection> filteredList = new ArrayList<PendingCollection>();
                String query = constraint.toString().toLowerCase();

                // Opened once for the whole loop and closed after it.
                database.open();

                // Obtenemos los datos del cliente a través de la sesión
                for (PendingCollection s : items) {
                    // An exception for one item drops only that item from the result.
                    try {
                        name = "";
                        brand = "";
                        code = "";

                        client = s.resolveProfile(database);
                        if (client != null) {
                            name = client.getName() != null ? client.getName() : "";
                            brand = client.getBrand() != null ? client.getBrand() : "";
                            // The code is matched as text, so the query "12" matches code 3124.
                            code = String.valueOf(client.getCode());
                        }

                        // Only the client's name, brand and code are matched, each as a
                        // case-insensitive substring.
                        if (name.toLowerCase().contains(query) || brand.toLowerCase().contains(query) || code.toLowerCase().contains(query)) {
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
                results.count = PendingCollectionAdapter.this.items.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The unchecked cast is needed because FilterResults.values is an Object; the whole
            // list is then redrawn.
            items = (List<PendingCollection>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Forwards clicks and long clicks to their listeners with the adapter position. That position
     * can be NO_POSITION (-1) while an update is pending.
     */
    public class PendingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final View container;

        final View clientLayout;
        final View brandLayout;

        final TextView clientNameText;
        final TextView clientBrandText;
        final TextView clientCodeText;

        final TextView invoiceText;
        final TextView amountText;
        final TextView markedAmountText;
        final TextView issueDateText;
        final TextView dueDateText;

        final TextView cityText;

        PendingViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.lytCobroPendienteContenedor);

            clientLayout = view.findViewById(R.id.lytCobroPendienteCliente);
            brandLayout = view.findViewById(R.id.lytCobroPendienteMarca);

            clientNameText = view.findViewById(R.id.tvCobroPendienteClienteNombre);
            clientBrandText = view.findViewById(R.id.tvCobroPendienteClienteMarca);
            clientCodeText = view.findViewById(R.id.tvCobroPendienteClienteCodigo);

            cityText = view.findViewById(R.id.tvCobroPendienteClientePoblacion);

            invoiceText = view.findViewById(R.id.tvCobroPendienteFactura);
            amountText = view.findViewById(R.id.tvCobroPendienteImporte);
            markedAmountText = view.findViewById(R.id.tvCobroPendienteImporteMarcado);

            issueDateText = view.findViewById(R.id.tvCobroPendienteFechaEmision);
            dueDateText = view.findViewById(R.id.tvCobroPendienteFechaVencimiento);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(view, getAdapterPosition());
            }

            // Returning true consumes the long press even when no listener is set, so no ordinary
            // click follows it.
            return true;
        }
    }
}
