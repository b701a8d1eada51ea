/*
 * Reads and writes document headers in the DOCUMENTOS table of a caller-supplied SQLite database.
 * Each header is keyed by year (EJERCICIO), series (CANAL), a one-character type (TIPO) and number
 * (NUMERO). Small setters change one or two columns by that key, while insertDocument and
 * updateDocument map a whole Document onto the columns. findDocument and the query methods read
 * the same columns back by position into Document objects or adapter summaries. nextNumber
 * combines the local maximum with counters kept in AppSettings, and finalizeDocument and
 * reopenDocument add or remove the matching MOVIMIENTOS rows. No method here opens a transaction,
 * so callers that need several writes to be atomic must wrap them.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.clients.ClientAddress;
import app.document.Document;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.NumberFormatter;
import es.brasalor.mobile.features.docs.ui.DocumentAdapter;
import sales.LineaVenta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stateless, package-private holder of static helpers; every method takes the open database from
 * the caller and leaves closing it to the caller. Parameter order for the key varies between
 * methods, either (year, number, series, type) or (year, series, type, number), so check each
 * signature before calling.
 */
class DocumentDao {

    /**
     * Writes ENTREGADO as 1 or 0 for one header. The row count returned by update is ignored, so a
     * key that matches no row changes nothing and reports nothing.
     */
    static void setDelivered(SQLiteDatabase database, int year, int number, int series, char type, boolean delivered) {
        ContentValues values = new ContentValues();
        values.put("ENTREGADO", delivered ? 1 : 0);
        // The argument array follows the placeholder order in the WHERE clause (year, series,
        // type, number), not the parameter order; the char type is turned into a one-character
        // string so it compares equal to the TEXT stored by insertDocument.
        String[] whereArgs = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }

    /**
     * Overwrites ESTADO alone. insertDocument sets ESTADO only when the row is created and
     * updateDocument never writes it, so later status changes go through this method,
     * finalizeDocument, reopenDocument or markDownloaded.
     */
    static void setState(SQLiteDatabase database, int year, int number, int series, char type, int state) {
        ContentValues values = new ContentValues();
        values.put("ESTADO", state);
        String[] whereArgs = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }

    /**
     * Marks a header as finished (FINALIZADO = 1) with the given ESTADO, then records a
     * MOVIMIENTOS entry for it. The header update must come first, because the action code for the
     * movement is taken from the document as it reads back after that update.
     */
    static void finalizeDocument(SQLiteDatabase database, int year, int number, int series, char type, int state) {
        ContentValues docValues = new ContentValues();
        docValues.put("FINALIZADO", 1);
        docValues.put("ESTADO", state);
        String[] docWhere = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", docValues, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", docWhere);

        // Reloads the header through findDocument so that isFinished and isInvoiced reflect the
        // row as now stored, not a Document the caller may hold.
        Document document = findDocument(database, year, number, series, type);
        // 'N' is kept when the row is not found or isFinished is false. Otherwise the action is
        // 'R' when isInvoiced is true and 'G' when it is false.
        String action = "N";
        if (document != null && document.isFinished()) {
            action = document.isInvoiced() ? "R" : "G";
        }

