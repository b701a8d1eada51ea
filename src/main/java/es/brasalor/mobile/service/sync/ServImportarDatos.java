/*
 * Runs one data-restore job per start request on the IntentService worker thread. A static starter
 * sets an action string. onHandleIntent then builds an ongoing progress notification with a tap
 * target and connects through ServerConnector. On connect code 1001 it hands off to one import
 * method, which reads server JSON and writes into the shared DatabaseFacade. Each import method
 * reports progress through updateProgress (the notification) and sendProgressBroadcast (a local
 * broadcast), and checks session.isImport() between records so that flag can stop it. finishImport
 * runs last for every non-null intent: it turns the numeric result into the final notification,
 * closes the database and broadcasts the code and message.
 */
package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import document.DocumentRef;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.jobs.Order;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.AppFlags;
import app.util.DateUtils;
import app.util.FileTools;

import app.clients.Client;

import es.brasalor.mobile.R;
import es.brasalor.mobile.settings.ui.ActDatosRestablecer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * IntentService handles queued start intents one at a time on a single worker thread, so the
 * per-run fields below are reassigned by each job in turn rather than shared between concurrent
 * jobs.
 */
public class ServImportarDatos extends IntentService {

    /**
     * Opened in onHandleIntent before connecting and closed in finishImport; importClients also
     * opens and closes it around each client record.
     */
    private DatabaseFacade db;
    /**
     * AppSettings singleton whose import flag gates every loop and decides which branch
     * finishImport takes.
     */
    private AppSettings session;
    private NotificationManager notificationManager;
    /**
     * One builder is reused for the whole run, so title, tap target and ongoing state set in
     * onHandleIntent persist into every later notify under id 1005 until finishImport changes
     * them.
     */
    private NotificationCompat.Builder progressBuilder;
    /**
     * Last percentage pushed to the notification; updateProgress skips the rebuild when the new
     * value equals it. It starts at 0, so a first determinate call that works out to 0% posts
     * nothing.
     */
    private int lastPercent = 0;
    /**
     * Created fresh for each handled intent and used by every request of that run.
     */
    private HttpConnection httpClient;

    /**
     * The string given to the superclass names the IntentService worker thread.
     */
    public ServImportarDatos() {
        super("ServImportarDatos");
    }

    /*
        * Métodos estáticos públicos
        */
    public static void startImportArticles(Context context) {
        // Each starter only sets an action string; onHandleIntent matches it exactly to pick the
        // title, the restore type extra, the import method and the result label in finishImport.
        Intent intent = new Intent(context, ServImportarDatos.class);
        intent.setAction("es.brasalor.mobile.service.action.importarart");
        context.startService(intent);
    }

    public static void startImportClients(Context context) {
        Intent intent = new Intent(context, ServImportarDatos.class);
        intent.setAction("es.brasalor.mobile.service.action.importarcli");
        context.startService(intent);
    }

    public static void startImportDocuments(Context context) {
        Intent intent = new Intent(context, ServImportarDatos.class);
        intent.setAction("es.brasalor.mobile.service.action.importardoc");
        context.startService(intent);
    }

    public static void startImportImages(Context context, boolean soloMiniaturas) {
        Intent intent = new Intent(context, ServImportarDatos.class);
        intent.setAction("es.brasalor.mobile.service.action.importarimg");
        // Read back in onHandleIntent with a default of false and passed to importImages, which
        // forwards it to every image download.
        intent.putExtra("importar_img_solo_miniaturas", soloMiniaturas);
        context.startService(intent);
    }

    public static void startImportHistory(Context context) {
        Intent intent = new Intent(context, ServImportarDatos.class);
        intent.setAction("es.brasalor.mobile.service.action.importarhis");
        context.startService(intent);
    }

    public static void startImportWorkOrders(Context context) {
        Intent intent = new Intent(context, ServImportarDatos.class);
        intent.setAction("es.brasalor.mobile.service.action.importarord");
        context.startService(intent);
    }

    /**
     * Ordered steps: mark sync pending, switch on the session import flag, build the notification
     * and its tap target, open the database, connect, run the import or map the connect code to a
     * result, then finishImport. A null intent skips everything, including finishImport.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Cleared again at the end of finishImport, on both the finished and the cancelled
            // path.
            AppFlags.syncPending = true;
            String action = "";
            Intent dialogIntent;
            PendingIntent pendingIntent;
            // Stays 1002 only when the action matches none of the inner cases, for example an
            // empty action with connect code 1001.
            int returnValue = 1002;

            session = AppSettings.getInstance(getApplicationContext());
            // Switching the flag on is what lets the import loops run; if it is cleared mid-run,
            // each loop stops at its next check and finishImport takes the cancelled branch.
            session.setImport(true);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // setOngoing(true) keeps the notification in place until finishImport either makes it
            // dismissible or cancels it.
            progressBuilder = new NotificationCompat.Builder(this, "qmb_sinc");

            progressBuilder.setContentText(getString(R.string.dialog_iniciar))
                    .setSmallIcon(R.drawable.ic_stat_sincronizacion)
                    .setOngoing(true);

            // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
            // starting another one on top.
            dialogIntent = new Intent(this, ActDatosRestablecer.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A missing action leaves the empty string, which matches no case here or below, so
            // the run ends in finishImport with no title and an empty label.
            if (intent.getAction() != null) {
                action = intent.getAction();
            }
            switch (action) {
                case "es.brasalor.mobile.service.action.importarart":
                    progressBuilder.setContentTitle(getString(R.string.dialog_importar_articulos_titulo));
                    dialogIntent.putExtra("notification", "descarga_art");
                    dialogIntent.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.importarart");
                    break;
                case "es.brasalor.mobile.service.action.importarcli":
                    progressBuilder.setContentTitle(getString(R.string.dialog_importar_clientes_titulo));
                    dialogIntent.putExtra("notification", "descarga_cli");
                    dialogIntent.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.importarcli");
                    break;
                case "es.brasalor.mobile.service.action.importardoc":
                    progressBuilder.setContentTitle(getString(R.string.dialog_importar_documentos_titulo));
                    dialogIntent.putExtra("notification", "descarga_doc");
                    dialogIntent.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.importardoc");
                    break;
                case "es.brasalor.mobile.service.action.importarimg":
                    progressBuilder.setContentTitle(getString(R.string.dialog_importar_imagenes_titulo));
                    dialogIntent.putExtra("notification", "descarga_img");
                    dialogIntent.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.importarimg");
                    break;
                case "es.brasalor.mobile.service.action.importarhis":
                    progressBuilder.setContentTitle(getString(R.string.dialog_importar_historial_titulo));
                    dialogIntent.putExtra("notification", "descarga_his");
                    dialogIntent.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.importarhis");
                    break;
                case "es.brasalor.mobile.service.action.importarord":
                    progressBuilder.setContentTitle(getString(R.string.dialog_importar_ordenes_trabajo_titulo));
                    dialogIntent.putExtra("notification", "descarga_ord");
                    dialogIntent.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.importarord");
                    break;
            }

            // FLAG_IMMUTABLE is only passed from API 23 on. Request code 0 with
            // FLAG_UPDATE_CURRENT means every run reuses the same pending intent and replaces its
            // extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            progressBuilder.setContentIntent(pendingIntent);

            // Max 100 and progress 1 give 1%, which differs from the initial lastPercent of 0, so
            // the notification is posted showing the connecting label with " - 1%" and an
            // indeterminate bar.
            updateProgress(100, 1, getString(R.string.dialog_conectando), true);

            // The database is opened before connecting so that finishImport can close it on every
            // path, including failed connections.
            db = DatabaseFacade.getInstance(getApplicationContext());
            db.open();
            httpClient = new HttpConnection();

            ServerConnector serverConnector = new ServerConnector(getApplicationContext(), 1005);
            // The connect result selects the branch below; the import methods run only after this
            // call returns.
            int conn = serverConnector.connect();

            // Code 1001 runs the chosen import. Codes 1002, 1003, 1004 and 10021 skip it and give
            // the action's x03 code, the same code the articles, clients, documents and orders
            // imports return when a request gets no JSON back. Any other code is handed to
            // finishImport unchanged.
            switch (conn) {
                case 1001:
                    switch (action) {
                        case "es.brasalor.mobile.service.action.importarart":
                            returnValue = importArticles();
                            break;
                        case "es.brasalor.mobile.service.action.importarcli":
                            returnValue = importClients();
                            break;
                        case "es.brasalor.mobile.service.action.importardoc":
                            returnValue = importDocuments();
                            break;
                        case "es.brasalor.mobile.service.action.importarimg":
                            // Only the image action reads this extra; the default false applies
                            // when the starter did not set it.
                            boolean importThumbs = intent.getBooleanExtra("importar_img_solo_miniaturas", false);
                            returnValue = importImages(importThumbs);
                            break;
                        case "es.brasalor.mobile.service.action.importarhis":
                            returnValue = importHistory();
                            break;
                        case "es.brasalor.mobile.service.action.importarord":
                            returnValue = importWorkOrders();
                            break;
                    }
                    break;
                case 1002:
                case 1003:
                case 1004:
                case 10021:
                    switch (action) {
                        case "es.brasalor.mobile.service.action.importarart":
                            returnValue = 903;
                            break;
                        case "es.brasalor.mobile.service.action.importarcli":
                            returnValue = 803;
                            break;
                        case "es.brasalor.mobile.service.action.importardoc":
                            returnValue = 703;
                            break;
                        case "es.brasalor.mobile.service.action.importarhis":
                            returnValue = 603;
                            break;
                        case "es.brasalor.mobile.service.action.importarimg":
                            returnValue = 503;
                            break;
                        case "es.brasalor.mobile.service.action.importarord":
                            returnValue = 9003;
                            break;
                    }
                    break;
                default:
                    returnValue = conn;
                    break;
            }
            // Runs after every branch, including the ones where no import method ran.
            finishImport(action, returnValue);
        }
    }

    /**
     * With progreso_max above 0, the bar becomes progreso*100/progreso_max in integer division,
     * and the notification is reposted only when that percentage changes. For example, 250 of 1000
     * gives 25%, and 251 of 1000 is also 25%, so nothing is posted. With progreso_max 0 or less,
     * only the label changes, it is posted on every call, and the indeterminate argument is
     * ignored.
     */
    private void updateProgress(int progreso_max, int progreso, String label, boolean indeterminado) {
        int prog_porcentaje;
        if(progreso_max>0) {
            prog_porcentaje = progreso * 100 / progreso_max;
            if (prog_porcentaje!=lastPercent) {
                // The bar always has a max of 100 here; the caller's maximum only scales the
                // percentage.
                progressBuilder.setProgress(100, prog_porcentaje, indeterminado);
                lastPercent = prog_porcentaje;
                progressBuilder.setContentText(label + " - " + prog_porcentaje + "%");
                notificationManager.notify(1005, progressBuilder.build());
            }
        }else {
            // setProgress is not called on this path, so the bar keeps whatever state the last
            // determinate call gave it.
            progressBuilder.setContentText(label);
            notificationManager.notify(1005, progressBuilder.build());
        }
    }

