package es.brasalor.mobile.features.docs.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.database.DatabaseFacade;
import app.dialog.AmountDialog;
import app.dialog.CantidadDialog;
import app.dialog.CajasPrecioDialog;
import app.dialog.MessageDialog;
import app.dialog.OptionListDialog;
import app.dialog.QuantityDialog;
import app.dialog.QuantityPriceDialog;
import app.dialog.RadioSelectionDialog;
import app.dialog.WarehouseDialogFragment;
import app.document.Document;
import app.document.Document2;
import app.document.DocumentSection;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.work.ui.ActDriveLogin;
import es.brasalor.mobile.util.drive.WorkerAdjuntos;
import files.InfoArchivo;
import app.http.NetworkUtils;
import java.util.List;
import app.document.model.Article;
import app.document.model.StockInfo;
import app.document.model.Warehouse;
import app.prefs.AppSettings;
import app.util.FileTools;
import app.util.NumberFormatter;

/**
 * Screen for one line of a document. It receives results from the quantity, price, amount, option,
 * radio and warehouse dialogs it opens. It downloads, uploads and deletes the line's Drive
 * attachments through WorkerAdjuntos.
 */
public class ActDocumentoLinea extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        QuantityDialog.QuantityListener, QuantityPriceDialog.QuantityPriceListener, CantidadDialog.CantidadListener,
        CajasPrecioDialog.CajasPrecioListener, AmountDialog.AmountDialogListener, MessageDialog.ButtonListener,
        OptionListDialog.OptionListener, RadioSelectionDialog.RadioListener, WarehouseDialogFragment.OnWarehouseSelectedListener {

    /**
     * ViewModel that loads a line's sections once and keeps them across configuration changes.
     * Only the first call to getLineas uses its arguments. Later calls return the same LiveData
     * even if another document or warehouse is passed.
     */
    public static class LineasViewModel extends ViewModel {
        private MutableLiveData<List<DocumentSection>> lineas;

        private int ejercicio, numero, canal, almacenId;
        private char tipo;

        private void startLoading(android.content.Context ctx) {
            // A plain thread not tied to any lifecycle. It keeps running if the activity finishes,
            // and its result still lands in this ViewModel's LiveData.
            new Thread(() -> {
                cargarDesdeBd(ctx);
            }).start();
        }

        private LiveData<List<DocumentSection>> getLineas(android.content.Context ctx,
                                                          Document2 doc, int almacenId) {
            // This null check makes loading run once per ViewModel. A recreated activity gets the
            // cached list without a new query.
            if (lineas == null) {
                lineas = new MutableLiveData<>();
                readParams(doc, almacenId);
                startLoading(ctx);
            }
            return lineas;
        }

        private void cargarDesdeBd(android.content.Context ctx) {
            DatabaseFacade database = DatabaseFacade.getInstance(ctx);
            database.open();
            List<DocumentSection> data = database.listOptions(ejercicio, numero, tipo, canal, almacenId);
            database.close();
            // postValue is required because this runs on the thread started in startLoading.
            // setValue throws off the main thread. Observers receive the list once the main thread
            // handles the post.
            lineas.postValue(data); // Publicamos el resultado en el hilo principal
        }

        private void readParams(Document2 doc, int almacenId) {
            this.ejercicio = doc.getYear();
            this.numero = doc.getSeries();
            this.canal = doc.getNumber();
            this.tipo = doc.getType();
            this.almacenId = almacenId;
        }
    }

    private DatabaseFacade database;
    private Observer<WorkInfo> descargaObserver; // Observador de la respuesta
    private Observer<WorkInfo> borradoObserver; // Observador de la respuesta

    private TextView stockView, reservedView, pendingView;
    private TextView stockWarehouseView;
    private ActivityResultLauncher<Intent> signInLauncher;
    // Observador para gestionar el resultado de la subida de archivos a Drive de la línea
    private Observer<WorkInfo> articulosLive;
    private Document linea;
    private Article articulo;
    private AppSettings ajustes;
    private Button acceptButton;
    private Document2 documento;
    private boolean bloqueado = false;
    private Button btnAccionSecundario;

    /**
     * Static, so it is shared by every instance of this activity and survives between launches in
     * the same process. aplicarEstiloDocumento calls equals on it for new lines, so it must be set
     * before that.
     */
    private static String accion;

    private LinearLayout headerLayout;


    private void aplicarEstiloDocumento() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Three titles are possible. A new line opened with "documento_nueva_linea" gets the
            // insert title. A new line opened with any other action gets the modify title plus the
            // line label. An existing line gets the article description, so articulo must already
            // be loaded.
            if (linea.isNew()) {
                if (accion.equals("documento_nueva_linea"))
                    toolbar.setTitle(getString(R.string.title_activity_act_documento_linea_concepto_insertar));
                else
                    toolbar.setTitle(getString(R.string.title_activity_act_documento_articulo_concepto_modificar) + linea.getLabel());
            } else {
                toolbar.setTitle(getString(R.string.title_activity_act_documento_articulo_configurar) + articulo.getDescription());
            }
            Window window = getWindow();
            // Without this flag, the status bar and navigation bar colours set below have no
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Coger los parametros de documento y cambiar color de toolbar según estado
            switch (documento.getStatus()) {
                case 0: { // Documentos sin enviar
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                    btnAccionSecundario.setBackgroundResource(R.drawable.selector_button_action);
                    acceptButton.setBackgroundResource(R.drawable.selector_button_action);
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundContainer));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                    break;
                }
                case 2: { // Documentos enviados
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    break;
                }
                case 1: { // Documentos finalizados
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                    btnAccionSecundario.setBackgroundResource(R.drawable.selector_button_action_finalizado);
                    acceptButton.setBackgroundResource(R.drawable.selector_button_action_finalizado);
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    break;
                }
                case 3: { // Documentos enviados y modificados
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                    btnAccionSecundario.setBackgroundResource(R.drawable.selector_button_action_modificado);
                    acceptButton.setBackgroundResource(R.drawable.selector_button_action_modificado);
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                    break;
                }
                case 4: { // Documentos enviados y finalizados
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                    break;
                }
            }
            // The title is set on the toolbar before it becomes the action bar. A toolbar that
            // already has a title keeps it instead of taking the activity label.
            setSupportActionBar(toolbar);
        }
    }

    private void abrirAdjunto(DocumentSection adjunto) {
        // Abrir el adjunto apuntado por el item
        if (adjunto.getUri() != null) { // Si existe la Uri en local, el documento ya está descargado
            Uri uri = Uri.parse(adjunto.getUri());
            InfoArchivo ia = InfoArchivo.fromUri(this, uri);
            // When InfoArchivo cannot resolve the Uri, nothing is shown to the user.
            if (ia != null) {
                if (ia.isAvailable()) {
                    // Si se encuentra el archivo, abrirlo con el intent de ver archivos.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Gives the viewing app temporary read access to this Uri for the
                            // launched activity only.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.setDataAndType(uri, adjunto.getMimeType());
                        try {
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(this, getString(R.string.toast_no_app_file), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.toast_file_notopen), Toast.LENGTH_SHORT).show();
                    }
                } else Toast.makeText(this, getString(R.string.toast_file_notfound), Toast.LENGTH_SHORT).show();
            }
        } else { // Si no hay Uri local, intentar descargar el fichero por worker.
            // Without a signed-in Google account, nothing is downloaded here and the sign-in
            // screen opens instead.
            if (GoogleSignIn.getLastSignedInAccount(this) == null) {
                // No hay cuenta de drive vinculada, enviar a pantalla de registro.
                Intent intent = new Intent(this, ActDriveLogin.class);
                signInLauncher.launch(intent);
            } else {
                // Being offline only produces a toast. The request below is still enqueued and
                // waits for the CONNECTED constraint before running.
                if (!NetworkUtils.isOnline(this))
                    Toast.makeText(this, getString(R.string.drive_sin_internet), Toast.LENGTH_SHORT).show();
                // This name is used only as a tag, not as unique work, so every call enqueues a
                // separate request. The tag lets this line's downloads be looked up by name.
                String uniqueWorkName = "Descarga_doc_" + documento.getFormattedCode() + "_linea_" + linea.getCount();
                // Downloads are identified by the file id. Deletion sends the attachment id under
                // the same "adjuntoID" key.
                int fileId = adjunto.getFileId(); // va por ID
                String filePath = FileTools.getDocumentAttachmentsDir(this, documento.getFormattedCode(), linea.getCount()) + adjunto.getFileName();
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                Data inputData = new Data.Builder()
                        .putString("accion", "descargar_archivo_doc_linea")
                        .putInt("ejercicio", documento.getYear())
                        .putInt("numero", documento.getNumber())
                        .putInt("canal", documento.getSeries())
                        .putString("tipo", "" + documento.getType())
                        .putInt("lineaID", linea.getCount())
                        .putInt("adjuntoID", fileId)
                        .putString("filePath", filePath)
                        .build();
                // When the expedited quota is used up, the request runs as ordinary work instead
                // of being rejected.
                WorkRequest workRequest =
                        new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) // Run expedited if possible.
                                .setConstraints(constraints)
                                .setInputData(inputData)
                                .addTag(uniqueWorkName) // Agregar etiqueta para el trabajo
                                .build();
                // Proceso de seguimiento:
                // Enqueue the work and observe its state.
                WorkManager.getInstance(this).enqueue(workRequest);
                // WorkManager is a process-wide singleton, so this is the same instance that
                // enqueued the request. The observer is bound to this activity's lifecycle and
                // stops when it is destroyed. Each call adds one more observation, for the new
                // request only.
                WorkManager.getInstance(getApplicationContext())
                        .getWorkInfoByIdLiveData(workRequest.getId())
                        .observe(this, descargaObserver);
            }
        }
    }

    private void eliminarAdjunto(DocumentSection adjunto) {
        // A null attachment returns before the sign-in check, so nothing happens at all.
        if (adjunto == null) return;
        if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) == null) {
            // No hay cuenta de drive vinculada, enviar a pantalla de registro.
            Intent intent = new Intent(this, ActDriveLogin.class);
            signInLauncher.launch(intent);
        } else {
            if (!NetworkUtils.isOnline(this))
                Toast.makeText(this, getString(R.string.drive_sin_internet), Toast.LENGTH_SHORT).show();
            // Same tag scheme as downloads, with its own prefix. Each call enqueues a new delete
            // request.
            String uniqueWorkName = "Borrado_doc_" + documento.getFormattedCode() + "_linea_" + linea.getCount();
            // Establecer como requerimiento que haya conexión a la red
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            Data inputData = new Data.Builder()
                    .putString("accion", "eliminar_archivo_doc_linea")
                    .putInt("ejercicio", documento.getYear())
                    .putInt("numero", documento.getNumber())
                    .putInt("canal", documento.getSeries())
                    .putString("tipo", "" + documento.getType())
                    .putInt("lineaID", linea.getCount())
                    .putInt("adjuntoID", adjunto.getAttachmentId()) // va por ID
                    .build();
            // Get.Builder to setup and create the WorkRequest.
            WorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) // Run expedited if possible.
                            .setConstraints(constraints)
                            .setInputData(inputData)
                            .addTag(uniqueWorkName) // Agregar etiqueta para el trabajo
                            .build();
            // Proceso de seguimiento:
            // Enqueue the work and observe its state.
            WorkManager.getInstance(this).enqueue(workRequest);
            WorkManager.getInstance(getApplicationContext())
                    .getWorkInfoByIdLiveData(workRequest.getId())
                    .observe(this, borradoObserver);
        }
    }

    private void mostrarMenuAdjunto(View view) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        // A non-null view means a thumbnail was tapped. Null means the call comes from a dialog
        // item, and no animation runs.
        boolean empiezaSubida = view != null;
        if (account == null) {
            // No hay cuenta de drive vinculada, enviar a pantalla de registro.
            Intent intent = new Intent(this, ActDriveLogin.class);
            signInLauncher.launch(intent);
        } else {
            // Si se pasa una vista.. sino es un item de dialogo...
            if (empiezaSubida) {
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(500); //You can manage the blinking time with this parameter
                anim.setStartOffset(20);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                // Comenzar animación sobre la vista seleccionada...
                view.findViewById(R.id.imgAdjuntoMinuatura).startAnimation(anim);
            }
            // Se muestra el menú contextual de añadir adjuntos
            OptionListDialog menuAdjuntosDialog = OptionListDialog.newInstance(getString(R.string.dialog_drive_seleccionar_fichero_titulo),
                    "dialog_menu_archivo",
                    new String[]{getString(R.string.dialog_drive_seleccionar_fichero_opcion_almacenamiento),
                            getString(R.string.dialog_drive_seleccionar_fichero_opcion_camara)}, null);
            // The user's choice comes back to this activity through OptionListener.
            menuAdjuntosDialog.setListener(this);
            if (empiezaSubida)
                view.findViewById(R.id.imgAdjuntoMinuatura).clearAnimation();
            try {
                // DialogFragment.show throws once the activity has saved its state. The exception
                // is only logged, and the menu does not appear.
                menuAdjuntosDialog.show(getSupportFragmentManager(), "dialog_menu_archivo"); // Mostrar dialogo.
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Empezar la subida de los ficheros
    private void subirAdjuntos(List<String> uris, String folderId) {
        // Without a signed-in account, this method does not keep the URIs. The sign-in screen
        // opens, and the upload has to be started again.
        if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) == null) {
            // No hay cuenta de drive vinculada, enviar a pantalla de registro.
            Intent intent = new Intent(this, ActDriveLogin.class);
            signInLauncher.launch(intent);
        } else {
            String uniqueWorkName = "Subida_doc_" + documento.getFormattedCode() + "_linea_" + linea.getCount();
            // Ruta de carga del fichero.
            String folderName = "LIN" + linea.getCount();
            String drivePath = "QueryMobile/" + ajustes.getCompanyCode() + "/" + ajustes.getUserCode() + "/Documentos/";
            if (documento != null)
                drivePath += "DOC" + documento.getFormattedCode() + "/" + folderName;
            else drivePath += folderName;
            // An empty list gives an empty array. WorkManager limits Data to 10240 bytes once
            // serialized, so a very long list of URIs makes build() throw.
            String[] urs = uris.toArray(new String[0]);
            // Establecer como requerimiento que haya conexión a la red
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // Cargar los parámetros en el objeto data...
            Data inputData = new Data.Builder()
                    .putString("accion", "subir_archivos_doc_linea")
                    .putInt("ejercicio", documento.getYear())
                    .putInt("numero", documento.getNumber())
                    .putInt("canal", documento.getSeries())
                    .putString("tipo", "" + documento.getType())
                    .putInt("lineaID", linea.getCount())
                    .putString("drivePath", drivePath)
                    .putString("folderID", folderId)
                    .putStringArray("URIS", urs)
                    .build();
            // Get.Builder to setup and create the WorkRequest.
            WorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) // Run expedited if possible.
                            .setConstraints(constraints)
                            .setInputData(inputData)
                            .addTag(uniqueWorkName) // Agregar etiqueta para el trabajo
                            .build();
            // Proceso de seguimiento:
            // Enqueue the work and observe its state.
            WorkManager.getInstance(this).enqueue(workRequest);
            // The offline check comes after enqueueing. The upload stays queued until a network is
            // available.
            WorkManager.getInstance(getApplicationContext())
                    .getWorkInfoByIdLiveData(workRequest.getId())
                    .observe(this, articulosLive);
            // Avisar si no hay conexión a internet
            if (!NetworkUtils.isOnline(this))
                Toast.makeText(this, getString(R.string.drive_sin_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the stock table for one article. With the "total" setting, warehouse 0 is queried and
     * shown with the all-warehouses label. Otherwise the line's own warehouse is used, and its
     * name is empty if that warehouse is not found.
     */
    private void actualizarExistencias(int groupId, String groupName, int id) {
        String almacenNombre = "";
        int almacenId;
        // The database stays open across both the warehouse lookup and the stock query.
        database.open();
        if (ajustes.getDefaultStockValue().equals("total")) {
            almacenId = 0;
            almacenNombre = getString(R.string.value_existencias_almacen_todos);
        } else {
            // Obtener el nombre del almacén seleccionado
            almacenId = linea.getIndex();
            Warehouse site = database.getInfo(almacenId);
            if (site != null) almacenNombre = site.getName();
        }
        stockWarehouseView.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_existencias), almacenNombre)));
        StockInfo stockInfo = database.findGroup(groupId, groupName, id, almacenId);
        database.close();
        // With no stock record, the three value views keep whatever text they already had.
        if (stockInfo != null) {
            // Zero or negative stock is shown in the alert colour.
            if (stockInfo.getStock() <= 0.0f) {
                stockView.setTextColor(ContextCompat.getColor(this, R.color.colorAlertText));
            }
            // Stock, reserved and pending all use the company's quantity decimals.
            stockView.setText(NumberFormatter.formatFloatDecimal(stockInfo.getStock(), ajustes.getCompanyQuantityDecimals(), true));
            // Campo reservadas
            reservedView.setText(NumberFormatter.formatFloatDecimal(stockInfo.getReserved(), ajustes.getCompanyQuantityDecimals(), true));
            // Campo pendiente
            pendingView.setText(NumberFormatter.formatFloatDecimal(stockInfo.getPending(), ajustes.getCompanyQuantityDecimals(), true));
        }
    }

}
