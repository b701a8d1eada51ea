/*
 * Checks that the incident types built from the shared settings depend on the create permission.
 * Without it the list is empty; with it there are six codes in a fixed order.
 */
package app.incident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapter.MenuDialogOption;
import app.prefs.AppSettings;

/** The incident types offered for a new incident follow the user's create permission. */
@RunWith(RobolectricTestRunner.class)
public class IncidentTypesTest {

    @Test
    public void typesOfferedOnlyWithTheCreatePermission() {
        Context context = RuntimeEnvironment.getApplication();
        // The same settings instance is changed here and read by buildIncidentTypes, so each
        // setter takes effect on the next build.
        AppSettings settings = AppSettings.getInstance(context);

        settings.setPermCreateIncident(false);
        assertTrue(IncidentTypes.buildIncidentTypes(settings, context).isEmpty());

        settings.setPermCreateIncident(true);
        List<String> codes = new ArrayList<>();
        for (MenuDialogOption type : IncidentTypes.buildIncidentTypes(settings, context)) {
            codes.add(type.getCode());
        }
        // The order of the codes is checked, not only which codes are present.
        assertEquals(List.of("A", "C", "V", "N", "I", "O"), codes);
    }
}
