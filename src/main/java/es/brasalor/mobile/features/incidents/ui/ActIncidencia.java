/*
 * Lets the user create or edit an incidence tied to a client and, optionally, one of that client's
 * addresses, with a date, a type and a free-text detail. onCreate obtains the Incidence from saved
 * state, from an intent asking for a new one, or from an intent naming a stored one, and
 * inicializarVistas then draws and locks the form from its sequence and state. The client and
 * address pickers return through activity result launchers into seleccionarCliente and
 * seleccionarDomicilio. guardarIncidencia inserts or updates the row and can also send it, while
 * back navigation and the bottom-sheet menu ask for confirmation through MessageDialog tags that
 * come back to onPositive, onNeutral and onNegative. While the incidence has sequence 0 and no
 * date has been picked, a minute-tick receiver keeps the date label at the current time.
 */
package es.brasalor.mobile.features.incidents.ui;

import app.dialog.MessageDialog;
import app.dialog.MenuBottomSheet;
import app.dialog.DatePickerHelper;
import app.dialog.TimePickerFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import app.clients.Client;
import app.clients.ClientAddress;

import com.google.android.material.snackbar.Snackbar;

import app.database.DatabaseFacade;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.features.clients.ui.ActDomicilioElegir;

import app.incidence.Incidence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.menu.MenuOption;

import app.prefs.AppSettings;

import app.log.LogReporter;

import app.util.ScreenTools;
import app.util.DateUtils;
import app.util.LocaleUtils;

/**
 * Acts as the listener for its own MessageDialogs, which it tells apart by tag, and for clicks on
 * the date row; the database is opened and closed around each use rather than held open.
 */
