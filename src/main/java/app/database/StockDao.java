/*
 * Reads and writes per-warehouse stock rows in EXISTENCIAS, keyed by article, color, size and
 * warehouse, and returns them as StockInfo. A null color is written as a three-space code by
 * insertStock and updateStock, while deleteStock, hasStock and getStock do nothing for a null
 * color. Reads can target one warehouse or, with warehouse id 0, add up STOCK, PEDIDOS and
 * RESERVADOS across all warehouses, at the level of one size, one color or the whole article.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.StockInfo;

import java.util.Calendar;

class StockDao
{
	static void deleteStock(SQLiteDatabase db, int idArticulo, String codigoColor, int talla, int idAlmacen)
	{
		if(codigoColor != null)
			db.delete("EXISTENCIAS", "AUTONUM=? AND COLOR=? AND TALLA=? AND ALMACEN=?", new String[] { String.valueOf(idArticulo), codigoColor, String.valueOf(talla), String.valueOf(idAlmacen) });
	}
	
	static void clearStock(SQLiteDatabase db) 
	{
		db.delete("EXISTENCIAS", null, null);
	}
	
	static boolean hasStock(SQLiteDatabase db, int idArticulo, String codigoColor, int talla, int idAlmacen)
	{
		boolean existe = false;
		if(codigoColor != null)
		{
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM EXISTENCIAS WHERE AUTONUM=? AND COLOR=? AND TALLA=? AND ALMACEN=?", new String[] { String.valueOf(idArticulo), codigoColor, String.valueOf(talla), String.valueOf(idAlmacen) });
			cursor.moveToFirst();
			existe = cursor.getInt(0) > 0;
			cursor.close();
		}
		
		return existe;
	}
	
	static void insertStock(SQLiteDatabase db, StockInfo stock) 
	{
		ContentValues values = new ContentValues();
		values.put("AUTONUM", stock.getArticleId());
		// A blank color code is stored when the article has no color
		if(stock.getColor() != null)
			values.put("COLOR", stock.getColor());
		else
			values.put("COLOR", "   ");
		values.put("TALLA", stock.getSize());
		values.put("ALMACEN", stock.getWarehouseId());
		values.put("STOCK", stock.getStock());
		values.put("PEDIDOS", stock.getOrders());
		values.put("RESERVADOS", stock.getReserved());
		
		if(stock.getLocation() != null)
			values.put("UBICACION", stock.getLocation());
		else
			values.putNull("UBICACION");
			
		// The modification time comes from the StockInfo here, whereas updateStock stamps the
		// current time.
		values.put("FECHA_MODIFICACION", stock.getModifiedMillis());
		
		db.insertOrThrow("EXISTENCIAS", null, values);
	}

	static void updateStock(SQLiteDatabase db, StockInfo stock)
	{
		// A null color maps to the same three-space code insertStock writes, so the update finds
		// the row inserted for an article without color.
		String codigoColor = (stock.getColor() != null) ? stock.getColor() : "   ";
		
		ContentValues values = new ContentValues();
		values.put("STOCK", stock.getStock());
		values.put("PEDIDOS", stock.getOrders());
		values.put("RESERVADOS", stock.getReserved());
		
		if(stock.getLocation() != null)
			values.put("UBICACION", stock.getLocation());
		else
			values.putNull("UBICACION");
		
		values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

		
		// If no row matches, the table is left unchanged and no error is raised.
		db.update("EXISTENCIAS", values, "AUTONUM=? AND COLOR=? AND TALLA=? AND ALMACEN=?", new String[] { String.valueOf(stock.getArticleId()), codigoColor, String.valueOf(stock.getSize()), String.valueOf(stock.getWarehouseId()) });
	}

	// A warehouse id of 0 sums the stock of all warehouses
	static StockInfo getStock(SQLiteDatabase db, int idArticulo, String codigoColor, int talla, int idAlmacen)
	{
		StockInfo stock = null;
		if(codigoColor != null)
		{
			Cursor cursor;
			// In the warehouse 0 branch, the SUM query adds every warehouse's row for this color
			// and size, and UBICACION and FECHA_MODIFICACION are taken from one of the summed
			// rows.
			if(idAlmacen != 0)
				cursor = db.rawQuery("SELECT STOCK, PEDIDOS, RESERVADOS, UBICACION, FECHA_MODIFICACION FROM EXISTENCIAS WHERE AUTONUM=? AND COLOR=? AND TALLA=? AND ALMACEN=?", new String[] { String.valueOf(idArticulo), codigoColor, String.valueOf(talla), String.valueOf(idAlmacen) });
			else
				cursor = db.rawQuery("SELECT SUM(STOCK), SUM(PEDIDOS), SUM(RESERVADOS), UBICACION, FECHA_MODIFICACION FROM EXISTENCIAS WHERE AUTONUM=? AND COLOR=? AND TALLA=?", new String[] { String.valueOf(idArticulo), codigoColor, String.valueOf(talla) });
			
			if(cursor != null)
			{
				cursor.moveToFirst();
				// An aggregate query without GROUP BY returns one row even when nothing matches,
				// so for warehouse 0 a StockInfo is returned whenever the color is not null.
				if(cursor.getCount() != 0)
				{
					float stockActual = cursor.getFloat(0);
					float pedidos = cursor.getFloat(1);
					float reservados = cursor.getFloat(2);
					String ubicacion = cursor.getString(3);
					long fechaModificacion = cursor.getLong(4);
					stock = new StockInfo(idArticulo, codigoColor, talla, idAlmacen, stockActual, pedidos, reservados, ubicacion, fechaModificacion);
				}
				cursor.close();
			}
		}
		
		return stock;
	}
	
	/**
	 * Totals over all colors and sizes of the article, for one warehouse or, with 0, for all of
	 * them; the result uses size -1, a null color and location, and time 0, since it stands for no
	 * single row.
	 */
	public static StockInfo getStockTotal(SQLiteDatabase db, int idArticulo, int idAlmacen)
	{
		Cursor cursor;
		if(idAlmacen != 0)
			cursor = db.rawQuery("SELECT SUM(STOCK), SUM(PEDIDOS), SUM(RESERVADOS) FROM EXISTENCIAS WHERE AUTONUM=? AND ALMACEN=?", new String[] { String.valueOf(idArticulo), String.valueOf(idAlmacen) });
		else 
			cursor = db.rawQuery("SELECT SUM(STOCK), SUM(PEDIDOS), SUM(RESERVADOS) FROM EXISTENCIAS WHERE AUTONUM=?", new String[] { String.valueOf(idArticulo) });
		
		StockInfo stock = null;
		if(cursor != null)
		{
			cursor.moveToFirst();
			// The SUM query always yields one row, so a StockInfo is returned even for an article
			// with no stock rows.
			if(cursor.getCount() > 0)
			{
				float stockActual = cursor.getFloat(0);
				float pedidos = cursor.getFloat(1);
				float reservados = cursor.getFloat(2);
				stock = new StockInfo(idArticulo, null, -1, idAlmacen, stockActual, pedidos, reservados, null, 0L);
			}
			
			cursor.close();
		}
		
		return stock;
	}
	
	/**
	 * The same totals limited to one color across all its sizes; size -1 again marks the result as
	 * a total rather than a stored row.
	 */
	public static StockInfo getStockTotalByColor(SQLiteDatabase db, int idArticulo, String codigoColor, int idAlmacen)
	{
		StockInfo stock = null;
		
		Cursor cursor;
		if(idAlmacen != 0)
			cursor = db.rawQuery("SELECT SUM(STOCK), SUM(PEDIDOS), SUM(RESERVADOS) FROM EXISTENCIAS WHERE AUTONUM=? AND COLOR=? AND ALMACEN=?", new String[] { String.valueOf(idArticulo), codigoColor, String.valueOf(idAlmacen) });
		else 
			cursor = db.rawQuery("SELECT SUM(STOCK), SUM(PEDIDOS), SUM(RESERVADOS) FROM EXISTENCIAS WHERE AUTONUM=? AND COLOR=?", new String[] { String.valueOf(idArticulo), codigoColor });
		
		if(cursor != null)
		{
			cursor.moveToFirst();
			if(cursor.getCount() != 0)
			{
				float stockActual = cursor.getFloat(0);
				float pedidos = cursor.getFloat(1);
				float reservados = cursor.getFloat(2);
				stock = new StockInfo(idArticulo, codigoColor, -1, idAlmacen, stockActual, pedidos, reservados, null, 0L);
			}
			
			cursor.close();
		}
		
		return stock;
	}
}
