/*
 * Maintains the ARTICULOS_FAMILIAS link table between article autonums and family codes, and turns
 * an article's links into Family objects by joining FAMILIAS. Every method is a package-private
 * static that works on an SQLiteDatabase the caller has already opened. Links are written one pair
 * at a time with replace and removed either as one pair or all at once.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Family;

import java.util.ArrayList;
import java.util.List;

public class ArticleFamilyDao
{
    /**
     * Both the autonum and the family code must match, so only that one pair is unlinked and the
     * article's other families stay linked.
     */
    static void deleteLink(SQLiteDatabase database, int num, String code)
    {
        database.delete("ARTICULOS_FAMILIAS", "ARTICULO_AUTONUM=? AND FAMILIA_CODIGO=?", new String[] {String.valueOf(num), code});
    }

    static void deleteAll(SQLiteDatabase database)
    {
        database.delete("ARTICULOS_FAMILIAS", null, null);
    }

    /**
     * replace inserts the row, but if a constraint on the table reports a conflict it deletes the
     * clashing row first instead of failing, so saving the same pair again does not throw.
     */
    static void saveLink(SQLiteDatabase database, int autonum, String officialCode)
    {
        ContentValues values;

        values = new ContentValues();

        values.put("ARTICULO_AUTONUM", autonum);
        values.put("FAMILIA_CODIGO", officialCode);

        database.replace("ARTICULOS_FAMILIAS", null, values);
    }

    /**
     * Returns an empty list, never null, when the article has no links. The inner join drops any
     * link whose family code has no row in FAMILIAS.
     */
    static List<Family> findFamiliesByArticle(SQLiteDatabase database, int autonum)
    {
        Cursor cursor;
        List<Family> group;
        Family aGroup;
        String code;
        String description;
        float discount;
        String father;
        int order;
        int level;
        long modificationDate;

        group = new ArrayList<>();

        cursor = database.rawQuery("SELECT F.CODIGO, F.DESCRIPCION, F.DESCUENTO, F.PADRE, F.ORDEN, F.NIVEL, F.FECHA_MODIFICACION " +
                "FROM ARTICULOS_FAMILIAS AF " +
                "INNER JOIN FAMILIAS F ON AF.FAMILIA_CODIGO = F.CODIGO " +
                "WHERE AF.ARTICULO_AUTONUM = ? ", new String[] { String.valueOf(autonum) });
        if (cursor!=null && cursor.getCount()>0)
        {
            cursor.moveToFirst();
            do
            {
                code = cursor.getString(0);
                description = cursor.getString(1);
                discount = cursor.getFloat(2);
                // A NULL PADRE is turned into null explicitly, because Cursor leaves the result of
                // getString on NULL up to the implementation.
                if (cursor.isNull(3))
                {
                    father = null;
                }
                else
                {
                    father = cursor.getString(3);
                }
                order = cursor.getInt(4);
                level = cursor.getInt(5);
                modificationDate = cursor.getLong(6);

                aGroup = new Family(code, description, discount, father, order, level, modificationDate);
                group.add(aGroup);
            } while (cursor.moveToNext());
        }
        // The close sits outside the row check so that an empty cursor is released as well.
        if (cursor!=null)
        {
            cursor.close();
        }

        return group;
    }
}
