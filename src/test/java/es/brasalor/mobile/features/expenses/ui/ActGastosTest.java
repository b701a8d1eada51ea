/*
 * Tests the expenses feature end to end against a started server. After the app's login and start,
 * the expenses list is opened from the main menu and the restored expense is checked. A new
 * expense is then refused while it has no type. Once a type is picked and the save confirmed, it
 * is stored, queued as a pending movement and listed. Finally a sync sends it and empties the
 * queue. Teardown closes the opened screens, stops the server and clears the process-wide
 * singletons.
 */
package es.brasalor.mobile.features.expenses.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.context;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.clickRow;
import static es.brasalor.mobile.features.charges.ui.ActCobroTest.open;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** Expenses from the main screen's tile: the restored one listed and shown; a new one refused without its type, then saved, queued, listed and sent by the sync. */
@RunWith(RobolectricTestRunner.class)
public class ActGastosTest {
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    /** The expenses screen from the main screen's menu item. */
    private static ActGastos expenses(android.app.Activity main) throws Exception {
        // Each call opens a fresh ActGastos from the main menu, so a later call shows the list as
        // reloaded from the database.
        shadowOf(main).clickMenuItem(R.id.menu_main_gastos);
        return (ActGastos) open(shadowOf(main).getNextStartedActivity());
    }

    private static int listed(ActGastos list) {
        // Counts the adapter's items, which reflects only what the screen has loaded by the time
        // this runs.
        return ((RecyclerView) list.findViewById(R.id.lstGastos)).getAdapter().getItemCount();
    }

    @Test
    public void newExpenseNeedsItsTypeAndIsQueuedAndListed() throws Exception {
        server = StubServer.start(android.net.Uri.parse(context().getString(R.string.RUTA_SERVIDOR)).getPort());
        android.app.Activity main = es.brasalor.mobile.StartApp.follow("BRA/ana/vidal2026");
        ActGastos list = expenses(main);
        // The single listed expense comes from the restore. It is the one whose detail the opened
        // screen shows as "Gasóleo".
        assertEquals(1, listed(list));
        clickRow(list, R.id.lstGastos, 0);
        ActGasto shown = (ActGasto) open(shadowOf(list).getNextStartedActivity());
        assertEquals("Gasóleo", ((EditText) shown.findViewById(R.id.etGastoDetalle)).getText().toString());

        list.findViewById(R.id.fabGastosNuevo).performClick();
        ActGasto activity = (ActGasto) open(shadowOf(list).getNextStartedActivity());
        ((EditText) activity.findViewById(R.id.etGastoDetalle)).setText("Peaje autopista");
        activity.findViewById(R.id.btnGastoCrear).performClick();
        settle();
        // Saving without a type shows the missing-type dialog instead of the save confirmation.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_falta_tipo"));

        ExpandableListView types = activity.findViewById(R.id.lstGastoTipo);
        // Its header opens the types; the first type below it is picked.
        for (int row = 0; row < 2; row++) {
            // After the header row expands the group, row 1 is the first type. The TIPO='COM'
            // check below depends on that row.
            es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(types, row);
        }
        activity.findViewById(R.id.btnGastoCrear).performClick();
        settle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_gasto_guardar");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(1, count("GASTOS WHERE DESCRIPCION='Peaje autopista' AND TIPO='COM'"));
        // Saving also queues one pending movement for CAJA_GASTOS, which the sync below has to
        // send and remove.
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CAJA_GASTOS'"));
        // A freshly opened list shows the restored expense plus the new one, which makes 2.
        assertEquals(2, listed(expenses(main)));
        es.brasalor.mobile.service.sync.SyncFunctionsTest.syncFromMain(main, server, "CAJA_GASTOS");
        // A received record matches when its table is CAJA_GASTOS and its DATOS payload contains
        // the new description.
        assertTrue(server.received().stream().anyMatch(r -> "CAJA_GASTOS".equals(r.get("TABLA")) && r.get("DATOS").contains("Peaje autopista")));
        // Once the server has the expense, no movement for CAJA_GASTOS is left in the queue.
        assertEquals(0, count("MOVIMIENTOS WHERE TABLA='CAJA_GASTOS'"));
    }
}
