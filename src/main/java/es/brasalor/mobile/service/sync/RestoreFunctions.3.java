package es.brasalor.mobile.service.sync;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import es.brasalor.mobile.R;

import visits.RouteVisitDay;
import visits.VisitRoute;

import app.document.model.SalesRep;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.RequestParam;
import app.http.HttpConnection;
import app.prefs.AppSettings;
import app.connection.ServerConnector;
import app.log.LogReporter;
import app.util.DateUtils;
import app.clients.Route;
import requests.SyncRequest;

/**
 * Funciones de restablecimiento/importación desde servidor.
 */
public class RestoreFunctions {

    /** Instancia singleton. */
    private static RestoreFunctions instance;
    /** Cliente HTTP. */
    private static HttpConnection httpClient;

    private boolean cancelled = false;

    /**
     * Restablece las preferencias de la empresa desde el servidor (Qlink).
     *
     * @param mode          GF o BF delegan en SyncFunctions; cualquier otro valor restablece las preferencias.
     * @param mContext      Contexto de la app.
     * @return              1=OK, 0=Error, -1=Sin respuesta.
     */
    public int restoreByCode(String mode, Context mContext) {
        String url;
        int intentos = 1;
        int resultado = -1;

        AppSettings sp = AppSettings.getInstance(mContext);

        // GF and BF never reach the server request below and always report 1. BF passes true to
        // the logo download and GF passes false. A null mode throws here before anything else
        // runs.
        if (mode.equals("GF") || mode.equals("BF")) {
            SyncFunctions.downloadCompanyLogo(mContext, mode.equals("BF"));
            return 1;
        }

        List<RequestParam> params = new ArrayList<>();
        url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_PREFERENCIAS_EMPRESA));

        String method;
        // From server version 37 on, the base parameters are built by ServerConnector and sent by
        // POST. Older servers get only the company code, sent by GET. The same params list is
        // reused on every attempt.
        if ((sp.getQlinkVersionCode() >= 37)) {
            params = ServerConnector.buildRequestParams(mContext);
            method = "POST";
        } else {
            params.add(new RequestParam("EMPRESA", sp.getErpCompanyCode()));
            method = "GET";
        }

        // There are at most three attempts. The loop ends as soon as one attempt sets the result
        // to 1. This loop does not check isImport, so it always runs until it succeeds or tries
        // three times.
        do {
            // The pause runs only before the second and third attempts, never before the first.
            if (intentos > 1) pause();

            // The timeouts are 10 000 and 30 000. A null reply counts as "no response" (-1) and is
            // retried.
            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

            if (jsonObject != null) {
                try {
                    JsonArray jsonArray = ServerConnector.parseResultArray(jsonObject);
                    // An empty result array makes get(0) throw. The catch turns that into result
                    // 0, and the request is retried.
                    JsonObject jsonPrefEmpresa = jsonArray.get(0).getAsJsonObject();

                    // A key that is absent or JSON null writes null into the setting. A reply
                    // without a field therefore clears the value stored earlier; it does not keep
                    // it.
                    sp.setCompanyName(jsonPrefEmpresa.get("NOMBRE") != null && !jsonPrefEmpresa.get("NOMBRE").isJsonNull() ? jsonPrefEmpresa.get("NOMBRE").getAsString() : null);
                    sp.setCompanyBrand(jsonPrefEmpresa.get("SUBTITULO") != null && !jsonPrefEmpresa.get("SUBTITULO").isJsonNull() ? jsonPrefEmpresa.get("SUBTITULO").getAsString() : null);
                    sp.setCompanyCountry(jsonPrefEmpresa.get("PAIS") != null && !jsonPrefEmpresa.get("PAIS").isJsonNull() ? jsonPrefEmpresa.get("PAIS").getAsString() : null);
                    sp.setCompanyCountryCode(jsonPrefEmpresa.get("CODIGO_PAIS") != null && !jsonPrefEmpresa.get("CODIGO_PAIS").isJsonNull() ? jsonPrefEmpresa.get("CODIGO_PAIS").getAsString() : null);
                    sp.setCompanyTaxId(jsonPrefEmpresa.get("NIF") != null && !jsonPrefEmpresa.get("NIF").isJsonNull() ? jsonPrefEmpresa.get("NIF").getAsString() : null);
                    sp.setCompanyAddress(jsonPrefEmpresa.get("DIRECCION") != null && !jsonPrefEmpresa.get("DIRECCION").isJsonNull() ? jsonPrefEmpresa.get("DIRECCION").getAsString() : null);
                    sp.setCompanyPostalCode(jsonPrefEmpresa.get("CODIGO_POSTAL") != null && !jsonPrefEmpresa.get("CODIGO_POSTAL").isJsonNull() ? jsonPrefEmpresa.get("CODIGO_POSTAL").getAsString() : null);
                    sp.setCompanyTown(jsonPrefEmpresa.get("POBLACION") != null && !jsonPrefEmpresa.get("POBLACION").isJsonNull() ? jsonPrefEmpresa.get("POBLACION").getAsString() : null);
                    sp.setCompanyProvince(jsonPrefEmpresa.get("PROVINCIA") != null && !jsonPrefEmpresa.get("PROVINCIA").isJsonNull() ? jsonPrefEmpresa.get("PROVINCIA").getAsString() : null);
                    sp.setCompanyPrefix(jsonPrefEmpresa.get("PREFIJO") != null && !jsonPrefEmpresa.get("PREFIJO").isJsonNull() ? jsonPrefEmpresa.get("PREFIJO").getAsString() : null);
                    sp.setCompanyPhone1(jsonPrefEmpresa.get("TELEFONO1") != null && !jsonPrefEmpresa.get("TELEFONO1").isJsonNull() ? jsonPrefEmpresa.get("TELEFONO1").getAsString() : null);
                    sp.setCompanyPhone2(jsonPrefEmpresa.get("TELEFONO2") != null && !jsonPrefEmpresa.get("TELEFONO2").isJsonNull() ? jsonPrefEmpresa.get("TELEFONO2").getAsString() : null);
                    sp.setCompanyFax(jsonPrefEmpresa.get("FAX") != null && !jsonPrefEmpresa.get("FAX").isJsonNull() ? jsonPrefEmpresa.get("FAX").getAsString() : null);
                    sp.setCompanyEmail(jsonPrefEmpresa.get("E_MAIL") != null && !jsonPrefEmpresa.get("E_MAIL").isJsonNull() ? jsonPrefEmpresa.get("E_MAIL").getAsString() : null);
                    sp.setCompanyWeb(jsonPrefEmpresa.get("WEB") != null && !jsonPrefEmpresa.get("WEB").isJsonNull() ? jsonPrefEmpresa.get("WEB").getAsString() : null);
                    // Missing coordinates are stored as 0, not left unset.
                    sp.setCompanyLatitude(jsonPrefEmpresa.get("LATITUD") != null && !jsonPrefEmpresa.get("LATITUD").isJsonNull() ? jsonPrefEmpresa.get("LATITUD").getAsDouble() : 0);
                    sp.setCompanyLongitude(jsonPrefEmpresa.get("LONGITUD") != null && !jsonPrefEmpresa.get("LONGITUD").isJsonNull() ? jsonPrefEmpresa.get("LONGITUD").getAsDouble() : 0);
                    sp.setCompanyDecree(jsonPrefEmpresa.get("DECRETO") != null && !jsonPrefEmpresa.get("DECRETO").isJsonNull() ? jsonPrefEmpresa.get("DECRETO").getAsString() : null);
                    sp.setCompanyRegistry(jsonPrefEmpresa.get("REGISTRO") != null && !jsonPrefEmpresa.get("REGISTRO").isJsonNull() ? jsonPrefEmpresa.get("REGISTRO").getAsString() : null);
                    sp.setCompanyObservations(jsonPrefEmpresa.get("OBSERVACIONES") != null && !jsonPrefEmpresa.get("OBSERVACIONES").isJsonNull() ? jsonPrefEmpresa.get("OBSERVACIONES").getAsString() : null);
                    sp.setCompanySum(jsonPrefEmpresa.get("SUMA") != null && !jsonPrefEmpresa.get("SUMA").isJsonNull() ? jsonPrefEmpresa.get("SUMA").getAsString() : null);
                    sp.setCompanyLegalNotice(jsonPrefEmpresa.get("AVISO_LEGAL") != null && !jsonPrefEmpresa.get("AVISO_LEGAL").isJsonNull() ? jsonPrefEmpresa.get("AVISO_LEGAL").getAsString() : null);
                    sp.setCompanyPrivacy(jsonPrefEmpresa.get("POLITICA_PRIVACIDAD") != null && !jsonPrefEmpresa.get("POLITICA_PRIVACIDAD").isJsonNull() ? jsonPrefEmpresa.get("POLITICA_PRIVACIDAD").getAsString() : null);
                    sp.setCompanyClientPrivacy(jsonPrefEmpresa.get("POLITICA_PRIVACIDAD_CLIENTES") != null && !jsonPrefEmpresa.get("POLITICA_PRIVACIDAD_CLIENTES").isJsonNull() ? jsonPrefEmpresa.get("POLITICA_PRIVACIDAD_CLIENTES").getAsString() : null);
                    sp.setCompanySizeDesc(jsonPrefEmpresa.get("DESC_TALLA") != null && !jsonPrefEmpresa.get("DESC_TALLA").isJsonNull() ? jsonPrefEmpresa.get("DESC_TALLA").getAsString() : null);
                    sp.setCompanyColorDesc(jsonPrefEmpresa.get("DESC_COLOR") != null && !jsonPrefEmpresa.get("DESC_COLOR").isJsonNull() ? jsonPrefEmpresa.get("DESC_COLOR").getAsString() : null);
                    sp.setCompanyFamilyDesc(jsonPrefEmpresa.get("DESC_FAMILIA") != null && !jsonPrefEmpresa.get("DESC_FAMILIA").isJsonNull() ? jsonPrefEmpresa.get("DESC_FAMILIA").getAsString() : null);
                    sp.setCompanyBrandDesc(jsonPrefEmpresa.get("DESC_MARCA") != null && !jsonPrefEmpresa.get("DESC_MARCA").isJsonNull() ? jsonPrefEmpresa.get("DESC_MARCA").getAsString() : null);

                    String sCostCenterDesc = null;
                    // Only this field treats an empty string as missing. Empty or absent falls
                    // back to the localized cost-centre label, so the stored description is never
                    // null or empty.
                    if (jsonPrefEmpresa.get("DESC_CENTRO_COSTE") != null && !jsonPrefEmpresa.get("DESC_CENTRO_COSTE").isJsonNull() && !jsonPrefEmpresa.get("DESC_CENTRO_COSTE").getAsString().isEmpty()) {
                        sCostCenterDesc = jsonPrefEmpresa.get("DESC_CENTRO_COSTE").getAsString();
                    } else
                        sCostCenterDesc = mContext.getString(R.string.label_centro_de_coste);

                    sp.setCostCenterDesc(sCostCenterDesc);
                    // Price and quantity decimals default to 2 when the key is absent or null.
                    sp.setCompanyPriceDecimals(jsonPrefEmpresa.get("DECIMALES_PRECIOS") != null && !jsonPrefEmpresa.get("DECIMALES_PRECIOS").isJsonNull() ? jsonPrefEmpresa.get("DECIMALES_PRECIOS").getAsInt() : 2);
                    sp.setCompanyQuantityDecimals(jsonPrefEmpresa.get("DECIMALES_CANTIDADES") != null && !jsonPrefEmpresa.get("DECIMALES_CANTIDADES").isJsonNull() ? jsonPrefEmpresa.get("DECIMALES_CANTIDADES").getAsInt() : 2);
                    // Auto-lot is on only when the value is exactly 1. Absent, null or any other
                    // number turns it off.
                    sp.setCompanyAutoLot((jsonPrefEmpresa.get("AUTO_LOTE") != null && !jsonPrefEmpresa.get("AUTO_LOTE").isJsonNull() ? jsonPrefEmpresa.get("AUTO_LOTE").getAsInt() : 0) == 1);
                    sp.setLotCodeDays(jsonPrefEmpresa.get("LOTE_CODIGO_DIAS") != null && !jsonPrefEmpresa.get("LOTE_CODIGO_DIAS").isJsonNull() ? jsonPrefEmpresa.get("LOTE_CODIGO_DIAS").getAsInt() : 0);
                    sp.setLotExpiryDays(jsonPrefEmpresa.get("LOTE_CADUCIDAD_DIAS") != null && !jsonPrefEmpresa.get("LOTE_CADUCIDAD_DIAS").isJsonNull() ? jsonPrefEmpresa.get("LOTE_CADUCIDAD_DIAS").getAsInt() : 0);
                    sp.setLineWeightAsQuantity(jsonPrefEmpresa.get("CB_UTILIZAR_PESO_CANTIDAD") != null && !jsonPrefEmpresa.get("CB_UTILIZAR_PESO_CANTIDAD").isJsonNull() && jsonPrefEmpresa.get("CB_UTILIZAR_PESO_CANTIDAD").getAsInt() == 1);

                    // This runs only after every setter above has succeeded. If a field fails to
                    // parse partway through, the earlier setters have already been written and
                    // this call is skipped for that attempt.
                    sp.resetPreferences();

                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();
                    // Each failure prints a stack trace. It is logged and sent to Crashlytics only
                    // on the third attempt.
                    if (intentos == 3) {
                        LogReporter.logException(mContext, e, "restablecerPreferenciasEmpresaGSON - codEmpresa: " + sp.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else
                resultado = -1;

            // With the attempt counter at 4, the loop stops. The returned code belongs to the last
            // attempt only. For example, attempts that throw, throw, then get no reply return -1,
            // not 0.
            intentos++;

        } while (resultado != 1 && intentos <= 3);

        return resultado;
    }

    /**
     * Restablece datos de un representante específico desde el servidor (Qlink).
     *
     * @param rep         Código del representante.
     * @param mContext    Contexto de la app.
     * @param mDatabase   Database.
     * @return            1=OK, 0=Error, -1=Sin respuesta.
     */
    protected int restoreSalesRep(int rep, Context mContext, DatabaseFacade mDatabase) {
        String url;
        int intentos = 1;
        int resultado = -1;

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Representante " + rep + "...");

        AppSettings sp = AppSettings.getInstance(mContext);

        List<RequestParam> params = new ArrayList<>();
        url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_REPRESENTANTE));

        String method;
        if (sp.getQlinkVersionCode() >= 37) {
            params = ServerConnector.buildRequestParams(mContext);
            method = "POST";
        } else {
            params.add(new RequestParam("EMPRESA", sp.getErpCompanyCode()));
            method = "GET";
        }

        // The rep code is appended after the base parameters, so it is sent with both POST and
        // GET.
        params.add(new RequestParam("REPRESENTANTE", rep));

        do {
            if (intentos > 1) pause();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

            if (jsonObject != null) {
                try {
                    JsonArray jsonArray = ServerConnector.parseResultArray(jsonObject);
                    int longitudDatos = jsonArray.size();

                    // An empty result array is not an error here. The method reports 1 and saves
                    // nothing.
                    if (longitudDatos > 0) {
                        JsonObject jsonRepresentante = jsonArray.get(0).getAsJsonObject();

                        // The stored code comes from the argument, not from the reply.
                        int codigo = rep;
                        String descripcion = jsonRepresentante.get("NOMBRE") != null && !jsonRepresentante.get("NOMBRE").isJsonNull() ? jsonRepresentante.get("NOMBRE").getAsString() : "";
                        int canal= jsonRepresentante.get("CANAL") != null && !jsonRepresentante.get("CANAL").isJsonNull() ? jsonRepresentante.get("CANAL").getAsInt(): 0;
                        int tarifa= jsonRepresentante.get("TARIFA") != null && !jsonRepresentante.get("TARIFA").isJsonNull() ? jsonRepresentante.get("TARIFA").getAsInt(): 0;
                        double totalComision = jsonRepresentante.get("TOTALCOMISION") != null && !jsonRepresentante.get("TOTALCOMISION").isJsonNull() ? jsonRepresentante.get("TOTALCOMISION").getAsDouble() : 0;
                        double totalVentas = jsonRepresentante.get("TOTALVENTAS") != null && !jsonRepresentante.get("TOTALVENTAS").isJsonNull() ? jsonRepresentante.get("TOTALVENTAS").getAsDouble() : 0;
                        double salary = jsonRepresentante.get("SUELDO_BASE") != null && !jsonRepresentante.get("SUELDO_BASE").isJsonNull() ? jsonRepresentante.get("SUELDO_BASE").getAsDouble() : 0;
                        double objectiveM1 = jsonRepresentante.get("OBJETIVO_M1") != null && !jsonRepresentante.get("OBJETIVO_M1").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M1").getAsDouble() : 0;
                        double objectiveM2 = jsonRepresentante.get("OBJETIVO_M2") != null && !jsonRepresentante.get("OBJETIVO_M2").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M2").getAsDouble() : 0;
                        double objectiveM3 = jsonRepresentante.get("OBJETIVO_M3") != null && !jsonRepresentante.get("OBJETIVO_M3").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M3").getAsDouble() : 0;
                        double objectiveM4 = jsonRepresentante.get("OBJETIVO_M4") != null && !jsonRepresentante.get("OBJETIVO_M4").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M4").getAsDouble() : 0;
                        double objectiveM5 = jsonRepresentante.get("OBJETIVO_M5") != null && !jsonRepresentante.get("OBJETIVO_M5").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M5").getAsDouble() : 0;
                        double objectiveM6 = jsonRepresentante.get("OBJETIVO_M6") != null && !jsonRepresentante.get("OBJETIVO_M6").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M6").getAsDouble() : 0;
                        double objectiveM7 = jsonRepresentante.get("OBJETIVO_M7") != null && !jsonRepresentante.get("OBJETIVO_M7").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M7").getAsDouble() : 0;
                        double objectiveM8 = jsonRepresentante.get("OBJETIVO_M8") != null && !jsonRepresentante.get("OBJETIVO_M8").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M8").getAsDouble() : 0;
                        double objectiveM9 = jsonRepresentante.get("OBJETIVO_M9") != null && !jsonRepresentante.get("OBJETIVO_M9").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M9").getAsDouble() : 0;
                        double objectiveM10 = jsonRepresentante.get("OBJETIVO_M10") != null && !jsonRepresentante.get("OBJETIVO_M10").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M10").getAsDouble() : 0;
                        double objectiveM11 = jsonRepresentante.get("OBJETIVO_M11") != null && !jsonRepresentante.get("OBJETIVO_M11").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M11").getAsDouble() : 0;
                        double objectiveM12 = jsonRepresentante.get("OBJETIVO_M12") != null && !jsonRepresentante.get("OBJETIVO_M12").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M12").getAsDouble() : 0;
                        double minimumSales = jsonRepresentante.get("VENTAS_MINIMAS") != null && !jsonRepresentante.get("VENTAS_MINIMAS").isJsonNull() ? jsonRepresentante.get("VENTAS_MINIMAS").getAsDouble() : 0;
                        int store = jsonRepresentante.get("ALMACEN") != null && !jsonRepresentante.get("ALMACEN").isJsonNull() ? jsonRepresentante.get("ALMACEN").getAsInt() : 0;
                        int principalStore= jsonRepresentante.get("ALMACEN_CENTRAL") != null && !jsonRepresentante.get("ALMACEN_CENTRAL").isJsonNull() ? jsonRepresentante.get("ALMACEN_CENTRAL").getAsInt() : 0;

                        // A tariff of 0, including an absent or null TARIFA, is stored as 1. The
                        // creation time is the device clock at the moment of restore.
                        SalesRep representante = new SalesRep(codigo, descripcion, canal,
                                tarifa == 0 ? 1 : tarifa, totalComision, totalVentas, salary, objectiveM1, objectiveM2, objectiveM3, objectiveM4,
                                objectiveM5, objectiveM6, objectiveM7, objectiveM8, objectiveM9, objectiveM10, objectiveM11, objectiveM12, minimumSales,
                                store, principalStore, Calendar.getInstance().getTimeInMillis());

                        // An existing rep is never overwritten. Fresher server values are dropped
                        // when the code is already stored.
                        if (!mDatabase.existsSalesRep(rep))
                            mDatabase.saveItemGroup(representante);
                    }

                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(mContext, e, "restablecerRepresentante - codEmpresa: " + sp.getErpCompanyCode() + ", codRepresentante: " + rep);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else
                resultado = -1;

            // Retries also stop once isImport is false. In that case a single failed attempt
            // returns 0 or -1 without a pause or the final-attempt logging.
            intentos++;

        } while (resultado != 1 && intentos <= 3 && sp.isImport());

        return resultado;

    }

    /**
     * Restablece datos de una ruta específica desde el servidor (Qlink).
     *
     * @param ruta         Ruta a restaurar.
     * @param mContext     Contexto de la app.
     * @param mDatabase    Database.
     * @return             1=OK, 0=Error, -1=Sin respuesta.
     */
    protected int restoreRoute(String ruta, Context mContext, DatabaseFacade mDatabase) {
        String url;
        int intentos = 1;
        int resultado = -1;

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Ruta " + ruta + "...");

        AppSettings sp = AppSettings.getInstance(mContext);

        List<RequestParam> params = new ArrayList<>();
        url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_RUTAS));

        String method;
        if (sp.getQlinkVersionCode() >= 37) {
            params = ServerConnector.buildRequestParams(mContext);
            method = "POST";
        } else {
            int empresa = sp.getErpCompanyCode();
            params.add(new RequestParam("EMPRESA",empresa));
            method = "GET";
        }

        params.add(new RequestParam("RUTA", ruta));

        do {
            if (intentos > 1) pause();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

            if (jsonObject != null) {
                try {
                    JsonArray jsonArray = ServerConnector.parseResultArray(jsonObject);
                    // Unlike restoreSalesRep, an empty array throws here and is reported as 0
                    // after retries.
                    JsonObject jsonRuta = jsonArray.get(0).getAsJsonObject();

                    String codigo = ruta;
                    String descripcion = jsonRuta.get("DESCRIPCION") != null && !jsonRuta.get("DESCRIPCION").isJsonNull() ? jsonRuta.get("DESCRIPCION").getAsString() : "";
                    int representante = jsonRuta.get("REPRESENTANTE") != null && !jsonRuta.get("REPRESENTANTE").isJsonNull() ? jsonRuta.get("REPRESENTANTE").getAsInt() : 0;
                    Route route = new Route(codigo, descripcion, representante, Calendar.getInstance().getTimeInMillis());

                    // The route is inserted only when existsSession is false for this code. An
                    // existing row keeps its old description and rep.
                    if (!mDatabase.existsSession(ruta))
                        mDatabase.saveSource(route);

                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(mContext, e, "restablecerRutas - codEmpresa: " + sp.getErpCompanyCode() + ", codRuta: " + ruta);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else
                resultado = -1;

            intentos++;

        } while (resultado != 1 && intentos <= 3 && sp.isImport());

        return resultado;

    }

    /**
     * Restablece los detalles de días de visita para una ruta/cliente/domicilio específicos desde el servidor (Qlink).
     *
     * @param ruta          Ruta.
     * @param cliente       Código cliente.
     * @param domicilio     Domicilio.
     * @param mContext      Contexto de la app.
     * @param mDatabase     Database.
     * @return            1=OK, 0=Error, -1=Sin respuesta.
     */
    protected int restoreRouteVisitDays(String ruta, int cliente, int domicilio, Context mContext, DatabaseFacade mDatabase) {
        String url;
        int resultado = -1;
        int intentos = 1;
        int longitudDatos;

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Ruta Visita Dias [" + ruta + ", " + cliente + ", " + domicilio + "] ...");

        AppSettings sp = AppSettings.getInstance(mContext);

        // Código interno del cliente
        int codigoCliente = mDatabase.countByKey(cliente);
        // The client code from the server is mapped to the internal code first. When the internal
        // code is non-zero but isPresent is false, no request is made and 1 is returned.
        if (codigoCliente == 0 || mDatabase.isPresent(codigoCliente)) {
            // The session number is computed once from the internal code and address, and reused
            // on every attempt.
            int sessionNumber = mDatabase.countSessions(codigoCliente, domicilio);

            List<RequestParam> params = new ArrayList<>();
            url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_RUTAS_VISITA_DIAS));

            String method;
            if (sp.getQlinkVersionCode() >= 37) {
                params = ServerConnector.buildRequestParams(mContext);
                method = "POST";
            } else {
                params.add(new RequestParam("EMPRESA", sp.getErpCompanyCode()));
                params.add(new RequestParam("USUARIO", sp.getUserCode()));
                method = "GET";
            }

            // The server is queried with the external client code, but the saved record uses the
            // internal codigoCliente.
            params.add(new RequestParam("CODRUTA", ruta));
            params.add(new RequestParam("CLIENTE", cliente));
            params.add(new RequestParam("DOMICILIO", domicilio));

            do {
                if (intentos > 1) pause();

                JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

                if (jsonObject != null) {
                    try {
                        JsonArray jsonArray = ServerConnector.parseResultArray(jsonObject);
                        JsonObject jsonDia;
                        longitudDatos = jsonArray.size();

                        if (longitudDatos > 0) {
                            // Only the first row of the reply is used. Any further days in the
                            // array are ignored.
                            jsonDia = jsonArray.get(0).getAsJsonObject();

                            String sessionKey = ruta;
                            int recordNumber = codigoCliente;
                            int sessionNum = sessionNumber;
                            int dia = jsonDia.get("DIA_VISITA") != null && !jsonDia.get("DIA_VISITA").isJsonNull() ? jsonDia.get("DIA_VISITA").getAsInt() : 0;

                            RouteVisitDay rutaVisitaCliente = new RouteVisitDay(sessionKey, recordNumber, sessionNum, dia);

                            // The existence check uses all four values, including the day. A
                            // different day for the same route, client and session takes the save
                            // branch, not the other one.
                            if (!mDatabase.existsInRange(sessionKey, recordNumber, sessionNum, dia))
                                mDatabase.saveNoteEntry(rutaVisitaCliente);
                            else
                                mDatabase.insertAttachmentRecord(rutaVisitaCliente);
                        }

                        resultado = 1;

                    } catch (Exception e) {
                        resultado = 0;
                        e.printStackTrace();
                        if (intentos == 3) {
                            LogReporter.logException(mContext, e, "restablecerRutasVisitaClientes - codEmpresa: " + sp.getErpCompanyCode() + ", codRuta: " + ruta);
                            LogReporter.recordCrashlyticsException(e);
                        }
                    }

                } else
                    resultado = -1;

                intentos++;

            } while (resultado != 1 && intentos <= 3 && sp.isImport());

        } else
            resultado = 1;

        return resultado;

    }

    /**
     * Restablece las visitas de clientes para una ruta específica desde el servidor (Qlink).
     *
     * @param ruta          Ruta.
     * @param mContext      Contexto de la app.
     * @param mDatabase     Database.
     * @return            1=OK, 0=Error, -1=Sin respuesta.
     */
    protected int restoreRouteClientVisits(String ruta, Context mContext, DatabaseFacade mDatabase) {
        String url;
        int resultado = -1;
        int intentos = 1;

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Ruta Visita Clientes " + ruta + "...");

        AppSettings sp = AppSettings.getInstance(mContext);

        List<RequestParam> params = new ArrayList<>();
        url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_RUTAS_VISITA_CLIENTES));

        String method;
        if (sp.getQlinkVersionCode() >= 37) {
            params = ServerConnector.buildRequestParams(mContext);
            method = "POST";
        } else {
            params.add(new RequestParam("EMPRESA", sp.getErpCompanyCode()));
            params.add(new RequestParam("USUARIO", sp.getUserCode()));
            method = "GET";
        }

        params.add(new RequestParam("CODRUTA", ruta));

        do {
            if (intentos > 1) pause();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

            if (jsonObject != null) {
                try {

                    JsonArray jsonArray = ServerConnector.parseResultArray(jsonObject);
                    int longitudDatos = jsonArray.size();

                    // Rows are handled in reply order. Setting isImport to false stops the walk
                    // early, yet the result below is still 1, so a cancelled import reads as
                    // success.
                    int aux = 0;

                    // Por cada cliente a visitar
                    while ((aux < longitudDatos) && sp.isImport()) {
                        JsonObject jsonCliente = jsonArray.get(aux).getAsJsonObject();

                        int cliente = jsonCliente.get("CLIENTE") != null && !jsonCliente.get("CLIENTE").isJsonNull() ? jsonCliente.get("CLIENTE").getAsInt() : 0;
                        int domicilio = jsonCliente.get("DOMICILIO") != null && !jsonCliente.get("DOMICILIO").isJsonNull() ? jsonCliente.get("DOMICILIO").getAsInt() : 0;
                        int diaVisita = jsonCliente.get("DIA_VISITA") != null && !jsonCliente.get("DIA_VISITA").isJsonNull() ? jsonCliente.get("DIA_VISITA").getAsInt(): 0;
                        int ordenVisita = jsonCliente.get("ORDEN_VISITA") != null && !jsonCliente.get("ORDEN_VISITA").isJsonNull() ? jsonCliente.get("ORDEN_VISITA").getAsInt(): 0;
                        // A missing interval defaults to -1, unlike the other counters that
                        // default to 0. Code reading this value must tell -1 apart from 0.
                        int diasIntervalo = jsonCliente.get("DIAS_INTERVALO") != null && !jsonCliente.get("DIAS_INTERVALO").isJsonNull() ? jsonCliente.get("DIAS_INTERVALO").getAsInt() : -1;
                        String ultimaVisitaStr = jsonCliente.get("FECHA_ULT_VISITA") != null && !jsonCliente.get("FECHA_ULT_VISITA").isJsonNull() ? jsonCliente.get("FECHA_ULT_VISITA").getAsString() : null;
                        String noVisitarHastaStr = jsonCliente.get("NO_VISITAR_HASTA") != null && !jsonCliente.get("NO_VISITAR_HASTA").isJsonNull() ? jsonCliente.get("NO_VISITAR_HASTA").getAsString() : null;
                        int diasIntervaloOtros = jsonCliente.get("DIAS_INTERVALO_OTROS") != null && !jsonCliente.get("DIAS_INTERVALO_OTROS").isJsonNull() ? jsonCliente.get("DIAS_INTERVALO_OTROS").getAsInt(): 0;

                        // Both dates may be null here when the keys are absent. They are passed to
                        // DateUtils as they are.
                        long ultimaVisita = DateUtils.parseDateTimeMillis(ultimaVisitaStr, false);
                        long noVisitarHasta = DateUtils.parseDateTimeMillis(noVisitarHastaStr, false);

                        // Código interno del cliente
                        int codigoCliente = mDatabase.countByKey(cliente);

                        // A client that is unknown locally is first downloaded by a nested
                        // "CLIENTES" sync with mode "G". It is then looked up again.
                        if (codigoCliente == 0 || !mDatabase.isPresent(codigoCliente)) {
                            // restablecer el cliente
                            SyncRequest request = new SyncRequest(
                                    null,
                                    0,
                                    "CLIENTES",
                                    null,
                                    String.valueOf(cliente),
                                    null,
                                    null,
                                    null,
                                    "G");

                            new SyncFunctions().syncClient(
                                    request,
                                    mContext,
                                    mDatabase,
                                    false);

                            // The client must be looked up again because the nested sync is what
                            // creates the internal code.
                            codigoCliente = mDatabase.countByKey(cliente);
                        }

                        // If the client is still not present after the sync, the row is skipped
                        // without an error, and no visit route or visit days are stored for it.
                        if ((mDatabase.isPresent(codigoCliente))) {
                            VisitRoute visitaRuta = new VisitRoute(ruta, codigoCliente, domicilio, diaVisita, ordenVisita, diasIntervalo, ultimaVisita, noVisitarHasta, diasIntervaloOtros);

                            // The existence check is keyed by route, internal client and address.
                            // Day, order and dates do not affect which branch is taken.
                            if (!mDatabase.existsLabelRange(ruta, codigoCliente, domicilio))
                                mDatabase.saveRange(visitaRuta);
                            else
                                mDatabase.insertAttachmentLink(visitaRuta);

                            // The external client code is passed because the called method does
                            // its own lookup. That call retries and pauses by itself, so one row
                            // can add up to three extra requests. Its result is ignored.
                            restoreRouteVisitDays(ruta, cliente, domicilio, mContext, mDatabase);
                        }

                        aux++;
                    }

                    // An exception on any row abandons the rest of the list. The next attempt
                    // starts again from row 0, so rows already stored go through the exists
                    // branch.
                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(mContext, e, "restablecerRutasVisitaClientes - codEmpresa: " + sp.getErpCompanyCode() + ", codRuta: " + ruta);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else
                resultado = -1;

            intentos++;

        } while (resultado != 1 && intentos <= 3 && sp.isImport());

        return resultado;

    }

}
