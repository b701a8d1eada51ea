/*
 * Screen for creating, viewing, editing and deleting one expense record, backed by DatabaseFacade
 * and AppSettings. onCreate takes the Expense either from saved state or from the launching
 * intent: it loads a stored one by its three key numbers or builds a new one. initViews then binds
 * the views, and the root view's tag decides which layout branch runs. Click listeners open picker
 * and amount dialogs that write straight into the shared gasto object, and askSave and askDelete
 * confirm with the user before the database is written and the activity finishes with a result.
 * While a new expense has no picked date, a minute-tick receiver keeps the shown date current, and
 * the colors of the whole screen follow the expense state (1, 2 or anything else).
 */
package es.brasalor.mobile.features.expenses.ui;

import app.dialog.AmountDialog;
import app.dialog.DatePickerHelper;
import app.dialog.DateTimePickerDialogFragment;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.RadioSelectionDialog;
import app.dialog.TimePickerFragment;
import app.database.DatabaseFacade;
import app.model2.ExpenseType;
import app.model2.Expense;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import es.brasalor.mobile.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also receives the type choice from RadioSelectionDialog through onSelected and onCancelled; the
 * dialog is shown with tag dialog_gasto_tipo, and onSelected ignores every other tag.
 */
public class ActGasto extends AppCompatActivity implements RadioSelectionDialog.RadioListener {
    /**
     * The expense being edited. Every listener, dialog callback and the adapter's group view share
     * it, and onCreate must set it before initViews reads it.
     */
    private Expense gasto;
    private TextView tipoText;
    private TextView fechaText;
    private TextView horaText;
    private TextView importeText;
    private EditText detalleInput;
    private ExpandableListView tipoList;
    /**
     * Tag string of the root layout view, read in initViews. Every layout-dependent branch
     * compares it with TAG_PANTALLA_GRA or TAG_PANTALLA_PEQ, so it must be set before
     * refreshDateText or applyStateTheme run.
     */
    private String screenTag;
    /**
     * Created only for an expense whose order is 0; it stays null for a stored expense, which is
     * what onPause and onResume check before touching it.
     */
    private BroadcastReceiver timeTickReceiver;
    /**
     * Opened and closed around each use throughout this class rather than kept open between calls.
     */
    private DatabaseFacade repository;
    private AppSettings settings;
    /**
     * True once the user has picked a date or time. It is kept across recreation through the
     * bundle so onResume does not restart the tick updates, which would replace the picked value
     * on screen with the clock time.
     */
    private boolean fechaSet;

    /**
     * Writes the current clock time, not gasto's date, into the date field (and in other layouts
     * the time field); only the text changes and gasto keeps its own date. In the TAG_PANTALLA_GRA
     * layout, date and time share one field and the last three characters of the formatted text
     * are cut, so a 19-character string is shown as its first 16.
     */
    private void refreshDateText() {
        Calendar dateTime = Calendar.getInstance();
        boolean isGra = screenTag.equals(getString(R.string.TAG_PANTALLA_GRA));
        if (isGra) {
            String dateString = DateUtils.formatNumericDate(dateTime, true, true, true);
            dateString = dateString.substring(0, dateString.length() - 3);
            fechaText.setText(dateString);
        }
        else {
            // Other layouts show date and time in separate fields, both formatted from the same
            // Calendar instance so the two always agree.
            String dateString = DateUtils.formatNumericDate(dateTime, false, true, true);
            String timeString = DateUtils.formatTimeOfDay(dateTime, false, true, false);
            fechaText.setText(dateString);
            horaText.setText(timeString);
        }
    }

