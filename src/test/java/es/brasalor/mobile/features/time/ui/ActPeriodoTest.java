/*
 * Runs one work period through its whole life against a stub server whose connection data is
 * rewritten to routes mode. Starting the period turns location tracking on, pausing and resuming
 * add movements, and stopping clears the current period number and turns tracking off. Movement
 * times are then rewritten in the database as offsets from the test's start, so the chronometer
 * and the spans list show fixed durations. The list is read by binding rows directly, and a sync
 * from the main screen must send the period with its details and empty the queue.
 */
package es.brasalor.mobile.features.time.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.location.LocationTrackerManager;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** The time clock: a period opened, paused, resumed and closed from its screen, listed and sent by the sync; in routes mode location is tracked while it runs. */
@RunWith(RobolectricTestRunner.class)
public class ActPeriodoTest {

    /**
     * Closes the screens opened through the charges helper, then forgets the install. The server
     * is stopped by the test's own finally block instead.
     */
    @org.junit.After
    public void forgetInstall() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void periodClockedInAndOutKeepsItsMovements() throws Exception {
        StubServer server = routesServer();
        try {
            // A test WorkManager is set up before the app starts, so any work scheduled while
            // logging in or tracking finds an instance.
            androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(ActIncidenciasTest.context());
            android.app.Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
            es.brasalor.mobile.service.location.LocationTrackingTest.switchTrackingOn(main);
            AppSettings settings = AppSettings.getInstance(ActIncidenciasTest.context());
            shadowOf(main).clickMenuItem(R.id.act_main_periodo);
            org.robolectric.android.controller.ActivityController<ActPeriodo> screen = Robolectric.buildActivity(ActPeriodo.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            ActPeriodo activity = screen.get();
            // Tracking is switched on in settings, yet it does not run until the period starts.
            assertFalse(LocationTrackerManager.isTrackingRunning(activity));
            activity.findViewById(R.id.btnPeriodoIniciar).performClick();
            assertTrue(LocationTrackerManager.isTrackingRunning(activity));
            // Read after the start. This number keys every query and update below.
            int number = settings.getPeriodNumber();
            assertEquals(1, count("PERIODOS WHERE ESTADO=1 AND NUMERO=" + number));
            activity.findViewById(R.id.btnPeriodoPausar).performClick();
            // worked from 60 to 15 minutes ago, paused 5 minutes, then ninety seconds worked before clocking out
            moveBack(number, 1, 60);
            moveBack(number, 2, 15);
            // Pausing and resuming the screen rereads the moved times: 60 − 15 = 45 minutes, shown
            // as 45:00.
            screen.pause().resume();
            assertEquals("45:00", ((android.widget.Chronometer) activity.findViewById(R.id.cnPeriodo)).getText().toString());
            activity.findViewById(R.id.btnPeriodoReanudar).performClick();
            // Resumed 10 minutes ago and stopped 8.5 ago, so 10 − 8.5 = 1.5 minutes worked, shown
            // later as "1,50 min".
            moveBack(number, 3, 10);
            activity.findViewById(R.id.btnPeriodoDetener).performClick();
            moveBack(number, 0, 8.5);
            assertEquals(0, settings.getPeriodNumber());
            assertFalse(LocationTrackerManager.isTrackingRunning(activity));
            assertEquals(1, count("PERIODOS WHERE ESTADO IS NULL AND FECHA_FIN IS NOT NULL AND NUMERO=" + number));
            // Four movements: start, pause, resume and stop.
            assertEquals(4, count("PERIODOS_MOVIMIENTOS WHERE NUMERO=" + number));
            assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.btnPeriodoIniciar).getVisibility());

            shadowOf(activity).clickMenuItem(R.id.opc_periodo_movimientos);
            Intent next = shadowOf(activity).getNextStartedActivity();
            ActPeriodoMovimientos movements = (ActPeriodoMovimientos) es.brasalor.mobile.features.charges.ui.ActCobroTest.open(next);
            ActIncidenciasTest.settle();
            // newest first: the period's header, then each span from a start or resume to the next movement
            RecyclerView spans = movements.findViewById(R.id.lstPeriodoMov);
            // Three rows: the header, then the newer 1.5-minute span at row 1 and the older
            // 45-minute span at row 2.
            assertEquals(3, spans.getAdapter().getItemCount());
            assertEquals("1,50 min", shown(spans, 1, R.id.tvMovPeriodoHoras));
            assertEquals("45 min", shown(spans, 2, R.id.tvMovPeriodoHoras));
            // each movement's name stands beside its own time: the start's first, the pause's last
            assertEquals("Iniciar", shown(spans, 2, R.id.tvMovPeriodoMotivoInicio));
            assertEquals("Pausar", shown(spans, 2, R.id.tvMovPeriodoMotivoFinal));
            assertEquals(android.view.View.GONE, movements.findViewById(R.id.tvPeriodoMovSinElementos).getVisibility());

            assertTrue(count("MOVIMIENTOS WHERE TABLA='PERIODOS' AND REFERENCIA3='" + number + "'") > 0);
            // The returned PERIODOS data must include the details and this period's number.
            String sent = es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "PERIODOS").toString();
            assertTrue(sent, sent.contains("\"DETALLES\"") && sent.contains("\"NUMERO\":" + number));
            assertEquals(0, count("MOVIMIENTOS WHERE TABLA='PERIODOS'"));
        } finally {
            server.stop();
        }
    }

    /** The stand-in whose user works in routes mode (MODO_RUTA 1 in its connection), as a route worker's company server answers. */
    private static StubServer routesServer() throws java.io.IOException {
        // Copies the bundled server data with routes mode switched on. The replace matches only
        // that exact text with one space after the colon, and if nothing matches the copy is
        // unchanged.
        java.nio.file.Path data = java.nio.file.Files.createTempFile("server", ".json");
        String given = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/server.json")), java.nio.charset.StandardCharsets.UTF_8);
        java.nio.file.Files.write(data, given.replace("\"MODO_RUTA\": 0", "\"MODO_RUTA\": 1").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Points the server at the copy. It is cleared in finally whether or not the start throws,
        // so it does not carry over to later servers.
        System.setProperty("stub.server.data", data.toString());
        try {
            return StubServer.start(android.net.Uri.parse(ActIncidenciasTest.context().getString(R.string.RUTA_SERVIDOR)).getPort());
        } finally {
            System.clearProperty("stub.server.data");
        }
    }

    /**
     * Taken when the test instance is built, before the period starts. Every moved time is an
     * offset back from it.
     */
    private final long start = System.currentTimeMillis();

    /** Sets the period's movement of the given kind the given minutes before the test's start. */
    private void moveBack(int number, int kind, double minutes) {
        app.database.DatabaseFacade db = app.database.DatabaseFacade.getInstance(ActIncidenciasTest.context());
        db.open();
        // Minutes become milliseconds before the cast, for example 8.5 × 60 000 = 510 000. Every
        // row with this number and kind is updated.
        db.getDatabase().execSQL("UPDATE PERIODOS_MOVIMIENTOS SET FECHA=? WHERE NUMERO=? AND TIPO=?", new Object[] {start - (long) (minutes * 60_000L), number, kind});
        db.close();
    }

    /** The text that the movements list shows in a view of a row, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    private static String shown(RecyclerView list, int row, int view) {
        // Creates and binds a holder through the adapter itself, so the text does not depend on
        // which rows the list has laid out.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        return ((android.widget.TextView) holder.itemView.findViewById(view)).getText().toString();
    }
}
