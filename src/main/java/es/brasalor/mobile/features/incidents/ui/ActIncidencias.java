/*
 * Hosts the incidents screen: one container swaps between the incident list fragment and the
 * new-incident form, while a right-hand drawer edits a shared filters Bundle of type, client and
 * date range. onCreate fills that Bundle from saved state, from intent extras, or from remembered
 * preferences with a one-year default; only then does setupFabAndToolbar show the first fragment
 * and build the drawer from it. Each drawer change goes through applyFilters, which refreshes the
 * drawer labels, can persist the choices and hands the Bundle to the list fragment. The list and
 * form fragments report actions back through onFragmentInteraction, which can open the drawer,
 * launch the detail activity or toggle the FAB. A broadcast receiver registered in onResume and
 * removed in onPause reloads the list after a sync and handles location prompts.
 */
package es.brasalor.mobile.features.incidents.ui;

import app.dialog.DatePickerHelper;
import app.dialog.MessageDialog;
import app.dialog.RadioSelectionDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.BaseBundle;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.incidencias.IncidenciaNuevaFragment;
import app.incidence.Incidence;
import app.database.DatabaseFacade;
import app.log.LogReporter;
import app.location.LocationTrackerManager;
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

import app.listener.FragmentInteractionListener;
import app.clients.Client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Actividad principal del módulo de incidencias. Gestiona los fragments de
 * lista y formulario, el menú lateral de filtros, la sincronización y
 * el selector de clientes.
 */
