/*
 * Drives a service of order 500 through its work-line screen, ActServicioTrabajo.
 * newServiceFromTheStart opens the order and a new service, and the material tests reuse it.
 * saveNewLine and pickEnd act on a line screen the way a user would, through its button, menu and
 * time picker. The tests then read the resulting rows from the database with number. A line screen
 * that is finishing after the save means the line was accepted; one still open with a dialog means
 * it was refused.
 */
package es.brasalor.mobile.features.work.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static es.brasalor.mobile.features.work.ui.ActOrdenTest.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.Calendar;

import com.google.android.material.timepicker.MaterialTimePicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;

/** A work line of a service: saved for the service's team, refused when no employee is on it. */
@RunWith(RobolectricTestRunner.class)
public class ActServicioTrabajoTest {

    /**
     * Each test leaves the opened screens, ActOrdenTest's static server and the install behind.
     * They are cleared here so the next test starts from nothing.
     */
    @After
    public void stopServer() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        ActOrdenTest.server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** From the start, order 500 opened from the work-orders tile and a new service from its button; gives the service's screen. */
    static ActServicio newServiceFromTheStart() throws Exception {
        ActOrden order = ActOrdenTest.openOrder();
        order.findViewById(R.id.fbOrdenNuevoServicio).performClick();
        settle();
        // The service screen is the activity the order screen started on the button's click,
        // opened from its intent.
        return (ActServicio) es.brasalor.mobile.features.charges.ui.ActCobroTest.open(Shadows.shadowOf(order).getNextStartedActivity());
    }

    /** Opens a new line from the service screen's button, writes what was done and saves it. */
    static ActServicioTrabajo saveNewLine(ActServicio service, String done) throws Exception {
        service.findViewById(R.id.btnServTrabajosNuevo).performClick();
        // The line screen is opened from the intent that the service screen started.
        Intent intent = Shadows.shadowOf(service).getNextStartedActivity();
        ActServicioTrabajo line = (ActServicioTrabajo) es.brasalor.mobile.features.charges.ui.ActCobroTest.open(intent);
        ((TextView) line.findViewById(R.id.etServEmpleadoTrabajoRealizadoDetalle)).setText(done);
        // The save goes through the menu item rather than a button; the caller checks isFinishing
        // to tell an accepted save from a refused one.
        Shadows.shadowOf(line).clickMenuItem(R.id.opc_servicio_empleado_guardar);
        settle();
        return line;
    }

    @Test
    public void newLineIsSavedForTheTeamAndRefusedWithoutEmployees() throws Exception {
        ActServicio service = newServiceFromTheStart();
        int id = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500"));

        assertTrue(saveNewLine(service, "Cambio de resistencia").isFinishing());
        // The count is 2 after one save, so the new service already holds one line (LINEA=1, the
        // one the next test edits) and the saved line is LINEA=2.
        assertEquals(2, number("SELECT COUNT(*) FROM SERVICIOS_TRABAJOS WHERE AUTONUM=" + id));
        // The new line gets the service's team, which here contains employee 7.
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS_TRABAJOS_EMPLEADOS WHERE LINEA=2 AND AUTONUM=" + id));

        // Removing every employee of the service leaves the next line with no team, and that is
        // the case which must be refused.
        ActOrdenTest.execute("DELETE FROM SERVICIOS_EMPLEADOS WHERE AUTONUM=" + id);
        ActServicioTrabajo refused = saveNewLine(service, "Revisión de la bomba");
        assertFalse(refused.isFinishing());
        assertNotNull(refused.getSupportFragmentManager().findFragmentByTag("dialog_datos_requeridos"));
        // The refused save adds no row, so the count stays at 2.
        assertEquals(2, number("SELECT COUNT(*) FROM SERVICIOS_TRABAJOS WHERE AUTONUM=" + id));
    }

    /** Answers the end-time picker of a line screen with the given time. */
    static void pickEnd(ActServicioTrabajo line, int hour, int minute) throws InterruptedException {
        // Clicking the end-time row shows a MaterialTimePicker tagged
        // "dialog_seleccionar_hora_fin". The time is set on the picker and confirmed with its OK
        // button.
        line.findViewById(R.id.lytServEmpleadoHoraFin).performClick();
        settle();
        MaterialTimePicker picker = (MaterialTimePicker) line.getSupportFragmentManager().findFragmentByTag("dialog_seleccionar_hora_fin");
        picker.setHour(hour);
        picker.setMinute(minute);
        picker.getDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        settle();
    }

    /** A finished line (10:00 to 12:00) opened from the service's list of lines: an end before its start is refused; an end at 13:30 gives 3.5 hours, and the total is hours times price less the discount. */
    @Test
    public void endBeforeStartIsRefusedAndTheHoursAndTotalFollowTheEnd() throws Exception {
        ActServicio service = newServiceFromTheStart();
        int id = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500"));
        Calendar start = Calendar.getInstance();
        // The start is fixed at 10:00:00. Milliseconds are zeroed as well, so the stored start
        // falls exactly on the hour.
        start.set(2026, Calendar.DECEMBER, 14, 10, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        // 7200000 ms is 2 hours, so the end is 12:00, in step with HORAS=2 and a finished line.
        ActOrdenTest.execute("UPDATE SERVICIOS_TRABAJOS SET HORA_INICIO=" + start.getTimeInMillis() + ", HORA_FIN=" + (start.getTimeInMillis() + 7200000)
                + ", HORAS=2, FINALIZADO=1 WHERE AUTONUM=" + id);
        // Up to 10 settle rounds give the service's list time to show the line before its first
        // row is clicked.
        for (int i = 0; i < 10 && ((androidx.recyclerview.widget.RecyclerView) service.findViewById(R.id.lstServTrabajos)).getAdapter().getItemCount() < 1; i++) settle();
        es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow(service, R.id.lstServTrabajos, 0);
        ActServicioTrabajo line = (ActServicioTrabajo) es.brasalor.mobile.features.charges.ui.ActCobroTest.open(Shadows.shadowOf(service).getNextStartedActivity());

        // 9:00 falls before the 10:00 start and raises the "dialog_error_hora_fin" dialog.
        pickEnd(line, 9, 0);
        assertNotNull(line.getSupportFragmentManager().findFragmentByTag("dialog_error_hora_fin"));
        pickEnd(line, 13, 30);
        Shadows.shadowOf(line).clickMenuItem(R.id.opc_servicio_empleado_guardar);
        settle();
        assertTrue(line.isFinishing());
        // 10:00 to 13:30 is 3.5 hours, stored as 350 once multiplied by 100.
        assertEquals(350, number("SELECT HORAS * 100 FROM SERVICIOS_TRABAJOS WHERE LINEA=1 AND AUTONUM=" + id));
        // TOTAL = HORAS × PRECIO × (1 − DTO/100), so TOTAL × 100 = HORAS × PRECIO × (100 − DTO).
        // For example, 3.5 × 40 × 90 = 12600, which is a total of 126.00. Both sides are rounded
        // so that floating-point error does not split them.
        assertEquals(number("SELECT ROUND(HORAS * PRECIO * (100 - DTO)) FROM SERVICIOS_TRABAJOS WHERE LINEA=1 AND AUTONUM=" + id),
                number("SELECT ROUND(TOTAL * 100) FROM SERVICIOS_TRABAJOS WHERE LINEA=1 AND AUTONUM=" + id));
    }
}
