/*
 * Lists ServiceJob entries in a RecyclerView, one card each, showing the worker, the work
 * description and the start date. Entries with fixed time also show the end time, hours, price, an
 * optional discount and the total, with a finished or in-progress status. ServiceJob extends
 * JobLine only to carry the worker's name. The bound list is jobs, which setJobs replaces, and a
 * null list counts as empty. Click and long-click callbacks receive the view and adapter position,
 * but only on holders created after the listener was set.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.brasalor.mobile.R;

import app.jobs.JobLine;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.NumberFormatter;

import java.util.Calendar;
import java.util.List;

public class ServiceJobAdapter extends RecyclerView.Adapter<ServiceJobAdapter.ServiceJobViewHolder> {
    private final List<ServiceJob> allJobs;
    private final Context context;
    private OnJobClickListener jobClickListener;
    private OnJobLongClickListener jobLongClickListener;

    /**
     * List that is counted and bound. It may be null, which getItemCount and getJobCount treat as
     * zero entries.
     */
    private List<ServiceJob> jobs;

    private final AppSettings settings;

    public ServiceJobAdapter(Context context, List<ServiceJob> jobs) {
        this.jobs = jobs;
        this.allJobs = jobs;
        this.context = context;
        this.settings = AppSettings.getInstance(context);
    }

    public void setOnJobClickListener(OnJobClickListener listener) {
        this.jobClickListener = listener;
    }

    public void setOnJobLongClickListener(OnJobLongClickListener listener) {
        this.jobLongClickListener = listener;
    }

    public int getJobCount() {
        if (jobs != null) {
            return jobs.size();
        }

        return 0;
    }

    /**
     * Returns null for a null list or an out-of-range index, printing the stack trace in the
     * latter case, so callers must check for null. The result is typed as the JobLine base class.
     */
    public JobLine getJob(int index) {
        if (jobs != null) {
            try {
                return jobs.get(index);
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(ServiceJobViewHolder holder, int position) {
        // Binding only runs for positions below getItemCount, which is 0 for a null list. The
        // catch reports an out-of-range index to Crashlytics and the app log instead of crashing,
        // and the holder keeps its old contents.
        try {
            ServiceJob item = jobs.get(position);
            if (item != null) {
                // Mostrar el nombre del trabajador
                if (item.getWorkerName() != null) {
                    holder.workerNameView.setText(item.getWorkerName());
                } else {
                    holder.workerNameView.setText(context.getString(R.string.info_sin_especificar));
                }

                // Mostrar el trabajo realizado
                if (item.getDescription() != null && !item.getDescription().trim().isEmpty()) {
                    // A description made only of whitespace counts as missing and shows
                    // info_sin_especificar.
                    holder.doneWorkView.setText(item.getDescription());
                } else {
                    holder.doneWorkView.setText(context.getString(R.string.info_sin_especificar));
                }

                // Mostrar la fecha de inicio
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(item.getStartMillis());
                // The time of day is shown only when the hour or minute, in the default time zone,
                // is nonzero. 00:00 gives a date only and 00:30 includes the time. Seconds are
                // ignored, so 00:00:45 shows as a date.
                boolean isTimeIncluded = calendar.get(Calendar.HOUR_OF_DAY) > 0 || calendar.get(Calendar.MINUTE) > 0;
                holder.startDateView.setText(DateUtils.formatShortDate(context, calendar, isTimeIncluded));

                // Only time-fixed entries show the end time, the hours line, the total and the
                // finished status. Other entries show in progress and hide the time block and end
                // date. Both branches set colour and visibility explicitly because holders are
                // reused.
                if (item.isTimeFixed()) {
                    // Mostrar la hora de fin
                    calendar.setTimeInMillis(item.getEndMillis());
                    holder.endDateView.setText(DateUtils.formatTimeOfDay(calendar, false, true, false));

                    // Mostrar las horas reales, el precio y el total
                    if (item.getDiscountPercent() > 0.0f) {
                        // The discount format is used only for a percent strictly above zero; zero
                        // or a negative value uses the plain hours-and-price format. Quantity and
                        // discount use two decimals, while price and total use the company price
                        // decimals.
                        holder.realHoursView.setText(
                                String.format(context.getString(R.string.format_cantidad_horas_precio_dto),
                                        NumberFormatter.formatFloatDecimal(item.getQuantity(), 2, true),
                                        NumberFormatter.formatFloatDecimal(item.getUnitPrice(), settings.getCompanyPriceDecimals(), false),
                                        NumberFormatter.formatFloatDecimal(item.getDiscountPercent(), 2, false))
                        );
                    } else {
                        holder.realHoursView.setText(
                                String.format(context.getString(R.string.format_cantidad_horas_precio),
                                        NumberFormatter.formatFloatDecimal(item.getQuantity(), 2, true),
                                        NumberFormatter.formatFloatDecimal(item.getUnitPrice(), settings.getCompanyPriceDecimals(), false))
                        );
                    }
                    holder.totalView.setText(
                            String.format(context.getString(R.string.format_importe_euros),
                                    NumberFormatter.formatDoubleDecimal(item.getTotal(), settings.getCompanyPriceDecimals(), false))
                    );

                    // Estado de finalizado
                    holder.finishedView.setTextColor(ContextCompat.getColor(context, R.color.yellow_green));
                    holder.finishedView.setText(context.getString(R.string.label_servicio_estado_terminado));

                    int visibility = View.VISIBLE;
                    holder.timeContainerView.setVisibility(visibility);
                    holder.endDateView.setVisibility(visibility);
                } else {
                    int visibility = View.GONE;

                    holder.finishedView.setTextColor(ContextCompat.getColor(context, R.color.colorAlertText));
                    holder.finishedView.setText(context.getString(R.string.label_servicio_estado_encurso));

                    holder.timeContainerView.setVisibility(visibility);
                    holder.endDateView.setVisibility(visibility);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // Registrar el error
            ex.printStackTrace();
            LogReporter.recordCrashlyticsException(ex);
            LogReporter.writeLogEntry(context,
                    "AdapServicioEmpleado", "ERROR", "Error en adaptador de TRABAJOS DE SERVICIOS: " + ex.getMessage());
        }
    }

    @Override
    public ServiceJobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_servicio_trabajo, parent, false);

        return new ServiceJobViewHolder(v);
    }

    /**
     * Replaces only jobs, not allJobs, and calls no notify method, so the caller must notify the
     * adapter for the list to redraw.
     */
    public void setJobs(List<ServiceJob> jobs) {
        this.jobs = jobs;
    }

    @Override
    public int getItemCount() {
        if (jobs != null) {
            return jobs.size();
        }

        return 0;
    }

    /**
     * The constructor forwards every other argument to JobLine in the same order and keeps the
     * worker name. A null name makes binding show info_sin_especificar.
     */
    public static class ServiceJob extends JobLine {
        private final String workerName;

        public ServiceJob(int orderId, int lineNumber, int employeeId, long startTime, long endTime, int index, String description, float quantity, float price, float discount, double total, String taskDescription, boolean timeFixed, String workerName) {
            super(orderId, lineNumber, employeeId, startTime, endTime, index, description, quantity, price, discount, total, taskDescription, timeFixed);

            this.workerName = workerName;
        }

        public String getWorkerName() {
            return workerName;
        }
    }

    /**
     * Listeners are attached at construction only if already set. Both callbacks report
     * getAdapterPosition, which is -1 while the adapter is updating, and a long click returns true
     * to consume the event.
     */
    public class ServiceJobViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView workerNameView;
        final TextView finishedView;
        final TextView doneWorkView;
        final TextView startDateView;
        final TextView endDateView;
        final TextView realHoursView;
        final TextView totalView;
        final View timeContainerView;

        public ServiceJobViewHolder(View itemView) {
            super(itemView);

            workerNameView = itemView.findViewById(R.id.tvServiciosEmplTrabajadorNombre);
            finishedView = itemView.findViewById(R.id.tvServiciosEmpleadoFinalizado);
            doneWorkView = itemView.findViewById(R.id.tvServiciosEmplTrabajoRealizado);
            startDateView = itemView.findViewById(R.id.tvServiciosEmplFechaInicio);
            endDateView = itemView.findViewById(R.id.tvServiciosEmplFechaFin);
            realHoursView = itemView.findViewById(R.id.tvServiciosEmplHorasReales);
            totalView = itemView.findViewById(R.id.tvServiciosEmplTotal);
            timeContainerView = itemView.findViewById(R.id.lytServiciosEmplTiempo);

            if (jobClickListener != null) {
                itemView.setOnClickListener(this);
            }
            if (jobLongClickListener != null) {
                itemView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (jobClickListener != null) {
                jobClickListener.onJobClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (jobLongClickListener != null) {
                jobLongClickListener.onJobLongClick(v, getAdapterPosition());
            }
            return true;
        }
    }

    public interface OnJobClickListener {
        void onJobClick(View view, int position);
    }

    public interface OnJobLongClickListener {
        void onJobLongClick(View view, int position);
    }
}
