package es.brasalor.mobile.features.expenses.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.context;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    private static int listed(Intent intent) throws Exception {
        ActGastos list = (ActGastos) es.brasalor.mobile.features.charges.ui.ActCobroTest.open(intent);
        return ((RecyclerView) list.findViewById(R.id.lstGastos)).getAdapter().getItemCount();
    }

    @Test
    public void newExpenseNeedsItsTypeAndIsQueuedAndListed() throws Exception {
        server = ActIncidenciasTest.restore();
        assertEquals(1, listed(ActIncidenciasTest.fromMain(R.id.menu_main_gastos)));
        Intent restored = new Intent(context(), ActGasto.class).putExtra("gasto_accion", "gasto_consultar")
                .putExtra("gasto_ejercicio", 2026).putExtra("gasto_canal", 1).putExtra("gasto_autonum", 1);
        ActGasto shown = Robolectric.buildActivity(ActGasto.class, restored).setup().get();
        assertEquals("Gasóleo", ((EditText) shown.findViewById(R.id.etGastoDetalle)).getText().toString());

        ActGasto activity = Robolectric.buildActivity(ActGasto.class,
                new Intent(context(), ActGasto.class).putExtra("gasto_accion", "gasto_crear")).setup().get();
        ((EditText) activity.findViewById(R.id.etGastoDetalle)).setText("Peaje autopista");
        activity.findViewById(R.id.btnGastoCrear).performClick();
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_falta_tipo"));

        ExpandableListView types = activity.findViewById(R.id.lstGastoTipo);
        types.expandGroup(0);
        types.performItemClick(null, 1, 0);
        activity.findViewById(R.id.btnGastoCrear).performClick();
        settle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_gasto_guardar");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(1, count("GASTOS WHERE DESCRIPCION='Peaje autopista' AND TIPO='COM'"));
        assertEquals(1, count("MOVIMIENTOS WHERE TABLA='CAJA_GASTOS'"));
        assertEquals(2, listed(new Intent(context(), ActGastos.class)));
        es.brasalor.mobile.service.sync.SyncFunctions.getInstance().synchronize(activity);
        assertTrue(server.received().stream().anyMatch(r -> "CAJA_GASTOS".equals(r.get("TABLA")) && r.get("DATOS").contains("Peaje autopista")));
        assertEquals(0, count("MOVIMIENTOS WHERE TABLA='CAJA_GASTOS'"));
    }
}
