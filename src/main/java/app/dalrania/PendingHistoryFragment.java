package app.dalrania;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.HistoricoPendientesAdapter;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.document.model.PendingSale;
import app.util.ScreenTools;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.listener.FragmentInteractionListener;

/**
 * A simple {@link Fragment} which lists the history of the previous
 * pending documents not served to the current client
 */
public class PendingHistoryFragment extends Fragment implements HistoricoPendientesAdapter.OnItemClickListener {

    /**
     * Null when the arguments give no client; the history is then loaded with client id 0.
     */
    private Client client;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ProgressBar progressBar;
    private TextView emptyView;
    private HistoricoPendientesAdapter adapter;
    private PendingHistoryViewModel viewModel;
    private FragmentInteractionListener listener;
    /**
     * Saved by h1 and reapplied on every list update, so a reload keeps the user's place instead
     * of jumping to the top.
     */
    private int scrollPosition = 0;
    private String description;
    /**
     * Stays null until setDescription or a saved state sets it, and onResume refreshes only when it is
     * non-null.
     */
    private String previousDescription;

    // region VIEWMODEL FOR DATA PERSISTENCE

    public static class PendingHistoryViewModel extends ViewModel {

        // region LIVE DATA

        private MutableLiveData<List<PendingSale>> liveData; // live data returned and monitored by the UI
        /**
         * These filters are stored here so the background load reads them and they outlive the
         * fragment's views.
         */
        private int clientId;
        private String description;
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        // endregion

        /**
         * Function that updates the internal LiveData reading from the database
         */
        private void startLoading(final Context context) {
            // Loads run one at a time in call order on a worker thread, never on the calling one,
            // so the last requested load posts last; the result arrives through liveData.
            executor.execute(() -> fetchFromDatabase(context));
        }

        @Override
        protected void onCleared() {
            super.onCleared();
            executor.shutdown();
        }

        /**
         * Function that reads the pending history from products in database
         */
        private void fetchFromDatabase(final Context context) {
            final DatabaseFacade mDatabase = DatabaseFacade.getInstance(context);
            // The database is opened only for this one query and closed right after it.
            mDatabase.open();

            liveData.postValue(mDatabase.searchPendingSales(clientId, description, null, null));

            mDatabase.close();
        }

        /**
         * Function that initializes the LiveData variable and starts the loading
         * of pending products from database
         *
         * @return The current LiveData variable
         */
        private LiveData<List<PendingSale>> getHistory(final Context context, final int clientId, final String description) {
            // Only the first call creates the LiveData and starts a load. Later calls return the
            // same object and ignore their arguments, so filter changes must go through initData.
            if (liveData == null) { // first call - not initialized
                liveData = new MutableLiveData<>();
                initData(context, clientId, description);
            }

            return liveData;
        }

        /**
         * Replaces the stored filters and starts a fresh load into the same LiveData, so existing
         * observers get the new list.
         */
        private void initData(final Context context, final int clientId, final String description) {
            this.clientId = clientId;
            this.description = description;
            startLoading(context);
        }
    }

    // endregion

    public PendingHistoryFragment() {
        // Required empty public constructor
    }

    private void addTabToBundle(Bundle bundle) {
        bundle.putString("TAB", "tab_historial");
        if (listener != null) {
            listener.onFragmentInteraction(bundle);
        }
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.lstDocHistorialContenido);
        progressBar = view.findViewById(R.id.pbDocHistorialCargando);
        emptyView = view.findViewById(R.id.tvDocHistorialSinElementos);

        // the last sale filter is not shown in the pending history
        view.findViewById(R.id.lytDocHistorialUltimaVenta).setVisibility(View.GONE);

        // Set the layout manager depending on the size class and orientation code of the screen
        if (ScreenTools.getScreenSizeClass(requireActivity()) == 22) {
            // Two columns only for size class 22 in orientation code 12; every other combination
            // gets one column.
            if(ScreenTools.getCurrentOrientationCode(requireActivity()) == 12) {
                layoutManager = new GridLayoutManager(requireActivity(), 2);
            } else {
                layoutManager = new GridLayoutManager(requireActivity(), 1);
            }
        } else {
            layoutManager = new GridLayoutManager(requireActivity(), 1);
        }

        recyclerView.setLayoutManager(layoutManager);

