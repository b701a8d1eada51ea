package es.brasalor.mobile.service.sync;

import android.content.Context;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.HttpConnection;
import app.http.RequestParam;

import app.clients.Address2;
import app.clients.StockEntry;

import app.log.LogReporter;
import app.prefs.AppSettings;
import app.connection.ServerConnector;
import app.document.model.ArticleColor;
import document.CustomerColorEntity;
import app.document.model.Observation;
import app.document.model.StockInfo;
import request.SyncRequest;

/**
 * Restores single records from the server into the local database. Each method returns 1 on
 * success, 0 when the response could not be processed, and -1 when no response arrived.
 */
public class RestoreFunctions {

	/**
	 * When set, only the per-row loops stop. It does not end the retry loops, and it is never
	 * reset in this class.
	 */
	private boolean cancelled = false;

	private static RestoreFunctions instance = null;

	/*
	 * Cliente HTTP compartido entre todas las instancias de esta clase.
	 */
	private static HttpConnection httpClient;


	/**
	 * Restores the customer-specific price rows of one article, keyed by colour, size and client.
	 */
	protected int restoreCodArtCli(int codArticuloQLink, int codClienteQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + codClienteQLink + ". CodArtCli...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_CODARTCLI));

		// From version 37 the request is a POST whose list starts with the shared parameters and
		// replaces the empty one. Older servers get a GET with only EMPRESA.
		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			int codigoempresa = s.getErpCompanyCode();
			restArgs.add(new RequestParam("EMPRESA", codigoempresa));
		}

		// The second parameter is sent as ARTICULO, while the stored rows use the first parameter
		// as their article code.
		restArgs.add(new RequestParam("ARTICULO", codClienteQLink));

