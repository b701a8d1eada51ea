/*
 * Links employees to a work line identified by AUTONUM (the order number) and LINEA, one row per
 * employee in SERVICIOS_TRABAJOS_EMPLEADOS. insert adds one link and deleteByKey drops every link
 * of a line. findByLine joins the links with EMPLEADOS to build full Employee objects sorted by
 * name. WorkLineDao.findByAutonumWithEmployees calls findByLine once per line to build its
 * employee summary.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.Employee;

import java.util.ArrayList;
import java.util.List;

public class WorkEmployeeDao {

    static void deleteAll(SQLiteDatabase database) {
        database.delete("SERVICIOS_TRABAJOS_EMPLEADOS", null, null);
    }

    static void deleteByKey(SQLiteDatabase database, int orderNumber, int lineNumber) {
        // Removes every employee linked to the line, not a single one.
        database.delete("SERVICIOS_TRABAJOS_EMPLEADOS", "AUTONUM=? AND LINEA=?", new String[] {String.valueOf(orderNumber), String.valueOf(lineNumber)});
    }

    static void insert(SQLiteDatabase database, int orderNumber, int lineNumber, int employeeId) {

        ContentValues values = new ContentValues();
        values.put("AUTONUM", orderNumber);
        values.put("LINEA", lineNumber);
        values.put("EMPLEADO", employeeId);

        database.insertOrThrow("SERVICIOS_TRABAJOS_EMPLEADOS", null, values);
    }

    static List<Employee> findByLine(SQLiteDatabase database, int autonum, int lineNumber) {

        String[] args = new String[] {String.valueOf(autonum), String.valueOf(lineNumber)};
        List<Employee> serviceTaskEmployees = new ArrayList<>();
        // The inner join drops any link whose EMPLEADO has no matching CODIGO in EMPLEADOS, so
        // such links never appear in the list.
        Cursor cursor = database.rawQuery("SELECT S.EMPLEADO, E.NOMBRE, E.ALIAS, E.PRECIO_HORA, E.SECCION, E.CODIGOPIN, E.ARTICULO_MO " +
                "FROM SERVICIOS_TRABAJOS_EMPLEADOS S JOIN EMPLEADOS E ON S.EMPLEADO=E.CODIGO WHERE S.AUTONUM = ? AND S.LINEA = ? " +
                "ORDER BY E.NOMBRE ASC", args);

        if (cursor != null) {

            cursor.moveToFirst();

            if (cursor.getCount() != 0) {

                do {

                    int id = cursor.getInt(0);
                    // NULL columns become null for text and 0 for numbers, so callers never see a
                    // SQL NULL.
                    String name = cursor.isNull(1) ? null : cursor.getString(1);
                    String alias = cursor.isNull(2) ? null : cursor.getString(2);
                    float hourlyPrice = cursor.isNull(3) ? 0 : cursor.getFloat(3);
                    int section = cursor.isNull(4) ? 0 : cursor.getInt(4);
                    String loginCode = cursor.isNull(5) ? null : cursor.getString(5);
                    int refId = cursor.isNull(6) ? 0 : cursor.getInt(6);

                    serviceTaskEmployees.add(new Employee(id, name, alias, hourlyPrice, section, loginCode, refId));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return serviceTaskEmployees;
    }
}
