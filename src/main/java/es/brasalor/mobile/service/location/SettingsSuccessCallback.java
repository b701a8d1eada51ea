/*
 * Continues the one-shot lookup after the location settings check succeeds. Without location
 * permission it replies with a permission error at once; otherwise it asks the fused client for a
 * single high-accuracy fix and arms the expiration runnable. Its fields are the state shared with
 * LocationFixListener and LocationFailureListener, which read the handler, record, context and
 * runnable to reply and cancel the timeout.
 */
package es.brasalor.mobile.service.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.util.PermissionHelper;

import es.brasalor.mobile.R;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;

import app.location.LocationRecord;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

class SettingsSuccessCallback implements OnSuccessListener<LocationSettingsResponse> {
    final Context context;
    final LocationRecord record;
    final Handler handler;
    final Runnable timeoutRunnable;
    final long timeoutMillis;
    final FusedLocationProviderClient client;

    SettingsSuccessCallback(Context context, Handler handler, LocationRecord record, FusedLocationProviderClient client, Runnable timeoutRunnable, long timeoutMillis) {
        this.context = context;
        this.handler = handler;
        this.record = record;
        this.client = client;
        this.timeoutRunnable = timeoutRunnable;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
        // No timeout is posted in this branch, so this message is the only reply.
        if (!PermissionHelper.hasLocationPermission(context)) {
            if(handler != null) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean("success", false);
                bundle.putString("error", "permiso_gps");
                bundle.putString("info", context.getString(R.string.info_ubicacion_error_permiso));
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            // Crear registro de ubicación en log
            if(record != null) {
                // The record's device name gets ' - ' and the permission error text appended
                // before it is stored.
                record.setDeviceName(record.getDeviceName() + " - " + context.getString(R.string.info_ubicacion_error_permiso));
                LocationTrackerService.insertMovement(context, record);
            }
            
        } else {
            // Posicionamiento mediante gps, opciones de configuración (fiabilidad) sin expiración
            CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
            // The expiration runnable posted below bounds how long the handler waits,
            // timeoutMillis, which requestCurrentLocation sets to 30000 ms.
            Task<Location> locationTask = client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken());
            locationTask.addOnSuccessListener(new LocationFixListener(this));
            locationTask.addOnFailureListener(new LocationFailureListener(this));

            // The runnable is posted after the listeners are attached; a listener that runs
            // removes it, otherwise the handler receives an 'expiration' message.
            if (handler != null)
                handler.postDelayed(timeoutRunnable, timeoutMillis);
            }
        }
    }
