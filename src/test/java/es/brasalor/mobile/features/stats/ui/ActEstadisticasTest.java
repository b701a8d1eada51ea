package es.brasalor.mobile.features.stats.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.context;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.sales.stats.SalesStatisticsFragment;

import java.util.GregorianCalendar;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** The sales statistics of the restored documents over the days the screen was left filtered on, their daily summary with its ticket, and the report. */
@RunWith(RobolectricTestRunner.class)
public class ActEstadisticasTest {
    private StubServer server;

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void restoredSalesOfTheRangeAreListedAndTotalled() throws Exception {
        server = ActIncidenciasTest.restore();
        Bundle state = new Bundle();
        state.putString("frgActual", "estadisticas_ventas");
        state.putBoolean("visible", true);
        state.putLong("FILTRAR_FECHA_DESDE", new GregorianCalendar(2026, 10, 1).getTimeInMillis());
        state.putLong("FILTRAR_FECHA_HASTA", new GregorianCalendar(2026, 11, 31).getTimeInMillis());
        state.putChar("FILTRAR_TIPO", '*');
        ActivityController<ActEstadisticas> screen = Robolectric.buildActivity(ActEstadisticas.class, new Intent(context(), ActEstadisticas.class));
        ActEstadisticas activity = screen.setup(state).get();
        settle();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.lstEstVentas)).getAdapter().getItemCount());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvEstTotalNumVentas)).getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.opc_estadisticas_tipo_resumen));
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("EstadisticasVistaResumen"));
        String ticket = ((SalesStatisticsFragment) activity.getSupportFragmentManager().findFragmentByTag("estadisticas_ventas"))
                .generateReport("standard", "resumen");
        assertTrue(ticket, ticket.contains("01/11/2026 - 31/12/2026") && ticket.contains("Ana Vidal"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.opc_estadisticas_tipo_informe));
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("EstadisticasVistaInforme"));
        screen.pause().stop().destroy();
        settle();
    }
}
