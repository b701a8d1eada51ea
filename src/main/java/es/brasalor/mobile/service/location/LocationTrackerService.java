/*
 * Runs a foreground tracking service. While automatic location is enabled, it receives a fused
 * location update about every fifteen minutes and stores each one as a geocoded movement record;
 * it also offers a static one-shot lookup for callers that wait on a Handler. Tracking starts in
 * onCreate: the callback and request are built, the location settings are checked, and updates are
 * requested only after that, with permission. Each update re-checks the preferences and the
 * working window and stops the service when tracking should not run; onDestroy then removes the
 * updates. Both paths, and the helper listener classes, store records through insertMovement.
 */
package es.brasalor.mobile.service.location;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.PermissionHelper;

import app.database.DatabaseFacade;
import app.location.LocationRecord;
import app.location.LocationTrackerManager;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.timesheet.Period;

import es.brasalor.mobile.R;
import es.brasalor.mobile.settings.ui.ActConfiguracion;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LocationTrackerService extends Service {

    private Context appContext;
    private AppSettings preferences;
    private DatabaseFacade database;
    /**
     * Static flag set by enableTracking and cleared by disableTracking, readable without a service
     * instance; it becomes true as soon as tracking starts, even if the settings check later
     * fails.
     */
    public static boolean running = false;
    private FusedLocationProviderClient fusedClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private Calendar lastUpdate;
    /**
     * Latest accepted fix and its receipt time, replaced by every update that passes the working
     * checks.
     */
    private Location lastLocation;
    /**
     * True from enableTracking until removal of updates completes or the settings cannot be
     * changed; onCreate sets it to false before anything reads it, so the unboxing in
     * stopLocationUpdates always sees a value.
     */
    private Boolean updatesRequested;
    private LocationCallback locationCallback;
    private LocationSettingsRequest settingsRequest;

    /**
     * The callback must exist before startLocationUpdates registers it and stopLocationUpdates
     * removes it.
     */
    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                super.onLocationAvailability(availability);

                // Si el tracking está desactivado, desactivación software
                if (!preferences.isAutoLocation()) return;

                // Detenemos el servicio si la ubicación no está disponible,
                // salvo con el gps activo y sin permiso de ubicación
                if (!availability.isLocationAvailable()) {
                    // When location is unavailable with GPS on but no permission, the service
                    // stays alive; any other unavailable case stops it, and onDestroy removes the
                    // updates.
                    if (LocationTrackerManager.isGpsEnabled(getApplicationContext()) &&
                            !PermissionHelper.hasLocationPermission(getApplicationContext())) {
                        return;
                    }

                    stopSelf();
                }
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                LogReporter.logInfo("LocationTrackerService", "onLocationResult");

                // isWorking starts from the auto-location preference and is then narrowed by
                // either the route-period check or the working hours; any false result stops the
                // service instead of saving.
                boolean isWorking = preferences.isAutoLocation();
                if (isWorking) {

                    // Tracking limitado a tareas
                    if(preferences.isRoutesMode()) {
                        // Period number 0 means no active period, so tracking stops without
                        // querying the database.
                        isWorking = preferences.getPeriodNumber() != 0;
                        if (isWorking) {
                            // The database is opened only for this lookup; the period must exist
                            // and be running for the fix to be kept.
                            database.open();
                            Period activePeriod = database.findLimited(preferences.getPeriodFiscalYear(), preferences.getPeriodChannel(), preferences.getPeriodNumber());
                            database.close();
                            isWorking = activePeriod != null && activePeriod.isRunning();
                        }

                    // Tracking no limitado sólo por horario
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        // The working window is 06:00 to 21:59 local time; for example, a result
                        // at 05:59 or 22:00 stops the service, while one at 21:59 is saved.
                        if (calendar.get(Calendar.HOUR_OF_DAY) < 6 || calendar.get(Calendar.HOUR_OF_DAY) >= 22) {
                            isWorking = false;
                            LogReporter.logInfo("LocationTrackerService", "Servicio ubicación. Fuera de horario laboral");
                        }
                    }
                }

                if(isWorking) {
                    // Only the most recent fix in the batch is stored; earlier fixes in the same
                    // result are dropped.
                    lastLocation = locationResult.getLastLocation();
                    lastUpdate = Calendar.getInstance();
                    saveLocationRecord(lastLocation, "TRACKING", null);

                } else {
                    // stopSelf leads to onDestroy, which removes the location updates.
                    stopSelf();
                }
            }
        };
    }

    /**
     * Construir la locationRequest con opciones de consulta gps
     * @param interval Milisegundos - 3600000 una hora. Se emplea en solicitar las actualizaciones y la mínima para la posición
     */
    private void buildLocationRequest(long interval) {
        // interval sets the desired update interval, and half of it the fastest accepted one; the
        // 15-minute value from enableTracking gives 900000 ms and 450000 ms.
        LocationRequest.Builder builder = new LocationRequest.Builder(interval);
        builder.setMinUpdateIntervalMillis(interval/2);

        // High accuracy is requested only on devices that report a GPS feature; others get
        // balanced power accuracy.
        if(LocaleUtils.hasSystemFeature(appContext, PackageManager.FEATURE_LOCATION_GPS))
            builder.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
        else
            builder.setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY);

        locationRequest = builder.build();
    }

    /**
     * {@link LocationSettingsRequest} que se emplea en la petición de la comprobación de los ajustes
     * Posicionamiento activo/pasivo, calidad, ...
     */
    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Must run after buildLocationRequest, since it takes the current locationRequest.
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    private void startLocationUpdates() {
        LogReporter.logInfo("LocationTrackerService", "startLocationUpdates");

        // Updates are requested only after the settings check succeeds and a permission is held,
        // so a failed check leaves no callback registered.
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        LogReporter.logInfo("LocationTrackerService", "All location settings are satisfied.");

                        boolean hasPermission = true;
                        // Either fine or coarse permission is enough; the request is skipped only
                        // when both are missing.
                        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            LogReporter.logInfo("LocationTrackerService", "Sin permiso de ubicación");
                            hasPermission = false;
                        }

                        // Habilitación ajustes ubicación
                        if (!hasPermission) {
                            // Local receivers are notified and a record with the permission error
                            // is stored; the service keeps running without updates, and
                            // updatesRequested stays true.
                            Intent intent = new Intent();
                            intent.setAction("es.brasalor.mobile.service.gps");
                            intent.putExtra("TASK", "enable_location");
                            intent.putExtra("isEnabled", false);
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                            saveLocationRecord(null, "TRACKING", getString(R.string.info_ubicacion_error_permiso));
                            return;
                        }

                        // Looper.myLooper() is the thread running this success listener, which for
                        // a Task listener added without an executor is the main thread, so the
                        // location callback runs there.
                        fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The settings check reports its status through an ApiException; status
                        // codes other than the two handled below do nothing.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                LogReporter.logInfo("LocationTrackerService", "Location settings are not satisfied. Attempting to upgrade location settings ");

                                // Broadcast para indicar que se enciendan los ajustes de posicionamiento
                                Intent intent = new Intent();
                                intent.setAction("es.brasalor.mobile.service.gps");
                                intent.putExtra("TASK", "check_settings");
                                // The exception travels with the broadcast so a receiver can act
                                // on its resolution; the service itself stops after storing an
                                // error record.
                                intent.putExtra("exception", e);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                                // Crear registro de ubicación en log
                                saveLocationRecord(null, "TRACKING", getString(R.string.info_ubicacion_error_gps));
                                stopSelf();
                                break;

                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                LogReporter.logInfo("LocationTrackerService", errorMessage);
                                // Clearing the flag makes the later stopLocationUpdates skip
                                // removal, since nothing was registered; the service keeps running
                                // in this case.
                                updatesRequested = false;
                                break;
                        }
                    }
                });
    }

    private void enableTracking() {
        LogReporter.logInfo("LocationTrackerService", "startService");

        // Order matters: the callback and the request must exist before the settings request is
        // built and before startLocationUpdates uses them.
        createLocationCallback();
        // Solicitar posición y actualizaciones cada cuarto de hora.
        // Se comprueba si se mueve cada cuarto de hora
        buildLocationRequest(1000 * 60 * 15);
        buildSettingsRequest();

        // Requerir actualizaciones
        updatesRequested = true;
        startLocationUpdates();

        // running is set at once, although the settings check finishes asynchronously.
        running = true;
        LogReporter.logInfo("LocationTrackerService", "Servicio de posicionamiento activado");
    }

    private void stopLocationUpdates() {
        // Skipping when nothing was requested avoids removing a callback that was never
        // registered, for example when onCreate ran with auto location off and
        // createLocationCallback was never called.
        if (!updatesRequested) {
            LogReporter.logInfo("LocationTrackerService", "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        fusedClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // The flag is cleared only when removal finishes, whether it succeeded or
                        // not.
                        updatesRequested = false;
                        LogReporter.logInfo("LocationTrackerService", "Location Updates desactivado");
                    }
                });
    }

    private void disableTracking() {
        LogReporter.logInfo("LocationTrackerService", "stopService");

        stopLocationUpdates();
        // running is cleared right away, even though removal completes later.
        running = false;
        LogReporter.logInfo("LocationTrackerService", "Servicio de posicionamiento desactivado");
    }

    /**
     * A todos los movimientos debe seguir la inserción de una actividad en el log
     * @param location Ubicación con las coordenadas del movimiento
     * @param provider origen del movimiento
     * @param deviceName referencia del movimiento
     */
    private void saveLocationRecord(Location location, String provider, String deviceName) {
        // The timestamp defaults to now and is replaced by the fix time when a location is given,
        // so error records carry the time they were made.
        Calendar calendar = Calendar.getInstance();
        // Each record is built from the device channel, the current calendar year, 0, and the
        // first representative and worker from preferences.
        LocationRecord record = new LocationRecord(preferences.getDeviceChannel(),
                calendar.get(Calendar.YEAR),
                0,
                preferences.getRepresentative1(),
                preferences.getWorker1());
        record.setProvider(provider);
        record.setDeviceName(deviceName);
        record.setTimestamp(calendar.getTimeInMillis());
        if(location != null) {
            record.setTimestamp(location.getTime());
            record.setLatitude(location.getLatitude());
            record.setLongitude(location.getLongitude());
            // Formatting matches LocationFixListener: 'street, number' when both exist, else
            // formatted coordinates; the note is the first address line, or null when there are
            // none.
            Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());
            try {
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addressList != null && addressList.size() > 0) {
                    Address address = addressList.get(0);
                    String addressFormat = address.getThoroughfare();
                    if (address.getThoroughfare() != null && address.getSubThoroughfare() != null)
                        addressFormat += ", " + address.getSubThoroughfare();
                    else
                        addressFormat = String.format(appContext.getString(R.string.format_gps_latlong),
                                location.getLatitude(),
                                location.getLongitude());

                    record.setAddress(addressFormat);
                    record.setNote(address.getMaxAddressLineIndex() > -1 ? address.getAddressLine(0) : null);
                }
            }

            catch (Exception e) {
                // Any geocoding error is only printed, so the record is still stored with its
                // coordinates and no address.
                e.printStackTrace();
            }
        }

        LogReporter.logInfo("LocationTrackerService", "Coordenadas obtenidas" +
                        "\nLatitud: " + record.getLatitude() +
                        "\nLongitud: " + record.getLongitude() +
                        "\nHora: " + DateUtils.formatNumericDate(record.getTimestamp(), true, true, true));

        insertMovement(appContext, record);
    }

    /**
     * Shared by this service and the one-shot listeners. It stores the position, then writes a
     * REPRESENTANTES_GPS note, and the finally block closes the database even when a step throws.
     */
    public static void insertMovement(Context context, LocationRecord record) {
        DatabaseFacade database = DatabaseFacade.getInstance(context);
        try {
            database.open();

            // Número de tareas activas que tienen asignadas al dispositivo
            int activeTasks = database.insertRepresentativePosition(record);
            // The returned count goes into the speed field, and that value becomes the last field
            // of the note below.
            record.setSpeed(activeTasks);

            // Creación del registro
            database.insertNotes(Calendar.getInstance(),
                    "REPRESENTANTES_GPS",
                    Calendar.getInstance(),
                    "G",
                    Integer.toString(record.getTrackerId()),
                    Integer.toString(record.getAccuracy()),
                    Integer.toString(record.getSpeed()));
            LogReporter.logInfo("LocationTrackerService", "Insertar movimiento - Origen: " + record.getProvider() + ", Referencia: " + record.getDeviceName());
        } catch (Exception e) {
            // Failures are printed and swallowed, so callers get no signal about whether the
            // record was stored.
            e.printStackTrace();
        } finally {
            database.close();
        }
    }

    /**
     * Obtener ubicacion actual por posicionamiento
     * @param context Contexto de la aplicación
     */
    public static void requestCurrentLocation(Context context, final Handler handler, final LocationRecord record) {
        // In this one-shot lookup, the settings check runs first; SettingsSuccessCallback then
        // asks for a single fix and posts the expiration runnable, and LocationFixListener or
        // LocationFailureListener sends the answer. The handler may be null, in which case only
        // records are stored.
        FusedLocationProviderClient fusedClient = LocationServices.getFusedLocationProviderClient(context);

        // Opciones para la precisión de la petición
        LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 0);
        builder.setMaxUpdates(1);
        builder.setDurationMillis(30000);
        final LocationRequest request = builder.build();

        // Opciones para la actualización de ubicación
        LocationSettingsRequest.Builder request2 = new LocationSettingsRequest.Builder();
        request2.addLocationRequest(request);
        final LocationSettingsRequest settingsRequest = request2.build();

        // SettingsSuccessCallback posts this only when the handler is not null, so it can send
        // without a check; the fix and failure listeners remove it before replying.
        final Runnable expirationRunnable = new Runnable() {
            @Override
            public void run() {
                // Callback de éxito con error de expiración
                Message msg = new Message();
                Bundle bundle = new Bundle();
                // Unlike the other replies, this one carries 'result' set to 'error' and no
                // 'success' key.
                bundle.putString("result", "error");
                bundle.putString("error", "expiration");
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        };

        // La consulta con posicionamiento mediante gps expira tras 30 segundos
        final long expirationMillis = 30000;

        // Configuración ajustes ubicación existe y compatible
        SettingsClient client = LocationServices.getSettingsClient(context);
        client.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(new SettingsSuccessCallback(context, handler, record, fusedClient, expirationRunnable, expirationMillis))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Status codes other than the two handled below leave only 'success' false
                        // and the exception in the message.
                        int statusCode = ((ApiException) e).getStatusCode();

                        // Mensaje de la operación asíncrona
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("success", false);

                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                bundle.putString("error", "gps_settings");
                                bundle.putString("info", context.getString(R.string.info_ubicacion_error_gps));

                                // Crear registro de ubicación en log
                                if(record != null) {
                                    record.setDeviceName(record.getDeviceName() + " - " + context.getString(R.string.info_ubicacion_error_gps));
                                    insertMovement(context, record);
                                }
                                break;

                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                LogReporter.logInfo("LocationTrackerService", errorMessage);
                                bundle.putString("error", "gps_settings");
                                bundle.putString("info", context.getString(R.string.info_ubicacion_error_opciones));

                                // Crear registro de ubicación en log
                                if(record != null) {
                                    record.setDeviceName(record.getDeviceName() + " - " + context.getString(R.string.info_ubicacion_error_opciones));
                                    insertMovement(context, record);
                                }
                                break;
                        }

                        // The exception is added in every case, so the receiver can inspect it.
                        bundle.putSerializable("exception", e);
                        msg.setData(bundle);
                        if(handler != null) handler.sendMessage(msg);
                    }
                });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Intent
        Intent notificationIntent = new Intent(this, ActConfiguracion.class);
        notificationIntent.putExtra("conf_fragment", "pref_header_ubicacion");
        PendingIntent intent;

        // FLAG_IMMUTABLE exists from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            intent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            intent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        // Notificación ongoing
        Notification notification;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "qmb_location")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(0)
                .setSmallIcon(R.drawable.ic_stat_sincronizacion)
                .setContentTitle(getString(R.string.notificacion_posicionamiento_titulo))
                .setContentText(getString(R.string.notificacion_posicionamiento_subtitulo))
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setSubText(null)
                .setContentIntent(intent);

        notification = builder.build();
        // The service enters the foreground before any tracking setup, so the ongoing notification
        // shows even when auto location is off.
        startForeground(1003 , notification);

        // Ajustes de opciones de la aplicación
        appContext = getApplicationContext();
        preferences = AppSettings.getInstance(appContext);
        database = DatabaseFacade.getInstance(appContext);
        // Must be set before enableTracking or disableTracking run, because stopLocationUpdates
        // unboxes it.
        updatesRequested = false;
        lastUpdate = null;
        fusedClient = LocationServices.getFusedLocationProviderClient(appContext);
        settingsClient = LocationServices.getSettingsClient(appContext);

        // With auto location off, the service stays in the foreground without updates until it is
        // stopped.
        if (preferences.isAutoLocation())
            enableTracking();
        else
            disableTracking();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its setup again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes updates and clears running whenever the service stops, including after stopSelf
        // from the callbacks.
        disableTracking();
    }

}
