package es.brasalor.mobile.features.clients.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.clients.DocumentRecord;
import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;

/** A client opens with its name in the header, and every tab of its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ActClienteTest {

    @Test
    public void opensAClientOnEveryTab() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings s = AppSettings.getInstance(app);
        s.setPermAccessSales(true); s.setPermAccessDocuments(true); s.setPermAccessIncidents(true); s.setPermAccessPayments(true);
        DatabaseFacade db = DatabaseFacade.getInstance(app);
        db.open();
        int id = db.insertClient(new DocumentRecord("Bar Pepe", "Pepe", "B123", "Calle 1", "", null, "36001", "Pontevedra",
                "Pontevedra", "España", "34", "986000000", "", "", "Pepe", "pepe@x.es", 0, 0, null, null, null, 0, 0.0, 0.0));
        db.close();
        Intent intent = new Intent(app, ActCliente.class).putExtra("CLIENTE", id);
        ActCliente act = Robolectric.buildActivity(ActCliente.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = act.findViewById(R.id.vpClienteTabs);
        assertEquals("[0] Bar Pepe", ((TextView) act.findViewById(R.id.tvClienteNombre)).getText().toString());
        for (int i = 0; i < pager.getAdapter().getItemCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
