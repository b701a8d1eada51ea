/*
 * Reads and writes pending-charge rows in COBROS_PENDIENTES and converts them to and from
 * PendingCollection objects. Deletes, the existence check, inserts, updates and find address a row
 * by CLIENTE and AUTONUM, and findByKey looks one up by CLIENTE, EJERCICIO, CANAL, TIPO and
 * NUMERO. countPending and listPending build their SQL step by step, adding each optional filter's
 * text and its bind argument together so that placeholders and arguments stay in the same order.
 * Across writes and reads, a zero timestamp is stored as NULL and a NULL comes back as zero, and
 * char fields are stored as one-character text and decoded from their first character, with '*'
 * when NULL. No state is kept between calls, and every method works on the database handle its
 * caller passes in.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.printer2.PendingCollection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Data access for COBROS_PENDIENTES, where a row is identified by CLIENTE plus AUTONUM. PendingCollection
 * fields map onto columns by position rather than by name: getCopies goes to REPRESENTANTE,
 * getPageCount to FACTURA, getWeight to IMPORTE, getDensity to PENDIENTE, getRatio to
 * PENDIENTE_ORIGINAL, isEnabled to DESFASADO and getDurationMillis to FECHA_MODIFICACION. insert,
 * update and the readers must keep that mapping identical.
 */
class PendingChargeDao {

    /**
     * Both keys are bound as string arguments, and only rows matching both are removed. Nothing is
     * reported when no row matches.
     */
    static void deleteByClienteAndAutonum(SQLiteDatabase db, int cliente, int autonum) {
        db.delete("COBROS_PENDIENTES", "CLIENTE=? AND AUTONUM=?", new String[]{String.valueOf(cliente), String.valueOf(autonum)});
    }

    /**
     * A null where clause makes SQLiteDatabase.delete remove every row of the table.
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("COBROS_PENDIENTES", null, null);
    }

    /**
     * Removes every pending charge of one client, whatever its AUTONUM.
     */
    static void deleteByCliente(SQLiteDatabase db, int cliente) {
        db.delete("COBROS_PENDIENTES", "CLIENTE=?", new String[]{String.valueOf(cliente)});
    }

    static boolean exists(SQLiteDatabase db, int cliente, int autonum) {
        // COUNT(*) with no GROUP BY always yields exactly one row, so moveToFirst can be called
        // without checking the row count.
        final Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM COBROS_PENDIENTES WHERE CLIENTE=" + cliente + " AND AUTONUM=" + autonum, null);
        cursor.moveToFirst();
        boolean result = cursor.getInt(0) > 0;
        cursor.close();
        return result;
    }

    /**
     * Writes the key pair from getType and getStatus together with every other column.
     * insertOrThrow throws SQLException instead of returning -1 when the row cannot be inserted,
     * for example on a constraint violation.
     */
    static void insert(SQLiteDatabase db, PendingCollection pj) {
        final ContentValues values = new ContentValues();
        values.put("CLIENTE", pj.getType());
        values.put("AUTONUM", pj.getStatus());
        values.put("EJERCICIO", pj.getWidth());
        values.put("CANAL", pj.getHeight());
        // Appending "" turns the char into a one-character string, and the readers take it back
        // with charAt(0). getFormat and getMode are stored the same way.
        values.put("TIPO", pj.getEncoding() + "");
        values.put("NUMERO", pj.getSpeed());
        values.put("REPRESENTANTE", pj.getCopies());
        values.put("FACTURA", pj.getPageCount());
        values.put("EFECTO", pj.getQuality());

        // A null label is written as an explicit NULL, and the readers turn NULL back into null.
        if (pj.getLabel() == null) {
            values.putNull("REFERENCIA");
        } else {
            values.put("REFERENCIA", pj.getLabel());
        }

        // Zero means no date and is stored as NULL. For example, getStartTimeMillis() == 0 stores
        // NULL, and find then rebuilds startTime as 0, so the value survives a write and read
        // unchanged.
        if (pj.getStartTimeMillis() != 0) values.put("FECHA_EMISION", pj.getStartTimeMillis());
        else values.putNull("FECHA_EMISION");

        if (pj.getEndTimeMillis() != 0) values.put("FECHA_VENCIMIENTO", pj.getEndTimeMillis());
        else values.putNull("FECHA_VENCIMIENTO");

        values.put("TIPO_EFECTO", pj.getFormat() + "");
        values.put("IMPORTE", pj.getWeight());
        values.put("PENDIENTE", pj.getDensity());
        values.put("PENDIENTE_ORIGINAL", pj.getRatio());

        values.put("ESTADO", pj.getMode() + "");
        // The boolean is stored as 1 or 0. The readers treat only 1 as true, and countPending,
        // listPending and sumPendienteByRepresentante keep only rows with 0.
        values.put("DESFASADO", pj.isEnabled() ? 1 : 0);
        if (pj.getDurationMillis() != 0) values.put("FECHA_MODIFICACION", pj.getDurationMillis());
        else values.putNull("FECHA_MODIFICACION");

        db.insertOrThrow("COBROS_PENDIENTES", null, values);
    }

