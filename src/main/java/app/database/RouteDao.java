/*
 * Stores and reads routes keyed by a text code. insert and update convert null descriptions and a
 * representative of 0 into NULL columns, and findRoute and listAll convert those NULLs back into
 * null and 0. Both writers stamp the current clock time as the modification date and ignore any
 * date carried by the Route. A null code makes deleteByCode do nothing, exists return false and
 * findRoute return null.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.clients.Route;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acceso a la tabla RUTAS.
 *
 * Expone operaciones de alta, modificación, borrado, listado y búsqueda por código.
 */
class RouteDao {

    /** Borra una ruta por su código. */
    static void deleteByCode(SQLiteDatabase db, String code) {
        if (code == null) {
            return;
        }
        db.delete("RUTAS", "CODIGO=?", new String[]{code});
    }

    /** Borra todas las rutas. */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("RUTAS", null, null);
    }

    /** Indica si ya existe una ruta con el código dado. */
    static boolean exists(SQLiteDatabase db, String code) {
        if (code == null) {
            return false;
        }
        String query = "SELECT COUNT(*) FROM RUTAS WHERE CODIGO=?";
        // COUNT(*) always returns one row, so reading column 0 after moveToFirst is safe.
        Cursor cursor = db.rawQuery(query, new String[]{code});
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /** Inserta una ruta nueva. */
    static void insert(SQLiteDatabase db, Route route) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", route.getCode());
        if (route.getDescription() != null) {
            values.put("DESCRIPCION", route.getDescription());
        } else {
            values.putNull("DESCRIPCION");
        }
        // A representative of 0 means none and is stored as NULL. The readers map NULL back to 0.
        if (route.getRepresentative() != 0) {
            values.put("REPRESENTANTE", route.getRepresentative());
        } else {
            values.putNull("REPRESENTANTE");
        }
        // The modification date always comes from the current clock, not from the Route object.
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        // insertOrThrow throws SQLException when the row can't be inserted instead of failing
        // silently.
        db.insertOrThrow("RUTAS", null, values);
    }

    /** Actualiza una ruta existente por su código. */
    static void update(SQLiteDatabase db, Route route) {
        ContentValues values = new ContentValues();
        if (route.getDescription() != null) {
            values.put("DESCRIPCION", route.getDescription());
        } else {
            values.putNull("DESCRIPCION");
        }
        if (route.getRepresentative() != 0) {
            values.put("REPRESENTANTE", route.getRepresentative());
        } else {
            values.putNull("REPRESENTANTE");
        }
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        // The code is only used to find the row and is never changed. If no route has this code,
        // nothing is updated.
        db.update("RUTAS", values, "CODIGO=?", new String[]{route.getCode()});
    }

    /** Obtiene una ruta por código, o null si no la encuentra. */
    static Route findRoute(SQLiteDatabase db, String code) {
        if (code == null) {
            return null;
        }
        Route route = null;
        String query = "SELECT DESCRIPCION, REPRESENTANTE, FECHA_MODIFICACION FROM RUTAS WHERE CODIGO=?";
        Cursor cursor = db.rawQuery(query, new String[]{code});
        if (cursor != null) {
            cursor.moveToFirst();
            // The cursor is positioned before the count is checked, but no column is read unless a
            // row exists, so a missing code returns null.
            if (cursor.getCount() != 0) {
                String description = null;
                int representative = 0;
                if (!cursor.isNull(0)) {
                    description = cursor.getString(0);
                }
                if (!cursor.isNull(1)) {
                    representative = cursor.getInt(1);
                }
                // The date is read without a NULL check, unlike the description and representative
                // columns.
                long modified = cursor.getLong(2);
                route = new Route(code, description, representative, modified);
            }
            cursor.close();
        }
        return route;
    }

    /** Devuelve todas las rutas ordenadas por descripción. */
    static List<Route> listAll(SQLiteDatabase db) {
        List<Route> routes = new ArrayList<>();
        // SQLite puts NULL descriptions first in ascending order, so routes without a description
        // come at the top.
        String query = "SELECT CODIGO, DESCRIPCION, REPRESENTANTE, FECHA_MODIFICACION FROM RUTAS ORDER BY DESCRIPCION";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String code = cursor.getString(0);
                String description = null;
                int representative = 0;
                if (!cursor.isNull(1)) {
                    description = cursor.getString(1);
                }
                if (!cursor.isNull(2)) {
                    representative = cursor.getInt(2);
                }
                long modified = cursor.getLong(3);
                routes.add(new Route(code, description, representative, modified));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return routes;
    }
}
