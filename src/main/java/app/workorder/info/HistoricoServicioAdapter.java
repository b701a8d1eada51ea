package app.workorder.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.jobs.ServiceHistoryEntry;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import java.util.List;

/***
 *
 * Adaptador para la colección del histórico de servicios
 *
 */
public class HistoricoServicioAdapter extends RecyclerView.Adapter<HistoricoServicioAdapter.HistoricoServicioViewHolder> {

    /**
     * The adapter keeps the caller's list itself, not a copy, so changes to that list show only
     * after the adapter is notified.
     */
    private List<ServiceHistoryEntry> items;            //colección de elementos a mostrar en la lista
    private List<ServiceHistoryEntry> displayedItems;   //colección de elementos mostrados en pantalla
    private final Context context;              //contexto (actividad) que crea el adaptador
    private final DatabaseFacade database;
    private final AppSettings preferences;             //preferencias de la aplicación
    private OnItemClickListener onItemClickListener; //listener de click corto
    private HistoricoServicioAdapter.OnItemLongClickListener onItemLongClickListener;   //listener de click largo

    /***
     * Crea una instancia del adaptador
     * @param items colección de elementos que mostrará en pantalla
     */
    public HistoricoServicioAdapter(Context context, List<ServiceHistoryEntry> items) {
        // Both fields point at the same list. A null list is accepted and shows as zero rows.
        this.items = items;
        this.displayedItems = items;
        this.context = context;
        //obtiene la base de datos y las preferencias del usuario
        database = DatabaseFacade.getInstance(context);
        preferences = AppSettings.getInstance(context);
    }

    /**************************************************************************************
     * Métodos relativos al comportamiento del adaptador
     **************************************************************************************/

    /***
     * Devuelve una referencia al elemento de la fila seleccionada
     * @param position fila de la lista sobre la que se hace click
     * @return referencia al elemento de la fila sobre la que se hace click
     */
    public ServiceHistoryEntry getItem(int position) {
        // Returns null both when no list is set and when the position is outside it, so callers
        // must check the result before using it.
        if (items != null) {
            try {
                return items.get(position);
            } catch (IndexOutOfBoundsException exc) {
                exc.printStackTrace();
                return null;
            }
        }
        return null;
    }


    /***
     * Permite asignar un listener para su uso desde la actividad principal, al hacer clic sobre un elemento
     * de la lista
     * @param itemClickListener listener a instalar
     */
    public void setOnItemClickListener(@NonNull OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }


