/*
 * Stores the payment collections of documents in the DOCUMENTOS_COBROS table and converts rows to
 * and from ReportField objects. A row is keyed by six values: the four document columns
 * DOC_EJERCICIO, DOC_CANAL, DOC_TIPO and DOC_NUMERO, plus CP_CLIENTE and CP_AUTONUM. Most methods
 * filter on all six, but deleteByNumber and findAll match only the four document columns, and
 * clearFinalized matches only the client and autonumber pair. The key comes from the ReportField
 * getters getIndex, getLevel, getKind, getSpan, getRow and getColumn, in that order, followed by
 * getRatio, getSymbol, getOffset and isRequired. The reading methods pass values to the
 * ReportField constructor in the same order.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.ReportField;

import java.util.ArrayList;
import java.util.List;

public class PaymentCollectionDao {

    /**
     * Removes the rows that match all six key values. Each int and the char are bound with
     * String.valueOf, so docType becomes the one-character text that insert writes into DOC_TIPO.
     */
    static void delete(SQLiteDatabase db, int docYear, int docChannel, char docType,
                       int docNumber, int clientCode, int autoIncrement) {
        String whereClause = "DOC_EJERCICIO=? AND " +
                             "DOC_CANAL=? AND " +
                             "DOC_TIPO=? AND " +
                             "DOC_NUMERO=? AND " +
                             "CP_CLIENTE=? AND " +
                             "CP_AUTONUM=?";
        String[] whereArgs = new String[] {
                String.valueOf(docYear),
                String.valueOf(docChannel),
                String.valueOf(docType),
                String.valueOf(docNumber),
                String.valueOf(clientCode),
                String.valueOf(autoIncrement)
        };
        db.delete("DOCUMENTOS_COBROS", whereClause, whereArgs);
    }

    /**
     * Removes every collection row of one document, whatever its client and autonumber, because
     * only the four document columns are matched.
     */
    static void deleteByNumber(SQLiteDatabase db, int docYear, int docChannel, char docType, int docNumber) {
        String whereClause = "DOC_EJERCICIO=? AND " +
                             "DOC_CANAL=? AND " +
                             "DOC_TIPO=? AND " +
                             "DOC_NUMERO=?";
        String[] whereArgs = new String[] {
                String.valueOf(docYear),
                String.valueOf(docChannel),
                String.valueOf(docType),
                String.valueOf(docNumber)
        };
        db.delete("DOCUMENTOS_COBROS", whereClause, whereArgs);
    }

    static boolean exists(SQLiteDatabase db, int docYear, int docChannel, char docType,
                          int docNumber, int clientCode, int autoIncrement) {
        boolean exists;
        String queryString = "SELECT COUNT(*) FROM DOCUMENTOS_COBROS WHERE " +
                             "DOC_EJERCICIO=? AND " +
                             "DOC_CANAL=? AND " +
                             "DOC_TIPO=? AND " +
                             "DOC_NUMERO=? AND " +
                             "CP_CLIENTE=? AND " +
                             "CP_AUTONUM=?";
        String[] queryArgs = new String[] {
                String.valueOf(docYear),
                String.valueOf(docChannel),
                String.valueOf(docType),
                String.valueOf(docNumber),
                String.valueOf(clientCode),
                String.valueOf(autoIncrement)
        };
        // COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) need no row check.
        // The result is true for one match or more.
        Cursor c = db.rawQuery(queryString, queryArgs);
        c.moveToFirst();
        exists = c.getInt(0) > 0;
        c.close();
        return exists;
    }

    /**
     * Writes a new row from every ReportField value. insertOrThrow raises an SQLException instead
     * of returning -1 when the insert fails, for example on a constraint violation.
     */
    static void insert(SQLiteDatabase db, ReportField reportField) {
        ContentValues values = new ContentValues();
        values.put("DOC_EJERCICIO", reportField.getIndex());
        values.put("DOC_CANAL", reportField.getLevel());
        // Concatenating "" with a char gives a one-character string, the same text that
        // String.valueOf(docType) produces. Rows written here therefore match the where arguments
        // of the other methods.
        values.put("DOC_TIPO", "" + reportField.getKind());
        values.put("DOC_NUMERO", reportField.getSpan());
        values.put("CP_CLIENTE", reportField.getRow());
        values.put("CP_AUTONUM", reportField.getColumn());
        values.put("CR_IMPORTE", reportField.getRatio());
        values.put("CR_TIPO_COBRO", "" + reportField.getSymbol());
        // An offset of 0 is stored as NULL. findOne and findAll turn a NULL CR_FECHA back into 0,
        // so a zero offset survives the round trip.
        if (reportField.getOffset() != 0L) {
            values.put("CR_FECHA", reportField.getOffset());
        } else {
            values.putNull("CR_FECHA");
        }
        // FINALIZADO holds 1 for true and 0 for false. The readers treat only the value 1 as true.
        values.put("FINALIZADO", (reportField.isRequired()) ? 1 : 0);
        db.insertOrThrow("DOCUMENTOS_COBROS", null, values);
    }

    /**
     * Sets FINALIZADO to 1 on the row that matches all six key values and leaves its other columns
     * untouched. If no row matches, nothing changes.
     */
    static void markFinalized(SQLiteDatabase db, int docYear, int docChannel, char docType,
                              int docNumber, int clientCode, int autoIncrement) {
        ContentValues values = new ContentValues();
        values.put("FINALIZADO", 1);
        String whereClause = "DOC_EJERCICIO=? AND " +
                             "DOC_CANAL=? AND " +
                             "DOC_TIPO=? AND " +
                             "DOC_NUMERO=? AND " +
                             "CP_CLIENTE=? AND " +
                             "CP_AUTONUM=?";
        String[] whereArgs = new String[] {
                String.valueOf(docYear),
                String.valueOf(docChannel),
                String.valueOf(docType),
                String.valueOf(docNumber),
                String.valueOf(clientCode),
                String.valueOf(autoIncrement)
        };
        db.update("DOCUMENTOS_COBROS", values, whereClause, whereArgs);
    }

    /**
     * Resets FINALIZADO to 0 on every row with this client and autonumber pair, across all
     * documents, because the document columns are not part of the filter.
     */
    static void clearFinalized(SQLiteDatabase db, int clientCode, int autoIncrement) {
        ContentValues values = new ContentValues();
        values.put("FINALIZADO", 0);
        String whereClause = "CP_CLIENTE=? AND CP_AUTONUM=?";
        String[] whereArgs = new String[] {
                String.valueOf(clientCode),
                String.valueOf(autoIncrement)
        };
        db.update("DOCUMENTOS_COBROS", values, whereClause, whereArgs);
    }

    /**
     * Locates the row by the ReportField's six key values and rewrites its stored values.
     * CP_CLIENTE and CP_AUTONUM are set to the same values used in the where clause, so the row
     * keeps its key. Only CR_IMPORTE, CR_TIPO_COBRO, CR_FECHA and FINALIZADO can change.
     */
    static void update(SQLiteDatabase db, ReportField reportField) {
        ContentValues values = new ContentValues();
        values.put("CP_CLIENTE", reportField.getRow());
        values.put("CP_AUTONUM", reportField.getColumn());
        values.put("CR_IMPORTE", reportField.getRatio());
        values.put("CR_TIPO_COBRO", "" + reportField.getSymbol());
        // This follows the same zero-to-NULL rule as insert, so an offset of 0 clears the stored
        // date.
        if (reportField.getOffset() != 0L) {
            values.put("CR_FECHA", reportField.getOffset());
        } else {
            values.putNull("CR_FECHA");
        }
        values.put("FINALIZADO", (reportField.isRequired()) ? 1 : 0);
        String whereClause = "DOC_EJERCICIO=? AND " +
                             "DOC_CANAL=? AND " +
                             "DOC_TIPO=? AND " +
                             "DOC_NUMERO=? AND " +
                             "CP_CLIENTE=? AND " +
                             "CP_AUTONUM=?";
        String[] whereArgs = new String[] {
                String.valueOf(reportField.getIndex()),
                String.valueOf(reportField.getLevel()),
                String.valueOf(reportField.getKind()),
                String.valueOf(reportField.getSpan()),
                String.valueOf(reportField.getRow()),
                String.valueOf(reportField.getColumn())
        };
        db.update("DOCUMENTOS_COBROS", values, whereClause, whereArgs);
    }

    /**
     * Returns the row that matches all six key values as a ReportField, or null when none matches.
     * Only the four value columns are selected; the key fields come from the arguments.
     */
    static ReportField findOne(SQLiteDatabase db, int docYear, int docChannel, char docType,
                           int docNumber, int clientCode, int autoIncrement) {
        ReportField reportField = null;
        String queryString = "SELECT CR_IMPORTE, CR_TIPO_COBRO, CR_FECHA, FINALIZADO " +
                             "FROM DOCUMENTOS_COBROS WHERE " +
                             "DOC_EJERCICIO=? AND " +
                             "DOC_CANAL=? AND " +
                             "DOC_TIPO=? AND " +
                             "DOC_NUMERO=? AND " +
                             "CP_CLIENTE=? AND " +
                             "CP_AUTONUM=?";
        String[] queryArgs = new String[] {
                String.valueOf(docYear),
                String.valueOf(docChannel),
                String.valueOf(docType),
                String.valueOf(docNumber),
                String.valueOf(clientCode),
                String.valueOf(autoIncrement)
        };
        Cursor c = db.rawQuery(queryString, queryArgs);
        // An empty result leaves reportField null, and the cursor is closed below in both cases.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            double ratio = c.getDouble(0);
            String symbolString = c.getString(1);
            // Takes the first character of CR_TIPO_COBRO. It expects at least one character, as
            // insert and update always write.
            char symbol = symbolString.charAt(0);
            long offset = (c.isNull(2)) ? 0L : c.getLong(2);
            int finalizedFlag = c.getInt(3);
            // Any FINALIZADO value other than 1 gives required false.
            boolean required = (finalizedFlag == 1);
            reportField = new ReportField(docYear, docChannel, docType, docNumber,
                                          clientCode, autoIncrement, ratio, symbol, offset, required);
        }
        if (c != null) {
            c.close();
        }
        return reportField;
    }

    /**
     * Lists the collection rows of one document. Each ReportField takes the document key from the
     * arguments and the client, autonumber and values from its row. With pendingRequired true
     * every row is returned. An empty result gives an empty list, never null.
     */
    static List<ReportField> findAll(SQLiteDatabase db, int docYear, int docChannel,
                                     char docType, int docNumber, boolean pendingRequired) {
        List<ReportField> reportFields = new ArrayList<>();
        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append("SELECT " +
                             "CP_CLIENTE, " +
                             "CP_AUTONUM, " +
                             "CR_IMPORTE, " +
                             "CR_TIPO_COBRO, " +
                             "CR_FECHA, " +
                             "FINALIZADO " +
                             "FROM DOCUMENTOS_COBROS WHERE " +
                             "DOC_EJERCICIO=? AND DOC_CANAL=? AND DOC_TIPO=? AND DOC_NUMERO=? ");
        // Without the flag only rows not yet finalized are returned
        if (!pendingRequired) {
            // The base query ends in "DOC_NUMERO=? " with a trailing space, so the finished
            // condition reads "DOC_NUMERO=? AND FINALIZADO=0".
            queryStringBuilder.append("AND FINALIZADO=0");
        }
        String queryString = queryStringBuilder.toString();
        String[] queryArgs = new String[] {
                String.valueOf(docYear),
                String.valueOf(docChannel),
                String.valueOf(docType),
                String.valueOf(docNumber)
        };
        Cursor c = db.rawQuery(queryString, queryArgs);
        // The getCount guard is needed because the do-while reads the first row before any
        // moveToNext check. No ORDER BY is given, so rows come in the order SQLite returns them.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                int clientCode = c.getInt(0);
                int autoIncrement = c.getInt(1);
                double ratio = c.getDouble(2);
                String symbolString = c.getString(3);
                char symbol = symbolString.charAt(0);
                // Column positions are two higher than in findOne, because CP_CLIENTE and
                // CP_AUTONUM are selected first. A NULL CR_FECHA becomes 0L.
                long offset = (c.isNull(4)) ? 0L : c.getLong(4);
                int finalizedFlag = c.getInt(5);
                boolean required = (finalizedFlag == 1);
                ReportField reportField = new ReportField(docYear, docChannel, docType, docNumber,
                                                    clientCode, autoIncrement, ratio, symbol, offset, required);
                reportFields.add(reportField);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return reportFields;
    }

}
