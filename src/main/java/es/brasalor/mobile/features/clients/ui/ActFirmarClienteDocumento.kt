/*
 * Collects a handwritten signature for a client document and returns it to the calling screen.
 * onCreate reads the format, document name and account number from the launching intent, loads the
 * client, and wires the pad so that the save and clear buttons are enabled and tinted only while a
 * signature is drawn. Saving flattens the drawing onto white, writes it as a JPEG in the
 * signatures directory and then asks for the signer's name in a dialog. Entering a name makes the
 * nested listener build a result intent with the format, document name, signer, time and file
 * path, and finish with RESULT_OK.
 */
package es.brasalor.mobile.features.clients.ui

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.clients.Client
import app.database.DatabaseFacade
import app.dialog.EditTextDialog
import app.log.LogReporter
import app.prefs.AppSettings
import app.util.DateUtils
import app.util.FileTools
import app.util.LocaleUtils
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.floatingactionbutton.FloatingActionButton
import es.brasalor.mobile.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

class ActFirmarClienteDocumento : AppCompatActivity() {

    private lateinit var client: Client
    private lateinit var signaturePad: SignaturePad
    private lateinit var saveButton: FloatingActionButton
    private lateinit var clearButton: FloatingActionButton
    private var format: Int = 0
    private val sessionManager = AppSettings.getInstance(this)
    private val database = DatabaseFacade.getInstance(this)
    /**
     * Replaced in onCreate by the "nombre" extra, which is null when the extra is absent; string
     * concatenation then puts "null" into the file name.
     */
    private var documentName: String? = "documento"

    /**
     * Returns a file Uri for the written JPEG, or null when an IOException occurs, which
     * onSaveClicked turns into an error toast.
     */
    private fun saveSignatureImage(signatureImage: Bitmap): Uri? {
        try {
            FileTools.createNoMediaFile(FileTools.getDocumentSignaturesDir(this))
            // For example, document "contrato" and client code 123 give "sgn_contrato_123.jpg", so
            // signing the same document for the same client again overwrites the earlier file.
            val nombreImagen = "sgn_" + documentName + '_' + client.code + ".jpg"
            val absPath = FileTools.getDocumentSignaturesDir(this) + nombreImagen
            val file = File(absPath)
            writeBitmapAsJpeg(signatureImage, file)
            return Uri.fromFile(file)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    private fun initViews() {
        signaturePad = findViewById(R.id.signature_pad)
        saveButton = findViewById(R.id.fbGuardarFirma)
        // Save starts disabled and gray; only onSigned enables it, so an empty pad cannot be
        // saved.
        saveButton.isEnabled = false
        saveButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.light_gray))
        clearButton = findViewById(R.id.fbBorrarFirma)
        val tvCliente = findViewById<TextView>(R.id.tvClienteDocCliente)
        val tvMarca = findViewById<TextView>(R.id.tvClienteDocMarca)
        val tvFormato = findViewById<TextView>(R.id.tvClienteDocNombre)
        val tvFecha = findViewById<TextView>(R.id.tvClienteDocFecha)

        val fecha = Calendar.getInstance()

        tvFecha.text = getString(R.string.label_fecha) + ": " +
                DateUtils.formatNumericDate(fecha, false, true, true)
        tvCliente.text = client.clientName
        tvMarca.text = client.brand
        tvFormato.text = documentName

        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {}

            // Both buttons switch together: colorAccent while a signature exists, light_gray after
            // clearing.
            override fun onSigned() {
                saveButton.isEnabled = true
                clearButton.isEnabled = true
                saveButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@ActFirmarClienteDocumento, R.color.colorAccent))
                clearButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@ActFirmarClienteDocumento, R.color.colorAccent))
            }

            override fun onClear() {
                saveButton.isEnabled = false
                clearButton.isEnabled = false
                saveButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@ActFirmarClienteDocumento, R.color.light_gray))
                clearButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@ActFirmarClienteDocumento, R.color.light_gray))
            }
        })

        clearButton.setOnClickListener { view -> clearSignature(view) }
        saveButton.setOnClickListener { view -> onSaveClicked(view) }
    }

    private fun clearSignature(view: View?) {
        // Clearing fires onClear on the pad listener, which disables and grays both buttons again.
        this.signaturePad.clear()
    }

    private fun onSaveClicked(view: View?) {
        val signatureBitmap = signaturePad.signatureBitmap
        val imageFileUri = saveSignatureImage(signatureBitmap)
        if (imageFileUri != null) {
            // The same "dialog_info_firmante" string is passed as the dialog id and used below as
            // the fragment tag.
            val signerNameDialog = EditTextDialog.newInstance(
                    getString(R.string.dialog_firmante_titulo),
                    null, "", getString(R.string.dialog_firmante_mensaje), "nombre",
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    null, null, "dialog_info_firmante"
            )

            // The listener keeps the activity and the saved file's Uri, so the path reaches the
            // result only once a signer name is confirmed.
            signerNameDialog.setListener(SignatureDialogListener(this, imageFileUri))
            signerNameDialog.show(supportFragmentManager, "dialog_info_firmante")
        } else {
            Toast.makeText(applicationContext, getString(R.string.toast_error_firma), Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(IOException::class)
    private fun writeBitmapAsJpeg(src: Bitmap, dest: File) {
        // A fresh ARGB_8888 bitmap of the same size receives the white background and then the
        // signature on top.
        val newBitmap = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        // JPEG has no alpha channel, so the transparent signature is drawn over white
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(src, 0f, 0f, null)

        val fileOutputStream = FileOutputStream(dest)
        // Compresses at quality 80; the stream is closed only after compress returns.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
        fileOutputStream.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleUtils.applyLocale(this, sessionManager)
        setContentView(R.layout.activity_act_firmar_cliente_documento)

        // Missing extras fall back to 0 for the format and the account number.
        format = intent.getIntExtra("formato", 0)
        documentName = intent.getStringExtra("nombre")

        // The database is open only for the single account lookup.
        database.open()
        val clientAccountNumber = intent.getIntExtra("autonum", 0)
        client = database.findAccount(clientAccountNumber)
        database.close()

        // Must run after the client is loaded, because initViews reads its name and brand.
        initViews()
    }

    /**
     * Receives the text from the signer-name dialog; only onTextEntered produces a result, while
     * cancel and neutral leave the activity open with the JPEG already on disk.
     */
    class SignatureDialogListener(private val documento: ActFirmarClienteDocumento,
    private val uri: Uri) : EditTextDialog.TextInputListener {
        override fun onTextEntered(id: String, valor: String, bundle: Bundle?) {
            val returnIntent = Intent()
            returnIntent.putExtra("formato", documento.format)
            returnIntent.putExtra("nombre", documento.documentName)
            returnIntent.putExtra("firma_nombre", valor)
            // The timestamp is taken when the name is entered, not when the image was saved.
            returnIntent.putExtra("firma_fecha", Calendar.getInstance().timeInMillis)
            returnIntent.putExtra("firma_path", this.uri.path)
            // Records which client code signed which format in the app log before closing.
            LogReporter.writeLogEntry(this.documento, "ActCliente-Firmas", "INFO", "El cliente: " + documento.client.code + "Ha firmado el formato :" + documento.format)
            documento.setResult(Activity.RESULT_OK, returnIntent)
            documento.finish()
            // Called after finish so the closing transition slides the screen out to the right.
            documento.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right)
        }

        override fun onTextCancelled(id: String, bundle: Bundle?) {
        }

        override fun onTextNeutral(id: String, bundle: Bundle?) {
        }

    }

    companion object
}
