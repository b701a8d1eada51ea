/*
 * Stores and loads the material lines of a service in the SERVICIOS_MATERIALES table through an
 * SQLiteDatabase that the caller passes in; the class keeps no state of its own. insertLine and
 * updateLine flatten a ServiceMaterial into ContentValues, and getLine, listByAutonum and
 * listGiftsByOffer rebuild ServiceMaterial objects from cursors by column position. insertLine
 * calls nextLineNumber to choose LINEA when the incoming line number is 0. TEMPORAL takes part in
 * the match for deleteLine and getLine, and updateTemporary moves all lines of a service from one
 * set to the other. No method opens, closes or wraps the database in a transaction, so the caller
 * owns that.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.ServiceMaterial;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the SERVICIOS_MATERIALES table, one row per material line of a service, keyed
 * by AUTONUM and LINEA. TEMPORAL (1 or 0) splits lines into a temporary set and a non-temporary
 * set. Unset values are stored as SQL NULL: a null string, 0 for numeric ids and dates, and '*'
 * for single-character codes. The readers map NULL back to the same markers, so a row round-trips
 * to an equal ServiceMaterial. A real value of 0 or '*' in those fields cannot be stored.
 */
public class ServiceMaterialDb {

    static void deleteLine(SQLiteDatabase db, int serviceId, int lineNumber, boolean isTemporary) {
        db.delete("SERVICIOS_MATERIALES", "AUTONUM=? AND LINEA=? AND TEMPORAL=? ", new String[] { String.valueOf(serviceId), String.valueOf(lineNumber), String.valueOf(isTemporary ? 1 : 0) });
    }

    /**
     * Clears every temporary line of every service and keeps all non-temporary rows.
     */
    static void deleteTemporary(SQLiteDatabase db) {
        deleteByTemporary(db, true);
    }

    /**
     * Empties the table for all services and for both TEMPORAL values.
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("SERVICIOS_MATERIALES", null, null);
    }

    /**
     * Filters on TEMPORAL alone, so it removes lines of every service in the chosen set.
     */
    static void deleteByTemporary(SQLiteDatabase db, boolean isTemporary) {
        db.delete("SERVICIOS_MATERIALES", "TEMPORAL=? ", new String[] { String.valueOf(isTemporary ? 1 : 0) });
    }

