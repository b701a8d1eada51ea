/*
 * Stores per-size detail rows of CARGAS_LINEAS_DETALLES. Each row is identified by EJERCICIO,
 * CANAL, TIPO, NUMERO and LINEA, plus a TALLA taken from CargoLineSize.getLevel. deleteLoadLines
 * and listLoadLines address every size of one line at once, while updateLoadLine targets a single
 * size through the extra TALLA condition. The char type is stored and matched as a one-character
 * string, built by concatenating it with an empty string.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cargo.CargoLineSize;

import java.util.ArrayList;
import java.util.List;

class LoadLineDao
{

	static void clearLoadLines(SQLiteDatabase db)
	{
		// Failures while clearing are printed and swallowed, so the caller cannot tell whether
		// rows remain.
		try
		{
			db.delete("CARGAS_LINEAS_DETALLES", null, null);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With no TALLA condition, this removes every size row of the given line.
	 */
	static void deleteLoadLines(SQLiteDatabase db, int year, int channel, char type, int loadId, int position)
	{
		db.delete("CARGAS_LINEAS_DETALLES", "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=?",
				new String[] { String.valueOf(year), String.valueOf(channel), type + "", String.valueOf(loadId), String.valueOf(position) });
	}

	static void insertLoadLine(SQLiteDatabase db, CargoLineSize item)
	{
		ContentValues values = new ContentValues();
		values.put("EJERCICIO", item.getYear());
		values.put("CANAL", item.getChannel());
		values.put("TIPO", item.getType() +"");
		values.put("NUMERO", item.getNumber());
		values.put("LINEA", item.getLine());
		values.put("TALLA", item.getLevel());
		if (item.getDescription() != null) values.put("DESCRIPCION", item.getDescription());
		else values.putNull("DESCRIPCION");
		values.put("CANTIDAD", item.getQuantity());
		values.put("PRECIO", item.getPrice());
		values.put("TOTAL", item.getTotal());
		values.put("CAJAS", item.getBoxes());
		values.put("UNIDADES_CAJA", item.getBoxSize());
		// insertOrThrow raises an SQLException rather than returning -1 if the row cannot be
		// written.
		db.insertOrThrow("CARGAS_LINEAS_DETALLES", null, values);
	}

	static void updateLoadLine(SQLiteDatabase db, CargoLineSize item)
	{
		// Key columns are left out of the values, so only the description, amounts and box data
		// change.
		ContentValues values = new ContentValues();
		if (item.getDescription() != null) values.put("DESCRIPCION", item.getDescription());
		else values.putNull("DESCRIPCION");
		values.put("CANTIDAD", item.getQuantity());
		values.put("PRECIO", item.getPrice());
		values.put("TOTAL", item.getTotal());
		values.put("CAJAS", item.getBoxes());
		values.put("UNIDADES_CAJA", item.getBoxSize());
		db.update("CARGAS_LINEAS_DETALLES", values, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=? AND TALLA=?", 
				new String[] { String.valueOf(item.getYear()), String.valueOf(item.getChannel()), item.getType() + "", String.valueOf(item.getNumber()), String.valueOf(item.getLine()), String.valueOf(item.getLevel()) });
	}

	static List<CargoLineSize> listLoadLines(SQLiteDatabase db, int year, int channel, char type, int loadId, int position)
	{
		CargoLineSize item;
		List<CargoLineSize> items;
		Cursor c;
		double boxes, boxSize;
		double total;
		int size;
		float quantity, price;
		String description;

		items = new ArrayList<CargoLineSize>();
		String[] str = { String.valueOf(year), String.valueOf(channel), type +"", String.valueOf(loadId) , String.valueOf(position) };
		c = db.rawQuery("SELECT TALLA, DESCRIPCION, CANTIDAD, PRECIO, TOTAL, CAJAS, UNIDADES_CAJA FROM CARGAS_LINEAS_DETALLES WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=?", str);
		// The count check is needed because the do-while reads the first row unconditionally. An
		// empty result returns an empty list, never null.
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			do
			{
				size = c.getInt(0);
				if (c.isNull(1)) description = null;
				else description = c.getString(1);
				quantity = c.getFloat(2);
				price = c.getFloat(3);
				total = c.getDouble(4);
				// Only the two box columns get an explicit 0.0 default when they are NULL.
				if (!c.isNull(5)) boxes = c.getDouble(5);
				else boxes = 0.0;
				if (!c.isNull(6)) boxSize= c.getDouble(6);
				else boxSize = 0.0;
				// The key values come from the method's arguments rather than being re-read from
				// the row, since the WHERE clause already fixed them.
				item = new CargoLineSize(year, channel, type, loadId, position, size, description, quantity, price, total, boxes, boxSize);
				items.add(item);
				
			} while (c.moveToNext() != false);
		}
		if (c != null) c.close();
		return items;
	}
}
