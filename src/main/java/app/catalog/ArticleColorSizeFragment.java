/*
 * Shows one catalog article with its name, family and brand line, photo, color and size grids,
 * price, active offer and stock. onViewCreated picks the warehouse and calls bindViews, which
 * wires the views, loads the article named by the "catalogo_articulo" argument and calls
 * loadColorAndSizeGrids. That method preselects the first color and size, then leaves the photo,
 * labels, price, offer and stock to a one-shot pre-draw listener. Taps on a color or size and the
 * in-stock switch change the shared fields selectedColor, selectedSize and onlyInStock, then
 * refresh price, updateOffer and updateStock from them. Database work is wrapped in open and close
 * calls on the shared DatabaseFacade.
 */
package app.catalog;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import app.util.AppFlags;
import app.util.FileTools;
import app.util.NumberFormatter;

import app.database.DatabaseFacade;
import app.prefs.AppSettings;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActVisorImagen;
import es.brasalor.mobile.ui.widget.ExpandableHeightGridView;

import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.Brand;
import app.document.model.Offer;
import app.document.model.Family;
import app.document.model.SizeVariant;
import app.document.model.StockInfo;
import app.document.model.SalePrice;
import app.document.model.Warehouse;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

/**
 * Pantalla que muestra los detalles de un artículo.
 */
public class ArticleColorSizeFragment extends Fragment {

    // Preferencias de usuario y acceso a la base de datos
    private AppSettings mAppPreferences;
    /**
     * Shared singleton fetched in onCreate; the methods here open it before their queries and
     * close it when they are done.
     */
    private DatabaseFacade database;

    // Datos del artículo seleccionado
    private Article article;

    // Información del artículo seleccionado
    private int warehouseId;
    /**
     * Mirrors the in-stock switch and is passed, with warehouseId, to the color and size list
     * queries.
     */
    private boolean onlyInStock;
    /**
     * Current color, null until a color list loads and again after the switch resets it; price,
     * size and stock queries receive a null color as the three-space code "   ".
     */
    private ArticleColor selectedColor;
    /**
     * Current size; price and stock queries receive a null size as size id 0.
     */
    private SizeVariant selectedSize;
    /**
     * Full path of the photo for the current color or the article; only its file name is reused,
     * to find the reduced copy in the thumbnails directory.
     */
    private String photoPath;

    // Adaptadores para la selección de color y talla
    private ColorAdapter colorAdapter;
    /**
     * Rebuilt on each grid load and set to null by the in-stock switch; the click listeners read
     * the tapped item back from them by position.
     */
    private SizeAdapter sizeAdapter;

    // Vistas
    private ImageView photoView;
    /**
     * originalPriceView is struck through in bindViews and is made visible only by updateOffer,
     * when an offer price replaces the text in priceView.
     */
    private TextView priceView, offerNameView, originalPriceView;

    private TextView colorLabel, sizeLabel;
    /**
     * Filled by updateStock and set back to the no-value text when the in-stock switch changes.
     */
    private TextView stockInfoLabel, stockLineLabel, reservedLabel, pendingLabel;
    private ImageView offerIcon;
    /**
     * The stock line's layout text colors, saved in bindViews so updateStock can restore them
     * after it has painted a zero or negative stock in the alert color.
     */
    private ColorStateList stockLineDefaultColors;

    private ExpandableHeightGridView colorGrid, sizeGrid;

