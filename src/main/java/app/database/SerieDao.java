/*
 * Writes, updates and deletes SERIES rows keyed by the integer CODIGO, copying the description and
 * the DESDE, HASTA and INTERVALO values from a Serie. A caller uses exists to choose between
 * insert and update.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Serie;

class SerieDao {

    static void deleteByCode(SQLiteDatabase database, int id) {
        String selection = "CODIGO=?";
        String[] arguments = { String.valueOf(id) };
        database.delete("SERIES", selection, arguments);
    }

    static void deleteAll(SQLiteDatabase database) {
        database.delete("SERIES", null, null);
    }

    static boolean exists(SQLiteDatabase database, int id) {
        boolean exists = false;
        String selection = "SELECT COUNT(*) FROM SERIES WHERE CODIGO=?";
        String[] arguments = { String.valueOf(id) };
        @SuppressLint("Recycle") Cursor cursor = database.rawQuery(selection, arguments);
        // COUNT(*) always returns exactly one row, so reading column 0 right away is safe even
        // when no series matches.
        cursor.moveToFirst();
        if (cursor.getInt(0) > 0)
            exists = true;
        cursor.close();
        return exists;
    }

    static void insert(SQLiteDatabase database, Serie serie) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", serie.getCode());
        values.put("DESCRIPCION", serie.getDescription());
        values.put("DESDE", serie.getFrom());
        values.put("HASTA", serie.getTo());
        values.put("INTERVALO", serie.getInterval());
        // insertOrThrow raises SQLException when SQLite rejects the row.
        database.insertOrThrow("SERIES", null, values);
    }

    static void update(SQLiteDatabase database, Serie serie) {
        ContentValues values = new ContentValues();
        values.put("DESCRIPCION", serie.getDescription());
        values.put("DESDE", serie.getFrom());
        values.put("HASTA", serie.getTo());
        values.put("INTERVALO", serie.getInterval());
        String selection = "CODIGO=?";
        // CODIGO is used only to find the row, so it is never changed. No matching row means no
        // change and no error.
        String[] arguments = {String.valueOf(serie.getCode())};
        database.update("SERIES", values, selection, arguments);
    }
}
