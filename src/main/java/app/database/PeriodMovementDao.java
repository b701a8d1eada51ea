package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.timesheet.PeriodMovementRow;
import app.timesheet.PeriodMovement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The class is public, but every method is static and package-private, so callers within
 * app.database pass in a database opened elsewhere.
 */
public class PeriodMovementDao {

    /**
     * Deletes every movement of every period.
     */
    static void deleteAllMovements(SQLiteDatabase db) {
        db.delete("PERIODOS_MOVIMIENTOS", null, null);
    }

    /**
     * Inserts one movement and returns the LINEA actually used. A nonzero getLine() is kept as
     * is; zero takes the next free line. A FECHA of 0 is stored as NULL, and the readers turn NULL
     * back into 0.
     */
    static int insertMovement(SQLiteDatabase db, PeriodMovement log) {
        int maxLog=0;
        ContentValues values = new ContentValues();

        // LINEA=0: se asigna la siguiente linea libre

        if ( log.getLine()==0 ) {
            // Numbers the line within this movement's own fiscal year, channel and number, the
            // same triple written to the key columns below.
            maxLog=nextMovementLine(db,log.getFiscalYear(),log.getChannel(),log.getNumber());
        } else {
            maxLog=log.getLine();
        }
        values.put("EJERCICIO",  log.getFiscalYear());
        values.put("CANAL", log.getChannel());
        values.put("NUMERO",  log.getNumber());
        values.put("LINEA",      maxLog);

        if ( log.getTimeMillis()!=0 )
            values.put("FECHA", log.getTimeMillis());
        else
            values.putNull("FECHA");

        values.put("TIPO", log.getKind());

        if ( log.getLabel()!=null ) {
            values.put("DESCRIPCION", log.getLabel());
        } else {
            values.putNull("DESCRIPCION");
        }

        // Coordinates are always stored as given, 0.0 included; only FECHA and DESCRIPCION have a
        // NULL form.
        values.put("LATITUD", log.getLatitude());
        values.put("LONGITUD", log.getLongitude());

        // SQLiteConstraintException
        db.insertOrThrow("PERIODOS_MOVIMIENTOS", null, values);
        return maxLog;
    }

    /**
     * Rewrites the non-key columns of the row addressed by all four key values, applying the same
     * NULL rules as insertMovement. getLine() must be the line insertMovement returned, and a key
     * with no row changes nothing.
     */
    static void updateMovement(SQLiteDatabase db, PeriodMovement log) {
        // Se actualiza Fecha,Tipo,Descripcion,Latitud,Longitud
        ContentValues values = new ContentValues();

        if ( log.getTimeMillis()!=0 )
            values.put("FECHA", log.getTimeMillis());
        else
            values.putNull("FECHA");

        values.put("TIPO", log.getKind());

        if ( log.getLabel()!=null ) {
            values.put("DESCRIPCION", log.getLabel());
        } else {
            values.putNull("DESCRIPCION");
        }

        values.put("LATITUD", log.getLatitude());
        values.put("LONGITUD", log.getLongitude());

        db.update("PERIODOS_MOVIMIENTOS", values, "EJERCICIO=? AND CANAL=? AND NUMERO=? AND LINEA=?",
                new String[]{String.valueOf(log.getFiscalYear()), String.valueOf(log.getChannel()),
                        String.valueOf(log.getNumber()), String.valueOf(log.getLine())});
    }

    static int nextMovementLine(SQLiteDatabase db, int ejercicio, int canal, int numero) {
        int nextLogistica=0;

        Cursor cursor = db.rawQuery("SELECT MAX(LINEA) FROM PERIODOS_MOVIMIENTOS WHERE EJERCICIO=? AND CANAL=? AND NUMERO=?",  new String[]{String.valueOf(ejercicio),String.valueOf(canal),String.valueOf(numero)});
        cursor.moveToFirst();
        nextLogistica=cursor.getInt(0);
        cursor.close();

        nextLogistica++;

        return nextLogistica;
    }

