/*
 * Turns the single current-location result into stored data. For a non-null fix it
 * reverse-geocodes one address, copies the coordinates and fix time into the shared
 * LocationRecord, derives the address text and note, and saves the record. Geocoding errors and a
 * null fix instead append an error text to the note. Each branch ends in one
 * LocationTrackerWorker.saveMovement call, so the attempt is stored even without a position.
 */
package es.brasalor.mobile.service.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import es.brasalor.mobile.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.log.LogReporter;

import com.google.android.gms.tasks.OnSuccessListener;

class LocationFetchSuccessListener implements OnSuccessListener<Location> {

    final LocationSettingsSuccessListener settingsListener;

    LocationFetchSuccessListener(LocationSettingsSuccessListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public void onSuccess(Location location) {
        Address address = null;

        if (location != null) {
            // Addresses are localised to the device's default locale.
            Geocoder gcd = new Geocoder(settingsListener.context, Locale.getDefault());
            List<Address> addresses;

            try {
                // Asks for at most one address. IOException (network or service trouble) and
                // IllegalArgumentException (latitude outside -90..90 or longitude outside
                // -180..180) are thrown before the record is touched, so those branches save it
                // without coordinates.
                addresses = gcd.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);

                if (addresses != null && addresses.size() > 0)
                    address = addresses.get(0);

                LogReporter.logInfo("LocationTrackerWorker", "Coordenadas: " + location.getLatitude() + ", " + location.getLongitude());

                settingsListener.record.setLatitude(location.getLatitude());
                settingsListener.record.setLongitude(location.getLongitude());
                // Replaces the request time set in requestLocation with the time of the fix.
                settingsListener.record.setTimestamp(location.getTime());

                if (address != null) {

                    String str = address.getThoroughfare();

                    // A street line is used only when both the street name and number exist, e.g.
                    // "Main St" and "12" give "Main St, 12"; otherwise the formatted
                    // latitude/longitude is stored as the address.
                    if (str != null && address.getSubThoroughfare() != null)
                        str += ", " + address.getSubThoroughfare();
                    else
                        str = String.format(settingsListener.context.getString(R.string.format_gps_latlong), location.getLatitude(), location.getLongitude());

                    settingsListener.record.setAddress(str);
                    // The note is replaced, not appended to, by the first address line, or set to
                    // null when the address has no lines.
                    settingsListener.record.setNote(address.getMaxAddressLineIndex() > -1 ? address.getAddressLine(0) : null);
                }

                LocationTrackerWorker.saveMovement(settingsListener.context, settingsListener.record);

            } catch (IOException e) {
                settingsListener.record.setNote(settingsListener.record.getNote() + " - " + settingsListener.context.getString(R.string.info_ubicacion_error_io));
                LocationTrackerWorker.saveMovement(settingsListener.context, settingsListener.record);

            } catch (IllegalArgumentException e) {
                settingsListener.record.setNote(settingsListener.record.getNote() + " - " + settingsListener.context.getString(R.string.info_ubicacion_error_coordenadas));
                LocationTrackerWorker.saveMovement(settingsListener.context, settingsListener.record);

            }
        } else {
            // getCurrentLocation can complete with a null Location when no fix is available; the
            // record is still saved, with the error note.
            settingsListener.record.setNote(settingsListener.record.getNote() + " - " + settingsListener.context.getString(R.string.info_ubicacion_error_location));
            LocationTrackerWorker.saveMovement(settingsListener.context, settingsListener.record);

        }
    }

}
