/*
 * Runs the expenses screen. It holds one list fragment tagged "gastos_lista", a right-hand drawer
 * of type and date filters, a toolbar search box and a floating button that opens ActGasto to
 * create an expense. Filter state lives in filterBundle. onCreate fills it from saved state, from
 * remembered preferences or from a default of "1anyo". The drawer listeners edit it, and
 * refreshFilters pushes it to the list and may also persist it. The list, the selection dialogs
 * and local broadcasts call back through onFragmentInteraction, onSelected and GpsSyncReceiver,
 * which look the list up by its tag and can make it reload.
 */
package es.brasalor.mobile.features.expenses.ui;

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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import com.google.android.gms.common.api.ResolvableApiException;
import androidx.activity.result.contract.ActivityResultContracts;
import app.database.DatabaseFacade;
import app.dialog.DatePickerHelper;
import app.dialog.RadioSelectionDialog;
import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.SyncFunctions;
import app.expense.ExpenseFragment;
import app.listener.FragmentInteractionListener;
import app.location.LocationTrackerManager;
import app.log.LogReporter;
import app.model2.ExpenseType;
import app.prefs.AppSettings;
import app.timesheet.Period;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.PermissionHelper;
import app.util.ScreenTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity principal con la funcionalidad de Gastos. Muestra la lista de gastos
 * ({@link ExpensesListFragment}) con un panel desplegable de filtrado y lanza la actividad
 * {@link ActGasto}.
 */
