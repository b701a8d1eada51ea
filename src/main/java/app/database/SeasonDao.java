/*
 * Stores seasons in TEMPORADAS, keyed by CODIGO, which holds the Season's getName value; getAlias
 * goes to DESCRIPCION, along with the discount. Calls with a null code do nothing: delete skips,
 * exists returns false and find returns null. insert and update stamp FECHA_MODIFICACION with the
 * current time in milliseconds, and find and findAll pass that stored time back into each Season.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Season;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class SeasonDao {

    /**
     * Borra de la base de datos una temporada indicada.
     *
     * @param db     base de datos
     * @param season identificador de temporada
     */
    static void delete(SQLiteDatabase db, String season) {

        if (season != null) {

            db.delete("TEMPORADAS", "CODIGO=?", new String[]{season});
        }
    }

    /**
     * Borra todas las temporadas de la base de datos.
     *
     * @param db base de datos
     */
    static void deleteAll(SQLiteDatabase db) {

        db.delete("TEMPORADAS", null, null);
    }

    /**
     * Indica si existe una temporada con un código indicado en la base de datos.
     *
     * @param db     base de datos
     * @param season identificador de temporada
     */
    static boolean exists(SQLiteDatabase db, String season) {

        boolean exists = false;
        if (season != null) {

            final String sqlCount = "SELECT COUNT(*) FROM TEMPORADAS WHERE CODIGO=?";
            // COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even
            // when no season matches.
            Cursor cursor = db.rawQuery(sqlCount, new String[]{season});
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    /**
     * Writes the code, description, discount and current time. insertOrThrow throws an exception
     * instead of returning -1 when the row can't be inserted.
     */
    static void insert(SQLiteDatabase db, Season item) {

        ContentValues values = new ContentValues();
        values.put("CODIGO", item.getName());
        values.put("DESCRIPCION", item.getAlias());
        values.put("DESCUENTO", item.getDiscount());
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        db.insertOrThrow("TEMPORADAS", null, values);
    }

    /**
     * Changes the description, discount and modification time of the row whose CODIGO equals
     * getName. The code itself is never rewritten, so giving a season a new code takes a delete
     * plus an insert.
     */
    static void update(SQLiteDatabase db, Season item) {

        ContentValues values = new ContentValues();
        values.put("DESCRIPCION", item.getAlias());
        values.put("DESCUENTO", item.getDiscount());
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        db.update("TEMPORADAS", values,
                "CODIGO=?",
                new String[]{item.getName()});
    }

    /**
     * Returns null when the code is null or not found. The code argument is passed into the result
     * because only the other columns are selected.
     */
    static Season find(SQLiteDatabase db, String codigo) {

        Season season = null;
        if (codigo != null) {

            final String sql =
                    "SELECT " +
                            "DESCRIPCION, " +
                            "DESCUENTO, "
                            + "FECHA_MODIFICACION" +
                            " FROM TEMPORADAS" +
                            " WHERE CODIGO=?";

            Cursor cursor = db.rawQuery(sql, new String[]{codigo});
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() != 0) {

                    String alias = cursor.getString(0);
                    float descuento = cursor.getFloat(1);
                    long modified = cursor.getLong(2);

                    season = new Season(codigo, alias, descuento, modified);
                }
                cursor.close();
            }
        }
        return season;
    }


    static List<Season> findAll(SQLiteDatabase db) {

        List<Season> seasons = new ArrayList<>();

        // Results are sorted by description rather than by code, and an empty table gives an empty
        // list.
        final String sql = "SELECT "
                + "CODIGO, "
                + "DESCRIPCION, "
                + "DESCUENTO, "
                + "FECHA_MODIFICACION" +
                " FROM TEMPORADAS" +
                " ORDER BY DESCRIPCION";


        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    String codigo = cursor.getString(0);
                    String alias = cursor.getString(1);
                    float descuento = cursor.getFloat(2);
                    long updated = cursor.getLong(3);

                    Season season = new Season(codigo, alias, descuento, updated);
                    seasons.add(season);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return seasons;
    }
}
