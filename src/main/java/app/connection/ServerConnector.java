/*
 * Connects the device to its back-end in two stages and keeps the resulting configuration in the
 * shared AppSettings singleton. connect() first calls authenticate(). That method reads the token
 * of the first account of the app's account type, posts it to the central server, and turns the
 * reply's success code into an integer status while storing connection parameters and permission
 * flags. Only when that status is 1001 does connectToServer() probe the stored IPs with a test
 * request; it records the IP that answered and the reported service version, which buildServiceUrl
 * and buildOldServiceUrl later read to form request URLs. Progress is shown through an optional
 * ongoing notification, and a 2002 status wipes the local database and reports the deletion to the
 * server.
 */
package app.connection;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.BaseBundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.database.DatabaseFacade;

import app.http.HttpConnection;
import app.http.NetworkUtils;
import app.http.RequestParam;

import app.location.LocationTrackerManager;

import app.log.LogReporter;

import app.prefs.AppSettings;

import app.util.DateUtils;

import auth.AccountAuthenticator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one context and one HttpConnection, plus one notification builder when a non-zero
 * notification id is given; every progress update reuses that builder. The static helpers instead
 * fetch AppSettings afresh from the context they receive.
 */
public class ServerConnector {
    private final AppSettings settings;
    private final Context context;
    private final HttpConnection client;
    /**
     * Null together with notificationBuilder when the id passed in is 0. updateNotification checks
     * only this field, so the two must stay null or non-null together.
     */
    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder notificationBuilder;
    private final int notificationId;

