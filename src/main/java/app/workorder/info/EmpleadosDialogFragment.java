package app.workorder.info;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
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

/***
 *
 * Diálogo que muestra la lista de empleados de un servicio o de un trabajo
 *
 */

public class EmpleadosDialogFragment extends DialogFragment {

    /**
     * An id of 0 means "none". queryEmpleados uses these two values to choose which employees to
     * list.
     */
    private int servicioAutonum;
    private int trabajoAutonum;
    /**
     * This is a colour resource id, not a colour value; 0 keeps the layout's own colours. It and
     * the title are plain fields, not fragment arguments, so they must be set before showing and
     * are lost if the system recreates the fragment.
     */
    private int colorCabecera;
    private String titulo;


    /***
     * Establece los nuevos argumentos que recibirá inicialmente el objeto, y crea una nueva instancia
     * @param orderAutonum identificador del servicio
     * @param workstepAutonum identificador del trabajo
     * @return una nueva instancia del fragmento
     */
    public static EmpleadosDialogFragment newInstance(final int orderAutonum, final int workstepAutonum) {
        EmpleadosDialogFragment fragment = new EmpleadosDialogFragment();
        // pone los datos del padre
        Bundle args = new Bundle();
        // These keys must match the ones read back in R0.
        args.putInt("servicio_autonum", orderAutonum);
        args.putInt("trabajo_autonum", workstepAutonum);
        fragment.setArguments(args);
        // devuelve la nueva instancia
        return fragment;
    }


    /***
     * Establece los nuevos argumentos que recibirá el objeto, y crea una nueva instancia del diálogo para
     * mostrar los datos del servicio
     * @param orderAutonum identificador del servicio
     * @return una nueva instancia del fragmento
     */
    public static EmpleadosDialogFragment newInstanceForServicio(final int orderAutonum) {
        // A job id of 0 selects the whole-service list in queryEmpleados.
        return EmpleadosDialogFragment.newInstance(orderAutonum, 0);
    }


    /***
     * Establece los nuevos argumentos que recibirá el objeto, y crea una nueva instancia del diálogo para
     * mostrar los datos de un trabajo
     * @param orderAutonum identificador del servicio
     * @param workstepAutonum identificador del trabajo
     * @return una nueva instancia del fragmento
     */
    public static EmpleadosDialogFragment newInstanceForTrabajo(final int orderAutonum, final int workstepAutonum) {
        return EmpleadosDialogFragment.newInstance(orderAutonum, workstepAutonum);
    }


    /***
     * Asigna el color que tendrá la cabecera del cuadro de diálogo
     * @param colorCabecera color de la cabecera
     */
    public void setColorCabecera(int colorCabecera) {
        this.colorCabecera = colorCabecera;
    }


    /***
     * Asigna el título que tendrá la cabecera del cuadro de diálogo
     * @param titleDialog título del dialogo
     */
    public void setTitulo(String titleDialog) {
        this.titulo = titleDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // obtiene los identificadores del servicio y del trabajo de los argumentos del fragmento
        if (getArguments() != null) {
            // The ids come from the fragment arguments, so unlike the title and colour they are
            // restored when the fragment is recreated.
            this.servicioAutonum = getArguments().getInt("servicio_autonum");
            this.trabajoAutonum = getArguments().getInt("trabajo_autonum");
        }
    }

