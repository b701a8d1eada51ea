/*
 * Shows the summary screen of a work part. onCreate reads the part id and the valued flag from
 * saved state or the intent, loads the part and its service from the database, and then fills the
 * company, client, header, data, work-done, notes, totals, line-table and signature views. The
 * menu actions view, email, share or print the part; if no PDF is available they first generate
 * one. Generation goes through PartePDFDocumentTask, whose result comes back to pdfHandler tagged
 * with a request code, or through a PDF activity whose result comes back to one of the
 * activity-result launchers. Boolean pending flags carry follow-up work (table refresh,
 * regeneration, sync, email) from those results and from signing into pdfHandler and onResume.
 */
package es.brasalor.mobile.features.work.ui;

import auth.AuthFunctions;
import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.dialog.CheckBoxDialog;
import app.dialog.EmailDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.pdf3.SendMailTask;
import app.document.model.TaxRate;
import app.http.NetworkUtils;
import app.jobs.Order;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.ServiceReport;
import app.jobs.Service;
import app.jobs.Employee;
import app.clients.Client;
import app.clients.Contact;
import app.pdf.PdfDibujo;
import app.prefs.AppSettings;
import app.printer2.CollectionType;
import app.sync.SyncManager;
import app.work.task.PartePDFDocumentTask;
import app.work.task.TablaLineasTask;
import app.work.task.TablaServiciosTask;
import app.work.task.TablaDesgloseTask;
import app.ticket.TicketPrinter;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.SyncFunctions;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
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
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Resumen de un parte de trabajo.
 */
public class ActServicioParteResumen extends AppCompatActivity implements MessageDialog.ButtonListener, EmailDialog.EmailListener, CheckBoxDialog.CheckBoxListener {
    /**
     * Shared instance from DatabaseFacade.getInstance. Every read or write in this class is
     * wrapped in its own open/close pair, so each method can be called on its own without leaving
     * the database open.
     */
    private DatabaseFacade database;
    private Toolbar toolbar;
    /**
     * Source of company data, mail templates, PDF format choice, printer type and several display
     * switches read throughout the binders and menu actions.
     */
    private AppSettings settings;

    // Servicio del parte
    private Service servicio;
    // Parte del servicio
    private ServiceReport parte;

    /**
     * The four signature views are assigned in setupSignature and then read by loadSignatureImage
     * and the delete-signature confirmation. setupViews calls setupSignature before
     * loadDetalleTable so that loadSignatureImage at the end of the table load finds them
     * assigned.
     */
    private TextView tvFirmar;
    private ImageView imgFirma;
    private TextView tvBorrar;
    private TextView tvFirmante;
    /**
     * Assigned in setupViews before any binder runs. loadDetalleTable makes it visible and fills
     * it only when VAT is shown per article and the part's tax code is not "EXENTO".
     */
    private TableLayout tblDesgloseImpuestos;
    /**
     * Last PDF known for this part. It is set by loadExistingPdf and by every generation result,
     * and the menu actions reuse it without regenerating while the file exists. It stays null
     * until one of those paths finds or produces a file.
     */
    private File pdfArchivo;
    /**
     * Single loader reused for PDF generation and for email sending. It is created lazily by
     * showProgress and closed by dismissLoader.
     */
    private ProgressDialog progressDialog;
    private ResumenSyncReceiver syncReceiver;
    /**
     * Each launcher is registered in initLaunchers during onCreate, because the activity-result
     * API accepts registrations only before the activity is started. Which launcher starts a PDF
     * activity decides which callback handles its FILEPATH result.
     */
    private ActivityResultLauncher<Intent> bluetoothActivation;
    private ActivityResultLauncher<String> bluetoothPermission;
    private ActivityResultLauncher<Intent> firmarActivity;
    private ActivityResultLauncher<Intent> pdfActivity;
    private ActivityResultLauncher<Intent> pdfActivityGenerate;
    private ActivityResultLauncher<Intent> emailPdfActivity;
    private ActivityResultLauncher<Intent> shareActivity;
    /**
     * Receives PartePDFDocumentTask results. It is built in onCreate on the main thread, so its
     * callback runs on the UI thread and can touch views.
     */
    private Handler pdfHandler;
    private boolean printPending = false;
    /**
     * Set by the signing result, by pdfActivityGenerate and by request 907. It is consumed in
     * onResume or in pdfHandler, which reload the part and call loadDetalleTable. loadDetalleTable
     * then clears the flag.
     */
    private boolean refreshPending = false;
    /**
     * Set only by the signing result. It asks the next refresh to regenerate the PDF and is
     * cleared as soon as that generation starts, so the 907 refresh that follows does not start
     * another run.
     */
    private boolean generarPdfPending = false;

    // Indica si se ha solicitado sincronizar después de que el PDF haya sido generado
    private boolean syncPending = false;
    // Indica si se ha solicitado enviar por email después de que el PDF haya sido generado
    private boolean emailPending = false;
    // Si debe mostrarse el envío por email al reanudar la actividad
    private boolean emailOnResume = false;

    /**
     * Defaults to true when neither saved state nor the intent carries it. When false, bindTotales
     * hides the totals block. The flag is also forwarded to every table task, to the PDF
     * generators and to the signing screen.
     */
    private boolean valorado = true;
    /**
     * Same key for the intent extra and the saved state. The value read under it is handed to both
     * findPlan and getLimit in onCreate.
     */
    private static final String ARG_SIGNATURE_ID = "key_servicio_autonum";
    private static final String ARG_VALORADO = "key_parte_valorado";

