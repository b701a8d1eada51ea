/*
 * Hosts a two-page collections screen, with pending collections on page 0 and completed ones on
 * page 1; each page is a fragment fed from one shared filter Bundle. onCreate builds the filter
 * state from saved state, from the launching Intent or from remembered preferences. The user edits
 * it through a locked end-side drawer, radio dialogs, date pickers and a client picker, and
 * applyFilters pushes every change to both fragments. The fragments report their totals and row
 * actions back through onFragmentInteraction, which updates the amount bar or opens the detail
 * screen. Sort field and direction live in AppSettings, and a local sync broadcast makes both
 * fragments refresh.
 */
package es.brasalor.mobile.features.charges.ui;

import app.clients.Client;
import app.cobros.ui.CompletedCollectionsFragment;
import app.cobros.ui.PendingCollectionsFragment;
import app.database.DatabaseFacade;
import app.dialog.DatePickerHelper;
import app.dialog.RadioSelectionDialog;
import app.printer2.CollectionType;
import app.listener.FragmentInteractionListener;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.service.sync.SyncFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Implements three callbacks: messages from the fragments, clicks on the two specific-date menu
 * rows, and results from every RadioSelectionDialog shown here, which it tells apart by the dialog
 * tag.
 */
public class ActCobros extends AppCompatActivity implements
        FragmentInteractionListener,
        MenuItem.OnMenuItemClickListener,
        RadioSelectionDialog.RadioListener {

    /**
     * Last totals reported by each fragment through a cobro_loaded message. They survive
     * recreation via saved state, so the amount bar can be redrawn on a page change before the
     * fragments report again.
     */
    private double pendingTotal = 0;
    private double doneTotal = 0;
    /**
     * Selected page, 0 for pending and 1 for completed. It decides which total is shown and which
     * rule updateFilterIcon applies, and it is set in onPageSelected.
     */
    private int currentPage;
    /**
     * Only carried through saved state; nothing in this class reads it to draw the screen.
     */
    private String importeMessage;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Single source of filter state shared by the drawer, the dialogs and both fragments.
     * FILTRAR_TIPO is a char where '*' means any type. FILTRAR_POBLACION is a string where null
     * means any town. FILTRAR_CLIENTE is an int where 0 means no client. FILTRAR_FECHA_TIPO is the
     * date preset name, and FILTRAR_FECHA_DESDE and FILTRAR_FECHA_HASTA hold the range in epoch
     * millis.
     */
    private Bundle filterBundle;
    /**
     * Filled on background threads by loadTipos and loadPoblaciones, which each swap in a whole
     * new list. Until a thread finishes, its dialog iterates the empty initial list.
     */
    private List<CollectionType> tipos = new ArrayList<>();
    private List<String> poblaciones = new ArrayList<>();
    private TextView ordenarView, importeView, seleccionadosView;
    private AppSettings prefs;
    private DatabaseFacade dbHelper;
    private SyncReceiver syncReceiver;
    /**
     * Toolbar filter option. It stays null until onCreateOptionsMenu runs, which is why
     * updateFilterIcon checks it before use.
     */
    private MenuItem filterMenuItem;
    /**
     * Both are registered in onCreate. The first returns the chosen client for the client filter;
     * the second reloads both pages when the detail screen returns.
     */
    private ActivityResultLauncher<Intent> clienteLauncher, cobroLauncher;

    /**
     * Registered on the local broadcast manager only between onResume and onPause. Only an intent
     * with the sync action and fin_sincronizar set to true triggers a refresh; intents where that
     * extra is absent or false are ignored.
     */
    private class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("es.brasalor.mobile.sincronizacion")) {
                    if (intent.getBooleanExtra("fin_sincronizar", false)) {
                        refreshFragments();
                    }
                }
            }
        }
    }

    /**
     * f0 and f1 are the tags FragmentStateAdapter gives the fragments at positions 0 and 1,
     * because the item id is the position by default. A page that has not been created yet returns
     * null and is skipped, so a refresh reaches only existing fragments.
     */
    private void refreshFragments() {
        PendingCollectionsFragment pf = (PendingCollectionsFragment) getSupportFragmentManager()
                .findFragmentByTag("f0");
        if (pf != null) {
            pf.refresh();
        }
        CompletedCollectionsFragment rf = (CompletedCollectionsFragment) getSupportFragmentManager()
                .findFragmentByTag("f1");
        if (rf != null) {
            rf.refresh();
        }
    }

    /**
     * Actualiza el icono de filtro de la toolbar: ic_action_filtrar si solo
     * está el filtro por defecto ("1anyo" sin otros filtros) e
     * ic_action_filtrar_selected si hay otros filtros activos.
     */
    private void updateFilterIcon() {
        // Page 0 ignores the type filter, because its drawer item is hidden there; page 1 also
        // requires FILTRAR_TIPO to be '*'. Example: preset 1anyo, no client, no town and type 'X'
        // shows the plain icon on page 0 but the selected icon on page 1. A missing
        // FILTRAR_FECHA_TIPO always counts as filtered.
        int codCliente = filterBundle.getInt("FILTRAR_CLIENTE", 0);
        String poblacion = filterBundle.getString("FILTRAR_POBLACION");
        String filtroFecha = filterBundle.getString("FILTRAR_FECHA_TIPO");
        if (filterMenuItem != null) {
            if (currentPage == 0) {
                boolean sinFiltros = filtroFecha != null && filtroFecha.equals("1anyo")
                        && codCliente == 0
                        && (poblacion == null || poblacion.isEmpty());
                filterMenuItem.setIcon(sinFiltros
                        ? ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar)
                        : ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar_selected));
            } else if (currentPage == 1) {
                char tipo = filterBundle.getChar("FILTRAR_TIPO", '*');
                boolean sinFiltros = filtroFecha != null && filtroFecha.equals("1anyo")
                        && codCliente == 0 && tipo == '*'
                        && (poblacion == null || poblacion.isEmpty());
                filterMenuItem.setIcon(sinFiltros
                        ? ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar)
                        : ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar_selected));
            }
        }
    }

    /**
     * Builds the drawer once from filterBundle. Each item's label shows its current value, a tap
     * opens its picker, and a long press clears just that filter. The seven date radio buttons are
     * wired to behave as one exclusive group.
     */
    private void setupFilterMenu() {
        drawerLayout = findViewById(R.id.lytCobrosDrawer);
        // Locked closed, so the drawer cannot be swiped open. It opens only from the toolbar
        // filter option through openDrawer, which the lock mode still allows the app to call.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationView = findViewById(R.id.nvCobrosFiltro);
        Menu mMenu = navigationView.getMenu();
        // Both loaders start their own threads and return at once. The type and town lists may
        // therefore still be empty when the user first taps those items.
        loadTiposInBackground();
        loadPoblacionesInBackground();
        View header = navigationView.getHeaderView(0);
        if (header != null) {
            header.findViewById(R.id.btnNavigationOk)
                    .setOnClickListener(v -> drawerLayout.closeDrawers());
            // Reset restores the defaults: any type, any town, no client and the 1anyo preset.
            // Checking the 1anyo button fires its listener only if it was not already checked. The
            // explicit applyFilters call covers the case where it already was, so the labels and
            // fragments refresh either way.
            header.findViewById(R.id.btnNavigationReset)
                    .setOnClickListener(v -> {
                        filterBundle.putChar("FILTRAR_TIPO", '*');
                        filterBundle.putString("FILTRAR_POBLACION", null);
                        filterBundle.putInt("FILTRAR_CLIENTE", 0);
                        filterBundle.putString("FILTRAR_FECHA_TIPO", "1anyo");
                        RadioButton rbfiltro = (RadioButton) mMenu
                                .findItem(R.id.menu_cobros_filtro_fecha_1anyo)
                                .getActionView();
                        rbfiltro.setChecked(true);
                        applyFilters();
                    });
        }
        // For the type label, '*' shows the all-values text. Any other code is looked up in the
        // database; if the lookup returns null, the label keeps the text the layout gave it.
        MenuItem filtro = mMenu.findItem(R.id.menu_cobros_filtro_tipo);
        TextView tvTipo = (TextView) filtro.getActionView();
        if (tvTipo != null) {
            char tipo = filterBundle.getChar("FILTRAR_TIPO", '*');
            if (tipo != '*') {
                dbHelper.open();
                CollectionType tTipo = dbHelper.findCode(tipo);
                dbHelper.close();
                if (tTipo != null)
                    tvTipo.setText(tTipo.getPattern());
            } else
                tvTipo.setText(getString(R.string.valor_todos));
            // Returning false lets the menu continue its normal click handling after the dialog is
            // shown.
            filtro.setOnMenuItemClickListener(item -> {
                showTipoDialog();
                return false;
            });
            tvTipo.setOnClickListener(view -> showTipoDialog());
            // A long press clears only the type filter and reapplies, leaving the other filters
            // untouched. Returning true consumes the press so no click follows it.
            tvTipo.setOnLongClickListener(view -> {
                filterBundle.putChar("FILTRAR_TIPO", '*');
                applyFilters();
                return Boolean.TRUE;
            });
        }
        MenuItem filtroPoblacion = mMenu.findItem(R.id.menu_cobros_filtro_poblacion);
        TextView tvPoblacion = (TextView) filtroPoblacion.getActionView();
        if (tvPoblacion != null) {
            // The town label mirrors the stored value, with null meaning every town.
            String poblacion = filterBundle.getString("FILTRAR_POBLACION", null);
            if (poblacion != null)
                tvPoblacion.setText(poblacion);
            else
                tvPoblacion.setText(getString(R.string.valor_todos));
            filtroPoblacion.setOnMenuItemClickListener(item -> {
                showPoblacionDialog();
                return false;
            });
            tvPoblacion.setOnClickListener(view -> showPoblacionDialog());
            // A long press sets the town to null, the same value the all entry of the town dialog
            // returns.
            tvPoblacion.setOnLongClickListener(view -> {
                filterBundle.putString("FILTRAR_POBLACION", null);
                applyFilters();
                return Boolean.TRUE;
            });
        }
        MenuItem filtroCliente = mMenu.findItem(R.id.menu_cobros_filtro_cliente);
        TextView tvCliente = (TextView) filtroCliente.getActionView();
        if (tvCliente != null) {
            // The client filter stores only a code; the name is fetched from the database just for
            // display. An unknown code leaves the label as it was.
            int codCliente = filterBundle.getInt("FILTRAR_CLIENTE", 0);
            if (codCliente != 0) {
                dbHelper.open();
                Client client = dbHelper.findAccount(codCliente);
                if (client != null)
                    tvCliente.setText(client.getName());
                dbHelper.close();
            } else
                tvCliente.setText(getString(R.string.valor_ninguno));
            // Opens the client list with accion set to devolver so that it returns a selection.
            // The chosen code comes back through clienteLauncher, which writes FILTRAR_CLIENTE and
            // reapplies.
            tvCliente.setOnClickListener(view -> {
                Intent i = new Intent(ActCobros.this, ActClientes.class);
                i.putExtra("accion", "devolver");
                i.putExtra("requestCode", 871);
                clienteLauncher.launch(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            });
            // A long press resets FILTRAR_CLIENTE to 0, the value every check in this class treats
            // as no client.
            tvCliente.setOnLongClickListener(view -> {
                filterBundle.putInt("FILTRAR_CLIENTE", 0);
                applyFilters();
                return Boolean.TRUE;
            });
        }
        // The date preset defaults to 1anyo when absent. Each radio button is checked to match it
        // before its listener is attached, so restoring the state here triggers neither
        // applyFilters nor a date reset.
        String fechaFiltro = filterBundle.getString("FILTRAR_FECHA_TIPO",
                "1anyo");
        RadioButton rbTodos = (RadioButton) mMenu
                .findItem(R.id.menu_cobros_filtro_fecha_todos).getActionView();
        if (rbTodos != null) {
            if (fechaFiltro != null && fechaFiltro.equals("todos")) {
                rbTodos.setChecked(true);
            }
            // The seven date buttons are separate action views, so each listener unchecks the
            // other six itself. Unchecking calls their listeners with isChecked false, which do
            // nothing. Only the newly checked button therefore writes its preset, hides the
            // specific-date rows and reapplies. Every preset below follows this same pattern.
            rbTodos.setOnCheckedChangeListener(
                    (compoundButton, isChecked) -> {
                        if (isChecked) {
                            RadioButton rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_hoy)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_30dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_90dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_1anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_2anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_especifica)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            filterBundle.putString("FILTRAR_FECHA_TIPO", "todos");
                            // Order matters here. hideSpecificDates resets the custom range to the
                            // current-year default in both the bundle and prefs. applyFilters then
                            // overwrites the bundle dates with the range built for the chosen
                            // preset, while prefs keep the default custom range.
                            hideSpecificDates();
                            applyFilters();
                        }
                    });
        }

        RadioButton rbHoy = (RadioButton) mMenu
                .findItem(R.id.menu_cobros_filtro_fecha_hoy).getActionView();
        if (rbHoy != null) {
            if (fechaFiltro != null && fechaFiltro.equals("hoy")) {
                rbHoy.setChecked(true);
            }
            rbHoy.setOnCheckedChangeListener(
                    (compoundButton, isChecked) -> {
                        if (isChecked) {
                            RadioButton rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_todos)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_30dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_90dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_1anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_2anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_especifica)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            filterBundle.putString("FILTRAR_FECHA_TIPO", "hoy");
                            hideSpecificDates();
                            applyFilters();
                        }
                    });
        }

        RadioButton rb30dias = (RadioButton) mMenu
                .findItem(R.id.menu_cobros_filtro_fecha_30dias).getActionView();
        if (rb30dias != null) {
            if (fechaFiltro != null && fechaFiltro.equals("30dias")) {
                rb30dias.setChecked(true);
            }
            rb30dias.setOnCheckedChangeListener(
                    (compoundButton, isChecked) -> {
                        if (isChecked) {
                            RadioButton rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_todos)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_hoy)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_90dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_1anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_2anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_especifica)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            filterBundle.putString("FILTRAR_FECHA_TIPO", "30dias");
                            hideSpecificDates();
                            applyFilters();
                        }
                    });
        }

        RadioButton rb90dias = (RadioButton) mMenu
                .findItem(R.id.menu_cobros_filtro_fecha_90dias).getActionView();
        if (rb90dias != null) {
            if (fechaFiltro != null && fechaFiltro.equals("90dias")) {
                rb90dias.setChecked(true);
            }
            rb90dias.setOnCheckedChangeListener(
                    (compoundButton, isChecked) -> {
                        if (isChecked) {
                            RadioButton rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_todos)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_hoy)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_30dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_1anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_2anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_especifica)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            filterBundle.putString("FILTRAR_FECHA_TIPO", "90dias");
                            hideSpecificDates();
                            applyFilters();
                        }
                    });
        }

        // The 1anyo item is titled with the current calendar year and 2anyo with the previous one.
        // If the current year is Y, the titles show Y and Y-1.
        MenuItem miAnyo1 = mMenu.findItem(R.id.menu_cobros_filtro_fecha_1anyo);
        miAnyo1.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo),
                Calendar.getInstance().get(Calendar.YEAR)));
        RadioButton rbAnyo1 = (RadioButton) miAnyo1.getActionView();
        if (rbAnyo1 != null) {
            if (fechaFiltro != null && fechaFiltro.equals("1anyo")) {
                rbAnyo1.setChecked(true);
            }
            rbAnyo1.setOnCheckedChangeListener(
                    (compoundButton, isChecked) -> {
                        if (isChecked) {
                            RadioButton rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_todos)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_hoy)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_30dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_90dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_2anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_especifica)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            filterBundle.putString("FILTRAR_FECHA_TIPO", "1anyo");
                            hideSpecificDates();
                            applyFilters();
                        }
                    });
        }

        MenuItem miAnyo2 = mMenu.findItem(R.id.menu_cobros_filtro_fecha_2anyo);
        miAnyo2.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo),
                Calendar.getInstance().get(Calendar.YEAR) - 1));
        RadioButton rbAnyo2 = (RadioButton) miAnyo2.getActionView();
        if (rbAnyo2 != null) {
            if (fechaFiltro != null && fechaFiltro.equals("2anyo")) {
                rbAnyo2.setChecked(true);
            }
            rbAnyo2.setOnCheckedChangeListener(
                    (compoundButton, isChecked) -> {
                        if (isChecked) {
                            RadioButton rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_todos)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_hoy)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_30dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_90dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_1anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_especifica)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            filterBundle.putString("FILTRAR_FECHA_TIPO", "2anyo");
                            hideSpecificDates();
                            applyFilters();
                        }
                    });
        }

        RadioButton rbEspecifica = (RadioButton) mMenu
                .findItem(R.id.menu_cobros_filtro_fecha_especifica)
                .getActionView();
        if (rbEspecifica != null) {
            // When the saved preset is especifica, the from and to rows are shown and filled
            // before the button is checked. The stored range is therefore displayed without going
            // through the listener.
            if (fechaFiltro != null && fechaFiltro.equals("especifica")) {
                initDateFilters();
                rbEspecifica.setChecked(true);
            }
            rbEspecifica.setOnCheckedChangeListener(
                    (compoundButton, isChecked) -> {
                        if (isChecked) {
                            RadioButton rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_todos)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_hoy)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_30dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_90dias)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_1anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            rbFiltro = (RadioButton) mMenu
                                    .findItem(R.id.menu_cobros_filtro_fecha_2anyo)
                                    .getActionView();
                            rbFiltro.setChecked(false);
                            // Choosing especifica first resets the range to 1 January 00:00:00.000
                            // of this year through today 23:59:59.999, writing both the bundle and
                            // prefs. initDateFilters then shows the rows and reads that range
                            // back. applyFilters keeps the range because the preset is especifica.
                            filterBundle.putString("FILTRAR_FECHA_TIPO", "especifica");
                            resetDateRangeDefaults();
                            initDateFilters();
                            applyFilters();
                        }
                    });
        }
    }

    /**
     * Shows the from and to rows and decides their dates. For each end, a remembered non-zero date
     * in prefs wins when remembering is on; otherwise the value already in filterBundle is used.
     * Both ends then go through applyFromDate and applyToDate, which write them back to the bundle
     * and prefs and update the labels.
     */
    private void initDateFilters() {
        Menu mMenu = navigationView.getMenu();
        MenuItem miDesde = mMenu.findItem(R.id.menu_cobros_filtro_fecha_especifica_desde);
        miDesde.setVisible(true);
        MenuItem miHasta = mMenu.findItem(R.id.menu_cobros_filtro_fecha_especifica_hasta);
        miHasta.setVisible(true);
        Calendar fechaDesde = Calendar.getInstance();
        Calendar fechaHasta = Calendar.getInstance();
        if (prefs.isFilterRemember() && prefs.getPaymentsFromDate() != 0) {
            filterBundle.putLong("FILTRAR_FECHA_DESDE", prefs.getPaymentsFromDate());
            fechaDesde.setTimeInMillis(prefs.getPaymentsFromDate());
        } else {
            // Builds 1 January 00:00:00.000 of the current year. If the bundle already holds
            // exactly that instant it is kept; otherwise the bundle's own start replaces it. In
            // both cases the bundle's value is what reaches applyFromDate.
            fechaDesde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            fechaDesde.set(Calendar.MONTH, Calendar.JANUARY);
            fechaDesde.set(Calendar.DAY_OF_MONTH, 1);
            fechaDesde.set(Calendar.HOUR_OF_DAY, 0);
            fechaDesde.set(Calendar.MINUTE, 0);
            fechaDesde.set(Calendar.SECOND, 0);
            fechaDesde.set(Calendar.MILLISECOND, 0);
            if (filterBundle.getLong("FILTRAR_FECHA_DESDE") == fechaDesde.getTimeInMillis())
                filterBundle.putLong("FILTRAR_FECHA_DESDE", fechaDesde.getTimeInMillis());
            else
                fechaDesde.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_DESDE"));
        }
        if (prefs.isFilterRemember() && prefs.getPaymentsToDate() != 0) {
            filterBundle.putLong("FILTRAR_FECHA_HASTA", prefs.getPaymentsToDate());
            fechaHasta.setTimeInMillis(prefs.getPaymentsToDate());
        } else {
            // Builds the end of today, 23:59:59.999, and compares it against FILTRAR_FECHA_HASTA
            // the same way, so the bundle's value is the one applied.
            fechaHasta.set(Calendar.HOUR_OF_DAY, 23);
            fechaHasta.set(Calendar.MINUTE, 59);
            fechaHasta.set(Calendar.SECOND, 59);
            fechaHasta.set(Calendar.MILLISECOND, 999);
            if (filterBundle.getLong("FILTRAR_FECHA_HASTA") == fechaHasta.getTimeInMillis())
                filterBundle.putLong("FILTRAR_FECHA_HASTA", fechaHasta.getTimeInMillis());
            else
                fechaHasta.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_HASTA"));
        }
        applyFromDate(fechaDesde);
        applyToDate(fechaHasta);
        // The activity itself handles clicks on both rows in onMenuItemClick, which opens the date
        // picker.
        miDesde.setOnMenuItemClickListener(this);
        miHasta.setOnMenuItemClickListener(this);
    }

    /**
     * Writes one instant to three places: the bundle the fragments read, the remembered preference
     * and the visible label. Callers set the time of day first, 00:00:00.000 for the start.
     */
    private void applyFromDate(Calendar fechaDesde) {
        Menu mMenu = navigationView.getMenu();
        MenuItem miDesde = mMenu.findItem(R.id.menu_cobros_filtro_fecha_especifica_desde);
        TextView tvDesde = (TextView) miDesde.getActionView();
        filterBundle.putLong("FILTRAR_FECHA_DESDE", fechaDesde.getTimeInMillis());
        // The date is stored in prefs even when remembering is off. Every read of it in this class
        // checks isFilterRemember first, so it only matters when that flag is on.
        prefs.setPaymentsFromDate(fechaDesde.getTimeInMillis());
        prefs.resetPreferences();
        tvDesde.setText(DateUtils.formatNumericDate(fechaDesde, false, true, true));
    }

    /**
     * Counterpart for the end date. Callers set the time to 23:59:59.999 first, so the whole last
     * day falls inside the range.
     */
    private void applyToDate(Calendar fechaHasta) {
        Menu mMenu = navigationView.getMenu();
        MenuItem miHasta = mMenu.findItem(R.id.menu_cobros_filtro_fecha_especifica_hasta);
        TextView tvHasta = (TextView) miHasta.getActionView();
        filterBundle.putLong("FILTRAR_FECHA_HASTA", fechaHasta.getTimeInMillis());
        prefs.setPaymentsToDate(fechaHasta.getTimeInMillis());
        prefs.resetPreferences();
        tvHasta.setText(DateUtils.formatNumericDate(fechaHasta, false, true, true));
    }

    /**
     * Hides the custom-range rows when a preset is chosen and resets the stored range to the
     * current-year default in the bundle, the prefs and the labels.
     */
    private void hideSpecificDates() {
        Menu mMenu = navigationView.getMenu();
        MenuItem miDesde = mMenu.findItem(R.id.menu_cobros_filtro_fecha_especifica_desde);
        miDesde.setVisible(false);
        MenuItem miHasta = mMenu.findItem(R.id.menu_cobros_filtro_fecha_especifica_hasta);
        miHasta.setVisible(false);
        resetDateRangeDefaults();
    }

    /**
     * Central step after any filter change. It refreshes the three drawer labels from
     * filterBundle, rebuilds the date range for presets, persists the filters when remembering is
     * on, then passes the same bundle to each existing fragment. It is guarded on filterBundle
     * because that is only created in onCreate.
     */
    private void applyFilters() {
        if (filterBundle != null) {
            Menu mMenu = navigationView.getMenu();
            // Missing keys read as the neutral values: '*' for type, null for town, 0 for client
            // and null for the preset.
            char tipo = filterBundle.getChar("FILTRAR_TIPO", '*');
            String poblacion = filterBundle.getString("FILTRAR_POBLACION", null);
            int codCliente = filterBundle.getInt("FILTRAR_CLIENTE", 0);
            String fechaFiltro = filterBundle.getString("FILTRAR_FECHA_TIPO", null);

            MenuItem filtro = mMenu.findItem(R.id.menu_cobros_filtro_tipo);
            TextView tvTipo = (TextView) filtro.getActionView();
            // Type and client labels are resolved through short open, lookup, close database
            // sessions on the calling thread.
            if (tipo == '*') {
                tvTipo.setText(getString(R.string.valor_todos));
            } else {
                dbHelper.open();
                CollectionType tTipo = dbHelper.findCode(tipo);
                dbHelper.close();
                if (tTipo != null)
                    tvTipo.setText(tTipo.getPattern());
            }

            MenuItem filtroPoblacion = mMenu.findItem(R.id.menu_cobros_filtro_poblacion);
            TextView tvPoblacion = (TextView) filtroPoblacion.getActionView();
            if (poblacion != null) {
                tvPoblacion.setText(poblacion);
            } else {
                tvPoblacion.setText(getString(R.string.valor_todas));
            }

            MenuItem filtroCliente = mMenu.findItem(R.id.menu_cobros_filtro_cliente);
            TextView tvCliente = (TextView) filtroCliente.getActionView();
            if (codCliente != 0) {
                dbHelper.open();
                Client client = dbHelper.findAccount(codCliente);
                dbHelper.close();
                if (client != null)
                    tvCliente.setText(client.getName());
            } else
                tvCliente.setText(getString(R.string.valor_ninguno));

            // Only the especifica preset keeps the dates set by the pickers. Any other preset,
            // including null, gets its range rebuilt by DateUtils.buildDateRangeBundle from the
            // preset name, read back under FECHA_DESDE and FECHA_HASTA.
            if ((fechaFiltro == null) || !fechaFiltro.equals("especifica")) {
                Bundle bundle = DateUtils.buildDateRangeBundle(fechaFiltro);
                filterBundle.putLong("FILTRAR_FECHA_DESDE",
                        bundle.getLong("FECHA_DESDE"));
                filterBundle.putLong("FILTRAR_FECHA_HASTA",
                        bundle.getLong("FECHA_HASTA"));
            }

            // These persisted filters are what onCreate reads on a fresh start when the Intent
            // passes no client.
            if (prefs.isFilterRemember()) {
                prefs.setPaymentsFilterType(tipo);
                prefs.setPaymentsFilterDate(fechaFiltro);
                prefs.setPaymentsFilterTown(poblacion);
                prefs.setPaymentsFilterClient(codCliente);
                prefs.resetPreferences();
            }

            // Fragments not yet created are skipped; they receive filterBundle when PagerAdapter
            // builds them.
            PendingCollectionsFragment pf = (PendingCollectionsFragment)
                    getSupportFragmentManager().findFragmentByTag("f0");
            if (pf != null) {
                pf.applyFilters(filterBundle);
            }
            CompletedCollectionsFragment rf = (CompletedCollectionsFragment)
                    getSupportFragmentManager().findFragmentByTag("f1");
            if (rf != null) {
                rf.applyFilters(filterBundle);
            }
        }
    }

    /**
     * Called on every page change. It replaces the click listener so the dialog offers that page's
     * order options and carries the page number as its request tag. It then refreshes the label
     * from the stored order.
     */
    private void setupOrderButton(final int page) {
        ordenarView.setOnClickListener(view -> {
            String[] arrayNombres, arrayValores;
            if (page == 0) {
                arrayNombres = getResources()
                        .getStringArray(R.array.orden_cobros_pendientes);
                arrayValores = getResources()
                        .getStringArray(R.array.orden_cobros_pendientes_valores);
            } else {
                arrayNombres = getResources()
                        .getStringArray(R.array.orden_cobros_realizados);
                arrayValores = getResources()
                        .getStringArray(R.array.orden_cobros_realizados_valores);
            }
            ArrayList<String> nombres = new ArrayList<>(Arrays
                    .asList(arrayNombres));
            ArrayList<String> valores = new ArrayList<>(Arrays
                    .asList(arrayValores));
            // The stored order preselects the dialog. The choice returns through onSelected under
            // the tag dialog_orden_cobros.
            String orden = prefs.getPaymentsOrder();
            RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(
                    getString(R.string.label_orden_elementos),
                    null,
                    null,
                    "dialog_orden_cobros",
                    nombres,
                    valores,
                    orden,
                    String.valueOf(page));
            dialog.show(getSupportFragmentManager(), "dialog_orden_cobros");
        });
        // Unknown values, and fecha_vencimiento on the completed page, fall into default, which
        // rewrites the stored order to importe. Example: with order fecha_vencimiento, switching
        // to page 1 turns both label and preference into importe, so returning to page 0 no longer
        // shows vencimiento.
        String orden = prefs.getPaymentsOrder();
        switch (orden) {
            case "fecha_creacion":
                ordenarView.setText(getString(R.string.valor_orden_fecha_creacion));
                break;
            case "poblacion":
                ordenarView.setText(getString(R.string.valor_orden_poblacion));
                break;
            case "cliente":
                ordenarView.setText(getString(R.string.valor_orden_cliente));
                break;
            case "fecha_vencimiento":
                if (page == 0) {
                    ordenarView.setText(getString(R.string.valor_orden_fecha_vencimiento));
                    break;
                }
                // Fuera de pendientes no hay vencimiento: se ordena por importe
            default:
                prefs.setPaymentsOrder("importe");
                ordenarView.setText(getString(R.string.valor_orden_importe));
                break;
            case "importe":
                ordenarView.setText(getString(R.string.valor_orden_importe));
                break;
        }
    }

    /**
     * Binds the amount bar and sort controls, builds the drawer and then the pager.
     * setupFilterMenu runs before the page callback is registered, so navigationView is set when
     * onPageSelected uses it.
     */
    private void setupViews() {
        ordenarView = findViewById(R.id.tvSpnOrdenarPor);
        final ImageButton orderButton = findViewById(R.id.btnAscDesc);
        importeView = findViewById(R.id.tvCobrosImporte);
        seleccionadosView = findViewById(R.id.tvCobroSeleccionados);
        // Sort direction is stored as the string ASC or DESC. Any value other than ASC is drawn
        // and treated as descending.
        boolean orden = prefs.getPaymentsSort()
                .equals("ASC");
        if (orden) {
            orderButton.setImageDrawable(ContextCompat
                    .getDrawable(this, R.drawable.ic_action_sort_by_alpha));
        } else {
            orderButton.setImageDrawable(ContextCompat
                    .getDrawable(this, R.drawable.ic_action_sort_by_alpha_rev));
        }
        // Each tap reads the stored direction rather than the icon, flips it and saves it. It then
        // asks both existing fragments to reapply the unchanged filter bundle.
        orderButton.setOnClickListener(view -> {
            ImageButton btnOrden = (ImageButton) view;
            boolean sort = prefs.getPaymentsSort()
                    .equals("ASC");
            if (sort) {
                btnOrden.setImageDrawable(ContextCompat
                        .getDrawable(ActCobros.this, R.drawable.ic_action_sort_by_alpha_rev));
                prefs.setPaymentsSort("DESC");
            } else {
                btnOrden.setImageDrawable(ContextCompat
                        .getDrawable(ActCobros.this, R.drawable.ic_action_sort_by_alpha));
                prefs.setPaymentsSort("ASC");
            }
            prefs.resetPreferences();
            PendingCollectionsFragment pf = (PendingCollectionsFragment)
                    getSupportFragmentManager().findFragmentByTag("f0");
            if (pf != null) {
                pf.applyFilters(filterBundle);
            }
            CompletedCollectionsFragment rf = (CompletedCollectionsFragment)
                    getSupportFragmentManager().findFragmentByTag("f1");
            if (rf != null) {
                rf.applyFilters(filterBundle);
            }
        });
        ImageView ivFiltrar = findViewById(R.id.btnFiltrar);
        // The layout's separate filter button is hidden; filtering goes through the toolbar option
        // and the drawer.
        ivFiltrar.setVisibility(View.GONE);
        setupFilterMenu();
        // The pager gets its adapter before the page callback and the tab mediator are attached,
        // because TabLayoutMediator needs an adapter when attach is called.
        PagerAdapter pagerAdapter = new PagerAdapter(this);
        ViewPager2 viewPager = findViewById(R.id.vpCobrosTabs);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabsCobros);
        // A page change switches the type filter's visibility (hidden on pending, shown on
        // completed), the total and its colour, the caption, the order options and the filter
        // icon. currentPage is set before updateFilterIcon, which reads it.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                switch (position) {
                    case 0:
                        MenuItem tipoItem = navigationView.getMenu()
                                .findItem(R.id.menu_cobros_filtro_tipo);
                        if (tipoItem != null)
                            tipoItem.setVisible(false);
                        // The total is formatted with two decimals into the euro format string. It
                        // is the last value reported, so it can lag until the fragment sends
                        // cobro_loaded.
                        importeView.setText(String.format(getString(R.string.format_importe_euros_sep),
                                NumberFormatter.formatDoubleDecimal(pendingTotal, 2,
                                false)));
                        importeView.setTextColor(ContextCompat.getColor(
                                ActCobros.this, R.color.color_importe_pendiente));
                        currentPage = position;
                        seleccionadosView.setText(getString(R.string.importe_pendiente));
                        setupOrderButton(position);
                        updateFilterIcon();
                        break;
                    case 1:
                        MenuItem tipoRealizadoItem = navigationView.getMenu()
                                .findItem(R.id.menu_cobros_filtro_tipo);
                        if (tipoRealizadoItem != null)
                            tipoRealizadoItem.setVisible(true);
                        importeView.setText(String.format(getString(R.string.format_importe_euros_sep),
                                NumberFormatter.formatDoubleDecimal(doneTotal, 2,
                                false)));
                        importeView.setTextColor(ContextCompat.getColor(
                                ActCobros.this, R.color.color_importe_realizado));
                        currentPage = position;
                        seleccionadosView.setText(getString(R.string.importe_realizado));
                        setupOrderButton(position);
                        updateFilterIcon();
                        break;
                }
            }
        });
        // Tab titles follow the same position mapping as PagerAdapter: 0 is pending and 1 is
        // completed.
        new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab,
                                  int position) {
                        switch (position) {
                            case 0:
                                tab.setText(getString(R.string.tab_cobros_pendientes));
                                break;
                            case 1:
                                tab.setText(getString(R.string.tab_cobros_realizados));
                                break;
                        }
                    }
                }).attach();
    }

    /**
     * Registra los ActivityResultLauncher necesarios.
     */
    private void registerLaunchers() {
        // A result counts only with RESULT_OK and non-null data. The client code is read from the
        // CLIENTE extra with a default of 0, which means the same as no client filter.
        clienteLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        int codCliente = result.getData().getIntExtra("CLIENTE", 0);
                        filterBundle.putInt("FILTRAR_CLIENTE", codCliente);
                        applyFilters();
                    }
                });
        // Any return from the detail screen, whatever its result code, reloads both pages.
        cobroLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> refreshFragments());
    }

    /**
     * Each call starts a new thread. Neither loader reports back, so the lists simply change once
     * the thread finishes.
     */
    public void loadTiposInBackground() {
        new Thread(this::loadTipos).start();
    }

    public void loadPoblacionesInBackground() {
        new Thread(this::loadPoblaciones).start();
    }

    /**
     * Prepends a synthetic all entry with code '*', matching the value that means no type filter,
     * so the dialog offers all as its first option.
     */
    private void loadTipos() {
        dbHelper.open();
        List<CollectionType> lTipos = dbHelper.listPoints();
        dbHelper.close();
        CollectionType pTipo = new CollectionType('*', getString(R.string.valor_todos), '*');
        lTipos.add(0, pTipo);
        tipos = lTipos;
    }

    /**
     * A leading null entry stands for all towns. showPoblacionDialog labels it with the all-values
     * text and returns null as its value.
     */
    private void loadPoblaciones() {
        dbHelper.open();
        List<String> lPoblaciones = dbHelper.listTowns();
        dbHelper.close();
        lPoblaciones.add(0, null);
        poblaciones = lPoblaciones;
    }

    /**
     * Routes every RadioSelectionDialog result by the tag it was shown with. Type and town results
     * go straight into filterBundle. Order results also need the page, which arrives as
     * requestTag.
     */
    @Override
    public void onSelected(@NonNull String tag, @NonNull String selectionValue,
            String requestTag) {
        switch (tag) {
            case "dialog_filtrar_tipo":
                // Only the first character is kept, since type codes are single characters turned
                // into strings in showTipoDialog.
                filterBundle.putChar("FILTRAR_TIPO", selectionValue.charAt(0));
                applyFilters();
                break;
            case "dialog_filtrar_poblacion":
                filterBundle.putString("FILTRAR_POBLACION", selectionValue);
                applyFilters();
                break;
            case "dialog_orden_cobros": {
                switch (selectionValue) {
                    case "fecha_creacion":
                        ordenarView.setText(getString(
                                R.string.valor_orden_fecha_creacion));
                        prefs.setPaymentsOrder("fecha_creacion");
                        break;
                    case "fecha_vencimiento":
                        if (requestTag != null) {
                            // requestTag is the page number as text, set by setupOrderButton.
                            // vencimiento is accepted only when it parses to page 0; from page 1
                            // the choice is ignored.
                            int page = Integer.parseInt(requestTag);
                            if (page == 0) {
                                ordenarView.setText(getString(
                                        R.string.valor_orden_fecha_vencimiento));
                                prefs.setPaymentsOrder("fecha_vencimiento");
                            }
                        }
                        break;
                    case "poblacion":
                        ordenarView.setText(getString(R.string.valor_orden_poblacion));
                        prefs.setPaymentsOrder("poblacion");
                        break;
                    case "importe":
                        ordenarView.setText(getString(R.string.valor_orden_importe));
                        prefs.setPaymentsOrder("importe");
                        break;
                    case "cliente":
                        ordenarView.setText(getString(R.string.valor_orden_cliente));
                        prefs.setPaymentsOrder("cliente");
                        break;
                }
                // Every order choice, accepted or not, is followed by a preference flush and a
                // reapply on both existing fragments.
                prefs.resetPreferences();
                PendingCollectionsFragment pf = (PendingCollectionsFragment)
                        getSupportFragmentManager().findFragmentByTag("f0");
                if (pf != null)
                    pf.applyFilters(filterBundle);
                CompletedCollectionsFragment rf = (CompletedCollectionsFragment)
                        getSupportFragmentManager().findFragmentByTag("f1");
                if (rf != null)
                    rf.applyFilters(filterBundle);
            }
            break;
        }
    }

    /**
     * Labels come from each type's pattern, with ?? when it is null, and values come from its
     * start character. The current type is preselected only when its code is in the list;
     * otherwise '*' is, so a stale code falls back to all.
     */
    private void showTipoDialog() {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> codes = new ArrayList<>();

        for (int i = 0; i < tipos.size(); i++) {
            String tipo = tipos.get(i).getPattern();
            if (tipo == null) tipo = "??";
            items.add(tipo);
            codes.add(String.valueOf(tipos.get(i).getStartChar()));
        }

        char tipo = filterBundle.getChar("FILTRAR_TIPO", '*');
        String selectedCode = (tipo != '*' && codes.contains(String.valueOf(tipo)))
                ? String.valueOf(tipo)
                : String.valueOf('*');

        RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(
                getString(R.string.label_filtro_tipo),
                getString(R.string.boton_aceptar),
                getString(R.string.boton_cancelar),
                "dialog_filtrar_tipo",
                items,
                codes,
                selectedCode,
                null);
        dialog.show(getSupportFragmentManager(), "dialog_filtrar_tipo");
    }

    /**
     * Values keep null for the all entry, so choosing it stores null in FILTRAR_POBLACION. A
     * current town missing from the list leads to the all entry being preselected.
     */
    private void showPoblacionDialog() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        for (int i = 0; i < poblaciones.size(); i++) {
            if (poblaciones.get(i) == null) {
                labels.add(getString(R.string.valor_todos));
            } else {
                String poblacion = poblaciones.get(i);
                labels.add(poblacion != null ? poblacion : "??");
            }
            values.add(poblaciones.get(i));
        }

        String poblacionActual = filterBundle.getString("FILTRAR_POBLACION", null);
        String selectedValue = (poblacionActual != null && poblaciones.contains(poblacionActual))
                ? poblacionActual
                : null;

        RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(
                getString(R.string.label_poblacion),
                getString(R.string.boton_aceptar),
                getString(R.string.boton_cancelar),
                "dialog_filtrar_poblacion",
                labels,
                values,
                selectedValue,
                null);
        dialog.show(getSupportFragmentManager(), "dialog_filtrar_poblacion");
    }

    /**
     * Fragment messages carry COB_FRAGMENT and COB_ACCION. cobro_loaded stores the total and
     * redraws it only if that fragment's page is showing. The other action opens the detail screen
     * through cobroLauncher, which reloads both pages on return.
     */
    @Override
    public void onFragmentInteraction(Bundle datos) {
        String nombre = datos.getString("COB_FRAGMENT", null);
        String accion = datos.getString("COB_ACCION", null);
        switch (nombre) {
            case "cobros_pendientes":
                switch (accion) {
                    case "cobro_loaded":
                        // IMPORTE_TOTAL_PENDIENTE reads as 0.0 if the message lacks it.
                        pendingTotal = datos.getDouble(
                                "IMPORTE_TOTAL_PENDIENTE");
                        if (currentPage == 0) {
                            importeView.setText(String.format(
                                    getString(R.string.format_importe_euros_sep),
                                    NumberFormatter.formatDoubleDecimal(pendingTotal,
                                            2, false)));
                            importeView.setTextColor(ContextCompat.getColor(
                                    this, R.color.color_importe_pendiente));
                        }
                        updateFilterIcon();
                        break;
                    case "accion_cobro_pendiente":
                        int codCliente = datos.getInt("COB_CLIENTE", 0);
                        int autonum = datos.getInt("COB_AUTONUM", 0);
                        Intent in = new Intent(ActCobros.this,
                                ActCobro.class);
                        in.putExtra("COB_ACCION", accion);
                        in.putExtra("COB_CLIENTE", codCliente);
                        in.putExtra("COB_AUTONUM", autonum);
                        cobroLauncher.launch(in);
                        // The slide-in animation follows the launch, as with the client picker,
                        // and closeWithResult plays the reverse.
                        overridePendingTransition(R.anim.slide_from_right,
                                R.anim.slide_to_left);
                        break;
                }
                break;
            case "cobros_realizados":
                switch (accion) {
                    case "cobro_loaded":
                        doneTotal = datos.getDouble(
                                "IMPORTE_TOTAL_REALIZADOS");
                        if (currentPage == 1) {
                            importeView.setText(String.format(
                                    getString(R.string.format_importe_euros_sep),
                                    NumberFormatter.formatDoubleDecimal(doneTotal,
                                            2, false)));
                            importeView.setTextColor(ContextCompat.getColor(
                                    this, R.color.color_importe_realizado));
                        }
                        updateFilterIcon();
                        break;
                    // The completed-collection action also passes COB_CANAL to the detail screen.
                    case "accion_cobro_realizado":
                        int codCliente = datos.getInt("COB_CLIENTE", 0);
                        int autonum = datos.getInt("COB_AUTONUM", 0);
                        int canal = datos.getInt("COB_CANAL", 0);
                        Intent in = new Intent(ActCobros.this,
                                ActCobro.class);
                        in.putExtra("COB_ACCION", accion);
                        in.putExtra("COB_CLIENTE", codCliente);
                        in.putExtra("COB_AUTONUM", autonum);
                        in.putExtra("COB_CANAL", canal);
                        cobroLauncher.launch(in);
                        overridePendingTransition(R.anim.slide_from_right,
                                R.anim.slide_to_left);
                        break;
                }
                break;
        }
    }

    /**
     * Always finishes with RESULT_CANCELED and an empty Intent, then slides left to right,
     * mirroring the opening transition.
     */
    private void closeWithResult() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the filter drawer if it is open on the end side; only a second back
        // leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
        } else {
            closeWithResult();
        }
    }

    /**
     * Order matters here. Preferences and locale come before the layout, and filterBundle comes
     * before setupViews because the drawer and both fragments read it. The launchers are
     * registered during onCreate, as the activity result API requires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppSettings.getInstance(getApplicationContext());
        LocaleUtils.applyLocale(this, prefs);
        // A reported screen size class of 21 locks the orientation to sensor-driven portrait.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_cobros);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        dbHelper = DatabaseFacade.getInstance(this);
        syncReceiver = new SyncReceiver();
        filterBundle = new Bundle();
        // After recreation, the filters, totals and page come from saved state, and neither the
        // Intent nor the preferences are consulted.
        if (savedInstanceState != null) {
            filterBundle.putChar("FILTRAR_TIPO",
                    savedInstanceState.getChar("FILTRAR_TIPO", '*'));
            filterBundle.putString("FILTRAR_FECHA_TIPO",
                    savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));
            filterBundle.putLong("FILTRAR_FECHA_DESDE",
                    savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0));
            filterBundle.putLong("FILTRAR_FECHA_HASTA",
                    savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0));
            filterBundle.putInt("FILTRAR_CLIENTE",
                    savedInstanceState.getInt("FILTRAR_CLIENTE", 0));
            filterBundle.putString("FILTRAR_POBLACION",
                    savedInstanceState.getString("FILTRAR_POBLACION"));
            filterBundle.putString("FRG_DESDE",
                    savedInstanceState.getString("FRG_DESDE", null));
            // Totals default to 0.0 and the page to 0 when missing.
            pendingTotal = savedInstanceState.getDouble("IMPORTE_PENDIENTE");
            doneTotal = savedInstanceState.getDouble("IMPORTE_REALIZADOS");
            currentPage = savedInstanceState.getInt("PAGINA_ACTUAL");
            importeMessage = savedInstanceState.getString("MENSAJE_IMPORTE",
                    "Importe pendiente");
        } else {
            int codCliente = 0;
            // A non-zero FILTRAR_CLIENTE in the Intent sets the client filter and skips the
            // remembered filters. The screen then opens on that client with the Intent's date
            // preset, or 1anyo.
            if (getIntent() != null)
                if (getIntent().getIntExtra("FILTRAR_CLIENTE", 0) != 0) {
                    codCliente = getIntent().getIntExtra("FILTRAR_CLIENTE", 0);
                    filterBundle.putInt("FILTRAR_CLIENTE", codCliente);
                }
            // With remembering on and no client passed, every filter comes from preferences. The
            // especifica preset restores the stored custom range; any other preset rebuilds its
            // range.
            if (prefs.isFilterRemember() && (codCliente == 0)) {
                filterBundle.putChar("FILTRAR_TIPO", prefs.getPaymentsFilterType());
                filterBundle.putString("FILTRAR_FECHA_TIPO",
                        prefs.getPaymentsFilterDate());
                filterBundle.putString("FILTRAR_POBLACION",
                        prefs.getPaymentsFilterTown());
                filterBundle.putInt("FILTRAR_CLIENTE", prefs.getPaymentsFilterClient());
                if (prefs.getPaymentsFilterDate() != null &&
                        prefs.getPaymentsFilterDate().equals("especifica")) {
                    filterBundle.putLong("FILTRAR_FECHA_DESDE", prefs.getPaymentsFromDate());
                    filterBundle.putLong("FILTRAR_FECHA_HASTA", prefs.getPaymentsToDate());
                } else {
                    Bundle bundle = DateUtils.buildDateRangeBundle(prefs.getPaymentsFilterDate());
                    filterBundle.putLong("FILTRAR_FECHA_DESDE",
                            bundle.getLong("FECHA_DESDE"));
                    filterBundle.putLong("FILTRAR_FECHA_HASTA",
                            bundle.getLong("FECHA_HASTA"));
                }
            } else {
                // Fresh defaults: the Intent may choose the date preset, and otherwise it is
                // 1anyo.
                String sFecha = "1anyo";
                if (getIntent().getStringExtra("FILTRAR_FECHA_TIPO") != null) {
                    sFecha = getIntent().getStringExtra("FILTRAR_FECHA_TIPO");
                }
                filterBundle.putString("FILTRAR_FECHA_TIPO", sFecha);
                Bundle bundle = DateUtils.buildDateRangeBundle(sFecha);
                filterBundle.putLong("FILTRAR_FECHA_DESDE",
                        bundle.getLong("FECHA_DESDE"));
                filterBundle.putLong("FILTRAR_FECHA_HASTA",
                        bundle.getLong("FECHA_HASTA"));
            }
        }
        // Both calls run on every creation, including recreation from saved state.
        prefs.resetNewCounters();
        prefs.resetPreferences();
        setupViews();
        registerLaunchers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cobros, menu);
        // Kept so updateFilterIcon can change its icon. Calls made before the menu exists find it
        // null and do nothing.
        filterMenuItem = menu.findItem(R.id.opc_cobros_filtro);
        return true;
    }

    @Override
    public boolean onMenuItemClick(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The from-date picker starts at the remembered date if remembering is on and it is
        // non-zero, else at the bundle's non-zero start, else now. The picked day is moved to
        // 00:00:00.000 before being stored, then the filters are reapplied.
        if (id == R.id.menu_cobros_filtro_fecha_especifica_desde) {
            Calendar dateDesde = Calendar.getInstance();
            if (prefs.isFilterRemember() && prefs.getPaymentsFromDate() != 0) {
                dateDesde.setTimeInMillis(prefs.getPaymentsFromDate());
            } else if ((filterBundle != null) && (filterBundle.getLong("FILTRAR_FECHA_DESDE", 0) != 0)) {
                dateDesde.setTimeInMillis(filterBundle.getLong(
                        "FILTRAR_FECHA_DESDE", Calendar.getInstance().getTimeInMillis()));
            }
            DatePickerHelper datePicker = new DatePickerHelper(
                    null,
                    dateDesde,
                    true,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_fecha_desde");
            datePicker.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(String tag, Calendar dateTime) {
                    dateTime.set(Calendar.HOUR_OF_DAY, 0);
                    dateTime.set(Calendar.MINUTE, 0);
                    dateTime.set(Calendar.SECOND, 0);
                    dateTime.set(Calendar.MILLISECOND, 0);
                    applyFromDate(dateTime);
                    applyFilters();
                }

                @Override
                public void onCancel(String tag) {
                }
            });
            datePicker.getPicker().show(getSupportFragmentManager(),
                    "dialog_fecha_desde");
            return false;
        }
        // The to-date picker mirrors the from-date one, but moves the picked day to 23:59:59.999
        // so the range covers that whole day.
        if (id == R.id.menu_cobros_filtro_fecha_especifica_hasta) {
            Calendar dateHasta = Calendar.getInstance();
            if (prefs.isFilterRemember() && prefs.getPaymentsToDate() != 0) {
                dateHasta.setTimeInMillis(prefs.getPaymentsToDate());
            } else if ((filterBundle != null) && (filterBundle.getLong("FILTRAR_FECHA_HASTA", 0) != 0)) {
                dateHasta.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_HASTA",
                        Calendar.getInstance().getTimeInMillis()));
            }
            DatePickerHelper datePicker = new DatePickerHelper(
                    null,
                    dateHasta,
                    true,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_fecha_hasta");
            datePicker.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(String tag, Calendar dateTime) {
                    dateTime.set(Calendar.HOUR_OF_DAY, 23);
                    dateTime.set(Calendar.MINUTE, 59);
                    dateTime.set(Calendar.SECOND, 59);
                    dateTime.set(Calendar.MILLISECOND, 999);
                    applyToDate(dateTime);
                    applyFilters();
                }

                @Override
                public void onCancel(String tag) {
                }
            });
            datePicker.getPicker().show(getSupportFragmentManager(),
                    "dialog_fecha_hasta");
        }
        // Returning false leaves the click to the menu's default handling after the picker is
        // shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves like back, so it too closes an open drawer before leaving.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.opc_cobros_filtro) {
            drawerLayout.openDrawer(GravityCompat.END);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume keep the sync receiver active only while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Matches the action SyncReceiver checks, with the default category added to the filter.
        IntentFilter in = new IntentFilter("es.brasalor.mobile.sincronizacion");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(syncReceiver, in);
        // Runs after the receiver is registered, so a sync finishing from here on is heard.
        SyncFunctions.onActivityResumed();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the keys onCreate restores, with the same defaults, so recreation resumes with the
        // same filters, totals and page.
        if (filterBundle != null) {
            outState.putChar("FILTRAR_TIPO",
                    filterBundle.getChar("FILTRAR_TIPO", '*'));
            outState.putString("FILTRAR_FECHA_TIPO",
                    filterBundle.getString("FILTRAR_FECHA_TIPO", null));
            outState.putLong("FILTRAR_FECHA_DESDE",
                    filterBundle.getLong("FILTRAR_FECHA_DESDE", 0));
            outState.putLong("FILTRAR_FECHA_HASTA",
                    filterBundle.getLong("FILTRAR_FECHA_HASTA", 0));
            outState.putInt("FILTRAR_CLIENTE",
                    filterBundle.getInt("FILTRAR_CLIENTE", 0));
            outState.putString("FILTRAR_POBLACION",
                    filterBundle.getString("FILTRAR_POBLACION"));
            outState.putString("FRG_DESDE",
                    filterBundle.getString("FRG_DESDE", null));
            outState.putBoolean("FILTROS", true);
            outState.putDouble("IMPORTE_PENDIENTE", pendingTotal);
            outState.putDouble("IMPORTE_REALIZADOS", doneTotal);
            outState.putInt("PAGINA_ACTUAL", currentPage);
            outState.putString("MENSAJE_IMPORTE", importeMessage);
        }
    }

    /**
     * Cancelling a dialog needs no action; the filters stay as they were.
     */
    @Override
    public void onCancelled(@NonNull String tag) {
    }

    /**
     * Default custom range from 1 January 00:00:00.000 of the current year to today 23:59:59.999.
     * It is written through applyFromDate and applyToDate so the bundle, preferences and labels
     * change together.
     */
    private void resetDateRangeDefaults() {
        Calendar fechaDesde = Calendar.getInstance();
        fechaDesde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        fechaDesde.set(Calendar.MONTH, Calendar.JANUARY);
        fechaDesde.set(Calendar.DAY_OF_MONTH, 1);
        fechaDesde.set(Calendar.HOUR_OF_DAY, 0);
        fechaDesde.set(Calendar.MINUTE, 0);
        fechaDesde.set(Calendar.SECOND, 0);
        fechaDesde.set(Calendar.MILLISECOND, 0);
        Calendar fechaHasta = Calendar.getInstance();
        fechaHasta.set(Calendar.HOUR_OF_DAY, 23);
        fechaHasta.set(Calendar.MINUTE, 59);
        fechaHasta.set(Calendar.SECOND, 59);
        fechaHasta.set(Calendar.MILLISECOND, 999);
        applyFromDate(fechaDesde);
        applyToDate(fechaHasta);
    }

    /**
     * Supplies exactly two pages, both created with filterBundle. Position 1 is the completed
     * fragment and every other position is the pending one.
     */
    private class PagerAdapter extends FragmentStateAdapter {

        public PagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public int getItemCount() {
            // Must stay in step with the tab titles and the f0 and f1 tags used elsewhere; a third
            // page would need matching cases in all of them.
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 1:
                    return CompletedCollectionsFragment.newInstance(filterBundle);
                case 0:
                default:
                    return PendingCollectionsFragment.newInstance(filterBundle);
            }
        }
    }
}