    /**
     * Sets ESTADO to 'C' and replaces PENDIENTE, leaving every other column untouched. listPending
     * still returns such a row while the new PENDIENTE is not 0, because its filter also accepts
     * nonzero PENDIENTE.
     */
    static void updateEstadoAndPendiente(SQLiteDatabase db, int cliente, int autonum, double pendiente) {
        final ContentValues values = new ContentValues();
        values.put("ESTADO", String.valueOf('C'));
        values.put("PENDIENTE", pendiente);
        db.update("COBROS_PENDIENTES", values, "CLIENTE=? AND AUTONUM=?", new String[]{String.valueOf(cliente), String.valueOf(autonum)});
    }

    /**
     * Changes only the flag. Setting it to true removes the row from both pending queries and from
     * the representative sum without deleting it.
     */
    static void updateDesfasado(SQLiteDatabase db, int cliente, int autonum, boolean desfasado) {
        final ContentValues values = new ContentValues();
        values.put("DESFASADO", desfasado ? 1 : 0);
        db.update("COBROS_PENDIENTES", values, "CLIENTE=? AND AUTONUM=?", new String[]{String.valueOf(cliente), String.valueOf(autonum)});
    }

    /**
     * Uses the same column mapping as insert except for CLIENTE and AUTONUM, which serve only as
     * the WHERE key, so an update can never move a row to another key. If no row matches, nothing
     * changes and no error is raised.
     */
    static void update(SQLiteDatabase db, PendingCollection pj) {
        final ContentValues values = new ContentValues();
        values.put("EJERCICIO", pj.getWidth());
        values.put("CANAL", pj.getHeight());
        values.put("TIPO", pj.getEncoding() + "");
        values.put("NUMERO", pj.getSpeed());
        values.put("REPRESENTANTE", pj.getCopies());
        values.put("FACTURA", pj.getPageCount());
        values.put("EFECTO", pj.getQuality());

        if (pj.getLabel() == null) {
            values.putNull("REFERENCIA");
        } else {
            values.put("REFERENCIA", pj.getLabel());
        }

        if (pj.getStartTimeMillis() != 0) values.put("FECHA_EMISION", pj.getStartTimeMillis());
        else values.putNull("FECHA_EMISION");

        if (pj.getEndTimeMillis() != 0) values.put("FECHA_VENCIMIENTO", pj.getEndTimeMillis());
        else values.putNull("FECHA_VENCIMIENTO");

        values.put("TIPO_EFECTO", pj.getFormat() + "");
        values.put("IMPORTE", pj.getWeight());
        values.put("PENDIENTE", pj.getDensity());
        values.put("PENDIENTE_ORIGINAL", pj.getRatio());

        values.put("ESTADO", pj.getMode() + "");
        values.put("DESFASADO", pj.isEnabled() ? 1 : 0);
        if (pj.getDurationMillis() != 0) values.put("FECHA_MODIFICACION", pj.getDurationMillis());
        else values.putNull("FECHA_MODIFICACION");

        db.update("COBROS_PENDIENTES", values, "CLIENTE=? AND AUTONUM=?", new String[]{String.valueOf(pj.getType()), String.valueOf(pj.getStatus())});
    }

