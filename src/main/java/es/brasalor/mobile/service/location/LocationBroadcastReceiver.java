/*
 * Handles location provider changes, but only acts when automatic location is on in the settings.
 * When GPS is enabled, tracking starts. When GPS is disabled, the receiver stores a tracking
 * record with zero coordinates and the GPS error text, adds a note row that refers to that record,
 * and stops tracking. After the action check passes, the GPS-asked flag is always cleared and
 * preferences are reset.
 */
package es.brasalor.mobile.service.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.brasalor.mobile.R;

import java.util.Calendar;

import app.database.DatabaseFacade;

import app.location.LocationRecord;

import app.location.LocationTrackerManager;

import app.log.LogReporter;

import app.prefs.AppSettings;

public class LocationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null || !intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
            return;
        }

        AppSettings appSettings = AppSettings.getInstance(context);
        if (LocationTrackerManager.isGpsEnabled(context)) {
            if (appSettings.isAutoLocation()) {
                LogReporter.writeLogEntry(context, LocationBroadcastReceiver.class.getSimpleName(), "INFO", "GPS: Se ha activado la conectividad GPS");
                LocationTrackerManager.startLocationTracking(context);
            }
        } else {
            if (appSettings.isAutoLocation()) {
                LogReporter.writeLogEntry(context, LocationBroadcastReceiver.class.getSimpleName(), "INFO", "GPS: Se ha desactivado la conectividad GPS");

                Calendar now = Calendar.getInstance();
                LocationRecord record = new LocationRecord(appSettings.getDeviceChannel(), now.get(Calendar.YEAR), 0, appSettings.getRepresentative1(), appSettings.getWorker1(), now.getTimeInMillis(), 0.0, 0.0, "TRACKING", context.getString(R.string.info_ubicacion_error_gps));

                DatabaseFacade databaseFacade = DatabaseFacade.getInstance(context);

                // The database is opened before both inserts and closed after them.
                databaseFacade.open();

                // The value returned by the insert is stored through setSpeed, and insertNotes
                // reads it back through getSpeed, so this line must run before the note is
                // written.
                record.setSpeed(databaseFacade.insertRepresentativePosition(record));

                databaseFacade.insertNotes(Calendar.getInstance(), "REPRESENTANTES_GPS",
                        Calendar.getInstance(), "G",
                        Integer.toString(record.getTrackerId()), Integer.toString(record.getAccuracy()), Integer.toString(record.getSpeed()));

                databaseFacade.close();

                LocationTrackerManager.stopLocationTracking(context);
            }
        }

        // Runs whether GPS was turned on or off, and even when automatic location is disabled.
        appSettings.setAskedGpsFunction(false);
        appSettings.resetPreferences();
    }
}
