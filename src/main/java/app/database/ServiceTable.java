/*
 * Maps Service objects to rows of the SERVICIOS SQLite table and back, through static helpers that
 * all take an already open database handle. Writes in insertService and updateService follow one
 * convention: a zero numeric field or a null folder id is stored as SQL NULL. The readers
 * findService, queryServices and listByOrderId turn NULL back into 0 or null. New local keys come
 * from nextAutonum, which continues after the highest stored AUTONUM, or after a configured
 * starting number when the table is empty. setState keeps FINALIZADO and the MOVIMIENTOS rows
 * tagged "WOR_SERVICIOS" in step with ESTADO for states 0 and 1, and deleteService removes those
 * movement rows along with the service.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.Service;
import app.prefs.AppSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no state of its own; every method works on the SQLiteDatabase passed in, so transactions
 * and closing the handle are up to the caller.
 */
public class ServiceTable {

    /**
     * The service row and its movement rows go in two separate delete statements; a caller that
     * needs both to succeed or fail together must wrap the call in its own transaction.
     */
    static void deleteService(SQLiteDatabase db, int autonum) {
        // delete service
        db.delete("SERVICIOS", "AUTONUM=?", new String[] {String.valueOf(autonum)});
        // delete movimientos
        db.delete("MOVIMIENTOS", "TABLA=? AND REFERENCIA1=?", new String[]{"WOR_SERVICIOS", String.valueOf(autonum)});
    }

    /**
     * Matches every service whose ID_ORDEN equals the order key; unlike deleteService it issues no
     * delete on MOVIMIENTOS.
     */
    static void deleteByOrderId(SQLiteDatabase db, int orderAutonum) {
        // delete all services linked to the order
        db.delete("SERVICIOS", "ID_ORDEN=" + orderAutonum, null);
    }

    /**
     * Empties SERVICIOS with no WHERE clause and leaves MOVIMIENTOS as it is.
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("SERVICIOS", null, null);
    }

    /**
     * Returns the key actually written, so a caller that passed a Service with AUTONUM 0 learns
     * the generated one; for example, with a stored maximum of 57 the row is inserted as 58 and 58
     * is returned.
     */
    static int insertService(SQLiteDatabase db, Context ctx, Service service) {
        ContentValues values = new ContentValues();
        int _autonum;
        // A zero AUTONUM means no key has been chosen yet; any other value is inserted unchanged.
        if (service.getAutonum() == 0) {
            _autonum = ServiceTable.nextAutonum(db, ctx);
        } else {
            _autonum = service.getAutonum();
        }
        values.put("AUTONUM", _autonum);
        values.put("CANAL", service.getCanal());
        // A zero creation time is replaced by the current time in epoch milliseconds, so a freshly
        // built Service gets a timestamp on insert.
        if (service.getFechaCreacion() != 0) {
            values.put("FECHA_CREACION", service.getFechaCreacion());
        } else {
            values.put("FECHA_CREACION", Calendar.getInstance().getTimeInMillis());
        }
        // Zero foreign keys are stored as NULL, and the readers map NULL back to 0, so a Service
        // round-trips with the same values.
        if (service.getIdOrden() != 0) {
            values.put("ID_ORDEN", service.getIdOrden());
        } else {
            values.putNull("ID_ORDEN");
        }
        // CLIENTE, like CANAL, is written as is even when it is zero, unlike the nullable columns
        // around it.
        values.put("CLIENTE", service.getCliente());
        if (service.getDomicilio() != 0) {
            values.put("DOMICILIO", service.getDomicilio());
        } else {
            values.putNull("DOMICILIO");
        }
        if (service.getCentroCoste() != 0) {
            values.put("CENTRO_COSTE", service.getCentroCoste());
        } else {
            values.putNull("CENTRO_COSTE");
        }
        if (service.getContratoMant() != 0) {
            values.put("CONTRATO_MANT", service.getContratoMant());
        } else {
            values.putNull("CONTRATO_MANT");
        }
        // Booleans are stored as 1 or 0; the readers treat only 1 as true.
        values.put("REVISION", (service.isRevision() ? 1 : 0));
        values.put("GARANTIA", (service.isGarantia() ? 1 : 0));
        if (service.getEmpleado() != 0) {
            values.put("EMPLEADO", service.getEmpleado());
        } else {
            values.putNull("EMPLEADO");
        }
        if (service.getSeccion() != 0) {
            values.put("SECCION", service.getSeccion());
        } else {
            values.putNull("SECCION");
        }
        // A float of exactly 0.0 hours is stored as NULL too and reads back as 0.
        if (service.getHorasReales() != 0) {
            values.put("HORAS_REALES", service.getHorasReales());
        } else {
            values.putNull("HORAS_REALES");
        }
        values.put("FINALIZADO", service.isFinalizado() ? 1 : 0);
        values.put("ESTADO", service.getEstado());
        if (service.getServerAutonum() != 0) {
            values.put("SERVER_AUTONUM", service.getServerAutonum());
        } else {
            values.putNull("SERVER_AUTONUM");
        }
        if (service.getPeriodoEjercicio() != 0) {
            values.put("PERIODO_EJERCICIO", service.getPeriodoEjercicio());
        } else {
            values.putNull("PERIODO_EJERCICIO");
        }
        if (service.getPeriodoNumero() != 0) {
            values.put("PERIODO_NUMERO", service.getPeriodoNumero());
        } else {
            values.putNull("PERIODO_NUMERO");
        }
        // DRIVE_FOLDER_ID is the only text column here; null maps to NULL, while an empty string
        // is stored as is.
        if (service.getDriveFolderId() != null) {
            values.put("DRIVE_FOLDER_ID", service.getDriveFolderId());
        } else {
            values.putNull("DRIVE_FOLDER_ID");
        }
        // insertOrThrow raises an SQLException when the row is rejected, instead of returning -1,
        // so a failed insert never reaches the return statement.
        db.insertOrThrow("SERVICIOS", null, values);
        return _autonum;
    }