    /**
     * Counts the pending charges visible to a user. Non-admin callers see only rows whose
     * REPRESENTANTE is repre. The LEFT JOIN attaches collection rows for the same document,
     * limited to the given canal.
     */
    static int countPending(SQLiteDatabase db, boolean admin, Calendar desde, Calendar hasta, int clienteFiltro, int repre, int canal) {
        List<String> args = new ArrayList<>();
        // A row is counted when ESTADO is 'N' or a joined collection amount is below PENDIENTE.
        // When no COBROS_REALIZADOS row matches, IMPORTE_COBRO is NULL, the comparison is not
        // true, and only ESTADO='N' can admit the row.
        String query = "SELECT COUNT(*) FROM COBROS_PENDIENTES CP LEFT JOIN CLIENTES CLI ON CP.CLIENTE=CLI.AUTONUM " +
                "LEFT JOIN COBROS_REALIZADOS CR ON CP.CLIENTE=CR.CLIENTE AND CP.CANAL=CR.CANAL_ERP AND CP.EJERCICIO=CR.EJERCICIO AND CP.TIPO=CR.TIPO AND CP.NUMERO=CR.NUMERO AND CR.CANAL=? " +
                "WHERE (CP.ESTADO='N' OR CR.IMPORTE_COBRO<CP.PENDIENTE) AND CP.DESFASADO=0 ";
        // The canal argument is added first because the join's placeholder comes before every
        // WHERE placeholder in the query text.
        args.add(String.valueOf(canal));
        if (!admin) {
            query += " AND CP.REPRESENTANTE=?";
            args.add(String.valueOf(repre));
        }
        // The date range is applied only when both bounds are given, and a single bound is
        // ignored. Both ends are inclusive and compared as epoch milliseconds against
        // FECHA_EMISION.
        if (desde != null) {
            if (hasta != null) {
                query += " AND CP.FECHA_EMISION>=? AND CP.FECHA_EMISION<=? ";
                args.add(Long.toString(desde.getTimeInMillis()));
                args.add(Long.toString(hasta.getTimeInMillis()));
            }
        }
        // 0 means no client filter.
        if (clienteFiltro != 0) {
            query += " AND CP.CLIENTE=? ";
            args.add(String.valueOf(clienteFiltro));
        }
        final Cursor c = db.rawQuery(query, args.toArray(new String[args.size()]));
        int result = 0;
        // The result stays 0 when the cursor is null or has no rows.
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            if (!c.isNull(0)) result = c.getInt(0);
            c.close();
        }

