package app.catalog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import app.catalog.task.ImageDownloadTask;
import app.database.DatabaseFacade;
import app.document.Document;
import app.document.model.Article;
import app.document.model.Brand;
import app.document.model.Offer;
import app.document.model.Family;
import app.document.model.SalesRep;
import app.document.model.StockInfo;
import app.document.model.SalePrice;
import app.document.model.Warehouse;
import app.http.NetworkUtils;
import app.listener.FragmentInteractionListener;
import app.model.ArticleAttribute;
import app.prefs.AppSettings;
import app.util.AppFlags;
import app.util.FileTools;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.docs.ui.DocumentAdapter;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

/**
 * Detail screen for a single article: price, current offer, stock, family and brand,
 * characteristics, links, image and favourite state. Every user action goes to the host as a
 * Bundle whose "CATALOGO_ACCION" key names the action. The host must implement
 * FragmentInteractionListener, or onAttach throws.
 */
public class ArticleDetailFragment extends Fragment implements View.OnClickListener {

    private ProgressBar imageProgress;
    private ExtendedFloatingActionButton insertDocButton;
    private ImageView articleImage;
    private TextView priceText;
    private TextView oldPriceText;
    private TextView offerLabel;

    private int tariffId;
    private int warehouseId;
    private int position;
    private boolean onlyStock = false;

    private Article article;
    private Handler imageHandler;
    private AppSettings settings;
    private DatabaseFacade dataRepository;
    private FragmentInteractionListener listener;