		// A pause comes before every try except the first. There are at most three tries.
		do {
			if (tries > 1) {
				pause();
			}

			m_2 resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					g_2 resultados = ServerConnector.extractResults(resultObject);

					int numResultados = resultados.size();

					int codArtCliQLink;
					String codColor;
					int codTalla;
					int codClienteQLink1;
					String codCliente;
					float pvp;
					float dto;
					int tarifa;
					long fechaModif;

					CustomerColorEntity colorArticulo;

					int codigo;

					for (int i = 0; i < numResultados && !cancelled; i++) {
						m_2 objAux = resultados.E(i).p();

						codArtCliQLink = codArticuloQLink;
						codColor = objAux.F("COLOR").v();
						codTalla = objAux.F("TALLA").h();
						codClienteQLink1 = objAux.F("CLIENTE").h();

						if (objAux.F("CODCLIENTE").y()) {
							codCliente = "";
						} else {
							codCliente = objAux.F("CODCLIENTE").v();
						}

						pvp = objAux.F("PVP").g();
						dto = objAux.F("DTO").g();

						// TARIFA may be missing from the row as well as null. Both cases give
						// tarifa 0.
						if (objAux.F("TARIFA") == null || objAux.F("TARIFA").y()) {
							tarifa = 0;
						} else {
							tarifa = objAux.F("TARIFA").h();
						}

						// Each row is stamped with the device clock at parse time, not with a
						// server date.
						Calendar cal = Calendar.getInstance();
						fechaModif = cal.getTimeInMillis();

						// Rows are stored only when countByKey returns non-zero, and that returned
						// value is the client code saved in the row.
						codigo = em.countByKey(codClienteQLink1);

						if (codigo != 0) {
							colorArticulo = new CustomerColorEntity(codArtCliQLink, codColor, codTalla,
                                    codigo, codCliente, pvp,
                                    dto, tarifa, fechaModif);

							/*
							 * Compruebo si el color existe
							 */
							if (em.existsMatch(codArtCliQLink, codColor, codTalla)) {
								/*
								 * Compruebo si el CodArtCli ya existe
								 */
								if (!em.checkMatch(codArtCliQLink, codTalla, codColor, codigo)) {
									em.saveDraft(colorArticulo);
								} else {
									em.insertDevice(colorArticulo);
								}
							}
						}

					}
					// Returns 1 even if cancel stopped the row loop early, so a partial restore
					// reads as success.
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					// The exception is reported only on the last of the three tries, to avoid
					// reporting failures that a retry fixed.
					if (tries == 3) {
						LogReporter.logException(context, ex, "Restablecer codArtCli - codEmpresa: " + s.getErpCompanyCode() + ", articuloQLink: "
                                + codClienteQLink);
						LogReporter. recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				// A null response gives -1, which the caller can tell apart from 0, a response
				// that failed while being parsed or stored.
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	/**
	 * Restores the colour rows of one article and downloads their images when image sync is on.
	 */
	protected int restoreClientAddresses(int codArticuloQLink, int codClienteQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + codClienteQLink + ". ColoresArt...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_COLORESART));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			restArgs.add(new RequestParam("EMPRESA", s.getErpCompanyCode()));
		}

		restArgs.add(new RequestParam("ARTICULO", codClienteQLink));

		do {
			if (tries > 1) {
				pause();
			}

			m_2 resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					g_2 resultados = ServerConnector.extractResults(resultObject);

					int numResultados = resultados.size();

					String codColor;
					String descripcion;
					boolean desfasado;
					long fechaActualizacion;
					m_2 objAux;

					ArticleColor colorArticulo;

					// This loop stops when import is switched off rather than on the cancel flag.
					// The retry loop checks the same setting.
					for (int i = 0; i < numResultados && s.isImport(); i++) {
						objAux = resultados.E(i).p();

						if (objAux.F("COLOR").y()) {
							codColor = null;
						} else {
							codColor = objAux.F("COLOR").v();
						}

						if (objAux.F("DESCRIPCION").y()) {
							descripcion = "";
						} else {
							descripcion = objAux.F("DESCRIPCION").v();
						}

						String sDesfasado = objAux.F("DESFASADO").v();
						// An empty DESFASADO string makes charAt(0) throw, so the whole try fails
						// and is retried. Only T, t, S or s mark the colour as out of date.
						char cDesfasado = sDesfasado.charAt(0);

						if (cDesfasado == 'T' || cDesfasado == 't' || cDesfasado == 'S' || cDesfasado == 's') {
							desfasado = true;
						} else {
							desfasado = false;
						}

						Calendar cal = Calendar.getInstance();
						fechaActualizacion = cal.getTimeInMillis();

						String imageUrl = null;

						// Images are fetched only for a colour that is non-null, non-empty and not
						// exactly three spaces.
						if (s.isSyncImages() && codColor != null && !codColor.isEmpty() && !codColor.equals("   ")) {
							imageUrl = SyncFunctions.downloadArticleImage(codClienteQLink, codColor, true, context);

							// The download helper's "##TIMEOUT##" marker is stored as no image
							// rather than as a URL.
							if (imageUrl != null && imageUrl.equals("##TIMEOUT##")) {
								imageUrl = null;
							}
						}

						// A colour missing locally is synced first, so the article colour inserted
						// below can refer to it.
						if (!em.existsCode(codColor)) {
							LogReporter.logInfo("FuncionesRestablecer", "RestablecerColoresArtGSON - ¡No existe el color!");

							SyncRequest request = new SyncRequest(null, 0, "COLORES",
									null, codColor, null, null, null,
                                    "N");
							SyncFunctions.getInstance().syncColor(request, context, em);
						}

						colorArticulo = new ArticleColor(codArticuloQLink, codColor, descripcion,
                                desfasado, fechaActualizacion, imageUrl);

						// Only colours that are not out of date and not already stored are
						// inserted. Existing rows are never updated here.
						if (!desfasado && !em.existsRecord(codArticuloQLink, codColor)) {
							em.insertFragment(colorArticulo);
						}

					}
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "Restablecer coloresArt - codEmpresa: " + s.getErpCompanyCode() + ", articuloQLink: "
                                + codClienteQLink);
						LogReporter. recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3 && s.isImport());

		return result;
	}

