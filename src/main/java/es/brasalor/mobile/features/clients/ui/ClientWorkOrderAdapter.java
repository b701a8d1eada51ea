/*
 * Binds a list of WorkOrder objects to rows of a single fixed layout. Each bind fills the order
 * id, work description, contract number, contract or cost-centre text and service date. It also
 * fills two optional labels that keep their space when hidden, and a situation badge derived from
 * the completed and total service counts. Which of the two situation text views receives the badge
 * depends on whether priority or situation data is present; the other one is hidden, and the
 * status layout is shown only with the second. Row taps are forwarded to the optional listener
 * along with the adapter position.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.work.ui.WorkOrderAdapter.WorkOrder;

import java.util.Calendar;
import java.util.List;

/**
 * Adaptador utilizado en el detalle de cliente, para mostrar las ordenes de trabajo.
 */
public class ClientWorkOrderAdapter extends RecyclerView.Adapter<ClientWorkOrderAdapter.ClientWorkOrderViewHolder> {

    // Global
    private final Context context;
    /**
     * Replaced by setWorkOrders; a null list is reported as empty by getItemCount.
     */
    private List<WorkOrder> workOrders;

    private final DatabaseFacade dbManager;
    /**
     * Supplies the cost-centre description used when an order has no contract text of its own.
     */
    private final AppSettings preferences;

    private OnWorkOrderClickListener clickListener;

    /**
     * Constructor.
     */
    public ClientWorkOrderAdapter(Context context, List<WorkOrder> items) {
        this.workOrders = items;
        this.context = context;

        dbManager = DatabaseFacade.getInstance(context);
        preferences = AppSettings.getInstance(context);
    }

    // INTERFACE
    // -----------------------------------------------------------------------------------------------------------------

    public interface OnWorkOrderClickListener {
        void onItemClick(View v, int position);
    }

    public void setOnItemClickListener(OnWorkOrderClickListener listener) {
        clickListener = listener;
    }

