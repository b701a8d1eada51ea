/*
 * Maps client documents to rows of CLIENTES_DOCUMENTOS and reads them back. insert and update
 * write the same fields to the same columns, with getUnit stored in SERVER_ID and getDescription
 * in FIRMA_NOMBRE. insert uses nextId to pick an ID when the item has none. find returns a single
 * document for a client and format. findAllByClient instead starts from the FORMATOS table of type
 * 'Q', so it also yields placeholder documents for formats the client has not filled in. Each
 * reader turns NULL columns into 0 or null before building a ClientDocument.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.clients.ClientDocument;

import java.util.ArrayList;
import java.util.List;

public class ClientDocumentDao {

    /**
     * Actualiza un documento de cliente.
     *
     * @param db   base de datos
     * @param item documento
     */
    static void update(SQLiteDatabase db, ClientDocument item) {

        // Matches the row by ID and rewrites every other mapped column, using the same column
        // pairing as insert.
        ContentValues values = new ContentValues();
        values.put("SERVER_ID", item.getUnit());
        values.put("CLIENTE_AUTONUM", item.getClientAutonum());
        values.put("CLIENTE_QLINK", item.getClientQlink());
        values.put("NOMBRE", item.getName());
        // An empty description is stored as NULL rather than as an empty string, so find and
        // findAllByClient read it back as null.
        if (item.getDescription() != null && !item.getDescription().isEmpty()) {
            values.put("FIRMA_NOMBRE", item.getDescription());
        } else {
            values.putNull("FIRMA_NOMBRE");
        }
        values.put("FIRMA_FECHA", item.getTimestamp());
        values.put("FORMATO_ID", item.getFormatId());
        // Unlike insert, PATH is written as given here, with no empty-to-NULL step.
        values.put("PATH", item.getPath());

        // If no row has this ID, nothing changes and no exception is raised.
        db.update("CLIENTES_DOCUMENTOS", values,
                "ID=?",
                new String[]{String.valueOf(item.getId())});
    }

    /**
     * Inserts one document and returns the row id from insertOrThrow, which throws instead of
     * returning -1 when the row can't be inserted.
     */
    static long insert(SQLiteDatabase db, ClientDocument item) {

        ContentValues values = new ContentValues();
        // An ID of 0 means unassigned, and nextId then supplies MAX(ID)+1, for example 8 when the
        // highest stored ID is 7. Any other ID is stored as is.
        values.put("ID", (item.getId() == 0) ? nextId(db) : item.getId());
        values.put("SERVER_ID", item.getUnit());
        values.put("CLIENTE_AUTONUM", item.getClientAutonum());
        values.put("CLIENTE_QLINK", item.getClientQlink());
        values.put("NOMBRE", item.getName());

        if (item.getDescription() != null && !item.getDescription().isEmpty()) {
            values.put("FIRMA_NOMBRE", item.getDescription());
        } else {
            values.putNull("FIRMA_NOMBRE");
        }
        values.put("FIRMA_FECHA", item.getTimestamp());
        values.put("FORMATO_ID", item.getFormatId());

        if (item.getPath() != null && !item.getPath().isEmpty()) {
            values.put("PATH", item.getPath());
        } else {
            values.putNull("PATH");
        }

        return db.insertOrThrow("CLIENTES_DOCUMENTOS", null, values);
    }

    /**
     * Busca el documento de un cliente para un formato en la base de datos.
     *
     * @param db      base de datos
     * @param cliente identificador del cliente
     * @param formato identificador de formato
     * @return documento
     */
    static ClientDocument find(SQLiteDatabase db, int cliente, int formato) {

        ClientDocument item = null;

        // The selection arguments follow the order of the placeholders, with the format first and
        // the client second.
        Cursor cursor = db.query("CLIENTES_DOCUMENTOS",
                new String[]{
                        "ID",
                        "SERVER_ID",
                        "CLIENTE_QLINK",
                        "NOMBRE",
                        "FIRMA_NOMBRE",
                        "FIRMA_FECHA",
                        "PATH"
                },
                " FORMATO_ID=? AND CLIENTE_AUTONUM=? ",
                new String[]{String.valueOf(formato), String.valueOf(cliente)},
                null, null, null);

        if (cursor != null) {
            // Only the first matching row is read. When nothing matches, item stays null and is
            // returned.
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {

                int id = cursor.isNull(0) ? 0 : cursor.getInt(0);
                int server = cursor.isNull(1) ? 0 : cursor.getInt(1);
                int qlink = cursor.isNull(2) ? 0 : cursor.getInt(2);
                String nombre = cursor.isNull(3) ? null : cursor.getString(3);
                String firma = cursor.isNull(4) ? null : cursor.getString(4);
                long date = cursor.isNull(5) ? 0 : cursor.getLong(5);
                String path = cursor.isNull(6) ? null : cursor.getString(6);

                // The client and format ids are not selected, so the arguments themselves are
                // passed into the result.
                item = new ClientDocument(id, server, cliente, qlink, nombre, firma, date, formato, path);
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Recupera los formatos de tipo 'Q' junto con los documentos de un cliente de la base de datos.
     *
     * @param db          base de datos
     * @param clientAutonum identificador del cliente
     * @return lista de documentos
     */
    static List<ClientDocument> findAllByClient(SQLiteDatabase db, int clientAutonum) {

        List<ClientDocument> items = new ArrayList<>();

        // Stays 0 when the client has no row in CLIENTES, and that 0 is then given to every
        // returned document.
        int clientQlink = 0;
        Cursor cursor = db.query("CLIENTES", new String[]{"CLIENTE_QUERYLINK"}, "AUTONUM = ?", new String[]{String.valueOf(clientAutonum)}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                clientQlink = cursor.getInt(0);

            }
            cursor.close();
        }

        // The client filter sits in the ON clause of the LEFT JOIN, not in WHERE, so every type
        // 'Q' format yields a row even when the client has no document for it. Moving the filter
        // to WHERE would drop those formats.
        final String sql = "SELECT  " +
                "CD.ID, " +
                "CD.SERVER_ID, " +
                "F.DESCRIPCION AS 'NOMBRE', " +
                "CD.FIRMA_NOMBRE, " +
                "CD.FIRMA_FECHA, " +
                "F.ID AS 'FORMATO_ID', " +
                "CD.PATH " +
                "FROM FORMATOS  F  LEFT JOIN  CLIENTES_DOCUMENTOS" +
                "  CD ON F.ID = CD.FORMATO_ID AND CD.CLIENTE_AUTONUM=? " +
                "WHERE F.TIPO = 'Q'";

        cursor = db.rawQuery(sql, new String[]{String.valueOf(clientAutonum)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    // For a format without a document, the CD columns are NULL, so id, serverId
                    // and signatureDate become 0 and the texts become null. For example, three 'Q'
                    // formats with one stored document give three items, two of them with id 0.
                    // The name comes from the format's description, and formatId is always taken
                    // from F.ID.
                    int id = cursor.isNull(0) ? 0 : cursor.getInt(0);
                    int serverId = cursor.isNull(1) ? 0 : cursor.getInt(1);
                    String name = cursor.isNull(2) ? null : cursor.getString(2);
                    String signatureName = cursor.isNull(3) ? null : cursor.getString(3);
                    long signatureDate = cursor.isNull(4) ? 0 : cursor.getLong(4);
                    int formatId = cursor.isNull(5) ? 0 : cursor.getInt(5);
                    String path = cursor.isNull(6) ? null : cursor.getString(6);

                    ClientDocument item = new ClientDocument(id, serverId, clientAutonum, clientQlink, name, signatureName, signatureDate, formatId, path);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Genera un identificador local para un documento de cliente.
     *
     * @param db base de datos
     * @return identificador local
     */
    static int nextId(SQLiteDatabase db) {

        // Gaps left by deleted rows are not reused: with IDs 3 and 7 stored, the next ID is 8.
        String selectMax = "SELECT MAX(ID) FROM CLIENTES_DOCUMENTOS";
        Cursor cursor = db.rawQuery(selectMax, null);
        cursor.moveToFirst();
        int maxId = cursor.getInt(0);
        cursor.close();
        return maxId + 1;
    }
}
