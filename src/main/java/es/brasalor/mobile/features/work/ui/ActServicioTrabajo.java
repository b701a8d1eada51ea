/*
 * Edits one work line of a service order: its employees, start and end time, hours, unit price,
 * discount and description. onCreate builds the JobLine in one of three ways: as a new line,
 * loaded from the database, or rebuilt from saved state. It also loads every employee with a
 * selected flag, and initViews then works out whether the screen is editable and wires either the
 * tablet or the phone layout. Dialog callbacks write straight into the shared `service` and
 * `employees` fields and refresh the matching text views. saveService runs saveAndBuildResult on a
 * worker thread, which writes the line and its employee rows and returns a Bundle to a main-thread
 * Handler. That Handler either finishes with RESULT_OK or shows the dialog named by the "estado"
 * key.
 */
package es.brasalor.mobile.features.work.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.document.model.Article;
import app.database.DatabaseFacade;
import app.dialog.AmountDialog;
import app.dialog.DatePickerHelper;
import app.dialog.EditTextDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.OptionListDialog;
import app.dialog.TimePickerFragment;
import es.brasalor.mobile.R;
import app.jobs.SelectableEmployee;
import app.jobs.JobLine;
import app.jobs.Order;
import app.jobs.Service;
import app.jobs.Employee;
import app.prefs.AppSettings;
import app.timesheet.Period;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;
import app.workorder.info.EmpleadosDialogFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity that is its own listener for view clicks, for the AmountDialog results (hours, price,
 * discount) and for the single-pick EmployeeListDialog. All state lives in the fields below and is
 * changed from the UI thread, except while saveAndBuildResult runs on its worker thread.
 */
