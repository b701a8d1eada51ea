/*
 * Tests the login screen opened to add an account, against a StubServer listening on the port of
 * the app's R.string.RUTA_SERVIDOR address. A right login creates one account of the app's type,
 * with user data and an auth token, and starts ActDatosRestablecer. A wrong password, or a port
 * with no server, shows its own toast and creates no account.
 */
package es.brasalor.mobile.home.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import es.brasalor.mobile.R;
import es.brasalor.mobile.settings.ui.ActDatosRestablecer;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActLoginTest {
    private StubServer server;

    @After
    public void stopServer() {
        // The server is null when a test never started one, as serverDownIsReported does.
        if (server != null) {
            server.stop();
        }
    }

    private ActLogin login(String company, String user, String password) throws InterruptedException {
        // The account type and IS_ADDING_ACCOUNT extras open the screen in account-adding mode,
        // the way the account manager would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActLogin.class).putExtra("IS_ADDING_ACCOUNT", true)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, RuntimeEnvironment.getApplication().getString(R.string.ACCOUNT_TYPE));
        ActLogin screen = Robolectric.buildActivity(ActLogin.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.etCodEmpresa)).setText(company);
        ((EditText) screen.findViewById(R.id.etCodUsuario)).setText(user);
        ((EditText) screen.findViewById(R.id.etPassUsuario)).setText(password);
        screen.findViewById(R.id.btnIniciarSesion).performClick();
        // The wait ends at the first toast or after 200 rounds of 50 ms, about 10 seconds, running
        // the main looper in each round.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private Account[] accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(RuntimeEnvironment.getApplication().getString(R.string.ACCOUNT_TYPE));
    }

    private void startServer() {
        // The stub takes the port of the configured server address, so the app's requests reach
        // it.
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
    }

    @Test
    public void loginCreatesTheAccountAndOpensTheFirstRestore() throws Exception {
        startServer();
        ActLogin screen = login("BRA", "ana", "vidal2026");
        Account[] accounts = accounts();
        assertEquals(1, accounts.length);
        assertEquals("Ana Vidal", accounts[0].name);
        assertEquals("ana", AccountManager.get(screen).getUserData(accounts[0], "USER_CODI"));
        // The token is stored under the "Full access" type.
        assertNotNull(AccountManager.get(screen).peekAuthToken(accounts[0], "Full access"));
        assertEquals(ActDatosRestablecer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        startServer();
        login("BRA", "ana", "otra");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_login_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts().length);
    }

    @Test
    public void serverDownIsReported() throws Exception {
        // No server is started, so nothing listens on the port and the login reports it has no
        // connection.
        login("BRA", "ana", "vidal2026");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_login_sin_conexion), ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts().length);
    }
}
