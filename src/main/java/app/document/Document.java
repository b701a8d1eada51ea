/*
 * Holds the header of a sales document keyed by year, series, type and number, and drives the work
 * around it: loading commercial terms, applying offers and gifts to its lines, totalling,
 * Bluetooth printing, finalizing with payment registration, and duplicating or crediting. The
 * usual path is insertTemporaryLines, which runs applyRebate and applyOffer for each line, sums
 * the saved lines into lineAmount and baseAmount, then calls recalculateTotals (which may use
 * buildTaxBreakdown) before db.updateContext stores the header. Setters change fields in memory
 * only; updateAccounted, updateRemoteStatus, saveAndSync and createCopy also write to the
 * database. Lookups such as getTaxGroup or getLineCount do not open the facade they are given,
 * while hasLines, applyOffer, applyRebate, buildTaxBreakdown and others open and close it
 * themselves.
 */
package app.document;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.ArticleOffer;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.Brand;
import app.document.model.ArticleLine;
import app.document.model.Offer;
import app.document.model.TaxRate;
import app.document.model.TaxBreakdownLine;
import app.document.model.PaymentMethod;
import app.document.model.PriceList;
import app.document.model.Season;
import app.document.model.SizeVariant;
import app.document.model.Warehouse;
import app.log.LogReporter;
import app.pricing.ArticlePriceResolver;
import app.printer2.CompletedCollection;
import app.printer2.PendingCollection;
import app.printer2.CollectionType;
import app.prefs.AppSettings;
import app.sync.SyncManager;
import app.ticket.BluetoothPrinterPicker;
import app.ticket.MatricialPrinter;
import app.ticket.MatrixPrinter;
import app.ticket.TicketFormatter;
import app.ticket.TicketPrinter;
import app.ticket.MatricialTicketPrinter;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.PermissionHelper;
import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.SyncFunctions;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Document {

    /**
     * Year, series, type and number together form the key passed to every DatabaseFacade call on
     * this document and its lines. The type letters handled here are F, A, P, X and S, as mapped
     * in labelForType.
     */
    private final int year;
    // Serie, tipo y numero del documento
    private final char type;
    private final int series;
    /**
     * Not final because createCopy resets a copy's number to 0 and then stores the number returned
     * by insertDocument.
     */
    private int number;
    /**
     * Set by loadFromStoredDocument from the stored record's getRepresentante when db.existsLine
     * confirms that line, else 0. It is one of the fields isSameDocument compares.
     */
    private int linePosition;
    // Datos de cabecera
    private long dateMillis;
    /**
     * Every *Millis field uses 0 to mean no date. The Calendar getters return null for 0, and the
     * Calendar setters store 0 for null, so the two forms convert back and forth.
     */
    private long dueDateMillis;
    private int headerId;
    /**
     * Key for db.findCurrency. The record found gives the rounding decimals in getPaymentType, and
     * applyPaymentMethod copies its rate into subtotal.
     */
    private String paymentCode;
    /**
     * Holds the payment type's rate as a float, set by applyPaymentMethod. It is not a sum of
     * lines, and it becomes 0 when no payment type is given.
     */
    private float subtotal;
    /**
     * 0 means no price list: getTaxGroup then skips the lookup and returns null, and appliesIva,
     * appliesRetention and appliesRecargo count a null list as true. loadFromStoredDocument fills
     * it from the stored record's tariff.
     */
    private int taxGroupId;
    private int customerId;
    private int warehouseId;
    /**
     * Tax code looked up with findExemption. A null value and "EXENTO" both count as exempt in
     * getTaxExemption and recalculateTotals, and neither triggers a lookup.
     */
    private String taxType;
    private float ivaPercent;
    private float recargoPercent;
    private int paymentTermId;
    private float discountPercent;
    private float discount2Percent;
    /**
     * insertTemporaryLines fills this with the sum of line weights. recalculateTotals derives both
     * discount amounts, the net base, the taxes and the total from it, so it must be set before
     * that call.
     */
    private double baseAmount;
    private double discountAmount;
    private double discount2Amount;
    private double netBase;
    private double ivaAmount;
    private double reAmount;
    private double totalAmount;
    private double paymentAmount;
    // Iteractuar con TPV
    private char paymentMethodCode;
    private final int tariffId;
    private int sectionId;
    // Retencion y comision
    private final float retentionPercent;
    private final float commissionPercent;
    // Otros datos
    private boolean uploaded;
    private boolean finished;
    private boolean exported;
    private String observations;
    /**
     * Values 0 to 4 are mapped onto uploaded and finished by setStatus. saveAndSync sets 1 or 4,
     * updateRemoteStatus 3 or 0, and createCopy 0 or 1 on the copy.
     */
    private int status;
    private final boolean printable;
    /**
     * The short constructor uses 'M'. Nothing in this class changes it after construction, and
     * isSameDocument compares it.
     */
    private char origin;
    private final int decimals;
    private final int sequence;
    /**
     * Sum of the saved lines' amounts, written by insertTemporaryLines. baseAmount receives the
     * sum of their weights.
     */
    private double lineAmount;
    /**
     * Like the other final fields, this is set only by the constructors; in this class it is read
     * only by its getter and by isSameDocument.
     */
    private final float exchangeRate;
    private final double grossTotal;
    private final float profitMargin;
    private long billingDateMillis;
    private long closingDateMillis;
    private String carrierCode;
    private String agentCode;
    private String addressCode;
    private String routeCode;
    private String rectifyType;
    private String rectifiedNumber;
    private final int agentId;
    private final int zoneId;
    private final int routeId;
    private String customNumber;
    private boolean invoiced;
    private boolean paid;
    private boolean accounted;
    /**
     * Changed together with cashId only through setCashIds. The 63-argument constructor leaves
     * both at 0.
     */
    private int cashId;
    private int cashRegisterId;
    private String internalNote;


    /**
     * Stores each value as given. status, uploaded and finished are set independently here,
     * without the mapping setStatus applies, so flags passed in that disagree with the status stay
     * as they are.
     */
    public Document(int year, int series, char type, int number, int linePosition, long dateMillis, long dueDateMillis,
                     int headerId, String paymentCode, float subtotal, int taxGroupId, int customerId, int warehouseId,
                     String taxType, float ivaPercent, float recargoPercent, int paymentTermId,
                     float discountPercent, float discount2Percent, double baseAmount, double discountAmount,
                     double discount2Amount, double netBase, double ivaAmount, double reAmount, double totalAmount,
                     double paymentAmount, char paymentMethodCode, int tariffId, int sectionId, float retentionPercent,
                     float commissionPercent, boolean uploaded, boolean finished, boolean exported, String observations,
                     int status, boolean printable, char origin, int decimals, int sequence, double lineAmount,
                     float exchangeRate, double grossTotal, float profitMargin, long billingDateMillis,
                     long closingDateMillis, String carrierCode, String agentCode, String addressCode, String routeCode,
                     String rectifyType, String rectifiedNumber, int agentId, int zoneId, int routeId,
                     String customNumber, boolean invoiced, boolean paid, boolean accounted, int cashId,
                     int cashRegisterId, String internalNote) {
        this.year = year;
        this.series = series;
        this.type = type;
        this.number = number;
        this.linePosition = linePosition;
        this.dateMillis = dateMillis;
        this.dueDateMillis = dueDateMillis;
        this.headerId = headerId;
        this.paymentCode = paymentCode;
        this.subtotal = subtotal;
        this.taxGroupId = taxGroupId;
        this.customerId = customerId;
        this.warehouseId = warehouseId;
        this.taxType = taxType;
        this.ivaPercent = ivaPercent;
        this.recargoPercent = recargoPercent;
        this.paymentTermId = paymentTermId;
        this.discountPercent = discountPercent;
        this.discount2Percent = discount2Percent;
        this.baseAmount = baseAmount;
        this.discountAmount = discountAmount;
        this.discount2Amount = discount2Amount;
        this.netBase = netBase;
        this.ivaAmount = ivaAmount;
        this.reAmount = reAmount;
        this.totalAmount = totalAmount;
        this.paymentAmount = paymentAmount;
        this.paymentMethodCode = paymentMethodCode;
        this.tariffId = tariffId;
        this.sectionId = sectionId;
        this.retentionPercent = retentionPercent;
        this.commissionPercent = commissionPercent;
        this.uploaded = uploaded;
        this.finished = finished;
        this.exported = exported;
        this.observations = observations;
        this.status = status;
        this.printable = printable;
        this.origin = origin;
        this.decimals = decimals;
        this.sequence = sequence;
        this.lineAmount = lineAmount;
        this.exchangeRate = exchangeRate;
        this.grossTotal = grossTotal;
        this.profitMargin = profitMargin;
        this.billingDateMillis = billingDateMillis;
        this.closingDateMillis = closingDateMillis;
        this.carrierCode = carrierCode;
        this.agentCode = agentCode;
        this.addressCode = addressCode;
        this.routeCode = routeCode;
        this.rectifyType = rectifyType;
        this.rectifiedNumber = rectifiedNumber;
        this.agentId = agentId;
        this.zoneId = zoneId;
        this.routeId = routeId;
        this.customNumber = customNumber;
        this.invoiced = invoiced;
        this.paid = paid;
        this.accounted = accounted;
        this.cashId = cashId;
        this.cashRegisterId = cashRegisterId;
        this.internalNote = internalNote;
    }

    /**
     * Same as the full constructor, with cashId and cashRegisterId set to 0 and internalNote to
     * null.
     */
    public Document(int year, int series, char type, int number, int linePosition, long dateMillis, long dueDateMillis,
                     int headerId, String paymentCode, float subtotal, int taxGroupId, int customerId, int warehouseId,
                     String taxType, float ivaPercent, float recargoPercent, int paymentTermId,
                     float discountPercent, float discount2Percent, double baseAmount, double discountAmount,
                     double discount2Amount, double netBase, double ivaAmount, double reAmount, double totalAmount,
                     double paymentAmount, char paymentMethodCode, int tariffId, int sectionId, float retentionPercent,
                     float commissionPercent, boolean uploaded, boolean finished, boolean exported, String observations,
                     int status, boolean printable, char origin, int decimals, int sequence, double lineAmount,
                     float exchangeRate, double grossTotal, float profitMargin, long billingDateMillis,
                     long closingDateMillis, String carrierCode, String agentCode, String addressCode, String routeCode,
                     String rectifyType, String rectifiedNumber, int agentId, int zoneId, int routeId,
                     String customNumber, boolean invoiced, boolean paid, boolean accounted) {
        this(year, series, type, number, linePosition, dateMillis, dueDateMillis, headerId, paymentCode, subtotal,
                taxGroupId, customerId, warehouseId, taxType, ivaPercent, recargoPercent, paymentTermId,
                discountPercent, discount2Percent, baseAmount, discountAmount, discount2Amount, netBase, ivaAmount,
                reAmount, totalAmount, paymentAmount, paymentMethodCode, tariffId, sectionId, retentionPercent,
                commissionPercent, uploaded, finished, exported, observations, status, printable, origin, decimals,
                sequence, lineAmount, exchangeRate, grossTotal, profitMargin, billingDateMillis, closingDateMillis,
                carrierCode, agentCode, addressCode, routeCode, rectifyType, rectifiedNumber, agentId, zoneId,
                routeId, customNumber, invoiced, paid, accounted, 0, 0, null);
    }

    /**
     * Builds an empty document for the given key: amounts and ids are zero, strings null, flags
     * false, paymentMethodCode '*' and origin 'M'. Status 0 with both flags false matches what
     * setStatus(0) would give.
     */
    public Document(int year, int series, char type, int number) {
        this(year, series, type, number, 0, 0L, 0L, 0, null, 0.0F, 0, 0, 0, null, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, '*', 0, 0, 0.0F, 0.0F, false, false, false, null, 0, false, 'M', 0, 0,
                0.0, 0.0F, 0.0, 0.0F, 0L, 0L, null, null, null, null, null, null, 0, 0, 0, null, false, false, false,
                0, 0, null);
    }

    /**
     * Static form of getTypeLabel for callers without a Document. Any letter other than F, A, P, X
     * or S returns the empty string.
     */
    public static String labelForType(Context context, char type) {
        switch (type) {
            // Factura
            case 'F':
                return context.getString(R.string.valor_documento_factura);
            // Albaran
            case 'A':
                return context.getString(R.string.valor_documento_albaran);
            // Pedido
            case 'P':
                return context.getString(R.string.valor_documento_pedido);
            // Nota
            case 'X':
                return context.getString(R.string.valor_documento_nota);
            // Presupuesto
            case 'S':
                return context.getString(R.string.valor_documento_presupuesto);
            default:
                return "";
        }
    }

    public float getDiscountPercent() {
        return discountPercent;
    }

    /**
     * A non-zero id returns whatever findProfile gives, so the facade must already be open.
     */
    public PriceList getTaxGroup(DatabaseFacade db) {
        return taxGroupId == 0 ? null : db.findProfile(taxGroupId);
    }

    public void setAddressCode(String addressCode) {
        this.addressCode = addressCode;
    }

    public float getDiscount2Percent() {
        return discount2Percent;
    }

    public Season getAgent(DatabaseFacade db) {
        return db.findSeason(agentCode);
    }

    public void setPaymentTermId(int paymentTermId) {
        this.paymentTermId = paymentTermId;
    }

    public int getYear() {
        return year;
    }

    public String getAgentCode() {
        return agentCode;
    }

    /**
     * Copies the rate's code and its IVA and recargo percentages into the header. Null selects the
     * "EXENTO" marker with zero percentages, which getTaxExemption and recalculateTotals then
     * treat without a lookup. Line rates are left unchanged; applyTaxRateToLines sets those.
     */
    public void applyTaxType(TaxRate exemption) {
        if (exemption != null) {
            // Tipo iva y recargo
            setTaxType(exemption.getCode());
            setIvaPercent(exemption.getIvaPercent());
            setRecargoPercent(exemption.getRecargoPercent());
        } else {
            setTaxType("EXENTO");
            setIvaPercent(0);
            setRecargoPercent(0);
        }
    }

    public int getAgentId() {
        return agentId;
    }

    public char getType() {
        return type;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getDecimals() {
        return decimals;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public int getStatus() {
        return status;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTaxGroupId(int taxGroupId) {
        this.taxGroupId = taxGroupId;
    }

    /**
     * Counts with the key in the order year, number, series, type. The facade is used as passed;
     * hasLines wraps this call with its own open and close.
     */
    public int getLineCount(DatabaseFacade db) {
        return db.countLines(year, number, series, type);
    }

    /**
     * Opens the facade, counts and closes it, for callers that hold only a Context. Any count
     * above zero gives true.
     */
    public boolean hasLines(Context context) {
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        db.open();
        boolean result = getLineCount(db) > 0;
        db.close();
        return result;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setPaymentAmount(double paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    /**
     * Each call returns a new Calendar, so changing it does not affect the document; 0 millis
     * gives null. getBillingDate, getClosingDate and getDueDate follow the same pattern.
     */
    public Calendar getDate() {
        Calendar value = null;
        if (dateMillis != 0) {
            value = Calendar.getInstance();
            value.setTimeInMillis(dateMillis);
        }
        return value;
    }

    public double getDiscount2Amount() {
        return discount2Amount;
    }

    /**
     * Keeps memory and database in step: the field is set, and then the same flag is written
     * through setDocumentPrinted for this document's key. The facade is not opened here.
     */
    public void updateAccounted(DatabaseFacade db, boolean accounted) {
        setAccounted(accounted);
        db.setDocumentPrinted(year, number, series, type, accounted);
    }

    public Calendar getBillingDate() {
        Calendar value = null;
        if (billingDateMillis != 0) {
            value = Calendar.getInstance();
            value.setTimeInMillis(billingDateMillis);
        }
        return value;
    }

    public double getIvaAmount() {
        return ivaAmount;
    }

    public void setAccounted(boolean accounted) {
        this.accounted = accounted;
    }

    public long getBillingDateMillis() {
        return billingDateMillis;
    }

    public double getReAmount() {
        return reAmount;
    }

    public void setInvoiced(boolean invoiced) {
        this.invoiced = invoiced;
    }

    public Calendar getClosingDate() {
        Calendar value = null;
        if (closingDateMillis != 0) {
            value = Calendar.getInstance();
            value.setTimeInMillis(closingDateMillis);
        }
        return value;
    }

    public float getSubtotal() {
        return subtotal;
    }

    public void setCarrierCode(String carrierCode) {
        this.carrierCode = carrierCode;
    }

    public long getClosingDateMillis() {
        return closingDateMillis;
    }

    public float getRetentionPercent() {
        return retentionPercent;
    }

    /**
     * The code goes to paymentCode and the rate, narrowed to float, goes to subtotal. Null clears
     * both. loadFromStoredDocument calls this with the stored record's payment method.
     */
    public void applyPaymentMethod(ArticuloPrecioInfo paymentType) {
        if (paymentType != null) {
            setPaymentCode(paymentType.getCode());
            setSubtotal((float) paymentType.getRate());
        } else {
            setPaymentCode(null);
            setSubtotal(0);
        }
    }

    public Calendar getDueDate() {
        Calendar value = null;
        if (dueDateMillis != 0) {
            value = Calendar.getInstance();
            value.setTimeInMillis(dueDateMillis);
        }
        return value;
    }

    /**
     * Reads only the document passed, not this one. createCopy uses it to decide whether the
     * copy's existing observations need a newline before the appended text.
     */
    private boolean hasObservations(Document document) {
        return document.getObservations() != null && !document.getObservations().isEmpty();
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getDueDateMillis() {
        return dueDateMillis;
    }

    public boolean isLocked(DatabaseFacade db) {
        return db.isDocumentLocked(year, number, series, type);
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    /**
     * Printing is asynchronous. connectToDevice reports back through a Handler built on
     * Looper.myLooper(), so the call must come from a thread that has a Looper. The callback acts
     * on the result code in the message bundle, and the ticket is built only when a connection
     * result arrives, so it reflects the document at that moment. openDrawerAfterPrinting is used
     * only on the intermec path; showDetails goes to every ticket builder.
     */
    public void printToBluetooth(AppCompatActivity activity, Handler handler,
                                 ActivityResultLauncher<Intent> loadingPrintActivityToEnableBluetooth,
                                 ActivityResultLauncher<String> loadingPrintActivityToConnectBluetooth,
                                 boolean openDrawerAfterPrinting, boolean showDetails) {

        // Inicializar basedatos
        DatabaseFacade db = DatabaseFacade.getInstance(activity);
        AppSettings settings = AppSettings.getInstance(activity);

        BluetoothPrinterPicker printerHelper = new BluetoothPrinterPicker(activity);

        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                Bundle bundle = msg.getData();
                // A message without a "result" entry is handled like the connection-error case.
                int result = bundle.getInt("result", 2092);
                // The connected device comes in the same bundle. The standard and matrix senders
                // use it, while the intermec sender reconnects from the MAC saved in settings.
                BluetoothDevice bluetoothDevice = bundle.getParcelable("btdevice");
                String ticket = "";

                switch (result) {
                    case 2092:
                        // Error de conexion
                        settings.setPrinterMac(""); // Quitar la impresora que estaba elegida
                        settings.resetPreferences();
                        String message = activity.getString(R.string.toast_error_bluetooth_dispositivo);
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        // After the stored MAC is cleared and preferences reset, a new Handler
                        // around this same callback tries to connect again with the MAC settings
                        // now report. A further error repeats the cycle.
                        Handler callbackHandler = new Handler(Looper.myLooper(), this);
                        printerHelper.connectToDevice(settings.getPrinterMac(), callbackHandler);
                        break;
                    case 2094:
                        // Pedir al sistema el encendido del bluetooth
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The outcome of the enable request goes to the launcher the caller
                        // registered; this callback does not retry the print itself.
                        loadingPrintActivityToEnableBluetooth.launch(enableBtIntent);
                        break;
                    case 2095:
                        // The runtime connect permission exists only from API level S on; on older
                        // versions this result is ignored and nothing happens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PermissionHelper.requestBluetoothConnectPermission(loadingPrintActivityToConnectBluetooth);
                        }
                        break;
                    case 2901:
                        // Construir tabla de impuestos si corresponde
                        List<TaxBreakdownLine> taxTable = new ArrayList<>();
                        // Si aplica Iva/Recargo por articulo
                        if (settings.isVatPerArticle()) {
                            // Obtener numero de decimales
                            db.open();
                            // The facade is opened only to read the payment method's decimals and
                            // is closed before buildTaxBreakdown, which opens and closes it again.
                            // Without per-article VAT, the ticket builders get an empty tax table.
                            int paymentType = getPaymentType(db);
                            db.close();
                            taxTable = buildTaxBreakdown(paymentType, db);
                        }

                        // Generacion del ticket segun el tipo de impresora
                        String printerType = settings.getPrinterType();
                        // Each printer type has its own ticket builder. A type other than these
                        // four leaves ticket empty, and the send switch below also matches
                        // nothing, so nothing is printed.
                        switch (printerType) {
                            case "standard":
                                ticket = new TicketFormatter()
                                        .buildInvoice(activity, Document.this, taxTable, showDetails);
                                break;
                            case "intermec":
                                ticket = new TicketPrinter()
                                        .buildDocumentTicket(activity, Document.this, taxTable, showDetails);
                                break;
                            case "matrix":
                                ticket = new MatricialTicketPrinter()
                                        .printInvoice(activity, Document.this, taxTable, showDetails);
                                break;
                            case "matrix2":
                                ticket = new MatrixPrinter()
                                        .buildTicket(activity, Document.this, taxTable, showDetails);
                                break;
                        }
                        // Envio a la impresora seleccionada
                        switch (printerType) {
                            case "standard":
                                new TicketFormatter.PrintTask(activity, bluetoothDevice, ticket, handler).execute();
                                break;
                            case "intermec":
                                // Only the intermec task gets these extras: a flag that is false
                                // for section 2, the line width from getPrinterLines, the drawer
                                // option, and the saved MAC instead of the device object.
                                boolean notSectionTwo = getSectionId() != 2;
                                int width = settings.getPrinterLines();
                                new TicketPrinter.BluetoothPrintTask(
                                        activity, settings.getPrinterMac(), openDrawerAfterPrinting,
                                        ticket, notSectionTwo, width, handler).printWithServiceCheck();
                                break;
                            case "matrix":
                            case "matrix2":
                                new MatricialPrinter.PrintTask(activity, bluetoothDevice, ticket, handler).execute();
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler also pass the message to its own handleMessage.
                return false;
            }
        };

        // First connection attempt; every later step runs in the callback above.
        Handler callbackHandler = new Handler(Looper.myLooper(), callback);
        printerHelper.connectToDevice(settings.getPrinterMac(), callbackHandler);

    }

    public void setRectifiedNumber(String rectifiedNumber) {
        this.rectifiedNumber = rectifiedNumber;
    }

    public String getRouteCode() {
        return routeCode;
    }

    /**
     * Reads the lines with current values, marks them through updateDocumentLinesTemporal(false),
     * runs the offer passes, then sums the saved lines into lineAmount and baseAmount, recomputes
     * totals and stores the header with updateContext. Each return gives true.
     */
    public boolean insertTemporaryLines(Context context) {
        LogReporter.logInfo("Documento", "insertarLineasTemporales");
        // Obtener dataProvider y settings
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        AppSettings settings = AppSettings.getInstance(context);
        // Obtener lineas
        db.open();
        List<DocumentLine> documents = db.findDocumentLines(getYear(),
                getNumber(), getSeries(), getType(), true);

        // A document without lines skips every update, including the header save, and the method
        // still returns true.
        if (documents.size() > 0) {
            db.updateDocumentLinesTemporal(year, series, type, number, false);

            // Lines of a document in status 2 get code 3 through setDocumentState. Other statuses leave
            // the line codes as they are.
            if (status == 2) {
                db.setDocumentState(
                        getYear(), getNumber(), getSeries(),
                        getType(), 3);
            }

            // Offers run only when the tariff applies offers (a document without a tariff counts
            // as applying them) and complex offers are enabled. Each line triggers both passes for
            // its own article, so an article repeated on several lines is evaluated several times.
            if (appliesRetention(db) && settings.isComplexOffers()) {
                // documents was read before this loop, so gift lines that applyRebate or
                // applyOffer insert here are not visited. Lines with modality 'X' are skipped.
                for (int i = 0; i < documents.size(); i++) {
                    DocumentLine document = documents.get(i);
                    if (document.getModality() != 'X') {
                        applyRebate(context, document.getSubjectId());
                        applyOffer(context, document.getSubjectId());
                    }
                }
            }

            // Totalizar importe y precio
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal price = BigDecimal.ZERO;
            // The lines are read again because the offer passes save changed prices and weights to
            // the database; the list read earlier does not show those changes.
            List<DocumentLine> items = getLines(db, false);
            for (int j = 0; j < items.size(); j++) {
                amount = amount.add(NumberFormatter.floatToBigDecimal(items.get(j).getAmount()));
                price = price.add(NumberFormatter.doubleToBigDecimal(items.get(j).getWeight()));
            }
            // Aplicar totales y actualizar
            setLineAmount(amount.doubleValue());
            // The sum of line totals becomes the header base amount. The sum of line amounts goes
            // to lineAmount just above.
            setBaseAmount(price.doubleValue());
            // Totals are rounded to the payment method's decimals (2 when findCurrency finds
            // none). The VAT-per-article setting decides whether taxes come from buildTaxBreakdown
            // groups or from the header rate.
            recalculateTotals(getPaymentType(db), settings.isVatPerArticle(), db);
            db.updateContext(this);
        }
        db.close();

        return true;
    }

    public void setRectifyType(String rectifyType) {
        this.rectifyType = rectifyType;
    }

    public String getAddressCode() {
        return addressCode;
    }

    /**
     * Indica si se aplica el descuento del cliente segun la tarifa del documento.
     */
    public boolean appliesIva(DatabaseFacade db) {
        // A document with no tariff (id 0) is treated as applying it.
        PriceList priceList = getTaxGroup(db);
        // A non-zero id that findProfile does not resolve also gives a null list and so true;
        // otherwise the list's hasIva flag decides. getTaxGroup does not open the facade, so the
        // caller must.
        return priceList != null ? priceList.hasIva() : true;
    }

    public void setCashIds(int newCashId, int cashRegisterId) {
        this.cashId = newCashId;
        this.cashRegisterId = cashRegisterId;
    }

    public int getPaymentTermId() {
        return paymentTermId;
    }

    /**
     * Indica si se aplican ofertas segun la tarifa del documento.
     */
    public boolean appliesRetention(DatabaseFacade db) {
        // A document with no tariff (id 0) is treated as applying them.
        PriceList priceList = getTaxGroup(db);
        // insertTemporaryLines runs the offer passes only when this is true and complex offers are
        // on. Any null price list, from id 0 or a failed lookup, counts as true; otherwise
        // hasRetention decides.
        return priceList != null ? priceList.hasRetention() : true;
    }

    public void setIvaPercent(float ivaPercent) {
        this.ivaPercent = ivaPercent;
    }

    public PaymentMethod getPaymentTerm(DatabaseFacade db) {
        return db.findPaymentMethodById(paymentTermId);
    }

    /**
     * Indica si se aplican precios escalonados segun la tarifa del documento.
     */
    public boolean appliesRecargo(DatabaseFacade db) {
        // A document with no tariff (id 0) is treated as applying them.
        PriceList priceList = getTaxGroup(db);
        // Same rule with hasRecargo: a missing price list gives true.
        return priceList != null ? priceList.hasRecargo() : true;
    }

    public void setRecargoPercent(float recargoPercent) {
        this.recargoPercent = recargoPercent;
    }

    public TaxRate getTaxExemption(DatabaseFacade db) {
        // A null tax type and "EXENTO" are both answered with TaxRate.createExempt() without a
        // lookup. Any other code goes to findExemption, and whatever that returns is passed
        // through unchanged.
        if (taxType != null && !taxType.equals("EXENTO")) {
            return db.findExemption(taxType);
        }
        // buildTaxBreakdown and saveAndSync read the IVA and recargo percentages of the returned
        // rate to decide which taxes apply to lines.
        return TaxRate.exempt();
    }

    public boolean isFinished() {
        return finished;
    }

    public void setLinePosition(int nextLine) {
        this.linePosition = nextLine;
    }

    public int getCustomerId() {
        return customerId;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setAgentCode(String agentCode) {
        this.agentCode = agentCode;
    }

    public int getHeaderId() {
        return headerId;
    }

    public boolean isExported() {
        return exported;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    /**
     * Devuelve el código completo del documento.
     */
    public String getFormattedCode() {

        // A non-empty custom number is returned unchanged. Otherwise the code joins the type
        // letter, the year's last two digits, the series padded to two digits and the number
        // padded to five. Example: type 'A', a year ending in 25, series 3 and number 42 give
        // "A250300042". Longer series or numbers keep all their digits, so the code can be longer.
        String value = "";
        try {
            if (getCustomNumber() != null && !getCustomNumber().isEmpty()) {
                value = getCustomNumber();
            } else {
                // Componer codigo
                String type = Character.toString(getType());
                // substring(2, 4) needs at least four digits. A shorter year throws, the catch
                // prints the trace, and the empty string is returned.
                String ejercicio = Integer.toString(getYear()).substring(2, 4);
                String serie = String.format(LocaleUtils.getLocale(),
                        "%02d", getSeries());
                String numero = String.format(LocaleUtils.getLocale(),
                        "%05d", getNumber());
                value = type + ejercicio + serie + numero;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getTaxGroupId() {
        return taxGroupId;
    }

    public boolean isInvoiceType() {
        return type == 'A' || type == 'F' || type == 'X';
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    /**
     * Collects at most one picture per line. A color image path is used when the line's color has
     * one; only when there is no color or no color image path is the article image tried. Each
     * file is looked up by name, first in getItemsPicturesDir and then in getMinItemsDir. With
     * copy set, the file is copied to the temp folder as the article name, an underscore and the
     * color code (or the article name alone) plus ".jpg", and the copy is listed instead.
     */
    public List<File> getAttachedFiles(Context context, boolean copy) {
        // Obtener dataProvider y configuración
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        AppSettings.getInstance(context);

        // Construir listado de archivos adjuntos
        List<File> files = new ArrayList<>();

        db.open();
        List<DocumentLine> lines = getLines(db, false);
        for (int i = 0; i < lines.size(); i++) {
            ArticleLine line = lines.get(i);
            ArticleColor color = line.loadArticleColor(db);
            Article article = line.loadArticle(db);
            File file = null;
            File copiedFile = null;
            // Si el color tiene imagen, usar la imagen del color
            if (color != null && color.getImagePath() != null) {
                // getName keeps only the last path element, and the folder string is joined to it
                // by plain concatenation, so the separator must come from the folder value. A
                // color image found in neither folder leaves this line without a file; the article
                // image is not tried then.
                if (new File(FileTools.getItemsPicturesDir(context)
                        + new File(color.getImagePath()).getName()).exists()) {
                    file = new File(FileTools.getItemsPicturesDir(context)
                            + new File(color.getImagePath()).getName());
                    copiedFile = new File(FileTools.getTempDir(context), article.getName() + "_" +
                            color.getCode() + ".jpg");
                } else if (new File(FileTools.getMinItemsDir(context)
                        + new File(color.getImagePath()).getName()).exists()) {
                    file = new File(FileTools.getMinItemsDir(context)
                            + new File(color.getImagePath()).getName());
                    copiedFile = new File(FileTools.getTempDir(context), article.getName() + "_" +
                            color.getCode() + ".jpg");
                }
            } else {
                // Sino, consultar imagen del articulo (si existe)
                if (article != null && article.getImageName() != null) {
                    if (new File(FileTools.getItemsPicturesDir(context)
                            + article.getImageName()).exists()) {
                        file = new File(FileTools.getItemsPicturesDir(context) +
                                article.getImageName());
                        copiedFile = new File(FileTools.getTempDir(context), article.getName() + ".jpg");
                    } else if (new File(FileTools.getMinItemsDir(context)
                            + article.getImageName()).exists()) {
                        file = new File(FileTools.getMinItemsDir(context) +
                                article.getImageName());
                        copiedFile = new File(FileTools.getTempDir(context), article.getName() + ".jpg");
                    }
                }
            }
            // Lines without a usable picture add nothing, so the list can be shorter than the line
            // count. Lines sharing one picture add it once each.
            if (file != null) {
                if (copy) {
                    FileTools.copyFile(file, copiedFile);
                    file = copiedFile;
                }
                files.add(file);
            }
        }
        db.close();

        return files;
    }

    public boolean isInvoiced() {
        return invoiced;
    }

    public void setDiscount2Amount(double discount2Amount) {
        this.discount2Amount = discount2Amount;
    }

    public double getGrossTotal() {
        return grossTotal;
    }

    public boolean isDeliveryNoteType() {
        return type == 'A' || type == 'X';
    }

    public void setIvaAmount(double ivaAmount) {
        this.ivaAmount = ivaAmount;
    }

    /**
     * Copies the terms of the stored record found by pendingDocumentId: its id as headerId, the
     * payment term, both discount percentages, the tariff as taxGroupId, its rate through
     * applyTaxType (null meaning exempt) and its payment method through applyPaymentMethod. An
     * unknown id changes nothing, and customerId is not touched. The facade must already be open.
     */
    public void loadFromStoredDocument(DatabaseFacade db, int pendingDocumentId, boolean keepCurrentPosition) {

        Client storedDocument = db.findStoredDocument(pendingDocumentId);
        if (storedDocument != null) {
            // Aplicar condiciones comerciales
            setHeaderId(storedDocument.getId());
            setPaymentTermId(storedDocument.getPaymentTermId());
            setDiscountPercent(storedDocument.getDiscountPercent());
            setDiscount2Percent(storedDocument.getDiscount2Percent());
            setTaxGroupId(storedDocument.getTariff());
            // Aplicar condiciones fiscales
            TaxRate exemption = storedDocument.getExemption(db);
            applyTaxType(exemption);
            // Aplicar informacion de cobro
            ArticuloPrecioInfo paymentMethod = storedDocument.getTrack(db);
            applyPaymentMethod(paymentMethod);
            // Only with keepCurrentPosition is the line position taken from the record, and it
            // falls back to 0 when existsLine reports the line missing.
            if (keepCurrentPosition) {
                int currentLine = storedDocument.getRepresentante();
                if (db.existsLine(currentLine)) {
                    setLinePosition(currentLine);
                } else {
                    setLinePosition(0);
                }
            }
        }
    }

    public double getPaymentAmount() {
        return paymentAmount;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setReAmount(double reAmount) {
        this.reAmount = reAmount;
    }

    /**
     * Derives every header amount from baseAmount and the two discount percentages, rounding to
     * numberOfDecimals with NumberFormatter.roundingMode. Example with 2 decimals: base 200,
     * discounts of 10 and 5 percent give 20 and then 5 percent of 180, which is 9, for a net base
     * of 171. With a header rate of IVA 21 and recargo 4, IVA is 35.91, recargo 6.84 and the total
     * 213.75. An exempt document gets zero tax, so its total equals the net base.
     */
    public void recalculateTotals(
            int numberOfDecimals, boolean vatPerArticle, DatabaseFacade db) {
        BigDecimal value100 = NumberFormatter.intToBigDecimal(100);
        BigDecimal baseAmount = NumberFormatter.doubleToBigDecimal(getBaseAmount());
        BigDecimal discountPercent = NumberFormatter.floatToBigDecimal(getDiscountPercent());
        BigDecimal discount2Percent = NumberFormatter.floatToBigDecimal(getDiscount2Percent());
        BigDecimal discountAmount = BigDecimal.ZERO;
        BigDecimal discount2Amount = BigDecimal.ZERO;
        BigDecimal netBaseAmount;
        BigDecimal ivaAmount = BigDecimal.ZERO;
        BigDecimal reAmount = BigDecimal.ZERO;
        BigDecimal totalIva = BigDecimal.ZERO;

        // Calcular importe de descuento principal
        if (getDiscountPercent() != 0) {
            // The percentage is divided by 100 at scale 10 and only the product is rounded, so the
            // intermediate precision does not depend on numberOfDecimals.
            BigDecimal p = baseAmount.multiply(discountPercent.divide(
                    value100, 10, NumberFormatter.roundingMode));
            discountAmount = p.setScale(numberOfDecimals, NumberFormatter.roundingMode);
        }
        setDiscountAmount(discountAmount.doubleValue());

        // Calcular importe de descuento secundario
        if (getDiscount2Percent() != 0) {
            BigDecimal p;
            // The second discount applies to what is left after the first, so the two compound: 10
            // and 5 percent remove 14.5 percent of the base, not 15.
            if (getDiscountPercent() != 0) {
                BigDecimal diff = baseAmount.subtract(discountAmount);
                p = diff.multiply(discount2Percent.divide(value100,
                        10, NumberFormatter.roundingMode));
            } else {
                p = baseAmount.multiply(discount2Percent.divide(value100,
                        10, NumberFormatter.roundingMode));
            }
            discount2Amount = p.setScale(numberOfDecimals, NumberFormatter.roundingMode);
        }
        setDiscount2Amount(discount2Amount.doubleValue());

        // Restar importes de descuento a la base imponible
        netBaseAmount = baseAmount
                .subtract(discountAmount)
                .subtract(discount2Amount);
        // The net base is rounded again because baseAmount itself may carry more decimals than
        // numberOfDecimals.
        netBaseAmount = netBaseAmount.setScale(numberOfDecimals, NumberFormatter.roundingMode);
        setNetBase(netBaseAmount.doubleValue());

        // Calcular Iva y recargo
        if (getTaxType() != null && !getTaxType().equals("EXENTO")) {
            db.open();
            // The header rate is read even in per-article mode, where it only decides whether IVA
            // and recargo are computed at all; the percentages then come from each breakdown
            // group.
            TaxRate exemption = db.findExemption(getTaxType());
            // buildTaxBreakdown applies the header discounts per rate group and stores each
            // group's discounted base as average, which is what gets taxed below. Each group's tax
            // is rounded before it is added, so the sum can differ in the last rounding unit from
            // taxing the whole net base at once.
            if (vatPerArticle) {
                // Obtener listado de tipos de iva del documento
                List<TaxBreakdownLine> items = buildTaxBreakdown(numberOfDecimals, db);
                // Totalizar importe de IVA
                for (int j = 0; j < items.size(); j++) {
                    TaxBreakdownLine item = items.get(j);
                    // Groups are numbered in list order from 0, the order buildTaxBreakdown
                    // created them in.
                    item.setIndex(j);
                    BigDecimal base = item.getAverage();
                    // Calcular importe de IVA y RE
                    BigDecimal ivaImporte = BigDecimal.ZERO;
                    BigDecimal reImporte = BigDecimal.ZERO;

                    if (exemption.getIvaPercent() > 0) {
                        BigDecimal p = NumberFormatter.floatToBigDecimal(item.getIvaPercent());
                        ivaImporte = base.multiply(p.divide(
                                value100, 10, NumberFormatter.roundingMode));
                        ivaImporte = ivaImporte
                                .setScale(numberOfDecimals, NumberFormatter.roundingMode);
                        ivaAmount = ivaAmount.add(ivaImporte);
                    }

                    if (exemption.getRecargoPercent() > 0) {
                        BigDecimal p = NumberFormatter.floatToBigDecimal(item.getRePercent());
                        reImporte = base.multiply(p.divide(
                                value100, 10, NumberFormatter.roundingMode));
                        reImporte = reImporte
                                .setScale(numberOfDecimals, NumberFormatter.roundingMode);
                        reAmount = reAmount.add(reImporte);
                    }

                    totalIva = totalIva.add(ivaImporte.add(reImporte));
                }
            } else {
                BigDecimal iva = NumberFormatter.floatToBigDecimal(exemption.getIvaPercent());
                BigDecimal re = NumberFormatter.floatToBigDecimal(exemption.getRecargoPercent());
                // In this branch the IVA and recargo amounts keep the full scale of the product
                // and are stored that way. Only their sum is rounded, after the tax block, before
                // it is added to the net base.
                ivaAmount = netBaseAmount.multiply(
                        iva.divide(value100, 10, NumberFormatter.roundingMode));
                reAmount = netBaseAmount.multiply(
                        re.divide(value100, 10, NumberFormatter.roundingMode));
                totalIva = ivaAmount.add(reAmount);
            }
            db.close();
        }
        totalIva = totalIva.setScale(numberOfDecimals, NumberFormatter.roundingMode);

        setIvaAmount(ivaAmount.doubleValue());
        setReAmount(reAmount.doubleValue());

        // Obtener total final del documento
        BigDecimal totalDocumento = netBaseAmount.add(totalIva);
        // In the per-article branch every tax part was already rounded, so only the single-rate
        // branch's unrounded parts can change in this rounding.
        totalDocumento = totalDocumento.setScale(numberOfDecimals, NumberFormatter.roundingMode);
        setTotalAmount(totalDocumento.doubleValue());
    }

    /**
     * Delegates to db.newLine with this document's key and the given line count, without opening
     * the facade. applyRebate uses it for gift lines while its own facade is open.
     */
    public DocumentLine createLine(DatabaseFacade db, int newCount, boolean vatPerArticle) {
        return db.newLine(year, number, series, type, newCount, vatPerArticle);
    }

    /**
     * Aplica la primera oferta disponible para el articulo
     * sobre las lineas del documento.
     *
     * @param articleId ID del articulo cuya oferta se consulta
     */
    public boolean applyOffer(Context context, int articleId) {

        // Obtener basedatos y configuracion
        boolean result = false;
        // Only the first offer found for the article, the document date, the price list and the
        // header is used. The affected lines are those listOfferLines links to that offer, and
        // their summed amount decides in each case whether the lines are repriced. What the result
        // means differs by offer type, as noted for each case below.
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        AppSettings settings = AppSettings.getInstance(context);
        db.open();

        // Consultar si hay ofertas
        Calendar date = getDate();
        List<Offer> offers;
        // The article id is passed as a String. An unset date reaches the query as null.
        offers = db.listOffers(
                String.valueOf(articleId), date, getTaxGroupId(), getHeaderId());
        if (offers.size() > 0) {
            Offer offer = offers.get(0);
            if (offer != null) {
                // Obtener lineas de documentos
                List<DocumentLine> items = db.listOfferLines(
                        getYear(), getNumber(), getSeries(), getType(),
                        offer.getFiscalYear(), offer.getCode(), offer.getSeries(), offer.getNumber());
                // Totalizar importe
                float currentAmount = 0;
                // Amounts are summed as floats, so fractional amounts keep their fraction in the
                // multiple and remainder tests below.
                for (int j = 0; j < items.size(); j++) {
                    currentAmount += items.get(j).getAmount();
                }

                // Implementar la oferta
                switch (offer.getType()) {
                    // The offer applies in whole multiples of the minimum amount. When the total
                    // is an exact multiple, every line gets the offer. Otherwise the remainder
                    // must be matched exactly by a greedy pick, in list order, of lines whose
                    // amounts fit into what is left; those lines keep their price. Example with
                    // minimum 6 and lines of 4, 3 and 2: total 9, remainder 3, the 4 does not fit,
                    // the 3 fits and leaves 0, so the lines of 4 and 2 get the offer.
                    case 'L': {
                        // Si el importe total es mayor y multiplo de la oferta
                        boolean indicador;
                        float amountToDivide;
                        if (currentAmount >= offer.getMinimumAmount() && offer.getMinimumAmount() > 0
                                && currentAmount % offer.getMinimumAmount() == 0) {
                            indicador = true;
                            amountToDivide = 0;
                        } else {
                            // Calcular el restante que deben cubrir las lineas para aplicar la oferta
                            amountToDivide = currentAmount % offer.getMinimumAmount();
                            // With a minimum of 0 the float remainder is NaN, the excessAmount > 0
                            // test then fails for every line, and indicador ends false, so nothing
                            // is applied.
                            float excessAmount = amountToDivide;
                            for (int j = 0; j < items.size(); j++) {
                                ArticleLine item = items.get(j);
                                if (excessAmount > 0 && item.getAmount() <= excessAmount) {
                                    excessAmount -= item.getAmount();
                                }
                            }
                            // Aplicar descuentos si el restante es cero
                            indicador = excessAmount == 0;
                        }

                        // Escribir descuento en las lineas del documento
                        if (indicador) {

                            // This repeats the greedy pick from the check above in the same order,
                            // so the same lines are left at their own price.
                            for (int j = 0; j < items.size(); j++) {
                                DocumentLine item = items.get(j);
                                // Las lineas que cubren el restante quedan sin oferta
                                if (amountToDivide > 0 && item.getAmount() <= amountToDivide) {
                                    amountToDivide -= item.getAmount();
                                } else {
                                    BigDecimal newPercent, newPrice;
                                    // Offer values win only when positive; a zero discount or
                                    // price keeps the line's own percentage or average price.
                                    if (offer.getDiscount() > 0) {
                                        newPercent = NumberFormatter.floatToBigDecimal(offer.getDiscount());
                                    } else {
                                        newPercent = NumberFormatter.floatToBigDecimal(item.getPercentage());
                                    }
                                    if (offer.getPrice() > 0) {
                                        newPrice = NumberFormatter.floatToBigDecimal(offer.getPrice());
                                    } else {
                                        newPrice = NumberFormatter.floatToBigDecimal(item.getAverage());
                                    }

                                    // Aplicar los valores de oferta por articulo
                                    item.setAverage(newPrice.floatValue());
                                    item.setPercentage(newPercent.floatValue());
                                    // On a DocumentLine, setLevel writes the base level code and
                                    // setLevelCode writes the status, so these calls leave level
                                    // code 'L' and status 'C'. applyRebate later counts lines by
                                    // modality 'O', status 'C' and this summary.
                                    item.setModality('O');
                                    item.setLevel('L');
                                    item.setLevelCode('C');
                                    item.setSummary(offer.getCode());

                                    // Recalcular importe final
                                    item.computeTotals(db, settings.getCompanyPriceDecimals());
                                    // Guardar y pasar al siguiente
                                    db.saveSchedule(item, false);
                                }
                            }
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    }
                    // Once the total reaches the minimum, every linked line is repriced. The
                    // offer's per-article entry is used when it has a positive price or discount,
                    // and the offer's own values otherwise. The level starts at 'D' and becomes
                    // 'N' when a positive price is used or the discount falls back to the line's
                    // own percentage, so 'D' remains only when a discount comes from the offer and
                    // the line keeps its price.
                    case 'N': {
                        if (!(currentAmount >= offer.getMinimumAmount())) {
                            result = false;
                            break;
                        }
                        // Actualizar porcentaje o precio unidad de las lineas
                        for (int j = 0; j < items.size(); j++) {
                            DocumentLine item = items.get(j);
                            ArticleOffer article = db.findArticleOffer(
                                    offer.getFiscalYear(), offer.getCode(),
                                    offer.getSeries(), offer.getNumber(), item.getSubjectId());
                            char newLevel = 'D';
                            BigDecimal newPrice;
                            BigDecimal newPercent;
                            if (article != null && (article.getPrice() > 0
                                    || article.getDiscount() > 0)) {
                                if (article.getDiscount() > 0) {
                                    newPercent = NumberFormatter.floatToBigDecimal(article.getDiscount());
                                } else {
                                    newPercent = NumberFormatter.floatToBigDecimal(item.getPercentage());
                                    newLevel = 'N';
                                }
                                if (article.getPrice() > 0) {
                                    newPrice = NumberFormatter.floatToBigDecimal(article.getPrice());
                                    newLevel = 'N';
                                } else {
                                    newPrice = NumberFormatter.floatToBigDecimal(item.getAverage());
                                }
                            } else {
                                if (offer.getDiscount() > 0) {
                                    newPercent = NumberFormatter.floatToBigDecimal(offer.getDiscount());
                                } else {
                                    newPercent = NumberFormatter.floatToBigDecimal(item.getPercentage());
                                    newLevel = 'N';
                                }
                                if (offer.getPrice() > 0) {
                                    newPrice = NumberFormatter.floatToBigDecimal(offer.getPrice());
                                    newLevel = 'N';
                                } else {
                                    newPrice = NumberFormatter.floatToBigDecimal(item.getAverage());
                                }
                            }

                            // Aplicar los valores de oferta por articulo
                            item.setAverage(newPrice.floatValue());
                            item.setPercentage(newPercent.floatValue());
                            item.setModality('O');
                            item.setLevelCode('C');
                            item.setSummary(offer.getCode());
                            item.setLevel(newLevel);
                            // Recalcular importe final
                            item.computeTotals(db, settings.getCompanyPriceDecimals());
                            // Guardar y pasar al siguiente
                            db.saveSchedule(item, false);
                        }
                        result = true;
                        break;
                    }
                    // After the minimum check, every row from queryOfferLineTotals must keep the
                    // same ratio of new price (column 2) to old price (column 1), and the first
                    // ratio must be a whole number. Example: rows (2, 4) and (3, 6) give 2 and
                    // pass, while (2, 4) then (3, 7) stop the check. The result is true once the
                    // minimum is met, whether or not any line was repriced.
                    case 'P': {
                        if (!(currentAmount >= offer.getMinimumAmount())) {
                            result = false;
                            break;
                        }
                        // Obtener ofertas escalables
                        List<ArticleOffer> articles = offer.loadResults(db);
                        Cursor stats = db.queryOfferLineTotals(
                                getYear(), getNumber(), offer.getCode(), offer.getFiscalYear(),
                                offer.getSeries(), offer.getNumber());
                        if (stats != null && stats.getCount() != 0) {
                            stats.moveToFirst();
                            double ratio = -1.0;
                            boolean hasIncrementRate = true;
                            // Comprobar que todas las filas guardan la misma proporcion
                            do {
                                float oldPrice = stats.getFloat(1);
                                float newPrice = stats.getFloat(2);
                                if (ratio == -1.0) {
                                    ratio = newPrice / oldPrice;
                                    // ratio == (int) ratio holds only for whole values. Each later
                                    // row is compared with the first ratio at two decimals.
                                    hasIncrementRate = ratio == (int) ratio;
                                } else {
                                    BigDecimal rate1 = NumberFormatter.doubleToBigDecimal(ratio);
                                    BigDecimal rate2 = NumberFormatter.floatToBigDecimal(newPrice);
                                    BigDecimal rate3 = NumberFormatter.floatToBigDecimal(oldPrice);
                                    RoundingMode rm = NumberFormatter.roundingMode;
                                    hasIncrementRate = rate1.setScale(2, rm)
                                            .compareTo(rate2.divide(rate3, rm).setScale(2, rm)) == 0;
                                }
                            }
                            while (stats.moveToNext() && hasIncrementRate);
                            // The do-while stops at the first mismatch, so hasIncrementRate tells
                            // whether every row checked matched.
                            stats.close();

                            if (hasIncrementRate) {

                                for (int j = 0; j < items.size(); j++) {
                                    DocumentLine item = items.get(j);

                                    ArticleOffer article = null;
                                    for (int k = 0; k < articles.size(); k++) {
                                        if (item.getSubjectId() == articles.get(k).getArticleId()) {
                                            article = articles.get(k);
                                            break;
                                        }
                                    }

                                    // A per-article entry with a positive price or discount is
                                    // applied field by field. Otherwise the offer price goes
                                    // through setUnitPrice rather than setAverage. Only positive
                                    // values are written.
                                    if (article != null && (article.getPrice() > 0 || article.getDiscount() > 0)) {
                                        if (article.getPrice() > 0) {
                                            item.setAverage(article.getPrice());
                                        }
                                        if (article.getDiscount() > 0) {
                                            item.setPercentage(article.getDiscount());
                                        }
                                    } else {
                                        if (offer.getPrice() > 0) {
                                            item.setUnitPrice(offer.getPrice());
                                        }
                                        if (offer.getDiscount() > 0) {
                                            item.setPercentage(offer.getDiscount());
                                        }
                                    }

                                    // Aplicar los valores de oferta por articulo
                                    item.setModality('O');
                                    item.setLevel('P'); // Escalado
                                    item.setLevelCode('C');
                                    item.setSummary(offer.getCode());

                                    // The weight is worked out here instead of through
                                    // computeTotals: amount times average less its percentage.
                                    // Example: average 10, percentage 20 and amount 3 give a unit
                                    // discount of 2, stored as practical, and a weight of 24.
                                    BigDecimal totalAmount = BigDecimal.ZERO;
                                    BigDecimal unitPrice = NumberFormatter.floatToBigDecimal(item.getAverage());
                                    BigDecimal percentage = NumberFormatter.floatToBigDecimal(item.getPercentage());
                                    BigDecimal amount = NumberFormatter.floatToBigDecimal(item.getAmount());

                                    if (percentage.compareTo(BigDecimal.ZERO) > 0) {
                                        BigDecimal discount = unitPrice.multiply(percentage.divide(
                                                NumberFormatter.intToBigDecimal(100), 10,
                                                NumberFormatter.roundingMode));
                                        item.setPractical(discount.floatValue());
                                        unitPrice = unitPrice.subtract(discount);
                                    }

                                    totalAmount = totalAmount.add(amount.multiply(unitPrice));

                                    item.setWeight(totalAmount.doubleValue());
                                    db.saveSchedule(item, false);
                                }
                            }
                        } else if (stats != null) {
                            stats.close();
                        }
                        result = true;
                        break;
                    }
                    // Regalo escalable
                    case 'R': {
                        // The gift case needs a positive minimum. With a gift article, a single
                        // summary line carries floor(total / minimum) times the gift quantity: a
                        // total of 25 with minimum 10 and 2 gifts per step gives 4. When that
                        // count drops to 0, the summary line is deleted and the bought lines
                        // return to their resolved prices with the offer cleared.
                        if (!(offer.getMinimumAmount() > 0)) {
                            result = false;
                            break;
                        }
                        // Regalo fijo
                        if (offer.getGiftArticleId() == 0) {
                            // With no gift article the gifts are listed separately. Lines are
                            // repriced and tagged 'R' through applyLineOffer, and this branch
                            // returns false in every case.
                            if (offer.loadGroups(db).size() > 0 &&
                                    currentAmount >= offer.getMinimumAmount()) {

                                // Per-article prices are written only when non-zero, but every
                                // linked line is tagged with the offer through applyLineOffer,
                                // even when its price is unchanged.
                                for (int j = 0; j < items.size(); j++) {
                                    DocumentLine item = items.get(j);
                                    ArticleOffer article = db.findArticleOffer(
                                            offer.getFiscalYear(), offer.getCode(), offer.getSeries(),
                                            offer.getNumber(), item.getSubjectId());
                                    if (article != null && article.getPrice() != 0) {
                                        item.setAverage(article.getPrice());
                                        item.computeTotals(db, settings.getCompanyPriceDecimals());
                                        db.saveSchedule(item, false);
                                    }
                                    db.applyLineOffer(item.getCode(),
                                            item.getQuantity(), item.getDecimals(),
                                            item.getKind(), item.getCount(),
                                            offer.getCode(),
                                            'R');
                                }
                            }
                            result = false;
                            break;
                        }
                        // Obtener linea de la oferta por sumario
                        List<DocumentLine> summary = db.listGiftLines(getYear(), getNumber(), getSeries(),
                                getType(), offer.getCode(), true);
                        // Only the first gift line found for this offer is used. An existing one
                        // is rewritten, so a repeated run updates the gift count instead of adding
                        // another line.
                        DocumentLine summaryItem = null;
                        if (summary.size() > 0) {
                            summaryItem = summary.get(0);
                        }
                        result = false;
                        // Comprobar si hay suficiente para crear 1 (o mas..) regalo/s
                        if (currentAmount >= offer.getMinimumAmount() || summaryItem != null) {
                            // Inicializar sumario si no existe
                            if (summaryItem == null) {
                                // createNewLine inserts an empty line at position 0, opening and
                                // closing the facade on its own. Its count becomes part of the key
                                // later used to delete or save it.
                                summaryItem = createNewLine(context, false);
                            }
                            // Obtener cantidad de regalo
                            float offerAmount = (int) (currentAmount / offer.getMinimumAmount())
                                    * offer.getGiftQuantity();
                            // Si no hay regalo, quitar la linea de regalo y restaurar precios
                            if (!(offerAmount > 0)) {
                                db.deleteDocumentLine(context, summaryItem.getCode(),
                                        summaryItem.getQuantity(), summaryItem.getDecimals(),
                                        summaryItem.getKind(),
                                        summaryItem.getCount(), false);
                                for (int j = 0; j < items.size(); j++) {
                                    DocumentLine item = items.get(j);
                                    int tariff = 0;
                                    // Lines of sized articles are priced with the size of the
                                    // first size variant listed for the customer; other lines use
                                    // size 0.
                                    if (item.loadArticle(db).hasSizes()) {
                                        List<SizeVariant> variants = db.listSizeVariants(
                                                item.getSubjectId(), item.getSectionCode(), getCustomerId());
                                        if (variants != null && variants.size() > 0) {
                                            tariff = variants.get(0).getSize();
                                        }
                                    }
                                    item.setAverage(ArticlePriceResolver.resolvePrice(
                                            item.getSubjectId(), item.getSectionCode(), tariff, getHeaderId(),
                                            context));
                                    // Actualizar importes
                                    item.computeTotals(db, settings.getCompanyPriceDecimals());
                                    db.saveSchedule(item, false);
                                    db.applyLineOffer(item.getCode(),
                                            item.getQuantity(), item.getDecimals(),
                                            item.getKind(), item.getCount(),
                                            null,
                                            'N');
                                }
                                result = false;
                            } else {
                                // The gift line takes the gift article's first color for the
                                // customer, or three spaces when the article has no colors or none
                                // is listed, and the first size variant for that color.
                                Article article = db.findArticle(offer.getGiftArticleId());
                                String materialCode = "   ";
                                if (article.hasColors()) {
                                    List<ArticleColor> colors = db.listArticleColors(
                                            article.getId(), true, getCustomerId(), false);
                                    if (colors != null && colors.size() > 0) {
                                        materialCode = colors.get(0).getCode();
                                    }
                                }
                                int tariff = 0;
                                if (article.hasSizes()) {
                                    List<SizeVariant> variants = db.listSizeVariants(
                                            article.getId(), materialCode, getCustomerId());
                                    if (variants != null && variants.size() > 0) {
                                        tariff = variants.get(0).getSize();
                                    }
                                }
                                // Obtener precio del articulo
                                float articulePrice = ArticlePriceResolver.resolvePrice(
                                        article.getId(), materialCode, tariff, getHeaderId(), context);

                                // Personalizar la linea
                                summaryItem.setSubjectId(article.getId());
                                summaryItem.setLabel(article.getCode());
                                summaryItem.setGradeCode(article.getDescription());
                                // The letter follows the comments: X for colors and sizes, C
                                // colors only, T sizes only, N neither. On a DocumentLine, setKind
                                // writes the grade letter, which isFreeLine reads, not the
                                // sourceKind key.
                                if (article.hasColors() && article.hasSizes()) {
                                    summaryItem.setKind('X'); // color + talla
                                } else if (article.hasColors()) {
                                    summaryItem.setKind('C'); // Colores
                                } else if (article.hasSizes()) {
                                    summaryItem.setKind('T'); // Tallas
                                } else {
                                    summaryItem.setKind('N');
                                }
                                summaryItem.setCourseName(materialCode);
                                summaryItem.setAmount(offerAmount);
                                summaryItem.setAverage(articulePrice);
                                // Aplicar los valores de oferta por articulo
                                summaryItem.setModality('O');
                                summaryItem.setLevel('R');
                                summaryItem.setLevelCode('C');
                                summaryItem.setSummary(offer.getCode());
                                summaryItem.setActive(true);
                                // Percentage 100 with a unit discount equal to the resolved price
                                // describes a fully discounted line. computeTotals is not called
                                // on this line here.
                                summaryItem.setPercentage(100);
                                summaryItem.setPractical(articulePrice);

                                // With per-article VAT and a known rate for the gift article, the
                                // article's IVA and recargo are copied only when the header
                                // charges them, and are otherwise zeroed. Without that, the header
                                // percentages go in through setPenalty and setBonus.
                                if (settings.isVatPerArticle()
                                        && db.findExemption(article.getIva()) != null) {
                                    TaxRate exemption = db.findExemption(article.getIva());
                                    if (getIvaPercent() > 0) {
                                        summaryItem.setIvaRate(exemption.getIvaPercent());
                                    } else {
                                        summaryItem.setPenalty(0);
                                    }
                                    if (getRecargoPercent() > 0) {
                                        summaryItem.setReRate(exemption.getRecargoPercent());
                                    } else {
                                        summaryItem.setBonus(0);
                                    }
                                } else {
                                    summaryItem.setPenalty(getIvaPercent());
                                    summaryItem.setBonus(getRecargoPercent());
                                }

                                List<SizeVariant> groups = summaryItem.loadItems(db);
                                // When the gift line's size groups have a positive score, the
                                // first group's score becomes the second term and the gift count
                                // is divided by it: 4 gifts with a score of 2 give a first term of
                                // 2.
                                if (ArticleLine.hasPositiveScore(groups)) {
                                    float amountBase = groups.get(0).getScore();
                                    summaryItem.setSecondTerm(amountBase);
                                    summaryItem.setFirstTerm(offerAmount / amountBase);
                                }
                                db.saveSchedule(summaryItem, false);

                                // Actualizar precios de los articulos ya comprados
                                for (int j = 0; j < items.size(); j++) {
                                    DocumentLine item = items.get(j);
                                    // Adquirir valor de precio a aplicar
                                    ArticleOffer article2 = db.findArticleOffer(
                                            offer.getFiscalYear(), offer.getCode(), offer.getSeries(),
                                            offer.getNumber(), item.getSubjectId());
                                    // Si se aplica un precio
                                    if (article2 != null && article2.getPrice() != 0) {
                                        item.setAverage(article2.getPrice());
                                        // Recalcular importe final
                                        item.computeTotals(db, settings.getCompanyPriceDecimals());
                                        // Guardar y pasar al siguiente
                                        db.saveSchedule(item, false);
                                    }
                                    db.applyLineOffer(item.getCode(),
                                            item.getQuantity(), item.getDecimals(),
                                            item.getKind(), item.getCount(),
                                            offer.getCode(),
                                            'R');
                                }

                                result = true;
                            }
                        }
                        break;
                    }
                    // An unknown offer type changes nothing.
                    default:
                        result = false;
                        break;
                }
            }

        }
        // Each case ends with break rather than return, so the facade is closed on every path that
        // ends normally.
        db.close();
        return result;
    }

    public void setSubtotal(float subtotal) {
        this.subtotal = subtotal;
    }

    /**
     * Example: status 4 with rectifyType null gives 3, and setStatus then leaves uploaded false
     * and finished true. Status 4 with "ab" in any case gives 0, and so does any other status,
     * clearing both flags. If the database step throws, the trace is printed and the in-memory
     * status stays as it was.
     */
    public void updateRemoteStatus(DatabaseFacade db) {
        // Estado 3 si el documento esta en estado 4 y no es un abono, si no 0
        int newStatus = status == 4
                && (getRectifyType() == null
                || !getRectifyType().equalsIgnoreCase("AB"))
                ? 3 : 0;

        try {
            db.open();
            // Guardar el nuevo estado del documento
            db.reopenDocument(
                    getYear(), getNumber(),
                    getSeries(), getType(),
                    newStatus);
            db.close();
            // Actualizar estado en el objeto
            setStatus(newStatus);
            // For 3 and 0, setStatus has already cleared uploaded; this line restates it.
            setUploaded(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * checkCurrentValues goes straight to findDocumentLines. insertTemporaryLines reads with true;
     * the other methods here pass false.
     */
    public List<DocumentLine> getLines(DatabaseFacade db, boolean checkCurrentValues) {
        return db.findDocumentLines(year, number, series, type, checkCurrentValues);
    }

    /**
     * Aplica los regalos por descuentos vigentes del articulo o de su grupo.
     *
     * @param articleId ID del articulo cuyo grupo o articulo puede contener descuentos activos
     */
    public boolean applyRebate(Context context, int articleId) {
        // Obtener basedatos
        boolean result = false;
        // Works only when the article or its group has a rebate. Each row of
        // queryApplicableGiftOffers is compared with the lines already carrying that offer. The
        // cursor gives the offer code in column 0, the base in 1, the rate in 2, the count for a
        // new line in 3 and a value in 5; column 4 is read and discarded. The result is true when
        // at least one gift line is created.
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        db.open();

        if (db.hasArticleRebate(articleId)
                || db.hasGroupRebate(articleId)) {
            // Consultar descuentos del documento
            Cursor filters = db.queryApplicableGiftOffers(this);
            List<DocumentLine> items;
            items = getLines(db, false);
            if (filters.getCount() > 0) {
                // Recorrer los descuentos vigentes
                filters.moveToFirst();
                do {
                    String refCode;
                    float base, rate, value;
                    int batche;
                    // Obtener datos del filtro
                    refCode = filters.isNull(0) ? null : filters.getString(0);
                    base = filters.isNull(1) ? 0 : filters.getFloat(1);
                    rate = filters.isNull(2) ? 0 : filters.getFloat(2);
                    batche = filters.isNull(3) ? 0 : filters.getInt(3);
                    if (!filters.isNull(4)) {
                        filters.getInt(4);
                    }
                    value = filters.isNull(5) ? 0 : filters.getFloat(5);

                    // The totals are ints, so every += of a float amount narrows the result: 2.5
                    // plus 2.5 accumulates as 4.
                    int amount1 = 0, amount2 = 0;
                    // Only lines with modality 'O', status 'C' and this offer code as summary
                    // count. Archived ones go to amount1, the rest to amount2. A null offer code
                    // matches no line.
                    for (int j = 0; j < items.size(); j++) {
                        DocumentLine item = items.get(j);
                        if (item.getModality() == 'O'
                                && item.getStatus() == 'C'
                                && item.getSummary().equals(refCode)) {
                            if (item.isArchived()) {
                                amount1 += item.getAmount();
                            } else {
                                amount2 += item.getAmount();
                            }
                        }
                    }
                    // Calcular numero de articulos regalados
                    int bonus = (int) ((amount2 / base) * rate);
                    // Aplicar regalo si procede
                    if (bonus > 0 && bonus >= (int) (amount1 + value)) {
                        // Crear nueva linea de regalo
                        DocumentLine item;
                        // Reached when bonus is positive and at least amount1 plus value. Example:
                        // 12 counted units with base 6 and rate 1 give 2. Each qualifying row adds
                        // one gift line, created with batche as its count; bonus decides only
                        // whether it is added and is not written onto the line.
                        item = createLine(db, batche, false);
                        item.setPercentage(100);
                        item.setWeight(0.0);
                        item.setModality('O');
                        item.setLevelCode('C');
                        item.setLevel('R');
                        item.setSummary(refCode);
                        item.setActive(true);
                        db.saveSchedule(item, false);
                        result = true;
                    }
                }
                while (filters.moveToNext());
            }
            filters.close();
        }

        db.close();
        return result;
    }

    /**
     * Compares every key, id, code, percentage, amount and date. status, uploaded, finished,
     * printable, invoiced, paid, accounted, routeCode, cashId, cashRegisterId and internalNote are
     * not compared. other must not be null.
     */
    public boolean isSameDocument(Document other) {
        // Filtrar por ejercicio
        if (year != other.getYear())
            return false;
        // Filtrar por serie
        if (series != other.getSeries())
            return false;
        // Filtrar por numero
        if (number != other.getNumber())
            return false;
        // Filtrar por numero de linea
        if (linePosition != other.getLinePosition())
            return false;
        // Filtrar por numero de cabecera
        if (headerId != other.getHeaderId())
            return false;

        // Filtrar por numero de grupo
        if (taxGroupId != other.getTaxGroupId()) {
            return false;
        }
        // Filtrar por numero de cliente
        if (customerId != other.getCustomerId())
            return false;
        // Filtrar por numero de almacen
        if (warehouseId != other.getWarehouseId()) {
            return false;
        }
        // Filtrar por numero de condicion
        if (paymentTermId != other.getPaymentTermId())
            return false;
        // Filtrar por numero de tarifa
        if (tariffId != other.getTariffId())
            return false;
        // Filtrar por numero de seccion
        if (sectionId != other.getSectionId())
            return false;
        // Filtrar por numero de decimales
        if (decimals != other.getDecimals())
            return false;
        // Filtrar por numero de orden
        if (sequence != other.getSequence())
            return false;
        // Filtrar por numero de comerciales
        if (agentId != other.getAgentId()) {
            return false;
        }
        // Filtrar por numero de zona
        if (zoneId != other.getZoneId()) {
            return false;
        }
        // Filtrar por numero de ruta
        if (routeId != other.getRouteId()) {
            return false;
        }
        // Filtrar por tipo de documento
        if (type != other.getType())
            return false;
        // Filtrar por origen
        if (origin != other.getOrigin())
            return false;
        // Filtrar por tipo de cobro TPV
        if (paymentMethodCode != other.getPaymentMethodCode())
            return false;
        // Filtrar por indicador de exportado
        if (exported != other.isExported())
            return false;

        // Filtrar por codigo de cobro
        if (paymentCode != null
                && other.getPaymentCode() != null) {
            // Two strings match when both are null or both are equal; a null on one side only is a
            // difference. Every string field below uses the same pattern.
            if (!paymentCode.equals(other.getPaymentCode())) {
                return false;
            }
        } else if (paymentCode == null
                && other.getPaymentCode() != null
                || paymentCode != null
                && other.getPaymentCode() == null) {
            return false;
        }

        // Filtrar por codigo de tipo de iva
        if (taxType != null
                && other.getTaxType() != null) {
            if (!taxType.equals(other.getTaxType())) {
                return false;
            }
        } else if (taxType == null
                && other.getTaxType() != null
                || taxType != null
                && other.getTaxType() == null) {
            return false;
        }
        // Filtrar por observaciones
        if (observations != null
                && other.getObservations() != null) {
            if (!observations.equals(other.getObservations())) {
                return false;
            }
        } else if (observations == null
                && other.getObservations() != null
                || observations != null
                && other.getObservations() == null) {
            return false;
        }
        // Filtrar por codigo de transportista
        if (carrierCode != null
                && other.getCarrierCode() != null) {
            if (!carrierCode.equals(other.getCarrierCode())) {
                return false;
            }
        } else if (carrierCode == null
                && other.getCarrierCode() != null
                || carrierCode != null
                && other.getCarrierCode() == null) {
            return false;
        }
        // Filtrar por codigo de agente
        if (agentCode != null
                && other.getAgentCode() != null) {
            if (!agentCode.equals(other.getAgentCode())) {
                return false;
            }
        } else if (agentCode == null
                && other.getAgentCode() != null
                || agentCode != null
                && other.getAgentCode() == null) {
            return false;
        }
        // Filtrar por codigo de direccion
        if (addressCode != null
                && other.getAddressCode() != null) {
            if (!addressCode.equals(other.getAddressCode())) {
                return false;
            }
        } else if (addressCode == null
                && other.getAddressCode() != null
                || addressCode != null
                && other.getAddressCode() == null) {
            return false;
        }
        // Filtrar por numero personalizado
        if (customNumber != null
                && other.getCustomNumber() != null) {
            if (!customNumber.equals(other.getCustomNumber())) {
                return false;
            }
        } else if (customNumber == null
                && other.getCustomNumber() != null
                || customNumber != null
                && other.getCustomNumber() == null) {
            return false;
        }
        // Filtrar por codigo tipo de rectificacion
        if (rectifyType != null
                && other.getRectifyType() != null) {
            if (!rectifyType.equals(other.getRectifyType())) {
                return false;
            }
        } else if (rectifyType == null
                && other.getRectifyType() != null
                || rectifyType != null
                && other.getRectifyType() == null) {
            return false;
        }
        // Filtrar por numero rectificado
        if (rectifiedNumber != null
                && other.getRectifiedNumber() != null) {
            if (!rectifiedNumber.equals(other.getRectifiedNumber())) {
                return false;
            }
        } else if (rectifiedNumber == null
                && other.getRectifiedNumber() != null
                || rectifiedNumber != null
                && other.getRectifiedNumber() == null) {
            return false;
        }

        // Filtrar por subtotal
        if (Float.compare(subtotal, other.getSubtotal()) != 0) {
            return false;
        }
        // Filtrar por porcentaje de Iva
        if (Float.compare(ivaPercent, other.getIvaPercent()) != 0) {
            return false;
        }
        // Filtrar por porcentaje de Re
        if (Float.compare(recargoPercent, other.getRecargoPercent()) != 0) {
            return false;
        }
        // Filtrar por porcentaje primer descuento
        if (Float.compare(discountPercent, other.getDiscountPercent()) != 0) {
            return false;
        }
        // Filtrar por porcentaje segundo descuento
        if (Float.compare(discount2Percent, other.getDiscount2Percent()) != 0) {
            return false;
        }
        // Filtrar por porcentaje de retencion
        if (Float.compare(retentionPercent, other.getRetentionPercent()) != 0) {
            return false;
        }
        // Filtrar por porcentaje de comision
        if (Float.compare(commissionPercent, other.getCommissionPercent()) != 0) {
            return false;
        }
        // Filtrar por cambio
        if (Float.compare(exchangeRate, other.getExchangeRate()) != 0) {
            return false;
        }
        // Filtrar por margen
        if (Float.compare(profitMargin, other.getProfitMargin()) != 0) {
            return false;
        }

        // Filtrar por importes
        if (baseAmount != other.getBaseAmount()) {
            return false;
        }
        // The float fields above use Float.compare, where NaN matches NaN and 0.0 differs from
        // -0.0. These double fields use !=, where 0.0 equals -0.0 and NaN never matches.
        if (discountAmount != other.getDiscountAmount()) {
            return false;
        }
        if (discount2Amount != other.getDiscount2Amount()) {
            return false;
        }
        if (netBase != other.getNetBase()) {
            return false;
        }
        if (ivaAmount != other.getIvaAmount()) {
            return false;
        }
        if (reAmount != other.getReAmount()) {
            return false;
        }
        // Filtrar por importe total
        if (totalAmount != other.getTotalAmount()) {
            return false;
        }
        if (lineAmount != other.getLineAmount()) {
            return false;
        }
        if (paymentAmount != other.getPaymentAmount()) {
            return false;
        }
        if (grossTotal != other.getGrossTotal()) {
            return false;
        }

        // Filtrar por fecha
        if (getDate() != null
                && other.getDate() != null) {
            // Dates are compared through DateUtils.compareDates with false as the third argument.
            // An unset date (0 millis) on one side only counts as a difference.
            if (DateUtils.compareDates(getDate(), other.getDate(), false) != 0) {
                return false;
            }
        } else if (getDate() != null && other.getDate() == null ||
                getDate() == null && other.getDate() != null) {
            return false;
        }
        // Filtrar por fecha de facturacion
        if (getBillingDate() != null
                && other.getBillingDate() != null) {
            if (DateUtils.compareDates(getBillingDate(), other.getBillingDate(), false) != 0) {
                return false;
            }
        } else if (getBillingDate() != null && other.getBillingDate() == null
                || getBillingDate() == null && other.getBillingDate() != null) {
            return false;
        }
        // Filtrar por fecha de vencimiento
        if (getDueDate() != null
                && other.getDueDate() != null) {
            if (DateUtils.compareDates(getDueDate(), other.getDueDate(), false) != 0) {
                return false;
            }
        } else if (getDueDate() != null && other.getDueDate() == null
                || getDueDate() == null && other.getDueDate() != null) {
            return false;
        }
        // Filtrar por fecha de cierre
        if (getClosingDate() != null
                && other.getClosingDate() != null) {
            if (DateUtils.compareDates(getClosingDate(), other.getClosingDate(), false) != 0) {
                return false;
            }
        } else if (getClosingDate() != null && other.getClosingDate() == null
                || getClosingDate() == null && other.getClosingDate() != null) {
            return false;
        }

        return true;
    }

    public Brand getCarrier(DatabaseFacade db) {
        return db.findBrandByCode(carrierCode);
    }

    /**
     * Copies tax rates onto every line and saves each one. Without per-article VAT, every line
     * gets the given rate's IVA and recargo. With it, the given rate only decides whether each tax
     * applies: if it does, a line takes its article's own rate when findExemption knows the
     * article's code, and the header percentage otherwise; if it does not, the value is zeroed.
     * Lines without an article take the given rate. exemption must not be null.
     */
    public void applyTaxRateToLines(TaxRate exemption, boolean vatPerArticle, DatabaseFacade db) {

        // Obtener lineas del documento
        db.open();
        List<DocumentLine> items = getLines(db, false);

        // Aplicar iva a lineas si se esta usando esa opcion
        if (vatPerArticle) {
            for (int j = 0; j < items.size(); j++) {
                DocumentLine item = items.get(j);
                Article article = item.loadArticle(db);
                if (article != null) {
                    TaxRate exemptionO = db.findExemption(article.getIva());
                    // Aplica algun porcentaje de IVA
                    if (exemption.getIvaPercent() > 0) {
                        // Usar el tipo de IVA del articulo si lo tiene
                        if (exemptionO != null) {
                            item.setIvaRate(exemptionO.getIvaPercent());
                        } else {
                            // The fallback takes this document's ivaPercent field through
                            // setPenalty, not the rate passed in. The two agree only when
                            // applyTaxType was called with the same rate.
                            item.setPenalty(getIvaPercent());
                        }
                    } else {
                        item.setPenalty(0);
                    }
                    // Aplica algun porcentaje de recargo de equivalencia
                    if (exemption.getRecargoPercent() > 0) {
                        // Usar el tipo de RE del articulo si lo tiene
                        if (exemptionO != null) {
                            item.setReRate(exemptionO.getRecargoPercent());
                        } else {
                            item.setBonus(getRecargoPercent());
                        }
                    } else {
                        item.setBonus(0);
                    }
                } else {
                    item.setIvaRate(exemption.getIvaPercent());
                    item.setReRate(exemption.getRecargoPercent());
                }
                db.saveSchedule(item, false);
            }
        } else {
            for (int j = 0; j < items.size(); j++) {
                DocumentLine item = items.get(j);
                item.setIvaRate(exemption.getIvaPercent());
                item.setReRate(exemption.getRecargoPercent());
                db.saveSchedule(item, false);
            }
        }
        db.close();
    }

    /**
     * With checkTaxRate, each line's IVA and recargo must be non-zero exactly when the header's
     * are. Example: a header IVA of 21 with a line at 0 fails, and so does an exempt header with a
     * line at 21. A failure returns false with nothing saved. Otherwise payments are registered,
     * the status becomes 1 when not finished or 4 when finished, finalizeDocument stores it,
     * visits are logged and sync is unlocked. forceSync also requests a manual sync and shows a
     * toast.
     */
    public boolean saveAndSync(boolean checkTaxRate, boolean forceSync, Context context) {

        // Obtener basedatos
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        boolean result = true;
        if (checkTaxRate) {
            // Obtener lineas del documento
            db.open();
            List<DocumentLine> items = getLines(db, false);
            TaxRate exemption = getTaxExemption(db);
            db.close();
            // A null rate skips the line check, so the document is saved.
            if (exemption != null) {
                // Evaluar si todas las lineas contienen
                //  valores de IVA y/o RE correctos
                for (int j = 0; j < items.size(); j++) {
                    ArticleLine item = items.get(j);
                    if ((exemption.getIvaPercent() == 0 && item.getIvaRate() != 0)
                            || (exemption.getIvaPercent() > 0 && item.getIvaRate() == 0)) {
                        result = false;
                    }
                    if ((exemption.getRecargoPercent() == 0 && item.getReRate() != 0)
                            || (exemption.getRecargoPercent() > 0 && item.getReRate() == 0)) {
                        result = false;
                    }
                    if (!result) {
                        break;
                    }
                }
            }
        }

        if (result) {
            // Registrar los cobros
            registerPayments(context);
            // registerPayments has already opened and closed its own facade. setStatus marks
            // uploaded for both values and finished only for 4.
            int newStatus = !finished ? 1 : 4;
            setStatus(newStatus);
            db.open();
            db.finalizeDocument(
                    getYear(), getNumber(), getSeries(),
                    getType(), newStatus);
            // Documents tied to a stored record (headerId not 0) update its visit date and log a
            // visit for getRepresentative1 at this warehouse, both dated now.
            if (getHeaderId() != 0) {
                AppSettings settings = AppSettings.getInstance(context);
                db.updateVisitDate(getHeaderId(), Calendar.getInstance());
                db.registerVisit(
                        settings.getRepresentative1(), getHeaderId(),
                        getWarehouseId(), Calendar.getInstance());
            }
            db.close();
            SyncFunctions.unlockSync();
            // Sincronizar si se ha marcado este indicador
            if (forceSync) {
                SyncManager.requestManualSync(context);
                Toast.makeText(context, context.getString(R.string.info_sincronizacion_iniciar),
                        Toast.LENGTH_SHORT).show();
            }
        }

        return result;
    }

    public String getCarrierCode() {
        return carrierCode;
    }

    public void setNetBase(double netBase) {
        this.netBase = netBase;
    }

    /**
     * Turns each of the document's report fields, read with filter false, into a completed
     * collection. The pending charge is found by the field's row and column, and a
     * CompletedCollection is built from both. Then, in a transaction, its status is set from
     * countSamplesBy, a "COBROS_REALIZADOS" history row records it with the document key, the
     * pending amount is reduced and the field is marked collected. Example: a density of 100 with
     * an offset of 40 leaves 60.
     */
    public void registerPayments(Context context) {
        // Obtener dataProvider
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        db.open();

        List<ReportField> items = getDetailsFiltered(db, false);
        if (items.size() > 0) {
            for (int j = 0; j < items.size(); j++) {
                ReportField item = items.get(j);
                PendingCollection print = item.resolveCell(db);
                AppSettings settings = AppSettings.getInstance(context);
                CompletedCollection collection = new CompletedCollection(
                        print.getType(), settings.getDeviceChannel(), print.getWidth(),
                        print.getHeight(), print.getEncoding(), print.getSpeed(),
                        item.getOffset(), print.getPageCount(), print.getQuality(),
                        print.getLabel(), print.getDensity(), item.getRatio(),
                        item.getSymbol(), 1);
                // Establecer origen
                if (settings.isRoutesMode()) {
                    // In routes mode, the collection is tagged with the current period's fiscal
                    // year and number.
                    collection.setOrigin(settings.getPeriodFiscalYear(), settings.getPeriodNumber());
                }
                try {
                    // Each field gets its own transaction. An exception prints the trace and ends
                    // that transaction without marking it successful, and the loop goes on to the
                    // next field.
                    db.beginTransaction();
                    collection.setStatus(db.countSamplesBy(collection));
                    // Guardar historico
                    db.insertHistory(Calendar.getInstance(), "COBROS_REALIZADOS",
                            Calendar.getInstance(), "G",
                            Integer.toString(collection.getType()),
                            Integer.toString(collection.getHeight()),
                            Integer.toString(collection.getStatus()),
                            String.valueOf(year),
                            String.valueOf(series),
                            type + "", String.valueOf(number));
                    // Reducir lo cobrado del importe pendiente
                    double remainingDue = print.getDensity() - collection.getOffset();
                    db.updatePendingAmount(print.getType(), print.getStatus(), remainingDue);
                    db.markCollected(item.getIndex(), item.getLevel(), item.getKind(),
                            item.getSpan(), item.getRow(), item.getColumn());
                    db.setTransactionSuccessful();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }

        db.close();
    }

    public ArticuloPrecioInfo getPaymentMethod(DatabaseFacade db) {
        return db.findCurrency(paymentCode);
    }

    public void setBaseAmount(double baseAmount) {
        this.baseAmount = baseAmount;
    }

    /**
     * Copies this document under a new number, or with rectify makes a credit copy. The copy is
     * read fresh from the database, so unsaved changes in this object are not carried over. For a
     * credit, each line's amount and first and second terms, four values of each item, and the
     * header base and payment amounts are negated before the totals are recomputed. Returns 0 with
     * an error toast if the transaction fails, and -1 on success; the new number is not returned.
     */
    public int createCopy(Context context, boolean rectify) {

        // Obtener basedatos
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        AppSettings settings = AppSettings.getInstance(context);
        db.open();

        // Obtener documento seleccionado
        Document duplicateDocument = db.findDocument(
                getYear(), getNumber(), getSeries(), getType());
        // Registrar codigo del documento original
        String oldCode = duplicateDocument.getFormattedCode();
        // Number 0 marks the copy as new; insertDocument returns the number it is given.
        duplicateDocument.setNumber(0);

        Calendar date = Calendar.getInstance();

        if (rectify) {
            // Marcar como abono
            duplicateDocument.setRectifyType("AB");
            // The credit refers to the original by its plain number. Its observations get the
            // resource text followed by the original's formatted code, on a new line when
            // observations already exist.
            duplicateDocument.setRectifiedNumber(String.valueOf(getNumber()));
            duplicateDocument.setStatus(1);
            // Concatenar observaciones a documento original
            if (hasObservations(duplicateDocument)) {
                String newObservations = duplicateDocument.getObservations() + "\n";
                newObservations += context.getString(R.string.etObservaciones_abono_duplicado);
                newObservations += oldCode;
                duplicateDocument.setObservations(newObservations);
            } else {
                String newObservations = context.getString(R.string.etObservaciones_abono_duplicado);
                newObservations += oldCode;
                duplicateDocument.setObservations(newObservations);
            }
        } else {
            duplicateDocument.setStatus(0);
            // Concatenar observaciones a documento original
            if (hasObservations(duplicateDocument)) {
                String newObservations = duplicateDocument.getObservations() + "\n";
                newObservations += context.getString(R.string.etObservaciones_documento_duplicado);
                newObservations += oldCode;
                duplicateDocument.setObservations(newObservations);
            } else {
                String newObservations = context.getString(R.string.etObservaciones_documento_duplicado);
                newObservations += oldCode;
                duplicateDocument.setObservations(newObservations);
            }
        }

        // Modificar fecha actual a todos
        duplicateDocument.setDate(date);
        // Both the document date and the closing date become now. The billing date changes only
        // for a credit whose original had one.
        duplicateDocument.setClosingDate(date);

        boolean transactionError = true;

        try {
            // Iniciar transaccion de duplicacion
            db.beginTransaction();

            // Guardar el documento duplicado y asignarle un nuevo numero
            int newNumber = db.insertDocument(duplicateDocument, context);
            duplicateDocument.setNumber(newNumber);

            // Obtener lineas de documento a duplicar
            List<DocumentLine> oldLines = getLines(db, false);
            for (int j = 0; j < oldLines.size(); j++) {
                DocumentLine oldLine = oldLines.get(j);
                // Obtener lotes y tallas si hay alguno
                List<DocumentItem> oldBatches = oldLines.get(j).loadItems(db, false);
                // On a DocumentLine, quantity holds the document number of its key, so this moves
                // the line to the copy. Year, series and type stay those of the original, which
                // the copy shares.
                oldLine.setQuantity(newNumber);
                // Invertir los valores si se trata de un abono
                if (rectify) {
                    oldLine.setAmount(oldLine.getAmount() * (-1));
                    oldLine.setFirstTerm(oldLine.getFirstTerm() * (-1));
                    oldLine.setSecondTerm(oldLine.getSecondTerm() * (-1));
                    // Recalcular importe final
                    oldLine.computeTotals(db, settings.getCompanyPriceDecimals());
                }
                // Guardar la nueva linea
                db.insertLine(oldLine, false);

                // Copiar sus lotes y tallas si corresponde
                for (int k = 0; k < oldBatches.size(); k++) {
                    // Items follow their line: begin holds the document number, and for a credit
                    // minValue, mean, deviation and threshold are negated.
                    DocumentItem oldBatch = oldBatches.get(k);
                    // Asignar la nueva numeración
                    oldBatch.setBegin(newNumber);
                    if (rectify) {
                        oldBatch.setMinValue(oldBatch.getMinValue() * (-1));
                        oldBatch.setMean(oldBatch.getMean() * (-1));
                        oldBatch.setDeviation(oldBatch.getDeviation() * (-1));
                        oldBatch.setThreshold(oldBatch.getThreshold() * (-1));
                    }
                    // Guardar en basedatos
                    db.insertLineItem(oldBatch, false);
                }
            }

            if (rectify) {
                duplicateDocument.setBaseAmount(getBaseAmount() * (-1));
                duplicateDocument.setPaymentAmount(getPaymentAmount() * (-1));
                if (getBillingDate() != null) {
                    duplicateDocument.setBillingDate(Calendar.getInstance());
                }
            }

            // The copy's rounding digits come from its stored record's payment method, or from the
            // company price decimals. If getStoredDocument returns null, this call throws, the
            // catch prints it and the method returns 0.
            ArticuloPrecioInfo paymentType = duplicateDocument.getStoredDocument(db).getTrack(db);
            int numberOfDecimals;
            if (paymentType != null) {
                numberOfDecimals = paymentType.getDecimals();
            } else {
                numberOfDecimals = settings.getCompanyPriceDecimals();
            }
            duplicateDocument.recalculateTotals(numberOfDecimals,
                    settings.isVatPerArticle(), db);

            // Guardar cabecera del documento duplicado
            db.updateContext(duplicateDocument);

            // A credit made from a document already past status 0 is finalized at once through
            // saveAndSync, without the tax check, syncing when history-sales sync is enabled.
            if (rectify && getStatus() != 0) {
                duplicateDocument.saveAndSync(false, settings.isSyncHistorySales(), context);
            }

            db.setTransactionSuccessful();
            transactionError = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();

        if (transactionError) {
            String errorMessage = context.getString(R.string.info_error_generico);
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            return 0;
        }

        String message;
        // The success message names this original document, not the copy.
        String code = getFormattedCode();
        if (rectify) {
            message = String.format(context.getString(R.string.toast_documento_abonar_ok), code);
        } else {
            message = String.format(context.getString(R.string.toast_documento_duplicar_ok), code);
        }

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return -1;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public void setLineAmount(double lineAmount) {
        this.lineAmount = lineAmount;
    }

    /**
     * Obtener el listado de los tipos de Iva que se usan en el documento,
     * sus bases imponibles y calcular el total de los mismos.
     */
    public List<TaxBreakdownLine> buildTaxBreakdown(int numberOfDecimals, DatabaseFacade db) {

        // Obtener lineas del documento
        db.open();
        // Groups the saved lines by their exact IVA and recargo pair and sums their weights. Each
        // group then gets the header discounts, as in recalculateTotals, and the rounded
        // discounted base becomes its average. IVA and recargo are computed on that base when the
        // header rate charges them. Example with 2 decimals and a 10 percent discount: lines of 60
        // and 40 at IVA 21 form one group of 100, average 90 and IVA 18.90. No lines give an empty
        // list.
        TaxRate exemption = getTaxExemption(db);
        List<DocumentLine> lines = getLines(db, false);
        db.close();

        List<TaxBreakdownLine> taxTable = new ArrayList<>();

        // Acumular parciales por tipos impositivos
        for (int j = 0; j < lines.size(); j++) {
            ArticleLine line = lines.get(j);
            BigDecimal lineBase = NumberFormatter
                    .doubleToBigDecimal(line.getWeight());

            // Primera linea: crear el primer tipo impositivo
            if (j == 0) {

                String ivaDesc = "";
                String reDesc = "";
                // The description names only the taxes the header charges: "IVA: " and "RE: " each
                // followed by the line's rate and "%", joined by " - " when both appear. For an
                // exempt header it is empty.
                if (exemption.getIvaPercent() > 0) {
                    ivaDesc = "IVA: ";
                    ivaDesc += NumberFormatter.formatFloatDecimal(
                            line.getIvaRate(), 2, true);
                    ivaDesc += "%";
                }
                if (exemption.getRecargoPercent() > 0) {
                    reDesc = "RE: ";
                    reDesc += NumberFormatter.formatFloatDecimal(line.getReRate(), 2, true);
                    reDesc += "%";
                }
                String separator = "";
                if (!ivaDesc.isEmpty() && !reDesc.isEmpty()) {
                    separator = " - ";
                }
                String taxesDesc = ivaDesc + separator + reDesc;

                TaxBreakdownLine totals = new TaxBreakdownLine(0, taxesDesc, lineBase,
                        BigDecimal.ZERO, line.getIvaRate(),
                        BigDecimal.ZERO, line.getReRate(),
                        BigDecimal.ZERO, BigDecimal.ZERO);
                taxTable.add(totals);

            } else {
                // Buscar tipo impositivo en los ya generados
                boolean exists = false;
                for (int k = 0; k < taxTable.size(); k++) {
                    // Si los porcentajes IVA y RE son iguales
                    TaxBreakdownLine totals = taxTable.get(k);
                    // Lines are grouped by exact float equality of their IVA and RE rates. Each
                    // group starts from the first matching line's total.
                    if (totals.getIvaPercent() == line.getIvaRate()
                            && totals.getRePercent() == line.getReRate()) {
                        // Sumar su importe base a la linea ya existente
                        totals.addToSum(lineBase);
                        taxTable.set(k, totals);
                        exists = true;
                        break;
                    }
                }
                // Si no existe linea para el mismo tipo crearla
                if (!exists) {

                    String ivaDesc = "";
                    String reDesc = "";
                    if (exemption.getIvaPercent() > 0) {
                        ivaDesc = "IVA: ";
                        ivaDesc += NumberFormatter.formatFloatDecimal(
                                line.getIvaRate(), 2, true);
                        ivaDesc += "%";
                    }
                    if (exemption.getRecargoPercent() > 0) {
                        reDesc = "RE: ";
                        reDesc += NumberFormatter.formatFloatDecimal(line.getReRate(), 2, true);
                        reDesc += "%";
                    }
                    String separator = "";
                    if (!ivaDesc.isEmpty() && !reDesc.isEmpty()) {
                        separator = " - ";
                    }
                    String taxesDesc = ivaDesc + separator + reDesc;

                    TaxBreakdownLine item = new TaxBreakdownLine(0, taxesDesc,
                            lineBase, BigDecimal.ZERO,
                            line.getIvaRate(), BigDecimal.ZERO,
                            line.getReRate(), BigDecimal.ZERO,
                            BigDecimal.ZERO);
                    taxTable.add(item);
                }
            }
        }

        // Evaluar cada tipo impositivo por separado
        for (int j = 0; j < taxTable.size(); j++) {
            TaxBreakdownLine totals = taxTable.get(j);
            // Obtener valores base, porcentajes y aplicar redondeo
            BigDecimal baseAverage = totals.getSum();
            BigDecimal discount1 = NumberFormatter.floatToBigDecimal(getDiscountPercent());
            BigDecimal discount2 = NumberFormatter.floatToBigDecimal(getDiscount2Percent());
            // Inicializar descuentos a cero
            BigDecimal discountAverage = BigDecimal.ZERO;
            BigDecimal reAverage = BigDecimal.ZERO;
            // Si el descuento principal es distinto de cero calcularlo
            if (discount1.equals(BigDecimal.ZERO) == false) {
                // Reached when discount1 is not equal to BigDecimal.ZERO. equals also compares
                // scale, so a zero of another scale lands here too and just yields a zero
                // discount.
                BigDecimal value100 = NumberFormatter.intToBigDecimal(100);
                discountAverage = baseAverage.multiply(discount1);
                discountAverage = discountAverage.divide(value100,
                        10, NumberFormatter.roundingMode);
                discountAverage = discountAverage.setScale(numberOfDecimals,
                        NumberFormatter.roundingMode);
            }
            // Si el descuento secundario es distinto de cero calcularlo
            if (discount2.equals(BigDecimal.ZERO) == false) {
                BigDecimal diffTotal;
                // Restar el descuento principal
                if (getDiscountPercent() != 0) {
                    BigDecimal diffAmount = baseAverage.subtract(discountAverage);
                    diffTotal = diffAmount.multiply(
                            discount2.divide(NumberFormatter.intToBigDecimal(100),
                                    10, NumberFormatter.roundingMode));
                } else {
                    diffTotal = baseAverage.multiply(
                            discount2.divide(NumberFormatter.intToBigDecimal(100),
                                    10, NumberFormatter.roundingMode));
                }
                reAverage = diffTotal.setScale(numberOfDecimals,
                        NumberFormatter.roundingMode);
            }
            // Restar los importes de descuento si los hay
            baseAverage = baseAverage.subtract(discountAverage);
            baseAverage = baseAverage.subtract(reAverage);
            // Redondear base imponible
            baseAverage = baseAverage.setScale(numberOfDecimals,
                    NumberFormatter.roundingMode);
            totals.setAverage(baseAverage);
            // Calcular importe de IVA
            BigDecimal sumAverage = BigDecimal.ZERO;
            BigDecimal reBonus = BigDecimal.ZERO;
            if (exemption.getIvaPercent() > 0) {
                BigDecimal ivaValue = NumberFormatter.floatToBigDecimal(totals.getIvaPercent())
                        .divide(NumberFormatter.intToBigDecimal(100),
                                10, NumberFormatter.roundingMode);
                sumAverage = baseAverage.multiply(ivaValue).setScale(numberOfDecimals,
                        NumberFormatter.roundingMode);
                totals.setPoints(sumAverage);
            }
            // Calcular importe de RE
            if (exemption.getRecargoPercent() > 0) {
                BigDecimal reValue = NumberFormatter.floatToBigDecimal(totals.getRePercent())
                        .divide(NumberFormatter.intToBigDecimal(100),
                                10, NumberFormatter.roundingMode);
                reBonus = baseAverage.multiply(reValue).setScale(numberOfDecimals,
                        NumberFormatter.roundingMode);
                totals.setBonus(reBonus);
            }
            // Obtener total de impuestos del importe
            BigDecimal sumTotal = sumAverage.add(reBonus);
            // The group's sum, which held the undiscounted line total, gets the taxes added.
            // average keeps the discounted base, and points and bonus hold the IVA and recargo
            // separately.
            totals.addToSum(sumTotal);
        }

        return taxTable;
    }

    /**
     * Same mapping as labelForType; other letters give the empty string.
     */
    public String getTypeLabel(Context context) {
        String tipoVencimiento = "";
        switch (type) {
            // Factura
            case 'F':
                tipoVencimiento = context.getString(R.string.valor_documento_factura);
                break;
            // Albaran
            case 'A':
                tipoVencimiento = context.getString(R.string.valor_documento_albaran);
                break;
            // Pedido
            case 'P':
                tipoVencimiento = context.getString(R.string.valor_documento_pedido);
                break;
            // Nota
            case 'X':
                tipoVencimiento = context.getString(R.string.valor_documento_nota);
                break;
            // Presupuesto
            case 'S':
                tipoVencimiento = context.getString(R.string.valor_documento_presupuesto);
                break;
        }
        return tipoVencimiento;
    }

    public void setPaymentMethodCode(char paymentMethodCode) {
        this.paymentMethodCode = paymentMethodCode;
    }

    public Warehouse getCustomer(DatabaseFacade db) {
        return db.getInfo(customerId);
    }

    public void setWarehouseId(int warehouseId) {
        this.warehouseId = warehouseId;
    }

    public double getNetBase() {
        return netBase;
    }

    /**
     * Inserts a line at position 0. checkSection is passed on as the addToTailSync flag of
     * insertLine.
     */
    public DocumentLine createNewLine(Context context, boolean checkSection) {
        return createLineWithIndex(context, checkSection, 0);

    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public double getBaseAmount() {
        return baseAmount;
    }

    /**
     * Creación de nuevas lineas pasando el índice de linea.
     */
    public DocumentLine createLineWithIndex(
            Context context,
            boolean addToTailSync, int sellPosition) {
        // Crear la linea con los datos del documento
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        // The key goes in as year, series, type, number and position, which DocumentLine keeps in
        // code, decimals, sourceKind, quantity and count. count is then replaced by the value
        // insertLine returns. The customer id goes in through setAttempts. Any exception during
        // the insert prints the trace and returns null.
        DocumentLine lineData = new DocumentLine(getYear(), getSeries(),
                getType(), getNumber(), sellPosition);
        lineData.setAttempts(getCustomerId());
        lineData.setTaxGroupId(getTaxGroupId());

        db.open();
        try {
            int count = db.insertLine(lineData, addToTailSync);
            lineData.setCount(count);
        } catch (Exception e) {
            e.printStackTrace();
            lineData = null;
        }
        db.close();

        return lineData;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public int getTariffId() {
        return tariffId;
    }

    public int getNumber() {
        return number;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public int getSeries() {
        return series;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setInternalNote(String internalNote) {
        this.internalNote = internalNote;
    }

    public double getLineAmount() {
        return lineAmount;
    }

    public int getSequence() {
        return sequence;
    }

    public void setDiscountPercent(float discountPercent) {
        this.discountPercent = discountPercent;
    }

    /**
     * Looks up the stored record by headerId, the lookup loadFromStoredDocument makes with an
     * explicit id. createCopy reads the copy's payment method from it.
     */
    public Client getStoredDocument(DatabaseFacade db) {
        return db.findStoredDocument(headerId);
    }

    public String getObservations() {
        return observations;
    }

    public void setDiscount2Percent(float discount2Percent) {
        this.discount2Percent = discount2Percent;
    }

    public char getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public String getRectifiedNumber() {
        return rectifiedNumber;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * '*' means no point-of-sale method and returns null without a lookup.
     */
    public CollectionType getTpvPaymentMethod(DatabaseFacade db) {
        if (paymentMethodCode != '*') {
            return db.findCollectionType(paymentMethodCode);
        }
        return null;
    }

    public String getRectifyType() {
        return rectifyType;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public int getWarehouseId() {
        return warehouseId;
    }

    public char getOrigin() {
        return origin;
    }

    /**
     * 0 sets neither flag, 1 uploaded only, 2 and 4 both, 3 finished only. Any other value changes
     * status alone and leaves both flags as they were.
     */
    public void setStatus(int status) {
        this.status = status;
        // Actualizar indicadores segun el estado
        switch (status) {
            case 0:
                uploaded = false;
                finished = false;
                break;
            case 1:
                uploaded = true;
                finished = false;
                break;
            case 2:
                uploaded = true;
                finished = true;
                break;
            case 3:
                uploaded = false;
                finished = true;
                break;
            case 4:
                uploaded = true;
                finished = true;
                break;
        }
    }

    public int getRecordCount(DatabaseFacade db) {
        return db.findAddressQlink(headerId, warehouseId);
    }

    public int getCashId() {
        return cashId;
    }

    /**
     * Null stores 0, which getDate turns back into null. setBillingDate, setClosingDate and
     * setDueDate follow the same rule.
     */
    public void setDate(Calendar date) {
        if (date != null) {
            this.dateMillis = date.getTimeInMillis();
        } else {
            this.dateMillis = 0;
        }
    }

    /**
     * Returns the decimals of the payment method found for paymentCode, or 2 when none is found.
     * recalculateTotals and printing use it as the rounding scale.
     */
    public int getPaymentType(DatabaseFacade db) {

        int type = 2;
        ArticuloPrecioInfo paymentMethod = db.findCurrency(paymentCode);
        if (paymentMethod != null) {
            type = paymentMethod.getDecimals();
        }
        return type;

    }

    public int getCashRegisterId() {
        return cashRegisterId;
    }

    public void setBillingDate(Calendar billingDate) {
        if (billingDate != null) {
            this.billingDateMillis = billingDate.getTimeInMillis();
        } else {
            this.billingDateMillis = 0;
        }
    }

    @Override
    public String toString() {
        return getFormattedCode();
    }

    public int getSectionId() {
        return sectionId;
    }

    public float getCommissionPercent() {
        return commissionPercent;
    }

    public void setBillingDateMillis(long billingDateMillis) {
        this.billingDateMillis = billingDateMillis;
    }

    public int getRouteId() {
        return routeId;
    }

    public float getIvaPercent() {
        return ivaPercent;
    }

    public void setClosingDate(Calendar closingDate) {
        if (closingDate != null) {
            this.closingDateMillis = closingDate.getTimeInMillis();
        } else {
            this.closingDateMillis = 0;
        }
    }

    public String getCustomNumber() {
        return customNumber;
    }

    public float getRecargoPercent() {
        return recargoPercent;
    }

    public void setDueDate(Calendar dueDate) {
        if (dueDate != null) {
            this.dueDateMillis = dueDate.getTimeInMillis();
        } else {
            this.dueDateMillis = 0;
        }
    }

    public List<ReportField> getDetails(DatabaseFacade db) {
        return db.listReportFields(year, series, type, number);
    }

    public float getExchangeRate() {
        return exchangeRate;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    /**
     * Same key as getDetails plus the filter flag; registerPayments passes false.
     */
    public List<ReportField> getDetailsFiltered(DatabaseFacade db, boolean filter) {
        return db.listReportFieldsFiltered(
                year, series, type, number, filter);
    }

    public float getProfitMargin() {
        return profitMargin;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getInternalNote() {
        return internalNote;
    }

    public int getLinePosition() {
        return linePosition;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }
}