    /***
     * Vincula una fila del adaptador con la información de la colección de datos
     * @param viewHolder instancia para almacenar la información de la fila
     * @param position fila de la lista que se va a procesar
     */
    @Override
    public void onBindViewHolder(@NonNull HistoricoServicioViewHolder viewHolder, final int position) {
        try {
            // Only an out-of-range position is caught. It is logged and the row keeps what it
            // showed before; any other exception reaches RecyclerView.
            ServiceHistoryEntry order = items.get(position);
            if (order != null) {
                database.open();
                // carga en el elemento de la lista el número de orden del servicio
                if (order.getIndex() != 0)  {
                    String sLabel = context.getString(R.string.label_orden_format, order.getIndex());
                    // si tiene referencia, muestra la referencia del servicio
                    if (order.getId_info() != null && !order.getId_info().isEmpty()) {
                        String sReferencia = context.getString(R.string.label_referencia_servicio_format, order.getId_info());
                        viewHolder.tvReferencia.setText(sReferencia);
                        viewHolder.tvReferencia.setVisibility(View.VISIBLE);
                    } else
                        viewHolder.tvReferencia.setVisibility(View.GONE);
                    viewHolder.tvNumOrden.setText(sLabel);
                } else {
                    viewHolder.tvNumOrden.setText("");
                    viewHolder.tvReferencia.setVisibility(View.GONE);
                }
                // A null or empty address, cost-centre code or start date each falls back to
                // placeholder text, so no field is left blank. The cost-centre placeholder is
                // filled in with the configured cost-centre description.
                if (order.getNotes() != null && !order.getNotes().isEmpty())
                    viewHolder.tvTrabajo.setText(order.getNotes());
                else viewHolder.tvTrabajo.setText(context.getString(R.string.info_sin_especificar));
                // carga en el elemento de la lista el código de centro de coste correspondiente
                if (order.getDescription() != null && !order.getDescription().isEmpty())
                    viewHolder.tvCentroCoste.setText(order.getDescription());
                else viewHolder.tvCentroCoste.setText(String.format(context.getString(R.string.label_sin_centroCoste), preferences.getCostCenterDesc()));
                // carga en el elemento de la lista la fecha formateada correctamente para su aspecto corto
                if (order.getStartDate() != null)
                    viewHolder.tvFecha.setText(DateUtils.formatShortDate(context, order.getStartDate(), false));
                else viewHolder.tvFecha.setText(context.getString(R.string.info_sin_especificar));
                database.close();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapHistoricoServicio", "ERROR", "Error en adaptador de HISTORICO SERVICIOS: " + e.getMessage());
        }
    }


    /***
     * Método invocado al crear el adaptador, para los listener de cada fila
     * @param parent objeto padre al que pertenece el adaptador
     * @param viewType tipo de vista del elemento
     * @return el nuevo objeto con los listener para cada fila creados
     */
    @NonNull
    @Override
    public HistoricoServicioViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_historico_servicio, parent, false);
        return new HistoricoServicioViewHolder(cellView);
    }


    /***
     * Asigna los elementos a mostrar en la colección de elementos
     * @param items nuevos elementos a mostrar en la colección
     */
    public void setItems(List<ServiceHistoryEntry> items) {
        // Replaces the list without notifying RecyclerView. The caller must call a notify method
        // afterwards or the rows stay stale.
        this.items = items;
        this.displayedItems = items;
    }


    /***
     * Obtiene el tamaño de la colección de elementos mostrada en la vista
     * @return número de elementos de la colección
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (items != null)
            return items.size();
        else
            return 0;
    }


    /**************************************************************************************
     * Definiciones del ViewHolder para adaptar los elementos a las filas del RecycleView
     **************************************************************************************/
    public class HistoricoServicioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final View lytContenedor;
        final TextView tvNumOrden;
        final TextView tvTrabajo;
        final TextView tvCentroCoste;
        final TextView tvFecha;
        final TextView tvReferencia;

        public HistoricoServicioViewHolder(@NonNull View cellView) {
            super(cellView);
            lytContenedor = cellView.findViewById(R.id.lytServicioItemContenedor);
            tvNumOrden = cellView.findViewById(R.id.tvHistoricoServicioNumOrden);
            tvTrabajo = cellView.findViewById(R.id.tvHistoricoServicioTrabajo);
            tvCentroCoste = cellView.findViewById(R.id.tvHistoricoServicioItemCentroCoste);
            tvFecha = cellView.findViewById(R.id.tvHistoricoServicioItemFechaServicio);
            tvReferencia = cellView.findViewById(R.id.tvHistoricoServicioRef);
            //instala listener para captura de clicks en la lista y pulsaciones largas en la lista
            cellView.setOnClickListener(this);
            cellView.setOnLongClickListener(this);
        }


        /***
         * Listener de click corto de la lista, lanza el mismo listener pero atendido desde la actividad principal
         * @param view vista sobre la que se hace click
         */
        @Override
        public void onClick(View view) {
            // ejecuta el evento "onClick" si se ha asignado uno al listener del adaptador
            if (onItemClickListener != null) {
                // The listener is read at click time, so one set after the rows were created still
                // receives clicks. With no listener set, the click is ignored.
                onItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }


        /***
         * Listener de click largo de la lista, lanza el mismo listener pero atendido desde la actividad principal
         * @param view vista sobre la que se hace click largo
         * @return siempre false
         */
        @Override
        public boolean onLongClick(View view) {
            if (onItemLongClickListener != null) {
                onItemLongClickListener.onItemLongClick(view, getAdapterPosition());
            }
            // Returning false leaves the long press unconsumed, so Android also delivers the short
            // click when the finger lifts, and both listeners can run.
            return false;
        }

    }


    /**************************************************************************************
     * Interfaces que serán implementados por la actividad que use el adaptador
     * para recoger los eventos sobre los items que se muestran en el RecycleView
     *************************************************************************************/
    public interface OnItemClickListener {
        void onItemClick (View item, int position);
    }
    public interface OnItemLongClickListener {
        void onItemLongClick (View item, int position);
    }
}
