package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.ExpenseType;

import java.util.ArrayList;
import java.util.List;

/** Tabla de datos sobre tipos de gasto. <br>
 * Clase que mantiene y gestiona el acceso de lectura y escritura de los
 * datos de la tabla de tipos de gasto. */
class ExpenseTypeTable {

    /** Borra un tipo de gasto de la base de datos.<br>
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param code C&oacute;digo del gasto.*/
    static void deleteByCode(SQLiteDatabase database, String code)
    {
        // Deleting a code that has no row changes nothing and raises no error.
        database.delete("GASTOS_TIPOS", "CODIGO=?", new String[] {code});
    }

    /** Borra todos los tipos de gasto de la base de datos.<br>
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.*/
    static void deleteAll(SQLiteDatabase database)
    {
        database.delete("GASTOS_TIPOS", null, null);
    }

    /** Determina si existe un tipo de gasto en la base de datos.<br>
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param code C&oacute;digo del gasto.
     * @return Cierto si existe el gasto, falso en otro caso.
     */
    static boolean exists(SQLiteDatabase database, String code)
    {
        // COUNT(*) always yields exactly one row, so moving to the first row and reading column 0
        // needs no empty-cursor check.
        final Cursor cursor=database.rawQuery("SELECT COUNT(*) FROM GASTOS_TIPOS" +
                " WHERE CODIGO=?", new String[] {code});
        cursor.moveToFirst();
        final boolean exists=cursor.getInt(0)>0;
        cursor.close();
        return exists;
    }

    /** Inserta un nuevo tipo de gasto en la base de datos.<br>
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param expense Valores o campos del gasto
     */
    static void insert(SQLiteDatabase database, ExpenseType expense)
    {
        final ContentValues cv=new ContentValues();
        cv.put("CODIGO", expense.getCode());
        cv.put("DESCRIPCION", expense.getDescription());
        // insertOrThrow throws SQLException instead of returning -1 when the row breaks a table
        // constraint, so a failed insert cannot pass unnoticed.
        database.insertOrThrow("GASTOS_TIPOS", null, cv);
    }

    /** Actualiza un tipo de gasto en la base de datos.<br>
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param expense Valores o campos del gasto
     */
    static void update(SQLiteDatabase database, ExpenseType expense)
    {
        final ContentValues cv=new ContentValues();
        // Only the description is written. CODIGO serves as the lookup key and cannot be changed
        // here; to rename a code, delete it and insert again.
        cv.put("DESCRIPCION", expense.getDescription());
        // If no row has this code, nothing is updated and no error is raised.
        database.update("GASTOS_TIPOS", cv, "CODIGO=?",
                new String[] {expense.getCode()});
    }

    /** Busca un determinado tipo de gasto por su c&oacute;digo.<br>
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param code C&oacute;digo del tipo de gasto.
     * @return El tipo de gasto, o <code>null</code> si el c&oacute;digo no corresponde
     * a ning&uacute;n gasto en la base de datos.
     */
    static ExpenseType findByCode(SQLiteDatabase database, String code)
    {
        ExpenseType expense=null;
        final Cursor cursor=database.rawQuery("SELECT DESCRIPCION" +
                        " FROM GASTOS_TIPOS WHERE " +
                        "CODIGO=?", new String[] {code});
        if(cursor!=null)
        {
            // With no matching row the method returns null. If several rows shared a code, only
            // the first would be used.
            if(cursor.getCount()>0)
            {
                cursor.moveToFirst();
                final String description=cursor.getString(0);
                // The returned code is the argument, not a value read back from the table.
                expense=new ExpenseType(code, description);
            }
            cursor.close();
        }
        return expense;
    }

    /** Devuelve la lista con todos los tipos de gasto de la base de datos.<br>
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @return Lista con todos los tipos de gasto existentes en la base de datos.
     */
    static List<ExpenseType> findAll(SQLiteDatabase database)
    {
        final List<ExpenseType> expenses=new ArrayList<ExpenseType>();
        // Rows come sorted by description, not by code, so callers get them in display order.
        final String sql="SELECT CODIGO, " +
                "DESCRIPCION FROM " +
                "GASTOS_TIPOS ORDER BY " +
                "DESCRIPCION ASC";
        final Cursor cursor=database.rawQuery(sql, null);
        if(cursor!=null)
        {
            // An empty table yields an empty list, never null.
            if(cursor.getCount()>0)
            {
                cursor.moveToFirst();
                do
                {
                    final String code=cursor.getString(0);
                    final String description=cursor.getString(1);
                    expenses.add(new ExpenseType(code, description));
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
        return expenses;
    }

}
