/*
 * Shows the stored expenses in a list, with sorting, filter criteria and text search, and reports
 * user actions to a host that must implement FragmentInteractionListener. onCreate loads the
 * settings object; onCreateView builds filterArgs from the saved state or the arguments, then
 * bindViews wires the widgets and calls observeExpenses, which attaches to an activity-scoped
 * ViewModel. The ViewModel keeps the current criteria and runs each database read on its own
 * thread; results arrive through LiveData and refresh the adapter, empty view, filter icon and any
 * pending search. Sorting, filtering and reloads all change the ViewModel's criteria and start a
 * new load.
 */
package es.brasalor.mobile.features.expenses.ui;

import app.dialog.RadioSelectionDialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;
import app.model2.Expense;
import app.prefs.AppSettings;
import app.listener.FragmentInteractionListener;

import es.brasalor.mobile.R;

/**
 * Each bundle sent to the host carries an action key chosen by the control that sent it, plus the
 * fragment tag added in sendToListener.
 */
public class ExpensesListFragment extends Fragment {

    private ExpenseAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private AppSettings preferences;
    private ImageButton sortDirectionButton;
    private TextView sortLabel;
    private ImageButton filterButton;
    /**
     * Current filter criteria under the FILTRAR_* keys. onCreateView sets it to a non-null Bundle,
     * and setFilters can replace it later.
     */
    private Bundle filterArgs;
    private FragmentInteractionListener listener;
    private ExpensesViewModel viewModel;
    /**
     * Last text given to either query callback; it is filtered again after a reload when
     * filterPending is set.
     */
    private String searchQuery;
    private boolean filterPending;

    /**
     * Writes the tag into the caller's own Bundle, so for the filter button the key ends up inside
     * filterArgs itself. Nothing is sent when there is no listener, for example after onDetach.
     */
    private void sendToListener(Bundle args) {

        args.putString("GASTOS_FRAGMENT", "gastos_lista");
        if (listener != null) {
            listener.onFragmentInteraction(args);
        }
    }

