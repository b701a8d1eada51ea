/*
 * Reads and writes rows of the COBROS_REALIZADOS table for CompletedCollection objects, with one
 * SQLiteDatabase passed into every call. Each row is keyed by CLIENTE, CANAL and AUTONUM; inserts
 * assign AUTONUM per client and channel through nextAutonum when the object carries none. The
 * write path turns a zero date or period into NULL and two boolean columns (FINALIZADO,
 * DESCARGADO) from the object's flags. The read paths do the reverse, mapping NULL back to 0, '*'
 * or null and folding the two booleans into one state of 0, 1 or 2. Search and sum build their
 * WHERE text step by step from optional filters, with '*' or 0 meaning "no filter".
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.log.LogReporter;
import app.printer2.CompletedCollection;
import app.util.NumberFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no state; every method works only through the database handle it is given, so any
 * transaction or threading rule belongs to the caller.
 */
class CompletedCollectionDao {

	/**
	 * Removes the single row with this composite key, logging the key first so the log shows the
	 * attempt even when no row matches.
	 */
	static void deleteCompletedCollection(SQLiteDatabase db, int idCliente, int autonum, int eCanal) {
		String where = "CLIENTE=? AND AUTONUM=? AND CANAL=?";
		String[] whereArgs = new String[] {String.valueOf(idCliente), String.valueOf(autonum), String.valueOf(eCanal)};
		
		LogReporter.logInfo("DBCobrosRealizados", "Eliminar cobroRealizado - Cliente: " + idCliente + ", Autonum: " +
				autonum + ", Canal: " + eCanal);
		
		db.delete("COBROS_REALIZADOS", where, whereArgs);
	}

	/**
	 * Null selection and args make SQLite delete every row of the table.
	 */
	static void deleteAll(SQLiteDatabase db) {
		db.delete("COBROS_REALIZADOS", null, null);
	}

	static void deleteByClient(SQLiteDatabase db, int idCliente) {
		db.delete("COBROS_REALIZADOS", "CLIENTE=?", new String[] {String.valueOf(idCliente)});
	}

	/**
	 * SERVER_AUTONUM is written only here. Inserts never set it, and updateCompletedCollection
	 * leaves it alone, so the value stays in place through later edits of the same row.
	 */
	static void updateServerAutonum(SQLiteDatabase db, int idCliente, int autonum, int canal, int serverAutonum) {
		ContentValues values = new ContentValues();
		values.put("SERVER_AUTONUM", serverAutonum);

		db.update("COBROS_REALIZADOS", values, "CLIENTE=? AND AUTONUM=? AND CANAL=?",
				new String[] {String.valueOf(idCliente), String.valueOf(autonum), String.valueOf(canal)});
	}

	/**
	 * The getters feed the columns as follows: getType() goes to CLIENTE, getHeight() to CANAL and
	 * getStatus() to AUTONUM. The returned AUTONUM is the key the caller needs to find the row
	 * again.
	 */
	static int insertCompletedCollection(SQLiteDatabase db, CompletedCollection pagado) {
		ContentValues values;
		int autonum;

		values = new ContentValues();

		values.put("CLIENTE", pagado.getType());
		values.put("CANAL", pagado.getHeight());

		// A status of 0 means no number yet. For example, if the largest AUTONUM for this client
		// and channel is 7, the row is stored as 8; any non-zero value is stored as given.
		if (pagado.getStatus() == 0) {
			autonum = nextAutonum(db, pagado.getType(), pagado.getHeight());;
		} else {
			autonum = pagado.getStatus();
		}
		values.put("AUTONUM", autonum);

		values.put("EJERCICIO", pagado.getWidth());
		values.put("CANAL_ERP", pagado.getNominalHeight());
		values.put("TIPO", pagado.getEncoding() + "");
		values.put("NUMERO", pagado.getSpeed());
		// Zero is stored as NULL, and the readers turn NULL back into 0, so a missing date
		// survives a round trip.
		if (pagado.getTimeMillis() != 0) {
			values.put("FECHA_COBRO", pagado.getTimeMillis());
		} else {
			values.putNull("FECHA_COBRO");
		}
		values.put("FACTURA", pagado.getColumns());
		values.put("EFECTO", pagado.getRows());

		if (pagado.getModel() != null) {
			values.put("REFERENCIA", pagado.getModel());
		} else {
			values.putNull("REFERENCIA");
		}

		values.put("IMPORTE_PENDIENTE", pagado.getScale());
		values.put("IMPORTE_COBRO", pagado.getOffset());
		values.put("COBRO_TIPO", pagado.getMode() + "");
		// FINALIZADO is set when either flag is true, and DESCARGADO only when isReady() is. A
		// ready object therefore stores 1/1, which the readers map to state 2. A busy-only object
		// stores 1/0, which maps to state 1.
		values.put("FINALIZADO", (pagado.isBusy() || pagado.isReady()) ? 1 : 0);
		values.put("DESCARGADO", pagado.isReady() ? 1 : 0);

		if (pagado.getOriginX() != 0) {
			values.put("PERIODO_EJERCICIO", pagado.getOriginX());
		} else {
			values.putNull("PERIODO_EJERCICIO");
		}

		if (pagado.getOriginY() != 0) {
			values.put("PERIODO_NUMERO", pagado.getOriginY());
		} else {
			values.putNull("PERIODO_NUMERO");
		}

		// insertOrThrow raises an SQLException instead of returning -1, so a failed insert never
		// reaches the return with an unused AUTONUM.
		db.insertOrThrow("COBROS_REALIZADOS", null, values);

		return autonum;
	}

