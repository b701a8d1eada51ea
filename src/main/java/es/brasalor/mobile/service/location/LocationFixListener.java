/*
 * Turns a successful one-shot fix into a reply for the caller. It reverse-geocodes the
 * coordinates, fills and stores the shared movement record, then cancels the expiration runnable
 * and sends one message to the handler held by SettingsSuccessCallback. Every branch, including
 * geocoder errors and a missing fix, ends in the same send step.
 */
package es.brasalor.mobile.service.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;

import es.brasalor.mobile.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.log.LogReporter;

import com.google.android.gms.tasks.OnSuccessListener;

class LocationFixListener implements OnSuccessListener<Location> {
    final SettingsSuccessCallback outer;

    LocationFixListener(SettingsSuccessCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Location location) {
        Address address = null;
        Message msg = new Message();
        Bundle bundle = new Bundle();

        // Consultar la geolocalización
        if(location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
            Geocoder geocoder = new Geocoder(outer.context, Locale.getDefault());
            try {
                // The location is added before geocoding, so the caller still gets the raw fix
                // when the geocoder fails.
                bundle.putParcelable("location", location);
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // When the geocoder returns no address, 'success' is left unset and no address is
                // added, but the record is still saved with bare coordinates.
                if (addressList != null && addressList.size() > 0) {
                    address = addressList.get(0);
                    bundle.putBoolean("success", true);
                    bundle.putParcelable("address", address);
                }

                LogReporter.logInfo("LocationTrackerService", "Coordenadas: " + location.getLatitude() + ", " + location.getLongitude());

                // Crear registro de ubicación en log
                if(outer.record != null) {
                    outer.record.setLatitude(location.getLatitude());
                    outer.record.setLongitude(location.getLongitude());
                    outer.record.setTimestamp(location.getTime());
                    if(address != null) {
                        // The address reads 'street, number' only when both parts exist; a street
                        // without a number is also replaced by the formatted latitude and
                        // longitude.
                        String addressFormat = address.getThoroughfare();
                        if (addressFormat != null && address.getSubThoroughfare() != null)
                            addressFormat += ", " + address.getSubThoroughfare();
                        else
                            addressFormat = String.format(outer.context.getString(R.string.format_gps_latlong),
                                    location.getLatitude(),
                                    location.getLongitude());

                        outer.record.setAddress(addressFormat);
                        // A max address line index of -1 means the address has no lines, so the
                        // note is set to null.
                        outer.record.setNote(address.getMaxAddressLineIndex() > -1 ? address.getAddressLine(0) : null);
                    }

                    // Insertar el registro en la bd
                    LocationTrackerService.insertMovement(outer.context, outer.record);
                }

            } catch (IOException e) {
                // Geocoding failures still store the record, with an I/O error text appended to
                // its device name after ' - '.
                bundle.putBoolean("success", false);
                bundle.putString("error", "i/o");
                if(outer.record != null) {
                    outer.record.setDeviceName(outer.record.getDeviceName() + " - " + outer.context.getString(R.string.info_ubicacion_error_io));
                    LocationTrackerService.insertMovement(outer.context, outer.record);
                }
            } catch (IllegalArgumentException e) {
                // Geocoder throws this for a latitude outside -90..90 or a longitude outside
                // -180..180.
                bundle.putBoolean("success", false);
                bundle.putString("error", "invalid_coordinates");
                if(outer.record != null) {
                    outer.record.setDeviceName(outer.record.getDeviceName() + " - " + outer.context.getString(R.string.info_ubicacion_error_coordenadas));
                    LocationTrackerService.insertMovement(outer.context, outer.record);
                }
            }
        } else {
            bundle.putBoolean("success", false);
            bundle.putString("error", "location_null");
            if(outer.record != null) {
                outer.record.setDeviceName(outer.record.getDeviceName() + " - " + outer.context.getString(R.string.info_ubicacion_error_location));
                LocationTrackerService.insertMovement(outer.context, outer.record);
            }
        }

        // Eliminamos el callback de expiración y enviamos el resultado
        if (outer.handler != null) {
            // The expiration runnable is removed first so the caller does not also receive a
            // timeout message.
            msg.setData(bundle);
            outer.handler.removeCallbacks(outer.timeoutRunnable);
            outer.handler.sendMessage(msg);
        }
    }
}
