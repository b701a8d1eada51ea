/*
 * Reads and writes the work lines of a service order in SERVICIOS_TRABAJOS, keyed by AUTONUM
 * (order number) and LINEA. insert assigns the next free line number through nextLineNumber when
 * the line has none, and returns the number it used. update rewrites every non-key column. On
 * write, zero ids and times and null texts are stored as SQL NULL; the readers turn NULL back into
 * 0 or null. The two list methods share the same optional ordering; findByAutonumWithEmployees
 * also builds an employee summary for each line through WorkEmployeeDao.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.JobLine;
import app.jobs.Employee;
import es.brasalor.mobile.features.work.ui.ServiceJobAdapter.ServiceJob;

import java.util.ArrayList;
import java.util.List;

public class WorkLineDao {

    /**
     * Only the line row is removed. Employee links in SERVICIOS_TRABAJOS_EMPLEADOS are not touched
     * here; WorkEmployeeDao.deleteByKey takes the same key.
     */
    static void deleteByKey(SQLiteDatabase database, int orderNumber, int lineNumber) {
        database.delete("SERVICIOS_TRABAJOS", "AUTONUM=? AND LINEA=?", new String[] {String.valueOf(orderNumber), String.valueOf(lineNumber)});
    }

    static void deleteAll(SQLiteDatabase database) {
        database.delete("SERVICIOS_TRABAJOS", null, null);
    }

    /**
     * Returns the line number actually stored, which differs from line.getLineNumber() when that
     * was 0.
     */
    static int insert(SQLiteDatabase database, JobLine line) {

        ContentValues values = new ContentValues();
        // A line number of 0 means none is assigned yet. If the order's highest LINEA is 3, the
        // new line gets 4; an order with no lines gets 1.
        int lineNumber = line.getLineNumber() != 0 ? line.getLineNumber() : nextLineNumber(database, line.getOrderNumber());

        values.put("AUTONUM", line.getOrderNumber());
        values.put("LINEA", lineNumber);

        // A task id of 0 is stored as NULL in EMPLEADO, and the readers turn NULL back into 0.
        if (line.getTaskId() != 0)
            values.put("EMPLEADO", line.getTaskId());
        else
            values.putNull("EMPLEADO");

        // HORA_INICIO is written even when it is 0, unlike HORA_FIN, which becomes NULL for 0.
        values.put("HORA_INICIO", line.getStartMillis());

        if (line.getEndMillis() != 0)
            values.put("HORA_FIN", line.getEndMillis());
        else
            values.putNull("HORA_FIN");

        if (line.getDuration() != 0)
            values.put("HORAS_REALES", line.getDuration());
        else
            values.putNull("HORAS_REALES");

        if (line.getRefId() != 0)
            values.put("ARTICULO_MO", line.getRefId());
        else
            values.putNull("ARTICULO_MO");

        if (line.getNote() != null)
            values.put("DESCRIPCION_MO", line.getNote());
        else
            values.putNull("DESCRIPCION_MO");

        values.put("HORAS", line.getQuantity());
        values.put("PRECIO", line.getUnitPrice());
        values.put("DTO", line.getDiscountPercent());
        values.put("TOTAL", line.getTotal());

        if (line.getDescription() != null)
            values.put("TRABAJO_REALIZADO", line.getDescription());
        else
            values.putNull("TRABAJO_REALIZADO");

        // ContentValues stores the boolean as 1 or 0, and the readers treat only 1 as finished.
        values.put("FINALIZADO", line.isTimeFixed());

        // insertOrThrow throws on failure, so no line number is returned for a row that was not
        // stored.
        database.insertOrThrow("SERVICIOS_TRABAJOS", null, values);
        return lineNumber;
    }

    /**
     * Same column mapping as insert, so a change to one must be made in both. The key columns are
     * not written and the row is found by the line's own AUTONUM and LINEA; if none matches,
     * nothing changes.
     */
    static void update(SQLiteDatabase database, JobLine line) {

        ContentValues values = new ContentValues();

        if (line.getTaskId() != 0)
            values.put("EMPLEADO", line.getTaskId());
        else
            values.putNull("EMPLEADO");

        values.put("HORA_INICIO", line.getStartMillis());

        if (line.getEndMillis() != 0)
            values.put("HORA_FIN", line.getEndMillis());
        else
            values.putNull("HORA_FIN");

        if (line.getDuration() != 0)
            values.put("HORAS_REALES", line.getDuration());
        else
            values.putNull("HORAS_REALES");

        if (line.getRefId() != 0)
            values.put("ARTICULO_MO", line.getRefId());
        else
            values.putNull("ARTICULO_MO");

        if (line.getNote() != null)
            values.put("DESCRIPCION_MO", line.getNote());
        else
            values.putNull("DESCRIPCION_MO");

        values.put("HORAS", line.getQuantity());
        values.put("PRECIO", line.getUnitPrice());
        values.put("DTO", line.getDiscountPercent());
        values.put("TOTAL", line.getTotal());

        if (line.getDescription() != null)
            values.put("TRABAJO_REALIZADO", line.getDescription());
        else
            values.putNull("TRABAJO_REALIZADO");

        values.put("FINALIZADO", line.isTimeFixed());

        database.update("SERVICIOS_TRABAJOS", values, "AUTONUM=? AND LINEA=?",
                new String[] {String.valueOf(line.getOrderNumber()), String.valueOf(line.getLineNumber())});
    }

    /**
     * MAX over no rows still yields one row holding NULL, which getInt reads as 0, so an empty
     * order returns 1.
     */
    static int nextLineNumber(SQLiteDatabase database, int orderNumber) {

        int lineNumber = 0;
        Cursor cursor = database.rawQuery("SELECT MAX(LINEA) FROM SERVICIOS_TRABAJOS WHERE AUTONUM=?", new String[] {String.valueOf(orderNumber)});

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            lineNumber = cursor.getInt(0);
            cursor.close();
        }

        // The pre-increment returns the maximum plus one, e.g. max 5 gives 6.
        return ++lineNumber;
    }

    /**
     * Ordering is added only when both orderField and orderType are given, and orderType is
     * appended verbatim after the column. With no ORDER BY, SQLite returns the rows in no
     * guaranteed order.
     */
    static List<JobLine> findByAutonumOrdered(SQLiteDatabase database, int orderNumber, String orderField, String orderType) {

        String query = "SELECT AUTONUM, LINEA, EMPLEADO, HORA_INICIO, HORA_FIN, HORAS_REALES, ARTICULO_MO, DESCRIPCION_MO, " +
                "HORAS, PRECIO, DTO, TOTAL, TRABAJO_REALIZADO, FINALIZADO FROM SERVICIOS_TRABAJOS WHERE AUTONUM=? ";

        if (orderField != null && orderType != null) {

            query += "ORDER BY ";

            // Only "fecha" sorts by start time; any other field sorts by the finished flag
            switch (orderField) {

                case "fecha":
                    query += "HORA_INICIO " + orderType;
                    break;
                case "finalizado":
                default:
                    query += "FINALIZADO " + orderType;
                    break;
            }
        }

        Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(orderNumber)});
        List<JobLine> lines = new ArrayList<>();

        if (cursor != null) {

            cursor.moveToFirst();

            if (cursor.getCount() != 0) {

                do {

                    int autonum = cursor.getInt(0);
                    int lineNumber = cursor.getInt(1);
                    // NULL ids and times read as 0, matching how insert and update store 0 as
                    // NULL.
                    int employeeId = cursor.isNull(2) ? 0 : cursor.getInt(2);
                    long start = cursor.isNull(3) ? 0 : cursor.getLong(3);
                    long end = cursor.isNull(4) ? 0 : cursor.getLong(4);
                    // Indexes follow the SELECT list, which has HORAS_REALES at 5, so ARTICULO_MO
                    // is read at 6.
                    int refId = cursor.isNull(6) ? 0 : cursor.getInt(6);
                    String note = cursor.isNull(7) ? null : cursor.getString(7);
                    float quantity = cursor.isNull(8) ? 0 : cursor.getFloat(8);
                    float unitPrice = cursor.isNull(9) ? 0 : cursor.getFloat(9);
                    float dto = cursor.isNull(10) ? 0 : cursor.getFloat(10);
                    float total = cursor.isNull(11) ? 0 : cursor.getFloat(11);
                    String description = cursor.isNull(12) ? null : cursor.getString(12);
                    // FINALIZADO counts as finished only when it is exactly 1.
                    boolean finished = cursor.getInt(13) == 1;

                    lines.add(new JobLine(autonum, lineNumber, employeeId, start, end, refId, note, quantity, unitPrice, dto, total,
                            description, finished));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return lines;
    }

    /**
     * Unlike findByAutonumOrdered, this SELECT has no HORAS_REALES column, so every index from
     * ARTICULO_MO on is one lower. Each row also gets an employee summary for display.
     */
    static List<ServiceJob> findByAutonumWithEmployees(SQLiteDatabase database, int orderNumber, String orderField, String orderType) {

        String query = "SELECT AUTONUM, LINEA, EMPLEADO, HORA_INICIO, HORA_FIN, ARTICULO_MO, DESCRIPCION_MO, HORAS, PRECIO, DTO, TOTAL, " +
                "TRABAJO_REALIZADO, FINALIZADO FROM SERVICIOS_TRABAJOS WHERE AUTONUM=? ";

        if (orderField != null && orderType != null) {

            query += "ORDER BY ";

            // Only "fecha" sorts by start time; any other field sorts by the finished flag
            switch (orderField) {

                case "fecha":
                    query += "HORA_INICIO " + orderType;
                    break;
                case "finalizado":
                default:
                    query += "FINALIZADO " + orderType;
                    break;
            }
        }

        Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(orderNumber)});
        List<ServiceJob> lines = new ArrayList<>();

        if (cursor != null) {

            cursor.moveToFirst();

            if (cursor.getCount() != 0) {

                do {

                    int autonum = cursor.getInt(0);
                    int lineNumber = cursor.getInt(1);
                    int employeeId = cursor.isNull(2) ? 0 : cursor.getInt(2);
                    long start = cursor.isNull(3) ? 0 : cursor.getLong(3);
                    long end = cursor.isNull(4) ? 0 : cursor.getLong(4);
                    // ARTICULO_MO sits at 5 here because HORAS_REALES is not selected.
                    int refId = cursor.isNull(5) ? 0 : cursor.getInt(5);
                    String note = cursor.isNull(6) ? null : cursor.getString(6);
                    float quantity = cursor.isNull(7) ? 0 : cursor.getFloat(7);
                    float unitPrice = cursor.isNull(8) ? 0 : cursor.getFloat(8);
                    float dto = cursor.isNull(9) ? 0 : cursor.getFloat(9);
                    float total = cursor.isNull(10) ? 0 : cursor.getFloat(10);
                    String description = cursor.isNull(11) ? null : cursor.getString(11);
                    boolean finished = cursor.getInt(12) == 1;

                    String employeeInfo;
                    // Runs one extra query per line while the outer cursor is still open.
                    // orderNumber equals this row's AUTONUM because of the WHERE filter.
                    List<Employee> steps = WorkEmployeeDao.findByLine(database, orderNumber, lineNumber);

                    // Lists at most five employees, one per line, marking any that were left out
                    if (steps.size() > 1) {
                        // With 7 employees, count is 5: the five names are joined by newlines and
                        // "\n[...]" follows the fifth. With 3 employees, the three names appear
                        // with no marker.
                        int count = steps.size() < 5 ? steps.size() : 5;
                        StringBuilder subBuilder = new StringBuilder();

                        for (int i = 0; i < count; i++) {

                            subBuilder.append(steps.get(i).getEvent_name());

                            if (i < count-1)
                                subBuilder.append("\n");
                            else if (count < steps.size())
                                subBuilder.append("\n[...]");
                        }

                        employeeInfo = subBuilder.toString();
                    } else if (steps.size() == 1)
                        employeeInfo = steps.get(0).getEvent_name();
                    else
                        employeeInfo = null;

                    lines.add(new ServiceJob(autonum, lineNumber, employeeId, start, end, refId, note, quantity, unitPrice, dto, total,
                            description, finished, employeeInfo));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return lines;
    }

    static int countByAutonum(SQLiteDatabase database, int orderNumber) {

        int count = 0;
        // COUNT always returns one row, so an order with no lines returns 0.
        Cursor cursor = database.rawQuery("SELECT COUNT(AUTONUM) FROM SERVICIOS_TRABAJOS WHERE AUTONUM=?", new String[] {String.valueOf(orderNumber)});

        if (cursor != null) {

            cursor.moveToFirst();

            if (cursor.getCount() != 0)
                count = cursor.getInt(0);

            cursor.close();
        }

        return count;
    }

    /**
     * Returns null when no row has this key. The column indexes are the same as in
     * findByAutonumOrdered, including ARTICULO_MO at 6.
     */
    static JobLine findByKey(SQLiteDatabase database, int orderNumber, int lineNumber) {

        Cursor cursor = database.rawQuery("SELECT AUTONUM, LINEA, EMPLEADO, HORA_INICIO, HORA_FIN, HORAS_REALES, ARTICULO_MO, DESCRIPCION_MO, " +
                        "HORAS, PRECIO, DTO, TOTAL, TRABAJO_REALIZADO, FINALIZADO FROM SERVICIOS_TRABAJOS WHERE AUTONUM=? AND LINEA=?",
                new String[] {String.valueOf(orderNumber), String.valueOf(lineNumber)});
        JobLine line = null;

        if (cursor != null) {

            cursor.moveToFirst();

            if (cursor.getCount() != 0) {

                int autonum = cursor.getInt(0);
                // The name line_ keeps this value apart from the lineNumber parameter it should
                // equal.
                int line_ = cursor.getInt(1);
                int employeeId = cursor.isNull(2) ? 0 : cursor.getInt(2);
                long start = cursor.isNull(3) ? 0 : cursor.getLong(3);
                long end = cursor.isNull(4) ? 0 : cursor.getLong(4);
                int refId = cursor.isNull(6) ? 0 : cursor.getInt(6);
                String note = cursor.isNull(7) ? null : cursor.getString(7);
                float quantity = cursor.isNull(8) ? 0 : cursor.getFloat(8);
                float unitPrice = cursor.isNull(9) ? 0 : cursor.getFloat(9);
                float dto = cursor.isNull(10) ? 0 : cursor.getFloat(10);
                float total = cursor.isNull(11) ? 0 : cursor.getFloat(11);
                String description = cursor.isNull(12) ? null : cursor.getString(12);
                boolean finished = cursor.getInt(13) == 1;

                line = new JobLine(autonum, line_, employeeId, start, end, refId, note, quantity, unitPrice, dto, total, description, finished);
            }

            cursor.close();
        }

        return line;
    }
}
