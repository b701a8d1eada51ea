/*
 * Follows a service created without a work order from start to end. The user logs in and opens the
 * work-orders list. From its menu they create a free service, picking the client through the
 * clients list's result. The service then gets a material. Sending it opens the line screen, whose
 * work text must be filled. The report is generated and signed, and its PDF is written. Last, the
 * main screen's sync uploads the service and its signed report. The database is checked at each
 * step, and so are the rows the server received.
 */
package es.brasalor.mobile.features.work.ui;

import static es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static es.brasalor.mobile.features.work.ui.ActOrdenTest.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.service.sync.SyncFunctionsTest;
import stubs.server.StubServer;

/** A service without an order, from the work-orders list's menu: its client picked from the clients list, checked from its menu, its report signed, uploaded by the sync. */
@RunWith(RobolectricTestRunner.class)
public class ActServicioLibreTest {
    /**
     * Started inside the test and stopped in stopServer together with the activities opened
     * through ActCobroTest.
     */
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /**
     * Allows up to 240 s for the whole flow. PdfDocumentStandIn replaces PdfDocument's behaviour
     * so the PDF can be written under Robolectric.
     */
    @Test(timeout = 240000)
    @org.robolectric.annotation.Config(shadows = es.brasalor.mobile.features.docs.ui.PdfDocumentStandIn.class)
    public void serviceWithoutAnOrderIsCreatedSignedAndSent() throws Exception {
        // From a fresh install as the user goes (login, first restore, main screen), the main menu's work orders.
        server = StubServer.start(Uri.parse(getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        // WorkManager is set up with a SynchronousExecutor, so enqueued work runs on the calling
        // thread and has finished before the next step.
        WorkManagerTestInitHelper.initializeTestWorkManager(getApplication(), new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(main).clickMenuItem(R.id.menu_main_orden_trabajo);
        ActOrdenes orders = (ActOrdenes) open(shadowOf(main).getNextStartedActivity());
        shadowOf(orders).clickMenuItem(R.id.opc_ordenes_servicio_nuevo);
        ActServicioLibre screen = (ActServicioLibre) open(shadowOf(orders).getNextStartedActivity());
        screen.findViewById(R.id.btnServSinOrdenClienteSeleccionar).performClick();
        // The client button starts the clients list. The test opens it from the recorded Intent
        // and feeds its result back with receiveResult.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Activity clients = open(pick);
        // Row 1 is the client whose name the following assertions expect.
        clickRow(clients, R.id.lstClientes, 1);
        shadowOf(screen).receiveResult(pick, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
        settle();
        screen.findViewById(R.id.btnOrdenNuevaCrear).performClick();
        settle();
        // MAX(AUTONUM) picks the newest service, which is the one the create button just inserted.
        int service = number("SELECT MAX(AUTONUM) FROM SERVICIOS");
        assertEquals("Hotel Miramar", ((TextView) screen.findViewById(R.id.tvServSinOrdenClienteNombre)).getText().toString());
        // ID_ORDEN IS NULL together with employee 7 proves the service was stored without an
        // order, for the logged-in worker.
        assertEquals(1, number("SELECT COUNT(*) FROM SERVICIOS WHERE ID_ORDEN IS NULL AND EMPLEADO=7 AND AUTONUM=" + service));
        // Create has already started the service screen, so it is opened from the next started
        // Intent.
        ActServicio visit = (ActServicio) open(shadowOf(screen).getNextStartedActivity());

        ActServicioTest.addMaterial(visit);

        // Sending checks the service's line first and opens it with what it lacks: on a phone its team is chosen from the employee label (the tablet's button is not in the layout).
        ActServicioTest.pickOption(visit, R.id.opc_servicio_menu, R.id.menu_servicio_enviar);
        ActServicioTrabajo line = (ActServicioTrabajo) open(shadowOf(visit).getNextStartedActivity());
        // Null proves the employee button is absent from this layout, so the label is the only way
        // to reach the employee choice.
        assertNull(line.findViewById(R.id.btnServEmpleadoElegir));
        line.findViewById(R.id.tvServEmpleadoLabel).performClick();
        settle();
        // Only checks that the employee dialog opens. No employee is picked before the line is
        // saved.
        assertNotNull(line.getSupportFragmentManager().findFragmentByTag("dialog_empleados_seleccionar"));
        ((TextView) line.findViewById(R.id.etServEmpleadoTrabajoRealizadoDetalle)).setText("Revisión de la caldera");
        shadowOf(line).clickMenuItem(R.id.opc_servicio_empleado_guardar);
        settle();
        // Saving the line finishes its screen, which returns the flow to the service.
        assertTrue(line.isFinishing());

        // The service's menu makes its report; the summary shows the service's own client, and the signature finishes the service.
        ActServicioTest.pickOption(visit, R.id.opc_servicio_menu, R.id.menu_servicio_generar_parte);
        // The service screen asks a yes/no question before it makes the report, and this takes the
        // yes.
        ActServicioTest.confirm(visit, "dialog_pregunta_error");
        ActServicioParte report = (ActServicioParte) open(shadowOf(visit).getNextStartedActivity());
        report.findViewById(R.id.bt_parte).performClick();
        ActServicioParteResumen summary = (ActServicioParteResumen) open(shadowOf(report).getNextStartedActivity());
        assertEquals("Hotel Miramar", ((TextView) summary.findViewById(R.id.tvParteClienteNombre)).getText().toString());
        summary.findViewById(R.id.tvFirmar).performClick();
        // sign draws a line on the pad, names a signer and returns the pad's result code.
        assertEquals(Activity.RESULT_OK, ActServicioParteTest.sign(shadowOf(summary).getNextStartedActivityForResult().intent));
        // FINALIZADO=1 shows that signing alone finished the service, still without an order.
        assertEquals(1, number("SELECT FINALIZADO FROM SERVICIOS WHERE ID_ORDEN IS NULL AND AUTONUM=" + service));
        // The summary's PDF action writes the report with that client.
        shadowOf(summary).clickMenuItem(R.id.opc_servicio_parte_pdf);
        ActServicioPartePDF maker = (ActServicioPartePDF) open(shadowOf(summary).getNextStartedActivity());
        // writtenPdf polls this supplier up to 60 times until the result Intent carries a
        // "FILEPATH". It then reads that file.
        ActServicioParteTest.writtenPdf(() -> shadowOf(maker).getResultIntent() == null ? null : shadowOf(maker).getResultIntent().getStringExtra("FILEPATH"));
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        // The client name is read from the laid-out report view, not from the PDF text.
        assertEquals("Hotel Miramar", ((TextView) maker.findViewById(R.id.lytPartePDF).findViewById(R.id.tvParteClienteNombre)).getText().toString());

        // The main screen's sync sends the service, without an order, and its signed report.
        SyncFunctionsTest.syncFromMain(main, server, "WOR_SERVICIOS");
        // The substring match depends on "ID_ORDEN":null being followed directly by "CLIENTE":102
        // in the uploaded JSON.
        assertTrue(server.received().stream().anyMatch(sent -> "WOR_SERVICIOS".equals(sent.get("TABLA"))
                && sent.get("DATOS").contains("\"ID_ORDEN\":null,\"CLIENTE\":102,") && sent.get("DATOS").contains("\"FINALIZADO\":1")));
        // A separate WOR_SERVICIO_PARTE upload carries the signer's name, so the report is sent as
        // well as the service.
        assertTrue(server.received().stream().anyMatch(sent -> "WOR_SERVICIO_PARTE".equals(sent.get("TABLA"))
                && sent.get("DATOS").contains("\"FIRMANTE\":\"Luis Pardo\"")));
        // ESTADO ends at 2 once the sync has sent the service.
        assertEquals(2, number("SELECT ESTADO FROM SERVICIOS WHERE ID_ORDEN IS NULL AND AUTONUM=" + service));
    }
}
