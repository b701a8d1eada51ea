/*
 * Shows the pending collections for one document and lets the user mark selected rows with a
 * collection type. The document is identified by year, channel, type and number. onCreate resolves
 * the Document through DatabaseFacade, wires the views in setupViews, then observeCobros attaches
 * to a ViewModel whose LiveData is filled by a background query built from AppSettings order,
 * direction and filter values. Each delivered list refreshes the adapter, the empty label and a
 * summary computed from the document's details. Dialog choices return through onSelected,
 * dispatched by dialog id, while the direction button and returning from ActCobro trigger reloads
 * with the ViewModel's stored criteria.
 */
package es.brasalor.mobile.features.docs.ui;

import app.cobros.ui.PendingCollectionAdapter;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.dialog.RadioSelectionDialog;
import app.document.Document;
import app.document.ReportField;
import app.prefs.AppSettings;
import app.printer2.CollectionType;
import app.printer2.PendingCollection;
import app.printer2.CollectionRecord;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Screen that shows the pending collections linked to a single document.
 *
 * Features:
 * - List of pending collections for the specified document (documento), sortable by field and direction.
 * - Contextual action mode to assign a cobro type to the selected elements.
 * - Re-uses PendingCollectionAdapter for presentation, RadioSelectionDialog for type and order selection.
 */
public class ActDocumentoCobros extends AppCompatActivity implements RadioSelectionDialog.RadioListener {

    /**
     * Shown before every reload and hidden only by the LiveData observer, so it stays visible
     * until a list has been delivered.
     */
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Written only by updateSummary, together with amountText.
     */
    private TextView selectedCountText;
    private TextView amountText;
    /**
     * Displays the label of the stored order field and, when tapped, opens the order dialog.
     */
    private TextView sortByText;
    private ImageButton sortDirectionButton;
    /**
     * Visible only while updateSummary counts at least one non-required detail; pressing it leaves
     * through the same path as Back.
     */
    private Button acceptButton;

    private PendingCollectionAdapter adapter;
    /**
     * True between onCreateActionMode and onDestroyActionMode; while set, short taps toggle
     * selection instead of opening a collection.
     */
    private boolean actionModeActive = false;
    /**
     * Not cleared when the mode is destroyed, so the long-click handler checks the flag as well as
     * null before starting a new mode.
     */
    private ActionMode actionMode;

    /**
     * Shared facade; every use in this class opens it, makes its calls and closes it again.
     */
    private DatabaseFacade database;
    private AppSettings preferences;
    /**
     * Resolved once in onCreate from the four key values; its year, series, type and number are
     * forwarded to ActCobro and saved into instance state.
     */
    private Document documento;
    /**
     * Assigned in observeCobros; the reload helpers call it, so they depend on onCreate having run
     * to the end.
     */
    private DocumentoCobrosViewModel viewModel;

    /**
     * Re-queries with whatever criteria the ViewModel already holds. Unlike reloadByOrder and
     * reloadByDirection, it also hides the empty label until the new list arrives.
     */
    private void reload() {
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        viewModel.loadInBackground(ActDocumentoCobros.this);
    }

