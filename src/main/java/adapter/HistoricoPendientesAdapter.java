package adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.Brand;
import app.document.model.Family;
import app.document.model.PendingSale;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.NumberFormatter;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador de datos utilizado en el listado de histórico de labores
 * pendientes.
 */

public class HistoricoPendientesAdapter extends RecyclerView.Adapter<HistoricoPendientesAdapter.PendientesViewHolder> implements Filterable {
    /* Referencia al contexto de ejecución */
    private final Context context;
    /* Listado de labores planificadas */
    private List<PendingSale> items;
    /* Listado de labores planificadas */
    private List<PendingSale> allItems;
    /* Interacción de item seleccionado */
    private OnItemClickListener itemClickListener;
    /* Referencia al filtro de búsqueda del adaptador */
    private PendientesFilter cachedFilter;

    /* Base de datos operativa */
    private final DatabaseFacade database;
    /* Preferencias de la aplicación */
    private final AppSettings preferences;

    /**
     * Interfaz para el evento click del objeto.
     */
    public interface OnItemClickListener {
        /**
         * Receives the clicked row view together with a position.
         */
        void onItemClick(View item, int position);
    }

    /**
     * Matches on the article's description and title and on its group and course aliases. Labours
     * without an article are never included.
     */
    private class PendientesFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults fResult = new FilterResults();
            // A null or empty search hands back allItems, so clearing the search shows the full
            // list again.
            if (constraint != null && constraint.length() != 0) {
                List<PendingSale> fItems = new ArrayList<>();
                constraint = constraint.toString().toLowerCase();

                // Accedemos a la base de datos para poder recuperar correctamente
                // algunos de los objetos asociados como artículo, familia o grupo.
                database.open();
                try {

                // This runs over allItems, so each new search starts from the full list.
                for (PendingSale labor : allItems) {
                    // Obtenemos las referencias que necesitamos desde la base de datos
                    Article articulo = labor.loadType(database);
                    // A labour whose article cannot be loaded never matches a non-empty search.
                    if (articulo == null) {
                        continue;
                    }
                    Family grupo = database.getFamily(articulo.getFamily());
                    Brand familia = database.getBrand(articulo.getBrand());

                    if ((articulo.getDescription() != null && articulo.getDescription().toLowerCase().contains(constraint))
                            || (articulo.getTitle() != null && articulo.getTitle().toLowerCase().contains(constraint))
                            || (grupo != null && grupo.getAlias().toLowerCase().contains(constraint))
                            || (familia != null && familia.getAlias().toLowerCase().contains(constraint))) {
                        fItems.add(labor);
                    }
                }
                } finally {
                // Ya recuperados los datos, cerramos conexión con base de datos
                database.close();
                }

                // The filtered list is a new list. The original items list is not modified.
                fResult.values = fItems;
                fResult.count = fItems.size();
            } else {
                // El filtro se dejó sin efecto
                fResult.values = allItems;
                fResult.count = allItems.size();
            }

