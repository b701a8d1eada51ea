/*
 * Shows and edits the work report for one service, identified by the integer passed as
 * key_servicio_autonum. It then saves the report and opens the summary screen. onCreate restores
 * the report from saved state or builds it from the intent. bindViews then calls refreshParte,
 * which picks default tax, payment and collection values and calls refreshTotals to compute and
 * show the amounts. Click handlers open dialogs for tax rate, collected amount, collection mode
 * and notes; results come back through onSelected or through inline listeners that change the
 * shared parte object. The isModificado flag stops refreshParte from re-applying default tax and
 * record data once the user or the collected-amount setting has changed the report, including
 * after the activity is recreated. The database handle is opened just before each group of queries
 * and closed after it.
 */
package es.brasalor.mobile.features.work.ui;

import app.dialog.PaymentResultDialog;
import app.dialog.RadioSelectionDialog;
import app.dialog.AmountDialog;
import app.dialog.EditTextDialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActPasarelaPago;

import app.document.model.TaxRate;
import app.document.model.PaymentMethod;
import app.log.LogReporter;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;
import app.clients.Client;
import app.printer2.CollectionType;
import app.jobs.Order;
import app.jobs.Service;
import app.jobs.ServiceReport;
import app.work.task.TablaDesgloseTask;
import app.database.DatabaseFacade;
import app.prefs.AppSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the click listener for the views wired in bindViews. It also receives the results of
 * both radio dialogs, which onSelected tells apart by the tag given when each dialog was created.
 */
