/*
 * Maps EMPLEADOS rows to Employee objects for single lookups, sorted listings and writes. insert
 * and update build identical ContentValues: insert writes them with insertOrThrow, while update
 * writes them with an update filtered by CODIGO. findByCode and findAllSorted decode the same six
 * columns with isNull checks. existsByCode answers with a COUNT query and never builds an
 * Employee.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.Employee;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes EMPLEADOS rows as Employee objects, keyed by the integer CODIGO. Zero numbers
 * and null text are stored as NULL, and NULL reads back as 0 or null, so values round-trip.
 */
public class EmployeeDao
{
    /**
     * A code with no row affects nothing and raises no error.
     */
    static void deleteByCode(SQLiteDatabase database, int code)
    {
        database.delete("EMPLEADOS", "CODIGO=?", new String[] {String.valueOf(code)});
    }

    static void deleteAll(SQLiteDatabase database)
    {
        database.delete("EMPLEADOS", null, null);
    }

    /**
     * COUNT(*) returns one row even for an absent code, so reading column 0 after moveToFirst
     * works in every case.
     */
    static boolean existsByCode(SQLiteDatabase database, int code)
    {
        boolean exists;

        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM EMPLEADOS WHERE CODIGO=?", new String[] {String.valueOf(code)});
        cursor.moveToFirst();
        exists = cursor.getInt(0)>0;
        cursor.close();

        return exists;
    }

    static void insert(SQLiteDatabase database, Employee employee)
    {
        ContentValues values;

        values = new ContentValues();

        // CODIGO is written as given, even when it is 0. Only the other columns map zero or null
        // to NULL.
        values.put("CODIGO", employee.getId());
        if (employee.getEvent_name()!=null)
            {values.put("NOMBRE", employee.getEvent_name());}
        else
            {values.putNull("NOMBRE");}
        if (employee.getDescription()!=null)
            {values.put("ALIAS", employee.getDescription());}
        else
            {values.putNull("ALIAS");}
        // For this column, 0 and NULL are interchangeable: a weight of exactly 0 is written as
        // NULL and comes back as 0.
        if (employee.getWeight()!=0)
            {values.put("PRECIO_HORA", employee.getWeight());}
        else
            {values.putNull("PRECIO_HORA");}
        if (employee.getTypeId()!=0)
            {values.put("SECCION", employee.getTypeId());}
        else
            {values.putNull("SECCION");}
        if (employee.getRemark()!=null)
            {values.put("CODIGOPIN", employee.getRemark());}
        else
            {values.putNull("CODIGOPIN");}
        if (employee.getCatalogId()!=0)
            {values.put("ARTICULO_MO", employee.getCatalogId());}
        else
            {values.putNull("ARTICULO_MO");}

        // insertOrThrow raises an SQLException when the row is rejected, instead of returning -1.
        database.insertOrThrow("EMPLEADOS", null, values);
    }

    /**
     * Builds exactly the same column mapping as insert, so any change to one mapping has to be
     * made in both. A code with no row is left unchanged and raises nothing.
     */
    static void update(SQLiteDatabase database, Employee employee)
    {
        ContentValues values;

        values = new ContentValues();

        values.put("CODIGO", employee.getId());
        if (employee.getEvent_name()!=null)
            {values.put("NOMBRE", employee.getEvent_name());}
        else
            {values.putNull("NOMBRE");}
        if (employee.getDescription()!=null)
            {values.put("ALIAS", employee.getDescription());}
        else
            {values.putNull("ALIAS");}
        if (employee.getWeight()!=0)
            {values.put("PRECIO_HORA", employee.getWeight());}
        else
            {values.putNull("PRECIO_HORA");}
        if (employee.getTypeId()!=0)
            {values.put("SECCION", employee.getTypeId());}
        else
            {values.putNull("SECCION");}
        if (employee.getRemark()!=null)
            {values.put("CODIGOPIN", employee.getRemark());}
        else
            {values.putNull("CODIGOPIN");}
        if (employee.getCatalogId()!=0)
            {values.put("ARTICULO_MO", employee.getCatalogId());}
        else
            {values.putNull("ARTICULO_MO");}

        // The filter uses the employee's own id, so CODIGO is rewritten with the value it already
        // holds.
        database.update("EMPLEADOS", values, "CODIGO=?", new String[] {String.valueOf(employee.getId())});
    }

