package es.brasalor.mobile.service.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;

import es.brasalor.mobile.R;

import app.location.LocationRecord;

import m4.f_2;

import app.util.PermissionHelper;

import w4.b_2;
import w4.h_2;
import w4.l_2;

/**
 * Runs after the settings check succeeds. It keeps the worker, context and record so the fetch
 * listeners can finish the same record.
 */
class LocationSettingsSuccessListener implements h_2<m4.h_2> {

    final LocationTrackerWorker worker;
    final Context context;
    final LocationRecord record;

    LocationSettingsSuccessListener(LocationTrackerWorker worker, Context context, LocationRecord record) {
        this.worker = worker;
        this.context = context;
        this.record = record;
    }

    @Override
    public void b(m4.h_2 locationSettingsResponse) {
        // All location settings are satisfied. The client can initialize location
        // requests here.

        if (!PermissionHelper.hasLocationPermission(context)) {

            Intent broadcast = new Intent();
            broadcast.setAction("es.brasalor.mobile.service.gps");
            broadcast.putExtra("TASK", "enable_location");
            broadcast.putExtra("isEnabled", false);
            h1.a_2.b(context).d(broadcast);
            record.setNote(record.getNote() + " - " + context.getString(R.string.info_ubicacion_error_permiso));
            LocationTrackerWorker.saveMovement(context, record);

        } else {

            b_2 cancellationTokenSource = new b_2();

            // Asks for one current high-accuracy fix. Success and failure each end in exactly one
            // saveMovement.
            l_2<Location> currentLocationTask = f_2.a(context)
                    .a(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.b());

            currentLocationTask.i(new LocationFetchSuccessListener(this));

            currentLocationTask.f(new LocationFetchFailureListener(this));
        }
    }

}
