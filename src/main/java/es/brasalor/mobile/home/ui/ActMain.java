/*
 * Routes the app's start and its main navigation. Every resume runs a three-step check: with no
 * account it asks the authenticator for the login intent; with an account whose data is not yet
 * restored it opens the restore screen; otherwise it shows the main fragment chosen by the main
 * style setting. Fragment interactions and menu items both go through one id-to-screen table that
 * starts activities by class name. A local logout broadcast reruns the same check, so the login
 * comes back once the account is gone.
 */
package es.brasalor.mobile.home.ui;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.barcode.BarcodeScanner;
import app.listener.FragmentInteractionListener;
import app.prefs.AppSettings;
import app.sync.SyncManager;
import app.util.LocaleUtils;
import app.util.NotificationChannels;
import auth.AccountAuthenticator;
import es.brasalor.mobile.R;

/**
 * The launcher. With no account of the app's type it starts the login; with an account whose data
 * was never restored, the restore screen; else the main screen (MainFragment or MainClassicFragment
 * by AppSettings.getMainStyle()), whose tiles, buttons and menu open the list screens. Screens and
 * fragments are named by class name, as the launcher is the one class that all of them lead back to.
 */
public class ActMain extends AppCompatActivity implements FragmentInteractionListener {

    /**
     * Tag under which the main fragment is added, so showMainFragment can find the current one and
     * tell whether it must be replaced.
     */
    private static final String FRAGMENT_TAG = "main";
    /**
     * Package prefix joined to the relative names in open; the trailing dot is needed for
     * "clients.ui.ActClientes" and the others to form full class names.
     */
    private static final String UI = "es.brasalor.mobile.features.";

    /**
     * Reruns the start check on logout, so with the account removed the login is shown again
     * without waiting for a resume.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkStart();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language chosen in the settings, as every screen applies it before showing its texts.
        LocaleUtils.applyLocale(this, AppSettings.getInstance(this));
        setContentView(R.layout.act_main);
        NotificationChannels.createNotificationChannel(getApplicationContext());
        NotificationChannels.createMessagesChannel(getApplicationContext());
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver,
                new IntentFilter("es.brasalor.mobile.util.auth.logout"));
        // The reader model that the device reports ("lector") is the one the screens start.
        final Context appContext = getApplicationContext();
        // The handler runs on the main looper and captures the application context rather than
        // this activity, so the settings write does not keep a destroyed screen alive.
        BarcodeScanner.getInstance().setMessageHandler(new Handler(Looper.getMainLooper(), message -> {
            AppSettings.getInstance(appContext).setCatalogBarcodeReaderMode(message.getData().getString("lector"));
            return true;
        }), appContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume means that returning from the login or restore screen moves
        // straight on to the next step.
        checkStart();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    /** Login first, then the first restore, then the main screen. */
    private void checkStart() {
        if (AccountManager.get(this).getAccountsByType(getString(R.string.ACCOUNT_TYPE)).length == 0) {
            Bundle data = new AccountAuthenticator(this).addAccount(null, getString(R.string.ACCOUNT_TYPE), "Full access", null, null);
            // A null bundle or a missing "intent" entry starts nothing, and the launcher stays as
            // it is until the next resume or logout.
            Intent login = data != null ? (Intent) data.getParcelable("intent") : null;
            if (login != null) {
                login.putExtra("desde_activity", ActMain.class.getSimpleName());
                startActivity(login);
            }
            return;
        }
        AppSettings settings = AppSettings.getInstance(this);
        if (!settings.isRestored()) {
            // The settings package lies outside the features prefix, so the full class name is
            // spelled out here.
            Intent restore = new Intent().setClassName(this, "es.brasalor.mobile.settings.ui.ActDatosRestablecer");
            restore.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.restablecer");
            startActivity(restore);
            return;
        }
        // The menu follows the permissions, which the login stores after this screen first built it.
        invalidateOptionsMenu();
        showMainFragment(settings);
    }

