/*
 * Background job that records the device position. doWork either stops tracking, when automatic
 * location is off, or calls requestLocation, which builds a LocationRecord and starts an
 * asynchronous chain: a location-settings check, then LocationSettingsSuccessListener's
 * current-location request, then LocationFetchSuccessListener or LocationFetchFailureListener.
 * Each path that reaches a result hands the shared record to saveMovement, which writes it to the
 * database. doWork returns as soon as the chain is started, so its result does not show whether a
 * position was stored.
 */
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

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.AppSettings;

public class LocationTrackerWorker extends Worker {

    private static final String NAME = "LocationTrackerWorker";

    public LocationTrackerWorker (Context context, WorkerParameters workerParams){
        super(context, workerParams);
    }

    /**
     * Static so every listener can store a record with only a context. It opens the database,
     * inserts the position, writes a notes row and logs, closing the database in the inner
     * finally; any Exception is printed and swallowed, so callers cannot tell whether the write
     * happened.
     */
    public static void saveMovement(Context context, LocationRecord record) {

        DatabaseFacade db = DatabaseFacade.getInstance(context);

        try {
            // If open() throws, the inner try is never entered and close() is not called; the
            // outer catch absorbs the error.
            db.open();
            try {
                // Whatever speed the record held is replaced by db.insertRepresentativePosition(record) before the
                // insert.
                record.setSpeed(db.insertRepresentativePosition(record));
                // The notes row carries the tracker id, the accuracy and the speed just returned
                // by insertRepresentativePosition, each as its decimal string.
                db.insertNotes(Calendar.getInstance(), "REPRESENTANTES_GPS", Calendar.getInstance(), "G",
                        Integer.toString(record.getTrackerId()), Integer.toString(record.getAccuracy()), Integer.toString(record.getSpeed()));

                LogReporter.logInfo(NAME, "Insertar movimiento - Origen: " + record.getProvider() + ", Referencia: " + record.getNote());
            } finally {
                db.close();
            }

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
                // requestLocation only registers callbacks, so only exceptions thrown while
                // building and submitting the request lead to failure(); problems inside the
                // callbacks happen later and cannot change this result.
                requestLocation(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                return ListenableWorker.Result.failure();
            }
        } else {
            LocationTrackerManager.stopLocationTracking(getApplicationContext());
        }

        return ListenableWorker.Result.success();
    }

    public void requestLocation(final Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        final Calendar calendar = Calendar.getInstance();
        final LocationRecord record = new LocationRecord(settings.getDeviceChannel(), calendar.get(Calendar.YEAR), 0,
                settings.getRepresentative1(), settings.getWorker1());
        record.setProvider("TRACKING");
        // This is the request time; LocationFetchSuccessListener overwrites it with the fix time,
        // so only records saved on error paths keep it.
        record.setTimestamp(calendar.getTimeInMillis());

        // This request only describes what the settings check must support: high accuracy, one
        // update, a 30000 ms (30 s) interval. The fix itself comes from a separate
        // getCurrentLocation call in LocationSettingsSuccessListener.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setNumUpdates(1);
        locationRequest.setInterval(30000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        LocationSettingsRequest locationSettingsRequest = builder.build();
        // The check completes asynchronously; success continues in LocationSettingsSuccessListener
        // with this same record, and failure in the listener below.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context).checkLocationSettings(locationSettingsRequest);

        task.addOnSuccessListener(new LocationSettingsSuccessListener(this, context, record));
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures are expected to be ApiException instances, and the status code read from them
                // selects the branch.
                int statusCode = ((ApiException) e).getStatusCode();
                Bundle params = new Bundle();

                params.putBoolean("success", false);

                // Only these two status codes are handled; any other code matches no case, so
                // nothing is broadcast and the record is not saved.
                switch (statusCode) {

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                        Intent broadcast = new Intent();
                        broadcast.setAction("es.brasalor.mobile.service.gps");
                        broadcast.putExtra("TASK", "check_settings");
                        // The exception travels in the broadcast so ActConfiguracion can start its
                        // resolution dialog; it is only received while that activity is resumed.
                        broadcast.putExtra("exception", e);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                        record.setNote(record.getNote() + " - " + context.getString(R.string.info_ubicacion_error_gps));
                        // The record is saved with the GPS-settings error at once, whether or not
                        // the user later resolves the settings.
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
