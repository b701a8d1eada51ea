package es.brasalor.mobile.features.work.ui;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** A restored work order opened from the work-orders tile, and finished after a service sent on it. */
@RunWith(RobolectricTestRunner.class)
public class ActOrdenTest {
    static StubServer server;

    /** On a fresh install, restores the stand-in's data (order 500 of the device's worker); WorkManager as the app's startup sets it up. */
    static int restoreOrder() throws ReflectiveOperationException {
        ActIncidenciasTest.forgetInstall();
        WorkManagerTestInitHelper.initializeTestWorkManager(getApplication(), new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        server = ActIncidenciasTest.restore();
        return number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500");
    }

    static int number(String sql) {
        app.database.DatabaseFacade db = app.database.DatabaseFacade.getInstance(getApplication());
        db.open();
        try (android.database.Cursor cursor = db.getDatabase().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            db.close();
        }
    }

    static void execute(String sql) {
        app.database.DatabaseFacade db = app.database.DatabaseFacade.getInstance(getApplication());
        db.open();
        db.getDatabase().execSQL(sql);
        db.close();
    }

    /** Opens a new service on the order as the order screen's button does; returns the screen. */
    static ActServicio newService(int order) throws Exception {
        Intent intent = new Intent(getApplication(), ActServicio.class).putExtra("servicio_accion", "servicio_nuevo").putExtra("autonum_orden_trabajo", order);
        return (ActServicio) ActCobroTest.open(intent);
    }

    @After
    public void stopServer() throws Exception {
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** The main screen and the settings' application page that openOrder left: a later setting is chosen on this page, as a second settings screen would meet this one still resumed, which no device does. */
    static android.app.Activity main;
    static androidx.preference.PreferenceFragmentCompat applicationPage;

    /** Opens the settings from the main screen's menu and the page under the header, as the user does; gives the page. */
    static androidx.preference.PreferenceFragmentCompat settingsPage(android.app.Activity main, String header) throws Exception {
        Shadows.shadowOf(main).clickMenuItem(R.id.act_main_configuracion);
        androidx.fragment.app.FragmentActivity settings = (androidx.fragment.app.FragmentActivity) ActCobroTest.open(Shadows.shadowOf(main).getNextStartedActivity());
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(header).performClick();
        settle();
        return (androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * From a fresh install as the user goes: login and first restore, the settings' main style set to tiles, the main screen
     * shown again, its work-orders tile and the restored order's row (WorkManager as the app's startup sets it up); gives the order's screen.
     */
    static ActOrden openOrder() throws Exception {
        server = StubServer.start(android.net.Uri.parse(getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        WorkManagerTestInitHelper.initializeTestWorkManager(getApplication(), new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        applicationPage = settingsPage(main, "pref_header_aplicacion");
        applicationPage.findPreference(getApplication().getString(R.string.OPCION_APP_MAIN_ESTILO)).performClick();
        settle();
        ActCobroTest.tapDialogRow(1);
        settle();
        android.app.Activity tiles = ActCobroTest.open(new Intent(main, main.getClass()));
        RecyclerView list = tiles.findViewById(R.id.lstMainBotonera);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        java.util.ArrayList<View> tile = new java.util.ArrayList<>();
        list.findViewsWithText(tile, tiles.getString(R.string.menu_navview_ordenes_trabajo), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tile.get(0).performClick();
        android.app.Activity orders = ActCobroTest.open(Shadows.shadowOf(tiles).getNextStartedActivity());
        ActCobroTest.clickRow(orders, R.id.lstOrdenes, 0);
        return (ActOrden) ActCobroTest.open(Shadows.shadowOf(orders).getNextStartedActivity());
    }

    /**
     * From the start, the main screen's clients tile, Hotel Miramar's card and its order 500: the info tab's address
     * button asks "Establecer ubicación"; once the location permission is granted the device's position is the
     * order's, and the main screen's sync sends it.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = es.brasalor.mobile.service.location.PlayServicesLocationStandIn.class, instrumentedPackages = "com.google.android.gms.location")
    public void orderLocationIsSetFromThePositionAndSent() throws Exception {
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(42.3939);
        fix.setLongitude(-8.7071);
        es.brasalor.mobile.service.location.PlayServicesLocationStandIn.fix = fix;
        server = StubServer.start(android.net.Uri.parse(getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        android.app.Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainClientes).performClick();
        android.app.Activity clients = ActCobroTest.open(Shadows.shadowOf(main).getNextStartedActivity());
        ActCobroTest.clickRow(clients, R.id.lstClientes, 1);
        android.app.Activity card = ActCobroTest.open(Shadows.shadowOf(clients).getNextStartedActivity());
        ActCobroTest.clickRow(card, R.id.rvTabInfoOrdenes, 0);
        ActOrden screen = (ActOrden) ActCobroTest.open(Shadows.shadowOf(card).getNextStartedActivity());
        screen.findViewById(R.id.btnModificarDomicilio).performClick();
        settle();
        ActCobroTest.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The system asks for the location permission, and the user allows it.
        assertTrue(es.brasalor.mobile.StartApp.allow(screen));
        settle();
        assertEquals(1, number("SELECT COUNT(*) FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500 AND LATITUD=42.3939 AND LONGITUD=-8.7071"));

        java.util.List<com.google.gson.JsonObject> sent = es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "GPS_ORDEN_TRABAJO");
        assertEquals(1, sent.size());
        assertEquals(500, sent.get(0).get("AUTONUM").getAsInt());
        assertEquals(42.3939, sent.get(0).get("LATITUD").getAsDouble(), 0);
        assertEquals(-8.7071, sent.get(0).get("LONGITUD").getAsDouble(), 0);
        assertEquals(0, number("SELECT COUNT(*) FROM MOVIMIENTOS WHERE TABLA='GPS_ORDEN_TRABAJO'"));
        assertTrue(es.brasalor.mobile.service.sync.SyncFunctionsTest.download(R.string.RUTA_QLINK_RESTABLECER_ORDENES, "EMPLEADO", 7).contains("\"LATITUD\":42.3939"));
    }

    /** The order opened from the work-orders tile can't be finished without a service; a service with a material sent from its menu, it is finished from the order's menu and sent on sync. */
    @Test
    public void orderIsFinishedFromItsMenuAfterASentServiceAndSentOnSync() throws Exception {
        ActOrden screen = openOrder();
        int order = number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500");
        assertEquals("Hotel Miramar", ((TextView) screen.findViewById(R.id.tvOrdenClienteNombre)).getText().toString());
        // the cost centre's representative, as the restore stored it
        assertEquals("Vendedor: Ana Vidal", ((TextView) screen.findViewById(R.id.tvOrdenReferenciaVendedor)).getText().toString());
        ActServicioTest.pickOption(screen, R.id.opc_orden_trabajo_menu, R.id.menu_orden_trabajo_enviar);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("dialog_servicios_completadas"));

        screen.findViewById(R.id.fbOrdenNuevoServicio).performClick();
        settle();
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        ActServicio service = (ActServicio) ActCobroTest.open(opened);
        ActServicioTest.addMaterial(service);
        ActServicioTest.pickOption(service, R.id.opc_servicio_menu, R.id.menu_servicio_enviar);
        ActServicioTest.confirm(service, "dialog_servicio_guardar");
        assertEquals(1, number("SELECT ESTADO FROM SERVICIOS WHERE ID_ORDEN=" + order));
        Shadows.shadowOf(screen).receiveResult(opened, android.app.Activity.RESULT_OK, null);
        settle();

        ActServicioTest.pickOption(screen, R.id.opc_orden_trabajo_menu, R.id.menu_orden_trabajo_enviar);
        ActServicioTest.confirm(screen, "dialog_finalizar_orden");
        assertTrue(screen.isFinishing());
        assertEquals(1, number("SELECT ESTADO FROM ORDENES_TRABAJO WHERE AUTONUM=" + order));
        es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "WOR_ORDENES");
        assertTrue(server.received().stream().anyMatch(sent -> "WOR_ORDENES".equals(sent.get("TABLA")) && sent.get("DATOS").contains("\"AUTONUM\":500")));
    }
}
