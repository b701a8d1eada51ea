package es.brasalor.mobile.features.docs.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dalrania.DocumentoTabClienteFragment;
import app.database.DatabaseFacade;
import app.document.Document2;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sales documents, from the main screen's documents tile, on data restored from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActDocumentosTest {
    private StubServer server;

    /** Logs in and runs the first restore, as ActLogin and ActDatosRestablecer do. */
    @Before
    public void restore() {
        server = ActIncidenciasTest.restore();
    }

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        // background loads of this test's screens keep the old facade, not the next test's
        ActIncidenciasTest.forgetInstall();
    }

    /** Runs the main looper until the screen's background work has shown its result. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newOrderForAClientIsStoredAndOpensTheLineScreenOnIt() {
        Intent nuevo = new Intent(RuntimeEnvironment.getApplication(), ActDocumento.class).putExtra("DOC_TIPO", 'P').putExtra("DOC_ACCION", "nuevo");
        ActDocumento editor = Robolectric.buildActivity(ActDocumento.class, nuevo).setup().get();
        ((DocumentoTabClienteFragment) editor.getSupportFragmentManager().findFragmentByTag("tab_cliente")).seleccionarCliente(1);

        Bundle insert = new Bundle();
        insert.putString("DOC_ACCION", "documento_articulo_insertar");
        insert.putInt("articulo", 1);
        editor.onFragmentInteraction(insert);
        Intent lineIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActDocumentoLinea.class.getName(), lineIntent.getComponent().getClassName());
        DatabaseFacade db = DatabaseFacade.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        Document2 order = db.getFor(lineIntent.getIntExtra("documento_ejercicio", 0), lineIntent.getIntExtra("documento_numero", 0),
                lineIntent.getIntExtra("documento_canal", 0), 'P');
        db.close();
        assertEquals(1, order.getHeaderId());
        assertEquals(4, editor.<TabLayout>findViewById(R.id.tabsDocumento).getTabCount());
    }

    @Test
    public void listShowsTheRestoredDocuments() throws InterruptedException {
        ActDocumentos list = Robolectric.buildActivity(ActDocumentos.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.lstUltimosDocumentos);
        await(() -> rows.getAdapter().getItemCount() > 0);
        DatabaseFacade db = DatabaseFacade.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        try (Cursor stored = db.getDatabase().rawQuery("SELECT COUNT(*) FROM DOCUMENTOS", null)) {
            stored.moveToFirst();
            assertTrue(stored.getInt(0) >= 3);
            assertEquals(stored.getInt(0), rows.getAdapter().getItemCount());
        } finally {
            db.close();
        }
    }
}