	/**
	 * A non-positive day count deletes nothing.
	 */
	static void deleteOldDownloaded(SQLiteDatabase db, int diasAntiguedad) {
		Calendar ultimaFecha;
		String where;
		String[] whereArgs;

		if (diasAntiguedad > 0) {
			ultimaFecha = Calendar.getInstance();
			// With 30 days, the cutoff is the current time minus 30 days in milliseconds. Only
			// rows marked downloaded and dated before it are removed. Rows whose FECHA_COBRO is
			// NULL never match the comparison.
			ultimaFecha.add(Calendar.DAY_OF_MONTH, diasAntiguedad * -1);

			where = "FECHA_COBRO<? AND DESCARGADO=1";
			whereArgs = new String[] {Long.toString(ultimaFecha.getTimeInMillis())};

			db.delete("COBROS_REALIZADOS", where, whereArgs);
		}
	}

	/**
	 * Only DESCARGADO changes. The readers check it before FINALIZADO, so the row reads back as
	 * state 2 from then on.
	 */
	static void markDownloaded(SQLiteDatabase db, int idCliente, int autonum, int eCanal) {
		ContentValues values;

		values = new ContentValues();
		values.put("DESCARGADO", 1);

		db.update("COBROS_REALIZADOS", values, "CLIENTE=? AND AUTONUM=? AND CANAL=?",
				new String[] {String.valueOf(idCliente), String.valueOf(autonum), String.valueOf(eCanal)});
	}

	/**
	 * Writes every non-key column with the same conversions as insertCompletedCollection. The key
	 * taken from getType(), getHeight() and getStatus() only selects the row and is never changed.
	 * If getStatus() is still 0, the update matches no row.
	 */
	static void updateCompletedCollection(SQLiteDatabase db, CompletedCollection pagado) {
		ContentValues values;
		String where;
		String[] whereArgs;

		values = new ContentValues();

		values.put("EJERCICIO", pagado.getWidth());
		values.put("CANAL_ERP", pagado.getNominalHeight());
		values.put("TIPO", pagado.getEncoding() + "");
		values.put("NUMERO", pagado.getSpeed());
		if (pagado.getTimeMillis() != 0) {
			values.put("FECHA_COBRO", pagado.getTimeMillis());
		} else {
			values.putNull("FECHA_COBRO");
		}
		values.put("FACTURA", pagado.getColumns());
		values.put("EFECTO", pagado.getRows());

		if (pagado.getModel() != null) {
			values.put("REFERENCIA", pagado.getModel());
		} else {
			values.putNull("REFERENCIA");
		}

		values.put("IMPORTE_PENDIENTE", pagado.getScale());
		values.put("IMPORTE_COBRO", pagado.getOffset());

		values.put("COBRO_TIPO", pagado.getMode() + "");

		values.put("FINALIZADO", (pagado.isBusy() || pagado.isReady()) ? 1 : 0);
		values.put("DESCARGADO", pagado.isReady() ? 1 : 0);

		if (pagado.getOriginX() != 0) {
			values.put("PERIODO_EJERCICIO", pagado.getOriginX());
		} else {
			values.putNull("PERIODO_EJERCICIO");
		}

		if (pagado.getOriginY() != 0) {
			values.put("PERIODO_NUMERO", pagado.getOriginY());
		} else {
			values.putNull("PERIODO_NUMERO");
		}

		where = "CLIENTE=? AND CANAL=? AND AUTONUM=?";
		whereArgs = new String[] {String.valueOf(pagado.getType()), String.valueOf(pagado.getHeight()), String.valueOf(pagado.getStatus())};

		LogReporter.logInfo("DBCobrosRealizados", "Modificar cobroRealizado - Cliente: " + pagado.getType() + ", Autonum: " +
				pagado.getStatus() + ", Canal: " + pagado.getHeight());

		db.update("COBROS_REALIZADOS", values, where, whereArgs);
	}

