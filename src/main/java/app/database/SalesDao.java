/*
 * Manages served-sale rows in VENTAS_SERVIDAS, each addressed by the pair CLIENTE and AUTONUM, and
 * answers per-client queries over them. Writes copy ServedSale getters into columns one by one.
 * Reads map cursor indexes, in SELECT-list order, onto the ServedSale constructor arguments, so a
 * column list and its indexes must change together. FECHA holds epoch milliseconds, which lets the
 * cleanup and the date-range query compare it numerically with Calendar values.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.ArticleColor;
import app.document.model.ServedSale;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class SalesDao {
    /**
     * Deletes the rows whose CLIENTE equals the client id and whose AUTONUM equals the row id.
     */
    static void deleteSale(SQLiteDatabase db, int clientId, int rowId){
        db.delete("VENTAS_SERVIDAS", "CLIENTE=? AND AUTONUM=?",
                new String[]{String.valueOf(clientId),String.valueOf(rowId)});
    }

    static void deleteAllSales(SQLiteDatabase db){
        db.delete("VENTAS_SERVIDAS",null,null);
    }

    static void deleteSalesByClient(SQLiteDatabase db, int clientId){
        db.delete("VENTAS_SERVIDAS","CLIENTE=?", new String[]{String.valueOf(clientId)});
    }

    /**
     * COUNT(*) returns one row even when nothing matches, so column 0 can be read right after
     * moveToFirst. Any count above zero gives true.
     */
    static boolean existsSale(SQLiteDatabase db, int clientId, int rowId){
        boolean val = false;

        Cursor c = db.rawQuery("SELECT COUNT(*) FROM VENTAS_SERVIDAS WHERE CLIENTE=? AND AUTONUM=?",
                new String[]{String.valueOf(clientId),String.valueOf(rowId)});

        c.moveToFirst();

        int i = c.getInt(0);

        if (i > 0)
            val = true;

        c.close();

        return val;
    }

    /**
     * The ServedSale getters map onto the sale columns as they stand: getPeriodId fills CLIENTE
     * and getCourseId fills AUTONUM, and updateSale uses the same pairing. insertOrThrow raises an
     * SQLException when the insert fails instead of returning -1.
     */
    static void insertSale(SQLiteDatabase db, ServedSale item){
        ContentValues values = new ContentValues();
        values.put("CLIENTE",item.getPeriodId());
        values.put("AUTONUM",item.getCourseId());
        values.put("FECHA",item.getDate().getTimeInMillis());
        values.put("ARTICULO",item.getTypeId());
        // A missing color is stored as three blanks
        if (item.getCode() != null)
            values.put("COLOR", item.getCode());
        else
            values.put("COLOR","   ");

        values.put("TALLA",item.getOrdinal());

        // A null title is stored as an empty string, while the note is put as given, null
        // included.
        if (item.getTitle() != null)
            values.put("DOCUMENTO",item.getTitle());
        else
            values.put("DOCUMENTO","");

        values.put("CANTIDAD",item.getScore());
        values.put("PRECIO",item.getWeight());
        values.put("DTO",item.getAverage());
        values.put("DTO_IMPORTE",item.getMinimum());
        values.put("TOTAL",item.getMedian());
        values.put("DTO1",item.getDeviation());
        values.put("DTO2",item.getMaximum());

        // A timestamp of 0 means there is no modification date, and it is written as SQL NULL.
        if (item.getTimestamp() != 0)
            values.put("FECHA_MODIFICACION",item.getTimestamp());
        else
            values.putNull("FECHA_MODIFICACION");

        values.put("OBSERVACION",item.getNote());

        db.insertOrThrow("VENTAS_SERVIDAS",null,values);
    }

    /**
     * The cutoff is now minus the given number of calendar days, keeping the current time of day.
     * For days=30 called at noon, rows whose FECHA falls before noon thirty days earlier are
     * removed, and a row exactly at the cutoff stays. A days value of 0 or below leaves the table
     * untouched.
     */
    static void deleteSalesOlderThan(SQLiteDatabase db, int days){
        if(days > 0){
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -days);

            db.delete("VENTAS_SERVIDAS","FECHA < ?",
                    new String[]{Long.toString(c.getTimeInMillis())});
        }
    }

    /**
     * The row is found by AUTONUM and CLIENTE taken from the item's course and period ids, so
     * those two columns are never rewritten. Every other column is overwritten.
     */
    static void updateSale(SQLiteDatabase db, ServedSale item){
        ContentValues values = new ContentValues();
        values.put("FECHA",item.getDate().getTimeInMillis());
        values.put("ARTICULO",item.getTypeId());
        if (item.getCode() != null)
            values.put("COLOR", item.getCode());
        else
            values.put("COLOR","   ");

        values.put("TALLA",item.getOrdinal());

        if (item.getTitle() != null)
            values.put("DOCUMENTO",item.getTitle());
        else
            values.put("DOCUMENTO","");

        values.put("CANTIDAD",item.getScore());
        values.put("PRECIO",item.getWeight());
        values.put("DTO",item.getAverage());
        values.put("DTO_IMPORTE",item.getMinimum());
        values.put("TOTAL",item.getMedian());
        values.put("DTO1",item.getDeviation());
        values.put("DTO2",item.getMaximum());
        // The modification date is always stamped with the current time here, whatever the item's
        // timestamp holds; insertSale instead copies the item's value.
        values.put("FECHA_MODIFICACION",Calendar.getInstance().getTimeInMillis());

        // On update, a null note is saved as an empty string.
        if (item.getNote() != null)
            values.put("OBSERVACION", item.getNote());
        else
            values.put("OBSERVACION","");

        db.update("VENTAS_SERVIDAS",values,
                "AUTONUM=? AND CLIENTE=?",new String[]{String.valueOf(item.getCourseId()),
                        String.valueOf(item.getPeriodId())});
    }

    /**
     * Sums CANTIDAD per article and color over the client's sales and returns at most five
     * entries, largest total first. An empty list comes back when the client has no sales.
     */
    static List<ArticleColor> getTopArticles(SQLiteDatabase db, int clientId){
        List<ArticleColor> l = new ArrayList<>();

        // Because of the LEFT JOIN, a sale whose ARTICULO has no matching COLORESART row still
        // forms a group, but its A columns come back NULL.
        Cursor c = db.rawQuery("SELECT A.AUTONUM,A.COLOR,A.DESCRIPCION,A.URL,SUM(CANTIDAD) AS CANT FROM " +
                "VENTAS_SERVIDAS HV LEFT JOIN COLORESART A ON HV.ARTICULO = A.AUTONUM " +
                "WHERE HV.CLIENTE = ? "+
                "GROUP BY HV.ARTICULO,HV.COLOR " +
                "ORDER BY CANT DESC "+
                "LIMIT 5",new String[]{String.valueOf(clientId)});

        if(c != null){
            if(c.getCount() != 0 && c.moveToFirst()){
                do {
                    int articleId = c.getInt(0);
                    String code = c.getString(1);
                    String description = c.getString(2);
                    String url = c.getString(3);

                    // The false and 0 arguments are the same for every entry. The summed quantity
                    // CANT is used only for ordering and is not copied into the result.
                    ArticleColor a = new ArticleColor(articleId,code,description,false,0,url);
                    l.add(a);
                }while (c.moveToNext());
            }

            c.close();
        }

        return l;
    }

    /**
     * Returns null when no sale matches the client and row id. Otherwise it maps the first
     * matching row and passes the given ids back into the ServedSale.
     */
    static ServedSale getSale(SQLiteDatabase db, int clientId, int rowId){
        ServedSale item = null;

        Cursor c = db.rawQuery("SELECT FECHA, ARTICULO, COLOR, TALLA, DOCUMENTO, CANTIDAD, PRECIO, " +
                "DTO, DTO_IMPORTE, TOTAL, DTO1, DTO2, FECHA_MODIFICACION, OBSERVACION FROM " +
                "VENTAS_SERVIDAS WHERE CLIENTE=? AND AUTONUM=?",
                new String[]{String.valueOf(clientId),String.valueOf(rowId)});

        if (c != null && c.getCount() > 0){
            c.moveToFirst();

            long date = c.getLong(0);
            int articleId = c.getInt(1);
            String code = c.getString(2);
            int size = c.getInt(3);
            String title = c.getString(4);
            float units = c.getFloat(5);
            float price = c.getFloat(6);
            float disc1 = c.getFloat(7);
            float amountDisc = c.getFloat(8);
            float total = c.getFloat(9);
            float disc2 = c.getFloat(10);
            float disc3 = c.getFloat(11);
            long modDate = c.getLong(12);
            String note = c.getString(13);

            item = new ServedSale(clientId,rowId,date,articleId,code,size,title,units,price,disc1,
                    amountDisc,total,disc2,disc3,modDate,note);
        }

        if (c != null)
            c.close();

        return item;
    }

    /**
     * Builds the query text and its argument list together. The client id comes first, then two
     * copies of the filter pattern, then the two date bounds, matching the order in which the ?
     * placeholders are appended. An empty list is returned when nothing matches.
     */
    static List<ServedSale> getSales(SQLiteDatabase db, int clientId, boolean latestSales, String
            filter, Calendar dateFrom, Calendar dateTo){
        List<String> params = new ArrayList<>();
        params.add(String.valueOf(clientId));

        String query = "SELECT H.AUTONUM, H.FECHA, H.ARTICULO, H.COLOR, H.TALLA, H.DOCUMENTO, " +
                "H.CANTIDAD, H.PRECIO, H.DTO, H.DTO_IMPORTE, H.TOTAL, H.DTO1, H.DTO2, H" +
                ".FECHA_MODIFICACION, H.OBSERVACION " +
                "FROM VENTAS_SERVIDAS H " +
                "WHERE H.CLIENTE=? ";

        // A non-empty filter matches sales whose article description or article code contains it
        // anywhere. For filter "red", both parameters become "%red%".
        if(filter != null && !filter.isEmpty()){
            query += " AND ((SELECT A.DESCRIPCION FROM ARTICULOS A WHERE A.AUTONUM = H.ARTICULO)" +
                    " LIKE ? OR " +
                    "(SELECT A.CODIGO FROM ARTICULOS A WHERE A.AUTONUM = H.ARTICULO) LIKE ?)";

            params.add("%"+filter+"%");
            params.add("%"+filter+"%");
        }

        // The date range applies only when both bounds are given, and both ends are inclusive.
        // With just one bound, no date condition is added.
        if(dateFrom != null && dateTo != null){
            query += " AND H.FECHA>=? AND H.FECHA<=? ";
            params.add(Long.toString(dateFrom.getTimeInMillis()));
            params.add(Long.toString(dateTo.getTimeInMillis()));
        }

        // Keep only the most recent sale of each article, color and size
        if(latestSales)
            query += "AND NOT EXISTS (SELECT H2.* FROM VENTAS_SERVIDAS H2 WHERE H" +
                    ".CLIENTE = H2.CLIENTE " +
                    "AND H.ARTICULO = H2.ARTICULO " +
                    "AND H.COLOR = H2.COLOR AND H.TALLA = H2.TALLA AND H2.FECHA > H.FECHA) ";

        // Under the latest-sales condition, two sales of the same article, color and size with the
        // same FECHA are both kept, since neither is strictly later. The newest-first ordering
        // applies after all the conditions.
        query += "ORDER BY H.FECHA DESC";

        List<ServedSale> sales = new ArrayList<>();

        Cursor c = db.rawQuery(query,params.toArray(new String[params.size()]));

        if(c != null){
            if(c.getCount() > 0){
                c.moveToFirst();

                do{
                    // Each index is one higher than in getSale because AUTONUM is selected first
                    // to supply each sale's row id.
                    int rowId = c.getInt(0);
                    long date = c.getLong(1);
                    int articleId = c.getInt(2);
                    String code = c.getString(3);
                    int size = c.getInt(4);
                    String title = c.getString(5);
                    float units = c.getFloat(6);
                    float price = c.getFloat(7);
                    float disc1 = c.getFloat(8);
                    float discAmount = c.getFloat(9);
                    float total = c.getFloat(10);
                    float disc2 = c.getFloat(11);
                    float disc3 = c.getFloat(12);
                    long modDate = c.getLong(13);
                    String note = c.getString(14);

                    ServedSale item = new ServedSale(clientId,rowId,date,articleId,code,size,title,
                            units,price,disc1,discAmount,total,disc2,disc3,modDate,note);

                    sales.add(item);
                }while (c.moveToNext());
            }

            c.close();
        }

        return sales;
    }
}
