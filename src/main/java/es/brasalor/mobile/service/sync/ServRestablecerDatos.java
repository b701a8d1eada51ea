package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;
import app.document.model.CourseInfo;
import model.ProductLine;
import app.document.model.BrandRef;
import model.RepresentativeBrand;
import model.Offer;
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

/**
 * IntentService that downloads brands, representative brands, lots, lot stock and offers from the
 * server into the local database. Each stage returns 1 on success, 0 when a response arrived but
 * could not be processed, and -1 when no response arrived. A stage tries up to three times while
 * session.isImport() stays true.
 */
public class ServRestablecerDatos extends IntentService {
	private int notificationId = 33;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private DatabaseFacade database;
	private HttpConnection httpClient;
	private AppSettings session;
	private RestoreFunctions customerSync;
	private String codigoEmpresa;
	private int retryCount;
	private int errorCount = 0;
	private boolean clearBeforeSync;

	public ServRestablecerDatos(){
		super("ServRestablecerDatos");
	}

	/**
	 * Downloads all brands and returns the status of the last attempt. An empty VALORES list still
	 * counts as success.
	 */
	private int restablecerMarcas(){
		LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Marcas...");
		List<RequestParam> parametros = new ArrayList();
		String query = ServerConnector.buildOldServiceUrl(getApplicationContext(),getString(R.string.RUTA_QLINK_RESTABLECER_MARCAS));
		String method = "GET";

		// Servers with version code 37 or above get a POST with the shared request parameters.
		// Older ones get a GET carrying only the company code.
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
			updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_marcas_mensaje), true);
			sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 4, getString(R.string.label_restablecer_marcas), 0,0);
			// The first attempt runs at once. Only the second and third attempts wait.
			if(n>1) waitBeforeRetry();

			m_2 objectReceived = httpClient.sendRequestWithParams(query, method, parametros , 10000, 30000, getApplicationContext());

			if(objectReceived != null) {
				try {
					g_2 datosArray = objectReceived.G("result").E(0).p().G("VALORES");

					// The brand tables are wiped only when clearing was requested and the stored
					// failing stage is "Marcas". The wipe runs on every attempt that gets a
					// response, so a retry starts again from an empty table.
					if(clearBeforeSync && session.getFunctionError().equals("Marcas")){
						database.resetTables();
					}
					// isImport is checked on every row so a cancelled import stops partway through
					// the list. Rows saved so far are kept, and the method still returns 1.
					for(int i=0; i< datosArray.size() && session.isImport(); i++) {
						updateNotificationProgress(datosArray.size(), i+1, getString(R.string.dialog_restablecer_datos_marcas_mensaje), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 4, getString(R.string.label_restablecer_marcas), datosArray.size(), i+1);
						
						m_2 rowObject = datosArray.E(i).p();
						
						String brandCode = rowObject.F("CODIGO").v();
						String statusDescription = rowObject.F("DESCRIPCION").y() ? "" : rowObject.F("DESCRIPCION").v();
						float discount = rowObject.F("DESCUENTO").y() ? 0 : rowObject.F("DESCUENTO").g();
						Calendar calendar = Calendar.getInstance();
						long date = calendar.getTimeInMillis();
						
						BrandRef brand = new BrandRef(brandCode,statusDescription,discount,date);
						database.saveReport(brand);
						
						// The key of the last saved row is recorded after each row. If a later row
						// fails, the session shows how far the stage got.
						session.setFunctionErrorQuery(brandCode);
						session.resetPreferences();
					}
					statusCode=1;
				} catch (Exception e) {
					e.printStackTrace();
					// Only the third failure is reported remotely, so a stage that keeps failing
					// yields one report instead of three.
					if (n == 3) {
						LogReporter.logException(getApplicationContext(),e,"restablecerMarcas - codEmpresa: " + session.getErpCompanyCode());
						LogReporter.recordCrashlyticsException(e);
					}
					statusCode = 0;
				}
			} else statusCode = -1;
			n++;
		} while (statusCode != 1 && n <= 3 && session.isImport());

		return statusCode;
	}

	/**
	 * Links the representative to brands. With no representative set (0) there is nothing to
	 * fetch, and the stage counts as success.
	 */
	private int restablecerMarcasRepresentante(){
		LogReporter.logInfo("ServRestablecerDatos","Restableciendo Marcas Representante...");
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

		// This is added after the branch because the POST branch replaces the whole parameter
		// list.
		parametros.add(new RequestParam("REPRESENTANTE", session.getRepresentative1()));

		int statusCode;
		int n=1;
		// Up to three attempts
		do{
			if(n>1) waitBeforeRetry();

			m_2 objectReceived = httpClient.sendRequestWithParams( query, method, parametros, 10000, 30000, getApplicationContext());
			if(objectReceived!=null) {
				try {
					g_2 datosArray = objectReceived.G("result").E(0).p().G("VALORES");

					for(int i=0;i<datosArray.size() && session.isImport();i++){
						m_2 rowObject = datosArray.E(i).p();

						String brandCode = rowObject.F("MARCA").v();
						Calendar cal = Calendar.getInstance();
						// Only brands already stored locally are linked to the representative. Any
						// others are skipped without error.
						boolean existBrand = database.hasRoute(brandCode);
						if(existBrand){
							RepresentativeBrand marcaRepresentante = new RepresentativeBrand(session.getRepresentative1(),brandCode,cal.getTimeInMillis());
							database.saveStatus(marcaRepresentante);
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

			m_2 objectReceived = httpClient.sendRequestWithParams(query, method, parametros, 10000, 30000, getApplicationContext());

			if(objectReceived!=null) {
				try {
					g_2 datosArray = objectReceived.G("result").E(0).p().G("VALORES");

					if(clearBeforeSync && session.getFunctionError().equals("Lotes")){
						database.resetEvents();
					}

					// The status is set before the loop because on newer servers each lot's stock
					// request can overwrite it. A failed stock request breaks out and leaves a
					// non-1 status, so the next attempt fetches the whole lot list again.
					statusCode = 1;
					for (int i = 0; i < datosArray.size() && session.isImport(); i++) {
						updateNotificationProgress(datosArray.size(), i+1, getString(R.string.dialog_restablecer_datos_lotes_mensaje), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 16, getString(R.string.label_restablecer_lotes), datosArray.size(), i+1);
						
						m_2 rowObject = datosArray.E(i).p();

						String code = rowObject.F("CODIGO").v();
						int productCode = rowObject.F("ARTICULO").h();
						long date = DateUtils.parseDateTimeMillis(rowObject.F("FECHA_CADUCIDAD").y() ? null : rowObject.F("FECHA_CADUCIDAD").v(),false);
						// Maps the server article code to the local id. A result of 0 means the
						// article is not stored, and the lot is then skipped.
						int eventID = database.countCategoriesOf(productCode);
						
						if (eventID != 0 && database.existsEvent(eventID)) {
							CourseInfo code2 = new CourseInfo(code, eventID,date, Calendar.getInstance().getTimeInMillis());
							// Existing lots are written through saveProduct and new ones through
							// saveProfile.
							if(database.hasProduct(code2.getCourseCode(),code2.getTypeId())) {
								database.saveProduct(code2);
							} else {
								database.saveProfile(code2);
							}
							// Newer servers also return the stock of each lot
							if(session.getQlinkVersionCode()>=37) {
								statusCode=restablecerExistenciasLote(code, productCode);
								if (statusCode != 1)
									break;
							}
						}
						// Key fields are joined with U+00A4, e.g. lot "L1" of article 25 gives
						// "L1¤25".
						session.setFunctionErrorQuery(code + "\u00a4" + productCode);
						session.resetPreferences();
					}

					// On older servers no per-lot stock request is made, so the stage succeeds
					// once the list has been processed.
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
	 * Downloads stock for all lots in one request. A row is stored only when its article and its
	 * lot both already exist locally.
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

			m_2 objectReceived = httpClient.sendRequestWithParams(query, method, parametros, 10000, 30000, getApplicationContext());
			if(objectReceived!=null) {
				try {
					g_2 datosArray = objectReceived.G("result").E(0).p().G("VALORES");

					if(clearBeforeSync && session.getFunctionError().equals("Existencias Lotes")){
						database.resetEvents2();
					}

					for (int i = 0; i < datosArray.size() && session.isImport(); i++) {
						updateNotificationProgress(datosArray.size(), i+1, getString(R.string.dialog_restablecer_datos_lotes_existencias_mensaje), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 17, getString(R.string.label_restablecer_existencias_lotes), datosArray.size(), i+1);
						
						m_2 datosObject = datosArray.E(i).p();

						String codeLot = datosObject.F("CODIGO").v();
						int productCode = datosObject.F("ARTICULO").h();
						int warehouseCode = datosObject.F("ALMACEN").h();
						float stockWarehouse = datosObject.F("STOCK").g();
						

						int eventID = database.countCategoriesOf(productCode);

						if((eventID!=0) && database.existsEvent(eventID)) {
							boolean existCode = database.hasProduct(codeLot, eventID);

							if (existCode) {
								ProductLine loteExistencia = new ProductLine(codeLot, eventID,warehouseCode, stockWarehouse, Calendar.getInstance().getTimeInMillis());
								database.insertQuery(loteExistencia);
							}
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
		} while (statusCode != 1 && n <= 3 && session.isImport());

		return statusCode;
	}

	/**
	 * Fetches the stock of one lot. restablecerLotes calls it for each stored lot when the server
	 * version is 37 or above. LOTE and ARTICULO are added in both branches.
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

		parametros.add(new RequestParam("LOTE", codeLot));
		parametros.add(new RequestParam("ARTICULO", productCode));
		
		int statusCode;
		int n = 1;

		// Up to three attempts
		do {
			if(n>1) waitBeforeRetry();

			m_2 objectReceived = httpClient.sendRequestWithParams(query, method, parametros, 10000, 30000, getApplicationContext());
			
			if(objectReceived != null) {
				try {
					g_2 datosArray = objectReceived.G("result").E(0).p().G("VALORES");

					if(clearBeforeSync && session.getFunctionError().equals("Existencias Lotes")){
						database.resetEvents2();
					}

					for (int i = 0; i < datosArray.size() && session.isImport(); i++) {

						m_2 datosObject = datosArray.E(i).p();
						
						int warehouseCode = datosObject.F("ALMACEN").h();
						float stockWarehouse = datosObject.F("STOCK").g();

						int eventID = database.countCategoriesOf(productCode);
						
						// The article is looked up again for each stock row, and the row is stored
						// only if the lot exists locally under that article.
						if (eventID != 0 && (database.existsEvent(eventID) && database.hasProduct(codeLot, eventID))) {
							Calendar cal = Calendar.getInstance();
							long lastUpdate = cal.getTimeInMillis();
							ProductLine loteExistencia = new ProductLine(codeLot, eventID,warehouseCode, stockWarehouse, lastUpdate);
							database.insertQuery(loteExistencia);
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
	 * Downloads offers, maps their server codes to local ids, and then restores each offer's
	 * article and gift article lists.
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

			m_2 objectReceived = httpClient.sendRequestWithParams(query, method, parametros, 10000, 30000, getApplicationContext());

			if(objectReceived!=null) {
				try {
					g_2 datosArray = objectReceived.G("result").E(0).p().G("VALORES");
					
					if(clearBeforeSync && session.getFunctionError().equals("Ofertas")){
						database.clearSchedules();
					}

					for (int i = 0; i < datosArray.size() && session.isImport(); i++) {
						updateNotificationProgress(datosArray.size(), i + 1, getString(R.string.dialog_restablecer_datos_ofertas_mensaje), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 18, getString(R.string.label_restablecer_ofertas), datosArray.size(), i+1);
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

						m_2 rowObject = datosArray.E(i).p();

						// An empty TIPO throws here and fails the whole attempt.
						type = rowObject.F("TIPO").v().charAt(0);
						code = rowObject.F("CODIGO").v();
						tariffID = rowObject.F("TARIFA").h();
						entityId = rowObject.F("CLIENTE").h();
						description = rowObject.F("NOMBRE").v();
						String starDateString = rowObject.F("FECHA_INICIO").v();
						String endDateString = rowObject.F("FECHA_FIN").v();
						unlimited = rowObject.F("ILIMITADA").h() == 1;
						unitPrice = rowObject.F("PRECIO").g();
						discount = rowObject.F("DTO").g();
						minQuantity = rowObject.F("CANTIDAD_MINIMA").g();

						// The optional fields keep their defaults when absent: complex type 'N',
						// gift article 0 and gift quantity 0.
						if (rowObject.F("TIPO_OFERTA_COMPLEJA") != null && !rowObject.F("TIPO_OFERTA_COMPLEJA").y() && !rowObject.F("TIPO_OFERTA_COMPLEJA").v().isEmpty() ) {
							complexType = rowObject.F("TIPO_OFERTA_COMPLEJA").v().charAt(0);
						}

						if (rowObject.F("CODIGO_ARTICULO_SC") != null && !rowObject.F("CODIGO_ARTICULO_SC").y()) {
							giftCategoryID = rowObject.F("CODIGO_ARTICULO_SC").h();
						}

						if (rowObject.F("CANTIDAD_ARTICULO_SC") != null && !rowObject.F("CANTIDAD_ARTICULO_SC").y()) {
							giftQuantity = rowObject.F("CANTIDAD_ARTICULO_SC").g();
						}

						// Article offers carry the server code, mapped to the local id
						if (type == 'A') {
							// Article offers ('A') carry a numeric article code. A non-numeric
							// code throws NumberFormatException and fails the whole attempt.
							productID = Integer.parseInt(code);
							code = String.valueOf(database.countCategoriesOf(productID));
						}

						// A gift article of 0 means none, so it is not looked up.
						if (giftCategoryID != 0) {
							giftCategoryID = database.countCategoriesOf(giftCategoryID);
						}
						customerCategoryID = database.countByKey(entityId);

						// Offers for a customer that is not stored locally are skipped
						if ((entityId == 0) || (customerCategoryID != 0)) {
							dateStart = DateUtils.parseDateTimeMillis(starDateString,false);
							// When parseDateTime returns null, dateEnd stays 0.
							Calendar cal = DateUtils.parseDateTime(endDateString,false);
							if (cal != null) {
								// Moves the end date to the last millisecond of its day, e.g. a
								// FECHA_FIN on some date becomes 23:59:59.999 of that date. This
								// keeps the offer valid through its final day.
								cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
								cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
								cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
								cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
								dateEnd = cal.getTimeInMillis();
							}

							Offer offer = new Offer(type, code, tariffID, customerCategoryID, description, dateStart, dateEnd, unlimited, unitPrice, discount, minQuantity, complexType, giftCategoryID, giftQuantity);

							// Errors while saving one offer or its article lists are caught here
							// so the remaining offers are still processed. The key of the failing
							// offer is still recorded below.
							try {
								boolean existsOffer = database.existsFiltered(type, code, tariffID, customerCategoryID);

								if (!existsOffer) {
									database.saveUser(offer);
								} else {
									database.saveUnit(offer);
								}
								// These restores take the server customer code entityId, not the
								// local customerCategoryID. Their failures are only logged and do
								// not change the stage status.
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

						// For type 'A' offers, code already holds the local id at this point, not
						// the server article code.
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

}
