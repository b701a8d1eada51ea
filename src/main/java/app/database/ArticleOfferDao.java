/*
 * Stores and reads OFERTAS_ARTICULOS rows, where an offer key (type, code, tariff, customer)
 * covers one row per article. insert and deleteByKey write and remove rows. findByKey reads one
 * article's row, findAllByKey reads every article under a key, and existsForArticle only counts
 * the rows for an article. queryOfferLineTotals returns an open cursor that sets each offer
 * article against the quantities already on one document's lines, and the caller must close it.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.ArticleOffer;
import app.log.LogReporter;

import java.util.ArrayList;
import java.util.List;

class ArticleOfferDao
{
    static void deleteAll(SQLiteDatabase database)
    {
        database.delete("OFERTAS_ARTICULOS", null, null);
    }

    /**
     * Deletes every article row under the offer key in one call. The type char becomes a
     * one-character string, the same way insert stores TIPO, so the comparison matches.
     */
    static void deleteByKey(SQLiteDatabase database, char oType, String article, int tariffId, int customerId)
    {
        database.delete("OFERTAS_ARTICULOS", "TIPO=? AND CODIGO=? AND TARIFA=? AND CLIENTE=?", new String[] { oType + "" , article, String.valueOf(tariffId), String.valueOf(customerId) });
    }

    /**
     * An article number of 0 returns false at once, without a query.
     */
    static boolean existsForArticle(SQLiteDatabase database, int num)
    {
        Cursor cursor;
        boolean isCached;

        if (num!=0)
        {
            cursor = database.rawQuery("SELECT COUNT(*) " +
                    "FROM OFERTAS_ARTICULOS " +
                    "WHERE ARTICULO=" + num, null);
            cursor.moveToFirst();
            // COUNT(*) always yields exactly one row, so moveToFirst can be followed by getInt(0)
            // with no count check.
            isCached = cursor.getInt(0) > 0;
            cursor.close();
        }
        else
        {
            isCached = false;
        }

        return isCached;
    }

    static void insert(SQLiteDatabase database, ArticleOffer offer)
    {
        ContentValues values;

        values = new ContentValues();

        values.put("TIPO", offer.getType() + "");
        values.put("CODIGO", offer.getCode());
        values.put("TARIFA", offer.getTariffId());
        values.put("CLIENTE", offer.getCustomerId());
        values.put("INDICE", offer.getIndex());
        values.put("ARTICULO", offer.getArticleId());
        values.put("PRECIO", offer.getUnitPrice());
        values.put("DTO", offer.getDiscount());
        values.put("CANTIDAD", offer.getQuantity());

        // insertOrThrow raises an SQLException when the row is rejected, instead of returning -1,
        // so a constraint failure reaches the caller.
        database.insertOrThrow("OFERTAS_ARTICULOS", null, values);
    }

    /**
     * Matches the four key fields plus the article id. Returns null when no row matches, and reads
     * only the first row if several match.
     */
    static ArticleOffer findByKey(SQLiteDatabase database, char oType, String article, int tariffId, int customerId, int articleId)
    {
        Cursor cursor;
        ArticleOffer aOffer;
        int index;
        float unitPrice;
        float discount;
        float quantity;

        aOffer = null;

        cursor = database.rawQuery("SELECT " +
                "INDICE, PRECIO, DTO, CANTIDAD " +
                "FROM OFERTAS_ARTICULOS " +
                "WHERE TIPO=? AND CODIGO=? AND TARIFA=? AND CLIENTE=? AND ARTICULO=?", new String[] { oType + "" , article, String.valueOf(tariffId), String.valueOf(customerId), String.valueOf(articleId) });
        if (cursor!=null && cursor.getCount()!=0)
        {
            cursor.moveToFirst();
            index = cursor.getInt(0);
            unitPrice = cursor.getFloat(1);
            discount =cursor.getFloat(2);
            quantity = cursor.getFloat(3);

            // The key fields and the article id are copied from the arguments rather than read
            // back, because the WHERE clause matched exactly those values.
            aOffer = new ArticleOffer(oType, article, tariffId, customerId, index, articleId, unitPrice, discount, quantity);
        }
        if (cursor!=null)
        {
            cursor.close();
        }

        return aOffer;
    }

    /**
     * Returns one ArticleOffer per matching row, or an empty list. The query has no ORDER BY, so
     * the rows come in whatever order SQLite yields them.
     */
    static List<ArticleOffer> findAllByKey(SQLiteDatabase database, char oType, String article, int tariffId, int customerId)
    {
        List<ArticleOffer> res;
        Cursor cursor;
        int index;
        int articleId;
        float unitPrice;
        float discount;
        float quantity;

        res = new ArrayList<ArticleOffer>();

        cursor = database.rawQuery("SELECT " +
                "INDICE, ARTICULO, PRECIO, DTO, CANTIDAD " +
                "FROM OFERTAS_ARTICULOS " +
                "WHERE TIPO=? AND CODIGO=? AND TARIFA=? AND CLIENTE=?", new String[] { oType + "" , article, String.valueOf(tariffId), String.valueOf(customerId) });
        // Logs the SQL text with its placeholders, not the bound values.
        LogReporter.logInfo("DBOfertaArticulo", "Obtener oferta aticulos: " + "SELECT " +
                "INDICE, ARTICULO, PRECIO, DTO, CANTIDAD " +
                "FROM OFERTAS_ARTICULOS " +
                "WHERE TIPO=? AND CODIGO=? AND TARIFA=? AND CLIENTE=?");
        if (cursor!=null && cursor.getCount()!=0)
        {
            cursor.moveToFirst();
            do
            {
                index = cursor.getInt(0);
                articleId = cursor.getInt(1);
                unitPrice = cursor.getFloat(2);
                discount =cursor.getFloat(3);
                quantity = cursor.getFloat(4);

                res.add(new ArticleOffer(oType, article, tariffId, customerId, index, articleId, unitPrice, discount, quantity));
            } while (cursor.moveToNext());
        }
        if (cursor!=null)
        {
            cursor.close();
        }

        return res;
    }

    // The offer code filters both the document lines and the offer articles
    static Cursor queryOfferLineTotals(SQLiteDatabase database, int year, int num, String offerCode, char oType, int tariffId, int customerId)
    {
        // The LEFT JOIN keeps offer articles that have no matching line; their LINEA_CANTIDAD is
        // NULL. Only lines with the given year and number count. Lines with no offer code, or with
        // an origin other than 'C', always count, while origin 'C' lines count only if their offer
        // code equals offerCode. Rows where OA.CANTIDAD is 0 or less are left out. Example: the
        // offer needs 3 of article 10 and two lines hold 2 each, giving the row (10, 3, 4). The
        // bound values follow the seven placeholders in order: year, number, offerCode, type,
        // offerCode, tariff, customer.
        return database.rawQuery("SELECT OA.ARTICULO, OA.CANTIDAD, SUM(L.CANTIDAD) AS LINEA_CANTIDAD " +
                "FROM OFERTAS_ARTICULOS OA " +
                "LEFT JOIN DOCUMENTOS_LINEAS L ON OA.ARTICULO=L.ARTICULO AND L.EJERCICIO=? AND L.NUMERO=? " +
                "AND (L.OFERTA_CODIGO IS NULL OR L.OFERTA_ORIGEN<>'C' OR (L.OFERTA_ORIGEN='C' AND L.OFERTA_CODIGO=?)) " +
                "WHERE OA.TIPO=? AND OA.CODIGO=? AND OA.TARIFA=? AND OA.CLIENTE=? AND OA.CANTIDAD>0 " +
                "GROUP BY 1,2 " +
                "ORDER BY 1", new String[]{String.valueOf(year), String.valueOf(num), offerCode, "" + oType, offerCode, String.valueOf(tariffId), String.valueOf(customerId)});
    }
}
