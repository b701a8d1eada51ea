/*
 * Reads and writes rows of the COLORES table, keyed by the CODIGO string, and maps each row to and
 * from a Color. Each static method takes an open SQLiteDatabase from its caller, runs a single
 * statement and closes any cursor before returning. insert and update write the same three value
 * columns. Only insert takes the row's timestamp from the Color; update stamps the current time
 * instead.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Color;

import java.util.Calendar;

class ColorDao {

    static void deleteByCode(SQLiteDatabase db, String code) {
        db.delete("COLORES", "CODIGO=?", new String[]{code});
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("COLORES", null, null);
    }

    /**
     * Returns false without querying when code is null. Otherwise returns true when at least one
     * row has that code.
     */
    static boolean exists(SQLiteDatabase db, String code) {
        boolean exists = false;
        if (code != null) {
            Cursor c = db
                    .rawQuery(
                            "SELECT COUNT(*) FROM COLORES WHERE CODIGO=?",
                            new String[]{code});
            c.moveToFirst();
            exists = (c.getInt(0) > 0);
            c.close();
        }
        return exists;
    }

    static void insert(SQLiteDatabase db, Color color) {
        ContentValues cv = new ContentValues();
        cv.put("CODIGO", color.getCode());
        cv.put("DESCRIPCION", color.getDescription());
        cv.put("DESCRIPCIONINGLES", color.getDescriptionEnglish());
        cv.put("CAPACIDAD", color.getCapacity());
        // A timestamp of 0 is stored as NULL rather than as 0.
        if (color.getTimestamp() != 0)
            cv.put("FECHA_MODIFICACION", color.getTimestamp());
        else
            cv.putNull("FECHA_MODIFICACION");
        db.insertOrThrow("COLORES", null, cv);
    }

    static void update(SQLiteDatabase db, Color color) {
        ContentValues cv = new ContentValues();
        cv.put("DESCRIPCION", color.getDescription());
        cv.put("DESCRIPCIONINGLES", color.getDescriptionEnglish());
        cv.put("CAPACIDAD", color.getCapacity());
        // The modification time is always the clock time of this call, so any timestamp carried by
        // the Color is not stored on update.
        final Calendar calendar = Calendar.getInstance();
        cv.put("FECHA_MODIFICACION", calendar.getTimeInMillis());
        db.update("COLORES", cv, "CODIGO=?", new String[]{color.getCode()});
    }

    /**
     * Returns null when code is null or no row matches. Otherwise builds a Color from the first
     * matching row, taking the code from the argument rather than from the row.
     */
    static Color findByCode(SQLiteDatabase db, String code) {
        Color color = null;
        if (code != null) {
            Cursor c = db
                    .rawQuery(
                            "SELECT DESCRIPCION, DESCRIPCIONINGLES, CAPACIDAD, FECHA_MODIFICACION FROM COLORES WHERE CODIGO=?",
                            new String[]{code});
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() != 0) {
                    String description = c.getString(0);
                    String englishDescription = c.getString(1);
                    float capacity = c.getFloat(2);
                    long ts = c.getLong(3);
                    color = new Color(code, description, englishDescription,
                            capacity, ts);
                }
                c.close();
            }
        }
        return color;
    }
}
