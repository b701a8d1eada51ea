/*
 * Reads and writes lot rows in the LOTES table, each identified by the pair of CODIGO and
 * ARTICULO. Every write stamps FECHA_MODIFICACION with the current time and stores a zero expiry
 * time as NULL. Queries that take a warehouse treat 0 as every warehouse. For any other warehouse
 * they join EXISTENCIAS_LOTES on code and article and keep only lots recorded for that ALMACEN.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Lot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class LotDao {

	/**
	 * A null code deletes nothing.
	 */
	static void deleteByCodeAndArticle(SQLiteDatabase db, String code, int articleId) {
		if (code != null) {
			db.delete("LOTES", "CODIGO=? AND ARTICULO=?",new String[]{ code, String.valueOf(articleId) });
		}
	}

	static void deleteAll(SQLiteDatabase db) {
		db.delete("LOTES", null,null);
	}

	/**
	 * Returns false for a null code without running a query.
	 */
	static boolean existsByCodeAndArticle(SQLiteDatabase db, String code, int articleId) {
		boolean exists = false;

		if (code != null) {
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM LOTES WHERE CODIGO=? AND ARTICULO=?", new String[]{ code, String.valueOf(articleId) });
			c.moveToFirst();
			if(c.getInt(0)>0) {
				exists = true;
			}
			c.close();
		}

		return exists;
	}

	/**
	 * Example: article 5 with warehouse 0 counts every LOTES row for article 5. With warehouse 3
	 * it counts only rows joined to an EXISTENCIAS_LOTES entry for warehouse 3, so a lot with no
	 * record there yields false.
	 */
	static boolean hasLots(SQLiteDatabase db, int article, int warehouse) {
		boolean hasLots = false;
		String selectQuery;
		String[] params;

		// warehouse 0 means all warehouses
		if (warehouse == 0) {
			selectQuery = "SELECT COUNT(CODIGO) FROM LOTES WHERE ARTICULO=? ";
			params = new String[]{ String.valueOf(article) };
		} else {
			selectQuery = "SELECT COUNT(L.CODIGO) FROM LOTES L " +
					"JOIN EXISTENCIAS_LOTES EL ON L.CODIGO=EL.CODIGO AND " +
					"L.ARTICULO=EL.ARTICULO "+
					"WHERE L.ARTICULO=? AND "+
					"EL.ALMACEN=? ";
			params = new String[]{ String.valueOf(article), String.valueOf(warehouse) };
		}

		Cursor cursor = db.rawQuery(selectQuery, params);

		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0) {
				hasLots = true;
			}
			cursor.close();
		}
		return hasLots;
	}

	static void insert(SQLiteDatabase db, Lot entry) {
		ContentValues values = new ContentValues();

		values.put("CODIGO", entry.getCode());
		values.put("ARTICULO", entry.getArticleId());
		if (entry.getExpiryDateMillis() != 0) {
			values.put("FECHA_CADUCIDAD", entry.getExpiryDateMillis());
		} else {
			values.putNull("FECHA_CADUCIDAD");
		}
		// The modification time is always the moment of the write, never a value taken from the
		// entry.
		values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

		db.insertOrThrow("LOTES", null, values);
	}

	/**
	 * Changes only the expiry and modification times of the row matching the entry's code and
	 * article; the key columns are not rewritten.
	 */
	static void update(SQLiteDatabase db, Lot entry) {
		ContentValues values = new ContentValues();

		if (entry.getExpiryDateMillis() != 0) {
			values.put("FECHA_CADUCIDAD", entry.getExpiryDateMillis());
		} else {
			values.putNull("FECHA_CADUCIDAD");
		}
		values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

		db.update("LOTES", values, "CODIGO=? AND ARTICULO=?",new String[]{ entry.getCode(), String.valueOf(entry.getArticleId()) });
	}

	/**
	 * Returns null for a null code or when no row matches. Otherwise the lot is built from the
	 * passed code and article plus the two stored times.
	 */
	static Lot getByCodeAndArticle(SQLiteDatabase db, String code, int articleId) {
		Lot entry = null;

		if (code != null) {
			Cursor c = db.rawQuery("SELECT FECHA_CADUCIDAD, FECHA_MODIFICACION FROM LOTES WHERE CODIGO=? AND ARTICULO=?", new String[]{ code, String.valueOf(articleId) });

			if (c != null) {
				c.moveToFirst();
				if (c.getCount() != 0) {
					long expiryDate = c.getLong(0);
					long modTimestamp = c.getLong(1);
					entry = new Lot(code, articleId, expiryDate, modTimestamp);
				}
				c.close();
			}
		}

		return entry;
	}

	/**
	 * Same as getByCodeAndWarehouse with warehouse 0, so it returns the lots with this code for
	 * every article.
	 */
	static List<Lot> getByCode(SQLiteDatabase db, String code) {
		return getByCodeAndWarehouse(db, code, 0);
	}

	static List<Lot> getByCodeAndWarehouse(SQLiteDatabase db, String code, int warehouse) {
		String selectQuery;
		String[] params;

		// warehouse 0 means all warehouses
		if (warehouse == 0) {
			selectQuery = "SELECT ARTICULO, FECHA_CADUCIDAD, FECHA_MODIFICACION FROM LOTES WHERE CODIGO=? ORDER BY CODIGO";
			params = new String[]{ code };
		} else {
			selectQuery = "SELECT L.ARTICULO, L.FECHA_CADUCIDAD, " +
					"L.FECHA_MODIFICACION FROM LOTES L " +
					"JOIN EXISTENCIAS_LOTES EL ON " + "L.CODIGO=EL.CODIGO AND " +
					"L.ARTICULO=EL.ARTICULO " +
					"WHERE L.CODIGO=? AND " +
					"EL.ALMACEN=? ORDER BY L.CODIGO";
			params = new String[]{ code, String.valueOf(warehouse) };
		}


		List<Lot> items = new ArrayList<Lot>();

		Cursor c = db.rawQuery(selectQuery, params);
		if (c != null) {
			// The count is checked before moveToFirst, so an empty result skips the do-while
			// entirely and the method returns an empty list.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					int articleId = c.getInt(0);
					long expiryDate = c.getLong(1);
					long modTimestamp = c.getLong(2);

					Lot item = new Lot(code, articleId, expiryDate, modTimestamp);
					items.add(item);
				} while (c.moveToNext());
			}
			c.close();
		}

		return items;
	}

}
