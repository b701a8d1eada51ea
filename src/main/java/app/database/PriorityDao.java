/*
 * Static helpers that map priorities to PRIORIDADES rows. The integer id is the CODIGO key, passed
 * as a decimal string in WHERE arguments, and the name is DESCRIPCION, with a null name becoming
 * SQL NULL and back. Each method opens and closes its own cursor on the caller's database, and
 * listOrdered is the only one that builds its SQL text from arguments.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.Priority;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class PriorityDao {

    static void deleteByCode(SQLiteDatabase db, int code) {
        db.delete("PRIORIDADES", "CODIGO=?", new String[] { String.valueOf(code) });
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("PRIORIDADES", null, null);
    }

    /**
     * COUNT(*) returns one row whether or not the code exists, so the first row can always be
     * read.
     */
    static boolean exists(SQLiteDatabase db, int code) {
        boolean found;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM PRIORIDADES WHERE CODIGO=?", new String[] { String.valueOf(code) });
        cursor.moveToFirst();
        found = cursor.getInt(0) > 0;
        cursor.close();
        return found;
    }

    /**
     * insertOrThrow throws SQLException rather than returning -1 if the row is rejected; CODIGO
     * gets the id as an integer value.
     */
    static void insert(SQLiteDatabase db, Priority status) {
        ContentValues values = new ContentValues();

        values.put("CODIGO", status.getId());
        if (status.getName() != null) {
            values.put("DESCRIPCION", status.getName());
        } else {
            values.putNull("DESCRIPCION");
        }
        db.insertOrThrow("PRIORIDADES", null, values);
    }

    /**
     * The id only selects the row and only DESCRIPCION changes; an unknown id updates nothing and
     * raises no error.
     */
    static void update(SQLiteDatabase db, Priority status) {
        ContentValues values = new ContentValues();

        if (status.getName() != null) {
            values.put("DESCRIPCION", status.getName());
        } else {
            values.putNull("DESCRIPCION");
        }
        db.update("PRIORIDADES", values, "CODIGO=?", new String[] { String.valueOf(status.getId()) });
    }

    /**
     * moveToFirst runs before the count check; on an empty result it simply returns false, and the
     * method returns null.
     */
    static Priority find(SQLiteDatabase db, int code) {
        Priority status = null;
        String select;
        Cursor cursor;

        select = "SELECT DESCRIPCION " +
                "FROM PRIORIDADES " +
                "WHERE CODIGO=?";
        cursor = db.rawQuery(select,
                             new String[] { String.valueOf(code) });
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                status = new Priority(code,
                                    !cursor.isNull(0) ? cursor.getString(0) : null);
            }
            cursor.close();
        }

        return status;
    }

    /**
     * The field argument picks the sort column: exactly "DESCRIPCION" sorts by name, and any other
     * non-null field sorts by CODIGO. The order argument is appended as written, so field "CODIGO"
     * with order "DESC" gives ORDER BY CODIGO DESC. If either argument is null, no ORDER BY is
     * added and rows come back in whatever order SQLite returns.
     */
    static List<Priority> listOrdered(SQLiteDatabase db, String field, String order) {
        List<Priority> statuses;
        String select;
        Cursor cursor;

        if (field != null &&
            order != null) {
            if (field.equals("DESCRIPCION")) {
                select = "SELECT CODIGO, DESCRIPCION " +
                         "FROM PRIORIDADES ORDER BY DESCRIPCION " + order;
            }
            else {
                select = "SELECT CODIGO, DESCRIPCION " +
                         "FROM PRIORIDADES ORDER BY CODIGO " + order;
            }
        } else {
            select = "SELECT CODIGO, DESCRIPCION " +
                     "FROM PRIORIDADES";
        }

        statuses = new ArrayList<>();
        cursor = db.rawQuery(select, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    statuses.add(new Priority(cursor.getInt(0),
                                            !cursor.isNull(1) ? cursor.getString(1) : null));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        return statuses;
    }

}
