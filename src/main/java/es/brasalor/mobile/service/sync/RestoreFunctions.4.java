package es.brasalor.mobile.service.sync;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.cargo.CargoItem;
import app.cargo.CargoRecord;
import app.cargo.CarLoad;
import app.document.model.ArticleBarcodeRecord;
import app.document.model.SizeVariant;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import app.clients.CodeLabel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import request.SyncRequest;

/**
 * Server restore and import calls. The restore methods return 1 on success, 0 on a processing
 * error and -1 when the service gives no response. importLoad uses 10 instead of 0 for a
 * processing error.
 */
public class RestoreFunctions {
	private static RestoreFunctions instance;
	private static HttpConnection httpClient;
	private boolean cancelled = false;

	/**
	 * Método para sincronizar la tabla tallasArtCodBarras desde el servicio.
	 *
	 * @param recordId Identificador único del artículo de la tabla indicada.
	 * @param artBarAutonum Código del artículo enviado al servicio.
	 * @param color Código del color.
	 * @param talla Talla del artículo.
	 * @param context Contexto de la aplicación.
	 * @param db Base de datos con la que se va a trabajar.
	 * @return Código de resultado de la operación: <b>1</b> si ha finalizado correctamente, <b>0</b> si se ha producido algún error y <b>-1</b> si el Web Service no ha contestado.
	 */
	public int restoreSizeBarcodes(final int recordId, final int artBarAutonum,
	 final String color, final int talla, final Context context, final DatabaseFacade db) {
		//Código de resultado de la operación
		int resultado = 0;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Art\u00edculo " + artBarAutonum + ". TallasArtCodBarras. Color: " + color + ". Talla: " + talla + "...");

		//Configuración guardada
		AppSettings appSettings = AppSettings.getInstance(context);

		//Parámetros a enviar al servidor
		List<RequestParam> params = new ArrayList<>();
		//Variables usadas para realizar el request
		String requestMethod;
		String address = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_TALLASARTCODBARRAS));

		// Services from version 37 on take POST, with the common parameters from
		// buildRequestParams replacing the empty list. Older services take GET with only EMPRESA.
		// The item parameters are appended after either branch.
		if(appSettings.getQlinkVersionCode() >= 37) {
			//Versions 37 and later use POST
			requestMethod = "POST";
			params = ServerConnector.buildRequestParams(context);
		}
		else { //Previous versions used GET method
			requestMethod = "GET";
			params.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
		}
		params.add(new RequestParam("ARTICULO", artBarAutonum));
		params.add(new RequestParam("COLOR", color));
		params.add(new RequestParam("TALLA", talla));

		//Paso parámetros, y obtendo salida del Servidor
		JsonObject httpData = httpClient.sendRequestWithParams(address, requestMethod, params, 10000, 30000, context);

		//Si no ha habido respuesta del Web Service
		if (httpData == null)
			resultado = -1;
		else { //Ha habido respuesta del Web Service
			// Result 1 is reached whenever the loop ends without throwing, including when
			// cancelled stops it early or the array is empty. There is no retry here, so one
			// failed request or parse decides the result.
			try { //Intento recorrer la respuesta, y lo que contiene el objeto
				//Objeto JSON principal
				JsonArray objetoJSON = ServerConnector.parseItems(httpData); //Convierto la respuesta en un array con los datos

				//Recorro cada registro del JSON
				for (int index = 0; index < objetoJSON.size() && !cancelled; ++index) {
					//Registro actual
					JsonObject registroJSON = objetoJSON.get(index).getAsJsonObject();

					// CODIGOBARRAS may be absent or null and is then stored as null. CAJAS and
					// UNIDADES must be present, since get() returns null for a missing key. A
					// missing key throws, the catch leaves the result at 0, and rows already
					// written stay written.
					String codigoBarras = registroJSON.get("CODIGOBARRAS") == null || registroJSON.get("CODIGOBARRAS").isJsonNull() ? null : registroJSON.get("CODIGOBARRAS").getAsString();
					float cajas = registroJSON.get("CAJAS").isJsonNull() ? 0 : registroJSON.get("CAJAS").getAsFloat();
					float unidades = registroJSON.get("UNIDADES").isJsonNull() ? 0 : registroJSON.get("UNIDADES").getAsFloat();

					//Nuevo objeto que representa el código de barras del artículo
					ArticleBarcodeRecord record = new ArticleBarcodeRecord(recordId, color, talla, codigoBarras, cajas, unidades);

					//Solo hay que hacer algo si el artículo existe, el color existe y la talla existe
					if(db.existsMatch(recordId, color, talla)) {
						//Si no existe el código de barras
						if(!db.matchesKey(recordId, color, talla, codigoBarras))
							//Inserto el código de barras
							db.insertGroupEntry(record);
						else //Si sí existe
							//Actualizo el código de barras
							db.saveParam(record);
					}
				}

				//Resultado correcto
				resultado = 1;
			} catch (Exception e) { //Ocurre una excepción al obtener el objeto JSON
				// Any row that throws aborts the remaining rows, and the error is logged with the
				// keys that identify the request.
				e.printStackTrace();

				LogReporter.logException(context, e, "Restablecer tallasArtCodBarras - codEmpresa: " + appSettings.getErpCompanyCode() +
				 ", autonumArt: " + recordId + ", codColor: " + color + ", talla: " + talla);

				LogReporter.recordCrashlyticsException(e);
			}
		}
		//Respuesta devuelta por el Servidor
		return resultado;
	}

	/**
	 * Método para sincronizar las tablas tallasArt desde el servicio.
	 *
	 * @param autonumArtQLink Identificador único del artículo de la tabla indicada.
	 * @param codArticuloQLink Código del artículo.
	 * @param context Contexto de la aplicación.
	 * @param db Base de datos con la que se va a trabajar.
	 * @return Código de resultado de la operación: <b>1</b> si ha finalizado correctamente, <b>0</b> si se ha producido algún error y <b>-1</b> si el Web Service no ha contestado.
	 */
	protected int restoreArticleSizes(final int autonumArtQLink, final int codArticuloQLink, final Context context, final DatabaseFacade db) {
		//Código de resultado de la operación
		int resultado = 0;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Art\u00edculo " + codArticuloQLink + ". TallasArt...");

		//Configuración guardada
		AppSettings appSettings = AppSettings.getInstance(context);

		//Parámetros a enviar al servidor
		List<RequestParam> params = new ArrayList<>();
		//Variables usadas para realizar el request
		String requestMethod;
		String address = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_TALLASART));

		if(appSettings.getQlinkVersionCode() >= 37) {
			//Versions 37 and later use POST
			requestMethod = "POST";
			params = ServerConnector.buildRequestParams(context);
		}
		else { //Previous versions used GET method
			requestMethod = "GET";
			params.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
		}
		params.add(new RequestParam("ARTICULO", codArticuloQLink));

		/* Generación del código que hace las peticiones al WS de QLinkMobile para pedir información */
		for (int intento = 1; intento <= 3 && resultado != 1; intento++) {
			//Aviso de reintento de petición al Web Service
			if(intento > 1)
				pause();

			//Paso parámetros, y obtendo salida del Servidor
			JsonObject httpData = httpClient.sendRequestWithParams(address, requestMethod, params, 10000, 30000, context);

			//Si no ha habido respuesta del Web Service
			if (httpData == null)
				resultado = -1;
			else { //Ha habido respuesta del Web Service
				// This body runs up to 3 times, with pause() before each retry, until an attempt
				// yields 1. Both -1 (no response) and 0 (exception) lead to another attempt, and
				// the last attempt's value is returned.
				try { //Intento recorrer la respuesta, y lo que contiene el objeto
					//Objeto JSON principal
					final JsonArray objetoJSON = ServerConnector.parseItems(httpData); //Convierto la respuesta en un array con los datos

					//Recorro cada registro del JSON
					for (int i = 0; i < objetoJSON.size() && !cancelled; i++) {
						//Registro actual
						final JsonObject registroJSON = objetoJSON.get(i).getAsJsonObject();

						// COLOR may be JSON null and then becomes a null colour key. TALLA has no
						// null check, so a null or missing size throws and fails the whole
						// attempt.
						final String codColor = registroJSON.get("COLOR").isJsonNull() ? null : registroJSON.get("COLOR").getAsString();
						final int talla = registroJSON.get("TALLA").getAsInt();
						// Missing descriptions become "" rather than null, unlike the colour.
						final String descTalla = registroJSON.get("DESCRIPCION").isJsonNull() ? "" : registroJSON.get("DESCRIPCION").getAsString();
						final String detalleTalla = registroJSON.get("DETALLE").isJsonNull() ? "" : registroJSON.get("DETALLE").getAsString();
						final float peso = registroJSON.get("PESO").isJsonNull() ? 0 : registroJSON.get("PESO").getAsFloat();
						final float largo = registroJSON.get("LARGO").isJsonNull() ? 0 : registroJSON.get("LARGO").getAsFloat();
						final float ancho = registroJSON.get("ANCHO").isJsonNull() ? 0 : registroJSON.get("ANCHO").getAsFloat();
						final float alto = registroJSON.get("ALTO").isJsonNull() ? 0 : registroJSON.get("ALTO").getAsFloat();
						final float volumen = registroJSON.get("VOLUMEN").isJsonNull() ? 0 : registroJSON.get("VOLUMEN").getAsFloat();
						final float unidadesCaja = registroJSON.get("UNIDADES_CAJA").isJsonNull() ? 0 : registroJSON.get("UNIDADES_CAJA").getAsFloat();
						// The barcode defaults to "" here, while restoreSizeBarcodes stores a
						// missing barcode as null.
						String codBarras = "";

						//Si trae código de barras el artículo
						if(!registroJSON.get("CODIGOBARRAS").isJsonNull())
							codBarras = registroJSON.get("CODIGOBARRAS").getAsString();

						//Momento en que se actualiza la tabla
						final long lastStatus = Calendar.getInstance().getTimeInMillis();

						// lastStatus is read per row, so rows from one response can carry slightly
						// different timestamps. Each row that exists locally then triggers a
						// restoreSizeBarcodes request whose result is not checked, with the
						// article pair passed in swapped order as recordId and artBarAutonum.
						SizeVariant record = new SizeVariant(autonumArtQLink, codColor, talla, descTalla, detalleTalla, peso, largo, ancho, alto, volumen, unidadesCaja, lastStatus, codBarras);

						//Solo hay que hacer algo si el artículo existe y el color art existe
						if(db.existsRecord(autonumArtQLink, codColor)) {
							//Si no existe la talla
							if(!db.existsMatch(autonumArtQLink, codColor, talla))
								//Inserto tallasArt
								db.insertFragmentItem(record);
							else //Si sí existe
								//Actualizo tallasArt
								db.saveItem(record);

							//Descarga la información de tallasArtCodBarras
							restoreSizeBarcodes(autonumArtQLink, codArticuloQLink, codColor, talla, context, db);
						}
					}

					//Resultado correcto
					resultado = 1;
				} catch (Exception e) { //Ocurre una excepción al obtener el objeto JSON
					// Earlier attempts only print the stack trace. Logging and crash reporting
					// happen once, on the third failure.
					e.printStackTrace();

					if (intento == 3) {
						LogReporter.logException(context, e, "Restablecer tallasArt - codEmpresa: " + appSettings.getErpCompanyCode() + ", articuloQLink: " + codArticuloQLink);

						LogReporter.recordCrashlyticsException(e);
					}

					// Resetting to 0 keeps the loop going, because a partly processed attempt
					// never set 1.
					resultado = 0;
				}
			}
		}
		//Respuesta devuelta por el Servidor
		return resultado;
	}

	/**
	 * Método para sincronizar las tablas zonas desde el servicio.
	 *
	 * @param codZona Código de la zona a restablecer.
	 * @param context Contexto de la aplicación.
	 * @param db Base de datos con la que se va a trabajar.
	 * @return Código de resultado de la operación: <b>1</b> si ha finalizado correctamente, <b>0</b> si se ha producido algún error y <b>-1</b> si el Web Service no ha contestado.
	 */
	protected int restoreZone(final int codZona, final Context context, final DatabaseFacade db) {
		//Código de resultado de la operación
		int resultado = 0;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Zona " + codZona + "...");

		//Configuración guardada
		AppSettings appSettings = AppSettings.getInstance(context);

		//Parámetros a enviar al servidor
		List<RequestParam> params = new ArrayList<>();
		//Variables usadas para realizar el request
		String requestMethod;
		String address = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_ZONA));

		if(appSettings.getQlinkVersionCode() >= 37) {
			//Versions 37 and later use POST
			requestMethod = "POST";
			params = ServerConnector.buildRequestParams(context);
		}
		else { //Previous versions used GET method
			requestMethod = "GET";
			params.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
		}
		params.add(new RequestParam("ZONA", codZona));

		/* Generación del código que hace las peticiones al WS de QLinkMobile para pedir información */
		for (int intento = 1; intento <= 3 && resultado != 1; intento++) {
			//Aviso de reintento de petición al Web Service
			if(intento > 1)
				pause();

			//Paso parámetros, y obtendo salida del Servidor
			JsonObject httpData = httpClient.sendRequestWithParams(address, requestMethod, params, 10000, 30000, context);
			// Reset on every attempt. Without it, the catch path would keep the previous attempt's
			// value, for example -1 after a null response.
			resultado = 0;

			//Si no ha habido respuesta del Web Service
			if (httpData == null)
				resultado = -1;
			else {
				// Only the first element is read. An empty array throws on get(0) and counts as a
				// failed attempt, so it is retried.
				try { //Intento recorrer la respuesta, y lo que contiene el objeto
					//Objeto JSON principal
					final JsonArray objetoJSON = ServerConnector.parseItems(httpData); //Convierto la respuesta en un array con los datos

					//Único registro de la zona
					final JsonObject registroJSON = objetoJSON.get(0).getAsJsonObject();

					// A null description is stored as "". A missing DESCRIPCION key throws.
					String descripcion = registroJSON.get("DESCRIPCION").isJsonNull() ? "" : registroJSON.get("DESCRIPCION").getAsString();
					db.insertVisit(new CodeLabel(codZona, descripcion));

					//Resultado correcto
					resultado = 1;
				} catch (Exception e) {
					e.printStackTrace();

					if(intento == 3) {
						LogReporter.logException(context, e, "restablecerZonaGSON - codEmpresa: " + appSettings.getErpCompanyCode() + ", codZona: " + codZona);
						LogReporter.recordCrashlyticsException(e);
					}
				}
			}
		}
		//Respuesta devuelta por el Servidor
		return resultado;
	}

	/**
	 * Only the loops in restoreSizeBarcodes and restoreArticleSizes read this flag. importLoad
	 * stops on appSettings.isImport() instead.
	 */
	public void setCancelled(final boolean isCancelled) {
		this.cancelled = isCancelled;
	}

	/**
	 * Importa una carga con sus líneas y tallas desde el servicio, con hasta 3 intentos.
	 *
	 * @return <b>1</b> si ha finalizado correctamente, <b>10</b> si se ha producido algún error y <b>-1</b> si el Web Service no ha contestado.
	 */
	protected int importLoad(final int year, final int channel, final char type, final int number, final Context context, final DatabaseFacade db) {
		//Resultado por defecto
		int resultado = 0;

		//Configuración guardada
		final AppSettings appSettings = AppSettings.getInstance(context);

		//Parámetros a enviar al servidor
		List<RequestParam> params = new ArrayList<>();
		//Variables usadas para realizar el request
		String requestMethod;
		String address = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_SINC_CARGA));

		if(appSettings.getQlinkVersionCode() >= 37) {
			//Versions 37 and later use POST
			requestMethod = "POST";
			params = ServerConnector.buildRequestParams(context);
		}
		else { //Previous versions used GET method
			requestMethod = "GET";
			int codEmpresa = appSettings.getErpCompanyCode();
			params.add(new RequestParam("EMPRESA", codEmpresa));
		}
		// The four values EJERCICIO, CANAL, TIPO and NUMERO identify the load. The same four are
		// used for the local checkRange/deleteLoad and for every line and size row.
		params.add(new RequestParam("EJERCICIO", year));
		params.add(new RequestParam("CANAL", channel));
		params.add(new RequestParam("TIPO", type));
		params.add(new RequestParam("NUMERO", number));

		//Variables usadas para realizar el request
		JsonArray objetoJSON;

		/* Generación del código que hace las peticiones al WS de QLinkMobile para pedir información */
		for (int intento = 1; intento <= 3 && resultado != 1; intento++) {
			//Aviso de reintento de petición al Web Service
			if(intento > 1)
				pause();

			//Paso parámetros, y obtendo salida del Servidor
			final JsonObject httpData = httpClient.sendRequestWithParams(address, requestMethod, params, 10000, 30000, context);

			//Si no ha habido respuesta del Web Service
			if (httpData == null)
				resultado = -1;
			else { //Ha habido respuesta del Web Service
				// Every attempt sets -1, 1 or 10, so the initial 0 is never returned. An empty
				// array changes nothing locally and still yields 1.
				try {
					//Objeto JSON principal
					objetoJSON = ServerConnector.parseItems(httpData); //Convierto la respuesta en un array con los datos

					//Si existe al menos un registro
					if(objetoJSON.size() > 0) {
						//Recupero el objeto del JSON
						//Registro actual
						final JsonObject infoJSON = objetoJSON.get(0).getAsJsonObject();

						//Creo medias variables para añadir
						final char origen = infoJSON.get("ORIGEN") == null || infoJSON.get("ORIGEN").isJsonNull() ? '*' : infoJSON.get("ORIGEN").getAsString().charAt(0);
						// These header fields are read without a null key check, so each must be
						// present in the response even when its value is JSON null. ORIGEN is the
						// exception: it may be absent and then defaults to '*'.
						final int rep = infoJSON.get("REPRESENTANTE").isJsonNull() ? 0 : infoJSON.get("REPRESENTANTE").getAsInt();
						final String fecha = infoJSON.get("FECHA").isJsonNull() ? null : infoJSON.get("FECHA").getAsString();
						final String fechaCreacion = infoJSON.get("FECHA_CREACION") == null ? null : infoJSON.get("FECHA_CREACION").getAsString();
						final int tarifa = infoJSON.get("TARIFA").isJsonNull() ? 0 : infoJSON.get("TARIFA").getAsInt();
						final int almacenOrigen = infoJSON.get("ALMACEN_ORIGEN").isJsonNull() ? 0 : infoJSON.get("ALMACEN_ORIGEN").getAsInt();
						final int almacenDestino = infoJSON.get("ALMACEN_DESTINO").isJsonNull() ? 0 : infoJSON.get("ALMACEN_DESTINO").getAsInt();
						final double cantidad = infoJSON.get("CANTIDAD").isJsonNull() ? 0 : infoJSON.get("CANTIDAD").getAsDouble();
						final int bultos = infoJSON.get("BULTOS").isJsonNull() ? 0 : infoJSON.get("BULTOS").getAsInt();
						final float volumen = infoJSON.get("VOLUMEN").isJsonNull() ? 0 : infoJSON.get("VOLUMEN").getAsFloat();
						final float peso = infoJSON.get("PESO").isJsonNull() ? 0 : infoJSON.get("PESO").getAsFloat();
						final String observaciones = infoJSON.get("OBSERVACIONES").isJsonNull() ? null : infoJSON.get("OBSERVACIONES").getAsString();
						final int ejercicioLocal = infoJSON.get("EJERCICIO_LOCAL").isJsonNull() ? 0 : infoJSON.get("EJERCICIO_LOCAL").getAsInt();
						final int numeroLocal = infoJSON.get("NUMERO_LOCAL").isJsonNull() ? 0 : infoJSON.get("NUMERO_LOCAL").getAsInt();
						final JsonArray detalles = infoJSON.getAsJsonArray("DETALLES");

						//Fechas recibidas
						final Calendar auxFecha = DateUtils.parseDateTime(fecha, true);
						// Both dates are parsed and then dereferenced, so the header needs FECHA
						// and FECHA_CREACION values that parseDateTime can turn into a Calendar.
						final Calendar auxFechaCreacion = DateUtils.parseDateTime(fechaCreacion, true);

						final SyncFunctions funcionesSinc = SyncFunctions.getInstance();

						// Dates are stored on the load as epoch milliseconds.
						final long dateMillis = auxFecha.getTimeInMillis();
						final long dateCreateMillis = auxFechaCreacion.getTimeInMillis();

						CargoRecord cargoRecord = new CargoRecord(year, channel, type, number, origen, rep, dateMillis, dateCreateMillis,
						 tarifa, almacenOrigen, almacenDestino, cantidad, bultos, volumen, peso, observaciones, 2,
						 true, true, ejercicioLocal, numeroLocal);

						//Si esa carga ya está almacenada en BD, se intenta eliminar
						if(db.checkRange(year, channel, type, number)) {
							// A failed delete is swallowed. The second checkRange then finds the
							// load still present and skips the insert, so the old copy stays and
							// the method still returns 1. Deleting first is also what lets a retry
							// after a partial import start from an empty load.
							try {
								db.deleteLoad(year, channel, type, number);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						//Si no hay carga sincronizada
						if(!db.checkRange(year, channel, type, number)) {
							//Inserto la carga creada
							db.countEntries(cargoRecord);

							//Contenedor de cargaArt
							CarLoad registroCargaArt;
							//Contenedor de cargaArtTallas
							CargoItem registroCargaArtTallas;

							// These are declared once and reassigned for every line. Each branch
							// below assigns all of them, so no value carries over from a previous
							// line.
							String colorComp, codArt, surtido, lote, fechaCaducidad, descripcion, obsLinea;
							char auxTipoArt, origenPrecio, origenOferta;
							int auxCodArt;
							char tipoOferta;
							String codOferta;
							int bultos2, categoriaVenta, linea;
							long auxFechaCad;
							float multiplicador, unidadesCaja, cant, precio, dto, impDto;
							double importeTotal;
							boolean isGift;
							JsonArray detallesLinea;

							//Recorro cada registro del JSON
							for (int i = 0; i < detalles.size() && appSettings.isImport(); ++i) {
								//Registro actual
								final JsonObject registroJSONLinea = detalles.get(i).getAsJsonObject();
								// LINEA is read without checks, so a line without it throws and
								// fails the attempt.
								linea = registroJSONLinea.get("LINEA").getAsInt();

								//Comprobación del tipo del artículo
								if ((registroJSONLinea.get("TIPOART") != null) && !registroJSONLinea.get("TIPOART").isJsonNull() && (registroJSONLinea.get("TIPOART").getAsString() != null) && !registroJSONLinea.get("TIPOART").getAsString().isEmpty())
									auxTipoArt = registroJSONLinea.get("TIPOART").getAsString().charAt(0);
								else //Si es nulo el campo TIPO ART, se deja asignado el artículo en blanco
									auxTipoArt = '*';

								//Comprobación del código del artículo
								if ((registroJSONLinea.get("ARTICULO") != null) && !registroJSONLinea.get("ARTICULO").isJsonNull())
									auxCodArt = registroJSONLinea.get("ARTICULO").getAsInt();
								else //Si es nulo el código del artículo, se deja vacío
									auxCodArt = 0;

								//Comprobación del código QLinkST del artículo
								if ((registroJSONLinea.get("COD_ARTICULO") != null) && !registroJSONLinea.get("COD_ARTICULO").isJsonNull())
									codArt = registroJSONLinea.get("COD_ARTICULO").getAsString();
								else //Si es nulo el código QLinkST del artículo, se deja vacío
									codArt = null;

								//Comprobación del lote
								if ((registroJSONLinea.get("LOTE") != null) && !registroJSONLinea.get("LOTE").isJsonNull())
									lote = registroJSONLinea.get("LOTE").getAsString();
								else //Si es nulo el lote, se deja vacío
									lote = null;

								//Comprobación de la fecha de caducidad
								if ((registroJSONLinea.get("FECHA_CADUCIDAD") != null) && !registroJSONLinea.get("FECHA_CADUCIDAD").isJsonNull())
									fechaCaducidad = registroJSONLinea.get("FECHA_CADUCIDAD").getAsString();
								else //Si es nula la fecha de caducidad, se deja vacía
									fechaCaducidad = null;

								//Comprobación del código del color
								if ((registroJSONLinea.get("COLOR") != null) && !registroJSONLinea.get("COLOR").isJsonNull())
									colorComp = registroJSONLinea.get("COLOR").getAsString();
								else //Si es nulo el código del color, se deja vacío
									colorComp = null;

								//Comprobación del código del surtido
								if ((registroJSONLinea.get("SURTIDO") != null) && !registroJSONLinea.get("SURTIDO").isJsonNull())
									surtido = registroJSONLinea.get("SURTIDO").getAsString();
								else //Si es nulo el código del surtido, se deja vacío
									surtido = null;

								//Comprobación de la descripción del artículo
								if ((registroJSONLinea.get("DESCRIPCION") != null) && !registroJSONLinea.get("DESCRIPCION").isJsonNull())
									descripcion = registroJSONLinea.get("DESCRIPCION").getAsString();
								else //Si es nula la descripción del artículo, se deja vacío
									descripcion = null;

								//Comprobación de los bultos solicitados
								if ((registroJSONLinea.get("BULTOS") != null) && !registroJSONLinea.get("BULTOS").isJsonNull())
									bultos2 = registroJSONLinea.get("BULTOS").getAsInt();
								else //Si son nulos los bultos solicitados, se deja vacío
									bultos2 = 0;

								//Comprobación del multiplicador
								if ((registroJSONLinea.get("MULTIPLICADOR") != null) && !registroJSONLinea.get("MULTIPLICADOR").isJsonNull())
									multiplicador = registroJSONLinea.get("MULTIPLICADOR").getAsFloat();
								else //Si es nulo el multiplicador, se deja vacío
									multiplicador = 0;

								//Comprobación de las unidades por caja
								if ((registroJSONLinea.get("UNIDADES_CAJA") != null) && !registroJSONLinea.get("UNIDADES_CAJA").isJsonNull())
									unidadesCaja = registroJSONLinea.get("UNIDADES_CAJA").getAsFloat();
								else //Si son nulas las unidades por caja, se deja vacío
									unidadesCaja = 0;

								//Comprobación de la cantidad
								if ((registroJSONLinea.get("CANTIDAD") != null) && !registroJSONLinea.get("CANTIDAD").isJsonNull())
									cant = registroJSONLinea.get("CANTIDAD").getAsFloat();
								else //Si es nula la cantidad, se deja vacío
									cant = 0;

								//Comprobación del precio
								if ((registroJSONLinea.get("PRECIO") != null) && !registroJSONLinea.get("PRECIO").isJsonNull())
									precio = registroJSONLinea.get("PRECIO").getAsFloat();
								else //Si es nulo el precio, se deja vacío
									precio = 0;

								//Comprobación del dto
								if ((registroJSONLinea.get("DTO") != null) && !registroJSONLinea.get("DTO").isJsonNull())
									dto = registroJSONLinea.get("DTO").getAsFloat();
								else //Si es nulo el dto, se deja vacío
									dto = 0;

								//Comprobación del importe del dto
								if ((registroJSONLinea.get("DTO_IMPORTE") != null) && !registroJSONLinea.get("DTO_IMPORTE").isJsonNull())
									impDto = registroJSONLinea.get("DTO_IMPORTE").getAsFloat();
								else //Si es nulo el importe del dto, se dejan vacíos
									impDto = 0;

								//Comprobación del origen del precio
								if ((registroJSONLinea.get("ORIGEN_PRECIO") != null) && !registroJSONLinea.get("ORIGEN_PRECIO").isJsonNull() && !registroJSONLinea.get("ORIGEN_PRECIO").getAsString().isEmpty())
									origenPrecio = registroJSONLinea.get("ORIGEN_PRECIO").getAsString().charAt(0);
								else //Si es nulo el origen del precio, se deja vacío
									origenPrecio = '*';

								//Comprobación del origen de la oferta
								if ((registroJSONLinea.get("ORIGEN_OFERTA") != null) && !registroJSONLinea.get("ORIGEN_OFERTA").isJsonNull() && !registroJSONLinea.get("ORIGEN_OFERTA").getAsString().isEmpty())
									origenOferta = registroJSONLinea.get("ORIGEN_OFERTA").getAsString().charAt(0);
								else //Si es nulo el origen de la oferta, se deja vacío
									origenOferta = '*';

								//Comprobación del tipo de oferta
								if ((registroJSONLinea.get("TIPO_OFERTA") != null) && !registroJSONLinea.get("TIPO_OFERTA").isJsonNull() && !registroJSONLinea.get("TIPO_OFERTA").getAsString().isEmpty())
									tipoOferta = registroJSONLinea.get("TIPO_OFERTA").getAsString().charAt(0);
								else //Si es nulo el tipo de oferta, se deja vacío
									tipoOferta = '*';

								//Comprobación del código de la oferta aplicada
								if ((registroJSONLinea.get("OFERTA_CODIGO") != null) && !registroJSONLinea.get("OFERTA_CODIGO").isJsonNull() && !registroJSONLinea.get("OFERTA_CODIGO").getAsString().isEmpty())
									codOferta = registroJSONLinea.get("OFERTA_CODIGO").getAsString();
								else //Si es nulo el código de la oferta aplicada, se deja vacío
									codOferta = null;

								//Comprobación de si la oferta aplicada es regalo
								if ((registroJSONLinea.get("OFERTA_ES_REGALO") != null) && !registroJSONLinea.get("OFERTA_ES_REGALO").isJsonNull() && registroJSONLinea.get("OFERTA_ES_REGALO").getAsInt() == 1)
									isGift = true;
								else //Si es nula, no se regala al cliente
									isGift = false;

								//Comprobación del total de la línea
								if ((registroJSONLinea.get("TOTAL") != null) && !registroJSONLinea.get("TOTAL").isJsonNull())
									importeTotal = registroJSONLinea.get("TOTAL").getAsDouble();
								else //Si es nula el total, se deja vacío
									importeTotal = 0;

								//Comprobación de las observaciones
								if ((registroJSONLinea.get("OBSERVACION") != null) && !registroJSONLinea.get("OBSERVACION").isJsonNull())
									obsLinea = registroJSONLinea.get("OBSERVACION").getAsString();
								else //Si es nula la observación, se deja vacía
									obsLinea = "";

								//Detalle de la línea
								detallesLinea = registroJSONLinea.getAsJsonArray("DETALLES_LINEA");

								// The category looked up from the article code is the key for the
								// colour check and is stored on the line. It becomes 0 if the
								// colour cannot be synced.
								categoriaVenta = db.countCategoriesOf(auxCodArt);

								//Fecha de caducidad importada
								auxFechaCad = DateUtils.parseDateTimeMillis(fechaCaducidad, true);

								//Un color vacío se trata como nulo
								if (colorComp != null && colorComp.isEmpty())
									colorComp = null;

								//Lectura del código de artículo QLinkST
								final String artQLink = (codArt != null && codArt.isEmpty() ? null : codArt);

								//Un surtido vacío se trata como nulo
								if (surtido != null && surtido.isEmpty())
									surtido = null;

								//Lectura salvada del lote
								final String loteFinal = (lote != null && lote.isEmpty() ? null : lote);

								//Si no existe el color del artículo, se sincroniza
								if (colorComp != null && !db.existsRecord(categoriaVenta, colorComp)) {
									// A missing colour is fetched synchronously with the article
									// code as text. The existence check is repeated afterwards
									// because the sync result is not returned.
									funcionesSinc.syncColorArt(new SyncRequest(null, 0, "COLORESART", null, Integer.toString(auxCodArt), colorComp, null, null, "G"), context, db);

									//Si no se ha sincronizado correctamente, se descartan el color y la categoría
									if (!db.existsRecord(categoriaVenta, colorComp)) {
										// Dropping both the colour and the category lets the line
										// still be saved without an unknown colour reference.
										colorComp = null;
										categoriaVenta = 0;
									}
								}

								//Si no existe el surtido, se sincroniza
								if (surtido != null && !db.existsKey(surtido)) {
									// Same pattern as the colour: sync, re-check, and discard the
									// surtido if it is still unknown.
									funcionesSinc.syncSurtido(new SyncRequest(null, 0, "SURTIDOS", null, surtido, null, null, null, "G"), context, db);

									//Si no se ha sincronizado correctamente, se descarta el surtido
									if (!db.existsKey(surtido))
										surtido = null;
								}

								//Nuevo contenedor de línea, para cada una de las líneas del JSON. Se obtienen todos los valores que se han ido recogiendo durante el parseo del JSON.
								registroCargaArt = new CarLoad(year, channel, type, number, linea, descripcion, categoriaVenta, auxTipoArt, artQLink, loteFinal, auxFechaCad, colorComp, surtido, bultos2, multiplicador, unidadesCaja, cant, precio, origenPrecio, dto, impDto, importeTotal, obsLinea, origenOferta, tipoOferta, codOferta, isGift);
								// The line is written before its size rows. If DETALLES_LINEA is
								// missing, detallesLinea is null and the size loop throws after
								// this line is stored, failing the attempt.
								db.countWithFlag(registroCargaArt, false);

								//Recorro cada registro de cargaArtTallas
								for (int j = 0; j < detallesLinea.size() && appSettings.isImport(); ++j) {
									//Registro actual
									final JsonObject registroJSONTalla = detallesLinea.get(j).getAsJsonObject();

									//Tamaño o talla del artículo
									final int talla = registroJSONTalla.get("TALLA") == null || registroJSONTalla.get("TALLA").isJsonNull() ? 0 : registroJSONTalla.get("TALLA").getAsInt();
									// Unlike the line fields, every size field tolerates an absent
									// key and falls back to 0 or null.
									final String descTalla = registroJSONTalla.get("DESCRIPCION") == null || registroJSONTalla.get("DESCRIPCION").isJsonNull() ? null : registroJSONTalla.get("DESCRIPCION").getAsString();
									//Cantidad del artículo
									final float cantidadArt = registroJSONTalla.get("CANTIDAD") == null || registroJSONTalla.get("CANTIDAD").isJsonNull() ? 0 : registroJSONTalla.get("CANTIDAD").getAsFloat();
									//Precio del artículo
									final float precioArt = registroJSONTalla.get("PRECIO") == null || registroJSONTalla.get("PRECIO").isJsonNull() ? 0 : registroJSONTalla.get("PRECIO").getAsFloat();
									//Total del artículo
									final float totalArt = registroJSONTalla.get("TOTAL") == null || registroJSONTalla.get("TOTAL").isJsonNull() ? 0 : registroJSONTalla.get("TOTAL").getAsFloat();
									//Cajas del artículo
									final float cajasArt = registroJSONTalla.get("CAJAS") == null || registroJSONTalla.get("CAJAS").isJsonNull() ? 0 : registroJSONTalla.get("CAJAS").getAsFloat();
									//Unidades de caja del artículo
									final float unidadesCajaArt = registroJSONTalla.get("UNIDADES_CAJA") == null || registroJSONTalla.get("UNIDADES_CAJA").isJsonNull() ? 0 : registroJSONTalla.get("UNIDADES_CAJA").getAsFloat();

									//Nuevo contenedor de talla, para cada una de las líneas del JSON. Se obtienen todos los valores que se han ido recogiendo durante el parseo del JSON.
									registroCargaArtTallas = new CargoItem(year, channel, type, number, linea, talla, descTalla, cantidadArt, precioArt, totalArt, cajasArt, unidadesCajaArt);
									// Each size row reuses the line's key plus its size, so one
									// line can hold many size rows.
									db.insertCargoItem(registroCargaArtTallas);
								}
							}
						}
					}

					//Resultado correcto
					resultado = 1;
				} catch (Exception e) { //Ocurre una excepción al obtener el objeto JSON
					// Any exception, including one in the middle of inserting lines, fails the
					// attempt and leaves the rows written so far. The next attempt removes them
					// through the deleteLoad step.
					e.printStackTrace();

					if (intento == 3) {
						LogReporter.logException(context, e, "importarCarga - ejercicio: " + year + ", canal: " + channel + ", tipo: " + type + ", numero: " + number + ", accion: G");
						LogReporter.recordCrashlyticsException(e);
					}
					// 10 marks a processing error, kept apart from -1, which means no response. It
					// also keeps the loop retrying, since it is not 1.
					resultado = 10;
				}
			}
		}
		//Respuesta devuelta por el Servidor
		return resultado;
	}
}
