package es.brasalor.mobile.features.docs.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import auth.AuthFunctions;
import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.dialog.CheckBoxDialog;
import app.dialog.EmailDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.document.Document;
import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.SyncFunctions;
import app.http.NetworkUtils;
import app.log.LogReporter;
import app.document.model.TaxRate;
import app.document.model.PaymentMethod;
import app.document.model.SalesRep;
import app.clients.Client;
import app.clients.Contact;
import app.pdf3.BreakdownTable;
import app.pdf3.DocumentLinePainter;
import app.pdf3.DocumentLinesTableTask;
import app.pdf3.SendMailTask;
import app.prefs.AppSettings;
import app.sync.SyncManager;
import app.ticket.TicketPrinter;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.PermissionHelper;
import app.util.ScreenTools;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Pantalla de resumen de un documento con lineas, totales y acciones
 * (email, exportacion, impresion Bluetooth).
 */
public class ActDocumentoResumen extends AppCompatActivity implements MessageDialog.ButtonListener, CheckBoxDialog.CheckBoxListener, EmailDialog.EmailListener {

    private ProgressDialog progressDialog;
    private Document documento;
    private AppSettings preferences;

    // cache de vistas relacionadas con la firma digital
    private ImageView signatureImage;
    /**
     * signButton and deleteSignButton are assigned only in fillObservations, for invoice-type
     * documents that pass the editability test. Every later use sits behind that same test or
     * behind a button that only exists when it passed.
     */
    private TextView signButton, deleteSignButton, signerInfoView;

    // referencia al pdf generado con el contenido actual
    private File pdfFile;

    // decimales a mostrar en los importes
    private int decimals;

    // indica una impresion bluetooth pendiente al volver a la pantalla
    private boolean pendingPrint = false;

    // se pone a true para refrescar el contenido del documento en onResume
    private boolean needsRefresh = false;

    // se pone a true cuando onResume deba regenerar el pdf (ej: firma completada)
    private boolean pendingPdfView = false;

    // banderas para encadenar sync y email tras generar el pdf
    private boolean syncAfterPdf = false;

    /**
     * Set from the intent in accion_pdf or by signLauncher. It is consumed and reset when a 907
     * result arrives.
     */
    private boolean emailAfterPdf = false;

    // accesos a la base de datos
    private DatabaseFacade documentoRepository;

    // toolbar usada para pintar el color de cabecera
    private Toolbar toolbar;

    // manejador de respuesta del generador de pdf
    private Handler pdfResultHandler;

    // launchers para las distintas acciones que abren otras Activities
    private ActivityResultLauncher<Intent> signLauncher;

    /**
     * Each launcher handles the result of one action. All of them are registered in onCreate
     * through registerLaunchers.
     */
    private ActivityResultLauncher<Intent> viewPdfLauncher;

    private ActivityResultLauncher<Intent> syncPdfLauncher;

    private ActivityResultLauncher<Intent> emailPdfLauncher;

    private ActivityResultLauncher<Intent> sharePdfLauncher;

    private ActivityResultLauncher<Intent> btPrintLauncher;

    /**
     * The permission launcher is passed to printToBluetooth together with btPrintLauncher.
     */
    private ActivityResultLauncher<String> btPermLauncher;

    private SyncReceiver syncReceiver;

    /**
     * Bundle key for actualizarFichero in the valuation dialog.
     */
    private final String updateAction = "ACTUALIZAR";

    /**
     * Aplica los colores de cabecera en funcion del estado del documento.
     */
    private void applyStatusColors() {

        // Also called from SyncReceiver after a reload, which can leave documento null.
        if (documento == null) {
            return;
        }

        // setupViews assigns toolbar before calling here. The lookup covers any caller that runs
        // earlier.
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
        }

        Window window = getWindow();

