/*
 * Creates, edits or shows one work order held in the field orden, which every dialog, picker and
 * returning screen changes in place. onCreate gets the order from saved state or from the intent.
 * bindViews then fills and wires the form, registerLaunchers sets up the customer, address and
 * customer-edit screens, and setupToolbar colours the bars. Database calls are wrapped in open and
 * close on the shared DatabaseFacade. Choosing a customer already writes the order row. The create
 * or modify button writes the order and rewrites its employee assignments. Leaving a new order
 * through finishWithResult runs removeById on its id.
 */
package es.brasalor.mobile.features.work.ui;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.dialog.DateTimePickerDialogFragment;
import app.dialog.DatePickerHelper;
import app.dialog.EditTextDialog;
import app.dialog.MessageDialog;
import app.dialog.RadioSelectionDialog;
import app.dialog.TimePickerFragment;
import app.jobs.SelectableEmployee;
import app.jobs.Order;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.OrderAssignment;
import app.jobs.Employee;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.ScreenTools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.features.clients.ui.ActDomicilioElegir;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screen to create, edit or view a work order. The mode comes from accion ("servicio_nuevo",
 * "servicio_modificar" or "servicio_ver"). The order status then decides whether customer,
 * contract, cost centre and address can still be changed. Contract and cost centre picks come back
 * through RadioSelectionDialog and are told apart by dialog tag in onSelected.
 */
public class ActOrdenDetalles extends AppCompatActivity implements RadioSelectionDialog.RadioListener {

    private View layoutNombreCliente;
    private Button btnClienteSeleccionar;
    private Button btnContratoSeleccionar;
    private Button btnCentroCosteSeleccionar;
    private TextView tvContratoLabel, tvCentroCosteLabel, tvClienteCodigo, tvFechaServicio,
            tvTrabajoRealizado, tvDiagnostico;
    private CheckBox cbGarantia;
    private Button btnClienteModificar;
    private View layoutDomicilio, layoutContrato, layoutCentroCoste, layoutGarantiaRevision, layoutTrabajoRealizar,
            layoutDiagnostico, layoutFechaServicio;
    private View separadorCliente, separadorContrato, separadorCentroCoste, separadorClienteModificar;

    /**
     * Session settings read here: the cost-centre description used in labels and titles, the
     * default employee, warehouse, rate and status, the booked count and slot, and the
     * multiple-employee permission.
     */
    private AppSettings sesion;
    /**
     * Shared database facade; the code here brackets its calls with open and close instead of
     * holding it open.
     */
    private DatabaseFacade db;
    /**
     * The order on screen; onCreate closes the activity before any view work when this is still
     * null.
     */
    private Order orden;
    /**
     * Holds servicio_nuevo, servicio_modificar or servicio_ver; onCreate replaces null with
     * servicio_nuevo before bindViews and setupToolbar read it.
     */
    private String accion;

    /**
     * launcherCliente feeds onClienteSelected, launcherDomicilio feeds onDomicilioSelected, and
     * launcherOrden rereads the order after the customer-edit screen; all three are assigned in
     * registerLaunchers.
     */
    private ActivityResultLauncher<Intent> launcherCliente, launcherDomicilio, launcherOrden;
    /**
     * Every employee, each with a flag marking whether they go on this order. The employee dialog
     * changes the flags in place, and saveOrden writes one OrderAssignment per flagged employee. It is
     * package-visible so the employee listeners can reach it.
     */
    List<SelectableEmployee> empleados;

    /**
     * Colours the toolbar, header, title strips, create button, status bar and navigation bar from
     * the order state, then sets the title from accion. State 1 takes the finalised palette, state
     * 2 the sent palette, and any other value, 0 included, the unsent palette.
     */
    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        View layoutCabecera = findViewById(R.id.lytOrdenNuevaCabecera);
        View layoutLabelCliente = findViewById(R.id.lytOrdenLabelCliente);
        TextView tvDireccionTitulo = findViewById(R.id.tvOrdenNuevaDireccionTitulo);
        TextView tvContratoTitulo = findViewById(R.id.tvOrdenNuevaContratoTitulo);
        TextView tvCentroCostrTitulo = findViewById(R.id.tvOrdenNuevaCentroCosteTitulo);
        Button crearButton = findViewById(R.id.btnOrdenNuevaCrear);

        int backgroundStatusBar, backgroundToolbar, backgroundWindow;


        // The cost-centre title shows the session's description only when it is non-null and
        // non-empty; otherwise the layout's own text stays.
        if (sesion.getCostCenterDesc() != null && !sesion.getCostCenterDesc().isEmpty()) {
            tvCentroCostrTitulo.setText(sesion.getCostCenterDesc());
        }


