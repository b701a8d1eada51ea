package es.brasalor.mobile.features.work.ui;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.jobs.Service;
import app.util.ScreenTools;

import es.brasalor.mobile.R;

import app.listener.FragmentInteractionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento para mostrar la lista de servicios asociados a una orden de trabajo.
 *
 */
public class WorkOrderServicesFragment extends Fragment {

    /**
     * Starts at 0, so the first scroll callback compares against position 0.
     */
    private int lastVisiblePosition;

    // Base de datos
    private DatabaseFacade dbHelper;

    // Datos de la orden que se muestra en este fragmento
    private int orderNumber;
    /**
     * Read from the arguments. It controls whether the long-click menu is offered and whether an
     * empty order is written back to state 0.
     */
    private int orderState;

    // Componentes de la UI
    private GridLayoutManager layoutManager;
    private ProgressBar progressBar;
    private ServiceAdapter adapter;
    private TextView emptyText;

    private FragmentInteractionListener listener;
    protected ServicesViewModel viewModel;

    /**
     * Configura los componentes visuales y los listeners para la interacción del usuario.
     * Este método inicializa el ProgressBar, configura el adaptador del RecyclerView y su LayoutManager.
     *
     * @param root La vista raíz del fragmento, desde la cual se obtienen los componentes visuales.
     */
    private void setupViews(View root) {
        this.progressBar = root.findViewById(R.id.pbOrdenServicios);
        this.emptyText = root.findViewById(R.id.tvOrdenServiciosSinElementos);

        final RecyclerView lstOrdenServicios = root.findViewById(R.id.lstOrdenServicios);

        // Shown until the first list of services arrives in the observer below.
        progressBar.setVisibility(View.VISIBLE);

        // orderNumber has already been checked as non-zero in onViewCreated before this runs.
        adapter = new ServiceAdapter(getContext(), new ArrayList<>(), orderNumber);
        adapter.setClickListener(new ServiceAdapter.OnServiceClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Cargar la entrada que se ha seleccionado
                Service item = adapter.getItem(position);

                if (item != null) {
                    // Notificar la acción de mostrar el servicio
                    Bundle bundle = new Bundle();
                    // Both click types send the order id and service id, and the action key tells
                    // the host which one happened.
                    bundle.putString("ORDEN_TRABAJO_ACCION", "ACCION_MOSTRAR_SERVICIO");
                    bundle.putInt("autonum_detalles", item.getOrderId());
                    bundle.putInt("servicio_autonum", item.getServiceId());

                    dispatchAction(bundle);
                }
            }

        });

        // Orders in state 2 get no long-click listener, so the service menu cannot be opened for
        // them.
        if(orderState != 2) {
            adapter.setLongClickListener(new ServiceAdapter.OnServiceLongClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {
                    // Cargar la entrada que se mantiene pulsada
                    Service item = adapter.getItem(position);
                    if (item != null) {

                        // Notificar la acción de abrir el menú del servicio
                        Bundle bundle = new Bundle();
                        bundle.putString("ORDEN_TRABAJO_ACCION", "accion_servicio_menu");
                        bundle.putInt("autonum_detalles", item.getOrderId());
                        bundle.putInt("servicio_autonum", item.getServiceId());

                        dispatchAction(bundle);
                    }
                }
            });
        }
        lstOrdenServicios.setAdapter(adapter);

        // Gestión del GridLayoutManager para adaptar la rejilla
        // en función del tamaño y la orientación de la pantalla
        if (ScreenTools.getScreenSizeClass(requireActivity()) == 22 && ScreenTools.getCurrentOrientationCode(requireActivity()) == 12) {
            // Two columns only for size class 22 combined with orientation code 12; every other
            // combination uses one column.
            this.layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            this.layoutManager = new GridLayoutManager(getContext(), 1);
        }
        lstOrdenServicios.setLayoutManager(this.layoutManager);

        lstOrdenServicios.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // onScrolled also fires after layout passes with dx and dy equal to 0. In that
                // case the position is unchanged and direction 1 is sent.
                int currentVisibleItem = layoutManager.findLastVisibleItemPosition();
                Bundle bundle = new Bundle();
                // Sends -1 when the last visible position grew and 1 otherwise. Going from 3 to 5
                // sends -1, and going from 5 to 5 or from 5 to 3 sends 1.
                if(lastVisiblePosition < currentVisibleItem) {
                    bundle.putString("ORDEN_TRABAJO_ACCION", "accion_scroll");
                    bundle.putInt("sentido", -1);
                } else {
                    bundle.putString("ORDEN_TRABAJO_ACCION", "accion_scroll");
                    bundle.putInt("sentido", 1);
                }

                dispatchAction(bundle);

                // Updated after dispatching, so the next callback compares against this scroll's
                // position.
                lastVisiblePosition = currentVisibleItem;
            }
        });

        // Scoped to the activity and keyed by order number, so fragments of this type for the same
        // order share one list.
        viewModel = new ViewModelProvider(requireActivity()).get("orden_servicios_" + this.orderNumber, ServicesViewModel.class);
        // getServices loads only when its LiveData does not exist yet. A second fragment with
        // the same order number gets the existing list until requestServices is called.
        viewModel.getServices(this.orderNumber, requireContext()).observe(getViewLifecycleOwner(), new Observer<List<Service>>() {
            @Override
            public void onChanged(List<Service> items) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

                // An empty result shows the empty text. The progress bar is hidden in both cases.
                if(items.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);

                    // Si la orden está en estado 1 y no tiene servicios,
                    // se devuelve su estado a 0
                    if(orderState == 1) {
                        // Runs on the main thread for every empty result while this fragment's
                        // orderState is 1, because the field itself is not changed here.
                        dbHelper.open();
                        dbHelper.setWorkOrderState(orderNumber, 0);
                        dbHelper.close();
                    }
                }

                // Hidden only when data arrives, so showLoading depends on the next delivery to
                // hide it again.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Envía un evento de acción a la actividad host a través de la interfaz de comunicación {@link FragmentInteractionListener}.
     * Este método centraliza la comunicación del fragmento con la actividad.
     * Antes de enviar el bundle, le añade la clave que identifica a este fragmento de servicios,
     * lo que permite a la actividad determinar qué fragmento generó el evento.
     *
     * @param bundle Un objeto {@link Bundle} que contiene los datos de la acción a realizar.
     *               Este bundle debe incluir al menos una clave ("ORDEN_TRABAJO_ACCION") que identifique
     *               la acción específica (ej. "ACCION_MOSTRAR_SERVICIO", "accion_servicio_menu").
     */
    private void dispatchAction(Bundle bundle) {
        // Every event is tagged with this key so the host can tell which fragment sent it.
        bundle.putString("KEY_FRAGMENT", "orden_trabajo_servicios");
        if(listener != null) {
            listener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Al ser asociado al fragment se debe establecer el listener
     *
     * @param context - The Context to create from.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener, otherwise attaching fails
        // with a RuntimeException.
        if(context instanceof FragmentInteractionListener) {
            this.listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Cargar los argumentos al iniciar el fragmento
     * @param savedInstanceState - información de estado guardada.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = DatabaseFacade.getInstance(requireContext());

        BaseBundle bundle = getArguments();
        if(bundle != null) {
            // Missing arguments leave orderNumber at 0, which onViewCreated treats as an error.
            orderNumber = bundle.getInt("orden_trabajo_autonum", 0);
            orderState = bundle.getInt("orden_trabajo_estado", 0);
        }
    }

    /**
     * Crear vista del fragment (se define el XML que se cargará)
     * @param inflater - Inflate the views in the fragments
     * @param container - A root ViewGroup that fragment's UI should be attached to.
     * @param savedInstanceState - If non-null, this fragment is being re-constructed from a previous saved state
     * @return La vista del fragmento con la lista de servicios
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orden_servicios, container, false);
    }

    /**
     * Llamada cuando se la vista ya ha sido creada. se carga el control asociado a cada elemento de la UI
     * @param view La vista creada para este fragmento
     * @param savedInstanceState Si no es null, se contruye el fragment desde un estado anterior
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Control de error para comprobar que el número de orden no sea 0
        if (orderNumber == 0) {
            // With order 0 the views are never set up, so progressBar and viewModel stay null.
            Toast.makeText(requireContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
        } else {
            setupViews(view);
        }
    }

    /**
     * Al quitar el fragment se elimina el listener
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Needs setupViews to have run first, so it only works for a non-zero order number. The reload
     * uses the order number stored in the ViewModel.
     */
    protected void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        viewModel.loadServices(requireContext());
    }

    public static class ServicesViewModel extends ViewModel {

        private MutableLiveData<List<Service>> servicesLiveData;
        private int orderNumber;

        /**
         * Carga la lista de servicios filtrada por el número de pedido.
         * Esta función consulta la base de datos utilizando el `orderNumber` del `ViewModel`
         * como clave de filtro y actualiza el LiveData con los resultados.
         * La consulta se ejecuta en un hilo de fondo para evitar bloquear la interfaz de usuario.
         *
         * @param context El contexto de la aplicación necesario para acceder a la base de datos.
         */
        private void queryServices(Context context) {
            DatabaseFacade dbHelper = DatabaseFacade.getInstance(context);
            dbHelper.open();
            List<Service> applied_filters = dbHelper.listKeys(this.orderNumber, null, null);
            dbHelper.close();
            // Posts from the background thread; observers on the main thread get the new list.
            servicesLiveData.postValue(applied_filters);
        }

        /**
         * Inicia la carga de datos de la lista de servicios.
         * Esta función es un punto de entrada público que delega la tarea de carga a un hilo separado
         * llamando a `queryServices`. Esto permite que la llamada original sea no bloqueante.
         *
         * @param context El contexto de la aplicación necesario para acceder a los datos.
         */
        public void loadServices(Context context) {
            // Each call starts a new thread. Overlapping reloads deliver their results in whatever
            // order they finish.
            new Thread(() -> queryServices(context)).start();
        }

        /**
         * The orderNumber passed here is used only when the LiveData is first created.
         */
        public LiveData<List<Service>> getServices(int orderNumber, Context context) {
            if (servicesLiveData == null) {
                servicesLiveData = new MutableLiveData<>();
                requestServices(orderNumber, context);
            }
            return servicesLiveData;
        }

        /**
         * Stores the order number for later reloads through loadServices, then starts a query for
         * it.
         */
        public void requestServices(int orderNumber, Context context) {
            this.orderNumber = orderNumber;
            loadServices(context);
        }
    }
}
