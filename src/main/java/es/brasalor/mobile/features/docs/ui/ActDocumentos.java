/*
 * Runs the documents screen: a single container shows either the documents list or the
 * new-document type picker, and a right-hand drawer holds the list filters. All filter state lives
 * in filterBundle. Each drawer control, dialog result and long press writes to it and then calls
 * applyFilters, which relabels the drawer, derives the date range, optionally saves the state to
 * AppSettings and pushes the bundle to the list fragment. onCreate fills filterBundle from saved
 * state, from the launching intent or from remembered settings before setupFabAndActionBar and
 * showFragment run. Results from the document and client screens come back through two launchers.
 * Sync and GPS broadcasts are received only between onResume and onPause.
 */
package es.brasalor.mobile.features.docs.ui;

import app.dialog.DatePickerHelper;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.RadioSelectionDialog;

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
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.document.Document;
import app.dalrania.NewDocumentFragment;
import app.location.LocationTrackerManager;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.PermissionHelper;
import app.util.ScreenTools;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.features.routes.ui.ActRutas;
import es.brasalor.mobile.service.sync.SyncFunctions;
import es.brasalor.mobile.settings.ui.ActConfiguracion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.listener.FragmentInteractionListener;

/**
 * Activity para acceder a los documentos. Contiene el drawer layout que
 * muestra el menú de filtro de documentos y el contenedor donde se
 * cargan los fragments correspondientes a la lista de documentos o al
 * gestor de documentos.
 */
