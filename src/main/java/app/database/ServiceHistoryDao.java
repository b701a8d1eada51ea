/*
 * Persists service history entries in SERVICIOS_HISTORIAL, keyed by the pair CLIENTE (from
 * getId()) and AUTONUM (from getCode()), which every lookup, update and delete uses. insert and
 * update share one field-to-column mapping that stores zero dates, a zero employee id and null
 * strings as SQL NULL. find and listByClient reverse it, turning NULL back into 0 or null, so
 * those values survive a round trip. listByClient adds optional date-range and cost-centre filters
 * to a per-client query, and each method works on the caller's database and closes its own
 * cursors.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.ServiceHistoryEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads and writes SERVICIOS_HISTORIAL rows as ServiceHistoryEntry objects. A row is identified by the
 * pair CLIENTE and AUTONUM, which map to getId() and getSiteId().
 */
@SuppressWarnings("WeakerAccess")
public class ServiceHistoryDao {

    /**
     * Removes every history row of one client, whatever its AUTONUM.
     */
    static void deleteByClient(SQLiteDatabase db, int client) {
        db.delete("SERVICIOS_HISTORIAL", "CLIENTE=?", new String[] { String.valueOf(client) });
    }

    static void deleteByClientAndNumber(SQLiteDatabase db, int client, int number) {
        db.delete("SERVICIOS_HISTORIAL", "CLIENTE=? AND AUTONUM=?", new String[] { String.valueOf(client), String.valueOf(number) });
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("SERVICIOS_HISTORIAL", null, null);
    }

