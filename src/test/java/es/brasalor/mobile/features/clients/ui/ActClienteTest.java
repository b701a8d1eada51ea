package es.brasalor.mobile.features.clients.ui;

import static es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.syncedTables;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.dialog;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.home.ui.ActMain;
import stubs.server.StubServer;

/** The client card: a client opens on every tab; a new or edited client is saved and queued for the sync. */
@RunWith(RobolectricTestRunner.class)
public class ActClienteTest {
    private StubServer server;
    private stubs.drive.DriveServer drive;
    private ActMain main;

    @After
    public void stopServer() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        if (server != null) server.stop();
        if (drive != null) drive.stop();
        ActIncidenciasTest.forgetInstall();
    }

    private static void type(ActCliente card, int field, String text) {
        ((EditText) card.findViewById(field)).setText(text);
    }

    /** The new-client button of the clients screen opened from the main screen's tile. */
    private ActCliente newClient() throws Exception {
        Activity clients = clientsFromMain();
        clients.findViewById(R.id.fbClientesNuevo).performClick();
        return (ActCliente) open(shadowOf(clients).getNextStartedActivity());
    }

    @Test
    public void newClientIsSavedQueuedAndSent() throws Exception {
        ActCliente card = newClient();
        type(card, R.id.etPersonalNombre, "Café Sol");
        type(card, R.id.etPersonalCIF, "B36123453");
        type(card, R.id.etDireccionCalle, "Rúa Real 3");
        type(card, R.id.etDireccionCodpostal, "36002");
        type(card, R.id.etDireccionPoblacion, "Pontevedra");
        type(card, R.id.etDireccionProvincia, "Pontevedra");
        type(card, R.id.etContactoTelefono1, "986111222");
        shadowOf(card).clickMenuItem(R.id.opc_cliente_editar);
        settle();
        assertEquals(1, count("CLIENTES WHERE NOMBRE='Café Sol' AND NIF='B36123453' AND TELEFONO1='986111222'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CLIENTES'"));
        assertTrue(syncedTables(server).contains("CLIENTES"));
    }

    @Test
    public void newClientWithoutItsRequiredDataIsRefused() throws Exception {
        ActCliente card = newClient();
        type(card, R.id.etPersonalNombre, "Café Sol");
        shadowOf(card).clickMenuItem(R.id.opc_cliente_editar);
        settle();
        assertNotNull(card.getSupportFragmentManager().findFragmentByTag("dialog_faltan_datos"));
        assertEquals(3, count("CLIENTES"));
        assertEquals(0, count("MOVIMIENTOS"));
    }

    @Test
    public void editedClientIsSavedQueuedAndSent() throws Exception {
        // A stored client opens on its summary; its data are on their own tab.
        ActCliente card = restoredClientOnTab(R.string.title_cliente_tab_datos);
        shadowOf(card).clickMenuItem(R.id.opc_cliente_editar);
        type(card, R.id.etContactoTelefono1, "986999999");
        shadowOf(card).clickMenuItem(R.id.opc_cliente_editar);
        settle();
        assertEquals(1, count("CLIENTES WHERE CODIGO=101 AND TELEFONO1='986999999'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CLIENTES' AND REFERENCIA1='1'"));
        assertTrue(syncedTables(server).contains("CLIENTES"));
    }

    private static int rows(Activity screen, int list) {
        return ((androidx.recyclerview.widget.RecyclerView) screen.findViewById(list)).getAdapter().getItemCount();
    }

    /** Hotel Miramar from the main screen's clients tile: each tab shows its restored records. */
    @Test
    public void restoredClientShowsItsRecordsOnEveryTab() throws Exception {
        Activity clients = clientsFromMain();
        clickRow(clients, R.id.lstClientes, 1);
        ActCliente card = (ActCliente) open(shadowOf(clients).getNextStartedActivity());
        assertEquals("Hotel Miramar", ((TextView) card.findViewById(R.id.tvTabInfoNombre)).getText().toString());
        // Its summary: the pending charge of invoice 77 and its two documents.
        assertEquals(1, rows(card, R.id.rvCobrosTabInfo));
        assertEquals(2, rows(card, R.id.rvDocumentosTabInfo));
        select(card, R.string.title_cliente_tab_datos);
        assertEquals("Hotel Miramar", ((TextView) card.findViewById(R.id.etPersonalNombre)).getText().toString());
        select(card, R.string.title_cliente_tab_condiciones);
        assertEquals("1 - General", ((TextView) card.findViewById(R.id.tvClienteCondTarifa)).getText().toString());
        assertEquals("Transferencia 30 días", ((TextView) card.findViewById(R.id.tvClienteCondFormaPago)).getText().toString());
        select(card, R.string.title_cliente_tab_documentos);
        assertEquals(2, rows(card, R.id.lstUltimosDocumentos));
        select(card, R.string.title_cliente_tab_incidencias);
        // The restored incident is Bar O Porto's.
        assertEquals(0, rows(card, R.id.lstIncidencias));
        assertEquals(android.view.View.VISIBLE, card.findViewById(R.id.tvIncidenciasSinElementos).getVisibility());
        select(card, R.string.title_cliente_tab_cobros);
        assertEquals(1, rows(card, R.id.lstCliCobros));
        select(card, R.string.title_cliente_tab_historial);
        // No sales of its own; its pending order P-2026-40 under purchases.
        assertEquals(0, rows(card, R.id.lstCliHistorial));
        com.google.android.material.tabs.TabLayout history = card.findViewById(R.id.tabCliHistorialSelector);
        history.getTabAt(1).view.performClick();
        settle();
        assertEquals(1, rows(card, R.id.lstCliHistorial));
        select(card, R.string.title_cliente_tab_historico_servicio);
        assertEquals(1, rows(card, R.id.lstCliServicios));
    }

    /** From the start, Hotel Miramar's card: the pending tab of its history shows the restored order P-2026-40, stored as served (2 at 189 €, 1 served, 1 pending), with no discount. */
    @Test
    public void pendingHistoryShowsTheRestoredOrdersQuantityAndPrice() throws Exception {
        Activity clients = clientsFromMain();
        clickRow(clients, R.id.lstClientes, 1);
        ActCliente card = (ActCliente) open(shadowOf(clients).getNextStartedActivity());
        select(card, R.string.title_cliente_tab_historial);
        ((com.google.android.material.tabs.TabLayout) card.findViewById(R.id.tabCliHistorialSelector)).getTabAt(1).view.performClick();
        settle();
        assertEquals(1, count("VENTAS_PENDIENTES WHERE PEDIDO='P-2026-40' AND COLOR='   ' AND CANTIDAD=2 AND SERVIDO=1 AND PENDIENTE=1 AND PRECIO=189 AND DTO=0 AND DTO_IMPORTE=0 AND TOTAL=189 AND DTO1=0"));
        androidx.recyclerview.widget.RecyclerView pending = card.findViewById(R.id.lstCliHistorial);
        pending.measure(1000, 1000);
        pending.layout(0, 0, 1000, 1000);
        android.view.View row = pending.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2 x 189 €", ((TextView) row.findViewById(R.id.tvHistoricoCantidad)).getText().toString());
        assertEquals(android.view.View.GONE, row.findViewById(R.id.tvHistoricoDto).getVisibility());
    }

    /** Client 1 (Bar O Porto, code 101) from the start (login, first restore), the main screen's clients tile and its row, on one of its tabs. */
    private ActCliente restoredClientOnTab(int title) throws Exception {
        Activity clients = clientsFromMain();
        clickRow(clients, R.id.lstClientes, 0);
        ActCliente card = (ActCliente) open(shadowOf(clients).getNextStartedActivity());
        select(card, title);
        return card;
    }

    /** The clients screen from the start (login, first restore, with the stand-in's permissions) and the main screen's clients tile. */
    private Activity clientsFromMain() throws Exception {
        server = StubServer.start(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        main = (ActMain) es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainClientes).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** FileProvider keeps the roots of the first app folder it was asked about, an earlier test's. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Selects the card's tab of that title. */
    private static void select(ActCliente card, int title) throws InterruptedException {
        com.google.android.material.tabs.TabLayout tabs = card.findViewById(R.id.tabsCliente);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (card.getString(title).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).view.performClick();
        }
        settle();
    }

    /** A contact edited in its form, then a new one from the tab's add button: both saved, queued and sent by the main screen's sync. */
    @Test
    public void contactIsEditedInItsFormQueuedAndSent() throws Exception {
        ActCliente card = restoredClientOnTab(R.string.title_cliente_tab_contactos);
        clickRow(card, R.id.lstContactos, 0);
        card.findViewById(R.id.btnClienteContactoEditarCampos).performClick();
        type(card, R.id.etClienteContactoTelefono1, "600123456");
        card.findViewById(R.id.btnClienteContactoEditarCampos).performClick();
        settle();
        assertEquals(1, count("CLIENTES_CONTACTOS WHERE AUTONUM=1 AND TELEFONO1='600123456'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CONTACTOSCLI' AND REFERENCIA1='101'"));
        card.findViewById(R.id.fbClienteNuevo).performClick();
        settle();
        type(card, R.id.etClienteContactoNombre, "Luis Otero");
        type(card, R.id.etClienteContactoCargo, "Cocina");
        type(card, R.id.etClienteContactoEmail, "luis@example.com");
        card.findViewById(R.id.btnClienteContactoEditarCampos).performClick();
        settle();
        assertEquals(1, count("CLIENTES_CONTACTOS WHERE AUTONUM=1 AND NUMERO=2 AND NOMBRE='Luis Otero'"));
        assertEquals(2, count("MOVIMIENTOS WHERE TABLA='CONTACTOSCLI' AND REFERENCIA1='101'"));

        java.util.List<com.google.gson.JsonObject> sent = es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "CONTACTOSCLI");
        assertEquals(2, sent.size());
        assertEquals("600123456", sent.get(0).get("TELEFONO1").getAsString());
        assertEquals(101, sent.get(1).get("CLIENTE").getAsInt());
        assertEquals(2, sent.get(1).get("NUMERO").getAsInt());
        assertEquals("Cocina", sent.get(1).get("CARGO").getAsString());
        assertEquals("luis@example.com", sent.get(1).get("E_MAIL").getAsString());
        assertEquals(0, count("MOVIMIENTOS WHERE TABLA='CONTACTOSCLI'"));
        // The stand-in keeps both: its contacts of client 101 are the edited one and the new one.
        String kept = es.brasalor.mobile.service.sync.SyncFunctionsTest.download(R.string.RUTA_QLINK_RESTABLECER_CONTACTOS_CLIENTE, "CLIENTE", 101);
        assertTrue(kept.contains("600123456") && kept.contains("Luis Otero"));
    }

    /** An address edited in its form, then a new one from the tab's add button: both saved and queued. */
    @Test
    public void addressIsEditedInItsFormAndQueued() throws Exception {
        ActCliente card = restoredClientOnTab(R.string.title_cliente_tab_domicilios);
        clickRow(card, R.id.lstDomicilios, 0);
        card.findViewById(R.id.btnClienteDomicilioEditarCampos).performClick();
        type(card, R.id.etClienteDomicilioDireccion, "Calle Mayor 3");
        card.findViewById(R.id.btnClienteDomicilioEditarCampos).performClick();
        settle();
        assertEquals(1, count("CLIENTES_DOMICILIOS WHERE CLIENTE=1 AND DIRECCION='Calle Mayor 3'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='DOMICILIOS' AND REFERENCIA1='1'"));
        card.findViewById(R.id.fbClienteNuevo).performClick();
        settle();
        type(card, R.id.etClienteDomicilioDireccion, "Rúa Nova 5");
        card.findViewById(R.id.btnClienteDomicilioEditarCampos).performClick();
        settle();
        assertEquals(1, count("CLIENTES_DOMICILIOS WHERE CLIENTE=1 AND CODIGO=2 AND DIRECCION='Rúa Nova 5'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='DOMICILIOS' AND REFERENCIA1='1' AND REFERENCIA2='2'"));
    }

    /** The data tab's map button opens the map; a point tapped on it is saved as the client's GPS and queued. */
    @Test
    public void pointTappedOnTheMapIsSavedAsTheClientsGps() throws Exception {
        ActCliente card = restoredClientOnTab(R.string.title_cliente_tab_datos);
        card.findViewById(R.id.btnMapa).performClick();
        settle();
        ClienteMapaFragment map = null;
        for (androidx.fragment.app.Fragment tab : card.getSupportFragmentManager().getFragments()) {
            if (map == null) map = (ClienteMapaFragment) tab.getChildFragmentManager().findFragmentByTag("tab_mapa");
        }
        // No map draws under Robolectric: the point comes to the map's own click listener.
        map.onMapClick(new com.google.android.gms.maps.model.LatLng(42.431, -8.644));
        settle();
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(dialog().getListView(), 1);
        settle();
        assertEquals(1, count("CLIENTES WHERE AUTONUM=1 AND LATITUD=42.431 AND LONGITUD=-8.644"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='GPS_CLIENTE' AND REFERENCIA1='1'"));
        // Its incidents tab lists the restored incident.
        select(card, R.string.title_cliente_tab_incidencias);
        assertEquals(1, rows(card, R.id.lstIncidencias));
    }

    /**
     * The data tab's locate button, in the location's edit mode: once the location permission is granted, the
     * device's position fills the coordinates; saved as the client's GPS, the main screen's sync sends it.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = {es.brasalor.mobile.service.location.PlayServicesLocationStandIn.class,
            es.brasalor.mobile.service.location.PlayServicesLocationStandIn.Geocoding.class}, instrumentedPackages = "com.google.android.gms.location")
    public void locatedPositionIsSavedAsTheClientsGpsAndSent() throws Exception {
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(42.2406);
        fix.setLongitude(-8.7207);
        es.brasalor.mobile.service.location.PlayServicesLocationStandIn.fix = fix;
        ActCliente card = restoredClientOnTab(R.string.title_cliente_tab_datos);
        card.findViewById(R.id.btnEditarCamposUbicacion).performClick();
        assertTrue(card.findViewById(R.id.btnMapaLocalizar).isEnabled());
        card.findViewById(R.id.btnMapaLocalizar).performClick();
        // The system asks for the location permission; the user allows it and taps again.
        answerPermissionPrompt(card, 8103);
        card.findViewById(R.id.btnMapaLocalizar).performClick();
        settle();
        assertEquals("42.24060000", ((TextView) card.findViewById(R.id.etMapaLatitud)).getText().toString());
        card.findViewById(R.id.btnEditarCamposUbicacion).performClick();
        settle();
        assertEquals(1, count("CLIENTES WHERE AUTONUM=1 AND LATITUD=42.2406 AND LONGITUD=-8.7207"));

        java.util.List<com.google.gson.JsonObject> sent = es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "GPS_CLIENTE");
        assertEquals(1, sent.size());
        assertEquals(101, sent.get(0).get("AUTONUM").getAsInt());
        assertEquals(42.2406, sent.get(0).get("LATITUD").getAsDouble(), 0);
        assertEquals(-8.7207, sent.get(0).get("LONGITUD").getAsDouble(), 0);
        assertEquals(0, count("MOVIMIENTOS WHERE TABLA='GPS_CLIENTE'"));
        assertTrue(es.brasalor.mobile.service.sync.SyncFunctionsTest.download(R.string.RUTA_QLINK_RESTABLECER_CLIENTES, "INICIAL", 0).contains("\"LATITUD\":42.2406"));
    }

    /** Coordinates typed with a decimal comma in the location's edit mode are saved as the client's GPS. */
    @Test
    public void coordinatesTypedWithADecimalCommaAreSavedAsTheClientsGps() throws Exception {
        ActCliente card = restoredClientOnTab(R.string.title_cliente_tab_datos);
        card.findViewById(R.id.btnEditarCamposUbicacion).performClick();
        type(card, R.id.etMapaLatitud, "42,2406");
        type(card, R.id.etMapaLongitud, "-8,7207");
        card.findViewById(R.id.btnEditarCamposUbicacion).performClick();
        settle();
        assertEquals(1, count("CLIENTES WHERE AUTONUM=1 AND LATITUD=42.2406 AND LONGITUD=-8.7207"));
    }

    /** From the start, the attachments tab of a client opened from the list (the stand-in's server version shows it): signed in to Drive first, a picked file goes up to the client's folder and is listed; its menu gives it a title and deletes it. */
    @Test
    public void fileAddedOnTheAttachmentsTabIsStoredOnDrive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        drive = stubs.drive.DriveServer.start(android.net.Uri.parse(app.getString(R.string.RUTA_DRIVE)).getPort(), java.nio.file.Files.createTempDirectory("drive").toFile());
        stubs.drive.GoogleSignInStandIn.signOut(app);
        Activity clients = clientsFromMain();
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new androidx.work.Configuration.Builder().setExecutor(new androidx.work.testing.SynchronousExecutor()).build());
        clickRow(clients, R.id.lstClientes, 0);
        ActCliente card = (ActCliente) open(shadowOf(clients).getNextStartedActivity());
        select(card, R.string.label_servicio_adjuntos);
        card.findViewById(R.id.fbClienteNuevo).performClick();
        Intent login = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(es.brasalor.mobile.features.work.ui.ActDriveLogin.class.getName(), login.getComponent().getClassName());
        shadowOf(card).receiveResult(login, Activity.RESULT_OK, stubs.drive.GoogleSignInStandIn.signIn(app, "ana@example.com"));
        settle();

        // Storage asks for the media permissions first; once allowed, the user picks storage again.
        for (int ask = 0; ask < 2; ask++) {
            card.findViewById(R.id.fbClienteNuevo).performClick();
            settle();
            es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(dialog().getListView(), 0);
            if (ask == 0) answerPermissionPrompt(card, 8101);
        }
        Intent picker = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        forgetFileProviderRoots();
        java.io.File file = new java.io.File(app.getFilesDir(), "albaran.pdf");
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        shadowOf(card).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(androidx.core.content.FileProvider.getUriForFile(app, "es.brasalor.mobile.pathprovider", file)));
        // The network that the upload waits for.
        androidx.work.WorkManager.getInstance(app).getWorkInfosByTag("Subida").get().forEach(work -> androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId()));
        settle();
        assertTrue(drive.list().stream().anyMatch(f -> f.get("name").getAsString().equals("albaran.pdf")));
        assertEquals(1, count("ARCHIVOS_DRIVE WHERE REF_TABLE='CLIENTES'"));
        androidx.recyclerview.widget.RecyclerView listed = card.findViewById(R.id.rvClienteTabAdjuntos);
        assertEquals(1, listed.getAdapter().getItemCount());
        // In the folder that the services' files also go under: the company's, the user's.
        assertEquals("QueryMobile/BRA/ana/Clientes/CLI-101/albaran.pdf", drivePath("albaran.pdf"));

        // The tab opened again and left for three others while Drive is slow to list the folder: the file keeps its copy on the device.
        assertEquals(1, count("ARCHIVOS_DRIVE WHERE REF_TABLE='CLIENTES' AND LOCAL_PATH IS NOT NULL"));
        synchronized (drive) {
            for (int title : new int[] {R.string.info_clientes_info, R.string.title_cliente_tab_datos, R.string.title_cliente_tab_condiciones, R.string.label_servicio_adjuntos,
                    R.string.info_clientes_info, R.string.title_cliente_tab_datos, R.string.title_cliente_tab_condiciones}) select(card, title);
        }
        settle();
        assertEquals(1, count("ARCHIVOS_DRIVE WHERE REF_TABLE='CLIENTES' AND LOCAL_PATH IS NOT NULL"));
        select(card, R.string.label_servicio_adjuntos);

        // The file's menu (open, title, delete): a title given, then the file deleted, from Drive too.
        clickRow(card, R.id.rvClienteTabAdjuntos, 0);
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(dialog().getListView(), 1);
        settle();
        es.brasalor.mobile.features.work.ui.ActServicioParteTest.answer(card, "dialog_titulo_adjunto", "Albarán firmado");
        settle();
        assertEquals(1, count("ARCHIVOS_DRIVE WHERE REF_TABLE='CLIENTES' AND FILE_TITLE='Albarán firmado'"));
        clickRow(card, R.id.rvClienteTabAdjuntos, 0);
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(dialog().getListView(), 2);
        settle();
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        androidx.work.WorkManager.getInstance(app).getWorkInfosByTag("Borrado").get().forEach(work -> androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId()));
        settle();
        assertTrue(drive.list().stream().noneMatch(f -> f.get("name").getAsString().equals("albaran.pdf")));
        assertEquals(0, count("ARCHIVOS_DRIVE WHERE REF_TABLE='CLIENTES'"));
    }

    /** The attachments tab's add-file menu, open when the device turns: storage picked on the rebuilt screen still asks for the media permissions. */
    @Test
    public void addFileMenuStillActsAfterTheScreenTurns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        drive = stubs.drive.DriveServer.start(android.net.Uri.parse(app.getString(R.string.RUTA_DRIVE)).getPort(), java.nio.file.Files.createTempDirectory("drive").toFile());
        stubs.drive.GoogleSignInStandIn.signOut(app);
        Activity clients = clientsFromMain();
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app);
        clickRow(clients, R.id.lstClientes, 0);
        org.robolectric.android.controller.ActivityController<ActCliente> screen = org.robolectric.Robolectric.buildActivity(ActCliente.class, shadowOf(clients).getNextStartedActivity()).setup();
        select(screen.get(), R.string.label_servicio_adjuntos);
        screen.get().findViewById(R.id.fbClienteNuevo).performClick();
        Intent login = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(login, Activity.RESULT_OK, stubs.drive.GoogleSignInStandIn.signIn(app, "ana@example.com"));
        settle();
        screen.get().findViewById(R.id.fbClienteNuevo).performClick();
        settle();
        ActCliente card = screen.recreate().get();
        settle();
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(dialog().getListView(), 0);
        answerPermissionPrompt(card, 8101);
        screen.pause().stop().destroy();
    }

    /** The system's prompt for the permissions that the screen asked for, with that code: the user allows them, as Android then tells the screen. */
    private static void answerPermissionPrompt(Activity screen, int code) {
        assertEquals(code, shadowOf(screen).getLastRequestedPermission().requestCode);
        es.brasalor.mobile.StartApp.allow(screen);
    }

    /** The path of the named file on the Drive stand-in, from its folders' names. */
    private String drivePath(String name) {
        java.util.Map<String, com.google.gson.JsonObject> byId = new java.util.HashMap<>();
        drive.list().forEach(f -> byId.put(f.get("id").getAsString(), f));
        com.google.gson.JsonObject file = drive.list().stream().filter(f -> f.get("name").getAsString().equals(name)).findFirst().get();
        String path = name;
        while (file.has("parents") && (file = byId.get(file.getAsJsonArray("parents").get(0).getAsString())) != null) {
            path = file.get("name").getAsString() + "/" + path;
        }
        return path;
    }
}
