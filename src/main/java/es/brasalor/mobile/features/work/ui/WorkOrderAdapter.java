/*
 * Binds a list of work-order summaries to RecyclerView rows and filters them by a text query. Each
 * WorkOrder is an immutable snapshot of the values a row shows, and onBindViewHolder turns them
 * into texts, placeholders, visibilities and backgrounds on the views cached by
 * WorkOrderViewHolder. Two list references are kept: items is what the adapter shows and counts,
 * and allItems is the list last passed to the constructor or setItems, which resetItems restores.
 * The filter builds a new list in performFiltering, and publishResults swaps it into items and
 * refreshes every row. Row clicks and long clicks go to optional listeners along with the adapter
 * position.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.jobs.Order;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adaptador para mostrar ORDENES DE TRABAJO en una lista
 */
public class WorkOrderAdapter extends RecyclerView.Adapter<WorkOrderAdapter.WorkOrderViewHolder>
        implements Filterable {
    /**
     * Shared database handle, opened and closed around each row bind and each filtering pass.
     */
    private final DatabaseFacade database;
    private final AppSettings settings;
    private final Context context;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * List currently shown and counted; filter results replace it, so it can be a subset of
     * allItems.
     */
    private List<WorkOrderAdapter.WorkOrder> items;
    /**
     * Full list as last supplied; only the constructor and setItems change it, and both set it to
     * the same list object as items.
     */
    private List<WorkOrderAdapter.WorkOrder> allItems;
    /**
     * A single filter instance, returned on every getFilter call.
     */
    private final Filter filter = new WorkOrderFilter();

    public WorkOrderAdapter(Context context, List<WorkOrderAdapter.WorkOrder> items) {
        this.items = items;
        this.allItems = items;
        this.context = context;
        this.database = DatabaseFacade.getInstance(context);
        this.settings = AppSettings.getInstance(context);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Returns null instead of throwing when the list is null or the position is out of range; for
     * example, position 5 in a 3-item list prints the stack trace and returns null.
     */
    public WorkOrderAdapter.WorkOrder getItem(int pPosition) {
        WorkOrderAdapter.WorkOrder val = null;
        if (items != null) {
            try {
                val = items.get(pPosition);
            } catch (IndexOutOfBoundsException iOOBe) {
                iOOBe.printStackTrace();
            }
        }

        return val;
    }

    /**
     * Fills one row from items. A null entry is skipped entirely, and an out-of-range position is
     * caught and reported; either way the recycled row keeps whatever it showed before.
     */
    @Override
    public void onBindViewHolder(WorkOrderAdapter.WorkOrderViewHolder pHolder, int pPosition) {

        try {
            WorkOrderAdapter.WorkOrder iItem = items.get(pPosition);

            if (iItem != null) {
                database.open();

                // Descripción del cliente
                if (iItem.getClientName() == null || iItem.getClientName().isEmpty())
                    pHolder.clientNameView.setText(context.getString(R.string.info_sin_nombre));
                else
                    pHolder.clientNameView.setText(iItem.getClientName());

                // Descripción de la marca
                if (iItem.getBrand() == null || iItem.getBrand().isEmpty())
                    pHolder.brandView.setText(context.getString(R.string.info_sin_marca));
                else
                    pHolder.brandView.setText(iItem.getBrand());

                // Descripción de la dirección
                StringBuilder lines = new StringBuilder();
                // The address text has two lines: first the address or its placeholder, then the
                // document, population and province line.
                if (iItem.getAddress() == null || iItem.getAddress().isEmpty())
                    lines.append(context.getString(R.string.info_sin_direccion));
                else
                    lines.append(iItem.getAddress());

                // The "no population" placeholder is used only when document, population and
                // province are all empty. Otherwise all three go to the format string, missing ones
                // as empty text.
                if ((iItem.getClientDocument() == null || iItem.getClientDocument().isEmpty())
                        &&
                        (iItem.getPopulation() == null || iItem.getPopulation().isEmpty()) &&
                                (iItem.getProvince() == null || iItem.getProvince().isEmpty())) {
                    lines.append("\n").append(context.getString(R.string.info_sin_poblacion));
                } else {
                    String province = iItem.getProvince();
                    if (province != null && !province.isEmpty()) {
                        // The province is wrapped in parentheses only when present, so "Madrid"
                        // becomes "(Madrid)"; a null stays null and is printed as empty text in
                        // the format below.
                        province = "(" + province + ")";
                    }

                    lines.append("\n").append(String.format
                            (context.getString(R.string.format_documento_cliente_poblacion),
                                    iItem.getClientDocument() == null ? "" : iItem.getClientDocument(),
                                    iItem.getPopulation() == null ? "" : iItem.getPopulation(),
                                    province == null ? "" : province));
                }
                pHolder.addressView.setText(lines.toString());

                // Número de la orden de servicio
                pHolder.orderNumberView.setText(iItem.getDisplayId(context));

                // Trabajo a realizar
                if (iItem.getWorkToPerform() == null || iItem.getWorkToPerform().trim().isEmpty()) {
                    // Null, empty or whitespace-only work text shows the not-available label.
                    pHolder.workToPerformView.setText(context.getString
                            (R.string.label_no_disponible));
                } else {
                    pHolder.workToPerformView.setText(iItem.getWorkToPerform());
                }

                // Contrato asociado al trabajo a realizar
                String contract = "";
                // The cost center name counts only when its id is non-zero and the name is not
                // empty; otherwise contract stays empty and the label below falls back.
                if (iItem.getCostCenterId() != 0 &&
                        iItem.getCostCenter() != null && !iItem.getCostCenter().isEmpty()) {
                    contract = iItem.getCostCenter();
                }

                // Identificador del contrato de mantenimiento
                if (iItem.getMaintenanceContractId() != 0) {
                    // The maintenance contract line appears only for a non-zero id; otherwise it
                    // is set to GONE and takes no space in the row.
                    pHolder.maintenanceContractView.setText(String.format
                            (context.getString(R.string.orden_trabajo_format_contrato_mant),
                                    iItem.getMaintenanceContractId()));
                    pHolder.maintenanceContractView.setVisibility(View.VISIBLE);
                } else {
                    pHolder.maintenanceContractView.setVisibility(View.GONE);
                }

                // Imprime el Contrato asociado al trabajo
                if (!contract.trim().isEmpty()) {
                    pHolder.contractView.setText(contract);
                } else {
                    // The fallback text is built from the cost center description in the settings,
                    // not from anything in the order.
                    pHolder.contractView.setText(String.format(context
                                    .getString(R.string.label_sin_centroCoste),
                            settings.getCostCenterDesc()));
                }

                // Fecha/hora de cita del servicio
                String serviceDate;
                // getServiceDate gives null for a stored 0, which shows the unspecified label.
                // Otherwise the time is included only when the hour or minute is non-zero, so
                // 09:30 shows date and time while exactly 00:00 shows the date alone.
                if (iItem.getServiceDate() == null)
                    serviceDate = context.getString(R.string.info_sin_especificar);
                else
                    serviceDate = DateUtils.formatShortDate(context, iItem.getServiceDate(),
                            iItem.getServiceDate().get(Calendar.HOUR_OF_DAY) > 0 ||
                            iItem.getServiceDate().get(Calendar.MINUTE) > 0);

                pHolder.serviceDateView.setText(serviceDate);

                // Indicador de prioridad del servicio
                if (iItem.getPriority() == '*' || iItem.getPriorityText() == null) {
                    // statusView carries the priority text, upper-cased. It is hidden when the
                    // priority char is '*' or there is no text, and INVISIBLE keeps its space in
                    // the layout.
                    pHolder.statusView.setVisibility(View.INVISIBLE);
                } else {
                    String priority = iItem.getPriorityText().toUpperCase();
                    pHolder.statusView.setText(priority);
                    pHolder.statusView.setVisibility(View.VISIBLE);
                }

                // Situación del servicio
                if (iItem.getSituationCode() == 0 || iItem.getSituationText() == null) {
                    // priorityView carries the situation text; it is hidden, with its space kept,
                    // when the code is 0 or the text is null.
                    pHolder.priorityView.setVisibility(View.INVISIBLE);
                } else {
                    pHolder.priorityView.setText(iItem.getSituationText());
                    pHolder.priorityView.setVisibility(View.VISIBLE);
                }

                // Elmemento a usar para los indicadores de avance
                TextView indicator;

                // Existe algún indicador (prioridad o situación)
                if (iItem.getPriority() == 0 && iItem.getSituationCode() == 0) {
                    // With no priority (char 0) and no situation code, the progress label goes to
                    // situation1View and the status strip is removed. In any other case
                    // situation2View is used and the strip is shown, including priority '*', whose
                    // label above is hidden.
                    indicator = pHolder.situation1View;
                    pHolder.situation1View.setVisibility(View.VISIBLE);
                    pHolder.situation2View.setVisibility(View.GONE);
                    pHolder.statusLayoutView.setVisibility(View.GONE);
                } else {
                    indicator = pHolder.situation2View;
                    pHolder.situation1View.setVisibility(View.GONE);
                    pHolder.situation2View.setVisibility(View.VISIBLE);
                    pHolder.statusLayoutView.setVisibility(View.VISIBLE);
                }

                // El área de trabajo refleja la situación
                if (iItem.getCompletedCount() > 0) {
                    // Se ya ha realizado al menos una PARTE
                    if (iItem.getCompletedCount() == iItem.getTotalCount()) {
                        // Están todas las partes terminadas
                        indicator.setBackground(ContextCompat.getDrawable(context, R.drawable.background_label_ok));
                        // The counts pick the label. Completed equal to total, e.g. 3 of 3, gives
                        // finished. Some but not all, e.g. 1 of 3, gives in progress. Zero
                        // completed gives open whatever the total is.
                        indicator.setText(context.getString(R.string.valor_estado_terminado));
                    } else {
                        indicator.setBackground(ContextCompat.getDrawable(context, R.drawable.background_label_alert));
                        indicator.setText(context.getString(R.string.valor_estado_encurso));
                    }
                } else {
                    // No está ni empezado ninguna parte
                    indicator.setBackground(ContextCompat.getDrawable(context, R.drawable.background_label_info));
                    indicator.setText(context.getString(R.string.valor_estado_abierto));
                }

                // The row background follows sync status 0, 1 or 2; any other value sets nothing,
                // so a recycled row keeps its earlier background.
                switch (iItem.getSyncStatus()) {
                    case 0:
                        // Trabajo pendiente de enviar
                        pHolder.layoutView.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                        break;

                    case 1:
                        // Finalizado
                        pHolder.layoutView.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                        break;

                    case 2:
                        // Enviado al servidor
                        pHolder.layoutView.setBackgroundResource(R.drawable.selector_list_elemento_enviado);
                        break;
                }

                database.close();
            }
        } catch (IndexOutOfBoundsException iOOBe) {
            // Only an out-of-range position is caught here; it is printed, sent to the crash
            // reporter and written to the app log with the adapter tag.
            iOOBe.printStackTrace();

            LogReporter.recordCrashlyticsException(iOOBe);
            LogReporter.writeLogEntry(context, "AdapOrdenTrabajo", "ERROR",
                    "Error en adaptador de ORDENES DE TRABAJO: " + iOOBe.getMessage());
        }
    }

    @Override
    public WorkOrderAdapter.WorkOrderViewHolder onCreateViewHolder(ViewGroup pParent, int viewType) {
        // Inflated without attaching to the parent, because the RecyclerView adds the row itself.
        View iItem = LayoutInflater.from(pParent.getContext()).inflate(R.layout.listitem_orden_trabajo, pParent, false);
        return new WorkOrderAdapter.WorkOrderViewHolder(iItem);
    }

    public void resetItems() {
        // Drops any filter result by pointing items back at the full list. It sends no change
        // notification, so the caller must refresh the view.
        items = allItems;
    }

    public void setItems(List<WorkOrderAdapter.WorkOrder> pItems) {
        // Both references get the new list, which discards any active filter; no notification is
        // sent here either.
        items = pItems;
        allItems = pItems;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return (items != null) ? items.size() : 0;
    }


    /**
     * Representa el modelo de datos que se podrá usar dentro del adaptador
     */
    public static class WorkOrder {
        private final int orderId;
        private final int itemId;
        private final String workToPerform;
        private final int costCenterId;
        private final String costCenter;
        private final int maintenanceContractId;
        private final String description;
        /**
         * Appointment time as epoch milliseconds; 0 means no appointment.
         */
        private final long serviceDate;
        /**
         * Priority marker; the binding treats char 0 as no priority and '*' as a priority whose
         * label is hidden.
         */
        private final char priority;
        private final String priorityText;
        private final int situationCode;
        private final String situationText;
        private final int syncStatus;
        private final String clientName;
        private final String brand;
        private final String address;
        private final String clientDocument;
        private final String population;
        private final String province;
        /**
         * Progress counts compared during binding: completed equal to total means finished, and 0
         * completed means open.
         */
        private final int completedCount;
        private final int totalCount;

        public WorkOrder(int orderId, int itemId, String workToPerform, int costCenterId, String costCenter,
                int maintenanceContractId, String description, long serviceDate, char priority,
                String priorityText, int situationCode, String situationText, int syncStatus,
                String clientName, String brand, String address, String clientDocument, String population,
                String province, int completedCount, int totalCount) {
            this.orderId = orderId;
            this.itemId = itemId;
            this.workToPerform = workToPerform;
            this.costCenterId = costCenterId;
            this.costCenter = costCenter;
            this.maintenanceContractId = maintenanceContractId;
            this.description = description;
            this.serviceDate = serviceDate;
            this.priority = priority;
            this.priorityText = priorityText;
            this.situationCode = situationCode;
            this.situationText = situationText;
            this.syncStatus = syncStatus;
            this.clientName = clientName;
            this.brand = brand;
            this.address = address;
            this.clientDocument = clientDocument;
            this.population = population;
            this.province = province;
            this.completedCount = completedCount;
            this.totalCount = totalCount;
        }

        public int getOrderId() {
            return orderId;
        }

        public int getCostCenterId() {
            return costCenterId;
        }

        public String getCostCenter() {
            return costCenter;
        }

        public String getClientDocument() {
            return clientDocument;
        }

        public String getAddress() {
            return address;
        }

        public String getBrand() {
            return brand;
        }

        public String getClientName() {
            return clientName;
        }

        public String getPopulation() {
            return population;
        }

        public String getProvince() {
            return province;
        }

        public int getMaintenanceContractId() {
            return maintenanceContractId;
        }

        public int getSyncStatus() {
            return syncStatus;
        }

        public char getPriority() {
            return priority;
        }

        public String getPriorityText() {
            return priorityText;
        }

        /**
         * Builds a new Calendar in the device's default time zone on every call, or returns null
         * when the stored value is 0.
         */
        public Calendar getServiceDate() {
            Calendar result = null;
            if (serviceDate != 0) {
                result = Calendar.getInstance();
                result.setTimeInMillis(serviceDate);
            }

            return result;
        }

        /**
         * Uses the item id when it is positive, passing it to the format as a string. Otherwise it
         * uses the order id as an int, so item id 0 with order id 42 uses the order format with
         * 42.
         */
        public String getDisplayId(Context context) {
            String result;

            if (getItemId() > 0) {
                result = context.getString(R.string.format_item_id, String.valueOf(getItemId()));
            } else {
                result = context.getString(R.string.format_order_id, getOrderId());
            }

            return result;
        }

        /**
         * Delegates to findLatest with this entry's order id; the database state is left to the
         * caller.
         */
        public Order getServiceFromDatabase(DatabaseFacade database) {
            return database.findLatest(orderId);
        }

        public int getSituationCode() {
            return situationCode;
        }

        public String getSituationText() {
            return situationText;
        }

        public int getItemId() {
            return itemId;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public int getCompletedCount() {
            return completedCount;
        }

        public String getWorkToPerform() {
            return workToPerform;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    // Mantiene las vistas como objetos para no llamarlas siempre igual
    public class WorkOrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
            , View.OnLongClickListener {
        // Referencia a layout de lista
        final View layoutView;

        // Referencias a las vistas dentro del layout
        final TextView clientNameView;
        final TextView workToPerformView;
        final TextView brandView;
        final TextView priorityView;
        final TextView contractView;
        final TextView maintenanceContractView;
        final TextView addressView;
        final TextView serviceDateView;
        final TextView orderNumberView;
        final TextView statusView;
        final TextView situation1View;
        final TextView situation2View;
        /**
         * Strip holding the priority and situation labels, shown or removed together with
         * situation2View.
         */
        final View statusLayoutView;

        public WorkOrderViewHolder(View itemView) {
            super(itemView);

            layoutView = itemView.findViewById(R.id.lytOrdenTrabajo);
            clientNameView = itemView.findViewById(R.id.tvOrdenTrabajoClienteNombre);
            priorityView = itemView.findViewById(R.id.tvOrdenTrabajoPrioridad);
            workToPerformView = itemView.findViewById(R.id.tvOrdenTrabajoTrabajoRealizar);
            contractView = itemView.findViewById(R.id.tvOrdenTrabajoContrato);
            maintenanceContractView = itemView.findViewById(R.id.tvOrdenContratoMant);
            brandView = itemView.findViewById(R.id.tvOrdenTrabajoMarca);
            addressView = itemView.findViewById(R.id.tvOrdenTrabajoDireccion);
            serviceDateView = itemView.findViewById(R.id.tvOrdenTrabajoFechaServicio);
            orderNumberView = itemView.findViewById(R.id.tvOrdenTrabajoNumero);
            statusView = itemView.findViewById(R.id.tvOrdenTrabajoEstado);
            situation1View = itemView.findViewById(R.id.tvOrdenTrabajoSituacion1);
            situation2View = itemView.findViewById(R.id.tvOrdenTrabajoSituacion2);
            statusLayoutView = itemView.findViewById(R.id.lytOrdenTrabajoEstado);

            // The holder itself handles both click kinds and forwards them to the adapter's
            // listeners.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects moves since binding; while an
            // update is pending it can be RecyclerView.NO_POSITION.
            if (itemClickListener != null) itemClickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) itemLongClickListener.onItemLongClick(v, getAdapterPosition());
            // Returning true consumes the long press, so a normal click is not also delivered.
            return true;
        }
    }

    // Implementeción del filtro
    private class WorkOrderFilter extends Filter {

        WorkOrderFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            String filterString;

            // A null or empty query returns the current items list itself, with its size as the
            // count.
            if (constraint != null && constraint.length() != 0) {
                List<WorkOrderAdapter.WorkOrder> list = new ArrayList<>();
                // The query is lowercased once and client and cost center are lowercased per
                // entry, which makes those matches case-insensitive. Item and contract ids are
                // digit strings, so the query "12" matches item 3120 or contract 512.
                filterString = constraint.toString().toLowerCase();

                // Abrir la base de datos
                database.open();

                // Iterates the list currently held in items, so a second query searches within the
                // previous result unless resetItems or setItems restored the full list first.
                for (WorkOrderAdapter.WorkOrder tmp : items) {
                    String item = String.valueOf(tmp.getItemId());
                    String client = null;
                    String contract = null;
                    String costCenter = null;

                    if (tmp.getClientName() != null && tmp.getClientName() != null && !tmp.getClientName().isEmpty()) {
                        client = tmp.getClientName().toLowerCase();
                    }

                    if (tmp.getMaintenanceContractId() != 0) {
                        contract = String.valueOf(tmp.getMaintenanceContractId());
                    }

                    if (tmp.getCostCenterId() != 0 && tmp.getCostCenter() != null && !tmp.getCostCenter().isEmpty()) {
                        costCenter = tmp.getCostCenter().toLowerCase();
                    }


                    try {
                        // A match in any of the four values keeps the entry, and kept entries stay
                        // in their original order.
                        if (item.contains(filterString) || (client != null && client.contains(filterString))
                                || (contract != null && contract.contains(filterString))
                                || (costCenter != null && costCenter.contains(filterString))) {
                            list.add(tmp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Cerrar la base de datos
                database.close();

                // The new list is handed to publishResults through values, with its size as the
                // count.
                result.values = list;
                result.count = list.size();
            } else {
                result.values = items;
                result.count = items.size();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Called on the UI thread after filtering. items now points at the result while
            // allItems is left as it was, and every row is rebound.
            items = (List<WorkOrderAdapter.WorkOrder>) results.values;
            notifyDataSetChanged();
        }
    }
}
