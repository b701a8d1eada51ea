package es.brasalor.mobile.service.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import app.database.DatabaseFacade;

import es.brasalor.mobile.R;

import java.util.Calendar;

import app.location.LocationRecord;
import app.location.LocationTrackerManager;
import app.log.LogReporter;

import m4.f_2;
import m4.g_2;

import app.prefs.AppSettings;

/**
 * Each run either starts one asynchronous location request or, when automatic location is off,
 * stops location tracking.
 */
public class LocationTrackerWorker extends Worker {

    private static final String NAME = "LocationTrackerWorker";

    public LocationTrackerWorker (Context context, WorkerParameters workerParams){
        super(context, workerParams);
    }

    /**
     * Every outcome of a request, whether success or failure, ends here. Tracker id, accuracy and
     * speed are stored as text. Any exception is printed and swallowed, so callers never learn
     * whether the row was written.
     */
    public static void saveMovement(Context context, LocationRecord record) {

        DatabaseFacade db = DatabaseFacade.getInstance(context);

        try {
            db.open();
            // Whatever speed the record held is replaced by db.countTasks(record) before the
            // insert.
            record.setSpeed(db.countTasks(record));
            db.insertNotes(Calendar.getInstance(), "REPRESENTANTES_GPS", Calendar.getInstance(), "G",
                    Integer.toString(record.getTrackerId()), Integer.toString(record.getAccuracy()), Integer.toString(record.getSpeed()));

            LogReporter.logInfo(NAME, "Insertar movimiento - Origen: " + record.getProvider() + ", Referencia: " + record.getNote());

            db.close();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        LogReporter.logInfo(NAME, "doWork");
        AppSettings settings = AppSettings.getInstance(getApplicationContext());

        if (settings.isAutoLocation()) {
            try {
                // This only registers listeners and returns. The location result arrives later on
                // callbacks, after doWork has returned.
                requestLocation(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                // Only a synchronous exception from requestLocation reaches here. Failures
                // reported later through the listeners do not affect this result.
                return ListenableWorker.Result.a();
            }
        } else {
            LocationTrackerManager.stopLocationTracking(getApplicationContext());
        }

        return ListenableWorker.Result.d();
    }

    public void requestLocation(final Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        final Calendar calendar = Calendar.getInstance();
        // The second argument is the current year and the third is fixed at 0. The timestamp set
        // below is replaced by the fix time if a location is obtained.
        final LocationRecord record = new LocationRecord(settings.getDeviceChannel(), calendar.get(Calendar.YEAR), 0,
                settings.getRepresentative1(), settings.getWorker1());
        record.setProvider("TRACKING");
        record.setTimestamp(calendar.getTimeInMillis());

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.B0(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.A0(1);
        locationRequest.z0(30000);

        g_2.a_2 builder = new g_2.a_2();
        builder.a(locationRequest);

        g_2 locationSettingsRequest = builder.b();
        // Success continues in LocationSettingsSuccessListener and failure in the anonymous
        // listener below. Both share the same record.
        w4.l_2<m4.h_2> task = f_2.b(context).f(locationSettingsRequest);

        task.i(new LocationSettingsSuccessListener(this, context, record));
        task.f(new w4.g_2() {
            @Override
            public void e(Exception e) {
                // Failures are expected to be m3.b_2 instances, and the status code read from them
                // selects the branch.
                int statusCode = ((m3.b_2) e).b();
                Bundle params = new Bundle();

                params.putBoolean("success", false);

                // Status codes other than these two save nothing, so that run leaves no row.
                switch (statusCode) {

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                        Intent broadcast = new Intent();
                        broadcast.setAction("es.brasalor.mobile.service.gps");
                        broadcast.putExtra("TASK", "check_settings");
                        // The exception travels in the broadcast so the receiver in
                        // ActConfiguracion can cast it and start the resolution dialog.
                        broadcast.putExtra("exception", e);
                        h1.a_2.b(context).d(broadcast);
                        record.setNote(record.getNote() + " - " + context.getString(R.string.info_ubicacion_error_gps));
                        LocationTrackerWorker.saveMovement(context, record);

                        break;
                    }

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                        // Location settings are not satisfied.
                        // However, we have no way
                        // to fix the settings so we won't show the dialog.
                        record.setNote(record.getNote() + " - " + context.getString(R.string.info_ubicacion_error_opciones));
                        LocationTrackerWorker.saveMovement(context, record);

                        break;
                    }
                }
            }
        });

    }

}