    /***
     * Creación del cuadro de diálogo
     * @param savedInstanceState objeto con el estado del fragmento que se recupera
     * @return cuadro de diálogo resultante a mostrar
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // crea el objeto para el cuadro de diálogo con su layout
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        // Inflated with no parent because the dialog does not exist yet; the builder attaches the
        // view.
        View rootView = getLayoutInflater().inflate(R.layout.dialog_empleados_lista, null);
        builder.setView(rootView);
        // instala los listeners de los elementos del formulario
        setupViews(rootView);
        // construye definitivamente el objeto
        return builder.create();
    }


    /***
     * Inicializa los componentes del formulario
     */
    private void setupViews(@NonNull View root) {
        // inicializa los componentes
        root.findViewById(R.id.imgDialogEmpleadosClose).setOnClickListener(v -> dismiss());
        TextView tvTitle = root.findViewById(R.id.tvDialogEmpleadosTitle);
        // A null or empty title falls back to the team label.
        if (titulo != null && !titulo.isEmpty())
            tvTitle.setText(titulo);
        else tvTitle.setText(getString(R.string.label_equipo));
        // asigna el color de la cabecera si se ha definido
        if (colorCabecera != 0)
            root.findViewById(R.id.lytDialogEmpleados)
                    .setBackgroundColor(ContextCompat.getColor(requireContext(), colorCabecera));
        // define el objeto que adaptará la lista de elementos a los componentes de la interfaz
        final EmpleadosAdapter adapter = new EmpleadosAdapter(new ArrayList<>(), requireContext(), colorCabecera);
        // instala el RecyclerView con el que mostrar el contenido
        final RecyclerView mainView = root.findViewById(R.id.lstDialogEmpleadosList);
        mainView.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false));
        mainView.setAdapter(adapter);
        // obtiene la referencia al Viewmodel de los datos para el diálogo
        final EmpleadosViewModel viewmodel = new ViewModelProvider(this).get(EmpleadosViewModel.class);
        // The ViewModel is scoped to this fragment and keeps the ids from its first request. Later
        // calls return the same data, even when given other ids.
        viewmodel.getEmpleados(requireContext(), servicioAutonum, trabajoAutonum).observe(this, (List<Employee> empleados) -> {
            //informa al adaptador de los cambios en los datos
            adapter.setItems(empleados);
            adapter.notifyDataSetChanged();
            // An empty result shows the no-items text instead of leaving a blank list.
            if (empleados.size() > 0)
                root.findViewById(R.id.tvDialogEmpleadosSinElementos).setVisibility(View.GONE);
            else root.findViewById(R.id.tvDialogEmpleadosSinElementos).setVisibility(View.VISIBLE);
        });
    }


    /**************************************************************************************
     * Definición de la vista para el cuadro de diálogos, con su controlador
     **************************************************************************************/
    static class EmpleadosAdapter extends RecyclerView.Adapter<EmpleadosAdapter.EmpleadoViewHolder> {
        private List<Employee> empleados;
        private final Context context;
        private final int color;

        /***
         * Inicializa el adaptador e inicializa todos sus componentes
         * @param empleados lista de empleados asociados a la orden
         */
        EmpleadosAdapter(List<Employee> empleados, Context context, int color) {
            // Starts with an empty list, so no rows show until the query result arrives.
            this.empleados = empleados;
            this.context = context;
            this.color = color;
        }

        /***
         * Carga el contenido de la fila que se le solicita. Es llamado varias veces al realizar
         * labores gráficas como el scroll, para alimentar de información el grupo de celdas visibles
         * @param viewHolder vista y definiciones de la fila
         * @param position posición que el elemento ocupa en la lista
         */
        @Override
        public void onBindViewHolder(EmpleadoViewHolder viewHolder, int position) {
            Employee line = empleados.get(position);
            if (line != null) {
                if (line.getName() != null && !line.getName().isEmpty())
                    viewHolder.tvNombre.setText(line.getName());
                else viewHolder.tvNombre.setText(R.string.info_sin_nombre);
                // carga la sección que desarrolla el trabajo
                DatabaseFacade database = DatabaseFacade.getInstance(context);
                database.open();
                // The database is opened for each bound row because resolveType needs it. A
                // missing type or type name shows the "none" text.
                Section type = line.getType(database);
                database.close();
                if (type != null && type.getType_id() != null && !type.getType_id().isEmpty())
                    viewHolder.tvSeccion.setText(type.getType_id());
                else viewHolder.tvSeccion.setText(viewHolder.itemView.getContext().getString(R.string.valor_ninguno));
                // asigna el color de letras e imagen que a la cabecera del diálogo
                if (color != 0) {
                    // Colour is applied only when a header colour was given. SRC_ATOP keeps the
                    // avatar's shape and replaces its colour.
                    viewHolder.tvNombre.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), color));
                    viewHolder.tvSeccion.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), color));
                    viewHolder.imgAvatar.setColorFilter(ContextCompat.getColor(viewHolder.itemView.getContext(), color), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }


        /***
         * Indica el numero de elementos en la lista
         * @return número de celdas de la lista
         */
        @Override
        public int getItemCount() {
            // Expects a non-null list; setItems must never receive null.
            return empleados.size();
        }


        /***
         * Crea cada una de las celdas de la lista, cargando el layout con lo datos estáticos e instalando los manejadores
         * @param parent referencia a la lista en su conjunto
         * @param viewType tipo de celda de la lista
         * @return vista y definiciones de la fila
         */
        @NonNull
        @Override
        public EmpleadosAdapter.EmpleadoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // infla el layout de la celda
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_empleado_dialog, parent, false);
            return new EmpleadoViewHolder(rootView);
        }

        /***
         * Asigna los elementos a mostrar en la colección de elementos
         * @param items nuevos elementos a mostrar en la colección
         */
        public void setItems(List<Employee> items) {
            // Replaces the list and redraws every row itself.
            this.empleados = items;
            this.notifyDataSetChanged();
        }

        /**************************************************************************************
         * VH de cada una de las celdas del listado
         *************************************************************************************/
        public static class EmpleadoViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvNombre;
            private final TextView tvSeccion;
            private final ImageView imgAvatar;

            /***
             * Crea el ViewHolder de la celda
             * @param rootView vista y componentes de la celda
             */
            public EmpleadoViewHolder(View rootView) {
                super(rootView);
                tvNombre = rootView.findViewById(R.id.tvEmpleadoItemNombre);
                tvSeccion = rootView.findViewById(R.id.tvEmpleadoItemSeccion);
                imgAvatar = rootView.findViewById(R.id.imgEmpleadoItem);
            }
        }
    }


    /**************************************************************************************
     * Definición del ViewModel para cargar contenidos de la base de datos. Se mantiene ligado
     * a la actividad y evita que se destruya cuando se cambia la rotación de la pantalla del dispositivo
     **************************************************************************************/
    public static class EmpleadosViewModel extends ViewModel {
        private MutableLiveData<List<Employee>> empleadosLiveData;

        private LiveData<List<Employee>> getEmpleados(Context context, final int orderAutonum, final int taskAutonum) {
            // The data is created and loaded only once. Later calls return the existing data
            // without querying again.
            if (empleadosLiveData == null) {
                empleadosLiveData = new MutableLiveData<>();
                loadEmpleadosAsync(context, orderAutonum, taskAutonum);
            }
            return empleadosLiveData;
        }

        private void queryEmpleados(Context context, final int servicioAutonum, final int trabajoAutonum) {
            // consulta los empleados del trabajo, del servicio o todos ordenados por nombre
            DatabaseFacade database = DatabaseFacade.getInstance(context);
            database.open();
            List<Employee> empleados;
            // If both ids are non-zero, the job's employees are listed. If only the service id is
            // set, the service's employees are listed. A zero service id lists everyone ordered by
            // name, whatever the job id.
            if (servicioAutonum != 0 && trabajoAutonum != 0)
                empleados = database.listWorkLineEmployees(servicioAutonum, trabajoAutonum);
            else if (servicioAutonum != 0)
                empleados = database.listServiceEmployees(servicioAutonum);
            else empleados = database.listEmployeesSorted("nombre", "ASC");
            database.close();
            empleadosLiveData.postValue(empleados);
        }

        private void loadEmpleadosAsync(Context context, final int servicioAutonum, final int trabajoAutonum) {
            // Runs the query on a new thread, so the database work stays off the thread that
            // requested the data.
            new Thread(() -> queryEmpleados(context, servicioAutonum, trabajoAutonum)).start();
        }
    }
}
