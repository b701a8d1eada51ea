/*
 * Shows a searchable list of countries from the database and reports the tapped one to a listener.
 * onCreateDialog inflates the layout, and setupViews wires the list, close button and search
 * field. A dialog-scoped CountryViewModel loads the countries once on a background thread and
 * posts them to the adapter. Each query restores the adapter's full list and then filters it by
 * name or code. A tap dismisses the dialog and passes that row's country to the listener, which
 * must be set before the dialog is created.
 */
package es.brasalor.mobile.features.clients.ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.database.DatabaseFacade;
import app.clients.Country;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class CountrySelectionDialog extends androidx.fragment.app.DialogFragment {
    private CountrySelectionListener selectionListener;
    private CountryAdapter countryAdapter;

    /**
     * Scoped to the dialog, so the database query runs only when countries is first requested, and
     * later observers get the same list.
     */
    public static class CountryViewModel extends ViewModel {
        private MutableLiveData<List<Country>> countries;

        private LiveData<List<Country>> getCountries(DatabaseFacade db) {
            if (countries == null) {
                countries = new MutableLiveData<List<Country>>();
                loadCountries(db);
            }
            return countries;
        }

        /**
         * Runs off the main thread, and postValue hands the list to observers on the main thread.
         */
        private void fetchCountries(DatabaseFacade db) {
            db.open();
            List<Country> records = db.listCountries();
            db.close();
            countries.postValue(records);
        }

        private void loadCountries(DatabaseFacade db) {
            Runnable fetchRunnable = () -> {
                fetchCountries(db);
            };

            Thread thread = new Thread(fetchRunnable);
            thread.start();
        }
    }

    /**
     * Creates a new country selection dialog.
     * @return a new instance of CountrySelectionDialog
     */
    public static CountrySelectionDialog newInstance() {
        return new CountrySelectionDialog();
    }

    public void setSelectionListener(CountrySelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public void onDetach() {
        // Cleared on detach, so the dialog stops referring to the caller once it leaves its host.
        selectionListener = null;
        super.onDetach();
    }

    private void setupViews(View dialogView) {
        // Starts empty; the observer below fills it once the background load posts the countries.
        countryAdapter = new CountryAdapter(new ArrayList());

        RecyclerView lstCountries = (RecyclerView)dialogView.findViewById(R.id.lstPaises);
        lstCountries.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
        lstCountries.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(this.getContext(), LinearLayoutManager.VERTICAL));
        lstCountries.setAdapter(countryAdapter);

        View imgClose = dialogView.findViewById(R.id.imgDialogEmpleadosClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountrySelectionDialog.this.dismiss();
            }
        });

        DatabaseFacade db = DatabaseFacade.getInstance(this.getContext());
        // ViewModelProvider(this) scopes the model to this dialog rather than to the activity.
        CountryViewModel model = new ViewModelProvider(this).get(CountryViewModel.class);
        model.getCountries(db).observe(this, new Observer<List<Country>>() {
            @Override
            public void onChanged(List<Country> countryList) {
                countryAdapter.setItems(countryList);
                countryAdapter.notifyDataSetChanged();
            }
        });

        // The click handler is attached only when a listener is already set, so a listener set
        // after this point is never called.
        if (selectionListener != null) {
            countryAdapter.setOnItemClickListener(new CountryAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                CountrySelectionDialog.this.dismiss();
                    // getItem reads the currently shown, possibly filtered, list, so the position
                    // matches the tapped row.
                    Country country = countryAdapter.getItem(position);
                    selectionListener.onCountrySelected(country);
                }
            });
        }

        SearchView svFindProduct = (SearchView) dialogView.findViewById(R.id.svPaises);
        svFindProduct.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        svFindProduct.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // resetFilter restores the full list first, so each query searches all countries
                // rather than the previous result. For example, typing "sp" and then deleting back
                // to "s" still finds every match for "s".
                countryAdapter.resetFilter();
                countryAdapter.getFilter().filter(query);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                countryAdapter.resetFilter();
                countryAdapter.getFilter().filter(query);
                return false;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder dlgCls = new MaterialAlertDialogBuilder(this.getContext());
        LayoutInflater dlgInflater = this.getLayoutInflater();
        View v = dlgInflater.inflate(R.layout.dialog_pais_selection, null);
        dlgCls.setView(v);
        setupViews(v);
        return dlgCls.create();
    }

    public interface CountrySelectionListener {
        void onCountrySelected(Country country);
    }

    static class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> implements Filterable {
        /**
         * items is the list on screen and is replaced by filter results. filteredItems keeps the
         * full list from setItems, which resetFilter copies back.
         */
        private List<Country> items;
        private List<Country> filteredItems;
        private ItemClickListener itemClickListener;
        private final Filter filter = new CountryFilter();

        CountryAdapter(List<Country> items) {
            this.items = items;
            this.filteredItems = items;
        }
        public Country getItem(int position) {
            if (items != null)
                return items.get(position);
            return null;
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            Country country = items.get(position);
            if (country != null) {
                // A country with no name shows its code in brackets, so code "FR" is shown as
                // "[FR]".
                holder.label.setText(country.getName() != null ? country.getName() : "[" + country.getCode() + "]");
            }
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater li = LayoutInflater.from(viewGroup.getContext());
            //inflate your layout and pass it to view holder
            View view = li.inflate(R.layout.listitem_simple_select, viewGroup, false);

            return new CountryViewHolder(view);
        }

        public void resetFilter() {
            items = filteredItems;
        }

        class CountryViewHolder extends RecyclerView.ViewHolder {
            private final TextView label;

            public CountryViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.tvListItem);

                //Handle Item click events
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            // getAdapterPosition gives the row's current index in items, which is
                            // what getItem reads.
                            itemClickListener.onItemClick(view, getAdapterPosition());
                        }
                    }
                });
            }
        }

        public void setItems(List<Country> items) {
            this.items = items;
            this.filteredItems = items;
        }

        public void setOnItemClickListener(ItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public interface ItemClickListener {
            void onItemClick(View view, int position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private class CountryFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                FilterResults results = new FilterResults();
                List<Country> filteredList = new ArrayList<>();

                // A null or empty query returns the list as it stands, which after resetFilter is
                // the full list.
                if (query == null || query.length() == 0) {
                    results.values = items;
                    results.count = items.size();
                    return results;
                }

                // Matching is a case-insensitive substring test on name or code, so "an" matches a
                // name containing "An". A country with a null name is tested on its code only, so
                // codes must be non-null.
                String filterPattern = query.toString().toLowerCase();

                for (Country item : items) {
                    if ((item.getName() != null && item.getName().toLowerCase().contains(filterPattern)) || item.getCode().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread and replaces the shown list. filteredItems is untouched,
                // so the full list stays available to resetFilter.
                items = (List<Country>) results.values;
                CountryAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
