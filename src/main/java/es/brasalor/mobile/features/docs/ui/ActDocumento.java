/*
 * Keeps one Document, read from the database, as the state shared by all tabs. Each tab fragment
 * gets the document key in its arguments when it is created, and a fresh copy through its setter
 * after every reload. Child screens are started through four result launchers. When they return,
 * the document is read again, and for line screens the lines tab handles the result first. The
 * lock flag in AppSettings is set once per fresh start. The toolbar title and colour follow the
 * document's status after each change.
 */
package es.brasalor.mobile.features.docs.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import app.barcode.BarcodeScanner;
import app.dalrania.DocumentoTabClienteFragment;
import app.dalrania.DocumentoTabPedidoFragment;
import app.database.DatabaseFacade;
import app.dialog.MessageDialog;
import app.document.Document;
import app.listener.FragmentInteractionListener;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActCatalogo;
import es.brasalor.mobile.features.catalog.ui.ActTopVentas;
import es.brasalor.mobile.features.clients.ui.ActCliente;
import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.features.clients.ui.ActDomicilioElegir;

/**
 * Editor of one sales document. It hosts the client tab ("tab_cliente"), the lines tab
 * ("tab_articulos"), the order tab ("tab_pedido") and the payment tab ("tab_cobro"), and carries
 * out the DOC_ACCION actions that they send. A new document ("DOC_ACCION" = "nuevo") is created
 * once the client tab has a client; until then only the client tab is shown.
 */
public class ActDocumento extends AppCompatActivity implements FragmentInteractionListener, MessageDialog.ButtonListener {

    /**
     * The order here is the order of the tabs in the bar and of the title resources in
     * crearPestanyas, and index 0 is the only tab shown without a document.
     */
    private static final String[] TABS = {"tab_cliente", "tab_articulos", "tab_pedido", "tab_cobro"};

