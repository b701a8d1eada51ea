package es.brasalor.mobile.util.drive

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import app.document.model.AttachmentBase
import app.clients.ClientAttachment
import app.drive.DriveFile
import app.drive.DriveRepository
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.InputStreamContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File as GoogleFile
import com.google.api.services.drive.model.Permission
import com.google.common.util.concurrent.ListenableFuture
import app.database.DatabaseFacade
import app.document.DocumentSection
import app.document.DocumentLine as Line
import es.brasalor.mobile.R
import es.brasalor.mobile.features.clients.ui.ActCliente
import es.brasalor.mobile.features.docs.ui.ActDocumentoLinea
import es.brasalor.mobile.features.work.ui.ActServicio
import kotlinx.coroutines.runBlocking
import app.log.LogReporter
import app.jobs.ServiceAttachment
import app.util.FileTools
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Calendar

/**
 *  Worker that uploads, downloads or removes files from Drive using a background worker.
 */
class WorkerAdjuntos(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    private val notificationId = 6009
    private val errorLog = StringBuilder()
    private val db = DatabaseFacade.getInstance(context)
    private val driveService: Drive
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notificationBuilder = NotificationCompat.Builder(context, "qmb_drive")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentTitle(context.getString(R.string.drive_action))
        .setSmallIcon(R.drawable.ic_stat_sincronizacion)
        .setProgress(100, 0, true)
        .setOngoing(true)

    init {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        driveService = DriveRepository.createDriveService(context, account, context.getString(R.string.app_name))
    }

    override fun doWork(): ListenableWorker.Result {
        var result: ListenableWorker.Result = ListenableWorker.Result.failure()
        val accion = inputData.getString("accion")
        if (accion != null) {
            when (accion) {
                "subir_archivos" -> result = uploadClientFiles()
                "subir_archivos_doc_linea" -> result = uploadDocLineFiles()
                "subir_archivos_servicio" -> result = uploadServiceFiles()
                "descargar_archivo" -> result = downloadClientAttachment()
                "descargar_archivo_doc_linea" -> result = downloadDocLineAttachment()
                "descargar_archivo_servicio" -> result = downloadServiceAttachment()
                "eliminar_archivo" -> result = deleteClientAttachments()
                "eliminar_archivo_doc_linea" -> result = deleteDocLineAttachment()
                "eliminar_archivo_servicio" -> result = deleteServiceAttachment()
                "eliminar_carpeta_doc" -> result = deleteDocFolder()
                "eliminar_carpeta_lin" -> result = deleteLineFolder()
            }
        } else {
            errorLog.append(applicationContext.getString(R.string.drive_no_action))
        }

        // Report the errors, if any.
        if (errorLog.toString().isNotEmpty()) {
            setProgressAsync(Data.Builder().putString("ERROR", errorLog.toString()).build())
            LogReporter.writeLogEntry(applicationContext, "DRIVE", "ERROR", errorLog.toString())
        }
        return result
    }

    override fun onStopped() {
        super.onStopped()
        notificationManager.cancel(notificationId)
    }

    //region UPLOAD

    // Size in bytes of the last temporary copy, stored with the uploaded attachment.
    private var fileLength: Long = 0

    /**
     * Copies the content of [contentUri] to a temporary file named [fileName] and stores its size
     * in [fileLength].
     *
     * @return The temporary file, or null if it could not be created.
     */
    private fun copyUriToTempFile(contentResolver: ContentResolver, contentUri: Uri, fileName: String): java.io.File? {
        val tempFile: java.io.File?
        // Creates a temporary file to store the URI's content.
        fileLength = 0
        try {
            val tempDir = FileTools.getTempDir(applicationContext)
            val candidate = java.io.File(tempDir + fileName)
            val basePath = java.io.File(tempDir).canonicalPath
            if (!candidate.canonicalPath.startsWith(basePath + java.io.File.separator)) {
                throw IOException("Invalid temporary file name: $fileName")
            }
            tempFile = candidate
        } catch (e: IOException) {
            e.printStackTrace()
            errorLog.append(applicationContext.getString(R.string.drive_impossible_to_obtain_temp_file))
            Log.e("WorkerUploadAdjuntos", "Error al obtener el archivo temporal")
            return null
        }

        // Open a file descriptor to read the file content.
        try {
            contentResolver.openFileDescriptor(contentUri, "r").use { pfile ->
                val fd = pfile?.fileDescriptor
                FileInputStream(fd).use { fis ->
                    FileOutputStream(tempFile).use { outputStream ->
                        val buffer = ByteArray(4096)
                        var length: Int

                        // Writes the content of the URI to the temporary file.
                        while (fis.read(buffer).also { length = it } != -1) {
                            outputStream.write(buffer, 0, length)
                        }
                    }
                }
            }

            // Obtain the output file size.
            fileLength = tempFile.length()
        } catch (e: IOException) {
            e.printStackTrace()
            errorLog.append(applicationContext.getString(R.string.drive_impossible_to_obtain_temp_file))
            Log.e("WorkerUploadAdjuntos", "Error al obtener el archivo temporal")
            return null
        }

        return tempFile
    }

    /**
     * Uploads the file behind a content URI to Google Drive and returns the [DriveFile] of
     * the newly created file in the folder identified by [folderId]. If [folderId] is NULL, it will
     * try to create the full structure in [drivePath].
     *
     * @param contentUri Content URI of the file.
     * @param folderId Google Drive's folder ID.
     * @param drivePath Folder path in Google Drive, separated by "/".
     *
     * @return The newly created [DriveFile] from Google Drive listing the file's attributes,
     * or null if any error occurred.
     */
    private fun uploadUriToDrive(contentUri: Uri, folderId: String?, drivePath: String?): DriveFile? {
        val contentResolver = applicationContext.contentResolver
        try {
            contentResolver.takePersistableUriPermission(contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        val fileName = queryDisplayName(contentResolver, contentUri)
        val tempFile = copyUriToTempFile(contentResolver, contentUri, fileName) ?: return null

        // Creates the Drive's path to the file.
        var folder: GoogleFile? = null
        val pathParents: MutableList<String>
        if (folderId == null) {
            pathParents = mutableListOf("root")
            val path = drivePath!!.split("/").toTypedArray()

            // Create the whole path from the root directory to the file.
            for ((i, s) in path.withIndex()) {
                try {
                    val listQuery = driveService.files().list().setSpaces("drive").setFields("nextPageToken, files(id, name, mimeType, trashed, createdTime, size)")
                    // Escapes the folder name for the Drive query.
                    val queryName = s.replace("\\", "\\\\").replace("'", "\\'")
                    if (i == 0) {
                        listQuery.setQ("mimeType = 'application/vnd.google-apps.folder'" + " and name = '" + queryName + "'" + " and 'root' in parents")
                    } else {
                        listQuery.setQ("mimeType = 'application/vnd.google-apps.folder'" + " and name = '" + queryName + "'" + " and '" + folder!!.id + "' in parents")
                    }
                    val result = listQuery.execute()
                    val folderName = if (folder == null) null else folder!!.name
                    if (result.files.size <= 0) {
                        var newFolderTemplate = GoogleFile().setParents(pathParents)
                            .setMimeType("application/vnd.google-apps.folder")
                            .setName(s)
                        val newFolder = newFolderTemplate
                        folder = driveService.files().create(newFolder).execute()
                        if (folder != null) pathParents.apply {
                            clear()
                            add(folder!!.id)
                        } else {
                            errorLog.append(applicationContext.getString(R.string.drive_error_creating_folder))
                            LogReporter.logInfo("Worker", "ERROR CREAR CARPETA $s")
                            return null
                        }
                    } else {
                        folder = result.files[0]
                        pathParents.apply {
                            clear()
                            add(folder!!.id)
                        }

                        // Restores the existing folder from the trash.
                        try {
                            if (folder!!.trashed) {
                                val updatedMetadata = GoogleFile()
                                updatedMetadata.setTrashed(false)
                                driveService.files().update(folder!!.id, updatedMetadata).execute()
                            }
                        } catch (ex: Exception) {
                            errorLog.append(applicationContext.getString(R.string.drive_impossible_to_recover_from_trash))
                            ex.printStackTrace()
                        }
                    }
                    db.open()
                    if (folderName != null) when (folderName) {
                        "Ordenes" -> {
                            val servicioAutonum = inputData.getInt("servicioAutonum", 0)
                            val serv = db.getLimit(servicioAutonum).loadOrder(db)
                            if (serv.tag == null) {
                                serv.setId_uuid(folder!!.id)
                                db.updateWorkOrder(serv)
                            }
                        }

                        "Documentos" -> {
                            val ejercicio = inputData.getInt("ejercicio", 0)
                            val numero = inputData.getInt("numero", 0)
                            val tipo = inputData.getString("tipo")?.get(0) ?: '*'
                            val canal = inputData.getInt("canal", 0)
                            val doc = db.getFor(ejercicio, numero, canal, tipo)
                            if (doc.internalNote == null) {
                                doc.internalNote = folder!!.id
                                db.updateContext(doc)
                            }
                        }
                    }
                    db.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    folder = null
                    errorLog.append(applicationContext.getString(R.string.drive_error_creating_folder))
                    return null
                }
            }
        } else {
            pathParents = mutableListOf(folderId)
            folder = GoogleFile().setId(folderId)
        }
        if (folder != null && folder.id != null) {
            val fileMetaData = GoogleFile().setParents(pathParents)
                .setMimeType(null)
                .setName(fileName)
                .setWritersCanShare(true)
            try {
                val fis = FileInputStream(tempFile)
                val fileIS = BufferedInputStream(fis)
                val fileContent: com.google.api.client.http.AbstractInputStreamContent =
                    InputStreamContent(FileTools.getMimeType(tempFile!!.path), fileIS)
                val fileCreate = driveService.files().create(fileMetaData, fileContent)

                // Shows the upload progress and closes the file stream once the worker is stopped.
                val length = tempFile.length()
                fileCreate.mediaHttpUploader.setProgressListener { uploader ->
                    if (isStopped) fis.close()
                    val progress = uploader.numBytesUploaded * 100 / length
                    notificationBuilder.setProgress(100, progress.toInt(), false)
                    setForegroundAsync(buildForegroundInfo())
                }

                // Uploads the file contents to Google Drive.
                var uploadedFile = runBlocking { fileCreate.execute() } ?: return null
                val fileId = uploadedFile.id

                // Holds the attributes of the uploaded file.
                val driveFile = DriveFile().apply {
                    this.id = uploadedFile.id
                    name = uploadedFile.name
                    mimeType = uploadedFile.mimeType
                    uri = contentUri.toString()
                    parentId = folder.id
                }

                // Shares the newly created file with the signed-in account's domain.
                var perm: Permission? = null
                try {
                    val permission = Permission()
                        .setRole("reader")
                        .setType("domain")
                        .setDomain(GoogleSignIn.getLastSignedInAccount(applicationContext)?.email?.substringAfter('@'))
                    perm = driveService.permissions().create(fileId, permission).setFields("id").execute()
                } catch (ex: IOException) {
                    // Unable to share the attachment.
                }

                // Get the created file's links.
                if (perm != null) {
                    try {
                        val requestCreateFile = driveService.files().get(fileId).setFields("webContentLink,webViewLink")
                        uploadedFile = requestCreateFile.execute()
                    } catch (e: IOException) {
                        // Keeps the links returned by the upload.
                    }
                    driveFile.webViewLink = uploadedFile.webViewLink
                    driveFile.webContentLink = uploadedFile.webContentLink
                    LogReporter.logInfo("WorkerUploadAdjuntos", "URL CONTENT: ${driveFile.webContentLink}")
                    LogReporter.logInfo("WorkerUploadAdjuntos", "URL VIEW: ${driveFile.webViewLink}")
                }
                return driveFile
            } catch (ex: Exception) {
                errorLog.append(applicationContext.getString(R.string.drive_error_creating_drive_file))
                ex.printStackTrace()
            } finally {
                tempFile.delete()
            }
        }
        return null
    }

    /**
     * Gets a file's display name (per the supplied information from a Content URI) by querying
     * the operating system via the Content Resolver class. This information may differ from
     * the file's actual name.
     *
     * @param contentResolver Android's content resolver class.
     * @param contentUri The file's content URI.
     *
     * @return The file's display name, or blank if the name cannot be obtained.
     */
    private fun queryDisplayName(contentResolver: ContentResolver, contentUri: Uri): String {
        var displayName = ""
        try {
            // Queries all the columns of the URI.
            contentResolver.query(contentUri, null, null, null, null)
                .use { cursor ->

                    // Reads the display name from the first row.
                    if (cursor?.moveToFirst() == true) {
                        val columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                        displayName = cursor.getString(columnIndex)
                    }
                }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLog.append(applicationContext.getString(R.string.drive_impossible_to_obtain_file_name))
            Log.e("WorkerUploadAdjuntos", "Error al obtener el nombre del archivo")
        }
        return displayName
    }

    /**
     *  Generates notification for client attachments to enable an Activity intent for the file.
     *
     *  @param clienteId Client's ID.
     */
    private fun showClientNotification(clienteId: Int) {
        if (clienteId != 0) {
            val intentClientes = Intent(applicationContext, ActCliente::class.java)
            intentClientes.putExtra("request_desde", "WorkerUploadAdjuntos")
            intentClientes.putExtra("CLIENTE", clienteId)
            var pendingIntent: PendingIntent? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(applicationContext, 0, intentClientes, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                pendingIntent = PendingIntent.getActivity(applicationContext, 0, intentClientes, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            notificationBuilder.setContentIntent(pendingIntent)
            notificationManager.notify(notificationId, notificationBuilder.build())
        }
    }

    /**
     *  Generates notification for document detail attachments to enable an Activity intent for the file.
     */
    private fun showDocLineNotification(lineaAutonum: Int, articuloAutonum: Int,ejercicio:Int,numero:Int,canal:Int,tipo:Char) {
        val intentLinea = Intent(applicationContext, ActDocumentoLinea::class.java)
        // Parámetros que procesa ActDocumentoLinea:
        intentLinea.putExtra("accion", "documento_modificar_linea")
        intentLinea.putExtra("documento_ejercicio", ejercicio)
        intentLinea.putExtra("documento_numero", numero)
        intentLinea.putExtra("documento_canal", canal)
        intentLinea.putExtra("documento_tipo",  tipo)
        intentLinea.putExtra("articulo_autonum",articuloAutonum)
        intentLinea.putExtra("solo_stock",      false)
        intentLinea.putExtra("documento_linea", lineaAutonum)
        intentLinea.putExtra("requestCode",     304)
        var pendingIntent: PendingIntent? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(applicationContext, 0, intentLinea, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            pendingIntent = PendingIntent.getActivity(applicationContext, 0, intentLinea, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        notificationBuilder.setContentIntent(pendingIntent)
        notificationManager.notify(notificationId, notificationBuilder.build())

    }

    /**
     *  Generates notification for service attachments to enable an Activity intent for the file.
     */
    private fun showServiceNotification(servicioAutonum: Int) {

        val intentServicios = Intent(applicationContext, ActServicio::class.java)
        intentServicios.putExtra("servicio_accion",    "servicio_modificar")
        intentServicios.putExtra("servicio_autonum",  servicioAutonum)
        var pendingIntent: PendingIntent? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(applicationContext, 0, intentServicios, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            pendingIntent = PendingIntent.getActivity(applicationContext, 0, intentServicios, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        notificationBuilder.setContentIntent(pendingIntent)
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     *  Refresh notification to display progress quantity.
     */
    private fun refreshNotification(){
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Upload files to a client's attachment folder.
     *
     * @return Success, if no fatal error occurred during the upload, failure otherwise.
     */
    private fun uploadClientFiles(): ListenableWorker.Result {
        val drivePath = inputData.getString("drivePath")
        var folderId = inputData.getString("folderID")
        val uriStrings = inputData.getStringArray("URIS")
        val clienteAutonum = inputData.getInt("autonumCli", 0)
        val items = uriStrings?.size ?: 0
        var files = 0

        // Create a notification to show upload progress.
        showClientNotification(clienteAutonum)
        if (uriStrings != null && clienteAutonum != 0) {
            notificationBuilder.setContentTitle(applicationContext.getString(R.string.drive_subidos_de, files, items))
            refreshNotification()
            setProgressAsync(Data.Builder().putInt("item", files).putInt("total", items).build())

            // Uploads files to the client's attachment folder.
            for (s in uriStrings) {
                if (isStopped) return ListenableWorker.Result.failure()
                files += 1
                val fileUri = s.toUri()
                var fichero = uploadUriToDrive(fileUri, folderId, drivePath)
                var creado = false

                // On failure, retry creating the folder path from drivePath.
                if (fichero == null) {
                    fichero = uploadUriToDrive(fileUri, null, drivePath)
                    if (fichero != null) {
                        folderId = fichero.parentId
                        creado = true
                    }
                }
                if (fichero != null) {
                    db.open()
                    val cliente = db.findAccount(clienteAutonum)
                    if (creado || cliente.driveFolderId == null || cliente.driveFolderId != fichero.parentId) {
                        cliente.driveId = fichero.parentId
                        db.setClientDriveFolderId(cliente.autonum, fichero.parentId)
                    }
                    val fechaAltaCli = Calendar.getInstance()
                    val archivo = ClientAttachment(
                        0,
                        fichero.name,
                        fichero.mimeType,
                        fichero.uri,
                        fichero.id,
                        fichero.parentId,
                        fichero.webViewLink,
                        fichero.webContentLink,
                        0,
                        fechaAltaCli.timeInMillis,
                        1,
                        cliente.autonum,
                        fileLength,
                        null
                    )
                    val LocalId = db.insertClientFile(archivo)
                    db.insertNotes(fechaAltaCli, "ADJUNTO_DRIVE", fechaAltaCli, "N", LocalId.toString(), "CLIENTES")

                    // Once uploaded, report the progress.
                    notificationBuilder.setProgress(items, files, false)
                        .setContentTitle(applicationContext.getString(R.string.drive_subidos_de, files, items))
                    setForegroundAsync(buildForegroundInfo())
                    setProgressAsync(Data.Builder().putInt("item", files).putInt("total", items).build())
                    // The worker was stopped: removes the uploaded file.
                    if (isStopped) deleteRemoteAndLocal(fichero.id, LocalId.toInt())
                    db.close()
                } else LogReporter.logInfo("WorkerUploadAdjuntos", "Holder NULL")
            }
            return ListenableWorker.Result.success()
        }
        return ListenableWorker.Result.failure()
    }

    /**
     * Upload files to a document line's attachment folder.
     *
     * @return Success, if no fatal error occurred during the upload, failure otherwise.
     */
    private fun uploadDocLineFiles(): ListenableWorker.Result {
        val documentLine: Line?
        val drivePath  = inputData.getString("drivePath")
        val folderId   = inputData.getString("folderID")
        val lineaId       = inputData.getInt("lineaID", 0)
        val ejercicio  = inputData.getInt("ejercicio", 0)
        val numero     = inputData.getInt("numero", 0)
        val tipo       = inputData.getString("tipo")?.get(0) ?: '*'
        val canal      = inputData.getInt("canal", 0)
        val uriStrings = inputData.getStringArray("URIS")

        // Obtain the document's that contains the specified line.
        db.open()
        val doc = db.getFor(ejercicio, numero, canal, tipo)
        documentLine = doc?.createLine(db, lineaId, false)
        db.close()
        if (documentLine != null) {
            showDocLineNotification(lineaId, documentLine.subjectKey, ejercicio, numero,canal, tipo)
            if (uriStrings != null) {
                var files = 0
                val items = uriStrings.size

                // Uploads files to the document line's attachment folder.
                notificationBuilder.setContentTitle(applicationContext.getString(R.string.drive_subidos_de, files, items))
                refreshNotification()
                setProgressAsync(Data.Builder().putInt("item", files).putInt("total", items).build())
                for (s in uriStrings) {
                    if (isStopped) return ListenableWorker.Result.failure()
                    files += 1
                    val fileUri = s.toUri()
                    val uploadedFile = uploadUriToDrive(fileUri, folderId, drivePath)
                    if (uploadedFile != null) {
                        db.open()
                        if (documentLine.note2 == null || documentLine.note2 != uploadedFile.parentId) {
                            documentLine.setNote(uploadedFile.parentId)
                            db.setLineDriveFolderId(doc!!.year, doc.number, doc.series, doc.type, documentLine.count, uploadedFile.parentId, false)
                        }
                        val fechaAltaDatas = Calendar.getInstance()
                        val docSection = DocumentSection(
                            0,
                            doc!!.year,
                            doc.number,
                            doc.series,
                            doc.type,
                            documentLine.count,
                            uploadedFile.name,
                            uploadedFile.mimeType,
                            uploadedFile.uri,
                            uploadedFile.id,
                            uploadedFile.parentId,
                            uploadedFile.webViewLink,
                            uploadedFile.webContentLink,
                            0,
                            fechaAltaDatas.timeInMillis,
                            1,
                            fileLength,
                            null
                        )
                        val resultado = db.insertDocumentFile(docSection)

                        // Uploaded files count update.
                        notificationBuilder.setProgress(items, files, false)
                            .setContentTitle(applicationContext.getString(R.string.drive_subidos_de, files, items))
                        setForegroundAsync(buildForegroundInfo())
                        setProgressAsync(Data.Builder().putInt("item", files).putInt("total", items).build())
                        // The worker was stopped: removes the uploaded file.
                        if (isStopped) deleteRemoteAndLocal(uploadedFile.id, resultado.toInt())
                        db.close()
                    }
                }
            }
            return ListenableWorker.Result.success()
        }
        return ListenableWorker.Result.failure()
    }

    /**
     * Upload files to a service's attachment folder.
     *
     * @return Success, if no fatal error occurred during the upload, failure otherwise.
     */
    private fun uploadServiceFiles(): ListenableWorker.Result {
        val drivePath  = inputData.getString("drivePath")
        val folderId   = inputData.getString("folderID")
        val uriStrings = inputData.getStringArray("URIS")
        val servicioAutonum  = inputData.getInt("servicioAutonum", 0)
        val items   = uriStrings?.size ?: 0
        var files = 0

        // Create a notification to show upload progress.
        if (servicioAutonum != 0) showServiceNotification(servicioAutonum)
        if (uriStrings != null && servicioAutonum != 0) {
            notificationBuilder.setContentTitle(applicationContext.getString(R.string.drive_subidos_de, files, items))
            refreshNotification()
            setProgressAsync(Data.Builder().putInt("item", files).putInt("total", items).build())

            // Uploads files to the service's attachment folder.
            for (s in uriStrings) {
                if (isStopped) return ListenableWorker.Result.failure()
                files += 1
                val fileUri = s.toUri()
                val uploadedFile = uploadUriToDrive(fileUri, folderId, drivePath)
                if (uploadedFile != null) {
                    db.open()
                    val servicio = db.getLimit(servicioAutonum)
                    if (servicio.notes == null || servicio.notes != uploadedFile.parentId) {
                        servicio.setNotes(uploadedFile.parentId)
                        db.setServiceDriveFolderId(servicio.serviceId, uploadedFile.parentId)
                    }
                    val fechaAltaDatas = Calendar.getInstance()
                    val servicioAttach = ServiceAttachment(
                        0,
                        servicioAutonum,
                        servicio.orderId,
                        uploadedFile.name,
                        uploadedFile.mimeType,
                        s,
                        uploadedFile.id,
                        uploadedFile.parentId,
                        uploadedFile.webViewLink,
                        uploadedFile.webContentLink,
                        0,
                        fechaAltaDatas.timeInMillis,
                        1,
                        fileLength,
                        null
                    )
                    val attachmentId = db.insertServiceFile(servicioAttach)
                    db.close()

                    // Uploads count update.
                    notificationBuilder.setProgress(items, files, false)
                        .setContentTitle(applicationContext.getString(R.string.drive_subidos_de, files, items))
                    setForegroundAsync(buildForegroundInfo())
                    setProgressAsync(Data.Builder().putInt("item", files).putInt("total", items).build())
                    // The worker was stopped: removes the uploaded file.
                    if (isStopped) deleteRemoteAndLocal(uploadedFile.id, attachmentId.toInt())
                } else LogReporter.logInfo("WorkerUploadAdjuntos", "Holder NULL")
            }
            return ListenableWorker.Result.success()
        }
        return ListenableWorker.Result.failure()
    }

    /**
     * Gets the worker's foreground information to avoid being stopped abruptly by Android.
     */
    private fun buildForegroundInfo(): ForegroundInfo {
        val notification = notificationBuilder.build()
        return ForegroundInfo(notificationId, notification)
    }

    /**
     * Gets the worker's foreground information to avoid being stopped abruptly by Android.
     */
    @SuppressLint("RestrictedApi")
    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> {
        val future = SettableFuture.create<ForegroundInfo>()
        future.set(ForegroundInfo(notificationId,notificationBuilder.build()))
        return future
    }

    //endregion

    //region DOWNLOAD

    /**
     * Downloads the attachment file from Google Drive and save it as [filePath].
     *
     * @param adjunto The attachment element with the file's Google Drive URN.
     * @param filePath The full file path where to save it.
     *
     * @return True if the operation was carried out successfully, false otherwise.
     */
    private fun downloadAttachment(adjunto: AttachmentBase, filePath: String?): Boolean {
        val fileId = adjunto.driveId
        val fileAutonum = adjunto.autonum

        // Downloads the desired attachment and stores it at the given path.
        if (filePath != null && fileId != null && fileAutonum != 0 && !isStopped) {
            val output = java.io.File(filePath)
            try {
                FileOutputStream(output).use { outputStream ->
                    driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream)
                }
            } catch (ex: IOException) {
                errorLog.append(applicationContext.getString(R.string.drive_impossible_download))
                ex.printStackTrace()
                return false
            }

            // Download completed successfully.
            adjunto.localPath = FileProvider.getUriForFile(applicationContext, "es.brasalor.mobile.pathprovider", output).toString()
            db.open()
            db.saveAlarm(adjunto)
            db.close()
            return true
        }
        return false
    }

    /**
     * Downloads a client's attachment from Google Drive to the requested file path.
     *
     * @return Success, if the download finished, failure otherwise.
     */
    private fun downloadClientAttachment(): ListenableWorker.Result {
        var result = ListenableWorker.Result.success()
        val clienteAutonum = inputData.getInt("autonumCli", 0)
        val adjuntoId      = inputData.getInt("adjuntoID", 0)
        val filePath       = inputData.getString("filePath")

        // Create a notification to show download progress.
        showClientNotification(clienteAutonum)
        db.open()

        // Obtain the file's Google Drive ID from the client's attachments.
        val att = db.getClientAttachment(adjuntoId)
        setProgressAsync(Data.Builder().putString("nombre", att.name).build())

        // Downloads the desired attachment and stores it at the given path.
        if (!downloadAttachment(att, filePath)) result = ListenableWorker.Result.failure()
        db.close()
        return result
    }

    /**
     * Downloads a document line's attachment from Google Drive to the requested file path.
     *
     * @return Success, if the download finished or the line was not found, failure otherwise.
     */
    private fun downloadDocLineAttachment(): ListenableWorker.Result {
        var result = ListenableWorker.Result.success()
        val adjuntoId      = inputData.getInt("adjuntoID", 0)
        val filePath       = inputData.getString("filePath")
        val lineaAutonum   = inputData.getInt("lineaID", 0)
        val ejercicio  = inputData.getInt("ejercicio", 0)
        val numero     = inputData.getInt("numero", 0)
        val tipo       = inputData.getString("tipo")?.get(0) ?: '*'
        val canal      = inputData.getInt("canal", 0)

        // Obtain the document's that contains the specified line.
        db.open()
        val doc = db.getFor(ejercicio, numero, canal, tipo)
        var documentLine: Line? = null
        if (doc != null) documentLine = db.getRecordWith(ejercicio, numero, canal, tipo, lineaAutonum, false)

        if (documentLine != null) {
            // Create a notification to show download progress.
            showDocLineNotification(lineaAutonum, documentLine.subjectKey, ejercicio,numero,canal, tipo)
            val ds = db.getSummaryBy(ejercicio, canal, tipo, numero, lineaAutonum, adjuntoId)
            setProgressAsync(Data.Builder().putString("nombre", ds.name).build())

            // Downloads the desired attachment and stores it at the given path.
            if (!downloadAttachment(ds, filePath)) result = ListenableWorker.Result.failure()
        }
        db.close()
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent().setAction("actualizar_adjuntos"))
        return result
    }

    /**
     * Downloads a service's attachment from Google Drive to the requested file path.
     *
     * @return Success, if the download finished, failure otherwise.
     */
    private fun downloadServiceAttachment(): ListenableWorker.Result {
        var result = ListenableWorker.Result.success()
        val servicioAutonum = inputData.getInt("servicioAutonum", 0)
        val adjuntoId             = inputData.getInt("adjuntoID", 0)
        val filePath              = inputData.getString("filePath")

        // Create a notification to show download progress.
        if (servicioAutonum != 0) showServiceNotification(servicioAutonum)
        db.open()

        // Obtain the file's Google Drive ID from the service's attachments.
        val att = db.getEntryById(adjuntoId)
        setProgressAsync(Data.Builder().putString("nombre", att.name).build())

        // Downloads the desired attachment and stores it at the given path.
        if (!downloadAttachment(att, filePath)) result = ListenableWorker.Result.failure()
        db.close()
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent().apply { action = "actualizar_adjuntos" })
        return result
    }

    //endregion

    //region REMOVE

    /**
     * Deletes the file [driveId] from Google Drive and its local record [fileAutonum].
     *
     * @param driveId Google Drive's ID for the file.
     * @param fileAutonum Local database's ID for the file.
     *
     * @return True if the operation was successful, false otherwise.
     */
    private fun deleteRemoteAndLocal(driveId: String?, fileAutonum: Int): Boolean {

        // If the file is identified, try to delete it.
        if (driveId != null || fileAutonum != 0) {
            try {
                if (driveId != null) {

                    // Delete the desired file from Google Drive.
                    driveService.files().delete(driveId).execute()
                    db.open()
                    db.dropEntry(fileAutonum)
                    db.close()
                } else if (fileAutonum != 0) {

                    // The file has no Google Drive ID; delete it only locally.
                    db.open()
                    db.dropEntry(fileAutonum)
                    db.close()
                }
            } catch (ex: IOException) {
                // File could not be deleted from Drive.
                if (ex !is GoogleJsonResponseException) {
                    LogReporter.writeLogEntry(applicationContext, "WorkerUploadAdjuntos", "ERROR", "Google Drive: $ex")
                    ex.printStackTrace()
                    return false
                }

                // Reads the error code of the server's response.
                val details = ex.details
                var errorCode = 0
                try {
                    errorCode = details.code
                    if (errorCode == 0 && details["code"] != null) {
                        errorCode = details["code"].toString().toInt()
                        errorLog.append(errorCode)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }

                // If the file does not exist anymore in Google Drive, delete it locally too.
                if (errorCode == 404) {
                    db.open()
                    db.dropEntry(fileAutonum)
                    db.close()
                    return true
                }
                ex.printStackTrace()
                return false
            }
        }
        return true
    }

    /**
     * Removes files from a client's attachment folder.
     *
     * @return Success, if no fatal error occurred during the removal, failure otherwise.
     */
    private fun deleteClientAttachments(): ListenableWorker.Result {
        var result = ListenableWorker.Result.success()
        val clienteAutonum = inputData.getInt("autonumCli", 0)

        // Create a notification to show the removal progress.
        showClientNotification(clienteAutonum)
        val items = inputData.getIntArray("adjuntosID")

        // Deletes the desired attachment from client's attachments folder.
        if (items != null) for (item in items) {
            if (isStopped) return result
            // Obtain the file's Google Drive ID from the client's attachments.
            db.open()
            val att = db.getClientAttachment(item)
            db.close()
            setProgressAsync(Data.Builder().putString("nombre", att.name).build())
            notificationBuilder.setContentTitle(applicationContext.getString(R.string.drive_action_eliminar, att.name))
            refreshNotification()

            // Deletes the attachment from Google Drive and the local database.
            if (!deleteRemoteAndLocal(att.driveId, att.autonum)) result = ListenableWorker.Result.failure()
        }
        return result
    }

    /**
     *  Deletes files from a document line's attachment folder.
     *
     *  @return Success, if the elimination could be carried out without errors, failure otherwise.
     */
    private fun deleteDocLineAttachment(): ListenableWorker.Result {
        var result = ListenableWorker.Result.success()
        val adjuntoId     = inputData.getInt("adjuntoID", 0)
        val lineaAutonum   = inputData.getInt("lineaID", 0)
        val ejercicio = inputData.getInt("ejercicio", 0)
        val numero     = inputData.getInt("numero", 0)
        val tipo      = inputData.getString("tipo")?.get(0) ?: '*'
        val canal      = inputData.getInt("canal", 0)

        // Obtain the document's that contains the specified line.
        db.open()
        val doc = db.getFor(ejercicio, numero, canal, tipo)
        val ds: AttachmentBase
        if (doc != null) {
            val lin = db.getRecordWith(ejercicio, numero, canal, tipo, lineaAutonum, false)
            if (lin != null) {
                showDocLineNotification(lineaAutonum, lin.subjectKey, ejercicio, numero, canal, tipo)
                ds = db.getSummaryBy(ejercicio, canal, tipo, numero, lineaAutonum, adjuntoId)
                setProgressAsync(Data.Builder().putString("nombre", ds.name).build())
                notificationBuilder.setContentTitle(applicationContext.getString(R.string.drive_action_eliminar,ds.name))
                refreshNotification()
                if (!deleteRemoteAndLocal(ds.driveId, ds.autonum)) result = ListenableWorker.Result.failure()
            } else {
                refreshNotification()
                ds = db.getSummaryBy(ejercicio, canal, tipo, numero, lineaAutonum, adjuntoId)
                setProgressAsync(Data.Builder().putString("nombre", ds.name).build())
                notificationBuilder.setContentTitle(applicationContext.getString(R.string.drive_action_eliminar,ds.name))
                refreshNotification()
                if (!deleteRemoteAndLocal(ds.driveId, ds.autonum)) result = ListenableWorker.Result.failure()
            }
        } else {
            refreshNotification()
            ds = db.getSummaryBy(ejercicio, canal, tipo, numero, lineaAutonum, adjuntoId)
            setProgressAsync(Data.Builder().putString("nombre", ds.name).build())
            notificationBuilder.setContentTitle(applicationContext.getString(R.string.drive_action_eliminar,ds.name))
            refreshNotification()
            if (!deleteRemoteAndLocal(ds.driveId, ds.autonum)) result = ListenableWorker.Result.failure()
        }
        if (result == ListenableWorker.Result.success()) db.removeOne(adjuntoId)
        db.close()
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent().apply { action = "actualizar_adjuntos" })

        return result
    }

    /**
     * Removes files from a service's attachment folder.
     *
     * @return Success, if no fatal error occurred during the removal, failure otherwise.
     */
    private fun deleteServiceAttachment(): ListenableWorker.Result {
        var result = ListenableWorker.Result.success()
        val servicioAutonum = inputData.getInt("servicioAutonum", 0)

        // Create a notification to show the removal progress.
        if (servicioAutonum != 0) showServiceNotification(servicioAutonum)
        val itemID = inputData.getInt("adjuntoID", 0)

        // Deletes the desired attachment from service's attachments folder.
        db.open()
        val ss = db.getEntryById(itemID)
        db.close()
        setProgressAsync(Data.Builder().putString("nombre", ss.name).build())
        notificationBuilder.setContentTitle(applicationContext.getString(R.string.drive_action_eliminar,ss.name))
        refreshNotification()
        if (!deleteRemoteAndLocal(ss.driveId, ss.autonum)) result = ListenableWorker.Result.failure()
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent().apply { action = "actualizar_adjuntos" })
        return result
    }

    /**
     * Deletes a document line's folder from Google Drive, if the user requests it.
     *
     * @return Success, if no fatal error occurred during the removal, failure otherwise.
     */
    private fun deleteLineFolder(): ListenableWorker.Result {

        // Obtain the folder's Google Drive ID.
        val data = inputData
        val folderId = data.getString("folderID")

        // Deletes the line folder from Google Drive.
        return try {
            folderId?.let { driveService.files().delete(it).execute() }
            ListenableWorker.Result.success()
        } catch (ex: IOException) {
            val outputData = Data.Builder().putString("FAILURE", ex.toString()).build()
            ListenableWorker.Result.failure(outputData)
        }
    }

    /**
     * Deletes a document's folder from Google Drive, if the user requests it.
     *
     * @return Success, if no fatal error occurred during the removal, failure otherwise.
     */
    private fun deleteDocFolder(): ListenableWorker.Result {

        // If the user stops the worker, handle it as a failure.
        if (isStopped) return ListenableWorker.Result.failure()
        // Obtain the folder's name.
        val data = inputData
        val folderName = data.getString("folderName")

        // Deletes the document folder from Google Drive.
        return try {
            folderName?.let { name ->
                if (!isStopped) {
                    // Escapes the folder name for the Drive query.
                    val queryName = name.replace("\\", "\\\\").replace("'", "\\'")
                    val pathQuery = "name = 'DOC$queryName' "
                    val result = driveService.files().list().setQ(pathQuery).setSpaces("drive").execute()
                    if (result.files.size > 0 && !isStopped) {
                        driveService.files().delete(result.files[0].id).execute()
                    } else LogReporter.logInfo("ELIMINAR CARPETA PADRE", "NO ENCONTRADA")
                }
            }
            ListenableWorker.Result.success()
        } catch (ex: IOException) {
            val outputData = Data.Builder().putString("FAILURE", ex.toString()).build()
            LogReporter.logInfo("ELIMINAR CARPETA PADRE", "ERROR")
            ListenableWorker.Result.failure(outputData)
        }
    }

    //endregion

    companion object

}
