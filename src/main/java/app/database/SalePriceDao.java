/*
 * Reads and writes rows of the PRECIOSVENTA table, where each sale price is identified by the four
 * columns AUTONUM, COLOR, TALLA and TARIFA and carries PVP, PRECIO_MINIMO and a modification time.
 * Every method takes an open SQLiteDatabase from the caller and keeps no state of its own. Writes
 * replace a null color with a three-space string, so a lookup meant to match such a row must pass
 * that same string as label. The find methods build a SalePrice from the first matching row, or
 * return null when nothing matches.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.SalePrice;

import java.util.Calendar;

/**
 * Static helpers only, so the caller owns the database handle and any transaction around a
 * sequence of calls.
 */
class SalePriceDao {
    
    static void deletePrice(SQLiteDatabase m_db, int idArticle, String label,
            int period, int course) {
        
        // A null label deletes nothing, rather than matching rows whose color was stored as three
        // spaces.
        if (label != null) {
            String sql = "AUTONUM=? AND COLOR=? AND TALLA=? AND TARIFA=?";
            String values[] = {String.valueOf(idArticle), label, String.valueOf(period), String.valueOf(course)};
            
            // The values are bound in the order AUTONUM, COLOR, TALLA, TARIFA, so period filters
            // on TALLA and course filters on TARIFA.
            m_db.delete("PRECIOSVENTA", sql, values);
        }
    }
    
    static void deleteAllPrices(SQLiteDatabase m_db) {
        // A null where clause removes every row in the table.
        m_db.delete("PRECIOSVENTA", null, null);
    }
    
    static boolean priceExists(SQLiteDatabase m_db, int idArticle,
            String label, int period, int course) {
        
        boolean    exists = false;
        
        // With a null label no query runs and the method reports false.
        if (label != null) {
            String sql = "SELECT COUNT(*) FROM PRECIOSVENTA WHERE AUTONUM=? AND COLOR=? AND TALLA=? AND TARIFA=?";
            Cursor c = m_db.rawQuery(sql, new String[]{String.valueOf(idArticle), label, String.valueOf(period), String.valueOf(course)});        
            // COUNT(*) always yields exactly one row, so the cursor is never empty here; for
            // example, two matching rows give 2 and exists becomes true.
            c.moveToFirst();        
            if (c.getInt(0) > 0) exists = true;
            c.close();
        }  
        
        return exists;
    }    
    
    static void insertPrice(SQLiteDatabase m_db, SalePrice p) {
        
        ContentValues values = new ContentValues();
        values.put("AUTONUM",            p.getArticleId());
        // A null color is stored as three spaces so the key column is never null, and later
        // lookups must pass "   " to find this row.
        values.put("COLOR",              (p.getColor() != null)? p.getColor(): "   ");
        values.put("TALLA",              p.getSizeId());
        values.put("TARIFA",             p.getTariffId());
        values.put("PVP",                p.getPrice());
        values.put("PRECIO_MINIMO",      p.getMinimumPrice());
        // The modification time is the current time in epoch milliseconds, set again on each
        // insert and update.
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());       
        
