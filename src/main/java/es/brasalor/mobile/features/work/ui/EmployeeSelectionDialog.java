/*
 * Shows a checkable list of employees in a Material dialog and reports the checked ones when the
 * accept button is pressed. The list arrives as a parcelable argument and is read back in
 * onCreate. That same list object is handed to the adapter, so each checkbox change is written
 * straight into the shared SelectableEmployee items. Pressing Aceptar walks that list, collects
 * the selected entries in list order and passes them to the listener before dismissing, while
 * Cancelar and the close icon just dismiss.
 */
package es.brasalor.mobile.features.work.ui;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.jobs.Section;
import app.jobs.SelectableEmployee;
import app.jobs.Employee;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento de diálogo para la selección de empleados.
 *
 */
public class EmployeeSelectionDialog extends DialogFragment {

    // Lista completa de empleados
    private List<SelectableEmployee> items;

    // Recibe la lista de empleados seleccionados al pulsar Aceptar.
    public interface OnSelectionConfirmedListener {
        /**
         * Receives only the entries whose isSelected flag was true when Aceptar was pressed, in
         * list order; the list is empty when nothing was checked.
         */
        void onSelectionConfirmed(List<Employee> selected);
    }

    // Recibe los empleados seleccionados
    private OnSelectionConfirmedListener mListener;
    /**
     * Held only in this field, so on any instance where this setter was not called it stays null
     * and Aceptar only closes the dialog.
     */
    public void setSelectionListener(OnSelectionConfirmedListener listener) {
        this.mListener = listener;
    }