    /**
     * Returns the movement with this four-part key, or null when none exists; the key fields are
     * taken from the arguments.
     */
    static PeriodMovement getMovement(SQLiteDatabase db, int ejercicio, int canal, int nroPeriodo, int nroMovimiento) {
        long fecha=0;
        int tipoReporte=0;
        String texto=null;
        double gpsLatitud=0;
        double gpsLongitud=0;
        PeriodMovement log=null;

        Cursor cursor = db.rawQuery("SELECT FECHA, TIPO, DESCRIPCION,LATITUD,LONGITUD FROM PERIODOS_MOVIMIENTOS WHERE EJERCICIO=? AND CANAL=? AND NUMERO=? AND LINEA=?", new String[]{String.valueOf(ejercicio),String.valueOf(canal),String.valueOf(nroPeriodo),String.valueOf(nroMovimiento)} );
        if ( cursor !=null ) {
            // On an empty cursor, moveToFirst only returns false, and the getCount test below then
            // skips every read.
            cursor.moveToFirst();
            if ( cursor.getCount()!=0 ) {

                if ( cursor.isNull(0))
                    fecha=0;
                else
                    fecha=cursor.getLong(0);

                tipoReporte=cursor.getInt(1);

                if ( cursor.isNull(2)) {
                    texto = null;
                } else {
                    texto=cursor.getString(2);
                }
                // Latitude and longitude need no NULL check because both writers always store
                // them.
                gpsLatitud=cursor.getDouble(3);
                gpsLongitud=cursor.getDouble(4);

                log=new PeriodMovement(ejercicio,canal,nroPeriodo,nroMovimiento,fecha,tipoReporte,texto,gpsLatitud,gpsLongitud);
            }  // Si no hay resultados se devuelve null
            cursor.close();
        }
        return log;
    }

