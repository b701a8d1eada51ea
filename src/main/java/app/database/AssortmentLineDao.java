package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.AssortmentLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Acceso a la tabla SURTIDOS_LINEAS.
 *
 * Cada fila es una línea (descripción y cantidad) del surtido indicado por su código.
 */
class AssortmentLineDao {

    /** Borra todas las líneas de surtidos. */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("SURTIDOS_LINEAS", null, null);
    }

    /** Borra todas las líneas de un surtido. */
    static void deleteByCode(SQLiteDatabase db, String code) {
        // A null code deletes nothing.
        if (code == null) {
            return;
        }
        db.delete("SURTIDOS_LINEAS", "CODIGO=?", new String[]{code});
    }

    /** Inserta una nueva línea de surtido. */
    static void insert(SQLiteDatabase db, AssortmentLine assortmentLine) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", assortmentLine.getCode());
        values.put("LINEA", assortmentLine.getLine());
        values.put("DESCRIPCION", assortmentLine.getDescription());
        values.put("CANTIDAD", assortmentLine.getQuantity());
        // Throws instead of returning -1 if the insert fails.
        db.insertOrThrow("SURTIDOS_LINEAS", null, values);
    }

    /** Devuelve las líneas de un surtido. */
    static List<AssortmentLine> listByCode(SQLiteDatabase db, String code) {
        List<AssortmentLine> lines = new ArrayList<>();
        // A null code returns an empty list, never null.
        if (code == null) {
            return lines;
        }
        // There is no ORDER BY, so lines are not guaranteed to come back in LINEA order.
        String query = "SELECT LINEA, DESCRIPCION, CANTIDAD FROM SURTIDOS_LINEAS WHERE CODIGO=?";
        Cursor cursor = db.rawQuery(query, new String[]{code});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int line = cursor.getInt(0);
                String description = cursor.getString(1);
                int quantity = cursor.getInt(2);
                lines.add(new AssortmentLine(code, line, description, quantity));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return lines;
    }
}