    /**
     * COUNT(*) gives one row even with no match, so column 0 can be read after moveToFirst without
     * an empty check; true means the client/number pair already has a row.
     */
    static boolean exists(SQLiteDatabase db, int client, int number) {
        boolean found;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM SERVICIOS_HISTORIAL WHERE CLIENTE=? AND AUTONUM=?",
                                    new String[] { String.valueOf(client), String.valueOf(number) });
        cursor.moveToFirst();
        found = cursor.getInt(0) > 0;
        cursor.close();
        return found;
    }

    /**
     * insertOrThrow throws SQLException instead of returning -1 when the row is rejected, for
     * example on a constraint conflict. ORDEN_REF, LIN_SERVICIO, REVISION and GARANTIA are always
     * written as numbers, with no zero-to-NULL step.
     */
    static void insert(SQLiteDatabase db, ServiceHistoryEntry orderHeader) {
        ContentValues values = new ContentValues();

        values.put("CLIENTE", orderHeader.getId());
        values.put("AUTONUM", orderHeader.getCode());
        // zero or null values are stored as NULL
        if (orderHeader.getStart() != 0) {
            values.put("FECHA_SERVICIO", orderHeader.getStart());
        } else {
            values.putNull("FECHA_SERVICIO");
        }
        values.put("ORDEN_REF", orderHeader.getPriority());
        values.put("LIN_SERVICIO", orderHeader.getStatus());
        if (orderHeader.getId_info() != null) {
            values.put("SERVICIO_REF", orderHeader.getId_info());
        } else {
            values.putNull("SERVICIO_REF");
        }
        // An employee id of 0 is stored as NULL, and both read methods turn NULL back into 0.
        if (orderHeader.getEmployeeId() != 0) {
            values.put("EMPLEADO_CODIGO", orderHeader.getEmployeeId());
        } else {
            values.putNull("EMPLEADO_CODIGO");
        }
        if (orderHeader.getTitle() != null) {
            values.put("EMPLEADO_NOMBRE", orderHeader.getTitle());
        } else {
            values.putNull("EMPLEADO_NOMBRE");
        }
        if (orderHeader.getDescription() != null) {
            values.put("CENTRO_COSTE_REF", orderHeader.getDescription());
        } else {
            values.putNull("CENTRO_COSTE_REF");
        }
        if (orderHeader.getNotes() != null) {
            values.put("TRABAJO_REALIZAR", orderHeader.getNotes());
        } else {
            values.putNull("TRABAJO_REALIZAR");
        }
        if (orderHeader.getLocation() != null) {
            values.put("DIAGNOSTICO", orderHeader.getLocation());
        } else {
            values.putNull("DIAGNOSTICO");
        }
        if (orderHeader.getContact() != null) {
            values.put("TRABAJO_REALIZADO", orderHeader.getContact());
        } else {
            values.putNull("TRABAJO_REALIZADO");
        }
        values.put("REVISION", orderHeader.getPriority());
        values.put("GARANTIA", orderHeader.getGroupId());
        // FECHA_MODIFICACION follows the same rule as FECHA_SERVICIO: 0 is stored as NULL and read
        // back as 0.
        if (orderHeader.getEnd() != 0) {
            values.put("FECHA_MODIFICACION", orderHeader.getEnd());
        } else {
            values.putNull("FECHA_MODIFICACION");
        }
        if (orderHeader.getTitle() != null) {
            values.put("DETALLES", orderHeader.getTitle());
        } else {
            values.putNull("DETALLES");
        }
        db.insertOrThrow("SERVICIOS_HISTORIAL", null, values);
    }

    /**
     * Overwrites every column of the row selected by the client/number pair. CLIENTE and AUTONUM
     * are set to the same values used in the WHERE clause, so the key stays the same. A missing
     * row is not created, and the update then affects zero rows silently.
     */
    static void update(SQLiteDatabase db, ServiceHistoryEntry orderHeader) {
        ContentValues values = new ContentValues();

        values.put("CLIENTE", orderHeader.getId());
        values.put("AUTONUM", orderHeader.getCode());
        if (orderHeader.getStart() != 0) {
            values.put("FECHA_SERVICIO", orderHeader.getStart());
        } else {
            values.putNull("FECHA_SERVICIO");
        }
        values.put("ORDEN_REF", orderHeader.getPriority());
        values.put("LIN_SERVICIO", orderHeader.getStatus());
        if (orderHeader.getId_info() != null) {
            values.put("SERVICIO_REF", orderHeader.getId_info());
        } else {
            values.putNull("SERVICIO_REF");
        }
        if (orderHeader.getEmployeeId() != 0) {
            values.put("EMPLEADO_CODIGO", orderHeader.getEmployeeId());
        } else {
            values.putNull("EMPLEADO_CODIGO");
        }
        if (orderHeader.getTitle() != null) {
            values.put("EMPLEADO_NOMBRE", orderHeader.getTitle());
        } else {
            values.putNull("EMPLEADO_NOMBRE");
        }
        if (orderHeader.getDescription() != null) {
            values.put("CENTRO_COSTE_REF", orderHeader.getDescription());
        } else {
            values.putNull("CENTRO_COSTE_REF");
        }
        if (orderHeader.getNotes() != null) {
            values.put("TRABAJO_REALIZAR", orderHeader.getNotes());
        } else {
            values.putNull("TRABAJO_REALIZAR");
        }
        if (orderHeader.getLocation() != null) {
            values.put("DIAGNOSTICO", orderHeader.getLocation());
        } else {
            values.putNull("DIAGNOSTICO");
        }
        if (orderHeader.getContact() != null) {
            values.put("TRABAJO_REALIZADO", orderHeader.getContact());
        } else {
            values.putNull("TRABAJO_REALIZADO");
        }
        values.put("REVISION", orderHeader.getPriority());
        values.put("GARANTIA", orderHeader.getGroupId());
        if (orderHeader.getEnd() != 0) {
            values.put("FECHA_MODIFICACION", orderHeader.getEnd());
        } else {
            values.putNull("FECHA_MODIFICACION");
        }
        if (orderHeader.getTitle() != null) {
            values.put("DETALLES", orderHeader.getTitle());
        } else {
            values.putNull("DETALLES");
        }
        db.update("SERVICIOS_HISTORIAL", values, "CLIENTE=? AND AUTONUM=?", new String[] { String.valueOf(orderHeader.getId()), String.valueOf(orderHeader.getCode()) });
    }

    /**
     * Returns one client's entries, with the newest service date first unless order says
     * otherwise; each entry takes clientId from the argument, since CLIENTE is not selected.
     */
    static List<ServiceHistoryEntry> listByClient(SQLiteDatabase db, int clientId, String costCenter, Calendar startDate, Calendar endDate, String order) {
        List<ServiceHistoryEntry> histories;
        List<String> params;
        String select;
        ServiceHistoryEntry orderHeader;
        Cursor cursor;

        histories = new ArrayList<>();
        params = new ArrayList<>();
        // params must grow in the same order as the placeholders are appended: client, then start
        // and end, then cost centre.
        params.add(String.valueOf(clientId));
        select = "SELECT " +
                 "AUTONUM, " +
                 "FECHA_SERVICIO, " +
                 "ORDEN_REF, " +
                 "LIN_SERVICIO, " +
                 "SERVICIO_REF, " +
                 "EMPLEADO_CODIGO, " +
                 "EMPLEADO_NOMBRE, " +
                 "CENTRO_COSTE_REF, " +
                 "TRABAJO_REALIZAR, " +
                 "DIAGNOSTICO, " +
                 "TRABAJO_REALIZADO, " +
                 "REVISION, " +
                 "GARANTIA, " +
                 "FECHA_MODIFICACION, " +
                 "DETALLES " +
                 "FROM SERVICIOS_HISTORIAL " +
                 "WHERE CLIENTE=?";
        // The date filter applies only when both bounds are given, with both ends inclusive and
        // compared as epoch milliseconds. Bounds of 1000 and 2000 keep rows whose FECHA_SERVICIO
        // is 1000 through 2000. A single bound on its own is ignored, and rows with a NULL
        // FECHA_SERVICIO never pass this filter.
        if (startDate != null && endDate != null) {
            select += " AND " +
                      "FECHA_SERVICIO>=?" + " AND " +
                      "FECHA_SERVICIO<=?" + " ";
            params.add(Long.toString(startDate.getTimeInMillis()));
            params.add(Long.toString(endDate.getTimeInMillis()));
        }
        // A null, empty or whitespace-only cost centre means no filter; otherwise the untrimmed
        // value must equal CENTRO_COSTE_REF exactly.
        if (costCenter != null &&
            !costCenter.trim().isEmpty()) {
            select += " AND " +
                      "CENTRO_COSTE_REF=?";
            params.add(costCenter);
        }

        // order is appended verbatim after the column, so "ASC" gives oldest first; null falls
        // back to DESC.
        if (order != null) {
            select += " ORDER BY " +
                      "FECHA_SERVICIO" + " " +
                      order;
        } else {
            select += " ORDER BY " +
                      "FECHA_SERVICIO" + " DESC";
        }

        // The argument array is sized to the collected params, between one and four, matching the
        // placeholders.
        cursor = db.rawQuery(select, params.toArray(new String[params.size()]));
        if (cursor != null &&
            cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Column indexes follow the SELECT list, with AUTONUM at 0. Nullable columns are
                // checked with isNull first, so NULL becomes 0 or null before reaching the entry.
                orderHeader = new ServiceHistoryEntry(clientId,
                                              cursor.getInt(0),
                                              !cursor.isNull(1) ? cursor.getLong(1) : 0,
                                              cursor.getInt(2),
                                              cursor.getInt(3),
                                              !cursor.isNull(4) ? cursor.getString(4) : null,
                                              !cursor.isNull(5) ? cursor.getInt(5) : 0,
                                              !cursor.isNull(6) ? cursor.getString(6) : null,
                                              !cursor.isNull(7) ? cursor.getString(7) : null,
                                              !cursor.isNull(8) ? cursor.getString(8) : null,
                                              !cursor.isNull(9) ? cursor.getString(9) : null,
                                              !cursor.isNull(10) ? cursor.getString(10) : null,
                                              cursor.getInt(11),
                                              !cursor.isNull(12) ? cursor.getInt(12) : 0,
                                              !cursor.isNull(13) ? cursor.getLong(13) : 0,
                                              !cursor.isNull(14) ? cursor.getString(14) : null);
                histories.add(orderHeader);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return histories;
    }

    /**
     * Returns null when the pair has no row. The SELECT omits CLIENTE and AUTONUM, so client and
     * number come from the arguments, and each column index sits one lower than in listByClient:
     * FECHA_SERVICIO is 0 here and 1 there.
     */
    static ServiceHistoryEntry find(SQLiteDatabase db, int client, int number) {
        String select;
        ServiceHistoryEntry orderHeader = null;
        Cursor cursor;

        select = "SELECT " +
                "FECHA_SERVICIO, " +
                "ORDEN_REF, " +
                "LIN_SERVICIO, " +
                "SERVICIO_REF, " +
                "EMPLEADO_CODIGO, " +
                "EMPLEADO_NOMBRE, " +
                "CENTRO_COSTE_REF, " +
                "TRABAJO_REALIZAR, " +
                "DIAGNOSTICO, " +
                "TRABAJO_REALIZADO, " +
                "REVISION, " +
                "GARANTIA, " +
                "FECHA_MODIFICACION, " +
                "DETALLES " +
                "FROM SERVICIOS_HISTORIAL " +
                "WHERE CLIENTE=? AND AUTONUM=?";

        cursor = db.rawQuery(select, new String[] { String.valueOf(client), String.valueOf(number)});
        if (cursor != null &&
            cursor.getCount() > 0) {
            cursor.moveToFirst();
            orderHeader = new ServiceHistoryEntry(client,
                                          number,
                                          !cursor.isNull(0) ? cursor.getLong(0) : 0,
                                          cursor.getInt(1),
                                          cursor.getInt(2),
                                          !cursor.isNull(3) ? cursor.getString(3) : null,
                                          !cursor.isNull(4) ? cursor.getInt(4) : 0,
                                          !cursor.isNull(5) ? cursor.getString(5) : null,
                                          !cursor.isNull(6) ? cursor.getString(6) : null,
                                          !cursor.isNull(7) ? cursor.getString(7) : null,
                                          !cursor.isNull(8) ? cursor.getString(8) : null,
                                          !cursor.isNull(9) ? cursor.getString(9) : null,
                                          cursor.getInt(10),
                                          !cursor.isNull(11) ? cursor.getInt(11) : 0,
                                          !cursor.isNull(12) ? cursor.getLong(12) : 0,
                                          !cursor.isNull(13) ? cursor.getString(13) : null);
        }
        if (cursor != null) {
            cursor.close();
        }

        return orderHeader;
    }

}
