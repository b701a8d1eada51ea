/*
 * Empties the CODIGOS_POSTALES table with one unconditional delete.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

class CodigoPostalDao {
	static void deleteAll(SQLiteDatabase database)
	{
		database.delete("CODIGOS_POSTALES", null, null);
	}
}
