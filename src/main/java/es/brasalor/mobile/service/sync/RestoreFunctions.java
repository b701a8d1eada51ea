package es.brasalor.mobile.service.sync;

import android.content.Context;
import android.os.SystemClock;

import app.clients.Country;
import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.document.model.Performance;
import app.document.model.PrecioEscalonado;
import app.document.model.Threshold;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Singleton that restores country, pending-order history and price data from the server. Each
 * restore method returns 1 on success, 0 when the last attempt threw while reading or storing, and
 * -1 when the last attempt got no response.
 */
public class RestoreFunctions {

    private static RestoreFunctions instance;
    /**
     * Assigned only in getInstance, so an instance built any other way has no client and every
     * request fails.
     */
    private static HttpConnection httpClient;
    private boolean cancelled = false;

    /**
     * Blocks the calling thread for five seconds between attempts. With at most three attempts, a
     * failing restore waits ten seconds in total on top of the requests themselves.
     */
    private void pause() {
        SystemClock.sleep(5000L);
    }

    public static RestoreFunctions getInstance() {

        if (instance == null) {
            LogReporter.logInfo("FuncionesRestablecer", "Nueva instancia");
            instance = new RestoreFunctions();
            httpClient = new HttpConnection();
        }
        return instance;

    }

    //*********************** Llamadas al servicio web para recuperar datos ******************
    protected int restoreCountry(String codPais, Context context, DatabaseFacade database) {

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo País " + codPais +
                "...");
        int resultado = 0;
        int intentos = 0;
        AppSettings settings = AppSettings.getInstance(context);
        List<RequestParam> parameters = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PAIS));
        String requestMethod = "GET";

        // Version 37 and later takes the shared parameter list by POST. Older versions take only
        // EMPRESA by GET. The restore key is appended in both cases.
        if (settings.getQlinkVersionCode() >= 37) {
            parameters = ServerConnector.buildRequestParams(context);
            requestMethod = "POST";
        } else {
            parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
        }

        parameters.add(new RequestParam("PAIS", codPais));

        do {

            if (intentos > 0) {
                //Hacer una pausa de cinco segundos antes del siguiente intento
                pause();
            }

            intentos++;
            m_2 jsonObject = httpClient.sendRequestWithParams(url, requestMethod, parameters, 10000, 30000, context);

            if (jsonObject != null) {
                try {
                    g_2 jsonArray = ServerConnector.toArray(jsonObject);
                    // Only the first element is read. Any further elements are ignored.
                    m_2 element = jsonArray.E(0).p();
                    String nombre;

                    if ((element.F("NOMBRE") != null) && (!element.F("NOMBRE").y())) {
                        nombre = element.F("NOMBRE").v();
                    } else {
                        nombre = "";
                    }

                    boolean comunitario = false;

                    if ((element.F("COMUNITARIO") != null) && (!element.F("COMUNITARIO").y())) {
                        // Only a leading 'S' sets the flag. An empty value makes charAt(0) throw,
                        // which is caught below and leads to a retry.
                        comunitario = element.F("COMUNITARIO").v().charAt(0) == 'S';
                    }

                    int codZona;

                    if ((element.F("ZONA") != null) && (!element.F("ZONA").y())) {
                        codZona = element.F("ZONA").h();
                    } else {
                        codZona = 0;
                    }

                    Country pais = new Country(codPais, nombre, comunitario, codZona);
                    resultado = 1;

                    // Zone 0 means no zone is requested. Otherwise the zone result decides whether
                    // the country is saved, and a zone failure repeats the whole country request.
                    if (codZona != 0) {
                        resultado = restoreZone(codZona, context, database);
                    }

                    if (resultado == 1) {
                        if (!database.existsLabel(codPais)) {
                            database.saveFolder(pais);
                        }
                    }

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();

                    // Only a failure on the third attempt is reported. Earlier ones just print the
                    // stack trace. A missing response on the last attempt is not logged at all.
                    if (intentos == 3) {
                        LogReporter.logException(context, e,
                                "restablecerPaisGSON - codEmpresa: " + settings.getErpCompanyCode() + ", codPais: " + codPais);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else {
                resultado = -1;
            }

        } while ((resultado != 1) && (intentos < 3));

        return resultado;

    }

    /**
     * Replaces the stored pending orders of one client with the server's list. Items are stored
     * only when both the article and the client are known locally.
     */
    public int restoreClientHistory(int codClienteDispositivo, int codClienteQLink, Context context, DatabaseFacade database) {

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Histórico. Cliente " + codClienteQLink +  ". Pedidos pendientes...");
        int resultado = 0;
        int intentos = 0;
        AppSettings settings = AppSettings.getInstance(context);
        List<RequestParam> parameters = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PEDIDOS_PENDIENTES));
        String requestMethod = "GET";

        if (settings.getQlinkVersionCode() >= 37) {
            parameters = ServerConnector.buildRequestParams(context);
            requestMethod = "POST";
        } else {
            parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
        }

        parameters.add(new RequestParam("CLIENTE", codClienteQLink));

        do {
            if (intentos > 0) {
                //Hacer una pausa de cinco segundos antes del siguiente intento
                pause();
            }

            intentos++;
            m_2 jsonObject = httpClient.sendRequestWithParams(url, requestMethod, parameters, 10000, 30000, context);

            if (jsonObject != null) {
                try {
                    g_2 jsonArray = ServerConnector.toArray(jsonObject);

                    // The clear runs on every attempt that gets a response. A retry after a partly
                    // stored batch therefore starts from an empty set. An empty array leaves the
                    // client with no pending orders and still counts as success.
                    database.clearPendingOrders(codClienteDispositivo);

                    for (int i = 0; i < jsonArray.size(); i++) {

                        // Skipped items do not stop the pass from counting as success.
                        if (!cancelled) {
                            m_2 item = jsonArray.E(i).p();
                            // AUTONUM and FECHA are read without the check the other fields get,
                            // so a problem with them throws and the request is retried.
                            int autonumero = (item.F("AUTONUM").h());
                            String codigoPedido = !item.F("PEDIDO").y() ? (item.F("PEDIDO").v()) : "";
                            int codArticuloDispositivo = !item.F("ARTICULO").y() ? (item.F("ARTICULO").h()) : 0;
                            // Colour falls back to three spaces, both when absent and when empty
                            // (line 198).
                            String codColor = !item.F("COLOR").y() ? (item.F("COLOR").v()) : "   ";
                            int codTalla = !item.F("TALLA").y() ? (item.F("TALLA").h()) : 0;
                            String fecha = item.F("FECHA").v();
                            String fechaEntrega = (!item.F("FECHA_ENTREGA").y() ? item.F("FECHA_ENTREGA").v() : null);
                            float cantidad = !item.F("CANTIDAD").y() ? (item.F("CANTIDAD").g()) : 0f;
                            float servido = (!item.F("SERVIDO").y() ? (item.F("SERVIDO").g()) : 0f);
                            float pendiente = (!item.F("PENDIENTE").y() ? item.F("PENDIENTE").g() : 0f);
                            float precio = (!item.F("PRECIO").y() ? item.F("PRECIO").g() : 0f);
                            float dto = (!item.F("DTO").y() ? item.F("DTO").g() : 0f);
                            float importeDto = (!item.F("DTO_IMPORTE").y() ? item.F("DTO_IMPORTE").g() : 0f);
                            float total = (!item.F("TOTAL").y() ? item.F("TOTAL").g() : 0f);
                            float dto1 = (!item.F("DTO1").y() ? (item.F("DTO1").g()) : 0f);
                            float dto2 = (!item.F("DTO2").y() ? (item.F("DTO2").g()) : 0f);

                            long fechaSistema = Calendar.getInstance().getTimeInMillis();
                            long fechaPedido = DateUtils.parseDateTimeMillis(fecha, false);
                            // No delivery date is stored as 0.
                            long fechaServicio = fechaEntrega != null ? DateUtils.parseDateTimeMillis(fechaEntrega, false) : 0;

                            int codArticulo = database.countCategoriesOf(codArticuloDispositivo);
                            codColor = codColor.isEmpty() ? "   " : codColor;

                            Performance pedidoPendiente = new Performance(codClienteDispositivo, autonumero, codigoPedido, codArticulo, codColor,
                                    codTalla, fechaPedido, fechaServicio, cantidad, servido, pendiente, precio, dto, importeDto, total,
                                    dto1, dto2, fechaSistema);

                            if (database.existsEvent(codArticulo) && database.isPresent(codClienteDispositivo)) {
                                // Client and AUTONUM identify an existing order.
                                if (!database.existsPair(codClienteDispositivo, autonumero)) {
                                    database.saveItem(pedidoPendiente);
                                } else {
                                    database.deleteItem(pedidoPendiente);
                                }
                            }
                        }
                    }

                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();

                    if (intentos == 3) {
                        LogReporter.logException(context, e,
                                "restablecerPedidosPendientes - codEmpresa: " + settings.getErpCompanyCode() + ", clienteQLink: " + codClienteQLink);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else {
                resultado = -1;
            }

        } while ((resultado != 1) && intentos < 3);

        return resultado;

    }

    /**
     * Servers below version 67 do not provide tiered prices. For them the method reports success
     * without any request.
     */
    protected int restoreEscalatedPrices(int codArticuloDispositivo, int codArticuloQLink, Context context, DatabaseFacade database) {

        int returnValue = 0;
        AppSettings settings = AppSettings.getInstance(context);

        if (settings.getQlinkVersionCode() >= 67) {

            LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + codArticuloQLink + ". PreciosEscalonados...");
            int retries = 0;
            List<RequestParam> parameters = new ArrayList<>();
            String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PRECIOS_ESCALONADOS));
            String requestMethod = "GET";

            if (settings.getQlinkVersionCode() >= 37) {
                parameters = ServerConnector.buildRequestParams(context);
                requestMethod = "POST";
            } else {
                parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
            }

            parameters.add(new RequestParam("ARTICULO", codArticuloQLink));

            do {
                if (retries > 0) {
                    pause();
                }

                retries++;
                m_2 jsonObject = httpClient.sendRequestWithParams(url, requestMethod, parameters, 10000, 30000, context);

                if (jsonObject != null) {
                    try {
                        g_2 jsonArray = ServerConnector.toArray(jsonObject);

                        // Rows are matched on article and units. Tiers absent from the response
                        // are not removed locally.
                        for (int i = 0; i < jsonArray.size(); i++) {
                            if (!cancelled) {
                                m_2 item = jsonArray.E(i).p();
                                // UNIDADES, DTO and PRECIO are required. A failure reading them
                                // throws and the request is retried.
                                float unidades = item.F("UNIDADES").g();
                                float dto = item.F("DTO").g();
                                float precio = item.F("PRECIO").g();

                                PrecioEscalonado precioEscalonado =
                                        new PrecioEscalonado(codArticuloDispositivo, unidades, dto, precio);

                                if (!database.existsWithValue(codArticuloDispositivo, unidades)) {
                                    database.saveTask(precioEscalonado);
                                } else {
                                    database.insertSetting(precioEscalonado);
                                }
                            }
                        }

                        returnValue = 1;

                    } catch (Exception e) {
                        returnValue = 0;
                        e.printStackTrace();

                        if (retries == 3) {
                            LogReporter.logException(context, e,
                                    "Restablecer preciosEscalonados - codEmpresa: " + settings.getErpCompanyCode() + ", articuloQLink: " + codArticuloQLink);
                            LogReporter.recordCrashlyticsException(e);
                        }
                    }

                } else {
                    returnValue = -1;
                }

            } while (returnValue != 1 && retries < 3);

        } else {
            returnValue = 1;
        }

        return returnValue;

    }

    /**
     * Sale prices are stored only for article, colour and size combinations that already exist
     * locally. Each rate is kept as its own row.
     */
    protected int restoreSalePrices(int codArticuloDispositivo, int codArticuloQLink, Context context, DatabaseFacade database) {

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + codArticuloQLink
                + ". PreciosVenta...");
        int resultado = 0;
        int intentos = 0;
        AppSettings settings = AppSettings.getInstance(context);
        List<RequestParam> parameters = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PRECIOSVENTA));
        String requestMethod = "GET";

        if (settings.getQlinkVersionCode() >= 37) {
            parameters = ServerConnector.buildRequestParams(context);
            requestMethod = "POST";
        } else {
            parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
        }

        parameters.add(new RequestParam("ARTICULO", codArticuloQLink));

        do {
            if (intentos > 0) {
                //Hacer una pausa de cinco segundos antes del siguiente intento
                pause();
            }

            intentos++;
            m_2 jsonObject = httpClient.sendRequestWithParams(url, requestMethod, parameters, 10000, 30000, context);

            if (jsonObject != null) {
                try {
                    g_2 jsonArray = ServerConnector.toArray(jsonObject);

                    for (int i = 0; i < jsonArray.size(); i++) {
                        if (!cancelled) {
                            m_2 element = jsonArray.E(i).p();
                            // COLOR, TALLA, TARIFA and PVP are required, while PRECIO_MINIMO falls
                            // back to 0.
                            String codColor = element.F("COLOR").v();
                            int codTalla = element.F("TALLA").h();
                            int codTarifa = element.F("TARIFA").h();
                            float pvp = element.F("PVP").g();
                            float precioMinimo;

                            if ((element.F("PRECIO_MINIMO") != null) && (!element.F("PRECIO_MINIMO").y())) {
                                precioMinimo = element.F("PRECIO_MINIMO").g();
                            } else {
                                precioMinimo = 0f;
                            }

                            // Taken per item, so rows from one response can carry slightly
                            // different timestamps.
                            long fechaSistema = Calendar.getInstance().getTimeInMillis();

                            Threshold precioVenta =
                                    new Threshold(codArticuloDispositivo, codColor, codTalla, codTarifa, pvp, precioMinimo, fechaSistema);

                            if (database.existsMatch(codArticuloDispositivo, codColor, codTalla)) {
                                if (!database.existsComposite(codArticuloDispositivo, codColor, codTalla, codTarifa)) {
                                    database.saveZone(precioVenta);
                                } else {
                                    database.insertZone(precioVenta);
                                }
                            }
                        }
                    }

                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();

                    if (intentos == 3) {
                        LogReporter.logException(context, e,
                                "Restablecer preciosVenta - codEmpresa: " + settings.getErpCompanyCode() + ", articuloQLink: " + codArticuloQLink);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else {
                resultado = -1;
            }

        } while ((resultado != 1) && intentos < 3);


        return resultado;

    }

}
