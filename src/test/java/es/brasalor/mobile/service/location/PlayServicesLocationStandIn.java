package es.brasalor.mobile.service.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services location under Robolectric, where the real clients fail with
 * API_UNAVAILABLE: the settings check is satisfied and the current location is {@link #fix}, each
 * answer handed to the listeners that the code registers on the returned task.
 */
@Implements(LocationServices.class)
public class PlayServicesLocationStandIn {

    public static Location fix;

    @Implementation
    public static SettingsClient getSettingsClient(Context context) {
        return client(SettingsClient.class, "checkLocationSettings",
                new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
    }

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(FusedLocationProviderClient.class, "getCurrentLocation", fix);
    }

    /** The device's geocoder, which Robolectric leaves without places: a position's address is a place at it. */
    @Implements(android.location.Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected java.util.List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address place = new android.location.Address(java.util.Locale.getDefault());
            place.setLatitude(latitude);
            place.setLongitude(longitude);
            return java.util.Collections.singletonList(place);
        }
    }

    private static <T> T client(Class<T> type, String answered, Object answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals(answered)) {
                return Tasks.forResult(answer);
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }
}
