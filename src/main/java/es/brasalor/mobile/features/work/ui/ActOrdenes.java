/*
 * Shows the work-order list: it hosts a WorkOrdersListFragment plus a right-hand filter drawer, a
 * sort selector, a text search and a new-order button. Each filter choice is written into the
 * filterState Bundle. refreshFilterLabels then redraws the drawer, recomputes the date range,
 * stores the choices in AppSettings when filter memory is on and passes the Bundle to the list
 * through setFilterArgs. Dialog picks arrive in onSelected, list events in onFragmentInteraction
 * and date picks through onMenuItemClick. Screens opened with orderLauncher refresh the list when
 * they return, as does a sync broadcast received while the activity is resumed.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import app.listener.FragmentInteractionListener;

import app.database.DatabaseFacade;
import app.dialog.DatePickerHelper;
import app.dialog.MessageDialog;
import app.dialog.RadioSelectionDialog;
import app.jobs.Order;
import app.jobs.Priority;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.ScreenTools;
import app.clients.Client;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.service.sync.SyncFunctions;
import es.brasalor.mobile.settings.ui.ActConfiguracion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is its own listener for list-fragment messages, for the two specific-date menu
 * items and for every RadioSelectionDialog it opens. The dialogMode string passed to each dialog's
 * newInstance is what onSelected switches on, so a new selection dialog needs a matching case
 * there or its answer is dropped.
 */
public class ActOrdenes extends AppCompatActivity implements FragmentInteractionListener, MenuItem.OnMenuItemClickListener, RadioSelectionDialog.RadioListener {
    /**
     * Settings store read in onCreate and written by the filter, sort and date code. Each group of
     * setter calls here is followed by resetPreferences, and onCreate reads the values back on a
     * fresh start when filter memory is on.
     */
    private AppSettings			prefs;

    private String				ordenDesde;
    /**
     * Last search text. It is saved in onSaveInstanceState and re-applied to the SearchView in
     * onCreateOptionsMenu after recreation. The listeners update it only when the list fragment
     * was found.
     */
    private String				filterText;
    /**
     * Holds every filter value under the keys filtro_estado, filtro_prioridad, filtro_fecha_tipo,
     * filtro_fecha_desde, filtro_fecha_hasta, filtro_partes and FILTRAR_CLIENTE. It is created in
     * onCreate before initViews because setupFilterMenu reads it and a newly created list fragment
     * receives it as its arguments; later changes reach the list through setFilterArgs.
     */
    private Bundle				filterState;

    /**
     * Every use in this class wraps its calls in open and close, so no connection is held between
     * callbacks; handleSendResult keeps it open for its whole body.
     */
    private DatabaseFacade      database;

    private DrawerLayout		drawerLayout;
    private NavigationView      navView;

    /**
     * Its icon shows whether state, priority, date type or parts differ from their defaults. It is
     * found in initViews before setupFilterMenu, which sets the icon immediately.
     */
    private ImageButton			filterButton;
    private ImageButton			sortButton;
    private TextView			sortLabel;
    
    /**
     * Floating button that opens ActOrdenDetalles for a new service; initViews decides its first
     * visibility and the scroll case of onFragmentInteraction changes it afterwards.
     */
    FloatingActionButton        newOrderButton;
    
    /**
     * Registered in onResume and removed in onPause, so sync-driven list reloads only happen while
     * the screen is in the foreground.
     */
    private OrdenesSyncReceiver	syncReceiver;

    /**
     * Receives the client chosen in ActClientes; its callback puts the client code under
     * FILTRAR_CLIENTE and refreshes the labels.
     */
    private ActivityResultLauncher<Intent> clientLauncher;
    /**
     * Shared launcher for every screen that can change orders; its callback reloads the list
     * whatever the result code.
     */
    private ActivityResultLauncher<Intent> orderLauncher;

    private int                 currentPage = 0;


    /**
     * Shows the from and to rows used by the specific-date filter and fills them in. The start
     * comes from AppSettings when filter memory is on and the stored start is non-zero; otherwise
     * fechaDesde ends up holding filterState's current start, because both inner branches leave it
     * equal to that stored value. The end follows the same rule. Both values then go through
     * setFromDate and setToDate, which rewrite filterState, the settings and the row labels.
     */
    private void showSpecificDateItems() {
        final Menu filterMenu = navView.getMenu();

        final MenuItem fechaDesdeItem = filterMenu.findItem(R.id.menu_ordenes_filtro_fecha_especifica_desde);
        final MenuItem fechaHastaItem = filterMenu.findItem(R.id.menu_ordenes_filtro_fecha_especifica_hasta);

        fechaDesdeItem.setVisible(true);
        fechaHastaItem.setVisible(true);

        final Calendar rightNow	= Calendar.getInstance();

        Calendar fechaDesde	= Calendar.getInstance();
        if (prefs.isFilterRemember() && prefs.getJobFromDate() != 0) {
            // The remembered start is copied into filterState as well, so the list and the picker
            // see the same value.
            filterState.putLong("filtro_fecha_desde", prefs.getJobFromDate());
            fechaDesde.setTimeInMillis(prefs.getJobFromDate());
        } else {
            // Builds 00:00:00.000 on the first of January of the current year; it is used only for
            // the comparison just below.
            fechaDesde.set(Calendar.YEAR, rightNow.get(Calendar.YEAR) );
            fechaDesde.set(Calendar.MONTH, Calendar.JANUARY);
            fechaDesde.set(Calendar.DATE, 1);
            fechaDesde.set(Calendar.HOUR_OF_DAY, 0);
            fechaDesde.set(Calendar.MINUTE, 0);
            fechaDesde.set(Calendar.SECOND, 0);
            fechaDesde.set(Calendar.MILLISECOND, 0);

            if (filterState.getLong("filtro_fecha_desde") == fechaDesde.getTimeInMillis() ) {
                filterState.putLong("filtro_fecha_desde", fechaDesde.getTimeInMillis());
            } else {
                fechaDesde.setTimeInMillis(filterState.getLong("filtro_fecha_desde") );
            }
        }

        Calendar fechaHasta	= Calendar.getInstance();
        if (prefs.isFilterRemember() && prefs.getJobToDate() != 0) {
            filterState.putLong("filtro_fecha_hasta", prefs.getJobToDate());
            fechaHasta.setTimeInMillis(prefs.getJobToDate());
        } else {
            // Today at 23:59:59.999, used only for the comparison below; when the stored end
            // differs, the calendar takes the stored end.
            fechaHasta.set(Calendar.HOUR_OF_DAY, 23);
            fechaHasta.set(Calendar.MINUTE, 59);
            fechaHasta.set(Calendar.SECOND, 59);
            fechaHasta.set(Calendar.MILLISECOND, 999);

            if (filterState.getLong("filtro_fecha_hasta") == fechaHasta.getTimeInMillis() ) {
                filterState.putLong("filtro_fecha_hasta", fechaHasta.getTimeInMillis());
            } else {
                fechaHasta.setTimeInMillis(filterState.getLong("filtro_fecha_hasta") );
            }
        }

        setFromDate(fechaDesde);
        setToDate(fechaHasta);

        // These listeners send clicks on the two rows to onMenuItemClick, which opens the date
        // pickers. Setting them again on each call replaces the previous listener.
        fechaDesdeItem.setOnMenuItemClickListener(this);
        fechaHastaItem.setOnMenuItemClickListener(this);
    }

    /**
     * Reloads the list fragment if it is attached. It is found by the tag "ordenes_trabajo_lista"
     * given in initViews, so before that fragment exists the call does nothing.
     */
    private void refreshOrdersList() {
        WorkOrdersListFragment workOrdersList	= (WorkOrdersListFragment) getSupportFragmentManager().findFragmentByTag("ordenes_trabajo_lista");
        if (workOrdersList != null) {
            workOrdersList.refreshOrders();
        }
    }

    /**
     * Wires the filter drawer: the OK and Reset header buttons, the estado, prioridad, partes and
     * cliente rows, and the nine date radio buttons. It reads filterState once at the start to set
     * labels and checked states. The listeners attached afterwards write back into filterState and
     * call refreshFilterLabels. It needs filterButton, database and filterState to be set, which
     * is why initViews calls it last.
     */
    private void setupFilterMenu() {
        drawerLayout = findViewById(R.id.lytOrdenesDrawer);
        // Locked closed so a swipe cannot open the drawer; filterButton opens it with openDrawer,
        // which still works under this lock mode.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        navView = findViewById(R.id.nvOrdenes);

        final Menu menu	= navView.getMenu();

        View headerView = navView.getHeaderView(0);
        // The header holds the OK and Reset buttons; if the header is absent, neither is wired.
        if (headerView != null) {
            headerView.findViewById(R.id.btnNavigationOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                }
            });

            headerView.findViewById(R.id.btnNavigationReset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterState.putString("filtro_estado", "todos");
                    filterState.putInt("filtro_prioridad", 0);
                    filterState.putString("filtro_fecha_tipo", "1anyo");
                    filterState.putString("filtro_partes", "todos");

                    RadioButton anyoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo).getActionView();
                    anyoRadio.setChecked(true);