    /**
     * Lists one period's movements sorted by LINEA, ascending or descending as asked in any letter
     * case. A null or unrecognised order sorts DESC, and an empty period gives an empty list.
     */
    static List<PeriodMovement> getMovements(SQLiteDatabase db, int ejercicio, int canal, int nroPeriodo, String order) {
        String sql;

        sql="SELECT LINEA,FECHA,TIPO,DESCRIPCION,LATITUD,LONGITUD"
            +" FROM PERIODOS_MOVIMIENTOS"
            +" WHERE EJERCICIO=? AND CANAL=? AND NUMERO=?";

        // Solo se admite ASC o DESC como orden
        if ( order!=null && (order.equalsIgnoreCase("ASC") || order.equalsIgnoreCase("DESC")) ) {
            sql=sql+" ORDER BY LINEA "+order;
        } else {
            sql=sql+" ORDER BY LINEA DESC";
        }

        long fecha=0;
        int tipo=0;
        String descripcion =null;
        int nroMovimiento=0;
        double latitud=0;
        double longitud=0;

        PeriodMovement registro=null;
        List<PeriodMovement> results =new ArrayList<>();

        Cursor cursor = db.rawQuery(sql,  new String[]{String.valueOf(ejercicio),String.valueOf(canal),String.valueOf(nroPeriodo)});
        if ( cursor !=null ) {
            cursor.moveToFirst();
            if ( cursor.getCount()!=0 ) {
                do {
                    nroMovimiento=cursor.getInt(0);
                    if ( cursor.isNull(1))
                        fecha=0;
                    else
                        fecha=cursor.getLong(1);

                    tipo=cursor.getInt(2);

                    if ( cursor.isNull(3)) {
                        descripcion = null;
                    } else {
                        descripcion = cursor.getString(3);
                    }

                    latitud=cursor.getDouble(4);
                    longitud=cursor.getDouble(5);

                    registro =new PeriodMovement(ejercicio,canal,nroPeriodo,nroMovimiento,fecha,tipo,descripcion,latitud,longitud);
                    results.add(registro);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return results;
    }

    /**
     * Turns movements in FECHA order into display rows, pairing a start movement with its end
     * movement in one row. Ascending, kinds 1 and 3 open a pair with the movement that follows.
     * Descending, kinds 0 and 2 close a pair with the movement that follows in the list, which is
     * the earlier one in time. A kind-1 pair when ascending, and a kind-0 movement or the first
     * one when descending, is preceded by a two-argument PeriodMovementRow. Movements left without a
     * partner, including the last one, become single rows.
     */
    static List<PeriodMovementRow> getMovementRows(SQLiteDatabase db, Calendar dateBegin, Calendar dateEnd, String orden) {
        // orden no debe ser null

        List<PeriodMovement> movimientos=getMovementsByDate(db,dateBegin,dateEnd,orden);
        PeriodMovement movIni;
        PeriodMovement movFin;
        // Cada movimiento se une con el siguiente en una sola fila desde-hasta
        List<PeriodMovementRow> results=new ArrayList<>();

        for (int i = 0; i< movimientos.size(); i++) {
            PeriodMovement registro=movimientos.get(i);
            // Only the exact string "ASC" takes this branch. getMovementsByDate accepts any letter
            // case, so "asc" loads an ascending list that is then paired by the descending rules
            // below.
            if (  orden.equals("ASC") ) {
                // Example with kinds 1, 0, 3, 2, 0 ascending: index 0 adds the two-argument row
                // and pairs with index 1, index 2 pairs with index 3, and index 4 stays single,
                // giving four rows.
                if ( registro.getKind()==1 || registro.getKind()==3  ) {
                    if ( (i+1)<movimientos.size()) {
                        if (registro.getKind() == 1 )
                            results.add(new PeriodMovementRow(registro.getFiscalYear(), registro.getNumber()));
                        // The partner is the next movement in the list, whatever its kind, and the
                        // row takes its fiscal year and number from registro.
                        movFin = movimientos.get(i + 1);
                        results.add(new PeriodMovementRow(registro.getFiscalYear(), registro.getNumber(),registro.getLine(), registro.getTimeMillis(),registro.getKind(), registro.getLabel(), movFin.getLine(), movFin.getKind(), movFin.getTimeMillis(), movFin.getLabel() ));
                        i++;    // Se incrementa i para saltar el proximo movimiento (el de fin o comienzo)
                    } else {
                        results.add(new PeriodMovementRow(registro.getFiscalYear(),registro.getNumber(), registro.getLine(), registro.getTimeMillis(), registro.getKind(), registro.getLabel()));
                    }
                } else {
                    results.add(new PeriodMovementRow(registro.getFiscalYear(),registro.getNumber(), registro.getLine(), registro.getTimeMillis(), registro.getKind(), registro.getLabel()));
                }
            } else {
                // Example with kinds 0, 1, 2, 3 in descending FECHA: index 0 adds the two-argument
                // row and pairs with index 1, and index 2 pairs with index 3 without a further
                // two-argument row, giving three rows.
                if ( registro.getKind()==0 || i==0 ) {
                    results.add(new PeriodMovementRow(registro.getFiscalYear(),registro.getNumber()));
                }
                if ( registro.getKind()==0 || registro.getKind()==2 ) {
                    if ((i + 1) < movimientos.size()) {
                        movFin = movimientos.get(i + 1);
                    } else {
                        movFin = null;
                    }
                    if (movFin != null) {
                        // The arguments are swapped relative to the ascending branch: the
                        // following, earlier movement fills the start fields and registro fills
                        // the end fields, so rows read start-to-end in both orders.
                        results.add(new PeriodMovementRow(movFin.getFiscalYear(), movFin.getNumber(), movFin.getLine(), movFin.getTimeMillis(), movFin.getKind(), movFin.getLabel(), registro.getLine(), registro.getKind(), registro.getTimeMillis(), registro.getLabel()));
                        i++;    // Se incrementa i para saltar el proximo movimiento (el de fin o comienzo)
                    } else {
                        results.add(new PeriodMovementRow(registro.getFiscalYear(), registro.getNumber(), registro.getLine(), registro.getTimeMillis(), registro.getKind(), registro.getLabel()));
                    }
                } else {
                    results.add(new PeriodMovementRow(registro.getFiscalYear(), registro.getNumber(), registro.getLine(), registro.getTimeMillis(), registro.getKind(), registro.getLabel()));
                }
            }
        }

        return results;
    }

    /**
     * Loads movements from all periods whose FECHA lies within the given bounds, each one optional
     * and inclusive: with only fechaHasta the clause is WHERE FECHA<=?. Rows with a NULL FECHA
     * never satisfy a bound, so they are returned only when both bounds are null.
     */
    static List<PeriodMovement> getMovementsByDate(SQLiteDatabase db, Calendar fechaDesde, Calendar fechaHasta, String orden) {
        String sql;
        List<String> args = new ArrayList<String>();

        sql="SELECT EJERCICIO, CANAL, NUMERO, LINEA, FECHA, TIPO, DESCRIPCION,LATITUD,LONGITUD"
            +" FROM PERIODOS_MOVIMIENTOS";

        if ( fechaDesde!=null || fechaHasta!=null ) {

            sql=sql+" WHERE";

            if ( fechaDesde!=null ) {
                sql=sql+" FECHA>=? ";
                args.add(Long.toString(fechaDesde.getTimeInMillis()));
            }
            if ( fechaHasta!=null ) {
                if ( fechaDesde!=null  ) sql=sql+" AND";
                sql=sql+" FECHA<=?";
                args.add(Long.toString(fechaHasta.getTimeInMillis()));
            }
        }

        // Solo se admite ASC o DESC como orden
        if ( orden!=null && (orden.equalsIgnoreCase("ASC") || orden.equalsIgnoreCase("DESC")) ) {
            // Sorting is by FECHA alone, so movements with equal times come back in no fixed
            // order, and that order decides how getMovementRows pairs them.
            sql=sql+" ORDER BY FECHA "+orden;
        } else {
            sql=sql+" ORDER BY FECHA DESC";
        }


        int ejercicio=0;
        int canal=0;
        int nroPeriodo=0;
        long fecha=0;
        int tipoReporte=0;
        String texto=null;
        double gpsLatitud=0;
        double gpsLongitud=0;
        int nroMovimiento=0;
        PeriodMovement log=null;
        List<PeriodMovement> results =new ArrayList<>();

        Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
        if ( cursor !=null ) {
            cursor.moveToFirst();
            if ( cursor.getCount()!=0 ) {
                do {
                    ejercicio=cursor.getInt(0);
                    canal=cursor.getInt(1);
                    nroPeriodo=cursor.getInt(2);
                    nroMovimiento=cursor.getInt(3);

                    if ( cursor.isNull(4))
                        fecha=0;
                    else
                        fecha=cursor.getLong(4);

                    tipoReporte=cursor.getInt(5);

                    if ( cursor.isNull(6)) {
                        texto = null;
                    } else {
                        texto=cursor.getString(6);
                    }
                    gpsLatitud=cursor.getDouble(7);
                    gpsLongitud=cursor.getDouble(8);

                    log=new PeriodMovement(ejercicio,canal,nroPeriodo,nroMovimiento,fecha,tipoReporte,texto,gpsLatitud,gpsLongitud);
                    results.add(log);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return results;
    }

    /**
     * Loads the movement with the highest LINEA in the period, or returns null when the period has
     * none, because MAX yields NULL, read as 0. The newest line is the highest number, not
     * necessarily the latest FECHA.
     */
    static PeriodMovement getLastMovement(SQLiteDatabase db, int ejercicio, int canal, int numero) {
        PeriodMovement log=null;
        int nextMovimiento=0;

        Cursor cursor = db.rawQuery("SELECT MAX(LINEA) FROM PERIODOS_MOVIMIENTOS WHERE "
                                    +"EJERCICIO=? AND CANAL=? AND NUMERO=?",
                                      new String[]{String.valueOf(ejercicio),String.valueOf(canal),String.valueOf(numero)});
        cursor.moveToFirst();
        nextMovimiento=cursor.getInt(0);
        cursor.close();

        if ( nextMovimiento>0 ) {
            log=getMovement(db,ejercicio,canal,numero,nextMovimiento);
        }
        return log;
    }

}
