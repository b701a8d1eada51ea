/*
 * Opens the detail screen of a past service. One test reaches it as the user does:
 * ActOrdenTest.openOrder, the order's history tab and its first row. It then checks the texts
 * loaded into the screen. The other test starts the screen with an id that was not restored and
 * expects it to close itself. Both rely on ActOrdenTest's shared static server.
 */
package es.brasalor.mobile.features.work.ui;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.android.material.tabs.TabLayout;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;

/** A past service of the client, restored from the stand-in server, in detail, as the order's history opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActServicioHistoricoTest {
    /**
     * Stops the static server that openOrder or restoreOrder started, then resets the install for
     * the next test.
     */
    @After
    public void stop() throws Exception {
        ActCobroTest.closeOpened();
        ActOrdenTest.server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** From the start (ActOrdenTest.openOrder): Hotel Miramar's work order, its history tab, the restored past service's row opens it in detail. */
    @Test
    public void historyRowOfTheOrderOpensItsService() throws Exception {
        ActOrden order = ActOrdenTest.openOrder();
        ((TabLayout) order.findViewById(R.id.tabsOrdenDetalles)).getTabAt(2).select();
        ActIncidenciasTest.settle();
        View pager = order.findViewById(R.id.vpTrabajoOrdenTabs);
        // The pager is given an exact 1080x1920 size and laid out. Until it has a size, the
        // history RecyclerView lays out no rows, so clickRow would find nothing to click.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1920);
        ActIncidenciasTest.settle();
        ActCobroTest.clickRow(order, R.id.lstOrdenHistoricoServicios, 0);
        ActServicioHistorico activity = (ActServicioHistorico) ActCobroTest.open(shadowOf(order).getNextStartedActivity());
        TextView done = activity.findViewById(R.id.tvHistoricoTrabajoRealizado);
        // The detail texts fill in after setup. This waits until the work-done text is non-empty,
        // for at most 50 settle passes.
        for (int i = 0; i < 50 && done.getText().length() == 0; i++) ActIncidenciasTest.settle();
        assertFalse(activity.isFinishing());
        assertEquals("Revisión anual", ((TextView) activity.findViewById(R.id.tvHistoricoTrabajoRealizar)).getText().toString());
        assertEquals("Cambio de junta", done.getText().toString());
        assertEquals("Hotel Miramar", ((TextView) activity.findViewById(R.id.tvHistoricoClienteNombre)).getText().toString());
    }

    @Test
    public void anUnknownServiceClosesTheScreen() throws Exception {
        ActOrdenTest.restoreOrder();
        ActServicioHistorico activity = Robolectric.buildActivity(ActServicioHistorico.class, new Intent(getApplication(), ActServicioHistorico.class)
                .putExtra("key_cliente", 1).putExtra("historico_autonum", 999)).setup().get();
        // Finishing is waited for the same way, for at most 50 passes. If the screen never
        // finishes, the assertion fails.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) ActIncidenciasTest.settle();
        assertTrue(activity.isFinishing());
    }
}
