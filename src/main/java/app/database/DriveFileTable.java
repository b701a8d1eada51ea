/*
 * Stores and reads attachment records for clients, documents and services in the single
 * ARCHIVOS_DRIVE table. REF_TABLE tells the three kinds apart, and up to six REF_n columns hold
 * each record's keys as strings. The insert, read and update methods map an attachment object's
 * fields to columns: null strings and zero server IDs or sizes are stored as NULL, and the readers
 * turn NULL back into null or 0. The delete methods for a document line, a document, a service and
 * an order share one sequence: they cancel WorkManager jobs by tag, then queue a WorkerAdjuntos
 * job with action "eliminar_carpeta_lin" for the related folder ID, and only then delete the rows.
 * Record IDs come from the caller's object when non-zero, otherwise from nextId.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import app.clients.ClientAttachment;
import app.document.Document;
import app.document.DocumentSection;
import app.document.model.AttachmentBase;
import app.jobs.Service;
import app.jobs.ServiceAttachment;
import es.brasalor.mobile.util.drive.WorkerAdjuntos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Holds no state; every method works on the SQLiteDatabase the caller passes and leaves it open.
 * Only deleteServiceFiles opens and closes a DatabaseFacade of its own.
 */
public class DriveFileTable {

    /**
     * Removes the one row with this ID whatever its REF_TABLE, because IDs from nextId are drawn
     * from one sequence for all kinds. When no row matches, nothing is deleted and no error is
     * raised.
     */
    static void deleteById(SQLiteDatabase p_db, int p_autonum) {
        p_db.delete("ARCHIVOS_DRIVE", "ID=?", new String[]{String.valueOf(p_autonum)});
    }

    /**
     * Has the same effect as deleteById but is public, so callers outside the package can use it.
     */
    public static void deleteFile(SQLiteDatabase p_db, int p_autonum_archivo) {
        p_db.delete("ARCHIVOS_DRIVE", "ID=?", new String[]{String.valueOf(p_autonum_archivo)});
    }

    /**
     * Cancels the upload jobs of one file on a document line, queues a folder delete job for each
     * distinct folder recorded for it, then removes its rows. The six key values must be the ones
     * the rows were stored with, because every REF_n is compared as a string.
     */
    static void deleteDocumentLine(SQLiteDatabase p_db, Context p_context, int p_fecha, int p_autonum_documento,
                                   char p_registro, int p_linea, int p_autonum_archivo, DatabaseFacade p_df) {
        // Only jobs tagged with exactly this string are cancelled. For example, formatted code C
        // and file 7 give the tag "Subida_doc_C_linea_7".
        String id_nombreTarea = "Subida_doc_" + p_df.getFor(p_fecha, p_linea, p_autonum_documento, p_registro).getFormattedCode() +
                "_linea_" + p_autonum_archivo;
        // Future.get below blocks the calling thread until WorkManager answers the query.
        Future<List<WorkInfo>> workInfos = WorkManager.getInstance(p_context)
                .getWorkInfos(WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build());
        List<WorkInfo> lwi;
        try {
            // The cancel call sits inside the try, so it runs only when get() returns. If the
            // query fails or the thread is interrupted, no job is cancelled and the method still
            // queues the folder jobs and deletes the rows.
            lwi = workInfos.get();
            // Jobs carrying this tag are cancelled whether they are running or still queued.
            WorkManager.getInstance(p_context).cancelAllWorkByTag(id_nombreTarea);
        } catch (ExecutionException | InterruptedException e) {
            // The exception is printed and swallowed, so the caller is never told that cancelling
            // was skipped.
            e.printStackTrace();
        }

        // Reads the folder ID of every row of this line and file. A char key such as 'B' is
        // compared as the one-character string "B".
        Cursor c = p_db.rawQuery("SELECT DRIVE_FOLDER_ID " +
                        "FROM ARCHIVOS_DRIVE WHERE REF_TABLE=? AND REF_1=? AND REF_2=? AND REF_3=? AND REF_4=? AND REF_5=? ",
                new String[]{"DOCUMENTOS", String.valueOf(p_fecha), String.valueOf(p_autonum_documento),
                        String.valueOf(p_registro), String.valueOf(p_linea), String.valueOf(p_autonum_archivo)});
        if (c != null) {
            // moveToFirst returns false on an empty cursor, and the getCount test below keeps the
            // do-while from reading a row that is not there.
            c.moveToFirst();
            if (c.getCount() != 0) {
                // ultimo holds the folder ID of the last job queued, so a new job is queued only
                // when the folder changes from one row to the next.
                String ultimo = "";
                // All jobs built in the loop share these constraints, so none of them runs until
                // the device has a connected network.
                Constraints contraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                do {
                    String folderId = null;
                    // A NULL folder queues nothing and leaves ultimo unchanged, so the sequence
                    // F1, NULL, F1 queues F1 only once.
                    if (!c.isNull(0)) {
                        folderId = c.getString(0);
                    }
                    // Only one delete job per folder when consecutive rows share it
                    if (folderId != null) {
                        // Only the previous folder is remembered. After a job for F1, a following
                        // F1 row is skipped, an F2 row queues F2, and a later F1 row queues F1
                        // again.
                        if (!folderId.equals(ultimo)) {
                            String action = "eliminar_carpeta_lin";
                            Data data = new Data.Builder()
                                    .putString("accion", action)
                                    .putString("folderID", folderId)
                                    .build();
                            // The work is requested as expedited, but when the expedited quota is
                            // used up it runs as ordinary work instead of being rejected. The
                            // "DB-DELETE-DOC-LINEA" tag is not the upload tag cancelled above, so
                            // these jobs are not caught by that cancel.
                            OneTimeWorkRequest lineaWork = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                    .setConstraints(contraints)
                                    .setInputData(data)
                                    .addTag("DB-DELETE-DOC-LINEA")
                                    .build();
                            WorkManager.getInstance(p_context).enqueue(lineaWork);
                            ultimo = folderId;
                        }
                    }
                } while (c.moveToNext());
            }
            // The cursor is closed whether or not it had rows.
            c.close();
        }
        // The rows are deleted only after their folder IDs have been read. If the two steps were
        // reversed, the query would find nothing and no folder job would be queued.
        p_db.delete("ARCHIVOS_DRIVE", "REF_TABLE=? AND REF_1=? AND REF_2=? AND REF_3=? AND REF_4=? AND REF_5=?",
                new String[]{"DOCUMENTOS", String.valueOf(p_fecha), String.valueOf(p_autonum_documento),
                        String.valueOf(p_registro), String.valueOf(p_linea), String.valueOf(p_autonum_archivo)});
    }

