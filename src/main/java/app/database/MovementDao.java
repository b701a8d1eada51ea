/*
 * Records movements in MOVIMIENTOS, each keyed by a day, a number within that day and a type
 * character, together with a table name, a time, an action and up to eight references. insert
 * truncates the date to midnight and can take the next free number from findMaxNumber. findByType
 * reads one type's movements back as SyncRequest objects, sorted by date and number. The delete
 * methods remove movements by full key, by type or all at once.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.log.LogReporter;

import app.sync.SyncRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class MovementDao
{
    /**
     * FECHA is compared with the raw millis of date, with no truncation, so only a date already
     * set to midnight (as insert stores it) will match.
     */
    static void deleteByKey(SQLiteDatabase database, Calendar date, int number, char kind)
    {
        database.delete("MOVIMIENTOS", "FECHA=? AND NUMERO=? AND TIPO=?", new String[] {String.valueOf(date.getTimeInMillis()), String.valueOf(number), String.valueOf(kind)});
    }

    static void deleteAll(SQLiteDatabase database)
    {
        database.delete("MOVIMIENTOS", null, null);
    }

    static void deleteByType(SQLiteDatabase database, char kind)
    {
        database.delete("MOVIMIENTOS", "TIPO=?", new String[] {String.valueOf(kind)});
    }

    static void insert(SQLiteDatabase database, Calendar date, int number, char type, String table, Calendar time, String action, String... references)
    {
        ContentValues values;
        int num;
        int i;

        // Works on a clone so the caller's Calendar is not moved to midnight. Truncation uses the
        // Calendar's own time zone.
        date = (Calendar) date.clone();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        // A number of 0 takes the next free number for that day and type
        if (number==0)
        {
            // For example, if numbers 1 to 4 are already stored for that day and type, the new
            // movement gets 5.
            num = MovementDao.findMaxNumber(database, date, type) + 1;
        }
        else
        {
            num = number;
        }

        LogReporter.logInfo("DBMovimientos", "Insertar movimiento. Tabla: " + table + ", Fecha: " + date.getTime() + ", Número: " + num);

        values = new ContentValues();

        values.put("FECHA", date.getTimeInMillis());
        values.put("NUMERO", num);
        values.put("TIPO", String.valueOf(type));
        values.put("TABLA", table);

        values.put("HORA", time.getTimeInMillis());
        values.put("ACCION", action);

        // References fill columns referencia1, referencia2 and so on in order. Passing none leaves
        // them all unset, and findByType reads back at most eight.
        for (i=0; i<references.length; i++)
        {
            values.put("referencia" + (i+1), references[i]);
        }

        // insertOrThrow raises an SQLException when the row is rejected, instead of returning -1.
        database.insertOrThrow("MOVIMIENTOS", null, values);
    }

    static int findMaxNumber(SQLiteDatabase database, Calendar date, char type)
    {
        Cursor cursor;
        int res;

        // Truncated exactly as insert does, so the lookup compares against the same FECHA value
        // that insert stored.
        date = (Calendar) date.clone();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        cursor = database.rawQuery("SELECT MAX(NUMERO) " +
                "FROM MOVIMIENTOS " +
                "WHERE FECHA=? AND TIPO=?", new String[] {Long.toString(date.getTimeInMillis()), String.valueOf(type)});

        cursor.moveToFirst();

        res = cursor.getInt(0);

        cursor.close();

        return res;
    }

    /**
     * Rebuilds FECHA and HORA as new Calendar instances in the default time zone. Returns an empty
     * list when the type has no movements.
     */
    static List<SyncRequest> findByType(SQLiteDatabase database, char kind)
    {
        List<SyncRequest> res;
        Cursor cursor;
        Calendar date;
        int number;
        Calendar dateTime;
        String r1;
        String r2;
        String r3;
        String r4;
        String r5;
        String r6;
        String r7;
        String r8;
        String action;
        String table;

        res = new ArrayList<>();

        cursor = database.rawQuery("SELECT " +
                "FECHA, NUMERO, HORA, REFERENCIA1, REFERENCIA2, REFERENCIA3, REFERENCIA4, REFERENCIA5, REFERENCIA6, REFERENCIA7, REFERENCIA8, " +
                "ACCION, TABLA " +
                "FROM MOVIMIENTOS " +
                "WHERE TIPO=? " +
                "ORDER BY FECHA, NUMERO", new String[] {String.valueOf(kind)});
        if (cursor!=null)
        {
            cursor.moveToFirst();
            if (cursor.getCount()!=0)
            {
                do
                {
                    date = Calendar.getInstance();
                    date.setTimeInMillis(cursor.getLong(0));
                    number = cursor.getInt(1);
                    dateTime = Calendar.getInstance();
                    dateTime.setTimeInMillis(cursor.getLong(2));
                    r1 = cursor.getString(3);
                    r2 = cursor.getString(4);
                    r3 = cursor.getString(5);
                    r4 = cursor.getString(6);
                    r5 = cursor.getString(7);
                    r6 = cursor.getString(8);
                    r7 = cursor.getString(9);
                    r8 = cursor.getString(10);
                    action = cursor.getString(11);
                    table = cursor.getString(12);

                    // The argument order differs from the SELECT: table comes third and action
                    // comes last.
                    res.add(new SyncRequest(date, number, table, dateTime, r1, r2, r3, r4, r5, r6, r7, r8, action));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return res;
    }
}
