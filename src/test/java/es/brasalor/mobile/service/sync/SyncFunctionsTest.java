package es.brasalor.mobile.service.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import app.sync.SyncManager;
import es.brasalor.mobile.service.sync.provider.SyncAdapter;
import stubs.server.StubServer;

import static es.brasalor.mobile.service.sync.ServRestablecerDatosTest.CONTEXT;
import static es.brasalor.mobile.service.sync.ServRestablecerDatosTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A sync from the sync adapter: the outbox is sent to the stand-in and the server's changes come back. */
@RunWith(RobolectricTestRunner.class)
public class SyncFunctionsTest {
    private static final String AUTHORITY = "es.brasalor.mobile.service.sync.provider";
    private StubServer server;

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.forgetInstall();
    }

    /**
     * The main screen's "Sincronizar" and the sync it asks the system for, run as the system runs it; gives the rows
     * (DATOS) that the movements of that table took to the stand-in.
     */
    public static List<JsonObject> syncFromMain(android.app.Activity main, StubServer server, String table) {
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.menu_main_sincronizar);
        runRequestedSync(AccountManager.get(main).getAccountsByType(main.getString(R.string.ACCOUNT_TYPE))[0]);
        List<JsonObject> rows = new java.util.ArrayList<>();
        for (java.util.Map<String, String> request : server.received()) {
            if (request.get("_path").endsWith("/ENVIAR_MOVIMIENTO") && table.equals(request.get("TABLA"))) {
                com.google.gson.JsonParser.parseString(request.get("DATOS")).getAsJsonArray().forEach(row -> rows.add(row.getAsJsonObject()));
            }
        }
        return rows;
    }

    /** What a download of the stand-in answers now, asked as the app asks it. */
    public static String download(int operation, String field, Object value) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        List<RequestParam> params = ServerConnector.buildRequestParams(context);
        params.add(new RequestParam(field, value));
        return new HttpConnection().sendRequestWithParams(ServerConnector.buildOldServiceUrl(context, context.getString(operation)), "POST", params, 10000, 10000, context).toString();
    }

    /** Runs the sync the framework was asked for through the sync adapter that SyncService hands to it. */
    private static void runRequestedSync(Account account) {
        ShadowContentResolver.Status requested = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertEquals(1, requested.syncRequests);
        assertTrue(requested.syncExtras.getBoolean("sincronizacion_manual"));
        new SyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account, requested.syncExtras, AUTHORITY, null, new SyncResult());
    }

    /**
     * On restored data, a client made here, an incident of it, an expense and an order are queued; a manual
     * sync sends them in order: the server numbers the new client, the incident goes with the
     * server's client code, each row keeps the mark of being sent, and the server's movements come
     * back.
     */
    @Test
    public void manualSyncSendsTheOutboxAndMarksEachRowSent() {
        server = ServRestablecerDatosTest.startAndLogIn();
        ServRestablecerDatosTest.restore();
        DatabaseFacade db = DatabaseFacade.getInstance(CONTEXT);
        db.open();
        ContentValues client = new ContentValues();
        client.put("AUTONUM", 9);
        client.put("DESFASADO", "F");
        client.put("NOMBRE", "Cafetería Nova");
        db.getDatabase().insertOrThrow("CLIENTES", null, client);
        db.insertNotes(Calendar.getInstance(), "CLIENTES", Calendar.getInstance(), "G", "9", "0");
        ContentValues incident = new ContentValues();
        incident.put("CLIENTE", 9);
        incident.put("CANAL", 1);
        incident.put("AUTONUM", 7);
        incident.put("TIPO", "V");
        incident.put("FECHA", Calendar.getInstance().getTimeInMillis());
        incident.put("DETALLE", "Cliente pide visita el lunes");
        db.getDatabase().insertOrThrow("INCIDENCIAS", null, incident);
        db.insertNotes(Calendar.getInstance(), "INCIDENCIAS", Calendar.getInstance(), "G", "9", "1", "7");
        ContentValues expense = new ContentValues();
        expense.put("EJERCICIO", 2026);
        expense.put("CANAL", 1);
        expense.put("AUTONUM", 2);
        expense.put("FECHA", Calendar.getInstance().getTimeInMillis());
        expense.put("IMPORTE", 12.5);
        db.getDatabase().insertOrThrow("GASTOS", null, expense);
        db.insertNotes(Calendar.getInstance(), "CAJA_GASTOS", Calendar.getInstance(), "G", "2026", "1", "2");
        ContentValues order = new ContentValues();
        order.put("EJERCICIO", 2026);
        order.put("CANAL", 1);
        order.put("TIPO", "P");
        order.put("NUMERO", 41);
        order.put("CLIENTE", 2);
        order.put("FINALIZADO", 1);
        db.getDatabase().insertOrThrow("DOCUMENTOS", null, order);
        db.insertNotes(Calendar.getInstance(), "DOCUMENTOS", Calendar.getInstance(), "G", "2026", "1", "P", "41");
        db.close();

        SyncManager.requestManualSync(CONTEXT);
        runRequestedSync(AccountManager.get(CONTEXT).getAccountsByType(CONTEXT.getString(R.string.ACCOUNT_TYPE))[0]);

        assertEquals(0, count("MOVIMIENTOS"));
        assertEquals(1, count("CLIENTES WHERE AUTONUM=9 AND CLIENTE_QUERYLINK=104"));
        assertEquals(1, count("GASTOS WHERE AUTONUM=2 AND ESTADO=1"));
        assertEquals(1, count("DOCUMENTOS WHERE NUMERO=41 AND DESCARGADO=1 AND ESTADO=2 AND SERVER_EJERCICIO=2026 AND SERVER_NUMERO=41"));
        assertTrue(download(R.string.RUTA_QLINK_RESTABLECER_INCIDENCIAS_CLIENTE, "CLIENTE", 104).contains("Cliente pide visita el lunes"));
        assertEquals(1004, AppSettings.getInstance(CONTEXT).getServerMovementNumber());
    }

    @Test
    public void lockedSyncSendsNothing() {
        server = ServRestablecerDatosTest.startAndLogIn();
        SyncFunctions.lockSync("ActPasarelaPago");
        assertEquals(306, SyncFunctions.getInstance().synchronize(CONTEXT));
        SyncFunctions.unlockSync();
        assertEquals(1, server.received().size());
    }

    /** While a restore holds the lock, the charges list coming to the front leaves it, so a sync asked for then waits. */
    @Test
    public void aScreenResumedDuringARestoreLeavesItsLock() throws Exception {
        server = ServRestablecerDatosTest.startAndLogIn();
        android.content.Intent intent = new android.content.Intent(CONTEXT, ServRestablecerDatos.class).setAction("es.brasalor.mobile.service.action.restablecer");
        ServRestablecerDatos service = org.robolectric.Robolectric.buildIntentService(ServRestablecerDatos.class, intent).create().get();
        Thread restore = new Thread(() -> service.onHandleIntent(intent));
        restore.start();
        while (!SyncFunctions.isSyncLocked()) Thread.sleep(1);
        synchronized (server) { // the stand-in answers the restore no more until this ends
            org.robolectric.Robolectric.buildActivity(es.brasalor.mobile.features.charges.ui.ActCobros.class).setup();
            assertEquals(306, SyncFunctions.getInstance().synchronize(CONTEXT));
        }
        restore.join();
        assertTrue(AppSettings.getInstance(CONTEXT).isRestored());
        assertTrue(!SyncFunctions.isSyncLocked());
    }
}
