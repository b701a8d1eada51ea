/*
 * Hosts the settings screens in R.id.settings. HeaderPreferencesFragment lists the sections, and a
 * section opens either from a header key (showPreferenceHeader) or from a preference's fragment
 * class (onPreferenceStartFragment); each is pushed on the back stack with its title. Fragments
 * ask for login or the connection page through onFragmentInteraction. Two local broadcast
 * receivers cover different spans: ConfigActionReceiver (onCreate to onDestroy) recreates the
 * screen on a language change and closes it after login starts, while GpsTaskReceiver (onResume to
 * onPause) handles the location tasks broadcast by the location service code.
 */
package es.brasalor.mobile.settings.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import auth.AccountAuthenticator;

import app.dialog.MessageDialogFragment;

import es.brasalor.mobile.R;

import app.listener.FragmentInteractionListener;

import app.log.LogReporter;

import app.prefs.AppSettings;

import app.util.PermissionHelper;

public class ActConfiguracion extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, FragmentInteractionListener {

    /**
     * Registered in onCreate for two actions and unregistered once in onDestroy.
     */
    private ConfigActionReceiver configReceiver;
    /**
     * A new instance is registered in each onResume and removed in onPause, so GPS task broadcasts
     * are only handled while the screen is in the foreground.
     */
    private GpsTaskReceiver gpsReceiver;