    /**
     * Writes one new row and returns the LINEA it used. serviceDetail is not given the assigned
     * number, so a caller that keeps the object must take the return value. insertOrThrow raises
     * SQLException when the insert fails, rather than returning -1.
     */
    static int insertLine(SQLiteDatabase db, ServiceMaterial serviceDetail, boolean isTemporary) {
        int lineNumber = serviceDetail.getLineNumber() != 0 ? serviceDetail.getLineNumber() : nextLineNumber(db, serviceDetail.getServiceId());
        ContentValues values = new ContentValues();
        values.put("AUTONUM", serviceDetail.getServiceId());
        values.put("LINEA", lineNumber);
        // Every optional column gets an explicit putNull instead of being left out, so the stored
        // row never depends on a column default.
        if (serviceDetail.getDescription() != null)
            values.put("DESCRIPCION", serviceDetail.getDescription());
        else
            values.putNull("DESCRIPCION");
        if (serviceDetail.getArticleId() != 0)
            values.put("ARTICULO_AUTONUM", serviceDetail.getArticleId());
        else
            values.putNull("ARTICULO_AUTONUM");
        // '*' marks an unset character field
        if (serviceDetail.getArticleType() != '*')
            values.put("ARTICULO_TIPO", String.valueOf(serviceDetail.getArticleType()));
        else
            values.putNull("ARTICULO_TIPO");
        if (serviceDetail.getArticleCode() != null)
            values.put("ARTICULO_CODIGO", serviceDetail.getArticleCode());
        else
            values.putNull("ARTICULO_CODIGO");
        if (serviceDetail.getCustomerArticleCode() != null)
            values.put("ARTICULO_CODIGO_CLIENTE", serviceDetail.getCustomerArticleCode());
        else
            values.putNull("ARTICULO_CODIGO_CLIENTE");
        if (serviceDetail.getLotCode() != null)
            values.put("LOTE_CODIGO", serviceDetail.getLotCode());
        else
            values.putNull("LOTE_CODIGO");
        if (serviceDetail.getTimestamp() != 0)
            values.put("LOTE_FECHA_CADUCIDAD", serviceDetail.getTimestamp());
        else
            values.putNull("LOTE_FECHA_CADUCIDAD");
        if (serviceDetail.getColor() != null)
            values.put("COLOR", serviceDetail.getColor());
        else
            values.putNull("COLOR");
        if (serviceDetail.getWarehouse() != 0)
            values.put("ALMACEN", serviceDetail.getWarehouse());
        else
            values.putNull("ALMACEN");
        if (serviceDetail.getAssortment() != null)
            values.put("SURTIDO", serviceDetail.getAssortment());
        else
            values.putNull("SURTIDO");
        if (serviceDetail.getSerial() != null)
            values.put("SERIE", serviceDetail.getSerial());
        else
            values.putNull("SERIE");
        // Counts, prices, percentages and the total have no unset marker. They are written as they
        // are, zero included.
        values.put("BULTOS", serviceDetail.getPackages());
        values.put("CAJAS", serviceDetail.getAmount());
        // UNIDADES_CAJA is filled from getSecondTerm(), and the readers pass it back as the
        // constructor argument they call factor.
        values.put("UNIDADES_CAJA", serviceDetail.getSecondTerm());
        values.put("CANTIDAD", serviceDetail.getQuantity());
        values.put("TARIFA", serviceDetail.getRate());
        values.put("PRECIO", serviceDetail.getPrice());
        // Appending "" to the char gives the same one-character string that String.valueOf gives
        // for ARTICULO_TIPO.
        if (serviceDetail.getPriceOrigin() != '*')
            values.put("PRECIO_ORIGEN", serviceDetail.getPriceOrigin() + "");
        else
            values.putNull("PRECIO_ORIGEN");
        values.put("DTO_PORCENTAJE", serviceDetail.getDiscountPercent());
        values.put("DTO_IMPORTE", serviceDetail.getDiscountAmount());
        values.put("IVA_PORCENTAJE", serviceDetail.getIvaPercent());
        values.put("RECARGO_PORCENTAJE", serviceDetail.getSurchargePercent());
        values.put("TOTAL", serviceDetail.getTotal());
        if (serviceDetail.getOfferOrigin() != '*')
            values.put("OFERTA_ORIGEN", serviceDetail.getOfferOrigin() + "");
        else
            values.putNull("OFERTA_ORIGEN");
        if (serviceDetail.getOfferType() != '*')
            values.put("OFERTA_TIPO", serviceDetail.getOfferType() + "");
        else
            values.putNull("OFERTA_TIPO");
        if (serviceDetail.getOfferCode() != null)
            values.put("OFERTA_CODIGO", serviceDetail.getOfferCode());
        else
            values.putNull("OFERTA_CODIGO");
        // OFERTA_ES_REGALO is taken from isArchived(). The readers turn it back into the isGift
        // constructor argument, which is true only when the column holds 1.
        values.put("OFERTA_ES_REGALO", serviceDetail.isArchived() ? 1 : 0);
        if (serviceDetail.getObservation() != null)
            values.put("OBSERVACION", serviceDetail.getObservation());
        else
            values.putNull("OBSERVACION");
        // TEMPORAL comes from the argument and not from serviceDetail, so the caller decides which
        // set the new row joins.
        values.put("TEMPORAL", isTemporary ? 1 : 0);
        db.insertOrThrow("SERVICIOS_MATERIALES", null, values);
        return lineNumber;
    }

