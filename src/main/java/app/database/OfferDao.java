/*
 * Stores and looks up offers in OFERTAS, each identified by the four-part key TIPO, CODIGO, TARIFA
 * and CLIENTE, and maps them to and from Offer objects. insertOffer and updateOffer write the same
 * value columns, and updateOffer finds the row by the key instead of writing it; hasOffer can be
 * called first to choose between them. The lookups treat a TARIFA or CLIENTE of 0 as applying to
 * every tariff or client and sort so that the most specific match comes first. getArticleOffer and
 * getArticleOffers keep only offers valid for the whole day of a given date.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Offer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class OfferDao
{
	static void deleteOffer(SQLiteDatabase db, char tipo, String codigo, int tarifa, int cliente)
	{
		// The char kind becomes a one-character string so it compares equal to the text that
		// insertOffer stores.
		db.delete("OFERTAS", "TIPO=? AND CODIGO=? AND TARIFA=? AND CLIENTE=?", new String[] { "" + tipo, codigo, String.valueOf(tarifa), String.valueOf(cliente) });
	}
	
	static void clearOffers(SQLiteDatabase db) 
	{
		db.delete("OFERTAS", null, null);
	}
	
	static boolean hasOffer(SQLiteDatabase db, char tipo, String codigo, int tarifa, int cliente)
	{
		boolean existe = false;
		// A null code returns false without querying the database.
		if(codigo != null)
		{
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM OFERTAS WHERE TIPO=? AND CODIGO=? AND TARIFA=? AND CLIENTE=?", new String[] { "" + tipo, codigo, String.valueOf(tarifa), String.valueOf(cliente) });
			cursor.moveToFirst();
			existe = cursor.getInt(0) > 0;
			cursor.close();
		}
		
		return existe;
	}
	
	static void insertOffer(SQLiteDatabase db, Offer oferta) 
	{
		ContentValues values = new ContentValues();
		// The kind is stored as a one-character string, which the readers turn back into a char
		// with charAt(0).
		values.put("TIPO", "" + oferta.getKind());
		values.put("CODIGO", oferta.getCode());
		values.put("TARIFA", oferta.getPeriodId());
		values.put("CLIENTE", oferta.getTermId());
		values.put("NOMBRE", oferta.getTitle());
		values.put("FECHA_INICIO", oferta.getStartMillis());
		values.put("FECHA_FIN", oferta.getEndMillis());
		// isActive is stored as the ILIMITADA flag; the article lookups skip the date-range check
		// for rows where it is 1.
		values.put("ILIMITADA", oferta.isActive() ? 1 : 0);
		// Getter names and column names differ, so this mapping must stay in step with the
		// constructor argument order used by the readers.
		values.put("PRECIO", oferta.getMinScore());
		values.put("DTO", oferta.getMaxScore());
		// The level is written as text so it can be read back as a single char through charAt(0).
		values.put("TIPO_OFERTA_COMPLEJA", oferta.getLevel() + "");
		values.put("CANTIDAD_MINIMA", oferta.getWeight());
		values.put("CANTIDAD_ARTICULO_SC", oferta.getFactor());
		// A position of 0 is written as NULL rather than as the number 0.
		if(oferta.getPosition() == 0)
			values.putNull("CODIGO_ARTICULO_SC");
		else
			values.put("CODIGO_ARTICULO_SC", oferta.getPosition());

		db.insertOrThrow("OFERTAS", null, values);
	}

	/**
	 * Only the non-key columns are written; kind, code, tariff and client appear only in the WHERE
	 * clause, so an offer's key cannot be changed here.
	 */
	static void updateOffer(SQLiteDatabase db, Offer oferta)
	{
		ContentValues values = new ContentValues();
		values.put("NOMBRE", oferta.getTitle());
		values.put("FECHA_INICIO", oferta.getStartMillis());
		values.put("FECHA_FIN", oferta.getEndMillis());
		values.put("ILIMITADA", oferta.isActive() ? 1 : 0);
		values.put("PRECIO", oferta.getMinScore());
		values.put("DTO", oferta.getMaxScore());
		values.put("TIPO_OFERTA_COMPLEJA", oferta.getLevel() + "");
		values.put("CANTIDAD_MINIMA", oferta.getWeight());
		values.put("CANTIDAD_ARTICULO_SC", oferta.getFactor());
		if(oferta.getPosition() == 0)
			values.putNull("CODIGO_ARTICULO_SC");
		else
			values.put("CODIGO_ARTICULO_SC", oferta.getPosition());

		// If no row has this key, update changes nothing and raises no error.
		db.update("OFERTAS", values, "TIPO=? AND CODIGO=? AND TARIFA=? AND CLIENTE=?", new String[] { "" + oferta.getKind(), oferta.getCode(), String.valueOf(oferta.getPeriodId()), String.valueOf(oferta.getTermId()) });
	}

	static Offer getOffer(SQLiteDatabase db, char tipo, String codigo, int tarifa, int cliente)
	{
		// Rows for the requested tariff or the wildcard 0, and the requested client or 0, are
		// sorted tariff first: for tarifa 3 and cliente 7, rows (3,0), (0,7) and (0,0) come out in
		// that order, so the tariff-specific row wins over the client-specific one.
		Cursor cursor = db.rawQuery("SELECT NOMBRE, FECHA_INICIO, FECHA_FIN, ILIMITADA, PRECIO, DTO, CANTIDAD_MINIMA, TIPO_OFERTA_COMPLEJA, CODIGO_ARTICULO_SC, CANTIDAD_ARTICULO_SC FROM OFERTAS WHERE TIPO=? AND CODIGO=? AND (TARIFA=? OR TARIFA=0) AND (CLIENTE=? OR CLIENTE=0) ORDER BY TARIFA DESC, CLIENTE DESC",
				new String[] { "" + tipo, codigo, String.valueOf(tarifa), String.valueOf(cliente) });

		Offer oferta = null;		
		if(cursor != null)
		{
			if(cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				String nombre = cursor.getString(0);
				long fIni = cursor.getLong(1);
				long fFin = cursor.getLong(2);
				boolean ilimitada = cursor.getInt(3) == 1;
				float precio = cursor.getFloat(4);
				float dto = cursor.getFloat(5);
				int cantMinima = cursor.getInt(6);
				// The complex-offer type is read as the first character of the stored string.
				char tipoOfertaCompleja = cursor.getString(7).charAt(0);
				int codigoArticuloSC = cursor.getInt(8);
				float cantArticuloSC = cursor.getFloat(9);
		
				// The Offer carries the requested tariff and client, not the TARIFA and CLIENTE of
				// the row that matched.
				oferta = new Offer(tipo, codigo, tarifa, cliente, nombre, fIni, fFin, ilimitada, precio, dto, cantMinima, tipoOfertaCompleja, codigoArticuloSC, cantArticuloSC);
			}
			
			cursor.close();
		}

		return oferta;
	}
	
	// Looks for an offer on the article itself, then on its family, brand and supplier
	static Offer getArticleOffer(SQLiteDatabase db, String idArticulo, Calendar calendario, int tarifa, int cliente, float cantidad)
	{
		// Two copies of the date are set to the first and last millisecond of its day; cloning
		// leaves the caller's Calendar unchanged.
		Calendar calendarioIni = (Calendar)calendario.clone(); 
		calendarioIni.set(Calendar.HOUR_OF_DAY, calendarioIni.getMinimum(Calendar.HOUR_OF_DAY));
		calendarioIni.set(Calendar.MINUTE, calendarioIni.getMinimum(Calendar.MINUTE));
		calendarioIni.set(Calendar.SECOND, calendarioIni.getMinimum(Calendar.SECOND));
		calendarioIni.set(Calendar.MILLISECOND, calendarioIni.getMinimum(Calendar.MILLISECOND));
		
		Calendar calendarioFin = (Calendar)calendario.clone(); 
		calendarioFin.set(Calendar.HOUR_OF_DAY, calendarioFin.getMaximum(Calendar.HOUR_OF_DAY));
		calendarioFin.set(Calendar.MINUTE, calendarioFin.getMaximum(Calendar.MINUTE));
		calendarioFin.set(Calendar.SECOND, calendarioFin.getMaximum(Calendar.SECOND));
		calendarioFin.set(Calendar.MILLISECOND, calendarioFin.getMaximum(Calendar.MILLISECOND));

        // Each UNION branch tags its rows with a rank from 1 to 4 for article, family, brand and
        // supplier; the last three join ARTICULOS on AUTONUM to get the code to match. A row
        // qualifies if it is unlimited or starts no later than the start of the day and ends no
        // earlier than its end, so it must cover the whole day, and if its minimum quantity is 0
        // or at most the requested quantity. The six arguments repeat once per branch: code, day
        // start, day end, tariff, client, quantity.
        Cursor cursor = db.rawQuery ("SELECT 1, O.CODIGO, O.TIPO, O.CLIENTE, O.TARIFA, O.NOMBRE, O.FECHA_INICIO, O.FECHA_FIN, O.ILIMITADA, O.PRECIO, O.DTO, O.CANTIDAD_MINIMA, O.TIPO_OFERTA_COMPLEJA, O.CANTIDAD_ARTICULO_SC, O.CODIGO_ARTICULO_SC " +
                "FROM OFERTAS O " +
                "WHERE O.CODIGO=? AND O.TIPO='A' AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<=? AND O.FECHA_FIN>=?)) AND (O.TARIFA=? OR O.TARIFA=0) AND (O.CLIENTE=? OR O.CLIENTE=0) AND (O.CANTIDAD_MINIMA=0 OR O.CANTIDAD_MINIMA<=?) " + 
                "UNION " +
                "SELECT 2, O.CODIGO, O.TIPO, O.CLIENTE, O.TARIFA, O.NOMBRE, O.FECHA_INICIO, O.FECHA_FIN, O.ILIMITADA, O.PRECIO, O.DTO, O.CANTIDAD_MINIMA, O.TIPO_OFERTA_COMPLEJA, O.CANTIDAD_ARTICULO_SC, O.CODIGO_ARTICULO_SC " +
                "FROM OFERTAS O, ARTICULOS A " +
                "WHERE A.AUTONUM=? AND O.TIPO='F' AND O.CODIGO=A.FAMILIA AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<=? AND O.FECHA_FIN>=?)) AND (O.TARIFA=? OR TARIFA=0) AND (O.CLIENTE=? OR O.CLIENTE=0) AND (O.CANTIDAD_MINIMA=0 OR O.CANTIDAD_MINIMA<=?) " +
                "UNION " +
                "SELECT 3, O.CODIGO, O.TIPO, O.CLIENTE, O.TARIFA, O.NOMBRE, O.FECHA_INICIO, O.FECHA_FIN, O.ILIMITADA, O.PRECIO, O.DTO, O.CANTIDAD_MINIMA, O.TIPO_OFERTA_COMPLEJA, O.CANTIDAD_ARTICULO_SC, O.CODIGO_ARTICULO_SC " +
                "FROM OFERTAS O, ARTICULOS A " +
                "WHERE A.AUTONUM=? AND O.TIPO='M' AND O.CODIGO=A.MARCA AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<=? AND O.FECHA_FIN>=?)) AND (O.TARIFA=? OR O.TARIFA=0) AND (O.CLIENTE=? OR O.CLIENTE=0) AND (O.CANTIDAD_MINIMA=0 OR O.CANTIDAD_MINIMA<=?) " +
                "UNION " +
                "SELECT 4, O.CODIGO, O.TIPO, O.CLIENTE, O.TARIFA, O.NOMBRE, O.FECHA_INICIO, O.FECHA_FIN, O.ILIMITADA, O.PRECIO, O.DTO, O.CANTIDAD_MINIMA, O.TIPO_OFERTA_COMPLEJA, O.CANTIDAD_ARTICULO_SC, O.CODIGO_ARTICULO_SC " +
                "FROM OFERTAS O, ARTICULOS A " +
	            "WHERE A.AUTONUM=? AND O.CODIGO=A.PROVEEDOR AND O.TIPO='P' AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<=? AND O.FECHA_FIN>=?)) AND (O.TARIFA=? OR O.TARIFA=0) AND (O.CLIENTE=? OR O.CLIENTE=0) AND (O.CANTIDAD_MINIMA=0 OR O.CANTIDAD_MINIMA<=?) " + 
                "ORDER BY CLIENTE DESC, 1 ASC, TARIFA DESC ", 
                new String[] { idArticulo, 
                               String.valueOf(calendarioIni.getTimeInMillis()), String.valueOf(calendarioFin.getTimeInMillis()), String.valueOf(tarifa), String.valueOf(cliente), String.valueOf(cantidad),
                               idArticulo, String.valueOf(calendarioIni.getTimeInMillis()), String.valueOf(calendarioFin.getTimeInMillis()), String.valueOf(tarifa), String.valueOf(cliente), String.valueOf(cantidad),
                               idArticulo, String.valueOf(calendarioIni.getTimeInMillis()), String.valueOf(calendarioFin.getTimeInMillis()), String.valueOf(tarifa), String.valueOf(cliente), String.valueOf(cantidad),
                               idArticulo, String.valueOf(calendarioIni.getTimeInMillis()), String.valueOf(calendarioFin.getTimeInMillis()), String.valueOf(tarifa), String.valueOf(cliente), String.valueOf(cantidad) });
		
		// Only the first row is used. The ORDER BY puts client-specific offers before client 0,
		// then the lower rank, then a specific tariff before tariff 0: a family offer for client 7
		// beats an article offer for client 0.
		Offer oferta = null;		
		if(cursor != null)
		{
			if(cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				// Columns are read by position in the select list; index 0 is the rank, and 3 and
				// 4, the row's client and tariff, are not read.
				String codigo = cursor.getString(1);
				char tipo = cursor.getString(2).charAt(0);
				String nombre = cursor.getString(5);
				long fIni = cursor.getLong(6);
				long fFin = cursor.getLong(7);
				boolean ilimitada = cursor.getInt(8) == 1;
				float precio = cursor.getFloat(9);
				float dto = cursor.getFloat(10);
				int cantMinima = cursor.getInt(11);
				char tipoOfertaCompleja = cursor.getString(12).charAt(0);
				// Here CODIGO_ARTICULO_SC is column 14 and CANTIDAD_ARTICULO_SC column 13, the
				// reverse of the select order used in getOffer.
				int codigoArticuloSC = cursor.getInt(14);
				float cantArticuloSC = cursor.getFloat(13);
		
				oferta = new Offer(tipo, codigo, tarifa, cliente, nombre, fIni, fFin, ilimitada, precio, dto, cantMinima, tipoOfertaCompleja, codigoArticuloSC, cantArticuloSC);
			}
			
			cursor.close();
		}
		
		return oferta;
	}

	/**
	 * Returns every offer linked to the article through OFERTAS_ARTICULOS rows of type 'C' that
	 * needs a minimum quantity above 0, covers the whole day and applies to the given tariff and
	 * client or to 0; the list is empty, never null, when nothing matches.
	 */
	static List<Offer> getArticleOffers(SQLiteDatabase db, String idArticulo, Calendar calendario, int tarifa, int cliente)
	{
		List<Offer> ofertas = new ArrayList<Offer>();
		
		Calendar calendarioIni = (Calendar)calendario.clone(); 
		calendarioIni.set(Calendar.HOUR_OF_DAY, calendarioIni.getMinimum(Calendar.HOUR_OF_DAY));
		calendarioIni.set(Calendar.MINUTE, calendarioIni.getMinimum(Calendar.MINUTE));
		calendarioIni.set(Calendar.SECOND, calendarioIni.getMinimum(Calendar.SECOND));
		calendarioIni.set(Calendar.MILLISECOND, calendarioIni.getMinimum(Calendar.MILLISECOND));
		
		Calendar calendarioFin = (Calendar)calendario.clone(); 
		calendarioFin.set(Calendar.HOUR_OF_DAY, calendarioFin.getMaximum(Calendar.HOUR_OF_DAY));
		calendarioFin.set(Calendar.MINUTE, calendarioFin.getMaximum(Calendar.MINUTE));
		calendarioFin.set(Calendar.SECOND, calendarioFin.getMaximum(Calendar.SECOND));
		calendarioFin.set(Calendar.MILLISECOND, calendarioFin.getMaximum(Calendar.MILLISECOND));

        Cursor cursor = db.rawQuery("SELECT O.TIPO, O.CODIGO, O.TARIFA, O.CLIENTE, O.NOMBRE, O.FECHA_INICIO, O.FECHA_FIN, O.ILIMITADA, O.PRECIO, O.DTO, O.CANTIDAD_MINIMA, O.TIPO_OFERTA_COMPLEJA, O.CODIGO_ARTICULO_SC, O.CANTIDAD_ARTICULO_SC " +
	            	 		"FROM OFERTAS O " +
	            	 		"JOIN OFERTAS_ARTICULOS OA ON O.TIPO=OA.TIPO AND O.CODIGO=OA.CODIGO AND O.TARIFA=OA.TARIFA AND O.CLIENTE=OA.CLIENTE " +
	            	 		"WHERE OA.TIPO='C' AND OA.ARTICULO=? AND O.CANTIDAD_MINIMA>0 AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<=? AND O.FECHA_FIN>=?)) AND (O.TARIFA=? OR O.TARIFA=0) AND (O.CLIENTE=? OR O.CLIENTE=0) " +
	            	 		"ORDER BY O.TIPO DESC, O.CLIENTE DESC, O.TARIFA DESC", 
	            	 		new String[] { String.valueOf(idArticulo), String.valueOf(calendarioIni.getTimeInMillis()), String.valueOf(calendarioFin.getTimeInMillis()), String.valueOf(tarifa), String.valueOf(cliente) });

		if(cursor != null)
		{
			if(cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				// The getCount check above guarantees a first row, so the do-while body runs at
				// least once without reading past the end.
				do
				{
					char tipo = cursor.getString(0).charAt(0);
					String codigo = cursor.getString(1);
					// Unlike getArticleOffer, each Offer keeps the TARIFA and CLIENTE of its own
					// row.
					int tarifa2 = cursor.getInt(2);
					int cliente2 = cursor.getInt(3);
					String nombre = cursor.getString(4);
					long fIni = cursor.getLong(5);
					long fFin = cursor.getLong(6);
					boolean ilimitada = cursor.getInt(7) == 1;
					float precio = cursor.getFloat(8);
					float dto = cursor.getFloat(9);
					int cantMinima = cursor.getInt(10);
					char tipoOfertaCompleja = cursor.getString(11).charAt(0);
					int codigoArticuloSC = cursor.getInt(12);
					float cantArticuloSC = cursor.getFloat(13);
					
					Offer oferta = new Offer(tipo, codigo, tarifa2, cliente2, nombre, fIni, fFin, ilimitada, precio, dto, cantMinima, tipoOfertaCompleja, codigoArticuloSC, cantArticuloSC);
					ofertas.add(oferta);
				}
				while(cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		return ofertas;
	}
}
