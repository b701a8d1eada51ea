/*
 * Shows the lines of one cargo in a RecyclerView, with multi-selection and text filtering. Rows
 * are bound from `items`, while `allItems` keeps the full list that the filter searches. Selection
 * lives in a SparseBooleanArray keyed by position in `items`; toggleSelection and clearSelection
 * change it, and getSelectedCount and getSelectedIds read it back. Binding and filtering each open
 * the shared DatabaseFacade, read article, family, brand and color data through it, then close it.
 * Taps and long presses go through the holder to the CargaLineClickListener.
 */
package es.brasalor.mobile.features.loads.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.cargo.CargoLine;
import app.database.DatabaseFacade;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.Color;
import app.document.model.Brand;
import app.document.model.Family;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.FileTools;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CargaLineAdapter extends RecyclerView.Adapter<CargaLineAdapter.CargaLineViewHolder> implements Filterable {

    private final Context context;
    private final AppSettings settings;
    private final DatabaseFacade session;

    /**
     * The list rows are drawn from; filtering replaces it, and setItems replaces both it and
     * `allItems`.
     */
    private List<CargoLine> items;
    /**
     * Holds only selected positions, because deselecting deletes the key, so size() is the number
     * of selected rows.
     */
    private SparseBooleanArray selectedItems;
    private CargaLineClickListener listener;
    private CargaLineFilter filter;
    private List<CargoLine> allItems;

    public CargaLineAdapter(Context context, List<CargoLine> items) {
        this.context = context;
        this.items = items;
        allItems = items;
        settings = AppSettings.getInstance(context);
        session = DatabaseFacade.getInstance(context);

        selectedItems = new SparseBooleanArray();
    }

    /**
     * Adds or deletes the key, then redraws just that row so its background switches.
     */
    private void setItemSelected(int pos, boolean checked) {
        LogReporter.logInfo("AdapCargaLinea", "selectView: " + pos + " - " + checked);

        if (checked) {
            selectedItems.put(pos, true);
        } else {
            selectedItems.delete(pos);
        }

        notifyItemChanged(pos);
    }

    public void setListener(CargaLineClickListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an invalid position instead of returning null.
     */
    public CargoLine getItem(int position) {
        return items.get(position);
    }

    public int getSelectedCount() {
        LogReporter.logInfo("AdapCargaLinea", "getSelectedCount");

        return selectedItems.size();
    }

    /**
     * Returns the live array. clearSelection installs a new array, so a reference kept from here
     * still holds the old selections.
     */
    public SparseBooleanArray getSelectedIds() {
        LogReporter.logInfo("AdapCargaLinea", "getSelectedIds");

        return selectedItems;
    }

    @Override
    public void onBindViewHolder(@NonNull CargaLineViewHolder holder, int position) {
        // Guards against RecyclerView.NO_POSITION (-1) before the list is indexed.
        if (position == RecyclerView.NO_POSITION) return;

        CargoLine carga = items.get(position);

        if (carga != null) {
            // Company decimal count, used for the quantity text below.
            int dec = settings.getCompanyQuantityDecimals();

            holder.codeText.setText(carga.getComment());

            // A null or empty grade code shows the placeholder name string.
            if (carga.getGradeCode() != null && !carga.getGradeCode().isEmpty())
                holder.nameText.setText(carga.getGradeCode());
            else
                holder.nameText.setText(context.getString(R.string.info_sin_nombre));

            // Opened here and closed at the end of this non-null branch; the article, family,
            // brand and color lookups below run while it is open.
            session.open();

            Article art = carga.loadType(session);
            Family sector = null;
            Brand marca = null;

            if (art != null) {
                sector = session.getFamily(art.getFamily());
                marca = session.getBrand(art.getBrand());
            }

            // Both labels hide when the article is unknown or both settings are off. Otherwise
            // each enabled label shows the alias, or a bracketed placeholder built from label
            // strings when the family or brand lookup found nothing.
            if (art == null || (!settings.isShowFamily() && !settings.isShowBrand())) {
                holder.familyText.setVisibility(View.GONE);
                holder.brandText.setVisibility(View.GONE);
            } else {
                String familyAlias = "[" + context.getString(R.string.label_sin) + " " + context.getString(R.string.label_familia) + "]";
                String brandAlias = "[" + context.getString(R.string.label_sin) + " " + context.getString(R.string.label_marca) + "]";

                if (sector != null)
                    familyAlias = sector.getAlias();

                if (marca != null)
                    brandAlias = marca.getAlias();

                if (settings.isShowFamily()) {
                    holder.familyText.setText(familyAlias);
                    holder.familyText.setVisibility(View.VISIBLE);
                } else {
                    holder.familyText.setVisibility(View.GONE);
                }

                if (settings.isShowBrand()) {
                    holder.brandText.setText(brandAlias);
                    holder.brandText.setVisibility(View.VISIBLE);
                } else {
                    holder.brandText.setVisibility(View.GONE);
                }
            }

            // The third-term value is formatted with `dec` decimals and inserted into the quantity
            // pattern.
            String cantidad = String.format(context.getString(R.string.format_cantidad_unidades), NumberFormatter.formatFloatDecimal(carga.getThirdTerm(), dec, true));

            holder.quantityText.setText(cantidad);

            ArticleColor colorArt = carga.loadDetail(session);
            Color color = null;

            if (colorArt != null) {
                // The color name is looked up by the article color's code. Code plus name is shown
                // when a name exists; otherwise the bare code is shown unless it is null, empty or
                // three spaces, in which case the color text is hidden.
                color = session.findByKey2(colorArt.getCode());

                if (color != null && color.getName() != null && !color.getName().isEmpty()) {
                    String colorTxt = String.format(
                            context.getString(R.string.format_info_codigo_descripcion),
                            colorArt.getCode(),
                            color.getName()
                    );

                    holder.colorText.setText(colorTxt);
                    holder.colorText.setVisibility(View.VISIBLE);
                } else {
                    if (colorArt.getCode() != null && !colorArt.getCode().isEmpty() && !colorArt.getCode().equals("   ")) {
                        holder.colorText.setText(colorArt.getCode());
                        holder.colorText.setVisibility(View.VISIBLE);
                    } else {
                        holder.colorText.setText("");
                        holder.colorText.setVisibility(View.GONE);
                    }
                }

            } else {
                holder.colorText.setText("");
                holder.colorText.setVisibility(View.GONE);
            }

            // Image sources are tried in order: the article color's image, then the article's
            // image file, then the error drawable. Only the file-name part of the color path is
            // used, so a path ending in dir/x.jpg resolves to x.jpg under getMinItemsDir. A file
            // that does not exist also falls back to the error drawable.
            if (colorArt != null && colorArt.getImagePath() != null) {
                String imageFullPath = FileTools.getMinItemsDir(context.getApplicationContext()) + new File(colorArt.getImagePath()).getName();
                File fileColor = new File(imageFullPath);

                if (fileColor.exists()) {
                    Picasso.get().load(fileColor).into(holder.imageView);
                } else {
                    Picasso.get().load(R.drawable.img_photo_error).into(holder.imageView);
                }
            } else if (art != null && art.getImageFileName() != null) {
                String imageFullPath = FileTools.getMinItemsDir(context.getApplicationContext()) + art.getImageFileName();
                File fileArt = new File(imageFullPath);

                if (fileArt.exists()) {
                    Picasso.get().load(fileArt).into(holder.imageView);
                } else {
                    Picasso.get().load(R.drawable.img_photo_error).into(holder.imageView);
                }
            } else {
                Picasso.get().load(R.drawable.img_photo_error).into(holder.imageView);
            }

            // The background reflects the selection set for this position, so toggleSelection's
            // notifyItemChanged repaints it.
            if (selectedItems.get(position, false))
                holder.container.setBackgroundResource(R.color.listitem_selected);
            else
                holder.container.setBackgroundResource(R.drawable.selector_list_standard);
            // The lot line shows only when a course name is present.
            if (carga.getCourseName() != null && !carga.getCourseName().isEmpty()) {
                holder.lotText.setText(carga.getCourseName());
                holder.lotText.setVisibility(View.VISIBLE);
            } else {
                holder.lotText.setVisibility(View.GONE);
            }

            session.close();
        }
    }

    @NonNull
    @Override
    public CargaLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_carga_linea, parent, false);
        return new CargaLineViewHolder(view);
    }

    /**
     * Replaces the array instead of clearing it, then redraws every row.
     */
    public void clearSelection() {
        LogReporter.logInfo("AdapCargaLinea", "removeSelection");

        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void toggleSelection(int pos) {
        LogReporter.logInfo("AdapCargaLinea", "toggleSelection: " + pos);

        // SparseBooleanArray.get returns false for absent keys, so an unselected position becomes
        // selected and a selected one is deleted.
        setItemSelected(pos, !selectedItems.get(pos));
    }

    /**
     * Both fields now reference the caller's list; neither the selection nor the display is
     * refreshed here.
     */
    public void setItems(@NonNull List<CargoLine> items) {
        this.items = items;
        allItems = items;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CargaLineFilter();
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface CargaLineClickListener {
        void onItemClick(View v, int pos);

        void onItemLongClick(View v, int pos);
    }

    public class CargaLineViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final TextView codeText, nameText, quantityText, colorText, familyText, brandText, lotText;
        private final ImageView imageView;
        private final View container;

        CargaLineViewHolder(View itemView) {
            super(itemView);
            codeText = itemView.findViewById(R.id.tvCargaLineaItemCodigo);
            nameText = itemView.findViewById(R.id.tvCargaLineaItemNombreArticulo);
            quantityText = itemView.findViewById(R.id.tvCargaLineaItemCantidad);
            colorText = itemView.findViewById(R.id.tvCargaLineaItemColor);
            familyText = itemView.findViewById(R.id.tvCargaLineaItemFamilia);
            brandText = itemView.findViewById(R.id.tvCargaLineaItemMarca);
            lotText = itemView.findViewById(R.id.tvCargaLineaItemLote);
            imageView = itemView.findViewById(R.id.imgCargaLineaItemArticulo);
            container = itemView.findViewById(R.id.listitem_carga_linea_contenedor);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION when the row is no longer
            // bound, and that value is passed on unchanged.
            if (listener != null)
                listener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null)
                listener.onItemLongClick(v, getAdapterPosition());
            // Returning true consumes the long press, so the view does not also report a click.
            return true;
        }
    }

    private class CargaLineFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filterWords) {
            FilterResults res = new FilterResults();
            // A null or empty query returns the full `allItems` list itself.
            if (filterWords == null || filterWords.length() == 0) {
                res.values = allItems;
                res.count = allItems.size();
            } else {
                List<CargoLine> filteredItems = new ArrayList<>();
                // A line matches when the lowercased query appears in its grade code, article
                // name, family alias or brand alias; for example, "roj" matches a line whose
                // article name contains "Roj".
                String words = filterWords.toString().toLowerCase();

                // One session covers the per-line article, family and brand lookups, so it stays
                // open for the whole loop over `allItems`.
                session.open();

                for (CargoLine item : allItems) {
                    Article art = item.loadType(session);
                    Family sector = art != null ? session.getFamily(art.getFamily()) : null;
                    Brand marca = art != null ? session.getBrand(art.getBrand()) : null;

                    String man = item.getGradeCode();


                    if ((man != null && man.toLowerCase().contains(words)) ||
                            (art != null && art.getName() != null && art.getName().toLowerCase().contains(words)) ||
                            (sector != null && sector.getAlias().toLowerCase().contains(words)) ||
                            (marca != null && marca.getAlias().toLowerCase().contains(words))) {

                        filteredItems.add(item);
                    }
                }

                session.close();

                res.values = filteredItems;
                res.count = filteredItems.size();
            }
            return res;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread. The selection set is not adjusted, so its keys now refer to
            // positions in the new list.
            items = (List<CargoLine>) results.values;
            notifyDataSetChanged();
        }
    }
}
