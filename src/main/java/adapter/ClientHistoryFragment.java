/*
 * Shows a client's history as one list with two tabs, served sales and pending sales, each read
 * from LocalDatabase on a background thread. onCreate restores the mode, client, description and
 * date range from saved state or arguments. bindViews then builds the list, gets the
 * activity-scoped ClientHistoryViewModel, and calls loadList and then setupListeners. The view
 * model keeps the filter values and one LiveData per list; each load posts its result to that
 * LiveData, and the fragment's observer pushes it into the adapter. Switching tabs swaps adapters
 * and observers, the filter button toggles a flag that only the sales query uses, and tapping a
 * row opens its article in ActCatalogo.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActCatalogo;

import app.document.model.Article;
import app.document.model.ServedSale;
import app.document.model.PendingSale;

import app.util.ScreenTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.LocalDatabase;

import app.prefs.AppSettings;

public class ClientHistoryFragment extends Fragment
{

    /**
     * Obtained from the activity's ViewModelProvider, so its filter values and LiveData outlive
     * the fragment's view and survive rotation. Each LiveData is created lazily on first request,
     * which is the only time its initial load runs; later loads come from reload or
     * setFilterEnabled.
     */
    public static class ClientHistoryViewModel extends ViewModel
    {
        private int                mode;
        private int                clientId;
        private String             description;
        private Calendar           fromDate;
        private Calendar           toDate;
        /**
         * Passed to getSales as its second argument and toggled by the filter button; the
         * pending-sales query never receives it.
         */
        private boolean            filterEnabled = false;
        /**
         * Stays null until sales() is first called; reload and setFilterEnabled test for null, so
         * a list that was never shown is never queried.
         */
        private MutableLiveData<List<ServedSale>> salesLiveData;
        private MutableLiveData<List<PendingSale>> purchasesLiveData;

        private void setFilterArgs(
                int clientId, String description,
                Calendar fromDate, Calendar toDate)
        {
            this.clientId = clientId;
            this.description = description;
            this.fromDate = fromDate;
            this.toDate = toDate;
        }

        /**
         * Reloads only sales, because the purchases query does not take the flag; the new list
         * reaches the screen through the observer set in loadList.
         */
        private void setFilterEnabled(Context ctx, boolean filterEnabled)
        {
            this.filterEnabled = filterEnabled;
            if (salesLiveData != null) {
                loadSalesAsync(ctx);
            }
        }

        private void loadPurchasesAsync(Context ctx)
        {
            // Each call starts its own thread that opens the database, queries and closes it;
            // postValue hands the list to observers on the main thread, so this thread never
            // touches views.
            new Thread(() -> {
                LocalDatabase attStore =
                        LocalDatabase.getInstance(ctx);
                attStore.open();
                // The filter fields are read when the thread runs, so values assigned just before
                // the call are the ones used.
                List<PendingSale> list =
                        attStore.searchPendingSales(clientId, description, fromDate, toDate);
                attStore.close();
                purchasesLiveData.postValue(list);
            }).start();
        }
        private void loadSalesAsync(Context ctx)
        {
            new Thread(() -> {
                LocalDatabase attStore =
                        LocalDatabase.getInstance(ctx);
                attStore.open();
                List<ServedSale> list =
                        attStore.getSales(
                                clientId,
                                filterEnabled,
                                description,
                                fromDate,
                                toDate);
                attStore.close();
                salesLiveData.postValue(list);
            }).start();
        }

        /**
         * The caller's arguments are stored and queried only when the LiveData is first created;
         * later calls return the existing LiveData and ignore them. Changing filters therefore has
         * to go through applyFilter or filterByDescription. For example, returning to the
         * purchases tab re-observes the same data without a new query.
         */
        private LiveData<List<PendingSale>> purchases(
                                Context ctx,
                          int clientId,
                          String description,
                          Calendar fromDate,
                          Calendar toDate)
        {
            mode = 2;
            if (purchasesLiveData == null) {
                purchasesLiveData = new MutableLiveData<>();
                startPurchases(ctx, clientId, description, fromDate, toDate);
            }
            return purchasesLiveData;
        }

        /**
         * Same lazy pattern as purchases(): the arguments are used only on the first call, after
         * which the cached LiveData is returned as is.
         */
        private LiveData<List<ServedSale>> sales(
                                Context ctx,
              int clientId,
              String description,
              Calendar fromDate,
              Calendar toDate)
        {
            mode = 1;
            if (salesLiveData == null) {
                salesLiveData = new MutableLiveData<>();
                // The current filterEnabled is passed in and written back by setFilterArgsAll, so
                // creating the sales data keeps the flag instead of resetting it.
                startSales(ctx, clientId, description, filterEnabled, fromDate, toDate);
            }
            return salesLiveData;
        }

        private void startPurchases(Context ctx,
                                    int clientId,
                                    String description,
                                    Calendar fromDate,
                                    Calendar toDate)
        {
            setFilterArgs(clientId, description, fromDate, toDate);
            loadPurchasesAsync(ctx);
        }

        private void startSales(Context ctx,
                                int clientId,
                                String description,
                                boolean fullyAssessed,
                                Calendar fromDate,
                                Calendar toDate)
        {
            setFilterArgsAll(fullyAssessed, clientId, description, fromDate, toDate);
            loadSalesAsync(ctx);
        }

        /**
         * Changes only the description and keeps the client and dates; reload then queries each
         * list already created.
         */
        public void filterByDescription(
                Context ctx,
                String description)
        {
            this.description = description;
            reload(ctx);
        }

        /**
         * Replaces client and date range but leaves the description as it was.
         */
        private void applyFilter(Context ctx,
                                 int clientId,
                                 Calendar fromDate,
                                 Calendar toDate)
        {
            this.clientId = clientId;
            this.fromDate = fromDate;
            this.toDate = toDate;
            reload(ctx);
        }

        private boolean isFilterEnabled()
        {
            return this.filterEnabled;
        }

        /**
         * Both lists can reload at once if both have been shown; one never requested stays null
         * and is skipped.
         */
        private void reload(Context ctx) {
            if (salesLiveData != null) {
                loadSalesAsync(ctx);
            }
            if (purchasesLiveData != null) {
                loadPurchasesAsync(ctx);
            }
        }

        /**
         * Unlike setFilterArgs, this also overwrites filterEnabled.
         */
        private void setFilterArgsAll(boolean fullyAssessed, int clientId, String description, Calendar fromDate, Calendar toDate)
        {
            this.filterEnabled = fullyAssessed;
            this.clientId = clientId;
            this.description = description;
            this.fromDate = fromDate;
            this.toDate = toDate;
        }
    }


    /**
     * Tab 0 maps to MODE_SALE and any other tab to MODE_PURCHASE; the same values are stored in
     * the view model's mode field.
     */
    private static final int MODE_SALE     = 1;
    private static final int MODE_PURCHASE = 2;
    /**
     * The fragment's own copies of the filters, written to the saved-instance Bundle; the view
     * model keeps separate copies that drive the queries.
     */
    private Calendar           toDate;
    private Calendar           fromDate;
    private String             description;
    private int                clientId;
    private int                mode;
    private RecyclerView       list;
    private TextView           emptyView;
    private ProgressBar        progress;
    private HistoricoServidosAdapter saleAdapter;
    private HistoricoPendientesAdapter purchaseAdapter;
    private ClientHistoryViewModel viewModel;
    private ImageButton        filterButton;
    private LiveData<List<PendingSale>> purchasesData;
    private LiveData<List<ServedSale>> salesData;
    private AppSettings settings;

    /**
     * A click shows the progress bar and dims the list until the observer in loadList gets the
     * reloaded sales. When the settings say to remember the filter, the new flag is stored with
     * setHistoryLastSale and then resetPreferences is called.
     */
    private void setupListeners()
    {
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                list.setAlpha(0.5f);
                if (viewModel.isFilterEnabled()) {
                    viewModel.setFilterEnabled(getContext(), false);
                    filterButton.clearColorFilter();
                } else {
                    viewModel.setFilterEnabled(getContext(), true);
                    filterButton.setColorFilter(
                            ContextCompat.getColor(getContext(), R.color.toolbar_icon_selected),
                            PorterDuff.Mode.MULTIPLY);
                }
                if (settings.isFilterRemember()) {
                    settings.setHistoryLastSale(viewModel.isFilterEnabled());
                    settings.resetPreferences();
                }
            }
        });
        filterButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(
                        getContext(),
                        getString(R.string.cbClienteHistorialUltimaVenta),
                        Toast.LENGTH_SHORT
                ).show();
                return true;
            }
        });
        // On start, when the stored choice is on but the view model's flag is off, a simulated
        // click turns it on, tints the button and reloads. When the view model is already on, no
        // click happens, so the flag is not toggled back off.
        if (settings.isFilterRemember()) {
            if (settings.isHistoryLastSale() && !viewModel.isFilterEnabled()) {
                // callOnClick runs the listener registered above, so this block must stay after
                // setOnClickListener.
                filterButton.callOnClick();
            }
        }
        // A filter the view model already has on, e.g. after rotation, shows on the new button.
        if (viewModel.isFilterEnabled()) {
            filterButton.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.toolbar_icon_selected),
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Builds a new adapter on each call, detaches the other list's observers, and observes the
     * view model's LiveData with the view lifecycle owner, so observers are dropped when the view
     * is destroyed. If the LiveData already holds a list, observe delivers it at once, so
     * switching back to a tab shows the cached list without a query.
     */
    private void loadList(int mode)
    {
        progress.setVisibility(View.VISIBLE);
        list.setAlpha(0.5f);
        if (mode == MODE_SALE) {
            saleAdapter = new HistoricoServidosAdapter(getContext(), new ArrayList<>());
            // Quitar observer de compras si existe.
            if (purchasesData != null) {
                // Without this, a purchases reload triggered by reload() would still hide the
                // progress bar and toggle the empty view while sales are shown.
                purchasesData.removeObservers(getViewLifecycleOwner());
            }
            salesData =
                viewModel.sales(
                    getContext(),
                    clientId,
                    description,
                    fromDate,
                    toDate
                );
            salesData.observe(getViewLifecycleOwner(), new Observer<List<ServedSale>>() {
                @Override
                public void onChanged(List<ServedSale> salesHistory) {
                    saleAdapter.setItems(salesHistory);
                    saleAdapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    list.setAlpha(1.0f);
                    // An empty result shows the empty-state text instead of a blank list.
                    if (salesHistory.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
            list.setAdapter(saleAdapter);
            // Shown only in sales mode, since the flag affects only the sales query.
            filterButton.setVisibility(View.VISIBLE);
            saleAdapter.setOnItemClickListener(
                    (v, pos) -> openSale(v, pos));
        } else {
            purchaseAdapter = new HistoricoPendientesAdapter(getContext(), new ArrayList<>());
            // Quitar observer de ventas si existe.
            if (salesData != null) {
                // Keeps sales results from updating the progress bar and empty view while
                // purchases are shown.
                salesData.removeObservers(getViewLifecycleOwner());
            }
            purchasesData =
                viewModel.purchases(
                    getContext(),
                    clientId,
                    description,
                    fromDate,
                    toDate
                );
            purchasesData.observe(getViewLifecycleOwner(), new Observer<List<PendingSale>>() {
                @Override
                public void onChanged(List<PendingSale> assessmentList) {
                    purchaseAdapter.setItems(assessmentList);
                    purchaseAdapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    list.setAlpha(1.0f);
                    if (assessmentList.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
            purchaseAdapter.setOnItemClickListener(
                    (v, pos) -> openPurchase(v, pos));
            list.setAdapter(purchaseAdapter);
            // Hidden here because the pending-sales query ignores the filter flag.
            filterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Views must be found before loadList runs. The view model is fetched here, after the views
     * and before loadList and setupListeners, both of which use it.
     */
    private void bindViews(View view)
    {
        list = view.findViewById(R.id.lstCliHistorial);
        emptyView = view.findViewById(R.id.tvCliHistorialSinElementos);
        progress = view.findViewById(R.id.pbCliHistorialCargando);
        filterButton = view.findViewById(R.id.ivCliHistorialUltimaVenta);

        // Añadir borde.
        LinearLayoutManager linearLayoutManager;
        // When getScreenSizeClass returns 22 and getCurrentOrientationCode returns 12, the list
        // uses two columns with a horizontal divider between them; otherwise it uses one column.
        if ( ScreenTools.getScreenSizeClass(getActivity()) == 22 &&
             ScreenTools.getCurrentOrientationCode(getActivity()) == 12 ) {

            // GridLayoutManager is a LinearLayoutManager, so it fits this variable and provides
            // getOrientation for the second divider.
            linearLayoutManager = new GridLayoutManager(getActivity(), 2);
            DividerItemDecoration decoration = new DividerItemDecoration(list.getContext(), DividerItemDecoration.HORIZONTAL);
            decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_horizontal));
            list.addItemDecoration(decoration);

        } else {
            linearLayoutManager = new GridLayoutManager(getActivity(), 1);
        }

        list.setLayoutManager(linearLayoutManager);

        // GridLayoutManager built with only a span count is vertical, so this divider is drawn
        // between rows in both layouts.
        DividerItemDecoration decoration = new DividerItemDecoration(list.getContext(), linearLayoutManager.getOrientation());

        TabLayout tabLayout = view.findViewById(R.id.tabCliHistorialSelector);

        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(@NonNull TabLayout.Tab tab) {
                        // Position 0 selects sales and every other position selects purchases.
                        int mode = tab.getPosition() == 0 ? MODE_SALE : MODE_PURCHASE;
                        // The listener fires only on later tab changes; the first list comes from
                        // loadList at the end of this method.
                        setMode(mode);
                    }

                    @Override
                    public void onTabUnselected(@NonNull TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(@NonNull TabLayout.Tab tab) {

                    }
                });

        decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_vertical));
        list.addItemDecoration(decoration);
        // Activity scope means this fragment gets back the same instance after being recreated
        // inside the same activity.
        viewModel = new ViewModelProvider(requireActivity()).get(ClientHistoryViewModel.class);
        loadList(mode);
        setupListeners();
    }

    /**
     * Loads the article on the calling thread with a short open/close of the database, then opens
     * the catalog with an action extra, the client id and the article id. A null row does nothing.
     */
    private void openSale(View v, int pos)
    {
        ServedSale selectedAssessment = saleAdapter.getItemAt(pos);
        if (selectedAssessment != null) {
            LocalDatabase attStore = LocalDatabase.getInstance(getContext());
            attStore.open();
            Article article = selectedAssessment.loadType(attStore);
            attStore.close();
            Intent intent = new Intent(getContext(), ActCatalogo.class);
            intent.putExtra("accion", "accion_abrir_articulo");
            intent.putExtra("catalogo_servicio", clientId);
            intent.putExtra("catalogo_articulo", article.getId());
            startActivity(intent);
        }
    }

    /**
     * Same flow as openSale, but for a pending-sale row from the purchases adapter.
     */
    private void openPurchase(View v, int pos)
    {
        LocalDatabase attStore = LocalDatabase.getInstance(getContext());
        attStore.open();
        Article article = purchaseAdapter.getItemAt(pos).loadType(attStore);
        attStore.close();
        Intent intent = new Intent(getContext(), ActCatalogo.class);
        intent.putExtra("accion", "accion_abrir_articulo");
        intent.putExtra("catalogo_servicio", clientId);
        intent.putExtra("catalogo_articulo", article.getId());
        startActivity(intent);
    }

    /**
     * The mode is stored so that onSaveInstanceState keeps the tab the user picked.
     */
    private void setMode(int mode)
    {
        this.mode = mode;
        loadList(mode);
    }

    /**
     * Keeps the fragment's copy for saving state and lets the view model reload every list it has
     * created.
     */
    public void filterByDescription(String description)
    {
        this.description = description;
        viewModel.filterByDescription(getContext(), description);
    }

    /**
     * A date of 0 millis means no bound, and that field becomes null; for example, a Bundle with
     * no historial_fecha_desde but with a historial_fecha_hasta gives a null fromDate and a set
     * toDate. The description is not read here and keeps its current value. This method touches
     * progress and viewModel, so it needs the view to have been created.
     */
    public void applyArguments(Bundle args)
    {
        // Aplicar filtros.
        clientId = args.getInt("historial_cliente", 0);
        long startDate = args.getLong("historial_fecha_desde", 0L);
        long endDate = args.getLong("historial_fecha_hasta", 0L);
        fromDate = null;
        if (startDate != 0L) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(startDate);
        }
        toDate = null;
        if (endDate != 0L) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(endDate);
        }
        // Only the progress bar is shown; the list is not dimmed here, and the observer hides the
        // bar when the reloaded list arrives.
        progress.setVisibility(View.VISIBLE);
        viewModel.applyFilter(
                getContext(),
                clientId, fromDate, toDate);
    }

    /**
     * Saved state takes priority over arguments, and both use the same keys with sales as the
     * default mode. This runs before onCreateView, so the first loadList in bindViews sees these
     * values.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(getContext());
        long startDate = 0L;
        long endDate = 0L;
        if (savedInstanceState != null) {
            // Cargar fecha de un Objeto Calendar desde su instancia guardada.
            mode = savedInstanceState.getInt("historial_mostrar", MODE_SALE);
            clientId = savedInstanceState.getInt("historial_cliente", 0);
            description = savedInstanceState.getString("historial_descripcion", null);
            startDate = savedInstanceState.getLong("historial_fecha_desde", 0L);
            endDate = savedInstanceState.getLong("historial_fecha_hasta", 0L);
        } else {
            // Cargar fecha de un Objeto Calendar desde sus argumentos.
            if (getArguments() !=null) {
                Bundle args = getArguments();
                mode = args.getInt("historial_mostrar", MODE_SALE);
                clientId = args.getInt("historial_cliente", 0);
                description = args.getString("historial_descripcion", null);
                startDate = args.getLong("historial_fecha_desde", 0L);
                endDate = args.getLong("historial_fecha_hasta", 0L);
            }
        }

        // Only non-zero millis become Calendars; with neither saved state nor arguments the dates
        // keep their previous value, which is null on first creation.
        if (startDate != 0L) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(startDate);
        }
        if (endDate != 0L) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(endDate);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // bindViews does all setup, including the first load and the listeners.
        View view = inflater.inflate(R.layout.fragment_cliente_tabhistorial, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Guardar el modo, filtros y cliente.
        outState.putInt("historial_mostrar", mode);
        outState.putInt("historial_cliente", clientId);
        outState.putString("historial_descripcion", description);
        // A null date is saved as 0L, which onCreate reads back as no bound.
        outState.putLong("historial_fecha_desde", fromDate != null ? fromDate.getTimeInMillis() : 0L);
        outState.putLong("historial_fecha_hasta", toDate != null ? toDate.getTimeInMillis() : 0L);
    }

}