public class ActDocumentos extends AppCompatActivity
    implements FragmentInteractionListener, SearchView.OnQueryTextListener,
        RadioSelectionDialog.RadioListener
{
    
    /**
     * Created in onCreate and registered in onResume for two local broadcast actions, then
     * unregistered in onPause, so it only reacts while the activity is in the foreground.
     */
    private SyncReceiver syncReceiver;

    /**
     * Holds either "documentos_lista" or "documentos_nuevo" and is saved under "frg_actual".
     * setupFabAndActionBar, onBackPressed and the search callbacks call equals on it without a
     * null check, so onCreate must assign it before setupFabAndActionBar runs.
     */
    private String currentFragment;

    /**
     * The query text restored from "valor_busqueda" after recreation. It is read only in
     * onCreateOptionsMenu, to re-expand the search view and resubmit the query.
     */
    private String searchValue;
    /**
     * Stays null until onCreateOptionsMenu inflates the menu, which is why showFragment and
     * onBackPressed check it before use.
     */
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Set by the expand and collapse listener attached in onCreateOptionsMenu. showFragment forces
     * it back to true after collapsing, so that onBackPressed knows to re-expand the search.
     */
    private boolean searchExpanded;
    /**
     * The last text forwarded to the list fragment, recorded only when that fragment exists.
     * onBackPressed puts it back into the search view when leaving the new-document picker.
     */
    private String searchQuery;

    /**
     * True only on a fresh start. onCreate sets it to false at the end and onSaveInstanceState
     * stores that value, so a recreated activity does not add a second fragment on top of the ones
     * the fragment manager restores.
     */
    private boolean firstLoad = true;
    /**
     * The "ORDEN_DESDE" extra of the launching intent. It is compared with
     * ActRutas.class.toString(): when they match, finishing a new document or pressing Back closes
     * this activity instead of returning to the list.
     */
    private String ordenDesde;
    private AppSettings preferences;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Computed once by shouldShowFab in setupFabAndActionBar. Every later show of the button in
     * showFragment, onBackPressed and the "scroll" interaction is gated on it.
     */
    private boolean fabVisible;
    private FloatingActionButton fabNuevo;

    /**
     * Shared filter state. FILTRAR_TIPO and FILTRAR_ORIGEN are chars where '*' means all,
     * FILTRAR_ESTADO_COBRO and FILTRAR_ENTREGADO are strings where null means all, and
     * FILTRAR_CLIENTE is an id where 0 means none. The date range is FILTRAR_FECHA_TIPO plus
     * FILTRAR_FECHA_DESDE and FILTRAR_FECHA_HASTA in epoch millis. The same object is given to the
     * list fragment as arguments.
     */
    private Bundle filterBundle;

    // Registrar launchers para poder lanzar activities nuevas esperando resultados
    private ActivityResultLauncher<Intent> documentLauncher;
    /**
     * Launches the client screen in "devolver" mode; its callback turns the returned client id
     * into the client filter.
     */
    private ActivityResultLauncher<Intent> clientLauncher;

    /**
     * A shared facade that each caller opens just before a query and closes right after, rather
     * than keeping it open for the activity's lifetime.
     */
    private DatabaseFacade repository;

    /**
     * Registrar activity/launcher para poder lanzar actividades y obtener resultados de manera
     * asíncrona. Implementa un callback similar a startActivityForResult() y onActivityResult().
     */
    private void registerResultLaunchers() {
        // onCreate calls this before anything can call launch, because registerForActivityResult
        // must run before the activity reaches STARTED. Only RESULT_OK with a data intent changes
        // anything. An absent "CLIENTE" extra reads as 0, which the rest of the class treats as no
        // client filter.
        clientLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                // Example: the picker returns CLIENTE=57. FILTRAR_CLIENTE becomes
                                // 57, and applyFilters then looks up client 57 to label the drawer
                                // item and passes the new filter to the list.
                                int idCliente = data.getIntExtra("CLIENTE", 0);
                                filterBundle.putInt("FILTRAR_CLIENTE", idCliente);
                                applyFilters();
                            }
                        }
                    }
                });

        // One callback serves every launch of the document editor: new documents from
        // openNewDocument, edits from "modificar", and reopening a previous document from the
        // empty-lines dialog. What it does depends on the result code and on which fragment was
        // showing at launch.
        documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {

                        // -1 is the value of Activity.RESULT_OK. -2 is a code the editor returns
                        // for a generic failure, which only produces a toast here.
                        final int TIPO_ERROR_GENERICO = -2;
                        final int TIPO_RESULT_CODE_DOCUMENT_OK = -1;

                        if (result.getResultCode() == TIPO_ERROR_GENERICO){
                            Toast.makeText(ActDocumentos.this,
                                    getString(R.string.info_error_generico),
                                    Toast.LENGTH_SHORT).show();
                        } else if (currentFragment != null
                                && currentFragment.equals("documentos_nuevo")){

                            // Only a saved document moves away from the picker; any other result
                            // leaves the picker on screen. When the launch came from ActRutas the
                            // activity closes with RESULT_CANCELED, otherwise the list is shown
                            // with the current filters.
                            if (result.getResultCode() == TIPO_RESULT_CODE_DOCUMENT_OK) {
                                // Se ha guardado el documento
                                if (ordenDesde != null
                                        && ordenDesde.equals(ActRutas.class.toString())){
                                    // El nuevo documento se lanza desde cliente de
                                    // la hoja de ruta, volver a la hoja de ruta
                                    finishWithCancel();
                                } else {
                                    // Mostrar la lista
                                    showFragment("documentos_lista", filterBundle, false);
                                }
                            }

                        } else {
                            // El fragment que se ha lanzado es el de la lista,
                            // refrescar la lista
                            DocumentsListFragment listFragment = (DocumentsListFragment)
                                    getSupportFragmentManager().findFragmentByTag("documentos_lista");
                            // Reached when the editor was launched while the list was showing,
                            // including when showFragment opened a single document type directly
                            // from the list. The list is reloaded so the new or edited document
                            // appears.
                            if (listFragment != null) {
                                listFragment.refreshDocuments();
                            }
                        }
                    }
                });

    }

    /**
     * Crear el menú de filtros de documentos.
     */
    private void setupFilterMenu() {

        // Bloquear el drawer cerrado
        drawerLayout = findViewById(R.id.lytDocumentosDrawer);
        // Locking it closed stops the edge swipe from opening the drawer. The only opening path in
        // this class is openDrawer from the "filtro" interaction, and programmatic opening still
        // works under this lock mode.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Obtener navigation view
        navigationView = findViewById(R.id.nvDocumentosFiltro);
        Menu menu = navigationView.getMenu();

        // The buttons are looked up only when the navigation view has a header at index 0. Without
        // a header, the OK and reset actions are simply not wired.
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            // Configurar botones de acción del menú de navegación
            View okView = headerView.findViewById(R.id.btnNavigationOk);
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK only closes the drawer, because every filter control already applied its
                    // change when it was made.
                    drawerLayout.closeDrawers();
                }
            });

            View resetView = headerView.findViewById(R.id.btnNavigationReset);
            resetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restores every filter to its default. Checking the "1anyo" radio fires its
                    // change listener only if it was not already checked. That listener unchecks
                    // the other date radios, stores "1anyo", resets the hidden range and calls
                    // applyFilters itself, so applyFilters can run twice here.
                    filterBundle.putChar("FILTRAR_TIPO", '*');
                    filterBundle.putString("FILTRAR_ESTADO_COBRO", null);
                    filterBundle.putString("FILTRAR_ENTREGADO", null);
                    filterBundle.putChar("FILTRAR_ORIGEN", '*');
                    filterBundle.putInt("FILTRAR_CLIENTE", 0);
                    filterBundle.putString("FILTRAR_FECHA_TIPO", "1anyo");

                    RadioButton radHoyView = (RadioButton) menu
                            .findItem(R.id.menu_documentos_filtro_fecha_1anyo).getActionView();
                    radHoyView.setChecked(true);

                    applyFilters();
                }
            });
        }

        // Each filter is a menu item whose action view is the TextView or RadioButton shown beside
        // the title. The null checks let a menu layout without that view skip the control
        // entirely.
        TextView txtTipoView = (TextView) menu.findItem(R.id.menu_documentos_filtro_tipo)
                .getActionView();
        if (txtTipoView != null) {
            // Recuperar filtro de tipo de documento
            char filterTipo = filterBundle.getChar("FILTRAR_TIPO", '*');
            // '*' means all types; any other code gets its label from Document.
            if (filterTipo != '*')
                txtTipoView.setText(Document.labelForType(this, filterTipo));
            else
                txtTipoView.setText(getString(R.string.valor_todos));

            // The dialog's tag is also the key that onSelected switches on, so the tag here and
            // the case label there must stay identical.
            txtTipoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Crear dialogo de selección de tipo
                    RadioSelectionDialog dialog;
                    String[] tipos, tiposValores;

                    tipos = getResources().getStringArray(R.array.filtro_documentos_tipo);
                    tiposValores = getResources().getStringArray(R.array.filtro_documentos_tipo_valores);

                    ArrayList<String> listaTipos = new ArrayList<>(Arrays.asList(tipos));
                    ArrayList<String> listaTiposValores = new ArrayList<>(Arrays.asList(tiposValores));

                    // The current value is read again at click time rather than captured during
                    // setup, so the dialog preselects whatever was chosen most recently.
                    char filterTipo = filterBundle.getChar("FILTRAR_TIPO", '*');

                    // The value array supplies the codes and the label array the visible text, so
                    // both arrays must have the same length and order. The preselection is the
                    // one-character string of the current code, for example "*" when no type is
                    // chosen.
                    dialog = RadioSelectionDialog.newInstance(
                            getString(R.string.label_filtro_tipo),
                            getString(R.string.boton_aceptar),
                            getString(R.string.boton_cancelar),
                            "dialog_filtrar_tipo",
                            listaTipos,
                            listaTiposValores,
                            String.valueOf(filterTipo),
                            null);

                    dialog.show(getSupportFragmentManager(), "dialog_filtrar_tipo");

                }
            });

            // Borrar filtro con pulsacion larga
            txtTipoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press clears only this filter back to '*' and returns true, which
                    // consumes the event so no normal click follows.
                    filterBundle.putChar("FILTRAR_TIPO", '*');
                    applyFilters();
                    return true;
                }
            });

        }

        TextView txtEstadoView = (TextView) menu.findItem(R.id.menu_documentos_filtro_estado)
                .getActionView();
        if (txtEstadoView != null) {
            // Only the four known codes get a label. Any other stored string leaves the TextView
            // with the text it had when inflated.
            String filterEstado = filterBundle.getString("FILTRAR_ESTADO_COBRO", null);
            if (filterEstado == null)
                txtEstadoView.setText(getString(R.string.valor_todos));
            else {
                switch (filterEstado) {
                    case "cobrado":
                        txtEstadoView.setText(getString(R.string.valor_filtro_documento_estado_cobrado));
                        break;
                    case "pendiente_cobro":
                        txtEstadoView.setText(getString(R.string.valor_filtro_documento_estado_pendiente_cobro));
                        break;
                    case "todos":
                        txtEstadoView.setText(getString(R.string.valor_todos));
                        break;
                    case "pendiente_firma":
                        txtEstadoView.setText(getString(R.string.valor_filtro_documento_estado_pendiente_firma));
                }
            }

            txtEstadoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Crear dialogo de selección de estado
                    RadioSelectionDialog dialog;
                    String[] estados, estadosValores;

                    // Si el filtro de tipo esta en firmable, cargar otra lista
                    char tipo = filterBundle.getChar("FILTRAR_TIPO", '*');
                    // The state values offered depend on the type filter: with type 'A' a separate
                    // pair of arrays is used. Changing the type afterwards does not clear a state
                    // that was chosen from the other list.
                    if (tipo == 'A') {
                        estados = getResources().getStringArray(R.array.filtro_documentos_estado_firmable);
                        estadosValores = getResources().getStringArray(R.array.filtro_documentos_estado_firmable_valores);
                    } else{
                        estados = getResources().getStringArray(R.array.filtro_documentos_estado);
                        estadosValores = getResources().getStringArray(R.array.filtro_documentos_estado_valores);
                    }

                    ArrayList<String> listaEstados = new ArrayList<>(Arrays.asList(estados));
                    ArrayList<String> listaEstadosValores = new ArrayList<>(Arrays.asList(estadosValores));

                    String filterEstado = filterBundle.getString("FILTRAR_ESTADO_COBRO", null);

                    dialog = RadioSelectionDialog.newInstance(
                            getString(R.string.label_estado),
                            getString(R.string.boton_aceptar),
                            getString(R.string.boton_cancelar),
                            "dialog_filtrar_estado",
                            listaEstados,
                            listaEstadosValores,
                            filterEstado,
                            null);

                    dialog.show(getSupportFragmentManager(), "dialog_filtrar_estado");

                }
            });

            // Borrar filtro con pulsacion larga
            txtEstadoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    filterBundle.putString("FILTRAR_ESTADO_COBRO", null);
                    applyFilters();
                    return true;
                }
            });

        }

        TextView txtEntregadoView = (TextView) menu.findItem(R.id.menu_documentos_filtro_entregado)
                .getActionView();
        if (txtEntregadoView != null) {
            // Same label mapping as the state filter, with only three recognised codes. An unknown
            // code keeps the inflated text.
            String filterEntregado = filterBundle.getString("FILTRAR_ENTREGADO", null);
            if (filterEntregado == null)
                txtEntregadoView.setText(getString(R.string.valor_todos));
            else {
                switch (filterEntregado){
                    case "entregado":
                        txtEntregadoView.setText(getString(R.string.valor_filtro_documento_entregado_si));
                        break;
                    case "no_entregado":
                        txtEntregadoView.setText(getString(R.string.valor_filtro_documento_entregado_no));
                        break;
                    case "todos":
                        txtEntregadoView.setText(getString(R.string.valor_todos));
                }
            }

            txtEntregadoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Crear dialogo de selección de entregado
                    RadioSelectionDialog dialog;
                    String[] entregado, entregadoValores;

                    entregado = getResources().getStringArray(R.array.filtro_documentos_entregado);
                    entregadoValores = getResources().getStringArray(R.array.filtro_documentos_entregado_valores);

                    ArrayList<String> listaEntregado = new ArrayList<>(Arrays.asList(entregado));
                    ArrayList<String> listaEntregadoValores = new ArrayList<>(Arrays.asList(entregadoValores));

                    String filterEntregado = filterBundle.getString("FILTRAR_ENTREGADO", null);

                    dialog = RadioSelectionDialog.newInstance(
                            getString(R.string.label_filtro_entregado),
                            getString(R.string.boton_aceptar),
                            getString(R.string.boton_cancelar),
                            "dialog_filtrar_entregado",
                            listaEntregado,
                            listaEntregadoValores,
                            filterEntregado,
                            null);

                    dialog.show(getSupportFragmentManager(), "dialog_filtrar_entregado");

                }
            });

            // Borrar filtro con pulsacion larga
            txtEntregadoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    filterBundle.putString("FILTRAR_ENTREGADO", null);
                    applyFilters();
                    return true;
                }
            });
        }

        TextView txtOrigenView = (TextView) menu.findItem(R.id.menu_documentos_filtro_origen)
                .getActionView();
        if (txtOrigenView != null) {

            // Recuperar filtro de origen del documento
            char filterOrigen = filterBundle.getChar("FILTRAR_ORIGEN", '*');
            // Only 'E' and 'M' have labels. Any other non-'*' code leaves the previous text in
            // place.
            if (filterOrigen != '*') {
                switch (filterOrigen) {
                    case 'E':
                        txtOrigenView.setText(getString(R.string.valor_filtro_documento_origen_erp));
                        break;
                    case 'M':
                        txtOrigenView.setText(getString(R.string.valor_filtro_documento_origen_qmb));
                        break;
                }
            } else
                txtOrigenView.setText(getString(R.string.valor_todos));

            txtOrigenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Crear dialogo de selección de origen
                    RadioSelectionDialog dialog;
                    String[] origenes, origenesValores;

                    origenes = getResources().getStringArray(R.array.filtro_documentos_origen);
                    origenesValores = getResources().getStringArray(R.array.filtro_documentos_origen_valores);

                    ArrayList<String> listaOrigenes = new ArrayList<>(Arrays.asList(origenes));
                    ArrayList<String> listaOrigenesValores = new ArrayList<>(Arrays.asList(origenesValores));

                    char filterOrigen = filterBundle.getChar("FILTRAR_ORIGEN", '*');

                    dialog = RadioSelectionDialog.newInstance(
                            getString(R.string.label_filtro_origen),
                            getString(R.string.boton_aceptar),
                            getString(R.string.boton_cancelar),
                            "dialog_filtrar_origen",
                            listaOrigenes,
                            listaOrigenesValores,
                            String.valueOf(filterOrigen),
                            null);

                    dialog.show(getSupportFragmentManager(), "dialog_filtrar_origen");

                }
            });

            // Borrar filtro con pulsacion larga
            txtOrigenView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    filterBundle.putChar("FILTRAR_ORIGEN", '*');
                    applyFilters();
                    return true;
                }
            });
        }

        TextView txtClienteView = (TextView) menu.findItem(R.id.menu_documentos_filtro_cliente)
                .getActionView();
        if (txtClienteView != null) {

            // Recuperar filtro de cliente
            int filterCliente = filterBundle.getInt("FILTRAR_CLIENTE", 0);
            // A client id restored from settings or the intent is turned into a name through the
            // repository. If no account is found, the TextView keeps its inflated text instead of
            // showing "none".
            if (filterCliente != 0){
                // Inicializar base de datos, recuperar cliente por id
                repository.open();
                Client nombreCliente = repository.findAccount(filterCliente);

                if (nombreCliente != null)
                    txtClienteView.setText(nombreCliente.getName());

                repository.close();

            } else {
                txtClienteView.setText(getString(R.string.valor_ninguno));
            }

            // The client screen is opened in return mode. The chosen id comes back asynchronously
            // through clientLauncher, which writes FILTRAR_CLIENTE and reapplies the filters.
            txtClienteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent clienteIntent = new Intent(ActDocumentos.this,
                            ActClientes.class);
                    clienteIntent.putExtra("accion", "devolver");
                    clientLauncher.launch(clienteIntent);
                    overridePendingTransition(R.anim.slide_from_right,
                            R.anim.slide_to_left);
                }
            });

            txtClienteView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    filterBundle.putInt("FILTRAR_CLIENTE", 0);
                    applyFilters();
                    return true;
                }
            });
        }

        // Bundle.getString with a default also returns the default when a null is stored. A null
        // date type restored from saved state therefore checks the "1anyo" radio here.
        String fechaTipo = filterBundle.getString("FILTRAR_FECHA_TIPO",
                "1anyo");

        // The date options are separate RadioButtons in separate menu items rather than a
        // RadioGroup, so each listener unchecks the others itself. The initial check is made
        // before the listener is attached, so restoring the state does not reapply the filters.
        RadioButton radTodosView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_todos)
                .getActionView();
        if (radTodosView != null){
            if (fechaTipo != null && fechaTipo.equals("todos")){
                radTodosView.setChecked(true);
            }

            radTodosView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the newly checked button acts. The setChecked(false) calls below fire
                    // the other listeners with isChecked false, which they ignore, so the mutual
                    // unchecking cannot loop.
                    if (isChecked){
                        RadioButton subView;
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_hoy).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_30dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_90dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_1anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_2anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_especifica).getActionView();
                        subView.setChecked(false);

                        // Guardar filtro en el bundle
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "todos");

                        // Ocultar selectores de rango
                        hideDateRangePickers();

                        applyFilters();
                    }

                }
            });
        }

        RadioButton radHoyView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_hoy)
                .getActionView();
        if (radHoyView != null){
            if (fechaTipo != null && fechaTipo.equals("hoy")){
                radHoyView.setChecked(true);
            }

            radHoyView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        RadioButton subView;
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_todos).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_30dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_90dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_1anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_2anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_especifica).getActionView();
                        subView.setChecked(false);

                        // Guardar filtro en el bundle
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "hoy");

                        // Ocultar selectores de rango
                        hideDateRangePickers();

                        // Same flow as the other preset options, storing "hoy" so that
                        // applyFilters derives that preset's range from DateUtils.
                        applyFilters();
                    }

                }
            });
        }

        RadioButton r30diasView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_30dias)
                .getActionView();
        if (r30diasView != null){
            if (fechaTipo != null && fechaTipo.equals("30dias")){
                r30diasView.setChecked(true);
            }

            r30diasView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        RadioButton subView;
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_todos).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_hoy).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_90dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_1anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_2anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_especifica).getActionView();
                        subView.setChecked(false);

                        // Guardar filtro en el bundle
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "30dias");

                        // Ocultar selectores de rango
                        hideDateRangePickers();

                        // The "30dias" range is not computed here; applyFilters obtains it from
                        // DateUtils.buildDateRangeBundle.
                        applyFilters();
                    }

                }
            });
        }

        RadioButton r90diasView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_90dias)
                .getActionView();
        if (r90diasView != null){
            if (fechaTipo != null && fechaTipo.equals("90dias")){
                r90diasView.setChecked(true);
            }

            r90diasView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        RadioButton subView;
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_todos).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_hoy).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_30dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_1anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_2anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_especifica).getActionView();
                        subView.setChecked(false);

                        // Guardar filtro en el bundle
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "90dias");

                        // Ocultar selectores de rango
                        hideDateRangePickers();

                        // As with the other presets, hiding the range pickers also writes the
                        // default custom range to the settings, so any remembered custom dates are
                        // overwritten.
                        applyFilters();
                    }

                }
            });
        }

        MenuItem item1Anyo = menu.findItem(R.id.menu_documentos_filtro_fecha_1anyo);
        int anyo = Calendar.getInstance().get(Calendar.YEAR);
        // The label comes from a format string filled with the current calendar year number, so it
        // changes at the turn of the year without any stored state.
        item1Anyo.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), anyo));

        RadioButton r1AnyoView = (RadioButton) item1Anyo
                .getActionView();
        if (r1AnyoView != null){

            if (fechaTipo != null && fechaTipo.equals("1anyo")){
                r1AnyoView.setChecked(true);
            }

            r1AnyoView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        RadioButton subView;
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_todos).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_hoy).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_30dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_90dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_2anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_especifica).getActionView();
                        subView.setChecked(false);

                        // Guardar filtro en el bundle
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "1anyo");

                        // Ocultar selectores de rango
                        hideDateRangePickers();

                        // "1anyo" is also the value the reset button and a fresh start without
                        // remembered filters fall back to.
                        applyFilters();
                    }

                }
            });
        }

        MenuItem item2Anyo = menu.findItem(R.id.menu_documentos_filtro_fecha_2anyo);
        // Despite the name, this holds the year before anyo, and the "2anyo" item is labelled with
        // that year.
        int nextYear = anyo - 1;
        item2Anyo.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), nextYear));

        RadioButton r2AnyoView = (RadioButton) item2Anyo
                .getActionView();
        if (r2AnyoView != null){

            if (fechaTipo != null && fechaTipo.equals("2anyo")){
                r2AnyoView.setChecked(true);
            }

            r2AnyoView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        RadioButton subView;
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_todos).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_hoy).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_30dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_90dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_1anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_especifica).getActionView();
                        subView.setChecked(false);

                        // Guardar filtro en el bundle
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "2anyo");

                        // Ocultar selectores de rango
                        hideDateRangePickers();

                        // Stores "2anyo"; the matching range is again produced by DateUtils inside
                        // applyFilters.
                        applyFilters();
                    }

                }
            });
        }


        RadioButton rEspecificaView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_especifica)
                .getActionView();
        if (rEspecificaView != null){

            // When a custom range is being restored, the from and to items are made visible and
            // filled before the radio is checked. The listener is not attached yet, so the saved
            // dates are not reset.
            if (fechaTipo != null && fechaTipo.equals("especifica")){
                // Mostrar los otros campos para escoger fechas
                setupDateMenuItems();
                rEspecificaView.setChecked(true);
            }

            rEspecificaView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        RadioButton subView;
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_todos).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_hoy).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_30dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_90dias).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_1anyo).getActionView();
                        subView.setChecked(false);
                        subView = (RadioButton) menu.findItem(R.id.menu_documentos_filtro_fecha_2anyo).getActionView();
                        subView.setChecked(false);

                        // Guardar filtro en el bundle
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "especifica");

                        // Mostrar selectores de rango
                        resetDateRange();
                        setupDateMenuItems();
                        applyFilters();
                    }

                }
            });
        }
    }

    /**
     * Abrir activity para crear un nuevo documento.
     */
    private void openNewDocument(char docType, Bundle extras) {

        // The result returns through documentLauncher. When this is called straight from the list
        // for a single enabled type, currentFragment is still "documentos_lista", so a save only
        // refreshes the list.
        Intent nuevoIntent = new Intent(this, ActDocumento.class);
        nuevoIntent.putExtra("DOC_TIPO", docType);

        if (extras != null) {
            // The incoming bundle uses DOC_CLIENTE and DOC_DOMICILIO, but the editor receives them
            // as "cliente" and "domicilio". A zero or missing id is not sent at all.
            int idCliente = extras.getInt("DOC_CLIENTE", 0);
            int idDomicilio = extras.getInt("DOC_DOMICILIO", 0);
            if (idCliente != 0)
                nuevoIntent.putExtra(
                        "cliente",
                        idCliente);
            if (idDomicilio != 0)
                nuevoIntent.putExtra(
                        "domicilio",
                        idDomicilio);
        }

        nuevoIntent.putExtra("DOC_ACCION", "nuevo");
        // ordenDesde is passed on unchanged, including when it is null.
        nuevoIntent.putExtra("ORDEN_DESDE", ordenDesde);

        // Iniciar la activity de espera de resultado
        documentLauncher.launch(nuevoIntent);

        // Animación de entrada a la actividad
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

    }

    /**
     * Actualizar el menu item que muestra la fecha de inicio del rango.
     */
    private void setDateFromFilter(Calendar calendar) {

        // The chosen start is written in three places: the filter bundle, the settings (saved even
        // when filter remembering is off) and the label of the "from" item.
        TextView numDesdeView = (TextView) navigationView.getMenu()
                .findItem(R.id.menu_documentos_filtro_fecha_especifica_desde)
                .getActionView();

        filterBundle.putLong("FILTRAR_FECHA_DESDE", calendar.getTimeInMillis());

        // Guardar fecha en los settings
        preferences.setDocumentsFromDate(calendar.getTimeInMillis());
        preferences.save();

        // The three boolean flags select DateUtils' numeric formatting options; this code does not
        // rely on the exact output format.
        numDesdeView.setText(DateUtils.formatNumericDate(calendar, false, true, true));

    }

    /**
     * Actualizar el menu item que muestra la fecha de fin del rango.
     */
    private void setDateToFilter(Calendar calendar) {

        // Mirrors setDateFromFilter for the end of the range, using the "to" menu item and the
        // documents-to-date setting.
        TextView numHastaView = (TextView) navigationView.getMenu()
                .findItem(R.id.menu_documentos_filtro_fecha_especifica_hasta)
                .getActionView();

        filterBundle.putLong("FILTRAR_FECHA_HASTA", calendar.getTimeInMillis());

        // Guardar fecha en los settings
        preferences.setDocumentsToDate(calendar.getTimeInMillis());
        preferences.save();

        numHastaView.setText(DateUtils.formatNumericDate(calendar, false, true, true));

    }

    /**
     * Example: the start becomes January 1 of the current year at 00:00:00.000 and the end becomes
     * today at 23:59:59.999. Both go through the setters, so the bundle, the settings and the
     * labels are all updated.
     */
    private void resetDateRange() {

        // Establecer el primer día del año actual como fecha de inicio por defecto
        // y el final del día actual como fecha fin por defecto

        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        startDate.set(Calendar.MONTH, Calendar.JANUARY);
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        Calendar endDate = Calendar.getInstance();
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);

        // Establecer valores
        setDateFromFilter(startDate);

        setDateToFilter(endDate);

    }

    /**
     * Configurar los menuitems que muestran los selectores de fecha.
     */
    private void setupDateMenuItems() {

        // Obtener el navigation menu y los items donde se deben poner las fechas
        Menu menu = navigationView.getMenu();
        MenuItem dateFromItem = menu.findItem(R.id.menu_documentos_filtro_fecha_especifica_desde);
        MenuItem dateToItem = menu.findItem(R.id.menu_documentos_filtro_fecha_especifica_hasta);

        // Asegurar que estén visibles
        dateFromItem.setVisible(true);
        // The two items are only visible while the custom range is selected; hideDateRangePickers
        // hides them again.
        dateToItem.setVisible(true);

        // Recuperar las fechas de inicio y fin del rango si existen en los shared preferences,
        // si no escoger el año actual como rango por defecto, cargar valores
        Calendar fechaDesde = Calendar.getInstance();
        // With remembering on, a non-zero stored date wins and is copied into the bundle. A stored
        // 0 counts as "no saved date".
        if (preferences.isFilterRemember() && preferences.getDocumentsFromDate() != 0) {
            filterBundle.putLong("FILTRAR_FECHA_DESDE", preferences.getDocumentsFromDate());
            fechaDesde.setTimeInMillis(preferences.getDocumentsFromDate());
        } else {
            fechaDesde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            fechaDesde.set(Calendar.MONTH, Calendar.JANUARY);
            fechaDesde.set(Calendar.DAY_OF_MONTH, 1);
            fechaDesde.set(Calendar.HOUR_OF_DAY, 0);
            fechaDesde.set(Calendar.MINUTE, 0);
            fechaDesde.set(Calendar.SECOND, 0);
            fechaDesde.set(Calendar.MILLISECOND, 0);

            // Without a remembered date, the value already in the bundle is used unless it equals
            // the January 1 default, in which case the default is kept. Example: right after
            // resetDateRange both are the same instant, so the default is used.
            if (filterBundle.getLong("FILTRAR_FECHA_DESDE") == fechaDesde.getTimeInMillis()) {
                filterBundle.putLong("FILTRAR_FECHA_DESDE", fechaDesde.getTimeInMillis());
            } else {
                fechaDesde.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_DESDE"));
            }
        }

        Calendar fechaHasta = Calendar.getInstance();
        if (preferences.isFilterRemember() && preferences.getDocumentsToDate() != 0) {
            filterBundle.putLong("FILTRAR_FECHA_HASTA", preferences.getDocumentsToDate());
            fechaHasta.setTimeInMillis(preferences.getDocumentsToDate());
        } else {
            fechaHasta.set(Calendar.HOUR_OF_DAY, 23);
            fechaHasta.set(Calendar.MINUTE, 59);
            fechaHasta.set(Calendar.SECOND, 59);
            fechaHasta.set(Calendar.MILLISECOND, 999);

            // Same rule for the end date. The default is today at 23:59:59.999 in the current time
            // zone.
            if (filterBundle.getLong("FILTRAR_FECHA_HASTA") == fechaHasta.getTimeInMillis()) {
                filterBundle.putLong("FILTRAR_FECHA_HASTA", fechaHasta.getTimeInMillis());
            } else {
                fechaHasta.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_HASTA"));
            }
        }

        // Actualizar fecha inicio y fin del menu
        setDateFromFilter(fechaDesde);
        // Routing the final values through the setters also saves them to the settings and updates
        // the labels.
        setDateToFilter(fechaHasta);

        // Asociar click para mostrar picker de fecha a los items del menú
        MenuItem.OnMenuItemClickListener dateMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.menu_documentos_filtro_fecha_especifica_desde) {

                        Calendar calendarioDesde = Calendar.getInstance();

                        // Cargar valor desde los shared prefs o desde el bundle
                        if (preferences.isFilterRemember() && preferences.getDocumentsFromDate() != 0) {
                            calendarioDesde.setTimeInMillis(preferences.getDocumentsFromDate());
                        } else if (filterBundle != null && filterBundle.getLong("FILTRAR_FECHA_DESDE", 0) != 0) {
                            calendarioDesde.setTimeInMillis(filterBundle.getLong(
                                    "FILTRAR_FECHA_DESDE", Calendar.getInstance().getTimeInMillis()));
                        }

                        // Crear el dialogo para seleccionar la fecha
                        DatePickerHelper pickerDesde = new DatePickerHelper(
                                null,
                                calendarioDesde,
                                true,
                                getString(R.string.boton_aceptar),
                                getString(R.string.boton_cancelar),
                                "dialog_fecha_desde");
                        pickerDesde.setListener(new DatePickerHelper.DatePickerListener() {
                            @Override
                            public void onDateSet(String tag, Calendar calendar) {

                                // The picked day is normalised to its first millisecond, so the
                                // range starts at the beginning of that day.
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);

                                // Almacenar la fecha en el bundle y actualizar el menu item
                                ActDocumentos.this.setDateFromFilter(calendar);

                                ActDocumentos.this.applyFilters();

                            }

                            @Override
                            public void onCancel(String tag) {

                            }

                        });

                        // The helper builds the dialog, and its "dialog_fecha_desde" tag is also
                        // used as the fragment-manager tag.
                        pickerDesde.getPicker().show(getSupportFragmentManager(), "dialog_fecha_desde");

                } else if (itemId == R.id.menu_documentos_filtro_fecha_especifica_hasta) {

                        Calendar calendarioHasta = Calendar.getInstance();

                        // Cargar valor desde los shared prefs o desde el bundle
                        if (preferences.isFilterRemember() && preferences.getDocumentsToDate() != 0) {
                            // Same fallback order as the start date: remembered value, then bundle
                            // value, then now.
                            calendarioHasta.setTimeInMillis(preferences.getDocumentsToDate());
                        } else if (filterBundle != null && filterBundle.getLong("FILTRAR_FECHA_HASTA", 0) != 0) {
                            calendarioHasta.setTimeInMillis(filterBundle.getLong(
                                    "FILTRAR_FECHA_HASTA", Calendar.getInstance().getTimeInMillis()));
                        }

                        // Crear el dialogo para seleccionar la fecha
                        DatePickerHelper pickerHasta = new DatePickerHelper(
                                null,
                                calendarioHasta,
                                true,
                                getString(R.string.boton_aceptar),
                                getString(R.string.boton_cancelar),
                                "dialog_fecha_hasta");
                        pickerHasta.setListener(new DatePickerHelper.DatePickerListener() {
                            @Override
                            public void onDateSet(String tag, Calendar calendar) {

                                // Establecer la fecha final del día escogido
                                calendar.set(Calendar.HOUR_OF_DAY, 23);
                                calendar.set(Calendar.MINUTE, 59);
                                calendar.set(Calendar.SECOND, 59);
                                calendar.set(Calendar.MILLISECOND, 999);

                                // Almacenar la fecha en el bundle y actualizar el menu item
                                ActDocumentos.this.setDateToFilter(calendar);
                                ActDocumentos.this.applyFilters();
                            }

                            @Override
                            public void onCancel(String tag) {

                            }

                        });

                        pickerHasta.getPicker().show(getSupportFragmentManager(), "dialog_fecha_hasta");
                }
                return false;
            }
        };

        dateFromItem.setOnMenuItemClickListener(dateMenuItemClickListener);
        dateToItem.setOnMenuItemClickListener(dateMenuItemClickListener);

    }

    /**
     * Ocultar los selectores de rango de fechas.
     */
    private void hideDateRangePickers(){

        // Besides hiding the range items, this resets the custom range and stores it in the
        // settings, so any previously chosen custom dates are lost.
        Menu menu = navigationView.getMenu();
        MenuItem dateFromItem = menu.findItem(R.id.menu_documentos_filtro_fecha_especifica_desde);
        MenuItem dateToItem = menu.findItem(R.id.menu_documentos_filtro_fecha_especifica_hasta);

        // Ocultar los selectores
        dateFromItem.setVisible(false);
        dateToItem.setVisible(false);

        // Resetear rango de fechas, poniendo primer día del año actual
        // y el día actual como rango por defecto, almacenar
        // en menu items
        resetDateRange();

    }

    /**
     * Bloquear el toolbar para que no se scrolle al hacer scroll en el recycler view.
     */
    private void clearToolbarScroll() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)
                toolbar.getLayoutParams();
        // The cast requires the toolbar's direct parent to be an AppBarLayout. NO_SCROLL keeps the
        // toolbar pinned while the type picker is shown.
        toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);

    }

    /**
     * Permitir que el toolbar se esconda al hacer scroll en el recycler view.
     */
    private void enableToolbarScroll() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)
                toolbar.getLayoutParams();
        // SCROLL together with ENTER_ALWAYS lets the toolbar slide away when the list scrolls down
        // and come back on any upward scroll.
        toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

    }

    /**
     * Aplicar los filtros del operador en la lista de documentos.
     */
    private void applyFilters() {
        // Relabels every control from the bundle, because a change may come from a dialog, a long
        // press or the reset button, none of which updates the labels itself.
        if (filterBundle != null){
            Menu menu = navigationView.getMenu();

            // Recuperar filtros
            char ftipo = filterBundle.getChar("FILTRAR_TIPO", '*');
            // A missing key falls back to the same "no filter" defaults used elsewhere: '*' for
            // chars, null for strings and 0 for the client.
            String festado = filterBundle.getString("FILTRAR_ESTADO_COBRO", null);
            String fentregado = filterBundle.getString("FILTRAR_ENTREGADO", null);
            char forigen = filterBundle.getChar("FILTRAR_ORIGEN", '*');
            int fcliente = filterBundle.getInt("FILTRAR_CLIENTE", 0);
            String ffecha = filterBundle.getString("FILTRAR_FECHA_TIPO", null);

            // Aplicar los filtros
            // Poner valores en los botones de filtro
            TextView tipoView = (TextView) menu.findItem(R.id.menu_documentos_filtro_tipo)
                    .getActionView();
            if (ftipo == '*')
                tipoView.setText(getString(R.string.valor_todos));
            else
                tipoView.setText(Document.labelForType(this, ftipo));

            TextView estadoView = (TextView) menu.findItem(R.id.menu_documentos_filtro_estado)
                    .getActionView();
            if (festado == null)
                estadoView.setText(getString(R.string.valor_todos));
            else {
                switch (festado) {
                    case "cobrado":
                        estadoView.setText(getString(R.string.valor_filtro_documento_estado_cobrado));
                        break;
                    case "pendiente_cobro":
                        estadoView.setText(getString(R.string.valor_filtro_documento_estado_pendiente_cobro));
                        break;
                    case "todos":
                        estadoView.setText(getString(R.string.valor_todos));
                        break;
                    case "pendiente_firma":
                        estadoView.setText(getString(R.string.valor_filtro_documento_estado_pendiente_firma));
                        break;
                }
            }

            // Entregado
            TextView entregadoView = (TextView) menu.findItem(R.id.menu_documentos_filtro_entregado)
                    .getActionView();
            if (fentregado == null)
                entregadoView.setText(getString(R.string.valor_todos));
            else {
                switch (fentregado){
                    case "entregado":
                        entregadoView.setText(getString(R.string.valor_filtro_documento_entregado_si));
                        break;
                    case "no_entregado":
                        entregadoView.setText(getString(R.string.valor_filtro_documento_entregado_no));
                        break;
                    case "todos":
                        entregadoView.setText(getString(R.string.valor_todos));
                }
            }

            TextView origenView = (TextView) menu.findItem(R.id.menu_documentos_filtro_origen)
                    .getActionView();
            if (forigen != '*') {
                switch (forigen) {
                    case 'E':
                        origenView.setText(getString(R.string.valor_filtro_documento_origen_erp));
                        break;
                    case 'M':
                        origenView.setText(getString(R.string.valor_filtro_documento_origen_qmb));
                        break;
                }
            } else
                origenView.setText(getString(R.string.valor_todos));

            TextView clienteView = (TextView) menu.findItem(R.id.menu_documentos_filtro_cliente)
                    .getActionView();

            // This runs a repository lookup on every filter change while a client filter is set.
            // If no account is found, the previous label stays.
            if (fcliente != 0){
                // Inicializar base de datos, recuperar cliente por id
                repository.open();
                Client nombreCliente = repository.findAccount(fcliente);
                repository.close();

                if (nombreCliente != null)
                    clienteView.setText(nombreCliente.getName());

            } else
                clienteView.setText(getString(R.string.valor_ninguno));

            // Establecer fechas del filtro, averiguar fecha inicio y fecha fin
            // del intervalo si no se han definido de manera manual
            Bundle dates;

            // Only a custom range keeps the dates chosen in the pickers. For any other date type,
            // including null, the range is rebuilt from DateUtils, so presets such as "hoy" move
            // forward as time passes.
            if (ffecha == null || !ffecha.equals("especifica")){
                // Intervalo no esta definido manualmente
                dates = DateUtils.buildDateRangeBundle(ffecha);
                filterBundle.putLong("FILTRAR_FECHA_DESDE", dates.getLong("FECHA_DESDE"));
                filterBundle.putLong("FILTRAR_FECHA_HASTA", dates.getLong("FECHA_HASTA"));
            }

            // Almacenar filtro en los settings
            if (preferences.isFilterRemember()) {
                preferences.setDocumentsType(ftipo);
                preferences.setDocumentsStatus(festado);
                preferences.setDocumentsDelivered(fentregado);
                preferences.setDocumentsOrigin(forigen);
                preferences.setDocumentsClient(fcliente);
                preferences.setDocumentsDateType(ffecha);
                preferences.save();
            }

            // Aplicar los filtros y refrescar la vista
            DocumentsListFragment listFragment = (DocumentsListFragment)
                    getSupportFragmentManager().findFragmentByTag("documentos_lista");
            // If the list fragment is not found, the change is kept only in filterBundle.
            if (listFragment != null){
                listFragment.applyFilters(filterBundle, true);
            }
        }
    }

    /**
     * Configurar el floating action button y la barra de acción.
     */
    private void setupFabAndActionBar() {
        fabNuevo = findViewById(R.id.fbDocumentosNuevo);
        // The FAB does not open the editor directly; it goes through showFragment, which decides
        // between opening one document type and showing the type picker.
        fabNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment("documentos_nuevo", null, true);
            }
        });

        // Mostrar el fab solo en la lista
        if (currentFragment.equals("documentos_lista")){

            // Mostrar el boton de nuevo documento si los ajustes lo permiten
            fabVisible = shouldShowFab();

            if (fabVisible)
                fabNuevo.show();
            else
                fabNuevo.hide();

        } else {
            fabNuevo.hide();
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null){
            bar.setTitle(getString(R.string.title_activity_act_documentos));
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Runs last. setupFilterMenu needs filterBundle, repository and preferences, all of which
        // onCreate has set by this point.
        setupFilterMenu();

    }

    /**
     * Indicar si se debe de mostrar el botón flotante para crear nuevos documentos o no
     * en base a los ajustes.
     *
     * @return True si el boton flotante debe de ser visible, false en caso contrario.
     */
    private boolean shouldShowFab() {
        // Example: with create permission, no restriction and getWorker1() returning 0, the result
        // is false. With the restriction on, the answer comes from repository.hasOpenPeriod
        // instead.
        boolean flag = false;
        if (preferences.hasCreatePermissions()) {
            // Comprobar lista de operadores
            if (preferences.isDocumentCreationRestricted()) {
                repository.open();
                // Se ha especificado que solo algunos operadores puedan crear documentos,
                // comprobar si el operador actual puede crear documentos
                flag = repository.hasOpenPeriod(this);
                repository.close();
            } else {
                // Cualquier operador puede crear documentos si existe un operador
                if (preferences.getWorker1() != 0) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Mostrar un fragment en el contenedor del layout.
     *
     * @param tag     tag del fragment que se debe de añadir
     * @param info    Bundle con atributos, se copia en el bundle de argumentos del fragment al
     *                crearlo.
     * @param showAni indica si se quiere mostrar animación
     */
    private void showFragment(String tag, Bundle info, boolean showAni){

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ActionBar ab = getSupportActionBar();

        // Only the two known tags are handled; any other tag builds a transaction that is never
        // committed, so the screen does not change.
        switch (tag) {
            case "documentos_lista":
                enableToolbarScroll();

                DocumentsListFragment listFragment = (DocumentsListFragment)
                        getSupportFragmentManager().findFragmentByTag("documentos_lista");
                // An existing list fragment is reused and given the new filters. Only a newly
                // created one receives info as its arguments.
                if (listFragment == null){
                    listFragment = new DocumentsListFragment();
                    // Copiar argumentos
                    listFragment.setArguments(info);
                } else {
                    // Ya se ha creado, aplicar filtros
                    listFragment.applyFilters(info, true);
                }

                if (showAni){
                    ft.setCustomAnimations(R.anim.push_down_in, R.anim.push_down_out);
                }

                // The tag is what every findFragmentByTag("documentos_lista") call in this class
                // relies on to reach the list.
                ft.replace(R.id.documentos_container, listFragment, tag);

                // Mostrar la lista como fragment principal
                ft.commit();

                // The search item is shown again when returning to the list, but only after the
                // menu has been created.
                currentFragment = "documentos_lista";

                if (searchMenuItem != null){
                    searchMenuItem.setVisible(true);
                }

                if (ab != null) {
                    ab.setTitle(getString(R.string.title_activity_act_documentos));
                }

                // Mostrar el fab de nuevo documento
                if (fabVisible)
                    fabNuevo.show();
                break;

            case "documentos_nuevo":
                // The five permission checks choose the path. If exactly one document type is
                // enabled, the editor opens directly with that type's code. If none or several are
                // enabled, the picker fragment is shown.
                AppSettings oPreferences = AppSettings.getInstance(getApplicationContext());
                // Comprobar que tipos de documento estan habilitados
                // Comprobar si solo hay un tipo de documento disponible, y abrir directamente
                // la activity indicada; si está habilitado más de uno mostrar el fragment
                // con el selector de tipo de documento
                if (oPreferences.isPermCreateDeliveryNote()
                        && !oPreferences.isPermCreateOrders()
                        && !oPreferences.isFirmableEnabled()
                        && !oPreferences.isPermCreateSalesOrder()
                        && !oPreferences.isPermCreateInvoice()){
                    final char TIPO = 'P';
                    // Example: only the delivery-note permission is on, so code 'P' goes straight
                    // to openNewDocument. currentFragment is not changed on this path.
                    openNewDocument(TIPO, info);

                } else if (!oPreferences.isPermCreateDeliveryNote()
                        && oPreferences.isPermCreateOrders()
                        && !oPreferences.isFirmableEnabled()
                        && !oPreferences.isPermCreateSalesOrder()
                        && !oPreferences.isPermCreateInvoice()){
                    final char TIPO = 'S';
                    openNewDocument(TIPO, info);

                } else if (!oPreferences.isPermCreateDeliveryNote()
                        && !oPreferences.isPermCreateOrders()
                        && oPreferences.isFirmableEnabled()
                        && !oPreferences.isPermCreateSalesOrder()
                        && !oPreferences.isPermCreateInvoice()){
                    final char TIPO = 'A';
                    openNewDocument(TIPO, info);

                } else if (!oPreferences.isPermCreateDeliveryNote()
                        && !oPreferences.isPermCreateOrders()
                        && !oPreferences.isFirmableEnabled()
                        && oPreferences.isPermCreateSalesOrder()
                        && !oPreferences.isPermCreateInvoice()){
                    final char TIPO = 'X';
                    openNewDocument(TIPO, info);

                } else if (!oPreferences.isPermCreateDeliveryNote()
                        && !oPreferences.isPermCreateOrders()
                        && !oPreferences.isFirmableEnabled()
                        && !oPreferences.isPermCreateSalesOrder()
                        && oPreferences.isPermCreateInvoice()){
                    final char TIPO = 'F';
                    openNewDocument(TIPO, info);

                } else {
                    // Mostrar el fragment con el selector de tipo de documento, varios
                    // tipos habilitados
                    clearToolbarScroll();

                    // The picker receives info as arguments; for the FAB and the "nuevo"
                    // interaction this is null.
                    Fragment neoFragment = new NewDocumentFragment();
                    neoFragment.setArguments(info);

                    if (showAni){
                        ft.setCustomAnimations(R.anim.push_up_in, R.anim.push_up_out,
                                R.anim.push_down_in, R.anim.push_down_out);
                    }

                    ft.replace(R.id.documentos_container, neoFragment);
                    // The back-stack entry lets super.onBackPressed remove the picker. The list is
                    // not tagged here, so onBackPressed restores the list's toolbar and search
                    // state by hand.
                    ft.addToBackStack(null);
                    ft.commit();

                    currentFragment = "documentos_nuevo";

                    // Ocultar la barra de búsqueda
                    if (searchMenuItem != null){
                        if (searchExpanded) {
                            // Collapsing the view fires the collapse listener, which sets
                            // searchExpanded to false. Setting it back to true records that the
                            // search was open, so onBackPressed re-expands it with searchQuery.
                            searchMenuItem.collapseActionView();
                            searchExpanded = true;
                        }
                        searchMenuItem.setVisible(false);
                    }

                    if (ab != null){
                        ab.setTitle(getString(R.string.actionbar_documentos_nuevo));
                    }
                }

                // Ocultar el fab de nuevo documento
                fabNuevo.hide();

                break;
        }
    }

    /**
     * Cerrar la actividad actual con código de cancelación.
     */
    private void finishWithCancel() {
        // Ocultar fab
        fabNuevo.hide();

        // Finalizar con código cancelar
        setResult(Activity.RESULT_CANCELED, getIntent());
        // The launching intent is returned as the result data together with RESULT_CANCELED.
        finish();

        // Animación de salida de la actividad
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Llamado por el SearchView cada vez que cambia el texto escrito por el operador. Se
     * redirecciona este evento al fragment.
     *
     * @param query texto a buscar.
     */
    @Override
    public boolean onQueryTextChange(String query) {

        // The text is forwarded only while the list is current and present. The method returns
        // false, leaving the SearchView to do its default handling.
        if (currentFragment.equals("documentos_lista")){
            DocumentsListFragment listFragment = (DocumentsListFragment)
                    getSupportFragmentManager().findFragmentByTag("documentos_lista");
            if (listFragment != null){
                searchQuery = query;
                listFragment.onQueryTextChange(query);
            }
        }

        return false;
    }

    /**
     * Llamado por el SearchView cada vez que se pulsa intro. Se redirecciona el evento al
     * fragment.
     *
     * @param query texto a buscar.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Submitting forwards the query the same way. It is also reached when onCreateOptionsMenu
        // restores a saved query with submit set to true.
        if (currentFragment.equals("documentos_lista")){
            DocumentsListFragment listFragment = (DocumentsListFragment)
                    getSupportFragmentManager().findFragmentByTag("documentos_lista");
            if (listFragment != null){
                searchQuery = query;
                listFragment.onQueryTextSubmit(query);
            }
        }

        return false;
    }

    @Override
    public void onSelected(String tag, String selectedValue, String selectedLabel) {

        // Dispatches on the dialog tag chosen when each RadioSelectionDialog was created. The sort
        // tag comes from a dialog whose result belongs to the list fragment, so it is passed on to
        // that fragment.
        switch (tag) {
            case "dialog_orden_documentos":

                DocumentsListFragment listFragment = (DocumentsListFragment)
                        getSupportFragmentManager().findFragmentByTag("documentos_lista");
                if (listFragment != null) {
                    listFragment.onSortDialogResult(tag, selectedValue, selectedLabel);
                }
                break;

            case "dialog_filtrar_tipo":

                // Aplicar filtro de tipos
                filterBundle.putChar("FILTRAR_TIPO", selectedValue.charAt(0));

                applyFilters();

                break;

            case "dialog_filtrar_estado":
                if (selectedValue.equals("todos")){
                    selectedValue = null;
                }
                filterBundle.putString("FILTRAR_ESTADO_COBRO", selectedValue);

                applyFilters();

                break;

            case "dialog_filtrar_entregado":
                if (selectedValue.equals("todos")){
                    selectedValue = null;
                }
                filterBundle.putString("FILTRAR_ENTREGADO", selectedValue);

                applyFilters();

                break;

            case "dialog_filtrar_origen":
                // Same single-character rule as the type filter, applied to the origin value
                // array.
                filterBundle.putChar("FILTRAR_ORIGEN", selectedValue.charAt(0));
                applyFilters();
                break;

        }
    }

    /**
     * Cancelling a dialog leaves filterBundle untouched, so the previous filters stay in force.
     */
    @Override
    public void onCancelled(String tag) {

    }

    @Override
    public void onFragmentInteraction(Bundle arguments) {
        // Fragments report actions through DOC_ACCION; a bundle without it does nothing. "abonar"
        // and "duplicar" share the lookup of the source document by its four key parts.
        String accion = arguments.getString("DOC_ACCION");
        if (accion != null) {
            switch (accion) {
                case "abonar":
                case "duplicar":
                    // Duplicar un documento en base al identificador
                    final int ejercicio = arguments.getInt("DOC_EJERCICIO", 0);
                    final int numero = arguments.getInt("DOC_NUMERO", 0);
                    final int canal = arguments.getInt("DOC_CANAL", 0);
                    final char tipo = arguments.getChar("DOC_TIPO", '*');

                    // Recuperar el documento
                    Document doc2 = null;
                    repository.open();
                    // Missing keys read as 0, or '*' for the type. If no document is found, only a
                    // generic-error toast is shown.
                    doc2 = repository.getFor(ejercicio, numero, canal, tipo);
                    repository.close();

                    if (doc2 != null) {
                        if (accion.equals("duplicar")) {
                            // Duplicar el documento y refrescar la lista
                            doc2.createCopy(this, false);
                            DocumentsListFragment listFragment = (DocumentsListFragment)
                                    getSupportFragmentManager().findFragmentByTag("documentos_lista");
                            if (listFragment != null) {
                                listFragment.refreshDocuments();
                            }
                        } else if (accion.equals("abonar")){
                            // Comprobar si ya existe un abono del documento
                            repository.open();
                            if (!repository.hasValue(doc2.getYear(), doc2.getSeries(),
                                    doc2.getType(), doc2.getNumber())) {
                                // Hacer el abono
                                doc2.createCopy(this, true);
                            } else {
                                // Advertir que ya existe un abono, no se permite la creación
                                FragmentManager fm = getSupportFragmentManager();
                                MessageDialogFragment dialog = MessageDialogFragment
                                        .newInstance(
                                                getString(R.string.dialog_error_abonar_duplicado_titulo),
                                                getString(R.string.dialog_error_abonar_duplicado_mensaje),
                                                getString(R.string.boton_aceptar));
                                dialog.show(fm, "dialog_error_abono_duplicado");
                            }
                            repository.close();

                            DocumentsListFragment listFragment = (DocumentsListFragment)
                                    getSupportFragmentManager().findFragmentByTag("documentos_lista");
                            if (listFragment != null) {
                                listFragment.refreshDocuments();
                            }
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.info_error_generico),
                                Toast.LENGTH_SHORT).show();
                    }

                    break;

                case "modificar": {
                    // Comprobar si está permitido modificar
                    AppSettings preferences = AppSettings.getInstance(getApplicationContext());
                    // The full editor is used when modification is allowed or the summary screen
                    // is disabled. Only this path goes through documentLauncher, so a result comes
                    // back and the list can refresh. The summary screen is opened without
                    // expecting a result.
                    if (preferences.isPermModDoc() || !preferences.isDocumentSummaryEnabled()){
                        Intent updateIntent = new Intent(this, ActDocumento.class);
                        updateIntent.putExtra("DOC_ACCION", "modificar");
                        updateIntent.putExtra("DOC_EJERCICIO", arguments.getInt("DOC_EJERCICIO"));
                        updateIntent.putExtra("DOC_NUMERO", arguments.getInt("DOC_NUMERO"));
                        updateIntent.putExtra("DOC_CANAL", arguments.getInt("DOC_CANAL"));
                        updateIntent.putExtra("DOC_TIPO", arguments.getChar("DOC_TIPO"));
                        documentLauncher.launch(updateIntent);
                    } else {
                        // Abrir la activity en modo resumen
                        Intent updateIntent = new Intent(this, ActDocumentoResumen.class);
                        updateIntent.putExtra("DOC_EJERCICIO", arguments.getInt("DOC_EJERCICIO"));
                        updateIntent.putExtra("DOC_NUMERO", arguments.getInt("DOC_NUMERO"));
                        updateIntent.putExtra("DOC_CANAL", arguments.getInt("DOC_CANAL"));
                        updateIntent.putExtra("DOC_TIPO", arguments.getChar("DOC_TIPO"));
                        startActivity(updateIntent);
                    }

                    // Animación de entrada a la actividad
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

                    break;
                }

                case "filtro":
                    // Mostrar el menu de filtros de documentos
                    drawerLayout.openDrawer(GravityCompat.END);
                    break;

                case "crear":
                    final char typeCopy = arguments.getChar("DOC_TIPO");
                    // A '*' type, which is also the default for a missing DOC_TIPO, cannot start a
                    // document, and only a toast is shown.
                    if (typeCopy != '*') {
                        // Comprobar si el documento anterior de este tipo quedó sin líneas
                        if (typeCopy == 'X' ||
                                typeCopy == 'F') {
                            AppSettings preferences = AppSettings.getInstance(getApplicationContext());
                            // For types 'X' and 'F', the last document of that type for the
                            // default fiscal year and the device channel is checked. The returned
                            // bundle reports whether it has no lines and, if so, its number.
                            int ej_doc_anterior = preferences.getDefaultFiscalYear();
                            int canal_doc_anterior = preferences.getDeviceChannel();

                            repository.open();
                            Bundle result = repository.getBundle(ej_doc_anterior, canal_doc_anterior,
                                    typeCopy);
                            repository.close();

                            if (result.getBoolean("sin_lineas", false)){
                                // Documento anterior sin líneas
                                int docAnterior = result.getInt("doc_numero",0);

                                repository.open();
                                Document docSinLineas = repository.getFor(
                                        ej_doc_anterior, docAnterior, canal_doc_anterior, typeCopy);
                                repository.close();

                                // The dialog is given the repository's bundle, so the neutral
                                // button can reopen that exact document and the positive button
                                // passes the same bundle to openNewDocument.
                                MessageDialog messageDialog = MessageDialog.newInstance(
                                        String.format(
                                                getString(R.string.dialog_documento_sinlineas_titulo),
                                                docSinLineas.getTypeLabel(this)),
                                        String.format(
                                                getString(R.string.dialog_documento_sinlineas_mensaje),
                                                docSinLineas.getFormattedCode()),
                                        getString(R.string.boton_crear),
                                        getString(R.string.boton_cancelar),
                                        getString(R.string.boton_mostrar),
                                        result,
                                        "dialog_documento_anterior_sinlineas");
                                messageDialog.setListener(new MessageDialog.ButtonListener() {
                                    @Override
                                    public void onPositive(String tag, Bundle b) {
                                        // Creating anyway uses the dialog bundle rather than the
                                        // original arguments, so client and address are carried
                                        // over only if that bundle holds DOC_CLIENTE or
                                        // DOC_DOMICILIO.
                                        openNewDocument(typeCopy, b);
                                    }

                                    @Override
                                    public void onNegative(String tag, Bundle b) {
                                        // Cancelling calls the superclass directly. The steps in
                                        // this class's onBackPressed that restore search, FAB and
                                        // title do not run on this path.
                                        if (!currentFragment.equals("documentos_lista"))
                                            // Mostrar la lista
                                            ActDocumentos.super.onBackPressed();
                                    }

                                    @Override
                                    public void onNeutral(String tag, Bundle b) {
                                        // Reopens the previous, lineless document for editing,
                                        // using the lowercase doc_* keys of the bundle returned by
                                        // the repository.
                                        if (b != null) {
                                            int ejercicio_doc = b.getInt("doc_ejercicio");
                                            int canal_doc = b.getInt("doc_canal");
                                            char tipo_doc = b.getChar("doc_tipo");
                                            int numero_doc = b.getInt("doc_numero");

                                            // Abrir el documento especificado en el bundle
                                            Intent updateIntent = new Intent(
                                                    ActDocumentos.this,
                                                    ActDocumento.class);
                                            updateIntent.putExtra(
                                                    "DOC_ACCION",
                                                    "modificar");
                                            updateIntent.putExtra(
                                                    "DOC_EJERCICIO",
                                                    ejercicio_doc);
                                            updateIntent.putExtra(
                                                    "DOC_NUMERO",
                                                    numero_doc);
                                            updateIntent.putExtra(
                                                    "DOC_CANAL",
                                                    canal_doc);
                                            updateIntent.putExtra(
                                                    "DOC_TIPO",
                                                    tipo_doc);

                                            documentLauncher.launch(updateIntent);

                                            // Animación de entrada a la actividad
                                            overridePendingTransition(
                                                    R.anim.slide_from_right, R.anim.slide_to_left);

                                        }
                                    }
                                });
                                messageDialog.show(getSupportFragmentManager(),
                                        "dialog_documento_anterior_sinlineas");
                            } else {
                                // The previous document has lines, so the new document opens with
                                // the original arguments, including any client and address.
                                openNewDocument(typeCopy, arguments);
                            }

                        } else {
                            openNewDocument(typeCopy, arguments);
                        }
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_error_crear_documento), Toast.LENGTH_SHORT).show();
                    break;
                case "nuevo":
                    // Goes through the same permission-based choice as the FAB.
                    showFragment("documentos_nuevo", null, true);
                    break;

                case "scroll":

                    // Comprobar sentido del scroll
                    int sentidoScroll = arguments.getInt("sentido");
                    // The FAB only follows the scroll direction when it is allowed at all. A
                    // positive sentido shows it; zero or negative hides it.
                    if (fabVisible) {
                        if (sentidoScroll > 0) {
                            if (!fabNuevo.isShown())
                                fabNuevo.show();
                        } else {
                            if (fabNuevo.isShown())
                                fabNuevo.hide();
                        }
                    }

                    break;

                case "filtrar":
                    // Se ha especificado un tipo de filtrado, aplicarlo.
                    showFragment("documentos_lista", arguments, true);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer. Otherwise, on the picker it returns to the list or to the
        // routes screen, and on the list it finishes with RESULT_CANCELED rather than calling
        // super.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)){
            // Cerrar navigation drawer
            drawerLayout.closeDrawers();
        } else {
            if (!currentFragment.equals("documentos_lista")){
                // Diferenciar si se ha lanzado desde la hoja de ruta o no
                if (ordenDesde != null && ordenDesde.equals(ActRutas.class.toString())){
                    // Lanzado desde ActRutas, simplemente volver a ActRutas
                    finishWithCancel();
                } else {
                    // Mostrar el gestor de documentos
                    if (searchMenuItem != null) {
                        // Volver a la lista de documentos restaurando el valor del searchview,
                        // si estaba expandido
                        if (searchExpanded) {
                            // Re-expanding restores the search that showFragment collapsed, and
                            // setQuery with submit set to false refills the text without
                            // resubmitting it.
                            searchMenuItem.expandActionView();
                            SearchView searchView = (SearchView) searchMenuItem.getActionView();
                            searchView.setQuery(searchQuery, false);
                        }
                        searchMenuItem.setVisible(true);
                    }

                    currentFragment = "documentos_lista";

                    // Mostrar el fab de nuevo documento
                    if (fabVisible)
                        fabNuevo.show();

                    enableToolbarScroll();

                    ActionBar ab = getSupportActionBar();
                    if (ab != null){
                        ab.setTitle(getString(R.string.title_activity_act_documentos));
                    }

                    // Called last, after the list state is restored, so it pops the picker
                    // transaction added to the back stack.
                    super.onBackPressed();
                }

            } else {
                finishWithCancel();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = AppSettings.getInstance(getApplicationContext());
        // The locale is applied before setContentView, so the inflated layout and its strings use
        // the configured language.
        LocaleUtils.applyLocale(this, preferences);

        // Fijar la orientación vertical según la clase de tamaño de pantalla
        int screenSize = ScreenTools.getScreenSizeClass(this);
        // The orientation is locked to sensor portrait only when ScreenTools reports size class
        // 21.
        if (screenSize == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_documentos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Recoger parámetros necesarios
        repository = DatabaseFacade.getInstance(getApplicationContext());

        // Bundle para pasar a los fragments
        Bundle bundle = null;

        // The receiver only needs to exist before the first onResume registers it.
        syncReceiver = new SyncReceiver();

        // Registrar launchers para actividades
        registerResultLaunchers();

        // Inicializar el bundle de los filtros y sus valores por defecto
        filterBundle = new Bundle();

        // After recreation, the filters come only from the saved state. Intent extras and
        // remembered settings are ignored, so changes made during the session survive rotation.
        if (savedInstanceState != null){
            currentFragment = savedInstanceState.getString("frg_actual");
            firstLoad = savedInstanceState.getBoolean("primera_carga");

            ordenDesde = savedInstanceState.getString("orden_desde");
            searchValue = savedInstanceState.getString("valor_busqueda");

            filterBundle.putChar("FILTRAR_TIPO",
                    savedInstanceState.getChar("FILTRAR_TIPO", '*'));
            filterBundle.putString("FILTRAR_ESTADO_COBRO",
                    savedInstanceState.getString("FILTRAR_ESTADO_COBRO", null));
            String filterEntregado = savedInstanceState.getString("FILTRAR_ENTREGADO", null);

            filterBundle.putString("FILTRAR_ENTREGADO", filterEntregado == null ? null : filterEntregado);

            filterBundle.putChar("FILTRAR_ORIGEN",
                    savedInstanceState.getChar("FILTRAR_ORIGEN", '*'));
            filterBundle.putInt("FILTRAR_CLIENTE",
                    savedInstanceState.getInt("FILTRAR_CLIENTE", 0));
            filterBundle.putString("FILTRAR_FECHA_TIPO",
                    savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));
            filterBundle.putLong("FILTRAR_FECHA_DESDE",
                    savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0));
            filterBundle.putLong("FILTRAR_FECHA_HASTA",
                    savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0));

        } else {
            // Recibir informacion de la activity de donde proviene
            final Intent fromIntent = getIntent();
            if (fromIntent == null){
                currentFragment = "documentos_lista";
            } else {
                // Comprobar si se ha pasado el parámetro para mostrar una vista, orden_desde
                // determina la vista a mostrar si no es null
                ordenDesde = fromIntent.getStringExtra("ORDEN_DESDE");

                // Comprobar que ha llegado el id del cliente, si ha llegado el cliente se debe
                // de mostrar el fragment de nuevo documento.
                int idCliente = fromIntent.getIntExtra("DOC_CLIENTE", 0);
                // A non-zero DOC_CLIENTE starts the new-document flow with a bundle carrying the
                // origin, the client and, if present, the address, which is later passed to
                // openNewDocument.
                if (idCliente != 0) {
                    // Mostrar el fragment de nuevo documento
                    currentFragment = "documentos_nuevo";

                    // Construir el bundle para mostrar la vista
                    bundle = new Bundle();
                    bundle.putString("ORDEN_DESDE", ordenDesde);
                    bundle.putInt("DOC_CLIENTE", idCliente);

                    // Copiar el identificador del domicilio seleccionado
                    int idDomicilio = fromIntent.getIntExtra("DOC_DOMICILIO", 0);
                    if (idDomicilio != 0)
                        bundle.putInt("DOC_DOMICILIO", idDomicilio);
                } else {
                    currentFragment = "documentos_lista";
                }

                // Copiar filtro por cliente
                int clienteFilter = fromIntent.getIntExtra("FILTRAR_CLIENTE", 0);
                filterBundle.putInt("FILTRAR_CLIENTE",
                        fromIntent.getIntExtra("FILTRAR_CLIENTE", 0));

                // Remembered filters are loaded only when the intent brings no client filter, and
                // they replace the zero with the remembered client. Example: FILTRAR_CLIENTE=12 in
                // the intent skips the settings, leaving type and origin at '*' with the "1anyo"
                // range.
                if (preferences.isFilterRemember() && clienteFilter == 0){
                    // Recuperar filtros de los settings si el cliente especificado es cero
                    filterBundle.putChar("FILTRAR_TIPO",
                            preferences.getDocumentsType());
                    filterBundle.putString("FILTRAR_ESTADO_COBRO",
                            preferences.getDocumentsStatus());
                    filterBundle.putString("FILTRAR_ENTREGADO",
                            preferences.getDocumentsDelivered());
                    filterBundle.putChar("FILTRAR_ORIGEN",
                            preferences.getDocumentsOrigin());
                    filterBundle.putInt("FILTRAR_CLIENTE",
                            preferences.getDocumentsClient());
                    filterBundle.putString("FILTRAR_FECHA_TIPO",
                            preferences.getDocumentsDateType());
                    // A remembered custom range restores its stored dates; any other remembered
                    // date type gets a freshly computed range.
                    if (preferences.getDocumentsDateType() != null && preferences.getDocumentsDateType().equals("especifica")){
                        // Recuperar fechas
                        filterBundle.putLong("FILTRAR_FECHA_DESDE",
                                preferences.getDocumentsFromDate());
                        filterBundle.putLong("FILTRAR_FECHA_HASTA",
                                preferences.getDocumentsToDate());
                    } else {
                        Bundle dates = DateUtils.buildDateRangeBundle(preferences.getDocumentsDateType());
                        filterBundle.putLong("FILTRAR_FECHA_DESDE", dates.getLong("FECHA_DESDE"));
                        filterBundle.putLong("FILTRAR_FECHA_HASTA", dates.getLong("FECHA_HASTA"));
                    }
                } else {
                    // Filtro de fecha por defecto
                    filterBundle.putString("FILTRAR_FECHA_TIPO",
                            "1anyo");
                    Bundle dates = DateUtils.buildDateRangeBundle("1anyo");
                    filterBundle.putLong("FILTRAR_FECHA_DESDE", dates.getLong("FECHA_DESDE"));
                    filterBundle.putLong("FILTRAR_FECHA_HASTA", dates.getLong("FECHA_HASTA"));
                }

            }
        }

        // The new-item counters in the settings are reset and saved each time the activity is
        // created, including after recreation.
        preferences.resetNewCounters();
        preferences.save();

        // Cargar menú de filtros, configurar el FAB  y la action bar
        setupFabAndActionBar();

        // When firstLoad is false, the fragment manager has already restored the fragment, and
        // adding it again would duplicate it.
        if (firstLoad) {
            // Mostrar el fragment indicado con el argumento
            switch (currentFragment) {
                case "documentos_lista":
                    showFragment("documentos_lista", filterBundle, false);
                    break;
                case "documentos_nuevo":
                    showFragment("documentos_nuevo", bundle, false);
                    break;
            }
        }
        firstLoad = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_documentos, menu);

        // Recuperar el item de búsqueda
        searchMenuItem = menu.findItem(R.id.opc_documentos_buscar);
        searchView = (SearchView) searchMenuItem.getActionView();

        // Establecer información de las opciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // The hint is built from HTML so it gets a light grey font colour. From API 24 the
            // overload with FROM_HTML_MODE_LEGACY is used; earlier versions use the
            // single-argument form.
            searchView.setQueryHint(Html.fromHtml(
                    "<font color = #D8D8D8>"
                            + getString(R.string.hint_buscar_documento)
                            + "</font>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            searchView.setQueryHint(Html.fromHtml(
                    "<font color = #D8D8D8>"
                            + getString(R.string.hint_buscar_documento)
                            + "</font>"));
        }

        // Indicar que utilize todo el ancho posible del toolbar
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextListener(this);

        // A saved query is expanded and submitted before the expand listener below is attached, so
        // the list's search mode is set directly from searchExpanded.
        if (searchValue != null && !searchValue.isEmpty()) {
            // Restaurar la búsqueda
            searchMenuItem.expandActionView();
            searchView.setQuery(searchValue, true);

            DocumentsListFragment listFragment = (DocumentsListFragment)
                    getSupportFragmentManager().findFragmentByTag("documentos_lista");
            if (listFragment != null) {
                listFragment.setSearchActive(searchExpanded);
                listFragment.refreshDocuments();
            }

        }

        // Both callbacks return true so the item actually expands and collapses. Each keeps
        // searchExpanded and the list's search mode in step.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchExpanded = false;

                // Desactivar modo búsqueda en la lista de documentos
                DocumentsListFragment listFragment = (DocumentsListFragment)
                        getSupportFragmentManager().findFragmentByTag("documentos_lista");
                if (listFragment != null){
                    listFragment.setSearchActive(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;

                // Activar modo búsqueda en la lista de documentos
                DocumentsListFragment listFragment = (DocumentsListFragment)
                        getSupportFragmentManager().findFragmentByTag("documentos_lista");
                if (listFragment != null){
                    listFragment.setSearchActive(true);
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's home arrow is routed through onBackPressed, so it behaves exactly like the
        // system Back button.
        if (id == android.R.id.home) {
            // Pulsado el botón de atrás de la barra de acción, enviar a la opción back
            onBackPressed();
            return true;
        }

        if (id == R.id.opc_documentos_opciones) {
            // Ir al activity de opciones
            Intent intentOpciones = new Intent(this, ActConfiguracion.class);
            // Ir directamente a las opciones de documentos
            intentOpciones.putExtra("conf_fragment", "pref_header_documentos");
            // The extra asks ActConfiguracion to open its documents section directly.
            startActivity(intentOpciones);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Deregistrar el broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter syncFilter;
        IntentFilter gpsFilter;

        // Inicializar base de datos
        repository.open();
        // The facade is opened, deleteAll is run and it is closed again each time the activity
        // resumes, before the receivers are registered.
        repository.deleteAll();
        repository.close();

        // Inicializar receiver de sincronización
        syncFilter = new IntentFilter("es.brasalor.mobile.sincronizacion");
        syncFilter.addCategory(Intent.CATEGORY_DEFAULT);

        gpsFilter = new IntentFilter("es.brasalor.mobile.service.gps");

        // The same receiver instance is registered under two filters; onReceive tells them apart
        // by action. Only the sync filter carries the default category.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, gpsFilter);

        // Desbloquear la sincronización
        SyncFunctions.unlockSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Guardar el filtro en el bundle
        String sSearchValue = searchView != null
                && searchView.getQuery() != null ? searchView.getQuery().toString() : "";
        savedInstanceState.putString("valor_busqueda", sSearchValue);

        // Guardar el nombre del fragment actual
        savedInstanceState.putString("frg_actual", currentFragment);

        // Indicar que ya no es la primera carga
        savedInstanceState.putBoolean("primera_carga", firstLoad);

        savedInstanceState.putString("orden_desde", ordenDesde);

        // Guardar el valor de los filtros en el bundle para los fragments
        savedInstanceState.putChar("FILTRAR_TIPO", filterBundle.getChar("FILTRAR_TIPO",'*'));
        savedInstanceState.putString("FILTRAR_ESTADO_COBRO", filterBundle.getString("FILTRAR_ESTADO_COBRO", null));
        savedInstanceState.putString("FILTRAR_ENTREGADO", filterBundle.getString("FILTRAR_ENTREGADO", null));
        savedInstanceState.putChar("FILTRAR_ORIGEN", filterBundle.getChar("FILTRAR_ORIGEN", '*'));
        savedInstanceState.putInt("FILTRAR_CLIENTE", filterBundle.getInt("FILTRAR_CLIENTE", 0));
        savedInstanceState.putString("FILTRAR_FECHA_TIPO", filterBundle.getString("FILTRAR_FECHA_TIPO", null));
        savedInstanceState.putLong("FILTRAR_FECHA_DESDE", filterBundle.getLong("FILTRAR_FECHA_DESDE", 0));
        savedInstanceState.putLong("FILTRAR_FECHA_HASTA", filterBundle.getLong("FILTRAR_FECHA_HASTA", 0));

    }

    /**
     * Receiver de los eventos de sincronización y del servicio GPS.
     */
    private class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The actions match the two filters registered in onResume. Intents without an action
            // are ignored.
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "es.brasalor.mobile.sincronizacion":

                        // Comprobar si ha finalizado la sincronización
                        if (intent.getBooleanExtra("fin_sincronizar", false)) {
                            // Buscar el fragment de la lista de documentos y actualizar la lista
                            DocumentsListFragment listFragment = (DocumentsListFragment)
                                    getSupportFragmentManager().findFragmentByTag("documentos_lista");
                            if (listFragment != null)
                                listFragment.refreshDocuments();
                        }
                        break;

                    case "es.brasalor.mobile.service.gps":

                        // The GPS service names its request in the TASK extra; unknown or missing
                        // tasks are ignored.
                        String localTask = intent.getStringExtra("TASK");

                        if (localTask != null) {

                            switch (localTask) {
                                case "check_settings":
                                    // If the service attached an exception, it is treated as
                                    // resolvable and Play services shows its own resolution
                                    // dialog. Without one, the app's enable-GPS dialog is used.
                                    // Both paths are skipped once the settings record that the
                                    // user was asked.
                                    Exception exception_gps = (Exception) intent.getSerializableExtra("exception");
                                    if (exception_gps != null) {
                                        AppSettings prefs = AppSettings
                                                .getInstance(ActDocumentos.this);
                                        if (!prefs.isAskedGpsFunction()) {
                                            try {
                                                // Mostrar el diálogo de resolución
                                                final int REQUEST_CHECK_SETTINGS = 1;
                                                ResolvableApiException resolvable = (ResolvableApiException) exception_gps;
                                                // Request code 1 identifies this resolution if its
                                                // result is delivered back to the activity.
                                                resolvable.startResolutionForResult(ActDocumentos.this, REQUEST_CHECK_SETTINGS);
                                            } catch (IntentSender.SendIntentException sendEx) {
                                                // A failed resolution intent is only logged; the
                                                // user is not prompted again for this broadcast.
                                                LogReporter.logInfo("ActDocumentos", "PendingIntent unable to execute request.");
                                                // Ignore the error.
                                            }
                                        }
                                    } else {
                                        AppSettings prefs = AppSettings
                                                .getInstance(ActDocumentos.this);
                                        if (!prefs.isAskedGpsFunction()) {
                                            // Mostrar aviso de activación de ubicación
                                            LocationTrackerManager.showEnableGpsDialog(ActDocumentos.this);
                                        }
                                    }
                                    break;

                                case "enable_location":
                                    // Gestionar los permisos de ubicación
                                    AppSettings prefs = AppSettings.getInstance(ActDocumentos.this);
                                    // The permission flow is started with request code 8103 only
                                    // while the settings say location permission has not yet been
                                    // requested.
                                    if (!prefs.isAskedLocationPermission()){
                                        PermissionHelper.handlePermissionResult(
                                                8103,
                                                ActDocumentos.this);
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }



}