    /**
     * Crea el diálogo.
     * @param items Lista de empleados que se mostrará en el diálogo.
     * @return Instancia del diálogo
     */
    public static EmployeeSelectionDialog newInstance(List<SelectableEmployee> items) {

        EmployeeSelectionDialog fragment = new EmployeeSelectionDialog();
        Bundle bundle = new Bundle();
        // The list must be an ArrayList or the cast throws ClassCastException; its elements are
        // stored as Parcelables under the key that onCreate reads back.
        bundle.putParcelableArrayList("list", (ArrayList<SelectableEmployee>) items);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Cargar los argumentos al iniciar el fragmento
     * @param savedInstanceState - información de estado guardada.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Items stays null when the fragment has no arguments, so a dialog created without
            // newInstance has no list to show.
            items = getArguments().getParcelableArrayList("list");
        }
    }

    /**
     * Crea el elemento de diálogo y sus componentes
     * @param savedInstanceState Si el fragmento se está recreando a partir de un estado anterior, esto es el estado.
     * @return Devuelve un nuevo objeto Dialog con una configuración predeterminada y listo para mostrar.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        View view = getLayoutInflater().inflate(R.layout.dialog_empleados_selection, null);
        builder.setView(view);
        setupViews(view);
        return builder.create();
    }

    /**
     * Carga el control asociado a cada elemento de la UI del diálogo.
     * @param root Layout raíz
     */
    private void setupViews(View root) {

        // Cerrar el cuadro de diálogo al pulsar sobre la X
        root.findViewById(R.id.imgDialogEmpleadosClose)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        TextView txtTitulo = root.findViewById(R.id.tvDialogEmpleadosTitle);
        txtTitulo.setText(getString(R.string.label_equipo));

        final RecyclerView listSelectEmpleados = root.findViewById(R.id.lstDialogEmpleadosSelection);
        listSelectEmpleados.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        DatabaseFacade dbHelper = DatabaseFacade.getInstance(requireContext());
        // The adapter keeps a reference to this same items list, so the flags written by the
        // checked listener below are the ones Aceptar reads back.
        final EmployeeSelectionAdapter adapter = new EmployeeSelectionAdapter(items, dbHelper);
        // Must be set before the holders exist: each holder reads the adapter's listener once in
        // its constructor, so holders built before this call would never report checkbox changes.
        adapter.setOnItemCheckedListener(new EmployeeSelectionAdapter.OnItemCheckedListener() {
            @Override
            public void onItemChecked(View view, int position, boolean isChecked) {
                // Mirrors the checkbox into the item; the position comes from getAdapterPosition
                // in the holder and indexes the same list the adapter binds from.
                items.get(position).setSelected(isChecked);
            }
        });
        listSelectEmpleados.setAdapter(adapter);

        // getDimension returns pixels as a float and the cast truncates, so a dimension of 16.5px
        // gives a spacing of 16.
        int spacingInPixels = (int) getResources().getDimension(R.dimen.item_padding_default);
        listSelectEmpleados.addItemDecoration(new SpacingItemDecoration(spacingInPixels));

        // Botón Cancelar
        Button btnCancelar = root.findViewById(R.id.btnDialogCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Botón Aceptar
        Button btnAceptar = root.findViewById(R.id.btnDialogAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) {
                    List<Employee> selected = new ArrayList<>();
                    // The selection is read from the items, not from the visible checkboxes, so
                    // checked rows that are scrolled off screen still count.
                    for (SelectableEmployee employee : items) {
                        if (employee.isSelected()) {
                            selected.add(employee);
                        }
                    }
                    mListener.onSelectionConfirmed(selected);
                }
                // Runs after the callback, and also when no listener was set.
                dismiss();
            }
        });
    }

    /**
     * Adds the spacing on the left, right and bottom of every row and on top of the first row
     * only, so each gap between two rows is a single spacing; with a spacing of 16 the first row
     * gets 16 above and 16 below, and each later row gets 0 above and 16 below.
     */
    static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Compruebo la posición del item,
            // así solo el primero deja un "hueco" arriba.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }

            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
        }
    }

    /**
     * Adaptador de lista de empleados del diálogo.
     *
     */
    static class EmployeeSelectionAdapter extends RecyclerView.Adapter<EmployeeSelectionAdapter.EmployeeSelectionHolder> {

        private final DatabaseFacade dbHelper;
        private List<SelectableEmployee> employees;
        private EmployeeSelectionAdapter.OnItemCheckedListener listener;

        public interface OnItemCheckedListener {
            void onItemChecked(View view, int position, boolean isChecked);
        }

        EmployeeSelectionAdapter(List<SelectableEmployee> employees, DatabaseFacade dbHelper) {
            this.employees = employees;
            this.dbHelper = dbHelper;
        }

        public void setOnItemCheckedListener(EmployeeSelectionAdapter.OnItemCheckedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(EmployeeSelectionHolder holder, int position)
        {
            SelectableEmployee item = employees.get(position);
            if (item != null) {

                // Nombre del trabajador
                if(item.getName() != null && !item.getName().isEmpty()) {
                    holder.nameText.setText(item.getName());
                } else {
                    holder.nameText.setText(R.string.info_sin_nombre);
                }

                // Obtener el grupo al que pertenece el trabajador
                dbHelper.open();
                // The database is opened just for this section lookup and closed right after, so
                // each bound row costs one open and close on the thread that binds, which is the
                // UI thread.
                Section type = item.getType(dbHelper);
                dbHelper.close();

                // Mostrar el grupo al que pertenece el trabajador
                if(type != null && type.getType_id() != null && !type.getType_id().isEmpty()) {
                    holder.sectionText.setText(type.getType_id());
                } else {
                    holder.sectionText.setText(holder.itemView.getContext().getString(R.string.label_no_disponible));
                }

                // Holders are recycled, so the check state is restored from the item on every bind
                // instead of keeping the previous row's state.
                holder.checkBox.setChecked(item.isSelected());

                // A disabled row ignores clicks on both the row and the checkbox, so the user
                // cannot change an item whose isEnabled is false, though a preset isSelected on it
                // still counts when Aceptar is pressed.
                holder.itemView.setEnabled(item.isEnabled());
                holder.checkBox.setEnabled(item.isEnabled());
            }
        }


        @NonNull
        @Override
        public EmployeeSelectionHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_empleado_selection, parent, false);
            return new EmployeeSelectionHolder(root);
        }

        @Override
        public int getItemCount()
        {
            return employees.size();
        }

        class EmployeeSelectionHolder extends RecyclerView.ViewHolder {

            private final TextView nameText;
            private final TextView sectionText;
            private final AppCompatCheckBox checkBox;

            public EmployeeSelectionHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.tvEmpleadoItemNombre);
                sectionText = itemView.findViewById(R.id.tvEmpleadoItemSeccion);
                checkBox = itemView.findViewById(R.id.cbEmpleadoItem);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggling the checkbox fires its change listener, so a tap on the row
                        // takes the same path as a tap on the box and updates the item.
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                // Read once when the holder is built, so a listener set on the adapter afterwards
                // never reaches this holder.
                if(listener != null) {
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            listener.onItemChecked(buttonView, getAdapterPosition(), isChecked);
                        }
                    });
                }
            }
        }
    }
}