        // Create the adapter with an empty list
        adapter = new HistoricoPendientesAdapter(requireContext(), new ArrayList<PendingSale>());

        // Items are only clickable when adding a new document line
        if(requireActivity()!=null && requireActivity().getIntent()!=null && requireActivity().getIntent().getStringExtra("accion")!=null
                && requireActivity().getIntent().getStringExtra("accion").equals("documento_nueva_linea")) {
            // Without this listener, taps on items do nothing.
            adapter.setOnItemClickListener(this);
        }

        // Set the adapter to the recycler view
        recyclerView.setAdapter(adapter);

        // load the history from database
        loadHistory();
    }

    /**
     * Function that reads the pending client history and refreshes the UI
     */
    private void loadHistory() {
        // get the viewmodel to load the history
        viewModel = new ViewModelProvider(this).get(PendingHistoryViewModel.class);

        // get the current client
        int clientId = client != null ? client.getId() : 0;

        // start loading from database
        progressBar.setVisibility(View.VISIBLE);

        // observe the livedata to refresh the UI
        viewModel.getHistory(requireContext(), clientId, description).observe(getViewLifecycleOwner(), new Observer<List<PendingSale>>() {
            // Called for every load, including each refresh, so it also hides the progress bar
            // that refresh shows.
            @Override public void onChanged(List<PendingSale> list) {
                adapter.setItems(list); // set list
                adapter.notifyDataSetChanged();

                if (list.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE); // no entries in the list
                } else {
                    // INVISIBLE keeps the empty message's space in the layout, unlike GONE in the
                    // served history.
                    emptyView.setVisibility(View.INVISIBLE);
                }

                progressBar.setVisibility(View.GONE); // not loading no more

                recyclerView.scrollToPosition(scrollPosition); // keep the same scroll position
            }
        });
    }

    /**
     * Required callback method to determine when the fragment has been attached to the activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attach the listener
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            // The fragment cannot work without the listener, so attaching to any other context
            // fails at once.
            throw new RuntimeException(context + " must implement OnFrgClienteHistorialInteractionListener");
        }
    } // onAttach()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the state of the fragment
        if(savedInstanceState!=null) {
            description = savedInstanceState.getString("descripcion");
            previousDescription = savedInstanceState.getString("descripcionant");
        }

        DatabaseFacade mDatabase = DatabaseFacade.getInstance(requireContext());
        mDatabase.open();

        // Load the client associated to the history documents
        if(getArguments()!=null) {
            // Read after the saved state is restored; a "descripcion" from getArguments() is used only when
            // there is no saved state.
            client = mDatabase.findAccount(getArguments().getInt("CLIENTE"));
            if(savedInstanceState==null)
                description = getArguments().getString("descripcion");
        }

        mDatabase.close();
    } // onCreate()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_documento_historial, container, false);

        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, addTabToBundle drops clicks silently instead of notifying.
        listener = null; // Deactivate the listener
    }

    @Override
    public void onItemClick(View view, int position) {

        PendingSale history = adapter.getItemAt(position);

        Bundle arguments = new Bundle();
        arguments.putString("tipo", "pendiente");
        // The clicked row's getCourseId value is sent as "autonum" with type "pendiente".
        arguments.putInt("autonum", history.getCourseId());

        addTabToBundle(arguments);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the scroll position
        scrollPosition = recyclerView != null && layoutManager != null ? layoutManager.findFirstVisibleItemPosition() : 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the history only if the description has changed
        if(description!=null && previousDescription!=null && !description.equalsIgnoreCase(previousDescription))
            refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the fragment
        outState.putString("descripcion", description);
        outState.putString("descripcionant", previousDescription);
    }

    /**
     * Function that sets the description to be used to filter the history of client documents
     * @param description Text used to filter the history
     */
    public void setDescription(String description) {
        // A null current description becomes "", so the first call with text counts as a change:
        // "" then "abc" passes the check in onResume.
        previousDescription = this.description==null ? "" : this.description;
        this.description = description;
    }

    public void refresh() {
        // Must only run after the views and view model exist; progressBar and viewModel are both
        // null before that and this throws.
        progressBar.setVisibility(View.VISIBLE);
        viewModel.initData(requireContext(), client != null ? client.getId() : 0, description);
    }

}