    /**
     * Colors the screen for an expense state: 1 uses the documento_enviado resources, 2 the
     * documento_finalizado ones, and any other value, including 0, the unsent or primary colors.
     * statusBarRes and toolbarRes start at the unsent colors and only the 1 and 2 branches replace
     * them, so the final toolbar and system bar step always has a color.
     */
    private void applyStateTheme(int state) {
        boolean isGra = screenTag.equals(getString(R.string.TAG_PANTALLA_GRA));
        int statusBarRes = R.color.documento_sinenviar_statusbar;
        int toolbarRes = R.color.documento_sinenviar_toolbar;
        // The TAG_PANTALLA_GRA layout has three bordered sections, each with a title; the border
        // drawable and the title background change together for each state.
        if (isGra) {
            // Obtain views
            RelativeLayout lytGastoFechaParent = (RelativeLayout) findViewById(R.id.lytGastoFechaParent);
            TextView tvGastoFechaTitulo = (TextView) findViewById(R.id.tvGastoFechaTitulo);
            RelativeLayout lytGastoDatosParent = (RelativeLayout) findViewById(R.id.lytGastoDatosParent);
            TextView tvGastoDatosTitulo = (TextView) findViewById(R.id.tvGastoDatosTitulo);
            RelativeLayout lytGastoDetalleParent = (RelativeLayout) findViewById(R.id.lytGastoDetalleParent);
            TextView tvGastoDetalleTitulo = (TextView) findViewById(R.id.tvGastoDetalleTitulo);
            // Set status colors
            if (state == 1) {
                lytGastoFechaParent.setBackgroundResource(R.drawable.border_layout_enviado);
                lytGastoDatosParent.setBackgroundResource(R.drawable.border_layout_enviado);
                lytGastoDetalleParent.setBackgroundResource(R.drawable.border_layout_enviado);
                tvGastoFechaTitulo.setBackgroundColor(ContextCompat.getColor(ActGasto.this, R.color.documento_enviado_background));
                tvGastoDatosTitulo.setBackgroundColor(ContextCompat.getColor(ActGasto.this, R.color.documento_enviado_background));
                tvGastoDetalleTitulo.setBackgroundColor(ContextCompat.getColor(ActGasto.this, R.color.documento_enviado_background));
                statusBarRes = R.color.documento_enviado_statusbar;
                toolbarRes = R.color.documento_enviado_toolbar;
            }
            else if (state == 2) {
                lytGastoFechaParent.setBackgroundResource(R.drawable.border_layout_finalizado);
                lytGastoDatosParent.setBackgroundResource(R.drawable.border_layout_finalizado);
                lytGastoDetalleParent.setBackgroundResource(R.drawable.border_layout_finalizado);
                tvGastoFechaTitulo.setBackgroundColor(ContextCompat.getColor(ActGasto.this, R.color.documento_finalizado_background));
                tvGastoDatosTitulo.setBackgroundColor(ContextCompat.getColor(ActGasto.this, R.color.documento_finalizado_background));
                tvGastoDetalleTitulo.setBackgroundColor(ContextCompat.getColor(ActGasto.this, R.color.documento_finalizado_background));
                statusBarRes = R.color.documento_finalizado_statusbar;
                toolbarRes = R.color.documento_finalizado_toolbar;
            }
            else {
                lytGastoFechaParent.setBackgroundResource(R.drawable.border_layout);
                lytGastoDatosParent.setBackgroundResource(R.drawable.border_layout);
                lytGastoDetalleParent.setBackgroundResource(R.drawable.border_layout);
                tvGastoFechaTitulo.setBackgroundColor(ContextCompat.getColor(ActGasto.this, R.color.documento_sinenviar_background));
                tvGastoDatosTitulo.setBackgroundColor(ContextCompat.getColor(ActGasto.this, R.color.documento_sinenviar_background));
                tvGastoDetalleTitulo.setBackgroundColor(ContextCompat.getColor(ActGasto.this, R.color.documento_sinenviar_background));
            }
        }
        else {
            // Other layouts have no section borders, so the state shows on the field labels and as
            // a tint on the details icon.
            TextView tvGastoFechaLabel = (TextView) findViewById(R.id.tvGastoFechaLabel);
            TextView tvGastoHoraLabel = (TextView) findViewById(R.id.tvGastoHoraLabel);
            TextView tvGastoImporteLabel = (TextView) findViewById(R.id.tvGastoImporteLabel);
            ImageView imgGastoDetalles = (ImageView) findViewById(R.id.imgGastoDetalles);
            // Set text colors
            if (state == 1) {
                LocaleUtils.setTextColorRes(tvGastoFechaLabel, R.color.documento_enviado_toolbar);
                LocaleUtils.setTextColorRes(tvGastoHoraLabel, R.color.documento_enviado_toolbar);
                LocaleUtils.setTextColorRes(tvGastoImporteLabel, R.color.documento_enviado_toolbar);
                imgGastoDetalles.setColorFilter(ContextCompat.getColor(ActGasto.this, R.color.documento_enviado_toolbar));
                statusBarRes = R.color.documento_enviado_statusbar;
                toolbarRes = R.color.documento_enviado_toolbar;
            }
            else if (state == 2) {
                LocaleUtils.setTextColorRes(tvGastoFechaLabel, R.color.documento_finalizado_toolbar);
                LocaleUtils.setTextColorRes(tvGastoHoraLabel, R.color.documento_finalizado_toolbar);
                LocaleUtils.setTextColorRes(tvGastoImporteLabel, R.color.documento_finalizado_toolbar);
                imgGastoDetalles.setColorFilter(ContextCompat.getColor(ActGasto.this, R.color.documento_finalizado_toolbar));
                statusBarRes = R.color.documento_finalizado_statusbar;
                toolbarRes = R.color.documento_finalizado_toolbar;
            }
            else {
                LocaleUtils.setTextColorRes(tvGastoFechaLabel, R.color.colorPrimary);
                LocaleUtils.setTextColorRes(tvGastoHoraLabel, R.color.colorPrimary);
                LocaleUtils.setTextColorRes(tvGastoImporteLabel, R.color.colorPrimary);
                imgGastoDetalles.setColorFilter(ContextCompat.getColor(ActGasto.this, R.color.colorPrimary));
            }
        }

        // Set toolbar color
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar takes toolbarRes; this step is skipped when the layout has no toolbar view.
        if (toolbar != null) {
            toolbar.setBackgroundColor(ContextCompat.getColor(ActGasto.this, toolbarRes));
        }
        // Set statusbar color
        Window window = getWindow();
        // Allow drawing the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor only takes effect once FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which
        // is why the flag is added first; the navigation bar reuses the status bar color.
        window.setStatusBarColor(ContextCompat.getColor(ActGasto.this, statusBarRes));
        // Set navigationbar color
        window.setNavigationBarColor(ContextCompat.getColor(ActGasto.this, statusBarRes));
    }

