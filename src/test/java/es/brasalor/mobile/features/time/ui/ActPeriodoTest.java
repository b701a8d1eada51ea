package es.brasalor.mobile.features.time.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.location.LocationTrackerManager;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.service.sync.SyncFunctions;
import stubs.server.StubServer;

/** The time clock: a period opened, paused, resumed and closed from its screen, listed and sent by the sync; in routes mode location is tracked while it runs. */
@RunWith(RobolectricTestRunner.class)
public class ActPeriodoTest {

    @org.junit.After
    public void forgetInstall() throws ReflectiveOperationException {
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void periodClockedInAndOutKeepsItsMovements() throws Exception {
        StubServer server = ActIncidenciasTest.restore();
        try {
            androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(ActIncidenciasTest.context());
            shadowOf((android.app.Application) ActIncidenciasTest.context()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            AppSettings settings = AppSettings.getInstance(ActIncidenciasTest.context());
            settings.setRoutesMode(true);
            settings.setAutoLocation(true);
            ActPeriodo activity = Robolectric.buildActivity(ActPeriodo.class).setup().get();
            assertFalse(LocationTrackerManager.isTrackingRunning(activity));
            activity.findViewById(R.id.btnPeriodoIniciar).performClick();
            assertTrue(LocationTrackerManager.isTrackingRunning(activity));
            int number = settings.getPeriodNumber();
            assertEquals(1, count("PERIODOS WHERE ESTADO=1 AND NUMERO=" + number));
            activity.findViewById(R.id.btnPeriodoPausar).performClick();
            activity.findViewById(R.id.btnPeriodoReanudar).performClick();
            activity.findViewById(R.id.btnPeriodoDetener).performClick();
            assertEquals(0, settings.getPeriodNumber());
            assertFalse(LocationTrackerManager.isTrackingRunning(activity));
            assertEquals(1, count("PERIODOS WHERE ESTADO IS NULL AND FECHA_FIN IS NOT NULL AND NUMERO=" + number));
            assertEquals(4, count("PERIODOS_MOVIMIENTOS WHERE NUMERO=" + number));
            assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.btnPeriodoIniciar).getVisibility());

            activity.onOptionsItemSelected(new RoboMenuItem(R.id.opc_periodo_movimientos));
            Intent next = shadowOf(activity).getNextStartedActivity();
            ActPeriodoMovimientos movements = Robolectric.buildActivity(ActPeriodoMovimientos.class, next).setup().get();
            ActIncidenciasTest.settle();
            // movements of one second pair up in any order: the list holds the period's header and its spans
            assertTrue(((RecyclerView) movements.findViewById(R.id.lstPeriodoMov)).getAdapter().getItemCount() >= 3);
            assertEquals(android.view.View.GONE, movements.findViewById(R.id.tvPeriodoMovSinElementos).getVisibility());

            assertTrue(count("MOVIMIENTOS WHERE TABLA='PERIODOS' AND REFERENCIA3='" + number + "'") > 0);
            SyncFunctions.getInstance().synchronize(activity);
            String sent = null;
            for (Map<String, String> request : server.received()) {
                if ("PERIODOS".equals(request.get("TABLA"))) sent = request.get("DATOS");
            }
            assertTrue(sent, sent.contains("\"DETALLES\"") && sent.contains("\"NUMERO\":" + number));
            assertEquals(0, count("MOVIMIENTOS WHERE TABLA='PERIODOS'"));
        } finally {
            server.stop();
        }
    }
}
