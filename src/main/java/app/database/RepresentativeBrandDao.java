/*
 * Keeps the brands assigned to each representative in MARCAS_REPRESENTANTE, one row per
 * representative and brand pair with a modification time, and converts rows to BrandRef objects.
 * delete, exists and update locate a row by the REPRESENTANTE and MARCA pair. findAll and
 * hasBrands work on all brands of one representative. findAll can narrow its result with a
 * correlated subquery on the ARTICULOS table.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.BrandRef;

import java.util.ArrayList;
import java.util.List;

public class RepresentativeBrandDao {

    /**
     * Does nothing when brand is null or representativeCode is 0, so a zero code never deletes
     * rows.
     */
    static void delete(SQLiteDatabase db, int representativeCode, String brand) {
        if (brand != null && representativeCode != 0) {
            db.delete("MARCAS_REPRESENTANTE", "REPRESENTANTE=? AND MARCA=?",
                    new String[] {
                            String.valueOf(representativeCode),
                            brand
                    });
        }
    }

    /**
     * Empties the table for all representatives at once.
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("MARCAS_REPRESENTANTE", null, null);
    }

    /**
     * A null brand returns false without querying. Otherwise COUNT(*) always gives one row to
     * read.
     */
    static boolean exists(SQLiteDatabase db, int representativeCode, String brand) {
        boolean exists = false;
        if (brand != null) {
            String queryString = "SELECT COUNT(*) FROM MARCAS_REPRESENTANTE WHERE REPRESENTANTE=? AND MARCA=?";
            String rawCodeString = String.valueOf(representativeCode);
            Cursor c = db.rawQuery(queryString, new String[] { rawCodeString, brand });
            c.moveToFirst();
            exists = c.getInt(0) > 0;
            c.close();
        }
        return exists;
    }

    /**
     * insertOrThrow raises an SQLException when the row cannot be added, for example on a
     * constraint violation.
     */
    static void insert(SQLiteDatabase db, BrandRef brand) {
        ContentValues values = new ContentValues();
        values.put("REPRESENTANTE", brand.getRepresentativeCode());
        values.put("MARCA", brand.getBrand());
        values.put("FECHA_MODIFICACION", brand.getModifiedDate());
        db.insertOrThrow("MARCAS_REPRESENTANTE", null, values);
    }

    /**
     * Matches on the BrandRef's own representative and brand and writes those same values back, so
     * in effect only FECHA_MODIFICACION changes.
     */
    static void update(SQLiteDatabase db, BrandRef brand) {
        ContentValues values = new ContentValues();
        values.put("REPRESENTANTE", brand.getRepresentativeCode());
        values.put("MARCA", brand.getBrand());
        values.put("FECHA_MODIFICACION", brand.getModifiedDate());
        db.update("MARCAS_REPRESENTANTE", values, "REPRESENTANTE=? AND MARCA=?",
                new String[] {
                                String.valueOf(brand.getRepresentativeCode()),
                                brand.getBrand() });
    }

    /**
     * Returns the brands of one representative as BrandRef objects, or an empty list when none
     * match.
     */
    static List<BrandRef> findAll(SQLiteDatabase db, int representativeCode, boolean includeStock) {
        List<BrandRef> brands;
        brands = new ArrayList<>();
        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append("SELECT REPRESENTANTE, MARCA, FECHA_MODIFICACION " +
                             "FROM MARCAS_REPRESENTANTE MR WHERE REPRESENTANTE=? ");
        // Restrict to brands that still have active articles
        if (includeStock) {
            // The subquery counts ARTICULOS rows with the same MARCA, DESFASADO=0 and an ESTADO
            // other than 'W'. The brand is kept only when that count is above zero.
            queryStringBuilder.append("AND (SELECT COUNT(A.AUTONUM) FROM ARTICULOS A " +
                                     "WHERE A.MARCA=MR.MARCA AND A.DESFASADO=0 AND A.ESTADO<>'W')>0 ");
        }
        String queryString = queryStringBuilder.toString();
        String rawCodeString = String.valueOf(representativeCode);
        Cursor c = db.rawQuery(queryString, new String[] { rawCodeString });
        if (c != null) {
            // moveToFirst runs before the getCount check. On an empty cursor it just returns false
            // and the loop is skipped.
            c.moveToFirst();
            if (c.getCount() != 0) {
                do {
                    int representative = c.getInt(0);
                    String brand = c.getString(1);
                    long modifiedDate = c.getLong(2);
                    BrandRef brandRef = new BrandRef(representative, brand, modifiedDate);
                    brands.add(brandRef);
                } while (c.moveToNext());
            }
            c.close();
        }
        return brands;
    }

    /**
     * A code of 0 returns false without querying the table. Otherwise the result is true when at
     * least one brand row exists for the code.
     */
    static boolean hasBrands(SQLiteDatabase db, int representativeCode) {
        boolean hasBrands = false;
        if (representativeCode != 0) {
            String queryString = "SELECT COUNT(*) FROM MARCAS_REPRESENTANTE WHERE REPRESENTANTE=?";
            String rawCodeString = String.valueOf(representativeCode);
            Cursor c = db.rawQuery(queryString, new String[] { rawCodeString });
            c.moveToFirst();
            hasBrands = c.getInt(0) > 0;
            c.close();
        }
        return hasBrands;
    }

}
