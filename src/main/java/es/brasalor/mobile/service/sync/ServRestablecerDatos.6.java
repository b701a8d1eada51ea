package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.content.Context;

import e9.g_2;
import e9.m_2;

import app.util.FileTools;

import es.brasalor.mobile.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.log.LogReporter;
import app.connection.ServerConnector;
import app.prefs.AppSettings;
import app.document.model.Warehouse;
import app.model.FileRecord;
import app.loads.DocumentRef;

/**
 * Background service that restores warehouses, articles, top sales and loads from the server. Each
 * restore returns 1 when completed, 0 on error and -1 when the server gives no response. It makes
 * up to three attempts and writes a checkpoint to session after every saved item.
 */
public class ServRestablecerDatos extends IntentService{

    private AppSettings session;
    private DatabaseFacade database;
    private RestoreFunctions customerSync;

    private String codigoEmpresa;
    private boolean clearBeforeSync;
    private HttpConnection httpClient;
    private int notificationId = 33;

    /**
     * Restores warehouses in a single request, retried up to three times. Returns the result of
     * the last attempt.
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

        // Servers at version 37 or later get the common request parameters by POST; older ones get
        // only EMPRESA by GET.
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
            // The wait falls between attempts only, never before the first.
            if (conta > 1) waitBeforeRetry();

            m_2 jsonObject = httpClient.sendRequestWithParams(url, method, parameter, 10000,
                    30000, getApplicationContext());

            if (jsonObject != null) {

                try {

                    g_2 jsonArrayAlmacenes = jsonObject.G("result").E(0).p().G("VALORES");

                    // Clearing happens only after a response arrived and its array was read, so an
                    // unanswered request leaves stored data untouched.
                    if (clearBeforeSync && session.getFunctionError().equals("Almacenes")) {
                        database.clearRoutes();
                    }

                    ///////////////// Actualizar almacenes /////////////////

                    for (int i = 0; i < jsonArrayAlmacenes.size() && session.isImport(); i++) {

                        updateNotificationProgress(jsonArrayAlmacenes.size(), i + 1, getString(R.string.dialog_restablecer_datos_almacenes_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 8, getString(R.string.label_restablecer_almacenes), jsonArrayAlmacenes.size(), i + 1);

                        m_2 jsonObjectAlmacen = jsonArrayAlmacenes.E(i).p();

                        int codAlmacen = jsonObjectAlmacen.F("CODIGO").h();
                        double valorInventario = jsonObjectAlmacen.F("VALORINVENTARIO") == null || jsonObjectAlmacen.F("VALORINVENTARIO").y() ? 0 : jsonObjectAlmacen.F("VALORINVENTARIO").e();
                        double valorCarga = jsonObjectAlmacen.F("VALORCARGA") == null || jsonObjectAlmacen.F("VALORCARGA").y() ? 0 : jsonObjectAlmacen.F("VALORCARGA").e();
                        String descripcion = jsonObjectAlmacen.F("DESCRIPCION").y() ?
                                "" : jsonObjectAlmacen.F("DESCRIPCION").v();

                        Warehouse warehouse = new Warehouse(codAlmacen, descripcion, valorInventario,
                                valorCarga, Calendar.getInstance().getTimeInMillis());

                        database.saveBinding(warehouse);

                        // Checkpoint written after every saved warehouse.
                        session.setFunctionErrorQuery(Integer.toString(codAlmacen));
                        session.resetPreferences();
                    }

                    // Reached even when isImport() stopped the loop early, so a cancelled run
                    // still returns 1.
                    estado = 1;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Only a failure on the third and last attempt goes to LogReporter; earlier
                    // failures are only printed.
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

        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Artículos...");
        Context context = getApplicationContext();
        int inicial;

        // When resuming an interrupted article restore, the checkpoint holds the last AUTONUM, and
        // an unparsable value restarts from 0. A fresh restore clears all caches first.
        if (clearBeforeSync && session.getFunctionError().equals("Articulos")) {
            try {
                inicial = Integer.parseInt(session.getFunctionErrorQuery());
            } catch (Exception e) {
                e.printStackTrace();
                inicial = 0;
            }
        } else {
            FileTools.clearAllCaches(context);
            inicial = 0;
        }

        boolean primeraPeticion = true;
        boolean hayMasArticulos = true;
        int estado = 0;
        int totalRegistros = 0;
        int contaRegistros = 0;

        while (true) {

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

            // Built once per page and changed inside the loop below; a new parameter list is built
            // only when the next page starts.
            RequestParam param = new RequestParam("INICIAL", inicial);
            parameter.add(param);

            if (primeraPeticion) {
                sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 15, getString(R.string.label_restablecer_articulos), 0, 0);
            }

            int contaConexion = 1;
            do {
                updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_articulos_mensaje), true);

                if (contaConexion > 1) waitBeforeRetry();

                m_2 jsonObject = httpClient.sendRequestWithParams(url, method, parameter, 10000,
                        30000, getApplicationContext());

                if (jsonObject != null) {

                    try {

                        g_2 jsonArrayArticulos = jsonObject.G("result").E(0).p().G("VALORES");

                        // Una página vacía indica que no quedan artículos
                        if(jsonArrayArticulos.size() == 0) {
                            hayMasArticulos = false;
                            estado = 1;
                        }

                        for (int i = 0; i < jsonArrayArticulos.size() && session.isImport(); i++) {

                            m_2 jsonObjectArticulo = jsonArrayArticulos.E(i).p();

                            // TOTALREGISTROS is read only from the first article of this run, so
                            // the progress total stays fixed across pages.
                            if(contaRegistros == 0) {
                                totalRegistros = jsonObjectArticulo.F("TOTALREGISTROS").h();
                            }

                            inicial = jsonObjectArticulo.F("AUTONUM").y() ? 0 : jsonObjectArticulo.F("AUTONUM").h();

                            estado = SyncFunctions.getInstance().syncArticle(jsonObjectArticulo, context, database, true);

                            // A failed article leaves estado != 1, so the retry loop requests the
                            // page again from the last checkpoint, up to three attempts in total.
                            if(estado != 1){
                                break;
                            }

                            contaRegistros++;
                            updateNotificationProgress(totalRegistros, contaRegistros, getString(R.string.dialog_restablecer_datos_articulos_mensaje), false);
                            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 15, getString(R.string.label_restablecer_articulos), totalRegistros, contaRegistros);

                            // The same param object is already in the request list, so updating it
                            // makes a retry, or the next page, start after the last article saved
                            // rather than at the start of the page.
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

            // Without this, three failed attempts on one page would let the outer loop request the
            // same page forever.
            if (estado != 1 && contaConexion > 3) {
                hayMasArticulos = false;
            }

            // The outer loop ends on an empty page, after three failed attempts on a page, or when
            // import is switched off. estado then holds the last result.
            if (!hayMasArticulos || !session.isImport()) {
                return estado;
            }

            primeraPeticion = false;
        }
    }

    /**
     * Restores top sales in a single request, retried up to three times. Returns the result of the
     * last attempt.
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

            m_2 jsonObject = httpClient.sendRequestWithParams(url, method, parameter, 10000,
                    30000, getApplicationContext());

            if (jsonObject != null) {

                try {

                    g_2 jsonArrayTopVentas = jsonObject.G("result").E(0).p().G("VALORES");

                    // As with warehouses, the reset waits until a response has been read, so a
                    // failed request keeps existing statistics.
                    if (clearBeforeSync && session.getFunctionError().equals("Estadísticas")) {
                        database.resetAll();
                    }

                    ///////////////// Actualizar top ventas /////////////////

                    for (int i = 0; i < jsonArrayTopVentas.size() && session.isImport(); i++) {

                        updateNotificationProgress(jsonArrayTopVentas.size(), i + 1, getString(R.string.dialog_restablecer_datos_estadisticas_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 25, getString(R.string.label_restablecer_estadisticas), jsonArrayTopVentas.size(), i + 1);

                        m_2 jsonObjectTopVentas = jsonArrayTopVentas.E(i).p();

                        int articulo = jsonObjectTopVentas.F("ARTICULO") == null || jsonObjectTopVentas.F("ARTICULO").y() ? 0 : jsonObjectTopVentas.F("ARTICULO").h();
                        String color = jsonObjectTopVentas.F("COLOR") == null || jsonObjectTopVentas.F("COLOR").y() ? "" : jsonObjectTopVentas.F("COLOR").v();
                        String talla = jsonObjectTopVentas.F("CODIGO") == null || jsonObjectTopVentas.F("CODIGO").y() ? "" : jsonObjectTopVentas.F("CODIGO").v();
                        String nombreArticulo = jsonObjectTopVentas.F("DESCRIPCION") == null || jsonObjectTopVentas.F("DESCRIPCION").y() ? "" : jsonObjectTopVentas.F("DESCRIPCION").v();
                        String temporada = jsonObjectTopVentas.F("TEMPORADA") == null || jsonObjectTopVentas.F("TEMPORADA").y() ? "": jsonObjectTopVentas.F("TEMPORADA").v();
                        float unidadesVendidas = jsonObjectTopVentas.F("CANTIDAD") == null || jsonObjectTopVentas.F("CANTIDAD").y() ? 0f : jsonObjectTopVentas.F("CANTIDAD").g();
                        double importeVendido = jsonObjectTopVentas.F("IMPORTE") == null || jsonObjectTopVentas.F("IMPORTE").y() ? 0 : jsonObjectTopVentas.F("IMPORTE").e();
                        // True only when SINCRONIZADO is present and its value is 1; every other
                        // case gives false.
                        boolean subido = jsonObjectTopVentas.F("SINCRONIZADO") != null && !jsonObjectTopVentas.F("SINCRONIZADO").y() && jsonObjectTopVentas.F("SINCRONIZADO").h() == 1;
                        long modificado = jsonObjectTopVentas.F("FECHA_MODIFICACION") == null || jsonObjectTopVentas.F("FECHA_MODIFICACION").y() ? 0 : jsonObjectTopVentas.F("FECHA_MODIFICACION").u();

                        int rel = database.countCategoriesOf(articulo);

                        // Rows are saved only when countCategoriesOf gives a non-zero result and a
                        // record exists for it with this color. Skipped rows are still
                        // checkpointed below.
                        if (rel != 0 && database.existsRecord(rel, color)) {
                            FileRecord configReport = new FileRecord(rel, color, talla,
                                    nombreArticulo, temporada, unidadesVendidas, importeVendido, subido,
                                    modificado);

                            // A failing save is logged and skipped, so one bad row neither aborts
                            // the batch nor causes a retry.
                            try {
                                database.saveReport(configReport);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogReporter.logException(getApplicationContext(), e, "restablecerArticulosTopVentas - articulo: " + articulo + ", color :  " + color);
                                LogReporter.recordCrashlyticsException(e);
                            }
                        }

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
     * Fetches the list of documents of type docType, then imports each one. When resuming, it
     * starts from the exercise and number saved in the checkpoint. Returns the result of the last
     * attempt.
     */
    private int restoreLoads(char docType) {

        int estado = 0;
        int conta = 1;
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Cargas...");
        Context context = getApplicationContext();
        String mensajeDoc;
        String tituloNoti;
        int cociente = 5;

        int ejercicio = 0;
        int numero = 0;

        if (clearBeforeSync && session.getFunctionError().equals("Cargas")) {

            try {
                // Formato guardado: tipo¤ejercicio¤numero
                String consultaArticulos[] = session.getFunctionErrorQuery().split("\u00a4");

                // The checkpoint is reused only when its first character matches docType, so one
                // left by another document type restarts from 0/0. An empty or short value throws,
                // is caught and also leaves 0/0.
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
            // On the GET path CANAL is added as well.
            parameter.add(new RequestParam("CANAL", session.getDeviceChannel()));
            method = "GET";
        }

        parameter.add(new RequestParam("DIAS", session.getDataControlSales()));
        parameter.add(new RequestParam("TIPO", docType));
        parameter.add(new RequestParam("EJERCICIO", ejercicio));
        // These are fixed before the retry loop, so every attempt fetches the list from the same
        // starting document, not from the last one imported.
        parameter.add(new RequestParam("NUMERO", numero));

        do {

            updateNotificationProgress(0, 0, mensajeDoc, true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 23, tituloNoti, 1, 0);
            if (conta > 1) waitBeforeRetry();

            m_2 jsonObject = httpClient.sendRequestWithParams(url, method, parameter, 10000,
                    30000, getApplicationContext());

            if (jsonObject != null) {

                try {

                    g_2 jsonArrayCargas = jsonObject.G("result").E(0).p().G("VALORES");

                    int contador = 0;
                    List<DocumentRef> list = new ArrayList<>();

                    for (int i = 0; i < jsonArrayCargas.size() && session.isImport(); i++) {

                        m_2 jsonObjectCargas = jsonArrayCargas.E(i).p();
                        int ejercicioCarga = jsonObjectCargas.F("EJERCICIO").h();
                        char tipoCarga = jsonObjectCargas.F("TIPO").v().charAt(0);
                        int numeroCarga = jsonObjectCargas.F("NUMERO").h();

                        // contador always equals list.size() here, so this appends.
                        list.add(contador, new DocumentRef(ejercicioCarga, tipoCarga, numeroCarga));
                        contador++;
                    }

                    // Set before importing, so an empty list counts as completed.
                    estado = 1;

                    ///////////////// Importar cargas, traspasos y descargas /////////////////
                    for (int i = 0; i < list.size() && session.isImport(); i++) {

                        updateNotificationProgress(list.size(), i + 1, mensajeDoc, false);
                        // Integer division scales the broadcast count. With 'T' (cociente 3), item
                        // 5 reports 1. The notification above still shows i + 1 of list.size().
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 23, tituloNoti, list.size(), (i + 1) / cociente);

                        DocumentRef docRef = list.get(i);
                        estado = customerSync.importLoad(docRef.getExercise(), session.getDeviceChannel(), docRef.getType(), docRef.getNumber(), context, database);

                        if (estado != 1) {
                            break;
                        }

                        // Same ¤-separated format read back above, so an interrupted run can
                        // resume after this document.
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

}
