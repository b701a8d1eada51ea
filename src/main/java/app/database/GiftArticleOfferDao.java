/*
 * Stores and reads the gift-article rows of offers in OFERTAS_ARTICULOS_REGALO. Each row is
 * addressed by a four-part key (offer type, code, rate, customer) and carries an index and an
 * article id. deleteByKey, insert and findByKey all turn the type char into a one-character
 * string, so rows written by insert match later lookups on the same key. queryApplicableOffers
 * joins a document's lines with these rows and with the OFERTAS table to list the offers that
 * apply to that document.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.Document;
import app.document.model.GiftArticleOffer;
import app.log.LogReporter;

import java.util.ArrayList;
import java.util.List;

class GiftArticleOfferDao {

    static void deleteAll(SQLiteDatabase database) {
        database.delete("OFERTAS_ARTICULOS_REGALO", null, null);
    }

    /**
     * Concatenating the char with "" binds it as text, the same form insert stores in TIPO. Every
     * row that shares the four key values is removed.
     */
    static void deleteByKey(SQLiteDatabase database, char offerType, String offerCode, int rateCode, int customerCode) {
        database.delete("OFERTAS_ARTICULOS_REGALO", "TIPO=? AND CODIGO=? AND TARIFA=? AND CLIENTE=?",
                new String[] {offerType + "", offerCode, String.valueOf(rateCode), String.valueOf(customerCode)});
    }

    static boolean existsForArticle(SQLiteDatabase database, int articleId) {
        boolean exists = false;

        // An article id of 0 skips the query and reports false.
        if (articleId != 0) {
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM OFERTAS_ARTICULOS_REGALO WHERE ARTICULO=" + articleId, null);
            // COUNT(*) always returns exactly one row, so moving to the first row is enough before
            // reading it.
            cursor.moveToFirst();
            exists = cursor.getInt(0) > 0;
            cursor.close();
        }

        return exists;
    }

    static void insert(SQLiteDatabase database, GiftArticleOffer offer) {
        LogReporter.logInfo("DBOfertasArticuloRegalo", "Insertando Oferta Articulo Regalo [" + offer.getType() + ", " + offer.getCode() +
                ", " + offer.getRateId() + ", " + offer.getCustomerId() + ", " + offer.getIndex() + ", " + offer.getArticleId() + "]");

        ContentValues values = new ContentValues();
        values.put("TIPO", offer.getType() + "");
        values.put("CODIGO", offer.getCode());
        values.put("TARIFA", offer.getRateId());
        values.put("CLIENTE", offer.getCustomerId());
        values.put("INDICE", offer.getIndex());
        values.put("ARTICULO", offer.getArticleId());
        // insertOrThrow throws SQLException when the row cannot be stored, where insert would
        // return -1.
        database.insertOrThrow("OFERTAS_ARTICULOS_REGALO", null, values);
    }

    /**
     * Matches the document's lines by year, series, type and number, and skips lines whose
     * PRECIO_ORIGEN is 'O'. An offer must have type 'C', a minimum quantity above 0, and be
     * unlimited or have a start date strictly before and an end date strictly after the document
     * date in millis. The customer and rate must equal the document's or be 0. DESC ordering puts
     * specific rows before generic ones: an offer for customer 12 comes before one for customer 0.
     * The caller must read and close the returned cursor.
     */
    static Cursor queryApplicableOffers(SQLiteDatabase database, Document document) {
        return database.rawQuery(
                "SELECT O.CODIGO, O.CANTIDAD_MINIMA, O.CANTIDAD_ARTICULO_SC, L.LINEA, L.ARTICULO_AUTONUM, L.CANTIDAD " +
                        "FROM DOCUMENTOS_LINEAS L " +
                        "INNER JOIN OFERTAS_ARTICULOS_REGALO OAR ON OAR.ARTICULO=L.ARTICULO_AUTONUM " +
                        "INNER JOIN OFERTAS O ON O.TIPO=OAR.TIPO AND O.CODIGO=OAR.CODIGO " +
                        "AND O.TARIFA=OAR.TARIFA AND O.CLIENTE=OAR.CLIENTE " +
                        "WHERE L.EJERCICIO=" + document.getYear() +
                        " AND L.CANAL=" + document.getSeries() +
                        " AND L.TIPO='" + document.getType() + "'" +
                        " AND L.NUMERO=" + document.getNumber() + " AND L.PRECIO_ORIGEN<>'O' AND O.TIPO='C' AND O.CANTIDAD_MINIMA>0" +
                        " AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<"+document.getDate().getTimeInMillis()+" AND O.FECHA_FIN>"+document.getDate().getTimeInMillis()+"))" +
                        " AND (O.CLIENTE="+document.getHeaderId()+" OR O.CLIENTE=0)" +
                        " AND (O.TARIFA="+document.getTaxGroupId()+" OR O.TARIFA=0)" +
                        " ORDER BY O.TIPO DESC, O.CLIENTE DESC, O.TARIFA DESC", null);
    }

    static List<GiftArticleOffer> findByKey(SQLiteDatabase database, char offerType, String offerCode, int rateCode, int
            customerCode) {

        List<GiftArticleOffer> giftOffers = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT INDICE, ARTICULO FROM OFERTAS_ARTICULOS_REGALO WHERE TIPO=? AND CODIGO=? AND TARIFA=? AND " +
                        "CLIENTE=?",
                new String[] {offerType + "", offerCode, String.valueOf(rateCode), String.valueOf(customerCode)});

        // No matching rows gives an empty list, never null.
        if (cursor != null && cursor.getCount() != 0) {

            cursor.moveToFirst();

            do {

                int index = cursor.getInt(0);
                int articleId = cursor.getInt(1);

                // The key fields come from the arguments, because the query filters on exactly
                // those values.
                giftOffers.add(new GiftArticleOffer(offerType, offerCode, rateCode, customerCode, index, articleId));

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return giftOffers;
    }
}
