/*
 * Runs the article catalog screen. Three fragments share one container: the list, the article
 * detail and the colour/size view. showFragment switches between them, onBackPressed unwinds them,
 * and currentFragmentTag records which one is in front. The intent's "accion" extra chooses
 * browsing, opening one article, or inserting a line into a document, load or service order, and
 * each insert mode has its own editor launcher. One filters Bundle is edited by the side drawer,
 * redrawn and pushed to the list by refreshFilters, and carried across recreation by
 * onSaveInstanceState and onCreate. Hardware, camera and parsed barcodes all end in
 * handleScannedCode.
 */
package es.brasalor.mobile.features.catalog.ui;

import app.barcode.BarcodeScanner;
import app.catalog.ArticleDetailFragment;
import app.catalog.ArticleColorSizeFragment;
import app.catalog.SuggestionAdapter;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.dialog.RadioSelectionDialog;
import app.document.Document;
import app.listener.FragmentInteractionListener;
import app.cargo.CargoRecord;
import app.location.LocationTrackerManager;
import app.log.LogReporter;
import app.document.model.Article;
import app.document.model.Lot;
import app.document.model.Brand;
import app.document.model.BrandRef;
import app.document.model.Family;
import app.document.model.FamilyRepresentative;
import app.document.model.PriceList;
import app.document.model.SalesRep;
import app.document.model.Season;
import app.document.model.SizeVariant;
import app.document.model.Warehouse;
import scan.BarcodeResult;
import scan.BarcodeResultParser;
import app.jobs.Service;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.PermissionHelper;
import app.util.ScreenTools;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.features.docs.ui.ActDocumento;
import es.brasalor.mobile.features.docs.ui.ActDocumentoLinea;
import es.brasalor.mobile.features.loads.ui.ActCargaLinea;
import es.brasalor.mobile.features.work.ui.ActServicioTrabajoMaterial;
import es.brasalor.mobile.settings.ui.ActConfiguracion;
import es.brasalor.mobile.util.barcode.camera.mlkit.CameraActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FragmentInteractionListener so the catalog fragments can send requests, keyed by
 * "CATALOGO_ACCION", to onFragmentInteraction. Implements RadioListener so every filter picker
 * reports its choice to onSelected, keyed by the dialog id it was built with.
 */
public class ActCatalogo extends AppCompatActivity implements FragmentInteractionListener, RadioSelectionDialog.RadioListener{

