/*
 * Reads and writes INCIDENCIAS rows, each addressed by client, channel and a sequence number
 * (AUTONUM) counted per client and channel. insert takes a fresh sequence from nextAutonum when
 * the Incidence has none, and stores zero numbers and a null note as SQL NULL. findIncidencia and
 * the list methods turn NULL numbers back into 0, so zero and absent mean the same on both sides.
 * The count and list queries share one filter scheme: a zero channel or client turns that filter
 * off, and so does a date range that lacks either end. State changes go through setEstadoPendiente
 * or setEstadoAndClearMovimientos; the latter can also remove linked MOVIMIENTOS rows.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.incidence.Incidence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class IncidenciaDao {

	/**
	 * Removes the rows that match the full client, channel and sequence key; nothing happens when
	 * none match.
	 */
	static void deleteIncidencia(SQLiteDatabase database, int clientId, int channel, int autonum)
	{
		database.delete("INCIDENCIAS", "CLIENTE=? AND CANAL=? AND AUTONUM=?", new String[] {String.valueOf(clientId), String.valueOf(channel), String.valueOf(autonum)});
	}

	static void deleteAll(SQLiteDatabase database)
	{
		database.delete("INCIDENCIAS", null, null);
	}

	/**
	 * The argument is matched against CLIENTE, so every incidence of that client on every channel
	 * is removed.
	 */
	static void deleteByCliente(SQLiteDatabase database, int autonum)
	{
		database.delete("INCIDENCIAS", "CLIENTE=?", new String[] {String.valueOf(autonum)});
	}

	static boolean exists(SQLiteDatabase database, int client, int channel, int autonum)
	{
		// COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) need no emptiness
		// check; the result is true when at least one row has this key.
		Cursor c = database.rawQuery("SELECT COUNT(*) FROM INCIDENCIAS WHERE CLIENTE=? AND CANAL=? AND AUTONUM=?", new String[] {String.valueOf(client), String.valueOf(channel), String.valueOf(autonum)});

		c.moveToFirst();
		boolean exists = c.getInt(0) > 0;
		c.close();

		return exists;
	}

	/**
	 * Returns the sequence actually stored. That is the Incidence's own sequence when it is
	 * non-zero, otherwise MAX+1 for that client and channel; existing sequences 1, 2 and 5 give 6.
	 * The number is not written back into the Incidence, so callers must keep the returned value
	 * to address the row later.
	 */
	static int insert(SQLiteDatabase database, Incidence incidence)
	{
		ContentValues values = new ContentValues();

		int autonum;
		if (incidence.getSequence() == 0)
			autonum = nextAutonum(database, incidence.getClientId(), incidence.getChannel());
		else
			autonum = incidence.getSequence();
		values.put("CLIENTE", incidence.getClientId());
		values.put("CANAL", incidence.getChannel());
		values.put("AUTONUM", autonum);

		values.put("REPRESENTANTE", incidence.getRepresentative());
		// Zero dates, address ids and period values are stored as NULL rather than 0; the readers
		// below map NULL back to 0, so the round trip keeps them as 0.
		if (incidence.getDateMillis() != 0)
			values.put("FECHA", incidence.getDateMillis());
		else
			values.putNull("FECHA");
		// The type char is stored as a one-character string, which the readers turn back into a
		// char with charAt(0).
		values.put("TIPO", incidence.getType() + "");
		if (incidence.getAddressId() != 0)
			values.put("DOMICILIO", incidence.getAddressId());
		else
			values.putNull("DOMICILIO");
		if (incidence.getNote() != null)
			values.put("DETALLE", incidence.getNote());
		else
			values.putNull("DETALLE");
		values.put("ESTADO", incidence.getState());
		if (incidence.getPeriodYear() != 0)
			values.put("PERIODO_EJERCICIO", incidence.getPeriodYear());
		else
			values.putNull("PERIODO_EJERCICIO");
		if (incidence.getPeriodNumber() != 0)
			values.put("PERIODO_NUMERO", incidence.getPeriodNumber());
		else
			values.putNull("PERIODO_NUMERO");

		// insertOrThrow raises an SQLException instead of returning -1 when the row cannot be
		// written, so a failed insert never returns a sequence number.
		database.insertOrThrow("INCIDENCIAS", null, values);
		return autonum;
	}

	/**
	 * Writes state 1 under the full key and leaves every other column untouched.
	 */
	static void setEstadoPendiente(SQLiteDatabase database, int client, int channel, int autonum)
	{
		ContentValues values = new ContentValues();
		values.put("ESTADO", 1);
		database.update("INCIDENCIAS", values, "CLIENTE=? AND CANAL=? AND AUTONUM=?", new String[] {String.valueOf(client), String.valueOf(channel), String.valueOf(autonum)});
	}

	/**
	 * Rewrites every non-key column of the row addressed by the Incidence's client, channel and
	 * sequence. The key itself is never changed here, and a key that matches no row makes this a
	 * silent no-op.
	 */
	static void update(SQLiteDatabase database, Incidence incidence)
	{
		ContentValues values = new ContentValues();

		values.put("REPRESENTANTE", incidence.getRepresentative());
		if (incidence.getDateMillis() != 0)
			values.put("FECHA", incidence.getDateMillis());
		else
			values.putNull("FECHA");
		values.put("TIPO", incidence.getType() + "");
		if (incidence.getAddressId() != 0)
			values.put("DOMICILIO", incidence.getAddressId());
		else
			values.putNull("DOMICILIO");
		// Unlike insert, the note is put without a null check; a null note still ends up as NULL
		// through ContentValues.
		values.put("DETALLE", incidence.getNote());
		values.put("ESTADO", incidence.getState());
		if (incidence.getPeriodYear() != 0)
			values.put("PERIODO_EJERCICIO", incidence.getPeriodYear());
		else
			values.putNull("PERIODO_EJERCICIO");
		if (incidence.getPeriodNumber() != 0)
			values.put("PERIODO_NUMERO", incidence.getPeriodNumber());
		else
			values.putNull("PERIODO_NUMERO");

		database.update("INCIDENCIAS", values, "CLIENTE=? AND CANAL=? AND AUTONUM=?", new String[] {String.valueOf(incidence.getClientId()), String.valueOf(incidence.getChannel()), String.valueOf(incidence.getSequence())});
	}

    /**
     * Totals the non-'N' incidences that match the filters. Rows are grouped by client and
     * address, each group's COUNT is read, and the counts are summed; groups of 2 and 3 give 5,
     * the number of matching rows.
     */
    static int countIncidencias(SQLiteDatabase database, Calendar dateFrom, Calendar dateTo, int tablaId, int channel, String ordenCampo, String ordenDireccion)
    {
        List<String> valores = new ArrayList<>();

        String consulta = "SELECT COUNT(I.AUTONUM) FROM INCIDENCIAS I LEFT JOIN CLIENTES C ON I.CLIENTE=C.AUTONUM WHERE I.TIPO<>'N'";

        if (channel!=0)
        {
            consulta+=" AND I.CANAL=? ";
            valores.add(String.valueOf(channel));
        }

        // The date range applies only when both ends are given; a single bound is ignored. Bounds
        // are inclusive and compared as epoch milliseconds, the unit insert writes into FECHA.
        if (dateFrom!=null && dateTo!=null)
        {
            consulta+=" AND I.FECHA>=? AND I.FECHA<=? ";
            valores.add(Long.toString(dateFrom.getTimeInMillis()));
            valores.add(Long.toString(dateTo.getTimeInMillis()));
        }

        if (tablaId!=0)
        {
            consulta+=" AND I.CLIENTE=? ";
            valores.add(String.valueOf(tablaId));
        }

        consulta+=" GROUP BY I.CLIENTE, I.DOMICILIO";

        if (ordenCampo!=null)
        {
            // Only ASC or DESC may reach the SQL text; anything else sorts descending
            ordenDireccion = "ASC".equalsIgnoreCase(ordenDireccion) ? "ASC" : "DESC";

            // For cliente, incidences with no matching client row get a NULL C.NOMBRE from the
            // LEFT JOIN, which SQLite sorts before any name in ascending order.
            if (ordenCampo.equals("fecha"))
                consulta+=" ORDER BY I.FECHA " + ordenDireccion + ", I.AUTONUM " + ordenDireccion + " ";
            else if (ordenCampo.equals("cliente"))
                consulta+=" ORDER BY C.NOMBRE " + ordenDireccion + ", I.FECHA " + ordenDireccion + ", I.AUTONUM " + ordenDireccion + " ";
        }

        Cursor c = database.rawQuery(consulta, (String[])valores.toArray(new String[valores.size()]));

        int rows = 0;

        // A null or empty cursor leaves the total at 0.
        if (c!=null && c.getCount()>0)
        {
            c.moveToFirst();

            do {
                rows += c.getInt(0);
            }
            while (c.moveToNext());
        }
        if (c!=null)
            c.close();

        return rows;
    }

    /**
     * MAX over no rows is NULL, which the SQLite cursor reads as 0, so the first incidence of a
     * client and channel gets sequence 1.
     */
    static int nextAutonum(SQLiteDatabase database, int clientId, int channel)
    {
        Cursor c = database.rawQuery("SELECT MAX(AUTONUM) FROM INCIDENCIAS WHERE CLIENTE=? AND CANAL=?", new String[] {String.valueOf(clientId), String.valueOf(channel)});
        c.moveToFirst();

        int autonum = c.getInt(0);
        c.close();

        return autonum+1;
    }

    /**
     * Returns null when no row has this key. Otherwise it builds the Incidence from the caller's
     * key values plus the stored columns; NULL numeric columns become 0 and a NULL note stays
     * null.
     */
    static Incidence findIncidencia(SQLiteDatabase database, int tablaId, int channel, int autonum)
    {
        Incidence incidence = null;
        int nIncidences = 0;
        Cursor c = database.rawQuery("SELECT REPRESENTANTE, FECHA, TIPO, DOMICILIO, DETALLE, ESTADO, PERIODO_EJERCICIO, PERIODO_NUMERO FROM INCIDENCIAS WHERE CLIENTE=? AND CANAL=? AND AUTONUM=?", new String[] {String.valueOf(tablaId), String.valueOf(channel), String.valueOf(autonum)});
        if (c!=null && c.getCount()>0)
        {
            c.moveToFirst();

            // REPRESENTANTE is read back as the representative that insert wrote there.
            nIncidences = c.isNull(0) ? 0 : c.getInt(0);
            long dateMillis = c.isNull(1) ? 0 : c.getLong(1);
            // TIPO must be non-null and non-empty here, because charAt(0) is taken without a
            // guard.
            char type = c.getString(2).charAt(0);
            int domicilio = c.isNull(3) ? 0 : c.getInt(3);
            String note = c.getString(4);
            int state = c.getInt(5);
			int periodYear = c.isNull(6) ? 0: c.getInt(6);
			int periodNumber = c.isNull(7) ? 0: c.getInt(7);
            incidence = new Incidence(tablaId, channel, autonum, nIncidences, dateMillis, type, domicilio, note, state, periodYear, periodNumber);
        }
        if (c!=null)
            c.close();

        return incidence;
    }

    /**
     * Lists incidences, newest first by default. Optional filters are type ('*' means any), an
     * inclusive date range, client and channel, and the result is capped at limit rows when limit
     * is positive. The where flag decides when to prefix AND: tipo 'A' and channel 3 with no other
     * filter give WHERE I.TIPO=? AND I.CANAL=?, bound to A and 3.
     */
    static List<Incidence> listIncidencias(SQLiteDatabase database, String ordenCampo, String ordenDireccion, char tipo, Calendar dateFrom, Calendar dateTo, int tablaId, int channel, int limit)
    {
        List<Incidence> lista = new ArrayList<>();

        List<String> valores = new ArrayList<>();

        String consulta = "SELECT I.CLIENTE, I.CANAL, I.AUTONUM, I.REPRESENTANTE, I.FECHA, I.TIPO, I.DOMICILIO, I.DETALLE, I.ESTADO, I.PERIODO_EJERCICIO, I.PERIODO_NUMERO FROM INCIDENCIAS I LEFT JOIN CLIENTES C ON I.CLIENTE=C.AUTONUM";
        // WHERE is written only when at least one filter is active. The channel branch comes last,
        // so it never has to set the flag.
        if (tipo!='*' || (dateFrom!=null && dateTo!=null) || tablaId!=0 || channel!=0)
        {
            consulta+=" WHERE";
            boolean where=false;
            if (tipo!='*')
            {
				consulta += " I.TIPO=?";
				where = true;
                valores.add(tipo + "");
            }

            if (dateFrom!=null && dateTo!=null)
            {
                if (where) consulta+=" AND"; else where=true;
				consulta += " (I.FECHA>=? AND I.FECHA<=?)";
                valores.add(Long.toString(dateFrom.getTimeInMillis()));
                valores.add(Long.toString(dateTo.getTimeInMillis()));
            }

            if (tablaId!=0)
            {
                if (where) consulta+=" AND"; else where=true;
				consulta += " I.CLIENTE=?";
                valores.add(String.valueOf(tablaId));
            }

            if (channel!=0)
            {
                if (where) consulta+=" AND";
                consulta+=" I.CANAL=?";
                valores.add(String.valueOf(channel));
            }
        }

        // A custom order needs both arguments; if either is null, the newest-first default is
        // used. A field other than fecha or cliente adds no ORDER BY at all.
        if (ordenCampo!=null && ordenDireccion!=null)
        {
            // Only ASC or DESC may reach the SQL text; anything else sorts descending
            ordenDireccion = "ASC".equalsIgnoreCase(ordenDireccion) ? "ASC" : "DESC";

            if (ordenCampo.equals("fecha"))
                consulta+=" ORDER BY I.FECHA " + ordenDireccion + ", I.AUTONUM " + ordenDireccion;
			else if (ordenCampo.equals("cliente"))
				consulta+=" ORDER BY C.NOMBRE " + ordenDireccion + ", I.FECHA " + ordenDireccion + ", I.AUTONUM " + ordenDireccion;
        }
        else
            consulta+=" ORDER BY I.FECHA DESC, I.AUTONUM DESC ";

        if (limit>0)
        {
            // LIMIT is bound as a parameter like the filters, so the number never enters the SQL
            // text.
            consulta += " LIMIT ?";
            valores.add(String.valueOf(limit));
        }

        Cursor c = database.rawQuery(consulta, (String[])valores.toArray(new String[valores.size()]));
        if (c!=null && c.getCount()>0)
        {
            c.moveToFirst();

            do {
                int aTablaId = c.getInt(0);
                int aCanal = c.getInt(1);
                int aAutonum = c.getInt(2);
                // Column positions follow the SELECT list above; any column added or reordered
                // there must be mirrored in these reads.
                int nIncidences = (c.isNull(3)) ? 0 : c.getInt(3);
                long dateMillis = (c.isNull(4)) ? 0 : c.getLong(4);
                char type = c.getString(5).charAt(0);
                int domicilio = (c.isNull(6)) ? 0 : c.getInt(6);
                String note = c.getString(7);
                int state = c.getInt(8);
				int periodYear = c.isNull(9) ? 0: c.getInt(9);
				int periodNumber = c.isNull(10) ? 0: c.getInt(10);
                Incidence incidence = new Incidence(aTablaId, aCanal, aAutonum, nIncidences, dateMillis, type, domicilio, note, state, periodYear, periodNumber);

                lista.add(incidence);
            }
            while (c.moveToNext());
        }
        if (c!=null)
            c.close();

        return lista;
    }

    /**
     * Lists non-'N' incidences using the same filters and ordering choices as countIncidencias.
     * Because of GROUP BY client and address, SQLite returns one row per pair, with its columns
     * taken from one incidence of that group. The list length is therefore the number of groups,
     * not countIncidencias' total.
     */
    static List<Incidence> listNotNormal(SQLiteDatabase database, Calendar dateFrom, Calendar dateTo, int tablaId, int channel, String ordenCampo, String ordenDireccion)
	{
		List<Incidence> lista = new ArrayList<>();

		List<String> valores = new ArrayList<>();

		String consulta = "SELECT I.CLIENTE, I.CANAL, I.AUTONUM, I.REPRESENTANTE, I.FECHA, I.TIPO, I.DOMICILIO, I.DETALLE, I.ESTADO, I.PERIODO_EJERCICIO, I.PERIODO_NUMERO FROM INCIDENCIAS I LEFT JOIN CLIENTES C ON I.CLIENTE=C.AUTONUM WHERE I.TIPO<>'N'";

		if (channel!=0)
		{
			consulta+=" AND I.CANAL=? ";
			valores.add(String.valueOf(channel));
		}

		if (dateFrom!=null && dateTo!=null)
		{
			consulta+=" AND I.FECHA>=? AND I.FECHA<=? ";
			valores.add(Long.toString(dateFrom.getTimeInMillis()));
			valores.add(Long.toString(dateTo.getTimeInMillis()));
		}

		if (tablaId!=0)
		{
			consulta+=" AND I.CLIENTE=? ";
			valores.add(String.valueOf(tablaId));
		}

		consulta+=" GROUP BY I.CLIENTE, I.DOMICILIO";

		// With a null ordenCampo no ORDER BY is added, whereas listIncidencias falls back to
		// newest first.
		if (ordenCampo!=null)
		{
			// Only ASC or DESC may reach the SQL text; anything else sorts descending
			ordenDireccion = "ASC".equalsIgnoreCase(ordenDireccion) ? "ASC" : "DESC";

			if (ordenCampo.equals("fecha"))
				consulta+=" ORDER BY I.FECHA " + ordenDireccion + ", I.AUTONUM " + ordenDireccion + " ";
			else if (ordenCampo.equals("cliente"))
				consulta+=" ORDER BY C.NOMBRE " + ordenDireccion + ", I.FECHA " + ordenDireccion + ", I.AUTONUM " + ordenDireccion + " ";
		}

		Cursor c = database.rawQuery(consulta, (String[])valores.toArray(new String[valores.size()]));
		if (c!=null && c.getCount()>0)
		{
			c.moveToFirst();

			do {
				int aTablaId = c.getInt(0);
				int aCanal = c.getInt(1);
				int aAutonum = c.getInt(2);
				int nIncidences = (c.isNull(3)) ? 0 : c.getInt(3);
				long dateMillis = (c.isNull(4)) ? 0 : c.getLong(4);
				char type = c.getString(5).charAt(0);
				int domicilio = (c.isNull(6)) ? 0 : c.getInt(6);
				String note = c.getString(7);
				int state = c.getInt(8);
				int periodYear = c.isNull(9) ? 0: c.getInt(9);
				int periodNumber = c.isNull(10) ? 0: c.getInt(10);
				Incidence incidence = new Incidence(aTablaId, aCanal, aAutonum, nIncidences, dateMillis, type, domicilio, note, state, periodYear, periodNumber);

				lista.add(incidence);
			}
			while (c.moveToNext());
		}
		if (c!=null)
			c.close();

		return lista;
	}

	/**
	 * Sets the state of one incidence by its full key; the update runs before any delete.
	 */
	public static void setEstadoAndClearMovimientos(SQLiteDatabase database, int clientId, int channel, int autonum, int state)
	{
		ContentValues values = new ContentValues();
		values.put("ESTADO", state);
		database.update("INCIDENCIAS", values, "CLIENTE=? AND CANAL=? AND AUTONUM=?", new String[]{String.valueOf(clientId), String.valueOf(channel), String.valueOf(autonum)});

		// For any state other than 2, deletes the MOVIMIENTOS rows that point at this incidence
		// through TABLA 'INCIDENCIAS' and the client, channel and sequence as three references.
		// The delete runs even when no incidence row matched the update, and state 2 keeps those
		// rows.
		if (state != 2)
		{
			database.delete("MOVIMIENTOS", "TABLA=? AND REFERENCIA1=? AND REFERENCIA2=? AND REFERENCIA3=?", new String[]{"INCIDENCIAS", String.valueOf(clientId), String.valueOf(channel), String.valueOf(autonum)});
		}
	}

}
