package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;
import es.brasalor.mobile.settings.ui.ActDatosRestablecer;
import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.RequestParam;
import app.http.HttpConnection;
import app.util.DateUtils;
import app.log.LogReporter;
import app.connection.ServerConnector;
import app.model2.EventRecord;
import app.model2.CodeLabel;
import app.incidence.IncidenceType;
import app.clients.DocumentRecord;
import app.prefs.AppSettings;

/**
 * Restores expenses, expense types, incidence types and client history from the server, reporting
 * progress through a notification and a broadcast. IntentService runs onHandleIntent on a worker
 * thread one intent at a time, so blocking requests and retry waits are done inline.
 */
public class ServRestablecerDatos extends IntentService {

    private int notificationId = 33;

    private DatabaseFacade database;
    private HttpConnection httpClient;
    private AppSettings session;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private RestoreFunctions customerSync;

    private String codigoEmpresa;
    private boolean clearBeforeSync;

    public String getSessionId() {
        return codigoEmpresa;
    }

    /**
     * Returns 1 on success, 0 if the last attempt's response could not be processed, and -1 if no
     * response came.
     */
    private int restablecerGastos() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Gastos...");

        // Desde la version 37 del servidor se envian por POST los parametros comunes
        List<RequestParam> requestParams = new ArrayList<>();
        String servicePath = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_GASTOS));
        String httpMethod;

        // Servers from version 37 take the common parameters by POST. Older ones get only EMPRESA
        // by GET.
        if (session.getQlinkVersionCode() >= 37) {
            requestParams = ServerConnector.buildRequestParams(getApplicationContext());
            httpMethod = "POST";
        } else {
            requestParams.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            httpMethod = "GET";
        }

        int attempts = 1;
        int status;
        do {
            // Progress goes back to indeterminate at the start of each attempt.
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_gastos_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 24,
                    getString(R.string.label_restablecer_gastos), 0, 0);

            // Wait before sending request (retry attempts only)
            if (attempts > 1) {
                // Only attempts 2 and 3 wait.
                waitBeforeRetry();
            }

            m_2 json = httpClient.sendRequestWithParams(servicePath, httpMethod, requestParams,
                    10000, 30000, getApplicationContext());
            if (json != null) {
                try {
                    g_2 values = json.G("result").E(0)
                            .p().G("VALORES");
                    for (int k = 0; k < values.size() && session.isImport(); k++) {
                        //Actualizar progreso sincronizacion
                        updateNotificationProgress(values.size(), k + 1, getString(R.string.dialog_restablecer_datos_gastos_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 24,
                                getString(R.string.label_restablecer_gastos), values.size(), k + 1);
                        m_2 object = values.E(k).p();

                        // EJERCICIO and CANAL are read without a presence check. An exception here
                        // escapes the per-record catch and fails the whole attempt.
                        int year = object.F("EJERCICIO").h();
                        int channel = object.F("CANAL").h();
                        // Optional fields fall back to 0, null or 0.0 when absent or null. The
                        // time stays 0 when there is no date.
                        int autonum = 0;
                        if (object.F("AUTONUM") != null && !object.F("AUTONUM").y()) {
                            autonum = object.F("AUTONUM").h();
                        }

                        String date = null;
                        if (object.F("FECHA") != null && !object.F("FECHA").y()) {
                            date = object.F("FECHA").v();
                        }

                        int userId = 0;
                        if (object.F("REPRESENTANTE") != null && !object.F("REPRESENTANTE").y()) {
                            userId = object.F("REPRESENTANTE").h();
                        }

                        int employeeId = 0;
                        if (object.F("EMPLEADO") != null && !object.F("EMPLEADO").y()) {
                            employeeId = object.F("EMPLEADO").h();
                        }

                        String type = null;
                        if (object.F("TIPO_GASTO") != null && !object.F("TIPO_GASTO").y()) {
                            type = object.F("TIPO_GASTO").v();
                        }

                        String description = null;
                        if (object.F("DESCRIPCION") != null && !object.F("DESCRIPCION").y()) {
                            description = object.F("DESCRIPCION").v();
                        }

                        double cost = 0.0;
                        if (object.F("IMPORTE") != null && !object.F("IMPORTE").y()) {
                            cost = object.F("IMPORTE").e();
                        }

                        long time = 0;
                        if (date != null) {
                            time = DateUtils.parseDateTimeMillis(date, true);
                        }

                        EventRecord event = new EventRecord(year, channel, autonum, time, userId, employeeId, type, description, cost, 1);
                        // In routes mode each restored event carries the current period year and
                        // number.
                        if (session.isRoutesMode()) {
                            event.setRange(session.getPeriodFiscalYear(), session.getPeriodNumber());
                        }
                        try {
                            // Guarded by hasOrder on year, channel and autonum, so a record stored
                            // by an earlier attempt is not counted again when a retry fetches the
                            // whole list.
                            if (!database.hasOrder(year, channel, autonum)) {
                                database.countEvents(event);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogReporter.logException(getApplicationContext(), e, "restablecerGastos - codEmpresa: "
                                    + session.getErpCompanyCode() + ", Ejercicio: " + year + ", Canal: " + channel + ", Autonum: " + autonum);
                        }
                    }
                    // Reached even when isImport turned false mid-list, so a cancelled pass still
                    // reports 1. Single-record failures are caught inside and do not trigger a
                    // retry.
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the last attempt reports remotely. Earlier failures print the stack
                    // trace and retry.
                    if (attempts == 3) {
                        // No controlado
                        LogReporter.logException(getApplicationContext(), e, "restablecerGastos - codEmpresa: "
                                + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1; // sin respuesta
            }
            attempts++;
        } while (status != 1 && attempts <= 3 && session.isImport());
        return status;
    }

    private int restablecerTiposGastos() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Tipos de gastos...");
        // Desde la version 37 del servidor se envian por POST los parametros comunes
        List<RequestParam> requestParams = new ArrayList<>();
        String servicePath = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_GASTOS_TIPOS));
        String httpMethod;

        if (session.getQlinkVersionCode() >= 37) {
            requestParams = ServerConnector.buildRequestParams(getApplicationContext());
            httpMethod = "POST";
        } else {
            requestParams.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            httpMethod = "GET";
        }

        int attempts = 1;
        int status;
        do {
            // Wait before sending request (retry attempts only)
            if (attempts > 1) {
                waitBeforeRetry();
            }

            m_2 json = httpClient.sendRequestWithParams(servicePath, httpMethod, requestParams,
                    10000, 30000, getApplicationContext());
            if (json != null) {
                try {
                    g_2 values = json.G("result").E(0)
                            .p().G("VALORES");

                    // Si se continua el proceso desde el ultimo error en Gastos
                    if (clearBeforeSync && "Gastos".equals(session.getFunctionError())) {
                        database.clearIndex();
                    }

                    for (int k = 0; k < values.size() && session.isImport(); k++) {
                        m_2 object = values.E(k).p();
                        String code = null;
                        if (!object.F("CODIGO").y()) {
                            code = object.F("CODIGO").v();
                        }

                        String description = "";
                        if (!object.F("DESCRIPCION").y()) {
                            description = object.F("DESCRIPCION").v();
                        }

                        // Entries without CODIGO are skipped. A missing description is stored as
                        // an empty string.
                        if (code != null) {
                            CodeLabel setting = new CodeLabel(code, description);
                            try {
                                // Existe el registro?
                                if (!database.existsByName(code)) {
                                    // Only codes that existsByName does not find are written, so
                                    // rerunning keeps existing entries.
                                    database.updateEvent(setting);
                                }
                            } catch (Exception e) {
                                LogReporter.logException(getApplicationContext(), e, "restablecerGastosTipos - codEmpresa: "
                                        + session.getErpCompanyCode() + ", codigo: " + code);
                            }
                        }
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (attempts == 3) {
                        // No controlado
                        LogReporter.logException(getApplicationContext(), e, "restablecerGastosTipos - codEmpresa: "
                                + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1; // sin respuesta
            }
            attempts++;
        } while (status != 1 && attempts <= 3 && session.isImport());
        return status;
    }

    private int restablecerHistorialClientes() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Historial clientes...");

        int status = 1;
        int position = 0;
        // Inicializamos contexto
        Context context = getApplicationContext();
        // Agregamos clientes a la lista
        List<DocumentRecord> dataList = database.listByPathAndContext(null, session.getClientsSort(), getApplicationContext());
        // Si se continua el proceso de restaurar historial desde el ultimo error
        if (clearBeforeSync && session.getFunctionError() != null && session.getFunctionError().equals("Histórico")) {
            String strErrorConsulta = session.getFunctionErrorQuery();
            // La cadena tiene este formato: {anyo}¤{id_cliente}
            String[] strDatosPartidos = strErrorConsulta.split("¤");
            try {
                int idcli = Integer.parseInt(strDatosPartidos[1]);
                if (idcli != 0) {
                    DocumentRecord ent = database.findAccount(idcli);
                    // Se continua desde la posicion del cliente en la lista
                    if (ent != null && dataList.contains(ent)) {
                        // Position is the client's index in the list as currently sorted, matched
                        // by DocumentRecord equality.
                        position = dataList.indexOf(ent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                position = 0;
            }
        }

        // Each client is fully processed before the next one. An empty list returns 1 without any
        // request.
        while (position < dataList.size() && session.isImport()) {
            // Actualizar progreso
            updateNotificationProgress(dataList.size(), position + 1, getString(R.string.dialog_restablecer_datos_historico_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 20,
                    getString(R.string.label_restablecer_historico), dataList.size(), position + 1);
            // Tomamos los valores clave del cliente
            int idcli = dataList.get(position).getClientId();
            int anyo = dataList.get(position).getYear();
            // Actualizamos el valor para el ck en caso de error
            session.setFunctionErrorQuery(anyo + "¤" + idcli);
            session.resetPreferences();

            // Obtener Histórico de ventas
            if (session.isSyncHistorySales()) {
                status = customerSync.restoreSalesHistory(idcli, anyo, context, database);
            }

            // Obtener Histórico de pedidos pendientes
            if (session.isSyncHistoryPendingOrders() && status == 1) {
                status = customerSync.restoreClientHistory(idcli, anyo, context, database);
            }

            // Obtener Histórico de cobros pendientes
            if (session.isSyncHistoryPendingPayments() && status == 1) {
                status = customerSync.restoreClientContacts(idcli, anyo, context, database);
                if (status == 1) {
                    status = customerSync.restoreClientInvoices(idcli, anyo, context, database);
                }
            }

            if (session.isSyncHistoryServices() && status == 1) {
                status = customerSync.restoreServiceHistory(idcli, anyo, context, database);
            }

            // Control para salir del bucle
            if (status != 1) {
                break;
            }
            position++;
        }
        return status;
    }

    private int restablecerTiposIncidencias() {
        // Stays 0 unless all six types go through; any exception is printed and not rethrown.
        int status = 0;
        //Actualizar progreso sincronizacion
        updateNotificationProgress(4, 0, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                getString(R.string.label_restablecer_incidencias), 6, 0);
        try {
            database.open();
            // Insertar los tipos de incidencia
            database.removeItem(new IncidenceType('I', getString(R.string.valor_incidencia_tipo_reclamacion)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 1, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 1);
            database.removeItem(new IncidenceType('C', getString(R.string.valor_incidencia_tipo_informe)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 2, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 2);
            database.removeItem(new IncidenceType('V', getString(R.string.valor_incidencia_tipo_sincompra)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 3, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 3);
            database.removeItem(new IncidenceType('N', getString(R.string.valor_incidencia_tipo_novisita)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 4, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 4);
            database.removeItem(new IncidenceType('A', getString(R.string.valor_incidencia_tipo_administracion)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 5, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 5);
            database.removeItem(new IncidenceType('O', getString(R.string.valor_incidencia_tipo_otros)));
            //Actualizar progreso sincronizacion
            updateNotificationProgress(6, 6, getString(R.string.dialog_restablecer_datos_incidencias_tipos_mensaje), false);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 11,
                    getString(R.string.label_restablecer_incidencias), 6, 6);
            database.close();
            status = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the restore action is handled. A null intent or any other action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("es.brasalor.mobile.service.action.restablecer")) {
                this.database = DatabaseFacade.getInstance(getApplicationContext());
                this.database.open();
                // Instantiate connection
                this.httpClient = new HttpConnection();
                // Inicializar settings
                this.session = AppSettings.getInstance(getApplicationContext());
                // Import ongoing
                this.session.setImport(true);
                // Reset
                this.session.resetPreferences();
                // Instantiate customer sync functions
                this.customerSync = RestoreFunctions.getInstance();
                // Mostrar notificacion sincronizacion
                this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                this.notificationBuilder = new NotificationCompat.Builder(this, "qmb_sinc");
                notificationBuilder.k(getString(R.string.dialog_restablecer_datos_titulo))
                        .j(getString(R.string.dialog_iniciar))
                        .x(R.drawable.ic_stat_sincronizacion)
                        .s(true);

                Intent resultIntent = new Intent(this, ActDatosRestablecer.class);
                resultIntent.putExtra("notification", "restablecer");
                resultIntent.setAction(Intent.ACTION_MAIN);
                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resultIntent.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.restablecer");
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                PendingIntent pendingIntent;
                // FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents from API
                // 31. Older versions get FLAG_UPDATE_CURRENT alone.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and
                    // refreshes its extras on each run.
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                notificationBuilder.i(pendingIntent);
                // Indica si se continua la restauracion desde el ultimo error
                this.clearBeforeSync = intent.getBooleanExtra("restablecer_datos_cargar_desde_error", false);

                restoreAll(clearBeforeSync);

            }
        }
    }

}