    /**
     * Packs two labelled percentages, overall and current step, into a Bundle under
     * tratar_datos_progreso and sends it through LocalBroadcastManager, so only receivers in this
     * process get it. Each percentage is value*100/max in integer division, or 0 when max is 0 or
     * less. For example, documents send overall j 2 of 5, which gives 40%.
     */
    private void sendProgressBroadcast(String prog_global_label, int prog_global_max, int prog_global, String prog_proceso_label, int prog_proceso_max, int prog_proceso) {
        Intent broadcastIntent;
        Bundle datos;
        datos = new Bundle();
        broadcastIntent = new Intent();
        broadcastIntent.setAction("es.brasalor.mobile.service.importar.estado");
        datos.putString("progreso_global_label", prog_global_label);
        datos.putInt("progreso_global_porcentaje", prog_global_max>0 ? prog_global*100/prog_global_max : 0);
        datos.putString("progreso_proceso_label", prog_proceso_label);
        datos.putInt("progreso_proceso_porcentaje", prog_proceso_max>0? prog_proceso*100/prog_proceso_max : 0);
        broadcastIntent.putExtra("tratar_datos_progreso", datos);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Fixed three-second sleep on the worker thread before each retry. It does not check the
     * cancel flag, so a cancel is only seen after the sleep ends.
     */
    private void pauseBeforeRetry() {
        SystemClock.sleep(3000L);
    }

    /**
     * Pages through the article restore service. Each page request carries INICIAL, the AUTONUM of
     * the last record seen, and an empty page ends the run. Each page gets up to three tries with
     * a pause between them. Returns 901 when the final reply is 1, 903 when the last try got no
     * JSON, and 902 otherwise.
     */
    private int importArticles() {
        LogReporter.writeLogEntry(getApplicationContext(), "ServImportarDatos", "INFO", "Iniciar importar artículos...");
        String urlString, metodo;
        List<RequestParam> listaDatos = new ArrayList<>();
        JsonObject jObject;
        boolean finalizado = false;
        // offset 0 asks the server for the first page; reply and result both start at 901.
        int conexionReintentos = 0, reply = 901, offset = 0;
        int totalRegistros = 0, numRegistros = 0;
        int result = 901;
        RestoreFunctions restoreFunctions = RestoreFunctions.getInstance();
        // Resets the cancel flag held by the RestoreFunctions singleton at the start of the run.
        restoreFunctions.setCancelled(false);

        LogReporter.logInfo("ServImportarDatos", "Restableciendo Artículos...");

        Context context = getApplicationContext();
        // Restablecemos los artículos
        do {
            // HTTP
            listaDatos = new ArrayList<>();
            // URL and parameters are rebuilt for every page so that INICIAL carries the offset
            // reached on the previous page.
            urlString = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_ARTICULOS));
            // Version code 37 or above uses POST with the parameters from
            // ServerConnector.buildRequestParams; below that it uses GET with only the company
            // code.
            if (session.getQlinkVersionCode() >= 37) {
                listaDatos = ServerConnector.buildRequestParams(context);
                metodo = "POST";
            } else {
                listaDatos.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
                metodo = "GET";
            }
            listaDatos.add(new RequestParam("INICIAL", offset));
            // Tries count from 1. After the third failed try the counter becomes 4, and both loop
            // conditions stop.
            conexionReintentos = 1;
            do {
                updateProgress(0, 0, getString(R.string.dialog_importar_articulos_importando_mensaje), true);
                if(conexionReintentos>1) {
                    pauseBeforeRetry();
                }
                // Connect and read timeouts of 10000 and 30000 are passed straight to
                // HttpConnection. A null result counts as no response and sets reply to -1.
                jObject = httpClient.sendRequestWithParams(urlString, metodo, listaDatos, 10000, 30000, context);
                if (jObject != null) {
                    try {
                        // Expects result[0].VALORES to be an array; a missing or differently
                        // shaped member throws and is handled below as a failed try.
                        JsonArray jsonDatos = jObject.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");
                        // An empty page is the end marker. It ends the outer loop and, because
                        // reply is also set to 1, the retry loop too.
                        if(jsonDatos.size()==0) {
                            finalizado = true;
                        }
                        if(jsonDatos.size()==0) {
                            reply = 1;
                        }
                        SyncFunctions syncFunctions = SyncFunctions.getInstance();
                        for(int i=0; i<jsonDatos.size() && session.isImport(); i++) {
                            JsonObject registro = jsonDatos.get(i).getAsJsonObject();
                            // TOTALREGISTROS is read only from the first record of the whole run,
                            // and it drives both percentages for every later page.
                            if (numRegistros == 0) {
                                totalRegistros = registro.get("TOTALREGISTROS").getAsInt();
                            }
                            // A null AUTONUM sets the offset to 0, so the next page request starts
                            // from the first record again.
                            if(registro.get("AUTONUM").isJsonNull()) {
                                offset = 0;
                            }else {
                                offset = registro.get("AUTONUM").getAsInt();
                            }
                            // reply is overwritten for each record, so only the sync result of the
                            // last record on the page decides whether the page is retried.
                            reply = syncFunctions.syncArticle(registro, context, db, true);
                            numRegistros++;
                            // With 1200 total and the 300th record, the bar shows 25%; the
                            // broadcast uses the same pair for its overall and step percentages.
                            updateProgress(totalRegistros, numRegistros, getString(R.string.dialog_importar_articulos_importando_mensaje), false);
                            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), totalRegistros, numRegistros, getString(R.string.label_restablecer_articulos), totalRegistros, numRegistros);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Every failed try prints its stack trace, but only the third is written
                        // to the log and reported.
                        if(conexionReintentos==3) {
                            LogReporter.logException(context, ex, "restablecerArtículosGSON - codEmpresa: " + session.getErpCompanyCode());
                            LogReporter.recordCrashlyticsException(ex);
                        }
                        // 0 marks a parse or sync failure, distinct from -1 for no response, which
                        // turns the final code into 902 instead of 903.
                        reply = 0;
                    }
                }else {
                    reply = -1;
                }
                conexionReintentos++;
            }while(reply != 1 && conexionReintentos<=3 && session.isImport());
            // After three failed tries the whole import stops instead of moving on to the next
            // page.
            if(reply != 1 && conexionReintentos>3) {
                finalizado = true;
            }
        } while(!finalizado && session.isImport());
        // Last reply -1 gives 903, 0 or any other value except 1 gives 902, and 1 keeps 901.
        if (reply == -1) {
            result = 903;
        } else if (reply != 1) {
            result = 902;
        }
        return result;
    }

    /**
     * Uses the same paging and retry scheme as importArticles, against the client restore service.
     * For each client record it also rebuilds addresses, contacts and incidents through
     * RestoreFunctions. Returns 801, 803 when the last try got no JSON, or 802.
     */
    private int importClients() {
        LogReporter.writeLogEntry(getApplicationContext(), "ServImportarDatos", "INFO", "Iniciar importar clientes...");
        String urlString, metodo;
        List<RequestParam> listaDatos = new ArrayList<>();
        JsonObject jObject;
        boolean finalizado = false;
        int conexionReintentos = 0, reply = 801, offset = 0;
        int numRegistros = 0, totalRegistros = 0;
        int result = 801;

        RestoreFunctions restoreFunctions = RestoreFunctions.getInstance();
        restoreFunctions.setCancelled(false);

        LogReporter.logInfo("ServImportarDatos", "Restableciendo Clientes...");
        Context context = getApplicationContext();
        // Restablecemos los clientes
        do {
            // HTTP
            listaDatos = new ArrayList<>();
            urlString = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_CLIENTES));
            // Below version code 37, the GET request carries the company and both representative
            // codes from the session.
            if (session.getQlinkVersionCode() >= 37) {
                listaDatos = ServerConnector.buildRequestParams(context);
                metodo = "POST";
            } else {
                listaDatos.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
                listaDatos.add(new RequestParam("REPRESENTANTE1", session.getRepresentative1()));
                listaDatos.add(new RequestParam("REPRESENTANTE2", session.getRepresentative2()));
                metodo = "GET";
            }
            // VERTODOS is 1 when session.isRepAllClients() is true and 0 otherwise; it is sent
            // with both request styles.
            listaDatos.add(new RequestParam("VERTODOS", session.isRepAllClients() ? 1 : 0));
            listaDatos.add(new RequestParam("INICIAL", offset));
            conexionReintentos = 1;
            do {
                updateProgress(0, 0, getString(R.string.dialog_importar_clientes_importando_mensaje), true);
                if(conexionReintentos>1) {
                    pauseBeforeRetry();
                }
                jObject = httpClient.sendRequestWithParams(urlString, metodo, listaDatos, 10000, 30000, context);
                if (jObject != null) {
                    try {
                        JsonArray jsonDatos = jObject.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");
                        if(jsonDatos.size()==0) {
                            finalizado = true;
                        }
                        if(jsonDatos.size()==0) {
                            reply = 1;
                        }
                        SyncFunctions syncFunctions = SyncFunctions.getInstance();
                        for(int i=0;i< jsonDatos.size() && session.isImport(); i++) {
                            JsonObject registro = jsonDatos.get(i).getAsJsonObject();
                            if (numRegistros == 0) {
                                totalRegistros = registro.get("TOTALREGISTROS").getAsInt();
                            }
                            if(registro.get("AUTONUM").isJsonNull()) {
                                offset = 0;
                            }else {
                                offset = registro.get("AUTONUM").getAsInt();
                            }
                            // The importCustomer result gates the child restores below; each later
                            // step runs only while reply is still 1.
                            reply = syncFunctions.importCustomer(registro, context, db, true);
                            // Restablecemos los domicilios
                            db.open();
                            // offset holds this record's server AUTONUM at this point. It is both
                            // the paging position and the server id that getLocalClientId maps to
                            // the local id.
                            int idClienteLocal = db.getLocalClientId(offset);
                            if (reply == 1) {
                                // Addresses are deleted first. The restoreDomicilios result then
                                // becomes reply, so a failed address restore skips contacts and
                                // incidents for this client and, if it is the last record, makes
                                // the page retry.
                                db.deleteClientAddresses(idClienteLocal);
                                reply = restoreFunctions.restoreDomicilios(idClienteLocal, offset, context, this.db);
                            }
                            // Restablecemos los contactos
                            if (reply == 1) {
                                db.deleteClientContacts(idClienteLocal);
                                // The contact and incident restore results are not assigned, so
                                // they never change reply.
                                restoreFunctions.restoreContactosCliente(idClienteLocal, offset, context, this.db);
                            }
                            // Restablecemos las incidencias de cliente
                            if (reply == 1) {
                                db.deleteClientIncidents(idClienteLocal);
                                restoreFunctions.restoreClientIncidents(idClienteLocal, offset, context, this.db);
                            }
                            db.close();
                            numRegistros++;
                            // Progress counts client records, not child rows, so the percentage
                            // moves once per client after all its restores.
                            updateProgress(totalRegistros, numRegistros, getString(R.string.dialog_importar_clientes_importando_mensaje), false);
                            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), totalRegistros, numRegistros, getString(R.string.label_restablecer_clientes), totalRegistros, numRegistros);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if(conexionReintentos==3) {
                            LogReporter.logException(context, ex, "restablecerClientesGSON - codEmpresa: " + session.getErpCompanyCode());
                            LogReporter.recordCrashlyticsException(ex);
                        }
                        reply = 0;
                    }
                }else {
                    reply = -1;
                }
                conexionReintentos++;
            }while(reply != 1 && conexionReintentos<=3 && session.isImport());
            if(reply != 1 && conexionReintentos>3) {
                finalizado = true;
            }
        } while(!finalizado && session.isImport());

        // Last reply -1 gives 803, 0 or any other value except 1 gives 802, and 1 keeps 801.
        if (reply == -1) {
            result = 803;
        } else if (reply != 1) {
            result = 802;
        }
        return result;
    }

    /**
     * Restores documents type by type, in the order P, S, A, X, F. The signature and document
     * directories are deleted first. Then, for each type, the local documents of that type are
     * deleted, the list of document keys is fetched, and each document is imported through
     * RestoreFunctions.importDocument. Each type is a single list request with up to three tries,
     * and a failing type does not stop the next one. Returns 704 when cancelled, 701 when all
     * types succeeded, and otherwise 703 or 702 from the last failing type.
     */
    private int importDocuments() {
        LogReporter.writeLogEntry(getApplicationContext(), "ServImportarDatos", "INFO", "Iniciar importar documentos...");
        String urlString, metodo;
        List<RequestParam> listaDatos = new ArrayList<>();
        JsonObject jObject;
        // The array order fixes the overall progress: each finished type adds one fifth, 20%, to
        // the overall percentage.
        char[] tiposDoc = new char[] {'P', 'S', 'A', 'X', 'F'};
        int conexionReintentos = 0, reply = 701;
        // Starts at 1, so a run where no type fails ends with 701.
        int replyFallo = 1;
        int result = 701;

        Context context = getApplicationContext();
        RestoreFunctions restoreFunctions = RestoreFunctions.getInstance();
        restoreFunctions.setCancelled(false);

        File firmaDir = new File(FileTools.getDocumentSignaturesDir(context));
        File documentsDir = new File(FileTools.getDocumentsDir(context));
        // Both directories are deleted before any request is made, whatever the requests later
        // return.
        FileTools.deleteRecursively(firmaDir);
        FileTools.deleteRecursively(documentsDir);

        // Restablecemos los documentos
        for(int j=0;j<tiposDoc.length;j++) {
            char tipoDoc = tiposDoc[j];
            // The delete for this type runs before its list request, whatever that request
            // returns.
            db.deleteDocumentsByType(tipoDoc);
            // HTTP
            listaDatos = new ArrayList<>();
            urlString = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_DOCUMENTOS_LISTA));
            if (session.getQlinkVersionCode() >= 37) {
                listaDatos = ServerConnector.buildRequestParams(context);
                metodo = "POST";
            } else {
                listaDatos.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
                listaDatos.add(new RequestParam("CANAL", session.getRepresentative1()));
                metodo = "GET";
            }
            // DIAS comes from getDataControlSales, and TIPO is the current type. EJERCICIO and
            // NUMERO are sent as 0 with both request styles.
            listaDatos.add(new RequestParam("DIAS", session.getDataControlSales()));
            listaDatos.add(new RequestParam("TIPO", tipoDoc));
            listaDatos.add(new RequestParam("EJERCICIO", 0));
            listaDatos.add(new RequestParam("NUMERO", 0));

            String mensaje;
            // Picks the progress label for the type; each of the five entries of tiposDoc has its
            // own case.
            switch (tipoDoc) {
                case 'P':
                    mensaje = getString(R.string.dialog_importar_documentos_pedidos_importando_mensaje);
                    break;
                case 'A':
                    mensaje = getString(R.string.dialog_importar_documentos_albaranes_importando_mensaje);
                    break;
                case 'F':
                    mensaje = getString(R.string.dialog_importar_documentos_facturas_importando_mensaje);
                    break;
                case 'S':
                    mensaje = getString(R.string.dialog_importar_documentos_presupuestos_importando_mensaje);
                    break;
                case 'X':
                    mensaje = getString(R.string.dialog_importar_documentos_notas_importando_mensaje);
                    break;
                default :
                    mensaje = getString(R.string.dialog_importar_documentos_importando_mensaje);
                    break;
            }
            // Here tries count from 0 and the loop stops when the counter reaches 3, which gives
            // the same three tries as the other imports.
            conexionReintentos = 0;
            do {
                updateProgress(0, 0, mensaje, true);
                if(conexionReintentos>0) {
                    pauseBeforeRetry();
                }
                jObject = httpClient.sendRequestWithParams(urlString, metodo, listaDatos, 10000, 30000, context);

                if(jObject != null) {
                    try {
                        JsonArray jsonDatos = jObject.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");
                        List<DocumentRef> guids = new ArrayList<>();

                        // First collects every (EJERCICIO, TIPO, NUMERO) key of the list, then
                        // imports the documents one by one. A TIPO that is an empty string throws
                        // at charAt and fails the try.
                        for(int i=0;i< jsonDatos.size() && session.isImport(); i++) {
                            JsonObject registro = jsonDatos.get(i).getAsJsonObject();
                            int ejercicio = registro.get("EJERCICIO").getAsInt();
                            char tipo = registro.get("TIPO").getAsString().charAt(0);
                            int numero = registro.get("NUMERO").getAsInt();
                            guids.add(new DocumentRef(ejercicio, tipo, numero));
                        }
                        // An empty list leaves reply at 1, so a type with no documents counts as
                        // done.
                        reply = 1;
                        // The first document whose importDocument result is not 1 stops this type.
                        // A retry fetches the list again and starts over from its first document.
                        for(int k=0;k<guids.size() && reply == 1 && session.isImport(); k++) {
                            updateProgress(guids.size(), k+1, mensaje, false);
                            // Overall progress is j of 5 completed types while working inside type
                            // j. For example, the third type, j 2, shows 40%, and the step
                            // percentage is k+1 of the list size.
                            sendProgressBroadcast(getString(R.string.dialog_importar_documentos_importando_mensaje), 5, j, mensaje, guids.size(), k+1);
                            DocumentRef docGuid = guids.get(k);
                            // The per-document reply is read from the resultado key of the Bundle
                            // that importDocument returns; the channel argument comes from
                            // session.getDeviceChannel().
                            reply = restoreFunctions.importDocument(docGuid.getYear(), session.getDeviceChannel(), docGuid.getType(), docGuid.getNumber(), context, db).getInt("resultado");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogReporter.recordCrashlyticsException(ex);
                        LogReporter.writeLogEntry(context, "ServImportarDatos", "ERROR", "Error al importar DOCUMENTOS: " + ex.getMessage());
                        reply = 0;
                    }
                }else {
                    reply = -1;
                }
                conexionReintentos++;
            }while(reply != 1 && conexionReintentos< 3 && session.isImport());
            // A failing type records its reply here, and the loop still moves on to the next type.
            if(reply != 1) {
                replyFallo = reply;
            }
            if(reply == 1) {
                // When a type succeeds, the overall bar moves to j+1 of 5 and the step bar shows
                // 100%.
                sendProgressBroadcast(context.getString(R.string.dialog_importar_documentos_importando_mensaje), 5, j+1, mensaje, 1, 1);
            }
        }
        // reply becomes the reply of the last type that failed, or 1 when every type succeeded.
        reply = replyFallo;
        if (reply == -1) {
            result = 703;
        } else if (reply != 1) {
            result = 702;
        } else {
            // Document counters are restored only when every type succeeded.
            restoreFunctions.restoreContadoresDocumentos(context);
        }
        // The cancel check comes last, so cancellation overrides any other result code.
        return !session.isImport() ? 704 : result;
    }

    /**
     * Restores history for each record from listClientsSorted. The steps run in a chain where
     * each one needs the previous step to return 1, and the first failure stops the whole loop.
     */
    private int importHistory() {
        LogReporter.writeLogEntry(getApplicationContext(), "ServImportarDatos", "INFO", "Iniciar importar historial...");
        int reply = 601;
        int idCliente, serie;
        Context context = getApplicationContext();
        // Clients come from the local database, so history is fetched only for clients already
        // stored. An empty list skips the loop, and reply stays 601, which is neither 1 nor -1, so
        // the method returns 602.
        List<Client> registros = db.listClientsSorted(null, null, context);
        try {
            RestoreFunctions restoreFunctions = RestoreFunctions.getInstance();
            restoreFunctions.setCancelled(false);
            for (int j = 0; j < registros.size() && session.isImport(); j++) {
                // The label shows j, the zero-based index, while the bar uses j+1. For example,
                // the first of 40 clients shows 0/40 with a bar of 2%.
                updateProgress(registros.size(), j + 1, j + "/" + registros.size() + " " + getString(R.string.dialog_importar_historial_importando_mensaje), false);
                sendProgressBroadcast(getString(R.string.dialog_importar_historial_importando_mensaje), registros.size(), j + 1, null, registros.size(), j+1);
                idCliente = registros.get(j).getClientId();
                // The getClienteQuerylink value is passed as the serie argument of every restore
                // call for this client.
                serie = registros.get(j).getClienteQuerylink();
                reply = restoreFunctions.restoreSalesHistory(idCliente, serie, context, db);
                if(reply==1) {
                    reply = restoreFunctions.restoreClientHistory(idCliente, serie, context, db);
                }
                // Pending charges and service history rows are deleted, and invoices and contacts
                // are restored, only when isSyncHistoryPendingPayments() is true.
                if (session.isSyncHistoryPendingPayments()) {
                    if (reply == 1) {
                        db.deleteClientPendingCharges(idCliente);
                        db.deleteClientServiceHistory(idCliente);
                        reply = restoreFunctions.restoreClientInvoices(idCliente, serie, context, db);
                    }
                    if (reply == 1) {
                        reply = restoreFunctions.restoreClientContacts(idCliente, serie, context, db);
                    }
                }
                if (reply == 1) {
                    // This delete and restore run whether or not the optional steps above ran, as
                    // long as reply is still 1.
                    db.deleteServiceHistoryByClient(idCliente);
                    reply = restoreFunctions.restoreServiceHistory(idCliente, serie, context, db);
                }
                if (reply != 1) {
                    break;
                }
            }
            // The checks run in order: cancel gives 604, -1 gives 603, and 1 gives 601. Any other
            // reply, including the untouched 601 of an empty list, or an exception, ends at 602.
            if (!session.isImport()) {
                return 604;
            }
            if (reply == -1) {
                return 603;
            }
            if (reply == 1) {
                return 601;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            LogReporter.recordCrashlyticsException(ex);
            LogReporter.writeLogEntry(context, "ServImportarDatos", "ERROR", "Error al importar HISTORIAL: " + ex.getMessage());
        }
        return 602;
    }

    /**
     * Downloads one image for each article that db.listCategories() returns and one for each of
     * its colors, storing every result, null included, through saveArticleImage and
     * saveArticleColorImage. The ##TIMEOUT## marker on a main image stops the whole run with 503.
     * Returns 501, 503, 504 when cancelled, or 502 on an exception. The company logo is downloaded
     * only when the run ends with 501.
     */
    private int importImages(boolean soloMiniaturas) {
        LogReporter.writeLogEntry(getApplicationContext(), "ServImportarDatos", "INFO", "Iniciar importar imágenes artículos...");
        String imagen;
        int reply = 501;
        int idArticulo, codArticulo;
        Context context = getApplicationContext();
        List<Article> categorias = db.listCategories();
        try {
            for (int j = 0; j < categorias.size() && session.isImport(); j++) {
                // The label shows the zero-based index j, and the bar shows j+1 of the article
                // count.
                updateProgress(categorias.size(), j + 1, j + "/" + categorias.size() + " " + getString(R.string.dialog_importar_imagenes_importando_mensaje), false);
                sendProgressBroadcast(getString(R.string.dialog_importar_imagenes_importando_mensaje), categorias.size(), j + 1, null, categorias.size(), j+1);
                idArticulo = categorias.get(j).getId();
                codArticulo = categorias.get(j).getArticuloQuerylink();
                imagen = SyncFunctions.downloadArticleImage(codArticulo, null, soloMiniaturas, context);
                // A null download result is not treated as an error and is passed to
                // saveArticleImage as it is.
                if(imagen!=null) {
                    if (imagen.equals("##TIMEOUT##")) {
                        reply = 503;
                        break;
                    }
                }
                db.saveArticleImage(idArticulo, imagen);
                List<ArticleColor> colores = db.getArticleColors(idArticulo, false, session.getDefaultWarehouse(), true);
                // Un tiempo de espera en los colores solo corta los colores de este artículo
                reply = 501;
                for(int i=0; i<colores.size() && session.isImport(); i++) {
                    imagen = null;
                    String color = colores.get(i).getColor();
                    // Colors that are null or exactly three spaces get no download, but
                    // saveArticleColorImage is still called for them with a null image.
                    if(color!=null && !color.equals("   ")) {
                        imagen = SyncFunctions.downloadArticleImage(codArticulo, color, soloMiniaturas, context);
                        if(imagen!=null) {
                            if (imagen.equals("##TIMEOUT##")) {
                                reply = 503;
                                break;
                            }
                        }
                    }
                    db.saveArticleColorImage(idArticulo, color, imagen);
                }
            }
            // Cancellation overrides an earlier 503.
            if(!session.isImport()) {
                reply = 504;
            }
            if(reply==501) {
                SyncFunctions.downloadCompanyLogo(context, false);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            LogReporter.recordCrashlyticsException(ex);
            LogReporter.writeLogEntry(context, "ServImportarDatos", "ERROR", "Error al importar IMG: " + ex.getMessage());
            reply = 502;
        }
        return reply;
    }

    /**
     * Fetches the whole work-order list in one request with up to three tries. Once VALORES
     * parses, it deletes the local orders, lines and employee links, then inserts each order whose
     * referenced client, warehouse, ERP state, employee, section, priority, cost center and
     * maintenance contract exist locally. Returns 9001 on success, 9003 when the last try got no
     * JSON, and 9002 otherwise.
     */
    private int importWorkOrders() {
        LogReporter.writeLogEntry(getApplicationContext(), "ServImportarDatos", "INFO", "Iniciar importar órdenes de trabajo...");
        boolean importadoCorrectamente;
        String urlString, metodo;
        List<RequestParam> listaDatos = new ArrayList<>();
        JsonObject jObject;
        int reply = 9001;
        int conexionReintentos = 0;
        RestoreFunctions restoreFunctions = RestoreFunctions.getInstance();
        restoreFunctions.setCancelled(false);
        listaDatos = new ArrayList<>();
        // A single request covers all orders; there is no INICIAL paging parameter here.
        urlString = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_ORDENES));
        if (session.getQlinkVersionCode() >= 37) {
            listaDatos = ServerConnector.buildRequestParams(getApplicationContext());
            metodo = "POST";
        } else {
            listaDatos.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo = "GET";
        }
        listaDatos.add(new RequestParam("DIAS", session.getDataControlSales()));
        // Tries count from 1, and they follow each other without pauseBeforeRetry.
        conexionReintentos = 1;
        int numRegistros = 0, totalRegistros = 0;
        do {
            updateProgress(0, 0, getString(R.string.dialog_importar_ordenes_trabajo_importando_mensaje), true);
            jObject = httpClient.sendRequestWithParams(urlString, metodo, listaDatos, 10000, 30000, getApplicationContext());
            if (jObject != null) {
                try {
                    JsonArray JSONDatos = jObject.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("VALORES");

                    // The deletes run only after VALORES parsed, so a try with no response leaves
                    // the local orders in place; each retry that parses runs them again.
                    db.deleteWorkOrders();
                    db.deleteWorkOrderLines();
                    db.deleteWorkOrderEmployees();
                    db.deleteAllWorkLineEmployees();
                    for(int i=0; i<JSONDatos.size() && session.isImport(); i++) {
                        // totalRegistros is the list size, set while numRegistros is still 0.
                        if(numRegistros==0) {
                            totalRegistros = JSONDatos.size();
                        }
                        JsonObject registro = JSONDatos.get(i).getAsJsonObject();
                        // AUTONUM is read without the null check used for the other fields, so a
                        // missing or null value throws and fails the whole try.
                        int autonum = registro.get("AUTONUM").getAsInt();
                        int referencia;
                        // The optional fields follow one pattern: an absent or JSON null value
                        // gives a default, usually 0, null or an empty string. TARIFA defaults to
                        // 1, DOMICILIO to -1, and the char fields to '*'.
                        if(registro.get("REFERENCIA")!=null && !registro.get("REFERENCIA").isJsonNull()) {
                            referencia = registro.get("REFERENCIA").getAsInt();
                        }else {
                            referencia = 0;
                        }
                        String fecha = null;
                        if(registro.get("FECHA")!=null && !registro.get("FECHA").isJsonNull()) {
                            fecha = registro.get("FECHA").getAsString();
                        }
                        // A null date string is passed to DateUtils.parseDateTimeMillis as it is.
                        long fechaMillis = DateUtils.parseDateTimeMillis(fecha, true);
                        int empleado;
                        if(registro.get("EMPLEADO")!=null && !registro.get("EMPLEADO").isJsonNull()) {
                            empleado = registro.get("EMPLEADO").getAsInt();
                        }else {
                            empleado = 0;
                        }
                        int seccion;
                        if(registro.get("SECCION")!=null && !registro.get("SECCION").isJsonNull()) {
                            seccion = registro.get("SECCION").getAsInt();
                        }else {
                            seccion = 0;
                        }
                        String trabajoRealizar;
                        if(registro.get("TRABAJO_REALIZAR")!=null && !registro.get("TRABAJO_REALIZAR").isJsonNull()) {
                            trabajoRealizar = registro.get("TRABAJO_REALIZAR").getAsString();
                        }else {
                            trabajoRealizar = "";
                        }
                        String diagnostico;
                        if(registro.get("DIAGNOSTICO")!=null && !registro.get("DIAGNOSTICO").isJsonNull()) {
                            diagnostico = registro.get("DIAGNOSTICO").getAsString();
                        }else {
                            diagnostico = "";
                        }
                        boolean revision;
                        if(registro.get("REVISION")!=null && !registro.get("REVISION").isJsonNull()) {
                            revision = registro.get("REVISION").getAsInt() == 1;
                        }else {
                            revision = false;
                        }
                        boolean garantia;
                        if(registro.get("GARANTIA")!=null && !registro.get("GARANTIA").isJsonNull()) {
                            garantia = registro.get("GARANTIA").getAsInt() == 1;
                        }else {
                            garantia = false;
                        }
                        int cliente;
                        if(registro.get("CLIENTE")!=null && !registro.get("CLIENTE").isJsonNull()) {
                            cliente = registro.get("CLIENTE").getAsInt();
                        }else {
                            cliente = 0;
                        }
                        int domicilio;
                        if(registro.get("DOMICILIO")!=null && !registro.get("DOMICILIO").isJsonNull()) {
                            domicilio = registro.get("DOMICILIO").getAsInt();
                        }else {
                            domicilio = -1;
                        }
                        int centroCoste;
                        if(registro.get("CENTRO_COSTE")!=null && !registro.get("CENTRO_COSTE").isJsonNull()) {
                            centroCoste = registro.get("CENTRO_COSTE").getAsInt();
                        }else {
                            centroCoste = 0;
                        }
                        int contrato;
                        if(registro.get("CONTRATO_MANT")!=null && !registro.get("CONTRATO_MANT").isJsonNull()) {
                            contrato = registro.get("CONTRATO_MANT").getAsInt();
                        }else {
                            contrato = 0;
                        }
                        int departamento;
                        if(registro.get("DEPARTAMENTO")!=null && !registro.get("DEPARTAMENTO").isJsonNull()) {
                            departamento = registro.get("DEPARTAMENTO").getAsInt();
                        }else {
                            departamento = 0;
                        }
                        int tarifa;
                        if(registro.get("TARIFA")!=null && !registro.get("TARIFA").isJsonNull()) {
                            tarifa = registro.get("TARIFA").getAsInt();
                        }else {
                            tarifa = 1;
                        }
                        int almacen;
                        if(registro.get("ALMACEN")!=null && !registro.get("ALMACEN").isJsonNull()) {
                            almacen = registro.get("ALMACEN").getAsInt();
                        }else {
                            almacen = 0;
                        }
                        String fechaServicioString =null;
                        if(registro.get("FECHA_SERVICIO")!=null && !registro.get("FECHA_SERVICIO").isJsonNull()) {
                            fechaServicioString = registro.get("FECHA_SERVICIO").getAsString();
                        }
                        long fechaServicio =  DateUtils.parseDateTimeMillis(fechaServicioString, true);
                        // '*' stands for no ERP state, and the existence check below is skipped
                        // for it.
                        char estadoERP = '*';
                        if(registro.get("ESTADO_ERP")!=null && !registro.get("ESTADO_ERP").isJsonNull()) {
                            estadoERP = registro.get("ESTADO_ERP").getAsString().charAt(0);
                        }
                        int prioridad;
                        if(registro.get("PRIORIDAD")==null || registro.get("PRIORIDAD").isJsonNull()) {
                            prioridad = 0;
                        }else {
                            prioridad = registro.get("PRIORIDAD").getAsInt();
                        }
                        char origenOT;
                        // An empty ORIGEN string also falls back to '*', so charAt is never called
                        // on an empty string here.
                        if(registro.get("ORIGEN")!=null && !registro.get("ORIGEN").isJsonNull() && registro.get("ORIGEN").getAsString().length() > 0) {
                            origenOT = registro.get("ORIGEN").getAsString().charAt(0);
                        }else {
                            origenOT = '*';
                        }
                        int citaConfirmada;
                        if(registro.get("CITA_CONFIRMADA")==null || registro.get("CITA_CONFIRMADA").isJsonNull()) {
                            citaConfirmada = 0;
                        }else {
                            citaConfirmada = registro.get("CITA_CONFIRMADA").getAsInt();
                        }
                        String fechaCreacionString;
                        if(registro.get("FECHA_CREACION")!=null && !registro.get("FECHA_CREACION").isJsonNull()) {
                            fechaCreacionString = registro.get("FECHA_CREACION").getAsString();
                        }else {
                            fechaCreacionString = null;
                        }
                        long fechaCreacion =  DateUtils.parseDateTimeMillis(fechaCreacionString, true);
                        int estado;
                        if(registro.get("ESTADO")!=null && !registro.get("ESTADO").isJsonNull()) {
                            estado = registro.get("ESTADO").getAsInt();
                        }else {
                            estado = 0;
                        }
                        String cliNif;
                        if(registro.get("CLI_NIF")!=null && !registro.get("CLI_NIF").isJsonNull()) {
                            cliNif = registro.get("CLI_NIF").getAsString();
                        }else {
                            cliNif = null;
                        }
                        String cliNombre;
                        if(registro.get("CLI_NOMBRE")!=null && !registro.get("CLI_NOMBRE").isJsonNull()) {
                            cliNombre = registro.get("CLI_NOMBRE").getAsString();
                        }else {
                            cliNombre = null;
                        }
                        String cliMarca;
                        if(registro.get("CLI_MARCA")!=null && !registro.get("CLI_MARCA").isJsonNull()) {
                            cliMarca = registro.get("CLI_MARCA").getAsString();
                        }else {
                            cliMarca = null;
                        }
                        String cliDireccion;
                        if(registro.get("CLI_DIRECCION")!=null && !registro.get("CLI_DIRECCION").isJsonNull()) {
                            cliDireccion = registro.get("CLI_DIRECCION").getAsString();
                        }else {
                            cliDireccion = null;
                        }
                        String cliAnexo;
                        if(registro.get("CLI_ANEXO_DIRECCION")!=null && !registro.get("CLI_ANEXO_DIRECCION").isJsonNull()) {
                            cliAnexo = registro.get("CLI_ANEXO_DIRECCION").getAsString();
                        }else {
                            cliAnexo = null;
                        }
                        String cliCP;
                        if(registro.get("CLI_CODIGO_POSTAL")!=null && !registro.get("CLI_CODIGO_POSTAL").isJsonNull()) {
                            cliCP = registro.get("CLI_CODIGO_POSTAL").getAsString();
                        }else {
                            cliCP = null;
                        }
                        String cliPoblacion;
                        if(registro.get("CLI_POBLACION")!=null && !registro.get("CLI_POBLACION").isJsonNull()) {
                            cliPoblacion = registro.get("CLI_POBLACION").getAsString();
                        }else {
                            cliPoblacion = null;
                        }
                        String cliProvincia;
                        if(registro.get("CLI_PROVINCIA")!=null && !registro.get("CLI_PROVINCIA").isJsonNull()) {
                            cliProvincia = registro.get("CLI_PROVINCIA").getAsString();
                        }else {
                            cliProvincia = null;
                        }
                        String cliCodPais;
                        if(registro.get("CLI_CODIGO_PAIS")!=null && !registro.get("CLI_CODIGO_PAIS").isJsonNull()) {
                            cliCodPais = registro.get("CLI_CODIGO_PAIS").getAsString();
                        }else {
                            cliCodPais = null;
                        }
                        String cliPais;
                        if(registro.get("CLI_PAIS")!=null && !registro.get("CLI_PAIS").isJsonNull()) {
                            cliPais = registro.get("CLI_PAIS").getAsString();
                        }else {
                            cliPais = null;
                        }
                        String cliPrefijo;
                        if(registro.get("CLI_PREFIJO")!=null && !registro.get("CLI_PREFIJO").isJsonNull()) {
                            cliPrefijo = registro.get("CLI_PREFIJO").getAsString();
                        }else {
                            cliPrefijo = null;
                        }
                        String cliTelefono1;
                        if(registro.get("CLI_TELEFONO1")!=null && !registro.get("CLI_TELEFONO1").isJsonNull()) {
                            cliTelefono1 = registro.get("CLI_TELEFONO1").getAsString();
                        }else {
                            cliTelefono1 = null;
                        }
                        String cliTelefono2;
                        if(registro.get("CLI_TELEFONO2")!=null && !registro.get("CLI_TELEFONO2").isJsonNull()) {
                            cliTelefono2 = registro.get("CLI_TELEFONO2").getAsString();
                        }else {
                            cliTelefono2 = null;
                        }
                        String cliFax;
                        if(registro.get("CLI_FAX")!=null && !registro.get("CLI_FAX").isJsonNull()) {
                            cliFax = registro.get("CLI_FAX").getAsString();
                        }else {
                            cliFax = null;
                        }
                        String cliEMail;
                        if(registro.get("CLI_E_MAIL")!=null && !registro.get("CLI_E_MAIL").isJsonNull()) {
                            cliEMail = registro.get("CLI_E_MAIL").getAsString();
                        }else {
                            cliEMail = null;
                        }
                        String cliContacto;
                        if(registro.get("CLI_CONTACTO")!=null && !registro.get("CLI_CONTACTO").isJsonNull()) {
                            cliContacto = registro.get("CLI_CONTACTO").getAsString();
                        }else {
                            cliContacto = null;
                        }
                        char cliProfesional;
                        // CLI_PROFESIONAL has three outcomes: absent or null gives '*', an empty
                        // string gives 'X', and anything else gives its first character.
                        if(registro.get("CLI_PROFESIONAL")==null || registro.get("CLI_PROFESIONAL").isJsonNull()) {
                            cliProfesional = '*';
                        }else {
                            if(registro.get("CLI_PROFESIONAL").getAsString().isEmpty()) {
                                cliProfesional = 'X';
                            }else {
                                cliProfesional = registro.get("CLI_PROFESIONAL").getAsString().charAt(0);
                            }
                        }
                        int cliTipoEntidad;
                        if(registro.get("CLI_TIPO")!=null && !registro.get("CLI_TIPO").isJsonNull()) {
                            cliTipoEntidad = registro.get("CLI_TIPO").getAsInt();
                        }else {
                            cliTipoEntidad = 0;
                        }
                        double latitud;
                        if(registro.get("LATITUD")!=null && !registro.get("LATITUD").isJsonNull()) {
                            latitud = registro.get("LATITUD").getAsDouble();
                        }else {
                            latitud = 0;
                        }
                        double longitud;
                        if(registro.get("LONGITUD")!=null && !registro.get("LONGITUD").isJsonNull()) {
                            longitud = registro.get("LONGITUD").getAsDouble();
                        }else {
                            longitud = 0;
                        }
                        int idCliente;
                        // The server CLIENTE code is mapped to the local client id, and the order
                        // is stored with that local id.
                        idCliente = db.getLocalClientId(cliente);

                        // Si no tenemos definido el cliente de la OT, pasamos y no añadimos la OT
                        if (idCliente != 0 && db.existsClient(idCliente)) {
                            // The client check sets the flag, and each later check can only clear
                            // it, so an order is kept only when every reference passes. A value of
                            // 0 skips a check, except for the client, whose local id must be
                            // non-zero and exist.
                            importadoCorrectamente = true;
                        }else {
                            importadoCorrectamente = false;
                        }

                        // Si no tenemos definido el almacén de la OT, pasamos y no añadimos la OT
                        if (almacen != 0 && !db.existsWarehouse(almacen)) {
                            importadoCorrectamente = false;
                        }

                        // Si no tenemos definido el estado ERP de la OT, pasamos y no añadimos la OT
                        if (estadoERP != '*' && !db.existsErpState(estadoERP)) {
                            importadoCorrectamente = false;
                        }

                        // Si no tenemos definido el empleado de la OT, pasamos y no añadimos la OT
                        if (empleado != 0 && !db.existsEmployee(empleado)) {
                            importadoCorrectamente = false;
                        }

                        // Si no tenemos definido la sección de la OT, pasamos y no añadimos la OT
                        if (seccion != 0 && !db.existsSection(seccion)) {
                            importadoCorrectamente = false;
                        }

                        // Si no tenemos definido la prioridad de la OT, pasamos y no añadimos la OT
                        if (prioridad != 0 && !db.existsPriority(prioridad)) {
                            importadoCorrectamente = false;
                        }

                        // Si no tenemos definido el centro de coste de la OT, pasamos y no añadimos la OT
                        if (centroCoste != 0 && !db.existsCostCenter(centroCoste)) {
                            importadoCorrectamente = false;
                        }

                        // Si no tenemos definido el contrato de mantenimiento de la OT, pasamos y no añadimos la OT
                        if (contrato != 0 && !db.existsMaintenanceContract(contrato)) {
                            importadoCorrectamente = false;
                        }

                        if (importadoCorrectamente) {
                            // The Order is built from the parsed fields, with the server AUTONUM
                            // passed after estado; orders that fail a check are never built.
                            Order orden = new Order(0, referencia, fechaMillis, empleado, seccion, trabajoRealizar, diagnostico, revision, garantia, idCliente, domicilio, centroCoste, contrato, departamento, tarifa, almacen, fechaServicio, estadoERP, prioridad, origenOT, citaConfirmada, fechaCreacion, estado, autonum, 0, 0, cliNif, cliNombre, cliMarca, cliDireccion, cliAnexo, cliCP, cliPoblacion, cliProvincia, cliCodPais, cliPais, cliPrefijo, cliTelefono1, cliTelefono2, cliFax, cliEMail, cliContacto, cliProfesional, cliTipoEntidad, latitud, longitud, null);
                            // The order insert and its employee restore share one transaction.
                            // Without setTransactionSuccessful, endTransaction closes it without
                            // the success mark, but the order still counts toward numRegistros.
                            db.beginTransaction();
                            db.insertWorkOrder(orden);

                            // Restablecemos el empleado de la OT
                            int resultadoEmpleado = restoreFunctions.restoreWorkOrderEmployee(autonum, this, db);
                            if (resultadoEmpleado == 1) {
                                db.setTransactionSuccessful();
                            }
                            numRegistros++;
                            updateProgress(totalRegistros, numRegistros, getString(R.string.dialog_importar_ordenes_trabajo_importando_mensaje), false);
                            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), totalRegistros, numRegistros, getString(R.string.label_restablecer_ordenes), totalRegistros, numRegistros);
                            // endTransaction comes after the progress calls, so the notification
                            // and broadcast go out while the transaction is still open.
                            db.endTransaction();
                        }
                        // Runs for every record, inserted or skipped, storing its AUTONUM through
                        // setFunctionErrorQuery and then calling resetPreferences.
                        session.setFunctionErrorQuery(String.valueOf(autonum));
                        session.resetPreferences();
                    }
                    // Reached when the loop finished or stopped on cancel without an exception;
                    // orders skipped by the checks do not affect this success.
                    reply = 1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Each failed try prints its stack trace, but only the third is written to the
                    // log and reported.
                    if(conexionReintentos==3) {
                        LogReporter.logException(getApplicationContext(), ex, "restablecerOrdenes - codigo: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(ex);
                    }
                    reply = 0;
                }
            } else {
                reply = -1;
            }
            conexionReintentos++;
        } while (reply != 1 && conexionReintentos <= 3 && session.isImport());
        // Last reply -1 gives 9003, 0 gives 9002, and 1 gives 9001.
        if (reply == -1) {
            return 9003;
        }
        if (reply != 1) {
            return 9002;
        }
        return 9001;
    }

    /**
     * Builds the end state from the action and result code. While the import flag is still on, the
     * notification shows the ok label when the code equals the action's success value (901, 801,
     * 701, 601, 501, 9001) and the error label otherwise, and it becomes dismissible. When the
     * flag is off, the notification is cancelled and the code is replaced by a fixed value per
     * action. Both paths then clear the sync flag, close the database and broadcast the code and
     * label.
     */
    private void finishImport(String option, int reply) {
        boolean error;
        String label = "";

        // isImport() is read again here, so a cancel that arrives after the import method returned
        // still takes the cancelled branch.
        if(session.isImport()) {
            switch(option) {
                case "es.brasalor.mobile.service.action.importarart":
                    if(reply == 901) {
                        label = getString(R.string.info_importar_articulos_ok);
                        error = false;
                    }else {
                        label = getString(R.string.info_importar_articulos_error);
                        error = true;
                    }
                    break;
                case "es.brasalor.mobile.service.action.importarcli":
                    if(reply == 801) {
                        label = getString(R.string.info_importar_clientes_ok);
                        error = false;
                    }else {
                        label = getString(R.string.info_importar_clientes_error);
                        error = true;
                    }
                    break;
                case "es.brasalor.mobile.service.action.importardoc":
                    if(reply == 701) {
                        label = getString(R.string.info_importar_documentos_ok);
                        error = false;
                    }else {
                        label = getString(R.string.info_importar_documentos_error);
                        error = true;
                    }
                    break;
                case "es.brasalor.mobile.service.action.importarhis":
                    if(reply == 601) {
                        label = getString(R.string.info_importar_historial_ok);
                        error = false;
                    }else {
                        label = getString(R.string.info_importar_historial_error);
                        error = true;
                    }
                    break;
                case "es.brasalor.mobile.service.action.importarimg":
                    if(reply == 501) {
                        label = getString(R.string.info_importar_imagenes_ok);
                        error = false;
                    }else {
                        label = getString(R.string.info_importar_imagenes_error);
                        error = true;
                    }
                    break;
                case "es.brasalor.mobile.service.action.importarord":
                    if(reply == 9001) {
                        label = getString(R.string.info_importar_ordenes_trabajo_ok);
                        error = false;
                    }else {
                        label = getString(R.string.info_importar_ordenes_trabajo_error);
                        error = true;
                    }
                    break;
                // An unknown or empty action gives an empty label and no error.
                default:
                    error = false;
            }
            // setProgress(0, 0, false) removes the bar from the final notification.
            progressBuilder.setContentText(label).setProgress(0, 0, false);
            // With the same component and request code 0, FLAG_UPDATE_CURRENT reuses the progress
            // pending intent and replaces its extras, so the final tap target carries only the
            // sinc_extras bundle.
            Intent dialogIntent = new Intent(this, ActDatosRestablecer.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle extras = new Bundle();
            extras.putString("sinc_mensaje", label);
            extras.putBoolean("sinc_error", error);
            dialogIntent.putExtra("sinc_extras", extras);
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            progressBuilder.setContentIntent(pendingIntent);
            // Auto-cancel together with setOngoing(false) lets the user dismiss the final
            // notification or clear it with a tap.
            progressBuilder.setAutoCancel(true);
            progressBuilder.setOngoing(false);
            notificationManager.notify(1005, progressBuilder.build());
        } else {
            // On this path the label is set on the builder but the notification is then cancelled,
            // so only the broadcast carries the cancel message.
            label = getString(R.string.info_importar_cancelado);
            progressBuilder.setContentText(label).setProgress(0, 0, false);
            notificationManager.cancel(1005);
            // Articles, clients and orders report their success values when cancelled; documents,
            // history and images report 704, 604 and 504. An action that matches no case keeps its
            // incoming code.
            switch(option) {
                case "es.brasalor.mobile.service.action.importarart":
                    reply = 901;
                    break;
                case "es.brasalor.mobile.service.action.importarcli":
                    reply = 801;
                    break;
                case "es.brasalor.mobile.service.action.importardoc":
                    reply = 704;
                    break;
                case "es.brasalor.mobile.service.action.importarhis":
                    reply = 604;
                    break;
                case "es.brasalor.mobile.service.action.importarimg":
                    reply = 504;
                    break;
                case "es.brasalor.mobile.service.action.importarord":
                    reply = 9001;
                    break;
            }
        }
        // Runs on both paths; the session import flag is not changed here.
        AppFlags.syncPending = false;
        db.close();
        // The result broadcast goes through LocalBroadcastManager, with the final code under
        // tratar_datos_resultado and the label under tratar_datos_mensaje.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("es.brasalor.mobile.service.importar.resultado");
        broadcastIntent.putExtra("tratar_datos_resultado", reply);
        broadcastIntent.putExtra("tratar_datos_mensaje", label);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
