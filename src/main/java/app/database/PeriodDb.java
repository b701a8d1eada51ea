package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.prefs.AppSettings;
import app.timesheet.Period;

import java.util.Calendar;

/**
 * Static helpers over the PERIODOS table. A period is identified by EJERCICIO, CANAL and NUMERO
 * together, and every update here matches on those three columns.
 */
public class PeriodDb {

	/**
	 * Elimina todos los periodos
	 * @param db   Base de Datos
	 */
	static void deleteAll(SQLiteDatabase	db)
	{
		db.delete("PERIODOS",null,null);
	}


	/**
	 * Indica si existe un periodo en la fecha indicada
	 * @param db   Base de Datos
	 * @param date Fecha
	 * @return indicador de que existe un periodo con la fecha indicada.
	 */
	static boolean existsOnDate(SQLiteDatabase	db, Calendar date)
	{
		boolean		exists;
		Cursor		cursor;
		

		// A null date returns false without querying. The match is exact on the stored millisecond
		// value, so the same day at another time of day does not count.
		exists=false;
		if(date==null)
			return(exists);
		cursor=db.rawQuery("SELECT COUNT(*) FROM PERIODOS WHERE FECHA=?",new String[] {String.valueOf(date.getTimeInMillis()) });
		cursor.moveToFirst();
		if(cursor.getInt(0)>0)
			exists=true;
		cursor.close();

		return(exists);
	}


	
	/**
	 * Crea un nuevo periodo
	 * @param db Base de Datos
	 * @param session Datos del periodo
	 * @return Número del Periodo
	 */
	static int insertPeriod(SQLiteDatabase db, Period session)
	{
		int				period;
		ContentValues	values;
		
		
		values=new ContentValues();
		
		// A type of 0 asks for the next free number in this project and company. Any other type is
		// used as NUMERO as it is, and is also the value returned.
		if(session.getNumber()==0) //Se desea número automático
			period=nextNumber(db,session.getFiscalYear(),session.getChannel());
		else
			period=session.getNumber();
		// Zero or null fields are stored as NULL rather than 0. findPeriod maps those NULLs back
		// to 0, or to null for the note.
		values.put("EJERCICIO",session.getFiscalYear());
		values.put("CANAL",session.getChannel());
		values.put("NUMERO",period);
		if(session.getSalesRepId()!=0)
			values.put("REPRESENTANTE",session.getSalesRepId());
		else
			values.putNull("REPRESENTANTE");
		if(session.getEmployeeId()!=0)
			values.put("EMPLEADO",session.getEmployeeId());
		else
			values.putNull("EMPLEADO");
		if(session.getStartMillis()!=0)
			values.put("FECHA",session.getStartMillis());
		else
			values.putNull("FECHA");
		if(session.getDayMillis()!=0)
			values.put("FECHA_INICIO",session.getDayMillis());
		else
			values.putNull("FECHA_INICIO");
		if(session.getEndMillis()!=0)
			values.put("FECHA_FIN",session.getEndMillis());
		else
			values.putNull("FECHA_FIN");
		if(session.getCode()!=0)
			values.put("CODIGO",session.getCode());
		else
			values.putNull("CODIGO");
		if(session.getState()!=0)
			values.put("ESTADO",session.getState());
		else
			values.putNull("ESTADO");
		// Paused and extra minutes go to SERVER_EJERCICIO and SERVER_NUMERO, and sequence and
		// revision go to KM_INICIO and KM_FINAL. updateServerNumbers and updateKilometers write
		// these same four columns, so they overwrite these values.
		if(session.getServerFiscalYear()!=0)
			values.put("SERVER_EJERCICIO",session.getServerFiscalYear());
		else
			values.putNull("SERVER_EJERCICIO");
		if(session.getServerNumber()!=0)
			values.put("SERVER_NUMERO",session.getServerNumber());
		else
			values.putNull("SERVER_NUMERO");
		if(session.getStartKm()!=0)
			values.put("KM_INICIO",session.getStartKm());
		else
			values.putNull("KM_INICIO");
		if(session.getEndKm()!=0)
			values.put("KM_FINAL",session.getEndKm());
		else
			values.putNull("KM_FINAL");
		if(session.getNote()!=null)
			values.put("OBSERVACIONES",session.getNote());
		else
			values.putNull("OBSERVACIONES");
		
		// insertOrThrow raises an SQLException on failure instead of returning -1, so a number is
		// only returned for a row that was written.
		db.insertOrThrow("PERIODOS",null,values);
		
		return(period);
	}
	
