/*
 * Maintains the SERVICIOS_EMPLEADOS links between a service autonum and employee codes, and lists
 * a service's employees as Employee objects by joining EMPLEADOS. Links are added one at a time,
 * from raw ids or from a ServiceAssignment, and removed per service or all at once. The NULL
 * handling when reading employees follows the same 0-or-null mapping that EmployeeDao uses.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.ServiceAssignment;
import app.jobs.Employee;

import java.util.ArrayList;
import java.util.List;

public class ServiceEmployeeDao
{
    static void deleteAll(SQLiteDatabase database)
    {
        database.delete("SERVICIOS_EMPLEADOS", null, null);
    }

    /**
     * AUTONUM is the only filter, so every employee linked to that service is unlinked together.
     */
    static void deleteByAutonum(SQLiteDatabase database, int num)
    {
        database.delete("SERVICIOS_EMPLEADOS", "AUTONUM=?", new String[] {String.valueOf(num)});
    }

    static void insert(SQLiteDatabase database, int autonum, int employeeId)
    {
        ContentValues values;

        values = new ContentValues();

        values.put("AUTONUM", autonum);
        values.put("EMPLEADO", employeeId);

        // insertOrThrow raises an SQLException when the row is rejected, instead of returning -1.
        database.insertOrThrow("SERVICIOS_EMPLEADOS", null, values);
    }

    /**
     * Delegates to insert so that both entry points write identical rows.
     */
    static void insertRecord(SQLiteDatabase database, ServiceAssignment r)
    {
        insert(database, r.getAutonum(), r.getEmployeeId());
    }

    /**
     * The inner join drops links whose employee code has no row in EMPLEADOS. Returns an empty
     * list when the service has no linked employees.
     */
    static List<Employee> findEmployeesByService(SQLiteDatabase database, int autonum)
    {
        List<Employee> employees;
        Cursor cursor;
        int code;
        String name;
        String description;
        float weight;
        int typeId;
        String remark;
        int category;

        employees = new ArrayList<>();

        cursor = database.rawQuery("SELECT S.EMPLEADO, E.NOMBRE, E.ALIAS, E.PRECIO_HORA, E.SECCION, E.CODIGOPIN, E.ARTICULO_MO " +
                "FROM SERVICIOS_EMPLEADOS S " +
                "JOIN EMPLEADOS E ON S.EMPLEADO=E.CODIGO " +
                "WHERE S.AUTONUM = ?", new String[] {String.valueOf(autonum)});
        if (cursor != null)
        {
            cursor.moveToFirst();
            if (cursor.getCount()!=0)
            {
                do
                {
                    // The id is taken from the link table's EMPLEADO column, which the join
                    // condition makes equal to E.CODIGO.
                    code = cursor.getInt(0);
                    if (cursor.isNull(1))
                    {
                        name = null;
                    }
                    else
                    {
                        name = cursor.getString(1);
                    }

                    if (cursor.isNull(2))
                    {
                        description = null;
                    }
                    else
                    {
                        description = cursor.getString(2);
                    }

                    if (cursor.isNull(3))
                    {
                        weight = 0;
                    }
                    else
                    {
                        weight = cursor.getFloat(3);
                    }

                    if (cursor.isNull(4))
                    {
                        typeId = 0;
                    }
                    else
                    {
                        typeId = cursor.getInt(4);
                    }

                    if (cursor.isNull(5))
                    {
                        remark = null;
                    }
                    else
                    {
                        remark = cursor.getString(5);
                    }

                    if (cursor.isNull(6))
                    {
                        category = 0;
                    }
                    else
                    {
                        category = cursor.getInt(6);
                    }

                    employees.add(new Employee(code, name, description, weight, typeId, remark, category));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return employees;
    }
}
