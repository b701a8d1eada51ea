package es.brasalor.mobile.features.docs.ui;

import static es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.dialog;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** The sales documents, from the main screen's documents tile, after the login and the first restore from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActDocumentosTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        ActCobroTest.closeOpened();
        ActIncidenciasTest.forgetInstall();
    }

    /** Runs the main looper until the screen's background work has shown its result. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    /** The main screen's tile for the list of documents. */
    private static Activity documents() throws Exception {
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainDocumentos).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** Opens what the screen started and hands its result back to the screen, as the system does. */
    private static Activity answer(Activity opener, Intent started, Activity child) throws InterruptedException {
        shadowOf(opener).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
        return opener;
    }

    /** Saves the line screen that the opener started and hands its result back. */
    private static void saveLine(Activity opener, Intent lineIntent, Activity line) throws InterruptedException {
        line.findViewById(R.id.btnDocLineaInsertar).performClick();
        settle();
        assertTrue(line.isFinishing());
        answer(opener, lineIntent, line);
    }

    /** The row at a position of a list, laid out as the screen shows it. */
    private static View row(RecyclerView rows, int position) {
        rows.measure(1000, 1000);
        rows.layout(0, 0, 1000, 1000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listShowsTheRestoredDocuments() throws Exception {
        Activity list = documents();
        RecyclerView rows = list.findViewById(R.id.lstUltimosDocumentos);
        await(() -> rows.getAdapter().getItemCount() > 0);
        assertTrue(count("DOCUMENTOS") >= 3);
        assertEquals(count("DOCUMENTOS"), rows.getAdapter().getItemCount());
    }

    /**
     * A new order for a picked client gets a line from the catalogue and one by its typed code, shown in the lines tab;
     * a tapped line is edited; a long tap and a tap select both, which the selection's delete removes; back first leaves
     * the search field, then the editor.
     */
    @Test
    public void aNewOrderGetsLinesFromTheCatalogueAndByCodeOneIsEditedBothAreDeletedAndBackLeaves() throws Exception {
        Activity list = documents();
        list.findViewById(R.id.fbDocumentosNuevo).performClick();
        settle();
        list.findViewById(R.id.btnPedido).performClick();
        ActDocumento editor = (ActDocumento) open(shadowOf(list).getNextStartedActivity());
        editor.findViewById(R.id.tvSeleccionCliente).performClick();
        Intent pickIntent = shadowOf(editor).getNextStartedActivity();
        Activity pick = open(pickIntent);
        clickRow(pick, R.id.lstClientes, 0);
        answer(editor, pickIntent, pick);
        assertEquals(1, count("DOCUMENTOS WHERE TIPO='P' AND CLIENTE=1"));

        TabLayout tabs = editor.findViewById(R.id.tabsDocumento);
        assertEquals(4, tabs.getTabCount());
        tabs.getTabAt(1).view.performClick();
        settle();
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("tab_articulos").isVisible());

        // the empty search opens the catalogue, whose first article (AGU15) becomes a line; back returns to the order
        editor.findViewById(R.id.btnBuscarArticulo).performClick();
        Intent catalogueIntent = shadowOf(editor).getNextStartedActivity();
        String where = "DOCUMENTOS_LINEAS WHERE TIPO='P' AND TEMPORAL=0 AND NUMERO=" + catalogueIntent.getIntExtra("DOC_NUMERO", 0);
        Activity catalogue = open(catalogueIntent);
        RecyclerView articles = catalogue.findViewById(R.id.grdArticulos);
        await(() -> articles.getAdapter() != null && articles.getAdapter().getItemCount() > 0);
        clickRow(catalogue, R.id.grdArticulos, 0);
        Intent waterIntent = shadowOf(catalogue).getNextStartedActivity();
        saveLine(catalogue, waterIntent, open(waterIntent));
        catalogue.onBackPressed();
        answer(editor, catalogueIntent, catalogue);
        assertEquals(1, count(where + " AND ARTICULO_CODIGO='AGU15'"));

        // a typed code opens its article's line
        ((TextView) editor.findViewById(R.id.etDocumentoFiltrarArticulo)).setText("mol02");
        editor.findViewById(R.id.btnBuscarArticulo).performClick();
        Intent grinderIntent = shadowOf(editor).getNextStartedActivity();
        saveLine(editor, grinderIntent, open(grinderIntent));
        assertEquals(1, count(where + " AND ARTICULO_CODIGO='MOL02' AND CANTIDAD=1"));
        RecyclerView rows = editor.findViewById(R.id.lstDocumentoLineas);
        await(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(2, rows.getAdapter().getItemCount());

        // a tapped line opens on it: three grinders
        int grinderRow = "MOL02".equals(((DocumentLineAdapter) rows.getAdapter()).getLine(0).getComment()) ? 0 : 1;
        row(rows, grinderRow).performClick();
        Intent editIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals("documento_modificar_linea", editIntent.getStringExtra("accion"));
        ActDocumentoLinea edit = (ActDocumentoLinea) open(editIntent);
        edit.findViewById(R.id.etDocLineaCajas).performClick();
        settle();
        android.app.Dialog boxes = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("dialog_cajas_cantidad_talla")).getDialog();
        ((TextView) boxes.findViewById(R.id.etDialogCajas)).setText("3");
        boxes.findViewById(R.id.btnDialogAceptar).performClick();
        settle();
        saveLine(editor, editIntent, edit);
        assertEquals(1, count(where + " AND ARTICULO_CODIGO='MOL02' AND CANTIDAD=3"));
        assertEquals(2, count(where));

        // a long tap starts the selection, a tap adds the other line, the selection's delete removes both
        await(() -> rows.getAdapter().getItemCount() == 2);
        row(rows, 0).performLongClick();
        settle();
        row(rows, 1).performClick();
        settle();
        assertEquals(2, ((DocumentLineAdapter) rows.getAdapter()).getSelectedCount());
        View delete = editor.getWindow().getDecorView().findViewById(R.id.opc_documento_eliminar_seleccion);
        assertEquals("2 seleccionados", ((TextView) ((View) delete.getParent().getParent()).findViewById(androidx.appcompat.R.id.action_bar_title)).getText().toString());
        delete.performClick();
        settle();
        assertEquals(0, count(where));
        await(() -> rows.getAdapter().getItemCount() == 0);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(0, ((DocumentLineAdapter) rows.getAdapter()).getSelectedCount());

        // back leaves the focused search field first, then the up arrow leaves the editor
        View search = editor.findViewById(R.id.etDocumentoFiltrarArticulo);
        search.requestFocus();
        editor.onBackPressed();
        assertFalse(search.hasFocus());
        assertFalse(editor.isFinishing());
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
    }

    /** From today's route a client's menu creates an order for that client, which opens on its tabs. */
    @Test
    public void anOrderIsCreatedFromARoutesClient() throws Exception {
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainRutas).performClick();
        Activity routes = open(shadowOf(main).getNextStartedActivity());
        clickRow(routes, R.id.lstRutas, 0);
        assertEquals("Hotel Miramar", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView options = dialog().getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).equals(routes.getString(R.string.popup_rutas_crear_documento))) ActDocumentoResumenTest.tapRow(options, i);
        }
        settle();
        RecyclerView types = ((DialogFragment) ((androidx.appcompat.app.AppCompatActivity) routes).getSupportFragmentManager()
                .findFragmentByTag("DIALOG_MENU")).getDialog().findViewById(R.id.rvMenuOpcTest);
        types.measure(1000, 1000);
        types.layout(0, 0, 1000, 1000);
        for (int i = 0; i < types.getAdapter().getItemCount(); i++) {
            View type = types.findViewHolderForAdapterPosition(i).itemView;
            if (routes.getString(R.string.valor_documento_pedido).equals(((TextView) type.findViewById(R.id.tvMenuOpcionTitulo)).getText().toString())) {
                type.performClick();
            }
        }
        int orders = count("DOCUMENTOS WHERE TIPO='P' AND CLIENTE=2");
        ActDocumento editor = (ActDocumento) open(shadowOf(routes).getNextStartedActivity());
        assertEquals(orders + 1, count("DOCUMENTOS WHERE TIPO='P' AND CLIENTE=2"));
        assertEquals(4, editor.<TabLayout>findViewById(R.id.tabsDocumento).getTabCount());
        assertEquals("Hotel Miramar", ((TextView) editor.findViewById(R.id.tvDocumentoClienteNombre)).getText().toString());
    }
}
