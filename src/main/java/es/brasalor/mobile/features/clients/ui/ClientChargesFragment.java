/*
 * Shows one client's charges in two lists: pending charges (tab 1) and completed charges (any
 * other tab value; the tab dialog uses 2). Each list has a running total, and the sort field and
 * sort direction are kept in AppSettings. The fragment restores its tab and filters from saved
 * state or arguments, binds its views, and asks the activity-scoped ChargesViewModel for one
 * LiveData per tab, observing only the active one. The view model queries DatabaseFacade on
 * background threads and posts only the newest result. Dialog choices arrive in onDialogResult,
 * and returning from ActCobro reloads whichever lists have been fetched.
 */
package es.brasalor.mobile.features.clients.ui;

import app.cobros.ui.PaidCollectionAdapter;
import app.cobros.ui.PendingCollectionAdapter;
import androidx.activity.result.contract.ActivityResultContracts;
import app.database.DatabaseFacade;
import app.dialog.RadioSelectionDialog;
import app.printer2.CompletedCollection;
import app.printer2.PendingCollection;
import app.printer2.CollectionRecord;
import app.prefs.AppSettings;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Tab choice and filters live both here and in the view model. The fragment copies them across
 * through the fetch calls, updateFilters and the two sort update methods.
 */
public class ClientChargesFragment extends Fragment {

    /**
     * 1 selects the pending list, and loadTab sends any other value to the completed list. Each
     * observer updates the screen only while this still matches its own tab.
     */
    private int selectedTab;
    private int clientId;
    private Calendar dateFrom;
    private Calendar dateTo;
    /**
     * Filter used only by the completed-charges query; it is '*' when a bundle lacks the key, and
     * it is never passed to the pending query.
     */
    private char paymentType;
    private AppSettings settings;
    private RecyclerView chargesList;
    private TextView emptyText;
    private TextView amountText;
    private TextView totalLabel;
    private TextView sortByText;
    private TextView tabSpinner;
    private ProgressBar progressBar;
    private ImageButton sortDirectionButton;
    private PendingCollectionAdapter pendingAdapter;
    private PaidCollectionAdapter doneAdapter;
    private ActivityResultLauncher<Intent> chargeLauncher;
    /**
     * These two LiveData fields stay null until their tab has been loaded once. The
     * activity-result callback uses null to skip reloading a list that was never shown.
     */
    private LiveData<List<PendingCollection>> pendingCharges = null;
    private LiveData<List<CompletedCollection>> doneCharges = null;
    /**
     * Obtained from the activity's ViewModelProvider in bindViews, so it outlives this fragment's
     * view, and its LiveData and filters survive recreation.
     */
    private ChargesViewModel viewModel;

    /**
     * Records the tab before loading, so observers that compare against selectedTab accept the new
     * tab's data and ignore late emissions for the old one.
     */
    private void selectTab(int what) {
        selectedTab = what;
        loadTab(what);
    }

