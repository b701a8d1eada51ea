/*
 * Handles a failed current-location request: it appends a location-error text after " - " to the
 * shared record's note and still stores the record, without coordinates, through
 * LocationTrackerWorker.saveMovement.
 */
package es.brasalor.mobile.service.location;

import es.brasalor.mobile.R;

import com.google.android.gms.tasks.OnFailureListener;

class LocationFetchFailureListener implements OnFailureListener {

    final LocationSettingsSuccessListener settingsListener;

    LocationFetchFailureListener(LocationSettingsSuccessListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public void onFailure(Exception e) {
        settingsListener.record.setNote(settingsListener.record.getNote() + " - " + settingsListener.context.getString(R.string.info_ubicacion_error_location));
        LocationTrackerWorker.saveMovement(settingsListener.context, settingsListener.record);
    }

}
