package es.brasalor.mobile.features.work.ui;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static es.brasalor.mobile.features.work.ui.ActOrdenTest.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;

/** A work line of a service: saved for the service's team, refused when no employee is on it. */
@RunWith(RobolectricTestRunner.class)
public class ActServicioTrabajoTest {

    @After
    public void stopServer() throws ReflectiveOperationException {
        ActOrdenTest.server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** Opens a new line from the service screen's button, writes what was done and saves it. */
    static ActServicioTrabajo saveNewLine(ActServicio service, String done) throws InterruptedException {
        service.findViewById(R.id.btnServTrabajosNuevo).performClick();
        Intent intent = Shadows.shadowOf(service).getNextStartedActivity();
        ActServicioTrabajo line = Robolectric.buildActivity(ActServicioTrabajo.class, intent).setup().get();
        ((TextView) line.findViewById(R.id.etServEmpleadoTrabajoRealizadoDetalle)).setText(done);
        Shadows.shadowOf(line).clickMenuItem(R.id.opc_servicio_empleado_guardar);
        settle();
        return line;
    }

    @Test
    public void newLineIsSavedForTheTeamAndRefusedWithoutEmployees() throws Exception {
        int order = ActOrdenTest.restoreOrder();
        ActServicio service = ActOrdenTest.newService(order);
        settle();
        int id = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + order);

        assertTrue(saveNewLine(service, "Cambio de resistencia").isFinishing());
        assertEquals(2, number("SELECT COUNT(*) FROM SERVICIOS_TRABAJOS WHERE AUTONUM=" + id));
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS_TRABAJOS_EMPLEADOS WHERE LINEA=2 AND AUTONUM=" + id));

        ActOrdenTest.execute("DELETE FROM SERVICIOS_EMPLEADOS WHERE AUTONUM=" + id);
        ActServicioTrabajo refused = saveNewLine(service, "Revisión de la bomba");
        assertFalse(refused.isFinishing());
        assertNotNull(refused.getSupportFragmentManager().findFragmentByTag("dialog_datos_requeridos"));
        assertEquals(2, number("SELECT COUNT(*) FROM SERVICIOS_TRABAJOS WHERE AUTONUM=" + id));
    }
}
