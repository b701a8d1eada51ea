/*
 * Reads and writes currencies in the MONEDAS table, keyed by a string CODIGO and mapped to
 * ArticuloPrecioInfo objects holding description, abbreviation, value, decimals and modification
 * time. Lookups, existence checks and deletes do nothing for a null code and return null or false.
 * Inserts and updates always stamp the current time, and listing returns all rows sorted by
 * description.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.ArticuloPrecioInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class MonedaQueries {

    /**
     * A null code deletes nothing instead of passing null as a bind argument.
     */
    static void deleteMoneda(SQLiteDatabase db, String code) {
        if (code != null)
            db.delete("MONEDAS", "CODIGO=?", new String[] { code });
    }

    static void deleteAllMonedas(SQLiteDatabase db) {
        db.delete("MONEDAS", null, null);
    }

    static boolean existsMoneda(SQLiteDatabase db, String code) {
        if (code != null) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM MONEDAS WHERE CODIGO=?", new String[] { code });
            // COUNT(*) yields one row even when nothing matches, so getInt(0) is safe to read.
            cursor.moveToFirst();
            boolean exists = cursor.getInt(0) > 0;
            cursor.close();
            return exists;
        }
        return false;
    }

    /**
     * The stored timestamp is the current time, not the value carried by info; insertOrThrow
     * raises SQLException if the row cannot be inserted.
     */
    static void insertMoneda(SQLiteDatabase db, ArticuloPrecioInfo info) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", info.getCode());
        values.put("DESCRIPCION", info.getName());
        values.put("ABREVIATURA", info.getAbbreviation());
        values.put("VALOR", info.getValue());
        values.put("DECIMALES", info.getDecimals());
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        db.insertOrThrow("MONEDAS", null, values);
    }

    /**
     * Matches on info's code and changes description, abbreviation, value, decimals and
     * timestamp. CODIGO stays as it was.
     */
    static void updateMoneda(SQLiteDatabase db, ArticuloPrecioInfo info) {
        ContentValues values = new ContentValues();
        values.put("DESCRIPCION", info.getName());
        values.put("ABREVIATURA", info.getAbbreviation());
        values.put("VALOR", info.getValue());
        values.put("DECIMALES", info.getDecimals());
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        db.update("MONEDAS", values, "CODIGO=?", new String[] { info.getCode() });
    }

    /**
     * Returns null for a null code or when no row matches; the code in the result is the argument,
     * since CODIGO is not selected.
     */
    static ArticuloPrecioInfo findMoneda(SQLiteDatabase db, String code) {
        if (code != null) {
            String query = "SELECT DESCRIPCION,ABREVIATURA,VALOR,DECIMALES,FECHA_MODIFICACION FROM MONEDAS WHERE CODIGO=?";
            String parameters[] = new String[1];
            ArticuloPrecioInfo resultado = null;
            parameters[0] = code;
            Cursor c = db.rawQuery(query, parameters);
            int decimales;
            double valor;
            if (c != null) {
                c.moveToFirst();
                // moveToFirst returns false on an empty result, so this count check guards the
                // column reads.
                if (c.getCount() != 0) {
                    String name = c.getString(0);
                    String symbol = c.getString(1);
                    valor = c.getDouble(2);
                    decimales = c.getInt(3);
                    long timestamp = c.getLong(4);
                    resultado = new ArticuloPrecioInfo(code, name, symbol, valor, decimales, timestamp);
                }
                c.close();
            }
            return resultado;
        }
        return null;
    }

    /**
     * Returns every currency ordered by DESCRIPCION ascending with SQLite's default collation; an
     * empty table gives an empty list, not null.
     */
    static List<ArticuloPrecioInfo> listMonedas(SQLiteDatabase db) {
        String query = "SELECT CODIGO,DESCRIPCION,ABREVIATURA,VALOR,DECIMALES,FECHA_MODIFICACION FROM MONEDAS ORDER BY DESCRIPCION ASC";

        List<ArticuloPrecioInfo> res = new ArrayList<ArticuloPrecioInfo>();

        Cursor c = db.rawQuery(query, null);
        ArticuloPrecioInfo moneda;
        String codigoMoneda;
        String descripcionMoneda;
        String abreviaturaMoneda;
        double valorMoneda;
        long fecha;
        int decimalesMoneda;

        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();

            do {
                codigoMoneda = c.getString(0);
                descripcionMoneda = c.getString(1);
                abreviaturaMoneda = c.getString(2);
                valorMoneda = c.getDouble(3);
                decimalesMoneda = c.getInt(4);
                fecha = c.getLong(5);
                moneda = new ArticuloPrecioInfo(codigoMoneda, descripcionMoneda, abreviaturaMoneda, valorMoneda, decimalesMoneda, fecha);
                res.add(moneda);
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        return res;
    }
}
