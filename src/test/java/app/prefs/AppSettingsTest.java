package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings store: what a screen saves under one name, the next screen reads back. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /** The settings are a single instance of the process: the next test starts from a fresh install, not in the English chosen here. */
    @org.junit.After
    public void forgetInstall() throws Exception {
        es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void keepsWhatTheScreensSaveAndParsesNumbersStoredAsText() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Defaults before anything is saved.
        assertEquals(80, settings.getServerPort());
        assertEquals("system", settings.getLanguage());
        assertEquals("volver_catalogo", settings.getDocInsertBehavior());

        settings.setServerPort(8443);
        settings.setLanguage("en");
        settings.setCatalogStockOnly(true);
        settings.setWarehouseSelectable(true);
        settings.save();

        AppSettings again = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(8443, again.getServerPort());
        assertEquals("en", again.getLanguage());
        assertTrue(again.isCatalogStockOnly());
        assertTrue(again.isWarehouseSelectable());

        // Callers run resetPreferences after a group of setters, to write them: nothing is lost.
        again.resetPreferences();
        assertTrue(again.isCatalogStockOnly());
    }
}
