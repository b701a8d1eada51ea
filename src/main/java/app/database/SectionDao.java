/*
 * Maps Section objects to SECCIONES rows: getPosition supplies CODIGO, getType_id supplies
 * DESCRIPCION and getReference_id supplies ARTICULO_MO, with null and 0 written as NULL.
 * findByCode reverses this mapping and exists answers with a COUNT query. Callers pass an open
 * database and choose between insert and update themselves.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.Section;

/**
 * Reads and writes SECCIONES rows keyed by the integer CODIGO, mapped to and from Section.
 */
public class SectionDao {

    static void insert(SQLiteDatabase database, final Section section) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", section.getPosition());

        if (section.getType_id() != null)
            values.put("DESCRIPCION", section.getType_id());
        else
            values.putNull("DESCRIPCION");

        if (section.getReference_id() != 0)
            values.put("ARTICULO_MO", section.getReference_id());
        else
            values.putNull("ARTICULO_MO");

        // insertOrThrow raises SQLException when SQLite rejects the row, so a caller should check
        // exists before inserting a code that may already be stored.
        database.insertOrThrow("SECCIONES", null, values);
    }

    static void update(SQLiteDatabase database, final Section section) {
        ContentValues values = new ContentValues();
        // CODIGO is written with the same value the WHERE clause matches, so the key never changes
        // here. A code with no row is updated silently as nothing.
        values.put("CODIGO", section.getPosition());

        if (section.getType_id() != null)
            values.put("DESCRIPCION", section.getType_id());
        else
            values.putNull("DESCRIPCION");

        if (section.getReference_id() != 0)
            values.put("ARTICULO_MO", section.getReference_id());
        else
            values.putNull("ARTICULO_MO");

        String selection = "CODIGO=?";
        String[] arguments = {String.valueOf(section.getPosition())};
        database.update("SECCIONES", values, selection, arguments);
    }

    static void deleteByCode(SQLiteDatabase database, final int id) {
        String selection = "CODIGO=?";
        String[] arguments = { String.valueOf(id) };
        database.delete("SECCIONES", selection, arguments);
    }

    static void deleteAll(SQLiteDatabase database) {
        database.delete("SECCIONES", null, null);
    }

    /**
     * Returns null when no row matches. The constructor receives CODIGO, DESCRIPCION and
     * ARTICULO_MO in that order, with NULL read back as null and 0, mirroring what insert writes.
     */
    static Section findByCode(SQLiteDatabase database, final int id) {
        final String[] arguments = { String.valueOf(id) };
        @SuppressLint("Recycle") Cursor cursor = database.rawQuery("SELECT CODIGO,DESCRIPCION,ARTICULO_MO FROM SECCIONES WHERE CODIGO=?", arguments);
        Section section = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                int code = cursor.getInt(0);
                String name = (!cursor.isNull(1)) ? cursor.getString(1) : null;
                int position = (!cursor.isNull(2)) ? cursor.getInt(2) : 0;
                section = new Section(code, name, position);
            }
            cursor.close();
        }
        return section;
    }

    static boolean exists(SQLiteDatabase database, final int id) {
        boolean exists = false;
        final String[] arguments = { String.valueOf(id) };
        final Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM SECCIONES WHERE CODIGO=?", arguments);
        // COUNT(*) always returns one row, so the cursor needs no emptiness check before
        // getInt(0).
        cursor.moveToFirst();
        if (cursor.getInt(0) > 0)
            exists = true;
        cursor.close();
        return exists;
    }

}
