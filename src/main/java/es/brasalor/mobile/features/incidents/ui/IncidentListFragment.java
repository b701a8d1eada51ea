/*
 * Shows a list of incidences in a RecyclerView and lets the user sort, filter and text-search it,
 * while it reports clicks, scrolls and filter requests to the host activity as Bundles. Filter
 * values live in filterBundle, which onViewCreated restores from saved state or takes from the
 * fragment arguments, onSaveInstanceState saves again, and setFilters replaces. Sort field and
 * direction are read from and written to AppSettings. All loading goes through the activity-scoped
 * IncidentListViewModel, which snapshots the current sort and filter values, queries
 * DatabaseFacade on a background thread and posts the list to one LiveData that the fragment
 * observes. settings must be set in onCreate and listener in onAttach before the view is bound.
 */
package es.brasalor.mobile.features.incidents.ui;

import app.database.DatabaseFacade;
import app.dialog.RadioSelectionDialog;
import app.incidence.Incidence;
import app.prefs.AppSettings;
import app.listener.FragmentInteractionListener;
import app.util.LocaleUtils;
import app.util.ScreenTools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActCliente;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the SearchView query listener; text search goes through the adapter's filter, not
 * through the view model query that applies filterBundle.
 */
public class IncidentListFragment extends Fragment implements SearchView.OnQueryTextListener {

    private IncidenciaAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Current filter values under FILTRAR_TIPO, FILTRAR_FECHA_TIPO, FILTRAR_FECHA_DESDE,
     * FILTRAR_FECHA_HASTA, FILTRAR_CLIENTE and FRG_DESDE; it can become null through setFilters,
     * so every read checks for null and falls back to '*', 0 or null.
     */
    private Bundle filterBundle;
    private AppSettings settings;
    private ImageButton sortButton;
    private ImageButton filterButton;
    private TextView orderText;
    private TextView emptyText;
    private ProgressBar progressBar;
    /**
     * Last search text, saved under BUSQUEDA so that it survives recreation and can be applied
     * again when filterOnLoad is set.
     */
    private String searchQuery;
    /**
     * When true, each list delivery runs the saved search text again over the new items.
     */
    private boolean filterOnLoad;
    /**
     * Taken from the activity's ViewModelProvider in loadIncidents, so it outlives this fragment's
     * view; the sort and reload methods use it and need the view to have been created first.
     */
    private IncidentListViewModel viewModel;
    /**
     * Host activity, set in onAttach and cleared in onDetach; notifyListener drops messages while
     * it is null.
     */
    private FragmentInteractionListener listener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // lytOrdenYFiltro is the only view that bindViews allows to be missing from this layout.
        return inflater.inflate(R.layout.fragment_incidencias_lista, container, false);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle tempBundle;

