/*
 * Maintains the TIPOS_INCIDENCIA table, whose rows are keyed by a one-character code stored as a
 * string, with inserts, an existence check, description updates and deletes.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.incidence.IncidenceType;

class TipoIncidenciaDao {
	static void deleteByCodigo(SQLiteDatabase database, char codigo)
	{
		database.delete("TIPOS_INCIDENCIA", "CODIGO=?", new String[] { codigo + "" });
	}

	static void deleteAll(SQLiteDatabase database)
	{
		database.delete("TIPOS_INCIDENCIA", null, null);
	}

	static boolean exists(SQLiteDatabase database, char codigo)
	{
		// COUNT(*) always returns one row, so the cursor is read without an emptiness check.
		Cursor cExists = database.rawQuery("SELECT COUNT(*) FROM TIPOS_INCIDENCIA WHERE CODIGO=?", new String[] { codigo + "" });
		cExists.moveToFirst();
		boolean res = cExists.getInt(0)>0;

		cExists.close();

		return res;
	}

	static void insert(SQLiteDatabase database, IncidenceType incidenceType)
	{
		ContentValues values = new ContentValues();
		values.put("CODIGO", incidenceType.getCode() + "");
		values.put("DESCRIPCION", incidenceType.getLabel());

		database.insertOrThrow("TIPOS_INCIDENCIA", null, values);
	}

	/**
	 * Only the description changes. A code with no row is left absent rather than inserted.
	 */
	static void update(SQLiteDatabase database, IncidenceType incidenceType)
	{
		ContentValues values = new ContentValues();
		values.put("DESCRIPCION", incidenceType.getLabel());

		database.update("TIPOS_INCIDENCIA", values, "CODIGO=?", new String[] { "" + incidenceType.getCode() });
	}
}