    private DatabaseFacade db;
    private AppSettings settings;
    /**
     * Null until an existing document is loaded or a new one is created; the actions that build
     * intents from it expect a document to exist.
     */
    private Document documento;
    /**
     * Document type from DOC_TIPO, 'P' when absent; it is used for new documents and for the title
     * before a document exists.
     */
    private char tipo;
    private TabLayout tabs;
    /**
     * Template for the tabs' arguments: cliente, domicilio and desde, plus the document key once
     * it is known.
     */
    private Bundle argumentos;
    private ActivityResultLauncher<Intent> clienteLauncher;
    private ActivityResultLauncher<Intent> domicilioLauncher;
    private ActivityResultLauncher<Intent> recargaLauncher;
    private ActivityResultLauncher<Intent> lineaLauncher;
    /**
     * Non-null only while the multi-selection bar is open.
     */
    private ActionMode seleccion;
    // The lines tab's multi-selection: its bar deletes the selected lines; leaving it clears the selection.
    private final ActionMode.Callback accionesSeleccion = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_documento_seleccion, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false: the menu is never changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.opc_documento_eliminar_seleccion && pestanya("tab_articulos") != null) {
                ((DocumentArticlesFragment) pestanya("tab_articulos")).deleteSelectedLines(true);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared before the tab is told, so a later end message does not try to finish a bar
            // that is already gone.
            seleccion = null;
            if (pestanya("tab_articulos") != null) {
                ((DocumentArticlesFragment) pestanya("tab_articulos")).clearSelection();
            }
        }
    };
    // The barcode reader's codes go to the lines tab as scanned codes (Honeywell's result and data, or the Maxi's DATA).
    private final BroadcastReceiver lector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A scanned_result of 4096 selects the scanned_data extra, otherwise DATA is read; a
            // missing extra gives null and is ignored.
            String codigo = intent.getIntExtra("com.query.querypicker.barcode.scanned_result", 0) == 4096
                    ? intent.getStringExtra("com.query.querypicker.barcode.scanned_data") : intent.getStringExtra("DATA");
            if (codigo != null && pestanya("tab_articulos") != null) {
                ((DocumentArticlesFragment) pestanya("tab_articulos")).searchArticles(codigo, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documento);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        db = DatabaseFacade.getInstance(getApplicationContext());
        settings = AppSettings.getInstance(getApplicationContext());
        // Must run during onCreate, because result launchers can only be registered before the
        // activity is started.
        registrarLanzadores();

        Intent intent = getIntent();
        tipo = intent.getCharExtra("DOC_TIPO", 'P');
        argumentos = new Bundle();
        // Client, address and origin go to every tab, as 0 or null when the caller gave none.
        argumentos.putInt("cliente", intent.getIntExtra("cliente", 0));
        argumentos.putInt("domicilio", intent.getIntExtra("domicilio", 0));
        argumentos.putString("desde", intent.getStringExtra("desde"));
        // Only modificar loads a stored document. Any other action starts with none, and a missing
        // row also leaves documento null, which then behaves as a new document.
        if ("modificar".equals(intent.getStringExtra("DOC_ACCION"))) {
            db.open();
            documento = db.getFor(intent.getIntExtra("DOC_EJERCICIO", 0), intent.getIntExtra("DOC_NUMERO", 0),
                    intent.getIntExtra("DOC_CANAL", 0), tipo);
            db.close();
        }
        if (documento != null) {
            ponerClaveDocumento();
        }
        // Only on a fresh start: on recreation the lock is not computed again, and the settings
        // keep whatever they hold.
        if (savedInstanceState == null) {
            // The tabs and the line screen follow this lock: a document that a credit note rectifies stays locked
            db.open();
            settings.setDocumentLocked(documento != null && documento.isLocked(db));
            db.close();
        }

        tabs = findViewById(R.id.tabsDocumento);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mostrarPestanya((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // After recreation the fragment manager restores the tab fragments itself, so only a fresh
        // start adds the client tab. commitNow makes it findable by tag before crearPestanyas
        // runs.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.lytDocumentoContenido, crearPestanya("tab_cliente"), "tab_cliente").commitNow();
        }
        crearPestanyas();
        // Opening on the lines tab needs an existing document, since that tab is not added without
        // one.
        if (documento != null && intent.getBooleanExtra("mostrar_articulos", false)) {
            seleccionarPestanya("tab_articulos");
        }
        actualizarActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner receiver is registered only while the activity is in the foreground and only
        // for the lector scanner type, and onPause undoes it with the same mode.
        if (settings.getScannerType().equals("lector")) {
            BarcodeScanner.getInstance().startScanning(settings.getCatalogBarcodeReaderMode(), this, lector);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (settings.getScannerType().equals("lector")) {
            BarcodeScanner.getInstance().stopScanning(settings.getCatalogBarcodeReaderMode(), this, lector);
        }
    }

    private void registrarLanzadores() {
        clienteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            DocumentoTabClienteFragment tab = (DocumentoTabClienteFragment) pestanya("tab_cliente");
            // A cancelled pick, a missing result or a client tab not yet restored leaves the
            // selection unchanged.
            if (result.getResultCode() == RESULT_OK && result.getData() != null && tab != null) {
                tab.seleccionarCliente(result.getData().getIntExtra("CLIENTE", 0));
            }
        });
        domicilioLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            DocumentoTabClienteFragment tab = (DocumentoTabClienteFragment) pestanya("tab_cliente");
            if (result.getResultCode() == RESULT_OK && result.getData() != null && tab != null) {
                tab.seleccionarDomicilio(result.getData().getIntExtra("domicilio", 0));
            }
        });
        // Lines, catalogue, history, top sellers, signature and charges change the stored
        // document, so it is read again whatever the result.
        recargaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> recargarDocumento());
        // The line screen leaves a new line as temporary: the lines tab stores it and applies the offers.
        // The catalogue, the client's history and the top sellers add lines through it.
        lineaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // The lines tab receives the result code and the line number (0 when no data comes
            // back) before the document is reloaded.
            if (pestanya("tab_articulos") != null) {
                ((DocumentArticlesFragment) pestanya("tab_articulos")).onLinesInserted(result.getResultCode(),
                        result.getData() != null ? result.getData().getIntExtra("documento_linea", 0) : 0);
            }
            recargarDocumento();
        });
    }

    /** The tabs read the document key from their arguments. */
    private void ponerClaveDocumento() {
        // Must run before crearPestanya for any tab that needs the key, since each tab copies the
        // arguments when it is created.
        argumentos.putInt("DOC_EJERCICIO", documento.getYear());
        argumentos.putInt("DOC_NUMERO", documento.getNumber());
        argumentos.putInt("DOC_CANAL", documento.getSeries());
        argumentos.putChar("DOC_TIPO", documento.getType());
    }

    private Fragment crearPestanya(String tag) {
        Fragment fragment;
        switch (tag) {
            case "tab_articulos":
                fragment = new DocumentArticlesFragment();
                break;
            case "tab_pedido":
                fragment = new DocumentoTabPedidoFragment();
                break;
            case "tab_cobro":
                fragment = new DocumentoTabCobroFragment();
                break;
            // Any unknown tag falls back to the client tab.
            default:
                fragment = new DocumentoTabClienteFragment();
                break;
        }
        // A copy, so later changes to argumentos do not reach a tab that was created earlier.
        fragment.setArguments(new Bundle(argumentos));
        return fragment;
    }

    /** Adds the tabs of the document: only the client tab while there is no document. */
    private void crearPestanyas() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The bar is rebuilt from scratch each time, while existing fragments are kept and only
        // missing ones are added. For example, after a new document is created the client tab
        // stays and the other three are added.
        tabs.removeAllTabs();
        int[] titulos = {R.string.tab_documento_cliente, R.string.tab_documento_articulos,
                R.string.tab_documento_pedido, R.string.tab_documento_cobro};
        for (int i = 0; i < TABS.length; i++) {
            // With no document only i = 0, the client tab, gets past this check.
            if (i > 0 && documento == null) {
                break;
            }
            if (fm.findFragmentByTag(TABS[i]) == null) {
                ft.add(R.id.lytDocumentoContenido, crearPestanya(TABS[i]), TABS[i]);
            }
            // Each tab is added unselected; seleccionarPestanya below selects the client tab and
            // shows only its fragment.
            tabs.addTab(tabs.newTab().setText(titulos[i]).setTag(TABS[i]), false);
        }
        ft.commitNow();
        seleccionarPestanya("tab_cliente");
    }

    private void seleccionarPestanya(String tag) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // selectTab notifies the listener only when the selection changes, so mostrarPestanya
            // is called afterwards to show the fragment also when the tag is already selected or
            // missing from the bar.
            if (tag.equals(tabs.getTabAt(i).getTag())) {
                tabs.selectTab(tabs.getTabAt(i));
            }
        }
        mostrarPestanya(tag);
    }

    private void mostrarPestanya(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Tabs not yet added are skipped; for example, without a document only the client fragment
        // exists, and it is the one shown.
        for (String t : TABS) {
            Fragment f = fm.findFragmentByTag(t);
            if (f != null) {
                if (t.equals(tag)) {
                    ft.show(f);
                } else {
                    ft.hide(f);
                }
            }
        }
        // commitNow applies the show and hide at once, so visibility can be checked right away, as
        // onBackPressed does with isVisible.
        ft.commitNow();
    }

    private Fragment pestanya(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Reads the document again and hands it to every tab. */
    private void recargarDocumento() {
        if (documento == null) {
            return;
        }
        db.open();
        // Reads by the current key, and a null result returns before any tab is updated.
        documento = db.getFor(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType());
        db.close();
        if (documento == null) {
            return;
        }
        // Each tab is updated only if its fragment exists, since without a document only the
        // client tab has been added.
        if (pestanya("tab_cliente") != null) {
            ((DocumentoTabClienteFragment) pestanya("tab_cliente")).setDocumento(documento);
        }
        if (pestanya("tab_articulos") != null) {
            ((DocumentArticlesFragment) pestanya("tab_articulos")).setDocument(documento);
        }
        if (pestanya("tab_pedido") != null) {
            ((DocumentoTabPedidoFragment) pestanya("tab_pedido")).setDocumento(documento);
        }
        if (pestanya("tab_cobro") != null) {
            ((DocumentoTabCobroFragment) pestanya("tab_cobro")).setDocumento(documento);
        }
        actualizarActionBar();
    }

    /**
     * Creates the document for the client chosen in the client tab: this device's series, the
     * type it was opened with, today's date and the default warehouse. insertDocument gives it the
     * next number.
     */
    private void crearDocumento(int idCliente, int idDomicilio) {
        // Built with number 0; the number that insertDocument returns is then used to read the
        // stored row back.
        Document nuevo = new Document(Calendar.getInstance().get(Calendar.YEAR), settings.getDeviceChannel(), tipo, 0);
        nuevo.setDate(Calendar.getInstance());
        nuevo.setHeaderId(idCliente);
        nuevo.setWarehouseId(idDomicilio);
        nuevo.setCustomerId(settings.getDefaultWarehouse());
        nuevo.setStatus(0);
        db.open();
        // The client's tariff, taxes, discounts and payment method
        nuevo.loadFromStoredDocument(db, idCliente, true);
        int numero = db.insertDocument(nuevo, this);
        // If reading back fails, documento stays null and no further tabs are added.
        documento = db.getFor(nuevo.getYear(), numero, nuevo.getSeries(), nuevo.getType());
        db.close();
        if (documento != null) {
            // The key goes in first so that the three tabs created by crearPestanyas get it in
            // their arguments. The client tab was created earlier, so it receives the document
            // through setDocumento instead.
            ponerClaveDocumento();
            ((DocumentoTabClienteFragment) pestanya("tab_cliente")).setDocumento(documento);
            crearPestanyas();
            actualizarActionBar();
        }
    }

    private void abrir(Intent intent) {
        recargaLauncher.launch(intent);
        // overridePendingTransition right after the launch applies the slide to the child screen's
        // entry.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Callers must have a document, because it is read here without a null check.
     */
    private Intent conDocumento(Class<?> actividad) {
        Intent intent = new Intent(this, actividad);
        intent.putExtra("DOC_EJERCICIO", documento.getYear());
        intent.putExtra("DOC_NUMERO", documento.getNumber());
        intent.putExtra("DOC_CANAL", documento.getSeries());
        intent.putExtra("DOC_TIPO", documento.getType());
        return intent;
    }

    private void abrirLinea(Intent intent) {
        lineaLauncher.launch(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Base intent for the line screen; the insert and modify actions add their extras on top of
     * it, and modify overwrites accion.
     */
    private Intent lineaNueva(Bundle data) {
        Intent intent = new Intent(this, ActDocumentoLinea.class);
        intent.putExtra("accion", "documento_nueva_linea");
        intent.putExtra("documento_ejercicio", documento.getYear());
        intent.putExtra("documento_numero", documento.getNumber());
        intent.putExtra("documento_canal", documento.getSeries());
        intent.putExtra("documento_tipo", documento.getType());
        intent.putExtra("articulo_autonum", data.getInt("articulo", 0));
        intent.putExtra("solo_stock", data.getBoolean("solo_stock", false));
        return intent;
    }

    @Override
    public void onFragmentInteraction(Bundle data) {
        String accion = data.getString("DOC_ACCION");
        // Bundles without DOC_ACCION are ignored.
        if (accion == null) {
            return;
        }
        switch (accion) {
            case "NUEVO_DOCUMENTO":
                // The document is created only once; a repeated request after it exists is
                // ignored.
                if (documento == null) {
                    crearDocumento(data.getInt("cliente", 0), data.getInt("domicilio", 0));
                }
                break;
            // Both actions store the new client and address. Only a client change also reloads the
            // client's tariff, taxes, discounts and payment method before the document is updated
            // in the database.
            case "ACTUALIZAR_CLIENTE":
            case "ACTUALIZAR_DOMICILIO":
                documento.setHeaderId(data.getInt("cliente", 0));
                documento.setWarehouseId(data.getInt("domicilio", 0));
                db.open();
                if ("ACTUALIZAR_CLIENTE".equals(accion)) {
                    documento.loadFromStoredDocument(db, data.getInt("cliente", 0), true);
                }
                db.updateContext(documento);
                db.close();
                recargarDocumento();
                break;
            case "actualizar_documento":
                recargarDocumento();
                break;
            case "documento_actualizar_actionbar":
                actualizarActionBar();
                break;
            case "documento_articulo_seleccion_multiple":
                // activar true opens the selection bar. False finishes the bar if it is open,
                // which in turn clears the selection through onDestroyActionMode.
                if (data.getBoolean("activar", false)) {
                    seleccion = startSupportActionMode(accionesSeleccion);
                } else if (seleccion != null) {
                    seleccion.finish();
                }
                break;
            case "actualizar_action_mode": {
                int cantidad = data.getInt("cantidad", 0);
                // A count of 0 closes the bar; for example, cantidad 3 sets the plural title for
                // three items.
                if (seleccion != null && cantidad > 0) {
                    seleccion.setTitle(getResources().getQuantityString(R.plurals.format_action_mode_seleccion, cantidad, cantidad));
                } else if (seleccion != null) {
                    seleccion.finish();
                }
                break;
            }
            case "ocultar_teclado":
                LocaleUtils.hideKeyboard(this);
                break;
            case "documento_cliente_elegir": {
                Intent intent = new Intent(this, ActClientes.class);
                // devolver asks the client list to return the chosen client, and clienteLauncher
                // then passes it to the client tab.
                intent.putExtra("accion", "devolver");
                clienteLauncher.launch(intent);
                break;
            }
            case "documento_cliente_ver": {
                Intent intent = new Intent(this, ActCliente.class);
                intent.putExtra("CLIENTE", data.getInt("cliente", 0));
                // Viewing a client returns nothing, so no launcher is used.
                startActivity(intent);
                break;
            }
            case "documento_cliente_domicilio_elegir": {
                Intent intent = new Intent(this, ActDomicilioElegir.class);
                intent.putExtra("accion", "devolver");
                intent.putExtra("cliente", data.getInt("cliente", 0));
                domicilioLauncher.launch(intent);
                break;
            }
            case "documento_pedido_firmar":
                abrir(conDocumento(ActDocumentoFirmar.class));
                break;
            case "documento_articulo_insertar": {
                Intent intent = lineaNueva(data);
                intent.putExtra("articulo_codbarras", data.getString("codbarras"));
                intent.putExtra("documento_lote", data.getString("lote"));
                // -1 when the tab sent no quantity.
                intent.putExtra("documento_cantidad", data.getFloat("cantidad", -1));
                abrirLinea(intent);
                break;
            }
            case "documento_articulo_modificar": {
                Intent intent = lineaNueva(data);
                // Overrides the accion set by lineaNueva.
                intent.putExtra("accion", "documento_modificar_linea");
                intent.putExtra("documento_linea", data.getInt("linea", 0));
                abrirLinea(intent);
                break;
            }
            case "documento_articulo_libre":
                abrirLinea(lineaNueva(data));
                break;
            case "documento_articulo_catalogo": {
                Intent intent = conDocumento(ActCatalogo.class);
                intent.putExtra("accion", "accion_insertar_linea_doc");
                intent.putExtra("accion_buscar", data.getString("accion_buscar"));
                abrirLinea(intent);
                break;
            }
            case "documento_articulo_historial": {
                Intent intent = new Intent(this, ActDocumentoHistorial.class);
                // its rows add lines only when it is opened to insert one
                intent.putExtra("accion", "documento_nueva_linea");
                intent.putExtra("doc_cliente", data.getInt("cliente", 0));
                intent.putExtra("doc_ejercicio", documento.getYear());
                intent.putExtra("doc_numero", documento.getNumber());
                intent.putExtra("doc_canal", documento.getSeries());
                intent.putExtra("doc_tipo", documento.getType());
                abrirLinea(intent);
                break;
            }
            case "documento_articulo_topventas": {
                Intent intent = new Intent(this, ActTopVentas.class);
                intent.putExtra("doc_ejercicio", documento.getYear());
                intent.putExtra("doc_numero", documento.getNumber());
                intent.putExtra("doc_canal", documento.getSeries());
                intent.putExtra("doc_tipo", documento.getType());
                abrirLinea(intent);
                break;
            }
            case "documento_cobros_seleccionar":
                abrir(conDocumento(ActDocumentoCobros.class));
                break;
            case "mostrar_dialogo_respuesta_pago": {
                MessageDialog dialog = MessageDialog.newInstance(getString(R.string.dialog_respuesta_pago_titulo),
                        getString(R.string.dialog_respuesta_pago_mensaje), getString(R.string.boton_aceptar), null,
                        null, null, "dialog_respuesta_pago");
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "dialog_respuesta_pago");
                // The document is reloaded at once, without waiting for the dialog to be answered.
                recargarDocumento();
                break;
            }
            default:
                break;
        }
    }

    /** The title shows the document code, and the bar takes the colour of its status. */
    private void actualizarActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(documento != null ? documento.getFormattedCode()
                    : Document.labelForType(this, tipo));
        }
        // With no document the status counts as 0, which gives the unsent colour. For example,
        // status 2 picks documento_enviado_toolbar, and any value outside 1 to 4 falls to the
        // default.
        int estado = documento != null ? documento.getStatus() : 0;
        int color;
        switch (estado) {
            case 1:
                color = R.color.documento_finalizado_toolbar;
                break;
            case 2:
                color = R.color.documento_enviado_toolbar;
                break;
            case 3:
                color = R.color.documento_enviado_modificado_toolbar;
                break;
            case 4:
                color = R.color.documento_enviado_finalizado_toolbar;
                break;
            default:
                color = R.color.documento_sinenviar_toolbar;
                break;
        }
        findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, color));
        // Rebuilds the menu so that the summary item appears once a document exists.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_documento, menu);
        // Hidden until there is a document, since the summary screen is opened with its key.
        menu.findItem(R.id.action_documento_resumen).setVisible(documento != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_documento_resumen) {
            // guardar has to run before abrir, so the save happens before the summary screen
            // starts.
            guardar();
            abrir(conDocumento(ActDocumentoResumen.class));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void guardar() {
        Fragment pedido = pestanya("tab_pedido");
        // isAdded excludes a fragment that is still found by tag but is no longer attached.
        if (pedido != null && pedido.isAdded() && documento != null) {
            ((DocumentoTabPedidoFragment) pedido).guardarDocumento();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment articulos = pestanya("tab_articulos");
        // handleBackPress gives false when the press only cleared the focused search field
        if (articulos != null && articulos.isVisible() && !((DocumentArticlesFragment) articulos).handleBackPress()) {
            return;
        }
        guardar();
        // Returns the original intent as the result data, so the caller gets back the extras it
        // sent.
        setResult(RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /** "dialog_eliminar_lineas_oferta": the lines tab asks before deleting offer lines. */
    @Override
    public void onPositive(String identificador, Bundle bundle) {
        // Only the offer-lines dialog is handled here. Its confirmation calls
        // deleteSelectedLines(false), while the selection bar's delete calls it with true.
        if ("dialog_eliminar_lineas_oferta".equals(identificador) && pestanya("tab_articulos") != null) {
            ((DocumentArticlesFragment) pestanya("tab_articulos")).deleteSelectedLines(false);
        }
    }

    @Override
    public void onNegative(String identificador, Bundle bundle) {
    }

    @Override
    public void onNeutral(String identificador, Bundle bundle) {
    }
}
