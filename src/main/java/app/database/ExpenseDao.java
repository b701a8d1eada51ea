/*
 * Reads and writes expense rows in the GASTOS table of a caller-supplied SQLite database, keyed by
 * EJERCICIO, CANAL and AUTONUM. When an expense is inserted with an order of 0, nextExpenseNumber
 * supplies MAX(AUTONUM)+1 within its EJERCICIO and CANAL pair, and insertExpense returns the
 * number it stored so the caller can address the row later. Zero numbers and null strings are
 * stored as NULL, and both readers turn NULL back into 0 or null. markExpenseConfirmed sets ESTADO
 * to 1, and deleteExpensesOlderThan removes only rows in that state.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.Expense;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every method is static and uses the database its caller passes in; none of them opens or closes
 * it or starts a transaction.
 */
class ExpenseDao {

    /**
     * Deletes the rows matching this EJERCICIO, CANAL and AUTONUM, with representante matched
     * against CANAL; a key with no row deletes nothing.
     */
    static void deleteExpense(SQLiteDatabase db, int ejercicio, int representante, int autonum) {
        db.delete("GASTOS", "EJERCICIO=? AND CANAL=? AND AUTONUM=?",
                new String[]{String.valueOf(ejercicio), String.valueOf(representante), String.valueOf(autonum)});
    }

    static void deleteAllExpenses(SQLiteDatabase db) {
        db.delete("GASTOS", null, null);
    }