public class ActGastos extends AppCompatActivity implements
        FragmentInteractionListener,
        MenuItem.OnMenuItemClickListener, RadioSelectionDialog.RadioListener {

    /**
     * Fragment actual. Identificador de fragmento visible.
     */
    private String currentFragment;
    /** Búsqueda actual de la lista de gastos. Se guarda cuando se transiciona entre
     * fragmentos.
     */
    private String searchQuery;
    /** Valor de ORDEN_DESDE recibido al iniciar la actividad. Se conserva al recrearla.
     */
    private String ordenDesde;
    /** Indica si se debe mostrar el botón flotante de acción o no */
    private boolean showFab;

    /** Primer acceso al activity. Gestión del ciclo de vida */
    private boolean firstLoad = true;
    /** Indica si la vista de búsqueda está abierta o cerrada */
    private boolean searchExpanded = false;
    /** Receptor de broadcast para la sincronización y el gps. */
    private GpsSyncReceiver syncReceiver;
    /** Gestor de preferencias de la aplicación */
    private AppSettings preferences;
    /** Facade para acceso a la base de datos */
    private DatabaseFacade database;
    /** Almacena temporalmente los datos de filtrado. */
    private Bundle filterBundle;
    /** Panel de opciones desplegable de filtrado */
    private DrawerLayout drawerLayout;
    /** Panel de navegación con las opciones de filtrado de gastos,
     * añadido al panel de opciones desplegable */
    private NavigationView navigationView;
    /** Botón flotante para la creación de un nuevo Gasto. */
    private FloatingActionButton fabNuevo;
    /** Elemento de búsqueda en el action bar de la actividad */
    private MenuItem searchMenuItem;
    /**
     * Variable para gestionar los inicios de actividad de los fragmentos y la respuesta proporcionada
     * por los mismos.
     */
    private ActivityResultLauncher<Intent> activityLauncher;
    /** Barra de acción de la actividad. */
    private ActionBar actionBar;

    /**
     * Configura el panel de navegación para mostrarlo de nuevo con los campos necesarios de fecha
     */
    private void setupSpecificDates() {

        MenuItem mnuFechaDesde;
        MenuItem mnuFechaHasta;
        Calendar fechaDesde, fechaHasta;
        // Reveals the from and to items and fills them with a range. A remembered non-zero
        // preference wins; otherwise the value already in filterBundle is used. Midnight of 1
        // January of this year and the end of today serve as reference values. Both ends then go
        // through setFromDate and setToDate, which also write them back to preferences.
        Menu MenuNav = navigationView.getMenu();

        // setVisible returns the same MenuItem, so each call both reveals the entry and keeps a
        // reference for attaching the click listener at the end of the method.
        mnuFechaDesde = MenuNav.findItem(R.id.menu_gastos_filtro_fecha_especifica_desde).setVisible(true);
        mnuFechaHasta = MenuNav.findItem(R.id.menu_gastos_filtro_fecha_especifica_hasta).setVisible(true);

        fechaDesde = Calendar.getInstance();
        fechaHasta = Calendar.getInstance();

        // When remembering is on, a stored from date of 0 means nothing was saved and falls
        // through to the default branch. Otherwise the stored value is copied into the bundle and
        // shown.
        if (preferences.isFilterRemember() && preferences.getExpensesFromDate() != 0) {
            filterBundle.putLong("FILTRAR_FECHA_DESDE", preferences.getExpensesFromDate());
            fechaDesde.setTimeInMillis(preferences.getExpensesFromDate());
        } else {

            // Builds midnight of 1 January of the current year as the reference start. The YEAR
            // call sets the same year the fresh instance already holds.
            fechaDesde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            fechaDesde.set(Calendar.MONTH, Calendar.JANUARY);
            fechaDesde.set(Calendar.DAY_OF_MONTH, 1);
            fechaDesde.set(Calendar.HOUR_OF_DAY, 0);
            fechaDesde.set(Calendar.MINUTE, 0);
            fechaDesde.set(Calendar.SECOND, 0);
            fechaDesde.set(Calendar.MILLISECOND, 0);

            // If the bundle already holds exactly that midnight, it is kept. Any other bundle
            // value replaces the reference, so the drawer shows whatever range the bundle
            // currently holds.
            if (filterBundle.getLong("FILTRAR_FECHA_DESDE") == fechaDesde.getTimeInMillis()) {
                filterBundle.putLong("FILTRAR_FECHA_DESDE", fechaDesde.getTimeInMillis());
            } else {
                fechaDesde.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_DESDE"));
            }

        }

        // The to date follows the same rules as the from date, with a saved value of 0 again
        // meaning that nothing was stored.
        if (preferences.isFilterRemember() && preferences.getExpensesToDate() != 0) {
            filterBundle.putLong("FILTRAR_FECHA_HASTA", preferences.getExpensesToDate());
            fechaHasta.setTimeInMillis(preferences.getExpensesToDate());

        } else {

            // The reference end is today at 23:59:59.999, the last millisecond of the day, so an
            // expense dated at any moment today falls inside the range.
            fechaHasta.set(Calendar.HOUR_OF_DAY, 23);
            fechaHasta.set(Calendar.MINUTE, 59);
            fechaHasta.set(Calendar.SECOND, 59);
            fechaHasta.set(Calendar.MILLISECOND, 999);

            if (filterBundle.getLong("FILTRAR_FECHA_HASTA") == fechaHasta.getTimeInMillis()) {
                filterBundle.putLong("FILTRAR_FECHA_HASTA", fechaHasta.getTimeInMillis());
            } else {
                fechaHasta.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_HASTA"));
            }

        }

        // Both setters store the values in filterBundle and in preferences and refresh the drawer
        // labels, so the bundle ends up matching what is displayed.
        setFromDate(fechaDesde);
        setToDate(fechaHasta);

        // Clicks on both items reach onMenuItemClick on this activity, which opens a date picker
        // for the matching end of the range.
        mnuFechaDesde.setOnMenuItemClickListener(this);
        mnuFechaHasta.setOnMenuItemClickListener(this);

    }

    /**
     * Se configura el menú desplegable de opciones de filtrado. Esto inicializa el drawerLayout,
     * se añaden los listeners y la configuración inicial.
     */
    private void setupFilterMenu() {

        RadioButton rdbFiltroFecha;
        TextView txtFiltroTipo;
        String tipoFiltrar;
        String fechaFiltrar;
        View headerLayout;
        ExpenseType codAbreviatura;

        drawerLayout = (DrawerLayout) findViewById(R.id.lytGastosDrawer);
        // A drawer locked closed cannot be opened by a swipe but can still be opened from code.
        // Here it opens only when the list sends the "gastos_filtros" action.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        navigationView = (NavigationView) findViewById(R.id.nvGastosFiltro);

        // Obtiene el menu del NavigationView
        final Menu navigationViewMenu = navigationView.getMenu();

        // Obtiene el item de filtrado
        txtFiltroTipo = (TextView) navigationViewMenu.
                findItem(R.id.menu_gastos_filtro_tipo).getActionView();

        // The header may be missing, so its OK and reset buttons are wired only when
        // getHeaderView(0) returns a view.
        headerLayout = navigationView.getHeaderView(0);

        if (headerLayout != null) {
            headerLayout.findViewById(R.id.btnNavigationOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawers();
                }
            });

            headerLayout.findViewById(R.id.btnNavigationReset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    filterBundle.putChar("FILTRAR_TIPO", '*');
                    // The date option returns to "1anyo", the same default that onCreate uses when
                    // nothing is remembered.
                    filterBundle.putString("FILTRAR_FECHA_TIPO", "1anyo");

                    ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_1anyo).getActionView()).setChecked(true);

                    // If the "1anyo" radio was not already checked, checking it above fires its
                    // own listener. This call then rebuilds the date range and labels and pushes
                    // the filters to the list.
                    refreshFilters();

                }
            });

        }

        // The type label shows the description of the filtered type code, looked up in the
        // database, or the "all" text when no type is set. A code that finds no type leaves the
        // label as it was.
        if (txtFiltroTipo != null) {

            tipoFiltrar = filterBundle.getString("FILTRAR_TIPO", null);

            if (tipoFiltrar != null) {
                // The facade is opened just for the lookup and closed straight after. Every
                // database access in this activity follows this open, query, close pattern.
                database.open();
                codAbreviatura = database.findExpenseType(tipoFiltrar);
                database.close();
                if (codAbreviatura != null) {
                    txtFiltroTipo.setText(codAbreviatura.getDescription());
                }

            } else {
                txtFiltroTipo.setText(getString(R.string.valor_todos));
            }

            txtFiltroTipo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ExpenseType codAbreviatura;
                    List<ExpenseType> listCodAbreviaturas;
                    String s;
                    RadioSelectionDialog dialogFiltro;
                    String tipoFiltrar;
                    ArrayList<String> descripciones;
                    ArrayList<String> codRank;

                    // A synthetic first entry with a null code stands for "all". Choosing it sends
                    // a null code to onSelected, which stores null and so clears the type filter.
                    codAbreviatura = new ExpenseType(null, getString(R.string.valor_todos));

                    // Crear y mostrar el diálogo
                    database.open();
                    listCodAbreviaturas = new ArrayList<>();
                    listCodAbreviaturas.add(codAbreviatura);
                    listCodAbreviaturas.addAll(database.listExpenseTypes());
                    database.close();

                    descripciones = new ArrayList<>();
                    codRank = new ArrayList<>();
                    // codRank and descripciones are filled in the same loop, so position i in both
                    // lists refers to the same type. A type with no description is shown as "??"
                    // rather than passing null to the dialog.
                    for (int i = 0; i < listCodAbreviaturas.size(); i++) {
                        codRank.add(listCodAbreviaturas.get(i).getCode());
                        s = listCodAbreviaturas.get(i).getDescription();
                        if (s == null) {
                            s = "??";
                        }
                        descripciones.add(s);
                    }

                    // The current code goes to the dialog together with the tag
                    // "dialog_filtrar_tipo". onSelected switches on that tag to route the answer
                    // back to the type filter.
                    tipoFiltrar = filterBundle.getString("FILTRAR_TIPO", null);

                    dialogFiltro = RadioSelectionDialog.newInstance(getString(R.string.label_filtro_tipo), getString(R.string.boton_aceptar),
                            getString(R.string.boton_cancelar), "dialog_filtrar_tipo", descripciones, codRank, tipoFiltrar, null);
                    dialogFiltro.show(getSupportFragmentManager(), "dialog_filtrar_tipo");

                }
            });

            txtFiltroTipo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press clears the type filter at once without opening the dialog.
                    // Returning true consumes the press, so no click follows it.
                    filterBundle.putString("FILTRAR_TIPO", null);
                    refreshFilters();
                    return true;
                }
            });

        }

        // The stored date option decides which radio starts checked. A missing or null entry falls
        // back to "1anyo", because Bundle.getString returns the default in both cases.
        fechaFiltrar = filterBundle.getString("FILTRAR_FECHA_TIPO", "1anyo");

        // Each radio sits in its own menu action view rather than in a shared RadioGroup, so
        // exclusivity is handled by hand. Each listener that becomes checked unchecks the other
        // six. Unchecking fires those listeners with false, which they ignore, so the calls do not
        // loop.
        rdbFiltroFecha = (RadioButton) navigationViewMenu.
                findItem(R.id.menu_gastos_filtro_fecha_todos).getActionView();
        if (rdbFiltroFecha != null) {

            // The initial check is applied before the listener is attached, so restoring the state
            // does not trigger a refresh.
            if (fechaFiltrar != null && fechaFiltrar.equals("todos")) {
                rdbFiltroFecha.setChecked(true);
            }

            rdbFiltroFecha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {

                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_hoy).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_30dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_90dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_1anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_2anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_especifica).getActionView()).setChecked(false);

                        // The option names stored under "FILTRAR_FECHA_TIPO" are the values that
                        // refreshFilters passes to DateUtils.buildDateRangeBundle.
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "todos");

                        // hideSpecificDates hides the manual from and to items and resets them,
                        // which also rewrites the saved from and to preferences. refreshFilters
                        // then overwrites the bundle dates with the range for the chosen option,
                        // so these two calls must run in this order.
                        hideSpecificDates();

                        refreshFilters();

                    }

                }
            });
        }

        rdbFiltroFecha = (RadioButton) navigationViewMenu.
                findItem(R.id.menu_gastos_filtro_fecha_hoy).getActionView();
        if (rdbFiltroFecha != null) {

            if (fechaFiltrar != null && fechaFiltrar.equals("hoy")) {
                rdbFiltroFecha.setChecked(true);
            }

            rdbFiltroFecha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_todos).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_30dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_90dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_1anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_2anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_especifica).getActionView()).setChecked(false);

                        filterBundle.putString("FILTRAR_FECHA_TIPO", "hoy");

                        hideSpecificDates();

                        refreshFilters();

                    }

                }
            });
        }

        rdbFiltroFecha = (RadioButton) navigationViewMenu.
                findItem(R.id.menu_gastos_filtro_fecha_30dias).getActionView();
        if (rdbFiltroFecha != null) {

            if (fechaFiltrar != null && fechaFiltrar.equals("30dias")) {
                rdbFiltroFecha.setChecked(true);
            }

            rdbFiltroFecha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_todos).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_hoy).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_90dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_1anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_2anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_especifica).getActionView()).setChecked(false);

                        // Same pattern, storing "30dias". The range follows from that name in
                        // DateUtils.buildDateRangeBundle.
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "30dias");

                        hideSpecificDates();

                        refreshFilters();

                    }

                }
            });
        }

        rdbFiltroFecha = (RadioButton) navigationViewMenu.
                findItem(R.id.menu_gastos_filtro_fecha_90dias).getActionView();
        if (rdbFiltroFecha != null) {

            if (fechaFiltrar != null && fechaFiltrar.equals("90dias")) {
                rdbFiltroFecha.setChecked(true);
            }

            rdbFiltroFecha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_todos).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_hoy).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_30dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_1anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_2anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_especifica).getActionView()).setChecked(false);

                        // Same pattern, storing "90dias".
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "90dias");

                        hideSpecificDates();

                        refreshFilters();

                    }

                }
            });
        }

        MenuItem mnuAnyo1 = navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_1anyo);
        // The title is the localized year pattern filled with the current year. It is set once
        // while the drawer is built.
        mnuAnyo1.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR)));

        rdbFiltroFecha = (RadioButton) mnuAnyo1.getActionView();
        if (rdbFiltroFecha != null) {
            if (fechaFiltrar != null && fechaFiltrar.equals("1anyo")) {
                rdbFiltroFecha.setChecked(true);
            }
            rdbFiltroFecha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_todos).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_hoy).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_30dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_90dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_2anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_especifica).getActionView()).setChecked(false);

                        filterBundle.putString("FILTRAR_FECHA_TIPO", "1anyo");

                        hideSpecificDates();

                        refreshFilters();

                    }

                }
            });
        }

        MenuItem mnuAnyo2 = navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_2anyo);
        // The "2anyo" option is labelled with the previous year, the current year minus one. The
        // range itself comes from DateUtils.buildDateRangeBundle.
        mnuAnyo2.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR) - 1));

        rdbFiltroFecha = (RadioButton) mnuAnyo2.getActionView();
        if (rdbFiltroFecha != null) {

            if (fechaFiltrar != null && fechaFiltrar.equals("2anyo")) {
                rdbFiltroFecha.setChecked(true);
            }

            rdbFiltroFecha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_todos).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_hoy).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_30dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_90dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_1anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_especifica).getActionView()).setChecked(false);

                        filterBundle.putString("FILTRAR_FECHA_TIPO", "2anyo");

                        hideSpecificDates();

                        refreshFilters();

                    }

                }
            });
        }

        rdbFiltroFecha = (RadioButton) navigationViewMenu.
                findItem(R.id.menu_gastos_filtro_fecha_especifica).getActionView();
        if (rdbFiltroFecha != null) {

            if (fechaFiltrar != null && fechaFiltrar.equals("especifica")) {
                // For a restored "especifica" filter, setupSpecificDates reveals and fills the
                // from and to items before the radio is checked. As with the other options, the
                // listener is attached afterwards, so no refresh runs here.
                setupSpecificDates();
                rdbFiltroFecha.setChecked(true);
            }

            rdbFiltroFecha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_todos).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_hoy).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_30dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_90dias).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_1anyo).getActionView()).setChecked(false);
                        ((RadioButton) navigationViewMenu.findItem(R.id.menu_gastos_filtro_fecha_2anyo).getActionView()).setChecked(false);

                        filterBundle.putString("FILTRAR_FECHA_TIPO", "especifica");

                        // Resetting first writes the default range into the bundle and
                        // preferences. setupSpecificDates then finds non-zero remembered dates, or
                        // bundle values equal to its references, and shows 1 January at midnight
                        // to today at 23:59:59.999. Switching to this option therefore always
                        // starts from the default range rather than from earlier picked dates.
                        resetSpecificDates();

                        setupSpecificDates();

                        // With "especifica" stored, refreshFilters keeps the bundle dates set just
                        // above instead of computing a range.
                        refreshFilters();

                    }

                }
            });
        }

    }

    /**
     * Actualiza la fecha del mostrar en el panel de opciones desplegable.
     *
     * @param fecha Referencia a un objeto Calendar con la fecha indicada.
     */
    private void setFromDate(Calendar fecha) {

        TextView txtFechaDesde;

        txtFechaDesde = (TextView) navigationView.getMenu().
                findItem(R.id.menu_gastos_filtro_fecha_especifica_desde).getActionView();

        // The value goes to both filterBundle and preferences. The preference is written even when
        // remembering is off, but setupSpecificDates and onMenuItemClick read it back only when
        // remembering is on.
        filterBundle.putLong("FILTRAR_FECHA_DESDE", fecha.getTimeInMillis());
        preferences.setExpensesFromDate(fecha.getTimeInMillis());
        preferences.save();

        txtFechaDesde.setText(DateUtils.formatNumericDate(fecha, false, true, true));

    }

    /**
     * Actualiza la fecha del mostrar en el panel de opciones desplegable.
     *
     * @param fecha Referencia a un objeto Calendar con la fecha indicada.
     */
    private void setToDate(Calendar fecha) {

        TextView txtFechaHasta;

        txtFechaHasta = (TextView) navigationView.getMenu().
                findItem(R.id.menu_gastos_filtro_fecha_especifica_hasta).getActionView();

        // Mirrors setFromDate for the end of the range, writing the "FILTRAR_FECHA_HASTA" key and
        // the to-date preference.
        filterBundle.putLong("FILTRAR_FECHA_HASTA", fecha.getTimeInMillis());
        preferences.setExpensesToDate(fecha.getTimeInMillis());
        preferences.save();

        txtFechaHasta.setText(DateUtils.formatNumericDate(fecha, false, true, true));

    }

    /**
     * Oculta el panel con las opciones de filtrado manual por fecha.
     */
    private void hideSpecificDates() {

        Menu menuNav;

        menuNav = navigationView.getMenu();
        // Hiding the items alone would leave the earlier picked range in the bundle and
        // preferences. resetSpecificDates replaces it with the default range, so a later switch
        // back to specific dates starts from that range.
        menuNav.findItem(R.id.menu_gastos_filtro_fecha_especifica_desde).setVisible(false);
        menuNav.findItem(R.id.menu_gastos_filtro_fecha_especifica_hasta).setVisible(false);
        resetSpecificDates();

    }

    /**
     * Se actualiza la información del menú según los filtros aplicados.
     * Después se notifica al framentLista.
     */
    private void refreshFilters() {

        if (filterBundle != null) {

            Menu menuNav;
            TextView txtFiltroTipo;
            String tipoFiltrar;
            String rdbFiltrarFecha;
            ExpenseType codAbreviaturaTipo;

            menuNav = navigationView.getMenu();

            // A null type means all types. A null date option is passed to
            // DateUtils.buildDateRangeBundle unchanged.
            tipoFiltrar = filterBundle.getString("FILTRAR_TIPO", null);
            rdbFiltrarFecha = filterBundle.getString("FILTRAR_FECHA_TIPO", null);

            txtFiltroTipo = (TextView) menuNav.
                    findItem(R.id.menu_gastos_filtro_tipo).getActionView();
            // The label is rebuilt here the same way setupFilterMenu builds it, so it reflects the
            // dialog choice, the long-press clear and the reset button.
            if (tipoFiltrar == null) {
                txtFiltroTipo.setText(getString(R.string.valor_todos));
            } else {
                database.open();
                codAbreviaturaTipo = database.findExpenseType(tipoFiltrar);
                database.close();
                if (codAbreviaturaTipo != null) {
                    txtFiltroTipo.setText(codAbreviaturaTipo.getDescription());
                }
            }

            // Every date option except "especifica" gets its range from
            // DateUtils.buildDateRangeBundle, which returns it under "FECHA_DESDE" and
            // "FECHA_HASTA". For "especifica" the bundle keeps the dates that setFromDate and
            // setToDate stored from the pickers.
            if (rdbFiltrarFecha == null || !rdbFiltrarFecha.equals("especifica")) {
                Bundle fechasFiltrar = DateUtils.buildDateRangeBundle(rdbFiltrarFecha);

                filterBundle.putLong("FILTRAR_FECHA_DESDE", fechasFiltrar.getLong("FECHA_DESDE"));
                filterBundle.putLong("FILTRAR_FECHA_HASTA", fechasFiltrar.getLong("FECHA_HASTA"));
            }

            // Guarda en preferencias
            if (preferences.isFilterRemember()) {
                // Only the type and the date option are saved here. The from and to dates are
                // saved separately by setFromDate and setToDate.
                preferences.setExpensesType(tipoFiltrar);
                preferences.setExpensesDateType(rdbFiltrarFecha);
                preferences.save();
            }

            ExpensesListFragment gastosList;
            // The whole bundle is sent with true. If no list is registered under the tag yet,
            // nothing is sent from here.
            gastosList = (ExpensesListFragment) getSupportFragmentManager().findFragmentByTag("gastos_lista");
            if (gastosList != null) {
                gastosList.setFilters(filterBundle, true);
            }

        }

    }

    /**
     * Indica si se debe mostrar el botón flotante para añadir siguiendo las
     * reglas de negocio.
     *
     * @return Verdadero si es posible crear gastos y además no requiere iniciar viaje o se ha
     * iniciado ya. Falso en otro caso.
     */
    private boolean canShowFab() {

        boolean mostrar;
        Period viajeActual;

        // The result starts false and becomes true only when the user may create expenses. In
        // routes mode a current running period is also required; outside routes mode the
        // permission alone is enough.
        mostrar = false;
        if (preferences.isPermCreateExpenses()) {
            if (preferences.isRoutesMode()) {
                // A period number of 0 means no current period is set, so the button stays hidden
                // without querying the database.
                if (preferences.getPeriodNumber() != 0) {
                    database.open();
                    // The current period is keyed by fiscal year, channel and number from
                    // preferences. A missing row, or one that is not running, keeps the button
                    // hidden.
                    viajeActual = database.findPeriod(preferences.getPeriodFiscalYear(),
                            preferences.getPeriodChannel(), preferences.getPeriodNumber());
                    database.close();
                    if (viajeActual != null) {
                        if (viajeActual.isRunning()) {
                            mostrar = true;
                        }
                    }
                }

            } else {
                mostrar = true;
            }
        }

        return mostrar;

    }

    /**
     * Reemplaza el fragmento insertado en el 'container' por el solicitado.
     *
     * @param idFragment       Identificador del fragmento a cargar.
     * @param arguments        Argumentos opcionales.
     * @param reload           Indica si se debe recargar el fragmento o no.
     * @param addToBackStack   Indica si se añade a la pila BackStack la transición.
     * @param withTransactions Indica si se incluyen las transiciones (animación).
     */
    private void showFragment(String idFragment, Bundle arguments, boolean reload, boolean addToBackStack, boolean withTransactions) {

        FragmentTransaction transaction;
        Fragment fragment;
        ActionBar actionBar;

        // Only the "gastos_lista" id changes the screen. For any other id the transaction is built
        // but nothing is replaced or committed.
        transaction = getSupportFragmentManager().beginTransaction();
        actionBar = getSupportActionBar();

        // Lista de gastos
        if (idFragment.equals("gastos_lista")) {

            fragment = (ExpensesListFragment)
                    getSupportFragmentManager().findFragmentByTag("gastos_lista");

            // With reload true a new fragment replaces any existing one. Otherwise the fragment
            // already registered under the tag is reused and a new one is created only when none
            // exists. Arguments are set only on a newly created fragment.
            if (reload || fragment == null) {
                fragment = new ExpensesListFragment();
                fragment.setArguments(arguments);
            }

            if (withTransactions) {
                // The four animations cover enter, exit, pop-enter and pop-exit, in the order
                // setCustomAnimations expects them.
                transaction.setCustomAnimations(R.anim.push_up_in, R.anim.push_up_out, R.anim.push_down_in, R.anim.push_down_out);
            }
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }

            // The tag "gastos_lista" is the key that refreshFilters, onSelected, the search
            // listeners, the result callback and the receiver all use to find the list. It must
            // stay the same everywhere.
            transaction.replace(R.id.gastos_container, fragment, "gastos_lista");
            transaction.commit();

            // onBackPressed and the search listeners check currentFragment, so it is updated
            // together with the visible fragment.
            currentFragment = "gastos_lista";

            // searchMenuItem is still null during onCreate's first call, because the options menu
            // is created later, hence the null check.
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(true);
            }
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.title_activity_act_gastos));
            }

            // The button is shown only when canShowFab allowed it at creation, and it is never
            // hidden here.
            if (showFab){
                fabNuevo.show();
            }

        }

    }

    /**
     * Restablece las fecha de filtrado y lo muestra en el panel de opciones.
     */
    private void resetSpecificDates() {

        Calendar fechaDesde;
        Calendar fechaHasta;

        // Rebuilds the default range: from is 1 January of the current year at 00:00:00.000 and to
        // is today at 23:59:59.999, the same references that setupSpecificDates compares against.
        // The setters update the drawer labels, so this must run after setupFilterMenu has set
        // navigationView.
        fechaDesde = Calendar.getInstance();
        fechaDesde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        fechaDesde.set(Calendar.MONTH, Calendar.JANUARY);
        fechaDesde.set(Calendar.DAY_OF_MONTH, 1);
        fechaDesde.set(Calendar.HOUR_OF_DAY, 0);
        fechaDesde.set(Calendar.MINUTE, 0);
        fechaDesde.set(Calendar.SECOND, 0);
        fechaDesde.set(Calendar.MILLISECOND, 0);

        fechaHasta = Calendar.getInstance();
        fechaHasta.set(Calendar.HOUR_OF_DAY, 23);
        fechaHasta.set(Calendar.MINUTE, 59);
        fechaHasta.set(Calendar.SECOND, 59);
        fechaHasta.set(Calendar.MILLISECOND, 999);

        setFromDate(fechaDesde);
        setToDate(fechaHasta);

    }

    /**
     * Cierra la Activity y devuelve el control al padre
     */
    private void closeWithResult() {

        Intent data;

        data = new Intent();
        // The caller always receives RESULT_CANCELED with an empty intent, whatever happened on
        // this screen.
        setResult(RESULT_CANCELED, data);
        finish();
        // overridePendingTransition is called after finish so that the slide-out animation applies
        // to this closing transition.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

    }

    @Override
    public void onSelected(String tag, String stringCode, String stringDescription) {

        ExpensesListFragment gastosList;
        ExpenseFragment fragment;

        // Routes a dialog choice by the tag it was shown with. The type filter is handled here,
        // the order dialog goes to the list fragment and the expense-type dialog goes to the
        // fragment tagged "gastos_gasto". Unknown tags are ignored.
        switch (tag) {
            case "dialog_filtrar_tipo":
                // stringCode is null for the "all" entry, which clears the filter. refreshFilters
                // then updates the label, saves the filter when remembering is on and pushes it to
                // the list.
                filterBundle.putString("FILTRAR_TIPO", stringCode);
                refreshFilters();
                break;
            case "dialog_orden_gastos":
                gastosList = (ExpensesListFragment) getSupportFragmentManager().findFragmentByTag("gastos_lista");
                if (gastosList != null) {
                    gastosList.onDialogResult(tag, stringCode, stringDescription);
                }
                break;
            case "dialog_gasto_tipo":
                fragment = (ExpenseFragment) getSupportFragmentManager().findFragmentByTag("gastos_gasto");
                if (fragment != null) {
                    fragment.onDialogResult(tag, stringCode, stringDescription);
                }
                break;
        }

    }

    @Override
    public void onFragmentInteraction(Bundle args) {

        String idFragment;
        String actionFragment;

        // Both GASTOS_FRAGMENT and GASTOS_ACCION must be present; a bundle missing either one is
        // ignored.
        idFragment = args.getString("GASTOS_FRAGMENT");
        actionFragment = args.getString("GASTOS_ACCION");

        if (idFragment != null && actionFragment != null) {

            switch (idFragment) {
                case "gastos_lista":

                    Intent intent;
                    switch (actionFragment) {
                        case "gasto_consultar":

                            // The three ints identify the expense to open. Missing values default
                            // to 0 and are passed on as they are.
                            int ejercicio = args.getInt("GASTOS_EJERCICIO", 0);
                            int canal = args.getInt("GASTOS_CANAL", 0);
                            int autonumerico = args.getInt("GASTOS_AUTONUM", 0);

                            intent = new Intent(this, ActGasto.class);
                            intent.putExtra("gasto_accion", "gasto_consultar");
                            intent.putExtra("gasto_ejercicio", ejercicio);
                            intent.putExtra("gasto_canal", canal);
                            intent.putExtra("gasto_autonum", autonumerico);

                            // Launching through activityLauncher means that returning from
                            // ActGasto reloads the list in the callback registered in onCreate.
                            activityLauncher.launch(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            break;

                        case "gasto_crear":
                            intent = new Intent(this, ActGasto.class);
                            intent.putExtra("gasto_accion", "gasto_crear");
                            activityLauncher.launch(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            break;

                        case "gasto_scroll":
                            if (showFab) {
                                // sentido is the scroll direction reported by the list: a positive
                                // value shows the button, and zero or a negative value hides it.
                                // When showFab is false nothing changes, so scrolling never
                                // reveals a button that canShowFab ruled out.
                                int sentido = args.getInt("sentido");
                                if (sentido > 0) {
                                    if (!fabNuevo.isShown()) {
                                        fabNuevo.show();
                                    }
                                } else {
                                    if (fabNuevo.isShown()) {
                                        fabNuevo.hide();
                                    }
                                }
                            }
                            break;

                        case "gastos_filtros":
                            // Since the drawer is locked against swipes, this action is the only
                            // place in this code where it opens. GravityCompat.END picks the end
                            // edge for the current layout direction.
                            drawerLayout.openDrawer(GravityCompat.END);
                            break;

                    }
                    break;
                case "gastos_gasto":

                    switch (actionFragment) {
                        case "gasto_nuevo":
                            // A "gasto_nuevo" action from the expense fragment shows a newly
                            // created list, added to the back stack and animated.
                            showFragment("gastos_lista", null, true, true, true);
                            break;
                    }
                    break;
            }
        }

    }

    @Override
    public void onCancelled(String tag) {
        // No hacer nada
    }

    @Override
    public void onBackPressed() {

        // Cierra el menu desplegable de opciones
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {

            // An open filter drawer takes the first back press, so the user closes the panel
            // before leaving the screen.
            drawerLayout.closeDrawers();

        } else {

            // On the list, back closes the activity with a cancelled result. Any other value
            // restores the search and title, resets currentFragment to the list and lets super pop
            // the back stack.
            switch (currentFragment) {
                case "gastos_lista":
                    // Cierra la actividad devolviendo el control a la principal
                    closeWithResult();
                    break;
                default:
                    // Si se encuentra en una vista principal, siempre será el de lista
                    if (searchMenuItem != null) {
                        if (searchExpanded) {
                            // The search box reopens with the saved query. Passing false sets the
                            // text without submitting it.
                            searchMenuItem.expandActionView();
                            ((SearchView) searchMenuItem.getActionView()).setQuery(searchQuery, false);
                        }
                        searchMenuItem.setVisible(true);
                        actionBar.setTitle(getString(R.string.title_activity_act_gastos));
                    }
                    currentFragment = "gastos_lista";
                    if (showFab) {
                        fabNuevo.show();
                    }

                    super.onBackPressed();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent;

        super.onCreate(savedInstanceState);
        // Preferences come first because the locale, canShowFab and the filter restore all read
        // them.
        preferences = AppSettings.getInstance(getApplicationContext());
        // Necesario para poder reescribir el locale de la app si fuese necesario
        LocaleUtils.applyLocale(this, preferences);

        // When ScreenTools reports size class 21, the activity is held to portrait and its
        // reverse, following the sensor.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_gastos);
        // The database facade must exist before canShowFab runs, because in routes mode that
        // method looks up the current period.
        database = DatabaseFacade.getInstance(this);

        fabNuevo = (FloatingActionButton) findViewById(R.id.fabGastosNuevo);
        // The floating button starts ActGasto in create mode through activityLauncher, the same
        // way as the list's "gasto_crear" action.
        fabNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                intent = new Intent(ActGastos.this, ActGasto.class);
                intent.putExtra("gasto_accion", "gasto_crear");
                activityLauncher.launch(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        // showFab is computed once per creation, so a permission or period change while the screen
        // is open takes effect only when the activity is created again.
        showFab = canShowFab();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        syncReceiver = new GpsSyncReceiver();

        // Obtiene las preferencias de usuario
        filterBundle = new Bundle();
        // On recreation the saved state is used instead of preferences, so filters edited in this
        // session survive a configuration change even when remembering is off.
        if (savedInstanceState != null) {

            // Carga las variables de instancia
            currentFragment = savedInstanceState.getString("frg_actual");
            // firstLoad was saved as false after the first load, so a recreated activity does not
            // add the list again. The fragment manager restores the fragment it already had.
            firstLoad = savedInstanceState.getBoolean("primera_carga");
            ordenDesde = savedInstanceState.getString("orden_desde");
            searchQuery = savedInstanceState.getString("texto_busqueda");
            // A non-empty saved query marks the search as expanded, so onCreateOptionsMenu reopens
            // the box with that text.
            if (searchQuery != null && !searchQuery.equals("")) {
                searchExpanded = true;
            }

            // Carga los filtros del panel
            filterBundle.putString("FILTRAR_TIPO", savedInstanceState.getString("FILTRAR_TIPO", null));
            // Missing or null saved values fall back to no type, the "1anyo" option and dates of
            // 0.
            filterBundle.putString("FILTRAR_FECHA_TIPO", savedInstanceState.getString("FILTRAR_FECHA_TIPO", "1anyo"));
            filterBundle.putLong("FILTRAR_FECHA_DESDE", savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0));
            filterBundle.putLong("FILTRAR_FECHA_HASTA", savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0));

        } else {
            // Intenta obtener información si viene de una Inicicación
            intent = getIntent();
            if (intent != null) {
                // ORDEN_DESDE is read from the launching intent only on a fresh start. After that
                // it travels through saved state.
                ordenDesde = intent.getStringExtra("ORDEN_DESDE");
            }
            // Carga los valores del FragmentList desde las preferencias de usuario
            currentFragment = "gastos_lista";

            // With remembering on, the saved option is restored. For "especifica" the saved from
            // and to dates are used as they are; for any other option the range is computed again
            // by DateUtils.buildDateRangeBundle each time the screen opens.
            if (preferences.isFilterRemember()) {
                filterBundle.putString("FILTRAR_TIPO", preferences.getExpensesType());
                filterBundle.putString("FILTRAR_FECHA_TIPO", preferences.getExpensesDateType());

                if (preferences.getExpensesDateType() != null && preferences.getExpensesDateType().equals("especifica")) {
                    filterBundle.putLong("FILTRAR_FECHA_DESDE", preferences.getExpensesFromDate());
                    filterBundle.putLong("FILTRAR_FECHA_HASTA", preferences.getExpensesToDate());
                } else {
                    Bundle fechas;
                    fechas = DateUtils.buildDateRangeBundle(preferences.getExpensesDateType());

                    filterBundle.putLong("FILTRAR_FECHA_DESDE", fechas.getLong("FECHA_DESDE"));
                    filterBundle.putLong("FILTRAR_FECHA_HASTA", fechas.getLong("FECHA_HASTA"));
                }

            } else {
                // Without remembering, every fresh start uses the "1anyo" option and its computed
                // range.
                filterBundle.putString("FILTRAR_FECHA_TIPO", "1anyo");
                Bundle fechas;
                fechas = DateUtils.buildDateRangeBundle("1anyo");

                filterBundle.putLong("FILTRAR_FECHA_DESDE", fechas.getLong("FECHA_DESDE"));
                filterBundle.putLong("FILTRAR_FECHA_HASTA", fechas.getLong("FECHA_HASTA"));

            }
        }

        // On a first load the list gets filterBundle as its arguments. This depends on fabNuevo
        // and showFab, which are set above.
        if (firstLoad) {
            switch (currentFragment) {
                case "gastos_gasto":
                    showFragment("gastos_gasto", null, true, true, false);
                    break;
                case "gastos_lista":
                    showFragment("gastos_lista", filterBundle, true, true, false);
                    break;
            }
            firstLoad = false;
        }

        // Button visibility is settled here for both fresh and recreated starts, since
        // showFragment is skipped on recreation.
        if (showFab && currentFragment.equals("gastos_lista")) {
            fabNuevo.show();
        } else {
            fabNuevo.hide();
        }

        // registerForActivityResult must be called before the activity is started, which is why it
        // sits in onCreate. Every ActGasto launch, whether consult or create, returns here and
        // reloads the whole list regardless of the result code.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {

                        ExpensesListFragment gastosList;

                        // Al volver de ActGasto se actualiza la lista
                        gastosList = (ExpensesListFragment) getSupportFragmentManager().findFragmentByTag("gastos_lista");
                        if (gastosList != null) {
                            gastosList.reloadAll();
                        }

                    }
                });

        // Se inicializa el drawer layout de filtrado de gastos
        setupFilterMenu();

        // Configura la barra de acción
        actionBar = getSupportActionBar();
        // The up arrow goes to onBackPressed through onOptionsItemSelected, so it follows the same
        // drawer and back-stack rules as the back key.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        SearchView searchView;

        getMenuInflater().inflate(R.menu.menu_gastos, menu);

        // The item is kept in a field because showFragment and onBackPressed change its visibility
        // and expansion.
        searchMenuItem = menu.findItem(R.id.opc_gastos_buscar);
        searchView = (SearchView) searchMenuItem.getActionView();

        // From API 24 fromHtml takes a flags argument, while earlier versions only have the
        // one-argument form. Both give the hint the colour set in the font tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>"
                    + getString(R.string.hint_buscar_gasto) + "</font>", Html.FROM_HTML_MODE_LEGACY));

        } else {
            searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>"
                    + getString(R.string.hint_buscar_gasto) + "</font>"));

        }
        // Integer.MAX_VALUE removes the SearchView's default width limit, so the expanded box can
        // fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // After recreation with an open search, the box is reopened with the saved query and
        // submitted. The listeners below are attached afterwards, so this restore does not call
        // them.
        if (searchQuery != null && searchExpanded) {
            searchMenuItem.expandActionView();
            searchView.setQuery(searchQuery, true);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {

                ExpensesListFragment listFragment;

                // Text changes reach the list only while it is the current fragment. searchQuery
                // is updated only when the list exists, and onSaveInstanceState keeps that value.
                if (currentFragment.equals("gastos_lista")) {
                    listFragment = (ExpensesListFragment) getSupportFragmentManager().findFragmentByTag("gastos_lista");
                    if (listFragment != null) {
                        searchQuery = query;
                        listFragment.onQueryTextChange(query);
                    }
                }

                // Returning false lets the SearchView carry on with its default handling after the
                // list has been notified.
                return false;

            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                ExpensesListFragment listFragment;

                if (currentFragment.equals("gastos_lista")) {
                    listFragment = (ExpensesListFragment) getSupportFragmentManager().findFragmentByTag("gastos_lista");
                    if (listFragment != null) {
                        searchQuery = query;
                        listFragment.onQueryTextSubmit(query);
                    }
                }

                return false;

            }

        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                ExpensesListFragment listFragment;

                // On recreation searchExpanded is rebuilt from whether searchQuery is non-empty.
                // setFilterPending tells the list whether a search is open.
                searchExpanded = true;

                listFragment = (ExpensesListFragment) getSupportFragmentManager().findFragmentByTag("gastos_lista");
                if (listFragment != null) {
                    listFragment.setFilterPending(searchExpanded);
                }

                // Returning true lets the item expand; returning false would keep it collapsed.
                return true;

            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                ExpensesListFragment listFragment;

                searchExpanded = false;
                // Si retrocede, se vuelve a cargar la lista y refrescarla si fuera necesario
                listFragment = (ExpensesListFragment) getSupportFragmentManager().findFragmentByTag("gastos_lista");
                if (listFragment != null) {
                    listFragment.setFilterPending(searchExpanded);
                    // After collapsing, the list is handed an empty query, just as if the text had
                    // been deleted.
                    listFragment.onQueryTextChange("");
                }

                return true;

            }
        });

        return true;

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        DatePickerHelper diaDesdeDialog;
        DatePickerHelper diaHastaDialog;

        int itemId = item.getItemId();

        if (itemId == R.id.menu_gastos_filtro_fecha_especifica_desde) { // Mostrar DatePicker al seleccionar Fecha desde.
            Calendar fechaActual = Calendar.getInstance();

            // The picker opens on the remembered from date when remembering is on and a value is
            // stored. Otherwise it opens on the bundle's from date when that is non-zero, and
            // otherwise on today.
            if (preferences.isFilterRemember() && preferences.getExpensesFromDate() != 0) {
                fechaActual.setTimeInMillis(preferences.getExpensesFromDate());
            } else if (filterBundle != null && filterBundle.getLong("FILTRAR_FECHA_DESDE", 0) != 0) {
                fechaActual.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_DESDE", Calendar.getInstance().getTimeInMillis()));
            }

            diaDesdeDialog = new DatePickerHelper(null,
                    fechaActual,
                    true,
                    getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_desde");

            diaDesdeDialog.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(String tag, Calendar fechaSeleccionada) {

                    // The chosen day is set to 00:00:00.000 so the range starts at the beginning
                    // of that day. setFromDate stores it and refreshFilters pushes it; with
                    // "especifica" selected, the picked date is kept rather than computed again.
                    fechaSeleccionada.set(Calendar.HOUR_OF_DAY, 0);
                    fechaSeleccionada.set(Calendar.MINUTE, 0);
                    fechaSeleccionada.set(Calendar.SECOND, 0);
                    fechaSeleccionada.set(Calendar.MILLISECOND, 0);

                    setFromDate(fechaSeleccionada);
                    refreshFilters();
                }

                @Override
                public void onCancel(String tag) {
                    // DO nothing
                }
            });

            diaDesdeDialog.getPicker().show(getSupportFragmentManager(), "dialog_fecha_desde");

        } else if (itemId == R.id.menu_gastos_filtro_fecha_especifica_hasta) {
            // Mostrar DatePicker al seleccionar Fecha hasta.
            Calendar fechaActualHasta = Calendar.getInstance();

            // The to picker applies the same priority: remembered to date, then a non-zero bundle
            // value, then today.
            if (preferences.isFilterRemember() && preferences.getExpensesToDate() != 0) {
                fechaActualHasta.setTimeInMillis(preferences.getExpensesToDate());
            } else if (filterBundle != null && filterBundle.getLong("FILTRAR_FECHA_HASTA", 0) != 0) {
                fechaActualHasta.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_HASTA", Calendar.getInstance().getTimeInMillis()));
            }

            diaHastaDialog = new DatePickerHelper(null,
                    fechaActualHasta,
                    true,
                    getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_hasta");

            diaHastaDialog.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(String tag, Calendar fechaSeleccionada) {

                    // The end is pushed to 23:59:59.999 so that expenses from any moment of the
                    // chosen day are included.
                    fechaSeleccionada.set(Calendar.HOUR_OF_DAY, 23);
                    fechaSeleccionada.set(Calendar.MINUTE, 59);
                    fechaSeleccionada.set(Calendar.SECOND, 59);
                    fechaSeleccionada.set(Calendar.MILLISECOND, 999);

                    setToDate(fechaSeleccionada);
                    refreshFilters();

                }

                @Override
                public void onCancel(String tag) {
                    // DO nothing
                }
            });

            diaHastaDialog.getPicker().show(getSupportFragmentManager(), "dialog_fecha_hasta");

        }

        // Returning false leaves the click unconsumed, so the menu's normal handling continues
        // after the picker is shown.
        return false;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow, android.R.id.home, is treated as a back press.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering removes the receiver from both filters registered in onResume, so no local
        // broadcast reaches the activity while it is paused.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {

        IntentFilter filterRegistration;
        IntentFilter filterGps;

        super.onResume();
        // Registro de receptores de mensajes locales
        // Receptor de información de sincronización
        filterRegistration = new IntentFilter("es.brasalor.mobile.sincronizacion");
        // The added category does not reject intents without categories, since a filter only
        // requires each category of the intent to be listed in it.
        filterRegistration.addCategory(Intent.CATEGORY_DEFAULT);
        // Receptor de información de gps
        filterGps = new IntentFilter("es.brasalor.mobile.service.gps");

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filterRegistration);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filterGps);

        // Se desbloquea, si procediera, la sincronización
        SyncFunctions.unlockSync();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Guarda las variables de instancia
        outState.putString("frg_actual", currentFragment);
        // These keys match the ones onCreate reads ("frg_actual", "primera_carga", "orden_desde",
        // "texto_busqueda" and the four filter keys), so renaming either side breaks the restore.
        outState.putBoolean("primera_carga", firstLoad);
        outState.putString("orden_desde", ordenDesde);
        outState.putString("texto_busqueda", searchQuery);

        // Guarda los filtros del panel de opciones
        if (filterBundle != null) {
            // Only the four filter entries are copied out of filterBundle, as 0 or null when
            // absent. onCreate rebuilds the bundle from them.
            outState.putLong("FILTRAR_FECHA_DESDE", filterBundle.getLong("FILTRAR_FECHA_DESDE", 0));
            outState.putLong("FILTRAR_FECHA_HASTA", filterBundle.getLong("FILTRAR_FECHA_HASTA", 0));
            outState.putString("FILTRAR_FECHA_TIPO", filterBundle.getString("FILTRAR_FECHA_TIPO", null));
            outState.putString("FILTRAR_TIPO", filterBundle.getString("FILTRAR_TIPO", null));
        }

    }

    // Clases

    /**
     * {@link BroadcastReceiver} utilizado para recibir los mensajes locales de sincronización
     * y de localización.
     */
    private class GpsSyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;

            // Intents without an action are ignored. The two actions registered in onResume are
            // handled on separate branches.
            action = intent.getAction();
            if (action != null) {
                if (action.equals("es.brasalor.mobile.sincronizacion")) {
                    // Al finalizar la sincronización se recarga la lista
                    if (intent.getBooleanExtra("fin_sincronizar", false)) {

                        ExpensesListFragment gastosList;

                        // Only a message flagged "fin_sincronizar" reloads the list; other sync
                        // messages are ignored here.
                        gastosList = (ExpensesListFragment) getSupportFragmentManager().findFragmentByTag("gastos_lista");

                        if (gastosList != null) {
                            gastosList.reloadAll();
                        }
                    }

                } else if (action.equals("es.brasalor.mobile.service.gps")) {
                    // Se recibe un mensaje del servicio relacionado con el proceso de obtención
                    // de información de localización
                    String task;
                    Exception e;
                    AppSettings preferences;

                    // The GPS service names its step in the "TASK" extra. A missing extra or an
                    // unknown task does nothing.
                    task = intent.getStringExtra("TASK");

                    if (task != null) {

                        // A fresh AppSettings instance is read into a local variable that hides
                        // the activity field of the same name.
                        preferences = AppSettings.getInstance(getApplicationContext());

                        switch (task) {
                            case "check_settings":
                                // Se ha realizado la comprobación de los parámetros (ajustes).
                                e = (Exception) intent.getSerializableExtra("exception");
                                // A non-null exception from the settings check is cast to
                                // ResolvableApiException, and its resolution is started with
                                // request code 1 unless the user turned location off in the app. A
                                // failing PendingIntent is only logged.
                                if (e != null) {
                                    if (!preferences.isLocationDisabledByUser()) {
                                        try {
                                            ((ResolvableApiException) e).startResolutionForResult(ActGastos.this, 1);

                                        } catch (IntentSender.SendIntentException err) {
                                            LogReporter.logInfo("ActGastos", "PendingIntent unable to execute request.");
                                        }
                                    }

                                } else {
                                    // Si el usuario no hubiera desactivado la localización
                                    if (!preferences.isLocationDisabledByUser()) {
                                        // With no exception, tracking starts unless the user
                                        // disabled location in the app.
                                        LocationTrackerManager.startLocationTracking(ActGastos.this);
                                    }
                                }
                                break;
                            case "enable_location":
                                // Se debe habilitar la utilización de la localización
                                if (!preferences.isAutoLocation()) {
                                    // Permission is requested only when isAutoLocation is
                                    // false.
                                    PermissionHelper.handlePermissionResult(8103, ActGastos.this);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }
}
