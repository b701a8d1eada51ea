package es.brasalor.mobile.features.work.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.jobs.Section;
import app.jobs.Employee;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento de diálogo para la selección de empleados.
 *
 */
public class EmployeeListDialog extends DialogFragment {

    // Llamada a método cuando se pulsa sobre un empleado
    public interface OnEmployeeSelectedListener {
        /**
         * Called after the dialog has been dismissed, with the employee that was tapped.
         */
        void onEmployeeSelected(Employee item);
    }

    // Recibe el empleado seleccionado
    private OnEmployeeSelectedListener employeeSelectedListener;
    public void setEmployeeSelectedListener(OnEmployeeSelectedListener listener) {
        this.employeeSelectedListener = listener;
    }

    /**
     * Crea un nuevo diálogo con un título personalizado.
     * Este método construye una instancia de {@link EmployeeListDialog} y,
     * si se proporciona un título no nulo, lo asigna como argumento.
     *
     * @param title El título que se mostrará en el diálogo.
     *              Si es {@code null}, se utilizará un título por defecto.
     * @return Una instancia configurada de {@link EmployeeListDialog}.
     */
    private static EmployeeListDialog createDialog(String title) {
        // With a null title no arguments are set, and the title falls back to the default label in
        // setupViews.
        EmployeeListDialog dialog = new EmployeeListDialog();

        // Only a non-null title is stored, so passing null and never setting a title give the same
        // result.
        if (title != null) {
            Bundle args = new Bundle();
            args.putString("title", title);
            dialog.setArguments(args);
        }
        return dialog;
    }

