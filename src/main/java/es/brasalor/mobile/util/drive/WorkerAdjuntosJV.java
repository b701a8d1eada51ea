/*
 * Runs one Google Drive action per WorkManager run, chosen by the "accion" input key: uploading
 * content URIs as client attachments, downloading a stored attachment to a file path, or deleting
 * attachments and Drive folders. Each action reads its own keys from the input Data and opens and
 * closes the local database around its lookups. Progress goes out through setProgressAsync as the
 * current file name or as item counts. Problems are appended to a shared error buffer, which
 * doWork publishes and logs after the action returns. One notification, whose builder each action
 * changes, shows progress and opens the related client, service or document-line screen when
 * tapped.
 */
package es.brasalor.mobile.util.drive;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.common.util.concurrent.ListenableFuture;

import app.clients.Client;
import app.clients.ClientAttachment;
import app.database.DatabaseFacade;
import app.document.DocumentLine;
import app.document.Document;
import app.drive.DriveFile;
import app.drive.DriveRepository;
import app.jobs.Order;
import app.log.LogReporter;
import app.document.model.AttachmentBase;
import app.document.model.ArticleLine;
import app.util.FileTools;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActCliente;
import es.brasalor.mobile.features.docs.ui.ActDocumentoLinea;
import es.brasalor.mobile.features.work.ui.ActServicio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * WorkManager creates one instance per run, so the builder, error buffer and temp-file size below
 * describe only the current run.
 */
public class WorkerAdjuntosJV extends Worker {

    private final DatabaseFacade database;
    private final Drive driveService;
    private final NotificationCompat.Builder notificationBuilder;
    private final NotificationManager notificationManager;
    /**
     * The foreground info, every notify call and the cancel in finalize all use this id, so they
     * all update the same notification.
     */
    private final int notificationId = 6009;

    /**
     * Text appended by helpers during the run; if it is non-empty, doWork reports it even when the
     * action's result is success.
     */
    private final StringBuilder errors = new StringBuilder();
    /**
     * Set by copyToTempFile and read by uploadFiles for the attachment record; it is reset to 0 at
     * the start of each copy, so a failed copy leaves 0.
     */
    private long tempFileSize = 0;

    public WorkerAdjuntosJV(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.database = DatabaseFacade.getInstance(context);
        // A single Drive client built from the last signed-in account serves every request this
        // worker makes.
        this.driveService = DriveRepository.createDriveService(context, GoogleSignIn.getLastSignedInAccount(context), context.getString(R.string.app_name));

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification starts indeterminate and ongoing; only uploadFiles later switches it to
        // determinate item-count progress.
        notificationBuilder = new NotificationCompat.Builder(context, "qmb_drive");
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(context.getString(R.string.drive_action))
                .setSmallIcon(R.drawable.ic_stat_sincronizacion)
                .setProgress(100, 0, true)
                .setOngoing(true);
    }