    /**
     * Writes gasto to the database; closing is true when the user chose save-and-finish. It
     * repeats askSave's checks: a type key must be chosen and the detail text must be non-empty,
     * otherwise an alert is shown and nothing is written. After a write it closes the database,
     * hides the keyboard and finishes with RESULT_OK.
     */
    private void saveGasto(boolean closing) {
        String note = detalleInput.getText().toString();
        if (gasto.getKey() != null) {
            if (!note.isEmpty()) {
                // Save data on internal database
                repository.open();
                // The record is looked up by the three numbers getType, getStatus and getOrder; a
                // new expense still carries the order it was built with when this runs.
                if (repository.existsExpense(gasto.getType(), gasto.getStatus(), gasto.getOrder())) {
                    // Update record
                    gasto.setNote(note);
                    // Finish if needed
                    if (closing && gasto.getState() == 0) {
                        // An existing record is closed only while its state is still 0; a record
                        // already in state 1 or 2 keeps its state and only gets the new note.
                        gasto.markClosed();
                    }
                    repository.updateExpense(gasto);
                }
                else {
                    // Create new record
                    int state = 0;
                    // A new record is stored as state 2 when saved with closing and as 0
                    // otherwise, which are the states applyStateTheme colors.
                    if (closing) {
                        state = 2;
                    }
                    gasto.setNote(note);
                    gasto.setState(state);
                    // In routes mode the period range is set again at insert time, so the stored
                    // record uses the settings as they are when saving.
                    if (settings.isRoutesMode()) {
                        gasto.setRange(settings.getPeriodFiscalYear(), settings.getPeriodNumber());
                    }
                    // insertExpense inserts the new record and returns the order number it was
                    // stored under.
                    int order = repository.insertExpense(gasto);
                    // Keeping the returned order on gasto lets the event below refer to the
                    // inserted row.
                    gasto.setOrder(order);
                }
                // Create events
                if (closing) {
                    // Only a closing save logs an event, tagged CAJA_GASTOS and G, carrying the
                    // expense's three key numbers as strings; it is written before the database is
                    // closed.
                    repository.insertNotes(Calendar.getInstance(), "CAJA_GASTOS", Calendar.getInstance(), "G", Integer.toString(gasto.getType()), Integer.toString(gasto.getStatus()), Integer.toString(gasto.getOrder()));
                }
                repository.close();
                LocaleUtils.hideKeyboard(ActGasto.this);
                finishWithResult(Activity.RESULT_OK);
            }
            else {
                MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(getString(R.string.titulo_activity_gasto_nuevo), getString(R.string.toast_gasto_falta_detalle), getString(R.string.boton_aceptar));
                messageDialogFragment.show(getSupportFragmentManager(), "dialog_falta_detalle");
            }
        }
        else {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(getString(R.string.titulo_activity_gasto_nuevo), getString(R.string.toast_gasto_falta_tipo), getString(R.string.boton_aceptar));
            messageDialogFragment.show(getSupportFragmentManager(), "dialog_falta_tipo");
        }
    }