            return fResult;
        }

        /**
         * Actualiza la lista con los resultados del filtro.
         *
         * @param constraint Patrón de búsqueda.
         * @param results    Resultados del filtrado.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the visible list, which getItemCount, getItemAt and binding all read from.
            items = (List<PendingSale>) results.values;
            if (results.count == 0) {
                // Lista vacía: se notifica el cambio completo de datos.
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }

        }
    }

    /**
     * Constructor de la clase.
     * @param context Contexto de la aplicación.
     * @param items   Lista de labores planificadas.
     */
    public HistoricoPendientesAdapter(Context context, List<PendingSale> items) {
        // items and allItems share the constructor list reference.
        this.context = context;
        this.items = items;
        this.allItems = items;

        // Seguimos necesitando la base de datos para poder consultar otros parámetros
        // como puede ser el nombre del artículo, grupo, etc. al que hace referencia la labor.
        this.preferences = AppSettings.getInstance(context);
        // The database is opened and closed around each bind and each filter pass, not held open
        // by the adapter.
        this.database = DatabaseFacade.getInstance(context);
    }

    /**
     * Método para capturar el click
     * @param itemClickListener Interfaz de configuración del delegado
     */
    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The position refers to the current, possibly filtered, list.
     */
    public PendingSale getItemAt(int posicion) {
        return items.get(posicion);
    }

    @Override
    public void onBindViewHolder(@NonNull PendientesViewHolder holder, int position) {
        // Only IndexOutOfBoundsException is caught here. Any other exception from binding
        // propagates.
        try {
            PendingSale labor = items.get(position);
            if (labor != null) {
                // Accedemos a la base de datos para poder recuperar correctamente
                // algunos de los objetos asociados como artículo, familia o grupo.
                database.open();

                // Obtenemos las referencias que necesitamos desde la base de datos
                Article articulo = labor.loadType(database);

                // Controlamos caso de que no disponga de artículo
                if (articulo != null) {
                    // An empty description is replaced by the no-name text after the bold title.
                    // The description must not be null here.
                    if (articulo.getDescription().isEmpty()) {
                        // The two-argument Html.fromHtml exists from API 24 on. Older devices use
                        // the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Title and description are inserted into the markup as they are, so
                            // any tags or entities they contain are rendered as HTML.
                            holder.nameText.setText(Html.fromHtml(
                                    "<b>" + articulo.getTitle() + "</b> " + context.getString(R.string.info_sin_nombre),
                                    Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            holder.nameText.setText(Html.fromHtml(
                                    "<b>" + articulo.getTitle() + "</b> " + context.getString(R.string.info_sin_nombre)));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            holder.nameText.setText(Html.fromHtml(
                                    "<b>" + articulo.getTitle() + "</b> " + articulo.getDescription(),
                                    Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            holder.nameText.setText(Html.fromHtml(
                                    "<b>" + articulo.getTitle() + "</b> " + articulo.getDescription()));
                        }
                    }

                    holder.dateText.setText(DateUtils.formatShortDate(context, labor.getStartDate(), false));

                    // Score uses the company quantity decimals and average value uses the company
                    // price decimals. Both go into one quantity line.
                    String strRenta = NumberFormatter.formatFloatDecimal(
                            labor.getScore(),
                            preferences.getCompanyQuantityDecimals(), true);
                    String strPrecio = NumberFormatter.formatFloatDecimal(
                            labor.getAverageValue(),
                            preferences.getCompanyPriceDecimals(), true);
                    // The amount view is always hidden in this list, since quantity and price
                    // share the quantity line.
                    holder.amountText.setVisibility(View.GONE);
                    holder.quantityText.setText(String.format(context.getString(R.string.format_cantidad_importe), strRenta, strPrecio));

                    // Descuento
                    if (labor.getDeviation() != 0f) {
                        // Any non-zero deviation is shown with a fixed 2 decimals, whatever the
                        // company settings. Zero hides the view.
                        holder.discountText.setText(String.format(context.getString(R.string.tvArticuloDto),
                                NumberFormatter.formatFloatDecimal(labor.getDeviation(), 2, true)));
                        holder.discountText.setVisibility(View.VISIBLE);
                    } else {
                        holder.discountText.setVisibility(View.GONE);
                    }

                    // Mostramos la combinación del artículo si la hubiera
                    ArticleColor detalle = labor.loadDetail(database);

                    // A name of exactly three spaces counts as having no variant. The name must
                    // not be null.
                    if (detalle != null && !detalle.getName().equals("   ")) {
                        String combinacion = detalle.getName();
                        // A non-empty group weight is shown instead of the variant name, after a
                        // middle dot. For example name "Rojo" with empty weight gives "· Rojo".
                        String colorGrupo = database.findByKey2(detalle.getCode()).getDescription();
                        combinacion = "\u00B7 " + ((colorGrupo != null && !colorGrupo.isEmpty()) ? colorGrupo : combinacion);
                        holder.variantText.setText(combinacion);
                        holder.variantText.setVisibility(View.VISIBLE);
                    } else {
                        holder.variantText.setText("");
                        holder.variantText.setVisibility(View.GONE);
                    }
                    // Imagen del artículo.
                    // Primero miramos si la miniatura se asocia por artículo+combinación,
                    // si no dispone de ella, mostramos la del propio artículo
                    if (detalle != null && detalle.getPicturePath() != null) {
                        // Only the file name of the variant's picture path is appended to the
                        // thumbnail directory. For example "a/b/x.jpg" becomes directory +
                        // "x.jpg".
                        File imagen = new File(FileTools.getMinItemsDir(context.getApplicationContext()) +
                                new File(detalle.getPicturePath()).getName());
                        // If the variant names a thumbnail that is missing, the error image is
                        // shown and the article's own image is not tried.
                        if (imagen.exists()) {
                            String nombreImagen = FileTools.getMinItemsDir(context.getApplicationContext()) +
                                    (new File(detalle.getPicturePath())).getName();
                            Picasso
                                    .get()
                                    .load(new File(nombreImagen))
                                    .into(holder.articleImage);
                        } else {
                            Picasso
                                    .get()
                                    .load(R.drawable.img_photo_error)
                                    .into(holder.articleImage);
                        }
                    } else if (articulo.getImageFileName() != null) {
                        // The article's picture path is appended as a whole, not reduced to its
                        // file name.
                        File imagen = new File(FileTools.getMinItemsDir(context.getApplicationContext()) +
                                articulo.getImageFileName());
                        if (imagen.exists()) {
                            String nombreImagen = FileTools.getMinItemsDir(context.getApplicationContext()) +
                                    articulo.getImageFileName();
                            Picasso
                                    .get()
                                    .load(new File(nombreImagen))
                                    .into(holder.articleImage);
                        } else {
                            Picasso
                                    .get()
                                    .load(R.drawable.img_photo_error)
                                    .into(holder.articleImage);
                        }
                    } else {
                        /*
                         * Sin miniatura ni de la combinación ni del artículo.
                         */
                        Picasso
                                .get()
                                .load(R.drawable.img_photo_error)
                                .into(holder.articleImage);
                    }

                    // Avisamos si el artículo está desfasado.
                    if (articulo.isOutdated()) {
                        // INVISIBLE keeps the icon's space so rows line up whether or not the
                        // warning shows.
                        holder.outdatedImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.outdatedImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Without an article the image is reset and the texts are cleared.
                    holder.nameText.setText("");
                    holder.dateText.setText("");
                    holder.quantityText.setText("");
                    holder.variantText.setText("");
                    holder.variantText.setVisibility(View.GONE);
                    holder.discountText.setVisibility(View.GONE);
                    holder.outdatedImage.setVisibility(View.INVISIBLE);
                    Picasso.get()
                            .load(R.drawable.img_photo_error)
                            .into(holder.articleImage);
                }
                // Cerramos conexión con la base de datos.
                database.close();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            /* Volcado control Crashlytics */
            LogReporter.recordCrashlyticsException(e);
            /* Volcado control interno */
            LogReporter.writeLogEntry(context, "AdapHistoricoPendientes", "ERROR",
                    "Error en adaptador de HISTORICO PENDIENTES: " + e.getMessage());
        }
    }

    /**
     * Necesitamos sobreescribir el método para la obtención de referencias
     * de tipos ViewHolder pero en nuestro caso usar una clase personalizada
     *
     * @param viewGroup ViewGroup
     * @param i         Tipo de vista
     * @return Item personalizado ViewHolder para recycler view
     */
    @NonNull
    @Override
    public PendientesViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflamos la vista desde el fichero xml creado, layout
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_historico, viewGroup, false);
        // Instanciamos el ViewHolder personalizado enviando el layout inflado
        return new PendientesViewHolder(view);
    }

    /**
     * Actualiza la lista de valores almacenada.
     *
     * @param nItems Elementos a cargar como nuevo dato.
     */
    public void setItems(List<PendingSale> nItems) {
        // Both lists get the new reference. Nothing is notified, so the caller must refresh.
        this.items = nItems;
        this.allItems = nItems;
    }

    /**
     * Obtiene el filtro de búsqueda del adaptador, creándolo la primera vez.
     *
     * @return Filtro de datos configurado para el filtrado de resultados.
     */
    @NonNull
    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused afterwards.
        if (cachedFilter == null) {
            cachedFilter = new PendientesFilter();
        }

        return cachedFilter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clase interna del Adaptador
     */
    public class PendientesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /* Objetos que albergan la información que deseamos mostrar en el listado */
        final TextView nameText;
        final TextView amountText;
        final TextView quantityText;
        final ImageView articleImage;
        final ImageView outdatedImage;
        final TextView discountText;
        final TextView variantText;
        final TextView dateText;

        /**
         * Child views are looked up once per created holder and reused on every bind.
         */
        PendientesViewHolder(View twoLineListItem) {
            super(twoLineListItem);
            nameText = (TextView) twoLineListItem.findViewById(R.id.tvHistoricoNombreArticulo);
            amountText = (TextView) twoLineListItem.findViewById(R.id.tvHistoricoImporteArticulo);
            quantityText = (TextView) twoLineListItem.findViewById(R.id.tvHistoricoCantidad);
            discountText = (TextView) twoLineListItem.findViewById(R.id.tvHistoricoDto);
            variantText = (TextView) twoLineListItem.findViewById(R.id.tvHistoricoCombinacionArticulo);
            dateText = (TextView) twoLineListItem.findViewById(R.id.tvHistoricoFecha);
            // miniatura del artículo
            articleImage = (ImageView) twoLineListItem.findViewById(R.id.imgArticulo);
            // icono aviso descatalogación
            outdatedImage = (ImageView) twoLineListItem.findViewById(R.id.imgDesfasado);

            // The whole row is clickable, not just a single child view.
            twoLineListItem.setOnClickListener(this);
        }

        /**
         * Click para cada item del recycler view; se delega en el
         * listener configurado.
         *
         * @param vista Vista pulsada
         */
        @Override
        public void onClick(View vista) {
            // With no listener set, clicks are ignored.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(vista, getAdapterPosition());
            }
        }
    }
}
