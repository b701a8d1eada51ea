/*
 * Restores the device's local database from the server in one long background run: onHandleIntent
 * sets up the shared database, HTTP client, settings and notification, restoreAll calls a fixed
 * sequence of stage methods, and finishRestore reports the outcome. Each stage sends a request,
 * parses result[0].VALORES and writes the rows locally. A stage retries up to three times with a
 * 3-second pause and returns 1 for success, 0 for a processing error and -1 for no response. The
 * session settings are shared state: isImport() acts as the cancel flag checked in every loop,
 * functionError names the stage last run and functionErrorQuery the key of the last record saved.
 * A later run started with the resume flag uses those two values to skip finished stages and, in
 * several stages, to continue after the last saved record. Progress goes both to a system
 * notification and to local broadcasts, and the final code and message go out as one more local
 * broadcast.
 */
package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.app.NotificationManager;
import androidx.core.app.NotificationCompat;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import es.brasalor.mobile.R;
import app.document.model.Lot;
import app.document.model.StockLot;
import app.document.model.BrandRef;
import app.document.model.Brand;
import app.document.model.Offer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import app.database.DatabaseFacade;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.prefs.AppSettings;
import app.connection.ServerConnector;
import app.log.LogReporter;
import app.util.DateUtils;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import es.brasalor.mobile.settings.ui.ActDatosRestablecer;
import app.model2.Expense;
import app.model2.ExpenseType;
import app.incidence.IncidenceType;
import app.clients.Client;
import app.jobs.Order;
import app.jobs.Priority;
import app.clients.Country;
import app.document.model.SalesRep;
import app.document.model.Serie;
import app.document.model.SerialLine;
import app.jobs.Section;
import route.RouteVisit;
import android.os.Bundle;
import android.os.SystemClock;
import app.document.model.Assortment;
import app.document.model.AssortmentLine;
import app.document.model.PriceList;
import app.document.model.Season;
import app.jobs.ContractType;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.sync.SyncManager;
import app.util.AppFlags;
import es.brasalor.mobile.home.ui.ActMain;
import app.util.FileTools;
import app.document.model.Warehouse;
import app.model.TopSellingArticle;
import document.DocumentRef;
import app.document.model.TaxRate;
import com.google.gson.JsonElement;
import app.document.model.Color;
import java.io.File;
import app.jobs.MaintenanceContract;
import app.printer2.CollectionType;
import document.DocumentRef;
import app.jobs.OrderState;
import app.jobs.Employee;
import app.document.model.FamilyRepresentative;
import app.document.model.Family;
import app.document.model.PaymentMethod;







/**
 * An IntentService, so onHandleIntent runs on a worker thread and the whole restore, including
 * every 3-second sleep, blocks that thread rather than the UI. The fields below are set up in
 * onHandleIntent and then shared by every stage method; resultado and mensaje carry the outcome
 * from restoreAll to finishRestore.
 */
public class ServRestablecerDatos extends IntentService {
	/**
	 * Used as the total stage count in progress broadcasts, not as a notification id. restoreAll
	 * overwrites the initial 33 with 33 when the server version is at least 47 and hasWorkers() is
	 * true, and with 25 otherwise.
	 */
	private int notificationId = 33;
	/**
	 * Obtained from the system in onHandleIntent; updateNotificationProgress and finishRestore
	 * post through it, always under id 846.
	 */
	private NotificationManager notificationManager;
	/**
	 * One builder reused for the whole run: each progress update changes its text and bar and
	 * reposts it, and finishRestore turns it into the final, dismissible notification. It has to
	 * exist before the stages run, since most of them call updateNotificationProgress.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Opened in onHandleIntent and closed only at the end of finishRestore; every stage method and
	 * the RestoreFunctions helpers receive this one instance.
	 */
	private DatabaseFacade database;
	/**
	 * A single client for all requests. A null return from sendRequestWithParams is what the
	 * stages count as no response (-1), except restablecerContadorServidor, which then saves a
	 * fallback date instead.
	 */
	private HttpConnection httpClient;
	/**
	 * Settings singleton used as shared run state. isImport() is the cancel flag tested by the row
	 * loops and retry loops, functionError holds the name of the stage last run, and
	 * functionErrorQuery holds the key of the last record saved; changes are followed by
	 * resetPreferences() calls.
	 */
	private AppSettings session;
	/**
	 * RestoreFunctions singleton that does the per-record restores (offer articles, client
	 * history, addresses, route visits, loads, documents and others). restoreAll clears its
	 * cancelled flag before the stages and finishRestore sets it on cancellation.
	 */
	private RestoreFunctions customerSync;
	private String codigoEmpresa;
	private int retryCount;
	private int errorCount = 0;
	// Last progress percentage shown by updateNotificationProgress.
	private int lastProgress = 0;
	/**
	 * Copy of the restablecer_datos_cargar_desde_error extra. When true, a stage whose name equals
	 * session.getFunctionError() deletes its table before reloading, and the stages that read a
	 * saved key (articles, clients, history, documents, loads) start from the record stored in
	 * functionErrorQuery.
	 */
	private boolean clearBeforeSync;

	public ServRestablecerDatos(){
		super("ServRestablecerDatos");
	}

