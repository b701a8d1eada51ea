package es.brasalor.mobile.features.work.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static es.brasalor.mobile.features.work.ui.ActOrdenTest.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;

/** A material line of an article on a service: its quantity raised by one and stored with the tariff and its price, the total being quantity times price. */
@RunWith(RobolectricTestRunner.class)
public class ActServicioTrabajoMaterialTest {

    @After
    public void stopServer() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        ActOrdenTest.server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void articleLineIsStoredWithItsQuantityTariffPriceAndTotal() throws Exception {
        int order = ActOrdenTest.restoreOrder();
        ActOrdenTest.newService(order);
        settle();
        int service = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + order);
        Intent intent = new Intent(getApplication(), ActServicioTrabajoMaterial.class).putExtra("servicio_accion", "linea_nueva")
                .putExtra("servicio_autonum", service).putExtra("articulo_autonum", 1).putExtra("tarifa", 1);
        ActServicioTrabajoMaterial screen = Robolectric.buildActivity(ActServicioTrabajoMaterial.class, intent).setup().get();
        settle();
        screen.findViewById(R.id.btnServLineaCantidadMas).performClick();
        screen.findViewById(R.id.btnServLineaInsertar).performClick();
        settle();
        assertTrue(screen.isFinishing());
        String line = " FROM SERVICIOS_MATERIALES WHERE ARTICULO_AUTONUM=1 AND TARIFA=1 AND AUTONUM=" + service;
        assertEquals(200, number("SELECT CANTIDAD * 100" + line));
        // The article counts in boxes and units: the units the line starts with leave the tariff's price in place.
        assertEquals(number("SELECT PVP * 100 FROM PRECIOSVENTA WHERE AUTONUM=1 AND TARIFA=1"), number("SELECT PRECIO * 100" + line));
        assertEquals(number("SELECT CANTIDAD * PRECIO * 100" + line), number("SELECT TOTAL * 100" + line));
    }
}
