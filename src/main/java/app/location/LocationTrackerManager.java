/*
 * Starts and stops periodic location tracking and reports whether it is running, choosing the
 * mechanism by API level. From Android 12 (S) it uses a unique periodic WorkManager job named
 * gps_tracker plus an ongoing notification; below that it uses LocationTrackerService, started as
 * a foreground service from Android 8. startLocationTracking first checks isTrackingRunning, then
 * decides whether it is working time, then checks location permission and provider state,
 * signalling problems to the UI through local broadcasts. stopLocationTracking tears down
 * whichever mechanism the same API check selects, and the notification shown and cancelled share
 * id 1003.
 */
package app.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.util.NotificationChannels;
import app.util.PermissionHelper;

import es.brasalor.mobile.R;
import es.brasalor.mobile.service.location.LocationTrackerService;
import es.brasalor.mobile.service.location.LocationTrackerWorker;
import es.brasalor.mobile.settings.ui.ActConfiguracion;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.database.DatabaseFacade;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Constraints;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.timesheet.Period;
import app.prefs.AppSettings;
import app.log.LogReporter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class LocationTrackerManager {

	/**
	 * Returns true when either the GPS or the network provider is enabled, so a device with only
	 * network location on counts as enabled; returns false if no LocationManager is available.
	 */
	public static boolean isGpsEnabled(Context context) {
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null &&
                (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * On S and above asks WorkManager about the gps_tracker unique work; below that reads the
	 * static flag kept by LocationTrackerService.
	 */
	public static boolean isTrackingRunning(Context context) {
	    boolean isRunning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WorkManager instance = WorkManager.getInstance(context);
            Future<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork("gps_tracker");
            try {
                // The get call blocks the calling thread until WorkManager answers; each entry
                // overwrites the flag, so the result reflects the last entry in the list, and an
                // empty list leaves it false.
                for (WorkInfo workInfo: statuses.get()) {
                    isRunning = ! workInfo.getState().isFinished();
                }
            } catch (ExecutionException | InterruptedException e) {
                // On failure the error is printed and the method reports tracking as not running.
                e.printStackTrace();
            }
        } else {
            isRunning = LocationTrackerService.running;
        }
        return isRunning;
	}

    private static void cancelLocationNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Uses the same id as showLocationNotification, so this removes that ongoing notification.
        notificationManager.cancel(1003);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private static void showLocationNotification(Context context) {
        Intent notificationIntent = new Intent(context, ActConfiguracion.class);
        notificationIntent.putExtra("conf_fragment", "pref_header_ubicacion"); //open a specific preference fragment
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older devices get just FLAG_UPDATE_CURRENT,
        // which refreshes the extras of an existing PendingIntent with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT );
        }
        // Ongoing and not auto-cancelled, so the user cannot swipe it away; it stays until
        // stopLocationTracking cancels it, and tapping it opens the configuration screen.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "qmb_location")
                        .setDefaults(0)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.ic_stat_sincronizacion)
                        .setContentTitle(context.getString(R.string.notificacion_posicionamiento_titulo))
                        .setContentText(context.getString(R.string.notificacion_posicionamiento_subtitulo))
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setSound(null)
                        .setContentIntent(pendingIntent);

        // Mostrar notificación
        NotificationChannels.createLocationChannel(context);
        // The channel is created before posting because on Android 8 and later a notification sent
        // to a missing channel is not shown.
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(1003, mBuilder.build());
    }

	/**
	 * Either button records that the user has been asked and calls resetPreferences; only the Yes
	 * button opens the system location settings.
	 */
	public static void showEnableGpsDialog(final Context context) {
        final AppSettings settings = AppSettings.getInstance(context);
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogBuilder.setTitle(R.string.dialog_activar_conectividad_gps_titulo);
        dialogBuilder.setMessage(R.string.dialog_activar_conectividad_gps_mensaje);
        dialogBuilder.setPositiveButton(R.string.boton_si, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                settings.setAskedGpsFunction(true);
                settings.resetPreferences();
                Intent onGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(onGPS);
            }
        });
        dialogBuilder.setNegativeButton(R.string.boton_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                settings.setAskedGpsFunction(true);
                settings.resetPreferences();
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }

	public static void startLocationTracking(Context context) {
        LogReporter.logInfo("LocationTrackerManejador", "startServicioUbicacion");
		final AppSettings settings = AppSettings.getInstance(context);
		// If tracking is already running, the method only logs, so repeated calls never schedule a
		// second job or service.
		if (!isTrackingRunning(context)) {
			boolean isWorkHours = false;
			// In routes mode, working time means the stored period is found in the database and is
			// active; a period number of 0 means there is no period, so tracking is skipped.
			if (settings.isRoutesMode()) {
				if (settings.getPeriodNumber() == 0) {
					isWorkHours = false;
				} else {
					DatabaseFacade db = DatabaseFacade.getInstance(context);
					// The database is opened only around this single lookup and closed before the
					// result is checked.
					db.open();
					Period worksection = db.findLimited(settings.getPeriodFiscalYear(), settings.getPeriodChannel(), settings.getPeriodNumber());
					db.close();
					if (worksection != null && worksection.isActive()) {
						isWorkHours = true;
					}
				}
			} else {
				// Outside routes mode, working time is local hours 6:00 to 21:59; e.g. at 22:15
				// HOUR_OF_DAY is 22, which fails the < 22 check, so tracking does not start.
				final Calendar c = Calendar.getInstance();
				if (c.get(Calendar.HOUR_OF_DAY) >= 6 && c.get(Calendar.HOUR_OF_DAY) < 22) {
					isWorkHours = true;
				} else {
                    LogReporter.logInfo("LocationTrackerManejador", "Servicio ubicación. Fuera de horario laboral");
                }
			}

			if (isWorkHours) {
                LogReporter.writeLogEntry(context, "LocationTrackerManejador", "INFO", "GPS: Iniciar servicio de localización");
				// Without permission nothing is scheduled; a broadcast with TASK enable_location
				// and isEnabled false tells the listening UI to ask for it.
				if (!PermissionHelper.hasLocationPermission(context)) {
                    LogReporter.logInfo("LocationTrackerManejador", "Permiso de ubicación no concedido");
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("es.brasalor.mobile.service.gps");
					broadcastIntent.putExtra("TASK", "enable_location");
					broadcastIntent.putExtra("isEnabled", false);
					LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
				} else {
					// A disabled provider only triggers a check_settings broadcast; tracking is
					// still scheduled below.
					if (!isGpsEnabled(context)) {
                        LogReporter.logInfo("LocationTrackerManejador", "GPS no activado");
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("es.brasalor.mobile.service.gps");
                        broadcastIntent.putExtra("TASK", "check_settings");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Constraints constraints = new Constraints.Builder()
                                .setRequiresBatteryNotLow(true)
                                .build();
                        // Runs every 15 minutes, the shortest period WorkManager allows, and only
                        // while the battery is not low.
                        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(LocationTrackerWorker.class, 15, TimeUnit.MINUTES).setConstraints(constraints).build();
                        WorkManager workManager = WorkManager.getInstance(context);
                        // KEEP leaves an existing gps_tracker job untouched instead of replacing
                        // it.
                        workManager.enqueueUniquePeriodicWork("gps_tracker", ExistingPeriodicWorkPolicy.KEEP, request);
                        showLocationNotification(context);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android 8, background starts need startForegroundService, and the
                        // service must then call startForeground promptly.
                        context.startForegroundService(new Intent(context, LocationTrackerService.class));
                    } else {
                        context.startService(new Intent(context, LocationTrackerService.class));
                    }
				}
			}
		} else {
			LogReporter.logInfo("LocationTrackerManejador", "Servicio ubicación ya iniciado");
		}

	}
	public static void stopLocationTracking(Context context) {
        LogReporter.logInfo("LocationTrackerManejador", "stopServicioUbicacion");
		LogReporter.writeLogEntry(context, "LocationTrackerManejador", "INFO", "GPS: Detener servicio de localización");
        // Uses the same API check as startLocationTracking: on S and above it cancels the
        // WorkManager job and the notification, below that it stops the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WorkManager instance = WorkManager.getInstance(context);
            instance.cancelUniqueWork("gps_tracker");
            cancelLocationNotification(context);
        } else {
            context.stopService(new Intent(context, LocationTrackerService.class));
        }


	}
}
