package es.brasalor.mobile.features.loads.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.context;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActCatalogo;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.service.sync.SyncFunctions;
import stubs.server.StubServer;

/** Loads from the main screen's tile: the restored one listed; a new load gets a line with sizes and colours and a plain one, is closed, queued and sent. */
@RunWith(RobolectricTestRunner.class)
public class ActCargasTest {
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void newLoadWithTwoLinesIsQueuedAndSent() throws Exception {
        server = ActIncidenciasTest.restore();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        ActCargas list = (ActCargas) es.brasalor.mobile.features.charges.ui.ActCobroTest.open(ActIncidenciasTest.fromMain(R.id.menu_main_cargas));
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.lstCargas)).getAdapter().getItemCount());

        ActCarga load = (ActCarga) es.brasalor.mobile.features.charges.ui.ActCobroTest.open(new Intent(context(), ActCarga.class)
                .putExtra("carga_accion", "carga_accion_nuevo").putExtra("CARGA_TIPO", 'C'));
        load.findViewById(R.id.fbCargasAction).performClick();
        Intent catalog = shadowOf(load).getNextStartedActivity();
        assertEquals(ActCatalogo.class.getName(), catalog.getComponent().getClassName());
        for (int article : new int[] {3, 2}) {
            // the line screen as the catalogue opens it for the chosen article
            Intent opened = new Intent(context(), ActCargaLinea.class).putExtra("accion", "carga_nueva_linea")
                    .putExtra("linea_articulo_autonum", article).putExtra("carga_ejercicio", catalog.getIntExtra("CARGA_EJERCICIO", 0))
                    .putExtra("carga_canal", catalog.getIntExtra("CARGA_CANAL", 0)).putExtra("carga_tipo", catalog.getCharExtra("CARGA_TIPO", '*'))
                    .putExtra("carga_numero", catalog.getIntExtra("CARGA_NUMERO", 0));
            ActCargaLinea line = Robolectric.buildActivity(ActCargaLinea.class, opened).setup().get();
            settle();
            if (article == 3) {
                line.onAceptar("dialog_cantidad_talla", new BigDecimal(3), "2");
            }
            line.findViewById(R.id.btnCarLineaInsertar).performClick();
            settle();
            assertTrue(line.isFinishing());
        }
        shadowOf(load).receiveResult(catalog, Activity.RESULT_OK, new Intent().putExtra("requestCode", 601));
        settle();
        assertEquals(2, ((RecyclerView) load.findViewById(R.id.lstCargaLineas)).getAdapter().getItemCount());
        assertEquals(1, count("CARGAS_LINEAS_DETALLES WHERE CANTIDAD=3"));

        load.onPositive("dialog_carga_guardar", null);
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CARGAS'"));
        SyncFunctions.getInstance().synchronize(load);
        String sent = null;
        for (Map<String, String> request : server.received()) {
            if ("CARGAS".equals(request.get("TABLA"))) sent = request.get("DATOS");
        }
        assertTrue(sent, sent.contains("AGU15") && sent.contains("\"COLOR\":\"BL\""));
    }
}