    /**
     * Needs preferences from onCreate and filterArgs from onCreateView, because the final call to
     * observeExpenses reads both.
     */
    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.lstGastos);
        progressBar = view.findViewById(R.id.pbGastosCargando);
        emptyView = view.findViewById(R.id.tvGastosSinElementos);
        sortDirectionButton = view.findViewById(R.id.btnAscDesc);
        sortLabel = view.findViewById(R.id.tvSpnOrdenarPor);
        filterButton = view.findViewById(R.id.btnFiltrar);

        // The spinner stays visible until the first list reaches the observer.
        progressBar.setVisibility(View.VISIBLE);

        if (preferences.getExpensesSort().equals("ASC")) {
            sortDirectionButton.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha));
        } else {
            sortDirectionButton.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_sort_by_alpha_rev));
        }

        GridLayoutManager layoutManager;

        // Two columns are used only when both screen codes match the values tested here; every
        // other case uses one.
        if (ScreenTools.getScreenSizeClass(getActivity()) == 22
                && ScreenTools.getCurrentOrientationCode(getActivity()) == 12) {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 1);
        }

        recyclerView.setLayoutManager(layoutManager);

        adapter = new ExpenseAdapter(getActivity(), new ArrayList<>());
        adapter.setOnItemClickListener(new ExpenseAdapter.OnExpenseClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The adapter may return null for the position, and then the click sends nothing.
                Expense item = adapter.getItem(position);
                if (item != null) {
                    Bundle args = new Bundle();
                    args.putString("GASTOS_ACCION", "gasto_consultar");
                    // The item's three values go out under the host's keys so the host can look up
                    // the same expense.
                    args.putInt("GASTOS_EJERCICIO", item.getType());
                    args.putInt("GASTOS_CANAL", item.getStatus());
                    args.putInt("GASTOS_AUTONUM", item.getOrder());
                    sendToListener(args);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        sortLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] nombreOrdenGastos = getResources().getStringArray(R.array.orden_gastos);
                String[] valoresOrdenGastos = getResources().getStringArray(R.array.orden_gastos_valores);

                ArrayList<String> names = new ArrayList<>(Arrays.asList(nombreOrdenGastos));
                ArrayList<String> values = new ArrayList<>(Arrays.asList(valoresOrdenGastos));

                String value = preferences.getExpensesOrder();

                // The dialog's id and tag both equal the id that onDialogResult checks, so the
                // choice comes back there.
                RadioSelectionDialog orderDialog =
                        RadioSelectionDialog.newInstance(getString(R.string.label_orden_elementos),
                                null, null, "dialog_orden_gastos",
                                names, values, value, null);
                orderDialog.show(getParentFragmentManager(), "dialog_orden_gastos");
            }
        });

        // If the stored order matches neither case, the label keeps its layout text.
        switch (preferences.getExpensesOrder()) {
            case "fecha":
                sortLabel.setText(getString(R.string.valor_orden_fecha_creacion));
                break;
            case "importe":
                sortLabel.setText(getString(R.string.valor_orden_importe));
                break;
        }

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle args;
                // When filters exist, the same Bundle is sent, so the host receives the current
                // criteria together with the action key.
                if (filterArgs != null) {
                    args = filterArgs;
                } else {
                    args = new Bundle();
                }

                args.putString("GASTOS_ACCION", "gastos_filtros");
                sendToListener(args);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                Bundle args = new Bundle();
                args.putString("DOC_ACCION", "scroll");

                // A positive dy sends -1. Zero or negative dy sends 1. A bundle goes out on every
                // scroll callback, not only when the direction changes.
                if (dy > 0) {
                    args.putInt("sentido", -1);
                } else {
                    args.putInt("sentido", 1);
                }

                sendToListener(args);
            }
        });
        observeExpenses();
    }

    /**
     * Activity-scoped holder for the expense list and its criteria. It lives longer than the
     * fragment's view, so a recreated view attaches to the same LiveData and receives the last
     * posted list. The criteria fields and loadGeneration are read and written only while holding
     * the instance lock.
     */
    public static class ExpensesViewModel extends ViewModel {

        private MutableLiveData<List<Expense>> expenses;
        private String orderField;
        private String direction;
        private String type;
        private Calendar dateFrom;
        private Calendar dateTo;
        /**
         * Counts started loads; a finishing load compares its own number with this one to decide
         * whether to post.
         */
        private int loadGeneration;

        /**
         * Each call starts a new thread that reads the ViewModel's fields when it runs, so a load
         * uses whatever criteria are set at that moment. Of overlapping loads, only the most
         * recently started one posts its list.
         */
        private synchronized void loadAsync(Context context) {
            loadGeneration++;
            new Thread(() -> fetchExpenses(context)).start();
        }

        /**
         * Only the first call creates the LiveData and starts a load with the given criteria.
         * Later calls ignore their arguments and return the existing LiveData.
         */
        private LiveData<List<Expense>> getExpenses(
                Context context,
                String type,
                String orderField,
                String direction,
                Calendar dateFrom,
                Calendar dateTo) {

            if (expenses == null) {
                expenses = new MutableLiveData<>();
                applyFilters(context, type, orderField, direction, dateFrom, dateTo);
            }
            return expenses;
        }

        private void fetchExpenses(Context context) {
            final int generation;
            final String orderField;
            final String direction;
            final String type;
            final Calendar dateFrom;
            final Calendar dateTo;
            // All criteria are copied at once under the lock, so a sort change made during the
            // query cannot leave this load with a mix of old and new values.
            synchronized (this) {
                generation = loadGeneration;
                orderField = this.orderField;
                direction = this.direction;
                type = this.type;
                dateFrom = this.dateFrom;
                dateTo = this.dateTo;
            }
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            List<Expense> list = db.getExpenses(orderField, direction, type, dateFrom, dateTo);
            // Example: applyFilters sets the counter to 1 and sortByField sets it to 2. If the
            // first thread finishes last, its 1 does not match 2 and its older list is dropped.
            synchronized (this) {
                if (generation == loadGeneration) {
                    expenses.postValue(list);
                }
            }
            // The connection is closed after the post decision, whether or not the list was
            // posted.
            db.close();
        }

        /**
         * Replaces all five criteria, including nulls, then starts a load that reads them.
         */
        private synchronized void applyFilters(
                Context context,
                String type,
                String orderField,
                String direction,
                Calendar dateFrom,
                Calendar dateTo) {

            this.type = type;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.orderField = orderField;
            this.direction = direction;
            loadAsync(context);
        }

        /**
         * Changes only the sort field; the type, dates and direction stay as last set.
         */
        private synchronized void sortByField(Context context, String orderField) {
            this.orderField = orderField;
            loadAsync(context);
        }

        private synchronized void sortByDirection(Context context, String direction) {
            this.direction = direction;
            loadAsync(context);
        }
    }

    /**
     * The observer is bound to the view's lifecycle, so it is removed with the view and added
     * again by the next bindViews.
     */
    private void observeExpenses() {

        viewModel = new ViewModelProvider(requireActivity()).get(ExpensesViewModel.class);

        String filterType = null;
        Calendar dateFrom = null;
        Calendar dateTo = null;

        if (filterArgs != null) {
            filterType = filterArgs.getString("FILTRAR_TIPO", null);
            long startTimeMillis = filterArgs.getLong("FILTRAR_FECHA_DESDE", 0L);
            // A stored value of 0 means no lower date bound, so dateFrom stays null and is passed
            // as null.
            if (startTimeMillis != 0) {
                dateFrom = Calendar.getInstance();
                dateFrom.setTimeInMillis(startTimeMillis);
            }
            long endTimeMillis = filterArgs.getLong("FILTRAR_FECHA_HASTA", 0L);
            if (endTimeMillis != 0) {
                dateTo = Calendar.getInstance();
                dateTo.setTimeInMillis(endTimeMillis);
            }
        }

        // The criteria passed here take effect only when the ViewModel has no list yet; afterwards
        // the ViewModel keeps its own criteria.
        viewModel.getExpenses(requireContext(),
                        filterType,
                        preferences.getExpensesOrder(),
                        preferences.getExpensesSort(),
                        dateFrom,
                        dateTo)
                .observe(getViewLifecycleOwner(), new Observer<List<Expense>>() {
                    @Override
                    public void onChanged(List<Expense> list) {

                        // Replaces the adapter's items and redraws the whole list, then shows the
                        // empty text only when the list has no items.
                        adapter.setItems(list);
                        adapter.notifyDataSetChanged();
                        if (list.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        progressBar.setVisibility(View.GONE);

                        // Both values are read from the current filterArgs when each list arrives,
                        // not when the load started.
                        String dateMessage = filterArgs.getString("FILTRAR_FECHA_TIPO");
                        String typeMessage = filterArgs.getString("FILTRAR_TIPO", null);

                        String result = "FECHA: " + dateMessage + ", TIPO: " + typeMessage;
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();

                        // The plain icon appears only when no type is set and the date choice is
                        // either missing or "1anyo"; any other combination uses the selected icon.
                        if ((dateMessage == null || dateMessage.equals("1anyo")) && typeMessage == null) {
                            filterButton.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                    R.drawable.ic_action_filtrar));
                        } else {
                            filterButton.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                    R.drawable.ic_action_filtrar_selected));
                        }
                        // Without this step a reload would show the full list even though a search
                        // text is active.
                        if (filterPending && searchQuery != null) {
                            adapter.resetItems();
                            adapter.getFilter().filter(searchQuery);
                        }
                    }
                });
    }

    /**
     * Loads again with the criteria the ViewModel already holds and does not read filterArgs.
     */
    protected void reloadAll() {
        progressBar.setVisibility(View.VISIBLE);
        viewModel.loadAsync(requireContext());
    }

    /**
     * Builds the criteria the same way observeExpenses does, but always passes them to the
     * ViewModel and starts a load. A null filterArgs clears the type and both dates.
     */
    private void reloadWithFilters() {

        String filterType;
        Calendar dateFrom = null;
        Calendar dateTo = null;

        if (filterArgs != null) {
            filterType = filterArgs.getString("FILTRAR_TIPO", null);
            long startTimeMillis = filterArgs.getLong("FILTRAR_FECHA_DESDE", 0L);
            if (startTimeMillis != 0) {
                dateFrom = Calendar.getInstance();
                dateFrom.setTimeInMillis(startTimeMillis);
            }
            long endTimeMillis = filterArgs.getLong("FILTRAR_FECHA_HASTA", 0L);
            if (endTimeMillis != 0) {
                dateTo = Calendar.getInstance();
                dateTo.setTimeInMillis(endTimeMillis);
            }
        } else {
            filterType = null;
        }

        viewModel.applyFilters(requireContext(),
                filterType,
                preferences.getExpensesOrder(),
                preferences.getExpensesSort(),
                dateFrom,
                dateTo);
    }

    /**
     * The direction and filters held by the ViewModel are kept.
     */
    private void sortByOrder(String value) {
        progressBar.setVisibility(View.VISIBLE);
        viewModel.sortByField(requireContext(), value);
    }

    private void sortByDirection(String value) {
        progressBar.setVisibility(View.VISIBLE);
        viewModel.sortByDirection(requireContext(), value);
    }

    /**
     * Submitting resets the adapter's items before filtering; typing filters without resetting.
     * Both return false.
     */
    public boolean onQueryTextSubmit(String newText) {
        adapter.resetItems();
        adapter.getFilter().filter(newText);
        searchQuery = newText;
        return (false);
    }

    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        searchQuery = newText;
        return (false);
    }

    /**
     * Set by the host; while true, each newly arrived list is filtered again with searchQuery.
     */
    public void setFilterPending(boolean filterPending) {
        this.filterPending = filterPending;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host without the interface fails at once with an exception instead of
        // failing later on the first action.
        if (context instanceof FragmentInteractionListener) {
            this.listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The new criteria are stored either way, but only a true refresh starts a load; otherwise
     * they are used by the next reload.
     */
    public void setFilters(Bundle filters, boolean refresh) {
        filterArgs = filters;
        if (refresh) {
            reloadWithFilters();
        }
    }

    /**
     * Only the expense order dialog is handled. A value other than the two known ones leaves the
     * label and stored order unchanged, yet still scrolls to the top, calls resetPreferences and
     * sorts by that value.
     */
    protected void onDialogResult(String id, String value, String tag) {
        if (id.equals("dialog_orden_gastos")) {
            switch (value) {
                case "fecha":
                    sortLabel.setText(getString(R.string.valor_orden_fecha_creacion));
                    preferences.setExpensesOrder("fecha");
                    break;
                case "importe":
                    sortLabel.setText(getString(R.string.valor_orden_importe));
                    preferences.setExpensesOrder("importe");
                    break;
            }
            // Going back to the first row keeps the view at the start of the newly ordered list.
            recyclerView.scrollToPosition(0);
            preferences.resetPreferences();
            sortByOrder(value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because bindViews reads the stored sort order and
        // direction.
        preferences = AppSettings.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gastos_lista, container, false);

        // Saved state is used only when it carries the FILTROS flag, which onSaveInstanceState
        // writes only when filterArgs existed.
        if (savedInstanceState != null)
            if (!savedInstanceState.getBoolean("FILTROS", false))
                savedInstanceState = null;

        // filterArgs always ends up non-null here. With neither saved state nor arguments it stays
        // empty, and empty means no type and no date bounds.
        filterArgs = new Bundle();

        if (savedInstanceState != null) {

            filterArgs.putString("FILTRAR_TIPO", savedInstanceState.getString("FILTRAR_TIPO", null));
            filterArgs.putString("FILTRAR_FECHA_TIPO", savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));
            filterArgs.putLong("FILTRAR_FECHA_DESDE", savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0));
            filterArgs.putLong("FILTRAR_FECHA_HASTA", savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0));

        } else if (getArguments() != null) {

            filterArgs.putString("FILTRAR_TIPO", getArguments().getString("FILTRAR_TIPO", null));
            filterArgs.putString("FILTRAR_FECHA_TIPO", getArguments().getString("FILTRAR_FECHA_TIPO", null));
            filterArgs.putLong("FILTRAR_FECHA_DESDE", getArguments().getLong("FILTRAR_FECHA_DESDE", 0));
            filterArgs.putLong("FILTRAR_FECHA_HASTA", getArguments().getLong("FILTRAR_FECHA_HASTA", 0));
        }
        bindViews(view);
        // Set after bindViews, because sortDirectionButton is only found there.
        sortDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips the stored direction and its icon, then passes the newly stored value.
                // Example: ASC becomes DESC, the reversed icon is shown, and the list reloads in
                // DESC order.
                if (preferences.getExpensesSort().equals("ASC")) {
                    sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),
                            R.drawable.ic_action_sort_by_alpha_rev));
                    preferences.setExpensesSort("DESC");
                } else {
                    sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),
                            R.drawable.ic_action_sort_by_alpha));
                    preferences.setExpensesSort("ASC");
                }
                preferences.resetPreferences();
                sortByDirection(preferences.getExpensesSort());
            }
        });
        return (view);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that sendToListener skips sending while the fragment has no host.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the four filter keys and sets the flag that onCreateView checks before restoring
        // them.
        if (filterArgs != null) {

            outState.putString("FILTRAR_TIPO", filterArgs.getString("FILTRAR_TIPO", null));
            outState.putString("FILTRAR_FECHA_TIPO", filterArgs.getString("FILTRAR_FECHA_TIPO"));
            outState.putLong("FILTRAR_FECHA_DESDE", filterArgs.getLong("FILTRAR_FECHA_DESDE", 0));
            outState.putLong("FILTRAR_FECHA_HASTA", filterArgs.getLong("FILTRAR_FECHA_HASTA", 0));
            outState.putBoolean("FILTROS", true);
        }
    }
}