    /**
     * Rewrites every data column of an existing row from serviceDetail. A field left at its unset
     * marker clears the stored value to NULL rather than keeping the old one. AUTONUM and LINEA
     * only locate the row and are not changed. The line number is used as it is, with no
     * assignment for 0. If no row matches, update changes nothing and raises no error.
     */
    static void updateLine(SQLiteDatabase db, ServiceMaterial serviceDetail, boolean isTemporary) {
        ContentValues values = new ContentValues();
        if (serviceDetail.getDescription() != null)
            values.put("DESCRIPCION", serviceDetail.getDescription());
        else
            values.putNull("DESCRIPCION");
        if (serviceDetail.getArticleId() != 0)
            values.put("ARTICULO_AUTONUM", serviceDetail.getArticleId());
        else
            values.putNull("ARTICULO_AUTONUM");
        if (serviceDetail.getArticleType() != '*')
            values.put("ARTICULO_TIPO", String.valueOf(serviceDetail.getArticleType()));
        else
            values.putNull("ARTICULO_TIPO");
        if (serviceDetail.getArticleCode() != null)
            values.put("ARTICULO_CODIGO", serviceDetail.getArticleCode());
        else
            values.putNull("ARTICULO_CODIGO");
        if (serviceDetail.getCustomerArticleCode() != null)
            values.put("ARTICULO_CODIGO_CLIENTE", serviceDetail.getCustomerArticleCode());
        else
            values.putNull("ARTICULO_CODIGO_CLIENTE");
        if (serviceDetail.getLotCode() != null)
            values.put("LOTE_CODIGO", serviceDetail.getLotCode());
        else
            values.putNull("LOTE_CODIGO");
        if (serviceDetail.getTimestamp() != 0)
            values.put("LOTE_FECHA_CADUCIDAD", serviceDetail.getTimestamp());
        else
            values.putNull("LOTE_FECHA_CADUCIDAD");
        if (serviceDetail.getColor() != null)
            values.put("COLOR", serviceDetail.getColor());
        else
            values.putNull("COLOR");
        if (serviceDetail.getWarehouse() != 0)
            values.put("ALMACEN", serviceDetail.getWarehouse());
        else
            values.putNull("ALMACEN");
        if (serviceDetail.getAssortment() != null)
            values.put("SURTIDO", serviceDetail.getAssortment());
        else
            values.putNull("SURTIDO");
        if (serviceDetail.getSerial() != null)
            values.put("SERIE", serviceDetail.getSerial());
        else
            values.putNull("SERIE");
        values.put("BULTOS", serviceDetail.getPackages());
        values.put("CAJAS", serviceDetail.getAmount());
        values.put("UNIDADES_CAJA", serviceDetail.getSecondTerm());
        values.put("CANTIDAD", serviceDetail.getQuantity());
        values.put("TARIFA", serviceDetail.getRate());
        values.put("PRECIO", serviceDetail.getPrice());
        if (serviceDetail.getPriceOrigin() != '*')
            values.put("PRECIO_ORIGEN", serviceDetail.getPriceOrigin() + "");
        else
            values.putNull("PRECIO_ORIGEN");
        values.put("DTO_PORCENTAJE", serviceDetail.getDiscountPercent());
        values.put("DTO_IMPORTE", serviceDetail.getDiscountAmount());
        values.put("IVA_PORCENTAJE", serviceDetail.getIvaPercent());
        values.put("RECARGO_PORCENTAJE", serviceDetail.getSurchargePercent());
        values.put("TOTAL", serviceDetail.getTotal());
        if (serviceDetail.getOfferOrigin() != '*')
            values.put("OFERTA_ORIGEN", serviceDetail.getOfferOrigin() + "");
        else
            values.putNull("OFERTA_ORIGEN");
        if (serviceDetail.getOfferType() != '*')
            values.put("OFERTA_TIPO", serviceDetail.getOfferType() + "");
        else
            values.putNull("OFERTA_TIPO");
        if (serviceDetail.getOfferCode() != null)
            values.put("OFERTA_CODIGO", serviceDetail.getOfferCode());
        else
            values.putNull("OFERTA_CODIGO");
        values.put("OFERTA_ES_REGALO", serviceDetail.isArchived() ? 1 : 0);
        if (serviceDetail.getObservation() != null)
            values.put("OBSERVACION", serviceDetail.getObservation());
        else
            values.putNull("OBSERVACION");
        // The WHERE clause leaves TEMPORAL out. Every row with this AUTONUM and LINEA, temporary
        // or not, is rewritten and takes the TEMPORAL value set on the next line.
        String[] selectionArgs = new String[] { String.valueOf(serviceDetail.getServiceId()), String.valueOf(serviceDetail.getLineNumber()) };
        values.put("TEMPORAL", isTemporary ? 1 : 0);
        db.update("SERVICIOS_MATERIALES", values, "AUTONUM=? AND LINEA=?", selectionArgs);
    }

