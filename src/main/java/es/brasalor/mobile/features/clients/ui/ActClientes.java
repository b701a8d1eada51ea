package es.brasalor.mobile.features.clients.ui;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.dialog.RadioSelectionDialog;
import app.location.LocationTrackerManager;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.PermissionHelper;
import app.util.ScreenTools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.SyncFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Actividad de clientes.
 * Muestra la lista de clientes y permite buscar y ordenar.
 * Paramentros.
 * accion - String con la acción a realizar; <i>editar</i> abre la ficha del cliente, otra devuelve el cliente elegido.
 */
public class ActClientes extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<List<Client>>,
        RadioSelectionDialog.RadioListener {

    private static final String KEY_SEARCH = "KEY_VALORBUSQUEDA";
    private static final String KEY_LIST_LENGTH = "list_length";
    private static final String KEY_LIST_POSITION = "list_position";
    private static final int LOADER_CLIENTS = 3;
    private static final String KEY_LIST_OFFSET = "list_offset";
    private ProgressBar loadingProgress, loadingMoreProgress;
    private ImageButton sortDirectionButton;
    private String action;
    private boolean paused, loading, searchActive, loadingMore;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private ClientAdapter adapter;
    private SyncReceiver syncReceiver;
    private View loadingLayout;
    private AppSettings settings;
    private String searchQuery;
    private TextView sortLabel;
    private int listLength, listPosition;

    /**
     * Carga la lista de clientes.
     * Si es el primer uso del cargador se utiliza el initLoader si no un restartLoader.
     *
     * @param offset limite offset para la carga de la página.
     * @param length longitud máxima de la página a cargar.
     */
    private void loadClients(int offset, int length, String search, String order, String direction) {
        // Set before the loader starts so the scroll listener does not request another page until
        // onLoadFinished or onLoaderReset clears it.
        loading = true;
        // Only a load that starts past the first row is a page appended to the current list.
        loadingMore = offset > 0;
        // Compilar una caja con la orden a la cargador.
        Bundle args = new Bundle();
        args.putInt(KEY_LIST_OFFSET, offset);
        args.putInt(KEY_LIST_LENGTH, length);
        args.putString("list_search", search);
        args.putString("list_order", order);
        args.putString("list_direction", direction);
        // Realizar la búsqueda.
        if (LoaderManager.getInstance(this).getLoader(LOADER_CLIENTS) == null) {
            LoaderManager.getInstance(this).initLoader(LOADER_CLIENTS, args, this);
        } else {
            LoaderManager.getInstance(this).restartLoader(LOADER_CLIENTS, args, this);
        }
    }

    /**
     * Cancelación de la operación y retorno a la actividad padre.
     */
    private void cancelAndClose() {
        // The caller gets RESULT_CANCELED along with the intent it started this activity with.
        setResult(RESULT_CANCELED, getIntent());
        finish();
        // The exit animation is set right after finish so it replaces the default transition.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Exhibe la animación de cargando elementos.
     *
     * @param cargando {@code true} animación activada.
     */
    private void showLoading(boolean cargando) {
        loadingProgress.setVisibility(cargando ? View.VISIBLE : View.GONE);
        loadingLayout.setVisibility(cargando ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(cargando ? View.GONE : View.VISIBLE);
        // Remove the text if there is any.
        if (cargando) {
            // No elements in the list.
            findViewById(R.id.tvClientesSinElementos).setVisibility(View.GONE);
        } else {
            // The page-load spinner is hidden whenever loading ends.
            loadingMoreProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Enlazado las variables de la clase con las vistas.
     */
    private void setupViews() {
        View listLayout;

        action = getIntent().getStringExtra("accion");
        listLayout = findViewById(R.id.lytClientesOrden);
        if (listLayout != null) {
            // Order and label for order results.
            sortLabel = listLayout.findViewById(R.id.tvClientesOrden);
            sortDirectionButton = listLayout.findViewById(R.id.btnClientesSentido);
            // Only "ASC" is checked. Any other stored value is shown and toggled as descending.
            if (settings.getClientsSort().equals("ASC")) {
                sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.ic_action_sort_by_alpha));
            } else {
                sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.ic_action_sort_by_alpha_rev));
            }
            sortDirectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (settings.getClientsSort().equals("ASC")) {
                        sortDirectionButton.setImageDrawable(ContextCompat
                                .getDrawable(ActClientes.this, R.drawable.ic_action_sort_by_alpha_rev));
                        settings.setClientsSort("DESC");
                    } else {
                        sortDirectionButton.setImageDrawable(ContextCompat
                                .getDrawable(ActClientes.this, R.drawable.ic_action_sort_by_alpha));
                        settings.setClientsSort("ASC");
                    }
                    // Send search orders to the loader
                    settings.resetPreferences();
                    loadClients(0, 100, searchQuery, settings.getClientsOrder(), settings.getClientsSort());
                }
            });
            // Order Dialog selector.
            sortLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] opcionesFavoritos = getResources().getStringArray(R
                            .array.orden_clientes);
                    String[] valoresFavoritos = getResources().getStringArray(R
                            .array.orden_clientes_valores);

                    // Labels and values are two parallel arrays and must keep the same index
                    // order.
                    ArrayList<String> valuesList = new ArrayList<>(Arrays.asList(opcionesFavoritos));
                    ArrayList<String> valoresList = new ArrayList<>(Arrays.asList(valoresFavoritos));

                    // The tag is also the selector id that onSelected checks, so both must
                    // stay the same.
                    String tag = "dialog_orden_clientes";
                    RadioSelectionDialog.newInstance(getString(R.string.label_orden_elementos),
                            null, null, tag, valuesList, valoresList,
                            settings.getClientsOrder(), null)
                            .show(getSupportFragmentManager(), tag);
                }
            });
            // Select the right label for the order selected.
            switch (settings.getClientsOrder()) {
                case "codigo":
                    sortLabel.setText(getString(R.string.valor_orden_codigo));
                    break;
                case "poblacion":
                    sortLabel.setText(getString(R.string.valor_orden_poblacion));
                    break;
                case "provincia":
                    sortLabel.setText(getString(R.string.valor_orden_provincia));
                    break;
                case "nombre":
                    sortLabel.setText(getString(R.string.valor_orden_nombre));
                    break;
                case "marca":
                    sortLabel.setText(getString(R.string.valor_orden_marca));
                    break;
            }
        }
        fab = findViewById(R.id.fbClientesNuevo);
        loadingProgress = findViewById(R.id.pbClientesCargando);
        loadingMoreProgress = findViewById(R.id.pbClientesCargandoMas);
        loadingLayout = findViewById(R.id.lytClientesCargando);
        recyclerView = findViewById(R.id.lstClientes);
        // Adapter with empty list. when the data comes from the loader it will fill all the needed views.
        adapter = new ClientAdapter(this, new ArrayList<>());
        // Layout manager deciding the recyclerView render.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnClientClickListener(new ClientAdapter.OnClientClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Client selectedClient = adapter.getItem(position);
                // In editar mode a tap opens the client. In any other mode the client id is
                // returned to the caller as the result.
                if (action.equals("editar")) {
                    // Pulsado un elemento de la lista, iniciar la actividad para editar.
                    Intent actEditar = new Intent(ActClientes.this, ActCliente.class);
                    // A null item sends id 0. The new-client button sends the same 0.
                    actEditar.putExtra("CLIENTE", selectedClient != null ? selectedClient.getId() : 0);
                    startActivity(actEditar);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } else {
                    Intent intent = getIntent();
                    intent.putExtra("CLIENTE", selectedClient != null ? selectedClient.getId() : 0);
                    setResult(RESULT_OK, intent);
                    // Finalizar.
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                // The keyboard is hidden because a tap can happen while the search field has
                // focus.
                LocaleUtils.hideKeyboard(ActClientes.this);
            }
        });
        // Enable scroll mode
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);
        // Gestión del botón de la acción de añadir nuevo Cliente.
        if (settings.isPermCreateClient() && action.equals("editar")) {
            // El botón sólo es visible con permiso de creación en modo edición.
            fab.show();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent ig = new Intent(ActClientes.this, ActCliente.class);
                    ig.putExtra("CLIENTE", 0);
                    startActivity(ig);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });
        } else {
            fab.hide();
        }
        // Gestión de los eventos de scroll sobre la lista si hay movimiento sobre la lista ocultar el FAB.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // El movimiento en la lista es hacia a bajo.
                if (dy > 0) {
                    if (settings.isPermCreateClient() && action.equals("editar") && fab.isShown()) {
                        fab.hide();
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if(layoutManager != null) {
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        // True when the last visible row is the last row of the adapter. For
                        // example, first visible 90 plus 10 children gives 100, which reaches a
                        // total of 100.
                        boolean endHasBeenReached = firstVisibleItemPosition + visibleItemCount >= totalItemCount;
                        if (endHasBeenReached) {
                            if (!loading) {
                                loadingMore = true;
                                // The next page starts where the list ends, so the offset is the
                                // current item count. For example, with 100 rows shown the request
                                // is offset 100, length 100. The loading flag stops a second
                                // request while a page is still being loaded.
                                loadClients(totalItemCount, 100, searchQuery, settings.getClientsOrder(), settings.getClientsSort());
                            }
                        }
                    }
                } else {
                    if (settings.isPermCreateClient() && action.equals("editar")) {
                        // The FAB stays hidden while a search is open.
                        if(!fab.isShown() && !searchActive) {
                            fab.show();
                        }
                    }
                }
            }
        });

        // Toolbar Section
        Toolbar shtClientesElegir = findViewById(R.id.toolbar);
        setSupportActionBar(shtClientesElegir);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_act_clientes_elegir);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Responder al evento de la finalización de la carga de la lista.
     *
     * @param loader Objeto del cargador resultante de la búsqueda.
     * @param result Resultado de la operación.
     */
    @Override
    public void onLoadFinished(Loader<List<Client>> loader, List<Client> result) {
        int lastPosition;

        // Cleared before the paused check, so a result that arrives while paused still frees the
        // list for new requests. The rows are dropped because onResume reloads the whole list.
        loading = false;
        // Si la activdad no está en ejecución no procesar los datos.
        if (paused) {
            return;
        }
        // Load the data into the list
        if (adapter != null) {
            // A page load appends to the rows already shown. Any other load replaces the whole
            // list.
            if (loadingMore) {
                lastPosition = adapter.getItemCount();
                adapter.appendItems(result);
                // Only the new range is notified. For example, 100 rows plus a page of 100 inserts
                // positions 100 to 199.
                adapter.notifyItemRangeInserted(lastPosition, result.size());
                loadingMore = false;
            } else {
                adapter.setItems(result);
                adapter.notifyDataSetChanged();
                // If there is a position pending scroll to it.
                if (listPosition > 0) {
                    recyclerView.scrollToPosition(listPosition);
                    listPosition = 0;
                }
            }
        } else {
            adapter = new ClientAdapter(this, result);
            recyclerView.setAdapter(adapter);
        }
        // Gestión de los mensajes en caso de lista vacia en cana una de las situaciones.
        if (adapter.getItemCount() == 0) {
            findViewById(R.id.tvClientesSinElementos).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tvClientesSinElementos).setVisibility(View.GONE);
        }
        showLoading(false);
    }

    /**
     * Creación del cargador para la lista de elementos de clientes.
     *
     * @param id     Identificador del cargador a crear.
     * @param bundle Caja con parámetos a utilizar para la carga del cargador.
     * @return El cargador que hará la operación.
     */
    @NonNull
    @Override
    public Loader<List<Client>> onCreateLoader(int id, Bundle bundle) {
        // Efecto de carga de la animación.
        if (loadingMore) {
            loadingMoreProgress.setVisibility(View.VISIBLE);
        } else {
            loadingProgress.setVisibility(View.VISIBLE);
            // While a search is active the list stays visible, so results update as the user
            // types.
            if (!searchActive) {
                recyclerView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
        loading = true;
        // Montar el objeto para la carga.
        if (bundle != null) {
            int offset       = bundle.getInt(KEY_LIST_OFFSET, 0);
            // Defaults match the first page used elsewhere: offset 0 and 100 rows.
            int limit        = bundle.getInt(KEY_LIST_LENGTH, 100);
            String search    = bundle.getString("list_search", null);
            String order     = bundle.getString("list_order", this.settings.getClientsOrder());
            String direction = bundle.getString("list_direction", this.settings.getClientsSort());
            return new ClientsLoader(this, offset, limit, search, order, direction);
        }
        // Fallback when no arguments are given: offset 0, limit 0, and the current search and
        // order.
        return new ClientsLoader(this, 0, 0, searchQuery, settings.getClientsOrder(), settings.getClientsSort());
    }

    @Override
    public void onSelected(String selectorId, String value, String text) {
        if (selectorId.equals("dialog_orden_clientes")) {
            // Assign the order for the list results.
            switch (value) {
                case "codigo":
                    sortLabel.setText(getString(R.string.valor_orden_codigo));
                    settings.setClientsOrder("codigo");
                    break;
                case "poblacion":
                    sortLabel.setText(getString(R.string.valor_orden_poblacion));
                    settings.setClientsOrder("poblacion");
                    break;
                case "marca":
                    sortLabel.setText(getString(R.string.valor_orden_marca));
                    settings.setClientsOrder("marca");
                    break;
                case "provincia":
                    sortLabel.setText(getString(R.string.valor_orden_provincia));
                    settings.setClientsOrder("provincia");
                    break;
                case "nombre":
                    sortLabel.setText(getString(R.string.valor_orden_nombre));
                    settings.setClientsOrder("nombre");
                    break;
            }
            // Send search orders to the loader
            settings.resetPreferences();
            // A new order starts from the first page, so the list is moved back to the top.
            recyclerView.scrollToPosition(0);
            loadClients(0, 100, searchQuery, settings.getClientsOrder(), settings.getClientsSort());
        }
    }

    @Override
    public void onCancelled(String dialogTag) {
    }

    /**
     * Cuando el cargador es reseteado.
     *
     * @param loader Cargador identificado por el sistema que fue reseteado.
     */
    @Override
    public void onLoaderReset(Loader<List<Client>> loader) {
        // Clears the loading flag so the scroll listener can request pages again.
        loading = false;
        showLoading(false);
    }

    /**
     * Evento de pulsación de la tecla back del sistema asociamos a Cancel.
     */
    @Override
    public void onBackPressed() {
        cancelAndClose();
    }

    /**
     * Evento de creación de la actividad.
     *
     * @param savedInstanceState Objeto con el contexto de la actividad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings for the activity
        settings = AppSettings.getInstance(this.getApplicationContext());
        // Set the activity language
        LocaleUtils.applyLanguage(this, settings);
        // Orientación vertical forzada según la clase de tamaño de pantalla.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            // Portrait is forced only when ScreenTools reports this size class.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Asignación del layout de la actividad.
        setContentView(R.layout.activity_clientes);
        // Broadcast Receiver.
        syncReceiver = new SyncReceiver();
        // Recuperación del estado previo al giro de pantalla.
        listLength = 100;
        if (savedInstanceState != null) {
            String savedSearch = savedInstanceState.getString(KEY_SEARCH);
            // Search mode is restored only for a non-empty saved query.
            if (savedSearch != null && !savedSearch.isEmpty()) {
                searchQuery = savedSearch;
                searchActive = true;
            }
            // The saved length is the number of rows shown before the restart. onResume reloads
            // that many rows as one page from offset 0, so the saved position can be scrolled to.
            // For example, 300 rows shown gives a single load of 300.
            listLength = savedInstanceState.getInt(KEY_LIST_LENGTH, 0);
            listPosition = savedInstanceState.getInt(KEY_LIST_POSITION, 0);
        } else {
            searchQuery = null;
        }
        // setupViews must run after setContentView because it looks up views in the layout.
        setupViews();
    }

    /**
     * Creación del menu.
     *
     * @param menu Objeto de creación del menu.
     * @return {@code true}.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Crear objetos de gestión del menu y busqueda.
        SearchView searchView;
        MenuItem searchItem;

        getMenuInflater().inflate(R.menu.menu_clientes_elegir, menu);
        searchItem = menu.findItem(R.id.opc_clientes_elegir_buscar);
        // Expand listener para el evento de expandir el action view y cargar la lista de elementos.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search clears the query and reloads the first page without a filter.
                searchActive = false;
                searchQuery = null;
                loadClients(0, 100, null, settings.getClientsOrder(), settings.getClientsSort());
                if (settings.isPermCreateClient() && action.equals("editar")) {
                    fab.show();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchActive = true;
                fab.hide();
                return true;
            }
        });
        // Work the search over the list.
        searchView = (SearchView)searchItem.getActionView();
        // FROM_HTML_MODE_LEGACY needs API 24 (N). Older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>"
                    + getString(R.string.hint_buscar_cliente) + "</font>", Html
                    .FROM_HTML_MODE_LEGACY));
        } else {
            searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>"
                    + getString(R.string.hint_buscar_cliente) + "</font>"));
        }
        // Removes the default width cap so the search field can use the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // If previous search was active re assign the values to the search item.
        if (searchQuery != null && searchActive) {
            // The expand listener is already attached, so expanding here sets searchActive and
            // hides the FAB.
            searchItem.expandActionView();
            // The query text listener is only attached below, so this setQuery does not trigger
            // it. onResume loads the saved search.
            searchView.setQuery(searchQuery, true);
        }
        // Listener for texto change on the search and query gathering.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                try {
                    // Empty or null submissions are ignored. Clearing the text is handled by
                    // onQueryTextChange.
                    if (null != s && s.length() > 0) {
                        searchQuery = s;
                        loadClients(0, 100, s, settings.getClientsOrder(), settings.getClientsSort());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Cuando cambia el contenido del campo se reinicia el cargador con el nuevo criterio de busqueda.
                if (null != s) {
                    searchQuery = s;
                    // Every change, including an empty string, restarts the first page with the
                    // new text.
                    loadClients(0, 100, s, settings.getClientsOrder(), settings.getClientsSort());
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        // Opciones del menu generadas.
        return true;
    }

    /**
     * Opción seleccionada del menu.
     * @param item Opción del menu seleccionada,
     * @return {@code true} El evento ha sido procesado.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opción arriba de vuelta.
        if(item.getItemId() == android.R.id.home) {
            // Up navigation closes the screen in the same way as the back key.
            cancelAndClose();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gestión del evento de la pausa de la actividad.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Desactivar el evento de recepción de resultados.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        paused  = true;
        // Remembers how many rows were shown so onResume can reload the same amount in a single
        // load.
        listLength = adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * Gestión del evento del resumen de la actividad.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Restaurar la lista completa donde estaba.
        loadClients(0, listLength, searchQuery, settings.getClientsOrder(), settings.getClientsSort());
        // Evento que captura la finalización de la sincronización y en ese caso recargará la lista
        // para mostrar todos los elementos.
        IntentFilter tareaFilter = new IntentFilter("es.brasalor.mobile.sincronizacion");
        tareaFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // GPS service status control.
        IntentFilter gpsFilter = new IntentFilter("es.brasalor.mobile.service.gps");
        // Add the subscription to the broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, tareaFilter);
        // The same receiver handles both actions. onReceive tells them apart by the intent action.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, gpsFilter);
        // Unlock the sync function.
        if (this.action == null || this.action.equals("editar")) {
            SyncFunctions.unlockSync();
        }
    }

    /**
     * Guardar el estado actual en la caja de estado para orientaciones futuras.
     *
     * @param guardarInstancia caja donde se guardará el estado actual.
     */
    @Override
    protected void onSaveInstanceState(Bundle guardarInstancia) {
        // Guardar el estado de la lista.
        guardarInstancia.putString(KEY_SEARCH, searchQuery);
        guardarInstancia.putInt(KEY_LIST_LENGTH, adapter != null ? adapter.getItemCount() : 0);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            // Can be -1 when no row is fully visible. onLoadFinished ignores values that are not
            // positive.
            guardarInstancia.putInt(KEY_LIST_POSITION, layoutManager.findFirstCompletelyVisibleItemPosition());
        }
        // Padre del lista.
        super.onSaveInstanceState(guardarInstancia);
    }

    /**
     * Receptor de los avisos de la sincronización y del servicio de GPS.
     * El mensaje de la sincronización se procesará al terminar la sincronización.
     */
    private class SyncReceiver extends BroadcastReceiver {

        /**
         * Responder al mensaje broadcast: al terminar la sincronización se recarga la lista,
         * y se atienden las peticiones del servicio de GPS.
         * @param contexto Contexto de la operación.
         * @param datos Intent con los datos a procesar.
         */
        @Override
        public void onReceive(Context contexto, Intent datos) {
            String estado, tarea;
            boolean finalizado;
            Exception excepcion;
            Loader<List<Client>> loader;

            estado = datos.getAction();
            if ((estado != null)) {
                if (estado.equals("es.brasalor.mobile.sincronizacion")) {
                    finalizado = datos.getBooleanExtra("fin_sincronizar", false);
                    if (finalizado) {
                        // Obtener un puntero al cargador activo
                        loader = LoaderManager.getInstance(ActClientes.this).getLoader(LOADER_CLIENTS);
                        if(loader != null) {
                            // Reloads from the first row as many rows as are shown, so earlier
                            // pages are kept.
                            loadClients(0, Math.max(100, adapter.getItemCount()), searchQuery,
                                    settings.getClientsOrder(), settings.getClientsSort());
                        }
                    }
                } else {
                    if (estado.equals("es.brasalor.mobile.service.gps")) {
                        tarea = datos.getStringExtra("TASK");
                        if (tarea != null) {
                            // Tarea solicitada por el servicio de GPS.
                            switch (tarea) {
                                case "check_settings":
                                    excepcion = (Exception) datos.getSerializableExtra("exception");
                                    if (excepcion != null) {
                                        // The resolution is started only if the GPS prompt has not
                                        // been shown before. The exception must be a
                                        // GpsResolvable, or the cast fails.
                                        if (!settings.isAskedGpsFunction()) {
                                            try {
                                                ResolvableApiException resolvable = (ResolvableApiException) excepcion;
                                                // RESULT_FIRST_USER is used as the request code for
                                                // the resolution result.
                                                resolvable.startResolutionForResult(ActClientes.this, Activity.RESULT_FIRST_USER);
                                            } catch (IntentSender.SendIntentException sendEx) {
                                                LogReporter.logInfo("ActClientes", "PendingIntent unable to execute request.");
                                            }
                                        }
                                    } else {
                                        // If there is no resolvable exception, the app's own
                                        // dialog is shown instead.
                                        if (!settings.isAskedGpsFunction()) {
                                            LocationTrackerManager.showEnableGpsDialog(ActClientes.this);
                                        }
                                    }
                                    break;
                                case "enable_location":
                                    if(!settings.isAskedLocationPermission()) {
                                        PermissionHelper.handlePermissionResult(8103, ActClientes.this);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cargador asíncrono de información para la lista.
     */
    static class ClientsLoader extends AsyncTaskLoader<List<Client>> {

        private final int offset;
        private final int limit;
        private final String search;
        private final String order;
        private final String direction;
        private List<Client> loadedClients;

        /* Objetos centrales.*/
        private final DatabaseFacade database = DatabaseFacade.getInstance(getContext());

        /**
         * The database field initializer runs after super(contexto) returns, so getContext()
         * already holds the context passed here.
         */
        ClientsLoader(Context contexto, int offset, int limit, String search, String order, String direction) {
            super(contexto);
            this.offset = offset;
            this.limit = limit;
            this.search = search;
            this.order = order;
            this.direction = direction;
        }

        @Override
        public void deliverResult(List<Client> result) {
            // Keeps the result so onStartLoading can deliver it again without a new query.
            this.loadedClients = result;
            super.deliverResult(result);
        }

        /**
         * Proceso asíncrono de carga de la información.
         * @return Página de clientes leída de la base de datos según la búsqueda y el orden indicados.
         */
        @Override
        public List<Client> loadInBackground() {
            // Abrir la base de datos.
            database.open();
            // Carga de los datos leidos en la lista.
            List<Client> clients = database.searchCustomers(getContext(), offset, limit, search, order, direction);
            database.close();
            return clients;
        }

        @Override
        public void onCanceled(List<Client> resultado) {
            super.onCanceled(resultado);
            // A canceled result is not kept, so the next start runs a new query.
            this.loadedClients = null;
        }

        /**
         * Detener la carga y liberar el resultado al resetear el cargador.
         */
        @Override
        protected void onReset() {
            super.onReset();
            // Cancels any load still running before the cached result is dropped.
            onStopLoading();
            this.loadedClients = null;
        }

        /**
         * If loadedClients exists then deliver them now, else try to load data.
         */
        @Override
        protected void onStartLoading() {
            // Delivers the cached result when the loader is started again, for example after a
            // configuration change, without querying the database again.
            if (loadedClients != null) {
                deliverResult(loadedClients);
            } else {
                forceLoad();
            }
        }

        /**
         * Detener la carga en curso.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }
    }

}
