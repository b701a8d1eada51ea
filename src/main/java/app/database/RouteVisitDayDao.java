/*
 * Static helpers manage RUTAS_VISITA_DIAS, where one route, client and address can hold several
 * rows, one per visit day. A visit day of 0 stands for SQL NULL in exists, insert and update
 * alike. exists and update switch their WHERE clause to DIA_VISITA IS NULL in that case, because a
 * comparison with = never matches NULL in SQL.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import route.RouteVisitDay;

import app.log.LogReporter;

class RouteVisitDayDao {

    static void deleteAll(SQLiteDatabase db) {
        db.delete("RUTAS_VISITA_DIAS", null, null);
    }

    /**
     * With day 3 the query binds four arguments and matches DIA_VISITA=3; with day 0 it binds
     * three and matches DIA_VISITA IS NULL.
     */
    static boolean exists(SQLiteDatabase db, String code, int clientId, int address, int day) {
        boolean result = false;

        if (code != null) {
            // The number of arguments must match the placeholders, which is why the array is
            // chosen by the same day test as the clause.
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM RUTAS_VISITA_DIAS" +
                            " WHERE COD_RUTA=? AND CLIENTE=? AND DOMICILIO=? AND " + (day != 0 ? "DIA_VISITA=?" : "DIA_VISITA IS NULL"),
                    day != 0 ? new String[] { code, String.valueOf(clientId), String.valueOf(address), String.valueOf(day) }
                            : new String[] { code, String.valueOf(clientId), String.valueOf(address) });
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) result = true;
            cursor.close();
        }
        return result;
    }

    static void insert(SQLiteDatabase db, RouteVisitDay routeDay) {

        // The log line is written before the insert, so it appears even when insertOrThrow then
        // fails.
        LogReporter.logInfo("DBRutasVisitaDias", "Insertar ruta visita dia [" + routeDay.getRouteCode() + ", " + routeDay.getClientId() + ", " +
                routeDay.getAddressId() + ", " + routeDay.getVisitDay() + "]");

        ContentValues record = new ContentValues();
        record.put("COD_RUTA", routeDay.getRouteCode());
        record.put("CLIENTE", routeDay.getClientId());
        record.put("DOMICILIO", routeDay.getAddressId());
        // A visit day of 0 is stored as NULL, the form exists and update look for when the day is
        // 0.
        if (routeDay.getVisitDay() != 0)
            record.put("DIA_VISITA", routeDay.getVisitDay());
        else
            record.putNull("DIA_VISITA");

        // insertOrThrow throws SQLException instead of returning -1 when the row cannot be
        // inserted.
        db.insertOrThrow("RUTAS_VISITA_DIAS", null, record);
    }

    /**
     * The WHERE clause matches the row by route, client, address and visit day, as exists does, so
     * the other day rows of that route, client and address are kept.
     */
    static void update(SQLiteDatabase db, RouteVisitDay routeDay) {
        ContentValues record = new ContentValues();
        if (routeDay.getVisitDay() != 0)
            record.put("DIA_VISITA", routeDay.getVisitDay());
        else
            record.putNull("DIA_VISITA");
        // The clause and its arguments are chosen by the same day test: four arguments with a day,
        // three with IS NULL.
        db.update("RUTAS_VISITA_DIAS", record, "COD_RUTA=? AND CLIENTE=? AND DOMICILIO=? AND " + (routeDay.getVisitDay() != 0 ? "DIA_VISITA=?" : "DIA_VISITA IS NULL"),
                routeDay.getVisitDay() != 0 ? new String[] { routeDay.getRouteCode(), String.valueOf(routeDay.getClientId()), String.valueOf(routeDay.getAddressId()), String.valueOf(routeDay.getVisitDay()) }
                        : new String[] { routeDay.getRouteCode(), String.valueOf(routeDay.getClientId()), String.valueOf(routeDay.getAddressId()) });
    }
}
