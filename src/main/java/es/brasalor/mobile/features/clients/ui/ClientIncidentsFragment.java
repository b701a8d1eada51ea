/*
 * Shows a client's incidents in a grid, lets the user reorder them, and opens the incident screen
 * to create or edit one. onCreate builds filterArgs from saved state or arguments. onViewCreated
 * binds the views and subscribes to the activity-scoped IncidentsViewModel, whose LiveData
 * observer fills the adapter and switches the loading and empty views. Sort and filter changes
 * update the view model's stored parameters and rerun the query on a background thread, and the
 * new list arrives through the same observer. Returning from the incident screen reruns the query
 * with unchanged parameters.
 */
package es.brasalor.mobile.features.clients.ui;

import app.database.DatabaseFacade;
import app.dialog.MenuDialogFragment;
import app.dialog.RadioSelectionDialog;
import app.incident.IncidentTypes;
import app.incidence.Incidence;
import app.prefs.AppSettings;
import adapter.MenuDialogOption;
import app.clients.Client;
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

import androidx.activity.result.contract.ActivityResultContracts;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidencia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ClientIncidentsFragment extends Fragment {

    /**
     * Account looked up in onCreate from the CLIENTE argument or from saved state. openNewIncident
     * reads its id, so it must be non-null before a new incident is opened.
     */
    private Client client;
    /**
     * Obtained from the host activity, so its parameters and list outlive this fragment's view and
     * are shared with anything else in that activity asking for IncidentsViewModel.
     */
    private IncidentsViewModel viewModel;
    private ClientIncidentAdapter adapter;
    /**
     * Settings holder for the stored order field and the ASC/DESC direction. The sort handlers
     * write here, and the query parameters are read from here.
     */
    private AppSettings sortPrefs;

    private RecyclerView incidentsList;
    private ProgressBar loadingBar;
    private TextView emptyView;
    private TextView sortLabel;
    /**
     * Holds the filter keys FILTRAR_TIPO, FILTRAR_FECHA_TIPO, FILTRAR_FECHA_DESDE,
     * FILTRAR_FECHA_HASTA and FILTRAR_CLIENTE. onCreate always replaces it with a non-null Bundle.
     */
    private Bundle filterArgs;
    /**
     * Starts ActIncidencia for both creating and editing. It is registered in bindViews, and its
     * result callback refetches the list.
     */
    private ActivityResultLauncher<Intent> incidentLauncher;

    /**
     * Reads the filter keys and subscribes to the view model's list. getIncidents runs a query
     * only when the shared LiveData is first created. Later calls, such as after the view is
     * rebuilt, return the existing list with its first parameters. reloadWithFilters is the path
     * that applies new parameters.
     */
    private void loadIncidents() {
        viewModel = new ViewModelProvider(this.requireActivity()).get(IncidentsViewModel.class);
        
        // Show loading and hide empty view
        loadingBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        
        // Get filter values and load incidents
        char type = '*';
        // These defaults are what the query receives when filterArgs is null: type '*', client 0
        // and no date bounds.
        Calendar from = null;
        Calendar to = null;
        int clientId = 0;
        
        if (filterArgs != null) {
            type = filterArgs.getChar("FILTRAR_TIPO", '*');
            long fromMs = filterArgs.getLong("FILTRAR_FECHA_DESDE", 0L);
            // A stored 0 means the bound was not set, so FILTRAR_FECHA_DESDE=0 leaves from null.
            // Any other value becomes a Calendar at that epoch millisecond.
            if (fromMs != 0L) {
                from = Calendar.getInstance();
                from.setTimeInMillis(fromMs);
            }
            long toMs = filterArgs.getLong("FILTRAR_FECHA_HASTA", 0L);
            if (toMs != 0L) {
                to = Calendar.getInstance();
                to.setTimeInMillis(toMs);
            }
            clientId = filterArgs.getInt("FILTRAR_CLIENTE", 0);
        }
        
        emptyView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        
        viewModel.getIncidents(this.getContext(), sortPrefs.getIncidentsOrder(), sortPrefs.getIncidentsSort(), type, clientId, from, to)
                .observe(this.getViewLifecycleOwner(), new Observer<List<Incidence>>() {
                    @Override
                    public void onChanged(List<Incidence> incidenceList) {
                        adapter.setIncidences(incidenceList);
                        // The whole list is replaced, so every row is redrawn.
                        adapter.notifyDataSetChanged();

                        loadingBar.setVisibility(View.GONE);
                        // Each delivered list, including later sorts and reloads, hides the
                        // progress bar that the caller showed. An empty list shows the empty-state
                        // text.
                        if (incidenceList.size() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                        else
                            emptyView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * selectedType.getCode() must be non-empty, because only its first char is sent as the
     * incident type. extraData is not read.
     */
    private void openNewIncident(MenuDialogOption selectedType, Bundle extraData) {
        // The new-incident screen receives the action, this client's id and the first character of
        // the chosen type's code; for example, a code "AB" sends 'A'.
        Intent intent = new Intent(this.getContext(), ActIncidencia.class);
        intent.putExtra("INC_ACCION", "incidencia_accion_nuevo");
        intent.putExtra("INC_CLIENTE", client.getClientId());
        intent.putExtra("INC_TIPO", selectedType.getCode().charAt(0));
        incidentLauncher.launch(intent);
        // The slide transition is set right after launching, so it animates the switch to
        // ActIncidencia.
        this.getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * position comes from the row click. A null item opens nothing. The edit screen identifies the
     * incidence by client id, sequence and channel.
     */
    private void openEditIncident(int position) {
        Incidence incidence = adapter.getItem(position);
        if (incidence != null) {
            Intent intent = new Intent(this.getActivity(), ActIncidencia.class);
            intent.putExtra("INC_ACCION", "incidencia_accion_modificar");
            intent.putExtra("INC_CLIENTE", incidence.getClientId());
            intent.putExtra("INC_AUTONUM", incidence.getSequence());
            intent.putExtra("INC_CANAL", incidence.getChannel());
            incidentLauncher.launch(intent);
            this.getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    private void registerIncidentLauncher() {
        // The callback ignores the result code, so saving and cancelling both refetch. It
        // refetches only once loadIncidents has set the view model.
        incidentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (viewModel != null) {
                    reloadIncidents();
                }
            }
        });
    }

    /**
     * Reruns the query with the parameters already stored in the view model. The observer from
     * loadIncidents hides the progress bar when the new list is posted.
     */
    private void reloadIncidents() {
        loadingBar.setVisibility(View.VISIBLE);
        viewModel.refresh(this.getContext());
    }

    /**
     * Changes only the order field, keeps the direction and filters, and refetches.
     */
    private void sortByField(String sortField) {
        this.loadingBar.setVisibility(View.VISIBLE);
        viewModel.sortBy(this.getContext(), sortField);
    }

    /**
     * Changes only the ASC/DESC direction, keeps the order field and filters, and refetches.
     */
    private void sortByDirection(String direction) {
        this.loadingBar.setVisibility(View.VISIBLE);
        viewModel.setSortDirection(this.getContext(), direction);
    }

    /**
     * Unlike loadIncidents, this goes through load, which always stores the new parameters and
     * refetches, so changed filters take effect. viewModel, emptyView and loadingBar must already
     * be set by onViewCreated.
     */
    private void reloadWithFilters() {
        // Reload incidents with the updated filter values from filterArgs
        char type = '*';
        Calendar from = null;
        Calendar to = null;
        int clientId = 0;
        
        if (filterArgs != null) {
            type = filterArgs.getChar("FILTRAR_TIPO", '*');
            long fromMs = filterArgs.getLong("FILTRAR_FECHA_DESDE", 0L);
            if (fromMs != 0L) {
                from = Calendar.getInstance();
                from.setTimeInMillis(fromMs);
            }
            long toMs = filterArgs.getLong("FILTRAR_FECHA_HASTA", 0L);
            if (toMs != 0L) {
                to = Calendar.getInstance();
                to.setTimeInMillis(toMs);
            }
            clientId = filterArgs.getInt("FILTRAR_CLIENTE", 0);
        }
        
        emptyView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        viewModel.load(this.getContext(), sortPrefs.getIncidentsOrder(), sortPrefs.getIncidentsSort(), type, clientId, from, to);
    }

    /* Sets the filter values and optionally reloads the incidents list.
     */
    public void setFilterArgs(Bundle args, boolean isResfreshTable) {
        // The Bundle is kept by reference and written to saved state later. With isResfreshTable
        // false, the list is not requeried now.
        this.filterArgs = args;
        
        if (isResfreshTable) {
            reloadWithFilters();
        }
    }

    /**
     * Shows the incident type selection menu
     */
    public void showNewIncidentMenu() {
        // Options are built by IncidentTypes from the stored settings. Picking one opens a new
        // incident of that type for this client.
        List<MenuDialogOption> incidentTypes = IncidentTypes.buildIncidentTypes(sortPrefs, getContext());
        MenuDialogFragment dialog = MenuDialogFragment.newInstance(incidentTypes, R.string.selec_tipo_incidencia);
        dialog.setOnOptionSelectedListener((selectedType, extraData) -> {
            openNewIncident(selectedType, extraData);
        });
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_MENU");
    }

    protected void onDialogResult(String tag, String strValue, String strValue2) {
        // Only the order dialog's tag is handled. The value "fecha" updates the label and the
        // stored order, and any other value leaves the order unchanged. In either case the list is
        // re-sorted by the stored order field. strValue2 is not read.
        if (tag.equals("dialog_orden_incidencias")) {
            if (strValue.equals("fecha")) {
                this.sortLabel.setText(this.getString(R.string.valor_orden_fecha_creacion));
                sortPrefs.setIncidentsOrder("fecha");
            }
            this.sortByField(sortPrefs.getIncidentsOrder());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client lookup has two sources. The arguments use CLIENTE, and saved state uses
        // FILTRAR_CLIENTE only without arguments. With neither source, client stays unset and
        // filterArgs stays empty, so every read falls back to its default.
        sortPrefs = AppSettings.getInstance(getContext());
        
        DatabaseFacade dbCompany = DatabaseFacade.getInstance(this.getContext());

        // Starts empty, so when neither saved state nor arguments exist, every later read gets its
        // default.
        filterArgs = new Bundle();
        if (savedInstanceState != null) {
            dbCompany.open();
            // The arguments survive recreation, so the client comes from CLIENTE when they exist.
            this.client = dbCompany.findAccount(this.getArguments() != null
                    ? this.getArguments().getInt("CLIENTE")
                    : savedInstanceState.getInt("FILTRAR_CLIENTE", 0));
            dbCompany.close();
            // Each key is copied with its own default, so a missing key becomes '*', null, 0, 0 or
            // 0 respectively.
            filterArgs.putChar("FILTRAR_TIPO", savedInstanceState.getChar("FILTRAR_TIPO", '*'));
            filterArgs.putString("FILTRAR_FECHA_TIPO", savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));
            filterArgs.putLong("FILTRAR_FECHA_DESDE", savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0L));
            filterArgs.putLong("FILTRAR_FECHA_HASTA", savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0L));
            filterArgs.putInt("FILTRAR_CLIENTE", savedInstanceState.getInt("FILTRAR_CLIENTE", 0));
        } else if (this.getArguments() != null) {
            dbCompany.open();
            this.client = dbCompany.findAccount(this.getArguments().getInt("CLIENTE"));
            dbCompany.close();
            filterArgs.putChar("FILTRAR_TIPO", this.getArguments().getChar("FILTRAR_TIPO", '*'));
            filterArgs.putString("FILTRAR_FECHA_TIPO", this.getArguments().getString("FILTRAR_FECHA_TIPO", null));
            filterArgs.putLong("FILTRAR_FECHA_DESDE", this.getArguments().getLong("FILTRAR_FECHA_DESDE", 0L));
            filterArgs.putLong("FILTRAR_FECHA_HASTA", this.getArguments().getLong("FILTRAR_FECHA_HASTA", 0L));
            filterArgs.putInt("FILTRAR_CLIENTE", this.getArguments().getInt("FILTRAR_CLIENTE", 0));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cliente_tabincidencias, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saves the same five keys that onCreate restores. If setFilterArgs has set filterArgs to
        // null, no filter is saved.
        if (filterArgs != null) {
            savedInstanceState.putChar("FILTRAR_TIPO", filterArgs.getChar("FILTRAR_TIPO", '*'));
            savedInstanceState.putString("FILTRAR_FECHA_TIPO", filterArgs.getString("FILTRAR_FECHA_TIPO", null));
            savedInstanceState.putLong("FILTRAR_FECHA_DESDE", filterArgs.getLong("FILTRAR_FECHA_DESDE", 0L));
            savedInstanceState.putLong("FILTRAR_FECHA_HASTA", filterArgs.getLong("FILTRAR_FECHA_HASTA", 0L));
            savedInstanceState.putInt("FILTRAR_CLIENTE", filterArgs.getInt("FILTRAR_CLIENTE", 0));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // bindViews must run first, because loadIncidents uses loadingBar, emptyView and adapter,
        // which bindViews assigns.
        bindViews(view);
        loadIncidents();
    }

    private void bindViews(View view) {
        // Change background color of the order and filter header
        View lytOrdenYFiltro = view.findViewById(R.id.lytOrdenYFiltro);
        if (lytOrdenYFiltro != null) {
            lytOrdenYFiltro.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.secondary_actionbar_background));
        }
        // Hide the filter button
        view.findViewById(R.id.btnFiltrar).setVisibility(View.GONE);

        incidentsList = (RecyclerView) view.findViewById(R.id.lstIncidencias);
        loadingBar = (ProgressBar) view.findViewById(R.id.pbCargando);
        emptyView = (TextView)view.findViewById(R.id.tvIncidenciasSinElementos);

        sortLabel = (TextView)view.findViewById(R.id.tvSpnOrdenarPor);
        ImageButton sortButton = (ImageButton) view.findViewById(R.id.btnAscDesc);

        // Column count depends on the screen size and orientation codes
        GridLayoutManager layoutManager;
        // Two columns only when both ScreenTools codes equal these values. Any other combination
        // gets one column.
        if (ScreenTools.getScreenSizeClass(this.getActivity()) == 22
                && ScreenTools.getCurrentOrientationCode(this.getActivity()) == 12) {
            layoutManager = new GridLayoutManager(this.getActivity(), 2);
        }
        else {
            layoutManager = new GridLayoutManager(this.getActivity(), 1);
        }

        incidentsList.setLayoutManager(layoutManager);
        // The adapter starts empty, and the observer in loadIncidents supplies the rows.
        adapter = new ClientIncidentAdapter(this.getActivity(),new ArrayList());
        adapter.setOnItemClickListener(new ClientIncidentAdapter.OnIncidentClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openEditIncident(position);
            }
        });
        incidentsList.setAdapter(adapter);

        loadIncidents();
        
        sortLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag dialog_orden_incidencias is the one onDialogResult checks. The stored
                // order is passed as the preselected value.
                String[] entries = getResources().getStringArray(R.array.orden_incidencias_sincliente);
                String[] entryValues = getResources().getStringArray(R.array.orden_incidencias_sincliente_valores);
                ArrayList<String> entryList = new ArrayList<>(Arrays.asList(entries));
                ArrayList<String> entryValuesList = new ArrayList<>(Arrays.asList(entryValues));

                String currentSort = sortPrefs.getIncidentsOrder();

                RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(
                        ClientIncidentsFragment.this.getString(R.string.label_orden_elementos),
                        null,
                        null,
                        "dialog_orden_incidencias",
                        entryList,
                        entryValuesList,
                        currentSort,
                        null
                );
                dialog.show(ClientIncidentsFragment.this.getParentFragmentManager(),"dialog_orden_incidencias");
            }
        });

        // A stored order of "cliente" is rewritten to "fecha" and saved, so later queries sort by
        // fecha. Any other value leaves the label's text as the layout set it.
        switch (sortPrefs.getIncidentsOrder()) {
            case "fecha":
                sortLabel.setText(this.getString(R.string.valor_orden_fecha_creacion));
                break;
            case "cliente":
                sortLabel.setText(this.getString(R.string.valor_orden_fecha_creacion));
                sortPrefs.setIncidentsOrder("fecha");
                sortPrefs.save();
                break;
        }

        // Any direction other than "ASC" shows the reversed icon, and a click then switches it to
        // ASC.
        if (sortPrefs.getIncidentsSort().equals("ASC")) {
            sortButton.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_action_sort_by_alpha));
        }
        else {
            sortButton.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_action_sort_by_alpha_rev));
        }

        sortButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (sortPrefs.getIncidentsSort().equals("ASC")) {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(ClientIncidentsFragment.this.getContext(), R.drawable.ic_action_sort_by_alpha_rev));
                    sortPrefs.setIncidentsSort("DESC");
                }
                else {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(ClientIncidentsFragment.this.getContext(), R.drawable.ic_action_sort_by_alpha));
                    sortPrefs.setIncidentsSort("ASC");
                }
                sortPrefs.save();

                // Jumps to the first row so the reordered list is seen from its start.
                incidentsList.scrollToPosition(0);

                sortPrefs.save();

                // Only the direction changes here; the order field and filters stay as stored in
                // the view model.
                sortByDirection(sortPrefs.getIncidentsSort());
            }
        });
        
        // registerForActivityResult is called during onViewCreated, which comes before the
        // fragment reaches STARTED, as that API requires.
        registerIncidentLauncher();
    }

    /**
     * Holds the query parameters and the incident list. Because it is obtained from the activity,
     * repeated loadIncidents calls reuse the same LiveData.
     */
    public static class IncidentsViewModel extends ViewModel {
        private MutableLiveData<List<Incidence>> incidents;
        private String sortField;
        private String sortDirection;
        private char type;
        private int clientId;
        private Calendar from;
        private Calendar to;

        private void refresh(Context context) {
            // Each call queries on a new thread. The list reaches observers through postValue,
            // which delivers on the main thread.
            new Thread(() -> fetchIncidents(context)).start();
        }

        /**
         * Creates the LiveData and runs the first query only once. The parameters of later calls
         * are ignored.
         */
        private LiveData<List<Incidence>> getIncidents(Context context, String sortField, String sortDirection, char type,
                int clientId, Calendar from, Calendar to) {
            if (incidents == null) {
                incidents = new MutableLiveData<>();
                load(context, sortField, sortDirection, type, clientId, from, to);
            }
            return incidents;
        }

        private void fetchIncidents(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            // The database is opened and closed around each query, and the stored parameters are
            // passed to listIncidents together with a trailing 0.
            incidents.postValue(db.listIncidents(sortField, sortDirection, type, from, to, clientId, 0));
            db.close();
        }

        private void load(Context context, String sortField, String sortDirection, char type, int clientId,
                Calendar from, Calendar to) {
            // Parameters are stored before refresh starts the thread, so fetchIncidents reads the
            // new values.
            setParams(sortField, sortDirection, type, clientId, from, to);
            refresh(context);
        }

        private void sortBy(Context context, String newSortField) {
            sortField = newSortField;
            refresh(context);
        }

        private void setParams(String newSortField, String newSortDirection, char type, int clientId, Calendar from,
                Calendar to) {
            sortField = newSortField;
            sortDirection = newSortDirection;
            this.type = type;
            this.clientId = clientId;
            this.from = from;
            this.to = to;
        }

        private void setSortDirection(Context context, String newSortDirection) {
            sortDirection = newSortDirection;
            refresh(context);
        }
    }
}
