/*
 * Lists the stored positions for one day. onCreate picks the day from saved state, or from the
 * arguments or the current time cut to midnight, and onSaveInstanceState stores it again. An
 * activity-scoped ViewModel runs DatabaseFacade.listRepresentativePositions on a worker thread and
 * posts the result to LiveData. An observer tied to the view lifecycle pushes that result into
 * LocationAdapter and toggles the progress bar and the empty message. setFilterDate reloads for
 * another day and works only after onViewCreated has set up the view model and the progress bar.
 */
package app.ui3;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.location.LocationRecord;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocationListFragment extends Fragment {

    private LocationListViewModel viewModel;

    private ProgressBar progressBar;
    private TextView emptyView;

    private LocationAdapter adapter;

    private Calendar filterDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        filterDate = Calendar.getInstance();

        // A saved value is used as stored. Only the arguments path, or the current time when getArguments()
        // gives nothing, is truncated to midnight. A missing key in the bundle reads as 0.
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
        return inflater.inflate(R.layout.fragment_ubicaciones_list, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key that onCreate restores from.
        outState.putLong("FILTRAR_FECHA", filterDate.getTimeInMillis());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupList(view);
    }

    private void setupList(View view) {
        emptyView = view.findViewById(R.id.tvUbicacionesSinElementos);
        progressBar = view.findViewById(R.id.pbUbicacionesCargando);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false);
        RecyclerView rv = view.findViewById(R.id.lstUbicaciones);
        rv.setLayoutManager(layoutManager);
        adapter = new LocationAdapter(requireContext(), new ArrayList<>());
        rv.setAdapter(adapter);

        // Scoped to the activity, so the cached list survives rotation and re-creation of this
        // fragment.
        viewModel = new ViewModelProvider(requireActivity()).get(LocationListViewModel.class);
        // If the ViewModel still holds another day, dropping its LiveData makes getLocations build
        // a new one and load that day. On the same day the cached list is reused and handed to the
        // new observer at once. For example, a held day 3 with a fragment day 4 gives a fresh
        // load, but day 4 with day 4 does not.
        boolean otherDay = viewModel.filterDate != null
                && viewModel.filterDate.getTimeInMillis() != filterDate.getTimeInMillis();
        viewModel.setFilterDate(filterDate);
        if (otherDay) {
            viewModel.locations = null;
        }

        // Shown before observing. The first onChanged hides it, including when a cached list
        // arrives immediately.
        progressBar.setVisibility(View.VISIBLE);
        viewModel.getLocations(requireContext()).observe(getViewLifecycleOwner(), new Observer<List<LocationRecord>>() {

            @Override
            public void onChanged(List<LocationRecord> items) {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

                if (items.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The given Calendar is kept as it is, without truncation, and is shared with the ViewModel.
     * The existing LiveData receives the new list, so the observer from setupList redraws it.
     */
    public void setFilterDate(Calendar date) {
        filterDate = date;

        progressBar.setVisibility(View.VISIBLE);
        viewModel.initLoad(requireContext(), filterDate);
    }

    public static class LocationListViewModel extends ViewModel {

        private Calendar filterDate;
        private MutableLiveData<List<LocationRecord>> locations;

        /**
         * Each load gets a new thread, so several loads may run at once. loadLocations keeps only
         * the result that matches the latest date.
         */
        private void startLoading(final Context context) {
            new Thread(() -> loadLocations(context)).start();
        }

        /**
         * Creates the LiveData and starts the first load only once. Later calls return the same
         * object.
         */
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
            // The date is read under the lock, but the query runs outside it, so setFilterDate
            // isn't blocked by a slow query. Posting only when the millis still match drops a
            // stale result: a load for day 3 that finishes after a switch to day 4 is discarded.
            synchronized (this) {
                date = filterDate;
            }
            List<LocationRecord> list = db.listRepresentativePositions(date, true);
            synchronized (this) {
                if (date.getTimeInMillis() == filterDate.getTimeInMillis()) {
                    locations.postValue(list);
                }
            }
            db.close();
        }

        /**
         * The date is set before the thread starts, so the thread reads the new value.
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
