/*
 * Stores and reads price lists in the TARIFAS table, keyed by NUMERO, and converts between
 * PriceList objects and table columns. Flags are written as 1 or 0 and the type char as a
 * one-letter string, and reads turn them back into booleans and a char. insertTariff and
 * updateTariff write the same columns, but only the insert sets NUMERO; the update uses NUMERO to
 * find its row. findTariff returns one row, and listTariffs returns all rows in a chosen order.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.PriceList;

import java.util.ArrayList;
import java.util.List;

class TariffDb {

	/**
	 * Borra la tarifa con el número indicado.
	 * @param db		Base de Datos
	 * @param tariff	Número de Tarifa
	 */
    static void deleteByNumber(SQLiteDatabase db,int tariff) 
	{
		db.delete("TARIFAS","NUMERO=?",new String[] { String.valueOf(tariff) });	
	}
	
	
    /**
	 * Borra todas las tarifas
	 * @param db Base de Datos
	 */
    static void deleteAll(SQLiteDatabase db) 
	{
		db.delete("TARIFAS",null,null);	
	}
	
	
    /**
	 * Comprueba si existe la tarifa indicada
	 * @param db		Base de Datos
	 * @param number	Número de la tarifa
	 * @return Indicador de que existe la tarifa indicada
	 */
    static boolean existsNumber(SQLiteDatabase db,int number) 
	{
		boolean		exists;
		Cursor		cursor;
		
		
		exists=false;
		// A number of 0 is treated as no tariff, so the method answers false without querying.
		if(number==0)
			return(exists);
		// COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) read the count.
		// Several rows with the same NUMERO still give true.
		cursor=db.rawQuery("SELECT COUNT(*) FROM TARIFAS WHERE NUMERO=?",new String[] { String.valueOf(number) });
		cursor.moveToFirst();
		if(cursor.getInt(0)>0)
			exists=true;
		cursor.close();
		
		return(exists);
	}


	/**
	 * Inserta una nueva tarifa
	 * @param db Base de Datos
	 * @param tariff	Tarifa
	 */
	static void insertTariff(SQLiteDatabase db, PriceList tariff) 
	{
		ContentValues		values;
		
		
		values=new ContentValues();
		
		values.put("NUMERO",tariff.getNumber());
		if(tariff.getDescription()!=null)
			values.put("DESCRIPCION",tariff.getDescription());
		else
			values.putNull("DESCRIPCION");
		// Concatenating with an empty string turns the char into a one-letter string, so 'A' is
		// stored as "A". findTariff and listTariffs read it back with charAt(0).
		values.put("TIPO", ""+tariff.getType());
		// Each flag is stored as 1 or 0. The readers treat only 1 as true.
		values.put("APLICAR_PRECIOS_ESCALON",(tariff.isApplyScalePrices())? 1:0);
		values.put("APLICADTO",(tariff.isApplyDiscount())? 1:0);
		values.put("APLICAR_OFERTAS",(tariff.isApplyOffers())? 1:0);
		values.put("TRASPASO",(tariff.isTransfer())? 1:0);
		
		// insertOrThrow throws an SQLException when the row cannot be inserted, rather than
		// returning -1.
		db.insertOrThrow("TARIFAS",null,values);
	}
	
	
    /**
     * Rewrites every column except NUMERO in the row whose NUMERO equals tariff.getNumber(). If no
     * row matches, nothing changes and no error is raised.
     */
    static void updateTariff(SQLiteDatabase db,PriceList tariff)
	{
		ContentValues		values;
		
		
		values=new ContentValues();
		
		if(tariff.getDescription()!=null)
			values.put("DESCRIPCION",tariff.getDescription());
		else
			values.putNull("DESCRIPCION");
		values.put("TIPO", ""+tariff.getType());
		values.put("APLICAR_PRECIOS_ESCALON",(tariff.isApplyScalePrices())? 1:0);
		values.put("APLICADTO",(tariff.isApplyDiscount())? 1:0);
		values.put("APLICAR_OFERTAS",(tariff.isApplyOffers())? 1:0);
		values.put("TRASPASO",(tariff.isTransfer())? 1:0);
		
		db.update("TARIFAS",values,"NUMERO=?",new String[] { String.valueOf(tariff.getNumber()) });
	}
	

    /**
     * Returns null when no row has this number. Otherwise it builds the PriceList from the first
     * matching row and passes the requested number through.
     */
    static PriceList findTariff(SQLiteDatabase db,int number) 
	{
		PriceList				priceList;
		Cursor							cursor;
		String							description;
		char							priceListType;
		boolean							applyScalePrices;
		boolean							applyDiscount;
		boolean							applyOffers;
		boolean							transferTariff;


		cursor=db.rawQuery("SELECT DESCRIPCION, TIPO, APLICAR_PRECIOS_ESCALON, APLICADTO, APLICAR_OFERTAS, TRASPASO FROM TARIFAS WHERE NUMERO=?",new String[] { String.valueOf(number) });
		if(cursor==null)
			return(null);
		priceList=null;
		if(cursor!=null && cursor.getCount()!=0)
		{
			cursor.moveToFirst();
			if(!cursor.isNull(0))
				description=cursor.getString(0);
			else
				description=null;
			// TIPO is read without a null check, so the stored value must be a non-empty string.
			// Both insertTariff and updateTariff always write one.
			priceListType=cursor.getString(1).charAt(0);
			applyScalePrices=(cursor.getInt(2)==1)? true:false;
			applyDiscount=(cursor.getInt(3)==1)? true:false;
			applyOffers=(cursor.getInt(4)==1)? true:false;
			// A NULL TRASPASO is read as false, the same as a stored 0.
			if(cursor.isNull(5))
				transferTariff=false;
			else
				transferTariff=(cursor.getInt(5)==1)? true:false;
			priceList=new PriceList(number,description,priceListType,applyScalePrices,applyDiscount,applyOffers,transferTariff);
		}
		cursor.close();

		return(priceList);
	}
	

    static List<PriceList> listTariffs(SQLiteDatabase db,String order) 
	{
		String				query;
		List<PriceList>		list;
		Cursor				cursor;
		int					number;
		String				description;
		char				priceListType;
		boolean				applyScalePrices, applyDiscount, applyOffers, transferTariff;
		PriceList			product;		
		
		
		list=new ArrayList<PriceList>();
		// The order keys are case-sensitive. "numero", "descripcion" and "tipo" each sort by their
		// column, and null or any other value sorts by NUMERO.
		if(order!=null)
		{
			switch(order)
			{
				case "numero":
					query="SELECT NUMERO, DESCRIPCION, TIPO, APLICAR_PRECIOS_ESCALON, APLICADTO, APLICAR_OFERTAS, TRASPASO FROM TARIFAS ORDER BY NUMERO";
					break;
				case "descripcion":
					query="SELECT NUMERO, DESCRIPCION, TIPO, APLICAR_PRECIOS_ESCALON, APLICADTO, APLICAR_OFERTAS, TRASPASO FROM TARIFAS ORDER BY DESCRIPCION";
					break;
				case "tipo":
					query="SELECT NUMERO, DESCRIPCION, TIPO, APLICAR_PRECIOS_ESCALON, APLICADTO, APLICAR_OFERTAS, TRASPASO FROM TARIFAS ORDER BY TIPO";
					break;
				default:
					query="SELECT NUMERO, DESCRIPCION, TIPO, APLICAR_PRECIOS_ESCALON, APLICADTO, APLICAR_OFERTAS, TRASPASO FROM TARIFAS ORDER BY NUMERO";
					break;
			}
		}
		else
			query="SELECT NUMERO, DESCRIPCION, TIPO, APLICAR_PRECIOS_ESCALON, APLICADTO, APLICAR_OFERTAS, TRASPASO FROM TARIFAS ORDER BY NUMERO";
		cursor=db.rawQuery(query,null);
		// An empty table gives an empty list, not null.
		if(cursor==null || cursor.getCount()==0)
		{
			if(cursor!=null)
				cursor.close();
			return(list);
		}
		cursor.moveToFirst();
		// A do-while is correct here because the cursor was moved to the first row and the count
		// above is known to be non-zero.
		do {
			number=cursor.getInt(0);
			if(cursor.isNull(1))
				description=null;
			else
				description=cursor.getString(1);
			priceListType=cursor.getString(2).charAt(0);
			applyScalePrices=(cursor.getInt(3)==1)? true:false;
			applyDiscount=(cursor.getInt(4)==1)? true:false;
			applyOffers=(cursor.getInt(5)==1)? true:false;
			if(cursor.isNull(6))
				transferTariff=false;
			else
				transferTariff=(cursor.getInt(6)==1)? true:false;
			// One PriceList is added for each row, in the order the query returns the rows.
			product=new PriceList(number,description,priceListType,applyScalePrices,applyDiscount,applyOffers,transferTariff);
			list.add(product);
		} while(cursor.moveToNext());
		
		cursor.close();	
		
		return(list);
	}

}