    /**
     * Clases privadas
     */
    private class SyncReceiver extends BroadcastReceiver  {
        /**
         * onResume registers this receiver with the local broadcast manager under two filters and
         * onPause removes it, so it only runs while the activity is in the foreground. A null
         * action or an unknown task is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "es.brasalor.mobile.sincronizacion":
                        // The extra defaults to false, so a synchronization broadcast that does
                        // not carry "fin_sincronizar" leaves the list as it is.
                        boolean finSincronizar = intent.getBooleanExtra("fin_sincronizar",false);
                        if (finSincronizar){
                            // Actualizamos el catalogo tras la sincronizacion
                            CatalogoListaFragment fragment1 = (CatalogoListaFragment)getSupportFragmentManager().findFragmentByTag("catalogo_lista");
                            if (fragment1 != null) {
                                // Only a list fragment already added under the "catalogo_lista"
                                // tag is reloaded; while the activity is opened straight on an
                                // article there may be none, and the broadcast is then dropped.
                                fragment1.reloadData(true);
                            }
                        }
                        break;
                    case "es.brasalor.mobile.service.gps":
                        String task = intent.getStringExtra("TASK");
                        if (task != null){
                            switch (task){
                                case "check_settings":
                                    // When the service sends the settings failure in the
                                    // "exception" extra, it is cast to ResolvableApiException so
                                    // the system resolution dialog can be started with request
                                    // code 1, and a failed send is only logged. Without an
                                    // exception the app's own enable-GPS dialog is shown. Both
                                    // branches are skipped once settings.isAskedGpsFunction()
                                    // reports the user was already asked.
                                    Exception e = (Exception)intent.getSerializableExtra("exception");
                                    if (e != null){
                                        if (!settings.isAskedGpsFunction()){
                                            try {
                                                ((ResolvableApiException)e).startResolutionForResult(ActCatalogo.this, 1);
                                            } catch (IntentSender.SendIntentException sendException) {
                                                LogReporter.logInfo("ActCatalogo","PendingIntent unable to execute request.");
                                            }
                                        }
                                    } else {
                                        if (!settings.isAskedGpsFunction()){
                                            LocationTrackerManager.showEnableGpsDialog(ActCatalogo.this);
                                        }
                                    }
                                    break;
                                case "enable_location":
                                    // The permission request is handed to PermissionHelper with
                                    // the fixed code 8103, and only while the settings do not yet
                                    // record that the location permission was asked.
                                    if (!settings.isAskedLocationPermission()){
                                        PermissionHelper.handlePermissionResult(8103,ActCatalogo.this);
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Created in onCreate only when the scanner type setting is "lector", and handed to
     * barcodeScanner in onResume and onPause. Every path ends in handleScannedCode, which ignores
     * codes unless the list fragment is in front.
     */
    private class BarcodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null){
                    switch (action){
                        case "com.query.querypicker.barcode.scanned":
                            // The scan is accepted only when the result extra equals 4096; the
                            // default of 0 means a broadcast without that extra is ignored.
                            int result = intent.getIntExtra("com.query.querypicker.barcode.scanned_result",0);
                            if (result == 4096) {
                                String barcode = intent.getStringExtra("com.query.querypicker.barcode.scanned_data");
                                handleScannedCode(barcode);
                            }
                            break;
                        case "com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION":
                            // This second broadcast format carries the code in a plain "DATA"
                            // extra and has no result field, so a null check is the only guard.
                            String barcode2 = intent.getStringExtra("DATA");
                            if (barcode2 != null){
                                handleScannedCode(barcode2);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Variables privadas
     */
    private SyncReceiver syncReceiver;
    /**
     * Stays null unless the scanner type is "lector" at creation; onResume and onPause pass it to
     * the scanner only for that type.
     */
    private BarcodeReceiver barcodeReceiver;
    private BarcodeScanner barcodeScanner;
    /**
     * Shared singleton; every method here calls open() before a query and close() right after, and
     * keeps no open connection between calls.
     */
    private DatabaseFacade databaseFacade;

    // Items de la barra de acciones
    private MenuItem searchMenuItem;
    private MenuItem barcodeMenuItem;
    private MenuItem viewModeMenuItem;
    private MenuItem stockMenuItem;
    private MenuItem optionsMenuItem;

    /**
     * Tag of the fragment in front: "catalogo_lista", "catalogo_articulo" or
     * "catalogo_articulo_detalles". onBackPressed, handleScannedCode and the search listeners
     * branch on it, so every fragment switch must update it.
     */
    private String currentFragmentTag;
    /**
     * Mode from the launching intent's "accion" extra; it may be null. It is saved and restored
     * across recreation and copied into filters so the list fragment sees the same mode.
     */
    private String action;
    /**
     * Last query typed or submitted; showFragment and onBackPressed put it back into the
     * SearchView when the list returns, and the debounced search reads it when it fires.
     */
    private String searchQuery;

    /**
     * Article shown by the detail fragment; the stock menu option passes it to the stock screen
     * and loads its size variants.
     */
    private int articleId;
    /**
     * Only ever read from saved state and written back to it; the tariff long-press writes it into
     * the tariff filter.
     */
    private int rateId;

    /**
     * Restored from saved state so a custom title survives rotation; setupToolbar uses it before
     * the default titles.
     */
    private String actionBarTitle;
    /**
     * Code delivered by the camera or parser launchers. It is kept here and processed in onResume,
     * after the activity is back in front, and then cleared so it is handled once.
     */
    private String pendingBarcode;

    /**
     * All launchers are registered in registerResultLaunchers during onCreate. AndroidX requires
     * registerForActivityResult to run before the activity is started.
     */
    private ActivityResultLauncher<Intent> articleLineLauncher;
    private ActivityResultLauncher<Intent> serviceLineLauncher;
    private ActivityResultLauncher<Intent> documentLauncher;
    private ActivityResultLauncher<Intent> loadLineLauncher;
    private ActivityResultLauncher<Intent> clientLauncher;
    private ActivityResultLauncher<Intent> barcodeResultLauncher;
    private ActivityResultLauncher<Intent> cameraLauncher;

    /**
     * True only on a fresh start. It is saved as false after the first onCreate, so a recreated
     * activity does not add fragments again and relies on the FragmentManager to restore them.
     */
    private boolean firstLoad = true;
    /**
     * Set from the "android.hardware.camera.any" system feature; the camera barcode menu item is
     * shown only when this is true.
     */
    private boolean hasCamera = false;
    /**
     * Gate for the hardware scan buttons: onKeyDown clears it on the first press, and onKeyUp sets
     * it again for ENTER or the listed scan codes. Key-repeat events arriving while a button is
     * held therefore go to the superclass.
     */
    private boolean scanReady = true;

    /**
     * Objetos privados
     */
    private Document document;      // Cabecera de documento, 'null' si no es necesario
    private CargoRecord loadDocument;  // Cabecera de carga, 'null' si no es necesaria
    private Service serviceOrder; // Servicio a tecnico, 'null' si no es necesaria
    private AppSettings settings;

    /**
     * Live filter state. String keys: "filtro_familia", "filtro_marca", "filtro_temporada".
     * Boolean keys: "filtro_solo_stock", "filtro_favoritos". Int keys: "filtro_precio_cliente",
     * "filtro_tarifa", "filtro_almacen". It also carries "accion" and, when opened on one article,
     * "catalogo_articulo". The same Bundle object is passed to the fragments.
     */
    private Bundle filters;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    // Handler y Runnable para el retraso en la ejecucion de la busqueda
    private Handler searchHandler;
    /**
     * Replaced on every keystroke. The previous one is removed from searchHandler first, so only
     * the last text typed within 300 ms reaches the list.
     */
    private Runnable searchRunnable;

    /**
     * Deshabilita los MenuItem
     */
    private void disableMenuItems(){
        // Triggered by the fragment action "accion_bloquear_barra"; optionsMenuItem is left
        // untouched. The null checks cover calls made before onCreateOptionsMenu has stored the
        // items.
        if (searchMenuItem != null){
            searchMenuItem.setEnabled(false);
        }
        if (viewModeMenuItem != null){
            viewModeMenuItem.setEnabled(false);
        }
        if (barcodeMenuItem != null){
            barcodeMenuItem.setEnabled(false);
        }
        if (stockMenuItem != null){
            stockMenuItem.setEnabled(false);
        }
    }

    /**
     * Impide que la barra de acciones se desplace (scroll) con el listado
     */
    private void disableAppBarScroll(){
        // Bloqueamos el scrolling de la barra de acciones
        Toolbar toolbar = findViewById(es.brasalor.mobile.R.id.toolbar);
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing every scroll flag pins the toolbar while the article detail is in front;
        // enableAppBarScroll sets flags 5 again when the list returns.
        layoutParams.setScrollFlags(0);
    }

    /**
     * Configura la vista del aside de filtro
     */
    private void setupFilterDrawer() {
        drawerLayout = (DrawerLayout) findViewById(es.brasalor.mobile.R.id.lytCatalogoDrawer);
        // Locked closed so a swipe cannot open it; the drawer opens only through the fragment
        // action "accion_mostrar_filtro" in onFragmentInteraction.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationView = (NavigationView) findViewById(es.brasalor.mobile.R.id.nvCatalogoFiltro);

        // COMPROBAMOS SI SE HA ABIERTO DESDE UN DOCUMENTO O UN SERVICIO
        if ((document != null) || (serviceOrder != null)){
            // For a document the client is read through document.getHeaderId(); for a service
            // order it comes from serviceOrder.getCliente(). That client's id always becomes the
            // client-price filter. Its tariff replaces the tariff filter only when it is nonzero.
            databaseFacade.open();
            Client tempClient;
            if (document != null){
                tempClient = databaseFacade.getClient(document.getHeaderId());
            } else {
                tempClient = databaseFacade.getClient(serviceOrder.getCliente());
            }
            databaseFacade.close();
            // PRECIO CLIENTE
            filters.putInt("filtro_precio_cliente", tempClient.getId());
            // TARIFA
            if (tempClient.getTariff() != 0) {
               filters.putInt("filtro_tarifa", tempClient.getTariff());
            }
            if (document != null){
                // ALMACEN
                filters.putInt("filtro_almacen", document.getCustomerId());
                // The brand is pinned from document.getCarrierCode() only when brand filtering is
                // enabled and the code is not null; the family is cleared at the same time. The
                // season is pinned from document.getAgentCode() unless the season setting is
                // "no_solicitar".
                if (settings.isFilterBrand() || !settings.getFilterSeason().equals("no_solicitar")){
                    // MARCA
                    if (settings.isFilterBrand() && (document.getCarrierCode() != null)) {
                        filters.putString("filtro_marca", document.getCarrierCode());
                        filters.putString("filtro_familia", null);
                    }
                    // TEMPORADA
                    if (!settings.getFilterSeason().equals("no_solicitar") && (document.getAgentCode() != null)) {
                        filters.putString("filtro_temporada", document.getAgentCode());
                    }
                }
            }
        } else {
            // TARIFA
            databaseFacade.open();
            // Without a document or service, the tariff comes from the sales rep in
            // getRepresentative1(). Example: a rep with tariff 0 and price lists [5, 8] gets
            // tariff 5; with no price lists it gets 1. When the rep is not found, no tariff is
            // set.
            SalesRep tempVen = databaseFacade.getSalesRep(settings.getRepresentative1());
            if (tempVen != null) {
                int tarifa = tempVen.getTariff();
                if (tarifa == 0) {
                    if (databaseFacade.getPriceLists(null).size() > 0) {
                        tarifa = databaseFacade.getPriceLists(null).get(0).getNumber();
                    } else {
                        tarifa = 1;
                    }
                }
                filters.putInt("filtro_tarifa", tarifa);
            }
            databaseFacade.close();
        }

        // CONFIGURAMOS LOS BOTONES
        View headerLayout = navigationView.getHeaderView(0);
        if (headerLayout != null) {

            // Both buttons are inside the navigation header; if the layout has no header view,
            // neither button is wired.
            View btnOk = headerLayout.findViewById(es.brasalor.mobile.R.id.btnNavigationOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                }
            });

            View btnReset = headerLayout.findViewById(es.brasalor.mobile.R.id.btnNavigationReset);
            btnReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset always clears family and stock-only. The brand stays when inserting
                    // into a document with brand filtering on. The season stays in that mode
                    // unless the season setting is "no_solicitar". The client price stays in
                    // document and service insert modes. The warehouse goes back to the document's
                    // value or the default warehouse.
                    filters.putString("filtro_familia", null);
                    if ((!"accion_insertar_linea_doc".equals(action) || (!settings.isFilterBrand()))){
                        filters.putString("filtro_marca", null);
                    }
                    if (!"accion_insertar_linea_doc".equals(action) || (settings.getFilterSeason().equals("no_solicitar"))){
                      filters.putString("filtro_temporada", null);
                    }
                    filters.putBoolean("filtro_solo_stock", false);
                    // En la insercion de lineas se mantiene el precio del cliente
                    if (!"accion_insertar_linea_doc".equals(action) && !"accion_insertar_linea_serv".equals(action)){
                        filters.putInt("filtro_precio_cliente",0);
                    }
                    if (document != null){
                        filters.putInt("filtro_almacen", document.getCustomerId());
                    } else {
                        filters.putInt("filtro_almacen", settings.getDefaultWarehouse());
                    }
                    refreshFilters();
                }
            });
        }
        // Each filter row below follows the same pattern: show the current value's name, or
        // "all"/"none" when unset. A tap opens that filter's picker, and a long press clears the
        // filter and calls refreshFilters.
        MenuItem menuItemFamilia = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_familia);
        TextView tvFamilia = (TextView)menuItemFamilia.getActionView();
        if (tvFamilia != null){
            String familia = filters.getString("filtro_familia",null);
            // When the stored family code has no record, the label keeps its layout text instead
            // of "all".
            if (familia != null){
                databaseFacade.open();
                Family familiaRecord = databaseFacade.getFamily(familia);
                if (familiaRecord != null){
                    tvFamilia.setText(familiaRecord.getDisplayName(this));
                }
                databaseFacade.close();
            } else {
                tvFamilia.setText(getString(es.brasalor.mobile.R.string.valor_todas));
            }
            menuItemFamilia.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showFamilyPicker();
                    return false;
                }
            });
            tvFamilia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFamilyPicker();
                }
            });
            tvFamilia.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    filters.putString("filtro_familia", null);
                    // Clearing the family also clears the brand, because the brand picker narrows
                    // its list by family. The brand is kept when it is pinned by the document.
                    if ((!"accion_insertar_linea_doc".equals(action) || (!settings.isFilterBrand()))){
                        filters.putString("filtro_marca", null);
                    }
                    refreshFilters();
                    return true;
                }
            });
        }
        MenuItem menuItemMarca = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_marca);
        TextView tvMarca = (TextView)menuItemMarca.getActionView();
        if (tvMarca != null){
            String marca = filters.getString("filtro_marca",null);
            if (marca != null){
                databaseFacade.open();
                Brand marcaRecord = databaseFacade.getBrand(marca);
                if (marcaRecord != null){
                    tvMarca.setText(marcaRecord.getDisplayName(this));
                }
                databaseFacade.close();
            } else {
                tvMarca.setText(getString(es.brasalor.mobile.R.string.valor_todas));
            }
            // While the brand is pinned by the document, the label is disabled and no listeners
            // are attached, so the brand cannot be changed from the drawer.
            if (action != null && action.equals("accion_insertar_linea_doc") && settings.isFilterBrand()){
              tvMarca.setEnabled(false);
            }
            else{
              menuItemMarca.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showBrandPicker();
                    return false;
                }
              });
              tvMarca.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBrandPicker();
                }
              });
              tvMarca.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    filters.putString("filtro_marca", null);
                    refreshFilters();
                    return true;
                }
              });
            }
        }
        MenuItem menuItemTemporada = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_temporada);
        TextView tvTemporada = (TextView)menuItemTemporada.getActionView();
        if (tvTemporada != null){
            String temporada = filters.getString("filtro_temporada",null);
            if (temporada != null){
                databaseFacade.open();
                Season temporadaRecord = databaseFacade.getSeason(temporada);
                if (temporadaRecord != null){
                    tvTemporada.setText(temporadaRecord.getDisplayName(this));
                }
                databaseFacade.close();
            } else {
                tvTemporada.setText(getString(es.brasalor.mobile.R.string.valor_todas));
            }
            // Same lock for the season: in document insert mode with the season requested, the row
            // stays fixed to the document's season.
            if (action != null && action.equals("accion_insertar_linea_doc") && (!settings.getFilterSeason().equals("no_solicitar"))){
              tvTemporada.setEnabled(false);
            }
            else{
              menuItemTemporada.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showSeasonPicker();
                    return false;
                }
              });
              tvTemporada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSeasonPicker();
                }
              });
              tvTemporada.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    filters.putString("filtro_temporada", null);
                    refreshFilters();
                    return true;
                }
              });
            }
        }
        MenuItem menuItemStock = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_stock);
        // Only the listener is attached here; the switch's checked state is set from filters in
        // refreshFilters.
        SwitchCompat switchCompatStock = (SwitchCompat)menuItemStock.getActionView();
        switchCompatStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              filters.putBoolean("filtro_solo_stock", isChecked);
              refreshFilters();
            }
        });

        MenuItem menuItemTarifa = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_tarifa);
        TextView tvTarifa = (TextView)menuItemTarifa.getActionView();
        if (tvTarifa != null){
            // Defaults to 1 when the key is absent. Zero shows "none", and a tariff with no
            // price-list record shows "??".
            int tarifa = filters.getInt("filtro_tarifa",1);
            if (tarifa != 0){
                databaseFacade.open();
                PriceList tarifaRecord = databaseFacade.getPriceList(tarifa);
                databaseFacade.close();
                if (tarifaRecord != null){
                    tvTarifa.setText(tarifaRecord.getDisplayName(this));
                } else {
                    tvTarifa.setText("??");
                }
            } else {
                tvTarifa.setText(getString(es.brasalor.mobile.R.string.valor_ninguno));
            }
            // Without rate selection enabled, the tariff row is disabled and shows the value
            // chosen above.
            if (settings.isRateSelection()){
                menuItemTarifa.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showRatePicker();
                        return false;
                    }
                });
                tvTarifa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRatePicker();
                    }
                });
                tvTarifa.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Restores rateId, which is only set from saved state, as the tariff.
                        filters.putInt("filtro_tarifa", rateId);
                        refreshFilters();
                        return true;
                    }
                });
            } else {
                tvTarifa.setEnabled(false);
            }
        }

        // PRECIO CLIENTE
        MenuItem menuItemPrecioCliente = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_precio_cliente);
        TextView tvPrecioCliente = (TextView)menuItemPrecioCliente.getActionView();
        if (tvPrecioCliente != null){
            // 0 means no client price; a nonzero id shows that client's name and leaves the label
            // untouched when the client is missing.
            int precioCliente = filters.getInt("filtro_precio_cliente",0);
            if (precioCliente != 0){
                databaseFacade.open();
                Client clienteRecord = databaseFacade.getClient(precioCliente);
                if (clienteRecord != null){
                    tvPrecioCliente.setText(clienteRecord.getName());
                }
                databaseFacade.close();
            } else {
                tvPrecioCliente.setText(getString(es.brasalor.mobile.R.string.valor_ninguno));
            }
            // The client-price row is editable only in plain catalog use. With a document or
            // service order open, the client is fixed by setupFilterDrawer and the row is
            // disabled.
            if ((document == null) && (serviceOrder == null)){
                menuItemPrecioCliente.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openClientPicker();
                        return false;
                    }
                });
                tvPrecioCliente.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openClientPicker();
                    }
                });
                tvPrecioCliente.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        filters.putInt("filtro_precio_cliente", 0);
                        refreshFilters();
                        return true;
                    }
                });
            } else {
                tvPrecioCliente.setEnabled(false);
            }
        }

        // ALMACEN
        MenuItem menuItemAlmacen = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_almacen);
        TextView tvAlmacen = (TextView)menuItemAlmacen.getActionView();
        if (tvAlmacen != null){
            // The default-warehouse fallback matters only when the key was never set. A warehouse
            // id with no record shows "??", and 0 shows "none".
            int almacen = filters.getInt("filtro_almacen",settings.getDefaultWarehouse());
            if (almacen != 0){
                databaseFacade.open();
                Warehouse almacenRecord = databaseFacade.getWarehouse(almacen);
                databaseFacade.close();
                if (almacenRecord != null){
                    tvAlmacen.setText(almacenRecord.getDisplayName(this));
                } else {
                    tvAlmacen.setText("??");
                }
            } else {
                tvAlmacen.setText(getString(es.brasalor.mobile.R.string.valor_ninguno));
            }
            if (settings.isWarehouseSelectable()){
                menuItemAlmacen.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showWarehousePicker();
                        return false;
                    }
                });
                tvAlmacen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWarehousePicker();
                    }
                });
                tvAlmacen.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long press returns to the document's warehouse when a document is open,
                        // or otherwise to the default warehouse; reset does the same.
                        if (document != null){
                            filters.putInt("filtro_almacen", document.getCustomerId());
                        } else {
                            filters.putInt("filtro_almacen", settings.getDefaultWarehouse());
                        }
                        refreshFilters();
                        return true;
                    }
                });
            } else {
                tvAlmacen.setEnabled(false);
            }
        }

        // ACTUALIZAR CANTIDAD DE ARTICULOS
        databaseFacade.open();
        // The count uses the warehouse, family, brand, season, stock-only and favourites filters
        // only. Tariff and client price do not change how many articles match.
        int cantidad = databaseFacade.countArticles(filters.getInt("filtro_almacen",settings.getDefaultWarehouse()),filters.getString("filtro_familia",null),
                filters.getString("filtro_marca",null), filters.getString("filtro_temporada",null),
                filters.getBoolean("filtro_solo_stock",false), filters.getBoolean("filtro_favoritos", false));
        databaseFacade.close();
        TextView tvCantidad = (TextView)findViewById(es.brasalor.mobile.R.id.tvCatalogoFiltroCantidad);
        if (tvCantidad != null){
            // The plurals resource picks the singular or plural form from the count and also
            // formats the count into the text.
            tvCantidad.setText(getResources().getQuantityString(es.brasalor.mobile.R.plurals.tvNumArticulos,
                    cantidad, cantidad));
        }

    }

    /**
     * Habilita los MenuItem
     */
    private void enableMenuItems(){
        // Reverse of disableMenuItems, triggered by "accion_desbloquear_barra"; again
        // optionsMenuItem is not touched.
        if (searchMenuItem != null){
            searchMenuItem.setEnabled(true);
        }
        if (viewModeMenuItem != null){
            viewModeMenuItem.setEnabled(true);
        }
        if (barcodeMenuItem != null){
            barcodeMenuItem.setEnabled(true);
        }
        if (stockMenuItem != null){
            stockMenuItem.setEnabled(true);
        }
    }

    /**
     * Habilita el scroll de la barra de acciones con el listado
     */
    private void enableAppBarScroll(){
        // Activamos el scrolling de la barra de acciones
        Toolbar toolbar = findViewById(es.brasalor.mobile.R.id.toolbar);
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Flags 5 are the value used whenever the list is in front, restoring toolbar scrolling
        // that disableAppBarScroll removed.
        layoutParams.setScrollFlags(5);
    }

    /**
     * Central step after any filter change. It redraws every drawer label from filters, persists
     * the filters when remembering is on, saves settings, recomputes the article count and hands
     * the bundle to the list fragment. A null filters bundle makes it do nothing.
     */
    private void refreshFilters(){

        if (filters != null){
            String familia = filters.getString("filtro_familia", null);
            String marca = filters.getString("filtro_marca", null);
            String temporada = filters.getString("filtro_temporada", null);
            boolean soloStock = filters.getBoolean("filtro_solo_stock", false);
            boolean favoritos = filters.getBoolean("filtro_favoritos", false);
            int precioCliente = filters.getInt("filtro_precio_cliente", 0);
            int tarifaId = filters.getInt("filtro_tarifa", 0);
            int almacenId = 0;
            if (document != null){
                // The fallback is used only when "filtro_almacen" is absent, which is normally not
                // the case after onCreate.
                almacenId = filters.getInt("filtro_almacen", document.getCustomerId());
            } else {
                almacenId = filters.getInt("filtro_almacen", settings.getDefaultWarehouse());
            }
            // FAMILIA
            MenuItem menuItemFamilia = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_familia);
            TextView tvFamilia = (TextView)menuItemFamilia.getActionView();
            if (familia != null){
                databaseFacade.open();
                Family familiaRecord = databaseFacade.getFamily(familia);
                databaseFacade.close();
                if (familiaRecord != null){
                    // Here the family label shows the record's name and the brand and season
                    // labels show their alias, while setupFilterDrawer uses getDisplayName for the
                    // same rows.
                    tvFamilia.setText(familiaRecord.getName());
                }
            } else {
                tvFamilia.setText(getString(es.brasalor.mobile.R.string.valor_todas));
            }
            // MARCA
            MenuItem menuItemMarca = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_marca);
            TextView tvMarca = (TextView)menuItemMarca.getActionView();
            if (marca != null){
                databaseFacade.open();
                Brand marcaRecord = databaseFacade.getBrand(marca);
                databaseFacade.close();
                if (marcaRecord != null){
                    tvMarca.setText(marcaRecord.getAlias());
                }
            } else {
                tvMarca.setText(getString(es.brasalor.mobile.R.string.valor_todas));
            }
            // TEMPORADA
            MenuItem menuItemTemporada = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_temporada);
            TextView tvTemporada = (TextView)menuItemTemporada.getActionView();
            if (temporada != null){
                databaseFacade.open();
                Season temporadaRecord = databaseFacade.getSeason(temporada);
                databaseFacade.close();
                if (temporadaRecord != null){
                    tvTemporada.setText(temporadaRecord.getAlias());
                }
            } else {
                tvTemporada.setText(getString(es.brasalor.mobile.R.string.valor_todas));
            }
            // SOLO STOCK
            MenuItem menuItemStock = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_stock);
            SwitchCompat tvStock = (SwitchCompat)menuItemStock.getActionView();
            tvStock.setChecked(soloStock);
            // PRECIO CLIENTE
            MenuItem menuItemPrecioCliente = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_precio_cliente);
            TextView tvPrecioCliente = (TextView)menuItemPrecioCliente.getActionView();
            if (precioCliente != 0){
                databaseFacade.open();
                Client clienteRecord = databaseFacade.getClient(precioCliente);
                databaseFacade.close();
                if (clienteRecord != null){
                    tvPrecioCliente.setText(clienteRecord.getName());
                }
            } else {
                tvPrecioCliente.setText(getString(es.brasalor.mobile.R.string.valor_ninguno));
            }
            // TARIFA
            MenuItem menuItemTarifa = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_tarifa);
            TextView tvTarifa = (TextView)menuItemTarifa.getActionView();
            if (tarifaId != 0){
                databaseFacade.open();
                PriceList tarifaRecord = databaseFacade.getPriceList(tarifaId);
                databaseFacade.close();
                if (tarifaRecord != null){
                    tvTarifa.setText(tarifaRecord.getDisplayName(this));
                } else {
                    tvTarifa.setText("??");
                }
            } else {
                // A tariff of 0 shows "all" on refresh, whereas setupFilterDrawer shows "none" for
                // the same value.
                tvTarifa.setText(getString(es.brasalor.mobile.R.string.valor_todas));
            }

            // The warehouse label is updated only when a nonzero id has a record; otherwise it
            // keeps its previous text.
            if (almacenId != 0){
                databaseFacade.open();
                Warehouse almacenRecord = databaseFacade.getWarehouse(almacenId);
                databaseFacade.close();
                if (almacenRecord != null){
                    // ALMACEN
                    MenuItem menuItemAlmacen = navigationView.getMenu().findItem(es.brasalor.mobile.R.id.menu_catalogo_filtro_almacen);
                    TextView tvAlmacen = (TextView)menuItemAlmacen.getActionView();
                    tvAlmacen.setText(almacenRecord.getDisplayName(this));
                }
            }
            // Only family, brand, season, stock-only and favourites are remembered. Warehouse,
            // tariff and client price are not, and onCreate reloads the warehouse from the default
            // instead.
            if (settings.isFilterRemember()){
                settings.setCatalogFamily(familia);
                settings.setCatalogBrand(marca);
                settings.setCatalogSeason(temporada);
                settings.setCatalogStockOnly(soloStock);
                settings.setCatalogFavorite(favoritos);
            }
            // GUARDAR LOS AJUSTES
            settings.save();
            // ACTUALIZAR CANTIDAD DE ARTICULOS
            databaseFacade.open();
            // Computed on the UI thread after each change, so the drawer's count follows the
            // filters at once.
            final int cantidad = databaseFacade.countArticles(almacenId,familia,marca,temporada,soloStock,favoritos);
            databaseFacade.close();
            TextView tvCantidad = (TextView)findViewById(es.brasalor.mobile.R.id.tvCatalogoFiltroCantidad);
            if (tvCantidad != null){
                tvCantidad.setText(getResources().getQuantityString(es.brasalor.mobile.R.plurals.tvNumArticulos,
                        cantidad, cantidad));
            }
            // Al principio puede no estar cargado por eso se comprueba si es null
            CatalogoListaFragment catalogoFragment = (CatalogoListaFragment) getSupportFragmentManager().findFragmentByTag("catalogo_lista");
            // refreshFilters can run from setupFilterDrawer listeners before the first
            // showFragment has added the list, so the fragment may still be missing.
            if (catalogoFragment != null){
                catalogoFragment.setFilterBundle(filters, true);
            }
        }
    }

    /**
     * Prepara la barra de acciones
     */
    private void setupToolbar(){
        // Called once from onCreate. It runs after document, load and service have been loaded,
        // because both the colours and setupFilterDrawer read them.
        Toolbar toolbar = (Toolbar) findViewById(es.brasalor.mobile.R.id.toolbar);
        setSupportActionBar(toolbar);
        // Stays 0 outside document and service insert modes, and status 0 matches no case below,
        // so the default toolbar and system bar colours remain.
        int documentStatus = 0;
        if ("accion_insertar_linea_doc".equals(action) || "accion_insertar_linea_serv".equals(action)) {
            databaseFacade.open();
            if ("accion_insertar_linea_doc".equals(action)) {
                if (document != null) {
                    documentStatus = document.getStatus();
                }
            } else {
                if (serviceOrder != null) {
                    documentStatus = serviceOrder.getStatus();
                }
            }
            databaseFacade.close();

            // Colores en función del estado del documento
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Status 1 to 4 each select a toolbar colour and a matching status/navigation bar
            // colour. Any other status leaves the colours unchanged. Example: a service order with
            // status 2 gets the "enviado" colour pair.
            switch (documentStatus) {
                case 1:
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_finalizado_toolbar));
                    window.setStatusBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_finalizado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_finalizado_statusbar));
                    break;
                case 2:
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_toolbar));
                    window.setStatusBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_statusbar));
                    break;
                case 3:
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_modificado_toolbar));
                    window.setStatusBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_modificado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_modificado_statusbar));
                    break;
                case 4:
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_finalizado_toolbar));
                    window.setStatusBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_finalizado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_finalizado_statusbar));
                    break;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            // A title restored from saved state wins. Otherwise all three insert modes share the
            // insert title, and any other action, including null, gets the plain catalog title.
            if ((actionBarTitle != null) && (!actionBarTitle.isEmpty())){
                actionBar.setTitle(actionBarTitle);
            } else {
                if ("accion_insertar_linea_doc".equals(action) || "accion_insertar_linea_car".equals(action) ||
                    "accion_insertar_linea_serv".equals(action)
                ) {
                    actionBar.setTitle(getString(es.brasalor.mobile.R.string.title_activity_act_catalogo_insertar));
                } else {
                    actionBar.setTitle(getString(es.brasalor.mobile.R.string.title_activity_act_catalogo));
                }
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Configuramos el aside de los filtros
        setupFilterDrawer();
    }

    // ==================== Registro de result launchers ====================

    private void registerResultLaunchers() {

        // --- Insercion de linea en documento o carga ---
        articleLineLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Result code 1552 is accepted together with RESULT_OK. With "volver_documento"
                // the editor's result is passed back to this activity's caller and the catalog
                // closes. With "volver_catalogo" the user stays and only gets a snackbar, when the
                // document already has lines. Any other behaviour value does nothing.
                int resultCode = result.getResultCode();
                if (resultCode == RESULT_OK || resultCode == 1552) {
                    String accion = settings.getDocInsertBehavior();
                    switch (accion) {
                        case "volver_documento":
                            Intent retorno = result.getData();
                            setResult(resultCode, retorno);
                            finish();
                            overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_left, es.brasalor.mobile.R.anim.slide_to_right);
                            break;
                        case "volver_catalogo":
                            if ((document != null) && (document.hasLines(this))) {
                                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(es.brasalor.mobile.R.id.coordinatorLayout);
                                if (coordinatorLayout != null) {
                                    Snackbar snackbar = Snackbar.make(coordinatorLayout,
                                        String.format(getString(es.brasalor.mobile.R.string.format_catalogo_articulo_insertado_documento), document.getFormattedCode()),
                                        Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                            }
                            break;
                    }
                }
            }
        );

        // --- ActServicioTrabajoMaterial - lanzado desde launchArticleInsert ---
        serviceLineLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Unlike articleLineLauncher, there is no setting here: a successful or 1552
                // result from the service material editor always closes the catalog and forwards
                // that result to the caller.
                int resultCode = result.getResultCode();
                if (resultCode == RESULT_OK || resultCode == 1552) {
                    Intent retorno = result.getData();
                    setResult(resultCode, retorno);
                    finish();
                    overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_left, es.brasalor.mobile.R.anim.slide_to_right);
                }
            }
        );

        // --- ActCargaLinea - lanzado desde launchArticleInsert(Bundle) ---
        loadLineLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            }
        );

        // --- ActDocumentoLinea - insercion desde el catalogo ---
        documentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The editor returns the document's key in its extras. The document is reloaded
                // with that key so the snackbar can show its formatted code and offer a "view"
                // action that opens it in modify mode with its articles listed.
                int resultCode = result.getResultCode();
                if (resultCode == RESULT_OK || resultCode == 1552) {
                    final Intent intent = result.getData();
                    Bundle args = intent.getExtras();
                    if (args != null) {
                        // Missing extras give zeros and '*', so getDocument is asked for a key
                        // that normally matches nothing, and the empty-document purge branch runs.
                        final int documentYear = args.getInt("documento_ejercicio", 0);
                        final int documentNumber = args.getInt("documento_numero", 0);
                        final int documentSeries = args.getInt("documento_canal", 0);
                        final char documentType = args.getChar("documento_tipo", '*');
                        databaseFacade.open();
                        Document documentData = databaseFacade.getDocument(documentYear, documentNumber, documentSeries, documentType);
                        databaseFacade.close();
                        if (documentData != null) {
                            if (documentData.hasLines(ActCatalogo.this)) {
                                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(es.brasalor.mobile.R.id.coordinatorLayout);
                                if (coordinatorLayout != null) {
                                    Snackbar snackbar = Snackbar.make(coordinatorLayout,
                                        String.format(getString(es.brasalor.mobile.R.string.format_catalogo_articulo_insertado_documento), documentData.getFormattedCode()),
                                        Snackbar.LENGTH_LONG);
                                    snackbar.setAction(es.brasalor.mobile.R.string.snackbar_ver, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent rectifyIntent = new Intent(ActCatalogo.this, ActDocumento.class);
                                            rectifyIntent.putExtra("DOC_ACCION", "modificar");
                                            rectifyIntent.putExtra("DOC_EJERCICIO", documentYear);
                                            rectifyIntent.putExtra("DOC_NUMERO", documentNumber);
                                            rectifyIntent.putExtra("DOC_CANAL", documentSeries);
                                            rectifyIntent.putExtra("DOC_TIPO", documentType);
                                            rectifyIntent.putExtra("mostrar_articulos", true);
                                            rectifyIntent.putExtra("requestCode", 300);
                                            startActivity(rectifyIntent);
                                            overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
                                        }
                                    });
                                    snackbar.show();
                                }
                            }
                        } else {
                            databaseFacade.open();
                            databaseFacade.purgeEmptyDocuments();
                            databaseFacade.close();
                        }
                    } else {
                        databaseFacade.open();
                        databaseFacade.purgeEmptyDocuments();
                        databaseFacade.close();
                    }
                }
                // This purge runs for every result, including cancels. Documents left without
                // lines by an abandoned insertion are therefore removed once the editor returns.
                databaseFacade.open();
                databaseFacade.purgeEmptyDocuments();
                databaseFacade.close();
            }
        );

        // --- Selección de cliente para precio cliente ---
        clientLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The client list is opened in "devolver" mode and returns the chosen id in
                // "CLIENTE"; 0 is stored when the extra is missing, which the drawer shows as
                // "none".
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    int clientId = data.getIntExtra("CLIENTE", 0);
                    filters.putInt("filtro_precio_cliente", clientId);
                    refreshFilters();
                }
            }
        );

        // --- CameraActivity (escaneo de código de barras por cámara) ---
        cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Intent data = result.getData();
                if (data != null && result.getResultCode() == RESULT_OK) {
                    // Only the code is stored here; onResume runs after this callback and calls
                    // handleScannedCode, so the scan is handled once the activity is in front
                    // again.
                    pendingBarcode = data.getStringExtra("BARCODE_CODE");
                }
            }
        );

        // --- Escaneo por captura de resultado ---
        barcodeResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The parser turns the raw activity result into a BarcodeResult; a null result or
                // null contents leaves pendingBarcode unchanged.
                BarcodeResult barcodeResult = BarcodeResultParser.parse(result);
                if (barcodeResult != null) {
                    String barcode = barcodeResult.getContents();
                    if (barcode != null) {
                        pendingBarcode = barcode;
                    }
                }
            }
        );
    }

    // ==================== Lanzamiento de insercion de articulo ====================

    private void launchArticleInsert(Bundle args){

        Intent intent = null;

        // Any action other than the three insert modes, none included, opens the article detail.
        switch (String.valueOf(action)) {
            // Load mode. The article comes from args, the line id from the launching intent's
            // "CARGA_LINEA_ID", and the load key from loadDocument, so loadDocument must have been
            // loaded in onCreate.
            case "accion_insertar_linea_car":
                intent = new Intent(this, ActCargaLinea.class);
                intent.putExtra("accion", "carga_nueva_linea");
                intent.putExtra("carga_linea",getIntent().getIntExtra("CARGA_LINEA_ID",0));
                intent.putExtra("linea_articulo_autonum",args.getInt("catalogo_articulo",0));
                intent.putExtra("solo_stock",args.getBoolean("filtro_solo_stock",false));
                intent.putExtra("carga_ejercicio",loadDocument.getYear());
                intent.putExtra("carga_canal",loadDocument.getNumber());
                intent.putExtra("carga_tipo",loadDocument.getType());
                intent.putExtra("carga_numero",loadDocument.getSequence());

                intent.putExtra("requestCode", 204);
                loadLineLauncher.launch(intent);
                overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right,es.brasalor.mobile.R.anim.slide_to_left);
                break;
            // Document mode needs document to be non-null. The tariff, stock-only and warehouse
            // come from the fragment's args; the warehouse falls back to the default.
            case "accion_insertar_linea_doc":
                intent = new Intent(this, ActDocumentoLinea.class);
                intent.putExtra("accion", "documento_nueva_linea");
                intent.putExtra("documento_linea",getIntent().getIntExtra("linea",0));
                intent.putExtra("articulo_autonum",args.getInt("catalogo_articulo",0));
                intent.putExtra("tarifa",args.getInt("catalogo_tarifa",0));
                intent.putExtra("solo_stock",args.getBoolean("filtro_solo_stock",false));
                intent.putExtra("articulo_almacen",args.getInt("filtro_almacen", settings.getDefaultWarehouse()));
                intent.putExtra("documento_ejercicio",document.getYear());
                intent.putExtra("documento_numero",document.getNumber());
                intent.putExtra("documento_canal",document.getSeries());
                intent.putExtra("documento_tipo",document.getType());
                intent.putExtra("requestCode", 202);
                articleLineLauncher.launch(intent);
                overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right,es.brasalor.mobile.R.anim.slide_to_left);
                break;
            // Service mode passes the launching intent's "servicio_autonum" through, not
            // serviceOrder, so it works even if the service record failed to load.
            case "accion_insertar_linea_serv":
                intent = new Intent(this, ActServicioTrabajoMaterial.class);
                intent.putExtra("servicio_accion", "linea_nueva");
                intent.putExtra("servicio_autonum", getIntent().getIntExtra("servicio_autonum", 0));
                intent.putExtra("articulo_autonum",args.getInt("catalogo_articulo",0));
                intent.putExtra("tarifa",args.getInt("catalogo_tarifa",0));
                intent.putExtra("solo_stock",args.getBoolean("filtro_solo_stock",false));
                intent.putExtra("articulo_almacen",args.getInt("filtro_almacen", settings.getDefaultWarehouse()));
                intent.putExtra("requestCode", 203);
                serviceLineLauncher.launch(intent);
                overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right,es.brasalor.mobile.R.anim.slide_to_left);
                break;
            default:
                // Browsing or "accion_abrir_articulo" stays inside the activity and shows the
                // article detail fragment instead of an editor.
                showFragment("catalogo_articulo",args,true);
                break;
        }
    }

    /**
     * Tags "lista" and "articulo" are accepted as aliases of the catalog tags. Every case commits
     * a transaction that adds to the back stack and then updates currentFragmentTag. An unknown
     * tag does nothing.
     */
    private void showFragment(String tag, Bundle args, boolean animated) {

        ActionBar actionBar = getSupportActionBar();
        switch (tag) {
            case "lista":
            case "catalogo_lista":
                View shadowLista = findViewById(es.brasalor.mobile.R.id.toolbar_shadow);
                if (shadowLista != null) {
                    shadowLista.setVisibility(View.GONE);
                }
                // Activamos el scrolling de la barra de acciones
                enableAppBarScroll();

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                CatalogoListaFragment listFragment = (CatalogoListaFragment) fm.findFragmentByTag("catalogo_lista");
                ArticleDetailFragment detailFragment = (ArticleDetailFragment) fm.findFragmentByTag("catalogo_articulo");

                // CAMBIAMOS EL FRAGMENTO
                if (detailFragment != null) {
                    // When a detail exists, the list is shown again or added beside it, rather
                    // than replacing the container. An existing list fragment keeps its state and
                    // only receives the new filters.
                    transaction.hide(detailFragment);
                    if (listFragment != null) {
                        listFragment.setFilterBundle(args, true);
                        transaction.show(listFragment);
                    } else {
                        CatalogoListaFragment fragment = new CatalogoListaFragment();
                        fragment.setArguments(args);
                        transaction.add(es.brasalor.mobile.R.id.catalogo_container, fragment, "catalogo_lista");
                    }
                } else {
                    if (listFragment == null) {
                        listFragment = new CatalogoListaFragment();
                        listFragment.setArguments(args);
                    } else {
                      listFragment.setFilterBundle(args, true);
                    }
                    // replace() on a list that is already in the container keeps it; on a new list
                    // it removes whatever else is there.
                    transaction.replace(es.brasalor.mobile.R.id.catalogo_container, listFragment, "catalogo_lista");
                }
                // AÑADIMOS LAS ANIMACIONES
                if (animated) {
                    transaction.setCustomAnimations(es.brasalor.mobile.R.anim.push_down_in, es.brasalor.mobile.R.anim.push_down_out);
                }
                // CARGAMOS EL FRAGMENTO EN LA PILA
                transaction.addToBackStack("catalogo_lista");
                // The list entry goes on the back stack too. onBackPressed never pops it, because
                // back on the list closes the activity through cancelAndFinish.
                transaction.commit();
                currentFragmentTag = "catalogo_lista";

                // MOSTRAMOS LOS ITEMS DE MENÚ NECESARIOS
                if (searchMenuItem != null) {
                    // When the search was left expanded, its previous query is put back without
                    // submitting, so the list is not searched again.
                    if (!((SearchView)searchMenuItem.getActionView()).isIconified()) {
                        ((SearchView)searchMenuItem.getActionView()).setIconified(false);
                        ((SearchView)searchMenuItem.getActionView()).setQuery(searchQuery, false);
                    }
                    searchMenuItem.setVisible(true);
                }
                if (barcodeMenuItem != null) {
                    // The barcode item is shown for "lector" or "camara" scanner types; any other
                    // type leaves its visibility as it was.
                    if (settings.getScannerType().equals("lector")){
                        barcodeMenuItem.setVisible(true);
                    } else if (settings.getScannerType().equals("camara")){
                        barcodeMenuItem.setVisible(true);
                    }
                }

                if (viewModeMenuItem != null) {
                    viewModeMenuItem.setVisible(true);
                }
                if (stockMenuItem != null) {
                    // The stock option belongs to a single article, so it is hidden whenever the
                    // list is in front.
                    stockMenuItem.setVisible(false);
                }
                if (optionsMenuItem != null) {
                    optionsMenuItem.setVisible(true);
                }
                if (actionBar != null) {
                    if ("accion_insertar_linea_doc".equals(action) || "accion_insertar_linea_car".equals(action) ||
                        "accion_insertar_linea_serv".equals(action)
                    ) {
                        actionBar.setTitle(getString(es.brasalor.mobile.R.string.title_activity_act_catalogo_insertar));
                    } else {
                        actionBar.setTitle(getString(es.brasalor.mobile.R.string.title_activity_act_catalogo));
                    }
                }

            break;

            case "articulo":
            case "catalogo_articulo":
                View shadowArticulo = findViewById(es.brasalor.mobile.R.id.toolbar_shadow);
                if (shadowArticulo != null) {
                    shadowArticulo.setVisibility(View.VISIBLE);
                }
                // Bloqueamos el scrolling de la barra de acciones
                disableAppBarScroll();
                // A new detail fragment is built on every call; the article id and filters come in
                // args.
                ArticleDetailFragment articleFragment = new ArticleDetailFragment();
                articleFragment.setArguments(args);
                FragmentManager fragmentManager1 = getSupportFragmentManager();
                FragmentTransaction transactionCatalogoArticle = fragmentManager1.beginTransaction();
                // AÑADIMOS LAS ANIMACIONES
                if (animated) {
                    transactionCatalogoArticle.setCustomAnimations(es.brasalor.mobile.R.anim.push_up_in, es.brasalor.mobile.R.anim.push_up_out, es.brasalor.mobile.R.anim.push_down_in, es.brasalor.mobile.R.anim.push_down_out);
                }

                // CAMBIAMOS EL FRAGMENTO
                CatalogoListaFragment listaFragment = (CatalogoListaFragment)fragmentManager1.findFragmentByTag("catalogo_lista");

                // With a list present, the list is hidden rather than replaced, so it keeps its
                // scroll position and loaded data for when back returns to it. Without one, as
                // when opened with "accion_abrir_articulo", the container is simply replaced.
                if (listaFragment == null){
                    transactionCatalogoArticle.replace(es.brasalor.mobile.R.id.catalogo_container, articleFragment, "catalogo_articulo");
                } else {
                    transactionCatalogoArticle.hide(listaFragment);
                    transactionCatalogoArticle.add(es.brasalor.mobile.R.id.catalogo_container, articleFragment, "catalogo_articulo");
                }

                // CARGAMOS EL FRAGMENTO EN LA PILA
                transactionCatalogoArticle.addToBackStack("catalogo_articulo");
                transactionCatalogoArticle.commit();
                currentFragmentTag = "catalogo_articulo";

                // OCULTAMOS LOS ITEMS DE MENÚ QUE NO SE NECESITAN
                if (searchMenuItem != null) {
                    // Sino se cierra la búsqueda al llamar al setVisible(false)
                    // no se abrirá al volver a visualizarla.
                    if (!((SearchView)searchMenuItem.getActionView()).isIconified()) {
                        ((SearchView)searchMenuItem.getActionView()).setQuery("", false);
                        ((SearchView)searchMenuItem.getActionView()).setIconified(true);
                    }
                    searchMenuItem.setVisible(false);
                }
                if (barcodeMenuItem != null) {
                    barcodeMenuItem.setVisible(false);
                }
                if (viewModeMenuItem != null) {
                    viewModeMenuItem.setVisible(false);
                }
                if (stockMenuItem != null) {
                    stockMenuItem.setVisible(true);
                }
                if (optionsMenuItem != null) {
                    optionsMenuItem.setVisible(false);
                }

                // The article id is also kept in articleId for the stock option. The title uses
                // the article's description, and id 0 falls back to the generic detail title.
                articleId = args.getInt("catalogo_articulo", 0);
                if (articleId != 0){
                    // CARGAMOS LA CABECERA
                    databaseFacade.open();
                    Article temp = databaseFacade.getArticle(articleId);
                    databaseFacade.close();
                    if ((actionBar != null) && (temp != null)){
                        actionBar.setTitle(temp.getDescription());
                    }
                } else if (actionBar != null){
                    actionBar.setTitle(getString(es.brasalor.mobile.R.string.title_activity_act_catalogo_articulo_detalles));
                }

            break;

            // The colour/size view is stacked above the article detail by hiding it, so back
            // returns to the same article. The menu items and title stay as the detail set them.
            case "catalogo_articulo_detalles":
                ArticleColorSizeFragment articleFragment2;
                articleFragment2 = new ArticleColorSizeFragment();
                articleFragment2.setArguments(args);

                FragmentManager fragmentManager1b = getSupportFragmentManager();
                FragmentTransaction transactionCatalogoArticleDetail1b = fragmentManager1b.beginTransaction();
                // AÑADIMOS LAS ANIMACIONES
                if (animated) {
                    transactionCatalogoArticleDetail1b.setCustomAnimations(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left, es.brasalor.mobile.R.anim.slide_from_left, es.brasalor.mobile.R.anim.slide_to_right);
                }
                // CAMBIAMOS EL FRAGMENTO
                ArticleDetailFragment articleFragment1b = (ArticleDetailFragment)fragmentManager1b.findFragmentByTag("catalogo_articulo");
                if (articleFragment1b == null) {
                    transactionCatalogoArticleDetail1b.replace(es.brasalor.mobile.R.id.catalogo_container, articleFragment2, "catalogo_articulo_detalles");
                } else {
                    transactionCatalogoArticleDetail1b.hide(articleFragment1b);
                    transactionCatalogoArticleDetail1b.add(es.brasalor.mobile.R.id.catalogo_container, articleFragment2, "catalogo_articulo_detalles");
                }
                // CARGAMOS EL FRAGMENTO EN LA PILA
                transactionCatalogoArticleDetail1b.addToBackStack("catalogo_articulo_detalles");
                transactionCatalogoArticleDetail1b.commit();
                currentFragmentTag = "catalogo_articulo_detalles";

            break;
        }
    }

    private void showWarehousePicker(){
        databaseFacade.open();
        List<Warehouse> almacenes = databaseFacade.getWarehouses();
        databaseFacade.close();
        ArrayList<String> listItems=new ArrayList<>();
        ArrayList<String> listValues=new ArrayList<>();

        // Labels and ids are built in the same order, so each label's position matches its value
        // passed to the dialog.
        for(int i=0;i < almacenes.size(); i++){
            Warehouse temp = almacenes.get(i);
            listItems.add(temp.getDisplayName(this));
            listValues.add(String.valueOf(temp.getId()));
        }

        // Almacén seleccionado en el momento; si no está en la lista se usa 0
        int value = filters.getInt("filtro_almacen",1);
        // If the current warehouse is missing from the list, 0 is preselected. Example: filter 7
        // with warehouses [1, 2] preselects "0"; filter 2 preselects "2".
        int actualValue = (value == 0 || listValues.contains(String.valueOf(value))) ? value : 0;

        // CONSTRUIMOS EL DIALOG
        RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(getString(es.brasalor.mobile.R.string.label_almacen),
                getString(es.brasalor.mobile.R.string.boton_aceptar), getString(es.brasalor.mobile.R.string.boton_cancelar),
                "dialog_filtrar_almacen", listItems, listValues, String.valueOf(actualValue),  null);
        dialog.show(getSupportFragmentManager(),"dialog_filtrar_almacen");
    }

    private void showFamilyPicker(){
      databaseFacade.open();
      List<Family> familias = new ArrayList<>();
      // Families assigned to the first sales rep take precedence. Otherwise, in document insert
      // mode with brand filtering and a family set, only families related to that family are
      // offered; in all other cases every family is offered.
      if(databaseFacade.hasFamilyRepresentatives(settings.getRepresentative1())){
        List<FamilyRepresentative> valores = databaseFacade.getFamilyRepresentatives(settings.getRepresentative1(), true);
        for(int i = 0; i < valores.size(); i++){
          FamilyRepresentative valor = valores.get(i);
          familias.add(databaseFacade.getFamily(valor.getFamilyCode()));
        }
      }
      else{
          if("accion_insertar_linea_doc".equals(action) && settings.isFilterBrand() && filters.getString("filtro_familia") != null){
            familias = databaseFacade.getRelatedFamilies(filters.getString("filtro_familia"), true);
          }
          else{
            familias = databaseFacade.getFamilies(true);
          }
      }
      databaseFacade.close();

      // AÑADIR TODAS LAS FAMILIAS
      Family todasFamilias = new Family(null, getString(es.brasalor.mobile.R.string.valor_todas), 0.0F, "", 0, 0, 0L);
      familias.add(0, todasFamilias);

      ArrayList<String> listItems=new ArrayList<>();
      ArrayList<String> listValues=new ArrayList<>();
      for(int i = 0; i < familias.size(); i++){
        String nombre = familias.get(i).getDisplayName(this);
        if (nombre == null){
          nombre = "??";
        }
        listItems.add(nombre);
        listValues.add(familias.get(i).getCode());
      }
      String actualValue = filters.getString("filtro_familia", null);
      if (actualValue != null){
          // A saved family that is not offered anymore is not preselected.
          if (!listValues.contains(actualValue)) {
              actualValue = null;
          }
      }

      // CONSTRUIMOS EL DIALOG
      RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(getString(es.brasalor.mobile.R.string.label_familia),
              getString(es.brasalor.mobile.R.string.boton_aceptar), getString(es.brasalor.mobile.R.string.boton_cancelar),
          "dialog_filtrar_familia", listItems, listValues, actualValue,  null);
      dialog.show(getSupportFragmentManager(),"dialog_filtrar_familia");
    }

    private void showBrandPicker(){
      // Obtener la lista de marcas
      databaseFacade.open();
      List<Brand> marcas = new ArrayList<>();

      // As with families, brands linked to the first sales rep take precedence; otherwise the list
      // is narrowed by the current family when one is set.
      if(databaseFacade.hasBrandRepresentatives(settings.getRepresentative1())){
        List<BrandRef> marcasRepresentativas = databaseFacade.getBrandRepresentatives(settings.getRepresentative1(), true);
        for(int i = 0; i < marcasRepresentativas.size(); i++){
          BrandRef marcaRepresentativa = marcasRepresentativas.get(i);
          marcas.add(databaseFacade.getBrand(marcaRepresentativa.getBrandCode()));
        }
      }
      else{
        // Si hay una familia filtrada
        if(filters.getString("filtro_familia") == null){
          marcas = databaseFacade.getBrands();
        }
        else{
          marcas = databaseFacade.getBrandsByFamily(filters.getString("filtro_familia"));
        }
      }
      databaseFacade.close();

      // AÑADIR TODAS LAS MARCAS
      Brand todasMarcas = new Brand(null, getString(es.brasalor.mobile.R.string.valor_todas), 0.0F, 0L);
      marcas.add(0, todasMarcas);

      ArrayList<String> listItems=new ArrayList<>();
      ArrayList<String> listValues=new ArrayList<>();
      for(int i = 0; i < marcas.size(); i++){
        String nombre = marcas.get(i).getDisplayName(this);
        if (nombre == null){
          nombre = "??";
        }
        listItems.add(nombre);
        // Brands are identified by getName(), and that value is what onSelected stores in
        // "filtro_marca".
        listValues.add(marcas.get(i).getName());
      }
      String actualValue = filters.getString("filtro_marca", null);
      if (actualValue != null){
          if (!listValues.contains(actualValue)) {
              actualValue = null;
          }
      }
      // CONSTRUIMOS EL DIALOG
      RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(getString(es.brasalor.mobile.R.string.label_marca),
              getString(es.brasalor.mobile.R.string.boton_aceptar), getString(es.brasalor.mobile.R.string.boton_cancelar),
          "dialog_filtrar_marca", listItems, listValues, actualValue,  null);
      dialog.show(getSupportFragmentManager(),"dialog_filtrar_marca");
    }

    private void openClientPicker(){

        Intent intent = new Intent(this, ActClientes.class);

        // Opens the client list in "devolver" mode; its result goes to clientLauncher, which sets
        // the client-price filter.
        intent.putExtra("accion","devolver");
        intent.putExtra("requestCode", 205);
        clientLauncher.launch(intent);
        overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);

    }

    private void showRatePicker(){
        databaseFacade.open();
        List<PriceList> valores = databaseFacade.getPriceLists("numero");
        databaseFacade.close();
        ArrayList<String> listItems=new ArrayList<>();
        ArrayList<String> listValues=new ArrayList<>();

        for(int i=0;i < valores.size(); i++){
            PriceList temp = valores.get(i);
            // Only price lists whose isTransfer() is true are offered, in the order getPriceLists
            // returns for "numero".
            if (temp.isTransfer()){
                listItems.add(temp.getDisplayName(this));
                listValues.add(String.valueOf(temp.getNumber()));
            }
        }

        // Tarifa seleccionada en el momento; si no está en la lista se usa 0
        int valor = filters.getInt("filtro_tarifa",1);
        // Same rule as for warehouses. Example: tariff 3 with offered lists [1, 2] preselects "0".
        int actualValue = (valor == 0 || listValues.contains(String.valueOf(valor))) ? valor : 0;

        // CONSTRUIMOS EL DIALOG
        RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(getString(es.brasalor.mobile.R.string.label_tarifa),
                getString(es.brasalor.mobile.R.string.boton_aceptar), getString(es.brasalor.mobile.R.string.boton_cancelar),
                "dialog_filtrar_tarifa", listItems, listValues, String.valueOf(actualValue),  null);
        dialog.show(getSupportFragmentManager(),"dialog_filtrar_tarifa");

    }

    private void showSeasonPicker(){
        databaseFacade.open();
        List<Season> temporada = databaseFacade.getSeasons();
        databaseFacade.close();

        // AÑADIR TODAS LAS TEMPORADAS
        Season todas = new Season(null, getString(es.brasalor.mobile.R.string.valor_todas), 0.0F, 0L);
        temporada.add(0, todas);

        ArrayList<String> listItems=new ArrayList<>();
        ArrayList<String> listValues=new ArrayList<>();
        for(int i = 0; i < temporada.size(); i++){
            String nombre = temporada.get(i).getDisplayName(this);
            if (nombre == null){
                nombre = "??";
            }
            listItems.add(nombre);
            listValues.add(temporada.get(i).getName());
        }
        String actualValue = filters.getString("filtro_temporada", null);
        if (actualValue != null){
            if (!listValues.contains(actualValue)){
                actualValue = null;
            }
        }

        // CONSTRUIMOS EL DIALOG
        RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(getString(es.brasalor.mobile.R.string.label_temporada),
                getString(es.brasalor.mobile.R.string.boton_aceptar), getString(es.brasalor.mobile.R.string.boton_cancelar),
                "dialog_filtrar_temporada", listItems, listValues, actualValue,  null);
        dialog.show(getSupportFragmentManager(),"dialog_filtrar_temporada");
    }

    private void cancelAndFinish() {
        // The original intent is returned with RESULT_CANCELED, so the caller gets back the extras
        // it sent.
        setResult(RESULT_CANCELED, getIntent());
        finish();

        // Definimos una animación al cerrar la ventana
        overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_left, es.brasalor.mobile.R.anim.slide_to_right);
    }

    /**
     * Procesa un código de barras leído
     */
    private void handleScannedCode(String data) {
        // Null codes are ignored, and any code that arrives while the article detail or
        // colour/size fragment is in front is dropped.
        if (data != null) {
            if (currentFragmentTag.equals("catalogo_lista")) {
                List<Article> articulos = new ArrayList<>();
                String loteScan = null;
                float kilosScan = -1;

                databaseFacade.open();
                // CODIGOS GS1
                if (BarcodeScanner.isGs1Code(data)){

                    // A GS1 code supplies three things: the search value ("agrupacion"), a lot and
                    // a weight. The weight digits get a decimal point at the given position.
                    // Example: content "001250" with decimal 3 gives "001.250", which becomes
                    // 1.25. The net weight is tried first and the gross weight only when the net
                    // weight is missing.
                    Bundle gs1Info = BarcodeScanner.parseGs1(data);

                    data = gs1Info.getString("agrupacion", null);
                    loteScan = gs1Info.getString("lote", null);
                    int decimal = gs1Info.getInt("peso_neto_kilos_decimal", 0);
                    String peso = gs1Info.getString("peso_neto_kilos_contenido", null);
                    if ((peso != null) && (decimal != 0)){
                       StringBuilder f = new StringBuilder(peso);
                       f.insert(decimal, '.');
                       kilosScan = Float.parseFloat(f.toString());
                   }

                   // -1 means no weight was read, so the quantity extras below are left out.
                   if (kilosScan == -1){
                        decimal = gs1Info.getInt("peso_bruto_kilos_decimal", 0);
                        peso = gs1Info.getString("peso_bruto_kilos_contenido", null);
                        if ((peso != null) && (decimal != 0)) {
                           StringBuilder f = new StringBuilder(peso);
                           f.insert(decimal, '.');
                           kilosScan = Float.parseFloat(f.toString());
                       }
                   }
                } else if (data.contains("LOT-")){

                    // A "LOT-" code is looked up as a lot, in the document's warehouse when a
                    // document is open. Each matching lot line contributes its article, and a lot
                    // with no lines is not passed on to the editors.
                    loteScan = data.replace("LOT-", "");
                    List<Lot> lineas;
                    if (document != null){
                        lineas = databaseFacade.listLotArticles(loteScan,document.getCustomerId());
                    } else {
                        lineas = databaseFacade.getLotLines(loteScan);
                    }

                    if (lineas.size() <= 0){
                        loteScan = null;
                    }

                    for (int i=0; i < lineas.size(); i++){
                        articulos.add(lineas.get(i).loadArticle(databaseFacade));
                    }
                }
                // BUSQUEDA NORMAL
                if (articulos.size() == 0){
                    // Normal codes are upper-cased and searched by code. In document insert mode
                    // the search is also limited to the document's brand and season.
                    // String.valueOf sends a null action to the default branch.
                    switch (String.valueOf(action)) {
                        case "accion_insertar_linea_doc":
                            String marca = null;
                            String temporada = null;
                            // SE FILTRA POR LA MARCA Y TEMPORADA DEL DOCUMENTO
                            if (document != null){
                                marca = document.getCarrierCode();
                                temporada = document.getAgentCode();
                            }
                            articulos = databaseFacade.findArticles(null, marca, temporada, data != null ? data.toUpperCase() : null, null);
                            break;
                        default:
                            articulos = databaseFacade.findArticles(null,null,null, data != null ? data.toUpperCase() : null, null);
                            break;
                    }
                }

                databaseFacade.close();
                // Exactly one match opens that article directly; zero or several matches fall
                // through to a text search.
                if (articulos.size() == 1){

                    Intent intent;
                    switch (String.valueOf(action)) {
                        case "accion_insertar_linea_doc":
                            intent = new Intent(this, ActDocumentoLinea.class);
                            intent.putExtra("accion", "documento_nueva_linea");
                            intent.putExtra("documento_ejercicio", document.getYear());
                            intent.putExtra("documento_canal", document.getSeries());
                            intent.putExtra("documento_tipo", document.getType());
                            intent.putExtra("documento_numero", document.getNumber());
                            intent.putExtra("articulo_codbarras", data != null ? data.toUpperCase() : null);
                            intent.putExtra("articulo_autonum", articulos.get(0).getAutonum());
                            intent.putExtra("documento_linea",getIntent().getIntExtra("linea",0));

                            if (loteScan != null){
                                intent.putExtra("documento_lote",loteScan);
                            }

                            // The scanned weight becomes the document quantity only when scan
                            // quantity is enabled. For loads the weight is always passed, and for
                            // services it is never passed.
                            if ((kilosScan != -1) && settings.isScanQuantityEnabled()){
                                intent.putExtra("documento_cantidad",kilosScan);
                            }

                            intent.putExtra("solo_stock", false);

                            intent.putExtra("requestCode", 202);
                            articleLineLauncher.launch(intent);
                            overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right,es.brasalor.mobile.R.anim.slide_to_left);
                            break;
                        case "accion_insertar_linea_car":
                            intent = new Intent(this, ActCargaLinea.class);
                            intent.putExtra("accion", "carga_nueva_linea");

                            intent.putExtra("carga_ejercicio", loadDocument.getYear());
                            intent.putExtra("carga_canal", loadDocument.getNumber());
                            intent.putExtra("carga_tipo", loadDocument.getType());
                            intent.putExtra("carga_numero",loadDocument.getSequence());
                            intent.putExtra("linea_articulo_codbarras", data != null ? data.toUpperCase() : null);
                            intent.putExtra("carga_linea",getIntent().getIntExtra("CARGA_LINEA_ID",0));
                            intent.putExtra("linea_articulo_autonum",articulos.get(0).getAutonum());

                            if (loteScan != null){
                                intent.putExtra("linea_lote_codigo",loteScan);
                            }

                            if (kilosScan != -1){
                                intent.putExtra("linea_cantidad",kilosScan);
                            }

                            intent.putExtra("solo_stock", false);

                            intent.putExtra("requestCode", 202);
                            articleLineLauncher.launch(intent);
                            overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right,es.brasalor.mobile.R.anim.slide_to_left);
                            break;
                        case "accion_insertar_linea_serv":
                            intent = new Intent(this, ActServicioTrabajoMaterial.class);
                            intent.putExtra("servicio_accion", "linea_nueva");
                            intent.putExtra("servicio_autonum", serviceOrder.getAutonum());
                            intent.putExtra("articulo_codbarras", data != null ? data.toUpperCase() : null);
                            // For services the tariff comes from the current filters, defaulting
                            // to 1.
                            intent.putExtra("tarifa",filters.getInt("filtro_tarifa", 1));
                            intent.putExtra("linea",getIntent().getIntExtra("servicio_linea",0));
                            intent.putExtra("articulo_autonum", articulos.get(0).getAutonum());

                            if (loteScan != null){
                                intent.putExtra("servicio_lote",loteScan);
                            }

                            intent.putExtra("solo_stock", false);

                            intent.putExtra("requestCode", 203);
                            serviceLineLauncher.launch(intent);
                            overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right,es.brasalor.mobile.R.anim.slide_to_left);
                            break;
                        default:
                            Bundle params = new Bundle();
                            params.putInt("catalogo_articulo", articulos.get(0).getAutonum());
                            showFragment("catalogo_articulo",params,true);
                            break;
                    }
                } else {
                    // For no match or several matches, the code becomes a submitted search in the
                    // expanded SearchView. The soft keyboard is hidden because the code did not
                    // come from typing.
                    if (searchMenuItem != null){
                        // Cargamos la búsqueda
                        SearchView searchView = (SearchView)searchMenuItem.getActionView();
                        searchView.setIconified(false);
                        searchView.setQuery(data, true);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null){
                            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        }
                    } else {
                        // Before the menu exists, the code is stored on the intent under
                        // "accion_buscar".
                        getIntent().putExtra("accion_buscar", data);
                    }
                }
            }
        }
    }

    @Override
    public void onSelected(String dialogId, String selectedKey, String selectedValue) {
        // Each case matches a dialog id built by a picker here, except "dialog_orden_catalogo",
        // which comes from the list fragment and is forwarded to it.
        switch (dialogId) {
            case "dialog_orden_catalogo":
                CatalogoListaFragment listaFragment = (CatalogoListaFragment)getSupportFragmentManager().findFragmentByTag("catalogo_lista");
                if (listaFragment != null) {
                    listaFragment.onDialogResult(dialogId, selectedKey, selectedValue);
                }
                break;
            case "dialog_filtrar_familia":
                filters.putString("filtro_familia", selectedKey);

                // A new family clears the brand, since the brand list depends on the family. This
                // is skipped only when inserting into a document with brand filtering on, where
                // the brand is pinned.
                if ((action == null) || (!action.equals("accion_insertar_linea_doc")
                    || (!settings.isFilterBrand()))){
                    filters.putString("filtro_marca", null);
                }

                refreshFilters();
                break;
            case "dialog_filtrar_marca":
                filters.putString("filtro_marca", selectedKey);
                refreshFilters();
                break;
            case "dialog_filtrar_temporada":
                filters.putString("filtro_temporada", selectedKey);
                refreshFilters();
                break;
            case "dialog_filtrar_almacen":
                // Warehouse and tariff keys are the String ids built in their pickers and are
                // parsed back to ints. The "0" fallback choice stores 0.
                filters.putInt("filtro_almacen",Integer.parseInt(selectedKey));
                refreshFilters();
                break;
            case "dialog_filtrar_tarifa":
                filters.putInt("filtro_tarifa",Integer.parseInt(selectedKey));
                refreshFilters();
                break;
        }
    }

    @Override
    public void onCancelled(String dialogId) {

    }

    /**
     * Método llamado al interaccionar con el fragmento
     */
    @Override
    public void onFragmentInteraction(Bundle args) {
        // Fragments report requests in "CATALOGO_ACCION"; a missing or unknown action is ignored.
        String accion = args.getString("CATALOGO_ACCION");
        if (accion != null){
            switch (accion) {
                case "accion_bloquear_barra":
                    disableMenuItems();
                    break;
                case "accion_desbloquear_barra":
                    enableMenuItems();
                    break;
                case "accion_cambiar_titulo":
                    ActionBar actionBar = getSupportActionBar();
                    String title = args.getString("catalogo_actionbar");

                    if ((actionBar != null) && (title != null)){
                        if (!title.isEmpty()){
                            actionBar.setTitle(title);
                        }
                    }
                    break;
                // The only way to open the filter drawer, since setupFilterDrawer locks it closed
                // against swipes.
                case "accion_mostrar_filtro":
                    drawerLayout.openDrawer(Gravity.END);
                    break;
                case "accion_aplicar_filtro":
                    // The current mode is added to the fragment's bundle before it becomes the
                    // list's new arguments.
                    args.putString("accion", action);
                    showFragment("catalogo_lista", args,true);
                    break;
                case "accion_favoritos":
                    // Toggles favourites; an absent key reads as false, so the first toggle turns
                    // favourites on.
                    filters.putBoolean("filtro_favoritos",!filters.getBoolean("filtro_favoritos"));
                    refreshFilters();
                    break;
                case "accion_item_favorito":
                    int favorito = args.getInt("posAdapt",0);
                    CatalogoListaFragment listaFragFav = (CatalogoListaFragment)getSupportFragmentManager().findFragmentByTag("catalogo_lista");
                    if (listaFragFav != null) {
                          listaFragFav.updateArticleItem(favorito);
                      }
                    break;
                case "accion_ver_articulo":
                        // Despite its name, this either launches the editor for the current insert
                        // mode or shows the article detail.
                        launchArticleInsert(args);
                    break;
                case "accion_ver_articulo_detalles":

                    Bundle detailsBundle = new Bundle();
                    detailsBundle.putInt("catalogo_articulo", args.getInt("catalogo_articulo"));
                    // A new bundle is built so only article, warehouse and stock-only reach the
                    // colour/size fragment. An absent warehouse key reads as 0.
                    detailsBundle.putInt("filtro_almacen", filters.getInt("filtro_almacen"));
                    detailsBundle.putBoolean("filtro_solo_stock", args.getBoolean("filtro_solo_stock", false));
                    showFragment("catalogo_articulo_detalles", detailsBundle, true);

                    break;
                case "accion_insertar_doc":
                        // The document key comes from the fragment's args, not from document, so
                        // an article can be added to any document chosen in the fragment. The
                        // result is handled by documentLauncher.
                        int ejercicio = args.getInt("DOC_EJERCICIO",0);
                        int numero = args.getInt("DOC_NUMERO",0);
                        int canal = args.getInt("DOC_CANAL",0);
                        char tipo = args.getChar("DOC_TIPO", '*');
                        int articulo = args.getInt("catalogo_articulo", 0);

                        Intent intent = new Intent(this, ActDocumentoLinea.class);
                        intent.putExtra("accion", "documento_nueva_linea");
                        intent.putExtra("documento_ejercicio", ejercicio);
                        intent.putExtra("articulo_autonum", articulo);
                        intent.putExtra("documento_numero", numero);
                        intent.putExtra("documento_canal", canal);
                        intent.putExtra("documento_tipo", tipo);

                        intent.putExtra("insertar_desde_catalogo", true);
                        intent.putExtra("articulo_almacen", filters.getInt("filtro_almacen"));
                        intent.putExtra("requestCode", 201);
                        documentLauncher.launch(intent);
                        overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right,es.brasalor.mobile.R.anim.slide_to_left);
                    break;
                case "accion_ver_articulo_imagen":

                    // Opens the image viewer with the path and load flag taken as they arrive from
                    // the fragment.
                    Intent intent1 = new Intent(this, ActVisorImagen.class);
                    intent1.putExtra("ruta_foto", args.getString("ruta_foto"));
                    intent1.putExtra("cargar_foto", args.getBoolean("cargar_foto"));
                    startActivity(intent1);
                    overridePendingTransition(es.brasalor.mobile.R.anim.fade_in, es.brasalor.mobile.R.anim.fade_out);
                    break;
            }
        }
    }

   /**
    * Gestiona la navegación hacia atrás entre los fragmentos del catálogo
    */
    @Override
    public void onBackPressed() {
      // An open filter drawer is closed first and consumes the back press.
      if (drawerLayout.isDrawerOpen(Gravity.END)) {
        drawerLayout.closeDrawers();
      } else {
        switch (currentFragmentTag) {
          case "catalogo_lista":
            // On the list, back first collapses an open search. Otherwise it closes the activity
            // without popping the list's own back-stack entry.
            if ((searchMenuItem != null) && !((SearchView)searchMenuItem.getActionView()).isIconified()){
              // Si la vista de búsqueda está abierta se cierra
              ((SearchView)searchMenuItem.getActionView()).setQuery("", false);
              ((SearchView)searchMenuItem.getActionView()).setIconified(true);
            } else {
              cancelAndFinish();
            }
            break;
          case "catalogo_articulo":
            // When opened straight on an article there is no list below it, so back closes the
            // activity.
            if ("accion_abrir_articulo".equals(action)){
              cancelAndFinish();
            } else {
              // show is true when the search is collapsed. The barcode and view-mode items come
              // back only then; an expanded search gets its last query restored instead.
              boolean show = true;
              if (searchMenuItem != null) {
                  show = ((SearchView) searchMenuItem.getActionView()).isIconified();
              }
              if (searchMenuItem != null) {
                  if (!show) {
                      ((SearchView) searchMenuItem.getActionView()).setIconified(false);
                      ((SearchView) searchMenuItem.getActionView()).setQuery(searchQuery, false);
                  }
                  // La búsqueda estará oculta, con lo que se la dejamos visible para cuando se acceda desde el fragmento
                  // de lista
                  searchMenuItem.setVisible(true);
              }
              if (barcodeMenuItem != null) {
                  if (show) {
                      if (settings.getScannerType().equals("lector")) {
                          barcodeMenuItem.setVisible(true);
                      } else if (settings.getScannerType().equals("camara")) {
                          barcodeMenuItem.setVisible(true);
                      }
                  }
              }
              if (viewModeMenuItem != null) {
                  if (show) {
                      viewModeMenuItem.setVisible(true);
                  }
              }
              if (stockMenuItem != null) {
                  stockMenuItem.setVisible(false);
              }
              if (optionsMenuItem != null) {
                  optionsMenuItem.setVisible(true);
              }
              currentFragmentTag = "catalogo_lista";
              ActionBar actionBar = getSupportActionBar();
              if (actionBar != null) {
                  actionBar.setTitle(getString(es.brasalor.mobile.R.string.title_activity_act_catalogo));
              }
              // Activamos el scrolling de la barra de acciones
              enableAppBarScroll();
              // The menu and title are restored before the back stack is popped, so the list
              // returns with its items already visible.
              super.onBackPressed();
            }
            break;
          case "catalogo_articulo_detalles":
              // Popping the detail entry re-shows the hidden article detail, whose menu items and
              // title were never changed.
              currentFragmentTag = "catalogo_articulo";
              super.onBackPressed();
            break;
        }
      }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the settings and database singletons come first, because the locale, the
        // receivers and all the state loading below read them.
        super.onCreate(savedInstanceState);

        databaseFacade = DatabaseFacade.getInstance(getApplicationContext());
        settings = AppSettings.getInstance(getApplicationContext());
        LocaleUtils.applyLocale(this, settings);

        // Screen size class 21 locks the activity to sensor portrait; every other class keeps the
        // manifest orientation.
        if (ScreenTools.getScreenSizeClass(this) == 21){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Receptor de datos de sincronización
        syncReceiver = new SyncReceiver();

        // Receptor de datos de código de barras
        barcodeScanner = BarcodeScanner.getInstance();
        if (settings.getScannerType().equals("lector")){
            barcodeReceiver = new BarcodeReceiver();
        }

        // Must run here in onCreate, before the activity is started, as AndroidX requires for
        // registerForActivityResult.
        registerResultLaunchers();

        setContentView(es.brasalor.mobile.R.layout.activity_catalogo);
        filters = new Bundle();

        if (savedInstanceState != null){

            // RESTAURAR DATOS
            currentFragmentTag = savedInstanceState.getString("save_fragment_actual");

            // Restoring firstLoad, which was saved as false, makes the showFragment call below
            // skip on recreation.
            firstLoad = savedInstanceState.getBoolean("save_primera_carga");
            rateId = savedInstanceState.getInt("save_tarifa");
            articleId = savedInstanceState.getInt("save_autonum");
            actionBarTitle = savedInstanceState.getString("save_titulo_actionbar");
            action = savedInstanceState.getString("save_accion");

            // DOCUMENTO
            int documentYear = savedInstanceState.getInt("DOC_EJERCICIO",0);
            int documentSeries = savedInstanceState.getInt("DOC_CANAL",0);
            char documentType = savedInstanceState.getChar("DOC_TIPO", '*');
            int documentNumber = savedInstanceState.getInt("DOC_NUMERO",0);
            // A document is reloaded only when year, series and number are nonzero and the type is
            // not '*'. Example: year 0 leaves document null even if the other three are set. The
            // load and service keys follow the same rule.
            if ((documentYear != 0) && (documentSeries != 0) && (documentType != '*') && (documentNumber != 0)) {
                databaseFacade.open();
                document = databaseFacade.getDocument(documentYear, documentNumber, documentSeries, documentType);
                databaseFacade.close();
            }
            // CARGA
            int cargaEjercicio = savedInstanceState.getInt("CARGA_EJERCICIO",0);
            int cargaCanal = savedInstanceState.getInt("CARGA_CANAL",0);
            char cargaTipo = savedInstanceState.getChar("CARGA_TIPO", '*');
            int cargaNumero = savedInstanceState.getInt("CARGA_NUMERO",0);
            if ((cargaEjercicio != 0) && (cargaCanal != 0) && (cargaTipo != '*') && (cargaNumero != 0)) {
                databaseFacade.open();
                loadDocument = databaseFacade.getLoad(cargaEjercicio, cargaCanal, cargaTipo, cargaNumero);
                databaseFacade.close();
            }
            // DOCUMENTO_SERVICIO
            int autonumServicio = savedInstanceState.getInt("servicio_autonum",0);
            if (autonumServicio != 0){
                databaseFacade.open();
                serviceOrder = databaseFacade.getService(autonumServicio);
                databaseFacade.close();
            }
            //
            // FILTROS
            //
            // FAMILIA
            filters.putString("filtro_familia", savedInstanceState.getString("filtro_familia",null));
            // MARCA
            filters.putString("filtro_marca", savedInstanceState.getString("filtro_marca",null));
            // TEMPORADA
            filters.putString("filtro_temporada", savedInstanceState.getString("filtro_temporada",null));
            // SOLO STOCK
            filters.putBoolean("filtro_solo_stock", savedInstanceState.getBoolean("filtro_solo_stock",false));
            // SOLO FAVORITOS
            filters.putBoolean("filtro_favoritos", savedInstanceState.getBoolean("filtro_favoritos",false));
            // PRECIO CLIENTE
            filters.putInt("filtro_precio_cliente", savedInstanceState.getInt("filtro_precio_cliente",0));

            // ALMACEN
            filters.putInt("filtro_almacen", savedInstanceState.getInt("filtro_almacen", settings.getDefaultWarehouse()));

        } else {

            // INICIAR DATOS
            action = getIntent().getStringExtra("accion");
            // Se ha venido directamente a un artículo
            if ("accion_abrir_articulo".equals(action)) {
                // Opening one article skips document, load and service loading entirely. The
                // article id and warehouse go into filters, which become the detail fragment's
                // arguments.
                currentFragmentTag = "catalogo_articulo";
                filters.putInt("catalogo_articulo", getIntent().getIntExtra("catalogo_articulo", 0));
                filters.putInt("filtro_almacen", getIntent().getIntExtra("filtro_almacen", settings.getDefaultWarehouse()));
                filters.putBoolean("filtro_solo_stock", false);
            }
            else {
                // FRAGMENTO
                currentFragmentTag = "catalogo_lista";
                // DOCUMENTO
                int documentYear = getIntent().getIntExtra("DOC_EJERCICIO",0);
                // The same key rule as on restore is applied to the launching intent's extras.
                int documentSeries = getIntent().getIntExtra("DOC_CANAL",0);
                char documentType = getIntent().getCharExtra("DOC_TIPO", '*');
                int documentNumber = getIntent().getIntExtra("DOC_NUMERO",0);
                if ((documentYear != 0) && (documentSeries != 0) && (documentType != '*') && (documentNumber != 0)) {
                    databaseFacade.open();
                    document = databaseFacade.getDocument(documentYear, documentNumber, documentSeries, documentType);
                    databaseFacade.close();
                }
                // CARGA
                int cargaEjercicio = getIntent().getIntExtra("CARGA_EJERCICIO",0);
                int cargaCanal = getIntent().getIntExtra("CARGA_CANAL",0);
                char cargaTipo = getIntent().getCharExtra("CARGA_TIPO", '*');
                int cargaNumero = getIntent().getIntExtra("CARGA_NUMERO",0);
                if ((cargaEjercicio != 0) && (cargaCanal != 0) && (cargaTipo != '*') && (cargaNumero != 0)) {
                    databaseFacade.open();
                    loadDocument = databaseFacade.getLoad(cargaEjercicio, cargaCanal, cargaTipo, cargaNumero);
                    databaseFacade.close();
                }

                // SERVICIO TECNICO
                int autonum = getIntent().getIntExtra("servicio_autonum",0);
                if (autonum != 0){
                    databaseFacade.open();
                    serviceOrder = databaseFacade.getService(autonum);
                    databaseFacade.close();
                }

                // ALMACEN
                filters.putInt("filtro_almacen", settings.getDefaultWarehouse());
                // With remembering on, the saved family, brand, season, stock-only and favourites
                // are reapplied; the warehouse is always the default here.
                if (settings.isFilterRemember()){ // Si está habilitado guardar el filtro
                    // FAMILIA
                    filters.putString("filtro_familia", settings.getCatalogFamily());
                    // MARCA
                    filters.putString("filtro_marca", settings.getCatalogBrand());
                    // TEMPORADA
                    filters.putString("filtro_temporada", settings.getCatalogSeason());
                    // SOLO STOCK
                    filters.putBoolean("filtro_solo_stock", settings.isCatalogStockOnly());
                    // SOLO FAVORITOS
                    filters.putBoolean("filtro_favoritos", settings.isCatalogFavorite());
                    // ALMACEN
                    filters.putInt("filtro_almacen", settings.getDefaultWarehouse());
                }
            }

        }

        // The feature check is done before setupToolbar so hasCamera is set before the options
        // menu is built.
        final String EXTERNAL_HANDLER = "android.hardware.camera.any";
        if (getPackageManager().hasSystemFeature(EXTERNAL_HANDLER)) {
            hasCamera = true;
        }

        setupToolbar();
        // INIT
        if (firstLoad){
            // The mode and service id are added to filters, so the first fragment receives them in
            // its arguments.
            filters.putString("accion", action);
            // SERVICIO TECNICO
            if (serviceOrder != null){
                filters.putInt("catalogo_servicio", serviceOrder.getAutonum());
            }

            // CREAR Y ABRIR FRAGMENTO
            showFragment(currentFragmentTag, filters,false);

            // ACCION BUSCAR
            if (currentFragmentTag.equals("catalogo_lista")){
                // The search text is added to filters after showFragment has already passed that
                // bundle to the new fragment.
                String busqueda = getIntent().getStringExtra("accion_buscar");
                if ((busqueda != null) && (!busqueda.isEmpty())){
                    filters.putString("filtro_buscar", busqueda);
                }
            }
        }
        // Cleared after the first run; onSaveInstanceState stores false so later recreations do
        // not add fragments again.
        firstLoad = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Desactivar recepción de código de barras
        if (barcodeScanner != null){
            // Scanning stops only for the "lector" type, the same type for which barcodeReceiver
            // was created.
            if (settings.getScannerType().equals("lector")){
                LogReporter.logInfo("ActCatalogo","stopLectorCodigos");
                barcodeScanner.stopScanning(settings.getCatalogBarcodeReaderMode(), this, barcodeReceiver);
            }
        }

        // Unregistering removes both filters registered for this receiver in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (barcodeScanner != null){
            if (settings.getScannerType().equals("lector")){
                // Scanning restarts every time the activity comes back to the foreground, matching
                // the stop in onPause.
                barcodeScanner.startScanning(settings.getCatalogBarcodeReaderMode(), this, barcodeReceiver);
            }
        }

        // Procesar código de barras pendiente
        if (pendingBarcode != null) {
            // A camera or parser scan that finished while the activity was paused is handled here
            // and then cleared, so it is not handled again on the next resume.
            handleScannedCode(pendingBarcode);
            pendingBarcode = null;
        }

        // SINCRONIZACION CON EL SERVICIO
        IntentFilter syncFilter = new IntentFilter("es.brasalor.mobile.sincronizacion");
        syncFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // GPS FILTER
        IntentFilter filter = new IntentFilter("es.brasalor.mobile.service.gps");

        // The same receiver is registered under two filters, one for synchronization and one for
        // GPS; onReceive tells them apart by action.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);
    }

    /**
     * Creación y configuración del menú
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are stored as fields because showFragment, onBackPressed and
        // onFragmentInteraction change them later. Those methods check for null because the first
        // showFragment in onCreate runs before this menu exists.
        getMenuInflater().inflate(es.brasalor.mobile.R.menu.menu_catalogo, menu);

        // BUSCAR
        searchMenuItem = menu.findItem(es.brasalor.mobile.R.id.opc_catalogo_buscar);
        // CAMBIAR MODO DE VISTA
        viewModeMenuItem = menu.findItem(es.brasalor.mobile.R.id.opc_catalogo_cambiar_vista);
        // LECTOR DE CÓDIGO DE BARRAS
        barcodeMenuItem = menu.findItem(es.brasalor.mobile.R.id.opc_catalogo_leer_codigo);
        // STOCK
        stockMenuItem = menu.findItem(es.brasalor.mobile.R.id.opc_catalogo_ver_stock);
        // OPCIONES
        optionsMenuItem = menu.findItem(es.brasalor.mobile.R.id.opc_catalogo_opciones);

        // Stock is hidden by default; the article-view block at the end shows it again when the
        // detail is in front.
        if (stockMenuItem != null){
            stockMenuItem.setVisible(false);
        }

        if (searchMenuItem != null) {

            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null){

                // While the search is expanded the list's loader is stopped, and closing the
                // search enables it again.
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogReporter.logInfo("ActCatalogo", "BUSQUEDA ON");

                        CatalogoListaFragment catalogoFragment = (CatalogoListaFragment) getSupportFragmentManager().findFragmentByTag("catalogo_lista");
                        if (catalogoFragment != null){
                            catalogoFragment.stopLoader();
                        }
                    }
                });

                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        LogReporter.logInfo("ActCatalogo", "BUSQUEDA OFF");

                        CatalogoListaFragment catalogoFragment = (CatalogoListaFragment) getSupportFragmentManager().findFragmentByTag("catalogo_lista");
                        if (catalogoFragment != null){
                            catalogoFragment.enableLoader();
                        }
                        // Borrar la búsqueda del intent
                        if (getIntent() != null){
                            // Closing the search blanks "accion_buscar" on the intent, so an old
                            // scanned or passed search is not reused.
                            getIntent().putExtra("accion_buscar", "");
                        }
                        return false;
                    }
                });

                // PLACE HOLDER
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    // Html.fromHtml with a mode flag exists from API 24; older devices use the
                    // one-argument form.
                    searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>"+getString(es.brasalor.mobile.R.string.hint_buscar_articulo)+"</font>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>"+getString(es.brasalor.mobile.R.string.hint_buscar_articulo)+"</font>"));
                }
                // Without a maximum width the expanded SearchView would not fill the toolbar.
                searchView.setMaxWidth(Integer.MAX_VALUE);

                // Filtrado mientras se escribe
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Typing is debounced: each change cancels the pending search and
                        // schedules a new one in 300 ms. Example: typing "a", "ab", "abc" within
                        // 300 ms sends only "abc" to the list.
                        if (currentFragmentTag.equals("catalogo_lista")) {
                            CatalogoListaFragment catalogoFragment = (CatalogoListaFragment) getSupportFragmentManager().findFragmentByTag("catalogo_lista");
                            if (catalogoFragment != null) {
                                searchQuery = newText;
                                if (searchHandler == null) {
                                    searchHandler = new Handler();
                                }
                                searchHandler.removeCallbacks(searchRunnable);
                                searchRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        catalogoFragment.onSearchTextChange(searchQuery);
                                    }
                                };
                                searchHandler.postDelayed(searchRunnable, 300);
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting searches at once and also stores the query in the search
                        // history used for suggestions.
                        if (currentFragmentTag.equals("catalogo_lista")) {
                            CatalogoListaFragment catalogoFragment = (CatalogoListaFragment) getSupportFragmentManager().findFragmentByTag("catalogo_lista");
                            if (catalogoFragment != null){
                                searchQuery = query;
                                catalogoFragment.onSearchSubmit(query);
                                databaseFacade.open();
                                databaseFacade.saveSearch(query, 0);
                                databaseFacade.close();
                            }
                        }
                        return false;
                    }
                });

                // When the list already has a search filter, as after recreation, the SearchView
                // is expanded with that text and not submitted.
                if (currentFragmentTag.equals("catalogo_lista")) {
                    CatalogoListaFragment catalogoFragment = (CatalogoListaFragment) getSupportFragmentManager().findFragmentByTag("catalogo_lista");
                    if (catalogoFragment != null) {
                        String filtroBusqueda = catalogoFragment.getSearchFilter();
                        if ((filtroBusqueda != null) && (!filtroBusqueda.equals(""))) {
                            searchView.setIconified(false);
                            searchView.setQuery(filtroBusqueda, false);
                        }
                    }
                }

                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                if (searchManager != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }

                // Suggestions come from the saved searches through getSuggestions. runQuery
                // returns a null cursor when the constraint is null.
                CursorAdapter suggestionAdapter = new SuggestionAdapter(this,null);
                suggestionAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        Cursor cursor = null;
                        if (constraint != null) {
                            databaseFacade.open();
                            cursor = databaseFacade.getSuggestions(constraint);
                            cursor.moveToFirst();
                            databaseFacade.close();
                        }
                        return cursor;
                    }
                });

                // Establecer a SearchView el adaptador
                searchView.setSuggestionsAdapter(suggestionAdapter);
                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                        // Column 1 holds the text put into the query box; the query is not
                        // submitted, only filled in.
                        String descripcion = cursor.getString(1);
                        searchView.setQuery(descripcion, false);
                        searchView.clearFocus();
                        return false;
                    }
                    @Override
                    public boolean onSuggestionClick(int position) {
                        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                        String descripcion = cursor.getString(1);
                        searchView.setQuery(descripcion, false);
                        searchView.clearFocus();
                        // Returning true marks the click as handled, so SearchView does not run
                        // its default suggestion action after the query is filled in.
                        return true;
                    }
                });
            }
        }

        if (barcodeMenuItem != null){
            // The barcode item appears only for the "camara" scanner type on a device with a
            // camera; the "lector" type uses the hardware reader and no menu item.
            barcodeMenuItem.setVisible(settings.getScannerType().equals("camara") && hasCamera);
        }

        if (currentFragmentTag != null){
            // Repeats the article-view visibility from showFragment, because that call ran before
            // the menu items existed.
            if (currentFragmentTag.equals("catalogo_articulo")){
                // OCULTAMOS LOS ITEMS DE MENÚ QUE NO SE NECESITAN
                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(false);
                }
                if (barcodeMenuItem != null) {
                    barcodeMenuItem.setVisible(false);
                }
                if (viewModeMenuItem != null) {
                    viewModeMenuItem.setVisible(false);
                }
                if (stockMenuItem != null) {
                    stockMenuItem.setVisible(true);
                }
                if (optionsMenuItem != null) {
                    optionsMenuItem.setVisible(false);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first key down after a release reaches the switch. Repeated events while a scan
        // button is held skip it and go to the superclass.
        if (scanReady){

            scanReady = false;

            // Key code 0 with one of four scan codes, or the ENTER key, calls releaseLector.
            // Failures are printed and the key is still consumed.
            switch (keyCode) {
                case 0:
                    // Botones físicos del lector de códigos
                    if ((event.getScanCode() == 148) || (event.getScanCode() == 87) ||
                        (event.getScanCode() == 88) || (event.getScanCode() == 441)) {
                        try {
                            barcodeScanner.releaseLector(settings.getCatalogBarcodeReaderMode());
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    try {
                        barcodeScanner.releaseLector(settings.getCatalogBarcodeReaderMode());
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    return true;
            }
            // Other keys also clear scanReady here, and only onKeyUp for ENTER or the listed scan
            // codes sets it back.
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The same four scan codes and ENTER re-arm scanReady and call initLector, pairing
            // with releaseLector in onKeyDown.
            case 0:
                // Botones físicos del lector de códigos
                if ((event.getScanCode() == 148) || (event.getScanCode() == 87) ||
                    (event.getScanCode() == 88) || (event.getScanCode() == 441)){
                    try {
                        scanReady = true;
                        barcodeScanner.initLector(settings.getCatalogBarcodeReaderMode());
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
                try {
                    scanReady = true;
                    barcodeScanner.initLector(settings.getCatalogBarcodeReaderMode());
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar up arrow follows the same drawer, search and fragment rules as the system
        // back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        else if (id == es.brasalor.mobile.R.id.opc_catalogo_leer_codigo) {
            Intent intent = new Intent(this, CameraActivity.class);
            // The scanned code comes back through cameraLauncher into pendingBarcode and is
            // handled in onResume.
            cameraLauncher.launch(intent);
        }
        // CAMBIAR MODO DE VISTA
        else if (id == es.brasalor.mobile.R.id.opc_catalogo_cambiar_vista) {
            if (currentFragmentTag.equals("catalogo_lista")) {
                CatalogoListaFragment catalogoFragment = (CatalogoListaFragment) getSupportFragmentManager().findFragmentByTag("catalogo_lista");
                if (catalogoFragment != null) {
                    // The layout is switched only once the list has loaded. The icon is then
                    // chosen from the layout setting that switchLayoutMode left behind, and an
                    // unknown setting keeps the current icon.
                    if (catalogoFragment.isDataLoaded()){
                        catalogoFragment.switchLayoutMode();
                        switch (settings.getCatalogLayout()) {
                            case "list":
                                viewModeMenuItem.setIcon(ContextCompat.getDrawable(this, es.brasalor.mobile.R.drawable.ic_action_list));
                                break;
                            case "grid2":
                                viewModeMenuItem.setIcon(ContextCompat.getDrawable(this, es.brasalor.mobile.R.drawable.ic_action_grid_2x));
                                break;
                            case "grid4":
                                viewModeMenuItem.setIcon(ContextCompat.getDrawable(this, es.brasalor.mobile.R.drawable.ic_action_grid_3x));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // VER STOCK
        else if (id == es.brasalor.mobile.R.id.opc_catalogo_ver_stock) {
            Intent intent = new Intent(this, ActArticuloStock.class);
            intent.putExtra("filtro_almacen", filters.getInt("filtro_almacen"));
            intent.putExtra("catalogo_articulo", articleId);

            // Box-units mode is set when any size variant of the article has more than 0 units per
            // box.
            boolean modoUnidadesCaja = false;
            databaseFacade.open();
            List<SizeVariant> talla = databaseFacade.getSizeVariants(articleId);
            databaseFacade.close();
            for (int i1 = 0; i1 < talla.size(); i1++){
                SizeVariant stock = talla.get(i1);
                if (stock.getUnitsPerBox() > 0.0F){
                    modoUnidadesCaja = true;
                }
            }
            if (modoUnidadesCaja) {
                intent.putExtra("modo_unidades_caja", true);
            }

            startActivity(intent);
            overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right,es.brasalor.mobile.R.anim.slide_to_left);
        }
        // OPCIONES
        else if (id == es.brasalor.mobile.R.id.opc_catalogo_opciones) {
            Intent intent = new Intent(this, ActConfiguracion.class);
            // Opens the settings screen directly on the catalog preferences section.
            intent.putExtra("conf_fragment", "pref_header_catalogo");
            startActivity(intent);
            overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
        }

      // Every branch still calls the superclass, whose return value is passed back as the result.
      return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything saved here is read back by the restore branch of onCreate under the same
        // keys.
        super.onSaveInstanceState(outState);

        // FRAGMENTO_ACTUAL
        outState.putString("save_fragment_actual", currentFragmentTag);
        // PRIMERA CARGA
        outState.putBoolean("save_primera_carga",firstLoad);
        // TARIFA
        outState.putInt("save_tarifa",rateId);
        // ARTICULO_AUTONUM
        outState.putInt("save_autonum",articleId);
        // ACCION
        outState.putString("save_accion", action);
        // DOCUMENTO
        if (document != null) {
            // Only the key is saved, and onCreate reloads the document from the database; the load
            // and service order are handled the same way.
            outState.putInt("DOC_EJERCICIO", document.getYear());
            outState.putInt("DOC_CANAL", document.getSeries());
            outState.putChar("DOC_TIPO", document.getType());
            outState.putInt("DOC_NUMERO", document.getNumber());
        }
        // CARGA
        if (loadDocument != null) {
            outState.putInt("CARGA_EJERCICIO", loadDocument.getYear());
            outState.putInt("CARGA_CANAL", loadDocument.getNumber());
            outState.putChar("CARGA_TIPO", loadDocument.getType());
            outState.putInt("CARGA_NUMERO", loadDocument.getSequence());
        }

        // SERVICIO TÉCNICO
        if (serviceOrder != null) {
            outState.putInt("servicio_autonum", serviceOrder.getAutonum());
        }

        // TÍTULO ACTIONBAR
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            if (actionBar.getTitle() != null){
                // The visible title is saved, so a title set from an article or a fragment comes
                // back as actionBarTitle.
                outState.putString("save_titulo_actionbar",actionBar.getTitle().toString());
            }
        }

        // FILTROS
        if (filters != null){
            // FAMILIA
            outState.putString("filtro_familia", filters.getString("filtro_familia",null));
            // MARCA
            outState.putString("filtro_marca", filters.getString("filtro_marca",null));
            // TEMPORADA
            outState.putString("filtro_temporada", filters.getString("filtro_temporada",null));
            // SOLO STOCK
            outState.putBoolean("filtro_solo_stock", filters.getBoolean("filtro_solo_stock",false));
            // SOLO FAVORITOS
            outState.putBoolean("filtro_favoritos", filters.getBoolean("filtro_favoritos",false));
            // PRECIO CLIENTE
            outState.putInt("filtro_precio_cliente", filters.getInt("filtro_precio_cliente", 0));
            // ALMACEN
            outState.putInt("filtro_almacen", filters.getInt("filtro_almacen", settings.getDefaultWarehouse()));
        }
    }

}
