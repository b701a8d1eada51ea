/*
 * Clears every row from the PROVINCIAS table with one unconditioned delete.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

class ProvinceDao {

    static void deleteAllProvinces(SQLiteDatabase db){
        db.delete("PROVINCIAS", null, null);
    }
}
