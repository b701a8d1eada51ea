package es.brasalor.mobile.features.work.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.clients.DocumentRecord;
import app.database.DatabaseFacade;
import app.jobs.Order;
import app.jobs.Schedule;
import app.jobs.WorkStep;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;

/** The work-order list shows a stored order. */
@RunWith(RobolectricTestRunner.class)
public class ActOrdenesTest {

    /** On a fresh install, stores an order of a new client for employee 7, this device's worker, as the app's facade does; returns its id. */
    static int storeOrder(Context context) throws ReflectiveOperationException {
        es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.forgetInstall();
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        db.open();
        Order order = new Order();
        order.setClientId(db.insertClient(new DocumentRecord()));
        order.setClientName("Talleres Norte");
        order.setStart(System.currentTimeMillis());
        order.setSymbol('*');
        order.setMarker('*');
        int id = db.countRows(order);
        db.insertCategoryItem(new WorkStep(7, "Luis", null, 0, 0, null, 0));
        db.saveGroup2(new Schedule(id, 0, System.currentTimeMillis(), 7));
        db.close();
        AppSettings.getInstance(context).setWorker1(7);
        return id;
    }

    @Test
    public void storedOrderIsListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        storeOrder(context);
        ActOrdenes list = Robolectric.buildActivity(ActOrdenes.class, new Intent(context, ActOrdenes.class)).setup().get();
        RecyclerView orders = list.findViewById(R.id.lstOrdenes);
        for (int i = 0; i < 50 && orders.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, orders.getAdapter().getItemCount());
    }
}