                    refreshFilterLabels();
                }
            });
        }
        
        // Defaults match those written by Reset; a key that is missing reads as its default, but a
        // key stored with null stays null.
        final String filtroEstado		= filterState.getString("filtro_estado", "todos");
        final int    filtroPrioridad	= filterState.getInt("filtro_prioridad", 0);
        final String filtroFechaTipo	= filterState.getString("filtro_fecha_tipo", "1anyo");
        final String filtroPartes		= filterState.getString("filtro_partes", "todos");
        
        // The icon is highlighted when state, priority, date type or parts differ from their
        // defaults, and a null value counts as changed. The client filter does not affect it.
        // refreshFilterLabels repeats the same test after each change.
        if (filtroEstado == null || !filtroEstado.equals("todos") || filtroPrioridad != 0 || filtroFechaTipo == null || !filtroFechaTipo.equals("1anyo") || filtroPartes == null || !filtroPartes.equals("todos")) {
            filterButton.setImageDrawable( ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar_selected) );     
        } else {
            filterButton.setImageDrawable( ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar) );
        }

        TextView estado = (TextView) navView.getMenu().findItem(R.id.menu_ordenes_filtro_estado).getActionView();
        if (estado != null) {
	        if (filtroEstado != null) {
	            // abierto and cerrado map to their own strings; any other value, including an
	            // unknown one, shows "all".
	            switch (filtroEstado) {
	                case "abierto":
	                    estado.setText(getString(R.string.valor_estado_abierto));
	                    break;
	                case "cerrado":
	                    estado.setText(getString(R.string.valor_estado_cerrado));
	                    break;
	                default:
	                    estado.setText(getString(R.string.valor_todos));
	                    break;
	            }
	        } else {
	            estado.setText(getString(R.string.valor_todos));
	        }
	        estado.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                String[] estadoArray		= getResources().getStringArray(R.array.opciones_ordenes_filtrar_estado);
	                String[] estadoValoresArray	= getResources().getStringArray(R.array.opciones_ordenes_filtrar_estado_valores);
	
	                ArrayList<String> estadoLabels	= new ArrayList<>(Arrays.asList(estadoArray));
	                ArrayList<String> estadoValues	= new ArrayList<>(Arrays.asList(estadoValoresArray));
	                
	                String currentSelection	= filterState.getString("filtro_estado", "todos");
	                if (currentSelection == null) {
	                    currentSelection = "todos";
	                } 
	  
	                // The mode dialog_filtrar_estado is what onSelected matches to store the
	                // chosen value under filtro_estado.
	                RadioSelectionDialog selector = RadioSelectionDialog.newInstance("Estado de orden", getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_filtrar_estado", estadoLabels, estadoValues, currentSelection, null);
	                selector.show(getSupportFragmentManager(), "dialog_filtrar_estado");
	            }
	        });
	        estado.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	                filterState.putString("filtro_estado", "todos");
	                refreshFilterLabels();
	                
	                return true;
	            }
	        });
        }

        TextView prioridad = (TextView) navView.getMenu().findItem(R.id.menu_ordenes_filtro_prioridad).getActionView();
        if (prioridad != null) {
	        // Priority 0 means no priority filter. Any other code is looked up to show its name;
	        // if no row is found, the label keeps its previous text.
	        if (filtroPrioridad != 0) {
	        	database.open();
	            Priority estadoOrden	= database.getItem(filtroPrioridad);
	            database.close();

	            if (estadoOrden != null) {
	                prioridad.setText(estadoOrden.getName());
	            }
	        } else {
	            prioridad.setText(getString(R.string.valor_todos));
	        }
	        prioridad.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                List<Priority> estadosOrden	= new ArrayList<>();

	                // Code 0 is always the first entry so "all" can be chosen; database entries
	                // follow in listPriorities order.
	                estadosOrden.add(new Priority(0, getString(R.string.valor_todos) ) );
	                
	                // The database rows are appended after the code-0 entry, so list index and
	                // priority code are different numbers.
	                database.open();
	                estadosOrden.addAll(database.listPriorities(null, null) );
	                database.close();

	                ArrayList<String> estadosOrdenLabels	= new ArrayList<>();
	                ArrayList<String> estadosOrdenValores	= new ArrayList<>();

	                String label;
	                // Each name is shown with only its first letter upper-case, so "URGENTE"
	                // becomes "Urgente"; a one-character name is left as it is. A null name makes
	                // length() throw, the catch logs it, and the label then becomes "??".
	                for (int i = 0; i < estadosOrden.size(); i++) {
	                    label = estadosOrden.get(i).getName();

	                    try {
	                        if (label.length() > 1) {
	                            label = label.substring(0, 1).toUpperCase() + label.substring(1).toLowerCase();
	                        }
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }

	                    if (label == null) {
	                        label = "??";
	                    }

	                    estadosOrdenLabels.add(label);
	                    estadosOrdenValores.add(String.valueOf(estadosOrden.get(i).getId()));
	                }
	                
	                // A stored code that is no longer among the listed priorities falls back to 0,
	                // so the dialog preselects the "all" entry. For example, stored 7 with listed
	                // codes 0, 1 and 2 gives 0.
	                int currentSelection	= filterState.getInt("filtro_prioridad", 0);
	                if (currentSelection != 0 && !estadosOrdenValores.contains(String.valueOf(currentSelection)) ) {
	                    currentSelection = 0;
	                }
	                // Values are the item codes as decimal strings; onSelected turns them
	                // back into ints with Integer.parseInt.
	                RadioSelectionDialog selector = RadioSelectionDialog.newInstance("Prioridad de orden", getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_filtrar_prioridad", estadosOrdenLabels, estadosOrdenValores, String.valueOf(currentSelection), null);
	                // onSelected routes by the dialog mode dialog_filtrar_prioridad passed above,
	                // so this fragment tag does not decide where the answer goes.
	                selector.show(getSupportFragmentManager(), "dialog_filtrar_estado");
	            }
	        });
	        // A long press clears the priority filter to 0 without opening the dialog.
	        prioridad.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	                filterState.putInt("filtro_prioridad", 0);
	                refreshFilterLabels();
	                
	                return true;
	            }
	        });
        }
        
        TextView partes = (TextView) navView.getMenu().findItem(R.id.menu_ordenes_filtro_partes).getActionView();
        if (partes != null) {
	        // con and sin map to their strings; any other value or null shows "all".
	        if (filtroPartes != null) {
	            switch (filtroPartes) {
	                case "con":
	                    partes.setText(getString(R.string.filtro_ordenes_con_parte));
	                    break;
	                case "sin":
	                    partes.setText(getString(R.string.filtro_ordenes_sin_parte));
	                    break;
	                default:
	                    partes.setText(getString(R.string.valor_todos));
	                    break;
	            }
	        } else {
	            partes.setText(getString(R.string.valor_todos));
	        }
	        partes.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                String[] partesArray 		= getResources().getStringArray(R.array.opciones_ordenes_filtrar_parte);
	                String[] partesValoresArray	= getResources().getStringArray(R.array.opciones_ordenes_filtrar_parte_valores);
	                
	                ArrayList<String> partesLabels	= new ArrayList<>(Arrays.asList(partesArray));
	                ArrayList<String> partesValues	= new ArrayList<>(Arrays.asList(partesValoresArray));
	                
	                String currentSelection	= filterState.getString("filtro_partes", "todos");
	                if (currentSelection == null) {
	                    currentSelection = "todos";
	                } 
	
	                // The mode dialog_filtrar_parte makes onSelected store the answer under
	                // filtro_partes.
	                RadioSelectionDialog selector = RadioSelectionDialog.newInstance("Parte de orden", getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_filtrar_parte", partesLabels, partesValues, currentSelection, null);
	                selector.show(getSupportFragmentManager(), "dialog_filtrar_parte");
	            }
	        });
	        partes.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	                filterState.putString("filtro_partes", "todos");
	                refreshFilterLabels();
	                
	                return true;
	            }
	        });

        }
        
        final TextView cliente = (TextView) menu.findItem(R.id.menu_ordenes_filtro_cliente).getActionView();
        if (cliente != null) {
	        // Client code 0 means no client filter and shows "none". Otherwise the account name is
	        // looked up, and an unknown code leaves the label text unchanged.
	        int clienteBuscar = filterState.getInt("FILTRAR_CLIENTE", 0);
	        if (clienteBuscar != 0) {
	        	database.open();
	            Client clienteCuenta	= database.findAccount(clienteBuscar);
	            if (clienteCuenta != null) {
	                cliente.setText(clienteCuenta.getName() );
	            }
	            database.close();
	        } else {
	            cliente.setText(getString(R.string.valor_ninguno));
	        }
	
	        cliente.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Opens ActClientes with accion=devolver through clientLauncher; the chosen
	                // code comes back in the CLIENTE extra and is handled in
	                // registerActivityLaunchers.
	                Intent activity	= new Intent(ActOrdenes.this, ActClientes.class);
	                activity.putExtra("accion", "devolver");
	                activity.putExtra("requestCode", 301);
	                clientLauncher.launch(activity);
	
	                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	            }
	        });
	        cliente.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	                // A long press clears the client filter to 0, which refreshFilterLabels then
	                // shows as "none".
	                filterState.putInt("FILTRAR_CLIENTE", 0);
	                refreshFilterLabels();
	                
	                return true;
	            }
	        });
        }
        
        // The nine date radio buttons sit in separate menu items rather than one group, so each
        // listener unchecks the other eight by hand. Initial checked states are set before the
        // listeners are attached, so restoring the saved type fires none of them. Unchecking fires
        // the other listeners with isChecked false, which they ignore.
        RadioButton todos = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_todos).getActionView();
        if (todos != null) {
	        if (filtroFechaTipo != null) {
	            if (filtroFechaTipo.equals("todos")) {
	                todos.setChecked(true);
	            }
	        }
	        todos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                    RadioButton hoyRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_hoy).getActionView();
	                    hoyRadio.setChecked(false);
	
	                    RadioButton rangoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias).getActionView();
	                    rangoRadio.setChecked(false);
	                    
	                    RadioButton rangoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias_plus).getActionView();
	                    rangoRadio2.setChecked(false);
	                    
	                    RadioButton rangoRadio3 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_30dias).getActionView();
	                    rangoRadio3.setChecked(false);
	                    
	                    RadioButton rangoRadio4 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_90dias).getActionView();
	                    rangoRadio4.setChecked(false);
	                    
	                    RadioButton anyoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo).getActionView();
	                    anyoRadio.setChecked(false);
	                    
	                    RadioButton anyoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_2anyo).getActionView();
	                    anyoRadio2.setChecked(false);
	                    
	                    RadioButton especificaRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_especifica).getActionView();
	                    especificaRadio.setChecked(false);
	
	                    // Each preset writes its type string, then hides the specific-date rows,
	                    // which also resets the stored from and to to year-to-date, before
	                    // refreshFilterLabels recomputes the range for the preset.
	                    filterState.putString("filtro_fecha_tipo", "todos");
	
	                    hideSpecificDateItems();
	                    refreshFilterLabels();
	                }
	            }
	        });
        }

        RadioButton hoy	= (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_hoy).getActionView();
        if (hoy != null) {
	        if (filtroFechaTipo != null) {
		        if (filtroFechaTipo.equals("hoy")) {
		            hoy.setChecked(true);
		        }
	        }
	        hoy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                    RadioButton todosRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_todos).getActionView();
	                    todosRadio.setChecked(false);
	
	                    RadioButton rangoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias).getActionView();
	                    rangoRadio.setChecked(false);
	                    
	                    RadioButton rangoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias_plus).getActionView();
	                    rangoRadio2.setChecked(false);
	                    
	                    RadioButton rangoRadio3 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_30dias).getActionView();
	                    rangoRadio3.setChecked(false);
	                    
	                    RadioButton rangoRadio4 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_90dias).getActionView();
	                    rangoRadio4.setChecked(false);
	                    
	                    RadioButton anyoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo).getActionView();
	                    anyoRadio.setChecked(false);
	                    
	                    RadioButton anyoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_2anyo).getActionView();
	                    anyoRadio2.setChecked(false);
	                    
	                    RadioButton especificaRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_especifica).getActionView();
	                    especificaRadio.setChecked(false);
	
	                    filterState.putString("filtro_fecha_tipo", "hoy");
	                    
	                    hideSpecificDateItems();
	                    refreshFilterLabels();
	                }
	            }
	        });
        }

        RadioButton rangoFechas	= (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias).getActionView();
        if (rangoFechas != null) {
	        if (filtroFechaTipo != null) {
		        if (filtroFechaTipo.equals("7dias")) {
		            rangoFechas.setChecked(true);
		        }
	        }
	        rangoFechas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                    RadioButton todosRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_todos).getActionView();
	                    todosRadio.setChecked(false);
	
	                    RadioButton hoyRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_hoy).getActionView();
	                    hoyRadio.setChecked(false);
	
	                    RadioButton rangoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias_plus).getActionView();
	                    rangoRadio2.setChecked(false);
	                    
	                    RadioButton rangoRadio3 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_30dias).getActionView();
	                    rangoRadio3.setChecked(false);
	                    
	                    RadioButton rangoRadio4 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_90dias).getActionView();
	                    rangoRadio4.setChecked(false);
	                    
	                    RadioButton anyoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo).getActionView();
	                    anyoRadio.setChecked(false);
	                    
	                    RadioButton anyoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_2anyo).getActionView();
	                    anyoRadio2.setChecked(false);
	                    
	                    RadioButton especificaRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_especifica).getActionView();
	                    especificaRadio.setChecked(false);
	
	                    filterState.putString("filtro_fecha_tipo", "7dias");
	                    
	                    hideSpecificDateItems();
	                    refreshFilterLabels();
	                }
	            }
	        });
        }

        // Same pattern, writing the type 7diasplus.
        RadioButton rangoFechas2	= (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias_plus).getActionView();
        if (rangoFechas2 != null) {
	        if (filtroFechaTipo != null) {
		        if (filtroFechaTipo.equals("7diasplus")) {
		            rangoFechas2.setChecked(true);
		        }
	        }
	        rangoFechas2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                    RadioButton todosRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_todos).getActionView();
	                    todosRadio.setChecked(false);

	                    RadioButton hoyRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_hoy).getActionView();
	                    hoyRadio.setChecked(false);
	
	                    RadioButton rangoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias).getActionView();
	                    rangoRadio.setChecked(false);
	                    
	                    RadioButton rangoRadio3 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_30dias).getActionView();
	                    rangoRadio3.setChecked(false);
	                    
	                    RadioButton rangoRadio4 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_90dias).getActionView();
	                    rangoRadio4.setChecked(false);
	                    
	                    RadioButton anyoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo).getActionView();
	                    anyoRadio.setChecked(false);
	                    
	                    RadioButton anyoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_2anyo).getActionView();
	                    anyoRadio2.setChecked(false);
	                    
	                    RadioButton especificaRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_especifica).getActionView();
	                    especificaRadio.setChecked(false);
	
	                    filterState.putString("filtro_fecha_tipo", "7diasplus");
	                    
	                    hideSpecificDateItems();
	                    refreshFilterLabels();
	                }
	            }
	        });
        }

        // Same pattern, writing the type 30dias.
        RadioButton rangoFechas3	= (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_30dias).getActionView();
        if (rangoFechas3 != null) {
	        if (filtroFechaTipo != null) {
		        if (filtroFechaTipo.equals("30dias")) {
		            rangoFechas3.setChecked(true);
		        }
	        }
	        rangoFechas3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                    RadioButton todosRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_todos).getActionView();
	                    todosRadio.setChecked(false);
	
	                    RadioButton hoyRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_hoy).getActionView();
	                    hoyRadio.setChecked(false);
	
	                    RadioButton rangoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias_plus).getActionView();
	                    rangoRadio2.setChecked(false);
	                    
	                    RadioButton rangoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias).getActionView();
	                    rangoRadio.setChecked(false);
	                    
	                    RadioButton rangoRadio4 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_90dias).getActionView();
	                    rangoRadio4.setChecked(false);
	                    
	                    RadioButton anyoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo).getActionView();
	                    anyoRadio.setChecked(false);
	                    
	                    RadioButton anyoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_2anyo).getActionView();
	                    anyoRadio2.setChecked(false);
	                    
	                    RadioButton especificaRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_especifica).getActionView();
	                    especificaRadio.setChecked(false);
	
	                    filterState.putString("filtro_fecha_tipo", "30dias");
	                    
	                    hideSpecificDateItems();
	                    refreshFilterLabels();
	                }
	            }
	        });
        }

        // Same pattern, writing the type 90dias.
        RadioButton rangoFechas4	= (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_90dias).getActionView();
        if (rangoFechas4 != null) {
	        if (filtroFechaTipo != null) {
		        if (filtroFechaTipo.equals("90dias")) {
		            rangoFechas4.setChecked(true);
		        }
	        }
	        rangoFechas4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                    RadioButton todosRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_todos).getActionView();
	                    todosRadio.setChecked(false);
	
	                    RadioButton hoyRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_hoy).getActionView();
	                    hoyRadio.setChecked(false);
	
	                    RadioButton rangoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias_plus).getActionView();
	                    rangoRadio2.setChecked(false);
	                    
	                    RadioButton rangoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias).getActionView();
	                    rangoRadio.setChecked(false);
	                    
	                    RadioButton rangoRadio3 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_30dias).getActionView();
	                    rangoRadio3.setChecked(false);
	                    
	                    RadioButton anyoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo).getActionView();
	                    anyoRadio.setChecked(false);
	                    
	                    RadioButton anyoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_2anyo).getActionView();
	                    anyoRadio2.setChecked(false);
	                    
	                    RadioButton especificaRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_especifica).getActionView();
	                    especificaRadio.setChecked(false);
	
	                    filterState.putString("filtro_fecha_tipo", "90dias");
	                    
	                    hideSpecificDateItems();
	                    refreshFilterLabels();
	                }
	            }
	        });
        }

        // The title is built from a format string and the current year, so with current year Y
        // this item reads Y and the next reads Y minus 1.
        MenuItem anyoActual	= menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo);
        anyoActual.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR)));
        RadioButton anyoFechas	= (RadioButton) anyoActual.getActionView();
        if (anyoFechas != null) {
	        if (filtroFechaTipo != null) {
		        if (filtroFechaTipo.equals("1anyo")) {
		            anyoFechas.setChecked(true);
		        }
	        }
	        anyoFechas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                    RadioButton todosRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_todos).getActionView();
	                    todosRadio.setChecked(false);
	
	                    RadioButton hoyRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_hoy).getActionView();
	                    hoyRadio.setChecked(false);
	
	                    RadioButton rangoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias_plus).getActionView();
	                    rangoRadio2.setChecked(false);
	                    
	                    RadioButton rangoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias).getActionView();
	                    rangoRadio.setChecked(false);
	                    
	                    RadioButton rangoRadio3 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_30dias).getActionView();
	                    rangoRadio3.setChecked(false);
	                    
	                    RadioButton rangoRadio4 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_90dias).getActionView();
	                    rangoRadio4.setChecked(false);
	                    
	                    RadioButton anyoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_2anyo).getActionView();
	                    anyoRadio2.setChecked(false);
	                    
	                    RadioButton especificaRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_especifica).getActionView();
	                    especificaRadio.setChecked(false);
	
	                    filterState.putString("filtro_fecha_tipo", "1anyo");
	                    
	                    hideSpecificDateItems();
	                    refreshFilterLabels();
	                }
	            }
	        });
        }

        // Previous-year preset; its title uses the current year minus 1, and its listener writes
        // the type 2anyo.
        MenuItem anyoAnterior	= menu.findItem(R.id.menu_ordenes_filtro_fecha_2anyo);
        anyoAnterior.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR) - 1));
        RadioButton anyoFechas2	= (RadioButton) anyoAnterior.getActionView();
        if (anyoFechas2 != null){
	        if (filtroFechaTipo != null) {
		        if (filtroFechaTipo.equals("2anyo")) {
		            anyoFechas2.setChecked(true);
		        }
	        }
	        anyoFechas2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                    RadioButton todosRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_todos).getActionView();
	                    todosRadio.setChecked(false);
	
	                    RadioButton hoyRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_hoy).getActionView();
	                    hoyRadio.setChecked(false);
	
	                    RadioButton rangoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias_plus).getActionView();
	                    rangoRadio2.setChecked(false);
	                    
	                    RadioButton rangoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias).getActionView();
	                    rangoRadio.setChecked(false);
	                    
	                    RadioButton rangoRadio3 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_30dias).getActionView();
	                    rangoRadio3.setChecked(false);
	                    
	                    RadioButton rangoRadio4 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_90dias).getActionView();
	                    rangoRadio4.setChecked(false);
	                    
	                    RadioButton anyoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo).getActionView();
	                    anyoRadio.setChecked(false);
	                    
	                    RadioButton especificaRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_especifica).getActionView();
	                    especificaRadio.setChecked(false);
	
	                    filterState.putString("filtro_fecha_tipo", "2anyo");
	                    
	                    hideSpecificDateItems();
	                    refreshFilterLabels();
	                }
	            }
	        });
        }

        // For especifica the from and to rows are shown here directly, because setChecked(true)
        // runs before the listener exists and so cannot show them.
        RadioButton rango	= (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_especifica).getActionView();
        if (rango != null) {
	        if (filtroFechaTipo != null) {
		        if (filtroFechaTipo.equals("especifica")) {
		            showSpecificDateItems();
		            rango.setChecked(true);
		        }
	        }
	        rango.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked) {
	                    RadioButton todosRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_todos).getActionView();
	                    todosRadio.setChecked(false);
	
	                    RadioButton hoyRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_hoy).getActionView();
	                    hoyRadio.setChecked(false);
	
	                    RadioButton rangoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias_plus).getActionView();
	                    rangoRadio2.setChecked(false);
	                    
	                    RadioButton rangoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_7dias).getActionView();
	                    rangoRadio.setChecked(false);
	                    
	                    RadioButton rangoRadio3 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_30dias).getActionView();
	                    rangoRadio3.setChecked(false);
	                    
	                    RadioButton rangoRadio4 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_90dias).getActionView();
	                    rangoRadio4.setChecked(false);
	                    
	                    RadioButton anyoRadio = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_1anyo).getActionView();
	                    anyoRadio.setChecked(false);
	                    
	                    RadioButton anyoRadio2 = (RadioButton) menu.findItem(R.id.menu_ordenes_filtro_fecha_2anyo).getActionView();
	                    anyoRadio2.setChecked(false);
	                    
	                    filterState.putString("filtro_fecha_tipo", "especifica");
	                    
	                    // resetDateRangeToYear writes year-to-date into filterState and the
	                    // settings before showSpecificDateItems reads them back, so the rows start
	                    // from that range.
	                    resetDateRangeToYear();
	                    
	                    showSpecificDateItems();
	                    
	                    refreshFilterLabels();
	                }
	            }
	        });
        }
    }
    
    /**
     * Stores the start in filterState and in the settings whether or not filter memory is on, then
     * shows it formatted in the from row. Callers that need a day boundary set the time of day
     * before calling.
     */
    private void setFromDate(Calendar date) {
        TextView desdeTextView	= (TextView) navView.getMenu().findItem(R.id.menu_ordenes_filtro_fecha_especifica_desde).getActionView();

        filterState.putLong("filtro_fecha_desde", date.getTimeInMillis() );

        prefs.setJobFromDate(date.getTimeInMillis() );
        prefs.resetPreferences();

        desdeTextView.setText(DateUtils.formatNumericDate(date, false, true, true)); 
    }

    
    /**
     * Counterpart of setFromDate for the end of the range, writing filtro_fecha_hasta, the stored
     * end date and the to row.
     */
    private void setToDate(Calendar date) {
        TextView desdeTextView	= (TextView) navView.getMenu().findItem(R.id.menu_ordenes_filtro_fecha_especifica_hasta).getActionView();

        filterState.putLong("filtro_fecha_hasta", date.getTimeInMillis() );

        prefs.setJobToDate(date.getTimeInMillis() );
        prefs.resetPreferences();

        desdeTextView.setText(DateUtils.formatNumericDate(date, false, true, true)); 
    }

    /**
     * Hides the from and to rows and resets the range to year-to-date, so once a preset is chosen
     * the stored from and to no longer hold an earlier custom range.
     */
    private void hideSpecificDateItems() {
        final Menu filterMenu = navView.getMenu();

        filterMenu.findItem(R.id.menu_ordenes_filtro_fecha_especifica_desde).setVisible(false);
        filterMenu.findItem(R.id.menu_ordenes_filtro_fecha_especifica_hasta).setVisible(false);

        resetDateRangeToYear();
    }

    /**
     * Runs after every filter change. It redraws each drawer label from filterState, recomputes
     * from and to for preset date types, saves the choices when filter memory is on, updates the
     * filter icon and pushes filterState to the list. When filterState is null it does nothing.
     */
    private void refreshFilterLabels() {
        if (filterState != null) {
            // Here a missing date type stays null rather than defaulting to 1anyo; null then takes
            // the preset branch below and is passed to buildDateRangeBundle as it is.
            final String filtroFechaTipo = filterState.getString("filtro_fecha_tipo", null);
            final String filtroEstado	 = filterState.getString("filtro_estado", "todos");
            final int    filtroPrioridad = filterState.getInt("filtro_prioridad", 0);
            final String filtroPartes	 = filterState.getString("filtro_partes", "todos");

            final int    filtroCliente	 = filterState.getInt("FILTRAR_CLIENTE", 0);
            
            TextView estado = (TextView) navView.getMenu().findItem(R.id.menu_ordenes_filtro_estado).getActionView();
            if (filtroEstado == null) {
                estado.setText(R.string.valor_todos);
            } else {
                switch (filtroEstado) {
                    case "abierto":
                        estado.setText(getString(R.string.valor_estado_abierto));
                        break;
                    case "cerrado":
                        estado.setText(getString(R.string.valor_estado_cerrado));
                        break;
                    default:
                        estado.setText(getString(R.string.valor_todos));
                        break;
                }
            }

            TextView prioridad = (TextView) navView.getMenu().findItem(R.id.menu_ordenes_filtro_prioridad).getActionView();
            // Priority 0 shows "all"; another code shows the priority name, and an unknown code
            // leaves the label unchanged.
            if (filtroPrioridad != 0) {
            	database.open();
                Priority estadoOrden	= database.getItem(filtroPrioridad);
                database.close();

                if (estadoOrden != null) {
                    String name	= estadoOrden.getName();

                    // Same capitalization as the priority dialog, so "alta" becomes "Alta".
                    try {
                        if (name.length() > 1) {
                            name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    prioridad.setText(name);
                }
            } else {
                prioridad.setText(getString(R.string.valor_todos));
            }

            TextView partes = (TextView) navView.getMenu().findItem(R.id.menu_ordenes_filtro_partes).getActionView();
            if (filtroPartes == null) {
            	partes.setText(R.string.valor_todos);
            } else {
            	switch (filtroPartes) {
            		case "con":
            			partes.setText(getString(R.string.filtro_ordenes_con_parte));
            			break;
            		case "sin":
            			partes.setText(getString(R.string.filtro_ordenes_sin_parte));
            			break;
            		default:
            			partes.setText(getString(R.string.valor_todos));
            			break;
            	}
            }
            
            TextView cliente = (TextView) navView.getMenu().findItem(R.id.menu_ordenes_filtro_cliente).getActionView();
            // The account name is read fresh on each refresh, so a client chosen through
            // clientLauncher shows as soon as its code is stored.
            if (filtroCliente != 0) {
            	database.open();
                Client clienteCuenta	= database.findAccount(filtroCliente);
                database.close();
                if (clienteCuenta != null) {
                    cliente.setText(clienteCuenta.getName());
                }        
            } else {
            	cliente.setText(getString(R.string.valor_ninguno));
            }
            
            // Only especifica keeps the dates set by the pickers. Every other type, null included,
            // is turned into a from and to pair by DateUtils.buildDateRangeBundle, read from its
            // FECHA_DESDE and FECHA_HASTA keys.
            if (filtroFechaTipo == null || !filtroFechaTipo.equals("especifica")) {
                Bundle bundle	= DateUtils.buildDateRangeBundle(filtroFechaTipo);
                filterState.putLong("filtro_fecha_desde", bundle.getLong("FECHA_DESDE"));
                filterState.putLong("filtro_fecha_hasta", bundle.getLong("FECHA_HASTA"));
            }

            // The client filter and the from and to values are not written here; setFromDate and
            // setToDate already store the dates on every change.
            if (prefs.isFilterRemember() ) {
                prefs.setJobStatus(filtroEstado);
                prefs.setJobPriority(filtroPrioridad);
                prefs.setJobDateType(filtroFechaTipo);
                prefs.setJobParts(filtroPartes);

                prefs.resetPreferences();
            }

            if (filtroEstado == null || !filtroEstado.equals("todos") || filtroPrioridad != 0 || filtroFechaTipo == null || !filtroFechaTipo.equals("1anyo") || filtroPartes == null || !filtroPartes.equals("todos")) {
                filterButton.setImageDrawable( ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar_selected) );
            } else {
                filterButton.setImageDrawable( ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar) );
            }

            // Without an attached fragment the new values stay only in filterState; a fragment
            // created later in initViews receives that Bundle as its arguments.
            WorkOrdersListFragment workOrdersList	= (WorkOrdersListFragment) getSupportFragmentManager().findFragmentByTag("ordenes_trabajo_lista");
            if (workOrdersList != null) {
                workOrdersList.setFilterArgs(filterState);
            }
        }
    }

    /**
     * Answers from every RadioSelectionDialog opened here, routed by the dialogMode chosen when
     * the dialog was created; the tag argument is not used. Modes not listed in the switch are
     * ignored.
     */
    @Override
    public void onSelected(String dialogMode, String value, String tag) {
        switch (dialogMode) {
            case "dialog_orden_trabajo_orden":
                // numero and fecha update the label and the stored sort field. The value is then
                // passed to filterByFirstKey, even when it is neither of those two.
                switch (value) {
                    case "numero":
                        sortLabel.setText(getString(R.string.valor_orden_trabajo_numero) );
                        prefs.setWorkOrderOrder("numero");
                        break;
                    case "fecha":
                        sortLabel.setText(getString(R.string.valor_orden_trabajo_fecha_servicio) );
                        prefs.setWorkOrderOrder("fecha");
                        break;
                }

                prefs.resetPreferences();

                WorkOrdersListFragment workOrdersList = (WorkOrdersListFragment) getSupportFragmentManager().findFragmentByTag("ordenes_trabajo_lista");
                if (workOrdersList != null) {
                    workOrdersList.filterByFirstKey(value);
                }
                break;
            case "dialog_filtrar_estado":
                filterState.putString("filtro_estado", value);
                refreshFilterLabels();
                break;
            case "dialog_filtrar_parte":
                filterState.putString("filtro_partes", value);
                refreshFilterLabels();
                break;
            case "dialog_filtrar_prioridad":
            	// The values are the id strings built in setupFilterMenu, so parseInt receives
            	// decimal codes; "0" clears the priority filter.
            	filterState.putInt("filtro_prioridad", Integer.parseInt(value));
                refreshFilterLabels();
                break;
        }
    }

    /**
     * Cancelling any dialog leaves filterState and the labels unchanged.
     */
    @Override
    public void onCancelled(String tag) {

    }

    /**
     * Handles messages from the list fragment. Both KEY_FRAGMENT, which must be
     * ordenes_trabajo_lista, and ORDEN_TRABAJO_ACCION must be present; otherwise the call is
     * ignored.
     */
    @Override
    public void onFragmentInteraction(final Bundle arguments) {
        final String tag    	= arguments.getString("KEY_FRAGMENT");
        final String action		= arguments.getString("ORDEN_TRABAJO_ACCION");

        if (tag != null && action != null ) {
            if (tag.equals("ordenes_trabajo_lista")) {
                switch (action) {
                    case "scroll":
                        // sentido above 0 shows the new-order button, and 0 or below hides it.
                        // When canCreateOrder is false the button is left as initViews set it. In
                        // routes mode canCreateOrder queries the database on every scroll message.
                        final int scroll = arguments.getInt("sentido");
                        if (canCreateOrder() ) {
                            if (scroll > 0) {
                                if (!newOrderButton.isShown() ) {
                                    newOrderButton.show();
                                }
                            } else {
                                if (newOrderButton.isShown()) {
                                    newOrderButton.hide();
                                }
                            }
                        }
                        break;
                    case "accion_orden_trabajo":
                        // Opens ActOrden with the same action string and the order number;
                        // returning through orderLauncher reloads the list.
                        final int autonum_detalles			= arguments.getInt("ORDEN_TRABAJO_AUTONUM");

                        final Intent activity	= new Intent(this, ActOrden.class);
                        activity.putExtra("ORDEN_TRABAJO_ACCION", action);
                        activity.putExtra("autonum_detalles", autonum_detalles);

                        orderLauncher.launch(activity);

                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        break;
                    case "accion_enviar_orden_trabajo":
                        database.open();
                        // The order is loaded by SERVICIO_AUTONUM here only to choose the title
                        // and prompt; the positive handler loads it again, so it acts on the state
                        // at click time.
                        Order order		= database.findLatest(arguments.getInt("SERVICIO_AUTONUM"));
                        String label	= order.getDisplayName(this, database);
                        database.close();

                        MessageDialog alert;

                        // State 0 shows the finish prompt. Any other state shows the cancel
                        // prompt, whose confirmation writes state 0.
                        if (order.getState() == 0) {
                            alert = MessageDialog.newInstance(label, getString(R.string.dialog_finalizar_orden_trabajo_mensaje), getString(R.string.boton_finalizar), getString(R.string.boton_cancelar), null, arguments, "dialog_cerrar_orden");
                        } else {
                            alert = MessageDialog.newInstance(label, getString(R.string.dialog_cancelar_orden_trabajo_mensaje), getString(R.string.boton_si), getString(R.string.boton_cancelar), null, arguments, "dialog_cerrar_orden");
                        }
                        alert.setListener(new MessageDialog.ButtonListener() {
                            @Override
                            public void onPositive(String dialogMode, Bundle arguments) {
                                if (arguments != null) {
                                    database.open();
                                    Order order = database.findLatest(arguments.getInt("SERVICIO_AUTONUM"));
                                    database.close();

                                    // State 0 goes through validation and location checks in
                                    // handleSendResult. Otherwise the state is written as 0, the
                                    // in-memory order is updated to match, and the list reloads.
                                    if (order.getState() == 0) {
                                        handleSendResult(order);
                                    } else {
                                        database.open();
                                        database.setWorkOrderState(order.getId(), 0);
                                        database.close();

                                        order.setState(0);
                                        refreshOrdersList();
                                    }
                                }
                            }

                            @Override
                            public void onNegative(String dialogMode, Bundle arguments) {

                            }

                            @Override
                            public void onNeutral(String dialogMode, Bundle arguments) {

                            }
                        });
                        // The dialog is tagged dialog_cerrar_orden, the same string given to
                        // newInstance as its mode.
                        alert.show(getSupportFragmentManager(), "dialog_cerrar_orden");
                        break;
                }
            }
        }
    }

    /**
     * Handles only the two specific-date rows. Each opens a DatePickerHelper whose listener
     * normalizes the time, stores the date and refreshes the labels. Every path returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int itemId	= item.getItemId();

        if (itemId == R.id.menu_ordenes_filtro_fecha_especifica_desde) {
            // Initial picker date: the remembered start when filter memory is on and it is
            // non-zero, else filterState's start when non-zero, else the current moment.
            Calendar fechaDesde	= Calendar.getInstance();
            if (prefs.isFilterRemember() && prefs.getJobFromDate() != 0) {
                fechaDesde.setTimeInMillis(prefs.getJobFromDate() );
            } else if (filterState != null && filterState.getLong("filtro_fecha_desde", 0) != 0) {
                fechaDesde.setTimeInMillis(filterState.getLong("filtro_fecha_desde", Calendar.getInstance().getTimeInMillis() ) );
            }

            final DatePickerHelper desde	= new DatePickerHelper(null, fechaDesde, true, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_desde");
            desde.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(String dialogMode, Calendar date) {
                    // Whatever time the Calendar carries, the start becomes 00:00:00.000 of the
                    // chosen day, so the range begins at the first millisecond of that day.
                    date.set(Calendar.HOUR_OF_DAY, 0);
                    date.set(Calendar.MINUTE, 0);
                    date.set(Calendar.SECOND, 0);
                    date.set(Calendar.MILLISECOND, 0);

                    setFromDate(date);
                    refreshFilterLabels();
                }

                @Override
                public void onCancel(String dialogMode) {

                }
            });
            desde.getPicker().show(getSupportFragmentManager(), "dialog_fecha_desde");

            return false;
        }

        if (itemId == R.id.menu_ordenes_filtro_fecha_especifica_hasta) {
            // Same fallback order as for the start: the remembered end, then filterState's end,
            // then the current moment.
            Calendar fechaHasta	= Calendar.getInstance();
            if (prefs.isFilterRemember() && prefs.getJobToDate() != 0) {
                fechaHasta.setTimeInMillis(prefs.getJobToDate() );
            } else if (filterState != null && filterState.getLong("filtro_fecha_hasta", 0) != 0) {
                fechaHasta.setTimeInMillis(filterState.getLong("filtro_fecha_hasta", Calendar.getInstance().getTimeInMillis() ) );
            }

            final DatePickerHelper hasta	= new DatePickerHelper(null, fechaHasta, true, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_hasta");
            hasta.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(String dialogMode, Calendar date) {
                    // The end becomes 23:59:59.999 of the chosen day, so the range covers the
                    // whole last day.
                    date.set(Calendar.HOUR_OF_DAY, 23);
                    date.set(Calendar.MINUTE, 59);
                    date.set(Calendar.SECOND, 59);
                    date.set(Calendar.MILLISECOND, 999);

                    setToDate(date);
                    refreshFilterLabels();
                }

                @Override
                public void onCancel(String dialogMode) {

                }
            });
            hasta.getPicker().show(getSupportFragmentManager(), "dialog_fecha_hasta");
        }

        return false;
    }
    
    /**
     * An open drawer is closed first; only a back press with the drawer closed leaves the screen
     * with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
        } else {
            closeWithCancel();
        }
    }

    /**
     * Order matters here: settings and database are obtained first, filterState is built before
     * initViews reads it, and the launchers are registered while still in onCreate, which
     * registerForActivityResult requires before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prefs   		= AppSettings.getInstance(getApplicationContext() );
        database 		= DatabaseFacade.getInstance(this);
        
        LocaleUtils.applyLocale(this, prefs);
        
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_ordenes);

        syncReceiver	= new OrdenesSyncReceiver();

        filterState = new Bundle();

        // After recreation every filter key is copied from the saved state, mirroring
        // onSaveInstanceState; the intent extras and stored settings are not read again.
        if (savedInstanceState != null) {
            ordenDesde	= savedInstanceState.getString("orden_desde");

            filterText		= savedInstanceState.getString("filtro_texto");

            currentPage = savedInstanceState.getInt("pagina_actual");

            filterState.putLong("filtro_fecha_desde", savedInstanceState.getLong("filtro_fecha_desde", 0) );
            filterState.putLong("filtro_fecha_hasta", savedInstanceState.getLong("filtro_fecha_hasta", 0) );
            filterState.putString("filtro_fecha_tipo", savedInstanceState.getString("filtro_fecha_tipo", null) );
            filterState.putString("filtro_estado", savedInstanceState.getString("filtro_estado", "todos") );
            filterState.putInt("filtro_prioridad", savedInstanceState.getInt("filtro_prioridad", 0) );
            filterState.putString("filtro_partes", savedInstanceState.getString("filtro_partes", null) );
            
            filterState.putInt("FILTRAR_CLIENTE", savedInstanceState.getInt("FILTRAR_CLIENTE", 0) );
        } else {
            final Intent intent	= this.getIntent();
            // A FILTRAR_CLIENTE extra preselects a client filter; 0 or a missing extra means no
            // client filter.
            if (intent != null) {
                ordenDesde		= intent.getStringExtra("ORDEN_TRABAJO_DESDE");
                filterState.putInt("FILTRAR_CLIENTE", intent.getIntExtra("FILTRAR_CLIENTE", 0) );
            }

            if (prefs.isFilterRemember()) {
                filterState.putString("filtro_estado", prefs.getJobStatus() );
                filterState.putInt("filtro_prioridad", prefs.getJobPriority() );
                filterState.putString("filtro_fecha_tipo", prefs.getJobDateType() );
                filterState.putString("filtro_partes", prefs.getJobParts() );

                // A remembered especifica restores the exact saved from and to. Any other
                // remembered type, null included, gets a range computed for today, so a remembered
                // 7dias moves with the current date.
                if (prefs.getJobDateType() == null || !prefs.getJobDateType().equals("especifica") ) {
                    Bundle bundle	= DateUtils.buildDateRangeBundle(prefs.getJobDateType() );
                    filterState.putLong("filtro_fecha_desde", bundle.getLong("FECHA_DESDE") );
                    filterState.putLong("filtro_fecha_hasta", bundle.getLong("FECHA_HASTA") );
                } else {
                    filterState.putLong("filtro_fecha_desde", prefs.getJobFromDate() );
                    filterState.putLong("filtro_fecha_hasta", prefs.getJobToDate() );
                }
            } else {
                // Without filter memory the screen opens on the current-year range; state,
                // priority and parts stay unset and read as their defaults.
                filterState.putString("filtro_fecha_tipo", "1anyo");

                Bundle bundle	= DateUtils.buildDateRangeBundle("1anyo");
                filterState.putLong("filtro_fecha_desde", bundle.getLong("FECHA_DESDE") );
                filterState.putLong("filtro_fecha_hasta", bundle.getLong("FECHA_HASTA") );
            }
            
            // Counters are reset only on a fresh start, not after recreation.
            prefs.resetNewCounters();
            prefs.resetPreferences();
        }

        initViews();
        registerActivityLaunchers();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ordenes, menu);

        final MenuItem filter		= menu.findItem(R.id.opc_ordenes_buscar);
        final SearchView textFilter	= (SearchView) filter.getActionView();
        
        // MAX_VALUE lets the expanded search field take the full toolbar width.
        textFilter.setMaxWidth(Integer.MAX_VALUE);

        // setQuery runs before the listener is attached, so it triggers no callback; the list is
        // therefore given the restored text through updateTextFilter directly.
        if (filterText != null && !filterText.isEmpty() ) {
        	filter.expandActionView();

            textFilter.setQuery(filterText, true);

            WorkOrdersListFragment workOrdersList	= (WorkOrdersListFragment) getSupportFragmentManager().findFragmentByTag("ordenes_trabajo_lista");
            if (workOrdersList != null) {
                workOrdersList.updateTextFilter(filterText);
            }
        }

        // Typing calls applyTextFilter and submitting calls updateTextFilter. Both return false,
        // which leaves the SearchView's default handling in place.
        textFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				WorkOrdersListFragment workOrdersList	= (WorkOrdersListFragment) getSupportFragmentManager().findFragmentByTag("ordenes_trabajo_lista");
				if (workOrdersList != null) {
					workOrdersList.applyTextFilter(query);
                    filterText	= query;
				}

				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String newText) {
                WorkOrdersListFragment workOrdersList	= (WorkOrdersListFragment) getSupportFragmentManager().findFragmentByTag("ordenes_trabajo_lista");
                if (workOrdersList != null) {
                    workOrdersList.updateTextFilter(newText);
                    filterText  = newText;
                }

                return false;
			}
		});
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Screens started here go through orderLauncher, so the list reloads when they return.
     * Unhandled items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id	= item.getItemId();

        // The toolbar up arrow behaves exactly like the back key, including closing an open drawer
        // first.
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        } else if (id == R.id.opc_ordenes_buscar) {
            return true;
        } else if (id == R.id.opc_ordenes_lista_servicios) {
            final Intent activity	= new Intent(this, ActOrdenServicios.class);
            orderLauncher.launch(activity);

            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            return true;
        } else if (id == R.id.opc_ordenes_servicio_nuevo) {
            // A service without an order: ActServicioLibre picks its client, then opens it in ActServicio.
            orderLauncher.launch(new Intent(this, ActServicioLibre.class).putExtra("servicio_accion", "servicio_nuevo"));
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            return true;
        } else if (id == R.id.opc_ordenes_opciones) {
            final Intent activity	= new Intent(this, ActConfiguracion.class);
            // conf_fragment selects the order settings section of ActConfiguracion.
            activity.putExtra("conf_fragment", "pref_header_ordenes");
            orderLauncher.launch(activity);

            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops sync-driven reloads while the screen is not in the foreground; unlockSync is called
     * here and again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);

        SyncFunctions.unlockSync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only broadcasts with this action and the default category reach the receiver; it stays
        // registered between onResume and onPause.
        IntentFilter filter	= new IntentFilter("es.brasalor.mobile.sincronizacion");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);

        SyncFunctions.unlockSync();
    }
    
    /**
     * Writes the same keys that onCreate reads back after recreation. When filterState is null,
     * only the non-filter values are saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("orden_desde", ordenDesde);

        savedInstanceState.putString("filtro_texto", filterText);

        if (filterState != null) {
            savedInstanceState.putLong("filtro_fecha_desde", filterState.getLong("filtro_fecha_desde", 0) );
            savedInstanceState.putLong("filtro_fecha_hasta", filterState.getLong("filtro_fecha_hasta", 0) );
            savedInstanceState.putString("filtro_fecha_tipo", filterState.getString("filtro_fecha_tipo", null) );
            savedInstanceState.putString("filtro_estado", filterState.getString("filtro_estado", "todos") );
            savedInstanceState.putInt("filtro_prioridad", filterState.getInt("filtro_prioridad", 0) );
            savedInstanceState.putString("filtro_partes", filterState.getString("filtro_partes", "todos") );
            savedInstanceState.putInt("FILTRAR_CLIENTE", filterState.getInt("FILTRAR_CLIENTE", 0) );
        }

        savedInstanceState.putInt("pagina_actual", currentPage);
    }

    /**
     * Sets up the toolbar controls, the list fragment and the action bar, then calls
     * setupFilterMenu last, because it needs filterButton already found and sets its icon.
     */
    private void initViews() {
        sortLabel = findViewById(R.id.tvSpnOrdenarPor);

        filterButton = findViewById(R.id.btnFiltrar);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });

        sortButton = findViewById(R.id.btnAscDesc);
        // The sort direction is stored as ASC or DESC. The icon follows the stored value, each
        // click flips it, and the new direction goes to filterBySecondKey.
        if (prefs.getWorkOrderSort().equals("ASC") ) {
            sortButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_sort_by_alpha));
        } else {
            sortButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_sort_by_alpha_rev));
        }

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getWorkOrderSort().equals("ASC") ) {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(ActOrdenes.this, R.drawable.ic_action_sort_by_alpha_rev));
                    prefs.setWorkOrderSort("DESC");
                } else {
                    sortButton.setImageDrawable(ContextCompat.getDrawable(ActOrdenes.this, R.drawable.ic_action_sort_by_alpha));
                    prefs.setWorkOrderSort("ASC");
                }

                prefs.resetPreferences();

                WorkOrdersListFragment workOrdersList	= (WorkOrdersListFragment) getSupportFragmentManager().findFragmentByTag("ordenes_trabajo_lista");
                if (workOrdersList != null) {
                    workOrdersList.filterBySecondKey(prefs.getWorkOrderSort());
                }
            }
        });

        // Opens the sort-field dialog with mode dialog_orden_trabajo_orden, preselecting the
        // stored field; onSelected handles the answer.
        sortLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] ordenOptions        = getResources().getStringArray(R.array.orden_ordenes_trabajo);
                String[] ordenOptionsValues	 = getResources().getStringArray(R.array.orden_ordenes_trabajo_valores);

                ArrayList<String> optionsLabels	 = new ArrayList<>(Arrays.asList(ordenOptions));
                ArrayList<String> optionsValues	 = new ArrayList<>(Arrays.asList(ordenOptionsValues));
                
                String currentValue				= prefs.getWorkOrderOrder();

                RadioSelectionDialog dialog	= RadioSelectionDialog.newInstance(getString(R.string.label_orden_elementos), null, null, "dialog_orden_trabajo_orden", optionsLabels, optionsValues, currentValue, null);
                dialog.show(getSupportFragmentManager(), "dialog_orden_trabajo_orden");
            }
        });

        // Any stored value other than numero or fecha is shown as numero and written back as
        // numero.
        switch (prefs.getWorkOrderOrder() ) {
            case "numero":
                sortLabel.setText(getString(R.string.valor_orden_trabajo_numero) );
                break;
            case "fecha":
                sortLabel.setText(getString(R.string.valor_orden_trabajo_fecha_servicio) );
                break;
            default:
                sortLabel.setText(getString(R.string.valor_orden_trabajo_numero));
                prefs.setWorkOrderOrder("numero");
                break;
        }

        newOrderButton = findViewById(R.id.fbOrdenNuevo);
        // The button state is set once here, then changed only by scroll events in
        // onFragmentInteraction.
        if (canCreateOrder() ) {
            newOrderButton.show();
            // Opens ActOrdenDetalles with servicio_accion=servicio_nuevo; the return goes through
            // orderLauncher and reloads the list.
            newOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent activity	= new Intent(ActOrdenes.this, ActOrdenDetalles.class);
                    activity.putExtra("servicio_accion", "servicio_nuevo");

                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

                    orderLauncher.launch(activity);
                }
            });
        } else {
            newOrderButton.hide();
        }

        final FragmentTransaction ft	= getSupportFragmentManager().beginTransaction();

        // The fragment is looked up by tag first, so after recreation the existing instance is
        // reused. Only a newly created fragment gets filterState here; later changes reach the
        // list through setFilterArgs in refreshFilterLabels.
        Fragment fragment	= getSupportFragmentManager().findFragmentByTag("ordenes_trabajo_lista");
        if (fragment == null) {
            fragment	= new WorkOrdersListFragment();
            fragment.setArguments(filterState);
        }

        // Reusing the tag keeps every findFragmentByTag("ordenes_trabajo_lista") call in this
        // class working. commit only schedules the transaction, so those callers check for null.
        ft.replace(R.id.lytTrabajoOrdenesContainer, fragment, "ordenes_trabajo_lista");
        ft.commit();

        final Toolbar toolbar	= findViewById(R.id.toolbar);
        // The toolbar becomes the action bar so the options menu and up arrow appear in it; up is
        // routed to onBackPressed in onOptionsItemSelected.
        setSupportActionBar(toolbar);

        final ActionBar ab	= getSupportActionBar();
	    if (ab != null) {
	        ab.setDisplayHomeAsUpEnabled(true);
	        ab.setTitle(R.string.title_activity_act_orden_trabajo);
	    }

        setupFilterMenu();
    }

    /**
     * Both launchers must exist before any click handler calls launch. The handlers set in
     * initViews only run after onCreate returns, by which time this method has run.
     */
    private void registerActivityLaunchers() {
        clientLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(final ActivityResult result) {
                        // Only an OK result with data changes the client filter; a missing CLIENTE
                        // extra gives 0, which clears it.
                        if (result.getResultCode() == RESULT_OK) {
                            if (result.getData() != null) {
                                int clienteBuscar	= result.getData().getIntExtra("CLIENTE", 0);

                                filterState.putInt("FILTRAR_CLIENTE", clienteBuscar);

                                refreshFilterLabels();
                            }
                        }
                    }
                }
        );

        orderLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(final ActivityResult result) {
                        // Reloads regardless of result code, so even a cancelled screen causes a
                        // refresh.
                        refreshOrdersList();
                    }
                }
        );
    }

    // In routes mode the database decides; otherwise a representative or worker must be configured
    private boolean canCreateOrder() {
        // Without the create permission the result is false in every mode. In routes mode a period
        // number of 0 also gives false without touching the database; otherwise the answer is
        // hasOpenPeriod. Outside routes mode the answer is true only when at least one of the two
        // codes is non-zero.
        if (prefs.isPermCreateOrders() ) {
            if (prefs.isRoutesMode() ) {
                if (prefs.getPeriodNumber() != 0) {
                    database.open();
                    boolean canCreate	= database.hasOpenPeriod(this);
                    database.close();

                    return canCreate;
                }
            } else {
                if (prefs.getRepresentative1() != 0 || prefs.getWorker1() != 0 ) {
                    return prefs.isPermCreateOrders();
                }
            }
        }

        return false;
    }
    
    /**
     * Sets the range to year-to-date, from the first millisecond of January 1 of this year to the
     * last millisecond of today. For example, on the 40th day of the year the range spans days 1
     * to 40. Both ends go through setFromDate and setToDate, which update filterState, the
     * settings and the row labels.
     */
    private void resetDateRangeToYear() {
        Calendar fechaDesde	= Calendar.getInstance();

        fechaDesde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) );
        fechaDesde.set(Calendar.MONTH, Calendar.JANUARY);
        fechaDesde.set(Calendar.DATE, 1);
        fechaDesde.set(Calendar.HOUR_OF_DAY, 0);
        fechaDesde.set(Calendar.MINUTE, 0);
        fechaDesde.set(Calendar.SECOND, 0);
        fechaDesde.set(Calendar.MILLISECOND, 0);

        Calendar fechaHasta	= Calendar.getInstance();
        fechaHasta.set(Calendar.HOUR_OF_DAY, 23);
        fechaHasta.set(Calendar.MINUTE, 59);
        fechaHasta.set(Calendar.SECOND, 59);
        fechaHasta.set(Calendar.MILLISECOND, 999);

        setFromDate(fechaDesde);
        setToDate(fechaHasta);
    }

    /**
     * Returns RESULT_CANCELED with an empty Intent, then plays the slide-back animation after
     * finish.
     */
    private void closeWithCancel() {
        Intent activity = new Intent();

        setResult(RESULT_CANCELED, activity);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
    
    // Validates the order before finishing it; on failure opens the offending screen or explains why
    private void handleSendResult(Order order) {
        // The database stays open for the whole method and is closed once at the end; dialog
        // listeners that run later open it themselves.
        database.open();

        // Only orders in state 0 are checked; any other state goes straight to the final close.
        if (order.getState() == 0) {
            // validate returns a Bundle with "ok" and, on failure, "error_type" plus the
            // keys each branch below reads. A missing or unknown error_type matches no case, so
            // nothing is shown.
            final Bundle checkResult	= order.validate(database, this);

            if (!checkResult.getBoolean("ok") ) {
                // A missing error_type becomes an empty string, which the switch can compare
                // without a null check.
                final String errorType	= checkResult.getString("error_type", "");
                    
                switch (errorType) {
                    // Positive only closes the dialog, negative opens the service for editing, and
                    // neutral passes the work name to WorkManager and then calls dismiss. For order 12
                    // and service 3 the name is "Subida_orden_12_servicio_3".
                    case "servicio_adjuntos":
                        // The dialog receives checkResult as its arguments. The title and message
                        // fall back to the drive strings when validate provides none.
                        MessageDialog drive	= MessageDialog.newInstance(
                                checkResult.getString("error_title", getString(R.string.drive_servicio_enqued_title)),
                                checkResult.getString("error_message", getString(R.string.drive_servicio_enqued)),
                                getString(android.R.string.ok),
                                getString(R.string.servicio_boton_modificar),
                                getString(R.string.drive_cancel_que),
                                checkResult,
                                "dialog_servicio"
                        );
                        drive.setListener(new MessageDialog.ButtonListener() {
                            @Override
                            public void onPositive(String dialogTag, Bundle arguments) {}

                            @Override
                            public void onNegative(String dialogTag, Bundle arguments) {
                                // Opens ActServicio with startActivity rather than a launcher, so
                                // returning from it does not reload the list.
                                final Intent activity = new Intent(ActOrdenes.this, ActServicio.class);
                                activity.putExtra("servicio_accion", "servicio_modificar");
                                activity.putExtra("servicio_autonum", arguments.getInt("servicio_autonum"));
                                startActivity(activity);            
                            }

                            @Override
                            public void onNeutral(String dialogTag, Bundle arguments) {
                                WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("Subida_orden_" + order.getId() + "_servicio_" + arguments.getInt("servicio_autonum"));

                                drive.dismiss();
                            }
                        });
                        drive.show(getSupportFragmentManager(), "dialog_servicio_adjuntos");
                        break;
                    case "servicio_trabajo":
                        // Opens the service task screen on the failing line, passing validate's
                        // message under servicio_tarea_error; its return reloads the list.
                        final Intent activity	= new Intent(this, ActServicioTrabajo.class);
                        activity.putExtra("accion", "modificar");

                        activity.putExtra("servicio_autonum", checkResult.getInt("servicio_trabajo_autonum"));
                        activity.putExtra("linea_servicio", checkResult.getInt("servicio_trabajo_linea"));
                        activity.putExtra("servicio_tarea_error", checkResult.getString("error_message"));

                        orderLauncher.launch(activity);

                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        break;
                    case "servicio":
                        // Opens the failing service for editing, with validate's message under
                        // servicio_error; its return reloads the list.
                        final Intent servicio	= new Intent(this, ActServicio.class);
                        servicio.putExtra("servicio_accion", "servicio_modificar");
                        servicio.putExtra("servicio_autonum", checkResult.getInt("servicio_autonum"));
                        servicio.putExtra("servicio_error", checkResult.getString("error_message"));
                        
                        orderLauncher.launch(servicio);

                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        break;
                    case "orden":
                        // Plain information dialog with only an OK button; a missing title or
                        // message becomes an empty string.
                        final MessageDialog noServicios	= MessageDialog.newInstance(
                                checkResult.getString("error_title", ""),
                                checkResult.getString("error_message", ""),
                                getString(android.R.string.ok),
                                null,
                                null,
                                null,
                                "dialog_sin_servicios"
                        );
                        noServicios.show(getSupportFragmentManager(), "dialog_sin_servicios");
                        break;
                }
            } else {
                // A valid order still needs a location when the setting is obligatoria or
                // preguntar, and exactly 0 for both latitude and longitude counts as no location.
                // With any other setting, or any non-zero coordinate, the order is finished at
                // once.
                if ((prefs.getOrderLocationRequiredValue().equals("obligatoria") || prefs.getOrderLocationRequiredValue().equals("preguntar")) && order.getId_lat() == 0 && order.getId_lng() == 0) {
                    String msg;
                    String pos;
                    String neg;
                    String neu;

                    // preguntar offers continue, set location and cancel; obligatoria offers only
                    // set location and cancel, with no neutral button.
                    if (prefs.getOrderLocationRequiredValue().equals("preguntar")) {
                        msg	= getString(R.string.dialog_orden_sin_ubicacion_finalizar);
                        pos	= getString(R.string.dialog_orden_sin_ubicacion_button_continuar);
                        neg	= getString(R.string.dialog_orden_sin_ubicacion_button_establecer);
                        neu	= getString(R.string.boton_cancelar);
                    } else {
                        msg	= getString(R.string.dialog_orden_sin_ubicacion_aviso);
                        pos	= getString(R.string.dialog_orden_sin_ubicacion_button_establecer);
                        neg	= getString(R.string.boton_cancelar);
                        neu = null;
                    }

                    final MessageDialog noLocation	= MessageDialog.newInstance(getString(R.string.info_sin_ubicacion), msg, pos, neg, neu, null, "dialog_orden_ubicacion");
                    noLocation.setListener(new MessageDialog.ButtonListener() {
                        @Override
                        public void onPositive(String dialogTag, Bundle arguments) {
                            // The setting is read again at click time. Under preguntar the
                            // positive button finishes the order without a location; under
                            // obligatoria it opens ActOrden to set the coordinates first.
                            if (prefs.getOrderLocationRequiredValue().equals("preguntar")) {
                                database.open();
                                database.setWorkOrderState(order.getId(), 1);
                                database.close();
                                refreshOrdersList();
                            } else {
                                final Intent activity	= new Intent(ActOrdenes.this, ActOrden.class);
                                activity.putExtra("ORDEN_TRABAJO_ACCION", "finalizar_establecer_coordenadas");
                                activity.putExtra("autonum_detalles", order.getId());
                                orderLauncher.launch(activity);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            }
                        }

                        @Override
                        public void onNegative(String dialogTag, Bundle arguments) {
                            // Under preguntar the negative button is the set-location choice;
                            // under obligatoria it is cancel and does nothing.
                            if (prefs.getOrderLocationRequiredValue().equals("preguntar")) {
                                final Intent activity = new Intent(ActOrdenes.this, ActOrden.class);
                                activity.putExtra("ORDEN_TRABAJO_ACCION", "finalizar_establecer_coordenadas");
                                activity.putExtra("autonum_detalles", order.getId());
                                orderLauncher.launch(activity);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            } 
                        }

                        @Override
                        public void onNeutral(String dialogTag, Bundle arguments) {
                        	
                        }
                    });
                    noLocation.show(getSupportFragmentManager(), "dialog_orden_ubicacion");
                } else {
                    // Finishing writes link value 1; the reopen path in onFragmentInteraction writes 0.
                    database.setWorkOrderState(order.getId(), 1);
                    // The list reloads right after the state write so the finished order shows its
                    // new state.
                    refreshOrdersList();
                }
            }
        }
        
        database.close();
    }

    /**
     * Inner class so it can reach the activity's fragment manager. It reacts only to the sync
     * action with fin_sincronizar true, reloading the list; other broadcasts of the same action
     * are ignored.
     */
    private class OrdenesSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action	= intent.getAction();

            if (action != null) {
                if (action.equals("es.brasalor.mobile.sincronizacion")) {
                    boolean finalizar = intent.getBooleanExtra("fin_sincronizar", false);

                    if (finalizar) {
                        WorkOrdersListFragment workOrdersList = (WorkOrdersListFragment) getSupportFragmentManager().findFragmentByTag("ordenes_trabajo_lista");
                        if (workOrdersList != null) {
                            workOrdersList.refreshOrders();
                        }
                    }
                }
            }
        }
    }
}
