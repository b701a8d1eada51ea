package es.brasalor.mobile.service.location;

import es.brasalor.mobile.R;

import w4.g_2;

/**
 * Failures are saved with the same note as a null location, so the two cases look alike in the
 * stored row.
 */
class LocationFetchFailureListener implements g_2 {

    final LocationSettingsSuccessListener settingsListener;

    LocationFetchFailureListener(LocationSettingsSuccessListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public void e(Exception e) {
        settingsListener.record.setNote(settingsListener.record.getNote() + " - " + settingsListener.context.getString(R.string.info_ubicacion_error_location));
        LocationTrackerWorker.saveMovement(settingsListener.context, settingsListener.record);
    }

}
