/*
 * Sets the language in the shared settings and applies it with LocaleUtils.applyLocale. It then
 * checks both the context's resource configuration and LocaleUtils.getLocale(); with "system", the
 * locale must match the device's.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppSettings;

/** The language chosen in the settings is what the screens format and load their texts with. */
@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest {

    @Test
    public void appliesTheChosenLanguageAndFollowsTheDeviceForSystem() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(context);

        settings.setLanguage("en");
        LocaleUtils.applyLocale(context, settings);
        assertEquals("en", context.getResources().getConfiguration().locale.getLanguage());
        assertEquals("en", LocaleUtils.getLocale().getLanguage());

        settings.setLanguage("system");
        LocaleUtils.applyLocale(context, settings);
        // "system" maps to the device's own locale, taken from Resources.getSystem(), rather than
        // to a fixed language.
        assertEquals(Resources.getSystem().getConfiguration().locale, LocaleUtils.getLocale());
    }
}
