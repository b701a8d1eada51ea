/*
 * Shows the about page: AboutFragment fills acercade_container. When a fragment reports accion
 * "privacidad" through onFragmentInteraction, PrivacyFragment replaces it on the back stack, so
 * Back or the toolbar's home button returns to the about page. The saved locale is applied before
 * the layout is inflated.
 */
package es.brasalor.mobile.settings.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.brasalor.mobile.R;

import app.listener.FragmentInteractionListener;

import app.prefs.AppSettings;

import app.ui3.AboutFragment;
import app.ui3.PrivacyFragment;

import app.util.LocaleUtils;
import app.util.ScreenTools;

public class AcercaDeActivity extends AppCompatActivity implements FragmentInteractionListener {

    @Override
    public void onFragmentInteraction(Bundle bundle) {
        String accion = bundle.getString("accion");

        // Any other accion, or none, is ignored.
        if (accion != null) {
            if (accion.equals("privacidad")) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.acercade_container, new PrivacyFragment(), "AcercaDePrivacidadFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        // Applied before setContentView so the inflated views and the title use the chosen locale.
        LocaleUtils.applyLocale(this, settings);

        // Only screen size class 21 gets a fixed sensor-portrait orientation; other classes follow
        // the device rotation.
        if (ScreenTools.getScreenSizeClass(this) == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_acerca_de);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            ab.setTitle(R.string.title_activity_acerca_de);
        }

        // On recreation the FragmentManager restores the shown fragment itself; replacing it again
        // would reset a visible privacy page to the about page.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.acercade_container, new AboutFragment(), "AcercaDeInfoFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home behaves like Back: it first pops the privacy page, and on the about page it
            // finishes the activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