	/**
	 * Downloads all brands and saves each through database.saveReport with the current time as its
	 * timestamp. It runs as the Marcas stage, which restoreAll places before Representantes so
	 * that restablecerMarcasRepresentante can find the brands with existsBrand. Returns the last
	 * attempt's status: 1, 0 or -1.
	 */
	private int restablecerMarcas(){
		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Marcas...");
		List<RequestParam> parametros = new ArrayList();
		String query = ServerConnector.buildOldServiceUrl(getApplicationContext(),getString(R.string.RUTA_QLINK_RESTABLECER_MARCAS));
		String method = "GET";

		// The request format depends on the server version: from 37 up the whole parameter list
		// comes from ServerConnector.buildRequestParams and is sent by POST, below 37 it is a GET
		// carrying EMPRESA with the ERP company code. The same split, sometimes with one extra
		// parameter on the GET side, appears in each request method of this class.
		if(session.getQlinkVersionCode()>=37) {
			parametros = ServerConnector.buildRequestParams(getApplicationContext());
			method = "POST";
		} else {
			parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
		}

		// statusCode ends as 1 when the rows were processed, 0 when parsing or saving threw, and
		// -1 when the server gave no response; n counts attempts from 1.
		int statusCode;
		int n = 1;

		// Up to three attempts
		do {
			// Each attempt first resets the notification to the stage message without a percentage
			// and broadcasts stage 4 at 0%, so a retry shows the stage starting over.
			updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_marcas_mensaje), true);
			sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 4, getString(R.string.label_restablecer_marcas), 0,0);
			// Attempts 2 and 3 sleep 3 seconds first; the first request goes out at once.
			if(n>1) waitBeforeRetry();

			JsonObject objectReceived = httpClient.sendRequestWithParams(query, method, parametros , 10000, 30000, getApplicationContext());

			if(objectReceived != null) {
				try {
					// The expected shape is {"result":[{"VALORES":[...]}]}; a missing key or
					// element throws inside this try and the attempt ends as 0.
					JsonArray datosArray = objectReceived.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

					// The old brands are deleted only when resuming at this very stage; this
					// happens at the start of each attempt, so a retry does not keep rows from the
					// failed one.
					if(clearBeforeSync && session.getFunctionError().equals("Marcas")){
						database.deleteBrands();
					}
					// The loop also checks isImport() before each row, so a cancellation stops it
					// mid-list; statusCode is still set to 1 afterwards, and it is restoreAll's
					// own isImport() check that halts the sequence.
					for(int i=0; i< datosArray.size() && session.isImport(); i++) {
						updateNotificationProgress(datosArray.size(), i+1, getString(R.string.dialog_restablecer_datos_marcas_mensaje), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 4, getString(R.string.label_restablecer_marcas), datosArray.size(), i+1);
						
						JsonObject rowObject = datosArray.get(i).getAsJsonObject();
						
						String brandCode = rowObject.get("CODIGO").getAsString();
						// A JSON null DESCRIPCION becomes an empty string and a null DESCUENTO
						// becomes 0; CODIGO has no such guard, so a null code throws and fails the
						// whole attempt.
						String statusDescription = rowObject.get("DESCRIPCION").isJsonNull() ? "" : rowObject.get("DESCRIPCION").getAsString();
						float discount = rowObject.get("DESCUENTO").isJsonNull() ? 0 : rowObject.get("DESCUENTO").getAsFloat();
						Calendar calendar = Calendar.getInstance();
						long date = calendar.getTimeInMillis();
						
						Brand brand = new Brand(brandCode,statusDescription,discount,date);
						database.saveReport(brand);
						
						// The brand code becomes the saved record key after each row.
						session.setFunctionErrorQuery(brandCode);
						session.resetPreferences();
					}
					statusCode=1;
				} catch (Exception e) {
					e.printStackTrace();
					// Only the third failed attempt goes to the remote log and Crashlytics; the
					// first two are just printed.
					if (n == 3) {
						LogReporter.logException(getApplicationContext(),e,"restablecerMarcas - codEmpresa: " + session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
					statusCode = 0;
				}
			} else statusCode = -1;
			// With n counting 1, 2 and 3, the loop below stops on success, after the third attempt
			// (n reaches 4) or on cancellation, and the method returns the last attempt's status.
			n++;
		} while (statusCode != 1 && n <= 3 && session.isImport());

		return statusCode;
	}

	/**
	 * Links the session's first representative to the brands the server returns for it, storing a
	 * BrandRef per brand with the current time. Called only from syncRepresentatives after the
	 * representatives load, where its result is not checked. It shows no progress of its own.
	 */
	private int restablecerMarcasRepresentante(){
		LogReporter.logInfo("ServRestablecerDatos","Restableciendo Marcas Representante...");
		// A representative code of 0 means there is nothing to link, so the method reports success
		// without sending a request.
		if(session.getRepresentative1()==0){
			return 1;
		}
		List<RequestParam> parametros = new ArrayList<>();
		String query = ServerConnector.buildOldServiceUrl(getApplicationContext(),getString(R.string.RUTA_QLINK_RESTABLECER_MARCAS_REPRESENTANTE));
		String method = "GET";

		if(session.getQlinkVersionCode()>=37) {
			parametros = ServerConnector.buildRequestParams(getApplicationContext());
			method = "POST";
		} else {
			parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
		}

		// REPRESENTANTE is appended after the version split, so both POST and GET requests carry
		// it.
		parametros.add(new RequestParam("REPRESENTANTE", session.getRepresentative1()));

		int statusCode;
		int n=1;
		// Up to three attempts
		do{
			if(n>1) waitBeforeRetry();

			JsonObject objectReceived = httpClient.sendRequestWithParams( query, method, parametros, 10000, 30000, getApplicationContext());
			if(objectReceived!=null) {
				try {
					JsonArray datosArray = objectReceived.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

					for(int i=0;i<datosArray.size() && session.isImport();i++){
						JsonObject rowObject = datosArray.get(i).getAsJsonObject();

						String brandCode = rowObject.get("MARCA").getAsString();
						Calendar cal = Calendar.getInstance();
						// Brands that existsBrand does not find are skipped without error, which
						// is why the Marcas stage has to run earlier in restoreAll.
						boolean existBrand = database.existsBrand(brandCode);
						if(existBrand){
							BrandRef marcaRepresentante = new BrandRef(session.getRepresentative1(),brandCode,cal.getTimeInMillis());
							database.saveReport(marcaRepresentante);
						}
					}
					statusCode=1;
				} catch (Exception e) {
					e.printStackTrace();
					if (n == 3) {
						LogReporter.logException(getApplicationContext(),e,"restablecerMarcasRepresentante - codEmpresa: " + session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
					statusCode = 0;
				}
			}
			else statusCode=-1;
			n++;
		}while (statusCode != 1 && n <= 3 && session.isImport());
		
		return statusCode;
	}

	/**
	 * Downloads lots and keeps those whose article maps through countCategoriesOf to a nonzero
	 * value that existsEvent accepts, inserting new ones and updating existing ones. On servers
	 * from version 37 it also fetches each kept lot's stock with restablecerExistenciasLote; older
	 * servers get stock in the separate Existencias Lotes stage. Returns 1, 0 or -1 like the other
	 * stages.
	 */
	private int restablecerLotes() {
		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Lotes...");
		List<RequestParam> parametros = new ArrayList();
		String query = ServerConnector.buildOldServiceUrl(getApplicationContext(),getString(R.string.RUTA_QLINK_RESTABLECER_LOTES));
		String method = "GET";

		if(session.getQlinkVersionCode()>=37) {
			parametros = ServerConnector.buildRequestParams(getApplicationContext());
			method = "POST";
		} else {
			parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
		}

		int statusCode;
		int n = 1;

		// Up to three attempts
		do {
			updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_lotes_mensaje), true);
			sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 16, getString(R.string.label_restablecer_lotes), 0, 0);
			if(n>1) waitBeforeRetry();

			JsonObject objectReceived = httpClient.sendRequestWithParams(query, method, parametros, 10000, 30000, getApplicationContext());

			if(objectReceived!=null) {
				try {
					JsonArray datosArray = objectReceived.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

					if(clearBeforeSync && session.getFunctionError().equals("Lotes")){
						database.deleteLots();
					}

					// Preset to 1 so that an empty list, or a list in which no lot passes the
					// checks, still succeeds; the per-lot stock call below may overwrite it.
					statusCode = 1;
					for (int i = 0; i < datosArray.size() && session.isImport(); i++) {
						updateNotificationProgress(datosArray.size(), i+1, getString(R.string.dialog_restablecer_datos_lotes_mensaje), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 16, getString(R.string.label_restablecer_lotes), datosArray.size(), i+1);
						
						JsonObject rowObject = datosArray.get(i).getAsJsonObject();

						String code = rowObject.get("CODIGO").getAsString();
						int productCode = rowObject.get("ARTICULO").getAsInt();
						// A null FECHA_CADUCIDAD is passed to parseDateTimeMillis as null, and
						// DateUtils decides what that yields.
						long date = DateUtils.parseDateTimeMillis(rowObject.get("FECHA_CADUCIDAD").isJsonNull() ? null : rowObject.get("FECHA_CADUCIDAD").getAsString(),false);
						// The value countCategoriesOf returns for the article code is what the lot
						// is stored under; 0 means the lot is skipped, though its key is still
						// saved below.
						int eventID = database.countCategoriesOf(productCode);
						
						if (eventID != 0 && database.existsEvent(eventID)) {
							Lot code2 = new Lot(code, eventID,date, Calendar.getInstance().getTimeInMillis());
							// Existing lots are written through updateLot and new ones through
							// insertLot.
							if(database.existsLot(code2.getCode(),code2.getArticleId())) {
								database.updateLot(code2);
							} else {
								database.insertLot(code2);
							}
							// Newer servers also return the stock of each lot
							if(session.getQlinkVersionCode()>=37) {
								// The first lot whose stock request does not return 1 ends the row
								// loop with that status, so the outer loop retries the whole lot
								// list; lots already saved are then written again through
								// updateLot.
								statusCode=restablecerExistenciasLote(code, productCode);
								if (statusCode != 1)
									break;
							}
						}
						session.setFunctionErrorQuery(code + "\u00a4" + productCode);
						session.resetPreferences();
					}

					if(session.getQlinkVersionCode()<37){
						statusCode = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (n == 3){
						LogReporter.logException(getApplicationContext(),e,"restablecerLotes - codEmpresa: " + session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
					statusCode = 0;
				}
			}else statusCode=-1;
			n++;
		}
		while (statusCode != 1 && n <= 3 && session.isImport());

		return statusCode;
	}

	/**
	 * Downloads the stock of every lot in one request. restoreAll calls it only for servers below
	 * version 37. A row is saved only when its article maps through countCategoriesOf to a value
	 * accepted by existsEvent and a lot with that code already exists under it, so the Lotes stage
	 * must have run first.
	 */
	private int restablecerLotesExistencias(){
		LogReporter.logInfo("ServRestablecerDatos","Restableciendo Existencias Lotes...");
		List<RequestParam> parametros = new ArrayList<>();
		String query = ServerConnector.buildOldServiceUrl(getApplicationContext(),getString(R.string.RUTA_QLINK_RESTABLECER_EXISTENCIAS_LOTES));
		String method = "GET";

		if(session.getQlinkVersionCode()>=37) {
			parametros = ServerConnector.buildRequestParams(getApplicationContext());
			method = "POST";
		} else {
			parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
		}

		int statusCode;
		int n=1;
		// Up to three attempts
		do{
			updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_lotes_existencias_mensaje), true);
			sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 17, getString(R.string.label_restablecer_existencias_lotes), 0, 0);
			if(n>1) waitBeforeRetry();

			JsonObject objectReceived = httpClient.sendRequestWithParams(query, method, parametros, 10000, 30000, getApplicationContext());
			if(objectReceived!=null) {
				try {
					JsonArray datosArray = objectReceived.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

					// On resume at Existencias Lotes all lot stock is deleted at the start of each
					// attempt before reloading.
					if(clearBeforeSync && session.getFunctionError().equals("Existencias Lotes")){
						database.deleteStockLots();
					}

					for (int i = 0; i < datosArray.size() && session.isImport(); i++) {
						updateNotificationProgress(datosArray.size(), i+1, getString(R.string.dialog_restablecer_datos_lotes_existencias_mensaje), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 17, getString(R.string.label_restablecer_existencias_lotes), datosArray.size(), i+1);
						
						JsonObject datosObject = datosArray.get(i).getAsJsonObject();

						String codeLot = datosObject.get("CODIGO").getAsString();
						int productCode = datosObject.get("ARTICULO").getAsInt();
						int warehouseCode = datosObject.get("ALMACEN").getAsInt();
						float stockWarehouse = datosObject.get("STOCK").getAsFloat();
						

						int eventID = database.countCategoriesOf(productCode);

						if((eventID!=0) && database.existsEvent(eventID)) {
							boolean existCode = database.existsLot(codeLot, eventID);

							if (existCode) {
								StockLot loteExistencia = new StockLot(codeLot, eventID,warehouseCode, stockWarehouse, Calendar.getInstance().getTimeInMillis());
								database.insertStockLot(loteExistencia);
							}
						}
						// The record key is lot¤article¤warehouse, for example "L1¤123¤2", saved
						// for every row whether or not it was stored.
						session.setFunctionErrorQuery(codeLot+ "\u00a4" + productCode + "\u00a4" + warehouseCode);
						session.resetPreferences();
					}
					statusCode=1;
				} catch (Exception e) {
					e.printStackTrace();
					if (n == 3) {
						LogReporter.logException(getApplicationContext(),e,"restablecerLotesExistencias - codEmpresa: " + session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
					statusCode = 0;
				}
			} else statusCode=-1;
			n++;
		} while (statusCode != 1 && n <= 3 && session.isImport());

		return statusCode;
	}

	/**
	 * Fetches the stock of one lot, identified by the LOTE and ARTICULO parameters, and inserts a
	 * StockLot for each warehouse row returned. Called from restablecerLotes for each kept lot on
	 * servers from version 37; it shows no progress and retries on its own up to three times
	 * before its result ends the lot loop.
	 */
	private int restablecerExistenciasLote(String codeLot, int productCode) {
		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Existencias Lotes " + codeLot + "...");
		List<RequestParam> parametros = new ArrayList();
		String query = ServerConnector.buildOldServiceUrl(getApplicationContext(),getString(R.string.RUTA_QLINK_RESTABLECER_EXISTENCIAS_LOTE));
		String method = "GET";

		if(session.getQlinkVersionCode()>=37) {
			parametros = ServerConnector.buildRequestParams(getApplicationContext());
			method = "POST";
		} else {
			int lotStockCompany = session.getErpCompanyCode();
			parametros.add(new RequestParam("EMPRESA", lotStockCompany));
		}

		// LOTE and ARTICULO are added after the version split, so both request styles carry them.
		parametros.add(new RequestParam("LOTE", codeLot));
		parametros.add(new RequestParam("ARTICULO", productCode));
		
		int statusCode;
		int n = 1;

		// Up to three attempts
		do {
			if(n>1) waitBeforeRetry();

			JsonObject objectReceived = httpClient.sendRequestWithParams(query, method, parametros, 10000, 30000, getApplicationContext());
			
			if(objectReceived != null) {
				try {
					JsonArray datosArray = objectReceived.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

					if(clearBeforeSync && session.getFunctionError().equals("Existencias Lotes")){
						database.deleteStockLots();
					}

					// Each row is one warehouse; the lot and article come from the arguments, not
					// from the row.
					for (int i = 0; i < datosArray.size() && session.isImport(); i++) {

						JsonObject datosObject = datosArray.get(i).getAsJsonObject();
						
						int warehouseCode = datosObject.get("ALMACEN").getAsInt();
						float stockWarehouse = datosObject.get("STOCK").getAsFloat();

						// The mapping is recomputed for every row with the same productCode, so
						// all rows of one call get the same value; a lot that existsLot does not
						// find under it is skipped.
						int eventID = database.countCategoriesOf(productCode);
						
						if (eventID != 0 && (database.existsEvent(eventID) && database.existsLot(codeLot, eventID))) {
							Calendar cal = Calendar.getInstance();
							long lastUpdate = cal.getTimeInMillis();
							StockLot loteExistencia = new StockLot(codeLot, eventID,warehouseCode, stockWarehouse, lastUpdate);
							database.insertStockLot(loteExistencia);
						}
						session.setFunctionErrorQuery(codeLot+ "\u00a4" + productCode + "\u00a4" + warehouseCode);
						session.resetPreferences();
					}
					statusCode=1;
				} catch (Exception e) {
					e.printStackTrace();
					if (n == 3) {
						LogReporter.logException(getApplicationContext(),e,"restablecerLotesExistencias - codEmpresa: " + session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
					statusCode = 0;
				}
			} else statusCode=-1;
			n++;
		}
		while (statusCode != 1 && n <= 3 && session.isImport());

		return statusCode;
	}

	/**
	 * Downloads offers, maps their article, gift article and customer codes to local values,
	 * inserts or updates each offer and then restores its article and gift-article lists through
	 * RestoreFunctions. Offers tied to a customer that countByKey does not find are skipped.
	 * Failures of the two sub-list restores are only logged, so they never fail the stage.
	 */
	private int restablecerOfertas(){
		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Ofertas...");
		List<RequestParam> parametros = new ArrayList();
		String query = ServerConnector.buildOldServiceUrl(getApplicationContext(),getString(R.string.RUTA_QLINK_RESTABLECER_OFERTAS));
		String method = "GET";

		if(session.getQlinkVersionCode()>=37) {
			parametros = ServerConnector.buildRequestParams(getApplicationContext());
			method = "POST";
		} else {
			parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
		}

		int statusCode;
		int n = 1;
		// Up to three attempts
		do {
			updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_ofertas_mensaje), true);
			sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 18, getString(R.string.label_restablecer_ofertas), 0, 0);
			if(n>1) waitBeforeRetry();

			JsonObject objectReceived = httpClient.sendRequestWithParams(query, method, parametros, 10000, 30000, getApplicationContext());

			if(objectReceived!=null) {
				try {
					JsonArray datosArray = objectReceived.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");
					
					if(clearBeforeSync && session.getFunctionError().equals("Ofertas")){
						database.clearSchedules();
					}

					for (int i = 0; i < datosArray.size() && session.isImport(); i++) {
						updateNotificationProgress(datosArray.size(), i + 1, getString(R.string.dialog_restablecer_datos_ofertas_mensaje), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 18, getString(R.string.label_restablecer_ofertas), datosArray.size(), i+1);
						// Defaults used when the optional fields are absent: product and gift
						// article 0, gift quantity 0, complex type 'N' and an end date of 0.
						char type;
						String code;
						int tariffID;
						int entityId;
						int productID=0;
						int giftCategoryID = 0;
						int customerCategoryID;
						String description;
						long dateStart;
						long dateEnd = 0;
						boolean unlimited;
						float unitPrice;
						float discount;
						float minQuantity;
						char complexType = 'N';
						float giftQuantity = 0;

						JsonObject rowObject = datosArray.get(i).getAsJsonObject();

						// TIPO, CODIGO, TARIFA, CLIENTE, NOMBRE, the two dates, ILIMITADA, PRECIO,
						// DTO and CANTIDAD_MINIMA are read without null checks, so a missing or
						// null value in any of them throws and fails the whole attempt rather than
						// just this row.
						type = rowObject.get("TIPO").getAsString().charAt(0);
						code = rowObject.get("CODIGO").getAsString();
						tariffID = rowObject.get("TARIFA").getAsInt();
						entityId = rowObject.get("CLIENTE").getAsInt();
						description = rowObject.get("NOMBRE").getAsString();
						String starDateString = rowObject.get("FECHA_INICIO").getAsString();
						String endDateString = rowObject.get("FECHA_FIN").getAsString();
						// ILIMITADA counts as unlimited only when it equals 1.
						unlimited = rowObject.get("ILIMITADA").getAsInt() == 1;
						unitPrice = rowObject.get("PRECIO").getAsFloat();
						discount = rowObject.get("DTO").getAsFloat();
						minQuantity = rowObject.get("CANTIDAD_MINIMA").getAsFloat();

						// The complex type is taken from the first character only when the field
						// exists, is not JSON null and is not empty; otherwise 'N' stays.
						if (rowObject.get("TIPO_OFERTA_COMPLEJA") != null && !rowObject.get("TIPO_OFERTA_COMPLEJA").isJsonNull() && !rowObject.get("TIPO_OFERTA_COMPLEJA").getAsString().isEmpty() ) {
							complexType = rowObject.get("TIPO_OFERTA_COMPLEJA").getAsString().charAt(0);
						}

						if (rowObject.get("CODIGO_ARTICULO_SC") != null && !rowObject.get("CODIGO_ARTICULO_SC").isJsonNull()) {
							giftCategoryID = rowObject.get("CODIGO_ARTICULO_SC").getAsInt();
						}

						if (rowObject.get("CANTIDAD_ARTICULO_SC") != null && !rowObject.get("CANTIDAD_ARTICULO_SC").isJsonNull()) {
							giftQuantity = rowObject.get("CANTIDAD_ARTICULO_SC").getAsFloat();
						}

						// Article offers carry the server code, mapped to the local id
						if (type == 'A') {
							// A non-numeric article code throws NumberFormatException here, which
							// the outer catch turns into a failed attempt. The offer code is then
							// replaced by the mapped value as a string, so server article 1500 is
							// stored under whatever countCategoriesOf(1500) returns.
							productID = Integer.parseInt(code);
							code = String.valueOf(database.countCategoriesOf(productID));
						}

						// Gift article codes go through the same mapping, but only when present; 0
						// stays 0.
						if (giftCategoryID != 0) {
							giftCategoryID = database.countCategoriesOf(giftCategoryID);
						}
						// countByKey maps the customer code to the value stored in the offer; an
						// entityId of 0 passes the filter below whatever this returns.
						customerCategoryID = database.countByKey(entityId);

						// Offers for a customer that is not stored locally are skipped
						if ((entityId == 0) || (customerCategoryID != 0)) {
							dateStart = DateUtils.parseDateTimeMillis(starDateString,false);
							Calendar cal = DateUtils.parseDateTime(endDateString,false);
							// The end date is pushed to the last millisecond of its day by setting
							// each field to its maximum, so a FECHA_FIN on any day gives
							// 23:59:59.999 of that day; an unparseable end date leaves dateEnd at
							// 0.
							if (cal != null) {
								cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
								cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
								cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
								cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
								dateEnd = cal.getTimeInMillis();
							}

							// The offer stores the mapped customer value, while the two
							// RestoreFunctions calls below receive the original server entityId.
							Offer offer = new Offer(type, code, tariffID, customerCategoryID, description, dateStart, dateEnd, unlimited, unitPrice, discount, minQuantity, complexType, giftCategoryID, giftQuantity);

							// This inner try keeps a failure on one offer from failing the page:
							// it is printed, the loop continues and the record key below is still
							// saved.
							try {
								// Existence is checked on type, code, tariff and mapped customer
								// together, so a second row with the same four values updates the
								// first.
								boolean existsOffer = database.existsOffer(type, code, tariffID, customerCategoryID);

								if (!existsOffer) {
									database.insertOffer(offer);
								} else {
									database.updateOffer(offer);
								}
								int statusCode2 = customerSync.restoreOfferArticles(type,code,tariffID,entityId,getApplicationContext(),database);
								if (statusCode2!=1){
									LogReporter.logInfo("ServRestablecerDatos","ERROR al restablecer Ofertas art\u00edculos");
								}
								statusCode2 = customerSync.restoreGiftOfferArticles(type,code,tariffID,entityId,getApplicationContext(),database);
								if (statusCode2!=1){
									LogReporter.logInfo("ServRestablecerDatos","ERROR al restablecer Ofertas Articulos Regalo");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// The record key is type¤code¤tariff¤customer, with the code already
						// mapped for 'A' offers and the customer as sent by the server.
						session.setFunctionErrorQuery(type+ "\u00a4"+code+"\u00a4"+tariffID+"\u00a4"+entityId);
						session.resetPreferences();
					}
					statusCode=1;
				} catch (Exception e) {
					e.printStackTrace();
					if (n == 3) {
						LogReporter.logException(getApplicationContext(),e,"restablecerOfertas - codEmpresa: " + session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
					statusCode = 0;
				}
			}else statusCode=-1;
			n++;
		}
		while (statusCode != 1 && n <= 3 && session.isImport());

		return statusCode;
	}





    public String getSessionId() {
        return codigoEmpresa;
    }

    /**
     * Downloads expenses and inserts those not already stored, keyed by year, channel and AUTONUM.
     * Unlike most stages it deletes nothing on resume and saves no record key; the existsExpense
     * guard is what keeps a rerun from adding duplicates. A row that fails to insert is logged and
     * skipped.
     */
    private int restablecerGastos() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Gastos...");

        // Desde la version 37 del servidor se envian por POST los parametros comunes
        List<RequestParam> requestParams = new ArrayList<>();
        String servicePath = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_GASTOS));
        String httpMethod;

        if (session.getQlinkVersionCode() >= 37) {
            requestParams = ServerConnector.buildRequestParams(getApplicationContext());
            httpMethod = "POST";
        } else {
            requestParams.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            httpMethod = "GET";
        }

        int attempts = 1;
        int status;
        do {
            // Each attempt resets the notification and broadcasts stage 24 at 0% before the
            // request.
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_gastos_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 24,
                    getString(R.string.label_restablecer_gastos), 0, 0);

            // Wait before sending request (retry attempts only)
            if (attempts > 1) {
                waitBeforeRetry();
            }

            JsonObject json = httpClient.sendRequestWithParams(servicePath, httpMethod, requestParams,
                    10000, 30000, getApplicationContext());
            if (json != null) {
                try {
                    JsonArray values = json.getAsJsonArray("result").get(0)
                            .getAsJsonObject().getAsJsonArray("VALORES");
                    for (int k = 0; k < values.size() && session.isImport(); k++) {
                        //Actualizar progreso sincronizacion
                        updateNotificationProgress(values.size(), k + 1, getString(R.string.dialog_restablecer_datos_gastos_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 24,
                                getString(R.string.label_restablecer_gastos), values.size(), k + 1);
                        JsonObject object = values.get(k).getAsJsonObject();

                        // EJERCICIO and CANAL are required, so a missing one throws and fails the
                        // attempt; every other field falls back to 0, null or 0.0 when absent or
                        // JSON null.
                        int year = object.get("EJERCICIO").getAsInt();
                        int channel = object.get("CANAL").getAsInt();
                        int autonum = 0;
                        if (object.get("AUTONUM") != null && !object.get("AUTONUM").isJsonNull()) {
                            autonum = object.get("AUTONUM").getAsInt();
                        }

                        String date = null;
                        if (object.get("FECHA") != null && !object.get("FECHA").isJsonNull()) {
                            date = object.get("FECHA").getAsString();
                        }

                        int userId = 0;
                        if (object.get("REPRESENTANTE") != null && !object.get("REPRESENTANTE").isJsonNull()) {
                            userId = object.get("REPRESENTANTE").getAsInt();
                        }

                        int employeeId = 0;
                        if (object.get("EMPLEADO") != null && !object.get("EMPLEADO").isJsonNull()) {
                            employeeId = object.get("EMPLEADO").getAsInt();
                        }

                        String type = null;
                        if (object.get("TIPO_GASTO") != null && !object.get("TIPO_GASTO").isJsonNull()) {
                            type = object.get("TIPO_GASTO").getAsString();
                        }

                        String description = null;
                        if (object.get("DESCRIPCION") != null && !object.get("DESCRIPCION").isJsonNull()) {
                            description = object.get("DESCRIPCION").getAsString();
                        }

                        double cost = 0.0;
                        if (object.get("IMPORTE") != null && !object.get("IMPORTE").isJsonNull()) {
                            cost = object.get("IMPORTE").getAsDouble();
                        }

                        // An absent date gives a time of 0 instead of passing null to the parser.
                        long time = 0;
                        if (date != null) {
                            time = DateUtils.parseDateTimeMillis(date, true);
                        }

                        // The last argument is the constant 1 for every restored expense.
                        Expense event = new Expense(year, channel, autonum, time, userId, employeeId, type, description, cost, 1);
                        // In routes mode the expense also receives the session's period year and
                        // period number through setRange.
                        if (session.isRoutesMode()) {
                            event.setRange(session.getPeriodFiscalYear(), session.getPeriodNumber());
                        }
                        try {
                            // Guarded by existsExpense on year, channel and autonum, so a record stored
                            // by an earlier attempt is not counted again when a retry fetches the
                            // whole list.
                            if (!database.existsExpense(year, channel, autonum)) {
                                database.insertExpense(event);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Per-row errors are logged remotely but not sent to Crashlytics, and
                            // they do not change the stage status.
                            LogReporter.logException(getApplicationContext(), e, "restablecerGastos - codEmpresa: "
                                    + session.getErpCompanyCode() + ", Ejercicio: " + year + ", Canal: " + channel + ", Autonum: " + autonum);
                        }
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (attempts == 3) {
                        // No controlado
                        LogReporter.logException(getApplicationContext(), e, "restablecerGastos - codEmpresa: "
                                + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1; // sin respuesta
            }
            attempts++;
        } while (status != 1 && attempts <= 3 && session.isImport());
        return status;
    }

    /**
     * Downloads expense types and inserts the codes that findExpenseType does not return, so types
     * already stored are kept. Rows with a null CODIGO are skipped and a null DESCRIPCION becomes
     * an empty string. No progress is shown and no record key is saved.
     */
    private int restablecerTiposGastos() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Tipos de gastos...");
        // Desde la version 37 del servidor se envian por POST los parametros comunes
        List<RequestParam> requestParams = new ArrayList<>();
        String servicePath = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_GASTOS_TIPOS));
        String httpMethod;

        if (session.getQlinkVersionCode() >= 37) {
            requestParams = ServerConnector.buildRequestParams(getApplicationContext());
            httpMethod = "POST";
        } else {
            requestParams.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            httpMethod = "GET";
        }

        int attempts = 1;
        int status;
        do {
            // Wait before sending request (retry attempts only)
            if (attempts > 1) {
                waitBeforeRetry();
            }

            JsonObject json = httpClient.sendRequestWithParams(servicePath, httpMethod, requestParams,
                    10000, 30000, getApplicationContext());
            if (json != null) {
                try {
                    JsonArray values = json.getAsJsonArray("result").get(0)
                            .getAsJsonObject().getAsJsonArray("VALORES");

                    // Si se continua el proceso desde el ultimo error en Tipos de gastos
                    if (clearBeforeSync && "Tipos de gastos".equals(session.getFunctionError())) {
                        // Putting the literal first means a null functionError simply fails the
                        // comparison instead of throwing.
                        database.deleteExpenseTypes();
                    }

                    for (int k = 0; k < values.size() && session.isImport(); k++) {
                        JsonObject object = values.get(k).getAsJsonObject();
                        String code = null;
                        if (!object.get("CODIGO").isJsonNull()) {
                            code = object.get("CODIGO").getAsString();
                        }

                        String description = "";
                        if (!object.get("DESCRIPCION").isJsonNull()) {
                            description = object.get("DESCRIPCION").getAsString();
                        }

                        if (code != null) {
                            ExpenseType setting = new ExpenseType(code, description);
                            try {
                                // Existe el registro?
                                if (database.findExpenseType(code) == null) {
                                    // Only codes that findExpenseType does not find are written, so
                                    // rerunning keeps existing entries.
                                    database.insertExpenseType(setting);
                                }
                            } catch (Exception e) {
                                // An insert failure is logged with its code and the loop goes on;
                                // the stage still ends as 1.
                                LogReporter.logException(getApplicationContext(), e, "restablecerGastosTipos - codEmpresa: "
                                        + session.getErpCompanyCode() + ", codigo: " + code);
                            }
                        }
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (attempts == 3) {
                        // No controlado
                        LogReporter.logException(getApplicationContext(), e, "restablecerGastosTipos - codEmpresa: "
                                + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1; // sin respuesta
            }
            attempts++;
        } while (status != 1 && attempts <= 3 && session.isImport());
        return status;
    }

    /**
     * Walks the locally stored clients in the session's sort order and, per client, runs the
     * history restores the session enables: sales, pending orders, pending payments (contacts then
     * invoices) and services. It sends no request itself. The first client with a non-1 result
     * ends the walk, and that result is returned.
     */
    private int restablecerHistorialClientes() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Historial clientes...");

        // status starts at 1, so an empty client list, or a run with every history flag off,
        // returns success.
        int status = 1;
        int position = 0;
        // Inicializamos contexto
        Context context = getApplicationContext();
        // Agregamos clientes a la lista
        List<Client> dataList = database.listClientsSorted(null, session.getClientsSort(), getApplicationContext());
        // Si se continua el proceso de restaurar historial desde el ultimo error
        if (clearBeforeSync && session.getFunctionError() != null && session.getFunctionError().equals("Histórico")) {
            // On resume the saved key, for example "5¤42", gives client 42, and the walk restarts
            // at that client's index in the current list. A key that does not split or parse
            // leaves position 0.
            String strErrorConsulta = session.getFunctionErrorQuery();
            // La cadena tiene este formato: {anyo}¤{id_cliente}
            String[] strDatosPartidos = strErrorConsulta.split("¤");
            try {
                int idcli = Integer.parseInt(strDatosPartidos[1]);
                // A client id of 0 keeps the start at the first client.
                if (idcli != 0) {
                    Client ent = database.findAccount(idcli);
                    // Se continua desde la posicion del cliente en la lista
                    if (ent != null && dataList.contains(ent)) {
                        // Position is the client's index in the list as currently sorted, matched
                        // by Client equality.
                        position = dataList.indexOf(ent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                position = 0;
            }
        }

        while (position < dataList.size() && session.isImport()) {
            // Actualizar progreso
            updateNotificationProgress(dataList.size(), position + 1, getString(R.string.dialog_restablecer_datos_historico_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 20,
                    getString(R.string.label_restablecer_historico), dataList.size(), position + 1);
            // Tomamos los valores clave del cliente
            int idcli = dataList.get(position).getClientId();
            // anyo comes from getClienteQuerylink() and idcli from getClientId(); both go to every
            // history restore and into the saved key. The key is stored before the restores, so a
            // client that fails is processed again when the run resumes.
            int anyo = dataList.get(position).getClienteQuerylink();
            // Actualizamos el valor para el ck en caso de error
            session.setFunctionErrorQuery(anyo + "¤" + idcli);
            session.resetPreferences();

            // Obtener Histórico de ventas
            if (session.isSyncHistorySales()) {
                status = customerSync.restoreSalesHistory(idcli, anyo, context, database);
            }

            // Obtener Histórico de pedidos pendientes
            if (session.isSyncHistoryPendingOrders() && status == 1) {
                status = customerSync.restoreClientHistory(idcli, anyo, context, database);
            }

            // Obtener Histórico de cobros pendientes
            if (session.isSyncHistoryPendingPayments() && status == 1) {
                status = customerSync.restoreClientContacts(idcli, anyo, context, database);
                // Invoices are fetched only after contacts returned 1.
                if (status == 1) {
                    status = customerSync.restoreClientInvoices(idcli, anyo, context, database);
                }
            }

            if (session.isSyncHistoryServices() && status == 1) {
                status = customerSync.restoreServiceHistory(idcli, anyo, context, database);
            }

            // Control para salir del bucle
            if (status != 1) {
                break;
            }
            position++;
        }
        return status;
    }

    /**
     * Writes six fixed incidence types, coded 'I', 'C', 'V', 'N', 'A' and 'O' with labels from
     * string resources, by passing each to database.removeItem; it sends no request. It opens and
     * closes the database around the writes and returns 1 only when none of them threw, otherwise
     * 0. Progress steps from 1 to 6 of 6 after each write.
     */
    private int restablecerTiposIncidencias() {
        int status = 0;
        //Actualizar progreso sincronizacion
        updateNotificationProgress(4, 0, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                getString(R.string.label_restablecer_incidencias), 6, 0);
        try {
            database.open();
            // Insertar los tipos de incidencia
            database.removeItem(new IncidenceType('I', getString(R.string.valor_incidencia_tipo_reclamacion)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 1, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 1);
            database.removeItem(new IncidenceType('C', getString(R.string.valor_incidencia_tipo_informe)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 2, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 2);
            database.removeItem(new IncidenceType('V', getString(R.string.valor_incidencia_tipo_sincompra)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 3, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 3);
            database.removeItem(new IncidenceType('N', getString(R.string.valor_incidencia_tipo_novisita)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 4, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 4);
            database.removeItem(new IncidenceType('A', getString(R.string.valor_incidencia_tipo_administracion)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 5, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 5);
            database.removeItem(new IncidenceType('O', getString(R.string.valor_incidencia_tipo_otros)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 6, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 6);
            database.close();
            status = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Handles only the restablecer action; null intents and other actions do nothing. It
     * initialises the shared fields in the order the stages need them (database, HTTP client,
     * settings with the import flag on, RestoreFunctions, notification), reads the resume flag and
     * then runs the whole restore synchronously through restoreAll.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("es.brasalor.mobile.service.action.restablecer")) {
                this.database = DatabaseFacade.getInstance(getApplicationContext());
                // The database is opened here and closed only at the end of finishRestore, so
                // every stage can rely on it being open.
                this.database.open();
                // Instantiate connection
                this.httpClient = new HttpConnection();
                // Inicializar settings
                this.session = AppSettings.getInstance(getApplicationContext());
                // Import ongoing
                this.session.setImport(true);
                // Reset
                this.session.resetPreferences();
                // Instantiate customer sync functions
                this.customerSync = RestoreFunctions.getInstance();
                // Mostrar notificacion sincronizacion
                this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posted on the "qmb_sinc" channel as an ongoing notification until finishRestore
                // clears the ongoing flag.
                this.notificationBuilder = new NotificationCompat.Builder(this, "qmb_sinc");
                notificationBuilder.setContentTitle(getString(R.string.dialog_restablecer_datos_titulo))
                        .setContentText(getString(R.string.dialog_iniciar))
                        .setSmallIcon(R.drawable.ic_stat_sincronizacion)
                        .setOngoing(true);

                // Tapping the progress notification brings ActDatosRestablecer to the front,
                // launched as a MAIN/LAUNCHER intent that carries the restablecer action as its
                // type extra.
                Intent resultIntent = new Intent(this, ActDatosRestablecer.class);
                resultIntent.putExtra("notification", "restablecer");
                resultIntent.setAction(Intent.ACTION_MAIN);
                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resultIntent.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.restablecer");
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                PendingIntent pendingIntent;
                // FLAG_IMMUTABLE is added from API 23 (M), the level where it exists; earlier
                // versions get FLAG_UPDATE_CURRENT alone.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                notificationBuilder.setContentIntent(pendingIntent);
                // Indica si se continua la restauracion desde el ultimo error
                this.clearBeforeSync = intent.getBooleanExtra("restablecer_datos_cargar_desde_error", false);

                // restoreAll receives the same flag that was stored in clearBeforeSync, so the
                // stage sequence and the stage methods read one value.
                restoreAll(clearBeforeSync);

            }
        }
    }


	/**
	 * Log tag used by the later stage methods; the earlier ones write the same text as a literal.
	 */
	private static final String TAG = "ServRestablecerDatos"; //$NON-NLS-1$
	
	
	/**
	 * Downloads the work orders of the last getDataControlSales() days (DIAS) and saves each one
	 * whose linked records all exist locally, together with its employees restored through
	 * RestoreFunctions in one transaction. Below server version 47 the stage is skipped and
	 * reports success. restoreAll runs it after the states, priorities, sections, contract types,
	 * contracts and employees stages.
	 */
	private int restoreOrders() {
	
		int val = -1;
		JsonObject funcionRes;
		JsonObject res = null;
		JsonArray result = null;
		// pagResultado is the attempt counter, 1 to 3.
		int pagResultado = 1;
		boolean sesion = false;
		
		if(session.getQlinkVersionCode() < 47){
			return 1;
		}
		
		LogReporter.logInfo(TAG, "Restableciendo Ordenes...");//$NON-NLS-1$
		
		List<RequestParam> parametros = new ArrayList<>();
		
		String server = ServerConnector.buildOldServiceUrl(getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_ORDENES));
		
		String method = "GET";
		
		// Inside this method the version is already at least 47, so the POST branch is the one
		// taken.
		if (session.getQlinkVersionCode() >= 37) {
			parametros = ServerConnector.buildRequestParams(getApplicationContext());
			method = "POST";
		} else{
			parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));//$NON-NLS-1$
		}
		
		// DIAS is appended after the version split and takes getDataControlSales() from the
		// session.
		parametros.add(new RequestParam("DIAS", session.getDataControlSales()));
		
		do {
			
			updateNotificationProgress(0, 0, this.getString(R.string.dialog_restablecer_datos_ordenes), true);
			
			sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 33,
					this.getString(R.string.label_restablecer_ordenes), 0, 0);
			
			// Espera antes de reintentar
			if(pagResultado>1){
				waitBeforeRetry();
			}
			
			res = this.httpClient.sendRequestWithParams(server, method, parametros, 10000, 30000, getApplicationContext());
			
			if( res != null ){
				
				try {
					
					// Procesamos los datos obtenidos
					funcionRes = res.getAsJsonArray("result").get(0).getAsJsonObject();//$NON-NLS-1$
					result 		= funcionRes.getAsJsonArray("VALORES");//$NON-NLS-1$
					
					// This clearing sits inside the retry loop, so a retry wipes orders saved by a
					// failed attempt before reloading. It happens only when the flag is set and
					// the stored function-error value equals "Ordenes Trabajo".
					if(clearBeforeSync){
						if(session.getFunctionError().equals("Ordenes Trabajo")){ //$NON-NLS-1$
							database.deleteAllWorkOrders();
							database.deleteAllOrderEmployees();
						}
					}
					
					// Procesamos cada orden de trabajo (con sus tablas relacionadas)
					for (int j = 0; j < result.size() && this.session.isImport() == true; j++) {
						
						updateNotificationProgress(result.size(), j + 1, this.getString(R.string.dialog_restablecer_datos_ordenes), false);
						
						sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 33,
								this.getString(R.string.label_restablecer_ordenes), result.size(), j + 1);
						
						JsonObject orden = result.get(j).getAsJsonObject();
						
						// Obtenemos los datos
						int id = orden.get("AUTONUM").getAsInt();
						
						int numero = 0; //campo REFERENCIA no siempre existe
						if(orden.get("REFERENCIA") != null && !orden.get("REFERENCIA").isJsonNull()){
							numero = orden.get("REFERENCIA").getAsInt();
						}
						
						String fechaOrden = null;
						if(orden.get("FECHA") != null && !orden.get("FECHA").isJsonNull()){
							fechaOrden = orden.get("FECHA").getAsString();
						}
						
						// A missing FECHA passes null to parseDateTimeMillis; FECHA_SERVICIO and
						// FECHA_CREACION below are handled the same way.
						long fecha = DateUtils.parseDateTimeMillis(fechaOrden, true);
						
						int codEmpleado = 0;
						if(orden.get("EMPLEADO") != null && !orden.get("EMPLEADO").isJsonNull()){
							codEmpleado = orden.get("EMPLEADO").getAsInt();
						}
						
						int codSeccion = 0;
						
						if(orden.get("SECCION") != null && !orden.get("SECCION").isJsonNull()){
							codSeccion = orden.get("SECCION").getAsInt();
						}
						
						String trabajoRealizar = "";
						
						if(orden.get("TRABAJO_REALIZAR") != null && !orden.get("TRABAJO_REALIZAR").isJsonNull()){
							trabajoRealizar = orden.get("TRABAJO_REALIZAR").getAsString();
						}

						String diagnostico = "";
						
						if(orden.get("DIAGNOSTICO") != null && !orden.get("DIAGNOSTICO").isJsonNull()){
							diagnostico = orden.get("DIAGNOSTICO").getAsString();
						}
						
						// REVISION and GARANTIA are true only when the value is 1.
						boolean revision = false;
						
						if(orden.get("REVISION")!=null && !orden.get("REVISION").isJsonNull()){
							int aux = orden.get("REVISION").getAsInt();
							if(aux == 1){
								revision = true;
							}
						}
						
						boolean garantia = false;
						
						if(orden.get("GARANTIA")!=null && !orden.get("GARANTIA").isJsonNull()){
							int aux = orden.get("GARANTIA").getAsInt();
							if(aux == 1){
								garantia = true;
							}

						}
						
						int codCliente = 0;
						
						if(orden.get("CLIENTE")!=null && !orden.get("CLIENTE").isJsonNull()){
							codCliente = orden.get("CLIENTE").getAsInt();
						}
						
						// The default is -1 here, not 0, and it is passed as is to findAddressCodeByQlink.
						int codSubc = -1;
						
						if(orden.get("DOMICILIO") != null && !orden.get("DOMICILIO").isJsonNull()){
							codSubc = orden.get("DOMICILIO").getAsInt();
						}
						
						int codCEC = 0;
						
						if(orden.get("CENTRO_COSTE") != null && !orden.get("CENTRO_COSTE").isJsonNull()){
							codCEC = orden.get("CENTRO_COSTE").getAsInt();
						}
						
						int contrato = 0;
						
						if(orden.get("CONTRATO_MANT") != null && !orden.get("CONTRATO_MANT").isJsonNull()){
							contrato = orden.get("CONTRATO_MANT").getAsInt();
						}
						
						int zonaDepto = 0;
						
						if(orden.get("DEPARTAMENTO")!=null && !orden.get("DEPARTAMENTO").isJsonNull()){
							zonaDepto = orden.get("DEPARTAMENTO").getAsInt();
						}
						
						// TARIFA defaults to 1 rather than 0.
						int tarifa = 1;
						
						if(orden.get("TARIFA") != null && !orden.get("TARIFA").isJsonNull()){
							tarifa = orden.get("TARIFA").getAsInt();
						}
						
						int codAlmacen = 0;
						
						if(orden.get("ALMACEN") != null && !orden.get("ALMACEN").isJsonNull()){
							codAlmacen = orden.get("ALMACEN").getAsInt();
						}
						
						String fechaServ = null;
						
						if(orden.get("FECHA_SERVICIO") != null && !orden.get("FECHA_SERVICIO").isJsonNull()){
							fechaServ = orden.get("FECHA_SERVICIO").getAsString();
						}
						
						long fechaServicio = DateUtils.parseDateTimeMillis(fechaServ, true);
						
						// '*' is the value that skips the existsByCode check further down, just as
						// 0 skips the checks on warehouse, employee, section, priority, cost
						// centre and contract.
						char estadoErp = '*';
						
						if(orden.get("ESTADO_ERP") != null && !orden.get("ESTADO_ERP").isJsonNull()){
							estadoErp = orden.get("ESTADO_ERP").getAsString().charAt(0);
						}
						
						int prioridad = 0;
						
						if(orden.get("PRIORIDAD") != null && !orden.get("PRIORIDAD").isJsonNull()){
							prioridad = orden.get("PRIORIDAD").getAsInt();
						}
						
						char origen = '*';
						
						// An empty ORIGEN keeps '*' instead of failing on charAt.
						if(orden.get("ORIGEN") != null && !orden.get("ORIGEN").isJsonNull()){
							if (orden.get("ORIGEN").getAsString().length()>0){
								origen = orden.get("ORIGEN").getAsString().charAt(0);
							}
						}
						
						int citaConfirmada=0;
						
						if(orden.get("CITA_CONFIRMADA")!=null && !orden.get("CITA_CONFIRMADA").isJsonNull()){
							citaConfirmada = orden.get("CITA_CONFIRMADA").getAsInt();
						}
						
						String fechaCreacionOrden = null;
						
						if(orden.get("FECHA_CREACION") != null && !orden.get("FECHA_CREACION").isJsonNull()){
							fechaCreacionOrden = orden.get("FECHA_CREACION").getAsString();
						}
						
						long fechaCreacion = DateUtils.parseDateTimeMillis(fechaCreacionOrden, true);
						
						int estado = 0;
						
						if(orden.get("ESTADO") != null && !orden.get("ESTADO").isJsonNull()){
							estado = orden.get("ESTADO").getAsInt();
						}
						
						String codCliErp = null;
						
						if(orden.get("CLI_NIF") != null && !orden.get("CLI_NIF").isJsonNull()){
							codCliErp = orden.get("CLI_NIF").getAsString();
						}
						
						String nombreCliente = null;
						
						if(orden.get("CLI_NOMBRE") != null && !orden.get("CLI_NOMBRE").isJsonNull()){
							nombreCliente = orden.get("CLI_NOMBRE").getAsString();
						}
						
						String nomComercial = null;
						
						if(orden.get("CLI_MARCA") != null && !orden.get("CLI_MARCA").isJsonNull()){
							nomComercial = orden.get("CLI_MARCA").getAsString();
						}
						
						String direccion = null;
						
						if(orden.get("CLI_DIRECCION") != null && !orden.get("CLI_DIRECCION").isJsonNull()){
							direccion = orden.get("CLI_DIRECCION").getAsString();
						}
						
						String anexoDireccion = null;
						
						if(orden.get("CLI_ANEXO_DIRECCION") != null && !orden.get("CLI_ANEXO_DIRECCION").isJsonNull()){
							anexoDireccion = orden.get("CLI_ANEXO_DIRECCION").getAsString();
						}
						
						String codigoPostal = null;
						
						if(orden.get("CLI_CODIGO_POSTAL") != null && !orden.get("CLI_CODIGO_POSTAL").isJsonNull()){
							codigoPostal = orden.get("CLI_CODIGO_POSTAL").getAsString();
						}
						
						String poblacion = null;
						
						if(orden.get("CLI_POBLACION") != null && !orden.get("CLI_POBLACION").isJsonNull()){
							poblacion = orden.get("CLI_POBLACION").getAsString();
						}
						
						String provincia = null;
						
						if(orden.get("CLI_PROVINCIA") != null && !orden.get("CLI_PROVINCIA").isJsonNull()){
							provincia = orden.get("CLI_PROVINCIA").getAsString();
						}
						
						String codigoPais = null;
						
						if(orden.get("CLI_CODIGO_PAIS") != null && !orden.get("CLI_CODIGO_PAIS").isJsonNull()){
							codigoPais = orden.get("CLI_CODIGO_PAIS").getAsString();
						}
						
						String pais = null;
						
						if(orden.get("CLI_PAIS") != null && !orden.get("CLI_PAIS").isJsonNull()){
							pais = orden.get("CLI_PAIS").getAsString();
						}
						
						String prefijo = null;
						
						if(orden.get("CLI_PREFIJO") != null && !orden.get("CLI_PREFIJO").isJsonNull()){
							prefijo = orden.get("CLI_PREFIJO").getAsString();
						}
						
						String telefono1 = null;
						
						if(orden.get("CLI_TELEFONO1") != null && !orden.get("CLI_TELEFONO1").isJsonNull()){
							telefono1 = orden.get("CLI_TELEFONO1").getAsString();
						}
						
						String telefono2 = null;
						
						if(orden.get("CLI_TELEFONO2") != null && !orden.get("CLI_TELEFONO2").isJsonNull()){
							telefono2 = orden.get("CLI_TELEFONO2").getAsString();
						}
						
						String fax = null;
						
						if(orden.get("CLI_FAX") != null && !orden.get("CLI_FAX").isJsonNull()){
							fax = orden.get("CLI_FAX").getAsString();
						}
						
						String email = null;
						
						if(orden.get("CLI_E_MAIL") != null && !orden.get("CLI_E_MAIL").isJsonNull()){
							email = orden.get("CLI_E_MAIL").getAsString();
						}
						
						String persContacto = null;
						
						if(orden.get("CLI_CONTACTO") != null && !orden.get("CLI_CONTACTO").isJsonNull()){
							persContacto = orden.get("CLI_CONTACTO").getAsString();
						}
						
						// CLI_PROFESIONAL gives three cases: absent or null keeps '*', an empty
						// string becomes 'X', anything else gives its first character.
						char profesional = '*';
						
						if(orden.get("CLI_PROFESIONAL") != null && !orden.get("CLI_PROFESIONAL").isJsonNull()){
							if(!(orden.get("CLI_PROFESIONAL").getAsString().isEmpty())){
								profesional = orden.get("CLI_PROFESIONAL").getAsString().charAt(0);
							}else{
								profesional = 'X';
							}
						}
						
						// tipo becomes 3 whenever CLI_TIPO is present and not null; its value is
						// not read.
						int tipo = 0;
						
						if(orden.get("CLI_TIPO") != null && !orden.get("CLI_TIPO").isJsonNull()){
							tipo= 3;
						}
						
						double latitud = 0;
						
						if(orden.get("LATITUD") != null && !orden.get("LATITUD").isJsonNull()){
							latitud = orden.get("LATITUD").getAsDouble();
						}
						
						double longitud = 0;
						
						if(orden.get("LONGITUD") != null && !orden.get("LONGITUD").isJsonNull()){
							longitud = orden.get("LONGITUD").getAsDouble();
						}

						// existe is the value countByKey returns for the server customer code; it
						// must be nonzero and accepted by isPresent for the order to be kept.
						int existe = database.countByKey(codCliente);
						
						// La orden solo se guarda si existen localmente todos sus datos relacionados
						if(existe != 0 && database.isPresent(existe)){
							sesion = true;
						}else{
							sesion = false;
						}
						
						// Each following check can only clear sesion, so a single failing lookup
						// drops the order; for example, a nonzero ALMACEN that existsBatch rejects
						// skips it even when every other check passes.
						if(codAlmacen != 0 && !(database.existsBatch(codAlmacen))){
							sesion = false;
						}
						
						if(estadoErp != '*' && !(database.existsByCode(estadoErp))){
							sesion = false;
						}
						
						if(codEmpleado != 0 && !(database.existsById3(codEmpleado))){
							sesion = false;
						}
						
						if(codSeccion != 0 && !(database.existsAlarm(codSeccion))){
							sesion = false;
						}
						
						if(prioridad != 0 && !(database.existsVersion(prioridad))){
							sesion = false;
						}
						
						if(codCEC != 0 && !(database.isEnabled(codCEC))){
							sesion = false;
						}
						
						if(contrato != 0 && !(database.hasChildren(contrato))){
							sesion = false;
						}
						
						if(sesion){
							// findAddressCodeByQlink receives existe and the DOMICILIO value,
							// which is -1 when absent, and its result goes to the Order
							// constructor as tipoCliente.
							int tipoCliente = database.findAddressCodeByQlink(existe,codSubc);
							
							// The first constructor argument is 0 and the server AUTONUM is passed
							// further down the list.
							Order ordenTrabajo = new Order(
									0,
									numero,
									fecha,
									codEmpleado,
									codSeccion,
									trabajoRealizar,
									diagnostico,
									revision,
									garantia,
									existe,
									tipoCliente,
									codCEC,
									contrato,
									zonaDepto,
									tarifa,
									codAlmacen,
									fechaServicio,
									estadoErp,
									prioridad,
									origen,
									citaConfirmada,
									fechaCreacion,
									estado,
									id,
									0,
									0,
									codCliErp,
									nombreCliente,
									nomComercial,
									direccion,
									anexoDireccion,
									codigoPostal,
									poblacion,
									provincia,
									codigoPais,
									pais,
									prefijo,
									telefono1,
									telefono2,
									fax,
									email,
									persContacto,
									profesional,
									tipo,
									latitud,
									longitud,
									null);
								
							// The order and its employees share one transaction;
							// markTransactionSuccessful is called only when
							// restoreWorkOrderEmployee returns 1, and endTransaction runs in
							// finally. A result other than 1 does not stop the loop or change the
							// stage status.
							database.beginTransaction();
							try {
							database.createWorkOrder(ordenTrabajo);
							
							// Si todo ha ido bien hacemos commit y seguimos con la siguiente orden
							
							int resultado = this.customerSync.restoreWorkOrderEmployee(
									id, this, this.database);
							
							if (resultado == 1) {
								this.database.markTransactionSuccessful(); // Commit de los registros
							}

							} finally {
							this.database.endTransaction();	
							}
						}
						
						// The server AUTONUM is saved as the record key for every order, stored or
						// skipped.
						session.setFunctionErrorQuery(String.valueOf(id));
						session.resetPreferences();
						
					} // ordenes

					// val becomes 1 once all rows are processed, so skipped orders do not count as
					// a failure.
					val = 1;

				} catch (Exception ex) {
					ex.printStackTrace();
					val = 0;

					// Registramos el error
					if (pagResultado == 3) {
						LogReporter.logException(getApplicationContext(), ex,
								"restablecerOrdenes - codigo: "+session.getErpCompanyCode()); //$NON-NLS-1$
						LogReporter.recordCrashlyticsException(ex);
					}
				}
				
			}else{
				val = -1;
			}
			
			pagResultado++;
			
		} while (val != 1 && pagResultado <= 3 && this.session.isImport() == true);
		
		return val;
	}
	
	/**
	 * Downloads countries (code, name, the comunitario flag, which is true only for 'S', and zone)
	 * and inserts each, restoring a missing zone first through RestoreFunctions. restoreAll calls
	 * it only for server versions from 72; below that, restoreCustomers restores countries client
	 * by client. It saves no record key.
	 */
	private int restoreCountries() {
		
			int val=0;
			JsonObject funcionRes;
			JsonObject res = null;
			JsonArray result = null;
			int pagResultado = 1;
			
			LogReporter.logInfo(TAG, "Restableciendo Paises..."); //$NON-NLS-1$
			
			List<RequestParam> parametros = new ArrayList<>();
			
			String server = ServerConnector.buildOldServiceUrl(getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_PAISES));
			
			String method = "GET";
			
			if (session.getQlinkVersionCode() >= 37) {
				parametros = ServerConnector.buildRequestParams(getApplicationContext());
				method = "POST";
			} else{
				parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));//$NON-NLS-1$
			}
			
			do {
				
				updateNotificationProgress(0, 0, this.getString(R.string.dialog_restablecer_datos_paises_mensaje), true);
				
				sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 13,
						this.getString(R.string.label_restablecer_paises), 0, 0);
				
				if(pagResultado>1){
					waitBeforeRetry();
				}
				
				res = this.httpClient.sendRequestWithParams(server, method, parametros, 10000, 30000, getApplicationContext());
				
				if( res != null ){
					
					try {
						
						// Procesamos los datos obtenidos
						funcionRes = res.getAsJsonArray("result").get(0).getAsJsonObject();//$NON-NLS-1$
						result 		= funcionRes.getAsJsonArray("VALORES");//$NON-NLS-1$ 
						
						// Old countries are deleted only when resuming at Paises.
						if(clearBeforeSync){
							if(session.getFunctionError().equals("Paises")){ //$NON-NLS-1$
								database.deleteCountries();
							}
						}
						
						// Procesamos los paises
						for (int j = 0; j < result.size() && this.session.isImport() == true; j++) {
							
							updateNotificationProgress(result.size(), j + 1, this.getString(R.string.dialog_restablecer_datos_paises_mensaje), false);
							
							sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 13,
									this.getString(R.string.label_restablecer_paises), result.size(), j + 1);
							
							// Obtenemos los datos
							
							JsonObject registro = result.get(j).getAsJsonObject();

							// An absent code or name becomes an empty string and the country is
							// still inserted.
							String codigo = "";
							if(registro.get("CODIGO") != null && !registro.get("CODIGO").isJsonNull()){
								codigo = registro.get("CODIGO").getAsString();
							}
							
							String nombre = "";//TODO Revisar si se puede dejar vacio
							if(registro.get("NOMBRE") != null && !registro.get("NOMBRE").isJsonNull()){
								nombre = registro.get("NOMBRE").getAsString();
							}
							
							boolean comunitario = false;
							
							if(registro.get("COMUNITARIO") != null && !registro.get("COMUNITARIO").isJsonNull()){
								char aux = registro.get("COMUNITARIO").getAsString().charAt(0);
								if(aux == 'S'){
									comunitario = true;
								}
							}
							
							int zona = 0;
							
							if(registro.get("ZONA") != null && !registro.get("ZONA").isJsonNull()){
								zona = registro.get("ZONA").getAsInt();
							}
						
							Country pais = new Country(codigo, nombre, comunitario, zona);
							
							// A non-zero zone for which existsZone returns false is restored before
							// the country is saved.
							if(zona != 0 && !(database.existsZone(zona))){
								// restoreZone's result is ignored; the country is inserted either
								// way.
								customerSync.restoreZone(zona, this, database);
							}
							
							database.insertCountry(pais);
	 						
						}
						
						val = 1;
						
					} catch (Exception ex) {
						ex.printStackTrace();
						val = 0;
						
						// Registramos el error
						if (pagResultado == 3) {
							LogReporter.logException(getApplicationContext(), ex,
									"restablecerPaises - codEmpresa: "+session.getErpCompanyCode()); //$NON-NLS-1$
							LogReporter.recordCrashlyticsException(ex);
						}
					}
				}else{
					val = -1;
				}
			
				pagResultado++;
				
			} while (val != 1 && pagResultado <= 3 && this.session.isImport() == true);
		
		return val;	
	}
	
	/**
	 * Downloads work-order priorities (a numeric CODIGO and an optional DESCRIPCION) and inserts
	 * each through insertPriority. Below server version 47 the stage is skipped and reports
	 * success; on resume at Prioridades the table is deleted first, and each code is saved as the
	 * record key.
	 */
	private int restorePriorities() {
		
		if(session.getQlinkVersionCode() < 47){
			return 1;
		}
		
			int val=0;
			JsonObject funcionRes;
			JsonObject res = null;
			JsonArray result = null;
			int pagResultado = 1;
			
			LogReporter.logInfo(TAG, "Restableciendo Prioridades..."); //$NON-NLS-1$
			
			List<RequestParam> parametros = new ArrayList<>();
			
			String server = ServerConnector.buildOldServiceUrl(getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_PRIORIDADES));
			
			String method = "GET";
			
			if (session.getQlinkVersionCode() >= 37) {
				parametros = ServerConnector.buildRequestParams(getApplicationContext());
				method = "POST";
			} else{
				parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));//$NON-NLS-1$
			}
			
			do {
				
				updateNotificationProgress(0, 0, this.getString(R.string.dialog_restablecer_datos_prioridades), true);
				
				sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 28,
						this.getString(R.string.label_restablecer_prioridades), 0, 0);
				
				if(pagResultado>1){
					waitBeforeRetry();
				}
				
				res = this.httpClient.sendRequestWithParams(server, method, parametros, 10000, 30000, getApplicationContext());
				
				if( res != null ){
					
					try {
						
						// Procesamos los datos obtenidos
						funcionRes = res.getAsJsonArray("result").get(0).getAsJsonObject();//$NON-NLS-1$
						result 		= funcionRes.getAsJsonArray("VALORES");//$NON-NLS-1$ 
						
						if(clearBeforeSync){
							if(session.getFunctionError().equals("Prioridades")){ //$NON-NLS-1$
								database.deletePriorities();
							}
						}
						
						// Procesamos las prioridades
						for (int j = 0; j < result.size() && this.session.isImport() == true; j++) {
							
							updateNotificationProgress(result.size(), j + 1, this.getString(R.string.dialog_restablecer_datos_prioridades), false);
							
							sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 28,
									this.getString(R.string.label_restablecer_prioridades), result.size(), j + 1);
							
							// Obtenemos los datos
							
							JsonObject registro = result.get(j).getAsJsonObject();
							
							// CODIGO is required; a missing or null code throws and fails the
							// attempt.
							int codigo = registro.get("CODIGO").getAsInt();
							
							String desc = null;
							
							if(registro.get("DESCRIPCION") != null && !registro.get("DESCRIPCION").isJsonNull()){
								desc = registro.get("DESCRIPCION").getAsString();
							}
						
							Priority status = new Priority(codigo, desc);
							
							database.insertPriority(status);
	 						
							session.setFunctionErrorQuery(String.valueOf(codigo));
							session.resetPreferences();
							
						}
						
						val = 1;
						
					} catch (Exception ex) {
						ex.printStackTrace();
						val = 0;
						
						// Registramos el error
						if (pagResultado == 3) {
							LogReporter.logException(getApplicationContext(), ex,
									"restablecerPrioridades - codigo: "+session.getErpCompanyCode()); //$NON-NLS-1$
							LogReporter.recordCrashlyticsException(ex);
						}
					}
				}else{
					val = -1;
				}
			
				pagResultado++;
				
			} while (val != 1 && pagResultado <= 3 && this.session.isImport() == true);
		
		return val;	
	}





    /**
     * Downloads sales representatives with their commission, sales, salary, twelve monthly
     * targets, minimum sales and warehouses, and inserts each. On success it then links families
     * and brands to the session's first representative through restablecerFamiliasRepresentante
     * and restablecerMarcasRepresentante; their results are not checked, so they never change this
     * stage's status. Attempts are counted by a for loop that stops after the third.
     */
    private int syncRepresentatives() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Representantes...");

        JsonArray resultLines;
        List<RequestParam> requestParams = new ArrayList();
        String queryString = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_REPRESENTANTES));

        String method;
        if (this.session.getQlinkVersionCode() >= 37) {
            method = "POST";
            requestParams = ServerConnector.buildRequestParams(this.getApplicationContext());
        } else {
            method = "GET";
            requestParams.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
        }

        boolean keepGoing = true;
        int status = -1;

        // keepGoing is recomputed at the end of each pass; count < 3 there allows attempts 1, 2
        // and 3, the same limit as the do-while stages.
        for (int count = 1; keepGoing; ++count) {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_representantes_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 9, getString(R.string.label_restablecer_representantes), 0, 0);

            if (count > 1) {
                waitBeforeRetry();
            }

            JsonObject response = this.httpClient.sendRequestWithParams(queryString, method, requestParams, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                try {
                    JsonObject jsonResult = response.getAsJsonArray("result").get(0).getAsJsonObject();
                    resultLines = jsonResult.getAsJsonArray("VALORES");

                    // The table is emptied only when resuming at Representantes, at the start of
                    // each attempt.
                    if (this.clearBeforeSync && this.session.getFunctionError().equals("Representantes")) {
                        this.database.deleteRepresentatives();
                    }

                    for (int i = 0; i < resultLines.size() && this.session.isImport(); ++i) {
                        int total = resultLines.size();
                        int current = i + 1;
                        updateNotificationProgress(total, current, getString(R.string.dialog_restablecer_datos_representantes_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 9, getString(R.string.label_restablecer_representantes), resultLines.size(), current);

                        JsonObject e = resultLines.get(i).getAsJsonObject();
                        // Every field is optional here: absent or null numbers become 0 or 0.0 and
                        // the name an empty string, so a row never fails for missing data.
                        int codigo = e.get("CODIGO") != null && !e.get("CODIGO").isJsonNull() ? e.get("CODIGO").getAsInt() : 0;
                        String nombre = e.get("NOMBRE") != null && !e.get("NOMBRE").isJsonNull() ? e.get("NOMBRE").getAsString() : "";
                        int canal = e.get("CANAL") != null && !e.get("CANAL").isJsonNull() ? e.get("CANAL").getAsInt() : 0;
                        int tarifa = e.get("TARIFA") != null && !e.get("TARIFA").isJsonNull() ? e.get("TARIFA").getAsInt() : 0;
                        double totalComision = e.get("TOTALCOMISION") != null && !e.get("TOTALCOMISION").isJsonNull() ? e.get("TOTALCOMISION").getAsDouble() : 0.0d;
                        double totalVentas = e.get("TOTALVENTAS") != null && !e.get("TOTALVENTAS").isJsonNull() ? e.get("TOTALVENTAS").getAsDouble() : 0.0d;
                        double sueldoBase = e.get("SUELDO_BASE") != null && !e.get("SUELDO_BASE").isJsonNull() ? e.get("SUELDO_BASE").getAsDouble() : 0.0d;
                        double objetivoM1 = e.get("OBJETIVO_M1") != null && !e.get("OBJETIVO_M1").isJsonNull() ? e.get("OBJETIVO_M1").getAsDouble() : 0.0d;
                        double objetivoM2 = e.get("OBJETIVO_M2") != null && !e.get("OBJETIVO_M2").isJsonNull() ? e.get("OBJETIVO_M2").getAsDouble() : 0.0d;
                        double objetivoM3 = e.get("OBJETIVO_M3") != null && !e.get("OBJETIVO_M3").isJsonNull() ? e.get("OBJETIVO_M3").getAsDouble() : 0.0d;
                        double objetivoM4 = e.get("OBJETIVO_M4") != null && !e.get("OBJETIVO_M4").isJsonNull() ? e.get("OBJETIVO_M4").getAsDouble() : 0.0d;
                        double objetivoM5 = e.get("OBJETIVO_M5") != null && !e.get("OBJETIVO_M5").isJsonNull() ? e.get("OBJETIVO_M5").getAsDouble() : 0.0d;
                        double objetivoM6 = e.get("OBJETIVO_M6") != null && !e.get("OBJETIVO_M6").isJsonNull() ? e.get("OBJETIVO_M6").getAsDouble() : 0.0d;
                        double objetivoM7 = e.get("OBJETIVO_M7") != null && !e.get("OBJETIVO_M7").isJsonNull() ? e.get("OBJETIVO_M7").getAsDouble() : 0.0d;
                        double objetivoM8 = e.get("OBJETIVO_M8") != null && !e.get("OBJETIVO_M8").isJsonNull() ? e.get("OBJETIVO_M8").getAsDouble() : 0.0d;
                        double objetivoM9 = e.get("OBJETIVO_M9") != null && !e.get("OBJETIVO_M9").isJsonNull() ? e.get("OBJETIVO_M9").getAsDouble() : 0.0d;
                        double objetivoM10 = e.get("OBJETIVO_M10") != null && !e.get("OBJETIVO_M10").isJsonNull() ? e.get("OBJETIVO_M10").getAsDouble() : 0.0d;
                        double objetivoM11 = e.get("OBJETIVO_M11") != null && !e.get("OBJETIVO_M11").isJsonNull() ? e.get("OBJETIVO_M11").getAsDouble() : 0.0d;
                        double objetivoM12 = e.get("OBJETIVO_M12") != null && !e.get("OBJETIVO_M12").isJsonNull() ? e.get("OBJETIVO_M12").getAsDouble() : 0.0d;
                        double ventasMinimas = e.get("VENTAS_MINIMAS") != null && !e.get("VENTAS_MINIMAS").isJsonNull() ? e.get("VENTAS_MINIMAS").getAsDouble() : 0.0d;
                        int almacenDefecto = e.get("ALMACEN") != null && !e.get("ALMACEN").isJsonNull() ? e.get("ALMACEN").getAsInt() : 0;
                        int almacenCentral = e.get("ALMACEN_CENTRAL") != null && !e.get("ALMACEN_CENTRAL").isJsonNull() ? e.get("ALMACEN_CENTRAL").getAsInt() : 0;
                        long fechaRegistro = Calendar.getInstance().getTimeInMillis();
                        // A tariff of 0 is stored as 1.
                        SalesRep representative = new SalesRep(codigo, nombre, canal, tarifa != 0 ? tarifa : 1, totalComision, totalVentas, sueldoBase, objetivoM1, objetivoM2, objetivoM3,
                                objetivoM4, objetivoM5, objetivoM6, objetivoM7, objetivoM8, objetivoM9, objetivoM10, objetivoM11, objetivoM12, ventasMinimas, almacenDefecto, almacenCentral, fechaRegistro);

                        // Rows are inserted without an existence check; the code is saved as the
                        // record key after each one.
                        this.database.insertRepresentative(representative);
                        this.session.setFunctionErrorQuery(Integer.toString(codigo));
                        this.session.resetPreferences();
                    }

                    status = 1;
                } catch (Exception exc) {
                    exc.printStackTrace();

                    if (count == 3) {
                        LogReporter.logException(this.getApplicationContext(), exc, "restablecerRepresentante - codEmpresa: " + this.session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(exc);
                    }

                    status = 0;
                }
            } else {
                status = -1;
            }

            keepGoing = status != 1 && count < 3 && this.session.isImport();
        }

        // Both link stages look up families and brands restored by the earlier Familias and Marcas
        // stages, and run only after this stage succeeded.
        if (status == 1) {
            this.restablecerFamiliasRepresentante();
            this.restablecerMarcasRepresentante();
        }

        return status;
    }

    /**
     * Downloads the visit routes for the session's first representative and, per route, inserts it
     * and restores its client visits in one transaction. Old servers also receive USUARIO. A route
     * whose insert or visit restore throws is printed and skipped, and the stage still succeeds.
     */
    private int syncVisitRoutes() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Rutas Visita...");

        JsonArray resultLines;
        List<RequestParam> requestParams = new ArrayList();
        String queryString = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_RUTAS_VISITA));
        String method;

        if (this.session.getQlinkVersionCode() >= 37) {
            method = "POST";
            requestParams = ServerConnector.buildRequestParams(this.getApplicationContext());
        } else {
            method = "GET";
            requestParams.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
            requestParams.add(new RequestParam("USUARIO", this.session.getUserCode()));
        }

        // REPRESENTANTE is appended for both request styles.
        requestParams.add(new RequestParam("REPRESENTANTE", this.session.getRepresentative1()));
        boolean keepGoing = true;
        int result = -1;

        for (int count = 1; keepGoing; ++count) {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_rutas_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 21, getString(R.string.label_restablecer_rutas), 0, 0);

            if (count > 1) {
                waitBeforeRetry();
            }

            JsonObject response = this.httpClient.sendRequestWithParams(queryString, method, requestParams, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                // result is set to 0 as soon as a response arrives, so an exception while parsing
                // leaves 0 without the catch assigning it.
                result = 0;
                try {
                    JsonObject jsonResult = response.getAsJsonArray("result").get(0).getAsJsonObject();
                    resultLines = jsonResult.getAsJsonArray("VALORES");

                    if (this.clearBeforeSync && this.session.getFunctionError().equals("Rutas")) {
                        this.database.deleteVisitRoutes();
                    }

                    for (int i = 0; i < resultLines.size() && this.session.isImport(); ++i) {
                        // The names are swapped, but the values still reach
                        // updateNotificationProgress as max = list size and step = i + 1.
                        int current = resultLines.size();
                        int total = i + 1;
                        updateNotificationProgress(current, total, getString(R.string.dialog_restablecer_datos_rutas_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 21, getString(R.string.label_restablecer_rutas), resultLines.size(), total);

                        JsonObject e = resultLines.get(i).getAsJsonObject();
                        String codRuta = e.get("COD_RUTA").getAsString();
                        String nombre = e.get("NOMBRE") != null && !e.get("NOMBRE").isJsonNull() ? e.get("NOMBRE").getAsString() : null;
                        // A missing TIPO_RUTA becomes 42, the character code of '*'.
                        char tipoRuta = e.get("TIPO_RUTA") != null && !e.get("TIPO_RUTA").isJsonNull() ? e.get("TIPO_RUTA").getAsString().charAt(0) : 42;
                        int representLine = e.get("REPRESENTANTE") != null && !e.get("REPRESENTANTE").isJsonNull() ? e.get("REPRESENTANTE").getAsInt() : 0;
                        int codRepartidor = e.get("REPARTIDOR") != null && !e.get("REPARTIDOR").isJsonNull() ? e.get("REPARTIDOR").getAsInt() : 0;
                        RouteVisit note = new RouteVisit(codRuta, nombre, tipoRuta, representLine, codRepartidor);

                        try {
                            // setTransactionSuccessful is reached only when both the insert and
                            // restoreRouteClientVisits return without throwing; the visit
                            // restore's return value itself is not checked.
                            this.database.beginTransaction();
                            this.database.insertVisitRoute(note);
                            this.customerSync.restoreRouteClientVisits(codRuta, this.getApplicationContext(), this.database);
                            this.database.setTransactionSuccessful();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            this.database.endTransaction();
                        }

                        // The route code is saved as the record key after each route, including
                        // one that was skipped.
                        this.session.setFunctionErrorQuery(codRuta);
                        this.session.resetPreferences();
                    }

                    result = 1;
                } catch (Exception exc) {
                    exc.printStackTrace();

                    if (count == 3) {
                        LogReporter.logException(this.getApplicationContext(), exc, "restablecerRutasVisita - codEmpresa: " + this.session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(exc);
                    }
                }
            } else {
                result = -1;
            }

            keepGoing = result != 1 && count < 3 && this.session.isImport();
        }

        return result;
    }

    /**
     * Downloads work sections, mapping each labour article ARTICULO_MO through getArticleId, and
     * inserts a section when it has no labour article or existsArticle accepts the mapped value.
     * Below server version 47 the stage is skipped and reports success; on resume at Secciones the
     * table is deleted first.
     */
    private int syncSections() {
        // Si el código de versión de Qlink es inferior a 47 retornamos OK (sin procesar nada)
        if (session.getQlinkVersionCode() < 47) {
            return 1;
        }

        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Secciones...");

        JsonArray resultLines;
        List<RequestParam> requestParams = new ArrayList<>();
        String queryString = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_SECCIONES));

        String method;

        if (this.session.getQlinkVersionCode() >= 37) {
            method = "POST";
            requestParams = ServerConnector.buildRequestParams(this.getApplicationContext());
        } else {
            method = "GET";
            requestParams.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
        }

        boolean keepGoing = true;
        int status = -1;

        for (int currentAttempt = 1; keepGoing; ++currentAttempt) {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_secciones), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 29, getString(R.string.label_restablecer_secciones), 0, 0);

            if (currentAttempt > 1) {
                waitBeforeRetry();
            }

            JsonObject response = this.httpClient.sendRequestWithParams(queryString, method, requestParams, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                try {
                    JsonObject jsonResult = response.getAsJsonArray("result").get(0).getAsJsonObject();
                    resultLines = jsonResult.getAsJsonArray("VALORES");

                    if (this.clearBeforeSync && this.session.getFunctionError().equals("Secciones")) {
                        this.database.deleteSections();
                    }

                    for (int i = 0; i < resultLines.size() && this.session.isImport(); ++i) {
                        // Updating user interface
                        int total = resultLines.size();
                        int current = i + 1;
                        updateNotificationProgress(total, current, getString(R.string.dialog_restablecer_datos_secciones), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 29, getString(R.string.label_restablecer_secciones), resultLines.size(), current);

                        JsonObject seccion = resultLines.get(i).getAsJsonObject();
                        int codigo = seccion.get("CODIGO").getAsInt();
                        String descripcion = seccion.get("DESCRIPCION") != null && !seccion.get("DESCRIPCION").isJsonNull() ? seccion.get("DESCRIPCION").getAsString() : null;
                        int serieManoObra = seccion.get("ARTICULO_MO") != null && !seccion.get("ARTICULO_MO").isJsonNull() ? seccion.get("ARTICULO_MO").getAsInt() : 0;

                        int seccionQerp = this.database.getArticleId(serieManoObra);
                        Section seccionObj = new Section(codigo, descripcion, seccionQerp);

                        // Sections whose labour article is not found locally are skipped, but
                        // their code is still saved as the record key.
                        if (serieManoObra == 0 || this.database.existsArticle(seccionQerp)) {
                            this.database.insertSection(seccionObj);
                        }

                        this.session.setFunctionErrorQuery(String.valueOf(codigo));
                        this.session.resetPreferences();
                    }

                    status = 1;
                } catch (Exception exc) {
                    exc.printStackTrace();

                    if (currentAttempt == 3) {
                        LogReporter.logException(
                                getApplicationContext(),
                                exc,
                                "restablecerPrioridades - codigo: " + this.session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(exc);
                    }

                    status = 0;
                }
            } else {
                status = -1;
            }

            keepGoing = (status != 1 && currentAttempt < 3 && this.session.isImport());
        }

        return status;
    }

    /**
     * Downloads the lines (LINEA and DESCRIPCION) of one series and inserts each as a SerialLine.
     * Called only from syncSeries inside that series' transaction; it shows no progress, deletes
     * nothing and retries on its own up to three times.
     */
    private int syncLinesForSeries(int series) {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Serie " + series + "...");

        JsonArray resultLines;
        List<RequestParam> httpPostData = new ArrayList<>();
        String queryString = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_LINEAS_SERIE));
        String method;

        if (this.session.getQlinkVersionCode() >= 37) {
            method = "POST";
            httpPostData = ServerConnector.buildRequestParams(this.getApplicationContext());
        } else {
            method = "GET";
            httpPostData.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
        }

        // SERIE is appended after the version split, so both request styles carry it.
        httpPostData.add(new RequestParam("SERIE", series));

        // Execute request
        boolean withErrors = true;
        int operationStatus = -1;

        for (int currentAttempt = 1; withErrors; ++currentAttempt) {
            if (currentAttempt > 1) {
                waitBeforeRetry();
            }

            JsonObject response = this.httpClient.sendRequestWithParams(queryString, method, httpPostData, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                try {
                    JsonObject jsonResult = response.getAsJsonArray("result").get(0).getAsJsonObject();
                    resultLines = jsonResult.getAsJsonArray("VALORES");

                    for (int i = 0; i < resultLines.size() && this.session.isImport(); ++i) {
                        JsonObject resultObj = resultLines.get(i).getAsJsonObject();
                        int line = resultObj.get("LINEA").getAsInt();
                        // A JSON null DESCRIPCION becomes an empty string; LINEA is required.
                        String description = resultObj.get("DESCRIPCION").isJsonNull() ? "" : resultObj.get("DESCRIPCION").getAsString();

                        // Save series line in DB
                        SerialLine serieLine = new SerialLine(series, line, description);
                        this.database.insertSeriesLine(serieLine);
                    }

                    operationStatus = 1;
                } catch (Exception exc) {
                    exc.printStackTrace();

                    if (currentAttempt == 3) {
                        LogReporter.logException(
                                getApplicationContext(),
                                exc,
                                "restablecerSerieLineas - codEmpresa: " + this.session.getErpCompanyCode() + ", codSerie: " + series);
                        LogReporter.recordCrashlyticsException(exc);
                    }

                    operationStatus = 0;
                }
            } else {
                operationStatus = -1;
            }

            withErrors = (operationStatus != 1 && currentAttempt < 3 && this.session.isImport());
        }

        return operationStatus;
    }

    /**
     * Downloads series (code, description, DESDE and HASTA range and INTERVALO) and for each
     * inserts it and its lines inside one transaction. The first series whose lines fail stops the
     * list, and the outer loop then retries the whole download. On resume at Series the table is
     * deleted first.
     */
    private int syncSeries() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Series...");

        JsonArray resultLines;
        List<RequestParam> httpPostData = new ArrayList<>();
        String queryString = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_SERIES));
        String method;

        if (this.session.getQlinkVersionCode() >= 37) {
            method = "POST";
            httpPostData = ServerConnector.buildRequestParams(this.getApplicationContext());
        } else {
            method = "GET";
            httpPostData.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
        }

        boolean withErrors = true;
        int operationStatus = -1;

        for (int currentAttempt = 1; withErrors; ++currentAttempt) {
            // Update progress dialog
            updateNotificationProgress(0, 0, this.getString(R.string.dialog_restablecer_datos_series_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 6, getString(R.string.label_restablecer_series), 0, 0);

            if (currentAttempt > 1) {
                waitBeforeRetry();
            }

            JsonObject response = this.httpClient.sendRequestWithParams(queryString, method, httpPostData, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                try {
                    JsonObject jsonResult = response.getAsJsonArray("result").get(0).getAsJsonObject();
                    resultLines = jsonResult.getAsJsonArray("VALORES");

                    if (this.clearBeforeSync && this.session.getFunctionError().equals("Series")) {
                        this.database.deleteSeries();
                    }

                    // Preset to 1 so that an empty list succeeds; each series overwrites it with
                    // its line result.
                    operationStatus = 1;
                    for (int i = 0; i < resultLines.size() && this.session.isImport(); ++i) {
                        // Update progress dialog
                        int total = resultLines.size();
                        int current = i + 1;
                        updateNotificationProgress(total, current, this.getString(R.string.dialog_restablecer_datos_series_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 6, getString(R.string.label_restablecer_series), resultLines.size(), current);

                        JsonObject resultLine = resultLines.get(i).getAsJsonObject();
                        int code = resultLine.get("CODIGO").getAsInt();
                        String description = resultLine.get("DESCRIPCION").isJsonNull() ? "" : resultLine.get("DESCRIPCION").getAsString();
                        // A null DESDE, HASTA or INTERVALO becomes 0.
                        float initialNumber = resultLine.get("DESDE").isJsonNull() ? 0.0F : resultLine.get("DESDE").getAsFloat();
                        float finalNumber = resultLine.get("HASTA").isJsonNull() ? 0.0F : resultLine.get("HASTA").getAsFloat();
                        float incrementNumber = resultLine.get("INTERVALO").isJsonNull() ? 0.0F : resultLine.get("INTERVALO").getAsFloat();

                        Serie seriesObj = new Serie(code, description, initialNumber, finalNumber, incrementNumber);

                        try {
                            this.database.beginTransaction();
                            this.database.insertSeries(seriesObj);

                            // Sync lines for series in DB; stop at the first series whose lines fail
                            operationStatus = this.syncLinesForSeries(seriesObj.getCode());

                            if (operationStatus != 1) {
                                // break still runs the finally block, so endTransaction is called
                                // with setTransactionSuccessful skipped, and the record key of
                                // this series is not saved.
                                break;
                            }

                            this.database.setTransactionSuccessful();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            operationStatus = 0;
                        } finally {
                            this.database.endTransaction();
                        }

                        this.session.setFunctionErrorQuery(Integer.toString(code));
                        this.session.resetPreferences();
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();

                    if (currentAttempt == 3) {
                        LogReporter.logException(
                                this.getApplicationContext(),
                                exc,
                                "restablecerSeries - codEmpresa: " + this.session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(exc);
                    }

                    operationStatus = 0;
                }
            } else {
                operationStatus = -1;
            }

            withErrors = (operationStatus != 1 && currentAttempt < 3 && this.session.isImport());
        }

        return operationStatus;
    }





    /**
     * Replaces the lines of one assortment: before each attempt it deletes the stored lines for
     * that code, then inserts every LINEA, DESCRIPCION and CANTIDAD row. Called from
     * restablecerSurtidos inside that assortment's transaction. Since the pause also precedes the
     * first request, each assortment costs at least 3 seconds, so 20 assortments add at least a
     * minute of sleeping.
     */
    private int restablecerSurtidosLineas(String cod_surtido) {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Surtido " + cod_surtido + "...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_LINEAS_SURTIDO));
        String requestMethod;
        if (session.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            requestMethod = "GET";
        }
        parametros.add(new RequestParam("SURTIDO", cod_surtido));

        do {
            // Deleting at the start of every attempt keeps a retry from leaving lines of the
            // failed attempt beside the new ones.
            database.deleteAssortmentLinesByCode(cod_surtido);
            // Pauses before every request, the first one too
            if (intentos >= 0) {
                waitBeforeRetry();
            }

            // REST REQUEST
            JsonObject resultObj = httpClient.sendRequestWithParams(url, requestMethod,
                    parametros, 10_000, 30_000, getApplicationContext());
            // status is reset to 0 for each attempt, so an exception leaves 0 without the catch
            // assigning it.
            status = 0;
            if (resultObj != null) {
                try {
                    JsonArray valores = resultObj.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                    int tam = valores.size();
                    for (int i = 0; i < tam && session.isImport(); i++) {
                        JsonObject linea = valores.get(i).getAsJsonObject();
                        int linea_lin = linea.get("LINEA").getAsInt();
                        String descripcion = "";
                        if (!(linea.get("DESCRIPCION").isJsonNull())) {
                            descripcion = linea.get("DESCRIPCION").getAsString();
                        }
                        int cantidad = linea.get("CANTIDAD").getAsInt();

                        AssortmentLine line = new AssortmentLine(cod_surtido, linea_lin, descripcion, cantidad);
                        database.insertAssortmentLine(line);
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerSurtidoLineas - codEmpresa: " + session.getErpCompanyCode() + ", codSurtido: " + cod_surtido);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && session.isImport());
        return status;
    }

    /**
     * Downloads assortments (code, description, series) and for each inserts it and restores its
     * lines through restablecerSurtidosLineas inside one transaction. The first assortment whose
     * lines fail stops the list and the outer loop retries the whole download.
     */
    private int restablecerSurtidos() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Surtidos...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_SURTIDOS));
        String requestMethod;
        if (session.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            requestMethod = "GET";
        }

        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_surtidos_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 7,
                    getString(R.string.label_restablecer_surtidos), 0, 0);
            if (intentos > 1) {
                waitBeforeRetry();
            }

            // REST REQUEST
            JsonObject resultObj = httpClient.sendRequestWithParams(url, requestMethod,
                    parametros, 10_000, 30_000, getApplicationContext());
            if (resultObj != null) {
                try {
                    JsonArray valores = resultObj.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                    int tam = valores.size();
                    if (clearBeforeSync && session.getFunctionError().equals("Surtidos")) {
                        database.deleteAssortmentLines();
                    }
                    // Preset to 1 for an empty list; each assortment then overwrites it with its
                    // line result.
                    status = 1;
                    for (int i = 0; i < tam && session.isImport(); i++) {
                        updateNotificationProgress(valores.size(), i, getString(R.string.dialog_restablecer_datos_surtidos_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 7,
                                getString(R.string.label_restablecer_surtidos), valores.size(), i + 1);
                        JsonObject surtido = valores.get(i).getAsJsonObject();
                        String codSurt = surtido.get("CODIGO").getAsString();
                        String descripcion = "";
                        if (!(surtido.get("DESCRIPCION").isJsonNull())) {
                            descripcion = surtido.get("DESCRIPCION").getAsString();
                        }
                        int serie = 0;
                        if (!(surtido.get("SERIE").isJsonNull())) {
                            serie = surtido.get("SERIE").getAsInt();
                        }

                        Assortment assortment = new Assortment(codSurt, descripcion, serie);

                        try {
                            // The header insert and the line restore share a transaction;
                            // markTransactionSuccessful is reached only when the lines returned 1.
                            database.beginTransaction();
                            database.insertAssortment(assortment);
                            status = restablecerSurtidosLineas(assortment.getCode());
                            if (status != 1) {
                                // Leaves the loop so the whole download is retried
                                break;
                            }
                            database.markTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                            status = 0;
                        } finally {
                            database.endTransaction();
                        }

                        // The assortment code is saved as the record key after each one that did
                        // not break the loop, including one whose transaction threw.
                        session.setFunctionErrorQuery(codSurt);
                        session.resetPreferences();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerSurtidos - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && session.isImport());
        return status;
    }

    /**
     * Downloads price lists and inserts each through insertTariff, saving its number as the record
     * key. On resume at Tarifas the table is deleted first.
     */
    private int restablecerTarifas() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Tarifas...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(
                getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_TARIFAS));
        String requestMethod;
        if (session.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            requestMethod = "GET";
        }

        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_tarifas_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 12,
                    getString(R.string.label_restablecer_tarifas), 0, 0);
            if (intentos > 1) {
                waitBeforeRetry();
            }

            // REST REQUEST
            JsonObject resultObj = httpClient.sendRequestWithParams(
                    url, requestMethod, parametros, 10_000, 30_000, getApplicationContext());
            if (resultObj != null) {
                try {
                    JsonArray valores = resultObj.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                    int tam = valores.size();
                    if (clearBeforeSync && session.getFunctionError().equals("Tarifas")) {
                        database.deleteTariffs();
                    }
                    for (int i = 0; i < tam && session.isImport(); i++) {
                        updateNotificationProgress(valores.size(), i + 1, getString(R.string.dialog_restablecer_datos_tarifas_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 12,
                                getString(R.string.label_restablecer_tarifas), valores.size(), i + 1);
                        JsonObject tarifa = valores.get(i).getAsJsonObject();
                        // NUMERO is required; the other fields default to a null description, type
                        // 'N' and false flags, and each flag is true only for 1.
                        int codTar = tarifa.get("NUMERO").getAsInt();
                        String descripcion = null;
                        if ((tarifa.get("DESCRIPCION") != null) && (!(tarifa.get("DESCRIPCION").isJsonNull()))) {
                            descripcion = tarifa.get("DESCRIPCION").getAsString();
                        }
                        char tipo = 'N';
                        if ((tarifa.get("TIPO") != null) && (!(tarifa.get("TIPO").isJsonNull()))) {
                            tipo = tarifa.get("TIPO").getAsString().charAt(0);
                        }
                        boolean aplicaPrecEscalon = false;
                        if ((tarifa.get("APLICAR_PRECIOS_ESCALON") != null) && (!(tarifa.get("APLICAR_PRECIOS_ESCALON").isJsonNull()))) {
                            aplicaPrecEscalon = (tarifa.get("APLICAR_PRECIOS_ESCALON").getAsInt() == 1);
                        }
                        boolean aplicaDescuento = false;
                        if ((tarifa.get("APLICADTO") != null) && (!(tarifa.get("APLICADTO").isJsonNull()))) {
                            aplicaDescuento = (tarifa.get("APLICADTO").getAsInt() == 1);
                        }
                        boolean aplicaOfertas = false;
                        if ((tarifa.get("APLICAR_OFERTAS") != null) && (!(tarifa.get("APLICAR_OFERTAS").isJsonNull()))) {
                            aplicaOfertas = (tarifa.get("APLICAR_OFERTAS").getAsInt() == 1);
                        }
                        boolean traspaso = false;
                        if ((tarifa.get("TRASPASO") != null) && (!(tarifa.get("TRASPASO").isJsonNull()))) {
                            traspaso = (tarifa.get("TRASPASO").getAsInt() == 1);
                        }

                        PriceList tempPriceList = new PriceList(codTar, descripcion, tipo, aplicaPrecEscalon, aplicaDescuento, aplicaOfertas, traspaso);
                        database.insertTariff(tempPriceList);

                        session.setFunctionErrorQuery(String.valueOf(codTar));
                        session.resetPreferences();
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerTarifas - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && session.isImport());
        return status;
    }

    /**
     * Downloads seasons (code, description, discount) and inserts each stamped with the current
     * time, saving its code as the record key.
     */
    private int restablecerTemporadas() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Temporadas...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(
                getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_TEMPORADAS));
        String requestMethod;
        if (session.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            requestMethod = "GET";
        }

        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_temporadas_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 5,
                    getString(R.string.label_restablecer_temporadas), 0, 0);
            if (intentos > 1) {
                waitBeforeRetry();
            }

            // REST REQUEST
            JsonObject resultObj = httpClient.sendRequestWithParams(
                    url, requestMethod, parametros, 10_000, 30_000, getApplicationContext());
            if (resultObj != null) {
                try {
                    JsonArray valores = resultObj.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                    int tam = valores.size();
                    // On resume at Temporadas this calls database.setLevelAll before reloading.
                    if (clearBeforeSync && session.getFunctionError().equals("Temporadas")) {
                        database.setLevelAll();
                    }
                    for (int i = 0; i < tam && session.isImport(); i++) {
                        updateNotificationProgress(valores.size(), i + 1, getString(R.string.dialog_restablecer_datos_temporadas_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 5,
                                getString(R.string.label_restablecer_temporadas), valores.size(), i + 1);
                        JsonObject temporada = valores.get(i).getAsJsonObject();
                        String cod = temporada.get("CODIGO").getAsString();
                        String descripcion = "";
                        if (!(temporada.get("DESCRIPCION").isJsonNull())) {
                            descripcion = temporada.get("DESCRIPCION").getAsString();
                        }
                        float descuento = 0f;
                        if (!(temporada.get("DESCUENTO").isJsonNull())) {
                            descuento = temporada.get("DESCUENTO").getAsFloat();
                        }
                        long fecha = Calendar.getInstance().getTimeInMillis();

                        Season tempSeason = new Season(cod, descripcion, descuento, fecha);

                        database.insertSeason(tempSeason);

                        session.setFunctionErrorQuery(cod);
                        session.resetPreferences();
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerTemporadas - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && session.isImport());
        return status;
    }

    /**
     * Downloads maintenance contract types and saves each through database.updateRoute when its
     * section passes the check below. Below server version 47 the stage is skipped and reports
     * success.
     */
    private int restablecerTiposContratoMant() {
        if (session.getQlinkVersionCode() < 47) {
            return 1;
        }
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Tipos contrato mantenimiento...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_TIPO_CONTRATO_MANT));
        String requestMethod;
        if (session.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            requestMethod = "GET";
        }

        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_tipos_contrato_mant), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 30,
                    getString(R.string.label_restablecer_tipos_contrato_mant), 0, 0);
            if (intentos > 1) {
                waitBeforeRetry();
            }

            // REST REQUEST
            JsonObject resultObj = httpClient.sendRequestWithParams(url, requestMethod,
                    parametros, 10_000, 30_000, getApplicationContext());
            if (resultObj != null) {
                try {
                    JsonArray valores = resultObj.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                    int tam = valores.size();
                    // On resume at Tipos Contrato Mant this calls database.clearSelection before
                    // reloading.
                    if (clearBeforeSync && session.getFunctionError().equals("Tipos Contrato Mant")) {
                        database.clearSelection();
                    }
                    for (int i = 0; i < tam && session.isImport(); i++) {
                        updateNotificationProgress(valores.size(), i + 1,
                                getString(R.string.dialog_restablecer_datos_tipos_contrato_mant), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 30,
                                getString(R.string.label_restablecer_tipos_contrato_mant), valores.size(), i + 1);
                        JsonObject tipoContrato = valores.get(i).getAsJsonObject();
                        String cod = tipoContrato.get("CODIGO").getAsString();
                        String nombre = null;
                        if ((tipoContrato.get("NOMBRE") != null) && (!(tipoContrato.get("NOMBRE").isJsonNull()))) {
                            nombre = tipoContrato.get("NOMBRE").getAsString();
                        }
                        int duracion = 0;
                        if ((tipoContrato.get("DURACION") != null) && (!(tipoContrato.get("DURACION").isJsonNull()))) {
                            duracion = tipoContrato.get("DURACION").getAsInt();
                        }
                        int alarma = 0;
                        // The SECCION field is read into alarma and checked with existsAlarm
                        // below; 0 skips the check.
                        if ((tipoContrato.get("SECCION") != null) && (!(tipoContrato.get("SECCION").isJsonNull()))) {
                            alarma = tipoContrato.get("SECCION").getAsInt();
                        }
                        String observaciones = null;
                        if ((tipoContrato.get("OBSERVACIONES") != null) && (!(tipoContrato.get("OBSERVACIONES").isJsonNull()))) {
                            observaciones = tipoContrato.get("OBSERVACIONES").getAsString();
                        }
                        float dtoHoras = 0;
                        if ((tipoContrato.get("DTO_HORAS") != null) && (!(tipoContrato.get("DTO_HORAS").isJsonNull()))) {
                            dtoHoras = tipoContrato.get("DTO_HORAS").getAsFloat();
                        }

                        // Contract types pass when they have no section or existsAlarm accepts it;
                        // the others are skipped but their code is still saved as the record key.
                        if (alarma == 0 || database.existsAlarm(alarma)) {
                            ContractType tipoContratoObj = new ContractType(cod, nombre, duracion, alarma, observaciones, dtoHoras);

                            database.updateRoute(tipoContratoObj);
                        }

                        session.setFunctionErrorQuery(String.valueOf(cod));
                        session.resetPreferences();
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerTipoContratoMant - codigo: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && session.isImport());
        return status;
    }

    /**
     * Records the stage name as functionError and then calls resetPreferences. For a stage name
     * the record key in functionErrorQuery is left alone, so the last key of that stage stays
     * available for a resume; passing null, as restoreAll does after a full success, clears both.
     */
    private void saveLastCode(String cod) {
        session.setFunctionError(cod);
        if (cod == null) {
            session.setFunctionErrorQuery(null);
        }

        session.resetPreferences();
    }

    /**
     * Starts the service with the action and extra onHandleIntent looks for. cargar_desde_error
     * true asks for a resume from the stage saved in functionError, false for a fresh restore that
     * first calls deleteAllData.
     */
    public static void startRestore(Context context, boolean cargar_desde_error) {
        Intent intent = new Intent(context, ServRestablecerDatos.class);
        intent.setAction("es.brasalor.mobile.service.action.restablecer");
        intent.putExtra("restablecer_datos_cargar_desde_error", cargar_desde_error);
        context.startService(intent);
    }

    /**
     * Shows the stage message on the notification, with an integer percentage when max is above 0
     * and the plain message otherwise. With a percentage, nothing is posted unless the value
     * differs from the last one shown.
     */
    private void updateNotificationProgress(int max, int step, String message, boolean indeterminate) {
        if (max > 0) {
            // Integer division truncates: with max 3, steps 1, 2 and 3 give 33, 66 and 100.
            int progress = step * 100 / max;
            // lastProgress holds the last percentage shown, shared by every stage. The notification is
            // rebuilt only when the whole-number percentage changes. For example, with max 250,
            // steps 0 to 2 show 0% and step 3 shows 1%.
            if (progress != lastProgress) {
                notificationBuilder.setProgress(100, progress, indeterminate);
                lastProgress = progress;
                notificationBuilder.setContentText(message + " - " + progress + "%");
                notificationManager.notify(846, notificationBuilder.build());
            }
        } else {
            // Here the indeterminate argument is not applied: only the text changes, the bar keeps
            // whatever setProgress last set on the builder, and lastProgress is left as it was.
            notificationBuilder.setContentText(message);
            notificationManager.notify(846, notificationBuilder.build());
        }
    }

    /**
     * Broadcasts overall and stage progress locally as a Bundle under "tratar_datos_progreso". The
     * stage percentage is procesoStep * 100 / procesoMax, or 0 when procesoMax is 0. The overall
     * percentage places stage etapaActual after etapaActual - 1 finished stages out of
     * notificationId stages.
     */
    private void sendProgressBroadcast(String globalLabel, int etapas, int etapaActual, String procesoLabel,
                                       int procesoMax, int procesoStep) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        intent.setAction("es.brasalor.mobile.service.restablecer.estado");
        bundle.putString("progreso_global_label", globalLabel);
        int progresoEtapa = 0;
        if (procesoMax > 0) {
            progresoEtapa = procesoStep * 100 / procesoMax;
        }
        bundle.putInt("progreso_global_porcentaje",
                ((etapaActual - 1) * 100 + progresoEtapa) * 100 / (notificationId * 100));
        bundle.putString("progreso_proceso_label", procesoLabel);
        bundle.putInt("progreso_proceso_porcentaje", progresoEtapa);

        intent.putExtra("tratar_datos_progreso", bundle);
        // Sent with LocalBroadcastManager, so only receivers registered inside this app process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fixed 3-second pause used before retries and before every assortment-line request.
     * SystemClock.sleep ignores interrupts, and since it runs on the IntentService thread it
     * delays the whole sequence.
     */
    private void waitBeforeRetry() {
        SystemClock.sleep(3_000);
    }

	
	/**
	 * System notification id, used both for notify/cancel and by ServerConnector. notificationId below
	 * is a separate value that only travels in progress broadcasts.
	 */
	private final int NOTIFICATION_ID = 846;
	
	
	/**
	 * Outcome code read by finishRestore and broadcast: 201 full success, 202 a stage failed while
	 * processing, 203 a stage got no response or the connection check failed, 205 cancelled. For a
	 * connect() value that restoreAll's switch does not handle, that value itself is kept.
	 */
	private int resultado;
	/**
	 * Message broadcast with resultado; restoreAll sets it for each handled connection result and
	 * finishRestore sets it on cancellation.
	 */
	private String mensaje;


	/**
	 * Checks the server connection and, when connect() returns 1001, locks sync, resets catalogue
	 * and sync flags and runs the stages in a fixed order: company preferences, master tables,
	 * clients, articles, lots, offers, history, routes, documents, loads, expenses, statistics,
	 * the work-order stages and finally the server counters. A stage runs when the previous one
	 * succeeded, or when resuming and its name matches functionError. finishRestore is called at
	 * the end whatever happened.
	 */
	private void restoreAll(boolean importarDatos) {
		try {
			// Logging and the log upload are wrapped so that their failure cannot stop the
			// restore.
			LogReporter.writeLogEntry(getApplicationContext(), TAG, "WARNING", "Iniciar restablecer datos...");
			LogReporter.uploadLogFile(getApplicationContext(), false);
		} catch (Exception e) { e.printStackTrace(); }

		// Comprobar la conexion con el servidor
		ServerConnector connector = new ServerConnector(getApplicationContext(), NOTIFICATION_ID);
		// 1001 proceeds; 1002, 1004 and 10021 end with 203 and a connection message. Any other
		// value skips the stages and reaches finishRestore with that value in resultado.
		resultado = connector.connect();
		switch (resultado) {
		case 1001:
			// Sync is disabled and locked under this class's name for the whole restore, and
			// finishRestore unlocks it. setRestored(false) keeps the data marked as not restored
			// until a full success, and the catalogue flags and last sync time are reset.
			SyncManager.disableSync(getApplicationContext());
			AppFlags.syncPending = true;
			SyncFunctions.lockSync("ServRestablecerDatos"); // bloquear sincronizacion
			session.setRestored(false);
			session.setImport(true);
			session.setCatalogRecreate(true);
			session.setCatalogRateFlag(0);
			session.setCatalogWarehouseFlag(0);
			session.setLastSyncMillis(0);
			session.resetPreferences();
			customerSync.setCancelled(false);
			
			// continuar means "do not run by default": a stage runs when it is false, or when
			// resuming and the stage name equals functionError. A resume with a saved stage starts
			// true, so stages are skipped until the saved one is reached; after each run it
			// becomes false on success and true on failure or cancellation. After a failure the
			// saved name is that of the failed stage, so no later name matches and every later
			// stage is skipped.
			boolean continuar = false;
			// A resume without a saved stage name runs everything like a fresh restore but keeps
			// the stored data; a fresh restore calls deleteAllData first.
			if (importarDatos) {
				if (session.getFunctionError() != null)
					continuar = true;
			}
			else
				database.deleteAllData();
			
			// 33 stages when the server offers the work stages and hasWorkers() is true, otherwise
			// 25; this is the total used by sendProgressBroadcast.
			if (session.getQlinkVersionCode() >= 47 && session.hasWorkers())
				notificationId = 33;
			else
				notificationId = 25;
				
			// result holds the status of the last stage that ran and, if the run stops, decides
			// between 202 and 203 at the end. The first block restores company data, then the "G"
			// parameters with restoreByCode, then the company logo, each only after the previous
			// step returned 1.
			int result = 0;
			//-01-> Inicializar el titulo y contenido de la notificacion del estado de descarga
			if ((importarDatos && "Preferencias".equals(session.getFunctionError())) || !continuar) {
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(1, 0, getString(R.string.dialog_restablecer_datos_preferencias_mensaje), true);
				sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 1, 
						getString(R.string.label_restablecer_preferencias), 1, 0);
				
				//-03-> Restaurar datos de la empresa
				result = customerSync.restoreCompanyData(getApplicationContext(), database);
				// saveLastCode comes after restoreCompanyData but before the parameters, so a
				// failure in either leaves Preferencias as the resume point.
				saveLastCode("Preferencias");
					
				//-04-> Restaurar parametros
				if (result == 1)
					result = customerSync.restoreByCode("G", getApplicationContext());
				if (result == 1)
					SyncFunctions.downloadCompanyLogo(getApplicationContext(), false);
				// The same update every later stage uses: false, which lets the next stage run,
				// only for 1 with the import still on.
				continuar = ((result == 1 && session.isImport()) ? false : true);
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(1, 1, getString(R.string.dialog_restablecer_datos_preferencias_mensaje), true);
				sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 1, 
						getString(R.string.label_restablecer_preferencias), 1, 1);
			}
			
			// From here each block follows one gate: run when resuming at exactly this stage or
			// while the sequence is still going, record the stage with saveLastCode after it, and
			// update continuar from the result.
			if ((importarDatos && session.getFunctionError().equals("Colores")) || !continuar) {
				result = restablecerColores();
				saveLastCode("Colores");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Familias")) || !continuar) {
				result = restablecerFamilias();
				saveLastCode("Familias");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Marcas")) || !continuar) {
				result = restablecerMarcas();
				saveLastCode("Marcas");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Temporadas")) || !continuar) {
				result = restablecerTemporadas();
				saveLastCode("Temporadas");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Series")) || !continuar) {
				result = syncSeries();
				saveLastCode("Series");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Surtidos")) || !continuar) {
				result = restablecerSurtidos();
				saveLastCode("Surtidos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Almacenes")) || !continuar) {
				result = restoreWarehouses();
				saveLastCode("Almacenes");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Representantes")) || !continuar) {
				result = syncRepresentatives();
				saveLastCode("Representantes");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Formas de pago")) || !continuar) {
				result = restablecerFormasPago();
				saveLastCode("Formas de pago");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Tipos de incidencias")) || !continuar) {
				result = restablecerTiposIncidencias();
				saveLastCode("Tipos de incidencias");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Tarifas")) || !continuar) {
				result = restablecerTarifas();
				saveLastCode("Tarifas");

				// For servers below 37 a Tarifas failure does not stop the run; only cancellation
				// does. Ofertas, Cobros and Rutas below use the same rule.
				if (session.getQlinkVersionCode() >= 37)
					continuar = ((result == 1 && session.isImport()) ? false : true);
				else
					continuar = ((!session.isImport()) ? true : false);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Paises")) || !continuar) {
				// Countries are a stage of their own only from version 72; below that the stage
				// counts as done and restoreCustomers restores countries client by client.
				if (session.getQlinkVersionCode() >= 72) {
					result = restoreCountries();
					saveLastCode("Paises");
				}
				else
					result = 1;
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Clientes")) || !continuar) {
				sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 14,
						getString(R.string.label_restablecer_clientes), 0, 0);
				// Unlike most stages, Clientes is recorded before its method runs, so
				// restoreCustomers already sees it as functionError when it checks for a resume.
				saveLastCode("Clientes");
				result = restoreCustomers();
				
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Articulos")) || !continuar) {
				result = restoreArticles();
				saveLastCode("Articulos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Lotes")) || !continuar) {
				result = restablecerLotes();
				saveLastCode("Lotes");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Existencias Lotes")) || !continuar) {
				// Only servers below 37 use this separate stage; for newer ones lot stock was
				// restored inside restablecerLotes.
				if (session.getQlinkVersionCode() < 37) {
					result = restablecerLotesExistencias();
					saveLastCode("Existencias Lotes");
				}
				else
					result = 1;
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			if ((importarDatos && session.getFunctionError().equals("Ofertas")) || !continuar) {
				result = restablecerOfertas();
				saveLastCode("Ofertas");
				
				if (session.getQlinkVersionCode() >= 37)
					continuar = ((result == 1 && session.isImport()) ? false : true);
				else
					continuar = ((!session.isImport()) ? true : false);
			}

			if ((importarDatos && session.getFunctionError().equals("Cobros")) || !continuar) {
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_cobros_mensaje), true);
				sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 19,
						getString(R.string.label_restablecer_cobros), 0, 0);
				// The Cobros stage restores only the collection types, through
				// restaurarCobrosTiposEntry.
				result = restaurarCobrosTiposEntry();
				saveLastCode("Cobros");
				if (session.getQlinkVersionCode() >= 37)
					continuar = ((result == 1 && session.isImport()) ? false : true);
				else
					continuar = ((!session.isImport()) ? true : false);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Histórico")) || !continuar) {
				result = restablecerHistorialClientes();
				saveLastCode("Histórico");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Rutas")) || !continuar) {
				result = syncVisitRoutes();
				saveLastCode("Rutas");
				if (session.getQlinkVersionCode() >= 37)
					continuar = ((result == 1 && session.isImport()) ? false : true);
				else
					continuar = ((!session.isImport()) ? true : false);
			}

			if ((importarDatos && session.getFunctionError().equals("Documentos")) || !continuar) {
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(1, 0, getString(R.string.dialog_restablecer_datos_documentos_mensaje), true);
				// Document types are restored in the order P, S, A, X, F. On resume the first
				// segment of the saved key picks the starting type, so "A¤7¤15" starts at index 2
				// and skips P and S; a type that does not match or a key that does not parse
				// starts from P.
				char[] TIPOS_ARRAY = {'P', 'S', 'A', 'X', 'F'};
				int inicio = 0;
				try {
					if (importarDatos) {
						String query = session.getFunctionErrorQuery();
						String[] gestion = query.split("¤");
						String gestionDocumento = gestion[0];
						char tipoDocumento = gestionDocumento.charAt(0);
						for (int i = 0; i < TIPOS_ARRAY.length; i++) {
							if (TIPOS_ARRAY[i] == tipoDocumento) {
								inicio = i;
								break;
							}
						}
					} else
						inicio = 0;
				} catch (Exception e) {
					e.printStackTrace();
					inicio = 0;
				}

				// Recorded before the type loop, so while restablecerDocumentos runs functionError
				// is already Documentos and, with clearBeforeSync set, it reads functionErrorQuery
				// for its own starting point.
				saveLastCode("Documentos");

				// The loop stops at the first type that does not return 1, so continuar reflects
				// that result.
				for (int i = inicio; i < TIPOS_ARRAY.length; i++) {
					// The loop stops at the first document type that does not return 1.
					result = restablecerDocumentos(TIPOS_ARRAY[i]);
					if (result != 1) break;
				}
				
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			if ((importarDatos && session.getFunctionError().equals("Cargas")) || !continuar) {
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(1, 0, getString(R.string.dialog_restablecer_datos_documentos_mensaje), true);
				// Loads go C, D, T, with the same resume rule as documents; restoreLoads reads the
				// saved key the same way.
				char[] TIPOS_ARRAY = {'C', 'D', 'T'};
				int inicio = 0;
				try {
					if (importarDatos) {
						String query = session.getFunctionErrorQuery();
						String[] gestion = query.split("¤");
						String gestionDocumento = gestion[0];
						char tipoCarga = gestionDocumento.charAt(0);
						for (int i = 0; i < TIPOS_ARRAY.length; i++) {
							if (TIPOS_ARRAY[i] == tipoCarga) {
								inicio = i;
								break;
							}
						}
					} else
						inicio = 0;
				} catch (Exception e) { e.printStackTrace(); inicio = 0; }

				saveLastCode("Cargas");
				
				// The loop stops at the first load type that does not return 1.
				for (int i = inicio; i < TIPOS_ARRAY.length; i++) {
					result = restoreLoads(TIPOS_ARRAY[i]);
					if (result != 1) break;
				}
				
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Tipos de gastos")) || !continuar) {
				result = restablecerTiposGastos();
				saveLastCode("Tipos de gastos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			if ((importarDatos && session.getFunctionError().equals("Gastos")) || !continuar) {
				result = restablecerGastos();
				saveLastCode("Gastos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			// This stage runs only when isSyncHistoryTopSales() is set; when it is not, continuar
			// is left as it was. Below version 37 it counts as done.
			if ((importarDatos && session.getFunctionError().equals("Estadísticas")) || !continuar) {
				if (session.isSyncHistoryTopSales()) {
					if (session.getQlinkVersionCode() >= 37) {
						result = restoreTopSales();
						saveLastCode("Estadísticas");
					} else
						result = 1;
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}
			}

			// The work-order stages run only from version 47 and when at least one of the two
			// worker codes is nonzero; otherwise all of them are skipped and continuar carries
			// over to the counter stages.
			if (session.getQlinkVersionCode() >= 47 && (session.getWorker1() != 0 || session.getWorker2() != 0)) {
				if ((importarDatos && session.getFunctionError().equals("Centros Coste")) || !continuar) {
					LogReporter.logInfo(TAG, "Restableciendo Centros Coste por cliente...");
					// Unsorted client list; restoreClientOrders runs for each client with its
					// getAutonum() and getClienteQuerylink() values, stopping at the first non-1
					// result.
					List<Client> clientList = database.listClientsSorted(null, null, getApplicationContext());
					updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_centros_coste), true);
					sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 26,
							getString(R.string.label_restablecer_centros_coste), 0, 0);
					int size = clientList.size();
					int i = 0;
					while (i < clientList.size() && session.isImport()) {
						Client record = clientList.get(i);
						result = customerSync.restoreClientOrders(record.getAutonum(),
								record.getClienteQuerylink(), getApplicationContext(), database);

						i++;
						updateNotificationProgress(size, i,
								String.format(getString(R.string.dialog_restablecer_datos_centros_coste), session.getCostCenterDesc()), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 26,
								session.getCostCenterDesc(), size, i);

						if (result != 1) break;
					}
					// No per-client key is saved, so a resume at Centros Coste starts again from
					// the first client.
					saveLastCode("Centros Coste");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Estados")) || !continuar) {
					result = restablecerEstados();
					saveLastCode("Estados");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Prioridades")) || !continuar) {
					result = restorePriorities();
					saveLastCode("Prioridades");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Secciones")) || !continuar) {
					result = syncSections();
					saveLastCode("Secciones");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Tipos Contrato Mant")) || !continuar) {
					result = restablecerTiposContratoMant();
					saveLastCode("Tipos Contrato Mant");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Contratos Mant")) || !continuar) {
					result = restablecerContratoMant();
					saveLastCode("Contratos Mant");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Empleados")) || !continuar) {
					result = restablecerEmpleados();
					saveLastCode("Empleados");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Ordenes Trabajo")) || !continuar) {
					result = restoreOrders();
					saveLastCode("Ordenes Trabajo");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}
				
				// Only restoreReportFormats sets result; the six loadReportTypes calls, for types
				// P, S, A, F, X and W with the session's report ids, are not checked.
				if ((importarDatos && session.getFunctionError().equals("Tipos de informe")) || !continuar) {
					result = customerSync.restoreReportFormats(getApplicationContext());
					customerSync.loadReportTypes('P', session.getReportIdOrder(), 
							getApplicationContext(), database);
					customerSync.loadReportTypes('S', session.getReportIdQuote(), 
							getApplicationContext(), database);
					customerSync.loadReportTypes('A', session.getReportIdDeliveryNote(), 
							getApplicationContext(), database);
					customerSync.loadReportTypes('F', session.getReportIdInvoice(), 
							getApplicationContext(), database);
					customerSync.loadReportTypes('X', session.getReportIdNote(), 
							getApplicationContext(), database);
					customerSync.loadReportTypes('W', session.getReportIdParts(),
							getApplicationContext(), database);
					
					saveLastCode("Tipos de informe");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}
			}
			
			// The two counter stages sit outside the work-order block and run for every server
			// version.
			if ((importarDatos && session.getFunctionError().equals("Contador de movimientos")) || !continuar) {
				result = restablecerContadorServidor();
				saveLastCode("Contador de movimientos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			if ((importarDatos && session.getFunctionError().equals("Contador de documentos")) || !continuar) {
				result = customerSync.restoreContadoresDocumentos(getApplicationContext());
				saveLastCode("Contador de documentos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			// continuar false here means the last stage that ran succeeded with the import still
			// on, so the database is marked loaded and both resume fields are cleared.
			if (!continuar) {
				// Marcar la BBDD local como cargada completamente
				database.markLoaded();
				resultado = 201;
				saveLastCode(null);
				mensaje = "Sin errores";
			} else {
				// A result of 0 means a processing error (202); -1, or any other value, is
				// reported as no response (203). The message names the stage saved in
				// functionError.
				if (result == 0) {
					resultado = 202;
					mensaje = String.format(getString(R.string.format_estado_restablecer_fail_funcion), session.getFunctionError());
				} else {
					resultado = 203;
					mensaje = String.format(getString(R.string.format_estado_restablecer_fail_noresponde_funcion), session.getFunctionError());
				}
			}
			
			LogReporter.logInfo(TAG, "RESULTADO: " + result);
			
			break;
		case 1002:
			resultado = 203;
			mensaje = getString(R.string.estado_restablecer_fail_conexion);
			break;
		case 1004:
			resultado = 203;
			mensaje = getString(R.string.estado_restablecer_fail_sinconexion);
			break;
		case 10021:
			resultado = 203;
			mensaje = getString(R.string.estado_restablecer_fail_conexion_parametros);
			break;
		}
		// Runs for every connect() outcome, including those that never reached the stages.
		finishRestore();
	}

	/**
	 * Finishes the run according to isImport(). Still set means the run ended by itself, with
	 * success or failure, and the notification becomes a dismissible result. Cleared means the
	 * user cancelled: RestoreFunctions is told to stop, endTransaction is attempted and the
	 * notification is removed. Both paths then close the database, unlock sync and broadcast
	 * resultado and mensaje.
	 */
	private void finishRestore() {
		LogReporter.logInfo(TAG, "onPostExecute");
		// Notificar estado de la actualizacion
		if (session.isImport()) {
			if (resultado == 201) {
				notificationBuilder.setContentText(getString(R.string.estado_restablecer_ok))
				// Quitar barra de progreso
				.setProgress(0, 0, false);
				// Success marks the data as restored, clears the stored catalogue filters and
				// document list filters, and re-enables sync.
				session.setRestored(true);
				// Limpiar state de los catalogos
				session.setCatalogFamily(null);
				session.setCatalogBrand(null);
				session.setCatalogSeason(null);
				session.setCatalogStockOnly(false);
				// Limpiar state de los documentos
				session.setDocumentsType('*');
				session.setDocumentsStatus(null);
				session.setDocumentsSeries(null);
				session.setDocumentsDate(0L);
				session.setDocumentsSearch(null);
				session.setDocumentsClient(0);
				
				LogReporter.writeLogEntry(getApplicationContext(), TAG, "INFO", "Restablecer datos: Completado");
				// Habilitar el enganche
				SyncManager.enableSync(getApplicationContext());
			} else {
				notificationBuilder.setContentText(getString(R.string.estado_restablecer_fail))
				// Quitar barra de progreso
				.setProgress(0, 0, false);
				if (resultado != 2003)
					session.setRestored(false);
				
				LogReporter.writeLogEntry(getApplicationContext(), TAG, "ERROR", "Restablecer datos: Error cargando datos del server");
			}
			// The final notification opens ActMain and disappears when tapped.
			Intent notificationIntent = new Intent(this, ActMain.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setOngoing(false);
			// Notificar el estado final
			notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
		}
		else {
			// Fuerzo la cancelación
			customerSync.setCancelled(true);
			// Cerrar transaccion
			try {
				// Wrapped in try so that an exception from endTransaction does not stop the
				// cancellation cleanup.
				database.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
			resultado = 205;
			notificationBuilder.setContentText(getString(R.string.estado_restablecer_fail_cancelado))
			// Quitar barra de progreso
			.setProgress(0, 0, false);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setOngoing(false);
			// On cancellation the notification is removed rather than updated, so the builder
			// changes above are never shown.
			notificationManager.cancel(NOTIFICATION_ID);
			session.setRestored(false);
			mensaje = getString(R.string.estado_restablecer_fail_cancelado);
			
			LogReporter.writeLogEntry(getApplicationContext(), TAG, "WARNING", "Restablecer datos: Cancelado por el usuario");
		}
		
		// From here on both paths do the same thing.
		session.resetPreferences();
		// Cerrar BBDD
		database.close();
		//-02-> Desbloquear sincronizacion
		AppFlags.syncPending = false;
		SyncFunctions.unlockSync("ServRestablecerDatos");

		try { LogReporter.uploadLogFile(getApplicationContext(), false); } catch (Exception e) { e.printStackTrace(); }

		//-03-> Difundir el resultado
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("es.brasalor.mobile.service.restablecer.resultado");
        // Receivers get "tratar_datos_resultado" with the code and "tratar_datos_mensaje" with the
        // message on the resultado action.
        broadcastIntent.putExtra("tratar_datos_resultado", resultado);
        broadcastIntent.putExtra("tratar_datos_mensaje", mensaje);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}




    /**
     * Downloads warehouses with their inventory and load values and inserts each stamped with the
     * current time, saving the code as the record key. On resume at Almacenes the table is deleted
     * first.
     */
    private int restoreWarehouses() {

        // Estados: 1 completado, 0 error, -1 sin respuesta del servidor
        int estado = 0;
        int conta = 1;

        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Almacenes...");

        List<RequestParam> parameter = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_ALMACENES));
        String method;

        if (session.getQlinkVersionCode() >= 37) {
            parameter = ServerConnector.buildRequestParams(getApplicationContext());
            method = "POST";
        } else {
            parameter.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            method = "GET";
        }

        do {

            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_almacenes_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 8, getString(R.string.label_restablecer_almacenes), 0, 0);
            if (conta > 1) waitBeforeRetry();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, parameter, 10000,
                    30000, getApplicationContext());

            if (jsonObject != null) {

                try {

                    JsonArray jsonArrayAlmacenes = jsonObject.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                    if (clearBeforeSync && session.getFunctionError().equals("Almacenes")) {
                        database.deleteWarehouses();
                    }

                    ///////////////// Actualizar almacenes /////////////////

                    for (int i = 0; i < jsonArrayAlmacenes.size() && session.isImport(); i++) {

                        updateNotificationProgress(jsonArrayAlmacenes.size(), i + 1, getString(R.string.dialog_restablecer_datos_almacenes_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 8, getString(R.string.label_restablecer_almacenes), jsonArrayAlmacenes.size(), i + 1);

                        JsonObject jsonObjectAlmacen = jsonArrayAlmacenes.get(i).getAsJsonObject();

                        int codAlmacen = jsonObjectAlmacen.get("CODIGO").getAsInt();
                        // VALORINVENTARIO and VALORCARGA default to 0 when absent or null,
                        // DESCRIPCION to an empty string only when JSON null, and CODIGO is
                        // required.
                        double valorInventario = jsonObjectAlmacen.get("VALORINVENTARIO") == null || jsonObjectAlmacen.get("VALORINVENTARIO").isJsonNull() ? 0 : jsonObjectAlmacen.get("VALORINVENTARIO").getAsDouble();
                        double valorCarga = jsonObjectAlmacen.get("VALORCARGA") == null || jsonObjectAlmacen.get("VALORCARGA").isJsonNull() ? 0 : jsonObjectAlmacen.get("VALORCARGA").getAsDouble();
                        String descripcion = jsonObjectAlmacen.get("DESCRIPCION").isJsonNull() ?
                                "" : jsonObjectAlmacen.get("DESCRIPCION").getAsString();

                        Warehouse warehouse = new Warehouse(codAlmacen, descripcion, valorInventario,
                                valorCarga, Calendar.getInstance().getTimeInMillis());

                        database.insertWarehouse(warehouse);

                        session.setFunctionErrorQuery(Integer.toString(codAlmacen));
                        session.resetPreferences();
                    }

                    estado = 1;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (conta == 3) {
                        LogReporter.logException(getApplicationContext(), ex, "restablecerAlmacenes - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(ex);
                    }
                    estado = 0;
                }

            } else {
                estado = -1;
            }

            conta++;

        } while (estado != 1 && conta <= 3 && session.isImport());

        return estado;
    }

    /**
     * Restablece los artículos por páginas, continuando desde el último artículo importado
     * hasta que el servidor no devuelve más artículos.
     *
     * @return estados
     *  0 error
     *  1 completado
     *  -1 sin respuesta del servidor
     */
    private int restoreArticles() {

        // The log line is written before any resume check, so it appears on every call.
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Artículos...");
        Context context = getApplicationContext();
        int inicial;

        // A resume at Articulos continues from the AUTONUM saved in functionErrorQuery; a key that
        // does not parse restarts from 0.
        if (clearBeforeSync && session.getFunctionError().equals("Articulos")) {
            try {
                inicial = Integer.parseInt(session.getFunctionErrorQuery());
            } catch (Exception e) {
                e.printStackTrace();
                inicial = 0;
            }
        } else {
            // A fresh article load first clears all cached files through FileTools.clearAllCaches.
            FileTools.clearAllCaches(context);
            inicial = 0;
        }

        boolean primeraPeticion = true;
        boolean hayMasArticulos = true;
        int estado = 0;
        int totalRegistros = 0;
        int contaRegistros = 0;

        // Outer loop: one request per page, each starting from INICIAL, until an empty page, three
        // failed attempts on one page, or cancellation.
        while (true) {

            // The parameters are rebuilt for each page with the latest INICIAL.
            List<RequestParam> parameter = new ArrayList<>();
            String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                    getString(R.string.RUTA_QLINK_RESTABLECER_ARTICULOS));
            String method;

            if (session.getQlinkVersionCode() >= 37) {
                parameter = ServerConnector.buildRequestParams(getApplicationContext());
                method = "POST";
            } else {
                parameter.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
                method = "GET";
            }

            // param is kept so the row loop can move INICIAL forward in place.
            RequestParam param = new RequestParam("INICIAL", inicial);
            parameter.add(param);

            if (primeraPeticion) {
                sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 15, getString(R.string.label_restablecer_articulos), 0, 0);
            }

            // Attempts restart at 1 for each page.
            int contaConexion = 1;
            do {
                updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_articulos_mensaje), true);

                if (contaConexion > 1) waitBeforeRetry();

                JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, parameter, 10000,
                        30000, getApplicationContext());

                if (jsonObject != null) {

                    try {

                        JsonArray jsonArrayArticulos = jsonObject.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                        // Una página vacía indica que no quedan artículos
                        if(jsonArrayArticulos.size() == 0) {
                            hayMasArticulos = false;
                            estado = 1;
                        }

                        for (int i = 0; i < jsonArrayArticulos.size() && session.isImport(); i++) {

                            JsonObject jsonObjectArticulo = jsonArrayArticulos.get(i).getAsJsonObject();

                            // The total for progress comes from TOTALREGISTROS of the first row
                            // processed in this call, not of each page.
                            if(contaRegistros == 0) {
                                totalRegistros = jsonObjectArticulo.get("TOTALREGISTROS").getAsInt();
                            }

                            // inicial follows the AUTONUM of the row being processed; a null
                            // AUTONUM gives 0.
                            inicial = jsonObjectArticulo.get("AUTONUM").isJsonNull() ? 0 : jsonObjectArticulo.get("AUTONUM").getAsInt();

                            // syncArticle does the per-article work; any result other than 1 ends
                            // the page and the attempt is retried.
                            estado = SyncFunctions.getInstance().syncArticle(jsonObjectArticulo, context, database, true);

                            if(estado != 1){
                                break;
                            }

                            contaRegistros++;
                            updateNotificationProgress(totalRegistros, contaRegistros, getString(R.string.dialog_restablecer_datos_articulos_mensaje), false);
                            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 15, getString(R.string.label_restablecer_articulos), totalRegistros, contaRegistros);

                            // Moving the in-list parameter means a retry after a failure asks for
                            // the page after the last article synced. For example, if a page holds
                            // AUTONUM 101 to 150 and syncArticle fails on 120, INICIAL stays at
                            // 119 and the retry starts from there.
                            param.setValue(inicial);
                            session.setFunctionErrorQuery(Integer.toString(inicial));
                            session.resetPreferences();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (contaConexion == 3) {
                            LogReporter.logException(context, ex, "restablecerArticulos - codEmpresa: " + session.getErpCompanyCode() + ", articuloQLink: " + inicial);
                            LogReporter.recordCrashlyticsException(ex);
                        }
                        estado = 0;
                    }

                } else {
                    estado = -1;
                }

                contaConexion++;
            } while (estado != 1 && contaConexion <= 3 && session.isImport());

            // Three failed attempts on a page end the whole load with the last status.
            if (estado != 1 && contaConexion > 3) {
                hayMasArticulos = false;
            }

            // A page processed without failure leaves hayMasArticulos true, so the next page is
            // requested.
            if (!hayMasArticulos || !session.isImport()) {
                return estado;
            }

            primeraPeticion = false;
        }
    }

    /**
     * Downloads top-selling article statistics and saves a TopSellingArticle for each row whose
     * article maps through countCategoriesOf to a nonzero value that, with the COLOR, passes
     * existsRecord. A save failure is logged and skipped. restoreAll runs it only when top sales
     * history is enabled and the server is at least version 37.
     */
    private int restoreTopSales() {

        int estado = 0;
        int conta = 1;

        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Top Ventas...");

        List<RequestParam> parameter = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_ARTICULOS_TOPVENTAS));
        String method;

        if (session.getQlinkVersionCode() >= 37) {
            parameter = ServerConnector.buildRequestParams(getApplicationContext());
            method = "POST";
        } else {
            parameter.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            method = "GET";
        }

        do {

            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_estadisticas_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 25, getString(R.string.label_restablecer_estadisticas), 0, 0);
            if (conta > 1) waitBeforeRetry();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, parameter, 10000,
                    30000, getApplicationContext());

            if (jsonObject != null) {

                try {

                    JsonArray jsonArrayTopVentas = jsonObject.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                    // On resume at Estadísticas all stored sales statistics are deleted first.
                    if (clearBeforeSync && session.getFunctionError().equals("Estadísticas")) {
                        database.deleteAllSales();
                    }

                    ///////////////// Actualizar top ventas /////////////////

                    for (int i = 0; i < jsonArrayTopVentas.size() && session.isImport(); i++) {

                        updateNotificationProgress(jsonArrayTopVentas.size(), i + 1, getString(R.string.dialog_restablecer_datos_estadisticas_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 25, getString(R.string.label_restablecer_estadisticas), jsonArrayTopVentas.size(), i + 1);

                        JsonObject jsonObjectTopVentas = jsonArrayTopVentas.get(i).getAsJsonObject();

                        int articulo = jsonObjectTopVentas.get("ARTICULO") == null || jsonObjectTopVentas.get("ARTICULO").isJsonNull() ? 0 : jsonObjectTopVentas.get("ARTICULO").getAsInt();
                        String color = jsonObjectTopVentas.get("COLOR") == null || jsonObjectTopVentas.get("COLOR").isJsonNull() ? "" : jsonObjectTopVentas.get("COLOR").getAsString();
                        String talla = jsonObjectTopVentas.get("CODIGO") == null || jsonObjectTopVentas.get("CODIGO").isJsonNull() ? "" : jsonObjectTopVentas.get("CODIGO").getAsString();
                        String nombreArticulo = jsonObjectTopVentas.get("DESCRIPCION") == null || jsonObjectTopVentas.get("DESCRIPCION").isJsonNull() ? "" : jsonObjectTopVentas.get("DESCRIPCION").getAsString();
                        String temporada = jsonObjectTopVentas.get("TEMPORADA") == null || jsonObjectTopVentas.get("TEMPORADA").isJsonNull() ? "": jsonObjectTopVentas.get("TEMPORADA").getAsString();
                        // All fields are optional; SINCRONIZADO counts as true only for 1, and
                        // FECHA_MODIFICACION is read as a long, 0 when absent.
                        float unidadesVendidas = jsonObjectTopVentas.get("CANTIDAD") == null || jsonObjectTopVentas.get("CANTIDAD").isJsonNull() ? 0f : jsonObjectTopVentas.get("CANTIDAD").getAsFloat();
                        double importeVendido = jsonObjectTopVentas.get("IMPORTE") == null || jsonObjectTopVentas.get("IMPORTE").isJsonNull() ? 0 : jsonObjectTopVentas.get("IMPORTE").getAsDouble();
                        boolean subido = jsonObjectTopVentas.get("SINCRONIZADO") != null && !jsonObjectTopVentas.get("SINCRONIZADO").isJsonNull() && jsonObjectTopVentas.get("SINCRONIZADO").getAsInt() == 1;
                        long modificado = jsonObjectTopVentas.get("FECHA_MODIFICACION") == null || jsonObjectTopVentas.get("FECHA_MODIFICACION").isJsonNull() ? 0 : jsonObjectTopVentas.get("FECHA_MODIFICACION").getAsLong();

                        int rel = database.countCategoriesOf(articulo);

                        if (rel != 0 && database.existsRecord(rel, color)) {
                            TopSellingArticle configReport = new TopSellingArticle(rel, color, talla,
                                    nombreArticulo, temporada, unidadesVendidas, importeVendido, subido,
                                    modificado);

                            try {
                                database.saveReport(configReport);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogReporter.logException(getApplicationContext(), e, "restablecerArticulosTopVentas - articulo: " + articulo + ", color :  " + color);
                                LogReporter.recordCrashlyticsException(e);
                            }
                        }

                        // The server article code is saved as the record key for every row, stored
                        // or not.
                        session.setFunctionErrorQuery(Integer.toString(articulo));
                        session.resetPreferences();
                    }

                    estado = 1;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (conta == 3){
                        LogReporter.logException(getApplicationContext(), ex, "restablecerArticulosTopVentas");
                        LogReporter.recordCrashlyticsException(ex);
                    }
                    estado = 0;
                }

            } else {
                estado = -1;
            }

            conta++;

        } while (estado != 1 && conta <= 3 && session.isImport());

        return estado;
    }

    /**
     * Restores the loads of one type: C, D or T, with any other character using generic labels. It
     * first downloads the list of load references for the last getDataControlSales() days, sending
     * the saved exercise and number when resuming and 0 and 0 otherwise. It then imports each
     * reference with RestoreFunctions.importLoad and stops at the first failure, so the outer loop
     * retries with a fresh list.
     */
    private int restoreLoads(char docType) {

        int estado = 0;
        int conta = 1;
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Cargas...");
        Context context = getApplicationContext();
        String mensajeDoc;
        String tituloNoti;
        // cociente divides the step sent in the stage broadcast: 1 for C, 2 for D, 3 for T and 5
        // otherwise.
        int cociente = 5;

        int ejercicio = 0;
        int numero = 0;

        if (clearBeforeSync && session.getFunctionError().equals("Cargas")) {

            try {
                // Formato guardado: tipo¤ejercicio¤numero
                String consultaArticulos[] = session.getFunctionErrorQuery().split("\u00a4");

                // The saved values are used only when the type in the key matches docType, so a
                // key saved during D does not affect C or T.
                if(consultaArticulos[0].charAt(0) == docType) {
                    ejercicio = Integer.parseInt(consultaArticulos[1]);
                    numero = Integer.parseInt(consultaArticulos[2]);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        switch (docType) {
            case 'C':
                mensajeDoc = getString(R.string.dialog_restablecer_datos_cargas_mensaje_cargas);
                tituloNoti = getString(R.string.info_restableciendo_cargas_cargas);
                cociente = 1;
                break;
            case 'D':
                mensajeDoc = getString(R.string.dialog_restablecer_datos_cargas_mensaje_descargas);
                tituloNoti = getString(R.string.info_restableciendo_cargas_descargas);
                cociente = 2;
                break;
            case 'T':
                mensajeDoc = getString(R.string.dialog_restablecer_datos_cargas_mensaje_traspasos);
                tituloNoti = getString(R.string.info_restableciendo_cargas_traspasos);
                cociente = 3;
                break;
            default:
                mensajeDoc = getString(R.string.dialog_restablecer_datos_cargas_mensaje);
                tituloNoti = getString(R.string.info_restableciendo_cargas_cargas);
                break;
        }

        List<RequestParam> parameter = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_CARGAS_LISTA));
        String method;

        if (session.getQlinkVersionCode() >= 37) {
            parameter = ServerConnector.buildRequestParams(getApplicationContext());
            method = "POST";
        } else {
            parameter.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            // CANAL with the device channel is sent only in the GET form for old servers.
            parameter.add(new RequestParam("CANAL", session.getDeviceChannel()));
            method = "GET";
        }

        // DIAS, TIPO, EJERCICIO and NUMERO are added after the version split, so both request
        // styles carry them.
        parameter.add(new RequestParam("DIAS", session.getDataControlSales()));
        parameter.add(new RequestParam("TIPO", docType));
        parameter.add(new RequestParam("EJERCICIO", ejercicio));
        parameter.add(new RequestParam("NUMERO", numero));

        do {

            updateNotificationProgress(0, 0, mensajeDoc, true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 23, tituloNoti, 1, 0);
            if (conta > 1) waitBeforeRetry();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, parameter, 10000,
                    30000, getApplicationContext());

            if (jsonObject != null) {

                try {

                    JsonArray jsonArrayCargas = jsonObject.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                    // The references are collected first and imported in a second loop; both loops
                    // check isImport(), so a cancellation stops either one.
                    int contador = 0;
                    List<DocumentRef> list = new ArrayList<>();

                    for (int i = 0; i < jsonArrayCargas.size() && session.isImport(); i++) {

                        JsonObject jsonObjectCargas = jsonArrayCargas.get(i).getAsJsonObject();
                        int ejercicioCarga = jsonObjectCargas.get("EJERCICIO").getAsInt();
                        char tipoCarga = jsonObjectCargas.get("TIPO").getAsString().charAt(0);
                        int numeroCarga = jsonObjectCargas.get("NUMERO").getAsInt();

                        list.add(contador, new DocumentRef(ejercicioCarga, tipoCarga, numeroCarga));
                        contador++;
                    }

                    // Preset to 1 so that an empty list succeeds; each import overwrites it.
                    estado = 1;

                    ///////////////// Importar cargas, traspasos y descargas /////////////////
                    for (int i = 0; i < list.size() && session.isImport(); i++) {

                        updateNotificationProgress(list.size(), i + 1, mensajeDoc, false);
                        // The step shrinks by cociente: for T with 9 loads, the ninth sends step 9
                        // / 3 = 3, a stage percentage of 3 * 100 / 9 = 33.
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 23, tituloNoti, list.size(), (i + 1) / cociente);

                        DocumentRef docRef = list.get(i);
                        estado = customerSync.importLoad(docRef.getExercise(), session.getDeviceChannel(), docRef.getType(), docRef.getNumber(), context, database);

                        if (estado != 1) {
                            break;
                        }

                        // The record key is type¤exercise¤number, for example "T¤7¤15", saved only
                        // after the load imported.
                        session.setFunctionErrorQuery(docRef.getType()+ "\u00a4"+
                                docRef.getExercise()+ "\u00a4"+ docRef.getNumber());
                        session.resetPreferences();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (conta == 3) {
                        LogReporter.logException(getApplicationContext(), ex, "restablecerCargas - tipoDoc: " + docType);
                        LogReporter.recordCrashlyticsException(ex);
                    }
                    estado = 0;
                }

            } else {
                estado = -1;
            }

            conta++;

        } while (estado != 1 && conta <= 3 && session.isImport());

        return estado;
    }

    

    /**
     * Restores clients page by page from INICIAL for the session's two representatives, with
     * VERTODOS 1 when the representative may see all clients. For each current client it restores
     * any missing representative, route, currency, payment method, VAT type and, below version 72,
     * country, then inserts or updates the client and restores its addresses, contacts and
     * incidents, all in one transaction. Clients flagged in DESFASADO are skipped.
     */
    private int restoreCustomers() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Clientes...");
        String method = "";
        int returnValue = 0;
        int trys = 0;
        int inicial = 0;
        int registro = 0;
        int contador = 0;
        int totalRegs = 0;
        Context context = this.getApplicationContext();
        // A resume at Clientes continues from the AUTONUM saved in functionErrorQuery; a key that
        // does not parse restarts from 0.
        if (clearBeforeSync && session.getFunctionError().equals("Clientes")) {
            try {
                inicial = Integer.parseInt(session.getFunctionErrorQuery());
            } catch (Exception e) {
                e.printStackTrace();
                inicial = 0;
            }
        }
        // control ends the page loop on an empty page or after a page ended in failure.
        boolean control = true;
        do {
            JsonObject jobj;
            JsonArray valores;
            List<RequestParam> params = new ArrayList<RequestParam>();
            
            String url = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_CLIENTES));
            if (session.getQlinkVersionCode() >= 37) {
                params = ServerConnector.buildRequestParams(this.getApplicationContext());
                method = "POST"; 
            } else {
                params.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
                method = "GET";
            }
            // The representative and VERTODOS parameters are appended for both request styles,
            // followed by INICIAL.
            params.add(new RequestParam("REPRESENTANTE1", session.getRepresentative1()));
            params.add(new RequestParam("REPRESENTANTE2", session.getRepresentative2()));
            params.add(new RequestParam("VERTODOS", (session.isRepAllClients()) ? 1 : 0));
            RequestParam param = new RequestParam("INICIAL", inicial);
            params.add(param);
            
            // Attempts restart at 1 for each page.
            trys = 1;
            do {
                updateNotificationProgress(0, 0, this.getString(R.string.dialog_restablecer_datos_clientes_mensaje), true);
                if (trys > 1) {
                    waitBeforeRetry();
                }
                jobj = this.httpClient.sendRequestWithParams(url, method, params, 
                        10000, 30000, this.getApplicationContext());
                if(jobj != null){
                    try {
                        valores = jobj.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");
                        // An empty page both ends paging and counts as success.
                        if(valores.size() == 0){
                            control = false;
                        }
                        if(valores.size() == 0){
                            returnValue = 1;
                        }
                        // The row variables are declared once per response and reassigned for each
                        // client.
                        String codigoProvincia = "";
                        String codigoPais = null;
                        String bloqueoTexto = null;
                        String nombre = "";
                        String marca = "";
                        String nif = "";
                        String direccion = "";
                        String anexoDireccion = "";
                        String codigoPostal = "";
                        String poblacion = "";
                        String provincia = "";
                        String pais = null;
                        String prefijo = "";
                        String telefono1 = "";
                        String telefono2 = "";
                        String fax = "";
                        String contacto = "";
                        String eMail = "";
                        String moneda = null;
                        String ruta = null;
                        String tipoIva = null;
                        String fechaUltVisita = null;
                        String fechaUltVisita2 = null;
                        String cliNombreBanco = null;
                        String cliCuentaBanco = null;
                        String cliSwiftBanco = null;
                        String driveFolderId = null;
                        boolean bloqueado = false;
                        char desfasado = ' ';
                        int codigo = 0;
                        int formaPago = 1;
                        int tarifa = 0;
                        int representante = 0;
                        int representante2 = 0;
                        int domicilio = 0;
                        int diasIntervalo = 0;
                        int diasIntervalo2 = 0;
                        int diaVisita = 0;
                        int diaVisita2 = 0;
                        int ordenVisita = 0;
                        int ordenVisita2 = 0;
                        int valorarPrecios = 0;
                        int tipoFormatoDocDetLin = 0;
                        char tipoDocCli = '*';
                        float descuento = 0;
                        float descuento2 = 0;
                        float dtoLinea = 0;
                        double credito = 0;
                        double disponible = 0;
                        double latitud = 0;
                        double longitud = 0;
                        JsonElement numberElement = null;
                        for (int i = 0; i < valores.size() && this.session.isImport(); i++) {
                            JsonObject objeto = valores.get(i).getAsJsonObject();
                            // Parseo de variables
                            codigo = objeto.get("CODIGO").isJsonNull()?0:objeto.get("CODIGO").getAsInt();
                            // DESFASADO is read without a null check; its first character decides
                            // below whether the client is skipped.
                            desfasado = objeto.get("DESFASADO").getAsString().charAt(0);
                            numberElement = objeto.get("BLOQUEADO");
                            bloqueado = numberElement == null || objeto.get("BLOQUEADO").isJsonNull() ? false : 
                                objeto.get("BLOQUEADO").getAsInt() == 1;
                            numberElement = objeto.get("BLOQUEADO_TEXTO");
                            bloqueoTexto = numberElement == null || objeto.get("BLOQUEADO_TEXTO").isJsonNull() ? null : 
                                objeto.get("BLOQUEADO_TEXTO").getAsString();
                            nombre = objeto.get("NOMBRE").isJsonNull() ? "" : objeto.get("NOMBRE").getAsString();
                            marca = objeto.get("MARCA").isJsonNull() ? "" : objeto.get("MARCA").getAsString();
                            nif = objeto.get("NIF").isJsonNull() ? "" : objeto.get("NIF").getAsString();
                            direccion = objeto.get("DIRECCION").isJsonNull() ? "" : objeto.get("DIRECCION").getAsString();
                            anexoDireccion = objeto.get("ANEXO_DIRECCION").isJsonNull() ? "" : objeto.get("ANEXO_DIRECCION").getAsString();
                            codigoPais = objeto.get("CODIGO_PAIS").isJsonNull() ? null : objeto.get("CODIGO_PAIS").getAsString();
                            codigoPostal = objeto.get("CODIGO_POSTAL").isJsonNull() ? "" : objeto.get("CODIGO_POSTAL").getAsString();
                            codigoProvincia = objeto.get("CODIGO_PROVINCIA").isJsonNull() ? "" : objeto.get("CODIGO_PROVINCIA").getAsString();
                            poblacion = objeto.get("POBLACION").isJsonNull() ? "" : objeto.get("POBLACION").getAsString();
                            provincia = objeto.get("PROVINCIA").isJsonNull() ? "" : objeto.get("PROVINCIA").getAsString();
                            pais = objeto.get("PAIS").isJsonNull() ? null : objeto.get("PAIS").getAsString();
                            prefijo = objeto.get("PREFIJO").isJsonNull() ? "" : objeto.get("PREFIJO").getAsString();
                            telefono1 = objeto.get("TELEFONO1").isJsonNull() ? "" : objeto.get("TELEFONO1").getAsString();
                            telefono2 = objeto.get("TELEFONO2").isJsonNull() ? "" : objeto.get("TELEFONO2").getAsString();
                            fax = objeto.get("FAX").isJsonNull() ? "" : objeto.get("FAX").getAsString();
                            contacto = objeto.get("CONTACTO").isJsonNull() ? "" : objeto.get("CONTACTO").getAsString();
                            eMail = objeto.get("E_MAIL").isJsonNull() ? "" : objeto.get("E_MAIL").getAsString();
                            domicilio = objeto.get("DOMICILIO").isJsonNull() ? 0 : objeto.get("DOMICILIO").getAsInt();
                            moneda = objeto.get("MONEDA").isJsonNull() ? null : objeto.get("MONEDA").getAsString();
                            tarifa = objeto.get("TARIFA").isJsonNull() ? 0 : objeto.get("TARIFA").getAsInt();
                            ruta = objeto.get("RUTA").isJsonNull() ? null : objeto.get("RUTA").getAsString();
                            // A null FORMAPAGO defaults to 1; 0 is the value that skips the
                            // payment-method check below.
                            formaPago = objeto.get("FORMAPAGO").isJsonNull() ? 1 : objeto.get("FORMAPAGO").getAsInt();
                            tipoIva = objeto.get("TIPOIVA").isJsonNull() ? null : objeto.get("TIPOIVA").getAsString();
                            descuento = objeto.get("DESCUENTO1").isJsonNull() ? 0 : objeto.get("DESCUENTO1").getAsFloat();
                            descuento2 = objeto.get("DESCUENTO2").isJsonNull() ? 0 : objeto.get("DESCUENTO2").getAsFloat();
                            dtoLinea = objeto.get("DTO_LINEA").isJsonNull() ? 0 : objeto.get("DTO_LINEA").getAsFloat();
                            numberElement = objeto.get("FECHA_ULT_VISITA");
                            fechaUltVisita = numberElement == null || objeto.get("FECHA_ULT_VISITA").isJsonNull() ? null : 
                                objeto.get("FECHA_ULT_VISITA").getAsString();
                            numberElement = objeto.get("FECHA_ULT_VISITA_2");
                            fechaUltVisita2 = numberElement == null || objeto.get("FECHA_ULT_VISITA_2").isJsonNull() ?
                                    null : objeto.get("FECHA_ULT_VISITA_2").getAsString();
                            numberElement = objeto.get("DIAS_INTERVALO");
                            diasIntervalo = numberElement == null || objeto.get("DIAS_INTERVALO").isJsonNull() ? 
                                    0 : objeto.get("DIAS_INTERVALO").getAsInt();
                            numberElement = objeto.get("DIAS_INTERVALO_2");
                            diasIntervalo2 = numberElement == null || objeto.get("DIAS_INTERVALO_2").isJsonNull() ?
                                    0 : objeto.get("DIAS_INTERVALO_2").getAsInt();
                            numberElement = objeto.get("DIA_VISITA");
                            diaVisita = numberElement == null || objeto.get("DIA_VISITA").isJsonNull() ? 0 : 
                                objeto.get("DIA_VISITA").getAsInt();
                            numberElement = objeto.get("DIA_VISITA_2");
                            diaVisita2 = numberElement == null || objeto.get("DIA_VISITA_2").isJsonNull() ? 0 :
                                    objeto.get("DIA_VISITA_2").getAsInt();
                            numberElement = objeto.get("ORDEN_VISITA");
                            ordenVisita = numberElement == null || objeto.get("ORDEN_VISITA").isJsonNull() ? 0 : 
                                objeto.get("ORDEN_VISITA").getAsInt();
                            numberElement = objeto.get("ORDEN_VISITA_2");
                            ordenVisita2 = numberElement == null || objeto.get("ORDEN_VISITA_2").isJsonNull() ? 0 :
                                    objeto.get("ORDEN_VISITA_2").getAsInt();
                            credito = objeto.get("CREDITO").isJsonNull() ? 0 : objeto.get("CREDITO").getAsDouble();
                            disponible = objeto.get("DISPONIBLE").isJsonNull() ? 0 : objeto.get("DISPONIBLE").getAsDouble();
                            latitud = objeto.get("LATITUD").isJsonNull() ? 0 : objeto.get("LATITUD").getAsDouble();
                            longitud = objeto.get("LONGITUD").isJsonNull() ? 0 : objeto.get("LONGITUD").getAsDouble();
                            // El AUTONUM del último cliente leído es el INICIAL de la siguiente petición
                            inicial = objeto.get("AUTONUM").isJsonNull()?0:objeto.get("AUTONUM").getAsInt();
                            representante = objeto.get("REPRESENTANTE").isJsonNull() ? 0 : objeto.get("REPRESENTANTE").getAsInt();
                            representante2 = objeto.get("REPRESENTANTE2").isJsonNull() ? 0 : objeto.get("REPRESENTANTE2").getAsInt();
                            // Defaults to 2 when the field is absent. Unlike the neighbouring
                            // fields, it has no isJsonNull() check.
                            valorarPrecios = objeto.get("VALORAR_PRECIOS") == null ? 2 : 
                                objeto.get("VALORAR_PRECIOS").getAsInt();
                            tipoFormatoDocDetLin = objeto.get("FORMATO_DOC_DETLIN") == null ? 0 :
                                    objeto.get("FORMATO_DOC_DETLIN").getAsInt();
                            tipoDocCli = objeto.get("TIPO_DOCUMENTO") == null || objeto.get("TIPO_DOCUMENTO").isJsonNull()
                                ? '*' : objeto.get("TIPO_DOCUMENTO").getAsString().charAt(0);
                            cliNombreBanco = objeto.get("BANCO_NOMBRE").isJsonNull() ? null : 
                                objeto.get("BANCO_NOMBRE").getAsString();
                            cliCuentaBanco = objeto.get("BANCO_IBAN").isJsonNull() ? null : 
                                objeto.get("BANCO_IBAN").getAsString();
                            cliSwiftBanco = objeto.get("BANCO_SWIFT").isJsonNull() ? null : 
                                objeto.get("BANCO_SWIFT").getAsString();
                            numberElement = objeto.get("DRIVE_FOLDER_ID");
                            driveFolderId = numberElement == null || objeto.get("DRIVE_FOLDER_ID").isJsonNull() ? null : 
                                    objeto.get("DRIVE_FOLDER_ID").getAsString();
                            
                            // A client without TIPOIVA gets the code of the first entry from
                            // listAll2(); an empty list throws and fails the attempt.
                            if (tipoIva == null) {
                                List<TaxRate> exentos = this.database.listAll2();
                                tipoIva = exentos.get(0).getCode();
                            }
                            
                            // The total for progress is read from TOTALREGISTROS of the first
                            // client counted in this call.
                            if (contador == 0) {
                                totalRegs = objeto.get("TOTALREGISTROS").getAsInt();
                            }

                            // T, t, S or s marks the client to be skipped, which still sets
                            // returnValue to 1.
                            boolean isDesfasado = desfasado == 'T' || desfasado == 't' ||
                                    desfasado == 'S' || desfasado == 's';
                            Calendar documentDate = DateUtils.parseDateTime(fechaUltVisita, false);
                            Calendar documentDate2 = DateUtils.parseDateTime(fechaUltVisita2, false);
                            Calendar now = Calendar.getInstance();
                            // Missing or unparseable visit dates give 0.
                            long dateValue = documentDate != null ? documentDate.getTimeInMillis() : 0;
                            long dateValue2 = documentDate2 != null ? documentDate2.getTimeInMillis() : 0;
                            long nowMillisec = now.getTimeInMillis();
                            if (!isDesfasado) {
                                LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Cliente " + inicial + ".");
                                
                                try {
                                    // One transaction per client. The dependency restores run in
                                    // order, each only when the previous returned 1: the
                                    // representative unless it is 0 or existsInQueue finds it,
                                    // then route, currency, payment method and VAT type when
                                    // present and not found locally, then the country for servers
                                    // below 72.
                                    this.database.beginTransaction();
                                    
                                    // Sincronización del representante del cliente
                                    if(representante == 0 || this.database.existsInQueue(representante))
                                        returnValue = 1;
                                    else
                                        returnValue = this.customerSync.restoreSalesRep(representante, context, database);
                                    
                                    // Sincronización de la ruta del cliente
                                    if(returnValue == 1 && ruta != null &&
                                            !this.database.existsRoute(ruta))
                                        returnValue = this.customerSync.restoreRoute(ruta, context, database);

                                    // Sincronización de la moneda del cliente
                                    if(returnValue == 1 && moneda != null &&
                                            !this.database.existsCurrency(moneda))
                                        returnValue = this.customerSync.restoreCurrency(moneda, context, database);
                                    
                                    // Sincronización de la forma de pago del cliente
                                    if(returnValue == 1 && formaPago != 0 &&
                                            !this.database.existsPaymentMethod(formaPago))
                                        returnValue = this.customerSync.restoreFormasPago(formaPago, context, database);
                                    
                                    // Sincronización del tipo de IVA
                                    if(returnValue == 1 && tipoIva != null &&
                                            !this.database.existsIva(tipoIva))
                                        returnValue = this.customerSync.restoreVat(tipoIva, context, database);

                                    // Sincronización del país
                                    if (session.getQlinkVersionCode() < 72 && returnValue == 1 
                                            && codigoPais != null && !this.database.existsCountry(codigoPais)) {
                                        returnValue = this.customerSync.restoreCountry(codigoPais, context, database);
                                    }

                                    if (returnValue == 1) {
                                        // isPresent on the server AUTONUM decides between update
                                        // and insert; registro ends as the value from getAccountId
                                        // or insertAccount, and the later restores use it together
                                        // with the AUTONUM.
                                        if (this.database.isPresent(inicial)) {
                                            registro = this.database.getAccountId(inicial);
                                            Client documentHeaderClone = new Client(registro, codigo,
                                                    false, bloqueado, bloqueoTexto, nombre, marca, nif, direccion,
                                                    anexoDireccion, codigoPais, codigoPostal, codigoProvincia, poblacion,
                                                    provincia, pais, prefijo, telefono1, telefono2, fax, contacto, eMail,
                                                    representante, 0, domicilio, moneda, tarifa, ruta, formaPago,
                                                    tipoIva, descuento, descuento2, dtoLinea, dateValue, dateValue2,
                                                    diasIntervalo, diasIntervalo2, diaVisita, diaVisita2, ordenVisita,
                                                    ordenVisita2, credito, disponible, latitud, longitud, nowMillisec,
                                                    inicial, representante2, valorarPrecios, tipoFormatoDocDetLin,
                                                    tipoDocCli, cliNombreBanco, cliCuentaBanco, cliSwiftBanco,
                                                    driveFolderId);
                                            this.database.updateAccount(documentHeaderClone);
                                        } else {
                                            Client documentHeaderClone = new Client(0, codigo,
                                                    false, bloqueado, bloqueoTexto, nombre, marca, nif, direccion,
                                                    anexoDireccion, codigoPais, codigoPostal, codigoProvincia, poblacion,
                                                    provincia, pais, prefijo, telefono1, telefono2, fax, contacto, eMail,
                                                    representante, 0, domicilio, moneda, tarifa, ruta, formaPago,
                                                    tipoIva, descuento, descuento2, dtoLinea, dateValue, dateValue2,
                                                    diasIntervalo, diasIntervalo2, diaVisita, diaVisita2, ordenVisita,
                                                    ordenVisita2, credito, disponible, latitud, longitud, nowMillisec,
                                                    inicial, representante2, valorarPrecios, tipoFormatoDocDetLin,
                                                    tipoDocCli, cliNombreBanco, cliCuentaBanco, cliSwiftBanco,
                                                    driveFolderId);
                                            registro = this.database.insertAccount(documentHeaderClone);
                                        }
                                    }
                                    // Agota los reintentos de la petición
                                    trys = 3;
                                    
                                    // Sincronización de los domicilios del cliente
                                    if (returnValue == 1) {
                                        // Addresses, contacts and incidents follow in that order,
                                        // each only after the previous step returned 1.
                                        returnValue = this.customerSync.restoreDomicilios(registro, inicial, context, 
                                                database);
                                    }
                                    
                                    // Domicilio del cliente y sincronización de sus contactos
                                    if (returnValue == 1) {
                                    	// Runs only when the client has a nonzero DOMICILIO.
                                    	// findAddressCodeByQlink and updateClientDomicilio use the local id returned
                                    	// by the insert or update.
                                    	if (domicilio != 0) {
                                    	    int numero2 = this.database.findAddressCodeByQlink(registro, domicilio);
                                    		this.database.updateClientDomicilio(registro, numero2);
                                    	}
                                        returnValue = this.customerSync.restoreContactosCliente(registro, inicial, 
                                                context, database);
                                    }

                                    // Sincronización de las incidencias del cliente
                                    if (returnValue == 1) {
                                        returnValue = this.customerSync.restoreClientIncidents(registro, inicial,
                                                context, this.database);
                                    }

                                    // Only a client whose every step returned 1 commits, advances
                                    // progress and moves INICIAL and the saved key to its AUTONUM.
                                    // A failure breaks out of the page, and since trys was set to
                                    // 3 the page is not retried.
                                    if(returnValue == 1){
                                        this.database.markTransactionSuccessful();
                                        contador++;
                                        this.updateNotificationProgress(totalRegs, contador, 
                                                this.getString(R.string.dialog_restablecer_datos_clientes_mensaje), false);
                                        this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 
                                                14, this.getString(R.string.label_restablecer_clientes),
                                                totalRegs, contador);
                                        // As in restoreArticles, changing the in-list parameter
                                        // makes the next page start from the last committed
                                        // client.
                                        param.setValue(inicial);
                                        this.session.setFunctionErrorQuery(Integer.toString(inicial));
                                        this.session.resetPreferences();
                                    } else
                                        break;
                                } catch(Exception e){
                                    e.printStackTrace();
                                    returnValue = 0;
                                } finally {
                                    this.database.endTransaction();
                                }
                            } else {
                                // Skipped clients count as success and do not advance the counter
                                // or the saved key.
                                returnValue = 1;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (trys == 3) {
                            LogReporter.logException(this.getApplicationContext(), e, 
                                    "restablecerClientes - codEmpresa: " + session.getErpCompanyCode());
                            LogReporter.recordCrashlyticsException(e);
                        }
                        returnValue = 0;
                    }
                } else
                    returnValue = -1;
                trys++;
            } while(returnValue != 1 && trys <= 3 && this.session.isImport());
            // A page that ended in failure stops paging, and the method returns that failure.
            if (returnValue != 1 && trys > 3) {
                control = false;
            }
        } while(control && this.session.isImport());
        return returnValue;
    }






	/**
	 * Entry used by the Cobros stage; it restores only the collection types.
	 */
	private int restaurarCobrosTiposEntry() {
		// Restablecemos los tipos de cobro
		return restablecerCobrosTipos();
	}

	/**
	 * Downloads collection types, each a single-character CODIGO and DESTINO with a description,
	 * and inserts the codes that searchPrintTypeByCode does not find. Old servers also receive
	 * USUARIO. It shows no progress per row and saves no record key, and a failing insert is
	 * printed and skipped.
	 */
	private int restablecerCobrosTipos() {

		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Tipos de Cobros...");

		int estado = 0;
		JsonObject respuesta;
		List<RequestParam> params = new ArrayList<>();

		// Enlazamos con el servicio de restablecer tipos de cobro
		String url = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_COBROS_TIPOS));
		String method = "GET";
		// Preparamos los parámetros para el servicio
		if (this.session.getQlinkVersionCode() >= 37) {
			params = ServerConnector.buildRequestParams(this.getApplicationContext());
			method = "POST";
		} else {
			// Parametros básicos
			params.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
			params.add(new RequestParam("USUARIO", this.session.getUserCode()));
		}
		int VECES_QLINK_REINTENTO_SERVICIO = 3;
		int reintentos = 1;
		do {
			// Esperamos antes de reintentar.
			if (reintentos > 1) this.waitBeforeRetry();
			respuesta = httpClient.sendRequestWithParams(url, method, params, 10000, 30000, this.getApplicationContext());
			// estado is reset for each attempt; an exception leaves 0 because the catch does not
			// assign it.
			estado = 0;
			if (respuesta != null) {
				// Actualizamos la tabla interna de tipos de cobro
				try {
					JsonObject respSolicitud = respuesta.getAsJsonArray("result").get(0).getAsJsonObject();
					JsonArray cobrosTipos = respSolicitud.getAsJsonArray("VALORES");
					char cod, destino;
					String desc;
					// Stored collection types are deleted only when resuming at Cobros.
					if (clearBeforeSync) {
						if (this.session.getFunctionError().equals("Cobros"))
							database.deleteCollectionTypes();
					}
					for (int i = 0; i < cobrosTipos.size() && session.isImport(); i++) {
						JsonObject cobroTipo = cobrosTipos.get(i).getAsJsonObject();
						// Vaciamos el objeto
						cod = '*';
						desc = null;
						destino = '*';
						// Obtenemos el código
						if (!(cobroTipo.get("CODIGO") == null || cobroTipo.get("CODIGO").isJsonNull()))
							cod = cobroTipo.get("CODIGO").getAsString().charAt(0);
						// Obtenemos la descripción
						if (!(cobroTipo.get("DESCRIPCION") == null || cobroTipo.get("DESCRIPCION").isJsonNull()))
							desc = cobroTipo.get("DESCRIPCION").getAsString();
						// Obtenemos el destino
						if (!(cobroTipo.get("DESTINO") == null || cobroTipo.get("DESTINO").isJsonNull() || cobroTipo.get("DESTINO").getAsString().isEmpty())) {
							destino = cobroTipo.get("DESTINO").getAsString().charAt(0);
						}
						CollectionType cobroTipo2 = new CollectionType(cod, desc, destino);
						try {
							if (!database.searchPrintTypeByCode(cod)) {
								database.insertCollectionType(cobroTipo2);
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					estado = 1;
				} catch (Exception e) {
					e.printStackTrace();
					if (reintentos == VECES_QLINK_REINTENTO_SERVICIO) {
						// Log to online error log and Crashlytics
						LogReporter.logException(this.getApplicationContext(), e, "restablecerCobrosTipos - codEmpresa: " + this.session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
				}
			} else {
				estado = -1;
			}
		} while (estado != 1 && ++reintentos <= VECES_QLINK_REINTENTO_SERVICIO && session.isImport());
		return estado;
	}



	/**
	 * Downloads colours (code, description, CAPACIDAD) and inserts each with an empty third field
	 * and the current time, saving the code as the record key. On resume at Colores the colour
	 * table is deleted first.
	 */
	private int restablecerColores() {

		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Colores...");

		int estado = 0;
		JsonObject respuesta;
		List<RequestParam> params = new ArrayList<>();
		// Enlazamos con el servicio del restablecimiento de colores
		String url = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_COLORES));
		String method = "GET";
		// Añadir parámetros necesarios
		if (this.session.getQlinkVersionCode() >= 37) {
			params = ServerConnector.buildRequestParams(this.getApplicationContext());
			method = "POST";
		} else {
			params.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
		}

		int VECES_QLINK_REINTENTO_SERVICIO = 3;
		int reintentos = 1;
		do {
			// Actualizamos el dialog en la primera iteracion
			int resourceId = R.string.dialog_restablecer_datos_colores_mensaje;
			this.updateNotificationProgress(0, 0, this.getString(resourceId), true);
			this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 2, this.getString(R.string.label_restablecer_colores), 0, 0);
			// Esperamos antes de reintentar.
			if (reintentos > 1) this.waitBeforeRetry();
			respuesta = httpClient.sendRequestWithParams(url, method, params, 10000, 30000, this.getApplicationContext());
			if (respuesta != null) {
				try {
					JsonObject respSolicitud = respuesta.getAsJsonArray("result").get(0).getAsJsonObject();
					JsonArray lista = respSolicitud.getAsJsonArray("VALORES");
					// Borramos los colores antes de restablecerlos
					if (clearBeforeSync) {
						if (this.session.getFunctionError().equals("Colores"))
							database.deleteColors();
					}
					for (int i = 0; i < lista.size() && session.isImport(); i++) {
						// Actualizamos el dialog
						int totalTitulo = lista.size();
						int progresoTitulo = i + 1;
						this.updateNotificationProgress(totalTitulo, progresoTitulo, this.getString(R.string.dialog_restablecer_datos_colores_mensaje), false);
						this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 2, this.getString(R.string.label_restablecer_colores), lista.size(), i + 1);
						// Se comprueban los valores y se insertan
						JsonObject datosColor = lista.get(i).getAsJsonObject();
						String cod = datosColor.get("CODIGO").getAsString();
						// A JSON null DESCRIPCION becomes an empty string and a null CAPACIDAD
						// becomes 0; CODIGO is required.
						String desc = (datosColor.get("DESCRIPCION").isJsonNull()) ? "" : datosColor.get("DESCRIPCION").getAsString();
						float cant = (datosColor.get("CAPACIDAD").isJsonNull()) ? 0 : datosColor.get("CAPACIDAD").getAsFloat();
						Calendar fecha = Calendar.getInstance();
						Color color = new Color(cod, desc, "", cant, fecha.getTimeInMillis());
						database.insert(color);
						this.session.setFunctionErrorQuery(cod);
						this.session.resetPreferences();
					}
					estado = 1;
				} catch (Exception e) {
					e.printStackTrace();
					if (reintentos == VECES_QLINK_REINTENTO_SERVICIO) {
						// Log to online error log and Crashlytics
						LogReporter.logException(this.getApplicationContext(), e, "restablecerColores - codEmpresa: " + this.session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
					estado = 0;
				}
			} else {
				estado = -1;
			}
		} while (estado != 1 && ++reintentos <= VECES_QLINK_REINTENTO_SERVICIO && session.isImport());
		return estado;
	}



	/**
	 * Reads the server's movement date and number from the first VALORES row and stores them with
	 * SyncFunctions.saveSyncDate. When the server does not answer, it stores the current day at
	 * midnight with 0 and still reports 1, so this method never returns -1.
	 */
	private int restablecerContadorServidor() {

		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Contador servidor...");

		int estado = 0;
		JsonObject respuesta;
		List<RequestParam> params = new ArrayList<>();
		
		// Enlazamos con el servicio de restablecer movimiento
		String url = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_MOVIMIENTO));
		String method = "GET";
		// Añadir parámetros necesarios
		if (this.session.getQlinkVersionCode() >= 37) {
			params = ServerConnector.buildRequestParams(this.getApplicationContext());
			method = "POST";
		} else {
			params.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
		}

		int VECES_QLINK_REINTENTO_SERVICIO = 3;
		int reintentos = 1;
		do {
			// Actualizamos el dialog en la primera iteracion
			this.updateNotificationProgress(0, 0, this.getString(R.string.dialog_restablecer_datos_contador_mensaje), true);
			// This stage passes notificationId as both the stage count and the current stage, the
			// last band of the overall bar: with 25 stages and stage progress 100 the overall
			// value is (24 * 100 + 100) * 100 / 2500 = 100.
			this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, this.notificationId, this.getString(R.string.dialog_restablecer_datos_contador_mensaje), 0, 0);
			// Esperamos antes de reintentar
			if (reintentos > 1) this.waitBeforeRetry();

			respuesta = httpClient.sendRequestWithParams(url, method, params, 10000, 30000, this.getApplicationContext());
			if (respuesta != null) {
				estado = 0;
				try {
					// Actualizamos el dialog
					this.updateNotificationProgress(1, 0, this.getString(R.string.dialog_restablecer_datos_contador_mensaje), false);
					this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, this.notificationId, this.getString(R.string.dialog_restablecer_datos_contador_mensaje), 1, 0);
					// Sacamos el numero y la fecha del bloque valores
					// Obtiene fecha del servidor (FECHA)
					// Obtiene nº del servidor (NUMERO)
					JsonObject respSolicitud = respuesta.getAsJsonArray("result").get(0).getAsJsonObject();
					JsonArray lista = respSolicitud.getAsJsonArray("VALORES");
					// Only the first row is read; an empty VALORES throws and the attempt ends as
					// 0.
					JsonObject movSinc = lista.get(0).getAsJsonObject();
					String fecha = movSinc.get("FECHA").getAsString();
					int numero = movSinc.get("NUMERO").getAsInt();
					
					Calendar calFecha = DateUtils.parseDateTime(fecha, false);
					// An unparseable FECHA saves nothing and leaves estado 0, so the request is
					// retried.
					if (calFecha != null) {
						
						SyncFunctions.saveSyncDate(this.getApplicationContext(), calFecha, numero);
						// Actualizamos el dialog
						this.updateNotificationProgress(1, 1, this.getString(R.string.dialog_restablecer_datos_contador_mensaje), false);
						this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, this.notificationId, this.getString(R.string.dialog_restablecer_datos_contador_mensaje), 1, 1);
						estado = 1;
					}
				} catch(Exception e) {
					e.printStackTrace();
					if (reintentos == VECES_QLINK_REINTENTO_SERVICIO) {
						// Log to online error log and Crashlytics
						LogReporter.logException(this.getApplicationContext(), e, "restablecerContadorServidor - codEmpresa: " + this.session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
				}
			} else {
				// Sin respuesta: se guarda el día actual a medianoche con contador 0
				Calendar ahora = Calendar.getInstance();
                ahora.set(Calendar.HOUR_OF_DAY, 0);
                ahora.set(Calendar.MINUTE, 0);
                ahora.set(Calendar.SECOND, 0);
                ahora.set(Calendar.MILLISECOND, 0);
				SyncFunctions.saveSyncDate(this.getApplicationContext(), ahora, 0);
				// Actualizamos el dialog
				this.updateNotificationProgress(1, 1, this.getString(R.string.dialog_restablecer_datos_contador_mensaje), false);
				this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, this.notificationId, this.getString(R.string.dialog_restablecer_datos_contador_mensaje), 1, 1);
				// Setting 1 here ends the retry loop at once, so a missing response never costs
				// the 3-second pauses in this stage.
				estado = 1;
			}
		} while (estado != 1 && ++reintentos <= VECES_QLINK_REINTENTO_SERVICIO && session.isImport());
		return estado;
	}



	/**
	 * Downloads maintenance contracts and inserts each whose customer maps through searchEmpresa
	 * to a nonzero value accepted by isCompanyPresent and whose contract type, when given, exists
	 * locally. Below server version 47 the stage is skipped and reports success; on resume at
	 * Contratos Mant the table is deleted first.
	 */
	private int restablecerContratoMant() {
		// Comprobamos que la versión es la adecuada
		int versionEsperada = 47;
		if (this.session.getQlinkVersionCode() < versionEsperada)
			return 1;
		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Contratos mantenimiento...");
		int estado = 0;
		JsonObject respuesta;
		List<RequestParam> params = new ArrayList<>();

		// Enlazamos con el servicio de restablecer contrato mantenimiento
		String url = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_CONTRATO_MANT));
		String method = "GET";
		// Añadir parámetros necesarios
		if (this.session.getQlinkVersionCode() >= 37) {
			params = ServerConnector.buildRequestParams(this.getApplicationContext());
			method = "POST";
		} else {
			params.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
		}

		int VECES_QLINK_REINTENTO_SERVICIO = 3;
		int reintentos = 1;
		do {
			// Actualizamos el dialog en la primera iteracion
			int resourceId = R.string.dialog_restablecer_datos_contrato_mant;
			this.updateNotificationProgress(0, 0, this.getString(resourceId), true);
			this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 31, this.getString(R.string.label_restablecer_contrato_mant), 0, 0);
			// Esperamos antes de reintentar.
			if (reintentos > 1) this.waitBeforeRetry();

			respuesta = httpClient.sendRequestWithParams(url, method, params, 10000, 30000, this.getApplicationContext());
			if (respuesta != null) {
				try {
					JsonObject respSolicitud = respuesta.getAsJsonArray("result").get(0).getAsJsonObject();
					JsonArray lista = respSolicitud.getAsJsonArray("VALORES");

					// Borramos los contratos de mantenimiento antes de restablecerlos
					if (clearBeforeSync) {
						if (this.session.getFunctionError().equals("Contratos Mant"))
							database.deleteContracts();
					}

					for (int i = 0; i < lista.size() && session.isImport(); i++) {
						// Actualizamos el dialog
						int totalTitulo = lista.size();
						int progresoTitulo = i + 1;
						this.updateNotificationProgress(totalTitulo, progresoTitulo, this.getString(R.string.dialog_restablecer_datos_contrato_mant), false);
						this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 31,  this.getString(R.string.label_restablecer_contrato_mant), lista.size(), i + 1);
						// Se comprueban los valores y se insertan
						JsonObject jsonContratoMant = lista.get(i).getAsJsonObject();
						int numContrato = jsonContratoMant.get("NUMERO").getAsInt();
						String feAlta = null, feVenci = null;
						if (!(jsonContratoMant.get("FECHA") == null || jsonContratoMant.get("FECHA").isJsonNull()))
							feAlta = jsonContratoMant.get("FECHA").getAsString();
						if (!(jsonContratoMant.get("VENCIMIENTO") == null || jsonContratoMant.get("VENCIMIENTO").isJsonNull()))
							feVenci = jsonContratoMant.get("VENCIMIENTO").getAsString();
						int codigoClien = 0;
						String tipoCont = null, refCont = null;
						int autoRenovar = 0, duracion = 0;
						float dto = 0;

						codigoClien = (jsonContratoMant.get("CLIENTE") == null) ? 0 : jsonContratoMant.get("CLIENTE").getAsInt();

						if (!(jsonContratoMant.get("TIPO_CONTRATO") == null || jsonContratoMant.get("TIPO_CONTRATO").isJsonNull()))
							tipoCont = jsonContratoMant.get("TIPO_CONTRATO").getAsString();
						if (!(jsonContratoMant.get("REFERENCIA") == null || jsonContratoMant.get("REFERENCIA").isJsonNull()))
							refCont = jsonContratoMant.get("REFERENCIA").getAsString();
						if (!(jsonContratoMant.get("RENOVAR") == null || jsonContratoMant.get("RENOVAR").isJsonNull()))
							autoRenovar = jsonContratoMant.get("RENOVAR").getAsInt() ;
						if (!(jsonContratoMant.get("DURACION") == null || jsonContratoMant.get("DURACION").isJsonNull()))
							duracion =  jsonContratoMant.get("DURACION").getAsInt() ;

						dto = (jsonContratoMant.get("DTO") == null) ? 0 : jsonContratoMant.get("DTO").getAsFloat();

						// Missing dates pass null to parseDateTimeMillis.
						long feAltaMillis = DateUtils.parseDateTimeMillis(feAlta, true);
						long feVenciMillis = DateUtils.parseDateTimeMillis(feVenci, true);

						// Buscamos la empresa si existe
						int codEmpresa = database.searchEmpresa(codigoClien);
						boolean existe = ((codEmpresa != 0) && (database.isCompanyPresent(codEmpresa)));

						// Contract types come from the earlier Tipos Contrato Mant stage; a type
						// that existsContractType does not find drops the contract.
						if (tipoCont != null && !database.existsContractType(tipoCont))
							existe = false;

						if (existe){
							MaintenanceContract cont = new MaintenanceContract(numContrato, feAltaMillis, feVenciMillis, codEmpresa, tipoCont, refCont, autoRenovar, duracion, dto);
							database.insertContract(cont);
						}
						// The contract number is saved as the record key whether or not the
						// contract was stored.
						this.session.setFunctionErrorQuery(String.valueOf(numContrato));
						this.session.resetPreferences();
					}
					estado = 1;
				} catch (Exception e) {
					e.printStackTrace();
					if (reintentos == VECES_QLINK_REINTENTO_SERVICIO) {
						// Log to online error log and Crashlytics
						LogReporter.logException(this.getApplicationContext(), e, "restablecerContratoMant - codigo: " + this.session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
					estado = 0;
				}
			} else {
				estado = -1;
			}
		} while (estado != 1 && ++reintentos <= VECES_QLINK_REINTENTO_SERVICIO && session.isImport());
		return estado;
	}

	/**
	 * Restores the documents of one type: P, A, F, S or X, with any other character using generic
	 * labels. It downloads the list of document references for the last getDataControlSales() days
	 * and imports each through RestoreFunctions.importDocument, stopping at the first failure so
	 * the outer loop retries with a fresh list.
	 */
	private int restablecerDocumentos(final char tipoDoc) {

		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Documentos...");

		int estado = 0;
		JsonObject jsonDocumento;
		JsonObject respuesta;
		final Context context = this.getApplicationContext();

		// Si se interrumpió el restablecimiento de documentos, se continúa desde el último documento guardado
		int ejercicio = 0, numero = 0;
		// restoreAll saves Documentos before its type loop, so with clearBeforeSync set this
		// branch runs for every type; the saved exercise and number apply only to the type named
		// in the key, and other types send 0 and 0.
		if (this.clearBeforeSync && this.session.getFunctionError().equals("Documentos")) {
			try {
				String ejercicioNumero = this.session.getFunctionErrorQuery();
				String[] datos = ejercicioNumero.split("\u00A4");
				if (datos[0].charAt(0) == tipoDoc) {
					ejercicio = Integer.parseInt(datos[1]);
					numero = Integer.parseInt(datos[2]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without clearBeforeSync the signature and document folders are deleted before the
			// list is requested.
			File signaturesDir = new File(FileTools.getDocumentSignaturesDir(context));
			File documentsDir = new File(FileTools.getDocumentsDir(this.getApplicationContext()));
			// Borramos los directorios de firmas y de documentos
			FileTools.deleteRecursively(signaturesDir);
			FileTools.deleteRecursively(documentsDir);
		}

		// Preparar datos según el tipo de doc.
		String msgDialogo;
		String msgLabel;
		int numDecimalesComprobacion;

		// numDecimalesComprobacion divides the step sent in the stage broadcast: 5 for P, 3 for A,
		// 1 for F, 4 for S, 2 for X and 5 otherwise.
		switch (tipoDoc) {
			case 'P':
				msgDialogo = this.getString(R.string.dialog_restablecer_datos_documentos_mensaje_pedidos);
				msgLabel = this.getString(R.string.info_restableciendo_doc_pedidos);
				numDecimalesComprobacion = 5;
				break;
			case 'A':
				msgDialogo = this.getString(R.string.dialog_restablecer_datos_documentos_mensaje_albaranes);
				msgLabel = this.getString(R.string.info_restableciendo_doc_albaranes);
				numDecimalesComprobacion = 3;
				break;
			case 'F':
				msgDialogo = this.getString(R.string.dialog_restablecer_datos_documentos_mensaje_facturas);
				msgLabel = this.getString(R.string.info_restableciendo_doc_facturas);
				numDecimalesComprobacion = 1;
				break;
			case 'S':
				msgDialogo = this.getString(R.string.dialog_restablecer_datos_documentos_mensaje_presupuestos);
				msgLabel = this.getString(R.string.info_restableciendo_doc_presupuestos);
				numDecimalesComprobacion = 4;
				break;
			case 'X':
				msgDialogo = this.getString(R.string.dialog_restablecer_datos_documentos_mensaje_notas);
				msgLabel = this.getString(R.string.info_restableciendo_doc_notas);
				numDecimalesComprobacion = 2;
				break;
			default:
				msgDialogo = this.getString(R.string.dialog_restablecer_datos_documentos_mensaje);
				msgLabel = this.getString(R.string.info_restableciendo_doc);
				numDecimalesComprobacion = 5;
				break;
		}

		List<RequestParam> params = new ArrayList<>();
		String url = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_DOCUMENTOS_LISTA));
		String method = "GET";
		// Añadir parámetros necesarios
		if (this.session.getQlinkVersionCode() >= 37) {
			params = ServerConnector.buildRequestParams(this.getApplicationContext());
			method = "POST";
		} else {
			params.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
			params.add(new RequestParam("CANAL", this.session.getDeviceChannel()));
		}
		// DIAS, TIPO, EJERCICIO and NUMERO are added after the version split; CANAL is sent only
		// in the GET form.
		params.add(new RequestParam("DIAS", this.session.getDataControlSales()));
		params.add(new RequestParam("TIPO", tipoDoc));
		params.add(new RequestParam("EJERCICIO", ejercicio));
		params.add(new RequestParam("NUMERO", numero));

		int VECES_QLINK_REINTENTO_SERVICIO = 3;
		int reintentos = 1;
		do {
			// Actualizamos el dialog en la primera iteracion
			this.updateNotificationProgress(0, 0, msgDialogo, true);
			this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 22, msgLabel, 1, 0);
			// Esperamos antes de reintentar.
			if (reintentos > 1) this.waitBeforeRetry();
			respuesta = httpClient.sendRequestWithParams(url, method, params, 10000, 30000, this.getApplicationContext());
			if (respuesta != null) {
				try {
					JsonObject respSolicitud = respuesta.getAsJsonArray("result").get(0).getAsJsonObject();
					JsonArray lista = respSolicitud.getAsJsonArray("VALORES");
					List<DocumentRef> listaDocs = new ArrayList<>();
					// Obtenemos los datos de las diferentes líneas
					for (int i = 0; i < lista.size() && session.isImport(); i++) {
						jsonDocumento = lista.get(i).getAsJsonObject();
						ejercicio = jsonDocumento.get("EJERCICIO").getAsInt();
						char tipo = jsonDocumento.get("TIPO").getAsString().charAt(0);
						numero = jsonDocumento.get("NUMERO").getAsInt();
						listaDocs.add(new DocumentRef(ejercicio, tipo, numero));
					}
					// Preset to 1 so that an empty list succeeds; each import overwrites it with
					// the "resultado" value it returns.
					estado = 1;
					// Guardamos los datos de las líneas (en cada documento los datos de la cabecera)
					for (int i = 0; i < listaDocs.size() && session.isImport(); i++) {
						// Actualizamos el dialog
						int totalTitulo = listaDocs.size();
						int progresoTitulo = i + 1;
						this.updateNotificationProgress(totalTitulo, progresoTitulo, msgDialogo, false);
						// For P with 10 documents, the tenth sends step 10 / 5 = 2, a stage
						// percentage of 2 * 100 / 10 = 20.
						this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 22, msgLabel, listaDocs.size(), (progresoTitulo / numDecimalesComprobacion));
						DocumentRef docArrayItem = listaDocs.get(i);


						// Insertar documentos.
						estado = customerSync.importDocument(docArrayItem.getEjercicio(), this.session.getDeviceChannel(), docArrayItem.getTipo(), docArrayItem.getNumero(), context, database).getInt("resultado");
						// Guardar la ruta del documento para luego reintentarlo si falla.
						if (estado == 1) {
							// The record key is tipo¤ejercicio¤numero, for example "P¤7¤15", saved
							// only after a successful import.
							this.session.setFunctionErrorQuery(docArrayItem.getTipo() + "\u00A4" + docArrayItem.getEjercicio() + "\u00A4" + docArrayItem.getNumero());
							this.session.resetPreferences();
						} else {
							// Si falla al menos uno hay que terminar.
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (reintentos == VECES_QLINK_REINTENTO_SERVICIO) {
						// Log to online error log and Crashlytics
						LogReporter.logException(this.getApplicationContext(), e, "restablecerDocumentos - tipoDoc: " + tipoDoc);
						LogReporter.recordCrashlyticsException(e);
					}
					estado = 0;
				}
			} else {
				estado = -1;
			}
		} while (estado != 1 && ++reintentos <= VECES_QLINK_REINTENTO_SERVICIO && session.isImport());
		return estado;
	}




    // Devuelve 1 si se restableció correctamente, 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerEmpleados() {

        // Below version 47 the employees stage is skipped and reports success. Otherwise employees
        // are downloaded and inserted, after deleting the table when resuming at Empleados. The
        // attempt result is held as the string "1", "0" or "-1" and parsed back on return.
        if (session.getQlinkVersionCode() < 47)
        	return 1;

        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Empleados...");
        String result;
        JsonObject obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_EMPLEADOS));
        String metodo_llamada;
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        // in counts attempts 1 to 3.
        int in = 1;
        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_empleados), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 32, getString(R.string.label_restablecer_empleados), 0, 0);

            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            obj = httpClient.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    JsonArray arrInforme = obj.getAsJsonArray("result");
                    JsonObject entr = arrInforme.get(0).getAsJsonObject();
                    JsonArray valoresArray = entr.getAsJsonArray("VALORES");

                    /* clearBeforeSync decide si borrar lo local antes
                       de restaurar desde el servidor. */
                    if (clearBeforeSync && session.getFunctionError().equals("Empleados"))
                        database.deleteEmployees();

                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        updateNotificationProgress
                                (valoresArray.size(),i+1,getString(R.string.dialog_restablecer_datos_empleados),false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 32, getString(R.string.label_restablecer_empleados), valoresArray.size(), i + 1);

                        JsonObject empleado = valoresArray.get(i).getAsJsonObject();

                        int workLabor = empleado.get("CODIGO").getAsInt();
                        // For the optional fields, a null lookup or a true isJsonNull() gives null for text
                        // and 0 for numbers.
                        String name = empleado.get("NOMBRE") == null ||
                                empleado.get("NOMBRE").isJsonNull() ? null : empleado.get("NOMBRE").getAsString();

                        String shortDescription = empleado.get("ALIAS") == null ||
                                empleado.get("ALIAS").isJsonNull() ? null : empleado.get("ALIAS").getAsString();

                        float netWageHour = empleado.get("PRECIO_HORA") == null ||
                                empleado.get("PRECIO_HORA").isJsonNull() ? 0 : empleado.get("PRECIO_HORA").getAsFloat();

                        int section = empleado.get("SECCION") == null ||
                                empleado.get("SECCION").isJsonNull() ? 0 : empleado.get("SECCION").getAsInt();

                        String pin = empleado.get("CODIGOPIN") == null ||
                                empleado.get("CODIGOPIN").isJsonNull() ? null : empleado.get("CODIGOPIN").getAsString();

                        int idArticuloMO = empleado.get("ARTICULO_MO") == null ||
                                empleado.get("ARTICULO_MO").isJsonNull() ? 0 : empleado.get("ARTICULO_MO").getAsInt();
                        // The labour article ARTICULO_MO is mapped through countCategoriesOf and
                        // the result is stored with the employee.
                        int idSubfamilia = database.countCategoriesOf(idArticuloMO);

                        // Employees without a section are always stored. Those with a section are
                        // stored only if database.existsAlarm finds it, and are otherwise dropped
                        // silently.
                        boolean compruebaAlarma = section == 0 || database.existsAlarm(section);

                        if (compruebaAlarma) {
                            Employee newStep = new Employee(workLabor, name, shortDescription, netWageHour, section, pin, idSubfamilia);
                            database.insertEmployee(newStep);
                        }

                        // The employee code is saved as the record key whether or not the employee
                        // was stored.
                        session.setFunctionErrorQuery(String.valueOf(workLabor));
                        session.resetPreferences();
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = Integer.toString(0);
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerEmpleados - codigo: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        // Parses the string status back to 1, 0 or -1.
        return Integer.parseInt(result);
    }


    // Devuelve 1 si se restableció correctamente, 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerEstados() {

        // Below version 47 the states stage is skipped and reports success. Otherwise work-order
        // states are downloaded and inserted, after deleting the table when resuming at Estados;
        // the result is carried as a string as in restablecerEmpleados.
        if (session.getQlinkVersionCode() < 47)
        	return 1;

        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Estados...");
        String result;
        JsonObject obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_ESTADOS));
        String metodo_llamada;
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        int in = 1;
        do {
            updateNotificationProgress
                    (0,0,getString(R.string.dialog_restablecer_datos_estados),true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 27, getString(R.string.label_restablecer_estados), 0, 0);

            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            obj = httpClient.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    JsonArray arrInforme = obj.getAsJsonArray("result");
                    JsonObject entr = arrInforme.get(0).getAsJsonObject();
                    JsonArray valoresArray = entr.getAsJsonArray("VALORES");

                    /* clearBeforeSync decide si borrar lo local antes
                       de restaurar desde el servidor. */
                    if (clearBeforeSync && session.getFunctionError().equals("Estados"))
                        database.deleteStates();

                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        updateNotificationProgress
                                (valoresArray.size(),i+1,getString(R.string.dialog_restablecer_datos_estados),false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 27, getString(R.string.label_restablecer_estados), valoresArray.size(), i + 1);

                        JsonObject estado = valoresArray.get(i).getAsJsonObject();

                        // Only the first character of CODIGO is used as the state code; an empty
                        // code throws and fails the attempt.
                        char estadocode = estado.get("CODIGO").getAsString().charAt(0);
                        String descripcion = estado.get("DESCRIPCION") == null ||
                                estado.get("DESCRIPCION").isJsonNull() ? null : estado.get("DESCRIPCION").getAsString();

                        OrderState stateCode = new OrderState(estadocode, descripcion);

                        database.insertState(stateCode);

                        // The state code is saved as the record key after each insert.
                        session.setFunctionErrorQuery(String.valueOf(estadocode));
                        session.resetPreferences();
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = Integer.toString(0);
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerEstados - codigo: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        return Integer.parseInt(result);
    }


    // Devuelve 1 si se restableció correctamente, 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerFamilias() {
        // Restores article families with parent code, discount, order and level, each stamped with
        // the current time and its code saved as the record key. It runs as the Familias stage
        // before Representantes, whose family links rely on existsFamily finding these rows. On
        // resume at Familias the table is deleted first.
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Familias...");

        String result;
        JsonObject obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_FAMILIAS));
        String metodo_llamada;
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        int in = 1;
        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_familias_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 3, getString(R.string.label_restablecer_familias), 0, 0);

            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            obj = httpClient.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    JsonArray arrInforme = obj.getAsJsonArray("result");
                    JsonObject entr = arrInforme.get(0).getAsJsonObject();
                    JsonArray valoresArray = entr.getAsJsonArray("VALORES");

                    /* clearBeforeSync decide si borrar lo local antes
                       de restaurar desde el servidor. */
                    if (clearBeforeSync && session.getFunctionError().equals("Familias"))
                        database.deleteFamilies();

                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        updateNotificationProgress
                                (valoresArray.size(),i+1,getString(R.string.dialog_restablecer_datos_familias_mensaje),false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 3, getString(R.string.label_restablecer_familias), valoresArray.size(), i + 1);

                        JsonObject familia = valoresArray.get(i).getAsJsonObject();

                        String codFamilia = familia.get("CODIGO").getAsString();
                        String descripFamilia = familia.get("DESCRIPCION").isJsonNull()? "" : familia.get("DESCRIPCION").getAsString();
                        float descuento = familia.get("DESCUENTO").isJsonNull()? 0 : familia.get("DESCUENTO").getAsFloat();
                        // A null PADRE gives no parent; DESCRIPCION, DESCUENTO, ORDEN and NIVEL
                        // fall back to an empty string or 0 only when JSON null, and CODIGO is
                        // required.
                        String codFamiliaPadre = familia.get("PADRE").isJsonNull()? null : familia.get("PADRE").getAsString();

                        int orden = familia.get("ORDEN").isJsonNull() ? 0 : familia.get("ORDEN").getAsInt();
                        int nivel = familia.get("NIVEL").isJsonNull() ? 0 : familia.get("NIVEL").getAsInt();

                        Calendar calendar = Calendar.getInstance();
                        Family newItem = new Family(codFamilia, descripFamilia, descuento, codFamiliaPadre, orden, nivel, calendar.getTimeInMillis());

                        database.insertFamily(newItem);

                        session.setFunctionErrorQuery(codFamilia);
                        session.resetPreferences();
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = Integer.toString(0);
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerFamilias - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        return Integer.parseInt(result);
    }

    // Devuelve 1 si se restableció correctamente (o no hay representante), 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerFamiliasRepresentante() {
        // The log line is written before the representative check, so it appears even when the
        // method returns at once.
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Familias Representante...");

        if (session.getRepresentative1() == 0)
            return 1;

        String result;
        JsonObject obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_FAMILIAS_REPRESENTANTE));
        String metodo_llamada;
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        // REPRESENTANTE is added after the version split; no progress is shown since this runs
        // inside the Representantes stage.
        nameValuePairs.add(new RequestParam("REPRESENTANTE",session.getRepresentative1()));
        int in = 1;
        do {
            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            obj = httpClient.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    JsonArray arrInforme = obj.getAsJsonArray("result");
                    JsonObject entr = arrInforme.get(0).getAsJsonObject();
                    JsonArray valoresArray = entr.getAsJsonArray("VALORES");

                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        JsonObject familia = valoresArray.get(i).getAsJsonObject();

                        String codFamilia = familia.get("FAMILIA").getAsString();

                        Calendar calendar = Calendar.getInstance();
                        // Only families that database.existsFamily finds locally are linked to the
                        // representative. Any other returned code is skipped.
                        if (database.existsFamily(codFamilia)) {
                            FamilyRepresentative newItem = new FamilyRepresentative(session.getRepresentative1(),codFamilia, calendar.getTimeInMillis());
                            database.insertFamilyRepresentative(newItem);
                        }
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerFamiliasRepresentante - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    result = Integer.toString(0);
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        return Integer.parseInt(result);
    }

    // Devuelve 1 si se restableció correctamente, 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerFormasPago() {
        // Restores payment methods, inserting only the codes existsPaymentMethod does not find.
        // Rows with code 0 are skipped and insert failures are logged per code without failing the
        // stage. Nothing is deleted on resume and no record key is saved.
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Formas de Pago...");

        String result;
        JsonObject obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_FORMASPAGO));
        String metodo_llamada;
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        int in = 1;
        do {
            updateNotificationProgress
                    (0,0,getString(R.string.dialog_restablecer_datos_formaspago_mensaje),true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 10, getString(R.string.label_restablecer_fpago), 0, 0);

            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            obj = httpClient.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    JsonArray arrInforme = obj.getAsJsonArray("result");
                    JsonObject entr = arrInforme.get(0).getAsJsonObject();
                    JsonArray valoresArray = entr.getAsJsonArray("VALORES");

                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        updateNotificationProgress
                                (valoresArray.size(),i+1,getString(R.string.dialog_restablecer_datos_formaspago_mensaje),false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 10, getString(R.string.label_restablecer_fpago), valoresArray.size(), i + 1);

                        JsonObject pago = valoresArray.get(i).getAsJsonObject();

                        int codigo = pago.get("CODIGO").isJsonNull()? 0 : pago.get("CODIGO").getAsInt();
                        String descripcion = pago.get("DESCRIPCION").isJsonNull()? "" : pago.get("DESCRIPCION").getAsString();
                        int maxEfPen = pago.get("MAX_EFECTOS_PENDIENTES") == null ||
                                pago.get("MAX_EFECTOS_PENDIENTES").isJsonNull() ? 0 :
                                pago.get("MAX_EFECTOS_PENDIENTES").getAsInt();
                        // TRASPASO 'N' or 'n' sets traspasar to true; any other value, or an
                        // absent or null field, gives false, so "N" gives true and "S" false.
                        boolean traspasar = pago.get("TRASPASO") == null ||
                                pago.get("TRASPASO").isJsonNull() ? false :
                                (pago.get("TRASPASO").getAsString().charAt(0) == 'N' ||
                                        pago.get("TRASPASO").getAsString().charAt(0) == 'n');

                        Calendar calendar = Calendar.getInstance();
                        // Las formas de pago sin código no se guardan.
                        if (codigo != 0) {
                            PaymentMethod newItem = new PaymentMethod(codigo,descripcion, maxEfPen, traspasar, calendar.getTimeInMillis());
                            try {
                                if (!database.existsPaymentMethod(codigo))
                                    database.insertPaymentMethod(newItem);
                            } catch (Exception e) {
                                LogReporter.logException(getApplicationContext(), e, "restablecerFormasPago - codEmpresa: " + session.getErpCompanyCode() + ", codigo: " + codigo);
                            }
                        }
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = Integer.toString(0);
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerFormasPago - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        // Parses the string status back to 1, 0 or -1.
        return Integer.parseInt(result);
    }
}
