/*
 * Static helpers map Country objects to and from the PAISES table, keyed by CODIGO. Writers store
 * COMUNITARIO as 1 or 0 and store a zone of 0 as NULL; readers treat only 1 as communitary. A null
 * code or name makes the delete a no-op, makes existsPais return false and makes each lookup
 * return null, with no query run.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.clients.Country;

import java.util.ArrayList;
import java.util.List;

class PaisDao {

    static void deletePais(SQLiteDatabase db, String codigo) {
        if (codigo != null) {
            db.delete("PAISES", "CODIGO=?", new String[]{codigo});
        }
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("PAISES", null, null);
    }

    /**
     * COUNT(*) always returns one row, so the cursor is read without an empty check.
     */
    static boolean existsPais(SQLiteDatabase db, String codigo) {
        if (codigo != null) {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM PAISES WHERE CODIGO=?", new String[]{codigo});

            c.moveToFirst();

            boolean exists = c.getInt(0) > 0;

            c.close();

            return exists;
        }
        return false;
    }

    static void insertPais(SQLiteDatabase db, Country pais) {
        ContentValues cv = new ContentValues();

        cv.put("CODIGO", pais.getCode());
        cv.put("NOMBRE", pais.getName());
        // Booleans are stored as 1 or 0 to match the == 1 test in the readers.
        cv.put("COMUNITARIO", pais.isCommunitary() ? 1 : 0);
        // A zone of 0 means no zone and is stored as NULL.
        if (pais.getZone() != 0)
            cv.put("ZONA", pais.getZone());
        else
            cv.putNull("ZONA");

        // Throws an SQLException instead of returning -1 if the insert fails.
        db.insertOrThrow("PAISES", null, cv);
    }

    static void updatePais(SQLiteDatabase db, Country pais) {
        ContentValues cv = new ContentValues();

        cv.put("NOMBRE", pais.getName());
        cv.put("COMUNITARIO", pais.isCommunitary() ? 1 : 0);
        if (pais.getZone() != 0)
            cv.put("ZONA", pais.getZone());
        else
            cv.putNull("ZONA");

        // CODIGO is the lookup key and is not rewritten; a code with no row changes nothing.
        db.update("PAISES", cv, "CODIGO=?", new String[]{pais.getCode()});
    }

    /**
     * Returns the country with the given code, or null when the code is null or has no row.
     */
    static Country getPais(SQLiteDatabase db, String code) {
        Country pais = null;

        if (code != null) {
            // PARAMETROS SQL CONTRA INYECCION
            Cursor c = db.rawQuery("SELECT NOMBRE,COMUNITARIO,ZONA FROM PAISES WHERE CODIGO=?", new String[]{code});

            if (c != null) {
                c.moveToFirst();
                if (c.getCount() != 0) { // DEBERIA SER 0 o 1

                    String nombre = c.getString(0);
                    boolean comunit = c.getInt(1) == 1;
                    int zona = c.getInt(2);

                    pais = new Country(code, nombre, comunit, zona);
                }
                c.close();
            }
        }

        return pais;
    }

    /**
     * Matches the name exactly; if several rows share a name, the first one the cursor returns is
     * used, and with no ORDER BY that choice is up to SQLite.
     */
    static Country getPaisByNombre(SQLiteDatabase db, String name) {
        Country pais = null;

        if (name != null) {
            // PARAMETROS SQL CONTRA INYECCION
            Cursor c = db.rawQuery("SELECT CODIGO,COMUNITARIO,ZONA FROM PAISES WHERE NOMBRE=?", new String[]{name});

            if (c != null) {
                c.moveToFirst();
                if (c.getCount() != 0) {
                    String code = c.getString(0);
                    boolean comunit = c.getInt(1) == 1;
                    int zona = c.getInt(2);

                    pais = new Country(code, name, comunit, zona);
                }
                c.close();
            }
        }

        return pais;
    }

    static List<Country> listPaises(SQLiteDatabase db) {
        List<Country> paises = new ArrayList<>();

        // Sorted by name for display; a null selection-args array is allowed because the query has
        // no placeholders.
        Cursor c = db.rawQuery("SELECT CODIGO,NOMBRE,COMUNITARIO,ZONA FROM PAISES ORDER BY NOMBRE", null);

        if (c != null && c.getCount() > 0) {
            // Stops at isLast, so it relies on the getCount guard above to skip an empty table.
            for (c.moveToFirst(); ; c.moveToNext()) {

                String code = c.getString(0);
                String nombre = c.getString(1);
                boolean comunit = c.getInt(2) == 1;
                int zona = c.getInt(3);

                Country pais = new Country(code, nombre, comunit, zona);
                paises.add(pais);

                if (c.isLast()) break;
            }
        }
        if (c != null) {
            c.close();
        }

        return paises;
    }


}
