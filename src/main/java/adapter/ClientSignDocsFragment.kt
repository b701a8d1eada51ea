/*
 * Shows a client's signable documents in a list, lets the user view, sign or delete each one, and
 * turns a returned signature into a PDF. onCreate loads the client by id, and setupViews builds
 * the adapter and a DocsViewModel whose init loads the documents on an IO coroutine and posts them
 * to the observer that fills the adapter. Tapping a row opens an OptionListDialog, whose choice
 * returns through onOptionSelected. Choosing "firmar" launches the signing activity. Its result
 * reaches onSignResult, which saves the record and starts PDF generation. When the file is ready,
 * messageCallback runs on the main thread. It stores the file path, adds a note, reloads the list
 * and opens a PDF viewer. Each database step here is wrapped in its own open/close pair on the
 * shared facade.
 */
package adapter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.database.DatabaseFacade
import app.dialog.MessageDialog
import app.dialog.OptionListDialog
import app.log.LogReporter
import app.pdf.InvoicePdfBuilder
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.util.FileTools
import es.brasalor.mobile.R
import es.brasalor.mobile.features.clients.ui.ActFirmarClienteDocumento
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.clients.Client
import app.clients.ClientDocument
import java.io.File
import java.util.Calendar

class ClientSignDocsFragment : Fragment(), SignatureAdapter.OnSignatureClickListener, OptionListDialog.OptionListener {

    /**
     * Lazy, so requireContext is called only once the fragment is attached. The same facade is
     * passed to the view model and used by every database step in this fragment.
     */
    private val db by lazy { DatabaseFacade.getInstance(requireContext()) }
    /**
     * Must be set in onCreate. A caller has to pass "cliente_autonum" in the arguments, because
     * with neither saved state nor arguments it stays unset, and reading it in onSaveInstanceState
     * or setupViews throws.
     */
    private lateinit var client: Client
    private lateinit var adapter: SignatureAdapter
    private lateinit var viewModel: DocsViewModel

    private lateinit var progressBar: ProgressBar

    companion object {

    }

    /**
     * Eventos del ciclo de vida del fragmento
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        db.open()
        // Saved state is checked before the arguments, so a recreated fragment restores the id
        // written by onSaveInstanceState. If the key is missing, findAccount receives 0.
        if (savedInstanceState != null) {
            client = db.findAccount(savedInstanceState.getInt("cliente_autonum", 0))
        } else if (arguments != null) {
            client = db.findAccount(requireArguments().getInt("cliente_autonum"))
        }
        db.close()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cliente_tabfirmas, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the id is kept. onCreate loads the full client from the database again when the
        // fragment is recreated.
        outState.putInt("cliente_autonum", client.id)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews(view)
    }

    private fun setupViews(view: View) {
        val lstDocs = view.findViewById<RecyclerView>(R.id.lstClienteDocsFirmar)
        lstDocs.layoutManager = LinearLayoutManager(context)

        // The adapter starts empty, and rows appear only when the view model's LiveData delivers a
        // list.
        val items = ArrayList<ClientDocument>()
        adapter = SignatureAdapter(items)
        adapter.setOnItemClickListener(this)

        lstDocs.adapter = adapter

        progressBar = view.findViewById(R.id.pbClienteDocsFirmar)
        // ViewModelProvider keeps the same DocsViewModel across configuration changes, so the
        // initial load in its init runs once per view model, not once per view.
        val viewModelFactory = DocsViewModelFactory(db, client)
        viewModel = ViewModelProvider(this, viewModelFactory).get(DocsViewModel::class.java)
        // Because the observer is bound to viewLifecycleOwner, a recreated view receives the
        // latest list again without a new query.
        viewModel.getDocuments().observe(viewLifecycleOwner) {
            onDocumentsChanged(it)
        }
    }

    /**
     * Runs for every posted list. A non-empty list replaces the adapter contents. An empty one
     * only shows an information dialog and leaves any earlier rows in place. In both cases the
     * progress bar is hidden afterwards.
     */
    private fun onDocumentsChanged(documents: List<ClientDocument>) {
        if (documents.isNotEmpty()) {
            adapter.setItems(documents)
            adapter.notifyDataSetChanged()
        } else {
            val dlg = MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.sin_cliente_documentos_firmables_titulo).setMessage(R.string.sin_cliente_documentos_firmables).create()
            dlg.show()
        }