	/**
	 * Numbers restart for each CLIENTE and CANAL pair. The same AUTONUM can exist under another
	 * client or channel, which is why every lookup uses all three columns.
	 */
	static int nextAutonum(SQLiteDatabase db, int idCliente, int eCanal) {
		String query = "SELECT MAX(AUTONUM) FROM COBROS_REALIZADOS WHERE CLIENTE=? AND CANAL=?";
		Cursor cur = db.rawQuery(query, new String[]{String.valueOf(idCliente), String.valueOf(eCanal)});
		cur.moveToFirst();
		int autonum = cur.getInt(0);
		cur.close();

		return autonum + 1;
	}

	/**
	 * Returns null when no row matches. Otherwise only the first row is read, and the key fields
	 * of the result come from the arguments, not from the row.
	 */
	static CompletedCollection findCompletedCollection(SQLiteDatabase db, int idCliente, int autonum,
													  int idCanal) {
		String query = "SELECT EJERCICIO, CANAL_ERP, TIPO, NUMERO, FECHA_COBRO, FACTURA, EFECTO, REFERENCIA, " +
				"IMPORTE_PENDIENTE, IMPORTE_COBRO, COBRO_TIPO, FINALIZADO, DESCARGADO, PERIODO_EJERCICIO, PERIODO_NUMERO, " +
				"SERVER_AUTONUM FROM COBROS_REALIZADOS WHERE " +
				"CLIENTE=" + idCliente + " AND AUTONUM=" + autonum + " AND CANAL=" + idCanal;

		CompletedCollection pagado = null;
		int ejercicio;;
		int eCanal;
		char tipo;
		int numero;
		long fechaCobro;
		int factura;
		int efecto;
		String referencia;
		double importePendiente;
		double importeCobrado;
		char tipoCobro;
		boolean finalizado;
		boolean descargado;
		int estado;
		int idPeriodoEjercicio;
		int idPeriodoNumero;
		int serverAutonum;

		LogReporter.logInfo("DBCobrosRealizados", "Obtener cobroRealizado - Cliente: " + idCliente + " Autonum: " +
				autonum + " Canal: " + idCanal);

		Cursor cur = db.rawQuery(query, null);

		if (cur != null && cur.getCount() != 0) {
			cur.moveToFirst();

			ejercicio = cur.isNull(0) ? 0 : cur.getInt(0);
			eCanal = cur.isNull(1) ? 0 : cur.getInt(1);
			// TIPO and COBRO_TIPO hold a one-character string. NULL becomes '*', the same marker
			// the search methods treat as "any".
			tipo = cur.isNull(2) ? '*' : cur.getString(2).charAt(0);
			numero = cur.isNull(3) ? 0 : cur.getInt(3);
			fechaCobro = cur.isNull(4) ? 0 : cur.getLong(4);
			factura = cur.isNull(5) ? 0 : cur.getInt(5);
			efecto = cur.isNull(6) ? 0 : cur.getInt(6);
			referencia = cur.isNull(7) ? null : cur.getString(7);
			importePendiente = cur.isNull(8) ? 0 : cur.getDouble(8);
			importeCobrado = cur.isNull(9) ? 0 : cur.getDouble(9);
			tipoCobro = cur.isNull(10) ? '*' : cur.getString(10).charAt(0);
			finalizado = !cur.isNull(11) && cur.getInt(11) == 1;
			descargado = !cur.isNull(12) && cur.getInt(12) == 1;
			idPeriodoEjercicio = cur.isNull(13) ? 0 : cur.getInt(13);
			idPeriodoNumero = cur.isNull(14) ? 0 : cur.getInt(14);
			serverAutonum = cur.isNull(15) ? 0 : cur.getInt(15);

			// DESCARGADO takes priority over FINALIZADO: both set gives 2, only FINALIZADO gives
			// 1, and neither gives 0.
			if (descargado) {
				estado = 2;
			} else if (finalizado) {
				estado = 1;
			} else {
				estado = 0;
			}

			pagado = new CompletedCollection(idCliente, idCanal, autonum, ejercicio, eCanal, tipo, numero,
					fechaCobro, factura, efecto, referencia, importePendiente, importeCobrado,
					tipoCobro, estado, idPeriodoEjercicio, idPeriodoNumero, serverAutonum);

		}

		if (cur != null) {
			cur.close();
		}

		return pagado;
	}

