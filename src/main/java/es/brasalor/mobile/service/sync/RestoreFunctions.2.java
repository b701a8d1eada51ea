package es.brasalor.mobile.service.sync;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.log.LogReporter;
import app.document.model.Season;
import app.prefs.AppSettings;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pulls the company-level app settings from the Qlink server and writes them into AppSettings,
 * plus a few field mappings into the local database.
 */
public class RestoreFunctions {
	private boolean cancelled = false;
	private static HttpConnection httpClient;
	private static RestoreFunctions instance;

	// para versiones Qlink >= 3.7 los parametros se pasan en el cuerpo de la peticion
	public int restoreCompanyData(Context context, DatabaseFacade dbh) {
		// Returns 1 when the settings were applied, 0 when the last try got an empty result array
		// or threw, and -1 when the last try got no response at all.
		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Preferencias APP...");

		AppSettings settings = AppSettings.getInstance(context);
		String urlString = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PREFERENCIAS_APP));

		// el do while reintenta la consulta hasta un maximo de 3 veces
		int restoreSuccess = 0, tries = 1;
		List<RequestParam> parameters = new ArrayList<>();
		String method;
		// Qlink 3.7 and later is reported as version code 37 or higher; those servers get the full
		// parameter set in a POST body, older ones only the company code in a GET query.
		if (settings.getQlinkVersionCode() >= 37) {
			parameters = ServerConnector.buildRequestParams(context);
			method = "POST";
		}
		else { // versiones menores a 3.7 pasan parametros por url
			parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
			method = "GET";
		}
		// Up to three tries. A null response, an empty array or any exception sets a result other
		// than 1, so the loop tries again.
		do {
			// The pause only runs between tries, never before the first one.
			if (tries > 1)
				pause();

			// No try/catch surrounds this call, so an exception thrown here leaves the method
			// without retrying.
			JsonObject jsonResponse = httpClient.sendRequestWithParams(urlString, method, parameters, 10000, 30 * 1000, context);

			try {
				if (jsonResponse == null) {
					restoreSuccess = -1;
				}
				else {
					// obtiene el resultado en formato JSONArray
					JsonArray resultJsonArray = ServerConnector.parseResultArray(jsonResponse);

					// Only the first element of the result array is read; any others are ignored.
					if (resultJsonArray != null && resultJsonArray.size() > 0) {
						JsonObject jsonObject = resultJsonArray.get(0).getAsJsonObject();

						String scl_show_stock_app = jsonObject.get("MOSTRAR_STOCK") != null && !jsonObject.get("MOSTRAR_STOCK").isJsonNull() ? jsonObject.get("MOSTRAR_STOCK").getAsString() : null;
						if (scl_show_stock_app != null && !scl_show_stock_app.isEmpty()) {
							// Only the first character counts, so "DISP" and "D" both map to
							// "disponible". Unknown letters map to "nada", while a missing, null
							// or empty value leaves the current setting as it is.
							switch (scl_show_stock_app.charAt(0)) {
								case 'D':
									settings.setStockDisplay("disponible");
									break;
								case 'E':
									settings.setStockDisplay("existencias");
									break;
								case 'R':
									settings.setStockDisplay("disponible_sincompras");
									break;
								case 'S':
									settings.setStockDisplay("stock");
									break;
								default:
									settings.setStockDisplay("nada");
									break;
							}
						}

						String marca_en_docum = jsonObject.get("MARCA_EN_DOCUM") != null && !jsonObject.get("MARCA_EN_DOCUM").isJsonNull() ? jsonObject.get("MARCA_EN_DOCUM").getAsString() : null;
						if (marca_en_docum != null && !marca_en_docum.isEmpty()) {
							char value = marca_en_docum.charAt(0);
							// 'S' or '1' turns the filter on and any other first character turns
							// it off; a missing value leaves it unchanged.
							settings.setFilterBrand((value == 'S' || value == '1'));
						}

						String temporada_en_docum = jsonObject.get("TEMPORADA_EN_DOCUM") != null && !jsonObject.get("TEMPORADA_EN_DOCUM").isJsonNull() ? jsonObject.get("TEMPORADA_EN_DOCUM").getAsString() : null;
						if (temporada_en_docum != null && !temporada_en_docum.isEmpty()) {
							char value = temporada_en_docum.charAt(0);
							switch (value) {
								case 'A':
									settings.setFilterSeason("actual");
									break;
								case 'S':
									settings.setFilterSeason("solicitar");
									break;
								default:
									settings.setFilterSeason("no_solicitar");
									break;
							}
						}

						// obtiene la temporada actual
						String temporada_actual = jsonObject.get("TEMPORADA_ACTUAL") != null && !jsonObject.get("TEMPORADA_ACTUAL").isJsonNull() ? jsonObject.get("TEMPORADA_ACTUAL").getAsString() : "";
						// If the server sends no season, the first row of the season table is
						// used. If that table is empty too, an empty name is stored, because the
						// default season is always overwritten.
						if (temporada_actual.equals("")) { //Si no hay ninguna temporada definida, obtiene la primera temporada de la tabla temporadas.
							List<Season> allStatuses = dbh.listAllStatuses();
							if (allStatuses.size() > 0)
								temporada_actual = allStatuses.get(0).getName();
						}

						settings.setDefaultSeason(temporada_actual);

						// si viene el almacen al que pertenece la mobile se lo seteamos
						int almacenMobile = jsonObject.get("MOBILE_ALMACEN") != null && !jsonObject.get("MOBILE_ALMACEN").isJsonNull() ? jsonObject.get("MOBILE_ALMACEN").getAsInt() : 0;
						// Zero doubles as "not sent", so the warehouse already stored is kept.
						if (almacenMobile != 0) {
							settings.setDefaultWarehouse(almacenMobile);
						}

						// si viene un correo electronico origen de la mobile lo guardamos
						String email_origen = jsonObject.get("E_MAIL_ENVIOS") != null && !jsonObject.get("E_MAIL_ENVIOS").isJsonNull() ? jsonObject.get("E_MAIL_ENVIOS").getAsString() : "";
						// The sender address is always overwritten, with "" when it is absent. The
						// copy address below is only written when it is not blank, so an older
						// copy address survives an empty value.
						settings.setMailOrigin(email_origen);

						String email_copia = jsonObject.get("E_MAIL_COPIAS") != null && !jsonObject.get("E_MAIL_COPIAS").isJsonNull() ? jsonObject.get("E_MAIL_COPIAS").getAsString() : "";
						if (!email_copia.trim().isEmpty()) {
							settings.setMailCopy(email_copia);
						}

						/* obtenemos las preferencias de correo smtp */
						String smtp_servidor = jsonObject.get("SMTP_SERV") != null && !jsonObject.get("SMTP_SERV").isJsonNull() ? jsonObject.get("SMTP_SERV").getAsString() : "";
						settings.setMailServer(smtp_servidor);

						// si no viene o es nulo se deja activada la autenticacion
						boolean smtp_auth = true;
						// Auth stays on unless the server sends a value other than 1. For example,
						// 0 or 2 turns it off, while a null value keeps it on.
						if (jsonObject.get("SMTP_AUTH") != null && !jsonObject.get("SMTP_AUTH").isJsonNull() && jsonObject.get("SMTP_AUTH").getAsInt() != 1)
							smtp_auth = false;
						settings.setMailAuth(smtp_auth);

						// Falls back to port 587 when the key is absent or null.
						int smtp_puerto = jsonObject.get("SMTP_PORT") != null && !jsonObject.get("SMTP_PORT").isJsonNull() ? jsonObject.get("SMTP_PORT").getAsInt() : 587;
						settings.setMailPort(smtp_puerto);

						String smtp_cuenta = jsonObject.get("SMTP_USER") != null && !jsonObject.get("SMTP_USER").isJsonNull() ? jsonObject.get("SMTP_USER").getAsString() : "";
						settings.setMailUser(smtp_cuenta);

						String smtp_password = jsonObject.get("SMTP_PASS") != null && !jsonObject.get("SMTP_PASS").isJsonNull() ? jsonObject.get("SMTP_PASS").getAsString() : "";
						settings.setMailPassword(smtp_password);

						// si no viene o es nulo se pone a false
						boolean SETIMPORTEIVARTICULO = false;
						if (jsonObject.get("HAY_IVA_ARTICULO") != null) {
							int ivaArticulo = jsonObject.get("HAY_IVA_ARTICULO").isJsonNull() ? 0 : jsonObject.get("HAY_IVA_ARTICULO").getAsInt();
							// Any positive value turns VAT per article on, not only 1.
							SETIMPORTEIVARTICULO = (ivaArticulo > 0);
						}
						settings.setVatPerArticle(SETIMPORTEIVARTICULO);

						// si viene fuerza la fecha de entrega obtenida por el Qlink y la actualizamos, en caso contrario la pone a false
						boolean fuerzaFentrega = false;
						if (jsonObject.get("MOBILE_FORZAR_FENTREGA") != null)
							fuerzaFentrega = !jsonObject.get("MOBILE_FORZAR_FENTREGA").isJsonNull() && jsonObject.get("MOBILE_FORZAR_FENTREGA").getAsInt() == 1;
						settings.setDocDeliveryDate(fuerzaFentrega);

						// si viene forzar la direccion de entrega de la mobile se lo seteamos
						boolean forzarDomicilio = false;
						if (jsonObject.get("MOBILE_FORZAR_DOMICILIO") != null) {
							forzarDomicilio = !jsonObject.get("MOBILE_FORZAR_DOMICILIO").isJsonNull() && jsonObject.get("MOBILE_FORZAR_DOMICILIO").getAsInt() == 1;
						}
						settings.setDocForceAddress(forzarDomicilio);


						int tarifa_o_precioHistorico = jsonObject.get("MOBILE_HISTORICO_PRECIO_TARIFA") != null ? !jsonObject.get("MOBILE_HISTORICO_PRECIO_TARIFA").isJsonNull() ? jsonObject.get("MOBILE_HISTORICO_PRECIO_TARIFA").getAsInt() : 0 : 0;
						String val = tarifa_o_precioHistorico == 1 ? "tarifa" : "historico";
						settings.setRatePriceOption(val);

						// si viene forzar el tipo de documento del cliente se lo seteamos
						boolean forzarTipoDocCliente = false;
						if (jsonObject.get("MOBILE_FORZAR_TIPODOC_CLI") != null) {
							forzarTipoDocCliente = !jsonObject.get("MOBILE_FORZAR_TIPODOC_CLI").isJsonNull() && jsonObject.get("MOBILE_FORZAR_TIPODOC_CLI").getAsInt() == 1;
						}
						settings.setForceClientDocType(forzarTipoDocCliente);

						// si nos viene en Qlink la formaPago de retorno para los pagares, la guardamos en las preferencias
						int formaPago_R_para_pagares = jsonObject.get("MOBILE_FPAGO_R") != null ? !jsonObject.get("MOBILE_FPAGO_R").isJsonNull() ? jsonObject.get("MOBILE_FPAGO_R").getAsInt() : 0 : 0;
						settings.setPaymentMethodExempt(formaPago_R_para_pagares);

						// si nos viene en Qlink la tarifa maxima, la leemos y lo guardamos en las preferencias
						int tarifa_maxima = jsonObject.get("MOBILE_TARIFA_MAX") != null ? !jsonObject.get("MOBILE_TARIFA_MAX").isJsonNull() ? jsonObject.get("MOBILE_TARIFA_MAX").getAsInt() : 3 : 3;
						// Zero is treated the same as absent, so the stored maximum is never 0.
						// For example, 0 becomes 3 and 5 stays 5.
						settings.setMaxRate(tarifa_maxima != 0 ? tarifa_maxima : 3);

						// el Qlink puede bloquear el servicio técnico hasta una fecha y hora determinada
						// si esta activado se actualiza lo que nos mande
						boolean NO_bloqueada = false;

						// A lock time is stored only when this flag is 1 and the date parses to a
						// non-zero time in milliseconds. Every other case resets the lock to 0.
						int servicioBloqueado = jsonObject.get("MOBILE_BLOQ_SERVICIO") != null ? !jsonObject.get("MOBILE_BLOQ_SERVICIO").isJsonNull() ? jsonObject.get("MOBILE_BLOQ_SERVICIO").getAsInt() : 0 : 0;
						if (servicioBloqueado == 1) {

							// obtenemos en formato cadena el campo de la fecha y hora de bloqueo del servicio tecnico
							String MOBILE_BLOQ_SERVICIO_FECHA = jsonObject.get("MOBILE_BLOQ_SERVICIO_FECHA") != null
								? !jsonObject.get("MOBILE_BLOQ_SERVICIO_FECHA").isJsonNull()
								? jsonObject.get("MOBILE_BLOQ_SERVICIO_FECHA").getAsString() : null : null;

							if (MOBILE_BLOQ_SERVICIO_FECHA != null && !MOBILE_BLOQ_SERVICIO_FECHA.isEmpty()) {
								// recogemos la fecha y hora de bloqueo
								long bloqueado = DateUtils.parseDateTime(MOBILE_BLOQ_SERVICIO_FECHA, true).getTimeInMillis();
								if (bloqueado != 0) {
									settings.setLockDeliveryDate(bloqueado);
								}
								else
									NO_bloqueada = true;
							}
							else
								NO_bloqueada = true;    // el parámetro está activado pero me viene nula la fecha y hora, por lo que la pongo como no bloqueada
						}
						else
							NO_bloqueada = true;    // el parámetro no está activado, por lo que la pongo como no bloqueada

						if (NO_bloqueada)
							settings.setLockDeliveryDate(0);

						// si viene la forma de introduccion de pedidos la seteo
						boolean modoPrepedido = false;
						if (jsonObject.get("MOBILE_MODO_PREPEDIDO") != null) {
							modoPrepedido = !jsonObject.get("MOBILE_MODO_PREPEDIDO").isJsonNull() && jsonObject.get("MOBILE_MODO_PREPEDIDO").getAsInt() == 1;
						}
						settings.setPreorderMode(modoPrepedido);

						// si no viene pongo los dias de historico a 90 por defecto
						int dias_historico = jsonObject.get("DIAS_HISTORICO") != null ? !jsonObject.get("DIAS_HISTORICO").isJsonNull() ? jsonObject.get("DIAS_HISTORICO").getAsInt() : 90 : 90;
						settings.setDataControlHistory(dias_historico);

						int dias_ventas = jsonObject.get("MOBILE_DIAS_VENTAS") != null ? !jsonObject.get("MOBILE_DIAS_VENTAS").isJsonNull() ? jsonObject.get("MOBILE_DIAS_VENTAS").getAsInt() : 0 : 0;
						// A positive day count is stored and the option is switched off. Zero, a
						// negative value or an absent value switches the option on and keeps the
						// day count already stored.
						if (dias_ventas > 0) {
							settings.setDataControlSales(dias_ventas);
							settings.setDataControlSalesEnabled(false);   // se desactiva si vienen dias de ventas validos
						}
						else {
							settings.setDataControlSalesEnabled(true);    // si no hay dias ventas valido, se activa la opcion automaticamente
						}

						/* comprobamos si vienen activadas las ofertas complejas */
						boolean complexOffersEnabled = jsonObject.get("ACTIVAR_OFERTAS_COMPLEJAS") != null &&
							!jsonObject.get("ACTIVAR_OFERTAS_COMPLEJAS").isJsonNull() &&
							jsonObject.get("ACTIVAR_OFERTAS_COMPLEJAS").getAsInt() == 1;
						settings.setComplexOffers(complexOffersEnabled);

						boolean priorityByArticleCode = jsonObject.get("CODARTCLIPREVALECE") != null && !jsonObject.get("CODARTCLIPREVALECE").isJsonNull() && jsonObject.get("CODARTCLIPREVALECE").getAsInt() == 1;
						settings.setDocPriorityByArticleCode(priorityByArticleCode);


						// si viene un aviso legal para los Pedidos de Trabajo lo capturamos y actualizamos, sino viene lo ponemos a null
						String legalNoticeOT = jsonObject.get("MOBILE_AVISO_LEGAL_OT") != null ? !jsonObject.get("MOBILE_AVISO_LEGAL_OT").isJsonNull() ? jsonObject.get("MOBILE_AVISO_LEGAL_OT").getAsString() : null : null;
						settings.setOrdersLegalNotice(legalNoticeOT);


						// si viene el cliente generico para los cliente de contado lo guardamos
						int clienteGenerico = jsonObject.get("CLIENTE_GENERICO") != null ? !jsonObject.get("CLIENTE_GENERICO").isJsonNull() ? jsonObject.get("CLIENTE_GENERICO").getAsInt() : 0 : 0;
						settings.setGenericClient(dbh.countCategoriesOf(clienteGenerico));

						// si viene la prioridad por defecto para los Pedidos de Trabajo la capturamos y actualizamos
						int MOBILE_WOR_PRIORIDAD = jsonObject.get("MOBILE_WOR_PRIORIDAD") != null ? !jsonObject.get("MOBILE_WOR_PRIORIDAD").isJsonNull() ? jsonObject.get("MOBILE_WOR_PRIORIDAD").getAsInt() : 0 : 0;
						settings.setDefaultOrderPriority(MOBILE_WOR_PRIORIDAD);

						// si viene el estado por defecto de los Pedidos de Trabajo lo capturamos y actualizamos
						char MOBILE_WOR_ESTADO = jsonObject.get("MOBILE_WOR_ESTADO") != null ? !jsonObject.get("MOBILE_WOR_ESTADO").isJsonNull() && !jsonObject.get("MOBILE_WOR_ESTADO").getAsString().isEmpty() ? jsonObject.get("MOBILE_WOR_ESTADO").getAsString().charAt(0) : '*' : '*';
						settings.setDefaultErpOrderStatus(MOBILE_WOR_ESTADO);

						boolean workDpt2ShowCompanyInfo = jsonObject.get("MOBILE_WOR_DPT2_INFOEMPRESA") != null && !jsonObject.get("MOBILE_WOR_DPT2_INFOEMPRESA").isJsonNull() && jsonObject.get("MOBILE_WOR_DPT2_INFOEMPRESA").getAsInt() == 1;
						settings.setOrderDpt2ShowCompanyInfo(workDpt2ShowCompanyInfo);

						// si viene el codigo del articulo fijo para las lineas de trabajo lo guardamos y debe existir en la tabla de articulos
						int articuloFijoHorasTrabajo = jsonObject.get("MOBILE_ARTICULO_FIJO") != null ? !jsonObject.get("MOBILE_ARTICULO_FIJO").isJsonNull() ? jsonObject.get("MOBILE_ARTICULO_FIJO").getAsInt() : 0 : 0;
						// comprobamos que exista en la tabla de articulos
						dbh.open();
						// The value stored below is the result of this lookup, not the raw article
						// code from the server.
						int existeArticuloEnH_Art = dbh.checkArticleExists(articuloFijoHorasTrabajo);
						dbh.close();

						settings.setArticleFixed(existeArticuloEnH_Art);

						// si viene el tipo de terminal utilizado en la app para cobros con Datafono lo guardamos, si no viene se pone '*'
						char MOBILE_TIPO_COBRO_DATAFONO = jsonObject.get("MOBILE_TIPO_COBRO_DATAFONO") != null ? !jsonObject.get("MOBILE_TIPO_COBRO_DATAFONO").isJsonNull() && !jsonObject.get("MOBILE_TIPO_COBRO_DATAFONO").getAsString().isEmpty() ? jsonObject.get("MOBILE_TIPO_COBRO_DATAFONO").getAsString().charAt(0) : '*' : '*';
						settings.setPaymentTerminalType(MOBILE_TIPO_COBRO_DATAFONO);

						// capturamos los parametros de lotes para saber si la empresa trabaja con lotes automaticos
						// si los tiene los guardamos
						if (jsonObject.get("AUTO_LOTE") != null && jsonObject.get("LOTE_CODIGO_DIAS") != null && jsonObject.get("LOTE_CADUCIDAD_DIAS") != null) {
							boolean lote_automatico = (jsonObject.get("AUTO_LOTE").isJsonNull() ? 0 : jsonObject.get("AUTO_LOTE").getAsInt()) == 1;
							int dias_codigo_lote = jsonObject.get("LOTE_CODIGO_DIAS").isJsonNull() ? 0 : jsonObject.get("LOTE_CODIGO_DIAS").getAsInt();
							int dias_caducidad = jsonObject.get("LOTE_CADUCIDAD_DIAS").isJsonNull() ? 0 : jsonObject.get("LOTE_CADUCIDAD_DIAS").getAsInt();

							// seteamos los datos capturados de los lotes
							settings.setCompanyAutoLot(lote_automatico);
							settings.setLotCodeDays(dias_codigo_lote);
							settings.setLotExpiryDays(dias_caducidad);
						}

						// capturamos el formato que se usará para la impresión de las líneas en las partes
						int formato_linea_luce_o_no_lucePrecio_luceImporte = jsonObject.get("MOBILE_FORMATO_DETLIN") != null ? !jsonObject.get("MOBILE_FORMATO_DETLIN").isJsonNull() ? jsonObject.get("MOBILE_FORMATO_DETLIN").getAsInt() : 0 : 0;
						// 1 maps to "vertical", 2 to "no" and 3 to "cliente"; 0, an absent value
						// and any other number all give "horizontal".
						String val2 = formato_linea_luce_o_no_lucePrecio_luceImporte == 1 ? "vertical" : (formato_linea_luce_o_no_lucePrecio_luceImporte == 2 ? "no" : (formato_linea_luce_o_no_lucePrecio_luceImporte == 3 ? "cliente" : "horizontal"));
						settings.setDocGroupLineDetails(val2);

						// capturamos la opcion del Qlink que nos dice si hay que incluir los precios de las líneas en la impresión de la parte
						int parte_valora_todos_no_precioImporte = jsonObject.get("MOBILE_VALORAR_PRECIOS") != null ? !jsonObject.get("MOBILE_VALORAR_PRECIOS").isJsonNull() ? jsonObject.get("MOBILE_VALORAR_PRECIOS").getAsInt() : 0 : 0;
						// 1 maps to "precios", 2 to "si" and 3 to "cliente"; anything else gives
						// "no".
						String val3 = parte_valora_todos_no_precioImporte == 1 ? "precios" : (parte_valora_todos_no_precioImporte == 2 ? "si" : (parte_valora_todos_no_precioImporte == 3 ? "cliente" : "no"));
						settings.setDeliveryNotesValued(val3);

						// capturamos la opcion del Qlink que nos dice si las partes de trabajo iran valorados con los precios o no
						int parte_trabajo_valorado = jsonObject.get("MOBILE_VALORAR_PARTES") != null ? !jsonObject.get("MOBILE_VALORAR_PARTES").isJsonNull() ? jsonObject.get("MOBILE_VALORAR_PARTES").getAsInt() : 0 : 0;
						String val4 = parte_trabajo_valorado == 1 ? "si" : "no";
						settings.setPartsValued(val4);

						// indica si se sincroniza el historico de ventas; si no viene o es nulo se sincroniza siempre
						boolean SYNC_SI_historico = jsonObject.get("MOBILE_HISTORICO") == null || jsonObject.get("MOBILE_HISTORICO").isJsonNull() || jsonObject.get("MOBILE_HISTORICO").getAsInt() == 1;
						settings.setSyncHistorySales(SYNC_SI_historico);

						// indica si se sincronizan los pedidos pendientes; si no viene o es nulo se sincronizan siempre
						boolean SYNC_SI_pedidospendientes = jsonObject.get("MOBILE_PEDIDOSPEND") == null || jsonObject.get("MOBILE_PEDIDOSPEND").isJsonNull() || jsonObject.get("MOBILE_PEDIDOSPEND").getAsInt() == 1;
						settings.setSyncHistoryPendingOrders(SYNC_SI_pedidospendientes);

						// indica si se sincronizan los cobros pendientes; si no viene o es nulo se sincronizan siempre
						boolean SYNC_SI_cobrospendientes = jsonObject.get("MOBILE_COBROSPEND") == null || jsonObject.get("MOBILE_COBROSPEND").isJsonNull() || jsonObject.get("MOBILE_COBROSPEND").getAsInt() == 1;
						settings.setSyncHistoryPendingPayments(SYNC_SI_cobrospendientes);

						// indica si se sincroniza el histórico de servicios; si no viene o es nulo se sincroniza siempre
						boolean SYNC_SI_SERVICIOS = jsonObject.get("MOBILE_HISTORICO_SERV") == null || jsonObject.get("MOBILE_HISTORICO_SERV").isJsonNull() || jsonObject.get("MOBILE_HISTORICO_SERV").getAsInt() == 1;
						settings.setSyncHistoryServices(SYNC_SI_SERVICIOS);

						// indica si se sincronizan los top ventas; si no viene o es nulo se sincronizan siempre
						boolean SYNC_SI_topventas = jsonObject.get("MOBILE_TOPVENTAS") == null || jsonObject.get("MOBILE_TOPVENTAS").isJsonNull() || jsonObject.get("MOBILE_TOPVENTAS").getAsInt() == 1;
						settings.setSyncHistoryTopSales(SYNC_SI_topventas);

						String MOBILE_CAMPO_T1 = jsonObject.get("MOBILE_CAMPO_T1") != null ? !jsonObject.get("MOBILE_CAMPO_T1").isJsonNull() ? jsonObject.get("MOBILE_CAMPO_T1").getAsString() : null : null;
						settings.setArticleFieldT1(MOBILE_CAMPO_T1);

						String MOBILE_CAMPO_F1 = jsonObject.get("MOBILE_CAMPO_F1") != null ? !jsonObject.get("MOBILE_CAMPO_F1").isJsonNull() ? jsonObject.get("MOBILE_CAMPO_F1").getAsString() : null : null;
						settings.setArticleFieldF1(MOBILE_CAMPO_F1);

						String MOBILE_CAMPO_F2 = jsonObject.get("MOBILE_CAMPO_F2") != null ? !jsonObject.get("MOBILE_CAMPO_F2").isJsonNull() ? jsonObject.get("MOBILE_CAMPO_F2").getAsString() : null : null;
						settings.setArticleFieldF2(MOBILE_CAMPO_F2);


						// capturamos los mapeos de campos que nos vengan
						// comprobamos cada campo y si tiene valor lo mapeamos, si viene vacio lo borramos
						String[] grupos = new String[]{"CAMPO_T", "CAMPO_F", "CAMPO_DP", "CAMPO_T50_", "CAMPO_T255_", "CAMPO_B"};

						List<String> nombreCampos = new ArrayList<>();
						// Six groups times five suffixes gives 30 names, and the two customs
						// fields below make 32. For example, "CAMPO_T50_" with 3 gives
						// "CAMPO_T50_3", which is read from the key "MOBILE_CAMPO_T50_3".
						for (String campo : grupos)
							for (int i = 1; i <= 5; i++)
								nombreCampos.add(campo + i);

						nombreCampos.add("DESCRIPCIONARANCELARIA");
						nombreCampos.add("PTDAARANCELARIA");

						for (String nombreCampo : nombreCampos) {
							String nombreCampoAux = "MOBILE_" + nombreCampo;
							String valorCampo = (jsonObject.get(nombreCampoAux) != null && !jsonObject.get(nombreCampoAux).isJsonNull()) ? jsonObject.get(nombreCampoAux).getAsString() : null;

							// An absent or null key leaves the mapping untouched. An empty string
							// deletes the mapping, and any other value saves it.
							if (valorCampo != null) {
								// The database is opened and closed for each field that has a
								// value, so fields without a value cause no database access.
								dbh.open();
								if (!valorCampo.isEmpty())
									dbh.saveMapping(nombreCampo, valorCampo);
								else
									dbh.deleteMapping(nombreCampo);
								dbh.close();
							}
						}

						// objeto para almacen por linea
						boolean almacenPorLinea = jsonObject.get("ALMACENPORLINEA") != null && !jsonObject.get("ALMACENPORLINEA").isJsonNull() && jsonObject.get("ALMACENPORLINEA").getAsInt() == 1;
						settings.setCompanyWarehousePerLine(almacenPorLinea);

						// This runs only after every setter above has been called, and just before
						// success is recorded.
						settings.resetPreferences();

						restoreSuccess = 1;
						// Leaves the loop at once, without incrementing the try counter.
						break;
					}
					else {
						// Errors are only logged on the third try so that retries that later
						// succeed leave no log entry.
						if (tries == 3) LogReporter.writeLogEntry(context, "FuncionesRestablecer", "ERROR", "restablecerPreferencias: El array de valores es nulo o esta vacio");
						restoreSuccess = 0;
					}
				}
			}
			catch (Exception e) {
				// Settings already written before the exception stay written. The next try writes
				// them all again from the start.
				e.printStackTrace();
				if (tries == 3) {
					LogReporter.logException(context, e, "restablecerPreferenciasAppGSON - codEmpresa: " + settings.getErpCompanyCode());
					LogReporter.recordCrashlyticsException(e);
				}
				restoreSuccess = 0;
			}
			tries++;
		} while (restoreSuccess != 1 && tries <= 3);  // si hay algún error intenta restaurarlo hasta un máximo de 3 veces

		return restoreSuccess;
	}
}
