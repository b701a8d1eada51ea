package es.brasalor.mobile.features.docs.ui;

import app.clients.Client;
import androidx.activity.result.contract.ActivityResultContracts;
import app.database.DatabaseFacade;
import app.dialog.MessageDialogFragment;
import app.dalrania.ServedHistoryFragment;
import app.dalrania.PendingHistoryFragment;
import app.document.DocumentLine;
import app.document.Document;
import app.listener.FragmentInteractionListener;
import app.document.model.ServedSale;
import app.document.model.PendingSale;
import app.document.model.SalePrice;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.ScreenTools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import es.brasalor.mobile.R;

/* Actividad para listar los documentos de un cliente en un fragment*/
public class ActDocumentoHistorial extends AppCompatActivity implements FragmentInteractionListener, ActivityResultCallback<ActivityResult> {
    /**
     * Every read below opens the repository just before the query and closes it right after, so no
     * call here leaves it open between steps.
     */
    private DatabaseFacade repositorio;  // Repositorio de datos

    /**
     * Read from the saved state first, then from the "doc_cliente" extra, with 0 as the default.
     * Both tab fragments receive it as "CLIENTE".
     */
    private int clienteId;  // Cliente para el que se desea ver el histórico
    /**
     * Looked up in onCreate by fiscal year, number, channel and type. It is null when no document
     * matches, and the code checks it before every status, line or update use.
     */
    private Document documento;  // Documento abierto
    private AppSettings sesion;  // Ajustes de la aplicación
    /**
     * Registered in onCreate before the activity starts, as the Activity Result API requires.
     * Results come back to onActivityResult on this activity.
     */
    private ActivityResultLauncher<Intent> lanzadorLinea;