	/**
	 * Collects every row tied to one document, identified by EJERCICIO, CANAL_ERP, TIPO and
	 * NUMERO. Returns an empty list when none match.
	 */
	static List<CompletedCollection> listByDocument(SQLiteDatabase db, int ejercicio, int canal, char tipo, int numero) {
		List<CompletedCollection> list = new ArrayList<>();
		CompletedCollection cobro;
		int idCliente;
		int autonum;
		int eCanal;
		long fechaCobro;
		int factura;
		int efecto;
		String referencia;
		double importePendiente;
		double importeCobrado;
		char tipoCobro;
		boolean finalizado;
		boolean descargado;
		int estado;
		int idPeriodoEjercicio;
		int idPeriodoNumero;
		int serverAutonum;
		String where;

		where = "EJERCICIO=? AND CANAL_ERP=? AND TIPO=? AND NUMERO=? ";

		// The char tipo is bound as a one-character string, matching how TIPO is written on insert
		// and update.
		String[] whereArgs = {String.valueOf(ejercicio), String.valueOf(canal), String.valueOf(tipo), String.valueOf(numero)};

		String query = "SELECT CLIENTE, AUTONUM, CANAL, FECHA_COBRO, FACTURA, EFECTO, REFERENCIA, IMPORTE_PENDIENTE, " +
				"IMPORTE_COBRO, COBRO_TIPO, FINALIZADO, DESCARGADO, PERIODO_EJERCICIO, PERIODO_NUMERO, SERVER_AUTONUM FROM COBROS_REALIZADOS " +
				"WHERE " + where;

		Cursor cur = db.rawQuery(query, whereArgs);

		if (cur != null && cur.getCount() != 0) {
			cur.moveToFirst();

			do {
				idCliente = cur.isNull(0) ? 0 : cur.getInt(0);
				autonum = cur.isNull(1) ? 0 : cur.getInt(1);
				eCanal = cur.isNull(2) ? 0 : cur.getInt(2);
				fechaCobro = cur.isNull(3) ? 0 : cur.getLong(3);
				factura = cur.isNull(4) ? 0 : cur.getInt(4);
				efecto = cur.isNull(5) ? 0 : cur.getInt(5);
				referencia = cur.isNull(6) ? null : cur.getString(6);
				importePendiente = cur.isNull(7) ? 0 : cur.getDouble(7);
				importeCobrado = cur.isNull(8) ? 0 : cur.getDouble(8);
				tipoCobro = cur.isNull(9) ? '*' : cur.getString(9).charAt(0);
				finalizado = !cur.isNull(10) && cur.getInt(10) == 1;
				descargado = !cur.isNull(11) && cur.getInt(11) == 1;
				idPeriodoEjercicio = cur.isNull(12) ? 0 : cur.getInt(12);
				idPeriodoNumero = cur.isNull(13) ? 0 : cur.getInt(13);
				serverAutonum = cur.isNull(14) ? 0 : cur.getInt(14);

				if (descargado) {
					estado = 2;
				} else if (finalizado) {
					estado = 1;
				} else {
					estado = 0;
				}

				// The document fields passed in come from the arguments; the WHERE clause
				// guarantees they equal the row's values.
				cobro = new CompletedCollection(idCliente, eCanal, autonum, ejercicio, canal, tipo, numero,
						fechaCobro, factura, efecto, referencia, importePendiente, importeCobrado,
						tipoCobro, estado, idPeriodoEjercicio, idPeriodoNumero, serverAutonum);

				list.add(cobro);
			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}

		return list;
	}

	/**
	 * Each filter is optional: '*' for tipoCobro, a null bound for either date, 0 for idCliente,
	 * and null or empty for poblacion. Passing none of them returns the whole table.
	 */
	static List<CompletedCollection> searchCompletedCollections(SQLiteDatabase db, String ordenacion, String
			order, char tipoCobro, Calendar fechaDesde,
															   Calendar fechaHasta, int idCliente, String poblacion) {

		List<CompletedCollection> list = new ArrayList<>();
		CompletedCollection cobro;
		int idCobro;
		long fechaCobro;
		int factura;
		int efecto;
		String referencia;
		double importePendiente;
		double importeCobrado;
		String where = "";
		boolean getAll = true;
		List<String> whereArgs = new ArrayList<String>();

		String query = "SELECT CLIENTE, CANAL, COBROS_REALIZADOS.AUTONUM, EJERCICIO, CANAL_ERP, TIPO, NUMERO, FECHA_COBRO, " +
				"FACTURA, EFECTO, REFERENCIA, IMPORTE_PENDIENTE, IMPORTE_COBRO, COBRO_TIPO, FINALIZADO, DESCARGADO, " +
				"PERIODO_EJERCICIO, PERIODO_NUMERO, SERVER_AUTONUM FROM COBROS_REALIZADOS LEFT JOIN CLIENTES ON COBROS_REALIZADOS.CLIENTE=CLIENTES.AUTONUM ";

		// The date range applies only when both bounds are given; a single bound is ignored.
		// getAll records whether a clause has been added yet, to decide if " AND" is needed. For
		// example, a type filter, both dates and client 5 produce " WHERE COBRO_TIPO=? AND
		// FECHA_COBRO>=? AND FECHA_COBRO<=? AND CLIENTE=?" with four arguments in that order.
		if (tipoCobro != '*' || (fechaDesde != null && fechaHasta != null) || idCliente != 0) {
			where = " WHERE";

			if (tipoCobro != '*') {
				getAll = false;
				where += " COBRO_TIPO=?";
				whereArgs.add(tipoCobro + "");
			}

			if (fechaDesde != null && fechaHasta != null) {
				if (!getAll) {
					where += " AND";
				}

				getAll = false;
				where += " FECHA_COBRO>=? AND FECHA_COBRO<=?";
				whereArgs.add(Long.toString(fechaDesde.getTimeInMillis()));
				whereArgs.add(Long.toString(fechaHasta.getTimeInMillis()));
			}

			if (idCliente != 0) {
				if (!getAll) {
					where += " AND";
				}

				where += " CLIENTE=?";
				whereArgs.add(String.valueOf(idCliente));
			}
		}

		// The town filter is added last and checks whether the text is still empty, since it can
		// be the only filter present.
		if (poblacion!= null && !poblacion.isEmpty()) {
			where += (where.isEmpty() ? " WHERE" : " AND") + " CLIENTES.POBLACION = ? ";
			whereArgs.add(poblacion);
		}

		// Only "ASC", "DESC" or an empty string reach the ORDER BY text. An empty direction leaves
		// SQLite's default ascending order.
		order = sortDirection(order);

		if (ordenacion != null) {
			// The "poblacion" sort always puts the date second in descending order, whatever the
			// direction. The "importe" sort has no tiebreaker. A null or unknown key gives newest
			// first.
			switch (ordenacion) {
				case "fecha_creacion":
					query += where + " ORDER BY FECHA_COBRO " + order + ", COBROS_REALIZADOS.AUTONUM " + order;
					break;
				case "cliente":
					query += where + " ORDER BY CLIENTES.NOMBRE " + order + ", FECHA_COBRO " + order +
							", COBROS_REALIZADOS.AUTONUM " + order;
					break;
				case "poblacion":
					query += where + " ORDER BY CLIENTES.POBLACION " + order + ", FECHA_COBRO DESC , COBROS_REALIZADOS.AUTONUM " + order;
					break;
				case "importe":
					query += where + " ORDER BY IMPORTE_COBRO " + order;
					break;
				default:
					query += where + " ORDER BY FECHA_COBRO DESC, COBROS_REALIZADOS.AUTONUM DESC ";
					break;
			}
		} else {
			query += where + " ORDER BY FECHA_COBRO DESC, COBROS_REALIZADOS.AUTONUM DESC ";
		}

		// The list is copied to an array because rawQuery takes a String array. Its order matches
		// the ? marks, as both were built in the same sequence.
		String[] whereArgsz = new String[whereArgs.size()];
		whereArgs.toArray(whereArgsz);

		Cursor cur = db.rawQuery(query, whereArgsz);

		if (cur != null && cur.getCount() != 0) {
			cur.moveToFirst();

			do {

				int idClienteObj = cur.isNull(0) ? 0 : cur.getInt(0);
				int chanelId = cur.isNull(1) ? 0 : cur.getInt(1);
				idCobro = cur.isNull(2) ? 0 : cur.getInt(2);
				int ejercicio = cur.isNull(3) ? 0 : cur.getInt(3);
				int canal = cur.isNull(4) ? 0 : cur.getInt(4);
				char tipo = cur.isNull(5) ? '*' : cur.getString(5).charAt(0);
				int numero = cur.isNull(6) ? 0 : cur.getInt(6);
				fechaCobro = cur.isNull(7) ? 0 : cur.getLong(7);
				factura = cur.isNull(8) ? 0 : cur.getInt(8);
				efecto = cur.isNull(9) ? 0 : cur.getInt(9);
				referencia = cur.isNull(10) ? null : cur.getString(10);
				importePendiente = cur.isNull(11) ? 0 : cur.getDouble(11);
				importeCobrado = cur.isNull(12) ? 0 : cur.getDouble(12);
				tipoCobro = cur.isNull(13) ? '*' : cur.getString(13).charAt(0);
				boolean finalizado = !cur.isNull(14) && cur.getInt(14) == 1;
				boolean descargado = !cur.isNull(15) && cur.getInt(15) == 1;
				int idPeriodoEjercicio = cur.isNull(16) ? 0 : cur.getInt(16);
				int idPeriodoNumero = cur.isNull(17) ? 0 : cur.getInt(17);
				int serverAutonum = cur.isNull(18) ? 0 : cur.getInt(18);

				int estado;
				if (descargado) {
					estado = 2;
				} else if (finalizado) {
					estado = 1;
				} else {
					estado = 0;
				}

				cobro = new CompletedCollection(idClienteObj, chanelId, idCobro, ejercicio, canal, tipo, numero,
						fechaCobro, factura, efecto, referencia, importePendiente, importeCobrado,
						tipoCobro, estado, idPeriodoEjercicio, idPeriodoNumero, serverAutonum);

				list.add(cobro);
			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}

		return list;
	}

	/**
	 * Case and surrounding spaces are ignored, so " desc " returns "DESC". Null or any other text
	 * returns "".
	 */
	private static String sortDirection(String order) {
		if (order != null) {
			String trimmed = order.trim();
			if (trimmed.equalsIgnoreCase("ASC")) {
				return "ASC";
			}
			if (trimmed.equalsIgnoreCase("DESC")) {
				return "DESC";
			}
		}
		return "";
	}

	/**
	 * Both dates are required and dereferenced without a check. The other three filters use '*' or
	 * 0 to mean "any", as in the search method.
	 */
	static BigDecimal sumCollected(SQLiteDatabase db, Calendar fechaDesde, Calendar fechaHasta, char formaCobro,
								   char tipoDocumento, int idCliente, int decimals) {
		BigDecimal importeTotal = BigDecimal.ZERO;
		double importeCobrado;
		String query;
		List<String> whereArgs = new ArrayList<String>();

		query = "SELECT SUM(IMPORTE_COBRO) AS TOTAL_COBRADO FROM COBROS_REALIZADOS WHERE " +
				"FECHA_COBRO>=? AND FECHA_COBRO<=? ";

		whereArgs.add(Long.toString(fechaDesde.getTimeInMillis()));
		whereArgs.add(Long.toString(fechaHasta.getTimeInMillis()));

		if (tipoDocumento != '*') {
			query += "AND TIPO=? ";
			whereArgs.add(tipoDocumento + "");
		}

		if (formaCobro != '*') {
			query += "AND COBRO_TIPO=? ";
			whereArgs.add(formaCobro + "");
		}
		if  (idCliente != 0) {
			query += "AND CLIENTE=? ";
			whereArgs.add(String.valueOf(idCliente));
		}

		String[] whereArgsz = new String[whereArgs.size()];
		whereArgs.toArray(whereArgsz);

		Cursor cur = db.rawQuery(query, whereArgsz);

		// An aggregate query returns one row even when nothing matches. If the cursor is null or
		// empty, the result stays BigDecimal.ZERO.
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			importeCobrado = cur.getDouble(0);
			// The double from SQLite is converted to a BigDecimal by
			// NumberFormatter.doubleToScaledBigDecimal using the requested number of decimals.
			importeTotal = NumberFormatter.doubleToScaledBigDecimal(importeCobrado, decimals);

			cur.close();
		}

		return importeTotal;
	}

}