    public static EmployeeListDialog createWithTitle(String title) {
        return createDialog(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Construye el diálogo, inflando el layout
     * 'dialog_empleados_lista.xml' y configurando sus componentes.
     *
     * @param savedInstanceState Si el fragmento se está recreando a partir de un estado anterior,
     * este Bundle contiene la información guardada más recientemente.
     * De lo contrario, es nulo.
     * @return El diálogo listo para ser mostrado.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        View view = getLayoutInflater().inflate(R.layout.dialog_empleados_lista, null);
        builder.setView(view);
        setupViews(view);
        return builder.create();
    }

    /**
     * Configura los componentes visuales del diálogo y carga los datos necesarios.
     * Este método se encarga de inicializar la lista de empleados, conectarla
     * con un adaptador, y suscribirse a los cambios de datos mediante
     * un ViewModel. También define los listeners para los clics en los
     * elementos de la lista y el botón de cerrar.
     * @param root La vista raíz del diálogo, usada para encontrar los componentes visuales.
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

        // Título que aparece en la barra superior del cuadro de diálogo
        final TextView txtTitle = root.findViewById(R.id.tvDialogEmpleadosTitle);
        String strTitle = getString(R.string.label_empleado);
        if (getArguments() != null) {
            // The default also covers arguments that exist but carry no "title" key.
            strTitle = getArguments().getString("title", getString(R.string.label_empleado));
        }
        txtTitle.setText(strTitle);

        // Configuración inicial del RecyclerView
        DatabaseFacade dbHelper = DatabaseFacade.getInstance(requireContext());
        // Starts empty; rows appear when the ViewModel delivers the list.
        final EmployeeListAdapter adapter = new EmployeeListAdapter(new ArrayList<>(), dbHelper);
        final RecyclerView itemsDialogList = root.findViewById(R.id.lstDialogEmpleadosList);
        itemsDialogList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        itemsDialogList.setAdapter(adapter);

        // The ViewModel is scoped to this dialog, so a recreated dialog reuses the list already
        // loaded instead of querying again.
        EmployeeViewModel viewModel = new ViewModelProvider(this).get(EmployeeViewModel.class);
        // loadEmployees starts the query only on its first call. Later calls return the same
        // LiveData.
        viewModel.loadEmployees(requireContext()).observe(this, new Observer<List<Employee>>() {
            @Override
            public void onChanged(List<Employee> items) {
                adapter.setEmployees(items);
                adapter.notifyDataSetChanged();

                // An empty result shows the "no items" text instead of an empty list.
                if(items.size() > 0) {
                    root.findViewById(R.id.tvDialogEmpleadosSinElementos).setVisibility(View.GONE);
                } else {
                    root.findViewById(R.id.tvDialogEmpleadosSinElementos).setVisibility(View.VISIBLE);
                }
            }
        });

        // Row clicks are wired only if a listener was set before the dialog was built, or the
        // parent fragment or activity implements the listener, as after a recreation by the system.
        final OnEmployeeSelectedListener selectedListener = resolveListener();
        if(selectedListener != null) {
            adapter.setOnItemClickListener(new EmployeeListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Dismissing first still works, because the adapter and its list outlive the
                    // dialog window.
                    dismiss();
                    Employee item = adapter.getEmployee(position);
                    if (item != null) {
                        selectedListener.onEmployeeSelected(item);
                    }
                }
            });
        }
    }

    private OnEmployeeSelectedListener resolveListener() {
        if (employeeSelectedListener != null) {
            return employeeSelectedListener;
        }
        if (getParentFragment() instanceof OnEmployeeSelectedListener) {
            return (OnEmployeeSelectedListener) getParentFragment();
        }
        if (getActivity() instanceof OnEmployeeSelectedListener) {
            return (OnEmployeeSelectedListener) getActivity();
        }
        return null;
    }

    /**
     * Adaptador para la lista de empleados.
     * Este adaptador se encarga de mostrar la lista de empleados en un {@link RecyclerView}.
     * Permite establecer un listener para los clics en los elementos.
     */
    private static class EmployeeListAdapter extends RecyclerView.Adapter<EmployeeListAdapter.EmployeeHolder> {

        private final DatabaseFacade dbHelper;

        /**
         * Interfaz para manejar los eventos de clic en un elemento de la lista.
         */
        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        private List<Employee> employees;

        // Constructor
        EmployeeListAdapter(List<Employee> employees, DatabaseFacade dbHelper) {
            this.employees = employees;
            this.dbHelper = dbHelper;
        }

        /**
         * Obtiene un empleado específico de la lista.
         *
         * @param position La posición del empleado en la lista.
         * @return El objeto {@code Employee} en la posición dada, o {@code null} si la lista es nula.
         */
        public Employee getEmployee(int position) {
            // Returns null only for a null list. Any other invalid position throws from List.get.
            Employee item = null;
            if (employees != null) {
                item = employees.get(position);
            }
            return item;
        }

        /**
         * Llamado por el {@link RecyclerView} para mostrar los datos en la posición especificada.
         * Este método actualiza el contenido del {@link EmployeeHolder} para reflejar
         * el nombre y la sección del empleado.
         *
         * @param holder   El ViewHolder que debe actualizarse.
         * @param position La posición del elemento dentro del conjunto de datos del adaptador.
         */
        @Override
        public void onBindViewHolder(EmployeeHolder holder, int position) {

            Employee item = employees.get(position);

            if (item != null) {

                // Nombre del trabajador
                if (item.getName() != null && !item.getName().isEmpty()) {
                    holder.nameText.setText(item.getName());
                } else {
                    holder.nameText.setText(R.string.info_sin_nombre);
                }

                // Obtener el grupo al que pertenece el trabajador
                dbHelper.open();
                // The lookup needs the connection open, and it is closed right after on every
                // bind.
                Section item_section = item.getType(dbHelper);
                dbHelper.close();

                // Mostrar el grupo al que pertenece el trabajador
                if (item_section != null && item_section.getType_id() != null && !item_section.getType_id().isEmpty()) {
                    holder.sectionText.setText(item_section.getType_id());
                } else {
                    // A missing section or empty name shows the "none" value, and recycled rows
                    // are always overwritten.
                    holder.sectionText.setText(holder.itemView.getContext().getString(R.string.valor_ninguno));
                }
            }
        }

        /**
         * Llamado por el {@link RecyclerView} cuando necesita un nuevo {@link EmployeeHolder} para representar un elemento.
         * Este nuevo ViewHolder inflará el layout 'listitem_empleado_dialog.xml' para mostrar
         * un empleado en la lista.
         *
         * @param parent    El ViewGroup en el que se agregará la nueva vista después de enlazarse.
         * @param viewType  El tipo de vista del nuevo elemento.
         * @return Un nuevo objeto {@link EmployeeHolder} que contiene la vista inflada.
         */
        @NonNull
        @Override
        public EmployeeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_empleado_dialog, parent, false);
            return new EmployeeHolder(root);
        }

