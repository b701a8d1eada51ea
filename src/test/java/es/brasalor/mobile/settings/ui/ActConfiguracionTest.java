package es.brasalor.mobile.settings.ui;

import static org.junit.Assert.assertEquals;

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
}
