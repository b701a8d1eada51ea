/*
 * Maintains route rows in RUTAS_VISITA and builds the list of client visits due on a given day.
 * insert and update map a RouteVisit to columns, writing a null name or a zero representative or
 * distributor as NULL. getVisitsForDay reads the representative from AppSettings and turns the day
 * into a Monday-first weekday number. It then runs one UNION query over RUTAS_VISITA_CLIENTES: one
 * branch takes rows with DOMICILIO 0, and the other takes rows with a positive DOMICILIO that must
 * also match a CLIENTES_DOMICILIOS row. Each result row becomes a RouteVisitClient.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.prefs.AppSettings;
import route.RouteVisit;
import route.RouteVisitClient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

class RouteVisitDao {

	/**
	 * A null route code deletes nothing.
	 */
	static void deleteByRoute(SQLiteDatabase db, String routeCode) {
		if (routeCode != null) {
			db.delete("RUTAS_VISITA", "COD_RUTA=?", new String[]{ routeCode });
		}
	}

	static void deleteAll(SQLiteDatabase db) {
		db.delete("RUTAS_VISITA", null, null);
	}

	/**
	 * Returns false for a null code without running a query.
	 */
	static boolean existsByRoute(SQLiteDatabase db, String routeCode) {
		boolean exists = false;

		if (routeCode != null) {
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM RUTAS_VISITA WHERE COD_RUTA=?", new String[]{ routeCode });
			c.moveToFirst();
			if (c.getInt(0)>0) {
				exists = true;
			}
			c.close();
		}

		return exists;
	}

	static void insert(SQLiteDatabase db, RouteVisit item) {
		ContentValues values = new ContentValues();

		values.put("COD_RUTA", item.getCodRuta());
		if (item.getName() != null) {
			values.put("NOMBRE", item.getName());
		} else {
			values.putNull("NOMBRE");
		}
		// Concatenating with an empty string stores the type's string form in TIPO_RUTA.
		values.put("TIPO_RUTA", item.getType()+"");
		if (item.getRepresentative()!=0) {
			values.put("REPRESENTANTE", item.getRepresentative());
		} else {
			values.putNull("REPRESENTANTE");
		}
		if (item.getDistributor()!=0) {
			values.put("REPARTIDOR", item.getDistributor());
		} else {
			values.putNull("REPARTIDOR");
		}

		db.insertOrThrow("RUTAS_VISITA", null, values);
	}

	/**
	 * Rewrites every non-key column of the row whose COD_RUTA equals the item's route code.
	 */
	static void update(SQLiteDatabase db, RouteVisit item) {
		ContentValues values = new ContentValues();

		if (item.getName() != null) {
			values.put("NOMBRE", item.getName());
		} else {
			values.putNull("NOMBRE");
		}
		values.put("TIPO_RUTA", item.getType()+"");
		if (item.getRepresentative()!=0) {
			values.put("REPRESENTANTE", item.getRepresentative());
		} else {
			values.putNull("REPRESENTANTE");
		}
		if (item.getDistributor()!=0) {
			values.put("REPARTIDOR", item.getDistributor());
		} else {
			values.putNull("REPARTIDOR");
		}

		db.update("RUTAS_VISITA", values, "COD_RUTA=?", new String[]{ item.getCodRuta() });
	}

	static List<RouteVisitClient> getVisitsForDay(SQLiteDatabase db, Context context, Calendar day) {
		AppSettings settings = AppSettings.getInstance(context);

		// Monday=1 ... Sunday=7
		int day_of_week = day.get(Calendar.DAY_OF_WEEK);
		if (day_of_week==Calendar.SUNDAY) {
			day_of_week = 7;
		} else {
			day_of_week--;
		}

		// calendar1 and calendar2 span the whole given day, from 00:00:00.000 to 23:59:59.999, so
		// a row already visited that day still qualifies.
		Calendar calendar1 = (Calendar)day.clone();
		calendar1.set(Calendar.HOUR_OF_DAY, 0);
		calendar1.set(Calendar.MINUTE, 0);
		calendar1.set(Calendar.SECOND, 0);
		calendar1.set(Calendar.MILLISECOND, 0);

		Calendar calendar2 = (Calendar)day.clone();
		calendar2.set(Calendar.HOUR_OF_DAY, 23);
		calendar2.set(Calendar.MINUTE, 59);
		calendar2.set(Calendar.SECOND, 59);
		calendar2.set(Calendar.MILLISECOND, 999);

		// A row is kept when its route belongs to the first representative in settings, the
		// client's DESFASADO is 0, and NO_VISITAR_HASTA is NULL or not after day. Its weekday must
		// match DIA_VISITA or a RUTAS_VISITA_DIAS entry, or it must have no fixed day but a
		// positive DIAS_INTERVALO. It must also be due: never visited, visited today, or
		// DIAS_INTERVALO 0 with an earlier visit. Codes 1 to 5 need the last visit plus 3, 10, 24,
		// 52 or 80 days to fall before day, and code 6 adds DIAS_INTERVALO_OTROS minus 4 days.
		String query =
				"SELECT RVC.CLIENTE, RVC.DOMICILIO, RVC.DIA_VISITA, RVC.ORDEN_VISITA, RVC.DIAS_INTERVALO, RVC.FECHA_ULT_VISITA, RVC.NO_VISITAR_HASTA, RVC.DIAS_INTERVALO_OTROS, RVC.COD_RUTA"+
						" FROM RUTAS_VISITA_CLIENTES RVC"+
						" INNER JOIN RUTAS_VISITA RV ON RV.COD_RUTA = RVC.COD_RUTA"+
						" INNER JOIN CLIENTES C ON C.AUTONUM = RVC.CLIENTE"+
						" WHERE RV.REPRESENTANTE=" +settings.getRepresentative1()+
						" AND RVC.DOMICILIO=0"+
						" AND C.DESFASADO=0"+
						" AND (RVC.DIA_VISITA="+day_of_week+
						" OR "+day_of_week+"=8"+
						" OR ((RVC.DIA_VISITA=0 OR RVC.DIA_VISITA IS NULL) AND (RVC.DIAS_INTERVALO>0))" +
						" OR EXISTS(SELECT * FROM RUTAS_VISITA_DIAS RD WHERE RD.COD_RUTA=RVC.COD_RUTA AND RD.CLIENTE=RVC.CLIENTE AND RD.DOMICILIO=RVC.DOMICILIO"+
						" AND RD.DIA_VISITA="+day_of_week+") ) AND (RVC.FECHA_ULT_VISITA IS NULL OR (RVC.FECHA_ULT_VISITA>="+calendar1.getTimeInMillis()+" AND RVC.FECHA_ULT_VISITA<="+calendar2.getTimeInMillis()+") OR (RVC.DIAS_INTERVALO=0 AND (RVC.FECHA_ULT_VISITA < "+day.getTimeInMillis()+" ) ) OR (RVC.DIAS_INTERVALO=1 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=2 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(10, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=3 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(24, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=4 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(52, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=5 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(80, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=6 AND (RVC.FECHA_ULT_VISITA + RVC.DIAS_INTERVALO_OTROS - "+TimeUnit.MILLISECONDS.convert(4, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+") )" +
						"AND (RVC.NO_VISITAR_HASTA IS NULL OR RVC.NO_VISITAR_HASTA <= "+day.getTimeInMillis()+")"+
						" UNION SELECT RVC.CLIENTE, RVC.DOMICILIO, RVC.DIA_VISITA, RVC.ORDEN_VISITA, RVC.DIAS_INTERVALO, RVC.FECHA_ULT_VISITA, RVC.NO_VISITAR_HASTA, RVC.DIAS_INTERVALO_OTROS, RVC.COD_RUTA"+
						" FROM RUTAS_VISITA_CLIENTES RVC"+
						" INNER JOIN RUTAS_VISITA RV ON RV.COD_RUTA = RVC.COD_RUTA"+
						" INNER JOIN CLIENTES C ON C.AUTONUM = RVC.CLIENTE"+
						" INNER JOIN CLIENTES_DOMICILIOS D ON D.CLIENTE = RVC.CLIENTE AND D.CODIGO = RVC.DOMICILIO"+
						" WHERE RV.REPRESENTANTE=" +settings.getRepresentative1()+
						" AND RVC.DOMICILIO>0"+
						" AND C.DESFASADO=0" +
						" AND (RVC.DIA_VISITA="+day_of_week+
						" OR "+day_of_week+"=8"+
						" OR ((RVC.DIA_VISITA=0 OR RVC.DIA_VISITA IS NULL) AND (RVC.DIAS_INTERVALO>0))" +
						" OR EXISTS(SELECT * FROM RUTAS_VISITA_DIAS RD WHERE RD.COD_RUTA=RVC.COD_RUTA AND RD.CLIENTE=RVC.CLIENTE AND RD.DOMICILIO=RVC.DOMICILIO"+
						" AND RD.DIA_VISITA="+day_of_week+") ) AND (RVC.FECHA_ULT_VISITA IS NULL OR (RVC.FECHA_ULT_VISITA>="+calendar1.getTimeInMillis()+" AND RVC.FECHA_ULT_VISITA<="+calendar2.getTimeInMillis()+") OR (RVC.DIAS_INTERVALO=0 AND (RVC.FECHA_ULT_VISITA < "+day.getTimeInMillis()+" ) ) OR (RVC.DIAS_INTERVALO=1 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=2 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(10, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=3 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(24, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=4 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(52, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=5 AND (RVC.FECHA_ULT_VISITA + "+TimeUnit.MILLISECONDS.convert(80, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+" ) OR (RVC.DIAS_INTERVALO=6 AND (RVC.FECHA_ULT_VISITA + RVC.DIAS_INTERVALO_OTROS - "+TimeUnit.MILLISECONDS.convert(4, TimeUnit.DAYS)+") <"+day.getTimeInMillis()+") )" +
						" AND (RVC.NO_VISITAR_HASTA IS NULL OR RVC.NO_VISITAR_HASTA <= "+day.getTimeInMillis()+")"+
						" ORDER BY RVC.DIA_VISITA, RVC.ORDEN_VISITA, RVC.DOMICILIO";

		// Every value is already written into the SQL text, so no selection arguments are passed.
		// Example: with DIAS_INTERVALO 2 and a last visit twelve days before day, last plus 10
		// days is still earlier than day, so the row is due; with a visit eight days before, it is
		// not.
		Cursor cursor = db.rawQuery(query, null);
		List<RouteVisitClient> visitRoutes = new ArrayList<RouteVisitClient>();

		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() != 0) {
				do {
					// Each column is checked for NULL, so a missing value becomes 0, or null for
					// the route code.
					int client = 0;
					if (!cursor.isNull(0)) {
						client = cursor.getInt(0);
					}
					int domicile = 0;
					if (!cursor.isNull(1)) {
						domicile = cursor.getInt(1);
					}
					int visitOrder = 0;
					if (!cursor.isNull(3)) {
						visitOrder = cursor.getInt(3);
					}
					int interval=0;
					if (!cursor.isNull(4)) {
						interval = cursor.getInt(4);
					}
					long lastVisit=0;
					if (!cursor.isNull(5)) {
						lastVisit = cursor.getLong(5);
					}
					long cantVisitarHasta=0;
					if (!cursor.isNull(6)) {
						cantVisitarHasta = cursor.getLong(6);
					}
					long intervalOtros=0;
					if (!cursor.isNull(7)) {
						intervalOtros = cursor.getLong(7);
					}
					String cod_ruta=null;
					if (!cursor.isNull(8)) {
						cod_ruta = cursor.getString(8);
					}

					// DIAS_INTERVALO_OTROS holds milliseconds, and toDays truncates to whole days:
					// both 1,296,000,000 ms and 1,300,000,000 ms give 15.
					BigDecimal diasIntervalo = new BigDecimal(TimeUnit.MILLISECONDS.toDays(intervalOtros));
					// Each item gets the computed weekday (1 to 7) of the requested day rather
					// than a value read from the row.
					RouteVisitClient item = new RouteVisitClient(cod_ruta, client, domicile, day_of_week, visitOrder, interval, lastVisit, cantVisitarHasta, diasIntervalo.intValue());
					visitRoutes.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return visitRoutes;
	}

}
