/*
 * Shows a list of catalog articles in a RecyclerView, one row per article, with name, code, price
 * or price range, optional family and brand, stock, image, offer badge, call text and favorite
 * button. The adapter keeps its own list, and the constructor, setArticles, addArticles and the
 * filter's publishResults all read or replace it. Row clicks, long clicks and favorite clicks are
 * passed to optional listeners. Those listeners must be set before rows are created, because each
 * view holder registers its handlers only once, in its constructor. getFilter runs a text search
 * on a worker thread and then swaps the filtered list in as the adapter's list.
 */
package es.brasalor.mobile.features.catalog.ui;

import android.content.Context;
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

import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import app.model.Article;

import app.prefs.AppSettings;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Display options such as family and brand visibility, stock mode and decimal counts come from
 * AppSettings and are read again on every bind, so a change in settings shows up on the next
 * rebind.
 */
public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> implements Filterable {
    private final Context context;
    /**
     * Holds the rows being shown. It is reassigned by setArticles and by the filter, so code must
     * not keep a reference to an older list and expect it to stay current.
     */
    private List<Article> articles;
    private final int layoutResId;
    private final AppSettings settings;
    /**
     * The three listeners are optional. A null listener means its gesture is not handled.
     */
    private ArticleAdapter.OnItemClickListener onItemClickListener;
    private ArticleAdapter.OnFavoriteClickListener onFavoriteClickListener;
    private ArticleAdapter.OnItemLongClickListener onItemLongClickListener;
    /**
     * Created lazily by getFilter and then reused, so every filter call goes through one instance.
     */
    private ArticleAdapter.ArticleFilter filter;

    /**
     * Copies the given list into a new ArrayList, so later adds or removes on the caller's list do
     * not change the adapter. The Article objects themselves are shared, not copied.
     */
    public ArticleAdapter(Context context, List<Article> list, int layout) {
        this.context = context;
        this.articles = new ArrayList<>();
        this.articles.addAll(list);
        this.layoutResId = layout;
        this.settings = AppSettings.getInstance(context);
    }

    /**
     * Inner, non-static class, because its handlers read the adapter's listener fields.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView nameText;
        private final TextView codeText;
        private final TextView priceText;
        private final View familyBrandLayout;
        private final TextView familyText;
        private final TextView brandText;
        private final TextView stockText;
        private final ImageView imageView;
        private final ImageView indicatorImage;
        private final TextView callText;
        private final View favoriteButton;

        /**
         * Views are looked up once per holder and reused on every bind, so bind code must set or
         * reset each view's state for every article.
         */
        ArticleViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.tvLineaNombreArticulo);
            codeText = (TextView) view.findViewById(R.id.tvCodigoArticulo);
            priceText = (TextView) view.findViewById(R.id.tvLineaImporteArticulo);
            familyBrandLayout = view.findViewById(R.id.lytFamiliaMarca);
            familyText = (TextView) view.findViewById(R.id.tvLineaFamiliaMarca);
            brandText = (TextView) view.findViewById(R.id.tvMarcaArticulo);
            stockText = (TextView) view.findViewById(R.id.tvLineaStockArticulo);
            imageView = (ImageView) view.findViewById(R.id.imgArticulo);
            indicatorImage = (ImageView) view.findViewById(R.id.imgArticuloIndicador);
            callText = (TextView) view.findViewById(R.id.tvLlamada);
            favoriteButton = view.findViewById(R.id.btnArtFavorito);
            // Handlers are attached only if a listener exists at the moment the holder is built. A
            // listener set after rows exist does not reach those rows until new holders are
            // created.
            if (ArticleAdapter.this.onItemClickListener != null) {
                view.setOnClickListener(this);
            }
            if (ArticleAdapter.this.onItemLongClickListener != null) {
                view.setOnLongClickListener(this);
            }
            if (ArticleAdapter.this.onFavoriteClickListener != null) {
                favoriteButton.setOnClickListener(this);
            }
        }

        /**
         * One handler serves both the whole row and the favorite button, told apart by view id.
         * Either listener gets the holder's current adapter position, which can be NO_POSITION
         * while an update is in progress.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btnArtFavorito) {
                if (onFavoriteClickListener != null) {
                    onFavoriteClickListener.onFavoriteClick(view, getBindingAdapterPosition());
                }
            } else {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, getBindingAdapterPosition());
                }
            }
        }

        /**
         * Returns true only when a long-click listener consumed the event. Otherwise it returns
         * false, so the platform keeps handling the gesture.
         */
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                onItemLongClickListener.onItemLongClick(v, getBindingAdapterPosition());
                return true;
            }
            return false;
        }
    }

    /**
     * Appends under the same adapter lock the filter uses to copy the list. It does not notify the
     * RecyclerView, so the caller must do that.
     */
    public void addArticles(List<Article> list) {
        synchronized (this) {
            articles.addAll(list);
        }
    }

    /**
     * An out-of-range position throws inside get. That exception is caught and logged, and the
     * method returns null, so callers must handle a null article.
     */
    public Article getArticle(int position) {
        if (articles != null) {
            try {
                return articles.get(position);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    /**
     * Any exception while binding is logged and swallowed, leaving the row partly filled rather
     * than crashing the list.
     */
    @Override
    public void onBindViewHolder(final ArticleViewHolder holder, final int position) {
        try {
            Article article = articles.get(position);
            if (article != null) {
                // A null or empty name is shown as having no name.
                if (article.getName() == null || article.getName().isEmpty())
                    holder.nameText.setText(context.getString(R.string.info_sin_nombre));
                else
                    holder.nameText.setText(article.getName());
                // mostramos familia y marca solo si está activada la opción
                if (settings.isShowFamily() || settings.isShowBrand()) {
                    // A missing family or brand is replaced by the format string info_sin_format
                    // filled with the company's family or brand label from settings.
                    String familyDesc, brandDesc;
                    if (article.getFamily() != null)
                        familyDesc = article.getFamily();
                    else
                        familyDesc = String.format(LocaleUtils.getLocale(), context.getString(R.string.info_sin_format), settings.getCompanyFamilyDesc());
                    if (article.getBrand() != null)
                        brandDesc = article.getBrand();
                    else
                        brandDesc = String.format(LocaleUtils.getLocale(), context.getString(R.string.info_sin_format), settings.getCompanyBrandDesc());
                    holder.familyText.setText(familyDesc);
                    holder.brandText.setText(brandDesc);
                    // Both texts are always set, and the one whose setting is off is then hidden.
                    // The whole family/brand row is hidden only when both settings are off.
                    if (!settings.isShowFamily())
                        holder.familyText.setVisibility(View.GONE);
                    if (!settings.isShowBrand())
                        holder.brandText.setVisibility(View.GONE);
                } else
                    holder.familyBrandLayout.setVisibility(View.GONE);
                holder.codeText.setText(article.getCode());
                // Prices are floats compared exactly. For example, min 2.5 and max 2.5 show one
                // formatted price, while min 2.5 and max 4.0 use the interval format with both
                // values. Both use the company's price decimal count.
                if (article.getPriceMin() == article.getPriceMax()) {
                    BigDecimal price = NumberFormatter.floatToBigDecimal(article.getPriceMax());
                    String text = NumberFormatter.formatDecimal(price, settings.getCompanyPriceDecimals(), true);
                    holder.priceText.setText(String.format(context.getString(R.string.format_importe_euros), text));
                } else {
                    BigDecimal priceMin = NumberFormatter.floatToBigDecimal(article.getPriceMin());
                    BigDecimal priceMax = NumberFormatter.floatToBigDecimal(article.getPriceMax());
                    String minText = NumberFormatter.formatDecimal(priceMin, settings.getCompanyPriceDecimals(), true);
                    String maxText = NumberFormatter.formatDecimal(priceMax, settings.getCompanyPriceDecimals(), true);
                    holder.priceText.setText(String.format(context.getString(R.string.format_importe_euros_intervalo), minText, maxText));
                }
                // Stock modes are "nada" (hide), "stock" (quantity on hand), "disponible" or
                // "disponible_sincompras" (available quantity) and "existencias" (in-stock or
                // out-of-stock text). Any other value makes the view visible but leaves its text
                // and color as last bound.
                String stockDisplay = settings.getStockDisplay();
                if (stockDisplay.equals("nada")) {
                    holder.stockText.setVisibility(View.GONE);
                } else {
                    int colorResId = R.color.colorAlertText;
                    holder.stockText.setVisibility(View.VISIBLE);
                    switch (stockDisplay) {
                        case "stock":
                            holder.stockText.setText(NumberFormatter.formatFloatDecimal(article.getStock(), settings.getCompanyQuantityDecimals(), true));
                            // Zero or negative quantity keeps the alert color. Any positive
                            // quantity uses the default text color.
                            colorResId = article.getStock() <= 0 ? colorResId : R.color.default_text_color;
                            holder.stockText.setTextColor(ContextCompat.getColor(context, colorResId));
                            break;
                        case "disponible":
                        case "disponible_sincompras":
                            holder.stockText.setText(NumberFormatter.formatFloatDecimal(article.getAvailableStock(), settings.getCompanyQuantityDecimals(), true));
                            colorResId = article.getAvailableStock() <= 0 ? colorResId : R.color.default_text_color;
                            holder.stockText.setTextColor(ContextCompat.getColor(context, colorResId));
                            break;
                        case "existencias":
                            holder.stockText.setText(article.getStock() > 0 ? context.getString(R.string.conStock) : context.getString(R.string.sinStock));
                            colorResId = article.getStock() <= 0 ? colorResId : R.color.default_text_color;
                            holder.stockText.setTextColor(ContextCompat.getColor(context, colorResId));
                            break;
                    }
                }
                if (article.getImagePath() != null) {
                    // Only the last name component of the stored image path is used, joined to the
                    // min-items directory. For example, "photos/a/123.jpg" is looked up as
                    // "123.jpg" there. If the file is missing or no path is set, the error image
                    // is shown.
                    File imgFile = new File(FileTools.getMinItemsDir(context) + new File(article.getImagePath()).getName());
                    if (imgFile.exists()) {
                        imgFile = new File(FileTools.getMinItemsDir(context) + new File(article.getImagePath()).getName());
                        Picasso.get()
                                .load(imgFile)
                                .placeholder(R.drawable.img_photo_loading)
                                .error(R.drawable.img_photo_error)
                                .into(holder.imageView);
                    } else {
                        Picasso.get()
                                .load(R.drawable.img_photo_error)
                                .into(holder.imageView);
                    }
                } else {
                    Picasso.get()
                            .load(R.drawable.img_photo_error)
                            .into(holder.imageView);
                }
                // ofertas
                if (article.getSimpleOffers() > 0 || article.getComplexOffers() > 0) {
                    // A complex offer takes precedence, so an article with both kinds of offer
                    // shows the complex-offer icon.
                    if (article.getComplexOffers() > 0) {
                        Picasso.get()
                                .load(R.drawable.ic_info_oferta_compleja)
                                .into(holder.indicatorImage);
                        holder.indicatorImage.setVisibility(View.VISIBLE);
                    } else if (article.getSimpleOffers() > 0) {
                        Picasso.get()
                                .load(R.drawable.ic_info_oferta_simple)
                                .into(holder.indicatorImage);
                        holder.indicatorImage.setVisibility(View.VISIBLE);
                    } else
                        holder.indicatorImage.setVisibility(View.GONE);
                } else
                    holder.indicatorImage.setVisibility(View.GONE);
                // llamada
                if (article.getCallText() != null && !article.getCallText().isEmpty()) {
                    // The call text is shown only when it is non-null and non-empty.
                    holder.callText.setText(article.getCallText());
                    holder.callText.setVisibility(View.VISIBLE);
                } else
                    holder.callText.setVisibility(View.GONE);
                // favorito
                if (article.isFavorite()) {
                    // The favorite button is shown only for articles already marked favorite, so
                    // it acts as an indicator and click target for removing the mark.
                    holder.favoriteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the single layout resource given to the constructor. viewType is ignored.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ArticleViewHolder(v);
    }

    /**
     * Mutates the list outside the adapter lock. After the removal notice, the range-changed call
     * rebinds later rows so their positions are up to date.
     */
    public void removeArticle(int position) {
        articles.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, articles.size());
    }

    /**
     * Changes only the Article's flag, and out-of-range positions are ignored. It sends no
     * notification, so the caller must refresh the row to show or hide the favorite button.
     */
    public void setFavorite(int position, boolean value) {
        if (articles != null) {
            if (position >= 0 && position < articles.size()) {
                Article article = articles.get(position);
                if (article != null)
                    article.setFavorite(value);
            }
        }
    }

    public void setOnItemClickListener(ArticleAdapter.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnFavoriteClickListener(ArticleAdapter.OnFavoriteClickListener listener) {
        this.onFavoriteClickListener = listener;
    }

    public void setOnItemLongClickListener(ArticleAdapter.OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    /**
     * Replaces the list with a fresh copy but does not notify the RecyclerView.
     */
    public void setArticles(List<Article> list) {
        articles = new ArrayList<>();
        articles.addAll(list);
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new ArticleFilter();
        return filter;
    }

    /**
     * The filtered result becomes the adapter's list, so a later query searches that narrowed
     * list, not the one passed to the constructor or setArticles.
     */
    private class ArticleFilter extends Filter {

        ArticleFilter() {
            super();
        }

        /**
         * Android's Filter runs this on a worker thread and publishResults on the UI thread, so
         * this loop reads a copy of articles taken under the adapter's lock.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<Article> source;
            // The copy is taken under the adapter lock, so concurrent addArticles calls cannot
            // change the list while the loop iterates it.
            synchronized (ArticleAdapter.this) {
                source = new ArrayList<>(articles);
            }
            // A null or empty query returns a copy of the current list. Otherwise the match is a
            // case-insensitive substring search over name, code, family, brand and description,
            // lowercased in the default locale. For example, "ABC" matches code "x-abc-1".
            if ((constraint != null) && (constraint.length() != 0)) {
                List<Article> filterList = new ArrayList<>();
                // The query is lowercased once, outside the loop. Each field is lowercased per
                // article and null fields are skipped.
                String searchStr = constraint.toString().toLowerCase();
                for (Article article : source) {
                    if (((article.getName() != null) && article.getName().toLowerCase().contains(searchStr)) ||
                            ((article.getCode() != null) && article.getCode().toLowerCase().contains(searchStr)) ||
                            ((article.getFamily() != null) && article.getFamily().toLowerCase().contains(searchStr)) ||
                            ((article.getBrand() != null) && article.getBrand().toLowerCase().contains(searchStr)) ||
                            ((article.getDescription() != null) && article.getDescription().toLowerCase().contains(searchStr))
                            ) {
                        filterList.add(article);
                    }
                }
                results.values = filterList;
                results.count = filterList.size();
            } else {
                // With no query, the copy itself becomes the result, so the adapter then holds a
                // new list with the same contents.
                results.values = source;
                results.count = source.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // item count before the list is replaced, so the whole previous range is notified
            int previousCount = getItemCount();
            synchronized (ArticleAdapter.this) {
                // The list is swapped under the adapter lock so it cannot race with addArticles or
                // the next filter pass.
                articles = (List<Article>) results.values;
            }
            // An empty result is reported as removing every previous row. Any other result rebinds
            // the whole list.
            if (results.count == 0)
                notifyItemRangeRemoved(0, previousCount);
            else
                notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 while no list is held.
        int count = 0;
        if (articles != null)
            count = articles.size();
        return count;
    }

    /**
     * Receives the clicked row view and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Called only for clicks on the favorite button, with the button view and the row's adapter
     * position.
     */
    public interface OnFavoriteClickListener {
        void onFavoriteClick(View v, int position);
    }

    /**
     * Called on long press, and the adapter then reports the event as consumed.
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(View v, int position);
    }

}