    /**
     * Returns null when the list is null or the position is out of range; the range error is only
     * printed.
     */
    public WorkOrder getItem(int position) {
        WorkOrder result = null;

        if (workOrders != null) {
            try {
                result = workOrders.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // VIEW HOLDER
    // -----------------------------------------------------------------------------------------------------------------

    public class ClientWorkOrderViewHolder extends RecyclerView.ViewHolder {

        private final TextView contractText;
        private final TextView idText;
        private final TextView contractNumberText;
        private final TextView jobText;
        private final TextView serviceDateText;
        private final TextView priorityText;
        private final TextView statusText;
        private final TextView situationText;
        private final TextView situationText2;
        private final View statusLayout;

        public ClientWorkOrderViewHolder(View view) {
            super(view);

            contractText = view.findViewById(R.id.tvClienteOrdenContrato);
            idText = view.findViewById(R.id.tvClienteOrdenId);
            contractNumberText = view.findViewById(R.id.tvClienteOrdenNumContrato);
            jobText = view.findViewById(R.id.tvClienteOrdenTrabajo);
            serviceDateText = view.findViewById(R.id.tvClienteOrdenFechaServ);
            priorityText = view.findViewById(R.id.tvClienteOrdenPrioridad);
            statusText = view.findViewById(R.id.tvClienteOrdenEstado);
            situationText = view.findViewById(R.id.tvClienteOrdenSituacion);
            situationText2 = view.findViewById(R.id.tvClienteOrdenSituacion2);
            statusLayout = view.findViewById(R.id.lytClienteOrdenEstado);

            // The whole row forwards taps; getAdapterPosition can be NO_POSITION (-1) during
            // removal and is passed on unchanged.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    if (clickListener != null) {
                        clickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public ClientWorkOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Unlike the other adapters here, the layout is fixed rather than passed in.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_info_orden_trabajo, parent, false);
        return new ClientWorkOrderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientWorkOrderViewHolder holder, int position) {
        try {
            // A null entry skips all binding for the row.
            final WorkOrder workOrder = workOrders.get(position);

            if (workOrder != null) {

                dbManager.open();

                // Código de la orden
                String code = workOrder.getDisplayId(context);
                holder.idText.setText(code);

                // Descripción del trabajo
                if (workOrder.getWorkToPerform() != null && !workOrder.getWorkToPerform().trim().isEmpty()) {
                    // Because the check uses trim(), a description of only whitespace counts as
                    // missing and shows the "not available" text.
                    holder.jobText.setText(workOrder.getWorkToPerform());
                } else {
                    holder.jobText.setText(context.getString(R.string.label_no_disponible));
                }

                // Se muestra el número y descripción del contrato al que pertenece
                String contractDesc = "";
                // The cost-centre text is used only when its id is non-zero and the text is
                // non-empty; for example, id 0 with text "X" still leaves contractDesc empty.
                if (workOrder.getCostCenterId() != 0 && workOrder.getCostCenter() != null && !workOrder.getCostCenter().isEmpty()) {
                    contractDesc = workOrder.getCostCenter();
                }
                // The maintenance contract line is GONE when the id is 0, so it takes no space in
                // the row.
                if (workOrder.getMaintenanceContractId() != 0) {
                    holder.contractNumberText.setText(String.format(context.getString(R.string.orden_trabajo_format_contrato_mant), workOrder.getMaintenanceContractId()));
                    holder.contractNumberText.setVisibility(View.VISIBLE);
                } else {
                    holder.contractNumberText.setVisibility(View.GONE);
                }
                // Si no se tiene una descripción del contrato muestra el centro de coste al que se asigno
                if (!contractDesc.trim().isEmpty()) {
                    // When contractDesc is blank, the preferences cost-centre description is shown
                    // through the label_sin_centroCoste format instead.
                    holder.contractText.setText(contractDesc);
                } else {
                    holder.contractText.setText(String.format(context.getString(R.string.label_sin_centroCoste), preferences.getCostCenterDesc()));
                }

                // Indica la fecha en la que se proporciono el servicio
                String serviceDate;
                // A null date shows the "not specified" text. Otherwise the time is included only
                // when the hour or minute is non-zero, so 00:00 shows the date alone.
                if (workOrder.getServiceDate() == null) {
                    serviceDate = context.getString(R.string.info_sin_especificar);
                } else {
                    serviceDate = DateUtils.formatShortDate(context, workOrder.getServiceDate(),
                            workOrder.getServiceDate().get(Calendar.HOUR_OF_DAY) > 0 || workOrder.getServiceDate().get(Calendar.MINUTE) > 0);
                }
                holder.serviceDateText.setText(serviceDate);

                // Estado de la orden, sólo si se dispone de esa información
                if (workOrder.getPriority() != '*' && workOrder.getPriorityText() != null) {
                    // statusText receives the upper-cased priority text; it shows only when the
                    // priority is not '*' and the text is non-null.
                    String status = workOrder.getPriorityText().toUpperCase();
                    holder.statusText.setText(status);
                    holder.statusText.setVisibility(View.VISIBLE);
                } else {
                    holder.statusText.setVisibility(View.INVISIBLE); // Evitamos que se reajuste el tamaño del elemento y mantendrá el espacio
                }

                // La prioridad de un orden sólo se mostrará en el caso de que se disponga de esa información
                if (workOrder.getSituationCode() != 0 && workOrder.getSituationText() != null) {
                    // priorityText receives the situation text, and only when the situation code
                    // is non-zero and the text is non-null.
                    holder.priorityText.setText(workOrder.getSituationText());
                    holder.priorityText.setVisibility(View.VISIBLE);
                } else {
                    holder.priorityText.setVisibility(View.INVISIBLE); // Evitamos que se reajuste el tamaño del elemento y mantendrá el espacio
                }

                // Cuando se dispone del estado y/o prioridad se debe optar por una visualización expandida
                TextView situationTextView;
                // The compact single-line view is used only when the priority is '\0' and the
                // situation code is 0. A '*' priority still selects the expanded view, even though
                // statusText stays invisible.
                if (workOrder.getPriority() == '\0' && workOrder.getSituationCode() == 0) {
                    situationTextView = holder.situationText;
                    holder.situationText.setVisibility(View.VISIBLE);
                    holder.situationText2.setVisibility(View.GONE);
                    holder.statusLayout.setVisibility(View.GONE);
                } else {
                    situationTextView = holder.situationText2;
                    holder.situationText.setVisibility(View.GONE);
                    holder.situationText2.setVisibility(View.VISIBLE);
                    holder.statusLayout.setVisibility(View.VISIBLE);
                }

                // En función de los servicios completados habrá una situación...
                if (workOrder.getCompletedCount() > 0) {
                    // Terminada sólo cuando el total de servicios completados coincide con el total; en otro caso, en curso
                    if (workOrder.getCompletedCount() == workOrder.getTotalCount()) {
                        // For example, 3 of 3 completed shows "finished", 2 of 3 shows "in
                        // progress", and 0 completed shows "open". Any non-zero completed count
                        // that differs from the total, higher or lower, also shows "in progress".
                        situationTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.background_label_ok));
                        situationTextView.setText(context.getString(R.string.valor_estado_terminado));
                    } else {
                        situationTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.background_label_alert));
                        situationTextView.setText(context.getString(R.string.valor_estado_encurso));
                    }
                } else {
                    // En otro caso la orden se considera abierta
                    situationTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.background_label_info));
                    situationTextView.setText(context.getString(R.string.valor_estado_abierto));
                }
            }

        } catch (IndexOutOfBoundsException e) {
            // An out-of-range position is printed, reported to Crashlytics and written to the app
            // log, and the row is left unbound.
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapOrdenTabCliente", "ERROR", "Error en adaptador de ORDENES DE TRABAJO: " + e.getMessage());
        }
    }

    public void setWorkOrders(List<WorkOrder> workOrders) {
        // Does not notify the adapter, so the caller must trigger a refresh.
        this.workOrders = workOrders;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        int result = 0;

        if (workOrders != null) {
            result = workOrders.size();
        }
        return result;
    }
}
