package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.OrderAssignment;
import app.jobs.Employee;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO responsible for managing employee assignments to work orders.
 * <p>
 * Gestiona la relación entre empleados y órdenes de trabajo (tabla ORDENES_EMPLEADOS).
 * </p>
 */
public class EmployeeOrderDao {

    /**
     * Deletes all employee assignments for a specific work order.
     * <p>
     * Elimina todos los registros de empleados asignados a una orden específica.
     * </p>
     *
     * @param db       [en] Writable database // [es] Base de datos escribible
     * @param order_id [en] Work order id // [es] Identificador de la orden
     */
    static void deleteByOrder(SQLiteDatabase db, int order_id) {
        // AUTONUM holds the order id, so this removes every line of that order at once.
        db.delete("ORDENES_EMPLEADOS", "AUTONUM=?", new String[]{String.valueOf(order_id)});
    }

    /**
     * Deletes all employee-order records.
     * <p>
     * Elimina todos los registros de la tabla ORDENES_EMPLEADOS.
     * </p>
     *
     * @param db Writable database // Base de datos escribible
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("ORDENES_EMPLEADOS", null, null);
    }

    /**
     * Checks whether an assignment line exists for a specific work order.
     * <p>
     * Comprueba si existe una línea de asignación para una orden de trabajo específica.
     * </p>
     *
     * @param db       [en] Writable database // [es] Base de datos escribible
     * @param order_id [en] Work order id // [es] Identificador de la orden
     * @param step_id  [en] Line number // [es] Número de línea
     * @return true [en] if exists // [es] true si existe
     */
    static boolean exists(SQLiteDatabase db, int order_id, int step_id) {
        String query = "SELECT COUNT(*) FROM ORDENES_EMPLEADOS WHERE AUTONUM=? AND LINEA=?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(order_id), String.valueOf(step_id)});
        // COUNT(*) always returns one row, so the first value can be read directly.
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Inserts a new employee assignment. A line 0 that is already taken is
     * replaced by the next free line of the order.
     * <p>
     * Inserta un nuevo registro de asignación empleado-orden.
     * </p>
     *
     * @param db   Writable database // Base de datos escribible
     * @param step [en] OrderAssignment data // [es] Datos de la asignación
     */
    static void insert(SQLiteDatabase db, OrderAssignment step) {
        // Line 0 is the default. When the order already has a line 0, the record goes after the
        // highest existing line instead. For an order with lines 0 and 2, a new step with line 0
        // is stored as line 3. Any other line number is inserted as given.
        int line_count = (step.getReferenceId() == 0 && exists(db, step.getId(), 0))
                ? getNextLine(db, step.getId())
                : step.getReferenceId();

        ContentValues values = new ContentValues();
        values.put("AUTONUM", step.getId());
        values.put("LINEA", line_count);
        // A zero date is stored as NULL rather than as 0.
        if (step.getStartMillis() != 0) {
            values.put("FECHA", step.getStartMillis());
        } else {
            values.putNull("FECHA");
        }
        // A zero employee is stored as NULL. Such lines are still returned by getLinesByOrder but
        // are dropped by the joins in the employee queries.
        if (step.getId_value() != 0) {
            values.put("EMPLEADO", step.getId_value());
        } else {
            values.putNull("EMPLEADO");
        }
        db.insertOrThrow("ORDENES_EMPLEADOS", null, values);
    }

    /**
     * Gets the next available line number for a work order.
     * <p>
     * Obtiene el siguiente número de línea disponible para una orden.
     * </p>
     *
     * @param db       Writable database // Base de datos escribible
     * @param order_id [en] Work order id // [es] Identificador de la orden
     * @return [en] Next line number // [es] Siguiente número de línea
     */
    static int getNextLine(SQLiteDatabase db, int order_id) {
        int next_line = 0;
        // MAX is taken per order, so each order numbers its lines independently.
        String query = "SELECT MAX(LINEA) FROM ORDENES_EMPLEADOS WHERE AUTONUM=?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(order_id)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            next_line = cursor.getInt(0);
            cursor.close();
        }
        // The result is one past the highest line: with lines 0, 1 and 4 it returns 5.
        return ++next_line;
    }