    static boolean existsExpense(SQLiteDatabase db, int ejercicio, int representante, int autonum) {
        boolean existsGasto = false;

        // COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) need no check for
        // an empty cursor.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM GASTOS WHERE EJERCICIO=? AND CANAL=? AND AUTONUM=?",
                new String[]{String.valueOf(ejercicio), String.valueOf(representante), String.valueOf(autonum)} );
        cursor.moveToFirst();
        if ( cursor.getInt(0) > 0) {
            existsGasto=true;
        }
        cursor.close();
        return existsGasto;
    }

    /**
     * Inserts gasto and returns the AUTONUM it used: its getOrder() when nonzero, otherwise the
     * next free number for its getType() and getStatus() pair. insertOrThrow throws an
     * SQLException instead of returning -1 when a constraint rejects the row.
     */
    static int insertExpense(SQLiteDatabase db, Expense gasto) {
        int maxLog=0;
        ContentValues values = new ContentValues();

        // AUTONUM=0: se asigna el siguiente numero libre
        if ( gasto.getOrder()!=0 ) {
            maxLog=gasto.getOrder();
        } else {
            // Uses the same getType() and getStatus() values that are written to EJERCICIO and
            // CANAL below, so the number follows the highest AUTONUM already stored under that
            // pair.
            maxLog=nextExpenseNumber(db,gasto.getType(),gasto.getStatus());
        }

        values.put("EJERCICIO", gasto.getType());
        values.put("CANAL", gasto.getStatus());
        values.put("AUTONUM", maxLog);
        values.put("FECHA", gasto.getTimeMillis());

        // For these numeric fields, zero means absent: a group of 0 is stored as NULL, and the
        // readers read NULL back as 0.
        if ( gasto.getGroup()!=0 ) values.put("REPRESENTANTE", gasto.getGroup());
        else values.putNull("REPRESENTANTE");

        if ( gasto.getCode()!=0 ) values.put("EMPLEADO", gasto.getCode());
        else values.putNull("EMPLEADO");

        if ( gasto.getKey()!=null) values.put("TIPO", gasto.getKey());
        else values.putNull("TIPO");

        if ( gasto.getNote()!=null) values.put("DESCRIPCION", gasto.getNote());
        else  values.putNull("DESCRIPCION");

        values.put("IMPORTE", gasto.getAmount());
        values.put("ESTADO", gasto.getState());

        if ( gasto.getRangeStart()!=0 ) values.put("PERIODO_EJERCICIO", gasto.getRangeStart());
        else values.putNull("PERIODO_EJERCICIO");

        if ( gasto.getRangeEnd()!=0 ) values.put("PERIODO_NUMERO", gasto.getRangeEnd());
        else values.putNull("PERIODO_NUMERO");

        // SQLiteConstraintException
        db.insertOrThrow("GASTOS", null, values);
        return maxLog;
    }

    /**
     * Purges confirmed expenses (ESTADO 1) whose FECHA is earlier than now minus dias days. A dias
     * of 0 or less does nothing, and unconfirmed rows are kept however old they are.
     */
    static void deleteExpensesOlderThan(SQLiteDatabase db, int dias) {
        if ( dias > 0 ) {
            String fechaIni;

            Calendar fecha=Calendar.getInstance();
            // Steps back whole calendar days and keeps the current clock time: with dias 30 the
            // cutoff is this time of day 30 days ago. A FECHA equal to the cutoff is kept, because
            // the test is strictly less-than.
            fecha.add(Calendar.DAY_OF_MONTH,-1*dias);

            fechaIni=Long.toString(fecha.getTimeInMillis());

            db.delete("GASTOS", "FECHA<? AND ESTADO=1",  new String[] {fechaIni});
        }
    }

    /**
     * Sets ESTADO to 1, which makes the row eligible for deleteExpensesOlderThan; linea is matched
     * against AUTONUM.
     */
    static void markExpenseConfirmed(SQLiteDatabase db, int ejercicio, int representante,int linea) {
        ContentValues values = new ContentValues();
        values.put("ESTADO", 1); // Estado confirmado
        db.update("GASTOS",		values,		"EJERCICIO=? AND CANAL=? AND AUTONUM=?",new String[]{String.valueOf(ejercicio), String.valueOf(representante),  String.valueOf(linea)} );
    }

    /**
     * The row is found by getType, getStatus and getOrder of gasto, so these must be the values it
     * was inserted with. Nothing is updated when no row matches.
     */
    static void updateExpense(SQLiteDatabase db, Expense gasto) {
    // Se actualizan todas las columnas salvo la clave (EJERCICIO, CANAL, AUTONUM)
        ContentValues values = new ContentValues();

        // FECHA is always written, even when 0, while the optional columns below turn 0 or null
        // into NULL exactly as insertExpense does.
        values.put("FECHA", gasto.getTimeMillis());

        if ( gasto.getGroup()!=0 ) values.put("REPRESENTANTE", gasto.getGroup());
        else values.putNull("REPRESENTANTE");

        if ( gasto.getCode()!=0 ) values.put("EMPLEADO", gasto.getCode());
        else values.putNull("EMPLEADO");

        if ( gasto.getKey()!=null) values.put("TIPO", gasto.getKey());
        else values.putNull("TIPO");

        if ( gasto.getNote()!=null) values.put("DESCRIPCION", gasto.getNote());
        else  values.putNull("DESCRIPCION");

        values.put("IMPORTE", gasto.getAmount());
        values.put("ESTADO", gasto.getState());

        if ( gasto.getRangeStart()!=0 ) values.put("PERIODO_EJERCICIO", gasto.getRangeStart());
        else values.putNull("PERIODO_EJERCICIO");

        if ( gasto.getRangeEnd()!=0 ) values.put("PERIODO_NUMERO", gasto.getRangeEnd());
        else values.putNull("PERIODO_NUMERO");

        db.update("GASTOS", values, "EJERCICIO=? AND CANAL=? AND AUTONUM=?",
                new String[]{String.valueOf(gasto.getType()), String.valueOf(gasto.getStatus()), String.valueOf(gasto.getOrder())});
    }

    /**
     * Returns one more than the highest AUTONUM for this pair: with 1, 2 and 5 stored it returns
     * 6, so gaps are not refilled. With no rows, MAX yields NULL, which getInt reads as 0, so the
     * first expense of a pair gets 1.
     */
    static int nextExpenseNumber(SQLiteDatabase db, int ejercicio, int representante) {
        int nextLogistica=0;

        Cursor cursor = db.rawQuery("SELECT MAX(AUTONUM) FROM GASTOS WHERE EJERCICIO=? AND CANAL=?",  new String[]{String.valueOf(ejercicio),String.valueOf(representante)});
        cursor.moveToFirst();
        nextLogistica=cursor.getInt(0);
        cursor.close();

        nextLogistica++;
        return nextLogistica;
    }

    /**
     * Returns the matching expense, or null when no row matches; the key fields of the result are
     * taken from the arguments, not read back.
     */
    static Expense getExpense(SQLiteDatabase db, int ejercicio, int representante, int autonum) {
        long fecha=0;
        int empleado=0;
        String tipo=null;
        String descripcion=null;
        double importe=0;
        int estado=0;
        int ejerPeriodo=0;
        int nroPeriodo=0;
        int grupo=0;
        Expense gasto=null;

        Cursor cursor = db.rawQuery("SELECT FECHA, REPRESENTANTE, EMPLEADO, TIPO,"
                        + " DESCRIPCION, IMPORTE, ESTADO, PERIODO_EJERCICIO, PERIODO_NUMERO"
                        + " FROM GASTOS WHERE EJERCICIO=? AND CANAL=? AND AUTONUM=?",
                    new String[]{String.valueOf(ejercicio),String.valueOf(representante),String.valueOf(autonum)} );

        if ( cursor !=null ) {
            if ( cursor.getCount()>0 ) {
                cursor.moveToFirst();

                // NULL in FECHA, REPRESENTANTE, EMPLEADO, IMPORTE and both PERIODO columns becomes
                // 0, and NULL text becomes null, mirroring how insertExpense stores them.
                if (cursor.isNull(0)) fecha = 0;
                else fecha = cursor.getLong(0);

                if (cursor.isNull(1)) grupo= 0;
                else grupo=cursor.getInt(1);

                if ( cursor.isNull(2)) empleado=0;
                else empleado=cursor.getInt(2);

                if ( cursor.isNull(3)) tipo=null;
                else tipo=cursor.getString(3);

                if ( cursor.isNull(4)) descripcion=null;
                else descripcion=cursor.getString(4);

                if ( cursor.isNull(5) ) importe=0;
                else importe=cursor.getDouble(5);

                // ESTADO is read without a NULL check because insertExpense and updateExpense
                // always write it.
                estado=cursor.getInt(6);

                if (cursor.isNull(7)) ejerPeriodo = 0;
                else ejerPeriodo = cursor.getInt(7);

                if (cursor.isNull(8)) nroPeriodo = 0;
                else nroPeriodo = cursor.getInt(8);

                gasto=new Expense(ejercicio,representante,autonum,fecha,grupo,empleado,tipo,descripcion,importe,estado,ejerPeriodo,nroPeriodo);
            }
            cursor.close();
        }
        return gasto;
    }

    /**
     * Lists expenses, optionally filtered by TIPO and by an inclusive FECHA range. It returns an
     * empty list, never null, when nothing matches.
     */
    static List<Expense> getExpenses(SQLiteDatabase db, String sortColumn, String sortOrden, String type, Calendar dateBegin, Calendar dateEnd) {
        List<Expense> result =new ArrayList<>();
        List<String> args = new ArrayList<String>();

        int ejercicio=0;
        int representante=0;
        int autonum=0;
        long fecha=0;
        int grupo=0;
        int empleado=0;
        String tipo=null;
        String descripcion=null;
        double importe=0;
        int estado=0;
        int ejerPeriodo=0;
        int nroPeriodo=0;

        Expense gasto;

        String sql="SELECT EJERCICIO, CANAL, AUTONUM, FECHA,"
                    +" REPRESENTANTE, EMPLEADO,"
                    +" TIPO, DESCRIPCION, IMPORTE,"
                    +" ESTADO, PERIODO_EJERCICIO, PERIODO_NUMERO"
                + " FROM GASTOS";

        // The date range applies only when both bounds are given; a single bound is ignored. With
        // a type and both dates the clause is WHERE TIPO=? AND FECHA>=? AND FECHA<=?, and args
        // hold the type, then begin and end in milliseconds, in placeholder order.
        if ( type!=null || (dateBegin!=null && dateEnd!=null)) {

            sql=sql+" WHERE";

            if ( type!=null ) {
                sql = sql + " TIPO=?";
                args.add(type);
            }
            if ( dateBegin != null && dateEnd!=null ) {
                if (type != null) sql = sql + " AND";
                sql=sql+" FECHA>=? AND FECHA<=?";

                args.add(Long.toString(dateBegin.getTimeInMillis()));
                args.add(Long.toString(dateEnd.getTimeInMillis()));
            }
        }

        // Solo se admite ASC o DESC como orden
        if ( sortColumn!=null && sortOrden!=null
                && (sortOrden.equalsIgnoreCase("ASC") || sortOrden.equalsIgnoreCase("DESC")) )  {
            // sortOrden is pasted into the SQL only once the check above limits it to ASC or DESC.
            // The column names are compared case-sensitively, so "Fecha" or any other value falls
            // back to FECHA DESC; AUTONUM breaks ties in every branch.
            if ( sortColumn.equals("fecha") ) {
                sql=sql+" ORDER BY FECHA "+sortOrden+", AUTONUM "+sortOrden;
            } else {
                if ( sortColumn.equals("importe") ) {
                    sql=sql+" ORDER BY IMPORTE "+sortOrden+", AUTONUM "+sortOrden;
                } else {
                    sql=sql+" ORDER BY FECHA DESC, AUTONUM DESC ";
                }
            }
        } else {
            sql=sql+" ORDER BY FECHA DESC, AUTONUM DESC ";
        }

        Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
        if ( cursor !=null ) {
            if ( cursor.getCount()>0 ) {
                cursor.moveToFirst();
                do {
                    // Unlike getExpense, the key columns are read from each row, because this
                    // query spans every EJERCICIO and CANAL.
                    ejercicio=cursor.getInt(0);
                    representante=cursor.getInt(1);
                    autonum=cursor.getInt(2);

                    if ( cursor.isNull(3)) fecha= 0;
                    else fecha=cursor.getLong(3);

                    if ( cursor.isNull(4)) grupo=0;
                    else  grupo=cursor.getInt(4);

                    if ( cursor.isNull(5)) empleado=0;
                    else empleado=cursor.getInt(5);

                    if ( cursor.isNull(6)) tipo=null;
                    else tipo=cursor.getString(6);

                    if ( cursor.isNull(7)) descripcion=null;
                    else descripcion=cursor.getString(7);

                    if ( cursor.isNull(8) ) importe=0;
                    else importe=cursor.getDouble(8);

                    estado=cursor.getInt(9);

                    if ( cursor.isNull(10)) ejerPeriodo= 0;
                    else ejerPeriodo=cursor.getInt(10);

                    if ( cursor.isNull(11)) nroPeriodo= 0;
                    else nroPeriodo=cursor.getInt(11);

                    gasto=new Expense(ejercicio,representante,autonum,fecha,grupo,empleado,tipo,descripcion,importe,estado,ejerPeriodo,nroPeriodo);
                    result.add(gasto);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

}
