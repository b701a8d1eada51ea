package es.brasalor.mobile.features.docs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import app.dalrania.DocumentoTabClienteFragment;
import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** Editing a new order and its lines, on data restored from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActDocumentoLineaTest {
    private static final Context CONTEXT = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void restore() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = ActIncidenciasTest.restore();
    }

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** A new order for the restored client 1, as the documents list's new-document panel opens it. */
    static ActDocumento newOrder() {
        Intent nuevo = new Intent(CONTEXT, ActDocumento.class).putExtra("DOC_TIPO", 'P').putExtra("DOC_ACCION", "nuevo");
        ActDocumento editor = Robolectric.buildActivity(ActDocumento.class, nuevo).setup().get();
        ((DocumentoTabClienteFragment) editor.getSupportFragmentManager().findFragmentByTag("tab_cliente")).seleccionarCliente(1);
        return editor;
    }

    /** The line screen on the article, as the lines tab asks the editor for it. */
    static Intent lineScreen(ActDocumento editor, int article) {
        Bundle insert = new Bundle();
        insert.putString("DOC_ACCION", "documento_articulo_insertar");
        insert.putInt("articulo", article);
        editor.onFragmentInteraction(insert);
        return shadowOf(editor).getNextStartedActivity();
    }

    /** Saves the line and hands its result back to the editor, whose lines tab stores it. */
    static void save(ActDocumento editor, Intent lineIntent, ActDocumentoLinea line) throws InterruptedException {
        line.findViewById(R.id.btnDocLineaInsertar).performClick();
        ActIncidenciasTest.settle();
        assertTrue(line.isFinishing());
        shadowOf(editor).receiveResult(lineIntent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
        ActIncidenciasTest.settle();
    }

    static double number(String sql) {
        DatabaseFacade db = DatabaseFacade.getInstance(CONTEXT);
        db.open();
        try (Cursor cursor = db.getDatabase().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getDouble(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void aNewLineIsStoredWithItsArticleQuantityAndPriceAndTheTotalsFollow() throws Exception {
        ActDocumento editor = newOrder();
        Intent lineIntent = lineScreen(editor, 4);
        ActDocumentoLinea line = Robolectric.buildActivity(ActDocumentoLinea.class, lineIntent).setup().get();
        // two boxes of one unit, as the boxes dialog hands them back
        line.findViewById(R.id.etDocLineaCajas).performClick();
        line.onAcceptConfirmed(2, 2, -10);
        save(editor, lineIntent, line);
        editor.onBackPressed();

        String where = " FROM DOCUMENTOS_LINEAS WHERE TIPO='P' AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0);
        assertEquals(1, number("SELECT COUNT(*)" + where + " AND TEMPORAL=0 AND ARTICULO_AUTONUM=4 AND ARTICULO_CODIGO='MOL02'"), 0);
        assertEquals(2, number("SELECT CANTIDAD" + where), 0);
        assertEquals(189, number("SELECT PRECIO" + where), 0.001);
        assertEquals(378, number("SELECT TOTAL" + where), 0.001);
        String document = " FROM DOCUMENTOS WHERE TIPO='P' AND NUMERO=" + lineIntent.getIntExtra("documento_numero", 0);
        assertEquals(378, number("SELECT BRUTO" + document), 0.001);
        // the client's taxes: 21 % VAT and 5.2 % surcharge
        assertEquals(378 * 1.262, number("SELECT TOTAL" + document), 0.01);
    }
}