    /**
     * Both singletons are fetched before super.onCreate, so they are ready when onViewCreated and
     * bindViews use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Leemos las preferencias
        mAppPreferences = AppSettings.getInstance(getContext());

        // Obtenemos acceso a la base de datos
        database = DatabaseFacade.getInstance(getContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Preparamos la vista y la devolvemos
        return inflater.inflate(R.layout.fragment_catalogo_articulo_detalles, container,
                false);
    }

    /**
     * The warehouse falls back to the user's default when the argument bundle or the
     * "filtro_almacen" key is missing; bindViews then reads the same bundle for the article id and
     * the stock filter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Leemos los argumentos
        if (getArguments() != null) {
            warehouseId = getArguments().getInt("filtro_almacen",
                    mAppPreferences.getDefaultWarehouse());
        } else
            warehouseId = mAppPreferences.getDefaultWarehouse();

        // Obtenemos las vistas visuales
        bindViews(view);
    }

    /**
     * Carga los datos de los colores y las tallas disponibles para el artículo dado.
     */
    private void loadColorAndSizeGrids() {
        // Colores
        database.open();
        // Colors are listed with the stock filter and warehouseId; when the article has no colors,
        // the color block's visibility and selectedColor are left as they were.
        if (article.hasColors()) {
            // Colores (ajustando stock)
            List<ArticleColor> listaColores = database.listMatches(article.getId(), onlyInStock,
                    warehouseId, false);

            // Seleccionamos el primero por defecto
            if (listaColores.size() > 0) {
                // The first color is preselected and the adapter is given position 0 so the
                // highlight matches it; the size list below is then queried for this color.
                selectedColor = listaColores.get(0);
                colorAdapter = new ColorAdapter(getContext(), listaColores, 0, true);
                colorGrid.setAdapter(colorAdapter);
                colorGrid.setExpanded(true);
                colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // A color tap swaps the photo, reprices, and refreshes stock and offer for the
                    // new color paired with the size already chosen; the size grid is not rebuilt,
                    // so it keeps the sizes loaded for the first color.
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Color seleccionado
                        selectedColor = colorAdapter.getItem(i);

                        // Cargamos la foto
                        photoPath = selectedColor != null ? selectedColor.getPhotoPath() : null;
                        // With no photo path the error drawable is shown; otherwise the thumbnail
                        // is found by file name, e.g. a photo path ending in 123.jpg loads 123.jpg
                        // from the thumbnails directory.
                        if (photoPath == null) {
                            Picasso.get()
                                    .load(R.drawable.img_photo_error)
                                    .into(photoView);
                        } else {
                            // Preparamos la foto
                            String photoMinName = FileTools.getMinItemsDir(getContext()) +
                                    (new File(photoPath)).getName();

                            // Cargamos la foto por medio de Picasso
                            Picasso.get().load(new File(photoMinName))
                                    .into(photoView);
                        }

                        // Refrescamos el precio al seleccionar un color
                        database.open();
                        // Starts at zero so a color without a tariff row shows a formatted 0
                        // rather than the previous color's price.
                        BigDecimal articlePrice = BigDecimal.ZERO;
                        // Tariff lookup by article, color code and size id, with 0 when no size is
                        // chosen; the last argument is 1 in every getRecord call in this class.
                        SalePrice articleTariff = database.getRecord(selectedColor.getArticleId(),
                                selectedColor.getCode(),
                                selectedSize != null ? selectedSize.getSizeId() : 0,
                                1);
                        if (articleTariff != null)
                            articlePrice =
                                    NumberFormatter.floatToBigDecimal(articleTariff.getPrice());

                        // Actualizamos etiqueta del color seleccionado
                        String selectedColorCode = selectedColor.getCode();
                        // The description returned by findByKey2 for the color code is appended to
                        // the label, or an empty string when it is null or empty.
                        String selectedColorWeight = database.findByKey2(selectedColor.getCode()).getDescription();
                        colorLabel.setText(Html.fromHtml(String.format(
                                getString(R.string.format_color_seleccionado),
                                mAppPreferences.getCompanyColorDesc(), selectedColorCode,
                                (selectedColorWeight == null || selectedColorWeight.isEmpty()) ?
                                        "" : selectedColorWeight)));
                        // Closed before updateStock and updateOffer, which open and close the
                        // database themselves.
                        database.close();

                        // Seleccionado de elementos
                        colorAdapter.setSelectedPosition(i);
                        // Redraws the grid so the highlight moves to the tapped cell.
                        colorAdapter.notifyDataSetChanged();

                        // Actualizamos existencias
                        String selectedColorCodeToSQL = selectedColor != null ?
                                selectedColor.getCode() : "   ";
                        // Same placeholders as the queries above: three spaces for no color and 0
                        // for no size.
                        int selectedSizeCodeToSQL = selectedSize != null ?
                                selectedSize.getSizeId() : 0;
                        updateStock(article.getId(), selectedColorCodeToSQL, selectedSizeCodeToSQL);

                        // Actualizamos precio
                        String articlePriceFormatted = String.format(
                                getString(R.string.format_importe_euros_sep),
                                NumberFormatter.formatDecimal(articlePrice,
                                        mAppPreferences.getCompanyPriceDecimals(), true));
                        // Both price views get the tariff price first; updateOffer may then
                        // overwrite priceView with the offer price and reveal the struck-through
                        // original.
                        priceView.setText(articlePriceFormatted);
                        originalPriceView.setText(articlePriceFormatted);

                        // Ofertas
                        updateOffer();
                    }
                });
                // The color block is shown only when at least one color came back; an empty list
                // hides it with GONE so it takes no space.
                getView().findViewById(R.id.lytArtColores).setVisibility(
                        View.VISIBLE);
            } else {
                getView().findViewById(R.id.lytArtColores).setVisibility(
                        View.GONE);
            }
        }

        // Tallas
        if (article.hasSizes()) {
            List<SizeVariant> listaTallas;

            // With the stock filter on, sizes come from listFiltered for warehouseId, otherwise
            // from listByKeyAndName; both are keyed by the article and the color preselected
            // above, or three spaces when there is none.
            if (onlyInStock) {
                listaTallas = database.listFiltered(article.getId(), selectedColor != null ?
                        selectedColor.getCode() : "   ", warehouseId);
            } else {
                listaTallas = database.listByKeyAndName(article.getId(),
                        selectedColor != null ? selectedColor.getCode() : "   ");
            }

            if (listaTallas.size() > 0) {
                // The first size is preselected to match adapter position 0; when the list is
                // empty, selectedSize keeps its previous value and the size block is hidden.
                selectedSize = listaTallas.get(0);

                // Registramos el sistema de selección de talla
                sizeAdapter = new SizeAdapter(getContext(), listaTallas, 0);
                sizeGrid.setAdapter(sizeAdapter);
                sizeGrid.setExpanded(true);
                sizeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // If the adapter returns null for the tapped position, selectedSize
                        // becomes null and nothing else is refreshed.
                        selectedSize = sizeAdapter.getItem(i);

                        if (selectedSize != null) {
                            // Calculamos el precio para las características concretas que se han elegido
                            BigDecimal articlePrice = BigDecimal.ZERO;
                            database.open();
                            SalePrice articleTariff = database.getRecord(selectedSize.getArticleId(),
                                    selectedColor != null ? selectedColor.getCode() : "   ",
                                    selectedSize.getSizeId(),
                                    1);
                            // Closed right after the tariff lookup because updateStock and
                            // updateOffer below open the database themselves.
                            database.close();

                            if (articleTariff != null)
                                articlePrice =
                                        NumberFormatter.floatToBigDecimal(articleTariff.getPrice());

                            // Actualizamos etiqueta de la talla seleccionada
                            String selectedSizeDesc = selectedSize.getName() != null &&
                                    !selectedSize.getName().isEmpty() ? selectedSize.getName() :
                                    Integer.toString(selectedSize.getSizeId());
                            // The size name is shown, or the numeric id when the name is null or
                            // empty, e.g. an empty name with id 42 shows "42".
                            sizeLabel.setText(Html.fromHtml(String.format(
                                    getString(R.string.format_talla_seleccionada),
                                    mAppPreferences.getCompanySizeDesc(), selectedSizeDesc)));

                            // Seleccionado de elementos
                            sizeAdapter.setSelectedPosition(i);
                            sizeAdapter.notifyDataSetChanged();

                            // Actualizamos existencias
                            String selectedColorCodeToSQL = selectedColor != null ?
                                    selectedColor.getCode() : "   ";
                            int selectedSizeCodeToSQL = selectedSize != null ?
                                    selectedSize.getSizeId() : 0;
                            updateStock(article.getId(), selectedColorCodeToSQL, selectedSizeCodeToSQL);

                            // Actualizamos precio
                            String articlePriceFormatted = String.format(
                                    getString(R.string.format_importe_euros_sep),
                                    NumberFormatter.formatDecimal(articlePrice,
                                            mAppPreferences.getCompanyPriceDecimals(), true));
                            priceView.setText(articlePriceFormatted);
                            originalPriceView.setText(articlePriceFormatted);

                            // Ofertas
                            updateOffer();
                        }
                    }
                });
                // Same visibility rule as the color block: shown with at least one size, otherwise
                // GONE.
                getView().findViewById(R.id.lytArtTallas).setVisibility(
                        View.VISIBLE);
            } else {
                getView().findViewById(R.id.lytArtTallas).setVisibility(
                        View.GONE);
            }
        }

        // Cerramos permisos BD
        database.close();

        // Los datos del artículo se muestran justo antes de dibujar la foto
        photoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Runs once just before photoView is next drawn, then removes itself; each grid load
            // adds a new one, and returning true lets that draw proceed.
            @Override
            public boolean onPreDraw() {
                // Abrimos permisos BD
                database.open();

                // Quitamos el listener
                photoView.getViewTreeObserver().removeOnPreDrawListener(this);

                // Foto del artículo
                if (selectedColor != null) {
                    // A selected color supplies the photo; without one, the article image in the
                    // pictures directory is used, or nothing is loaded when the article has no
                    // image file name, leaving the view as it was.
                    photoPath = selectedColor.getPhotoPath();

                    // Etiqueta del color
                    String selectedColorCode = selectedColor.getCode();
                    String selectedColorWeight = database.findByKey2(selectedColor.getCode()).getDescription();
                    colorLabel.setText(Html.fromHtml(String.format(
                            getString(R.string.format_color_seleccionado),
                            mAppPreferences.getCompanyColorDesc(), selectedColorCode,
                            (selectedColorWeight == null || selectedColorWeight.isEmpty()) ?
                                    "" : selectedColorWeight)));
                } else
                    photoPath = (article.getImageFileName() != null ? FileTools.getItemsPicturesDir(getContext()) + article.getImageFileName() : null);

                // Cargamos la foto
                if (photoPath != null) {
                    // Preparamos la foto
                    String photoMinName = FileTools.getMinItemsDir(getContext()) +
                            (new File(photoPath)).getName();

                    // Cargamos la foto por medio de Picasso
                    Picasso.get().load(new File(photoMinName))
                            .into(photoView);
                }

                // Datos de la talla (etiqueta)
                if (selectedSize != null) {
                    // With no size selected, the empty size label set in bindViews stays.
                    String selectedSizeDesc = selectedSize.getName() != null &&
                            !selectedSize.getName().isEmpty() ? selectedSize.getName() :
                            Integer.toString(selectedSize.getSizeId());
                    sizeLabel.setText(Html.fromHtml(String.format(
                            getString(R.string.format_talla_seleccionada),
                            mAppPreferences.getCompanySizeDesc(), selectedSizeDesc)));
                }

                // Información del precio para el artículo
                SalePrice articleTariff = database.getRecord(article.getId(),
                        selectedColor != null ? selectedColor.getCode() : "   ",
                        selectedSize != null ? selectedSize.getSizeId() : 0,
                        1);
                // Without a tariff row, the price views and offer are left untouched, so after a
                // switch reset the price keeps its "0" placeholder.
                if (articleTariff != null) {
                    BigDecimal articlePrice =
                            NumberFormatter.floatToBigDecimal(articleTariff.getPrice());
                    String articlePriceFormatted = String.format(
                            getString(R.string.format_importe_euros_sep),
                            NumberFormatter.formatDecimal(articlePrice,
                                    mAppPreferences.getCompanyPriceDecimals(), true));
                    priceView.setText(articlePriceFormatted);
                    originalPriceView.setText(articlePriceFormatted);

                    // Ofertas
                    updateOffer();
                }

                // Cerramos permisos BD
                database.close();

                // Existencias para el artículo seleccionado
                String selectedColorCodeToSQL = selectedColor != null ? selectedColor.getCode() : "   ";
                // Stock is refreshed after the close above because updateStock opens the database
                // itself; it runs whether or not a tariff was found.
                int selectedSizeCodeToSQL = selectedSize != null ? selectedSize.getSizeId() : 0;
                updateStock(article.getId(), selectedColorCodeToSQL, selectedSizeCodeToSQL);
                return true;
            }
        });
    }

    /**
     * Actualiza la información relativa al stock de un artículo.
     *
     * @param articleId Identificador del artículo.
     * @param colorCode Código del color del artículo.
     * @param sizeId Identificador de la talla del artículo.
     */
    private void updateStock(int articleId, String colorCode, int sizeId) {
        // Información del stock total: seleccionamos la información de todos los almacenes
        database.open();
        String warehouseStr;
        // With the "total" stock setting, the warehouseId field itself is set to 0, so findGroup
        // here and later grid loads use 0, and the label names all warehouses; otherwise the name
        // for warehouseId is looked up, empty when none is found.
        if (mAppPreferences.getDefaultStockValue().equals("total")) {
            warehouseId = 0;
            warehouseStr = getString(R.string.value_existencias_almacen_todos);
        } else { // Extraemos el nombre del almacén seleccionado
            Warehouse warehouseObject = database.getInfo(warehouseId);
            warehouseStr = warehouseObject != null ? warehouseObject.getName() : "";
        }

        // Información del almacén por el que se está filtrando
        stockInfoLabel.setText(Html.fromHtml(String.format(
                getString(R.string.format_articulo_existencias), warehouseStr)));

        // Obtenemos información de stock
        StockInfo articleStock = database.findGroup(articleId, colorCode, sizeId, warehouseId);
        // When findGroup returned null, the three stock labels below are not touched and keep
        // their previous text.
        database.close();

        // Información de las existencias
        if (articleStock != null) {
            // Existencia total
            if (articleStock.getStock() <= 0)
                stockLineLabel.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.colorAlertText));
            else
                stockLineLabel.setTextColor(stockLineDefaultColors);
            // Stock, reserved and pending are all formatted with the company's quantity decimals;
            // a stock of zero or less was painted in the alert color just above.
            stockLineLabel.setText(
                    NumberFormatter.formatFloatDecimal(
                            articleStock.getStock(),
                            mAppPreferences.getCompanyQuantityDecimals(), true));

            // Reservado
            reservedLabel.setText(NumberFormatter.formatFloatDecimal(
                    articleStock.getReserved(),
                    mAppPreferences.getCompanyQuantityDecimals(), true));

            // Pendiente
            pendingLabel.setText(NumberFormatter.formatFloatDecimal(
                    articleStock.getPending(),
                    mAppPreferences.getCompanyQuantityDecimals(), true));
        }
    }

    /**
     * Actualiza la información acerca de la promoción en la interfaz de usuario.
     */
    private void updateOffer() {
        // The offer is looked up by the article id as a string at the current time, with the fixed
        // arguments 0, 0 and 1.0F; when there is none, the offer views are not hidden here and
        // keep their previous state.
        database.open();

        // Obtenemos información del descuento
        Offer articleOffer = database.getArticleOffer(String.valueOf(article.getId()),
                Calendar.getInstance(), 0, 0, 1.0F);

        if (articleOffer != null) {
            // Preparamos el nombre personalizado
            String offerTitle;
            // Without an explicit title, the name is the offer label plus a part chosen by
            // getKind: family name for F, brand alias for M, supplier label for P, article name
            // for A; any other kind keeps only the label and a space.
            if (articleOffer.getTitle() == null || articleOffer.getTitle().isEmpty()) {
                offerTitle = getString(R.string.label_oferta) + " ";
                try {
                    // Obtenemos el nombre personalizado si no existe título para la oferta
                    char applicationStyle = articleOffer.getKind();
                    switch (applicationStyle) {
                        case 'F': // Familia
                            offerTitle += database.getFamily(article.getFamily()).getName();
                            break;
                        case 'M': // Marca
                            offerTitle += database.getBrand(article.getBrand()).getAlias();
                            break;
                        case 'P': // Proveedor
                            offerTitle += getString(R.string.label_proveedor);
                            break;
                        case 'A': // Artículo
                            offerTitle += article.getName();
                            break;
                    }
                } catch (Exception e) {
                    // An exception from these lookups is printed and the title keeps the text
                    // built before it, at least the offer label and a space.
                    e.printStackTrace();
                }
            } else
                offerTitle = articleOffer.getTitle();

            // Colocamos nombre de la oferta
            offerNameView.setText(offerTitle);
            offerNameView.setVisibility(View.VISIBLE);

            // Colocamos lateral de la oferta
            offerIcon.setVisibility(View.VISIBLE);

            // Colocamos precio anterior si existe previamente
            if (articleOffer.getMinScore() > 0) {
                // A positive getMinScore becomes the displayed price in priceView, using
                // format_importe_euros rather than the _sep format, while the struck-through
                // originalPriceView keeps the tariff price set by the caller.
                originalPriceView.setVisibility(View.VISIBLE);

                // Colocamos el precio
                String priceString = String.format(
                        getString(R.string.format_importe_euros),
                        NumberFormatter.formatFloatDecimal(articleOffer.getMinScore(),
                                mAppPreferences.getCompanyPriceDecimals(), true));
                priceView.setText(priceString);
            }
        }
        database.close();
    }

    /**
     * Obtiene acceso a todas las vistas de la hoja principal.
     *
     * @param rootView Árbol de vistas completo de la vista.
     */
    private void bindViews(View rootView) {
        // Datos del artículo
        TextView articleNameView = (TextView) rootView
                .findViewById(R.id.tvArtNombre);
        TextView articleFilterView = (TextView) rootView
                .findViewById(R.id.tvArtCodigo);
        priceView = (TextView) rootView
                .findViewById(R.id.tvArtPrecio);
        originalPriceView = (TextView) rootView
                .findViewById(R.id.tvArtPrecioOriginal);
        // Set once here, so the original price always appears crossed out whenever updateOffer
        // shows it.
        originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() |
                Paint.STRIKE_THRU_TEXT_FLAG);
        TextView articleCategoryView = (TextView) rootView
                .findViewById(R.id.tvArtFamiliaMarca);
        photoView = (ImageView) rootView
                .findViewById(R.id.imgArtFoto);
        offerNameView = (TextView) rootView
                .findViewById(R.id.tvArtOfertaNombre);
        offerIcon = (ImageView) rootView.findViewById(R.id.imgArtOferta);

        // Datos del color y de la talla seleccionados
        colorLabel = (TextView) rootView.findViewById(R.id.tvArtColorSel);
        sizeLabel = (TextView) rootView.findViewById(R.id.tvArtTallaSel);

        // Datos de existencias
        stockInfoLabel = (TextView) rootView.findViewById(R.id.tvInfoStockAlmacen);
        stockLineLabel = (TextView) rootView.findViewById(R.id.tvLineaStockArticulo);
        // Captured before any stock update can recolor the line, so these are the layout's own
        // colors.
        stockLineDefaultColors = stockLineLabel.getTextColors();
        reservedLabel = (TextView) rootView.findViewById(R.id.tvReservadoArticulo);
        pendingLabel = (TextView) rootView.findViewById(R.id.tvPendienteArticulo);

        // Filtros de búsqueda
        SwitchCompat onlyInStockFilterView = (SwitchCompat) rootView
                .findViewById(R.id.swtArtFiltroStock);

        // Colores y tallas
        colorGrid = (ExpandableHeightGridView) rootView.findViewById(R.id.grdArtColores);
        sizeGrid = (ExpandableHeightGridView) rootView.findViewById(R.id.grdArtTallas);

        // Cambio de estado en el filtro de solo artículos con stock
        onlyInStockFilterView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Toggling the filter drops adapters and selections, shows a 0 price and no-value
            // stock, then reloads the grids so the first color and size under the new filter are
            // selected again.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Establecemos el nuevo filtro
                onlyInStock = b;

                // Colocamos colores y tallas a su valor por defecto (artículo que
                // acaba de entrar en la pantalla de detalles)
                colorAdapter = null;
                sizeAdapter = null;
                colorGrid.setAdapter(null);
                sizeGrid.setAdapter(null);
                selectedColor = null;
                selectedSize = null;

                // Colocamos el importe a su valor por defecto (0)
                priceView.setText(String.format(
                        getString(R.string.format_importe_euros_sep), "0"));

                // Colocamos las información del stock a su valor por defecto
                stockLineLabel.setText(getString(R.string.info_no_valor));
                reservedLabel.setText(getString(R.string.info_no_valor));
                pendingLabel.setText(getString(R.string.info_no_valor));

                // Recargamos los elementos de la parrilla
                loadColorAndSizeGrids();
            }
        });

        // The viewer is wired only if AppFlags.syncPending is false when the views are bound;
        // otherwise tapping the photo does nothing.
        if (!AppFlags.syncPending) photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Obtenemos la foto que se puede mostrar (color o artículo)
                String photo = selectedColor != null ? selectedColor.getPhotoPath() :
                        (article.getImageFileName() != null ? FileTools.getItemsPicturesDir(getContext()) + article.getImageFileName() : null);

                // Creamos intención de cargar la actividad
                if (photo != null) {
                    Intent photoIntent = new Intent(getActivity(), ActVisorImagen.class);

                    // A full-size file already on disk opens directly, with cargar_foto false.
                    if (new File(photo).exists()) { // Si la foto está cargada de anteriormente
                        photoIntent.putExtra("ruta_foto", photo);
                        photoIntent.putExtra("cargar_foto", false);
                        startActivity(photoIntent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else // Si la foto está en resolución reducida
                        if (mAppPreferences.isSyncImages()) {
                            // Otherwise, only when image sync is on and the thumbnail exists, the
                            // viewer gets the thumbnail path with cargar_foto true, the article
                            // qlink and the color code; in any other case the tap does nothing.
                            if (new File(FileTools.getMinItemsDir(getContext()) +
                                    (new File(photo)).getName()).exists()) {
                                photoIntent.putExtra("ruta_foto", FileTools.getMinItemsDir(getContext()) +
                                        (new File(photo)).getName());
                                photoIntent.putExtra("cargar_foto", true);
                                photoIntent.putExtra("articulo_qlink", article.getQlink());
                                photoIntent.putExtra("articulo_color", selectedColor != null ?
                                        selectedColor.getCode() : null);
                                startActivity(photoIntent);
                                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        }
                }
            }
        });

        // Recuperamos los argumentos de la pantalla
        Bundle defaultData = getArguments();

        // Recuperamos el artículo seleccionado
        database.open();
        // The article is loaded by the id in "catalogo_articulo", 0 when absent, while the
        // database stays open for the family and brand lookups that follow.
        article = database.findCategory(defaultData.getInt("catalogo_articulo", 0));

        // Filtro de stock
        boolean onlyShowInStock = defaultData.getBoolean("filtro_solo_stock", false);
        // onlyInStock is assigned before setChecked; if this changes the switch state, its
        // listener runs and loads the grids, and they are loaded once more at the end of this
        // method.
        onlyInStockFilterView.setChecked(onlyInStock = onlyShowInStock);

        // Datos principales del artículo seleccionado
        // - Nombre
        if (article.getName().isEmpty())
            articleNameView.setText(getString(R.string.info_sin_nombre));
        else
            articleNameView.setText(article.getName());

        // - Familia y marca (solo si deben mostrarse)
        if (mAppPreferences.isShowFamily() || mAppPreferences.isShowBrand()) {
            // Construimos descripción completa
            Family articleFamily = database.getFamily(article.getFamily());
            Brand articleBrand = database.getBrand(article.getBrand());
            // brandName holds the family name and modelName the brand alias, each falling back to
            // upper-cased no-family or no-brand text; with both shown the line reads family, " -
            // ", alias, and with one shown only that part.
            String brandName = articleFamily != null ? articleFamily.getName() :
                    getString(R.string.info_sin_familia).toUpperCase();
            String modelName = articleBrand != null ? articleBrand.getAlias() :
                    getString(R.string.info_sin_marca).toUpperCase();
            String displayString;
            if (mAppPreferences.isShowFamily() && mAppPreferences.isShowBrand())
                displayString = brandName + " - " + modelName;
            else if (mAppPreferences.isShowFamily())
                displayString = brandName;
            else if (mAppPreferences.isShowBrand())
                displayString = modelName;
            else
                displayString = "";
            articleCategoryView.setText(displayString);

            articleFilterView.setText(article.getDescription());
        } else { // Datos simplificados
            // With neither family nor brand shown, the code line is hidden with INVISIBLE, keeping
            // its space, and the description moves to the category line.
            articleFilterView.setVisibility(View.INVISIBLE);
            articleCategoryView.setText(article.getDescription());
        }
        database.close();

        // Información del color seleccionado
        colorLabel.setText(Html.fromHtml(String.format(
                getString(R.string.format_color_seleccionado),
                mAppPreferences.getCompanyColorDesc(), "", "")));

        // Información de la talla seleccionada
        TextView articleSizeLabel = (TextView) rootView
                .findViewById(R.id.tvArtTallaSel);
        // Both labels start with empty values until the pre-draw listener or a tap fills them; the
        // size label is looked up again by the same id already bound to sizeLabel.
        articleSizeLabel.setText(Html.fromHtml(String.format(
                getString(R.string.format_talla_seleccionada),
                mAppPreferences.getCompanySizeDesc(), "")));

        // Carga de las parrillas de color y tallas
        loadColorAndSizeGrids();
    }
}