    /**
     * Compares the number of services on the order with the number marked FINALIZADO=1. With 3
     * services of which 3 are finished the result is true; with 3 and 2 it is false. An order with
     * no services gives 0 == 0 and so returns true.
     */
    public static boolean isAllFinalized(SQLiteDatabase db, int orderAutonum) {
        int servicesCount = countByOrderId(db, orderAutonum);
        boolean result = false;
        String sql = "SELECT COUNT(AUTONUM) " +
                "FROM SERVICIOS " +
                "WHERE ID_ORDEN=? AND FINALIZADO=1 ";
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(orderAutonum)});
        int servicesCountWithFinalized = 0;
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            servicesCountWithFinalized = cursor.getInt(0);
            cursor.close();
            result = false;
        }
        // Equality of the two counts alone decides the result.
        if (servicesCount == servicesCountWithFinalized) {
            result = true;
        }
        return result;
    }

    /**
     * Writes the same columns, with the same zero-to-NULL rules, as insertService but never
     * AUTONUM, which only selects the row. A zero creation time overwrites the stored date with
     * the current time. If no row has that key, nothing changes and no error is raised. New
     * columns must be added here and in insertService alike.
     */
    static void updateService(SQLiteDatabase db, Service service) {
        ContentValues values = new ContentValues();
        values.put("CANAL", service.getCanal());
        if (service.getFechaCreacion() != 0) {
            values.put("FECHA_CREACION", service.getFechaCreacion());
        } else {
            values.put("FECHA_CREACION", Calendar.getInstance().getTimeInMillis());
        }
        if (service.getIdOrden() != 0) {
            values.put("ID_ORDEN", service.getIdOrden());
        } else {
            values.putNull("ID_ORDEN");
        }
        values.put("CLIENTE", service.getCliente());
        if (service.getDomicilio() != 0) {
            values.put("DOMICILIO", service.getDomicilio());
        } else {
            values.putNull("DOMICILIO");
        }
        if (service.getCentroCoste() != 0) {
            values.put("CENTRO_COSTE", service.getCentroCoste());
        } else {
            values.putNull("CENTRO_COSTE");
        }
        if (service.getContratoMant() != 0) {
            values.put("CONTRATO_MANT", service.getContratoMant());
        } else {
            values.putNull("CONTRATO_MANT");
        }
        values.put("REVISION", (service.isRevision() ? 1 : 0));
        values.put("GARANTIA", (service.isGarantia() ? 1 : 0));
        if (service.getEmpleado() != 0) {
            values.put("EMPLEADO", service.getEmpleado());
        } else {
            values.putNull("EMPLEADO");
        }
        if (service.getSeccion() != 0) {
            values.put("SECCION", service.getSeccion());
        } else {
            values.putNull("SECCION");
        }
        if (service.getHorasReales() != 0) {
            values.put("HORAS_REALES", service.getHorasReales());
        } else {
            values.putNull("HORAS_REALES");
        }
        values.put("FINALIZADO", service.isFinalizado() ? 1 : 0);
        values.put("ESTADO", service.getEstado());
        if (service.getServerAutonum() != 0) {
            values.put("SERVER_AUTONUM", service.getServerAutonum());
        } else {
            values.putNull("SERVER_AUTONUM");
        }
        if (service.getPeriodoEjercicio() != 0) {
            values.put("PERIODO_EJERCICIO", service.getPeriodoEjercicio());
        } else {
            values.putNull("PERIODO_EJERCICIO");
        }
        if (service.getPeriodoNumero() != 0) {
            values.put("PERIODO_NUMERO", service.getPeriodoNumero());
        } else {
            values.putNull("PERIODO_NUMERO");
        }
        if (service.getDriveFolderId() != null) {
            values.put("DRIVE_FOLDER_ID", service.getDriveFolderId());
        } else {
            values.putNull("DRIVE_FOLDER_ID");
        }
        db.update("SERVICIOS", values, "AUTONUM=?", new String[] {String.valueOf(service.getAutonum())});
    }

    /**
     * Sets the same cost center on every service of the order in one statement; passing 0 clears
     * it to NULL.
     */
    static void updateCostCenterByOrderId(SQLiteDatabase db, int orderAutonum, int costCenterAutonum) {
        ContentValues values = new ContentValues();
        if (costCenterAutonum != 0) {
            values.put("CENTRO_COSTE", costCenterAutonum);
        } else {
            values.putNull("CENTRO_COSTE");
        }
        db.update("SERVICIOS", values, "ID_ORDEN=?", new String[] {String.valueOf(orderAutonum)});
    }

    /**
     * SQLite returns a single row from MAX even on an empty table, holding NULL, which getInt
     * reads as 0 here; so 0 means no services are stored.
     */
    static int getMaxAutonum(SQLiteDatabase db) {
        String sql = "SELECT MAX(AUTONUM) FROM SERVICIOS";
        int result = 0;

        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }

    /**
     * The configured starting number is used only while the table is empty. For example, with an
     * empty table and a configured service number of 1000 the result is 1001. With a stored
     * maximum of 1005 it is 1006, and the setting is ignored even if it is larger than the
     * maximum.
     */
    static int nextAutonum(SQLiteDatabase db, Context ctx) {
        AppSettings appSettings = AppSettings.getInstance(ctx);
        // Last max autonum
        int max = getMaxAutonum(db);
        // start from the configured service number when the table is empty
        if (max == 0) {
            max = appSettings.getServiceNumber();
        }
        return max + 1;
    }

    /**
     * COUNT always yields one row, so the result is the number of services on the order, or 0 when
     * there are none.
     */
    static int countByOrderId(SQLiteDatabase db, int orderAutonum) {
        String sql = "SELECT COUNT(AUTONUM) " +
                "FROM SERVICIOS " +
                "WHERE ID_ORDEN=? ";
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(orderAutonum)});
        int result = 0;
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }

    /**
     * Counts services whose FECHA_CREACION is strictly greater than the given epoch milliseconds;
     * a row created at exactly that instant is not counted.
     */
    static int countCreatedAfter(SQLiteDatabase db, long fecha, int lastKnownAlbaranNumber) {
        String sql = "SELECT COUNT(*) FROM SERVICIOS WHERE FECHA_CREACION>" + fecha;
        int result = 0;

        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }

    /**
     * Returns 0 both when no row has the key and when ESTADO is NULL, so a caller cannot tell
     * those cases apart from a stored state of 0.
     */
    static int getState(SQLiteDatabase db, int autonum) {
        String sql = "SELECT ESTADO FROM SERVICIOS WHERE AUTONUM=?";
        int result = 0;
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(autonum)});
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null when no row has the key. Column positions 0 to 17 follow the SELECT list, and
     * AUTONUM is not selected because the argument already supplies it.
     */
    static Service findService(SQLiteDatabase db, int autonum) {
        String sql = "SELECT CANAL, FECHA_CREACION, ID_ORDEN, " +
                "CLIENTE, DOMICILIO, CENTRO_COSTE, CONTRATO_MANT, REVISION, GARANTIA, EMPLEADO, SECCION, HORAS_REALES, FINALIZADO, " +
                "ESTADO, SERVER_AUTONUM, PERIODO_EJERCICIO, PERIODO_NUMERO, DRIVE_FOLDER_ID " +
                "FROM SERVICIOS " +
                "WHERE AUTONUM = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(autonum)});
        Service result = null;
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            int canal = (cursor.isNull(0)) ? 0 : cursor.getInt(0);
            long fechaCreacion = (cursor.isNull(1)) ? 0 : cursor.getLong(1);
            int idOrden = (cursor.isNull(2)) ? 0 : cursor.getInt(2);
            int cliente = (cursor.isNull(3)) ? 0 : cursor.getInt(3);
            int domicilio = (cursor.isNull(4)) ? 0 : cursor.getInt(4);
            int centroCoste = (cursor.isNull(5)) ? 0 : cursor.getInt(5);
            int contratoMant = (cursor.isNull(6)) ? 0 : cursor.getInt(6);
            // REVISION, GARANTIA and FINALIZADO are read without an isNull check; NULL or any
            // value other than 1 yields false.
            boolean revision = (cursor.getInt(7) == 1) ? true : false;
            boolean garantia = (cursor.getInt(8) == 1) ? true : false;
            int empleado = (cursor.isNull(9)) ? 0 : cursor.getInt(9);
            int seccion = (cursor.isNull(10)) ? 0 : cursor.getInt(10);
            float horasReales = (cursor.isNull(11)) ? 0 : cursor.getFloat(11);
            boolean finalizado = (cursor.getInt(12) == 1) ? true : false;
            int estado = (cursor.isNull(13)) ? 0 : cursor.getInt(13);
            int serverAutonum = (cursor.isNull(14)) ? 0 : cursor.getInt(14);
            int periodoEjercicio = (cursor.isNull(15)) ? 0 : cursor.getInt(15);
            int periodoNumero = (cursor.isNull(16)) ? 0 : cursor.getInt(16);
            // A NULL folder id stays null rather than becoming a default value.
            String driveFolderId = (cursor.isNull(17)) ? null : cursor.getString(17);

            result = new Service(
                    autonum, canal, fechaCreacion, idOrden, cliente, domicilio,
                    centroCoste, contratoMant, revision, garantia, empleado,
                    seccion, horasReales, finalizado, estado, serverAutonum,
                    periodoEjercicio, periodoNumero, driveFolderId);
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Builds the query text step by step. Only the date bounds become bound arguments; the other
     * filters choose between fixed SQL fragments, so unknown filter strings simply add nothing.
     */
    static List<Service> queryServices(SQLiteDatabase db, Calendar desde, Calendar hasta, String filtroEstado, String filtroParte, String ordenar_por, String orden_inverso) {
        String sql;
        if((filtroParte != null && !filtroParte.equals("todos")) || (desde != null && hasta != null))
            sql = "SELECT "
                    + "S.AUTONUM, S.CANAL, S.FECHA_CREACION, S.ID_ORDEN, S.CLIENTE, S.DOMICILIO, "
                    + "S.CENTRO_COSTE, S.CONTRATO_MANT, S.REVISION, S.GARANTIA, S.EMPLEADO, "
                    + "S.SECCION, S.HORAS_REALES, S.FINALIZADO, S.ESTADO, S.SERVER_AUTONUM, "
                    + "S.PERIODO_EJERCICIO, S.PERIODO_NUMERO, S.DRIVE_FOLDER_ID "
                    + "FROM SERVICIOS AS S "
                    + "LEFT JOIN SERVICIOS_PARTE ON SERVICIOS_PARTE.AUTONUM = S.AUTONUM ";
        else
            sql = "SELECT "
                    + "S.AUTONUM, S.CANAL, S.FECHA_CREACION, S.ID_ORDEN, S.CLIENTE, S.DOMICILIO, "
                    + "S.CENTRO_COSTE, S.CONTRATO_MANT, S.REVISION, S.GARANTIA, S.EMPLEADO, "
                    + "S.SECCION, S.HORAS_REALES, S.FINALIZADO, S.ESTADO, S.SERVER_AUTONUM, "
                    + "S.PERIODO_EJERCICIO, S.PERIODO_NUMERO, S.DRIVE_FOLDER_ID "
                    + "FROM SERVICIOS AS S ";
        // si no tiene orden asignada no se considera como "servicio"
        List<String> sqlArgumentos = new ArrayList<>();
        // Services with NULL or 0 in ID_ORDEN are always left out, whatever the filters.
        sql += "WHERE S.ID_ORDEN IS NOT NULL AND S.ID_ORDEN<>0 ";

        if (desde != null || hasta != null || filtroEstado != null || filtroParte != null) {
                    // The date range applies only when both bounds are given, and both ends are
                    // inclusive on the part's creation time; a single bound is ignored. For
                    // example, start 1000 and end 2000 keep parts created at 1000 through 2000.
                    if (desde != null && hasta != null) {
                        sql += "AND (SERVICIOS_PARTE.FECHA_CREACION>=? AND SERVICIOS_PARTE.FECHA_CREACION<=?) ";
                        sqlArgumentos.add(Long.toString(desde.getTimeInMillis()));
                        sqlArgumentos.add(Long.toString(hasta.getTimeInMillis()));
                    }

                    if(filtroEstado != null) {
                        // "abierto" matches ESTADO NULL, 0 or 1, and "cerrado" matches 2, 3 or 4;
                        // any other value, or a state outside these sets, adds no condition.
                        if(filtroEstado.equals("abierto")) {
                            sql += "AND (S.ESTADO IS NULL OR (S.ESTADO=0 OR S.ESTADO=1)) ";
                        } else if (filtroEstado.equals("cerrado")) {
                            sql += "AND (S.ESTADO=2 OR S.ESTADO=3 OR S.ESTADO=4) ";
                        }
                    }

                    if(filtroParte != null) {
                        if(filtroParte.equals("con")) {
                            sql += " AND SERVICIOS_PARTE.AUTONUM IS NOT NULL ";
                        } else if(filtroParte.equals("sin")) {
                            sql += " AND SERVICIOS_PARTE.AUTONUM IS NULL ";
                        }
                    }
                }

        // Sorting happens only when both parameters are given. The direction is reduced to the
        // literal DESC or ASC, so no caller text reaches the SQL; "fecha" sorts by creation time
        // and any other value sorts by AUTONUM.
        if (ordenar_por != null && orden_inverso != null) {
            // only a sort direction is appended to the query
            String direccion = "DESC".equalsIgnoreCase(orden_inverso.trim()) ? "DESC" : "ASC";
            if (ordenar_por.equals("fecha"))
                sql += "ORDER BY FECHA_CREACION " + direccion;
            else
                sql += "ORDER BY AUTONUM " + direccion;
        }

        List<Service> result = new ArrayList<Service>();
        // The argument list holds either no values or the two date bounds, matching the
        // placeholders added above.
        Cursor cursor = db.rawQuery(sql, sqlArgumentos.toArray(new String[sqlArgumentos.size()]));

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Column positions here are one higher than in findService because AUTONUM is
                // selected as column 0.
                int autonum = cursor.getInt(0);
                int canal = (cursor.isNull(1)) ? 0 : cursor.getInt(1);
                long fechaCreacion = (cursor.isNull(2)) ? 0 : cursor.getLong(2);
                int idOrden = (cursor.isNull(3)) ? 0 : cursor.getInt(3);
                int cliente = (cursor.isNull(4)) ? 0 : cursor.getInt(4);
                int domicilio = (cursor.isNull(5)) ? 0 : cursor.getInt(5);
                int centroCoste = (cursor.isNull(6)) ? 0 : cursor.getInt(6);
                int contratoMant = (cursor.isNull(7)) ? 0 : cursor.getInt(7);
                boolean revision = (cursor.getInt(8) == 1) ? true : false;
                boolean garantia = (cursor.getInt(9) == 1) ? true : false;
                int empleado = (cursor.isNull(10)) ? 0 : cursor.getInt(10);
                int seccion = (cursor.isNull(11)) ? 0 : cursor.getInt(11);
                float horasReales = (cursor.isNull(12)) ? 0 : cursor.getFloat(12);
                boolean finalizado = (cursor.getInt(13) == 1) ? true : false;
                int estado = (cursor.isNull(14)) ? 0 : cursor.getInt(14);
                int serverAutonum = (cursor.isNull(15)) ? 0 : cursor.getInt(15);
                int periodoEjercicio = (cursor.isNull(16)) ? 0 : cursor.getInt(16);
                int periodoNumero = (cursor.isNull(17)) ? 0 : cursor.getInt(17);
                String driveFolderId = (cursor.isNull(18)) ? null : cursor.getString(18);

                result.add(new Service(
                        autonum, canal, fechaCreacion, idOrden, cliente, domicilio,
                        centroCoste, contratoMant, revision, garantia, empleado,
                        seccion, horasReales, finalizado, estado, serverAutonum,
                        periodoEjercicio, periodoNumero, driveFolderId));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * The three queries differ only in the ORDER BY clause. Without both sort parameters no ORDER
     * BY is added, so SQLite is free to return the rows in any order.
     */
    static List<Service> listByOrderId(SQLiteDatabase db, int orderAutonum, String sortBy, String order) {
        String sql;
        if (sortBy != null && order != null) {
            // only a sort direction is appended to the query
            String direction = "DESC".equalsIgnoreCase(order.trim()) ? "DESC" : "ASC";
            if (sortBy.equals("fecha"))
                sql = "SELECT AUTONUM, CANAL, FECHA_CREACION, ID_ORDEN, "
                        + "CLIENTE, DOMICILIO, CENTRO_COSTE, CONTRATO_MANT, REVISION, "
                        + "GARANTIA, EMPLEADO, SECCION, HORAS_REALES, FINALIZADO, "
                        + "ESTADO, SERVER_AUTONUM, PERIODO_EJERCICIO, PERIODO_NUMERO, "
                        + "DRIVE_FOLDER_ID "
                        + "FROM SERVICIOS WHERE ID_ORDEN=? "
                        + "ORDER BY FECHA_CREACION " + direction;
            else
                sql = "SELECT AUTONUM, CANAL, FECHA_CREACION, ID_ORDEN, "
                        + "CLIENTE, DOMICILIO, CENTRO_COSTE, CONTRATO_MANT, REVISION, "
                        + "GARANTIA, EMPLEADO, SECCION, HORAS_REALES, FINALIZADO, "
                        + "ESTADO, SERVER_AUTONUM, PERIODO_EJERCICIO, PERIODO_NUMERO, "
                        + "DRIVE_FOLDER_ID "
                        + "FROM SERVICIOS WHERE ID_ORDEN=? "
                        + "ORDER BY AUTONUM " + direction;
        } else {
            sql = "SELECT AUTONUM, CANAL, FECHA_CREACION, ID_ORDEN, "
                    + "CLIENTE, DOMICILIO, CENTRO_COSTE, CONTRATO_MANT, REVISION, "
                    + "GARANTIA, EMPLEADO, SECCION, HORAS_REALES, FINALIZADO, "
                    + "ESTADO, SERVER_AUTONUM, PERIODO_EJERCICIO, PERIODO_NUMERO, "
                    + "DRIVE_FOLDER_ID "
                    + "FROM SERVICIOS WHERE ID_ORDEN=? ";
        }
        // The order key fills the single ID_ORDEN placeholder that all three query variants share.
        String[] sqlArgs = {String.valueOf(orderAutonum)};

        List<Service> result = new ArrayList<Service>();
        Cursor cursor = db.rawQuery(sql, sqlArgs);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Same column mapping as queryServices, since the SELECT list has the same order.
                int autonum = cursor.getInt(0);
                int canal = (cursor.isNull(1)) ? 0 : cursor.getInt(1);
                long fechaCreacion = (cursor.isNull(2)) ? 0 : cursor.getLong(2);
                int idOrden = (cursor.isNull(3)) ? 0 : cursor.getInt(3);
                int cliente = (cursor.isNull(4)) ? 0 : cursor.getInt(4);
                int domicilio = (cursor.isNull(5)) ? 0 : cursor.getInt(5);
                int centroCoste = (cursor.isNull(6)) ? 0 : cursor.getInt(6);
                int contratoMant = (cursor.isNull(7)) ? 0 : cursor.getInt(7);
                boolean revision = (cursor.getInt(8) == 1) ? true : false;
                boolean garantia = (cursor.getInt(9) == 1) ? true : false;
                int empleado = (cursor.isNull(10)) ? 0 : cursor.getInt(10);
                int seccion = (cursor.isNull(11)) ? 0 : cursor.getInt(11);
                float horasReales = (cursor.isNull(12)) ? 0 : cursor.getFloat(12);
                boolean finalizado = (cursor.getInt(13) == 1) ? true : false;
                int estado = (cursor.isNull(14)) ? 0 : cursor.getInt(14);
                int serverAutonum = (cursor.isNull(15)) ? 0 : cursor.getInt(15);
                int periodoEjercicio = (cursor.isNull(16)) ? 0 : cursor.getInt(16);
                int periodoNumero = (cursor.isNull(17)) ? 0 : cursor.getInt(17);
                String driveFolderId = (cursor.isNull(18)) ? null : cursor.getString(18);

                result.add(new Service(autonum, canal, fechaCreacion, idOrden, cliente, domicilio,
                        centroCoste, contratoMant, revision, garantia, empleado,
                        seccion, horasReales, finalizado, estado, serverAutonum,
                        periodoEjercicio, periodoNumero, driveFolderId));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Writes the value directly, so 0 is stored as 0 and not as the NULL that insertService and
     * updateService would write.
     */
    static void setServerAutonum(SQLiteDatabase db, int autonum, int serverAutonum) {
        ContentValues values = new ContentValues();
        values.put("SERVER_AUTONUM", serverAutonum);
        db.update("SERVICIOS", values, "AUTONUM=?",
                new String[] {String.valueOf(autonum)});
    }

    /**
     * Changes only the folder column; a null id is written as NULL.
     */
    static void setDriveFolderId(SQLiteDatabase db, int autonum, String driveFolderId) {
        ContentValues values = new ContentValues();
        values.put("DRIVE_FOLDER_ID", driveFolderId);
        db.update("SERVICIOS", values, "AUTONUM=?",
                new String[] {String.valueOf(autonum)});
    }

    /**
     * ESTADO is written first in every case. For 0 and 1 the same ContentValues gains FINALIZADO
     * and is written again, so the second update repeats ESTADO. Any other state changes ESTADO
     * only and leaves FINALIZADO and the movement rows as they are.
     */
    static void setState(SQLiteDatabase db, int serviceAutonum, int estado) {
        ContentValues service = new ContentValues();
        service.put("ESTADO", estado);
        String[] whereArgs = {String.valueOf(serviceAutonum)};
        db.update("SERVICIOS", service, "AUTONUM=?",
                whereArgs);
        switch (estado) {
            // State 0 clears FINALIZADO and deletes the movement rows that deleteService also
            // matches: tag "WOR_SERVICIOS" and the key as text.
            case 0:
                service.put("FINALIZADO", 0);
                db.update("SERVICIOS", service, "AUTONUM=?",
                        whereArgs);
                // eliminar automáticamente su movimiento de stock asociado
                db.delete("MOVIMIENTOS", "TABLA=? AND REFERENCIA1=?",
                        new String[]{"WOR_SERVICIOS", String.valueOf(serviceAutonum)});
                break;
            // State 1 sets FINALIZADO and then records one movement whose type depends on the
            // service's flags.
            case 1:
                service.put("FINALIZADO", 1);
                db.update("SERVICIOS", service, "AUTONUM=?",
                        whereArgs);
                // añadir automáticamente su movimiento de stock asociado
                String tipoMovimiento = "N";
                // The service is read again to get its flags. Revision gives "R" even when the
                // guarantee flag is also set, the guarantee flag alone gives "G", and no flags, or
                // a missing row, keep "N".
                Service ser = findService(db, serviceAutonum);
                if (ser != null && (ser.isRevision() || ser.isGarantia())) {
                    if (ser.isRevision())
                        tipoMovimiento = "R";
                    else
                        tipoMovimiento = "G";
                }
                // añadir automáticamente su movimiento de stock asociado
                MovementDao.insert(db, Calendar.getInstance(), 0,'L',
                        "WOR_SERVICIOS", Calendar.getInstance(),
                        tipoMovimiento, String.valueOf(serviceAutonum));
                break;
        }
    }

    /**
     * Goes through setState with 1, so besides the state it sets FINALIZADO and inserts the
     * movement row.
     */
    static void markFinished(SQLiteDatabase db, int serviceAutonum) {
        ServiceTable.setState(db, serviceAutonum, 1);
    }
}
