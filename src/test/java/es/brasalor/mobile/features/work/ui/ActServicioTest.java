package es.brasalor.mobile.features.work.ui;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static es.brasalor.mobile.features.work.ui.ActOrdenTest.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import org.robolectric.Robolectric;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.dialog.MenuBottomSheet;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;

/** A service visit on a restored order: its team, its first work line, and sending it. */
@RunWith(RobolectricTestRunner.class)
public class ActServicioTest {

    @After
    public void stopServer() throws ReflectiveOperationException {
        ActOrdenTest.server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** Picks an option of the screen's bottom-sheet menu, as a tap on it does. */
    static void pickOption(ActServicio screen, int option) throws Exception {
        Shadows.shadowOf(screen).clickMenuItem(R.id.opc_servicio_menu);
        settle();
        MenuBottomSheet sheet = (MenuBottomSheet) screen.getSupportFragmentManager().findFragmentByTag("menu_bottom_dialog");
        java.lang.reflect.Field listener = MenuBottomSheet.class.getDeclaredField("listener");
        listener.setAccessible(true);
        View item = new View(screen);
        item.setId(option);
        ((MenuBottomSheet.MenuItemListener) listener.get(sheet)).onItemClick(item, 0);
        settle();
    }

    static void confirm(ActServicio screen, String tag) throws InterruptedException {
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Sending is refused while the service holds no hours and no material; with a material line it is sent and its lines closed. */
    @Test
    public void newServiceTakesTheOrdersTeamAndIsSentOnceItHoldsMaterial() throws Exception {
        int order = ActOrdenTest.restoreOrder();
        ActServicio screen = ActOrdenTest.newService(order);
        settle();
        int service = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + order);
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS WHERE AUTONUM=" + service));
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS_EMPLEADOS WHERE AUTONUM=" + service));
        assertEquals(7, number("SELECT EMPLEADO FROM SERVICIOS_TRABAJOS_EMPLEADOS WHERE AUTONUM=" + service));

        pickOption(screen, R.id.menu_servicio_enviar);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("dialog_servicio"));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog_servicio_guardar"));

        screen.findViewById(R.id.btnServMaterialesConcepto).performClick();
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        ActServicioTrabajoMaterial material = Robolectric.buildActivity(ActServicioTrabajoMaterial.class, intent).setup().get();
        settle();
        material.findViewById(R.id.btnServLineaInsertar).performClick();
        settle();
        assertTrue(material.isFinishing());
        Shadows.shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, number("SELECT COUNT(*) FROM SERVICIOS_MATERIALES WHERE TEMPORAL=0 AND AUTONUM=" + service));

        pickOption(screen, R.id.menu_servicio_enviar);
        confirm(screen, "dialog_servicio_guardar");
        assertTrue(screen.isFinishing());
        assertEquals(1, number("SELECT FINALIZADO FROM SERVICIOS_TRABAJOS WHERE AUTONUM=" + service));
        assertEquals(1, number("SELECT ESTADO FROM SERVICIOS WHERE AUTONUM=" + service));
    }
}