    /**
     * Each attempt runs after delay ms and asks AccountAuthenticator for a login Intent. If one
     * comes back, it is started and the close broadcast ends this activity. If not, the attempt
     * retries with 1000 ms more delay while times is at most 3. Starting from (1000, 1), the
     * attempts run after 1, 2, 3 and 4 s, about 10 s in all, and the fourth, with times 4, shows
     * the bundle's "errorMessage" instead. A null bundle ends the chain with no retry or message.
     */
    private void loginWithRetry(final long delay, final int times) {
        // new Handler() binds to the Looper of the calling thread, so the Runnable runs on that
        // thread.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        Intent loginIntent = null;
                        AccountAuthenticator mAuthenticator = new AccountAuthenticator(ActConfiguracion.this);
                        Bundle data = mAuthenticator.addAccount(null, getString(R.string.ACCOUNT_TYPE), "Full access", null, null);

                        if (data != null) {
                            loginIntent = (Intent) data.getParcelable("intent");

                            if (loginIntent != null) {
                                loginIntent.putExtra("desde_activity", ActConfiguracion.class.getSimpleName());
                                startActivity(loginIntent);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

                                Intent broadcast = new Intent();
                                // ConfigActionReceiver receives this and finishes the settings
                                // screen, leaving the login activity on top.
                                broadcast.setAction("es.brasalor.mobile.activity.configuracion.cerrar");
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);

                            } else if (times <= 3) {
                                loginWithRetry(delay + 1000, times + 1);
                            } else {
                                String errorMessage = data.getString("errorMessage", null);
                                if (errorMessage != null)
                                    Toast.makeText(ActConfiguracion.this, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, delay);
    }

    /**
     * Maps a header key to its preference fragment and title, and any other key opens the
     * application section. The page is pushed on the back stack, so Back returns to the headers,
     * and the back-stack listener then restores the activity title.
     */
    private void showPreferenceHeader(String assetId) {
        PreferenceFragmentCompat frgHeaderPrefs;
        String title;

        switch (assetId) {
            case "pref_header_usuario":
                frgHeaderPrefs = new FrgPreferenciasUsuario();
                title = getString(R.string.pref_header_usuario_titulo);
                break;
            case "pref_header_empresa":
                frgHeaderPrefs = new FrgPreferenciasEmpresa();
                title = getString(R.string.pref_header_empresa_titulo);
                break;
            case "pref_header_sincronizacion":
                frgHeaderPrefs = new FrgPreferenciasSincro();
                title = getString(R.string.pref_header_sincronizacion_titulo);
                break;
            case "pref_header_conexion":
                frgHeaderPrefs = new FrgPreferenciasConexion();
                // The connection page takes its title from prefcat_sinc_conexion_titulo, not from
                // a pref_header_ string.
                title = getString(R.string.prefcat_sinc_conexion_titulo);
                break;
            case "pref_header_catalogo":
                frgHeaderPrefs = new FrgPreferenciasCatalogo();
                title = getString(R.string.pref_header_catalogo_titulo);
                break;
            case "pref_header_documentos":
                frgHeaderPrefs = new FrgPreferenciasDocumentos();
                title = getString(R.string.pref_header_documentos_titulo);
                break;
            case "pref_header_ordenes":
                frgHeaderPrefs = new FrgPreferenciasOrdenesTrabajo();
                title = getString(R.string.pref_header_ordenes_titulo);
                break;
            case "pref_header_ubicacion":
                frgHeaderPrefs = new FrgPreferenciasUbicacion();
                title = getString(R.string.pref_header_ubicacion_titulo);
                break;
            case "pref_header_notificaciones":
                frgHeaderPrefs = new FrgPreferenciasNotificaciones();
                title = getString(R.string.pref_header_notificaciones_titulo);
                break;
            default:
                frgHeaderPrefs = new FrgPreferenciasAplicacion();
                title = getString(R.string.pref_header_aplicacion_titulo);
                break;
        }

        // replace() takes the current page out of view, and addToBackStack lets Back bring it
        // back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, frgHeaderPrefs)
                .addToBackStack(null)
                .commit();

        setTitle(title);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Bundle args = pref.getExtras();
        // The page is instantiated by the class name from pref.getFragment() and receives pref.getExtras() as its
        // arguments.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());

        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();

        // The tapped preference's title becomes the activity title; onSaveInstanceState keeps it
        // across recreation.
        setTitle(pref.getTitle());

        // Returning true tells the preference library that this activity handled the navigation,
        // so the library opens nothing itself.
        return true;
    }

    @Override
    public void onFragmentInteraction(Bundle bundle) {
        // Both "fragment" and "accion" must be present; any combination not matched below is
        // ignored.
        String className = bundle.getString("fragment");
        String accion = bundle.getString("accion");

        if (className != null && accion != null) {
            switch (className) {
                case "FrgPreferenciasUsuario":
                    if (accion.equals("mostrar_login")) {
                        // The first login attempt starts after 1000 ms; later attempts follow the
                        // schedule in loginWithRetry.
                        loginWithRetry(1000, 1);
                    }
                    break;
                case "FrgPreferenciasSincro":
                    if (accion.equals("mostrar_opciones_conexion")) {
                        // Opens the connection page directly, as if its header had been chosen.
                        showPreferenceHeader("pref_header_conexion");
                    }
                    break;
            }
        }

    }


    @Override
    public boolean onSupportNavigateUp() {
        // Pops one pushed page if there is one; only with an empty back stack does the default Up
        // behaviour run.
        if (getSupportFragmentManager().popBackStackImmediate())
            return true;
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened straight at a section through the "conf_fragment" extra, Back
        // finishes the whole activity instead of popping to the header list; otherwise the default
        // Back pops one page. The toolbar's home button also ends up here.
        Intent intent = getIntent();
        if (intent != null) {

            String subpref = intent.getStringExtra("conf_fragment");
            if (subpref != null) {
                this.finish();
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configuracion);

        // The headers are added only on first creation; after recreation the FragmentManager
        // restores the pages, and only the title has to be put back.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new HeaderPreferencesFragment())
                    .commit();
        } else {
            setTitle(savedInstanceState.getCharSequence("settingsActivityTitle"));
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Once every pushed page is popped, the header list is showing, so the title goes
                // back to the activity's own.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTitle(R.string.title_activity_act_configuracion);
                }
            }
        });


        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        Intent intent = getIntent();
        // The section named by the extra is opened on first creation only, because a restored back
        // stack already contains it. It sits above the headers, but Back still finishes the
        // activity, as onBackPressed shows.
        if (savedInstanceState == null && intent.getStringExtra("conf_fragment") != null) {
            String fragment = intent.getStringExtra("conf_fragment");
            showPreferenceHeader(fragment);
        }

        configReceiver = new ConfigActionReceiver();

        IntentFilter intentFilter = new IntentFilter("es.brasalor.mobile.activity.configuracion.cerrar");
        IntentFilter intentFilterl = new IntentFilter("es.brasalor.mobile.prefs.language");

        // The same receiver is registered under both filters; the single unregisterReceiver call
        // in onDestroy removes it from both.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver, intentFilter);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver, intentFilterl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; broadcasts sent while the screen is paused are
        // not delivered to this receiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as after a cancelled request, counts as denied just like an
        // explicit refusal. Both request codes show the same denied text under different titles,
        // and other codes are ignored.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 8103: // location permission
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.dialog_permiso_ubicacion_titulo),
                            getString(R.string.dialog_permiso_ubicacion_denegado), getString(R.string.boton_aceptar));
                    dialog.show(getSupportFragmentManager(), "dialog_permiso_ubicacion");
                    break;
                case 8105: // background location permission
                    dialog = MessageDialogFragment.newInstance(getString(R.string.dialog_permiso_ubicacion_2plano_titulo),
                            getString(R.string.dialog_permiso_ubicacion_denegado), getString(R.string.boton_aceptar));
                    dialog.show(getSupportFragmentManager(), "dialog_permiso_ubicacion");
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        gpsReceiver = new ActConfiguracion.GpsTaskReceiver();
        IntentFilter intentGpsFilter = new IntentFilter("es.brasalor.mobile.service.gps");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, intentGpsFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated, so the title matches the restored
        // page.
        outState.putCharSequence("settingsActivityTitle", getTitle());
    }

    /**
     * Acts on the "TASK" extra of "es.brasalor.mobile.service.gps" broadcasts: "check_settings"
     * starts the settings-resolution dialog and "enable_location" hands off to PermissionHelper;
     * other values are ignored.
     */
    private class GpsTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("es.brasalor.mobile.service.gps")) {
                    String accion = intent.getStringExtra("TASK");
                    if (accion != null) {
                        switch (accion) {
                            case "check_settings":
                                // This is the exception LocationTrackerWorker put in the
                                // broadcast. It is cast to com.google.android.gms.common.api.ResolvableApiException and given request code 9103.
                                Exception exception = (Exception) intent.getSerializableExtra("exception");
                                if (exception != null) {
                                    try {
                                        // Show the dialog that lets the user resolve the location settings.
                                        com.google.android.gms.common.api.ResolvableApiException resolvable = (com.google.android.gms.common.api.ResolvableApiException) exception;
                                        // The outcome is delivered to this activity with request
                                        // code 9103.
                                        resolvable.startResolutionForResult(ActConfiguracion.this, 9103);
                                    } catch (IntentSender.SendIntentException ex) {
                                        LogReporter.logInfo("ActConfiguracion", "PendingIntent unable to execute request.");
                                    }
                                }
                                break;
                            case "enable_location":
                                // Uses 8103, the same request code onRequestPermissionsResult
                                // handles for the location permission.
                                PermissionHelper.handlePermissionResult(8103, ActConfiguracion.this);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Recreates the screen on the language-change action and finishes it on the close action.
     */
    private class ConfigActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("es.brasalor.mobile.prefs.language")) {
                    try {
                        // recreate() rebuilds the activity and its views; any exception is printed
                        // and ignored.
                        recreate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (action.equals("es.brasalor.mobile.activity.configuracion.cerrar")) {
                    // Sent by loginWithRetry after the login screen has been started.
                    finish();
                }
            }
        }
    }

    /**
     * The documents, orders and location headers are hidden (setVisible(false)) when the matching setting is off. A
     * key missing from header_preferences is skipped.
     */
    public static class HeaderPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey, when non-null, selects a nested PreferenceScreen from the same XML.
            setPreferencesFromResource(R.xml.header_preferences, rootKey);

            // Visibility is decided from the settings each time the preferences are created, so a
            // settings change shows only after the fragment is rebuilt.
            AppSettings settings = AppSettings.getInstance(requireContext());

            if (!settings.isPermAccessDocuments()) {
                // Opcion de documentos
                Preference prefCatalogo = findPreference("pref_header_documentos");
                if (prefCatalogo != null)
                    prefCatalogo.setVisible(false);
            }

            if (!settings.isPermAccessOrders()) {
                // Opcion de ordenes de trabjo
                Preference prefOrdenes = findPreference("pref_header_ordenes");
                if (prefOrdenes != null)
                    prefOrdenes.setVisible(false);
            }

            if (!settings.isTrackingServiceAllowed()) {
                // Opcion de ubicacion
                Preference prefUbi = findPreference("pref_header_ubicacion");
                if (prefUbi != null)
                    prefUbi.setVisible(false);
            }
        }
    }

}
