/*
 * Static helpers read and write load headers in the CARGAS table, each row found by the four-part
 * key exercise, channel, type and number; deleting a header also deletes its rows in CARGAS_LINEAS
 * and CARGAS_LINEAS_DETALLES. insertCarga fills in a missing year and number before it inserts,
 * and it returns the number it used so the caller can find the row later. updateCarga and
 * markDownloaded rewrite a row found by that same key. getCarga and listCargas turn NULL columns
 * back into 0, '*' or null when they build CargoRecord objects, which mostly reverses the NULL
 * mapping the writers apply. The caller passes in the open database; no method here opens it,
 * closes it or starts a transaction.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cargo.CargoRecord;
import app.log.LogReporter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class CargaDao {

    // -- CABECERAS DE CARGAS

    static int deleteCarga(SQLiteDatabase db, int exercise, int channel, char tipo, int number) {
        // One argument array serves all three deletes; the char type becomes a one-character
        // string, as in every other key used in this class.
        String[] args = new String[]{String.valueOf(exercise), String.valueOf(channel), tipo + "", String.valueOf(number)};
        // Detail rows go first, then line rows, then the header, so no child rows are left once
        // the header is gone.
        db.delete("CARGAS_LINEAS_DETALLES", "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", args);
        db.delete("CARGAS_LINEAS", "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", args);
        // Only the CARGAS count is returned, so 0 means no header matched even if some child rows
        // were removed.
        return db.delete("CARGAS", "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?", args);
    }

    /**
     * Removes downloaded headers whose FECHA, in epoch millis, is older than tiempo days before
     * now; with tiempo 30 the cutoff is now minus 30 days. Rows with a NULL FECHA never satisfy
     * the comparison, and a tiempo of 0 or less does nothing. Line and detail rows are left in
     * place.
     */
    static void deleteOldDownloaded(SQLiteDatabase db, int tiempo) {
        if (tiempo > 0) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE,-tiempo);
            db.delete("CARGAS", "FECHA<? AND ESTADO_DESCARGADO=1",
                    new String[]{Long.toString(date.getTimeInMillis())});
        }
    }

    /**
     * Clears only the headers; CARGAS_LINEAS and CARGAS_LINEAS_DETALLES keep their rows.
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("CARGAS", null, null);
    }

    static boolean existsCarga(SQLiteDatabase db, int exercise, int channel, char tipo, int number) {
        // COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) need no empty
        // check.
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM CARGAS WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?",
                new String[]{String.valueOf(exercise), String.valueOf(channel), tipo + "", String.valueOf(number)});

        c.moveToFirst();

        boolean exists = c.getInt(0) > 0;

        c.close();

        return exists;
    }

    /**
     * Builds a full header row from the record and inserts it. A year of 0 becomes the device's
     * current year, and a sequence of 0 is replaced by nextNumero for the same exercise, channel
     * and type: if the highest stored NUMERO is 7, the new row gets 8. Fields that are 0 or '*'
     * are stored as NULL.
     */
    static int insertCarga(SQLiteDatabase db, CargoRecord record) {
        ContentValues cv = new ContentValues();

        // SI EL EJERCICIO ES 0, USAR EL EJERCICIO ACTUAL DEL DISPOSITIVO MOVIL
        int exercise = record.getYear() != 0 ? record.getYear() : Calendar.getInstance().get(Calendar.YEAR);
        // SI EL NUMERO ES 0, OBTENER UNO NUEVO
        int number;
        if (record.getSequence() != 0)
            number = record.getSequence();
        else
            number = nextNumero(db, exercise, record.getNumber(), record.getType());

        cv.put("EJERCICIO", exercise);
        // CANAL is filled from getNumber(), the same value passed as the channel to nextNumero
        // above.
        cv.put("CANAL", record.getNumber());
        // The type char is stored as a one-character string to match the string arguments in every
        // WHERE clause here.
        cv.put("TIPO", record.getType() + "");
        cv.put("NUMERO", number);
        // ORIGEN
        if (record.getSubtype() != '*')
            cv.put("ORIGEN", record.getSubtype() + "");
        else
            cv.putNull("ORIGEN");
        // REPRESENTANTE
        if (record.getCount() != 0)
            cv.put("REPRESENTANTE", record.getCount());
        else
            cv.putNull("REPRESENTANTE");

        // FECHA
        if (record.getStartDate() != null)
            cv.put("FECHA", record.getStartTimeMillis());
        else
            cv.putNull("FECHA");
        // FECHA CREACION
        if (record.getEndTimeMillis() != 0)
            cv.put("FECHA_CREACION", record.getEndTimeMillis());
        else
            cv.put("FECHA_CREACION", Calendar.getInstance().getTimeInMillis());
        // TARIFA
        if (record.getState() != 0)
            cv.put("TARIFA", record.getState());
        else
            cv.putNull("TARIFA");

        // ALMACENES ORIGEN Y DESTINO
        if (record.getOrigin() != 0)
            cv.put("ALMACEN_ORIGEN", record.getOrigin());
        else
            cv.putNull("ALMACEN_ORIGEN");
        if (record.getDestination() != 0)
            cv.put("ALMACEN_DESTINO", record.getDestination());
        else
            cv.putNull("ALMACEN_DESTINO");

        // These four measures are stored even when they are zero, unlike the optional fields above
        // that turn 0 into NULL.
        cv.put("CANTIDAD", record.getWeight());
        cv.put("BULTOS", record.getQuantity());
        cv.put("VOLUMEN", record.getLoad());
        cv.put("PESO", record.getTareWeight());

        // OBSERVACIONES
        if (record.getDescription() != null && !record.getDescription().isEmpty()) {
            // An empty description is stored as NULL, so getCarga gives back null rather than an
            // empty string.
            cv.put("OBSERVACIONES", record.getDescription());
        } else {
            cv.putNull("OBSERVACIONES");
        }

        // ESTADO is stored as given; markDownloaded later sets it to 2.
        cv.put("ESTADO", record.getLane());
        // BOOLEANS
        cv.put("ESTADO_FINALIZADO", record.isActive() ? 1 : 0);
        // Booleans are stored as 1 or 0; the readers treat only 1 as true.
        cv.put("ESTADO_DESCARGADO", record.isValidated() ? 1 : 0);

        // NUMEROS DEL SERVIDOR
        cv.put("SERVER_EJERCICIO", record.getPlatform());
        cv.put("SERVER_NUMERO", record.getSequenceCount());

        if (record.getStartHour() != 0)
            cv.put("PERIODO_EJERCICIO", record.getStartHour());
        else
            cv.putNull("PERIODO_EJERCICIO");
        if (record.getEndHour() != 0)
            cv.put("PERIODO_NUMERO", record.getEndHour());
        else
            cv.putNull("PERIODO_NUMERO");

        // insertOrThrow raises an SQLException on failure instead of returning -1, so no row id is
        // checked here.
        db.insertOrThrow("CARGAS", null, cv);
        // The returned number differs from record.getSequence() whenever that was 0, so callers
        // must use this value to address the new row.
        return number;
    }

    /**
     * Rewrites every non-key column of the row that matches the record's key, using the same NULL
     * mapping as insertCarga. Year 0 and sequence 0 are not replaced here, so the WHERE clause
     * uses them as they are. FECHA_CREACION resets to now whenever the record's end time is 0.
     */
    static void updateCarga(SQLiteDatabase db, CargoRecord record) {
        ContentValues cv = new ContentValues();

        // ORIGEN
        if (record.getSubtype() != '*')
            cv.put("ORIGEN", record.getSubtype() + "");
        else
            cv.putNull("ORIGEN");
        // REPRESENTANTE
        if (record.getCount() != 0)
            cv.put("REPRESENTANTE", record.getCount());
        else
            cv.putNull("REPRESENTANTE");

        // FECHA
        if (record.getStartTimeMillis() != 0)
            cv.put("FECHA", record.getStartTimeMillis());
        else
            cv.putNull("FECHA");
        // FECHA CREACION
        if (record.getEndTimeMillis() != 0)
            cv.put("FECHA_CREACION", record.getEndTimeMillis());
        else
            cv.put("FECHA_CREACION", Calendar.getInstance().getTimeInMillis());
        // TARIFA
        if (record.getState() != 0)
            cv.put("TARIFA", record.getState());
        else
            cv.putNull("TARIFA");

        // ALMACENES ORIGEN Y DESTINO
        if (record.getOrigin() != 0)
            cv.put("ALMACEN_ORIGEN", record.getOrigin());
        else
            cv.putNull("ALMACEN_ORIGEN");
        if (record.getDestination() != 0)
            cv.put("ALMACEN_DESTINO", record.getDestination());
        else
            cv.putNull("ALMACEN_DESTINO");

        cv.put("CANTIDAD", record.getWeight());
        cv.put("BULTOS", record.getQuantity());
        cv.put("VOLUMEN", record.getLoad());
        cv.put("PESO", record.getTareWeight());

        // OBSERVACIONES
        if (record.getDescription() != null && !record.getDescription().isEmpty()) {
            cv.put("OBSERVACIONES", record.getDescription());
        } else {
            cv.putNull("OBSERVACIONES");
        }

        cv.put("ESTADO", record.getLane());
        // BOOLEANS
        cv.put("ESTADO_FINALIZADO", record.isActive() ? 1 : 0);
        cv.put("ESTADO_DESCARGADO", record.isValidated() ? 1 : 0);

        // NUMEROS DEL SERVIDOR
        cv.put("SERVER_EJERCICIO", record.getPlatform());
        cv.put("SERVER_NUMERO", record.getSequenceCount());

        if (record.getStartHour() != 0)
            cv.put("PERIODO_EJERCICIO", record.getStartHour());
        else
            cv.putNull("PERIODO_EJERCICIO");
        if (record.getEndHour() != 0)
            cv.put("PERIODO_NUMERO", record.getEndHour());
        else
            cv.putNull("PERIODO_NUMERO");

        // When no row matches, nothing changes and nothing is reported.
        db.update("CARGAS", cv, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?",
                new String[]{String.valueOf(record.getYear()), String.valueOf(record.getNumber()), "" + record.getType(), String.valueOf(record.getSequence())});
    }

    /**
     * Stores the server-side exercise and number and sets both ESTADO and ESTADO_DESCARGADO, which
     * makes the row a candidate for deleteOldDownloaded once its FECHA is old enough.
     */
    static void markDownloaded(final SQLiteDatabase db, int year, int number, final char type, int sequence, int serverYear, int serverNumber) {
        final ContentValues values = new ContentValues();

        values.put("SERVER_EJERCICIO", serverYear);
        values.put("SERVER_NUMERO", serverNumber);
        values.put("ESTADO", 2); // SISTEMA 2 = DESCARGADO
        values.put("ESTADO_DESCARGADO", 1);

        db.update("CARGAS", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?",
                new String[]{String.valueOf(year), String.valueOf(number), type + "", String.valueOf(sequence)});
    }

    /**
     * Returns null when no header matches the key; the key values go straight into the record
     * instead of being read back from the row.
     */
    static CargoRecord getCarga(SQLiteDatabase db, int year, int channel, char tipo, int number) {
        CargoRecord record = null;

        Cursor c = db.rawQuery("SELECT " +
                "ORIGEN, REPRESENTANTE, FECHA, FECHA_CREACION, TARIFA, ALMACEN_ORIGEN, ALMACEN_DESTINO, " +
                "CANTIDAD, BULTOS, VOLUMEN, PESO, OBSERVACIONES, " +
                "ESTADO, ESTADO_FINALIZADO, ESTADO_DESCARGADO, SERVER_EJERCICIO, SERVER_NUMERO, PERIODO_EJERCICIO, PERIODO_NUMERO " +
                "FROM CARGAS WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?",
                new String[]{String.valueOf(year), String.valueOf(channel), tipo + "", String.valueOf(number)});

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            // A NULL ORIGEN maps back to '*', the marker that insertCarga stores as NULL.
            char origen = c.isNull(0) ? '*' : c.getString(0).charAt(0);
            int representante = c.isNull(1) ? 0 : c.getInt(1);
            long inicio = c.isNull(2) ? 0 : c.getLong(2);
            long fin = c.isNull(3) ? 0 : c.getLong(3);
            int tarifa = c.isNull(4) ? 0 : c.getInt(4);
            int almacen = c.isNull(5) ? 0 : c.getInt(5);
            int destino = c.isNull(6) ? 0 : c.getInt(6);
            // Indexes follow the SELECT list: index 7 is CANTIDAD, which insertCarga fills from
            // getWeight().
            double peso = c.isNull(7) ? 0.0 : c.getDouble(7);
            int bultos = c.isNull(8) ? 0 : c.getInt(8);
            float volumen = c.isNull(9) ? 0.0f : c.getFloat(9);
            float tara = c.isNull(10) ? 0.0f : c.getFloat(10);
            String observaciones = c.isNull(11) ? null : c.getString(11);
            int estado = c.isNull(12) ? 0 : c.getInt(12);
            // Any value other than 1, NULL included, reads as false.
            boolean finalizado = !c.isNull(13) && c.getInt(13) == 1; // NULL=false, 1=true
            boolean descargado = !c.isNull(14) && c.getInt(14) == 1; // NULL=false, 1=true
            int numEje = c.isNull(15) ? 0 : c.getInt(15);
            int numSer = c.isNull(16) ? 0 : c.getInt(16);
            int inicioPeriodo = c.isNull(17) ? 0 : c.getInt(17);
            int finPeriodo = c.isNull(18) ? 0 : c.getInt(18);

            // The arguments follow the constructor order, with the key values from the parameters.
            record = new CargoRecord(year, channel, tipo, number, origen, representante, inicio, fin,
                    tarifa, almacen, destino, peso, bultos, volumen, tara, observaciones, estado,
                    finalizado, descargado, numEje, numSer, inicioPeriodo, finPeriodo);
        }
        if (c != null)
            c.close();

        return record;
    }

    /**
     * Filters by type unless type is '*', and by FECHA within an inclusive range only when both
     * bounds are given. With type 'C' and both dates the query gets " WHERE TIPO=? AND FECHA>=?
     * AND FECHA<=?" and three arguments.
     */
    static List<CargoRecord> listCargas(SQLiteDatabase db, String order, String by, char type, Calendar pickInicio, Calendar pickFin) {
        List<CargoRecord> records = new ArrayList<>();

        String query = "SELECT EJERCICIO, CANAL, TIPO, NUMERO, ORIGEN, REPRESENTANTE, FECHA, FECHA_CREACION, TARIFA, ALMACEN_ORIGEN, ALMACEN_DESTINO, " +
                        "CANTIDAD, BULTOS, VOLUMEN, PESO, OBSERVACIONES, " +
                        "ESTADO, ESTADO_FINALIZADO, ESTADO_DESCARGADO, SERVER_EJERCICIO, SERVER_NUMERO, PERIODO_EJERCICIO, PERIODO_NUMERO " +
                        "FROM CARGAS";

        List<String> qargs = new ArrayList<>();
        boolean where = false;
        // WHERE is added only when at least one filter applies, so an unfiltered call lists every
        // header.
        if (type != '*' || (pickInicio != null && pickFin != null)) {
            query += " WHERE";
            if (type != '*') {
                query += " TIPO=?";
                qargs.add(type + "");
                where = true;
            }
            if (pickInicio != null && pickFin != null) {
                // The where flag adds AND only when a TIPO condition comes before it.
                query += (where ? " AND" : "") + " FECHA>=? AND FECHA<=?";
                qargs.add(Long.toString(pickInicio.getTimeInMillis()));
                qargs.add(Long.toString(pickFin.getTimeInMillis()));
            }
        }


        if (order != null && by != null) {
            // by is reduced to either ASC or DESC, so caller text never reaches the SQL; "asc" in
            // any case gives ascending, and anything else gives descending.
            if (order.equals("fecha")) {
                // SOLO SE ADMITE ASC O DESC COMO SENTIDO DE ORDENACION
                String direction = "ASC".equalsIgnoreCase(by.trim()) ? "ASC" : "DESC";
                // NUMERO, sorted in the same direction, breaks ties between equal dates.
                query += " ORDER BY FECHA " + direction + ", NUMERO " + direction;
            } else {    // si no es ordenacion por fecha recibida, mantener orden por defecto
                query += " ORDER BY FECHA DESC, NUMERO DESC ";  // DE MAS RECIENTE A MAS ANTIGUO
            }
        } else {
            query += " ORDER BY FECHA DESC, NUMERO DESC ";  // DE MAS RECIENTE A MAS ANTIGUO
        }


        // Only filter values go through placeholders; the ORDER BY text is built from fixed
        // strings.
        Cursor c = db.rawQuery(query, qargs.toArray(new String[qargs.size()]));

        if (c != null && c.getCount() > 0) {
            // The loop body runs before any end check and stops at isLast, so the getCount guard
            // above is what keeps an empty result from being read.
            for (c.moveToFirst(); ; c.moveToNext()) {
                CargoRecord record = null;

                int exercise = c.getInt(0);
                int channel = c.getInt(1);
                // TIPO and the other key columns are read without NULL checks, unlike the optional
                // columns that follow.
                char tipo = c.getString(2).charAt(0);
                int number = c.getInt(3);
                char origen = c.isNull(4) ? '*' : c.getString(4).charAt(0);
                int representante = c.isNull(5) ? 0 : c.getInt(5);
                long inicio = c.isNull(6) ? 0 : c.getLong(6);
                long fin = c.isNull(7) ? 0 : c.getLong(7);
                int tarifa = c.isNull(8) ? 0 : c.getInt(8);
                int almacen = c.isNull(9) ? 0 : c.getInt(9);
                int destino = c.isNull(10) ? 0 : c.getInt(10);
                double peso = c.isNull(11) ? 0.0 : c.getDouble(11);
                int bultos = c.isNull(12) ? 0 : c.getInt(12);
                float volumen = c.isNull(13) ? 0.0f : c.getFloat(13);
                float tara = c.isNull(14) ? 0.0f : c.getFloat(14);
                String observaciones = c.isNull(15) ? null : c.getString(15);
                int estado = c.isNull(16) ? 0 : c.getInt(16);
                boolean finalizado = !c.isNull(17) && c.getInt(17) == 1; // NULL=false, 1=true
                boolean descargado = !c.isNull(18) && c.getInt(18) == 1; // NULL=false, 1=true
                int numeroEjercicioDescargado = c.isNull(19) ? 0 : c.getInt(19);
                int numeroDescargado = c.isNull(20) ? 0 : c.getInt(20);
                int periodoEjercicio = c.isNull(21) ? 0 : c.getInt(21);
                int periodoNumero = c.isNull(22) ? 0 : c.getInt(22);

                record = new CargoRecord(exercise, channel, tipo, number, origen, representante, inicio, fin,
                        tarifa, almacen, destino, peso, bultos, volumen, tara, observaciones, estado,
                        finalizado, descargado, numeroEjercicioDescargado, numeroDescargado, periodoEjercicio, periodoNumero);

                records.add(record);

                if (c.isLast()) {
                    break;
                }
            }
        }
        if (c != null)
            c.close();

        return records;
    }

    /**
     * Returns MAX(NUMERO)+1 for the exercise, channel and type; with stored numbers 3 and 5 it
     * gives 6. It stays 0 only if the cursor is null or empty.
     */
    private static int nextNumero(SQLiteDatabase db, int exercise, int channel, char tipo) {
        int numero = 0;

        Cursor c = db.rawQuery("SELECT MAX(NUMERO) FROM CARGAS WHERE EJERCICIO=? AND CANAL=? AND TIPO=?",
                new String[]{String.valueOf(exercise), String.valueOf(channel), tipo + ""});
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            numero = c.getInt(0) + 1;
            c.close();
        }

        // Every generated number is logged under the tag DBCargas.
        LogReporter.logInfo("DBCargas", "NUEVO NUMERO: " + numero);

        return numero;
    }


    // CONSULTAS AUXILIARES

    static int countLineas(SQLiteDatabase db, int exercise, int channel, char tipo, int number) {
        // Counts the line rows of one load; it returns 0 if no cursor comes back.
        int lineas = 0;

        Cursor c = db.rawQuery("SELECT COUNT(*) FROM CARGAS_LINEAS WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?",
                new String[]{String.valueOf(exercise), String.valueOf(channel), tipo+"", String.valueOf(number)});

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (!c.isNull(0))
                lineas = c.getInt(0);
            c.close();
        }

        return lineas;
    }

    /**
     * Sums the detail quantities of one load; with details of 2 and 3 it returns 5.
     */
    static int sumCantidadDetalles(SQLiteDatabase db, int exercise, int channel, char tipo, int number) {
        int total = 0;

        Cursor c = db.rawQuery("SELECT SUM(CANTIDAD) FROM CARGAS_LINEAS_DETALLES WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?",
                new String[]{String.valueOf(exercise), String.valueOf(channel), tipo+"", String.valueOf(number)});

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // SUM over no rows yields NULL, which this check turns into a total of 0.
            if (!c.isNull(0))
                total = c.getInt(0);
            c.close();
        }

        return total;
    }
}
