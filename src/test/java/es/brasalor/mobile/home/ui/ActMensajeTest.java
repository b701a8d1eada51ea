/*
 * Checks ActMensaje as it opens from a push notification. Before each test, a StubServer starts
 * and StartApp.follow logs in. open hands a RemoteMessage to MessagingService.onMessageReceived,
 * fires the content intent of the notification posted under id 1003, and opens the activity that
 * intent started. The tests cover these cases: content then the numbered pieces joined by spaces;
 * an "intent" entry naming an activity to start; an "http" entry opening the browser; and a
 * message with no title or action, which hides both.
 */
package es.brasalor.mobile.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.service.messaging.MessagingService;
import stubs.server.StubServer;

/** A message pushed to the logged-in user, opened from its notification: text joined from its pieces, and its action. */
@RunWith(RobolectricTestRunner.class)
public class ActMensajeTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        StartApp.follow("BRA/ana/vidal2026");
    }

    @After
    public void stopServer() throws Exception {
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** The push arrives, as the system hands it to the messaging service; the user taps its notification. */
    private ActMensaje open(RemoteMessage.Builder push) throws Exception {
        // The service is built by Robolectric and given the message directly, the way the system
        // would deliver it.
        Robolectric.setupService(MessagingService.class).onMessageReceived(push.build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notification's content intent stands in for the user's tap.
        shadowOf(manager).getNotification(1003).contentIntent.send();
        return (ActMensaje) ActCobroTest.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void messageShowsItsTextAndOpensTheScreenItNames() throws Exception {
        ActMensaje screen = open(new RemoteMessage.Builder("server@fcm").addData("title", "Aviso").addData("content", "Nueva tarifa")
                .addData("content1", "desde el lunes").addData("intent", ActMensaje.class.getName()));

        assertEquals("Aviso", ((TextView) screen.findViewById(R.id.tvMensajeTitle)).getText().toString());
        // "content" and "content1" are joined with one space.
        assertEquals("Nueva tarifa desde el lunes", ((TextView) screen.findViewById(R.id.tvMensajeContent)).getText().toString());
        screen.findViewById(R.id.btnMensajeAction).performClick();
        assertEquals(ActMensaje.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After the action button starts the named screen, the message screen finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void messageSentOnlyInNumberedPiecesShowsThem() throws Exception {
        // With no "content" entry, the numbered pieces alone make the text, again joined by a
        // space.
        ActMensaje screen = open(new RemoteMessage.Builder("server@fcm").addData("content1", "Reparto").addData("content2", "sin cambios"));

        assertEquals("Reparto sin cambios", ((TextView) screen.findViewById(R.id.tvMensajeContent)).getText().toString());
    }

    @Test
    public void linkOpensTheBrowserAndPlainTextHasNoButton() throws Exception {
        ActMensaje linked = open(new RemoteMessage.Builder("server@fcm").addData("content", "Catálogo").addData("http", "https://example.com/catalogo"));
        linked.findViewById(R.id.btnMensajeAction).performClick();
        Intent browser = shadowOf(linked).getNextStartedActivity();
        // An "http" entry makes the action button start an ACTION_VIEW intent whose data is that
        // address.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/catalogo", browser.getDataString());

        // The second push reuses notification 1003, so opening it shows the new message.
        ActMensaje plain = open(new RemoteMessage.Builder("server@fcm").addData("content", "Solo texto"));
        // With no action entry the button is GONE; with no title, the title is INVISIBLE, keeping
        // its space.
        assertEquals(View.GONE, plain.findViewById(R.id.btnMensajeAction).getVisibility());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.tvMensajeTitle).getVisibility());
    }
}
