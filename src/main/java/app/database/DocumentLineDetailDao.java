/*
 * Stores and reads the detail rows of DOCUMENTOS_LINEAS_DETALLES, which are keyed like document
 * lines by EJERCICIO, CANAL, TIPO, NUMERO and LINEA. DocumentItem's getSequence, getCategory,
 * getUnit, getBegin and getFinish supply that key, and findLines rebuilds the items of one line
 * from it.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.DocumentItem;

import java.util.ArrayList;
import java.util.List;

class DocumentLineDetailDao {

    /**
     * insertOrThrow raises SQLException when SQLite rejects the row. Only DESCRIPCION is turned
     * into an explicit NULL; every numeric field is always written.
     */
    static void insert(SQLiteDatabase database, final DocumentItem item, final boolean tax) {
        ContentValues values = new ContentValues();
        values.put("EJERCICIO", item.getSequence());
        values.put("CANAL", item.getCategory());
        values.put("TIPO", item.getUnit() + "");
        values.put("NUMERO", item.getBegin());
        values.put("LINEA", item.getFinish());
        values.put("TALLA", item.getWeight());
        if (item.getLabel() != null)
            values.put("DESCRIPCION", item.getLabel());
        else
            values.putNull("DESCRIPCION");
        values.put("CANTIDAD", item.getMinValue());
        values.put("PRECIO", item.getMaxValue());
        values.put("TOTAL", item.getThreshold());
        values.put("CAJAS", item.getMean());
        values.put("UNIDADES_CAJA", item.getDeviation());
        database.insertOrThrow("DOCUMENTOS_LINEAS_DETALLES", null, values);
    }

    /**
     * Removes every detail row belonging to one line, the counterpart of
     * DocumentLineDao.deleteLine.
     */
    static void deleteByKey(SQLiteDatabase database, final int sequence, final int category, final char unit, final int begin, final int finish) {
        String selection = "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=?";
        String[] arguments = { String.valueOf(sequence), String.valueOf(category), unit + "", String.valueOf(begin), String.valueOf(finish) };
        database.delete("DOCUMENTOS_LINEAS_DETALLES", selection, arguments);
    }

    static void deleteAll(SQLiteDatabase database, final boolean tax) {
        // Removes the detail rows of every document.
        database.delete("DOCUMENTOS_LINEAS_DETALLES", null, null);
    }

    /**
     * Returns an empty list when the line has no details. A NULL DESCRIPCION comes back as null,
     * and NULL boxes or units per box come back as 0.
     */
    static List<DocumentItem> findLines(SQLiteDatabase database, final int sequence, final int category, final char unit, final int begin, final int finish, final boolean tax) {
        final String[] arguments = { String.valueOf(sequence), String.valueOf(category), unit + "", String.valueOf(begin), String.valueOf(finish) };
        List<DocumentItem> lines = new ArrayList<>();
        @SuppressLint("Recycle") Cursor cursor = database.rawQuery("SELECT TALLA, DESCRIPCION, CANTIDAD, PRECIO, TOTAL, CAJAS, UNIDADES_CAJA FROM DOCUMENTOS_LINEAS_DETALLES WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=? ", arguments);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int weight = cursor.getInt(0);
                String description = cursor.getString(1);
                float quantity = cursor.getFloat(2);
                float price = cursor.getFloat(3);
                double total = cursor.getDouble(4);
                double boxes = cursor.isNull(5) ? 0 : cursor.getDouble(5);
                double unitsPerBox = cursor.isNull(6) ? 0 : cursor.getDouble(6);
                DocumentItem item = new DocumentItem(sequence, category, unit, begin, finish, weight, description, quantity, price, total, boxes, unitsPerBox);
                lines.add(item);
            } while (cursor.moveToNext());
        }
        // The close sits outside the row branch, so it also runs when the query found no rows.
        if (cursor != null)
            cursor.close();
        return lines;
    }
}
