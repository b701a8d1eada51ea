package es.brasalor.mobile.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppSettings;
import es.brasalor.mobile.R;

/** The start: login first, then the first restore, then the main screen whose tiles open the list screens. */
@RunWith(RobolectricTestRunner.class)
public class ActMainTest {

    @Test
    public void startLeadsFromLoginToRestoreToMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), next.getComponent().getClassName());

        Account account = new Account("usuario", app.getString(R.string.ACCOUNT_TYPE));
        assertTrue(AccountManager.get(app).addAccountExplicitly(account, "clave", null));
        main = Robolectric.buildActivity(ActMain.class).setup().get();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals("es.brasalor.mobile.settings.ui.ActDatosRestablecer", next.getComponent().getClassName());

        AppSettings.getInstance(app).setRestored(true);
        main = Robolectric.buildActivity(ActMain.class).setup().get();
        assertEquals("app.main.MainClassicFragment", main.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass().getName());
        Bundle tile = new Bundle();
        tile.putInt("id", R.id.menu_main_catalogo);
        main.onFragmentInteraction(tile);
        assertEquals("es.brasalor.mobile.features.catalog.ui.ActCatalogo", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
