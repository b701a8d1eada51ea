/*
 * Shows sales statistics in one of three fragment views and keeps a shared set of filters for
 * them: a date range, a document type and a client. It can also print the summary or detailed
 * report to a Bluetooth printer. The filters live in one Bundle that is seeded in onCreate,
 * changed by the date pickers, the filter drawer and the client picker, saved across recreation,
 * and pushed into the fragments found by tag. mostrarVista swaps the visible fragment and records
 * its tag in currentFragmentTag. That tag then decides which report kind the print path, the
 * Bluetooth result callbacks and the Back handling use. Printing connects through
 * BluetoothPrinterPicker and reacts to its result codes by asking for enabling, asking for
 * permission, retrying, or running the print task that matches the configured printer type.
 */
package es.brasalor.mobile.features.stats.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.dialog.CheckBoxDialog;
import app.dialog.DatePickerHelper;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.RadioSelectionDialog;
import app.document.Document;
import app.http.NetworkUtils;
import app.listener.FragmentInteractionListener;
import app.prefs.AppSettings;
import app.sales.stats.EstadisticaVistaInformeFragment;
import app.sales.stats.SalesStatisticsFragment;
import app.sales.stats.SummaryFragment;
import app.ticket.BluetoothPrinterPicker;
import app.ticket.MatricialPrinter;
import app.ticket.TicketFormatter;
import app.ticket.TicketPrinter;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.PermissionHelper;
import app.util.ScreenTools;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActClientes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * All dialog callbacks arrive here through the listener interfaces, and each one branches on the
 * dialogId string it receives. A dialog only reaches the right case when it is created with one of
 * the ids tested below.
 */
