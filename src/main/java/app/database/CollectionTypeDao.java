/*
 * Static helpers that read and write collection types through a database the caller supplies. Each
 * char goes in as a one-character string and comes back as the first character of the stored
 * string. Every lookup and write uses that start-char string as its key, so exists, find, insert
 * and update all agree on one key format.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.printer2.CollectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps CollectionType to COBROS_TIPOS. The start char is the key CODIGO, the pattern is DESCRIPCION
 * and the end char is DESTINO. Each char is stored as a one-character string.
 */
class CollectionTypeDao {

    static void deleteByCode(SQLiteDatabase db, char code) {
        db.delete("COBROS_TIPOS", "CODIGO=?", new String[] { "" + code });
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("COBROS_TIPOS", null, null);
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst always lands on a row even when
     * nothing matches; one or more matches gives true.
     */
    static boolean exists(SQLiteDatabase db, char code) {
        boolean found;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM COBROS_TIPOS WHERE CODIGO=?", new String[] { "" + code });
        cursor.moveToFirst();
        found = cursor.getInt(0) > 0;
        cursor.close();
        return found;
    }

    /**
     * insertOrThrow raises SQLException instead of returning -1 when the row is rejected, for
     * example on a constraint conflict; a null pattern is written explicitly as SQL NULL.
     */
    static void insert(SQLiteDatabase db, CollectionType collectionType) {
        ContentValues values = new ContentValues();

        values.put("CODIGO", "" + collectionType.getStartChar());
        if (collectionType.getPattern() != null) {
            values.put("DESCRIPCION", collectionType.getPattern());
        } else {
            values.putNull("DESCRIPCION");
        }
        values.put("DESTINO", "" + collectionType.getEndChar());
        db.insertOrThrow("COBROS_TIPOS", null, values);
    }

    /**
     * Only pattern and end char are rewritten; the start char selects the row and is not changed
     * here. If no row has that code, nothing is written and no error is raised.
     */
    static void update(SQLiteDatabase db, CollectionType collectionType) {
        ContentValues values = new ContentValues();

        if (collectionType.getPattern() != null) {
            values.put("DESCRIPCION", collectionType.getPattern());
        } else {
            values.putNull("DESCRIPCION");
        }
        values.put("DESTINO", "" + collectionType.getEndChar());
        db.update("COBROS_TIPOS", values, "CODIGO=?", new String[] { "" + collectionType.getStartChar() });
    }

    /**
     * Returns null when no row matches; the passed code becomes the start char instead of being
     * read back, and a DESTINO of "X" yields end char 'X'.
     */
    static CollectionType find(SQLiteDatabase db, char code) {
        CollectionType collectionType = null;
        String select;
        Cursor cursor;

        select = "SELECT " +
                "DESCRIPCION, " +
                "DESTINO " +
                "FROM COBROS_TIPOS " +
                "WHERE CODIGO=?";
        cursor = db.rawQuery(select,
                             new String[] { "" + code });
        if (cursor != null &&
            cursor.getCount() != 0) {
            cursor.moveToFirst();
            collectionType = new CollectionType(code,
                                                   !cursor.isNull(0) ? cursor.getString(0) : null,
                                                   cursor.getString(1).charAt(0));
        }
        if (cursor != null) {
            cursor.close();
        }

        return collectionType;
    }

    /**
     * Sorted by DESCRIPCION, where SQLite puts NULL patterns first; an empty table gives an empty
     * list rather than null.
     */
    static List<CollectionType> listAll(SQLiteDatabase db) {
        List<CollectionType> collectionsTypes;
        String select;
        Cursor cursor;
        char code, role;
        String pattern;

        collectionsTypes = new ArrayList<>();
        select = "SELECT " +
                "CODIGO, " +
                "DESCRIPCION, " +
                "DESTINO " +
                "FROM COBROS_TIPOS " +
                "ORDER BY DESCRIPCION";
        cursor = db.rawQuery(select,
                             null);
        if (cursor != null &&
            cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                code = cursor.getString(0).charAt(0);
                pattern = !cursor.isNull(1) ? cursor.getString(1) : null;
                role = cursor.getString(2).charAt(0);
                collectionsTypes.add(new CollectionType(code, pattern,role));
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return collectionsTypes;
    }

}
