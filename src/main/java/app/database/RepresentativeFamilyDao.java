/*
 * Keeps the families assigned to each representative as rows of FAMILIAS_REPRESENTANTE, keyed by
 * representative id and family code, with a modification time in millis. insert, update, exists
 * and deleteByKey work on that pair. findByRepresentative lists a representative's rows and can
 * keep only families that still have usable articles. existsForRepresentative checks whether a
 * representative has any row at all.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.FamilyRepresentative;

import java.util.ArrayList;
import java.util.List;

public class RepresentativeFamilyDao {

    static void deleteByKey(SQLiteDatabase database, int commercial, String family) {

        // A null family or a representative of 0 silently deletes nothing.
        if (family != null && commercial != 0)
            database.delete("FAMILIAS_REPRESENTANTE", "REPRESENTANTE=? AND FAMILIA=?", new String[] {String.valueOf(commercial), family});
    }

    static void deleteAll(SQLiteDatabase database) {
        database.delete("FAMILIAS_REPRESENTANTE", null, null);
    }

    static boolean exists(SQLiteDatabase database, int commercial, String family) {

        boolean exists = false;

        // A null family returns false without querying. A representative of 0 is still queried
        // here, unlike in existsForRepresentative.
        if (family != null) {

            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE WHERE REPRESENTANTE=? AND FAMILIA=?",
                    new String[] {String.valueOf(commercial), family});
            cursor.moveToFirst();

            exists = cursor.getInt(0) > 0;

            cursor.close();
        }

        return exists;
    }

    static void insert(SQLiteDatabase database, FamilyRepresentative familyRepresentative) {

        ContentValues values = new ContentValues();
        values.put("REPRESENTANTE", familyRepresentative.getRepresentativeId());
        values.put("FAMILIA", familyRepresentative.getFamilyCode());
        values.put("FECHA_MODIFICACION", familyRepresentative.getModificationMillis());
        database.insertOrThrow("FAMILIAS_REPRESENTANTE", null, values);
    }

    /**
     * The WHERE key is taken from the object and the same key values are written back, so the row
     * keeps its key and only FECHA_MODIFICACION changes. If the pair does not exist, nothing is
     * written and nothing is inserted.
     */
    static void update(SQLiteDatabase database, FamilyRepresentative familyRepresentative) {

        ContentValues values = new ContentValues();
        values.put("REPRESENTANTE", familyRepresentative.getRepresentativeId());
        values.put("FAMILIA", familyRepresentative.getFamilyCode());
        values.put("FECHA_MODIFICACION", familyRepresentative.getModificationMillis());
        database.update("FAMILIAS_REPRESENTANTE", values, "REPRESENTANTE=? AND FAMILIA=?",
                new String[] {String.valueOf(familyRepresentative.getRepresentativeId()), familyRepresentative.getFamilyCode()});
    }

    static List<FamilyRepresentative> findByRepresentative(SQLiteDatabase database, int commercial, boolean withArticlesOnly) {

        String query = "SELECT REPRESENTANTE, FAMILIA, FECHA_MODIFICACION FROM FAMILIAS_REPRESENTANTE FR WHERE FR.REPRESENTANTE=? ";

        // Keeps a family only if it has at least one article with DESFASADO=0 and ESTADO not 'W',
        // or if its code appears in ARTICULOS_FAMILIAS.
        if (withArticlesOnly) {
            query += "AND ((SELECT COUNT(A.AUTONUM) FROM ARTICULOS A WHERE A.FAMILIA=FR.FAMILIA AND A.DESFASADO=0 AND A.ESTADO<>'W')>0" +
                    " OR FR.FAMILIA IN (SELECT FAMILIA_CODIGO FROM ARTICULOS_FAMILIAS))";
        }

        Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(commercial)});
        List<FamilyRepresentative> familyRepresentatives = new ArrayList<>();

        if (cursor != null) {

            // moveToFirst is called before the count check. It returns false on an empty result,
            // and the loop is skipped by the check that follows.
            cursor.moveToFirst();

            if (cursor.getCount() != 0) {

                do {

                    int representative = cursor.getInt(0);
                    String family = cursor.getString(1);
                    long modification = cursor.getLong(2);

                    familyRepresentatives.add(new FamilyRepresentative(representative, family, modification));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return familyRepresentatives;
    }

    static boolean existsForRepresentative(SQLiteDatabase database, int commercial) {

        boolean exists = false;

        // A representative of 0 reports false without querying.
        if (commercial != 0) {

            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE WHERE REPRESENTANTE=?",
                    new String[] {String.valueOf(commercial)});
            cursor.moveToFirst();

            exists = cursor.getInt(0) > 0;

            cursor.close();
        }

        return exists;
    }
}
