/*
 * Restores a server-backed order through ActOrdenTest.restoreOrder and opens ActOrdenDetalles in
 * modify mode on it. The test edits the work text through a dialog and picks another delivery
 * address in ActDomicilioElegir, handing the picker's result back by hand. It then saves. The
 * checks cover the shown phone, the stored text and the order's employee rows, which must survive
 * the edit.
 */
package es.brasalor.mobile.features.work.ui;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static es.brasalor.mobile.features.work.ui.ActOrdenTest.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;

/** Editing a restored order's header keeps the order and its employees. */
@RunWith(RobolectricTestRunner.class)
public class ActOrdenDetallesTest {

    /**
     * The server is ActOrdenTest's static one, started by restoreOrder. It must be stopped before
     * forgetting the install so the next test can start its own.
     */
    @After
    public void stopServer() throws ReflectiveOperationException {
        ActOrdenTest.server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /**
     * Depth-first search of a view tree that returns the first EditText found, or null when there
     * is none. It lets the dialog's input be found without knowing its id.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void editedWorkToDoIsSavedOnTheOrderWithItsEmployees() throws Exception {
        int order = ActOrdenTest.restoreOrder();
        // "servicio_modificar" selects editing an existing order. "autonum_orden" carries the
        // local id that restoreOrder returned.
        Intent intent = new Intent(getApplication(), ActOrdenDetalles.class).putExtra("servicio_accion", "servicio_modificar").putExtra("autonum_orden", order);
        ActOrdenDetalles screen = Robolectric.buildActivity(ActOrdenDetalles.class, intent).setup().get();
        settle();
        screen.findViewById(R.id.tvOrdenNuevaTrabajoRealizadoDetalle).performClick();
        settle();
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog_orden_trabajo")).getDialog();
        // The text ends with a space. The later assertion expects it stored without that space.
        editText(dialog.getWindow().getDecorView()).setText("Cafetera no calienta ni muele ");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        // the client's delivery address picked from its list: the order takes that address's phone
        screen.findViewById(R.id.btnOrdenNuevaDomicilioSeleccionarOtro).performClick();
        // The address button starts the picker. Robolectric only records that Intent, so the
        // picker is built from it separately.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        android.app.Activity addresses = Robolectric.buildActivity(es.brasalor.mobile.features.clients.ui.ActDomicilioElegir.class, pick).setup().get();
        settle();
        // Row 1 is the list's second address, whose phone the next assertion expects on the order
        // screen.
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(addresses.findViewById(R.id.lstSeleccion), 1);
        // The picker's result code and Intent are delivered to the order screen by hand, as the
        // system would on return.
        shadowOf(screen).receiveResult(pick, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        settle();
        assertEquals("986000200", ((android.widget.TextView) screen.findViewById(R.id.tvOrdenNuevaClienteTelefono)).getText().toString());
        screen.findViewById(R.id.btnOrdenNuevaCrear).performClick();
        settle();

        assertTrue(screen.isFinishing());
        DatabaseFacade db = DatabaseFacade.getInstance(getApplication());
        db.open();
        // Expects the stored work text without the trailing space typed into the dialog.
        assertEquals("Cafetera no calienta ni muele", db.findLatest(order).getSku());
        db.close();
        // number returns the first row's first column, or 0 when there are no rows. This therefore
        // checks that the order still has an employee row and that the first one is 7.
        assertEquals(7, number("SELECT EMPLEADO FROM ORDENES_EMPLEADOS WHERE AUTONUM=" + order));
    }
}
