/*
 * Stores Brand objects in the MARCAS table and rebuilds them from it, using static methods that
 * each take an open SQLiteDatabase from the caller. Inserts and updates stamp the row with the
 * current time, and readers build a Brand from name, alias, discount and that stored timestamp.
 * The two list queries join ARTICULOS so that only brands with qualifying articles come back, and
 * findByFamily resolves each code it finds through findByCode, which costs one extra query per
 * result.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Brand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads and writes MARCAS rows. CODIGO holds the Brand name, DESCRIPCION the alias and DESCUENTO
 * the average, which is read back as the discount.
 */
class BrandDao {

    /**
     * insertOrThrow raises SQLException instead of returning -1 when SQLite rejects the row, so a
     * caller that may meet a brand already stored should check exists first and call update
     * instead.
     */
    static void insert(SQLiteDatabase database, Brand brand) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", brand.getName());
        values.put("DESCRIPCION", brand.getAlias());
        values.put("DESCUENTO", brand.getDiscount());
        // FECHA_MODIFICACION is set from the current time in epoch milliseconds on every insert
        // and update. It is never taken from the Brand.
        Calendar calendar = Calendar.getInstance();
        long milliseconds = calendar.getTimeInMillis();
        values.put("FECHA_MODIFICACION", milliseconds);
        database.insertOrThrow("MARCAS", null, values);
    }

    /**
     * CODIGO appears only in the WHERE clause, so the brand name is never rewritten here. When no
     * row has that name, the update changes nothing and reports no error.
     */
    static void update(SQLiteDatabase database, Brand brand) {
        ContentValues values = new ContentValues();
        values.put("DESCRIPCION", brand.getAlias());
        values.put("DESCUENTO", brand.getDiscount());
        Calendar calendar = Calendar.getInstance();
        long milliseconds = calendar.getTimeInMillis();
        values.put("FECHA_MODIFICACION", milliseconds);
        String selection = "CODIGO=?";
        String[] arguments = {brand.getName()};
        database.update("MARCAS", values, selection, arguments);
    }

    /**
     * A null code returns without touching the table; otherwise every row with that CODIGO is
     * removed.
     */
    static void deleteByCode(SQLiteDatabase database, String code) {
        if (code != null) {
            String selection = "CODIGO=?";
            String[] arguments = {code};
            database.delete("MARCAS", selection, arguments);
        }
    }

    static void deleteAll(SQLiteDatabase database) {
        database.delete("MARCAS", null, null);
    }

    /**
     * Returns null when code is null or no row matches. CODIGO is not selected, so the Brand takes
     * its name from the argument and only alias, discount and timestamp come from the row.
     */
    static Brand findByCode(SQLiteDatabase database, String code) {
        Brand course = null;
        if (code != null) {
            String[] arguments = {code};
            @SuppressLint("Recycle") Cursor cursor = database.rawQuery("SELECT DESCRIPCION, DESCUENTO, FECHA_MODIFICACION FROM MARCAS WHERE CODIGO=?", arguments);
            if (cursor != null) {
                cursor.moveToFirst();
                // moveToFirst on an empty result just returns false, so this count check keeps the
                // column reads off a row that does not exist.
                if (cursor.getCount() != 0) {
                    String alias = cursor.getString(0);
                    float discount = cursor.getFloat(1);
                    long milliseconds = cursor.getLong(2);
                    course = new Brand(code, alias, discount, milliseconds);
                }
                cursor.close();
            }
        }
        return course;
    }

    /**
     * A brand is listed only if at least one ARTICULOS row references it with DESFASADO=0 and
     * ESTADO other than 'W'. DISTINCT folds the one-row-per-article join back to one row per
     * brand, sorted by alias. No match gives an empty list, not null.
     */
    static List<Brand> findAllWithArticles(SQLiteDatabase database) {
        List<Brand> allBrands = new ArrayList<>();
        String query = "SELECT DISTINCT M.CODIGO, M.DESCRIPCION, M.DESCUENTO, M.FECHA_MODIFICACION FROM MARCAS M JOIN ARTICULOS A ON M.CODIGO = A.MARCA WHERE A.DESFASADO=0 AND A.ESTADO<>'W' ORDER BY M.DESCRIPCION";
        @SuppressLint("Recycle") Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    String code = cursor.getString(0);
                    String description = cursor.getString(1);
                    float discount = cursor.getFloat(2);
                    long milliseconds = cursor.getLong(3);
                    Brand course = new Brand(code, description, discount, milliseconds);
                    allBrands.add(course);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return allBrands;
    }

    static List<Brand> findByFamily(SQLiteDatabase database, final String family) {
        List<Brand> allBrands = new ArrayList<>();
        // A null family yields an empty list. Each distinct MARCA code is passed to findByCode
        // while this cursor is still open, and the join only returns codes that had a MARCAS row
        // when the query ran.
        if (family != null) {
            String[] arguments = { family };
            String query = "SELECT DISTINCT MARCA FROM ARTICULOS A JOIN MARCAS M ON A.MARCA = M.CODIGO WHERE A.FAMILIA=? ";
            query += "AND A.DESFASADO=0 AND A.ESTADO<>'W' ";
            query += "ORDER BY M.DESCRIPCION";
            @SuppressLint("Recycle") Cursor cursor = database.rawQuery(query, arguments);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() != 0) {
                    do {
                        String brand = cursor.getString(0);
                        Brand course = findByCode(database, brand);
                        allBrands.add(course);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return allBrands;
    }

    static boolean exists(SQLiteDatabase database, final String brand) {
        boolean exists = false;
        if (brand != null) {
            String[] arguments = { brand };
            @SuppressLint("Recycle") Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM MARCAS WHERE CODIGO=?", arguments);
            // COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) need no
            // emptiness check. A null brand answers false without querying.
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0)
                exists = true;
            cursor.close();
        }
        return exists;
    }
}