        //Se comprueba si la vista ya existe y los filtros se han definido.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("FILTROS", false)) {
            // Saved state without the FILTROS flag holds no filters, so the arguments are used
            // instead; a null savedInstanceState also leaves tempBundle null and takes the same
            // path.
            tempBundle = null;
        } else {
            tempBundle = savedInstanceState;
        }

        //Comprobar si existe una instancia previa del fragmento. Si no existe se carga la configuración inicial definida en el argumento.
        filterBundle = new Bundle();
        // Each key is copied on its own with a default, so a missing key gives '*' for the type, 0
        // for the dates and the client, and null for the strings; with neither saved state nor
        // arguments, filterBundle stays empty and the same defaults apply later.
        if (tempBundle != null) {
            filterBundle.putChar("FILTRAR_TIPO", tempBundle.getChar("FILTRAR_TIPO", '*'));
            filterBundle.putString("FILTRAR_FECHA_TIPO", tempBundle.getString("FILTRAR_FECHA_TIPO", null));
            filterBundle.putLong("FILTRAR_FECHA_DESDE", tempBundle.getLong("FILTRAR_FECHA_DESDE", 0));
            filterBundle.putLong("FILTRAR_FECHA_HASTA", tempBundle.getLong("FILTRAR_FECHA_HASTA", 0));
            filterBundle.putInt("FILTRAR_CLIENTE", tempBundle.getInt("FILTRAR_CLIENTE", 0));
            filterBundle.putString("FRG_DESDE", tempBundle.getString("FRG_DESDE", null));
            // The search text is restored only from saved state, never from the arguments.
            searchQuery = tempBundle.getString("BUSQUEDA");
        } else if (getArguments() != null) {
            filterBundle.putChar("FILTRAR_TIPO", getArguments().getChar("FILTRAR_TIPO", '*'));
            filterBundle.putString("FILTRAR_FECHA_TIPO", getArguments().getString("FILTRAR_FECHA_TIPO", null));
            filterBundle.putLong("FILTRAR_FECHA_DESDE", getArguments().getLong("FILTRAR_FECHA_DESDE", 0));
            filterBundle.putLong("FILTRAR_FECHA_HASTA", getArguments().getLong("FILTRAR_FECHA_HASTA", 0));
            filterBundle.putInt("FILTRAR_CLIENTE", getArguments().getInt("FILTRAR_CLIENTE", 0));
            filterBundle.putString("FRG_DESDE", getArguments().getString("FRG_DESDE", null));
        }

        // bindViews needs filterBundle and settings ready, and it ends by starting the first load.
        bindViews(view);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any stored value other than ASC counts as descending and is switched to ASC. The
                // icon shows the new direction, and the list jumps to the top before the view
                // model reloads with it.
                if (settings.getIncidentsSort().equals("ASC")) {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha_rev));
                    settings.setIncidentsSort("DESC");
                } else {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha));
                    settings.setIncidentsSort("ASC");
                }
                settings.resetPreferences();
                recyclerView.scrollToPosition(0);
                sortByDirection(settings.getIncidentsSort());
            }
        });
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The search text is saved even when there are no filters.
        outState.putString("BUSQUEDA", searchQuery);
        if (filterBundle != null) {
            outState.putChar("FILTRAR_TIPO", filterBundle.getChar("FILTRAR_TIPO", '*'));
            outState.putString("FILTRAR_FECHA_TIPO", filterBundle.getString("FILTRAR_FECHA_TIPO", null));
            outState.putLong("FILTRAR_FECHA_DESDE", filterBundle.getLong("FILTRAR_FECHA_DESDE", 0));
            outState.putLong("FILTRAR_FECHA_HASTA", filterBundle.getLong("FILTRAR_FECHA_HASTA", 0));
            outState.putInt("FILTRAR_CLIENTE", filterBundle.getInt("FILTRAR_CLIENTE", 0));
            outState.putString("FRG_DESDE", filterBundle.getString("FRG_DESDE", null));
            // Marks the state so that onViewCreated takes the filters from it; without the flag, a
            // restored fragment would fall back to its original arguments.
            outState.putBoolean("FILTROS", true);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that arrive after detach are then ignored by notifyListener.
        listener = null;
    }


    //ENLACE DE VISTAS

    @SuppressLint("ResourceAsColor")
    private void bindViews(View view) {

        // Optional header; it is recoloured only when present.
        RelativeLayout lytOrdenYFiltro = view.findViewById(R.id.lytOrdenYFiltro);
        recyclerView = view.findViewById(R.id.lstIncidencias);
        progressBar = view.findViewById(R.id.pbCargando);
        emptyText = view.findViewById(R.id.tvIncidenciasSinElementos);
        orderText = view.findViewById(R.id.tvSpnOrdenarPor);
        sortButton = view.findViewById(R.id.btnAscDesc);
        filterButton = view.findViewById(R.id.btnFiltrar);


        //Cambio de icono para el botón de ascendente/descendente
        if (settings.getIncidentsSort().equals("ASC")) {
            // The stored direction picks the icon; any value other than ASC gets the reversed one.
            sortButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha));
        } else {
            sortButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha_rev));
        }

        //Configuración del recycler con el formato de columnas.
        GridLayoutManager manager;
        // Two columns only when ScreenTools reports size class 22 and orientation code 12; every
        // other case gets a single column.
        if (ScreenTools.getScreenSizeClass(requireActivity()) == 22 &&
                ScreenTools.getCurrentOrientationCode(requireActivity()) == 12) {
            manager = new GridLayoutManager(getContext(), 2);
        } else {
            manager = new GridLayoutManager(getContext(), 1);
        }
        recyclerView.setLayoutManager(manager);

        //Configuración del adaptador en el Recycler.
        adapter = new IncidenciaAdapter(getContext(), new ArrayList<>());
        // The adapter starts empty and the LiveData observer in loadIncidents fills it. A click
        // sends the incidence's client id, sequence and channel under INC_CLIENTE, INC_AUTONUM and
        // INC_CANAL; a null item sends nothing.
        adapter.setOnItemClickListener(new IncidenciaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Incidence incidencia = adapter.getItem(position);
                if (incidencia != null) {
                    Bundle args = new Bundle();
                    args.putString("INC_ACCION", "incidencia_consultar");
                    args.putInt("INC_CLIENTE", incidencia.getClientId());
                    args.putInt("INC_AUTONUM", incidencia.getSequence());
                    args.putInt("INC_CANAL", incidencia.getChannel());
                    notifyListener(args);
                }
            }
        });

        recyclerView.setAdapter(adapter);


        //Si venimos de una ficha de cliente, se oculta el botón de filtrar y se cambia el fondo del layout.
        if (filterBundle != null && filterBundle.getString("FRG_DESDE", "").equals(ActCliente.class.getSimpleName())) {

            // FRG_DESDE is matched against ActCliente's simple class name; the empty-string
            // default means a missing key never matches and equals cannot throw.
            filterButton.setVisibility(View.GONE);
            if (lytOrdenYFiltro != null) {
                lytOrdenYFiltro.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.secondary_actionbar_background));
            }
            //Se habilita el tabhost en la actividad.
            Bundle args = new Bundle();
            args.putString("INC_ACCION", "tabhost");
            args.putBoolean("ENABLED", true);
            notifyListener(args);
        }


        //Configuración del dialog para ordenar
        orderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] datos;
                String[] datosTag;
                // Any non-null FRG_DESDE, not only ActCliente's name, picks the label and value
                // arrays without the client option. The labels and values must be parallel arrays,
                // the stored order is preselected, and handleDialogResult acts on results tagged
                // dialog_orden_incidencias.
                if (filterBundle != null && filterBundle.getString("FRG_DESDE", null) != null) {
                    datos = getResources().getStringArray(R.array.orden_incidencias_sincliente);
                    datosTag = getResources().getStringArray(R.array.orden_incidencias_sincliente_valores);
                } else {
                    datos = getResources().getStringArray(R.array.orden_incidencias);
                    datosTag = getResources().getStringArray(R.array.orden_incidencias_valores);
                }
                ArrayList<String> labels = new ArrayList<>(Arrays.asList(datos));
                ArrayList<String> values = new ArrayList<>(Arrays.asList(datosTag));
                String defaultValue = settings.getIncidentsOrder();
                RadioSelectionDialog selector = RadioSelectionDialog.newInstance(getString(R.string.label_orden_elementos), null,
                        null, "dialog_orden_incidencias", labels, values, defaultValue,
                        null);
                selector.show(getChildFragmentManager(), "dialog_orden_incidencias");
            }
        });


        //Cargar preferencias
        switch (settings.getIncidentsOrder()) {
            // Only fecha and cliente set a label; any other stored order leaves orderText as laid
            // out.
            case "fecha":
                orderText.setText(getString(R.string.valor_orden_fecha_creacion));
                break;
            case "cliente":
                // Ordering by client is not offered when FRG_DESDE is set, so a stored cliente
                // order is rewritten to fecha here, before loadIncidents reads it.
                if (filterBundle != null && filterBundle.getString("FRG_DESDE", null) != null) {
                    orderText.setText(getString(R.string.valor_orden_fecha_creacion));
                    settings.setIncidentsOrder("fecha");
                    settings.resetPreferences();
                } else {
                    orderText.setText(getString(R.string.valor_orden_cliente));
                }
                break;
        }


        //Se notifica al padre para que abra los filtros con los parámetros actuales.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // The filter bundle itself is sent, not a copy, so INC_ACCION here and
                // INC_FRAGMENT in notifyListener are written into filterBundle as well.
                if (filterBundle != null) {
                    args = filterBundle;
                }
                args.putString("INC_ACCION", "incidencias_filtros");
                notifyListener(args);
            }
        });


        //Evento de scroll del recycler
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView dropdowmAdjuntos, int dx, int dy) {
                super.onScrolled(dropdowmAdjuntos, dx, dy);
                Bundle args = new Bundle();
                args.putString("INC_ACCION", "incidencia_scroll");
                //Scroll hacia abajo
                if (dy > 0) {
                    // A dy above zero sends -1, and a zero or negative dy sends 1, so every
                    // onScrolled call reaches the host, including calls with no vertical movement.
                    args.putInt("sentido", -1);
                } else {
                    args.putInt("sentido", 1);
                }
                notifyListener(args);
            }
        });

        //Cargar incidencias con los valores iniciales.
        loadIncidents();
    }

    /**
     * Cargar incidencias aplicando los filtros por defecto definidos en las preferencias activas.
     */
    private void loadIncidents() {

        // Scoped to the activity, so a recreated fragment gets the same view model; getIncidents
        // then returns the existing LiveData without a new query, and the new observer receives
        // the last posted list.
        viewModel = new ViewModelProvider(requireActivity()).get(IncidentListViewModel.class);
        // Definir los filtros iniciales.
        char filterType = '*';
        int filterClient = 0;
        Calendar filterDateFrom = null;
        Calendar filterDateTo = null;

        // Builds the same query values as updateFilter: a stored date of 0 means no bound and
        // stays null, and any other value becomes a Calendar at that instant. For example,
        // FILTRAR_FECHA_DESDE 0 and FILTRAR_FECHA_HASTA 1000 give no start and an end one second
        // after the epoch.
        if (filterBundle != null) {
            filterType = filterBundle.getChar("FILTRAR_TIPO", '*');
            long lfrom = filterBundle.getLong("FILTRAR_FECHA_DESDE", 0);
            if (lfrom != 0) {
                filterDateFrom = Calendar.getInstance();
                filterDateFrom.setTimeInMillis(lfrom);
            }
            long lto = filterBundle.getLong("FILTRAR_FECHA_HASTA", 0);
            if (lto != 0) {
                filterDateTo = Calendar.getInstance();
                filterDateTo.setTimeInMillis(lto);
            }
            filterClient = filterBundle.getInt("FILTRAR_CLIENTE", 0);
        }

        //Mostrar progress bar con la carga.
        emptyText.setVisibility(View.GONE);
        // The observer hides it again each time a list arrives.
        progressBar.setVisibility(View.VISIBLE);

        //Cargar las incidencias.
        viewModel.getIncidents(requireContext(),
                settings.getIncidentsOrder(),
                settings.getIncidentsSort(),
                filterType,
                filterClient,
                filterDateFrom,
                filterDateTo).observe(getViewLifecycleOwner(), new Observer<List<Incidence>>() {
            @Override
            public void onChanged(List<Incidence> incidences) {
                // Runs on the main thread for each posted list; the adapter's items are replaced
                // as a whole and redrawn.
                adapter.replaceItems(incidences);
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);

                // An empty list shows emptyText in place of the rows.
                if (incidences.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }

                //Establecer el cambio de icono en el botón de los filtros.
                String filterDateType = filterBundle != null ? filterBundle.getString("FILTRAR_FECHA_TIPO", null) : null;
                // These values are read from filterBundle at delivery time, so they reflect any
                // setFilters call made since the load began.
                int filterClient = filterBundle != null ? filterBundle.getInt("FILTRAR_CLIENTE", 0) : 0;
                char filterType = filterBundle != null ? filterBundle.getChar("FILTRAR_TIPO", '*') : '*';
                String fromFragment = null;
                if (filterBundle != null) {
                    fromFragment = filterBundle.getString("FRG_DESDE", null);
                }
                // The plain icon marks the default filters: date type 1anyo and type '*', plus
                // client 0 outside ActCliente, where the client value is not counted. Any other
                // combination, a null date type included, shows the selected icon; for example
                // 1anyo, '*' and client 7 give the selected icon in the general list but the plain
                // one under ActCliente.
                if (fromFragment != null && fromFragment.equals(ActCliente.class.getSimpleName())) {
                    if (filterDateType != null && filterDateType.equals("1anyo") && filterType == '*') {
                        filterButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_filtrar));
                    } else {
                        filterButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_filtrar_selected));
                    }
                } else {
                    if (filterDateType != null && filterDateType.equals("1anyo") && filterClient == 0 && filterType == '*') {
                        filterButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_filtrar));
                    } else {
                        filterButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_filtrar_selected));
                    }
                }

                //Si se ha dado la opción de filtrar directamente y hay un contenido de busqueda anterior, se filtra.
                if (filterOnLoad && searchQuery != null) {
                    // resetItems runs before filtering, as in onQueryTextSubmit.
                    adapter.resetItems();
                    adapter.getFilter().filter(searchQuery);
                }
            }
        });

    }


    /**
     * Actualización de los filtros existentes
     */
    private void updateFilter(Bundle bundle) {
        // A null bundle keeps the current filterBundle; setFilters has already assigned it, so
        // null there leaves filterBundle null and the query falls back to '*', 0 and no dates.
        if (bundle != null) {
            filterBundle = bundle;
        }


        char filterType = '*';
        int filterClient = 0;
        Calendar filterDateFrom = null;
        Calendar filterDateTo = null;

        if (filterBundle != null) {
            filterType = filterBundle.getChar("FILTRAR_TIPO", '*');
            long lfrom = filterBundle.getLong("FILTRAR_FECHA_DESDE", 0);
            if (lfrom != 0) {
                filterDateFrom = Calendar.getInstance();
                filterDateFrom.setTimeInMillis(lfrom);
            }
            long lto = filterBundle.getLong("FILTRAR_FECHA_HASTA", 0);
            if (lto != 0) {
                filterDateTo = Calendar.getInstance();
                filterDateTo.setTimeInMillis(lto);
            }
            filterClient = filterBundle.getInt("FILTRAR_CLIENTE", 0);
        }

        // Sort field and direction come again from settings, not from the view model, so the
        // current preferences go along with the new filters.
        viewModel.updateFilters(requireContext(),
                settings.getIncidentsOrder(),
                settings.getIncidentsSort(),
                filterType,
                filterClient,
                filterDateFrom,
                filterDateTo);

    }


    //SEARCHVIEW

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submit resets the adapter items before filtering, while a text change filters directly;
        // returning false lets the SearchView run its default handling.
        adapter.resetItems();
        adapter.getFilter().filter(s);
        searchQuery = s;
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change filters again and keeps the text for onSaveInstanceState.
        adapter.getFilter().filter(newText);
        searchQuery = newText;
        return false;
    }

    //MÉTODOS PÚBLICOS

    public void setFilters(Bundle filters, boolean apply) {
        // The bundle is stored even when apply is false, so the next load, save or icon update
        // uses it; when apply is true, the view model also reloads.
        filterBundle = filters;
        //Refresco de las incidencias tras la selección del filtro.
        if (apply) {
            updateFilter(filters);
        }
    }


    public void setFilterOnLoad(boolean filterOnLoad) {
        this.filterOnLoad = filterOnLoad;
    }


    protected void sortByField(String queryField) {
        // progressBar is null before the view is bound; the observer hides it once the new list is
        // posted.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Only the sort field changes; the filters and the direction in the view model are kept.
        viewModel.updateSortField(requireContext(), queryField);
    }

    /**
     * Ordenar la lista en sentido ASC/DESC
     *
     * @param queryOrder Dirección del ordenado
     */
    protected void sortByDirection(String queryOrder) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Only the direction changes; the field and the filters are kept.
        viewModel.updateSortDirection(requireContext(), queryOrder);
    }


    /**
     * Runs the query again with the values already held by the view model.
     */
    void reload() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        viewModel.startLoading(requireContext());
    }

    private void notifyListener(Bundle args) {
        // Every message carries INC_FRAGMENT incidencias_lista beside its INC_ACCION.
        args.putString("INC_FRAGMENT", "incidencias_lista");
        if (listener != null) {
            listener.onFragmentInteraction(args);
        }
    }




    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener; any other context throws
        // at attach time.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }


    protected void handleDialogResult(String dialogTag, String tag, String value) {
        // Only results tagged dialog_orden_incidencias are handled; an unknown value leaves the
        // stored order unchanged but still scrolls to the top and reloads with the current field.
        if (dialogTag.equals("dialog_orden_incidencias")) {
            switch (tag) {
                case "fecha":
                    orderText.setText(getString(R.string.valor_orden_fecha_creacion));
                    settings.setIncidentsOrder(tag);
                    break;
                case "cliente":
                    orderText.setText(getString(R.string.valor_orden_cliente));
                    settings.setIncidentsOrder(tag);
                    break;
            }
            recyclerView.scrollToPosition(0);
            settings.resetPreferences();
            sortByField(settings.getIncidentsOrder());
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onViewCreated and bindViews read it, and onCreate runs before both.
        settings = AppSettings.getInstance(requireContext());
        LocaleUtils.apply(getContext(), settings);
    }


    /**
     * Holds the current query values and the single LiveData list. Fields are read and written
     * under this object's lock, because queries run on background threads while the fragment
     * changes the values from the main thread.
     */
    public static class IncidentListViewModel extends ViewModel {
        private MutableLiveData<List<Incidence>> incidents;
        private String sortField;
        private String sortDirection;
        private char filterType;
        private int clientId;
        private Calendar dateFrom;
        private Calendar dateTo;
        /**
         * Counts load requests; a finished query posts only if no newer request has started since
         * it took its snapshot.
         */
        private int loadGeneration;

        private void startLoading(Context context) {
            // Each call starts its own thread. When loads overlap, only a result matching the
            // latest request is posted.
            synchronized (this) {
                loadGeneration++;
            }
            new Thread(() -> queryIncidents(context)).start();
        }

        /**
         * Only the first call creates the LiveData, stores the values and starts loading; later
         * calls ignore their arguments and return the same LiveData, so changes must go through
         * updateFilters or the sort methods.
         */
        private LiveData<List<Incidence>> getIncidents(Context context, String field, String direction, char type, int clientId, Calendar dateFrom, Calendar dateTo) {
            if (incidents == null) {
                incidents = new MutableLiveData<>();
                setFilterValues(field, direction, type, clientId, dateFrom, dateTo);
                startLoading(context);
            }
            return incidents;
        }

        private void queryIncidents(Context context) {
            String field;
            String direction;
            char type;
            int client;
            Calendar from;
            Calendar to;
            int generation;
            // Copies every value and the generation under one lock, so the query uses a consistent
            // set even if an update lands meanwhile.
            synchronized (this) {
                field = sortField;
                direction = sortDirection;
                type = filterType;
                client = clientId;
                from = dateFrom;
                to = dateTo;
                generation = loadGeneration;
            }
            // The database call runs outside the lock, so updates and new requests are not held up
            // by a slow query.
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            List<Incidence> result = db.listEvents(field, direction, type, from, to, client, 0);
            db.close();
            // For example, request A's thread snapshots generation 1, then startLoading for
            // request B raises it to 2; when A finishes, 1 differs from 2 and its list is dropped,
            // so only B's is posted. postValue hands the list to the main thread for the observer.
            synchronized (this) {
                if (generation == loadGeneration) {
                    incidents.postValue(result);
                }
            }
        }

        /**
         * Replaces every value, sort included, and then reloads.
         */
        private void updateFilters(Context context, String field, String direction, char type, int clientId, Calendar dateFrom, Calendar dateTo) {
            setFilterValues(field, direction, type, clientId, dateFrom, dateTo);
            startLoading(context);
        }

        private void updateSortField(Context context, String field) {
            synchronized (this) {
                sortField = field;
            }
            startLoading(context);
        }

        /**
         * All six values are set under one lock, so a query never snapshots a half-updated set.
         */
        private void setFilterValues(String field, String direction, char type, int clientId, Calendar dateFrom, Calendar dateTo) {
            synchronized (this) {
                this.sortField = field;
                this.sortDirection = direction;
                this.filterType = type;
                this.clientId = clientId;
                this.dateFrom = dateFrom;
                this.dateTo = dateTo;
            }
        }

        private void updateSortDirection(Context context, String direction) {
            synchronized (this) {
                sortDirection = direction;
            }
            startLoading(context);
        }
    }
}
