package es.brasalor.mobile.features.work.ui;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** A past service of the client, restored from the stand-in server, in detail, as the order's history opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActServicioHistoricoTest {
    private StubServer server;

    @After
    public void stop() throws ReflectiveOperationException {
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void restoredServiceIsShownInDetail() throws Exception {
        server = ActIncidenciasTest.restore();
        DatabaseFacade db = DatabaseFacade.getInstance(getApplication());
        db.open();
        int client, number;
        try (Cursor row = db.getDatabase().rawQuery("SELECT CLIENTE, AUTONUM FROM SERVICIOS_HISTORIAL", null)) {
            row.moveToFirst();
            client = row.getInt(0);
            number = row.getInt(1);
        }
        db.close();
        ActServicioHistorico activity = Robolectric.buildActivity(ActServicioHistorico.class, new Intent(getApplication(), ActServicioHistorico.class)
                .putExtra("key_cliente", client).putExtra("historico_autonum", number)).setup().get();
        TextView done = activity.findViewById(R.id.tvHistoricoTrabajoRealizado);
        for (int i = 0; i < 50 && done.getText().length() == 0; i++) ActIncidenciasTest.settle();
        assertEquals("Revisión anual", ((TextView) activity.findViewById(R.id.tvHistoricoTrabajoRealizar)).getText().toString());
        assertEquals("Cambio de junta", done.getText().toString());
        assertEquals("Hotel Miramar", ((TextView) activity.findViewById(R.id.tvHistoricoClienteNombre)).getText().toString());
    }

    @Test
    public void anUnknownServiceClosesTheScreen() throws Exception {
        server = ActIncidenciasTest.restore();
        ActServicioHistorico activity = Robolectric.buildActivity(ActServicioHistorico.class, new Intent(getApplication(), ActServicioHistorico.class)
                .putExtra("key_cliente", 1).putExtra("historico_autonum", 999)).setup().get();
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) ActIncidenciasTest.settle();
        assertTrue(activity.isFinishing());
    }
}