public class ActIncidencia
        extends AppCompatActivity
        implements MessageDialog.ButtonListener, View.OnClickListener {

    private DatabaseFacade db;
    /**
     * Sequence 0 means no stored row exists yet; once a row exists, the client, channel and
     * sequence form the lookup key. If this stays null, inicializarVistas shows an error and
     * finishes the activity.
     */
    private Incidence incidencia;
    /**
     * Non-null only while registered; each unregister also sets it back to null, which lets
     * onResume register a fresh one.
     */
    private BroadcastReceiver timeTickReceiver;
    private TextView tvFecha;
    private TextView tvSeleccionCliente;
    private TextView tvClienteNombre;
    private TextView tvClienteMarca;
    private TextView tvClienteCif;
    private TextView tvAvisoSeleccionarCliente;
    private TextView tvSeleccionDomicilio;
    private TextView tvDireccionNombre;
    private TextView tvDireccionDireccion;
    private TextView tvDireccionPoblacion;
    private TextView tvDireccionProvincia;
    private TextView tvDireccionCodPostal;
    private TextView tvDireccionPais;
    private EditText etDetalle;
    private RelativeLayout lytClienteContainer;
    private RelativeLayout lytDomicilioContainer;
    /**
     * Must be set before the address picker can open, and seleccionarDomicilio dereferences it
     * without a check.
     */
    private Client clienteActual;
    /**
     * Set by seleccionarCliente from the client's default address or cleared there, and replaced
     * by seleccionarDomicilio.
     */
    private ClientAddress domicilioActual;
    private MenuItem menuGuardar;
    private MenuItem menuOpciones;
    /**
     * Becomes true when the user confirms a date while the minute receiver is active, so onResume
     * stops registering it again; it is carried across restarts with the picked date.
     */
    private boolean fechaSetted;
    /**
     * Both launchers are assigned in registrarResultados, which runs in onCreate; the click
     * listeners set up in inicializarVistas only use them later, after a tap.
     */
    private ActivityResultLauncher<Intent> clienteLauncher;
    private ActivityResultLauncher<Intent> domicilioLauncher;
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings objPrefs = AppSettings.getInstance(getApplicationContext());

        LocaleUtils.applyLocale(this, objPrefs);

        // When ScreenTools reports size class 21, the activity is held in portrait but may still
        // flip with the sensor.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_incidencia);

        // Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // ActionBar.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The facade must exist before either branch below, because both of them may look up the
        // incidence.
        db = DatabaseFacade.getInstance(getApplicationContext());

        // Only the key, the type, the address, fechaSetted and a picked date survive a restart.
        // Everything else is read back from the database.
        if (savedInstanceState != null) {
            // Recuperar incidencia.
            int autonum = savedInstanceState.getInt("incidencia_autonum", 0);
            int cliente = savedInstanceState.getInt("incidencia_cliente", 0);
            int canal = savedInstanceState.getInt("incidencia_canal", 0);
            // '*' is the fallback for a missing type, the same marker the new-incidence branch
            // checks for.
            char tipo = savedInstanceState.getChar("incidencia_tipo", '*');
            int domicilio = savedInstanceState.getInt("incidencia_domicilio", 0);

            fechaSetted = savedInstanceState.getBoolean("incidencia_fecha_setted", false);

            db.open();

            // Returns null when no stored row matches, as happens for an incidence that was never
            // inserted, and the block below handles that case.
            incidencia = db.findIncidence(cliente, canal, autonum);

            db.close();

            // No stored row matches the saved key, so the incidence was never inserted. It is
            // rebuilt from the saved client, type and address with the saved date (or the current
            // time), an empty detail and state 0.
            if (incidencia == null) {
                incidencia = new Incidence(
                        cliente,
                        canal,
                        autonum,
                        objPrefs.getRepresentative1(),
                        savedInstanceState.getLong("incidencia_fecha", Calendar.getInstance().getTimeInMillis()),
                        tipo,
                        domicilio,
                        null,
                        0);
            }
        } else if (getIntent() != null) {
            Intent intent = getIntent();

            // The action string picks the source; with any value other than the two cases below,
            // incidencia stays null and inicializarVistas ends the activity as cancelled.
            String accion = intent.getStringExtra("INC_ACCION");

            switch (accion) {
                case "incidencia_accion_nuevo":
                    // A missing type keeps incidencia null, which leads to the error path in
                    // inicializarVistas.
                    char tipo = intent.getCharExtra("INC_TIPO", '*');

                    int cliente = intent.getIntExtra("INC_CLIENTE", 0);

                    int domicilio = intent.getIntExtra("INC_DOMICILIO", 0);

                    if (tipo != '*') {
                        incidencia = new Incidence(
                                objPrefs.getDeviceChannel(),
                                tipo);

                        // With a preset client the row is inserted straight away, so the incidence
                        // gets a sequence and the save and options menu items can apply. The views
                        // are not bound yet, so guardarIncidencia saves a null detail here.
                        if (cliente != 0) {
                            incidencia.setClientId(cliente);

                            if (domicilio != 0) {
                                incidencia.setAddressId(domicilio);
                            }

                            guardarIncidencia(false, false, false);

                            // The options menu may not have been inflated yet at this point;
                            // onCreateOptionsMenu later works out visibility from the sequence, so
                            // the null checks only guard early access.
                            if (menuOpciones != null) {
                                menuOpciones.setVisible(true);
                            }

                            if (menuGuardar != null) {
                                menuGuardar.setVisible(true);
                            }
                        }
                    }
                    break;
                case "incidencia_accion_modificar":
                    // The three extras rebuild the client, channel and sequence key; a missing row
                    // leaves incidencia null.
                    int autonum = intent.getIntExtra("INC_AUTONUM", 0);

                    cliente = intent.getIntExtra("INC_CLIENTE", 0);

                    int canal = intent.getIntExtra("INC_CANAL", 0);

                    db.open();

                    incidencia = db.findIncidence(cliente, canal, autonum);

                    db.close();
                    break;
            }
        }

        // Vistas.
        inicializarVistas();

        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why it runs here in onCreate.
        registrarResultados();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Guardar estado de incidencia.
        if (incidencia != null) {
            // Only the key fields are saved; the note and state are read back from the database on
            // restore, or set to defaults if the row was never inserted.
            savedInstanceState.putInt("incidencia_autonum", incidencia.getSequence());
            savedInstanceState.putInt("incidencia_cliente", incidencia.getClientId());
            savedInstanceState.putInt("incidencia_canal", incidencia.getChannel());
            savedInstanceState.putChar("incidencia_tipo", incidencia.getType());
            savedInstanceState.putInt("incidencia_domicilio", incidencia.getAddressId());
            savedInstanceState.putBoolean("incidencia_fecha_setted", fechaSetted);

            // The date is stored only when the user picked one, so a restore without it shows the
            // current time again.
            if (fechaSetted) {
                savedInstanceState.putLong("incidencia_fecha", incidencia.getDate().getTimeInMillis());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_incidencia, menu);

        menuGuardar = menu.findItem(R.id.opc_incidencia_guardar);
        // Save is hidden while the incidence is unsaved or in state 1; for example, sequence 0
        // hides it and so does a stored incidence in state 1.
        menuGuardar.setVisible(incidencia != null && incidencia.getSequence() != 0 && incidencia.getState() != 1);

        menuOpciones = menu.findItem(R.id.opc_incidencia_menu);
        menuOpciones.setVisible(incidencia != null && incidencia.getSequence() != 0 && incidencia.getState() != 1);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is closed first so that no dialog or finish that follows leaves it open.
        LocaleUtils.hideKeyboard(getCurrentFocus(), this);

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Routing up-navigation through onBackPressed gives it the same save or delete-empty
            // prompt as the system back key.
            onBackPressed();

            return true;
        } else if (id == R.id.opc_incidencia_guardar) {
            // Checks for an empty detail, saves without sending, and closes the activity on
            // success.
            guardarIncidencia(true, false, true);
        } else if (id == R.id.opc_incidencia_menu) {
            mostrarMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every view, sets up the client and address pickers, and fills the form from
     * incidencia. Sequence 0 gives an editable new form; a stored incidence has its client locked,
     * and state 1 makes the whole form read-only.
     */
    private void inicializarVistas() {
        // Contenedor.
        coordinatorLayout = findViewById(R.id.lytIncidenciaCoordinatorLayout);

        // Fecha.
        tvFecha = findViewById(R.id.etIncidenciaFecha);

        View lytIncidenciaFecha = findViewById(R.id.lytIncidenciaFecha);
        ImageView imgEditFecha = findViewById(R.id.imgEditFecha);

        // Detalle.
        etDetalle = findViewById(R.id.etIncidenciaDetalle);
        TextView tvIncidenciaDetalle = findViewById(R.id.tvIncidenciaDetalle);

        // Cliente.
        lytClienteContainer = findViewById(R.id.lytIncidenciaClienteContainer);
        RelativeLayout lytIncidenciaCliente = findViewById(R.id.lytIncidenciaCliente);
        tvSeleccionCliente = findViewById(R.id.tvIncidenciaSeleccionCliente);
        tvClienteNombre = findViewById(R.id.tvIncidenciaClienteNombre);
        tvClienteMarca = findViewById(R.id.tvIncidenciaClienteMarca);
        tvClienteCif = findViewById(R.id.tvIncidenciaClienteCIF);

        // Domicilio.
        RelativeLayout lytIncidenciaDomicilio = findViewById(R.id.lytIncidenciaDomicilio);
        lytDomicilioContainer = findViewById(R.id.lytIncidenciaDomicilioContainer);
        tvSeleccionDomicilio = findViewById(R.id.tvIncidenciaSeleccionDomicilio);
        tvAvisoSeleccionarCliente = findViewById(R.id.tvIncidenciaAvisoSeleccionarCliente);
        tvDireccionNombre = findViewById(R.id.tvIncidenciaDireccionNombre);
        tvDireccionDireccion = findViewById(R.id.tvIncidenciaDireccionDireccion);
        tvDireccionPoblacion = findViewById(R.id.tvIncidenciaDireccionPoblacion);
        tvDireccionProvincia = findViewById(R.id.tvIncidenciaDireccionProvincia);
        tvDireccionCodPostal = findViewById(R.id.tvIncidenciaDireccionCodpostal);
        tvDireccionPais = findViewById(R.id.tvIncidenciaDireccionPais);

        TextView tvSeleccionClienteOtro = findViewById(R.id.tvIncidenciaSeleccionClienteOtro);
        TextView tvSeleccionDomicilioOtro = findViewById(R.id.tvIncidenciaSeleccionDomicilioOtro);

        // Starts the client list with accion "devolver"; the chosen id comes back through
        // clienteLauncher.
        View.OnClickListener seleccionarCliente = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(ActIncidencia.this, ActClientes.class);
                intent2.putExtra("accion", "devolver");
                clienteLauncher.launch(intent2);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        };

        lytIncidenciaCliente.setOnClickListener(seleccionarCliente);

        View.OnClickListener seleccionarDomicilio = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An address can be chosen only after a client is known; otherwise a snackbar asks
                // for a client first.
                if (clienteActual != null) {
                    Intent intent = new Intent(ActIncidencia.this, ActDomicilioElegir.class);
                    intent.putExtra("accion", "devolver");
                    intent.putExtra("cliente", clienteActual.getId());
                    domicilioLauncher.launch(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } else {
                    Snackbar.make(coordinatorLayout, getString(R.string.toast_incidencia_elegir_cliente), Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
        };

        lytIncidenciaDomicilio.setOnClickListener(seleccionarDomicilio);

        if (incidencia != null) {
            // Icono.
            ImageView imgIncidenciaIcono = findViewById(R.id.imgIncidenciaIcono);

            // Tipo.
            TextView tvIncidenciaTipoLabel = findViewById(R.id.tvIncidenciaTipoLabel);

            imgIncidenciaIcono.setImageDrawable(incidencia.getIcon(this));
            tvIncidenciaTipoLabel.setText(incidencia.getTypeLabel(this));

            ActionBar actionBar = getSupportActionBar();

            // Sequence 0 is an incidence not yet inserted: the date stays editable and the title
            // is the one for a new incidence.
            if (incidencia.getSequence() == 0) {
                // Establecer fecha actual del sistema (onResume registers the minute receiver).
                lytIncidenciaFecha.setOnClickListener(this);

                // Without a picked date, the label shows the current time, and onResume keeps it
                // current; a picked date restored from saved state is shown as it is.
                if (!fechaSetted) {
                    actualizarFecha();
                } else {
                    String fechaElegida = DateUtils.formatNumericDate(incidencia.getDate(), true, true, true);

                    // Drops the last three characters of the formatted text, the same trim used
                    // everywhere the date is shown.
                    tvFecha.setText(fechaElegida.substring(0, fechaElegida.length() - 3));
                }

                // Read before seleccionarCliente runs, since that call can overwrite the address
                // id with the client's default; the saved address is then put back on top of it.
                int domicilio = incidencia.getAddressId();

                if (incidencia.getClientId() != 0) {
                    // Needed for a restore or a preset client, so that the client card and address
                    // prompt match the stored ids.
                    seleccionarCliente(incidencia.getClientId());

                    if (domicilio != 0) {
                        seleccionarDomicilio(domicilio);
                    }
                }

                if (actionBar != null) {
                    actionBar.setTitle(getString(R.string.title_activity_act_incidencia_nuevo));
                }
            } else {
                // Obtención de objeto fecha de la incidencia.
                String fecha = DateUtils.formatNumericDate(incidencia.getDate(), true, true, true);

                fecha = fecha.substring(0, fecha.length() - 3);

                tvFecha.setText(fecha);

                // Información heredada de la incidencia.
                etDetalle.setText(incidencia.getNote());
                tvIncidenciaDetalle.setText(incidencia.getNote());

                // Captured before seleccionarCliente for the same reason as in the unsaved branch:
                // the client's default address would otherwise replace the stored one.
                int domicilio = incidencia.getAddressId();

                seleccionarCliente(incidencia.getClientId());

                if (domicilio != 0) {
                    seleccionarDomicilio(domicilio);
                }

                int estado = incidencia.getState();

                // Once stored, the client can no longer be changed; only the address, date and
                // detail stay editable, unless the state is 1.
                lytClienteContainer.setEnabled(false);
                lytIncidenciaCliente.setEnabled(false);
                tvSeleccionClienteOtro.setVisibility(View.GONE);

                // State 1 makes everything read-only: the edit field is hidden and the text
                // appears in a scrollable read-only view instead.
                if (estado == 1) {
                    lytDomicilioContainer.setEnabled(false);
                    lytIncidenciaDomicilio.setEnabled(false);
                    tvSeleccionDomicilioOtro.setVisibility(View.GONE);

                    if (domicilio == 0) {
                        tvSeleccionDomicilio.setText(getString(R.string.info_incidencia_domicilio_noseleccionado));
                    }

                    imgEditFecha.setVisibility(View.GONE);
                    etDetalle.setEnabled(false);
                    etDetalle.setVisibility(View.INVISIBLE);

                    findViewById(R.id.lytIncidenciaDetalleScroll).setVisibility(View.VISIBLE);

                    // A null or empty note is replaced by a placeholder text in both views, so the
                    // read-only area is never left blank.
                    if ((incidencia.getNote() == null) ||
                            (incidencia.getNote().isEmpty())) {
                        etDetalle.setText(getString(R.string.info_incidencia_noinfo));
                        tvIncidenciaDetalle.setText(getString(R.string.info_incidencia_noinfo));
                    }
                } else {
                    imgEditFecha.setVisibility(View.VISIBLE);

                    // States other than 1 keep the date row clickable and show its edit icon.
                    lytIncidenciaFecha.setOnClickListener(this);
                }

                // Título del ActionBar.
                db.open();

                // Builds the title as "[code] name" from the client linked to the incidence.
                Client cliente = incidencia.findClient(db);

                if (actionBar != null) {
                    actionBar.setTitle("[" + incidencia.getCode() + "] " + cliente.getNombre());
                }

                db.close();
            }

            // Runs on both branches so the colors match the state that was just loaded.
            aplicarColoresEstado();
        } else {
            // Reached when no incidence could be built or found; the activity ends with
            // RESULT_CANCELED.
            Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();

            finalizarActividad(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Shows the current time with the same three-character trim as the stored dates; the minute
     * receiver and onResume both call it.
     */
    private void actualizarFecha() {
        LogReporter.logInfo("ActIncidencia", "actualizar fecha");

        // Establecer fecha actual del sistema.
        String strFecha = DateUtils.formatNumericDate(Calendar.getInstance(), true, true, true);

        strFecha = strFecha.substring(0, strFecha.length() - 3);

        tvFecha.setText(strFecha);
    }

    /**
     * Colors the toolbar, system bars, header and section titles by state, with one palette each
     * for states 0, 1 and 2; any other state keeps the layout's colors.
     */
    private void aplicarColoresEstado() {
        // Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Contenedor superior.
        RelativeLayout lytIncidenciaTipo = findViewById(R.id.lytIncidenciaTipo);

        // Títulos de sección.
        TextView tvIncidenciaFechaTitulo = findViewById(R.id.tvIncidenciaFechaTitulo);
        TextView tvIncidenciaClienteTitulo = findViewById(R.id.tvIncidenciaClienteTitulo);
        TextView tvIncidenciaDetalleTitulo = findViewById(R.id.tvIncidenciaDetalleTitulo);

        Window w = getWindow();

        // Setting this window flag lets setStatusBarColor and setNavigationBarColor take effect.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (incidencia != null) {
            switch (incidencia.getState()) {
                case 0:
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                    w.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                    w.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                    lytIncidenciaTipo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                    tvIncidenciaFechaTitulo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_background));
                    tvIncidenciaClienteTitulo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_background));
                    tvIncidenciaDetalleTitulo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_background));
                    break;
                case 1:
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    w.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    w.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    lytIncidenciaTipo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    tvIncidenciaFechaTitulo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background));
                    tvIncidenciaClienteTitulo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background));
                    tvIncidenciaDetalleTitulo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background));
                    break;
                case 2:
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                    w.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    w.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    lytIncidenciaTipo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                    tvIncidenciaFechaTitulo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background));
                    tvIncidenciaClienteTitulo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background));
                    tvIncidenciaDetalleTitulo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background));
                    break;
            }
        }

        setSupportActionBar(toolbar);
    }

    /**
     * Builds a single dialog holding both a date picker and a time picker, opened from onClick on
     * one screen size class; a null calendar starts at the current time.
     */
    private Dialog crearDialogoFechaHora(String title, Calendar calendar, String tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // Layout.
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater
                .inflate(R.layout.dialog_datetime_picker, (ViewGroup)findViewById(R.id.lytIncidenciaContainer), false);

        // DatePicker.
        DatePicker datePicker = view.findViewById(R.id.datePicker);

        // Detección de API para determinar tipo de interfaz.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API N, the date picker's calendar view is turned off.
            datePicker.setCalendarViewShown(false);
        }

        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // TimePicker.
        TimePicker timePicker = view.findViewById(R.id.timePicker);

        timePicker.setIs24HourView(true);

        // Detección de API para mostrar hora actual.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(getString(R.string.boton_aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Obtención de valores.
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();

                        int hour;
                        int minutes;

                        // Detección de API para obtener valores.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hour = timePicker.getHour();
                            minutes = timePicker.getMinute();
                        } else {
                            hour = timePicker.getCurrentHour();
                            minutes = timePicker.getCurrentMinute();
                        }

                        // Obtención de objeto fecha.
                        Calendar objFecha = Calendar.getInstance();

                        // Seconds and milliseconds are zeroed, so the picked time falls on a whole
                        // minute.
                        objFecha.set(Calendar.YEAR, year);
                        objFecha.set(Calendar.MONTH, month);
                        objFecha.set(Calendar.DAY_OF_MONTH, day);
                        objFecha.set(Calendar.HOUR_OF_DAY, hour);
                        objFecha.set(Calendar.MINUTE, minutes);
                        objFecha.set(Calendar.SECOND, 0);
                        objFecha.set(Calendar.MILLISECOND, 0);

                        // DatePicker months start at 0, hence the +1; minutes under 10 get a
                        // leading zero, so hour 9 and minute 5 read "9:05".
                        String strFecha = day + "/" + (month + 1) + "/" + year + " " + hour + ":" + (minutes < 10 ? "0" + minutes : minutes);

                        // The tag check means the result is only applied when the dialog was built
                        // for choosing the incidence date.
                        if (tag.equals("dialog_seleccionar_fecha")) {
                            // Fecha activa.
                            incidencia.setDate(objFecha);

                            // Visualización.
                            tvFecha.setText(strFecha);

                            // Unregistering stops the next minute tick from overwriting the chosen
                            // date. fechaSetted is only set inside this branch, that is, when a
                            // receiver was active.
                            if (timeTickReceiver != null) {
                                // Evitar seguir actualizando fecha.
                                try {
                                    unregisterReceiver(timeTickReceiver);

                                    timeTickReceiver = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                fechaSetted = true;
                            }
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Deletes by the client, channel and sequence key and finishes with RESULT_OK; a null
     * incidence does nothing.
     */
    private void borrarIncidencia() {
        // Borrar incidencia.
        if (incidencia != null) {
            db.open();

            db.deleteIncidence(incidencia.getClientId(), incidencia.getChannel(), incidencia.getSequence());

            db.close();

            finalizarActividad(Activity.RESULT_OK);
        }
    }

    /**
     * Sets the client id on the incidence and loads the client. If the client has a default
     * address, that address is loaded, stored and shown; otherwise the address is cleared and a
     * prompt with the client's address count is shown.
     */
    private void seleccionarCliente(int cliente) {
        incidencia.setClientId(cliente);

        db.open();

        clienteActual = db.getClient(cliente);

        if ((clienteActual != null) && (clienteActual.getDomicilioDefecto() != 0)) {
            // A null result leaves the incidence's previous address id and the current address
            // views unchanged.
            domicilioActual = db.findSession(this, clienteActual.getId(), clienteActual.getDomicilioDefecto());

            if (domicilioActual != null) {
                incidencia.setAddressId(domicilioActual.getAddressCode());

                mostrarDomicilio(domicilioActual);
            }
        } else {
            domicilioActual = null;

            incidencia.setAddressId(0);

            List<ClientAddress> domiciliosCliente = null;

            // Stays 0 when the client is not found or the address list is null, so the plural
            // string is chosen for zero addresses; with three addresses it is formatted with 3.
            int cantidad = 0;

            if (clienteActual != null) {
                domiciliosCliente = db.listDomicilios(this, clienteActual.getId(), false);

                if (domiciliosCliente != null) {
                    cantidad = domiciliosCliente.size();
                }
            }

            // Mostrar aviso de selección de domicilio y ocultar lytIncidenciaDomicilioContainer.
            tvSeleccionDomicilio.setText(getResources().getQuantityString(R.plurals.format_incidencia_seleccionar_domicilio,
                    cantidad, cantidad));

            tvSeleccionDomicilio.setVisibility(View.VISIBLE);
            lytDomicilioContainer.setVisibility(View.INVISIBLE);
        }

        // mostrarCliente does nothing for a null client, so the "select client" view stays as it
        // was.
        mostrarCliente(clienteActual);

        db.close();
    }

    /**
     * Needs clienteActual to be set, since its id limits the lookup to that client's addresses; a
     * lookup that returns null leaves the views alone but still stores the id.
     */
    private void seleccionarDomicilio(int domicilio) {
        db.open();

        domicilioActual = db.findSession(this, clienteActual.getId(), domicilio);

        mostrarDomicilio(domicilioActual);

        if (incidencia != null) {
            incidencia.setAddressId(domicilio);
        }

        db.close();
    }

    /**
     * comprobar_detalle asks for confirmation before saving an empty detail; enviar also marks the
     * incidence sent and records a visit; cerrar finishes with RESULT_OK afterwards, and otherwise
     * the title is refreshed.
     */
    private void guardarIncidencia(final boolean comprobar_detalle, final boolean enviar, final boolean cerrar) {
        AppSettings objPrefs = AppSettings.getInstance(this);

        // Stays null when the edit field is not bound yet, as on the preset-client path in
        // onCreate.
        String detalle = null;

        if (etDetalle != null) {
            detalle = etDetalle.getText().toString();
        }

        // The confirmation calls this method again with the check turned off and the same enviar
        // and cerrar flags, so an approved empty detail is saved the usual way.
        if ((comprobar_detalle) && ((detalle == null) || (detalle.isEmpty()))) {
            MessageDialog confirmar_guardar = MessageDialog
                    .newInstance(getString(R.string.dialog_incidencia_vacio_titulo),
                            getString(R.string.dialog_incidencia_guardar_vacio_mensaje),
                            getString(enviar ? R.string.boton_enviar : R.string.boton_guardar),
                            getString(R.string.boton_cancelar),
                            "",
                            null,
                            "dialog_guardar_incidencia");
            confirmar_guardar.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onPositive(String tag, Bundle datos) {
                    guardarIncidencia(false, enviar, cerrar);
                }

                @Override
                public void onNeutral(String tag, Bundle datos) {
                }

                @Override
                public void onNegative(String tag, Bundle datos) {
                }
            });
            confirmar_guardar.show(
                    getSupportFragmentManager(),
                    "dialog_guardar_incidencia");
        } else {
            if (incidencia != null) {
                // Client id 0 means no client has been picked; saving is refused with a toast.
                if (incidencia.getClientId() != 0) {
                    db.open();

                    // The existence check by key chooses between an update and an insert.
                    boolean existe = db.incidenceExists(incidencia.getClientId(), incidencia.getChannel(), incidencia.getSequence());

                    // Guardar incidencia.
                    if (existe) {
                        // Actualizar incidencia.
                        incidencia.setNote(detalle);

                        if (enviar) {
                            // Only an incidence in state 0 is passed to markSent; other states are
                            // updated without a state change.
                            if (incidencia.getState() == 0) {
                                incidencia.markSent();
                            }
                        }

                        db.updateIncidence(incidencia);
                    } else {
                        // Insertar incidencia.
                        int estado = 0;

                        if (enviar) {
                            // A new incidence that is sent right away is inserted with state 2;
                            // otherwise it starts at 0.
                            estado = 2;
                        }

                        incidencia.setNote(detalle);
                        incidencia.setState(estado);
                        incidencia.setRepresentative(objPrefs.getRepresentative1());

                        int autonum = db.insertIncidence(incidencia);

                        // The sequence returned by the insert becomes part of the key; from here
                        // on, sequence-0 checks treat the incidence as stored.
                        incidencia.setSequence(autonum);

                        // Bloquear cambio de cliente.
                        findViewById(R.id.lytIncidenciaClienteContainer).setEnabled(false);
                        findViewById(R.id.lytIncidenciaCliente).setEnabled(false);
                        findViewById(R.id.tvIncidenciaSeleccionClienteOtro).setVisibility(View.GONE);
                    }

                    // Runs for both updates and fresh inserts, recording the visit date, a visit
                    // row with the representative and address, and a log entry keyed by client,
                    // channel and sequence.
                    if (enviar) {
                        // Asignar información de envío de la incidencia.
                        db.updateVisitDate(incidencia.getClientId(), Calendar.getInstance());

                        // Asignar información de envío del cliente.
                        db.registerVisit(objPrefs.getRepresentative1(),
                                incidencia.getClientId(),
                                incidencia.getAddressId(),
                                Calendar.getInstance());

                        // Registro de log.
                        db.insertNotes(Calendar.getInstance(),
                                "INCIDENCIAS",
                                Calendar.getInstance(),
                                "G",
                                Integer.toString(incidencia.getClientId()),
                                Integer.toString(incidencia.getChannel()),
                                Integer.toString(incidencia.getSequence()));
                    }

                    db.close();

                    if (cerrar) {
                        finalizarActividad(Activity.RESULT_OK);
                    } else {
                        // ActionBar.
                        ActionBar actionBar = getSupportActionBar();

                        if (actionBar != null) {
                            // The database was closed above, so it is opened again just for the
                            // title lookup.
                            db.open();

                            Client cliente = incidencia.findClient(db);

                            actionBar.setTitle("[" + incidencia.getCode() + "] " + cliente.getNombre());

                            db.close();
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.toast_incidencia_elegir_cliente),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Nothing to save when there is no incidence, it is unsaved, or it is in state 1, so the
        // activity just ends as cancelled.
        if ((incidencia == null) || (incidencia.getSequence() == 0) || (incidencia.getState() == 1)) {
            finalizarActividad(Activity.RESULT_CANCELED);
        } else {
            // A non-empty detail is saved and the activity closes; an empty one brings up a choice
            // between deleting the row and keeping it.
            if ((etDetalle.getText() != null) &&
                (!etDetalle.getText().toString().isEmpty())) {
                guardarIncidencia(true, false, true);
            } else {
                MessageDialog dialog = MessageDialog.newInstance(getString(R.string.dialog_incidencia_vacio_titulo),
                        getString(R.string.dialog_incidencia_vacio_mensaje),
                        getString(R.string.boton_eliminar),
                        getString(R.string.boton_conservar),
                        "",
                        null,
                        "dialog_borrar_incidencia_vacia");
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "dialog_borrar_incidencia_vacia");
            }
        }
    }

    /**
     * On the empty-incidence dialog, "keep" leaves the stored row in place and exits as cancelled.
     */
    @Override
    public void onNegative(String tag, Bundle datos) {
        if (tag.equals("dialog_borrar_incidencia_vacia")) {
            finalizarActividad(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onPositive(String tag, Bundle datos) {
        // Each confirmation tag maps to one action; deleting from the menu and deleting an empty
        // incidence on exit both go through borrarIncidencia.
        switch (tag) {
            case "dialog_incidencia_guardar":
                guardarIncidencia(true, false, true);
                break;
            case "dialog_incidencia_enviar":
                guardarIncidencia(true, true, true);
                break;
            case "dialog_incidencia_eliminar":
            case "dialog_borrar_incidencia_vacia":
                borrarIncidencia();
                break;
            case "dialog_incidencia_nofinalizar":
                // Saves through incidencia.save and repaints the colors from whatever getState()
                // then returns.
                db.open();

                incidencia.save(db);

                db.close();

                aplicarColoresEstado();
                break;
            default:
        }
    }

    @Override
    public void onNeutral(String tag, Bundle datos) {
        if (tag.equals("dialog_incidencia_guardar")) {
            guardarIncidencia(true, false, true);
        }
    }

    /**
     * Only the date row is handled. Size class 22 gets the combined date and time dialog; any
     * other class picks a date first and then a time in a second picker.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.lytIncidenciaFecha) {
            if (ScreenTools.getScreenSizeClass(this) == 22) {
                crearDialogoFechaHora(getString(R.string.dialog_incidencia_seleccionar_fecha_titulo),
                        incidencia.getDate(), "dialog_seleccionar_fecha").show();
            } else {
                DatePickerHelper dialog = new DatePickerHelper(
                        null,
                        incidencia.getDate(),
                        false,
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        "dialog_seleccionar_fecha");

                dialog.setListener(new DatePickerHelper.DatePickerListener() {
                    @Override
                    public void onDateSet(String tag, final Calendar date) {
                        // Extrae los componentes de la fecha original.
                        Calendar horaOriginal = incidencia.getDate();

                        // Asigna la hora original al obj fecha actualizado.
                        date.set(Calendar.HOUR_OF_DAY, horaOriginal.get(Calendar.HOUR_OF_DAY));
                        date.set(Calendar.MINUTE, horaOriginal.get(Calendar.MINUTE));
                        date.set(Calendar.SECOND, horaOriginal.get(Calendar.SECOND));

                        TimePickerFragment objTimePicker =
                                new TimePickerFragment(
                                        null,
                                        date.get(Calendar.HOUR_OF_DAY),
                                        date.get(Calendar.MINUTE),
                                        null,
                                        "dialog_introducir_hora_inicio");

                        objTimePicker.setListener(new TimePickerFragment.TimePickerListener() {
                            @Override
                            public void onTimeSelected(String tag, int hour, int minute, Bundle args) {
                                // Only the hour and minute change here; the seconds kept from the
                                // old date stay as they were.
                                date.set(Calendar.HOUR_OF_DAY, hour);
                                date.set(Calendar.MINUTE, minute);

                                // Fecha activa.
                                incidencia.setDate(date);

                                // Visualización.
                                String strFecha = DateUtils.formatNumericDate(date, true, true, true);

                                strFecha = strFecha.substring(0, strFecha.length() - 3);

                                tvFecha.setText(strFecha);

                                // As in the combined dialog, an active receiver is dropped so the
                                // chosen time stays, and only then does fechaSetted become true.
                                if (timeTickReceiver != null) {
                                    // Evitar seguir actualizando fecha.
                                    try {
                                        unregisterReceiver(timeTickReceiver);

                                        timeTickReceiver = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    fechaSetted = true;
                                }
                            }

                            @Override
                            public void onDismissed(String tag) {
                            }
                        });

                        // Ocultar teclado.
                        LocaleUtils.hideKeyboard(ActIncidencia.this);

                        objTimePicker.getPicker().show(
                                getSupportFragmentManager(),
                                "dialog_seleccionar_hora_inicio");
                    }

                    @Override
                    public void onCancel(String tag) {
                    }
                });

                // Ocultar teclado.
                LocaleUtils.hideKeyboard(ActIncidencia.this);

                dialog.getPicker().show(getSupportFragmentManager(), "dialog_seleccionar_fecha");
            }
        }
    }

    /**
     * Sets up both picker results. A client chosen for an unsaved incidence triggers an immediate
     * insert with no empty-detail check, so that the incidence gets a sequence.
     */
    private void registrarResultados() {
        // Resultados de actividades.
        clienteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled picker or a result without data leaves the current selection
                        // unchanged.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = result.getData();

                            if (intent != null) {
                                // A missing "CLIENTE" extra yields 0, which seleccionarCliente
                                // takes as the client id.
                                int cliente = intent.getIntExtra("CLIENTE", 0);

                                seleccionarCliente(cliente);

                                if (incidencia != null) {
                                    incidencia.setClientId(cliente);

                                    if (incidencia.getSequence() == 0) {
                                        // Inserting here gives the incidence a sequence; the menu
                                        // items are then shown directly, since onCreateOptionsMenu
                                        // only computed them when it was inflated.
                                        guardarIncidencia(false, false, false);

                                        if (menuOpciones != null) {
                                            menuOpciones.setVisible(true);
                                        }

                                        if (menuGuardar != null) {
                                            menuGuardar.setVisible(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
        domicilioLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = result.getData();

                            if (intent != null) {
                                // The address id comes in the "domicilio" extra;
                                // seleccionarDomicilio relies on the client already chosen.
                                int domicilio = intent.getIntExtra("domicilio", 0);

                                seleccionarDomicilio(domicilio);

                                if (incidencia != null) {
                                    incidencia.setAddressId(domicilio);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The options follow the state and sequence. An unsaved state-0 incidence gets only save; a
     * stored one in state 2 gets save, send, undo-finalize and delete; state 1 gets none.
     */
    private void mostrarMenu() {
        List<MenuOption> lstMenu = new ArrayList<>();

        if (incidencia.getState() != 1) {
            lstMenu.add(new MenuOption(
                    R.id.menu_incidencia_guardar,
                    getString(R.string.menu_opc_guardar),
                    R.drawable.ic_menu_save));
        }

        if ((incidencia.getSequence() != 0) && (incidencia.getState() != 1)) {
            lstMenu.add(new MenuOption(
                    R.id.menu_incidencia_enviar,
                    getString(R.string.menu_opc_enviar),
                    R.drawable.ic_menu_send));
        }

        if (incidencia.getState() == 2) {
            lstMenu.add(new MenuOption(
                    R.id.menu_incidencia_desfinalizar,
                    getString(R.string.menu_opc_no_finalizar),
                    R.drawable.ic_menu_undo));
        }

        if ((incidencia.getSequence() != 0) && (incidencia.getState() != 1)) {
            lstMenu.add(new MenuOption(
                    R.id.menu_incidencia_eliminar,
                    getString(R.string.menu_opc_eliminar),
                    R.drawable.ic_menu_delete));
        }

        MenuBottomSheet menuBottomSheetDialogFragment;

        // The size class picks which of the two values, 562 or 561, is passed to the bottom sheet.
        if (ScreenTools.getScreenSizeClass(this) == 22) {
            menuBottomSheetDialogFragment = MenuBottomSheet.newInstance(lstMenu,
                    562);
        } else {
            menuBottomSheetDialogFragment = MenuBottomSheet.newInstance(lstMenu,
                    561);
        }

        menuBottomSheetDialogFragment.setListener(new MenuBottomSheet.MenuItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The clicked view's id matches the MenuOption id, so each branch compares against
                // the ids used when building the list.
                int id = view.getId();

                String codigo = incidencia.getCode();

                // Save runs at once with the empty-detail check; send, undo and delete first
                // confirm through a MessageDialog whose tag comes back to onPositive.
                if (id == R.id.menu_incidencia_guardar) {
                    guardarIncidencia(true, false, true);
                } else if (id == R.id.menu_incidencia_enviar) {
                    MessageDialog dialog = MessageDialog.newInstance(String.format(getString(R.string.dialog_incidencia_enviar_titulo),
                    codigo),
                            getString(R.string.dialog_incidencia_enviar_mensaje),
                            getString(R.string.boton_si),
                            getString(R.string.boton_no),
                            null,
                            null,
                            "dialog_incidencia_enviar");
                    dialog.setListener(ActIncidencia.this);
                    dialog.show(
                            getSupportFragmentManager(),
                            "dialog_incidencia_enviar");
                } else if (id == R.id.menu_incidencia_desfinalizar) {
                    MessageDialog dialog = MessageDialog.newInstance(String.format(getString(R.string.dialog_desfinalizar_titulo),
                            codigo),
                            getString(R.string.dialog_desfinalizar_mensaje),
                            getString(R.string.boton_si),
                            getString(R.string.boton_no),
                            null,
                            null,
                            "dialog_incidencia_nofinalizar");
                    dialog.setListener(ActIncidencia.this);
                    dialog.show(
                            getSupportFragmentManager(),
                            "dialog_incidencia_nofinalizar");
                } else if (id == R.id.menu_incidencia_eliminar) {
                    MessageDialog dialog = MessageDialog.newInstance(String.format(getString(R.string.dialog_incidencia_eliminar_titulo),
                            codigo),
                            getString(R.string.dialog_incidencia_eliminar_mensaje),
                            getString(R.string.boton_si),
                            getString(R.string.boton_no),
                            null,
                            null,
                            "dialog_incidencia_eliminar");
                    dialog.setListener(ActIncidencia.this);
                    dialog.show(
                            getSupportFragmentManager(),
                            "dialog_incidencia_eliminar");
                }
            }
        });

        menuBottomSheetDialogFragment.show(getSupportFragmentManager(), "menu_bottom_incidencias_dialog");
    }

    /**
     * A null client leaves the views unchanged. Missing name and brand show placeholder strings
     * and a missing CIF shows "-"; the detail field is shown once a client is present.
     */
    private void mostrarCliente(Client cliente) {
        if (cliente != null) {
            tvSeleccionCliente.setVisibility(View.INVISIBLE);
            lytClienteContainer.setVisibility(View.VISIBLE);

            tvClienteNombre.setText((cliente.getNombre() != null) && !cliente.getNombre().isEmpty() ? cliente.getNombre() : getString(R.string.info_sin_nombre));
            tvClienteMarca.setText((cliente.getMarca() != null) && !cliente.getMarca().isEmpty() ? cliente.getMarca() : getString(R.string.info_sin_marca));
            tvClienteCif.setText((cliente.getCif() != null) && !cliente.getCif().isEmpty() ? cliente.getCif() : "-");

            tvAvisoSeleccionarCliente.setVisibility(View.GONE);

            // Campo detalle.
            etDetalle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null address leaves the views unchanged. Empty fields show "-", the province is wrapped in
     * parentheses, and a missing country shows an empty string.
     */
    private void mostrarDomicilio(ClientAddress domicilio) {
        if (domicilio != null) {
            tvSeleccionDomicilio.setVisibility(View.GONE);
            lytDomicilioContainer.setVisibility(View.VISIBLE);

            tvDireccionNombre.setText((domicilio.getDescription() != null) && !domicilio.getDescription().isEmpty() ? domicilio.getDescription() : "-");
            tvDireccionDireccion.setText((domicilio.getAddress() != null) && !domicilio.getAddress().isEmpty() ? domicilio.getAddress() : "-");
            tvDireccionPoblacion.setText((domicilio.getTown() != null) && !domicilio.getTown().isEmpty() ? domicilio.getTown() : "-");
            tvDireccionProvincia.setText((domicilio.getProvince() != null) && !domicilio.getProvince().isEmpty() ? "(" + domicilio.getProvince() + ")" : "-");
            tvDireccionCodPostal.setText((domicilio.getPostalCode() != null) && !domicilio.getPostalCode().isEmpty() ? domicilio.getPostalCode() : "-");
            tvDireccionPais.setText((domicilio.getCountryName() != null) && !domicilio.getCountryName().isEmpty() ? domicilio.getCountryName() : "");
        }
    }

    /**
     * Despite the parameter name, it carries the result code; an empty intent is returned and the
     * slide-back transition plays after finish.
     */
    private void finalizarActividad(int error) {
        // Intent de resultado.
        setResult(error, new Intent());

        finish();

        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onPause() {
        super.onPause();

        // No ticks are taken while paused; clearing the field lets onResume register a new
        // receiver.
        if (timeTickReceiver != null) {
            // Evitar seguir actualizando fecha.
            try {
                unregisterReceiver(timeTickReceiver);

                timeTickReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The live clock applies only to an incidence with no sequence yet, and only while no date
        // has been picked and no receiver is active.
        if ((incidencia == null) || (incidencia.getSequence() == 0)) {
            if ((timeTickReceiver == null) && (!fechaSetted)) {
                // ACTION_TIME_TICK is sent once a minute and can only be received by a receiver
                // registered at runtime, as this one is.
                registerReceiver(timeTickReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ((intent.getAction() != null) && (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0)) {
                            // Cambio de minuto.
                            actualizarFecha();
                        }
                    }
                }, new IntentFilter(Intent.ACTION_TIME_TICK));

                // The label is refreshed at once, because the next tick can be up to a minute
                // away.
                actualizarFecha();
            }
        }
    }
}
