/*
 * Reads and writes maintenance contract rows in the CONTRATOS_MANT table, keyed by the NUMERO
 * column. The write methods map a MaintenanceContract's fields to columns and store zero
 * millisecond times and null strings as SQL NULL. The read methods reverse that mapping: NULL
 * dates and duration come back as 0, and a NULL reference comes back as null. Every method works
 * on an open SQLiteDatabase passed in by its caller, keeps no state of its own, and closes each
 * cursor it opens.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.MaintenanceContract;

import java.util.ArrayList;
import java.util.List;

public class ContractQueries {

	/**
	 * Removes every row whose NUMERO equals id; if no row has that number, the table is left
	 * unchanged.
	 */
	static void deleteByNumber(SQLiteDatabase db, int id) {
		db.delete("CONTRATOS_MANT", "NUMERO=?",
				new String[]{String.valueOf(id)});
	}

	static void deleteAll(SQLiteDatabase db) {
		db.delete("CONTRATOS_MANT", null,null);
	}

	/**
	 * COUNT(*) always yields exactly one row, so moveToFirst is safe here, and the result is true
	 * when at least one row has that number.
	 */
	static boolean existsByNumber(SQLiteDatabase db, int numero) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM CONTRATOS_MANT WHERE NUMERO=?", new String[] { String.valueOf(numero) });
		c.moveToFirst();
		boolean exists = c.getInt(0) > 0;
		c.close();
		return exists;
	}

	/**
	 * A zero start or end time is written as NULL, so getByNumber reads it back as 0 and the value
	 * survives a round trip.
	 */
	static void insert(SQLiteDatabase db, MaintenanceContract item) {
		ContentValues values = new ContentValues();

		values.put("NUMERO", item.getId());
		if (item.getStartMillis() != 0) {
			values.put("FECHA", item.getStartMillis());
		} else {
			values.putNull("FECHA");
		}
		if (item.getEndMillis() != 0) {
			values.put("VENCIMIENTO", item.getEndMillis());
		} else {
			values.putNull("VENCIMIENTO");
		}
		values.put("CLIENTE", item.getGroupId());
		if (item.getId_data() != null) {
			values.put("TIPO", item.getId_data());
		} else {
			values.putNull("TIPO");
		}
		if (item.getDescription() != null) {
			values.put("REFERENCIA", item.getDescription());
		} else {
			values.putNull("REFERENCIA");
		}
		values.put("RENOVAR", item.getType());
		values.put("DURACION", item.getCount());
		values.put("DTO", item.getId_value());

		// insertOrThrow raises an SQLException when the row is rejected, instead of returning -1
		// as insert does.
		db.insertOrThrow("CONTRATOS_MANT", null, values);
	}

	/**
	 * Rewrites every non-key column of the row whose NUMERO equals item.getId(). NUMERO appears
	 * only in the WHERE clause, so the key never changes, and if no row matches nothing is
	 * written.
	 */
	static void update(SQLiteDatabase db, MaintenanceContract item) {
		ContentValues values = new ContentValues();

		if (item.getStartMillis() != 0) {
			values.put("FECHA", item.getStartMillis());
		} else {
			values.putNull("FECHA");
		}
		if (item.getEndMillis() != 0) {
			values.put("VENCIMIENTO", item.getEndMillis());
		} else {
			values.putNull("VENCIMIENTO");
		}
		values.put("CLIENTE", item.getGroupId());
		if (item.getId_data() != null) {
			values.put("TIPO", item.getId_data());
		} else {
			values.putNull("TIPO");
		}
		if (item.getDescription() != null) {
			values.put("REFERENCIA", item.getDescription());
		} else {
			values.putNull("REFERENCIA");
		}
		values.put("RENOVAR", item.getType());
		values.put("DURACION", item.getCount());
		values.put("DTO", item.getId_value());

		db.update("CONTRATOS_MANT", values, "NUMERO=?",
				new String[]{String.valueOf(item.getId())});
	}

	/**
	 * Returns null when no row has that number. Otherwise the columns are read by position in
	 * SELECT order, with NULL FECHA, VENCIMIENTO and DURACION becoming 0 and a NULL REFERENCIA
	 * becoming null.
	 */
	static MaintenanceContract getByNumber(SQLiteDatabase db, int contractNumber) {
		MaintenanceContract contract = null;
		String selectQuery = "SELECT FECHA, VENCIMIENTO, CLIENTE, TIPO, REFERENCIA, RENOVAR, DURACION, DTO FROM CONTRATOS_MANT WHERE NUMERO = ? ";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(contractNumber) });

		if (cursor != null) {
			// moveToFirst runs before the count check; with zero rows the count test skips every
			// column read.
			cursor.moveToFirst();
			if (cursor.getCount() != 0) {
				long startMillis = 0;
				if (!cursor.isNull(0)) {
					startMillis = cursor.getLong(0);
				}
				long endMillis = 0;
				if (!cursor.isNull(1)) {
					endMillis = cursor.getLong(1);
				}
				int client = cursor.getInt(2);
				String type = cursor.getString(3);
				String reference = null;
				if(!cursor.isNull(4)) {
					reference = cursor.getString(4);
				}
				int renewal = cursor.getInt(5);
				int duration = 0;
				if(!cursor.isNull(6)) {
					duration = cursor.getInt(6);
				}
				float discount = cursor.getFloat(7);

				contract = new MaintenanceContract(contractNumber, startMillis, endMillis, client, type, reference, renewal, duration, discount);
			}
			cursor.close();
		}

		return contract;
	}

	/**
	 * order picks the sort column: "fecha" sorts by FECHA, "vencimiento" by VENCIMIENTO, and any
	 * other non-null string by NUMERO. A null order adds no ORDER BY, which leaves row order to
	 * SQLite. The method returns an empty list, never null, when the client has no contracts.
	 */
	static List<MaintenanceContract> getByClient(SQLiteDatabase db, int client, String order) {
		String selectQuery;

		if (order!=null) {
			if (order.equals("fecha")) {
				selectQuery = "SELECT NUMERO, FECHA, VENCIMIENTO, CLIENTE, TIPO, REFERENCIA, RENOVAR, DURACION, DTO FROM CONTRATOS_MANT WHERE CLIENTE=? " + "ORDER BY FECHA";
			} else if (order.equals("vencimiento")) {
				selectQuery = "SELECT NUMERO, FECHA, VENCIMIENTO, CLIENTE, TIPO, REFERENCIA, RENOVAR, DURACION, DTO FROM CONTRATOS_MANT WHERE CLIENTE=? " + "ORDER BY VENCIMIENTO";
			} else {
				selectQuery = "SELECT NUMERO, FECHA, VENCIMIENTO, CLIENTE, TIPO, REFERENCIA, RENOVAR, DURACION, DTO FROM CONTRATOS_MANT WHERE CLIENTE=? " + "ORDER BY NUMERO";
			}
		} else { // no explicit ordering
			selectQuery = "SELECT NUMERO, FECHA, VENCIMIENTO, CLIENTE, TIPO, REFERENCIA, RENOVAR, DURACION, DTO FROM CONTRATOS_MANT WHERE CLIENTE=? ";
		}

		List<MaintenanceContract> eventsList = new ArrayList<MaintenanceContract>();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(client)});

		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() != 0) {
				do {
					int number = cursor.getInt(0);
					long startMillis = 0;
					if (!cursor.isNull(1)) {
						startMillis = cursor.getLong(1);
					}
					long endMillis = 0;
					if (!cursor.isNull(2)) {
						endMillis = cursor.getLong(2);
					}
					// Overwrites the client parameter with the row's CLIENTE, which matches it
					// because of the WHERE filter.
					client = cursor.getInt(3);
					String type = cursor.getString(4);
					String reference = null;
					if(!cursor.isNull(5)) {
						reference = cursor.getString(5);
					}
					int renewal = cursor.getInt(6);
					int duration = 0;
					if(!cursor.isNull(7)) {
						duration = cursor.getInt(7);
					}
					float discount = cursor.getFloat(8);

					MaintenanceContract contract = new MaintenanceContract(number, startMillis, endMillis, client, type, reference, renewal, duration, discount);
					eventsList.add(contract);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return eventsList;
	}
}
