/*
 * Captures a signature for one work part on a signature pad, saves it as a JPEG or SVG file in the
 * worker signatures directory, and records the file name, the signer's name and the finished state
 * in the database before returning RESULT_OK. onCreate reads the part number from the saved state
 * or the launching intent and loads the part into receipt and its service into documento.
 * populateViews then fills the header, shows any earlier signature and wires the pad, the buttons
 * and the signer dialog. Each database step opens the repository, makes its calls and closes it
 * again, and receipt is updated in memory alongside the stored values.
 */
package es.brasalor.mobile.features.work.ui;

import app.database.DatabaseFacade;
import app.dialog.EditTextDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.jobs.Order;
import app.jobs.ServiceReport;
import app.jobs.Service;
import app.pdf.PdfDibujo;
import app.prefs.AppSettings;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Every finish() here comes after a setResult call: RESULT_OK with sync, email and part-number
 * extras once a signer is stored, and RESULT_CANCELED on back, on home or after removing the
 * signature.
 */
public class ActServicioParteFirmar extends AppCompatActivity {

  /**
   * Loaded in onCreate and read for the price decimals, the signature mode and the automatic order
   * close; the neutral signer path replaces it with a new getInstance result.
   */
  private AppSettings settings;

  /**
   * Shared database access; each block of reads or writes opens it first and closes it afterwards.
   */
  private DatabaseFacade repository;

  /**
   * Bound in populateViews; its signed and cleared callbacks switch both buttons between enabled
   * with the accent tint and disabled with the disabled tint.
   */
  private SignaturePad signaturePad;
  private FloatingActionButton saveButton;
  private FloatingActionButton clearButton;

  /**
   * Part loaded by findPlan. Its remarks hold the signature file name, its description the signer
   * name and its kind the state (set to 1 once signed), and each of these is kept in step with the
   * matching database write.
   */
  private ServiceReport receipt;

  /**
   * Service returned by getLimit for the same number; used to load the linked order and to finish
   * the service.
   */
  private Service documento;

  /**
   * Reference taken from receipt.getUnit() and placed in signature file names; it stays empty when
   * no part is loaded.
   */
  private String parteRef = "";

  /**
   * When false the total line is removed from the header; it defaults to true when neither the
   * saved state nor the intent carries the flag.
   */
  private boolean parteValorado;

  /**
   * Sends a media-scanner broadcast carrying a file URI built from the given file, asking the
   * system to index it.
   */
  private void scanMediaFile(File photo) {

    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    Uri contentUri = Uri.fromFile(photo);
    mediaScanIntent.setData(contentUri);
    this.sendBroadcast(mediaScanIntent);
  }

