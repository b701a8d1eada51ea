package es.brasalor.mobile.service.sync;

import android.app.IntentService;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;
import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.HttpConnection;
import app.http.RequestParam;

import app.jobs.Order;
import app.jobs.Status;

import app.clients.Country;

import app.log.LogReporter;
import app.connection.ServerConnector;
import app.util.DateUtils;
import app.prefs.AppSettings;

/**
 * Service that restores orders, countries and priorities from the server into the local database.
 * Each restore step tries up to three times. It returns 1 on success, 0 when the response could
 * not be processed and -1 when no response arrived.
 */
public class ServRestablecerDatos extends IntentService {

	private static final String TAG = "ServRestablecerDatos"; //$NON-NLS-1$
	private int notificationId = 33;
	
	private boolean clearBeforeSync;
	private HttpConnection httpClient;
	private AppSettings session;
	private DatabaseFacade database;
	private RestoreFunctions customerSync;
	
	/**
	 * Downloads work orders and saves only those whose client and referenced codes already exist
	 * locally. Returns 1 on success or when the server version is below 47, 0 after a processing
	 * error, and -1 when the last attempt got no response.
	 */
	private int restoreOrders() {
	
		int val = -1;
		m_2 funcionRes;
		m_2 res = null;
		g_2 result = null;
		int pagResultado = 1;
		boolean sesion = false;
		
		// Servers below version 47 are skipped and reported as success, so a caller chaining the
		// steps carries on.
		if(session.getQlinkVersionCode() < 47){
			return 1;
		}
		
		LogReporter.logInfo(TAG, "Restableciendo Ordenes...");//$NON-NLS-1$
		
		List<RequestParam> parametros = new ArrayList<>();
		
		String server = ServerConnector.buildOldServiceUrl(getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_ORDENES));
		
		String method = "GET";
		
