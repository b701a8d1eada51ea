package app.period;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.timesheet.PeriodMovementRow;
import app.timesheet.Period;
import app.util.DateUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import java.util.Calendar;
import java.util.List;

/** Clase que implementa el adaptador para mostrar la información de la duración del periodo
 *  de movimiento de la pantalla de información correspondiente. */
public class MovementPeriodDurationAdapter
    extends RecyclerView.Adapter<MovementPeriodDurationAdapter.DurationViewHolder> {

    /** Clase que implementa un patrón ViewHolder para mostrar los datos del elemento individual
     *  de una lista en función de una fuente determinada como un RecyclerView. */
    class DurationViewHolder extends RecyclerView.ViewHolder {

        /** Referencias a elementos visuales del panel de la vista. */
        final View contentLayout;
        final View identifierLayout;
        final TextView startReason;
        final TextView endReason;
        final TextView startDateLabel;
        final TextView startDate;
        final TextView endDateLabel;
        final TextView endDate;
        final TextView hours;
        final ImageView startIcon;
        final ImageView endIcon;
        final View separator;
        final View endLayout;
        final TextView identifier;

        /**
         * Clase interna para implementar un patrón ViewHolder para un RecyclerView.
         * @param itemView Layout del elemento del RecyclerView a instancias.
         */
        DurationViewHolder(@NonNull final View itemView) {
            // Each lookup assumes the row comes from listitem_periodo_movimiento_duracion. An id
            // missing from that layout leaves its field null, and binding then fails the first
            // time the field is used.
            super(itemView);
            this.contentLayout = itemView.findViewById(R.id.lytMovPeriodoContent);
            this.identifierLayout = itemView.findViewById(R.id.lytMovPeriodoIdentificador);
            this.startReason = itemView.findViewById(R.id.tvMovPeriodoMotivoInicio);
            this.endReason = itemView.findViewById(R.id.tvMovPeriodoMotivoFinal);
            this.startDateLabel = itemView.findViewById(R.id.tvMovPeriodoFechaInicioTituloLabel);
            this.startDate = itemView.findViewById(R.id.tvMovPeriodoFechaInicio);
            this.endDateLabel = itemView.findViewById(R.id.tvMovPeriodoFechaFinalTituloLabel);
            this.endDate = itemView.findViewById(R.id.tvMovPeriodoFechaFinal);
            this.hours = itemView.findViewById(R.id.tvMovPeriodoHoras);
            this.startIcon = itemView.findViewById(R.id.ivMovPeriodoIconoInicio);
            this.endIcon = itemView.findViewById(R.id.ivMovPeriodoIconoFinal);
            this.separator = itemView.findViewById(R.id.auxMovPeriodoSeparador);
            this.endLayout = itemView.findViewById(R.id.lytMovPeriodoFinal);
            this.identifier = itemView.findViewById(R.id.tvMovPeriodoIdentificador);

            // The class is non-static so that it can reach the adapter's listener field. The
            // listener is read on every click rather than captured here, so it can be assigned
            // after the holders already exist.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // getAdapterPosition() can return RecyclerView.NO_POSITION (-1) while the item
                    // is being removed or before layout. It is passed on unchanged, so listeners
                    // must check for it.
                    if (MovementPeriodDurationAdapter.this.listener != null) {
                        MovementPeriodDurationAdapter.this.listener
                                .onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    /** Atributo que contiene la lista de datos para la muestra. */
    private List<PeriodMovementRow> items;

    /** Atributo que mantiene la implementación de la clase para el acceso a los datos. */
    private final DatabaseFacade dataManager;

    /** Atributo que mantiene la implementación de la clase para el acceso a la configuración. */
    private final AppSettings settings;

    /** Atributo que contiene una referencia al contexto actual. */
    private final Context context;

    /** Atributo que almacena la implementación del listener para la captura de eventos. */
    private ItemClickListener listener;

    /** Clase interna pública para implementar un evento de clic sobre un elemento de este
     *  adaptador. */
    public interface ItemClickListener {

        /**
         * position is the adapter position at the time of the click and can be -1
         * (RecyclerView.NO_POSITION).
         */
        void onItemClick(View view, int position);
    }

    /**
     * Constructor de la clase con parámetros.
     * @param context Referencia al contexto actual.
     * @param items   Lista de datos que mostrar.
     */
    public MovementPeriodDurationAdapter(final Context context, final List<PeriodMovementRow> items) {
        // The list reference is stored as given, not copied. It must not be null, because
        // getItemCount() calls size() on it.
        this.items = items;
        this.context = context;
        // Both singletons are fetched once here and reused on every bind.
        this.dataManager = DatabaseFacade.getInstance(context);
        this.settings = AppSettings.getInstance(context);
    }

    /**
     * Rellena el layout de un {@link DurationViewHolder} con datos de la lista en una posición
     * concreta.
     * @param holder   Elemento a rellenar con los datos proporcionados.
     * @param position Posición del objeto a ser rellenado.
     */
    @Override
    public void onBindViewHolder(final DurationViewHolder holder, final int position) {

        // Only IndexOutOfBoundsException is caught. A position past the end of the list is logged,
        // and the row keeps whatever a recycled holder showed before. Any other exception reaches
        // RecyclerView.
        try {

            final PeriodMovementRow action = this.items.get(position);

            // A null entry binds nothing, so the holder keeps its previous content.
            if (action != null) {

                // Comprobar si se debe mostrar el identificador del registro o el contenido del
                // mismo.
                if (action.getStartKind() == -1) {

                    // El registro contiene un identificador que debe mostrarse, para ello se
                    // toma la información de la ruta asociada con el identificador proporcionado
                    // y mostrar su día en lugar de los datos del período.
                    holder.identifierLayout.setVisibility(View.VISIBLE);
                    // Both layouts get an explicit visibility in each branch because holders are
                    // recycled between identifier rows and period rows.
                    holder.contentLayout.setVisibility(View.GONE);

                    // Acceder a la información de la ruta y recuperarla para tomar su día de
                    // inicio.
                    this.dataManager.open();
                    // The facade is opened only around this single lookup and is closed before the
                    // result is used.
                    Period route = this.dataManager.findLimited(
                                          action.getFiscalYear(),
                                          this.settings.getDeviceChannel(),
                                          action.getNumber());
                    this.dataManager.close();

                    if (route != null) {
                        // The format string takes the route label first and the date second. A
                        // null start time shows "??" in place of the date.
                        Calendar dateDay = route.getStartTime();

                        // Asignar su información al componente visual.
                        holder.identifier.setText(String.format(
                                this.context.getString(R.string.format_info_periodo_ruta),
                                this.context.getString(R.string.label_ruta),
                                dateDay != null?
                                        DateUtils.formatNumericDate(dateDay, false, true, true)
                                        : "??"));
                    } else {
                        holder.identifier.setText("");
                    }
                } else {

                    // Es un tipo de registro con datos a mostrar, mostrar el componente normal.
                    holder.identifierLayout.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);

                    // Asignar el icono del primer evento, que indica el tipo de acción de
                    // inicio del registro.
                    switch (action.getStartKind()) {
                        // Kinds 1, 2, 3 and 0 map to play, pause, resume and stop. The end icon
                        // below repeats the same mapping but reads getActionCode() instead of
                        // getKind().
                        case 1:

                            // Si el movimiento es de inicio, entonces se debe mostrar la
                            // acción como un botón de inicio.
                            holder.startIcon.setImageDrawable(
                                    ContextCompat.getDrawable(
                                            this.context, R.drawable.ic_info_control_play));
                            holder.startIcon.setContentDescription(
                                this.context.getString(R.string.cdesc_periodo_info_inicio));
                            break;
                        case 2:

                            // En caso de ser una pausa, entonces se debe mostrar la
                            // acción como un botón de pausa.
                            holder.startIcon.setImageDrawable(
                                    ContextCompat.getDrawable(
                                            this.context, R.drawable.ic_info_control_pause));
                            holder.startIcon.setContentDescription(
                                    this.context.getString(R.string.cdesc_periodo_info_pausa));
                            break;
                        case 3:

                            // Si lo que se va a reiniciar es el desplazamiento, entonces el icono
                            // asociado es el de reanudar.
                            holder.startIcon.setImageDrawable(
                                    ContextCompat.getDrawable(
                                            this.context, R.drawable.ic_info_control_reanudar));
                            holder.startIcon.setContentDescription(
                                    this.context.getString(R.string.cdesc_periodo_info_reanudar));
                            break;
                        case 0:

                            // Se ha indicado el evento de parada del periodo como primer evento,
                            // mostrar un icono correspondiente.
                            holder.startIcon.setImageDrawable(
                                    ContextCompat.getDrawable(
                                            this.context, R.drawable.ic_info_control_stop));
                            holder.startIcon.setContentDescription(
                                    this.context.getString(R.string.cdesc_periodo_info_parado));
                            break;
                    }

                    // Asignar la información del motivo del inicio del periodo y la fecha y hora
                    // de comienzo.
                    holder.startReason.setText(action.getStartLabel(this.context));
                    // The start label and the start time are both formatted from the same
                    // Calendar, so they describe one instant.
                    Calendar startTime = action.getStartTime();
                    holder.startDateLabel.setText(
                            DateUtils.formatShortDate(this.context, startTime, false));
                    holder.startDate.setText(
                            DateUtils.formatTimeOfDay(startTime, false, true, false));

                    // Si se predefine la duración, entonces el período se muestra con los datos
                    // correspondientes a este. En caso contrario, se informa de que está en curso.
                    if (action.getEndLine() != 0) {

                        // Asignar el icono del segundo evento, que indica el tipo de acción de
                        // fin del registro.
                        switch (action.getEndKind()) {
                            // This branch runs only when getMinutes() is non-zero, which marks a
                            // closed period. Zero is treated as a period still in progress.
                            case 1:

                                // Si el movimiento es de inicio, entonces se debe mostrar la
                                // acción como un botón de inicio.
                                holder.endIcon.setImageDrawable(
                                        ContextCompat.getDrawable(
                                                this.context, R.drawable.ic_info_control_play));
                                holder.endIcon.setContentDescription(
                                        this.context
                                                .getString(R.string.cdesc_periodo_info_inicio));
                                break;
                            case 2:

                                // En caso de ser una pausa, entonces se debe mostrar la
                                // acción como un botón de pausa.
                                holder.endIcon.setImageDrawable(
                                        ContextCompat.getDrawable(
                                                this.context, R.drawable.ic_info_control_pause));
                                holder.endIcon.setContentDescription(
                                        this.context
                                                .getString(R.string.cdesc_periodo_info_pausa));
                                break;
                            case 3:

                                // Si lo que se va a reiniciar es el desplazamiento, entonces el
                                // icono asociado es el de reanudar.
                                holder.endIcon.setImageDrawable(
                                        ContextCompat.getDrawable(
                                                this.context, R.drawable.ic_info_control_reanudar));
                                holder.endIcon.setContentDescription(
                                        this.context
                                                .getString(R.string.cdesc_periodo_info_reanudar));
                                break;
                            case 0:

                                // Se ha indicado el evento de parada del periodo como evento final,
                                // mostrar un icono correspondiente.
                                holder.endIcon.setImageDrawable(
                                        ContextCompat.getDrawable(
                                                this.context, R.drawable.ic_info_control_stop));
                                holder.endIcon.setContentDescription(
                                        this.context.getString(R.string.cdesc_periodo_info_parado));
                                break;
                        }

                        // Asignar el motivo de finalización del periodo la fecha y hora de fin
                        // o vencimiento.
                        holder.endReason.setText(action.getEndLabel(this.context));
                        // The end label and the end time are both formatted from the same
                        // Calendar.
                        Calendar endTime = action.getEndTime();
                        holder.endDateLabel.setText(
                                DateUtils.formatShortDate(this.context, endTime, false));
                        holder.endDate.setText(
                                DateUtils.formatTimeOfDay(endTime, false, true, false));

                        // Asignar el tiempo total de duración del período.
                        float totalTime = DateUtils.secondsBetween(
                                action.getStartTime(), action.getEndTime());
                        // The duration shown is recomputed from the start and end times;
                        // getMinutes() only chooses between the closed and running layouts. Below
                        // 60 s the value is shown in seconds, below 3600 s in minutes, and
                        // otherwise in hours. For example, 45 s stays 45, 90 s becomes 1.5 minutes
                        // (with 2 decimals), and 5400 s becomes 1.5 hours.
                        final String formattedTime;

                        // En función al tipo margen, tratar con segundos, minutos u horas.
                        if (totalTime < 60.0f) {

                            // El tiempo está en el margen de segundos, asignar el tiempo en segundos.
                            formattedTime = this.context.getString(
                                    R.string.format_cantidad_segundos,
                                    NumberFormatter.formatFloatDecimal(totalTime, 2, true));
                        } else if (totalTime < 3600.0f) {

                            // El tiempo está en el margen de minutos (es menor de una hora),
                            // entonces transformar el tiempo a minutos y mostrar su valor.
                            formattedTime = this.context.getString(
                                    R.string.format_cantidad_minutos,
                                    NumberFormatter.formatFloatDecimal(totalTime / 60.0f,
                                            2, true));
                        } else {

                            // El tiempo está en el margen de horas (es mayor de una hora),
                            // entonces transformarlo a horas y mostrar su valor.
                            formattedTime = this.context.getString(
                                    R.string.format_cantidad_horas,
                                    NumberFormatter.formatFloatDecimal(totalTime / 3600.0f,
                                            2, true));
                        }

                        // Exactly one of the three branches always sets formattedTime.
                        holder.hours.setText(formattedTime);

                        // Es un período normal, mostrar el layout correspondiente y asignarle
                        // los datos disponibles del período para el movimiento.
                        holder.endDateLabel.setVisibility(View.VISIBLE);
                        holder.endDate.setVisibility(View.VISIBLE);
                        holder.hours.setVisibility(View.VISIBLE);
                    } else {

                        // Es un período en curso, el último movimiento se debe ocultar y mantener
                        // visible solo el horario de inicio.
                        holder.endIcon.setImageDrawable(
                                ContextCompat.getDrawable(
                                        this.context, R.drawable.ic_info_control_curso));
                        holder.endReason.setText(
                                this.context.getString(R.string.valor_estado_encurso));
                        // INVISIBLE rather than GONE keeps the space these views take, so running
                        // rows and closed rows keep the same layout.
                        holder.endDateLabel.setVisibility(View.INVISIBLE);
                        holder.endDate.setVisibility(View.INVISIBLE);
                        holder.hours.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // The error is reported both to Crashlytics and to the local log under the tag
            // "AdapPeriodoMovimiento".
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(
                    this.context,
                    "AdapPeriodoMovimiento",
                    "ERROR",
                    "Error en adaptador de PERIODO MOVIMIENTO: " + e.getMessage());
        }
    }

    /**
     * Método invocado cuando es necesario crear un nuevo {@link DurationViewHolder} para
     * representar un objeto de datos en una posición determinada.  Este metodo crea un
     * layout de celda partiendo del layout XML designado para ello y crea la instancia para el
     * viewholder.
     * @param parent   Grupo de vista.
     * @param viewType Tipo de visualización.
     * @return Instancia del viewholder creado para el elemento proporcionado.
     */
    @NonNull
    @Override
    public MovementPeriodDurationAdapter.DurationViewHolder onCreateViewHolder(
            @NonNull final ViewGroup parent, final int viewType) {

        // Obtener el layout de este adaptador y crear el elemento a partir de él.
        final View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_periodo_movimiento_duracion, parent, false);
        // The row is inflated with attachToRoot false because RecyclerView attaches the view
        // itself.
        return new DurationViewHolder(row);
    }

    /**
     * Método expuesto que permite modificar los datos de la lista.
     * @param items Lista de elementos para mostrar.
     */
    public void setItems(final List<PeriodMovementRow> items) {
        // This only replaces the reference and makes no notify call, so the caller must notify the
        // adapter before the RecyclerView rebinds. The list must not be null.
        this.items = items;
    }

    /**
     * Obtiene el número de elementos que contiene la lista asociada al adaptador.
     * @return Número de elementos en el adaptador.
     */
    @Override
    public int getItemCount() {
        // This throws if the list is null. Its size defines the valid positions for
        // onBindViewHolder.
        return this.items.size();
    }
}
