/*
 * Reads and writes rows of TALLASART_CODBARRAS. Each row is keyed by AUTONUM, COLOR, TALLA and
 * CODIGOBARRAS and carries CAJAS and UNIDADES counts. All methods are static and take an open
 * SQLiteDatabase from the caller, so transactions and closing stay with the caller. insertBarcode
 * and updateBarcode write a null color as three spaces. findBarcode turns a NULL color into the
 * same filler, so the key a record carries matches the stored row.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.ArticleBarcodeRecord;

class BarcodeDao
{

	/**
	 * Color is bound as given, so a row stored with the three-space filler is matched only when
	 * that filler is passed in.
	 */
	static void deleteBarcode(SQLiteDatabase db, int periodId, String color, int courseId, String barcode)
	{
		db.delete("TALLASART_CODBARRAS", "AUTONUM=? AND COLOR=? AND TALLA=? AND CODIGOBARRAS=?", new String[] { String.valueOf(periodId), color,
		String.valueOf(courseId), barcode });
	}

	static void clearBarcodes(SQLiteDatabase db)
	{
		db.delete("TALLASART_CODBARRAS", null, null);
	}

	static void deleteBarcodesByAutonum(SQLiteDatabase db, int autonum)
	{
		db.delete("TALLASART_CODBARRAS", "AUTONUM=?", new String[] { String.valueOf(autonum) });
	}

	static boolean existsBarcode(SQLiteDatabase db, int periodId, String color, int courseId, String barcode)
	{
		boolean exists;
		Cursor c;

		exists = false;
		if (color != null)
		{
			c = db.rawQuery("SELECT COUNT(*) FROM TALLASART_CODBARRAS WHERE AUTONUM=? AND COLOR=? AND TALLA=? AND CODIGOBARRAS=?", 
							new String[] { String.valueOf(periodId), color, String.valueOf(courseId), barcode });
			// COUNT(*) always yields exactly one row, so column 0 can be read after moveToFirst
			// without a count check.
			c.moveToFirst();
			if (c.getInt(0) > 0) exists = true;
			c.close();
		}
		return exists;
	}

	static void insertBarcode(SQLiteDatabase db, ArticleBarcodeRecord r)
	{
		ContentValues values = new ContentValues();
		values.put("AUTONUM", r.getArticleId());
		if (r.getColor() != null) values.put("COLOR", r.getColor());
		else values.put("COLOR", "   ");
		values.put("TALLA", r.getSize());
		if (r.getBarcode() != null) values.put("CODIGOBARRAS", r.getBarcode());
		else values.putNull("CODIGOBARRAS");
		values.put("CAJAS", r.getBoxes());
		values.put("UNIDADES", r.getUnits());
		// insertOrThrow raises an SQLException instead of returning -1 when the row cannot be
		// inserted.
		db.insertOrThrow("TALLASART_CODBARRAS", null, values);
	}

	static void updateBarcode(SQLiteDatabase db, ArticleBarcodeRecord r)
	{
		ContentValues values = new ContentValues();
		values.put("CAJAS", r.getBoxes());
		values.put("UNIDADES", r.getUnits());
		// Only the counts change, and the three-space filler keeps a null color pointing at the
		// same row that insertBarcode wrote.
		db.update("TALLASART_CODBARRAS", values, "AUTONUM=? AND COLOR=? AND TALLA=? AND CODIGOBARRAS=?", new String[] { String.valueOf(r.getArticleId()), r.getColor() != null ? r.getColor() : "   ", String.valueOf(r.getSize()), r.getBarcode() });
	}

	static ArticleBarcodeRecord findBarcode(SQLiteDatabase db, String barcode)
	{
		int articleId, courseId;
		float boxes, units;
		String code;
		Cursor c;
		ArticleBarcodeRecord r;

		r = null;
		if (barcode != null)
		{
			c = db.rawQuery("SELECT AUTONUM, COLOR, TALLA, CAJAS, UNIDADES  FROM TALLASART_CODBARRAS WHERE CODIGOBARRAS=?", new String[] { barcode });
			if (c != null)
			{
				c.moveToFirst();
				// When several rows share the barcode, only the first one returned is used. NULL
				// columns fall back to the filler color and zeros, and no match leaves the result
				// null.
				if (c.getCount() != 0)
				{
					articleId = c.getInt(0);
					if (!c.isNull(1)) code = c.getString(1);
					else code = "   ";
					if (!c.isNull(2)) courseId = c.getInt(2);
					else courseId = 0;
					if (!c.isNull(3)) boxes = c.getFloat(3);
					else boxes = 0.0F;
					if (!c.isNull(4)) units = c.getFloat(4);
					else units = 0.0F;
					r = new ArticleBarcodeRecord(articleId, code, courseId, barcode, boxes, units);
				}
				c.close();
			}
		}
		return r;
	}
}