    private void showMainFragment(AppSettings settings) {
        // Any value other than "classic", null included, picks MainFragment, since equals is
        // called on the literal.
        boolean classic = "classic".equals(settings.getMainStyle());
        String name = classic ? "app.main.MainClassicFragment" : "app.main.MainFragment";
        Fragment current = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // If a fragment of the wanted class is already shown, it is kept, so a plain resume does
        // not rebuild it; a change of style replaces it.
        if (current != null && current.getClass().getName().equals(name)) return;
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
        // commitNow applies the replacement at once, so a later findFragmentByTag in the same run
        // already sees the new fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment, FRAGMENT_TAG).commitNow();
    }

    @Override
    public void onFragmentInteraction(Bundle bundle) {
        // Fragments pass the view or menu id under "id"; an unknown id is ignored, since the
        // result of open is discarded here.
        open(bundle.getInt("id"));
    }

    /** Opens the screen of a tile, button or menu item; false if the id is none of them. */
    private boolean open(int id) {
        // Stays null when no branch matches, which makes open return false.
        String screen = null;
        if (id == R.id.menu_main_clientes || id == R.id.btnMainClientes) {
            // Clients is the one list screen started with an extra ("accion" = "editar"), so it
            // returns early instead of going through the shared start.
            startActivity(new Intent().setClassName(this, UI + "clients.ui.ActClientes").putExtra("accion", "editar"));
            return true;
        } else if (id == R.id.menu_main_catalogo || id == R.id.btnMainCatalogo) {
            screen = "catalog.ui.ActCatalogo";
        } else if (id == R.id.menu_main_documentos || id == R.id.btnMainDocumentos) {
            screen = "docs.ui.ActDocumentos";
        } else if (id == R.id.menu_main_incidencias || id == R.id.btnMainIncidencias) {
            screen = "incidents.ui.ActIncidencias";
        } else if (id == R.id.menu_main_orden_trabajo) {
            screen = "work.ui.ActOrdenes";
        } else if (id == R.id.menu_main_cobros || id == R.id.btnMainCobros) {
            screen = "charges.ui.ActCobros";
        } else if (id == R.id.menu_main_rutas || id == R.id.btnMainRutas) {
            screen = "routes.ui.ActRutas";
        } else if (id == R.id.menu_main_cargas) {
            screen = "loads.ui.ActCargas";
        } else if (id == R.id.menu_main_gastos) {
            screen = "expenses.ui.ActGastos";
        } else if (id == R.id.act_main_estadisticas) {
            screen = "stats.ui.ActEstadisticas";
        } else if (id == R.id.act_main_top_ventas) {
            screen = "catalog.ui.ActTopVentas";
        } else if (id == R.id.act_main_periodo) {
            screen = "time.ui.ActPeriodo";
        } else if (id == R.id.act_main_configuracion) {
            startActivity(new Intent().setClassName(this, "es.brasalor.mobile.settings.ui.ActConfiguracion"));
            return true;
        } else if (id == R.id.menu_main_sincronizar) {
            // Sync opens no screen; it only asks SyncManager to run.
            SyncManager.requestManualSync(this);
            return true;
        }
        // Returning false lets onOptionsItemSelected fall through to the superclass for ids such
        // as the Up button.
        if (screen == null) return false;
        startActivity(new Intent().setClassName(this, UI + screen));
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_main, menu);
        AppSettings settings = AppSettings.getInstance(this);
        // Visibility is read from the permissions each time the menu is built; checkStart calls
        // invalidateOptionsMenu so that permissions stored after the first build are applied.
        menu.findItem(R.id.act_main_estadisticas).setVisible(settings.isPermAccessStatistics());
        menu.findItem(R.id.menu_main_orden_trabajo).setVisible(settings.isPermAccessOrders());
        menu.findItem(R.id.menu_main_cargas).setVisible(settings.isPermAccessCargas());
        menu.findItem(R.id.menu_main_gastos).setVisible(settings.isPermAccessExpenses());
        menu.findItem(R.id.act_main_periodo).setVisible(settings.isPermAccessTimeClock());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass is asked only when open reports that the id is not one of its screens or
        // actions.
        return open(item.getItemId()) || super.onOptionsItemSelected(item);
    }
}