    @NonNull
    @Override
    @SuppressLint("RestrictedApi")
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Returns an already completed future built from the builder's state at the moment
        // WorkManager asks for it.
        SettableFuture<ForegroundInfo> future = SettableFuture.create();
        future.set(new ForegroundInfo(notificationId, notificationBuilder.build()));
        return future;
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the ongoing notification when the worker object is finalized.
        notificationManager.cancel(notificationId);
        super.finalize();
    }

    @NonNull
    @Override
    public Result doWork() {
        // Failure is the default, so a missing or unrecognised action returns failure; an
        // unrecognised action adds no error text.
        Result result = Result.failure();
        Data datos_entrada = getInputData();
        String tipoAccion = datos_entrada.getString("accion");

        if (tipoAccion != null) {
            switch (tipoAccion) {
                case "subir_archivos" -> result = uploadFiles();
                case "eliminar_carpeta_lin" -> result = deleteLineFolder();
                case "eliminar_carpeta_doc" -> result = deleteDocFolder();
                case "eliminar_archivo" -> result = deleteAttachments();
                case "descargar_archivo_doc_linea" -> result = downloadDocLineAttachment();
                case "descargar_archivo_servicio" -> result = downloadServiceAttachment();
                case "eliminar_archivo_doc_linea" -> result = deleteDocLineAttachment();
                case "eliminar_archivo_servicio" -> result = deleteServiceAttachment();
                case "descargar_archivo" -> result = downloadAttachment();
            }    
        } else {
            errors.append(getApplicationContext().getString(R.string.drive_no_action));
        }

        // The check runs after any action, so errors collected during a successful run (for
        // example a failed trash recovery) are still published and logged.
        if (!errors.toString().isEmpty()) {
            Data datosSalida = new Data.Builder().putString("ERROR", errors.toString()).build();
            setProgressAsync(datosSalida);
            LogReporter.writeLogEntry(getApplicationContext(), "DRIVE", "ERROR", errors.toString());
        }

        return result;
    }

    /**
     * Downloads a client attachment, found by "adjuntoID", into "filePath". The result is failure
     * whenever downloadToFile returns false, which includes a missing path, no Drive id, a zero
     * autonum or a stop request.
     */
    private Result downloadAttachment() {
        Data datos_entrada = getInputData();
        Result result = Result.success();
        int idAdjunto = datos_entrada.getInt("adjuntoID", 0);
        int autonumCli = datos_entrada.getInt("autonumCli", 0);
        String rutaEntrada = datos_entrada.getString("filePath");
        if(autonumCli != 0) {
            showClientNotification(autonumCli);
        }

        database.open();
        AttachmentBase holder = database.getClientAttachment(idAdjunto);
        // The name is published before the download starts, so observers can show which file is in
        // progress.
        setProgressAsync(new Data.Builder().putString("nombre", holder.getName()).build());

        if (!downloadToFile(holder, rutaEntrada)) {
            result = Result.failure();
        }
        database.close();
        return result;
    }

    /**
     * The document is looked up by ejercicio, numero, canal and tipo. If the document or its line
     * is missing, nothing is downloaded and the result stays success.
     */
    private Result downloadDocLineAttachment() {
        Data datos_entrada = getInputData();
        Result result = Result.success();
        int idAdjunto = datos_entrada.getInt("adjuntoID", 0);
        String rutaEntrada = datos_entrada.getString("filePath");
        int idLinea = datos_entrada.getInt("lineaID", 0);
        int ejercicio = datos_entrada.getInt("ejercicio", 0);
        int numero = datos_entrada.getInt("numero", 0);
        // The first character of "tipo" is used, or '*' when the key is absent; the same rule
        // recurs in deleteDocLineAttachment and uploadFile.
        char tipo;
        if (datos_entrada.getString("tipo") != null) {
            tipo = datos_entrada.getString("tipo").charAt(0);
        } else {
            tipo = '*';
        }
        int canal = datos_entrada.getInt("canal", 0);

        database.open();
        Document doc = database.getFor(ejercicio, numero, canal, tipo);
        if(doc != null) {
            DocumentLine linea = database.getRecordWith(ejercicio, numero, canal, tipo, idLinea, false);
            if (linea != null) {
                // The line's getItems value is passed as the article number in the notification's
                // tap intent.
                showDocLineNotification(idLinea, linea.getItems(), ejercicio, numero, canal, tipo);

                AttachmentBase holder = database.getSummaryBy(ejercicio, canal, tipo, numero, idLinea, idAdjunto);
                setProgressAsync(new Data.Builder().putString("nombre", holder.getName()).build());
                if (!downloadToFile(holder, rutaEntrada)) {
                    result = Result.failure();
                }
            }
        }
        database.close();
        // The "actualizar_adjuntos" broadcast is sent whatever the outcome, so listeners refresh
        // even after a failure.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction("actualizar_adjuntos"));
        return result;
    }

    /**
     * Same flow as downloadAttachment, but the attachment comes from getEntryById and the tap
     * intent opens the service screen.
     */
    private Result downloadServiceAttachment() {
        Data datos_entrada = getInputData();
        Result result = Result.success();
        int idServicio = datos_entrada.getInt("servicioAutonum", 0);
        int idAdjunto = datos_entrada.getInt("adjuntoID", 0);
        String rutaEntrada = datos_entrada.getString("filePath");
        if(idServicio != 0) {
            showServiceNotification(idServicio);
        }

        database.open();
        AttachmentBase holder = database.getEntryById(idAdjunto);
        setProgressAsync(new Data.Builder().putString("nombre", holder.getName()).build());

        if (!downloadToFile(holder, rutaEntrada)) {
            result = Result.failure();
        }
        database.close();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction("actualizar_adjuntos"));
        return result;
    }

    /**
     * Deletes each id in "adjuntosID" remotely and locally. A failed item marks the result as
     * failure but does not end the loop; a stop request ends it, and deletions already done are
     * kept.
     */
    private Result deleteAttachments() {
        AttachmentBase holder = null;
        Data datos_entrada = getInputData();
        Result result = Result.success();
        // The "autonumCli" value only chooses the client screen for the tap intent.
        int idServicio = datos_entrada.getInt("autonumCli", 0);
        if(idServicio != 0) {
            showClientNotification(idServicio);
        }

        int[] idAdjuntos = datos_entrada.getIntArray("adjuntosID");

        // Si tenemos adjuntos, los eliminamos
        if (idAdjuntos != null && idAdjuntos.length > 0) {
            for (int idAdjunto : idAdjuntos) {
                if (isStopped()) break;
                // The database is closed again before deleteRemoteAndLocal, because that method
                // opens and closes it itself.
                database.open();
                holder = database.getClientAttachment(idAdjunto);
                database.close();
                setProgressAsync(new Data.Builder().putString("nombre", holder.getName()).build());
                // The title is rebuilt with each file's name and re-posted, so the notification
                // names the file being deleted.
                notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.drive_action_eliminar, holder.getName()));
                notificationManager.notify(notificationId, notificationBuilder.build());
                if (!deleteRemoteAndLocal(holder.getDriveId(), holder.getAutonum())) {
                    result = Result.failure();
                }
            }
        }

        return result;
    }

    /**
     * Searches Drive for an item named "DOC" plus folderName and deletes the first match. The
     * query does not filter by type or parent, so any item with that exact name can match.
     */
    private Result deleteDocFolder() {
        if (isStopped()) {
            return Result.failure();
        }
        Data datos_entrada = getInputData();
        Result result = Result.success();
        String folderName = datos_entrada.getString("folderName");
        try {
            if(folderName != null) {
                // Buscamos la carpeta del documento y la borramos
                if (!isStopped()) {
                    Drive.Files.List request = driveService.files().list()
                            .setQ("name = 'DOC" + folderName.replace("\\", "\\\\").replace("'", "\\'") + "' ")
                            .setSpaces("drive");

                    FileList files = request.execute();
                    // When nothing is found, or a stop arrives after the search, this is only
                    // logged and the result stays success.
                    if (!(files.getFiles().size() > 0 && !isStopped())) {
                        LogReporter.logInfo("ELIMINAR CARPETA PADRE", "NO ENCONTRADA");
                    } else {
                        driveService.files().delete(files.getFiles().get(0).getId()).execute();
                    }
                }
            }
        } catch (IOException ex) {
          // A request error returns failure with the exception text under "FAILURE", instead of
          // using the shared error buffer.
          Data datosSalida = new Data.Builder().putString("FAILURE",ex.toString()).build();
            LogReporter.logInfo("ELIMINAR CARPETA PADRE", "ERROR");
          result = Result.failure(datosSalida);
        }
        return result;
    }

    /**
     * Deletes a Drive item by the id in "folderID"; a missing id is a no-op that returns success.
     */
    private Result deleteLineFolder() {
        Data datos_entrada = getInputData();
        Result result = Result.success();
        String folderId = datos_entrada.getString("folderID");
        try {
            if(folderId != null) driveService.files().delete(folderId).execute();
        } catch (IOException ex) {
            Data datosSalida = new Data.Builder().putString("FAILURE",ex.toString()).build();
            result = Result.failure(datosSalida);
        }
        return result;
    }

    /**
     * Deletes one service attachment, found by "adjuntoID", in Drive and locally, then broadcasts
     * the refresh whatever the result.
     */
    private Result deleteServiceAttachment() {
        Data datosEntrada = getInputData();
        Result result = Result.success();
        int idServicio = datosEntrada.getInt("servicioAutonum", 0);

        if(idServicio != 0) {
            showServiceNotification(idServicio);
        }
        int idAdjunto = datosEntrada.getInt("adjuntoID", 0);
        database.open();
        AttachmentBase holder = database.getEntryById(idAdjunto);
        database.close();
        setProgressAsync(new Data.Builder().putString("nombre", holder.getName()).build());
        notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.drive_action_eliminar, holder.getName()));
        notificationManager.notify(notificationId, notificationBuilder.build());

        if (!deleteRemoteAndLocal(holder.getDriveId(), holder.getAutonum())) {
            result = Result.failure();
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction("actualizar_adjuntos"));
        return result;
    }

    /**
     * All three branches find the attachment with the same getSummaryBy key and delete it the same
     * way. They differ only in the notification: a found line gets a tap intent to its edit
     * screen; otherwise the current notification is simply re-posted.
     */
    private Result deleteDocLineAttachment() {
        Result result = Result.success();

        Data datos_entrada = getInputData();
        int idAdjunto = datos_entrada.getInt("adjuntoID", 0);
        int idLinea = datos_entrada.getInt("lineaID", 0);
        int ejercicio = datos_entrada.getInt("ejercicio", 0);
        int numero = datos_entrada.getInt("numero", 0);
        char tipo;
        if (datos_entrada.getString("tipo") != null) {
            tipo = datos_entrada.getString("tipo").charAt(0);
        } else {
            tipo = '*';
        }
        int canal = datos_entrada.getInt("canal", 0);

        database.open();
        Document doc = database.getFor(ejercicio, numero, canal, tipo);
        if(doc != null) {
            ArticleLine linea = database.getRecordWith(ejercicio, numero, canal, tipo, idLinea, false);
            if (linea != null) {
                // Here the line's getSubjectId is passed as the article number, unlike
                // downloadDocLineAttachment, which passes getItems.
                showDocLineNotification(idLinea, linea.getSubjectId(), ejercicio, numero, canal, tipo);

                AttachmentBase holder = database.getSummaryBy(ejercicio, canal, tipo, numero, idLinea, idAdjunto);
                setProgressAsync(new Data.Builder().putString("nombre", holder.getName()).build());
                notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.drive_action_eliminar, holder.getName()));
                notificationManager.notify(notificationId, notificationBuilder.build());
                if (!deleteRemoteAndLocal(holder.getDriveId(), holder.getAutonum())) {
                    result = Result.failure();
                }
            }else{
                refreshNotification();
                AttachmentBase holder = database.getSummaryBy(ejercicio, canal, tipo, numero, idLinea, idAdjunto);
                setProgressAsync(new Data.Builder().putString("nombre", holder.getName()).build());
                notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.drive_action_eliminar, holder.getName()));
                notificationManager.notify(notificationId, notificationBuilder.build());
                if (!deleteRemoteAndLocal(holder.getDriveId(), holder.getAutonum())) {
                    result = Result.failure();
                }
            }
        }else{
            refreshNotification();
            AttachmentBase holder = database.getSummaryBy(ejercicio, canal, tipo, numero, idLinea, idAdjunto);
            setProgressAsync(new Data.Builder().putString("nombre", holder.getName()).build());
            notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.drive_action_eliminar, holder.getName()));
            notificationManager.notify(notificationId, notificationBuilder.build());
            if (!deleteRemoteAndLocal(holder.getDriveId(), holder.getAutonum())) {
                result = Result.failure();
            }
        }
        // Only after a successful delete is the attachment row also removed by its id, while the
        // database opened above is still in use.
        if (!(result instanceof Result.Failure)) {
            database.removeAttachment(idAdjunto);
        }
        database.close();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction("actualizar_adjuntos"));
        return result;
    }

    /**
     * Deletes the Drive file and then the local row by autonum. With no Drive id only the local
     * row goes. With neither a Drive id nor an autonum nothing happens and the result is true. The
     * local row is removed only after the remote delete succeeds or returns 404.
     */
    private boolean deleteRemoteAndLocal(final String driveId, int autonum) {
        if (driveId != null || autonum != 0) {
            try {
                if (driveId != null) {
                    driveService.files().delete(driveId).execute();
                    database.open();
                    database.removeOne(autonum);
                    database.close();
                } else {
                    database.open();
                    database.removeOne(autonum);
                    database.close();
                }
            } catch (IOException e) {
                if (e instanceof GoogleJsonResponseException) {
                    // The status comes from the error details; if getCode gives 0, the raw "code"
                    // entry is parsed instead. Any exception while reading it returns false.
                    GoogleJsonError details = ((GoogleJsonResponseException) e).getDetails();
                    int code;
                    try {
                        code = details.getCode();
                        if (code == 0 && details.get("code") != null) {
                            code = Integer.parseInt(details.get("code").toString());
                            errors.append(code);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return false;
                    }

                    // 404: el archivo ya no existe en Drive, solo se elimina en local
                    if (code == 404) {
                        database.open();
                        database.removeOne(autonum);
                        database.close();
                        return true;
                    }
                    LogReporter.writeLogEntry(getApplicationContext(), "WorkerUploadAdjuntos", "ERROR", "Google Drive: " + e);
                    return false;
                } else {
                    LogReporter.writeLogEntry(getApplicationContext(), "WorkerUploadAdjuntos", "ERROR", "Google Drive: " + e);
                    e.printStackTrace();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Downloads the attachment's Drive content into rutaSalida. The call needs a path, a Drive id,
     * a non-zero autonum and a running worker; otherwise it returns false without adding error
     * text.
     */
    private boolean downloadToFile(AttachmentBase holder, String rutaSalida) {
        String drive_id = holder.getDriveId();
        int autonum = holder.getAutonum();

        if (rutaSalida != null && drive_id != null && autonum != 0 && !isStopped()) {
            File fileSalida = new File(rutaSalida);
            // try-with-resources closes the output stream even when the download throws; a failed
            // download leaves whatever was written so far in the file.
            try (FileOutputStream outputStream = new FileOutputStream(fileSalida)) {
                driveService.files().get(drive_id)
                        .executeMediaAndDownloadTo(outputStream);
            } catch (IOException e) {
                errors.append(getApplicationContext().getString(R.string.drive_impossible_download));
                e.printStackTrace();
                return false;
            }

            // The local path is set as a FileProvider content URI for the written file, and
            // saveAlarm is then called with the holder's id.
            holder.setLocalPath(FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", fileSalida).toString());
            database.open();
            database.saveAlarm(holder.getId());
            database.close();
            return true;
        }
        return false;
    }

    // Cierra el stream de la subida si el trabajo se ha detenido
    private void closeStreamIfStopped(FileInputStream fileStream, MediaHttpUploader uploadProgress) throws IOException {
        if (isStopped()) { fileStream.close();  }
    }

    /**
     * Snapshots the builder's current title and progress into foreground info under the shared id.
     */
    private ForegroundInfo createForegroundInfo() {
        Notification notification = notificationBuilder.build();
        return new ForegroundInfo(notificationId, notification);
    }

    /**
     * Returns the DISPLAY_NAME column of the first row; it returns an empty string when the cursor
     * is null or empty, or when the query throws, and only the thrown case adds error text.
     */
    private String queryDisplayName(ContentResolver contentResolver, Uri uri) {
        String name = "";
        try (Cursor returnCursor = contentResolver.query(uri, null, null, null, null)) {
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int index = returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                name = returnCursor.getString(index);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errors.append(getApplicationContext().getString(R.string.drive_impossible_to_obtain_file_name));
            Log.e("WorkerUploadAdjuntos", "Error al obtener el nombre del archivo");
        }

        return name;
    }

    /**
     * Copies the URI's content into the app temp dir and returns the copy, or null on an
     * IOException, after deleting any partial file.
     */
    private File copyToTempFile(ContentResolver contentResolver, Uri uri, String displayName) {

        File file = null;
        tempFileSize = 0;
        try {
            // Only the last path segment is kept, so "a/b/c.pdf" becomes "c.pdf"; "." and ".." are
            // rejected so the target cannot be the temp dir itself or its parent.
            String fileName = new File(displayName).getName();
            if (fileName.equals(".") || fileName.equals("..")) {
                throw new IOException("Nombre de archivo no valido: " + displayName);
            }
            // The name is appended directly to the temp-dir string, so two uploads with the same
            // display name reuse the same temp path.
            file = new File(FileTools.getTempDir(getApplicationContext()) + fileName);
            try (ParcelFileDescriptor pfd = Objects.requireNonNull(contentResolver.openFileDescriptor(uri, "r"));
                 FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor());
                 OutputStream output = new FileOutputStream(file)) {
                int read;
                // The copy runs in 4096-byte chunks until read returns -1, with all three
                // resources closed by try-with-resources.
                byte[] bytes = new byte[4096];
                while ((read = inputStream.read(bytes)) != -1) {
                    output.write(bytes, 0, read);
                }
            }
            // The size is taken only after the copy completes, so it reflects the bytes actually
            // written.
            tempFileSize = file.length();

        } catch (IOException e) {
            e.printStackTrace();
            if (file != null) {
                file.delete();
            }
            file = null;
            errors.append(getApplicationContext().getString(R.string.drive_impossible_to_obtain_temp_file));
            Log.e("WorkerUploadAdjuntos", "Error al obtener el archivo temporal");
        }
        return file;
    }

    /**
     * Uploads one URI and returns a DriveFile, or null on failure. With parentId the file goes
     * straight into that folder. Without it, each segment of drivePath is found or created under
     * the previous one, starting at root. The returned webViewLink field holds the id of the
     * folder the file went into, and thumbnailLink holds the source URI.
     */
    private DriveFile uploadFile(Uri uri, String parentId, final String drivePath) {
        Context context = getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        try {
            // Asks to keep read access to the URI after this run; an exception, for example when
            // the grant was not persistable, is ignored.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }catch (Exception ex){ex.printStackTrace();}

        String displayName = queryDisplayName(contentResolver, uri);
        File file = this.copyToTempFile(contentResolver, uri, displayName);

        // Holds the id of the deepest folder resolved so far, starting at "root"; it becomes the
        // parent of the next created folder and finally of the uploaded file.
        List<String> partiallyCreatedFolderId = null;
        com.google.api.services.drive.model.File targetFolder = null;
        if (parentId == null) {
            partiallyCreatedFolderId = Collections.singletonList("root");
            // For a path "A/Ordenes/X", the third pass sees folderCreating equal to "Ordenes", so
            // X's folder id can be stored on the service record.
            String[] folders = drivePath.split("/");

            for (int i = 0; i < folders.length; ++i) {
                String folderName = folders[i];
                String queryName = folderName.replace("\\", "\\\\").replace("'", "\\'");
                String folderCreating = null;

                try {
                    Drive.Files.List request = driveService.files().list()
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name, mimeType, trashed, createdTime, size)");

                    // The first segment is searched under root; each later segment is searched
                    // under the folder found or created in the previous pass.
                    if (i == 0) {
                        request.setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + queryName + "' and 'root' in parents");
                    } else {
                        request.setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + queryName + "' and '" + targetFolder.getId() + "' in parents");
                    }

                    FileList files = request.execute();

                    // The previous level's name is captured before targetFolder is replaced, so
                    // the switch below acts on the child of a folder named "Ordenes" or
                    // "Documentos".
                    if (targetFolder != null)
                        folderCreating = targetFolder.getName();
                    
                    if (files.getFiles().size() > 0) {
                        // When several folders share the name, the first one returned is used.
                        targetFolder = files.getFiles().get(0);
                        partiallyCreatedFolderId = Collections.singletonList(targetFolder.getId());

                        // Si la carpeta existente esta en la papelera, se recupera
                        try{
                            // A matching folder in the trash is restored before use; a failed
                            // restore only adds error text, and the walk continues with that
                            // folder.
                            if(targetFolder.getTrashed()){
                                com.google.api.services.drive.model.File fileUpdate = new com.google.api.services.drive.model.File();
                                fileUpdate.setTrashed(false);
                                driveService.files().update(targetFolder.getId(),fileUpdate).execute();
                            }
                        }catch (Exception ex){
                            errors.append(getApplicationContext().getString(R.string.drive_impossible_to_recover_from_trash));
                            ex.printStackTrace();
                        }
                    } else {
                        com.google.api.services.drive.model.File directory = new com.google.api.services.drive.model.File()
                                .setParents(partiallyCreatedFolderId)
                                .setMimeType("application/vnd.google-apps.folder")
                                .setName(folderName);

                        targetFolder = driveService.files().create(directory).execute();
                        
                        if (targetFolder != null) {
                            partiallyCreatedFolderId = Collections.singletonList(targetFolder.getId());
                        } else {
                            // On a null create response the walk stops with targetFolder null, so
                            // no upload is attempted and the method returns null.
                            targetFolder = null;
                            errors.append(getApplicationContext().getString(R.string.drive_error_creating_folder));
                            LogReporter.logInfo("Worker","ERROR CREAR CARPETA " + folderName);
                            break;
                        }
                    }

                    // Se guarda en base de datos el id de la carpeta creada dentro de "Ordenes" o "Documentos"
                    database.open();
                    // The id is stored only when the service tag or the document's internal note
                    // is still null, so the first folder recorded is kept on later uploads.
                    if (folderCreating != null) {
                        switch (folderCreating) {
                            case "Ordenes":
                                int autonumServicio = getInputData().getInt("servicioAutonum", 0);
                                Order servicio = database.getLimit(autonumServicio).resolveSection(database);
                                if (servicio.getTag() == null) {
                                    servicio.setTag(targetFolder.getId());
                                    database.updateWorkOrder(servicio);
                                }
                                break;
                            case "Documentos":
                                Data datosEntrada = getInputData();
                                int ejercicio = datosEntrada.getInt("ejercicio", 0);
                                int numero = datosEntrada.getInt("numero", 0);
                                char tipo;
                                if (datosEntrada.getString("tipo") != null) {
                                    tipo = datosEntrada.getString("tipo").charAt(0);
                                } else {
                                    tipo = '*';
                                }
                                int canal = datosEntrada.getInt("canal", 0);

                                Document documento = database.getFor(ejercicio, numero, canal, tipo);
                                if (documento.getInternalNote() == null) {
                                    documento.setInternalNote(targetFolder.getId());
                                    database.updateContext(documento);
                                }
                                break;
                        }
                        
                    }
                    // The database is opened and closed on every pass, even when the previous
                    // level's name matches neither case.
                    database.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    // Any request error during the walk abandons it; a null targetFolder skips the
                    // upload below, and null is returned.
                    targetFolder = null;
                    break;
                }
            }
        } else {
            partiallyCreatedFolderId = Collections.singletonList(parentId);
            targetFolder = new com.google.api.services.drive.model.File();
            targetFolder.setId(parentId);
        }

        DriveFile driveFile = null;
        if (targetFolder != null && targetFolder.getId() != null) {

            // A null MIME type leaves the type to the uploaded content; writers of the file are
            // allowed to share it.
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                    .setParents(partiallyCreatedFolderId).setMimeType(null)
                    .setName(displayName).setWritersCanShare(Boolean.TRUE);

            try (FileInputStream fileStream = new FileInputStream(file)) {
                String mimeType = FileTools.getMimeType(file.getPath());

                InputStreamContent content = new InputStreamContent(mimeType, new BufferedInputStream(fileStream));

                AbstractGoogleClientRequest request = driveService.files().create(fileMetadata, content);
                // The listener runs on each upload progress event, so a stop request can end a
                // long upload before it finishes.
                request.getMediaHttpUploader().setProgressListener(progress -> closeStreamIfStopped(fileStream, progress));

                com.google.api.services.drive.model.File uploadFile = (com.google.api.services.drive.model.File) request.execute();
                if (uploadFile == null) {
                    // Returning here still runs the finally block, so the temp copy is deleted.
                    return null;
                }

                String drive_id = uploadFile.getId();

                driveFile = new DriveFile();
                driveFile.setId(uploadFile.getId());
                driveFile.setName(uploadFile.getName());
                driveFile.setDescription(uploadFile.getDescription());
                driveFile.setThumbnailLink(uri.toString());
                // The folder id travels in the webViewLink field; uploadFiles reads it back as the
                // client's folder id.
                driveFile.setWebViewLink(targetFolder.getId());


                Permission vPermission = new Permission().setType("domain").setDomain(GoogleSignIn.getLastSignedInAccount(getApplicationContext()).getEmail().replaceAll(".*@", "")).setRole("reader");
                Permission vResponsePermission = null;
                try {
                    // A permission failure is swallowed, and the file is returned without the link
                    // fields.
                    vResponsePermission = driveService.permissions().create(drive_id, vPermission).setFields("id").execute();
                } catch (IOException e) {
                    // Sin permiso del dominio el archivo se devuelve sin enlaces
                }

                if (vResponsePermission != null) {
                    try {
                        // Only the two link fields are fetched again; if that fails, the create
                        // response is kept.
                        uploadFile = driveService.files().get(drive_id).setFields("webContentLink,webViewLink").execute();
                    } catch (IOException e) {
                        // Se mantienen los datos de la subida
                    }

                    // The web view link goes into the mimeType field and the content link into
                    // iconLink; uploadFiles passes them on in those positions to ClientAttachment.
                    driveFile.setMimeType(uploadFile.getWebViewLink());
                    driveFile.setIconLink(uploadFile.getWebContentLink());

                    LogReporter.logInfo("WorkerUploadAdjuntos", "URL CONTENT: " + driveFile.getIconLink());
                    LogReporter.logInfo("WorkerUploadAdjuntos", "URL VIEW: " + driveFile.getMimeType());
                }
                return driveFile;
            } catch (Exception ex) {
                errors.append(getApplicationContext().getString(R.string.drive_error_creating_drive_file));
                ex.printStackTrace();
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }

        return null;
    }

    /**
     * Points the notification's tap at the document-line edit screen, using the document key and
     * line number as extras.
     */
    private void showDocLineNotification(int linea, int articulo_autonum, int ejercicio, int numero, int canal, char tipo) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, ActDocumentoLinea.class);
        intent.putExtra("accion", "documento_modificar_linea");
        intent.putExtra("documento_ejercicio", ejercicio);
        intent.putExtra("documento_numero", numero);
        intent.putExtra("documento_canal", canal);
        intent.putExtra("documento_tipo", tipo);
        intent.putExtra("articulo_autonum", articulo_autonum);
        intent.putExtra("solo_stock", false);
        intent.putExtra("documento_linea", linea);
        intent.putExtra("requestCode", 304);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is added from API 23 on. FLAG_UPDATE_CURRENT makes a matching existing
        // PendingIntent carry the latest extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Does nothing for a client number of 0; otherwise the tap opens the client screen for that
     * number.
     */
    private void showClientNotification(int autonum) {
        if(autonum != 0) {
            Context context = getApplicationContext();
            Intent intent = new Intent(context, ActCliente.class);
            intent.putExtra("request_desde", "WorkerUploadAdjuntos");
            intent.putExtra("CLIENTE", autonum);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Points the tap at the service edit screen; callers skip it when the service number is 0.
     */
    private void showServiceNotification(int autonumServicio){
        Context context = getApplicationContext();
        Intent intent = new Intent(context, ActServicio.class);
        intent.putExtra("servicio_accion", "servicio_modificar");
        intent.putExtra("servicio_autonum", autonumServicio);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Re-posts the builder's current state without changing its tap intent.
     */
    private void refreshNotification() {
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Uploads every URI in "URIS" as an attachment of the client in "autonumCli". Missing URIs or
     * a zero client return failure without error text. A URI that fails both upload attempts is
     * only logged and does not change the result, while a stop request ends the loop with failure.
     */
    private Result uploadFiles() {
        DriveFile holder = null;
        ClientAttachment extendedRecord;
        Client account;
        Data datos_entrada = getInputData();
        String carpetaPadre = datos_entrada.getString("drivePath");
        String folderId = datos_entrada.getString("folderID");
        String[] uris = datos_entrada.getStringArray("URIS");
        int autonumCli = datos_entrada.getInt("autonumCli", 0);
        boolean needToRetry;

        if(autonumCli != 0) {
            showClientNotification(autonumCli);
        }

        if (uris == null || autonumCli == 0) {
            return Result.failure();
        }

        Result result = Result.success();

        int total = uris.length;
        int item = 0;

        // The title starts at 0 of the total before any upload is attempted.
        notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.drive_subidos_de, item, total));
        notificationManager.notify(notificationId, notificationBuilder.build());

        Data datosProgreso = new Data.Builder().putInt("item", item).putInt("total", total).build();
        setProgressAsync(datosProgreso);
        for (String uriStr : uris) {
            if (isStopped()) {
                result = Result.failure();
                break;
            }

            ++item;
            needToRetry = false;
            Uri uri = Uri.parse(uriStr);

            holder = this.uploadFile(uri, folderId, carpetaPadre);

            // Si falla en la carpeta indicada, se reintenta recreando la ruta desde la raiz
            if(holder == null) {
                // When the upload into the given folder fails, it is tried again with the path
                // rebuilt from root.
                holder = this.uploadFile(uri, null, carpetaPadre);

                if(holder != null) {
                    needToRetry = true;
                    // Later URIs then go straight into the rebuilt folder, so they do not fail the
                    // first attempt again.
                    folderId = holder.getWebViewLink();
                }
            }

            if (holder != null) {
                database.open();
                account = database.findAccount(autonumCli);

                // The client's folder id is rewritten after a retry, when it is missing, or when
                // it differs from the folder the file went into.
                if (needToRetry || account.getDriveId() == null || !account.getDriveId().equals(holder.getWebViewLink())) {
                    account.setDriveId(holder.getWebViewLink());
                    database.setClientDriveFolderId(account.getId(), holder.getWebViewLink());
                }

                Calendar calendar = Calendar.getInstance();
                // The size is tempFileSize, which copyToTempFile set during this URI's upload.
                extendedRecord = new ClientAttachment(0,
                        holder.getName(), holder.getDescription(), holder.getThumbnailLink(),
                        holder.getId(), holder.getWebViewLink(), holder.getMimeType(),
                        holder.getIconLink(), 0, calendar.getTimeInMillis(), 1, account.getId(), tempFileSize, null);

                // A notes record is written with the new attachment id as text, tying it to this
                // upload.
                long adjuntoId = database.insertClientFile(extendedRecord);
                database.insertNotes(calendar, "ADJUNTO_DRIVE", calendar, "N",
                        Long.toString(adjuntoId), "CLIENTES");

                // The progress bar becomes determinate; with 3 URIs, after the second upload it
                // shows 2 of 3, and the foreground info is refreshed from the same builder.
                notificationBuilder.setProgress(total, item, false).setContentTitle(getApplicationContext().getString(R.string.drive_subidos_de, item, total));
                ForegroundInfo foregroundInfo = createForegroundInfo();
                setForegroundAsync(foregroundInfo);

                datosProgreso = new Data.Builder().putInt("item", item).putInt("total", total).build();
                setProgressAsync(datosProgreso);

                if(isStopped()) {
                    // If a stop arrives after the record was inserted, the uploaded Drive file and
                    // the row for the new id are deleted again.
                    deleteRemoteAndLocal(holder.getId(), (int)adjuntoId);
                }

                database.close();
            } else {
                LogReporter.logInfo("WorkerUploadAdjuntos", "Holder NULL");
            }
        }

        return result;
    }
}
