/*
 * Shows ServiceMaterial lines in a RecyclerView, one card per line. Each card shows the name,
 * family and brand, quantities and prices, the line total, the combination code and colour, an
 * image, the lot and a price-origin icon. Binding reads article, family, brand, measure and colour
 * records through the shared DatabaseFacade, which is opened at the start of each bind and closed
 * at its end. Two list references are kept: displayedItems is the full list given to the
 * constructor or setItems, and items is what gets bound and counted, replaced by ItemFilter's
 * results. Distinct summaries collected from the full list give each offer icon its tint.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;

import app.database.DatabaseFacade;
import app.document.MonetaryAmounts;
import app.jobs.ServiceMaterial;
import app.jobs.ServiceMaterialItem;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.Color;
import app.document.model.Brand;
import app.document.model.Family;
import app.prefs.AppSettings;
import app.util.FileTools;
import app.util.NumberFormatter;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MaterialAdapter extends RecyclerView.Adapter<MaterialAdapter.MaterialViewHolder> implements Filterable {
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    private final Context context;
    /**
     * Full list from the constructor or setItems. ItemFilter searches this list in both of its
     * branches, so a new search never narrows an earlier result.
     */
    private List<ServiceMaterial> displayedItems;
    /**
     * List that binding, getItemCount, getCount and getItem read. It starts as the same reference
     * as displayedItems and is swapped by publishResults.
     */
    private List<ServiceMaterial> items;
    private final DatabaseFacade database;
    private final AppSettings settings;
    private ItemFilter filter;
    /**
     * Selection flags keyed by adapter position; a missing key reads as not selected.
     */
    private SparseBooleanArray selectedPositions; // Estado de seleccion
    /**
     * Distinct non-empty summaries of the full list, in first-seen order. A summary's index here
     * picks the tint of the 'O' offer icon.
     */
    private List<String> familyNames;

    /**
     * Both list fields start as one reference, so until a filter publishes, items and
     * displayedItems are the same list.
     */
    public MaterialAdapter(Context context, List<ServiceMaterial> items) {
        this.context = context;
        this.items = items;
        this.displayedItems = items;

        settings = AppSettings.getInstance(context);
        database = DatabaseFacade.getInstance(context);

        // Built after items is assigned, because collectFamilyNames reads that field.
        familyNames = collectFamilyNames();

        selectedPositions = new SparseBooleanArray();
    }

    /**
     * Scans items and keeps each non-null, non-empty summary the first time it appears, using a
     * linear search per line. For example, summaries "A", "", "B", "A" give ["A", "B"].
     */
    private List<String> collectFamilyNames() {
        List<String> familyNames = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            ServiceMaterial line = items.get(index);
            if (line.getSummary() != null && !line.getSummary().isEmpty()) {
                boolean familyNameIncluded = false;
                for (int index2 = 0; index2 < familyNames.size(); index2++) {
                    if (familyNames.get(index2).equals(line.getSummary())) {
                        familyNameIncluded = true;
                        break;
                    }
                }
                if (!familyNameIncluded) {
                    familyNames.add(line.getSummary());
                }
            }
        }

        return familyNames;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Counts the current, possibly filtered list, the same as getItemCount.
     */
    public int getCount() {
        return items.size();
    }

    /**
     * Indexes the filtered list, so a position reported by the click callbacks maps to the line
     * bound at that row.
     */
    public ServiceMaterial getItem(int position) {
        return items.get(position);
    }

    /**
     * Every text, visibility and background is written on each bind because holders are reused for
     * other positions.
     */
    @Override
    public void onBindViewHolder(MaterialAdapter.MaterialViewHolder holder, int position) {
        // A position of -1 binds nothing, and a null entry leaves the holder as it was.
        if (position != -1) {
            ServiceMaterial item = items.get(position);
            if (item != null) {
                // The name is the note in bold followed by " - " and the grade code, or
                // info_sin_nombre when the grade code is null or empty. With a null note the bold
                // tag is empty and no dash appears. Android N and later use the flags overload of
                // Html.fromHtml; older versions use the single-argument form.
                if (item.getGradeCode() != null && !item.getGradeCode().isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.articleNameView.setText(
                                Html.fromHtml("<b>" + (item.getNote() != null ? item.getNote() + "</b> - " : "</b>")
                                        + item.getGradeCode(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        holder.articleNameView.setText(
                                Html.fromHtml("<b>" + (item.getNote() != null ? item.getNote() + "</b> - " : "</b>")
                                        + item.getGradeCode()));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.articleNameView.setText(
                                Html.fromHtml("<b>" + (item.getNote() != null ? item.getNote() + "</b> - " : "</b>")
                                        + context.getString(R.string.info_sin_nombre), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        holder.articleNameView.setText(
                                Html.fromHtml("<b>" + (item.getNote() != null ? item.getNote() + "</b> - " : "</b>")
                                        + context.getString(R.string.info_sin_nombre)));
                    }
                }

                // Opened before the first lookup and closed only at the end of this block, so
                // every database call in this bind, including listMeasures and loadDetail, falls
                // between the two.
                database.open();

                // Family and brand are fetched only when the article record exists. Otherwise both
                // stay null, and the family/brand text, the sizes branch and the article-image
                // fallback are skipped.
                Article type = item.loadType(database);
                Family group = null;
                Brand course = null;
                if (type != null) {
                    group = database.getFamily(type.getFamily());
                }
                if (type != null) {
                    course = database.getBrand(type.getBrand());
                }

                // Decimals for the line total: getWeight is turned into text with Double.toString,
                // scaled to this many decimals and formatted with format_importe_euros.
                int companyPriceDecimals2 = settings.getCompanyPriceDecimals();

                // Mostrar familia y marca, si procede
                if (type != null && (settings.isShowFamily() || settings.isShowBrand())) {
                    // Each default is label_sin plus label_familia or label_marca in brackets,
                    // replaced by the family name or brand alias when found. With both settings
                    // on, the text is "name - alias". With only brand on, it is the alias. With
                    // only family on, the family text stays.
                    String sb = "[" + context.getString(R.string.label_sin) + " "
                            + context.getString(R.string.label_familia) + "]";
                    String sb2 = "[" + context.getString(R.string.label_sin) + " "
                            + context.getString(R.string.label_marca) + "]";
                    if (group != null) {
                        sb = group.getName();
                    }
                    if (course != null) {
                        sb2 = course.getAlias();
                    }

                    if (settings.isShowFamily() && settings.isShowBrand()) {
                        sb = sb + " - " + sb2;
                    } else {
                        if (!settings.isShowFamily()) {
                            if (settings.isShowBrand()) {
                                sb = sb2;
                            } else {
                                sb = "";
                            }
                        }
                    }

                    holder.familyBrandView.setText(sb);
                    holder.familyBrandView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps this view's space in the layout, unlike the GONE used for
                    // the other optional views.
                    holder.familyBrandView.setVisibility(View.INVISIBLE);
                }

                // Tratar los segmentos, si los hay
                if (type != null && type.hasSizes()) {
                    // Calcular cantidades e importes, teniendo en cuenta los descuentos
                    List<ServiceMaterialItem> measures = item.listMeasures(database, false);
                    // Builds one MonetaryAmounts per distinct getDiscount value. The first measure
                    // always starts an entry. Each later measure is accumulated into every entry
                    // whose getDiscount compares equal to the measure's max value, or starts a new
                    // entry when none does. compareTo ignores scale, so 5.0 and 5.00 match. A new
                    // entry takes the measure's min and max, the line's getPractical and the
                    // company price decimals.
                    List<MonetaryAmounts> amounts = new ArrayList<MonetaryAmounts>();
                    for (int index = 0; index < measures.size(); index++) {
                        ServiceMaterialItem current = measures.get(index);
                        if (index == 0) {
                            amounts.add(
                                    new MonetaryAmounts(NumberFormatter.floatToBigDecimal(current.getMinValue()),
                                            NumberFormatter.floatToBigDecimal(current.getMaxValue()),
                                            NumberFormatter.floatToBigDecimal(item.getPractical()),
                                            settings.getCompanyPriceDecimals()));
                        } else {
                            boolean found = false;
                            for (int index2 = 0; index2 < amounts.size(); index2++) {
                                MonetaryAmounts currentAmounts = amounts.get(index2);
                                if (currentAmounts.getDiscount().compareTo(NumberFormatter.floatToBigDecimal(current.getMaxValue()))
                                        == 0) {
                                    currentAmounts.accumulate(NumberFormatter.floatToBigDecimal(current.getMinValue()));
                                    found = true;
                                }
                            }
                            if (!found) {
                                amounts.add(new MonetaryAmounts(NumberFormatter.floatToBigDecimal(current.getMinValue()),
                                        NumberFormatter.floatToBigDecimal(current.getMaxValue()),
                                        NumberFormatter.floatToBigDecimal(item.getPractical()),
                                        settings.getCompanyPriceDecimals()));
                            }
                        }
                    }

                    // Construir el texto con cantidades e importes
                    StringBuilder builder = new StringBuilder();
                    // Entries with a zero getPrincipal add no text. Every other entry adds one
                    // line from format_cantidad_importe, with the principal at quantity decimals
                    // and the discount at price decimals. When the entry's getTax is nonzero, the
                    // line's getPractical value is also added at two decimals through
                    // tvArticuloDto.
                    for (int index = 0; index < amounts.size(); index++) {
                        MonetaryAmounts currentAmounts = amounts.get(index);
                        if (currentAmounts.getPrincipal().compareTo(BigDecimal.ZERO) != 0) {
                            // Cantidad e importe
                            builder.append(
                                    String.format(context.getString(R.string.format_cantidad_importe),
                                            NumberFormatter.formatDecimal(currentAmounts.getPrincipal(),
                                                    settings.getCompanyQuantityDecimals(), true),
                                            NumberFormatter.formatDecimal(currentAmounts.getDiscount(),
                                                    settings.getCompanyPriceDecimals(), true)
                                    ));

                            // Descuento, si lo hay
                            if (currentAmounts.getTax().compareTo(BigDecimal.ZERO) != 0) {
                                builder.append(
                                        String.format(context.getString(R.string.tvArticuloDto),
                                                NumberFormatter.formatDecimal(
                                                        NumberFormatter.stringToScaledBigDecimal(
                                                                Float.toString(item.getPractical()), 2), 2, true)));
                            }

                            builder.append("\n");
                        }
                    }
                    try {
                        // Every appended line ends with "\n", so the last newline is the final
                        // character. StringBuilder.delete clamps the end index to the length, so
                        // this removes only that trailing break. An empty builder gives -1 and is
                        // left alone.
                        int index = builder.lastIndexOf("\n");
                        if (index != -1) {
                            builder = builder.delete(index, index + 3);
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                    // Mostrar el texto con cantidades e importes
                    holder.quantityView.setText(builder.toString());
                    // In the sizes layout all figures sit in quantityView, so the price and
                    // discount views are hidden.
                    holder.amountView.setVisibility(View.GONE);
                    holder.discountView.setVisibility(View.GONE);
                } else {
                    // Mostrar cantidad + precio
                    holder.quantityView.setText(String.format(context.getString(R.string.format_cantidad_importe),
                            NumberFormatter.formatDecimal(
                                    NumberFormatter.stringToScaledBigDecimal(
                                            Float.toString(item.getThirdTerm()), settings.getCompanyQuantityDecimals()),
                                    settings.getCompanyQuantityDecimals(), true),
                            NumberFormatter.formatDecimal(
                                    NumberFormatter.stringToScaledBigDecimal(
                                            Float.toString(item.getAverage()), settings.getCompanyPriceDecimals()),
                                    settings.getCompanyPriceDecimals(), true)));
                    holder.quantityView.setVisibility(View.VISIBLE);
                    // amountView is hidden in both branches. Quantity comes from getThirdTerm and
                    // price from getAverage, each scaled from its Float.toString text to the
                    // company decimals.
                    holder.amountView.setVisibility(View.GONE);

                    // Mostrar el descuento
                    if (item.getDiscountPercent() != 0.0f) {
                        // Shown only when the percent is not exactly zero; negative values are
                        // shown too. Float.toString gives the shortest decimal text of the float
                        // (0.1f gives "0.1"), so scaling starts from that text rather than from
                        // the float's exact binary value.
                        holder.discountView.setText(
                                String.format(context.getString(R.string.tvArticuloDto), NumberFormatter.formatDecimal(
                                                NumberFormatter.stringToScaledBigDecimal(
                                                        Float.toString(item.getDiscountPercent()), 2), 2, true)));
                        holder.discountView.setVisibility(View.VISIBLE);
                    } else {
                        holder.discountView.setVisibility(View.GONE);
                    }
                }

                // Mostrar el total de la linea
                holder.totalAmountView.setText(String.format(
                        context.getString(R.string.format_importe_euros), NumberFormatter.formatDecimal(
                                NumberFormatter.stringToScaledBigDecimal(
                                        Double.toString(item.getWeight()), companyPriceDecimals2),
                                companyPriceDecimals2, false)));

                // Mostar referencia + color/talla y su imagen, si la hay
                ArticleColor combination = item.loadDetail(database);
                // With a colour description, the text is the code and the description through
                // format_info_codigo_descripcion. Otherwise the bare code is shown unless it is
                // null, empty or exactly three spaces. In those cases the view is cleared and
                // hidden.
                if (combination != null) {
                    Color color = database.findByKey2(combination.getColor());
                    if (color != null && color.getDescription() != null && !color.getDescription().isEmpty()) {
                        holder.articleCombinationView.setText(
                                String.format(context.getString(R.string.format_info_codigo_descripcion),
                                        combination.getCode(), color.getDescription()));
                        holder.articleCombinationView.setVisibility(View.VISIBLE);
                    } else {
                        if (combination.getCode() != null
                                && !combination.getCode().isEmpty()
                                && !combination.getCode().equals("   ")) {
                            holder.articleCombinationView.setText(combination.getCode());
                            holder.articleCombinationView.setVisibility(View.VISIBLE);
                        } else {
                            holder.articleCombinationView.setText("");
                            holder.articleCombinationView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.articleCombinationView.setText("");
                    holder.articleCombinationView.setVisibility(View.GONE);
                }

                // Mostrar la imagen del articulo
                if (combination != null && combination.getImagePath() != null) {
                    // Only the file name of the combination's stored path is kept and looked up in
                    // the min-items directory. The article's own image name is tried only when
                    // there is no combination or its path is null. A missing file, or no source at
                    // all, loads img_photo_error, so a reused ImageView always gets a new picture.
                    File file = new File(FileTools.getMinItemsDir(context.getApplicationContext())
                            + new File(combination.getImagePath()).getName());
                    if (file.exists()) {
                        String s = FileTools.getMinItemsDir(context.getApplicationContext())
                                + new File(combination.getImagePath()).getName();
                        Picasso.get().load(new File(s)).into(holder.articleImageView);
                    } else {
                        Picasso.get().load(R.drawable.img_photo_error).into(holder.articleImageView);
                    }
                } else if (type != null && type.getImageName() != null) {
                    File file2 = new File(FileTools.getMinItemsDir(context.getApplicationContext())
                            + type.getImageName());
                    if (file2.exists()) {
                        String s = FileTools.getMinItemsDir(context.getApplicationContext())
                                + type.getImageName();
                        Picasso.get().load(new File(s)).into(holder.articleImageView);
                    } else {
                        Picasso.get().load(R.drawable.img_photo_error).into(holder.articleImageView);
                    }
                } else {
                    Picasso.get().load(R.drawable.img_photo_error).into(holder.articleImageView);
                }

                // Cambiar el color de fondo si la ficha esta seleccionada
                if (selectedPositions.get(position, false)) {
                    // Poner como fondo el color de ficha seleccionada
                    holder.containerView.setBackgroundResource(R.color.listitem_selected);
                } else {
                    // The standard selector is restored here, so a reused holder does not keep the
                    // selected colour.
                    holder.containerView.setBackgroundResource(R.drawable.selector_list_standard);
                }

                // Mostrar el lote o esconderlo
                if (item.getTitle() != null && !item.getTitle().isEmpty()) {
                    // The lot line is tvDocLoteLabel, ": " and the title. It is hidden when the
                    // title is null or empty.
                    String sb3 = context.getString(R.string.tvDocLoteLabel) +
                            ": " +
                            item.getTitle();
                    holder.lotView.setText(sb3);
                    holder.lotView.setVisibility(View.VISIBLE);
                } else {
                    holder.lotView.setVisibility(View.GONE);
                }

                // Mostrar el icono de promocion u oferta
                switch (item.getModality()) {
                    // Icon by modality code: 'P', 'X', 'H' and 'Z' each show their own drawable
                    // tinted colorPrimary. 'E' and any unlisted code hide the icon.
                    case 'P':
                        holder.offerImageView.setImageDrawable(
                                ContextCompat.getDrawable(context, R.drawable.ic_action_precio_cliente));
                        holder.offerImageView.setColorFilter(
                                ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.offerImageView.setVisibility(View.VISIBLE);
                        break;

                    case 'O':
                        // With a summary, the tint is array_ofertas_color at the summary's
                        // familyNames index modulo 10. Indexes therefore run 0 to 9, and index 12
                        // gives colour 2. The array needs an entry at each index reached. A
                        // summary missing from familyNames hides the icon. Without a summary the
                        // icon is tinted colorPrimary.
                        if (item.getSummary() != null && !item.getSummary().isEmpty()) {
                            if (familyNames.contains(item.getSummary())) {
                                int colorId = familyNames.indexOf(item.getSummary()) % 10;
                                int[] colors = context.getResources().getIntArray(R.array.array_ofertas_color);
                                holder.offerImageView.setImageDrawable(
                                        ContextCompat.getDrawable(context, R.drawable.ic_action_precio_oferta));
                                holder.offerImageView.setColorFilter(colors[colorId]);
                                holder.offerImageView.setVisibility(View.VISIBLE);
                            } else {
                                holder.offerImageView.setVisibility(View.GONE);
                            }
                        } else {
                            holder.offerImageView.setImageDrawable(
                                    ContextCompat.getDrawable(context, R.drawable.ic_action_precio_oferta));
                            holder.offerImageView.setColorFilter(
                                    ContextCompat.getColor(context, R.color.colorPrimary));
                            holder.offerImageView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case 'E':
                        holder.offerImageView.setVisibility(View.GONE);
                        break;

                    case 'X':
                        holder.offerImageView.setImageDrawable(
                                ContextCompat.getDrawable(context, R.drawable.ic_action_precio_promo));
                        holder.offerImageView.setColorFilter(
                                ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.offerImageView.setVisibility(View.VISIBLE);
                        break;

                    case 'H':
                        holder.offerImageView.setImageDrawable(
                                ContextCompat.getDrawable(context, R.drawable.ic_action_history));
                        holder.offerImageView.setColorFilter(
                                ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.offerImageView.setVisibility(View.VISIBLE);
                        break;

                    case 'Z':
                        holder.offerImageView.setImageDrawable(
                                ContextCompat.getDrawable(context, R.drawable.ic_action_precio_personalizado));
                        holder.offerImageView.setColorFilter(
                                ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.offerImageView.setVisibility(View.VISIBLE);
                        break;

                    default:
                        holder.offerImageView.setVisibility(View.GONE);
                        break;
                }

                // Cerrar la base de datos
                database.close();
            }
        }
    }

    /**
     * Inflating with attachToRoot false lets RecyclerView add the view itself, while the parent's
     * layout params still apply.
     */
    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_servicio_material, parent, false);
        return new MaterialViewHolder(v);
    }

    /**
     * Like the click listener, this only reaches holders created after it is set, since
     * MaterialViewHolder wires its listeners at construction.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Resets both lists to the new one, dropping any filter result, and rebuilds familyNames. It
     * makes no notify call, so the caller must notify the adapter for the list to redraw.
     */
    public void setItems(List<ServiceMaterial> items){
        this.items = items;
        this.displayedItems = items;

        this.familyNames = collectFamilyNames();
    }

    /**
     * One ItemFilter is created on first request and reused afterwards.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new MaterialAdapter.ItemFilter();
        }
        return filter;
    }

    /**
     * Counts items, the filtered list, not displayedItems.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Looks up the row's views once per inflated layout. Clicks report getAdapterPosition, which
     * is -1 (RecyclerView.NO_POSITION) while the adapter is being updated.
     */
    public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView articleNameView;
        private final TextView amountView;
        private final TextView quantityView;
        private final TextView discountView;
        private final TextView totalAmountView;
        private final TextView articleCombinationView;
        private final TextView familyBrandView;
        private final ImageView articleImageView;
        private final ImageView offerImageView;
        private final TextView lotView;
        private final View containerView;

        MaterialViewHolder(View itemView) {
            super(itemView);

            articleNameView = itemView.findViewById(R.id.tvMaterialArticulo);
            amountView = itemView.findViewById(R.id.tvMaterialImporte);
            quantityView = itemView.findViewById(R.id.tvMaterialCantidad);
            discountView = itemView.findViewById(R.id.tvMaterialDto);
            totalAmountView = itemView.findViewById(R.id.tvMaterialImporteTotal);
            articleCombinationView = itemView.findViewById(R.id.tvMaterialArticuloCombinacion);
            familyBrandView = itemView.findViewById(R.id.tvMaterialFamiliaMarca);
            lotView = itemView.findViewById(R.id.tvMaterialLote);
            articleImageView = itemView.findViewById(R.id.imgMaterialArticulo);
            offerImageView = itemView.findViewById(R.id.imgMaterialOferta);
            containerView = itemView.findViewById(R.id.listitem_lineadoc_contenedor);

            // Listeners are attached only if they were set before this holder was built; holders
            // built earlier never call a listener set later.
            if (clickListener != null) {
                itemView.setOnClickListener(this);
            }
            if (longClickListener != null) {
                itemView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so the
     * database is opened and closed inside the worker call.
     */
    private class ItemFilter extends Filter {
        ItemFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // We implement here the filter logic
            if (constraint == null || constraint.length() == 0) {
                // No filter implemented we return all the list
                results.values = MaterialAdapter.this.displayedItems;
                results.count = MaterialAdapter.this.displayedItems.size();
            } else {
                // We perform filtering operation
                List<ServiceMaterial> filteredElements = new ArrayList<ServiceMaterial>();

                // Case-insensitive substring match in the default locale on grade code, article
                // reference, group name and course alias. A line is kept if any one of them
                // matches.
                String searchText = constraint.toString().toLowerCase();

                database.open();
                // Searches displayedItems, the full list, on every call, so typing more characters
                // re-filters from all lines. For example, "ab" matches grade code "XAB1" because
                // both sides are lower-cased.
                for (ServiceMaterial line : MaterialAdapter.this.displayedItems) {
                    Article article = line.loadType(database);
                    // Family and brand stay null when the article is missing, so only the grade
                    // code can match for such a line.
                    Family group = article != null ? database.getFamily(article.getFamily()) : null;
                    Brand course = article != null ? database.getBrand(article.getBrand()) : null;
                    if ((line.getGradeCode() != null && line.getGradeCode().toLowerCase().contains(searchText))
                            || (article != null && article.getReference() != null
                            && article.getReference().toLowerCase().contains(searchText))
                            || (group != null
                            && group.getName().toLowerCase().contains(searchText))
                            || (course != null
                            && course.getAlias().toLowerCase().contains(searchText))) {
                        filteredElements.add(line);
                    }
                }
                database.close();

                results.values = filteredElements;
                results.count = filteredElements.size();
            }

            return results;
        }

        // Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The count is taken before items is swapped, so an empty result announces removal of
            // exactly the rows that were shown. Any non-empty result redraws the whole list.
            int previousCount = getItemCount();
            MaterialAdapter.this.items = (List<ServiceMaterial>) results.values;
            if (results.count == 0) {
                MaterialAdapter.this.notifyItemRangeRemoved(0, previousCount);
            } else {
                MaterialAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
