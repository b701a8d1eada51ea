package app.dalrania;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.HistoricoServidosAdapter;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.document.model.ServedSale;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.ScreenTools;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActCliente;

import java.util.ArrayList;
import java.util.List;

import app.listener.FragmentInteractionListener;

/**
 * A simple {@link Fragment} class which lists the history of the previous documents served
 * to the current client
 */
public class ServedHistoryFragment extends Fragment implements HistoricoServidosAdapter.OnItemClickListener {

    // region PROPERTIES

    private Context appContext;
    /**
     * Assigned in onCreate and needed by initViews, which reads the filter preferences from it.
     */
    private AppSettings settings;
    private ServedHistoryViewModel viewModel;
    private Client client;
    private RecyclerView recyclerView;
    private RelativeLayout tabContainer; // tab main container to be animated
    private FrameLayout lastSaleContainer; // last sale container already animated
    private ProgressBar progressBar;
    private TextView emptyView;
    private HistoricoServidosAdapter adapter;
    private GridLayoutManager layoutManager;
    private FragmentInteractionListener listener;
    /**
     * Tracks the last animation started, so scrolling starts one collapse or expand per direction
     * change, not one per scroll event.
     */
    private boolean isExpanded = true;
    /**
     * Cached on the first collapse and reused by every later expand and collapse; 0 means not
     * measured yet.
     */
    private int measuredHeight;
    private String description;
    private String previousDescription;
    private int scrollPosition = 0;
    private boolean lastSaleOnly = false;

    /** No argument constructor */
    public ServedHistoryFragment() { }

    /**
     * Constructor with arguments
     * @param context Application context
     */
    public ServedHistoryFragment(Context context) { this.appContext = context; }

    // endregion

    // region VIEWMODEL FOR DATA PERSISTENCE

    public static class ServedHistoryViewModel extends ViewModel {

        // region LIVE DATA

        private MutableLiveData<List<ServedSale>> liveData; // live data returned and monitored by the UI
        /**
         * The filters live here so the background load reads them and they survive the fragment's
         * views.
         */
        private int clientId;
        private boolean lastSaleOnly;
        private String description;
        private int loadGeneration; // bumped on every filter change, guarded by this

        // endregion

        /**
         * Function that updates the internal LiveData reading from the database
         */
        private void startLoading(final Context context) {
            // Each load runs on its own new thread, never on the calling one; the result arrives
            // through liveData.
            new Thread(() -> fetchFromDatabase(context)).start();
        }

        /**
         * Function that reads the service history from products in database
         */
        private void fetchFromDatabase(final Context context) {
            final DatabaseFacade mDatabase = DatabaseFacade.getInstance(context);
            mDatabase.open();

            final int generation;
            final int id;
            final boolean lastOnly;
            final String desc;
            synchronized (this) {
                generation = loadGeneration;
                id = clientId;
                lastOnly = lastSaleOnly;
                desc = description;
            }

            // Reads with the three stored filters; the last two arguments are always null.
            final List<ServedSale> result = mDatabase.getSales(id, lastOnly, desc, null, null);
            synchronized (this) {
                if (generation == loadGeneration) {
                    liveData.postValue(result);
                }
            }

            mDatabase.close();
        }

        /**
         * Function that stores the filter values and starts the loading
         * of served products from database
         */
        private void initData(final Context context, final int clientId, final boolean lastSaleOnly, final String description){
            synchronized (this) {
                this.clientId = clientId;
                this.lastSaleOnly = lastSaleOnly;
                this.description = description;
                loadGeneration++;
            }
            startLoading(context);
        }

        /**
         * Function that initializes the LiveData variable and starts the loading
         * of served products from database
         *
         * @return The current LiveData variable
         */
        public LiveData<List<ServedSale>> getHistory(final Context context, final int clientId,
                                                      final boolean lastSaleOnly, final String description) {
            // Only the first call creates the LiveData and loads. Later calls return the same
            // object and ignore their arguments; use initData to change filters.
            if (liveData == null) { // first call - not initialized
                liveData = new MutableLiveData<>();
                initData(context, clientId, lastSaleOnly, description);
            }
            return liveData;
        }
    }

    // endregion

    // region ANIMATION TO COLLAPSE-EXPAND THE LAST SALE INFO

