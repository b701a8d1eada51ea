package es.brasalor.mobile.service.sync;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.provider.SyncAdapter;
import stubs.server.StubServer;

import static es.brasalor.mobile.service.sync.ServRestablecerDatosTest.CONTEXT;
import static es.brasalor.mobile.service.sync.ServRestablecerDatosTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A sync from the sync adapter: the outbox is sent to the stand-in and the server's changes come back. */
@RunWith(RobolectricTestRunner.class)
public class SyncFunctionsTest {
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void queuedIncidentIsSentAndServedBackAndServerChangesAreApplied() {
        server = ServRestablecerDatosTest.startAndLogIn();
        DatabaseFacade db = DatabaseFacade.getInstance(CONTEXT);
        db.open();
        ContentValues client = new ContentValues();
        client.put("AUTONUM", 101);
        db.getDatabase().insertOrThrow("CLIENTES", null, client);
        ContentValues incident = new ContentValues();
        incident.put("CLIENTE", 101);
        incident.put("CANAL", 1);
        incident.put("AUTONUM", 7);
        incident.put("TIPO", "V");
        incident.put("FECHA", Calendar.getInstance().getTimeInMillis());
        incident.put("DETALLE", "Cliente pide visita el lunes");
        db.getDatabase().insertOrThrow("INCIDENCIAS", null, incident);
        db.insertNotes(Calendar.getInstance(), "INCIDENCIAS", Calendar.getInstance(), "G", "101", "1", "7");
        db.close();

        Bundle extras = new Bundle();
        extras.putBoolean("sincronizacion_manual", true);
        new SyncAdapter(CONTEXT, true).onPerformSync(AccountManager.get(CONTEXT).getAccountsByType(CONTEXT.getString(R.string.ACCOUNT_TYPE))[0],
                extras, "es.brasalor.mobile.service.sync.provider", null, new SyncResult());

        Map<String, String> sent = null;
        for (Map<String, String> request : server.received()) {
            if (request.get("_path").endsWith("/ENVIAR_MOVIMIENTO")) {
                sent = request;
            }
        }
        assertEquals("INCIDENCIAS", sent.get("TABLA"));
        assertTrue(sent.get("DATOS").contains("Cliente pide visita el lunes"));
        assertEquals(0, count("MOVIMIENTOS"));

        List<RequestParam> params = ServerConnector.buildRequestParams(CONTEXT);
        params.add(new RequestParam("CLIENTE", 101));
        JsonObject reply = new HttpConnection().sendRequestWithParams(ServerConnector.buildOldServiceUrl(CONTEXT,
                CONTEXT.getString(R.string.RUTA_QLINK_RESTABLECER_INCIDENCIAS_CLIENTE)), "POST", params, 10000, 10000, CONTEXT);
        assertTrue(reply.toString().contains("Cliente pide visita el lunes"));

        assertEquals(1001, AppSettings.getInstance(CONTEXT).getServerMovementNumber());
        assertEquals(1, count("ALMACENES WHERE CODIGO=2"));
    }

    @Test
    public void lockedSyncSendsNothing() {
        server = ServRestablecerDatosTest.startAndLogIn();
        SyncFunctions.lockSync("ActPasarelaPago");
        assertEquals(306, SyncFunctions.getInstance().synchronize(CONTEXT));
        SyncFunctions.unlockSync();
        assertEquals(1, server.received().size());
    }
}
