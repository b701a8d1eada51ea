package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.PrecioEscalonado;

import java.util.ArrayList;
import java.util.List;

/** Tabla de datos sobre precios escalonados. <br>
 * Clase que mantiene y gestiona el acceso de lectura y escritura de los
 * datos de la tabla de precios escalonados. */
class ScaledPriceTable {

    /** Borra un precio escalonado por su clave.<br>
     * El m&eacute;todo <u>no</u> borra los datos de los art&iacute;culos relacionados con
     * el precio.
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param autonum Autonum&eacute;rico del art&iacute;culo.
     * @param units Cantidad de unidades a partir de la cual se aplica el cambio de precio. */
    static void deleteByKey(SQLiteDatabase database, int autonum, float units)
    {
        // The key is the article plus the exact threshold. The float is sent as text, e.g. 2.5f as
        // "2.5", so a match relies on SQLite comparing that text with the stored value.
        database.delete("PRECIOS_ESCALONADOS", "AUTONUM=? AND " +
                "UNIDADES=?", new String[] {String.valueOf(autonum),
                String.valueOf(units)});
    }

    /** Borra todos precios escalonados de la base de datos.<br>
     * El m&eacute;todo <u>no</u> borra los datos de los art&iacute;culos relacionados con
     * los precios.
     * @param database Objeto para el acceso de lectura/escritura a la base de datos. */
    static void deleteAll(SQLiteDatabase database)
    {
        database.delete("PRECIOS_ESCALONADOS", null, null);
    }

    /** Determina si un precio escalonado existe en la base de datos.<br>
     * Los precios escalonados se identifican mediante su autonum&eacute;rico y
     * las unidades a partir de las cuales debe aplicarse el precio/descuento.
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param autonum Autonum&eacute;rico del art&iacute;culo.
     * @param units Cantidad de unidades a partir de la cual se aplica el cambio de precio.
     * @return Cierto si existe el precio, falso en otro caso. */
    static boolean exists(SQLiteDatabase database, int autonum, float units)
    {
        final Cursor cursor=database.rawQuery("SELECT COUNT(*) " +
                        "FROM PRECIOS_ESCALONADOS " +
                        "WHERE AUTONUM=? " +
                        "AND UNIDADES=?",
                new String[] {
                        String.valueOf(autonum),
                        String.valueOf(units)
                });
        cursor.moveToFirst();
        final boolean exists=cursor.getInt(0)>0;
        cursor.close();
        return exists;
    }

    /** Inserta un nuevo precio escalonado en la base de datos de la aplicaci&oacute;n.<br>
     * El m&eacute;todo <u>no</u> a&ntilde;ade el precio escalonado a ning&uacute;n
     * art&iacute;culo de la base de datos.
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param scaledPrice Precio escalonado. */
    static void insert(SQLiteDatabase database, PrecioEscalonado scaledPrice)
    {
        final ContentValues cv=new ContentValues();
        cv.put("AUTONUM", scaledPrice.getAutonum());
        cv.put("UNIDADES", scaledPrice.getUnits());
        cv.put("DTO", scaledPrice.getDiscount());
        cv.put("PRECIO", scaledPrice.getPrice());
        database.insertOrThrow("PRECIOS_ESCALONADOS", null, cv);
    }

    /** Actualiza un precio escalonado en la base de datos de la aplicaci&oacute;n.<br>
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param scaledPrice Precio escalonado. */
    static void update(SQLiteDatabase database, PrecioEscalonado scaledPrice)
    {
        final ContentValues cv=new ContentValues();
        // Only the discount and price change. The article and threshold identify the row and are
        // never rewritten.
        cv.put("DTO", scaledPrice.getDiscount());
        cv.put("PRECIO", scaledPrice.getPrice());
        database.update("PRECIOS_ESCALONADOS", cv,
                "AUTONUM=? AND " +
                        "UNIDADES=?", new String[] {String.valueOf(
                scaledPrice.getAutonum()), String.valueOf(scaledPrice.getUnits())});
    }

    /** Busca el precio escalonado de un art&iacute;culo aplicable a una cantidad.<br>
     * Se devuelve el escal&oacute;n con la mayor cantidad m&iacute;nima de unidades
     * que no supera la cantidad indicada.
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param autonum Autonum&eacute;rico del art&iacute;culo.
     * @param units Cantidad de unidades para la que se busca el precio.
     * @return El precio escalonado, o <code>null</code> si no existe el precio. */
    static PrecioEscalonado findByKey(SQLiteDatabase database, int autonum, float units)
    {
        PrecioEscalonado scaledPrice=null;
        // Picks the tier whose UNIDADES is the largest value not above the requested amount. The
        // NOT EXISTS excludes any tier that also qualifies and is higher. Example: with tiers at
        // 1, 10 and 50, a request for 12 returns the 10 tier and 60 returns the 50 tier. A request
        // for 0.5 matches no tier and yields null.
        final Cursor cursor=database.rawQuery("SELECT P1.UNIDADES" +
                ", P1.DTO" +
                ", P1.PRECIO FROM PRECIOS_ESCALONADOS" +
                " P1 WHERE P1.AUTONUM=? AND ? >= P1." +
                "UNIDADES AND NOT EXISTS(SELECT * FROM " +
                "PRECIOS_ESCALONADOS P2 WHERE P2.AUTONUM" +
                "=? AND ? >= P2.UNIDADES AND P2." +
                "UNIDADES>P1.UNIDADES)",
                new String[] {String.valueOf(autonum), String.valueOf(units), String.valueOf(
                        autonum), String.valueOf(units)});
        if(cursor!=null)
        {
            // On an empty cursor moveToFirst just returns false, so calling it before the count
            // check is harmless.
            cursor.moveToFirst();
            if(cursor.getCount()!=0)
            {
                final float xunits=cursor.getFloat(0);
                final float discount=cursor.getFloat(1);
                final float price=cursor.getFloat(2);
                // The units stored in the result are the threshold of the matched tier, not the
                // requested amount. Example: a request for 12 with a tier at 10 gives 10.
                scaledPrice=new PrecioEscalonado(autonum, xunits, discount, price);
            }
            cursor.close();
        }
        return scaledPrice;
    }

    /** Lista todos los precios escalonados de un art&iacute;culo.<br>
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param autonum Autonum&eacute;rico del art&iacute;culo.
     * @return Lista con los precios escalonados, o lista vac&iacute;a si no quedan
     * precios escalonados para el art&iacute;culo. */
    static List<PrecioEscalonado> findByAutonum(SQLiteDatabase database, int autonum)
    {
        final String[] args=new String[] {String.valueOf(autonum)};
        final List<PrecioEscalonado> prices=new ArrayList<PrecioEscalonado>();
        // There is no ORDER BY, so the tiers come back in no guaranteed order. Sort them if the
        // order matters.
        final String sql="SELECT UNIDADES, " +
                "DTO, PRECIO FROM " +
                "PRECIOS_ESCALONADOS WHERE AUTONUM=?";
        final Cursor cursor=database.rawQuery(sql, args);
        if(cursor!=null)
        {
            cursor.moveToFirst();
            // An article with no tiers yields an empty list, never null.
            if(cursor.getCount()!=0)
            {
                do
                {
                    final float units=cursor.getFloat(0);
                    final float discount=cursor.getFloat(1);
                    final float price=cursor.getFloat(2);
                    prices.add(new PrecioEscalonado(autonum, units, discount, price));
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
        return prices;
    }

}
