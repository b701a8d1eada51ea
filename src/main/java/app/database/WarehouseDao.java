/*
 * Keeps warehouse records in the ALMACENES table, one row per CODIGO, and converts them to
 * Warehouse objects. Every lookup, update and delete keys on CODIGO alone, and findAll returns all
 * rows sorted by DESCRIPCION. insert stores the Warehouse's own modification time, while update
 * replaces it with the current clock time.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Warehouse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class WarehouseDao {

    static void delete(SQLiteDatabase db, int code) {
        // Removes the warehouse with this code. Nothing happens when no row matches.
        db.delete("ALMACENES", "CODIGO=?", new String[] { String.valueOf(code) });
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("ALMACENES", null, null);
    }

    static boolean exists(SQLiteDatabase db, int code) {
        boolean exists;
        String queryString = "SELECT COUNT(*) FROM ALMACENES WHERE CODIGO=?";
        // COUNT(*) always yields one row, so it can be read without checking for an empty cursor.
        Cursor c = db.rawQuery(queryString, new String[] { String.valueOf(code) });
        c.moveToFirst();
        exists = c.getInt(0) > 0;
        c.close();
        return exists;
    }

    static void insert(SQLiteDatabase db, Warehouse w) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", w.getCode());
        values.put("DESCRIPCION", w.getDescription());
        values.put("VALORINVENTARIO", w.getInventoryValue());
        values.put("VALORCARGA", w.getCargoValue());
        // A modification time of 0 is stored as NULL, and findByCode maps a NULL back to 0.
        if (w.getModifiedDate() != 0L) {
            values.put("FECHA_MODIFICACION", w.getModifiedDate());
        } else {
            values.putNull("FECHA_MODIFICACION");
        }
        db.insertOrThrow("ALMACENES", null, values);
    }

    static void update(SQLiteDatabase db, Warehouse w) {
        ContentValues values = new ContentValues();
        values.put("DESCRIPCION", w.getDescription());
        values.put("VALORINVENTARIO", w.getInventoryValue());
        values.put("VALORCARGA", w.getCargoValue());
        // Stores the device's current time in milliseconds rather than w.getModifiedDate(), so
        // every update refreshes the timestamp.
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        String whereClause = "CODIGO=?";
        String[] whereArgs = new String[] { String.valueOf(w.getCode()) };
        db.update("ALMACENES", values, whereClause, whereArgs);
    }

    /**
     * Returns the warehouse with this code, or null when no row matches. A NULL description
     * becomes null, and NULL numbers become 0.
     */
    static Warehouse findByCode(SQLiteDatabase db, int code) {
        String queryString = "SELECT DESCRIPCION, VALORINVENTARIO, VALORCARGA, FECHA_MODIFICACION " +
                             "FROM ALMACENES WHERE CODIGO=?";
        String rawCodeString = String.valueOf(code);
        Cursor c = db.rawQuery(queryString, new String[] { rawCodeString });
        Warehouse w = null;
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                String description = c.isNull(0) ? null : c.getString(0);
                double inventoryValue = c.isNull(1) ? 0D : c.getDouble(1);
                double cargoValue = c.isNull(2) ? 0D : c.getDouble(2);
                long modifiedDate = c.isNull(3) ? 0L : c.getLong(3);
                w = new Warehouse(code, description, inventoryValue, cargoValue, modifiedDate);
            }
            c.close();
        }
        return w;
    }

    /**
     * Reads every warehouse ordered by description. An empty table yields an empty list.
     */
    static List<Warehouse> findAll(SQLiteDatabase db) {
        List<Warehouse> warehouses;
        warehouses = new ArrayList<>();
        String queryString = "SELECT CODIGO, DESCRIPCION, VALORINVENTARIO, VALORCARGA, FECHA_MODIFICACION " +
                             "FROM ALMACENES ORDER BY DESCRIPCION";
        Cursor c = db.rawQuery(queryString, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                do {
                    int code = c.getInt(0);
                    String description = c.getString(1);
                    double inventoryValue = c.getDouble(2);
                    double cargoValue = c.getDouble(3);
                    long modifiedDate = c.getLong(4);
                    Warehouse w = new Warehouse(code, description, inventoryValue, cargoValue, modifiedDate);
                    warehouses.add(w);
                } while (c.moveToNext());
            }
            c.close();
        }
        return warehouses;
    }

}
