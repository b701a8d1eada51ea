/*
 * Keeps a table of favorite articles keyed by AUTONUM, together with a FAVORITO flag on the
 * matching CATALOGO row. toggleFavorite reads the current state through isFavorite, then either
 * deletes the favorite row and clears the flag, or inserts a dated row and sets the flag.
 * clearFavorites empties the favorites table without touching CATALOGO.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

public class FavoriteDao
{
	static void clearFavorites(SQLiteDatabase db) 
	{
		db.delete("ARTICULOS_FAVORITOS", null, null);
	}
	
	static boolean isFavorite(SQLiteDatabase db, int idArticulo)
	{
		// COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) need no empty
		// check.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM ARTICULOS_FAVORITOS WHERE AUTONUM=?", new String[] { String.valueOf(idArticulo) });
		cursor.moveToFirst();
		boolean esFavorito = cursor.getInt(0) > 0;
		cursor.close();
		return esFavorito;
	}
	
	// Returns the new favorite state and keeps the CATALOGO flag in sync
	static boolean toggleFavorite(SQLiteDatabase db, int idArticulo)
	{
		if(isFavorite(db, idArticulo))
		{
			db.delete("ARTICULOS_FAVORITOS", "AUTONUM=?", new String[] { String.valueOf(idArticulo)});

			ContentValues values = new ContentValues();
			values.put("FAVORITO", 0);
			db.update("CATALOGO", values, "AUTONUM=?", new String[] { String.valueOf(idArticulo) });
			
			return false;
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("AUTONUM", idArticulo);
			// FECHA records when the article was marked, in epoch milliseconds.
			values.put("FECHA", Calendar.getInstance().getTimeInMillis());
			
			// insertOrThrow raises an SQLException, rather than returning -1, if the row cannot be
			// added, so the CATALOGO flag below is then left unchanged.
			db.insertOrThrow("ARTICULOS_FAVORITOS", null, values);
			
			values = new ContentValues();
			values.put("FAVORITO", 1);
			db.update("CATALOGO", values, "AUTONUM=?", new String[] { String.valueOf(idArticulo) });
			
			return true;
		}
	}
}
