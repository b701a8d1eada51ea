/*
 * Shows the lines of a document in a RecyclerView and can narrow them by search text. Two list
 * references are kept: `lines` is the list that binding, counting and position lookups read, and
 * `displayedLines` is the full list that the filter searches. The filter replaces `lines` with its
 * matches. Each bind opens the shared DatabaseFacade once and reads the row's article, family,
 * brand, sized items, colour detail and warehouse before closing it. The constructor and setLines
 * also precompute the distinct offer marks, whose order picks icon tints, and the reference id
 * used by display mode 2. Selection is kept separately as a set of row positions.
 */
package es.brasalor.mobile.features.docs.ui;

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

import app.document.DocumentLine;
import app.document.DocumentItem;
import app.document.MonetaryAmounts;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.Color;
import app.document.model.Brand;
import app.document.model.Family;
import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import app.util.FileTools;
import app.util.NumberFormatter;
import app.log.LogReporter;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Filterable hands out a single lazily created filter; a filter run swaps the list that every
 * position-based method here reads.
 */
public class DocumentLineAdapter extends RecyclerView.Adapter<DocumentLineAdapter.ViewHolder> implements Filterable {

    /**
     * The list that is bound and counted. After a filter run it is the match list, so positions
     * from clicks, getLine and selection all index into it.
     */
    private List<DocumentLine> lines;

    /**
     * The full list set by the constructor and setLines. The filter always searches this list, so
     * each new constraint starts from every line rather than from the previous matches.
     */
    private List<DocumentLine> displayedLines;
    private final Context context;
    /**
     * Taken from getCustomerId() of resolveFormat() on the first line, and compared with each
     * line's getAttempts() in display mode 2. When the list is empty it is not computed, so it
     * stays 0 or keeps its earlier value.
     */
    private int referenceId;
    /**
     * Scale used only for the total amount. Quantities and prices use the company decimals from
     * settings instead.
     */
    private final int decimals;
    private ItemClickListener listener;

    private final DatabaseFacade database;
    private final AppSettings settings;

