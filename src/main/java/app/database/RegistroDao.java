/*
 * Stores and reads LogEntry records in the REGISTROS table. insert writes each field to a fixed
 * column: severity to APP_VERSION_CODE, tag to APP_VERSION_NAME, title to TAG, details to TIPO and
 * message to DESCRIPCION. findBetween reads the same columns back into the same fields, so the two
 * must change together; deleteOlderThan prunes rows by FECHA.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.log.LogEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RegistroDao {
    static void deleteAll(SQLiteDatabase database)
    {
        database.delete("REGISTROS", null, null);
    }

    static void insert(SQLiteDatabase database, LogEntry entry)
    {
        ContentValues values = new ContentValues();

        // A zero timestamp is stored as NULL, and such rows never satisfy the FECHA comparisons in
        // findBetween or deleteOlderThan.
        if (entry.getTimeMillis() != 0)
            values.put("FECHA", entry.getTimeMillis());
        else
            values.putNull("FECHA");
        values.put("APP_VERSION_CODE", entry.getSeverity());
        if (entry.getTag() != null)
            values.put("APP_VERSION_NAME", entry.getTag());
        else
            values.putNull("APP_VERSION_NAME");
        if (entry.getTitle() != null)
            values.put("TAG", entry.getTitle());
        else
            values.putNull("TAG");
        if (entry.getDetails() != null)
            values.put("TIPO", entry.getDetails());
        else
            values.putNull("TIPO");
        if (entry.getMessage() != null)
            values.put("DESCRIPCION", entry.getMessage());
        else
            values.putNull("DESCRIPCION");

        database.insertOrThrow("REGISTROS", null, values);
    }

    /**
     * Deletes entries stamped before the same moment nDays calendar days ago; 7 removes everything
     * older than this time last week. Zero or negative nDays deletes nothing.
     */
    static void deleteOlderThan(SQLiteDatabase database, int nDays)
    {
        if (nDays>0)
        {
            Calendar olderThan = Calendar.getInstance();
            olderThan.add(Calendar.DATE, -nDays);
            database.delete("REGISTROS", "FECHA < ?", new String[]{Long.toString(olderThan.getTimeInMillis())});
        }
    }

    /**
     * Returns entries whose FECHA lies inclusively between the two millisecond bounds, highest ID
     * first and at most 100000; NULL text columns come back as null.
     */
    static List<LogEntry> findBetween(SQLiteDatabase database, long dateFrom, long dateTo)
    {
        List<LogEntry> lista = new ArrayList<>();

        Cursor c = database.rawQuery("SELECT ID, FECHA, APP_VERSION_CODE, APP_VERSION_NAME, TAG, TIPO, DESCRIPCION FROM REGISTROS WHERE FECHA>=? AND FECHA<=? ORDER BY ID DESC LIMIT 100000", new String[] { String.valueOf(dateFrom), String.valueOf(dateTo)});
        if (c!=null)
        {
            c.moveToFirst();

            if (c.getCount() != 0) {
                do {
                    int id = c.getInt(0);
                    long date = c.getLong(1);
                    int severity = c.getInt(2);
                    String tag = c.isNull(3) ? null : c.getString(3);
                    String title = c.isNull(4) ? null : c.getString(4);
                    String details = c.isNull(5) ? null : c.getString(5);
                    String message = c.isNull(6) ? null : c.getString(6);

                    LogEntry logEntry = new LogEntry(id, date, severity, tag, title, details, message);
                    lista.add(logEntry);
                }
                while (c.moveToNext());
            }

            c.close();
        }

        return lista;
    }
}
