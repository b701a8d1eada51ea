/*
 * Drives the app's location tracking under Robolectric. PlayServicesLocationStandIn replaces
 * LocationServices' clients and returns a fixed position, and WorkManager runs on a synchronous
 * executor driven by its test driver. The clock, GPS provider state and permissions are set per
 * test. Some tests switch tracking on through the settings screens after a real login to the
 * StubServer. Others set that end state directly and call LocationTrackerManager. Results are read
 * from the REPRESENTANTES_GPS and MOVIMIENTOS tables, local gps broadcasts, shown dialogs and
 * requests the server received.
 */
package es.brasalor.mobile.service.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.content.DialogInterface;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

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
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.home.ui.ActMainTest;
import es.brasalor.mobile.home.ui.ActPermissionRequest;
import es.brasalor.mobile.service.sync.SyncFunctionsTest;
import stubs.server.StubServer;

/**
 * Instrumenting the Play services location package lets the shadow replace LocationServices'
 * static factories.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesLocationStandIn.class, instrumentedPackages = "com.google.android.gms.location")
public class LocationTrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default zone is captured before clockAt changes it, so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Every local broadcast on the gps action is collected in arrival order; tests read the first
     * one.
     */
    private final List<Intent> gpsBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Tracking runs from 06:00 to 22:00 local time: the clock is put at noon.
        clockAt(12);
        // SynchronousExecutor runs enqueued work on the calling thread, so a tracker run finishes
        // inside runTrackerOnce.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // GPS is on by default; tests that need it off disable it themselves.
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                gpsBroadcasts.add(intent);
            }
        }, new android.content.IntentFilter("es.brasalor.mobile.service.gps"));
        // The shadowed fused client answers getCurrentLocation with this Location, and its
        // coordinates are what the first test looks for in REPRESENTANTES_GPS.
        PlayServicesLocationStandIn.fix = new Location("fused");
        PlayServicesLocationStandIn.fix.setLatitude(42.8782);
        PlayServicesLocationStandIn.fix.setLongitude(-8.5448);
        PlayServicesLocationStandIn.fix.setTime(1_700_000_000_000L);
        DatabaseFacade db = DatabaseFacade.getInstance(app);
        db.open();
        // Both tables are emptied so every count in a test starts from zero.
        db.getDatabase().execSQL("DELETE FROM REPRESENTANTES_GPS");
        db.getDatabase().execSQL("DELETE FROM MOVIMIENTOS");
        db.close();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        ActCobroTest.closeOpened();
        // Only tests that call start() create a server.
        if (server != null) server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    private StubServer server;

    /** Puts the local clock at that hour. */
    private static void clockAt(int hour) {
        // The current UTC hour is read with an explicit UTC calendar, so a zone set by an earlier
        // call does not affect it.
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is ((hour - utc + 36) % 24 - 12) hours; the +36 keeps the % operand
        // non-negative, giving -12 to +11 hours. Example: hour 23, UTC 3 gives 56 % 24 = 8, minus
        // 12 = -4, and 3 - 4 is 23 local.
        TimeZone.setDefault(new SimpleTimeZone(((hour - utc + 36) % 24 - 12) * 3_600_000, "clock"));
    }

    /** From the start with the stand-in's user, the main screen. */
    private Activity start() throws Exception {
        server = StubServer.start(android.net.Uri.parse(app.getString(R.string.RUTA_SERVIDOR)).getPort());
        return StartApp.follow("BRA/ana/vidal2026");
    }

    /**
     * From the main screen, as the user does: the settings' location page, its tracking switch, "Sí" on the screen that
     * it opens and the system's location prompt allowed.
     */
    public static void switchTrackingOn(Activity main) throws Exception {
        PreferenceFragmentCompat page = ActMainTest.settingsPage(main, "pref_header_ubicacion");
        page.findPreference(page.getString(R.string.OPCION_UBICACION_SERVICIO)).performClick();
        // Settling after each click lets posted work run and started activities be recorded before
        // the next step reads them.
        ActIncidenciasTest.settle();
        Activity settings = page.requireActivity();
        // The switch's click starts ActPermissionRequest from the settings activity;
        // ActCobroTest.open builds that screen from the recorded intent.
        ActPermissionRequest screen = (ActPermissionRequest) ActCobroTest.open(Shadows.shadowOf(settings).getNextStartedActivity());
        screen.findViewById(R.id.btnPermisosSi).performClick();
        ActIncidenciasTest.settle();
        // StartApp.allow must report that it answered the system's location prompt shown by this
        // screen.
        assertTrue(es.brasalor.mobile.StartApp.allow(screen));
        ActIncidenciasTest.settle();
    }

    /** What the settings' switch and the system's prompt left on the device (see switchTrackingOn), for the tracker's rules. */
    private void switchedOnBefore() {
        AppSettings.getInstance(app).setAutoLocation(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void runTrackerOnce() throws Exception {
        // get(0) needs the periodic work "gps_tracker" to be enqueued already; otherwise this
        // throws IndexOutOfBoundsException.
        java.util.UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gps_tracker").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
        // Marking constraints and period delay as met makes the periodic work run now,
        // synchronously.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
        // Idling the main looper delivers callbacks that the work posted to the main thread, such
        // as listeners on the returned tasks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the first column of the first row, so the query must return one value, such as a
     * COUNT.
     */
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
        switchTrackingOn(start());
        assertTrue(LocationTrackerManager.isTrackingRunning(app));

        runTrackerOnce();

        // on the stand-in's channel 1
        assertEquals(1, count("SELECT COUNT(*) FROM REPRESENTANTES_GPS WHERE CANAL=1 AND LATITUD=42.8782 AND LONGITUD=-8.5448"));
        // Saving the fix must also queue exactly one movement for REPRESENTANTES_GPS with action
        // 'G' and REFERENCIA1 '1'.
        assertEquals(1, count("SELECT COUNT(*) FROM MOVIMIENTOS WHERE TABLA='REPRESENTANTES_GPS' AND ACCION='G' AND REFERENCIA1='1'"));
    }

    /** Switched on at night, out of the tracking hours, tracking waits; the next sync, at noon, connects to the server,
     *  which starts tracking as automatic location is on; the sync after sends the fix. */
    @Test
    public void connectingToTheServerStartsTrackingAndTheNextSyncSendsTheFix() throws Exception {
        // 23:00 is outside the 06:00 to 22:00 tracking hours set out in setUp.
        clockAt(23);
        Activity main = start();
        switchTrackingOn(main);
        // The switch is on, but the tracker is not running at this hour.
        assertFalse(LocationTrackerManager.isTrackingRunning(app));
        clockAt(12);
        // The sync runs at noon, inside the tracking hours.
        SyncFunctionsTest.syncFromMain(main, server, "REPRESENTANTES_GPS");
        assertTrue(LocationTrackerManager.isTrackingRunning(app));
        runTrackerOnce();
        // The fix from that tracker run reaches the server in a later sync.
        assertTrue(ActCobroTest.syncedTables(server).contains("REPRESENTANTES_GPS"));
    }

    @Test
    public void withoutPermissionNothingIsTrackedAndTheScreensAreAskedToRequestIt() throws Exception {
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        LocationTrackerManager.startLocationTracking(app);
        // LocalBroadcastManager delivers through the main looper, so it is idled before the
        // broadcasts are read.
        ShadowLooper.idleMainLooper();

        assertFalse(LocationTrackerManager.isTrackingRunning(app));
        // Without permission, the first broadcast asks the screens, with TASK "enable_location",
        // to request it.
        assertEquals("enable_location", gpsBroadcasts.get(0).getStringExtra("TASK"));
    }

    @Test
    public void switchingGpsOffWritesAGpsOffRowAndStopsTracking() throws Exception {
        switchedOnBefore();
        LocationTrackerManager.startLocationTracking(app);
        // Both GPS and network are disabled before the receiver runs.
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // The receiver is called directly with the providers-changed action instead of a system
        // broadcast.
        new LocationBroadcastReceiver().onReceive(app, new Intent("android.location.PROVIDERS_CHANGED"));

        // One marker row is written with latitude 0 and ORIGEN_REF 'GPS desactivado'.
        assertEquals(1, count("SELECT COUNT(*) FROM REPRESENTANTES_GPS WHERE LATITUD=0 AND ORIGEN_REF='GPS desactivado'"));
        assertFalse(LocationTrackerManager.isTrackingRunning(app));
    }

    @Test
    public void withAutomaticLocationOffTheTrackerStopsItself() throws Exception {
        switchedOnBefore();
        LocationTrackerManager.startLocationTracking(app);
        // as the server's connection leaves it when it withdraws the tracking permission (GEN_SERV_UBICACION)
        AppSettings.getInstance(app).setAutoLocation(false);

        // The worker itself finds automatic location off when it runs.
        runTrackerOnce();

        assertFalse(LocationTrackerManager.isTrackingRunning(app));
        // No fix is saved when the tracker stops itself.
        assertEquals(0, count("SELECT COUNT(*) FROM REPRESENTANTES_GPS"));
    }

    /** GPS off when tracking starts: the open list asks once to switch it on, and "Sí" opens the location settings. */
    @Test
    public void withGpsOffTheOpenScreenAsksOnceToSwitchItOn() throws Exception {
        switchedOnBefore();
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // An open ActClientes screen in edit mode gives the tracker's request a foreground screen
        // on which to show its dialog.
        ActClientes clients = Robolectric.buildActivity(ActClientes.class,
                new Intent(app, ActClientes.class).putExtra("accion", "editar")).setup().get();

        LocationTrackerManager.startLocationTracking(app);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the "Sí" answer to switch GPS on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The clients screen's next started activity must be the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(clients).getNextStartedActivity().getAction());
        assertTrue(AppSettings.getInstance(app).isAskedGpsFunction());
        // Tracking is started again with GPS still off.
        LocationTrackerManager.stopLocationTracking(app);
        LocationTrackerManager.startLocationTracking(app);
        ShadowLooper.idleMainLooper();
        // The latest dialog is still the first one, so the second start showed no new dialog
        // because the flag is set.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