    /**
     * Distinct non-empty summaries in first-seen order. A mark's index picks its offer tint.
     * Filtering does not rebuild this list, so a mark keeps its colour as rows appear and
     * disappear.
     */
    private List<String> uniqueMarks;
    private DocumentLineFilter filter;
    /**
     * 1 always shows the warehouse layout, 2 shows it only when a line differs from referenceId,
     * and any other value hides it.
     */
    private int displayMode;
    /**
     * Keys are positions in `lines`. Deselecting deletes the key instead of storing false, so
     * size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedPositions;

    /**
     * Positions passed here come from getAdapterPosition() and may be RecyclerView.NO_POSITION.
     * getLine returns null for that value.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    // data is passed into the constructor
    public DocumentLineAdapter(Context context, List<DocumentLine> lines, int decimals, int displayMode) {
        this.context = context;
        // Must be assigned before collectUniqueMarks runs, because that method reads this.lines. A
        // null list fails at that call.
        this.lines = lines;
        this.displayedLines = lines;
        this.decimals = decimals;
        this.settings = AppSettings.getInstance(this.context);
        this.database = DatabaseFacade.getInstance(this.context);
        this.uniqueMarks = collectUniqueMarks();
        this.displayMode = displayMode;

        // Get the id of the reference warehouse.
        if (lines.size() > 0) {
            // The database is opened only for this one lookup and closed at once. Binding opens it
            // again for each row.
            this.database.open();
            this.referenceId = lines.get(0).resolveFormat(this.database).getCustomerId();
            this.database.close();
        }

        this.selectedPositions = new SparseBooleanArray();
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.listitem_documento_linea, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position != RecyclerView.NO_POSITION) {
            DocumentLine line = this.lines.get(position);

            // A null entry sets nothing, so the recycled holder keeps whatever it showed before.
            if (line != null) {
                // DESCRIPTION.
                if ((line.getGradeCode() != null) && !line.getGradeCode().isEmpty()) {
                    // Set style for product name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Comment "A1" with grade code "Shirt" gives "<b>A1</b> - Shirt", with A1
                        // shown in bold. A null comment leaves an empty bold tag followed by the
                        // bare grade code.
                        holder.nameText.setText(Html.fromHtml("<b>"
                                + (line.getComment() != null ? line.getComment() + "</b> - " : "</b>") + line.getGradeCode(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        // Releases before N only have the single-argument fromHtml.
                        holder.nameText.setText(Html.fromHtml("<b>"
                                + (line.getComment() != null ? line.getComment() + "</b> - " : "</b>") + line.getGradeCode()));
                    }
                } else {
                    // With no grade code, the name falls back to the info_sin_nombre string after
                    // the same bold comment prefix.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.nameText.setText(Html.fromHtml("<b>"
                                + (line.getComment() != null ? line.getComment() + "</b> - " : "</b>") + this.context.getString(R.string.info_sin_nombre), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        holder.nameText.setText(Html.fromHtml("<b>"
                                + (line.getComment() != null ? line.getComment() + "</b> - " : "</b>") + this.context.getString(R.string.info_sin_nombre)));
                    }
                }

                // Opened once per bind and closed only at the end of this block. Every database
                // read for the row happens in between.
                this.database.open();

                Article article = line.loadArticle(this.database);
                // Family and brand are looked up only when the line has an article. Otherwise both
                // stay null.
                Family group = (article != null) ? this.database.getFamily(article.getFamilia()) : null;
                Brand course = (article != null) ? this.database.getBrand(article.getMarca()) : null;

                // FAMILY/BRAND.
                if ((article != null) && ((this.settings.isShowFamily()) || (this.settings.isShowBrand()))) {
                    // Placeholder texts are used when the family or brand record is missing.
                    String familyBrandText = "[" + this.context.getString(R.string.label_sin) + " " + context.getString(R.string.label_familia) + "]";
                    String familyBrandTextAux = "[" + this.context.getString(R.string.label_sin) + " " + context.getString(R.string.label_marca) + "]";

                    familyBrandText = (group != null) ? group.getAlias() : familyBrandText;
                    familyBrandTextAux = (course != null) ? course.getAlias() : familyBrandTextAux;

                    // With both settings on, family "F1" and brand "B1" give "F1 - B1". With only
                    // one on, only that alias or placeholder is shown.
                    if (this.settings.isShowFamily() && this.settings.isShowBrand()) {
                        familyBrandText += " - " + familyBrandTextAux;
                    } else {
                        familyBrandText = (this.settings.isShowFamily()) ? familyBrandText : ((this.settings.isShowBrand()) ? familyBrandTextAux : "");
                    }

                    holder.familyBrandText.setText(familyBrandText);
                    holder.familyBrandText.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the row's space for this text, unlike GONE.
                    holder.familyBrandText.setVisibility(View.INVISIBLE);
                }

                // Articles with sizes get a grouped quantity/price breakdown in quantityText
                // instead of a single quantity and price.
                if ((article != null) && (article.hasSizes())) {
                    List<DocumentItem> items = line.loadItems(this.database, false);
                    List<MonetaryAmounts> amountList = new ArrayList<>();
                    MonetaryAmounts monetaryAmount;
                    BigDecimal discount;
                    boolean found;

                    // Construct our contextual amount list.
                    for (int i = 0; i < items.size(); i++) {
                        // The first item always starts a new group.
                        if (i == 0) {
                            amountList.add(new MonetaryAmounts(NumberFormatter.floatToBigDecimal(items.get(i).getMinValue()),
                                    NumberFormatter.floatToBigDecimal(items.get(i).getMaxValue()),
                                    NumberFormatter.floatToBigDecimal(line.getWritten()),
                                    this.settings.getCompanyPriceDecimals())
                            );
                        } else {
                            found = false;

                            // An item joins any existing entry whose getDiscount() equals the
                            // item's max value, adding its min value through accumulate. If none
                            // matches, a new entry is created. For example, items with max values
                            // 10, 10, 12 give two entries, and the second item's min value is
                            // added to the first entry.
                            for (int j = 0; j < amountList.size(); j++) {
                                monetaryAmount = amountList.get(j);
                                discount = monetaryAmount.getDiscount();

                                if (discount.compareTo(NumberFormatter.floatToBigDecimal(items.get(i).getMaxValue())) == 0) {
                                    monetaryAmount.accumulate(NumberFormatter.floatToBigDecimal(items.get(i).getMinValue()));
                                    found = true;
                                }
                            }

                            if (!found) {
                                monetaryAmount = new MonetaryAmounts(NumberFormatter.floatToBigDecimal(items.get(i).getMinValue()),
                                        NumberFormatter.floatToBigDecimal(items.get(i).getMaxValue()),
                                        NumberFormatter.floatToBigDecimal(line.getWritten()),
                                        this.settings.getCompanyPriceDecimals()
                                );
                                amountList.add(monetaryAmount);
                            }
                        }
                    }

                    // We show the detailed amount.
                    StringBuilder toShow = new StringBuilder();

                    // Entries whose principal is zero are left out of the text.
                    for (int k = 0; k < amountList.size(); k++) {
                        MonetaryAmounts monetaryAmounts = amountList.get(k);

                        if (monetaryAmounts.getPrincipal().compareTo(BigDecimal.ZERO) != 0) {
                            // Construct the monetary amount string.
                            toShow.append(String.format(this.context.getString(R.string.format_cantidad_importe),
                                    NumberFormatter.formatDecimal(monetaryAmounts.getPrincipal(), this.settings.getCompanyQuantityDecimals(), true),
                                    NumberFormatter.formatDecimal(monetaryAmounts.getDiscount(), this.settings.getCompanyPriceDecimals(), true)
                            ));

                            // When the entry's tax is non-zero, the line's getWritten() value is
                            // appended at two decimals using the tvArticuloDto format.
                            if (monetaryAmounts.getTax().compareTo(BigDecimal.ZERO) != 0) {
                                toShow.append(String.format(this.context.getString(R.string.tvArticuloDto),
                                        NumberFormatter.formatDecimal(NumberFormatter.stringToScaledBigDecimal(Float.toString(line.getWritten()), 2), 2, true)
                                ));
                            }

                            // Every appended entry ends with a newline, so the last newline is
                            // always the final character.
                            toShow.append("\n");
                        }
                    }

                    // Remove the last line return.
                    try {
                        // StringBuilder.delete limits the end index to the length, so this removes
                        // only the trailing newline. If nothing was appended, lastIndexOf gives
                        // -1, delete throws, the exception is caught, and the text stays empty.
                        int lastLineBreak = toShow.lastIndexOf("\n");
                        toShow = toShow.delete(lastLineBreak, lastLineBreak + 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    holder.quantityText.setText(toShow.toString());

                    // Amount and discount are hidden because the breakdown above already contains
                    // them.
                    holder.amountText.setVisibility(View.GONE);
                    holder.discountText.setVisibility(View.GONE);

                } else {
                    // QUANTITY/AMOUNT.
                    holder.quantityText.setText(String.format(this.context.getString(R.string.format_cantidad_importe),
                            NumberFormatter.formatDecimal(NumberFormatter.stringToScaledBigDecimal(Float.toString(line.getThirdTerm()), this.settings.getCompanyQuantityDecimals()), this.settings.getCompanyQuantityDecimals(), true),
                            NumberFormatter.formatDecimal(NumberFormatter.stringToScaledBigDecimal(Float.toString(line.getPrice()), this.settings.getCompanyPriceDecimals()), this.settings.getCompanyPriceDecimals(), true)
                    ));
                    // Quantity and price above are converted through Float.toString, so the
                    // BigDecimal is built from the float's short decimal text. For example, 0.1f
                    // becomes "0.1" rather than its binary expansion. Each value is then scaled to
                    // the company quantity or price decimals.
                    holder.quantityText.setVisibility(View.VISIBLE);
                    holder.amountText.setVisibility(View.GONE);

                    // DISCOUNT
                    if (line.getWritten() != 0) {
                        // The discount is shown, at two decimals, only when getWritten() is
                        // non-zero. Otherwise the view is hidden so a recycled holder does not
                        // show an old value.
                        holder.discountText.setText(String.format(this.context.getString(R.string.tvArticuloDto),
                                NumberFormatter.formatDecimal(NumberFormatter.stringToScaledBigDecimal(Float.toString(line.getWritten()), 2), 2, true)));
                        holder.discountText.setVisibility(View.VISIBLE);
                    } else {
                        holder.discountText.setVisibility(View.GONE);
                    }
                }

                // TOTAL AMOUNT
                holder.totalText.setText(String.format(this.context.getString(R.string.format_importe_euros),
                        NumberFormatter.formatDecimal(NumberFormatter.stringToScaledBigDecimal(Double.toString(line.getAmount()), this.decimals), this.decimals, false)));

                // COLOR.
                ArticleColor articleColor = line.loadDetail(this.database);

                // A null code, or one that is exactly three spaces, hides the code text. Any other
                // code is looked up with findByKey2.
                if ((articleColor != null) && (articleColor.getCode() != null) && (!articleColor.getCode().equals("   "))) {
                    Color color = this.database.findByKey2(articleColor.getCode());
                    if ((color != null) && (color.getDescription() != null) && (!color.getDescription().isEmpty())) {
                        // Code "R01" with description "Red" fills both arguments of
                        // format_info_codigo_descripcion.
                        holder.codeText.setText(String.format(this.context.getString(R.string.format_info_codigo_descripcion), articleColor.getCode(), color.getDescription()));
                        holder.codeText.setVisibility(View.VISIBLE);
                    } else {
                        // When the lookup gives no description, an empty code hides the view and
                        // any other code is shown raw.
                        if (articleColor.getCode().isEmpty() || articleColor.getCode().equals("   ")) {
                            holder.codeText.setText("");
                            holder.codeText.setVisibility(View.GONE);
                        } else {
                            holder.codeText.setText(articleColor.getCode());
                            holder.codeText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // The text is cleared as well as hidden, so a recycled holder keeps no old
                    // code.
                    holder.codeText.setText("");
                    holder.codeText.setVisibility(View.GONE);
                }

                // IMAGE
                if ((articleColor != null) && (articleColor.getImagePath() != null)) {
                    // Only the file name of the stored image path is kept, and it is appended to
                    // getMinItemsDir by plain string concatenation. For example, a path ending in
                    // "x.jpg" is looked up as that directory string plus "x.jpg".
                    File newFile = new File(FileTools.getMinItemsDir(context.getApplicationContext()) + new File(articleColor.getImagePath()).getName());

                    if (newFile.exists()) {
                        String photoPath = FileTools.getMinItemsDir(context.getApplicationContext()) + new File(articleColor.getImagePath()).getName();
                        Picasso.get().load(new File(photoPath)).into(holder.productImage);
                    } else {
                        // Every branch of this image block loads something into productImage, so a
                        // recycled holder never keeps the previous row's picture.
                        Picasso.get().load(R.drawable.img_photo_error).into(holder.productImage);
                    }
                } else {
                    // The article's image name is used only when there is no colour detail or the
                    // detail has no image path.
                    if ((article != null) && (article.getImageName() != null)) {
                        File newFile = new File(FileTools.getMinItemsDir(context.getApplicationContext()) + article.getImageName());

                        if (newFile.exists()) {
                            String photoPath = FileTools.getMinItemsDir(context.getApplicationContext()) + article.getImageName();
                            Picasso.get().load(new File(photoPath)).into(holder.productImage);
                        } else {
                            Picasso.get().load(R.drawable.img_photo_error).into(holder.productImage);
                        }
                    } else {
                        Picasso.get().load(R.drawable.img_photo_error).into(holder.productImage);
                    }
                }


                // SELECTED STATE
                if (selectedPositions.get(position, false)) {
                    // Both branches set the background because holders are reused across positions
                    // with different selection states.
                    holder.containerView.setBackgroundResource(R.color.listitem_selected);
                } else {
                    holder.containerView.setBackgroundResource(R.drawable.selector_list_standard);
                }

                // LOT
                if ((line.getCourseName() != null) && (!line.getCourseName().isEmpty())) {
                    // Shown only when the course name is non-empty, prefixed by the lot label.
                    String amountsText = this.context.getString(R.string.tvDocLoteLabel) + ": " + line.getCourseName();
                    holder.lotText.setText(amountsText);
                    holder.lotText.setVisibility(View.VISIBLE);
                } else {
                    holder.lotText.setVisibility(View.GONE);
                }

                // WAREHOUSE_LAYOUT. Mode 1 always shows it, mode 2 only when it differs from the reference one.
                if ((this.displayMode == 1) || ((this.displayMode == 2) && (line.getAttempts() != referenceId))) {
                    // The warehouse name is read through getInfo using the line's getAttempts()
                    // value.
                    String warehouseName = this.database.getInfo(line.getAttempts()).getName();

                    holder.warehouseText.setText(warehouseName);
                    holder.warehouseLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.warehouseLayout.setVisibility(View.GONE);
                }

                // ITEM TYPE
                switch (line.getModality()) {

                    // Offer price.
                    case 'O':
                        // An 'O' line with a summary gets a tint chosen by its mark. One without a
                        // summary gets the primary colour.
                        if ((line.getSummary() != null) && (!line.getSummary().isEmpty())) {
                            // Offers with a mark are colored by the mark's position in our list.
                            if (this.uniqueMarks.contains(line.getSummary())) {
                                // Calculate the position in the list.
                                int markPosition = uniqueMarks.indexOf(line.getSummary()) % 10;

                                // Get a list with several offer colors.
                                int[] pobColorArray = this.context.getResources().getIntArray(R.array.array_ofertas_color);

                                // The mark index is taken modulo ten. For example, the twelfth
                                // distinct mark has index 11, so 11 % 10 = 1 selects the second
                                // colour, and colours repeat every ten marks.
                                holder.offerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_precio_oferta));
                                holder.offerImage.setColorFilter(pobColorArray[markPosition]);
                                holder.offerImage.setVisibility(View.VISIBLE);
                            } else {
                                // A summary that is not in uniqueMarks hides the offer icon.
                                holder.offerImage.setVisibility(View.GONE);
                            }
                        } else {
                            // Change the icon of price.
                            holder.offerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_precio_oferta));
                            // Offers without a mark use the primary colour as their tint.
                            holder.offerImage.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                            holder.offerImage.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Scaled price.
                    case 'E':
                        // Change the price icon.
                        holder.offerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_precio_escalonado));
                        // Each case sets the colour filter again, because the holder may still
                        // carry a mark tint from an 'O' row.
                        holder.offerImage.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.offerImage.setVisibility(View.VISIBLE);
                        break;

                    // Customer price.
                    case 'P':
                        holder.offerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_precio_cliente));
                        holder.offerImage.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.offerImage.setVisibility(View.VISIBLE);
                        break;

                    // Personalized price.
                    case 'Z':
                        holder.offerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_precio_personalizado));
                        holder.offerImage.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.offerImage.setVisibility(View.VISIBLE);
                        break;

                    // Promotion price.
                    case 'X':
                        holder.offerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_precio_promo));
                        holder.offerImage.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.offerImage.setVisibility(View.VISIBLE);
                        break;

                    // Historical price item.
                    case 'H':
                        holder.offerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_history));
                        holder.offerImage.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.offerImage.setVisibility(View.VISIBLE);
                        break;

                    // Any other type.
                    default:
                        // Any modality not listed hides the icon.
                        holder.offerImage.setVisibility(View.GONE);
                        break;
                }

                // Matches the open at the start of the bind. All row lookups are finished by this
                // point.
                this.database.close();
            }
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * View lookups are done once per holder, not on every bind.
         */
        private final TextView nameText;
        private final TextView amountText;
        private final TextView quantityText;
        private final TextView discountText;
        private final TextView totalText;
        private final TextView codeText;
        private final TextView familyBrandText;
        private final TextView lotText;
        private final TextView warehouseText;

