/*
 * Stores and reads per-client article entries in COD_ART_CLI. Each entry is keyed by the four
 * columns AUTONUM, COLOR, TALLA and CLIENTE, which every single-row delete, lookup and update
 * binds as parameters. Insert writes the entity's full set of values, while update changes only
 * the pricing columns CODCLIENTE, PVP, DTO, TARIFA and FECHA_MODIFICACION. Insert and update turn
 * a null color into three blanks, but the existence check and the single-row read return false or
 * null for a null color without running a query. A modification date of 0 is written as SQL NULL.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.ArticleColorEntity;

class ClientArticleCodeDao {
    /**
     * Removes every row matching all four key columns. The numeric ids and the size are bound as
     * their decimal strings, so they compare against the stored values through SQLite's type
     * affinity.
     */
    static void deleteClientArticleCode(SQLiteDatabase db, int articleId, int size, String color,
                                        int clientId){
        db.delete("COD_ART_CLI","AUTONUM=? AND COLOR=? AND TALLA=? AND CLIENTE=?",
                new String[]{String.valueOf(articleId),color,String.valueOf(size),
                        String.valueOf(clientId)});
    }

    static void deleteAllClientArticleCodes(SQLiteDatabase db){
        db.delete("COD_ART_CLI",null,null);
    }

    /**
     * COUNT(*) always yields exactly one row, even with no match, so moveToFirst and getInt(0)
     * need no emptiness check. Any count above zero gives true.
     */
    static boolean existsClientArticleCode(SQLiteDatabase db, int articleId, int size, String color,
                                           int clientId){
        if(color != null){
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM COD_ART_CLI WHERE " +
                            "AUTONUM=? AND COLOR=? AND TALLA=? AND CLIENTE=?",
                    new String[]{String.valueOf(articleId),color,String.valueOf(size),
                            String.valueOf(clientId)});

            c.moveToFirst();

            int i = c.getInt(0);

            c.close();

            return (i > 0);
        }
        else
            return false;
    }

    /**
     * insertOrThrow raises an SQLException when the row cannot be inserted, instead of returning
     * -1 like insert would.
     */
    static void insertClientArticleCode(SQLiteDatabase db, ArticleColorEntity item){
        ContentValues val = new ContentValues();
        val.put("AUTONUM",item.getArticleId());

        // A missing color is stored as three blanks
        if(item.getColor() != null)
            val.put("COLOR", item.getColor());
        else
            val.put("COLOR","   ");

        val.put("TALLA",item.getSize());
        val.put("CLIENTE", item.getClientId());
        val.put("CODCLIENTE", item.getClientCode());
        val.put("PVP", item.getPrice());
        val.put("DTO", item.getDiscount());
        val.put("TARIFA",item.getRate());

        if(item.getModificationDate() != 0)
            val.put("FECHA_MODIFICACION", item.getModificationDate());
        else
            val.putNull("FECHA_MODIFICACION");

        db.insertOrThrow("COD_ART_CLI",null,val);
    }

    /**
     * The key columns are bound in the WHERE clause and left out of the ContentValues, so they
     * keep their stored values. When no row matches, nothing changes and nothing is reported.
     */
    static void updateClientArticleCode(SQLiteDatabase db, ArticleColorEntity item){
        String color;

        if(item.getColor() != null)
            color = item.getColor();
        else
            color = "   ";

        ContentValues val = new ContentValues();

        val.put("CODCLIENTE", item.getClientCode());
        val.put("PVP", item.getPrice());
        val.put("DTO", item.getDiscount());
        val.put("TARIFA", item.getRate());

        if(item.getModificationDate() != 0)
            val.put("FECHA_MODIFICACION", item.getModificationDate());
        else
            val.putNull("FECHA_MODIFICACION");

        db.update("COD_ART_CLI",val, "AUTONUM=? AND COLOR=? AND TALLA=? AND CLIENTE=?",
                new String[]{String.valueOf(item.getArticleId()),
                        color,String.valueOf(item.getSize()),String.valueOf(item.getClientId())});
    }

    /**
     * The parameters come in a different order from the other methods here: color comes before
     * clientId, and size is last. The returned entity carries the given key values together with
     * the five selected columns. Null is returned when color is null or no row matches.
     */
    static ArticleColorEntity getClientArticleCode(SQLiteDatabase db, int articleId,
                                                              String color, int clientId, int size){
        if(color != null){
            Cursor c = db.rawQuery("SELECT CODCLIENTE, PVP, DTO, TARIFA, FECHA_MODIFICACION FROM COD_ART_CLI"+
                    " WHERE AUTONUM=? AND COLOR=? AND CLIENTE=? AND TALLA=?",
                    new String[]{String.valueOf(articleId), color, String.valueOf(clientId),
                            String.valueOf(size)});

            ArticleColorEntity item = null;

            if (c != null){
                c.moveToFirst();

                if (c.getCount() != 0){
                    String clientCode = c.getString(0);
                    float price = c.getFloat(1);
                    float discount = c.getFloat(2);
                    int rate;

                    // A NULL TARIFA is turned into rate 0 here, so a missing rate and an explicit
                    // 0 look the same to callers.
                    if(c.isNull(3))
                        rate = 0;
                    else
                        rate = c.getInt(3);

                    long modifDate = c.getLong(4);

                    item = new ArticleColorEntity(articleId,color,size,clientId,
                            clientCode,price,discount,rate,modifDate);
                }

                c.close();
            }

            return item;
        }else
            return null;
    }
}
