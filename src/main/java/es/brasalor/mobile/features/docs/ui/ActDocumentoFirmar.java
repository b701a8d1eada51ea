package es.brasalor.mobile.features.docs.ui;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.dialog.EditTextDialog;
import app.dialog.MessageDialog;
import app.document.Document;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.brasalor.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Permite la captura y almacenamiento de una firma vinculada a un documento.
 *
 * <p>La firma se almacena como archivo JPG en el directorio definido mediante
 * {@link app.util.FileTools#getDocumentSignaturesDir}, y su nombre queda asociado
 * al documento correspondiente.
 *
 * <p>UI: {@link com.github.gcacace.signaturepad.views.SignaturePad} para captura,
 * botones {@code saveButton} y {@code clearButton} para guardar o borrar la firma,
 * {@code tvInfoDocumento} muestra tipo y numero del documento, {@code tvInfoFecha}
 * fecha, {@code tvInfoTotal} importe total, {@code tvInfoNombreCliente} y
 * {@code tvInfoMarca} datos del cliente, {@code menu_documento_firmar} menu con
 * la opcion de borrar firma ({@code opc_documento_firmar_eliminar}).
 *
 * <p>Tras guardar la firma correctamente, muestra un dialogo de
 * {@link app.dialog.EditTextDialog} para introducir el nombre del firmante y,
 * una vez confirmado, cierra con {@link Activity#RESULT_OK}. Si el usuario pulsa
 * atras sin guardar, cierra con {@link Activity#RESULT_CANCELED}.
 *
 * <p>Callbacks recibidos:
 * <ul>
 *   <li>{@link EditTextDialog.TextInputListener} - confirmacion del dialogo de
 *       nombre del firmante: registra el nombre en el documento y devuelve el resultado.</li>
 *   <li>{@link app.dialog.MessageDialog.ButtonListener} - confirmacion del dialogo de
 *       borrado de firma: elimina el fichero de firma y actualiza el documento.</li>
 * </ul>
 *
 * <p>Parametros recibidos por {@link Intent extras}:
 * <ul>
 *   <li>{@code "DOC_EJERCICIO"} ({@code int}) - ejercicio del documento.</li>
 *   <li>{@code "DOC_NUMERO"} ({@code int}) - numero del documento.</li>
 *   <li>{@code "DOC_CANAL"} ({@code int}) - canal del documento.</li>
 *   <li>{@code "DOC_TIPO"} ({@code char}) - tipo de documento.</li>
 * </ul>
 */
public class ActDocumentoFirmar extends AppCompatActivity implements MessageDialog.ButtonListener {

    /**
     * Shared instance from DatabaseFacade.getInstance. Every use below opens it just before the
     * query and closes it right after, never holding it open across UI callbacks.
     */
    private DatabaseFacade  database;
    private Document document;
    private SignaturePad    signaturePad;
    private FloatingActionButton saveButton;
    private FloatingActionButton clearButton;
    /**
     * Stays "" when no document was found. saveSignatureFile builds the signature file name from
     * this value.
     */
    private String documentKey = "";

    /**
     * Carga los datos del documento desde la base de datos, configura la vista,
     * el {@link SignaturePad}, los botones FAB y si existe una firma previa la muestra.
     */
    private void loadDocumentInfo() {
        // Company price decimals are the default and are replaced only when a document was loaded.
        int decimalesPrecio = AppSettings.getInstance(this).getCompanyPriceDecimals();
        TextView tvDocumento = (TextView) findViewById(R.id.tvInfoDocumento);

        if (document != null) {
            database.open();
            decimalesPrecio = document.getPaymentType(database);
            database.close();

            String documentNumberStr;
            if (document.getCustomNumber() != null && !document.getCustomNumber().isEmpty()) {
                documentNumberStr = document.getCustomNumber();
            } else {
                // Built from the type, the last two digits of a four-digit year, the series padded
                // to 2 and the number padded to 5. For example, type 'A', series 3 and number 42
                // give "A" + yy + "03" + "00042". Larger values widen the field rather than being
                // cut.
                documentNumberStr = document.getType() +
                        Integer.toString(document.getYear()).substring(2, 4) +
                        String.format(Locale.getDefault(), "%02d", document.getSeries()) +
                        String.format(Locale.getDefault(), "%05d", document.getNumber());
            }

            String tipoDoc = document.getTypeLabel(this);
            tvDocumento.setText(tipoDoc + ": " + documentNumberStr);
        } else {
            closeWithoutSaving();
            return;
        }

        TextView tvInfoFecha = (TextView) findViewById(R.id.tvInfoFecha);
        tvInfoFecha.setText(getString(R.string.label_fecha) + ": " + DateUtils.formatNumericDate(document.getDate(), false, true, true));

        TextView tvTotalDocumento = (TextView) findViewById(R.id.tvInfoTotal);
        BigDecimal importeTotal = NumberFormatter.doubleToBigDecimal(document.getTotalAmount());
        String cadImporteFormateado = NumberFormatter.formatDecimal(importeTotal, decimalesPrecio, false);
        tvTotalDocumento.setText(getString(R.string.label_total) + ": " +
                String.format(getString(R.string.format_importe_euros_sep), cadImporteFormateado));

        TextView tvNombreCliente = (TextView) findViewById(R.id.tvInfoNombreCliente);
        TextView tvMarca = (TextView) findViewById(R.id.tvInfoMarca);
        database.open();
        Client cabecera = document.getStoredDocument(database);
        database.close();
        if (cabecera != null) {
            // A null or empty client name or brand shows the "not specified" text instead of a
            // blank.
            tvNombreCliente.setText(getString(R.string.label_cliente) + ": " + (cabecera.getClientName() != null && !cabecera.getClientName().isEmpty() ? cabecera.getClientName() : getString(R.string.info_sin_especificar)));
            tvMarca.setText(getString(R.string.label_marca) + ": " + (cabecera.getBrand() != null && !cabecera.getBrand().isEmpty() ? cabecera.getBrand() : getString(R.string.info_sin_especificar)));
        }

        // Bloquea la orientación actual (horizontal o vertical) mientras se firma
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // This runs after onCreate, so it replaces any portrait lock set there. The SENSOR_
            // variants still allow turning to the opposite side within the same orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        saveButton = (FloatingActionButton) findViewById(R.id.fbGuardarFirma);
        // Both buttons start disabled and grey. Only the pad's callbacks below enable them, so
        // saving needs a stroke first.
        saveButton.setEnabled(false);
        saveButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorDisabled)));
        clearButton = (FloatingActionButton) findViewById(R.id.fbBorrarFirma);
        clearButton.setEnabled(false);
        clearButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorDisabled)));

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            /**
             * Habilita los botones de guardar y borrar.
             */
            @Override
            public void onSigned() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
                saveButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActDocumentoFirmar.this, R.color.colorAccent)));
                clearButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActDocumentoFirmar.this, R.color.colorAccent)));
            }

            /**
             * Deshabilita los botones de guardar y borrar.
             */
            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
                saveButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActDocumentoFirmar.this, R.color.colorDisabled)));
                clearButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActDocumentoFirmar.this, R.color.colorDisabled)));
            }

            @Override
            public void onStartSigning() {
                //obligatorio sobreescribir este metodo, pero no se utiliza
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Limpia el contenido del {@link SignaturePad}.
             */
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Guarda la firma como archivo JPG, registra el nombre del archivo
             * en el documento y solicita el nombre del firmante.
             * Si no se puede guardar, muestra un aviso.
             */
            @Override
            public void onClick(View view) {

                Bitmap signatureBitmap = signaturePad.getSignatureBitmap();

                // On success, the document's route code holds the bare name of the new file, not a
                // path.
                if (saveSignatureFile(signatureBitmap)) {
                    database.open();
                    // The route code is already a bare name here, so getName returns it unchanged.
                    // That name is what gets stored in the document notes.
                    String fileName = new File(document.getRouteCode()).getName();
                    database.setDocumentSignaturePath(document.getYear(), document.getNumber(), document.getSeries(), document.getType(), fileName);
                    database.close();

                    // The signer field is pre-filled with the address code, or "" when that is
                    // null. The same tag is passed here and to show below.
                    EditTextDialog dlgInfoFirmante = EditTextDialog.newInstance(
                            getString(R.string.dialog_firmante_titulo),
                            null,
                            document.getAddressCode() != null ? document.getAddressCode() : "",
                            getString(R.string.dialog_firmante_mensaje),
                            "nombre",
                            getString(R.string.boton_aceptar),
                            getString(R.string.boton_cancelar),
                            null,
                            null,
                            "dialog_info_firmante"
                    );

                    dlgInfoFirmante.setListener(new EditTextDialog.TextInputListener() {
                        /**
                         * Tras confirmarse el nombre del firmante, lo registra en el
                         * documento y cierra con {@link Activity#RESULT_OK}.
                         */
                        @Override
                        public void onTextEntered(String dialogTag, String text, Bundle extras) {

                            // The result reuses the launching intent, so the caller gets its own
                            // DOC_* extras back together with any flags added below.
                            Intent resultIntent = getIntent();
                            DatabaseFacade db = DatabaseFacade.getInstance(getApplicationContext());

                            db.open();
                            db.setDocumentSignatureName(document.getYear(), document.getNumber(), document.getSeries(), document.getType(), text);

                            // Only with workers enabled are the sync/email flags, the "N"/"E" note
                            // and the status change applied. Otherwise only the description and
                            // dates are updated.
                            if (AppSettings.getInstance(getApplicationContext()).hasWorkers()) {
                                String tipoOperacion = "N";
                                resultIntent.putExtra("SINCRONIZAR_TRAS_GENERAR_PDF", true);
                                resultIntent.putExtra("ENVIAR_EMAIL_TRAS_GENERAR_PDF", true);

                                // Status 0 records the operation as "N". Any other status records
                                // it as "E".
                                if (document.getStatus() == 0) {
                                    tipoOperacion = "N";
                                } else {
                                    tipoOperacion = "E";
                                }

                                db.insertNotes(Calendar.getInstance(), "DOCUMENTOS", Calendar.getInstance(), tipoOperacion,
                                        String.valueOf(document.getYear()), String.valueOf(document.getSeries()),
                                        document.getType() + "", String.valueOf(document.getNumber()));

                                // A finished document moves to status 4, otherwise to 1. Both
                                // values have colour branches in applyStatusColors.
                                int estado = document.isFinished() ? 4 : 1;
                                db.setDocumentState(document.getYear(), document.getNumber(), document.getSeries(), document.getType(), estado);
                                // Keeps the in-memory document consistent with the row just
                                // updated.
                                document.setStatus(estado);
                            }

                            // Runs in every case, with true here. Deleting the signature in
                            // onPositive passes false instead.
                            db.setDocumentDelivered(document.getYear(), document.getNumber(), document.getSeries(), document.getType(), true);
                            db.close();

                            LogReporter.writeLogEntry(ActDocumentoFirmar.this, "ActDocumentoFirmar", "INFO", document.getFormattedCode() + ": Se ha FIRMADO el documento");
                            // The result must be set before finish() for the caller to receive it.
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                            // Called after finish() so the exit uses these slide animations.
                            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                        }

                        @Override
                        public void onTextCancelled(String dialogTag, Bundle extras) {
                            //no utilizado
                        }

                        @Override
                        public void onTextNeutral(String dialogTag, Bundle extras) {
                            //no utilizado
                        }
                    });

                    dlgInfoFirmante.show(getSupportFragmentManager(), "dialog_info_firmante");

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_error_firma), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shows a signature saved earlier. If the file is missing or cannot be decoded, the pad
        // stays empty.
        if (document.getRouteCode() != null) {

            String fileName = new File(document.getRouteCode()).getName();
            String rutaFirma = FileTools.getDocumentSignaturesDir(this) + fileName;
            File firmaFile = new File(rutaFirma);

            if (firmaFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(firmaFile.getPath(), options);
                if (bitmap != null) {
                    signaturePad.setSignatureBitmap(bitmap);
                }
            }
        }

        // Also installs the toolbar as the action bar, which the options menu and home button rely
        // on.
        applyStatusColors();
    }

    /**
     * Aplica el color de la toolbar y la barra de estado segun el estado del documento.
     */
    private void applyStatusColors() {
        Toolbar toolbar = (Toolbar)   findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View   cabeceraLayout = findViewById(R.id.lytCabecera);
        Window window = getWindow();
        // Without this flag, the status and navigation bar colours set below have no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Status 0 and any value not listed keep the theme colours.
        switch (document.getStatus()) {
            case 4:
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                cabeceraLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                break;
            case 3:
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                cabeceraLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                break;
            case 2:
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                cabeceraLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                break;
            case 1:
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                cabeceraLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                break;
            default:
                break;
        }
    }

    /**
     * Cierra la Activity devolviendo {@link Activity#RESULT_CANCELED}.
     */
    private void closeWithoutSaving() {
        // Returns the launching intent unchanged together with RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Guarda la firma como JPEG sobre fondo blanco, elimina el archivo anterior si existe,
     * prepara el directorio de firmas y notifica al MediaScanner.
     *
     * @return {@code true} si la firma se guardo correctamente
     */
    private boolean saveSignatureFile(Bitmap signatureBitmap) {
        try {
            // The previous file named by the route code is removed first. A failed delete is only
            // printed, and the new file is still written under a new name.
            if (document.getRouteCode() != null) {
                String fileName = new File(document.getRouteCode()).getName();
                File existing = new File(FileTools.getDocumentSignaturesDir(this) + fileName);
                if (existing.exists()) {
                    try { existing.delete(); } catch (Exception e) { e.printStackTrace(); }
                }
            }

            // Ensures the signatures directory has its .nomedia marker before the image is written
            // into it.
            FileTools.createNoMediaFile(FileTools.getDocumentSignaturesDir(ActDocumentoFirmar.this));
            // Twelve digits, two each for year, month, day, hour, minute and second. This gives
            // the name a resolution of one second.
            String datetime = new SimpleDateFormat("yyMMddHHmmss", LocaleUtils.getLocale()).format(new Date());
            // Name form: "sgn_" + safe document key + "_" + timestamp + ".jpg".
            String fileName = "sgn_" + FileTools.toSafeFileName(documentKey) + "_" + datetime + ".jpg";

            File signatureFile = new File(FileTools.getDocumentSignaturesDir(this) + fileName);
            saveBitmapAsJpeg(signatureBitmap, signatureFile);
            notifyMediaScanner(signatureFile);

            // Stores only the file name. Readers add getDocumentSignaturesDir themselves, as the
            // loading code and the delete step above do.
            document.setRouteCode(fileName);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Dibuja el bitmap sobre fondo blanco y lo comprime como JPEG en la ruta indicada.
     *
     * @param bitmap     bitmap de la firma con fondo transparente
     * @param outputFile archivo destino
     */
    private void saveBitmapAsJpeg(Bitmap bitmap, File outputFile) throws IOException {
        // JPEG has no alpha channel, so the transparent pad bitmap is drawn over a white canvas of
        // the same size before encoding.
        Bitmap bitmapWithWhiteBg = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapWithWhiteBg);
        canvas.drawColor(android.graphics.Color.WHITE);
        canvas.drawBitmap(bitmap, 0f, 0f, null);

        OutputStream stream = new FileOutputStream(outputFile);
        // JPEG quality 80 on the 0–100 scale.
        bitmapWithWhiteBg.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * Notifica al MediaScanner del sistema para que indexe el archivo recien guardado.
     *
     * @param file archivo a indexar
     */
    private void notifyMediaScanner(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Callback de MessageDialog: si se pulsa "Si" en el dialogo de borrado de firma,
     * limpia el campo descripcion del documento y elimina el archivo de firma del
     * directorio. Si se ha eliminado, actualiza el documento y cierra con
     * {@link Activity#RESULT_OK}.
     */
    @Override
    public void onPositive(String tag, Bundle extras) {
        // Other dialog tags are ignored.
        if ("dialog_borrar_firma".equals(tag)) {
            DatabaseFacade database_libre = DatabaseFacade.getInstance(getApplicationContext());
            database_libre.open();
            // The description is cleared before the file check, so it is cleared even when no file
            // ends up deleted.
            database_libre.setDocumentSignatureName(document.getYear(),document.getNumber(),document.getSeries(),document.getType(), null);

            // Looks for the file named by the document's route code, when there is one.
            String nombreArchivo = document.getRouteCode() != null ? new File(document.getRouteCode()).getName() : "";
            File fichero = new File(FileTools.getDocumentSignaturesDir(this) + nombreArchivo);

            // When the file is absent or cannot be deleted, the activity stays open, the dates are
            // left alone and no result is set.
            if (!nombreArchivo.isEmpty() && fichero.exists() && fichero.delete()) {
                database_libre.setDocumentDelivered(document.getYear(), document.getNumber(), document.getSeries(), document.getType(),false);
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }

            // Closes the database in both branches. In the success branch this happens after
            // finish().
            database_libre.close();
        }
    }

    @Override
    public void onNegative(String tag, Bundle args) {
    }

    @Override
    public void onNeutral(String tag, Bundle args) {
    }

    /**
     * Si se pulsa el boton atras, cierra sin guardar llamando a {@link #closeWithoutSaving()}
     * con {@link Activity#RESULT_CANCELED}.
     */
    @Override
    public void onBackPressed() {
        closeWithoutSaving();
    }

    /**
     * Inicializa la Activity: aplica el locale, fija la orientacion vertical segun
     * el tamaño de pantalla ({@code 21}), obtiene {@link DatabaseFacade} y los datos
     * del documento desde los extras ({@code "DOC_EJERCICIO"}, {@code "DOC_NUMERO"},
     * {@code "DOC_CANAL"} y {@code "DOC_TIPO"}), y llama a {@link #loadDocumentInfo()}.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        LocaleUtils.applySettings(this, settings);

        // The portrait lock applies only to size class 21. loadDocumentInfo later replaces it with
        // a lock on the current orientation.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_documento_firmar);

        database = DatabaseFacade.getInstance(getApplicationContext());
        Intent intent = getIntent();

        // Defaults when extras are absent: the current year, number 0, the device channel and type
        // '*'.
        int documentYear = intent.getIntExtra("DOC_EJERCICIO", Calendar.getInstance().get(Calendar.YEAR));
        int documentNumber = intent.getIntExtra("DOC_NUMERO", 0);
        int defaultChannel = settings.getDeviceChannel();
        int documentChannel = intent.getIntExtra("DOC_CANAL", defaultChannel);
        char documentType = intent.getCharExtra("DOC_TIPO", '*');

        database.open();
        // Null when no document matches these four values.
        document = database.getFor(documentYear, documentNumber, documentChannel, documentType);
        database.close();

        if (document != null) {
            // Computed once here and used as the key in every new signature file name.
            documentKey = FileTools.toSafeFileName(document.getFormattedCode());
        }

        loadDocumentInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_documento_firmar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button closes the same way as back, with RESULT_CANCELED.
        if (id == android.R.id.home) {
            closeWithoutSaving();
            return true;
        }

        // Deletion always passes through a yes/no dialog. Only "Yes" reaches onPositive, because
        // this activity is the dialog's listener.
        if (id == R.id.opc_documento_firmar_eliminar) {
            MessageDialog dlgConfirmarBorrarFirma = MessageDialog.newInstance(
                    getString(R.string.dialog_albaran_borrar_firma_titulo),
                    getString(R.string.dialog_albaran_borrar_firma_mensaje),
                    getString(R.string.boton_si),
                    getString(R.string.boton_no),
                    null, null,
                    "dialog_borrar_firma");
            dlgConfirmarBorrarFirma.setListener(this);
            dlgConfirmarBorrarFirma.show(getSupportFragmentManager(), "dialog_borrar_firma");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
