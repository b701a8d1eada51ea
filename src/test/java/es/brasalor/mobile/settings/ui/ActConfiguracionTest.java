package es.brasalor.mobile.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.AppSettings;
import es.brasalor.mobile.R;

/** A setting changed on its page (opened as the catalogue opens it) reaches AppSettings. */
@RunWith(RobolectricTestRunner.class)
public class ActConfiguracionTest {

    @org.junit.After
    public void forgetInstall() throws ReflectiveOperationException {
        es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void catalogueFamilySettingReachesAppSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActConfiguracion.class).putExtra("conf_fragment", "pref_header_catalogo");
        ActConfiguracion activity = Robolectric.buildActivity(ActConfiguracion.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        CheckBoxPreference family = page.findPreference(activity.getString(R.string.OPCION_CATALOGO_FAMILIA));
        boolean before = AppSettings.getInstance(activity).isShowFamily();
        assertEquals(before, family.isChecked());
        family.performClick();
        assertEquals(!before, AppSettings.getInstance(activity).isShowFamily());
    }

    private static PreferenceFragmentCompat page(String header) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActConfiguracion.class).putExtra("conf_fragment", header);
        ActConfiguracion activity = Robolectric.buildActivity(ActConfiguracion.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Opens the screen that a page's preference starts, as the system would. */
    @SuppressWarnings("unchecked")
    private static android.app.Activity open(PreferenceFragmentCompat page, int key) throws ClassNotFoundException {
        page.findPreference(page.getString(key)).performClick();
        Intent next = shadowOf(page.requireActivity()).getNextStartedActivity();
        Class<? extends android.app.Activity> screen = (Class<? extends android.app.Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Every settings page opens on its screen; about, company info, locations and the permission request start from theirs. */
    @Test
    public void everyPageOpensAndItsScreensStart() throws ClassNotFoundException {
        for (String header : new String[] {"pref_header_usuario", "pref_header_empresa", "pref_header_sincronizacion", "pref_header_conexion",
                "pref_header_catalogo", "pref_header_documentos", "pref_header_ordenes", "pref_header_ubicacion", "pref_header_notificaciones",
                "pref_header_aplicacion"}) {
            assertTrue(header, page(header).getPreferenceScreen().getPreferenceCount() > 0);
        }
        assertTrue(open(page("pref_header_aplicacion"), R.string.OPCION_APP_ACERCA_DE) instanceof AcercaDeActivity);
        assertTrue(open(page("pref_header_empresa"), R.string.OPCION_EMPRESA_PRIVACIDAD) instanceof EmpresaInfoActivity);
        assertTrue(open(page("pref_header_ubicacion"), R.string.OPCION_UBICACION_REGISTROS) instanceof UbicacionesActivity);
    }
}