    /**
     * Returns one more than the highest LINEA stored for the service. Temporary and non-temporary
     * rows are counted together, so a number taken in one set is not handed out again in the
     * other.
     */
    static int nextLineNumber(SQLiteDatabase db, int serviceId) {
        int lineNumber = 0;
        // MAX returns exactly one row even when the service has no lines, and its value is then
        // NULL. The first number for a new service therefore depends on what getInt returns for a
        // NULL column.
        Cursor cursor = db.rawQuery("SELECT MAX(LINEA) FROM SERVICIOS_MATERIALES WHERE AUTONUM=?", new String[] { String.valueOf(serviceId) });
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            lineNumber = cursor.getInt(0);
            cursor.close();
        }
        return lineNumber + 1;
    }

    /**
     * Returns the line that matches the full key and the TEMPORAL flag, or null when no such row
     * exists. The cursor indices below follow the order of the SELECT list, so adding or moving a
     * column there shifts every index after it.
     */
    static ServiceMaterial getLine(SQLiteDatabase db, int serviceId, int lineNumber, boolean isTemporary) {
        ServiceMaterial serviceDetail = null;
        Cursor cursor = db.rawQuery("SELECT DESCRIPCION,ARTICULO_AUTONUM,ARTICULO_TIPO,ARTICULO_CODIGO,ARTICULO_CODIGO_CLIENTE" +
                ",LOTE_CODIGO,LOTE_FECHA_CADUCIDAD,COLOR,ALMACEN,SURTIDO,SERIE,BULTOS,CAJAS,UNIDADES_CAJA,CANTIDAD,TARIFA,PRECIO" +
                ",PRECIO_ORIGEN,DTO_PORCENTAJE,DTO_IMPORTE,IVA_PORCENTAJE,RECARGO_PORCENTAJE,TOTAL,OFERTA_ORIGEN,OFERTA_TIPO" +
                ",OFERTA_CODIGO,OFERTA_ES_REGALO,OBSERVACION FROM SERVICIOS_MATERIALES WHERE AUTONUM=?" +
                " AND LINEA=? AND TEMPORAL=? ", new String[] { String.valueOf(serviceId), String.valueOf(lineNumber), String.valueOf(isTemporary ? 1 : 0) });
        if (cursor != null) {
            // moveToFirst runs before the count check. On an empty result it returns false, the
            // count test then skips the mapping, and null is returned.
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                String description = cursor.isNull(0) ? null : cursor.getString(0);
                int articleId = cursor.isNull(1) ? 0 : cursor.getInt(1);
                // Only the first character of the stored text is kept for the single-character
                // codes.
                char articleType = cursor.isNull(2) ? '*' : cursor.getString(2).charAt(0);
                String articleCode = cursor.isNull(3) ? null : cursor.getString(3);
                String customerArticleCode = cursor.isNull(4) ? null : cursor.getString(4);
                String lotCode = cursor.isNull(5) ? null : cursor.getString(5);
                int lotExpiryDate = cursor.isNull(6) ? 0 : cursor.getInt(6);
                String color = cursor.isNull(7) ? null : cursor.getString(7);
                int warehouse = cursor.isNull(8) ? 0 : cursor.getInt(8);
                String assortment = cursor.isNull(9) ? null : cursor.getString(9);
                String serial = cursor.isNull(10) ? null : cursor.getString(10);
                int packages = cursor.isNull(11) ? 0 : cursor.getInt(11);
                float amount = cursor.isNull(12) ? 0 : cursor.getFloat(12);
                float factor = cursor.isNull(13) ? 0 : cursor.getFloat(13);
                float quantity = cursor.isNull(14) ? 0 : cursor.getFloat(14);
                int rate = cursor.isNull(15) ? 0 : cursor.getInt(15);
                float price = cursor.isNull(16) ? 0 : cursor.getFloat(16);
                char priceOrigin = cursor.isNull(17) ? '*' : cursor.getString(17).charAt(0);
                float discountPercent = cursor.isNull(18) ? 0 : cursor.getFloat(18);
                float discountAmount = cursor.isNull(19) ? 0 : cursor.getFloat(19);
                float ivaPercent = cursor.isNull(20) ? 0 : cursor.getFloat(20);
                float surchargePercent = cursor.isNull(21) ? 0 : cursor.getFloat(21);
                double total = cursor.isNull(22) ? 0 : cursor.getFloat(22);
                char offerOrigin = cursor.isNull(23) ? '*' : cursor.getString(23).charAt(0);
                char offerType = cursor.isNull(24) ? '*' : cursor.getString(24).charAt(0);
                String offerCode = cursor.isNull(25) ? null : cursor.getString(25);
                // Any value other than 1, NULL included, reads as false.
                boolean isGift = !cursor.isNull(26) && cursor.getInt(26) == 1;
                String observation = cursor.isNull(27) ? null : cursor.getString(27);
                // serviceId and lineNumber come from the arguments, because the query does not
                // select AUTONUM or LINEA.
                serviceDetail = new ServiceMaterial(serviceId, lineNumber, description, articleId, articleType, articleCode, customerArticleCode,
                        lotCode, lotExpiryDate, color, warehouse, assortment, serial, packages, amount, factor, quantity, rate, price,
                        priceOrigin, discountPercent, discountAmount, ivaPercent, surchargePercent, total, offerOrigin, offerType, offerCode,
                        isGift, observation);
            }
            // Runs whether or not a row was found, so the cursor is released on both paths.
            cursor.close();
        }
        return serviceDetail;
    }

    /**
     * Returns every line of one service in one TEMPORAL set. When there are none it returns an
     * empty list, never null.
     */
    static List<ServiceMaterial> listByAutonum(SQLiteDatabase db, int autonum, boolean isTemporary) {
        // LINEA is selected first here, so each field index is one higher than the matching index
        // in getLine.
        String query = "SELECT LINEA,DESCRIPCION,ARTICULO_AUTONUM,ARTICULO_TIPO,ARTICULO_CODIGO,ARTICULO_CODIGO_CLIENTE" +
                ",LOTE_CODIGO,LOTE_FECHA_CADUCIDAD,COLOR,ALMACEN,SURTIDO,SERIE,BULTOS,CAJAS,UNIDADES_CAJA,CANTIDAD,TARIFA" +
                ",PRECIO,PRECIO_ORIGEN,DTO_PORCENTAJE,DTO_IMPORTE,IVA_PORCENTAJE,RECARGO_PORCENTAJE,TOTAL,OFERTA_ORIGEN,OFERTA_TIPO" +
                ",OFERTA_CODIGO,OFERTA_ES_REGALO,OBSERVACION FROM SERVICIOS_MATERIALES WHERE AUTONUM=? AND TEMPORAL=? ";
        query = query + " ORDER BY AUTONUM";
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(autonum), String.valueOf(isTemporary ? 1 : 0) });
        List<ServiceMaterial> serviceDetailList = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            // The do/while reads the current row before moving on, which is why moveToFirst must
            // run and the count must be nonzero before the loop is entered.
            if (cursor.getCount() != 0) {
                do {
                    int lineNumber = cursor.getInt(0);
                    String description = cursor.isNull(1) ? null : cursor.getString(1);
                    int articleId = cursor.isNull(2) ? 0 : cursor.getInt(2);
                    char articleType = cursor.isNull(3) ? '*' : cursor.getString(3).charAt(0);
                    String articleCode = cursor.isNull(4) ? null : cursor.getString(4);
                    String customerArticleCode = cursor.isNull(5) ? null : cursor.getString(5);
                    String lotCode = cursor.isNull(6) ? null : cursor.getString(6);
                    int lotExpiryDate = cursor.isNull(7) ? 0 : cursor.getInt(7);
                    String color = cursor.isNull(8) ? null : cursor.getString(8);
                    int warehouse = cursor.isNull(9) ? 0 : cursor.getInt(9);
                    String assortment = cursor.isNull(10) ? null : cursor.getString(10);
                    String serial = cursor.isNull(11) ? null : cursor.getString(11);
                    int packages = cursor.isNull(12) ? 0 : cursor.getInt(12);
                    float amount = cursor.isNull(13) ? 0 : cursor.getFloat(13);
                    float factor = cursor.isNull(14) ? 0 : cursor.getFloat(14);
                    float quantity = cursor.isNull(15) ? 0 : cursor.getFloat(15);
                    int rate = cursor.isNull(16) ? 0 : cursor.getInt(16);
                    float price = cursor.isNull(17) ? 0 : cursor.getFloat(17);
                    char priceOrigin = cursor.isNull(18) ? '*' : cursor.getString(18).charAt(0);
                    float discountPercent = cursor.isNull(19) ? 0 : cursor.getFloat(19);
                    float discountAmount = cursor.isNull(20) ? 0 : cursor.getFloat(20);
                    float ivaPercent = cursor.isNull(21) ? 0 : cursor.getFloat(21);
                    float surchargePercent = cursor.isNull(22) ? 0 : cursor.getFloat(22);
                    double total = cursor.isNull(23) ? 0 : cursor.getFloat(23);
                    char offerOrigin = cursor.isNull(24) ? '*' : cursor.getString(24).charAt(0);
                    char offerType = cursor.isNull(25) ? '*' : cursor.getString(25).charAt(0);
                    String offerCode = cursor.isNull(26) ? null : cursor.getString(26);
                    boolean isGift = !cursor.isNull(27) && cursor.getInt(27) == 1;
                    String observation = cursor.isNull(28) ? null : cursor.getString(28);
                    // AUTONUM is not selected, so the autonum argument is used for every object
                    // built.
                    ServiceMaterial serviceDetail = new ServiceMaterial(autonum, lineNumber, description, articleId, articleType, articleCode, customerArticleCode,
                            lotCode, lotExpiryDate, color, warehouse, assortment, serial, packages, amount, factor, quantity, rate, price,
                            priceOrigin, discountPercent, discountAmount, ivaPercent, surchargePercent, total, offerOrigin, offerType, offerCode, isGift, observation);
                    serviceDetailList.add(serviceDetail);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return serviceDetailList;
    }

    /**
     * Returns the lines of one service that carry the given offer code and have OFERTA_ORIGEN 'C',
     * from both TEMPORAL sets. With onlyGifts set, it keeps only lines whose OFERTA_ES_REGALO is
     * 1. A line whose offer code is NULL never matches OFERTA_CODIGO=?, because SQL equality with
     * NULL is never true.
     */
    static List<ServiceMaterial> listGiftsByOffer(SQLiteDatabase db, int autonum, String offerCode, boolean onlyGifts) {
        String query = "SELECT LINEA,DESCRIPCION,ARTICULO_AUTONUM,ARTICULO_TIPO,ARTICULO_CODIGO,ARTICULO_CODIGO_CLIENTE" +
                ",LOTE_CODIGO,LOTE_FECHA_CADUCIDAD,COLOR,ALMACEN,SURTIDO,SERIE,BULTOS,CAJAS,UNIDADES_CAJA,CANTIDAD,TARIFA" +
                ",PRECIO,PRECIO_ORIGEN,DTO_PORCENTAJE,DTO_IMPORTE,IVA_PORCENTAJE,RECARGO_PORCENTAJE,TOTAL,OFERTA_ORIGEN,OFERTA_TIPO" +
                ",OFERTA_CODIGO,OFERTA_ES_REGALO,OBSERVACION FROM SERVICIOS_MATERIALES WHERE AUTONUM=? AND OFERTA_CODIGO=? AND OFERTA_ORIGEN='C' ";
        // The base query ends with a space, so the appended condition joins it without extra
        // padding. With onlyGifts false, the query returns gift and non-gift lines alike.
        if (onlyGifts)
            query = query + "AND OFERTA_ES_REGALO=1";
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(autonum), offerCode });
        List<ServiceMaterial> serviceDetailList = new ArrayList<>();
        // Here the count is checked before moveToFirst, so an empty result skips the loop and the
        // empty list is returned.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int lineNumber = cursor.getInt(0);
                String description = cursor.isNull(1) ? null : cursor.getString(1);
                int articleId = cursor.isNull(2) ? 0 : cursor.getInt(2);
                char articleType = cursor.isNull(3) ? '*' : cursor.getString(3).charAt(0);
                String articleCode = cursor.isNull(4) ? null : cursor.getString(4);
                String customerArticleCode = cursor.isNull(5) ? null : cursor.getString(5);
                String lotCode = cursor.isNull(6) ? null : cursor.getString(6);
                int lotExpiryDate = cursor.isNull(7) ? 0 : cursor.getInt(7);
                String color = cursor.isNull(8) ? null : cursor.getString(8);
                int warehouse = cursor.isNull(9) ? 0 : cursor.getInt(9);
                String assortment = cursor.isNull(10) ? null : cursor.getString(10);
                String serial = cursor.isNull(11) ? null : cursor.getString(11);
                int packages = cursor.isNull(12) ? 0 : cursor.getInt(12);
                float amount = cursor.isNull(13) ? 0 : cursor.getFloat(13);
                float factor = cursor.isNull(14) ? 0 : cursor.getFloat(14);
                float quantity = cursor.isNull(15) ? 0 : cursor.getFloat(15);
                int rate = cursor.isNull(16) ? 0 : cursor.getInt(16);
                float price = cursor.isNull(17) ? 0 : cursor.getFloat(17);
                char priceOrigin = cursor.isNull(18) ? '*' : cursor.getString(18).charAt(0);
                float discountPercent = cursor.isNull(19) ? 0 : cursor.getFloat(19);
                float discountAmount = cursor.isNull(20) ? 0 : cursor.getFloat(20);
                float ivaPercent = cursor.isNull(21) ? 0 : cursor.getFloat(21);
                float surchargePercent = cursor.isNull(22) ? 0 : cursor.getFloat(22);
                double total = cursor.isNull(23) ? 0 : cursor.getFloat(23);
                char offerOrigin = cursor.isNull(24) ? '*' : cursor.getString(24).charAt(0);
                char offerType = cursor.isNull(25) ? '*' : cursor.getString(25).charAt(0);
                // The offer code is read from the row instead of being copied from the offerCode
                // parameter.
                String lineOfferCode = cursor.isNull(26) ? null : cursor.getString(26);
                boolean isGift = !cursor.isNull(27) && cursor.getInt(27) == 1;
                String observation = cursor.isNull(28) ? null : cursor.getString(28);
                ServiceMaterial serviceDetail = new ServiceMaterial(autonum, lineNumber, description, articleId, articleType, articleCode, customerArticleCode,
                        lotCode, lotExpiryDate, color, warehouse, assortment, serial, packages, amount, factor, quantity, rate, price,
                        priceOrigin, discountPercent, discountAmount, ivaPercent, surchargePercent, total, offerOrigin, offerType, lineOfferCode, isGift, observation);
                serviceDetailList.add(serviceDetail);
            } while (cursor.moveToNext());
        }
        // Sits outside the count check, so a cursor with no rows is closed as well.
        if (cursor != null)
            cursor.close();
        return serviceDetailList;
    }

    /**
     * Moves all lines of the service into one set by rewriting TEMPORAL on all its rows, whatever
     * flag each row had before. Unlike the other helpers, this method is public, so code outside
     * app.database can call it.
     */
    public static void updateTemporary(SQLiteDatabase db, int serviceId, boolean isTemporary) {
        ContentValues values = new ContentValues();
        values.put("TEMPORAL", isTemporary ? 1 : 0);
        db.update("SERVICIOS_MATERIALES", values, "AUTONUM=?", new String[] { String.valueOf(serviceId) });
    }
}
