/*
 * Fills each row of a top-selling article list from a TopSellingArticle plus lookups in the local
 * database. For every bound row it opens the database, fetches the article, its family and brand,
 * the color and the article-color record, and closes the database before touching any views. It
 * then sets the name, color, season, quantity, amount and family-brand texts and loads a thumbnail
 * with Picasso. A row click reports its adapter position to the registered ItemClickListener, and
 * an image click opens an image viewer when a local thumbnail file exists.
 */
package es.brasalor.mobile.features.catalog.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;

import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.Color;
import app.document.model.Family;
import app.document.model.Brand;

import java.io.File;
import java.util.List;

import app.database.LocalDatabase;
import app.database.DatabaseFacade;
import app.model.TopSellingArticle;
import app.prefs.AppSettings;
import app.util.FileTools;
import app.util.NumberFormatter;

/**
 * Adaptador para la lista de los elementos de Topventas
 */
public class TopVentasAdapter extends RecyclerView.Adapter<TopVentasAdapter.TopVentasViewHolder> {

    /**
     * Implemented by the screen that owns the list; it receives the clicked row view and its
     * adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    /**
     * Optional: while null, row clicks do nothing.
     */
    private ItemClickListener itemClickListener;
    /**
     * Replaced wholesale by setItems; getItemCount treats null as empty, but getItem and
     * onBindViewHolder need it non-null.
     */
    private List<TopSellingArticle> items;

    private final AppSettings settings;
    private final LocalDatabase database;
    /**
     * Masked screen-size class read once at construction; it is used only to choose the top margin
     * of the family-brand line.
     */
    private final int screenSize;

