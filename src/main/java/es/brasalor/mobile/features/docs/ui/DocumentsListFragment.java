/*
 * Shows the document list in a RecyclerView, lets the user sort, filter and search it, and
 * forwards user actions to the host activity as Bundles tagged with a DOC_ACCION key. The fragment
 * reads filter values from saved state or launch arguments, turns them into typed query parameters
 * and hands them to the activity-scoped DocumentsViewModel. The ViewModel queries DatabaseFacade
 * on a background thread and posts the result to LiveData. The observer in loadDocuments fills the
 * adapter, toggles the empty message and the filter icon, reapplies any active search text and
 * hides the loading views. Call order matters: onAttach sets the listener, onCreate loads
 * settings, and onCreateView fills the filters before initViews starts the first load.
 */
package es.brasalor.mobile.features.docs.ui;

import app.dialog.MessageDialog;
import app.dialog.OptionListDialog;
import app.dialog.RadioSelectionDialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenTools;

import app.prefs.AppSettings;

import app.database.DatabaseFacade;

import app.listener.FragmentInteractionListener;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActCliente;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the adapter's click and long-click listener, the filter button's click listener and
 * the search box's query listener, so all of these callbacks share the adapter and filters fields.
 */
public class DocumentsListFragment extends Fragment implements
        DocumentAdapter.OnItemClickListener,
        DocumentAdapter.OnItemLongClickListener,
        View.OnClickListener,
        SearchView.OnQueryTextListener {

    /**
     * Host activity, set in onAttach; every outgoing action reaches it through dispatchAction.
     */
    private FragmentInteractionListener listener;
    /**
     * Settings store that holds the current sort field (fecha, importe or cliente) and direction
     * (ASC or DESC); it is assigned in onCreate, so views must not be built before that.
     */
    private AppSettings settings;

    // Lista
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    /**
     * Replaced on every loadDocuments call; search, item clicks and the observer all act on the
     * current instance.
     */
    private DocumentAdapter adapter;

    /**
     * Shown whenever a load is requested and hidden again only in the LiveData observer, so it
     * stays up until the background query posts a result.
     */
    private View loadingLayout;
    private ProgressBar progressBar;

    // Filtros y ordenes
    private RelativeLayout filterLayout;
    private TextView sortLabel;
    private ImageButton sortButton;
    private ImageButton filterButton;
    /**
     * Current filter values, keyed by the FILTRAR_* names plus FRG_DESDE. onCreateView always
     * replaces this with a new Bundle, and applyFilters may replace it or set it to null, in which
     * case the defaults '*', null and 0 are used.
     */
    private Bundle filters;

    // Scroll de la lista
    private DocumentsViewModel viewModel;
    /**
     * Created once in createScrollListener and kept, so that the same instance can be removed and
     * re-added when search starts and ends.
     */
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Last reported scroll direction; reset to true whenever tracking is disabled.
     */
    private boolean scrollingUp = true;
    /**
     * While false, the scroll listener sends nothing, even if it is still registered.
     */
    private boolean scrollTracking = true;

    // Busqueda
    private boolean searchActive;
    /**
     * Last text typed or submitted in the search box. It is reapplied to each freshly loaded list
     * while searchActive is true, and cleared when search ends.
     */
    private String searchQuery;

    /**
     * Tags the given Bundle in place with DOC_FRAGMENT so the activity can tell which fragment
     * sent it, then forwards it. The caller's Bundle is modified, not copied.
     */
    private void dispatchAction(Bundle args) {

        args.putString("DOC_FRAGMENT", "documentos_lista");

        // Notificar a la actividad
        if (listener != null) {
            // The listener is cleared in onDetach, so actions sent after that are dropped.
            listener.onFragmentInteraction(args);
        }
    }

    /**
     * Tareas de inicializacion de las vistas del formulario
     */
    private void initViews(View view) {

        // All view lookups happen first, because loadDocuments and the listeners set up below use
        // these fields.
        filterLayout = (RelativeLayout) view.findViewById(R.id.lytOrdenYFiltro);
        recyclerView = (RecyclerView) view.findViewById(R.id.lstUltimosDocumentos);
        progressBar = (ProgressBar) view.findViewById(R.id.pbCargando);
        loadingLayout = (View) view.findViewById(R.id.lytDocumentosCargando);
        emptyMessage = (TextView) view.findViewById(R.id.tvListSinElementos);

        sortLabel = (TextView) view.findViewById(R.id.tvSpnOrdenarPor);

        filterButton = (ImageButton) view.findViewById(R.id.btnFiltrar);
        sortButton = (ImageButton) view.findViewById(R.id.btnAscDesc);

        // Aplicar el ultimo orden de documentos
        if (settings.getDocumentsSort().equals("ASC")) {
            // ASC picks the sort_by_alpha icon and any other stored value picks the reversed one,
            // the same rule the sort button's toggle uses.
            sortButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha));
        }
        else {
            sortButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha_rev));
        }

        // Configurar el recyclerview
        GridLayoutManager columns = null;
        // Two columns only when the screen size class code is 22 and the orientation code is 12 at
        // the same time; any other combination gives a single column.
        if (ScreenTools.getScreenSizeClass(requireActivity()) == 22 &&
                ScreenTools.getCurrentOrientationCode(requireActivity()) == 12) {
            columns = new GridLayoutManager(requireActivity(), 2);
        }
        else {
            columns = new GridLayoutManager(requireActivity(), 1);
        }
        recyclerView.setLayoutManager(columns);

        // Carga el adaptador con los documentos
        loadDocuments();

        // Metodos para los elementos de la lista
        sortLabel.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               // The labels and values arrays are passed to the dialog together with the current
               // order from settings; onSortDialogResult acts only on results tagged
               // dialog_orden_documentos, the same tag used here.
               String[] optionList = getResources().getStringArray(R.array.orden_documentos);
               String[] valueList = getResources().getStringArray(R.array.orden_documentos_valores);

               // Convetir los arrays a ArrayList
               ArrayList<String> options = new ArrayList<String>(Arrays.asList(optionList));
               ArrayList<String> values = new ArrayList<String>(Arrays.asList(valueList));

               RadioSelectionDialog dialogInstance = RadioSelectionDialog.newInstance(
                       getString(R.string.label_orden_elementos),
                       null,
                       null,
                       "dialog_orden_documentos",
                       options,
                       values,
                       settings.getDocumentsOrder(),
                       null
               );
               dialogInstance.show(getParentFragmentManager(), "dialog_orden_documentos");
           }
        });

        // Only the three known order values set a label; any other stored value leaves the label
        // text as it comes from the layout.
        switch (settings.getDocumentsOrder()) {

            case "fecha":
                sortLabel.setText(getString(R.string.valor_orden_fecha_creacion));
                break;

            case "importe":
                sortLabel.setText(getString(R.string.valor_orden_importe));
                break;

            case "cliente":
                sortLabel.setText(getString(R.string.valor_orden_cliente));
                break;
        }

        // The fragment itself handles this click; see onClick.
        filterButton.setOnClickListener(this);

        // The same listener instance is kept in the field, so disableScrollTracking can remove
        // exactly this one.
        createScrollListener();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Builds the scroll listener that reports scroll direction to the activity as DOC_ACCION
     * scroll actions with a sentido value.
     */
    private void createScrollListener() {

        /**
         * Listener que informa a la actividad del sentido del scroll de la lista
         */
        scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Each onScrolled call sends one scroll action while tracking is on, so the
                // activity receives a stream of events rather than only direction changes.
                if (scrollTracking) {

                    // Only dy above 1 counts as downward. A dy of 5 sends sentido -1, while a dy
                    // of 1, 0 or any negative value sends sentido 1.
                    Bundle args = new Bundle();

                    // Desplazamiento hacia abajo
                    if (dy > 1) {

                        // scrollingUp records the last direction but does not gate sending; the
                        // action is sent in either case.
                        if (scrollingUp) {
                            scrollingUp = false;
                        }

                        args.putString("DOC_ACCION", "scroll");
                        args.putInt("sentido", -1);
                    }
                    // Desplazamiento hacia arriba
                    else {

                        if (!scrollingUp) {
                            scrollingUp = true;
                        }

                        args.putString("DOC_ACCION", "scroll");
                        args.putInt("sentido", 1);
                    }

                    dispatchAction(args);
                }
            }
        };
    }

    /**
     * Turns the filter Bundle into typed query values, attaches a new empty adapter and subscribes
     * to the ViewModel's list; the observer does the rest once data arrives.
     */
    private void loadDocuments() {

        char filterByType;
        String filterByPaymentState;
        String filterByDeliveryState;
        char filterByOrigin;
        Calendar filterByDateFrom;
        Calendar filterByDateTo;
        int filterByCustomer;

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);

        // A missing FILTRAR_TIPO or FILTRAR_ORIGEN reads as '*', a missing FILTRAR_CLIENTE as 0,
        // and the string filters as null, so an empty Bundle behaves like no filter at all.
        if (this.filters != null) {
            
            filterByType = this.filters.getChar("FILTRAR_TIPO", '*');
            filterByPaymentState = this.filters.getString("FILTRAR_ESTADO_COBRO");
            filterByDeliveryState = this.filters.getString("FILTRAR_ENTREGADO");
            filterByOrigin = this.filters.getChar("FILTRAR_ORIGEN", '*');
            filterByCustomer = this.filters.getInt("FILTRAR_CLIENTE");
            // Dates are kept as epoch milliseconds, and 0 means no bound, which becomes a null
            // Calendar. For example, FILTRAR_FECHA_DESDE 0 with FILTRAR_FECHA_HASTA set gives an
            // open start and a fixed end.
            long filterDateFrom = this.filters.getLong("FILTRAR_FECHA_DESDE", 0);
            long filterDateTo = this.filters.getLong("FILTRAR_FECHA_HASTA", 0);

            if (filterDateFrom != 0) {
                filterByDateFrom = Calendar.getInstance();
                filterByDateFrom.setTimeInMillis(filterDateFrom);
            }
            else {
                filterByDateFrom = null;
            }

            if (filterDateTo != 0) {
                filterByDateTo = Calendar.getInstance();
                filterByDateTo.setTimeInMillis(filterDateTo);
            }
            else {
                filterByDateTo = null;
            }
        }
        // Valores por defecto si no se aplican filtros
        else {

            filterByType = '*';
            filterByPaymentState = null;
            filterByDeliveryState = null;
            filterByOrigin = '*';
            filterByCustomer = 0;
            filterByDateFrom = null;
            filterByDateTo = null;
        }

        // The adapter starts empty and is filled by the observer below.
        adapter = new DocumentAdapter(requireActivity(), new ArrayList<DocumentAdapter.Document>(), true);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);

        recyclerView.setAdapter(adapter);

        // The ViewModel is scoped to the activity, so it and its loaded list outlive this
        // fragment's view. getDocuments applies these filters and starts a load only on its first
        // call. Later calls return the existing LiveData and ignore the values passed here.
        viewModel = (DocumentsViewModel) new ViewModelProvider(requireActivity()).get(DocumentsViewModel.class);
        viewModel.getDocuments(
                requireContext(),
                filterByType,
                filterByPaymentState,
                filterByDeliveryState,
                filterByOrigin,
                filterByDateFrom,
                filterByDateTo,
                filterByCustomer,
                settings.getDocumentsOrder(),
                settings.getDocumentsSort()
        ).observe(getViewLifecycleOwner(), new Observer<List<DocumentAdapter.Document>>() {
            // LiveData delivers the last posted list to a newly registered observer, so a
            // recreated view gets the previous result without waiting for a new query.
            @Override
            public void onChanged(List<DocumentAdapter.Document> documents) {

                // The whole data set is replaced, so the entire list is redrawn.
                adapter.setDocuments(documents);
                adapter.notifyDataSetChanged();

                // Mostrar mensaje de que no hay datos
                if (documents.size() > 0) {
                    emptyMessage.setVisibility(View.GONE);
                }
                else {
                    emptyMessage.setVisibility(View.VISIBLE);
                }

                // Ajustar correctamente el icono del boton de filtrar
                if (DocumentsListFragment.this.filters != null) {

                    // The icon is neutral only for the default filter set: type and origin '*', no
                    // payment or delivery state, and date type 1anyo.
                    char type = DocumentsListFragment.this.filters.getChar("FILTRAR_TIPO", '*');
                    String status = DocumentsListFragment.this.filters.getString("FILTRAR_ESTADO_COBRO", null);
                    String delivered = DocumentsListFragment.this.filters.getString("FILTRAR_ENTREGADO", null);
                    char source = DocumentsListFragment.this.filters.getChar("FILTRAR_ORIGEN", '*');
                    String dateType = DocumentsListFragment.this.filters.getString("FILTRAR_FECHA_TIPO", null);
                    int customerId = DocumentsListFragment.this.filters.getInt("FILTRAR_CLIENTE", 0);

                    String source_cliente = DocumentsListFragment.this.filters.getString("FRG_DESDE");

                    // When FRG_DESDE names ActCliente, FILTRAR_CLIENTE is not checked; elsewhere
                    // customerId must also be 0. Example: all defaults but FILTRAR_CLIENTE 7 shows
                    // the selected icon when opened elsewhere, and the neutral icon when opened
                    // from the client screen.
                    if (source_cliente != null && source_cliente.equals(ActCliente.class.getSimpleName())) {

                        // Cambiar el icono del boton de filtro
                        if (type == '*' && status == null && delivered == null && source == '*' && dateType != null && dateType.equals("1anyo")) {
                            filterButton.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_action_filtrar));
                        }
                        else {
                            filterButton.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_action_filtrar_selected));
                        }
                    }
                    else {

                        // Cambiar el icono del boton de filtro
                        if (type == '*' && status == null && delivered == null && source == '*' && dateType != null && dateType.equals("1anyo") && customerId == 0) {
                            filterButton.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_action_filtrar));
                        }
                        else {
                            filterButton.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_action_filtrar_selected));
                        }
                    }
                }

                // Volver a aplicar el filtrado si se estaba haciendo una busqueda
                if (searchActive && searchQuery != null) {
                    // Limpiar el filtro del adaptador primero
                    adapter.restoreDocuments();
                    // searchQuery survives reloads, so after a sort or filter change the visible
                    // results stay narrowed to the same text.
                    adapter.getFilter().filter(searchQuery);
                }

                // This is the only place the loading views are hidden, after data has arrived.
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Changes only the sort field in the ViewModel and queues a reload; the filters and direction
     * stay as the ViewModel last stored them.
     */
    private void refreshSortField() {

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
        if (viewModel != null) viewModel.updateSortField(requireContext(), settings.getDocumentsOrder());
    }

    /**
     * Changes only the sort direction in the ViewModel and queues a reload; the filters and sort
     * field are kept.
     */
    private void refreshSortDirection() {

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
        if (viewModel != null) viewModel.updateSortDirection(requireContext(), settings.getDocumentsSort());
    }

    /**
     * Re-adds the stored listener and resumes sending scroll actions.
     */
    private void enableScrollTracking() {
        if (recyclerView != null) recyclerView.addOnScrollListener(scrollListener);
        scrollTracking = true;
    }

    /**
     * Removes the listener, stops sending, and marks the direction as up, so the next tracking
     * session starts from that state.
     */
    private void disableScrollTracking() {
        if (recyclerView != null) recyclerView.removeOnScrollListener(scrollListener);
        scrollTracking = false;

        // Resetear la posicion de las vistas
        if (!scrollingUp) {
            scrollingUp = true;
        }
    }

    /**
     * Reloads with the filters and sort the ViewModel already holds; the observer hides the
     * loading views when the list arrives.
     */
    public void refreshDocuments() {

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
        if (viewModel != null) viewModel.startLoading(requireContext());
    }


    /**
     * Para aplicar el orden seleccionado
     */
    protected void onSortDialogResult(String dialog, String selection, String extra) {

        // Results from other dialogs are ignored. A selection outside the three known values
        // changes neither the label nor the setting, but still reloads with the stored order.
        if (dialog.equals("dialog_orden_documentos")) {

            switch (selection) {

                case "fecha":
                    sortLabel.setText(getString(R.string.valor_orden_fecha_creacion));
                    settings.setDocumentsOrder("fecha");
                    break;

                case "importe":
                    sortLabel.setText(getString(R.string.valor_orden_importe));
                    settings.setDocumentsOrder("importe");
                    break;

                case "cliente":
                    sortLabel.setText(getString(R.string.valor_orden_cliente));
                    settings.setDocumentsOrder("cliente");
                    break;
            }

            // Refrescar el listado con los nuevos ordenes
            refreshSortField();
        }
    }

    /**
     * Metodos para la busqueda en el adaptador
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Unlike onQueryTextChange, this filters the adapter's current contents without restoring
        // the full list first. Returning false leaves SearchView's default submit handling in
        // place.
        adapter.getFilter().filter(query);
        searchQuery = query;

        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {

        // Limpiar el filtro del adaptador primero
        adapter.restoreDocuments();
        // This runs on every text change, so each query starts from the full list. Typing ab after
        // a filters all documents by ab, not the earlier a results.
        adapter.getFilter().filter(query);
        searchQuery = query;

        // Returning false lets SearchView take its default action for the change.
        return false;
    }

    /**
     * Always stores the new filters. With reloadListData false, they are only kept for the filter
     * icon check, onClick and onSaveInstanceState. Passing null makes a reload use the defaults.
     */
    public void applyFilters(Bundle filters, boolean reloadListData) {

        this.filters = filters;

        /**
         * Refrescar la lista solo si se indica.
         */
        if (reloadListData) {

            char filterByType;
            String filterByPaymentState;
            String filterByDeliveryState;
            char filterByOrigin;
            Calendar filterByDateFrom;
            Calendar filterByDateTo;
            int filterByCustomer;

            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);

            if (this.filters != null) {

                filterByType = this.filters.getChar("FILTRAR_TIPO", '*');
                filterByPaymentState = this.filters.getString("FILTRAR_ESTADO_COBRO");
                filterByDeliveryState = this.filters.getString("FILTRAR_ENTREGADO");
                filterByOrigin = this.filters.getChar("FILTRAR_ORIGEN", '*');
                filterByCustomer = this.filters.getInt("FILTRAR_CLIENTE");
                long filterDateFrom = this.filters.getLong("FILTRAR_FECHA_DESDE", 0);
                long filterDateTo = this.filters.getLong("FILTRAR_FECHA_HASTA", 0);

                if (filterDateFrom != 0) {
                    filterByDateFrom = Calendar.getInstance();
                    filterByDateFrom.setTimeInMillis(filterDateFrom);
                } else {
                    filterByDateFrom = null;
                }

                if (filterDateTo != 0) {
                    filterByDateTo = Calendar.getInstance();
                    filterByDateTo.setTimeInMillis(filterDateTo);
                } else {
                    filterByDateTo = null;
                }
            }
            // Valores por defecto si no se aplican filtros
            else {

                filterByType = '*';
                filterByPaymentState = null;
                filterByDeliveryState = null;
                filterByOrigin = '*';
                filterByCustomer = 0;
                filterByDateFrom = null;
                filterByDateTo = null;
            }

            // Skipped while viewModel is null, that is before loadDocuments has run; the filters
            // are still kept in the field. The current sort settings are passed as well, so the
            // reload reflects them.
            if (viewModel != null) viewModel.updateFilters(
                    requireContext(),
                    filterByType,
                    filterByPaymentState,
                    filterByDeliveryState,
                    filterByOrigin,
                    filterByDateFrom,
                    filterByDateTo,
                    filterByCustomer,
                    settings.getDocumentsOrder(),
                    settings.getDocumentsSort()
            );
        }
    }

    /**
     * While searching, scroll actions stop; leaving search clears the stored query so that later
     * reloads no longer reapply it.
     */
    public void setSearchActive(boolean searchActive) {

        this.searchActive = searchActive;

        if (searchActive) {
            disableScrollTracking();
        }
        else {
            this.searchQuery = null;
            enableScrollTracking();
        }
    }

    /**
     * Throws a RuntimeException when the host does not implement FragmentInteractionListener,
     * since every action goes through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Inicializar el listener
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs before onCreateView, so settings is ready when initViews reads the sort order and
     * direction.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Acceso al almacen de configuracion
        settings = AppSettings.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_documentos_lista, container, false);

        // Para aplicar los filtros de los documentos
        this.filters = new Bundle();

        // Restablecer el estado de los datos de la actividad
        if (savedInstanceState != null) {
            // Saved state takes priority over launch arguments, so filters changed by the user
            // survive recreation. Both paths copy the same ten keys with the same defaults.
            this.filters.putChar("FILTRAR_TIPO", savedInstanceState.getChar("FILTRAR_TIPO", '*'));
            this.filters.putString("FILTRAR_ESTADO_COBRO", savedInstanceState.getString("FILTRAR_ESTADO_COBRO", null));
            this.filters.putString("FILTRAR_ENTREGADO", savedInstanceState.getString("FILTRAR_ENTREGADO", null));
            this.filters.putChar("FILTRAR_ORIGEN", savedInstanceState.getChar("FILTRAR_ORIGEN", '*'));
            this.filters.putLong("FILTRAR_FECHA", savedInstanceState.getLong("FILTRAR_FECHA", 0));
            this.filters.putString("FILTRAR_FECHA_TIPO", savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));
            this.filters.putLong("FILTRAR_FECHA_DESDE", savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0));
            this.filters.putLong("FILTRAR_FECHA_HASTA", savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0));
            this.filters.putInt("FILTRAR_CLIENTE", savedInstanceState.getInt("FILTRAR_CLIENTE", 0));
            this.filters.putString("FRG_DESDE", savedInstanceState.getString("FRG_DESDE", null));
        }
        else if (getArguments() != null) {
            this.filters.putChar("FILTRAR_TIPO", getArguments().getChar("FILTRAR_TIPO", '*'));
            this.filters.putString("FILTRAR_ESTADO_COBRO", getArguments().getString("FILTRAR_ESTADO_COBRO", null));
            this.filters.putString("FILTRAR_ENTREGADO", getArguments().getString("FILTRAR_ENTREGADO", null));
            this.filters.putChar("FILTRAR_ORIGEN", getArguments().getChar("FILTRAR_ORIGEN", '*'));
            this.filters.putLong("FILTRAR_FECHA", getArguments().getLong("FILTRAR_FECHA", 0));
            this.filters.putString("FILTRAR_FECHA_TIPO", getArguments().getString("FILTRAR_FECHA_TIPO", null));
            this.filters.putLong("FILTRAR_FECHA_DESDE", getArguments().getLong("FILTRAR_FECHA_DESDE", 0));
            this.filters.putLong("FILTRAR_FECHA_HASTA", getArguments().getLong("FILTRAR_FECHA_HASTA", 0));
            this.filters.putInt("FILTRAR_CLIENTE", getArguments().getInt("FILTRAR_CLIENTE", 0));
            this.filters.putString("FRG_DESDE", getArguments().getString("FRG_DESDE", null));
        }

        // initViews starts the first load, so filters must be filled before this call. With no
        // saved state and no arguments, the Bundle stays empty and every getter falls back to its
        // default.
        initViews(view);

        // Si se accede desde el fragmento de clientes ocultar el boton de filtro, cambiar el color de la barra superior y avisar a la actividad
        if (filters != null) {

           // The match is on ActCliente's simple class name stored under FRG_DESDE. The filter
           // button is hidden only when filterLayout was found, while the tabhost action with
           // ENABLED true is sent regardless.
           String source_cliente = filters.getString("FRG_DESDE");
           if (source_cliente != null && source_cliente.equals(ActCliente.class.getSimpleName())) {

               if (filterLayout != null) {
                   filterLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.secondary_actionbar_background));
                   filterButton.setVisibility(View.GONE);
               }

               Bundle args = new Bundle();
               args.putString("DOC_ACCION", "tabhost");
               args.putBoolean("ENABLED", true);
               dispatchAction(args);
           }
        }

        /**
         * Cambiar el aspecto del boton cuando es seleccionado
         */
        sortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips the stored direction and shows the icon for the new one: from ASC it
                // stores DESC with the reversed icon, and any other value becomes ASC.
                if (settings.getDocumentsSort().equals("ASC")) {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha_rev));
                    settings.setDocumentsSort("DESC");
                }
                else {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha));
                    settings.setDocumentsSort("ASC");
                }

                settings.resetPreferences();

                // Refrescar el listado de documentos con el nuevo orden
                refreshSortDirection();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Sends a modificar action identified by year, number, series and type. Any exception while
     * reading the item is printed and the click is dropped.
     */
    @Override
    public void onItemClick(View view, int position) {

        // Obtiene el item en base a la posicion proporcionada
        try {
            DocumentAdapter.Document currentItem = adapter.getItem(position);

            Bundle args = new Bundle();
            args.putString("DOC_ACCION", "modificar");
            args.putInt("DOC_EJERCICIO", currentItem.getYear());
            args.putInt("DOC_NUMERO", currentItem.getNumber());
            args.putInt("DOC_CANAL", currentItem.getSeries());
            args.putChar("DOC_TIPO", currentItem.getType());

            dispatchAction(args);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

        // A null item is simply ignored, with no exception handling around the lookup, unlike
        // onItemClick.
        final DocumentAdapter.Document currentItem = adapter.getItem(position);

        if (currentItem != null) {

            final Bundle args = new Bundle();
            args.putInt("DOC_EJERCICIO", currentItem.getYear());
            args.putInt("DOC_NUMERO", currentItem.getNumber());
            args.putInt("DOC_CANAL", currentItem.getSeries());
            args.putChar("DOC_TIPO", currentItem.getType());

            // Solo muestra el menu si el documento no esta bloqueado
            DatabaseFacade database = DatabaseFacade.getInstance(requireContext());
            // The database is opened only for the lock check and closed right after; a locked
            // document gets no menu at all.
            database.open();
            boolean locked = database.isDocumentLocked(currentItem.getYear(), currentItem.getNumber(), currentItem.getSeries(), currentItem.getType());
            database.close();
            if (!locked) {

                String[] menuOptions;
                // Status values 2, 3 and 4 select the opciones_documento menu, and any other
                // status selects opciones_documento_duplicar; the handler below reacts by position
                // only.
                if (currentItem.getStatus() == 2 || currentItem.getStatus() == 3 || currentItem.getStatus() == 4) {
                    menuOptions = getResources().getStringArray(R.array.opciones_documento);
                }
                else {
                    menuOptions = getResources().getStringArray(R.array.opciones_documento_duplicar);
                }

                OptionListDialog dialogInstance = OptionListDialog.newInstance(
                        currentItem.getDisplayId(),
                        "dialog_seleccion_documento",
                        menuOptions,
                        null
                );
                dialogInstance.setListener(new OptionListDialog.OptionListener() {

                    @Override
                    public void onOptionSelected(String tag, int position, String value, String label, String extra) {

                        // Position 0 asks to confirm a duplicar action and position 1 an abonar
                        // action; any other position does nothing.
                        switch (position) {

                            case 0:

                                // args carries the document key into the dialog. The Bundle handed
                                // back to onPositive gets the action name added before it is
                                // dispatched, so choosing no sends nothing.
                                MessageDialog dialogInstance = MessageDialog.newInstance(
                                        String.format(getString(R.string.dialog_documento_duplicar_titulo), currentItem.getDisplayId()),
                                        String.format(getString(R.string.dialog_documento_duplicar_mensaje), currentItem.getTypeName(requireContext()), currentItem.getDisplayId()),
                                        getString(R.string.boton_si),
                                        getString(R.string.boton_no),
                                        null,
                                        args,
                                        "dialog_documento_duplicar"
                                );

                                dialogInstance.setListener(new MessageDialog.ButtonListener() {

                                    @Override
                                    public void onPositive(String tag, Bundle bundle) {

                                        bundle.putString("DOC_ACCION", "duplicar");

                                        dispatchAction(bundle);
                                    }

                                    @Override
                                    public void onNeutral(String tag, Bundle bundle) {}

                                    @Override
                                    public void onNegative(String tag, Bundle bundle) {}
                                });

                                dialogInstance.show(requireActivity().getSupportFragmentManager(), "dialog_documento_duplicar");
                                break;


                            case 1:

                                dialogInstance = MessageDialog.newInstance(
                                        String.format(getString(R.string.dialog_documento_abonar_titulo), currentItem.getDisplayId()),
                                        String.format(getString(R.string.dialog_documento_abonar_mensaje), currentItem.getTypeName(requireContext()), currentItem.getDisplayId()),
                                        getString(R.string.boton_si),
                                        getString(R.string.boton_no),
                                        null,
                                        args,
                                        "dialog_documento_abonar"
                                );
                                dialogInstance.setListener(new MessageDialog.ButtonListener() {
                                    @Override
                                    public void onPositive(String tag, Bundle bundle) {

                                        bundle.putString("DOC_ACCION", "abonar");

                                        dispatchAction(bundle);
                                    }

                                    @Override
                                    public void onNeutral(String tag, Bundle bundle) {}

                                    @Override
                                    public void onNegative(String tag, Bundle bundle) {}
                                });
                                dialogInstance.show(requireActivity().getSupportFragmentManager(), "dialog_documento_abonar");
                                break;
                        }
                    }
                });
                // The menu and both confirmation dialogs are all shown through the activity's
                // fragment manager.
                dialogInstance.show(requireActivity().getSupportFragmentManager(), "dialog_documento_menu");
            }
        }
    }

    /**
     * Writes the same keys that onCreateView reads back, so filter state survives recreation;
     * nothing is saved when filters is null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Guardar las ultimas opciones de filtrado que se han utilizado
        if (this.filters != null) {
            outState.putChar("FILTRAR_TIPO", filters.getChar("FILTRAR_TIPO", '*'));
            outState.putString("FILTRAR_ESTADO_COBRO", filters.getString("FILTRAR_ESTADO_COBRO"));
            outState.putString("FILTRAR_ENTREGADO", filters.getString("FILTRAR_ENTREGADO"));
            outState.putChar("FILTRAR_ORIGEN", filters.getChar("FILTRAR_ORIGEN", '*'));
            outState.putLong("FILTRAR_FECHA", filters.getLong("FILTRAR_FECHA"));
            outState.putLong("FILTRAR_FECHA_DESDE", filters.getLong("FILTRAR_FECHA_DESDE"));
            outState.putLong("FILTRAR_FECHA_HASTA", filters.getLong("FILTRAR_FECHA_HASTA"));
            outState.putString("FILTRAR_FECHA_TIPO", filters.getString("FILTRAR_FECHA_TIPO", null));
            outState.putInt("FILTRAR_CLIENTE", filters.getInt("FILTRAR_CLIENTE"));
            outState.putString("FRG_DESDE", filters.getString("FRG_DESDE", null));

        }
    }

    @Override
    public void onClick(View view) {

        // The current filters Bundle itself is sent, not a copy, so DOC_ACCION and DOC_FRAGMENT
        // are also left inside filters. When filters is null, an empty Bundle carries only the
        // action.
        if (view.getId() == R.id.btnFiltrar) {

            // Creacion del bundle para enviar los filtros
            Bundle args = null;

            // Si se aplican los filtros
            if (this.filters != null) {
                args = this.filters;
            }
            // Si no hay un valor previo
            else {
                args = new Bundle();
            }

            args.putString("DOC_ACCION", "filtro");

            /**
             * Informar a la actividad padre
             */
            dispatchAction(args);
        }
    }


    /**
     * ViewModel que conserva los documentos cargados y los filtros y
     * ordenes aplicados, cargando los datos en un hilo aparte.
     */
    public static class DocumentsViewModel extends ViewModel {

        /**
         * Created lazily by the first getDocuments call. loadDocuments posts into it, so it must
         * exist before any load runs.
         */
        private MutableLiveData<List<DocumentAdapter.Document>> documents;

        /**
         * A single executor shared by every startLoading call and shut down in onCleared.
         */
        private final ExecutorService loader = Executors.newSingleThreadExecutor();

        // Filtros
        private char documentType;
        /**
         * These query parameters are overwritten by setFilters and the two sort updaters, and each
         * load reads them when it runs.
         */
        private String paymentState;
        private String deliveryState;
        private char origin;
        private Calendar dateFrom;
        private Calendar dateTo;
        private int clientId;

        // Ordenes
        private String sortField;
        private String sortDirection;

        /**
         * Runs on the loader thread. postValue hands the list to the main thread, and if several
         * posts arrive before it runs, observers see only the newest one.
         */
        private void loadDocuments(Context context) {

            DatabaseFacade database = DatabaseFacade.getInstance(context);
            database.open();
            List<DocumentAdapter.Document> data = database.queryDocuments(
                    sortField,
                    sortDirection,
                    documentType,
                    paymentState,
                    deliveryState,
                    origin,
                    dateFrom,
                    dateTo,
                    clientId,
                    -1,
                    null,
                    null,
                    false
            );
            database.close();

            // Devolver los documentos al observador
            documents.postValue(data);
        }

        /**
         * Replaces every filter and both sort keys at once.
         */
        private void setFilters(
                char type,
                String paymentState,
                String deliveryState,
                char origin,
                Calendar dateFrom,
                Calendar dateTo,
                int clientId,
                String orderBy,
                String sortDirection
        ) {
            this.documentType = type;
            this.paymentState = paymentState;
            this.deliveryState = deliveryState;
            this.origin = origin;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.clientId = clientId;
            this.sortField = orderBy;
            this.sortDirection = sortDirection;
        }

        /**
         * Loads run one after another on a single background thread, so the last requested load
         * is the one that sets the list.
         */
        public void startLoading(Context context) {

            // Lanzar el hilo de ejecucion con la carga de datos.
            loader.execute(() -> loadDocuments(context));
        }

        /**
         * Stops the executor from accepting new tasks when the ViewModel is discarded; an already
         * queued load still runs.
         */
        @Override
        protected void onCleared() {
            super.onCleared();
            loader.shutdown();
        }

        /**
         * The parameters matter only on the first call, which creates the LiveData, stores them
         * and starts a load. After that the same LiveData is returned and the arguments are
         * ignored.
         */
        public LiveData<List<DocumentAdapter.Document>> getDocuments(
                Context context, char type,
                String paymentState,
                String deliveryState,
                char origin,
                Calendar dateFrom,
                Calendar dateTo,
                int clientId,
                String orderBy,
                String sortDirection
        ) {

            if (documents == null) {

                documents = new MutableLiveData<List<DocumentAdapter.Document>>();

                // Cargar los filtros proporcionados
                setFilters(type, paymentState, deliveryState, origin, dateFrom, dateTo, clientId, orderBy, sortDirection);

                // Carga los datos la primera vez
                startLoading(context);
            }

            return documents;
        }

        /**
         * Replaces all parameters and queues a new load. The result reaches the existing LiveData,
         * so current observers receive it.
         */
        public void updateFilters(
                Context context,
                char type,
                String paymentState,
                String deliveryState,
                char origin,
                Calendar dateFrom,
                Calendar dateTo,
                int clientId,
                String orderBy,
                String sortDirection
        ) {

            // Cargar los nuevos filtros
            setFilters(type, paymentState, deliveryState, origin, dateFrom, dateTo, clientId, orderBy, sortDirection);
            startLoading(context);
        }

        /**
         * Keeps every filter and the direction; for example, switching to importe reloads the same
         * filtered set ordered by importe.
         */
        public void updateSortField(Context context, String sortField) {

            this.sortField = sortField;
            startLoading(context);
        }

        /**
         * Keeps every filter and the sort field; for example, going from ASC to DESC reloads the
         * same set in reverse order.
         */
        public void updateSortDirection(Context context, String sortDirection) {

            this.sortDirection = sortDirection;
            startLoading(context);
        }
    }
}
