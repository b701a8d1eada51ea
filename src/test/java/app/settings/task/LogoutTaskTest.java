/*
 * Opens the user settings page, taps its session option and confirms the dialog, then waits for
 * the login screen that the logout starts. Both tests run against the stub server from
 * ActIncidenciasTest.restore() and check that it received the logout request. The first test also
 * checks that no account of the app's type and no CLIENTES rows remain. The second test removes
 * the account before the confirmation. After each test the server stops and the install state is
 * forgotten.
 */
package app.settings.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.home.ui.ActLogin;
import es.brasalor.mobile.settings.ui.ActConfiguracion;
import stubs.server.StubServer;

/** Log out from the user settings: the login server closes the session, the account and data go, the login shows. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void logoutFromSettingsClosesTheSessionAndShowsTheLogin() throws Exception {
        server = ActIncidenciasTest.restore();
        assertEquals(ActLogin.class.getName(), logoutFromSettings(false).getComponent().getClassName());
        assertTrue(server.received().stream().anyMatch(request -> "/central/logout".equals(request.get("_path"))));
        // No account of the app's type remains in AccountManager after the logout.
        assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.ACCOUNT_TYPE)).length);
        // The local CLIENTES table is emptied along with the account.
        assertEquals(0, ActIncidenciasTest.count("CLIENTES"));
    }

    /** The account removed in the system settings while the logout question is open: the yes still closes the session and shows the login (find 16). */
    @Test
    public void logoutWithTheAccountRemovedMeanwhileStillShowsTheLogin() throws Exception {
        server = ActIncidenciasTest.restore();
        assertEquals(ActLogin.class.getName(), logoutFromSettings(true).getComponent().getClassName());
        assertTrue(server.received().stream().anyMatch(request -> "/central/logout".equals(request.get("_path"))));
    }

    /** The user settings' session option and its dialog's yes (the account removed before it, if asked); the screen that the logout starts. */
    private Intent logoutFromSettings(boolean accountRemoved) throws Exception {
        // Registers Picasso's content provider, which supplies the context Picasso.get() needs,
        // before the settings screen is built.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // The extra picks which settings page the activity opens.
        Intent intent = new Intent(context, ActConfiguracion.class).putExtra("conf_fragment", "pref_header_usuario");
        ActConfiguracion activity = Robolectric.buildActivity(ActConfiguracion.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The page is the fragment hosted in R.id.settings. Clicking its preference through
        // onPreferenceTreeClick opens the logout question.
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        page.onPreferenceTreeClick(page.findPreference(activity.getString(R.string.OPCION_USUARIO_SESION)));
        AccountManager manager = AccountManager.get(context);
        // The account is removed here, after the question is open and before the yes, which is the
        // order the second test needs.
        if (accountRemoved) manager.removeAccountExplicitly(manager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE))[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent login = null;
        // Each round sleeps 50 ms of real time and advances the main looper by 500 ms so delayed
        // posts run, for up to 100 rounds. The method returns null if no screen was started.
        for (int i = 0; i < 100 && login == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            login = shadowOf(activity).getNextStartedActivity();
        }
        return login;
    }
}
