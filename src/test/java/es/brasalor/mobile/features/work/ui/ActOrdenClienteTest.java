/*
 * Checks that editing the client of a stored work order saves the change on that same order. The
 * test inserts a client and an order straight through DatabaseFacade and opens ActOrdenCliente
 * with the order's local id. It types a name, leaves with back, accepts the save dialog, then
 * reads the order back by id.
 */
package es.brasalor.mobile.features.work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.jobs.Order;
import es.brasalor.mobile.R;

/** Editing the client of a stored work order saves the order in place and returns OK. */
@RunWith(RobolectricTestRunner.class)
public class ActOrdenClienteTest {

    /**
     * Resets the install state through the incidents test's helper, so the next test starts from a
     * fresh install.
     */
    @After
    public void forgetInstall() throws ReflectiveOperationException {
        es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void editedClientIsSavedOnTheStoredOrder() {
        DatabaseFacade db = DatabaseFacade.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        Order order = new Order();
        order.setClientId(db.insertClient(new Client()));
        order.setSymbol('*');
        order.setMarker('*');
        // createWorkOrder returns the order's local id, which is passed as the "key_orden_autonum"
        // extra so the screen loads this order.
        int id = db.createWorkOrder(order);
        db.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActOrdenCliente.class).putExtra("key_orden_autonum", id);
        ActOrdenCliente activity = Robolectric.buildActivity(ActOrdenCliente.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.etPersonalNombre)).setText("Talleres Norte");
        // Back does not close the screen here. It shows the save dialog, and that fragment only
        // exists after the main looper is idled.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_guardar_orden")).getDialog();
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idled again so the save and finish() queued by the click run before the assertions.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        db.open();
        // findLatest reads the order again by the same id, which proves the edit updated this
        // order rather than creating another.
        assertEquals("Talleres Norte", db.findLatest(id).getClientName());
        db.close();
    }
}