    /**
     * Totals the document's detail records read from the database, not the visible list: each
     * detail whose isRequired is false adds its getRatio to the amount and one to the count.
     * Example: ratios 10.5 and 4.5 on non-required details plus one required detail give a count
     * of 2 and an amount of 15.0, and the accept button is shown.
     */
    private void updateSummary() {

        database.open();

        List<ReportField> detalles = documento.getDetails(database);

        double importe = 0;
        int etiquetas = 0;
        for (int i = 0; i < detalles.size(); i++) {
            ReportField detalle = detalles.get(i);
            if(!detalle.isRequired()) {
                importe += detalle.getRatio();
                etiquetas += 1;
            }
        }

        // Elementos seleccionados
        selectedCountText.setText(getResources().getQuantityString(R.plurals.format_documento_cobros_seleccionados, etiquetas, etiquetas));
        // Importe total
        int currency = documento.getPaymentType(database);
        // The amount is formatted with the document's payment type as the second argument to
        // formatDoubleDecimal, then inserted into the localized format string.
        amountText.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(importe, currency, false)));

        database.close();

        // With no counted details the accept button is hidden, leaving Back and Up as the ways
        // out.
        if (etiquetas > 0) {
            acceptButton.setVisibility(View.VISIBLE);
        } else {
            acceptButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds views and listeners in a fixed order: the adapter exists before the click listeners
     * that use it. The result launcher is registered here, during onCreate, because the Activity
     * Result API requires registration before the activity starts. It also normalizes the stored
     * order field and sets the toolbar title from the document's client.
     */
    private void setupViews() {

        View lytContainer;
        PendingCollectionAdapter.PendingItemClickListener clickListener;
        PendingCollectionAdapter.PendingItemLongClickListener longClickListener ;
        RecyclerView.LayoutManager recyclerLayoutManager;

        // Vista ordenación
        sortByText = (TextView)findViewById(R.id.tvSpnOrdenarPor);

        sortDirectionButton = (ImageButton)findViewById(R.id.btnAscDesc);
        // Initial direction icon; afterwards only the direction button changes it.
        sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(ActDocumentoCobros.this, R.drawable.ic_action_sort_by_alpha_rev));

        // Ocultar boton de filtro
        findViewById(R.id.btnFiltrar).setVisibility(View.GONE);

        // Listas
        RecyclerView recyclerView = findViewById(R.id.lstDocCobros);

        // Indicador de carga
        progressBar = findViewById(R.id.pbDocCobrosCargando);

        // TextView vacio
        emptyText = findViewById(R.id.tvDocCobrosSinElementos);

        // Seleccionados, importe y boton
        selectedCountText = findViewById(R.id.tvDocCobroSeleccionados);
        amountText = findViewById(R.id.tvDocCobrosImporte);
        acceptButton = findViewById(R.id.btnDocCobrosAceptar);
        // Accept does not save anything itself; it runs onBackPressed, which ends with
        // RESULT_CANCELED.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }

        });

        // Establecer opcion de layout segun el tamaño de ventana
        lytContainer = findViewById(R.id.lytDocCobrosContainer);

        // The container's String tag selects the layout manager: a tag equal to
        // R.string.TAG_PANTALLA_GRA_LANDSCAPE gives a two-column grid, any other value gives a
        // vertical list.
        String tipoPantalla = (String) lytContainer.getTag();
        if (tipoPantalla.equals(getString(R.string.TAG_PANTALLA_GRA_LANDSCAPE))) {
            recyclerLayoutManager = new GridLayoutManager(this, 2);
        } else {
            recyclerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        }
        recyclerView.setLayoutManager(recyclerLayoutManager);

        // Adaptador para RecyclerView
        adapter = new PendingCollectionAdapter(new ArrayList<>(), ActDocumentoCobros.this, documento);

        // Al volver de la ficha del cobro se recarga la lista
        ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Runs on every return from the launched ActCobro screen, whatever its
                        // result code, so the list is re-queried after the user leaves that
                        // screen.
                        reload();
                    }
                });

        // Listener de pulsación corta sobre el RecyclerView
        clickListener = new PendingCollectionAdapter.PendingItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                // Seleccionar elemento en modo CAB
                if (actionModeActive) {

                    // In selection mode a tap toggles the row. Clearing the last selected row
                    // finishes the mode, and onDestroyActionMode then resets the flag and the
                    // adapter selection.
                    adapter.toggleSelection(position);

                    int count = adapter.getSelectedCount();
                    if (count == 0) {
                        actionMode.finish();
                    } else {
                        actionMode.setTitle(getResources().getQuantityString(R.plurals.format_action_mode_seleccion, count, count));
                    }

                } else {
                    // Abrir ficha del elemento
                    CollectionRecord item = adapter.getItem(position);
                    // Nothing opens when getItem returns null. The collection is passed as the
                    // item's getType under COB_CLIENTE and getStatus under COB_AUTONUM. The
                    // document is passed by its four key values, using the same extra names
                    // onCreate reads.
                    if (item != null) {
                        Intent intent = new Intent(ActDocumentoCobros.this, ActCobro.class);

                        // Cobro
                        intent.putExtra("COB_ACCION","accion_cobro_pendiente_documento");
                        intent.putExtra("COB_CLIENTE",item.getType());
                        intent.putExtra("COB_AUTONUM",item.getStatus());

                        // Documento
                        intent.putExtra("DOC_EJERCICIO",documento.getYear());
                        intent.putExtra("DOC_CANAL",documento.getSeries());
                        intent.putExtra("DOC_TIPO",documento.getType());
                        intent.putExtra("DOC_NUMERO",documento.getNumber());

                        // Launching through the registered launcher ensures the result callback
                        // reloads; the transition override slides the new screen in from the
                        // right.
                        mGetContent.launch(intent);

                        ActDocumentoCobros.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            }
        };
        adapter.setOnItemClickListener(clickListener);

        // Listener de pulsación larga sobre el RecyclerView
        longClickListener = new PendingCollectionAdapter.PendingItemLongClickListener() {
            // Starts a contextual mode only when none is active, then toggles the pressed row in
            // every case. A long press on a row that is already selected in an active mode
            // therefore deselects it.
            @Override
            public void onItemLongClick(View view, int position) {
                // Listener pulsación larga para poder seleccionar elementos con CAB
                if (!actionModeActive || actionMode == null) {
                    actionMode = startSupportActionMode(new ActionMode.Callback() {

                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.getMenuInflater().inflate(R.menu.menu_documento_cobros_cab, menu);
                            // The flag is raised only here, once the CAB menu is inflated, so taps
                            // switch to selection behaviour from this point.
                            actionModeActive = true;
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false tells the framework the menu was not changed.
                            return false;
                        }

                        // Only the collect option is handled; any other id returns false.
                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                            // Opcion cobrar
                            if (item.getItemId() == R.id.opc_documento_cobros_cobrar) {

                                // obtener lista de tipos de cobro y crear dialogo para que seleccione uno

                                database.open();

                                // Types come from listPoints. Labels use getPattern, with "??"
                                // when it is null, and keys are each type's getStartChar as a
                                // one-character string, which onSelected reads back with
                                // charAt(0).
                                List<CollectionType> tiposCobros = database.listPoints();

                                database.close();

                                //ObtenerLista de opciones para crear dialogo de seleccion
                                ArrayList<String> opciones = new ArrayList<>();
                                ArrayList<String> claves = new ArrayList<>();

                                for(int i = 0; i< tiposCobros.size(); i++) {
                                    CollectionType tipoEspecial = tiposCobros.get(i);

                                    String etiqueta = tipoEspecial.getPattern();
                                    if (etiqueta == null) {
                                        etiqueta = "??";
                                    }
                                    opciones.add(etiqueta);
                                    claves.add(String.valueOf(tipoEspecial.getStartChar()));
                                }
                                // With no types no dialog is shown, but the click is still
                                // reported as handled and the mode stays open.
                                if (tiposCobros.isEmpty()) {
                                    return true;
                                }
                                // The first type's key is preselected; for example, types with
                                // start chars 'E' and 'T' give keys "E" and "T" with "E" marked.
                                String marcado = ""+tiposCobros.get(0).getStartChar();

                                // Mostrar dialogo para seleccionar el tipo de cobro
                                String titulo = ActDocumentoCobros.this.getString(R.string.dialog_seleccionar_cobro_tipo_title);
                                String botonPositivo = ActDocumentoCobros.this.getString(R.string.boton_aceptar);
                                String botonNegativo = ActDocumentoCobros.this.getString(R.string.boton_cancelar);

                                // onSelected switches on the id "dialog_cobro_tipo"; the same
                                // string is used as the fragment tag.
                                RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(
                                        titulo, botonPositivo, botonNegativo,
                                        "dialog_cobro_tipo", opciones, claves, marcado, null);
                                dialog.show(ActDocumentoCobros.this.getSupportFragmentManager(), "dialog_cobro_tipo");

                                return true;
                            } else {
                                return false;
                            }
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            // Clears the flag and the adapter selection, so the next long press
                            // starts a fresh mode with nothing selected.
                            mode.finish();
                            actionModeActive = false;
                            adapter.resetSelection();
                        }
                    });
                }

                // Marcar el elemento de la lista seleccionado para poder aplicarle las acciones del CAB
                adapter.toggleSelection(position);
                // The title shows the count after the toggle, read twice to satisfy the
                // quantity-string arguments.
                actionMode.setTitle(getResources().getQuantityString(R.plurals.format_action_mode_seleccion, adapter.getSelectedCount(), adapter.getSelectedCount()));
            }
        };
        adapter.setOnItemLongClickListener(longClickListener);

        // Asociar adaptador
        recyclerView.setAdapter(adapter);

        // Labels and values come from two parallel resource arrays, with the stored order
        // preselected and no button texts given. The choice arrives in onSelected under
        // "dialog_orden_cobros".
        sortByText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Obtener lista de opciones para ordenar
                String[] opciones = getResources().getStringArray(R.array.orden_cobros_pendientes_sincliente);
                String[] valores = getResources().getStringArray(R.array.orden_cobros_pendientes_sincliente_valores);

                ArrayList<String> listaOpciones = new ArrayList<>(Arrays.asList(opciones));
                ArrayList<String> listaValores = new ArrayList<>(Arrays.asList(valores));

                // Obtener marcado de las preferencias
                AppSettings preferences2 = preferences;
                String marcado = preferences2.getPaymentsOrder();

                // Enseñar dialogo (estatico) para seleccionar directamente
                String titulo = ActDocumentoCobros.this.getString(R.string.label_orden_elementos);

                RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(
                        titulo, null, null,
                        "dialog_orden_cobros", listaOpciones, listaValores, marcado, null);
                dialog.show(ActDocumentoCobros.this.getSupportFragmentManager(), "dialog_orden_cobros");
            }
        });

        // Cambiar descripcion de orden y direccion actuales
        String orden = preferences.getPaymentsOrder();
        // Maps the stored order to its label. Any other stored value is overwritten with
        // "importe", and observeCobros runs after setupViews, so the first query already uses the
        // corrected field.
        switch(orden) {
            case "fecha_creacion":
                sortByText.setText(getString(R.string.valor_orden_fecha_creacion));
                break;
            case "fecha_vencimiento":
                sortByText.setText(getString(R.string.valor_orden_fecha_vencimiento));
                break;
            case "importe":
                sortByText.setText(getString(R.string.valor_orden_importe));
                break;
            default:
                preferences.setPaymentsOrder("importe");
                sortByText.setText(getString(R.string.valor_orden_importe));
                break;
        }

        // "ASC" becomes "DESC" and any other stored value becomes "ASC", with the icon changed to
        // match. The new direction is read back from preferences and handed to the ViewModel,
        // which re-queries.
        sortDirectionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AppSettings preferences2 = preferences;

                String direction = preferences2.getPaymentsSort();
                if (direction.equals("ASC")) {
                    sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(ActDocumentoCobros.this, R.drawable.ic_action_sort_by_alpha_rev));
                    preferences.setPaymentsSort("DESC");
                } else { // DESC
                    sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(ActDocumentoCobros.this, R.drawable.ic_action_sort_by_alpha));
                    preferences.setPaymentsSort("ASC");
                }
                preferences.resetPreferences();

                ActDocumentoCobros.this.reloadByDirection(preferences.getPaymentsSort());
            }

        });

        // Home Button Toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);

        // Installing the toolbar first makes getSupportActionBar return it.
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            database.open();
            // The title comes from documento.getStoredDocument; when that returns null the default
            // title stays.
            Client cliente = documento.getStoredDocument(database);
            database.close();

            if (cliente != null) {
                String descCliente = cliente.getClientName();
                actionBar.setTitle(String.format(getString(R.string.format_documento_cobros_title_actionbar), descCliente));
            }
        }

    }

    // Pendientes, filtradas por cliente, con identificador de documento
    private void observeCobros(Bundle extras) {

        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // The ViewModel is scoped to this activity and survives configuration changes. loadCobros
        // queries only on the first call for that instance; after recreation it returns the same
        // LiveData, which redelivers the last list without a new query.
        viewModel = new ViewModelProvider(this).get(DocumentoCobrosViewModel.class);

        // Defaults to 0 when no document was resolved.
        int idCliente = 0;
        if(documento != null) {
            idCliente = documento.getHeaderId();
        }

        // Iniciar carga lista de cobros para LiveData con listener de activity, se obtienen los elementos para un cliente o todos
        viewModel.loadCobros(this, preferences.isRepAllClients(), preferences.getPaymentsOrder(), preferences.getPaymentsSort(),
                idCliente,
                preferences.getRepresentative1(), preferences.getDeviceChannel()).observe(this, cobros -> {
                    // Proporcionar datos al adaptador
                    adapter.setItems(cobros);
                    // The whole list is replaced on each delivery, so a full refresh is signalled.
                    adapter.notifyDataSetChanged();

                    // Mostrar vista vacio si procede
                    if (cobros.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }

                    // The summary is recomputed after every delivery because it is read from the
                    // database rather than from the delivered list.
                    progressBar.setVisibility(View.GONE);

                    // Actualizar resumen (con lista cargada)
                    ActDocumentoCobros.this.updateSummary();
                });

    }

    // Usado por el dialogo para recargar con un criterio de orden nuevo
    private void reloadByOrder(String orderField) {
        // Stores the new field in the ViewModel and re-queries; unlike reload, the empty label
        // keeps its current state until the list arrives.
        progressBar.setVisibility(View.VISIBLE);
        viewModel.setOrderAndReload(ActDocumentoCobros.this, orderField);
    }

    // Usado por el boton para recargar cambiando la dirección del filtro
    private void reloadByDirection(String orderDirection) {
        // Same as reloadByOrder but for the direction; the other criteria stay as stored.
        progressBar.setVisibility(View.VISIBLE);
        viewModel.setDirectionAndReload(ActDocumentoCobros.this, orderDirection);
    }

    /**
     * Both RadioSelectionDialog instances report here; the dialog id chooses the branch.
     */
    @Override
    public void onSelected(String idDialogo, String clave, String marcado) {
        switch(idDialogo) {

            case "dialog_orden_cobros":
                // An unrecognized key matches no case, leaving the label and preference unchanged,
                // but the list is still reloaded with the stored order.
                switch(clave){

                    case "fecha_vencimiento":
                        sortByText.setText(getString(R.string.valor_orden_fecha_vencimiento));
                        preferences.setPaymentsOrder("fecha_vencimiento");
                        break;

                    case "fecha_creacion":
                        sortByText.setText(getString(R.string.valor_orden_fecha_creacion));
                        preferences.setPaymentsOrder("fecha_creacion");
                        break;

                    case "importe":
                        sortByText.setText(getString(R.string.valor_orden_importe));
                        preferences.setPaymentsOrder("importe");
                        break;

                }
                preferences.resetPreferences();

                reloadByOrder(preferences.getPaymentsOrder());

                break;

            case "dialog_cobro_tipo":

                char tipo = clave.charAt(0); // Tipo de cobro seleccionado

                // Desmarcar elementos y actualizar etiqueta de totales
                SparseBooleanArray selected = adapter.getSelectedPositions();

                // Walks the stored selection entries. Only entries marked true create records, but
                // every entry's row is redrawn so its selection mark is updated.
                for (int i = 0; i<selected.size(); i++) {
                    if(selected.valueAt(i)) {
                        PendingCollection elemento = adapter.getItem(selected.keyAt(i));

                        // The record combines the document key and header id with the element's
                        // getStatus and getDensity, the chosen type, the current time in
                        // milliseconds and false.
                        if(elemento != null) {
                            // Crear registro de cobro
                            ReportField cobro = new ReportField(documento.getYear(), documento.getSeries(), documento.getType(), documento.getNumber(), documento.getHeaderId(), elemento.getStatus(),
                                    elemento.getDensity(), tipo,
                                    Calendar.getInstance().getTimeInMillis(), false);

                            // Si ya existe se borra (para poder conmutar), si no se inserta
                            database.open();
                            // Existence is checked with six of the record's getters. When a match
                            // exists insertPaymentCollection is called, otherwise
                            // insertAlarmRecord. The facade is opened and closed once per element.
                            boolean cobroDocExiste = database.existsPaymentCollection(cobro.getIndex(), cobro.getLevel(), cobro.getKind(), cobro.getSpan(), cobro.getRow(), cobro.getColumn());
                            if (cobroDocExiste) {
                                database.insertPaymentCollection(cobro);
                            } else {
                                database.insertAlarmRecord(cobro);
                            }
                            database.close();
                        }

                    }

                    adapter.notifyItemChanged(selected.keyAt(i)); // Desmarcar el elemento de la lista para continuar seleccion
                }
                // Finishing the mode runs onDestroyActionMode, which clears the selection. The
                // summary is then re-read so the count and amount reflect the database after the
                // writes.
                actionMode.finish(); // CAB desaparecer

                // Actualizar resumen
                ActDocumentoCobros.this.updateSummary();

                break;

        }
    }

    /**
     * Cancel is ignored for both dialogs, so an open action mode keeps its selection.
     */
    @Override
    public void onCancelled(String idDialogo) {

    }


    /**
     * Back, Up and the accept button all end in closeScreen.
     */
    @Override
    public void onBackPressed() {

        closeScreen();
    }

    /**
     * Returns RESULT_CANCELED with the launching intent as data, finishes, then plays the reverse
     * slide.
     */
    private void closeScreen() {
        setResult(RESULT_CANCELED, (getIntent()));
        finish();
        ActDocumentoCobros.this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Aplicar idioma configuracion
        preferences = AppSettings.getInstance(getApplicationContext());

        // The locale is applied before setContentView, so the layout is inflated afterwards.
        LocaleUtils.applyLocale(this, preferences);

        // Especificar orientación (segun size class)
        if (ScreenTools.getScreenSizeClass(this) == 21)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Inicializar componentes
        this.setContentView(R.layout.activity_documento_cobros);

        // A key missing from both sources falls back to 0 or '*'. Saved state takes priority over
        // the intent when the activity is recreated.
        int anualDocumento = 0;
        char tipoDocumento = '*';
        int numeroDocumento = 0;
        int canalDocumento = 0;
        if (savedInstanceState != null) {

            anualDocumento = savedInstanceState.getInt("DOC_EJERCICIO", 0);
            canalDocumento = savedInstanceState.getInt("DOC_CANAL", 0);
            tipoDocumento = savedInstanceState.getChar("DOC_TIPO", '*');
            numeroDocumento = savedInstanceState.getInt("DOC_NUMERO", 0);

        } else {

            anualDocumento = getIntent().getIntExtra("DOC_EJERCICIO", 0);
            canalDocumento = getIntent().getIntExtra("DOC_CANAL", 0);
            tipoDocumento = getIntent().getCharExtra("DOC_TIPO", '*');
            numeroDocumento = getIntent().getIntExtra("DOC_NUMERO", 0);

        }

        database = DatabaseFacade.getInstance(this);

        database.open();
        // getFor takes year, number, channel and type in that order, which differs from the order
        // the extras are read.
        documento = database.getFor(anualDocumento, numeroDocumento, canalDocumento, tipoDocumento);
        database.close();

        // Actualizar vistas
        setupViews();

        Bundle extras = new Bundle();
        extras.putInt("cobros_cliente", documento.getHeaderId()); // cliente

        // Observation starts only after setupViews, because the observer writes to the views and
        // the adapter created there.
        observeCobros(extras);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up is handled exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            // Boton de "up" en toolbar
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves the four key values under the same names as the intent extras, so onCreate
        // restores the same document from either source.
        if (documento != null) {
            outState.putInt("DOC_EJERCICIO", documento.getYear());
            outState.putInt("DOC_CANAL", documento.getSeries());
            outState.putChar("DOC_TIPO", documento.getType());
            outState.putInt("DOC_NUMERO", documento.getNumber());
        }
    }

    // VIEWMODEL
    public static class DocumentoCobrosViewModel extends ViewModel {

        /**
         * Created once in loadCobros and written only from worker threads through postValue.
         */
        private MutableLiveData<List<PendingCollection>> cobrosLiveData;

        // Datos de orden y filtrado
        private boolean filterEnabled;
        /**
         * Set together by setFilters, then changed one at a time by the reload setters;
         * fetchCobros reads them on its worker thread.
         */
        private String orderField;
        private String orderDirection;
        private int clientId;
        private int rangeStart;
        private int rangeEnd;

        /**
         * Each call starts a new thread. When reloads overlap, each posts its list and the
         * observer ends with whichever posts last.
         */
        private void loadInBackground(Context contexto) {
            new Thread(() -> {
                fetchCobros(contexto);
            }).start();
        }

        /**
         * Only the first call stores the criteria and starts a query; later calls ignore their
         * arguments and return the existing LiveData.
         */
        private LiveData<List<PendingCollection>> loadCobros(Context contexto, boolean filterEnabled, String orderField, String orderDirection, int clientId, int rangeStart, int rangeEnd) {
            if (cobrosLiveData == null) {
                cobrosLiveData = new MutableLiveData<>();
                // Cargar la lista de cobros
                initLoad(contexto, filterEnabled, orderField, orderDirection, clientId, rangeStart, rangeEnd);
            }
            return cobrosLiveData;
        }

        private void fetchCobros(Context contexto) {
            DatabaseFacade database = DatabaseFacade.getInstance(contexto);

            database.open();
            // The three null arguments are passed positionally. postValue hands the list to the
            // main thread, where the activity's observer receives it.
            List<PendingCollection> lista = database.listPendingCharges(filterEnabled, orderField, orderDirection, null, null, clientId, rangeStart, rangeEnd, null);
            cobrosLiveData.postValue(lista);
            database.close();
        }

        // La primera vez se cargan las preferencias y se inicia la carga de la lista
        private void initLoad(Context contexto, boolean filterEnabled, String orderField, String orderDirection, int clientId, int rangeStart, int rangeEnd) {
            // Criteria must be stored before loading, because fetchCobros reads them from the
            // fields.
            setFilters(filterEnabled, orderField, orderDirection, clientId, rangeStart, rangeEnd);
            loadInBackground(contexto);
        }

        // Cuando cambia el criterio de ordenación se vuelve a leer
        public void setOrderAndReload(Context contexto, String orderField) {
            // Only the order field changes; the filter, client, range and direction are kept.
            this.orderField = orderField;
            loadInBackground(contexto);
        }

        // Guarda los criterios de filtrado y orden
        public void setFilters(boolean filterEnabled, String orderField, String orderDirection, int clientId, int rangeStart, int rangeEnd) {
            // Replaces every criterion at once; used by initLoad on the first load.
            this.filterEnabled = filterEnabled;
            this.orderField = orderField;
            this.orderDirection = orderDirection;
            this.clientId = clientId;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }

        // Cuando cambia la dirección de ordenación se vuelve a leer
        public void setDirectionAndReload(Context contexto, String orderDirection) {
            // Only the direction changes before the re-query.
            this.orderDirection = orderDirection;
            loadInBackground(contexto);
        }

    } // fin ViewModel

} // fin ActDocumentoCobros
