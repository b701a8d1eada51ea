package es.brasalor.mobile.service.sync;

import android.content.Context;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.Assessment;
import app.document.model.AssortmentLine;
import app.document.model.Exemption;
import app.document.model.SerialLine;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.HttpConnection;
import app.http.RequestParam;
import app.connection.ServerConnector;
import app.incidence.Incidence;
import app.jobs.OrderHeader;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;

/**
 * Contiene las funciones necesarias para poder restablecer datos.
 */
public class RestoreFunctions {

    // Instancia para la conexión
    private static HttpConnection httpClient;

    // Instancia
    private static RestoreFunctions instance;

    /**
     * Checked before each record in the list restores. Once true, the loop stops early, yet the
     * attempt still sets resultado to 1 with only the records handled so far.
     */
    private boolean cancelled = false;


    /**
     * Fetches the report format ids and stores them in AppSettings. Servers below version 47 are
     * not contacted and the method returns 1, the same value as a success. Otherwise it makes up
     * to three attempts. It returns the server's RESULTADO (1 on success), 0 when the reply could
     * not be read, or -1 when no reply came.
     */
    public int restoreReportFormats(Context ctx) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;
        int clientePredeterminado;

        if (appSettings.getQlinkVersionCode() < 47) {
            return 1;
        }

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo formatos informes de servidor...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_LISTA_INFORMES));
        // From server version 37 the shared request parameters go by POST; older servers get only
        // EMPRESA by GET. The channel or key added next is sent in both cases. The same rule is
        // used by every restore in this class.
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("CANAL", appSettings.getDeviceChannel()));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        // The pause comes only before the second and third attempts, never before the first. With
        // at most three attempts, at most two pauses occur.
        do {
            if (numeroIntento > 1) {
                pause();
            }

            m_2 jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    m_2 jsonRecord = jsonResult.F("result").m().E(0).p();

                    resultado = jsonRecord.F("RESULTADO").h();
                    String mensajeError = jsonRecord.F("ERROR").v();

                    // Any RESULTADO other than 1 is a failure that is retried. After the third try
                    // that value itself is returned; for example RESULTADO 0 three times makes
                    // three requests and returns 0.
                    if (resultado == 1) {
                        int formatoPresupuesto = jsonRecord.F("P").h();
                        int formatoParte = jsonRecord.F("S").h();
                        int formatoAlbaran = jsonRecord.F("A").h();
                        int formatoNota = jsonRecord.F("X").h();
                        int formatoFactura = jsonRecord.F("F").h();
                        int formatoPedido = jsonRecord.F("W").h();

                        // A missing or null CANAL becomes -1. That makes the formats apply
                        // whatever the device channel is.
                        if ((jsonRecord.F("CANAL") == null) || (jsonRecord.F("CANAL").y())) {
                            clientePredeterminado = -1;
                        } else {
                            clientePredeterminado = jsonRecord.F("CANAL").h();
                        }

                        // Guardamos las preferencias
                        // Solo guardamos en caso de servidor general o de que el canal obtenido
                        // coincida con el canal de las preferencias.
                        if (clientePredeterminado == -1 || clientePredeterminado == appSettings.getDeviceChannel()) {
                            appSettings.setReportIdQuote(formatoPresupuesto);
                            appSettings.setReportIdParts(formatoParte);
                            appSettings.setReportIdDeliveryNote(formatoAlbaran);
                            appSettings.setReportIdNote(formatoNota);
                            appSettings.setReportIdInvoice(formatoFactura);
                            appSettings.setReportIdOrder(formatoPedido);

                            appSettings.resetPreferences();
                        }

                        resultadoOperacion = true;
                    } else {
                        resultadoOperacion = false;

                        LogReporter.writeLogEntry(ctx, "FuncionesRestablecer", "ERROR", mensajeError);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // The failure is logged and reported only on the third attempt, so earlier
                    // failures that a retry recovers from leave no report.
                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerIdFormatosGSON - codEmpresa: " + appSettings.getErpCompanyCode() + ", canal: " + appSettings.getDeviceChannel());
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }


    /**
     * Replaces the service history for codEmpresa with the server's list for the given client.
     * Servers below version 55 are skipped and the method returns 1. Otherwise it returns 1 on
     * success, 0 when the reply could not be read, and -1 when no reply came, after at most three
     * attempts.
     */
    protected int restoreServiceHistory(int codEmpresa, int channel, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        if (appSettings.getQlinkVersionCode() < 55) {
            return 1;
        }

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo Histórico. Cliente " + channel + ". Servicios...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_HISTORICO_SERVICIOS));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("CLIENTE", channel));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            m_2 jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    g_2 results = ServerConnector.parseResultArray(jsonResult);

                    // Clearing comes after the result array has been parsed, so a reply that
                    // cannot be parsed leaves the stored history alone. It runs again on each
                    // retry, so rows written by a failed attempt are dropped before the next pass.
                    db.clearServices(codEmpresa);

                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        m_2 jsonRecord = results.E(i).p();

                        int autonum = jsonRecord.F("AUTONUM").h();
                        String fechaServicio;
                        if ((jsonRecord.F("FECHA_SERVICIO") == null) || (jsonRecord.F("FECHA_SERVICIO").y())) {
                            fechaServicio = null;
                        } else {
                            fechaServicio = jsonRecord.F("FECHA_SERVICIO").v();
                        }

                        final int ordenRef = jsonRecord.F("ORDEN_REF").h();
                        final int linServicio = jsonRecord.F("LIN_SERVICIO").h();
                        final String servicioRef;
                        if ((jsonRecord.F("SERVICIO_REF") == null) || (jsonRecord.F("SERVICIO_REF").y())) {
                            servicioRef = null;
                        } else {
                            servicioRef = jsonRecord.F("SERVICIO_REF").v();
                        }

                        // Numeric fields become 0 when y() holds. Text fields become null when F
                        // gives null or y() holds.
                        final int empleadoCodigo = jsonRecord.F("EMPLEADO_CODIGO").y() ? 0 : jsonRecord.F("EMPLEADO_CODIGO").h();
                        final String empleadoNombre;
                        if ((jsonRecord.F("EMPLEADO_NOMBRE") == null) || (jsonRecord.F("EMPLEADO_NOMBRE").y())) {
                            empleadoNombre = null;
                        } else {
                            empleadoNombre = jsonRecord.F("EMPLEADO_NOMBRE").v();
                        }

                        final String centroCosteRef;
                        if ((jsonRecord.F("CENTRO_COSTE_REF") == null) || (jsonRecord.F("CENTRO_COSTE_REF").y())) {
                            centroCosteRef = null;
                        } else {
                            centroCosteRef = jsonRecord.F("CENTRO_COSTE_REF").v();
                        }

                        final String trabajoRealizar;
                        if ((jsonRecord.F("TRABAJO_REALIZAR") == null) || (jsonRecord.F("TRABAJO_REALIZAR").y())) {
                            trabajoRealizar = null;
                        } else {
                            trabajoRealizar = jsonRecord.F("TRABAJO_REALIZAR").v();
                        }
                        final String diagnostico;
                        if ((jsonRecord.F("DIAGNOSTICO") == null) || (jsonRecord.F("DIAGNOSTICO").y())) {
                            diagnostico = null;
                        } else {
                            diagnostico = jsonRecord.F("DIAGNOSTICO").v();
                        }

                        final String trabajoRealizado;
                        if ((jsonRecord.F("TRABAJO_REALIZADO") == null) || (jsonRecord.F("TRABAJO_REALIZADO").y())) {
                            trabajoRealizado = null;
                        } else {
                            trabajoRealizado = jsonRecord.F("TRABAJO_REALIZADO").v();
                        }

                        final int revision = jsonRecord.F("REVISION").y() ? 0 : jsonRecord.F("REVISION").h();
                        final int garantia = jsonRecord.F("GARANTIA").y() ? 0 : jsonRecord.F("GARANTIA").h();

                        String detalles;

                        // The current time is read once per record, so rows written in one pass
                        // can carry slightly different times.
                        Calendar dateNow = Calendar.getInstance();
                        long creationDateTimestamp = DateUtils.parseDateTimeMillis(fechaServicio, false);

                        if ((jsonRecord.F("DETALLES") == null) || (jsonRecord.F("DETALLES").y())) {
                            detalles = null;
                        } else {
                            detalles = jsonRecord.F("DETALLES").v();
                        }

                        OrderHeader historicoServicio = new OrderHeader(
                                codEmpresa,
                                autonum,
                                creationDateTimestamp,
                                ordenRef,
                                linServicio,
                                servicioRef,
                                empleadoCodigo,
                                empleadoNombre,
                                centroCosteRef,
                                trabajoRealizar,
                                diagnostico,
                                trabajoRealizado,
                                revision,
                                garantia,
                                dateNow.getTimeInMillis(),

                                detalles);

                        // Insertamos o actualizamos en nuestra BD
                        if (db.isPresent(codEmpresa)) {
                            if (!db.hasPair(codEmpresa, autonum)) {
                                db.updateRecord(historicoServicio);
                            } else {
                                db.removeRecord2(historicoServicio);
                            }
                        }
                    }

                    // Success is set only after the loop has finished or been cancelled. An
                    // exception on any record fails the whole attempt, and it is then retried.
                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerHistoricoServicio - codEmpresa: " + appSettings.getErpCompanyCode() + ", clienteQLink: " + channel);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }


    /**
     * Reloads sales history for the client, limited to the number of days in
     * getDataControlHistory(). Unlike the two methods above, there is no server version gate.
     * Return codes are the same: 1, 0 or -1.
     */
    protected int restoreSalesHistory(int codEmpresa, int channel, Context ctx, DatabaseFacade db) {
        LogReporter.logInfo("FuncionesRestablecer","Restableciendo Histórico. Cliente " + channel + ". Ventas...");

        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_HISTORICO_VENTAS));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("CLIENTE", channel));

        // Parámetros
        int dias = appSettings.getDataControlHistory();

        parametros.add(new RequestParam("DIAS", dias));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            m_2 jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    g_2 results = ServerConnector.parseResultArray(jsonResult);

                    // Same order as the service history: trimTo runs only once the result array
                    // has parsed, and again on each retry, before any row of this pass is written.
                    db.trimTo(codEmpresa);

                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        m_2 jsonRecord = results.E(i).p();

                        int codigo = jsonRecord.F("AUTONUM").h();
                        String fecha = jsonRecord.F("FECHA").v();

                        int codArticulo;
                        if (jsonRecord.F("ARTICULO").y()) {
                            codArticulo = 0;
                        } else {
                            codArticulo = jsonRecord.F("ARTICULO").h();
                        }

                        String color;
                        if (jsonRecord.F("COLOR").y()) {
                            // A null colour becomes three spaces. An empty colour is also turned
                            // into three spaces when the record is built, so the stored colour is
                            // never "".
                            color = "   ";
                        } else {
                            color = jsonRecord.F("COLOR").v();
                        }

                        int talla;
                        if (jsonRecord.F("TALLA").y()) {
                            talla = 0;
                        } else {
                            talla = jsonRecord.F("TALLA").h();
                        }

                        String documento;
                        if (jsonRecord.F("DOCUMENTO").y()) {
                            // Here missing text becomes "" rather than null. The service history
                            // stores null for missing text.
                            documento = "";
                        } else {
                            documento = jsonRecord.F("DOCUMENTO").v();
                        }

                        float cantidad;
                        if (jsonRecord.F("CANTIDAD").y()) {
                            cantidad = 0.0f;
                        } else {
                            cantidad = jsonRecord.F("CANTIDAD").g();
                        }

                        float precio;
                        if (jsonRecord.F("PRECIO").y()) {
                            precio = 0.0f;
                        } else {
                            precio = jsonRecord.F("PRECIO").g();
                        }

                        float dto;
                        if (jsonRecord.F("DTO").y()) {
                            dto = 0.0f;
                        } else {
                            dto = jsonRecord.F("DTO").g();
                        }

                        float dtoImporte;
                        if (jsonRecord.F("DTO_IMPORTE").y()) {
                            dtoImporte = 0.0f;
                        } else {
                            dtoImporte = jsonRecord.F("DTO_IMPORTE").g();
                        }

                        float total;
                        if (jsonRecord.F("TOTAL").y()) {
                            total = 0.0f;
                        } else {
                            total = jsonRecord.F("TOTAL").g();
                        }

                        float dto1;
                        if (jsonRecord.F("DTO1").y()) {
                            dto1 = 0.0f;
                        } else {
                            dto1 = jsonRecord.F("DTO1").g();
                        }

                        float dto2;
                        if (jsonRecord.F("DTO2").y()) {
                            dto2 = 0.0f;
                        } else {
                            dto2 = jsonRecord.F("DTO2").g();
                        }

                        String detalles;
                        if ((jsonRecord.F("OBSERVACION") == null) || (jsonRecord.F("OBSERVACION").y())) {
                            detalles = "";
                        } else {
                            detalles = jsonRecord.F("OBSERVACION").v();
                        }

                        Calendar dateNow = Calendar.getInstance();
                        long creationDateTimestamp = DateUtils.parseDateTimeMillis(fecha, false);

                        // Only the value derived from the article code is stored, not the code
                        // itself. A null ARTICULO makes the lookup use 0.
                        int categoria = db.countCategoriesOf(codArticulo);
                        Assessment ventaHistorico = new Assessment(
                                codEmpresa,
                                codigo,
                                creationDateTimestamp,
                                categoria,
                                color.isEmpty() ? "   " : color,
                                talla,
                                documento,
                                cantidad,
                                precio,
                                dto,
                                dtoImporte,
                                total,
                                dto1,
                                dto2,
                                dateNow.getTimeInMillis(),
                                detalles);

                        // Solo se insertan (o actualizan) los registros con familia y de clientes que existan en nuestra BD.
                        if (db.existsEvent(categoria)) {
                            // Both checks must pass or the record is skipped. A skipped record
                            // still counts toward success.
                            if (db.isPresent(codEmpresa)) {
                                // Insertamos o actualizamos en nuestra BD
                                if (!db.hasSetting(codEmpresa, codigo)) {
                                    db.saveDetail(ventaHistorico);
                                } else {
                                    db.saveKey(ventaHistorico);
                                }
                            }
                        }
                    }

                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerHistoricoVentas - codEmpresa: " + appSettings.getErpCompanyCode() + ", clienteQLink: " + channel);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }


    /**
     * Loads a single VAT code, using only the first record of the reply. An empty reply is a
     * success that writes nothing.
     */
    protected int restoreVat(String codIVA, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo IVA " + codIVA + "...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_IVA));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("IVA", codIVA));

        // Si no llegamos con el Timeout hacemos el reintento
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            m_2 jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    g_2 results = ServerConnector.parseResultArray(jsonResult);

                    if (results.size() > 0) {
                        m_2 jsonRecord = results.E(0).p();

                        // IVA and RE are read without a y() test, so a null there fails the
                        // attempt.
                        float tipo = jsonRecord.F("IVA").g();
                        float recargo = jsonRecord.F("RE").g();

                        Calendar dateNow = Calendar.getInstance();

                        Exemption ivaFichero = new Exemption(
                                codIVA,
                                tipo,
                                recargo,
                                dateNow.getTimeInMillis());

                        // Insertamos si no existe en nuestra BD
                        if (!db.hasLabel(codIVA)) {
                            // An existing VAT code is never overwritten; only a missing one is
                            // added.
                            db.updateInfo(ivaFichero);
                        }
                    }

                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Mostramos el mensaje en el último intento
                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerIVAGSON - codEmpresa: " + appSettings.getErpCompanyCode() + ", codIVA: " + codIVA);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            // The loop repeats only while isImport() holds. With it false, a single failed attempt
            // ends the method and its 0 or -1 is returned without a retry.
            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3) && appSettings.isImport());

        return resultado;
    }


    /**
     * Loads incidents for the client and writes each one whose type is known. Return codes are 1,
     * 0 or -1, and the retry limit is three attempts.
     */
    protected int restoreClientIncidents(int codEmpresa, int channel, Context ctx, DatabaseFacade db) {
        LogReporter.logInfo("FuncionesRestablecer","Restableciendo Cliente " + channel + ". Incidencias...");

        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_INCIDENCIAS_CLIENTE));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("CLIENTE", channel));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            m_2 jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    g_2 results = ServerConnector.parseResultArray(jsonResult);

                    // Nothing is deleted before this loop. A retry after a partial pass meets rows
                    // already written, and for those hasAccount decides which call is made.
                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        m_2 jsonRecord = results.E(i).p();

                        int canal = jsonRecord.F("CANAL").y() ? 0 : jsonRecord.F("CANAL").h();
                        int codigo = jsonRecord.F("AUTONUM").y() ? 0 : jsonRecord.F("AUTONUM").h();
                        int representante = jsonRecord.F("REPRESENTANTE").y() ? 0 : jsonRecord.F("REPRESENTANTE").h();
                        String fecha = jsonRecord.F("FECHA").y() ? null : jsonRecord.F("FECHA").v();
                        // Only the first character of TIPO is kept ("AB" gives 'A'). An empty
                        // string makes charAt(0) throw, which fails the whole attempt. When y()
                        // holds the type becomes '*', and such records are skipped below.
                        char tipo = jsonRecord.F("TIPO").y() ? '*' : jsonRecord.F("TIPO").v().charAt(0);

                        int domicilio = 0;
                        // DOMICILIO defaults to 0 when it is absent or null. The value passed on
                        // comes from countSessions, not the raw DOMICILIO.
                        if ((jsonRecord.F("DOMICILIO") != null) && (!jsonRecord.F("DOMICILIO").y())) {
                            domicilio = jsonRecord.F("DOMICILIO").h();
                        }

                        String destinatario;
                        if (jsonRecord.F("DETALLE").y()) {
                            destinatario = null;
                        } else {
                            destinatario = jsonRecord.F("DETALLE").v();
                        }

                        long fechaTimestamp = DateUtils.parseDateTimeMillis(fecha, true);

                        int codigoSesion = db.countSessions(codEmpresa, domicilio);
                        Incidence incidencia = new Incidence(
                                codEmpresa,
                                canal,
                                codigo,
                                representante,
                                fechaTimestamp,
                                tipo,
                                codigoSesion,
                                destinatario,
                                1);
                        // Records whose type is '*' are read but never written. They still count
                        // toward a successful pass.
                        if (tipo != '*') {
                            // Insertamos o actualizamos en nuestra BD
                            if (!db.hasAccount(codEmpresa, canal, codigo)) {
                                db.countItems(incidencia);
                            } else {
                                db.saveAccount(incidencia);
                            }
                        }
                    }

                    // Salimos del bucle
                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Here every failed attempt is logged and reported, so one call can report the
                    // same failure up to three times. The other restores report only on the third
                    // attempt.
                    LogReporter.logException(ctx,exception, "Restablecer incidencias - codEmpresa: " + appSettings.getErpCompanyCode() + ", clienteQLink: " + channel);
                    LogReporter.recordCrashlyticsException(exception);
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }

    /**
     * Loads the lines of one series. Return codes are 1, 0 or -1, after at most three attempts.
     */
    protected int restoreSerialLines(int codSerie, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado = 0;

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo LineasSerie " + codSerie + "...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_LINEAS_SERIE));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("SERIE", codSerie));

        // Si no llegamos con el Timeout hacemos el reintento
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            m_2 jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    g_2 results = ServerConnector.parseResultArray(jsonResult);

                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        m_2 jsonRecord = results.E(i).p();

                        int linea = jsonRecord.F("LINEA").h();

                        String descripcion;
                        if (jsonRecord.F("DESCRIPCION").y()) {
                            descripcion = "";
                        } else {
                            descripcion = jsonRecord.F("DESCRIPCION").v();
                        }

                        SerialLine serieLinea = new SerialLine(codSerie, linea, descripcion);

                        // Every line is saved without an existence check here. A retry after a
                        // partial pass therefore saves the earlier lines again.
                        db.saveConfig(serieLinea);
                    }

                    // Salimos del bucle
                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Mostramos el mensaje en el último intento
                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerLineasSerie - codEmpresa: " + appSettings.getErpCompanyCode() + ", codSerie: " + codSerie);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }

    /**
     * Rebuilds the lines of one assortment from the server. Return codes are 1, 0 or -1, after at
     * most three attempts.
     */
    protected int restoreAssortmentLines(String codSurtido, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo LineasSurtido " + codSurtido + "...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_LINEAS_SURTIDO));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("SURTIDO", codSurtido));

        // Si no llegamos con el Timeout hacemos el reintento
        int numeroIntento = 1;

        do {
            // The assortment is deleted at the start of every attempt, before the pause and before
            // the request. A retry therefore rebuilds it from empty, and if all three attempts
            // fail, no lines remain for codSurtido.
            LogReporter.logInfo("FuncionesRestablecer","Restableciendo lineas surtidos...");

            // Borramos el surtido
            db.deleteBatchByName(codSurtido);

            if (numeroIntento > 1) {
                pause();
            }

            m_2 jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    g_2 results = ServerConnector.parseResultArray(jsonResult);

                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        m_2 jsonRecord = results.E(i).p();

                        int linea = jsonRecord.F("LINEA").h();

                        String descripcion;
                        if (jsonRecord.F("DESCRIPCION").y()) {
                            descripcion = "";
                        } else {
                            descripcion = jsonRecord.F("DESCRIPCION").v();
                        }

                        // CANTIDAD is read without a y() test, so a null quantity fails the
                        // attempt, and the assortment stays deleted until a later attempt
                        // succeeds.
                        int cantidad = jsonRecord.F("CANTIDAD").h();

                        AssortmentLine surtidoLinea = new AssortmentLine(codSurtido, linea, descripcion, cantidad);

                        db.saveSetting(surtidoLinea);
                    }

                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Mostramos el mensaje en el último intento
                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerLineasSurtidos - codEmpresa: " + appSettings.getErpCompanyCode() + ", codSurtido: " + codSurtido);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }

    /**
     * Loads a single currency and adds it only if its code is not stored yet. Return codes are 1,
     * 0 or -1.
     */
    protected int restoreCurrency(String codMoneda, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo Moneda " + codMoneda + "...");

        String servicio = ctx.getString(R.string.RUTA_QLINK_RESTABLECER_MONEDA);
        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, servicio);
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("MONEDA", codMoneda));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            m_2 jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    // Only the first element of the result array is read.
                    m_2 jsonRecord = ServerConnector.parseResultArray(jsonResult).E(0).p();

                    String descripcion;
                    if (jsonRecord.F("DESCRIPCION").y()) {
                        descripcion = "";
                    } else {
                        descripcion = jsonRecord.F("DESCRIPCION").v();
                    }

                    String abreviatura;
                    if (jsonRecord.F("ABREVIATURA").y()) {
                        abreviatura = "";
                    } else {
                        abreviatura = jsonRecord.F("ABREVIATURA").v();
                    }

                    double valor;
                    if (jsonRecord.F("VALOR").y()) {
                        valor = 0.0;
                    } else {
                        // VALOR is read as a double, while the other restores read amounts as
                        // floats. Missing text becomes "" and a missing count of decimals becomes
                        // 0.
                        valor = jsonRecord.F("VALOR").e();
                    }

                    int decimales;
                    if (jsonRecord.F("DECIMALES").y()) {
                        decimales = 0;
                    } else {
                        decimales = jsonRecord.F("DECIMALES").h();
                    }

                    Calendar dateNow = Calendar.getInstance();

                    ArticuloPrecioInfo monedaFichero = new ArticuloPrecioInfo(
                            codMoneda,
                            descripcion,
                            abreviatura,
                            valor,
                            decimales,
                            dateNow.getTimeInMillis());

                    // An existing currency is left as it is; its values are not refreshed.
                    if (!db.existsByName(codMoneda)) {
                        db.saveTask(monedaFichero);
                    }

                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Mostramos el mensaje en el último intento
                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerMonedas - codEmpresa: " + appSettings.getErpCompanyCode() + ", codMoneda: " + codMoneda);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            // As in restoreVat, retries need isImport(). With it false there is one attempt only.
            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3) && appSettings.isImport());

        return resultado;
    }


}