public class ActEstadisticas extends AppCompatActivity
        implements FragmentInteractionListener, MessageDialog.ButtonListener,
        CheckBoxDialog.CheckBoxListener, RadioSelectionDialog.RadioListener
{
    private AppSettings               configuracion;
    private DatabaseFacade repoClientes;
    private BluetoothPrinterPicker bluetoothHelper;
    private ActionBar  actionBar;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, so every use outside that method
     * is guarded by a null check.
     */
    private MenuItem                  menuTipoInforme,menuImprimir;
    /**
     * Report kind passed to generateReport, either "resumen" or "informe". It is set just before a
     * print starts and read later inside the asynchronous connection callback.
     */
    private String tipoImpresion;
    private ActivityResultLauncher<Intent>   clienteLauncher;
    private ActivityResultLauncher<Intent>   bluetoothEnableLauncher;
    private ActivityResultLauncher<String>   permisoBluetoothLauncher;
    private TextView                  tvFechaDesde,tvFechaHasta;
    /**
     * Holds four filter keys: FILTRAR_FECHA_DESDE and FILTRAR_FECHA_HASTA as epoch milliseconds,
     * FILTRAR_TIPO as a char where '*' means all types, and FILTRAR_CLIENTE as an int where 0
     * means no client.
     */
    private Bundle                    filtros;
    /**
     * Tag of the fragment on screen: "estadisticas_ventas", "EstadisticasVistaResumen" or
     * "EstadisticasVistaInforme". The Back handler, the options menu and the Bluetooth callbacks
     * all branch on it, so it must only be set to one of these three.
     */
    private String                    currentFragmentTag;
    /**
     * Print option visibility reported by a fragment through ACCION_IMPRIMIR_VISIBLE. It is kept
     * across recreation so the menu can be rebuilt in the same state.
     */
    private boolean                   visible;
    private final boolean            habilitado =false;
    private boolean reanudarImpresion=false;
    private DrawerLayout drawerFiltro;
    private NavigationView navFiltro;
    private final String  KEY_FRG_ACTUAL="frgActual", KEY_VISIBLE="visible";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Settings and the database facade are fetched before the locale is applied and before any
        // view is inflated, because later steps read printer and locale values from configuracion.
        configuracion=AppSettings.getInstance(this);
        repoClientes  =DatabaseFacade.getInstance(this);
        LocaleUtils.applyLocale(this, configuracion);
        // When the screen size class is 21, orientation is locked to sensor portrait. This happens
        // before setContentView so the layout is inflated in the final orientation.
        if (ScreenTools.getScreenSizeClass(this)==21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_estadisticas);
        bluetoothHelper=new BluetoothPrinterPicker(this);
        filtros=new Bundle();
        // On recreation, the fragment tag, the print visibility and all four filter values are
        // taken back from the state written by onSaveInstanceState, so the user keeps the same
        // view and filters.
        if (savedInstanceState!=null){
            // El Activity se recrea tras ser finalizado por Android //
            currentFragmentTag=savedInstanceState.getString(KEY_FRG_ACTUAL);
            visible=savedInstanceState.getBoolean(KEY_VISIBLE);
            // Recuperamos los ajustes de filtrado //
            filtros.putLong("FILTRAR_FECHA_DESDE",savedInstanceState.getLong("FILTRAR_FECHA_DESDE"));
            filtros.putLong("FILTRAR_FECHA_HASTA",savedInstanceState.getLong("FILTRAR_FECHA_HASTA"));
            filtros.putChar("FILTRAR_TIPO", savedInstanceState.getChar("FILTRAR_TIPO"));
            filtros.putInt("FILTRAR_CLIENTE", savedInstanceState.getInt("FILTRAR_CLIENTE"));
        } else {
            // Inicializamos los controles de filtrado //
            Calendar  c1=Calendar.getInstance();
            Calendar  c2=Calendar.getInstance();
            // c1 becomes today at 00:00:00.000 and c2 becomes today at 23:59:59.999 in the device
            // time zone, so the default range covers exactly the current day.
            c1.set(Calendar.HOUR_OF_DAY,0);
            c1.set(Calendar.MINUTE,0);
            c1.set(Calendar.SECOND,0);
            c1.set(Calendar.MILLISECOND,0);
            c2.set(Calendar.HOUR_OF_DAY,23);
            c2.set(Calendar.MINUTE,59);
            c2.set(Calendar.SECOND,59);
            c2.set(Calendar.MILLISECOND,999);
            // Pasamos los controles al Bundle de filtros //
            filtros.putLong("FILTRAR_FECHA_DESDE",c1.getTimeInMillis());
            filtros.putLong("FILTRAR_FECHA_HASTA",c2.getTimeInMillis());
            // A fresh start shows every document type and no client.
            filtros.putChar("FILTRAR_TIPO",'*');
            filtros.putInt("FILTRAR_CLIENTE",0);
            // Fragment inicial de estadisticas //
            currentFragmentTag="estadisticas_ventas";
            visible=true;
        }
        // Result launchers have to be registered during onCreate, before the activity is started,
        // which is why this runs here and not when a launcher is first used.
        registrarLanzadores();
        initViews();
    }

    private void registrarLanzadores()
    {
        // Called after the system prompt to enable Bluetooth. On success it restarts printing with
        // the report kind that matches the visible fragment. With the sales statistics view on
        // screen, neither case matches and nothing happens.
        bluetoothEnableLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                                        new ActivityResultCallback<ActivityResult>() {
                                                            @Override
                                                            public void onActivityResult(ActivityResult result)
                                                            {
                                                                switch (currentFragmentTag){
                                                                    case "EstadisticasVistaResumen":
                                                                        if (result.getResultCode()==RESULT_OK){
                                                                            tipoImpresion="resumen";
                                                                            imprimirBluetooth(true);
                                                                        } else
                                                                            Toast.makeText(getApplicationContext(), getString(R.string.toast_error_bluetooth), Toast.LENGTH_SHORT).show();
                                                                        break;
                                                                    case "EstadisticasVistaInforme":
                                                                        if (result.getResultCode()==RESULT_OK){
                                                                            tipoImpresion="informe";
                                                                            imprimirBluetooth(true);
                                                                        } else
                                                                            Toast.makeText(getApplicationContext(), getString(R.string.toast_error_bluetooth), Toast.LENGTH_SHORT).show();
                                                                        break;
                                                                }
                                                            }
                                                        });
        // Called after the Bluetooth connect permission request. When granted, printing resumes
        // for the summary or detailed view in the same way as after enabling Bluetooth. When
        // denied, an explanatory dialog is shown instead.
        permisoBluetoothLauncher=registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                                                                    @Override
                                                                    public void onActivityResult(Boolean isGranted)
                                                                    {
                                                                        if (isGranted)
                                                                        {
                                                                            switch (currentFragmentTag){
                                                                                case "EstadisticasVistaResumen":
                                                                                    tipoImpresion="resumen";
                                                                                    imprimirBluetooth(true);
                                                                                    break;
                                                                                case "EstadisticasVistaInforme":
                                                                                    tipoImpresion="informe";
                                                                                    imprimirBluetooth(true);
                                                                                    break;
                                                                            }
                                                                        } else {
                                                                            MessageDialogFragment alert=MessageDialogFragment.newInstance(getString(R.string.dialog_imprimir_bluetooth_titulo),
                                                                                                                                getString(R.string.dialog_imprimir_bluetooth_permiso_denegado),
                                                                                                                                getString(R.string.boton_aceptar));
                                                                            alert.show(getSupportFragmentManager(),"dialog_imprimir_bluetooth_permiso");
                                                                        }
                                                            }
                                                        });
        // Receives the client chosen in ActClientes. It stores the client id from the "CLIENTE"
        // extra as the client filter and refreshes the drawer labels and the statistics fragment.
        // A cancelled pick or missing data leaves the filter unchanged.
        clienteLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result)
            {
                if (result.getResultCode()==RESULT_OK){
                    Intent data=result.getData();
                    if (data!=null){
                        // A missing extra yields 0, which the rest of the code treats as no
                        // client.
                        int autonum_cliente=data.getIntExtra("CLIENTE",0);
                        filtros.putInt("FILTRAR_CLIENTE",autonum_cliente);
                        refreshFilterViews();
                    }
                }
            }
        });
    }

    /**
     * Builds the date fields, wires the date pickers, places the starting fragment and installs
     * the toolbar. It relies on filtros already holding both dates, which onCreate guarantees in
     * both of its branches.
     */
    private void initViews()
    {
        Calendar fecha_desde=Calendar.getInstance();
        Calendar fecha_hasta=Calendar.getInstance();
        fecha_desde.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_DESDE",0));
        fecha_hasta.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_HASTA",0));
        tvFechaDesde=findViewById(R.id.tvFechaDe);
        tvFechaHasta=findViewById(R.id.tvFechaHasta);
        tvFechaDesde.setText(DateUtils.formatNumericDate(fecha_desde,false,true, true));
        tvFechaHasta.setText(DateUtils.formatNumericDate(fecha_hasta,false,true, true));
        // Selector de fechas //
        final DatePickerHelper.DatePickerListener picker_listener=new DatePickerHelper.DatePickerListener() {
            @Override
            public void onDateSet(String dialogId, Calendar fecha)
            {
                // The dialogId matches the id given to DatePickerHelper below. The start date is
                // normalised to the first millisecond of the chosen day and the end date to the
                // last one. For example, picking a day for "hasta" stores that day at
                // 23:59:59.999, so documents from any hour of that day stay in range.
                switch (dialogId){
                    case "dialog_fecha_desde":
                        fecha.set(Calendar.HOUR_OF_DAY,0);
                        fecha.set(Calendar.MINUTE, 0);
                        fecha.set(Calendar.SECOND, 0);
                        fecha.set(Calendar.MILLISECOND, 0);
                        tvFechaDesde.setText(DateUtils.formatNumericDate(fecha, false, true, true));
                        filtros.putLong("FILTRAR_FECHA_DESDE",fecha.getTimeInMillis());
                        break;
                    case "dialog_fecha_hasta":
                        fecha.set(Calendar.HOUR_OF_DAY,23);
                        fecha.set(Calendar.MINUTE, 59);
                        fecha.set(Calendar.SECOND, 59);
                        fecha.set(Calendar.MILLISECOND, 999);
                        tvFechaHasta.setText(DateUtils.formatNumericDate(fecha, false, true, true));
                        filtros.putLong("FILTRAR_FECHA_HASTA",fecha.getTimeInMillis());
                        break;
                }
                // Runs after either date changes, so all open fragments get the new range at once.
                applyDateFilter();
            }

            @Override
            public void onCancel(String dialogId)
            {
                // No se necesita hacer nada //
            }
        };
        // Listener para los campos de fecha //
        View.OnClickListener cli_fecha=new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // One listener serves both date rows. Each picker opens on the date currently
                // stored in filtros and carries its own dialog id back to picker_listener.
                int id=view.getId();
                if (id==R.id.lytFiltroFechaDesde) {
                        Calendar fecha_desde = Calendar.getInstance();
                        fecha_desde.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_DESDE", 0));
                        DatePickerHelper picker_desde = new DatePickerHelper(getString(R.string.dialog_fecha_desde_mensaje), fecha_desde, false, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_desde");
                        picker_desde.setListener(picker_listener);
                        picker_desde.getPicker().show(getSupportFragmentManager(), "dialog_fecha_desde");
                } else if (id==R.id.lytFiltroFechaHasta) {
                        Calendar fecha_hasta = Calendar.getInstance();
                        fecha_hasta.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_HASTA", 0));
                        DatePickerHelper picker_hasta = new DatePickerHelper(getString(R.string.dialog_fecha_hasta_mensaje),
                                                                        fecha_hasta, true,
                                                                        getString(R.string.boton_aceptar),
                                                                        getString(R.string.boton_cancelar),
                                                                        "dialog_fecha_hasta");
                        picker_hasta.setListener(picker_listener);
                        picker_hasta.getPicker().show(getSupportFragmentManager(), "dialog_fecha_hasta");
                }
            }
        };
        findViewById(R.id.lytFiltroFechaDesde).setOnClickListener(cli_fecha);
        findViewById(R.id.lytFiltroFechaHasta).setOnClickListener(cli_fecha);
        // Configuramos la vista del fragment //
        switch (currentFragmentTag){
            // Places the fragment recorded in currentFragmentTag. At this point the toolbar is not
            // yet installed and the menu does not exist, so mostrarVista only swaps the fragment
            // here; the title and menu state are set afterwards.
            case "EstadisticasVistaInforme": mostrarVista("EstadisticasVistaInforme",filtros,false); break;
            case "EstadisticasVistaResumen": mostrarVista("EstadisticasVistaResumen",filtros,false); break;
            case "estadisticas_ventas":      mostrarVista("estadisticas_ventas",filtros,false); break;
        }
        // The filter drawer is set up after the fragment is placed and before the toolbar, using
        // the filter values already in filtros.
        setupFilterMenu();
        Toolbar toolbar=findViewById(R.id.toolbar);
        if (toolbar!=null){
            // The up arrow raises android.R.id.home, which onOptionsItemSelected sends through
            // onBackPressed.
            setSupportActionBar(toolbar);
            actionBar=getSupportActionBar();
            if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Rebuilds both Calendars from the stored milliseconds and hands them to whichever of the
     * three fragments exist. A fragment that is not present is skipped, so the method works
     * whatever view is on screen.
     */
    private void applyDateFilter()
    {
        Calendar fechaDesde=Calendar.getInstance();
        fechaDesde.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_DESDE",0));

        Calendar fechaHasta=Calendar.getInstance();
        fechaHasta.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_HASTA",0));

        SalesStatisticsFragment statsFragment =(SalesStatisticsFragment) getSupportFragmentManager().findFragmentByTag("estadisticas_ventas");
        if (statsFragment!=null) statsFragment.setDateRange(fechaDesde,fechaHasta);

        EstadisticaVistaInformeFragment informeFragment=(EstadisticaVistaInformeFragment) getSupportFragmentManager().findFragmentByTag("EstadisticasVistaInforme");
        if (informeFragment!=null) informeFragment.setDateRange(fechaDesde,fechaHasta);

        SummaryFragment resumenFragment=(SummaryFragment) getSupportFragmentManager().findFragmentByTag("EstadisticasVistaResumen");
        if (resumenFragment!=null) resumenFragment.setDateRange(fechaDesde,fechaHasta);
    }

    /**
     * Sets up the end-side filter drawer. Its header buttons close the drawer or reset the type
     * and client filters. The type and client rows show the current values, open a chooser on tap
     * and clear the filter on long press.
     */
    private void setupFilterMenu()
    {
        drawerFiltro=findViewById(R.id.lytEstadisticasDrawer);
        // Locked closed, the drawer cannot be swiped open. It opens only when a fragment sends
        // ACCION_MOSTRAR_FILTROS.
        drawerFiltro.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        navFiltro=findViewById(R.id.nvEstadisticasFiltro);
        Menu menuFiltros=navFiltro.getMenu();
        View cabecera=navFiltro.getHeaderView(0);
        if (cabecera!=null){
            cabecera.findViewById(R.id.btnNavigationOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    drawerFiltro.closeDrawers();
                }
            });
            cabecera.findViewById(R.id.btnNavigationReset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Reset clears only the type and client filters; the date range stays as it
                    // is.
                    filtros.putChar("FILTRAR_TIPO", '*');
                    filtros.putInt("FILTRAR_CLIENTE", 0);
                    refreshFilterViews();
                }
            });
        }
        // Filtros //
        TextView     txtTipo=(TextView) menuFiltros.findItem(R.id.menu_estadisticas_filtro_tipo).getActionView();
        // A type other than '*' is shown with the label that Document.labelForType gives for that
        // char.
        if (txtTipo!=null){
            char tipo=filtros.getChar("FILTRAR_TIPO",'*');
            if (tipo!='*') txtTipo.setText(Document.labelForType(this, tipo));
            else txtTipo.setText(getString(R.string.valor_todos));
            txtTipo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The labels array and the values array are read in parallel, so both
                    // resources must keep the same length and order. The current type is passed as
                    // a one-character string so the dialog can preselect it.
                    String[] vectorTipo=getResources().getStringArray(R.array.filtro_documentos_tipo);
                    String[] vectorTipoValores=getResources().getStringArray(R.array.filtro_documentos_tipo_valores);
                    ArrayList<String> arrayList=new ArrayList<>(Arrays.asList(vectorTipo));
                    ArrayList<String> listaValores=new ArrayList<>(Arrays.asList(vectorTipoValores));
                    char tipoActual=filtros.getChar("FILTRAR_TIPO",'*');
                    RadioSelectionDialog.newInstance(getString(R.string.label_filtro_tipo),
                                                    getString(R.string.boton_aceptar),
                                                    getString(R.string.boton_cancelar),
                                                    "dialog_filtrar_tipo", arrayList, listaValores, String.valueOf(tipoActual), null)
                                        .show(getSupportFragmentManager(), "dialog_filtrar_tipo");
                }
            });
            // A long press resets the type to all types without opening the dialog. Returning true
            // consumes the event so no click follows.
            txtTipo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view)
                {
                    filtros.putChar("FILTRAR_TIPO", '*');
                    refreshFilterViews();
                    return true;
                }
            });
        }
        // The client row shows the stored client's name, or the "none" text when the id is 0. If
        // no account is found for the id, the label keeps its default text.
        TextView txtCliente=(TextView) menuFiltros.findItem(R.id.menu_estadisticas_filtro_cliente).getActionView();
        if (txtCliente!=null){
            int cliente_id=filtros.getInt("FILTRAR_CLIENTE", 0);
            if (cliente_id!=0){
                // The database is opened only around the lookup and closed again right after.
                repoClientes.open();
                Client cliente =repoClientes.findAccount(cliente_id);
                if (cliente!=null) txtCliente.setText(cliente.getName());
                repoClientes.close();
            } else txtCliente.setText(getString(R.string.valor_ninguno));
            txtCliente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The "devolver" action is passed to ActClientes, and the chosen client comes
                    // back through clienteLauncher.
                    Intent intent_clientes=new Intent(ActEstadisticas.this, ActClientes.class);
                    intent_clientes.putExtra("accion","devolver");
                    clienteLauncher.launch(intent_clientes);
                    overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
                }
            });
            txtCliente.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view)
                {
                    filtros.putInt("FILTRAR_CLIENTE", 0);
                    refreshFilterViews();
                    return true;
                }
            });
        }

    }
    /**
     * Refreshes the drawer labels from filtros and then reloads the sales statistics fragment with
     * the whole filter Bundle. Only that fragment receives the type and client filters; date
     * changes go through applyDateFilter instead.
     */
    private void refreshFilterViews()
    {
        if (filtros!=null){
            Menu menuFiltros=navFiltro.getMenu();
            char tipo=filtros.getChar("FILTRAR_TIPO",'*');
            int  autonum_cliente=filtros.getInt("FILTRAR_CLIENTE", 0);
            TextView txtTipo=(TextView) menuFiltros.findItem(R.id.menu_estadisticas_filtro_tipo).getActionView();
            if (tipo=='*') txtTipo.setText(getString(R.string.valor_todos));
            else txtTipo.setText(Document.labelForType(this, tipo));
            TextView txtCliente=(TextView) menuFiltros.findItem(R.id.menu_estadisticas_filtro_cliente).getActionView();
            if (autonum_cliente!=0){
                repoClientes.open();
                Client cliente =repoClientes.findAccount(autonum_cliente);
                repoClientes.close();
                if (cliente!=null) txtCliente.setText(cliente.getName());
            } else txtCliente.setText(getString(R.string.valor_ninguno));
            // Refrescamos los datos //
            SalesStatisticsFragment salesStats =(SalesStatisticsFragment) getSupportFragmentManager().findFragmentByTag("estadisticas_ventas");
            // The true argument is passed along with the filters to updateFilters.
            if (salesStats !=null) salesStats.updateFilters(filtros,true);
        }
    }
    /**
     * Starts a print. If Bluetooth is off, it asks the user to enable it, and
     * bluetoothEnableLauncher re-enters this method on success. Otherwise it connects to the saved
     * printer MAC and handles the outcome in resultCBack. no_verificar is only passed on to the
     * intermec print task.
     */
    private void imprimirBluetooth(boolean  no_verificar)
    {
        BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()){
            Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            bluetoothEnableLauncher.launch(enableBtIntent);
        } else {
            // Receives the connection result as a "result" code plus the "btdevice" parcel. It
            // answers by retrying, printing, requesting permission or asking to enable Bluetooth.
            Handler.Callback resultCBack=new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message)
                {
                    Bundle data=message.getData();
                    // A message without a result code falls into the device error case.
                    int result=data.getInt("result",2092);
                    BluetoothDevice device=data.getParcelable("btdevice");
                    switch (result){
                        case 2092: // Error con el dispositivo //
                            // Borra la MAC del dispositivo de recepción y vuelve a intentar //
                            configuracion.setPrinterMac("");
                            configuracion.save();
                            Toast.makeText(ActEstadisticas.this, getString(R.string.toast_error_bluetooth_dispositivo), Toast.LENGTH_SHORT).show();
                            // The retry uses the MAC that was just cleared and a new Handler on
                            // this same callback. Its result is therefore handled here again.
                            Handler handler=new Handler(Looper.myLooper(),this);
                            bluetoothHelper.connectToDevice(configuracion.getPrinterMac(),handler);
                            break;
                        case 2901: // Dispositivo seleccionado //
                            // The report text is produced by the sales statistics fragment for the
                            // configured printer type and the current tipoImpresion. If that
                            // fragment is not found or returns null, the error dialog in the else
                            // branch is shown instead.
                            String tipo=configuracion.getPrinterType();
                            SalesStatisticsFragment vistaStats =(SalesStatisticsFragment) getSupportFragmentManager().findFragmentByTag("estadisticas_ventas");
                            String ticketEstadistica2 = null;
                            if (vistaStats !=null) ticketEstadistica2 = vistaStats.generateReport(tipo,tipoImpresion);
                            if (ticketEstadistica2!=null) {
                                // Callback de impresion //
                                Handler.Callback resultPrintCallback=new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message)
                                    {
                                        Bundle printBundle=message.getData();
                                        boolean printResult=printBundle.getBoolean("success");
                                        String  errorMsg=printBundle.getString("message");
                                        // An empty or missing message from the print task is
                                        // replaced by a generic completion or error text, chosen
                                        // by the "success" flag.
                                        if (errorMsg==null || errorMsg.isEmpty())
                                            errorMsg=printResult? getString(R.string.dialog_imprimir_bluetooth_complete_msg):
                                                                  getString(R.string.dialog_imprimir_bluetooth_complete_error);
                                        // Mostramos el resultado de la impresión //
                                        try {
                                            // If showing the dialog throws, for example after the
                                            // activity state has been saved, the same text is
                                            // shown as a toast instead.
                                            MessageDialogFragment alert=MessageDialogFragment.newInstance(getString(R.string.dialog_imprimir_estadistica_bluetooth_titulo),
                                                                                                        errorMsg, getString(R.string.boton_aceptar));
                                            alert.show(getSupportFragmentManager(), "dialog_imprimir_bluetooth_result");
                                        } catch (Exception e){
                                            Toast.makeText(ActEstadisticas.this, errorMsg, Toast.LENGTH_SHORT).show();
                                        }
                                        return false;
                                    }
                                };
                                // The print result handler is created on the thread running this
                                // callback. The print tasks below report success or failure
                                // through it.
                                Handler resultPrintHandler=new Handler(resultPrintCallback);
                                // "matrix" and "matrix2" share one print task. A printer type that
                                // matches no case starts no task and produces no result message.
                                switch (tipo) {
                                    case "standard":
                                        TicketFormatter.PrintTask print_task = new TicketFormatter.PrintTask(ActEstadisticas.this, device,ticketEstadistica2, resultPrintHandler);
                                        print_task.execute();
                                        break;
                                    case "matrix":
                                    case "matrix2":
                                        MatricialPrinter.PrintTask matrix_task = new MatricialPrinter.PrintTask(ActEstadisticas.this,device, ticketEstadistica2, resultPrintHandler);
                                        matrix_task.execute();
                                        break;
                                    case "intermec":
                                        // Only the intermec path takes the MAC from settings
                                        // instead of the connected device. It also receives
                                        // no_verificar and the configured number of printer lines.
                                        TicketPrinter.BluetoothPrintTask bt_print_task=new TicketPrinter.BluetoothPrintTask(ActEstadisticas.this, configuracion.getPrinterMac(),
                                                                                                     no_verificar,ticketEstadistica2,true,configuracion.getPrinterLines(), resultPrintHandler);
                                        bt_print_task.printWithServiceCheck();
                                        break;
                                }
                            } else {
                                // Mostramos un cuadro de diálogo avisando del error //
                                MessageDialogFragment alert=MessageDialogFragment.newInstance(getString(R.string.dialog_imprimir_estadistica_bluetooth_titulo),
                                                                getString(R.string.dialog_imprimir_bluetooth_sintexto_error),
                                                                getString(R.string.boton_aceptar));
                                alert.show(getSupportFragmentManager(),"dialog_imprimir_bluetooth_result");
                            }
                            break;
                        case 2095:
                            // Sin permisos de Bluetooth: se solicitan en Android 12 o superior //
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
                                PermissionHelper.requestBluetoothConnectPermission(permisoBluetoothLauncher);
                        break;
                        case 2094:
                        // Bluetooth desactivado: se pide su habilitación //
                            Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            bluetoothEnableLauncher.launch(enableBtIntent);
                            break;
                    }
                    return false;
                }
            };
            // Looper.myLooper() makes the connection result run on the thread that called
            // imprimirBluetooth. For menu and dialog events that is the main thread, so the
            // callbacks can touch views.
            Handler handler=new Handler(Looper.myLooper(), resultCBack);
            bluetoothHelper.connectToDevice(configuracion.getPrinterMac(),handler);
        }
    }

    /**
     * Replaces the content of estadisticas_container with the fragment for tagFragment, adds the
     * change to the back stack, records the tag, and then updates menu visibility and the action
     * bar title. desliza only selects whether an animation is applied. Unknown tags do nothing,
     * although a transaction is still begun.
     */
    private void mostrarVista(String tagFragment, Bundle argumentos, boolean desliza)
    {
        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        switch (tagFragment){
           case "estadisticas_ventas":
                // The sales statistics fragment is reused when the FragmentManager still holds it,
                // and refreshed through updateFilters. It is only created with argumentos when it
                // does not exist yet. The summary and detailed views are always created new.
                SalesStatisticsFragment statsVentas=(SalesStatisticsFragment) getSupportFragmentManager().findFragmentByTag("estadisticas_ventas");
                if (statsVentas==null) {
                    statsVentas=new SalesStatisticsFragment();
                    statsVentas.setArguments(argumentos);
                } else statsVentas.updateFilters(argumentos,true);
                // This transition sets only enter and exit animations, while the other two views
                // also set pop animations.
                if (desliza) transaction.setCustomAnimations(R.anim.push_down_in, R.anim.push_down_out);
                transaction.replace(R.id.estadisticas_container,statsVentas, "estadisticas_ventas");
                // Every switch is put on the back stack, but onBackPressed never pops it; Back
                // either finishes the activity or shows the statistics view again.
                transaction.addToBackStack(null);
                transaction.commit();
                currentFragmentTag="estadisticas_ventas";
                // Actualizamos la visibilidad de las opciones del menú //
                if (menuTipoInforme!=null) menuTipoInforme.setVisible(true);
                if (menuImprimir!=null)    menuImprimir.setVisible(false);
                // Cambiamos el título a la Action Bar //
                if (actionBar!=null) actionBar.setTitle(getString(R.string.title_activity_act_estadisticas));
            break;
            case "EstadisticasVistaResumen":
                SummaryFragment frgResumen=new SummaryFragment();
                frgResumen.setArguments(argumentos);
                // Summary and detailed views slide in with the push_up pair and use the push_down
                // pair when popped.
                if (desliza) transaction.setCustomAnimations(R.anim.push_up_in, R.anim.push_up_out,
                                           R.anim.push_down_in, R.anim.push_down_out);
                transaction.replace(R.id.estadisticas_container,frgResumen, "EstadisticasVistaResumen");
                transaction.addToBackStack(null);
                transaction.commit();
                currentFragmentTag="EstadisticasVistaResumen";
                // Actualizamos la visibilidad de las opciones del menú //
                if (menuTipoInforme!=null) menuTipoInforme.setVisible(false);
                if (menuImprimir!=null)    menuImprimir.setVisible(true);
                // Cambiamos el título a la Action Bar //
                if (actionBar!=null) actionBar.setTitle(getString(R.string.title_fragment_estadisticas_vista_resumen));
            break;
            case "EstadisticasVistaInforme":
                Fragment frgInforme=new EstadisticaVistaInformeFragment();
                frgInforme.setArguments(argumentos);
                if (desliza) transaction.setCustomAnimations(R.anim.push_up_in, R.anim.push_up_out,
                                           R.anim.push_down_in, R.anim.push_down_out);
                transaction.replace(R.id.estadisticas_container,frgInforme, "EstadisticasVistaInforme");
                transaction.addToBackStack(null);
                transaction.commit();
                currentFragmentTag="EstadisticasVistaInforme";
                // Actualizamos la visibilidad de las opciones del menú //
                if (menuTipoInforme!=null) menuTipoInforme.setVisible(false);
                if (menuImprimir!=null)    menuImprimir.setVisible(true);
                // Cambiamos el título a la Action Bar //
                if (actionBar!=null) actionBar.setTitle(getString(R.string.title_fragment_estadisticas_vista_informe));
            break;
        }
    }

    /**
     * Back closes the filter drawer when it is open. From the sales statistics view it ends the
     * activity. From the summary or detailed view it returns to the sales statistics view, passing
     * a new Bundle with copies of the four current filters and sliding the view in.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerFiltro.isDrawerOpen(Gravity.END)) drawerFiltro.closeDrawers();
        else
            if (!currentFragmentTag.equals("EstadisticasVistaResumen") &&
                !currentFragmentTag.equals("EstadisticasVistaInforme")) {
            salirConResultado();
            } else {
                // Passing a copy rather than filtros itself means later changes to filtros do not
                // alter the Bundle handed to the fragment.
                Bundle nuevoBundle=new Bundle();
                nuevoBundle.putLong("FILTRAR_FECHA_DESDE",filtros.getLong("FILTRAR_FECHA_DESDE"));
                nuevoBundle.putLong("FILTRAR_FECHA_HASTA",filtros.getLong("FILTRAR_FECHA_HASTA"));
                nuevoBundle.putChar("FILTRAR_TIPO",filtros.getChar("FILTRAR_TIPO"));
                nuevoBundle.putInt("FILTRAR_CLIENTE",filtros.getInt("FILTRAR_CLIENTE"));
                mostrarVista("estadisticas_ventas", nuevoBundle, true);
            }
    }

    /**
     * Always ends with RESULT_CANCELED and an empty Intent, then applies the slide-back
     * transition, which has to follow finish().
     */
    private void salirConResultado()
    {
        // Finalizamos el activity con un resultado + animación //
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
        overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflamos el menú añadiendo opciones al actionbar si está presente //
        getMenuInflater().inflate(R.menu.menu_estadisticas, menu);
        // Evaluamos el estado del bluetooth //
        BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        // The items are stored in fields so mostrarVista and onFragmentInteraction can change
        // their visibility after the menu is built.
        menuTipoInforme=menu.findItem(R.id.opc_estadisticas_tipo);
        menuImprimir=menu.findItem(R.id.opc_estadisticas_imprimir);
        // Configuramos el menu en función del fragment activo //
        if (currentFragmentTag.equals("estadisticas_ventas")){
            menuTipoInforme.setIcon(R.drawable.ic_action_visualizar_documento);
            menuImprimir.setVisible(false);
        } else {
            menuTipoInforme.setVisible(false);
            menuImprimir.setVisible(true);
            menuTipoInforme.setIcon(R.drawable.ic_action_print);
        }
        // Without a Bluetooth adapter the report type item is hidden. With an adapter, intermec
        // and matrix printers, but not matrix2, hide the detailed report entry
        // opc_estadisticas_tipo_informe.
        if (bluetoothAdapter==null) menuTipoInforme.setVisible(false); else {
            if (configuracion.getPrinterType().equals("intermec") || configuracion.getPrinterType().equals("matrix")){
                MenuItem subtipo=menu.findItem(R.id.opc_estadisticas_tipo_informe);
                if (subtipo!=null) subtipo.setVisible(false);
            }
        }
        // Mostramos u ocultamos las opciones de impresión, según esté o no visible el fragment //
        if (currentFragmentTag!=null && currentFragmentTag.equals("EstadisticasVistaInforme"))
            menuImprimir.setVisible(visible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Bundle nuevoBundle;
        // Manejamos los clicks en los elementos del action bar.
        int id=item.getItemId();
        // Atrás //
        if (id==android.R.id.home){
            // The up arrow follows the same path as the hardware Back button.
            onBackPressed();
            return true;
        }
        if (id==R.id.opc_estadisticas_tipo_informe){
            // Cambiamos al informe detallado //
            nuevoBundle=new Bundle();
            // The detailed view takes its dates under the keys "fechaDesde" and "fechaHasta", not
            // the FILTRAR_ keys, and receives no type or client filter.
            nuevoBundle.putLong("fechaDesde",filtros.getLong("FILTRAR_FECHA_DESDE"));
            nuevoBundle.putLong("fechaHasta",filtros.getLong("FILTRAR_FECHA_HASTA"));
            mostrarVista("EstadisticasVistaInforme",nuevoBundle, true);
            return true;
        }
        if (id==R.id.opc_estadisticas_tipo_resumen){
            // Cambiamos al informe resumido //
            nuevoBundle=new Bundle();
            nuevoBundle.putLong("fechaDesde",filtros.getLong("FILTRAR_FECHA_DESDE"));
            nuevoBundle.putLong("fechaHasta",filtros.getLong("FILTRAR_FECHA_HASTA"));
            // The summary view also gets the type as "documento_tipo" and the client as
            // "autonum_cliente", so both filters from the drawer apply to it.
            nuevoBundle.putChar("documento_tipo",filtros.getChar("FILTRAR_TIPO"));
            nuevoBundle.putInt("autonum_cliente", filtros.getInt("FILTRAR_CLIENTE"));
            mostrarVista("EstadisticasVistaResumen",nuevoBundle, true);
            return true;
        }
        if (id==R.id.opc_estadisticas_imprimir){
            // Imprimir el documento por Bluetooth //
            String mensaje_check_especial;
            // The report kind comes from the visible fragment: the detailed view prints "informe"
            // and any other view prints "resumen". The confirmation text is chosen to match.
            if (currentFragmentTag.equalsIgnoreCase("EstadisticasVistaInforme")){
                tipoImpresion="informe";
                mensaje_check_especial=getString(R.string.dialog_imprimir_estadistica_informe_bluetooth_mensaje);
            }
            else {
                tipoImpresion="resumen";
                mensaje_check_especial=getString(R.string.dialog_imprimir_estadistica_resumen_bluetooth_mensaje);
            }
            // When the confirmation setting is on, a checkbox dialog asks first and printing
            // continues in onPositive. Otherwise printing starts at once.
            if (configuracion.isShowPrintBtMessage()){
                // Pedimos confirmación de impresión //
               String check_msg=getString(R.string.dialog_guardar_documento_explicacion_check);
               // The report kind also travels in the dialog extras, but onPositive reads it from
               // the tipoImpresion field instead.
               Bundle data=new Bundle();
               data.putString("tipo_impresion",tipoImpresion);
               CheckBoxDialog alerta=CheckBoxDialog.newInstance(getString(R.string.dialog_imprimir_estadistica_bluetooth_titulo),
                                                         mensaje_check_especial, check_msg,
                                                         getString(R.string.boton_si), getString(R.string.boton_no), null,
                                                         data,"dialog_imprimir_bluetooth");
                alerta.setListener(this);
                alerta.show(getSupportFragmentManager(),"dialog_imprimir_bluetooth");
            } else imprimirBluetooth(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (reanudarImpresion){
            tipoImpresion="resumen";
            imprimirBluetooth(true);
            reanudarImpresion=false;
        }
    }

    /**
     * Confirmation from the print checkbox dialog. A ticked box turns off future confirmations and
     * saves the setting. Printing then starts only if a report kind was recorded when the menu
     * item was chosen.
     */
    @Override
    public void onPositive(String dialogId, boolean checkState, Bundle extras)
    {
        switch (dialogId){
            case "dialog_imprimir_bluetooth":
                // Si esta activado el checkbox, se guarda en la configuración //
                if (checkState){
                    configuracion.setShowPrintBtMessage(false);
                    configuracion.save();
                }
                // El tipo de impresion lo habremos almacenado en la variable tipoImpresion, en el evento onClick del menú correspondiente //
                if (tipoImpresion!=null) {
                    imprimirBluetooth(true);
                }
            break;
        }

    }

    @Override
    public void onNeutral(String dialogId, boolean checkState, Bundle extras) {}

    @Override
    public void onNegative(String dialogId, boolean checkState) {}

    @Override
    public void onNeutral(String dialogId, Bundle extras)
    {

    }

    /**
     * Declining the "dialog_actualizacion_lineprint" dialog still prints, but with no_verificar
     * false, which reaches the intermec task. tipoImpresion is then cleared.
     */
    @Override
    public void onNegative(String dialogId, Bundle extras)
    {
        if (dialogId.equals("dialog_actualizacion_lineprint") && tipoImpresion!=null){
            // Se continúa con la impresión //
            imprimirBluetooth(false);
            tipoImpresion=null;
        }
    }

    /**
     * For the lineprint update and download dialogs, the positive button fetches the print service
     * download address and opens it in a viewer. Without a network connection it only shows a
     * toast.
     */
    @Override
    public void onPositive(String dialogId, Bundle extras)
    {
        // Descarga del servicio de impresión //
        switch (dialogId){
            case "dialog_actualizacion_lineprint":
            case "dialog_descargar_lineprint":
                // Salida del actualizador o descarga //
                if (extras!=null) {
                    extras.getString("tipo_impresion",null);
                }
                if (NetworkUtils.isOnline(this)){
                    Handler.Callback downloadCBack=new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message)
                        {
                            Bundle data=message.getData();
                            String  url=data.getString("url");
                            // The downloader sends its outcome as a "url" string. A null url means
                            // the address could not be obtained.
                            if (url!=null){
                                // Abrimos la URL de descarga //
                                Intent new_intent2=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(new_intent2);
                            } else Toast.makeText(ActEstadisticas.this,
                                    ActEstadisticas.this.getString(R.string.info_error_descarga), Toast.LENGTH_LONG).show();
                            return false;
                        }
                    };
                    Handler downloadHandler=new Handler(downloadCBack);
                    TicketPrinter.PrintServiceDownloader dwLoader=new TicketPrinter.PrintServiceDownloader(this,downloadHandler);
                    dwLoader.startDownload();
                } else  Toast.makeText(getApplicationContext(), getString(R.string.info_sin_conexion_internet), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onCancelled(String dialogId)
    {

    }

    /**
     * Handles the type chooser. Only the first character of the selected value string is stored as
     * the type filter, so each value in filtro_documentos_tipo_valores must be a single meaningful
     * character.
     */
    @Override
    public void onSelected(String dialogId,String result,String label)
    {
        switch (dialogId){
            case "dialog_filtrar_tipo":
                filtros.putChar("FILTRAR_TIPO", result.charAt(0));
                refreshFilterViews();
                break;
        }
    }

    /**
     * Writes the fragment tag, the print visibility and the four filter values under the same keys
     * that onCreate reads back. The filter keys are copied one by one, so a new filter key must be
     * added both here and in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putString(KEY_FRG_ACTUAL, currentFragmentTag);
        savedInstanceState.putBoolean(KEY_VISIBLE,visible);
        // Guardamos los ajustes de filtrado //
        savedInstanceState.putLong("FILTRAR_FECHA_DESDE",filtros.getLong("FILTRAR_FECHA_DESDE"));
        savedInstanceState.putLong("FILTRAR_FECHA_HASTA",filtros.getLong("FILTRAR_FECHA_HASTA"));
        savedInstanceState.putChar("FILTRAR_TIPO", filtros.getChar("FILTRAR_TIPO"));
        savedInstanceState.putInt("FILTRAR_CLIENTE", filtros.getInt("FILTRAR_CLIENTE"));
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Requests from the fragments arrive here under INC_ACCION. One action toggles the print item,
     * the other opens the filter drawer. An unknown or missing action is ignored.
     */
    @Override
    public void onFragmentInteraction(Bundle extras)
    {
        String action=extras.getString("INC_ACCION");
        if (action!=null) {
            switch (action){
                case "ACCION_IMPRIMIR_VISIBLE":
                    // The value is kept in visible, so the next onCreateOptionsMenu, or a
                    // recreated activity, applies it to the detailed view's print item.
                    visible=extras.getBoolean("IMPRIMIR_VISIBILITY");
                    if (menuImprimir!=null)  menuImprimir.setVisible(visible);
                    break;
                // Opening the drawer from code still works while it is locked closed, so this is
                // the only way the filter drawer appears.
                case "ACCION_MOSTRAR_FILTROS": drawerFiltro.openDrawer(GravityCompat.END);break;
            }
        }
    }
}