    /**
     * Retrieves all employees assigned to a specific order, in line order.
     * <p>
     * Obtiene la lista de empleados asignados a una orden específica.
     * </p>
     *
     * @param db       Writable database // Base de datos escribible
     * @param order_id [en] Work order id // [es] Identificador de la orden
     * @return Lista de empleados // List of employees
     */
    static List<Employee> getEmployeesByOrder(SQLiteDatabase db, int order_id) {
        List<Employee> list = new ArrayList<>();
        // The inner join skips lines with no employee, and lines whose employee has no row in
        // EMPLEADOS. The rest come back in line order.
        String query = "SELECT E.CODIGO, E.NOMBRE, E.ALIAS, E.PRECIO_HORA, E.SECCION, E.CODIGOPIN, E.ARTICULO_MO" +
                " FROM ORDENES_EMPLEADOS OTE" +
                " JOIN EMPLEADOS E" +
                " ON OTE.EMPLEADO=E.CODIGO" +
                " WHERE OTE.AUTONUM = ?" +
                " ORDER BY OTE.LINEA ASC";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(order_id)});
        int id;
        String name;
        String alias;
        float price;
        int section;
        String code_pin;
        int artmo;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    id = cursor.getInt(0);
                    name = cursor.isNull(1) ? null : cursor.getString(1);
                    alias = cursor.isNull(2) ? null : cursor.getString(2);
                    price = cursor.isNull(3) ? 0f : cursor.getFloat(3);
                    section = cursor.isNull(4) ? 0 : cursor.getInt(4);
                    code_pin = cursor.isNull(5) ? null : cursor.getString(5);
                    artmo = cursor.isNull(6) ? 0 : cursor.getInt(6);
                    list.add(new Employee(id, name, alias, price, section, code_pin, artmo));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Retrieves employees assigned to an order with sorting options.
     * Sorts by price for "precio", otherwise by name.
     * <p>
     * Obtiene la lista de empleados asignados a una orden ordenada según el criterio indicado.
     * </p>
     *
     * @param db       Writable database // Base de datos escribible
     * @param order_id [en] Work order id // [es] Identificador de la orden
     * @param order_by [en] Field to sort by // [es] Campo de ordenación
     * @param sort     [en] Sort direction (ASC/DESC) // [es] Dirección de ordenación (ASC/DESC)
     * @return Lista ordenada de empleados // Sorted list of employees
     */
    static List<Employee> getEmployeesSorted(SQLiteDatabase db, int order_id, String order_by, String sort) {
        // The trailing space after the placeholder keeps the appended ORDER BY clause separate
        // from the WHERE condition.
        String query = "SELECT O.EMPLEADO, E.NOMBRE, " +
                "E.ALIAS, E.PRECIO_HORA, " +
                "E.SECCION, E.CODIGOPIN, " +
                "E.ARTICULO_MO FROM ORDENES_EMPLEADOS O" +
                " JOIN EMPLEADOS E ON O.EMPLEADO=E.CODIGO" +
                " WHERE O.AUTONUM=? ";

        // Without both a field and a direction, no ORDER BY is added and the row order is whatever
        // SQLite returns.
        if (order_by != null && sort != null) {
            // Only a valid direction keyword is appended to the query
            String direction = "DESC".equalsIgnoreCase(sort.trim()) ? "DESC" : "ASC";
            // Any field other than "precio" sorts by name. Only fixed column names and the two
            // direction keywords ever reach the query text.
            switch (order_by) {
                case "nombre":
                default:
                    query += "ORDER BY E.NOMBRE " + direction;
                    break;
                case "precio":
                    query += "ORDER BY E.PRECIO_HORA " + direction;
                    break;
            }
        }

        List<Employee> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(order_id)});
        int row_id;
        String name;
        String alias;
        float price;
        int section;
        String code_pin;
        int artmo;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    row_id = cursor.getInt(0);
                    name = cursor.isNull(1) ? null : cursor.getString(1);
                    alias = cursor.isNull(2) ? null : cursor.getString(2);
                    price = cursor.isNull(3) ? 0f : cursor.getFloat(3);
                    section = cursor.isNull(4) ? 0 : cursor.getInt(4);
                    code_pin = cursor.isNull(5) ? null : cursor.getString(5);
                    artmo = cursor.isNull(6) ? 0 : cursor.getInt(6);
                    list.add(new Employee(row_id, name, alias, price, section, code_pin, artmo));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }


    /**
     * Retrieves all employee assignment lines for a specific work order.
     * <p>
     * Obtiene todas las líneas de empleados asignados a una orden.
     * </p>
     *
     * @param db       Writable database // Base de datos escribible
     * @param order_id [en] Work order id // [es] Identificador de la orden
     * @return List of schedule assignments // Lista de asignaciones
     */
    static List<OrderAssignment> getLinesByOrder(SQLiteDatabase db, int order_id) {
        String[] params = new String[]{String.valueOf(order_id)};
        List<OrderAssignment> list = new ArrayList<>();
        // There is no ORDER BY here, so lines are not guaranteed to come back in line-number
        // order.
        String query = "SELECT LINEA, FECHA, EMPLEADO FROM ORDENES_EMPLEADOS WHERE AUTONUM=? ";

        Cursor cursor = db.rawQuery(query, params);
        long timestamp;
        int item_id;
        int line_count;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    line_count = cursor.getInt(0);
                    // A NULL date or employee reads back as 0, mirroring insert, which stores 0 as
                    // NULL.
                    timestamp = cursor.isNull(1) ? 0 : cursor.getLong(1);
                    item_id = cursor.isNull(2) ? 0 : cursor.getInt(2);
                    list.add(new OrderAssignment(order_id, line_count, timestamp, item_id));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
}