  /**
   * Copies the bitmap onto a new ARGB_8888 bitmap of the same size that is first filled with
   * white, then compresses that copy as JPEG at quality 80. JPEG stores no alpha channel, so the
   * white fill decides what the pad's transparent background becomes. An IOException from opening
   * the file reaches the caller, and try-with-resources closes the stream even if compress fails.
   */
  private void writeBitmapJpeg(Bitmap bitmap, File output) throws IOException {
    Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap2);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(bitmap, 0, 0, null);
    try (OutputStream os = new FileOutputStream(output)) {
      bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, os);
      os.close();
    }
  }

  /**
   * Writes the pad bitmap as a JPEG and returns true once the file is written. Any earlier
   * signature file named in receipt's remarks is deleted first, then a new timestamped name is
   * built, and that name goes into remarks only after a successful write; on IOException it
   * returns false and remarks are left unchanged.
   */
  private boolean saveSignaturePng(Bitmap bitmap) {
    boolean resultado = false;

    try {
      // Eliminamos la firma anterior.
      if (receipt.getRemarks() != null) {

        // Only the last path segment is kept, so remarks holding "/a/b/sgn_x.jpg" or plain
        // "sgn_x.jpg" both resolve to "sgn_x.jpg" inside the signatures directory.
        String nombreArchivo = new File(receipt.getRemarks()).getName();
        // The name is appended directly to the directory string; no separator is added here.
        String rutaArchivo = FileTools.getWorkerSignaturesDir(ActServicioParteFirmar.this) + nombreArchivo;

        File fImage = new File(rutaArchivo);

        if (fImage.exists()) {
          try {
            // delete() reports failure by returning false, which is not checked, so the new file
            // is written regardless; the catch only covers thrown exceptions.
            fImage.delete();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      // Creamos el fichero nomedia.
      FileTools.createNoMediaFile(FileTools.getWorkerSignaturesDir(ActServicioParteFirmar.this));

      // Generamos el nombre del fichero JPEG de la firma.
      SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", LocaleUtils.getLocale());
      // The pattern gives twelve digits, two each for year, month, day, hour, minute and second,
      // so the name reads "sgn_" + safe reference + "_" + those digits + ".jpg"; two saves of one
      // part within the same second produce the same name.
      String fileName = "sgn_" + FileTools.toSafeFileName(parteRef) + "_" + sdf.format(new Date()) + ".jpg";

      String rutaArchivo = FileTools.getWorkerSignaturesDir(ActServicioParteFirmar.this) + fileName;

      File f = new File(rutaArchivo);

      // Guardamos la firma en el directorio de firmas.
      writeBitmapJpeg(bitmap, f);

      // Set before the scan and the remarks update, neither of which throws IOException, so true
      // means the file was written.
      resultado = true;

      // Hacemos que la imagen de la firma sea visible desde la Galería.
      scanMediaFile(f);

      // Only the bare file name is stored; the save click handler reads it back to record it in
      // the database.
      receipt.setRemarks(fileName);
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return resultado;
  }

  /**
   * SVG counterpart, used for any signature mode other than "general". It follows the same delete,
   * naming and remarks steps as the JPEG path, but writes the pad's SVG text through an
   * OutputStreamWriter with the platform default charset, and takes the timestamp locale from
   * Locale.getDefault().
   */
  public boolean saveSignatureSvg(String svgData) {
    boolean resultado = false;

    try {
      // Eliminamos la firma anterior.
      if (receipt.getRemarks() != null) {

        String nombreArchivo = new File(receipt.getRemarks()).getName();
        String rutaArchivo = FileTools.getWorkerSignaturesDir(ActServicioParteFirmar.this) + nombreArchivo;

        File fImage = new File(rutaArchivo);

        if (fImage.exists()) {
          try {
            fImage.delete();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      // Creamos el fichero nomedia.
      FileTools.createNoMediaFile(FileTools.getWorkerSignaturesDir(ActServicioParteFirmar.this));

      // Generamos el nombre del fichero SVG de la firma.
      SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
      // The ".svg" extension is what populateViews checks when reopening, to pick vector rendering
      // over bitmap decoding.
      String fileName = "sgn_" + FileTools.toSafeFileName(parteRef) + "_" + sdf.format(new Date()) + ".svg";

      String rutaArchivo = FileTools.getWorkerSignaturesDir(ActServicioParteFirmar.this) + fileName;

      File f = new File(rutaArchivo);

      // Guardamos la firma en el directorio de firmas.
      FileOutputStream os = new FileOutputStream(f);
      OutputStreamWriter osw = new OutputStreamWriter(os);
      osw.write(svgData);
      // Closing the writer first pushes its buffered characters into the file stream.
      osw.close();
      os.flush();
      os.close();

      resultado = true;

      // Hacemos que la imagen de la firma sea visible desde la Galería.
      scanMediaFile(f);

      receipt.setRemarks(fileName);
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return resultado;
  }

  /**
   * Builds the whole screen from receipt, documento and settings, so it must run after onCreate
   * has loaded them. It fills the header, locks the orientation, restores any stored signature
   * into the pad, wires the pad listener and both buttons, installs the toolbar and colours the
   * bars by the part's kind.
   */
  private void populateViews() {
    TextView tvInfoDocumento = findViewById(R.id.tvInfoDocumento);
    // The header shows the part number through the format_info_parte_trabajo pattern.
    tvInfoDocumento.setText(String.format(getString(R.string.format_info_parte_trabajo), getString(R.string.label_parte_trabajo), receipt.getPartIndex()));

    TextView tvInfoNombreCliente = findViewById(R.id.tvInfoNombreCliente);
    TextView tvInfoMarca = findViewById(R.id.tvInfoMarca);

    // The order lookup needs an open repository, so it gets its own open and close pair.
    repository.open();
    Order order = documento.loadOrder(repository);
    repository.close();

    // With no linked order the client and brand lines keep their layout text; a null or empty name
    // or trade name shows the unspecified label instead.
    if (order != null) {
      tvInfoNombreCliente.setText(getString(R.string.label_cliente) + ": " + (order.getClientName() != null && !order.getClientName().isEmpty() ? order.getClientName() : getString(R.string.info_sin_especificar)));
      tvInfoMarca.setText(getString(R.string.label_marca) + ": " + (order.getClientTradeName() != null && !order.getClientTradeName().isEmpty() ? order.getClientTradeName() : getString(R.string.info_sin_especificar)));
    }

    TextView tvInfoFecha = findViewById(R.id.tvInfoFecha);
    tvInfoFecha.setText(getString(R.string.label_fecha) + ": " + DateUtils.formatNumericDate(receipt.getStartCalendar(), false, true, true));

    TextView tvInfoTotal = findViewById(R.id.tvInfoTotal);
    // The total uses the company's configured price decimals; for a part that is not valued the
    // row is set to GONE, so it takes no space.
    if (parteValorado) {
      tvInfoTotal.setText(getString(R.string.label_total) + ": " + String.format(getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal(receipt.getFinalTotal(), settings.getCompanyPriceDecimals(), true)));
      tvInfoTotal.setVisibility(View.VISIBLE);
    }
    else {
      tvInfoTotal.setVisibility(View.GONE);
    }

    // Fijamos la orientación de la pantalla según la orientación actual.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    // Vinculamos los controles definidos en el layout con las variables.
    signaturePad = findViewById(R.id.signature_pad);
    // Both buttons start disabled with the disabled tint; the pad's onSigned callback enables
    // them.
    saveButton = findViewById(R.id.fbGuardarFirma);
    saveButton.setEnabled(false);
    saveButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActServicioParteFirmar.this, R.color.colorDisabled)));
    clearButton = findViewById(R.id.fbBorrarFirma);
    clearButton.setEnabled(false);
    clearButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActServicioParteFirmar.this, R.color.colorDisabled)));

    // Si existe una firma sobre el albarán, la mostramos.
    if (receipt.getRemarks() != null) {

      String nombreArchivo = new File(receipt.getRemarks()).getName();
      String rutaArchivo = FileTools.getWorkerSignaturesDir(ActServicioParteFirmar.this) + nombreArchivo;

      File fImage = new File(rutaArchivo);

      // A stored file is shown only when a signer name is also recorded and the file exists;
      // otherwise the pad is cleared. With no file name in remarks the pad is left untouched.
      if (receipt.getDescription() != null && fImage.exists()) {
        // Files with the "svg" extension are parsed and rendered to a bitmap, and any other
        // extension is decoded directly with BitmapFactory.
        if (FileTools.getFileExtension(nombreArchivo).equals("svg")) {

          // Si la firma es vectorial, la renderizamos.
          String svgData = FileTools.readFileText(fImage);

          // A missing, empty or unparsable SVG leaves the pad blank; parse errors are only
          // printed.
          if (svgData != null) {
            if (!svgData.isEmpty()) {
              try {
                SVG svgDocument = SVG.getFromString(svgData);

                // A null bitmap from this conversion is skipped below, leaving the pad empty.
                Bitmap bitmap = PdfDibujo.toBitmap(svgDocument.renderToPicture());

                if (bitmap != null) {
                  signaturePad.setSignatureBitmap(bitmap);
                }
              }
              catch (SVGParseException e) {
                e.printStackTrace();
              }
            }
          }
        }
        else {
          // Si la imagen de la firma es rasterizada, simplemente la mostramos.
          BitmapFactory.Options options = new BitmapFactory.Options();

          // decodeFile returns null when the file cannot be decoded, and then nothing is drawn.
          Bitmap bitmap = BitmapFactory.decodeFile(fImage.getPath(), options);
          if (bitmap != null) {
            signaturePad.setSignatureBitmap(bitmap);
          }
        }
      }
      else {
        signaturePad.clear();
      }
    }

    // Escucha cuando el usuario empieza/termina de dibujar la firma.
    signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
      @Override
      public void onSigned() {
        // Activa los dos botones de grabar y borrar.
        saveButton.setEnabled(true);
        clearButton.setEnabled(true);
        saveButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActServicioParteFirmar.this, R.color.colorAccent)));
        clearButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActServicioParteFirmar.this, R.color.colorAccent)));
      }

      @Override
      public void onClear() {
        // Desactiva los dos botones de grabar y borrar porque no hay firma.
        saveButton.setEnabled(false);
        clearButton.setEnabled(false);
        saveButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActServicioParteFirmar.this, R.color.colorDisabled)));
        clearButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ActServicioParteFirmar.this, R.color.colorDisabled)));
      }

      // Left empty; only finished and cleared strokes change the button state.
      @Override
      public void onStartSigning() {
      }
    });

    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only clears the pad; nothing stored on disk or in the database is removed here.
        signaturePad.clear();
      }
    });

    // The file is saved first, and only then is its name recorded and the signer dialog opened; a
    // failed save shows a toast and writes nothing to the database.
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        boolean resultado;

        // Mode "general" stores a raster JPEG; any other value stores the pad's SVG export.
        if (settings.getSignatureMode().equals("general")) {
          Bitmap bitmap = signaturePad.getSignatureBitmap();
          resultado = saveSignaturePng(bitmap);
        }
        else {
          String svgData = signaturePad.getSignatureSvg();
          resultado = saveSignatureSvg(svgData);
        }

        if (resultado) {
          repository.open();

          // Reads back the bare name just written into remarks and stores it as the part's
          // signature path, before any signer is chosen.
          String nombreArchivo = new File(receipt.getRemarks()).getName();

          // Asignamos al albarán el nombre del fichero de la firma.
          repository.setServicePartSignaturePath(receipt.getPartIndex(), nombreArchivo);
          repository.close();

          // The dialog is pre-filled with any signer already on the part, or an empty string.
          // Cancelling it leaves the new signature file and its stored path in place but sets no
          // signer or state.
          EditTextDialog editTextDialog = EditTextDialog.newInstance(getString(R.string.dialog_firmante_titulo), null, receipt.getDescription() != null ? receipt.getDescription() : "", getString(R.string.dialog_firmante_mensaje), "nombre", getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), getString(R.string.label_cliente), null, "dialog_info_firmante");
          editTextDialog.setListener(new EditTextDialog.TextInputListener() {
            // A null or whitespace-only name shows an error dialog and the screen stays open. A
            // non-blank name is stored exactly as typed, untrimmed, and then the service is
            // finished, the part is set to state 1, and the linked order is closed when automatic
            // close is on.
            @Override
            public void onTextEntered(String tag, String value, Bundle extras) {
              // Si tenemos asignada la información del albarán y hemos podido localizar el servicio al que pertenece...
              if (receipt != null && documento != null) {

                // Indicamos el nombre del firmante.
                if (value == null || value.trim().isEmpty()) {
                  // Mostrar un mensaje de alerta indicando que el nombre del firmante no puede estar vacío.
                  MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(getString(R.string.dialog_parte_firma_error_titulo), getString(R.string.dialog_parte_firma_error_mensaje), getString(R.string.boton_aceptar));
                  messageDialogFragment.show(getSupportFragmentManager(), "dialog_mensaje_error_firma");
                }
                else {
                  repository.open();

                  // Indicamos el nombre del firmante como descripción del albarán.
                  repository.setServicePartSigner(receipt.getPartIndex(), value);
                  receipt.setDescription(value);

                  // Finalizamos el servicio.
                  documento.finishService(ActServicioParteFirmar.this, repository, false);
                  // State 1 is written both to the database and to receipt's kind, so the part in
                  // memory matches the stored one.
                  repository.setServicePartState(receipt.getPartIndex(), 1);
                  receipt.setKind(1);

                  // Si existe una orden de trabajo asociada al servicio...
                  if (documento != null) {
                    AppSettings appSettings = AppSettings.getInstance(ActServicioParteFirmar.this);

                    // Si existe un pedido vinculado, comprobamos si debemos marcarlo como realizado.
                    Order oOrder = documento.loadOrder(repository);

                    if (oOrder != null) {
                      // Si está habilitado el parámetro "Cierre automático de pedido", modificamos su estado.
                      if (appSettings.isCloseOrderAutomatic()) {
                        // Closes the order by the service's order id, and only when a linked order
                        // was loaded and the automatic close setting is on.
                        repository.setWorkOrderState(documento.getOrderId(), 1);
                      }
                    }
                  }

                  repository.close();

                  // Both flags are set to true, and the part number goes under the same key that
                  // launched this screen.
                  Intent intent = new Intent();
                  intent.putExtra("SINCRONIZAR_TRAS_GENERAR_PDF", true);
                  intent.putExtra("ENVIAR_EMAIL_TRAS_GENERAR_PDF", true);
                  intent.putExtra("key_autonum_parte", receipt.getPartIndex());
                  setResult(android.app.Activity.RESULT_OK, intent);
                  // overridePendingTransition comes right after finish() so the slide applies to
                  // this close.
                  finish();

                  // Asignamos animación personalizada para cerrar.
                  overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
              }
            }

            @Override
            public void onTextCancelled(String tag, Bundle extras) {

            }

            // Uses the linked order's client name as signer and ignores the typed text; when no
            // order or no client name is found, an error dialog is shown instead. Unlike the typed
            // path, it finishes the service through markServiceFinished and sets documento's
            // status to 1 rather than calling finishService.
            @Override
            public void onTextNeutral(String tag, Bundle extras) {
              if (documento != null) {
                repository.open();
                // The order is loaded here only to decide the branch; it is loaded again inside
                // the write block once the repository is reopened.
                Order oOrder = documento.loadOrder(repository);
                repository.close();

                if (oOrder != null && oOrder.getClientName() != null) {
                  repository.open();

                  // Indicamos el nombre del firmante.
                  repository.setServicePartSigner(receipt.getPartIndex(), oOrder.getClientName());
                  receipt.setDescription(oOrder.getClientName());

                  // Finalizamos el servicio.
                  repository.markServiceFinished(documento.getAutonum());
                  documento.setStatus(1);
                  repository.setServicePartState(receipt.getPartIndex(), 1);
                  receipt.setKind(1);

                  // Si existe una orden de trabajo asociada al servicio...
                  if (documento != null) {

                    // Replaces the settings field with the instance for this activity's context,
                    // and later reads of settings use it.
                    settings = AppSettings.getInstance(ActServicioParteFirmar.this);

                    // Si hay un pedido vinculado, comprobamos si debemos marcarlo como realizado.
                    Order oOrder2 = documento.loadOrder(repository);

                    if (oOrder2 != null) {
                      // Si está habilitado el parámetro "Cierre automático de pedido", modificamos su estado.
                      if (settings.isCloseOrderAutomatic()) {
                        repository.setWorkOrderState(documento.getOrderId(), 1);
                      }
                    }
                  }

                  repository.close();

                  Intent intent = new Intent();
                  intent.putExtra("SINCRONIZAR_TRAS_GENERAR_PDF", true);
                  intent.putExtra("ENVIAR_EMAIL_TRAS_GENERAR_PDF", true);
                  intent.putExtra("key_autonum_parte", receipt.getPartIndex());
                  setResult(android.app.Activity.RESULT_OK, intent);
                  finish();

                  // Asignamos animación personalizada para cerrar.
                  overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
                else {
                  // Mostrar un mensaje de error indicando que no se ha podido obtener el nombre del firmante.
                  MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(getString(R.string.dialog_parte_firma_error_titulo), getString(R.string.dialog_parte_firma_error_mensaje), getString(R.string.boton_aceptar));
                  messageDialogFragment.show(getSupportFragmentManager(), "dialog_mensaje_error_firma");
                }
              }
            }
          });
          editTextDialog.show(getSupportFragmentManager(), "dialog_info_firmante");
        }
        else {
          Toast.makeText(getApplicationContext(), getString(R.string.toast_error_firma), Toast.LENGTH_SHORT).show();
        }
      }
    });

    Toolbar toolbar = findViewById(R.id.toolbar);
    // The home arrow enabled below leads to cancelAndClose through onOptionsItemSelected.
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    View lytCabecera = findViewById(R.id.lytCabecera);

    // Igualamos el color del statusbar a los del Toolbar al tema
    // correspondiente, según sea el albarán firmado o enviado.
    Window window = getWindow();
    // This flag lets the window draw the status and navigation bar colours set below.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

    // Kind 1 takes the finished colours and kind 2 the sent colours on the toolbar, the header and
    // both system bars; any other kind keeps the theme colours.
    switch (receipt.getKind()) {
      case 1:
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
        lytCabecera.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
        break;
      case 2:
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
        lytCabecera.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
        break;
    }
  }

  // Cancelamos la firma y cerramos la actividad.
  private void cancelAndClose() {
    // The result intent is empty, so the caller gets no part number on this path; the slide runs
    // in the opposite direction to the save path.
    Intent intent = new Intent();
    setResult(android.app.Activity.RESULT_CANCELED, intent);
    finish();

    // Asignamos animación personalizada para cerrar.
    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
  }

  @Override
  public void onBackPressed() {
    // Back cancels through the same path as the home arrow and leaves stored data as it is.
    cancelAndClose();
  }

  /**
   * Settings and locale are set before setContentView. The part number and valued flag come from
   * the saved state on recreation, or from the intent otherwise (defaults 0 and true), and both
   * records are loaded before populateViews, which depends on them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    repository = DatabaseFacade.getInstance(getApplicationContext());

    settings = AppSettings.getInstance(getApplicationContext());

    // Aplicamos la configuración regional.
    LocaleUtils.applyLocale(this, settings);

    // A screen size class of 21 forces portrait before the layout is inflated; populateViews locks
    // the orientation again from the current configuration.
    if (ScreenTools.getScreenSizeClass(this) == 21) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    setContentView(R.layout.activity_documento_firmar);

    int autonumPlan = 0;

    if (savedInstanceState != null) {
      autonumPlan = savedInstanceState.getInt("key_autonum_parte", 0);
      parteValorado = savedInstanceState.getBoolean("parte_valorado", true);
    }
    else {
      autonumPlan = getIntent().getIntExtra("key_autonum_parte", 0);
      parteValorado = getIntent().getBooleanExtra("parte_valorado", true);
    }

    repository.open();
    // Both lookups use the same number; parteRef is only set when a part is found.
    receipt = repository.findPlan(autonumPlan);
    documento = repository.getLimit(autonumPlan);
    repository.close();

    if (receipt != null) {
      parteRef = receipt.getUnit();
    }

    populateViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflates the menu holding the remove-signature option handled in onOptionsItemSelected.
    getMenuInflater().inflate(R.menu.menu_documento_firmar, menu);
    return true;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the loaded part's own number under the intent key, so recreation reloads the same
    // part.
    outState.putInt("key_autonum_parte", receipt.getPartIndex());
    outState.putBoolean("parte_valorado", parteValorado);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: // Handle home button
        cancelAndClose();
        return true;
      case R.id.opc_documento_firmar_eliminar:
        // Removal is confirmed first; only the positive button acts, and the neutral and negative
        // callbacks do nothing.
        MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.dialog_parte_borrar_firma_titulo), getString(R.string.dialog_parte_borrar_firma_mensaje), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_borrar_firma");
        messageDialog.setListener(new MessageDialog.ButtonListener() {
          @Override
          public void onPositive(String tag, Bundle extras) {

            // Takes its own handle from getInstance instead of the field and closes it at the end,
            // after finish().
            DatabaseFacade repository = DatabaseFacade.getInstance(getApplicationContext());
            repository.open();

            // Eliminamos el nombre del firmante del albarán.
            repository.setServicePartSigner(receipt.getPartIndex(), null);

            // The signer is cleared even when no file is recorded; the file path uses the same
            // last-segment rule as saving.
            if (receipt.getRemarks() != null) {
              String nombreArchivo = new File(receipt.getRemarks()).getName();
              String rutaArchivo = FileTools.getWorkerSignaturesDir(ActServicioParteFirmar.this) + nombreArchivo;
              File fImage = new File(rutaArchivo);

              if (fImage.exists()) {
                // The service is reset to state 0 only when the file was actually deleted and the
                // service, looked up by the part number, is not in state 2.
                if (fImage.delete()) {
                  Service service = repository.getLimit(receipt.getPartIndex());

                  if (service != null) {
                    // Si no se estaba enviando el servicio...
                    if (service.getStatus() != 2) {
                      repository.setServiceState(service.getAutonum(), 0);
                    }
                  }
                }
              }
            }

            // Unlike cancelAndClose, this cancelled result carries the part number.
            Intent intent = new Intent();
            intent.putExtra("key_autonum_parte", receipt.getPartIndex());
            setResult(android.app.Activity.RESULT_CANCELED, intent);
            finish();

            // Asignamos animación personalizada para cerrar.
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

            repository.close();
          }

          @Override
          public void onNeutral(String tag, Bundle extras) {

          }

          @Override
          public void onNegative(String tag, Bundle extras) {

          }
        });
        messageDialog.show(getSupportFragmentManager(), "dialog_borrar_firma");
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