	/**
	 * Indica si el periodo guardado en la configuración está en curso
	 * @param db		Base de Datos
	 * @param context	Contexto
	 * @return indicador de que hay un periodo abierto
	 */
	static boolean hasOpenPeriod(SQLiteDatabase db, Context context)
	{
		Period		workSession;
		AppSettings appSettings;


		appSettings=AppSettings.getInstance(context);
		// A stored period number of 0 means the settings hold no period.
		if(appSettings.getPeriodNumber()==0)
			return(false);
		workSession=findPeriod(db,appSettings.getPeriodFiscalYear(),appSettings.getPeriodChannel(),appSettings.getPeriodNumber());
		if(workSession==null)
			return(false);

		// The period counts as open only if its row still exists and reports itself running; a
		// missing row counts as closed.
		return(workSession.isRunning());
	}
	
	
	/**
	 * Actualiza los datos de un periodo
	 * @param db		Base de Datos
	 * @param session	Datos del periodo
	 */
	static void updatePeriod(SQLiteDatabase db, Period session)
	{
		ContentValues	values;
		
		
		values=new ContentValues();
		
		if(session.getSalesRepId()!=0)
			values.put("REPRESENTANTE",session.getSalesRepId());
		else
			values.putNull("REPRESENTANTE");
		if(session.getEmployeeId()!=0)
			values.put("EMPLEADO",session.getEmployeeId());
		else
			values.putNull("EMPLEADO");
		if(session.getStartMillis()!=0)
			values.put("FECHA",session.getStartMillis());
		else
			values.putNull("FECHA");
		if(session.getDayMillis()!=0)
			values.put("FECHA_INICIO",session.getDayMillis());
		else
			values.putNull("FECHA_INICIO");
		if(session.getEndMillis()!=0)
			values.put("FECHA_FIN",session.getEndMillis());
		else
			values.putNull("FECHA_FIN");
		if(session.getCode()!=0)
			values.put("CODIGO",session.getCode());
		else
			values.putNull("CODIGO");
		if(session.getState()!=0)
			values.put("ESTADO",session.getState());
		else
			values.putNull("ESTADO");
		if(session.getServerFiscalYear()!=0)
			values.put("SERVER_EJERCICIO",session.getServerFiscalYear());
		else
			values.putNull("SERVER_EJERCICIO");
		if(session.getServerNumber()!=0)
			values.put("SERVER_NUMERO",session.getServerNumber());
		else
			values.putNull("SERVER_NUMERO");
		if(session.getStartKm()!=0)
			values.put("KM_INICIO",session.getStartKm());
		else
			values.putNull("KM_INICIO");
		if(session.getEndKm()!=0)
			values.put("KM_FINAL",session.getEndKm());
		else
			values.putNull("KM_FINAL");
		if(session.getNote()!=null)
			values.put("OBSERVACIONES",session.getNote());
		else
			values.putNull("OBSERVACIONES");
		
		// getNumber() is used as NUMERO to find the row, so it must hold the period's stored number.
		// The three key columns are never rewritten, and the other fields are overwritten with
		// zeros stored as NULL.
		db.update("PERIODOS",values,"EJERCICIO=? AND CANAL=? AND NUMERO=?",new String[] { String.valueOf(session.getFiscalYear()), String.valueOf(session.getChannel()), String.valueOf(session.getNumber()) });
		
	}


	/**
	 * Actualiza los datos de Kilometraje
	 * @param db		Base de Datos
	 * @param year		Ejercicio
	 * @param channel	Canal 
	 * @param period	Número
	 * @param start		Kilometraje Inicial
	 * @param end		Kilometraje Final
	 */
	static void updateKilometers(SQLiteDatabase db, int year, int channel, int period, int start, int end)
	{
		ContentValues			values;


		values=new ContentValues();
		// Zero clears the reading to NULL instead of storing 0.
		if(start!=0)
			values.put("KM_INICIO",start);
		else
			values.putNull("KM_INICIO");
		if(end!=0)
			values.put("KM_FINAL",end);
		else
			values.putNull("KM_FINAL");
		db.update("PERIODOS",values,"EJERCICIO=? AND CANAL=? AND NUMERO=?",new String[] { String.valueOf(year), String.valueOf(channel), String.valueOf(period) });
	}


	/**
	 * Actualiza las observaciones
	 * @param db		Base de Datos
	 * @param year		Ejercicio
	 * @param channel	Canal
	 * @param period	Número
	 * @param obs		Observaciones
	 */
	static void updateObservations(SQLiteDatabase db, int year, int channel, int period, String obs)
	{
		ContentValues				values;


		values=new ContentValues();
		if(obs!=null)
			values.put("OBSERVACIONES",obs);
		else
			values.putNull("OBSERVACIONES");
		db.update("PERIODOS",values,"EJERCICIO=? AND CANAL=? AND NUMERO=?",new String[] { String.valueOf(year), String.valueOf(channel), String.valueOf(period) });
	}


