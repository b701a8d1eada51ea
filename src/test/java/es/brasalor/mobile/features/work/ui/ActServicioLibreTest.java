package es.brasalor.mobile.features.work.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static es.brasalor.mobile.features.work.ui.ActOrdenTest.number;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;

/** A free service, with no order, for a client picked from the clients list: stored, then opened as a visit of the device's worker. */
@RunWith(RobolectricTestRunner.class)
public class ActServicioLibreTest {

    @After
    public void stopServer() throws ReflectiveOperationException {
        ActOrdenTest.server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void freeServiceIsCreatedForThePickedClientAndOpens() throws Exception {
        ActOrdenTest.restoreOrder();
        int client = number("SELECT MIN(AUTONUM) FROM CLIENTES");
        ActServicioLibre screen = Robolectric.buildActivity(ActServicioLibre.class, new Intent(getApplication(), ActServicioLibre.class)).setup().get();
        screen.findViewById(R.id.btnServSinOrdenClienteSeleccionar).performClick();
        Intent pick = Shadows.shadowOf(screen).getNextStartedActivity();
        Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("CLIENTE", client));
        settle();
        screen.findViewById(R.id.btnOrdenNuevaCrear).performClick();
        settle();

        int service = number("SELECT MAX(AUTONUM) FROM SERVICIOS");
        assertEquals(client, number("SELECT CLIENTE FROM SERVICIOS WHERE ID_ORDEN IS NULL AND AUTONUM=" + service));
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(service, opened.getIntExtra("servicio_autonum", 0));
        Robolectric.buildActivity(ActServicio.class, opened).setup();
        settle();
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS WHERE AUTONUM=" + service));
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS_TRABAJOS WHERE AUTONUM=" + service));
    }
}
