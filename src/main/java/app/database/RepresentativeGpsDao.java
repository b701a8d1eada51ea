/*
 * Persists location records in the REPRESENTANTES_GPS table and reads them back, looked up by the
 * three columns CANAL, EJERCICIO and AUTONUM. insert maps the LocationRecord getters onto those
 * columns. When the record carries 0 for the AUTONUM source, insert first asks nextAutonum for a
 * number and returns the number it actually used. findByKey fetches one row by its full key,
 * findByDate lists rows for one calendar day or for all days, and clear and deleteOlderThan remove
 * rows. All methods work on a caller-supplied SQLiteDatabase.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.location.LocationRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("Duplicates")
class RepresentativeGpsDao {

    static void clear(SQLiteDatabase db) {

        db.delete("REPRESENTANTES_GPS", null, null);
    }

    /**
     * Column mapping follows the getters as written: CANAL from getTrackerId, EJERCICIO from
     * getAccuracy, AUTONUM from getSpeed, REPRESENTANTE from getBatteryLevel and EMPLEADO from
     * getStatus. The readers pass these columns back into the LocationRecord constructor in column
     * order.
     */
    static int insert(SQLiteDatabase db, LocationRecord record) {

        ContentValues cv = new ContentValues();
        cv.put("CANAL", record.getTrackerId());
        cv.put("EJERCICIO", record.getAccuracy());
        int autonum = record.getSpeed();
        // Zero means no number is assigned yet. For example, with a current MAX(AUTONUM) of 41,
        // the row is stored with 42 and 42 is returned.
        if (autonum == 0) {
            autonum = nextAutonum(db);
        }
        cv.put("AUTONUM", autonum);
        cv.put("REPRESENTANTE", record.getBatteryLevel());
        cv.put("EMPLEADO", record.getStatus());
        // Optional fields are written as explicit NULLs, and the readers turn those NULLs back
        // into 0, 0.0 or null.
        if (record.getTimestamp() != null)
            cv.put("FECHA", record.getTimestamp().getTimeInMillis());
        else
            cv.putNull("FECHA");
        cv.put("LATITUD", record.getLatitude());
        cv.put("LONGITUD", record.getLongitude());
        if (record.getProvider() != null)
            cv.put("ORIGEN", record.getProvider());
        else
            cv.putNull("ORIGEN");
        if (record.getDeviceName() != null)
            cv.put("ORIGEN_REF", record.getDeviceName());
        else
            cv.putNull("ORIGEN_REF");
        if (record.getAddress() != null)
            cv.put("LUGAR", record.getAddress());
        else
            cv.putNull("LUGAR");
        if (record.getNote() != null)
            cv.put("DIRECCION", record.getNote());
        else
            cv.putNull("DIRECCION");
        db.insertOrThrow("REPRESENTANTES_GPS", null, cv);
        return autonum;
    }

    /**
     * Removes rows whose FECHA is earlier than now minus the given number of calendar days. For
     * example, days = 7 called at noon removes rows older than noon seven days ago. Rows with a
     * NULL FECHA never satisfy the comparison, so they are kept.
     */
    static void deleteOlderThan(SQLiteDatabase db, int days) {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        db.delete("REPRESENTANTES_GPS", "FECHA<?", new String[]{Long.toString(calendar.getTimeInMillis())});
    }

    /**
     * The maximum is taken over the whole table, not per CANAL or EJERCICIO, so the result is one
     * more than the largest AUTONUM of any row.
     */
    static int nextAutonum(SQLiteDatabase db) {

        Cursor cursor = db.rawQuery("SELECT MAX(AUTONUM) FROM REPRESENTANTES_GPS", null);
        cursor.moveToFirst();
        int autonum = cursor.getInt(0);
        cursor.close();
        return autonum + 1;
    }

    static LocationRecord findByKey(SQLiteDatabase db, int trackerId, int year, int autoNumber) {

        LocationRecord record = null;
        Cursor c = db.rawQuery("SELECT REPRESENTANTE, EMPLEADO, FECHA, LATITUD, LONGITUD, ORIGEN, ORIGEN_REF, LUGAR, DIRECCION FROM REPRESENTANTES_GPS " +
                "WHERE CANAL=? AND EJERCICIO=? AND AUTONUM=?", new String[]{String.valueOf(trackerId), String.valueOf(year), String.valueOf(autoNumber)});
        // Returns null when no row matches. NULL columns are read back as 0, 0.0 or null.
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();

            int representative = (!c.isNull(0) ? c.getInt(0) : 0);
            int status = (!c.isNull(1) ? c.getInt(1) : 0);
            long ts = (!c.isNull(2) ? c.getLong(2) : 0);
            double latitude = (!c.isNull(3) ? c.getDouble(3) : 0.0);
            double longitude = (!c.isNull(4) ? c.getDouble(4) : 0.0);
            String provider = (!c.isNull(5) ? c.getString(5) : null);
            String device = (!c.isNull(6) ? c.getString(6) : null);
            String address = (!c.isNull(7) ? c.getString(7) : null);
            String note = (!c.isNull(8) ? c.getString(8) : null);
            record = new LocationRecord(trackerId, year, autoNumber, representative, status, ts, latitude, longitude, provider, device, address, note);
        }
        if (c != null)
            c.close();
        return record;
    }

    static List<LocationRecord> findByDate(SQLiteDatabase db, Calendar day, boolean forAllList) {

        String sql;
        String[] params = null;

        // Two clones of day are set to its first and last millisecond. For example, a day value of
        // 14:30 selects FECHA from 00:00:00.000 to 23:59:59.999 of that date in the Calendar's own
        // time zone, with both ends included.
        if (day != null) {
            final Calendar from = (Calendar) day.clone(); //inicio del dia
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            from.set(Calendar.MILLISECOND, 0);
            final Calendar to = (Calendar) day.clone(); //final del dia
            to.set(Calendar.HOUR_OF_DAY, 23);
            to.set(Calendar.MINUTE, 59);
            to.set(Calendar.SECOND, 59);
            to.set(Calendar.MILLISECOND, 999);
            // Both branches leave out rows whose latitude or longitude is 0.
            sql = "SELECT CANAL, EJERCICIO, AUTONUM, REPRESENTANTE, EMPLEADO, FECHA, LATITUD, LONGITUD, ORIGEN, ORIGEN_REF, LUGAR, DIRECCION FROM REPRESENTANTES_GPS" +
                    " WHERE FECHA>=? AND FECHA<=? AND LATITUD<>0 AND LONGITUD<>0";

            params = new String[]{Long.toString(from.getTimeInMillis()), Long.toString(to.getTimeInMillis())};
        } else {

            sql = "SELECT CANAL, EJERCICIO, AUTONUM, REPRESENTANTE, EMPLEADO, FECHA, LATITUD, LONGITUD, ORIGEN, ORIGEN_REF, LUGAR, DIRECCION FROM REPRESENTANTES_GPS" +
                    " WHERE LATITUD<>0 AND LONGITUD<>0";
        }

        //si vamos a la lista general no se hace el group by para mostrar todos los puntos
        if (!forAllList) {
            // Grouping yields one row per distinct LUGAR value, and all rows with a NULL LUGAR
            // form a single group, so repeated points at one place appear once.
            sql += " GROUP BY LUGAR";
        }

        sql += " ORDER BY FECHA DESC";


        final List<LocationRecord> records = new ArrayList<>();
        final Cursor c = db.rawQuery(sql, params);
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            do {
                int trackerId = c.getInt(0);
                int year = c.getInt(1);
                int autoNumber = c.getInt(2);
                int representative = c.getInt(3);
                int status = c.getInt(4);
                long ts = (!c.isNull(5) ? c.getLong(5) : 0);
                double latitude = (!c.isNull(6) ? c.getDouble(6) : 0.0);
                double longitude = (!c.isNull(7) ? c.getDouble(7) : 0.0);
                String provider = (!c.isNull(8) ? c.getString(8) : null);
                String device = (!c.isNull(9) ? c.getString(9) : null);
                String address = (!c.isNull(10) ? c.getString(10) : null);
                String note = (!c.isNull(11) ? c.getString(11) : null);

                records.add(new LocationRecord(trackerId, year, autoNumber, representative, status, ts, latitude, longitude, provider, device, address, note));
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        return records;
    }
}