    /**
     * Function that collapses the last sale information taking part of the space in
     * the header below the tab layout
     */
    private void collapseLastSale() {

        // get the measured height of the last sale layout
        measuredHeight = measuredHeight !=0 ? measuredHeight : lastSaleContainer.getMeasuredHeight();

        // create the animation to collapse the last sale layout
        final Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame sets height 0 and GONE, so rounding cannot leave a sliver of the
                // container visible.
                if(interpolatedTime == 1) {
                    lastSaleContainer.getLayoutParams().height = 0;
                    lastSaleContainer.setVisibility(View.GONE);
                } else {
                    // Linear shrink: with measuredHeight 120 at time 0.25 the height is 120 - 30 =
                    // 90.
                    lastSaleContainer.getLayoutParams().height = measuredHeight - (int) (measuredHeight * interpolatedTime);
                    lastSaleContainer.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(150);
        lastSaleContainer.startAnimation(a);
    }

    private void addTabToBundle(Bundle bundle) {
        bundle.putString("TAB", "tab_historial");
        if (listener != null) {
            listener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Function that expands the last sale information taking part of the space in
     * the header below the tab layout
     */
    private void expandLastSale() {

        // visible to have a measured height
        lastSaleContainer.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Must be visible before the animation runs, or the growing height is never drawn.
        lastSaleContainer.setVisibility(View.VISIBLE);

        // create the animation to expand the last sale layout
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grows linearly, e.g. 120 * 0.25 = 30, and the last frame uses the exact cached
                // height to avoid rounding loss. The height comes from measuredHeight, which only
                // collapseLastSale sets.
                lastSaleContainer.getLayoutParams().height = interpolatedTime == 1
                        ? measuredHeight
                        : (int) (measuredHeight * interpolatedTime);
                // The parent container is laid out again so the content below moves with the
                // growing header.
                tabContainer.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(150);
        lastSaleContainer.startAnimation(a);
    }

    // endregion

    // region HELPER FUNCTIONS

    /**
     * Function that initializes the UI controls with their initial values
     *
     * @param view Main layout view
     */
    private void initViews(View view) {

        // Reference the UI controls
        tabContainer = view.findViewById(R.id.lytClienteTabHistorialContainer);
        recyclerView = view.findViewById(R.id.lstDocHistorialContenido);
        lastSaleContainer = view.findViewById(R.id.lytDocHistorialUltimaVenta);
        progressBar = view.findViewById(R.id.pbDocHistorialCargando);
        emptyView = view.findViewById(R.id.tvDocHistorialSinElementos);

        // the last sale filter is hidden when opened from the client card
        if(getArguments() != null && getArguments().getString("desde_fragment", "").equals(ActCliente.class.getSimpleName())) {
            // From the client card the checkbox is hidden and gets no listener, but a remembered
            // preference still filters the list.
            lastSaleContainer.setVisibility(View.GONE);

            // remember user preference
            if(settings.isFilterRemember()) {
                lastSaleOnly = settings.isHistoryLastSale();
            }
        } else {
            lastSaleContainer.setVisibility(View.VISIBLE);

            // checkbox to filter the last sale only
            final CheckBox checkBox = view.findViewById(R.id.cbDocHistorialUltimaVenta);

            // remember user preference
            if(settings.isFilterRemember()) {
                lastSaleOnly = settings.isHistoryLastSale();
                checkBox.setChecked(lastSaleOnly);
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Applies the filter and reloads whether or not the preference is remembered.
                    setLastSaleOnly(isChecked);

                    // remember user preference
                    if(settings.isFilterRemember()) {
                        settings.setHistoryLastSale(isChecked);
                        // Only runs when remember is on, so unchecking the remember option keeps
                        // the last stored value.
                        settings.resetPreferences();
                    }
                }
            });
        }

        // Get the tag from the tab layout container to apply a different behavior
        final String tag = tabContainer.getTag().toString();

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
        adapter = new HistoricoServidosAdapter(requireContext(), new ArrayList<ServedSale>());

        // Items are only clickable when adding a new document line
        if(requireActivity()!=null && requireActivity().getIntent()!=null && requireActivity().getIntent().getStringExtra("accion")!=null
                && requireActivity().getIntent().getStringExtra("accion").equals("documento_nueva_linea")) {
            // Without this listener, taps on items do nothing.
            adapter.setOnItemClickListener(this);
        }

        // Set the adapter to the recycler view
        recyclerView.setAdapter(adapter);

        // Set the onScrollListener only for the small screen case to manage the last sale container
        if(tag.equals(getString(R.string.TAG_PANTALLA_PEQ))) {
            // Only small-screen layouts collapse the last-sale header while scrolling.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    LocaleUtils.update(requireActivity());
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Downward scroll collapses; any other movement, including dy 0, expands.
                    if(dy > 0) {
                        if(isExpanded) {
                            collapseLastSale();
                            isExpanded = false;
                        }
                    } else {
                        if(!isExpanded) {
                            expandLastSale();
                            isExpanded = true;
                        }
                    }
                }
            });
        }

        // get the viewmodel to load the history
        viewModel = new ViewModelProvider(requireActivity()).get(ServedHistoryViewModel.class);

        // get the current client
        int clientId = client!=null ? client.getId() : 0;

        // lastSaleOnly here already holds the restored or remembered value set above.
        viewModel.getHistory(requireContext(), clientId, lastSaleOnly, description).observe(getViewLifecycleOwner(), new Observer<List<ServedSale>>() {
            @Override public void onChanged(List<ServedSale> list) {
                adapter.setItems(list); // set list
                adapter.notifyDataSetChanged();

                if(list.size() > 0) {
                    // GONE frees the space, unlike INVISIBLE in the pending history.
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE); // no entries in the list
                }

                progressBar.setVisibility(View.GONE); // not loading no more

                recyclerView.scrollToPosition(scrollPosition); // keep the same scroll position
            }
        });
    }

    public void setDescription(String description) {
        // A null current description becomes "", so the first call with text counts as a change in
        // onResume.
        previousDescription = this.description==null ? "" : this.description;
        this.description = description;
    }

    public void refresh() {
        // Calls before initViews has created the view model are ignored, not deferred; no progress
        // bar is shown here.
        if(viewModel!=null) {
            viewModel.initData(requireContext(), client != null ? client.getId() : 0, lastSaleOnly, description);
        }
    }

    /**
     * Funcion que indica si deben mostrarse unicamente el historial de la ultima venta
     * @param lastSaleOnly true para mostrar solamente la ultima venta, o false para mostrar todo
     */
    public void setLastSaleOnly(boolean lastSaleOnly) {
        this.lastSaleOnly = lastSaleOnly;
        // Reloads at once with the current client and description.
        refresh();
    }

    // endregion

    // region OVERRIDE METHODS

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
            lastSaleOnly = savedInstanceState.getBoolean("ultimaventa");
        }

        // Covers the no-argument constructor, which leaves appContext unset.
        if(appContext == null) { appContext = requireActivity().getApplicationContext(); }
        settings = AppSettings.getInstance(requireContext());

        DatabaseFacade mDatabase = DatabaseFacade.getInstance(requireContext());
        mDatabase.open();

        // Load the client associated to the history documents
        if(getArguments()!=null) {
            // Read after the restore; a "descripcion" from getArguments() is used only when there is no saved
            // state, and lastSaleOnly keeps its restored value.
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
        // After this, addTabToBundle drops clicks silently.
        listener = null; // Deactivate the listener
    }

    @Override
    public void onItemClick(View view, int position) {

        ServedSale history = adapter.getItemAt(position);
        Bundle arguments = new Bundle();

        arguments.putString("tipo", "servido");
        // The clicked row's getCourseId value is sent as "autonum" with type "servido".
        arguments.putInt("autonum", history.getCourseId());

        // Add the tab identifier and notify the listener
        addTabToBundle(arguments);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the scroll position
        scrollPosition = recyclerView!=null && layoutManager!=null ? layoutManager.findFirstVisibleItemPosition() : 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the history only if the description has changed
        if(description!=null && previousDescription!=null
                && !description.equalsIgnoreCase(previousDescription)) {
            refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state of the fragment
        outState.putString("descripcion", description);
        outState.putString("descripcionant", previousDescription);
        // Saved so the last-sale filter survives recreation even when remember is off.
        outState.putBoolean("ultimaventa", lastSaleOnly);
    }

    // endregion

}
