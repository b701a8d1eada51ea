package es.brasalor.mobile.service.sync;

import android.app.IntentService;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;

import app.document.model.SalesRep;
import app.document.model.Serie;
import app.document.model.SerialLine;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.RequestParam;

import app.http.HttpConnection;
import app.jobs.Category;
import app.prefs.AppSettings;
import app.connection.ServerConnector;
import app.log.LogReporter;
import routes.NoteEntry;

/**
 * Este servicio restablece los datos de representantes, rutas de visita, secciones, series, etc.
 */
public class ServRestablecerDatos extends IntentService {

    private AppSettings session;
    private HttpConnection httpClient;
    private DatabaseFacade database;
    private RestoreFunctions customerSync;

    private int notificationId = 33;

    /**
     * When true, a sync empties its table only if the session's restore table names that table.
     * Each sync checks for its own name.
     */
    private boolean clearBeforeSync;
    private int errorCount = 0;

    /**
     * Restores sales representatives. Returns 1 on success, 0 when a response arrived but could
     * not be processed, and -1 when no response arrived. The value of the last attempt is
     * returned.
     */
    private int syncRepresentatives() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Representantes...");

        g_2 resultLines;
        List<RequestParam> requestParams = new ArrayList();
        String queryString = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_REPRESENTANTES));

        String method;
        // From Qlink version 37 on, the request is a POST with the common parameters. Older
        // versions get a GET carrying only the company code.
        if (this.session.getQlinkVersionCode() >= 37) {
            method = "POST";
            requestParams = ServerConnector.buildRequestParams(this.getApplicationContext());
        } else {
            method = "GET";
            requestParams.add(new RequestParam("EMPRESA", this.session.getErpCompanyCode()));
        }

        boolean keepGoing = true;
        int status = -1;

        // Up to three attempts, with waitBeforeRetry before the second and third. The loop ends on
        // status 1, after the third attempt, or as soon as the restore is no longer running.
        for (int count = 1; keepGoing; ++count) {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_representantes_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 9, getString(R.string.label_restablecer_representantes), 0, 0);

            if (count > 1) {
                waitBeforeRetry();
            }

            m_2 response = this.httpClient.sendRequestWithParams(queryString, method, requestParams, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                try {
                    m_2 jsonResult = response.G("result").E(0).p();
                    resultLines = jsonResult.G("VALORES");

                    // The table is cleared only after "result" and "VALORES" were read without
                    // error, so an unreadable response leaves the existing rows in place. If an
                    // attempt fails partway through the list, the next attempt clears the table
                    // again before reinserting.
                    if (this.clearBeforeSync && this.session.getRestoreTable().equals("Representantes")) {
                        this.database.deleteRepresentatives();
                    }

                    // The loop also stops when the restore is cancelled. Rows already inserted
                    // stay, and the attempt still ends with status 1.
                    for (int i = 0; i < resultLines.size() && this.session.isRestoreRunning(); ++i) {
                        int total = resultLines.size();
                        // current is i + 1, so the third of 40 rows reports 3 of 40.
                        int current = i + 1;
                        updateNotificationProgress(total, current, getString(R.string.dialog_restablecer_datos_representantes_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 9, getString(R.string.label_restablecer_representantes), resultLines.size(), current);

                        m_2 e = resultLines.E(i).p();
                        // Missing or JSON-null fields fall back to 0, 0.0 or an empty name, so a
                        // sparse row does not fail the attempt.
                        int codigo = e.F("CODIGO") != null && !e.F("CODIGO").y() ? e.F("CODIGO").h() : 0;
                        String nombre = e.F("NOMBRE") != null && !e.F("NOMBRE").y() ? e.F("NOMBRE").v() : "";
                        int canal = e.F("CANAL") != null && !e.F("CANAL").y() ? e.F("CANAL").h() : 0;
                        int tarifa = e.F("TARIFA") != null && !e.F("TARIFA").y() ? e.F("TARIFA").h() : 0;
                        double totalComision = e.F("TOTALCOMISION") != null && !e.F("TOTALCOMISION").y() ? e.F("TOTALCOMISION").e() : 0.0d;
                        double totalVentas = e.F("TOTALVENTAS") != null && !e.F("TOTALVENTAS").y() ? e.F("TOTALVENTAS").e() : 0.0d;
                        double sueldoBase = e.F("SUELDO_BASE") != null && !e.F("SUELDO_BASE").y() ? e.F("SUELDO_BASE").e() : 0.0d;
                        double objetivoM1 = e.F("OBJETIVO_M1") != null && !e.F("OBJETIVO_M1").y() ? e.F("OBJETIVO_M1").e() : 0.0d;
                        double objetivoM2 = e.F("OBJETIVO_M2") != null && !e.F("OBJETIVO_M2").y() ? e.F("OBJETIVO_M2").e() : 0.0d;
                        double objetivoM3 = e.F("OBJETIVO_M3") != null && !e.F("OBJETIVO_M3").y() ? e.F("OBJETIVO_M3").e() : 0.0d;
                        double objetivoM4 = e.F("OBJETIVO_M4") != null && !e.F("OBJETIVO_M4").y() ? e.F("OBJETIVO_M4").e() : 0.0d;
                        double objetivoM5 = e.F("OBJETIVO_M5") != null && !e.F("OBJETIVO_M5").y() ? e.F("OBJETIVO_M5").e() : 0.0d;
                        double objetivoM6 = e.F("OBJETIVO_M6") != null && !e.F("OBJETIVO_M6").y() ? e.F("OBJETIVO_M6").e() : 0.0d;
                        double objetivoM7 = e.F("OBJETIVO_M7") != null && !e.F("OBJETIVO_M7").y() ? e.F("OBJETIVO_M7").e() : 0.0d;
                        double objetivoM8 = e.F("OBJETIVO_M8") != null && !e.F("OBJETIVO_M8").y() ? e.F("OBJETIVO_M8").e() : 0.0d;
                        double objetivoM9 = e.F("OBJETIVO_M9") != null && !e.F("OBJETIVO_M9").y() ? e.F("OBJETIVO_M9").e() : 0.0d;
                        double objetivoM10 = e.F("OBJETIVO_M10") != null && !e.F("OBJETIVO_M10").y() ? e.F("OBJETIVO_M10").e() : 0.0d;
                        double objetivoM11 = e.F("OBJETIVO_M11") != null && !e.F("OBJETIVO_M11").y() ? e.F("OBJETIVO_M11").e() : 0.0d;
                        double objetivoM12 = e.F("OBJETIVO_M12") != null && !e.F("OBJETIVO_M12").y() ? e.F("OBJETIVO_M12").e() : 0.0d;
                        double ventasMinimas = e.F("VENTAS_MINIMAS") != null && !e.F("VENTAS_MINIMAS").y() ? e.F("VENTAS_MINIMAS").e() : 0.0d;
                        int almacenDefecto = e.F("ALMACEN") != null && !e.F("ALMACEN").y() ? e.F("ALMACEN").h() : 0;
                        int almacenCentral = e.F("ALMACEN_CENTRAL") != null && !e.F("ALMACEN_CENTRAL").y() ? e.F("ALMACEN_CENTRAL").h() : 0;
                        long fechaRegistro = Calendar.getInstance().getTimeInMillis();
                        // A tariff of 0 is stored as 1, and 0 is also what a missing or null
                        // TARIFA gives. Every row gets the current time as its registration time.
                        SalesRep representative = new SalesRep(codigo, nombre, canal, tarifa != 0 ? tarifa : 1, totalComision, totalVentas, sueldoBase, objetivoM1, objetivoM2, objetivoM3,
                                objetivoM4, objetivoM5, objetivoM6, objetivoM7, objetivoM8, objetivoM9, objetivoM10, objetivoM11, objetivoM12, ventasMinimas, almacenDefecto, almacenCentral, fechaRegistro);

                        this.database.insertRepresentative(representative);
                        // Saved after every row, so the code of the last stored representative
                        // survives an interrupted restore.
                        this.session.setRestoreLastCode(Integer.toString(codigo));
                        this.session.save();
                    }

                    status = 1;
                } catch (Exception exc) {
                    exc.printStackTrace();

                    // Only the failure of the third attempt is logged and reported; earlier
                    // failures are just printed.
                    if (count == 3) {
                        LogReporter.logException(this.getApplicationContext(), exc, "restablecerRepresentante - codEmpresa: " + this.session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(exc);
                    }

                    status = 0;
                }
            } else {
                status = -1;
            }

            keepGoing = status != 1 && count < 3 && this.session.isRestoreRunning();
        }

        // Families and brands are restored only after the representatives themselves succeeded.
        if (status == 1) {
            this.restablecerFamiliasRepresentante();
            this.restablecerMarcasRepresentante();
        }

        return status;
    }

    /**
     * Restores the visit routes of the session's first representative and, for each route, its
     * customers. Same 1 / 0 / -1 results and three-attempt retry as syncRepresentatives.
     */
    private int syncVisitRoutes() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Rutas Visita...");

        g_2 resultLines;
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

        // Added in both branches, after the version-specific list is built.
        requestParams.add(new RequestParam("REPRESENTANTE", this.session.getRepresentative1()));
        boolean keepGoing = true;
        int result = -1;

        for (int count = 1; keepGoing; ++count) {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_rutas_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 21, getString(R.string.label_restablecer_rutas), 0, 0);

            if (count > 1) {
                waitBeforeRetry();
            }

            m_2 response = this.httpClient.sendRequestWithParams(queryString, method, requestParams, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                // Set as soon as a response arrives, so any exception below leaves 0.
                result = 0;
                try {
                    m_2 jsonResult = response.G("result").E(0).p();
                    resultLines = jsonResult.G("VALORES");

                    if (this.clearBeforeSync && this.session.getRestoreTable().equals("Rutas")) {
                        this.database.deleteVisitRoutes();
                    }

                    for (int i = 0; i < resultLines.size() && this.session.isRestoreRunning(); ++i) {
                        int current = resultLines.size();
                        int total = i + 1;
                        updateNotificationProgress(current, total, getString(R.string.dialog_restablecer_datos_rutas_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 21, getString(R.string.label_restablecer_rutas), resultLines.size(), total);

                        m_2 e = resultLines.E(i).p();
                        // Unlike the other fields, COD_RUTA has no presence or null check.
                        String codRuta = e.F("COD_RUTA").v();
                        String nombre = e.F("NOMBRE") != null && !e.F("NOMBRE").y() ? e.F("NOMBRE").v() : null;
                        // Without TIPO_RUTA the type defaults to the char with code 42.
                        char tipoRuta = e.F("TIPO_RUTA") != null && !e.F("TIPO_RUTA").y() ? e.F("TIPO_RUTA").v().charAt(0) : 42;
                        int representLine = e.F("REPRESENTANTE") != null && !e.F("REPRESENTANTE").y() ? e.F("REPRESENTANTE").h() : 0;
                        int codRepartidor = e.F("REPARTIDOR") != null && !e.F("REPARTIDOR").y() ? e.F("REPARTIDOR").h() : 0;
                        NoteEntry note = new NoteEntry(codRuta, nombre, tipoRuta, representLine, codRepartidor);

                        // Each route and its customers are written in one transaction. A failure
                        // here is only printed: the loop moves on and the route code is still
                        // recorded as the last one. The attempt can still end with 1, so that
                        // route is not fetched again.
                        try {
                            this.database.beginTransaction();
                            this.database.insertVisitRoute(note);
                            this.customerSync.restoreRouteCustomers(codRuta, this.getApplicationContext(), this.database);
                            this.database.setTransactionSuccessful();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            this.database.endTransaction();
                        }

                        this.session.setRestoreLastCode(codRuta);
                        this.session.save();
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

            keepGoing = result != 1 && count < 3 && this.session.isRestoreRunning();
        }

        return result;
    }

    /**
     * Restores sections. Below Qlink version 47 nothing is requested and 1 is returned, so callers
     * treat the step as done.
     */
    private int syncSections() {
        // Si el código de versión de Qlink es inferior a 47 retornamos OK (sin procesar nada)
        if (session.getQlinkVersionCode() < 47) {
            return 1;
        }

        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Secciones...");

        g_2 resultLines;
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

            m_2 response = this.httpClient.sendRequestWithParams(queryString, method, requestParams, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                try {
                    m_2 jsonResult = response.G("result").E(0).p();
                    resultLines = jsonResult.G("VALORES");

                    if (this.clearBeforeSync && this.session.getRestoreTable().equals("Secciones")) {
                        this.database.deleteSections();
                    }

                    for (int i = 0; i < resultLines.size() && this.session.isRestoreRunning(); ++i) {
                        // Updating user interface
                        int total = resultLines.size();
                        int current = i + 1;
                        updateNotificationProgress(total, current, getString(R.string.dialog_restablecer_datos_secciones), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 29, getString(R.string.label_restablecer_secciones), resultLines.size(), current);

                        m_2 seccion = resultLines.E(i).p();
                        int codigo = seccion.F("CODIGO").h();
                        String descripcion = seccion.F("DESCRIPCION") != null && !seccion.F("DESCRIPCION").y() ? seccion.F("DESCRIPCION").v() : null;
                        int serieManoObra = seccion.F("ARTICULO_MO") != null && !seccion.F("ARTICULO_MO").y() ? seccion.F("ARTICULO_MO").h() : 0;

                        int seccionQerp = this.database.getArticleId(serieManoObra);
                        Category seccionObj = new Category(codigo, descripcion, seccionQerp);

                        // A section is stored only when it has no labour article (ARTICULO_MO is 0
                        // or absent) or when the article id mapped from it exists locally. A
                        // skipped section still becomes the last restored code.
                        if (serieManoObra == 0 || this.database.existsArticle(seccionQerp)) {
                            this.database.insertSection(seccionObj);
                        }

                        this.session.setRestoreLastCode(String.valueOf(codigo));
                        this.session.save();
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

            keepGoing = (status != 1 && currentAttempt < 3 && this.session.isRestoreRunning());
        }

        return status;
    }

    /**
     * Fetches and inserts the lines of one series. syncSeries calls it inside the transaction of
     * that series. It shows no progress and clears nothing itself. Same 1 / 0 / -1 results and
     * retry rules as the other syncs.
     */
    private int syncLinesForSeries(int series) {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Serie " + series + "...");

        g_2 resultLines;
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

        // SERIE is appended after the version-specific parameters, for both POST and GET.
        httpPostData.add(new RequestParam("SERIE", series));

        // Execute request
        boolean withErrors = true;
        int operationStatus = -1;

        for (int currentAttempt = 1; withErrors; ++currentAttempt) {
            if (currentAttempt > 1) {
                waitBeforeRetry();
            }

            m_2 response = this.httpClient.sendRequestWithParams(queryString, method, httpPostData, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                try {
                    m_2 jsonResult = response.G("result").E(0).p();
                    resultLines = jsonResult.G("VALORES");

                    // A cancel ends the loop early and still returns 1, which syncSeries then
                    // treats as success for that series.
                    for (int i = 0; i < resultLines.size() && this.session.isRestoreRunning(); ++i) {
                        m_2 resultObj = resultLines.E(i).p();
                        int line = resultObj.F("LINEA").h();
                        // DESCRIPCION is checked only for JSON null, where it becomes an empty
                        // string. LINEA has no check at all.
                        String description = resultObj.F("DESCRIPCION").y() ? "" : resultObj.F("DESCRIPCION").v();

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

            withErrors = (operationStatus != 1 && currentAttempt < 3 && this.session.isRestoreRunning());
        }

        return operationStatus;
    }

    /**
     * Restores series and, for each series, its lines. Same 1 / 0 / -1 results and three-attempt
     * retry. A failing lines sync for a series also makes the whole list be fetched again.
     */
    private int syncSeries() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Series...");

        g_2 resultLines;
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

            m_2 response = this.httpClient.sendRequestWithParams(queryString, method, httpPostData, 10000, 30000, this.getApplicationContext());

            if (response != null) {
                try {
                    m_2 jsonResult = response.G("result").E(0).p();
                    resultLines = jsonResult.G("VALORES");

                    if (this.clearBeforeSync && this.session.getRestoreTable().equals("Series")) {
                        this.database.deleteSeries();
                    }

                    // Set before the loop so that an empty series list, or a cancel before the
                    // first row, still counts as success.
                    operationStatus = 1;
                    for (int i = 0; i < resultLines.size() && this.session.isRestoreRunning(); ++i) {
                        // Update progress dialog
                        int total = resultLines.size();
                        int current = i + 1;
                        updateNotificationProgress(total, current, this.getString(R.string.dialog_restablecer_datos_series_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 6, getString(R.string.label_restablecer_series), resultLines.size(), current);

                        m_2 resultLine = resultLines.E(i).p();
                        int code = resultLine.F("CODIGO").h();
                        String description = resultLine.F("DESCRIPCION").y() ? "" : resultLine.F("DESCRIPCION").v();
                        // JSON-null bounds and interval are stored as 0.
                        float initialNumber = resultLine.F("DESDE").y() ? 0.0F : resultLine.F("DESDE").g();
                        float finalNumber = resultLine.F("HASTA").y() ? 0.0F : resultLine.F("HASTA").g();
                        float incrementNumber = resultLine.F("INTERVALO").y() ? 0.0F : resultLine.F("INTERVALO").g();

                        Serie seriesObj = new Serie(code, description, initialNumber, finalNumber, incrementNumber);

                        // The series row and its lines share one transaction.
                        // setTransactionSuccessful is reached only when syncLinesForSeries returns
                        // 1. On a lines failure, the break leaves the loop before the last code is
                        // recorded. Since the status is then not 1, the whole series list is
                        // fetched again on the next attempt.
                        try {
                            this.database.beginTransaction();
                            this.database.insertSeries(seriesObj);

                            // Sync lines for series in DB; stop at the first series whose lines fail
                            operationStatus = this.syncLinesForSeries(seriesObj.getCode());

                            if (operationStatus != 1) {
                                break;
                            }

                            this.database.setTransactionSuccessful();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            operationStatus = 0;
                        } finally {
                            this.database.endTransaction();
                        }

                        this.session.setRestoreLastCode(Integer.toString(code));
                        this.session.save();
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

            withErrors = (operationStatus != 1 && currentAttempt < 3 && this.session.isRestoreRunning());
        }

        return operationStatus;
    }
}