        private final ImageView productImage;
        private final ImageView offerImage;

        private final View containerView;
        private final View warehouseLayout;

        ViewHolder(View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.tvLineaNombreArticulo);
            this.amountText = itemView.findViewById(R.id.tvLineaImporteArticulo);
            this.quantityText = itemView.findViewById(R.id.tvLineaCantidad);
            this.discountText = itemView.findViewById(R.id.tvLineaDto);
            this.totalText = itemView.findViewById(R.id.tvLineaImporteTotal);
            this.codeText = itemView.findViewById(R.id.tvLineaCombinacionArticulo);
            this.familyBrandText = itemView.findViewById(R.id.tvLineaFamiliaMarca);
            this.lotText = itemView.findViewById(R.id.tvLineaLote);
            this.warehouseText = itemView.findViewById(R.id.tvLineaAlmacen);

            this.productImage = itemView.findViewById(R.id.imgArticulo);
            this.offerImage = itemView.findViewById(R.id.imgLineaOferta);

            this.containerView = itemView.findViewById(R.id.listitem_lineadoc_contenedor);
            this.warehouseLayout = itemView.findViewById(R.id.lytAlmacen);

            // The whole row view receives both click and long-click events.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is forwarded unchecked and may be RecyclerView.NO_POSITION while layout
            // changes are pending.
            if (listener != null) listener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (listener != null) listener.onItemLongClick(view, getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click is delivered after it.
            return true;
        }
    }

    /**
     * Only true entries are stored, so getSelectedCount reflects the exact number of selected
     * rows. notifyItemChanged rebinds the row to repaint its background.
     */
    private void setItemSelected(int position, boolean isSelected) {
        LogReporter.logInfo("AdapDocumentoLinea", "selectView: " + position + " - " + isSelected);
        // store boolean value in SparseBooleanArray
        if (isSelected) selectedPositions.put(position, true);
        else selectedPositions.delete(position);
        // redraw row
        notifyItemChanged(position);
    }

    /**
     * Counts the list currently shown, which may be the filtered one. It is the same count as
     * getItemCount.
     */
    public int countLines() {
        return this.lines.size();
    }

    // convenience method for getting data at click position
    public DocumentLine getLine(int position) {
        // A null list, negative index (including NO_POSITION) or index past the end gives null
        // instead of throwing.
        return ((this.lines != null) && (position >= 0) && (position < this.lines.size())) ? this.lines.get(position) : null;
    }

    public int getSelectedCount() {
        LogReporter.logInfo("AdapDocumentoLinea", "getSelectedCount");
        return selectedPositions.size();
    }

    /**
     * Returns the live array rather than a copy. clearSelection swaps in a new instance, so a
     * reference taken earlier keeps the old keys.
     */
    public SparseBooleanArray getSelectedPositions() {
        LogReporter.logInfo("AdapDocumentoLinea", "getSelectedIds");
        return selectedPositions;
    }

    // allows clicks events to be caught
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    public void clearSelection() {
        LogReporter.logInfo("AdapDocumentoLinea", "removeSelection");
        // A new instance replaces the old one instead of clearing it, and the full refresh
        // repaints every background.
        selectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        LogReporter.logInfo("AdapDocumentoLinea", "toggleSelection: " + position);
        // get() defaults to false, so a position with no key becomes selected.
        setItemSelected(position, !selectedPositions.get(position));
    }

    /**
     * Resets the shown list, the searched list and the marks. It neither notifies observers nor
     * clears the selection, so the caller must refresh the view.
     */
    public void setLines(List<DocumentLine> lines) {
        this.lines = lines;
        this.displayedLines = lines;
        this.uniqueMarks = collectUniqueMarks();

        // Get the id of the reference warehouse.
        if (this.lines.size() > 0) {
            // Skipped for an empty list, which leaves referenceId at its previous value.
            this.database.open();
            this.referenceId = this.lines.get(0).resolveFormat(database).getCustomerId();
            this.database.close();
        }
    }

    /**
     * First-seen order matters because a mark's index picks its tint. Matching is exact and
     * case-sensitive, so "A" and "a" count as two marks.
     */
    private List<String> collectUniqueMarks() {
        List<String> uniqueMarksList = new ArrayList<>();

        DocumentLine line;

        for (int i = 0; i < this.lines.size(); i++) {
            line = this.lines.get(i);

            if ((line.getSummary() != null) && (!line.getSummary().isEmpty())) {
                boolean found = false;

                for (int j = 0; j < uniqueMarksList.size(); j++) {
                    if (uniqueMarksList.get(j).equals(line.getSummary())) {
                        found = true;
                        break;
                    }
                }

                if (!found) uniqueMarksList.add(line.getSummary());
            }
        }

        return uniqueMarksList;
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created and then reused for every request.
        if (this.filter == null) {
            this.filter = new DocumentLineFilter();
        }

        return this.filter;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the main thread. So
     * performFiltering reads displayedLines and the database off the main thread.
     */
    private class DocumentLineFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();

            // A null or empty constraint returns the full list itself, not a copy.
            if ((constraint != null) && (constraint.length() != 0)) {
                List<DocumentLine> localeLines = new ArrayList<>();
                Article article;
                Family group;
                Brand course;

                // Both the constraint and each searched field are lowercased, so matching is a
                // case-insensitive substring test. For example, "SH" becomes "sh" and matches the
                // grade code "Shirt".
                String filterKey = constraint.toString().toLowerCase();

                // Search lines which match the current criteria.
                database.open();

                // Searches displayedLines, not the current `lines`, so every constraint is applied
                // to the full set.
                for (DocumentLine line : displayedLines) {
                    article = line.loadArticle(database);
                    // As in the bind code, a line may have no article. The group and course
                    // aliases are read without a null check when those objects exist.
                    group = (article != null) ? database.getFamily(article.getFamilia()) : null;
                    course = (article != null) ? database.getBrand(article.getMarca()) : null;

                    // We search on description, article code, family and brand.
                    if (((line.getGradeCode() != null) && (line.getGradeCode().toLowerCase().contains(filterKey))) ||
                            ((article != null) && (article.getCode() != null) && (article.getCode().toLowerCase().contains(filterKey))) ||
                            ((group != null) && (group.getAlias().toLowerCase().contains(filterKey))) ||
                            ((course != null) && (course.getAlias().toLowerCase().contains(filterKey)))) {
                        // We add line to locale list.
                        localeLines.add(line);
                    }
                }

                // Closed after the loop, so all lookups for every line share one open database.
                database.close();

                result.values = localeLines;
                result.count = localeLines.size();
            } else {
                result.values = displayedLines;
                result.count = displayedLines.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The values are always the List<DocumentLine> built in performFiltering, so the unchecked
            // cast holds.
            int previousCount = getItemCount();
            lines = (List<DocumentLine>) filterResults.values;
            if (filterResults.count == 0) {
                notifyItemRangeRemoved(0, previousCount);
            } else {
                // Any non-empty result redraws the whole list.
                notifyDataSetChanged();
            }
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // `lines` must be non-null; both the constructor and setLines read its size without a
        // check.
        return lines.size();
    }
}