        // insertOrThrow raises SQLException instead of returning -1 when the insert fails, for
        // example on a constraint violation; priceExists lets a caller choose between insertPrice
        // and updatePrice.
        m_db.insertOrThrow("PRECIOSVENTA", null, values);                
        
    }
   
    static void updatePrice(SQLiteDatabase m_db, SalePrice p) {
    
        // Same null-color substitution as insertPrice, so an update finds the row that insertPrice
        // stored.
        String label = (p.getColor() != null)? p.getColor(): "   ";
        
        // Only the price, the minimum price and the timestamp change; the four key columns stay as
        // they are.
        ContentValues values = new ContentValues();
        values.put("PVP",                p.getPrice());
        values.put("PRECIO_MINIMO",      p.getMinimumPrice());
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        
        String sql = "AUTONUM=? AND COLOR=? AND TALLA=? AND TARIFA=?";
        String w[] = {String.valueOf(p.getArticleId()), label, String.valueOf(p.getSizeId()), String.valueOf(p.getTariffId())};
        
        // If no row matches the key, update changes nothing and raises no error.
        m_db.update("PRECIOSVENTA", values, sql, w);
    
    }
    
    // PRECIOS
    
    static SalePrice findPrice(SQLiteDatabase m_db, int idArticle,
            String label, int period, int course) {
        
        // Looks up one price by its full four-column key; a null label returns null without
        // querying.
        SalePrice p = null;
        
        if (label != null) {
        
            String sql = "SELECT PVP, PRECIO_MINIMO, FECHA_MODIFICACION " +
                    "FROM PRECIOSVENTA WHERE " +
                    "AUTONUM=? AND COLOR=? AND TALLA=? AND TARIFA=?";        
            
            Cursor c = m_db.rawQuery(sql, new String[]{String.valueOf(idArticle), label, String.valueOf(period), String.valueOf(course)});
        
            if (c != null) {
                c.moveToFirst();
            
                if (c.getCount() != 0) {
                    // Column 0 is PVP and column 1 is PRECIO_MINIMO, passed to the constructor in
                    // that order, as the other find methods do.
                    float       min = c.getFloat(0);
                    float       max = c.getFloat(1);
                    long        updated = c.getLong(2);

                    // The key values come from the arguments, not from the row.
                    p = new SalePrice(idArticle, label, period, course, min, max, updated);
                }
                c.close();
        
            }
            
        }
        return p;
    }   
    
    static SalePrice findMaxPrice(SQLiteDatabase m_db, int idArticle, int course) {
        
        SalePrice p = null;
        
        // The subquery finds the highest PVP for the article and tariff, and the outer query
        // returns every row holding that PVP.
        String sql = "SELECT PVP, FECHA_MODIFICACION, COLOR, TALLA, TARIFA, PRECIO_MINIMO " +
                "FROM PRECIOSVENTA WHERE " +
                "AUTONUM=? AND TARIFA=? " +
                "AND PVP = (SELECT MAX(PVP) FROM PRECIOSVENTA WHERE AUTONUM=? AND TARIFA=?)";
        
        // The subquery has its own placeholders, so idArticle and course are each bound twice, in
        // placeholder order.
        Cursor c = m_db.rawQuery(sql, new String[]{String.valueOf(idArticle), String.valueOf(course), String.valueOf(idArticle), String.valueOf(course)});
        
        if (c != null) {
            c.moveToFirst();
            
            // If several rows share the maximum PVP, only the first one returned is used; for
            // example, PVP values 10, 12, 12 give two rows and the first 12 is kept.
            if (c.getCount() != 0) {
                float       value = c.getFloat(0);
                long        timemills = c.getLong(1);
                String      label = c.getString(2);
                int         period = c.getInt(3);
                // Index 5 is PRECIO_MINIMO; the TARIFA column at index 4 is not read because
                // course already holds that value.
                float       minimum = c.getFloat(5);
                
                p = new SalePrice(idArticle, label, period, course, value, minimum, timemills);
            }
            c.close();
        
        }
        
        return p;
    }   
    
    static SalePrice findMaxPriceByColor(SQLiteDatabase m_db, int idArticle, String label, int course) {
        
        SalePrice p = null;
        
        // Same as findMaxPrice but restricted to one color, so the maximum is taken only over that
        // color's sizes.
        String sql = "SELECT PVP, FECHA_MODIFICACION, COLOR, TALLA, TARIFA, PRECIO_MINIMO " +
                "FROM PRECIOSVENTA WHERE " +
                "AUTONUM=? AND COLOR=? AND TARIFA=? " +
                "AND PVP = (SELECT MAX(PVP) FROM PRECIOSVENTA WHERE AUTONUM=? AND COLOR=? AND TARIFA=?)";
        
        // Six bound values: article, label and course for the outer query, then the same three
        // again for the subquery.
        Cursor c = m_db.rawQuery(sql, new String[]{
            String.valueOf(idArticle), 
            label, 
            String.valueOf(course), 
            String.valueOf(idArticle), 
            label, 
            String.valueOf(course)
        });
        
        if (c != null) {
            c.moveToFirst();
            
            if (c.getCount() != 0) {
                float       value = c.getFloat(0);
                long        timemills = c.getLong(1);
                int         period = c.getInt(3);
                float       minimum = c.getFloat(5);
                
                // The label argument is used instead of reading COLOR at index 2.
                p = new SalePrice(idArticle, label, period, course, value, minimum, timemills);
            }
            c.close();
        
        }
        
        return p;
    }  
    
    static SalePrice findMinPrice(SQLiteDatabase m_db, int idArticle, int course) {
        
        SalePrice  p = null;
        
        // The column order differs from findMaxPrice: here PRECIO_MINIMO is index 1 and the
        // timestamp index 2.
        String sql = "SELECT PVP, PRECIO_MINIMO, FECHA_MODIFICACION, COLOR, TALLA, TARIFA FROM PRECIOSVENTA WHERE " +
                "AUTONUM=? AND TARIFA=? " +
                "AND PVP = (SELECT MIN(PVP) FROM PRECIOSVENTA WHERE AUTONUM=? AND TARIFA=?)";
        
        Cursor c = m_db.rawQuery(sql, new String[]{
            String.valueOf(idArticle), 
            String.valueOf(course), 
            String.valueOf(idArticle), 
            String.valueOf(course)});
        
        if (c != null) {
            c.moveToFirst();
            
            // Ties on the lowest PVP resolve to the first row returned, as in findMaxPrice.
            if (c.getCount() != 0) {
                float       value = c.getFloat(0);
                float       minimum = c.getFloat(1);
                long        timemills = c.getLong(2);
                String      label = c.getString(3);
                int         period = c.getInt(4);                
                
                p = new SalePrice(idArticle, label, period, course, value, minimum, timemills);
            }
            c.close();
        
        }
        
        return p;
    }   
    
    static SalePrice findMinPriceByColor(SQLiteDatabase m_db, int idArticle, String label, int course) {
        
        SalePrice p = null;
        
        // This query selects no COLOR column, so the indexes shift: TALLA is 2 and PRECIO_MINIMO
        // is 4.
        String sql = "SELECT PVP, FECHA_MODIFICACION, TALLA, TARIFA, PRECIO_MINIMO " +
                "FROM PRECIOSVENTA WHERE " +
                "AUTONUM=? AND COLOR=? AND TARIFA=? AND PVP = (" +
                "SELECT MIN(PVP) FROM PRECIOSVENTA WHERE " +
                "AUTONUM=? AND COLOR=? AND TARIFA=?)";
        
        Cursor c = m_db.rawQuery(sql, new String[]{
            String.valueOf(idArticle), 
            label, 
            String.valueOf(course), 
            String.valueOf(idArticle), 
            label, 
            String.valueOf(course)});
        
        if (c != null) {
            c.moveToFirst();
            
            if (c.getCount() != 0) {
                float       value = c.getFloat(0);
                long        timemills = c.getLong(1);
                int         period = c.getInt(2);
                float       minimum = c.getFloat(4);
                
                p = new SalePrice(idArticle, label, period, course, value, minimum, timemills);
                
            }
            c.close();
        
        }
        
        return p;
    } 
}