public class ActServicioTrabajo extends AppCompatActivity implements View.OnClickListener,
        AmountDialog.AmountDialogListener, EmployeeListDialog.OnEmployeeSelectedListener {

    /**
     * Order that owns the line, looked up through service.findOrder; null when none is found. Its
     * status picks the colours in updateUI, feeds editability in initViews and decides whether
     * onBackPressed asks to save.
     */
    private Service task;
    /**
     * The work line being edited. Every picker, dialog and save step reads and writes this object,
     * and onSaveInstanceState copies its fields out so onCreate can rebuild it.
     */
    private JobLine service;
    /**
     * Every row of EMPLEADOS, each carrying a selected flag. The flags are what saveAndBuildResult
     * writes as the line's employees and what onSaveInstanceState stores as codes.
     */
    private List<SelectableEmployee> employees;

    /**
     * Holds "nuevo" or "modificar", taken from the "accion" extra or from saved state. The
     * switches on it act only on these two values.
     */
    private String action;

    private DatabaseFacade dataAccess;
    private AppSettings session;

    private TextView employeeLabel;
    private TextView dateText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView hoursText;
    private TextView estadoText;
    private TextView descriptionText;
    private ExpandableListView estadoList;
    private RelativeLayout endTimeLayout;
    private RelativeLayout hoursLayout;
    private RelativeLayout priceLayout;
    private RelativeLayout discountLayout;

    /**
     * Worked out once in initViews. It decides which listeners are attached, whether the create
     * button and edit icons show, and which menu items are visible.
     */
    private boolean editable = false;

    /**
     * Created only by setupEmployeeList, which is the tablet path (size class 22).
     * onEmployeesSelected touches it only in its tablet branch, so on phones it stays null.
     */
    private EmpleadosAdapter employeesAdapter;

    /**
     * Reloads the order from the database and picks three colour resources from its status: header
     * background, status bar and toolbar. It paints the toolbar, the three header views and the
     * system bars, then installs the toolbar as the action bar. When the order is null no colours
     * change, but the action bar is still set up.
     */
    private void updateUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        View linearCabeceraTiempo = findViewById(R.id.tvServEmpleadoTitulo);
        View linearCabeceraFecha = findViewById(R.id.tvServEmpleadoFechaTitulo);
        View linearCabeceraTrabajoRealizado = findViewById(R.id.tvServEmpleadoTrabajoRealizadoTitulo);
        Button buttonEmpleadoCrear = (Button) findViewById(R.id.btnServEmpleadoCrear);
        dataAccess.open();
        task = service.findOrder(dataAccess);
        dataAccess.close();
        if (task != null) {
            // These defaults match the default case, so a status outside 1 to 4 still gets the
            // sinenviar colours. Case 3 changes only the three colours and leaves the button and
            // labels alone.
            int color = es.brasalor.mobile.R.color.documento_sinenviar_background;
            int statusbar = es.brasalor.mobile.R.color.documento_sinenviar_statusbar;
            int toolbarColor = es.brasalor.mobile.R.color.documento_sinenviar_toolbar;
            switch (task.getStatus()) {
                case 1:
                    statusbar = es.brasalor.mobile.R.color.documento_finalizado_statusbar;
                    toolbarColor = es.brasalor.mobile.R.color.documento_finalizado_toolbar;
                    color = es.brasalor.mobile.R.color.documento_finalizado_background;
                    // Status 1 and status 4 both switch the create button to the finalizado
                    // selector. The default case restores the plain selector.
                    if (buttonEmpleadoCrear != null) {
                        buttonEmpleadoCrear.setBackgroundResource(R.drawable.selector_button_action_finalizado);
                    }
                    break;

                case 2:
                    statusbar = es.brasalor.mobile.R.color.documento_enviado_statusbar;
                    color = es.brasalor.mobile.R.color.documento_enviado_background;
                    toolbarColor = es.brasalor.mobile.R.color.documento_enviado_toolbar;

                    // Size class 21 is the phone layout. Only there are the field labels and the
                    // description icon tinted to match the toolbar colour of the chosen state.
                    if (ScreenTools.getScreenSizeClass(this) == 21) { // PHONE
                        TextView tvServEmpleadoLabel = (TextView) findViewById(R.id.tvServEmpleadoLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoLabel, es.brasalor.mobile.R.color.documento_enviado_toolbar);
                        TextView tvServEmpleadoFechaLabel = (TextView) findViewById(R.id.tvServEmpleadoFechaLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoFechaLabel, es.brasalor.mobile.R.color.documento_enviado_toolbar);
                        TextView tvServEmpleadoHoraInicioLabel = (TextView) findViewById(R.id.tvServEmpleadoHoraInicioLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoHoraInicioLabel, es.brasalor.mobile.R.color.documento_enviado_toolbar);
                        TextView tvServEmpleadoHoraFinLabel = (TextView) findViewById(R.id.tvServEmpleadoHoraFinLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoHoraFinLabel, es.brasalor.mobile.R.color.documento_enviado_toolbar);
                        TextView tvServEmpleadoHorasLabel = (TextView) findViewById(R.id.tvServEmpleadoHorasLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoHorasLabel, es.brasalor.mobile.R.color.documento_enviado_toolbar);
                        TextView tvServEmpleadoPrecioLabel = (TextView) findViewById(R.id.tvServEmpleadoPrecioLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoPrecioLabel, es.brasalor.mobile.R.color.documento_enviado_toolbar);
                        TextView tvServEmpleadoDescuentoLabel = (TextView) findViewById(R.id.tvServEmpleadoDescuentoLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoDescuentoLabel, es.brasalor.mobile.R.color.documento_enviado_toolbar);

                        ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.imgServEmpleadoDescripcion), ColorStateList.valueOf(ContextCompat.getColor(
                                this, es.brasalor.mobile.R.color.documento_enviado_toolbar)));
                    }
                    break;

                case 3:
                    statusbar = es.brasalor.mobile.R.color.documento_enviado_modificado_statusbar;
                    color = es.brasalor.mobile.R.color.documento_enviado_modificado_background;
                    toolbarColor = es.brasalor.mobile.R.color.documento_enviado_modificado_toolbar;
                    break;

                case 4:
                    color = es.brasalor.mobile.R.color.documento_enviado_finalizado_background;
                    statusbar = es.brasalor.mobile.R.color.documento_enviado_finalizado_statusbar;
                    toolbarColor = es.brasalor.mobile.R.color.documento_enviado_finalizado_toolbar;
                    if (buttonEmpleadoCrear != null) {
                        buttonEmpleadoCrear.setBackgroundResource(R.drawable.selector_button_action_finalizado);
                    }
                    break;

                default:
                    color = es.brasalor.mobile.R.color.documento_sinenviar_background;
                    statusbar = es.brasalor.mobile.R.color.documento_sinenviar_statusbar;
                    toolbarColor = es.brasalor.mobile.R.color.documento_sinenviar_toolbar;

                    if (buttonEmpleadoCrear != null) {
                        buttonEmpleadoCrear.setBackgroundResource(R.drawable.selector_button_action);
                    }
                    if (ScreenTools.getScreenSizeClass(this) == 21) { // PHONE
                        TextView tvServEmpleadoLabel = (TextView) findViewById(R.id.tvServEmpleadoLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoLabel, es.brasalor.mobile.R.color.documento_sinenviar_toolbar);
                        TextView tvServEmpleadoFechaLabel = (TextView) findViewById(R.id.tvServEmpleadoFechaLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoFechaLabel, es.brasalor.mobile.R.color.documento_sinenviar_toolbar);
                        TextView tvServEmpleadoHoraInicioLabel = (TextView) findViewById(R.id.tvServEmpleadoHoraInicioLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoHoraInicioLabel, es.brasalor.mobile.R.color.documento_sinenviar_toolbar);
                        TextView tvServEmpleadoHoraFinLabel = (TextView) findViewById(R.id.tvServEmpleadoHoraFinLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoHoraFinLabel, es.brasalor.mobile.R.color.documento_sinenviar_toolbar);
                        TextView tvServEmpleadoHorasLabel = (TextView) findViewById(R.id.tvServEmpleadoHorasLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoHorasLabel, es.brasalor.mobile.R.color.documento_sinenviar_toolbar);
                        TextView tvServEmpleadoPrecioLabel = (TextView) findViewById(R.id.tvServEmpleadoPrecioLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoPrecioLabel, es.brasalor.mobile.R.color.documento_sinenviar_toolbar);
                        TextView tvServEmpleadoDescuentoLabel = (TextView) findViewById(R.id.tvServEmpleadoDescuentoLabel);
                        LocaleUtils.tintTextView(tvServEmpleadoDescuentoLabel, es.brasalor.mobile.R.color.documento_sinenviar_toolbar);
                        ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.imgServEmpleadoDescripcion), ColorStateList.valueOf(ContextCompat.getColor(
                                this, es.brasalor.mobile.R.color.documento_sinenviar_toolbar)));
                    }
                    break;
            }

            if (toolbar != null) {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, toolbarColor));
            }
            if (linearCabeceraTrabajoRealizado != null) {
                linearCabeceraTrabajoRealizado.setBackgroundColor(ContextCompat.getColor(this, color));
            }
            if (linearCabeceraTiempo != null) {
                linearCabeceraTiempo.setBackgroundColor(ContextCompat.getColor(this, color));
            }
            if (linearCabeceraFecha != null) {
                linearCabeceraFecha.setBackgroundColor(ContextCompat.getColor(this, color));
            }

            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor and
            // setNavigationBarColor to take effect. Both bars get the same status-bar colour.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, statusbar));
            window.setNavigationBarColor(ContextCompat.getColor(this, statusbar));
        }
        // ActionBar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Fills in display times when the line is shown. If no end is stored (0 millis), the end
     * becomes the start's date with the current hour and minute and with seconds zeroed. For
     * example, a start of 08:15 viewed at 10:42 gets an end of 10:42 on the same day. The
     * finished-state fields are shown only when isTimeFixed is set.
     */
    private void refreshTimes() {

        if (service.getEndMillis() == 0) {
            Calendar tempTime = (Calendar) service.getStartTime().clone();
            Calendar currentTime = Calendar.getInstance();
            tempTime.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
            tempTime.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
            tempTime.set(Calendar.MILLISECOND, 0);
            tempTime.set(Calendar.SECOND, 0);
            service.setEndMillis(tempTime.getTimeInMillis());
        }

        // Passing the line's own start back in rewrites the start from its hour and minute, and
        // refreshes the date and time labels.
        updateStartTimeText(service.getStartTime());

        if (service.isTimeFixed()) {
            updateHoursText(service.getQuantity());
            updateEndTimeText();
            showTimeFields();
            updatePriceText();
            updateDiscountText();
        }
        // View.post queues the setText on the UI thread after any pending layout.
        descriptionText.post(new Runnable() {
            @Override
            public void run() {
                descriptionText.setText(service.getDescription());
            }
        });
    }

    /**
     * Formats the discount percent with two decimals into the valor_porcentaje string. The string
     * is built on the calling thread and only the setText is posted, so saveAndBuildResult can
     * call this from its worker thread.
     */
    private void updateDiscountText() {
        final String valorDto = ActServicioTrabajo.this.getString(R.string.valor_porcentaje,
                NumberFormatter.formatFloat(service.getDiscountPercent(), 2, true));
        final TextView discountView = (TextView) findViewById(R.id.tvServEmpleadoDescuento);
        discountView.post(new Runnable() {
            @Override
            public void run() {
                discountView.setText(valorDto);
            }
        });
    }

    /**
     * Shows the line's end as a time of day. Like the other posted updaters, it can be called from
     * the save worker thread because only the setText goes to the UI thread.
     */
    private void updateEndTimeText() {
        final String endTimeValue = DateUtils.formatTimeOfDay(service.getEndTime(), false, true, false);
        endTimeText.post(new Runnable() {
            @Override
            public void run() {
                endTimeText.setText(endTimeValue);
            }
        });
    }

    /**
     * More than a display update: it stores the given calendar's millis as the line's start and
     * then re-applies its hour and minute through setStartTime. Both the date and the time labels
     * are set directly, not posted, so this must run on the UI thread.
     */
    private void updateStartTimeText(Calendar result) {
        // Fecha Inicio
        service.setStartMillis(result.getTimeInMillis());
        service.setStartTime(result.get(Calendar.HOUR_OF_DAY), result.get(Calendar.MINUTE));

        String valor = DateUtils.formatNumericDate(service.getStartTime(),
                false, true, true);
        dateText.setText(valor);

        String valorHora = DateUtils.formatTimeOfDay(service.getStartTime(), false,
                true, false);
        startTimeText.setText(valorHora);
    }

    /**
     * Stores the duration as the line's quantity before showing it, so calling this is how hours
     * are changed. For example, 1.5 sets quantity 1.5 and shows it with two decimals through
     * format_cantidad_horas.
     */
    private void updateHoursText(float duration) {
        service.setQuantity(duration);
        final String valorHoras = ActServicioTrabajo.this.getString(R.string.format_cantidad_horas,
                NumberFormatter.formatFloat(duration, 2, true));
        hoursText.post(new Runnable() {
            @Override
            public void run() {
                hoursText.setText(valorHoras);
            }
        });
    }

    /**
     * Shows the unit price with two decimals. The view is looked up on every call, and only the
     * setText is posted.
     */
    private void updatePriceText() {
        final String valorPrecio = NumberFormatter.formatFloat(service.getUnitPrice(), 2, false);
        final TextView precioView = (TextView) findViewById(R.id.tvServEmpleadoPrecio);
        precioView.post(new Runnable() {
            @Override
            public void run() {
                precioView.setText(valorPrecio);
            }
        });
    }

    // The employee dialog finds this activity again when the system recreates it.
    @Override
    public void onEmployeeSelected(Employee selectedEmployee) {
        // Wraps the single pick in a list so the same matching loop and onEmployeesSelected serve
        // both the single-pick and the multi-pick dialogs. Every employee whose code does not
        // match is deselected, so the selection is replaced, not added to.
        List<Employee> selectedEmployeeList = new ArrayList<>();
        selectedEmployeeList.add(selectedEmployee);

        for (SelectableEmployee employee : employees) {
            boolean selected = false;
            for (Employee toked : selectedEmployeeList) {
                if (employee.getCode() == toked.getCode()) {
                    selected = true;
                    break;
                }
            }
            employee.setSelected(selected);
        }
        onEmployeesSelected(selectedEmployeeList);
    }

    /**
     * Reflects a new employee selection in the UI and in the line. On tablets it swaps the adapter
     * list and toggles the "none selected" hint; on other sizes it rewrites the employee label.
     * The first selected employee's code then becomes the line's task id, and 0 is stored when the
     * list is empty.
     */
    private void onEmployeesSelected(List<Employee> selectedEmployees) {
        if (ScreenTools.getScreenSizeClass(this) == 22) { // TABLET
            employeesAdapter.setEmployees(selectedEmployees);
            if (selectedEmployees.size() > 0) {
                findViewById(R.id.tvServEmpleadosNoSeleccion).setVisibility(View.GONE);
            } else {
                findViewById(R.id.tvServEmpleadosNoSeleccion).setVisibility(View.VISIBLE);
            }
        } else {
            // With three employees, for example, the label is format_empleado_orden_nueva filled
            // with the first name and the count of the others, which is 2.
            if (selectedEmployees.size() > 1) {
                employeeLabel.setText(String.format(
                        ActServicioTrabajo.this.getString(R.string.format_empleado_orden_nueva),
                        selectedEmployees.get(0).getName(),
                        (selectedEmployees.size() - 1)));
            } else if (selectedEmployees.size() > 0) {
                employeeLabel.setText(selectedEmployees.get(0).getName());
            } else {
                employeeLabel.setText(getString(R.string.label_seleccionar));
            }
        }
        // se asocia al servicio el primer empleado seleccionado
        if (selectedEmployees.size() == 1) {
            // Only with exactly one employee are references, discount, unit price and total
            // recomputed from that employee. With two or more, the first code is stored but the
            // prices stay as they were.
            Employee worker = selectedEmployees.get(0);
            service.setTaskId(worker.getCode());
            // se actualizan los precios del servicio
            dataAccess.open();
            service.resolveRefs(dataAccess);
            service.resolveDiscount(dataAccess);
            service.resolveUnitPrice(dataAccess);
            service.computeTotal(this, dataAccess);
            dataAccess.close();
            updateDiscountText();
            updatePriceText();
        } else if (selectedEmployees.size() > 0) {
            Employee worker = selectedEmployees.get(0);
            service.setTaskId(worker.getCode());
        } else {
            service.setTaskId(0);
        }
    }

    /**
     * Runs on the save worker thread and returns a Bundle holding "result" and an "estado" key
     * that saveService maps to a dialog. Without any selected employee it stops at
     * dialog_requerido_empleados. A finished line needs its end not before its start and a
     * non-empty description before anything is written. An unfinished line is repriced and saved
     * with no end time. Both successful paths delete the line's employee rows and insert one row
     * per selected employee.
     */
    private Bundle saveAndBuildResult(String description) {

        Bundle result = new Bundle();
        // se obtienen los empleados seleccionados que hay que registrar
        List<Employee> selectedEmployees = new ArrayList<>();
        for (SelectableEmployee employee : employees) {
            if (employee.isSelected()) {
                selectedEmployees.add(employee);
            }
        }
        if (selectedEmployees.size() > 0) {
            // Establecer hora de fin si aun no establecida
            Calendar tempTime = (Calendar) service.getStartTime().clone();
            Calendar currentTime = Calendar.getInstance();
            tempTime.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
            tempTime.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
            tempTime.set(Calendar.MILLISECOND, 0);
            tempTime.set(Calendar.SECOND, 0);

            if (service.getEndMillis() == 0) {
                service.setEndMillis(tempTime.getTimeInMillis());
            }
            // Finished branch. The end must not be before the start, otherwise
            // dialog_error_hora_fin is returned; equal times pass.
            if (service.isTimeFixed()) {
                // VALIDAR HORA MAYOR
                if (DateUtils.isBeforeOrEqual(service.getStartTime(), service.getEndTime())) {
                    // A zero duration makes the end be taken again from the current time through
                    // setStartTimeToNow, and the stored quantity is pushed back through
                    // updateHoursText.
                    if (service.getDuration() == 0) {
                        setStartTimeToNow();
                        updateHoursText(service.getQuantity());
                    }
                    // The description comes from the trimmed text view, so text made only of
                    // blanks counts as empty and gives dialog_requerido_trabajo with nothing
                    // written.
                    if (!description.isEmpty()) {
                        service.setDescription(description);
                        dataAccess.open();
                        service.resolveRefs(dataAccess);
                        // References are resolved first so the posted price and discount texts
                        // show the updated line. The total is then recomputed with the database
                        // still open.
                        updatePriceText(); // Despues de actualizar el servicio
                        updateDiscountText();
                        service.computeTotal(ActServicioTrabajo.this, dataAccess);
                        // Quantities of 0.1 hours or less are forced to zero and the total is
                        // recomputed. So 0.08 and 0.1 become 0, while 0.11 is kept.
                        if (service.getQuantity() <= 0.1f) {
                            service.setQuantity(0f);
                            service.computeTotal(ActServicioTrabajo.this, dataAccess);
                        }
                        // For "nuevo" the line number comes from countItems on this line. For
                        // "modificar" the existing record is saved through saveRecord before the
                        // employee rows are replaced.
                        switch (action) {
                            case "nuevo":
                                int linea = dataAccess.countItems(service);
                                service.setLineNumber(linea);
                                break;
                            case "modificar":
                                dataAccess.saveRecord(service);
                                break;
                        }
                        // deleteWorkLineEmployees runs before insertWorkLineEmployee, and insertWorkLineEmployee runs once per
                        // selected employee code, all keyed by order number and line number.
                        dataAccess.deleteWorkLineEmployees(service.getOrderNumber(), service.getLineNumber());
                        for (Employee em : selectedEmployees) {
                            dataAccess.insertWorkLineEmployee(service.getOrderNumber(), service.getLineNumber(), em.getCode());
                        }
                        dataAccess.close();
                        result.putBoolean("result", true);
                        result.putString("estado", "intent_ok");
                    } else {
                        result.putBoolean("result", false);
                        result.putString("estado", "dialog_requerido_trabajo");
                    }
                } else {
                    result.putBoolean("result", false);
                    result.putString("estado", "dialog_error_hora_fin");
                }
            } else {
                // Unfinished branch. The line is fully repriced from the database (references,
                // discount, unit price, total) before being stored, then gets the same quantity
                // floor as above.
                dataAccess.open();
                service.resolveRefs(dataAccess);
                service.resolveDiscount(dataAccess);
                service.resolveUnitPrice(dataAccess);
                service.computeTotal(this, dataAccess);
                if (service.getQuantity() <= 0.1f) {
                    service.setQuantity(0f);
                    service.computeTotal(ActServicioTrabajo.this, dataAccess);
                }
                dataAccess.close();
                // se guardan los cambios
                boolean error = false;
                switch (action) {
                    case "nuevo":
                        service.setDescription(description);
                        // An unfinished line keeps no end time, so the next refreshTimes fills it
                        // again from the current time.
                        service.setEndMillis(0);
                        dataAccess.open();
                        // The employee behind the task id supplies a reference id. When that
                        // article exists, its id and note are copied onto the line before the line
                        // number is assigned.
                        Employee empleado = service.findTask(dataAccess);
                        if (empleado != null) {
                            Article articulo = dataAccess.findArticle(empleado.getReference_id());
                            if (articulo != null) {
                                service.setRefId(articulo.getId());
                                service.setNote(articulo.getNote());
                            }
                        }
                        int linea = dataAccess.countItems(service);
                        service.setLineNumber(linea);
                        dataAccess.close();
                        break;
                    case "modificar":
                        service.setEndMillis(0);
                        // error is set only here. Even then, the employee rows below are still
                        // rewritten before the failure is reported.
                        if (service.isTimeFixed() && description.isEmpty()) {
                            error = true;
                        } else {
                            service.setDescription(description);
                            dataAccess.open();
                            dataAccess.saveRecord(service);
                            dataAccess.close();
                        }
                        break;
                }

                // Delete-then-insert keeps exactly the current selection for this order number and
                // line number, with no leftover rows from an earlier save.
                dataAccess.open();
                dataAccess.deleteWorkLineEmployees(service.getOrderNumber(), service.getLineNumber());
                for (SelectableEmployee em : employees) {
                    if (em.isSelected()) {
                        dataAccess.insertWorkLineEmployee(service.getOrderNumber(), service.getLineNumber(), em.getCode());
                    }
                }
                dataAccess.close();

                if (!error) {
                    result.putBoolean("result", true);
                    result.putString("estado", "intent_ok");
                } else {
                    result.putBoolean("result", false);
                    result.putString("estado", "dialog_requerido_trabajo");
                }
            }
        } else {
            result.putBoolean("result", false);
            result.putString("estado", "dialog_requerido_empleados");
        }

        return result;
    }

    /**
     * Runs the save in the background and reacts on the main thread. The Handler is created here,
     * on the UI thread, so its callback runs on the main looper. That callback finishes the
     * activity with RESULT_OK and the "servicio_autonum" extra on success, or shows the dialog
     * chosen by "estado".
     */
    private void saveService() {

        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    boolean result = bundle.getBoolean("result");
                    String estado = bundle.getString("estado");

                    // On success the caller receives the order number, and the activity slides out
                    // with the same animation pair as finishWithResult.
                    if (result == true) {
                        // Preparar intent de respuesta con el numero de servicio
                        Intent intentResult = new Intent();
                        intentResult.putExtra("servicio_autonum", service.getOrderNumber());
                        ActServicioTrabajo.this.setResult(RESULT_OK, intentResult);
                        ActServicioTrabajo.this.finish();
                        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                    } else {
                        // Every "estado" that saveAndBuildResult can put in the Bundle alongside a
                        // false result has a case here. Each one opens a MessageDialogFragment
                        // with the matching title and text.
                        switch (estado) {
                            case "dialog_requerido_trabajo":
                                MessageDialogFragment.newInstance(
                                        ActServicioTrabajo.this.getString(R.string.dialog_datos_requeridos_titulo),
                                        ActServicioTrabajo.this.getString(R.string.dialog_trabajo_tarea_sin_descripcion),
                                        ActServicioTrabajo.this.getString(R.string.boton_aceptar)).show(
                                        ActServicioTrabajo.this.getSupportFragmentManager(), "dialog_datos_requeridos");
                                break;
                            case "dialog_requerido_empleados":
                                MessageDialogFragment.newInstance(
                                        ActServicioTrabajo.this.getString(R.string.dialog_datos_requeridos_titulo),
                                        ActServicioTrabajo.this.getString(R.string.dialog_trabajo_tarea_sin_empleado),
                                        ActServicioTrabajo.this.getString(R.string.boton_aceptar)).show(
                                        ActServicioTrabajo.this.getSupportFragmentManager(), "dialog_datos_requeridos");
                                break;
                            case "dialog_error_hora_fin":
                                MessageDialogFragment.newInstance(
                                        ActServicioTrabajo.this.getString(R.string.error_hora_fin_incorrecta_titulo),
                                        ActServicioTrabajo.this.getString(R.string.error_hora_fin_incorrecta),
                                        ActServicioTrabajo.this.getString(R.string.boton_aceptar)).show(
                                        ActServicioTrabajo.this.getSupportFragmentManager(), "dialog_error_hora_fin");
                                break;
                        }
                    }
                }
                // Returning false lets Handler.handleMessage run after the callback, and by
                // default that does nothing.
                return false;
            }
        };

        final Handler handler = new Handler(callback);

        // The database work runs off the main thread. Its only output is the Bundle carried as the
        // Message's data.
        new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle result = saveAndBuildResult(descriptionText.getText().toString().trim());
                        // Enviar resultado
                        Message msg = new Message();
                        msg.setData(result);
                        handler.sendMessage(msg);
                    }
                }
        ).start();
    }

    /**
     * Binds the field views, decides editability, builds the tablet or phone variant, sets the
     * title and click listeners by action, then applies the status colours and the title to the
     * action bar. It relies on service, task, employees and action being set first by onCreate.
     */
    private void initViews() {
        employeeLabel = (TextView) findViewById(R.id.tvServEmpleadoLabel);
        dateText = (TextView) findViewById(R.id.tvServEmpleadoFecha);
        startTimeText = (TextView) findViewById(R.id.tvServEmpleadoHoraInicio);
        endTimeText = (TextView) findViewById(R.id.tvServEmpleadoHoraFin);
        hoursText = (TextView) findViewById(R.id.tvServEmpleadoHoras);
        descriptionText = (TextView) findViewById(R.id.etServEmpleadoTrabajoRealizadoDetalle);
        View fechaLayout = findViewById(R.id.lytServEmpleadoFecha);
        View horaInicioLayout = findViewById(R.id.lytServEmpleadoHoraInicio);
        endTimeLayout = (RelativeLayout) findViewById(R.id.lytServEmpleadoHoraFin);
        hoursLayout = (RelativeLayout) findViewById(R.id.lytServEmpleadoHoras);
        priceLayout = (RelativeLayout) findViewById(R.id.lytServEmpleadoPrecio);
        discountLayout = (RelativeLayout) findViewById(R.id.lytServEmpleadoDescuento);
        ImageView imgServTrabajoRealizadoDetalles = (ImageView) findViewById(R.id.imgServEmpleadoDescripcion);
        Button buttonEmpleadoCrear = (Button) findViewById(R.id.btnServEmpleadoCrear);

        // Usuario con permisos -> puede añadir datos a documentos
        dataAccess.open();
        // In routes mode an order that is absent or not in status 2 is editable only when the
        // session has a period number and that period is found and isRunning. A period number of 0
        // leaves it read-only. Outside routes mode, a new line needs a representative or worker on
        // the session, and an existing order must not be in status 2. Following both branches
        // through, status 2 is never editable.
        if (session.isRoutesMode() && (task == null || task.getStatus() != 2)) {
            editable = false;
            if (session.getPeriodNumber() != 0) {
                dataAccess.open();
                Period period = dataAccess.findPeriod(session.getPeriodFiscalYear(),
                        session.getPeriodChannel(), session.getPeriodNumber());
                dataAccess.close();
                editable = (period != null && period.isRunning());
            }
        } else {
            if (((session.getRepresentative1() != 0 || session.getWorker1() != 0) && task == null)
                    || (task != null && task.getStatus() != 2)) {
                editable = true;
            } else {
                editable = false;
            }
        }
        dataAccess.close();

        // Size class 22 is the tablet layout, which uses a RecyclerView of employees. Every other
        // size uses the phone layout with the expandable status list.
        if (ScreenTools.getScreenSizeClass(this) == 22) { // TABLET
            setupEmployeeList();
        } else {
            setupEstadoList();
        }

        // Cambiar titulo
        String title = getString(R.string.titulo_act_trabajo_servicio_empleado_finalizado);
        if (editable) {
            switch (action) {
                // Editing an existing line shows its stored times and its line number in the
                // title. A new line only shows its start.
                case "modificar":
                    refreshTimes();
                    buttonEmpleadoCrear.setText(getString(R.string.boton_guardar));
                    title = String.format(getString(R.string.titulo_activity_servicio_trabajo_modificar), service.getLineNumber());
                    break;
                case "nuevo":
                    updateStartTimeText(service.getStartTime());
                    buttonEmpleadoCrear.setText(getString(R.string.boton_crear_tarea));
                    title = getString(R.string.titulo_activity_servicio_trabajo_nuevo);
                    break;
            }
            // The icon that copies the order's text into the description is shown only for an
            // order with a non-zero order id.
            if (task != null && task.getOrderId() != 0) {
                imgServTrabajoRealizadoDetalles.setVisibility(View.VISIBLE);
                imgServTrabajoRealizadoDetalles.setOnClickListener(this);
            } else {
                imgServTrabajoRealizadoDetalles.setVisibility(View.GONE);
            }

            fechaLayout.setOnClickListener(this);
            horaInicioLayout.setOnClickListener(this);
            endTimeLayout.setOnClickListener(this);
            hoursLayout.setOnClickListener(this);
            priceLayout.setOnClickListener(this);
            discountLayout.setOnClickListener(this);
            hoursLayout.setOnClickListener(this);

            findViewById(R.id.imgServEmpleadoDescripcion).setOnClickListener(this);

            findViewById(R.id.imgServEmpleadoBorrar).setVisibility(View.VISIBLE);
            findViewById(R.id.imgServEmpleadoBorrar).setOnClickListener(this);

            buttonEmpleadoCrear.setOnClickListener(this);
        } else {
            buttonEmpleadoCrear.setVisibility(View.GONE);
            if (ScreenTools.getScreenSizeClass(this) != 21) { // no PHONE
                descriptionText.setEnabled(false);
                descriptionText.setFocusable(false);
            }
            refreshTimes();
        }
        // updateUI calls setSupportActionBar itself, so the toolbar is set up again here
        // afterwards, which lets the computed title go onto the final action bar.
        updateUI();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /**
     * Tablet setup. The adapter gets a new list holding only the selected employees. The item
     * decoration adds a half-gutter above the first row and below every row. The button text
     * depends on the session's version code and on whether anyone is selected, and the status text
     * and time fields follow isTimeFixed.
     */
    private void setupEmployeeList() {
        RecyclerView lstEmpleadosSeleccionados = (RecyclerView) findViewById(R.id.lstServEmpleadoEquipo);
        final List<Employee> selectedEmployees = new ArrayList<>();
        for (SelectableEmployee employee : employees) {
            if (employee.isSelected()) {
                selectedEmployees.add(employee);
            }
        }
        employeesAdapter = new EmpleadosAdapter(selectedEmployees);
        lstEmpleadosSeleccionados.setAdapter(employeesAdapter);
        lstEmpleadosSeleccionados.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        lstEmpleadosSeleccionados.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Both margins come from the same dimension and are read again for each item
                // measured.
                int margin_top = (int) ActServicioTrabajo.this.getResources().getDimension(R.dimen.container_gutter_half);
                int margin_bottom = (int) ActServicioTrabajo.this.getResources().getDimension(R.dimen.container_gutter_half);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = margin_top;
                }
                outRect.bottom = margin_bottom;
            }
        });

        Button buttonEmpleadoSeleccionar = (Button) findViewById(R.id.btnServEmpleadoElegir);
        if (selectedEmployees.size() > 0) {
            findViewById(R.id.tvServEmpleadosNoSeleccion).setVisibility(View.GONE);
            // From version code 78 on, the button always reads "elegir empleados". Below it, the
            // text tells "change employee" from "choose employee" by whether anyone is already
            // selected.
            if (session.getQlinkVersionCode() >= 78) {
                buttonEmpleadoSeleccionar.setText(getString(R.string.servicio_button_elegir_empleados));
            } else {
                buttonEmpleadoSeleccionar.setText(getString(R.string.servicio_button_cambiar_empleado));
            }
        } else {
            findViewById(R.id.tvServEmpleadosNoSeleccion).setVisibility(View.VISIBLE);
            if (session.getQlinkVersionCode() >= 78) {
                buttonEmpleadoSeleccionar.setText(getString(R.string.servicio_button_elegir_empleados));
            } else {
                buttonEmpleadoSeleccionar.setText(getString(R.string.servicio_button_elegir_empleado));
            }
        }

        estadoText = (TextView) findViewById(R.id.tvServEmpleadoEstado);
        // A finished line shows the terminado label and fills every time field. An unfinished one
        // only shows en curso, and its time fields keep their layout visibility.
        if (service.isTimeFixed()) {
            estadoText.setText(getString(R.string.valor_estado_terminado));
            showTimeFields();
            updateEndTimeText();
            updateHoursText(service.getQuantity());
            updatePriceText();
            updateDiscountText();
        } else {
            estadoText.setText(getString(R.string.valor_estado_encurso));
        }

        ImageView imgServFechaInicioEdit = (ImageView) findViewById(R.id.imgServEmpleadoFechaInicioEdit);
        ImageView imgServHoraInicioEdit = (ImageView) findViewById(R.id.imgServEmpleadoHoraInicioEdit);
        ImageView imgServHoraFinEdit = (ImageView) findViewById(R.id.imgServEmpleadoHoraFinEdit);
        ImageView imgServHorasEdit = (ImageView) findViewById(R.id.imgServEmpleadoHorasEdit);
        ImageView imgEstadoEdit = (ImageView) findViewById(R.id.imgServEmpleadoEstadoEdit);
        ImageView imgPrecioEdit = (ImageView) findViewById(R.id.imgServEmpleadoPrecioEdit);
        ImageView imgDtoEdit = (ImageView) findViewById(R.id.imgServEmpleadoDescuentoEdit);

        // Only editable screens get the choose button and the status row listeners. Read-only
        // screens hide every edit icon and the choose button.
        if (editable) {
            buttonEmpleadoSeleccionar.setOnClickListener(this);
            findViewById(R.id.lytServEmpleadoEstado).setOnClickListener(this);
        } else {
            imgServFechaInicioEdit.setVisibility(View.GONE);
            imgServHoraInicioEdit.setVisibility(View.GONE);
            imgServHoraFinEdit.setVisibility(View.GONE);
            imgServHorasEdit.setVisibility(View.GONE);
            imgEstadoEdit.setVisibility(View.GONE);
            buttonEmpleadoSeleccionar.setVisibility(View.GONE);

            imgPrecioEdit.setVisibility(View.GONE);
            imgDtoEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Phone setup. It summarises the selection on the employee label and builds a one-group
     * expandable list whose children are en curso at index 0 and terminado at index 1. The task
     * must be non-null here, since its status is read with no check when the adapter is built.
     */
    private void setupEstadoList() {
        List<SelectableEmployee> selectedEmployees = new ArrayList<>();
        for (SelectableEmployee employee : employees) {
            if (employee.isSelected()) {
                selectedEmployees.add(employee);
            }
        }
        // The label shows the first name plus the count of the others when several are selected,
        // the single name for one, and label_seleccionar for none.
        if (selectedEmployees.size() > 0) {
            if (selectedEmployees.size() > 1) {
                employeeLabel.setText(String.format(getString(R.string.format_empleado_orden_nueva),
                        selectedEmployees.get(0).getName(), selectedEmployees.size() - 1));
            } else {
                employeeLabel.setText(selectedEmployees.get(0).getName());
            }
        } else {
            employeeLabel.setText(getString(R.string.label_seleccionar));
        }
        employeeLabel.setOnClickListener(this);

        List<String> listaDatosEstado = new ArrayList<>();
        listaDatosEstado.add(getString(R.string.valor_estado_encurso));
        listaDatosEstado.add(getString(R.string.valor_estado_terminado));

        final EstadoAdapter adapter = new EstadoAdapter(ActServicioTrabajo.this,
                getString(R.string.tvLabelEstadoWorker), listaDatosEstado, task.getStatus());

        estadoList = (ExpandableListView) findViewById(R.id.lstServEmpleadoEstado);
        estadoList.setAdapter(adapter);
        // The pre-selected child comes from isTimeFixed: index 1 shows the time fields, index 0
        // hides them.
        if (service.isTimeFixed()) {
            adapter.setSelectedItem(1);
            showTimeFields();
            updateEndTimeText();
            updateHoursText(service.getQuantity());
            updatePriceText();
            updateDiscountText();
        } else {
            adapter.setSelectedItem(0);
            hideTimeFields();
        }
        adapter.notifyDataSetChanged();

        // Picking terminado sticks only if validateStartTime accepts the start; otherwise the
        // selection stays as it was. Picking en curso always resets the line to in progress. The
        // list is then resized as if the clicked group toggles, which here means collapsed, and
        // group 0 is collapsed to match.
        estadoList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                                        final int groupPosition, int childPosition, long id) {
                String valor = (String) adapter.getChild(groupPosition, childPosition);
                if (service != null) {
                    if (valor.equals(getString(R.string.valor_estado_terminado))) {
                        if (validateStartTime()) {
                            adapter.setSelectedItem(childPosition);
                        }
                    } else { // En curso
                        resetEstadoToInProgress();
                        adapter.setSelectedItem(childPosition);
                    }
                }
                adapter.notifyDataSetChanged();
                resizeListToContent(parent, groupPosition);
                estadoList.collapseGroup(0);
                return false;
            }
        });

        // Resizes for the state the group will have after the toggle. Returning false lets the
        // list expand or collapse the group itself.
        estadoList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                resizeListToContent(parent, groupPosition);
                return false;
            }
        });
        // Only editable screens let a tap on the description open the edit dialog. Read-only
        // screens also disable the status list.
        if (editable) {
            descriptionText.setOnClickListener(this);
        } else {
            estadoList.setEnabled(false);
        }
    }

    /*
     Util. Al cambiar el campo estado a 'No terminado', se ocultan los campos HORA FIN, HORAS, PRECIO y DTO,
     y se fijan las horas del servicio a 0
     */
    private void resetEstadoToInProgress() {
        // Only the flag and the quantity change; the stored end time is left as it is.
        hideTimeFields();
        service.setTimeFixed(false);
        service.setQuantity(0.0f);
    }

    /*
        Util para validar la hora de inicio contra la hora actual antes de setear [estado = terminado]
        Si la hora de inicio es igual o inferior a la actual, se actualiza la hora de fin y las horas
        y se setea como estado = terminado, si es superior se muestra dialogo de accion incorrecta
        y se setea como estado = encurso.
     */
    private boolean validateStartTime() {

        // Agregar Hora fin actual
        setStartTimeToNow();

        // VALIDAR HORA INICIO <= HORA FIN
        if (DateUtils.isBeforeOrEqual(service.getStartTime(), service.getEndTime())) {
            updateEndTimeText();
            // With isJobComputeTime set, the hours are the span from start to end. Otherwise they
            // are set to 0 and left for manual entry.
            if (session.isJobComputeTime()) {
                updateHoursText(DateUtils.hoursBetween(service.getStartTime(), service.getEndTime()));
            } else {
                updateHoursText(0);
            }
            dataAccess.open();
            // The unit price is resolved and shown before the discount. The database is closed
            // before the discount text is posted.
            service.resolveUnitPrice(dataAccess);
            updatePriceText();
            service.resolveDiscount(dataAccess);
            dataAccess.close();
            updateDiscountText();
            showTimeFields();

            service.setTimeFixed(true);
        } else {
            hideTimeFields();
            MessageDialogFragment.newInstance(
                            getString(R.string.error_hora_inicio_incorrecta_titulo),
                            getString(R.string.error_hora_inicio_incorrecta),
                            getString(R.string.boton_aceptar))
                    .show(getSupportFragmentManager(), "dialog_error_hora_inicio");
            return false;
        }
        return true;
    }

    /**
     * Sets the list's height to fit its content so it can sit inside other scrolling content. A
     * group's children are counted if it is expanded and not the clicked one, or if it is the
     * clicked one and currently collapsed, which is the state after the click toggles it. For
     * example, one collapsed group of 48 px with two 40 px children that gets clicked gives 48 +
     * 80 = 128 px, with no divider term because there is one group.
     */
    private void resizeListToContent(ExpandableListView list, int groupPosition) {

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int totalHeight = 0;
        // Children are measured at the list's exact width and with unbounded height, so wrapped
        // text reports its full height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY);

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View groupItem = adapter.getGroupView(i, false, null, list);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();

            if (((list.isGroupExpanded(i)) && (i != groupPosition))
                    || ((!list.isGroupExpanded(i)) && (i == groupPosition))) {
                for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                    View listItem = adapter.getChildView(i, j, false, null, list);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        int height = totalHeight + (list.getDividerHeight() * (adapter.getGroupCount() - 1));
        // A total under 10 px, such as before the list has a width, falls back to 200 px.
        if (height < 10) {
            height = 200;
        }
        params.height = height;
        list.setLayoutParams(params);
        list.requestLayout();
    }

    /**
     * Despite the name, this sets the end time, not the start. The end gets the current hour and
     * minute only when compareDates reports the start is on today's date (0). On any other day the
     * end keeps the start's hour and minute, giving a zero-length range. Seconds and millis are
     * zeroed so times compare at minute precision.
     */
    private void setStartTimeToNow() {
        Calendar currentTime = Calendar.getInstance();
        Calendar tempTime = (Calendar) service.getStartTime().clone();

        int diffEndTimeToday = DateUtils.compareDates(currentTime, tempTime, false);
        if (diffEndTimeToday == 0) { // La hora de inicio (dia) es la misma que la hora actual
            // por lo que se pone como hora de fin la hora actual
            tempTime.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
            tempTime.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
        }
        tempTime.set(Calendar.SECOND, 0);
        tempTime.set(Calendar.MILLISECOND, 0);

        service.setEndMillis(tempTime.getTimeInMillis());
    }

    /**
     * Shows the end, hours, price and discount rows, plus the phone-only spacer views, and
     * refreshes the price. Unlike hideTimeFields it leaves the timeFixed flag alone, so callers
     * set it.
     */
    private void showTimeFields() {
        endTimeLayout.setVisibility(View.VISIBLE);
        hoursLayout.setVisibility(View.VISIBLE);
        priceLayout.setVisibility(View.VISIBLE);
        discountLayout.setVisibility(View.VISIBLE);
        if (ScreenTools.getScreenSizeClass(this) == 21) { // PHONE
            findViewById(R.id.view_auxFechaFin).setVisibility(View.VISIBLE);
            findViewById(R.id.view_auxHoras).setVisibility(View.VISIBLE);
            findViewById(R.id.view_auxPrecio).setVisibility(View.VISIBLE);
            findViewById(R.id.view_auxTrabajoRealizado).setVisibility(View.VISIBLE);
        }
        updatePriceText();
    }

    /*
        Utilidad que a la lista de empleados le da valor a SELECCIONADO. Este campo devuelto en la
        query se añade también a los objetos 'SelectableEmployee' para la seleccion posterior.
    */
    private List<SelectableEmployee> loadEmployees(SQLiteDatabase db, int autonum, int line) {

        // Always returns a list, which is empty when the query yields no rows.
        List<SelectableEmployee> lista = new ArrayList<SelectableEmployee>();

        String QUERY;
        String[] CAMPOS;
        // Selection is read from SERVICIOS_TRABAJOS_EMPLEADOS only when both the order number and
        // the line are non-zero. Otherwise the plain query returns seven columns, and the
        // column-count check below leaves everyone unselected.
        if (autonum != 0 && line != 0) {
            QUERY = "SELECT E.CODIGO, E.NOMBRE, E.ALIAS, E.PRECIO_HORA, E.SECCION," +
                    " E.CODIGOPIN, E.ARTICULO_MO, " +
                    "(SELECT COUNT(*) FROM SERVICIOS_TRABAJOS_EMPLEADOS TE WHERE TE.AUTONUM=? AND TE.LINEA=? " +
                    "AND TE.EMPLEADO=E.CODIGO) AS SELECCIONADO FROM EMPLEADOS E ORDER BY E.NOMBRE ASC";
            // The two bind arguments fill the subquery's two placeholders in order: order number,
            // then line.
            CAMPOS = new String[]{String.valueOf(autonum), String.valueOf(line)};
        } else {
            QUERY = "SELECT CODIGO, NOMBRE, ALIAS, PRECIO_HORA, SECCION, CODIGOPIN, ARTICULO_MO " +
                    "FROM EMPLEADOS ORDER BY NOMBRE ASC";
            CAMPOS = null;
        }
        Cursor c = db.rawQuery(QUERY, CAMPOS);
        // The do-while reads a row before advancing, so the count check keeps an empty cursor from
        // being read.
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            do {
                // Columns are read by position in the SELECT order. A null name, alias or PIN
                // stays null, and a null number becomes 0.
                int codigo = c.getInt(0);
                String nombre = null;
                if (!c.isNull(1)) {
                    nombre = c.getString(1);
                }
                String alias = null;
                if (!c.isNull(2)) {
                    alias = c.getString(2);
                }
                float precio_hora = 0;
                if (!c.isNull(3)) {
                    precio_hora = c.getFloat(3);
                }
                int seccion = 0;
                if (!c.isNull(4)) {
                    seccion = c.getInt(4);
                }
                String codigoPin = null;
                if (!c.isNull(5)) {
                    codigoPin = c.getString(5);
                }
                int articuloMo = 0;
                if (!c.isNull(6)) {
                    articuloMo = c.getInt(6);
                }
                int seleccionado = 0;
                if (c.getColumnCount() > 7 && !c.isNull(7)) {
                    seleccionado = c.getInt(7);
                }

                // Any positive count from the subquery marks the employee as selected.
                lista.add(new SelectableEmployee(codigo, nombre, alias, precio_hora, seccion,
                        codigoPin, articuloMo, (seleccionado > 0)));
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return lista;
    }

    /**
     * Hides the finished-state rows, plus the phone-only spacers, and clears timeFixed. Calling it
     * therefore also marks the line as unfinished.
     */
    private void hideTimeFields() {
        endTimeLayout.setVisibility(View.GONE);
        hoursLayout.setVisibility(View.GONE);
        priceLayout.setVisibility(View.GONE);
        discountLayout.setVisibility(View.GONE);
        if (ScreenTools.getScreenSizeClass(this) == 21) { // PHONE
            findViewById(R.id.view_auxFechaFin).setVisibility(View.GONE);
            findViewById(R.id.view_auxHoras).setVisibility(View.GONE);
            findViewById(R.id.view_auxPrecio).setVisibility(View.GONE);
            findViewById(R.id.view_auxTrabajoRealizado).setVisibility(View.GONE);
        }
        service.setTimeFixed(false);
    }

    /**
     * Finishes with an empty result Intent and the same slide animation as a successful save.
     */
    private void finishWithResult(int resultCode) {
        Intent intentResult = new Intent();
        ActServicioTrabajo.this.setResult(resultCode, intentResult);
        ActServicioTrabajo.this.finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        // A known order not in status 2 asks first. Yes runs saveService, which finishes only if
        // the save succeeds. No discards the changes, and the neutral button keeps the screen
        // open. With no order, or with status 2, the screen closes straight away as cancelled.
        if (task != null && task.getStatus() != 2) {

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
                public void onPositive(String dialogId, Bundle extraData) {
                    saveService();
                }

                @Override
                public void onNeutral(String dialogId, Bundle extraData) {
                    // Nada que hacer
                }

                @Override
                public void onNegative(String dialogId, Bundle extraData) {
                    finishWithResult(RESULT_CANCELED);
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog_servicio_empleado_guardar");
        } else {
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Every branch falls through to hideKeyboard at the
        // end.
        int id = v.getId();
        // The date picker replaces only the date; the hour, minute and second of the current start
        // are copied onto the chosen day. An unfinished line then takes its end from the current
        // time, which equals the start when the new day is not today. A finished line keeps its
        // end and has its hours recomputed from the new start.
        if (id == R.id.lytServEmpleadoFecha) {
            DatePickerHelper newFragment = new DatePickerHelper(
                    null, service.getStartTime(),
                    false,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_seleccionar_fecha_inicio");
            newFragment.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(String tag, Calendar selectedDate) {
                    Calendar oldDate = service.getStartTime();
                    selectedDate.set(Calendar.HOUR_OF_DAY, oldDate.get(Calendar.HOUR_OF_DAY));
                    selectedDate.set(Calendar.MINUTE, oldDate.get(Calendar.MINUTE));
                    selectedDate.set(Calendar.SECOND, oldDate.get(Calendar.SECOND));
                    if (!service.isTimeFixed()) { // Al cambiar fecha no finalizar servicio
                        updateStartTimeText(selectedDate);
                        setStartTimeToNow();
                    } else {
                        updateStartTimeText(selectedDate);
                        updateHoursText(DateUtils.hoursBetween(service.getStartTime(), service.getEndTime()));
                    }
                }

                @Override
                public void onCancel(String tag) {
                }
            });
            LocaleUtils.hideKeyboard(ActServicioTrabajo.this);
            newFragment.getPicker().show(getSupportFragmentManager(), "dialog_seleccionar_fecha_inicio");

        } else if (id == R.id.lytServEmpleadoHoraInicio) {
            // A new start time on an unfinished line moves the end to now in the same way. On a
            // finished line the start must not be after the end; if it is, only the error dialog
            // appears and the hours are not recomputed.
            TimePickerFragment timepicker = new TimePickerFragment(null,
                    service.getStartTime().get(Calendar.HOUR_OF_DAY),
                    service.getStartTime().get(Calendar.MINUTE),
                    null, "dialog_introducir_hora_inicio");

            timepicker.setListener(new TimePickerFragment.TimePickerListener() {
                @Override
                public void onTimeSelected(String tag, int hour, int minute, Bundle extras) {
                    Calendar selectedTime = service.getStartTime();
                    selectedTime.set(Calendar.HOUR_OF_DAY, hour);
                    selectedTime.set(Calendar.MINUTE, minute);
                    if (!service.isTimeFixed()) { // Al cambiar fecha no finalizar servicio
                        updateStartTimeText(selectedTime);
                        setStartTimeToNow();
                    } else {
                        if (DateUtils.isBeforeOrEqual(selectedTime, service.getEndTime())) {
                            updateStartTimeText(selectedTime);
                            updateHoursText(DateUtils.hoursBetween(service.getStartTime(), service.getEndTime()));
                        } else {
                            MessageDialogFragment.newInstance(
                                            getString(R.string.error_hora_inicio_incorrecta_titulo),
                                            getString(R.string.error_hora_inicio_incorrecta),
                                            getString(R.string.boton_aceptar))
                                    .show(getSupportFragmentManager(), "dialog_error_hora_inicio");
                        }
                    }
                }

                @Override
                public void onDismissed(String tag) {
                }
            });
            LocaleUtils.hideKeyboard(ActServicioTrabajo.this);
            timepicker.getPicker().show(getSupportFragmentManager(), "dialog_seleccionar_hora_inicio");

        } else if (id == R.id.lytServEmpleadoHoraFin) {
            // The end is built on the start's date with the picked hour and minute, so it can
            // never fall on another day. With a start of 09:30, picking 09:00 is rejected with an
            // error dialog, while picking 11:00 stores 11:00 and recomputes the hours.
            TimePickerFragment timepickerEnd = new TimePickerFragment(null,
                    service.getEndTime().get(Calendar.HOUR_OF_DAY),
                    service.getEndTime().get(Calendar.MINUTE),
                    null, "dialog_introducir_hora_fin");

            timepickerEnd.setListener(new TimePickerFragment.TimePickerListener() {
                @Override
                public void onTimeSelected(String tag, int hour, int minute, Bundle extras) {
                    Calendar result = (Calendar) service.getStartTime().clone();
                    result.set(Calendar.HOUR_OF_DAY, hour);
                    result.set(Calendar.MINUTE, minute);
                    result.set(Calendar.SECOND, 0);
                    result.set(Calendar.MILLISECOND, 0);

                    // VALIDAR HORA FIN > HORA INICIO
                    if (DateUtils.isBeforeOrEqual(service.getStartTime(), result)) {
                        service.setEndMillis(result.getTimeInMillis());
                        updateEndTimeText();
                        updateHoursText(DateUtils.hoursBetween(service.getStartTime(), service.getEndTime()));
                    } else {
                        MessageDialogFragment.newInstance(
                                        getString(R.string.error_hora_fin_incorrecta_titulo),
                                        getString(R.string.error_hora_fin_incorrecta),
                                        getString(R.string.boton_aceptar))
                                .show(getSupportFragmentManager(), "dialog_error_hora_fin");
                    }
                }

                @Override
                public void onDismissed(String tag) {
                }
            });
            LocaleUtils.hideKeyboard(ActServicioTrabajo.this);
            timepickerEnd.getPicker().show(getSupportFragmentManager(), "dialog_seleccionar_hora_fin");

        } else if (id == R.id.lytServEmpleadoEstado) {
            // Tablet status picker. Position 0 resets the line to in progress. Position 1 tries to
            // finish it, and if validateStartTime refuses, the label shows en curso instead of the
            // picked text. The positions must follow the order of opciones_tarea_estado.
            final String[] OPTIONS = getResources().getStringArray(R.array.opciones_tarea_estado);
            OptionListDialog optionDialog = OptionListDialog.newInstance(
                    getString(R.string.dialog_trabajo_empleado_seleccionar_estado_titulo),
                    "dialog_tarea_estado", OPTIONS, null);
            optionDialog.setListener(new OptionListDialog.OptionListener() {
                @Override
                public void onOptionSelected(String tag, int pos, String key, String value,
                                             String extra) {
                    switch (pos) {
                        case 0: // En curso/No finalizado
                            resetEstadoToInProgress();
                            break;
                        case 1: // Finalizado/terminado
                            if (!validateStartTime()) { // Si la fecha terminacion es menor que la fecha inicio
                                value = getString(R.string.valor_estado_encurso);
                            }
                            break;
                    }
                    estadoText.setText(value);
                }
            });
            optionDialog.show(getSupportFragmentManager(), "dialog_tarea_estado");

        } else if (id == R.id.lytServEmpleadoHoras) {
            // The hours, price and discount dialogs all report to this activity, and their tags
            // route the value in onAmountEntered.
            AmountDialog durationDialog = AmountDialog.newInstance(
                    getString(R.string.serv_empleado_dialogo_horas_titulo),
                    getString(R.string.serv_empleado_dialogo_horas_mensaje),
                    service.getQuantity(),
                    -1,
                    2,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_cantidad_horas");
            durationDialog.setListener(ActServicioTrabajo.this);
            durationDialog.show(getSupportFragmentManager(), "dialog_cantidad_horas");

        } else if (id == R.id.lytServEmpleadoPrecio) {
            AmountDialog priceDialog = AmountDialog.newInstance(
                    getString(R.string.dialog_servicio_empleado_precio_titulo),
                    getString(R.string.dialog_servicio_empleado_precio_mensaje),
                    service.getUnitPrice(),
                    -1,
                    2,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_cantidad_precio");
            priceDialog.setListener(ActServicioTrabajo.this);
            priceDialog.show(getSupportFragmentManager(), "dialog_cantidad_precio");

        } else if (id == R.id.lytServEmpleadoDescuento) {
            AmountDialog discountDialog = AmountDialog.newInstance(
                    getString(R.string.dialog_servicio_empleado_descuento_titulo),
                    getString(R.string.dialog_servicio_empleado_descuento_mensaje),
                    service.getDiscountPercent(),
                    -1,
                    2,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_cantidad_dto");
            discountDialog.setListener(ActServicioTrabajo.this);
            discountDialog.show(getSupportFragmentManager(), "dialog_cantidad_dto");

        } else if (id == R.id.btnServEmpleadoCrear) {
            saveService();

        } else if (id == R.id.btnServEmpleadoElegir || id == R.id.tvServEmpleadoLabel) {
            if (session.getQlinkVersionCode() >= 78) {
                if (editable) {
                    EmployeeSelectionDialog trabajoDialog = EmployeeSelectionDialog.newInstance(employees);
                    trabajoDialog.setSelectionListener(
                            new EmployeeSelectionDialog.OnSelectionConfirmedListener() {
                                @Override
                                public void onSelectionConfirmed(List<Employee> selectedEmployees) {
                                    // The confirmed list replaces the selection: each employee
                                    // whose code is not in it is deselected.
                                    for (SelectableEmployee employee : employees) {
                                        boolean selected = false;
                                        for (Employee toked : selectedEmployees) {
                                            if (employee.getCode() == toked.getCode()) {
                                                selected = true;
                                                break;
                                            }
                                        }
                                        employee.setSelected(selected);
                                    }
                                    onEmployeesSelected(selectedEmployees);
                                }
                            }
                    );
                    trabajoDialog.show(getSupportFragmentManager(), "dialog_empleados_seleccionar");
                } else {
                    EmpleadosDialogFragment empleadosDialog =
                            EmpleadosDialogFragment.newInstanceForTrabajo(service.getOrderNumber(),
                                    service.getLineNumber());
                    empleadosDialog.setTitulo(getString(R.string.label_empleados));
                    empleadosDialog.setColorCabecera(es.brasalor.mobile.R.color.documento_enviado_toolbar);
                    empleadosDialog.show(getSupportFragmentManager(), "dialog_empleados_consultar");
                }
            } else {
                EmployeeListDialog dialog = EmployeeListDialog.createWithTitle(
                        getString(R.string.dialog_seleccionar_empleado_titulo));
                dialog.setEmployeeSelectedListener(this);
                dialog.show(getSupportFragmentManager(), "dialog_empleados_seleccionar");
            }

        } else if (id == R.id.etServEmpleadoTrabajoRealizadoDetalle) {
            // The entered text goes both to the view and to the line. The save still reads the
            // view's trimmed text.
            EditTextDialog dialogWork = EditTextDialog.newInstance(
                    getString(R.string.servicio_label_trabajo_realizado),
                    null,
                    service.getDescription(),
                    getString(R.string.servicio_escribe_trabajo_realizado),
                    "multiline",
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    null,
                    null,
                    "dialog_trabajo_descripcion");
            dialogWork.setListener(new EditTextDialog.TextInputListener() {
                @Override
                public void onTextEntered(String tag, String newValue, Bundle extraData) {
                    descriptionText.setText(newValue);
                    service.setDescription(newValue);
                }

                @Override
                public void onTextCancelled(String tag, Bundle extraData) {
                }

                @Override
                public void onTextDismissed(String tag, Bundle extraData) {
                }
            });
            dialogWork.show(getSupportFragmentManager(), "dialog_trabajo_descripcion");

        } else if (id == R.id.imgServEmpleadoTrabajoRealizadoDetalles) {
            // Fills the description only when it is empty, using the trimmed getMobilePhone of the
            // Order returned by findResource. When no order is found the view is left as it is.
            if (descriptionText.getText().toString().trim().isEmpty()) {
                dataAccess.open();
                Order order = service.findResource(dataAccess);
                dataAccess.close();
                if (order != null) {
                    descriptionText.setText(order.getMobilePhone().trim());
                }
            }

        } else if (id == R.id.imgServEmpleadoTrabajoRealizadoDetallesLimpiar) {
            // Only the view is cleared here. That is enough for saving, because saveAndBuildResult
            // reads the description from the view.
            if (!descriptionText.getText().toString().trim().isEmpty()) {
                MessageDialog dialogBorrarDetalles = MessageDialog.newInstance(
                        "Borrar trabajo realizado",
                        "¿Desea borrar el trabajo realizado?",
                        getString(R.string.boton_si),
                        getString(R.string.boton_no),
                        null,
                        null,
                        "dialog_borrar_trabajo_realizado"
                );

                dialogBorrarDetalles.setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onPositive(String dialogId, Bundle extraData) {
                        descriptionText.setText("");
                    }

                    @Override
                    public void onNeutral(String dialogId, Bundle extraData) {
                        // Nada que hacer
                    }

                    @Override
                    public void onNegative(String dialogId, Bundle extraData) {
                    }
                });
                dialogBorrarDetalles.show(getSupportFragmentManager(), "dialog_borrar_trabajo_realizado");
            }

        } else if (id == R.id.imgServEmpleadoDescripcion) {
            // After confirmation, the order is loaded through the task, and its trimmed
            // getMobilePhone text is copied into the view and the line, but only when it is
            // non-null and non-empty.
            MessageDialog dialogUseObservacion = MessageDialog.newInstance(
                    getString(R.string.dialog_servicio_trabajo_establecer_titulo),
                    getString(R.string.dialog_servicio_trabajo_establecer_descripcion),
                    getString(R.string.boton_si),
                    getString(R.string.boton_no),
                    null,
                    null,
                    "dialog_trabajo_descripcion"
            );

            dialogUseObservacion.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onPositive(String dialogId, Bundle extraData) {
                    String observacion = null;

                    Order order = null;

                    dataAccess.open();

                    if (task != null) {
                        order = task.loadOrder(dataAccess);
                    }
                    dataAccess.close();
                    if (order != null) {
                        observacion = order.getMobilePhone();
                        if (observacion != null && !observacion.isEmpty()) {
                            descriptionText.setText(observacion.trim());
                            service.setDescription(observacion.trim());
                        }
                    }
                }

                @Override
                public void onNeutral(String dialogId, Bundle extraData) {
                    // Nada que hacer
                }

                @Override
                public void onNegative(String dialogId, Bundle extraData) {
                }
            });
            dialogUseObservacion.show(getSupportFragmentManager(), "dialog_trabajo_descripcion");

        } else if (id == R.id.imgServEmpleadoBorrar) {
            // Confirming clears the description in both the view and the line. A later save then
            // reads an empty string and asks again for the work description on a finished line.
            MessageDialog dialogBorrar = MessageDialog.newInstance(
                    getString(R.string.dialog_servicio_trabajo_borrar_titulo),
                    getString(R.string.dialog_servicio_trabajo_borrar_descripcion),
                    getString(R.string.boton_si),
                    getString(R.string.boton_no),
                    null,
                    null,
                    "dialog_trabajo_descripcion"
            );
            dialogBorrar.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onPositive(String dialogId, Bundle extraData) {
                    descriptionText.setText(null);
                    service.setDescription(null);
                }

                @Override
                public void onNeutral(String dialogId, Bundle extraData) {
                    // Nada que hacer
                }

                @Override
                public void onNegative(String dialogId, Bundle extraData) {
                }
            });
            dialogBorrar.show(getSupportFragmentManager(), "dialog_trabajo_borrar");
        }
        LocaleUtils.hideKeyboard(this);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Gets the shared database facade and settings, applies the locale, locks phones to
        // portrait, then builds the line from saved state or from the launching Intent. Without a
        // line it shows a toast and finishes as cancelled.
        super.onCreate(savedInstanceState);

        dataAccess = DatabaseFacade.getInstance(getApplicationContext());
        session = AppSettings.getInstance(getApplicationContext());
        LocaleUtils.applySettings(this, session);
        if (ScreenTools.getScreenSizeClass(this) == 21) { // PHONE
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_servicio_trabajo);

        // Rebuild after the process or activity was killed. The keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) { // android los mata, es lo que hay
            int codigoEmpleado = savedInstanceState.getInt("save_codigo_empleado", 0);
            action = savedInstanceState.getString("save_accion");
            int lineaServicio = savedInstanceState.getInt("save_linea_servicio", 0);
            int autonumServicio = savedInstanceState.getInt("save_autonum_servicio", 0);
            long milFechaInicio = savedInstanceState.getLong("save_fecha_inicio");
            long milFechaFin = savedInstanceState.getLong("save_fecha_fin");
            float horas_reales = savedInstanceState.getFloat("save_horas_reales");
            float precio = savedInstanceState.getFloat("save_precio");
            float dto = savedInstanceState.getFloat("save_dto");
            int articulo_mo_empleado = savedInstanceState.getInt("save_empleado_articulo_mo", 0);
            boolean finalizado = savedInstanceState.getBoolean("save_finalizado");

            dataAccess.open();
            // The line is looked up by order number and line number from the saved state.
            // Employees are loaded without database selection, because the saved list of codes is
            // what restores the flags.
            service = dataAccess.findJobLine(autonumServicio, lineaServicio);
            task = service != null ? service.findOrder(dataAccess) : null;
            employees = loadEmployees(dataAccess.getDatabase(), 0, 0);
            dataAccess.close();

            ArrayList<Integer> workersSelected = savedInstanceState.getIntegerArrayList("save_empleados_selected");
            for (int i = 0; i < employees.size(); ++i) {
                SelectableEmployee employee = employees.get(i);
                // The saved codes are Integers, so contains compares them by value against each
                // employee's code.
                if (workersSelected.contains(employee.getCode())) {
                    employee.setSelected(true);
                }
            }
            // When no stored line matches, as for a "nuevo" line not yet saved, one is constructed
            // from the saved values, including price and discount. An existing line only gets its
            // start, end, quantity, finished flag and task id overlaid.
            if (service == null) {
                service = new JobLine(
                        autonumServicio, 0, codigoEmpleado,
                        milFechaInicio, milFechaFin, articulo_mo_empleado,
                        "", horas_reales, precio,
                        dto, 0.0, "", finalizado);
                dataAccess.open();
                task = service.findOrder(dataAccess);
                dataAccess.close();
            } else {
                service.setStartMillis(milFechaInicio);
                service.setEndMillis(milFechaFin);
                service.setQuantity(horas_reales);
                service.setTimeFixed(finalizado);
                service.setTaskId(codigoEmpleado);
            }
        } else {

            Intent intent = getIntent();
            action = intent.getStringExtra("accion");
            int autonumServicio = intent.getIntExtra("servicio_autonum", 0);
            // action must be present in the Intent, since a switch on a null String throws
            // NullPointerException.
            switch (action) {
                case "nuevo":
                    // Inicializar servicio
                    service = new JobLine(autonumServicio);

                    // Establecer fecha inicio por defecto
                    Calendar tempTime = Calendar.getInstance();
                    // A new line starts now, rounded down to the minute, and its end stays unset
                    // until refreshTimes or the save fills it.
                    tempTime.set(Calendar.SECOND, 0);
                    tempTime.set(Calendar.MILLISECOND, 0);
                    service.setStartMillis(tempTime.getTimeInMillis());

                    dataAccess.open();
                    task = service.findOrder(dataAccess);
                    employees = loadEmployees(dataAccess.getDatabase(), 0, 0);
                    // When the session's worker is a known employee, that employee becomes the
                    // line's task id and prices the line.
                    Employee empleado = dataAccess.findEmployee(session.getWorker1());
                    if (empleado != null) {
                        service.setTaskId(empleado.getCode());
                        service.resolveRefs(dataAccess);
                        service.resolveDiscount(dataAccess);
                        service.resolveUnitPrice(dataAccess);
                        service.computeTotal(this, dataAccess);
                    }
                    // Marcar como seleccionados los empleados de la orden
                    List<Employee> selectedEmployees = task.listServiceTypes(dataAccess);
                    for (SelectableEmployee em : employees) {
                        for (Employee selectedEmployee : selectedEmployees) {
                            if (selectedEmployee.getCode() == em.getCode()) {
                                em.setSelected(true);
                            }
                        }
                    }
                    dataAccess.close();
                    break;

                case "modificar":
                    int lineaServicio = intent.getIntExtra("linea_servicio", 0);
                    dataAccess.open();
                    // The selection comes from the line's employee rows through the subquery. The
                    // line's own task id is also marked selected in case it has no row there.
                    service = dataAccess.findJobLine(autonumServicio, lineaServicio);
                    task = service != null ? service.findOrder(dataAccess) : null;
                    employees = loadEmployees(dataAccess.getDatabase(), autonumServicio, lineaServicio);
                    // Marcar como seleccionado el empleado del servicio
                    if (service != null && service.getTaskId() != 0) {
                        for (SelectableEmployee em : employees) {
                            if (em.getCode() == service.getTaskId()) {
                                em.setSelected(true);
                            }
                        }
                    }
                    dataAccess.close();

                    // A non-empty "servicio_tarea_error" extra is shown at once in a message
                    // dialog over the loaded line.
                    if (intent.getStringExtra("servicio_tarea_error") != null && !intent.getStringExtra("servicio_tarea_error").isEmpty()) {
                        MessageDialogFragment.newInstance(
                                getString(R.string.dialog_servicio_trabajo_incompleto),
                                intent.getStringExtra("servicio_tarea_error"),
                                getString(R.string.boton_aceptar))
                                .show(getSupportFragmentManager(), "dialog_mensaje_error");
                    }
                    break;
            }
        }
        if (service != null) {
            initViews();
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // ActionBar
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

        } else {
            Toast.makeText(this.getApplicationContext(),
                    getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_servicio_empleado, menu);
        MenuItem opcEliminar = menu.findItem(R.id.opc_servicio_empleado_eliminar);
        MenuItem opcGuardar = menu.findItem(R.id.opc_servicio_empleado_guardar);

        // Save is offered only on editable screens, and delete only on editable screens editing an
        // existing line, since action is "nuevo" for new ones.
        if (editable) {
            opcGuardar.setVisible(true);
            opcEliminar.setVisible(!action.equals("nuevo"));
        } else {
            opcGuardar.setVisible(false);
            opcEliminar.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.opc_servicio_empleado_guardar) {
            // The save result arrives later through the Handler, so this branch falls through to
            // the superclass call.
            saveService();
        } else if (id == R.id.opc_servicio_empleado_eliminar) {
            MessageDialog dialog = MessageDialog.newInstance(
                    getString(R.string.dialog_servicio_trabajo_eliminar_titulo),
                    getString(R.string.dialog_servicio_trabajo_eliminar_mensaje),
                    getString(R.string.boton_si),
                    getString(R.string.boton_no),
                    null, null,
                    "dialog_tarea_eliminar");
            dialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onPositive(String dialogId, Bundle extraData) {
                    dataAccess.open();
                    // Deletes the line by order number and line number, then finishes with
                    // RESULT_OK so the caller refreshes.
                    dataAccess.deleteJobLine(service.getOrderNumber(), service.getLineNumber());
                    dataAccess.close();
                    finishWithResult(RESULT_OK);
                }

                @Override
                public void onNeutral(String dialogId, Bundle extraData) {
                    // No hay accion neutral
                }

                @Override
                public void onNegative(String dialogId, Bundle extraData) {
                    // No hay accion negativa
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog_tarea_eliminar");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores what onCreate needs to rebuild the line: the action, identifiers, times, hours,
        // price, discount, finished flag and reference id. It also stores the codes of the
        // selected employees.
        super.onSaveInstanceState(outState);

        outState.putString("save_accion", action);
        outState.putInt("save_autonum_servicio", service.getOrderNumber());
        outState.putInt("save_codigo_empleado", service.getTaskId());
        outState.putInt("save_linea_servicio", service.getLineNumber());
        outState.putLong("save_fecha_inicio", service.getStartMillis());
        outState.putLong("save_fecha_fin", service.getEndMillis());
        outState.putFloat("save_horas_reales", service.getQuantity());
        outState.putFloat("save_precio", service.getUnitPrice());
        outState.putFloat("save_dto", service.getDiscountPercent());
        outState.putBoolean("save_finalizado", service.isTimeFixed());
        outState.putInt("save_empleado_articulo_mo", service.getRefId());

        // Only the codes are kept; names and other fields are reloaded from the database on
        // restore.
        ArrayList<Integer> workersSelected = new ArrayList<Integer>();
        for (int i = 0; i < employees.size(); i++) {
            if (employees.get(i).isSelected()) {
                workersSelected.add(employees.get(i).getCode());
            }
        }
        outState.putIntegerArrayList("save_empleados_selected", workersSelected);
    }

    /**
     * Expandable-list adapter with exactly one group, titled groupTitle, whose children are the
     * status strings. The chosen child is tracked by its text in selectedItem, and estadoType, the
     * order status, picks the tint, with 2 given the enviado colour.
     */
    private static class EstadoAdapter extends BaseExpandableListAdapter {
        private final Context context;
        private final String groupTitle;
        private final List<String> items;
        private String selectedItem;
        private final int estadoType;

        EstadoAdapter(Context context, String groupTitle, List<String> items, int estadoType) {
            this.context = context;
            this.items = items;
            this.groupTitle = groupTitle;
            this.estadoType = estadoType;
        }

        /**
         * Selects by index into the status strings; an index outside the list throws from
         * List.get. A null entry leaves the earlier selection.
         */
        void setSelectedItem(int index) {
            String item = items.get(index);
            if (item != null) {
                this.selectedItem = item;
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return this.items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses convertView when given. The check icon is shown only on the child whose text
         * equals selectedItem.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);
            View view = convertView;
            if (childText != null) {
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) this.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_expandable_item, parent, false);
                }

                TextView txtListChild = (TextView) view.findViewById(R.id.tvListItem);
                txtListChild.setText(childText);
                ImageView imgListItem = (ImageView) view.findViewById(R.id.imgListItem);
                if (childText.equals(selectedItem)) {
                    imgListItem.setVisibility(View.VISIBLE);
                } else {
                    imgListItem.setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this.items.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.groupTitle;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Draws the single header. Once a value is selected it shows that value and hides the
         * chevron. Otherwise the chevron points up or down with the expansion state, or a "not
         * available" text appears when there are no children. resizeListToContent calls this with
         * a null convertView, so measuring inflates a fresh view.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            String headerTitle = (String) getGroup(groupPosition);
            View view = convertView;
            if (view == null) {
                LayoutInflater infalInflater =
                        (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.list_expandable_group, parent, false);
            }

            TextView lstGroup = (TextView) view.findViewById(R.id.tvExpandableGroupTitle);
            lstGroup.setText(headerTitle);
            lstGroup.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_dark));

            switch (estadoType) {
                case 2: // Enviado
                    LocaleUtils.tintTextView(lstGroup, es.brasalor.mobile.R.color.documento_enviado_toolbar);
                    break;
                default:
                    LocaleUtils.tintTextView(lstGroup, es.brasalor.mobile.R.color.documento_sinenviar_toolbar);
                    break;
            }

            // Valor de seleccion
            TextView selected = (TextView) view.findViewById(R.id.tvExpandableGroupTitleSelected);
            ImageView changeIcon = (ImageView) view.findViewById(R.id.imgExpandableGroupChillIndicator);

            TextView noOptionsAvailable = (TextView) view.findViewById(R.id.tvExpandableGroupNoDisponible);
            // Color del valor seleccionado
            if (estadoType == 2) { // Enviado
                // For status 2 the selected value is drawn in the dimmer tertiary colour; every
                // other status uses primary_text.
                selected.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_dark));
            } else {
                selected.setTextColor(ContextCompat.getColor(context, es.brasalor.mobile.R.color.primary_text));
            }

            if (selectedItem != null) {
                selected.setText(selectedItem);
                selected.setVisibility(View.VISIBLE);
                changeIcon.setVisibility(View.GONE);
            } else {
                selected.setVisibility(View.GONE);
                if (items.size() > 0) {
                    noOptionsAvailable.setVisibility(View.GONE);
                    changeIcon.setVisibility(View.VISIBLE);
                    if (isExpanded) {
                        changeIcon.setImageDrawable(ContextCompat.getDrawable(context, es.brasalor.mobile.R.drawable.ic_expand_less));
                    } else {
                        changeIcon.setImageDrawable(ContextCompat.getDrawable(context, es.brasalor.mobile.R.drawable.ic_expand_more));
                    }
                } else {
                    changeIcon.setVisibility(View.GONE);
                    noOptionsAvailable.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    public void onAmountEntered(String tag, BigDecimal value, Bundle params) {
        // The tags are the ones given to the three AmountDialogs in onClick. Hours go through
        // updateHoursText, which also stores the quantity. Price and discount are written to the
        // line and redisplayed with two decimals, without recomputing the total here.
        switch (tag) {
            case "dialog_cantidad_horas":
                updateHoursText(value.floatValue());
                break;
            case "dialog_cantidad_precio":
                service.setUnitPrice(value.floatValue());
                String valor = NumberFormatter.formatFloat(value.floatValue(), 2, false);
                ((TextView) findViewById(R.id.tvServEmpleadoPrecio)).setText(valor);
                break;
            case "dialog_cantidad_dto":
                service.setDiscountPercent(value.floatValue());
                updateDiscountText();
                break;
        }
    }

    @Override
    public void onAmountCancelled(String tag, Bundle params) {
    }

    @Override
    public void onAmountDismissed(String tag, Bundle params) {

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ADAPTADORES ---
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static class EmpleadosAdapter extends RecyclerView.Adapter<EmpleadosAdapter.EmpleadoViewHolder> {
        /**
         * Rows shown in the tablet list. setEmployees swaps the whole reference and redraws every
         * row, so the caller's list is used as is.
         */
        private List<Employee> employees;

        EmpleadosAdapter(List<Employee> employees) {
            this.employees = employees;
        }

        @Override
        public void onBindViewHolder(EmpleadoViewHolder viewHolder, int position) {
            Employee employee = employees.get(position);
            if (employee != null) {
                // A null or empty name shows the info_sin_nombre text instead.
                if (employee.getName() != null && !employee.getName().isEmpty()) {
                    viewHolder.titleView.setText(employee.getName());
                } else {
                    viewHolder.titleView.setText(R.string.info_sin_nombre);
                }
            }
        }

        @Override
        public EmpleadoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(es.brasalor.mobile.R.layout.listitem_empleado_simple, parent, false);
            return new EmpleadoViewHolder(view);
        }

        public void setEmployees(List<Employee> employees) {
            this.employees = employees;
            notifyDataSetChanged(); // Actualizamos la información de los elementos a total
        }

        @Override
        public int getItemCount() {
            return employees.size();
        }

        static class EmpleadoViewHolder extends RecyclerView.ViewHolder {
            /**
             * Caches the row's tvListItem so binding needs no lookup.
             */
            private final TextView titleView;

            public EmpleadoViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.tvListItem);
            }
        }
    }
}