        return result;
    }

    /**
     * cliente and autonum are taken from the arguments, not read back from the row. Every other
     * column falls back to 0, null or '*' when NULL, mirroring how insert writes zeros and nulls.
     * Returns null when no row matches.
     */
    static PendingCollection find(SQLiteDatabase db, int cliente, int autonum) {
        PendingCollection result = null;
        final String query = "SELECT EJERCICIO, CANAL, TIPO, NUMERO, REPRESENTANTE, FACTURA, EFECTO, REFERENCIA, FECHA_EMISION, FECHA_VENCIMIENTO, TIPO_EFECTO, IMPORTE, PENDIENTE, PENDIENTE_ORIGINAL, ESTADO, DESFASADO, FECHA_MODIFICACION"
                + " FROM COBROS_PENDIENTES WHERE CLIENTE=" + cliente + " AND AUTONUM=" + autonum;
        final Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            int ejercicio = 0;
            if (!c.isNull(0)) ejercicio = c.getInt(0);
            int canal = 0;
            if (!c.isNull(1)) canal = c.getInt(1);
            char tipo = '*';
            // Only the first character of the stored text is kept, which matches the one-character
            // strings written by insert and update.
            if (!c.isNull(2)) tipo = c.getString(2).charAt(0);
            int numero = 0;
            if (!c.isNull(3)) numero = c.getInt(3);
            int rep = 0;
            if (!c.isNull(4)) rep = c.getInt(4);
            int copies = 0;
            if (!c.isNull(5)) copies = c.getInt(5);
            int efecto = 0;
            if (!c.isNull(6)) efecto = c.getInt(6);
            String label = null;
            if (!c.isNull(7)) label = c.getString(7);
            long startTime = 0;
            if (!c.isNull(8)) startTime = c.getLong(8);
            long endTime = 0;
            if (!c.isNull(9)) endTime = c.getLong(9);
            char format = '*';
            if (!c.isNull(10)) format = c.getString(10).charAt(0);
            double weight = 0;
            if (!c.isNull(11)) weight = c.getDouble(11);
            double density = 0;
            if (!c.isNull(12)) density = c.getDouble(12);
            double ratio = 0;
            if (!c.isNull(13)) ratio = c.getDouble(13);
            char estado = '*';
            if (!c.isNull(14)) estado = c.getString(14).charAt(0);
            // The flag is true only when the column is exactly 1. NULL or any other value reads as
            // false.
            boolean desfasado = !c.isNull(15) && c.getInt(15) == 1;
            long durationMillis = 0;
            if (!c.isNull(16)) durationMillis = c.getLong(16);
            // The argument order must match the PendingCollection constructor, including copies
            // coming from FACTURA and rep coming from REPRESENTANTE.
            result = new PendingCollection(cliente, autonum, ejercicio, canal, tipo, numero, rep, copies, efecto, label,
                    startTime, endTime, format, weight, density, ratio, estado, desfasado, durationMillis);
        }
        if (c != null) c.close();

        return result;
    }

    /**
     * Looks up a charge by its document key. tipo is bound as a one-character string, the same
     * form insert stores. Column 0 is selected but not read: cliente and the other key parts come
     * from the arguments. If several rows match, only the first returned row is used.
     */
    static PendingCollection findByKey(SQLiteDatabase db, int cliente, int ejercicio, int canal, char tipo, int numero) {
        PendingCollection result = null;
        final String query = "SELECT CLIENTE, AUTONUM, REPRESENTANTE, FACTURA, EFECTO, REFERENCIA, FECHA_EMISION, FECHA_VENCIMIENTO, TIPO_EFECTO, IMPORTE, PENDIENTE, PENDIENTE_ORIGINAL, ESTADO, DESFASADO, FECHA_MODIFICACION"
                + " FROM COBROS_PENDIENTES WHERE CLIENTE=? AND EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?";
        final Cursor c = db.rawQuery(query, new String[]{String.valueOf(cliente), String.valueOf(ejercicio), String.valueOf(canal), tipo + "", String.valueOf(numero)});
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            int autonum = 0;
            if (!c.isNull(1)) autonum = c.getInt(1);
            int rep = 0;
            if (!c.isNull(2)) rep = c.getInt(2);
            int copies = 0;
            if (!c.isNull(3)) copies = c.getInt(3);
            int efecto = 0;
            if (!c.isNull(4)) efecto = c.getInt(4);
            String label = null;
            if (!c.isNull(5)) label = c.getString(5);
            long startTime = 0;
            if (!c.isNull(6)) startTime = c.getLong(6);
            long endTime = 0;
            if (!c.isNull(7)) endTime = c.getLong(7);
            char format = '*';
            if (!c.isNull(8)) format = c.getString(8).charAt(0);
            double weight = 0;
            if (!c.isNull(9)) weight = c.getDouble(9);
            double density = 0;
            if (!c.isNull(10)) density = c.getDouble(10);
            double ratio = 0;
            if (!c.isNull(11)) ratio = c.getDouble(11);
            char estado = '*';
            if (!c.isNull(12)) estado = c.getString(12).charAt(0);
            boolean desfasado = !c.isNull(13) && c.getInt(13) == 1;
            long durationMillis = 0;
            if (!c.isNull(14)) durationMillis = c.getLong(14);
            result = new PendingCollection(cliente, autonum, ejercicio, canal, tipo, numero, rep, copies, efecto, label,
                    startTime, endTime, format, weight, density, ratio, estado, desfasado, durationMillis);
        }
        if (c != null) c.close();

        return result;
    }

    /**
     * Lists pending charges with the same representative, date and client filters as countPending,
     * plus an optional population filter, a chosen sort order and a row limit. Rows qualify on
     * ESTADO='N' or a nonzero PENDIENTE, with no join to COBROS_REALIZADOS, so the list and the
     * count can disagree.
     */
    static List<PendingCollection> listPending(SQLiteDatabase db, boolean admin, String filtro, String sentido, Calendar desde, Calendar hasta, int clienteFiltro, int repre, int canal, String poblacionCliente, int limite) {
        List<String> args = new ArrayList<>();
        String query = "SELECT CP.CLIENTE, CP.AUTONUM, CP.EJERCICIO, CP.CANAL, CP.TIPO, CP.NUMERO, CP.REPRESENTANTE, CP.FACTURA, CP.EFECTO, CP.REFERENCIA, CP.FECHA_EMISION, CP.FECHA_VENCIMIENTO, CP.TIPO_EFECTO, CP.IMPORTE, CP.PENDIENTE, CP.PENDIENTE_ORIGINAL, CP.ESTADO, CP.DESFASADO, CP.FECHA_MODIFICACION"
                + " FROM COBROS_PENDIENTES CP LEFT JOIN CLIENTES CLI ON CP.CLIENTE=CLI.AUTONUM" +
                " WHERE (CP.ESTADO='N' OR CP.PENDIENTE <> 0) AND CP.DESFASADO=0 ";
        if (!admin) {
            query += " AND CP.REPRESENTANTE=?";
            args.add(String.valueOf(repre));
        }
        if (desde != null) {
            if (hasta != null) {
                query += " AND CP.FECHA_EMISION>=? AND CP.FECHA_EMISION<=? ";
                args.add(Long.toString(desde.getTimeInMillis()));
                args.add(Long.toString(hasta.getTimeInMillis()));
            }
        }
        if (clienteFiltro != 0) {
            query += " AND CP.CLIENTE=? ";
            args.add(String.valueOf(clienteFiltro));
        }
        // A null or empty value skips this filter. When it is applied, a charge whose client has
        // no CLIENTES row gets NULL from the LEFT JOIN and is excluded.
        if (poblacionCliente != null && !poblacionCliente.isEmpty()) {
            query += " AND CLI.POBLACION = ? ";
            args.add(poblacionCliente);
        }

        // Sort by column
        if (filtro != null && sentido != null) {
            // Only the literals DESC or ASC ever reach the SQL text. For example, " desc " trims
            // to DESC, while "up" or "" become ASC, and filtro only chooses among fixed clauses.
            final String orden = "DESC".equalsIgnoreCase(sentido.trim()) ? "DESC" : "ASC";
            switch (filtro) {
                case "cliente":
                    query += " ORDER BY CLI.NOMBRE " + orden + ", CP.FECHA_EMISION " + orden + ", CP.EJERCICIO " + orden + ", CP.NUMERO " + orden;
                    break;
                case "poblacion":
                    // Population follows the requested direction, but the tie-breakers stay newest
                    // first whatever the direction.
                    query += " ORDER BY CLI.POBLACION " + orden + ", CP.FECHA_EMISION DESC, CP.EJERCICIO DESC, CP.NUMERO DESC ";
                    break;
                case "fecha_creacion":
                    query += " ORDER BY CP.FECHA_EMISION " + orden + ", CP.EJERCICIO " + orden + ", CP.NUMERO " + orden;
                    break;
                case "fecha_vencimiento":
                    query += " ORDER BY CP.FECHA_VENCIMIENTO " + orden + ", CP.EJERCICIO " + orden + ", CP.NUMERO " + orden;
                    break;
                case "importe":
                    // Sorting by amount has no tie-breaker, so rows with equal PENDIENTE come back
                    // in no fixed order.
                    query += " ORDER BY CP.PENDIENTE " + orden;
                    break;
                // An unknown filtro, or a missing filtro or sentido in the else branch, falls back
                // to newest emission date first.
                default:
                    query += " ORDER BY CP.FECHA_EMISION DESC, CP.EJERCICIO DESC, CP.NUMERO DESC ";
                    break;
            }
        } else {
            query += " ORDER BY CP.FECHA_EMISION DESC, CP.EJERCICIO DESC, CP.NUMERO DESC ";
        }
        // A limite of 0 or less returns all rows. The limit value is bound as the last argument
        // because LIMIT is the last placeholder.
        if (limite > 0) {
            query += " LIMIT ?";
            args.add(String.valueOf(limite));
        }

        final Cursor c = db.rawQuery(query, args.toArray(new String[args.size()]));
        final List<PendingCollection> result = new ArrayList<>();
        // The do-while is safe because the count check guarantees that moveToFirst lands on a row.
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            do {
                int cliente = 0;
                if (!c.isNull(0)) cliente = c.getInt(0);
                int autonum = 0;
                if (!c.isNull(1)) autonum = c.getInt(1);
                int ejercicio = 0;
                if (!c.isNull(2)) ejercicio = c.getInt(2);
                // Holds the CANAL column value and is passed in the canal position of the
                // constructor.
                int canalLen = 0;
                if (!c.isNull(3)) canalLen = c.getInt(3);
                char tipo = '*';
                if (!c.isNull(4)) tipo = c.getString(4).charAt(0);
                int numero = 0;
                if (!c.isNull(5)) numero = c.getInt(5);
                int rep = 0;
                if (!c.isNull(6)) rep = c.getInt(6);
                int copies = 0;
                if (!c.isNull(7)) copies = c.getInt(7);
                int efecto = 0;
                if (!c.isNull(8)) efecto = c.getInt(8);
                String label = null;
                if (!c.isNull(9)) label = c.getString(9);
                long startTime = 0;
                if (!c.isNull(10)) startTime = c.getLong(10);
                long endTime = 0;
                if (!c.isNull(11)) endTime = c.getLong(11);
                char format = '*';
                if (!c.isNull(12)) format = c.getString(12).charAt(0);
                double weight = 0;
                if (!c.isNull(13)) weight = c.getDouble(13);
                double density = 0;
                if (!c.isNull(14)) density = c.getDouble(14);
                double ratio = 0;
                if (!c.isNull(15)) ratio = c.getDouble(15);
                char estado = '*';
                if (!c.isNull(16)) estado = c.getString(16).charAt(0);
                boolean desfasado = !c.isNull(17) && c.getInt(17) == 1;
                long durationMillis = 0;
                if (!c.isNull(18)) durationMillis = c.getLong(18);

                final PendingCollection cobro = new PendingCollection(cliente, autonum, ejercicio, canalLen, tipo, numero, rep, copies, efecto, label,
                        startTime, endTime, format, weight, density, ratio, estado, desfasado, durationMillis);

                result.add(cobro);
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        return result;
    }

    /**
     * Totals PENDIENTE for one representative over rows with ESTADO 'N' that are not flagged. SUM
     * over no rows returns NULL, so the result stays 0.
     */
    static double sumPendienteByRepresentante(SQLiteDatabase db, int repre) {
        double result = 0;

        final String query = "SELECT SUM(PENDIENTE) FROM COBROS_PENDIENTES WHERE REPRESENTANTE=? AND ESTADO=? AND DESFASADO=0 ";
        final Cursor c = db.rawQuery(query, new String[]{String.valueOf(repre), "N"});
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (!c.isNull(0)) result = c.getDouble(0);
            c.close();
        }
        return result;
    }
}
