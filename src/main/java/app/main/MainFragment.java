/*
 * Builds the home screen from three parts: a grid of shortcut buttons chosen by the stored
 * permissions, a work-period panel shown only in routes mode, and a history list read from the
 * database in pages of 30 by a loader. Button taps, section rows and the swipe-to-refresh gesture
 * are passed to the host activity as a Bundle holding an "id". Ordinary history rows with a known
 * header open a detail activity directly. Every onResume rebuilds the list from offset zero,
 * covering all pages already shown, and reaching the end of the list appends the next page at
 * listOffset. The flags resetList, appendingPage, loadingMore, needsReload and restoreScroll are
 * set before a load and read and cleared in onLoadFinished, which then destroys the loader so the
 * next request gets a new HistoryLoader with fresh arguments.
 */
package app.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;

import app.database.DatabaseFacade;
import app.listener.FragmentInteractionListener;
import records.MainButton;
import records.HistoryItem;
import app.prefs.AppSettings;
import app.timesheet.Period;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.ScreenTools;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobro;
import es.brasalor.mobile.features.docs.ui.ActDocumento;
import es.brasalor.mobile.features.expenses.ui.ActGasto;
import es.brasalor.mobile.features.incidents.ui.ActIncidencia;
import es.brasalor.mobile.features.loads.ui.ActCarga;
import es.brasalor.mobile.features.time.ui.ActPeriodo;
import es.brasalor.mobile.features.work.ui.ActOrden;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<HistoryItem>> {

    /**
     * Bundle keys used both for saved state and for loader arguments: start offset, row count and
     * sort order. The scroll position travels beside them under the literal key "scroll_position".
     */
    private static final String LIST_ELEMENTOS_INICIO = "list_elementos_inicio";
    private static final String LIST_ELEMENTOS_CARGAR = "list_elementos_cargar";
    private static final String LIST_ORDEN = "list_orden";
    /**
     * Rows per scroll-triggered page. A full reload asks for listOffset plus this many rows,
     * starting at zero.
     */
    private static final int ELEMENTOS_POR_PAGINA = 30;
    /**
     * One id is shared by initLoader, restartLoader, getLoader and destroyLoader, so they all
     * address the same loader slot.
     */
    private static final int MAIN_LOADER_ID = 4960;

    private View appBar;
    private View buttonsLayout;
    private View loadingLayout;
    private View periodLayout;

    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;
    private ProgressBar loadingProgress;
    private ProgressBar bottomProgress;

    /**
     * Offset of the last requested page. It grows by 30 on each scroll-triggered load and survives
     * recreation, so a reload can cover every page seen so far.
     */
    private int listOffset;

    /**
     * True while a page request is in flight. It blocks further scroll-triggered requests until
     * onLoadFinished clears it.
     */
    private boolean loadingMore;
    /**
     * The app bar scroll behaviour is decided only once, from the first finished load.
     */
    private boolean firstLoad = true;
    private boolean appendingPage;
    /**
     * Paging stays enabled while the last result had at least one row.
     */
    private boolean hasMoreItems;
    /**
     * Set when the view is rebuilt from saved state. It makes reloadItems restart an existing
     * loader instead of only signalling changed content.
     */
    private boolean needsReload;
    /**
     * Makes onCreateLoader widen the request to start at zero, and makes onLoadFinished replace
     * the adapter's items instead of appending.
     */
    private boolean resetList;
    /**
     * Set in onResume so that the next non-empty result scrolls back to scrollPosition.
     */
    private boolean restoreScroll;
    /**
     * First visible adapter position. It is clamped to 0 wherever the layout manager reports -1
     * because nothing is laid out.
     */
    private int scrollPosition;

    private FragmentInteractionListener hostListener;
    private AppSettings appSession;

    private MainAdapter historyAdapter;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;

    /**
     * Built in initViews and given to the adapter created there, and to any adapter created in
     * onLoadFinished.
     */
    private MainAdapter.OnItemClickListener itemClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            hostListener = (FragmentInteractionListener) context;
        } else {
            // The host must implement the listener; dispatchAction is the only channel for button
            // and section actions.
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Holds permissions, display options, period keys and list order. It must be set here
        // because onCreate runs before onCreateView, and initViews reads it immediately.
        appSession = AppSettings.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewContainer, Bundle savedState) {
        // On recreation the saved offset and position come back, and needsReload makes the first
        // reloadItems restart the loader rather than reuse one.
        if (savedState != null) {
            listOffset = savedState.getInt(LIST_ELEMENTOS_INICIO, 0);
            scrollPosition = savedState.getInt("scroll_position", 0);
            needsReload = true;
        } else {
            listOffset = 0;
            scrollPosition = 0;
        }
        View viewRoot = layoutInflater.inflate(R.layout.fragment_main_history, viewContainer, false);
        initViews(viewRoot);

        return viewRoot;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that dispatchAction silently drops actions after detach.
        hostListener = null;
    }

    // --- Loader logic ---

    @Override
    public Loader<List<HistoryItem>> onCreateLoader(int id, Bundle args) {
        // The args are the bundles built by loadItems or reloadItems. A missing count falls back
        // to 30, and a missing order (reloadItems puts none) falls back to the stored main order.
        int paramElementosInicio = args.getInt(LIST_ELEMENTOS_INICIO, 0);
        int paramElementosCargar = args.getInt(LIST_ELEMENTOS_CARGAR, ELEMENTOS_POR_PAGINA);
        String paramOrden = args.getString(LIST_ORDEN, appSession.getMainOrder());
        // A full reload after paging asks for everything at once. With offset 60 the request
        // becomes start 0 with 90 rows, so the rebuilt list keeps all pages already scrolled
        // through.
        if (resetList && paramElementosInicio > 0) {
            paramElementosCargar = paramElementosInicio + ELEMENTOS_POR_PAGINA;
            paramElementosInicio = 0;
        }
        return new HistoryLoader(paramElementosInicio, paramElementosCargar, paramOrden, getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<HistoryItem>> loader, List<HistoryItem> data) {
        // The adapter is created if absent. Otherwise resetList replaces the whole content and
        // appendingPage adds a page; with neither flag set, the delivered rows are not applied.
        if (historyAdapter == null) {
            historyAdapter = new MainAdapter(getActivity(), data);
            historyAdapter.setItemClickListener(itemClickListener);
            recyclerView.setAdapter(historyAdapter);
        } else if (resetList) {
            historyAdapter.setItems(data);
            historyAdapter.notifyDataSetChanged();
            resetList = false;
        } else if (appendingPage) {
            historyAdapter.addItems(data);
            // The inserted range is reported from position listOffset. This matches the adapter
            // only while its item count before the append equals listOffset.
            historyAdapter.notifyItemRangeInserted(listOffset, data.size());
        }

        if (historyAdapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.INVISIBLE);
            // The scroll restore is consumed only when rows exist; after an empty result
            // restoreScroll stays set for a later load.
            if (restoreScroll) {
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
                restoreScroll = false;
            }
        }

        // With more than 3 rows the button bar scrolls away with the list. With 3 or fewer it is
        // pinned by removing the AppBarLayout behaviour; for example, 4 rows lets it scroll and 3
        // rows keeps it fixed.
        if (firstLoad) {
            AppBarLayout.LayoutParams stateParams = (AppBarLayout.LayoutParams) buttonsLayout.getLayoutParams();
            CoordinatorLayout.LayoutParams scrollParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            if (historyAdapter.getItemCount() > 3) {
                stateParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                scrollParams.setBehavior(new AppBarLayout.Behavior());
                appBar.setLayoutParams(scrollParams);
            } else {
                stateParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
                scrollParams.setBehavior(null);
                appBar.setLayoutParams(scrollParams);
            }
            firstLoad = false;
        }

        // Any non-empty result keeps paging on, even a short one. A page of 12 rows still allows
        // one more request, and paging stops only when a request returns 0 rows.
        hasMoreItems = data.size() > 0;
        setLoading(false);
        loadingMore = false;
        needsReload = false;
        resetList = false;
        appendingPage = false;

        // Dropping the loader after each delivery makes reloadItems take the initLoader path
        // later, so onCreateLoader runs again with the current offset, order and resetList.
        LoaderManager.getInstance(this).destroyLoader(MAIN_LOADER_ID);
    }

    @Override
    public void onLoaderReset(Loader<List<HistoryItem>> loader) {
        // Only hides the spinner; the adapter keeps the rows it already shows.
        setLoading(false);
    }

    // --- Lifecycle ---

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen rebuilds the list from zero and scrolls back to the last seen
        // position.
        restoreScroll = true;
        resetList = true;

        // The database stays open from here to the end of this branch because both findPeriod and
        // computeWorkedMillis use it.
        if (appSession.isRoutesMode()) {
            DatabaseFacade db = DatabaseFacade.getInstance(getActivity());
            db.open();
            // The period is looked up by the fiscal year, channel and number stored in settings. A
            // null result shows only the start button.
            Period workSession = db.findPeriod(appSession.getPeriodFiscalYear(), appSession.getPeriodChannel(), appSession.getPeriodNumber());

            final TextView startTimeButton = periodLayout.findViewById(R.id.tvMainPeriodoIniciar);
            final Chronometer elapsedTimer = periodLayout.findViewById(R.id.cnMainPeriodo);
            TextView startTimeLabel = periodLayout.findViewById(R.id.tvMainPeriodoRuta);
            TextView sessionStatusLabel = periodLayout.findViewById(R.id.tvMainPeriodoEstado);

            if (workSession != null) {
                startTimeButton.setVisibility(View.GONE);
                long workedMillis = workSession.computeWorkedMillis(db);
                // toHours truncates, so the alert colours start only above 18 whole hours. For
                // example, 18 h 59 min gives 18 and keeps normal colours, while 19 h gives 19 and
                // turns the panel to alert colours.
                if (TimeUnit.MILLISECONDS.toHours(workedMillis) > 18F) {
                    periodLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.alert_background));
                    elapsedTimer.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSecondary));
                    startTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSecondary));
                    sessionStatusLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSecondary));
                } else {
                    periodLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.terciary_actionbar_background));
                    elapsedTimer.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
                    startTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
                    sessionStatusLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
                }
                // The base is moved back by the worked time so the chronometer shows accumulated
                // work. With 2 h worked it reads 2:00:00 and, when started, counts on from there.
                elapsedTimer.setBase(SystemClock.elapsedRealtime() - workedMillis);
                // State 1 runs the clock and removes any blink. Any other state freezes it and
                // fades the text from full to zero over 500 ms and back, repeating forever.
                if (workSession.getState() == 1) {
                    elapsedTimer.start();
                    elapsedTimer.clearAnimation();
                    sessionStatusLabel.setText(getString(R.string.info_periodo_estado_iniciado));
                } else {
                    elapsedTimer.stop();
                    Animation blink = new AlphaAnimation(1, 0);
                    blink.setDuration(500);
                    blink.setStartOffset(20);
                    blink.setRepeatMode(Animation.REVERSE);
                    blink.setRepeatCount(Animation.INFINITE);
                    elapsedTimer.startAnimation(blink);
                    sessionStatusLabel.setText(getString(R.string.info_periodo_estado_pausado));
                }
                startTimeLabel.setText(String.format(getString(R.string.format_info_periodo_ruta),
                        getString(R.string.label_ruta),
                        DateUtils.formatShortDate(getActivity(), workSession.getStartTime(), false)));

                startTimeButton.setVisibility(View.GONE);
                elapsedTimer.setVisibility(View.VISIBLE);
                startTimeLabel.setVisibility(View.VISIBLE);
                sessionStatusLabel.setVisibility(View.VISIBLE);
                periodLayout.setVisibility(View.VISIBLE);
            } else {
                // With no period, the start button is shown alone. Any blink left from an earlier
                // resume is cleared and the normal colours are restored.
                startTimeButton.setVisibility(View.VISIBLE);
                elapsedTimer.setVisibility(View.GONE);
                elapsedTimer.clearAnimation();
                startTimeLabel.setVisibility(View.GONE);
                sessionStatusLabel.setVisibility(View.GONE);
                periodLayout.setVisibility(View.VISIBLE);
                periodLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.terciary_actionbar_background));
                elapsedTimer.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            }

            // In both cases a tap anywhere on the panel opens ActPeriodo.
            periodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ActPeriodo.class);
                    startActivity(intent);
                }
            });
            db.close();
        } else {
            periodLayout.setVisibility(View.GONE);
        }

        // The spinner is shown before the load starts; onLoadFinished hides it.
        setLoading(true);
        reloadItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored here so the next onResume, and onSaveInstanceState, use the position the user
        // left at. A -1 from an empty layout becomes 0.
        scrollPosition = layoutManager.findFirstVisibleItemPosition();
        if (scrollPosition < 0) scrollPosition = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the offset and scroll position are saved; the rows themselves are read again from
        // the database after recreation.
        outState.putInt(LIST_ELEMENTOS_INICIO, listOffset);
        outState.putInt("scroll_position", scrollPosition);
    }

    // -- Helper functions --

    /**
     * Inicializa las vistas del fragment
     */
    private void initViews(View rootView) {
        this.emptyText = rootView.findViewById(R.id.tvMainSinElementos);
        this.loadingProgress = rootView.findViewById(R.id.pbMainCargando);
        this.bottomProgress = rootView.findViewById(R.id.pbMainBottomCargando);
        ImageView logoImage = rootView.findViewById(R.id.imgLogo);
        this.appBar = rootView.findViewById(R.id.lytMainAppBar);
        this.buttonsLayout = rootView.findViewById(R.id.lytMainBotonera);
        this.periodLayout = rootView.findViewById(R.id.lytMainPeriodo);
        this.loadingLayout = rootView.findViewById(R.id.lytMainCargando);

        refreshLayout = rootView.findViewById(R.id.swRefreshLstMain);
        // The pull must travel 500 pixels before a refresh triggers.
        refreshLayout.setDistanceToTriggerSync(500);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe sends the same id as the sync button. The spinner is hidden after a
                // fixed 2.5 s, independent of when the sync finishes.
                Bundle paramArey = new Bundle();
                paramArey.putInt("id", R.id.menu_main_sincronizar);
                dispatchAction(paramArey);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 2500);
            }
        });

        // The primary logo file is tried first and the secondary one as a fallback. If neither
        // file exists, the image view keeps whatever the layout gives it.
        if (appSession.isCompanyLogo()) {
            String path_logo_principal = FileTools.getLogoPath(getContext(), false);
            String path_logo_secundario = FileTools.getLogoPath(getContext(), true);

            if (new File(path_logo_principal).exists()) {
                Picasso.get().load(new File(path_logo_principal)).into(logoImage);
            } else if (new File(path_logo_secundario).exists()) {
                Picasso.get().load(new File(path_logo_secundario)).into(logoImage);
            }

        } else {
            Picasso.get().load(R.drawable.img_app_logo);
        }

        // One button is added per granted permission, in a fixed order. That order decides which
        // buttons are dropped when the count exceeds the screen's maximum.
        final List<MainButton> iconos = new ArrayList<MainButton>();
        if (appSession.isPermAccessClients()) {
            iconos.add(new MainButton(R.drawable.ic_action_clients, getString(R.string.btnMainClientes), R.id.menu_main_clientes, "clientes"));
        }
        if (appSession.isPermAccessCatalog()) {
            iconos.add(new MainButton(R.drawable.ic_action_catalogo, getString(R.string.btnMainCatalogo), R.id.menu_main_catalogo, "catalogo"));
        }
        if (appSession.isPermAccessDocuments()) {
            iconos.add(new MainButton(R.drawable.ic_action_documentos, getString(R.string.btnMainDocumentos), R.id.menu_main_documentos, "documentos"));
        }
        if (appSession.isPermAccessIncidents()) {
            iconos.add(new MainButton(R.drawable.ic_action_incidencias, getString(R.string.btnMainIncidencias), R.id.menu_main_incidencias, "incidencias"));
        }
        if (appSession.isPermAccessOrders()) {
            iconos.add(new MainButton(R.drawable.ic_action_ordenes, getString(R.string.menu_navview_ordenes_trabajo), R.id.menu_main_orden_trabajo, "ordenes"));
        }
        if (appSession.isPermAccessPayments()) {
            iconos.add(new MainButton(R.drawable.ic_action_cobros, getString(R.string.btnMainCobros), R.id.menu_main_cobros, "cobros"));
        }
        if (appSession.isPermAccessRoutes()) {
            iconos.add(new MainButton(R.drawable.ic_action_rutas, getString(R.string.btnMainRutas), R.id.menu_main_rutas, "rutas"));
        }
        if (appSession.isPermAccessCargas()) {
            iconos.add(new MainButton(R.drawable.ic_action_cargas, getString(R.string.menu_navview_cargas), R.id.menu_main_cargas, "cargas"));
        }
        if (appSession.isPermAccessExpenses()) {
            iconos.add(new MainButton(R.drawable.ic_action_gastos, getString(R.string.menu_navview_gastos), R.id.menu_main_gastos, "gastos"));
        }
        // An odd count gets a sync button to make it even. Five granted permissions give 6
        // buttons, and zero stays zero.
        if (((iconos.size() % 2) != 0)) {
            iconos.add(new MainButton(R.drawable.ic_action_sincronizar, getString(R.string.menu_navview_sincronizar), R.id.menu_main_sincronizar, "sincronizacion"));
        }

        final RecyclerView recyclerAppGrid = rootView.findViewById(R.id.lstMainBotonera);

        int numColumnas = 0;
        int maxItems = 0;

        // Size class 22 allows up to 10 buttons and others allow 8, trimmed from the end. With all
        // nine permissions there are 10 buttons, and a size class other than 22 drops the sync and
        // expenses buttons to reach 8.
        if (ScreenTools.getScreenSizeClass(getActivity()) == 22) {
            maxItems = 10;
            if (iconos.size() > maxItems) {
                for (int p = iconos.size() - 1; p >= maxItems; p--) {
                    iconos.remove(p);
                }
            }
            // Orientation 12 puts every button in one row. Otherwise, more than 5 buttons are
            // split into two rows of size/2 columns; for example, 8 buttons give 4 columns by 2
            // rows. The count is even at this point, so no row is short.
            if (ScreenTools.getCurrentOrientationCode(getActivity()) == 12) {
                numColumnas = iconos.size();
            } else {
                if (iconos.size() > 5) {
                    numColumnas = iconos.size() / 2;
                } else {
                    numColumnas = iconos.size();
                }
            }
        } else {
            // Outside class 22 more than 4 buttons form two rows; for example, 6 buttons give 3
            // columns by 2 rows.
            maxItems = 8;
            if (iconos.size() > maxItems) {
                for (int p = iconos.size() - 1; p >= maxItems; p--) {
                    iconos.remove(p);
                }
            }
            if (iconos.size() > 4) {
                numColumnas = iconos.size() / 2;
            } else {
                numColumnas = iconos.size();
            }
        }

        // With no buttons the count is 0, and a span of 1 is used because GridLayoutManager
        // rejects spans below 1.
        recyclerAppGrid.setLayoutManager(new GridLayoutManager(getActivity(), numColumnas == 0 ? 1 : numColumnas));
        MainHeaderAdapter headerAdapter;

        headerAdapter = new MainHeaderAdapter(getActivity(), iconos);

        headerAdapter.setClickListener(new MainHeaderAdapter.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(View view, int position) {
                // A position with no item is ignored.
                MainButton item = headerAdapter.getItem(position);
                if (item != null) {
                    // Si el icono es sincronizar ejecutamos la animación del icono
                    if (item.getMenuId() == R.id.menu_main_sincronizar) {
                        // The sync button spins about its centre. repeatCount 2 gives three turns
                        // of 700 ms, about 2.1 s. The action is dispatched at once, not after the
                        // spin.
                        Animation rotation = new RotateAnimation(0F, 360F,
                                Animation.RELATIVE_TO_SELF, 0.5F,
                                Animation.RELATIVE_TO_SELF, 0.5F);
                        rotation.setInterpolator(new LinearInterpolator());
                        rotation.setRepeatCount(2);
                        rotation.setDuration(700L);
                        view.startAnimation(rotation);
                    }

                    Bundle paramArey = new Bundle();
                    paramArey.putInt("id", item.getMenuId());
                    dispatchAction(paramArey);
                }
            }
        });
        recyclerAppGrid.setAdapter(headerAdapter);

        // Obtiene una referencia a la lista que se mostrará en la pantalla principal
        recyclerView = rootView.findViewById(R.id.lstMain);
        // Rows with record type 0 are section rows whose header maps to the same menu id as the
        // matching shortcut button. Other rows carry record keys in their text fields, which are
        // parsed into intent extras; any header not listed does nothing.
        itemClickListener = new MainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                HistoryItem historyItem = historyAdapter.getItem(position);
                if (historyItem == null) {
                    return;
                }
                if (historyItem.getRecordType() == 0) {
                    switch (historyItem.getHeader()) {
                        case "GASTOS": {
                            Bundle params = new Bundle();
                            params.putInt("id", R.id.menu_main_gastos);
                            dispatchAction(params);
                            break;
                        }
                        case "CARGAS": {
                            Bundle params = new Bundle();
                            params.putInt("id", R.id.menu_main_cargas);
                            dispatchAction(params);
                            break;
                        }
                        case "DOCUMENTOS": {
                            Bundle params = new Bundle();
                            params.putInt("id", R.id.menu_main_documentos);
                            dispatchAction(params);
                            break;
                        }
                        case "INCIDENCIAS": {
                            Bundle params = new Bundle();
                            params.putInt("id", R.id.menu_main_incidencias);
                            dispatchAction(params);
                            break;
                        }
                        case "COBROS_PENDIENTES": {
                            Bundle params = new Bundle();
                            params.putInt("id", R.id.menu_main_cobros);
                            dispatchAction(params);
                            break;
                        }
                        case "ORDENES_TRABAJO": {
                            Bundle params = new Bundle();
                            params.putInt("id", R.id.menu_main_orden_trabajo);
                            dispatchAction(params);
                            break;
                        }
                    }
                } else {
                    // The barcode, description and footer fields used here must hold integer text
                    // or parseInt throws NumberFormatException. For loads and documents the unit
                    // must be non-empty, because its first character is the type.
                    switch (historyItem.getHeader()) {
                        case "INCIDENCIAS": {
                            // Incidents: the barcode goes to INC_CLIENTE, the description to
                            // INC_CANAL and the unit to INC_AUTONUM, in consultation-by-modify
                            // mode.
                            int paramYear = Integer.parseInt(historyItem.getBarcode());
                            int paramChannel = Integer.parseInt(historyItem.getDescription());
                            int paramIncidenceId = Integer.parseInt(historyItem.getUnit());

                            Intent paramArey = new Intent(getActivity(), ActIncidencia.class);
                            paramArey.putExtra("INC_ACCION", "incidencia_accion_modificar");
                            paramArey.putExtra("INC_CLIENTE", paramYear);
                            paramArey.putExtra("INC_CANAL", paramChannel);
                            paramArey.putExtra("INC_AUTONUM", paramIncidenceId);
                            startActivity(paramArey);
                            // Every detail screen opened from a row slides in from the right.
                            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            break;
                        }
                        case "GASTOS": {
                            // Expenses: the barcode, description and unit give the year, channel
                            // and number, opened in "gasto_consultar" mode.
                            int paramExpenseYear = Integer.parseInt(historyItem.getBarcode());
                            int paramChannel = Integer.parseInt(historyItem.getDescription());
                            int paramExpenseId = Integer.parseInt(historyItem.getUnit());

                            Intent paramArey = new Intent(getActivity(), ActGasto.class);
                            paramArey.putExtra("gasto_accion", "gasto_consultar");
                            paramArey.putExtra("gasto_ejercicio", paramExpenseYear);
                            paramArey.putExtra("gasto_canal", paramChannel);
                            paramArey.putExtra("gasto_autonum", paramExpenseId);
                            startActivity(paramArey);
                            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            break;
                        }
                        case "CARGAS": {
                            int paramYear = Integer.parseInt(historyItem.getBarcode());
                            int paramChannel = Integer.parseInt(historyItem.getDescription());
                            // Loads use four fields: barcode as year, description as channel, the
                            // first character of unit as type, and footer as number.
                            char paramType = historyItem.getUnit().charAt(0);
                            int paramNumber = Integer.parseInt(historyItem.getFooter());

                            Intent paramArey = new Intent(getActivity(), ActCarga.class);
                            paramArey.putExtra("carga_accion", "carga_accion_modificar");
                            paramArey.putExtra("CARGA_EJERCICIO", paramYear);
                            paramArey.putExtra("CARGA_CANAL", paramChannel);
                            paramArey.putExtra("CARGA_TIPO", paramType);
                            paramArey.putExtra("CARGA_NUMERO", paramNumber);
                            startActivity(paramArey);
                            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            break;
                        }
                        case "DOCUMENTOS": {
                            int paramDocYear = Integer.parseInt(historyItem.getBarcode());
                            int paramChannel = Integer.parseInt(historyItem.getDescription());
                            // Documents use the same four fields as loads, passed under the DOC_
                            // extra keys.
                            char paramDocType = historyItem.getUnit().charAt(0);
                            int paramDocNumber = Integer.parseInt(historyItem.getFooter());

                            Intent paramArey = new Intent(getActivity(), ActDocumento.class);
                            paramArey.putExtra("DOC_ACCION", "modificar");
                            paramArey.putExtra("DOC_EJERCICIO", paramDocYear);
                            paramArey.putExtra("DOC_NUMERO", paramDocNumber);
                            paramArey.putExtra("DOC_CANAL", paramChannel);
                            paramArey.putExtra("DOC_TIPO", paramDocType);
                            startActivity(paramArey);
                            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            break;
                        }
                        case "COBROS_PENDIENTES": {
                            // Pending charges use only two fields: barcode as client and
                            // description as code.
                            int paramChargeClient = Integer.parseInt(historyItem.getBarcode());
                            int paramChargeCode = Integer.parseInt(historyItem.getDescription());

                            Intent paramArey = new Intent(getActivity(), ActCobro.class);
                            paramArey.putExtra("COB_ACCION", "accion_cobro_pendiente");
                            paramArey.putExtra("COB_CLIENTE", paramChargeClient);
                            paramArey.putExtra("COB_AUTONUM", paramChargeCode);
                            startActivity(paramArey);
                            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            break;
                        }
                        case "ORDENES_TRABAJO": {
                            // Work orders use only the barcode, passed under "autonum_detalles".
                            int paramWorkYear = Integer.parseInt(historyItem.getBarcode());

                            Intent paramArey = new Intent(getActivity(), ActOrden.class);
                            paramArey.putExtra("ORDEN_TRABAJO_ACCION", "accion_orden_trabajo");
                            paramArey.putExtra("autonum_detalles", paramWorkYear);
                            startActivity(paramArey);
                            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            break;
                        }
                    }
                }
            }
        };
        // An empty adapter is attached immediately so the list has one before the first result.
        // The first load, started with resetList set, fills it through setItems.
        historyAdapter = new MainAdapter(getActivity(), new ArrayList<HistoryItem>());
        historyAdapter.setItemClickListener(itemClickListener);

        RecyclerView.OnScrollListener scrollListener;
        // Size class 22 with orientation 12 shows history in two columns, with header rows
        // spanning both; every other case uses a single column.
        if (ScreenTools.getScreenSizeClass(getActivity()) == 22 &&
                ScreenTools.getCurrentOrientationCode(getActivity()) == 12) {

            layoutManager = new GridLayoutManager(getActivity(), 2);

            GridLayoutManager.SpanSizeLookup myHistoryLayoutManager;
            myHistoryLayoutManager = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    if (historyAdapter.isHeader(i)) {
                        return layoutManager.getSpanCount();
                    }
                    return 1;
                }
            };
            layoutManager.setSpanSizeLookup(myHistoryLayoutManager);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 1);
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(historyAdapter);

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The value is -1 when nothing is laid out; the end test below still works because
                // children and total are then 0.
                int scrollY = 0;

                // Recupera la posición scroll del usuario en la pantalla
                scrollY = layoutManager.findFirstVisibleItemPosition();

                // Si el usuario ha llegado al final de la pagina
                boolean atEnd = (layoutManager.getChildCount() + scrollY) >= layoutManager.getItemCount();
                // The end test is visible children plus first visible position at least the total
                // count. For example, with 30 rows, first visible 24 and 6 children, 30 >= 30
                // requests rows 30 to 59. Paging requires no request in flight and a non-empty
                // previous page.
                if (atEnd && !loadingMore && hasMoreItems) {
                    // Carga mas elementos
                    listOffset += ELEMENTOS_POR_PAGINA;
                    // Muestra progreso para informar al usuario de que se va processar su solitud
                    bottomProgress.setVisibility(View.VISIBLE);
                    // Pone la variable en true para que no se solicite más datos y se evita que haya problemas
                    loadingMore = true;
                    // Pone la variable en true para que se añadan al final los nuevos datos
                    appendingPage = true;
                    // Solicita los datos adicionales
                    loadItems(false);
                }
                // Updated on every scroll so that loadItems and onPause have the latest position.
                scrollPosition = scrollY;
                if (scrollPosition == -1) {
                    scrollPosition = 0;
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Ejecuta la carga de los elementos
     *
     * @param withConfirm si se muestra el indicador de carga
     */
    private void loadItems(boolean withConfirm) {
        // Realiza la carga de datos (Se usara un Loader para no bloquear la app)
        Bundle bundle = new Bundle();
        // No row count is put here, so onCreateLoader uses 30, or offset plus 30 from zero when
        // resetList is set.
        bundle.putInt(LIST_ELEMENTOS_INICIO, listOffset);
        bundle.putInt("scroll_position", scrollPosition);
        bundle.putString(LIST_ORDEN, appSession.getMainOrder());
        // restartLoader replaces any loader with this id by a new one built from this bundle, so
        // the new offset and order take effect.
        LoaderManager.getInstance(this)
                .restartLoader(MAIN_LOADER_ID, bundle, this);
        // Muestra el indicador de carga
        if (withConfirm) {
            setLoading(true);
        }
        // Indica que el fragment ya esta actualizado
        needsReload = false;
    }

    /**
     * Recarga los elementos del historial
     */
    public void reloadItems() {
        // Sets resetList, then takes one of three paths. With no loader, initLoader runs with no
        // order, so the stored order applies. With a loader and needsReload set, loadItems(true)
        // restarts it. Otherwise onContentChanged makes a started loader query again with the
        // arguments it was built with.
        Loader loader;

        resetList = true;
        loader = LoaderManager.getInstance(this).getLoader(MAIN_LOADER_ID);

        if (loader != null) {
            if (needsReload) {
                loadItems(true);
            } else {
                loader.onContentChanged();
            }
        } else {
            Bundle params = new Bundle();
            params.putInt(LIST_ELEMENTOS_INICIO, listOffset);
            params.putInt("scroll_position", scrollPosition);
            LoaderManager.getInstance(this).initLoader(MAIN_LOADER_ID, params, this);
        }
    }

    private void setLoading(boolean flag) {
        // Showing the spinner hides the list. Hiding it shows the list but leaves the empty-text
        // visibility to onLoadFinished.
        loadingProgress.setVisibility(flag ? View.VISIBLE : View.GONE);
        loadingLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(flag ? View.GONE : View.VISIBLE);
        if (flag) {
            emptyText.setVisibility(View.GONE);
        }
    }

    // -- Communication with Activity --

    public void dispatchAction(Bundle paramArey) {
        // Does nothing between onDetach and the next onAttach.
        if (hostListener != null) {
            hostListener.onFragmentInteraction(paramArey);
        }
    }

    // -- Loader del historial --

    static class HistoryLoader extends AsyncTaskLoader<List<HistoryItem>> {
        /**
         * As a static nested class it holds no reference to the fragment. Offset, limit and order
         * are fixed at construction, so different arguments need a new loader.
         */
        private final int limit;
        private final int offset;
        private final Context context;
        private final String order;
        private final DatabaseFacade database;
        /**
         * Last delivered list. onStartLoading hands it back without querying, and it is cleared on
         * cancel and reset.
         */
        private List<HistoryItem> cachedResult;

        HistoryLoader(int offset, int limit, String order, Context context) {
            super(context);
            this.offset = offset;
            this.limit = limit;
            this.order = order;
            this.context = context;
            this.database = DatabaseFacade.getInstance(context);
        }

        @Override
        public void deliverResult(List<HistoryItem> data) {
            cachedResult = data;
            super.deliverResult(data);
        }

        @Override
        public List<HistoryItem> loadInBackground() {
            // Runs on the loader's background thread. The database is opened for this single
            // getHistory call and closed before the rows are returned.
            database.open();
            List<HistoryItem> resultList;
            // Obtenemos la lista del historial
            resultList = database.getHistory(offset, limit, order, context);
            // Cierra la base de datos
            database.close();

            return resultList;
        }

        @Override
        public void onCanceled(List<HistoryItem> data) {
            super.onCanceled(data);
            cachedResult = null;
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Pending work is cancelled before the cache is dropped, so a reset loader keeps no
            // rows.
            onStopLoading();
            cachedResult = null;
        }

        @Override
        protected void onStartLoading() {
            // A cached result is delivered again without touching the database; otherwise a new
            // background query starts.
            if (cachedResult != null)
                deliverResult(cachedResult);
            else
                forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Cancels an in-flight background query when the loader stops.
            cancelLoad();
        }
    }
}