public class ActIncidencias extends AppCompatActivity
        implements FragmentInteractionListener, MenuItem.OnMenuItemClickListener, RadioSelectionDialog.RadioListener {
    /**
     * Saved and restored with the instance state, so after a rotation it is already false and
     * setupFabAndToolbar does not add a second fragment on top of the one the FragmentManager
     * restores.
     */
    private boolean firstLoad = true;           // true en el primer inicio; se pone a false tras cargar el fragmento
    private ActionBar actionBar;
    /**
     * All three stay null until onCreateOptionsMenu runs, which happens after onCreate has already
     * called showFragment, so every use of them is null-guarded.
     */
    private MenuItem saveItem, searchItem, deleteItem;
    /**
     * Computed once in onCreate by canCreateIncidencias; every fabNew.show() call in this class is
     * gated on it, so a user without the permission never sees the FAB.
     */
    private boolean fabEnabled;                 // true si el usuario puede crear nuevas incidencias
    private FloatingActionButton fabNew;
    /**
     * incidenciaLauncher starts ActIncidencia for viewing or creating an incident; clientLauncher
     * starts ActClientes as a picker whose result sets the client filter.
     */
    private ActivityResultLauncher<Intent> incidenciaLauncher, clientLauncher;
    private SyncReceiver syncReceiver;          // escucha las transmisiones de sincronización y ubicación
    /**
     * currentFragment holds the tag of the fragment on screen, "incidencias_lista" or
     * "incidencias_nuevo", and drives back navigation, FAB visibility and search routing;
     * searchText is the last query; orderFrom is the ORDEN_DESDE extra, where "ActRutas" makes
     * back and detail results finish the activity.
     */
    private String currentFragment, searchText, orderFrom;
    /**
     * Set to true on restore when a saved query exists, and maintained by the search
     * expand/collapse listeners; showFragment deliberately leaves it true when it collapses search
     * for the form, so onBackPressed can reopen it.
     */
    private boolean searchExpanded = false;
    private Bundle filters;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Shared instance; each lookup in this class wraps its query in its own open() and close()
     * pair.
     */
    private DatabaseFacade database;
    private AppSettings preferences;

    /**
     * Muestra los items de fecha especifica desde/hasta en el menu.
     * Inicializa las fechas por defecto (primer dia del año / fin de hoy) si
     * no hay preferencias guardadas
     */
    private void initSpecificDates() {
        Menu menu = navigationView.getMenu();
        // setVisible returns the same MenuItem, so the chained call both shows the from/to rows
        // and keeps a reference for the listeners attached at the end.
        MenuItem specificFromDateItem = menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica_desde).setVisible(true);
        MenuItem specificToDateItem = menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica_hasta).setVisible(true);

        Calendar fromDateCal = Calendar.getInstance();
        Calendar toDateCal = Calendar.getInstance();

        // A remembered date wins only when filter memory is on and the stored value is non-zero;
        // zero is read as nothing stored.
        if (preferences.isFilterRemember() && preferences.getIncidentsFromDate() != 0) {
            this.filters.putLong("FILTRAR_FECHA_DESDE", preferences.getIncidentsFromDate());
            fromDateCal.setTimeInMillis(preferences.getIncidentsFromDate());
        } else {
            // Sin preferencia guardada, usa el 1 de enero del año actual como "desde"
            fromDateCal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            fromDateCal.set(Calendar.MONTH, 0);
            fromDateCal.set(Calendar.DAY_OF_MONTH, 1);
            fromDateCal.set(Calendar.HOUR_OF_DAY, 0);
            fromDateCal.set(Calendar.MINUTE, 0);
            fromDateCal.set(Calendar.SECOND, 0);
            fromDateCal.set(Calendar.MILLISECOND, 0);

            // If the Bundle already holds Jan 1 00:00:00.000 of this year, as written by
            // resetDateRange, that default stands; any other value, such as a start picked
            // earlier, replaces the calendar so the drawer shows what filters already holds. An
            // absent key reads as 0, and the calendar is then set to that instant.
            if (this.filters.getLong("FILTRAR_FECHA_DESDE") == fromDateCal.getTimeInMillis()) {
                this.filters.putLong("FILTRAR_FECHA_DESDE", fromDateCal.getTimeInMillis());
            } else {
                fromDateCal.setTimeInMillis(this.filters.getLong("FILTRAR_FECHA_DESDE"));
            }
        }

        // Same precedence for the end date: a non-zero remembered value when filter memory is on,
        // otherwise the end of today or the value already stored in filters.
        if (preferences.isFilterRemember() && preferences.getIncidentsToDate() != 0) {
            this.filters.putLong("FILTRAR_FECHA_HASTA", preferences.getIncidentsToDate());
            toDateCal.setTimeInMillis(preferences.getIncidentsToDate());
        } else {
            // Sin preferencia guardada, la fecha "hasta" es el final del día actual
            toDateCal.set(Calendar.HOUR_OF_DAY, 23);
            toDateCal.set(Calendar.MINUTE, 59);
            toDateCal.set(Calendar.SECOND, 59);
            toDateCal.set(Calendar.MILLISECOND, 999);

            // The default end is today at 23:59:59.999, so incidents created at any time today
            // fall inside the range; a different stored end replaces it.
            if (this.filters.getLong("FILTRAR_FECHA_HASTA") == toDateCal.getTimeInMillis()) {
                this.filters.putLong("FILTRAR_FECHA_HASTA", toDateCal.getTimeInMillis());
            } else {
                toDateCal.setTimeInMillis(this.filters.getLong("FILTRAR_FECHA_HASTA"));
            }
        }

        // Aplica los calendarios a los items del menú
        applyFromDate(fromDateCal);
        // Both apply methods write the value back into filters and preferences and update the row
        // labels, so calling this method also persists the dates whether or not filter memory is
        // on.
        applyToDate(toDateCal);

        // Taps on the from/to rows reach onMenuItemClick, which opens the matching date picker.
        specificFromDateItem.setOnMenuItemClickListener(this);
        specificToDateItem.setOnMenuItemClickListener(this);
    }

    /**
     * Recarga el fragmento de lista de incidencias
     */
    private void refreshListFragment() {
        // Found by tag; when the form is shown instead of the list the lookup returns null and
        // nothing reloads.
        IncidentListFragment lstFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");

        if (lstFrg != null) {
            lstFrg.reload();
        }
    }

    /**
     * Bloquea el scroll del toolbar al entrar en el formulario de nueva incidencia
     */
    private void disableToolbarScroll() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing every scroll flag pins the toolbar while the form is on screen, so it cannot
        // scroll away above the form's content.
        lp.setScrollFlags(0);
    }

    /**
     * Desbloquea el scroll del toolbar al volver a la lista
     */
    private void enableToolbarScroll() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // SCROLL lets the toolbar leave with the list content, and ENTER_ALWAYS brings it back on
        // any downward scroll.
        lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    /**
     * Configura el drawer de filtros: botón Ok, botón Reset y los tres submenús
     * de tipo, cliente y fecha
     */
    private void setupFilterDrawer() {
        drawerLayout = findViewById(R.id.lytIncidenciasDrawer);
        // Locked closed, so the user cannot swipe it open; it is opened in code only when the list
        // fragment sends the "incidencias_filtros" action.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        navigationView = findViewById(R.id.nvIncidenciasFiltro);
        // Final so the anonymous listeners below can capture it and look up sibling radio buttons
        // when they fire.
        final Menu menu = navigationView.getMenu();
        MenuItem item;

        // Botón Ok (cierra el drawer sin cambiar nada)
        View headerView = navigationView.getHeaderView(0);

        // Without a header view neither the Ok nor the Reset button gets a listener.
        if (headerView != null) {
            headerView.findViewById(R.id.btnNavigationOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ok only closes the drawer, because every filter change has already been
                    // applied as it was made.
                    drawerLayout.closeDrawers();
                }
            });

            // Botón Reset (limpia todos los filtros y dispara applyFilters)
            headerView.findViewById(R.id.btnNavigationReset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset restores the defaults: type '*', client 0, date type 1anyo.
                    filters.putChar("FILTRAR_TIPO", '*');
                    filters.putInt("FILTRAR_CLIENTE", 0);
                    filters.putString("FILTRAR_FECHA_TIPO", "1anyo");

                    RadioButton rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_1anyo).getActionView();
                    // If 1anyo was not already checked, this fires its listener, which unchecks
                    // the other date options, resets the date range and calls applyFilters before
                    // the explicit call below; if it was already checked, only the call below
                    // runs.
                    rb.setChecked(true);

                    applyFilters();
                }
            });
        }

        // ---- Submenú: tipo de incidencia ----
        item = menu.findItem(R.id.menu_incidencias_filtro_tipo);

        // El actionView es un TextView; mostramos el valor actual
        TextView txtTipo = (TextView) item.getActionView();

        // The action view can be null if the menu item declares none; the row then shows no value
        // and has no listeners.
        if (txtTipo != null) {
            char tipo = filters.getChar("FILTRAR_TIPO", '*');
            if (tipo != '*') {
                // Incidence.labelForType turns the stored type code into a display label; '*'
                // shows the "all" string instead.
                txtTipo.setText(Incidence.labelForType(this, tipo));
            } else {
                txtTipo.setText(getString(R.string.valor_todos));
            }

            txtTipo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    // Two parallel arrays: labels for the dialog and values to return. onSelected
                    // keeps only the first character of the chosen value as the type code.
                    ArrayList<String> strArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.filtro_incidencias_tipo)));
                    ArrayList<String> valArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.filtro_incidencias_tipo_valores)));
                    // Reads the type again at click time, not from setup, so the dialog preselects
                    // the current filter even after later changes.
                    char tipo = filters.getChar("FILTRAR_TIPO", '*');

                    // Abrir dialog de selección de tipo
                    RadioSelectionDialog rsd = RadioSelectionDialog.newInstance(getString(R.string.label_filtro_tipo), getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_filtrar_tipo", strArray, valArray, String.valueOf(tipo), null);
                    // The tag "dialog_filtrar_tipo" is what onSelected matches to route the choice
                    // back to the type filter.
                    rsd.show(getSupportFragmentManager(), "dialog_filtrar_tipo");
                }
            });

            // A long press clears the type filter back to '*' and returns true so no normal click
            // follows.
            txtTipo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    filters.putChar("FILTRAR_TIPO", '*');
                    applyFilters();
                    return true;
                }
            });
        }

        // ---- Submenú: cliente ----
        item = menu.findItem(R.id.menu_incidencias_filtro_cliente);

        TextView txtCliente = (TextView) item.getActionView();
        if (txtCliente != null) {
            // INC_CLIENTE is checked after FILTRAR_CLIENTE, so when both are non-zero the
            // INC_CLIENTE code is the one displayed.
            int codigoCliente = 0;

            if (filters.getInt("FILTRAR_CLIENTE", 0) != 0) {
                codigoCliente = filters.getInt("FILTRAR_CLIENTE", 0);
            }

            if (filters.getInt("INC_CLIENTE", 0) != 0) {
                codigoCliente = filters.getInt("INC_CLIENTE", 0);
            }

            if (codigoCliente != 0) {
                // If the code matches no account, the label keeps whatever text it had before.
                database.open();
                Client cliente = database.findAccount(codigoCliente);
                if (cliente != null) {
                    txtCliente.setText(cliente.getName());
                }
                database.close();
            } else {
                txtCliente.setText(getString(R.string.valor_ninguno));
            }

            txtCliente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    // Selector de cliente mediante ActivityResult
                    Intent intentCliente = new Intent(ActIncidencias.this, ActClientes.class);
                    // The "accion" extra set to "devolver" asks ActClientes to return a pick;
                    // clientLauncher reads it from the CLIENTE int extra.
                    intentCliente.putExtra("accion", "devolver");
                    clientLauncher.launch(intentCliente);
                    // Called right after launch so the slide animation applies to the transition
                    // into the picker.
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });

            txtCliente.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press clears the client filter to 0, shown as the "none" label by
                    // applyFilters.
                    filters.putInt("FILTRAR_CLIENTE", 0);
                    applyFilters();
                    return true;
                }
            });
        }

        // ---- Submenú: filtro de fecha ----
        String fechaTipo = filters.getString("FILTRAR_FECHA_TIPO", "1anyo");

        // Todos
        RadioButton ninguno = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_todos).getActionView();

        // The seven date options are RadioButtons in separate menu items rather than one
        // RadioGroup, so each listener unchecks the other six by hand to keep only one checked.
        if (ninguno != null) {
            // The initial check is set before the listener is attached, so restoring the saved
            // choice does not trigger a reset or applyFilters during setup.
            if (fechaTipo != null && fechaTipo.equals("todos")) {
                ninguno.setChecked(true);
            }

            ninguno.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a check acts; unchecks made by the other listeners arrive with
                    // isChecked false and are ignored, which stops the listeners from calling one
                    // another in a loop.
                    if (isChecked) {
                        // Enciende solo este y apaga el resto de filtros de fecha
                        RadioButton rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_hoy).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_30dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_90dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_1anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_2anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica).getActionView();
                        rb.setChecked(false);

                        // Order matters: the type is stored first, hideSpecificDateItems then
                        // writes the default range, and applyFilters replaces it with bounds
                        // derived from the stored type.
                        filters.putString("FILTRAR_FECHA_TIPO", "todos");
                        hideSpecificDateItems();
                        applyFilters();
                    }
                }
            });
        }

        // Hoy
        RadioButton hoy = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_hoy).getActionView();

        if (hoy != null) {
            if (fechaTipo != null && fechaTipo.equals("hoy")) {
                hoy.setChecked(true);
            }

            hoy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        RadioButton rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_todos).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_30dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_90dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_1anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_2anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica).getActionView();
                        rb.setChecked(false);

                        // The date type string is the only date input for non-specific options;
                        // applyFilters passes it to DateUtils.buildDateRangeBundle and copies the
                        // returned bounds.
                        filters.putString("FILTRAR_FECHA_TIPO", "hoy");
                        hideSpecificDateItems();
                        applyFilters();
                    }
                }
            });
        }

        // Últimos 30 dias
        RadioButton ultimos30dias = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_30dias).getActionView();

        if (ultimos30dias != null) {
            // Checked at setup only when the saved date type is exactly "30dias".
            if (fechaTipo != null && fechaTipo.equals("30dias")) {
                ultimos30dias.setChecked(true);
            }

            ultimos30dias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        RadioButton rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_todos).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_hoy).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_90dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_1anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_2anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica).getActionView();
                        rb.setChecked(false);

                        // The stored key "30dias" is what applyFilters later converts into
                        // concrete bounds through DateUtils.
                        filters.putString("FILTRAR_FECHA_TIPO", "30dias");
                        hideSpecificDateItems();
                        applyFilters();
                    }
                }
            });
        }

        // Últimos 90 dias
        RadioButton ultimos90dias = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_90dias).getActionView();

        if (ultimos90dias != null) {
            // Checked at setup only when the saved date type is exactly "90dias".
            if (fechaTipo != null && fechaTipo.equals("90dias")) {
                ultimos90dias.setChecked(true);
            }

            ultimos90dias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        RadioButton rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_todos).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_hoy).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_30dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_1anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_2anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica).getActionView();
                        rb.setChecked(false);

                        // Stores "90dias"; the bounds themselves are computed in applyFilters, not
                        // here.
                        filters.putString("FILTRAR_FECHA_TIPO", "90dias");
                        hideSpecificDateItems();
                        applyFilters();
                    }
                }
            });
        }

        // Año actual (se pone el título dinámicamente con el año en curso)
        item = menu.findItem(R.id.menu_incidencias_filtro_fecha_1anyo);
        // The title is built at runtime by formatting the current year into
        // info_filtro_fecha_anyo, so the label follows the calendar year.
        item.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR)));
        RadioButton anyo1 = (RadioButton) item.getActionView();

        if (anyo1 != null) {
            // "1anyo" is also the default date type from onCreate and from Reset, so this button
            // is usually the checked one on a first run.
            if (fechaTipo != null && fechaTipo.equals("1anyo")) {
                anyo1.setChecked(true);
            }

            anyo1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        RadioButton rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_todos).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_hoy).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_30dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_90dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_2anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica).getActionView();
                        rb.setChecked(false);

                        // Stores "1anyo", the same key that onCreate uses for its default range.
                        filters.putString("FILTRAR_FECHA_TIPO", "1anyo");
                        hideSpecificDateItems();
                        applyFilters();
                    }
                }
            });
        }

        // Año anterior
        item = menu.findItem(R.id.menu_incidencias_filtro_fecha_2anyo);
        // Same format string with the current year minus one, so this option is labelled with the
        // previous year.
        item.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR) - 1));
        RadioButton anyo_2 = (RadioButton) item.getActionView();

        if (anyo_2 != null) {
            // Checked at setup only when the saved date type is "2anyo".
            if (fechaTipo != null && fechaTipo.equals("2anyo")) {
                anyo_2.setChecked(true);
            }

            anyo_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        RadioButton rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_todos).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_hoy).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_30dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_90dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_1anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica).getActionView();
                        rb.setChecked(false);

                        // Stores "2anyo"; as with the others, the specific from/to rows are hidden
                        // and the range reset before applyFilters runs.
                        filters.putString("FILTRAR_FECHA_TIPO", "2anyo");
                        hideSpecificDateItems();
                        applyFilters();
                    }
                }
            });
        }

        // Fecha especifica
        RadioButton especifica = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica).getActionView();
        if (especifica != null) {
            if (fechaTipo != null && fechaTipo.equals("especifica")) {
                // For a restored "especifica", initSpecificDates runs before the check so the
                // from/to rows are visible and loaded; checking before the listener exists avoids
                // the reset that the listener performs.
                initSpecificDates();
                especifica.setChecked(true);
            }

            especifica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        RadioButton rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_todos).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_hoy).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_30dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_90dias).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_1anyo).getActionView();
                        rb.setChecked(false);

                        rb = (RadioButton) menu.findItem(R.id.menu_incidencias_filtro_fecha_2anyo).getActionView();
                        rb.setChecked(false);

                        // "especifica" is the one type whose bounds applyFilters leaves untouched,
                        // so they must be in filters before it runs.
                        filters.putString("FILTRAR_FECHA_TIPO", "especifica");

                        // Writes Jan 1 to end of today into filters and preferences, so picking
                        // this option starts from a known range rather than the previous option's
                        // bounds.
                        resetDateRange();

                        // Shows the from/to rows and reads back the range just written;
                        // applyFilters then only refreshes labels and pushes filters to the list.
                        initSpecificDates();
                        applyFilters();
                    }
                }
            });
        }
    }

    /**
     * Guarda el calendario como "fecha desde" y actualiza el TextView del menú
     */
    private void applyFromDate(Calendar c) {
        // Shared by initSpecificDates, resetDateRange and the date picker callback, each passing
        // an already normalized calendar.
        Menu menu = navigationView.getMenu();

        // Etiqueta
        TextView txtDateFrom = (TextView) menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica_desde).getActionView();

        // Aplica fecha
        filters.putLong("FILTRAR_FECHA_DESDE", c.getTimeInMillis());
        // The date is stored in preferences even when filter memory is off; it is read back only
        // by code paths that check isFilterRemember first.
        preferences.setIncidentsFromDate(c.getTimeInMillis());
        preferences.resetPreferences();
        // The label shows the date as formatted by DateUtils.formatNumericDate.
        txtDateFrom.setText(DateUtils.formatNumericDate(c, false, true, true));
    }

    /**
     * Guarda el calendario como "fecha hasta" y actualiza el TextView del menú
     */
    private void applyToDate(Calendar c) {
        // Mirror of applyFromDate for the end of the range, writing FILTRAR_FECHA_HASTA.
        Menu menu = navigationView.getMenu();

        // Etiqueta
        TextView txtDateTo = (TextView) menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica_hasta).getActionView();

        // Aplica fecha
        filters.putLong("FILTRAR_FECHA_HASTA", c.getTimeInMillis());
        // As with the start date, persisted whatever the state of filter memory.
        preferences.setIncidentsToDate(c.getTimeInMillis());
        preferences.resetPreferences();
        txtDateTo.setText(DateUtils.formatNumericDate(c, false, true, true));
    }

    /**
     * Oculta los items de fecha especifica (desde/hasta) y resetea el rango
     */
    private void hideSpecificDateItems() {
        Menu menu = navigationView.getMenu();

        // Both rows are hidden for any non-specific date option; initSpecificDates shows them
        // again.
        menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica_desde).setVisible(false);
        menu.findItem(R.id.menu_incidencias_filtro_fecha_especifica_hasta).setVisible(false);

        // Resetting here means that switching away from "especifica" and back starts again from
        // Jan 1 to the end of today.
        resetDateRange();
    }

    /**
     * Resetea el rango de fecha (1 de enero del año actual hasta el final de hoy)
     */
    private void resetDateRange() {
        Calendar fromDateCal = Calendar.getInstance();
        // Example: on any day of the year the range becomes Jan 1 of that year at 00:00:00.000 up
        // to today at 23:59:59.999, local time.
        fromDateCal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        fromDateCal.set(Calendar.MONTH, 0);
        fromDateCal.set(Calendar.DAY_OF_MONTH, 1);
        fromDateCal.set(Calendar.HOUR_OF_DAY, 0);
        fromDateCal.set(Calendar.MINUTE, 0);
        fromDateCal.set(Calendar.SECOND, 0);
        fromDateCal.set(Calendar.MILLISECOND, 0);

        Calendar toDateCal = Calendar.getInstance();
        toDateCal.set(Calendar.HOUR_OF_DAY, 23);
        toDateCal.set(Calendar.MINUTE, 59);
        toDateCal.set(Calendar.SECOND, 59);
        toDateCal.set(Calendar.MILLISECOND, 999);

        // Both bounds go through the apply methods, so filters, preferences and the visible labels
        // stay in step.
        applyFromDate(fromDateCal);
        applyToDate(toDateCal);
    }

    /**
     * Lee los campos del bundle de filtros y actualiza los textos del menú.
     * También actualiza las preferencias si el recordatorio de filtros está activo
     */
    private void applyFilters() {
        // The null check covers calls before onCreate has created the Bundle.
        if (filters != null) {
            Menu menu = navigationView.getMenu();
            char tipo = filters.getChar("FILTRAR_TIPO", '*');
            int idcliente = filters.getInt("FILTRAR_CLIENTE", 0);
            // A null date type is passed on to DateUtils.buildDateRangeBundle below.
            String fchVal = filters.getString("FILTRAR_FECHA_TIPO", null);

            // Tipo
            TextView txtTipo = (TextView) menu.findItem(R.id.menu_incidencias_filtro_tipo).getActionView();
            // Mirrors the setup in setupFilterDrawer so the label matches after every change,
            // including Reset and long-press clears.
            if (tipo == '*') {
                txtTipo.setText(getString(R.string.valor_todos));
            } else {
                txtTipo.setText(Incidence.labelForType(this, tipo));
            }

            // Cliente
            Client cliente;

            TextView txtCliente = (TextView) menu.findItem(R.id.menu_incidencias_filtro_cliente).getActionView();
            // The client name is looked up again on each call; if the code no longer matches an
            // account the label is left as it was.
            if (idcliente != 0) {
                database.open();
                cliente = database.findAccount(idcliente);
                database.close();

                if (cliente != null) {
                    txtCliente.setText(cliente.getName());
                }
            } else {
                txtCliente.setText(getString(R.string.valor_ninguno));
            }

            // Fecha — con "especifica" los límites ya se aplicaron por applyFromDate/applyToDate
            if (fchVal == null || !fchVal.equals("especifica")) {
                // Non-specific types get concrete millisecond bounds here, copied from the
                // FECHA_DESDE and FECHA_HASTA keys of the bundle DateUtils returns.
                BaseBundle dataFiltros = DateUtils.buildDateRangeBundle(fchVal);
                filters.putLong("FILTRAR_FECHA_DESDE", dataFiltros.getLong("FECHA_DESDE"));
                filters.putLong("FILTRAR_FECHA_HASTA", dataFiltros.getLong("FECHA_HASTA"));
            }

            // Preferencias
            if (preferences.isFilterRemember()) {
                preferences.setIncidentsType(tipo);
                preferences.setIncidentsClient(idcliente);
                preferences.setIncidentsDateType(fchVal);
                preferences.resetPreferences();
            }

            // Aplica los nuevos filtros al fragmento de lista
            IncidentListFragment lstFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");
            if (lstFrg != null) {
                // If no list fragment is attached, for example while the form is shown, the change
                // stays only in filters.
                lstFrg.setFilters(filters, true);
            }

        }
    }

    /**
     * Configura el FAB y el toolbar, y abre el fragmento inicial si es la primera carga
     */
    private void setupFabAndToolbar() {
        // Floating action button
        fabNew = findViewById(R.id.fabIncidenciaNueva);
        // The FAB always opens a fresh form, added to the back stack with animation so back
        // returns to the list.
        fabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Abre el formulario de nueva incidencia
                showFragment("incidencias_nuevo", null, true, true, true);
            }
        });

        // Primera carga
        if (firstLoad) {
            // On first load the fragment chosen in onCreate is created with filters as its
            // arguments; an unexpected tag adds nothing.
            switch (currentFragment) {
                case "incidencias_lista":
                    showFragment("incidencias_lista", filters, true, true, false);
                    break;
                case "incidencias_nuevo":
                    // Passing filters to the form carries intent data such as INC_DOMICILIO and
                    // the client filter into it.
                    showFragment("incidencias_nuevo", filters, true, true, false);
                    break;
            }

            // Cleared so a restored instance, which saves this flag, relies on the
            // FragmentManager's restored fragment instead.
            firstLoad = false;
        }

        // ¿El FAB es visible?
        if (fabEnabled && currentFragment.equals("incidencias_lista")) {
            fabNew.show();
        } else {
            fabNew.hide();
        }

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installing the toolbar here, in onCreate, lets onCreateOptionsMenu inflate into it
        // afterwards.
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_activity_act_incidencias));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Run last because it reads the fully built filters Bundle, and it assigns drawerLayout
        // and navigationView, which applyFilters and onBackPressed depend on.
        setupFilterDrawer();
    }

    /**
     * Registra los ActivityResultLauncher para el selector de cliente y el formulario
     */
    private void registerResultLaunchers() {
        // Registered from onCreate, before the activity is started, which
        // registerForActivityResult requires.
        clientLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                int idcliente;

                // A cancelled pick or a missing data Intent leaves the client filter unchanged.
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // Aplica el cliente seleccionado y regenera la lista
                        idcliente = data.getIntExtra("CLIENTE", 0);

                        // An Intent without the CLIENTE extra yields 0, which clears the client
                        // filter.
                        filters.putInt("FILTRAR_CLIENTE", idcliente);
                        applyFilters();
                    }
                }
            }
        });

        // Runs for any result code, so returning from the detail activity always refreshes or
        // closes.
        incidenciaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // When opened from the routes module, returning from the detail screen finishes
                // this activity as well, with RESULT_CANCELED.
                if (orderFrom != null && orderFrom.equals("ActRutas")) {
                    // Abierta desde el módulo de rutas; cierra la actividad
                    finishWithResult();
                } else {
                    // Desde el formulario vuelve a la lista; si no, refresca la lista
                    if (currentFragment.equals("incidencias_nuevo")) {
                        // From the form the list is rebuilt with no arguments, no back stack entry
                        // and no animation; from the list only its data reloads.
                        showFragment("incidencias_lista", null, false, false, false);
                    } else {
                        refreshListFragment();
                    }
                }
            }
        });
    }

    /**
     * Indica si el usuario puede crear nuevas incidencias según permisos y modo de trabajo
     */
    private boolean canCreateIncidencias() {
        // Se puede crear si hay permiso y, si se trabaja con rutas, hay periodo asignado y la base de datos lo permite
        if (preferences.isPermCreateIncident()) {
            // Truth table: no create permission gives false; permission without routes mode gives
            // true; routes mode with period number 0 gives false; otherwise the database decides
            // whether an open period exists.
            if (preferences.isRoutesMode()) {
                if (preferences.getPeriodNumber() != 0) {
                    // The database is opened only for this check and closed before the result is
                    // returned.
                    database.open();

                    boolean tienePermiso = database.hasOpenPeriod(this);

                    database.close();
                    return tienePermiso;
                }

                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Muestra el fragmento indicado con animación y actualiza el estado del toolbar
     */
    private void showFragment(String frgNombre, Bundle bundle, boolean destroy, boolean addToBackStack, boolean anim) {
        // Each call builds and commits its own transaction inside the matching case; any other
        // name leaves the UI untouched.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ActionBar ab = getSupportActionBar();

        switch (frgNombre) {
            // Lista de incidencias
            case "incidencias_lista":
                // Scroll en incidencias
                enableToolbarScroll();

                // Situación actual de fragmento
                IncidentListFragment lstFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");
                // With destroy set, or no existing list, a new fragment gets the bundle as
                // arguments; otherwise the existing instance reloads its data and is put back into
                // the container.
                if (destroy || lstFrg == null) {
                    // Destruye fragmento actual y crea uno nuevo
                    lstFrg = new IncidentListFragment();
                    lstFrg.setArguments(bundle);
                } else {
                    // Recarga listado de datos
                    lstFrg.reload();
                }

                // Animación
                if (anim) {
                    // The four animations are enter, exit, pop-enter and pop-exit, so a back press
                    // plays the reverse movement.
                    ft.setCustomAnimations(R.anim.push_up_in, R.anim.push_up_out, R.anim.push_down_in, R.anim.push_down_out);
                }

                // addToBackStack()
                if (addToBackStack) {
                    // Añade a la pila
                    ft.addToBackStack(null);
                }

                // Fragmento
                ft.replace(R.id.incidencias_container, lstFrg, "incidencias_lista");
                // commit() runs asynchronously, so the tag lookups elsewhere may not find the new
                // fragment until the transaction executes.
                ft.commit();

                // Updated right away, before the commit executes, so handlers that read
                // currentFragment see the new screen.
                currentFragment = "incidencias_lista";

                // Título y botones del toolbar
                if (searchItem != null) {
                    searchItem.setVisible(true);
                }

                if (saveItem != null) {
                    saveItem.setVisible(false);
                }

                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }

                if (ab != null) {
                    ab.setTitle(getString(R.string.title_activity_act_incidencias));
                }

                // Floating action button
                if (fabEnabled) {
                    // The FAB is shown here only when allowed; the FAB's own click path and the
                    // scroll action are the other show/hide sources.
                    fabNew.show();
                }

                break;

            // Nueva incidencia
            case "incidencias_nuevo":
                // Sin scroll en el formulario
                disableToolbarScroll();

                // Cast to IncidenciaNuevaFragment then held as a Fragment, which is all the
                // transaction needs.
                Fragment cliFrg = (IncidenciaNuevaFragment) getSupportFragmentManager().findFragmentByTag("incidencias_nuevo");
                if (destroy || cliFrg == null) {
                    // Destruye fragmento actual y crea uno nuevo
                    cliFrg = new IncidenciaNuevaFragment();
                    // New form instances receive the given bundle as arguments; the FAB and
                    // list-action paths pass null.
                    cliFrg.setArguments(bundle);
                }

                // Animación
                if (anim) {
                    ft.setCustomAnimations(R.anim.push_up_in, R.anim.push_up_out, R.anim.push_down_in, R.anim.push_down_out);
                }

                // addToBackStack()
                if (addToBackStack) {
                    // Añade a la pila
                    ft.addToBackStack(null);
                }

                // Fragmento
                ft.replace(R.id.incidencias_container, cliFrg, "incidencias_nuevo");
                ft.commit();

                currentFragment = "incidencias_nuevo";

                // Título y botones del toolbar
                if (searchItem != null) {
                    if (searchExpanded) {
                        // Collapsing fires onMenuItemActionCollapse, which sets searchExpanded to
                        // false and clears the list filter; the next line restores true so
                        // onBackPressed can reopen search with the saved text.
                        searchItem.collapseActionView();
                        searchExpanded = true;
                    }
                    // Search is hidden while the form is shown; onBackPressed makes it visible
                    // again.
                    searchItem.setVisible(false);
                }

                if (saveItem != null) {
                    saveItem.setVisible(false);
                }

                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }

                if (ab != null) {
                    ab.setTitle(getString(R.string.title_activity_act_incidencias));
                }

                // Floating action button
                fabNew.hide();

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferencias y base de datos
        this.preferences = AppSettings.getInstance(this.getApplicationContext());
        // Preferences and database are set up first because canCreateIncidencias and the filter
        // loading below both use them.
        this.database = DatabaseFacade.getInstance(this.getApplicationContext());

        // Establece el idioma de la aplicación
        LocaleUtils.applyLanguage(this, this.preferences);

        // Establece la orientación de pantalla
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            // Screens of that size class are locked to portrait, with the sensor choosing between
            // the two portrait directions.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Carga
        setContentView(R.layout.activity_incidencias);

        // Comprueba si el usuario tiene permiso para crear incidencias
        fabEnabled = canCreateIncidencias();

        // Sincronización
        syncReceiver = new SyncReceiver();

        // Filtros
        filters = new Bundle();

        // Instancia guardada
        if (savedInstanceState != null) {
            // Estado guardado de la actividad
            currentFragment = savedInstanceState.getString("frg_actual");
            // Restored values are exactly those written by onSaveInstanceState, using the same
            // keys.
            firstLoad = savedInstanceState.getBoolean("primera_carga");
            orderFrom = savedInstanceState.getString("orden_desde");
            searchText = savedInstanceState.getString("texto_busqueda");

            // A saved non-empty query marks search as expanded so onCreateOptionsMenu reopens it
            // and resubmits the text.
            if (searchText != null && !searchText.equals("")) {
                searchExpanded = true;
            }

            // Each filter key is copied with the same defaults used elsewhere: '*' for type, 0 for
            // client and for both dates, null for date type.
            filters.putChar("FILTRAR_TIPO", savedInstanceState.getChar("FILTRAR_TIPO", '*'));
            filters.putInt("FILTRAR_CLIENTE", savedInstanceState.getInt("FILTRAR_CLIENTE", 0));
            filters.putString("FILTRAR_FECHA_TIPO", savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));
            filters.putLong("FILTRAR_FECHA_DESDE", savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0));
            filters.putLong("FILTRAR_FECHA_HASTA", savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0));
        } else {
            // Parámetros de la intención
            Intent intent = getIntent();

            // Sin parámetros
            if (intent == null) {
                // Without an intent the list is shown first.
                currentFragment = "incidencias_lista";
            } else {
                // ORDEN_DESDE names the calling module; a non-null value also skips the remembered
                // filters below.
                orderFrom = intent.getStringExtra("ORDEN_DESDE");
                String intentAccion = intent.getStringExtra("INC_ACCION");

                // Zero means the extra was absent; only non-zero codes are put into filters.
                int idcliente = intent.getIntExtra("INC_CLIENTE", 0);
                int iddomicilio = intent.getIntExtra("INC_DOMICILIO", 0);

                // Configuración de filtros de búsqueda de incidencias por intención
                if (idcliente != 0) {
                    // A client passed by the intent becomes the client filter for the list.
                    filters.putInt("FILTRAR_CLIENTE", idcliente);
                }

                // Configuración de filtros de búsqueda de incidencias por intención
                if (iddomicilio != 0) {
                    // The address code is kept under INC_DOMICILIO so it reaches the fragment
                    // arguments through filters.
                    filters.putInt("INC_DOMICILIO", iddomicilio);
                }

                // Acción
                if (intentAccion != null && intentAccion.equals("incidencia_nuevo")) {
                    // The action "incidencia_nuevo" opens the form first; any other value or none
                    // shows the list.
                    currentFragment = "incidencias_nuevo";
                } else {
                    currentFragment = "incidencias_lista";
                }
            }

            // Filtros de búsqueda
            if (preferences.isFilterRemember() && orderFrom == null) {
                // With filter memory on and no calling module, the remembered type, client and
                // date type replace what the intent set, including the client filter.
                filters.putChar("FILTRAR_TIPO", preferences.getIncidentsType());
                filters.putInt("FILTRAR_CLIENTE", preferences.getIncidentsClient());
                filters.putString("FILTRAR_FECHA_TIPO", preferences.getIncidentsDateType());

                // Only "especifica" uses stored bounds; every other type has its bounds computed
                // now by DateUtils from the type string.
                if (preferences.getIncidentsDateType() != null && preferences.getIncidentsDateType().equals("especifica")) {
                    filters.putLong("FILTRAR_FECHA_DESDE", preferences.getIncidentsFromDate());
                    filters.putLong("FILTRAR_FECHA_HASTA", preferences.getIncidentsToDate());
                } else {
                    BaseBundle dataFiltros = DateUtils.buildDateRangeBundle(preferences.getIncidentsDateType());

                    filters.putLong("FILTRAR_FECHA_DESDE", dataFiltros.getLong("FECHA_DESDE"));
                    filters.putLong("FILTRAR_FECHA_HASTA", dataFiltros.getLong("FECHA_HASTA"));
                }
            } else {
                // Without remembered filters the default is the "1anyo" option, with bounds
                // computed by DateUtils.
                filters.putString("FILTRAR_FECHA_TIPO", "1anyo");
                BaseBundle dataFiltros = DateUtils.buildDateRangeBundle("1anyo");

                filters.putLong("FILTRAR_FECHA_DESDE", dataFiltros.getLong("FECHA_DESDE"));
                filters.putLong("FILTRAR_FECHA_HASTA", dataFiltros.getLong("FECHA_HASTA"));
            }
        }

        // Configuración del toolbar
        setupFabAndToolbar();

        // Registra los lanzadores de resultados
        registerResultLaunchers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_incidencias, menu);

        // Menú buscar
        searchItem = menu.findItem(R.id.opc_incidencias_buscar);

        // Menú guardar
        saveItem = menu.findItem(R.id.opc_incidencias_guardar);
        // Save and delete start hidden here, and showFragment keeps them hidden on both screens.
        saveItem.setVisible(false);

        // Menú eliminar
        deleteItem = menu.findItem(R.id.opc_incidencias_eliminar);
        deleteItem.setVisible(false);

        // Proveedor de búsqueda
        final SearchView svSearch = (SearchView) searchItem.getActionView();
        // The two-argument Html.fromHtml exists from API 24; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A font tag inside the hint colours it, since the hint is set as styled HTML text.
            svSearch.setQueryHint(Html.fromHtml("<font color = #D8D8D8>" + getString(R.string.hint_buscar_incidencia) + "</font>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            svSearch.setQueryHint(Html.fromHtml("<font color = #D8D8D8>" + getString(R.string.hint_buscar_incidencia) + "</font>"));
        }

        // Sin límite de ancho para la caja de búsqueda
        svSearch.setMaxWidth(Integer.MAX_VALUE);

        // Establece el texto introducido
        if (searchText != null && searchExpanded) {
            // Expande el menú buscar
            searchItem.expandActionView();

            // Establece el texto de búsqueda
            svSearch.setQuery(searchText, true);

            // Fragmento lista y búsqueda
            IncidentListFragment incFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");
            // setQuery above runs before the query listener is attached, so the list fragment is
            // given the restored query directly here.
            if (incFrg != null) {
                // The flag tells the list fragment that search is active when it loads.
                incFrg.setFilterOnLoad(searchExpanded);
                incFrg.onQueryTextSubmit(searchText);
            }
        }

        // Texto que se introduce
        svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries are forwarded only while the list is current; searchText is updated only
                // when the list fragment is found.
                if (currentFragment.equals("incidencias_lista")) {
                    // Fragmento lista y búsqueda
                    IncidentListFragment incFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");
                    if (incFrg != null) {
                        searchText = newText;
                        incFrg.onQueryTextChange(newText);
                    }
                }

                // Returning false leaves SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (currentFragment.equals("incidencias_lista")) {
                    // Fragmento lista y búsqueda
                    IncidentListFragment incFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");
                    if (incFrg != null) {
                        searchText = query;
                        incFrg.onQueryTextSubmit(query);
                    }
                }

                // As with text changes, false keeps the default submit handling of SearchView.
                return false;
            }
        });

        // Eventos al expandir y colapsar el menú de búsqueda
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Búsqueda
                searchExpanded = false;

                // Fragmento lista
                IncidentListFragment lstFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");

                if (lstFrg != null) {
                    // Búsqueda
                    lstFrg.setFilterOnLoad(searchExpanded);
                    // An empty query clears the text filter so the list shows every incident
                    // allowed by the drawer filters.
                    lstFrg.onQueryTextChange("");
                }

                // Returning true allows the collapse to proceed.
                return true; // true para colapsar la acción
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Búsqueda
                searchExpanded = true;

                // Fragmento lista
                IncidentListFragment lstFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");

                if (lstFrg != null) {
                    // Búsqueda
                    lstFrg.setFilterOnLoad(searchExpanded);
                }

                // Returning true allows the expansion to proceed.
                return true; // con true para expandir la acción
            }
        });

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the specific from/to rows register this listener, in initSpecificDates.
        int itemId = item.getItemId();

        // Fecha especifica desde
        if (itemId == R.id.menu_incidencias_filtro_fecha_especifica_desde) {
            // Mantiene el dato anterior
            Calendar calFechaDesde = Calendar.getInstance();

            // The picker starts on the remembered start date when filter memory is on and it is
            // non-zero, else on the start in filters, else on today.
            if (preferences.isFilterRemember() && preferences.getIncidentsFromDate() != 0) {
                calFechaDesde.setTimeInMillis(preferences.getIncidentsFromDate());
            } else {
                if (filters != null && filters.getLong("FILTRAR_FECHA_DESDE", 0) != 0) {
                    calFechaDesde.setTimeInMillis(filters.getLong("FILTRAR_FECHA_DESDE", Calendar.getInstance().getTimeInMillis()));
                }
            }

            // Fecha desde especifica
            DatePickerHelper dpDesde = new DatePickerHelper(null, calFechaDesde, true, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_desde");
            // The picked date is normalized before being stored, so the specific range covers
            // whole days.
            dpDesde.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(String tag, Calendar date) {
                    // Hora, minuto, segundo y milisegundo
                    date.set(Calendar.HOUR_OF_DAY, 0);
                    // Example: picking the 5th as start gives the 5th at 00:00:00.000, and picking
                    // the 5th as end gives 23:59:59.999, so a one-day range includes every
                    // incident of that day.
                    date.set(Calendar.MINUTE, 0);
                    date.set(Calendar.SECOND, 0);
                    date.set(Calendar.MILLISECOND, 0);

                    applyFromDate(date);
                    // Because the date type is "especifica", applyFilters leaves the new bound in
                    // place and only pushes filters to the list.
                    applyFilters();
                }

                @Override
                public void onCancel(String tag) {
                }
            });

            // The dialog tag matches the one given to DatePickerHelper.
            dpDesde.getPicker().show(getSupportFragmentManager(), "dialog_fecha_desde");
        } else if (itemId == R.id.menu_incidencias_filtro_fecha_especifica_hasta) {
            // Fecha especifica hasta
            Calendar calFechaHasta = Calendar.getInstance();

            // Same precedence as the start date: remembered end date, then the end in filters,
            // then now.
            if (preferences.isFilterRemember() && preferences.getIncidentsToDate() != 0) {
                calFechaHasta.setTimeInMillis(preferences.getIncidentsToDate());
            } else {
                if (filters != null && filters.getLong("FILTRAR_FECHA_HASTA", 0) != 0) {
                    calFechaHasta.setTimeInMillis(filters.getLong("FILTRAR_FECHA_HASTA", Calendar.getInstance().getTimeInMillis()));
                }
            }

            // Fecha hasta especifica
            DatePickerHelper dpHasta = new DatePickerHelper(null, calFechaHasta, true, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_hasta");
            dpHasta.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(String tag, Calendar date) {
                    // Hora, minuto, segundo y milisegundo
                    date.set(Calendar.HOUR_OF_DAY, 23);
                    date.set(Calendar.MINUTE, 59);
                    date.set(Calendar.SECOND, 59);
                    date.set(Calendar.MILLISECOND, 999);

                    applyToDate(date);
                    // applyToDate stores and persists the end bound first; applyFilters then
                    // refreshes the list with it.
                    applyFilters();
                }

                @Override
                public void onCancel(String tag) {
                }
            });

            dpHasta.getPicker().show(getSupportFragmentManager(), "dialog_fecha_hasta");
        }

        // Returning false does not consume the click, so other handlers on the item still receive
        // it.
        return false;
    }

    /**
     * Sin acción al cancelar un dialog de selección
     */
    @Override
    public void onCancelled(final String tag) {
    }

    /**
     * Recibe la interacción del usuario en los dialog de selección con botones de radio
     */
    @Override
    public void onSelected(final String tag, final String value, final String label) {
        // The tag identifies which radio dialog answered, since this activity listens to more than
        // one.
        switch (tag) {
            // Filtro de tipo
            case "dialog_filtrar_tipo":
                // Only the first character of the returned value is kept as the type code.
                filters.putChar("FILTRAR_TIPO", value.charAt(0));
                applyFilters();
                break;

            // Orden de incidencias
            case "dialog_orden_incidencias":
                // The ordering dialog's choice is forwarded unchanged to the list fragment, which
                // interprets it.
                IncidentListFragment lstFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");
                if (lstFrg != null) {
                    lstFrg.handleDialogResult(tag, value, label);
                }
                break;
        }
    }

    /**
     * Recibe las acciones solicitadas por los fragmentos
     */
    @Override
    public void onFragmentInteraction(Bundle bundle) {
        // Both INC_FRAGMENT and INC_ACCION are required; a bundle missing either is ignored.
        String frg = bundle.getString("INC_FRAGMENT");
        String acc = bundle.getString("INC_ACCION");

        // Parámetros
        if (frg == null || acc == null) {
            return;
        }

        switch (frg) {
            // Lista de incidencias
            case "incidencias_lista":
                switch (acc) {
                    case "incidencias_filtros":
                        // Abre filtros de búsqueda
                        drawerLayout.openDrawer(GravityCompat.END);
                        break;

                    case "incidencia_consultar":
                        // Nueva intención para consultar la incidencia
                        Intent intent = new Intent(this, ActIncidencia.class);
                        // All of the fragment's extras are forwarded, then INC_ACCION is
                        // overwritten so the detail screen opens in modify mode.
                        intent.putExtras(bundle);
                        intent.putExtra("INC_ACCION", "incidencia_accion_modificar");
                        incidenciaLauncher.launch(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        break;

                    case "incidencia_nuevo":
                        // Nueva incidencia
                        showFragment("incidencias_nuevo", null, true, true, true);
                        break;

                    case "incidencia_scroll":
                        // Muestra u oculta el floating action button al deslizar
                        if (fabEnabled) {
                            // A positive "sentido" shows the FAB; zero, a negative value or a
                            // missing key hides it.
                            if (bundle.getInt("sentido") > 0) {
                                if (!fabNew.isShown()) {
                                    fabNew.show();
                                }
                            } else {
                                if (fabNew.isShown()) {
                                    fabNew.hide();
                                }
                            }
                        }
                        break;
                }
                break;

            // Nueva incidencia
            case "incidencias_nuevo":
                switch (acc) {
                    case "incidencia_crear":
                        // '*' is the "no type" sentinel; without a chosen type a generic error
                        // toast is shown instead of launching.
                        char tipo = bundle.getChar("INC_TIPO", '*');

                        // Incidencia según tipo
                        if (tipo != '*') {
                            Intent intent = new Intent(this, ActIncidencia.class);
                            intent.putExtra("INC_TIPO", tipo);
                            intent.putExtra("INC_ACCION", "incidencia_accion_nuevo");
                            // Missing client or address codes are passed on as 0.
                            intent.putExtra("INC_CLIENTE", bundle.getInt("INC_CLIENTE", 0));
                            intent.putExtra("INC_DOMICILIO", bundle.getInt("INC_DOMICILIO", 0));

                            incidenciaLauncher.launch(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        } else {
                            Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Cierra el drawer si está abierto; si no, navega hacia atrás
     */
    @Override
    public void onBackPressed() {
        // ¿Menú lateral abierto?
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            // An open drawer takes the first back press and the screen does not change.
            drawerLayout.closeDrawers();
        } else {
            // Situación actual del fragmento
            // ¿Paso de un fragmento a otro?
            if (!currentFragment.equals("incidencias_lista")) {
                // ¿Orden desde activity rutas?
                if (orderFrom != null && orderFrom.equals(ActRutas.class.getSimpleName())) {
                    // The simple name of ActRutas is "ActRutas", the same literal the detail
                    // result handler checks.
                    finishWithResult();
                } else {
                    // Menú buscar
                    if (searchItem != null) {
                        if (searchExpanded) {
                            // Reopens search with the saved text but without submitting it,
                            // undoing the collapse done when the form was shown.
                            searchItem.expandActionView();
                            ((SearchView) searchItem.getActionView()).setQuery(searchText, false);
                        }

                        searchItem.setVisible(true);
                        // actionBar was assigned in setupFabAndToolbar.
                        actionBar.setTitle(getString(R.string.title_activity_act_incidencias));
                    }

                    // Menú guardar
                    if (saveItem != null) {
                        saveItem.setVisible(false);
                    }

                    // Menú eliminar
                    if (deleteItem != null) {
                        deleteItem.setVisible(false);
                    }

                    // The state is set back to the list before the back stack is popped, so
                    // handlers that read it see the list.
                    currentFragment = "incidencias_lista";

                    // Floating action button
                    if (fabEnabled) {
                        fabNew.show();
                    }

                    // Desbloquea el scroll en el toolbar
                    enableToolbarScroll();

                    // The default back behaviour pops the form transaction added to the back stack
                    // by showFragment.
                    super.onBackPressed();
                }
            } else {
                // Back on the list closes the activity.
                finishWithResult();
            }
        }
    }

    /**
     * Cierra la actividad con resultado RESULT_CANCELED
     */
    private void finishWithResult() {
        // The result is RESULT_CANCELED with an empty Intent, whatever happened on this screen.
        setResult(RESULT_CANCELED, new Intent());
        finish();
        // Called after finish() so the exit uses the reverse slide of the entry.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Pulsa flecha "atrás" de toolbar
        if (itemId == android.R.id.home) {
            // The toolbar arrow follows the same drawer, form and finish rules as the hardware
            // back key.
            onBackPressed();
            return true;
        }

        // Eliminar incidencia
        if (itemId == R.id.opc_incidencias_eliminar) {
            // Mensaje
            MessageDialog msgEliminar = MessageDialog.newInstance(getString(R.string.dialog_incidencia_eliminar_titulo), getString(R.string.dialog_incidencia_eliminar_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_incidencia_eliminar");

            // The delete confirmation is shown under the tag "dialog_incidencia_eliminar".
            msgEliminar.show(getSupportFragmentManager(), "dialog_incidencia_eliminar");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with registration in onResume, so broadcasts are handled only
        // while the screen is in the foreground.
        super.onPause();

        // Borra receptores de transmisiones
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Transmisiones
        IntentFilter if1 = new IntentFilter("es.brasalor.mobile.sincronizacion");
        // The sync filter carries the default category as well as the action.
        if1.addCategory(Intent.CATEGORY_DEFAULT);

        IntentFilter if2 = new IntentFilter("es.brasalor.mobile.service.gps");

        // Registra receptores de transmisiones
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, if1);
        // One receiver instance is registered under two filters; its onReceive switches on the
        // action to tell them apart.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, if2);

        // Called on every resume, after the receivers are in place.
        SyncFunctions.unlockSync();
    }

    /**
     * Guarda el estado del fragmento y los filtros para recuperarlos al rotar la pantalla
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back when savedInstanceState is
        // non-null.
        super.onSaveInstanceState(outState);

        // Estado guardado de la actividad
        outState.putString("frg_actual", currentFragment);
        outState.putBoolean("primera_carga", firstLoad);
        outState.putString("orden_desde", orderFrom);
        outState.putString("texto_busqueda", searchText);

        // Filtros
        if (filters != null) {
            // Each filter is written with the same default used when it is read, so a missing
            // entry round-trips unchanged.
            outState.putChar("FILTRAR_TIPO", filters.getChar("FILTRAR_TIPO", '*'));
            outState.putInt("FILTRAR_CLIENTE", filters.getInt("FILTRAR_CLIENTE", 0));
            outState.putString("FILTRAR_FECHA_TIPO", filters.getString("FILTRAR_FECHA_TIPO", null));
            outState.putLong("FILTRAR_FECHA_DESDE", filters.getLong("FILTRAR_FECHA_DESDE", 0));
            outState.putLong("FILTRAR_FECHA_HASTA", filters.getLong("FILTRAR_FECHA_HASTA", 0));
        }
    }

    /**
     * Clase para recibir y procesar mensajes transmitidos por los servicios de sincronización y ubicación
     */
    private class SyncReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread through LocalBroadcastManager, so it can touch fragments and
         * views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String accion = intent.getAction();
            if (accion != null) {
                switch (accion) {
                    case "es.brasalor.mobile.sincronizacion":
                        // Parámetro para comprobar estado de la sincronización
                        boolean fin = intent.getBooleanExtra("fin_sincronizar", false);

                        // Only the broadcast that marks the end of a sync reloads the list; other
                        // sync messages are ignored.
                        if (fin) {
                            // Incidencias
                            IncidentListFragment lstFrg = (IncidentListFragment) getSupportFragmentManager().findFragmentByTag("incidencias_lista");

                            if (lstFrg != null) {
                                lstFrg.reload();
                            }
                        }
                        break;

                    case "es.brasalor.mobile.service.gps":
                        String task = intent.getStringExtra("TASK");

                        if (task != null) {
                            // A local instance from the application context is used here; it
                            // shadows the activity's preferences field.
                            AppSettings preferences = AppSettings.getInstance(getApplicationContext());

                            switch (task) {
                                case "enable_location":
                                    // The permission request is made only when it has not been
                                    // asked before.
                                    if (!preferences.isAskedLocationPermission()) {
                                        PermissionHelper.handlePermissionResult(8103, ActIncidencias.this);
                                    }
                                    break;

                                case "check_settings":
                                    // Obtiene la excepción de los ajustes de ubicación
                                    Exception excGPS = (Exception) intent.getSerializableExtra("exception");

                                    // ¿Excepción?
                                    if (excGPS != null) {
                                        // ¿Ya se ha pedido habilitar?
                                        if (!preferences.isAskedGpsFunction()) {
                                            // The extra is cast to ResolvableApiException so its
                                            // resolution dialog can be started, with request code
                                            // 1.
                                            try {
                                                ResolvableApiException rvGPS = (ResolvableApiException) excGPS;

                                                // Mostrar diálogo de Google Api
                                                rvGPS.startResolutionForResult(ActIncidencias.this, 1);
                                            } catch (IntentSender.SendIntentException ie) {
                                                // If the resolution intent cannot be sent, the
                                                // failure is only logged and the user sees nothing.
                                                LogReporter.logInfo("ActIncidencias", "PendingIntent unable to execute request.");
                                            }
                                        }
                                    } else {
                                        if (!preferences.isAskedGpsFunction()) {
                                            // Without an exception in the broadcast, the app's own
                                            // enable-location dialog is shown instead, again only
                                            // if not asked before.
                                            LocationTrackerManager.showEnableGpsDialog(ActIncidencias.this);
                                        }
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