		// From version 37 the common request parameters replace the list and the call becomes a
		// POST. Older servers get a GET with only the company code.
		if (session.getQlinkVersionCode() >= 37) {
			parametros = ServerConnector.buildRequestParams(getApplicationContext());
			method = "POST";
		} else{
			parametros.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));//$NON-NLS-1$
		}
		
		// DIAS is sent in both cases, so it must be added after the list may have been replaced.
		parametros.add(new RequestParam("DIAS", session.getDataControlSales()));
		
		do {
			
			startNotification(0, 0, this.getString(R.string.dialog_restablecer_datos_ordenes), true);
			
			sendNotification(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 33,
					this.getString(R.string.label_restablecer_ordenes), 0, 0);
			
			// Espera antes de reintentar
			if(pagResultado>1){
				waitBeforeRetry();
			}
			
			res = this.httpClient.sendRequestWithParams(server, method, parametros, 10000, 30000, getApplicationContext());
			
			// A null response sets val to -1 and the loop retries.
			if( res != null ){
				
				try {
					
					// Procesamos los datos obtenidos
					funcionRes = res.G("result").E(0).p();//$NON-NLS-1$
					result 		= funcionRes.G("VALORES");//$NON-NLS-1$
					
					// This clearing sits inside the retry loop, so a retry wipes orders saved by a
					// failed attempt before reloading. It happens only when the flag is set and
					// the stored function-error value equals "Ordenes trabajo".
					if(clearBeforeSync){
						if(session.getFunctionError().equals("Ordenes trabajo")){ //$NON-NLS-1$
							database.refreshAll();
							database.resetFlags();
						}
					}
					
					// Procesamos cada orden de trabajo (con sus tablas relacionadas)
					for (int j = 0; j < result.size() && this.session.isImport() == true; j++) {
						
						startNotification(result.size(), j + 1, this.getString(R.string.dialog_restablecer_datos_ordenes), false);
						
						sendNotification(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 33,
								this.getString(R.string.label_restablecer_ordenes), result.size(), j + 1);
						
						// AUTONUM below is read without a null check. If it is missing, the
						// exception ends this attempt.
						m_2 orden = result.E(j).p();
						
						// Obtenemos los datos
						int id = orden.F("AUTONUM").h();
						
						int numero = 0; //campo REFERENCIA no siempre existe
						if(orden.F("REFERENCIA") != null && !orden.F("REFERENCIA").y()){
							numero = orden.F("REFERENCIA").h();
						}
						
						String fechaOrden = null;
						if(orden.F("FECHA") != null && !orden.F("FECHA").y()){
							fechaOrden = orden.F("FECHA").v();
						}
						
						long fecha = DateUtils.parseDateTimeMillis(fechaOrden, true);
						
						int codEmpleado = 0;
						if(orden.F("EMPLEADO") != null && !orden.F("EMPLEADO").y()){
							codEmpleado = orden.F("EMPLEADO").h();
						}
						
						int codSeccion = 0;
						
						if(orden.F("SECCION") != null && !orden.F("SECCION").y()){
							codSeccion = orden.F("SECCION").h();
						}
						
						String trabajoRealizar = "";
						
						if(orden.F("TRABAJO_REALIZAR") != null && !orden.F("TRABAJO_REALIZAR").y()){
							trabajoRealizar = orden.F("TRABAJO_REALIZAR").v();
						}

						String diagnostico = "";
						
						if(orden.F("DIAGNOSTICO") != null && !orden.F("DIAGNOSTICO").y()){
							diagnostico = orden.F("DIAGNOSTICO").v();
						}
						
						boolean revision = false;
						
						// Only an exact 1 sets the flag; any other number leaves it false.
						if(orden.F("REVISION")!=null){
							int aux = orden.F("REVISION").h();
							if(aux == 1){
								revision = true;
							}
						}
						
						boolean garantia = false;
						
						if(orden.F("GARANTIA")!=null){
							int aux = orden.F("GARANTIA").h();
							if(aux == 1){
								garantia = true;
							}

						}
						
						int codCliente = 0;
						
						if(orden.F("CLIENTE")!=null){
							codCliente = orden.F("CLIENTE").h();
						}
						
						// The default is -1 here, not 0, and it is passed as is to countSessions.
						int codSubc = -1;
						
						if(orden.F("DOMICILIO") != null && !orden.F("DOMICILIO").y()){
							codSubc = orden.F("DOMICILIO").h();
						}
						
						int codCEC = 0;
						
						if(orden.F("CENTRO_COSTE") != null && !orden.F("CENTRO_COSTE").y()){
							codCEC = orden.F("CENTRO_COSTE").h();
						}
						
						int contrato = 0;
						
						if(orden.F("CONTRATO_MANT") != null && !orden.F("CONTRATO_MANT").y()){
							contrato = orden.F("CONTRATO_MANT").h();
						}
						
						int zonaDepto = 0;
						
						if(orden.F("DEPARTAMENTO")!=null){
							zonaDepto = orden.F("DEPARTAMENTO").h();
						}
						
						// Tariff defaults to 1 rather than 0.
						int tarifa = 1;
						
						if(orden.F("TARIFA") != null && !orden.F("TARIFA").y()){
							tarifa = orden.F("TARIFA").h();
						}
						
						int codAlmacen = 0;
						
						if(orden.F("ALMACEN") != null && !orden.F("ALMACEN").y()){
							codAlmacen = orden.F("ALMACEN").h();
						}
						
						String fechaServ = null;
						
						if(orden.F("FECHA_SERVICIO") != null && !orden.F("FECHA_SERVICIO").y()){
							fechaServ = orden.F("FECHA_SERVICIO").v();
						}
						
						long fechaServicio = DateUtils.parseDateTimeMillis(fechaServ, true);
						
						// '*' means no value and also skips the ESTADO_ERP check below. A present
						// but empty value makes charAt throw and fails the attempt.
						char estadoErp = '*';
						
						if(orden.F("ESTADO_ERP") != null && !orden.F("ESTADO_ERP").y()){
							estadoErp = orden.F("ESTADO_ERP").v().charAt(0);
						}
						
						int prioridad = 0;
						
						if(orden.F("PRIORIDAD") != null && !orden.F("PRIORIDAD").y()){
							prioridad = orden.F("PRIORIDAD").h();
						}
						
						char origen = '*';
						
						if(orden.F("ORIGEN") != null && !orden.F("ORIGEN").y()){
							if (orden.F("ORIGEN").v().length()>0){
								origen = orden.F("ORIGEN").v().charAt(0);
							}
						}
						
						int citaConfirmada=0;
						
						if(orden.F("CITA_CONFIRMADA")!=null){
							citaConfirmada = orden.F("CITA_CONFIRMADA").h();
						}
						
						String fechaCreacionOrden = null;
						
						if(orden.F("FECHA_CREACION") != null && !orden.F("FECHA_CREACION").y()){
							fechaCreacionOrden = orden.F("FECHA_CREACION").v();
						}
						
						long fechaCreacion = DateUtils.parseDateTimeMillis(fechaCreacionOrden, true);
						
						int estado = 0;
						
						if(orden.F("ESTADO") != null && !orden.F("ESTADO").y()){
							estado = orden.F("ESTADO").h();
						}
						
						String codCliErp = null;
						
						if(orden.F("CLI_NIF") != null && !orden.F("CLI_NIF").y()){
							codCliErp = orden.F("CLI_NIF").v();
						}
						
						String nombreCliente = null;
						
						if(orden.F("CLI_NOMBRE") != null && !orden.F("CLI_NOMBRE").y()){
							nombreCliente = orden.F("CLI_NOMBRE").v();
						}
						
						String nomComercial = null;
						
						if(orden.F("CLI_MARCA") != null && !orden.F("CLI_MARCA").y()){
							nomComercial = orden.F("CLI_MARCA").v();
						}
						
						String direccion = null;
						
						if(orden.F("CLI_DIRECCION") != null && !orden.F("CLI_DIRECCION").y()){
							direccion = orden.F("CLI_DIRECCION").v();
						}
						
						String anexoDireccion = null;
						
						if(orden.F("CLI_ANEXO_DIRECCION") != null && !orden.F("CLI_ANEXO_DIRECCION").y()){
							anexoDireccion = orden.F("CLI_ANEXO_DIRECCION").v();
						}
						
						String codigoPostal = null;
						
						if(orden.F("CLI_CODIGO_POSTAL") != null && !orden.F("CLI_CODIGO_POSTAL").y()){
							codigoPostal = orden.F("CLI_CODIGO_POSTAL").v();
						}
						
						String poblacion = null;
						
						if(orden.F("CLI_POBLACION") != null && !orden.F("CLI_POBLACION").y()){
							poblacion = orden.F("CLI_POBLACION").v();
						}
						
						String provincia = null;
						
						if(orden.F("CLI_PROVINCIA") != null && !orden.F("CLI_PROVINCIA").y()){
							provincia = orden.F("CLI_PROVINCIA").v();
						}
						
						String codigoPais = null;
						
						if(orden.F("CLI_CODIGO_PAIS") != null && !orden.F("CLI_CODIGO_PAIS").y()){
							codigoPais = orden.F("CLI_CODIGO_PAIS").v();
						}
						
						String pais = null;
						
						if(orden.F("CLI_PAIS") != null && !orden.F("CLI_PAIS").y()){
							pais = orden.F("CLI_PAIS").v();
						}
						
						String prefijo = null;
						
						if(orden.F("CLI_PREFIJO") != null && !orden.F("CLI_PREFIJO").y()){
							prefijo = orden.F("CLI_PREFIJO").v();
						}
						
						String telefono1 = null;
						
						if(orden.F("CLI_TELEFONO1") != null && !orden.F("CLI_TELEFONO1").y()){
							telefono1 = orden.F("CLI_TELEFONO1").v();
						}
						
						String telefono2 = null;
						
						if(orden.F("CLI_TELEFONO2") != null && !orden.F("CLI_TELEFONO2").y()){
							telefono2 = orden.F("CLI_TELEFONO2").v();
						}
						
						String fax = null;
						
						if(orden.F("CLI_FAX") != null && !orden.F("CLI_FAX").y()){
							fax = orden.F("CLI_FAX").v();
						}
						
						String email = null;
						
						if(orden.F("CLI_E_MAIL") != null && !orden.F("CLI_E_MAIL").y()){
							email = orden.F("CLI_E_MAIL").v();
						}
						
						String persContacto = null;
						
						if(orden.F("CLI_CONTACTO") != null && !orden.F("CLI_CONTACTO").y()){
							persContacto = orden.F("CLI_CONTACTO").v();
						}
						
						// '*' when the field is absent, 'X' when it is present but empty,
						// otherwise its first character.
						char profesional = '*';
						
						if(orden.F("CLI_PROFESIONAL") != null && !orden.F("CLI_PROFESIONAL").y()){
							if(!(orden.F("CLI_PROFESIONAL").v().isEmpty())){
								profesional = orden.F("CLI_PROFESIONAL").v().charAt(0);
							}else{
								profesional = 'X';
							}
						}
						
						// Any present CLI_TIPO yields 3; its value is not read.
						int tipo = 0;
						
						if(orden.F("CLI_TIPO") != null && !orden.F("CLI_TIPO").y()){
							tipo= 3;
						}
						
						double latitud = 0;
						
						if(orden.F("LATITUD") != null && !orden.F("LATITUD").y()){
							latitud = orden.F("LATITUD").e();
						}
						
						double longitud = 0;
						
						if(orden.F("LONGITUD") != null && !orden.F("LONGITUD").y()){
							longitud = orden.F("LONGITUD").e();
						}

						// existe is also the client key stored in the Order. A result of 0 makes
						// the order be skipped.
						int existe = database.countByKey(codCliente);
						
						// La orden solo se guarda si existen localmente todos sus datos relacionados
						if(existe != 0 && database.isPresent(existe)){
							sesion = true;
						}else{
							sesion = false;
						}
						
						// Each referenced code is checked only when it is non-zero, so a zero code
						// never blocks the order.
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
							int tipoCliente = database.countSessions(existe,codSubc);
							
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
								
							// The order row and the employee rows restored next share one
							// transaction. The success mark is set only when the employee restore
							// returns 1, and endTransaction runs either way.
							database.beginTransaction();
							database.countRows(ordenTrabajo);
							
							// Si todo ha ido bien hacemos commit y seguimos con la siguiente orden
							
							int resultado = this.customerSync.restoreWorkOrderEmployee(
									id, this, this.database);
							
							if (resultado == 1) {
								this.database.markTransactionSuccessful(); // Commit de los registros
							}

							this.database.endTransaction();	
						}
						
						// Progress is stored after every order, saved or skipped, so it always
						// holds the id of the last order handled.
						session.setFunctionErrorQuery(String.valueOf(id));
						session.resetPreferences();
						
					} // ordenes

					// Also reached when isImport turned false partway through the list, so a
					// cancelled run returns 1.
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
				// -1 keeps a missing response apart from a processing error, which is 0.
				val = -1;
			}
			
			// The loop allows at most three attempts, and a cancelled import also stops retrying.
			pagResultado++;
			
		} while (val != 1 && pagResultado <= 3 && this.session.isImport() == true);
		
		return val;
	}
	
	/**
	 * Downloads countries and restores a missing zone before each country is saved. It uses the
	 * same retries and return codes as restoreOrders but has no server version gate, and it stores
	 * no progress per country.
	 */
	private int restoreCountries() {
		
			int val=0;
			m_2 funcionRes;
			m_2 res = null;
			g_2 result = null;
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
				
				startNotification(0, 0, this.getString(R.string.dialog_restablecer_datos_paises_mensaje), true);
				
				sendNotification(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 13,
						this.getString(R.string.label_restablecer_paises), 0, 0);
				
				if(pagResultado>1){
					waitBeforeRetry();
				}
				
				res = this.httpClient.sendRequestWithParams(server, method, parametros, 10000, 30000, getApplicationContext());
				
				if( res != null ){
					
					try {
						
						// Procesamos los datos obtenidos
						funcionRes = res.G("result").E(0).p();//$NON-NLS-1$
						result 		= funcionRes.G("VALORES");//$NON-NLS-1$ 
						
						// Clears only when the stored function-error value equals "Paises".
						// Because this is inside the loop, a retry clears again.
						if(clearBeforeSync){
							if(session.getFunctionError().equals("Paises")){ //$NON-NLS-1$
								database.resetCounters2();
							}
						}
						
						// Procesamos los paises
						for (int j = 0; j < result.size() && this.session.isImport() == true; j++) {
							
							startNotification(result.size(), j + 1, this.getString(R.string.dialog_restablecer_datos_paises_mensaje), false);
							
							sendNotification(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 13,
									this.getString(R.string.label_restablecer_paises), result.size(), j + 1);
							
							// Obtenemos los datos
							
							m_2 registro = result.E(j).p();

							String codigo = "";
							if(registro.F("CODIGO") != null && !registro.F("CODIGO").y()){
								codigo = registro.F("CODIGO").v();
							}
							
							String nombre = "";//TODO Revisar si se puede dejar vacio
							if(registro.F("NOMBRE") != null && !registro.F("NOMBRE").y()){
								nombre = registro.F("NOMBRE").v();
							}
							
							boolean comunitario = false;
							
							if(registro.F("COMUNITARIO") != null && !registro.F("COMUNITARIO").y()){
								// Only 'S' marks the country as community. An empty value makes
								// charAt throw and fails the attempt.
								char aux = registro.F("COMUNITARIO").v().charAt(0);
								if(aux == 'S'){
									comunitario = true;
								}
							}
							
							int zona = 0;
							
							if(registro.F("ZONA") != null && !registro.F("ZONA").y()){
								zona = registro.F("ZONA").h();
							}
						
							Country pais = new Country(codigo, nombre, comunitario, zona);
							
							// A non-zero zone for which hasLinks returns false is restored before
							// the country is saved.
							if(zona != 0 && !(database.hasLinks(zona))){
								customerSync.restoreZone(zona, this, database);
							}
							
							database.saveFolder(pais);
	 						
						}
						
						// Also reached when the import was cancelled partway through the list.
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
	 * Downloads priorities. Below server version 47 it is skipped and reported as 1; otherwise it
	 * uses the same retries and return codes as restoreOrders.
	 */
	private int restorePriorities() {
		
		if(session.getQlinkVersionCode() < 47){
			return 1;
		}
		
			int val=0;
			m_2 funcionRes;
			m_2 res = null;
			g_2 result = null;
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
				
				startNotification(0, 0, this.getString(R.string.dialog_restablecer_datos_prioridades), true);
				
				sendNotification(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 28,
						this.getString(R.string.label_restablecer_prioridades), 0, 0);
				
				if(pagResultado>1){
					waitBeforeRetry();
				}
				
				res = this.httpClient.sendRequestWithParams(server, method, parametros, 10000, 30000, getApplicationContext());
				
				if( res != null ){
					
					try {
						
						// Procesamos los datos obtenidos
						funcionRes = res.G("result").E(0).p();//$NON-NLS-1$
						result 		= funcionRes.G("VALORES");//$NON-NLS-1$ 
						
						if(clearBeforeSync){
							if(session.getFunctionError().equals("Prioridades")){ //$NON-NLS-1$
								// Clears only when the stored function-error value equals
								// "Prioridades", and again on each retry.
								database.deleteAll2();
							}
						}
						
						// Procesamos las prioridades
						for (int j = 0; j < result.size() && this.session.isImport() == true; j++) {
							
							startNotification(result.size(), j + 1, this.getString(R.string.dialog_restablecer_datos_prioridades), false);
							
							sendNotification(this.getString(R.string.dialog_restablecer_datos_titulo), notificationId, 28,
									this.getString(R.string.label_restablecer_prioridades), result.size(), j + 1);
							
							// Obtenemos los datos
							
							m_2 registro = result.E(j).p();
							
							// CODIGO is read without a null check. If it is missing, the exception
							// ends this attempt.
							int codigo = registro.F("CODIGO").h();
							
							String desc = null;
							
							if(registro.F("DESCRIPCION") != null && !registro.F("DESCRIPCION").y()){
								desc = registro.F("DESCRIPCION").v();
							}
						
							Status status = new Status(codigo, desc);
							
							database.saveDeletion(status);
	 						
							// Progress is stored after each priority, so it holds the last code
							// saved.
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
}
