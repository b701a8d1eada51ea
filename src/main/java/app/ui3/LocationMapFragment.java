/*
 * Shows one day's positions as markers on a Google Map. The day is chosen and saved as in
 * LocationListFragment. A separate activity-scoped ViewModel loads it with the same worker thread
 * and the same stale-result check. The MapView receives the fragment's lifecycle calls, and
 * observation of the LiveData starts only inside the map-ready callback, so showMarkers always has
 * a map. A floating button cycles the map type, and setFilterDate reloads the markers for another
 * day once the view is set up.
 */
package app.ui3;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.database.DatabaseFacade;
import app.location.LocationRecord;
import app.location.LocationTrackerManager;

import es.brasalor.mobile.R;

import java.util.Calendar;
import java.util.List;

public class LocationMapFragment extends Fragment {

    private LocationMapViewModel viewModel;

    /**
     * Null before the view exists and after onDestroyView. Each lifecycle forward checks it.
     */
    private MapView mapView = null;
    private com.google.android.gms.maps.GoogleMap googleMap = null;

    /**
     * The current map type. It starts at 1 to match the type set when the map is ready.
     */
    private int mapType = 1;

    private Calendar filterDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        filterDate = Calendar.getInstance();

        // A saved value comes back as stored. Otherwise the day from the arguments, or now when
        // there are no arguments, is cut to midnight. A missing key reads as 0.
        if (savedInstanceState != null) {
            filterDate.setTimeInMillis(savedInstanceState.getLong("FILTRAR_FECHA"));

        } else {
            if (getArguments() != null) {
                long dateMillis = getArguments().getLong("FILTRAR_FECHA");
                filterDate.setTimeInMillis(dateMillis);
            }

            filterDate.set(Calendar.HOUR_OF_DAY, 0);
            filterDate.set(Calendar.MINUTE, 0);
            filterDate.set(Calendar.SECOND, 0);
            filterDate.set(Calendar.MILLISECOND, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ubicaciones_map, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onDestroyView normally has already destroyed and cleared the view, so this call runs
        // only when that didn't happen.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the field keeps onDestroy from destroying the same MapView a second time.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key as the restore branch in onCreate.
        outState.putLong("FILTRAR_FECHA", filterDate.getTimeInMillis());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupMap(view, savedInstanceState);
    }

    private void setupMap(View view, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(LocationMapViewModel.class);
        // If the ViewModel holds a different day, its LiveData is dropped so getLocations starts a
        // fresh load. The same day reuses the cached markers.
        boolean otherDay = viewModel.filterDate != null
                && viewModel.filterDate.getTimeInMillis() != filterDate.getTimeInMillis();
        viewModel.setFilterDate(filterDate);
        if (otherDay) {
            viewModel.locations = null;
        }

        mapView = view.findViewById(R.id.mapUbicacionesMap);
        // The MapView must receive onCreate with the saved state before getMapAsync and the other
        // forwarded calls.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {

            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap gm) {
                googleMap = gm;
                googleMap.setMapType(1);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                // Either fine or coarse permission is enough, but the GPS check must pass too. For
                // example, coarse permission granted with GPS off gives false.
                boolean trackerAvailable = (androidx.core.content.ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        androidx.core.content.ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        LocationTrackerManager.isGpsEnabled(requireActivity());
                // setMyLocationEnabled throws SecurityException without a location permission. The
                // exception is caught so the map still loads.
                try {
                    googleMap.setMyLocationEnabled(trackerAvailable);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // If initialising or observing throws, the error is only printed and no
                    // markers appear.
                    com.google.android.gms.maps.MapsInitializer.initialize(requireActivity());
                    viewModel.getLocations(requireContext()).observe(getViewLifecycleOwner(), new Observer<List<LocationRecord>>() {

                        @Override
                        public void onChanged(List<LocationRecord> items) {
                            showMarkers(items);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        FloatingActionButton btnMap = view.findViewById(R.id.btnUbicacionesMapTipo);
        btnMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps before the map is ready change nothing, not even mapType.
                if (googleMap != null) {
                    // Alterna entre los tipos de mapa 1 a 4
                    if (mapType == 4) {
                        mapType = 1;

                    } else {
                        mapType++;
                    }

                    // Each value from 1 to 4 is passed on unchanged. The default branch fires only
                    // if mapType has left that range.
                    switch (mapType) {
                        case 1:
                            googleMap.setMapType(1);
                            break;

                        case 2:
                            googleMap.setMapType(2);
                            break;

                        case 3:
                            googleMap.setMapType(3);
                            break;

                        case 4:
                            googleMap.setMapType(4);
                            break;

                        default:
                            googleMap.setMapType(1);
                            break;
                    }
                }
            }

        });
    }

    /**
     * Clears the old markers, adds one marker per record titled with its address, and moves the
     * camera to the last record at zoom 15. Three records give three markers centred on the third.
     * An empty list leaves a cleared map with the camera where it was.
     */
    private void showMarkers(List<LocationRecord> items) {
        googleMap.clear();

        LatLng latLng = null;

        for (int i = 0; i < items.size(); i++) {
            LocationRecord item = items.get(i);
            latLng = new LatLng(item.getLatitude(), item.getLongitude());
            googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng).title(item.getAddress()));
        }

        if (latLng != null) {
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    /**
     * Needs setupMap to have run so that viewModel exists. The same LiveData gets the new list and
     * the observer redraws it. No progress indicator is shown here.
     */
    public void setFilterDate(Calendar date) {
        filterDate = date;

        viewModel.initLoad(requireContext(), filterDate);
    }

    /**
     * A separate class from the list screen's ViewModel, so each screen keeps its own cached day
     * and list within the same activity.
     */
    public static class LocationMapViewModel extends ViewModel {

        private Calendar filterDate;
        private MutableLiveData<List<LocationRecord>> locations;

        private void startLoading(final Context context) {
            new Thread(() -> loadLocations(context)).start();
        }

        private LiveData<List<LocationRecord>> getLocations(Context context) {
            if (locations == null) {
                locations = new MutableLiveData<>();
                initLoad(context, filterDate);
            }

            return locations;
        }

        // Se ejecuta en un hilo aparte
        private void loadLocations(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            Calendar date;
            synchronized (this) {
                date = filterDate;
            }
            List<LocationRecord> list = db.listRepresentativePositions(date, true);
            // The list is set from the worker thread before the database is closed, unless a
            // newer date was asked for meanwhile.
            synchronized (this) {
                // Millis are compared, not Calendar objects, so a new Calendar for the same
                // instant still counts as current.
                if (date.getTimeInMillis() == filterDate.getTimeInMillis()) {
                    locations.postValue(list);
                }
            }
            db.close();
        }

        /**
         * Sets the date before starting the thread, so the thread reads the new day.
         */
        private void initLoad(Context context, Calendar date) {
            setFilterDate(date);
            startLoading(context);
        }

        private void setFilterDate(Calendar filterDate) {
            synchronized (this) {
                this.filterDate = filterDate;
            }
        }

    }

}
