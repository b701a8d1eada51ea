package es.brasalor.mobile.service.sync;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.database.DatabaseFacade;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import app.http.HttpConnection;
import app.http.RequestParam;

import java.util.ArrayList;
import java.util.List;

import app.log.LogReporter;
import app.document.model.ArticleOffer;
import app.document.model.GiftArticleOffer;
import app.jobs.Schedule;
import app.connection.ServerConnector;
import app.prefs.AppSettings;

public class RestoreFunctions {
	
	private static RestoreFunctions instance;
	private static HttpConnection httpConnection;
	private boolean cancelled = false;
	
	
	/**
	 * Returns 1 when the response was parsed and processed, otherwise 10. Unlike
	 * restoreWorkOrderEmployee, there is no separate code for a missing response.
	 */
	protected int restoreOfferArticles(char offerType, String offerCode, int date, int customerCode, Context context, DatabaseFacade database){
		int result = 10;
		AppSettings settings = AppSettings.getInstance(context);
		List<RequestParam> params;
		String serviceUrl;
		String method;
		JsonObject response;
		JsonArray jsonArray;
		int offerAutonum;
		
		offerAutonum = database.countByKey(customerCode);
		
		params = new ArrayList<RequestParam>();
		serviceUrl = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_OFERTAS_ARTICULOS));
		// From service version 37, the base parameters come from buildRequestParams and the
		// request is a POST. Older versions get a fresh list with only the company code and a GET.
		// The offer parameters below are appended in both cases.
		if (settings.getQlinkVersionCode() >= 37) {
			// Las nuevas versiones del servicio usan POST
			params = ServerConnector.buildRequestParams(context);
			method = "POST";
		} else {
			params.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
			method = "GET";
		}
		
		params.add(new RequestParam("TIPO", offerType));
		params.add(new RequestParam("CODIGO", offerCode));
		params.add(new RequestParam("TARIFA", date));
		params.add(new RequestParam("CLIENTE", customerCode));
		response = httpConnection.sendRequestWithParams(serviceUrl, method, params, 10000, 30000, context);
		if (response != null){
			try{
				// Json ha recuperado correctamente
				jsonArray = ServerConnector.parseResponse(response);
				// Borra las ofertas
				database.deleteFiltered(offerType, offerCode, date, offerAutonum);
				if (jsonArray.size() > 0){
					// Carga los artículos
					for (int i=0; i < jsonArray.size() && settings.isImport(); i++){
						// Fields that are missing or null in the JSON keep these zero defaults.
						int lineIndex = 0;
						int articleCode = 0;
						float price = 0f;
						float discount = 0f;
						float quantity = 0f;
						int categoryCode = 0;
						JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
						
						if (jsonObject.get("INDICE") != null && !jsonObject.get("INDICE").isJsonNull()){
							lineIndex = jsonObject.get("INDICE").getAsInt();
						}
						
						if (jsonObject.get("ARTICULO") != null && !jsonObject.get("ARTICULO").isJsonNull()){
							articleCode = jsonObject.get("ARTICULO").getAsInt();
						}
						
						if (jsonObject.get("PRECIO") != null && !jsonObject.get("PRECIO").isJsonNull()){
							price = jsonObject.get("PRECIO").getAsFloat();
						}
						
						if (jsonObject.get("DTO") != null && !jsonObject.get("DTO").isJsonNull()){
							discount = jsonObject.get("DTO").getAsFloat();
						}
						
						if (jsonObject.get("CANTIDAD") != null && !jsonObject.get("CANTIDAD").isJsonNull()){
							quantity = jsonObject.get("CANTIDAD").getAsFloat();
						}
						
						
						// Buscar la categoría para el artículo
						categoryCode = database.countCategoriesOf(articleCode);
						// Articles whose category code is 0 are skipped rather than stored.
						if (categoryCode != 0){
							// Inserta el artículo
							database.saveValue(new ArticleOffer(offerType, offerCode, date, offerAutonum, lineIndex, categoryCode, price, discount, quantity));
						}
					}
				}
				
				// Todo correcto
				result = 1;
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
		
		return result;
	}
	
	
	/**
	 * Same flow and result codes as restoreOfferArticles, except that every article is saved, even
	 * when its category code is 0.
	 */
	protected int restoreGiftOfferArticles(char offerType, String offerCode, int date, int customerCode, Context context, DatabaseFacade database){
		int result = 10;
		AppSettings settings = AppSettings.getInstance(context);
		List<RequestParam> params;
		String serviceUrl;
		String method;
		JsonObject response;
		JsonArray jsonArray;
		int offerAutonum;
		
		offerAutonum = database.countByKey(customerCode);
		
		params = new ArrayList<RequestParam>();
		serviceUrl = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_OFERTAS_ARTICULOS_REGALO));
		if (settings.getQlinkVersionCode() >= 37) {
			// Las nuevas versiones del servicio usan POST
			params = ServerConnector.buildRequestParams(context);
			method = "POST";
		} else {
			params.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
			method = "GET";
		}
		
		params.add(new RequestParam("TIPO", offerType));
		params.add(new RequestParam("CODIGO", offerCode));
		params.add(new RequestParam("TARIFA", date));
		params.add(new RequestParam("CLIENTE", customerCode));
		response = httpConnection.sendRequestWithParams(serviceUrl, method, params, 10000, 30000, context);
		if (response != null){
			try{
				// Json ha recuperado correctamente
				jsonArray = ServerConnector.parseResponse(response);
				// Borra las ofertas
				database.deleteByCodeAndName(offerType, offerCode, date, offerAutonum);
				
				for (int i=0; i < jsonArray.size() && settings.isImport(); i++){
					
					int lineIndex = 0;
					int articleCode = 0;
					int categoryCode = 0;
					JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
					
					if (jsonObject.get("INDICE") != null && !jsonObject.get("INDICE").isJsonNull()){
						lineIndex = jsonObject.get("INDICE").getAsInt();
					}
					
					if (jsonObject.get("ARTICULO") != null && !jsonObject.get("ARTICULO").isJsonNull()){
						articleCode = jsonObject.get("ARTICULO").getAsInt();
					}
					
					// Buscar la categoría tarifa para el artículo
					categoryCode = database.countCategoriesOf(articleCode);
					
					// Inserta el artículo
					database.saveWork(new GiftArticleOffer(offerType, offerCode, date, offerAutonum, lineIndex, categoryCode));
				}
				
				// Todo correcto
				result = 1;
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
		
		return result;
	}
	
	
	
	
	
	/**
	 * Restablece las líneas de empleados hora-hora para una orden de trabajo de QLED
	 * @param autonum	Código autonumérico en QLED de la orden de trabajo
	 * @return 1 si todo es correcto, 10 si ha fallado el proceso de la respuesta, -1 si no hay respuesta
	 */
	public int restoreWorkOrderEmployee(int autonum, Context context, DatabaseFacade database){
		int result = 10;
		AppSettings settings = AppSettings.getInstance(context);
		List<RequestParam> params;
		String serviceUrl;
		JsonObject response;
		JsonObject jsonObject;
		JsonArray timeRegister;
		long datetime;
		boolean load = true;
		int record;
		int localAutonum;
		
		// Autonumérico local de la orden de trabajo; sin él no hay nada que restablecer
		localAutonum = database.countHits(autonum);
		// A local value of 0 is treated as nothing to restore and returns 1 without sending any
		// request.
		if (localAutonum != 0){
			params = new ArrayList<RequestParam>();
			serviceUrl = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_ORDEN_EMPLEADOS));
			// Only the base parameters depend on the service version; this request is always sent
			// as a POST.
			if (settings.getQlinkVersionCode() >= 37) {
				params = ServerConnector.buildRequestParams(context);
			} else {
				params.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
			}
			params.add(new RequestParam("AUTONUM", autonum));
	
			// Hasta tres intentos, con pausa entre ellos
			record = 0;
			// At most three attempts, with a pause before the second and third. The loop ends
			// early only after a response is processed without error. The returned code comes from
			// the last attempt: -1 when there was no response, 10 when processing it failed.
			do{
				record++;
				if (record > 1){
					pause();
				}
				
			    response = httpConnection.sendRequestWithParams(serviceUrl, "POST", params, 10000, 30000, context);
			    if (response != null){
					try{
						// Json ha recuperado correctamente
						timeRegister = ServerConnector.parseResponse(response);
						
						// Clearing at the start of every attempt removes lines saved by an earlier
						// failed attempt, so a retry does not duplicate them.
						database.removeById(localAutonum);
						
						if (timeRegister.size() > 0){
							// Load schedule
							for (int i=0; i < timeRegister.size(); i++){
								String dateVal = null;
								int line = 0;
								int employee = 0;
								// Reset for each line, so a line without FECHA is stored with 0
								// rather than the previous line's time.
								datetime = 0;
								
								jsonObject = timeRegister.get(i).getAsJsonObject();
								
								if (jsonObject.get("LINEA") != null &&  !jsonObject.get("LINEA").isJsonNull()){
									line = jsonObject.get("LINEA").getAsInt();
								}
								
								if (jsonObject.get("FECHA") != null &&  !jsonObject.get("FECHA").isJsonNull()){
									dateVal = jsonObject.get("FECHA").getAsString();
								}
																
								if (jsonObject.get("EMPLEADO") != null &&  !jsonObject.get("EMPLEADO").isJsonNull()){
									employee = jsonObject.get("EMPLEADO").getAsInt();
								}
								
								if (dateVal != null){
									datetime = DateUtils.parseDateTimeMillis(dateVal, true);
								}
								
								database.saveGroup2(new Schedule(localAutonum, line, datetime, employee));
							}
						}
						// Todo correcto
						result = 1;
						load = false;
					}catch (Exception e){
						e.printStackTrace();
						result = 10;
						// Solo se informa del fallo en el último intento
						if (record == 3){
							LogReporter.logException(context, e,  "restablecerOrdenTrabajoEmpleado - autonum: " + localAutonum);
							LogReporter.recordCrashlyticsException(e);
						}
					}
					
				}
			    else{
			    	result = -1;
			    }
			} while (load && record < 3);
		}
		else{
			result = 1;
		}
		
		return result;
	}
	
}
