/*
 * Runs after the location-settings check passes. Without location permission it broadcasts the
 * "enable_location" task on the local "es.brasalor.mobile.service.gps" action, which
 * ActConfiguracion handles while resumed, and saves the record with a permission-error note. With
 * permission it asks the fused provider for one high-accuracy fix and routes the outcome to
 * LocationFetchSuccessListener or LocationFetchFailureListener, which reach the context and record
 * through this object's fields.
 */
package es.brasalor.mobile.service.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;

import es.brasalor.mobile.R;

import app.location.LocationRecord;


import app.util.PermissionHelper;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class LocationSettingsSuccessListener implements OnSuccessListener<LocationSettingsResponse> {

    final LocationTrackerWorker worker;
    final Context context;
    /**
     * The one record built in requestLocation; every listener in the chain edits this same
     * instance before saving it.
     */
    final LocationRecord record;

    LocationSettingsSuccessListener(LocationTrackerWorker worker, Context context, LocationRecord record) {
        this.worker = worker;
        this.context = context;
        this.record = record;
    }

    @Override
    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
        // All location settings are satisfied. The client can initialize location
        // requests here.

        if (!PermissionHelper.hasLocationPermission(context)) {

            Intent broadcast = new Intent();
            broadcast.setAction("es.brasalor.mobile.service.gps");
            broadcast.putExtra("TASK", "enable_location");
            broadcast.putExtra("isEnabled", false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
            // Saving here still stores the attempt, marked with the permission error, even though
            // no position was taken.
            record.setNote(record.getNote() + " - " + context.getString(R.string.info_ubicacion_error_permiso));
            LocationTrackerWorker.saveMovement(context, record);

        } else {

            CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

            // getCurrentLocation requires a CancellationToken and completes once, possibly with a
            // null Location.
            Task<Location> currentLocationTask = LocationServices.getFusedLocationProviderClient(context)
                    .getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken());

            currentLocationTask.addOnSuccessListener(new LocationFetchSuccessListener(this));

            currentLocationTask.addOnFailureListener(new LocationFetchFailureListener(this));
        }
    }

}
