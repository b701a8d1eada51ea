/*
 * Shows the pending collections as a one- or two-column list filled from an activity-scoped
 * PendingCollectionsLoader, which queries the database on a single background thread. onCreateView
 * calls setupViews, which builds the adapter and calls loadCollections. That method reads the
 * client, town and date filters from the arguments and observes the loader's LiveData with the
 * view lifecycle. Each delivered list refills the adapter, sets the empty view, reports the summed
 * total to the host and then hides the progress bar. refresh reruns the stored filters and
 * applyFilters replaces them; neither touches the loader before the first load.
 */
package app.cobros.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.DatabaseFacade;

import app.printer2.PendingCollection;
import app.printer2.CollectionRecord;

import app.prefs.AppSettings;

import es.brasalor.mobile.R;

import app.listener.FragmentInteractionListener;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PendingCollectionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PendingCollectionsFragment extends Fragment implements SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    private PendingCollectionAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Set on the first loadCollections call. refresh and applyFilters check it for null, so calls
     * made before the view exists start no load.
     */
    private PendingCollectionsLoader loader;

    /**
     * Host activity, set in onAttach and cleared in onDetach; while it is null, results are
     * dropped.
     */
    private FragmentInteractionListener callbacks = null;


    /**
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * PRIVATE/PROTECTED METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    private void sendResult(Bundle result) {
        // Every outgoing bundle is tagged cobros_pendientes under COB_FRAGMENT, which lets the
        // host tell this list apart from the completed one.
        result.putString("COB_FRAGMENT", "cobros_pendientes");
        if (callbacks != null) {
            callbacks.onFragmentInteraction(result);
        }
    }

    private void setupViews(@NonNull View view) {
        recyclerView = view.findViewById(R.id.lstCobrosPendientes);
        progressBar = view.findViewById(R.id.pbCobrosPendientesCargando);
        emptyView = view.findViewById(R.id.tvCobrosPendientesSinElementos);
        GridLayoutManager gridLayoutManager = null;

        // Two columns on the matching screen class and orientation, one otherwise
        if (ScreenTools.getScreenSizeClass(getActivity()) == 22 &&
            ScreenTools.getCurrentOrientationCode(getActivity()) == 12) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        } else {
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        }

        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter starts empty and is filled only when the loader's LiveData delivers a list.
        adapter = new PendingCollectionAdapter(new ArrayList<>(), getActivity());

        adapter.setOnItemClickListener(new PendingCollectionAdapter.PendingItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // getItem yields a CollectionRecord, and null skips the click. Its getType and
                // getStatus values go out under COB_CLIENTE and COB_AUTONUM; unlike the completed
                // list, this list sends no COB_CANAL.
                CollectionRecord config = adapter.getItem(position);
                if (config != null) {
                    Bundle result = new Bundle();
                    result.putString("COB_ACCION", "accion_cobro_pendiente");
                    result.putInt("COB_CLIENTE", config.getType());
                    result.putInt("COB_AUTONUM", config.getStatus());

                    sendResult(result);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // Must run after the adapter and views are assigned, because the observer registered there
        // writes into all of them.
        loadCollections();
    }

    private void loadCollections() {
        // Mientrastanto la ProgressBar estará visible
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        String pop = "";
        int cliente = 0;
        Calendar fechaDesde = null;
        Calendar fechaHasta = null;
        // This list reads no type filter. With no arguments the initial values stay: client 0,
        // town "" and no dates.
        Bundle args = getArguments();

        if (args != null) {
            cliente = args.getInt("FILTRAR_CLIENTE", 0);
            // getString is called without a default, so present arguments that lack the key give a
            // null town instead of "".
            pop = args.getString("FILTRAR_POBLACION");
            long from = args.getLong("FILTRAR_FECHA_DESDE", 0L);
            long to = args.getLong("FILTRAR_FECHA_HASTA", 0L);

            // A value of 0 means no bound, so a missing date key leaves the matching Calendar null
            // and the query unbounded on that side.
            if (from != 0L) {
                fechaDesde = Calendar.getInstance();
                fechaDesde.setTimeInMillis(from);
            }
            if (to != 0L) {
                fechaHasta = Calendar.getInstance();
                fechaHasta.setTimeInMillis(to);
            }
        }
        AppSettings settings = AppSettings.getInstance(getContext());
        // The ViewModel is scoped to the activity, so the loader survives view recreation and is
        // shared with any later instance of this fragment.
        loader = new ViewModelProvider(requireActivity()).get(PendingCollectionsLoader.class);
        // pop fills town, and the payments order and sort settings fill the slots the loader
        // stores as nameFilter and codeFilter. Only the first getCollections call uses these
        // values; later calls return the existing LiveData.
        loader.getCollections(getContext(),
                              fechaDesde,
                              fechaHasta,
                              cliente,
                              pop,
                              settings.getPaymentsOrder(),
                              settings.getPaymentsSort()).observe(getViewLifecycleOwner(), new Observer<List<PendingCollection>>() {

            // Observing with the view lifecycle removes this observer when the view is destroyed,
            // and a new observer gets the latest list immediately.
            @Override
            public void onChanged(List<PendingCollection> items) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                // Sums getDensity over the delivered list, so items of 30.0 and 12.25 send 42.25
                // and an empty list sends 0.0.
                double total = 0.0d;
                for (PendingCollection item: items) {
                    total += item.getDensity();
                }
                Bundle result = new Bundle();
                result.putString("COB_ACCION", "cobro_loaded");
                result.putDouble("IMPORTE_TOTAL_PENDIENTE", total);

                sendResult(result);

                // The progress bar is hidden only after sendResult returns, and sendResult calls
                // the host directly, so the host handles the total while the bar is still visible.
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * STATIC METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param aParams Parameters.
     * @return A new instance of this fragment.
     */
    public static PendingCollectionsFragment newInstance(Bundle aParams) {
        // The arguments stored here are the filters loadCollections reads and the fallback
        // applyFilters uses when it is given null.
        PendingCollectionsFragment fragment = new PendingCollectionsFragment();
        fragment.setArguments(aParams);
        return fragment;
    }


    /**
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * OVERRIDEN METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    @Override
    public boolean onQueryTextSubmit(String query) {
        // El usuario ha comenzado la búsqueda. Realizamos el Filter y...
        adapter.restoreAllItems();
        // Search works only on the adapter's items; it starts no query and leaves the reported
        // total unchanged.
        adapter.getFilter().filter(query);
        // ... nos aseguramos de devolver <false> en este método
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Al cambiar el argumento de búsqueda, actualizamos el Filter
        adapter.restoreAllItems();
        adapter.getFilter().filter(newText);
        // Returning false leaves the SearchView's default handling in place. The listener only
        // filters what the adapter shows.
        return false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that lacks the listener fails here at attach time.
        if (context instanceof FragmentInteractionListener) {
            callbacks = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cobros_pendientes_lista, container, false);
        // setupViews both binds the views and triggers a load, so each view creation registers a
        // new observer.
        setupViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, sendResult drops results from loads that finish later.
        callbacks = null;
    }


    /**
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * PUBLIC METHODS
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    public void refresh() {
        // Reruns the query with the filters the loader last stored; the progress bar stays visible
        // until the observer receives the list.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        if (loader != null) {
            loader.loadInBackground(getContext());
        }
    }

    /**
     * Stores new filters and queues a load whose result reaches the observer from loadCollections.
     * This method does not change the progress bar or the empty view.
     */
    public void applyFilters(Bundle args) {
        if (loader == null) {
            // No hay nada que refrescar
            return;
        }

        if (args == null) {
            args = getArguments();
        }

        // These values apply when both the given args and the fragment arguments are null: client
        // 0, town "" and no dates.
        String pop = "";
        int cliente = 0;
        Calendar fechaDesde = null;
        Calendar fechaHasta = null;

        if (args != null) {
            cliente = args.getInt("FILTRAR_CLIENTE", 0);
            pop = args.getString("FILTRAR_POBLACION");
            long from = args.getLong("FILTRAR_FECHA_DESDE", 0L);
            long to = args.getLong("FILTRAR_FECHA_HASTA", 0L);

            if (from != 0L) {
                fechaDesde = Calendar.getInstance();
                fechaDesde.setTimeInMillis(from);
            }
            if (to != 0L) {
                fechaHasta = Calendar.getInstance();
                fechaHasta.setTimeInMillis(to);
            }
        }

        AppSettings settings = AppSettings.getInstance(getContext());
        loader.reloadCollections(getContext(),
                                 fechaDesde,
                                 fechaHasta,
                                 cliente,
                                 pop,
                                 settings.getPaymentsOrder(),
                                 settings.getPaymentsSort());
        // Scrolls straight away, before the new list has arrived.
        recyclerView.scrollToPosition(0);
    }


    /**
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * PUBLIC CLASSES
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    public static class PendingCollectionsLoader extends ViewModel {

        /**
         * Holds the current filters and the LiveData the fragment observes. The first
         * getCollections call creates the LiveData lazily, and background loads post to it.
         */
        private MutableLiveData<List<PendingCollection>> liveData;
        /**
         * The filter fields are written by setFilters on the caller's thread and read by
         * loadCollections on the worker thread; both accesses hold this object's lock.
         */
        private Calendar startDate;
        private Calendar endDate;
        private int clientId;
        private String nameFilter;
        private String codeFilter;
        private String town;
        /**
         * A single worker thread, so loads never overlap and run in the order they were submitted.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();


        private void loadCollections(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            AppSettings settings = AppSettings.getInstance(context);
            List<PendingCollection> collections = null;
            Calendar startDate;
            Calendar endDate;
            int clientId;
            String nameFilter;
            String codeFilter;
            String town;
            // Copies the filters under the same lock that setFilters holds, so one load always
            // uses a complete set even if reloadCollections runs at the same moment. The query
            // then runs outside the lock, so setFilters never waits on the database.
            synchronized (this) {
                startDate = this.startDate;
                endDate = this.endDate;
                clientId = this.clientId;
                nameFilter = this.nameFilter;
                codeFilter = this.codeFilter;
                town = this.town;
            }

            db.open();
            // The all-clients, representative and channel settings are read when the load runs, so
            // a settings change applies on the next load even when the filters stay the same.
            collections = db.listPendingCharges(settings.isRepAllClients(),
                                             nameFilter, codeFilter,
                                             startDate, endDate,
                                             clientId,
                                             settings.getRepresentative1(),
                                             settings.getDeviceChannel(), town);
            // postValue hands the list to the main thread; if two posts land before that thread
            // runs, observers see only the later one.
            liveData.postValue(collections);
            db.close();
        }

        private synchronized void setFilters(Calendar startDate, Calendar endDate, 
                                int clientId, String town, 
                                String nameFilter, String codeFilter) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.clientId = clientId;
            this.town = town;
            this.nameFilter = nameFilter;
            this.codeFilter = codeFilter;
        }

        public void loadInBackground(final Context context) {
            // Loads run one at a time in call order, and nothing cancels a load that is already
            // queued or running.
            executor.execute(() -> loadCollections(context));
        }

        @Override
        protected void onCleared() {
            super.onCleared();
            // shutdown refuses new tasks but lets a load that is already queued or running finish.
            executor.shutdown();
        }

        public LiveData<List<PendingCollection>> getCollections(Context context, 
                                                         Calendar startDate, Calendar endDate, 
                                                         int clientId, String town, 
                                                         String nameFilter, String codeFilter) {
            // Only the first call creates the LiveData, stores the filters and starts a load.
            // Later calls return the same LiveData and ignore their arguments.
            if (liveData == null) {
                liveData = new MutableLiveData<>();
                setFilters(startDate, endDate, 
                           clientId, town,
                           nameFilter, codeFilter);
                loadInBackground(context);
            }
            return liveData;
        }
        
        public void reloadCollections(Context context, 
                                      Calendar startDate, Calendar endDate, 
                                      int clientId, String town, 
                                      String nameFilter, String codeFilter) {
            // Replaces every filter, then queues a load. The snapshot is taken when a load runs,
            // not when it is queued, so an earlier load that has not started yet also uses these
            // values.
            setFilters(startDate, endDate, 
                       clientId, town, 
                       nameFilter, codeFilter);
            loadInBackground(context);
        }
        
    } // class PendingCollectionsLoader

} // class PendingCollectionsFragment