	/**
	 * Restores the contacts of one client. Existing contacts go through findMatch and new ones
	 * through insertDescriptor.
	 */
	protected int restoreContactosCliente(int codigoClienteQLink, int numeroContactoQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Cliente " + numeroContactoQLink + ". Contactos...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_CONTACTOS_CLIENTE));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			restArgs.add(new RequestParam("EMPRESA", s.getErpCompanyCode()));
		}

		restArgs.add(new RequestParam("CLIENTE", numeroContactoQLink));

		do {
			if (tries > 1) {
				pause();
			}

			m_2 resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000,
					30000, context);

			if (resultObject != null) {
				try {
					g_2 resultados = ServerConnector.extractResults(resultObject);

					int numResultados = resultados.size();

					int codigo;

					int numero;
					String cargo;
					String nombre;
					String email;
					String telefono1;
					String telefono2;

					StockEntry contactos;

					for (int i = 0; i < numResultados && !cancelled; i++) {
						m_2 objAux = resultados.E(i).p();

						codigo = codigoClienteQLink;

						if (objAux.F("NUMERO").y()) {
							numero = 0;
						} else {
							numero = objAux.F("NUMERO").h();
						}

						if (objAux.F("CARGO").y()) {
							cargo = null;
						} else {
							cargo = objAux.F("CARGO").v();
						}

						if (objAux.F("NOMBRE").y()) {
							nombre = null;
						} else {
							nombre = objAux.F("NOMBRE").v();
						}

						if (objAux.F("E_MAIL").y()) {
							email = null;
						} else {
							email = objAux.F("E_MAIL").v();
						}

						if (objAux.F("TELEFONO1").y()) {
							telefono1 = null;
						} else {
							telefono1 = objAux.F("TELEFONO1").v();
						}

						if (objAux.F("TELEFONO2").y()) {
							telefono2 = null;
						} else {
							telefono2 = objAux.F("TELEFONO2").v();
						}

						contactos = new StockEntry(codigo, numero, numero, cargo, nombre,
								email, telefono1, telefono2);

						if (!em.checkBounds(codigo, numero)) {
							em.findMatch(contactos);
						} else {
							em.insertDescriptor(contactos);
						}

					}
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();
					// Unlike the other restores, this one logs and reports the exception on every
					// failed try, not only on the third.
					LogReporter.logException(context, ex, "Restablecer contacto - codEmpresa: " + s.getErpCompanyCode() + ", clienteQLink: "
							+ numeroContactoQLink);
					LogReporter. recordCrashlyticsException(ex);
					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	/**
	 * Fetches the server's document counters for this fiscal year, channel and employee and saves
	 * them into the settings.
	 */
	public int restoreContadoresDocumentos(Context context) {
		int result = -1;

		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Contador Documentos servidor...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_CONTADORES_DOCUMENTO));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			restArgs.add(new RequestParam("EMPRESA", s.getErpCompanyCode()));
		}

		restArgs.add(new RequestParam("EJERCICIO", s.getDefaultFiscalYear()));
		restArgs.add(new RequestParam("CANAL", s.getDeviceChannel()));

		// EMPLEADO falls back from worker 1 to worker 2, then to 0, so the parameter is always
		// present.
		if (s.getWorker1() != 0) {
			restArgs.add(new RequestParam("EMPLEADO", s.getWorker1()));
		} else {
			if (s.getWorker2() != 0) {
				restArgs.add(new RequestParam("EMPLEADO", s.getWorker2()));
			} else {
				restArgs.add(new RequestParam("EMPLEADO", 0));
			}
		}

		do {
			if (tries > 1) {
				pause();
			}

			m_2 resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					g_2 resultados = resultObject.F("result").m();
					// Only the first result row is read. An empty array throws inside the try and
					// counts as a failed try.
					m_2 resultado = resultados.E(0).p();

					int resultado0k = resultado.F("RESULTADO").h();

					String error = resultado.F("ERROR").v();

					if (resultado0k == 1) {
						int codigoPedido = resultado.F("PEDIDOS").h();
						int codigoPresupuesto = resultado.F("PRESUPUESTOS").h();
						int codigoAlbaran = resultado.F("ALBARANES").h();
						int codigoNota = resultado.F("NOTAS").h();
						int codigoFactura = resultado.F("FACTURAS").h();
						int codigoServicio = 0;

						if (resultado.F("SERVICIOS") != null && !resultado.F("SERVICIOS").y()) {
							codigoServicio = resultado.F("SERVICIOS").h();
						}

						int canal;
						if (resultado.F("CANAL") != null && !resultado.F("CANAL").y()) {
							canal = resultado.F("CANAL").h();
						} else {
							canal = -1;
						}

						// Counters are applied only when the server sends no CANAL, which becomes
						// -1, or sends this device's channel. A different channel still returns 1
						// but stores nothing.
						if ((canal == -1) || canal == s.getDeviceChannel()) {
							s.setOrderNumber(codigoPedido);
							s.setQuoteNumber(codigoPresupuesto);
							s.setDeliveryNoteNumber(codigoAlbaran);
							s.setNoteNumber(codigoNota);
							s.setInvoiceNumber(codigoFactura);
							s.setServiceNumber(codigoServicio);
							s.resetPreferences();

							LogReporter.writeLogEntry(context, "FuncionesRestablecer", "INFO", "Contadores documentos [Canal "
                                    + canal + "]" + " | Ped: " + codigoPedido + " | Pre: "
                                    + codigoPresupuesto + " | Alb: " + codigoAlbaran + " | Not: "
                                    + codigoNota + " | Fac: " + codigoFactura + " | Ser: "
                                    + codigoServicio);

						}
					} else {
						LogReporter.writeLogEntry(context, "FuncionesRestablecer", "ERROR", "Restablecer contadores documentos ["
								+ s.getDefaultFiscalYear() + "|" + s.getDeviceChannel()
                                + "] | Server: " + error);
					}

					// Un RESULTADO distinto de 1 provoca un nuevo intento
					result = resultado0k;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "restablecerContadoresDocumentoGSON" + " ["
								+ s.getErpCompanyCode() + "|"
								+ s.getDefaultFiscalYear() + "|"
								+ s.getDeviceChannel() + "|"
								+ s.getWorker1() + "|"
								+ s.getWorker2() + "]");
						LogReporter.recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	/**
	 * Restores every address of one client and restores a missing country before the address that
	 * uses it.
	 */
	protected int restoreDomicilios(int ClienteQLink, int DomicilioQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Cliente " + DomicilioQLink + ". Domicilios...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_DOMICILIOS));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			int codigoempresa = s.getErpCompanyCode();
			restArgs.add(new RequestParam("EMPRESA", codigoempresa));
		}

		restArgs.add(new RequestParam("CLIENTE", DomicilioQLink));

		do {
			if (tries > 1) {
				pause();
			}

			m_2 resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					g_2 resultados = ServerConnector.extractResults(resultObject);

					int numResultados = resultados.size();

					boolean desfasado = false;
					int numero;
					String descripcion;
					String direccion;
					String anexoDireccion;
					String codPais;
					String codPostal;
					String codProvincia;
					String poblacion;
					String provincia;
					String nombrePais;
					String prefijo;
					String telefono1;
					String telefono2;
					String fax;
					String contacto;
					double latitud;
					double longitud;
					long fechaActualizacion;

					Address2 domicilio;

					for (int i = 0; i < numResultados && !cancelled; i++) {
						m_2 objAux = resultados.E(i).p();

						// DESFASADO here is numeric, and only the value 1 marks the address as out
						// of date. A missing or null field gives false.
						if (objAux.F("DESFASADO") != null && !objAux.F("DESFASADO").y()) {
							if (objAux.F("DESFASADO").h() == 1) {
								desfasado = true;
							} else {
								desfasado = false;
							}
						} else {
							desfasado = false;
						}

						if (objAux.F("DOMICILIO").y()) {
							numero = 0;
						} else {
							numero = objAux.F("DOMICILIO").h();
						}

						if (objAux.F("DESCRIPCION").y()) {
							descripcion = null;
						} else {
							descripcion = objAux.F("DESCRIPCION").v();
						}

						if (objAux.F("DIRECCION").y()) {
							direccion = null;
						} else {
							direccion = objAux.F("DIRECCION").v();
						}

						if (objAux.F("ANEXO_DIRECCION").y()) {
							anexoDireccion = null;
						} else {
							anexoDireccion = objAux.F("ANEXO_DIRECCION").v();
						}

						if (objAux.F("CODIGO_PAIS").y()) {
							codPais = null;
						} else {
							codPais = objAux.F("CODIGO_PAIS").v();
						}

						if (objAux.F("CODIGO_POSTAL").y()) {
							codPostal = null;
						} else {
							codPostal = objAux.F("CODIGO_POSTAL").v();
						}

						if (objAux.F("CODIGO_PROVINCIA").y()) {
							codProvincia = null;
						} else {
							codProvincia = objAux.F("CODIGO_PROVINCIA").v();
						}

						if (objAux.F("POBLACION").y()) {
							poblacion = null;
						} else {
							poblacion = objAux.F("POBLACION").v();
						}

						if (objAux.F("PROVINCIA").y()) {
							provincia = null;
						} else {
							provincia = objAux.F("PROVINCIA").v();
						}

						if (objAux.F("PAIS").y()) {
							nombrePais = null;
						} else {
							nombrePais = objAux.F("PAIS").v();
						}

						if (objAux.F("PREFIJO").y()) {
							prefijo = null;
						} else {
							prefijo = objAux.F("PREFIJO").v();
						}

						if (objAux.F("TELEFONO1").y()) {
							telefono1 = null;
						} else {
							telefono1 = objAux.F("TELEFONO1").v();
						}

						if (objAux.F("TELEFONO2").y()) {
							telefono2 = null;
						} else {
							telefono2 = objAux.F("TELEFONO2").v();
						}

						if (objAux.F("FAX").y()) {
							fax = null;
						} else {
							fax = objAux.F("FAX").v();
						}

						if (objAux.F("CONTACTO").y()) {
							contacto = null;
						} else {
							contacto = objAux.F("CONTACTO").v();
						}

						// Missing coordinates are stored as 0 rather than null.
						if (objAux.F("LATITUD").y()) {
							latitud = 0;
						} else {
							latitud = objAux.F("LATITUD").e();
						}

						if (objAux.F("LONGITUD").y()) {
							longitud = 0;
						} else {
							longitud = objAux.F("LONGITUD").e();
						}

						Calendar cal = Calendar.getInstance();
						fechaActualizacion = cal.getTimeInMillis();

						if (codPais != null) {
							if (!em.existsLabel(codPais)) {
								// A missing country is restored before the address is built, so
								// the stored address can refer to it.
								restoreCountry(codPais, context, em);
							}
						}

						domicilio = new Address2(ClienteQLink, 0, numero, desfasado, descripcion,
								direccion, anexoDireccion, codPostal, poblacion, codProvincia, provincia,
								codPais, nombrePais, prefijo, telefono1, telefono2, fax, contacto,
								latitud, longitud, fechaActualizacion);

						/*
						 * Compruebo si el domicilio ya existe
						 */
						int rowId = em.countSessions(ClienteQLink, numero);

						// A non-zero row id confirmed by isEqual for this client is copied onto
						// the entity before removeEntry. Any other case goes to countMatch.
						if (rowId != 0 && em.isEqual(ClienteQLink, rowId)) {
							domicilio.setId(rowId);
							em.removeEntry(domicilio);
						} else {
							em.countMatch(domicilio);
						}

					}
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "Restablecer domicilios - codEmpresa: " + s.getErpCompanyCode() + ", clienteQLink: "
                                + DomicilioQLink);
						LogReporter.recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	protected int restoreExistenciasArticulo(int codArticuloQLink, int almacenQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + almacenQLink + ". Existencias...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_EXISTENCIAS_ARTICULO));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			int codigoempresa = s.getErpCompanyCode();
			restArgs.add(new RequestParam("EMPRESA", codigoempresa));
		}

		// The request sends the second parameter as ARTICULO, while every stored row is keyed by
		// the first parameter.
		restArgs.add(new RequestParam("ARTICULO", almacenQLink));

		do {
			if (tries > 1) {
				pause();
			}

			m_2 resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					g_2 resultados = ServerConnector.extractResults(resultObject);

					int numResultados = resultados.size();

					String color;
					int talla;
					int codigoAlmacen;
					float stock;
					float pedidos;
					float reservados;
					String ubicacion;
					long fechaActualizacion;
					m_2 objAux;
					StockInfo fila;

					for (int i = 0; i < numResultados && !cancelled; i++) {
						objAux = resultados.E(i).p();

						color = objAux.F("COLOR").v();
						talla = objAux.F("TALLA").h();
						codigoAlmacen = objAux.F("ALMACEN").h();
						stock = objAux.F("STOCK").g();
						pedidos = objAux.F("PEDIDOS").g();
						reservados = objAux.F("RESERVADOS").g();

						if (objAux.F("UBICACION").y()) {
							ubicacion = null;
						} else {
							ubicacion = objAux.F("UBICACION").v();
						}

						Calendar cal = Calendar.getInstance();
						fechaActualizacion = cal.getTimeInMillis();

						fila = new StockInfo(codArticuloQLink, color, talla, codigoAlmacen, stock, pedidos, reservados, ubicacion, fechaActualizacion);

						// Stock is written only for a colour and size already known locally.
						// hasRecord then chooses between insertGroup and saveGroup.
						if (em.existsMatch(codArticuloQLink, color, talla)) {
							if (!em.hasRecord(codArticuloQLink, color, talla, codigoAlmacen)) {
								em.insertGroup(fila);
							} else {
								em.saveGroup(fila);
							}
						}

					}
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "Restablecer existencia - codEmpresa: " + s.getErpCompanyCode() + ", articuloQLink: "
                                + almacenQLink);
						LogReporter. recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	protected int restoreFormasPago(int idFormasPagoQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Forma Pago " + idFormasPagoQLink + "...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_FORMAPAGO));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			int codigoempresa = s.getErpCompanyCode();
			restArgs.add(new RequestParam("EMPRESA", codigoempresa));
		}

		restArgs.add(new RequestParam("FPAGO", idFormasPagoQLink));

		do {
			if (tries > 1) {
				pause();
			}

			m_2 resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000,
					30000, context);

			if (resultObject != null) {
				try {
					g_2 resultados = ServerConnector.extractResults(resultObject);

					String descripcion;
					int efectosPendientes;
					boolean traspaso = false;
					long fechaActualizacion;

					m_2 objAux;

					Observation formaPago;

					// Only the first result row is used. An empty array throws and the try counts
					// as failed.
					objAux = resultados.E(0).p();

					if (objAux.F("DESCRIPCION").y()) {
						descripcion = "";
					} else {
						descripcion = objAux.F("DESCRIPCION").v();
					}

					if ((objAux.F("MAX_EFECTOS_PENDIENTES") == null) || objAux.F("MAX_EFECTOS_PENDIENTES").y()) {
						efectosPendientes = 0;
					} else {
						efectosPendientes = objAux.F("MAX_EFECTOS_PENDIENTES").h();
					}

					if ((objAux.F("TRASPASO") == null) || objAux.F("TRASPASO").y()) {
						traspaso = false;
					} else {
						String sTraspaso = objAux.F("TRASPASO").v();
						char cTraspaso = sTraspaso.charAt(0);
						// Only N or n set traspaso to true. An absent or null TRASPASO, or any
						// other first letter, gives false.
						if ((cTraspaso == 'N') || (cTraspaso == 'n')) {
							traspaso = true;
						} else {
							traspaso = false;
						}
					}

					Calendar cal = Calendar.getInstance();
					fechaActualizacion = cal.getTimeInMillis();

					formaPago = new Observation(idFormasPagoQLink, descripcion, efectosPendientes,
							traspaso, fechaActualizacion);

					// A payment method that already exists locally is left unchanged. Only new
					// ones are inserted.
					if (!em.hasJob(idFormasPagoQLink)) {
						em.insertJob(formaPago);
					}

					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "restablecerFormasPago - codEmpresa: " + s.getErpCompanyCode() + ", codFormaPago: "
								+ idFormasPagoQLink);
						LogReporter.recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3 && s.isImport());

		return result;
	}

}
