package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.content.Context;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;
import app.document.model.Color2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.RequestParam;
import app.http.HttpConnection;
import app.prefs.AppSettings;
import app.log.LogReporter;
import app.connection.ServerConnector;
import app.util.DateUtils;
import app.util.FileTools;
import app.jobs.OrderRef;
import app.printer2.LabelFormat;
import app.documents.DocumentRef;

public class ServRestablecerDatos extends IntentService {

	/**
	 * Every restore step follows the same pattern. It makes up to three attempts and waits before
	 * the second and third. It stops early on success or when the session stops importing. It
	 * returns 1 on success, 0 when the response could not be processed, and -1 when there was no
	 * response.
	 */
	private HttpConnection httpClient;
	private DatabaseFacade database;
	private boolean clearBeforeSync;
	private AppSettings session;
	private DocumentSync customerSync;

	// Identificador de la notificación de progreso
	private int notificationId = 33;



	private int restaurarCobrosTiposEntry() {
		// Restablecemos los tipos de cobro
		return restablecerCobrosTipos();
	}

	private int restablecerCobrosTipos() {

		LogReporter.onlineLogging("ServRestablecerDatos", "Restableciendo Tipos de Cobros...");

		int estado = 0;
		m_2 respuesta;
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
			// Reset on every attempt so that a -1 from an earlier attempt without a response is
			// not returned after a failed parse.
			estado = 0;
			if (respuesta != null) {
				// Actualizamos la tabla interna de tipos de cobro
				try {
					m_2 respSolicitud = respuesta.G("result").E(0).p();
					g_2 cobrosTipos = respSolicitud.G("VALORES");
					char cod, destino;
					String desc;
					// Existing rows are cleared only when clearing is requested and the step that
					// failed last was this one. Otherwise the rows are added to what is already
					// stored.
					if (clearBeforeSync) {
						if (this.session.getFunctionError().equals("Cobros tipos"))
							database.resetCharges();
					}
					for (int i = 0; i < cobrosTipos.size() && session.isImport(); i++) {
						m_2 cobroTipo = cobrosTipos.E(i).p();
						// Vaciamos el objeto
						cod = '*';
						desc = null;
						destino = '*';
						// Obtenemos el código
						if (!(cobroTipo.F("CODIGO") == null || cobroTipo.F("CODIGO").y()))
							cod = cobroTipo.F("CODIGO").v().charAt(0);
						// Obtenemos la descripción
						if (!(cobroTipo.F("DESCRIPCION") == null || cobroTipo.F("DESCRIPCION").y()))
							desc = cobroTipo.F("DESCRIPCION").v();
						// Obtenemos el destino
						if (!(cobroTipo.F("DESTINO") == null || cobroTipo.F("DESTINO").y() || cobroTipo.F("DESTINO").v().isEmpty())) {
							destino = cobroTipo.F("DESTINO").v().charAt(0);
						}
						LabelFormat cobroTipo2 = new LabelFormat(cod, desc, destino);
						try {
							// Codes already present are kept unchanged. A failure on one row is
							// printed and skipped without failing the attempt.
							if (!database.searchPrintTypeByCode(cod)) {
								database.insertPrintType(cobroTipo2);
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					// Also set when the loop stopped because the import was cancelled, so a
					// partial load still returns 1.
					estado = 1;
				} catch (Exception e) {
					e.printStackTrace();
					// The exception is reported only on the last attempt. Earlier failures are
					// only printed.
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



	private int restablecerColores() {

		LogReporter.onlineLogging("ServRestablecerDatos", "Restableciendo Colores...");

		int estado = 0;
		m_2 respuesta;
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
			// Progress is reset to indeterminate at the start of every attempt, including retries.
			this.updateNotificationProgress(0, 0, this.getString(resourceId), true);
			this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 2, this.getString(R.string.label_restablecer_colores), 0, 0);
			// Esperamos antes de reintentar.
			if (reintentos > 1) this.waitBeforeRetry();
			respuesta = httpClient.sendRequestWithParams(url, method, params, 10000, 30000, this.getApplicationContext());
			if (respuesta != null) {
				try {
					m_2 respSolicitud = respuesta.G("result").E(0).p();
					g_2 lista = respSolicitud.G("VALORES");
					// Borramos los colores antes de restablecerlos
					if (clearBeforeSync) {
						if (this.session.getFunctionError().equals("Colores"))
							database.clearCache3();
					}
					for (int i = 0; i < lista.size() && session.isImport(); i++) {
						// Actualizamos el dialog
						int totalTitulo = lista.size();
						int progresoTitulo = i + 1;
						this.updateNotificationProgress(totalTitulo, progresoTitulo, this.getString(R.string.dialog_restablecer_datos_colores_mensaje), false);
						this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 2, this.getString(R.string.label_restablecer_colores), lista.size(), i + 1);
						// Se comprueban los valores y se insertan
						m_2 datosColor = lista.E(i).p();
						// CODIGO is required here. Any exception while reading a row ends the
						// whole attempt, and rows already inserted stay.
						String cod = datosColor.F("CODIGO").v();
						String desc = (datosColor.F("DESCRIPCION").y()) ? "" : datosColor.F("DESCRIPCION").v();
						float cant = (datosColor.F("CAPACIDAD").y()) ? 0 : datosColor.F("CAPACIDAD").g();
						// Each colour is stamped with the time it was inserted, not a time from
						// the server.
						Calendar fecha = Calendar.getInstance();
						Color2 color = new Color2(cod, desc, "", cant, fecha.getTimeInMillis());
						database.insert(color);
						// The last processed colour code is recorded per row, so an interrupted
						// restore leaves the last code reached.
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



	private int restablecerContadorServidor() {

		LogReporter.onlineLogging("ServRestablecerDatos", "Restableciendo Contador servidor...");

		int estado = 0;
		m_2 respuesta;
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
					m_2 respSolicitud = respuesta.G("result").E(0).p();
					g_2 lista = respSolicitud.G("VALORES");
					// Only the first entry of VALORES is read. An empty list throws and counts as
					// a failed attempt.
					m_2 movSinc = lista.E(0).p();
					String fecha = movSinc.F("FECHA").v();
					int numero = movSinc.F("NUMERO").h();
					
					Calendar calFecha = DateUtils.parseDateTime(fecha, false);
					// If FECHA does not parse, estado stays 0 and the attempt is retried.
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
				estado = 1;
			}
		} while (estado != 1 && ++reintentos <= VECES_QLINK_REINTENTO_SERVICIO && session.isImport());
		return estado;
	}



	private int restablecerContratoMant() {
		// Comprobamos que la versión es la adecuada
		int versionEsperada = 47;
		// Servers below version 47 have no contracts service. The step is skipped and reported as
		// success so the overall restore goes on.
		if (this.session.getQlinkVersionCode() < versionEsperada)
			return 1;
		LogReporter.onlineLogging("ServRestablecerDatos", "Restableciendo Contratos mantenimiento...");
		int estado = 0;
		m_2 respuesta;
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
					m_2 respSolicitud = respuesta.G("result").E(0).p();
					g_2 lista = respSolicitud.G("VALORES");

					// Borramos los contratos de mantenimiento antes de restablecerlos
					if (clearBeforeSync) {
						if (this.session.getFunctionError().equals("Contratos Mant"))
							database.resetFlags2();
					}

					for (int i = 0; i < lista.size() && session.isImport(); i++) {
						// Actualizamos el dialog
						int totalTitulo = lista.size();
						int progresoTitulo = i + 1;
						this.updateNotificationProgress(totalTitulo, progresoTitulo, this.getString(R.string.dialog_restablecer_datos_contrato_mant), false);
						this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 31,  this.getString(R.string.label_restablecer_contrato_mant), lista.size(), i + 1);
						// Se comprueban los valores y se insertan
						m_2 jsonContratoMant = lista.E(i).p();
						int numContrato = jsonContratoMant.F("NUMERO").h();
						String feAlta = null, feVenci = null;
						if (!(jsonContratoMant.F("FECHA") == null || jsonContratoMant.F("FECHA").y()))
							feAlta = jsonContratoMant.F("FECHA").v();
						if (!(jsonContratoMant.F("VENCIMIENTO") == null || jsonContratoMant.F("VENCIMIENTO").y()))
							feVenci = jsonContratoMant.F("VENCIMIENTO").v();
						int codigoClien = 0;
						String tipoCont = null, refCont = null;
						int autoRenovar = 0, duracion = 0;
						float dto = 0;

						// A missing CLIENTE becomes 0, which can never match a company, so that
						// contract is skipped.
						codigoClien = (jsonContratoMant.F("CLIENTE") == null) ? 0 : jsonContratoMant.F("CLIENTE").h();

						if (!(jsonContratoMant.F("TIPO_CONTRATO") == null || jsonContratoMant.F("TIPO_CONTRATO").y()))
							tipoCont = jsonContratoMant.F("TIPO_CONTRATO").v();
						if (!(jsonContratoMant.F("REFERENCIA") == null || jsonContratoMant.F("REFERENCIA").y()))
							refCont = jsonContratoMant.F("REFERENCIA").v();
						if (!(jsonContratoMant.F("RENOVAR") == null || jsonContratoMant.F("RENOVAR").y()))
							autoRenovar = jsonContratoMant.F("RENOVAR").h() ;
						if (!(jsonContratoMant.F("DURACION") == null || jsonContratoMant.F("DURACION").y()))
							duracion =  jsonContratoMant.F("DURACION").h() ;

						// A missing DTO gives a discount of 0. A null DTO value is not checked.
						dto = (jsonContratoMant.F("DTO") == null) ? 0 : jsonContratoMant.F("DTO").g();

						long feAltaMillis = DateUtils.parseDateTimeMillis(feAlta, true);
						long feVenciMillis = DateUtils.parseDateTimeMillis(feVenci, true);

						// Buscamos la empresa si existe
						int codEmpresa = database.searchEmpresa(codigoClien);
						boolean existe = ((codEmpresa != 0) && (database.isCompanyPresent(codEmpresa)));

						if (tipoCont != null && !database.isLinkPresent(tipoCont))
							existe = false;

						if (existe){
							OrderRef cont = new OrderRef(numContrato, feAltaMillis, feVenciMillis, codEmpresa, tipoCont, refCont, autoRenovar, duracion, dto);
							database.insertLink(cont);
						}
						// The last processed contract number is recorded after each row, whether
						// or not it was inserted.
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
	 * tipoDoc selects the progress texts and the divisor. Unknown types use the generic texts and
	 * divisor 5.
	 */
	private int restablecerDocumentos(final char tipoDoc) {

		LogReporter.onlineLogging("ServRestablecerDatos", "Restableciendo Documentos...");

		int estado = 0;
		m_2 jsonDocumento;
		m_2 respuesta;
		final Context context = this.getApplicationContext();

		// Si se interrumpió el restablecimiento de documentos, se continúa desde el último documento guardado
		int ejercicio = 0, numero = 0;
		// Resume only applies while clearing and when the last interrupted step was "Documentos".
		// The saved marker has the form tipo¤ejercicio¤numero, split on U+00A4. It is used only if
		// its type matches tipoDoc. A malformed or empty marker throws, the exception is caught,
		// and the restore starts from 0/0.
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
			// A restore that is not resuming first deletes the signature and document directories,
			// so nothing from an earlier run is left behind.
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
		// DIAS, TIPO, EJERCICIO and NUMERO are appended in both branches, after the base
		// parameters.
		params.add(new RequestParam("DIAS", this.session.getDataControlSales()));
		params.add(new RequestParam("TIPO", tipoDoc));
		params.add(new RequestParam("EJERCICIO", ejercicio));
		// EJERCICIO and NUMERO are copied into the request once, before the loop. Each retry asks
		// again from this same resume point, not from the last document saved during a failed
		// attempt. Both are 0 when there is no saved marker for this tipoDoc.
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
					m_2 respSolicitud = respuesta.G("result").E(0).p();
					g_2 lista = respSolicitud.G("VALORES");
					List<DocumentRef> listaDocs = new ArrayList<>();
					// Obtenemos los datos de las diferentes líneas
					for (int i = 0; i < lista.size() && session.isImport(); i++) {
						jsonDocumento = lista.E(i).p();
						// These overwrite the resume variables, but the request parameters built
						// above keep the values from before the loop.
						ejercicio = jsonDocumento.F("EJERCICIO").h();
						char tipo = jsonDocumento.F("TIPO").v().charAt(0);
						numero = jsonDocumento.F("NUMERO").h();
						listaDocs.add(new DocumentRef(ejercicio, tipo, numero));
					}
					// Success is set once the list is read, so an empty VALORES returns 1 without
					// importing anything.
					estado = 1;
					// Guardamos los datos de las líneas (en cada documento los datos de la cabecera)
					for (int i = 0; i < listaDocs.size() && session.isImport(); i++) {
						// Actualizamos el dialog
						int totalTitulo = listaDocs.size();
						int progresoTitulo = i + 1;
						this.updateNotificationProgress(totalTitulo, progresoTitulo, msgDialogo, false);
						// Integer division by the per-type divisor. For 'A' (divisor 3), item 7
						// reports 7 / 3 = 2.
						this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 22, msgLabel, listaDocs.size(), (progresoTitulo / numDecimalesComprobacion));
						DocumentRef docArrayItem = listaDocs.get(i);


						// Insertar documentos.
						estado = customerSync.importDocument(docArrayItem.getEjercicio(), this.session.getDeviceChannel(), docArrayItem.getTipo(), docArrayItem.getNumero(), context, database).getInt("resultado");
						// Guardar la ruta del documento para luego reintentarlo si falla.
						if (estado == 1) {
							// The marker is written after every imported document, so an
							// interruption resumes after it. For example, tipo 'F', ejercicio 5
							// and numero 120 give "F¤5¤120".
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

}
