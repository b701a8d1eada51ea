/*
 * Robolectric tests of ServerConnector.connect against a local stub server. Before each test a
 * login through AuthFunctions yields an install number and a token, which are stored on an account
 * of the app's account type. After each test the server is stopped unless a test has already
 * stopped it. The tests check the result codes for success, a rejected token and an unreachable
 * server, and the settings a successful connect stores.
 */
package app.connection;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppSettings;
import auth.AuthFunctions;
import es.brasalor.mobile.R;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Account account;

    @Before
    public void logIn() {
        // The stub server takes the port of the app's server address resource, so the connector's
        // requests reach it.
        server = StubServer.start(Uri.parse(context.getString(R.string.RUTA_SERVIDOR)).getPort());
        Bundle login = AuthFunctions.login(context, "BRA", "ana", "vidal2026", 0, null);
        account = new Account("Ana Vidal", context.getString(R.string.ACCOUNT_TYPE));
        Bundle data = new Bundle();
        // The install number from the login is stored as a string under USER_NUMI.
        data.putString("USER_NUMI", Integer.toString(login.getInt("cuenta_numinstalacion")));
        AccountManager.get(context).addAccountExplicitly(account, "vidal2026", data);
        // The token is cached under the Full access token type.
        AccountManager.get(context).setAuthToken(account, "Full access", login.getString("cuenta_token"));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void connectStoresTheDataServerAndPermissions() {
        // A successful connect returns 1001 and leaves the server's address, port, a version code
        // and permissions in the settings.
        assertEquals(1001, new ServerConnector(context, 0).connect());
        AppSettings settings = AppSettings.getInstance(context);
        assertEquals("127.0.0.1", settings.getLastValidIp());
        assertEquals(server.getPort(), settings.getServerPort());
        assertEquals(2161, settings.getQlinkVersionCode());
        assertTrue(settings.isPermCreateSalesOrder());
    }

    @Test
    public void rejectedTokenIsDroppedAndTheNextConnectLogsInAgain() {
        // A token the stub server rejects: the first connect returns 2001, and the next one
        // succeeds with 1001.
        AccountManager.get(context).setAuthToken(account, "Full access", "caducado");
        assertEquals(2001, new ServerConnector(context, 0).connect());
        assertEquals(1001, new ServerConnector(context, 0).connect());
    }

    @Test
    public void serverDownGivesNoConnection() {
        server.stop();
        // Cleared so that the @After method doesn't stop the server a second time.
        server = null;
        // 1002 is the result when the server can't be reached.
        assertEquals(1002, new ServerConnector(context, 0).connect());
    }
}
