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

import app.timesheet.PeriodMovement;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import java.util.List;

/** Clase que implementa el adaptador para mostrar la información de movimientos del periodo en la
 *  pantalla de información correspondiente. */
public class MovementPeriodAdapter
        extends RecyclerView.Adapter<MovementPeriodAdapter.MovementViewHolder> {

    /** Clase que implementa un patrón ViewHolder para mostrar los datos del elemento individual
     *  de una lista en función de una fuente determinada como un RecyclerView. */
    static class MovementViewHolder extends RecyclerView.ViewHolder {

        /** Referencias a elementos visuales del panel de la vista. */
        final ImageView icon;
        final ImageView location;
        final TextView action;
        final TextView date;

        /**
         * Clase interna para implementar un patrón ViewHolder para un RecyclerView.
         * @param itemView Layout del elemento del RecyclerView a instancias.
         */
        MovementViewHolder(@NonNull final View itemView) {
            super(itemView);
            // Each lookup assumes the row comes from listitem_periodo_movimiento. An id missing
            // from that layout leaves its field null.
            this.icon = itemView.findViewById(R.id.imgPeriodoMovIcono);
            this.location = itemView.findViewById(R.id.imgPeriodoMovUbicacion);
            this.action = itemView.findViewById(R.id.tvPeriodoMovAccion);
            this.date = itemView.findViewById(R.id.tvPeriodoMovFecha);
        }
    }

    /** Atributo que contiene una referencia al contexto actual. */
    private final Context context;

    /** Atributo que contiene la lista de datos para la muestra. */
    private List<PeriodMovement> items;

    /**
     * Constructor de la clase con parámetros.
     * @param context Referencia al contexto actual.
     * @param items   Lista de datos que mostrar.
     */
    public MovementPeriodAdapter(final Context context, final List<PeriodMovement> items) {
        // The list reference is stored as given, not copied. It must not be null, because
        // getItemCount() calls size() on it.
        this.context = context;
        this.items = items;
    }

    /**
     * Rellena el layout de un {@link MovementViewHolder} con datos de la lista en una posición
     * concreta.
     * @param holder   Elemento a rellenar con los datos proporcionados.
     * @param position Posición del objeto a ser rellenado.
     */
    @Override
    public void onBindViewHolder(final MovementViewHolder holder, final int position) {

        // Control de valores fuera del rango.
        if (position < 0) {
            // A negative position returns without binding, so a recycled holder keeps its previous
            // content.
            return;
        }

        final PeriodMovement event = this.items.get(position);
        if (event == null) {
            return;
        }

        // Asignar el icono con el tipo de acción realizado en el evento de la lista.
        if (event != null) {
            // Kind 3 (resume) reuses the play icon but has its own text. Each text is also set as
            // the content description, so screen readers announce the same label.
            switch (event.getKind()) {
                case 1:
                    holder.icon.setImageDrawable(
                            ContextCompat.getDrawable(
                                    this.context, R.drawable.ic_control_play_circle));
                    holder.action.setText(
                            this.context.getString(R.string.cdesc_periodo_info_inicio));
                    holder.action.setContentDescription(
                            this.context.getString(R.string.cdesc_periodo_info_inicio));
                    break;
                case 2:
                    holder.icon.setImageDrawable(
                            ContextCompat.getDrawable(
                                    this.context, R.drawable.ic_control_pause_circle));
                    holder.action.setText(this.context.getString(R.string.cdesc_periodo_info_pausa));
                    holder.action.setContentDescription(
                            this.context.getString(R.string.cdesc_periodo_info_pausa));
                    break;
                case 3:
                    holder.icon.setImageDrawable(
                            ContextCompat.getDrawable(
                                    this.context, R.drawable.ic_control_play_circle));
                    holder.action.setText(
                            this.context.getString(R.string.cdesc_periodo_info_reanudar));
                    holder.action.setContentDescription(
                            this.context.getString(R.string.cdesc_periodo_info_reanudar));
                    break;
                case 0:
                    holder.icon.setImageDrawable(
                            ContextCompat.getDrawable(
                                    this.context, R.drawable.ic_control_stop_circle));
                    holder.action.setText(this.context.getString(R.string.cdesc_periodo_info_parado));
                    holder.action.setContentDescription(
                            this.context.getString(R.string.cdesc_periodo_info_parado));
                    break;
            }
        }

        // Asignar la información correspondiente a la fecha del movimiento.
        holder.date.setText(
                DateUtils.formatShortDate(this.context, event.getCalendar(), true));

        // Si el evento tiene una ubicación guardada, entonces mostrar el icono de ubicación.
        if ((event.getLatitude() != 0.0) && (event.getLongitude() != 0.0)) {
            // A location counts as saved only when both coordinates are non-zero, so a fix with
            // latitude or longitude exactly 0.0 shows no icon.
            holder.location.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the icon's space. Visibility is set in both branches because holders
            // are recycled.
            holder.location.setVisibility(View.GONE);
        }
    }

    /**
     * Método invocado cuando es necesario crear un nuevo {@link MovementViewHolder} para
     * representar un objeto de datos en una posición determinada.  Este metodo crea un
     * layout de celda partiendo del layout XML designado para ello y crea la instancia para el
     * viewholder.
     * @param parent   Grupo de vista.
     * @param viewType Tipo de visualización.
     * @return Instancia del viewholder creado para el elemento proporcionado.
     */
    @NonNull
    @Override
    public MovementPeriodAdapter.MovementViewHolder onCreateViewHolder(
            @NonNull final ViewGroup parent, final int viewType) {

        // Obtener el layout de este adaptador y crear el elemento a partir de él.
        final View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_periodo_movimiento, parent, false);
        return new MovementViewHolder(row);
    }

    /**
     * Método expuesto que permite modificar los datos de la lista y provocar el repintado de los
     * elementos de forma que se actualice con los mismos.
     * @param items Lista de elementos para mostrar.
     */
    public void setItems(final List<PeriodMovement> items) {
        // This replaces the reference and rebinds every row with notifyDataSetChanged(), so no
        // item-level change animations run.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Obtiene el número de elementos que contiene la lista asociada al adaptador.
     * @return Número de elementos en el adaptador.
     */
    @Override
    public int getItemCount() {
        // This throws if the list is null. Its size bounds the positions passed to
        // onBindViewHolder.
        return this.items.size();
    }
}
