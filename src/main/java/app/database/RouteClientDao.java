/*
 * Static helpers manage RUTAS_VISITA_CLIENTES rows, each identified by COD_RUTA, CLIENTE and
 * DOMICILIO. insert and update share the same column rules: a sentinel value per field (0, or -1
 * for the interval) is written as SQL NULL. updateLastVisit joins RUTAS_VISITA to find every route
 * of a representative that includes a client address and moves FECHA_ULT_VISITA forward only when
 * the new date is later. hasClient lets callers choose between insert and update.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import route.RouteVisitClient;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

class RouteClientDao {

    /**
     * A null code deletes nothing; client and address are bound as decimal strings, so address 0
     * matches rows stored with 0.
     */
    static void deleteClient(SQLiteDatabase db, String code, int clientId, int address) {
        if (code != null)
            db.delete("RUTAS_VISITA_CLIENTES", "COD_RUTA=? AND CLIENTE=? AND DOMICILIO=?", new String[]{code, String.valueOf(clientId), String.valueOf(address)});
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("RUTAS_VISITA_CLIENTES", null, null);
    }

    /**
     * Returns false for a null code without querying; otherwise the single COUNT(*) row tells
     * whether any row matches.
     */
    static boolean hasClient(SQLiteDatabase db, String code, int clientId, int address) {
        boolean result = false;

        if (code != null) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM RUTAS_VISITA_CLIENTES" +
                            " WHERE COD_RUTA=? AND CLIENTE=? AND DOMICILIO=?",
                    new String[] { code, String.valueOf(clientId), String.valueOf(address) });
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) result = true;
            cursor.close();
        }
        return result;
    }

    static void insert(SQLiteDatabase db, RouteVisitClient route) {
        ContentValues record = new ContentValues();
        record.put("COD_RUTA", route.getRouteCode());
        record.put("CLIENTE", route.getClientId());
        record.put("DOMICILIO", route.getAddressId());
        // A visit day or visit order of 0 is stored as NULL.
        if (route.getVisitDay() != 0)
            record.put("DIA_VISITA", route.getVisitDay());
        else
            record.putNull("DIA_VISITA");
        if (route.getVisitOrder() != 0)
            record.put("ORDEN_VISITA", route.getVisitOrder());
        else
            record.putNull("ORDEN_VISITA");
        // Here the sentinel is -1, not 0: an interval of 0 days is stored as 0 while -1 becomes
        // NULL.
        if (route.getIntervalDays() != -1)
            record.put("DIAS_INTERVALO", route.getIntervalDays());
        else
            record.putNull("DIAS_INTERVALO");
        // A zero no-visit-until value becomes NULL; the next field goes in as milliseconds, so 3
        // days are stored as 259200000.
        if (route.getNoVisitUntil() != 0)
            record.put("NO_VISITAR_HASTA", route.getNoVisitUntil());
        else
            record.putNull("NO_VISITAR_HASTA");
        // stored in milliseconds
        if (route.getOtherIntervalDays() != 0)
            record.put("DIAS_INTERVALO_OTROS", TimeUnit.DAYS.toMillis(route.getOtherIntervalDays()));
        else
            record.putNull("DIAS_INTERVALO_OTROS");
        if (route.getLastVisitDate() != 0)
            record.put("FECHA_ULT_VISITA", route.getLastVisitDate());
        else
            record.putNull("FECHA_ULT_VISITA");
        // insertOrThrow throws SQLException when the row cannot be inserted instead of returning
        // -1.
        db.insertOrThrow("RUTAS_VISITA_CLIENTES", null, record);
    }

    /**
     * Writes only the non-key columns and locates the row by the object's route code, client and
     * address; when no row matches, nothing is created.
     */
    static void update(SQLiteDatabase db, RouteVisitClient route) {
        ContentValues record = new ContentValues();
        if (route.getVisitDay() != 0)
            record.put("DIA_VISITA", route.getVisitDay());
        else
            record.putNull("DIA_VISITA");
        if (route.getVisitOrder() != 0)
            record.put("ORDEN_VISITA", route.getVisitOrder());
        else
            record.putNull("ORDEN_VISITA");
        if (route.getIntervalDays() != -1)
            record.put("DIAS_INTERVALO", route.getIntervalDays());
        else
            record.putNull("DIAS_INTERVALO");
        if (route.getNoVisitUntil() != 0)
            record.put("NO_VISITAR_HASTA", route.getNoVisitUntil());
        else
            record.putNull("NO_VISITAR_HASTA");
        // stored in milliseconds
        if (route.getOtherIntervalDays() != 0)
            record.put("DIAS_INTERVALO_OTROS", TimeUnit.DAYS.toMillis(route.getOtherIntervalDays()));
        else
            record.putNull("DIAS_INTERVALO_OTROS");
        if (route.getLastVisitDate() != 0)
            record.put("FECHA_ULT_VISITA", route.getLastVisitDate());
        else
            record.putNull("FECHA_ULT_VISITA");
        db.update("RUTAS_VISITA_CLIENTES", record, "COD_RUTA=? AND CLIENTE=? AND DOMICILIO=?",
                new String[] { route.getRouteCode(), String.valueOf(route.getClientId()), String.valueOf(route.getAddressId()) });
    }

    /**
     * Sets the last visit date on every route of representative userId that contains this client
     * address, but only where fecha is later than the stored date.
     */
    static void updateLastVisit(SQLiteDatabase db, int userId, int clientId, int addressId, Calendar fecha) {
        long timeInMillis;
        // -1 means no address; stored as 0
        if (addressId == -1) addressId = 0;

        // The join yields one row per matching route, so a client address on two routes of the
        // same representative gets both rows considered.
        Cursor cursor = db.rawQuery("SELECT RV.COD_RUTA, RVC.FECHA_ULT_VISITA" +
                " FROM RUTAS_VISITA RV JOIN RUTAS_VISITA_CLIENTES RVC ON RV.COD_RUTA = RVC.COD_RUTA" +
                " WHERE RV.REPRESENTANTE=? AND RVC.CLIENTE=? AND RVC.DOMICILIO=?",
                new String[] { String.valueOf(userId), String.valueOf(clientId), String.valueOf(addressId) });
        if (cursor != null) {
            // Checking getCount first keeps the do-while from reading an empty cursor.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String routeCode = (cursor.isNull(0)) ? null : cursor.getString(0);
                    // A NULL or 0 stored date leaves addressDate null, so any fecha is written
                    // over it.
                    timeInMillis = (cursor.isNull(1)) ? 0 : cursor.getLong(1);

                    Calendar addressDate = null;
                    if (timeInMillis != 0) {
                        addressDate = Calendar.getInstance();
                        addressDate.setTimeInMillis(timeInMillis);
                    }

                    if (routeCode != null) {
                        // compareTo compares instants: with a stored 1000 ms, a fecha of 2000 ms
                        // is written, while 1000 ms or earlier leaves the row as it is.
                        if ((addressDate == null) || (fecha.compareTo(addressDate) > 0)) {
                            ContentValues record = new ContentValues();
                            record.put("FECHA_ULT_VISITA", fecha.getTimeInMillis());
                            // Uses the adjusted addressId, so a caller's -1 updates the rows
                            // stored with 0, the same ones the query found.
                            db.update("RUTAS_VISITA_CLIENTES", record, "COD_RUTA=? AND CLIENTE=? AND DOMICILIO=?",
                                    new String[] { routeCode, String.valueOf(clientId), String.valueOf(addressId) });
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
}
