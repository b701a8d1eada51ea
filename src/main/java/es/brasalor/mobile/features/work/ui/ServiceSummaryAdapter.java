/*
 * Binds each Service to a summary row with the client's name, code and brand and the order number.
 * For services with a linked report, the row also shows the total, the collected amount, the
 * payment method and the date. Each bind opens the shared database, loads the client, order and
 * report for that service, fills the views and closes it again. Amounts use the company's price
 * decimals from the user settings, and a tapped row passes its adapter position to the listener,
 * which can look the service up with getItem.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.jobs.Order;
import app.jobs.ServiceReport;
import app.jobs.Service;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.printer2.CollectionType;
import app.util.DateUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import java.math.BigDecimal;
import java.util.List;

import app.clients.Client;

/**
 * Adaptador de lista de servicios para el fragmento de resumen de servicios.
 */
public class ServiceSummaryAdapter extends RecyclerView.Adapter<ServiceSummaryAdapter.ServiceSummaryHolder> {

    private List<Service> displayedItems;
    private final Context context;
    private final DatabaseFacade dbHelper;
    private final AppSettings userSession;
    private ServiceSummaryAdapter.OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Constructor.
     * @param context Contexto de la aplicación
     * @param items Lista de elementos
     */
    public ServiceSummaryAdapter(Context context, List<Service> items) {
        this.items = items;
        displayedItems = items;

        // Cargar instancia de los ajustes de usuario
        this.context = context;
        dbHelper = DatabaseFacade.getInstance(context);
        userSession = AppSettings.getInstance(context);
    }

    /**
     * Source for getItem, binding and getItemCount; a null list counts as zero rows, so
     * onBindViewHolder is never reached with it.
     */
    private List<Service> items;

