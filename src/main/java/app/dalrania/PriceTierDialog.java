/*
 * Shows a dialog listing the stepped prices of one article. newInstance stores the article number
 * in the arguments and onCreate reads it back. onCreateDialog inflates the layout and calls
 * setupTierList, which loads the tiers from the database, puts a null header row in front, and
 * binds them to a vertical RecyclerView through the inner adapter. The inner adapter reads the
 * settings field that setupTierList assigns, so the dialog must be built before any row is bound.
 */
package app.dalrania;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.document.model.PrecioEscalonado;
import app.prefs.AppSettings;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class PriceTierDialog extends DialogFragment {

    /**
     * Read from the "articulo_autonum" argument; stays 0 when no arguments were set.
     */
    private int articleNumber;
    private AppSettings prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.articleNumber = this.getArguments().getInt("articulo_autonum");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the base view; the visible content comes from the dialog built in
        // onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        // Inflated with no parent because the builder attaches it as the dialog's content.
        View view = getLayoutInflater().inflate(R.layout.fragment_documento_linea_precios, null);
        builder.setView(view);

        this.setupTierList(view);

        return builder.create();
    }

    private void setupTierList(View view) {
        this.prefs = AppSettings.getInstance(requireContext());
        DatabaseFacade db = DatabaseFacade.getInstance(requireContext());
        db.open();
        // Tiers for the article; the null added at index 0 becomes the header row, which the
        // adapter leaves with its layout texts.
        List<PrecioEscalonado> precios = db.listValues(this.articleNumber);
        db.close();
        precios.add(0, null);
        PriceTierAdapter adapter = new PriceTierAdapter(precios);

        RecyclerView rvPrecios = view.findViewById(R.id.listDocLineaPrecios);
        rvPrecios.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false));
        rvPrecios.setAdapter(adapter);

        View ivCerrar = view.findViewById(R.id.imgDocLineaPreciosCerrar);
        // The close icon dismisses the dialog.
        ivCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Use this factory so the article number travels in the arguments and is restored when the
     * fragment is recreated.
     */
    public static PriceTierDialog newInstance(int articuloAutoNumber) {
        PriceTierDialog f = new PriceTierDialog();

        Bundle args = new Bundle();
        args.putInt("articulo_autonum", articuloAutoNumber);
        f.setArguments(args);

        return f;
    }

    /**
     * Binds one row per list entry, treating a null entry as the header.
     */
    class PriceTierAdapter extends RecyclerView.Adapter<PriceTierAdapter.TierViewHolder> {

        private final List<PrecioEscalonado> tiers;

        class TierViewHolder extends RecyclerView.ViewHolder {

            private final TextView unitsView;
            private final TextView discountView;
            private final TextView priceView;

            public TierViewHolder(View itemView) {
                super(itemView);

                unitsView = itemView.findViewById(R.id.tvPrecioEscUds);
                discountView = itemView.findViewById(R.id.tvPrecioEscDto);
                priceView = itemView.findViewById(R.id.tvPrecioEscPrecio);
            }
        }

        PriceTierAdapter(List<PrecioEscalonado> tiers) {
            this.tiers = tiers;
        }

        @Override
        public void onBindViewHolder(TierViewHolder holder, int position) {
            PrecioEscalonado item = tiers.get(position);
            // The null header row keeps the layout's own texts. It has its own view type, so its
            // holder is never reused for a tier row, nor a tier row's for it.
            if (item != null) {
                // Units use the company's quantity decimals, while discount and price use the
                // price decimals, each then placed into its string resource format.
                String unidades = NumberFormatter.formatFloatDecimal(item.getUnits(), prefs.getCompanyQuantityDecimals(), true);
                String dto = NumberFormatter.formatFloatDecimal(item.getDiscount(), prefs.getCompanyPriceDecimals(), true);
                String precio = NumberFormatter.formatFloatDecimal(item.getPrice(), prefs.getCompanyPriceDecimals(), true);

                holder.unitsView.setText(unidades);
                holder.discountView.setText(String.format(getString(R.string.format_cantidad_dto), dto));
                holder.priceView.setText(String.format(getString(R.string.format_importe_euros_sep), precio));
            }
        }

        @Override
        public TierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both view types inflate the same row layout; only binding tells them apart.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_precio_escalonado, parent, false);

            return new TierViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.tiers.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks the null header and 1 a tier, which keeps header and tier holders apart
            // when rows are recycled.
            return tiers.get(position) == null ? 0 : 1;
        }
    }
}