    /**
     * Expects settings and dataRepository from onCreate, and article already loaded. It is only
     * called from onViewCreated after the article null check, so the inner null branch is always
     * taken there. Each open() on the repository is paired with a close() before the block ends.
     */
    private void bindViews(View view) {
        TextView artDescLabel;
        TextView artCodeLabel;
        TextView artFamilyLabel;
        TextView artBrandLabel;
        TextView artWarehouseLabel;
        TextView artAvailableStock;
        TextView artReservedStock;
        TextView artPendingStock;

        articleImage = view.findViewById(R.id.imgArtMiniatura);
        imageProgress = view.findViewById(R.id.pbArtCargando);
        artDescLabel = view.findViewById(R.id.tvArtDescripcion);
        artCodeLabel = view.findViewById(R.id.tvArtCodigo);
        artFamilyLabel	= view.findViewById(R.id.tvArtFamilia);
        artBrandLabel = view.findViewById(R.id.tvArtMarca);
        priceText = view.findViewById(R.id.tvArtImporte);
        // This view gets the same price text as priceText from bindPrice, with a strike-through.
        // Only bindOffer makes it visible, when an offer has its own price.
        oldPriceText = view.findViewById(R.id.tvArtImporteAnterior);

        /* Tachado en campo de importe anterior */
        oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        offerLabel = view.findViewById(R.id.tvArtOferta);
        artWarehouseLabel = view.findViewById(R.id.tvArtInfoStockAlmacen);
        artAvailableStock = view.findViewById(R.id.tvArtStockDisponible);
        artReservedStock = view.findViewById(R.id.tvArtStockReservado);
        artPendingStock = view.findViewById(R.id.tvArtStockPendiente);
        insertDocButton = view.findViewById(R.id.fbArtInsertarDocumento);

        /* Obtenemos los datos a mostrar acerca del artículo */
        if(article != null) {
            /* Descripción del artículo */
            artDescLabel.setText(article.getDescription());

            /* Se muestra el código del artículo */
            artCodeLabel.setText(article.getCode());

            /* Precio del artículo */
            bindPrice();

            /* Si está configurado, se muestra la familia del artículo junto con sus grupos */
            dataRepository.open();

            if(settings.isShowFamily()) {
                Family family = dataRepository.getFamily(article.getFamily());
                String cadFamily = family != null ? family.getName() : null;

                if(cadFamily == null) {
                    view.findViewById(R.id.tvArtFamiliaSeparador).setVisibility(View.GONE);
                    artFamilyLabel.setVisibility(View.GONE);
                } else {
                    // Non-null group aliases are appended to the family name in list order. For
                    // example, family "Shoes" with aliases "A" and "B" gives "Shoes | A | B". Null
                    // groups and null aliases are skipped.
                    List<Family> group = dataRepository.getFamilyGroups(article.getId());

                    if(group.size() > 0) {
                        for (int i = 0; i < group.size(); i++) {
                            if (group.get(i) != null && group.get(i).getAlias() != null) {
                                cadFamily = cadFamily + " | " + group.get(i).getAlias();
                            }
                        }
                    }

                    artFamilyLabel.setText(cadFamily);
                }
            } else {
                artFamilyLabel.setVisibility(View.GONE);
                view.findViewById(R.id.tvArtFamiliaSeparador).setVisibility(View.GONE);
            }

            if(settings.isShowBrand()) {
                Brand brand = dataRepository.getBrand(article.getBrand());
                String cadMarca = brand != null ? brand.getAlias() : null;

                if(cadMarca == null) {
                    view.findViewById(R.id.tvArtFamiliaSeparador).setVisibility(View.GONE);
                    artBrandLabel.setVisibility(View.GONE);
                } else {
                    artBrandLabel.setText(cadMarca);
                }
            } else {
                artBrandLabel.setVisibility(View.GONE);
                view.findViewById(R.id.tvArtFamiliaSeparador).setVisibility(View.GONE);
            }

            /* Para ver los detalles de las existencias de un artículo, se filtra por almacén */
            StockInfo stockInfo;

            // Articles with colour or size options get the combination selector and a stock lookup
            // by article and warehouse. Articles without options use the group lookup with a blank
            // three-space attribute key.
            if(this.article.hasColors() || this.article.hasSizes()) {
                /* En el caso de que el artículo tenga combinaciones de colores/tallas,
                * se activa el botón y el evento para seleccionar una combinación */
                View view2 = view.findViewById(R.id.lytArtSelCombinacion);
                TextView cadDesc = view.findViewById(R.id.tvArtSelCombinacion);

                if(this.article.hasColors() && this.article.hasSizes()) {
                    cadDesc.setText(settings.getCompanyColorDesc() + ", " + settings.getCompanySizeDesc() + "…");
                } else if(this.article.hasColors()) {
                    cadDesc.setText(settings.getCompanyColorDesc() + "…");
                } else {
                    cadDesc.setText(settings.getCompanySizeDesc() + "…");
                }

                view2.setVisibility(View.VISIBLE);
                view2.setOnClickListener(this);

                /* Existencias del artículo en el almacén de trabajo */
                stockInfo = dataRepository.getStockTotal(this.article.getArticleId(),
                        settings.getDefaultStockValue().equals("total") ? 0 : warehouseId);
            } else {
                final String almacen;

                if(settings.getDefaultStockValue().equals("total")) {
                    // With the "total" stock setting, the warehouse becomes 0 before the group
                    // lookup, so that lookup covers every warehouse.
                    warehouseId = 0;
                    almacen = getString(R.string.value_existencias_almacen_todos);
                } else {
                    Warehouse warehouse = dataRepository.getInfo(warehouseId);

                    if (warehouse != null) {
                        almacen = warehouse.getName();
                    } else {
                        almacen = "";
                    }
                }

                artWarehouseLabel.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_existencias),
                        almacen)));

                /* Artículo sin combinaciones: la cadena de búsqueda del atributo es sustituida
                * por 3 espacios. */
                stockInfo = dataRepository.findGroup(this.article.getArticleId(),
                       "   ", 0, warehouseId);
            }

            final String nombreAlmacen;

            if(settings.getDefaultStockValue().equals("total")) {
                // warehouseId is overwritten with 0 here. That value is what onSaveInstanceState
                // stores and what a restored instance uses.
                warehouseId = 0;
                nombreAlmacen = getString(R.string.value_existencias_almacen_todos);
            } else {
                Warehouse warehouse = dataRepository.getInfo(warehouseId);

                if (warehouse != null) {
                    nombreAlmacen = warehouse.getName();
                } else {
                    nombreAlmacen = "";
                }
            }

            // The resource string takes the warehouse name as its format argument and is parsed as
            // HTML, so the label may carry markup. An unknown warehouse id gives an empty name.
            artWarehouseLabel.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_existencias),
                    nombreAlmacen)));

            // A null stock record hides the whole stock table. A zero or negative available
            // quantity, such as 0 or -2, is shown in the alert colour. All three quantities use
            // the company quantity decimals.
            if(stockInfo != null) {
                if(stockInfo.getAvailable() <= 0) {
                    artAvailableStock.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAlertText));
                }

                BigDecimal bdDisponi = NumberFormatter.floatToBigDecimal(stockInfo.getAvailable());
                BigDecimal bdReserva = NumberFormatter.floatToBigDecimal(stockInfo.getReserved());
                BigDecimal bdPendien = NumberFormatter.floatToBigDecimal(stockInfo.getPending());

                artAvailableStock.setText(NumberFormatter.formatDecimal(bdDisponi, settings.getCompanyQuantityDecimals(), true));
                artReservedStock.setText(NumberFormatter.formatDecimal(bdReserva, settings.getCompanyQuantityDecimals(), true));
                artPendingStock.setText(NumberFormatter.formatDecimal(bdPendien, settings.getCompanyQuantityDecimals(), true));
            } else {
                view.findViewById(R.id.tblArtInfoStock).setVisibility(View.GONE);
            }

            // This container is only ever made visible here, never hidden. When there are no
            // characteristics and no links it keeps its layout visibility.
            View view9 = view.findViewById(R.id.lytDetalles);

            /* Si hay características, se muestra la información de este campo */
            if(article.getCharacteristics() != null && !article.getCharacteristics().isEmpty()) {
                view9.setVisibility(View.VISIBLE);
                view.findViewById(R.id.lytArtCaracteristicas).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.tvArtCaracteristicas)).setText(article.getCharacteristics());
            } else {
                view.findViewById(R.id.lytArtCaracteristicas).setVisibility(View.GONE);
            }

            /* Información disponible sobre el artículo (vínculos) */
            String informacion = "";
            // Each attribute with a non-empty link adds "<b>label: </b>link", using the
            // description as the label, or the name if the description is empty. For example:
            // "<b>Manual: </b>doc1<br><b>Sheet: </b>doc2". The separator depends on the index, not
            // on what was added, so skipping the last entry leaves a trailing "<br>".
            List<ArticleAttribute> files = dataRepository.getArticleMeta(article.getId());

            if(files.size() > 0) {
                view9.setVisibility(View.VISIBLE);

                for(int i = 0; i < files.size(); i++) {
                    final ArticleAttribute fileInfo = files.get(i);

                    if(fileInfo.getLink() != null && !fileInfo.getLink().isEmpty()) {
                        informacion += "<b>";

                        /* Si el vínculo tiene asociada una descripción, se muestra ésta antes que la etiqueta */
                        if(fileInfo.getDescription() != null && !fileInfo.getDescription().isEmpty()) {
                            informacion += fileInfo.getDescription();
                        } else {
                            informacion += fileInfo.getName();
                        }

                        informacion += ": ";

                        informacion += "</b>";
                        informacion += fileInfo.getLink();

                        if(i < files.size() - 1) {
                            informacion += "<br>";
                        }
                    }
                }

                if(!informacion.isEmpty()) {
                    view.findViewById(R.id.lytArtInformacion).setVisibility(View.VISIBLE);
                    TextView artInformationLabel = view.findViewById(R.id.tvArtInformacion);
                    /* Interpretación HTML en el campo información */
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        artInformationLabel.setText(Html.fromHtml(informacion, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        artInformationLabel.setText(Html.fromHtml(informacion));
                    }
                } else {
                    view.findViewById(R.id.lytArtInformacion).setVisibility(View.GONE);
                }
            }

            /* Si el usuario tiene acceso a documentos, activamos el botón para posibilitar
               la inserción de un documento */
            if(settings.isPermAccessDocuments()) {
                // A filter that settings turn off is passed as null. insertDocument repeats this
                // same query at click time, so its result can differ from the one that enabled the
                // button.
                String cadMarcas = null;
                String cadTemporadas = null;

                /* Antes de activar el botón, comprobamos que existen documentos disponibles a los
                   que podríamos enviar el artículo, aplicando los filtros de marca y temporada */
                if (settings.isFilterBrand()) {
                    cadMarcas = article.getBrandCode();
                }

                if (!settings.getFilterSeason().equals("no_solicitar")) {
                    cadTemporadas = article.getSeasonCode();
                }

                List<Document> documents = dataRepository.queryUnprocessedDocuments(cadMarcas,
                        cadTemporadas);

                // The button only gets its click handler when at least one document matches.
                // Otherwise it stays as the layout defines it.
                if (documents.size() > 0) {
                    insertDocButton.show();
                    insertDocButton.setEnabled(true);
                    insertDocButton.setOnClickListener(this);
                }
            }

            /* Si existen ofertas sobre el artículo se informará de que hay oferta */
            bindOffer(view);

            dataRepository.close();
        }

        articleImage.setOnClickListener(this);

        // The Handler is built on the thread running bindViews, so this callback runs there. It
        // runs after every download attempt and undoes the progress state set before the download
        // started. Returning false lets Handler.handleMessage run as well.
        Handler.Callback imageLoadedCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                /* Haya tenido o no éxito la carga de imagen, se oculta la barra de
                * progreso y se habilita el imageView para readmitir clicks */
                imageProgress.setVisibility(View.GONE);
                articleImage.setEnabled(true);

                /* El resultado de la carga de imagen ha sido exitoso únicamente si la ruta de
                 * la imagen recibida en el Bundle no es null*/
                String fileImagePath = msg.getData().getString("ruta", null);

                if (fileImagePath != null) {
                    /* Si la imagen se pudo descargar correctamente, entonces se muestra ésta */
                    articleImage.getLayoutParams().height = articleImage.getHeight();
                    Picasso.get().load(new File(fileImagePath)).into(articleImage);
                }

                return false;
            }
        };

        imageHandler = new Handler(imageLoadedCallback);

        /* Carga de la imagen guardada localmente si la hubiere */
        articleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                articleImage.getViewTreeObserver().removeOnPreDrawListener(this);

                /* En caso de tener imagen se asignará a un elemento de tipo File la ruta del
                * posible archivo imagen guardado localmente */
                if(article.getImageFileName() != null) {
                    File imageFile = new File(FileTools.getItemsPicturesDir(getContext()) + article.getImageFileName());
                    File imageMinFile = new File(FileTools.getMinItemsDir(getContext())
                            + article.getImageFileName());

                    /* Si existe la imagen, se muestra en el ImageView */
                    if(imageFile.exists()) {
                        Picasso.get()
                                .load(imageFile)
                                .placeholder(R.drawable.img_photo_loading)
                                .into(articleImage);
                    /* La imagen en alta no existe, por lo que se intentará acceder a la miniatura. */
                    } else if(imageMinFile.exists()) {
                        Picasso.get()
                                .load(imageMinFile)
                                .placeholder(R.drawable.img_photo_loading)
                                .into(articleImage);
                        /* Si la aplicación está configurada para la sincronía de imágenes bajo demanda,
                        * y hay conectividad, se iniciará una descarga de imagen mediante el uso de un hilo. */
                        if(settings.isSyncImages() && NetworkUtils.isOnline(getContext()) && !AppFlags.syncPending) {
                            imageProgress.setVisibility(View.VISIBLE);
                            /* Mientras el hilo se ejecuta se deshabilita la captura de click sobre
                            * la imagen */
                            articleImage.setEnabled(false);

                            new ImageDownloadTask(imageHandler, getContext(), article.getQlink(),
                                    null, false).execute();
                        }
                    } else {
                        Picasso.get()
                                .load(R.drawable.img_photo_error)
                                .placeholder(R.drawable.img_photo_loading)
                                .into(articleImage);
                    }
                } else {
                    /* El artículo no tiene asociada ninguna imagen */
                    Picasso.get()
                            .load(R.drawable.img_photo_error)
                            .placeholder(R.drawable.img_photo_loading)
                            .into(articleImage);
                }
            return true;
            }
        });

        /* Mostrar u ocultar el botón flotante de inserción de documento en función
         * del desplazamiento del usuario por el scrollview */
        NestedScrollView nestedScrollView = getView().findViewById(R.id.lytArtParent);

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // scrollY is the new vertical offset. Any offset below the top takes the first
                // branch, and scrollY 0 takes the else branch.
                if (scrollY > 0 || (scrollY < 0 && insertDocButton.isExtended())) {
                    insertDocButton.shrink();
                } else {
                    if (!insertDocButton.isExtended()) {
                        insertDocButton.extend();
                    }
                }
            }
        });

        /* Clic sobre botón añadir a favoritos */
        MaterialButton addFavoriteButton = view.findViewById(R.id.btnArtFavorito);
        // The icon and message follow the new value from toggleFavorite. The adapter position goes
        // to the host as "posAdapt".
        addFavoriteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /* Actualización de estado en la base de datos */
                dataRepository.open();
                boolean isFavorite = dataRepository.toggleFavorite(article.getArticleId());
                dataRepository.close();

                /* Se cambia el ícono de la marca según el nuevo estado y se despliega
                 * un mensaje de confirmación */
                if (isFavorite) {
                    addFavoriteButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_info_star));

                    Snackbar.make(getView().findViewById(R.id.coordinatorLayout), getString(R.string.info_articulo_favorito_marcar),
                            Snackbar.LENGTH_SHORT).show();
                } else {
                    addFavoriteButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_info_star_border));

                    Snackbar.make(getView().findViewById(R.id.coordinatorLayout), getString(R.string.info_articulo_favorito_desmarcar),
                            Snackbar.LENGTH_SHORT).show();
                }

                /* Se notifica el cambio de favorito a la actividad */
                Bundle bundle = new Bundle();
                bundle.putString("CATALOGO_ACCION", "accion_item_favorito");
                bundle.putInt("posAdapt", position);
                notifyListener(bundle);
            }
        });

        /* Actualizar el ícono con la información de la base de datos */
        dataRepository.open();

        // The initial icon comes from exists(), not from isFavorite as in the click handler.
        boolean isFavorite = dataRepository.exists(article.getArticleId());

        if (isFavorite) {
            addFavoriteButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_info_star));
        } else {
            addFavoriteButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_info_star_border));
        }

        dataRepository.close();
    }

    /********************************************************************
     * Inserción del artículo en curso en un documento. Se buscan los documentos
     * disponibles filtrando por la marca y la temporada del artículo.
     * En el caso de que sólo hubiera un documento, se procederá inmediatamente
     * a insertar en este documento; de lo contrario, aparece un dialog para su selección.
     ********************************************************************/
    private void insertDocument() {
        // The brand and season filters are built exactly as in bindViews. The dialog gets the same
        // values, so its list uses the same filters.
        dataRepository.open();

        /* Marca y temporada del artículo en curso para filtrar los documentos */
        String cadMarcas = null;
        String cadTemporadas = null;

        if (settings.isFilterBrand()) {
            cadMarcas = article.getBrandCode();
        }

        if (!settings.getFilterSeason().equals("no_solicitar")) {
            cadTemporadas = article.getSeasonCode();
        }

        List<Document> documents = dataRepository.queryUnprocessedDocuments(cadMarcas,
                cadTemporadas);

        dataRepository.close();

        /* Si hay un único documento se notifica para proceder a la inserción de una línea
        * nueva con el artículo en curso */
        if(documents.size() == 1) {
            Document document = documents.get(0);

            /* Información a la actividad principal de que debe poner en marcha el proceso de
             * inserción de línea en un documento.*/
            Bundle bundle = new Bundle();
            bundle.putString("CATALOGO_ACCION", "accion_insertar_doc");
            /* Identificación del documento */
            bundle.putInt("DOC_EJERCICIO", document.getYear());
            bundle.putInt("DOC_NUMERO", document.getNumber());
            bundle.putInt("DOC_CANAL", document.getSeries());
            bundle.putChar("DOC_TIPO", document.getType());
            /* El artículo de trabajo */
            bundle.putInt("catalogo_articulo", article.getArticleId());
            notifyListener(bundle);
        }
        /* Lanzamiento de la ventana para la selección del documento */
        else {
            DocumentSelectionDialog dialog = DocumentSelectionDialog.newInstance(cadMarcas, cadTemporadas);
            dialog.setListener(documentSelectedListener());
            dialog.show(getChildFragmentManager(), "dialog_documento_selection");
        }
    }

    private DocumentSelectionDialog.OnDocumentSelectedListener documentSelectedListener() {
        return new DocumentSelectionDialog.OnDocumentSelectedListener() {
            @Override
            public void onDocumentSelected(DocumentAdapter.Document document) {
                /* Información a la actividad principal de que debe poner en marcha el proceso de
                * inserción de línea en un documento.*/
                Bundle bundle = new Bundle();
                bundle.putString("CATALOGO_ACCION", "accion_insertar_doc");
                /* Identificación del documento */
                bundle.putInt("DOC_EJERCICIO", document.getYear());
                bundle.putInt("DOC_NUMERO", document.getNumber());
                bundle.putInt("DOC_CANAL", document.getSeries());
                bundle.putChar("DOC_TIPO", document.getType());
                /* El artículo de trabajo */
                bundle.putInt("catalogo_articulo", article.getArticleId());
                notifyListener(bundle);
            }
        };
    }

    /**
     * listener is null after onDetach, and any event sent then is dropped.
     */
    private void notifyListener(Bundle bundle) {
        if(listener != null) {
            listener.onFragmentInteraction(bundle);
        }
    }

    /* Muestra la oferta vigente del artículo, si la hay */
    private void bindOffer(View view) {
        dataRepository.open();

        /* Se busca la oferta vigente a día de hoy para una unidad del artículo */
        Offer evaluation = dataRepository.getArticleOffer(String.valueOf(article.getArticleId()),
                Calendar.getInstance(), 0, 0, 1F);

        if(evaluation != null) {
            String labelDesc2;

            /* Si la oferta tiene descripción se muestra ésta; si no, se compone la información
            * a mostrar dependiendo del tipo de oferta */
            if(evaluation.getTitle() != null && !evaluation.getTitle().isEmpty()) {
                labelDesc2 = evaluation.getTitle();
            } else {
                // When the offer has no title, the label is the generic prefix plus a name chosen
                // by kind: 'F', 'M', 'A' or 'P'. Any other kind leaves only the prefix and a
                // trailing space.
                labelDesc2 = getString(R.string.label_oferta) + " ";

                try {
                    switch (evaluation.getKind()) {
                        case 'F':
                            labelDesc2 += dataRepository.getFamily(this.article.getFamily()).getName();
                            break;
                        case 'M':
                            labelDesc2 += dataRepository.getBrand(this.article.getBrand()).getName();
                            break;
                        case 'A':
                            labelDesc2 += this.article.getDescription();
                            break;
                        case 'P':
                            labelDesc2 += getString(R.string.label_proveedor);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            offerLabel.setText(labelDesc2);
            offerLabel.setVisibility(View.VISIBLE);
            view.findViewById(R.id.ivArtOferta).setVisibility(View.VISIBLE);

            /* Si la oferta tiene precio, se muestra el precio anterior tachado y
             * el precio de la oferta */
            if(evaluation.getMinScore() > 0) {
                oldPriceText.setVisibility(View.VISIBLE);
                String formatPrecio = String.format(getString(R.string.format_importe_euros),
                        NumberFormatter.formatFloatDecimal(evaluation.getMinScore(),
                                settings.getCompanyPriceDecimals(), true));
                priceText.setText(formatPrecio);
            }
        }

        dataRepository.close();
    }

    /**
     * Writes the same text to both price views. bindOffer has to run after this, or the offer
     * price would be overwritten by the tariff price.
     */
    private void bindPrice() {
        SalePrice scale;
        SalePrice maxScale;
        float priceFrom;
        float priceUntil;

        /* Se obtienen los importes mínimo y máximo del artículo en la tarifa de trabajo */
        try {
            dataRepository.open();
            scale = dataRepository.getFirst(article.getArticleId(), tariffId);
            maxScale = dataRepository.getValue(article.getArticleId(), tariffId);
            dataRepository.close();

            // A missing threshold counts as price 0. Any exception sets both prices to 0, so the
            // screen shows a single zero price.
            priceFrom = (scale != null) ? scale.getPrice() : 0;
            priceUntil = (maxScale != null) ? maxScale.getPrice() : 0;
        } catch(Exception e) {
            priceFrom = 0;
            priceUntil = 0;
            e.printStackTrace();
        }


        /* Si ambos importes coinciden se muestra un único precio; si no, el intervalo */
        if(priceFrom == priceUntil) {
            BigDecimal bdPrecio = NumberFormatter.floatToBigDecimal(priceUntil);
            String textoPrecio = String.format(getString(R.string.format_importe_euros),
                    NumberFormatter.formatDecimal(bdPrecio, settings.getCompanyPriceDecimals(), true));
            priceText.setText(textoPrecio);
            oldPriceText.setText(textoPrecio);
        } else {
            BigDecimal bdPrecio1 = NumberFormatter.floatToBigDecimal(priceFrom);
            BigDecimal bdPrecio2 = NumberFormatter.floatToBigDecimal(priceUntil);
            String textoPrecio = String.format(getString(R.string.format_importe_euros_intervalo),
                    NumberFormatter.formatDecimal(bdPrecio1, settings.getCompanyPriceDecimals(), true),
                    NumberFormatter.formatDecimal(bdPrecio2, settings.getCompanyPriceDecimals(), true));
            priceText.setText(textoPrecio);
            oldPriceText.setText(textoPrecio);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Failing fast here guarantees notifyListener has a target while the fragment is attached.
        if(context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both singletons are needed before onViewCreated, which reads default values from
        // settings.
        dataRepository = DatabaseFacade.getInstance(getContext());
        settings = AppSettings.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (inflater.inflate(R.layout.fragment_catalogo_articulo, container, false));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys mirror the ones read back in onViewCreated. article is null if it was not found.
        outState.putInt("save_articulo_autonum", article != null ? article.getArticleId() : 0);
        outState.putInt("save_articulo_tarifa", tariffId);
        outState.putBoolean("save_articulo_stock", onlyStock);
        outState.putInt("save_articulo_position", position);
        outState.putInt("save_articulo_almacen", warehouseId);
    }

    /* Interacción con el usuario */
    @Override
    public void onClick(View view) {
        // Only the three views registered with this listener in bindViews reach here.
        if(view.getId() == R.id.lytArtSelCombinacion) {
            /* Se avisa a la actividad principal de que pase a la selección de combinaciones
            * (color, talla o color y talla) del artículo en curso. */
            Bundle bundle = new Bundle();
            bundle.putString("CATALOGO_ACCION", "accion_ver_articulo_detalles");
            bundle.putInt("catalogo_articulo", article.getArticleId());
            bundle.putBoolean("filtro_solo_stock", onlyStock);
            notifyListener(bundle);
        } else if(view.getId() == R.id.imgArtMiniatura) {
            /* Se visualiza la imagen solamente en el caso de que exista localmente */
            String existingFileImagePath = article.getImageFileName() != null ? FileTools.getItemsPicturesDir(getContext()) + article.getImageFileName() : null;

            // The viewer only opens for an image file that exists locally and while no sync is
            // pending. Otherwise the click does nothing.
            if(!AppFlags.syncPending && article != null && existingFileImagePath != null) {
                File imageFile = new File(existingFileImagePath);

                if (imageFile.exists()) {
                    /* Se pasa la ruta de la foto local a la actividad padre para lanzar el visor */
                    Bundle bundle = new Bundle();
                    bundle.putString("CATALOGO_ACCION", "accion_ver_articulo_imagen");
                    bundle.putString("ruta_foto", existingFileImagePath);
                    bundle.putBoolean("cargar_foto", false);
                    notifyListener(bundle);
                }
            }
        } else if(view.getId() == R.id.fbArtInsertarDocumento) {
            insertDocument();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle;
        int autonum = 0;

        /* Se recuperan los datos del estado guardado o de los argumentos del fragment */
        if(savedInstanceState != null) {
            autonum = savedInstanceState.getInt("save_articulo_autonum", 0);
            tariffId = savedInstanceState.getInt("save_articulo_tarifa", 0);
            onlyStock = savedInstanceState.getBoolean("save_articulo_stock", false);
            position = savedInstanceState.getInt("save_articulo_position", 0);
            warehouseId = savedInstanceState.getInt("save_articulo_almacen", settings.getDefaultWarehouse());
        } else {
            bundle = getArguments();

            if(bundle != null) {
                autonum = bundle.getInt("catalogo_articulo", 0);
                tariffId = bundle.getInt("catalogo_tarifa", 0);
                onlyStock = bundle.getBoolean("filtro_solo_stock", onlyStock);
                position = bundle.getInt("posAdapt", 0);
                warehouseId = bundle.getInt("filtro_almacen", settings.getDefaultWarehouse());
            }
        }

        dataRepository.open();
        article = dataRepository.findCategory(autonum);
        dataRepository.close();

        /* Si no hay tarifa, se usa la asignada al representante */
        if(tariffId == 0) {
            dataRepository.open();
            SalesRep rep = dataRepository.getDetailById(settings.getRepresentative1());
            dataRepository.close();

            if(rep != null) {
                tariffId = rep.getTariffId();
            } else {
                /* Tarifa general para usar como cálculo */
                tariffId = 1;
            }
        }

        // Without an article nothing is bound, so the views keep their layout defaults and have no
        // click handlers.
        if(article == null)
        {
            return;
        }

        bindViews(view);

        DocumentSelectionDialog dialog = (DocumentSelectionDialog) getChildFragmentManager()
                .findFragmentByTag("dialog_documento_selection");
        if(dialog != null) {
            dialog.setListener(documentSelectedListener());
        }
    }

    /**
     * Lets the user pick one of the open documents (ESTADO 0) that accept the article's brand and
     * season, the same set ArticleDetailFragment counts before it shows this dialog.
     */
    public static class DocumentSelectionDialog extends DialogFragment {

        public interface OnDocumentSelectedListener {
            void onDocumentSelected(DocumentAdapter.Document document);
        }

        private OnDocumentSelectedListener listener;

        public static DocumentSelectionDialog newInstance(String brand, String season) {
            DocumentSelectionDialog dialog = new DocumentSelectionDialog();
            Bundle args = new Bundle();
            args.putString("marca", brand);
            args.putString("temporada", season);
            dialog.setArguments(args);
            return dialog;
        }

        public void setListener(OnDocumentSelectedListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DatabaseFacade database = DatabaseFacade.getInstance(requireContext());
            database.open();
            final List<DocumentAdapter.Document> documents = database.queryDocuments("fecha", "DESC", '*', null, null, '*',
                    null, null, 0, 0, requireArguments().getString("marca"), requireArguments().getString("temporada"), false);
            database.close();

            DocumentAdapter adapter = new DocumentAdapter(requireContext(), documents, true);
            adapter.setOnItemClickListener((view, position) -> {
                if (listener != null && position >= 0) {
                    listener.onDocumentSelected(documents.get(position));
                }
                dismiss();
            });
            RecyclerView list = new RecyclerView(requireContext());
            list.setLayoutManager(new LinearLayoutManager(requireContext()));
            list.setAdapter(adapter);

            return new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.title_seleccionar_documento)
                    .setView(list)
                    .setNegativeButton(R.string.boton_cancelar, null)
                    .create();
        }
    }
}