    /**
     * Cancels running jobs whose tags contain the document's formatted code, queues one folder
     * delete job using the document's internal note as the folder ID, and deletes the file rows of
     * the line for every REF_5 value.
     */
    static void deleteDocument(SQLiteDatabase p_db, Context p_context, int p_id_firma, int p_fecha, char p_registro,
                               int p_linea, DatabaseFacade p_df) {
        // The arguments are passed to getFor in the order firma, linea, fecha, registro. The code
        // the returned document gives is what the tags are matched against.
        Document d = p_df.getFor(p_id_firma, p_linea, p_fecha, p_registro);
        Future<List<WorkInfo>> workInfos = WorkManager.getInstance(p_context)
                .getWorkInfos(WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build());
        List<WorkInfo> lwi;
        try {
            lwi = workInfos.get();
            // Tags are gathered only from jobs in the RUNNING state. An empty list skips the
            // loops, and the method goes on to queue the folder delete.
            if (!lwi.isEmpty()) {
                for (WorkInfo w : lwi) {
                    for (String s : w.getTags()) {
                        // A substring test is used, so any tag that contains the code is matched.
                        // For code C, the tag "Subida_doc_C_linea_7" matches.
                        if (s.contains(d.getFormattedCode())) {
                            // Cancelling by tag reaches every job with that tag, whether queued or
                            // running. If several running jobs share a tag, it is cancelled again,
                            // which changes nothing further.
                            WorkManager.getInstance(p_context).cancelAllWorkByTag(s);
                        }
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        String action = "eliminar_carpeta_lin";
        Constraints restricciones = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // With a null internal note no folder job is queued, but the rows below are still deleted.
        if (d.getInternalNote() != null) {
            Data data = new Data.Builder()
                    .putString("accion", action)
                    .putString("folderID", d.getInternalNote())
                    .build();
            OneTimeWorkRequest borrarDocumentoW = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setConstraints(restricciones)
                    .setInputData(data)
                    .addTag("DB-DELETE-DOC")
                    .build();
            WorkManager.getInstance(p_context).enqueue(borrarDocumentoW);
        }
        // Only four keys are given, so the rows of this line are removed for every REF_5 value.
        // REF_1 receives the firma value and REF_2 the fecha value.
        p_db.delete("ARCHIVOS_DRIVE", "REF_TABLE=? AND REF_1=? AND REF_2=? AND REF_3=? AND REF_4=?",
                new String[]{"DOCUMENTOS", String.valueOf(p_id_firma), String.valueOf(p_fecha),
                        String.valueOf(p_registro), String.valueOf(p_linea)});
    }


    /**
     * Cancels running jobs whose tag ends with this service's suffix, queues a delete job for the
     * folder stored in the service's notes, and removes the SERVICIOS rows whose REF_1 equals the
     * service number.
     */
    static void deleteServiceFiles(SQLiteDatabase p_db, Context p_context, int p_autonum_servicio) {
        String id_nombreTarea = "_servicio_" + p_autonum_servicio;
        Future<List<WorkInfo>> workInfos = WorkManager.getInstance(p_context)
                .getWorkInfos(WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build());
        List<WorkInfo> lwi;
        try {
            lwi = workInfos.get();
            if (!lwi.isEmpty()) {
                for (WorkInfo w : lwi) {
                    for (String s : w.getTags()) {
                        // Running tags end in "_servicio_<n>" ("Subida_orden_<o>_servicio_<n>"),
                        // and the matched tag itself is cancelled. For service 12, a running tag
                        // "x_servicio_123" does not end in "_servicio_12", so it is left alone.
                        if (s.endsWith(id_nombreTarea)) {
                            WorkManager.getInstance(p_context).cancelAllWorkByTag(s);
                        }
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // The facade is opened only for this one lookup and closed at once, before any job is
        // built. A null result is handled below.
        DatabaseFacade df = DatabaseFacade.getInstance(p_context);
        df.open();
        Service s = df.getLimit(p_autonum_servicio);
        df.close();
        // The service's notes are used as the folder ID. A missing service or null notes queues no
        // job, but the rows are still deleted.
        if (s != null && s.getNotes() != null) {
            String action = "eliminar_carpeta_lin";
            Constraints restricciones = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            Data data = new Data.Builder()
                    .putString("accion", action)
                    .putString("folderID", s.getNotes())
                    .build();
            OneTimeWorkRequest borrarServicioW = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setConstraints(restricciones)
                    .setInputData(data)
                    .addTag("DB-DELETE-SERVICIO")
                    .build();
            WorkManager.getInstance(p_context).enqueue(borrarServicioW);
        }
        // Rows are matched on REF_1 alone, so every attachment row of the service goes, whatever
        // its REF_2.
        p_db.delete("ARCHIVOS_DRIVE", "REF_TABLE=? AND REF_1=?",
                new String[]{"SERVICIOS", String.valueOf(p_autonum_servicio)});
    }

    /**
     * Despite the parameter's name, the value is compared with ORDENES_TRABAJO.AUTONUM and with
     * REF_2 of SERVICIOS rows, so it identifies an order.
     */
    static void deleteOrderFiles(SQLiteDatabase p_db, Context p_context, int p_autonum_servicio) {
        // The test below appends "_" to this prefix. For order 12, "Subida_orden_12_servicio_3"
        // matches but "Subida_orden_123_servicio_3" does not, because the character after 12 must
        // be an underscore.
        String id_nombreTarea = "Subida_orden_" + p_autonum_servicio;
        Future<List<WorkInfo>> workInfos = WorkManager.getInstance(p_context)
                .getWorkInfos(WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build());
        List<WorkInfo> lwi;
        try {
            lwi = workInfos.get();
            if (!lwi.isEmpty()) {
                for (WorkInfo w : lwi) {
                    for (String s : w.getTags()) {
                        // Like deleteServiceFiles, this cancels each running
                        // "Subida_orden_<n>_servicio_<m>" tag of the order.
                        if (s.startsWith(id_nombreTarea + "_")) {
                            WorkManager.getInstance(p_context).cancelAllWorkByTag(s);
                        }
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // The folder ID comes from the order's own row in ORDENES_TRABAJO, not from
        // ARCHIVOS_DRIVE, and only the first matching row is read.
        Cursor c = p_db.query("ORDENES_TRABAJO", new String[]{"DRIVE_FOLDER_ID"}, " AUTONUM = ? ",
                new String[]{String.valueOf(p_autonum_servicio)}, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                String folderId = null;
                if (!c.isNull(0)) {
                    folderId = c.getString(0);
                }
                // A NULL folder ID queues no job, and the attachment rows are still deleted below.
                if (folderId != null) {
                    String action = "eliminar_carpeta_lin";
                    Constraints restricciones = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                    Data data = new Data.Builder()
                            .putString("accion", action)
                            .putString("folderID", folderId)
                            .build();
                    OneTimeWorkRequest borrarOrdenW = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                            .setConstraints(restricciones)
                            .setInputData(data)
                            .addTag("DB-DELETE-ORDEN")
                            .build();
                    WorkManager.getInstance(p_context).enqueue(borrarOrdenW);
                }
            }
            // The cursor is closed on both the empty and the non-empty path.
            c.close();
        }
        // Service rows hold the service in REF_1 and its order in REF_2, so an order's rows match
        // on REF_2.
        p_db.delete("ARCHIVOS_DRIVE", "REF_TABLE=? AND REF_2=?",
                new String[]{"SERVICIOS", String.valueOf(p_autonum_servicio)});
    }

    /**
     * A null where clause deletes every row of every kind, and no jobs are touched.
     */
    static void deleteAll(SQLiteDatabase p_db) {
        p_db.delete("ARCHIVOS_DRIVE", null, null);
    }

    /**
     * Removes every document row without cancelling jobs or queueing folder deletes.
     */
    static void deleteAllDocuments(SQLiteDatabase p_db) {
        p_db.delete("ARCHIVOS_DRIVE", "REF_TABLE=?", new String[]{"DOCUMENTOS"});
    }

    /**
     * Removes every service row without cancelling jobs or queueing folder deletes.
     */
    static void deleteAllServices(SQLiteDatabase p_db) {
        p_db.delete("ARCHIVOS_DRIVE", "REF_TABLE=?", new String[]{"SERVICIOS"});
    }

    /**
     * Sets SERVER_ID on the rows matching a remote file ID and a kind, narrowed by any number of
     * REF values given in column order. For example, refs "7" and "3" give the clause "DRIVE_ID=?
     * AND REF_TABLE=? AND REF_1 = ? AND REF_2 = ? " with arguments drive ID, table, "7", "3".
     */
    static void updateServerId(SQLiteDatabase p_db, int p_server_id, String p_drive_id, String p_refTable,
                               String... p_refs) {
        ContentValues cv = new ContentValues();
        cv.put("SERVER_ID", p_server_id);
        // The trailing space keeps each appended "AND" apart from the term before it.
        StringBuilder where = new StringBuilder("DRIVE_ID=? AND REF_TABLE=? ");
        List<String> argumentos = new ArrayList<>();
        argumentos.add(p_drive_id);
        argumentos.add(p_refTable);
        // Each extra value filters the next REF_n column, starting at REF_1
        for (int i = 0; i < p_refs.length; i++) {
            where.append("AND REF_").append(i + 1).append(" = ? ");
            argumentos.add(p_refs[i]);
        }
        // The argument order matches the order of the placeholders: drive ID, table, then each
        // ref.
        String[] args = argumentos.toArray(new String[argumentos.size()]);
        // Every matching row is updated, and a clause that matches nothing changes nothing and
        // raises no error.
        p_db.update("ARCHIVOS_DRIVE", cv, where.toString(), args);
    }

    /**
     * Reports whether at least one document row exists for these six keys. REF_1 receives firma
     * and REF_2 fecha here.
     */
    static boolean hasDocument(SQLiteDatabase p_db, int p_id_firma, int p_fecha, char p_registro, int p_linea, int p_autonum) {
        boolean salida = false;
        Cursor c = p_db.rawQuery("SELECT COUNT(ID) FROM ARCHIVOS_DRIVE " +
                "WHERE REF_TABLE=? AND REF_1=? AND REF_2=? AND REF_3=? AND REF_4=? AND REF_5=? ",
                new String[]{"DOCUMENTOS", String.valueOf(p_id_firma), String.valueOf(p_fecha),
                        String.valueOf(p_registro), String.valueOf(p_linea), String.valueOf(p_autonum)});
        if (c != null) {
            c.moveToFirst();
            // COUNT always yields one row, so moveToFirst succeeds and column 0 holds the number
            // of matches, which is 0 when none match.
            if (c.getInt(0) > 0) {
                salida = true;
            }
            c.close();
        }
        return salida;
    }

    /**
     * Inserts a client attachment and returns the ID it was given, whether taken from the object
     * or from nextId.
     */
    public static long insertClientFile(SQLiteDatabase p_db, ClientAttachment p_fileInfo) {
        ContentValues cv = new ContentValues();
        int autonum;
        // An ID of 0 marks a new attachment that still needs an ID, and any other ID is stored as
        // given.
        if (p_fileInfo.getId() != 0) {
            autonum = p_fileInfo.getId();
        } else {
            autonum = nextId(p_db, "CLIENTES");
        }
        cv.put("ID", autonum);
        cv.put("REF_TABLE", "CLIENTES");
        // REF_1 holds the account, which getClientFile reads back as an int and getClientFiles
        // filters on.
        cv.put("REF_1", p_fileInfo.getAccountId());
        if (p_fileInfo.getFileName() != null) {
            cv.put("FILE_NAME", p_fileInfo.getFileName());
        } else {
            cv.putNull("FILE_NAME");
        }
        if (p_fileInfo.getFileMime() != null) {
            cv.put("FILE_MIME", p_fileInfo.getFileMime());
        } else {
            cv.putNull("FILE_MIME");
        }
        if (p_fileInfo.getLocalPath() != null) {
            cv.put("LOCAL_PATH", p_fileInfo.getLocalPath());
        } else {
            cv.putNull("LOCAL_PATH");
        }
        if (p_fileInfo.getDriveId() != null) {
            cv.put("DRIVE_ID", p_fileInfo.getDriveId());
        } else {
            cv.putNull("DRIVE_ID");
        }
        if (p_fileInfo.getDriveFolderId() != null) {
            cv.put("DRIVE_FOLDER_ID", p_fileInfo.getDriveFolderId());
        } else {
            cv.putNull("DRIVE_FOLDER_ID");
        }
        if (p_fileInfo.getDriveWebLink() != null) {
            cv.put("DRIVE_WEBLINK", p_fileInfo.getDriveWebLink());
        } else {
            cv.putNull("DRIVE_WEBLINK");
        }
        if (p_fileInfo.getDriveContentLink() != null) {
            cv.put("DRIVE_CONTENTLINK", p_fileInfo.getDriveContentLink());
        } else {
            cv.putNull("DRIVE_CONTENTLINK");
        }
        // This writes the server id when it is non-zero, and NULL otherwise.
        if (p_fileInfo.getServerId() != 0) {
            cv.put("SERVER_ID", p_fileInfo.getServerId());
        } else {
            cv.putNull("SERVER_ID");
        }
        // Unlike the other fields, the upload date and the availability flag are always written as
        // given, never as NULL.
        cv.put("UPLOAD_DATE", p_fileInfo.getUploadDate());
        cv.put("FILE_AVAILABLE", p_fileInfo.getFileAvailable());
        // A size of 0 is stored as NULL, and every reader turns NULL back into 0, so the value
        // survives a round trip.
        if (p_fileInfo.getFileSize() != 0) {
            cv.put("FILE_SIZE", p_fileInfo.getFileSize());
        } else {
            cv.putNull("FILE_SIZE");
        }
        if (p_fileInfo.getFileTitle() != null) {
            cv.put("FILE_TITLE", p_fileInfo.getFileTitle());
        } else {
            cv.putNull("FILE_TITLE");
        }
        // insertOrThrow throws SQLException when the insert fails instead of returning -1. On
        // success the chosen ID is returned, not the insert's result.
        p_db.insertOrThrow("ARCHIVOS_DRIVE", null, cv);
        return autonum;
    }

    /**
     * Stores a document section under five string keys taken from its getters, with REF_6 set to
     * NULL.
     */
    static long insertDocument(SQLiteDatabase p_db, DocumentSection p_fileInfo) {
        ContentValues cv = new ContentValues();
        int autonum;
        if (p_fileInfo.getId() != 0) {
            autonum = p_fileInfo.getId();
        } else {
            autonum = nextId(p_db, "DOCUMENTOS");
        }
        cv.put("ID", autonum);
        cv.put("REF_TABLE", "DOCUMENTOS");
        // Each key is stored through String.valueOf, the same form the lookup methods use for
        // their arguments, so that the comparisons match.
        cv.put("REF_1", String.valueOf(p_fileInfo.getDecimals()));
        cv.put("REF_2", String.valueOf(p_fileInfo.getLength()));
        cv.put("REF_3", String.valueOf(p_fileInfo.getSeparator()));
        cv.put("REF_4", String.valueOf(p_fileInfo.getPosition()));
        cv.put("REF_5", String.valueOf(p_fileInfo.getPrecision()));
        cv.putNull("REF_6");
        if (p_fileInfo.getFileName() != null) {
            cv.put("FILE_NAME", p_fileInfo.getFileName());
        } else {
            cv.putNull("FILE_NAME");
        }
        if (p_fileInfo.getFileMime() != null) {
            cv.put("FILE_MIME", p_fileInfo.getFileMime());
        } else {
            cv.putNull("FILE_MIME");
        }
        if (p_fileInfo.getLocalPath() != null) {
            cv.put("LOCAL_PATH", p_fileInfo.getLocalPath());
        } else {
            cv.putNull("LOCAL_PATH");
        }
        if (p_fileInfo.getDriveId() != null) {
            cv.put("DRIVE_ID", p_fileInfo.getDriveId());
        } else {
            cv.putNull("DRIVE_ID");
        }
        if (p_fileInfo.getDriveFolderId() != null) {
            cv.put("DRIVE_FOLDER_ID", p_fileInfo.getDriveFolderId());
        } else {
            cv.putNull("DRIVE_FOLDER_ID");
        }
        if (p_fileInfo.getDriveWebLink() != null) {
            cv.put("DRIVE_WEBLINK", p_fileInfo.getDriveWebLink());
        } else {
            cv.putNull("DRIVE_WEBLINK");
        }
        if (p_fileInfo.getDriveContentLink() != null) {
            cv.put("DRIVE_CONTENTLINK", p_fileInfo.getDriveContentLink());
        } else {
            cv.putNull("DRIVE_CONTENTLINK");
        }
        if (p_fileInfo.getServerId() != 0) {
            cv.put("SERVER_ID", p_fileInfo.getServerId());
        } else {
            cv.putNull("SERVER_ID");
        }
        cv.put("UPLOAD_DATE", p_fileInfo.getUploadDate());
        cv.put("FILE_AVAILABLE", p_fileInfo.getFileAvailable());
        if (p_fileInfo.getFileSize() != 0) {
            cv.put("FILE_SIZE", p_fileInfo.getFileSize());
        } else {
            cv.putNull("FILE_SIZE");
        }
        if (p_fileInfo.getFileTitle() != null) {
            cv.put("FILE_TITLE", p_fileInfo.getFileTitle());
        } else {
            cv.putNull("FILE_TITLE");
        }
        // This returns the row ID that insertOrThrow reports, while the client and service inserts
        // return the ID they chose.
        return p_db.insertOrThrow("ARCHIVOS_DRIVE", null, cv);
    }

    /**
     * Stores a service attachment with its two keys in REF_1 and REF_2, and clears REF_3 to REF_6.
     */
    static long insertServiceFile(SQLiteDatabase p_db, ServiceAttachment p_fileInfo) {
        ContentValues cv = new ContentValues();
        int autonum;
        if (p_fileInfo.getId() != 0) {
            autonum = p_fileInfo.getId();
        } else {
            autonum = nextId(p_db, "SERVICIOS");
        }
        cv.put("ID", autonum);
        cv.put("REF_TABLE", "SERVICIOS");
        // getServiceFile reads REF_1 back as the second constructor argument and REF_2 as the
        // third, so the two must keep this order.
        cv.put("REF_1", String.valueOf(p_fileInfo.getOrdinal()));
        cv.put("REF_2", String.valueOf(p_fileInfo.getCount()));
        cv.putNull("REF_3");
        cv.putNull("REF_4");
        cv.putNull("REF_5");
        cv.putNull("REF_6");
        if (p_fileInfo.getFileName() != null) {
            cv.put("FILE_NAME", p_fileInfo.getFileName());
        } else {
            cv.putNull("FILE_NAME");
        }
        if (p_fileInfo.getFileMime() != null) {
            cv.put("FILE_MIME", p_fileInfo.getFileMime());
        } else {
            cv.putNull("FILE_MIME");
        }
        if (p_fileInfo.getLocalPath() != null) {
            cv.put("LOCAL_PATH", p_fileInfo.getLocalPath());
        } else {
            cv.putNull("LOCAL_PATH");
        }
        if (p_fileInfo.getDriveId() != null) {
            cv.put("DRIVE_ID", p_fileInfo.getDriveId());
        } else {
            cv.putNull("DRIVE_ID");
        }
        if (p_fileInfo.getDriveFolderId() != null) {
            cv.put("DRIVE_FOLDER_ID", p_fileInfo.getDriveFolderId());
        } else {
            cv.putNull("DRIVE_FOLDER_ID");
        }
        if (p_fileInfo.getDriveWebLink() != null) {
            cv.put("DRIVE_WEBLINK", p_fileInfo.getDriveWebLink());
        } else {
            cv.putNull("DRIVE_WEBLINK");
        }
        if (p_fileInfo.getDriveContentLink() != null) {
            cv.put("DRIVE_CONTENTLINK", p_fileInfo.getDriveContentLink());
        } else {
            cv.putNull("DRIVE_CONTENTLINK");
        }
        if (p_fileInfo.getServerId() != 0) {
            cv.put("SERVER_ID", p_fileInfo.getServerId());
        } else {
            cv.putNull("SERVER_ID");
        }
        cv.put("UPLOAD_DATE", p_fileInfo.getUploadDate());
        cv.put("FILE_AVAILABLE", p_fileInfo.getFileAvailable());
        if (p_fileInfo.getFileSize() != 0) {
            cv.put("FILE_SIZE", p_fileInfo.getFileSize());
        } else {
            cv.putNull("FILE_SIZE");
        }
        if (p_fileInfo.getFileTitle() != null) {
            cv.put("FILE_TITLE", p_fileInfo.getFileTitle());
        } else {
            cv.putNull("FILE_TITLE");
        }
        p_db.insertOrThrow("ARCHIVOS_DRIVE", null, cv);
        return autonum;
    }

    /**
     * Returns the client attachment with this ID, or null when no CLIENTES row has it, even if a
     * row of another kind uses the same ID.
     */
    static ClientAttachment getClientFile(SQLiteDatabase p_db, int p_id) {
        String table = "ARCHIVOS_DRIVE";
        String[] columns = {"REF_1", "FILE_NAME", "FILE_MIME", "LOCAL_PATH", "DRIVE_ID", "DRIVE_FOLDER_ID",
                "DRIVE_WEBLINK", "DRIVE_CONTENTLINK", "SERVER_ID", "UPLOAD_DATE", "FILE_AVAILABLE", "FILE_SIZE", "FILE_TITLE"};
        String selection = "ID=? AND REF_TABLE=?";
        String[] args = new String[]{String.valueOf(p_id), "CLIENTES"};
        Cursor c = p_db.query(table, columns, selection, args, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                int ref;
                // A NULL REF_1 becomes account 0.
                if (c.isNull(0)) {
                    ref = 0;
                } else {
                    ref = c.getInt(0);
                }
                String nombre = null;
                if (!c.isNull(1)) {
                    nombre = c.getString(1);
                }
                String mime = null;
                if (!c.isNull(2)) {
                    mime = c.getString(2);
                }
                String path = null;
                if (!c.isNull(3)) {
                    path = c.getString(3);
                }
                String driveId = null;
                if (!c.isNull(4)) {
                    driveId = c.getString(4);
                }
                String folderId = null;
                if (!c.isNull(5)) {
                    folderId = c.getString(5);
                }
                String wLink = null;
                if (!c.isNull(6)) {
                    wLink = c.getString(6);
                }
                String cLink = null;
                if (!c.isNull(7)) {
                    cLink = c.getString(7);
                }
                int serverId = 0;
                if (!c.isNull(8)) {
                    serverId = c.getInt(8);
                }
                long uploadDate = 0;
                if (!c.isNull(9)) {
                    uploadDate = c.getLong(9);
                }
                int available = 0;
                if (!c.isNull(10)) {
                    available = c.getInt(10);
                }
                long fileSize = 0;
                if (!c.isNull(11)) {
                    fileSize = c.getLong(11);
                }
                String title = null;
                if (!c.isNull(12)) {
                    title = c.getString(12);
                }
                // The cursor is closed here because the return skips the close further down.
                c.close();
                return new ClientAttachment(p_id, nombre, mime, path, driveId, folderId, wLink, cLink, serverId,
                        uploadDate, available, ref, fileSize, title);
            }
            c.close();
        }
        return null;
    }

    /**
     * Returns the document section matching the ID and all five keys, or null when none matches.
     * REF_1 receives fecha and REF_2 firma here.
     */
    public static DocumentSection getDocument(SQLiteDatabase p_db, int p_fecha, int p_id_firma, char p_registro,
                                              int p_linea, int p_orden, int p_autonum) {
        DocumentSection fileInfo = null;
        String table = "ARCHIVOS_DRIVE";
        String[] columns = {"FILE_NAME", "FILE_MIME", "LOCAL_PATH", "DRIVE_ID", "DRIVE_FOLDER_ID",
                "DRIVE_WEBLINK", "DRIVE_CONTENTLINK", "SERVER_ID", "UPLOAD_DATE", "FILE_AVAILABLE", "FILE_SIZE", "FILE_TITLE"};
        // All seven values must match, so the right ID with a wrong key returns null.
        String selection = "ID=? AND REF_TABLE=? AND REF_1=? AND REF_2=? AND REF_3=? AND REF_4=? AND REF_5=?";
        String[] args = new String[]{String.valueOf(p_autonum), "DOCUMENTOS", String.valueOf(p_fecha),
                String.valueOf(p_id_firma), String.valueOf(p_registro), String.valueOf(p_linea), String.valueOf(p_orden)};
        Cursor c = p_db.query(table, columns, selection, args, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                String nombre = null;
                if (!c.isNull(0)) {
                    nombre = c.getString(0);
                }
                String mime = null;
                if (!c.isNull(1)) {
                    mime = c.getString(1);
                }
                String path = null;
                if (!c.isNull(2)) {
                    path = c.getString(2);
                }
                String driveId = null;
                if (!c.isNull(3)) {
                    driveId = c.getString(3);
                }
                String folderId = null;
                if (!c.isNull(4)) {
                    folderId = c.getString(4);
                }
                String wLink = null;
                if (!c.isNull(5)) {
                    wLink = c.getString(5);
                }
                String cLink = null;
                if (!c.isNull(6)) {
                    cLink = c.getString(6);
                }
                int serverId = 0;
                if (!c.isNull(7)) {
                    serverId = c.getInt(7);
                }
                long uploadDate = 0;
                if (!c.isNull(8)) {
                    uploadDate = c.getLong(8);
                }
                int available = 0;
                if (!c.isNull(9)) {
                    available = c.getInt(9);
                }
                long fileSize = 0;
                if (!c.isNull(10)) {
                    fileSize = c.getLong(10);
                }
                String title = null;
                if (!c.isNull(11)) {
                    title = c.getString(11);
                }
                // The keys are taken from the arguments rather than read back from the row, and
                // the constructor receives fecha and linea before firma.
                fileInfo = new DocumentSection(p_autonum, p_fecha, p_linea, p_id_firma, p_registro, p_orden,
                        nombre, mime, path, driveId, folderId, wLink, cLink, serverId, uploadDate, available,
                        fileSize, title);
            }
            c.close();
        }
        return fileInfo;
    }

    /**
     * Returns the service attachment with this ID, or null when no SERVICIOS row has it.
     */
    static ServiceAttachment getServiceFile(SQLiteDatabase p_db, int p_id) {
        String table = "ARCHIVOS_DRIVE";
        String[] columns = {"REF_1", "FILE_NAME", "FILE_MIME", "LOCAL_PATH", "DRIVE_ID", "DRIVE_FOLDER_ID",
                "DRIVE_WEBLINK", "DRIVE_CONTENTLINK", "SERVER_ID", "UPLOAD_DATE", "FILE_AVAILABLE", "FILE_SIZE",
                "FILE_TITLE", "REF_2"};
        String selection = "ID=? AND REF_TABLE=?";
        String[] args = new String[]{String.valueOf(p_id), "SERVICIOS"};
        Cursor c = p_db.query(table, columns, selection, args, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                int id_orden;
                // A NULL REF_1 becomes 0 in the second constructor argument, and REF_2, read last,
                // fills the third.
                if (c.isNull(0)) {
                    id_orden = 0;
                } else {
                    id_orden = c.getInt(0);
                }
                String nombre = null;
                if (!c.isNull(1)) {
                    nombre = c.getString(1);
                }
                String mime = null;
                if (!c.isNull(2)) {
                    mime = c.getString(2);
                }
                String path = null;
                if (!c.isNull(3)) {
                    path = c.getString(3);
                }
                String driveId = null;
                if (!c.isNull(4)) {
                    driveId = c.getString(4);
                }
                String folderId = null;
                if (!c.isNull(5)) {
                    folderId = c.getString(5);
                }
                String wLink = null;
                if (!c.isNull(6)) {
                    wLink = c.getString(6);
                }
                String cLink = null;
                if (!c.isNull(7)) {
                    cLink = c.getString(7);
                }
                int serverId = 0;
                if (!c.isNull(8)) {
                    serverId = c.getInt(8);
                }
                long uploadDate = 0;
                if (!c.isNull(9)) {
                    uploadDate = c.getLong(9);
                }
                int available = 0;
                if (!c.isNull(10)) {
                    available = c.getInt(10);
                }
                long fileSize = 0;
                if (!c.isNull(11)) {
                    fileSize = c.getLong(11);
                }
                String title = null;
                if (!c.isNull(12)) {
                    title = c.getString(12);
                }
                int ordinal = 0;
                if (!c.isNull(13)) {
                    ordinal = c.getInt(13);
                }
                // The cursor is closed here because the return skips the close further down.
                c.close();
                return new ServiceAttachment(p_id, id_orden, ordinal, nombre, mime, path, driveId, folderId,
                        wLink, cLink, serverId, uploadDate, available, fileSize, title);
            }
            c.close();
        }
        return null;
    }

    /**
     * Returns every client attachment for the account in REF_1. The list is empty, never null,
     * when there are none.
     */
    public static List<ClientAttachment> getClientFiles(SQLiteDatabase p_db, int p_ref) {
        String table = "ARCHIVOS_DRIVE";
        String[] columns = {"ID", "FILE_NAME", "FILE_MIME", "LOCAL_PATH", "DRIVE_ID", "DRIVE_FOLDER_ID",
                "DRIVE_WEBLINK", "DRIVE_CONTENTLINK", "SERVER_ID", "UPLOAD_DATE", "FILE_AVAILABLE", "FILE_SIZE",
                "FILE_TITLE"};
        String selection = "REF_TABLE=? AND REF_1=?";
        String[] args = new String[]{"CLIENTES", String.valueOf(p_ref)};
        List<ClientAttachment> archivos = new ArrayList<>();
        Cursor c = p_db.query(table, columns, selection, args, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                do {
                    // ID is read without a null check, because the record's identity comes from
                    // this column.
                    int id = c.getInt(0);
                    String nombre = null;
                    if (!c.isNull(1)) {
                        nombre = c.getString(1);
                    }
                    String mime = null;
                    if (!c.isNull(2)) {
                        mime = c.getString(2);
                    }
                    String path = null;
                    if (!c.isNull(3)) {
                        path = c.getString(3);
                    }
                    String driveId = null;
                    if (!c.isNull(4)) {
                        driveId = c.getString(4);
                    }
                    String folderId = null;
                    if (!c.isNull(5)) {
                        folderId = c.getString(5);
                    }
                    String wLink = null;
                    if (!c.isNull(6)) {
                        wLink = c.getString(6);
                    }
                    String cLink = null;
                    if (!c.isNull(7)) {
                        cLink = c.getString(7);
                    }
                    int serverId = 0;
                    if (!c.isNull(8)) {
                        serverId = c.getInt(8);
                    }
                    long uploadDate = 0;
                    if (!c.isNull(9)) {
                        uploadDate = c.getLong(9);
                    }
                    int available = 0;
                    if (!c.isNull(10)) {
                        available = c.getInt(10);
                    }
                    long size = 0;
                    if (!c.isNull(11)) {
                        size = c.getLong(11);
                    }
                    String title = null;
                    if (!c.isNull(12)) {
                        title = c.getString(12);
                    }
                    // Each attachment receives the requested account, not a value read from the
                    // row.
                    ClientAttachment ei = new ClientAttachment(id, nombre, mime, path, driveId, folderId,
                            wLink, cLink, serverId, uploadDate, available, p_ref, size, title);
                    archivos.add(ei);
                } while (c.moveToNext());
            }
            c.close();
        }
        return archivos;
    }

    /**
     * Returns every document section stored under the five keys, as an empty list when none match.
     * REF_1 receives fecha and REF_2 firma, as in getDocument.
     */
    static List<DocumentSection> getDocuments(SQLiteDatabase p_db, int p_fecha, int p_id_firma, char p_registro,
                                              int p_linea, int p_orden) {
        String table = "ARCHIVOS_DRIVE";
        String[] columns = {"ID", "FILE_NAME", "FILE_MIME", "LOCAL_PATH", "DRIVE_ID", "DRIVE_FOLDER_ID",
                "DRIVE_WEBLINK", "DRIVE_CONTENTLINK", "SERVER_ID", "UPLOAD_DATE", "FILE_AVAILABLE", "FILE_SIZE",
                "FILE_TITLE"};
        String selection = "REF_TABLE=? AND REF_1=? AND REF_2=? AND REF_3=? AND REF_4=? AND REF_5=?";
        String[] args = new String[]{"DOCUMENTOS", String.valueOf(p_fecha), String.valueOf(p_id_firma),
                String.valueOf(p_registro), String.valueOf(p_linea), String.valueOf(p_orden)};
        List<DocumentSection> archivos = new ArrayList<>();
        Cursor c = p_db.query(table, columns, selection, args, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                do {
                    int id = c.getInt(0);
                    String nombre = null;
                    if (!c.isNull(1)) {
                        nombre = c.getString(1);
                    }
                    String mime = null;
                    if (!c.isNull(2)) {
                        mime = c.getString(2);
                    }
                    String path = null;
                    if (!c.isNull(3)) {
                        path = c.getString(3);
                    }
                    String driveId = null;
                    if (!c.isNull(4)) {
                        driveId = c.getString(4);
                    }
                    String folderId = null;
                    if (!c.isNull(5)) {
                        folderId = c.getString(5);
                    }
                    String wLink = null;
                    if (!c.isNull(6)) {
                        wLink = c.getString(6);
                    }
                    String cLink = null;
                    if (!c.isNull(7)) {
                        cLink = c.getString(7);
                    }
                    int serverId = 0;
                    if (!c.isNull(8)) {
                        serverId = c.getInt(8);
                    }
                    long uploadDate = 0;
                    if (!c.isNull(9)) {
                        uploadDate = c.getLong(9);
                    }
                    int available = 0;
                    if (!c.isNull(10)) {
                        available = c.getInt(10);
                    }
                    long size = 0;
                    if (!c.isNull(11)) {
                        size = c.getLong(11);
                    }
                    String title = null;
                    if (!c.isNull(12)) {
                        title = c.getString(12);
                    }
                    DocumentSection ei = new DocumentSection(id, p_fecha, p_linea, p_id_firma, p_registro,
                            p_orden, nombre, mime, path, driveId, folderId, wLink, cLink, serverId, uploadDate,
                            available, size, title);
                    archivos.add(ei);
                } while (c.moveToNext());
            }
            c.close();
        }
        return archivos;
    }

    /**
     * Passing 0 as the index makes queryServiceFiles filter on REF_1 alone, so all the attachments
     * of the order are returned.
     */
    static List<ServiceAttachment> getServiceFiles(SQLiteDatabase p_db, int p_id_orden) {
        return queryServiceFiles(p_db, p_id_orden, 0);
    }

    /**
     * Lists the SERVICIOS attachments with REF_1 equal to the order, and also with REF_2 equal to
     * the index when the index is non-zero. For order 5 and index 2, the clause is "REF_TABLE=?
     * AND REF_1=? AND REF_2=?" with the arguments "SERVICIOS", "5", "2".
     */
    static List<ServiceAttachment> queryServiceFiles(SQLiteDatabase p_db, int p_orden, int p_indice) {
        String table = "ARCHIVOS_DRIVE";
        String[] columns = {"ID", "FILE_NAME", "FILE_MIME", "LOCAL_PATH", "DRIVE_ID", "DRIVE_FOLDER_ID",
                "DRIVE_WEBLINK", "DRIVE_CONTENTLINK", "SERVER_ID", "UPLOAD_DATE", "FILE_AVAILABLE", "FILE_SIZE",
                "FILE_TITLE"};
        String[] args;
        String selection;
        // An index of 0 means no REF_2 filter, so index 0 cannot select rows whose REF_2 is "0".
        if (p_indice != 0) {
            args = new String[]{"SERVICIOS", String.valueOf(p_orden), String.valueOf(p_indice)};
            selection = "REF_TABLE=? AND REF_1=? AND REF_2=?";
        } else {
            args = new String[]{"SERVICIOS", String.valueOf(p_orden)};
            selection = "REF_TABLE=? AND REF_1=?";
        }
        List<ServiceAttachment> archivos = new ArrayList<>();
        Cursor c = p_db.query(table, columns, selection, args, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                do {
                    int id = c.getInt(0);
                    String nombre = null;
                    if (!c.isNull(1)) {
                        nombre = c.getString(1);
                    }
                    String mime = null;
                    if (!c.isNull(2)) {
                        mime = c.getString(2);
                    }
                    String path = null;
                    if (!c.isNull(3)) {
                        path = c.getString(3);
                    }
                    String driveId = null;
                    if (!c.isNull(4)) {
                        driveId = c.getString(4);
                    }
                    String folderId = null;
                    if (!c.isNull(5)) {
                        folderId = c.getString(5);
                    }
                    String wLink = null;
                    if (!c.isNull(6)) {
                        wLink = c.getString(6);
                    }
                    String cLink = null;
                    if (!c.isNull(7)) {
                        cLink = c.getString(7);
                    }
                    int serverId = 0;
                    if (!c.isNull(8)) {
                        serverId = c.getInt(8);
                    }
                    long uploadDate = 0;
                    if (!c.isNull(9)) {
                        uploadDate = c.getLong(9);
                    }
                    int available = 0;
                    if (!c.isNull(10)) {
                        available = c.getInt(10);
                    }
                    long size = 0;
                    if (!c.isNull(11)) {
                        size = c.getLong(11);
                    }
                    String title = null;
                    if (!c.isNull(12)) {
                        title = c.getString(12);
                    }
                    // The order and index passed in fill each object, not the row's REF_2, so
                    // every attachment returned through getServiceFiles carries index 0.
                    ServiceAttachment ei = new ServiceAttachment(id, p_orden, p_indice, nombre, mime, path, driveId,
                            folderId, wLink, cLink, serverId, uploadDate, available, size, title);
                    archivos.add(ei);
                } while (c.moveToNext());
            }
            c.close();
        }
        return archivos;
    }

    /**
     * MAX(ID) is taken over the whole table, so the next ID follows the highest ID of any kind. For
     * example, IDs 1, 2 and 5 give 6. When the table has no rows, MAX returns NULL.
     */
    static int nextId(SQLiteDatabase p_db, String p_refTable) {
        int ultimoId;
        String orderBy = "SELECT MAX(ID) FROM ARCHIVOS_DRIVE ";
        Cursor c = p_db.rawQuery(orderBy, null);
        // The aggregate always returns exactly one row, so moveToFirst has a row to move to.
        c.moveToFirst();
        ultimoId = c.getInt(0);
        c.close();
        // Two calls with no insert between them return the same value, so each new row must be
        // inserted before the next ID is requested.
        return ultimoId + 1;
    }

    /**
     * Stores the flag as 1 or 0 on the row with this ID, whatever its kind. An ID that matches no
     * row changes nothing.
     */
    static void setFileAvailable(SQLiteDatabase p_db, int p_id, boolean p_valor) {
        ContentValues cv = new ContentValues();
        if (p_valor) {
            cv.put("FILE_AVAILABLE", 1);
        } else {
            cv.put("FILE_AVAILABLE", 0);
        }
        p_db.update("ARCHIVOS_DRIVE", cv, "ID=?", new String[]{String.valueOf(p_id)});
    }

    /**
     * Overwrites every data column of the row with the object's ID. The REF columns, REF_TABLE and
     * ID are left unchanged.
     */
    public static void updateFile(SQLiteDatabase p_db, AttachmentBase p_fileInfo) {
        ContentValues cv = new ContentValues();
        if (p_fileInfo.getFileName() != null) {
            cv.put("FILE_NAME", p_fileInfo.getFileName());
        } else {
            cv.putNull("FILE_NAME");
        }
        if (p_fileInfo.getFileMime() != null) {
            cv.put("FILE_MIME", p_fileInfo.getFileMime());
        } else {
            cv.putNull("FILE_MIME");
        }
        if (p_fileInfo.getLocalPath() != null) {
            cv.put("LOCAL_PATH", p_fileInfo.getLocalPath());
        } else {
            cv.putNull("LOCAL_PATH");
        }
        if (p_fileInfo.getDriveId() != null) {
            cv.put("DRIVE_ID", p_fileInfo.getDriveId());
        } else {
            cv.putNull("DRIVE_ID");
        }
        if (p_fileInfo.getDriveFolderId() != null) {
            cv.put("DRIVE_FOLDER_ID", p_fileInfo.getDriveFolderId());
        } else {
            cv.putNull("DRIVE_FOLDER_ID");
        }
        if (p_fileInfo.getDriveWebLink() != null) {
            cv.put("DRIVE_WEBLINK", p_fileInfo.getDriveWebLink());
        } else {
            cv.putNull("DRIVE_WEBLINK");
        }
        if (p_fileInfo.getDriveContentLink() != null) {
            cv.put("DRIVE_CONTENTLINK", p_fileInfo.getDriveContentLink());
        } else {
            cv.putNull("DRIVE_CONTENTLINK");
        }
        // The same rule as the inserts applies: a non-zero server id is written as is, and zero is
        // written as NULL.
        if (p_fileInfo.getServerId() != 0) {
            cv.put("SERVER_ID", p_fileInfo.getServerId());
        } else {
            cv.putNull("SERVER_ID");
        }
        // The upload date and the availability flag are written as given, never as NULL.
        cv.put("UPLOAD_DATE", p_fileInfo.getUploadDate());
        cv.put("FILE_AVAILABLE", p_fileInfo.getFileAvailable());
        // A size of 0 is stored as NULL, as in the inserts.
        if (p_fileInfo.getFileSize() != 0) {
            cv.put("FILE_SIZE", p_fileInfo.getFileSize());
        } else {
            cv.putNull("FILE_SIZE");
        }
        if (p_fileInfo.getFileTitle() != null) {
            cv.put("FILE_TITLE", p_fileInfo.getFileTitle());
        } else {
            cv.putNull("FILE_TITLE");
        }
        // The row is matched by ID alone, without REF_TABLE. Every column above is written, so a
        // field that is null on the object clears the stored value.
        p_db.update("ARCHIVOS_DRIVE", cv, "ID=?", new String[]{String.valueOf(p_fileInfo.getId())});
    }
}
