package es.brasalor.mobile.features.time.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.count;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppSettings;
import es.brasalor.mobile.R;

/** The time clock: a period opened, paused, resumed and closed from its screen. */
@RunWith(RobolectricTestRunner.class)
public class ActPeriodoTest {

    @org.junit.After
    public void forgetInstall() throws ReflectiveOperationException {
        es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void periodClockedInAndOutKeepsItsMovements() {
        ActPeriodo activity = Robolectric.buildActivity(ActPeriodo.class).setup().get();
        activity.findViewById(R.id.btnPeriodoIniciar).performClick();
        AppSettings settings = AppSettings.getInstance(activity);
        int number = settings.getPeriodNumber();
        assertEquals(1, count("PERIODOS WHERE ESTADO=1 AND NUMERO=" + number));
        activity.findViewById(R.id.btnPeriodoPausar).performClick();
        activity.findViewById(R.id.btnPeriodoReanudar).performClick();
        activity.findViewById(R.id.btnPeriodoDetener).performClick();
        assertEquals(0, settings.getPeriodNumber());
        assertEquals(1, count("PERIODOS WHERE ESTADO IS NULL AND FECHA_FIN IS NOT NULL AND NUMERO=" + number));
        assertEquals(4, count("PERIODOS_MOVIMIENTOS WHERE NUMERO=" + number));
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.btnPeriodoIniciar).getVisibility());
    }
}