    /**
     * Returns null when no row has the code. The argument code becomes the Employee id, since the
     * query matched on exactly that value.
     */
    static Employee findByCode(SQLiteDatabase database, int  code)
    {
        Cursor cursor;
        Employee employee;
        String name;
        String description;
        float weight;
        int typeId;
        String remark;
        int catalogId;

        employee = null;

        cursor = database.rawQuery("SELECT " +
                "NOMBRE, ALIAS, PRECIO_HORA, SECCION, CODIGOPIN, ARTICULO_MO " +
                "FROM EMPLEADOS " +
                "WHERE CODIGO=?", new String[] {String.valueOf(code)});
        if (cursor != null)
        {
            // moveToFirst runs before the count check. On an empty cursor it simply returns false,
            // and the count check then skips every read.
            cursor.moveToFirst();
            if (cursor.getCount()!=0)
            {
                if (cursor.isNull(0))
                {
                    name = null;
                }
                else
                {
                    name = cursor.getString(0);
                }

                if (cursor.isNull(1))
                {
                    description = null;
                }
                else
                {
                    description = cursor.getString(1);
                }

                if (cursor.isNull(2))
                {
                    weight = 0;
                }
                else
                {
                    weight = cursor.getFloat(2);
                }

                if (cursor.isNull(3))
                {
                    typeId = 0;
                }
                else
                {
                    typeId = cursor.getInt(3);
                }

                if (cursor.isNull(4))
                {
                    remark = null;
                }
                else
                {
                    remark = cursor.getString(4);
                }

                if (cursor.isNull(5))
                {
                    catalogId = 0;
                }
                else
                {
                    catalogId = cursor.getInt(5);
                }

                employee = new Employee(code, name, description, weight, typeId, remark, catalogId);
            }

            cursor.close();
        }

        return employee;
    }

    /**
     * If either argument is null, no ORDER BY is added and row order is left to SQLite. direction
     * is appended as given; for example, ("precio", "DESC") produces ORDER BY PRECIO_HORA DESC.
     */
    static List<Employee> findAllSorted(SQLiteDatabase database, String orderColumn, String direction)
    {
        Cursor cursor;
        String sql;
        String name;
        String description;
        float unitPrice;
        int typeId;
        String remark;
        int category;
        List<Employee> employees;
        int code;

        sql = "SELECT CODIGO, NOMBRE, ALIAS, PRECIO_HORA, SECCION, CODIGOPIN, ARTICULO_MO " +
                "FROM EMPLEADOS ";

        // Any order column other than "precio" sorts by name
        if (orderColumn!=null && direction!=null)
        {
            if (orderColumn.equals("precio"))
            {sql += "ORDER BY PRECIO_HORA " + direction;}
            else
            {sql += "ORDER BY NOMBRE " + direction;}
        }

        employees = new ArrayList<>();

        cursor = database.rawQuery(sql, null);
        if (cursor!=null)
        {
            cursor.moveToFirst();
            if (cursor.getCount()!=0)
            {
                do
                {
                    // CODIGO is read with no null check, unlike the other columns, which matches
                    // insert writing it directly.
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
                        unitPrice = 0;
                    }
                    else
                    {
                        unitPrice = cursor.getFloat(3);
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

                    // Each row becomes one Employee, and an empty table gives an empty list.
                    employees.add(new Employee(code, name, description, unitPrice, typeId, remark, category));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return employees;
    }
}
