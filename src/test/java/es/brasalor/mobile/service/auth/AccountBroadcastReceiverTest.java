/*
 * Checks the app's handling of a removed account: the account is removed from the AccountManager,
 * then the receiver gets the ACCOUNT_REMOVED broadcast. The test polls the requests that the
 * StubServer returned by ActIncidenciasTest.restore recorded, until it sees an /enviar_log upload
 * and a /logout. Teardown stops that server and calls ActIncidenciasTest.forgetInstall.
 */
package es.brasalor.mobile.service.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** The account removed in the system settings: the log goes to the login server, then the session is closed there. */
@RunWith(RobolectricTestRunner.class)
public class AccountBroadcastReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void removedAccountUploadsTheLogAndLogsOut() throws Exception {
        server = ActIncidenciasTest.restore();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        AccountManager manager = AccountManager.get(context);
        // The index [0] needs the restored setup to have left at least one account of the app's
        // type; with none, this throws ArrayIndexOutOfBoundsException.
        manager.removeAccountExplicitly(manager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE))[0]);
        new AccountBroadcastReceiver().onReceive(context, new Intent("android.accounts.action.ACCOUNT_REMOVED"));

        Map<String, String> log = null;
        boolean loggedOut = false;
        // The receiver's work is not awaited, so polling runs up to 200 rounds of 50 ms, about 10
        // seconds, and stops as soon as a logout is seen.
        for (int i = 0; i < 200 && !loggedOut; i++) {
            Thread.sleep(50);
            for (Map<String, String> request : server.received()) {
                // Each round rescans the whole received list, so log ends up holding the last
                // /enviar_log request found.
                log = request.get("_path").endsWith("/enviar_log") ? request : log;
                // A /logout only counts once some log request has been found, in this scan or an
                // earlier one.
                loggedOut |= request.get("_path").endsWith("/logout") && log != null;
            }
        }
        assertTrue(loggedOut);
        assertEquals("ana.log", log.get("nombre_archivo"));
        assertTrue(log.get("archivo_0").startsWith("ana.log ("));
        // A stored error-log date shows the app recorded the upload, not just sent it.
        assertNotNull(AppSettings.getInstance(context).getErrorLogDate());
    }
}
