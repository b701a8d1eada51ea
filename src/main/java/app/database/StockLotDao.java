/*
 * Static helpers keep EXISTENCIAS_LOTES rows, one per CODIGO, ARTICULO and ALMACEN. insert and
 * update both stamp FECHA_MODIFICACION with the current time in milliseconds, so each write
 * records when it happened, and find returns that stamp with the stored stock. exists lets a
 * caller choose between insert and update. update changes only STOCK and the stamp, never the key
 * columns.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.StockLot;

import java.util.Calendar;

/**
 * Rows are keyed by CODIGO, ARTICULO and ALMACEN, filled from the StockLot's label, getId and
 * getCount. STOCK comes from getWeight.
 */
class StockLotDao {

    /**
     * A null label deletes nothing; otherwise every row matching the three key values is removed.
     */
    static void delete(SQLiteDatabase db, String label, int articleId, int wahouseId) {
        if (label != null)
            db.delete("EXISTENCIAS_LOTES", "CODIGO=? AND ARTICULO=? AND ALMACEN=?", new String[]{label, String.valueOf(articleId), String.valueOf(wahouseId)});
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("EXISTENCIAS_LOTES", null, null);
    }

    /**
     * Returns false for a null label without querying; COUNT(*) always yields one row, so
     * getInt(0) is valid even with no match.
     */
    static boolean exists(SQLiteDatabase db, String label, int articleId, int wahouseId) {
        boolean result = false;

        if (label != null) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM EXISTENCIAS_LOTES WHERE CODIGO=? AND ARTICULO=? AND ALMACEN=?",new String[] {label, String.valueOf(articleId), String.valueOf(wahouseId)});
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) result = true;
            cursor.close();
        }
        return result;
    }

    static void insert(SQLiteDatabase db, StockLot stockLot) {
        ContentValues record = new ContentValues();
        record.put("CODIGO", stockLot.getLabel());
        record.put("ARTICULO", stockLot.getId());
        record.put("ALMACEN", stockLot.getCount());
        record.put("STOCK", stockLot.getWeight());
        // The stamp is epoch milliseconds, so it does not depend on the device time zone.
        record.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        // insertOrThrow throws SQLException instead of returning -1 when the row cannot be
        // inserted.
        db.insertOrThrow("EXISTENCIAS_LOTES", null, record);
    }

    static void update(SQLiteDatabase db, StockLot stockLot) {
        ContentValues record = new ContentValues();
        record.put("STOCK", stockLot.getWeight());
        record.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        // When no row has this key, nothing is written and no row is created; the caller must
        // insert instead.
        db.update("EXISTENCIAS_LOTES", record, "CODIGO=? AND ARTICULO=? AND ALMACEN=?", new String[] { stockLot.getLabel(), String.valueOf(stockLot.getId()), String.valueOf(stockLot.getCount()) });
    }

    /**
     * Returns null when label is null or no row matches. The StockLot carries the stored stock and
     * modification time along with the given key values.
     */
    static StockLot find(SQLiteDatabase db, String label, int articleId, int wahouseId) {
        StockLot ret = null;
        long updated;
        float stock;

        if (label != null) {
            Cursor cursor = db.rawQuery("SELECT STOCK, FECHA_MODIFICACION" +
                            " FROM EXISTENCIAS_LOTES WHERE CODIGO=? AND ARTICULO=? AND ALMACEN=?",
                    new String[]{label, String.valueOf(articleId), String.valueOf(wahouseId)});
            if (cursor != null) {
                cursor.moveToFirst();
                // With several matches only the first row is read.
                if (cursor.getCount() != 0) {
                    stock = cursor.getFloat(0);
                    updated = cursor.getLong(1);
                    ret = new StockLot(label, articleId, wahouseId, stock, updated);
                }
                cursor.close();
            }
        }
        return ret;
    }
}