        progressBar.visibility = View.GONE
    }

    /**
     * The bar shown here is hidden by onDocumentsChanged once the IO load posts its result.
     */
    private fun loadDocumentsWithProgress() {
        progressBar.visibility = View.VISIBLE
        viewModel.loadDocuments(db)
    }

    /**
     * Firma
     */
    private val signLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onSignResult(result) }

    /**
     * Proceeds only when the result is RESULT_OK, the intent exists, and the signer name, a
     * non-zero date and the signature path are all present. Otherwise the result is ignored. If
     * "formato" is missing, docId is 0.
     */
    private fun onSignResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            val data = activityResult.data
            if (data != null) {
                val docId = data.getIntExtra("formato", 0)
                val firmanteNombre = data.getStringExtra("firma_nombre")
                val firmaFecha = data.getLongExtra("firma_fecha", 0)
                val firmaPath = data.getStringExtra("firma_path")
                val nombre = data.getStringExtra("nombre")

                if (firmanteNombre != null && firmaFecha != 0L && firmaPath != null) {
                    // Generación del PDF
                    val pdfBuilder = InvoicePdfBuilder(context, docId)
                    pdfBuilder.setClient(client)
                    pdfBuilder.setSignature(firmaPath)

                    // comprobar se es el primer documento de descarga o sucesivo
                    db.open()
                    // The client id and format id decide between insert and update, so there is at
                    // most one record per client and format here. For example, signing format 3 a
                    // second time updates the record created the first time.
                    var doc = db.findCategory(client.id, docId)
                    if (doc == null) {
                        // A new record gets 0 for its first two ids and an empty path.
                        // messageCallback fills in the real path once the PDF exists.
                        doc = ClientDocument(0, 0, client.id, client.clienteQuerylink, nombre, firmanteNombre, firmaFecha, docId, "")
                        db.saveDetail(doc)
                    } else {
                        doc.clientAutonum = client.id
                        doc.clientQlink = client.clienteQuerylink
                        doc.signatureName = firmanteNombre
                        doc.signDate = firmaFecha
                        doc.formatId = docId
                        db.updateClientDocument(doc)
                    }
                    db.close()

                    // path del documento generado
                    val documentName = (FileTools.getDocumentSignaturesDir(context)
                        + client.name
                        + "/" + nombre + "-" + firmanteNombre + ".pdf")

                    // generación
                    val callback = Handler(Looper.getMainLooper(), messageCallback)
                    // The output path is the signatures directory, then client.name, then
                    // "/<nombre>-<firmanteNombre>.pdf". "FIRMAR" is the action that
                    // messageCallback reads back as ACCION to link the PDF to the record. The
                    // Handler uses the main looper, so the callback runs on the UI thread.
                    pdfBuilder.generate(callback, documentName, "FIRMAR")
                }
            }
        }
    }

    /**
     * Reads FILEPATH and ACCION from the message that InvoicePdfBuilder sends back. For "FIRMAR",
     * it links the file to the record, adds a note and reloads the list. For any message with a
     * file path, it opens a viewer. Returning false lets the Handler's own handleMessage run as
     * well.
     */
    private val messageCallback = Handler.Callback { msg: Message ->
        val bundle = msg.data
        if (bundle != null) {
            val fileName = bundle.getString("FILEPATH")
            // With the "" default, a missing action skips the record update but still opens the
            // file, exactly as for "VER".
            val accion = bundle.getString("ACCION", "")
            if (fileName != null) {
                if (accion == "FIRMAR") {
                    // Marcar documento generado
                    val docId = bundle.getInt("FORMATO_ID")
                    db.open()
                    val doc = db.findCategory(client.id, docId)
                    if (doc != null) {
                        doc.path = fileName
                        db.updateClientDocument(doc)

                        // Actualizar nota
                        val cal = Calendar.getInstance()
                        // The note is dated with the signature date rather than the current time,
                        // and the same Calendar is passed for both date arguments.
                        cal.timeInMillis = doc.signDate
                        db.insertNotes(cal,
                                "CLIENTE_DOCUMENTO",
                                cal, "N", doc.id.toString(), doc.formatId.toString())

                        // Generated document
                        LogReporter.logInfo("fragment_firmas", fileName)
                    } else {
                        LogReporter.logInfo("fragment_firmas", "Error al crear un documento firmado")
                    }
                    db.close()

                    // renovar la lista de documentos al cúal ahora hay uno firmado
                    loadDocumentsWithProgress()
                }
                val shareFile = File(fileName)
                val pdf = Intent()
                pdf.action = Intent.ACTION_VIEW
                pdf.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                var apkUri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(requireContext(), "es.brasalor.mobile.pathprovider", shareFile)
                    pdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    apkUri = Uri.fromFile(shareFile)
                }
                pdf.setDataAndType(apkUri, "application/pdf")
                try {
                    startActivity(pdf)
                } catch (ex: ActivityNotFoundException) {
                    // Reached when no installed app can show a PDF; the user gets a toast instead
                    // of a crash.
                    Toast.makeText(context, getString(R.string.toast_no_app_pdf), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // A message with no data bundle is only logged, and nothing is opened.
            LogReporter.logInfo("fragment_firmas", "COMPARTIR CANCEL")
        }
        false
    }

    /**
     * Eventos de los controles gráficos
     */
    /*
     * Interface SignatureAdapter.OnSignatureClickListener
     */
    override fun onItemClick(view: View, position: Int) {
        // The menu depends on the row's state. Signed with a file offers view, plus delete when
        // serverId is non-zero. Signed without a file offers download. Unsigned offers view, which
        // builds a reading copy, and sign.
        val item = adapter.getItem(position)
        if (item != null) {
            // opciones del menú según sea un documento generado o por generar
            val ids = ArrayList<String>()
            val captions = ArrayList<String>()
            if (item.signatureName != null) {
                if (item.path != null) {
                    ids.add("ver")
                    captions.add(getString(R.string.label_visualizar))

                    if (item.serverId != 0) {
                        ids.add("eliminar")
                        captions.add(getString(R.string.label_eliminar))
                    }
                } else {
                    ids.add("descargar")
                    captions.add(getString(R.string.label_descargar))
                }
            } else {
                ids.add("ver")
                captions.add(getString(R.string.label_visualizar))

                ids.add("firmar")
                captions.add(getString(R.string.label_firmar))
            }

            // The row position travels as the aux string so onOptionSelected can look the item up
            // again. This relies on the list not changing while the dialog is open.
            val dlgactions = OptionListDialog.newInstanceFromLists(item.name, "dialog_menu_cliente_documento", ids, captions, position.toString())
            dlgactions.setCancelableOnTouchOutside(true)
            dlgactions.setListener(this)
            dlgactions.show(requireActivity().supportFragmentManager, "dialog_menu_cliente_documento")
        }
    }

    /*
     * Interface OptionListDialog.OptionListener
     */
    override fun onOptionSelected(id: String, idPos: Int, idSeleccion: String, textoSeleccion: String, aux: String) {
        if (id == "dialog_menu_cliente_documento") {
            // The string is parsed back into the position that onItemClick set for this dialog id.
            val position = aux.toInt()
            val item = adapter.getItem(position)
            if (item != null) {
                if (idSeleccion == "firmar") {
                    // onSignResult later reads "formato" and "nombre" from the returned intent to
                    // build the record and the file name.
                    val intent = Intent(context, ActFirmarClienteDocumento::class.java)
                    intent.putExtra("autonum", client.id)
                    intent.putExtra("formato", item.formatId)
                    intent.putExtra("nombre", item.name)
                    signLauncher.launch(intent)
                } else if (idSeleccion == "ver") {
                    if (item.path != null) {
                        val shareFile = File(item.path)
                        val pdf = Intent()
                        pdf.action = Intent.ACTION_VIEW
                        pdf.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                        var apkUri: Uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            apkUri = FileProvider.getUriForFile(requireContext(), "es.brasalor.mobile.pathprovider", shareFile)
                            pdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        } else {
                            apkUri = Uri.fromFile(shareFile)
                        }
                        pdf.setDataAndType(apkUri, "application/pdf")
                        try {
                            startActivity(pdf)
                        } catch (ex: ActivityNotFoundException) {
                            Toast.makeText(context, getString(R.string.toast_no_app_pdf), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // With no stored file, an unsigned reading copy is generated at the fixed
                        // name documento_lectura.pdf in the client's folder. The "VER" action
                        // makes messageCallback only open it, without touching the database.
                        val pdfBuilder = InvoicePdfBuilder(context, item.formatId)
                        pdfBuilder.setClient(client)
                        val documentName = FileTools.getDocumentSignaturesDir(context) + client.name + "/documento_lectura.pdf"

                        // generación
                        val callback = Handler(Looper.getMainLooper(), messageCallback)
                        pdfBuilder.generate(callback, documentName, "VER")
                    }
                } else if (idSeleccion == "eliminar") {
                    val dialog = MessageDialog.newInstance(
                            getString(R.string.title_action_delete_signed_file),  // Cabecera
                            getString(R.string.action_delete_signed_file),  // Mensaje
                            getString(R.string.label_eliminar),  // Aceptar
                            getString(R.string.boton_cancelar),  // Cancelar
                            null,  // Neutro
                            Bundle(),  // Contexto
                            "borrar_archivo"
                    )
                    // Confirming deletes the file if it exists and clears the stored path. The
                    // list is not reloaded, but the item object is changed in place, so next time
                    // its menu offers download, because it is signed but has no path.
                    dialog.setListener(object : MessageDialog.ButtonListener {
                        override fun onPositive(id: String, bundle: Bundle) {
                            // borrado del fichero
                            val file = File(item.path)
                            if (file.exists()) file.delete()

                            // actuliazación base de datos
                            db.open()
                            item.path = null
                            db.updateClientDocument(item)
                            db.close()
                        }

                        // Neutral and cancel leave both the file and the record unchanged.
                        override fun onNeutral(id: String, bundle: Bundle) {}
                        override fun onNegative(id: String, bundle: Bundle) {}
                    })
                    dialog.show(childFragmentManager, "borrar_archivo")
                } else if (idSeleccion == "descargar") {
                    // na
                }
            }
        }
    }

    /**
     * Modelo de datos
     */
    class DocsViewModelFactory(private val db: DatabaseFacade, private val client: Client) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The ViewModel is built by reflection. Any class requested through this factory needs
            // a public constructor taking exactly (DatabaseFacade, Client), otherwise
            // NoSuchMethodException is thrown.
            return modelClass.getConstructor(DatabaseFacade::class.java,
                Client::class.java).newInstance(db, client)
        }
    }

    /**
     * Holds the document list for one client. init starts the first load with the facade given to
     * the constructor, and later reloads receive the facade as a parameter.
     */
    class DocsViewModel(db: DatabaseFacade, private val client: Client) : ViewModel() {
        /**
         * Because the LiveData is created lazily, it exists on first access, whether that comes
         * from the coroutine started in init or from getDocuments.
         */
        private val documentsState: MutableLiveData<List<ClientDocument>> by lazy {
            MutableLiveData<List<ClientDocument>>()
        }

        init { loadDocuments(db) }

        private fun getMutableDocuments(): MutableLiveData<List<ClientDocument>> {
            return documentsState
        }

        fun getDocuments(): LiveData<List<ClientDocument>> {
            return getMutableDocuments()
        }

        /**
         * Runs in a new IO coroutine for each call and queries listCategories for this client.
         * postValue is used because this code runs off the main thread, and observers receive the
         * list on the main thread.
         */
        fun loadDocuments(db: DatabaseFacade) {
            CoroutineScope(Dispatchers.IO).launch {
                db.open()
                val documents = db.listCategories(client.id)
                getMutableDocuments().postValue(documents)
                db.close()
            }
        }

    }
}