        if (orden != null) {

            switch (orden.getState()) {

                case 1:

                    backgroundStatusBar = R.color.documento_finalizado_statusbar;
                    backgroundToolbar = R.color.documento_finalizado_toolbar;
                    backgroundWindow = R.color.documento_finalizado_background;
                    break;

                default:

                    backgroundStatusBar = R.color.documento_sinenviar_statusbar;
                    backgroundToolbar = R.color.documento_sinenviar_toolbar;
                    backgroundWindow = R.color.documento_sinenviar_background;
                    break;

                case 2:

                    backgroundStatusBar = R.color.documento_enviado_statusbar;
                    backgroundToolbar = R.color.documento_enviado_toolbar;
                    backgroundWindow = R.color.documento_enviado_background;
                    break;
            }


            if (toolbar != null) {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, backgroundToolbar));
            }
            if (layoutCabecera != null) {
                layoutCabecera.setBackgroundColor(ContextCompat.getColor(this, backgroundToolbar));
            }

            if (layoutLabelCliente != null) {
                layoutLabelCliente.setBackgroundColor(ContextCompat.getColor(this, backgroundWindow));
            }

            if (tvDireccionTitulo != null) {
                tvDireccionTitulo.setBackgroundColor(ContextCompat.getColor(this, backgroundWindow));
            }
            if (tvContratoTitulo != null) {
                tvContratoTitulo.setBackgroundColor(ContextCompat.getColor(this, backgroundWindow));
            }
            if (tvCentroCostrTitulo != null) {
                tvCentroCostrTitulo.setBackgroundColor(ContextCompat.getColor(this, backgroundWindow));
            }


            if (crearButton != null) {
                crearButton.setBackgroundColor(ContextCompat.getColor(this, backgroundToolbar));
            }

            // Ajustar barra de estado
            Window window = getWindow();
            // The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for setStatusBarColor and
            // setNavigationBarColor to take effect; both bars get the status-bar colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, backgroundStatusBar));
            window.setNavigationBarColor(ContextCompat.getColor(this, backgroundStatusBar));
        }

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Any action other than new or modify, servicio_ver included, gets the view title.
            if (accion.equals("servicio_nuevo")) {
                actionBar.setTitle(getString(R.string.label_orden_nueva));
            } else if (accion.equals("servicio_modificar")) {
                actionBar.setTitle(getString(R.string.label_modificar_orden));
            } else {
                actionBar.setTitle(getString(R.string.label_ver_orden));
            }
        }
    }

    /**
     * Oculta todos los campos relacionados con la orden
     * Se usa en cualquier modo cuando no se ha seleccionado cliente
     */
    private void hideOrdenFields() {
        layoutNombreCliente.setVisibility(View.GONE);
        layoutDomicilio.setVisibility(View.GONE);
        layoutContrato.setVisibility(View.GONE);
        layoutCentroCoste.setVisibility(View.GONE);
        layoutGarantiaRevision.setVisibility(View.GONE);
        separadorCliente.setVisibility(View.GONE);
        tvClienteCodigo.setVisibility(View.GONE);
        layoutTrabajoRealizar.setVisibility(View.GONE);
        layoutDiagnostico.setVisibility(View.GONE);
        layoutFechaServicio.setVisibility(View.GONE);
        btnClienteModificar.setVisibility(View.GONE);
        separadorClienteModificar.setVisibility(View.GONE);
    }

    /**
     * Oculta los campos del cliente
     * Se usa en SERVICIO_VER y con la orden enviada
     */
    private void hideClienteFields() {
        btnClienteSeleccionar.setVisibility(View.GONE);
        separadorCliente.setVisibility(View.GONE);
    }

    /**
     * Muestra todos los campos relacionados con la orden
     * Se usa cuando hay un cliente seleccionado
     */
    private void showOrdenFields() {
        layoutNombreCliente.setVisibility(View.VISIBLE);
        layoutDomicilio.setVisibility(View.VISIBLE);
        layoutContrato.setVisibility(View.VISIBLE);
        layoutCentroCoste.setVisibility(View.VISIBLE);
        layoutGarantiaRevision.setVisibility(View.VISIBLE);
        separadorCliente.setVisibility(View.VISIBLE);
        tvClienteCodigo.setVisibility(View.VISIBLE);
        layoutTrabajoRealizar.setVisibility(View.VISIBLE);
        layoutDiagnostico.setVisibility(View.VISIBLE);
        layoutFechaServicio.setVisibility(View.VISIBLE);
        btnClienteModificar.setVisibility(View.VISIBLE);
        separadorClienteModificar.setVisibility(View.VISIBLE);
    }

    /**
     * Oculta los campos del contrato
     * Se usa cuando no hay contratos o la orden no se puede editar
     */
    private void hideContratoFields() {
        btnContratoSeleccionar.setVisibility(View.GONE);
        separadorContrato.setVisibility(View.GONE);
    }

    /**
     * Muestra los campos del contrato
     * Se usa en SERVICIO_NUEVO y SERVICIO_MODIFICAR cuando hay algún contrato
     */
    private void showContratoFields() {
        btnContratoSeleccionar.setVisibility(View.VISIBLE);
        separadorContrato.setVisibility(View.VISIBLE);
    }

    /**
     * Oculta los campos del centro de coste
     * Se usa cuando no hay centros de coste o la orden no se puede editar
     */
    private void hideCentroCosteFields() {
        btnCentroCosteSeleccionar.setVisibility(View.GONE);
        separadorCentroCoste.setVisibility(View.GONE);
    }

    /**
     * Muestra los campos del centro de coste
     * Se usa en SERVICIO_NUEVO y SERVICIO_MODIFICAR cuando hay algún centro de coste
     */
    private void showCentroCosteFields() {
        btnCentroCosteSeleccionar.setVisibility(View.VISIBLE);
        separadorCentroCoste.setVisibility(View.VISIBLE);
    }

    /**
     * Guarda la orden y sus empleados en base de datos
     */
    private void saveOrden() {

        // Only servicio_nuevo and servicio_modificar are handled; with servicio_ver the switch
        // matches no case and nothing is written.
        switch (accion) {

            case "servicio_nuevo": {

                db.open();
                // A new order is stamped with department 1, and its due and start times are set to now.
                // The start time is also used for every OrderAssignment written below.
                orden.setDepartmentId(1);

                // The client's tariff replaces the notice id that onCreate set from the default
                // rate; when no client is found, that default stays.
                Client cliente = orden.getClient(db);
                if (cliente != null) {
                    orden.setNoticeId(cliente.getTariff());
                }

                orden.setPlannedEndDate(Calendar.getInstance().getTimeInMillis());
                orden.setStart(Calendar.getInstance().getTimeInMillis());

                // The row is updated, not created: a new order gets its row when a customer is
                // chosen in onClienteSelected or passed in the intent, and the create button
                // refuses to save without a customer.
                db.updateWorkOrder(orden);
                // The order's employees are written again below.
                db.deleteWorkOrderEmployees(orden.getId());

                // One OrderAssignment per employee whose urgent flag is set. Employees without the flag
                // get no row for this order.
                for (SelectableEmployee e : empleados) {
                    if (e.isSelected()) {
                        // Each assignment row carries the order id, 0, the order's start time and
                        // the employee id; with three flagged employees, three rows are inserted.
                        OrderAssignment schedule = new OrderAssignment(orden.getId(), 0,
                                orden.getStart(), e.getId());
                        db.insertOrderEmployee(schedule);
                    }
                }

                db.close();

                // A saved new order continues in ActOrden with its action and id. finish is called
                // directly here, not finishWithResult, so the removeById that finishWithResult
                // runs for new orders is skipped.
                Intent iDetalles = new Intent(this, ActOrden.class);
                iDetalles.putExtra("ORDEN_TRABAJO_ACCION", accion);
                iDetalles.putExtra("autonum_detalles", orden.getId());
                startActivity(iDetalles);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                finish();

                break;
            }

            // Modify rewrites the order and its assignments the same way, without changing
            // department, notice id or times, then returns RESULT_OK to the caller.
            case "servicio_modificar":

                db.open();
                db.updateWorkOrder(orden);
                db.deleteWorkOrderEmployees(orden.getId());

                for (SelectableEmployee e : empleados) {
                    if (e.isSelected()) {
                        OrderAssignment schedule = new OrderAssignment(orden.getId(), 0,
                                orden.getStart(), e.getId());
                        db.insertOrderEmployee(schedule);
                    }
                }

                db.close();

                finishWithResult(RESULT_OK);

                break;
        }
    }

    /**
     * Stores the contract id on the order and shows the contract's description, or its id when the
     * description is null or empty. A null contract sets the id to 0 and shows the no-contract
     * label. Either way the button text becomes the select-another label.
     */
    private void showContrato(MaintenanceContract contrato) {

        if (contrato != null) {
            orden.setContractId(contrato.getId());
            String clientname = (contrato.getDescription() != null && !contrato.getDescription().isEmpty()) ?
                    contrato.getDescription() : String.valueOf(contrato.getId());
            tvContratoLabel.setText(clientname);
        } else {
            orden.setContractId(0);
            tvContratoLabel.setText(getString(R.string.label_sin_contrato));
        }
        btnContratoSeleccionar.setText(getString(R.string.button_seleccionar_otro));
    }

    /**
     * Same as showContrato for cost centres, labelled by code instead of description. Null sets
     * the id to 0 and shows the no-cost-centre format string filled with the session's cost-centre
     * description.
     */
    private void showCentroCoste(CostCenter centrocoste) {

        if (centrocoste != null) {
            orden.setCostCenterId(centrocoste.getId());
            String clientname = (centrocoste.getCode() != null &&
                    !centrocoste.getCode().isEmpty()) ?
                    centrocoste.getCode() : String.valueOf(centrocoste.getId());
            tvCentroCosteLabel.setText(clientname);
        } else {
            orden.setCostCenterId(0);
            tvCentroCosteLabel.setText(String.format(getString(R.string.label_sin_centroCoste), sesion.getCostCenterDesc()));
        }
        btnCentroCosteSeleccionar.setText(getString(R.string.button_seleccionar_otro));
    }

    /**
     * Lets the user set the order's end date and time, which the screen shows as the service date.
     * Both pickers start from the current end date, or from now when there is none. Cancelling
     * leaves the order unchanged.
     */
    private void datePickerServiceOption() {

        // Screen class 21, the same class onCreate locks to portrait, gets a date picker followed
        // by a separate time picker; any other class gets one combined date-time dialog.
        if (ScreenTools.getScreenSizeClass(this) == 21) {

            DatePickerHelper picker = new DatePickerHelper(
                    null,
                    orden.getEndDate() != null ? orden.getEndDate() : Calendar.getInstance(),
                    false,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_seleccionar_fecha_inicio"
            );

            picker.setListener(new DatePickerHelper.DatePickerListener() {

                @Override
                public void onDateSet(String tag, Calendar calendar) {

                    Calendar currentCalendar = Calendar.getInstance();

                    // Before the time step, the chosen day takes the hour, minute and second of
                    // the existing end date, or of now. The time picker then opens on that time,
                    // and the seconds carry through because the time step only sets hour and
                    // minute.
                    calendar.set(Calendar.HOUR_OF_DAY,
                            orden.getEndDate() != null ? orden.getEndDate().get(Calendar.HOUR_OF_DAY) : currentCalendar.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE,
                            orden.getEndDate() != null ? orden.getEndDate().get(Calendar.MINUTE) : currentCalendar.get(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND,
                            orden.getEndDate() != null ? orden.getEndDate().get(Calendar.SECOND) : currentCalendar.get(Calendar.SECOND));

                    TimePickerFragment timePicker = new TimePickerFragment(
                            null,
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            null,
                            "dialog_introducir_hora_inicio"
                    );

                    timePicker.setListener(new TimePickerFragment.TimePickerListener() {

                        @Override
                        public void onTimeSelected(String tag, int hour, int minute, Bundle extra) {

                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            // The end is stored only when a time is confirmed; dismissing the time
                            // picker after choosing a day keeps the old end date.
                            orden.setEnd(calendar.getTimeInMillis());

                            String fechaServicio = DateUtils.formatNumericDate(calendar, true, true, true);
                            // Drops the last three characters of the formatted text, so a
                            // 19-character text keeps its first 16. Every place that shows the
                            // service date makes the same cut.
                            fechaServicio = fechaServicio.substring(0, fechaServicio.length() - 3);
                            tvFechaServicio.setText(fechaServicio);
                        }

                        @Override
                        public void onDismissed(String tag) {

                        }
                    });

                    LocaleUtils.hideKeyboard(ActOrdenDetalles.this);
                    timePicker.getPicker().show(getSupportFragmentManager(),
                            "dialog_seleccionar_hora_inicio");
                }

                @Override
                public void onCancel(String tag) { }
            });

            LocaleUtils.hideKeyboard(ActOrdenDetalles.this);
            picker.getPicker().show(getSupportFragmentManager(),
                    "dialog_seleccionar_fecha_inicio");

        } else {

            DateTimePickerDialogFragment picker = DateTimePickerDialogFragment.newInstance(
                    getString(R.string.label_fecha_servicio),
                    orden.getEndDate() != null ? orden.getEndDate() : Calendar.getInstance(),
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_seleccionar_fecha_inicio"
            );

            picker.setListener(new DateTimePickerDialogFragment.DateTimePickerListener() {

                @Override
                public void onConfirmed(String tag, Calendar calendar) {

                    // The combined dialog hands back date and time together, and the order takes
                    // the value whole, seconds included.
                    orden.setEnd(calendar.getTimeInMillis());

                    String fechaServicio = DateUtils.formatNumericDate(calendar, true, true, true);
                    fechaServicio = fechaServicio.substring(0, fechaServicio.length() - 3);
                    tvFechaServicio.setText(fechaServicio);
                }

                @Override
                public void onCancelled(String tag) { }
            });

            LocaleUtils.hideKeyboard(ActOrdenDetalles.this);
            picker.show(getSupportFragmentManager(),
                    "dialog_seleccionar_fecha_inicio");
        }
    }

    /**
     * Opens the contract picker for the order's customer. With no contracts nothing is shown. Key
     * "0" always comes first and means no contract. The other keys are contract ids as text, which
     * onSelected parses back with Integer.parseInt.
     */
    private void showContratoDialog() {

        db.open();
        // Cargar lista de contratos
        List<MaintenanceContract> listContratoMant = db.listClientContracts(
                orden.getClientId(), "fecha"
        );
        db.close();

        if (listContratoMant.size() > 0) {

            // Preparar las listas para values y keys
            ArrayList<String> mantList = new ArrayList<>();
            ArrayList<String> mantKeys = new ArrayList<>();
            // Preselected key: the order's contract id when it is in the list, else 0, the
            // no-contract row. Example: with contracts 5, 7 and 9 and the order on 7, "7" is
            // preselected; with the order on 4, "0" is preselected.
            int idToMant = 0;

            // Agregar la opción sin contrato
            mantList.add(getString(R.string.label_sin_contrato));
            mantKeys.add(String.valueOf(0));

            // Recorrer listContratoMant y agregar las etiquetas y claves correspondientes
            for (int i = 0; i < listContratoMant.size(); i++) {
                MaintenanceContract contrato = listContratoMant.get(i);

                // The label falls back to the id when the description is empty, but the key is
                // always the id, so two contracts with the same description still map to different
                // ids.
                String mantId = (contrato.getDescription() == null || contrato.getDescription().isEmpty()) ?
                        String.valueOf(contrato.getId()) : contrato.getDescription();

                mantList.add(mantId);
                mantKeys.add(String.valueOf(contrato.getId()));

                if (orden.getContractId() == contrato.getId()) {
                    idToMant = contrato.getId();
                }
            }

            // Crear el diálogo para seleccionar el contrato
            RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(
                    getString(R.string.servicio_mensaje_contrato),
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_seleccionar_contratomant",
                    mantList,
                    mantKeys,
                    String.valueOf(idToMant),
                    null
            );

            // Mostrar el cuadro de diálogo
            dialog.show(getSupportFragmentManager(), "dialog_seleccionar_contratomant");
        }
    }

    /**
     * Builds the cost-centre picker the same way as showContratoDialog: key "0" first for no cost
     * centre, then each of the customer's cost centres labelled by code or id and keyed by id. The
     * session's description is the title, and with no cost centres nothing is shown.
     */
    private void showCentroCosteDialog() {

        db.open();
        // Cargar lista de centros de coste
        List<CostCenter> listCentroCoste = db.listItems(orden.getClientId());
        db.close();

        if (listCentroCoste.size() > 0) {

            // Preparar las listas para values y keys
            ArrayList<String> centroCosteList = new ArrayList<>();
            ArrayList<String> centroCosteKeys = new ArrayList<>();
            // Preselects the order's cost centre when it is in the list, otherwise "0"; for
            // example, an order with cost centre 0 opens on the none row.
            int idToCC = 0;

            // Agregar la opción sin centro de coste
            centroCosteList.add(String.format(this.getString(R.string.label_sin_centroCoste), sesion.getCostCenterDesc()));
            centroCosteKeys.add(String.valueOf(0));

            // Recorrer listCentroCoste y agregar las etiquetas y claves correspondientes
            for (int i = 0; i < listCentroCoste.size(); i++) {
                CostCenter centroCoste = listCentroCoste.get(i);

                String ccId = (centroCoste.getCode() == null || centroCoste.getCode().isEmpty()) ?
                        String.valueOf(centroCoste.getId()) : centroCoste.getCode();

                centroCosteList.add(ccId);
                centroCosteKeys.add(String.valueOf(centroCoste.getId()));

                if (orden.getCostCenterId() == centroCoste.getId()) {
                    idToCC = centroCoste.getId();
                }
            }

            // Crear el diálogo para seleccionar el centro de coste
            RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(
                    sesion.getCostCenterDesc(),
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_seleccionar_centrocoste",
                    centroCosteList,
                    centroCosteKeys,
                    String.valueOf(idToCC),
                    null
            );

            // Mostrar el cuadro de diálogo
            dialog.show(getSupportFragmentManager(), "dialog_seleccionar_centrocoste");
        }
    }

    /**
     * Applies a customer chosen in the customer list. It refills the order for that customer and
     * redraws the panels. It then chooses contract and cost centre again from the new customer's
     * lists, recomputes the warranty box and writes the order row.
     */
    private void onClienteSelected(int clienteId) {

        orden.setClientId(clienteId);
        // The address id becomes -1 before validateData and loadDetails run, so the previous
        // customer's address is not kept.
        orden.setAddressId(-1);

        db.open();

        orden.validateData(db);

        orden.loadDetails(this, db);

        db.close();

        showCliente();
        showDireccion();

        // The previous customer's contract and cost centre are dropped: both ids go to 0 and both
        // labels show their none text.
        tvContratoLabel.setText(getString(R.string.label_sin_contrato));
        orden.setContractId(0);

        tvCentroCosteLabel.setText(String.format(this.getString(R.string.label_sin_centroCoste), sesion.getCostCenterDesc()));
        orden.setCostCenterId(0);

        db.open();

        List<MaintenanceContract> loadContratoMant = db.listClientContracts(
                clienteId, "fecha"
        );

        List<CostCenter> loadCentroCoste = db.listItems(clienteId);

        db.close();

        showOrdenFields();

        // Exactly one contract is chosen automatically. With several, the order stays on none and
        // the select button is shown. With none, the button is hidden. Example: a customer with
        // two contracts shows the button with contract id 0.
        if (loadContratoMant.size() == 1) {
            MaintenanceContract contrato = loadContratoMant.get(0);
            showContrato(contrato);
            showContratoFields();
        } else if (loadContratoMant.size() > 1) {
            showContrato(null);
            showContratoFields();
        } else {
            showContrato(null);
            hideContratoFields();
        }

        // Cost centres follow the same one, several or none rule as contracts.
        if (loadCentroCoste.size() == 1) {
            CostCenter centrocoste = loadCentroCoste.get(0);
            showCentroCoste(centrocoste);
            showCentroCosteFields();

        } else if (loadCentroCoste.size() > 1) {
            showCentroCoste(null);
            showCentroCosteFields();
        } else {
            showCentroCoste(null);
            hideCentroCosteFields();
        }
        // After the resets above, a non-zero id here can only come from the single auto-picked
        // cost centre. The warranty box is ticked when today, taken from
        // getCurrentCalendar(false), is on or before that cost centre's end date: an end next
        // month ticks it, an end last month leaves it unticked. With id 0 the box is unticked.
        if (orden.getCostCenterId()!=0) {
            CostCenter centrocosteG = null;

            db.open();

            centrocosteG = orden.getCostCenter(db);

            db.close();

            if (centrocosteG!=null) {

                Calendar cFG = Calendar.getInstance();
                cFG.setTimeInMillis(centrocosteG.getEndMillis());
                Calendar cActual=DateUtils.getCurrentCalendar(false);
                cbGarantia.setChecked(DateUtils.isBeforeOrEqual(cActual,cFG));
            }
        } else {
            cbGarantia.setChecked(false);
        }

        // With no end date the label shows not specified and the end is stored as 0.
        if (orden.getEndDate() != null) {
            String fechaServicio = DateUtils.formatNumericDate(orden.getEndDate(), true, true, true);
            fechaServicio = fechaServicio.substring(0, fechaServicio.length() - 3);
            tvFechaServicio.setText(fechaServicio);
        } else {
            tvFechaServicio.setText(getString(R.string.info_sin_especificar));
            orden.setEnd(0);
        }

        db.open();

        // An order not yet in the table takes its id from createWorkOrder. An existing order is saved so
        // the new customer is kept.
        if (!db.existsWorkOrder(orden.getId())) {

            int idDoc = db.createWorkOrder(orden);
            orden.setId(idDoc);
        } else {
            db.updateWorkOrder(orden);
        }
        db.close();
    }

    /**
     * Puts the returned address on the order, reloads its details and redraws the address panel.
     * The row is then saved, updated when it exists and created otherwise. The database stays open
     * across loadDetails, showDireccion and the save.
     */
    private void onDomicilioSelected(int domicilioId) {

        db.open();

        orden.setAddressId(domicilioId);
        orden.loadDetails(this, db);

        showDireccion();

        if (db.existsWorkOrder(orden.getId())) {
            db.updateWorkOrder(orden);
        } else {
            db.createWorkOrder(orden);
        }
        db.close();
    }

    /**
     * Looks up the views, wires the text dialogs, date row and buttons, and loads empleados. It
     * fills the form from orden according to accion and state. It reads orden and accion, so
     * onCreate calls it only once both are set. The checkbox listeners are attached last.
     */
    private void bindViews() {

        TextView tvEmpleado = findViewById(R.id.tvOrdenNuevaEmpleado);
        tvContratoLabel = findViewById(R.id.tvOrdenNuevaTipoContratoLabel);
        layoutNombreCliente = findViewById(R.id.lytOrdenNuevaNombreCliente);
        layoutContrato = findViewById(R.id.lytOrdenNuevaContrato);

        separadorCliente = findViewById(R.id.viewOrdenNuevaSeparadorCliente);
        separadorContrato = findViewById(R.id.viewOrdenNuevaSeparadorContrato);

        View viewSeparadorDomicilio = findViewById(R.id.viewOrdenNuevaSeparadorDomicilio);

        layoutDomicilio = findViewById(R.id.lytOrdenNuevaDomicilioView);
        layoutCentroCoste = findViewById(R.id.lytOrdenNuevaCentroCoste);

        separadorCentroCoste = findViewById(R.id.viewOrdenNuevaSeparadorCentroCoste);
        tvCentroCosteLabel = findViewById(R.id.tvOrdenNuevaTipoCentroCosteLabel);

        cbGarantia = findViewById(R.id.cbOrdenClienteGarantia);
        CheckBox cbRevision = findViewById(R.id.cbOrdenClienteRevision);

        layoutGarantiaRevision = findViewById(R.id.lytOrdenGarantiaRevision);
        tvClienteCodigo = findViewById(R.id.tvOrdenNuevaClienteCodigo);
        layoutTrabajoRealizar = findViewById(R.id.lytOrdenNuevaTrabajoRealizarView);
        tvTrabajoRealizado = findViewById(R.id.tvOrdenNuevaTrabajoRealizadoDetalle);
        layoutDiagnostico = findViewById(R.id.lytOrdenNuevaDiagnosticoView);
        tvDiagnostico = findViewById(R.id.tvOrdenNuevaDiagnosticoDetalle);
        tvFechaServicio = findViewById(R.id.tvOrdenNuevaFechaServicio);
        layoutFechaServicio = findViewById(R.id.lytServSinOrdeFechaServicio);

        View layoutCabecera = findViewById(R.id.lytOrdenNuevaCabecera);
        separadorClienteModificar = findViewById(R.id.viewOrdenNuevaSeparadorClienteModificar);

        // The service-date row opens the picker in every mode and state, including view mode and
        // orders in state 2.
        layoutFechaServicio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                datePickerServiceOption();
            }
        });

        // The work and diagnosis text listeners are also attached whatever the state or action.
        tvTrabajoRealizado.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The work text is edited through the order's sku field; the entered text is
                // trimmed before it is stored and shown.
                EditTextDialog dialog = EditTextDialog.newInstance(
                        getString(R.string.dialog_trabajo_realizar_title),
                        null,
                        orden.getSku(),
                        getString(R.string.dialog_trabajo_realizar_hint),
                        "multiline",
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        null,
                        null,
                        "dialog_orden_trabajo"
                );

                // Asignar un Listener
                dialog.setListener(new EditTextDialog.TextInputListener() {

                    @Override
                    public void onTextEntered(String tag, String text, Bundle extra) {

                        orden.setSku(text.trim());
                        tvTrabajoRealizado.setText(text.trim());
                    }

                    @Override
                    public void onTextCancelled(String tag, Bundle extra) { }

                    @Override
                    public void onTextNeutral(String tag, Bundle extra) { }
                });

                dialog.show(getSupportFragmentManager(), "dialog_orden_trabajo");
            }
        });

        tvDiagnostico.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The diagnosis text is kept in the order's creator field and trimmed the same
                // way.
                EditTextDialog dialog = EditTextDialog.newInstance(
                        getString(R.string.dialog_trabajo_diagnostico_title),
                        null,
                        orden.getCreator(),
                        getString(R.string.dialog_trabajo_diagnostico_hint),
                        "multiline",
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        null,
                        null,
                        "dialog_orden_diagnostico"
                );

                // Asignar un Listener
                dialog.setListener(new EditTextDialog.TextInputListener() {

                    @Override
                    public void onTextEntered(String tag, String text, Bundle extra) {
                        orden.setCreator(text.trim());
                        tvDiagnostico.setText(text.trim());
                    }

                    @Override
                    public void onTextCancelled(String tag, Bundle extra) { }

                    @Override
                    public void onTextNeutral(String tag, Bundle extra) { }
                });

                dialog.show(getSupportFragmentManager(), "dialog_orden_diagnostico");
            }
        });

        // The order's employee and the full employee list are read while the database is open;
        // loadEmpleados takes the raw SQLiteDatabase from the facade, so it runs between open and
        // close.
        db.open();
        Employee empleado = orden.getEmployee(db);
        empleados = loadEmpleados(db.getDatabase());

        // Without an employee on the order, the label keeps its layout text and the header gets no
        // click listener.
        if (empleado != null) {

            // Counts flagged employees, the order's own one included: with three flagged, the
            // label shows the name plus 2; with one, just the name.
            int empleadosUrgentes = 0;

            for (SelectableEmployee e : empleados) {
                if (e.isSelected()) {
                    empleadosUrgentes++;
                }
            }

            if (empleadosUrgentes > 1) {
                tvEmpleado.setText(String.format(getString(R.string.format_empleado_orden_nueva),
                        empleado.getName(),
                        empleadosUrgentes - 1
                ));
            } else {
                tvEmpleado.setText(empleado.getName());
            }

            // Only with the multiple-employee permission does tapping the header open the employee
            // dialog; otherwise the ivOrdenNuevaEmpleado view is hidden.
            if (sesion.isPermOrderMultipleEmployee()) {
                layoutCabecera.setOnClickListener(new EmpleadosClickListener(this, tvEmpleado, empleado));
            } else {
                findViewById(R.id.ivOrdenNuevaEmpleado).setVisibility(View.GONE);
            }
        }

        btnClienteSeleccionar = findViewById(R.id.btnOrdenNuevaClienteSeleccionar);
        btnClienteModificar = findViewById(R.id.btnOrdenNuevaClienteModificar);
        btnContratoSeleccionar = findViewById(R.id.btnOrdenNuevaContratoSeleccionar);
        btnCentroCosteSeleccionar = findViewById(R.id.btnOrdenNuevaCentroCosteSeleccionar);
        Button btnSeleccionarDomicilio = findViewById(R.id.btnOrdenNuevaDomicilioSeleccionarOtro);
        Button crearButton = findViewById(R.id.btnOrdenNuevaCrear);

        // Configurar los botones y asignar los listeners de clicks
        if (orden.getState() != 2) {
            btnClienteModificar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Editing the customer opens ActOrdenCliente with this order's id; on RESULT_OK,
                // launcherOrden rereads the order.
                Intent iClienteModificar = new Intent(ActOrdenDetalles.this, ActOrdenCliente.class);
                iClienteModificar.putExtra("key_orden_autonum", orden.getId());
                launcherOrden.launch(iClienteModificar);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });

            btnClienteSeleccionar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                // ActClientes opens with accion set to devolver; the chosen id comes back through
                // launcherCliente to onClienteSelected.
                Intent iSeleccionarCliente = new Intent(ActOrdenDetalles.this, ActClientes.class);
                iSeleccionarCliente.putExtra("accion", "devolver");
                launcherCliente.launch(iSeleccionarCliente);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });

            btnContratoSeleccionar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    showContratoDialog();
                }
            });

            btnCentroCosteSeleccionar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    showCentroCosteDialog();
                }
            });

            btnSeleccionarDomicilio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                // The address picker receives the order's customer id, and the chosen address
                // returns through launcherDomicilio to onDomicilioSelected.
                Intent iDomicilio = new Intent(ActOrdenDetalles.this, ActDomicilioElegir.class);
                iDomicilio.putExtra("accion", "devolver");
                iDomicilio.putExtra("cliente", orden.getClientId());
                launcherDomicilio.launch(iDomicilio);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });

            if (accion.equals("servicio_nuevo")) {
                crearButton.setText(getString(R.string.label_crear_orden));
            } else {
                crearButton.setText(getString(R.string.label_modificar_orden));
            }

            crearButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Saving needs a customer id other than 0. If both the work text and the
                    // diagnosis are null or empty, a yes/no dialog asks first and only yes saves;
                    // with either one filled, it saves at once.
                    if (orden.getClientId() != 0) {

                        if ((orden.getSku() != null && !orden.getSku().isEmpty()) ||
                                (orden.getCreator() != null && !orden.getCreator().isEmpty())) {

                            saveOrden();
                        } else {

                            MessageDialog dialog = MessageDialog.newInstance(
                                getString(R.string.label_crear_orden),
                                getString(R.string.dialog_orden_nueva_campos_vacios_error_mensaje),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no),
                                null,
                                null,
                                "dialog_crear_orden"
                            );

                            dialog.setListener(new MessageDialog.ButtonListener() {

                                @Override
                                public void onPositive(String tag, Bundle extra) {
                                    saveOrden();
                                }

                                @Override
                                public void onNeutral(String tag, Bundle extra) { }

                                @Override
                                public void onNegative(String tag, Bundle extra) { }
                            });

                            dialog.show(getSupportFragmentManager(), "dialog_crear_orden");
                        }
                    } else {
                        Toast.makeText(ActOrdenDetalles.this,
                                getString(R.string.error_cliente_no_seleccionado), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            // Only the picker buttons and their separators are hidden; the views showing the
            // current customer, contract, cost centre and address stay.
            hideClienteFields();
            hideContratoFields();
            hideCentroCosteFields();

            // Ocultar el separador de domicilio
            viewSeparadorDomicilio.setVisibility(View.GONE);
            // Ocultar botón Seleccionar Domicilio
            btnSeleccionarDomicilio.setVisibility(View.GONE);
            // Ocultar boton guardar/crear
            crearButton.setVisibility(View.GONE);
        }

        // Actualizar los datos del servicio
        if (orden.getClientId() != 0) {
            // Mostrar los campos de la orden
            showOrdenFields();

            db.open();

            // validateData runs only for new orders; modify and view show the stored data as it
            // is.
            if (accion.equals("servicio_nuevo")) {
                orden.validateData(db);
            }

            // Actualizar nombre e info del cliente
            showCliente();

            orden.loadDetails(this, db);

            db.close();

            // Actualizar dirección
            showDireccion();

            // Obtener las listas de contratos y centros de coste del cliente y ocultar campos si no hay
            List<MaintenanceContract> loadContratoMant;
            List<CostCenter> loadCentroCoste;

            if (!accion.equals("servicio_ver")) {

                db.open();

                loadContratoMant = db.listClientContracts(
                        orden.getClientId(), "fecha"
                );
                loadCentroCoste = db.listItems(orden.getClientId());

                db.close();

                switch (accion) {

                        // Modify shows the stored contract and cost centre and offers each picker
                        // when the customer has at least one entry; the work and diagnosis texts
                        // are filled from the order.
                        case "servicio_modificar":

                            db.open();

                            CostCenter centro = orden.getCostCenter(db);
                            MaintenanceContract contrato = orden.getContract(db);

                            db.close();

                            showCentroCoste(centro);
                            showContrato(contrato);

                            if (loadCentroCoste.size() > 0) {
                                showCentroCosteFields();
                            } else {
                                hideCentroCosteFields();
                            }

                            if (loadContratoMant.size() > 0) {
                                showContratoFields();
                            } else {
                                hideContratoFields();
                            }

                            tvTrabajoRealizado.setText(orden.getSku());
                            tvDiagnostico.setText(orden.getCreator());

                            break;

                    // A new order keeps a contract id it already has, otherwise it takes the only
                    // contract. Several contracts leave none with the button shown, and no
                    // contracts hide it. Example: id 0 with one contract listed picks that
                    // contract.
                    case "servicio_nuevo":

                        if (orden.getContractId() != 0 || loadContratoMant.size() == 1) {

                            if (orden.getContractId() == 0) {
                                showContrato(loadContratoMant.get(0));
                            } else {
                                db.open();
                                MaintenanceContract contratoOrden = orden.getContract(db);
                                db.close();
                                showContrato(contratoOrden);
                            }
                            showContratoFields();

                        } else if (loadContratoMant.size() > 1) {
                            showContrato(null);
                            showContratoFields();
                        } else {
                            showContrato(null);
                            hideContratoFields();
                        }

                        // The cost centre follows the same rule: a kept id, else the single entry,
                        // else none with the button shown or hidden.
                        if (orden.getCostCenterId() != 0 || loadCentroCoste.size() == 1) {

                            if (orden.getCostCenterId() == 0) {
                                showCentroCoste(loadCentroCoste.get(0));
                            } else {
                                db.open();
                                CostCenter centrocoste = orden.getCostCenter(db);
                                db.close();
                                showCentroCoste(centrocoste);
                            }
                            showCentroCosteFields();

                        } else if (loadCentroCoste.size() > 1) {
                            showCentroCoste(null);
                            showCentroCosteFields();
                        } else {
                            showCentroCoste(null);
                            hideCentroCosteFields();
                        }

                        break;
                    }
            } else {
                // servicio_ver
                db.open();

                MaintenanceContract contrato = orden.getContract(db);
                CostCenter centrocoste = orden.getCostCenter(db);
                db.close();

                showContrato(contrato);
                showCentroCoste(centrocoste);

                // View mode shows the stored contract and cost centre but hides every picker
                // button.
                hideCentroCosteFields();
                hideContratoFields();
                hideClienteFields();
            }

            // For a new order, the warranty box is computed from the cost centre's end date as in
            // onClienteSelected; with cost centre 0 the box is left as it is.
            if (accion.equals("servicio_nuevo")) {
                if (orden.getCostCenterId() != 0) {
                    CostCenter centrocosteG2;

                    db.open();
                    centrocosteG2 = orden.getCostCenter(db);
                    db.close();

                    if (centrocosteG2 != null) {

                        Calendar cFG = Calendar.getInstance();
                        cFG.setTimeInMillis(centrocosteG2.getEndMillis());
                        Calendar cActual = DateUtils.getCurrentCalendar(false);
                        cbGarantia.setChecked(DateUtils.isBeforeOrEqual(cActual, cFG));
                    }
                }

            } else {
                // Modify and view show the stored flags: warranty from id_info, revision from
                // id_data.
                cbGarantia.setChecked(orden.isId_info());
                cbRevision.setChecked(orden.isId_data());

                if (accion.equals("servicio_ver")) {
                    // In view mode both boxes stop reacting to taps; their listeners are still
                    // attached below.
                    cbGarantia.setClickable(false);
                    cbRevision.setClickable(false);
                }
            }

            if (orden.getEndDate() != null) {
                String fechaServicio = DateUtils.formatNumericDate(orden.getEndDate(), true, true, true);
                fechaServicio = fechaServicio.substring(0, fechaServicio.length() - 3);
                tvFechaServicio.setText(fechaServicio);
            } else {
                tvFechaServicio.setText(getString(R.string.info_sin_especificar));
                orden.setEnd(0);
            }

        } else {

            // Without a customer only the customer selector is left; the order fields stay hidden
            // until onClienteSelected calls showOrdenFields.
            hideOrdenFields();
        }

        // These listeners are attached after the initial setChecked calls, so filling the form
        // does not write back. Later setChecked calls from onClienteSelected and onSelected
        // do go through them.
        cbGarantia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                orden.setId_info(isChecked);
            }
        });

        cbRevision.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                orden.setId_data(isChecked);
            }
        });
    }

    /**
     * Registers the three result launchers. registerForActivityResult has to run before the
     * activity is started, so onCreate calls this. The click listeners wired earlier in bindViews
     * only use the launchers when tapped, after this has run.
     */
    private void registerLaunchers() {

        launcherCliente = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {

                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK &&
                            result.getData() != null) {

                        // Vuelve OK con el cliente seleccionado
                        Intent clienteData = result.getData();
                        // A result without the CLIENTE extra gives customer id 0.
                        int clienteId = clienteData.getIntExtra("CLIENTE", 0);

                        // Actualizar la UI
                        onClienteSelected(clienteId);
                    }
                }
            }
        );

        launcherDomicilio = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {

                    @Override
                    public void onActivityResult(ActivityResult result) {

                        if (result.getResultCode() == Activity.RESULT_OK &&
                                result.getData() != null) {

                            Intent domicilioData = result.getData();
                            // The address id comes from the domicilio extra, 0 when it is absent.
                            int domicilioId = domicilioData.getIntExtra("domicilio", 0);

                            onDomicilioSelected(domicilioId);
                        }
                    }
                }
        );

        launcherOrden = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {

                    @Override
                    public void onActivityResult(ActivityResult result) {

                        // Only the result code is checked. The order is reread by id and orden is
                        // replaced by that object, so in-memory values not yet written are not
                        // carried over. Only the customer and address panels are redrawn.
                        if (result.getResultCode() == Activity.RESULT_OK &&
                                orden != null) {

                            db.open();
                            orden = db.findLatest(orden.getId());
                            db.close();

                            showCliente();
                            showDireccion();
                        }
                    }
                }
        );
    }

    /**
     * Reads every employee ordered by name. A correlated subquery counts the ORDENES_EMPLEADOS
     * rows that link each employee to this order's id. With no employees it returns an empty list.
     */
    private List<SelectableEmployee> loadEmpleados(SQLiteDatabase db) {

        List<SelectableEmployee> empleados = new ArrayList<>();

        String query = "SELECT E.CODIGO, E.NOMBRE, E.ALIAS, E.PRECIO_HORA, E.SECCION, E.CODIGOPIN, E.ARTICULO_MO, " +
                "(SELECT COUNT(*) FROM ORDENES_EMPLEADOS OE WHERE " +
                "OE.AUTONUM=? AND OE.EMPLEADO=E.CODIGO) AS SELECCIONADO " +
                "FROM EMPLEADOS E " +
                "ORDER BY E.NOMBRE ASC";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(orden.getId())});

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                int id = cursor.getInt(0);
                // Null columns become null text or zero, so a missing hourly price reads 0.0 and a
                // missing section 0.
                String name = cursor.isNull(1) ? null : cursor.getString(1);
                String alias = cursor.isNull(2) ? null : cursor.getString(2);
                float pricePerHour = cursor.isNull(3) ? 0.0f : cursor.getFloat(3);
                int section = cursor.isNull(4) ? 0 : cursor.getInt(4);
                String pin = cursor.isNull(5) ? null : cursor.getString(5);
                int moItem = cursor.isNull(6) ? 0 : cursor.getInt(6);
                // Column 7 is that count: any value above 0, such as 1, gives true, and 0 or null
                // gives false.
                boolean activo = !cursor.isNull(7) && cursor.getInt(7) > 0;

                SelectableEmployee e = new SelectableEmployee(id, name, alias, pricePerHour, section, pin, moItem, activo);

                // Si hay orden y es el empleado asignado originalmente, forzamos el estado
                if (orden != null && orden.getEmployeeId() == id) {
                    e.setSelected(true);
                    e.setEnabled(false);
                }

                empleados.add(e);
            } while (cursor.moveToNext());
        }
        // The cursor is closed in both the empty and the filled case.
        if (cursor != null) {
            cursor.close();
        }
        return empleados;
    }

    /**
     * Fills the customer panel from the order's client fields, using a fallback text for each
     * empty one. The code line comes from the Client record and shows "-" when none is found. The
     * select button is fetched again and relabelled to select another.
     */
    private void showCliente() {

        db.open();

        Client cliente = orden.getClient(db);

        db.close();

        TextView nombre = findViewById(R.id.tvOrdenNuevaClienteNombre);
        TextView marca = findViewById(R.id.tvOrdenNuevaClienteEmpresa);
        TextView tipo = findViewById(R.id.tvOrdenNuevaClienteNif);

        String contact = orden.getClientName();
        nombre.setText((contact != null && !contact.isEmpty()) ? contact : this.getString(R.string.info_sin_nombre));

        String email = orden.getClientTradeName();
        marca.setText((email != null && !email.isEmpty()) ? email : this.getString(R.string.info_sin_marca));

        String cliNif = orden.getClientCode();
        tipo.setText((cliNif != null && !cliNif.isEmpty()) ? cliNif : "-");

        tvClienteCodigo.setText(String.format(getString(R.string.format_cliente_codigo), cliente != null ? cliente.getCode() : "-"));

        btnClienteSeleccionar = findViewById(R.id.btnOrdenNuevaClienteSeleccionar);
        btnClienteSeleccionar.setText(getString(R.string.button_seleccionar_otro));
    }

    /**
     * Fills the address panel from the order: street, a city line hidden when empty, province,
     * postal code and phone. The country name appears twice, in parentheses in the provincia view
     * and after a comma in the pais view. Empty values show "-", except pais, which shows nothing.
     */
    private void showDireccion() {

        TextView direccion = findViewById(R.id.tvOrdenNuevaDireccionDireccion);
        TextView anexo = findViewById(R.id.tvOrdenNuevaDireccionAnexo);
        TextView poblacion = findViewById(R.id.tvOrdenNuevaDireccionPoblacion);
        TextView provincia = findViewById(R.id.tvOrdenNuevaDireccionProvincia);
        TextView codPostal = findViewById(R.id.tvOrdenNuevaDireccionCodpostal);
        TextView pais = findViewById(R.id.tvOrdenNuevaDireccionPais);
        TextView telefono = findViewById(R.id.tvOrdenNuevaClienteTelefono);

        String calle = orden.getAddress();
        direccion.setText((calle != null && !orden.getAddress().isEmpty()) ? orden.getAddress() : "-");

        if (orden.getCity() != null && !orden.getCity().isEmpty()) {
            anexo.setVisibility(View.VISIBLE);
            anexo.setText(orden.getCity());
        } else {
            anexo.setVisibility(View.GONE);
        }

        String city = orden.getProvince();
        poblacion.setText((city != null && !city.isEmpty()) ? city : "-");

        String country = orden.getCountryName();
        provincia.setText((country != null && !country.isEmpty()) ? "(" + country + ")" : "-");

        String cp = orden.getPostalCode();
        codPostal.setText((cp != null && !cp.isEmpty()) ? cp : "-");

        String nation = orden.getCountryName();
        pais.setText((nation != null && !nation.isEmpty()) ? ", " + nation : "");

        String phone = orden.getMobilePhone();
        telefono.setText((phone != null && !phone.isEmpty()) ? phone : "-");
    }

    /**
     * Cierra la activity con el resultado especificado
     * @param resultCode El código de resultado a establecer (RESULT_OK, RESULT_CANCELED, etc.)
     */
    private void finishWithResult(int resultCode) {

        // For a new order, refreshView and removeById run on its id before closing, so backing out
        // of an unsaved new order removes its row; saveOrden's new-order path finishes without
        // coming here.
        if (accion.equals("servicio_nuevo")) {
            db.open();
            db.refreshView(this,orden.getId());
            db.removeById(orden.getId());
            db.close();
        }
        setResult(resultCode, new Intent());
        finish();
        // The exit slide runs left to right, the reverse of the slide used when this screen opens
        // other screens.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Receives the key picked in a RadioSelectionDialog and parses it as an int; key "0" reaches
     * the lookup as 0 like any other id. Tags other than the two below are ignored.
     */
    @Override
    public void onSelected(String tag, String value, String extra) {

        if (tag.equals("dialog_seleccionar_contratomant")) {

            MaintenanceContract contratoSeleccionado;
            db.open();
            contratoSeleccionado = db.getLink(Integer.parseInt(value));
            db.close();
            showContrato(contratoSeleccionado);
        } else if (tag.equals("dialog_seleccionar_centrocoste")) {

            CostCenter centrocosteSeleccionado;
            db.open();
            centrocosteSeleccionado = db.findItem(Integer.parseInt(value));
            db.close();
            showCentroCoste(centrocosteSeleccionado);

            // After a cost-centre pick the warranty box is recomputed from the cost centre's end
            // date, or unticked when the pick leaves id 0; a contract pick leaves the box alone.
            if (orden.getCostCenterId()!=0) {

                if (centrocosteSeleccionado!=null) {

                    Calendar cFG = Calendar.getInstance();
                    cFG.setTimeInMillis(centrocosteSeleccionado.getEndMillis());
                    Calendar cActual=DateUtils.getCurrentCalendar(false);
                    cbGarantia.setChecked(DateUtils.isBeforeOrEqual(cActual,cFG));
                }
            } else {
                cbGarantia.setChecked(false);
            }
        }
    }

    /**
     * Cancelling either picker keeps the current contract and cost centre.
     */
    @Override
    public void onCancelled(String tag) { }

    /**
     * In modify mode, asks whether to save. Yes updates the order row, not its employee
     * assignments, and returns RESULT_OK. No returns RESULT_CANCELED. The third button only closes
     * the dialog. Any other case returns RESULT_CANCELED at once, which for a new order also runs
     * the removal in finishWithResult.
     */
    @Override
    public void onBackPressed() {

        if (orden != null && accion.equals("servicio_modificar")) {

            MessageDialog dialog = MessageDialog.newInstance(
                getString(R.string.dialog_guardar_cambios_titulo),
                getString(R.string.dialog_guardar_cambios_mensaje),
                getString(R.string.boton_si),
                getString(R.string.boton_no),
                getString(R.string.boton_cancelar),
                null,
                "dialog_servicio_empleado_guardar"
            );

            dialog.setListener(new MessageDialog.ButtonListener() {

                @Override
                public void onPositive(String tag, Bundle extra) {

                    db.open();
                    db.updateWorkOrder(orden);
                    db.close();

                    finishWithResult(RESULT_OK);
                }

                @Override
                public void onNeutral(String tag, Bundle extra) { }

                @Override
                public void onNegative(String tag, Bundle extra) {

                    finishWithResult(RESULT_CANCELED);
                }
            });

            dialog.show(getSupportFragmentManager(), "dialog_servicio_empleado_guardar");

        } else {
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        db = DatabaseFacade.getInstance(getApplicationContext());
        sesion = AppSettings.getInstance(getApplicationContext());

        LocaleUtils.applyLocale(this, sesion);

        // Screen class 21 is held in sensor portrait; datePickerServiceOption branches on the same
        // class.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_orden_nueva);

        LogReporter.logInfo("ActTrabajoServicioSinOrden", "onCreate");

        // After recreation the values come from the keys written in onSaveInstanceState; getInt
        // and getBoolean return 0 and false for any key that is missing.
        if (savedInstanceState != null) {
            int autonum = savedInstanceState.getInt("servicio_autonum");
            int idCliente = savedInstanceState.getInt("servicio_cliente");
            int idDomicilio = savedInstanceState.getInt("servicio_domicilio");
            int idEmpleado = savedInstanceState.getInt("servicio_empleado");
            int idContrato = savedInstanceState.getInt("contrato_mant");
            int idCentroCoste = savedInstanceState.getInt("centro_coste");
            String trabajoRealizar = savedInstanceState.getString("save_orden_trabajo_realizar");
            String diagnostico = savedInstanceState.getString("save_orden_diagnostico");
            boolean revision = savedInstanceState.getBoolean("save_revision_garantia");
            boolean garantia = savedInstanceState.getBoolean("save_orden_garantia");
            accion = savedInstanceState.getString("save_servicio_accion");
            long fechaServicio = savedInstanceState.getLong("save_fecha_servicio");

            db.open();
            Employee empleado = db.findEntry(idEmpleado);
            // When findLatest finds the stored order, that row is used as it is; otherwise the
            // order is rebuilt below from the saved values.
            orden = db.findLatest(autonum);
            Client cliente = db.findAccount(idCliente);
            db.close();

            if (orden == null) {

                int cuenta = 0;
                int ordenAutonum = autonum;

                // The rebuilt order takes the saved ids, texts, flags and end time, plus the
                // employee's type, the client's tariff and the default warehouse; its two
                // timestamps are set to now.
                orden = new Order(ordenAutonum, 0, Calendar.getInstance().getTimeInMillis(),
                        idEmpleado, empleado != null ? empleado.getTypeId() : 0, trabajoRealizar,
                        diagnostico, revision, garantia, idCliente, idDomicilio, idCentroCoste,
                        idContrato, 1, cliente != null ? cliente.getTariff() : 0, sesion.getDefaultWarehouse(), fechaServicio,
                        '*', 42, '*', cuenta, Calendar.getInstance().getTimeInMillis(), 0, 0);

                // The session's booked count and slot become the order's range, as they do for a
                // new order.
                if (sesion.hasBookedCountAndSlot()) {
                    orden.setRange(sesion.getBookedCount(), sesion.getBookedSlot());
                }
            }
        } else {

            Intent datos = getIntent();
            if (datos != null) {

                // A missing servicio_accion extra is handled as new in the switch, and accion
                // itself is set to servicio_nuevo after it.
                accion = datos.getStringExtra("servicio_accion");

                db.open();

                // Only servicio_modificar and servicio_nuevo build an order here; any other value,
                // servicio_ver included, leaves orden null, so the screen closes below.
                switch (accion != null ? accion : "servicio_nuevo") {

                    // Without autonum_orden, or when it is 0, the order stays null and the screen closes.
                    case "servicio_modificar":

                        int autonum = datos.getIntExtra("autonum_orden", 0);

                        if (autonum != 0) {
                            orden = db.findLatest(autonum);
                        }

                        break;

                    case "servicio_nuevo":

                        // A new order starts from the no-argument constructor and is filled
                        // further only when the employee from getWorker1 exists; otherwise it
                        // keeps the constructor's values.
                        orden = new Order();

                        int empleadoPref = sesion.getWorker1();

                        Employee empleado = db.findEntry(empleadoPref);
                        if (empleado != null) {
                            orden.setEmployeeId(empleado.getId());
                            orden.setCategoryId(empleado.getTypeId());

                            if (sesion.hasBookedCountAndSlot()) {
                                orden.setRange(sesion.getBookedCount(), sesion.getBookedSlot());
                            }
                            orden.setSequence(sesion.getDefaultWarehouse());

                            // The session's default status and rate are used only when they exist
                            // in the database; otherwise '*' and 0 are set.
                            if (db.existsByCode(sesion.getDefaultErpOrderStatus())) {
                                orden.setSymbol(sesion.getDefaultErpOrderStatus());
                            } else {
                                orden.setSymbol('*');
                            }

                            if (db.existsVersion(sesion.getDefaultRate())) {
                                orden.setNoticeId(sesion.getDefaultRate());
                            } else {
                                orden.setNoticeId(0);
                            }

                            orden.setMarker('O');

                            // A customer passed in the intent gives the order an id from createWorkOrder
                            // straight away.
                            int cliente = datos.getIntExtra("autonum_cliente", 0);

                            if (cliente != 0) {
                                orden.setClientId(cliente);

                                db.open();
                                int idDoc = db.createWorkOrder(orden);
                                orden.setId(idDoc);
                                db.close();
                            }

                        }

                        break;
                }

                db.close();
            }
        }

        // Si la accion es null, se lleva a servicio nuevo
        if (accion == null) {
            accion = "servicio_nuevo";
        }

        // A null order here comes from a failed lookup or an unhandled action; returning stops
        // bindViews, registerLaunchers and setupToolbar from running.
        if (orden == null) {
            finish();
            return;
        }

        // Vincular los view al layout
        bindViews();

        // Registrar los lanzadores de actividades con resultado
        registerLaunchers();

        // Establecer el Toolbar como ActionBar (con el botón back)
        setupToolbar();

    }

    // Manejar botón de regreso
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow enabled in setupToolbar goes through onBackPressed, so modify mode asks to
        // save and a new order runs the removal in finishWithResult.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Writes the order's ids, flags, texts, action and end time under the keys onCreate reads
        // back. The employee flags in empleados are not saved; after recreation, loadEmpleados
        // rebuilds them from the stored assignment rows.
        super.onSaveInstanceState(outState);

        // Se guarda el estado de la orden para restaurarlo al recrear la activity
        outState.putInt("servicio_autonum", orden.getId());
        outState.putInt("servicio_cliente", orden.getClientId());
        outState.putInt("servicio_empleado", orden.getEmployeeId());
        outState.putInt("contrato_mant", orden.getContractId());
        outState.putInt("centro_coste", orden.getCostCenterId());
        outState.putInt("servicio_domicilio", orden.getAddressId());
        outState.putBoolean("save_orden_garantia", orden.isId_info());
        outState.putBoolean("save_revision_garantia", orden.isId_data());
        outState.putString("save_servicio_accion", accion);
        outState.putString("save_orden_trabajo_realizar", orden.getSku());
        outState.putString("save_orden_diagnostico", orden.getCreator());
        outState.putLong("save_fecha_servicio", orden.getEndMillis());
    }
}
