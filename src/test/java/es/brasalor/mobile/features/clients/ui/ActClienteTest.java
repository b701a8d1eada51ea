package es.brasalor.mobile.features.clients.ui;

import static es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.syncedTables;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.clients.DocumentRecord;
import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.home.ui.ActMain;
import stubs.server.StubServer;

/** The client card: a client opens on every tab; a new or edited client is saved and queued for the sync. */
@RunWith(RobolectricTestRunner.class)
public class ActClienteTest {
    private StubServer server;

    @After
    public void stopServer() throws ReflectiveOperationException {
        if (server != null) server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    private static void type(ActCliente card, int field, String text) {
        ((EditText) card.findViewById(field)).setText(text);
    }

    /** The new-client button of the clients screen opened from the main screen's tile. */
    private ActCliente newClient() throws Exception {
        server = ActIncidenciasTest.restore();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setPermCreateClient(true);
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.btnMainClientes).performClick();
        Activity clients = open(shadowOf(main).getNextStartedActivity());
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
        server = ActIncidenciasTest.restore();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setPermModClient(true);
        Activity clients = open(new Intent(RuntimeEnvironment.getApplication(), ActClientes.class).putExtra("accion", "editar"));
        clickRow(clients, R.id.lstClientes, 0);
        ActCliente card = (ActCliente) open(shadowOf(clients).getNextStartedActivity());
        // A stored client opens on its summary; its data are the next tab.
        ((ViewPager2) card.findViewById(R.id.vpClienteTabs)).setCurrentItem(1, false);
        settle();
        shadowOf(card).clickMenuItem(R.id.opc_cliente_editar);
        type(card, R.id.etContactoTelefono1, "986999999");
        shadowOf(card).clickMenuItem(R.id.opc_cliente_editar);
        settle();
        assertEquals(1, count("CLIENTES WHERE CODIGO=101 AND TELEFONO1='986999999'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CLIENTES' AND REFERENCIA1='1'"));
        assertTrue(syncedTables(server).contains("CLIENTES"));
    }

    @Test
    public void opensAClientOnEveryTab() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings s = AppSettings.getInstance(app);
        s.setPermAccessSales(true); s.setPermAccessDocuments(true); s.setPermAccessIncidents(true); s.setPermAccessPayments(true);
        DatabaseFacade db = DatabaseFacade.getInstance(app);
        db.open();
        int id = db.insertClient(new DocumentRecord("Bar Pepe", "Pepe", "B123", "Calle 1", "", null, "36001", "Pontevedra",
                "Pontevedra", "España", "34", "986000000", "", "", "Pepe", "pepe@x.es", 0, 0, null, null, null, 0, 0.0, 0.0));
        db.close();
        Intent intent = new Intent(app, ActCliente.class).putExtra("CLIENTE", id);
        ActCliente act = Robolectric.buildActivity(ActCliente.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = act.findViewById(R.id.vpClienteTabs);
        assertEquals("[0] Bar Pepe", ((TextView) act.findViewById(R.id.tvClienteNombre)).getText().toString());
        for (int i = 0; i < pager.getAdapter().getItemCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Client 1 (Bar O Porto, code 101) restored from the stand-in server, on one of its tabs. */
    private ActCliente restoredClientOnTab(int title) throws Exception {
        server = ActIncidenciasTest.restore();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        ActCliente card = (ActCliente) open(new Intent(RuntimeEnvironment.getApplication(), ActCliente.class).putExtra("CLIENTE", 1));
        com.google.android.material.tabs.TabLayout tabs = card.findViewById(R.id.tabsCliente);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (card.getString(title).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        settle();
        return card;
    }

    @Test
    public void contactIsEditedInItsFormAndQueued() throws Exception {
        ActCliente card = restoredClientOnTab(R.string.title_cliente_tab_contactos);
        clickRow(card, R.id.lstContactos, 0);
        card.findViewById(R.id.btnClienteContactoEditarCampos).performClick();
        type(card, R.id.etClienteContactoTelefono1, "600123456");
        card.findViewById(R.id.btnClienteContactoEditarCampos).performClick();
        settle();
        assertEquals(1, count("CLIENTES_CONTACTOS WHERE AUTONUM=1 AND TELEFONO1='600123456'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CONTACTOSCLI' AND REFERENCIA1='101'"));
    }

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
    }
}
