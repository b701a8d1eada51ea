/*
 * Keeps links between a period and employee codes in PERIODOS_EMPLEADOS, and reads those links
 * back joined with the employee data. A period is identified by year (EJERCICIO), channel (CANAL)
 * and number (NUMERO). delete removes every link of one period, while insert adds a single link
 * without checking for existing ones. Replacing a period's employees therefore means calling
 * delete and then insert once per employee. findEmployees returns the employees linked to a
 * period.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.Employee;

import java.util.ArrayList;
import java.util.List;

public class EmployeePeriodDao {

    static void deleteAll(SQLiteDatabase db) {

        db.delete("PERIODOS_EMPLEADOS", null, null);
    }

    static void delete(SQLiteDatabase db, int year, int channel, int autonum) {

        db.delete("PERIODOS_EMPLEADOS",
                "EJERCICIO=? AND " +
                        "CANAL=? AND " +
                        "NUMERO=?",
                new String[]{String.valueOf(year), String.valueOf(channel), String.valueOf(autonum)});
    }

    static void insert(SQLiteDatabase db, int year, int channel, int autonum, int employee) {

        ContentValues values = new ContentValues();
        values.put("EJERCICIO", year);
        values.put("CANAL", channel);
        values.put("NUMERO", autonum);
        values.put("EMPLEADO", employee);

        db.insertOrThrow("PERIODOS_EMPLEADOS", null, values);
    }


    static List<Employee> findEmployees(SQLiteDatabase db, int year, int channel, int autonum) {

        // The inner join leaves out links whose employee code has no row in EMPLEADOS. A code
        // linked twice to the same period comes back twice.
        String whereClause = "SELECT P.EMPLEADO, E.NOMBRE, E.ALIAS, E.PRECIO_HORA, E.SECCION, E.CODIGOPIN, E.ARTICULO_MO " +
                "FROM PERIODOS_EMPLEADOS P JOIN EMPLEADOS E ON P.EMPLEADO=E.CODIGO " +
                "WHERE P.EJERCICIO = ? AND P.CANAL = ? AND P.NUMERO = ?";
        String[] whereArgs = {String.valueOf(year), String.valueOf(channel), String.valueOf(autonum)};

        List<Employee> items = new ArrayList<>();

        Cursor cursor = db.rawQuery(whereClause, whereArgs);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    // Starts at 1 because column 0, the employee code, is read directly. Each
                    // later column is read by advancing this counter, so the SELECT column order
                    // must match these reads. NULL texts become null and NULL numbers become 0.
                    int position = 1;

                    int employee = cursor.getInt(0);
                    String name = (cursor.isNull(position)) ? null : cursor.getString(position);
                    position++; // 2
                    String spec = (cursor.isNull(position)) ? null : cursor.getString(position);
                    position++; // 3
                    float price = (cursor.isNull(position)) ? 0 : cursor.getFloat(position);
                    position++; // 4
                    int type = (cursor.isNull(position)) ? 0 : cursor.getInt(position);
                    position++; // 5
                    String description = (cursor.isNull(position)) ? null : cursor.getString(position);
                    position++; // 6
                    int article = (cursor.isNull(position)) ? 0 : cursor.getInt(position);

                    Employee item = new Employee(employee, name, spec, price, type, description, article);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }
}