	/**
	 * Actualiza el identificador del periodo en el servidor
	 * @param db		Base de Datos
	 * @param year		Ejercicio
	 * @param channel	Canal
	 * @param period	Número
	 * @param serverYear	Ejercicio en el servidor
	 * @param serverNumber	Número en el servidor
	 */
	static void updateServerNumbers(SQLiteDatabase db, int year, int channel, int period, int serverYear, int serverNumber)
	{
		ContentValues				values;


		values=new ContentValues();
		// Values are written as given, so 0 is stored as 0 and not as NULL as in the other
		// updates.
		values.put("SERVER_EJERCICIO",serverYear);
		values.put("SERVER_NUMERO",serverNumber);
		db.update("PERIODOS",values,"EJERCICIO=? AND CANAL=? AND NUMERO=?",new String[] { String.valueOf(year), String.valueOf(channel), String.valueOf(period) });
	}
	
	
	/**
	 * Devuelve el siguiente número para crear un periodo
	 * @param db			Base de Datos
	 * @param projectId		Ejercicio
	 * @param companyId		Canal
	 * @return Número a crear
	 */
	static int nextNumber(SQLiteDatabase db, int projectId, int companyId)
	{
		int				number;
		Cursor			cursor;
		
		
		// MAX over no rows gives NULL, which getInt reads as 0, so the first period is 1. Gaps are
		// not reused: with 1, 2 and 5 stored, the next number is 6.
		cursor=db.rawQuery("SELECT MAX(NUMERO) FROM PERIODOS WHERE EJERCICIO=? AND CANAL=?",new String[] { String.valueOf(projectId), String.valueOf(companyId) });
		cursor.moveToFirst();
		number=cursor.getInt(0);
		number++;
		cursor.close();
		
		return(number);		
	}


	/**
	 * Recupera los datos de un periodo
	 * @param db			Base de Datos
	 * @param fiscalYear	Ejercicio
	 * @param channel		Canal
	 * @param period		Número
	 * @return Periodo seleccionado
	 */
	static Period findPeriod(SQLiteDatabase db, int fiscalYear, int channel, int period)
	{
		Period session;
		Cursor			cursor;


		cursor=db.rawQuery("SELECT REPRESENTANTE, EMPLEADO, FECHA, FECHA_INICIO, FECHA_FIN, CODIGO, ESTADO, " +
						   "SERVER_EJERCICIO, SERVER_NUMERO, KM_INICIO, KM_FINAL, OBSERVACIONES FROM PERIODOS " +
						   "WHERE EJERCICIO=? AND CANAL=? AND NUMERO=?",new String[] { String.valueOf(fiscalYear), String.valueOf(channel), String.valueOf(period) });
		if(cursor==null)
			return(null);
		// With no matching row, session stays null and the caller gets null for an unknown period.
		session=null;
		cursor.moveToFirst();
		if(cursor.getCount()!=0)
		{
			int salesRep, employee;
			long date, dayTime, endTime;
			int code, state, serverFiscalYear, serverPeriod, startKm, endKm;
			String note;

			// NULL columns become 0, or null for the note, which undoes the zeros that
			// insertPeriod and updatePeriod store as NULL.
			if(cursor.isNull(0))
				salesRep=0;
			else
				salesRep=cursor.getInt(0);
			if(cursor.isNull(1))
				employee=0;
			else
				employee=cursor.getInt(1);
			if(cursor.isNull(2))
				date=0;
			else
				date=cursor.getLong(2);
			if(cursor.isNull(3))
				dayTime=0;
			else
				dayTime=cursor.getLong(3);
			if(cursor.isNull(4))
				endTime=0;
			else
				endTime=cursor.getLong(4);
			code=cursor.getInt(5);
			state=cursor.getInt(6);
			if(cursor.isNull(7))
				serverFiscalYear=0;
			else
				serverFiscalYear=cursor.getInt(7);
			if(cursor.isNull(8))
				serverPeriod=0;
			else
				serverPeriod=cursor.getInt(8);
			if(cursor.isNull(9))
				startKm=0;
			else
				startKm=cursor.getInt(9);
			if(cursor.isNull(10))
				endKm=0;
			else
				endKm=cursor.getInt(10);
			if(cursor.isNull(11))
				note=null;
			else
				note=cursor.getString(11);
			session=new Period(fiscalYear,channel,period,code,salesRep,employee,date,dayTime,endTime,state,serverFiscalYear,serverPeriod,startKm,endKm,note);
		}
		cursor.close();
		
		return(session);
	}


	/**
	 * Actualiza el estado de un periodo
	 * @param db		Base de Datos
	 * @param year		Ejercicio
	 * @param channel	Canal
	 * @param period	Número
	 * @param state		Estado
	 */
	static void updateStatus(SQLiteDatabase db, int year, int channel, int period, int state)
	{
		ContentValues			values;


		values=new ContentValues();
		// The state is written as given, so a state of 0 is stored as 0 and not as NULL as
		// updatePeriod would store it.
		values.put("ESTADO",state);
		db.update("PERIODOS",values,"EJERCICIO=? AND CANAL=? AND NUMERO=?",new String[] { String.valueOf(year), String.valueOf(channel), String.valueOf(period) });
	}

}
