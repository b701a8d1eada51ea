/*
 * Maintains the ZONAS table of zone codes and descriptions, with CODIGO as the lookup key; each
 * static method works on a database handle passed in by the caller.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.clients.Zone;

class ZoneDao {
    
    static void deleteAllZones(SQLiteDatabase m_db) {
        m_db.delete("ZONAS", null, null);
    }
    
    static void deleteZone(SQLiteDatabase m_db, int code) {
        m_db.delete("ZONAS", "CODIGO=?", new String[]{String.valueOf(code)});
    }    
    
         
    static boolean zoneExists(SQLiteDatabase m_db, int code){
        boolean exists = false;
        // COUNT(*) returns exactly one row, so the cursor always has a value to read.
        Cursor c = m_db.rawQuery("SELECT COUNT(*) FROM ZONAS WHERE CODIGO=?", new String[]{String.valueOf(code)});
        
        c.moveToFirst();
        int count = c.getInt(0);
        if (count > 0 ) exists = true;
        c.close();
        
        return exists;
    }
    
    static void insertZone(SQLiteDatabase m_db, Zone z) {
        
        ContentValues values = new ContentValues();
        values.put("CODIGO", z.getCode());
        values.put("DESCRIPCION", z.getLabel());        
        
        // insertOrThrow raises SQLException when the insert fails; zoneExists lets a caller choose
        // between insertZone and updateZone.
        m_db.insertOrThrow("ZONAS", null, values);                
        
    }
     
    static void updateZone(SQLiteDatabase m_db, Zone z) {
         
        ContentValues values = new ContentValues();
        values.put("DESCRIPCION", z.getLabel());
        
        // Only the description changes, and an unknown code updates no rows.
        m_db.update("ZONAS", values, "CODIGO=?", new String[]{String.valueOf(z.getCode())});
    
    }
    
    
}