    public TopVentasAdapter(Context context, List<TopSellingArticle> data) {
        this.context = context;
        this.items = data;
        this.settings = AppSettings.getInstance(this.context);
        this.database = DatabaseFacade.getInstance(this.context);
        // The mask keeps only the size bits of screenLayout, so the value compares directly with
        // constants such as SCREENLAYOUT_SIZE_LARGE.
        screenSize = this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Takes a list index, not an article id; an index outside the list makes List.get throw
     * IndexOutOfBoundsException.
     */
    public TopSellingArticle getItem(int id) {
        return items.get(id);
    }

    @Override
    public void onBindViewHolder(TopVentasViewHolder holder, int position) {
        // A null entry binds nothing, so the recycled holder keeps the views from its last bind.
        TopSellingArticle item = items.get(position);
        if (item != null) {
            Color color;
            Family group;
            Brand subgroup;

            // Every lookup for this row must stay between this open and the close at 603.
            database.open();

            Article article = database.findCategory(item.getId());
            // With no article, group and subgroup stay null and the family-brand text falls back
            // to placeholder labels.
            if (article != null) {
                group = database.getFamily(article.getFamily());
                subgroup = database.getBrand(article.getBrand());
            } else {
                group = null;
                subgroup = null;
            }
            color = item.findByName(database);

            ArticleColor articleColor = item.findByIdAndName(database);

            database.close();

            holder.nameText.setText(Html.fromHtml(
                    String.format(context.getString(R.string.format_header_topventas),
                            item.getMimeType(),
                            item.getParentId())));

            // Colores / Série
            boolean hayColor = false;
            boolean haySerie = false;
            // A color name of exactly one or three spaces counts as blank, and the color line is
            // hidden.
            if (color != null && !color.getName().equals("   ") && !color.getName().equals(" ")) {
                holder.colorText.setText(color.getName());
                hayColor = true;
            } else
                holder.colorText.setVisibility(View.GONE);
            // The season line is shown only for a path that is neither null nor empty.
            if (item.getPath() != null && !item.getPath().equals("")) {
                holder.seasonText.setText(String.format(context.getString(R.string.format_temporada_topventas), item.getPath()));
                holder.seasonText.setVisibility(View.VISIBLE);
                haySerie = true;
            } else
                holder.seasonText.setVisibility(View.GONE);

            // Cantidad
            holder.quantityText.setText(String.format(context.getString(R.string.format_cantidad_unidades),
                    NumberFormatter.formatFloatDecimal(item.getScale(), settings.getCompanyQuantityDecimals(), true)));

            // Importe
            holder.amountText.setText(String.format(context.getString(R.string.format_importe_topventas),
                    NumberFormatter.formatDoubleDecimal(item.getRatio(), settings.getCompanyPriceDecimals(), true)));

            // Ponemos en negrita el campo del campo de orden
            switch (settings.getTopSalesOrder()) {
                // The stored order picks which value is shown in bold; any other stored value
                // bolds neither.
                case "importe":
                    holder.amountText.setTypeface(null, Typeface.BOLD);
                    break;
                case "cantidad":
                    holder.quantityText.setTypeface(null, Typeface.BOLD);
                    break;
            }

            // Familia - Marca
            String familiaSinString = "[" + context.getString(R.string.label_sin) + " " + context.getString(R.string.label_familia) + "]";
            // With a family but no brand, the text becomes the family name, then " - ", then "["
            // plus label_sin, a space, label_marca and "]".
            String familia = (group != null ? group.getName() : familiaSinString);

            String marcaSinString = "[" + context.getString(R.string.label_sin) + " " + context.getString(R.string.label_marca) + "]";
            String marca = (subgroup != null ? subgroup.getAlias() : marcaSinString);

            String familiaMarca =  familia + " - " + marca;
            holder.familyBrandText.setText(familiaMarca);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // If color or season is shown, the family-brand line gets a top margin of 10 pixels on
            // large or bigger screens and 5 otherwise; if neither is shown, colorText is made
            // INVISIBLE so it keeps its space, and the margin is zero.
            if (hayColor || haySerie) {
                if (hayColor)
                    holder.colorText.setVisibility(View.VISIBLE);
                if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                    layoutParams.setMargins(0, 10, 0, 0);
                else
                    layoutParams.setMargins(0, 5, 0, 0);
            } else {
                holder.colorText.setVisibility(View.INVISIBLE);
                layoutParams.setMargins(0, 0, 0, 0);
            }
            holder.familyBrandText.setLayoutParams(layoutParams);

            // Si el campo de la imagen tiene un "path", buscaremos la imagen en el directorio de imágenes.
            // Si no se encuentra, se pone la imagen predeterminada.
            String path = null;
            // The image comes first from the article-color record and then from the article's own
            // image name; whenever the record or the file is missing, the error drawable is
            // loaded.
            if (articleColor != null && (articleColor.getImagePath() != null)) {
                // getName() strips any directories, so a stored path such as "x/y/a.jpg" is looked
                // up as "a.jpg" inside the thumbnail directory.
                if (new File(FileTools.getMinItemsDir(context.getApplicationContext()) + new File(articleColor.getImagePath()).getName()).exists()) {
                    path = FileTools.getMinItemsDir(context.getApplicationContext()) + new File(articleColor.getImagePath()).getName();
                    Picasso.get().load(new File(path)).into(holder.image);
                } else {
                    Picasso.get().load(R.drawable.img_photo_error).into(holder.image);
                }
            } else {
                if (article != null && article.getImageName() != null) {
                    if (new File(FileTools.getMinItemsDir(context.getApplicationContext()) + article.getImageName()).exists()) {
                        path = FileTools.getMinItemsDir(context.getApplicationContext()) + article.getImageName();
                        Picasso.get().load(new File(path)).into(holder.image);
                    } else {
                        Picasso.get().load(R.drawable.img_photo_error).into(holder.image);
                    }
                } else {
                    Picasso.get().load(R.drawable.img_photo_error).into(holder.image);
                }
            }

            // path is set only when a local file was found, so only real thumbnails are clickable;
            // the null listener clears one left over from an earlier bind of this holder.
            if (path != null) {
                // An effectively final copy is needed so the anonymous listener can capture it.
                String finalPath = path;
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ActVisorImagen.class);
                        intent.putExtra("ruta_foto", finalPath);
                        intent.putExtra("cargar_foto", true);

                        context.startActivity(intent);
                    }
                });
            }
            else
                holder.image.setOnClickListener(null);
        }
    }

    @Override
    public TopVentasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the RecyclerView attach the view
        // itself while the parent's layout params still apply.
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.listitem_topventa, parent, false);
        return new TopVentasViewHolder(view);
    }

    /**
     * Does not notify observers; the caller must call notifyDataSetChanged afterwards.
     */
    public void setItems(List<TopSellingArticle> newItems) {
        this.items = newItems;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (items != null)
            return items.size();

        return 0;
    }

    /**
     * A non-static inner class so each holder can reach the adapter's current itemClickListener.
     */
    public class TopVentasViewHolder extends RecyclerView.ViewHolder {

        final ImageView image;
        // Vistas
        final TextView nameText;
        final TextView colorText;
        final TextView seasonText;
        final TextView quantityText;
        final TextView amountText;
        final TextView familyBrandText;

        TopVentasViewHolder(View itemView) {
            super(itemView);

            // Asignamos los elementos de la vista
            image = (ImageView) itemView.findViewById(R.id.imgTopVentasArticulo);
            nameText = (TextView) itemView.findViewById(R.id.tvTopVentasNombreArticulo);
            colorText = (TextView) itemView.findViewById(R.id.tvTopVentasColor);
            seasonText = (TextView) itemView.findViewById(R.id.tvTopVentasTemporada);
            quantityText = (TextView) itemView.findViewById(R.id.tvTopVentasCantidad);
            amountText = (TextView) itemView.findViewById(R.id.tvTopVentasImporte);
            familyBrandText = (TextView) itemView.findViewById(R.id.tvTopVentasFamiliaMarca);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at click time, so the position matches the row
                    // even after items have moved.
                    if (itemClickListener != null) itemClickListener.onItemClick(view, getAdapterPosition());
                }
            });
        }

    }
}