    /**
     *  Monta el listado de vistas del documento
     */
    private void setupTabs() {
        // Creación del pagerAdapter que gestiona los fragmentos (pantallas)
        HistorialPagerAdapter pagerAdapter = new HistorialPagerAdapter(this);
        // Inicialización de las vistas
        TabLayout tabs = findViewById(R.id.tabsHistorial);
        // Tab position 0 is served history and position 1 is pending history. The labels here and
        // createFragment in HistorialPagerAdapter must keep the same order.
        ViewPager2 pager = findViewById(R.id.vpHistorialTabs);
        // Preparación del adapter que controla las vistas
        pager.setAdapter(pagerAdapter);
        // Preparación de los labels de los tabs
        new TabLayoutMediator(tabs, pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                switch (position) {
                    case 0:
                        tab.setText(getString(R.string.tab_historial_servidos));
                        break;
                    case 1:
                        tab.setText(getString(R.string.tab_historial_pendientes));
                        break;
                }
            }
        }).attach();
    }

    /*
        Actualiza el titulo, color de la barra superior y color de la barra inferior en función del
        estado documento
     */
    private void updateToolbar(){
        // Indica si es dispositivo hibrido (pantalla grande en vertical)
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Example: a large tablet at rotation 0 or 180 counts as hybrid, but the same tablet at 90
        // does not. The full top bar shows only in the first case.
        boolean isHybridDevice=(getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                && (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180);
        // Inicialización de las vistas
        View fullTopBar=findViewById(R.id.lytBarraSuperior);

        // Si es un dispositivo hibrido muestra la barra superior
        if(isHybridDevice){
            // Rellena sus vistas
            TextView leftText=findViewById(R.id.tvBarraTextoIzquierda);
            leftText.setText(getString(R.string.subtitle_activity_act_catalogo));    // Nombre de la actividad
            TextView rightText=findViewById(R.id.tvBarraTextoDerecha);
            rightText.setText(documento != null ? documento.getFormattedCode() : "");    // Nombre del documento
            // Muestra la barra
            fullTopBar.setVisibility(View.VISIBLE);
        }else{
            // Si no es un dispositivo hibrido esconde la barra
            fullTopBar.setVisibility(View.GONE);
        }

        // Inicialización de las vistas del toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Si el toolbar no es nulo se configura
        if (toolbar != null) {
            // Obtiene el cliente del documento
            repositorio.open();
            // The client is read before the document check, so the title is set even when
            // documento is null.
            Client cliente = repositorio.getClient(clienteId);
            repositorio.close();
            // Actualiza el titulo del toolbar
            toolbar.setTitle(String.format(getString(R.string.format_historico_toolbar_title),
                    cliente.getName()));
            // Colores en función del estado del documento
            if (documento != null) {
                // Inicialización de las vistas del toolbar
                TabLayout tabs = findViewById(R.id.tabsHistorial);
                // Setting this flag is what lets the window colour its own status and navigation
                // bar backgrounds, so the two colour calls below depend on it.
                Window window=getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Actualiza los colores al color en función del estado del documento
                switch (documento.getStatus()) {
                    // Statuses 1 to 4 each tint the toolbar, tabs, top bar and both system bars.
                    // Any other status value keeps the layout's default colours.
                    case 1: // Finalizado
                        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                        fullTopBar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                        // Cambia el color de la barra de estado del sistema
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                        // Cambia el color de la barra de navegacion del sistema
                        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                        break;
                    case 2: // Enviado
                        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                        fullTopBar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                        // Cambia el color de la barra de estado del sistema
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                        // Cambia el color de la barra de navegacion del sistema
                        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                        break;
                    case 4: // Enviado y finalizado
                        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                        fullTopBar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                        // Cambia el color de la barra de estado del sistema
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                        // Cambia el color de la barra de navegacion del sistema
                        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                        break;
                    case 3: // Enviado y modificado
                        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                        fullTopBar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                        // Cambia el color de la barra de estado del sistema
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                        // Cambia el color de la barra de navegacion del sistema
                        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                        break;
                }
            }
            // Called after the title and colours are applied to the toolbar.
            setSupportActionBar(toolbar);
        }

        // Activa el botón de retorno en la barra superior (si la hay)
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sincroniza los términos de búsqueda en todos los fragments hijos
     * @param searchText Término de búsqueda que se desea establecer en el SearchView
     */
    private void applySearchFilter(String searchText) {
        // "f0" and "f1" follow the "f" plus item id tag FragmentStateAdapter gives its pages,
        // where the default ids equal positions 0 and 1. Overriding getItemId in
        // HistorialPagerAdapter would change these names.
        ServedHistoryFragment fragment = (ServedHistoryFragment) getSupportFragmentManager().findFragmentByTag("f0");
        // A tab that has not been created yet returns null. It is skipped and gets no text until
        // the next query change.
        if (fragment != null) { // Comprueba que el fragment existe
            fragment.setDescription(searchText);
            fragment.refresh();
        }
        PendingHistoryFragment fragment2 = (PendingHistoryFragment) getSupportFragmentManager().findFragmentByTag("f1");
        if (fragment2 != null) { // Comprueba que el fragment existe
            fragment2.setDescription(searchText);
            fragment2.refresh();
        }
    }

    /**
     * Inicialización común del activity
     */
    private void initViews() {
        // The toolbar goes first, and its tab colours are applied before the pager is attached.
        updateToolbar();
        // Prepara el tabslayout y los distintos fragmentos
        setupTabs();
    }

    /**
     * Cierra la actividad devolviendo el resultado al padre
     */
    private void closeWithResult(){
        // Back and the toolbar home button both end here. The caller always receives
        // RESULT_CANCELED along with the intent this activity was started with.
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
        // Indica el tipo de animación que se desea aplicar
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Recibe el callback desde el fragment ServedHistoryFragment cuando se selecciona un artículo
     * y realiza la acción de edición de una línea
     * @param parametros Bundle de parámetros que indica el tipo y autonum del item seleccionado
     */
    @Override
    public void onFragmentInteraction(Bundle parametros) {
        // Obtiene el tipo de item y el autonum del bundle
        String tipo= parametros.getString("tipo");
        // "tipo" selects the source table: "pendiente" reads a PendingSale and "servido" reads an
        // ServedSale, each keyed by the client and "autonum".
        int autonum=parametros.getInt("autonum");
        // Compruebas que hay documento y tipo antes de lanzar la pantalla
        if(documento !=null && tipo != null){
            // When the record is missing, it stays false. Only an outdated article blocks the line
            // and shows the dialog instead.
            Boolean bloqueado=false;
            // Comprueba si el artículo está desfasado
            switch (tipo){
                case "pendiente":
                    // Obtiene el performance y comprueba el bloqueo
                    repositorio.open();
                    PendingSale performance=repositorio.findPendingSale(clienteId, autonum);
                    // The outdated check runs before the line is created, so a blocked item never
                    // creates or saves a basket line.
                    bloqueado=performance != null &&  performance.loadType(repositorio).isOutdated();
                    repositorio.close();
                    if (performance == null)
                        return;
                break;
                case "servido":
                    // Obtiene el assessment y comprueba el bloqueo
                    repositorio.open();
                    ServedSale assessment=repositorio.getSale(clienteId, autonum);
                    bloqueado= assessment != null && assessment.loadType(repositorio).isOutdated();
                    repositorio.close();
                    if (assessment == null)
                        return;
            }

            // Si el artículo no está bloqueado se añade
            if(!bloqueado){
                // Crea una línea con los datos básicos del documento
                DocumentLine linea=documento.createNewLine(ActDocumentoHistorial.this,true);
                // Si la línea no es nula.
                if (linea != null) {
                    // Talla del artículo en el histórico
                    int oferta = 0;
                    // Obtiene los datos en función del tipo del item
                    switch (tipo){
                        case "pendiente":
                            // Obtiene el performance del repositorio
                            repositorio.open();
                            // The record is read again here because the lookup in the outdated
                            // check was closed along with the repository.
                            PendingSale performance = repositorio.findPendingSale(clienteId, autonum);
                            // Precarga los datos desde el histórico en la línea
                            linea.setSubjectId(performance.getTypeId());     // Artículo
                            linea.setGradeCode(performance.loadType(repositorio).getDescription());    // Descripción
                            // Comprueba si existe el color que se desa usar
                            if (repositorio.getMatch(performance.getTypeId(), performance.getLabel()) != null)
                                linea.setSectionCode(performance.getLabel());    // Color
                            else
                                linea.setSectionCode(null);
                            // The colour is kept only while the article still has it. Otherwise
                            // the line starts with no colour.
                            linea.setThirdTerm(performance.getWeight());         // Servido
                            // Comprueba si se trabaja con precio piezas o precio tarifa
                            if (sesion.getRatePriceOption().equals("tarifa")) {
                                // Obtiene el cliente para conseguir la tarifa asociada
                                Client cliente = repositorio.getClient(clienteId);
                                // Obtiene el precio de venta asociado a la tarifa
                                SalePrice precioVenta = repositorio.getRecord(performance.getTypeId(), performance.getLabel(), performance.getOrdinal(), cliente.getTariff());
                                // Si el precio de venta no es nulo se carga con su precio
                                if(precioVenta !=null){
                                    // In "tarifa" mode the price comes from the client's tariff
                                    // for this article, colour and size. With no matching price it
                                    // is 0, and the discount is always 0.
                                    linea.setAverage(precioVenta.getPrice());      // Precio
                                }else{
                                    // Si no tiene precio se carga con 0
                                    linea.setAverage(0);
                                }
                                linea.setWritten(0);                    // Descuento
                            } else {
                                // In any other price mode the line copies the historic price and
                                // discount and uses sale mode 'H'. Tariff mode sets no sale mode.
                                linea.setAverage(performance.getMinimum());     // Precio
                                linea.setWritten(performance.getMedian());     // Descuento
                                linea.setModality('H');                        // Forma de venta
                            }
                            // Sent as "talla_historico". It stays 0 when "tipo" matches neither
                            // case.
                            oferta = performance.getOrdinal();                 // Talla
                            // Guarda el artículo en cesta para poder acceder a él si la actividad se pausa
                            repositorio.saveBasketLine(linea,true);
                            repositorio.close();
                            break;
                        // The same as the pending case, plus the rating, which only served records
                        // carry.
                        case "servido":
                            // Obtiene el assessment del repositorio
                            repositorio.open();
                            ServedSale assessment = repositorio.getSale(clienteId, autonum);
                            // Precarga los datos desde el histórico en la línea
                            linea.setSubjectId(assessment.getTypeId());     // Artículo
                            linea.setGradeCode(assessment.loadType(repositorio).getDescription());    // Descripción
                            // Comprueba si existe el color que se desa usar
                            if (repositorio.getMatch(assessment.getTypeId(), assessment.getCode()) != null)
                                linea.setSectionCode(assessment.getCode());    // Color
                            else
                                linea.setSectionCode(null);
                            linea.setThirdTerm(assessment.getScore());         // Servido
                            // Comprueba si se trabaja con precio piezas o precio tarifa
                            if (sesion.getRatePriceOption().equals("tarifa")) {
                                // Obtiene el cliente para conseguir la tarifa asociada
                                Client cliente = repositorio.getClient(clienteId);
                                // Obtiene el precio de venta asociado a la tarifa
                                SalePrice precioVenta = repositorio.getRecord(assessment.getTypeId(), assessment.getCode(), assessment.getOrdinal(), cliente.getTariff());
                                // Si el precio de venta no es nulo se carga con su precio
                                if(precioVenta !=null){
                                    // CArga datos a la línea
                                    linea.setAverage(precioVenta.getPrice());   // Precio
                                }else{
                                    // Si no tiene precio se carga con 0
                                    linea.setAverage(0);
                                }
                                linea.setWritten(0);                     // Descuento
                            } else {
                                linea.setAverage(assessment.getWeight());   // Precio
                                linea.setWritten(assessment.getAverage());   // Descuento
                                linea.setModality('H');                      // Forma de venta
                            }

                            linea.setRemarks(assessment.getNote());     // Valoracion
                            oferta = assessment.getOrdinal();                  // Talla
                            // Guarda el artículo en cesta para poder acceder a él si la actividad se pausa
                            repositorio.saveBasketLine(linea,true);
                            repositorio.close();
                    }

                    // Crea el intent para ir a la actividad de linea
                    Intent i = new Intent(ActDocumentoHistorial.this, ActDocumentoLinea.class);
                    // Indica que se debe crear una nueva línea
                    i.putExtra("accion", "documento_nueva_linea");
                    // Pasa el documento y el artículo asociado a actividad líneas
                    i.putExtra("documento_linea", linea.getCount());
                    // The line is saved to the basket before launch, so the line activity can find
                    // it by this line id.
                    i.putExtra("articulo_autonum", linea.getSubjectId());
                    // Pasa el documento a la actividad con histórico de documento
                    i.putExtra("documento_ejercicio", documento.getYear());
                    // These four values identify the open document in the line activity, just as
                    // they identify it in this activity's own extras and saved state.
                    i.putExtra("documento_numero", documento.getNumber());
                    i.putExtra("documento_canal", documento.getSeries());
                    i.putExtra("documento_tipo", documento.getType());
                    // No indica stock
                    i.putExtra("solo_stock", false);
                    // Se desea bloquear campos porque es desde un histórico
                    i.putExtra("desde_historico", true);
                    // Pasa la talla del histórico
                    i.putExtra("talla_historico", oferta);
                    // Lanza la actividad de línea
                    lanzadorLinea.launch(i);
                    // Indica el tipo de animación que se desea aplicar
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }else{
                // Si está desfasado muestra un mensaje advirtiéndolo
                MessageDialogFragment.newInstance(
                        getString(R.string.dialog_articulo_desfasado_titulo),     // Título
                        getString(R.string.dialog_articulo_desfasado_mensaje),  // Mensaje
                        getString(R.string.boton_aceptar)               // Boton
                ).show(getSupportFragmentManager(), "dialog_articulo_desfasado");
            }
        }
    }

    /**
     * Método invocado cuando el usuario presiona el botón de retroceso
     */
    @Override
    public void onBackPressed() {
        // Back always cancels through closeWithResult rather than the default finish.
        closeWithResult();
    }

    /**
     * Inicialización de la actividad
     *
     * @param savedInstanceState bundle padre
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inicialización común a todas las actividades
        super.onCreate(savedInstanceState);
        // Obtiene la referencia a los ajustes de la aplicación y del repositorio
        sesion = AppSettings.getInstance(this.getApplication());
        // Settings must be loaded before applyLanguage, and the language must be set before
        // setContentView, so the layout inflates with the user's locale.
        repositorio = DatabaseFacade.getInstance(ActDocumentoHistorial.this);
        // Establece el idioma de la aplicación al idioma del usuario
        LocaleUtils.applyLanguage(this, sesion);
        // Según el tamaño de pantalla fija la orientación vertical
        if (ScreenTools.getScreenSizeClass(this) == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Establece la vista inicial del the controlador UI
        setContentView(es.brasalor.mobile.R.layout.activity_documento_historial);
        // Prepara el lanzador de ActDocumentoLinea
        lanzadorLinea=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
        // Solicita información del cliente
        int ejercicio, canal, numero;
        // Defaults when a key is missing: 0 for the numbers and '*' for the type. The saved state
        // omits the document keys when documento was null.
        char tipo;
        // Desempaqueta bundle con el identificador del cliente
        if (savedInstanceState != null) {
            // La actividad se ha reiniciado
            clienteId = savedInstanceState.getInt("doc_cliente", 0);
            // The keys match the ones written in onSaveInstanceState. A restored activity reloads
            // the same document instead of relying on the original intent.
            ejercicio = savedInstanceState.getInt("doc_ejercicio", 0);
            canal = savedInstanceState.getInt("doc_canal", 0);
            tipo = savedInstanceState.getChar("doc_tipo", '*');
            numero = savedInstanceState.getInt("doc_numero", 0);
        } else {
            // Es la primera vez que se inicia esta actividad. Los datos vienen en los extras del intent
            clienteId = getIntent().getIntExtra("doc_cliente", 0);
            // On a first start, the caller must pass these extras with the same names.
            ejercicio = getIntent().getIntExtra("doc_ejercicio", 0);
            canal = getIntent().getIntExtra("doc_canal", 0);
            tipo = getIntent().getCharExtra("doc_tipo", '*');
            numero = getIntent().getIntExtra("doc_numero", 0);
        }

        // Obtiene el documento
        repositorio.open();
        documento = repositorio.getDocument(ejercicio, numero, canal, tipo);
        repositorio.close();

        // Runs after documento is loaded, because updateToolbar reads its name and status.
        initViews();
    }

    /**
     * Inicialización de los elementos de menú.
     *
     * @param menu conjunto de opciones del menú
     * @return {@code true}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Carga el menú de opciones
        getMenuInflater().inflate(R.menu.menu_documento_historial, menu);
        // Obtiene el searchView y añade una hint de color
        SearchView searchview = (SearchView) menu.findItem(R.id.opc_documento_historial_buscar).getActionView();
        // The flags overload of fromHtml exists from API 24. Older versions use the
        // single-argument form, and both render the hint in light grey.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// Compatibilidad con esta API
            searchview.setQueryHint(Html.fromHtml("<font color = #D8D8D8>"+getString(R.string.hint_historico_buscar)+"</font>",Html.FROM_HTML_MODE_LEGACY));
        } else {
            searchview.setQueryHint(Html.fromHtml("<font color = #D8D8D8>"+getString(R.string.hint_historico_buscar)+"</font>"));
        }
        // Elimina el límite de ancho por defecto del searchview
        searchview.setMaxWidth(Integer.MAX_VALUE);
        // Both callbacks filter with the same text, so typing and submitting behave alike.
        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String searchText) {
                // Aplica el filtro de búsqueda
                applySearchFilter(searchText);
                // Returning false leaves the search view's own default handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String searchText) {
                // Aplica el filtro de búsqueda
                applySearchFilter(searchText);
                return false;
            }
        });
        // Returning true makes the menu show.
        return true;
    }

    /**
     * Evento de selección de un {@link MenuItem}.
     *
     * @param item elemento del menú de opciones
     * @return valor booleano que indica si el elemento del menú ha sido tratado con éxito.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Comprobación del {@link MenuItem}
        if (item.getItemId() == android.R.id.home)
            closeWithResult();
        // Home closes the activity and is still passed on to the superclass, whose return value is
        // used.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Guarda valores dinámicos antes de una rotación de la pantalla y a otros eventos posibles.
     *
     * @param outState variable bundle para guardar parejas de objetos
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key names here must stay equal to those read in onCreate.
        super.onSaveInstanceState(outState);
        // Guarda identificador del cliente
        outState.putInt("doc_cliente", clienteId);
        // Guarda el documento seleccionado
        if (documento != null) {
            // With no document, only the client is saved, and a restart looks up ejercicio 0,
            // number 0, channel 0, type '*'.
            outState.putInt("doc_ejercicio", documento.getYear());
            outState.putInt("doc_canal", documento.getSeries());
            outState.putChar("doc_tipo", documento.getType());
            outState.putInt("doc_numero", documento.getNumber());
        }
    }

    /**
     * Retorno del resultado de otra actividad
     *
     * @param result Resultado de la actividad
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        // Obtiene el resultado de la actividad anterior
        int requestCode=result.getResultCode();
        // Comprueba si ha finalizado caulquier accion correctamente
        if (requestCode == RESULT_OK || requestCode== 1552) {
            // Recoge el accionRetorno de los preferences
            switch (sesion.getDocInsertBehavior()) {
                // RESULT_OK and 1552 both count as success. The return action stored in the
                // settings decides whether to leave or stay.
                case "volver_documento":
                    // Devuelve el resultado a actividad que incluyó en intent
                    setResult(requestCode, getIntent());
                    // The result code received from the line activity is passed back unchanged to
                    // this activity's caller.
                    finish();
                    // Animaciones de transición
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                    break;
                // The activity stays open. The document is refreshed, and the snackbar shows only
                // when insertTemporaryLines returns true and the layout has a coordinatorLayout.
                case "volver_catalogo":
                    // Solo se notifica el cambio para que actualice la vista
                    if (documento != null) {
                        // Si el documento se actualiza, notifica la inserción del artículo
                        if(documento.insertTemporaryLines(this)){
                            CoordinatorLayout layout= findViewById(R.id.coordinatorLayout);
                            if(layout != null){
                                Snackbar.make(
                                        layout,
                                        String.format(getString(R.string.format_catalogo_articulo_insertado_documento),documento.getFormattedCode()),
                                        Snackbar.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    // Any other return action leaves the screen as it is.
                    break;
            }
        }
    }

    /**
     *  Adapta se encarga de manejar los Fragments y las vistas
     */
    private class HistorialPagerAdapter extends FragmentStateAdapter {

        /**
         * Page fragments are created lazily and restored by ViewPager2. applySearchFilter finds
         * them by tag and does not keep references.
         */
        public HistorialPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {

            // Manda informacion al Fragment
            Bundle bundle = new Bundle();
            // Every page gets the client id, and the history kind is added per position.
            bundle.putInt("CLIENTE", clienteId);

            // Position 0 must build a ServedHistoryFragment and position 1 a
            // PendingHistoryFragment, because applySearchFilter casts by tag to those types.
            switch (position) {
                case 0:
                    bundle.putString("TIPO_HISTORIAL", "servidos");
                    ServedHistoryFragment fragment = new ServedHistoryFragment(ActDocumentoHistorial.this);
                    fragment.setArguments(bundle);
                    return fragment;
                case 1:
                    bundle.putString("TIPO_HISTORIAL", "pendientes");
                    PendingHistoryFragment fragment2 = new PendingHistoryFragment();
                    fragment2.setArguments(bundle);
                    return fragment2;
                // Never reached while getItemCount returns 2. It falls back to the served history.
                default:
                    bundle.putString("TIPO_HISTORIAL", "servidos");
                    ServedHistoryFragment fragment3 = new ServedHistoryFragment(ActDocumentoHistorial.this);
                    fragment3.setArguments(bundle);
                    return fragment3;
            }
        }

        @Override
        public int getItemCount() {
            // Must match the two tab labels in setupTabs and the two tags read in
            // applySearchFilter.
            return 2; // Número de tabs/fragmentos
        }
    }
}
