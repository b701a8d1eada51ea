/*
 * Persists VENTAS_PENDIENTES rows as PendingSale objects, each row identified by CLIENTE and
 * AUTONUM. insertPendingSale fills CLIENTE from getPeriodId and AUTONUM from getCourseId. The
 * find, exists and delete methods bind their first argument to CLIENTE and their second to
 * AUTONUM, so both values must come from the same source. Reads map the columns back in a fixed
 * order onto the PendingSale constructor, copying CANTIDAD into the score position. Date columns
 * hold epoch milliseconds, and a zero millisecond value is written as NULL.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.PendingSale;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class PendingSaleDao
{

	static void deletePendingSale(SQLiteDatabase db, int periodId, int courseId)
	{
		// The parameter named periodId is bound to CLIENTE and courseId to AUTONUM.
		db.delete("VENTAS_PENDIENTES", "CLIENTE=? AND AUTONUM=?", new String[] { String.valueOf(periodId), String.valueOf(courseId) });
	}

	static void clearPendingSales(SQLiteDatabase db)
	{
		db.delete("VENTAS_PENDIENTES", null, null);
	}

	static void deletePendingSalesByClient(SQLiteDatabase db, int clientId)
	{
		// Removes every pending sale of one client regardless of AUTONUM.
		db.delete("VENTAS_PENDIENTES", "CLIENTE=?", new String[] { String.valueOf(clientId) });
	}

	static boolean existsPendingSale(SQLiteDatabase db, int clientId, int courseId)
	{
		boolean exists;
		Cursor c;

		exists = false;
		// COUNT(*) always returns one row, so reading column 0 needs no emptiness check.
		c = db.rawQuery("SELECT COUNT(*) FROM VENTAS_PENDIENTES WHERE CLIENTE=? AND AUTONUM=?", new String[] { String.valueOf(clientId), String.valueOf(courseId) });

		c.moveToFirst();
		if (c.getInt(0) > 0) exists = true;
		c.close();
		return exists;
	}

	static void insertPendingSale(SQLiteDatabase db, PendingSale performance)
	{
		ContentValues values;

		values = new ContentValues();
		values.put("CLIENTE", performance.getPeriodId());
		values.put("AUTONUM", performance.getCourseId());
		if (performance.getLabel() != null) values.put("PEDIDO", performance.getLabel());
		else values.putNull("PEDIDO");
		values.put("ARTICULO", performance.getTypeId());
		if (performance.getCode() != null) values.put("COLOR", performance.getCode());
		else values.put("COLOR", "   ");
		values.put("TALLA", performance.getOrdinal());
		// Zero start or end millis mean no date and become NULL.
		if (performance.getStartMillis() != 0L) values.put("FECHA", performance.getStartMillis());
		else values.putNull("FECHA");
		if (performance.getEndMillis() != 0L) values.put("FECHA_ENTREGA", performance.getEndMillis());
		else values.putNull("FECHA_ENTREGA");
		values.put("CANTIDAD", performance.getScore());
		values.put("SERVIDO", performance.getMinimum());
		values.put("PENDIENTE", performance.getMaximum());
		values.put("PRECIO", performance.getAverageValue());
		values.put("DTO", performance.getDeviation());
		values.put("DTO_IMPORTE", performance.getWeight());
		values.put("TOTAL", performance.getMedian());
		values.put("DTO1", performance.getRange());
		values.put("DTO2", performance.getFactor());
		// The modification stamp is written only when an updated date is present, and then as the
		// millisecond value from getUpdatedMillis.
		if (performance.getUpdatedDate() != null) values.put("FECHA_MODIFICACION", performance.getUpdatedMillis());
		else values.putNull("FECHA_MODIFICACION");

		db.insertOrThrow("VENTAS_PENDIENTES", null, values);
	}

	static void updatePendingSale(SQLiteDatabase db, PendingSale performance)
	{
		ContentValues values;

		values = new ContentValues();
		if (performance.getLabel() != null) values.put("PEDIDO", performance.getLabel());
		else values.putNull("PEDIDO");
		values.put("ARTICULO", performance.getTypeId());
		if (performance.getCode() != null) values.put("COLOR", performance.getCode());
		else values.put("COLOR", "   ");
		values.put("TALLA", performance.getOrdinal());
		if (performance.getStartMillis() != 0L) values.put("FECHA", performance.getStartMillis());
		else values.putNull("FECHA");
		if (performance.getEndMillis() != 0L) values.put("FECHA_ENTREGA", performance.getEndMillis());
		else values.putNull("FECHA_ENTREGA");
		values.put("CANTIDAD", performance.getScore());
		values.put("SERVIDO", performance.getMinimum());
		values.put("PENDIENTE", performance.getMaximum());
		values.put("PRECIO", performance.getAverageValue());
		values.put("DTO", performance.getDeviation());
		values.put("DTO_IMPORTE", performance.getWeight());
		values.put("TOTAL", performance.getMedian());
		values.put("DTO1", performance.getRange());
		values.put("DTO2", performance.getFactor());
		// Unlike insert, an update always stamps FECHA_MODIFICACION with the current time and
		// ignores the record's own updated value.
		values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
		// CLIENTE and AUTONUM appear only in the WHERE clause, so an update never moves a row to
		// another key.
		db.update("VENTAS_PENDIENTES", values, "AUTONUM=? AND CLIENTE=?", new String[] { String.valueOf(performance.getCourseId()), String.valueOf(performance.getPeriodId()) });
	}

	static PendingSale findPendingSale(SQLiteDatabase db, int periodId, int courseId)
	{
		Cursor c;
		PendingSale performance;
		String label, code;
		int typeId, ordinal;
		long since, until;
		float score, number, minimum, maximum, averageValue, deviation, weight, median, range, factor;
		long updated;

		performance = null;
		c = db.rawQuery("SELECT PEDIDO, ARTICULO, COLOR, TALLA, FECHA, FECHA_ENTREGA, CANTIDAD,SERVIDO, PENDIENTE, PRECIO, DTO, DTO_IMPORTE, TOTAL, DTO1, DTO2, FECHA_MODIFICACION FROM VENTAS_PENDIENTES WHERE CLIENTE=? AND AUTONUM=?", 
						new String[] { String.valueOf(periodId), String.valueOf(courseId) });
		// Only the first matching row is read, and a missing row yields null.
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			label = c.getString(0);
			typeId = c.getInt(1);
			code = c.getString(2);
			ordinal = c.getInt(3);
			since = c.getLong(4);
			until = c.getLong(5);
			number = c.getFloat(6);
			minimum = c.getFloat(7);
			maximum = c.getFloat(8);
			averageValue = c.getFloat(9);
			deviation = c.getFloat(10);
			weight = c.getFloat(11);
			median = c.getFloat(12);
			range = c.getFloat(13);
			factor = c.getFloat(14);
			updated = c.getLong(15);
			// CANTIDAD is passed in the score position of the constructor.
			score = number;
			performance = new PendingSale(periodId, courseId, label, typeId, code, ordinal, since, until, score, minimum, maximum, averageValue, deviation, weight, median, range, factor, updated);
		}
		if (c != null) c.close();
		return performance;
	}

	static List<PendingSale> searchPendingSales(SQLiteDatabase db, int clientId, String pattern, Calendar since, Calendar until)
	{
		String[] array;
		Cursor c;
		List<String> args;
		PendingSale performance;
		List<PendingSale> performances;
		int courseId, typeId, ordinal;
		long sinceMillis, untilMillis;
		String sql, orderId, code;
		float score, number, minimum, maximum, averageValue, deviation, weight, median, range, factor;
		long updatedMillis;

		// Arguments are collected in the order their placeholders appear: the client, then the
		// pattern twice, then the two date bounds. Each optional clause must therefore append its
		// arguments right after adding its text.
		args = new ArrayList<String>();
		args.add(String.valueOf(clientId));
		sql = "SELECT P.AUTONUM, P.PEDIDO, P.ARTICULO, P.COLOR, P.TALLA, P.FECHA, P.FECHA_ENTREGA, P.CANTIDAD,P.SERVIDO, P.PENDIENTE, P.PRECIO, P.DTO, P.DTO_IMPORTE, P.TOTAL, P.DTO1, P.DTO2, P.FECHA_MODIFICACION FROM VENTAS_PENDIENTES P WHERE P.CLIENTE=? ";
		if (pattern != null && !pattern.isEmpty())
		{
			// The pattern branch replaces the base query, so it must run before the date clause is
			// appended. It matches the pattern anywhere in the article's DESCRIPCION or CODIGO
			// through correlated subqueries on ARTICULOS joined by P.ARTICULO.
			sql = "SELECT P.AUTONUM, P.PEDIDO, P.ARTICULO, P.COLOR, P.TALLA, P.FECHA, P.FECHA_ENTREGA, P.CANTIDAD,P.SERVIDO, P.PENDIENTE, P.PRECIO, P.DTO, P.DTO_IMPORTE, P.TOTAL, P.DTO1, P.DTO2, P.FECHA_MODIFICACION FROM VENTAS_PENDIENTES P WHERE P.CLIENTE=? " +" AND ((SELECT A.DESCRIPCION FROM ARTICULOS A WHERE A.AUTONUM = P.ARTICULO) LIKE ?" +" OR (SELECT A.CODIGO FROM ARTICULOS A WHERE A.AUTONUM = P.ARTICULO) LIKE ?) ";
			// For the pattern "AB", both arguments become "%AB%", a substring match under LIKE.
			args.add("%" + pattern + "%");
			args.add("%" + pattern + "%");
		}
		// The date filter applies only when both bounds are given, and both ends are inclusive; a
		// single bound is ignored.
		if (since != null && until != null)
		{
			sql = sql + " AND P.FECHA>=? AND P.FECHA<=? ";
			args.add(Long.toString(since.getTimeInMillis()));
			args.add(Long.toString(until.getTimeInMillis()));
		}
		// Results come newest FECHA first.
		sql = sql + " ORDER BY P.FECHA DESC";
		performances = new ArrayList<PendingSale>();
		array = new String[args.size()];
		c = db.rawQuery(sql, (String[]) args.toArray(array));
		// The count check guards the do-while, which reads the first row unconditionally. No rows
		// gives an empty list.
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			do
			{
				courseId = c.getInt(0);
				orderId = c.getString(1);
				typeId = c.getInt(2);
				code = c.getString(3);
				ordinal = c.getInt(4);
				sinceMillis = c.getLong(5);
				untilMillis = c.getLong(6);
				number = c.getFloat(7);
				minimum = c.getFloat(8);
				maximum = c.getFloat(9);
				averageValue = c.getFloat(10);
				deviation = c.getFloat(11);
				weight = c.getFloat(12);
				median = c.getFloat(13);
				range = c.getFloat(14);
				factor = c.getFloat(15);
				updatedMillis = c.getLong(16);
				score = number;
				// clientId comes from the argument and fills the first constructor position, the
				// one insertPendingSale reads back through getPeriodId.
				performance = new PendingSale(clientId, courseId, orderId, typeId, code, ordinal, 
											sinceMillis, untilMillis, score, minimum, maximum, averageValue, deviation, weight, median, range, factor, updatedMillis);
				performances.add(performance);

			} while (c.moveToNext() != false);
		}
		if (c != null) c.close();
		return performances;
	}
}
