/*
 * Shows a searchable list of warehouses, optionally with one article and colour's stock, pending
 * and reserved quantities, and reports the tapped warehouse to OnWarehouseSelectedListener.
 * newInstance puts the article id, colour and stock flag into the arguments. onCreateDialog
 * inflates the view, and initViews wires the search box, the adapter and a WarehouseViewModel
 * whose LiveData is filled by a database query on a background thread. When the result arrives,
 * onDataLoaded hands it to the adapter. The adapter keeps the full list for resets and a current,
 * possibly filtered, list for display.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.LocaleUtils;
import app.util.NumberFormatter;

import app.database.DatabaseFacade;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class WarehouseDialogFragment extends androidx.fragment.app.DialogFragment {

    private WarehouseAdapter adapter;
    private OnWarehouseSelectedListener listener;

    private void initViews(View view) {
        view.findViewById(R.id.imgDialogAlmacenClose).setOnClickListener(v -> onCloseClicked(v));

        RecyclerView rvAlmacenes = (RecyclerView) view.findViewById(R.id.rvAlmacenesDialog);
        SearchView searchView = (SearchView) view.findViewById(R.id.searchDialogAlmacenes);

        // The adapter starts with an empty list so the dialog can appear before the query
        // finishes, and onDataLoaded replaces that list when the LiveData emits.
        adapter = new WarehouseAdapter(new ArrayList<>());
        rvAlmacenes.setAdapter(adapter);

        // Each text change first restores the full list and then filters it, so deleting
        // characters widens the results again. A submit filters whatever is currently shown,
        // without a reset. Matching is a case-insensitive substring test on the name: with
        // Central, Norte and Sur, "n" keeps Central and Norte and "no" keeps only Norte. Returning
        // false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                adapter.resetItems();
                adapter.getFilter().filter(query);
                return false;
            }
        });

        // The item click is wired only when a listener was set before the dialog was created.
        // onWarehouseClicked relies on this and calls the listener directly.
        if (listener != null) {
            adapter.setOnItemClickListener((itemView, i) -> onWarehouseClicked(itemView, i));
        }

        if (getArguments() != null) {
            // The ViewModel is scoped to this fragment, and its LiveData is observed with the
            // fragment as lifecycle owner, so delivery stops once the fragment is destroyed.
            WarehouseViewModel warehouseViewModel = new ViewModelProvider(this).get(WarehouseViewModel.class);
            // A missing article id defaults to 0, and rows built from it show only the warehouse
            // name (see onBindViewHolder).
            warehouseViewModel.getWarehouses(requireContext(), getArguments().getInt("articuloID", 0), getArguments().getString("articuloColor", "   "),getArguments().getBoolean("stock")).observe(this, listObserver -> onDataLoaded(listObserver));
        }

        rvAlmacenes.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false));
        rvAlmacenes.addItemDecoration(new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL));
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onWarehouseClicked(View view, int position) {
        dismiss();
        // The position is looked up in the currently displayed list, so it refers to the filtered
        // list the user saw.
        WarehouseStock warehouseStock = adapter.getItem(position);
        if (warehouseStock != null) {
            listener.onWarehouseSelected(warehouseStock);
        }
    }

    private void onDataLoaded(List<WarehouseStock> warehouseStocks) {
        // setItems replaces both lists, so any active filter is dropped and the full result is
        // shown until the query text changes again.
        adapter.setItems(warehouseStocks);
        adapter.notifyDataSetChanged();
    }

    public static WarehouseDialogFragment newInstance(int articuloID, String articuloColor, boolean showStock) {
        Bundle bundle = new Bundle();
        bundle.putInt("articuloID", articuloID);
        bundle.putString("articuloColor", articuloColor);
        bundle.putBoolean("stock",showStock);
        WarehouseDialogFragment dialog = new WarehouseDialogFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setOnWarehouseSelectedListener(OnWarehouseSelectedListener listener) {
        this.listener = listener;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // LocaleUtils.applyLocale runs on the host activity before the normal dismissal.
        // requireActivity throws IllegalStateException if the fragment is no longer attached at
        // this point.
        LocaleUtils.applyLocale(requireActivity());
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());

        View view = getLayoutInflater().inflate(R.layout.dialog_almacen_selection, null);
        builder.setView(view);

        initViews(view);

        return builder.create();
    }

    private static class WarehouseAdapter extends RecyclerView.Adapter<WarehouseAdapter.WarehouseViewHolder> implements Filterable {

        /**
         * items is what the list shows and may be a filtered subset, and allItems is the last full
         * list from setItems. Both start out as the same list.
         */
        private List<WarehouseStock> items;
        private List<WarehouseStock> allItems;
        private OnItemClickListener listener;
        private final Filter filter = new WarehouseFilter();

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        WarehouseAdapter(List<WarehouseStock> items) {
            this.items = items;
            this.allItems = items;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public WarehouseStock getItem(int position) {
            if (items != null) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(WarehouseViewHolder holder, int position) {
            WarehouseStock item = items.get(position);
            if (item != null) {
                Context context = holder.itemView.getContext();
                // A code of 0 marks a placeholder row whose name and all three quantity lines show
                // the R.string.valor_ninguno text.
                if (item.getCode() == 0) {
                    String ninguno = context.getString(R.string.valor_ninguno);
                    holder.nameView.setText(ninguno);
                    holder.stockView.setText(ninguno);
                    holder.pendingView.setText(ninguno);
                    holder.reservedView.setText(ninguno);
                } else {
                    holder.nameView.setText(item.getName());
                    // Each quantity is formatted by NumberFormatter.formatFloatDecimal and placed
                    // with String.format into the R.string.format_stock pattern, which receives
                    // the label first and the value second.
                    String stock = NumberFormatter.formatFloatDecimal(item.getStock(), 2, true);
                    String format = context.getString(R.string.format_stock);
                    String label = context.getString(R.string.label_stock_actual);
                    holder.stockView.setText(String.format(format, label, stock));
                    String pending = NumberFormatter.formatFloatDecimal(item.getPending(), 2, true);
                    format = context.getString(R.string.format_stock);
                    label = context.getString(R.string.label_stock_pendiente_mini);
                    holder.pendingView.setText(String.format(format, label, pending));
                    String reserved = NumberFormatter.formatFloatDecimal(item.getReserved(), 2, true);
                    format = context.getString(R.string.format_stock);
                    label = context.getString(R.string.label_stock_reservado_mini);
                    holder.reservedView.setText(String.format(format, label, reserved));
                }
                //Mostrar solo el nombre del almacen
                if (item.getArticleId() == 0) {
                    holder.stockView.setVisibility(View.GONE);
                    holder.pendingView.setVisibility(View.GONE);
                    holder.reservedView.setVisibility(View.GONE);
                } else {
                    // Holders are recycled, so visibility must be restored here. Otherwise a
                    // holder last used for a name-only row would keep its quantity lines hidden.
                    holder.stockView.setVisibility(View.VISIBLE);
                    holder.pendingView.setVisibility(View.VISIBLE);
                    holder.reservedView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public WarehouseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_almacen, parent, false);
            return new WarehouseViewHolder(view);
        }

        public void resetItems() {
            items = allItems;
        }

        public void setItems(List<WarehouseStock> items) {
            this.items = items;
            this.allItems = items;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public int getItemCount() {
            // items is never null here, because every list assigned to it in this class is
            // non-null: from the constructor, from setItems with the query result, or from a
            // filter result.
            return items.size();
        }

        private class WarehouseFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // performFiltering runs on a Filter worker thread and publishResults on the main
                // thread. An empty or null query returns the current list unchanged.
                if (charSequence != null && charSequence.length() != 0) {
                    List<WarehouseStock> filteredList = new ArrayList<>();
                    String filterPattern = charSequence.toString().toLowerCase();
                    // Matching runs against items, the list currently shown, not allItems, which
                    // is why onQueryTextChange resets the list before filtering.
                    for (WarehouseStock warehouseStock : items) {

                        if (warehouseStock.getName().toLowerCase().contains(filterPattern)) {
                            filteredList.add(warehouseStock);
                        }
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                } else {
                    results.values = items;
                    results.count = items.size();
                }
                return results;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Only items changes, so allItems still holds the full list for the next reset.
                items = (List<WarehouseStock>) filterResults.values;
                notifyDataSetChanged();
            }
        }

        public class WarehouseViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;
            private final TextView stockView;
            private final TextView pendingView;
            private final TextView reservedView;

            public WarehouseViewHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.tvAlmacenNombre);
                stockView = (TextView) view.findViewById(R.id.tvAlmacenStock);
                pendingView = (TextView) view.findViewById(R.id.tvAlmacenPendRec);
                reservedView = (TextView) view.findViewById(R.id.tvAlmacenReservado);

                view.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    public interface OnWarehouseSelectedListener {
        void onWarehouseSelected(WarehouseStock item);
    }

    /**
     * Holds one warehouse row: its code and name, the three quantities for the requested article
     * and colour, and that article id. Its constructor is private, and the only place that builds
     * rows is queryWarehouses.
     */
    public static class WarehouseStock {
        private final int code;
        private final String name;
        private final float stock;
        private final float pendingOrders;
        private final float reserved;
        private final int articleId;

        public int getCode() {
            return code;
        }

        public int getArticleId() {
            return articleId;
        }

        public String getName() {
            return name;
        }

        public float getPending() {
            return pendingOrders;
        }

        public float getReserved() {
            return reserved;
        }

        public float getStock() {
            return stock;
        }

        private WarehouseStock(int code, String name, float stock, float pendingOrders, float reserved, int articleId) {
            this.code = code;
            this.stock = stock;
            this.pendingOrders = pendingOrders;
            this.reserved = reserved;
            this.name = name;
            this.articleId = articleId;
        }
    }

    public static class WarehouseViewModel extends ViewModel {

        private MutableLiveData<List<WarehouseStock>> warehouses;

        /**
         * The query starts only on the first call. Later calls, such as after a configuration
         * change that keeps this ViewModel, return the same LiveData and ignore the new arguments.
         */
        private LiveData<List<WarehouseStock>> getWarehouses(final Context context, int articuloID, String articuloColor, boolean showStock) {
            if (warehouses == null) {
                warehouses = new MutableLiveData<>();
                startLoading(context, articuloID, articuloColor, showStock);
            }
            return warehouses;
        }

        private void postWarehouses(final Context context, int articuloID, String articuloColor, boolean showStock) {
            warehouses.postValue(queryWarehouses(context, articuloID, articuloColor,showStock));
        }

        /**
         * The database work runs on a new plain thread, and postValue delivers the list to
         * observers on the main thread.
         */
        private void startLoading(Context context, int articuloID, String articuloColor, boolean showStock) {
            new Thread(() -> postWarehouses(context, articuloID, articuloColor,showStock)).start();
        }

        private List<WarehouseStock> queryWarehouses(Context context, int articuloID, String articuloColor, boolean showStock) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            SQLiteDatabase database = db.getDatabase();

            int id;
            int reservado;
            int existencias;
            int pedidos;
            String descripcion;

            String query;
            // One article/colour pair per subquery
            String[] params = new String[6];
            params[0] = String.valueOf(articuloID);
            params[1] = articuloColor;
            params[2] = String.valueOf(articuloID);
            params[3] = articuloColor;
            params[4] = String.valueOf(articuloID);
            params[5] = articuloColor;

            List<WarehouseStock> almacenes = new ArrayList<>();

            // For each row of ALMACENES, three correlated subqueries sum STOCK, RESERVADOS and
            // PEDIDOS, in that column order, for the article and colour. Rows come out sorted by
            // warehouse code.
            query = "SELECT AL.CODIGO, AL.DESCRIPCION, (SELECT SUM(EX.STOCK) FROM EXISTENCIAS EX WHERE AL.CODIGO=EX.ALMACEN AND EX.AUTONUM=? AND EX.COLOR=?), " +
                    " (SELECT SUM(EX.RESERVADOS) FROM EXISTENCIAS EX WHERE AL.CODIGO=EX.ALMACEN AND EX.AUTONUM=? AND EX.COLOR=?), " +
                    " (SELECT SUM(EX.PEDIDOS) FROM EXISTENCIAS EX WHERE AL.CODIGO=EX.ALMACEN AND EX.AUTONUM=? AND EX.COLOR=?) FROM ALMACENES AL" +
                    " GROUP BY AL.CODIGO, AL.DESCRIPCION ORDER BY AL.CODIGO ASC";

            Cursor cursor = database.rawQuery(query, params);

            // The count check is needed because the do-while reads the first row before it tests
            // moveToNext. With no warehouses, an empty list is returned.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    id = cursor.getInt(0);
                    descripcion = cursor.getString(1);
                    // The sums are read with getInt and then stored in the float fields of
                    // WarehouseStock.
                    existencias = cursor.getInt(2);

                    //Solo se recogen los almacenes con stock superior a 0 si la marca lo exige
                    if (!showStock || existencias > 0) {
                        reservado = cursor.getInt(3);
                        pedidos = cursor.getInt(4);

                        // Columns 3 and 4 hold reserved and pending, so they are passed in swapped
                        // order to match the constructor's (stock, pendingOrders, reserved)
                        // parameters. Every row gets the requested article id, so an article id of
                        // 0 produces name-only rows.
                        WarehouseStock warehouse = new WarehouseStock(id, descripcion, existencias, pedidos, reservado, articuloID);
                        almacenes.add(warehouse);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            // The facade opened above is closed only after the cursor, once the rows have been
            // copied into the list.
            db.close();

            return almacenes;
        }
    }
}