    /**
     * An idNotificacion of 0 turns off all progress output. Any other value becomes the id under
     * which updateNotification posts and replaces the same notification.
     */
    public ServerConnector(Context context, int idNotificacion) {
        this.context = context;
        this.settings = AppSettings.getInstance(context);
        this.client = new HttpConnection();
        this.notificationId = idNotificacion;

        if (idNotificacion != 0) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The builder is created once here and mutated by every update, so the title, icon and
            // ongoing flag set below persist across all later notify calls.
            notificationBuilder = new NotificationCompat.Builder(context, "qmb_sinc");

            notificationBuilder.setContentTitle(context.getString(R.string.dialog_sincronizar_datos_titulo))
                    .setContentText(context.getString(R.string.dialog_conectando))
                    .setSmallIcon(R.drawable.ic_stat_sincronizacion)
                    .setOngoing(true);
        } else {
            notificationManager = null;
            notificationBuilder = null;
        }
    }

    /**
     * Posts the current builder state under notificationId, replacing the earlier one. Every call
     * in this file passes 0, 0 and true, so the bar is always indeterminate and only the text
     * changes.
     */
    private void updateNotification(int progress, int max, String text, boolean indeterminate) {
        if (notificationManager != null) {
            notificationBuilder.setProgress(progress, max, indeterminate);
            notificationBuilder.setContentText(text);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Tells the central server that this user's local data was deleted, sending the user code, the
     * company code and borrado=1. Any non-null reply counts as success and yields 1, whatever its
     * contents. A null reply is logged and yields 0. The only caller, clearLocalData, ignores the
     * returned value.
     */
    private int sendDeletion() {
        ContentValues parametros = new ContentValues();
        parametros.put("cod_usuario", settings.getUserCode());
        parametros.put("cod_empresa", settings.getCompanyCode());
        parametros.put("borrado", "1");

        String urlServicio = context.getString(R.string.RUTA_SERVIDOR) + context.getString(R.string.RUTA_SERVER_COMUNICAR_BORRADO);
        JsonObject result = client.sendRequest(urlServicio, "POST", parametros, 10000, 30000, context);
        if (result != null) {
            return 1;
        } else {
            LogReporter.logInfo("FuncionesConexion", "ERROR AL COMUNICAR BORRADO");
            return 0;
        }
    }

    /**
     * Blocks the calling thread for 3000 ms using SystemClock.sleep, which does not throw
     * InterruptedException. connectToServer calls it before the second and third attempt on each
     * IP.
     */
    private void waitBeforeRetry() {
        SystemClock.sleep(3000);
    }

    /**
     * Builds the common identification parameters from the stored settings in a fixed order: ERP
     * company, user code and name, channel, both representatives, both workers, then the
     * hard-coded app version code and name and the platform. A new list is returned on each call,
     * so callers may append their own parameters without affecting others.
     */
    public static List<RequestParam> buildRequestParams(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        List<RequestParam> parameters = new ArrayList<>();
        parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
        parameters.add(new RequestParam("USUARIO", settings.getUserCode()));
        parameters.add(new RequestParam("USUARIO_NOMBRE", settings.getUserName()));
        parameters.add(new RequestParam("CANAL", settings.getDeviceChannel()));
        parameters.add(new RequestParam("REPRESENTANTE1", settings.getRepresentative1()));
        parameters.add(new RequestParam("REPRESENTANTE2", settings.getRepresentative2()));
        parameters.add(new RequestParam("TRABAJADOR1", settings.getWorker1()));
        parameters.add(new RequestParam("TRABAJADOR2", settings.getWorker2()));
        parameters.add(new RequestParam("APP_VERSION_CODE", 358));
        parameters.add(new RequestParam("APP_VERSION_NAME", "1.5.3521"));
        parameters.add(new RequestParam("PLATAFORMA", "Android"));
        return parameters;
    }

    /**
     * Unwraps the response shape {"result":[{"VALORES":[...]}]} and returns the VALORES array of
     * the first result element. A missing result key or an empty result array makes it throw,
     * while a missing VALORES key returns null.
     */
    public static JsonArray extractValues(JsonObject json) {
        return json.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");
    }

    @SneakyThrows
    public static JSONObject wrapResult(JSONObject json) {
        JSONObject root = new JSONObject();
        JSONObject element = new JSONObject();
        JSONArray arrayValues = new JSONArray();
        JSONArray arrayResult = new JSONArray();
        arrayValues.put(json);
        element.put("VALORES", arrayValues);
        arrayResult.put(element);
        root.put("result", arrayResult);
        return root;
    }

    /**
     * Builds protocol + last valid IP + ":" + port + "/" + route + "/" + method. The route
     * switches to RUTA_SERVICIOS_QLINK only from service version 41. buildOldServiceUrl uses the
     * same layout with a threshold of 37, so for a stored version of 39 this method picks the old
     * route while buildOldServiceUrl picks the new one. The IP comes from getLastValidIp, which
     * connectToServer sets, so these URLs target whichever address last answered the test request.
     */
    public static String buildServiceUrl(Context context, String method) {
        AppSettings settings = AppSettings.getInstance(context);
        String baseIp = settings.getLastValidIp() + ":" + settings.getServerPort();
        String routeServices = settings.getQlinkVersionCode() >= 41
                ? context.getString(R.string.RUTA_SERVICIOS_QLINK)
                : context.getString(R.string.RUTA_SERVICIOS_QLINK_OLD);
        return getProtocol(context) + baseIp + "/" + routeServices + "/" + method;
    }

    public static String buildOldServiceUrl(Context context, String method) {
        AppSettings settings = AppSettings.getInstance(context);
        String baseIp = settings.getLastValidIp() + ":" + settings.getServerPort();
        String routeServices = settings.getQlinkVersionCode() >= 37
                ? context.getString(R.string.RUTA_SERVICIOS_QLINK)
                : context.getString(R.string.RUTA_SERVICIOS_QLINK_OLD);
        return getProtocol(context) + baseIp + "/" + routeServices + "/" + method;
    }

    /**
     * Chooses the scheme from the isConnectionSsl setting that authenticate stores from DS_SSL.
     * The separate Qlink HTTPS flag stored by connectToServer plays no part here.
     */
    private static String getProtocol(Context ctx) {
        String protocol = "";
        if (AppSettings.getInstance(ctx).isConnectionSsl()) {
            protocol = "https://";
        } else {
            protocol = "http://";
        }
        return protocol;
    }

    /**
     * Reports whether a complete earlier configuration exists. Both server IPs, the service user
     * and the password must be non-empty, and port, ERP company code and channel must be non-zero.
     * authenticate uses it so that a failed parameter fetch can fall back to this stored
     * configuration.
     */
    private boolean hasRequiredConfig() {
        if (settings.getServerIp().equals("")) {
            return false;
        }
        if (settings.getServerIpSecondary().equals("")) {
            return false;
        }
        if (settings.getServerPort() == 0) {
            return false;
        }
        if (settings.getServiceUser().equals("")) {
            return false;
        }
        if (settings.getServicePassword().equals("")) {
            return false;
        }
        if (settings.getErpCompanyCode() == 0) {
            return false;
        }
        return settings.getDeviceChannel() != 0;
    }

    /**
     * Returns a status code from several outcomes: 1002 when no account of the configured type
     * exists, 1004 when no network is available, 2001 for an empty token, a code mapped from the
     * server's success field, or 1005 when the clocks differ by more than 30 minutes. No reply or
     * a parsing error first produce 1003 or 10021, which the stored-config check at the end turns
     * into 1001 or 1002. Settings written here are read by connectToServer and the URL builders,
     * so this must run first.
     */
    private int authenticate() {
        int resultado;
        Account[] cuentasAutenticadoras = AccountManager.get(context).getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));
        if (cuentasAutenticadoras.length == 0) {
            resultado = 1002;
        } else {
            // Network availability is checked only after an account is found, so a device with no
            // account reports 1002 even when offline.
            if (NetworkUtils.isNetworkAvailable(context)) {
                // Only the first account of the type is used when several exist.
                Account cuentaAutenticadora = cuentasAutenticadoras[0];
                AccountAuthenticator autenticadora = new AccountAuthenticator(context);
                // Asks the app's AccountAuthenticator directly for a "Full access" token. The
                // returned bundle also carries the installation number under USER_NUMI, which
                // defaults to 0 when absent.
                BaseBundle bundle = autenticadora.getAuthToken(null, cuentaAutenticadora, "Full access", null);
                String token = bundle.getString("authtoken", null);
                int numInstalacion = bundle.getInt("USER_NUMI", 0);
                // An empty or missing token gives 2001 without contacting the server; this is the
                // same code connect uses to invalidate the cached token.
                if (token == null || token.isEmpty()) {
                    LogReporter.writeLogEntry(context, "FuncionesConexion", "WARNING", "USER: Token vacío");
                    resultado = 2001;
                } else {
                    ContentValues parametros = new ContentValues();
                    parametros.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
                    parametros.put("token", token);
                    parametros.put("num_instalacion", numInstalacion);
                    String urlServicio = context.getString(R.string.RUTA_SERVIDOR) + context.getString(R.string.RUTA_SERVER_OBTENER_PARAMETROS_CONEXION);
                    JsonObject result = client.sendRequest(urlServicio, "POST", parametros, 10000, 10000, context);
                    if (result != null) {
                        try {
                            // Maps the server's success field: 1 to 1001, 10 to 2001 (logged as an
                            // invalid token), 20, 30 and 40 to 2002, 2003 and 2004, and anything
                            // else to 2005. A missing success key throws and is caught below as
                            // 10021.
                            int resultadoInfo = result.get("success").getAsInt();
                            switch (resultadoInfo) {
                                case 1:
                                    resultado = 1001;
                                    break;
                                case 10:
                                    LogReporter.writeLogEntry(context, "FuncionesConexion", "WARNING", "CONEXIÓN: Token no válido");
                                    resultado = 2001;
                                    break;
                                case 20:
                                    resultado = 2002;
                                    break;
                                case 30:
                                    resultado = 2003;
                                    break;
                                case 40:
                                    resultado = 2004;
                                    break;
                                default:
                                    resultado = 2005;
                                    break;
                            }
                            // Defaults used when the reply leaves a field null. In the 2001 and
                            // 2002 branch they are written unchanged, which empties the stored
                            // connection settings.
                            String serverIp = "";
                            String serverIpSec = "";
                            int serverPort = 80;
                            boolean serverSsl = false;
                            String serviceUser = "";
                            String servicePassword = "";
                            int erpCompanyCode = 0;
                            int deviceChannel = 0;
                            int representative1 = 0;
                            int representative2 = 0;
                            boolean repAllClients = false;
                            int worker1 = 0;
                            int worker2 = 0;
                            boolean routesMode = false;

                            if (resultado == 1001) {
                                // Keys checked here only with isJsonNull must still be present: an
                                // absent key makes result.get return null, the call throws, and
                                // the catch turns the status into 10021. DS_USER, DS_PASS and
                                // COD_EMPRESA_ERP have no null check at all, so a JSON null there
                                // throws as well. Only CANAL tolerates both an absent key and a
                                // null.
                                if (!result.get("DS_IP").isJsonNull()) {
                                    serverIp = result.get("DS_IP").getAsString();
                                }
                                if (!result.get("DS_IP_SECUNDARIA").isJsonNull()) {
                                    serverIpSec = result.get("DS_IP_SECUNDARIA").getAsString();
                                }
                                if (!result.get("DS_PORT").isJsonNull()) {
                                    serverPort = result.get("DS_PORT").getAsInt();
                                }
                                if (!result.get("DS_SSL").isJsonNull()) {
                                    serverSsl = result.get("DS_SSL").getAsInt() == 1;
                                }
                                serviceUser = result.get("DS_USER").getAsString();
                                servicePassword = result.get("DS_PASS").getAsString();
                                erpCompanyCode = result.get("COD_EMPRESA_ERP").getAsInt();
                                deviceChannel = result.get("CANAL") != null && !result.get("CANAL").isJsonNull() ? result.get("CANAL").getAsInt() : 0;
                                if (!result.get("REPRESENTANTE").isJsonNull()) {
                                    representative1 = result.get("REPRESENTANTE").getAsInt();
                                }
                                if (!result.get("REPRESENTANTE_2").isJsonNull()) {
                                    representative2 = result.get("REPRESENTANTE_2").getAsInt();
                                }

                                if (!result.get("COD_TRABAJADOR").isJsonNull()) {
                                    worker1 = result.get("COD_TRABAJADOR").getAsInt();
                                }
                                if (!result.get("COD_TRABAJADOR_2").isJsonNull()) {
                                    worker2 = result.get("COD_TRABAJADOR_2").getAsInt();
                                }
                                if (!result.get("MODO_RUTA").isJsonNull()) {
                                    routesMode = result.get("MODO_RUTA").getAsInt() == 1;
                                }

                                // These values are written only after every connection field has
                                // been read, so an exception while reading leaves the previously
                                // stored connection settings untouched. Permissions, by contrast,
                                // are written one at a time in the loop below, so a failure inside
                                // it can leave only some flags updated.
                                settings.setServerIp(serverIp);
                                settings.setServerIpSecondary(serverIpSec);
                                settings.setServerPort(serverPort);
                                settings.setConnectionSsl(serverSsl);
                                settings.setServiceUser(serviceUser);
                                settings.setServicePassword(servicePassword);
                                settings.setErpCompanyCode(erpCompanyCode);
                                settings.setDeviceChannel(deviceChannel);
                                settings.setRepresentative1(representative1);
                                settings.setRepresentative2(representative2);
                                settings.setWorker1(worker1);
                                settings.setWorker2(worker2);
                                settings.setRoutesMode(routesMode);

                                //Permisos del usuario
                                JsonArray permisos = result.getAsJsonArray("PERMISOS");
                                // Each PERMISOS entry sets one flag from its CODIGO. ACTIVO equal
                                // to 1 means granted and any other number means denied. Most flags
                                // accept both an older and a newer code. Unknown codes are
                                // ignored, flags with no entry keep their stored value, and when
                                // two entries hit the same flag the later one wins. A missing
                                // PERMISOS array makes size() throw, which the catch turns into
                                // 10021.
                                for (int i = 0; i < permisos.size(); i++) {
                                    JsonObject permiso = permisos.get(i).getAsJsonObject();
                                    String codigoPermiso = permiso.get("CODIGO").getAsString();
                                    boolean activo = permiso.get("ACTIVO").getAsInt() == 1;
                                    switch (codigoPermiso) {
                                        case "ACC_CLI", "CLI_ACCEDER":
                                            settings.setPermAccessClients(activo);
                                            break;
                                        case "CREAR_CLI", "CLI_CREAR":
                                            settings.setPermCreateClient(activo);
                                            break;
                                        case "CLI_MODIFICAR":
                                            settings.setPermModClient(activo);
                                            break;
                                        case "CLI_MOSTRAR_TODOS", "REPRESENTANTE_TODOS_CLIENTES":
                                            settings.setRepAllClients(activo);
                                            break;
                                        case "ACC_DOC", "DOC_ACCEDER":
                                            settings.setPermAccessDocuments(activo);
                                            // Losing document access also switches off document
                                            // notifications; payments and orders below follow the
                                            // same pattern.
                                            if (!activo) {
                                                settings.setNotifyDocuments(false);
                                            }
                                            break;
                                        case "CREAR_PRE", "DOC_CREAR_PRESUP":
                                            settings.setPermCreatePreSale(activo);
                                            break;
                                        case "ACC_COB", "COB_ACCEDER":
                                            settings.setPermAccessPayments(activo);
                                            if (!activo) {
                                                settings.setNotifyPayments(false);
                                            }
                                            break;
                                        case "CREAR_COB", "COB_CREAR":
                                            settings.setPermCreatePayment(activo);
                                            break;
                                        case "CREAR_PED", "DOC_CREAR_PEDIDO":
                                            settings.setPermCreateSalesOrder(activo);
                                            break;
                                        case "CREAR_ALB", "DOC_CREAR_ALBARAN":
                                            settings.setPermCreateDeliveryNote(activo);
                                            break;
                                        case "CREAR_FAC", "DOC_CREAR_FACTURA":
                                            settings.setPermCreateInvoice(activo);
                                            break;
                                        case "CREAR_NOT", "DOC_CREAR_NOTA":
                                            settings.setPermCreateNotification(activo);
                                            break;
                                        case "MOD_PRECIO", "DOC_MOD_PRECIO":
                                            settings.setPermModPrice(activo);
                                            break;
                                        case "MOD_DTO", "DOC_MOD_DTO":
                                            settings.setPermModDiscount(activo);
                                            break;
                                        case "MOD_DES", "DOC_MOD_DESCRIPCION":
                                            settings.setPermModDescription(activo);
                                            break;
                                        case "DOC_MOD_FINALIZADO":
                                            settings.setPermDocModFinished(activo);
                                            break;
                                        case "BLOQ_DOC_FPAGO_R", "DOC_BLOQ_FPAGO_R":
                                            settings.setPermBlockPaymentMethod(activo);
                                            break;
                                        case "MOD_DOC", "DOC_MOD_DESCARGADO":
                                            settings.setPermModDoc(activo);
                                            break;
                                        case "MOD_DOC_ERP_LINEAS", "DOC_MOD_ERP_LINEAS":
                                            settings.setPermModErpLines(activo);
                                            break;
                                        case "MOD_DOC_COND", "DOC_MOD_CONDICIONES":
                                            settings.setPermModDocCond(activo);
                                            break;
                                        case "DOC_MOD_TARIFA":
                                            settings.setRateSelection(activo);
                                            break;
                                        case "CAT_ACCEDER", "ACC_CAT":
                                            settings.setPermAccessCatalog(activo);
                                            break;
                                        case "DOC_IMPRIMIR_FINALIZ":
                                            // This permission is stored as the string "finalizar"
                                            // or "no_finalizar" rather than as a boolean.
                                            settings.setPrinterFinishDocument(activo ? "finalizar" : "no_finalizar");
                                            break;
                                        case "SINCRO_NUEVO_DOC", "DOC_SINC_FINALIZAR":
                                            settings.setPermSyncNewDoc(activo);
                                            break;
                                        // Three codes, written as stacked case labels, all drive
                                        // the same representative-assignment flag.
                                        case "ASIG_REP_CLI":
                                        case "CLI_MOD_REPR":
                                        case "DOC_REP_CLI":
                                            settings.setPermAssignRepClient(activo);
                                            break;
                                        case "ACC_EST", "EST_ACCEDER":
                                            settings.setPermAccessStatistics(activo);
                                            break;
                                        case "GAS_ACCEDER":
                                            settings.setPermAccessExpenses(activo);
                                            break;
                                        case "GAS_CREAR":
                                            settings.setPermCreateExpenses(activo);
                                            break;
                                        // When the location service is denied, automatic location
                                        // is turned off and showTrackingMessage is set. The
                                        // isAutoLocation check after the loop therefore will not
                                        // start tracking.
                                        case "GEN_SERV_UBICACION":
                                            settings.setTrackingServiceAllowed(activo);
                                            if (!activo) {
                                                settings.setAutoLocation(false);
                                                settings.setShowTrackingMessage(true);
                                            }
                                            break;
                                        case "CLI_CVENTA":
                                            settings.setPermAccessSales(activo);
                                            break;
                                        case "CAR_ACCEDER":
                                            settings.setPermAccessCargas(activo);
                                            break;
                                        case "CAR_CREAR":
                                            settings.setPermCreateCargas(activo);
                                            break;
                                        case "ACC_INC", "INC_ACCEDER":
                                            settings.setPermAccessIncidents(activo);
                                            break;
                                        case "INC_CREAR", "CREAR_INC":
                                            settings.setPermCreateIncident(activo);
                                            break;
                                        case "ACC_RUT", "RUT_ACCEDER":
                                            settings.setPermAccessRoutes(activo);
                                            break;
                                        case "ORD_ACCEDER":
                                            settings.setPermAccessOrders(activo);
                                            if (!activo) {
                                                settings.setNotifyOrders(false);
                                            }
                                            break;
                                        case "ORD_CREAR":
                                            settings.setPermCreateOrders(activo);
                                            break;
                                        case "ORD_MULT_EMPLEADO":
                                            settings.setPermOrderMultipleEmployee(activo);
                                            break;
                                        case "FIC_ACCEDER":
                                            settings.setPermAccessTimeClock(activo);
                                            break;
                                    }
                                }
                                settings.resetPreferences();

                                // Tracking starts only if automatic location is still enabled
                                // after the whole permission loop, so the order of these two steps
                                // matters.
                                if (settings.isAutoLocation()) {
                                    LocationTrackerManager.startLocationTracking(context);
                                }

                                // Obtenemos la diferencia de fecha
                                long fechaServidor = 0;
                                // TIME_MILLIS is optional. When it is absent or not positive, no
                                // clock check is made.
                                if (result.get("TIME_MILLIS") != null
                                        && result.get("TIME_MILLIS").getAsLong() > 0) {
                                    fechaServidor = result.get("TIME_MILLIS").getAsLong();
                                }
                                if (fechaServidor > 0) {
                                    Calendar calendarLocal = Calendar.getInstance();
                                    Calendar calendarServidor = Calendar.getInstance();
                                    calendarServidor.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
                                    calendarServidor.setTimeInMillis(fechaServidor);
                                    // Both calendars hold epoch milliseconds, so the time zone set
                                    // on the server calendar does not affect the difference.
                                    // Integer division truncates toward zero. A server 45 minutes
                                    // ahead gives 2,700,000 ms, then 2,700 s, then 45 minutes,
                                    // which exceeds 30 and returns 1005. A difference of 30
                                    // minutes 59 seconds gives 30 and passes.
                                    long diffMillis = calendarServidor.getTimeInMillis() - calendarLocal.getTimeInMillis();
                                    long diffSegundos = diffMillis / 1000;
                                    long diffMinutos = diffSegundos / 60;
                                    LogReporter.logInfo("FuncionesConexion", "MINUTOS: " + diffMinutos);
                                    if (diffMinutos < -30 || diffMinutos > 30) {
                                        LogReporter.writeLogEntry(context, "FuncionesConexion", "WARNING", "La fecha del dispositivo difiere de la fecha del servidor");
                                        // Returning here skips the Crashlytics keys and the
                                        // stored-config fallback, although the settings and
                                        // permissions above have already been saved.
                                        return 1005;
                                    }
                                }
                            } else if (resultado == 2002
                                    || resultado == 2001) {
                                // For 2001 and 2002 the defaults from above are saved: IPs and
                                // credentials become empty and the port becomes 0 rather than the
                                // default 80, so hasRequiredConfig returns false until a later
                                // successful authentication. Only the create and modify flags
                                // listed below are cleared, and access flags keep their stored
                                // values. For 2003, 2004 and 2005 nothing is written.
                                settings.setServerIp(serverIp);
                                settings.setServerIpSecondary(serverIpSec);
                                settings.setServerPort(0);
                                settings.setServiceUser(serviceUser);
                                settings.setServicePassword(servicePassword);
                                settings.setErpCompanyCode(erpCompanyCode);
                                settings.setDeviceChannel(deviceChannel);
                                settings.setRepresentative1(representative1);
                                settings.setRepresentative2(representative2);
                                settings.setRepAllClients(repAllClients);
                                settings.setWorker1(worker1);
                                settings.setWorker2(worker2);
                                settings.setRoutesMode(routesMode);

                                settings.setPermCreatePreSale(false);
                                settings.setPermCreateSalesOrder(false);
                                settings.setPermCreateDeliveryNote(false);
                                settings.setPermCreateInvoice(false);
                                settings.setPermCreateNotification(false);
                                settings.setPermCreateClient(false);
                                settings.setPermCreateCargas(false);
                                settings.setPermCreatePayment(false);
                                settings.setPermCreateExpenses(false);
                                settings.setPermCreateIncident(false);
                                settings.setPermModPrice(false);
                                settings.setPermCreateOrders(false);
                                settings.setPermOrderMultipleEmployee(false);
                                settings.setPermModDiscount(false);
                                settings.setPermModDescription(false);
                                settings.setPermModDoc(false);
                                settings.setPermAssignRepClient(false);
                                settings.setPermSyncNewDoc(false);

                                settings.resetPreferences();
                            }
                            // Registramos la información en el servicio de logs de Firebase
                            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                            firebaseCrashlytics.setCustomKey("USR_COD_USUARIO", settings.getUserCode());
                            firebaseCrashlytics.setCustomKey("USR_NOM_USUARIO", settings.getUserName());
                            firebaseCrashlytics.setCustomKey("USR_COD_EMPRESA", settings.getCompanyCode());
                            firebaseCrashlytics.setCustomKey("USR_EMPRESA_ERP", settings.getErpCompanyCode());
                            firebaseCrashlytics.setCustomKey("USR_CANAL", settings.getDeviceChannel());
                            firebaseCrashlytics.setCustomKey("USR_REPRESENTANTE_1", settings.getRepresentative1());
                            firebaseCrashlytics.setCustomKey("USR_REPRESENTANTE_2", settings.getRepresentative2());
                            firebaseCrashlytics.setCustomKey("USR_REPRESENTANTE_TD", settings.isRepAllClients());
                            firebaseCrashlytics.setCustomKey("USR_TRABAJADOR_1", settings.getWorker1());
                            firebaseCrashlytics.setCustomKey("USR_TRABAJADOR_2", settings.getWorker2());
                            firebaseCrashlytics.setCustomKey("CONEX_IP", settings.getServerIp());
                            firebaseCrashlytics.setCustomKey("CONEX_IP_SEC", settings.getServerIpSecondary());
                            firebaseCrashlytics.setCustomKey("CONEX_PUERTO", settings.getServerPort());
                            firebaseCrashlytics.setCustomKey("CONEX_SSL", settings.isConnectionSsl());
                            firebaseCrashlytics.setCustomKey("CONEX_SERV_USR", settings.getServiceUser());
                            firebaseCrashlytics.setCustomKey("APP_VERSION_CODE", 358);
                            firebaseCrashlytics.setCustomKey("APP_VERSION_NAME", "1.5.3521");
                            firebaseCrashlytics.setCustomKey("CONF_MAIL_ORIGEN", settings.getMailOrigin());
                            firebaseCrashlytics.setCustomKey("CONF_IVA_POR_ARTICULO", settings.isVatPerArticle());
                            firebaseCrashlytics.setCustomKey("CONF_PROGRAMA_SINC", settings.getSyncProgram());
                            firebaseCrashlytics.setCustomKey("CONF_TARIFA_MAXIMA", settings.getMaxRate());
                            firebaseCrashlytics.setCustomKey("CONF_TARIFA_SELECCION", settings.isRateSelection());
                            firebaseCrashlytics.setCustomKey("CONF_USAR_OFERTAS_COMPLEJAS", settings.isComplexOffers());
                            firebaseCrashlytics.setCustomKey("CONF_FORZAR_TIPODOC_CLIENTE", settings.isForceClientDocType());
                            firebaseCrashlytics.setCustomKey("CONF_MODO_PREPEDIDO", settings.isPreorderMode());
                            firebaseCrashlytics.setCustomKey("CONF_MODO_RUTAS", settings.isRoutesMode());
                            firebaseCrashlytics.setCustomKey("CONF_DOC_PRIORIZAR_CODARTCLI", settings.isDocPriorityByArticleCode());
                            firebaseCrashlytics.setCustomKey("CONF_ARTICULO_FIJO", settings.getArticleFixed());
                            firebaseCrashlytics.setCustomKey("CONF_CERRAR_ORDEN_AUTOMATICO", settings.isCloseOrderAutomatic());
                            firebaseCrashlytics.setCustomKey("CONF_ANYADIR_TRABAJO_AUTOMATICO", settings.isAutoAddJob());
                            firebaseCrashlytics.setCustomKey("CONF_PARTE_IMPORTE_COBRADO", settings.isPartAmountCollected());
                            // The delivery date lock is stored as milliseconds and is formatted
                            // through DateUtils before being attached.
                            Calendar calendario = Calendar.getInstance();
                            calendario.setTimeInMillis(settings.getDeliveryDateLock());
                            firebaseCrashlytics.setCustomKey("CONF_BLOQ_FECHA_ENTREGA", DateUtils.formatNumericDate(calendario, false, true, true));
                            firebaseCrashlytics.setCustomKey("CONF_QLINK_VERSION_CODE", settings.getQlinkVersionCode());
                            firebaseCrashlytics.setCustomKey("CONF_QLINK_VERSION_NAME", settings.getQlinkVersionName());
                        } catch (Exception e) {
                            // Any exception from parsing, storing or Crashlytics sets resultado to
                            // 10021, replacing whatever the success field had produced.
                            e.printStackTrace();
                            resultado = 10021;
                        }

                    } else {
                        // A null reply from sendRequest is treated as no answer and becomes 1003.
                        resultado = 1003;
                    }

                    // Si falla la obtención de los parámetros pero ya hay una configuración previa completa
                    // permitimos la conexión
                    if (resultado == 10021
                            || resultado == 1003) {
                        // Both an unanswered request and a failed parse fall back to the stored
                        // configuration. With all seven required values present the status becomes
                        // 1001 and connect goes on to probe the server; otherwise it becomes 1002.
                        // For example, if the central server is down but an earlier run stored
                        // IPs, port, credentials, company and channel, connecting can still
                        // proceed.
                        if (hasRequiredConfig()) {
                            resultado = 1001;
                        } else {
                            resultado = 1002;
                        }
                    }
                }
            } else {
                resultado = 1004;
            }
        }
        return resultado;
    }



    /**
     * Tries each candidate IP up to three times, pausing 3 seconds before each retry, and stops at
     * the first reply whose result[0].OK is 1. Candidates are, in order: the last valid IP, kept
     * only if it still equals the primary or secondary IP; then the primary; then the secondary.
     * Duplicates are not removed, so when the last valid IP equals the primary, that address gets
     * up to six attempts. With three distinct candidates the worst case is nine requests and six
     * pauses.
     */
    private boolean connectToServer() {
        boolean conectado = false;
        // The indeterminate "connecting" notification stays posted and ongoing after this method
        // returns, since nothing here cancels it.
        updateNotification(0, 0, context.getString(R.string.dialog_conectando), true);

        String lastIp = settings.getLastValidIp();
        if (lastIp != null) {
            if (!lastIp.equals(settings.getServerIp())
                    && !lastIp.equals(settings.getServerIpSecondary())) {
                lastIp = null;
            }
        }
        List<String> ips = new ArrayList<>();
        if (lastIp != null && !lastIp.isEmpty()) {
            ips.add(lastIp);
        }
        if (settings.getServerIp() != null && !settings.getServerIp().isEmpty()) {
            ips.add(settings.getServerIp());
        }
        if (settings.getServerIpSecondary() != null && !settings.getServerIpSecondary().isEmpty()) {
            ips.add(settings.getServerIpSecondary());
        }
        for (int j = 0; j < ips.size(); j++) {
            if (conectado) {
                break;
            }
            String ip = ips.get(j);
            // Every candidate uses the same port from settings.
            String baseIpPort = ip + ":" + settings.getServerPort();
            ArrayList<RequestParam> params = new ArrayList<>();
            // Always uses the RUTA_SERVICIOS_QLINK route. The stored service version that selects
            // routes in buildServiceUrl is only written by this method after a successful test.
            String urlServicio = context.getString(R.string.RUTA_SERVICIOS_QLINK);
            String url = getProtocol(context) + baseIpPort + "/" + urlServicio + "/" + context.getString(R.string.RUTA_QLINK_TEST_CONEXION);
            for (int i = 0; i < 3; i++) {
                // The text alternates: attempts 0 and 2 show dialog_conectando, and attempt 1
                // shows dialog_conectando_todavia.
                if (i % 2 == 0) {
                    updateNotification(0, 0, context.getString(R.string.dialog_conectando), true);
                } else {
                    updateNotification(0, 0, context.getString(R.string.dialog_conectando_todavia), true);
                }

                // Si no es el primer intento volvemos a intentarlo después de 3 segundos
                if (i > 0) {
                    waitBeforeRetry();
                }
                try {
                    LogReporter.writeLogEntry(context, "FuncionesConexion", "INFO", "Conectando a " + baseIpPort);
                    JsonObject result = client.sendRequestWithParams(url, "POST", params, 10000, 10000, context);
                    if (result != null) {
                        // A reply carrying an error key is only logged and counts as a failed
                        // attempt. So does an OK value other than 1, or a missing OK, which leaves
                        // ok at -1.
                        if (result.get("error") != null) {
                            LogReporter.logInfo("FuncionesConexion", result.get("error").getAsString());
                        } else {
                            // An unexpected shape here throws and is caught by the outer catch,
                            // which logs it as a failed attempt.
                            result = result.getAsJsonArray("result").get(0).getAsJsonObject();
                            int ok = -1;
                            if (result.get("OK") != null && !result.get("OK").isJsonNull()) {
                                ok = result.get("OK").getAsInt();
                            }
                            if (ok == 1) {
                                // Registramos la última IP válida
                                settings.setLastValidIp(ips.get(j));
                                conectado = true;
                                try {
                                    int versionCodeQLink = 0;
                                    String versionNameQLink = null;
                                    boolean httpsEnabled = false;
                                    if (result.get("VERSION_CODE") != null && !result.get("VERSION_CODE").isJsonNull()) {
                                        versionCodeQLink = result.get("VERSION_CODE").getAsInt();
                                    }
                                    if (result.get("VERSION_NAME") != null && !result.get("VERSION_NAME").isJsonNull()) {
                                        versionNameQLink = result.get("VERSION_NAME").getAsString();
                                    }
                                    if (result.get("HTTPS_ENABLED") != null && !result.get("HTTPS_ENABLED").isJsonNull()) {
                                        httpsEnabled = result.get("HTTPS_ENABLED").getAsBoolean();
                                    }
                                    // Missing version fields are stored as 0, null and false; a
                                    // version of 0 makes both URL builders choose the old route.
                                    settings.setQlinkVersionCode(versionCodeQLink);
                                    settings.setQlinkVersionName(versionNameQLink);
                                    settings.setQlinkHttps(httpsEnabled);
                                    settings.resetPreferences();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogReporter.writeLogEntry(context, "FuncionesConexion", "INFO", url + ": ERROR " + e.getMessage());
                                    // Se emula un error de conexión
                                    conectado = false;
                                }
                            }
                        }
                    } else {
                        LogReporter.logInfo("FuncionesConexion", "No hay respuesta del servidor");
                        LogReporter.writeLogEntry(context, "FuncionesConexion", "INFO", url + ": Sin respuesta del servidor");
                    }
                } catch (Exception e) {
                    // Producirá una excepción al no conectar con la IP y puerto introducido
                    e.printStackTrace();
                    LogReporter.writeLogEntry(context, "FuncionesConexion", "INFO", url + ": ERROR " + e.getMessage());
                }

                // Leaves the retry loop, and the check at the top of the IP loop then ends the
                // outer loop too.
                if (conectado) {
                    break;
                }
            }
        }
        return conectado;
    }

    /**
     * Wipes the local database by recreating its schema, clears the restored flag, and then tells
     * the server through sendDeletion. The local wipe happens first and is not undone when the
     * server call fails.
     */
    public void clearLocalData() {
        DatabaseFacade databaseManager = DatabaseFacade.getInstance(context);
        databaseManager.open();
        databaseManager.recreateSchema();
        databaseManager.close();

        Log.e("FuncionesConexion", "DATOS BORRADOS");

        settings.setRestored(false);
        settings.resetPreferences();
        sendDeletion();
    }

    /**
     * Runs authenticate and acts on its code. 1001 goes on to connectToServer and becomes 1002 if
     * no IP answers. 2001 removes the first account's cached "Full access" token from
     * AccountManager. 2002 clears local data. Every other code is returned unchanged, and the
     * arrow-style cases do not fall through into one another.
     */
    public int connect() {
        int status = authenticate();
        switch (status) {
            case 1001 -> {
                boolean conexionCorrecta = connectToServer();
                if (!conexionCorrecta) {
                    status = 1002;
                }
            }
            case 2001 -> {
                LogReporter.logInfo("FuncionesConexion", "Intento conexión");
                AccountManager accountManager = AccountManager.get(context);
                Account[] cuentasAutenticadoras = accountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));
                // authenticate yields 2001 only after finding at least one account of this type,
                // which is why index 0 is read here.
                Account cuentaAutenticadora = cuentasAutenticadoras[0];
                String token = accountManager.peekAuthToken(cuentaAutenticadora, "Full access");
                accountManager.invalidateAuthToken(cuentaAutenticadora.type, token);
            }
            case 2002 -> clearLocalData();
        }
        return status;
    }
}
