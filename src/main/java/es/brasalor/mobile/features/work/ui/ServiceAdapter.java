package es.brasalor.mobile.features.work.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.LocalDatabase;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.ServiceReport;
import app.jobs.JobLine;
import app.jobs.Service;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.NumberFormatter;
import app.clients.Client;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adaptador de la tabla de servicios
 */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> implements Filterable {

    private final int layoutMode;
    private List<Service> items;
    private List<Service> originalItems;
    private OnServiceClickListener clickListener;
    private OnServiceLongClickListener longClickListener;
    private final LocalDatabase database;
    private final AppSettings session;
    private final Context context;

    /**
     * Constructor de la clase adaptador para servicios
     * @param context Contexto en el que se instancia el objeto
     * @param items Lista con los servicios a mostrar en el recyclerview
     */
    public ServiceAdapter(Context context, List<Service> items, int layoutMode) {
        this.items = items;
        // Both fields start out as the same list. The filter always searches originalItems and
        // only replaces items, so originalItems keeps the full set until setItems is called again.
        this.originalItems = items;
        this.layoutMode = layoutMode;
        this.context = context;
        database = LocalDatabase.getInstance(context);
        session = AppSettings.getInstance(context);
    }

    /**
     * Setter para escuchar los eventos on click en el recyclerView
     * @param listener Listener para recoger los eventos
     */
    public void setClickListener(OnServiceClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Setter para los eventos longclick en el recyclerView
     * @param listener Listener para recoger los eventos
     */
    public void setLongClickListener(OnServiceLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Método para obtener un item de la lista
     * @param id Posición del item en la lista a recuperar
     * @return Objeto servicio si se recupera con éxito, null si no
     */
    public Service getItem(int id) {
        // Returns null when the list is null or the position is out of range, rather than
        // throwing. Positions refer to the current, possibly filtered, list.
        try {
            if (items != null) {
                return items.get(id);
            }
        }catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        List<JobLine> lineas;
        try {

            Service item = items.get(position);

            if (item != null) {

                String sId = String.format(context.getString(R.string.format_service_id), item.getServiceId());
                holder.idText.setText(sId);

                // The store stays open for every lookup in this bind and is closed once at the end
                // of the block.
                database.open();

                //Servicios independientes de los contratos de mantenimiento
                if (item.getOrderId() != 0) {
                    //Ocultar los campos del cliente y contrato
                    holder.clientNameText.setVisibility(View.GONE);
                    holder.contractText.setVisibility(View.GONE);

                    //Servicios con asignación sobre un contrato de mantenimiento
                } else {

                    // Set visible explicitly, because a recycled holder may have had these hidden
                    // by an item with a non-zero order id.
                    holder.clientNameText.setVisibility(View.VISIBLE);
                    holder.contractText.setVisibility(View.VISIBLE);

                    Client subject = database.findAccount(item.getSubtypeId());

                    CostCenter category = item.loadCategory(database);
                    MaintenanceContract plan = item.loadPlan(database);

                    //Nombre Cliente
                    if (subject != null) {
                        String sName = subject.getClientName();
                        if(sName == null || sName.isEmpty()){
                            sName = context.getString(R.string.info_sin_nombre);
                        }
                        holder.clientNameText.setText(sName);

                        //MARCA
                        String sBrand = subject.getBrand();
                        if(sBrand == null || sBrand.isEmpty()){
                            sBrand = context.getString(R.string.info_sin_marca);
                        }
                        holder.brandText.setText(sBrand);

                        //Población
                        String sLocalidad = subject.getTown();
                        if(sLocalidad == null || sLocalidad.isEmpty()){
                            sLocalidad = "";
                        }
                        holder.locationText.setText(sLocalidad);
                    } else {
                        holder.clientNameText.setText(context.getString(R.string.info_sin_nombre));
                        holder.brandText.setText(context.getString(R.string.info_sin_marca));
                        holder.locationText.setText("");
                    }

                    //Código de contrato de mantenimiento
                    String cod = "";
                    if (category != null) {
                        String sCode = category.getCode();
                        if(sCode != null && !sCode.isEmpty()){
                            cod = sCode;
                        }
                    }


                    //Identificador del contrato de mantenimiento
                    String sIdContrato = "";
                    if (plan != null) {
                        // The separator is added only when a category code is present. Code "MC"
                        // with plan id 15 yields "MC - " followed by the formatted id; with no
                        // code the formatted id stands alone.
                        if(category != null && !cod.trim().isEmpty()){
                            cod = cod + " - " ;
                        }
                        if (plan.getId() != 0){
                            sIdContrato = String.format(context.getString(R.string.orden_trabajo_format_contrato_mant), plan.getId());
                        }
                        cod = cod + sIdContrato;
                    }

                    //Poner el código del contrato de mantenimiento
                    if (!cod.trim().isEmpty()) {
                        holder.contractText.setText(cod);
                    } else {
                        // Neither a category code nor a plan id gave any text, so the row falls
                        // back to the session's cost-center description.
                        holder.contractText.setText(String.format(context.getString(R.string.label_sin_centroCoste), session.getCostCenterDesc()));
                    }
                }

                //TAREAS A REALIZAR
                holder.task1Text.setVisibility(View.VISIBLE);

                //Recuperar las lineas de tareas
                lineas = item.listTasks(database, "fecha", "ASC");
                //Ocultar los campos dependientes del número de tareas
                holder.task2Text.setVisibility(View.GONE);
                // Hide the optional task rows first because holders are recycled; the loop below
                // shows only the rows this item fills.
                holder.task3Text.setVisibility(View.GONE);
                holder.taskMoreText.setVisibility(View.GONE);

                if (lineas.size() > 0) {

                    // The first three tasks fill rows 1 to 3, and every later task only shows the
                    // "more" marker. With five tasks, rows 1 to 3 are set and the marker appears
                    // once.
                    for (int i = 0; i < lineas.size(); i++) {

                        JobLine linea = lineas.get(i);

                        String sTarea = linea.getDescription();
                        if (sTarea == null || sTarea.trim().isEmpty()){
                            sTarea = context.getString(R.string.info_sin_especificar);
                        }

                        if(i == 0){
                            //TAREA 1
                            holder.task1Text.setText(sTarea);
                            holder.task1Text.setVisibility(View.VISIBLE);
                        }else if(i == 1){
                            //TAREA 2
                            holder.task2Text.setText(sTarea);
                            holder.task2Text.setVisibility(View.VISIBLE);
                        }else if(i == 2){
                            //TAREA 3
                            holder.task3Text.setText(sTarea);
                            holder.task3Text.setVisibility(View.VISIBLE);
                        }else{
                            //SI HAY MÁS REFERENCIAS
                            holder.taskMoreText.setVisibility(View.VISIBLE);
                        }

                    }

                } else {
                    // With no tasks, row 1 shows the "unspecified" text instead.
                    holder.task1Text.setText(context.getString(R.string.info_sin_especificar));
                }

                //Estados albaran
                switch (item.getStatus()) {

                    //0. Creado, no enviado.
                    case 0:

                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                        break;

                    //1. Finalizado, no enviado.
                    case 1:

                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                        break;

                    //2. Enviado, finalizado.
                    case 2:

                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado);
                        break;

                    //3. Enviado, sin finalizar.
                    case 3:

                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado_modificado);
                        break;

                    //4. Enviado, y finalizado manualmente.
                    case 4:
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado_finalizado);
                        break;
                }

                //FECHA EMISIÓN

                Calendar inicioItem = null;
                holder.dateText.setText("");

                if(lineas.size() > 0){
                    inicioItem = lineas.get(0).getStartTime();

                    if(inicioItem != null){
                        // The time is included only when the start is not exactly midnight: 00:00
                        // formats as a date only, while 00:15 or 09:00 include the time.
                        holder.dateText.setText(DateUtils.formatShortDate(
                                context,
                                inicioItem,
                                inicioItem.get(Calendar.HOUR_OF_DAY) > 0 || inicioItem.get(Calendar.MINUTE) > 0
                        ));
                    }
                }else{
                    // Without tasks, the date comes from the service's own start and follows the
                    // same midnight rule.
                    if(item.getStartCalendar() != null){
                        holder.dateText.setText(DateUtils.formatShortDate(
                                context,
                                item.getStartCalendar(),
                                item.getStartCalendar().get(Calendar.HOUR_OF_DAY) > 0 || item.getStartCalendar().get(Calendar.MINUTE) > 0
                        ));
                    }
                }

                //Calcular el total de horas de las tareas
                float fTot = 0;
                // Task quantities are summed as hours and stored on the service itself, so binding
                // changes the model. Tasks of 1.5 and 2.25 give 3.75, shown with two decimals once
                // a task is done.
                for (JobLine linea : lineas){
                    fTot = fTot + linea.getQuantity();
                }
                item.setBaseAmount(fTot);

                //ESTADO. COMPROBAMOS SI HAY TAREAS TERMINADAS EN EL SERVICIO
                //Si no hay ninguna tarea terminada
                if(!item.anyTaskDone(database)){

                    holder.stateText.setTextColor(ContextCompat.getColor(context, R.color.colorAlertText));
                    holder.stateText.setText(context.getString(R.string.label_servicio_estado_encurso));
                    holder.hoursText.setVisibility(View.GONE);
                    holder.doneImage.setVisibility(View.GONE);

                    //Si hay alguna tarea finalizada
                }else{

                    holder.stateText.setTextColor(ContextCompat.getColor(context, R.color.yellow_green));
                    holder.stateText.setText(context.getString(R.string.label_servicio_estado_terminado));

                    String sHoras = NumberFormatter.formatFloatDecimal(item.getBaseAmount(), 2, true);
                    holder.hoursText.setText(String.format(context.getString(R.string.format_cantidad_horas), sHoras));
                    holder.hoursText.setVisibility(View.VISIBLE);

                    ServiceReport parteTrabajo = item.loadParent(database);
                    // The done icon needs both a finished task and a parent receipt whose kind is
                    // 2.
                    if(parteTrabajo != null && parteTrabajo.getKind() == 2){
                        holder.doneImage.setVisibility(View.VISIBLE);
                    }else{
                        holder.doneImage.setVisibility(View.GONE);
                    }
                }
                database.close();
            }
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range position is reported and logged instead of crashing; the row keeps
            // what it showed before.
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapServicio", "ERROR", "Error en adaptador de SERVICIOS: " + e.getMessage());
        }
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        //Layout en modo completo
        if(layoutMode != 0){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_servicio, parent, false);
            //Layout en modo libre
        }else{
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_servicio_libre, parent, false);
        }
        return new ServiceViewHolder(view);
    }

    /**
     * Inicializar la lista de servicios del adaptador
     * @param items Lista de servicios
     */
    public void setItems(List<Service> items) {
        // Replaces both the shown list and the full list, which drops any active filter. No change
        // is notified here, so the caller has to refresh the view.
        this.items = items;
        this.originalItems = items;
    }

    /**
     * Obtener el filtro para la búsqueda de servicios
     */
    @Override
    public Filter getFilter() {
        return new ServiceFilter();
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Clase que implementa el viewHolder para los servicios.
     * Almacena las referencias a las vistas y eventos on click de los items.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        final TextView idText;
        final TextView clientNameText;
        final TextView contractText;
        final TextView brandText;
        final TextView dateText;
        final TextView stateText;
        final TextView hoursText;
        final TextView task1Text;
        final TextView task2Text;
        final TextView task3Text;
        final TextView taskMoreText;
        final ImageView doneImage;
        final TextView locationText;
        final View container;

        /**
         * Constructor de la clase viewholder
         *
         * @param view Vista que representa el item en el listado
         */
        public ServiceViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.lytServicioItemContenedor);
            idText = view.findViewById(R.id.tvServicioItemId);
            clientNameText = view.findViewById(R.id.tvServicioItemClienteNombre);
            contractText = view.findViewById(R.id.tvServicioItemContrato);
            brandText = view.findViewById(R.id.tvOrdenTrabajoMarca);
            dateText = view.findViewById(R.id.tvServicioItemFechaEmision);
            stateText = view.findViewById(R.id.tvServicioItemEstado);
            hoursText = view.findViewById(R.id.tvServiciosTrabajoHorasReales);
            task1Text = view.findViewById(R.id.tvServicioItemRealizar);
            task2Text = view.findViewById(R.id.tvServicioItemRealizar2);
            task3Text = view.findViewById(R.id.tvServicioItemRealizar3);
            taskMoreText = view.findViewById(R.id.tvServicioItemRealizarMas);
            doneImage = view.findViewById(R.id.ivServiciosTrabajoParteRealizado);
            locationText = view.findViewById(R.id.tvServicioItemPoblacion);
            // Listeners are read at click time, so setClickListener can still be called after
            // holders exist.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * El viewholder actuará como evento on click para el item al que pertenece
         *
         * @param view View que se ha seleccionado
         */
        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a layout is
                // pending, and getItem(-1) then returns null instead of throwing.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(view, getAdapterPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * Clase que implementa el Filterable para la búsqueda de servicios
     */
    private class ServiceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            //Si no hay información en el campo búsqueda, mostramos todos los elementos
            if (constraint == null || constraint.length() == 0) {

                // An empty query returns the unfiltered list itself, not a copy.
                results.values = originalItems;
                results.count = originalItems.size();

                //Aplicar la búsqueda
            } else {

                List<Service> filteredList = new ArrayList<>();
                // Matching is a case-insensitive substring test; the query is lowercased with the
                // default locale.
                String filterPattern = constraint.toString().toLowerCase();

                // Filter runs performFiltering on a worker thread, so these store lookups happen
                // off the UI thread. The store is opened once for the whole pass and closed after
                // it.
                database.open();

                //Buscar coincidencias en los servicios
                for (final Service service : originalItems) {

                    //Recuperar el nombre del cliente del servicio
                    Client subject = service.loadSubtype(database);
                    String clientName = null;

                    if (subject != null) {
                        clientName = subject.getClientName();
                    }

                    //Recuperar el contrato de mantenimiento del servicio
                    MaintenanceContract plan = service.loadPlan(database);
                    String contractCode = null;
                    if (plan != null) {
                        // The contract text searched is the plan name, or its code when the name
                        // is null or empty. This is not the category code and plan id that the row
                        // displays.
                        if (plan.getDescription() == null || plan.getDescription().isEmpty()) {
                            contractCode = String.valueOf(plan.getId());
                        } else {
                            contractCode = plan.getDescription();
                        }
                    }

                    try{
                        //Aplicar el filtro en el nombre del cliente o código del contrato
                        if (clientName != null && contractCode != null) {
                            if (clientName.toLowerCase().contains(filterPattern) || contractCode.toLowerCase().contains(filterPattern)) {
                                filteredList.add(service);
                            }

                        } else if (clientName != null) {
                            if (clientName.toLowerCase().contains(filterPattern)) {
                                filteredList.add(service);
                            }

                        } else {
                            if (contractCode != null && contractCode.toLowerCase().contains(filterPattern)) {
                                filteredList.add(service);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                database.close();

                results.values = filteredList;
                results.count = filteredList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. Only the shown list changes; originalItems stays intact for
            // the next search.
            items = (List<Service>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Interfaz listener para escuchar los eventos de click sobre los servicios
     */
    public interface OnServiceClickListener {

        void onItemClick(View view, int position);
    }

    /**
     * Interfaz listener para escuchar los eventos de click largo sobre los servicios
     */
    public interface OnServiceLongClickListener {

        void onItemLongClick(View view, int position);
    }
}