        /**
         * Actualiza la lista de empleados del adaptador y notifica al {@link RecyclerView} sobre
         * los cambios para redibujar la interfaz de usuario.
         *
         * @param employees La nueva lista de objetos {@link Employee} a mostrar.
         */
        public void setEmployees(List<Employee> employees) {
            // Also notifies the RecyclerView, so callers need no separate notify.
            this.employees = employees;
            notifyDataSetChanged();
        }

        /**
         * Devuelve el número total de elementos en el conjunto de datos del adaptador.
         * Este método es llamado por el {@link RecyclerView} para determinar cuántos
         * ítems necesitan ser mostrados.
         *
         * @return El tamaño de la lista de empleados.
         */
        @Override
        public int getItemCount() {
            return employees.size();
        }

        /**
         * Un {@link RecyclerView.ViewHolder} personalizado para un elemento de empleado.
         * Contiene las referencias a las vistas del layout para evitar búsquedas repetidas
         * y mejorar el rendimiento (patrón ViewHolder).
         */
        class EmployeeHolder extends RecyclerView.ViewHolder {

            private final TextView nameText;
            private final TextView sectionText;

            public EmployeeHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.tvEmpleadoItemNombre);
                sectionText = itemView.findViewById(R.id.tvEmpleadoItemSeccion);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(v, getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    /**
     * Clase ViewModel para gestionar y cargar los datos de los empleados.
     * Esta clase se encarga de acceder a la base de datos de forma asíncrona
     * para buscar la lista de empleados y notificar cualquier cambio a través de LiveData.
     */
    public static class EmployeeViewModel extends ViewModel {

        private MutableLiveData<List<Employee>> employeesLiveData;

        /**
         * Carga la lista de empleados de la base de datos.
         * Si la lista de empleados no ha sido cargada previamente, este método
         * iniciará una carga asíncrona en un hilo separado.
         *
         * @param context El contexto de la aplicación, necesario para acceder a la base de datos.
         * @return Un LiveData que puedes observar para recibir actualizaciones de la lista de empleados.
         */
        private LiveData<List<Employee>> loadEmployees(Context context) {
            // The LiveData is created once per ViewModel, and that also starts the single
            // background query.
            if (employeesLiveData == null) {
                employeesLiveData = new MutableLiveData<>();
                startLoading(context);
            }
            return employeesLiveData;
        }

        /**
         * Consulta la base de datos para obtener la lista completa de empleados.
         * Este método debe ejecutarse en un hilo de fondo para no bloquear la UI.
         *
         * @param context El contexto de la aplicación, necesario para acceder a la base de datos.
         */
        private void queryEmployees(Context context) {
            // Runs on the background thread started in startLoading, so the database work stays
            // off the UI thread.
            DatabaseFacade dbHelper = DatabaseFacade.getInstance(context);
            dbHelper.open();
            List<Employee> applied_filters = dbHelper.listEmployeesSorted("nombre", "ASC");
            dbHelper.close();
            // postValue is needed because this runs off the main thread; observers receive the
            // list on the main thread.
            employeesLiveData.postValue(applied_filters);
        }

        /**
         * Prepara e inicia la carga asíncrona de la lista de empleados.
         * Crea un nuevo hilo para ejecutar la consulta a la base de datos y
         * notificar a los observadores cuando se complete.
         *
         * @param context El contexto de la aplicación, necesario para acceder a los datos.
         */
        private void startLoading(Context context) {
            // Each call starts a new thread. Nothing here cancels it if the dialog goes away
            // first.
            new Thread(() -> queryEmployees(context)).start();
        }
    }
}