    public void setOnItemClickListener(ServiceSummaryAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null instead of throwing when the list is null or, for a list that throws
     * IndexOutOfBoundsException as ArrayList does, when the position is out of range.
     */
    public Service getItem(int position) {
        Service item = null;
        try {
            if (items != null) {
                item = items.get(position);
            }
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return item;
    }

    @Override
    public void onBindViewHolder(ServiceSummaryHolder holder, int position)
    {
        try {
            Service item = items.get(position);
            if (item != null) {

                // Arrancar la comunicación con la base de datos
                dbHelper.open();
                // All three lookups share the connection opened above; any of them can return
                // null, and each null case blanks or hides the matching views below.
                Client doc = item.loadSubtype(dbHelper);
                Order order = item.loadOrder(dbHelper);
                ServiceReport ticket = item.loadParent(dbHelper);

                // Mostrar el nombre, el código y la marca
                if (doc != null) {
                    holder.nameText.setText(doc.getName() + " (" + doc.getCode() + ")");
                    // An empty brand hides its view with GONE, so the row takes no space for it,
                    // and a set brand makes the view visible again on a recycled holder.
                    if (!doc.getBrand().isEmpty()) {
                        holder.brandText.setVisibility(View.VISIBLE);
                        holder.brandText.setText(doc.getBrand());
                    } else {
                        holder.brandText.setVisibility(View.GONE);
                    }

                } else {
                    holder.nameText.setText("");
                    holder.brandText.setVisibility(View.GONE);
                }

                // Mostrar el texto del número de orden
                if (order != null) {
                    // For an order whose item id is 42, the text is the order-number label
                    // followed by a colon, a space and 42.
                    String lblOrd = context.getString(R.string.label_numero_orden) + ": " + order.getItemId();
                    holder.orderText.setText(lblOrd);
                } else {
                    holder.orderText.setText("");
                }

                // Ocultar el texto con el nombre del trabajo por defecto
               holder.jobText.setVisibility(View.GONE);

                // Para ticket de venta, se rellena la información de pago
                if (ticket != null)
                {
                    // BigDecimal.valueOf goes through the double's shortest decimal string, so
                    // 12.1 becomes exactly 12.1 rather than its binary expansion.
                    BigDecimal fltTotal = BigDecimal.valueOf(ticket.getFinalTotal());
                    BigDecimal fltCobrado = BigDecimal.valueOf(ticket.getFixedAmount());
                    holder.totalText.setText(
                            String.format(
                                    context.getString(R.string.format_importe_euros_sep),
                                    NumberFormatter.formatDecimal(fltTotal, userSession.getCompanyPriceDecimals(), false)));

                    String strDetallePago = String.format(
                            context.getString(R.string.format_importe_euros_sep),
                            NumberFormatter.formatDecimal(fltCobrado, userSession.getCompanyPriceDecimals(), false));

                    // Rellenar la información de pago
                    CollectionType typeInfo = ticket.getTypeInfo(dbHelper);
                    // The payment method appears only when a collection type exists and the
                    // collected amount is above zero; with 0 collected, or no collection type, the
                    // not-collected label appears in parentheses instead.
                    if (typeInfo != null && (fltCobrado.doubleValue() > BigDecimal.ZERO.doubleValue())) {
                        holder.paymentText.setText(" (" + typeInfo.getPattern() + ")");
                    } else {
                        holder.paymentText.setText(" (" + context.getString(R.string.resumen_servicio_label_no_cobrado) + ")");
                    }
                    holder.paidText.setText(strDetallePago);

                    // Mostrar la fecha sin sus tres últimos caracteres
                    String strEntDatFecha = DateUtils.formatNumericDate(ticket.getStartCalendar(), true, true, true);
                    String strFechaTicket = "";
                    // A null date leaves the text empty; a non-null one needs at least three
                    // characters, since a shorter one throws StringIndexOutOfBoundsException,
                    // which the IndexOutOfBoundsException handler below catches.
                    if (strEntDatFecha != null) {
                        strFechaTicket = strEntDatFecha.substring(0, strEntDatFecha.length() - 3);
                    }
                    holder.dateText.setText(strFechaTicket);

                } else {
                    // Without a report the payment views are cleared, because a recycled holder
                    // may still show the previous row's values.
                    holder.totalText.setText("");
                    holder.paidText.setText("");
                    holder.paymentText.setText("");
                    holder.dateText.setText("");
                }

                // Cerrar conexión con la base de datos
                dbHelper.close();
            }
        }
        catch (IndexOutOfBoundsException ex) {
            // Only index errors are handled here: the error goes to the stack trace, the crash
            // reporter and the app log, and the row keeps whatever text its views already had.
            ex.printStackTrace();
            LogReporter.recordCrashlyticsException(ex);
            LogReporter.writeLogEntry(context, "AdapResumServicio", "ERROR", "Error en adaptador de RESUMENSERVICIOS: " + ex.getMessage());
        }
    }

    @NonNull
    @Override
    public ServiceSummaryAdapter.ServiceSummaryHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_resumen_servicios, parent, false);
        return new ServiceSummaryHolder(root);
    }

    public void setItems(List<Service> data) {
        // Does not notify the RecyclerView, so callers must call a notify method afterwards for
        // the new list to be drawn.
        this.items = data;
        displayedItems = data;
    }

    @Override
    public int getItemCount()
    {
        int size = 0;
        if (items != null) {
            size = items.size();
        }
        return size;
    }

    public class ServiceSummaryHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        // Elementos visuales
        final TextView nameText;
        final TextView orderText;
        final TextView totalText;
        final TextView paidText;
        final TextView paymentText;
        final TextView dateText;
        final TextView brandText;
        final TextView jobText;

        /**
         * Constructor
         * @param itemView - Vista correspondiente al sub-layout de este tipo
         */
        public ServiceSummaryHolder(View itemView) {
            super(itemView);

            // Cargar elementos interactivos
            nameText = itemView.findViewById(R.id.tvItemServResumenClienteNombre);
            orderText = itemView.findViewById(R.id.tvItemServResumenOrd);
            totalText = itemView.findViewById(R.id.tvItemServResumenImporteTotal);
            paidText = itemView.findViewById(R.id.tvItemServResumenCobrado);
            paymentText = itemView.findViewById(R.id.tvItemServResumenFormaCobro);
            dateText = itemView.findViewById(R.id.tvItemServResumenFecha);
            brandText = itemView.findViewById(R.id.tvItemServResumenMarca);
            jobText = itemView.findViewById(R.id.tvItemServResumenTrabajo);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener != null) {
                // While a row is being removed, the position can be RecyclerView.NO_POSITION (-1);
                // for an ArrayList-backed list getItem then returns null, so the listener should
                // check for null.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
