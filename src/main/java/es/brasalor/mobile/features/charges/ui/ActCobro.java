/*
 * Shows a single collection against a customer and lets the user record it, edit its amount, date
 * and payment method, undo it, print it over Bluetooth, or export it as a PDF to view, share or
 * email. onCreate reads an action and identifying keys from the launching intent or from saved
 * state. It then loads a PendingCollection, a CompletedCollection, or for document charges also a
 * Document and a ReportField. refreshView fills the views and, when editing is allowed,
 * bindActions wires the editors and the collect button. Confirmations return through the
 * MessageDialog and RadioSelectionDialog listener methods, which write through DatabaseFacade and
 * finish with a result.
 */
package es.brasalor.mobile.features.charges.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import auth.AuthFunctions;
import app.clients.Client;
import app.clients.Contact;
import app.connection.ServerConnector;
import androidx.activity.result.contract.ActivityResultContracts;
import app.database.DatabaseFacade;
import app.dialog.AmountDialog;
import app.dialog.DatePickerHelper;
import app.dialog.EmailDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.PaymentResultDialog;
import app.dialog.RadioSelectionDialog;
import app.document.Document;
import app.document.ReportField;
import es.brasalor.mobile.R;
import app.log.LogReporter;
import app.pdf3.SendMailTask;
import app.http.NetworkUtils;
import app.printer2.CompletedCollection;
import app.printer2.CollectionType;
import app.printer2.PendingCollection;
import app.pdf2.ChargePdfGenerator;
import app.prefs.AppSettings;
import app.ticket.TicketPrinter;
import app.timesheet.Period;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActCobro extends AppCompatActivity implements MessageDialog.ButtonListener, RadioSelectionDialog.RadioListener {

    /**
     * Request codes travel as a "requestCode" int extra on launched intents, or in the bundle
     * handed to ChargePdfGenerator. The activityLauncher callback and pdfHandler switch on the
     * value read back to decide whether to view, share or email the PDF, or to process a gateway
     * payment. The Bluetooth code is put on the enable request, but bluetoothLauncher's callback
     * only looks at the result code.
     */
    private static final int REQUEST_CODE_ACT_COBRO_PDF          = 1189;
    private static final int REQUEST_CODE_ACT_COBRO_PDF_SHARE    = 1190;
    private static final int REQUEST_CODE_ACT_COBRO_PDF_EMAIL    = 1191;
    private static final int REQUEST_CODE_ACT_BLUETOOTH_SETTINGS = 1187;
    private static final int REQUEST_CODE_ACT_PASARELAPAGO       = 1188;

    /**
     * Tags for the confirmation dialogs. Each is also the fragment tag, and onPositive and
     * onNegative switch on it to learn which question was answered.
     */
    private static final String OPT_COBRO_ELIMINAR  = "dialog_eliminar_cobro";
    private static final String OPT_COBRO_IMPRIMIR  = "dialog_cobro_imprimir";
    private static final String OPT_COBRAR_ACTION   = "dialog_cobrar";
    private static final String OPT_PRINTER_UPTIMES = "dialog_actualizacion_lineprint";

    /**
     * Accepted values of the "COB_ACCION" extra. They choose what onCreate loads, the button text
     * in refreshView and which pay-image rule onSelected applies; any other value makes onCreate
     * finish with RESULT_CANCELED.
     */
    private static final String ACCION_COBRO_PENDIENTE_DOCUMENTO = "accion_cobro_pendiente_documento";
    private static final String ACCION_COBRO_PENDIENTE           = "accion_cobro_pendiente";
    private static final String ACCION_COBRO_REALIZADO           = "accion_cobro_realizado";

    /**
     * session and database are the application-wide singletons fetched in onCreate before anything
     * else uses them. action is set only in onCreate. screenTag is copied from the root layout's
     * tag in refreshView and later compared by updateToolbar, so refreshView must set it before
     * updateToolbar runs.
     */
    private AppSettings session;
    private DatabaseFacade database;
    private String action = null;
    private String screenTag;

    /**
     * Created in registerLaunchers during onCreate. The Activity Result API requires launchers to
     * be registered before the activity is started, so they cannot be created lazily on first use.
     */
    private ActivityResultLauncher<Intent> activityLauncher;
    private ActivityResultLauncher<Intent> bluetoothLauncher;
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Built lazily by showProgress and reused afterwards. hideProgress and onDestroy dismiss it.
     */
    private ProgressDialog progressDialog;
    private Handler pdfHandler;

    /**
     * Bundle keys for saved state. The three planning keys are also reused as extras for
     * ActCobroPDF, where they carry charge fields rather than the intent's own values.
     */
    private final static String KEY_ACTION          = "cobro_accion";
    private final static String KEY_CANAL_PLANNING  = "cobro_canal";
    private final static String KEY_CLIENTE_PLANNING= "cobro_cliente";
    private final static String KEY_AUTONUM_PLANNING= "cobro_autonum";

    /**
     * Written on every save, but read back by onCreate only when the restored action is the
     * document charge.
     */
    private final static String KEY_EJERCICIO_DOC  = "documento_ejercicio";
    private final static String KEY_CANAL_DOC      = "documento_canal";
    private final static String KEY_TIPO_DOC       = "documento_tipo";
    private final static String KEY_NUMERO_DOC     = "documento_numero";

    /**
     * invoice is the pending document found by customer and pickup, or by the charge's keys.
     * charge is either the stored completed collection or, for pending actions, a draft that
     * refreshView builds in memory. pendingCharge is the record already marked for a document
     * charge, and document is the document loaded by getFor. After refreshView, charge is non-null
     * whenever either charge or invoice was found.
     */
    private PendingCollection invoice;
    private CompletedCollection charge;
    private ReportField pendingCharge;
    private Document document;

    /**
     * Assigned in refreshView and updated later by the amount, date and method listeners, so those
     * listeners depend on refreshView having run first.
     */
    private TextView importeCobradoView, fechaCobradoView, formaCobroView;
    private ImageView payBbvaImage;
    private Button cobrarButton;

    /**
     * Checks both null and isShowing, so it can be called from result callbacks or onDestroy even
     * when no progress was ever shown.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the email defaults from settings and the charge's client, then opens EmailDialog. The
     * actual send happens in sendEmailRequest with the PDF produced by either export route. Each
     * database read is wrapped in its own open and close pair.
     */
    private void sendEmail(File file) {
        String origin = null, dest = null, subject = null, bcc = "";
        database.open();
        Client client = charge.resolveProfile(database);
        database.close();
        origin = session.getMailOrigin();
        subject = session.getMailSubject();
        // An empty configured subject is replaced by the default format filled with "Recibo", an
        // invoice code and the client name. The code is the page count of the PendingCollection
        // from createPrintJob when one exists. Otherwise it is the client code, charge height and
        // charge status joined by hyphens; for example, code 15, height 3 and status 7 give
        // "15-3-7".
        if (subject.isEmpty()) {
            database.open();
            PendingCollection invoice = charge.createPrintJob(database);
            database.close();
            String invoiceCode = (invoice != null) ? String.valueOf(invoice.getPageCount())
                    : client.getCode() + "-" + charge.getHeight() + "-" + charge.getStatus();
            subject = String.format(getString(R.string.pref_app_envios_asunto_defecto), "Recibo", invoiceCode, client.getName());
        }

        // Destino del email
        String destType = session.getMailDestType();
        // The recipient follows the configured type. "cliente" uses the client's email,
        // "personalizado" uses the stored address, and "contacto" joins every contact's email. Any
        // other value leaves the recipient empty.
        switch (destType) {
            case "cliente":
                dest = client.getEmail();
                break;
            case "personalizado":
                dest = session.getMailDest();
                break;
            case "contacto":
                database.open();
                List<Contact> contacts = client.getContacts(database);
                database.close();
                // A client with no contacts falls back to the client's own email rather than to an
                // empty recipient.
                if (contacts.size() > 0) {
                    StringBuilder concat = new StringBuilder();
                    for (int i=0 ; i<contacts.size() ; i++) {
                        // The separator is added only between entries. Contacts with emails E1, E2
                        // and E3 give "E1; E2; E3", with no leading or trailing "; ".
                        if (concat.length() == 0) {
                            concat.append(contacts.get(i).getEmail());
                        } else {
                            concat.append("; ").append(contacts.get(i).getEmail());
                        }
                    }
                    dest = concat.toString();
                } else {
                    dest = client.getEmail();
                }
                break;
            default:
                dest = "";
        }
        // CC del email
        String ccType = session.getMailCopyType();
        // The copy address follows the same type rules as the recipient, with the result going
        // into bcc. Unknown types give an empty string.
        switch (ccType) {
            case "cliente":
                bcc = client.getEmail();
                break;
            case "personalizado":
                bcc = session.getMailDest();
                break;
            case "contacto":
                database.open();
                List<Contact> contacts = client.getContacts(database);
                database.close();
                if (contacts.size() > 0) {
                    StringBuilder concat = new StringBuilder();
                    for (int i=0 ; i<contacts.size() ; i++) {
                        if (concat.length() == 0) {
                            concat.append(contacts.get(i).getEmail());
                        } else {
                            concat.append("; ").append(contacts.get(i).getEmail());
                        }
                    }
                    bcc = concat.toString();
                } else {
                    bcc = client.getEmail();
                }
                break;
            default:
                bcc = "";
        }
        // Mostrar diálogo
        String dialogTitle = getString(R.string.dialog_enviar_email_titulo);
        // The dialog is prefilled with the sender, recipient, subject, configured body and copy
        // address. The user may edit all of them before onSend receives the final arrays.
        EmailDialog dialog = EmailDialog.newInstance(dialogTitle, origin, dest, subject, session.getMailBody(), bcc);
        dialog.setListener(new EmailDialog.EmailListener() {
            @Override
            public void onSend(String sender, String[] dest, String subject, String text, boolean hasBcc, String[] bcc) {
                // The copy list is forwarded only when the dialog reports that copies are enabled.
                // Otherwise null is passed on as the copy argument.
                String[] cc = (hasBcc) ? bcc : null;
                sendEmailRequest(sender, dest, subject, text, cc, file);
            }
            @Override
            public void onCancelled() {
                // Do nothing
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog_enviar_email");
    }

    /**
     * Starts SendMailTask and handles its reply on the handler created here. The reply's "result"
     * int selects the dialog, toast or login redirect to show, and "error" carries an optional
     * server message.
     */
    private void sendEmailRequest(String sender, String[] dest, String subject, String text, String[] bcc, File file) {
        // The callback first hides progress and unlocks orientation so that every result,
        // including error codes, leaves the screen usable again.
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Ocultar progreso
                hideProgress();
                // Desbloquear orientación de pantalla
                ScreenTools.unlockOrientation(ActCobro.this);
                // Validar respuesta recibida del servidor
                Bundle data = msg.getData();
                int result = data.getInt("result");
                String message = data.getString("error");
                // Códigos de resultado posibles
                switch (result) {
                    // Result 1 shows the success text. Result 0 shows the server's "error" text,
                    // or the default failure text when it is missing or empty.
                    case 1:
                        message = getString(R.string.toast_email_enviado_ok);
                        // Showing a DialogFragment can throw, for example once the activity's
                        // state has been saved. In that case the same message falls back to a
                        // short toast.
                        try {
                            MessageDialogFragment.newInstance(getString(R.string.dialog_enviar_email_titulo), message, getString(R.string.boton_aceptar))
                                    .show(getSupportFragmentManager(), "dialog_enviar_documento");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 0:
                        if (message == null || message.isEmpty()) {
                            message = getString(R.string.toast_email_enviado_fail);
                        }
                        try {
                            MessageDialogFragment.newInstance(getString(R.string.dialog_enviar_email_titulo), message, getString(R.string.boton_aceptar))
                                    .show(getSupportFragmentManager(), "dialog_enviar_documento");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // These four codes all share one "no connection to service" message, with the
                    // same toast fallback.
                    case 1002:
                    case 1003:
                    case 1004:
                    case 10021:
                        try {
                            MessageDialogFragment.newInstance(getString(R.string.dialog_enviar_email_titulo), getString(R.string.info_sin_conexion_servicio), getString(R.string.boton_aceptar))
                                    .show(getSupportFragmentManager(), "dialog_enviar_documento");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getString(R.string.info_sin_conexion_servicio), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Result 2003 asks a yes/no question tagged "dialog_conflicto_cuenta", with
                    // this activity as the listener.
                    case 2003:
                        MessageDialog dialog = MessageDialog.newInstance(
                                getString(R.string.dialog_conflicto_cuenta_titulo),
                                getString(R.string.dialog_conflicto_cuenta_mensaje),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no),
                                null, null, "dialog_conflicto_cuenta");
                        dialog.setListener(ActCobro.this);
                        dialog.show(getSupportFragmentManager(), "dialog_conflicto_cuenta");
                        break;
                    // Codes 2001, 2002 and 2004 each pick their own toast text and then send the
                    // user to login. Code 2002 additionally calls clearLocalData through a
                    // ServerConnector before the redirect.
                    case 2002:
                    case 2004:
                    case 2001:
                        String text = "";
                        if (result == 2001) {
                            text = getString(R.string.dialog_sincronizacion_mensaje_denegado);
                        }
                        else if (result == 2002) {
                            text = getString(R.string.dialog_sincronizacion_mensaje_expulsado);
                            ServerConnector connector = new ServerConnector(ActCobro.this.getApplicationContext(), 0);
                            connector.clearLocalData();
                        }
                        else if (result == 2004) {
                            text = getString(R.string.dialog_sincronizacion_mensaje_desactivado);
                        }
                        Toast.makeText(getApplicationContext(),text, Toast.LENGTH_SHORT).show();
                        AuthFunctions.startLogin(ActCobro.this, false);
                        return false;
                }
                // Salir
                return false;
            }
        };
        // A Handler built without an explicit Looper uses the calling thread's looper. Because
        // this runs from the email dialog's callback on the UI thread, the result callback can
        // touch views.
        Handler handler = new Handler(callback);
        List<File> attach = new ArrayList<>();
        // The PDF is attached only if the path still points to an existing file; otherwise the
        // mail is sent with no attachment.
        if (file != null && file.exists()) {
            attach.add(file);
        }

        // Orientation is locked before the task starts and unlocked in the result callback. This
        // stops a rotation from recreating the activity while the progress dialog and the handler
        // are in use.
        ScreenTools.lockOrientation(this);
        SendMailTask task = new SendMailTask(this, handler, sender, dest, subject, text, bcc, attach, false);
        // showProgress builds the dialog only once, so this title and message apply only if no
        // earlier call already created progressDialog.
        showProgress(getString(R.string.dialog_enviar_email_titulo), getString(R.string.info_enviando), true, false ,false);
        task.execute();
    }

    // IMPRESION DE DOCUMENTOS
    private void printBluetooth(final boolean reconnect) {
        // Comprobar si bluetooth está activado en el teléfono
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.putExtra("requestCode", REQUEST_CODE_ACT_BLUETOOTH_SETTINGS);
            bluetoothLauncher.launch(intent);
        }
        else {
            // Imprimir a través de bluetooth
            Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The reply carries a "success" flag and an optional "message". When the
                    // message is missing or empty, the default complete or error text is chosen
                    // from the flag.
                    Bundle data = msg.getData();
                    boolean result = data.getBoolean("success");
                    String message = data.getString("message");
                    if (message == null || message.isEmpty()) {
                        if (result) {
                            message = getString(R.string.dialog_imprimir_bluetooth_complete_msg);
                        } else {
                            message = getString(R.string.dialog_imprimir_bluetooth_complete_error);
                        }
                    }
                    DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.dialog_imprimir_bluetooth_titulo), message, getString(R.string.boton_aceptar));
                    try {
                        dialog.show(getSupportFragmentManager(), "dialog_imprimir_bluetooth");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ActCobro.this, message, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            };
            // Looper.myLooper() is the looper of the calling thread. Calls come from UI callbacks,
            // so the result dialog is shown on the UI thread.
            Handler handlerPrintData = new Handler(Looper.myLooper(), callback);
            charge.connect(this, handlerPrintData, bluetoothLauncher, permissionLauncher, reconnect);
        }
    }

    /**
     * Refrescar pantalla a partir de los datos cargados
     */
    private void refreshView() {
        // Refrescar controles con los valores cargados
        RelativeLayout container = (RelativeLayout)findViewById(R.id.lytCobroContainer);
        // The layout's root tag tells which screen variant was inflated. updateToolbar compares it
        // with the TAG_PANTALLA_GRA strings to decide whether the bordered panels need restyling.
        screenTag = container.getTag().toString();

        // Valores header
        TextView invoiceView = (TextView)findViewById(R.id.tvCobroFactura);
        TextView value = (TextView)findViewById(R.id.tvCobroImporte);
        // Valores cliente
        TextView clientName = (TextView)findViewById(R.id.tvCobroClienteNombre);
        TextView clientBrand = (TextView)findViewById(R.id.tvCobroClienteMarca);
        TextView clientCif = (TextView)findViewById(R.id.tvCobroClienteCIF);
        TextView clientCode = (TextView)findViewById(R.id.tvCobroClienteCodigo);
        // Valores cobro
        TextView amount1 = (TextView)findViewById(R.id.tvCobroImporteDoc);
        importeCobradoView = (TextView)findViewById(R.id.tvCobroImporteCobrado);
        fechaCobradoView = (TextView)findViewById(R.id.tvCobroFechaCobrado);
        formaCobroView = (TextView)findViewById(R.id.tvCobroFormaCobro);
        TextView stdate = (TextView)findViewById(R.id.tvCobroFechaEmision);
        TextView endate = (TextView)findViewById(R.id.tvCobroFechaVencimiento);
        // Iconos de edición
        ImageView editCried = (ImageView)findViewById(R.id.imgCobroEditTotalCobrado);
        ImageView editDate = (ImageView)findViewById(R.id.imgCobroEditFechaCobrado);
        ImageView editPoint = (ImageView)findViewById(R.id.imgCobroEditFormaCobro);

        // The pay image is looked up here and read later by bindActions and onSelected, so both
        // rely on refreshView having run.
        payBbvaImage = (ImageView)findViewById(R.id.ivPayBbva);


        // The database stays open until the end of this method, so the resolveProfile, findFormat,
        // resolveStyle and existsPaymentCollection calls below need no open of their own.
        database.open();
        // Botón cobro
        cobrarButton = (Button) findViewById(R.id.btnCobroCobrar);
        // action is never null here, because onCreate calls refreshView only after validating it.
        // For a document charge, the button text depends on whether existsPaymentCollection finds it already
        // priced.
        if (action.equals(ACCION_COBRO_PENDIENTE_DOCUMENTO)) {
            // A document action whose getFor lookup returned null falls back to the plain collect
            // label. Otherwise existsPaymentCollection, keyed by the document and the invoice's
            // type and status, chooses between the update and mark labels.
            if (document != null) {
                boolean isPriced = database.existsPaymentCollection(document.getYear(),
                        document.getSeries(), document.getType(), document.getNumber(),
                        invoice.getType(), invoice.getStatus());
                if (isPriced) {
                    cobrarButton.setText(getString(R.string.btnCobroActualizar));
                } else {
                    cobrarButton.setText(getString(R.string.btnCobroMarcar));
                }
            } else {
                cobrarButton.setText(getString(R.string.btnCobroCobrar));
            }
        } else {
            cobrarButton.setText(getString(R.string.btnCobroCobrar));
        }

        // Two filling modes exist. With a stored charge (realised action), fields come from the
        // charge and the optional invoice. With only an invoice (pending actions), a draft charge
        // is built from the invoice at the end of that branch.
        if (charge != null) {
            // Rellenar primeros campos con los valores que se han cobrado
            if (charge.getScale() != 0) {
                value.setText(String.format(getString(R.string.format_cobro_valor_importe), NumberFormatter.formatDoubleDecimal(charge.getScale(), 2, true)));
            }
            else {
                if (invoice != null) {
                    value.setText(String.format(getString(R.string.format_cobro_valor_importe), NumberFormatter.formatDoubleDecimal(invoice.getRatio(), 2, true)));
                }
                else {
                    value.setText(String.format(getString(R.string.format_cobro_valor_importe), getString(R.string.info_no_valor)));
                }
            }
            // Número de factura
            if (charge.getColumns() != 0 && charge.getRows() != 0) {
                invoiceView.setText(String.format(getString(R.string.format_cobro_factura), charge.getColumns()));
            }
            else if (invoice != null && invoice.getPageCount() != 0 && invoice.getQuality() != 0) {
                invoiceView.setText(String.format(getString(R.string.format_cobro_factura), invoice.getPageCount()));
            }
            else {
                invoiceView.setText(getString(R.string.info_factura_sindatos));
            }
            // Identificador
            if (charge.getModel() != null && !charge.getModel().isEmpty()) {
                invoiceView.setText(invoiceView.getText().toString() + " [" + charge.getModel() + "] ");
            }

            Client profile = charge.resolveProfile(database);
            if (profile != null) {
                // Nombre del cliente
                if (profile.getName() != null && !profile.getName().isEmpty()) {
                    clientName.setText(profile.getName());
                } else {
                    clientName.setText(getString(R.string.info_sin_nombre));
                }
                // Marca del cliente
                if (profile.getBrand() != null && !profile.getBrand().isEmpty()) {
                    clientBrand.setText(profile.getBrand());
                } else {
                    clientBrand.setText(getString(R.string.info_sin_marca));
                }
                // CIF del cliente
                if (profile.getTaxId() != null && !profile.getTaxId().isEmpty()) {
                    clientCif.setText(profile.getTaxId());
                } else {
                    clientCif.setText("-");
                }
                // Código de cliente
                clientCode.setText(String.format(getString(R.string.format_cliente_codigo), profile.getCode()));
            }
            // Pestaña de cobros
            findViewById(R.id.lytCobroCobrar).setVisibility(View.GONE);

            // Si se trata de un documento informado, acciones no se muestran
            if (charge.getState() == 2) {
                // Ocultar opciones
                editDate.setVisibility(View.INVISIBLE);
                editCried.setVisibility(View.INVISIBLE);
                editPoint.setVisibility(View.INVISIBLE);
                cobrarButton.setEnabled(false);
            }
            else {
                bindActions();
            }

            // Cobros realizados
            if (invoice != null) {
                // Fecha emisión y vencimiento correspondientes al documento cobrado
                stdate.setText(DateUtils.formatNumericDate(invoice.getStartDate(), false, true, true));
                endate.setText(DateUtils.formatNumericDate(invoice.getEndDate(), false, true, true));
                // Importe pendiente de la factura
                amount1.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(invoice.getWeight(), 2, true)));
            }
            else {
                findViewById(R.id.tvCobroFechaEmisionLabel).setVisibility(View.GONE);
                findViewById(R.id.lytCobroFechaEmision).setVisibility(View.GONE);
                findViewById(R.id.tvCobroFechaVencimientoLabel).setVisibility(View.GONE);
                findViewById(R.id.lytCobroFechaVencimiento).setVisibility(View.GONE);
                amount1.setText(getString(R.string.info_no_valor));
            }
            // Importe cobrado
            importeCobradoView.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(charge.getOffset(), 2, true)));
            // Fecha de cobrado
            fechaCobradoView.setText(DateUtils.formatNumericDate(charge.getDate(), false, true, true));
            // Forma de cobro
            CollectionType point = charge.findFormat(database);
            if (point != null) {
                formaCobroView.setText(point.getPattern());
            }
        }
        else if (invoice != null) {
            // Rellenar los valores informados automáticamente
            value.setText(String.format(getString(R.string.format_cobro_valor_importe), NumberFormatter.formatDoubleDecimal(invoice.getDensity(), 2, true)));
            // Número de factura
            if (invoice.getPageCount() != 0 && invoice.getQuality() != 0) {
                invoiceView.setText(String.format(getString(R.string.format_cobro_factura), invoice.getPageCount()));
            } else {
                invoiceView.setText(getString(R.string.info_factura_sindatos));
            }
            // Identificador
            if (invoice.getLabel() != null && !invoice.getLabel().isEmpty()) {
                invoiceView.setText(invoiceView.getText().toString() + " [" + invoice.getLabel() + "] ");
            }

            Client profile = invoice.resolveProfile(database);
            if (profile != null) {
                // Nombre del cliente
                if (profile.getName() != null && !profile.getName().isEmpty()) {
                    clientName.setText(profile.getName());
                } else {
                    clientName.setText(getString(R.string.info_sin_nombre));
                }
                // Marca del cliente
                if (profile.getBrand() != null && !profile.getBrand().isEmpty()) {
                    clientBrand.setText(profile.getBrand());
                } else {
                    clientBrand.setText(getString(R.string.info_sin_marca));
                }
                // CIF del cliente
                if (profile.getTaxId() != null && !profile.getTaxId().isEmpty()) {
                    clientCif.setText(profile.getTaxId());
                } else {
                    clientCif.setText("-");
                }
                // Código de cliente
                clientCode.setText(String.format(getString(R.string.format_cliente_codigo), profile.getCode()));
            }

            // '*' marks "no payment method chosen". The collect button, the method dialog's
            // preselection and the pay image all test for it.
            char forma = '*';
            double importeCobrado = 0;
            // Si el cobro ya está marcado, tomar sus valores
            if (pendingCharge != null) {
                forma = pendingCharge.getSymbol();
                importeCobrado = pendingCharge.getRatio();
                // Forma de cobro
                CollectionType point = pendingCharge.resolveStyle(database);
                if (point != null) {
                    formaCobroView.setText(point.getPattern());
                }
            } // En otro caso, el importe cobrado por defecto es el importe pendiente del documento
            else {
                forma = '*';
                importeCobrado = invoice.getDensity();
            }

            // Pestaña de cobros
            // Referencia al cobro é inicializacion de datos
            Calendar cFechaVencimiento = Calendar.getInstance();
            // Importe del documento
            amount1.setText(String.format(getString(R.string.format_importe_euros_sep),
                    NumberFormatter.formatDoubleDecimal(invoice.getWeight(), session.getCompanyPriceDecimals(), true)));
            // Importe cobrado
            importeCobradoView.setText(String.format(getString(R.string.format_importe_euros_sep),
                    NumberFormatter.formatDoubleDecimal(importeCobrado, session.getCompanyPriceDecimals(), true)));
            // Fecha emisión y vencimiento correspondientes con el documento cobrado
            stdate.setText(DateUtils.formatNumericDate(invoice.getStartDate(), false, true, true));
            endate.setText(DateUtils.formatNumericDate(invoice.getEndDate(), false, true, true));
            // Fecha de cobrado
            fechaCobradoView.setText(DateUtils.formatNumericDate(cFechaVencimiento, false, true, true));

            // The draft charge copies the invoice's keys, the current time, the pending density,
            // the chosen amount and the method. It is only held in memory here, and the later
            // save, collect or mark paths read from it.
            charge = new CompletedCollection(invoice.getType(), session.getDeviceChannel(),
                    invoice.getWidth(), invoice.getHeight(), invoice.getEncoding(), invoice.getSpeed(), cFechaVencimiento.getTimeInMillis(),
                    invoice.getPageCount(), invoice.getQuality(), invoice.getLabel(), invoice.getDensity(), importeCobrado, forma, 0);
            // Origen
            if (session.isRoutesMode()) {
                charge.setOrigin(session.getPeriodFiscalYear(), session.getPeriodNumber());
            }

            // Without permission for terminal payment, the editors are not bound. The collected
            // amount is shown as 0 in the company's decimals, the method as unavailable, and the
            // button is disabled, while the draft keeps its computed amount in memory.
            if (hasTerminalPayment()) {
                bindActions();
            }
            else {
                // Ocultar tab de cobrar
                findViewById(R.id.lytCobroCobrar).setVisibility(View.GONE);
                // Ocultar icono de edición
                editDate.setVisibility(View.INVISIBLE);
                editCried.setVisibility(View.INVISIBLE);
                editPoint.setVisibility(View.INVISIBLE);

                importeCobradoView.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(0.0, session.getCompanyPriceDecimals(), true)));
                // Forma de cobro
                formaCobroView.setText(getString(R.string.label_no_disponible));
                // Desactivar cobro
                cobrarButton.setEnabled(false);
            }

            // The gateway listener is only attached in the invoice branch, so for a stored charge
            // the image has no click action.
            payBbvaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gateway opens only when the chosen method is the card-terminal payment
                    // type. It receives the amount currently set on the charge.
                    if (charge.getMode() != '*' && charge.getMode() == session.getPaymentTerminalType()) {
                        Intent pasarelaPago = new Intent(ActCobro.this, ActPasarelaPago.class);
                        pasarelaPago.putExtra("extra_importe_cobrado", charge.getOffset());
                        pasarelaPago.putExtra("requestCode", REQUEST_CODE_ACT_PASARELAPAGO);
                        activityLauncher.launch(pasarelaPago);
                    }
                    else {
                        Toast.makeText(ActCobro.this, getString(R.string.info_datafono_noconfigurado), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Fin de carga, cerrar tabla
        database.close();
        // Cambiar color del actionbar y menú según el estado del cobro
        updateToolbar();
    }

    /**
     * Builds the handler that ChargePdfGenerator answers on. It reads the "requestCode" and
     * "FILEPATH" values from the message bundle and repeats the view, share and email handling
     * that the activityLauncher callback applies to ActCobroPDF results.
     */
    private void createResultHandler() {
        pdfHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                if(bundle != null) {
                    int mode = bundle.getInt("requestCode", 0);
                    // Progress is hidden for any message that has a bundle, before the code is
                    // checked. A message with an unknown code therefore still clears the spinner.
                    hideProgress();
                    switch (mode) {
                        case REQUEST_CODE_ACT_COBRO_PDF:
                        case REQUEST_CODE_ACT_COBRO_PDF_SHARE: {
                            String filepath = bundle.getString("FILEPATH");
                            if (filepath != null) {
                                File file = new File(filepath);
                                Uri path;
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    path = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    path = Uri.fromFile(file);
                                }
                                intent.setDataAndType(path, "application/pdf");
                                intent.putExtra(Intent.EXTRA_STREAM, path);

                                // The PDF code opens a viewer with ACTION_VIEW, and the share code
                                // uses ACTION_SEND with the same URI as EXTRA_STREAM.
                                if (mode == REQUEST_CODE_ACT_COBRO_PDF) {
                                    intent.setAction(Intent.ACTION_VIEW);
                                }
                                else {
                                    intent.setAction(Intent.ACTION_SEND);
                                }
                                // Without an installed app that can handle the intent,
                                // startActivity throws ActivityNotFoundException, which becomes a
                                // toast instead of a crash.
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.toast_no_app_pdf), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        }
                        // The email code does not open an app. It passes the generated file to
                        // sendEmail, which shows the compose dialog.
                        case REQUEST_CODE_ACT_COBRO_PDF_EMAIL: {
                            String filepath = bundle.getString("FILEPATH");
                            if (filepath != null) {
                                File file = new File(filepath);
                                sendEmail(file);
                            }
                            break;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Registers the three launchers. Their callbacks re-enter this activity: PDF results lead to
     * view, share or email handling; gateway results show the payment outcome; and Bluetooth
     * enable or permission results retry printBluetooth with reconnect true.
     */
    private void registerLaunchers() {
        // --------------------
        // REGISTRAR LANZADORES
        // --------------------

        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            /**
             * Recibir respuesta de la actividad lanzada según el requestCode adjunto.
             *
             * @param result Resultado de la actividad lanzada.
             */
            @Override
            public void onActivityResult(ActivityResult result) {
                // Obtener información útil adjunta
                Intent data = result.getData();
                // Results without an intent are ignored entirely. The request code is read from
                // the returned intent, not from the original one, so launched activities must echo
                // the "requestCode" extra back.
                if (data != null) {
                    int requestCode = data.getIntExtra("requestCode", 0);
                    int resultCode = result.getResultCode();
                    // Gestionar respuesta con código del activity lanzado
                    switch (requestCode) {
                        // ActCobroPDF
                        case REQUEST_CODE_ACT_COBRO_PDF:
                        case REQUEST_CODE_ACT_COBRO_PDF_SHARE: {
                            String filepath = data.getStringExtra("FILEPATH");
                            if (filepath != null) {
                                File file = new File(filepath);
                                Uri path;
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    path = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    path = Uri.fromFile(file);
                                }
                                intent.setDataAndType(path, "application/pdf");
                                intent.putExtra(Intent.EXTRA_STREAM, path);
                                if (requestCode == REQUEST_CODE_ACT_COBRO_PDF) {
                                    intent.setAction(Intent.ACTION_VIEW);
                                }
                                else {
                                    intent.setAction(Intent.ACTION_SEND);
                                }
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.toast_no_app_pdf), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        }
                        case REQUEST_CODE_ACT_COBRO_PDF_EMAIL: {
                            String filepath = data.getStringExtra("FILEPATH");
                            if (filepath != null) {
                                File file = new File(filepath);
                                sendEmail(file);
                            }
                            break;
                        }
                        case REQUEST_CODE_ACT_PASARELAPAGO:
                            // A result code of 5 counts as cancelled, and nothing is shown or
                            // cleared. Any other code reads the outcome that the gateway left in
                            // the session.
                            boolean cancelado = (resultCode == 5);
                            if (!cancelado) {
                                String paymentStatus = session.getPaymentStatus();
                                // "OK" and "KO" each show a PaymentResultDialog with a transparent
                                // window background. Any other status shows nothing. In every
                                // non-cancelled case the status is cleared and preferences are
                                // reset right after, and the "OK" dialog repeats the same clearing
                                // when it is dismissed.
                                switch (paymentStatus) {
                                    case "OK":
                                        LogReporter.logInfo("pagoBBVA", "El pago se ha realizado correctamente: " + paymentStatus);
                                        final Dialog dialog = new PaymentResultDialog(ActCobro.this, "pago_procesado");
                                        if (dialog.getWindow() != null) {
                                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        }
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                session.setPaymentStatus(null);
                                                session.resetPreferences();
                                            }
                                        });
                                        dialog.show();
                                        break;
                                    case "KO":
                                        LogReporter.logInfo("pagoBBVA", "No se ha podido realizar el pago: " + paymentStatus);
                                        Dialog dialog2 = new PaymentResultDialog(ActCobro.this, "error_procesar_pago");
                                        if (dialog2.getWindow() != null) {
                                            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        }
                                        dialog2.show();
                                        break;
                                }
                                session.setPaymentStatus(null);
                                session.resetPreferences();
                            }
                            break;
                    }
                }
            }
        });

        // Only RESULT_OK from the system enable prompt retries printing; a refusal does nothing.
        bluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    printBluetooth(true);
                }
            }
        });

        // A granted permission retries printing with reconnect true. A refusal shows an
        // explanation dialog instead of asking again.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                if (granted) {
                    printBluetooth(true);
                }
                else {
                    MessageDialogFragment.newInstance(
                            getString(R.string.dialog_imprimir_bluetooth_titulo),
                            getString(R.string.dialog_imprimir_bluetooth_permiso_denegado),
                            getString(R.string.boton_aceptar))
                            .show(getSupportFragmentManager(), "dialog_imprimir_bluetooth_permiso");
                }
            }
        });
    }

    /**
     * Attaches click handlers for the collected amount, the collected date, the payment method and
     * the collect button. Each handler edits the in-memory charge and its view. It is called from
     * refreshView for an editable stored charge, or for a draft when terminal payment is allowed.
     */
    private void bindActions() {
        // ------------------------
        // ASIGNAR EVENTOS A BOTONES
        // ------------------------
        // Importe cobrado - AL CLICKAR
        RelativeLayout lytImporteCobrado = (RelativeLayout) findViewById(R.id.lytCobroImporteCobrado);
        lytImporteCobrado.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The current amount is saved as "importe" in the dialog's params, so
                // onDefaultAmount can fall back to it when no invoice exists.
                Bundle info = new Bundle();
                info.putDouble("importe", charge.getOffset());
                AmountDialog dialog = AmountDialog.newInstance(
                        getString(R.string.dialog_introducir_documento_cobrado_titulo),
                        getString(R.string.dialog_introducir_documento_cobrado_mensaje),
                        charge.getOffset(), -1, -1, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar),
                        getString(R.string.dialog_introducir_documento_boton_seleccionar_total), info, "dialog_importe_cobrado");
                dialog.setListener(new AmountDialog.AmountDialogListener() {
                    @Override
                    public void onDefaultAmount(String tag, Bundle params) {
                        // The "select total" button picks the invoice density when both charge and
                        // invoice exist, the invoice ratio when only the invoice exists, and
                        // otherwise the stored "importe". For example, a draft over an invoice
                        // with 80.00 pending sets 80.00.
                        double offset = (charge != null && invoice != null) ? invoice.getDensity() :
                                (invoice != null) ? invoice.getRatio() : params.getDouble("importe", 0);
                        charge.setOffset(offset);
                        importeCobradoView.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(offset, 2, true)));
                    }
                    @Override
                    public void onAmountEntered(String tag, BigDecimal value, Bundle params) {
                        // The entered BigDecimal is converted to double for storage, and the view
                        // is always formatted with 2 decimals.
                        double offset = value.doubleValue();
                        charge.setOffset(offset);
                        importeCobradoView.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(offset,2 , true)));
                    }
                    @Override
                    public void onAmountCancelled(String tag, Bundle params) {
                        // Do nothing
                    }
                });
                dialog.show(getSupportFragmentManager(),"dialog_importe_cobrado");
            }
        });

        // Fecha de cobrado - AL CLICKAR
        RelativeLayout lytFechaCobrado = (RelativeLayout) findViewById(R.id.lytCobroFechaCobrado);
        lytFechaCobrado.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerHelper pickerHelper = new DatePickerHelper(
                        getString(R.string.dialog_fecha_cobrado_mensaje), charge.getDate(), true,
                        getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_cobrado");
                pickerHelper.setListener(new DatePickerHelper.DatePickerListener() {
                    @Override
                    public void onDateSet(String tag, Calendar date) {
                        // The chosen day is truncated to midnight, so the stored time is the start
                        // of that day regardless of when it was picked.
                        date.set(Calendar.HOUR_OF_DAY, 0);
                        date.set(Calendar.MINUTE, 0);
                        date.set(Calendar.SECOND, 0);
                        date.set(Calendar.MILLISECOND, 0);
                        charge.setDate(date);
                        fechaCobradoView.setText(DateUtils.formatNumericDate(date, false, true, true));
                    }
                    @Override
                    public void onCancel(String tag) {
                        // Do nothing
                    }
                });
                pickerHelper.getPicker().show(getSupportFragmentManager(), "dialog_fecha_cobrado");
            }
        });

        // Forma de cobro - AL CLICKAR
        // - comprobar si existen formas posibles de cobro
        database.open();
        List<CollectionType> points = database.listPoints();
        database.close();

        if (points.size() > 0) {
            findViewById(R.id.lytCobroFormaCobro).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    database.open();
                    List<CollectionType> points = database.listPoints();
                    database.close();
                    if (points.size() > 0) {
                        ArrayList<String> labels = new ArrayList<>();
                        ArrayList<String> codes = new ArrayList<>();
                        for (int i = 0; i < points.size(); i++) {
                            CollectionType point = points.get(i);
                            String pattern = point.getPattern();
                            labels.add(pattern);
                            // Each option's code is its start character as a one-letter string.
                            // onSelected takes the first character back to look the method up.
                            codes.add(String.valueOf(point.getStartChar()));
                        }
                        // The dialog preselects the charge's current method, or the first listed
                        // method when none has been chosen yet.
                        String item = codes.get(0);
                        item = (charge.getMode() != '*') ? String.valueOf(charge.getMode()) : item;
                        RadioSelectionDialog.newInstance(
                                getString(R.string.tvDocumentoFormaCobroLabel),
                                getString(R.string.boton_aceptar), getString(R.string.boton_cancelar),
                                "dialog_forma_cobro", labels, codes, item, null)
                                .show(getSupportFragmentManager(), "dialog_forma_cobro");
                    }
                }
            });
        }
        else {
            findViewById(R.id.imgCobroEditFormaCobro).setVisibility(View.GONE);
            formaCobroView.setText(getString(R.string.label_no_disponible));
            payBbvaImage.setVisibility(View.GONE);
        }

        cobrarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a chosen method, only a "choose a payment method" message is shown. With
                // one, a marked document charge is updated directly, and any other charge asks for
                // confirmation first.
                if (charge.getMode() != '*') {
                    if (pendingCharge != null) {
                        // The edited date, amount and mode are copied into pendingCharge before it
                        // is handed to insertPaymentCollection. On this path the screen closes without asking
                        // for confirmation.
                        pendingCharge.setOffset(charge.getTimeMillis());
                        pendingCharge.setRatio(charge.getOffset());
                        pendingCharge.setHexCharacter(charge.getMode());
                        database.open();
                        database.insertPaymentCollection(pendingCharge);
                        database.close();
                        finishWithResult(Activity.RESULT_OK);
                    }
                    else {
                        // A yes answer arrives in onPositive under OPT_COBRAR_ACTION.
                        MessageDialog dialog = MessageDialog.newInstance(
                                getString(R.string.dialog_cobrar_titulo),
                                getString(R.string.dialog_cobrar_mensaje),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no),
                                null, null, OPT_COBRAR_ACTION);
                        dialog.setListener(ActCobro.this);
                        dialog.show(getSupportFragmentManager(), OPT_COBRAR_ACTION);
                    }
                }
                else {
                    MessageDialogFragment.newInstance(
                            getString(R.string.dialog_forma_cobro_titulo),
                            getString(R.string.dialog_forma_cobro_mensaje),
                            getString(R.string.boton_aceptar)).
                            show(getSupportFragmentManager(), "dialog_forma_cobro");
                }
            }
        });
    }

    /**
     * Returns true when the create-payment permission is set and routes mode is off. In routes
     * mode, the period number must be non-zero and findLimited must return a period that is
     * running. Every other combination returns false.
     */
    private boolean hasTerminalPayment() {
        if (session.isPermCreatePayment()) {
            if (!session.isRoutesMode()) {
                return true;
            }
            else if (session.getPeriodNumber() != 0) {
                database.open();
                Period workKey = database.findLimited(session.getPeriodFiscalYear(), session.getPeriodChannel(), session.getPeriodNumber());
                database.close();
                return workKey != null && workKey.isRunning();
            }
        }
        return false;
    }

    /**
     * Finalizar ejecución de la pantalla y notificar resultado a la principal
     *
     * @param result Resultado con el que finalizar la pantalla
     */
    private void finishWithResult(int result) {
        // The result intent carries no extras; callers learn only the result code. The slide
        // animation is applied after finish so the screen exits in the opposite direction.
        Intent data = new Intent();
        setResult(result, data);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Mostrar o crear, en caso de que no exista, una ventana de ProgressDialog con los parámetros indicados
     *
     * @param title Título que identifica a la ventana
     * @param message Mensaje a mostrar mientras el progreso está activo
     */
    private void showProgress(String title, String message, boolean indeterminated, boolean persistent, boolean cancelable) {
        // The title, message and flags are used only when the dialog is first created; later calls
        // simply show the existing dialog again.
        if (progressDialog == null) {
            // Crear opción de progreso
            progressDialog = LocaleUtils.createProgressDialog(this, title, message, indeterminated, persistent, cancelable);
        }
        progressDialog.show();
    }

    /**
     * Actualizar colores y título de la barra según el estado del cobro.
     */
    private void updateToolbar() {
        // Cambiar color de la barra superior según el estado del cobro
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tvHeader = (TextView) findViewById(R.id.tvCobroFactura);
        LinearLayout lytHeader = (LinearLayout) findViewById(R.id.lytCobroImporte);
        TextView tvTitleCliente = (TextView) findViewById(R.id.tvCobroClienteTitulo);
        TextView tvTitleInfo = (TextView) findViewById(R.id.tvCobroInformacionTitulo);
        if (charge != null) {
            // Change status bar
            Window window = getWindow();
            // Window.setStatusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
            // set, so the flag is added before either colour is applied.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Change and tint widgets
            switch (charge.getState()) {
                case 2:
                    mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    tvHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    lytHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar_secondary));
                    tvTitleCliente.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background));
                    tvTitleInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background));
                    // Only the graphic layout variants, portrait or landscape, also swap their
                    // bordered panel drawables to match the state.
                    if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA)) || screenTag.equals(getString(R.string.TAG_PANTALLA_GRA_LANDSCAPE))) {
                        LinearLayout lytClienteParent = (LinearLayout) findViewById(R.id.lytCobroClienteParent);
                        RelativeLayout lytInformacion = (RelativeLayout) findViewById(R.id.lytCobroInformacion);
                        lytClienteParent.setBackgroundResource(R.drawable.border_layout_enviado);
                        lytInformacion.setBackgroundResource(R.drawable.border_layout_enviado);
                    }
                    break;
                case 1:
                    mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    tvHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                    lytHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar_secondary));
                    tvTitleCliente.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background));
                    tvTitleInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background));
                    // Modificar XML layouts en gráficas
                    if (screenTag.equals(getString(R.string.TAG_PANTALLA_GRA)) || screenTag.equals(getString(R.string.TAG_PANTALLA_GRA_LANDSCAPE))) {
                        LinearLayout lytClienteParent = (LinearLayout) findViewById(R.id.lytCobroClienteParent);
                        RelativeLayout lytInformacion = (RelativeLayout) findViewById(R.id.lytCobroInformacion);
                        lytClienteParent.setBackgroundResource(R.drawable.border_layout_finalizado);
                        lytInformacion.setBackgroundResource(R.drawable.border_layout_finalizado);
                    }
                    break;
            }
        }
        // The toolbar is installed as the action bar after recolouring. When no client resolves,
        // the title falls back to the generic screen title.
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Mostrar la flecha de retorno en el actionbar
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Actualizar título de la ventana
            database.open();
            Client profile = null;
            if (charge != null) {
                profile = charge.resolveProfile(database);
            }
            else if (invoice != null) {
                profile =  invoice.resolveProfile(database);
            }

            database.close();
            String title = (profile != null) ? String.format(getString(R.string.format_cobro_title_actionbar), profile.getName())
                    : getString(R.string.title_activity_act_cobro);
            actionBar.setTitle(title);
        }
    }

    // ***********************************************************************************************
    // ESCUCHADORES DE LOS DIALOGOS
    // ***********************************************************************************************

    /**
     * Selected radio item into dialog
     */
    @Override
    public void onSelected(String tag, String id, String text) {
        // Only the method dialog is handled here. The chosen id's first character is looked up
        // with findCode, and an unknown code leaves the charge unchanged.
        if (tag.equals("dialog_forma_cobro")) {
            database.open();
            CollectionType point = database.findCode(id.charAt(0));
            database.close();
            if (point != null) {
                if(charge != null) {
                    formaCobroView.setText(point.getPattern());
                    charge.setMode(point.getStartChar());

                    // The pay image is always hidden for document charges. Otherwise it is shown
                    // only when the chosen code is not '*' and equals the configured terminal
                    // type.
                    if (action.equals(ACCION_COBRO_PENDIENTE_DOCUMENTO)) {
                        payBbvaImage.setVisibility(View.GONE);
                    }
                    else if (point.getStartChar() != '*' && point.getStartChar() == session.getPaymentTerminalType()) {
                        payBbvaImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        payBbvaImage.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onNegative(String tag, Bundle info) {
        // Declining the printer update still prints, but with reconnect false.
        if (OPT_PRINTER_UPTIMES.equals(tag)) {
            // Imprimir nota de reparto correspondiente al cobro
            printBluetooth(false);
        }
    }

    /**
     * Positive option button on dialog pressed
     */
    @Override
    public void onPositive(String tag, Bundle info) {
        // Handles yes answers. The error flag is set only inside the transactional paths; on
        // success the screen finishes with RESULT_OK, and on failure a generic toast is shown and
        // the screen stays open.
        boolean error = false;
        switch (tag) {
            case OPT_COBRAR_ACTION:
                if (charge != null) {
                    database.open();
                    double offset;
                    // Marcar el documento como cobrado, pasando los importes correspondientes
                    if (document == null || pendingCharge != null) {
                        // Actualizar estado del cobro
                        charge.setState(1);
                        // Origen
                        if (session.isRoutesMode()) {
                            charge.setOrigin(session.getPeriodFiscalYear(), session.getPeriodNumber());
                        }

                        // Marcar como cobrado el documento, restarle el importe pagado para llevar un control
                        // Insertar un registro con la información de los cobros realizados
                        try {
                            // If any step throws, markTransactionSuccessful is skipped but
                            // endTransaction still runs from finally. The failure sets error, so
                            // the screen stays open.
                            database.beginTransaction();
                            // Consultar el siguiente registro disponible
                            int count = database.countSamplesBy(charge);
                            charge.setStatus(count);
                            // Marcar un registro con un la información necesaria para cobros realizados
                            database.insertNotes(Calendar.getInstance(), "COBROS_REALIZADOS",
                                    Calendar.getInstance(), "G", Integer.toString(charge.getType()),
                                    Integer.toString(charge.getHeight()), Integer.toString(charge.getStatus()));
                            // El importe pendiente del documento es el que se había guardado de carga menos el importe cobrado
                            offset = invoice.getDensity() - charge.getOffset();
                            database.updatePendingAmount(invoice.getType(), invoice.getStatus(), offset);
                            // Confirmar transacción
                            database.markTransactionSuccessful();
                        } catch (Exception e) {
                            error = true;
                            e.printStackTrace();
                        } finally {
                            database.endTransaction();
                        }
                    }
                    else {
                        ReportField endpoint = new ReportField(document.getYear(), document.getSeries(),
                                document.getType(), document.getNumber(), document.getHeaderId(),
                                invoice.getStatus(), charge.getOffset(), charge.getMode(),
                                charge.getTimeMillis(), false);
                        database.insertAlarmRecord(endpoint);
                    }
                    database.close();

                    if (!error) {
                        finishWithResult(Activity.RESULT_OK);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case OPT_COBRO_ELIMINAR:
                if (charge != null) {
                    database.open();
                    // A charge without a marked document is undone inside a transaction. The
                    // stored charge's level is reset with setLevelAll, and the collected amount is
                    // returned to the invoice when one exists.
                    if (pendingCharge == null) {
                        // Eliminar el cobro de carga, restaurar el importe real del documento si existe
                        // el proceso debe restablecer el cobro y el documento al estado inicial
                        try {
                            database.beginTransaction();
                            // Restaurar estado del cobro de carga
                            database.setLevelAll(charge.getType(), charge.getStatus(), charge.getHeight());
                            // Si existe el documento, restaurar también su estado
                            if (invoice != null) {
                                // Devolver el importe cobrado al importe pendiente
                                double offset = invoice.getDensity() + charge.getOffset();
                                invoice.setDensity(offset);
                                // Marcar como válido de nuevo
                                if (offset == invoice.getRatio()) {
                                    invoice.setMode('N');
                                }
                                // Guardar en base de datos la factura actualizada
                                database.updatePendingCharge(invoice);
                                // Actualizar la factura tras guardar
                                database.clearCollectionFinalized(invoice.getType(), invoice.getStatus());
                            }
                            // Confirmar transacción
                            database.markTransactionSuccessful();
                        } catch (Exception e) {
                            error = true;
                            e.printStackTrace();
                        } finally {
                            database.endTransaction();
                        }
                    }
                    else {
                        // A charge marked against a document is undone by writing its stored keys
                        // back through deletePaymentCollection. No transaction is opened on this path, so
                        // the error flag always stays false.
                        database.deletePaymentCollection(pendingCharge.getIndex(), pendingCharge.getLevel(), pendingCharge.getKind(),
                                pendingCharge.getSpan(), pendingCharge.getRow(), pendingCharge.getColumn());
                    }

                    database.close();
                    // Cerrar ventana con el código correspondiente según el resultado
                    if (!error) {
                        finishWithResult(Activity.RESULT_OK);
                    } else {
                        Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case OPT_COBRO_IMPRIMIR:
                // Imprimir nota de reparto correspondiente al cobro
                printBluetooth(true);
                break;

            case OPT_PRINTER_UPTIMES: {
                // Descargar última versión de LinePrint
                if (NetworkUtils.isOnline(this)) {
                    Handler.Callback cb = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            String response = msg.getData().getString("url");
                            if (response != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response));
                                startActivity(intent);
                            } else {
                                Toast.makeText(ActCobro.this, ActCobro.this.getString(R.string.info_error_descarga), Toast.LENGTH_LONG).show();
                            }
                            return false;
                        }
                    };
                    Handler handler = new Handler(cb);
                    TicketPrinter.PrintServiceDownloader downloader = new TicketPrinter.PrintServiceDownloader(this, handler);
                    downloader.startDownload();
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.info_sin_conexion_internet), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onNeutral(String tag, Bundle info) {
        // Do nothing
    }

    /**
     * Cancel option button on dialog pressed
     */
    @Override
    public void onCancelled(String tag) {
        // Do nothing
    }

    // **********
    // FIN CALLBACK
    // **********

    // ************************************************************************************************
    // REESCRITURA DE MÉTODOS HEREDADOS
    // ************************************************************************************************
    // ------------------------------------------
    // MÉTODOS HEREDADOS
    // ------------------------------------------
    @Override
    public void onBackPressed() {
        // Back always cancels. Edits to the draft that were not saved or collected are dropped.
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The singletons are fetched first because locale, loading and every later
        // method use them. setContentView must precede refreshView's view lookups.
        // registerLaunchers must run during onCreate.
        super.onCreate(savedInstanceState);
        database = DatabaseFacade.getInstance(getApplicationContext());
        session = AppSettings.getInstance(getApplicationContext());

        // Mantener mismo idioma en esta ventana
        LocaleUtils.applyLocale(this, session);
        // Fijar orientación vertical según el tamaño de pantalla
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Cargar interfaz gráfica
        setContentView(R.layout.activity_cobro);

        // Crear handler para gestionar las respuestas de los lanzamientos asíncronos
        createResultHandler();

        // Inicializar variables utilizadas para cargar el cobro
        int cliente = 0, recogida = 0, canal = 0;
        int docEjercicio = 0, docCanal = 0, docNumero = 0;
        char docTipo = '*';

        // Registrar lanzadores
        registerLaunchers();

        // Al arrancar se han recibido los datos identificativos del cobro realizado o pendiente
        if (savedInstanceState != null) {
            // Datos identificativos del cobro
            action = savedInstanceState.getString(KEY_ACTION);
            canal = savedInstanceState.getInt(KEY_CANAL_PLANNING, 0);
            cliente = savedInstanceState.getInt(KEY_CLIENTE_PLANNING, 0);
            recogida = savedInstanceState.getInt(KEY_AUTONUM_PLANNING, 0);
            // Estado al finalizar el cobro
            if (action != null && action.equals(ACCION_COBRO_PENDIENTE_DOCUMENTO)) {
                docEjercicio = savedInstanceState.getInt(KEY_EJERCICIO_DOC, 0);
                docCanal = savedInstanceState.getInt(KEY_CANAL_DOC, 0);
                docTipo = savedInstanceState.getChar(KEY_TIPO_DOC, '*');
                docNumero = savedInstanceState.getInt(KEY_NUMERO_DOC, 0);
                // Cargar datos del documento
                database.open();
                // getFor takes year, number, channel and type in that order. findPaymentCollection on
                // the next line takes year, channel, type and number, so the two argument lists
                // are not interchangeable.
                document = database.getFor(docEjercicio, docNumero, docCanal, docTipo);
                pendingCharge = database.findPaymentCollection(docEjercicio, docCanal, docTipo, docNumero, cliente, recogida);
                database.close();
            }
        }
        else {
            // Al iniciar la ventana es necesario pasar algunos parámetros con la información
            // necesaria para cargar el documento
            Intent intent = getIntent();
            if (intent != null) {
                // Datos identificativos del cobro
                action = intent.getStringExtra("COB_ACCION");
                cliente = intent.getIntExtra("COB_CLIENTE", 0);
                recogida = intent.getIntExtra("COB_AUTONUM", 0);
                canal = intent.getIntExtra("COB_CANAL", 0);

                if (action != null && action.equals(ACCION_COBRO_PENDIENTE_DOCUMENTO)) {
                    // Estado del documento después de finalizar el cobro
                    docEjercicio = intent.getIntExtra("DOC_EJERCICIO", 0);
                    docCanal = intent.getIntExtra("DOC_CANAL", 0);
                    docTipo = intent.getCharExtra("DOC_TIPO", '*');
                    docNumero = intent.getIntExtra("DOC_NUMERO", 0);
                    // Cargar datos del documento
                    database.open();
                    document = database.getFor(docEjercicio, docNumero, docCanal, docTipo);
                    pendingCharge = database.findPaymentCollection(docEjercicio, docCanal, docTipo, docNumero, cliente, recogida);
                    database.close();
                }
            }
        }

        // Validar acción enviada desde la ventana padre
        if (action != null) {
            // Both pending actions find the invoice by customer and pickup number. A missing
            // invoice finishes with RESULT_CANCELED before any view is filled.
            switch (action) {
                case ACCION_COBRO_PENDIENTE_DOCUMENTO:
                case ACCION_COBRO_PENDIENTE:
                    // Identificar documento cuyo cobro está pendiente, en base al cliente y recogida
                    // De esta forma es posible que un cliente pueda tener más de un cobro sin realizar
                    database.open();
                    invoice = database.findPendingCharge(cliente, recogida);
                    database.close();
                    // Validar resultado al cargar el documento
                    if (invoice != null) {
                        refreshView();
                    }
                    else {
                        Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                        finishWithResult(Activity.RESULT_CANCELED);
                    }
                    break;
                case ACCION_COBRO_REALIZADO:
                    // The realised action requires a non-zero channel. The stored charge is found
                    // by customer, pickup and channel, and the invoice is found by the charge's
                    // keys. refreshView runs even if the charge lookup returned null.
                    if (canal != 0) {
                        // Identificar documento cuyo cobro está realizado, en base al cliente, recogida e identificador de carga
                        // De esta forma es posible que un cliente pueda tener más de un cobro sin realizar
                        database.open();
                        charge = database.findPathAt(cliente, recogida, canal);
                        // Identifcar documento que ha sido cobrado para calcular el total anterior
                        if (charge != null) {
                            invoice = database.findPendingChargeByKey(charge.getType(), charge.getWidth(), charge.getNominalHeight(), charge.getEncoding(), charge.getSpeed());
                        }
                        database.close();
                        // Rellenar interfaz con datos del documento
                        refreshView();
                    }
                    else {
                        Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                        finishWithResult(Activity.RESULT_CANCELED);
                    }
                    break;
                default:
                    Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    finishWithResult(Activity.RESULT_CANCELED);
                    break;
            }
        }
        else {
            Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
            finishWithResult(Activity.RESULT_CANCELED);
        }
    }
    // ------------------------------------------
    // FIN MÉTODOS HEREDADOS
    // ------------------------------------------

    // ************************************************************************************************
    // FIN REESCRITURA DE MÉTODOS HEREDADOS
    // ************************************************************************************************

    // ************************************************************************************************
    // MENU OPCIONES
    // ************************************************************************************************

    /**
     * Inicializar opciones disponibles en el actionbar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Obtener referencia al menú de opciones
        getMenuInflater().inflate(R.menu.menu_cobro, menu);
        // Referencis a menú
        MenuItem optGuardar = menu.findItem(R.id.opc_cobro_guardar);
        MenuItem optBorrar = menu.findItem(R.id.opc_cobro_eliminar);
        MenuItem optImprimir  = menu.findItem(R.id.opc_cobro_imprimir);
        MenuItem optPdf = menu.findItem(R.id.opc_cobro_pdf);
        MenuItem optShare = menu.findItem(R.id.opc_cobro_compartir);
        MenuItem optEmail = menu.findItem(R.id.opc_cobro_email);
        // Ocultar opciones no necesarias al primero entrar
        optImprimir.setVisible(false);
        optPdf.setVisible(false);
        optShare.setVisible(false);
        optEmail.setVisible(false);

        // Activar o desactivar opciones dependiendo del estado del cobro
        if (pendingCharge != null) {
            // Ocultar acción de guardar
            optGuardar.setVisible(false);
        }
        else if (charge != null) {
            // Comprobar estado de la carga correspondiente al cobro
            if (charge.getStatus() == 0 || charge.getState() == 2) {
                // Ocultar acciones no necesarias
                optGuardar.setVisible(false);
                optBorrar.setVisible(false);

                // Si el cobro tiene identificador asignado, mostrar opciones de impresión y PDF
                if (charge.getStatus() != 0) {
                    // Activar opciones
                    if (LocaleUtils.isAvailable()) {
                        optImprimir.setVisible(true);
                        optPdf.setVisible(true);
                        optShare.setVisible(true);
                        optEmail.setVisible(true);
                    }
                }
            }
        }
        else if (invoice != null) {
            optGuardar.setVisible(false);
            optBorrar.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the progress window from staying attached after the activity is
        // gone.
        hideProgress();
    }

    /**
     * Opciones configuradas para el menú
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Responder al botón de retroceso del actionbar
            finishWithResult(RESULT_CANCELED);
        }
        else if (id == R.id.opc_cobro_guardar) {
            // Saving inserts the charge, adds the notes record and, with an invoice, sets its
            // pending amount to the ratio minus the collected amount. For example, a ratio of
            // 120.00 and 50.00 collected store 70.00.
            if (charge != null) {
                try {
                    database.open();
                    // Insertar información del cobro
                    database.insertCompletedCollection(charge);
                    // Insertar un registro con la información de los cobros realizados
                    database.insertNotes(Calendar.getInstance(), "COBROS_REALIZADOS",
                            Calendar.getInstance(), "G", Integer.toString(charge.getType()),
                            Integer.toString(charge.getHeight()), Integer.toString(charge.getStatus()));
                    if (invoice != null) {
                        // Marcar como cobrado el documento, restarle el importe pagado para llevar un control
                        double offset = invoice.getRatio() - charge.getOffset();
                        database.updatePendingAmount(invoice.getType(), invoice.getStatus(), offset);
                    }
                    database.close();
                    finishWithResult(Activity.RESULT_OK);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (id == R.id.opc_cobro_eliminar) {
            if (charge != null) {
                String title, message;
                // Delete and unmark share one confirmation tag. Only the wording changes, while
                // onPositive decides between them by whether pendingCharge exists.
                if (pendingCharge != null) {
                    title = getString(R.string.dialog_cobrar_desmarcar_titulo);
                    message = getString(R.string.dialog_cobrar_desmarcar_mensaje);
                }
                else {
                    title = getString(R.string.dialog_cobro_eliminar_titulo);
                    message = getString(R.string.dialog_cobro_eliminar_mensaje);
                }
                MessageDialog optBorrar = MessageDialog.newInstance(
                        title, message,
                        getString(R.string.boton_si),
                        getString(R.string.boton_no),
                        null, null, OPT_COBRO_ELIMINAR);
                optBorrar.setListener(this);
                optBorrar.show(getSupportFragmentManager(), OPT_COBRO_ELIMINAR);
            }
        }
        else if (id == R.id.opc_cobro_imprimir) {
            // Confirmación para imprimir el documento
            MessageDialog optImprimir = MessageDialog.newInstance(
                    getString(R.string.dialog_cobro_imprimir_titulo),
                    getString(R.string.dialog_cobro_imprimir_mensaje),
                    getString(R.string.boton_si),
                    getString(R.string.boton_no),
                    null,null,
                    OPT_COBRO_IMPRIMIR);
            optImprimir.setListener(this);
            optImprimir.show(getSupportFragmentManager(), OPT_COBRO_IMPRIMIR);
        }
        else if (id == R.id.opc_cobro_pdf || id == R.id.opc_cobro_compartir || id == R.id.opc_cobro_email) {
            // Generación y gestión de PDF
            if (charge != null) {
                // When the setting is on, ChargePdfGenerator writes the file in-app and answers
                // through pdfHandler. When it is off, ActCobroPDF is launched and answers through
                // activityLauncher. Both routes end in the same view, share or email handling.
                if (session.isPdfFormatPdfDocument()) {
                    // Guardar informacion del cobro en pdf
                    showProgress("", getApplicationContext().getString(R.string.info_pdf_generando), true, false, false);
                    ChargePdfGenerator pdfTask = new ChargePdfGenerator();
                    // Obtener factura actualizada
                    String pdfName;
                    database.open();
                    PendingCollection invoice = charge.createPrintJob(database);
                    database.close();

                    // The file name uses the invoice page count, as in "receipt_inv_15". Without
                    // an invoice it uses client code, height and status, as in
                    // "receipt_noinvoice_15-3-7".
                    if (invoice != null) {
                        pdfName = "receipt_inv_" + invoice.getPageCount();
                    } else {
                        database.open();
                        Client client = charge.resolveProfile(database);
                        database.close();
                        pdfName = "receipt_noinvoice_" + client.getCode() + "-" + charge.getHeight() + "-" + charge.getStatus();
                    }
                    Bundle params = new Bundle();
                    String path = FileTools.getChargesDir(getApplicationContext());
                    // The name is appended directly to the directory string from getChargesDir,
                    // with ".pdf" added.
                    String output = path + pdfName + ".pdf";
                    int itemId = item.getItemId();
                    if (itemId == R.id.opc_cobro_pdf) {
                        params.putInt("requestCode", REQUEST_CODE_ACT_COBRO_PDF);
                        pdfTask.launchGeneration(getApplicationContext(), charge, output, pdfHandler, params);
                    } else if (itemId == R.id.opc_cobro_compartir) {
                        params.putInt("requestCode", REQUEST_CODE_ACT_COBRO_PDF_SHARE);
                        pdfTask.launchGeneration(getApplicationContext(), charge, output, pdfHandler, params);
                    } else if (itemId == R.id.opc_cobro_email) {
                        params.putInt("requestCode", REQUEST_CODE_ACT_COBRO_PDF_EMAIL);
                        pdfTask.launchGeneration(getApplicationContext(), charge, output, pdfHandler, params);
                    }
                }
                else {
                    // Lanzar actividad del cobro PDF
                    Intent docIntent = new Intent(this, ActCobroPDF.class);
                    // The planning keys here carry charge fields: status under the pickup key,
                    // height under the channel key and type under the customer key.
                    docIntent.putExtra(KEY_AUTONUM_PLANNING, charge.getStatus());
                    docIntent.putExtra(KEY_CANAL_PLANNING, charge.getHeight());
                    docIntent.putExtra(KEY_CLIENTE_PLANNING, charge.getType());
                    // Enviar código de acción según selección de menú / opción
                    int itemId = item.getItemId();
                    if (itemId == R.id.opc_cobro_pdf) {
                        docIntent.putExtra("requestCode", REQUEST_CODE_ACT_COBRO_PDF);
                        activityLauncher.launch(docIntent);
                    } else if (itemId == R.id.opc_cobro_compartir) {
                        docIntent.putExtra("requestCode", REQUEST_CODE_ACT_COBRO_PDF_SHARE);
                        activityLauncher.launch(docIntent);
                    } else if (itemId == R.id.opc_cobro_email) {
                        docIntent.putExtra("requestCode", REQUEST_CODE_ACT_COBRO_PDF_EMAIL);
                        activityLauncher.launch(docIntent);
                    }
                }
            }
            else {
                Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Guardar datos
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The saved values are re-read from the launching intent rather than from the current
        // fields. A missing intent extra is stored as 0, '*' or null.
        super.onSaveInstanceState(outState);
        // Intent original de la ventana
        Intent unfolded = getIntent();
        if (unfolded != null) {
            // Datos identificativos del cobro
            String cobAction = unfolded.getStringExtra("COB_ACCION");
            int cobCliente = unfolded.getIntExtra("COB_CLIENTE", 0);
            int cobCoduni = unfolded.getIntExtra("COB_AUTONUM", 0);
            int cobCanal = unfolded.getIntExtra("COB_CANAL", 0);
            // Identificar documento cobrado, en caso de proceder
            int docEjercicio = unfolded.getIntExtra("DOC_EJERCICIO", 0);
            int docCanal = unfolded.getIntExtra("DOC_CANAL", 0);
            char docTipo = unfolded.getCharExtra("DOC_TIPO", '*');
            int docNumero = unfolded.getIntExtra("DOC_NUMERO", 0);
            // Guardar parámetros en las variables utilizadas por la pantalla
            outState.putString(KEY_ACTION, cobAction);
            outState.putInt(KEY_CLIENTE_PLANNING, cobCliente);
            outState.putInt(KEY_AUTONUM_PLANNING, cobCoduni);
            outState.putInt(KEY_CANAL_PLANNING, cobCanal);
            outState.putInt(KEY_EJERCICIO_DOC, docEjercicio);
            outState.putInt(KEY_CANAL_DOC, docCanal);
            outState.putChar(KEY_TIPO_DOC, docTipo);
            outState.putInt(KEY_NUMERO_DOC, docNumero);
        }
    }
}
