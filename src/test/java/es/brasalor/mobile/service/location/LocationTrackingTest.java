package es.brasalor.mobile.service.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.content.DialogInterface;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.database.DatabaseFacade;
import app.location.LocationTrackerManager;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.home.ui.ActPermissionRequest;
import es.brasalor.mobile.settings.ui.ActConfiguracion;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesLocationStandIn.class, instrumentedPackages = "com.google.android.gms.location")
public class LocationTrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final List<Intent> gpsBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Tracking runs from 06:00 to 22:00 local time: the clock is put at noon.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((12 - hour) * 3_600_000, "noon"));
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        AppSettings settings = AppSettings.getInstance(app);
        settings.setAutoLocation(true);
        settings.setRoutesMode(false);
        settings.setDeviceChannel(3);
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                gpsBroadcasts.add(intent);
            }
        }, new android.content.IntentFilter("es.brasalor.mobile.service.gps"));
        PlayServicesLocationStandIn.fix = new Location("fused");
        PlayServicesLocationStandIn.fix.setLatitude(42.8782);
        PlayServicesLocationStandIn.fix.setLongitude(-8.5448);
        PlayServicesLocationStandIn.fix.setTime(1_700_000_000_000L);
        DatabaseFacade db = DatabaseFacade.getInstance(app);
        db.open();
        db.getDatabase().execSQL("DELETE FROM REPRESENTANTES_GPS");
        db.getDatabase().execSQL("DELETE FROM MOVIMIENTOS");
        db.close();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void runTrackerOnce() throws Exception {
        java.util.UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gps_tracker").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
        ShadowLooper.idleMainLooper();
    }

    private int count(String sql) {
        DatabaseFacade db = DatabaseFacade.getInstance(app);
        db.open();
        try (Cursor c = db.getDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void trackingOnAFixIsSavedAndQueuedForSync() throws Exception {
        AppSettings.getInstance(app).setAutoLocation(false);
        ActConfiguracion settingsScreen = Robolectric.buildActivity(ActConfiguracion.class,
                new Intent(app, ActConfiguracion.class).putExtra("conf_fragment", "pref_header_ubicacion")).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settingsScreen.getSupportFragmentManager().findFragmentById(R.id.settings);
        ((SwitchPreferenceCompat) page.findPreference(app.getString(R.string.OPCION_UBICACION_SERVICIO))).setChecked(true);
        Intent asked = Shadows.shadowOf(settingsScreen).getNextStartedActivity();
        ActPermissionRequest screen = Robolectric.buildActivity(ActPermissionRequest.class, asked).setup().get();
        screen.findViewById(R.id.btnPermisosSi).performClick();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(8103, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(LocationTrackerManager.isTrackingRunning(app));

        runTrackerOnce();

        assertEquals(1, count("SELECT COUNT(*) FROM REPRESENTANTES_GPS WHERE CANAL=3 AND LATITUD=42.8782 AND LONGITUD=-8.5448"));
        assertEquals(1, count("SELECT COUNT(*) FROM MOVIMIENTOS WHERE TABLA='REPRESENTANTES_GPS' AND ACCION='G' AND REFERENCIA1='3'"));
    }

    /** The main screen's first restore, like each sync, connects to the server, which starts tracking when automatic
     *  location is on; the next sync sends the fix. */
    @Test
    public void connectingToTheServerStartsTrackingAndTheNextSyncSendsTheFix() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StubServer server = ActIncidenciasTest.restore();
        try {
            assertTrue(LocationTrackerManager.isTrackingRunning(app));
            runTrackerOnce();
            assertTrue(ActCobroTest.syncedTables(server).contains("REPRESENTANTES_GPS"));
        } finally {
            server.stop();
            ActIncidenciasTest.forgetInstall();
        }
    }

    @Test
    public void withoutPermissionNothingIsTrackedAndTheScreensAreAskedToRequestIt() throws Exception {
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        LocationTrackerManager.startLocationTracking(app);
        ShadowLooper.idleMainLooper();

        assertFalse(LocationTrackerManager.isTrackingRunning(app));
        assertEquals("enable_location", gpsBroadcasts.get(0).getStringExtra("TASK"));
    }

    @Test
    public void switchingGpsOffWritesAGpsOffRowAndStopsTracking() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationTrackerManager.startLocationTracking(app);
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        new LocationBroadcastReceiver().onReceive(app, new Intent("android.location.PROVIDERS_CHANGED"));

        assertEquals(1, count("SELECT COUNT(*) FROM REPRESENTANTES_GPS WHERE LATITUD=0 AND ORIGEN_REF='GPS desactivado'"));
        assertFalse(LocationTrackerManager.isTrackingRunning(app));
    }

    @Test
    public void withAutomaticLocationOffTheTrackerStopsItself() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationTrackerManager.startLocationTracking(app);
        AppSettings.getInstance(app).setAutoLocation(false);

        runTrackerOnce();

        assertFalse(LocationTrackerManager.isTrackingRunning(app));
        assertEquals(0, count("SELECT COUNT(*) FROM REPRESENTANTES_GPS"));
    }

    /** GPS off when tracking starts: the open list asks once to switch it on, and "Sí" opens the location settings. */
    @Test
    public void withGpsOffTheOpenScreenAsksOnceToSwitchItOn() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        ActClientes clients = Robolectric.buildActivity(ActClientes.class,
                new Intent(app, ActClientes.class).putExtra("accion", "editar")).setup().get();

        LocationTrackerManager.startLocationTracking(app);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(clients).getNextStartedActivity().getAction());
        assertTrue(AppSettings.getInstance(app).isAskedGpsFunction());
        LocationTrackerManager.stopLocationTracking(app);
        LocationTrackerManager.startLocationTracking(app);
        ShadowLooper.idleMainLooper();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
