/*
 * Loads the single FORMATOS_REG_IMG row for a format id and counter into a FormatImage, or returns
 * null when none exists.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.render.FormatImage;

class FormatImageDao
{

	static FormatImage findFormatImage(SQLiteDatabase db, int formatId, int counter)
	{
		char hAdjust;
		Cursor c;
		String vAdjust;
		FormatImage i;

		i = null;
		c = db.query("FORMATOS_REG_IMG", new String[] { "AJUSTE", "VALOR" }, "ID_FORMATO=? AND ID_REGISTRO=?", 
					new String[] { String.valueOf(formatId), String.valueOf(counter) }, null, null, null);
		if (c != null)
		{
			c.moveToFirst();
			if (c.getCount() != 0)
			{
				// Only the first character of AJUSTE is kept, and a NULL or empty value becomes
				// '*'.
				if (!c.isNull(0) && !c.getString(0).isEmpty()) hAdjust = c.getString(0).charAt(0);
				else hAdjust = '*';
				if (!c.isNull(1)) vAdjust = c.getString(1);
				else vAdjust = null;
				i = new FormatImage(formatId, counter, hAdjust, vAdjust);
			}
			c.close();
		}
		return i;
	}
}