        // This flag is required for setStatusBarColor and setNavigationBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Statuses 1 to 4 each have their own palette. Any other value, 0 included, uses the
        // unsent colors.
        switch (documento.getStatus()) {
            case 1:
                toolbar.setBackgroundColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_finalizado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_finalizado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_finalizado_statusbar));
                break;
            case 2:
                toolbar.setBackgroundColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_statusbar));
                break;
            case 3:
                toolbar.setBackgroundColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_modificado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_modificado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_modificado_statusbar));
                break;
            case 4:
                toolbar.setBackgroundColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_finalizado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_finalizado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_enviado_finalizado_statusbar));
                break;
            default:
                toolbar.setBackgroundColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_sinenviar_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_sinenviar_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, es.brasalor.mobile.R.color.documento_sinenviar_statusbar));
                break;
        }

    }

    /**
     * Oculta el progreso si esta visible.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Solicita confirmacion antes de enviar el email cuando el documento ya
     * se ha enviado por email para evitar duplicados.
     */
    private void confirmSendEmail() {

        // isPaid is the flag set after a successful send in sendDocumentEmail. When it is true the
        // document was already emailed, and the user must confirm a second send.
        if (documento.isPaid()) {
            MessageDialog dialog = MessageDialog.newInstance(getString(es.brasalor.mobile.R.string.dialog_enviar_email_titulo), getString(es.brasalor.mobile.R.string.dialog_enviar_email_duplicado_pregunta), getString(es.brasalor.mobile.R.string.boton_si), getString(es.brasalor.mobile.R.string.boton_no), null, null, "dialog_enviar_email_duplicado");
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "dialog_enviar_email_duplicado");
        } else {    // se muestra el dialogo
            showEmailDialog();
        }

    }

    /**
     * Envia el documento por email con el pdf adjunto y las imagenes del documento
     * cuando la preferencia correspondiente este activada.
     *
     * @param origen   correo origen.
     * @param destinos destinatarios.
     * @param asunto   asunto.
     * @param mensaje  cuerpo del mensaje.
     * @param copias   copias carbon.
     * @param pdf      archivo pdf del documento.
     */
    private void sendDocumentEmail(String origen, String[] destinos, String asunto, String mensaje, String[] copias, File pdf) {

        // se crea el handler
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                // Progress and the orientation lock taken before the task are released for every
                // result code, including unknown ones.
                dismissProgress();
                ScreenTools.unlockOrientation(ActDocumentoResumen.this);

                Bundle bundle = message.getData();
                int resultado = bundle.getInt("result");
                String error = bundle.getString("error");

                // 0 failed, 1 sent, 1002, 1003, 1004 and 10021 no connection, 2001 denied, 2002
                // expelled, 2004 deactivated, 2003 account conflict. Any other code shows nothing.
                switch (resultado) {
                    case 0:    // email no enviado

                        // A failure without server text falls back to the generic failure message.
                        if (error == null || error.isEmpty()) {
                            error = getString(R.string.toast_email_enviado_fail);
                        }

                        // se muestra el mensaje
                        try {
                            // show can throw once the activity state has been saved, for example
                            // if the user left the screen while sending. The toast is the
                            // fallback.
                            MessageDialogFragment.newInstance(getString(R.string.dialog_enviar_email_titulo), error, getString(R.string.boton_aceptar)).show(getSupportFragmentManager(), "dialog_enviar_documento");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:    // email enviado

                        String mensaje = getString(R.string.toast_email_enviado_ok);

                        // se muestra el mensaje
                        try {
                            MessageDialogFragment.newInstance(getString(R.string.dialog_enviar_email_titulo), mensaje, getString(R.string.boton_aceptar)).show(getSupportFragmentManager(), "dialog_enviar_documento");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
                        }

                        // se marca el documento como enviado por email
                        documento.setPaid(true);
                        // The flag is also stored in the database, so the duplicate check survives
                        // reloading the document.
                        documentoRepository.open();
                        documentoRepository.setDocumentEmailSent(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType(), true);
                        documentoRepository.close();
                        break;
                    case 1004:

                        mensaje = getString(R.string.info_sin_conexion_servicio);

                        // se muestra el mensaje
                        try {
                            MessageDialogFragment.newInstance(getString(R.string.dialog_enviar_email_titulo), mensaje, getString(R.string.boton_aceptar)).show(getSupportFragmentManager(), "dialog_enviar_documento");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // These codes share the no-connection message with 1004.
                    case 10021:
                    case 1002:
                    case 1003:

                        mensaje = getString(R.string.info_sin_conexion_servicio);

                        // se muestra el mensaje
                        try {
                            MessageDialogFragment.newInstance(getString(R.string.dialog_enviar_email_titulo), mensaje, getString(R.string.boton_aceptar)).show(getSupportFragmentManager(), "dialog_enviar_documento");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2001:
                    case 2002:
                    case 2004:

                        // se muestra el mensaje
                        if (resultado == 2001) {
                            mensaje = getString(R.string.dialog_sincronizacion_mensaje_denegado);
                        } else if (resultado == 2002) {
                            mensaje = getString(R.string.dialog_sincronizacion_mensaje_expulsado);
                            // se eliminan los datos locales
                            ServerConnector connector = new ServerConnector(getApplicationContext(), 0);
                            // Only 2002 wipes local data before the redirect to login. 2001 and
                            // 2004 keep it.
                            connector.clearLocalData();
                        } else {
                            mensaje = getString(R.string.dialog_sincronizacion_mensaje_desactivado);
                        }
                        Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();

                        // se envian al login
                        AuthFunctions.startLogin(ActDocumentoResumen.this, false);

                        break;
                    case 2003:

                        // se pregunta si quiere forzar el login
                        MessageDialog dialog = MessageDialog.newInstance(getString(R.string.dialog_conflicto_cuenta_titulo), getString(R.string.dialog_conflicto_cuenta_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_conflicto_cuenta");
                        dialog.setListener(ActDocumentoResumen.this);
                        try {
                            dialog.show(getSupportFragmentManager(), "dialog_conflicto_cuenta");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        break;
                }

                // Returning false lets the Handler fall through to its own handleMessage, which
                // does nothing here.
                return false;
            }
        };

        // se preparan los adjuntos
        List<File> adjuntos = new ArrayList<>();
        // The pdf is attached only if it is still on disk. If the file is missing, the email goes
        // out without it.
        if (pdf != null && pdf.exists()) {
            adjuntos.add(pdf);
        }
        // Images are added after the pdf, so the pdf stays first in the attachment list.
        if (preferences.isDocAttachImagesEmail() && documento != null) {
            adjuntos.addAll(documento.getAttachedFiles(getApplicationContext(), false));
        }

        // se fija la orientacion actual
        ScreenTools.lockOrientation(this);

        // se envia el documento como email
        SendMailTask sendMail = new SendMailTask(this, new Handler(callback), origen, destinos, asunto, mensaje, copias, adjuntos, false);

        // se muestra el progreso
        showProgress(getString(es.brasalor.mobile.R.string.dialog_enviar_email_titulo), getString(es.brasalor.mobile.R.string.info_enviando));

        // se envia el email
        sendMail.execute();

    }

    /**
     * Carga la imagen de la firma del firmante si existe y actualiza la vista
     * con los datos del firmante y los botones de firma disponibles segun permisos.
     */
    private void loadSignatureImage(Document doc) {
        // The stored route is used only for its file name. The image is always read from the
        // signatures directory.
        if (doc.getRouteCode() != null) {
            File f = new File(doc.getRouteCode());
            String nombreFichero = f.getName();
            String pathFichero = FileTools.getDocumentSignaturesDir(this) + nombreFichero;
            File src = new File(pathFichero);
            if (src.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // decodeFile returns null for a file it cannot decode. That case is handled like a
                // missing signature.
                Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), options);
                if (bitmap != null) {
                    signatureImage.setImageBitmap(bitmap);
                    // AddressCode holds the signer name shown under the image. Deleting the
                    // signature clears it.
                    if (doc.getAddressCode() != null) {
                        signerInfoView.setText(doc.getAddressCode());
                    }
                    // This is the same editability test as in fillObservations. signButton and
                    // deleteSignButton are only assigned there when it holds, so both tests must
                    // stay identical. Because && binds tighter than ||, hasWorkers alone is enough
                    // to enable the buttons.
                    if ((!doc.isFinished() || preferences.isPermModDoc())
                        && !preferences.isDocumentLocked()
                        || preferences.hasWorkers()) {
                        signButton.setText(getString(R.string.btnDocFirmaVer));
                        deleteSignButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    signatureImage.setImageBitmap(null);
                    if ((!doc.isFinished() || preferences.isPermModDoc())
                        && !preferences.isDocumentLocked()
                        || preferences.hasWorkers()) {
                        signButton.setText(getString(R.string.btnDocFirmaFirmar));
                        deleteSignButton.setVisibility(View.GONE);
                    }
                    signerInfoView.setText("");
                }
            } else {
                signatureImage.setImageBitmap(null);
                if ((!doc.isFinished() || preferences.isPermModDoc())
                    && !preferences.isDocumentLocked()
                    || preferences.hasWorkers()) {
                    signButton.setText(getString(R.string.btnDocFirmaFirmar));
                    deleteSignButton.setVisibility(View.GONE);
                }
                signerInfoView.setText("");
            }
        } else {
            signatureImage.setImageBitmap(null);
            if ((!doc.isFinished() || preferences.isPermModDoc())
                && !preferences.isDocumentLocked()
                || preferences.hasWorkers()) {
                signButton.setText(getString(R.string.btnDocFirmaFirmar));
                deleteSignButton.setVisibility(View.GONE);
            }
            signerInfoView.setText("");
        }
    }

    /**
     * Rellena la seccion de datos del cliente a partir del header del documento.
     *
     * @param cliente header con los datos del cliente, ya cargado.
     */
    private void fillClientData(Client cliente) {

        if (cliente == null) {
            return;
        }

        // se localizan las vistas
        final TextView tvClienteCifTitulo = (TextView) findViewById(es.brasalor.mobile.R.id.tvDocClienteCIFLabel);
        final TextView tvClienteCif = (TextView) findViewById(es.brasalor.mobile.R.id.tvDocClienteCIF);
        final TextView tvClienteCodigo = (TextView) findViewById(es.brasalor.mobile.R.id.tvDocClienteCodigo);
        final TextView tvClienteNombre = (TextView) findViewById(es.brasalor.mobile.R.id.tvDocClienteNombre);
        final TextView tvClienteDireccion = (TextView) findViewById(es.brasalor.mobile.R.id.tvDocClienteDireccion);
        final TextView tvClientePoblacion = (TextView) findViewById(es.brasalor.mobile.R.id.tvDocClientePoblacion);
        final TextView tvClienteTelefono = (TextView) findViewById(R.id.tvDocClienteTelefono);
        final TextView tvClienteEmail = (TextView) findViewById(R.id.tvDocClienteEmail);

        // se rellenan las vistas
        tvClienteCif.setText(documento.getType() == 'X' ? "" : cliente.getTaxId());
        tvClienteCodigo.setText(String.valueOf(cliente.getCode()));

        String nombre = cliente.getName();
        String direccion = cliente.getAddress();

        // getName, getAddress, getPhone and getFax are dereferenced without a null check, so the
        // header must return non-null strings for them.
        if (!nombre.isEmpty()) {
            tvClienteNombre.setText(nombre);
        } else {
            tvClienteNombre.setVisibility(View.GONE);
        }
        if (!direccion.isEmpty()) {
            tvClienteDireccion.setText(direccion);
        } else {
            tvClienteDireccion.setVisibility(View.GONE);
        }

        String postal = "";
        if (cliente.getPostalCode() != null && !cliente.getPostalCode().isEmpty()) {
            postal = cliente.getPostalCode();
        }

        // The town gets a leading comma only when there is a postal code. The province is wrapped
        // in parentheses only when there is a town part.
        String poblacion = "";
        if (cliente.getTown() != null && !cliente.getTown().isEmpty()) {
            if (postal.isEmpty()) {
                poblacion = cliente.getTown();
            } else {
                poblacion += ", " + cliente.getTown();
            }
        }

        String provincia = "";
        if (cliente.getProvince() != null && !cliente.getProvince().isEmpty()) {
            if (poblacion.isEmpty()) {
                provincia = " " + cliente.getProvince();
            } else {
                provincia = " (" + cliente.getProvince() + ")";
            }
        }

        // se rellenan las vistas con los datos
        String ciudad = "";
        if (!postal.isEmpty()) {
            ciudad += postal;
        }
        if (!poblacion.isEmpty()) {
            ciudad += " " + poblacion;
        }
        if (!provincia.isEmpty()) {
            ciudad += " " + provincia;
        }
        if (!ciudad.isEmpty()) {
            tvClientePoblacion.setText(ciudad);
        } else {
            tvClientePoblacion.setVisibility(View.GONE);
        }

        // Phone and fax are joined with " | " when both exist. Either one can also appear alone.
        String telefonos = "";
        if (!cliente.getPhone().isEmpty()) {
            telefonos = getString(R.string.label_telefono) + ": " + cliente.getPhone() + " ";
        }
        if (!cliente.getFax().isEmpty()) {
            if (!telefonos.isEmpty()) {
                telefonos += " | ";
            }
            telefonos += getString(R.string.label_fax) + ": " + cliente.getFax() + " ";
        }

        if (!telefonos.isEmpty()) {
            tvClienteTelefono.setText(telefonos);
        } else {
            tvClienteTelefono.setVisibility(View.GONE);
        }

        if (cliente.getEmail() != null && !cliente.getEmail().isEmpty()) {
            tvClienteEmail.setVisibility(View.VISIBLE);
            tvClienteEmail.setText(cliente.getEmail());
        } else {
            tvClienteEmail.setVisibility(View.GONE);
        }

        // Type 'X' and section 2 hide both the tax id and its label.
        if (documento == null || documento.getType() == 'X' || documento.getSectionId() == 2) {
            tvClienteCifTitulo.setVisibility(View.GONE);
            tvClienteCif.setVisibility(View.GONE);
        }
    }

    /**
     * Rellena la cabecera del documento con el codigo, fechas y tipo.
     */
    private void fillHeaderData() {

        TextView tvDocumentoTipo = findViewById(R.id.tvDocCodigoLabel);

        TextView tvDocumentoCodigo = findViewById(R.id.tvDocCodigo);
        TextView tvDocumentoFecha = findViewById(R.id.tvDocFecha);
        TextView tvDocumentoFechaEntregaTitulo = findViewById(R.id.tvDocFechaEntregaLabel);
        TextView tvDocumentoFechaEntrega = findViewById(R.id.tvDocFechaEntrega);

        String codigoDoc;
        // Without a custom number, the code is the type, the last two digits of the year, the
        // series padded to 2 digits and the number padded to 5. Example: type F, series 3 and
        // number 42 give F, the year digits, then "03" and "00042". The year must have at least
        // four digits for the substring.
        if (documento.getCustomNumber() == null || documento.getCustomNumber().isEmpty()) {
            codigoDoc = documento.getType() + Integer.toString(documento.getYear()).substring(2, 4) +
            String.format(Locale.getDefault(), "%02d", documento.getSeries()) +
            String.format(Locale.getDefault(), "%05d", documento.getNumber());
        } else {
            codigoDoc = documento.getCustomNumber();
        }

        String tipoDoc = documento.getTypeLabel(getApplicationContext());
        // Capitalizes the first letter, so "factura" becomes "Factura". A one-letter label keeps
        // the text from the layout.
        if (!tipoDoc.isEmpty() && tipoDoc.length() > 1) {
            tvDocumentoTipo.setText(tipoDoc.substring(0, 1).toUpperCase() + tipoDoc.substring(1));
        }

        tvDocumentoCodigo.setText(codigoDoc);

        // The delivery date row and its label are shown only when the preference enables them.
        if (preferences.isDocDeliveryDate()) {
            tvDocumentoFechaEntrega.setText(DateUtils.formatNumericDate(documento.getDueDate(), false, true, true));
        } else {
            tvDocumentoFechaEntrega.setVisibility(View.GONE);
            tvDocumentoFechaEntregaTitulo.setVisibility(View.GONE);
        }

        tvDocumentoFecha.setText(DateUtils.formatNumericDate(documento.getDate(), false, true, true));

    }

    /**
     * Rellena los datos de la empresa emisora: razon social, direccion, telefonos
     * y representante asociado al documento.
     */
    private void fillCompanyData() {

        final TextView tvEmpresaNombre = findViewById(R.id.tvDocNombreEmpresa);
        final TextView tvEmpresaDireccion = findViewById(R.id.tvDocDireccionPostal);
        final TextView tvEmpresaTelefono = findViewById(R.id.tvDocTelefono);
        final TextView tvRepresentante = findViewById(R.id.tvDocRepresentante);

        // Type 'X' and section 2 hide the issuing company block. fillClientData applies the same
        // test to the client tax id.
        if (documento == null || documento.getType() == 'X' || documento.getSectionId() == 2) {
            tvEmpresaNombre.setVisibility(View.GONE);
            tvEmpresaDireccion.setVisibility(View.GONE);
            tvEmpresaTelefono.setVisibility(View.GONE);
            tvRepresentante.setVisibility(View.GONE);

            View lytEmpresa = findViewById(R.id.lytDocEmpresa);
            lytEmpresa.setVisibility(View.GONE);
        } else {
            tvEmpresaNombre.setText(preferences.getCompanyName());

            // Only type 'F' puts the company tax id on the first line. The rest is the address,
            // then "postal town (province)".
            String empresa = (documento.getType() == 'F' ? preferences.getCompanyTaxId() + "\n" : "") + preferences.getCompanyAddress() + "\n" + preferences.getCompanyPostalCode() + " " + preferences.getCompanyTown() + " (" + preferences.getCompanyProvince() + ")";
            tvEmpresaDireccion.setText(empresa);

            String telefonos;
            // The most complete combination wins: phone, fax and email first, then phone and
            // email, then phone and fax, and otherwise phone alone, even if it is empty. Spaces
            // are stripped, so "91 123 45 67" becomes "911234567".
            if (!preferences.getCompanyPhone1().isEmpty() && !preferences.getCompanyFax().isEmpty() && !preferences.getCompanyEmail().isEmpty()) {
                telefonos = String.format(getString(es.brasalor.mobile.R.string.tvDocTelefonoFaxEmail), preferences.getCompanyPhone1().replace(" ", ""), preferences.getCompanyFax().replace(" ", ""), preferences.getCompanyEmail().replace(" ", ""));
            } else if (!preferences.getCompanyPhone1().isEmpty() && !preferences.getCompanyEmail().isEmpty()) {
                telefonos = String.format(getString(es.brasalor.mobile.R.string.tvDocTelefonoEmail), preferences.getCompanyPhone1().replace(" ", ""), preferences.getCompanyEmail().replace(" ", ""));
            } else if (!preferences.getCompanyPhone1().isEmpty() && !preferences.getCompanyFax().isEmpty()) {
                telefonos = String.format(getString(es.brasalor.mobile.R.string.tvDocTelefonoFax), preferences.getCompanyPhone1().replace(" ", ""), preferences.getCompanyFax().replace(" ", ""));
            } else {
                telefonos = String.format(getString(es.brasalor.mobile.R.string.tvDocTelefono), preferences.getCompanyPhone1().replace(" ", ""));
            }

            tvEmpresaTelefono.setText(telefonos);

            // getLinePosition is used as the sales rep id. 0, an unknown id or an empty name hides
            // the row.
            if (documento.getLinePosition() != 0) {

                documentoRepository.open();
                SalesRep representante = documentoRepository.getDetailById(documento.getLinePosition());
                documentoRepository.close();

                if (representante != null && !representante.getName().isEmpty()) {

                    // se rellena el representante

                    tvRepresentante.setText(String.format(getString(es.brasalor.mobile.R.string.format_tvDocRepresentante), representante.getId(), representante.getName()));
                } else {
                    tvRepresentante.setVisibility(View.GONE);
                }

            } else {
                tvRepresentante.setVisibility(View.GONE);
            }

            // se cargan los logos de la empresa
            if (ScreenTools.getScreenSizeClass(this) == 22) {
                // Company logos are loaded only for screen size class 22.
                loadCompanyLogos();
            }

        }

    }

    /**
     * Rellena la seccion de observaciones y firma digital del documento.
     */
    private void fillObservations() {

        LinearLayout lytObservaciones = findViewById(R.id.lytDocObservaciones);
        TextView tvObservaciones = findViewById(R.id.tvDocObservaciones);

        // Invoice-type documents show the signature panel instead of the general observations
        // block. This branch assigns signatureImage and signerInfoView, which loadSignatureImage
        // uses, so it must run before generateContent.
        if (documento.isInvoiceType()) {
            lytObservaciones.setVisibility(View.GONE);

            // se inicializa la imagen donde se puede ver la firma
            RelativeLayout lytFirma = findViewById(R.id.lytFirma);

            // se localiza la imagen para ver la firma
            signatureImage = findViewById(R.id.imgAlbaranFirma);
            signerInfoView = findViewById(R.id.tvAlbaranInfoFirmante);

            lytFirma.setVisibility(View.VISIBLE);

            // se reserva el espacio para mostrar las observaciones del documento
            LinearLayout lytObservacionesAlbaran = findViewById(R.id.lytDocObservacionesAlbaran);

            String descr = documento.getObservations();
            // Observations go into the signature area only when worker1 is 0.
            if (descr != null && !descr.isEmpty() && preferences.getWorker1() == 0) {
                TextView tvObservacionesAlbaran = findViewById(R.id.tvDocObservacionesAlbaran);
                tvObservacionesAlbaran.setText(descr);
                lytObservacionesAlbaran.setVisibility(View.VISIBLE);
            } else {
                lytObservacionesAlbaran.setVisibility(View.GONE);
            }

            // si se puede modificar el documento se incluye la opcion de firmar
            if ((!documento.isFinished() || preferences.isPermModDoc()) && !preferences.isDocumentLocked() || preferences.hasWorkers()) {

                // The signing row is shown only to documents that pass the editability test.
                // Otherwise signButton and deleteSignButton stay unassigned.
                RelativeLayout lytFirmaAlbaran = findViewById(R.id.lytFirmarAlbaran);
                lytFirmaAlbaran.setVisibility(View.VISIBLE);

                // se localiza el boton de firmar
                signButton = findViewById(R.id.tvFirmar);

                // se localiza el boton de borrar firma
                deleteSignButton = findViewById(R.id.tvBorrar);

                // se gestionan los botones
                signButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        openSignActivity(false);

                    }

                });

                // Tapping the signature image does the same as the sign button.
                lytFirma.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        openSignActivity(false);

                    }

                });

                deleteSignButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // se pregunta si quiere eliminar la firma
                        MessageDialog mensaje = MessageDialog.newInstance(getString(es.brasalor.mobile.R.string.dialog_albaran_borrar_firma_titulo), getString(es.brasalor.mobile.R.string.dialog_albaran_borrar_firma_mensaje), getString(es.brasalor.mobile.R.string.boton_si), getString(es.brasalor.mobile.R.string.boton_no), null, null, "dialog_borrar_firma");
                        mensaje.setListener(ActDocumentoResumen.this);
                        mensaje.show(getSupportFragmentManager(), "dialog_borrar_firma");
                    }

                });

            }
        } else {
            // si se usa el trabajador no se mostraran las observaciones en esta seccion
            if (preferences.hasWorkers()) {
                // With workers enabled, the observations block stays hidden for non-invoice
                // documents.
                lytObservaciones.setVisibility(View.GONE);
            } else {

                // se recupera la forma de pago
                documentoRepository.open();
                // When the payment method is found, its label goes on the first line and the
                // observations follow. Otherwise only the observations are shown.
                PaymentMethod formaPago = documentoRepository.findSchedule(documento.getPaymentTermId());
                documentoRepository.close();

                // se compone el mensaje si tenemos las observaciones o la forma de pago
                String observaciones = "";

                String descripcion = documento.getObservations();
                if (descripcion != null && !descripcion.isEmpty()) {
                    observaciones = documento.getObservations();
                }

                if (formaPago != null) {
                    tvObservaciones.setText(getString(es.brasalor.mobile.R.string.tvDocumentoFormaPagoLabel) + ": " + formaPago.getLabel() + "\n" + observaciones);
                } else {
                    tvObservaciones.setText(observaciones);
                }

                // se muestra la seccion
                lytObservaciones.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Rellena la tabla con los totales del documento.
     */
    private void fillTotals() {

        final LinearLayout lytTotales = findViewById(R.id.lytTotales);
        final TextView tvTotalBruto = findViewById(R.id.tvDocBruto);
        final TextView tvTotalBaseImponible = findViewById(R.id.tvDocBaseImponible);
        final TextView tvIVALabel = findViewById(R.id.tvDocIvaLabel);
        final TextView tvTotalIVA = findViewById(R.id.tvDocIva);
        final TextView tvTotalNeto = findViewById(R.id.tvDocTotalNeto);

        // se cargan los totales del documento
        documentoRepository.open();

        // Both discount rows are skipped when the sync program is the auxiliary server. The
        // database connection opened just above is closed at the end of the method.
        if (!preferences.getSyncProgram().equals(getString(es.brasalor.mobile.R.string.PROGRAMA_SERVER_AUXILIAR))) {
            // se muestra el primer descuento
            if (documento.getDiscountPercent() > 0) {

                RelativeLayout lytDocDescuento1 = findViewById(R.id.lytDocDescuento1);
                TextView tvDocDescuento1Label = findViewById(R.id.tvDocDescuento1Label);
                TextView tvDocDescuento1 = findViewById(R.id.tvDocDescuento1);

                // se rellenan los campos del descuento
                tvDocDescuento1Label.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocumentoDto1Label), NumberFormatter.formatFloatDecimal(documento.getDiscountPercent(), 2, true)));

                // comprobamos si hay que mostrar el descuento en funcion de los impuestos
                if (preferences.getDocVatTreatment().equals("total")) {

                    // se rellena el decuento como sobre el total
                    tvDocDescuento1.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(documento.getDiscountAmount(), decimals, false)));
                } else {

                    // se rellena el descuento sin impuestos
                    BigDecimal importe;

                    // se transforma el importe
                    importe = NumberFormatter.doubleToBigDecimal(documento.getDiscountAmount());

                    // los impuestos se calculan sobre el importe sin impuestos
                    BigDecimal base = importe;

                    // se recupera el tipo de impuesto
                    TaxRate exencion = documento.getTaxExemption(documentoRepository);

                    // se revisa el iva
                    if (exencion.getMinGrade() > 0) {

                        // getMinGrade > 0 decides whether IVA is added and getMaxGrade > 0 whether
                        // RE is added. Each addition is rounded to decimals before it is summed.
                        BigDecimal iva = NumberFormatter.floatToBigDecimal(documento.getIvaPercent());
                        // The percentage is divided by 100 at scale 10 before multiplying, so a
                        // rate such as 21 becomes 0.21 without losing precision.
                        importe = importe.add(importe.multiply(iva.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)).setScale(decimals, NumberFormatter.roundingMode));

                    }

                    // se revisa el re
                    if (exencion.getMaxGrade() > 0) {

                        // RE is computed on base, the pre-tax amount, not on the amount that
                        // already includes IVA. Example with decimals 2: 10.00 at IVA 21 gives
                        // 10.00 + 2.10 = 12.10, then RE 5.2 adds 10.00 × 0.052 = 0.52, for 12.62.
                        BigDecimal re = NumberFormatter.floatToBigDecimal(documento.getRecargoPercent());
                        importe = importe.add(base.multiply(re.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)).setScale(decimals, NumberFormatter.roundingMode));

                    }

                    // se rellena el importe
                    tvDocDescuento1.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(importe, decimals, false)));

                }

                // se muestra el campo
                lytDocDescuento1.setVisibility(View.VISIBLE);
            }

            // se muestra el segundo descuento
            if (documento.getDiscount2Percent() > 0) {

                RelativeLayout lytDocDescuento2 = findViewById(R.id.lytDocDescuento2);
                TextView tvDocDescuento2Label = findViewById(R.id.tvDocDescuento2Label);
                TextView tvDocDescuento2 = findViewById(R.id.tvDocDescuento2);

                // se rellenan los campos del descuento
                tvDocDescuento2Label.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocumentoDto2Label), NumberFormatter.formatFloatDecimal(documento.getDiscount2Percent(), 2, true)));

                // comprobamos si hay que mostrar el descuento en funcion de los impuestos
                if (preferences.getDocVatTreatment().equals("total")) {

                    // se rellena el descuento como sobre el total
                    tvDocDescuento2.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(documento.getDiscount2Amount(), decimals, false)));
                } else {

                    // se rellena el descuento sin impuestos
                    BigDecimal importe;

                    // se transforma el importe
                    importe = NumberFormatter.doubleToBigDecimal(documento.getDiscount2Amount());

                    // los impuestos se calculan sobre el importe sin impuestos
                    BigDecimal base = importe;

                    // se recupera el tipo de impuesto
                    TaxRate exencion = documento.getTaxExemption(documentoRepository);

                    // se revisa el iva
                    if (exencion.getMinGrade() > 0) {

                        // Same computation as the first discount, applied to getDiscount2Amount.
                        BigDecimal iva = NumberFormatter.floatToBigDecimal(documento.getIvaPercent());
                        importe = importe.add(importe.multiply(iva.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)).setScale(decimals, NumberFormatter.roundingMode));

                    }

                    // se revisa el re
                    if (exencion.getMaxGrade() > 0) {

                        BigDecimal re = NumberFormatter.floatToBigDecimal(documento.getRecargoPercent());
                        importe = importe.add(base.multiply(re.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)).setScale(decimals, NumberFormatter.roundingMode));

                    }

                    // se rellena el importe
                    tvDocDescuento2.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(importe, decimals, false)));

                }

                // se muestra el campo
                lytDocDescuento2.setVisibility(View.VISIBLE);
            }
        }

        // si se trata de un albaran el calculo del iva es muy sencillo
        if (documento.isDeliveryNoteType()) {

            // Only type 'A' delivery notes follow the valuation preference. Other delivery note
            // types show gross and total, with no tax rows.
            if (documento.getType() == 'A') {
                // "precios" and "no" hide the totals. "cliente" depends on the client's price
                // type. Any other value shows everything. INVISIBLE keeps the table's space in the
                // layout, unlike GONE.
                switch (preferences.getDeliveryNotesValued()) {
                    case "precios":
                        // se oculta la tabla de totales
                        lytTotales.setVisibility(View.INVISIBLE);
                        break;
                    case "cliente":

                        // si el cliente tiene el precio marcado ocultaremos los valores
                        documentoRepository.open();
                        Client cliente = documento.getStoredDocument(documentoRepository);
                        documentoRepository.close();

                        // Totals are hidden when the client price type is 0 or 1. A missing client
                        // shows them.
                        if (cliente == null || (cliente.getValorarPrecios() != 0 && cliente.getValorarPrecios() != 1)) {

                            // se muestran los totales
                            tvTotalBruto.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getBaseAmount(), decimals, false)));
                            tvTotalBaseImponible.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getNetBase(), decimals, false)));
                            // Percentages use the company price decimals, while amounts use
                            // decimals.
                            tvIVALabel.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocIVALabel), NumberFormatter.formatFloatDecimal(documento.getIvaPercent(), preferences.getCompanyPriceDecimals(), false)));
                            tvTotalIVA.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getIvaAmount(), decimals, false)));

                            // se muestra el re
                            if (documento.getRecargoPercent() > 0) {

                                // se muestra el recargo
                                TextView tvReLabel = findViewById(R.id.tvDocReLabel);
                                TextView tvRE = findViewById(R.id.tvDocRe);

                                tvReLabel.setText(String.format(getString(R.string.tvDocReLabel), NumberFormatter.formatFloatDecimal(documento.getRecargoPercent(), preferences.getCompanyPriceDecimals(), false)));
                                tvRE.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getReAmount(), decimals, false)));

                                findViewById(R.id.lytDocRecargo).setVisibility(View.VISIBLE);
                            }

                            // total de la factura
                            tvTotalNeto.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getTotalAmount(), decimals, false)));

                            // se elimina el campo del bruto si lo hay
                            if (preferences.getDocVatTreatment().equals("precio")) {
                                findViewById(R.id.lytDocTotalBruto).setVisibility(View.GONE);
                            }
                        } else {
                            // se oculta la tabla de totales
                            lytTotales.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case "no":
                        // se oculta la tabla de totales
                        lytTotales.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        // se muestran los totales
                        tvTotalBruto.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getBaseAmount(), decimals, false)));
                        tvTotalBaseImponible.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getNetBase(), decimals, false)));
                        tvIVALabel.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocIVALabel), NumberFormatter.formatFloatDecimal(documento.getIvaPercent(), preferences.getCompanyPriceDecimals(), false)));
                        tvTotalIVA.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getIvaAmount(), decimals, false)));

                        // se muestra el re
                        if (documento.getRecargoPercent() > 0) {

                            // se muestra el recargo
                            TextView tvReLabel = findViewById(R.id.tvDocReLabel);
                            TextView tvRE = findViewById(R.id.tvDocRe);

                            tvReLabel.setText(String.format(getString(R.string.tvDocReLabel), NumberFormatter.formatFloatDecimal(documento.getRecargoPercent(), preferences.getCompanyPriceDecimals(), false)));
                            tvRE.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getReAmount(), decimals, false)));

                            findViewById(R.id.lytDocRecargo).setVisibility(View.VISIBLE);
                        }

                        // total de la factura
                        tvTotalNeto.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getTotalAmount(), decimals, false)));

                        // se elimina el campo del bruto si lo hay
                        if (preferences.getDocVatTreatment().equals("precio")) {
                            findViewById(R.id.lytDocTotalBruto).setVisibility(View.GONE);
                        }
                        break;
                }
            } else {    // resto de tipos de albaran
                // se muestran los totales
                tvTotalBruto.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getBaseAmount(), decimals, false)));

                // se elimina el campo de la imposicion y el iva
                findViewById(R.id.lytDocBaseImponible).setVisibility(View.GONE);
                // Delivery notes other than 'A' carry no tax breakdown, so the base and tax rows
                // are removed.
                findViewById(R.id.lytDocImpuestos).setVisibility(View.GONE);

                // total de la factura
                tvTotalNeto.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getTotalAmount(), decimals, false)));

                // se elimina el campo del bruto si lo hay
                if (preferences.getDocVatTreatment().equals("precio")) {
                    findViewById(R.id.lytDocTotalBruto).setVisibility(View.GONE);
                }
            }
        } else {
            // se muestran los totales
            tvTotalBruto.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getBaseAmount(), decimals, false)));
            tvTotalBaseImponible.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getNetBase(), decimals, false)));
            tvIVALabel.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocIVALabel), NumberFormatter.formatFloatDecimal(documento.getIvaPercent(), preferences.getCompanyPriceDecimals(), false)));
            tvTotalIVA.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getIvaAmount(), decimals, false)));

            // se muestra el re
            if (documento.getRecargoPercent() > 0) {

                // se muestra el recargo
                TextView tvReLabel = findViewById(R.id.tvDocReLabel);
                TextView tvRE = findViewById(R.id.tvDocRe);

                tvReLabel.setText(String.format(getString(R.string.tvDocReLabel), NumberFormatter.formatFloatDecimal(documento.getRecargoPercent(), preferences.getCompanyPriceDecimals(), false)));
                tvRE.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getReAmount(), decimals, false)));

                findViewById(R.id.lytDocRecargo).setVisibility(View.VISIBLE);
            }

            // total de la factura
            tvTotalNeto.setText(String.format(getString(es.brasalor.mobile.R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(documento.getTotalAmount(), decimals, false)));
        }

        // se oculta toda la tabla si asi se indica
        if (preferences.getDocVatTreatment().equals("precio")) {
            // This runs after every branch, so the "precio" treatment hides the breakdown rows
            // whatever was filled above, including a recargo row made visible earlier.
            findViewById(R.id.lytDocTotalBruto).setVisibility(View.GONE);
            findViewById(R.id.lytDocBaseImponible).setVisibility(View.GONE);
            findViewById(R.id.lytDocImpuestos).setVisibility(View.GONE);
            findViewById(R.id.lytDocRecargo).setVisibility(View.GONE);
        }

        // se finaliza la conexion con la base de datos
        documentoRepository.close();

    }

    /**
     * Rellena las tablas con las lineas del documento, el desglose de iva si
     * procede y la imagen de firma cuando el documento la admite.
     *
     * @param doc documento a mostrar.
     */
    private void generateContent(Document doc) {

        LogReporter.logInfo("ActDocumentoResumen", "generarContenidoDocumento");

        // se generan las lineas del detalle del documento
        DocumentLinesTableTask tablaLineas = new DocumentLinesTableTask(null, this, doc, false);
        tablaLineas.execute();

        // se inicializa el IVA label y valor
        TextView tvIVALabel = findViewById(R.id.tvDocIvaLabel);
        TextView tvTotalIVA = findViewById(R.id.tvDocIva);

        // se comprueba si utilizamos iva diferente para cada articulo
        if (preferences.isVatPerArticle()) {

            // With VAT per article, the single-rate IVA row is replaced by the breakdown table.
            tvIVALabel.setVisibility(View.GONE);
            tvTotalIVA.setVisibility(View.GONE);

            // se genera la tabla de impuestos del documento
            documentoRepository.open();

            // No breakdown is built when the tax type is null or "EXENTO".
            if (doc.getTaxType() != null && !doc.getTaxType().equals("EXENTO")) {

                TableLayout tblDesgloseIva = findViewById(R.id.tblDesgloseImpuestos);

                // findViewById returns null if the current layout has no breakdown table, and then
                // nothing is built.
                if (tblDesgloseIva != null) {
                    tblDesgloseIva.setVisibility(View.VISIBLE);

                    BreakdownTable tablaImpuestos = new BreakdownTable(new Handler(), tblDesgloseIva, doc, false);
                    tablaImpuestos.execute();

                }

            }

            documentoRepository.close();

        }

        // se carga la imagen de la firma si existe
        if (doc.isInvoiceType()) {
            // Only invoice-type documents have the signature views that fillObservations assigns.
            loadSignatureImage(doc);
        }

        // cuando esto se llama es porque ya se han cargado los datos
        needsRefresh = false;

    }

    /**
     * Dispara la generacion del pdf segun el metodo configurado
     * (PDF generado en la app o mediante la actividad de pdf).
     *
     * @param metodo peticion que el llamante necesitara cuando se complete la tarea (si la hubiera).
     */
    private void exportPdf(int metodo) {

        // se obtiene el metodo a utilizar
        if (preferences.isPdfFormatPdfDocument()) {    // se usa PDFDocument

            // se inicia el dialogo
            showProgress("", getApplicationContext().getString(es.brasalor.mobile.R.string.info_pdf_generando));

            // se crea el bundle con los datos
            Bundle data = new Bundle();
            // The request code travels in the bundle and comes back to pdfResultHandler, which
            // dispatches on it.
            data.putInt("requestCode", metodo);

            // se genera el documento pdf
            DocumentLinePainter pdf = new DocumentLinePainter();

            // se compone el path del pdf
            String nombreFichero = FileTools.toSafeFileName(documento.getFormattedCode());
            // The same formatted code always maps to the same path in the documents directory,
            // with the name passed through toSafeFileName and ".pdf" appended.
            String pathPdf = FileTools.getDocumentsDir(getApplicationContext()) + nombreFichero + ".pdf";

            // se genera el documento
            pdf.generateDocument(getApplicationContext(), documento, pathPdf, pdfResultHandler, data);
        } else {            // se usa la actividad de generacion del pdf

            // se crea la actividad para generar o recuperar e pdf si fuera necesario
            Intent intentEmail = new Intent(this, ActDocumentoPDF.class);
            // ActDocumentoPDF receives the same four keys that onCreate uses to look up the
            // document.
            intentEmail.putExtra("DOC_EJERCICIO", documento.getYear());
            intentEmail.putExtra("DOC_NUMERO", documento.getNumber());
            intentEmail.putExtra("DOC_CANAL", documento.getSeries());
            intentEmail.putExtra("DOC_TIPO", documento.getType());

            // se lanza la actividad segun la accion
            switch (metodo) {
                // Each code has its own launcher, so each result is handled per action. Any other
                // code launches nothing.
                case 906:
                    emailPdfLauncher.launch(intentEmail);
                    break;
                case 907:
                    syncPdfLauncher.launch(intentEmail);
                    break;
                case 902:
                    sharePdfLauncher.launch(intentEmail);
                    break;
                case 903:
                    viewPdfLauncher.launch(intentEmail);
                    break;
            }

        }

    }

    /**
     * Lanza la impresion por Bluetooth segun la configuracion del usuario
     * para la valoracion de precios.
     *
     * @param actualizarFichero valor de actualizacion que se pasa a la impresion.
     */
    private void printBluetooth(boolean actualizarFichero) {
        // se comprueba si se debe pedir confirmacion para imprimir con precios
        switch (preferences.getPrintValued()) {
            // "preguntar" defers to askValuationUpdate, whose answer reaches printDocument through
            // onPositive or onNegative. An unrecognized value prints nothing.
            case "preguntar":
                askValuationUpdate(actualizarFichero);
                break;
            case "si":
                // imprimimos el documento con precios
                printDocument(actualizarFichero, true);
                break;
            case "no":
                // imprimimos el documento sin precios
                printDocument(actualizarFichero, false);
                break;
        }
    }

    /**
     * Lanza la impresion del documento por Bluetooth y tras la impresion
     * procesa el resultado (mensaje y, si todo ha ido bien, el cierre del
     * documento de acuerdo a la configuracion).
     *
     * @param actualizarFichero valor de actualizacion que se pasa a la impresion.
     * @param precios           indica que se deberan imprimir los precios.
     */
    private void printDocument(boolean actualizarFichero, boolean precios) {

        // se define un manejador para cuando se complete la impresion del documento
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // se recuperan los datos
                Bundle extras = msg.getData();
                // The print task reports success and an optional message. An empty message is
                // replaced by the generic success or error text.
                boolean exito = extras.getBoolean("success");
                String mensaje = extras.getString("message");

                if (mensaje == null || mensaje.isEmpty()) {
                    if (exito) {
                        mensaje = getString(R.string.dialog_imprimir_bluetooth_complete_msg);
                    } else {
                        mensaje = getString(R.string.dialog_imprimir_bluetooth_complete_error);
                    }
                }

                // se informa al usuario
                DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.dialog_imprimir_bluetooth_titulo), mensaje, getString(R.string.boton_aceptar));
                // Same fallback as for the email result: if the dialog cannot be shown, a toast is
                // used instead.
                try {
                    dialog.show(getSupportFragmentManager(), "dialog_imprimir_bluetooth");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ActDocumentoResumen.this, mensaje, Toast.LENGTH_SHORT).show();
                }

                // se comprueba si debemos terminar el proceso
                if (exito) {

                    // se actualiza el documento
                    documentoRepository.open();
                    // A successful print marks the document as accounted before deciding whether
                    // to close it.
                    documento.updateAccounted(documentoRepository, true);
                    documentoRepository.close();

                    // en caso de que no este sincronizado se procesa el cierre del documento
                    if (!documento.isUploaded()) {
                        // Only a document not yet uploaded is closed. "finalizar" saves at once,
                        // "preguntar" asks first, and any other value leaves it open.
                        switch (preferences.getPrinterFinishDocument()) {
                            case "finalizar":

                                // se actualizan los impuestos es el maestro de articulos
                                boolean actualizado = documento.saveAndSync(preferences.isVatPerArticle(), preferences.isPermSyncNewDoc(), getApplicationContext());

                                if (actualizado) {    // si ha ido bien se finaliza

                                    // se termina el proceso
                                    finishWithResult(RESULT_OK);

                                } else {

                                    // en caso de que exista algun problema se informa al usuario
                                    Bundle datosConflicto = new Bundle();
                                    // Result 0 travels to the conflict dialog, which finishes with
                                    // it if the retry succeeds. The dialog_finalizar_documento
                                    // path carries 904 instead.
                                    datosConflicto.putInt("result", 0);

                                    try {

                                        MessageDialog dialog2;
                                        dialog2 = MessageDialog.newInstance(getString(R.string.dialog_conflicto_impuestos_titulo), getString(R.string.dialog_conflicto_impuestos_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), null, datosConflicto, "dialog_conflicto_impuestos");
                                        dialog2.setListener(ActDocumentoResumen.this);
                                        dialog2.show(getSupportFragmentManager(), "dialog_conflicto_impuestos");
                                    } catch (Exception e) {
                                        // If the conflict dialog cannot be shown, only a toast is
                                        // given and the activity stays open.
                                        Toast.makeText(ActDocumentoResumen.this, getString(R.string.toast_conflicto_impuestos_mensaje), Toast.LENGTH_LONG).show();
                                    }

                                }
                                break;
                            case "preguntar":

                                // se muestra al usuario el dialogo para finalizar el documento

                                // se define el mensaje a mostrar
                                String mensajeDialogo;
                                String codigoDoc = documento.getFormattedCode();

                                // The document code is inserted into the dialog title using the
                                // app locale.
                                mensajeDialogo = String.format(LocaleUtils.getLocale(), getString(R.string.dialog_finalizar_documento_titulo), codigoDoc);

                                MessageDialog dialog2 = MessageDialog.newInstance(mensajeDialogo, getString(R.string.dialog_finalizar_documento_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_finalizar_documento");

                                dialog2.setListener(ActDocumentoResumen.this);
                                dialog2.show(getSupportFragmentManager(), "dialog_finalizar_documento");
                                break;
                        }
                    }
                }

                return false;
            }
        };

        // se crea el manejador para la tarea
        Handler messageHandler = new Handler(callback);

        // se lanza la impresion del documento
        documento.printToBluetooth(this, messageHandler, btPrintLauncher, btPermLauncher, actualizarFichero, precios);
    }

    /**
     * Rellena todas las vistas de la pantalla con los datos del documento.
     */
    private void setupViews() {

        // se rellenan las vistas
        fillCompanyData();

        // se rellenan los datos de la cabecera del documento
        fillHeaderData();

        // se cargan los datos del cliente
        documentoRepository.open();
        // If the document has no header, the client section keeps its layout defaults.
        Client cliente = documento.getStoredDocument(documentoRepository);
        documentoRepository.close();

        // se rellenas los datos del cliente

        if (cliente != null) {
            fillClientData(cliente);
        }

        // se rellenas los totales
        fillTotals();

        // se rellenan las observaciones
        fillObservations();

        // se configura la toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The colors are applied to toolbar, which is assigned just above.
        applyStatusColors();
    }

    /**
     * Crea el handler de respuesta del generador de pdf, que segun el request code
     * original compartira el pdf, lo abrira, lo enviara por email o continuara
     * con la sincronizacion.
     */
    private void createPdfResultHandler() {
        // This handler is only built when the PdfDocument route is on. exportPdf posts to it only
        // in that same branch, so it is never used while null. Request codes: 903 views, 902
        // shares, 906 emails, 907 continues after a regeneration.
        pdfResultHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // se recuperan los datos
                Bundle data = msg.getData();

                if (data != null) {

                    int requestCode = data.getInt("requestCode", 0);
                    int resultCode = data.getInt("resultCode", 0);

                    // se oculta el progreso
                    dismissProgress();

                    // Every request code dismisses the progress first, because exportPdf showed it
                    // before starting the generator.
                    switch (requestCode) {
                        case 903:

                            // se debe visualizar el pdf en caso de que se haya creado correctamente
                            if (resultCode == RESULT_OK) {

                                String path = data.getString("FILEPATH");
                                pdfFile = new File(path);

                                // se abre el PDF con la aplicacion especifica
                                Intent intent2 = new Intent();
                                intent2.setAction(Intent.ACTION_VIEW);
                                // NO_HISTORY keeps the viewer out of the back stack once the user
                                // leaves it.
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                // se fija el uri del pdf y si es necesario se decora con los permisos necesarios
                                Uri pathURi;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    pathURi = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", pdfFile);
                                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    pathURi = Uri.fromFile(pdfFile);
                                }

                                intent2.setDataAndType(pathURi, "application/pdf");

                                // se inicia la app especifica para ello
                                try {
                                    startActivity(intent2);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getApplicationContext(), getString(es.brasalor.mobile.R.string.toast_no_app_pdf), Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                LogReporter.logInfo("ActDocumentoResumen", "COMPARTIR CANCEL");
                            }
                            break;
                        // Unlike the other codes, 907 does not check resultCode. A missing
                        // FILEPATH keeps the previous pdfFile, and the chained sync and email
                        // still run.
                        case 907:

                            // se continua tras generar el pdf
                            String rutafichero = data.getString("FILEPATH");

                            if (rutafichero != null) {
                                pdfFile = new File(rutafichero);
                            }

                            // se sincroniza si se ha tenido que pedir el pdf para ello
                            if (syncAfterPdf) {
                                SyncFunctions.unlockSync();
                                SyncManager.requestManualSync(getApplicationContext());
                                syncAfterPdf = false;
                            }

                            // se envia el email si se ha tenido que pedir el pdf para ello
                            if (emailAfterPdf) {
                                confirmSendEmail();
                                emailAfterPdf = false;
                            }
                            // Makes the next onResume reload the document from the database and
                            // rebuild the lines.
                            needsRefresh = true;
                            break;
                        case 902:

                            // si el proceso ha ido bien se continua con el proceso de compartir el pdf
                            if (resultCode == RESULT_OK) {

                                // se obtiene la ruta del pdf
                                String rutaPDF = data.getString("FILEPATH");
                                pdfFile = new File(rutaPDF);

                                // se comparte el documento
                                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                                // With image attachments enabled, the images and the pdf go out
                                // together through ACTION_SEND_MULTIPLE. Otherwise only the pdf is
                                // sent, with ACTION_SEND.
                                if (preferences.isDocAttachImagesEmail() && documento != null) {

                                    // se preparan los adjuntos
                                    List<File> adjuntos = documento.getAttachedFiles(getApplicationContext(), true);
                                    adjuntos.add(pdfFile);

                                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                                    ArrayList<Uri> imageUris = new ArrayList<>();
                                    for (File fileIn : adjuntos) {
                                        Uri pathURi;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            pathURi = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", fileIn);
                                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        } else {
                                            pathURi = Uri.fromFile(fileIn);
                                        }
                                        imageUris.add(pathURi);
                                    }

                                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                                } else {

                                    // se comparte solo el pdf
                                    sendIntent.setAction(Intent.ACTION_SEND);

                                    Uri pathURi;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        pathURi = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", pdfFile);
                                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        pathURi = Uri.fromFile(pdfFile);
                                    }

                                    sendIntent.putExtra(Intent.EXTRA_STREAM, pathURi);
                                }

                                sendIntent.setType("text/plain");
                                startActivity(sendIntent);

                            } else {
                                LogReporter.logInfo("ActDocumentoResumen", "COMPARTIR CANCEL");
                            }
                            break;
                        case 906:

                            if (resultCode == RESULT_OK) {

                                String rutaPDF = data.getString("FILEPATH");
                                pdfFile = new File(rutaPDF);

                                // se pregunta al usuario si desea enviar el email
                                confirmSendEmail();
                            }
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Registra todos los launchers utilizados en esta pantalla.
     */
    private void registerLaunchers() {

        // el intent devuelve SINCRONIZAR_TRAS_GENERAR_PDF y ENVIAR_EMAIL_TRAS_GENERAR_PDF
        signLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                // se comprueba si se ha completado la firma
                if (result.getResultCode() == RESULT_OK) {

                    // se comprueba si se desea sincroniza al crear el pdf
                    Intent data = result.getData();
                    if (data != null) {
                        if (data.getBooleanExtra("SINCRONIZAR_TRAS_GENERAR_PDF", false)) {
                            syncAfterPdf = true;
                        }
                    }

                    // se comprueba si se desea enviar el email al crear el pdf
                    if (data != null) {
                        if (data.getBooleanExtra("ENVIAR_EMAIL_TRAS_GENERAR_PDF", false)) {
                            emailAfterPdf = true;
                        }
                    }

                    // se indica que se debe regenerar el pdf
                    pendingPdfView = true;
                }

                // Dropping ACCION means that if the activity is recreated, onCreate reads
                // getIntent() again and does not reopen the signature screen.
                if (getIntent().getStringExtra("ACCION") != null && getIntent().getStringExtra("ACCION").equals("accion_firmar")) {
                    // se eliminan los extras para que no se interprete de nuevo la accion
                    getIntent().removeExtra("ACCION");
                }

                // se indica que se necesita rellenar los datos del documento al llegar al onResume
                needsRefresh = true;
            }
        });
        viewPdfLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                // se comprueba si se ha cancelado la tarea
                if (result.getResultCode() == RESULT_OK) {
                    // se obtiene el flepath del pdf
                    Intent data = result.getData();

                    if (data != null) {

                        String rutaPDF = data.getStringExtra("FILEPATH");

                        if (rutaPDF != null) {
                            pdfFile = new File(rutaPDF);
                        }

                        // se abre el PDF con la aplicacion especifica
                        Intent intent2 = new Intent();
                        intent2.setAction(Intent.ACTION_VIEW);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        // se fija el uri del pdf y si es necesario se decora con los permisos necesarios
                        Uri pathURi;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            pathURi = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", pdfFile);
                            intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            pathURi = Uri.fromFile(pdfFile);
                        }

                        intent2.setDataAndType(pathURi, "application/pdf");

                        // se inicia la app especifica para ello
                        try {
                            startActivity(intent2);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), getString(es.brasalor.mobile.R.string.toast_no_app_pdf), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                        LogReporter.logInfo("ActDocumentoResumen", "COMPARTIR CANCEL");
                    }
                }

            }
        });
        syncPdfLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {

                    // se obtiene el flepath del pdf
                    Intent data = result.getData();

                    if (data != null) {

                        String rutafichero = data.getStringExtra("FILEPATH");

                        if (rutafichero != null) {
                            pdfFile = new File(rutafichero);
                        }

                        // se sincroniza si se ha tenido que pedir el pdf para ello
                        if (syncAfterPdf) {
                            SyncFunctions.unlockSync();
                            SyncManager.requestManualSync(getApplicationContext());
                            syncAfterPdf = false;
                        }

                        // se envia el email si se ha tenido que pedir el pdf para ello
                        if (emailAfterPdf) {
                            confirmSendEmail();
                            emailAfterPdf = false;
                        }

                        // se indica que se necesita rellenar los datos del documento al llegar al onResume
                        needsRefresh = true;

                    }

                }
            }
        });
        emailPdfLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                // se comprueba si se ha cancelado la tarea
                if (result.getResultCode() == RESULT_OK) {

                    // se obtiene el flepath del pdf
                    Intent data = result.getData();

                    if (data != null) {

                        String rutaPDF = data.getStringExtra("FILEPATH");
                        pdfFile = new File(rutaPDF);

                        // se pregunta al usuario si desea enviar el email
                        confirmSendEmail();

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        sharePdfLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                // se comprueba si se ha cancelado la tarea
                if (result.getResultCode() == RESULT_OK) {

                    // se obtiene el filepath del pdf
                    Intent data = result.getData();

                    if (data != null) {

                        String rutaPDF = data.getStringExtra("FILEPATH");
                        pdfFile = new File(rutaPDF);

                        // se comparte el documento
                        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                        if (preferences.isDocAttachImagesEmail() && documento != null) {

                            // se preparan los adjuntos
                            List<File> adjuntos = documento.getAttachedFiles(getApplicationContext(), true);
                            adjuntos.add(pdfFile);

                            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                            ArrayList<Uri> imageUris = new ArrayList<>();
                            for (File fileIn : adjuntos) {
                                Uri pathURi;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    pathURi = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", fileIn);
                                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    pathURi = Uri.fromFile(fileIn);
                                }
                                imageUris.add(pathURi);
                            }

                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        } else {

                            // se comparte solo el pdf
                            sendIntent.setAction(Intent.ACTION_SEND);

                            Uri pathURi;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                pathURi = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", pdfFile);
                                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                pathURi = Uri.fromFile(pdfFile);
                            }

                            sendIntent.putExtra(Intent.EXTRA_STREAM, pathURi);

                        }

                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Runs after the Bluetooth enable request started by printToBluetooth. On success printing
        // starts over, so the valuation preference or question is applied again.
        btPrintLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                // si la peticion de bluetooth ha ido bien se imprime
                if (result.getResultCode() == RESULT_OK) {
                    printBluetooth(true);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_error_bluetooth), Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Result of the Bluetooth permission request. A grant retries printing the same way, and a
        // denial only explains why nothing printed.
        btPermLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {

                if (result) {
                    printBluetooth(true);
                }else{
                    // se avisa al usuario
                    DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.dialog_imprimir_bluetooth_titulo), getString(R.string.dialog_imprimir_bluetooth_permiso_denegado), getString(R.string.boton_aceptar));
                    dialog.show(getSupportFragmentManager(), "dialog_imprimir_bluetooth_permiso");
                }
            }
        });

    }

    /**
     * Carga el logo de la empresa en la vista ancha o alta segun su proporcion.
     */
    private void loadCompanyLogos() {

        // se localizan las vistas
        final ImageView imgLogoAncho = findViewById(R.id.imgLogoEmpresaAncho);
        final ImageView imgLogoAlto = findViewById(R.id.imgLogoEmpresaAlto);

        // se usa el logo principal
        boolean principal = true;
        final String rutaFichero = FileTools.getLogoPath(this, principal);

        // se recuperan los logos guardados
        final File logoPrincipal = new File(rutaFichero);
        // With no logo file, both logo views are hidden and no thread is started.
        if (logoPrincipal.exists()) {

            // se lanza un hilo
            Thread hilo = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        // Picasso's blocking get() may not run on the main thread, hence the
                        // worker thread. The decoded bitmap is only used to compare width and
                        // height.
                        final Bitmap b = Picasso.get().load(logoPrincipal).get();

                        // se muestra en el hilo principal
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // se muestra el logo
                                if (b.getWidth() > b.getHeight()) {    // logo mas ancho que alto
                                    // Only strictly wider logos use the wide view, so a square
                                    // logo goes to the tall one. The unused view becomes INVISIBLE
                                    // and keeps its space.
                                    Picasso.get().load(new File(rutaFichero)).into(imgLogoAncho);
                                    imgLogoAlto.setVisibility(View.INVISIBLE);
                                } else {
                                    Picasso.get().load(new File(rutaFichero)).into(imgLogoAlto);
                                    imgLogoAncho.setVisibility(View.INVISIBLE);
                                }

                            }

                        });

                    } catch (IOException e) {

                        // se añade la traza
                        e.printStackTrace();

                    }
                }

            });

            // se inicia la carga del logo por el hilo
            hilo.start();
        } else {
            imgLogoAncho.setVisibility(View.INVISIBLE);
            imgLogoAlto.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Muestra el dialogo para editar y enviar el email del documento.
     */
    private void showEmailDialog() {

        // se carga el destinatario del email
        documentoRepository.open();
        Client cliente = documento.getStoredDocument(documentoRepository);
        documentoRepository.close();

        String from = preferences.getMailOrigin();
        String subject = preferences.getMailSubject();
        String body = preferences.getMailBody();
        String to = "";
        String cc = "";

        // se rellena el asunto si esta vacio
        if (subject.isEmpty()) {
            String tipoDoc = documento.getTypeLabel(getApplicationContext());
            String codigoDoc;

            if (documento.getCustomNumber() != null && !documento.getCustomNumber().isEmpty()) {
                codigoDoc = documento.getCustomNumber();
            } else {
                codigoDoc = documento.getFormattedCode();
            }

            // The default subject combines the type label, the custom number or formatted code,
            // and the client name.
            subject = String.format(getString(R.string.pref_app_envios_asunto_defecto), tipoDoc, codigoDoc, cliente != null ? cliente.getName() : "");
        }

        // se comprueba a que correo se debe enviar el documento
        switch (preferences.getMailDestType()) {
            // Any preference value not listed leaves the recipient empty.
            case "contacto":

                // se carga el correo del contacto
                documentoRepository.open();
                List<Contact> contactos = cliente != null ? cliente.getContacts(documentoRepository) : new ArrayList<Contact>();
                documentoRepository.close();

                // Contact names are joined with "; ", so contacts A and B give "A; B". With no
                // contacts, the client email is used.
                if (contactos.size() > 0) {

                    // se recuperan los emails de los contactos
                    StringBuilder listaContactos = new StringBuilder();
                    for (int i = 0; i < contactos.size(); i++) {

                        if (listaContactos.length() == 0) {
                            listaContactos.append(contactos.get(i).getEmail());
                        } else {
                            listaContactos.append("; ").append(contactos.get(i).getEmail());
                        }

                    }
                    to = listaContactos.toString();

                } else {
                    to = cliente != null ? cliente.getEmail() : "";
                }
                break;
            case "cliente":

                to = cliente != null ? cliente.getEmail() : "";
                break;
            case "personalizado":
                to = preferences.getMailDest();
                break;
        }

        // se comprueba a que correo se debe enviar la copia
        switch (preferences.getMailCopyType()) {
            // The copy follows the same rules as the recipient, with its own preference.
            case "contacto":

                // se carga el correo del contacto
                documentoRepository.open();
                List<Contact> contactos = cliente != null ? cliente.getContacts(documentoRepository) : new ArrayList<Contact>();
                documentoRepository.close();

                if (contactos.size() > 0) {

                    // se recuperan los emails de los contactos
                    StringBuilder listaContactos = new StringBuilder();
                    for (int i = 0; i < contactos.size(); i++) {

                        if (listaContactos.length() == 0) {
                            listaContactos.append(contactos.get(i).getEmail());
                        } else {
                            listaContactos.append("; ").append(contactos.get(i).getEmail());
                        }

                    }
                    cc = listaContactos.toString();

                } else {
                    cc = cliente != null ? cliente.getEmail() : "";
                }
                break;
            case "cliente":

                cc = cliente != null ? cliente.getEmail() : "";
                break;
            case "personalizado":
                cc = preferences.getMailCopy();
                break;
        }

        // se muestra el dialogo
        FragmentManager fragmentManager = getSupportFragmentManager();
        EmailDialog email = EmailDialog.newInstance(getString(R.string.dialog_enviar_email_titulo), from, to, subject, body, cc);
        email.setListener(this);
        email.show(fragmentManager, "dialog");

    }

    /**
     * Finaliza la actividad actual propagando el resultado a la actividad origen.
     *
     * @param resultado codigo de resultado.
     */
    private void finishWithResult(int resultado) {
        // The original intent is returned as result data, so the caller gets back the DOC_ extras
        // it sent.
        setResult(resultado, getIntent());
        finish();

        // se muestra la animacion
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Muestra el dialogo de progreso con el mensaje indicado, creado si no
     * existe previamente.
     *
     * @param titulo  titulo del dialogo.
     * @param mensaje mensaje a mostrar.
     */
    private void showProgress(String titulo, String mensaje) {

        // The dialog is created only once. Later calls show it again with the title and message
        // from the first call.
        if (progressDialog == null) {
            progressDialog = LocaleUtils.createProgressDialog(this, titulo, mensaje, true, false, false);
        }
        progressDialog.show();

    }

    /**
     * Pregunta al usuario si desea imprimir el documento con o sin precios antes
     * de lanzar la impresion via Bluetooth.
     *
     * @param actualizarFichero valor de actualizacion que se pasa a la impresion.
     */
    private void askValuationUpdate(boolean actualizarFichero) {
        // se comunica el valor de actualizarFichero
        Bundle datos = new Bundle();
        // actualizarFichero travels in the dialog extras under updateAction and is read back in
        // onPositive or onNegative.
        datos.putBoolean(updateAction, actualizarFichero);

        // se pregunta al usuario
        MessageDialog dialogValuation = MessageDialog.newInstance(getString(R.string.dialog_imprimir_documento_valorado_titulo), getString(R.string.dialog_imprimir_documento_valorado_mensaje), getString(R.string.dialog_imprimir_documento_valorado_si), getString(R.string.dialog_imprimir_documento_valorado_no), getString(R.string.boton_cancelar), datos, "dialog_valorar_documento");
        dialogValuation.setListener(this);
        dialogValuation.show(getSupportFragmentManager(), "dialog_valorar_documento");
    }

    /**
     * Abre la pantalla de firma digital del documento.
     *
     * @param registrarContenido valor que se pasa a la pantalla de firma como REG_CONT.
     */
    private void openSignActivity(boolean registrarContenido) {
        Intent signIntent = new Intent(this, ActDocumentoFirmar.class);
        signIntent.putExtra("DOC_EJERCICIO", documento.getYear());
        signIntent.putExtra("DOC_NUMERO", documento.getNumber());
        signIntent.putExtra("DOC_CANAL", documento.getSeries());
        signIntent.putExtra("DOC_TIPO", documento.getType());
        signIntent.putExtra("REG_CONT", registrarContenido);
        signLauncher.launch(signIntent);
        // The animation call must follow the launch so it applies to this transition.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // se obtiene la referencia a la base de datos
        documentoRepository = DatabaseFacade.getInstance(getApplicationContext());

        // se obtienen las preferencias
        preferences = AppSettings.getInstance(this.getApplicationContext());

        // se fija el idioma
        LocaleUtils.applyLocale(this, preferences);

        // se fuerza la orientacion vertical en este tamaño de pantalla
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // se establece el layout
        setContentView(R.layout.activity_documento_resumen);

        // se recuperan los datos
        Intent intent = getIntent();
        final String accion = getIntent().getStringExtra("ACCION");
        // Missing extras fall back to the current year, number 0, the device channel as series and
        // type '*'. A lookup that matches nothing ends in the error toast below.
        final int ejercicio = getIntent().getIntExtra("DOC_EJERCICIO", Calendar.getInstance().get(Calendar.YEAR));
        final int numero = getIntent().getIntExtra("DOC_NUMERO", 0);
        final int serie = getIntent().getIntExtra("DOC_CANAL", preferences.getDeviceChannel());
        final char tipo = getIntent().getCharExtra("DOC_TIPO", '*');

        // se recupera el documento de la base de datos
        documentoRepository.open();
        documento = documentoRepository.getFor(ejercicio, numero, serie, tipo);
        if (documento != null) {
            // decimals must be set before setupViews, because fillTotals formats every amount with
            // it. If no document is found it stays 0.
            decimals = documento.getPaymentType(documentoRepository);
        }
        documentoRepository.close();

        // Everything below needs a loaded document. The launchers are registered here because
        // registerForActivityResult must be called before the activity is started. If the lookup
        // found nothing, none of this runs and the screen closes through onBackPressed.
        if (documento != null) {

            // se inicializa el receiver
            syncReceiver = new SyncReceiver();

            // se crean los manejadores de respuesta de las tareas asincronas (solo si procede usar PDFDocument)
            if (preferences.isPdfFormatPdfDocument()) {
                createPdfResultHandler();
            }

            // se crean los ActivityResultLauncher
            registerLaunchers();

            // se rellena el contenido de las vistas
            setupViews();

            if (accion != null) {

                switch (accion) {
                    // accion_pdf renders the document, copies the two chaining flags from the
                    // intent and regenerates the pdf with code 907. Whichever path handles the 907
                    // result then runs the requested sync and email and clears the flags.
                    case "accion_pdf":

                        // se muestra el documento
                        generateContent(documento);

                        // se comprueba si se debe encadenar la sincronizacion al crear el pdf
                        syncAfterPdf = intent.getBooleanExtra("SINCRONIZAR_TRAS_GENERAR_PDF", false);

                        // se comprueba si se desea encadenar el envio del pdf por email al crearlo
                        emailAfterPdf = intent.getBooleanExtra("ENVIAR_EMAIL_TRAS_GENERAR_PDF", false);

                        // en funcion de la respuesta anterior se enviara el mensaje de email o no
                        exportPdf(907);
                        break;
                    // accion_firmar opens signing straight away with REG_CONT true and does not
                    // generate the content here. The lines are built later, when signLauncher sets
                    // needsRefresh and onResume runs.
                    case "accion_firmar":

                        // se abre la pestaña firmar
                        openSignActivity(true);
                        break;
                    default:
                        // se muestra el documento
                        generateContent(documento);
                        break;
                }

            } else { // se muestra el documento
                generateContent(documento);
            }

        } else {

            // se informa al usuario
            Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();

            // se regresa a la pantalla anterior
            this.onBackPressed();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_documento_pdf, menu);

        // si no existe dispositivo Bluetooth en el dispositivo se oculta esa opcion
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // getDefaultAdapter returns null when the device has no Bluetooth hardware, so the
            // print option is hidden.
            menu.findItem(R.id.opc_imprimir_bluetooth).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        // se oculta el progreso
        dismissProgress();

        // The progress dialog was dismissed just above, so its window is not leaked when the
        // activity is destroyed.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // se analiza el item seleccionado
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finishWithResult(RESULT_CANCELED);
            return true;
        } else if (id == R.id.opc_exportar) {
            // 903 opens the pdf once it has been generated.
            exportPdf(903);
            return true;
        } else if (id == R.id.opc_imprimir_bluetooth) {

            // se comprueba si se especifico no volver a mostrar el mensaje
            if (preferences.isShowPrintBtMessage()) {
                // The explanatory text depends on the printer type. An unknown type shows an empty
                // message.
                final String contenido;

                switch (preferences.getPrinterType()) {
                    case "intermec":

                        contenido = getString(R.string.dialog_imprimir_bluetooth_intermec_mensaje);
                        break;
                    case "standard":

                        contenido = getString(R.string.dialog_imprimir_bluetooth_standard_mensaje);
                        break;
                    case "matrix":
                    case "matrix2":

                        contenido = getString(R.string.dialog_imprimir_bluetooth_matrix_mensaje);
                        break;
                    default:
                        contenido = "";
                        break;
                }

                // Se muestra un mensaje al usuario antes de imprimir
                CheckBoxDialog dialog = CheckBoxDialog.newInstance(getString(R.string.dialog_imprimir_bluetooth_titulo), contenido, getString(R.string.dialog_guardar_documento_explicacion_check), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_imprimir_bluetooth");
                // This dialog's answer arrives in onPositive(String, boolean, Bundle), together
                // with the checkbox state.
                dialog.setListener(ActDocumentoResumen.this);
                dialog.show(getSupportFragmentManager(), "dialog_imprimir_bluetooth");
            } else {
                printBluetooth(true);
            }

            return true;
        } else if (id == R.id.opc_compartir) {
            // A pdf already on disk is shared directly. Otherwise it is generated first with 902.
            if (pdfFile != null && pdfFile.exists()) {    // se comparte el documento como archivo pdf
                // se crea el sendIntent
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                Uri pathURi;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pathURi = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", pdfFile);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    pathURi = Uri.fromFile(pdfFile);
                }

                sendIntent.putExtra(Intent.EXTRA_STREAM, pathURi);

                sendIntent.setType("text/plain");
                sharePdfLauncher.launch(sendIntent);
            } else {

                // se genera el pdf para compartirlo
                exportPdf(902);
            }

            return true;
        } else if (id == R.id.opc_email) {

            // A pdf already on disk goes straight to confirmation. Otherwise it is generated first
            // with 906.
            if (pdfFile != null && pdfFile.exists()) {    // el pdf ya estaba creado

                // se pregunta al usuario si desea enviar el email
                confirmSendEmail();
            } else {            // se debe crear el pdf

                // se genera el pdf para enviarlo por email
                exportPdf(906);
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // se elimina el flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 8101 is the read permission request code, the same one passed to PermissionHelper after
        // the dialog_permiso_lectura answer.
        if (requestCode == 8101) {// respuesta a la peticion del permiso de lectura

            // An empty grantResults, which happens when the request is interrupted, is treated as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// y el usuario lo ha autorizado
                try {
                    MessageDialogFragment.newInstance(getString(R.string.dialog_permiso_lectura_titulo), getString(R.string.dialog_permiso_lectura_concedido), getString(R.string.boton_aceptar)).show(getSupportFragmentManager(), "dialog_permiso_lectura_concedido");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.dialog_permiso_lectura_concedido), Toast.LENGTH_SHORT).show();
                }
            } else {// y el usuario no lo ha autorizado

                // se pregunta si permitimos saltarse esta validacion
                MessageDialog dialogoOficios = MessageDialog.newInstance(getString(R.string.dialog_permiso_lectura_titulo), getString(R.string.dialog_permiso_lectura_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_permiso_lectura");
                dialogoOficios.setListener(this);
                try {
                    dialogoOficios.show(getSupportFragmentManager(), "dialog_permiso_lectura");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // se registra el receiver
        IntentFilter intentFilter = new IntentFilter("es.brasalor.mobile.sincronizacion");
        // Registered here and removed in onPause, so sync broadcasts are only handled while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);

        // se comprueba si hay una impresion bluetooth pendiente
        if (pendingPrint) {
            // A pending print goes straight to printDocument with prices and file update,
            // bypassing the valuation preference. On that resume the refresh check is skipped.
            printDocument(true, true);
            pendingPrint = false;
        } else {

            // se comprueba si se debe actualizar el documento
            if (needsRefresh) {
                // se recarga el documento
                documentoRepository.open();
                // The reload uses the keys of the instance being replaced. If nothing comes back,
                // generateContent is skipped and documento becomes null.
                documento = documentoRepository.getFor(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType());
                documentoRepository.close();

                // se comprueba que el documento este bien cargado
                if (documento != null) {
                    // se rellenan las lineas
                    generateContent(documento);
                }
                // se comprueba si se debe regenerar el pdf
                if (pendingPdfView) {
                    // pendingPdfView is only honored inside a refresh. signLauncher sets both
                    // flags together, so the pdf is regenerated with the new signature after the
                    // content has been rebuilt.
                    exportPdf(907);
                    pendingPdfView = false;
                }

            }
        }
    }

    @Override
    public void onPositive(String action, boolean isNeutral, Bundle extras) {

        if (action.equals("dialog_imprimir_bluetooth")) {

            // se imprime el documento a bluetooth
            if (isNeutral) {
                // isNeutral carries the checkbox state. When ticked, the explanatory message is no
                // longer shown before future prints.
                preferences.setShowPrintBtMessage(false);
                preferences.resetPreferences();
            }
            printBluetooth(true);
        }

    }

    @Override
    public void onNeutral(String action, boolean isNeutral, Bundle extras) {

    }

    @Override
    public void onNegative(String action, boolean isNeutral) {

    }

    @Override
    public void onSend(String from, String[] to, String subject, String body, boolean appendPDF, String[] cc) {

        // appendPDF is not used. The current pdfFile is always passed, and it is attached only if
        // it exists.
        sendDocumentEmail(from, to, subject, body, cc, pdfFile);
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onNegative(String action, Bundle extras) {
        switch (action) {
            // The lineprint dialog's negative answer prints without file update. The valuation
            // dialog's negative answer prints without prices.
            case "dialog_actualizacion_lineprint":

                // en caso de que no este instalado lineprint imprimimos directamente el documento
                printBluetooth(false);
                break;
            case "dialog_valorar_documento":

                printDocument(extras.getBoolean(updateAction), false);
                break;
        }
    }

    @Override
    public void onPositive(String action, Bundle extras) {

        switch (action) {
            case "dialog_borrar_firma":

                // borrar la imagen de la firma si la hay
                DatabaseFacade documentoRepository = DatabaseFacade.getInstance(getApplicationContext());
                // A local repository shadows the field in this branch.
                documentoRepository.open();
                boolean borrado = false;
                if (documento.getRouteCode() != null) {
                    File f = new File(documento.getRouteCode());
                    String nombreFichero = f.getName();
                    String pathFichero = FileTools.getDocumentSignaturesDir(this) + nombreFichero;
                    File src = new File(pathFichero);
                    if (src.exists()) {
                        borrado = src.delete();
                    }
                    // The views and the database are updated only when the file was actually
                    // deleted. In that case the pdf is regenerated with 907 without the signature.
                    if (borrado) {
                        signatureImage.setImageBitmap(null);
                        signButton.setText(getString(R.string.tvDocFirmaFirmar));
                        deleteSignButton.setVisibility(View.GONE);
                        documentoRepository.setDocumentDelivered(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType(), false);

                        // se regenera la imagen del pdf
                        exportPdf(907);
                    }
                }
                // The signer name is cleared in memory and in the database even when no file was
                // removed.
                documento.setAddressCode(null);
                signerInfoView.setText("");
                // borrar el nombre del firmante
                documentoRepository.setDocumentSignatureName(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType(), null);
                documentoRepository.close();
                break;
            case "dialog_enviar_email_duplicado":

                // se muestra el dialogo para envio del documento
                showEmailDialog();
                break;
            case "dialog_valorar_documento":

                printDocument(extras.getBoolean(updateAction), true);
                break;
            case "dialog_conflicto_impuestos":

                // The retry passes false in place of the VAT-per-article preference.
                boolean resultadoDialogo = documento.saveAndSync(false, preferences.isPermSyncNewDoc(), getApplicationContext());
                // se vuelve a la pantalla anterior
                if (resultadoDialogo) {
                    if (extras != null) {
                        // The code carried in the extras is 0 after a print and 904 after
                        // dialog_finalizar_documento.
                        int codigo = extras.getInt("result", 0);
                        finishWithResult(codigo);
                    } else {
                        finishWithResult(RESULT_CANCELED);
                    }
                }

                break;
            case "dialog_actualizacion_lineprint":
            case "dialog_descargar_lineprint":

                // The download is only attempted with a connection. Otherwise a toast explains
                // why.
                if (NetworkUtils.isOnline(this)) {

                    // se define el manejador de la descarga
                    Handler.Callback callback = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {

                            // se recuperan los datos
                            Bundle data = msg.getData();
                            boolean exito = data.getBoolean("exito");
                            String url = data.getString("url");

                            // Only the url decides the outcome: a non-null url is opened, and a
                            // null one shows the download error.
                            if (url != null) {

                                // se abre la url de descarga
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);

                            } else {
                                Toast.makeText(ActDocumentoResumen.this, getString(R.string.info_error_descarga), Toast.LENGTH_LONG).show();
                            }
                            return false;
                        }
                    };

                    //Creamos el Handler
                    Handler downloadHandler = new Handler(callback);

                    // se lanza la descarga
                    TicketPrinter.PrintServiceDownloader download = new TicketPrinter.PrintServiceDownloader(this, downloadHandler);
                    download.startDownload();

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.info_sin_conexion_internet), Toast.LENGTH_SHORT).show();
                }

                break;
            case "dialog_permiso_lectura":

                // se guarda la informacion
                preferences.setAskedWritePermission(true);
                preferences.resetPreferences();

                // se sale del permiso
                PermissionHelper.handlePermissionResult(8101, this);
                break;
            case "dialog_finalizar_documento":

                // se actualizan los impuestos es el maestro de articulos
                boolean actualizado = documento.saveAndSync(preferences.isVatPerArticle(), preferences.isPermSyncNewDoc(), getApplicationContext());

                // A successful save finishes with 904. A failure offers the conflict dialog, which
                // carries 904 for its own retry.
                if (actualizado) {    // si ha ido bien se finaliza

                    // se vuelve a la pantalla anterior
                    finishWithResult(904);

                } else {

                    // en caso de que exista algun problema se informa al usuario
                    try {

                        Bundle datosConflicto = new Bundle();
                        datosConflicto.putInt("result", 904);

                        MessageDialog dialogo = MessageDialog.newInstance(getString(R.string.dialog_conflicto_impuestos_titulo), getString(R.string.dialog_conflicto_impuestos_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), null, datosConflicto, "dialog_conflicto_impuestos");
                        dialogo.setListener(this);
                        dialogo.show(getSupportFragmentManager(), "dialog_conflicto_impuestos");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case "dialog_conflicto_cuenta":
                // Passes true here, while the error path in sendDocumentEmail passes false.
                AuthFunctions.startLogin(this,true);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    public void onNeutral(String action, Bundle extras) {

    }

    /**
     * Receptor de los intents que indican el fin de la sincronizacion con el servidor.
     */
    private class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean finishSync;

            // se analiza la accion recibida
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "es.brasalor.mobile.sincronizacion":
                        finishSync = false;

                        // Only a broadcast with fin_sincronizar true triggers the reload. Other
                        // broadcasts on this action are ignored.
                        finishSync = intent.getBooleanExtra("fin_sincronizar", finishSync);
                        if (finishSync) {

                            // si el documento existe se recarga y se oculta el panel de firma
                            if (documento != null) {

                                // se recarga el documento
                                documentoRepository.open();
                                // After a sync the document is reloaded and the signing row is
                                // hidden, whatever the editability test said before.
                                documento = documentoRepository.getFor(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType());
                                documentoRepository.close();

                                View view = findViewById(R.id.lytFirmarAlbaran);
                                if (view != null) {  // si existe se oculta
                                    view.setVisibility(View.GONE);
                                }

                                // se actualiza la barra de estado
                                applyStatusColors();

                            }
                        }

                        break;
                }
            }
        }
    }

}
