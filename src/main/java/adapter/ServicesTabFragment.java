/*
 * Shows a client's service history as a list filtered by client id, cost centre and date range and
 * sorted ascending or descending. Filter values live in the filterState Bundle, which onCreate
 * fills from saved state or arguments and onSaveInstanceState writes back. setupViews turns them
 * into Calendar bounds and hands them to an activity-scoped ServicesViewModel. Its single-thread
 * executor runs each database query and posts the list to a LiveData, which the fragment observes
 * to fill the adapter and toggle the loading and empty views. The sort button and restoreState
 * change the ViewModel's filters and queue a new query, and tapping a row opens the history detail
 * activity.
 */
package adapter;

import app.dialog.RadioSelectionDialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.jobs.ServiceHistoryEntry;
import app.util.ScreenTools;
import app.workorder.info.HistoricoServicioAdapter;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.work.ui.ActServicioHistorico;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServicesTabFragment extends Fragment {

    /**
     * Recreated on each setupViews call; each LiveData delivery replaces its list.
     */
    private HistoricoServicioAdapter servicesAdapter;
    private ImageButton sortButton;
    private ProgressBar loadingIndicator;
    private TextView emptyView;
    private Bundle filterState;
    /**
     * Assigned in setupViews, so restoreState and the sort button need the view to have been
     * created.
     */
    private ServicesViewModel viewModel;

    /**
     * The framework recreates fragments through this public no-argument constructor, so the
     * filters come from arguments, not from constructor parameters.
     */
    public ServicesTabFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // filterState is the one source of filter values. Saved state wins over getArguments(), so a
        // recreated view keeps the last chosen direction. With neither, it stays empty and later
        // reads fall back to 0, null and "DESC".
        filterState = new Bundle();
        if (savedInstanceState != null) {
            filterState.putInt("serv_cliente", savedInstanceState.getInt("serv_cliente"));
            filterState.putLong("serv_fecha_desde", savedInstanceState.getLong("serv_fecha_desde"));
            filterState.putLong("serv_fecha_hasta", savedInstanceState.getLong("serv_fecha_hasta"));
            filterState.putString("serv_centro_coste", savedInstanceState.getString("serv_centro_coste"));
            filterState.putString("serv_sentido", savedInstanceState.getString("serv_sentido", "DESC"));
        } else if (getArguments() != null) {
            filterState.putInt("serv_cliente", getArguments().getInt("serv_cliente"));
            filterState.putLong("serv_fecha_desde", getArguments().getLong("serv_fecha_desde"));
            filterState.putLong("serv_fecha_hasta", getArguments().getLong("serv_fecha_hasta"));
            filterState.putString("serv_centro_coste", getArguments().getString("serv_centro_coste"));
            filterState.putString("serv_sentido", getArguments().getString("serv_sentido", "DESC"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_cliente_tabservicios, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes back every key that onCreate reads, so the filters survive recreation. A missing date
        // is stored as 0, which setupViews treats as no bound.
        outState.putInt("serv_cliente", filterState.getInt("serv_cliente"));
        outState.putString("serv_centro_coste", filterState.getString("serv_centro_coste"));
        outState.putLong("serv_fecha_desde", filterState.getLong("serv_fecha_desde", 0L));
        outState.putLong("serv_fecha_hasta", filterState.getLong("serv_fecha_hasta", 0L));
        outState.putString("serv_sentido", filterState.getString("serv_sentido", "DESC"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs for every new view, so the adapter, the observer and the click handlers are rebuilt
        // after recreation.
        setupViews(view);
    }

    private void setupViews(View contentView) {
        final TextView sortLabel = contentView.findViewById(R.id.tvSpnOrdenarPor);
        sortButton = contentView.findViewById(R.id.btnCliServiciosAscDesc);
        RecyclerView servicesList = contentView.findViewById(R.id.lstCliServicios);
        emptyView = contentView.findViewById(R.id.tvCliServiciosSinElementos);
        loadingIndicator = contentView.findViewById(R.id.pbCliServiciosCargando);

        // Two columns only for this screen size class in this orientation
        int numColumns = 1;
        if ((ScreenTools.getScreenSizeClass(getActivity()) == 22) && (ScreenTools.getCurrentOrientationCode(getActivity()) == 12)) {
            numColumns = 2;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);
        servicesList.setLayoutManager(layoutManager);

        // Absent keys read as 0 and null, and a client id of 0 is passed on as it is.
        final int clientId = filterState.getInt("serv_cliente");
        final String costCenter = filterState.getString("serv_centro_coste");
        long fromTime = filterState.getLong("serv_fecha_desde", 0L);
        long toTime = filterState.getLong("serv_fecha_hasta", 0L);
        final String sortMode = filterState.getString("serv_sentido", "DESC");
        Calendar fromDate = null;
        Calendar toDate = null;
        // A value of 0 stands for no bound and becomes a null Calendar; any other value is set as
        // epoch milliseconds.
        if (fromTime != 0) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(fromTime);
        }
        if (toTime != 0) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(toTime);
        }

        // The ViewModel is scoped to requireActivity(), not to this view. loadServices queries only the first
        // time, so later calls get the existing LiveData with its original filters and ignore the
        // arguments passed here.
        viewModel = new ViewModelProvider(requireActivity()).get(ServicesViewModel.class);
        // Starts empty; the observer fills it when the first query result arrives.
        servicesAdapter = new HistoricoServicioAdapter(getContext(), new ArrayList<>());

        LiveData<List<ServiceHistoryEntry>> listLiveData = viewModel.loadServices(getContext(), clientId, costCenter, fromDate, toDate, sortMode);
        // Observing with the view lifecycle owner drops this observer when the view is destroyed,
        // so recreated views do not stack observers. If the ViewModel already holds a list, that
        // list is delivered again on start without a new query.
        listLiveData.observe(getViewLifecycleOwner(), new Observer<List<ServiceHistoryEntry>>() {
            @Override
            public void onChanged(List<ServiceHistoryEntry> items) {
                servicesAdapter.setItems(items);
                servicesAdapter.notifyDataSetChanged();
                // Every delivery hides the spinner, including the results of sort changes, which
                // show it again first.
                loadingIndicator.setVisibility(View.GONE);
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    emptyView.setVisibility(View.GONE);
                }
            }
        });

        servicesAdapter.setOnItemClickListener(new HistoricoServicioAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // position comes from the adapter's click callback and indexes its current list.
                ServiceHistoryEntry order = servicesAdapter.getItem(position);
                if (order != null) {
                    Intent orderIntent = new Intent(getContext(), ActServicioHistorico.class);
                    // The entry's id and code become the extras the detail activity is started
                    // with.
                    orderIntent.putExtra("key_cliente", order.getId());
                    orderIntent.putExtra("historico_autonum", order.getCode());
                    startActivity(orderIntent);
                    // Called right after startActivity so that the slide animation applies to this
                    // transition.
                    getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }
        });
        servicesList.setAdapter(servicesAdapter);

        sortLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The two arrays are parallel: each label is paired with the value at the same
                // index in the second array.
                String[] orderStrings = getResources().getStringArray(R.array.orden_historial_servicios);
                String[] orderValues = getResources().getStringArray(R.array.orden_historial_servicios_valores);
                ArrayList<String> collectionListasStrings = new ArrayList<>(Arrays.asList(orderStrings));
                ArrayList<String> collectionListasValores = new ArrayList<>(Arrays.asList(orderValues));

                // The same tag is given to newInstance and to show, and no result is handled in
                // this listener.
                RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(getString(R.string.label_orden_elementos),
                        null, null, "dialog_orden_servicios_clientes", collectionListasStrings, collectionListasValores, "fecha", null);
                dialog.show(getParentFragmentManager(), "dialog_orden_servicios_clientes");
            }
        });
        // The label text is fixed to the service-date ordering.
        sortLabel.setText(R.string.valor_orden_trabajo_fecha_servicio);

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored direction. A missing value reads as DESC, so the first tap
                // after creation sets ASC and shows the ic_action_sort_by_alpha icon; the next tap
                // sets DESC and shows the reversed icon.
                String sortOrderAsc = filterState.getString("serv_sentido", "DESC");
                if (sortOrderAsc.equals("ASC")) {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_sort_by_alpha_rev));
                    sortOrderAsc = "DESC";
                } else {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_sort_by_alpha));
                    sortOrderAsc = "ASC";
                }
                // Stored before querying, so onSaveInstanceState keeps the new direction.
                filterState.putString("serv_sentido", sortOrderAsc);
                loadingIndicator.setVisibility(View.VISIBLE);
                // The ViewModel keeps the other filters and replaces only the sort order.
                viewModel.changeSortOrder(getContext(), sortOrderAsc);
            }
        });
    }

    /**
     * Needs setupViews to have run, since viewModel is used. Replaces the client, cost centre and
     * dates in both filterState and the ViewModel and leaves the sort direction as it is. Missing
     * keys become 0 or null, and dates of 0 become null Calendars.
     */
    public void restoreState(Bundle savedInstanceState) {
        int clientId = savedInstanceState.getInt("serv_cliente", 0);
        String costCenter = savedInstanceState.getString("serv_centro_coste", null);
        long fromTime = savedInstanceState.getLong("serv_fecha_desde", 0L);
        long toTime = savedInstanceState.getLong("serv_fecha_hasta", 0L);
        Calendar fromDate = null;
        Calendar toDate = null;
        if (fromTime != 0) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(fromTime);
        }

        if (toTime != 0) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(toTime);
        }

        filterState.putInt("serv_cliente", clientId);
        filterState.putLong("serv_fecha_desde", fromTime);
        filterState.putLong("serv_fecha_hasta", toTime);
        filterState.putString("serv_centro_coste", costCenter);

        viewModel.setFilters(clientId, costCenter, fromDate, toDate);
        // Queued after setFilters on the calling thread, so the query reads the new values.
        viewModel.refreshAsync(getContext());
    }

    /**
     * Holds the filters and the shared LiveData. Queries run one at a time on a single background
     * thread and each posts its list to servicesLiveData.
     */
    public static class ServicesViewModel extends ViewModel {

        /**
         * Created only by loadServices. fetchFromDatabase posts into it, so loadServices must be
         * the first call that queues a query.
         */
        private MutableLiveData<List<ServiceHistoryEntry>> servicesLiveData;
        /**
         * With one thread, at most one query runs at a time, and the queries finish in submission
         * order.
         */
        private final ExecutorService queryExecutor = Executors.newSingleThreadExecutor();

        /**
         * Written by the fragment's calls and read by fetchFromDatabase on the executor thread
         * when each query runs.
         */
        private int clientId;
        private String costCenter;
        private Calendar fromDate;
        private Calendar toDate;
        private String sortOrder;

        public ServicesViewModel() {
        }

        private void refreshAsync(Context context) {
            // Queries run in call order, so the latest call decides the list shown.
            queryExecutor.execute(() -> this.fetchFromDatabase(context));
        }

        @Override
        protected void onCleared() {
            super.onCleared();
            // shutdown refuses new submissions, but queries already queued still run and post to
            // the LiveData.
            queryExecutor.shutdown();
        }

        private LiveData<List<ServiceHistoryEntry>> loadServices(Context context, int clientId, String costCenter, Calendar fromDate, Calendar toDate, String sortOrder) {
            // Example: after a rotation the new view calls this again and gets the existing
            // LiveData without touching the database.
            if (servicesLiveData == null) {
                servicesLiveData = new MutableLiveData<>();
                initFilters(clientId, costCenter, fromDate, toDate, sortOrder);
                refreshAsync(context);
            }
            return servicesLiveData;
        }

        /**
         * Runs off the main thread and reads the filter fields when it runs, so changes made
         * before the query starts are included. The database is opened and closed around the
         * single query.
         */
        private void fetchFromDatabase(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            List<ServiceHistoryEntry> items = db.listClientServiceHistory(clientId, costCenter, fromDate, toDate, sortOrder);
            db.close();
            // postValue hands the list to the main thread; if several posts land before it runs,
            // observers see only the last one.
            servicesLiveData.postValue(items);
        }

        /**
         * Unlike initFilters, this leaves sortOrder unchanged, so restoreState keeps the chosen
         * direction.
         */
        private void setFilters(int clientId, String costCenter, Calendar fromDate, Calendar toDate) {
            this.clientId = clientId;
            this.costCenter = costCenter;
            this.fromDate = fromDate;
            this.toDate = toDate;
        }

        private void initFilters(int clientId, String costCenter, Calendar fromDate, Calendar toDate, String sortOrder) {
            this.clientId = clientId;
            this.costCenter = costCenter;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.sortOrder = sortOrder;
        }

        /**
         * Called by the sort button. The new order is read by the query queued right after it.
         */
        public void changeSortOrder(Context context, String sortOrder) {
            this.sortOrder = sortOrder;
            refreshAsync(context);
        }

    }

}
