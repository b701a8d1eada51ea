/*
 * Robolectric test of the client screens, run against a StubServer listening on the port of the
 * app's configured server address. It follows the app start to the main screen and opens the
 * client list from its tile. It checks the row count before and after a search, and that tapping a
 * row starts the client's screen with its id. It then opens ActClientes and ActDomicilioElegir
 * with accion "devolver", where a tap finishes the screen with the picked client or address as its
 * result.
 */
package es.brasalor.mobile.features.clients.ui;

import static es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** Browsing, searching and picking the clients restored from the stand-in server, and picking one of their addresses. */
@RunWith(RobolectricTestRunner.class)
public class ActClientesTest {
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        // Closes the screens this test opened before stopping the server, then forgets the install
        // so the next test begins from a fresh one.
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void clientsAreListedSearchedOpenedAndPicked() throws Exception {
        // The port is taken from the app's own RUTA_SERVIDOR string, so the app's requests reach
        // this server without any settings change.
        server = StubServer.start(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainClientes).performClick();
        Activity browse = open(shadowOf(main).getNextStartedActivity());
        RecyclerView list = browse.findViewById(R.id.lstClientes);
        // The restore lists three clients, and the search narrows them to the single one matching
        // "Miramar".
        assertEquals(3, list.getAdapter().getItemCount());
        ((SearchView) ((androidx.appcompat.widget.Toolbar) browse.findViewById(R.id.toolbar)).getMenu().findItem(R.id.opc_clientes_elegir_buscar).getActionView()).setQuery("Miramar", false);
        // Lets the search filter run before the adapter is counted again.
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        clickRow(browse, R.id.lstClientes, 0);
        // In browsing mode a tap starts the client's screen rather than returning a result, and
        // the only match, client 2, travels in CLIENTE.
        assertEquals(2, shadowOf(browse).getNextStartedActivity().getIntExtra("CLIENTE", 0));

        // With accion "devolver" the list acts as a picker. Row 2 of the unfiltered list returns
        // client 3 with RESULT_OK.
        Activity pick = open(new Intent(RuntimeEnvironment.getApplication(), ActClientes.class).putExtra("accion", "devolver"));
        clickRow(pick, R.id.lstClientes, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(3, shadowOf(pick).getResultIntent().getIntExtra("CLIENTE", 0));

        Activity address = open(new Intent(RuntimeEnvironment.getApplication(), ActDomicilioElegir.class).putExtra("accion", "devolver").putExtra("cliente", 1));
        GridView addresses = address.findViewById(R.id.lstSeleccion);
        // The client's own address comes first, then its delivery address.
        assertEquals(2, addresses.getCount());
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(addresses, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());
        // Row 1 is the delivery address, returned as domicilio 1.
        assertEquals(1, shadowOf(address).getResultIntent().getIntExtra("domicilio", 0));
    }
}
