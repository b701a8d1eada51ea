/*
 * Logs in against a StubServer on the port from the app's configured server URL, then opens the
 * work-order list from the main screen's menu. It waits until the list has rows and asserts
 * exactly one, the order restored at login.
 */
package es.brasalor.mobile.features.work.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** The work-order list, opened from the main screen's menu, shows the order restored for the login's worker (employee 7). */
@RunWith(RobolectricTestRunner.class)
public class ActOrdenesTest {
    /**
     * Started inside the test and stopped in stop(), so each test gets its own server.
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void restoredOrderIsListed() throws Exception {
        // The port is taken from RUTA_SERVIDOR so the app's requests reach this stub server.
        server = StubServer.start(Uri.parse(getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        shadowOf(main).clickMenuItem(R.id.menu_main_orden_trabajo);
        RecyclerView orders = ActCobroTest.open(shadowOf(main).getNextStartedActivity()).findViewById(R.id.lstOrdenes);
        // Rows appear after setup. The loop sleeps 100 ms and idles the looper up to 50 times
        // (about 5 s). If nothing arrives, the assertion fails with a count of 0.
        for (int i = 0; i < 50 && orders.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, orders.getAdapter().getItemCount());
    }
}