        // The four references are written in the order year, series, type, number, the same order
        // reopenDocument uses to delete them. Changing the order here would leave reopenDocument
        // unable to find the movement.
        MovementDao.insert(database, Calendar.getInstance(), 0, 'L', "DOCUMENTOS", Calendar.getInstance(), action,
                String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number));
    }

    /**
     * Stores or clears FIRMA_PATH for one header; a null path is written as SQL NULL, which the
     * "pendiente_firma" filter in the query methods treats as unsigned. insertDocument and
     * updateDocument also write FIRMA_PATH (from getRouteCode), so a full update afterwards
     * replaces what this method set.
     */
    static void setSignaturePath(SQLiteDatabase database, int year, int number, int series, char type, String signaturePath) {
        ContentValues values = new ContentValues();
        if (signaturePath == null) {
            values.putNull("FIRMA_PATH");
        } else {
            values.put("FIRMA_PATH", signaturePath);
        }
        String[] whereArgs = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }

    /**
     * Stores or clears FIRMA_NOMBRE; null becomes SQL NULL. Like FIRMA_PATH, this column is
     * rewritten by insertDocument and updateDocument from getAddressCode, so the value set here
     * survives only until the next full update.
     */
    static void setSignatureName(SQLiteDatabase database, int year, int number, int series, char type, String signerName) {
        ContentValues values = new ContentValues();
        if (signerName == null) {
            values.putNull("FIRMA_NOMBRE");
        } else {
            values.put("FIRMA_NOMBRE", signerName);
        }
        String[] whereArgs = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }

    /**
     * IMPRESO is written only by this method; insertDocument and updateDocument leave it out of
     * their value sets, so the printed flag survives full updates.
     */
    static void setPrinted(SQLiteDatabase database, int year, int number, int series, char type, boolean printed) {
        ContentValues values = new ContentValues();
        values.put("IMPRESO", printed ? 1 : 0);
        String[] whereArgs = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }

    /**
     * Sets LINEAS_INSERTADAS_DESCARGADO to 1 or 0. The same column is also written from isInvoiced
     * by insertDocument and updateDocument, and reset to 0 by markDownloaded.
     */
    static void setInsertedLinesDownloaded(SQLiteDatabase database, int year, int number, int series, char type, boolean downloaded) {
        ContentValues values = new ContentValues();
        values.put("LINEAS_INSERTADAS_DESCARGADO", downloaded ? 1 : 0);
        String[] whereArgs = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }

    /**
     * Undoes finalizeDocument: clears FINALIZADO, sets the given ESTADO and deletes the movements
     * of this document. The delete matches on table name and all four references, so it removes
     * every DOCUMENTOS movement for this key, not only the last one that finalizeDocument added.
     */
    static void reopenDocument(SQLiteDatabase database, int year, int number, int series, char type, int state) {
        ContentValues docValues = new ContentValues();
        docValues.put("FINALIZADO", 0);
        docValues.put("ESTADO", state);
        String[] docWhere = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", docValues, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", docWhere);

        database.delete("MOVIMIENTOS",
                "TABLA=? AND REFERENCIA1=? AND REFERENCIA2=? AND REFERENCIA3=? AND REFERENCIA4=?",
                new String[]{"DOCUMENTOS", String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)});
    }

    /**
     * Totals the lines of one document from DOCUMENTOS_LINEAS into a Bundle under "total_uds" (sum
     * of CANTIDAD), "total_bruto" (sum of TOTAL) and "num_lineas" (row count). An aggregate query
     * without GROUP BY returns one row even for a document with no lines, so num_lineas is 0 in
     * that case. The Bundle is empty only when the cursor is null or has no rows.
     */
    static Bundle getDocumentTotals(SQLiteDatabase database, int year, int number, int series, char type) {
        // Here the placeholder order is year, number, series, type, so the argument array differs
        // from the setters above.
        String[] args = new String[]{String.valueOf(year), String.valueOf(number), String.valueOf(series), "" + type};
        Bundle result = new Bundle();
        String sql = "SELECT SUM(CANTIDAD) AS TOTALUDS, SUM(TOTAL) AS TOTALBRUTO, COUNT(*) AS NUMLINEAS"
                + " FROM DOCUMENTOS_LINEAS WHERE EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=?";

        Cursor cursor = database.rawQuery(sql, args);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            float units = cursor.getFloat(0);
            double total = cursor.getDouble(1);
            int lines = cursor.getInt(2);

            result.putFloat("total_uds", units);
            result.putDouble("total_bruto", total);
            result.putInt("num_lineas", lines);
            cursor.close();
        }

        return result;
    }

    /**
     * Deletes only the header; lines in DOCUMENTOS_LINEAS and movements are not touched here. The
     * parameter order is (year, series, type, number), unlike the setters, and the return value is
     * the number of rows removed, 0 when the key does not exist.
     */
    static int deleteDocument(SQLiteDatabase database, int year, int series, char type, int number) {
        String[] whereArgs = new String[]{String.valueOf(year), String.valueOf(number), String.valueOf(series), "" + type};
        return database.delete("DOCUMENTOS", "EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=?", whereArgs);
    }

    /**
     * Removes every header; a null WHERE clause matches all rows.
     */
    static void deleteAll(SQLiteDatabase database) {
        database.delete("DOCUMENTOS", null, null);
    }

    /**
     * Removes all headers of one type across every year and series.
     */
    static void deleteByType(SQLiteDatabase database, char type) {
        database.delete("DOCUMENTOS", "TIPO=?", new String[]{"" + type});
    }

    /**
     * Removes the open headers (ESTADO 0) that have no line left.
     */
    static void deleteEmptyDocuments(SQLiteDatabase database) {
        // The correlated subquery joins each header to its lines on all four key columns, so a
        // header is kept as soon as one line with the same key exists. ESTADO is bound as the
        // string "0".
        database.delete("DOCUMENTOS", "ESTADO=? AND NOT EXISTS (SELECT 1 FROM DOCUMENTOS_LINEAS L WHERE L.EJERCICIO=DOCUMENTOS.EJERCICIO"
                + " AND L.CANAL=DOCUMENTOS.CANAL AND L.TIPO=DOCUMENTOS.TIPO AND L.NUMERO=DOCUMENTOS.NUMERO)", new String[]{"0"});
    }

    /**
     * COUNT(*) always yields exactly one row, which is why moveToFirst and getInt(0) are called
     * without checking the row count. The parameter order is (year, series, type, number).
     */
    static boolean existsDocument(SQLiteDatabase database, int year, int series, char type, int number) {
        String[] args = new String[]{String.valueOf(year), String.valueOf(number), String.valueOf(series), "" + type};
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM DOCUMENTOS WHERE EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=?", args);
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Returns true when another document in the same year, series and type has OPERACION_TIPO 'AB'
     * and an OPERACION_REF equal to this number. For example, number 37 has a credit note if some
     * row of that type stores OPERACION_TIPO 'AB' and OPERACION_REF "37". The number is bound as
     * text because insertDocument stores OPERACION_REF from a String.
     */
    static boolean hasCreditNote(SQLiteDatabase database, int year, int series, char type, int number) {
        String[] args = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM DOCUMENTOS WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND OPERACION_TIPO='AB' AND OPERACION_REF=?", args);
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Builds a full column set from the Document and inserts it, returning the number actually
     * used. A year of 0 becomes the current calendar year and a number of 0 is drawn from
     * nextNumber, so the caller must take the number from the return value rather than from the
     * Document. Most fields whose value is 0, null or empty are written as SQL NULL. insertOrThrow
     * raises an SQLException instead of returning -1 when SQLite rejects the row.
     */
    static int insertDocument(SQLiteDatabase database, Document document, Context context) {
        ContentValues docValues = new ContentValues();
        // A zero year is replaced before nextNumber runs, so the new number is computed against
        // the year that is actually stored.
        int year = document.getYear() != 0 ? document.getYear() : Calendar.getInstance().get(Calendar.YEAR);
        int number;
        if (document.getNumber() != 0) {
            number = document.getNumber();
        } else {
            // For example, with a local maximum of 41 for this year, series and type and a server
            // counter of 45, the new document gets number 46.
            number = nextNumber(database, year, document.getSeries(), document.getType(), context);
        }

        docValues.put("EJERCICIO", year);
        docValues.put("CANAL", document.getSeries());
        docValues.put("TIPO", "" + document.getType());
        docValues.put("NUMERO", number);
        // REPRESENTANTE receives getLinePosition; a value of 0 is stored as NULL. findDocument
        // reads the column back with getInt, so NULL and 0 both arrive as "no value".
        if (document.getLinePosition() != 0) {
            docValues.put("REPRESENTANTE", document.getLinePosition());
        } else {
            docValues.putNull("REPRESENTANTE");
        }
        // Dates are stored as epoch milliseconds in the same form that the range filters in the
        // query methods compare against; 0 means no date and becomes NULL.
        if (document.getDateMillis() != 0L) {
            docValues.put("FECHA", document.getDateMillis());
        } else {
            docValues.putNull("FECHA");
        }
        if (document.getDueDateMillis() != 0L) {
            docValues.put("ENTREGA_FECHA", document.getDueDateMillis());
        } else {
            docValues.putNull("ENTREGA_FECHA");
        }

        // CLIENTE takes getHeaderId and is always written, even when it is 0. It is the column
        // joined to CLIENTES.AUTONUM and matched by hasDocumentsForClient.
        docValues.put("CLIENTE", document.getHeaderId());
        if (document.getPaymentCode() != null) {
            docValues.put("MONEDA", document.getPaymentCode());
        } else {
            docValues.putNull("MONEDA");
        }

        if (document.getSubtotal() != 0) {
            docValues.put("VALOR", document.getSubtotal());
        } else {
            docValues.putNull("VALOR");
        }
        if (document.getTaxGroupId() != 0) {
            docValues.put("TARIFA", document.getTaxGroupId());
        } else {
            docValues.putNull("TARIFA");
        }
        // ALMACEN is filled from getCustomerId and DOMICILIO from getWarehouseId; findDocument
        // returns these columns in the same constructor slots, so the pairing must stay consistent
        // on both sides.
        if (document.getCustomerId() != 0) {
            docValues.put("ALMACEN", document.getCustomerId());
        } else {
            docValues.putNull("ALMACEN");
        }
        if (document.getWarehouseId() != 0) {
            docValues.put("DOMICILIO", document.getWarehouseId());
        } else {
            docValues.putNull("DOMICILIO");
        }

        // The tax type "EXENTO" is stored as NULL, exactly like a missing tax type. Every reader
        // turns NULL back into "EXENTO", so an exempt or untyped document comes back as "EXENTO".
        if (document.getTaxType() != null) {
            if (document.getTaxType().equals("EXENTO")) {
                docValues.putNull("IVA_TIPO");
            } else {
                docValues.put("IVA_TIPO", document.getTaxType());
            }
        } else {
            docValues.putNull("IVA_TIPO");
        }

        // Percentages are always written, including 0, unlike the identifier columns above.
        docValues.put("IVA_PORCENTAJE", document.getIvaPercent());
        docValues.put("RECARGO_PORCENTAJE", document.getRecargoPercent());

        if (document.getPaymentTermId() != 0) {
            docValues.put("FORMA_PAGO", document.getPaymentTermId());
        } else {
            docValues.putNull("FORMA_PAGO");
        }

        docValues.put("DTO1_PORCENTAJE", document.getDiscountPercent());
        docValues.put("DTO2_PORCENTAJE", document.getDiscount2Percent());
        docValues.put("BRUTO", document.getBaseAmount());
        docValues.put("DTO1_TOTAL", document.getDiscountAmount());
        docValues.put("DTO2_TOTAL", document.getDiscount2Amount());
        docValues.put("BASE_IMPONIBLE", document.getNetBase());
        docValues.put("IVA_TOTAL", document.getIvaAmount());
        docValues.put("RECARGO_TOTAL", document.getReAmount());
        docValues.put("TOTAL", document.getTotalAmount());
        docValues.put("COBRO_IMPORTE", document.getPaymentAmount());
        // '*' means "no payment method" and becomes NULL; the readers map a NULL COBRO_TIPO back
        // to '*', and sumCollectionsBefore and sumCollectionsInRange use '*' to mean "any payment
        // type".
        if (document.getPaymentMethodCode() != '*') {
            docValues.put("COBRO_TIPO", "" + document.getPaymentMethodCode());
        } else {
            docValues.putNull("COBRO_TIPO");
        }

        // BULTOS, DEPARTAMENTO, VOLUMEN and PESO take getTariffId, getSectionId,
        // getRetentionPercent and getCommissionPercent. The readers pass these columns back to the
        // Document constructor in the same positions.
        docValues.put("BULTOS", document.getTariffId());
        docValues.put("DEPARTAMENTO", document.getSectionId());
        docValues.put("VOLUMEN", document.getRetentionPercent());
        docValues.put("PESO", document.getCommissionPercent());
        // FINALIZADO comes from isUploaded, DESCARGADO from isFinished and ENTREGADO from
        // isExported, each stored as 1 or 0. deleteOldDownloaded removes old rows only when
        // DESCARGADO is 1.
        docValues.put("FINALIZADO", document.isUploaded() ? 1 : 0);
        docValues.put("DESCARGADO", document.isFinished() ? 1 : 0);
        docValues.put("ENTREGADO", document.isExported() ? 1 : 0);
        // Both null and "" are stored as NULL, so an empty note reads back as null, not as an
        // empty string.
        if (document.getObservations() != null && !document.getObservations().isEmpty()) {
            docValues.put("OBSERVACIONES", document.getObservations());
        } else {
            docValues.putNull("OBSERVACIONES");
        }

        // ESTADO is set only here at creation; getEmptyDocumentInfo, deleteEmptyDocuments and
        // queryUnprocessedDocuments treat ESTADO 0 as an open document.
        docValues.put("ESTADO", document.getStatus());
        docValues.put("VALIDADO", document.isPrintable() ? 1 : 0);
        // ORIGEN is always written as a one-character string, which the readers rely on when they
        // call charAt(0) on it without a null check.
        docValues.put("ORIGEN", "" + document.getOrigin());
        // SERVER_EJERCICIO takes getDecimals and SERVER_NUMERO takes getSequence; markDownloaded
        // later overwrites both with the server's own year and number.
        docValues.put("SERVER_EJERCICIO", document.getDecimals());
        docValues.put("SERVER_NUMERO", document.getSequence());
        docValues.put("CANTIDAD", document.getLineAmount());
        // RETENCION_PORCENTAJE, RETENCION_IMPORTE and PORTES take getExchangeRate, getGrossTotal
        // and getProfitMargin, and the readers return them in the matching constructor positions.
        docValues.put("RETENCION_PORCENTAJE", document.getExchangeRate());
        docValues.put("RETENCION_IMPORTE", document.getGrossTotal());
        docValues.put("PORTES", document.getProfitMargin());
        // COBRO_FECHA is the collection timestamp used by queryCollectionDocuments and the sum
        // methods; 0 means not collected and is stored as NULL, which no range comparison matches.
        if (document.getBillingDateMillis() != 0L) {
            docValues.put("COBRO_FECHA", document.getBillingDateMillis());
        } else {
            docValues.putNull("COBRO_FECHA");
        }
        if (document.getClosingDateMillis() != 0L) {
            docValues.put("FECHA_CREACION", document.getClosingDateMillis());
        } else {
            docValues.putNull("FECHA_CREACION");
        }

        // MARCA and TEMPORADA feed the brand and season filters; a NULL in either is treated by
        // those filters as a match for any brand or season.
        if (document.getCarrierCode() != null) {
            docValues.put("MARCA", document.getCarrierCode());
        } else {
            docValues.putNull("MARCA");
        }
        if (document.getAgentCode() != null) {
            docValues.put("TEMPORADA", document.getAgentCode());
        } else {
            docValues.putNull("TEMPORADA");
        }
        // FIRMA_NOMBRE and FIRMA_PATH are filled here from getAddressCode and getRouteCode, the
        // same columns that setSignatureName and setSignaturePath change.
        if (document.getAddressCode() != null) {
            docValues.put("FIRMA_NOMBRE", document.getAddressCode());
        } else {
            docValues.putNull("FIRMA_NOMBRE");
        }
        if (document.getRouteCode() != null) {
            docValues.put("FIRMA_PATH", document.getRouteCode());
        } else {
            docValues.putNull("FIRMA_PATH");
        }

        // OPERACION_TIPO and OPERACION_REF link a credit note ('AB') to the number it rectifies;
        // hasCreditNote and queryDocumentSummaries look them up.
        if (document.getRectifyType() != null) {
            docValues.put("OPERACION_TIPO", document.getRectifyType());
        } else {
            docValues.putNull("OPERACION_TIPO");
        }
        if (document.getRectifiedNumber() != null) {
            docValues.put("OPERACION_REF", document.getRectifiedNumber());
        } else {
            docValues.putNull("OPERACION_REF");
        }

        // ERP_EJERCICIO, ERP_NUMERO and ERP_DEPARTAMENTO take getAgentId, getZoneId and getRouteId
        // and are always written; ERP_DOCUMENTO is NULL when getCustomNumber is null.
        docValues.put("ERP_EJERCICIO", document.getAgentId());
        docValues.put("ERP_NUMERO", document.getZoneId());
        docValues.put("ERP_DEPARTAMENTO", document.getRouteId());
        if (document.getCustomNumber() != null) {
            docValues.put("ERP_DOCUMENTO", document.getCustomNumber());
        } else {
            docValues.putNull("ERP_DOCUMENTO");
        }
        // LINEAS_INSERTADAS_DESCARGADO takes isInvoiced and EMAIL_ENVIADO takes isPaid, both as 1
        // or 0.
        docValues.put("LINEAS_INSERTADAS_DESCARGADO", document.isInvoiced() ? 1 : 0);
        docValues.put("EMAIL_ENVIADO", document.isPaid() ? 1 : 0);
        // PERIODO_EJERCICIO and PERIODO_NUMERO take getCashId and getCashRegisterId, with 0 stored
        // as NULL; the readers turn NULL back into 0.
        if (document.getCashId() != 0) {
            docValues.put("PERIODO_EJERCICIO", document.getCashId());
        } else {
            docValues.putNull("PERIODO_EJERCICIO");
        }
        if (document.getCashRegisterId() != 0) {
            docValues.put("PERIODO_NUMERO", document.getCashRegisterId());
        } else {
            docValues.putNull("PERIODO_NUMERO");
        }

        // IMPRESO and DRIVE_FOLDER_ID are not part of this insert, so they start with whatever the
        // table gives them by default.
        database.insertOrThrow("DOCUMENTOS", null, docValues);
        return number;
    }

    /**
     * COUNT(*) always returns one row, so the result is false for a client with no headers rather
     * than an error.
     */
    static boolean hasDocumentsForClient(SQLiteDatabase database, int customerId) {
        String[] args = new String[]{String.valueOf(customerId)};
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM DOCUMENTOS WHERE CLIENTE=?", args);
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Checks only the highest-numbered document below 100000 for this year, series and type, and
     * reports whether it is open (ESTADO 0) with no lines. The Bundle always holds "sin_lineas";
     * the "doc_*" keys are present only when it is true. For example, if number 12 is the highest,
     * has ESTADO 0 and no lines, the Bundle holds sin_lineas true and doc_numero 12. An empty
     * document with a lower number is not reported.
     */
    static Bundle getEmptyDocumentInfo(SQLiteDatabase database, int year, int series, char type) {
        Bundle result = new Bundle();
        boolean emptyDocument = false;
        int number = getMaxNumber(database, year, series, type);

        // A maximum of 0 means no document is numbered below 100000, so no lookup is made and
        // sin_lineas stays false.
        if (number > 0) {
            String[] args = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM DOCUMENTOS WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND ESTADO=0", args);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();

            if (count > 0) {
                // The header query's argument array is reused because both statements bind their
                // placeholders in the same order: year, series, type, number.
                Cursor linesCursor = database.rawQuery("SELECT COUNT(*) FROM DOCUMENTOS_LINEAS WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", args);
                linesCursor.moveToFirst();
                int lineCount = linesCursor.getInt(0);
                linesCursor.close();
                if (lineCount == 0) {
                    emptyDocument = true;
                    result.putInt("doc_ejercicio", year);
                    result.putInt("doc_canal", series);
                    result.putChar("doc_tipo", type);
                    result.putInt("doc_numero", number);
                }
            }
        }

        result.putBoolean("sin_lineas", emptyDocument);
        return result;
    }

    /**
     * Deletes headers with DESCARGADO = 1 whose FECHA is earlier than the current moment minus the
     * given number of days; days of 0 or less deletes nothing. For example, days = 30 removes
     * downloaded headers dated more than 30 days before now. Headers with a NULL FECHA never
     * satisfy the comparison and are kept, and lines of the deleted headers are left in place.
     */
    static void deleteOldDownloaded(SQLiteDatabase database, int days) {
        if (days > 0) {
            Calendar oldDate = Calendar.getInstance();
            oldDate.add(Calendar.DAY_OF_MONTH, -days);
            database.delete("DOCUMENTOS", "FECHA<? AND DESCARGADO=1", new String[]{Long.toString(oldDate.getTimeInMillis())});
        }
    }

    /**
     * Rewrites every header column that insertDocument sets, except the four key columns,
     * FINALIZADO, DESCARGADO and ESTADO; it also writes DRIVE_FOLDER_ID, which the insert does
     * not. The row is located through the Document's own year, series, type and number, so the
     * Document must carry the key actually stored (for example the number returned by
     * insertDocument), and this method cannot renumber a document.
     */
    static void updateDocument(SQLiteDatabase database, Document document) {
        ContentValues docValues = new ContentValues();
        if (document.getLinePosition() != 0) {
            docValues.put("REPRESENTANTE", document.getLinePosition());
        } else {
            docValues.putNull("REPRESENTANTE");
        }
        // The same rule as the insert applies: 0 millis and null strings are written as NULL, so
        // clearing a field on the Document clears it in the row.
        if (document.getDateMillis() != 0L) {
            docValues.put("FECHA", document.getDateMillis());
        } else {
            docValues.putNull("FECHA");
        }
        if (document.getDueDateMillis() != 0L) {
            docValues.put("ENTREGA_FECHA", document.getDueDateMillis());
        } else {
            docValues.putNull("ENTREGA_FECHA");
        }

        docValues.put("CLIENTE", document.getHeaderId());
        if (document.getPaymentCode() != null) {
            docValues.put("MONEDA", document.getPaymentCode());
        } else {
            docValues.putNull("MONEDA");
        }

        if (document.getSubtotal() != 0) {
            docValues.put("VALOR", document.getSubtotal());
        } else {
            docValues.putNull("VALOR");
        }
        if (document.getTaxGroupId() != 0) {
            docValues.put("TARIFA", document.getTaxGroupId());
        } else {
            docValues.putNull("TARIFA");
        }
        if (document.getCustomerId() != 0) {
            docValues.put("ALMACEN", document.getCustomerId());
        } else {
            docValues.putNull("ALMACEN");
        }
        if (document.getWarehouseId() != 0) {
            docValues.put("DOMICILIO", document.getWarehouseId());
        } else {
            docValues.putNull("DOMICILIO");
        }

        if (document.getTaxType() != null) {
            // "EXENTO" is again stored as NULL so that the round trip through findDocument gives
            // the same value back.
            if (document.getTaxType().equals("EXENTO")) {
                docValues.putNull("IVA_TIPO");
            } else {
                docValues.put("IVA_TIPO", document.getTaxType());
            }
        } else {
            docValues.putNull("IVA_TIPO");
        }

        docValues.put("IVA_PORCENTAJE", document.getIvaPercent());
        docValues.put("RECARGO_PORCENTAJE", document.getRecargoPercent());

        if (document.getPaymentTermId() != 0) {
            docValues.put("FORMA_PAGO", document.getPaymentTermId());
        } else {
            docValues.putNull("FORMA_PAGO");
        }

        docValues.put("DTO1_PORCENTAJE", document.getDiscountPercent());
        docValues.put("DTO2_PORCENTAJE", document.getDiscount2Percent());
        docValues.put("BRUTO", document.getBaseAmount());
        docValues.put("DTO1_TOTAL", document.getDiscountAmount());
        docValues.put("DTO2_TOTAL", document.getDiscount2Amount());
        docValues.put("BASE_IMPONIBLE", document.getNetBase());
        docValues.put("IVA_TOTAL", document.getIvaAmount());
        docValues.put("RECARGO_TOTAL", document.getReAmount());
        docValues.put("TOTAL", document.getTotalAmount());
        docValues.put("COBRO_IMPORTE", document.getPaymentAmount());
        if (document.getPaymentMethodCode() != '*') {
            docValues.put("COBRO_TIPO", "" + document.getPaymentMethodCode());
        } else {
            docValues.putNull("COBRO_TIPO");
        }

        docValues.put("BULTOS", document.getTariffId());
        docValues.put("DEPARTAMENTO", document.getSectionId());
        docValues.put("VOLUMEN", document.getRetentionPercent());
        docValues.put("PESO", document.getCommissionPercent());
        // ENTREGADO is rewritten from isExported, while FINALIZADO and DESCARGADO are left alone;
        // those two change only through finalizeDocument, reopenDocument and markDownloaded after
        // the insert.
        docValues.put("ENTREGADO", document.isExported() ? 1 : 0);
        if (document.getObservations() != null && !document.getObservations().isEmpty()) {
            docValues.put("OBSERVACIONES", document.getObservations());
        } else {
            docValues.putNull("OBSERVACIONES");
        }

        // ESTADO is not in this value set, so an update never changes a document's status.
        docValues.put("VALIDADO", document.isPrintable() ? 1 : 0);
        docValues.put("ORIGEN", "" + document.getOrigin());
        docValues.put("SERVER_EJERCICIO", document.getDecimals());
        docValues.put("SERVER_NUMERO", document.getSequence());
        docValues.put("CANTIDAD", document.getLineAmount());
        docValues.put("RETENCION_PORCENTAJE", document.getExchangeRate());
        docValues.put("RETENCION_IMPORTE", document.getGrossTotal());
        docValues.put("PORTES", document.getProfitMargin());
        if (document.getBillingDateMillis() != 0L) {
            docValues.put("COBRO_FECHA", document.getBillingDateMillis());
        } else {
            docValues.putNull("COBRO_FECHA");
        }
        if (document.getClosingDateMillis() != 0L) {
            docValues.put("FECHA_CREACION", document.getClosingDateMillis());
        } else {
            docValues.putNull("FECHA_CREACION");
        }

        if (document.getCarrierCode() != null) {
            docValues.put("MARCA", document.getCarrierCode());
        } else {
            docValues.putNull("MARCA");
        }
        if (document.getAgentCode() != null) {
            docValues.put("TEMPORADA", document.getAgentCode());
        } else {
            docValues.putNull("TEMPORADA");
        }
        // A full update rewrites FIRMA_NOMBRE and FIRMA_PATH from the Document, replacing values
        // stored with setSignatureName or setSignaturePath unless the Document carries them too.
        if (document.getAddressCode() != null) {
            docValues.put("FIRMA_NOMBRE", document.getAddressCode());
        } else {
            docValues.putNull("FIRMA_NOMBRE");
        }
        if (document.getRouteCode() != null) {
            docValues.put("FIRMA_PATH", document.getRouteCode());
        } else {
            docValues.putNull("FIRMA_PATH");
        }

        if (document.getRectifyType() != null) {
            docValues.put("OPERACION_TIPO", document.getRectifyType());
        } else {
            docValues.putNull("OPERACION_TIPO");
        }
        if (document.getRectifiedNumber() != null) {
            docValues.put("OPERACION_REF", document.getRectifiedNumber());
        } else {
            docValues.putNull("OPERACION_REF");
        }

        docValues.put("ERP_EJERCICIO", document.getAgentId());
        docValues.put("ERP_NUMERO", document.getZoneId());
        docValues.put("ERP_DEPARTAMENTO", document.getRouteId());
        if (document.getCustomNumber() != null) {
            docValues.put("ERP_DOCUMENTO", document.getCustomNumber());
        } else {
            docValues.putNull("ERP_DOCUMENTO");
        }
        docValues.put("LINEAS_INSERTADAS_DESCARGADO", document.isInvoiced() ? 1 : 0);
        docValues.put("EMAIL_ENVIADO", document.isPaid());
        if (document.getCashId() != 0) {
            docValues.put("PERIODO_EJERCICIO", document.getCashId());
        } else {
            docValues.putNull("PERIODO_EJERCICIO");
        }
        if (document.getCashRegisterId() != 0) {
            docValues.put("PERIODO_NUMERO", document.getCashRegisterId());
        } else {
            docValues.putNull("PERIODO_NUMERO");
        }
        // DRIVE_FOLDER_ID is written only by this method and read back last by every full reader;
        // null clears it.
        if (document.getInternalNote() != null) {
            docValues.put("DRIVE_FOLDER_ID", document.getInternalNote());
        } else {
            docValues.putNull("DRIVE_FOLDER_ID");
        }

        // If no row matches this key, update affects nothing and the method returns without any
        // sign of it.
        String[] whereArgs = new String[]{String.valueOf(document.getYear()), String.valueOf(document.getSeries()), "" + document.getType(), String.valueOf(document.getNumber())};
        database.update("DOCUMENTOS", docValues, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }

    /**
     * Records the server's year and number for a local document, sets DESCARGADO to 1 and ESTADO
     * to 2, and resets LINEAS_INSERTADAS_DESCARGADO to 0 in a single update. The key is the local
     * one, not the server values being stored.
     */
    static void markDownloaded(SQLiteDatabase database, int year, int number, int series, char type, int serverYear, int serverNumber) {
        ContentValues values = new ContentValues();
        values.put("SERVER_EJERCICIO", serverYear);
        values.put("SERVER_NUMERO", serverNumber);
        values.put("DESCARGADO", 1);
        values.put("ESTADO", 2);
        values.put("LINEAS_INSERTADAS_DESCARGADO", 0);

        String[] whereArgs = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }

    /**
     * Rewrites only the quantity and amount columns, leaving discount percentages, tax rates and
     * every other field as they are; it suits recomputed totals after the lines change.
     */
    static void updateAmounts(SQLiteDatabase database, Document document) {
        ContentValues values = new ContentValues();
        values.put("CANTIDAD", document.getLineAmount());
        values.put("BRUTO", document.getBaseAmount());
        values.put("DTO1_TOTAL", document.getDiscountAmount());
        values.put("DTO2_TOTAL", document.getDiscount2Amount());
        values.put("BASE_IMPONIBLE", document.getNetBase());
        values.put("IVA_TOTAL", document.getIvaAmount());
        values.put("RECARGO_TOTAL", document.getReAmount());
        values.put("TOTAL", document.getTotalAmount());

        String[] whereArgs = new String[]{String.valueOf(document.getYear()), String.valueOf(document.getSeries()), "" + document.getType(), String.valueOf(document.getNumber())};
        database.update("DOCUMENTOS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }

    /**
     * Loads one header into a Document or returns null when the key has no row. Columns are read
     * by position, each index one more than the previous, so the SELECT list, this index chain and
     * the Document constructor order must change together. The year, series, type and number
     * passed to the constructor come from the arguments, not from the row.
     */
    static Document findDocument(SQLiteDatabase database, int year, int number, int series, char type) {
        String query = "SELECT REPRESENTANTE,FECHA,ENTREGA_FECHA,CLIENTE,MONEDA,VALOR,TARIFA,ALMACEN,DOMICILIO,IVA_TIPO,IVA_PORCENTAJE,RECARGO_PORCENTAJE,FORMA_PAGO,DTO1_PORCENTAJE,DTO2_PORCENTAJE,BRUTO,DTO1_TOTAL,DTO2_TOTAL,BASE_IMPONIBLE,IVA_TOTAL,RECARGO_TOTAL,TOTAL,COBRO_IMPORTE,COBRO_TIPO,BULTOS,DEPARTAMENTO,VOLUMEN,PESO,FINALIZADO,DESCARGADO,ENTREGADO,OBSERVACIONES,ESTADO,VALIDADO,ORIGEN,SERVER_EJERCICIO,SERVER_NUMERO,CANTIDAD,RETENCION_PORCENTAJE,RETENCION_IMPORTE,PORTES,COBRO_FECHA,FECHA_CREACION,MARCA,TEMPORADA,FIRMA_NOMBRE,FIRMA_PATH,OPERACION_TIPO,OPERACION_REF,ERP_EJERCICIO,ERP_NUMERO,ERP_DEPARTAMENTO,ERP_DOCUMENTO,LINEAS_INSERTADAS_DESCARGADO,EMAIL_ENVIADO,IMPRESO,PERIODO_EJERCICIO,PERIODO_NUMERO,DRIVE_FOLDER_ID"
                + " FROM DOCUMENTOS WHERE EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=?";

        // Placeholder order here is year, number, series, type.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(year), String.valueOf(number), String.valueOf(series), "" + type});
        Document document = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // REPRESENTANTE is column 0; the following indices are built one step at a time from
            // it, so inserting a column anywhere in the SELECT shifts every later read.
            int representanteId = cursor.getInt(0);
            int fechaIdx = 1;
            long fechaMillis = cursor.getLong(fechaIdx);
            int entregaFecha = fechaIdx + 1;
            long entregaFechaMillis = cursor.getLong(entregaFecha);
            int clienteId = entregaFecha + 1;
            int clienteVal = cursor.getInt(clienteId);
            int monedaIdx = clienteId + 1;
            String moneda = cursor.getString(monedaIdx);
            int valorIdx = monedaIdx + 1;
            float valorVal = cursor.getFloat(valorIdx);
            int tarifaIdx = valorIdx + 1;
            int tarifaVal = cursor.getInt(tarifaIdx);
            int almacenIdx = tarifaIdx + 1;
            int almacenVal = cursor.getInt(almacenIdx);
            int domicilioIdx = almacenIdx + 1;
            int domicilioVal = cursor.getInt(domicilioIdx);
            int ivaTipoIdx = domicilioIdx + 1;
            String ivaTipo = cursor.getString(ivaTipoIdx);
            int ivaPorcentajeIdx = ivaTipoIdx + 1;
            float ivaPorcentaje = cursor.getFloat(ivaPorcentajeIdx);
            int recargoPorcentajeIdx = ivaPorcentajeIdx + 1;
            float recargoPorcentaje = cursor.getFloat(recargoPorcentajeIdx);
            int formaPagoIdx = recargoPorcentajeIdx + 1;
            int formaPagoId = cursor.getInt(formaPagoIdx);
            int dto1Idx = formaPagoIdx + 1;
            float dto1Porcentaje = cursor.getFloat(dto1Idx);
            int dto2Idx = dto1Idx + 1;
            float dto2Porcentaje = cursor.getFloat(dto2Idx);
            int brutoIdx = dto2Idx + 1;
            double brutoImporte = cursor.getDouble(brutoIdx);
            int dto1ImporteIdx = brutoIdx + 1;
            double dto1Importe = cursor.getDouble(dto1ImporteIdx);
            int dto2ImporteIdx = dto1ImporteIdx + 1;
            double dto2Importe = cursor.getDouble(dto2ImporteIdx);
            int baseIdx = dto2ImporteIdx + 1;
            double baseImponible = cursor.getDouble(baseIdx);
            int ivaIdx = baseIdx + 1;
            double ivaImporte = cursor.getDouble(ivaIdx);
            int recargoIdx = ivaIdx + 1;
            double recargoImporte = cursor.getDouble(recargoIdx);
            int totalIdx = recargoIdx + 1;
            double total = cursor.getDouble(totalIdx);
            int cobroIdx = totalIdx + 1;
            double cobroImporte = cursor.getDouble(cobroIdx);
            int cobroTipoIdx = cobroIdx + 1;
            // A NULL COBRO_TIPO becomes '*', the same marker insertDocument turns into NULL.
            char cobroTipo = cursor.isNull(cobroTipoIdx) ? '*' : cursor.getString(cobroTipoIdx).charAt(0);
            int bultosIdx = cobroTipoIdx + 1;
            int bultos = cursor.getInt(bultosIdx);
            int departamentoIdx = bultosIdx + 1;
            int departamento = cursor.getInt(departamentoIdx);
            int volumenIdx = departamentoIdx + 1;
            float volumen = cursor.getFloat(volumenIdx);
            int pesoIdx = volumenIdx + 1;
            float peso = cursor.getFloat(pesoIdx);
            int finalizadoIdx = pesoIdx + 1;
            // Flags count as true only when the stored value is exactly 1; any other number, and
            // NULL as getInt reads it, gives false.
            boolean finalizado = cursor.getInt(finalizadoIdx) == 1;
            int descargadoIdx = finalizadoIdx + 1;
            boolean descargado = cursor.getInt(descargadoIdx) == 1;
            int entregadoIdx = descargadoIdx + 1;
            boolean entregado = cursor.getInt(entregadoIdx) == 1;
            int observacionesIdx = entregadoIdx + 1;
            String observaciones = cursor.getString(observacionesIdx);
            int estadoIdx = observacionesIdx + 1;
            int estado = cursor.getInt(estadoIdx);
            int validadoIdx = estadoIdx + 1;
            boolean validado = cursor.getInt(validadoIdx) == 1;
            int origenIdx = validadoIdx + 1;
            // ORIGEN is read with charAt(0) and no null check, which relies on insertDocument
            // always writing a one-character string.
            char origen = cursor.getString(origenIdx).charAt(0);
            int serverEjercicioIdx = origenIdx + 1;
            int serverEjercicio = cursor.getInt(serverEjercicioIdx);
            int serverNumeroIdx = serverEjercicioIdx + 1;
            int serverNumero = cursor.getInt(serverNumeroIdx);
            int cantidadIdx = serverNumeroIdx + 1;
            double cantidad = cursor.getDouble(cantidadIdx);
            int retencionPorcentajeIdx = cantidadIdx + 1;
            float retencionPorcentaje = cursor.getFloat(retencionPorcentajeIdx);
            int retencionImporteIdx = retencionPorcentajeIdx + 1;
            double retencionImporte = cursor.getDouble(retencionImporteIdx);
            int portesIdx = retencionImporteIdx + 1;
            float portes = cursor.getFloat(portesIdx);
            int cobroFechaIdx = portesIdx + 1;
            long cobroFecha = cursor.getLong(cobroFechaIdx);
            int fechaCreacionIdx = cobroFechaIdx + 1;
            long fechaCreacion = cursor.getLong(fechaCreacionIdx);
            int marcaIdx = fechaCreacionIdx + 1;
            String marca = cursor.getString(marcaIdx);
            int temporadaIdx = marcaIdx + 1;
            String temporada = cursor.getString(temporadaIdx);
            int firmaNombreIdx = temporadaIdx + 1;
            String firmaNombre = cursor.getString(firmaNombreIdx);
            int firmaPathIdx = firmaNombreIdx + 1;
            // These optional text columns are checked with isNull first so that null, not an empty
            // string, reaches the Document.
            String firmaPath = cursor.isNull(firmaPathIdx) ? null : cursor.getString(firmaPathIdx);
            int operacionTipoIdx = firmaPathIdx + 1;
            String operacionTipo = cursor.isNull(operacionTipoIdx) ? null : cursor.getString(operacionTipoIdx);
            int operacionRefIdx = operacionTipoIdx + 1;
            String operacionRef = cursor.isNull(operacionRefIdx) ? null : cursor.getString(operacionRefIdx);
            int erpEjercicioIdx = operacionRefIdx + 1;
            int erpEjercicio = cursor.getInt(erpEjercicioIdx);
            int erpNumeroIdx = erpEjercicioIdx + 1;
            int erpNumero = cursor.getInt(erpNumeroIdx);
            int erpDepartamentoIdx = erpNumeroIdx + 1;
            int erpDepartamento = cursor.getInt(erpDepartamentoIdx);
            int erpDocumentoIdx = erpDepartamentoIdx + 1;
            String erpDocumento = cursor.getString(erpDocumentoIdx);
            int lineasDescargadoIdx = erpDocumentoIdx + 1;
            boolean lineasDescargado = cursor.getInt(lineasDescargadoIdx) == 1;
            int emailEnviadoIdx = lineasDescargadoIdx + 1;
            boolean emailEnviado = cursor.getInt(emailEnviadoIdx) == 1;
            int impresoIdx = emailEnviadoIdx + 1;
            boolean impreso = cursor.getInt(impresoIdx) == 1;
            int periodoEjercicioIdx = impresoIdx + 1;
            // PERIODO_* columns are NULL when the insert found 0, so NULL maps back to 0 here to
            // complete the round trip.
            int periodoEjercicio = cursor.isNull(periodoEjercicioIdx) ? 0 : cursor.getInt(periodoEjercicioIdx);
            int periodoNumeroIdx = periodoEjercicioIdx + 1;
            int periodoNumero = cursor.isNull(periodoNumeroIdx) ? 0 : cursor.getInt(periodoNumeroIdx);
            int driveFolderIdx = periodoNumeroIdx + 1;
            String driveFolderId = cursor.isNull(driveFolderIdx) ? null : cursor.getString(driveFolderIdx);

            // NULL IVA_TIPO is restored to "EXENTO", the counterpart of insertDocument storing
            // "EXENTO" as NULL.
            if (ivaTipo == null) {
                ivaTipo = "EXENTO";
            }
            // The constructor takes the values in the same order as the SELECT list, except that
            // the four key values are placed first.
            document = new Document(year, series, type, number, representanteId, fechaMillis, entregaFechaMillis, clienteVal,
                    moneda, valorVal, tarifaVal, almacenVal, domicilioVal, ivaTipo, ivaPorcentaje, recargoPorcentaje, formaPagoId,
                    dto1Porcentaje, dto2Porcentaje, brutoImporte, dto1Importe, dto2Importe, baseImponible, ivaImporte, recargoImporte,
                    total, cobroImporte, cobroTipo, bultos, departamento, volumen, peso, finalizado, descargado, entregado,
                    observaciones, estado, validado, origen, serverEjercicio, serverNumero, cantidad, retencionPorcentaje,
                    retencionImporte, portes, cobroFecha, fechaCreacion, marca, temporada, firmaNombre, firmaPath, operacionTipo,
                    operacionRef, erpEjercicio, erpNumero, erpDepartamento, erpDocumento, lineasDescargado, emailEnviado,
                    impreso, periodoEjercicio, periodoNumero, driveFolderId);
            // The cursor is closed on both branches, whether or not a row was found.
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return document;
    }

    /**
     * Lists full Document objects matching optional filters. "No filter" is signalled by '*' for
     * type and origin, null for state, delivery and the dates, 0 for clientId and -1 for stateId.
     * CLIENTES is left-joined only so the rows can be sorted by client name; documents without a
     * matching client are still returned. sortOrder is concatenated into the SQL text rather than
     * bound, so callers must pass only "ASC" or "DESC".
     */
    static List<Document> queryDocuments(SQLiteDatabase database, String sortKey, String sortOrder, char type, String state,
                                          String delivery, char origin, Calendar dateFrom, Calendar dateTo, int clientId,
                                          int stateId, boolean groupByClient, int limit) {
        String query = "SELECT D.EJERCICIO,D.CANAL,D.TIPO,D.NUMERO,D.REPRESENTANTE,D.FECHA,D.ENTREGA_FECHA,D.CLIENTE,D.MONEDA,D.VALOR,D.TARIFA,D.ALMACEN,D.DOMICILIO,D.IVA_TIPO,D.IVA_PORCENTAJE,D.RECARGO_PORCENTAJE,D.FORMA_PAGO,D.DTO1_PORCENTAJE,D.DTO2_PORCENTAJE,D.BRUTO,D.DTO1_TOTAL,D.DTO2_TOTAL,D.BASE_IMPONIBLE,D.IVA_TOTAL,D.RECARGO_TOTAL,D.TOTAL,D.COBRO_IMPORTE,D.COBRO_TIPO,D.BULTOS,D.DEPARTAMENTO,D.VOLUMEN,D.PESO,D.FINALIZADO,D.DESCARGADO,D.ENTREGADO,D.OBSERVACIONES,D.ESTADO,D.VALIDADO,D.ORIGEN,D.SERVER_EJERCICIO,D.SERVER_NUMERO,D.CANTIDAD,D.RETENCION_PORCENTAJE,D.RETENCION_IMPORTE,D.PORTES,D.COBRO_FECHA,D.FECHA_CREACION,D.MARCA,D.TEMPORADA,D.FIRMA_NOMBRE,D.FIRMA_PATH,D.OPERACION_TIPO,D.OPERACION_REF,D.ERP_EJERCICIO,D.ERP_NUMERO,D.ERP_DEPARTAMENTO,D.ERP_DOCUMENTO,D.LINEAS_INSERTADAS_DESCARGADO,D.EMAIL_ENVIADO,D.IMPRESO,D.PERIODO_EJERCICIO,D.PERIODO_NUMERO,C.NOMBRE,D.DRIVE_FOLDER_ID"
                + " FROM DOCUMENTOS D LEFT JOIN CLIENTES C ON D.CLIENTE=C.AUTONUM";

        List<String> args = new ArrayList<>();
        boolean hasFilter = false;
        // WHERE is added only when at least one filter is active; this test has to list the same
        // conditions as the blocks below, and each block then adds its own AND when an earlier
        // block has already added a condition.
        if (type != '*' || state != null || delivery != null || origin != '*' || (dateFrom != null && dateTo != null) || clientId != 0 || stateId != -1) {
            query += " WHERE";
        }

        if (type != '*') {
            query += " D.TIPO=?";
            hasFilter = true;
            args.add("" + type);
        }

        if (state != null) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }

            // Amounts are compared after rounding to two decimals. For example, TOTAL 10.004
            // against COBRO_IMPORTE 10.0 rounds to 10.00 both times, so the document counts as
            // "cobrado", not "pendiente_cobro". "pendiente_firma" selects headers whose FIRMA_PATH
            // is NULL.
            switch (state) {
                case "pendiente_cobro":
                    query += " ROUND(D.TOTAL,2) > ROUND(D.COBRO_IMPORTE,2)";
                    break;
                case "pendiente_firma":
                    query += " D.FIRMA_PATH IS NULL";
                    break;
                case "cobrado":
                    query += " ROUND(D.TOTAL,2) <= ROUND(D.COBRO_IMPORTE,2)";
                    break;
            }
        }

        if (delivery != null) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }

            // "entregado" and "si" are synonyms, as are "no_entregado" and "no"; each selects on
            // the ENTREGADO flag.
            switch (delivery) {
                case "entregado":
                case "si":
                    query += " D.ENTREGADO=1";
                    break;
                case "no_entregado":
                case "no":
                    query += " D.ENTREGADO=0";
                    break;
            }
        }

        if (origin != '*') {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }
            query += " D.ORIGEN=?";
            args.add("" + origin);
        }

        // The date filter applies only when both bounds are given. It compares FECHA in epoch
        // milliseconds, with both ends inclusive.
        if (dateFrom != null && dateTo != null) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }
            query += " D.FECHA>=? AND D.FECHA<=?";
            args.add(Long.toString(dateFrom.getTimeInMillis()));
            args.add(Long.toString(dateTo.getTimeInMillis()));
        }

        if (clientId != 0) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }
            query += " D.CLIENTE=?";
            args.add(String.valueOf(clientId));
        }

        if (stateId != -1) {
            if (hasFilter) {
                query += " AND";
            }
            query += " D.ESTADO=?";
            args.add(String.valueOf(stateId));
        }

        // Grouping by client and delivery address returns one row per pair. In SQLite, the other
        // columns in such a grouped query come from one row of the group, so the Document built
        // from that row stands for all the documents of that pair.
        if (groupByClient) {
            query += " GROUP BY D.CLIENTE, D.DOMICILIO";
        }

        // Sorting happens only when both sortKey and sortOrder are given; an unknown key falls
        // back to newest date first, then year and number descending, ignoring sortOrder.
        if (sortKey != null && sortOrder != null) {
            switch (sortKey) {
                case "fecha":
                    query += " ORDER BY D.FECHA " + sortOrder + ", D.EJERCICIO " + sortOrder + ", D.NUMERO " + sortOrder;
                    break;
                case "cliente":
                    query += " ORDER BY C.NOMBRE " + sortOrder + ", D.FECHA " + sortOrder + ", D.EJERCICIO " + sortOrder + ", D.NUMERO " + sortOrder;
                    break;
                case "importe":
                    query += " ORDER BY D.TOTAL " + sortOrder;
                    break;
                default:
                    query += " ORDER BY D.FECHA DESC, D.EJERCICIO DESC, D.NUMERO DESC ";
                    break;
            }
        }

        // A limit of 0 or less returns every matching row; otherwise the limit is bound as the
        // last argument, after all the filter values.
        if (limit > 0) {
            query += " LIMIT ?";
            args.add(String.valueOf(limit));
        }

        String[] queryArgs = args.toArray(new String[args.size()]);
        List<Document> documents = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, queryArgs);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                // Each read increments i before use, so i always equals the SELECT position of the
                // column being read; the four key columns come first here because this query
                // returns many documents.
                int i = 0;
                int year = cursor.getInt(i);
                int series = cursor.getInt(++i);
                char docType = cursor.getString(++i).charAt(0);
                int number = cursor.getInt(++i);
                int representanteId = cursor.getInt(++i);
                long fecha = cursor.getLong(++i);
                long entregaFecha = cursor.getLong(++i);
                int clienteId = cursor.getInt(++i);
                String moneda = cursor.getString(++i);
                float valor = cursor.getFloat(++i);
                int tarifaId = cursor.getInt(++i);
                int almacenId = cursor.getInt(++i);
                int domicilioId = cursor.getInt(++i);
                String ivaTipo = cursor.getString(++i);
                float ivaPorcentaje = cursor.getFloat(++i);
                float recargoPorcentaje = cursor.getFloat(++i);
                int formaPagoId = cursor.getInt(++i);
                float dto1Porcentaje = cursor.getFloat(++i);
                float dto2Porcentaje = cursor.getFloat(++i);
                double bruto = cursor.getDouble(++i);
                double dto1Importe = cursor.getDouble(++i);
                double dto2Importe = cursor.getDouble(++i);
                double baseImponible = cursor.getDouble(++i);
                double ivaImporte = cursor.getDouble(++i);
                double recargoImporte = cursor.getDouble(++i);
                double total = cursor.getDouble(++i);
                double cobroImporte = cursor.getDouble(++i);
                char cobroTipo = cursor.isNull(++i) ? '*' : cursor.getString(i).charAt(0);
                int bultos = cursor.getInt(++i);
                int departamento = cursor.getInt(++i);
                float volumen = cursor.getFloat(++i);
                float peso = cursor.getFloat(++i);
                boolean finalizado = cursor.getInt(++i) == 1;
                boolean descargado = cursor.getInt(++i) == 1;
                boolean entregado = cursor.getInt(++i) == 1;
                String observaciones = cursor.getString(++i);
                int estado = cursor.getInt(++i);
                boolean validado = cursor.getInt(++i) == 1;
                char origenChar = cursor.getString(++i).charAt(0);
                int serverEjercicio = cursor.getInt(++i);
                int serverNumero = cursor.getInt(++i);
                double cantidad = cursor.getDouble(++i);
                float retencionPorcentaje = cursor.getFloat(++i);
                double retencionImporte = cursor.getDouble(++i);
                float portes = cursor.getFloat(++i);
                long cobroFecha = cursor.getLong(++i);
                long fechaCreacion = cursor.getLong(++i);
                String marca = cursor.getString(++i);
                String temporada = cursor.getString(++i);
                String firmaNombre = cursor.getString(++i);
                String firmaPath = cursor.isNull(++i) ? null : cursor.getString(i);
                String operacionTipo = cursor.isNull(++i) ? null : cursor.getString(i);
                String operacionRef = cursor.isNull(++i) ? null : cursor.getString(i);
                int erpEjercicio = cursor.getInt(++i);
                int erpNumero = cursor.getInt(++i);
                int erpDepartamento = cursor.getInt(++i);
                String erpDocumento = cursor.getString(++i);
                boolean insertedLinesDownloaded = cursor.getInt(++i) == 1;
                boolean emailSent = cursor.getInt(++i) == 1;
                boolean impreso = cursor.getInt(++i) == 1;
                int periodoEjercicio = cursor.isNull(++i) ? 0 : cursor.getInt(i);
                int periodoNumero = cursor.isNull(++i) ? 0 : cursor.getInt(i);
                ++i; // C.NOMBRE is not read
                // Reading the folder column after skipping C.NOMBRE keeps the index aligned with
                // the SELECT list, where the client name sits between PERIODO_NUMERO and
                // DRIVE_FOLDER_ID.
                String driveFolderId = cursor.isNull(++i) ? null : cursor.getString(i);

                // As in findDocument, NULL tax type becomes "EXENTO" before the Document is built.
                if (ivaTipo == null) {
                    ivaTipo = "EXENTO";
                }

                Document document = new Document(year, series, docType, number, representanteId, fecha, entregaFecha, clienteId,
                        moneda, valor, tarifaId, almacenId, domicilioId, ivaTipo, ivaPorcentaje, recargoPorcentaje, formaPagoId,
                        dto1Porcentaje, dto2Porcentaje, bruto, dto1Importe, dto2Importe, baseImponible, ivaImporte, recargoImporte,
                        total, cobroImporte, cobroTipo, bultos, departamento, volumen, peso, finalizado, descargado, entregado,
                        observaciones, estado, validado, origenChar, serverEjercicio, serverNumero, cantidad, retencionPorcentaje,
                        retencionImporte, portes, cobroFecha, fechaCreacion, marca, temporada, firmaNombre, firmaPath, operacionTipo,
                        operacionRef, erpEjercicio, erpNumero, erpDepartamento, erpDocumento, insertedLinesDownloaded, emailSent,
                        impreso, periodoEjercicio, periodoNumero, driveFolderId);
                documents.add(document);
            } while (cursor.moveToNext());

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return documents;
    }

    /**
     * Produces lightweight summaries for the document list. It adds the client's name, brand and
     * address from CLIENTES and the currency's decimal places from MONEDAS. For credit notes it
     * also looks up the code of the rectified document, and for a delivery address it replaces the
     * client's address. The filters behave as in queryDocuments, plus optional brand and season
     * filters. Each row can trigger extra queries, one findDocument for a credit note and one
     * address lookup when DOMICILIO is set.
     */
    static List<DocumentAdapter.Document> queryDocumentSummaries(SQLiteDatabase database, String sortKey, String sortOrder, char type,
                                                                 String state, String delivery, char origin, Calendar dateFrom,
                                                                 Calendar dateTo, int clientId, int stateId, String brand,
                                                                 String season, boolean groupByClient, int limit) {
        String query = "SELECT D.EJERCICIO,D.CANAL,D.TIPO,D.NUMERO,D.ESTADO,D.ORIGEN,D.FECHA,D.TOTAL,D.MONEDA,M.DECIMALES,D.ENTREGADO,D.ERP_DOCUMENTO,D.OPERACION_TIPO,D.OPERACION_REF,D.CLIENTE,C.NOMBRE,C.MARCA,C.DIRECCION,C.CODIGO_POSTAL,C.POBLACION,C.PROVINCIA,D.DOMICILIO"
                + " FROM DOCUMENTOS D LEFT JOIN CLIENTES C ON D.CLIENTE=C.AUTONUM LEFT JOIN MONEDAS M ON D.MONEDA=M.CODIGO";

        List<String> args = new ArrayList<>();
        boolean hasFilter = false;
        // hasWhere records whether WHERE was emitted; the brand and season filters check it
        // because they are not part of the test that decides on WHERE.
        boolean hasWhere = false;
        if (type != '*' || state != null || delivery != null || origin != '*' || (dateFrom != null && dateTo != null) || clientId != 0 || stateId != -1) {
            query += " WHERE";
            hasWhere = true;
        }

        if (type != '*') {
            query += " D.TIPO=?";
            hasFilter = true;
            args.add("" + type);
        }

        if (state != null) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }

            switch (state) {
                case "pendiente_cobro":
                    query += " ROUND(D.TOTAL,2) > ROUND(D.COBRO_IMPORTE,2)";
                    break;
                case "pendiente_firma":
                    query += " D.FIRMA_PATH IS NULL";
                    break;
                case "cobrado":
                    query += " ROUND(D.TOTAL,2) <= ROUND(D.COBRO_IMPORTE,2)";
                    break;
            }
        }

        if (delivery != null) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }

            switch (delivery) {
                case "entregado":
                case "si":
                    query += " D.ENTREGADO=1";
                    break;
                case "no_entregado":
                case "no":
                    query += " D.ENTREGADO=0";
                    break;
            }
        }

        if (origin != '*') {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }
            query += " D.ORIGEN=?";
            args.add("" + origin);
        }

        if (dateFrom != null && dateTo != null) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }
            query += " D.FECHA>=? AND D.FECHA<=?";
            args.add(Long.toString(dateFrom.getTimeInMillis()));
            args.add(Long.toString(dateTo.getTimeInMillis()));
        }

        if (clientId != 0) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }
            query += " D.CLIENTE=?";
            args.add(String.valueOf(clientId));
        }

        if (stateId != -1) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }
            query += " D.ESTADO=?";
            args.add(String.valueOf(stateId));
        }

        // Brand and season only narrow a query that already has other filters
        if (hasWhere && brand != null) {
            if (hasFilter) {
                query += " AND";
            }
            // A document whose MARCA is NULL matches any brand. For example, with brand "B1", rows
            // with MARCA NULL or "B1" pass and rows with "B2" are excluded. hasFilter is set
            // afterwards so the season clause knows to add AND.
            query += " (D.MARCA IS NULL OR D.MARCA=?) ";
            args.add(brand);
            hasFilter = true;
        }

        if (hasWhere && season != null) {
            if (hasFilter) {
                query += " AND";
            }
            // Same rule for season: NULL TEMPORADA matches every season.
            query += " (D.TEMPORADA IS NULL OR D.TEMPORADA=?) ";
            args.add(season);
        }

        if (groupByClient) {
            query += " GROUP BY D.CLIENTE, D.DOMICILIO";
        }

        if (sortKey != null && sortOrder != null) {
            switch (sortKey) {
                case "fecha":
                    query += " ORDER BY D.FECHA " + sortOrder + ", D.EJERCICIO " + sortOrder + ", D.NUMERO " + sortOrder;
                    break;
                case "cliente":
                    query += " ORDER BY C.NOMBRE " + sortOrder + ", D.FECHA " + sortOrder + ", D.EJERCICIO " + sortOrder + ", D.NUMERO " + sortOrder;
                    break;
                case "importe":
                    query += " ORDER BY D.TOTAL " + sortOrder;
                    break;
                default:
                    query += " ORDER BY D.FECHA DESC, D.EJERCICIO DESC, D.NUMERO DESC ";
                    break;
            }
        }

        if (limit > 0) {
            query += " LIMIT ?";
            args.add(String.valueOf(limit));
        }

        String[] queryArgs = args.toArray(new String[args.size()]);
        List<DocumentAdapter.Document> documents = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, queryArgs);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                int i = 0;
                // The read order follows the shorter SELECT list of this method: key, state,
                // origin, date, total, then currency, client and address columns.
                int year = cursor.getInt(i);
                int series = cursor.getInt(++i);
                char docType = cursor.getString(++i).charAt(0);
                int number = cursor.getInt(++i);
                int estado = cursor.getInt(++i);
                char origenChar = cursor.getString(++i).charAt(0);
                long fecha = cursor.getLong(++i);
                double total = cursor.getDouble(++i);
                ++i; // D.MONEDA is not read
                // DECIMALES comes from the left-joined MONEDAS row; when the currency has no match
                // the column is NULL and is read with getInt.
                int decimales = cursor.getInt(++i);
                boolean entregado = cursor.getInt(++i) == 1;
                String erpDocumento = cursor.getString(++i);
                String operacionTipo = cursor.isNull(++i) ? null : cursor.getString(i);
                String operacionRef = cursor.isNull(++i) ? null : cursor.getString(i);
                int clienteId = cursor.getInt(++i);
                // The client columns are checked with isNull because the left join yields NULLs
                // for documents whose CLIENTE has no CLIENTES row.
                String clienteNombre = cursor.isNull(++i) ? null : cursor.getString(i);
                String clienteMarca = cursor.isNull(++i) ? null : cursor.getString(i);
                String clienteDireccion = cursor.isNull(++i) ? null : cursor.getString(i);
                String clienteCp = cursor.isNull(++i) ? null : cursor.getString(i);
                String clientePoblacion = cursor.isNull(++i) ? null : cursor.getString(i);
                String clienteProvincia = cursor.isNull(++i) ? null : cursor.getString(i);
                int domicilioId = cursor.getInt(++i);

                // A summary counts as a credit note when OPERACION_TIPO equals "AB" in any letter
                // case, while hasCreditNote matches 'AB' in SQL.
                boolean isRectify = operacionTipo != null && operacionTipo.equalsIgnoreCase("AB");

                String rectifiedCode = null;
                if (isRectify && operacionRef != null) {
                    // The rectified document is looked up in the same year, series and type as the
                    // credit note. Integer.parseInt throws NumberFormatException if OPERACION_REF
                    // is not a plain integer, and that exception ends the whole listing. When the
                    // referenced row is missing, rectifiedCode stays null.
                    Document referenced = findDocument(database, year, Integer.parseInt(operacionRef), series, docType);
                    if (referenced != null) {
                        rectifiedCode = referenced.getFormattedCode();
                    }
                }

                String addressName = null;

                // A delivery address replaces the client's own address
                if (domicilioId != 0) {
                    // When the address is not found, the client's own address fields and a null
                    // addressName are kept.
                    ClientAddress address = DomicilioQueries.loadDomicilio(database, null, clienteId, domicilioId);
                    if (address != null) {
                        addressName = address.getName();
                        clienteDireccion = address.getAddress();
                        clienteCp = address.getZipCode();
                        clientePoblacion = address.getTown();
                        clienteProvincia = address.getProvince();
                    }
                }

                // The summary receives the address fields after any replacement above, so the list
                // shows the delivery address when one exists.
                DocumentAdapter.Document document = new DocumentAdapter.Document(year, series, docType, number, estado, origenChar,
                        fecha, total, decimales, entregado, erpDocumento, isRectify, rectifiedCode, clienteId, clienteNombre,
                        clienteMarca, domicilioId, addressName, clienteDireccion, clienteCp, clientePoblacion, clienteProvincia);
                documents.add(document);

            } while (cursor.moveToNext());

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return documents;
    }

    /**
     * Lists documents that were collected within a period. The date filter here is on COBRO_FECHA,
     * not FECHA, and the result is then narrowed in Java to documents dated before the day of
     * their collection. Rows without a collection date can appear only when no date range is
     * given. Origin and status filters are not offered, and there is no grouping or limit.
     */
    static List<Document> queryCollectionDocuments(SQLiteDatabase database, String sortKey, char type, String state,
                                                    String delivery, Calendar dateFrom, Calendar dateTo, int clientId) {
        String query = "SELECT EJERCICIO,CANAL,TIPO,NUMERO,REPRESENTANTE,FECHA,ENTREGA_FECHA,CLIENTE,MONEDA,VALOR,TARIFA,ALMACEN,DOMICILIO,IVA_TIPO,IVA_PORCENTAJE,RECARGO_PORCENTAJE,FORMA_PAGO,DTO1_PORCENTAJE,DTO2_PORCENTAJE,BRUTO,DTO1_TOTAL,DTO2_TOTAL,BASE_IMPONIBLE,IVA_TOTAL,RECARGO_TOTAL,TOTAL,COBRO_IMPORTE,COBRO_TIPO,BULTOS,DEPARTAMENTO,VOLUMEN,PESO,FINALIZADO,DESCARGADO,ENTREGADO,OBSERVACIONES,ESTADO,VALIDADO,ORIGEN,SERVER_EJERCICIO,SERVER_NUMERO,CANTIDAD,RETENCION_PORCENTAJE,RETENCION_IMPORTE,PORTES,COBRO_FECHA,FECHA_CREACION,MARCA,TEMPORADA,FIRMA_NOMBRE,FIRMA_PATH,OPERACION_TIPO,OPERACION_REF,ERP_EJERCICIO,ERP_NUMERO,ERP_DEPARTAMENTO,ERP_DOCUMENTO,LINEAS_INSERTADAS_DESCARGADO,EMAIL_ENVIADO,IMPRESO,PERIODO_EJERCICIO,PERIODO_NUMERO,DRIVE_FOLDER_ID"
                + " FROM DOCUMENTOS";

        List<String> args = new ArrayList<>();
        boolean hasFilter = false;
        // WHERE is emitted when any of the five filters is active; the blocks below add AND
        // between conditions through hasFilter.
        if (type != '*' || state != null || delivery != null || (dateFrom != null && dateTo != null) || clientId != 0) {
            query += " WHERE";
        }

        if (type != '*') {
            query += " TIPO=?";
            args.add("" + type);
            hasFilter = true;
        }

        if (state != null) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }

            switch (state) {
                case "pendiente_cobro":
                    query += " ROUND(TOTAL,2) > ROUND(COBRO_IMPORTE,2)";
                    break;
                case "pendiente_firma":
                    query += " FIRMA_PATH IS NULL";
                    break;
                case "cobrado":
                    // Here "cobrado" needs the rounded total and collected amount to be equal. An
                    // overpaid document, such as TOTAL 50.00 against COBRO_IMPORTE 55.00, matches
                    // neither "cobrado" nor "pendiente_cobro".
                    query += " ROUND(TOTAL,2) = ROUND(COBRO_IMPORTE,2)";
                    break;
            }
        }

        if (delivery != null) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }

            // Only "entregado" and "no_entregado" are recognised here; the "si" and "no" spellings
            // accepted by the other list queries add no condition in this method.
            if (delivery.equals("entregado")) {
                query += " ENTREGADO=1";
            } else if (delivery.equals("no_entregado")) {
                query += " ENTREGADO=0";
            }
        }

        if (dateFrom != null && dateTo != null) {
            if (hasFilter) {
                query += " AND";
            } else {
                hasFilter = true;
            }

            // Both bounds are inclusive and compared in epoch milliseconds against the collection
            // date.
            query += " COBRO_FECHA>=? AND COBRO_FECHA<=? ";
            args.add(Long.toString(dateFrom.getTimeInMillis()));
            args.add(Long.toString(dateTo.getTimeInMillis()));
        }

        if (clientId != 0) {
            if (hasFilter) {
                query += " AND";
            }

            query += " CLIENTE=?";
            args.add(String.valueOf(clientId));
        }

        // With a null sortKey no ORDER BY is added; any unrecognised key sorts by document date
        // ascending.
        if (sortKey != null) {
            switch (sortKey) {
                case "importe_mayor_menor":
                    query += " ORDER BY TOTAL DESC ";
                    break;
                case "importe_menor_mayor":
                    query += " ORDER BY TOTAL ASC ";
                    break;
                case "fecha_descendente":
                    query += " ORDER BY FECHA DESC ";
                    break;
                default:
                    query += " ORDER BY FECHA ASC ";
                    break;
            }
        }

        String[] queryArgs = args.toArray(new String[args.size()]);
        List<Document> documents = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, queryArgs);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                // The column order matches findDocument's except that the four key columns come
                // first, as in queryDocuments.
                int i = 0;
                int year = cursor.getInt(i);
                int series = cursor.getInt(++i);
                char docType = cursor.getString(++i).charAt(0);
                int number = cursor.getInt(++i);
                int representanteId = cursor.getInt(++i);
                long fecha = cursor.getLong(++i);
                long entregaFecha = cursor.getLong(++i);
                int clienteId = cursor.getInt(++i);
                String moneda = cursor.getString(++i);
                float valor = cursor.getFloat(++i);
                int tarifaId = cursor.getInt(++i);
                int almacenId = cursor.getInt(++i);
                int domicilioId = cursor.getInt(++i);
                String ivaTipo = cursor.getString(++i);
                float ivaPorcentaje = cursor.getFloat(++i);
                float recargoPorcentaje = cursor.getFloat(++i);
                int formaPagoId = cursor.getInt(++i);
                float dto1Porcentaje = cursor.getFloat(++i);
                float dto2Porcentaje = cursor.getFloat(++i);
                double bruto = cursor.getDouble(++i);
                double dto1Importe = cursor.getDouble(++i);
                double dto2Importe = cursor.getDouble(++i);
                double baseImponible = cursor.getDouble(++i);
                double ivaImporte = cursor.getDouble(++i);
                double recargoImporte = cursor.getDouble(++i);
                double total = cursor.getDouble(++i);
                double cobroImporte = cursor.getDouble(++i);
                char cobroTipo = cursor.isNull(++i) ? '*' : cursor.getString(i).charAt(0);
                int bultos = cursor.getInt(++i);
                int departamento = cursor.getInt(++i);
                float volumen = cursor.getFloat(++i);
                float peso = cursor.getFloat(++i);
                boolean finalizado = cursor.getInt(++i) == 1;
                boolean descargado = cursor.getInt(++i) == 1;
                boolean entregado = cursor.getInt(++i) == 1;
                String observaciones = cursor.getString(++i);
                int estado = cursor.getInt(++i);
                boolean validado = cursor.getInt(++i) == 1;
                char origen = cursor.getString(++i).charAt(0);
                int serverEjercicio = cursor.getInt(++i);
                int serverNumero = cursor.getInt(++i);
                double cantidad = cursor.getDouble(++i);
                float retencionPorcentaje = cursor.getFloat(++i);
                double retencionImporte = cursor.getDouble(++i);
                float portes = cursor.getFloat(++i);
                long cobroFecha = cursor.getLong(++i);
                long fechaCreacion = cursor.getLong(++i);
                String marca = cursor.getString(++i);
                String temporada = cursor.getString(++i);
                String firmaNombre = cursor.getString(++i);
                String firmaPath = cursor.isNull(++i) ? null : cursor.getString(i);
                String operacionTipo = cursor.isNull(++i) ? null : cursor.getString(i);
                String operacionRef = cursor.isNull(++i) ? null : cursor.getString(i);
                int erpEjercicio = cursor.getInt(++i);
                int erpNumero = cursor.getInt(++i);
                int erpDepartamento = cursor.getInt(++i);
                String erpDocumento = cursor.getString(++i);
                boolean insertedLinesDownloaded = cursor.getInt(++i) == 1;
                boolean emailSent = cursor.getInt(++i) == 1;
                boolean impreso = cursor.getInt(++i) == 1;
                int periodoEjercicio = cursor.isNull(++i) ? 0 : cursor.getInt(i);
                int periodoNumero = cursor.isNull(++i) ? 0 : cursor.getInt(i);
                int folderIdx = ++i;
                String driveFolderId = cursor.isNull(folderIdx) ? null : cursor.getString(folderIdx);

                // As in the other readers, NULL tax type becomes "EXENTO".
                if (ivaTipo == null) {
                    ivaTipo = "EXENTO";
                }

                Document document = new Document(year, series, docType, number, representanteId, fecha, entregaFecha, clienteId,
                        moneda, valor, tarifaId, almacenId, domicilioId, ivaTipo, ivaPorcentaje, recargoPorcentaje, formaPagoId,
                        dto1Porcentaje, dto2Porcentaje, bruto, dto1Importe, dto2Importe, baseImponible, ivaImporte, recargoImporte,
                        total, cobroImporte, cobroTipo, bultos, departamento, volumen, peso, finalizado, descargado, entregado,
                        observaciones, estado, validado, origen, serverEjercicio, serverNumero, cantidad, retencionPorcentaje,
                        retencionImporte, portes, cobroFecha, fechaCreacion, marca, temporada, firmaNombre, firmaPath, operacionTipo,
                        operacionRef, erpEjercicio, erpNumero, erpDepartamento, erpDocumento, insertedLinesDownloaded, emailSent,
                        impreso, periodoEjercicio, periodoNumero, driveFolderId);
                documents.add(document);
            } while (cursor.moveToNext());

            cursor.close();
            // Keep only documents dated before the day they were collected
            List<Document> filteredDocuments = new ArrayList<>();

            // The filter runs after the cursor is closed, over the Documents already built, so
            // rows are dropped only in memory and never in the query.
            for (int index = 0; index < documents.size(); ++index) {
                Document document = documents.get(index);
                // The collection date is cloned before it is truncated to midnight, so the change
                // applies to a copy rather than to the Calendar the document returned.
                Calendar billingDate = (Calendar) document.getBillingDate().clone();
                billingDate.set(Calendar.HOUR_OF_DAY, 0);
                billingDate.set(Calendar.MINUTE, 0);
                billingDate.set(Calendar.SECOND, 0);
                billingDate.set(Calendar.MILLISECOND, 0);

                // The comparison is strict. For example, a document dated day D at 18:00 and
                // collected on day D compares against D at 00:00 and is dropped, while a document
                // dated day D-1 at 18:00 is kept.
                if (document.getDate().compareTo(billingDate) < 0) {
                    filteredDocuments.add(document);
                }
            }

            documents = filteredDocuments;
        } else if (cursor != null) {
            cursor.close();
        }

        return documents;
    }

    /**
     * Returns the open documents (ESTADO 0), newest first, optionally limited to a brand and
     * season where a NULL column matches any value. Every clause is added after the fixed WHERE,
     * so no hasFilter bookkeeping is needed.
     */
    static List<Document> queryUnprocessedDocuments(SQLiteDatabase database, String brand, String season) {
        String query = "SELECT D.EJERCICIO,D.CANAL,D.TIPO,D.NUMERO,D.REPRESENTANTE,D.FECHA,D.ENTREGA_FECHA,D.CLIENTE,D.MONEDA,D.VALOR,D.TARIFA,D.ALMACEN,D.DOMICILIO,D.IVA_TIPO,D.IVA_PORCENTAJE,D.RECARGO_PORCENTAJE,D.FORMA_PAGO,D.DTO1_PORCENTAJE,D.DTO2_PORCENTAJE,D.BRUTO,D.DTO1_TOTAL,D.DTO2_TOTAL,D.BASE_IMPONIBLE,D.IVA_TOTAL,D.RECARGO_TOTAL,D.TOTAL,D.COBRO_IMPORTE,D.COBRO_TIPO,D.BULTOS,D.DEPARTAMENTO,D.VOLUMEN,D.PESO,D.FINALIZADO,D.DESCARGADO,D.ENTREGADO,D.OBSERVACIONES,D.ESTADO,D.VALIDADO,D.ORIGEN,D.SERVER_EJERCICIO,D.SERVER_NUMERO,D.CANTIDAD,D.RETENCION_PORCENTAJE,D.RETENCION_IMPORTE,D.PORTES,D.COBRO_FECHA,D.FECHA_CREACION,D.MARCA,D.TEMPORADA,D.FIRMA_NOMBRE,D.FIRMA_PATH,D.OPERACION_TIPO,D.OPERACION_REF,D.ERP_EJERCICIO,D.ERP_NUMERO,D.ERP_DEPARTAMENTO,D.ERP_DOCUMENTO,D.LINEAS_INSERTADAS_DESCARGADO,D.EMAIL_ENVIADO,D.IMPRESO,D.PERIODO_EJERCICIO,D.PERIODO_NUMERO,D.DRIVE_FOLDER_ID FROM DOCUMENTOS D WHERE D.ESTADO=0 ";

        List<String> args = new ArrayList<>();
        // Each optional clause starts with AND because the base query already ends with "WHERE
        // D.ESTADO=0 "; the trailing space on each clause keeps the next fragment separate.
        if (brand != null || season != null) {
            if (brand != null) {
                query += "AND (D.MARCA IS NULL OR D.MARCA=?) ";
                args.add(brand);
            }

            if (season != null) {
                query += "AND (D.TEMPORADA IS NULL OR D.TEMPORADA=?) ";
                args.add(season);
            }
        }

        // The order is fixed: date descending, then year and number descending, matching the
        // default sort of the other list queries.
        query += "ORDER BY D.FECHA DESC, D.EJERCICIO DESC, D.NUMERO DESC";

        String[] queryArgs = args.toArray(new String[args.size()]);
        List<Document> documents = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, queryArgs);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                // The read order repeats queryCollectionDocuments, key first; the SELECT here has
                // no joined columns, so no index is skipped.
                int i = 0;
                int year = cursor.getInt(i);
                int series = cursor.getInt(++i);
                char docType = cursor.getString(++i).charAt(0);
                int number = cursor.getInt(++i);
                int representanteId = cursor.getInt(++i);
                long fecha = cursor.getLong(++i);
                long entregaFecha = cursor.getLong(++i);
                int clienteId = cursor.getInt(++i);
                String moneda = cursor.getString(++i);
                float valor = cursor.getFloat(++i);
                int tarifaId = cursor.getInt(++i);
                int almacenId = cursor.getInt(++i);
                int domicilioId = cursor.getInt(++i);
                String ivaTipo = cursor.getString(++i);
                float ivaPorcentaje = cursor.getFloat(++i);
                float recargoPorcentaje = cursor.getFloat(++i);
                int formaPagoId = cursor.getInt(++i);
                float dto1Porcentaje = cursor.getFloat(++i);
                float dto2Porcentaje = cursor.getFloat(++i);
                double bruto = cursor.getDouble(++i);
                double dto1Importe = cursor.getDouble(++i);
                double dto2Importe = cursor.getDouble(++i);
                double baseImponible = cursor.getDouble(++i);
                double ivaImporte = cursor.getDouble(++i);
                double recargoImporte = cursor.getDouble(++i);
                double total = cursor.getDouble(++i);
                double cobroImporte = cursor.getDouble(++i);
                char cobroTipo = cursor.isNull(++i) ? '*' : cursor.getString(i).charAt(0);
                int bultos = cursor.getInt(++i);
                int departamento = cursor.getInt(++i);
                float volumen = cursor.getFloat(++i);
                float peso = cursor.getFloat(++i);
                boolean finalizado = cursor.getInt(++i) == 1;
                boolean descargado = cursor.getInt(++i) == 1;
                boolean entregado = cursor.getInt(++i) == 1;
                String observaciones = cursor.getString(++i);
                int estado = cursor.getInt(++i);
                boolean validado = cursor.getInt(++i) == 1;
                char origen = cursor.getString(++i).charAt(0);
                int serverEjercicio = cursor.getInt(++i);
                int serverNumero = cursor.getInt(++i);
                double cantidad = cursor.getDouble(++i);
                float retencionPorcentaje = cursor.getFloat(++i);
                double retencionImporte = cursor.getDouble(++i);
                float portes = cursor.getFloat(++i);
                long cobroFecha = cursor.getLong(++i);
                long fechaCreacion = cursor.getLong(++i);
                String marca = cursor.getString(++i);
                String temporada = cursor.getString(++i);
                String firmaNombre = cursor.getString(++i);
                String firmaPath = cursor.isNull(++i) ? null : cursor.getString(i);
                String operacionTipo = cursor.isNull(++i) ? null : cursor.getString(i);
                String operacionRef = cursor.isNull(++i) ? null : cursor.getString(i);
                int erpEjercicio = cursor.getInt(++i);
                int erpNumero = cursor.getInt(++i);
                int erpDepartamento = cursor.getInt(++i);
                String erpDocumento = cursor.getString(++i);
                boolean insertedLinesDownloaded = cursor.getInt(++i) == 1;
                boolean emailSent = cursor.getInt(++i) == 1;
                boolean impreso = cursor.getInt(++i) == 1;
                int periodoEjercicio = cursor.isNull(++i) ? 0 : cursor.getInt(i);
                int periodoNumero = cursor.isNull(++i) ? 0 : cursor.getInt(i);
                int folderIdx = ++i;
                String driveFolderId = cursor.isNull(folderIdx) ? null : cursor.getString(folderIdx);

                // NULL tax type becomes "EXENTO" as everywhere else.
                if (ivaTipo == null) {
                    ivaTipo = "EXENTO";
                }

                Document document = new Document(year, series, docType, number, representanteId, fecha, entregaFecha, clienteId,
                        moneda, valor, tarifaId, almacenId, domicilioId, ivaTipo, ivaPorcentaje, recargoPorcentaje, formaPagoId,
                        dto1Porcentaje, dto2Porcentaje, bruto, dto1Importe, dto2Importe, baseImponible, ivaImporte, recargoImporte,
                        total, cobroImporte, cobroTipo, bultos, departamento, volumen, peso, finalizado, descargado, entregado,
                        observaciones, estado, validado, origen, serverEjercicio, serverNumero, cantidad, retencionPorcentaje,
                        retencionImporte, portes, cobroFecha, fechaCreacion, marca, temporada, firmaNombre, firmaPath, operacionTipo,
                        operacionRef, erpEjercicio, erpNumero, erpDepartamento, erpDocumento, insertedLinesDownloaded, emailSent,
                        impreso, periodoEjercicio, periodoNumero, driveFolderId);
                documents.add(document);
            } while (cursor.moveToNext());

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return documents;
    }

    /**
     * Returns ESTADO for one header, or 0 when the row is missing or ESTADO is NULL. A caller
     * therefore cannot tell a missing document from an open one with ESTADO 0.
     */
    static int getState(SQLiteDatabase database, int year, int number, int series, char type) {
        String[] args = new String[]{String.valueOf(year), String.valueOf(number), String.valueOf(series), "" + type};
        int state = 0;
        Cursor cursor = database.rawQuery("SELECT ESTADO FROM DOCUMENTOS WHERE EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=?", args);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isNull(0)) {
                state = cursor.getInt(0);
            }
            cursor.close();
        }
        return state;
    }

    /**
     * Summarises the sold lines of one agent in a date range. It covers documents of type 'A', 'F'
     * or 'X' whose REPRESENTANTE equals agentId, with FECHA compared inclusively in epoch
     * milliseconds. Lines are grouped by tariff, article, color, description, warehouse, discount
     * and units per box, summing CAJAS and CANTIDAD. The first half of the UNION covers lines
     * whose PRECIO_ORIGEN is not 'X' and the second half those where it is 'X'. Because TIPO
     * differs, the UNION never merges rows from the two halves. ORDER BY 1, 2 lists every group-1
     * row before every group-2 row, each ordered by tariff.
     */
    static List<LineaVenta> querySalesLines(SQLiteDatabase database, Calendar dateFrom, Calendar dateTo, int agentId) {
        String query = "SELECT CAST(1 AS SMALLINT) AS TIPO, LD.TARIFA, LD.ARTICULO_CODIGO, LD.ARTICULO_AUTONUM, LD.COLOR, LD.DESCRIPCION, LD.ALMACEN, LD.PRECIO, LD.DTO_PORCENTAJE, LD.DTO_IMPORTE, LD.UNIDADES_CAJA, SUM(LD.CAJAS), SUM(LD.CANTIDAD)"
                + " FROM DOCUMENTOS D INNER JOIN DOCUMENTOS_LINEAS LD ON D.EJERCICIO = LD.EJERCICIO AND D.CANAL = LD.CANAL AND D.NUMERO = LD.NUMERO AND D.TIPO = LD.TIPO"
                + " WHERE D.FECHA >= ? AND D.FECHA <= ? AND D.REPRESENTANTE = ? AND LD.PRECIO_ORIGEN <> 'X' AND (D.TIPO = 'A' OR D.TIPO = 'F' OR D.TIPO = 'X')"
                + " GROUP BY LD.TARIFA, LD.ARTICULO_CODIGO, LD.ARTICULO_AUTONUM, LD.COLOR, LD.DESCRIPCION, LD.ALMACEN, LD.DTO_PORCENTAJE, LD.DTO_IMPORTE, LD.UNIDADES_CAJA"
                + " UNION SELECT CAST(2 AS SMALLINT) AS TIPO, LD.TARIFA, LD.ARTICULO_CODIGO, LD.ARTICULO_AUTONUM, LD.COLOR, LD.DESCRIPCION, LD.ALMACEN, LD.PRECIO, LD.DTO_PORCENTAJE, LD.DTO_IMPORTE, LD.UNIDADES_CAJA, SUM(LD.CAJAS), SUM(LD.CANTIDAD)"
                + " FROM DOCUMENTOS D INNER JOIN DOCUMENTOS_LINEAS LD ON D.EJERCICIO = LD.EJERCICIO AND D.CANAL = LD.CANAL AND D.NUMERO = LD.NUMERO AND D.TIPO = LD.TIPO"
                + " WHERE D.FECHA >= ? AND D.FECHA <= ? AND D.REPRESENTANTE = ? AND LD.PRECIO_ORIGEN = 'X' AND (D.TIPO = 'A' OR D.TIPO = 'F' OR D.TIPO = 'X')"
                + " GROUP BY LD.TARIFA, LD.ARTICULO_CODIGO, LD.ARTICULO_AUTONUM, LD.COLOR, LD.DESCRIPCION, LD.ALMACEN, LD.DTO_PORCENTAJE, LD.DTO_IMPORTE, LD.UNIDADES_CAJA"
                + " ORDER BY 1, 2 ";

        // Each half of the UNION has its own three placeholders, so the from, to and agent values
        // appear twice in the same order.
        String[] args = new String[]{String.valueOf(dateFrom.getTimeInMillis()), String.valueOf(dateTo.getTimeInMillis()), String.valueOf(agentId), String.valueOf(dateFrom.getTimeInMillis()), String.valueOf(dateTo.getTimeInMillis()), String.valueOf(agentId)};
        List<LineaVenta> lineas = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, args);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                int i = 0;
                // TIPO is the cast number 1 or 2 read as a string, so charAt(0) gives the
                // character '1' or '2'; '*' appears only if the value is NULL.
                char tipo = cursor.isNull(i) ? '*' : cursor.getString(i).charAt(0);
                int tarifaId = cursor.isNull(++i) ? 0 : cursor.getInt(i);
                String articuloCodigo = cursor.isNull(++i) ? null : cursor.getString(i);
                int articuloAutonum = cursor.isNull(++i) ? 0 : cursor.getInt(i);
                String color = cursor.isNull(++i) ? null : cursor.getString(i);
                String descripcion = cursor.isNull(++i) ? null : cursor.getString(i);
                int almacenId = cursor.isNull(++i) ? 0 : cursor.getInt(i);
                float precio = cursor.isNull(++i) ? 0.0F : cursor.getFloat(i);
                float dtoPorcentaje = cursor.isNull(++i) ? 0.0F : cursor.getFloat(i);
                float dtoImporte = cursor.isNull(++i) ? 0.0F : cursor.getFloat(i);
                float unidadesCaja = cursor.isNull(++i) ? 0.0F : cursor.getFloat(i);
                // The summed box and unit counts are read without a NULL check, unlike the grouped
                // columns before them.
                float cajas = cursor.getFloat(++i);
                float cantidad = cursor.getFloat(++i);
                LineaVenta linea = new LineaVenta(tipo, tarifaId, articuloCodigo, articuloAutonum, color, descripcion, almacenId, precio, dtoPorcentaje, dtoImporte, unidadesCaja, cajas, cantidad);
                lineas.add(linea);
            } while (cursor.moveToNext());

            cursor.close();
        }

        return lineas;
    }

    /**
     * Finds the highest number for a year, series and type, ignoring numbers of 100000 and above.
     * With no matching row MAX returns NULL, and nextNumber treats any result of 0 or below as "no
     * local document". Both getEmptyDocumentInfo and nextNumber depend on this value.
     */
    static int getMaxNumber(SQLiteDatabase database, int year, int series, char type) {
        String[] args = new String[]{String.valueOf(year), String.valueOf(series), "" + type};
        int maxNumber = 0;
        Cursor cursor = database.rawQuery("SELECT MAX(NUMERO) FROM DOCUMENTOS WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO<100000", args);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            maxNumber = cursor.getInt(0);
            cursor.close();
        }
        return maxNumber;
    }

    /**
     * Chooses the next number from the local maximum and the server counter for the document type
     * in AppSettings. Types 'A', 'S', 'P', 'F' and 'X' each have their own counter; any other type
     * uses a server value of 0. The method only computes the number and reserves nothing, so two
     * inserts that both call it before either row exists receive the same number.
     */
    static int nextNumber(SQLiteDatabase database, int year, int series, char type, Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        int localNumber = getMaxNumber(database, year, series, type);
        int serverNumber = 0;

        switch (type) {
            case 'A':
                serverNumber = settings.getDeliveryNoteNumber();
                break;
            case 'S':
                serverNumber = settings.getQuoteNumber();
                break;
            case 'P':
                serverNumber = settings.getOrderNumber();
                break;
            case 'F':
                serverNumber = settings.getInvoiceNumber();
                break;
            case 'X':
                serverNumber = settings.getNoteNumber();
                break;
        }

        // Continue after the higher of the local and server counters
        int nextNumber;
        // Worked cases: local 0 and server 0 give 1; local 41 and server 45 give 46; local 50 and
        // server 45 give 51. On a tie the else branch applies, so local 45 and server 45 give 46.
        if (localNumber <= 0 && serverNumber <= 0) {
            nextNumber = 1;
        } else if (serverNumber > localNumber) {
            nextNumber = serverNumber + 1;
        } else {
            nextNumber = localNumber + 1;
        }

        // The three values are logged on every call, which is useful for tracing why a number was
        // chosen.
        LogReporter.logInfo("DBDocumentos", "NUMERO LOCAL: " + localNumber);
        LogReporter.logInfo("DBDocumentos", "NUMERO SERVER: " + serverNumber);
        LogReporter.logInfo("DBDocumentos", "NUEVO NUMERO: " + nextNumber);
        return nextNumber;
    }

    /**
     * Adds up the amounts collected between calendar and now (inclusive, on COBRO_FECHA),
     * optionally limited to a document type, a payment type or a client, where '*' and 0 mean no
     * limit. Only documents whose own date is earlier than the start of their collection day
     * count. Amounts are converted to BigDecimal one by one before being added, so the sum avoids
     * adding doubles together.
     */
    static BigDecimal sumCollectionsBefore(SQLiteDatabase database, Calendar calendar, Calendar now, char paymentType, char documentType, int clientId) {
        List<String> args = new ArrayList<>();
        args.add(Long.toString(calendar.getTimeInMillis()));
        args.add(Long.toString(now.getTimeInMillis()));

        String query = "SELECT EJERCICIO,CANAL,TIPO,NUMERO,FECHA,COBRO_IMPORTE,COBRO_FECHA FROM DOCUMENTOS WHERE COBRO_FECHA>=? AND COBRO_FECHA<=? ";
        if (documentType != '*') {
            query += "AND TIPO=? ";
            args.add("" + documentType);
        }

        if (paymentType != '*') {
            query += "AND COBRO_TIPO=? ";
            args.add("" + paymentType);
        }

        if (clientId != 0) {
            query += "AND CLIENTE=? ";
            args.add(String.valueOf(clientId));
        }

        String[] queryArgs = args.toArray(new String[args.size()]);
        List<Document> documents = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, queryArgs);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                int i = 0;
                int year = cursor.getInt(i);
                int series = cursor.getInt(++i);
                char docType = cursor.getString(++i).charAt(0);
                int number = cursor.getInt(++i);
                long fecha = cursor.getLong(++i);
                double cobroImporte = cursor.getDouble(++i);
                long cobroFecha = cursor.getLong(++i);

                // Only the key, date, collected amount and collection date are loaded, because the
                // loop below needs nothing else.
                Document document = new Document(year, series, docType, number);
                document.setDateMillis(fecha);
                document.setBillingDateMillis(cobroFecha);
                document.setPaymentAmount(cobroImporte);
                documents.add(document);
            } while (cursor.moveToNext());

            cursor.close();
        }

        // Sum only collections of documents dated before the collection day
        BigDecimal total = BigDecimal.ZERO;
        for (int index = 0; index < documents.size(); ++index) {
            Document doc = documents.get(index);
            Calendar billingDate = (Calendar) doc.getBillingDate().clone();
            billingDate.set(Calendar.HOUR_OF_DAY, 0);
            billingDate.set(Calendar.MINUTE, 0);
            billingDate.set(Calendar.SECOND, 0);
            billingDate.set(Calendar.MILLISECOND, 0);

            // Example: a document dated day D-2 and collected on day D at 10:00 compares against D
            // at 00:00, is earlier, and its amount is added; a document dated and collected on day
            // D is skipped.
            if (doc.getDate().compareTo(billingDate) < 0) {
                total = total.add(NumberFormatter.doubleToBigDecimal(doc.getPaymentAmount()));
            }
        }

        return total;
    }

    /**
     * Runs the same query and filters as sumCollectionsBefore but keeps the opposite set:
     * collections made on the same calendar day as the document. A document dated day D and
     * collected on day D at 12:00 counts, while one collected on a later day does not.
     */
    static BigDecimal sumCollectionsInRange(SQLiteDatabase database, Calendar calendar, Calendar now, char paymentType, char documentType, int clientId) {
        List<String> args = new ArrayList<>();
        args.add(Long.toString(calendar.getTimeInMillis()));
        args.add(Long.toString(now.getTimeInMillis()));

        String query = "SELECT EJERCICIO,CANAL,TIPO,NUMERO,FECHA,COBRO_IMPORTE,COBRO_FECHA FROM DOCUMENTOS WHERE COBRO_FECHA>=? AND COBRO_FECHA<=? ";
        if (documentType != '*') {
            query += "AND TIPO=? ";
            args.add("" + documentType);
        }

        if (paymentType != '*') {
            query += "AND COBRO_TIPO=? ";
            args.add("" + paymentType);
        }

        if (clientId != 0) {
            query += "AND CLIENTE=? ";
            args.add(String.valueOf(clientId));
        }

        String[] queryArgs = args.toArray(new String[args.size()]);
        List<Document> documents = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, queryArgs);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                int i = 0;
                int year = cursor.getInt(i);
                int series = cursor.getInt(++i);
                char docType = cursor.getString(++i).charAt(0);
                int number = cursor.getInt(++i);
                long fecha = cursor.getLong(++i);
                double cobroImporte = cursor.getDouble(++i);
                long cobroFecha = cursor.getLong(++i);

                Document document = new Document(year, series, docType, number);
                document.setDateMillis(fecha);
                document.setBillingDateMillis(cobroFecha);
                document.setPaymentAmount(cobroImporte);
                documents.add(document);
            } while (cursor.moveToNext());

            cursor.close();
        }

        // Sum only collections made on the document's own day
        BigDecimal total = BigDecimal.ZERO;
        for (int index = 0; index < documents.size(); ++index) {
            Document doc = documents.get(index);
            // The start and end of the document's day are built on clones of its date, from
            // 00:00:00.000 to 23:59:59.999.
            Calendar fechaInicio = (Calendar) doc.getDate().clone();
            fechaInicio.set(Calendar.HOUR_OF_DAY, 0);
            fechaInicio.set(Calendar.MINUTE, 0);
            fechaInicio.set(Calendar.SECOND, 0);
            fechaInicio.set(Calendar.MILLISECOND, 0);

            Calendar fechaFin = (Calendar) doc.getDate().clone();
            fechaFin.set(Calendar.HOUR_OF_DAY, 23);
            fechaFin.set(Calendar.MINUTE, 59);
            fechaFin.set(Calendar.SECOND, 59);
            fechaFin.set(Calendar.MILLISECOND, 999);

            // Both comparisons are strict, so a collection stamped at exactly 00:00:00.000 or
            // 23:59:59.999 of that day is not counted.
            if (doc.getBillingDate().compareTo(fechaInicio) > 0 && doc.getBillingDate().compareTo(fechaFin) < 0) {
                total = total.add(NumberFormatter.doubleToBigDecimal(doc.getPaymentAmount()));
            }
        }

        return total;
    }

    /**
     * Returns the sum of TOTAL minus COBRO_IMPORTE for documents dated between calendar and now
     * inclusive, optionally of one type. Overpaid documents contribute negative amounts. For
     * example, TOTAL 100 with 40 collected plus TOTAL 50 with 55 collected gives 60 + (-5) = 55.
     * The result stays 0.0 when the cursor is null or empty.
     */
    static double sumPendingAmount(SQLiteDatabase database, Calendar calendar, Calendar now, char documentType) {
        List<String> args = new ArrayList<>();
        double total = 0.0D;
        args.add(Long.toString(calendar.getTimeInMillis()));
        args.add(Long.toString(now.getTimeInMillis()));

        String query = "SELECT SUM(TOTAL - COBRO_IMPORTE) FROM DOCUMENTOS WHERE FECHA>=? AND FECHA<=? ";
        if (documentType != '*') {
            query += "AND TIPO=? ";
            args.add("" + documentType);
        }

        String[] queryArgs = args.toArray(new String[args.size()]);
        Cursor cursor = database.rawQuery(query, queryArgs);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            total = cursor.getDouble(0);
            cursor.close();
        }

        return total;
    }

    /**
     * Writes EMAIL_ENVIADO as 1 or 0 for one header. insertDocument and updateDocument also write
     * this column from isPaid, so a later full update replaces what is set here.
     */
    static void setEmailSent(SQLiteDatabase database, int year, int number, int series, char type, boolean sent) {
        ContentValues values = new ContentValues();
        values.put("EMAIL_ENVIADO", sent ? 1 : 0);
        String[] whereArgs = new String[]{String.valueOf(year), String.valueOf(series), "" + type, String.valueOf(number)};
        database.update("DOCUMENTOS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", whereArgs);
    }
}
