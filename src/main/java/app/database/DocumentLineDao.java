/*
 * Persists document lines in DOCUMENTOS_LINEAS and turns rows back into DocumentLine objects. A
 * line is addressed by EJERCICIO, NUMERO, CANAL, TIPO and LINEA, which come from DocumentLine's
 * getCode, getQuantity, getDecimals, getKind and getCount, and several methods also match the
 * TEMPORAL flag, stored as 1 or 0. Writes turn the markers '*' for chars, 0 for some numbers and
 * null for strings into SQL NULL, and the four readers turn NULL back into those same markers, so
 * these fields read back as they were written. insertLine draws a new LINEA from nextLineNumber
 * when the line has none; updateTemporal, deleteByTemporal and deleteTemporaryLines move or drop
 * lines by the flag; and applyOffer, findOfferLines and findGiftLines cooperate through the
 * OFERTA_* columns.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.DocumentLine;
import app.log.LogReporter;

import java.util.ArrayList;
import java.util.List;

class DocumentLineDao {
    static int nextLineNumber(SQLiteDatabase db, final int code, final int quantity, final int decimals, final char kind) {
        int count = 0;

        final Cursor cursor = db.rawQuery("SELECT MAX(LINEA) FROM DOCUMENTOS_LINEAS WHERE EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=?", new String[]{String.valueOf(code), String.valueOf(quantity), String.valueOf(decimals), kind + ""});

        // An aggregate without GROUP BY always yields one row, so this branch runs even for a
        // document with no lines.
        if((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();

            // For a document with no lines MAX returns NULL, which the SQLite cursor reads as 0,
            // so the first line gets number 1.
            count = cursor.getInt(0);

            cursor.close();
        }

        return ++count;
    }

    /**
     * Returns the LINEA actually written. Callers that passed a DocumentLine with count 0 learn the
     * number assigned this way.
     */
    static int insertLine(SQLiteDatabase db, DocumentLine document, final boolean temporal) {
        // Each optional field below is written either as its value or as an explicit NULL.
        // updateLine repeats the same pattern, so an insert and a later update store identical
        // encodings.
        final ContentValues values = new ContentValues();

        // Obtenemos el número máximo de línea y le sumamos uno a éste para obtener el número correcto
        int count = document.getCount() != 0 ? document.getCount() : nextLineNumber(db, document.getCode(), document.getQuantity(), document.getDecimals(), document.getKind());

        // The key and the chosen LINEA are logged before the insert, so an insertOrThrow failure
        // still leaves a trace of which line was attempted.
        LogReporter.logInfo("DBLineas", "Insertar línea documento - EJERCICIO=" + document.getCode() + ", CANAL=" + document.getDecimals() + ", TIPO=" + document.getKind() + ", NUMERO=" + document.getQuantity() + ", LINEA=" + count + " - TEMPORAL: " + temporal);

        values.put("EJERCICIO", document.getCode());            // int
        values.put("CANAL", document.getDecimals());            // int
        // TIPO is stored as a one-character string built from the char, the same form the queries
        // in this class bind for it.
        values.put("TIPO", document.getKind() + "");            // char

        values.put("NUMERO", document.getQuantity());           // int
        values.put("LINEA", count);                             // int

        // '*' marks a char with no value; it becomes NULL here and the readers turn NULL back into
        // '*'.
        if(document.getGradeLetter() != '*') {
            values.put("ARTICULO_TIPO", document.getGradeLetter() + "");            // char
        } else {
            values.putNull("ARTICULO_TIPO");
        }

        // 0 means no article and is stored as NULL, so a line written here never holds article id
        // 0. existsByArticleAutonum and the offer join in findOfferLines both match on this
        // column.
        if(document.getSubjectId() != 0) {
            values.put("ARTICULO_AUTONUM", document.getSubjectId());           // int
        } else {
            values.putNull("ARTICULO_AUTONUM");
        }

        if(document.getSectionCode() != null) {
            values.put("COLOR", document.getSectionCode());                               // String
        } else {
            values.putNull("COLOR");
        }

        if(document.getComment() != null) {
            values.put("ARTICULO_CODIGO", document.getComment());               // String
        } else {
            values.putNull("ARTICULO_CODIGO");
        }

        if(document.getGradeCode() != null) {
            values.put("DESCRIPCION", document.getGradeCode());                   // String
        } else {
            values.putNull("DESCRIPCION");
        }

        // ALMACEN follows the same rule as the article id: 0 becomes NULL and the readers return 0
        // for NULL.
        if(document.getAttempts() != 0) {
            values.put("ALMACEN", document.getAttempts());                         // int
        } else {
            values.putNull("ALMACEN");
        }

        if(document.getNotes() != null) {
            values.put("ARTICULO_CODIGO_CLIENTE", document.getNotes()); // String
        } else {
            values.putNull("ARTICULO_CODIGO_CLIENTE");
        }

        // The two percentages, BULTOS, CANTIDAD, PRECIO, both discounts and TOTAL are always
        // written, so a zero in these fields is stored as 0 rather than NULL.
        values.put("IVA_PORCENTAJE", document.getPenalty());                     // float
        values.put("RECARGO_PORCENTAJE", document.getBonus());           // float

        if(document.getFooter() != null) {
            values.put("SERIE", document.getFooter());                               // String
        } else {
            values.putNull("SERIE");
        }

        values.put("BULTOS", document.getGroupIndex());                               // int

        if(document.getTypeKey() != null) {
            values.put("SURTIDO", document.getTypeKey());                        // String
        } else {
            values.putNull("SURTIDO");
        }

        if(document.getRemarks() != null) {
            values.put("OBSERVACION", document.getRemarks());                   // String
        } else {
            values.putNull("OBSERVACION");
        }

        if(document.getCourseName() != null) {
            values.put("LOTE_CODIGO", document.getCourseName());                     // String
        } else {
            values.putNull("LOTE_CODIGO");
        }

        // Unlike CANTIDAD, CAJAS and UNIDADES_CAJA map 0 to NULL. Readers return 0 for NULL, so
        // zero boxes and no boxes look the same to callers.
        if(document.getFirstTerm() != 0) {
            values.put("CAJAS", document.getFirstTerm());                               // float
        } else {
            values.putNull("CAJAS");
        }

        if(document.getSecondTerm() != 0) {
            values.put("UNIDADES_CAJA", document.getSecondTerm());                 // float
        } else {
            values.putNull("UNIDADES_CAJA");
        }

        values.put("CANTIDAD", document.getThirdTerm());                               // float

        // TARIFA 0 is stored as NULL and read back as 0.
        if(document.getRank() != 0) {
            values.put("TARIFA", document.getRank());                           // int
        } else {
            values.putNull("TARIFA");
        }

        values.put("PRECIO", document.getAverage());                                  // float
        values.put("DTO_PORCENTAJE", document.getWritten());                // float
        values.put("DTO_IMPORTE", document.getPractical());                    // float
        values.put("TOTAL", document.getWeight());                                   // double

        // The expiry date is stored as epoch milliseconds taken from the Calendar; a missing date
        // is NULL and the readers pass 0 in its place.
        if (document.getDate3() != null) {
            values.put("LOTE_FECHA_CADUCIDAD", document.getDate3().getTimeInMillis());                                // long
        } else {
            values.putNull("LOTE_FECHA_CADUCIDAD");
        }

        // PRECIO_ORIGEN, OFERTA_ORIGEN and OFERTA_TIPO all use the '*' marker for no value.
        // findOfferLines, findGiftLines and applyOffer compare OFERTA_ORIGEN against 'C' and 'X'.
        if(document.getModality() != '*') {
            values.put("PRECIO_ORIGEN", document.getModality() + "");            // char
        } else {
            values.putNull("PRECIO_ORIGEN");
        }

        if(document.getStatus() != '*') {
            values.put("OFERTA_ORIGEN", document.getStatus() + "");            // char
        } else {
            values.putNull("OFERTA_ORIGEN");
        }

        if(document.getCategory() != '*') {
            values.put("OFERTA_TIPO", document.getCategory() + "");                 // char
        } else {
            values.putNull("OFERTA_TIPO");
        }

        if(document.getSummary() != null) {
            values.put("OFERTA_CODIGO", document.getSummary());                   // String
        } else {
            values.putNull("OFERTA_CODIGO");
        }

        // Booleans are stored as 1 or 0, and the readers treat only 1 as true.
        values.put("OFERTA_ES_REGALO", document.isArchived() ? 1 : 0);            // boolean

        // Carpeta de Drive asociada a la línea
        if(document.getNote2() != null) {
            values.put("DRIVE_FOLDER_ID", document.getNote2());                     // String
        } else {
            values.putNull("DRIVE_FOLDER_ID");
        }

        // TEMPORAL comes from the argument, not from the DocumentLine, so the same object can be
        // stored as a temporary or a kept line.
        values.put("TEMPORAL", temporal ? 1 : 0);                                   // boolean

        // insertOrThrow raises SQLException when SQLite rejects the row, for example on a table
        // constraint. The log line above has already been written by then.
        db.insertOrThrow("DOCUMENTOS_LINEAS", null, values);

        // This equals getCount() when that was non-zero, otherwise the number nextLineNumber
        // produced. findLine, updateLine and deleteLine need this exact value to reach the row
        // again.
        return count;
    }

    /**
     * Returns the line at this key with the given TEMPORAL flag, or null if none matches. LINEA is
     * selected as column 0 but not read here; the count argument supplies it instead.
     */
    static DocumentLine findLine(SQLiteDatabase db, final int code, final int quantity, final int decimals, final char kind, final int count, final boolean temporal) {
        DocumentLine document = null;

        final Cursor cursor = db.rawQuery("SELECT LINEA, ARTICULO_TIPO, ARTICULO_AUTONUM, COLOR, ARTICULO_CODIGO," +
                                          "DESCRIPCION, ALMACEN, ARTICULO_CODIGO_CLIENTE, IVA_PORCENTAJE, RECARGO_PORCENTAJE, " +
                                          "SERIE, BULTOS, SURTIDO, OBSERVACION,LOTE_CODIGO, CAJAS, UNIDADES_CAJA, CANTIDAD, TARIFA, " +
                                          "PRECIO, DTO_PORCENTAJE, DTO_IMPORTE, TOTAL, LOTE_FECHA_CADUCIDAD, PRECIO_ORIGEN, " +
                                          "OFERTA_ORIGEN, OFERTA_TIPO, OFERTA_CODIGO, OFERTA_ES_REGALO, DRIVE_FOLDER_ID FROM DOCUMENTOS_LINEAS " +
                                          "WHERE EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=? AND LINEA=? " +
                                          "AND TEMPORAL=?", new String[]{String.valueOf(code),
                                                                         String.valueOf(quantity),
                                                                         String.valueOf(decimals),
                                                                         kind + "",
                                                                         String.valueOf(count),
                                                                         String.valueOf(temporal ? 1 : 0)});

        // The cursor is closed on both paths, and document stays null when nothing matched.
        if((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();

            // Column indexes follow the SELECT list, which is the same in all four readers, so
            // adding or reordering a column means shifting every later index in each of them. NULL
            // chars become '*', and only the first character of a stored string is kept.
            final char article_type = (cursor.isNull(1) ? '*' : cursor.getString(1).charAt(0));
            final int article_autonum = (cursor.isNull(2) ? 0 :cursor.getInt(2));
            final String color = (cursor.isNull(3) ? null : cursor.getString(3));
            final String article_code = (cursor.isNull(4) ? null : cursor.getString(4));
            final String description = (cursor.isNull(5) ? null : cursor.getString(5));
            final int warehouse = (cursor.isNull(6) ? 0 : cursor.getInt(6));
            final String article_code_client = (cursor.isNull(7) ? null : cursor.getString(7));
            // Columns that insertLine always fills are read without a NULL check; a NULL in one of
            // them would still come back as 0 from the SQLite cursor.
            final float vat_percent = cursor.getFloat(8);
            final float surcharge_percent = cursor.getFloat(9);
            final String serie = (cursor.isNull(10) ? null : cursor.getString(10));
            final int packages = cursor.getInt(11);
            final String assortment = (cursor.isNull(12) ? null : cursor.getString(12));
            final String observation = (cursor.isNull(13) ? null : cursor.getString(13));
            final String lote_code = (cursor.isNull(14) ? null : cursor.getString(14));
            // NULL boxes and units per box become 0, mirroring the 0-to-NULL rule on write.
            final float boxes = (cursor.isNull(15) ? 0 : cursor.getFloat(15));
            final float units_box = (cursor.isNull(16) ? 0 : cursor.getFloat(16));
            final float amount = cursor.getFloat(17);
            final int rate = (cursor.isNull(18) ? 0 : cursor.getInt(18));
            final float price_float = cursor.getFloat(19);
            final float discount_percent = cursor.getFloat(20);
            final float discount_amount = cursor.getFloat(21);
            final double total = cursor.getDouble(22);
            // A NULL expiry becomes 0 before it is passed to the constructor.
            final long long_expiration = (cursor.isNull(23) ? 0 : cursor.getLong(23));
            final char price_origin = (cursor.isNull(24) ? '*' : cursor.getString(24).charAt(0));
            final char offer_origin = (cursor.isNull(25) ? '*' : cursor.getString(25).charAt(0));
            final char offer_type = (cursor.isNull(26) ? '*' : cursor.getString(26).charAt(0));
            final String offer_code = (cursor.isNull(27) ? null : cursor.getString(27));
            // isGift is true only when the column is non-NULL and exactly 1; any other value reads
            // as false.
            final boolean isGift = !cursor.isNull(28) && (cursor.getInt(28) == 1);
            final String driveID = (cursor.isNull(29) ? null : cursor.getString(29));

            // The constructor takes code, decimals, kind, quantity, count, that is EJERCICIO,
            // CANAL, TIPO, NUMERO, LINEA, which differs from this method's parameter order.
            // Swapping the int arguments would still compile but would build a line with the wrong
            // key.
            document = new DocumentLine(code, decimals, kind, quantity, count, article_type, article_autonum, color,
                                    article_code, description, warehouse, article_code_client, vat_percent,
                                    surcharge_percent, serie, packages, assortment, observation, lote_code,
                                    boxes, units_box, amount, rate, price_float, discount_percent,
                                    discount_amount, total, long_expiration, price_origin, offer_origin,
                                    offer_type, offer_code, isGift, driveID);

            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }

        return document;
    }

    /**
     * Returns every line of one document that has the given TEMPORAL flag, or an empty list. The
     * SQL has no ORDER BY, so the list is not guaranteed to be sorted by LINEA.
     */
    static List<DocumentLine> findLines(SQLiteDatabase db, final int code, final int quantity, final int decimals, final char kind, final boolean isTemporary) {
        List<DocumentLine> list = new ArrayList<>();

        String[] args = { String.valueOf(code), String.valueOf(quantity), String.valueOf(decimals), kind + "", String.valueOf(isTemporary ? 1 : 0) };

        final Cursor cursor = db.rawQuery("SELECT LINEA, ARTICULO_TIPO, ARTICULO_AUTONUM, COLOR, ARTICULO_CODIGO," +
                                          "DESCRIPCION, ALMACEN, ARTICULO_CODIGO_CLIENTE, IVA_PORCENTAJE, RECARGO_PORCENTAJE, " +
                                          "SERIE, BULTOS, SURTIDO, OBSERVACION,LOTE_CODIGO, CAJAS, UNIDADES_CAJA, CANTIDAD, TARIFA, " +
                                          "PRECIO, DTO_PORCENTAJE, DTO_IMPORTE, TOTAL, LOTE_FECHA_CADUCIDAD, PRECIO_ORIGEN, " +
                                          "OFERTA_ORIGEN, OFERTA_TIPO, OFERTA_CODIGO, OFERTA_ES_REGALO, DRIVE_FOLDER_ID FROM DOCUMENTOS_LINEAS WHERE EJERCICIO=?" +
                                          " AND NUMERO=? AND CANAL=? AND TIPO=? AND TEMPORAL=?", args);

        if((cursor != null) && (cursor.getCount() > 0)) {

            cursor.moveToFirst();

            do {
                // Here LINEA is read from each row, because every row is a different line of the
                // document.
                final int count = cursor.getInt(0);
                final char article_type = (cursor.isNull(1) ? '*' : cursor.getString(1).charAt(0));
                final int article_autonum = (cursor.isNull(2) ? 0 :cursor.getInt(2));
                final String color = (cursor.isNull(3) ? null : cursor.getString(3));
                final String article_code = (cursor.isNull(4) ? null : cursor.getString(4));
                final String description = (cursor.isNull(5) ? null : cursor.getString(5));
                final int warehouse = (cursor.isNull(6) ? 0 : cursor.getInt(6));
                final String article_code_client = (cursor.isNull(7) ? null : cursor.getString(7));
                final float vat_percent = cursor.getFloat(8);
                final float surcharge_percent = cursor.getFloat(9);
                final String serie = (cursor.isNull(10) ? null : cursor.getString(10));
                final int packages = cursor.getInt(11);
                final String assortment = (cursor.isNull(12) ? null : cursor.getString(12));
                final String observation = (cursor.isNull(13) ? null : cursor.getString(13));
                final String lote_code = (cursor.isNull(14) ? null : cursor.getString(14));
                final float boxes = (cursor.isNull(15) ? 0 : cursor.getFloat(15));
                final float units_box = (cursor.isNull(16) ? 0 : cursor.getFloat(16));
                final float amount = cursor.getFloat(17);
                final int rate = (cursor.isNull(18) ? 0 : cursor.getInt(18));
                final float price_float = cursor.getFloat(19);
                final float discount_percent = cursor.getFloat(20);
                final float discount_amount = cursor.getFloat(21);
                final double total = cursor.getDouble(22);
                final long long_expiration = (cursor.isNull(23) ? 0 : cursor.getLong(23));
                final char price_origin = (cursor.isNull(24) ? '*' : cursor.getString(24).charAt(0));
                final char offer_origin = (cursor.isNull(25) ? '*' : cursor.getString(25).charAt(0));
                final char offer_type = (cursor.isNull(26) ? '*' : cursor.getString(26).charAt(0));
                final String offer_code = (cursor.isNull(27) ? null : cursor.getString(27));
                final boolean isGift = !cursor.isNull(28) && (cursor.getInt(28) == 1);
                final String driveID = (cursor.isNull(29) ? null : cursor.getString(29));

                // Same constructor argument order as in findLine, with the key parts taken from
                // the arguments and LINEA from the row.
                list.add(new DocumentLine(code, decimals, kind, quantity, count, article_type, article_autonum,
                                      color, article_code, description, warehouse, article_code_client,
                                      vat_percent, surcharge_percent, serie, packages, assortment,
                                      observation, lote_code, boxes, units_box, amount, rate, price_float,
                                      discount_percent, discount_amount, total, long_expiration,
                                      price_origin, offer_origin, offer_type, offer_code, isGift,
                                      driveID));
            } while(cursor.moveToNext());

            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Collects the candidate lines for one offer. These are lines with positive CANTIDAD that are
     * not gifts and whose article is listed in OFERTAS_ARTICULOS for the given offer type, code,
     * rate and client. A line qualifies if it has no offer code, or its OFERTA_ORIGEN is neither
     * 'C' nor 'X', or it already carries origin 'C' with this same offer code. TEMPORAL is not
     * filtered, so temporary and kept lines both qualify.
     */
    static List<DocumentLine> findOfferLines(SQLiteDatabase db, final int code, final int quantity, final int decimals, final char kind, final char offerType, final String offerCode, final int priceCode, final int clientCode) {
        DocumentLine document;
        List<DocumentLine> list = new ArrayList<>();

        // offerCode is bound twice, for OA.CODIGO and for the line's own OFERTA_CODIGO, so the
        // nine array entries must stay in step with the placeholders. The join has no DISTINCT, so
        // a line appears once for each matching OFERTAS_ARTICULOS row. Rows come largest CANTIDAD
        // first, then by LINEA.
        final Cursor cursor = db.rawQuery("SELECT L.LINEA, L.ARTICULO_TIPO, L.ARTICULO_AUTONUM, L.COLOR, L.ARTICULO_CODIGO, L.DESCRIPCION, L.ALMACEN, L.ARTICULO_CODIGO_CLIENTE, L.IVA_PORCENTAJE, L.RECARGO_PORCENTAJE, L.SERIE, L.BULTOS, L.SURTIDO, L.OBSERVACION, L.LOTE_CODIGO, L.CAJAS, L.UNIDADES_CAJA, L.CANTIDAD, L.TARIFA, L.PRECIO, L.DTO_PORCENTAJE, L.DTO_IMPORTE, L.TOTAL, L.LOTE_FECHA_CADUCIDAD, L.PRECIO_ORIGEN, L.OFERTA_ORIGEN, L.OFERTA_TIPO, L.OFERTA_CODIGO, L.OFERTA_ES_REGALO, L.DRIVE_FOLDER_ID FROM DOCUMENTOS_LINEAS L JOIN OFERTAS_ARTICULOS OA ON L.ARTICULO_AUTONUM=OA.ARTICULO WHERE L.EJERCICIO=? AND L.NUMERO=? AND L.CANAL=? AND L.TIPO=? AND OA.TIPO=? AND OA.CODIGO=? AND OA.TARIFA=? AND OA.CLIENTE=? AND (L.OFERTA_CODIGO IS NULL OR (L.OFERTA_ORIGEN<>'C' AND L.OFERTA_ORIGEN<>'X') OR (L.OFERTA_ORIGEN='C' AND L.OFERTA_CODIGO=?)) AND L.OFERTA_ES_REGALO=0 AND L.CANTIDAD>0 ORDER BY L.EJERCICIO, L.NUMERO, L.CANTIDAD DESC, L.LINEA", new String[]{String.valueOf(code),
                String.valueOf(quantity),
                String.valueOf(decimals),
                kind + "",
                offerType + "",
                offerCode,
                String.valueOf(priceCode),
                String.valueOf(clientCode),
                offerCode});

        if((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();

            do {
                // Resetting to null keeps a failed construction from re-adding the previous row's
                // line.
                document = null;
                final int count = cursor.getInt(0);
                final char article_type = (cursor.isNull(1) ? '*' : cursor.getString(1).charAt(0));
                final int article_autonum = (cursor.isNull(2) ? 0 :cursor.getInt(2));
                final String color = (cursor.isNull(3) ? null : cursor.getString(3));
                final String article_code = (cursor.isNull(4) ? null : cursor.getString(4));
                final String description = (cursor.isNull(5) ? null : cursor.getString(5));
                final int warehouse = (cursor.isNull(6) ? 0 : cursor.getInt(6));
                final String article_code_client = (cursor.isNull(7) ? null : cursor.getString(7));
                final float vat_percent = cursor.getFloat(8);
                final float surcharge_percent = cursor.getFloat(9);
                final String serie = (cursor.isNull(10) ? null : cursor.getString(10));
                final int packages = cursor.getInt(11);
                final String assortment = (cursor.isNull(12) ? null : cursor.getString(12));
                final String observation = (cursor.isNull(13) ? null : cursor.getString(13));
                final String lote_code = (cursor.isNull(14) ? null : cursor.getString(14));
                final float boxes = (cursor.isNull(15) ? 0 : cursor.getFloat(15));
                final float units_box = (cursor.isNull(16) ? 0 : cursor.getFloat(16));
                final float amount = cursor.getFloat(17);
                final int rate = (cursor.isNull(18) ? 0 : cursor.getInt(18));
                final float price_float = cursor.getFloat(19);
                final float discount_percent = cursor.getFloat(20);
                final float discount_amount = cursor.getFloat(21);
                final double total = cursor.getDouble(22);
                final long long_expiration = (cursor.isNull(23) ? 0 : cursor.getLong(23));
                final char price_origin = (cursor.isNull(24) ? '*' : cursor.getString(24).charAt(0));
                final char offer_origin = (cursor.isNull(25) ? '*' : cursor.getString(25).charAt(0));
                final char offer_type = (cursor.isNull(26) ? '*' : cursor.getString(26).charAt(0));
                final String offer_code = (cursor.isNull(27) ? null : cursor.getString(27));
                final boolean isGift = !cursor.isNull(28) && (cursor.getInt(28) == 1);
                final String driveID = (cursor.isNull(29) ? null : cursor.getString(29));

                // If the constructor throws, the stack trace is printed and null is added to the
                // list, so callers must allow null entries in the result.
                try {
                    document = new DocumentLine(code, decimals, kind, quantity, count, article_type,
                            article_autonum, color, article_code, description, warehouse, article_code_client,
                            vat_percent, surcharge_percent, serie, packages, assortment, observation,
                            lote_code, boxes, units_box, amount, rate, price_float, discount_percent,
                            discount_amount, total, long_expiration, price_origin, offer_origin,
                            offer_type, offer_code, isGift, driveID);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                list.add(document);
            } while(cursor.moveToNext());

            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Returns the lines tied to offerCode with OFERTA_ORIGEN 'C'. When isGiven is true, only lines
     * flagged as gifts are returned; otherwise gift and non-gift lines come back together.
     * TEMPORAL is not filtered.
     */
    static List<DocumentLine> findGiftLines(SQLiteDatabase db, final int code, final int quantity, final int decimals, final char kind, final String offerCode, final boolean isGiven) {
        final String query = "SELECT LINEA, ARTICULO_TIPO, ARTICULO_AUTONUM, COLOR, ARTICULO_CODIGO," +
                             "DESCRIPCION, ALMACEN, ARTICULO_CODIGO_CLIENTE, IVA_PORCENTAJE, RECARGO_PORCENTAJE, " +
                             "SERIE, BULTOS, SURTIDO, OBSERVACION,LOTE_CODIGO, CAJAS, UNIDADES_CAJA, CANTIDAD, TARIFA, " +
                             "PRECIO, DTO_PORCENTAJE, DTO_IMPORTE, TOTAL, LOTE_FECHA_CADUCIDAD, PRECIO_ORIGEN, " +
                             "OFERTA_ORIGEN, OFERTA_TIPO, OFERTA_CODIGO, OFERTA_ES_REGALO, DRIVE_FOLDER_ID FROM DOCUMENTOS_LINEAS WHERE EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=? AND OFERTA_CODIGO=? AND OFERTA_ORIGEN='C' ";

        // The base query ends in a space so this clause can be appended directly. An empty string
        // leaves the query unchanged.
        final String condition = isGiven ? "AND OFERTA_ES_REGALO=1" : "";

        String[] args = { String.valueOf(code), String.valueOf(quantity), String.valueOf(decimals), kind + "", offerCode };

        List<DocumentLine> list = new ArrayList<>();

        final Cursor cursor = db.rawQuery(query + condition, args);

        if((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();

            do {
                final int count = cursor.getInt(0);
                final char article_type = (cursor.isNull(1) ? '*' : cursor.getString(1).charAt(0));
                final int article_autonum = (cursor.isNull(2) ? 0 : cursor.getInt(2));
                final String color = (cursor.isNull(3) ? null : cursor.getString(3));
                final String article_code = (cursor.isNull(4) ? null : cursor.getString(4));
                final String description = (cursor.isNull(5) ? null : cursor.getString(5));
                final int warehouse = (cursor.isNull(6) ? 0 : cursor.getInt(6));
                final String article_code_client = (cursor.isNull(7) ? null : cursor.getString(7));
                final float vat_percent = cursor.getFloat(8);
                final float surcharge_percent = cursor.getFloat(9);
                final String serie = (cursor.isNull(10) ? null : cursor.getString(10));
                final int packages = cursor.getInt(11);
                final String assortment = (cursor.isNull(12) ? null : cursor.getString(12));
                final String observation = (cursor.isNull(13) ? null : cursor.getString(13));
                final String lote_code = (cursor.isNull(14) ? null : cursor.getString(14));
                final float boxes = (cursor.isNull(15) ? 0 : cursor.getFloat(15));
                final float units_box = (cursor.isNull(16) ? 0 : cursor.getFloat(16));
                final float amount = cursor.getFloat(17);
                final int rate = (cursor.isNull(18) ? 0 : cursor.getInt(18));
                final float price_float = cursor.getFloat(19);
                final float discount_percent = cursor.getFloat(20);
                final float discount_amount = cursor.getFloat(21);
                final double total = cursor.getDouble(22);
                final long long_expiration = (cursor.isNull(23) ? 0 : cursor.getLong(23));
                final char price_origin = (cursor.isNull(24) ? '*' : cursor.getString(24).charAt(0));
                final char offer_origin = (cursor.isNull(25) ? '*' : cursor.getString(25).charAt(0));
                final char offer_type = (cursor.isNull(26) ? '*' : cursor.getString(26).charAt(0));
                final String offer_code = (cursor.isNull(27) ? null : cursor.getString(27));
                // There is no NULL check here: a NULL OFERTA_ES_REGALO reads as 0 and so as false,
                // the same outcome the other readers reach explicitly.
                final boolean isGift = cursor.getInt(28) == 1;
                final String driveID = (cursor.isNull(29) ? null : cursor.getString(29));

                list.add(new DocumentLine(code, decimals, kind, quantity, count, article_type,
                        article_autonum, color, article_code, description, warehouse,
                        article_code_client, vat_percent, surcharge_percent, serie, packages,
                        assortment, observation, lote_code, boxes, units_box, amount, rate,
                        price_float, discount_percent, discount_amount, total, long_expiration,
                        price_origin, offer_origin, offer_type, offer_code, isGift,
                        driveID));
            } while(cursor.moveToNext());

            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Counts lines of the document whatever their TEMPORAL flag. COUNT(*) always returns one row,
     * so no emptiness check is needed.
     */
    public static boolean existsForDocument(SQLiteDatabase db, final int code, final int quantity, final int decimals, final char kind) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM DOCUMENTOS_LINEAS WHERE EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=?", new String[]{String.valueOf(code), String.valueOf(quantity), String.valueOf(decimals), kind + ""});

        cursor.moveToFirst();

        if(cursor.getInt(0) > 0) {
            cursor.close();

            return true;
        }

        cursor.close();

        return false;
    }

    /**
     * Searches lines of every document. Because inserts and updates here store article id 0 as
     * NULL, asking for 0 matches none of the lines they wrote.
     */
    static boolean existsByArticleAutonum(SQLiteDatabase db, final int autonum) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM DOCUMENTOS_LINEAS WHERE ARTICULO_AUTONUM=?", new String[]{String.valueOf(autonum)});

        cursor.moveToFirst();

        final boolean exists = cursor.getInt(0) > 0;

        cursor.close();

        return exists;
    }

    /**
     * Rewrites every non-key column with the same encoding as insertLine, but leaves TEMPORAL
     * alone; updateTemporal changes that flag. The row is found through getCount, so the
     * DocumentLine must hold the LINEA that insertLine returned, or no row changes.
     */
    static void updateLine(SQLiteDatabase db, DocumentLine document, boolean temporal) {
        final ContentValues values = new ContentValues();

        if(document.getGradeLetter() != '*') {
            values.put("ARTICULO_TIPO", document.getGradeLetter() + "");            // char
        } else {
            values.putNull("ARTICULO_TIPO");
        }

        if(document.getSubjectId() != 0) {
            values.put("ARTICULO_AUTONUM", document.getSubjectId());           // int
        } else {
            values.putNull("ARTICULO_AUTONUM");
        }

        if(document.getSectionCode() != null) {
            values.put("COLOR", document.getSectionCode());                               // String
        } else {
            values.putNull("COLOR");
        }

        if(document.getComment() != null) {
            values.put("ARTICULO_CODIGO", document.getComment());               // String
        } else {
            values.putNull("ARTICULO_CODIGO");
        }

        if(document.getGradeCode() != null) {
            values.put("DESCRIPCION", document.getGradeCode());                   // String
        } else {
            values.putNull("DESCRIPCION");
        }

        if(document.getAttempts() != 0) {
            values.put("ALMACEN", document.getAttempts());                         // int
        } else {
            values.putNull("ALMACEN");
        }

        if(document.getNotes() != null) {
            values.put("ARTICULO_CODIGO_CLIENTE", document.getNotes()); // String
        } else {
            values.putNull("ARTICULO_CODIGO_CLIENTE");
        }

        values.put("IVA_PORCENTAJE", document.getPenalty());                     // float
        values.put("RECARGO_PORCENTAJE", document.getBonus());           // float

        if(document.getFooter() != null) {
            values.put("SERIE", document.getFooter());                               // String
        } else {
            values.putNull("SERIE");
        }

        values.put("BULTOS", document.getGroupIndex());                               // int

        if(document.getTypeKey() != null) {
            values.put("SURTIDO", document.getTypeKey());                        // String
        } else {
            values.putNull("SURTIDO");
        }

        if(document.getRemarks() != null) {
            values.put("OBSERVACION", document.getRemarks());                   // String
        } else {
            values.putNull("OBSERVACION");
        }

        if(document.getCourseName() != null) {
            values.put("LOTE_CODIGO", document.getCourseName());                     // String
        } else {
            values.putNull("LOTE_CODIGO");
        }

        if(document.getFirstTerm() != 0) {
            values.put("CAJAS", document.getFirstTerm());                               // float
        } else {
            values.putNull("CAJAS");
        }

        if(document.getSecondTerm() != 0) {
            values.put("UNIDADES_CAJA", document.getSecondTerm());                 // float
        } else {
            values.putNull("UNIDADES_CAJA");
        }

        values.put("CANTIDAD", document.getThirdTerm());                               // float

        if(document.getRank() != 0) {
            values.put("TARIFA", document.getRank());                           // int
        } else {
            values.putNull("TARIFA");
        }

        values.put("PRECIO", document.getAverage());                                  // float
        values.put("DTO_PORCENTAJE", document.getWritten());                // float
        values.put("DTO_IMPORTE", document.getPractical());                    // float
        values.put("TOTAL", document.getWeight());                                   // double

        if(document.getDate3() != null) {
            values.put("LOTE_FECHA_CADUCIDAD", document.getDate3().getTimeInMillis());// long
        } else {
            values.putNull("LOTE_FECHA_CADUCIDAD");
        }

        if(document.getModality() != '*') {
            values.put("PRECIO_ORIGEN", document.getModality() + "");            // char
        } else {
            values.putNull("PRECIO_ORIGEN");
        }

        if(document.getStatus() != '*') {
            values.put("OFERTA_ORIGEN", document.getStatus() + "");            // char
        } else {
            values.putNull("OFERTA_ORIGEN");
        }

        if(document.getCategory() != '*') {
            values.put("OFERTA_TIPO", document.getCategory() + "");                 // char
        } else {
            values.putNull("OFERTA_TIPO");
        }

        if(document.getSummary() != null) {
            values.put("OFERTA_CODIGO", document.getSummary());                   // String
        } else {
            values.putNull("OFERTA_CODIGO");
        }

        values.put("OFERTA_ES_REGALO", document.isArchived() ? 1 : 0);            // boolean

        // Carpeta de Drive asociada a la línea
        if(document.getNote2() != null) {
            values.put("DRIVE_FOLDER_ID", document.getNote2());                     // String
        } else {
            values.putNull("DRIVE_FOLDER_ID");
        }

        // The argument order is EJERCICIO, CANAL, TIPO, NUMERO, LINEA, TEMPORAL to match this
        // WHERE clause, which lists CANAL before NUMERO, unlike findLine and deleteLine.
        final String[] args = { document.getCode() + "", document.getDecimals() + "", document.getKind() + "", document.getQuantity() + "", document.getCount() + "", temporal ? "1" : "0" };

        // update returns how many rows changed, which is ignored here, so a key that matches
        // nothing passes silently.
        db.update("DOCUMENTOS_LINEAS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=? AND TEMPORAL=?", args);
    }

    /**
     * Changes only DRIVE_FOLDER_ID on one line; a null driveID clears it to NULL. The arguments
     * follow the same CANAL-before-NUMERO order as updateLine.
     */
    static void updateDriveFolderId(SQLiteDatabase db, final int code, final int quantity, final int decimals, final char kind, final int count, String driveID, final boolean temporal) {
        ContentValues values = new ContentValues();

        values.put("DRIVE_FOLDER_ID", driveID);

        final String[] args = { String.valueOf(code), String.valueOf(decimals), String.valueOf(kind), String.valueOf(quantity), String.valueOf(count), String.valueOf(temporal ? 1 : 0)};

        db.update("DOCUMENTOS_LINEAS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=? AND TEMPORAL=?", args);
    }

    static void deleteLine(SQLiteDatabase db, final int code, final int quantity, final int decimals, final char kind, final int count, final boolean temporal) {
        // Only DOCUMENTOS_LINEAS is affected; DocumentLineDetailDao.deleteByKey removes the detail
        // rows for the same key.
        db.delete("DOCUMENTOS_LINEAS", "EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=? AND LINEA=? AND TEMPORAL=?", new String[]{String.valueOf(code), String.valueOf(quantity), String.valueOf(decimals), String.valueOf(kind), String.valueOf(count), String.valueOf(temporal ? 1 : 0)});
    }

    static void deleteByTemporal(SQLiteDatabase db, final boolean isTemporary) {
        // Removes every line in every document that has the given flag.
        db.delete("DOCUMENTOS_LINEAS", "TEMPORAL = ?", new String[] { String.valueOf(isTemporary ? 1 : 0)});
    }

    /**
     * Sets TEMPORAL on all lines of one document at once, with no LINEA filter. Afterwards,
     * findLines with the old flag returns an empty list for that document.
     */
    public static void updateTemporal(SQLiteDatabase db, int code, int quantity, int decimals, char kind, boolean isTemporary) {
        ContentValues values = new ContentValues();

        values.put("TEMPORAL", isTemporary ? 1 : 0);

        final String[] args = { String.valueOf(code), String.valueOf(decimals), String.valueOf(kind), String.valueOf(quantity)};

        db.update("DOCUMENTOS_LINEAS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", args);
    }

    static void deleteTemporaryLines(SQLiteDatabase db) {

        LogReporter.logInfo("DBLineas", "Eliminadas líneas temporales de documento");

        // Has the same effect as deleteByTemporal with true, plus a log entry written first.
        db.delete("DOCUMENTOS_LINEAS", "TEMPORAL=1", null);
    }

    /**
     * Marks one line as priced by an offer: PRECIO_ORIGEN 'O', OFERTA_ORIGEN 'C', the given type,
     * and not a gift. With a non-null offerCode, findGiftLines for that code now returns the line,
     * and findOfferLines for a different code leaves it out. TEMPORAL is not in the WHERE clause,
     * so every row at this key changes whatever its flag.
     */
    static void applyOffer(SQLiteDatabase db, final int code, final int quantity,final int decimals, final char kind, final int count, final String offerCode, final char offerType) {
        final ContentValues values = new ContentValues();

        values.put("PRECIO_ORIGEN", "O");
        values.put("OFERTA_ORIGEN", "C");
        values.put("OFERTA_TIPO", offerType + "");
        values.put("OFERTA_ES_REGALO", 0);

        if(offerCode == null) {
            values.putNull("OFERTA_CODIGO");
        } else {
            values.put("OFERTA_CODIGO", offerCode);
        }

        db.update("DOCUMENTOS_LINEAS", values, "EJERCICIO=? AND NUMERO=? AND CANAL=? AND TIPO=? AND LINEA=?", new String[]{String.valueOf(code), String.valueOf(quantity), String.valueOf(decimals), kind + "", String.valueOf(count)});
    }
}
