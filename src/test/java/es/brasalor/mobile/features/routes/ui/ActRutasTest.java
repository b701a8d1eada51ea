/*
 * Checks the route screen against a freshly started stub server. It logs in, opens routes from the
 * main screen's button and marks the first client as visited without a purchase through its row
 * menu. The result is then checked in the database, in the queued movements and in the row's
 * last-visit date. A private helper picks a menu entry by its text and taps it with the row-tap
 * helper of the document summary tests.
 */
package es.brasalor.mobile.features.routes.ui;

import static es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.dialog;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import app.util.DateUtils;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** Today's route from the main screen's tile: of the restored route, the client due every three days is listed on any day. */
@RunWith(RobolectricTestRunner.class)
public class ActRutasTest {
    /**
     * Started by the test on the port of the app's server URL and stopped in the teardown.
     */
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /**
     * Taps each entry of the open dialog's list whose text equals the option. Nothing is tapped if
     * no entry matches, and duplicate entries are each tapped.
     */
    private static void choose(String option) {
        ListView options = dialog().getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).equals(option)) {
                es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(options, i);
            }
        }
    }

    @Test
    public void visitWithoutPurchaseIsNotedQueuedAndShown() throws Exception {
        server = StubServer.start(android.net.Uri.parse(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainRutas).performClick();
        Activity routes = open(shadowOf(main).getNextStartedActivity());
        RecyclerView list = routes.findViewById(R.id.lstRutas);
        // Bar O Porto is visited on Mondays only.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 2 : 1, list.getAdapter().getItemCount());
        // The first row opens a menu dialog titled with that client's name.
        clickRow(routes, R.id.lstRutas, 0);
        assertEquals("Hotel Miramar", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Choosing the option opens a confirmation, and its positive button writes the incidence.
        choose(routes.getString(R.string.popup_rutas_marcar_sincompra));
        settle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(1, count("INCIDENCIAS WHERE CLIENTE=2 AND TIPO='V' AND DETALLE='Autogenerado desde ruta RV1'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='INCIDENCIAS'"));
        clickRow(routes, R.id.lstRutas, 0);
        // After the visit, the first row's last-visit date is today's, formatted with the same
        // flags the check uses.
        assertEquals(DateUtils.formatNumericDate(Calendar.getInstance(), false, true, true),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvRutaFechaUltVisita)).getText().toString());
        choose(routes.getString(R.string.popup_rutas_ver_cliente));
        // Viewing the client starts a screen that carries client 2 in its CLIENTE extra.
        assertEquals(2, shadowOf(routes).getNextStartedActivity().getIntExtra("CLIENTE", 0));
    }
}
