/*
 * Handles a failed one-shot fix requested by SettingsSuccessCallback: it cancels the pending
 * expiration runnable, reports the failure to the caller's handler, and stores the annotated
 * movement record, reading all of this state from the shared callback object.
 */
package es.brasalor.mobile.service.location;

import android.os.Bundle;
import android.os.Message;

import es.brasalor.mobile.R;

import com.google.android.gms.tasks.OnFailureListener;

class LocationFailureListener implements OnFailureListener {
    final SettingsSuccessCallback outer;

    LocationFailureListener(SettingsSuccessCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onFailure(Exception e) {
        // Eliminamos el callback de expiración
        if(outer.handler != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("success", false);
            bundle.putString("error", e.getMessage());
            bundle.putSerializable("exception", e);
            msg.setData(bundle);
            // Removing the expiration runnable before sending keeps a later 'expiration' message
            // from following this failure message.
            outer.handler.removeCallbacks(outer.timeoutRunnable);
            outer.handler.sendMessage(msg);
        }

        // Crear registro de ubicación en log
        if(outer.record != null) {
            outer.record.setDeviceName(outer.record.getDeviceName() + " - " + outer.context.getString(R.string.info_ubicacion_error_location));
            LocationTrackerService.insertMovement(outer.context, outer.record);
        }
    }
}