public class ActServicioParte extends AppCompatActivity implements
        View.OnClickListener, RadioSelectionDialog.RadioListener
{
    /**
     * Shared database handle. Each block opens it before its queries and closes it afterwards, so
     * calls made in between assume it is open.
     */
    private DatabaseFacade db;
    private AppSettings session;

    /**
     * The report being edited. It is written to the saved state as a Parcelable and read back in
     * onCreate.
     */
    private ServiceReport parte;
    /**
     * Number of decimals used for every amount shown. refreshParte sets it only when the report
     * has a client record; otherwise it keeps the default 0.
     */
    private int decimales;
    /**
     * Service number from the intent extra (0 when missing). It builds the ServiceReport and is
     * passed to applyRates when the tax changes.
     */
    private int autonumServicio;

    private View lytFormaPago;
    private View lytDesglose;

    private TextView tvBaseImponible, tvImpuestoLabel, tvImpuestoTotal;
    private TextView tvTotalFinal, tvTotalBrutoTrabajos, tvTotalBrutoMateriales;
    private TextView tvTotalBruto, tvFormaPagoLabel;
    private TableLayout tblDesglose;
    private ImageView imgEditFormaPago;
    private TextView etTotalCobrado, tvFormaCobro, tvObservaciones;
    private View lytFormaCobro;
    private ImageView imgEditFormaCobro;
    private ImageView ivPayBbva;

    /**
     * Once true, refreshParte skips the default tax choice and the loadRecord call, so later
     * refreshes keep the user's choices; it survives recreation through the saved state.
     */
    private boolean isModificado = false;
    /**
     * Whether the summary shows the report as valued. It starts from the "si" setting on first
     * creation, follows the switch, and is passed to the summary screen.
     */
    private boolean isValorado = true;
    private ActivityResultLauncher<Intent> paymentLauncher;

    /**
     * Tax rate read in refreshParte. The tax dialog in onClick offers it as the first option.
     */
    private TaxRate impuesto;
    /**
     * Payment method of the report, which may be null. onSelected reuses it when a non-exempt tax
     * is chosen.
     */
    private PaymentMethod formaPago;
    /**
     * Service the report belongs to. It stays null when there is no intent; refreshParte and the
     * save button check for that.
     */
    private Service servicio;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The database and settings instances are taken before anything else, because both
        // branches below and bindViews use them.
        super.onCreate(savedInstanceState);
        db = DatabaseFacade.getInstance(this);
        session = AppSettings.getInstance(this);

        // When ScreenTools reports size class 21, the screen is locked to portrait, turned by the
        // sensor.
        if (ScreenTools.getScreenSizeClass(this) == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_servicio_parte);

        //INICIALIZAR LAS VARIABLES
        if (savedInstanceState != null) {
            // The saved-state keys read here must match the ones written in onSaveInstanceState.
            parte = savedInstanceState.getParcelable("save_servicio_parte");
            isModificado = savedInstanceState.getBoolean("save_is_modificado");
            autonumServicio = savedInstanceState.getInt("save_autonum_servicio");
            isValorado = savedInstanceState.getBoolean("save_is_valorado");

            // When the bundle holds no report, a fresh one is built from the saved service number,
            // so later code can rely on parte being set.
            if (parte == null)
                parte = new ServiceReport(autonumServicio);

            db.open();
            // The service is not part of the saved state, so it is loaded again from the database
            // after recreation.
            servicio = parte.getSection(db);
            db.close();
        } else {
            if (getIntent() != null) {
                // A missing extra gives 0, and the report is then built for service 0.
                autonumServicio = getIntent().getIntExtra("key_servicio_autonum", 0);
                parte = new ServiceReport(autonumServicio);

                db.open();
                servicio = parte.getSection(db);
                db.close();
            }

            // This runs only on first creation; after recreation the saved switch value wins over
            // the setting.
            isValorado = session.getPartsValued().equals("si");
        }

        // bindViews must run after parte is set, because it calls refreshParte or closes the
        // screen when parte is null.
        bindViews();
        // registerForActivityResult has to be called before the activity is started, so it is done
        // here in onCreate.
        registerPaymentLauncher();

        //---- TOOLBAR SUPERIOR --------------------------------
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);//Creamos un toolbar y la definimos como action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {//Si toolbar es soportada por ActionBar
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Finds the views and wires the fixed click targets. The collection-mode row is wired later,
     * only when a mode can be chosen. Then it fills the screen, or cancels when there is no
     * report.
     */
    private void bindViews()
    {
        tvTotalBrutoTrabajos = findViewById(R.id.tvParteTotalBrutoTrabajos);
        tvTotalBrutoMateriales = findViewById(R.id.tvParteTotalBrutoMateriales);
        tvTotalBruto = findViewById(R.id.tvParteTotalBruto);
        tvBaseImponible = findViewById(R.id.tvParteBaseImponible);
        tvImpuestoLabel = findViewById(R.id.tvParteImpuestoLabel);
        tvFormaPagoLabel = findViewById(R.id.tvParteFormaPagoLabel);
        tvImpuestoTotal = findViewById(R.id.tvParteImpuestoTotal);
        tvTotalFinal = findViewById(R.id.tvParteTotalFinal);
        lytDesglose = findViewById(R.id.lytParteDesglose);
        lytFormaPago = findViewById(R.id.lytParteFormaPago);
        View lytImpuesto = findViewById(R.id.lytParteImpuesto);
        imgEditFormaPago = findViewById(R.id.imgEditFormaPago);
        tblDesglose = findViewById(R.id.tblDesgloseImpuestos);
        etTotalCobrado = findViewById(R.id.etParteTotalCobrado);
        lytFormaCobro = findViewById(R.id.lytParteFormaCobro);
        tvFormaCobro = findViewById(R.id.tvParteFormaCobro);
        imgEditFormaCobro = findViewById(R.id.imgParteEditFormaCobro);
        View lytImporteCobro = findViewById(R.id.lytParteImporteCobrado);
        Button btAceptar = findViewById(R.id.bt_parte);
        tvObservaciones = findViewById(R.id.tvParteObservaciones);
        ivPayBbva = findViewById(R.id.ivPayBbva);

        lytImpuesto.setOnClickListener(this);
        tvObservaciones.setOnClickListener(this);
        ivPayBbva.setOnClickListener(this);
        lytImporteCobro.setOnClickListener(this);
        btAceptar.setOnClickListener(this);

        if (parte != null)
            refreshParte();
        else {
            Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
            // Without a report nothing can be shown, so the screen returns RESULT_CANCELED to its
            // caller.
            finishWithResult(RESULT_CANCELED);
        }
    }

    /**
     * Returns the given result code with an empty intent, closes the screen and plays the
     * slide-right transition.
     */
    private void finishWithResult(int resultCode)
    {
        setResult(resultCode, new Intent());
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Fills the screen from the report: start time, default tax rate, decimals, tax and payment
     * labels, totals, tax breakdown, notes, the collected amount and collection mode, and the
     * valued switch. The database stays open from the start to the final close.
     */
    private void refreshParte()
    {
        imgEditFormaPago.setVisibility(View.GONE);

        // A new report gets the current time as its start, so it has a start time before totals
        // are computed.
        if (parte.getStartCalendar() == null) {
            Calendar ahora = Calendar.getInstance();
            parte.setStartMillis(ahora.getTimeInMillis());
        }

        db.open();
        // The report's client record. When it is null, the tax defaults and the decimals are
        // skipped and only the fallback below applies.
        Client doc = parte.getRecord(db);

        if (doc != null) {
            if (!isModificado) {
                if (servicio != null) {
                    Order orden = servicio.loadOrder(db);
                    if (orden != null) {
                        // An order whose department id is not 1 sets the report type to that id
                        // and makes the tax exempt. Department 1, or no order at all, uses the
                        // client's exemption rate.
                        if (orden.getDepartmentId() != 1) {
                            parte.setType(orden.getDepartmentId());
                            //aplicamos impuestos exentos
                            parte.setTaxRate(TaxRate.exempt());
                        } else //aplicamos impuestos por defecto
                            parte.setTaxRate(doc.getExemption(db));
                    } else //aplicamos impuestos por defecto
                        parte.setTaxRate(doc.getExemption(db));
                }

                // Loads the client's data into the report, only on the first pass before
                // isModificado is set.
                parte.loadRecord(db, doc.getId());

            }
            decimales = parte.getDecimals(db);
        }

        TaxRate impuestos = parte.getTaxRate(db);
        // When the report still has no rate, it falls back to the exempt rate and stores it, so
        // the label and the breakdown check below never get a null rate.
        if (impuestos == null) {
            impuestos = TaxRate.exempt();
            parte.setTaxRate(impuestos);
        }

        impuesto = parte.getTaxRate(db);
        // Builds the tax label from the rate code and its min and max grades, each with two
        // decimals.
        String impuestoString = String.format(getString(R.string.spinner_item_impuesto),
                impuestos.getCode(),
                NumberFormatter.formatFloatDecimal(impuestos.getMinGrade(), 2, true),
                NumberFormatter.formatFloatDecimal(impuestos.getMaxGrade(), 2, true));

        tvImpuestoLabel.setText(String.format(getString(R.string.format_documento_impuesto_tipo),
                impuestoString));

        formaPago = parte.getInterval(db);
        // When there is no payment method, the label keeps its layout text.
        if (formaPago != null) {
            tvFormaPagoLabel.setText(String.format(getString(R.string.format_documento_forma_pago),
                    formaPago.getLabel()));
        }

        // Totals must be computed before the breakdown check, which reads the final total set by
        // computeTotals.
        refreshTotals();

        //Si hay desglose de impuestos los mostramos
        if (session.isVatPerArticle()
                && (impuestos.getMinGrade() > 0 || impuestos.getMaxGrade() > 0)
                && parte.getFinalTotal() > BigDecimal.ZERO.doubleValue()) {
            // The breakdown shows only with VAT per article, a rate with a grade above zero and a
            // positive final total. For example, an exempt rate with grades 0 and 0 hides it.
            lytDesglose.setVisibility(View.VISIBLE);
            // Old rows are removed before the task fills the table again, so a second refresh does
            // not leave rows from the first.
            tblDesglose.removeAllViews();
            new TablaDesgloseTask(null, tblDesglose, parte, false).execute();
        } else
            lytDesglose.setVisibility(View.GONE);

        // With no note, the field shows a hint instead of text.
        if (parte.getNote() != null)
            tvObservaciones.setText(parte.getNote());
        else
            tvObservaciones.setHint(getString(R.string.hint_observacion));

        // With this setting, the collected amount always equals the final total and the end time
        // is set to now. The second setFixedAmount stores the converted value, which is the value
        // the field shows.
        if (session.isPartAmountCollected()) {
            BigDecimal amount = NumberFormatter.doubleToBigDecimal(parte.getFinalTotal());
            parte.setFixedAmount(parte.getFinalTotal());
            parte.setEndMillis(Calendar.getInstance().getTimeInMillis());
            etTotalCobrado.setText(String.format(getString(R.string.format_importe_euros_sep),
                    NumberFormatter.formatDecimal(amount, decimales, false)));

            parte.setFixedAmount(amount.doubleValue());

            // A non-zero amount needs a collection mode. The first listed mode is the default,
            // unless the report already has a code other than '*', which is looked up instead. A
            // zero amount has no collection mode, so the row is disabled and the code becomes '*'.
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                //Reactivamos el click sobre la forma de cobro
                db.open();
                List<CollectionType> tiposProductos = db.listPoints();
                db.close();
                if (tiposProductos.size() > 0) {
                    imgEditFormaCobro.setVisibility(View.VISIBLE);
                    //establecemos el primer tipo de punto disponible por defecto
                    CollectionType puntoInfo = tiposProductos.get(0);
                    // '*' is the code this screen uses for "no collection mode".
                    if (parte.getTypeCode() != '*') {//comprobamos si hay un tipo de punto dado
                        db.open();
                        puntoInfo = parte.getTypeInfo(db);
                        db.close();
                    }

                    tvFormaCobro.setText(puntoInfo.getPattern());
                    // The start char of the chosen mode is stored as the report's collection code,
                    // so later lookups find the same mode.
                    parte.setTypeCode(puntoInfo.getStartChar());

                    lytFormaCobro.setOnClickListener(this);
                }
            } else {
                //Desactivamos el click sobre la forma de cobro al cobrar importe cero
                imgEditFormaCobro.setVisibility(View.GONE);

                lytFormaCobro.setOnClickListener(null);
                tvFormaCobro.setText(getString(R.string.tvGastoTipoNoDisponible));
                //le asignamos un char especial
                parte.setTypeCode('*');
            }
            // Marks the report as changed, so later refreshes keep the collected amount and tax
            // choices.
            isModificado = true;
        }

        SwitchCompat cbValorado = findViewById(R.id.cbParteValorado);
        // The listener is set before setChecked, so setting the initial state also passes through
        // it and leaves isValorado unchanged.
        cbValorado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                isValorado = isChecked;
            }
        });
        cbValorado.setChecked(isValorado);
        db.close();
    }

    /**
     * Recomputes the report totals for its part index, decimals and VAT-per-article setting, then
     * writes each amount into its text view. It also restores the collection-mode row from the
     * stored code.
     */
    private void refreshTotals()
    {
        parte.computeTotals(parte.getPartIndex(), decimales, session.isVatPerArticle(), db);

        tvBaseImponible.setText(
                String.format(getString(R.string.format_importe_euros_sep),
                        NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getNetTotal()), decimales, false)
                )
        );

        // The tax total is the IVA amount plus the RE amount. For example, 21.00 and 5.20 show as
        // 26.20.
        double iva = 0;
        iva = parte.getIvaAmount() +
                parte.getReAmount();

        tvImpuestoTotal.setText(
                String.format(getString(R.string.format_importe_euros_sep),
                        NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(iva), decimales, false)
                )
        );

        tvTotalFinal.setText(
                String.format(getString(R.string.format_importe_euros_sep),
                        NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getFinalTotal()), decimales, false)
                )
        );

        // Each double goes through Double.toString before becoming a BigDecimal, so 12.3 is
        // formatted from the text "12.3" and not from its binary expansion. The materials line
        // uses getServicesTotal and the overall gross line uses getGrossTotal.
        String bdMaterial = NumberFormatter.formatDecimal(
                NumberFormatter.stringToBigDecimal(Double.toString(parte.getServicesTotal())),
                decimales, false);
        String bdServicios = NumberFormatter.formatDecimal(
                NumberFormatter.stringToBigDecimal(Double.toString(parte.getGrossTotal())),
                decimales, false);
        String bdTrabajo;

        // With no service (or no flagged task) and a products total of exactly 0.0, the work line
        // shows zero and the stored total is set to zero. Otherwise it shows the products total.
        if ((servicio == null || !servicio.hasFlaggedTask(db)) && parte.getProductsTotal() == BigDecimal.ZERO.doubleValue()) {
            tvTotalBrutoTrabajos.setText(
                    String.format(getString(R.string.tvParteImporteTotalBruto),
                            NumberFormatter.formatDecimal(
                                    BigDecimal.ZERO,
                                    decimales, false))
            );

            parte.setProductsTotal(BigDecimal.ZERO.doubleValue());
        } else {
            bdTrabajo = NumberFormatter.formatDecimal(
                    NumberFormatter.stringToBigDecimal(Double.toString(parte.getProductsTotal())),
                    decimales, false);

            tvTotalBrutoTrabajos.setText(
                    String.format(getString(R.string.tvParteImporteTotalBruto), bdTrabajo));
        }

        tvTotalBrutoMateriales.setText(String.format(getString(R.string.tvParteImporteTotalBruto), bdMaterial));
        tvTotalBruto.setText(String.format(getString(R.string.tvParteImporteTotalBruto), bdServicios));
        // The collected field is always refreshed from the stored amount, whatever value an
        // earlier block displayed.
        etTotalCobrado.setText(String.format(getString(R.string.format_importe_euros_sep),
                NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getFixedAmount()), decimales, false)));
        //Buscamos el tipo de formato usado para rellenar el cuadro
        db.open();
        // When the stored code matches a collection mode, its pattern is shown and the row becomes
        // editable. When there is no match, for example with '*', the row keeps its current state.
        CollectionType puntoInfo = db.findCode(parte.getTypeCode());
        if (puntoInfo != null) {
            tvFormaCobro.setText(puntoInfo.getPattern());
            parte.setTypeCode(puntoInfo.getStartChar());

            imgEditFormaCobro.setVisibility(View.VISIBLE);
            lytFormaCobro.setOnClickListener(this);

        }
        db.close();
    }

    /**
     * Registers the callback for the payment gateway. It ignores the returned ActivityResult and
     * reads the status that the settings hold. "OK" shows the processed dialog and "KO" the error
     * dialog; any other status shows nothing.
     */
    private void registerPaymentLauncher()
    {
        paymentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            String statusCode = session.getPaymentStatus();
            switch (statusCode) {
                case "OK":
                    LogReporter.logInfo("pagoBBVA", "El pago se ha realizado correctamente: " + statusCode);
                    Dialog dialogCheck = new PaymentResultDialog(ActServicioParte.this, "pago_procesado");
                    // Eliminar el fondo predeterminado
                    if (dialogCheck.getWindow() != null)
                        dialogCheck.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // When the success dialog is dismissed, the status and preferences are cleared
                    // once more, after the clearing done at the end of the callback.
                    dialogCheck.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            session.setPaymentStatus(null);
                            session.resetPreferences();
                        }
                    });
                    dialogCheck.show();
                    break;
                case "KO":
                    LogReporter.logInfo("pagoBBVA", "No se ha podido realizar el pago: " + statusCode);
                    Dialog dialogError = new PaymentResultDialog(ActServicioParte.this, "error_procesar_pago");
                    // Eliminar el fondo predeterminado
                    if (dialogError.getWindow() != null)
                        dialogError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The error dialog has no dismiss listener; the clearing after the switch
                    // covers it.
                    dialogError.show();
                    break;
            }
            // Clearing the status after each result stops a later return from the gateway from
            // showing this result again.
            session.setPaymentStatus(null);
            session.resetPreferences();
        });
    }

    /**
     * Handles the radio dialogs. The tax dialog changes the rate, payment method and totals. The
     * collection dialog changes the collection mode and the payment icon.
     */
    @Override
    public void onSelected(String tag, String result, String option)
    {
        if (tag.equals("dialog_seleccionar_impuesto")) {
            db.open();

            TaxRate imp;
            // "EXENTO" sets report type 2 and uses the exempt rate. Any other code is looked up by
            // name, shows the payment section and sets type 1.
            if (result.equals("EXENTO")) {
                imp = TaxRate.exempt();
                parte.setType(2);
                //ponemos el tipo de pago por defecto... si existe
                int paymentMethodDefaultExcempt = session.getPaymentMethodExempt();
                // 0 means no default payment method is set for exempt reports. The stored id is
                // used only if it still exists in the database.
                if (paymentMethodDefaultExcempt != 0) {
                    boolean scheduledExists = db.existsPaymentMethod(paymentMethodDefaultExcempt);
                    if (scheduledExists) {
                        PaymentMethod paymentInfo = db.findSchedule(paymentMethodDefaultExcempt);
                        parte.setSourceId(paymentInfo.getCode());
                        tvFormaPagoLabel.setText(String.format(getString(R.string.format_documento_forma_pago), paymentInfo.getLabel()));

                        //Si esta marcado no permitir editar la forma de pago
                        if (session.isPermBlockPaymentMethod())
                            imgEditFormaPago.setVisibility(View.GONE);
                    }
                }
            } else {
                // result is the rate code placed in the radios list by onClick, and it is looked
                // up by that name.
                imp = db.findByName(result);

                //mostramos formas de pago
                lytFormaPago.setVisibility(View.VISIBLE);

                // formaPago comes from refreshParte and may be null when the part has no interval.
                if (formaPago != null) {
                    parte.setSourceId(formaPago.getCode());
                    tvFormaPagoLabel.setText(String.format(getString(R.string.format_documento_forma_pago),
                            formaPago.getLabel()));
                }
                parte.setType(1);

                //Si esta marcado no permitir editar la forma de pago
                if (session.isPermBlockPaymentMethod())
                    imgEditFormaPago.setVisibility(View.GONE);
            }

            String impuestoString = String.format(getString(R.string.spinner_item_impuesto),
                    imp.getCode(),
                    NumberFormatter.formatFloatDecimal(imp.getMinGrade(), 2, true),
                    NumberFormatter.formatFloatDecimal(imp.getMaxGrade(), 2, true));

            tvImpuestoLabel.setText(String.format(getString(R.string.format_documento_impuesto_tipo),
                    impuestoString));

            // The code and both grades are copied into the report before applyRates, which applies
            // the rate to the service's lines before the totals are recomputed.
            parte.setTaxCode(imp.getCode());
            parte.setIvaPercent(imp.getMinGrade());
            parte.setRePercent(imp.getMaxGrade());

            parte.applyRates(autonumServicio, imp, session.isVatPerArticle(), db);

            //Actualizamos los totales del documento
            refreshTotals();

            // The breakdown visibility changes only with VAT per article; otherwise it stays as it
            // was.
            db.open();
            //Si hay desglose de impuestos los mostramos
            if (session.isVatPerArticle()) {
                if ((imp.getMinGrade() > 0 || imp.getMaxGrade() > 0)
                        && parte.getFinalTotal() > BigDecimal.ZERO.doubleValue()) {
                    tblDesglose.removeAllViews();
                    new TablaDesgloseTask(null, tblDesglose, parte, false).execute();
                    lytDesglose.setVisibility(View.VISIBLE);
                } else
                    lytDesglose.setVisibility(View.GONE);
            }

            db.close();
            isModificado = true;

            // The new rate may change the final total, so with this setting the collected amount
            // and collection mode are worked out again, the same way as in refreshParte.
            if (session.isPartAmountCollected()) {
                BigDecimal amount = NumberFormatter.doubleToBigDecimal(parte.getFinalTotal());
                parte.setFixedAmount(parte.getFinalTotal());
                parte.setEndMillis(Calendar.getInstance().getTimeInMillis());
                etTotalCobrado.setText(String.format(getString(R.string.format_importe_euros_sep),
                        NumberFormatter.formatDecimal(amount, decimales, false)));

                parte.setFixedAmount(amount.doubleValue());

                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    //Reactivamos el click sobre la forma de cobro
                    db.open();
                    List<CollectionType> tiposProductos = db.listPoints();
                    db.close();
                    if (tiposProductos.size() > 0) {
                        imgEditFormaCobro.setVisibility(View.VISIBLE);
                        //establecemos el primer tipo de punto disponible por defecto
                        CollectionType puntoInfo = tiposProductos.get(0);
                        if (parte.getTypeCode() != '*') {//comprobamos si hay un tipo de punto dado
                            db.open();
                            puntoInfo = parte.getTypeInfo(db);
                            db.close();
                        }

                        tvFormaCobro.setText(puntoInfo.getPattern());
                        parte.setTypeCode(puntoInfo.getStartChar());

                        lytFormaCobro.setOnClickListener(this);

                    }
                } else {
                    //Desactivamos el click sobre la forma de cobro al cobrar importe cero
                    imgEditFormaCobro.setVisibility(View.GONE);

                    lytFormaCobro.setOnClickListener(null);
                    tvFormaCobro.setText(getString(R.string.tvGastoTipoNoDisponible));
                    //le asignamos un char especial
                    parte.setTypeCode('*');
                }
                isModificado = true;
            }
        } else if (tag.equals("dialog_forma_cobro")) {
            //Actualizar el tipo de parte
            db.open();
            // Each radio code is a one-char string built from a mode's start char in onClick, so
            // its first char is the code.
            char tipoParte = result.charAt(0);
            CollectionType puntoInfo = db.findCode(tipoParte);

            if (puntoInfo != null) {
                tvFormaCobro.setText(puntoInfo.getPattern());
                parte.setTypeCode(puntoInfo.getStartChar());

                // The card-payment icon is shown only when the chosen code is not '*' and equals
                // the card-terminal payment type.
                if (puntoInfo.getStartChar() != '*'
                        && puntoInfo.getStartChar() == session.getPaymentTerminalType())
                    ivPayBbva.setVisibility(View.VISIBLE);
                else
                    ivPayBbva.setVisibility(View.GONE);
            }
            db.close();
            // Marks the report as changed, so a later refreshParte keeps the chosen mode.
            isModificado = true;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Going back closes without saving and returns RESULT_CANCELED.
        finishWithResult(RESULT_CANCELED);
    }

    /**
     * Routes each click by view id: tax dialog, collected-amount dialog, save and continue,
     * collection-mode dialog, payment gateway, or notes dialog.
     */
    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.lytParteImpuesto) {
            db.open();

            // Offers two options: the current rate plus the exempt rate. When the current rate is
            // "EXENTO", the client's exemption rate is offered instead, or nothing extra when the
            // report has no client.
            List<TaxRate> listaImp = new ArrayList<>();
            listaImp.add(impuesto);

            //Si es exento
            if (impuesto.getCode().equals("EXENTO")) {
                Client doc = parte.getRecord(db);
                if (doc != null) {
                    listaImp.add(doc.getExemption(db));
                }
            } else
                listaImp.add(TaxRate.exempt());
            db.close();

            if (listaImp.size() > 0) {
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<String> radios = new ArrayList<>();

                for (int i = 0; i < listaImp.size(); i++) {
                    TaxRate imp = listaImp.get(i);
                    String impuestoString = String.format(getString(R.string.spinner_item_impuesto),
                            imp.getCode(),
                            NumberFormatter.formatFloatDecimal(imp.getMinGrade(), 2, true),
                            NumberFormatter.formatFloatDecimal(imp.getMaxGrade(), 2, true));

                    labels.add(impuestoString);
                    radios.add(imp.getCode());
                }

                // The report's own tax code is selected if it has one; otherwise the first option,
                // the current rate, is selected.
                String radioDefault = radios.get(0);

                if (parte.getTaxCode() != null)
                    radioDefault = parte.getTaxCode();

                LocaleUtils.applyLocale(this);
                RadioSelectionDialog.newInstance(
                        getString(R.string.label_tipo_iva),
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        "dialog_seleccionar_impuesto",
                        labels,
                        radios,
                        radioDefault,
                        null
                ).show(getSupportFragmentManager(), "dialog_seleccionar_impuesto");
            }

        } else if (id == R.id.lytParteImporteCobrado) {
            LocaleUtils.applyLocale(this);
            // Opens the amount dialog with the stored collected amount and the decimals. Its extra
            // button ("select total") calls onDefaultAmount.
            AmountDialog dialog = AmountDialog.newInstance(
                    getString(R.string.dialog_introducir_documento_cobrado_titulo),
                    getString(R.string.dialog_introducir_documento_cobrado_mensaje),
                    parte.getFixedAmount(),
                    -1, decimales,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    getString(R.string.dialog_introducir_documento_boton_seleccionar_total),
                    null,
                    "dialog_importe_cobrado"
            );
            dialog.setListener(new AmountDialog.AmountDialogListener()
            {
                @Override
                public void onDefaultAmount(String tag, Bundle args)
                {
                    // Sets the collected amount to the final total and then updates the collection
                    // mode, the same way as in refreshParte.
                    BigDecimal amount = NumberFormatter.doubleToBigDecimal(parte.getFinalTotal());
                    parte.setFixedAmount(parte.getFinalTotal());
                    parte.setEndMillis(Calendar.getInstance().getTimeInMillis());
                    etTotalCobrado.setText(String.format(getString(R.string.format_importe_euros_sep),
                            NumberFormatter.formatDecimal(amount, decimales, false)));

                    parte.setFixedAmount(amount.doubleValue());

                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        //Reactivamos el click sobre la forma de cobro
                        db.open();
                        List<CollectionType> tiposProductos = db.listPoints();
                        db.close();
                        if (tiposProductos.size() > 0) {
                            imgEditFormaCobro.setVisibility(View.VISIBLE);
                            //establecemos el primer tipo de punto disponible por defecto
                            CollectionType puntoInfo = tiposProductos.get(0);
                            if (parte.getTypeCode() != '*') {//comprobamos si hay un tipo de punto dado
                                db.open();
                                puntoInfo = parte.getTypeInfo(db);
                                db.close();
                            }

                            tvFormaCobro.setText(puntoInfo.getPattern());
                            parte.setTypeCode(puntoInfo.getStartChar());

                            lytFormaCobro.setOnClickListener(ActServicioParte.this);

                        }
                    } else {
                        //Desactivamos el click sobre la forma de cobro al cobrar importe cero
                        imgEditFormaCobro.setVisibility(View.GONE);

                        lytFormaCobro.setOnClickListener(null);
                        tvFormaCobro.setText(getString(R.string.tvGastoTipoNoDisponible));
                        //le asignamos un char especial
                        parte.setTypeCode('*');
                    }
                    isModificado = true;
                }

                @Override
                public void onAmountEntered(String tag, BigDecimal value, Bundle args)
                {
                    // Stores the amount the user typed and sets the end time to now. A zero amount
                    // removes the collection mode, and any other amount brings back a default
                    // mode.
                    parte.setEndMillis(Calendar.getInstance().getTimeInMillis());
                    etTotalCobrado.setText(String.format(getString(R.string.format_importe_euros_sep),
                            NumberFormatter.formatDecimal(value, decimales, false)));

                    parte.setFixedAmount(value.doubleValue());

                    if (value.compareTo(BigDecimal.ZERO) != 0) {
                        //Reactivamos el click sobre la forma de cobro
                        db.open();
                        List<CollectionType> tiposProductos = db.listPoints();
                        db.close();
                        if (tiposProductos.size() > 0) {
                            imgEditFormaCobro.setVisibility(View.VISIBLE);
                            //establecemos el primer tipo de punto disponible por defecto
                            CollectionType puntoInfo = tiposProductos.get(0);
                            if (parte.getTypeCode() != '*') {//comprobamos si hay un tipo de punto dado
                                db.open();
                                puntoInfo = parte.getTypeInfo(db);
                                db.close();
                            }

                            tvFormaCobro.setText(puntoInfo.getPattern());
                            parte.setTypeCode(puntoInfo.getStartChar());

                            lytFormaCobro.setOnClickListener(ActServicioParte.this);

                        }
                    } else {
                        //Desactivamos el click sobre la forma de cobro al cobrar importe cero
                        imgEditFormaCobro.setVisibility(View.GONE);

                        lytFormaCobro.setOnClickListener(null);
                        tvFormaCobro.setText(getString(R.string.tvGastoTipoNoDisponible));
                        //le asignamos un char especial
                        parte.setTypeCode('*');
                    }
                    isModificado = true;
                }

                @Override
                public void onAmountCancelled(String tag, Bundle args)
                {
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog_importe_cobrado");

        } else if (id == R.id.bt_parte) {
            db.open();
            if (servicio != null) {
                // The task notes of the service are joined into the unit code before saving.
                parte.setUnitCode(servicio.joinTaskNotes(db));

                // The order key is the service type id followed by the part index padded to five
                // digits, so index 42 gives the type id plus "00042".
                String orderKey = servicio.getServiceTypeId()
                        + String.format(LocaleUtils.getLocalePattern(),
                        "%05d", parte.getPartIndex());
                parte.setUnit(orderKey);
            }
            // Updates the stored report when one already exists for this part index, otherwise
            // inserts it, so saving twice does not add a second row.
            if (db.existsServicePart(parte.getPartIndex()))
                db.updateServicePart(parte);
            else
                db.insertServicePart(parte);

            db.close();

            Intent intentTicket = new Intent(this,
                    ActServicioParteResumen.class);

            // The summary screen gets the part index under the same key this screen reads, plus
            // the valued flag.
            intentTicket.putExtra("key_servicio_autonum",
                    parte.getPartIndex());//autonum servicio
            intentTicket.putExtra("key_parte_valorado", isValorado);

            startActivity(intentTicket);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            // Closing this screen means going back from the summary does not return to the unsaved
            // form.
            finish();//Quitamos esta activity de cara a atrás
        } else if (id == R.id.lytParteFormaCobro) {
            //Abrir cuadro de diálogo de formas de cobro
            //Extaemos los tipos de formas de cobro
            db.open();
            // Each collection mode becomes one option, labelled by its pattern with its start char
            // as the code. The current code is preselected unless it is '*'.
            List<CollectionType> tiposPuntos = db.listPoints();
            db.close();

            // When there are no collection modes, no dialog opens.
            if (tiposPuntos.size() > 0) {
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<String> codes = new ArrayList<>();

                //obtenemos los datos a mostrar de la database
                for (int i = 0; i < tiposPuntos.size(); i++) {
                    CollectionType puntoInfo = tiposPuntos.get(i);
                    labels.add(puntoInfo.getPattern());
                    codes.add(puntoInfo.getStartChar() + "");
                }

                String radioDefault = codes.get(0);

                if (parte.getTypeCode() != '*')
                    radioDefault = parte.getTypeCode() + "";

                LocaleUtils.applyLocale(this);
                RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(
                        getString(R.string.tvDocumentoFormaCobroLabel),
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        "dialog_forma_cobro",
                        labels,
                        codes,
                        radioDefault,
                        null
                );
                dialog.show(getSupportFragmentManager(), "dialog_forma_cobro");
            }
        } else if (id == R.id.ivPayBbva) {
            // The gateway opens only when the part's collection code matches the card-terminal
            // payment type. It receives the stored collected amount.
            if (parte.getTypeCode() != '*'
                    && parte.getTypeCode() == session.getPaymentTerminalType()) {
                // The result comes back through the callback registered in
                // registerPaymentLauncher.
                Intent payIntent = new Intent(this, ActPasarelaPago.class);
                payIntent.putExtra("extra_importe_cobrado", parte.getFixedAmount());
                paymentLauncher.launch(payIntent);
            } else
                Toast.makeText(this, getString(R.string.pago_por_datafono_sin_configurar), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.tvParteObservaciones) {
            // Opens a multiline text dialog with the current note. Empty input is ignored, so the
            // note cannot be cleared from here.
            EditTextDialog dialog = EditTextDialog.newInstance(
                    getString(R.string.label_observaciones),
                    null,
                    parte.getNote(),
                    getString(R.string.hint_observacion),
                    "multiline",
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    null, null,
                    "dialog_parte_observaciones"
            );
            dialog.setListener(new EditTextDialog.TextInputListener()
            {
                @Override
                public void onTextEntered(String tag, String result, Bundle args) {
                    if (result != null && !result.isEmpty()) {
                        tvObservaciones.setText(result);
                        parte.setNote(result);
                    }
                }

                @Override
                public void onTextCancelled(String tag, Bundle args) {
                }

                @Override
                public void onTextNeutral(String tag, Bundle args) {
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog_parte_observaciones");
        }
    }

    /**
     * Cancelling a radio dialog leaves the report unchanged.
     */
    @Override
    public void onCancelled(String tag)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow behaves like back: it cancels without saving.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The four keys written here are the ones onCreate reads on recreation; the service itself
        // is reloaded there, not saved.
        super.onSaveInstanceState(outState);

        outState.putParcelable("save_servicio_parte", parte);
        outState.putBoolean("save_is_modificado", isModificado);
        outState.putBoolean("save_is_valorado", isValorado);
        outState.putInt("save_autonum_servicio", autonumServicio);
    }
}