    /** Ajustar colores de la UI de acuerdo al estado del parte. */
    private void applyStatusColors() {
        Window window = getWindow();
        // Android applies setStatusBarColor and setNavigationBarColor only when the window draws
        // the system bar backgrounds, so this flag is set before the colours.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        switch (parte.getKind()) {
            case 1: // Finalizado
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                break;
            case 2: // Enviado
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                break;
            default: // Sin enviar
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                break;
        }
    }

    /**
     * Carga en memoria el PDF del parte si éste ya existe.
     */
    private void loadExistingPdf() {
        // Built the same way as the path given to PartePDFDocumentTask, so a PDF made in an
        // earlier visit is found and reused.
        String nombre = FileTools.toSafeFileName(this.parte.getPartKey());
        String ruta = FileTools.getWorkerDir(this) + nombre + ".pdf";
        File file = new File(ruta);
        // If no file exists, pdfArchivo keeps its previous value, which is null on first load. The
        // menu actions then generate a PDF instead of opening one.
        if (file.exists()) {
            pdfArchivo = file;
        }
    }

    /**
     * Oculta el diálogo con el loader actualmente abierto.
     */
    private void dismissLoader() {
        // Any exception from dismissing is printed and swallowed. A result that arrives after the
        // window has gone therefore cannot crash the handler that calls this.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * isTaxed is the flag that a successful send sets in sendEmail. A part already sent asks for
     * confirmation first; only a positive answer, handled in onPositive under the same tag, opens
     * the email form. A negative answer does nothing, since onNegative handles only the lineprint
     * tag.
     */
    private void confirmEmail() {
        if (parte.isTaxed()) {
            MessageDialog dialog = MessageDialog.newInstance(
                    getString(R.string.dialog_parte_enviar_email_titulo),
                    getString(R.string.dialog_parte_enviar_email_duplicado_pregunta),
                    getString(R.string.boton_si),
                    getString(R.string.boton_no),
                    null,
                    null,
                    "dialog_enviar_email_duplicado"
            );
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "dialog_enviar_email_duplicado");
        } else {
            showEmailDialog();
        }
    }

    /**
     * Envía un email asíncronamente con el documento generado actualmente.
     *
     * @param email           Email origen.
     * @param emailDestino    Array con los email de destino.
     * @param asunto          Asunto del email.
     * @param texto           Texto del email.
     * @param emailCopiaOculta Array con los email a incluir en copia.
     */
    private void sendEmail(final String email, final String[] emailDestino,
                           final String asunto, final String texto, final String[] emailCopiaOculta, final File fileToSend) {
        // Runs on the thread that built the handler below, which is the UI thread because
        // sendEmail is reached from onSend. The loader is dismissed first whatever the result. The
        // "result" int chooses the outcome: 1 success, 0 failure with the server's message or a
        // default, a group of codes sharing the no-connection message, three codes that restart
        // login, and one that asks about an account conflict.
        final Handler.Callback callback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                dismissLoader();
                Bundle bundle = msg.getData();
                int result = bundle.getInt("result");
                String errorMessage = bundle.getString("error");
                switch (result) {
                    // Success shows a dialog. If showing it throws, the same text falls back to a
                    // toast.
                    case 1: {
                        String mensaje = getString(R.string.toast_email_enviado_ok);
                        try {
                            MessageDialogFragment result_dialog = MessageDialogFragment.newInstance(getString(R.string.dialog_parte_enviar_email_titulo), mensaje, getString(R.string.boton_aceptar));
                            result_dialog.show(getSupportFragmentManager(), "dialog_enviar_parte");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
                        }
                        // The sent state is changed in memory and through database.setServicePartEmailSent, so a
                        // later confirmEmail asks about a duplicate.
                        parte.setTaxed(true);
                        database.open();
                        database.setServicePartEmailSent(parte.getPartIndex(), true);
                        database.close();
                        break;
                    }
                    case 0: {
                        // An empty or missing "error" string falls back to the generic
                        // send-failure text, so the dialog never shows an empty message.
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessage = getString(R.string.toast_email_enviado_fail);
                        }
                        try {
                            MessageDialogFragment result_dialog = MessageDialogFragment.newInstance(getString(R.string.dialog_parte_enviar_email_titulo), errorMessage, getString(R.string.boton_aceptar));
                            result_dialog.show(getSupportFragmentManager(), "dialog_enviar_parte");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case 1002:
                    case 1003:
                    case 1004:
                    case 10021: {
                        String mensaje = getString(R.string.info_sin_conexion_servicio);
                        try {
                            MessageDialogFragment result_dialog = MessageDialogFragment.newInstance(getString(R.string.dialog_parte_enviar_email_titulo), mensaje, getString(R.string.boton_aceptar));
                            result_dialog.show(getSupportFragmentManager(), "dialog_enviar_parte");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case 2001: {
                        String mensaje = getString(R.string.dialog_sincronizacion_mensaje_denegado);
                        Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
                        AuthFunctions.startLogin(ActServicioParteResumen.this, false);
                        break;
                    }
                    // Unlike 2001 and 2004, this code also calls clearLocalData on a new
                    // ServerConnector before sending the user to login.
                    case 2002: {
                        String mensaje = getString(R.string.dialog_sincronizacion_mensaje_expulsado);
                        new ServerConnector(getApplicationContext(), 0).clearLocalData();
                        Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
                        AuthFunctions.startLogin(ActServicioParteResumen.this, false);
                        break;
                    }
                    case 2004: {
                        String mensaje = getString(R.string.dialog_sincronizacion_mensaje_desactivado);
                        Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
                        AuthFunctions.startLogin(ActServicioParteResumen.this, false);
                        break;
                    }
                    case 2003: {
                        MessageDialog dialog = MessageDialog.newInstance(
                                getString(R.string.dialog_conflicto_cuenta_titulo),
                                getString(R.string.dialog_conflicto_cuenta_mensaje),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no),
                                null,
                                null,
                                "dialog_conflicto_cuenta"
                        );
                        dialog.setListener(ActServicioParteResumen.this);
                        dialog.show(getSupportFragmentManager(), "dialog_conflicto_cuenta");
                        break;
                    }
                    // Unknown result codes do nothing beyond dismissing the loader. Every branch
                    // returns false.
                    default:
                        return false;
                }
                return false;
            }
        };
        // The no-argument-looper Handler constructor binds to the current thread's Looper, so the
        // send task's reply is handled on the UI thread.
        Handler handler = new Handler(callback);
        // The PDF is attached only when it is non-null and exists on disk. If it is missing and
        // image attaching is off, the mail is still sent, with no attachments.
        List<File> attachments = new ArrayList<>();
        if (fileToSend != null && fileToSend.exists()) {
            attachments.add(fileToSend);
        }
        // When the setting asks for images, the files returned by collectFiles (flag false here,
        // true in the share paths) are appended after the PDF.
        if (settings.isDocAttachImagesEmail() && parte != null) {
            attachments.addAll(parte.collectFiles(this.getApplicationContext(), false));
        }
        SendMailTask task = new SendMailTask(this, handler, email, emailDestino, asunto,
                texto, emailCopiaOculta, attachments, false);
        // The loader is shown before execute so it covers the whole send. The callback dismisses
        // it first.
        showProgress(getString(R.string.dialog_enviar_email_titulo), getString(R.string.info_enviando), true, false, false);
        task.execute();
    }

    /**
     * Shows the stored signature and sets the sign/view buttons. A picture is shown only when
     * getRemarks is non-null, getDescription is non-null and the file exists. Every other case,
     * including an empty SVG or an undecodable image, resets the picture and signer text, and
     * resets the buttons when hasWorkers is true.
     */
    private void loadSignatureImage() {
        if (parte.getRemarks() != null) { // Si tiene firma
            File file = new File(parte.getRemarks());
            // Only the file name from the stored path is kept. The directory always comes from
            // getWorkerSignaturesDir, so a stored absolute path in another folder still resolves
            // there.
            String rutaCompleta = FileTools.getWorkerSignaturesDir(this) + file.getName();
            file = new File(rutaCompleta);
            if (parte.getDescription() != null && file.exists()) { // Y el archivo existe...
                // The extension decides the decoder. "svg" text is parsed with AndroidSVG,
                // rendered to a Picture and turned into a Bitmap by PdfDibujo.toBitmap; anything
                // else goes to BitmapFactory.
                if (FileTools.getFileExtension(file.getName()).equals("svg")) { // SVG
                    String contenido = FileTools.readFileText(file);

                    try {
                        if (contenido != null && !contenido.isEmpty()) {
                            Bitmap bitmap = PdfDibujo.toBitmap(com.caverock.androidsvg.SVG.getFromString(contenido).renderToPicture());
                            if (bitmap != null) {
                                imgFirma.setImageBitmap(bitmap);
                                if (parte.getDescription() != null) {
                                    tvFirmante.setText(parte.getDescription());
                                }
                                // The button label and the delete link change only when hasWorkers
                                // is true. Otherwise those two views keep their layout state.
                                if (settings.hasWorkers()) {
                                    tvFirmar.setText(getString(R.string.btnDocFirmaVer));
                                    tvBorrar.setVisibility(View.VISIBLE);
                                }
                            }
                        } else { // Reset
                            imgFirma.setImageBitmap(null);
                            if (settings.hasWorkers()) {
                                tvFirmar.setText(getString(R.string.btnDocFirmaFirmar));
                                tvBorrar.setVisibility(View.GONE);
                            }
                            tvFirmante.setText("");
                        }
                    } catch (com.caverock.androidsvg.SVGParseException e) { e.printStackTrace(); }
                } else { // PNG, JPG, ...
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                    if (bitmap != null) {
                        imgFirma.setImageBitmap(bitmap);
                        if (parte.getDescription() != null) {
                            tvFirmante.setText(parte.getDescription());
                        }
                        if (settings.hasWorkers()) {
                            tvFirmar.setText(getString(R.string.btnDocFirmaVer));
                            tvBorrar.setVisibility(View.VISIBLE);
                        }
                    } else { // Reset
                        imgFirma.setImageBitmap(null);
                        if (settings.hasWorkers()) {
                            tvFirmar.setText(getString(R.string.btnDocFirmaFirmar));
                            tvBorrar.setVisibility(View.GONE);
                        }
                        tvFirmante.setText("");
                    }
                }
            } else { // No está firmado
                imgFirma.setImageBitmap(null);
                if (settings.hasWorkers()) {
                    tvFirmar.setText(getString(R.string.btnDocFirmaFirmar));
                    tvBorrar.setVisibility(View.GONE);
                }
                tvFirmante.setText("");
            }
        } else { // No está firmado
            imgFirma.setImageBitmap(null);
            if (settings.hasWorkers()) {
                tvFirmar.setText(getString(R.string.btnDocFirmaFirmar));
                tvBorrar.setVisibility(View.GONE);
            }
            tvFirmante.setText("");
        }
    }

    /**
     * Fills the client block. Name, address, city line and phone come from the order returned by
     * loadReportOrder, and the email from the Client returned by loadSubtype. setupViews calls
     * this only after confirming the order is non-null, so the order getters are not null-guarded.
     * Each missing or empty value hides its view instead of leaving it blank.
     */
    private void bindClienteInfo() {
        final TextView textViewClienteNombre = ((TextView)findViewById(R.id.tvParteClienteNombre));
        final TextView textViewClienteDireccion = ((TextView)findViewById(R.id.tvParteClienteDireccion));
        final TextView textViewClientePoblacion = ((TextView)findViewById(R.id.tvParteClientePoblacion));
        final TextView textViewClienteTelefono = ((TextView)findViewById(R.id.tvParteClienteTelefono));
        final TextView textViewClienteEmail = ((TextView)findViewById(R.id.tvParteClienteEmail));

        database.open();
        Client documento = servicio.loadSubtype(database);
        Order orden = servicio.loadReportOrder(this, database);
        database.close();

        // Nombre
        if (orden.getClientName() != null && !orden.getClientName().isEmpty()) {
            textViewClienteNombre.setText(orden.getClientName());
        } else {
            textViewClienteNombre.setVisibility(View.GONE);
        }

        // Dirección
        if (orden.getAddress() != null && !orden.getAddress().isEmpty()) {
            textViewClienteDireccion.setText(orden.getAddress());
        } else {
            textViewClienteDireccion.setVisibility(View.GONE);
        }

        // Población
        String codigoPostal = "";
        if (orden.getPostalCode() != null && !orden.getPostalCode().isEmpty()) {
            codigoPostal = orden.getPostalCode();
        }
        String provincia = "";
        if (orden.getProvince() != null && !orden.getProvince().isEmpty()) {
            if (codigoPostal.isEmpty()) { // Si está vacía...
                provincia = orden.getProvince();
            } else {
                provincia = ", " + orden.getProvince();
            }
        }
        String pais = "";
        if (orden.getCountryName() != null && !orden.getCountryName().isEmpty()) {
            if (provincia.isEmpty()) { // Si está vacía...
                pais = " " + orden.getCountryName();
            } else {
                pais = " (" + orden.getCountryName() + ")";
            }
        }

        // Teléfono
        if (orden.getContactPerson() != null && !orden.getContactPerson().isEmpty()) {
            // A non-empty getContactPerson selects the two-value format, filled with the mobile
            // phone (or "") and the contact person. Otherwise the single-phone format is used with
            // the mobile phone, or the view is hidden. Spaces are stripped, so "600 11 22" shows
            // as "6001122".
            textViewClienteTelefono.setText(String.format(getString(R.string.tvDocTelefonoFax),
                    (orden.getMobilePhone() != null ? orden.getMobilePhone().replace(" ", "") : ""), orden.getContactPerson().replace(" ", "")));
        } else if (orden.getMobilePhone() != null && !orden.getMobilePhone().isEmpty()) {
            textViewClienteTelefono.setText(String.format(getString(R.string.tvDocTelefono),
                    orden.getMobilePhone().replace(" ", "")));
        } else {
            textViewClienteTelefono.setVisibility(View.GONE);
        }

        // Email
        if (documento != null && documento.getEmail() != null && !documento.getEmail().isEmpty()) {
            textViewClienteEmail.setText(String.format(getString(R.string.format_servicio_parte_email),
                    documento.getEmail()));
        } else {
            textViewClienteEmail.setVisibility(View.GONE);
        }

        // The city view is hidden only when all three pieces are empty; any single piece keeps it.
        if (codigoPostal.isEmpty() && provincia.isEmpty() && pais.isEmpty()) { // Están todos vacíos
            textViewClientePoblacion.setVisibility(View.GONE);
        } else {
            textViewClientePoblacion.setText(String.format(getString(R.string.format_documento_cliente_poblacion), codigoPostal, provincia, pais));
        }
    }

    /**
     * Fills the company block from settings only, with no database access. It may hide the block,
     * or load the logo on a background thread.
     */
    private void bindEmpresaInfo() {
        final TextView textViewEmpresaNombre = ((TextView)findViewById(R.id.tvParteNombreEmpresa));
        final TextView textViewEmpresaDireccionPostal = ((TextView)findViewById(R.id.tvParteDireccionPostal));
        final TextView textViewEmpresaTelefonoEmail = ((TextView)findViewById(R.id.tvParteTelefono));

        textViewEmpresaNombre.setText(settings.getCompanyName());
        // The pieces are concatenated as they are, giving three lines: tax id, address, then
        // "postal town (province)". Empty settings are not filtered out.
        String empresaCif = settings.getCompanyTaxId() + "\n";
        String empresaDireccion = settings.getCompanyAddress() + "\n";
        String empresaCodigoPostal = settings.getCompanyPostalCode() + " ";
        String empresaPoblacion = settings.getCompanyTown();
        String empresaProvincia = " (" + settings.getCompanyProvince() + ")";
        textViewEmpresaDireccionPostal.setText(empresaCif + empresaDireccion + empresaCodigoPostal +
                empresaPoblacion + empresaProvincia);

        // The format is picked by which contact fields are filled: phone, fax and email; phone and
        // email; phone and fax; otherwise the phone-only format. Phone1 must be non-empty for the
        // first three. The last branch prints phone1 even when it is empty.
        if (!settings.getCompanyPhone1().isEmpty() && !settings.getCompanyFax().isEmpty() &&
                !settings.getCompanyEmail().isEmpty()) { // Todos los datos rellenos ...
            textViewEmpresaTelefonoEmail.setText(String.format(getString(R.string.format_servicio_parte_telefono_fax_email),
                    settings.getCompanyPhone1().replace(" ", ""), settings.getCompanyFax().replace(" ", ""),
                    settings.getCompanyEmail().replace(" ", "")));
        } else if (!settings.getCompanyPhone1().isEmpty() && !settings.getCompanyEmail().isEmpty()) {
            textViewEmpresaTelefonoEmail.setText(String.format(getString(R.string.format_servicio_parte_telefono_email),
                    settings.getCompanyPhone1().replace(" ", ""), settings.getCompanyEmail().replace(" ", "")));
        } else if (!settings.getCompanyPhone1().isEmpty() && !settings.getCompanyFax().isEmpty()) {
            textViewEmpresaTelefonoEmail.setText(String.format(getString(R.string.format_servicio_parte_telefono_fax),
                    settings.getCompanyPhone1().replace(" ", ""), settings.getCompanyFax().replace(" ", "")));
        } else {
            textViewEmpresaTelefonoEmail.setText(String.format(getString(R.string.tvDocTelefono),
                    settings.getCompanyPhone1().replace(" ", "")));
        }

        // Part type 2 with the company-info setting off hides the whole company block.
        // bindCabecera and the employee list in bindInfoDatos apply the same test.
        if (parte.getType() == 2 &&
                !settings.isOrderDpt2ShowCompanyInfo()) {
            textViewEmpresaNombre.setVisibility(View.GONE);
            textViewEmpresaDireccionPostal.setVisibility(View.GONE);
            textViewEmpresaTelefonoEmail.setVisibility(View.GONE);
            findViewById(R.id.lytParteEmpresa).setVisibility(View.GONE);
        } else if (ScreenTools.getScreenSizeClass(this) == 22) { // Cargar los logotipos
            final ImageView logoAncho = (ImageView) findViewById(R.id.imgLogoEmpresaAncho);
            final ImageView logoAlto = (ImageView) findViewById(R.id.imgLogoEmpresaAlto);

            final String path = FileTools.getLogoPath(this, true);
            final File file = new File(path);
            if (file.exists()) { // Cargará la imagen
                // Picasso's synchronous get() must not run on the main thread, so the bitmap is
                // fetched on a plain thread. Only its size is used; the views are then filled on
                // the UI thread.
                final Thread imageLoad = new Thread(new Runnable() { // Carga en segundo plano
                    @Override
                    public void run() {
                        try {
                            final Bitmap bitmap = Picasso.get().load(file).get();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // The orientation of the image picks the view. A 400x100 logo
                                    // goes to the wide view and hides the tall one. A 100x100 or
                                    // 100x400 logo goes to the tall view and hides the wide one.
                                    if (bitmap.getWidth() > bitmap.getHeight()) {
                                        Picasso.get().load(new File(path)).into(logoAncho);
                                        logoAlto.setVisibility(View.INVISIBLE);
                                    } else {
                                        Picasso.get().load(new File(path)).into(logoAlto);
                                        logoAncho.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        } catch (IOException e) { e.printStackTrace(); }
                    }
                });
                imageLoad.start();
            } else { // No hay imagen, ocultar vistas
                logoAncho.setVisibility(View.INVISIBLE);
                logoAlto.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Binds the signature views and their click handlers. The signing block is hidden only for a
     * part that has a signer (getDescription non-null) and kind 2, the same rule
     * ResumenSyncReceiver re-applies after a sync.
     */
    private void setupSignature() {
        final RelativeLayout layoutFirmar = (RelativeLayout)findViewById(R.id.lytFirmarParte);
        final View layoutFirma = findViewById(R.id.lytFirmaContenedor);

        imgFirma = (ImageView)findViewById(R.id.imgParteFirma);
        tvFirmante = (TextView)findViewById(R.id.tvParteInfoFirmante);
        tvFirmar = (TextView)findViewById(R.id.tvFirmar);
        tvBorrar = (TextView)findViewById(R.id.tvBorrar);

        if (servicio != null && parte != null && parte.getDescription() != null &&
                parte.getKind() == 2) { // Enviado
            layoutFirmar.setVisibility(View.GONE);
        } else {
            layoutFirmar.setVisibility(View.VISIBLE);
        }

        // The signature picture and the sign/view text both open the signing screen. Its result
        // comes back through firmarActivity.
        layoutFirma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFirmaActivity();
            }
        });

        tvFirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFirmaActivity();
            }
        });

        // Deleting asks for confirmation. The work happens in onPositive under the
        // "dialog_borrar_firma" tag.
        tvBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog dialog = MessageDialog.newInstance(
                        getString(R.string.dialog_parte_borrar_firma_titulo),
                        getString(R.string.dialog_parte_borrar_firma_mensaje),
                        getString(R.string.boton_si),
                        getString(R.string.boton_no),
                        null,
                        null,
                        "dialog_borrar_firma"
                );
                dialog.setListener(ActServicioParteResumen.this);
                dialog.show(getSupportFragmentManager(), "dialog_borrar_firma");
            }
        });
    }

    /**
     * The outer test checks only for null, while the inner tests also treat blank text as missing.
     * When both values are non-null but blank, the section stays visible with both text views
     * hidden.
     */
    private void bindObservaciones() {
        if (parte.getNote() != null || settings.getOrdersLegalNotice() != null) { // Alguno de los dos no está vacío...
            final TextView tvParteObservaciones = (TextView)findViewById(R.id.tvParteObservaciones);
            if (parte.getNote() != null && !parte.getNote().trim().isEmpty()) {
                tvParteObservaciones.setText(parte.getNote());
            } else {
                tvParteObservaciones.setVisibility(View.GONE);
            }

            final TextView tvParteObservacionesAvisoLegal = (TextView)findViewById(R.id.tvParteObservacionesAvisoLegal);
            if (settings.getOrdersLegalNotice() != null && !settings.getOrdersLegalNotice().trim().isEmpty()) {
                tvParteObservacionesAvisoLegal.setText(settings.getOrdersLegalNotice());
            } else {
                tvParteObservacionesAvisoLegal.setVisibility(View.GONE);
            }
        } else { // Ambos vacíos
            findViewById(R.id.lytObservacionesParte).setVisibility(View.GONE);
        }
    }

    /**
     * The whole data block is hidden only when the category, plan and service-type ids are all 0
     * and both isBillable and isUrgent are false. Otherwise the order, the cost centre (findItem
     * by category id), the contract (getLink by plan id) and the employee list (listServiceTypes)
     * are read in one database session.
     */
    private void bindInfoDatos() {
        if (servicio.getCategoryId() == 0 && servicio.getPlanId() == 0 &&
                !servicio.isBillable() && !servicio.isUrgent() && servicio.getServiceTypeId() == 0) { // Todos vacíos
            findViewById(R.id.lytParteInfoDatos).setVisibility(View.GONE);
        } else {
            database.open();
            Order orden = servicio.loadOrder(database);
            CostCenter centroCoste = database.findItem(servicio.getCategoryId());
            MaintenanceContract contrato =  database.getLink(servicio.getPlanId());
            List<Employee> listaUsuarios = servicio.listServiceTypes(database);
            database.close();

            String textoCentroCoste = "";

            // The cost-centre text and the contract text are joined with " - ". A code "CC1" with
            // contract 15 gives the formatted cost-centre part, " - ", then the formatted contract
            // part. With only one of them present, no separator is added.
            if (centroCoste != null && centroCoste.getCode() != null && !centroCoste.getCode().isEmpty()) {
                textoCentroCoste = String.format(getString(R.string.format_servicio_parte_centro_coste),
                        settings.getCostCenterDesc(), centroCoste.getCode());
            }
            if (contrato != null && contrato.getId() != 0) {
                if (centroCoste != null && !textoCentroCoste.trim().isEmpty()) {
                    textoCentroCoste += " - ";
                }
                textoCentroCoste += (contrato.getId() != 0 ? String.format(getString(R.string.orden_trabajo_format_contrato_mant), contrato.getId()) : "");
            }
            final TextView tvParteCentroCoste = (TextView)findViewById(R.id.tvParteCentroCoste);
            if (!textoCentroCoste.trim().isEmpty()) {
                tvParteCentroCoste.setText(textoCentroCoste);
            } else {
                tvParteCentroCoste.setVisibility(View.GONE);
            }

            String textoGarantia = "";
            // Each flag shows its fixed label string, and a false flag hides its view. No other
            // data feeds these two rows.
            if (servicio.isBillable()) {
                textoGarantia = getString(R.string.label_en_garantia);
            }
            final TextView tvParteGarantia = (TextView)findViewById(R.id.tvParteGarantia);
            if (!textoGarantia.trim().isEmpty()) {
                tvParteGarantia.setText(textoGarantia);
            } else {
                tvParteGarantia.setVisibility(View.GONE);
            }

            String textoRevision = "";
            if (servicio.isUrgent()) {
                textoRevision = getString(R.string.label_revision);
            }
            final TextView tvParteRevision = (TextView)findViewById(R.id.tvParteRevision);
            if (!textoRevision.trim().isEmpty()) {
                tvParteRevision.setText(textoRevision);
            } else {
                tvParteRevision.setVisibility(View.GONE);
            }

            final TextView tvParteNumeroOrden = (TextView)findViewById(R.id.tvParteNumeroOrden);
            if (orden != null && orden.getItemId() != 0) {
                tvParteNumeroOrden.setText(String.format(getString(R.string.format_parte_numero_orden), orden.getItemId()));
            } else {
                tvParteNumeroOrden.setVisibility(View.GONE);
            }

            final TextView tvParteEmpleado = (TextView)findViewById(R.id.tvParteEmpleado);
            if (listaUsuarios.size() > 0) {
                final int NUMERO_MAXIMO_EMPLEADOS = 3;
                StringBuilder listaEmpleados = new StringBuilder();
                for (int i = 0; i < listaUsuarios.size(); i++) { // Recorrer a los empleados
                    if (i > NUMERO_MAXIMO_EMPLEADOS) { // Se ha pasado del número máximo de empleados
                        listaEmpleados.append(getString(R.string.info_mas_empleados));
                        break;
                    } else {
                        Employee empleado = listaUsuarios.get(i);
                        String nombreOriginal;
                        // Name precedence: the employee description first. Failing that, the
                        // numeric id when the type-2 hidden-company rule applies; otherwise the
                        // name, or the id when the name is empty.
                        if (empleado.getDescription() != null && !empleado.getDescription().isEmpty()) {
                            listaEmpleados.append(String.format(getString(R.string.format_servicio_parte_empleado_cont),
                                    (i + 1), empleado.getDescription()));
                        } else {
                            if (parte.getType() == 2 &&
                                    !settings.isOrderDpt2ShowCompanyInfo()) {
                                nombreOriginal = Integer.toString(empleado.getId());
                                listaEmpleados.append(String.format(getString(R.string.format_servicio_parte_empleado_cont),
                                        (i + 1), nombreOriginal));
                            } else {
                                if (empleado.getName() != null && !empleado.getName().isEmpty()) {
                                    nombreOriginal = empleado.getName();
                                } else {
                                    nombreOriginal = Integer.toString(empleado.getId());
                                }
                                listaEmpleados.append(String.format(getString(R.string.format_servicio_parte_empleado_cont),
                                        (i + 1), nombreOriginal));
                            }
                        }
                        if (i < listaUsuarios.size() - 1) {
                            listaEmpleados.append("\n");
                        }
                    }
                }
                tvParteEmpleado.setText(listaEmpleados.toString());
            }
        }
    }

    /**
     * Fills the header: part code from getUnit, the start date, the client code from loadSubtype
     * (0 when that returns null), and the tax id from the order. The type-2 hidden-company rule
     * hides the tax id and its label.
     */
    private void bindCabecera() {
        final TextView textViewParteCodigo = ((TextView)findViewById(R.id.tvParteCodigo));
        final TextView textViewParteFecha = ((TextView)findViewById(R.id.tvParteFechaCabecera));
        final TextView textViewParteCodCliente = ((TextView)findViewById(R.id.tvParteCodCliente));
        final TextView textViewParteClienteCIF = ((TextView)findViewById(R.id.tvParteClienteCIF));
        final TextView textViewParteClienteCIFLAbel = ((TextView)findViewById(R.id.tvParteClienteCIFLabel));

        textViewParteCodigo.setText(parte.getUnit());

        textViewParteFecha.setText(DateUtils.formatNumericDate(parte.getStartCalendar(), false, true, true));

        database.open();
        Client documento = servicio.loadSubtype(database);
        Order orden = servicio.loadReportOrder(this, database);
        database.close();
        textViewParteCodCliente.setText(String.valueOf((documento != null ? documento.getCustomerCode() : 0)));

        if (orden.getClientCode() != null) {
            textViewParteClienteCIF.setText(orden.getClientCode());
        } else {
            textViewParteClienteCIF.setText(getString(R.string.info_sin_especificar));
        }

        if (parte.getType() == 2 &&
                !settings.isOrderDpt2ShowCompanyInfo()) {
            textViewParteClienteCIF.setVisibility(View.GONE);
            textViewParteClienteCIFLAbel.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the totals. When the part is not valued, the block is made INVISIBLE rather than GONE,
     * so it keeps its space in the layout. All amounts use the decimal count from
     * parte.getDecimals.
     */
    private void bindTotales() {
        if (!valorado) {
            findViewById(R.id.lytParteTotalesDatos).setVisibility(View.INVISIBLE);
            return;
        }

        final TextView tvParteTotalBruto = ((TextView)findViewById(R.id.tvParteBruto));

        final TextView tvParteBaseImponibleLabel = ((TextView)findViewById(R.id.tvParteBaseImponibleLabel));
        final TextView tvParteBaseImponible = ((TextView)findViewById(R.id.tvParteBaseImponible));
        final TextView textViewParteDescuento1 = ((TextView)findViewById(R.id.tvParteDescuento1));
        final TextView textViewParteDescuento1Label = ((TextView)findViewById(R.id.tvParteDescuento1Label));
        final TextView textViewParteDescuento2 = ((TextView)findViewById(R.id.tvParteDescuento2));
        final TextView textViewParteDescuento2Label = ((TextView)findViewById(R.id.tvParteDescuento2Label));
        final TextView textViewParteIvaLabel = ((TextView)findViewById(R.id.tvParteIvaLabel));
        final TextView textViewParteIva = ((TextView)findViewById(R.id.tvParteIva));
        final TextView textViewParteTotalNeto = ((TextView)findViewById(R.id.tvParteTotalNeto));

        final View linearLayoutParteTotalCobrado = findViewById(R.id.lytParteTotalCobrado);
        final TextView textViewParteTotalCobrado = ((TextView)findViewById(R.id.tvParteTotalCobrado));

        final View linearLayoutParteDescuento1 = findViewById(R.id.lytParteDescuento1);
        final View linearLayoutParteDescuento2 = findViewById(R.id.lytParteDescuento2);

        database.open();
        final int decimales = parte.getDecimals(database);
        database.close();

        // The gross row appears only when at least one of the two percentage rows is shown. With
        // both percentages at 0 only base, tax and net remain.
        boolean visibilidadBruto = false;
        // DESCUENTO 1
        if (parte.getDiscountPercent() > 0) {
            visibilidadBruto = true;
            linearLayoutParteDescuento1.setVisibility(View.VISIBLE);

            textViewParteDescuento1Label.setText(String.format(getString(R.string.tvDocumentoDto1Label),
                    NumberFormatter.formatFloatDecimal(parte.getDiscountPercent(), 2, true)));
            textViewParteDescuento1.setText(String.format(getString(R.string.format_importe_euros_sep),
                    NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getDiscountAmount()),
                            decimales, false)));
        }

        // DESCUENTO 2
        if (parte.getSurchargePercent() > 0) {
            visibilidadBruto = true;
            linearLayoutParteDescuento2.setVisibility(View.VISIBLE);

            textViewParteDescuento2Label.setText(String.format(getString(R.string.tvDocumentoDto2Label),
                    NumberFormatter.formatFloatDecimal(parte.getSurchargePercent(), 2, true)));
            textViewParteDescuento2.setText(String.format(getString(R.string.format_importe_euros_sep),
                    NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getSurchargeAmount()),
                            decimales, false)));
        }

        if (!visibilidadBruto) {
            findViewById(R.id.lytParteTotalBruto).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lytParteTotalBruto).setVisibility(View.VISIBLE);

            // The gross double goes through its string form into a BigDecimal before formatting.
            // For example 1234.5 becomes "1234.5" and is then shown with the part's decimal count.
            String value = Double.toString(parte.getGrossTotal());
            value = NumberFormatter.formatDecimal(NumberFormatter.stringToBigDecimal(value), decimales, false);
            tvParteTotalBruto.setText(String.format(getString(R.string.tvParteImporteTotalBruto), value));
        }

        // Base imponible
        tvParteBaseImponible.setText(String.format(getString(R.string.format_importe_euros_sep),
                NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getNetTotal()),
                        decimales, false)));

        database.open();
        TaxRate impuestoParte = parte.getTaxRate(database);
        database.close();
        // A null tax rate or the "EXENTO" code hides the tax label, the tax amount and the base
        // row. Otherwise the label shows the code with its min and max grades.
        if (impuestoParte != null && !impuestoParte.getCode().equals("EXENTO")) {
            String impuestoString = String.format(getString(R.string.spinner_item_impuesto),
                    impuestoParte.getCode(), NumberFormatter.formatFloatDecimal(impuestoParte.getMinGrade(), 2, true),
                    NumberFormatter.formatFloatDecimal(impuestoParte.getMaxGrade(), 2, true));
            textViewParteIvaLabel.setText(String.format(getString(R.string.format_documento_impuesto_tipo), impuestoString));
        } else {
            textViewParteIvaLabel.setVisibility(View.GONE);
            textViewParteIva.setVisibility(View.GONE);
            tvParteBaseImponible.setVisibility(View.GONE);
            tvParteBaseImponibleLabel.setVisibility(View.GONE);
        }

        // The displayed tax is the IVA amount plus the RE amount. For example 21.00 + 5.20 shows
        // 26.20. The value is set even when the view was hidden above.
        double ivaImporte = parte.getIvaAmount() + parte.getReAmount();
        textViewParteIva.setText(String.format(getString(R.string.format_importe_euros_sep),
                NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(ivaImporte), decimales, false)));

        textViewParteTotalNeto.setText(String.format(getString(R.string.format_importe_euros_sep),
                NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getFinalTotal()), decimales, false)));

        // The collected row shows only for a non-zero fixed amount. Its label inserts the
        // collection type's pattern in lower case, or "" when getTypeInfo returns null.
        if (parte.getFixedAmount() != 0d) {
            linearLayoutParteTotalCobrado.setVisibility(View.VISIBLE);
            textViewParteTotalCobrado.setText(String.format(getString(R.string.format_importe_euros_sep),
                    NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getFixedAmount()), decimales, false)));

            TextView tvParteTextTotalCobrado = ((TextView)findViewById(R.id.tvParteTotalCobradoLabel));
            database.open();
            CollectionType tipoDocInfo = parte.getTypeInfo(database);
            database.close();
            String textoCobrado = String.format(getString(R.string.parte_format_importe_cobrado), (tipoDocInfo != null ? tipoDocInfo.getPattern().toLowerCase() : ""));
            tvParteTextTotalCobrado.setText(textoCobrado);
        }
    }

    /**
     * Shows the joined task notes trimmed. A null or blank result leaves the view as laid out. The
     * scrolling movement method lets long text scroll inside the view.
     */
    private void bindTrabajoRealizado() {
        database.open();
        String partTasks = servicio.joinTaskNotes(database);
        database.close();
        if (partTasks != null && !partTasks.trim().isEmpty()) {
            final TextView tvParteTrabajoRealizado = (TextView)findViewById(R.id.tvParteTrabajoRealizado);
            tvParteTrabajoRealizado.setMovementMethod(new ScrollingMovementMethod()); // Hacer el TextView scrollable
            tvParteTrabajoRealizado.setText(partTasks.trim());
        }
    }

    /**
     * Lanza la actividad tras aceptar generar PDF.
     *
     * @param activity Ver {@code pdfActivity} o {@code emailPdfActivity} o {@code shareActivity}
     */
    private void launchGenerarPdf(ActivityResultLauncher<Intent> activity) {
        // Starts ActGenerarPartePDF, the generator used when the job format is not "general". The
        // order id is looked up through loadReportOrder, which setupViews has already checked for
        // null. The launcher passed in decides what happens with the returned FILEPATH: view,
        // email, share or post-signing regeneration.
        final Intent intent = new Intent(this, ActGenerarPartePDF.class);
        intent.putExtra("tipo_pdf", "PARTE_TRABAJO");
        intent.putExtra("servicio_parte_autonum", parte.getPartIndex());
        intent.putExtra("servicio_autonum", servicio.getServiceId());
        intent.putExtra("servicio_parte_valorado", valorado);

        database.open();
        Order orden = servicio.loadReportOrder(this, database);
        intent.putExtra("orden_autonum", orden.getId());
        database.close();
        activity.launch(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Rebuilds the detail table, the VAT breakdown and the signature. The refresh paths call only
     * this method, so header, totals and the other bound sections keep the values set in onCreate.
     * The method ends by clearing refreshPending.
     */
    private void loadDetalleTable() {
        database.open();
        final TableLayout tblParteDetalles = (TableLayout) findViewById(R.id.tblParteDetalles);
        tblParteDetalles.removeAllViews();

        // With the hide-zero setting on, a rate at or below 0.0 or a task base sum at or below 0
        // skips the services table, and only the lines task fills the table. In every other case
        // the services task runs first and its message starts the lines task, so services always
        // come before lines in the same table.
        if (settings.isPartHideZeroAmount() && (parte.getRate() <= BigDecimal.ZERO.doubleValue() ||
                servicio.sumTaskBaseAmounts(database) <= 0d)) {
            Handler handler = new Handler();
            TablaLineasTask task = new TablaLineasTask(handler, this, parte, valorado, false);
            task.execute();
        } else {
            Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    TablaLineasTask task = new TablaLineasTask(null, ActServicioParteResumen.this, parte, valorado, false);
                    task.execute();
                    return false;
                }
            };
            Handler handler = new Handler(callback);
            TablaServiciosTask task = new TablaServiciosTask(handler, this, parte,
                    valorado, false);
            task.execute();
        }

        database.close();

        final TextView textViewParteIvaLabel = ((TextView) findViewById(R.id.tvParteIvaLabel));
        final TextView textViewParteIva = ((TextView) findViewById(R.id.tvParteIva));
        // With VAT per article the single tax row is hidden. The breakdown table is filled
        // instead, but only for a non-null tax code other than "EXENTO".
        if (settings.isVatPerArticle()) {
            textViewParteIvaLabel.setVisibility(View.GONE);
            textViewParteIva.setVisibility(View.GONE);
            database.open();
            if (parte.getTaxCode() != null && !parte.getTaxCode().equals("EXENTO")) {
                tblDesgloseImpuestos.setVisibility(View.VISIBLE);
                new TablaDesgloseTask(null,
                        tblDesgloseImpuestos, parte, false).execute();
            }
            database.close();
        }

        loadSignatureImage();

        refreshPending = false;
    }

    /**
     * Lanza el proceso de imprimir el parte por bluetooth.
     */
    private void printBluetooth(boolean sincronizar) {
        // The reply carries a success flag and an optional message. An empty message is replaced
        // by the default success or error text. Only success marks the part as printed, both in
        // memory and in the database; the result dialog is shown in either case.
        final Handler.Callback callback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                Bundle data = msg.getData();
                boolean success = data.getBoolean("success");
                String message = data.getString("message");
                if (message == null || message.isEmpty()) {
                    if (success) {
                        message = getString(R.string.dialog_imprimir_bluetooth_complete_msg);
                    } else {
                        message = getString(R.string.dialog_imprimir_bluetooth_complete_error);
                    }
                }
                // Only a successful print marks the part as invoiced, both in memory and through
                // setServicePartPrinted. A failed print changes nothing.
                if (success) {
                    database.open();
                    parte.setInvoiced(true);
                    database.setServicePartPrinted(parte.getPartIndex(), true);
                    database.close();
                }
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                        getString(R.string.dialog_imprimir_bluetooth_titulo),
                        message,
                        getString(R.string.boton_aceptar)
                );
                try {
                    dialog.show(getSupportFragmentManager(), "dialog_imprimir_bluetooth");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        // The handler is bound to the calling thread's looper. Every caller here runs on the UI
        // thread, so the result dialog is shown there.
        Handler handler = new Handler(Looper.myLooper(), callback);
        // Every part type except 2 is passed as read-only.
        final boolean esSoloLectura = !(parte.getType() == 2);
        // printTicket receives both Bluetooth launchers. Their callbacks in initLaunchers call
        // printBluetooth(true) again once the adapter is enabled or permission is granted.
        // sincronizar is false only when the lineprint dialog is declined.
        parte.printTicket(this, handler, bluetoothActivation, bluetoothPermission, sincronizar, esSoloLectura);
    }

    /**
     * The toolbar is set up first because applyStatusColors, called last, paints it. Nothing is
     * bound if the part or service failed to load. A missing order shows a dialog that closes the
     * screen on OK.
     */
    private void setupViews() {
        tblDesgloseImpuestos = (TableLayout) findViewById(R.id.tblDesgloseImpuestos);
        toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (servicio != null && parte != null) {
            database.open();
            Order orden = servicio.loadReportOrder(this, database);
            database.close();
            if (orden == null) { // La orden no existe
                MessageDialogFragment result_dialog = MessageDialogFragment.newInstance(
                        null,
                        getString(R.string.info_orden_noexiste),
                        getString(R.string.boton_aceptar));
                result_dialog.show(getSupportFragmentManager(), "dialog_orden_noexiste");
                result_dialog.setListener(new MessageDialogFragment.OnOkListener() {
                    @Override
                    public void onOk() {
                        finish();
                    }
                });
            } else {
                // Order matters: setupSignature must run before loadDetalleTable, whose final
                // loadSignatureImage uses the views it assigns. loadExistingPdf comes after, so
                // menu actions can reuse a PDF from an earlier visit.
                bindEmpresaInfo();
                bindClienteInfo();
                bindCabecera();
                bindInfoDatos();
                bindTrabajoRealizado();
                bindObservaciones();
                bindTotales();
                setupSignature();
                loadDetalleTable();
                loadExistingPdf();
                applyStatusColors();
            }
        }
    }

    private void initHandlers() {
        // Handles PartePDFDocumentTask results keyed by requestCode. Missing keys default to 0 and
        // "", so an empty FILEPATH shows the generic error toast instead of building a File. After
        // the switch, the pending-print and pending-refresh handling runs for every message,
        // mirroring onResume.
        pdfHandler = new Handler(new Handler.Callback() { // Recibir resultado de la generación del PDF
            public boolean handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (data != null) {
                    dismissLoader();
                    int requestCode = data.getInt("requestCode", 0);
                    int resultCode = data.getInt("resultCode", 0);
                    String filePath = data.getString("FILEPATH", "");
                    switch (requestCode) {
                        // Request code 902 comes from the share menu entry, 903 from viewing the
                        // PDF, 906 from email, and 907 from regeneration after signing. Each is
                        // set in the bundle given to PartePDFDocumentTask.
                        case 902:
                            // With image attaching on, the images from collectFiles plus the PDF
                            // go out as one ACTION_SEND_MULTIPLE; otherwise only the PDF goes out
                            // with ACTION_SEND. From Android N, file URIs cannot be shared with
                            // other apps, so a FileProvider content URI with a read grant is used.
                            if (resultCode == RESULT_OK) {
                                if (!filePath.isEmpty()) {
                                    pdfArchivo = new File(filePath);
                                    Intent intentSend = new Intent();
                                    if (settings.isDocAttachImagesEmail() && parte != null) {
                                        List<File> listaImagenes = parte.collectFiles(getApplicationContext(), true);
                                        listaImagenes.add(pdfArchivo);
                                        intentSend.setAction(Intent.ACTION_SEND_MULTIPLE);
                                        ArrayList<Uri> uris = new ArrayList<>();
                                        for (File file : listaImagenes) {
                                            Uri uri;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(getApplicationContext(),
                                                        "es.brasalor.mobile.pathprovider",
                                                        file);
                                                intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            } else {
                                                uri = Uri.fromFile(file);
                                            }
                                            uris.add(uri);
                                        }
                                        intentSend.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                    } else {
                                        intentSend.setAction(Intent.ACTION_SEND);
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            uri = FileProvider.getUriForFile(getApplicationContext(),
                                                    "es.brasalor.mobile.pathprovider",
                                                    pdfArchivo);
                                            intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        } else {
                                            uri = Uri.fromFile(pdfArchivo);
                                        }
                                        intentSend.putExtra(Intent.EXTRA_STREAM, uri);
                                    }
                                    intentSend.setType("text/plain");
                                    startActivity(intentSend);
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case 903:
                            if (resultCode == RESULT_OK) {
                                if (!filePath.isEmpty()) {
                                    pdfArchivo = new File(filePath);
                                    Intent intentPdf = new Intent();
                                    intentPdf.setAction(Intent.ACTION_VIEW);
                                    intentPdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    Uri uri;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        uri = FileProvider.getUriForFile(getApplicationContext(),
                                                "es.brasalor.mobile.pathprovider", pdfArchivo);
                                        intentPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        uri = Uri.fromFile(pdfArchivo);
                                    }
                                    intentPdf.setDataAndType(uri, "application/pdf");
                                    try {
                                        startActivity(intentPdf);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.toast_no_app_pdf), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case 906:
                            // A PDF generated for email opens the email form directly, skipping
                            // confirmEmail, so no duplicate-send question is asked on this path.
                            if (resultCode == RESULT_OK) {
                                if (!filePath.isEmpty()) {
                                    pdfArchivo = new File(filePath);
                                    showEmailDialog();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // The post-signing result is not checked for RESULT_OK. A non-empty path
                        // is kept, a sync requested during signing is started, an email requested
                        // during signing opens the form, and refreshPending makes the block below
                        // reload the part.
                        case 907:
                            if (!filePath.isEmpty()) {
                                pdfArchivo = new File(filePath);
                            }
                            if (syncPending) { // Hubo previa llamada a sincronizar
                                SyncFunctions.unlockSync();
                                SyncManager.requestManualSync(getApplicationContext());
                                syncPending = false;
                            }
                            if (emailPending) { // Hubo previa llamada a enviar por e-mail
                                showEmailDialog();
                                emailPending = false;
                            }
                            refreshPending = true;
                            break;
                    }
                }
                if (printPending) {
                    printBluetooth(true);
                    printPending = false;
                } else if (refreshPending) {
                    // The part is reloaded by service id. Trace after signing: onResume starts
                    // generation with 907 and clears generarPdfPending. The 907 reply sets
                    // refreshPending, and this block reloads the table once; because
                    // generarPdfPending is already false, no further generation starts.
                    database.open();
                    parte = database.findPlan(servicio.getServiceId());
                    database.close();
                    loadDetalleTable();
                    if (generarPdfPending) {
                        if (settings.getJobFormatType().equals("general")) {
                            if (settings.isPdfFormatPdfDocument()) {
                                showProgress("", getApplicationContext().getString(R.string.info_pdf_generando), true, false, false);
                                Bundle bundle = new Bundle();
                                bundle.putInt("requestCode", 907);
                                PartePDFDocumentTask task = new PartePDFDocumentTask();
                                String nombre = FileTools.toSafeFileName(parte.getPartKey());
                                String ruta = FileTools.getWorkerDir(getApplicationContext()) + nombre + ".pdf";
                                task.generarParteTrabajo(getApplicationContext(), parte, valorado, ruta, pdfHandler, bundle);
                            } else {
                                Intent intent = new Intent(ActServicioParteResumen.this, ActServicioPartePDF.class);
                                intent.putExtra("key_servicio_parte_autonum", parte.getPartIndex());
                                intent.putExtra("key_parte_valorado", valorado);
                                pdfActivityGenerate.launch(intent);
                            }
                        } else {
                            launchGenerarPdf(pdfActivityGenerate);
                        }
                        generarPdfPending = false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Registers all activity-result launchers. This must happen in onCreate, before the activity
     * starts.
     */
    private void initLaunchers() {
        // Resultado de activación del adaptador Bluetooth
        bluetoothActivation = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only an enabled adapter retries the print. A refusal just shows a toast.
                if (result.getResultCode() == RESULT_OK) {
                    printBluetooth(true);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_error_bluetooth), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Resultado de petición de permisos de Bluetooth
        bluetoothPermission = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                // A granted permission retries the print with sync. A refusal explains it in a
                // dialog and stops.
                if (result) {
                    printBluetooth(true);
                } else {
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                            getString(R.string.dialog_imprimir_bluetooth_titulo),
                            getString(R.string.dialog_imprimir_bluetooth_permiso_denegado),
                            getString(R.string.boton_aceptar)
                    );
                    dialog.show(getSupportFragmentManager(), "dialog_imprimir_bluetooth_permiso");
                }
            }
        });
        // Resultado de firmar el parte
        firmarActivity = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // The signing screen returns the part id, and part and service are reloaded from
                // it. The real follow-up happens in onResume, which the framework runs after this
                // callback when the screen returns. The two extras queue a sync and an email for
                // after the PDF is regenerated.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    int idParte = data.getIntExtra("key_autonum_parte", 0);
                    database.open();
                    parte = database.findPlan(idParte);
                    servicio = database.getLimit(idParte);
                    database.close();
                    applyStatusColors();
                    if (data.getBooleanExtra("SINCRONIZAR_TRAS_GENERAR_PDF", false)) {
                        syncPending = true;
                    }
                    if (data.getBooleanExtra("ENVIAR_EMAIL_TRAS_GENERAR_PDF", false)) {
                        emailPending = true;
                    }
                    refreshPending = true;
                    generarPdfPending = true;
                }
            }
        });
        // Mostrar el PDF del parte
        pdfActivity = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // This launcher handles two cases: the external viewer opened on an existing PDF,
                // and a PDF activity that generated one. Only RESULT_OK with data opens the
                // viewer. A returned FILEPATH replaces pdfArchivo first; without one the current
                // pdfArchivo is opened.
                if (result.getResultCode() == RESULT_OK) {
                    if (result.getData() != null) {
                        String filePath = result.getData().getStringExtra("FILEPATH");
                        if (filePath != null) {
                            pdfArchivo = new File(filePath);
                        }
                        Intent intentPdf = new Intent();
                        intentPdf.setAction(Intent.ACTION_VIEW);
                        intentPdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(getApplicationContext(),
                                    "es.brasalor.mobile.pathprovider", pdfArchivo);
                            intentPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(pdfArchivo);
                        }
                        intentPdf.setDataAndType(uri, "application/pdf");
                        try {
                            startActivity(intentPdf);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.toast_no_app_pdf), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Generar PDF tras firmar el parte
        pdfActivityGenerate = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // The result code is not checked, so a cancelled generation still runs the queued
                // sync and refresh. The queued email is deferred to onResume through
                // emailOnResume, where confirmEmail may ask about a duplicate. The 907 path opens
                // the form directly instead.
                if (result.getData() != null) {
                    String filePath = result.getData().getStringExtra("FILEPATH");
                    if (filePath != null) {
                        pdfArchivo = new File(filePath);
                    }
                }
                if (syncPending) { // Hubo previa llamada a sincronizar
                    SyncFunctions.unlockSync();
                    SyncManager.requestManualSync(getApplicationContext());
                    syncPending = false;
                }
                if (emailPending) { // Hubo previa llamada a enviar por e-mail
                    emailOnResume = true;
                    emailPending = false;
                }
                refreshPending = true;
            }
        });
        // Enviar PDF por e-mail
        emailPdfActivity = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A generated file only sets emailOnResume. The email question is asked in
                // onResume after this callback returns.
                if (result.getResultCode() == RESULT_OK) {
                    if (result.getData() != null) {
                        String filePath = result.getData().getStringExtra("FILEPATH");
                        if (filePath != null) {
                            pdfArchivo = new File(filePath);
                            emailOnResume = true; // Esto resumirá y preguntará si se desea enviar por e-mail
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Compartir el PDF del parte
        shareActivity = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // This launcher also gets the result of the plain share started from the menu when
                // a PDF already exists. Only RESULT_OK with a FILEPATH leads to the share intent.
                // RESULT_OK without one shows the generic error toast.
                if (result.getResultCode() == RESULT_OK) {
                    if (result.getData() != null && result.getData().getStringExtra("FILEPATH") != null) {
                        String filePath = result.getData().getStringExtra("FILEPATH");
                        // The path is checked above, like in the email launcher.
                        pdfArchivo = new File(filePath);
                        Intent intentSend = new Intent();
                        if (settings.isDocAttachImagesEmail() && parte != null) {
                            List<File> listaImagenes = parte.collectFiles(getApplicationContext(), true);
                            listaImagenes.add(pdfArchivo);
                            intentSend.setAction(Intent.ACTION_SEND_MULTIPLE);
                            ArrayList<Uri> uris = new ArrayList<>();
                            for (File file : listaImagenes) {
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(getApplicationContext(),
                                            "es.brasalor.mobile.pathprovider",
                                            file);
                                    intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(file);
                                }
                                uris.add(uri);
                            }
                            intentSend.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        } else {
                            intentSend.setAction(Intent.ACTION_SEND);
                            Uri uri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(getApplicationContext(),
                                        "es.brasalor.mobile.pathprovider",
                                        pdfArchivo);
                                intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                uri = Uri.fromFile(pdfArchivo);
                            }
                            intentSend.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        intentSend.setType("text/plain");
                        startActivity(intentSend);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Builds the email form from settings and the part's client (getRecord). An empty configured
     * subject becomes the formatted default with the part index.
     */
    private void showEmailDialog() {
        database.open();
        Client documento = parte.getRecord(database);
        database.close();

        //Origen
        String documentOrigin = settings.getMailOrigin();

        //Asunto
        String documentSubject = settings.getMailSubject();
        if (documentSubject.isEmpty()) {
            String partId = String.valueOf(parte.getPartIndex());
            documentSubject = String.format(getString(R.string.parte_trabajo_asunto_email), partId);
        }

        //Destinatario
        String documentDestinatario = "";
        // The recipient depends on the destination type. "contacto" joins every contact email with
        // "; " (two contacts a and b give "a; b") and falls back to the client email when there
        // are no contacts. "cliente" uses the client email. "personalizado" uses the configured
        // address. Any other value leaves "".
        switch (settings.getMailDestType()) {
            case "contacto":
                database.open();
                List<Contact> listaContactos = new ArrayList<>();
                if (documento != null) {
                    listaContactos = documento.getContacts(database);
                }
                database.close();
                if (listaContactos.size() > 0) {
                    StringBuilder destinatarios = new StringBuilder();
                    for (int i = 0; i < listaContactos.size(); i++) {
                        if (destinatarios.length() == 0) {
                            destinatarios.append(listaContactos.get(i).getEmail());
                        } else {
                            destinatarios.append("; ").append(listaContactos.get(i).getEmail());
                        }
                    }
                    documentDestinatario = destinatarios.toString();
                } else if (documento != null) {
                    documentDestinatario = documento.getEmail();
                }
                break;
            case "cliente":
                if (documento != null) {
                    documentDestinatario = documento.getEmail();
                }
                break;
            case "personalizado":
                documentDestinatario = settings.getMailDest();
                break;
        }

        //Copia
        String documentCopia = "";
        // The copy field follows the same rules as the recipient, driven by the copy type and the
        // configured copy address.
        switch (settings.getMailCopyType()) {
            case "contacto":
                database.open();
                List<Contact> listaContactosEmail = new ArrayList<>();
                if (documento != null) {
                    listaContactosEmail = documento.getContacts(database);
                }
                database.close();
                if (listaContactosEmail.size() > 0) {
                    StringBuilder contactos = new StringBuilder();
                    for (int i = 0; i < listaContactosEmail.size(); i++) {
                        if (contactos.length() == 0) {
                            contactos.append(listaContactosEmail.get(i).getEmail());
                        } else {
                            contactos.append("; ").append(listaContactosEmail.get(i).getEmail());
                        }
                    }
                    documentCopia = contactos.toString();
                } else if (documento != null) {
                    documentCopia = documento.getEmail();
                }
                break;
            case "cliente":
                if (documento != null) {
                    documentCopia = documento.getEmail();
                }
                break;
            case "personalizado":
                documentCopia = settings.getMailCopy();
                break;
        }

        //Texto
        String documentTexto = settings.getMailBody();

        final EmailDialog result_dialog = EmailDialog.newInstance(getString(R.string.dialog_parte_enviar_email_titulo),
                documentOrigin,
                documentDestinatario,
                documentSubject,
                documentTexto,
                documentCopia
        );
        // The dialog reports back through onSend, which sends the current pdfArchivo.
        result_dialog.setListener(this);
        result_dialog.show(getSupportFragmentManager(), "dialog_enviar_email");
    }

    /**
     * The part index and valued flag go to the signing screen. Its result is handled by
     * firmarActivity and then onResume.
     */
    private void openFirmaActivity() {
        final Intent intent = new Intent(this, ActServicioParteFirmar.class);
        intent.putExtra("key_autonum_parte", parte.getPartIndex());
        intent.putExtra("parte_valorado", valorado);
        firmarActivity.launch(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void finishWithResult(int resultCode) {
        // The result intent is always empty. The only caller, onBackPressed, passes
        // RESULT_CANCELED.
        setResult(resultCode, new Intent());
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * The dialog is built only on the first call. Later calls show the same instance again with
     * their title and text; their flags are ignored. A loader first created for PDF generation
     * shows the new text when it is later used for sending email.
     */
    private void showProgress(final String title, final String description,
                             final boolean indeterminada, boolean showHorizontal, boolean mostrarProgreso) {
        if (progressDialog == null) { // Inicializar
            progressDialog = LocaleUtils.createProgressDialog(ActServicioParteResumen.this,
                    title, description, indeterminada, showHorizontal, mostrarProgreso);
        } else {
            progressDialog.setTitle(title);
            progressDialog.setMessage(description);
        }
        // show() runs on every call, including when the dialog is already showing. dismissLoader
        // is the only place that closes it.
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Database and settings must exist before anything below uses them. Size class 21 locks
        // the screen to sensor portrait before the layout is set.
        super.onCreate(savedInstanceState);
        database = DatabaseFacade.getInstance(this);
        settings = AppSettings.getInstance(this);
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_orden_parte_resumen);

        // Saved state wins over the intent, and both default to id 0 and valued true. Handlers and
        // launchers are set up before setupViews, so every callback target exists before any view
        // can trigger it.
        int idParte = 0;
        // Comprobar si hay que cargar el parte a partir de los extras del intent
        if (savedInstanceState != null) {
            idParte = savedInstanceState.getInt(ARG_SIGNATURE_ID, 0);
            valorado = savedInstanceState.getBoolean(ARG_VALORADO, true);
        } else if (getIntent() != null) {
            Intent intent = getIntent();
            idParte = intent.getIntExtra(ARG_SIGNATURE_ID, 0);
            valorado = intent.getBooleanExtra(ARG_VALORADO, true);
        }

        // DATOS
        database.open();
        parte = database.findPlan(idParte);
        servicio = database.getLimit(idParte);
        database.close();
        syncReceiver = new ResumenSyncReceiver();

        // VISTAS
        initHandlers();
        initLaunchers();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_servicio_parte, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each PDF action reuses pdfArchivo when possible and otherwise generates first. The
        // generated result is routed to the matching request code or launcher.
        int id = item.getItemId();
        if (id == android.R.id.home) { // Atrás
            onBackPressed();
            return true;
        } else if (id == R.id.opc_servicio_parte_pdf) { // Pdf
            // An existing PDF is reused only when the file exists and the part has a signer
            // (getDescription non-null). An unsigned part is regenerated on each view.
            if (pdfArchivo != null && parte.getDescription() != null && pdfArchivo.exists()) {
                Intent intentPdf = new Intent();
                intentPdf.setAction(Intent.ACTION_VIEW);
                intentPdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getApplicationContext(),
                            "es.brasalor.mobile.pathprovider", pdfArchivo);
                    intentPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(pdfArchivo);
                }
                intentPdf.setDataAndType(uri, "application/pdf");

                try {
                    // The viewer is started through pdfActivity, so its return goes to that
                    // callback. The callback opens the viewer again only on RESULT_OK with data.
                    pdfActivity.launch(intentPdf);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_no_app_pdf), Toast.LENGTH_SHORT).show();
                }
            } else { // Generar PDF
                // Every PDF action chooses its generator the same way: with the "general" format,
                // either the in-process PartePDFDocumentTask or the PDF activity; with any other
                // format, ActGenerarPartePDF through launchGenerarPdf.
                if (settings.getJobFormatType().equals("general")) {
                    if (settings.isPdfFormatPdfDocument()) {
                        showProgress("", getApplicationContext().getString(R.string.info_pdf_generando), true, false, false);
                        Bundle bundle = new Bundle();
                        bundle.putInt("requestCode", 903);
                        PartePDFDocumentTask task = new PartePDFDocumentTask();
                        String name = FileTools.toSafeFileName(parte.getPartKey());
                        String path = FileTools.getWorkerDir(getApplicationContext()) + name + ".pdf";
                        task.generarParteTrabajo(getApplicationContext(), parte, valorado, path, pdfHandler, bundle);
                    } else {
                        Intent intent = new Intent(ActServicioParteResumen.this, ActServicioPartePDF.class);
                        intent.putExtra("key_servicio_parte_autonum", parte.getPartIndex());
                        intent.putExtra("key_parte_valorado", valorado);
                        pdfActivity.launch(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                } else {
                    launchGenerarPdf(pdfActivity);
                }
            }
            return true;
        } else if (id == R.id.opc_servicio_parte_email) { // Email
            // Email reuses the PDF under the same file-and-signer test and goes through
            // confirmEmail. Otherwise it generates with request 906 or through emailPdfActivity,
            // and both routes end at the email form.
            if (pdfArchivo != null && parte.getDescription() != null && pdfArchivo.exists()) {
                confirmEmail();
            } else {
                if (settings.getJobFormatType().equals("general")) {
                    if (settings.isPdfFormatPdfDocument()) {
                        showProgress("", getApplicationContext().getString(R.string.info_pdf_generando), true, false, false);
                        Bundle bundle = new Bundle();
                        bundle.putInt("requestCode", 906);
                        PartePDFDocumentTask task = new PartePDFDocumentTask();
                        String nombre = FileTools.toSafeFileName(parte.getPartKey());
                        String ruta = FileTools.getWorkerDir(getApplicationContext()) + nombre + ".pdf";
                        task.generarParteTrabajo(getApplicationContext(), parte, valorado, ruta, pdfHandler, bundle);
                    } else {
                        Intent intent = new Intent(ActServicioParteResumen.this, ActServicioPartePDF.class);
                        intent.putExtra("key_servicio_parte_autonum", parte.getPartIndex());
                        intent.putExtra("key_parte_valorado", valorado);
                        emailPdfActivity.launch(intent);
                    }
                } else {
                    launchGenerarPdf(emailPdfActivity);
                }
            }
            return true;
        } else if (id == R.id.opc_compartir) { // Compartir
            // Sharing an existing PDF needs only the file, not a signer. The generation routes use
            // request 902 or shareActivity.
            if (pdfArchivo != null && pdfArchivo.exists()) {
                Intent intentSend = new Intent();
                intentSend.setAction(Intent.ACTION_SEND);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getApplicationContext(),
                            "es.brasalor.mobile.pathprovider", pdfArchivo);
                    intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(pdfArchivo);
                }
                intentSend.putExtra(Intent.EXTRA_STREAM, uri);
                intentSend.setType("application/pdf");
                shareActivity.launch(intentSend);
            } else {
                if (settings.getJobFormatType().equals("general")) {
                    if (settings.isPdfFormatPdfDocument()) {
                        showProgress("", getApplicationContext().getString(R.string.info_pdf_generando), true, false, false);
                        Bundle bundle = new Bundle();
                        bundle.putInt("requestCode", 902);
                        PartePDFDocumentTask task = new PartePDFDocumentTask();
                        String nombre = FileTools.toSafeFileName(parte.getPartKey());
                        String ruta = FileTools.getWorkerDir(getApplicationContext()) + nombre + ".pdf";
                        task.generarParteTrabajo(getApplicationContext(), parte, valorado, ruta, pdfHandler, bundle);
                    } else {
                        Intent intent = new Intent(ActServicioParteResumen.this, ActServicioPartePDF.class);
                        intent.putExtra("key_servicio_parte_autonum", parte.getPartIndex());
                        intent.putExtra("key_parte_valorado", valorado);
                        shareActivity.launch(intent);
                    }
                } else {
                    launchGenerarPdf(shareActivity);
                }
            }
            return true;
        } else if (id == R.id.opc_imprimir_bluetooth) { // Bluetooth
            // When the info message is enabled, a per-printer text is chosen (empty for unknown
            // types) and shown in a checkbox dialog. Its positive answer, in onPositive, may turn
            // the message off before printing. Otherwise printing starts at once with sync.
            if (settings.isShowPrintBtMessage()) {
                String mensajeImpresora;
                switch (settings.getPrinterType()) {
                    case "matrix":
                    case "matrix2":
                        mensajeImpresora = getString(R.string.dialog_imprimir_bluetooth_matrix_mensaje);
                        break;
                    case "intermec":
                        mensajeImpresora = getString(R.string.dialog_imprimir_bluetooth_intermec_mensaje);
                        break;
                    case "standard":
                        mensajeImpresora = getString(R.string.dialog_imprimir_bluetooth_standard_mensaje);
                        break;
                    default:
                        mensajeImpresora = "";
                        break;
                }
                CheckBoxDialog dialog = CheckBoxDialog.newInstance(
                        getString(R.string.dialog_imprimir_bluetooth_titulo),
                        mensajeImpresora,
                        getString(R.string.dialog_guardar_documento_explicacion_check),
                        getString(R.string.boton_si),
                        getString(R.string.boton_no),
                        null,
                        null,
                        "dialog_imprimir_bluetooth"
                );
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "dialog_imprimir_bluetooth");
            } else {
                printBluetooth(true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_CANCELED and an empty intent, whatever was signed, sent
        // or printed here.
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered only while the screen is resumed. A sync that ends while
        // paused is not seen, and the part shown is reloaded only by the refresh paths.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        // The receiver is registered again on each resume for the sync action. Then a pending
        // print runs, or else a pending refresh reloads the part by service id and rebuilds the
        // table, starting the post-signing regeneration with request 907 when asked. The queued
        // email question comes last.
        super.onResume();
        IntentFilter syncChanges = new IntentFilter("es.brasalor.mobile.sincronizacion");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncChanges);

        if (printPending) {
            printBluetooth(true);
            printPending = false;
        } else if (refreshPending) {
            database.open();
            parte = database.findPlan(servicio.getServiceId());
            database.close();
            loadDetalleTable();
            if (generarPdfPending) {
                if (settings.getJobFormatType().equals("general")) {
                    if (settings.isPdfFormatPdfDocument()) {
                        showProgress("", getApplicationContext().getString(R.string.info_pdf_generando), true, false, false);
                        Bundle bundle = new Bundle();
                        bundle.putInt("requestCode", 907);
                        PartePDFDocumentTask task = new PartePDFDocumentTask();
                        String nombre = FileTools.toSafeFileName(parte.getPartKey());
                        String ruta = FileTools.getWorkerDir(getApplicationContext()) + nombre + ".pdf";
                        task.generarParteTrabajo(getApplicationContext(), parte, valorado, ruta, pdfHandler, bundle);
                    } else {
                        Intent intent = new Intent(ActServicioParteResumen.this, ActServicioPartePDF.class);
                        intent.putExtra("key_servicio_parte_autonum", parte.getPartIndex());
                        intent.putExtra("key_parte_valorado", valorado);
                        pdfActivityGenerate.launch(intent);
                    }
                } else {
                    launchGenerarPdf(pdfActivityGenerate);
                }
                generarPdfPending = false;
            }
        }

        if (emailOnResume) { // Mostrar el envío por email
            emailOnResume = false;
            confirmEmail();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The service id is stored under the id key and the valued flag under its own key. After
        // recreation, onCreate hands the stored id to both findPlan and getLimit.
        savedInstanceState.putInt(ARG_SIGNATURE_ID, servicio != null ? servicio.getServiceId() : 0);
        savedInstanceState.putBoolean(ARG_VALORADO, valorado);
    }

    /** Recibe el aviso de fin de sincronización. */
    private class ResumenSyncReceiver extends BroadcastReceiver {
        /**
         * Reacts to sync broadcasts while the screen is resumed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter already limits the action. The check also returns early on a null action.
            if (action == null || !action.equals("es.brasalor.mobile.sincronizacion")) {
                return;
            }
            final boolean finSincronizar = intent.getBooleanExtra("fin_sincronizar", false);
            // Only the final sync broadcast is acted on. The part and service are reloaded because
            // the sync may have changed their status, and the signing block is hidden for a sent,
            // signed part and the colours re-applied to match.
            if (finSincronizar) {
                database.open();
                parte = database.findPlan(parte.getPartIndex());
                servicio = database.getLimit(servicio.getServiceId());
                database.close();

                View layoutFirmar = (RelativeLayout)findViewById(R.id.lytFirmarParte);
                if (layoutFirmar != null) {
                    layoutFirmar.setVisibility(parte != null && parte.getDescription() != null &&
                            parte.getKind() == 2 ? View.GONE : View.VISIBLE);
                }
                applyStatusColors();
            }
        }
    }

    /**
     * Declining the lineprint update still prints, passing false for sincronizar. Every other
     * negative tag is ignored.
     */
    @Override
    public void onNegative(String tag, Bundle extras) {
        if (tag.equals("dialog_actualizacion_lineprint")) {
            printBluetooth(false);
        }
    }

    /**
     * Dispatches positive answers by tag. Tags not listed, such as the account-conflict dialog, do
     * nothing.
     */
    @Override
    public void onPositive(String tag, Bundle extras) {
        switch (tag) {
            case "dialog_actualizacion_lineprint":
            case "dialog_descargar_lineprint":
                // The download starts only with a network connection. The downloader replies with
                // a URL that is opened with ACTION_VIEW, and a missing URL shows the
                // download-error toast.
                if (NetworkUtils.isConnected(this)) { // Con red ...
                    final Handler.Callback callback = new Handler.Callback() {
                        public boolean handleMessage(Message msg) {
                            Bundle data = msg.getData();
                            String url = data.getString("url");
                            if (url != null) {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } else {
                                Toast.makeText(ActServicioParteResumen.this,
                                        getString(R.string.info_error_descarga),
                                        Toast.LENGTH_LONG).show();
                            }
                            return false;
                        }
                    };
                    final Handler handler = new Handler(callback);

                    final TicketPrinter.PrintServiceDownloader updater =
                            new TicketPrinter.PrintServiceDownloader(ActServicioParteResumen.this, handler);
                    updater.startDownload();
                } else { // Sin red
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.info_sin_conexion_internet),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // Deleting the signature removes the file from the signatures directory (the button
            // views reset only if the delete succeeded), moves a service in status 1 back to 0,
            // clears the signer, and sets the part state to 0 while clearing its movements. The
            // in-memory part is updated to match, and the colours are re-applied for kind 0.
            case "dialog_borrar_firma":
                database.open();
                if (parte.getRemarks() != null) { // Si tiene firma
                    File file = new File(parte.getRemarks());
                    String rutaCompleta = FileTools.getWorkerSignaturesDir(this) + file.getName();
                    file = new File(rutaCompleta);
                    if (file.exists()) {
                        boolean delete = file.delete();
                        if (delete) {
                            imgFirma.setImageBitmap(null);
                            tvFirmar.setText(getString(R.string.tvDocFirmaFirmar));
                            tvBorrar.setVisibility(View.GONE);
                        }
                    }
                }

                if (servicio.getStatus() == 1) {
                    database.setServiceState(servicio.getServiceId(), 0);
                    servicio.setStatus(0);
                }

                database.setServicePartSigner(parte.getPartIndex(), null);
                database.setServicePartStateAndClearMovements(parte.getPartIndex(), 0);
                parte.setKind(0);
                parte.setDescription(null);
                tvFirmante.setText("");
                database.close();
                applyStatusColors();
                break;

            case "dialog_enviar_parte":
                database.open();
                // The part is marked through logServicePartMovement before the confirmation dialog is
                // shown.
                database.logServicePartMovement(parte.getPartIndex());
                database.close();
                MessageDialogFragment result_dialog = MessageDialogFragment.newInstance("Parte enviado",
                        "Parte enviado correctamente", getString(R.string.boton_aceptar));
                result_dialog.show(getSupportFragmentManager(), "dialog_parte_enviado");
                break;

            // Confirmed resend of an already sent part. It opens the form directly.
            case "dialog_enviar_email_duplicado":
                showEmailDialog();
                break;
        }
    }

    /**
     * Required by MessageDialog.ButtonListener. No dialog here uses a neutral button.
     */
    @Override
    public void onNeutral(String tag, Bundle extras) {

    }

    /**
     * Required by the dialog listener. Cancelling any dialog changes nothing.
     */
    @Override
    public void onCancelled() {

    }

    /**
     * A ticked checkbox turns off the pre-print message in settings and then calls
     * resetPreferences. Printing starts with sync in either case.
     */
    @Override
    public void onPositive(String tag, boolean genericCheckboxState, Bundle optionalExtras) {
        if (tag.equals("dialog_imprimir_bluetooth")) {
            if (genericCheckboxState) {
                settings.setShowPrintBtMessage(false);
                settings.resetPreferences();
            }
            printBluetooth(true);
        }
    }

    /**
     * No checkbox dialog here uses a neutral button.
     */
    @Override
    public void onNeutral(String tag, boolean genericCheckboxState, Bundle optionalExtras) {

    }

    /**
     * Declining the print dialog does nothing; no print starts.
     */
    @Override
    public void onNegative(String tag, boolean genericCheckboxState) {

    }

    @Override
    public void onSend(final String email, final String[] emailDestino, final String asunto, final String texto,
                       boolean copiaOculta, final String[] emailCopiaOculta) {
        // The hidden-copy list is passed only when the copy is marked hidden. Otherwise null is
        // passed and the copy addresses are not sent. pdfArchivo may be null, in which case
        // sendEmail sends without the PDF.
        final String[] destinatarios = (copiaOculta ? emailCopiaOculta : null);
        sendEmail(email, emailDestino, asunto, texto, destinatarios, pdfArchivo);
    }

}
