package es.brasalor.mobile.features.stats.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.context;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.sales.stats.SalesStatisticsFragment;

import java.util.GregorianCalendar;

import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest;
import es.brasalor.mobile.features.docs.ui.BluetoothPrinterStandIn;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** The sales statistics of the restored documents over the days the screen was left filtered on, their daily summary with its ticket, and the report with its print. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrinterStandIn.class)
public class ActEstadisticasTest {
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void restoredSalesOfTheRangeAreListedAndTotalled() throws Exception {
        server = StubServer.start(android.net.Uri.parse(context().getString(R.string.RUTA_SERVIDOR)).getPort());
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        shadowOf(main).clickMenuItem(R.id.act_main_estadisticas);
        // the screen as the system brings it back, filtered on the days the user left it on
        Bundle state = new Bundle();
        state.putString("frgActual", "estadisticas_ventas");
        state.putBoolean("visible", true);
        state.putLong("FILTRAR_FECHA_DESDE", new GregorianCalendar(2026, 10, 1).getTimeInMillis());
        state.putLong("FILTRAR_FECHA_HASTA", new GregorianCalendar(2026, 11, 31).getTimeInMillis());
        state.putChar("FILTRAR_TIPO", '*');
        ActivityController<ActEstadisticas> screen = Robolectric.buildActivity(ActEstadisticas.class, shadowOf(main).getNextStartedActivity());
        ActEstadisticas activity = screen.setup(state).get();
        settle();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.lstEstVentas)).getAdapter().getItemCount());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvEstTotalNumVentas)).getText().toString());
        // 457,38 + 83,73 + 457,38 sold, none paid on the spot: all of it on credit
        assertEquals("Total vendido: 998,49", ((TextView) activity.findViewById(R.id.tvEstTotalVendido)).getText().toString());
        assertEquals("Total al contado: 0,00", ((TextView) activity.findViewById(R.id.tvEstTotalContado)).getText().toString());
        assertEquals("Total vendido a crédito: 998,49", ((TextView) activity.findViewById(R.id.tvEstTotalVendidoCredito)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.opc_estadisticas_tipo_resumen);
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("EstadisticasVistaResumen"));
        TableLayout cobros = activity.findViewById(R.id.tblCobros);
        // the paid documents' row shows no returns: a zero amount, not a raw format
        assertEquals("0,00 €", ((TextView) cobros.getChildAt(cobros.getChildCount() - 2).findViewById(R.id.tvCobReposicio)).getText().toString());
        String ticket = ((SalesStatisticsFragment) activity.getSupportFragmentManager().findFragmentByTag("estadisticas_ventas"))
                .generateReport("standard", "resumen");
        assertTrue(ticket, ticket.contains("01/11/2026 - 31/12/2026") && ticket.contains("Ana Vidal"));
        shadowOf(activity).clickMenuItem(R.id.opc_estadisticas_tipo_informe);
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("EstadisticasVistaInforme"));
        // printed as the user does: the print option, "Sí", the system's Bluetooth prompt allowed, the paired printer picked
        BluetoothPrinterStandIn.paired("00:11:22:33:44:55");
        shadowOf(activity).clickMenuItem(R.id.opc_estadisticas_imprimir);
        settle();
        ActCobroTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(es.brasalor.mobile.StartApp.allow(activity));
        settle();
        ActDocumentoResumenTest.tapRow(ActCobroTest.dialog().getListView(), 0);
        for (int i = 0; i < 60 && activity.getSupportFragmentManager().findFragmentByTag("dialog_imprimir_bluetooth_result") == null; i++) {
            settle();
        }
        String printed = BluetoothPrinterStandIn.received();
        // the restored delivery note's and invoice's lines, one row per article under its price list
        assertTrue(printed, printed.matches("(?s).*> TARIFA: General 1\\s+AGU15 +Agua mineral.* 6 .*CAF01 +Cafe en grano 1 kg +4 .*MOL02 +Molinillo de cafe +2 .*"));
        screen.pause().stop().destroy();
        settle();
    }
}
