/*
 * Reads and writes ESTADOS rows as OrderState objects keyed by a one-character CODIGO. Every
 * method turns the char code into a one-character string before writing or filtering, and
 * findByCode turns it back with charAt(0). That shared conversion is what lets lookups find the
 * rows that insert and update wrote.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.OrderState;

public class StateDao
{
    static void deleteByCode(SQLiteDatabase database, char code)
    {
        database.delete("ESTADOS", "CODIGO=?", new String[] {String.valueOf(code)});
    }

    static void deleteAll(SQLiteDatabase database)
    {
        database.delete("ESTADOS", null, null);
    }

    /**
     * COUNT(*) returns one row even for an unknown code, so moveToFirst followed by getInt(0)
     * needs no count check.
     */
    static boolean existsByCode(SQLiteDatabase database, char code)
    {
        boolean exists;

        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM ESTADOS WHERE CODIGO=?", new String[] {String.valueOf(code)});
        cursor.moveToFirst();
        exists = cursor.getInt(0)>0;
        cursor.close();

        return exists;
    }

    static void insert(SQLiteDatabase database, OrderState state)
    {
        ContentValues values;

        values = new ContentValues();

        // The code is stored as text, and findByCode recovers the char from the first character.
        values.put("CODIGO", String.valueOf(state.getCode()));
        if (state.getId_name()!=null)
            {values.put("DESCRIPCION", state.getId_name());}
        else
            {values.putNull("DESCRIPCION");}

        database.insertOrThrow("ESTADOS", null, values);
    }

    static void update(SQLiteDatabase database, OrderState state)
    {
        ContentValues values;

        values = new ContentValues();

        values.put("CODIGO", String.valueOf(state.getCode()));
        if (state.getId_name()!=null)
            {values.put("DESCRIPCION", state.getId_name());}
        else
            {values.putNull("DESCRIPCION");}

        // The filter uses the state's own code, so CODIGO is rewritten with the value it already
        // holds. An unknown code changes nothing.
        database.update("ESTADOS", values, "CODIGO=?", new String[] {String.valueOf(state.getCode())});
    }

    /**
     * Returns null when no row has the code.
     */
    static OrderState findByCode(SQLiteDatabase database, char code)
    {
        Cursor cursor;
        char symbol;
        String description;
        OrderState state;

        state = null;

        cursor = database.rawQuery("SELECT CODIGO,DESCRIPCION " +
                "FROM ESTADOS " +
                "WHERE CODIGO=?", new String[] {String.valueOf(code)});
        if (cursor!=null)
        {
            cursor.moveToFirst();
            if (cursor.getCount()!=0)
            {
                // Only the first character is kept, which matches the one-character string that
                // insert and update write.
                symbol = cursor.getString(0).charAt(0);
                description = cursor.getString(1);

                state = new OrderState(symbol, description);
            }

            cursor.close();
        }

        return state;
    }
}
