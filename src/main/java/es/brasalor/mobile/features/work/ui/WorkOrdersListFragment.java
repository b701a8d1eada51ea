/*
 * Shows the work orders as a one- or two-column list and reports clicks, long-click options and
 * scroll direction to the host activity as tagged Bundles through dispatchAction. Filters reach
 * the fragment through setFilterArgs, saved state or arguments and are merged in onViewCreated.
 * setupViews then builds the list and calls observeOrders, which binds the adapter to LiveData
 * from an activity-scoped WorkOrdersViewModel. The view model runs each database query on a new
 * thread and posts the result only if no newer load has started since. Later filter changes,
 * refreshes and key changes go through the same view model, so setupViews must run before they
 * have any effect.
 */
package es.brasalor.mobile.features.work.ui;

import app.database.DatabaseFacade;
import app.dialog.OptionListDialog;
import app.jobs.Order;
import app.prefs.AppSettings;
import app.util.ScreenTools;
import app.listener.FragmentInteractionListener;

import es.brasalor.mobile.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WorkOrdersListFragment
        extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so actions dispatched while detached are dropped.
     */
    private FragmentInteractionListener listener = null;
    private DatabaseFacade dataSource = null;

    private String searchText = null;
    /**
     * Becomes true once setupViews has built the list and started observing; until then
     * setFilterArgs only stores the bundle.
     */
    private boolean initialized = false;

    private Bundle filterArgs = null;
    private WorkOrderAdapter adapter;
    private TextView emptyView;
    private ProgressBar progressBar;

    private WorkOrdersViewModel viewModel;

    /**
     * Every outgoing bundle gets the same KEY_FRAGMENT value so the host can tell which fragment
     * sent it, whatever the action.
     */
    private void dispatchAction(Bundle args) {
        args.putString("KEY_FRAGMENT", "ordenes_trabajo_lista");
        if (listener != null) {
            listener.onFragmentInteraction(args);
        }
    }

    private void setupViews(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.lstOrdenes);
        emptyView = rootView.findViewById(R.id.tvOrdenesSinElementos);
        progressBar = rootView.findViewById(R.id.pbOrdenesCargando);

        RecyclerView.LayoutManager lm;
        int screenSizeClass = ScreenTools.getScreenSizeClass(requireActivity());
        int orientationCode = ScreenTools.getCurrentOrientationCode(requireActivity());
        // Two columns only on extra-large screens in landscape
        if (screenSizeClass == 22 && orientationCode == 12) {
            lm =  new GridLayoutManager(requireActivity(), 2, LinearLayoutManager.VERTICAL, false);
        } else {
            lm =  new GridLayoutManager(requireActivity(), 1, LinearLayoutManager.VERTICAL, false);
        }
        recyclerView.setLayoutManager(lm);

        // The adapter starts empty and receives its items from the LiveData observer in
        // observeOrders.
        adapter = new WorkOrderAdapter(requireContext(), new ArrayList<WorkOrderAdapter.WorkOrder>());
        adapter.setOnItemClickListener(new WorkOrderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                WorkOrderAdapter.WorkOrder order = adapter.getItem(position);
                if (order != null) {
                    Bundle results = new Bundle();
                    results.putString("ORDEN_TRABAJO_ACCION", "accion_orden_trabajo");
                    results.putInt("ORDEN_TRABAJO_AUTONUM", order.getOrderId());

                    dispatchAction(results);
                }
            }
        });
        adapter.setOnItemLongClickListener(new WorkOrderAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                WorkOrderAdapter.WorkOrder wo = adapter.getItem(position);
                // Long clicks do nothing for items whose sync status is 2. Otherwise the full
                // Order is read with the database opened just for this lookup.
                if (wo != null && wo.getSyncStatus() != 2) {
                    dataSource.open();
                    Order order = wo.getServiceFromDatabase(dataSource);
                    dataSource.close();

                    showOrderOptions(order);
                }
            }
        });

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                Bundle results = new Bundle();
                // Any dy above 1 counts as one direction and everything else, including 0 and 1,
                // as the other: dy = 5 sends sentido -1, while dy = 1 or dy = -3 sends sentido 1.
                // A bundle is sent on every scroll callback.
                if (dy > 1) {
                    results.putString("ORDEN_TRABAJO_ACCION", "scroll");
                    results.putInt("sentido", -1);
                } else {
                    results.putString("ORDEN_TRABAJO_ACCION", "scroll");
                    results.putInt("sentido", 1);
                }
                dispatchAction(results);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // observeOrders reads filterArgs, so onViewCreated must have filled it before setupViews
        // is called.
        observeOrders();
        initialized = true;
    }

    /**
     * Turns filterArgs into query parameters and observes the view model's list for the view's
     * lifetime. Because the view model belongs to the activity, a recreated view gets the existing
     * LiveData back, and these filter values are ignored after the first call.
     */
    private void observeOrders() {
        emptyView.setVisibility(View.GONE);
        String state = null;
        Calendar filtroFechaDesde = null;
        Calendar filtroFechaHasta = null;
        int filtroPrioridad = 0;
        String typeText = null;
        int clientAutonum = 0;

        if (filterArgs != null) {
            clientAutonum = filterArgs.getInt("FILTRAR_CLIENTE");

            // A stored time of 0, or a missing key, leaves the bound null, so the query gets no
            // date limit on that side.
            long filtroFecha = filterArgs.getLong("filtro_fecha_desde");
            if (filtroFecha != 0) {
                filtroFechaDesde = Calendar.getInstance();
                filtroFechaDesde.setTimeInMillis(filtroFecha);
            }
            filtroFecha = filterArgs.getLong("filtro_fecha_hasta");
            if (filtroFecha != 0) {
                filtroFechaHasta = Calendar.getInstance();
                filtroFechaHasta.setTimeInMillis(filtroFecha);
            }

            state = filterArgs.getString("filtro_estado", "todos");
            filtroPrioridad = filterArgs.getInt("filtro_prioridad", 0);
            typeText = filterArgs.getString("filtro_partes", "todos");

        }

        progressBar.setVisibility(View.VISIBLE);

        AppSettings settings = AppSettings.getInstance(requireContext());

        viewModel = new ViewModelProvider(requireActivity()).get(WorkOrdersListFragment.WorkOrdersViewModel.class);

        // The settings' work order order and sort values are passed in the firstKey and secondKey
        // positions of getOrders.
        viewModel.getOrders(requireContext(), filtroFechaDesde, filtroFechaHasta, state, filtroPrioridad, typeText, clientAutonum, settings.getWorkOrderOrder(), settings.getWorkOrderSort())
                .observe(getViewLifecycleOwner(), new Observer<List<WorkOrderAdapter.WorkOrder>>() {
                    @Override
                    public void onChanged(List<WorkOrderAdapter.WorkOrder> orders) {
                        adapter.setItems(orders);
                        adapter.notifyDataSetChanged();

                        // The empty view depends on the full loaded list, before any text search
                        // narrows it.
                        if (orders.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // A reload replaces the adapter's items, so an active search text is
                        // applied again to the new list.
                        if (searchText != null && !searchText.isEmpty()) {
                            adapter.resetItems();
                            adapter.getFilter().filter(searchText);
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Filters the adapter's current items without resetting them first, and remembers the text for
     * reapplication after reloads. Returns false in every case.
     */
    public boolean updateTextFilter(String text) {
        adapter.getFilter().filter(text);
        searchText = text;
        return false;
    }

    /**
     * Unlike updateTextFilter, this resets the adapter's items before filtering. It also returns
     * false in every case.
     */
    public boolean applyTextFilter(String text) {
        adapter.resetItems();
        adapter.getFilter().filter(text);
        searchText = text;
        return false;
    }

    /**
     * Called before the view exists, the bundle is just kept and onViewCreated uses it in place of
     * saved state or arguments. Called after setupViews, it triggers a new query at once.
     */
    public void setFilterArgs(Bundle args) {
        filterArgs = args;
        if (initialized) {
            reloadFilters(args);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener; any other host makes
        // attaching fail with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database facade is opened and closed around each use rather than kept open.
        dataSource = DatabaseFacade.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orden_trabajo_lista, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (filterArgs != null) {
            long filtroFecha = filterArgs.getLong("filtro_fecha_desde", 0);
            outState.putLong("filtro_fecha_desde", filtroFecha);

            filtroFecha = filterArgs.getLong("filtro_fecha_hasta", 0);
            outState.putLong("filtro_fecha_hasta", filtroFecha);

            String filtroEstado = filterArgs.getString("filtro_estado", "todos");
            outState.putString("filtro_estado", filtroEstado);

            int filtroPrioridad = filterArgs.getInt("filtro_prioridad", 0);
            outState.putInt("filtro_prioridad", filtroPrioridad);

            String filtroTipoPartes = filterArgs.getString("filtro_partes", "todos");
            outState.putString("filtro_partes", filtroTipoPartes);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filters already stored through setFilterArgs are kept. Otherwise saved state takes
        // precedence over the arguments; with neither, the bundle stays empty and every filter
        // reads as its default.
        boolean hasStoredFilters = filterArgs != null;
        if (!hasStoredFilters) {
            filterArgs = new Bundle();
        }

        if (!hasStoredFilters && savedInstanceState != null) {
            filterArgs.putString("filtro_fecha_tipo", savedInstanceState.getString("filtro_fecha_tipo", null));
            filterArgs.putLong("filtro_fecha_desde", savedInstanceState.getLong("filtro_fecha_desde", 0));
            filterArgs.putLong("filtro_fecha_hasta", savedInstanceState.getLong("filtro_fecha_hasta", 0));
            filterArgs.putString("filtro_estado", savedInstanceState.getString("filtro_estado", "todos"));
            filterArgs.putInt("filtro_prioridad", savedInstanceState.getInt("filtro_prioridad", 0));
            filterArgs.putString("filtro_partes", savedInstanceState.getString("filtro_partes", null));
            filterArgs.putInt("FILTRAR_CLIENTE", savedInstanceState.getInt("FILTRAR_CLIENTE", 0));
        } else if (!hasStoredFilters && getArguments() != null) {
            filterArgs.putString("filtro_fecha_tipo", getArguments().getString("filtro_fecha_tipo"));
            filterArgs.putLong("filtro_fecha_desde", getArguments().getLong("filtro_fecha_desde"));
            filterArgs.putLong("filtro_fecha_hasta", getArguments().getLong("filtro_fecha_hasta"));
            filterArgs.putString("filtro_estado", getArguments().getString("filtro_estado", "todos"));
            filterArgs.putInt("filtro_prioridad", getArguments().getInt("filtro_prioridad", 0));
            filterArgs.putString("filtro_partes", getArguments().getString("filtro_partes", "todos"));
            filterArgs.putInt("FILTRAR_CLIENTE", getArguments().getInt("FILTRAR_CLIENTE", 0));
        }

        setupViews(view);
    }

    /**
     * Reruns the query with the filters already stored in the view model and shows the progress
     * bar until the observer hides it. This does nothing before observeOrders has created the view
     * model.
     */
    protected void refreshOrders() {
        if (viewModel == null) {
            return;
        }

        viewModel.startLoading(requireContext());

        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the bundle the same way observeOrders does, but pushes the values through
     * updateFilters, which always starts a new load. This returns early if the view model has not
     * been set up yet.
     */
    public void reloadFilters(Bundle args) {
        if (viewModel == null) {
            return;
        }

        emptyView.setVisibility(View.GONE);

        String state = null;
        Calendar filtroFechaDesde = null;
        Calendar filtroFechaHasta = null;
        int filtroPrioridad = 0;
        String typeText = null;
        int clientAutonum = 0;

        if (args != null) {
            clientAutonum = args.getInt("FILTRAR_CLIENTE");

            long filtroFecha = args.getLong("filtro_fecha_desde");
            if (filtroFecha != 0) {
                filtroFechaDesde = Calendar.getInstance();
                filtroFechaDesde.setTimeInMillis(filtroFecha);
            }
            filtroFecha = args.getLong("filtro_fecha_hasta");
            if (filtroFecha != 0) {
                filtroFechaHasta = Calendar.getInstance();
                filtroFechaHasta.setTimeInMillis(filtroFecha);
            }

            state = args.getString("filtro_estado", "todos");
            filtroPrioridad = args.getInt("filtro_prioridad", 0);
            typeText = args.getString("filtro_partes", "todos");

        }

        progressBar.setVisibility(View.VISIBLE);

        AppSettings settings = AppSettings.getInstance(requireContext());

        viewModel.updateFilters(requireContext(), filtroFechaDesde, filtroFechaHasta, state, filtroPrioridad, typeText, clientAutonum, settings.getWorkOrderOrder(), settings.getWorkOrderSort());
    }

    private void showOrderOptions(Order order) {
        dataSource.open();
        // The title lookup opens the database just for the call, like the long-click handler does.
        String title = order.getDisplayName(requireContext(), dataSource);
        dataSource.close();

        final String dialog_tag = "dialog_opciones_orden_trabajo";

        // Finished orders get a different set of options
        String[] options = order.getState() == 1 ?
                getResources().getStringArray(R.array.opciones_orden_trabajo_finalizada) :
                getResources().getStringArray(R.array.opciones_orden_trabajo);

        OptionListDialog dialog = OptionListDialog.newInstance(title, dialog_tag, options, null);
        dialog.setCancelableOnTouchOutside(true);
        // Whatever option is picked, the bundle carries the same action and the order's id; the
        // selected item, key and value are not added.
        dialog.setListener(new OptionListDialog.OptionListener() {
            @Override
            public void onOptionSelected(String tag, int item, String key, String optionTitle, String optionValue) {
                Bundle results = new Bundle();
                results.putString("ORDEN_TRABAJO_ACCION", "accion_enviar_orden_trabajo");
                results.putInt("SERVICIO_AUTONUM", order.getId());

                dispatchAction(results);
            }
        });
        dialog.show(requireActivity().getSupportFragmentManager(), dialog_tag);
    }

    /**
     * Starts a reload with only the first key changed; all other stored filters stay as they were.
     */
    protected void filterByFirstKey(String key) {
        viewModel.setFirstKey(requireContext(), key);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void filterBySecondKey(String key) {
        viewModel.setSecondKey(requireContext(), key);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the current filter set and the list LiveData for the activity, so both outlive the
     * fragment's views. Filter fields are read and written under the instance lock because loads
     * run on background threads.
     */
    public static class WorkOrdersViewModel extends ViewModel {
        private MutableLiveData<List<WorkOrderAdapter.WorkOrder>> orders;

        private Calendar dateFrom;
        private Calendar dateTo;
        private String status;
        private String parts;
        private int priority;
        private int clientId;
        private String firstKey;
        private String secondKey;
        /**
         * Incremented by each startLoading; a load posts its result only if this value is
         * unchanged from the one it read at the start.
         */
        private int loadGeneration;

        /**
         * Runs on a background thread. The filters and generation are copied under the lock so the
         * query sees one consistent set even if updateFilters or a key setter runs meanwhile.
         */
        private void loadOrders(Context context) {
            DatabaseFacade dataSource = DatabaseFacade.getInstance(context);
            AppSettings settings = AppSettings.getInstance(context);

            Calendar dateFrom;
            Calendar dateTo;
            String status;
            String parts;
            int priority;
            int clientId;
            String firstKey;
            String secondKey;
            int generation;
            synchronized (this) {
                dateFrom = this.dateFrom;
                dateTo = this.dateTo;
                status = this.status;
                parts = this.parts;
                priority = this.priority;
                clientId = this.clientId;
                firstKey = this.firstKey;
                secondKey = this.secondKey;
                generation = loadGeneration;
            }

            dataSource.open();
            // Workers come from the settings at query time, not from stored filters, so each load
            // picks up their current values.
            java.util.List<WorkOrderAdapter.WorkOrder> orders = dataSource.listWorkOrders(settings.getWorker1(), settings.getWorker2(), dateFrom, dateTo, status, priority, parts, clientId, firstKey, secondKey, 0);
            // postValue rather than setValue, because this runs on the thread started by
            // startLoading; observers still receive the list on the main thread. Only the
            // most recently started load posts its list.
            synchronized (this) {
                // Example: two quick reloads raise loadGeneration to 1 and then 2. The first
                // thread read 1, so if it ends after the second has started its list is discarded
                // and only the generation-2 list reaches observers.
                if (generation == loadGeneration) {
                    this.orders.postValue(orders);
                }
            }
            dataSource.close();
        }

        /**
         * Replaces every filter field together under the lock, so a load that is taking its
         * snapshot never sees a mix of old and new values.
         */
        private synchronized void storeFilters(Calendar dateFrom, Calendar dateTo, String status, int priority, String parts, int clientId, String firstKey, String secondKey) {
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.status = status;
            this.priority = priority;
            this.parts = parts;
            this.clientId = clientId;
            this.firstKey = firstKey;
            this.secondKey = secondKey;
        }

        public void startLoading(Context context) {
            // Each call starts its own thread for the database query, and nothing cancels a load
            // that is already running; its list is dropped once a newer load has started.
            synchronized (this) {
                loadGeneration++;
            }
            // The thread gets the fragment's context passed in by the caller and uses it only to
            // fetch the database and settings instances.
            new Thread(() -> {
                loadOrders(context);
            }).start();
        }

        // The filters are only applied and loaded on the first call
        public MutableLiveData<List<WorkOrderAdapter.WorkOrder>> getOrders(Context context, Calendar dateFrom, Calendar dateTo, String status, int priority, String parts, int clientId, String firstKey, String secondKey) {
            // The orders LiveData is created here, so startLoading and the update methods must not
            // run before the first getOrders call, or posting the result would hit a null field.
            if (orders == null) {
                orders = new MutableLiveData<>();
                storeFilters(dateFrom, dateTo, status, priority, parts, clientId, firstKey, secondKey);
                startLoading(context);
            }
            return orders;
        }

        /**
         * Unlike getOrders, this always stores the filters and starts a new load, even if the
         * values are unchanged.
         */
        public void updateFilters(Context context, Calendar dateFrom, Calendar dateTo, String status, int priority, String parts, int clientId, String firstKey, String secondKey) {
            storeFilters(dateFrom, dateTo, status, priority, parts, clientId, firstKey, secondKey);
            startLoading(context);
        }

        /**
         * Holding the lock while startLoading re-enters it is allowed because Java monitors are
         * reentrant. The new thread takes its snapshot only after this method returns.
         */
        public synchronized void setFirstKey(Context context, String firstKey) {
            this.firstKey = firstKey;
            startLoading(context);
        }

        /**
         * Works like setFirstKey but changes only the second key, then reloads with everything
         * else unchanged.
         */
        public synchronized void setSecondKey(Context context, String secondKey) {
            this.secondKey = secondKey;
            startLoading(context);
        }
    }

}