    /**
     * Wires the sort-field picker and syncs its label with the stored order. The pending list
     * offers the due-date order and the completed list does not, so the option and value arrays
     * differ by tab. The chosen value comes back through onDialogResult under the request code
     * "dialog_orden_cobros".
     */
    private void setupSortOptions(boolean isPending) {
        sortByText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] opciones;
                String[] valores;
                if (isPending) {
                    opciones =
                            getResources().getStringArray(R.array.orden_cobros_pendientes_sincliente);
                    valores =
                            getResources().getStringArray(
                                    R.array.orden_cobros_pendientes_sincliente_valores);
                } else {
                    opciones =
                            getResources().getStringArray(R.array.orden_cobros_realizados_sincliente);
                    valores =
                            getResources().getStringArray(R.array.orden_cobros_realizados_sincliente_valores);
                }
                ArrayList<String> optionsList =
                        new ArrayList<String>(Arrays.asList(opciones));
                ArrayList<String> valuesList =
                        new ArrayList<String>(Arrays.asList(valores));
                // The stored order preselects the matching radio entry in the dialog.
                String selectedValue = settings.getPaymentsOrder();
                RadioSelectionDialog dlg =
                        RadioSelectionDialog.newInstance(
                                getString(R.string.label_orden_elementos),
                                null,
                                null,
                                "dialog_orden_cobros", optionsList, valuesList,
                                selectedValue, null);
                dlg.show(getParentFragmentManager(), "dialog_orden_cobros");
            }
        });

        String optionResult = settings.getPaymentsOrder();
        // Maps the stored order to a label and corrects it where the current tab cannot use it.
        // Example: with "fecha_vencimiento" stored and the completed tab open, the case falls
        // through to default, which rewrites the setting to "importe". Any unrecognised value is
        // rewritten the same way.
        switch (optionResult) {
            case "fecha_creacion":
                sortByText.setText(
                        getString(R.string.valor_orden_fecha_creacion));
                break;
            case "fecha_vencimiento":
                if (isPending) {
                    sortByText.setText(
                            getString(R.string.valor_orden_fecha_vencimiento));
                    break;
                }
                // Los cobros realizados no ordenan por vencimiento: se pasa a ordenar por importe
            default:
                settings.setPaymentsOrder("importe");
                sortByText.setText(getString(R.string.valor_orden_importe));
                break;
            case "importe":
                sortByText.setText(getString(R.string.valor_orden_importe));
                break;
        }
    }

    /**
     * Registers the launcher used to open ActCobro. On return, whatever the result code, it
     * reloads each list whose LiveData has been fetched, so after visiting both tabs both are
     * reloaded. The reload uses the filters already stored in the view model.
     */
    private void registerChargeLauncher() {
        chargeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (doneCharges != null) {
                            viewModel.loadDoneAsync(getContext());
                        }
                        if (pendingCharges != null) {
                           viewModel.loadPendingAsync(getContext());
                        }
                    }
                });
    }

    /**
     * Wires the tab picker and the sort-direction toggle. The tab dialog returns "1" or "2"
     * through onDialogResult with request code "dialog_cobros_tipo".
     */
    private void setupListeners() {
        tabSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> optionsList = new ArrayList<String>();
                ArrayList<String> valuesList = new ArrayList<String>();

                optionsList.add(getString(R.string.tab_cobros_pendientes));
                optionsList.add(getString(R.string.tab_cobros_realizados));
                valuesList.add(String.valueOf(1));
                valuesList.add(String.valueOf(2));
                // The preselection comes from the label loadTab last wrote: the pending label
                // gives "1" and any other text gives "2".
                String selectedValue =
                        tabSpinner.getText().toString().equals(getString(R.string.tab_cobros_pendientes))
                                ? String.valueOf(1) : String.valueOf(2);
                // Skipped while the fragment is detached, since the dialog is shown on the
                // activity's fragment manager.
                if (getActivity() != null) {
                    RadioSelectionDialog dlg =
                            RadioSelectionDialog.newInstance(
                                    getString(R.string.label_cobros),
                                    getString(R.string.boton_aceptar),
                                    getString(R.string.boton_cancelar),
                                    "dialog_cobros_tipo", optionsList, valuesList,
                                    selectedValue, null);
                    dlg.show(getActivity().getSupportFragmentManager(), "dialog_cobros_tipo");
                }
            }
        });
        sortDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored direction; any value other than "ASC" counts as descending
                // and becomes "ASC". The icon is set to the state being switched to.
                if (settings.getPaymentsSort().equals("ASC")) {
                    sortDirectionButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(),
                                    R.drawable.ic_action_sort_by_alpha_rev));
                    settings.setPaymentsSort(
                            "DESC");
                }
                else {
                    sortDirectionButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(),
                                    R.drawable.ic_action_sort_by_alpha));
                    settings.setPaymentsSort(
                            "ASC");
                }
                // The view model is then told the new direction, and it reloads only the tab it
                // considers active.
                settings.resetPreferences();
                refreshSortDirection(settings.getPaymentsSort());
            }
        });

    }

    /**
     * Rebuilds the list for one tab in this order: show the spinner, set up sort options, create a
     * fresh empty adapter, detach the other tab's observer, then fetch and observe this tab's
     * LiveData with the view's lifecycle. The settings passed to the fetch call are used only when
     * the view model has no LiveData for that tab yet. Otherwise the existing LiveData is
     * returned, and its last list, if any, is delivered to the new observer.
     */
    private void loadTab(int activeTab) {
        progressBar.setVisibility(View.VISIBLE);
        setupSortOptions(activeTab == 1);
        if (activeTab == 1) {
            pendingAdapter =
                    new PendingCollectionAdapter(new ArrayList<PendingCollection>(), getContext(), false);
            // Stops the hidden tab's LiveData from updating the views while this tab is showing.
            if (doneCharges != null) {
                doneCharges.removeObservers(getViewLifecycleOwner());
            }
            pendingCharges =
                    viewModel.fetchPendingCharges(getContext(), settings.isRepAllClients(),
                            settings.getPaymentsOrder(),
                            settings.getPaymentsSort(),
                            dateFrom,
                            dateTo,
                            clientId,
                            settings.getRepresentative1(),
                            settings.getDeviceChannel());
            pendingCharges.observe(getViewLifecycleOwner(), new Observer<List<PendingCollection>>() {
                @Override
                public void onChanged(List<PendingCollection> printers) {
                    // Results that arrive for a tab the user has since left are dropped here, so
                    // they cannot overwrite the other list or its total.
                    if (selectedTab ==
                            1) {
                        pendingAdapter.setItems(printers);
                        pendingAdapter.notifyDataSetChanged();
                        double importeTotal = 0;
                        // An empty list shows the empty message and leaves the total at 0.
                        // Otherwise the total is the sum of getDurationMillis() over the rows; for
                        // example, rows giving 10.5 and 4.25 total 14.75, printed with the
                        // company's price decimals.
                        if (printers.size() == 0) {
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        else {
                            for (PendingCollection p : printers) {
                                importeTotal += p.getDurationMillis();
                            }
                            emptyText.setVisibility(View.GONE);
                        }
                        // Importe total con los decimales de la configuración
                        amountText.setText(String.format(getString(R.string.format_importe_euros_sep),
                                        NumberFormatter.formatDoubleDecimal(
                                                importeTotal,
                                                settings.getCompanyPriceDecimals(),
                                                false)));
                        amountText.setTextColor(
                                getResources().getColor(R.color.color_importe_pendiente));
                    }
                    // Runs for every emission, so the spinner hides even when the result is
                    // ignored.
                    progressBar.setVisibility(View.GONE);
                }
            });
            // Opens ActCobro for the tapped row through chargeLauncher, so the lists reload when
            // it returns; a null item does nothing.
            pendingAdapter.setOnItemClickListener(
                    new PendingCollectionAdapter.PendingItemClickListener() {
                        @Override
                        public void onItemClick(View v, int position) {
                            CollectionRecord item = pendingAdapter.getItem(position);
                            if (item != null) {
                                Intent intent = new Intent(getActivity(),
                                        ActCobro.class);
                                intent.putExtra(
                                        "COB_ACCION",
                                        "accion_cobro_pendiente");
                                intent.putExtra("COB_CLIENTE", item.getType());
                                intent.putExtra("COB_AUTONUM", item.getStatus());
                                // The slide transition is set right after the launch so that it
                                // applies to the activity just started.
                                chargeLauncher.launch(
                                        intent);
                                getActivity().overridePendingTransition(
                                        R.anim.slide_from_right,
                                        R.anim.slide_to_left);
                            }
                        }
                    });
            chargesList.setAdapter(pendingAdapter);
            tabSpinner.setText(getString(R.string.tab_cobros_pendientes));
            totalLabel.setText(getString(R.string.importe_pendiente));
        }
        else
        {
            // Mirrors the pending branch for completed charges, passing paymentType in place of
            // the representative and channel settings.
            doneAdapter =
                    new PaidCollectionAdapter(new ArrayList<CompletedCollection>(), getContext(), false);
            if (pendingCharges != null) {
                pendingCharges.removeObservers(getViewLifecycleOwner());
            }
            doneCharges =
                    viewModel.fetchDoneCharges(getContext(),
                            settings.getPaymentsOrder(),
                            settings.getPaymentsSort(),
                            paymentType,
                            dateFrom,
                            dateTo,
                            clientId);
            doneCharges.observe(getViewLifecycleOwner(), new Observer<List<CompletedCollection>>() {
                @Override
                public void onChanged(List<CompletedCollection> cobros) {
                    // Unlike the pending observer, this one hides the spinner only when tab 2 is
                    // selected.
                    if (selectedTab ==
                            2) {
                        doneAdapter.setItems(cobros);
                        doneAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        double importeTotal = 0;
                        if (cobros.size() == 0) {
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        else {
                            // The completed total sums getOffset() over the rows, with the same
                            // formatting and colour as the pending total.
                            for (CompletedCollection cobro : cobros) {
                                importeTotal += cobro.getOffset();
                            }
                            emptyText.setVisibility(View.GONE);
                        }
                        // Importe total con los decimales de la configuración
                        amountText.setText(String.format(getString(R.string.format_importe_euros_sep),
                                NumberFormatter.formatDoubleDecimal(
                                        importeTotal,
                                        settings.getCompanyPriceDecimals(),
                                        false)));
                        amountText.setTextColor(
                                getResources().getColor(R.color.color_importe_pendiente));
                    }
                }
            });
            doneAdapter.setOnItemClickListener(
                    new PaidCollectionAdapter.PaidItemClickListener() {
                        @Override
                        public void onItemClick(View v, int position) {
                            CompletedCollection item = doneAdapter.getItem(position);
                            if (item != null) {
                                Intent intent = new Intent(getActivity(),
                                        ActCobro.class);
                                intent.putExtra(
                                        "COB_ACCION",
                                        "accion_cobro_realizado");
                                intent.putExtra("COB_CLIENTE", item.getType());
                                intent.putExtra("COB_AUTONUM", item.getStatus());
                                // The completed-charge screen also receives the row's getHeight()
                                // value under COB_CANAL, which the pending path does not send.
                                intent.putExtra("COB_CANAL", item.getHeight());
                                chargeLauncher.launch(intent);
                                getActivity().overridePendingTransition(
                                        R.anim.slide_from_right,
                                        R.anim.slide_to_left);
                            }
                        }
                    });
            chargesList.setAdapter(doneAdapter);
            tabSpinner.setText(getString(R.string.tab_cobros_realizados));
            totalLabel.setText(getString(R.string.importe_realizado));
        }
    }

    /**
     * Binds views, chooses the column count, attaches the view model and loads the current tab.
     * The view model must be assigned before loadTab, which calls it. The launcher is registered
     * after the first load but before any row can be tapped.
     */
    private void bindViews(View view) {
        sortByText =
                (TextView) view.findViewById(R.id.tvSpnCliCobrosOrdenarPor);

        sortDirectionButton =
                (ImageButton) view.findViewById(R.id.btnCliCobrosAscDesc);
        chargesList =
                (RecyclerView) view.findViewById(R.id.lstCliCobros);
        emptyText =
                (TextView) view.findViewById(R.id.tvCliCobrosSinElementos);
        amountText =
                (TextView) view.findViewById(R.id.tvCliCobrosImporte);
        totalLabel =
                (TextView) view.findViewById(R.id.tvCliCobroSeleccionados);

        tabSpinner =
                (TextView) view.findViewById(R.id.tvCliCobrosSpinner);
        progressBar =
                (ProgressBar) view.findViewById(R.id.pbCliCobrosCargando);

        GridLayoutManager lm;
        int screenSize = ScreenTools.getScreenSizeClass(getActivity());
        int orientation = ScreenTools.getCurrentOrientationCode(getActivity());
        // Two columns are used only when the helper returns these two codes together; every other
        // combination gets one column.
        if (screenSize == 22 &&
                orientation == 12) {
            lm = new GridLayoutManager(getActivity(), 2);
        }
        else {
            lm = new GridLayoutManager(getActivity(), 1);
        }
        chargesList.setLayoutManager(lm);
        viewModel = new ViewModelProvider(
                requireActivity()).get(
                ChargesViewModel.class);
        loadTab(selectedTab);
        // The initial icon reflects the stored direction, matching what the toggle shows after a
        // click.
        if (settings.getPaymentsSort().equals("ASC")) {
            sortDirectionButton.setImageDrawable(
                    ContextCompat.getDrawable(getContext(),
                            R.drawable.ic_action_sort_by_alpha));
        }
        else {
            sortDirectionButton.setImageDrawable(
                    ContextCompat.getDrawable(getContext(),
                            R.drawable.ic_action_sort_by_alpha_rev));
        }
        setupListeners();
        registerChargeLauncher();
    }

    /**
     * Shows the spinner and asks the view model to re-query the active tab with the new field; the
     * observer hides the spinner when the rows arrive.
     */
    private void refreshSortField(String ordenacion) {
        progressBar.setVisibility(View.VISIBLE);
        viewModel.updateSortField(getContext(), ordenacion);
    }

    private void refreshSortDirection(String sort) {
        progressBar.setVisibility(View.VISIBLE);
        viewModel.updateSortDirection(getContext(), sort);
    }

    /**
     * Applies new client and date filters from a bundle that uses the same keys as saved state,
     * except the tab, which stays as it is. A stored time of 0 means no date. It touches
     * progressBar and viewModel, so the view must already have been created.
     */
    public void restoreFilters(Bundle bundle) {
        clientId = bundle.getInt("cobros_cliente", 0);
        long timeInMillis =
                bundle.getLong("cobros_fecha_desde", 0);
        long timeInMillis2 =
                bundle.getLong("cobros_fecha_hasta", 0);
        dateFrom = null;
        if (timeInMillis != 0) {
            dateFrom = Calendar.getInstance();
            dateFrom.setTimeInMillis(timeInMillis);
        }
        dateTo = null;
        if (timeInMillis2 != 0) {
            dateTo = Calendar.getInstance();
            dateTo.setTimeInMillis(timeInMillis2);
        }
        // '*' is the type used when the key is absent.
        paymentType = bundle.getChar("cobros_tipo", '*');
        progressBar.setVisibility(View.VISIBLE);
        viewModel.updateFilters(getContext(), selectedTab, clientId,
                dateFrom, dateTo, paymentType);
    }

    /**
     * Receives the results of the two dialogs this fragment opens, told apart by request code.
     * Sort choices update the label and the setting. A value outside the three known orders leaves
     * both unchanged, yet the list is still re-queried with the stored order.
     */
    protected void onDialogResult(
            String requestCode,
            String selectedValue,
            String tag) {

        if (requestCode.equals("dialog_orden_cobros")) {
            String optionResult = selectedValue;
            switch (optionResult) {
                case "importe":
                    sortByText.setText(getString(R.string.valor_orden_importe));
                    settings.setPaymentsOrder(
                            "importe");
                    break;
                case "fecha_creacion":
                    sortByText.setText(getString(R.string.valor_orden_fecha_creacion));
                    settings.setPaymentsOrder(
                            "fecha_creacion");
                    break;
                case "fecha_vencimiento":
                    sortByText.setText(getString(R.string.valor_orden_fecha_vencimiento));
                    settings.setPaymentsOrder(
                            "fecha_vencimiento");
                    break;

            }
            settings.resetPreferences();
            refreshSortField(settings.getPaymentsOrder());
        }
        else if (requestCode.equals("dialog_cobros_tipo")) {
            // The value is "1" or "2" from the tab dialog; parseInt throws on any non-numeric
            // value.
            selectTab(Integer.parseInt(selectedValue));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(getContext());
        long timeInMillis = 0;
        long timeInMillis2 = 0;
        if (savedInstanceState != null) {
            selectedTab =
                    savedInstanceState.getInt("cobros_mostrar",
                            1);
            clientId =
                    savedInstanceState.getInt("cobros_cliente", 0);
            timeInMillis =
                    savedInstanceState.getLong(
                            "cobros_fecha_desde", 0);
            timeInMillis2 =
                    savedInstanceState.getLong(
                            "cobros_fecha_hasta", 0);
            paymentType =
                    savedInstanceState.getChar("cobros_tipo",
                            '*');
        }
        else if (getArguments() != null) {
            Bundle args =
                    getArguments();
            selectedTab = args.getInt("cobros_mostrar", 1);
            clientId =
                    args.getInt("cobros_cliente", 0);
            timeInMillis =
                    args.getLong("cobros_fecha_desde", 0);
            timeInMillis2 =
                    args.getLong("cobros_fecha_hasta", 0);
            paymentType =
                    args.getChar("cobros_tipo", '*');
        }
        // A value of 0 means "no date", matching onSaveInstanceState, which writes 0 for a null
        // date.
        dateFrom = null;
        if (timeInMillis != 0) {
            dateFrom = Calendar.getInstance();
            dateFrom.setTimeInMillis(timeInMillis);
        }
        dateTo = null;
        if (timeInMillis2 != 0) {
            dateTo = Calendar.getInstance();
            dateTo.setTimeInMillis(timeInMillis2);
        }
    }

    /**
     * The view is inflated and fully bound here, including the first data load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View inflate =
                inflater.inflate(R.layout.fragment_cliente_tabcobros,
                        container, false);
        bindViews(inflate);
        return inflate;
    }

    /**
     * Saves the tab and filters under the keys onCreate reads back, so a recreated fragment
     * reopens the same tab and date range.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("cobros_mostrar",
                selectedTab);
        bundle.putInt("cobros_cliente", clientId);
        bundle.putLong("cobros_fecha_desde",
                dateFrom != null ? dateFrom.getTimeInMillis() : 0);
        bundle.putLong("cobros_fecha_hasta",
                dateTo != null ? dateTo.getTimeInMillis() : 0);
        bundle.putChar("cobros_tipo", paymentType);
    }

    /**
     * Holds filters, sort settings and one LiveData per tab, and runs the database queries on
     * plain threads. Because the fragment gets it from the activity scope, it survives fragment
     * recreation along with its LiveData and filters. The filter fields are shared by both queries
     * and are read by the worker thread when it runs, not copied when it starts.
     */
    static public class ChargesViewModel extends ViewModel {
        /**
         * 1 means pending; any other value makes loadForTab reload the completed list.
         */
        private int tabMode;
        private int clientId;
        private Calendar fromDate;
        private Calendar toDate;
        private char paymentType;
        /**
         * Shared by both tabs, so a sort change made on one tab is also used by the next query for
         * the other.
         */
        private String sortField;
        private String sortDirection;
        private int chargeState;
        private int chargeKind;
        private boolean includeClosed;
        /**
         * Created on the first fetch for each tab and reused afterwards. Queries post to it from
         * worker threads with postValue, which delivers on the main thread.
         */
        private MutableLiveData<List<PendingCollection>> pendingResult;
        private MutableLiveData<List<CompletedCollection>> doneResult;
        /**
         * The most recently started worker for each list. It is read and written under this
         * object's lock so that only that thread may post its rows.
         */
        private Thread pendingLoader;
        private Thread doneLoader;

        private void loadForTab(Context context) {
            if (tabMode == 1) {
                loadPendingAsync(context);
            }
            else {
                loadDoneAsync(context);
            }
        }

        /**
         * Each call starts a new thread with no cancellation. Overlapping loads can finish in any
         * order, but only the most recently started one sets the result.
         */
        private void loadPendingAsync(Context context) {
            Thread t = new Thread(() -> queryPendingCharges(context));
            // The thread is recorded before start() so that it cannot reach its own check in the
            // query method while an older thread is still recorded, which would drop its result.
            synchronized (this) {
                pendingLoader = t;
            }
            t.start();
        }

        private void loadDoneAsync(Context context) {
            Thread t = new Thread(() -> queryDoneCharges(context));
            synchronized (this) {
                doneLoader = t;
            }
            t.start();
        }

        /**
         * Marks pending as the active tab. The filters are stored and the first query started only
         * when the LiveData is created; later calls ignore their arguments and return the existing
         * LiveData.
         */
        private LiveData<List<PendingCollection>> fetchPendingCharges(Context context,
                boolean includeAll, String field, String direction, Calendar fromDate, Calendar toDate,
                int clientId, int state, int type) {
            this.tabMode = 1;
            if (this.pendingResult == null) {
                this.pendingResult = new MutableLiveData<>();
                startPendingLoad(context, includeAll, field, direction, fromDate, toDate, clientId, state, type);
            }
            return this.pendingResult;
        }

        private LiveData<List<CompletedCollection>> fetchDoneCharges(Context context,
                String field, String direction, char paymentType, Calendar fromDate, Calendar toDate,
                int clientId) {
            this.tabMode = 2;
            if (this.doneResult == null) {
                this.doneResult = new MutableLiveData<>();
                startDoneLoad(context, field, direction, paymentType, fromDate, toDate, clientId);
            }
            return this.doneResult;
        }

        /**
         * Runs on the worker thread: it opens the database, queries with the current filter
         * fields, posts, then closes the database. The check under the lock discards rows from a
         * query that a newer load has superseded.
         */
        private void queryPendingCharges(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            List<PendingCollection> rows = db.listPendingCharges(includeClosed, sortField, sortDirection, fromDate, toDate,
                    clientId, chargeState, chargeKind, null);
            synchronized (this) {
                if (Thread.currentThread() == pendingLoader) {
                    pendingResult.postValue(rows);
                }
            }
            db.close();
        }

        /**
         * Follows the same pattern for completed charges, filtering by payment type instead of
         * state, kind and includeClosed.
         */
        private void queryDoneCharges(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            List<CompletedCollection> rows = db.searchCompletedCollections(sortField, sortDirection, paymentType, fromDate, toDate,
                    clientId, null);
            synchronized (this) {
                if (Thread.currentThread() == doneLoader) {
                    doneResult.postValue(rows);
                }
            }
            db.close();
        }

        private void startPendingLoad(Context context, boolean includeAll, String field, String direction, Calendar fromDate, Calendar toDate,
                int clientId, int state, int type) {
            storePendingFilters(clientId, state, type, field, direction, includeAll, fromDate, toDate);
            loadPendingAsync(context);
        }

        private void startDoneLoad(Context context, String field, String direction, char paymentType, Calendar fromDate, Calendar toDate,
                int clientId) {
            storeDoneFilters(field, direction, paymentType, fromDate, toDate, clientId);
            loadDoneAsync(context);
        }

        /**
         * Stores the pending filters; paymentType is left untouched because only the completed
         * query uses it.
         */
        private void storePendingFilters(int clientId, int state, int type, String field, String dir,
                boolean all, Calendar from, Calendar to) {
            this.clientId = clientId;
            chargeState = state;
            chargeKind = type;
            sortField = field;
            sortDirection = dir;
            includeClosed = all;
            fromDate = from;
            toDate = to;
        }

        /**
         * Counterpart of storePendingFilters; chargeState, chargeKind and includeClosed keep their
         * previous values.
         */
        private void storeDoneFilters(String field, String dir, char paymentType, Calendar from, Calendar to, int clientId) {
            sortField = field;
            sortDirection = dir;
            this.paymentType = paymentType;
            fromDate = from;
            toDate = to;
            this.clientId = clientId;
        }

        /**
         * Reloads only the tab named by tabMode; the other tab's LiveData keeps its earlier rows
         * until it is reloaded.
         */
        public void updateSortField(Context context, String field) {
            sortField = field;
            loadForTab(context);
        }

        /**
         * Also switches the active tab to the one given, then reloads it with the new client,
         * dates and payment type.
         */
        public void updateFilters(Context context, int tab, int clientId, Calendar from, Calendar to, char payType) {
            tabMode = tab;
            this.clientId = clientId;
            fromDate = from;
            toDate = to;
            paymentType = payType;
            loadForTab(context);
        }

        /**
         * Like updateSortField, changes one shared setting and reloads only the active tab.
         */
        public void updateSortDirection(Context context, String direction) {
            sortDirection = direction;
            loadForTab(context);
        }

    }
}
