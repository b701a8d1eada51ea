/*
 * Runs CerrarSesionWorker directly through WorkManager's test builder, after AppSettings holds a
 * token and the close-on-connect flag. With the StubServer listening, a real login first obtains a
 * token; the worker must send it to /central/logout, clear the flag and empty the stored token.
 * With no server started, the worker's request gets no reply and it returns retry.
 */
package es.brasalor.mobile.service.auth;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.http.HttpConnection;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The deferred logout: the worker closes the session on the login server once there is a connection. */
@RunWith(RobolectricTestRunner.class)
public class CerrarSesionWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stopServer() {
        // noReplyIsRetriedLater never starts a server, so server can still be null here.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The flag is set on every call so the worker always has a pending logout; doWork runs on the
     * calling thread and returns its Result directly.
     */
    private ListenableWorker.Result runWorker(String token) {
        AppSettings settings = AppSettings.getInstance(context);
        settings.setUserToken(token);
        settings.setCloseSessionOnConnect(true);
        return TestWorkerBuilder.from(context, CerrarSesionWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    @Test
    public void pendingLogoutIsSentAndCleared() {
        // The port is taken from RUTA_SERVIDOR, so the app's own URLs reach this server.
        server = StubServer.start(Uri.parse(context.getString(R.string.RUTA_SERVIDOR)).getPort());
        ContentValues login = new ContentValues();
        login.put("cod_empresa", "BRA");
        login.put("cod_usuario", "ana");
        login.put("clave_usuario", "vidal2026");
        String token = new HttpConnection().sendRequest(context.getString(R.string.RUTA_SERVIDOR) + context.getString(R.string.RUTA_SERVER_LOGIN),
                "POST", login, 10000, 10000, context).get("token").getAsString();

        assertEquals(ListenableWorker.Result.success(), runWorker(token));
        assertEquals(token, server.received().get(1).get("token"));
        assertEquals("/central/logout", server.received().get(1).get("_path"));
        assertFalse(AppSettings.getInstance(context).isCloseSessionOnConnect());
        assertEquals("", AppSettings.getInstance(context).getUserToken());
    }

    @Test
    public void noReplyIsRetriedLater() {
        // No server is listening in this test, so the worker's connection fails.
        assertEquals(ListenableWorker.Result.retry(), runWorker("token"));
    }
}