    /**
     * Builds the screen from gasto and the layout tag; it must run after gasto, repository and
     * settings are set. Editing listeners are attached only when the state is not 1, so a state-1
     * expense is read-only. A stored expense (order not 0) shows its saved values, while a new one
     * shows the current time and starts the minute-tick receiver.
     */
    private void initViews() {
        // Obtain views
        fechaText = (TextView) findViewById(R.id.tvGastoFecha);
        importeText = (TextView) findViewById(R.id.tvGastoImporte);
        detalleInput = (EditText) findViewById(R.id.etGastoDetalle);
        final View layoutView = findViewById(R.id.lytGastoParent);
        View lytGastoFecha = findViewById(R.id.lytGastoFecha);
        View lytGastoHora = findViewById(R.id.lytGastoHora);
        View lytGastoImporte = findViewById(R.id.lytGastoImporte);
        View lytGastoTipo = findViewById(R.id.lytGastoTipo);
        View lytGastoCrear = findViewById(R.id.lytGastoCrear);
        View btnGastoCrear = findViewById(R.id.btnGastoCrear);
        // Obtain screen size information
        screenTag = layoutView.getTag().toString();

        // Load routes
        repository.open();
        // Loaded once for the adapter and the empty-list checks below; the type dialog reloads its
        // own copy each time it opens.
        final List<ExpenseType> rutas = repository.listExpenseTypes();
        repository.close();

        // Assign listeners
        if (gasto.getState() != 1) {
            // One shared listener dispatches on the clicked view id; a view that is not given this
            // listener below never reaches its branch.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    // Change date
                    if (id == R.id.lytGastoFecha) {
                        // Check mode
                        if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {
                            // Mostramos seleccion de fecha y hora
                            DateTimePickerDialogFragment dateTimePickerDialog = DateTimePickerDialogFragment.newInstance(getString(R.string.dialog_incidencia_seleccionar_fecha_titulo), gasto.getDate(), getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_seleccionar_fecha");
                            // The combined date-time picker starts from gasto's current date,
                            // unlike the picker in the other layout.
                            dateTimePickerDialog.setListener(new DateTimePickerDialogFragment.DateTimePickerListener() {
                                @Override
                                public void onConfirmed(String dialogTag, Calendar date) {
                                    // The chosen value is stored on gasto and shown with the same
                                    // three-character cut that refreshDateText applies.
                                    gasto.setDate(date);
                                    String dateString = DateUtils.formatNumericDate(date, true, true, true);
                                    dateString = dateString.substring(0, dateString.length() - 3);
                                    fechaText.setText(dateString);
                                    // Stop receiving the time_tick broadcast system
                                    try {
                                        // The tick receiver must stop here, or the next minute
                                        // tick would replace the picked date with the clock time.
                                        // unregisterReceiver throws IllegalArgumentException when
                                        // the receiver is not registered, for example after
                                        // onPause already removed it, so the call is wrapped.
                                        unregisterReceiver(timeTickReceiver);
                                    } catch (Exception ex) { ex.printStackTrace(); }
                                    // Recorded so that onResume and a recreated activity do not
                                    // register the receiver again.
                                    fechaSet = true;
                                }

                                @Override
                                public void onCancelled(String dialogTag) { }
                            });
                            // Hide keyboard
                            LocaleUtils.hideKeyboard(ActGasto.this);
                            dateTimePickerDialog.show(getSupportFragmentManager(), "dialog_seleccionar_fecha");
                        }
                        else {
                            // In the other layouts the date picker opens at today rather than at
                            // gasto's date, and only the date part is picked here.
                            DatePickerHelper datePickerHelper = new DatePickerHelper(null, Calendar.getInstance(), true, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_seleccionar_fecha");
                            datePickerHelper.setListener(new DatePickerHelper.DatePickerListener() {
                                @Override
                                public void onDateSet(String dialogTag, Calendar date) {
                                    // Only the date field is refreshed; the time field keeps its
                                    // own text until the time picker is used.
                                    gasto.setDate(date);
                                    fechaText.setText(DateUtils.formatNumericDate(date, false, true, true));
                                    // Stop receiving the time_tick broadcast system
                                    try {
                                        unregisterReceiver(timeTickReceiver);
                                    } catch (Exception ex) { ex.printStackTrace(); }
                                    fechaSet = true;
                                }

                                @Override
                                public void onCancel(String dialogTag) { }
                            });
                            // Hide keyboard
                            LocaleUtils.hideKeyboard(ActGasto.this);
                            datePickerHelper.getPicker().show(getSupportFragmentManager(), "dialog_seleccionar_fecha");
                        }
                    }
                    // Change time
                    else if (id == R.id.lytGastoHora) {
                        // Mostramos seleccion de hora
                        Calendar calendario = Calendar.getInstance();
                        // The time picker opens at the current clock hour and minute, not at
                        // gasto's stored time.
                        int hora = calendario.get(Calendar.HOUR_OF_DAY);
                        int minuto = calendario.get(Calendar.MINUTE);
                        TimePickerFragment timePicker = new TimePickerFragment(null, hora, minuto, null, "dialog_introducir_hora");
                        timePicker.setListener(new TimePickerFragment.TimePickerListener() {
                            @Override
                            public void onTimeSelected(String dialogTag, int hour, int minute, Bundle callbackData) {
                                // The picked hour and minute go to gasto, and the time field is
                                // reformatted from gasto's date, so it shows what gasto actually
                                // holds.
                                gasto.setTime(hour, minute);
                                horaText.setText(DateUtils.formatTimeOfDay(gasto.getDate(), false, true, false));
                                // Stop receiving the time_tick broadcast system
                                try {
                                    unregisterReceiver(timeTickReceiver);
                                } catch (Exception ex) { ex.printStackTrace(); }
                                fechaSet = true;
                            }

                            @Override
                            public void onDismissed(String dialogTag) { }
                        });
                        // Hide keyboard
                        LocaleUtils.hideKeyboard(ActGasto.this);
                        timePicker.getPicker().show(getSupportFragmentManager(), "dialog_seleccionar_hora");
                    }
                    // Change amount
                    else if (id == R.id.lytGastoImporte) {
                        // The amount dialog starts from gasto's current amount and uses the
                        // company's price decimal count for entry.
                        AmountDialog amountDialog = AmountDialog.newInstance(getString(R.string.dialog_gasto_importe_titulo), getString(R.string.dialog_gasto_importe_mensaje), gasto.getAmount(), -1, settings.getCompanyPriceDecimals(), getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_introducir_importe");
                        amountDialog.setListener(new AmountDialog.AmountDialogListener() {
                            @Override
                            public void onAmountEntered(String dialogTag, BigDecimal amount, Bundle callbackData) {
                                // The amount is kept on gasto as a double, while the label is
                                // formatted from the BigDecimal with the same decimals into
                                // format_importe_euros. Cancelling or choosing the default leaves
                                // gasto unchanged.
                                gasto.setAmount(amount.doubleValue());
                                importeText.setText(String.format(getString(R.string.format_importe_euros), NumberFormatter.formatDecimal(amount, settings.getCompanyPriceDecimals(), false)));
                            }

                            @Override
                            public void onAmountCancelled(String dialogTag, Bundle callbackData) {

                            }

                            @Override
                            public void onDefaultAmount(String dialogTag, Bundle callbackData) {

                            }
                        });
                        amountDialog.show(getSupportFragmentManager(), "dialog_introducir_importe");
                    }
                    else if (id == R.id.lytGastoTipo) {
                        // Mostramos diálogo para seleccionar el tipo
                        repository.open();
                        // Types are reloaded each time the dialog opens. displayArray and
                        // codeArray are filled in the same order, so index i pairs a description
                        // with its code.
                        List<ExpenseType> rutas = repository.listExpenseTypes();
                        repository.close();
                        ArrayList<String> displayArray = new ArrayList<>();
                        ArrayList<String> codeArray = new ArrayList<>();
                        for (int i = 0; i < rutas.size(); i += 1) {
                            ExpenseType ruta = rutas.get(i);
                            displayArray.add(ruta.getDescription());
                            codeArray.add(ruta.getCode());
                        }
                        // Preselection defaults to the first code, so this path needs at least one
                        // type; the listener is attached only when the list loaded in initViews is
                        // non-empty. When gasto already resolves to a type, that type's code is
                        // preselected instead.
                        String selectedType = codeArray.get(0);
                        if (gasto != null) {
                            repository.open();
                            if (gasto.findLabel(repository) != null) {
                                selectedType = gasto.findLabel(repository).getCode();
                            }
                            repository.close();
                        }
                        // The choice comes back through onSelected with tag dialog_gasto_tipo.
                        RadioSelectionDialog frg = RadioSelectionDialog.newInstance(getString(R.string.dialog_gasto_tipo_seleccionar), getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_gasto_tipo", displayArray, codeArray, selectedType, "");
                        frg.show(getSupportFragmentManager(), "dialog_gasto_tipo");
                    }
                    else if (id == R.id.btnGastoCrear) {
                        // Hide keyboard
                        LocaleUtils.hideKeyboard(ActGasto.this);
                        // The create button goes through the same confirmation as the save menu
                        // action.
                        askSave();
                    }
                }
            };
            // Date, amount and create respond in every layout. The time row responds only in
            // TAG_PANTALLA_PEQ, and the type row only outside it and only when at least one type
            // exists, because the type dialog preselects the first entry.
            lytGastoFecha.setOnClickListener(onClickListener);
            if (screenTag.equals(getString(R.string.TAG_PANTALLA_PEQ))) {
                lytGastoHora.setOnClickListener(onClickListener);
            }
            else {
                if (rutas.size() > 0) {
                    lytGastoTipo.setOnClickListener(onClickListener);
                }
            }
            btnGastoCrear.setOnClickListener(onClickListener);
            lytGastoImporte.setOnClickListener(onClickListener);
        }

        // Selector del tipo
        final TypeAdapter adapter = new TypeAdapter(this, getString(R.string.tvGastosTipoLabel), rutas);
        // The adapter is built in every layout but is attached to a list only outside
        // TAG_PANTALLA_GRA.
        if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {
            tipoText = (TextView) findViewById(R.id.tvGastoTipo);
            // Remove down arrow if there aren't routes
            if (rutas.size() == 0) {
                tipoText.setVisibility(View.GONE);
                findViewById(R.id.tvGastoTipoNoDisponible).setVisibility(View.VISIBLE);
                findViewById(R.id.imgGastoTipoEdit).setVisibility(View.GONE);
            }
            else {
                tipoText.setVisibility(View.VISIBLE);
                findViewById(R.id.tvGastoTipoNoDisponible).setVisibility(View.GONE);
                findViewById(R.id.imgGastoTipoEdit).setVisibility(View.VISIBLE);
            }

            // Stop editing if the expense has been sent
            if (gasto.getState() == 1) {
                // State 1 is read-only: the fields are disabled and the edit icons hidden, which
                // matches the click listeners being left off above.
                detalleInput.setEnabled(false);
                tipoText.setEnabled(false);
                findViewById(R.id.imgGastoFechaEdit).setVisibility(View.GONE);
                findViewById(R.id.imgGastoImporteEdit).setVisibility(View.GONE);
            }
        }
        else {
            // Outside TAG_PANTALLA_GRA the type is picked from an expandable list with one group.
            // horaText is assigned only here, and refreshDateText and the time branches rely on it
            // in this layout.
            tipoList = (ExpandableListView) findViewById(R.id.lstGastoTipo);
            horaText = (TextView) findViewById(R.id.tvGastoHora);
            tipoList.setAdapter(adapter);
            if (gasto.getState() != 1) {
                tipoList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Selected item
                        ExpenseType selectedItem = (ExpenseType) adapter.getChild(groupPosition, childPosition);
                        // adapter.getChild returns the ExpenseType at childPosition whatever the
                        // group. Its code becomes gasto's key, which askSave requires before
                        // saving.
                        if (selectedItem != null) {
                            gasto.setKey(selectedItem.getCode());
                        }
                        // change the title of the list, mark the type as selected and collapse the list
                        adapter.selectAt(childPosition);
                        // selectAt stores the description that getGroupView shows as the group
                        // title, and notifyDataSetChanged redraws the check mark on the chosen
                        // child.
                        adapter.notifyDataSetChanged();

                        // Adjust the list view height to no render useless layout elements
                        resizeListHeight(parent, groupPosition);
                        // resizeListHeight ran while the group was still expanded and counted only
                        // the group row, so the height already fits the collapsed state that
                        // collapseGroup(0) now produces.
                        tipoList.collapseGroup(0);
                        // Returning false keeps the list's default child-click handling.
                        return false;
                    }
                });
                tipoList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Resize the height of the view
                        resizeListHeight(parent, groupPosition);
                        // The height is computed before the list toggles the group, for the state
                        // after the toggle; returning false lets the default expand or collapse go
                        // ahead.
                        return false;
                    }
                });
            }
            else {
                // Disable type list
                tipoList.setEnabled(false);
                // Stop editing if the expense has been sent
                detalleInput.setEnabled(false);
            }
        }

        // Rest of the bound controls
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Habilitar toolbar con flecha.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Check if the expense already exists
        if (gasto.getOrder() != 0) {
            // A non-zero order marks a stored expense. The create row is hidden, the stored
            // amount, note, date and type are shown instead of the current time, and no tick
            // receiver is created.
            lytGastoCrear.setVisibility(View.GONE);
            // Find the expense type
            repository.open();
            ExpenseType type = gasto.findLabel(repository);
            repository.close();
            // Here the amount is shown as the bare formatted number, while the amount dialog
            // writes it through format_importe_euros.
            importeText.setText(NumberFormatter.formatDoubleDecimal(gasto.getAmount(), settings.getCompanyPriceDecimals(), false));
            detalleInput.setText(gasto.getNote());

            if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {
                String dateString = DateUtils.formatNumericDate(gasto.getDate(), true, true, true);
                dateString = dateString.substring(0, dateString.length() - 3);
                fechaText.setText(dateString);
                tipoText.setText(type.getDescription());
            }
            else {
                fechaText.setText(DateUtils.formatNumericDate(gasto.getDate(), false, true, true));
                horaText.setText(DateUtils.formatTimeOfDay(gasto.getDate(), false, true, false));
                adapter.setSelectedType(type.getDescription());
            }

            if (actionBar != null) {
                // The title joins the type description with a short date, and the time part is
                // requested only when the hour or minute is non-zero: 00:00 gives the date alone,
                // while 09:30 gives date and time.
                actionBar.setTitle(type.getDescription() + ": " + DateUtils.formatShortDate(this, gasto.getDate(), gasto.getDate().get(Calendar.HOUR_OF_DAY) > 0 || gasto.getDate().get(Calendar.MINUTE) > 0));
            }
        }
        else {
            lytGastoCrear.setVisibility(View.VISIBLE);

            // A new expense shows the current time, the same value the tick receiver later
            // refreshes.
            Calendar fechaHora = Calendar.getInstance();
            if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA))) {
                String dateString = DateUtils.formatNumericDate(fechaHora, true, true, true);
                dateString = dateString.substring(0, dateString.length() - 3);
                fechaText.setText(dateString);
            }
            else {
                fechaText.setText(DateUtils.formatNumericDate(fechaHora, false, true, true));
                horaText.setText(DateUtils.formatTimeOfDay(fechaHora, false, true, false));
            }

            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.titulo_activity_gasto_nuevo));
            }

            // Register a time tick broadcast receiver
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_TIME_TICK is delivered once a minute to receivers registered at
                    // runtime; the action is null-checked and compared before the date text is
                    // refreshed.
                    if (intent.getAction() != null) {
                        if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                            refreshDateText();
                        }
                    }
                }
            };
            IntentFilter intent = new IntentFilter(Intent.ACTION_TIME_TICK);
            // Registered during onCreate. onPause unregisters it, and onResume registers it again
            // only while the expense is new and no date was picked.
            registerReceiver(timeTickReceiver, intent);
        }
        // Apply theme by status
        applyStateTheme(gasto.getState());
    }

    /**
     * Returns the launching intent as the result data, so the caller gets its own extras back; the
     * slide animation is applied after finish.
     */
    private void finishWithResult(int result) {
        setResult(result, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then finishWithResult sets RESULT_CANCELED and
        // plays the exit animation. The toolbar's up arrow also arrives here through
        // onOptionsItemSelected.
        super.onBackPressed();
        finishWithResult(Activity.RESULT_CANCELED);
    }

    /**
     * Sets the list's layout height to the measured height of its rows as they will look after
     * groupPosition toggles, plus dividers.
     */
    private void resizeListHeight(ExpandableListView listView, int groupPosition) {
        // Obtain list view adapter
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        // Rows are measured at exactly the list's current width with unconstrained height, so
        // wrapped text gets its real height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        int totalHeight = 0;

        // For each list element, calculate its height with the current resolution
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Add group element height
            View groupItem = adapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += groupItem.getMeasuredHeight();
            // A group's children count when the group is expanded and not the one toggled, or
            // collapsed and the one toggled, which is the state after the click. With the single
            // group here, clicking it while collapsed counts all its children, and clicking it
            // while expanded counts only the group row.
            if ((listView.isGroupExpanded(i) && i != groupPosition) || (!listView.isGroupExpanded(i) && i == groupPosition)) {
                for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                    // Add child element height
                    View childItem = adapter.getChildView(i, j, false, null, listView);
                    childItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += childItem.getMeasuredHeight();
                }
            }
        }

        // Change the list view layout height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers are added only between groups, so with one group this term is 0.
        int height = totalHeight + (listView.getDividerHeight() * (adapter.getGroupCount() - 1));
        if (height < 10) {
            // A total under 10 pixels falls back to a fixed height of 200.
            height = 200;
        }
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Asks for confirmation; on yes it deletes the record by its three key numbers, hides the
     * keyboard and finishes with RESULT_OK. No leaves the screen open, and onCreateOptionsMenu
     * hides the delete entry for unsaved expenses.
     */
    void askDelete() {
        // Avisamos al usuario de que va a eliminar el gasto
        MessageDialog confirmDialog = MessageDialog.newInstance(getString(R.string.dialog_gasto_eliminar_titulo),getString(R.string.dialog_gasto_eliminar_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_gasto_eliminar");
        confirmDialog.setListener(new MessageDialog.ButtonListener() {
            @Override
            public void onNeutral(String dialogTag, Bundle callbackData) { }

            @Override
            public void onPositive(String dialogTag, Bundle callbackData) {
                // Delete entity
                if (gasto != null) {
                    repository.open();
                    repository.deleteExpense(gasto.getType(), gasto.getStatus(), gasto.getOrder());
                    repository.close();
                    // Hide keyboard
                    LocaleUtils.hideKeyboard(ActGasto.this);
                    finishWithResult(Activity.RESULT_OK);
                }
            }

            @Override
            public void onNegative(String dialogTag, Bundle callbackData) { }
        });
        confirmDialog.show(getSupportFragmentManager(), "dialog_gasto_eliminar");
    }

    /**
     * Shared by the create button and the save menu action. With a type key and a non-empty note
     * it offers save-and-finish (positive, saveGasto(true)), plain save (neutral,
     * saveGasto(false)) or cancel; otherwise it reports the missing field, checking the type
     * first.
     */
    public void askSave() {
        String note = detalleInput.getText().toString();
        if (gasto.getKey() != null) {
            if (!note.isEmpty()) {
                MessageDialog confirmDialog = MessageDialog.newInstance(getString(R.string.dialog_gasto_guardar_titulo), getString(R.string.dialog_gasto_guardar_mensaje), getString(R.string.boton_guardar_finalizar), getString(R.string.boton_cancelar), getString(R.string.boton_guardar), null, "dialog_gasto_guardar");
                confirmDialog.setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onNeutral(String dialogTag, Bundle callbackData) {
                        saveGasto(false);
                    }

                    @Override
                    public void onPositive(String dialogTag, Bundle callbackData) {
                        saveGasto(true);
                    }

                    @Override
                    public void onNegative(String dialogTag, Bundle callbackData) { }
                });
                confirmDialog.show(getSupportFragmentManager(), "dialog_gasto_guardar");
            }
            else {
                MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(getString(R.string.titulo_activity_gasto_nuevo), getString(R.string.toast_gasto_falta_detalle), getString(R.string.boton_aceptar));
                messageDialogFragment.show(getSupportFragmentManager(), "dialog_falta_detalle");
            }
        }
        else {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(getString(R.string.titulo_activity_gasto_nuevo), getString(R.string.toast_gasto_falta_tipo), getString(R.string.boton_aceptar));
            messageDialogFragment.show(getSupportFragmentManager(), "dialog_falta_tipo");
        }
    }

    // Radio list selection dialog listener
    @Override
    public void onSelected(String dialogTag, String key, String callbackData) {
        // Only the type dialog's tag is handled. The key is a type code, resolved back to an
        // ExpenseType before use, and an unknown code leaves gasto and the label unchanged.
        if (dialogTag.equals("dialog_gasto_tipo")) {
            // Find entity
            repository.open();
            ExpenseType entity = repository.findExpenseType(key);
            repository.close();
            // Display entity
            if (entity != null) {
                // tipoText is assigned in initViews only for the TAG_PANTALLA_GRA layout.
                tipoText.setText(entity.getDescription());
                gasto.setKey(entity.getCode());
            }
        }
    }

    @Override
    public void onCancelled(String dialogTag) {

    }

    /**
     * Repository and settings are obtained before any expense lookup, and initViews runs last
     * because it reads gasto, repository and settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gasto);
        repository = DatabaseFacade.getInstance(this);
        settings = AppSettings.getInstance(this);

        // On recreation the expense is reloaded by the three numbers saved in onSaveInstanceState,
        // and fechaSet is restored. When no record comes back, a fresh expense is built as for
        // gasto_crear, so values that were entered but not saved, such as the amount, start over.
        if (savedInstanceState != null) {
            // Restore previous information
            int year = savedInstanceState.getInt("gasto_ejercicio", 0);
            int channel = savedInstanceState.getInt("gasto_canal", 0);
            int number = savedInstanceState.getInt("gasto_autonum", 0);
            fechaSet = savedInstanceState.getBoolean("fecha_setted", false);

            // Load expense
            repository.open();
            gasto = repository.getExpense(year, channel, number);
            repository.close();
            if (gasto == null) {
                final Calendar fechaHora = Calendar.getInstance();
                gasto = new Expense(fechaHora.get(Calendar.YEAR), settings.getDeviceChannel(), 0, fechaHora.getTimeInMillis(), settings.getRepresentative1(), settings.getWorker1(), null, null, 0.0, 0);
                if (settings.isRoutesMode()) {
                    gasto.setRange(settings.getPeriodFiscalYear(), settings.getPeriodNumber());
                }
            }
        }
        else {
            // Obtain arguments
            Intent intent = getIntent();
            // The gasto_accion extra chooses the mode: gasto_consultar loads a stored expense by
            // its three key extras, and gasto_crear builds a new one.
            if (intent != null) {
                String action = intent.getStringExtra("gasto_accion");
                if (action != null) {
                    if (!action.equals("gasto_crear")) {
                        // Consultar gasto
                        if (action.equals("gasto_consultar")) {
                            int year = intent.getIntExtra("gasto_ejercicio", 0);
                            int channel = intent.getIntExtra("gasto_canal", 0);
                            int number = intent.getIntExtra("gasto_autonum", 0);
                            repository.open();
                            gasto = repository.getExpense(year, channel, number);
                            repository.close();
                        }
                    }
                    else {
                        final Calendar fechaHora = Calendar.getInstance();
                        // The new expense is built from the current calendar year and time plus
                        // the device channel and worker settings, with a 0.0 amount.
                        gasto = new Expense(fechaHora.get(Calendar.YEAR), settings.getDeviceChannel(), 0, fechaHora.getTimeInMillis(), settings.getRepresentative1(), settings.getWorker1(), null, null, 0.0, 0);
                        if (settings.isRoutesMode()) {
                            gasto.setRange(settings.getPeriodFiscalYear(), settings.getPeriodNumber());
                        }
                    }
                }
            }
        }

        // Generate interface
        initViews();
    }

    /**
     * Save and delete are both hidden for a stored expense whose isActive is true. Delete is
     * hidden for an unsaved or missing expense, which has no stored record to delete.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gasto, menu);
        MenuItem itemActionGuardar = menu.findItem(R.id.opc_gasto_guardar);
        MenuItem itemActionEliminar = menu.findItem(R.id.opc_gasto_eliminar);
        
        // Show actions depending of selection
        if (gasto != null) {
            if (gasto.getOrder() != 0) {
                // Check the order mode
                if (gasto.isActive()) {
                    itemActionGuardar.setVisible(false);
                    itemActionEliminar.setVisible(false);
                }
            }
            else {
                itemActionEliminar.setVisible(false);
            }
        }
        else {
            itemActionEliminar.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow is handled exactly like back, so it also finishes with RESULT_CANCELED.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.opc_gasto_guardar) {
            askSave();
            return true;
        }
        else if (id == R.id.opc_gasto_eliminar) {
            askDelete();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a new expense has a receiver. Unregistering is wrapped because it throws when a
        // date or time pick has already removed the receiver.
        if (timeTickReceiver != null) {
            // Stop receiving the time_tick broadcast system
            try {
                unregisterReceiver(timeTickReceiver);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listen for tick events
        if (gasto == null || gasto.getOrder() == 0) {
            // Ticks resume only for a new or missing expense whose date has not been picked, so a
            // picked date is never overwritten by the clock.
            if (timeTickReceiver != null && !fechaSet) {
                registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The expense's three key numbers are saved under the keys onCreate reads back, with 0
        // stored for each when there is no expense.
        outState.putInt("gasto_ejercicio", gasto != null ? gasto.getType() : 0);
        outState.putInt("gasto_canal", gasto != null ? gasto.getStatus() : 0);
        outState.putInt("gasto_autonum", gasto != null ? gasto.getOrder() : 0);
        outState.putBoolean("fecha_setted", fechaSet);
    }

    // Private class to manage the list of expandable menu options
    private class TypeAdapter extends BaseExpandableListAdapter {
        // Context passed from the activity
        private final Context context;
        // Data of the list
        private final List<ExpenseType> types;
        /**
         * Title text of the single group.
         */
        private final String groupTitle;
        /**
         * Description (not code) of the chosen type. It is matched against child descriptions to
         * place the check icon and is shown in the group row once set.
         */
        private String selectedType;

        TypeAdapter(Context context, String groupTitle, List<ExpenseType> typeList) {
            this.context = context;
            this.types = typeList;
            this.groupTitle = groupTitle;
        }

        /**
         * Used for a stored expense, which passes the description of its type.
         */
        void setSelectedType(String selectedType) {
            this.selectedType = selectedType;
        }

        /**
         * pos is a child position, and it indexes types directly because there is only one group.
         */
        void selectAt(int pos) {
            // Find selected type
            ExpenseType selectedItem = types.get(pos);
            if (selectedItem != null) {
                selectedType = selectedItem.getDescription();
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // groupPosition is ignored: every group would list all types, and getGroupCount
            // returns 1.
            return types.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses convertView when one is given and marks the row whose description equals
         * selectedType.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Obtain data at childPosition
            final ExpenseType type = (ExpenseType) getChild(groupPosition, childPosition);

            // Set child listHeader data
            if (type != null) {
                final String childText = type.getDescription();
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.list_expandable_item, parent, false);
                }
                TextView textView = (TextView) convertView.findViewById(R.id.tvListItem);
                textView.setText(childText);

                ImageView img = (ImageView) convertView.findViewById(R.id.imgListItem);
                if (childText.equals(selectedType)) {
                    img.setVisibility(View.VISIBLE);
                }
                else {
                    img.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return types.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitle;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String title = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.list_expandable_group, parent, false);
            }
            // Set list listHeader title
            TextView textView = (TextView) convertView.findViewById(R.id.tvExpandableGroupTitle);
            textView.setText(title);
            // The title color follows gasto's state with the same mapping as applyStateTheme: 1
            // and 2 use their toolbar colors, and anything else uses colorPrimary.
            if (gasto != null) {
                // Set the title color by state
                switch (gasto.getState()) {
                    default:
                        LocaleUtils.setTextColorRes(textView, R.color.colorPrimary);
                        break;
                    case 1:
                        LocaleUtils.setTextColorRes(textView, R.color.documento_enviado_toolbar);
                        break;
                    case 2:
                        LocaleUtils.setTextColorRes(textView, R.color.documento_finalizado_toolbar);
                        break;
                }
            }

            // If there is a selected type display selected title, otherwise display no available
            TextView selectedTypeTitle = (TextView) convertView.findViewById(R.id.tvExpandableGroupTitleSelected);
            ImageView chillIndicator = (ImageView) convertView.findViewById(R.id.imgExpandableGroupChillIndicator);
            TextView noTypesAvailable = (TextView) convertView.findViewById(R.id.tvExpandableGroupNoDisponible);
            // A chosen type replaces the expand indicator with its description. With none chosen
            // the indicator shows expand-less or expand-more, and with an empty type list a
            // not-available label is shown instead.
            if (selectedType != null) {
                selectedTypeTitle.setText(selectedType);
                selectedTypeTitle.setVisibility(View.VISIBLE);
                chillIndicator.setVisibility(View.GONE);
            }
            else {
                selectedTypeTitle.setVisibility(View.GONE);
                // Hide no types available if there are types available
                if (types.size() > 0) {
                    noTypesAvailable.setVisibility(View.GONE);
                    chillIndicator.setVisibility(View.VISIBLE);
                    // Change the icon of the indicator
                    if (isExpanded) {
                        chillIndicator.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_expand_less));
                    }
                    else {
                        chillIndicator.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_expand_more));
                    }
                }
                else {
                    chillIndicator.setVisibility(View.GONE);
                    noTypesAvailable.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            // Exactly one group holds all types; onChildClick's collapseGroup(0) and
            // resizeListHeight's divider count depend on that.
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are only positions, so they are not stable across data changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
