package es.brasalor.mobile.features.docs.ui;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import app.catalog.ColorAdapter;
import app.database.DatabaseFacade;
import app.dialog.AmountDialog;
import app.dialog.CajasPrecioDialog;
import app.dialog.CantidadDialog;
import app.dialog.MessageDialog;
import app.dialog.OptionListDialog;
import app.dialog.QuantityDialog;
import app.dialog.QuantityPriceDialog;
import app.dialog.RadioSelectionDialog;
import app.dialog.WarehouseDialogFragment;
import app.document.Document;
import app.document.Document2;
import app.document.DocumentItem;
import app.document.DocumentSection;
import app.document.model.ArticleColor;
import app.document.model.ArticleColorEntity;
import app.document.model.ArticleBarcodeRecord;
import app.document.model.Assortment;
import app.document.model.Article;
import app.document.model.Warehouse;
import app.document.model.Enrollment;
import app.document.model.CourseInfo;
import app.document.model.Entry;
import app.document.model.Evaluation;
import app.document.model.SizeVariant;
import app.document.model.Threshold;
import app.dalrania.DocumentLineAdapter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;
import es.brasalor.mobile.ui.widget.ExpandableHeightGridView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import work.WorkInfo;

/**
 * Screen for adding or editing one document line: color, size grid, assortment, lot and price
 * information. It receives the result of each dialog through the listener interfaces.
 */
public class ActDocumentoLinea extends AppCompatActivity
        implements AdapterView.OnItemClickListener,     // Clic en surtido o en color
        View.OnClickListener,
        CantidadDialog.CantidadListener,
        QuantityPriceDialog.QuantityPriceListener,
        QuantityDialog.QuantityListener,
        CajasPrecioDialog.CajasPrecioListener,
        AmountDialog.AmountDialogListener,
        MessageDialog.ButtonListener,
        OptionListDialog.OptionListener,
        RadioSelectionDialog.RadioListener, WarehouseDialogFragment.OnWarehouseSelectedListener {

    /**
     * Static, so the value is shared by every instance and reflects whichever one set it last.
     */
    private static String accion;
    private Article articulo;
    private Document2 documento;
    private Document linea;
    private Document lineaBackup;
    private ColorAdapter adaptadorColores;
    private List<Integer> colorIndexes;
    private DocumentLineAdapter adaptadorSurtidos;
    private DatabaseFacade database;
    private boolean fromCache = false;
    private boolean editable = true;
    private boolean modoUnidadesCaja;
    private boolean cargaInicial, cargarSurtidoAnterior;
    private boolean desdeHistorico = false;
    private boolean promocionAplicada = false;

    private MenuItem itemPromocion;

    private AppSettings ajustes;

    // Views
    private EditText etCantidad;
    private Button acceptButton, btnAccionSecundario;
    private View lotesView;
    private TextView lotesInfoView;

    private TextView tvImporteUnidad;
    private TextView originalAmountView;
    private View surtidoView;
    private TextView totalView;
    private ExpandableHeightGridView gridTallas;
    private ExpandableHeightGridView colorGrid;

    private Observer<WorkInfo> borradoObserver;

    // Su etiqueta indica el tipo de layout cargado
    private RelativeLayout containerLayout;

    private TextView detailView;

    private int decimalPlaces;
    private int tallaHistorico = -1;
    private boolean bloqueado = false;
    private boolean cambioCombinacion = false;
    private List<DocumentItem> listaCombinaciones;
    private boolean soloStock;

    // Método para configurar el indicador de oferta o promoción y los importes por unidad
    private void updatePriceDisplay() {
        // Both thresholds stay null for articles without sizes; only the first one is used there.
        Threshold threshold = null, threshold2 = null;

        BigDecimal importeUnidadColor = BigDecimal.ZERO;
        BigDecimal importeUnidadColor2 = BigDecimal.ZERO;

        switch (linea.getSalesType()) {
            case 'E': // Precio escalonado
                showOfferBadge(R.drawable.ic_action_precio_promo, getString(R.string.info_precio_escalonado));
                break;
            case 'H': // Precio del historial
                showOfferBadge(R.drawable.ic_action_history, getString(R.string.info_precio_historial));
                break;
            case 'X': // Promoción
                showOfferBadge(R.drawable.ic_action_precio_promo, getString(R.string.info_precio_promocion));
                // Only ever set to true here; nothing in this method clears it.
                promocionAplicada = true;
                // Si se puede desmarcar la promoción, cambiamos el texto de la opción del menú
                if (null != itemPromocion)
                    itemPromocion.setTitle(getString(R.string.menu_opc_docarticulo_promocion_desmarcar));
                break;
            case 'Z': // Precio personalizado
                showOfferBadge(R.drawable.ic_action_precio_personalizado, getString(R.string.info_precio_personalizado));
                break;
            case 'O': // Oferta
                showOfferBadge(R.drawable.ic_action_precio_oferta, getString(R.string.info_precio_oferta));
                break;
            case 'P': // Precio por Articulo/Cliente
                showOfferBadge(R.drawable.ic_action_precio_cliente, getString(R.string.info_precio_codartcli));
                break;
        }

        // All lookups below run between this open and the close after the branch. An exception in
        // between skips the close.
        database.open();
        if (articulo.hasRange()) { // Precio por tallas: se muestra el intervalo de importes
            // A null article code is replaced by three spaces as the lookup key. The same
            // substitution is used in every lookup by article code in this class.
            threshold = database.getRecordByName(articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ", linea.getTariffId());
            threshold2 = database.getSummary(articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ", linea.getTariffId());
            if (null != threshold && null != threshold2) {

                ArticleColorEntity unidad = null, unidad2 = null;
                switch (linea.getSalesType()) {
                    case 'P':
                        unidad = database.getRow(articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ", documento.getHeaderId(), threshold.getPeriodId());
                        unidad2 = database.getRow(articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ", documento.getHeaderId(), threshold2.getPeriodId());
                        // Both rows must exist with a positive price. Otherwise both ends fall
                        // back to the threshold minimums, so a range never mixes sources.
                        if (null != unidad && unidad.getPrice() > 0 && null != unidad2 && unidad2.getPrice() > 0) {
                            importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(unidad.getPrice(), ajustes.getCompanyPriceDecimals());
                            importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(unidad2.getPrice(), ajustes.getCompanyPriceDecimals());
                        } else { // Fallback
                            importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals());
                            importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(threshold2.getMinimum(), ajustes.getCompanyPriceDecimals());
                        }
                        break;
                    case 'O':
                        Evaluation offer = database.findUnitAt(String.valueOf(articulo.getId()), documento.getDate(), linea.getTariffId(), documento.getHeaderId(), linea.getUnitPrice());
                        // An offer whose minimum score is zero counts as having no offer price and
                        // falls back to the tariff minimum. The offer badge below is still shown
                        // whenever an offer was found.
                        if (null != offer && offer.getMinScore() != 0.0f) {
                            importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(offer.getMinScore(), ajustes.getCompanyPriceDecimals());
                            importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(offer.getMinScore(), ajustes.getCompanyPriceDecimals());
                        } else { // Fallback
                            importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals());
                            importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(threshold2.getMinimum(), ajustes.getCompanyPriceDecimals());
                        }

                        if (null != offer) {
                            String prefixOferta = linea.isGift() ? getString(R.string.info_precio_oferta_regalo) : "";
                            showOfferBadge(R.drawable.ic_action_precio_oferta, prefixOferta + offer.getTitle());
                        }

                        break;
                    default: // Precio de tarifa
                        importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals());
                        importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(threshold2.getMinimum(), ajustes.getCompanyPriceDecimals());
                        break;
                }

                // Mostrar tachado el importe de tarifa si difiere del aplicado
                if (NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals()).compareTo(importeUnidadColor) != 0 ||
                        NumberFormatter.floatToScaledBigDecimal(threshold2.getMinimum(), ajustes.getCompanyPriceDecimals()).compareTo(importeUnidadColor2) != 0) {
                    // When both thresholds give the same minimum, a single amount is shown instead
                    // of an interval.
                    if (NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals()).compareTo(
                            NumberFormatter.floatToScaledBigDecimal(threshold2.getMinimum(), ajustes.getCompanyPriceDecimals())) == 0) { // Mismo importe en todas las tallas
                        originalAmountView.setText(String.format(LocaleUtils.getLocale(), getString(R.string.format_importe_euros),
                                NumberFormatter.formatFloat(threshold.getMinimum(), ajustes.getCompanyPriceDecimals(), true)));
                    } else {
                        originalAmountView.setText(String.format(getString(R.string.format_importe_euros_intervalo),
                                NumberFormatter.formatFloat(threshold.getMinimum(), ajustes.getCompanyPriceDecimals(), true),
                                NumberFormatter.formatFloat(threshold2.getMinimum(), ajustes.getCompanyPriceDecimals(), true)));
                    }
                    originalAmountView.setVisibility(View.VISIBLE);
                    originalAmountView.setPaintFlags(originalAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    originalAmountView.setVisibility(View.GONE);
                }
            }
        } else {
            threshold = database.getRecord(articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ", 0, linea.getTariffId());

            switch (linea.getSalesType()) {
                case 'O':
                    Evaluation offer = database.findUnitAt(String.valueOf(articulo.getId()), documento.getDate(), linea.getTariffId(), documento.getHeaderId(), linea.getUnitPrice());
                    if (null != offer && offer.getMinScore() != 0.0f) {
                        importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(offer.getMinScore(), ajustes.getCompanyPriceDecimals());
                    } else {
                        importeUnidadColor = null != threshold ?
                                NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals()) : BigDecimal.ZERO;
                    }

                    if (null != offer) {
                        String prefixOferta = linea.isGift() ? getString(R.string.info_precio_oferta_regalo) : "";
                        showOfferBadge(R.drawable.ic_action_precio_oferta, prefixOferta + offer.getTitle());
                    }
                    break;
                case 'Z':
                    // Precio personalizado del artículo sin tallas
                    ArticleColorEntity unidadSinRango = database.getRow(articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ", documento.getHeaderId(), 0);
                    if (null != unidadSinRango && unidadSinRango.getPrice() > 0) {
                        importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(unidadSinRango.getPrice(), ajustes.getCompanyPriceDecimals());
                    } else { // Fallback
                        importeUnidadColor = null != threshold ? NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals()) : BigDecimal.ZERO;
                    }
                    break;
                default:
                    importeUnidadColor =
                            null != threshold ? NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals()) : BigDecimal.ZERO;
                    break;
            }

            // Mostrar tachado el importe de tarifa si difiere del aplicado
            if (null != threshold && NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals()).compareTo(importeUnidadColor) != 0) {
                originalAmountView.setText(String.format(getString(R.string.format_importe_euros_sep),
                        NumberFormatter.formatDecimal(NumberFormatter.floatToScaledBigDecimal(threshold.getMinimum(), ajustes.getCompanyPriceDecimals()), ajustes.getCompanyPriceDecimals(), true)));
                originalAmountView.setVisibility(View.VISIBLE);
                originalAmountView.setPaintFlags(originalAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                originalAmountView.setVisibility(View.GONE);
            }
        }
        database.close();

        // Con tallas y precios distintos se muestra el intervalo de importes
        if (articulo.hasRange() && importeUnidadColor.compareTo(importeUnidadColor2) != 0) {
            tvImporteUnidad.setText(String.format(getString(R.string.format_importe_euros_intervalo),
                    NumberFormatter.formatDecimal(importeUnidadColor, ajustes.getCompanyPriceDecimals(), true),
                    NumberFormatter.formatDecimal(importeUnidadColor2, ajustes.getCompanyPriceDecimals(), true)));
        } else {
            tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad),
                    NumberFormatter.formatDecimal(importeUnidadColor, ajustes.getCompanyPriceDecimals(), true)));
        }
    }

    private void showOfferBadge(int icon, String label) {
        TextView lytDocLineaOfertaNombre = findViewById(R.id.tvDocLineaOfertaNombre);
        ImageView img = findViewById(R.id.imgDocLineaOferta);
        lytDocLineaOfertaNombre.setText(label);
        lytDocLineaOfertaNombre.setVisibility(View.VISIBLE);
        try {
            img.setImageDrawable(ContextCompat.getDrawable(this, icon));
            img.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            img.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Quantity uses the company quantity decimals, while the amount uses decimalPlaces.
     */
    private void showTotals(float unidades, BigDecimal importe) {
        String unidadeString = NumberFormatter.formatFloat(unidades, ajustes.getCompanyQuantityDecimals(), true);
        String importeString = NumberFormatter.formatDecimal(importe, decimalPlaces, true);

        // The formatted numbers are HTML-encoded because the whole string is parsed by
        // Html.fromHtml, so any character in them that is markup-significant stays literal text.
        unidadeString = TextUtils.htmlEncode(unidadeString);
        // Drops the alpha byte so only the RGB part becomes the hex colour for the HTML font tag;
        // for example 0xFFCC0000 gives "#cc0000".
        String colorTotal = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.color_importe_pendiente) & 0x00ffffff);
        importeString = TextUtils.htmlEncode(importeString);
        Spanned spanned = Html.fromHtml(String.format(getString(R.string.format_documento_articulo_totales), unidadeString, colorTotal, importeString));

        totalView.setText(spanned);
    }

    /**
     * Fills the color grid, or hides color, amount and quantity and disables the buttons when the
     * article has no colors.
     */
    private void loadColorGrid() {
        int colorIndex = 0;
        final List<ArticleColor> colors;
        database.open();

        // Puede suceder que no haya colores
        colors = database.listMatches(articulo.getId(), soloStock, linea.getArticleId(), linea.resolveFormat(database).isFinished());

        database.close();

        if (colors.size() > 0) {
            if (null != linea.getArticleCode()) {
                // No break, so the last matching color wins. With no match the first color stays
                // selected.
                for (int i = 0; i < colors.size(); i++) {
                    if (linea.getArticleCode().equals(colors.get(i).getCode()))
                        colorIndex = i;
                }
            } else {
                colorIndex = 0;
                // Side effect: a line without an article code takes the first listed color's code.
                linea.setArticleCode(colors.get(0).getCode());
            }

            adaptadorColores = new ColorAdapter(this, colors, colorIndex, editable);
            colorGrid.setAdapter(adaptadorColores);
            colorGrid.setExpanded(true);
            if (editable) colorGrid.setOnItemClickListener(this);

            findViewById(R.id.lytDocLineaColores).setVisibility(View.VISIBLE);
            findViewById(R.id.lytDocLineaImporte).setVisibility(View.VISIBLE);

            // Mostrar la celda de cantidad en artículos sin tallas
            if (!articulo.hasRange() && editable) {
                findViewById(R.id.lytDocLineaCantidad).setVisibility(View.VISIBLE);
                // Size 0 is used for stock because these articles have no sizes.
                actualizarExistencias(articulo.getId(), linea.getArticleCode(), 0);
            }

            if (!articulo.isReadOnly()) {
                acceptButton.setEnabled(true);
                btnAccionSecundario.setEnabled(true);
            }

            // Preseleccionar el color en TopVentas
            final String preselectionColorCode = getIntent().getStringExtra("articulotopventas_color");
            if (null != preselectionColorCode) {
                ArticleColor primerColor = adaptadorColores.getItem(0);
                // The search runs only when the first color is not already the preselected one.
                // Matching ignores case, and with no match the selection is unchanged.
                if (null != primerColor && null != primerColor.getCode() && !primerColor.getCode().equalsIgnoreCase(preselectionColorCode)) {
                    for (int i = 0; i < adaptadorColores.getCount(); i++) {
                        ArticleColor articleColor = adaptadorColores.getItem(i);

                        if (null != articleColor && null != articleColor.getCode() && articleColor.getCode().equalsIgnoreCase(preselectionColorCode)) {
                            adaptadorColores.selectItem(i);
                            seleccionarColor(i);
                            break;
                        }
                    }
                    adaptadorColores.notifyDataSetChanged();
                }
            }
        } else {
            findViewById(R.id.lytDocLineaColores).setVisibility(View.GONE);
            findViewById(R.id.lytDocLineaImporte).setVisibility(View.GONE);
            findViewById(R.id.lytDocLineaCantidad).setVisibility(View.GONE);

            // Read-only articles keep their buttons as they are.
            if (!articulo.isReadOnly()) {
                acceptButton.setEnabled(false);
                btnAccionSecundario.setEnabled(false);
            }
        }
    }

    private void showLotesInfo() {
        // Mostrar la información del lote
        if (linea.getLotCode() != null) {
            database.open();
            CourseInfo lote = linea.loadLotInfo(database);
            if (lote != null) {
                Entry registroEntrada = lote.loadEntries(database, linea.getArticleId());
                // Weight shows as 0 when the lot has no entry record.
                float peso = registroEntrada != null ? registroEntrada.getWeight() : 0f;
                String informacion = getString(R.string.format_articulo_lotes_info);
                // Formato alternativo para pantallas grandes
                if (containerLayout.getTag().equals(getString(R.string.TAG_PANTALLA_GRA)))
                    informacion = getString(R.string.format_articulo_lotes_info_largescreen);
                ((TextView) findViewById(R.id.tvSpinnerText)).setText(lote.getCourseCode());
                lotesInfoView.setText(String.format(informacion,
                        lote.getDate() != null ? DateUtils.formatNumericDate(lote.getDate(), false, true, true) : getString(R.string.info_no_valor),
                        NumberFormatter.formatFloat(peso, ajustes.getCompanyQuantityDecimals(), true)));
                lotesInfoView.setVisibility(View.VISIBLE);
            }
            database.close();
        }

        // Si la línea es editable, el lote abre el diálogo al pulsarlo
        if (editable)
            lotesView.setOnClickListener(this);
    }

    /**
     * Shows the assortment selector when the article's section has assortments, and sets the
     * initial quantity.
     */
    private void loadSurtidos() {
        List<Assortment> surtidos;
        database.open();
        surtidos = database.listDevices(articulo.getSectionId());
        database.close();
        if (surtidos.size() > 0) {
            cargarSurtidoAnterior = true;
            findViewById(R.id.lytDocLineaSurtidos).setVisibility(View.VISIBLE);
            if (accion.equals("documento_modificar_linea")) { // Si estamos modificando una línea con surtido, mostrar surtido
                final String surtidoLinea = linea.getAssortmentCode();
                if (null != surtidoLinea) {
                    for (int i = 0; i < surtidos.size(); i++) {
                        if (surtidoLinea.equals(surtidos.get(i).getCode())) {
                            ((TextView) findViewById(R.id.tvSpnDocLineaSurtidoText)).setText(surtidos.get(i).getName());
                            // %1d accepts only integral values. If the line's assortment code is
                            // not in the list, the quantity field is left as it was.
                            etCantidad.setText(String.format(LocaleUtils.getLocale(), "%1d",
                                    linea.getUnits()));
                            break;
                        }
                    }
                } else {
                    etCantidad.setText("0");
                }
            } else { // Nueva línea
                etCantidad.setText("0");
            }

            if (editable) {
                List<String> surtidoNames;
                List<String> surtidoCodes;
                // Streams need API 24 (N). The loop below builds the same two lists on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    surtidoNames = surtidos.stream().map(Assortment::getName).collect(Collectors.toList());
                    surtidoCodes = surtidos.stream().map(Assortment::getCode).collect(Collectors.toList());
                } else {
                    surtidoNames = new ArrayList<>();
                    surtidoCodes = new ArrayList<>();
                    for (Assortment surtidoRecord : surtidos) {
                        surtidoNames.add(surtidoRecord.getName());
                        surtidoCodes.add(surtidoRecord.getCode());
                    }
                }
                // Añadir la opción 'ninguno' al principio de la lista
                surtidoNames.add(0, getString(R.string.valor_ninguno));
                // The literal string "null" marks the 'none' entry, not a Java null. Names and
                // codes must stay parallel lists with the same index for each entry.
                surtidoCodes.add(0, "null");
                surtidoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // Clic en el surtido
                        String seleccionado = linea.getAssortmentCode();

                        RadioSelectionDialog d = RadioSelectionDialog.newInstance(
                                getString(R.string.label_orden_elementos), null, null,
                                "dialog_surtido_doc_linea", (ArrayList) surtidoNames, (ArrayList) surtidoCodes, seleccionado, null);
                        d.show(getSupportFragmentManager(), "dialog_surtido_doc_linea");
                    }
                });
            } else {
                surtidoView.setEnabled(false);
            }
        } else {
            // No mostrar la vista de surtidos
            findViewById(R.id.lytDocLineaSurtidos).setVisibility(View.GONE);
        }
    }

    /**
     * Builds one item per size for the size grid, then decides units/box mode and whether
     * assortments are shown.
     */
    private void loadSizeGrid() {
        List<SizeVariant> sizes;

        database.open();
        sizes = database.listByKeyAndName(articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ");
        database.close();

        if (sizes.size() > 0) {
            // colorIndexes is only refreshed when showing stock-only items.
            if (soloStock)
                colorIndexes = indicesConStock(sizes);

            if (accion.equals("documento_nueva_linea")) { // Nueva línea
                database.open();
                // Buscar hacia atrás una línea anterior del documento con artículo con tallas
                for (int i = linea.getCount() - 1; i > 0; i--) {
                    lineaBackup = documento.createLine(database, i, cambioCombinacion);
                    if (null != lineaBackup) {
                        Article articuloAnterior = lineaBackup.loadArticle(database);
                        if (null != articuloAnterior && articuloAnterior.hasRange()) {
                            List<SizeVariant> tallasGen = database.listByKeyAndName(articuloAnterior.getId(), null != lineaBackup.getArticleCode() ? lineaBackup.getArticleCode() : "   ");
                            if (tallasGen.size() > 0) {
                                bloqueado = true;
                                break;
                            }
                        }
                    }
                }
                database.close();

                // Cached lines reuse their items as they are, with no price recalculation.
                if (fromCache) {
                    listaCombinaciones = linea.getItems();

                } else {
                    listaCombinaciones = new ArrayList<>();
                    for (int i = 0; i < sizes.size(); i++) {
                        float importeColumna = linea.getBasePrice();
                        float precioGen = 0;
                        // Precio por talla desde la tabla de precios, salvo en ofertas
                        if (linea.getSalesType() != 'O' && articulo.usesPriceTable()) {
                            database.open();
                            ArticleColorEntity unidad = database.getRow(articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ", documento.getHeaderId(), sizes.get(i).getSizeId());
                            if (null != unidad) {
                                importeColumna = unidad.getPrice();
                            } else { // Fallback
                                Threshold umsc = database.getRecord(articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ", sizes.get(i).getSizeId(), linea.getTariffId());
                                importeColumna = null != umsc ? umsc.getMinimum() : 0.0f;
                            }
                            database.close();
                        }

                        // Obtener el nombre de columna para visualizarlo
                        String titulo1 = null != sizes.get(i).getDescription() && !(sizes.get(i).getDescription().isEmpty()) ? sizes.get(i).getDescription() :
                                Integer.toString(sizes.get(i).getSizeId());

                        // The size coming from the history keeps the line's unit price and ignores
                        // any barcode price.
                        if (desdeHistorico && tallaHistorico == sizes.get(i).getSizeId()) {
                            listaCombinaciones.add(new DocumentItem(linea.getCode(), linea.getDecimals(), linea.getKind(), linea.getQuantity(), linea.getCount(),
                                    sizes.get(i).getSizeId(), titulo1, linea.getUnitPrice(), importeColumna, 0.0,
                                    0.0, sizes.get(i).getFactor()));
                        } else {
                            float precioOverride;

                            // Si el código de barras corresponde a esta talla, se toman sus precios
                            if (null != linea.getTitle2()) {
                                database.open();
                                ArticleBarcodeRecord bc = database.findByKey(linea.getTitle2());
                                database.close();
                                if (null != bc && bc.getSizeId() == sizes.get(i).getSizeId()) {
                                    precioGen = bc.getPrice();
                                    // An override price above zero on the barcode record wins;
                                    // otherwise it is the barcode price times the size factor, so
                                    // a price of 2.50 with factor 6 gives 15.00.
                                    precioOverride = bc.getOverridePrice() > 0 ? bc.getOverridePrice() : precioGen * sizes.get(i).getFactor();
                                } else {
                                    precioOverride = 0.0f;
                                }
                            } else {
                                precioOverride = 0.0f;
                            }
                            listaCombinaciones.add(new DocumentItem(linea.getCode(), linea.getDecimals(), linea.getKind(), linea.getQuantity(), linea.getCount(),
                                    sizes.get(i).getSizeId(), titulo1, precioOverride, importeColumna, 0.0,
                                    precioGen, sizes.get(i).getFactor()));
                        }
                    }
                }
            } else { // Línea existente
                if (fromCache)
                    listaCombinaciones = linea.getItems();
                else {
                    database.open();
                    listaCombinaciones = linea.loadItems(database, false);
                    database.close();
                }

                // With no stored items, one zero-priced item per size is built, so the grid always
                // has a column for each size.
                if (listaCombinaciones == null || listaCombinaciones.size() == 0) {
                    listaCombinaciones = new ArrayList<>();
                    for (int i = 0; i < sizes.size(); i++) {
                        String titulo = null != sizes.get(i).getDescription() && !(sizes.get(i).getDescription().isEmpty()) ? sizes.get(i).getDescription() : Integer.toString(sizes.get(i).getSizeId());
                        listaCombinaciones.add(new DocumentItem(linea.getCode(), linea.getDecimals(), linea.getKind(), linea.getQuantity(), linea.getCount(), sizes.get(i).getSizeId(), titulo, 0.0f, 0.0f, 0.0, 0.0, sizes.get(i).getFactor()));
                    }
                }
            }

            // Establecer si nos encontramos en modo unidades o caja
            modoUnidadesCaja = Enrollment.hasPositiveScore(sizes);

            int numColumnaSeleccionada = -1; // Ninguna seleccionada por omisión
            String articulo3 = linea.getTitle2(); // Buscar la talla del código seleccionado si se especifica
            if (null != articulo3) {
                for (SizeVariant s : sizes) {
                    if (linea.getTitle2().equals(s.getCode())) {
                        // Columns are numbered from 1, and -1 means none selected. If several
                        // sizes share the code, the last one wins, and indexOf returns the
                        // position of the first equal element.
                        numColumnaSeleccionada = sizes.indexOf(s) + 1;
                        cargaInicial = true;
                    }
                }
            }

            adaptadorSurtidos = new DocumentLineAdapter(this, listaCombinaciones, articulo.getId(), null != linea.getArticleCode() ? linea.getArticleCode() : "   ",
                    numColumnaSeleccionada, modoUnidadesCaja, articulo.usesPriceTable(), soloStock, linea.getArticleId());
            gridTallas.setAdapter(adaptadorSurtidos);
            gridTallas.setExpanded(true);
            if (editable)
                gridTallas.setOnItemClickListener(this);

            String stockText;
            // The setting value "total" shows all warehouses; otherwise the warehouse name is
            // shown, or an empty string if none is found.
            if (ajustes.getDefaultStockValue().equals("total")) {
                stockText = getString(R.string.value_existencias_almacen_todos);
            } else {
                database.open();
                Warehouse warehouse = database.getInfo(linea.getArticleId());
                database.close();
                stockText = warehouse != null ? warehouse.getName() : "";
            }
            ((TextView) findViewById(R.id.tvDocLineaStockInfo)).setText(Html.fromHtml(String.format(getString(R.string.format_documento_articulo_detalles_existencias), stockText)));

            findViewById(R.id.lytDocLineaTallas).setVisibility(View.VISIBLE);
            findViewById(R.id.lytDocLineaImporte).setVisibility(View.VISIBLE);

            // Los surtidos solo se cargan fuera del modo unidades/caja
            if (!modoUnidadesCaja) {
                loadSurtidos();
            }

            // Unlike loadColorGrid, the buttons are enabled here even for read-only articles.
            acceptButton.setEnabled(true);
            btnAccionSecundario.setEnabled(true);
        } else {
            // No mostrar la vista de tallas ni de surtidos
            findViewById(R.id.lytDocLineaTallas).setVisibility(View.GONE);
            findViewById(R.id.lytDocLineaImporte).setVisibility(View.GONE);
            findViewById(R.id.lytDocLineaSurtidos).setVisibility(View.GONE);
            acceptButton.setEnabled(false);
            btnAccionSecundario.setEnabled(false);
        }
    }

    /**
     * ViewModel que carga en segundo plano las líneas del documento.
     */
    public static class LineasViewModel extends ViewModel {
        private MutableLiveData<List<DocumentSection>> lineas;
        private int ejercicio, numero, canal, almacenId;
        private char tipo;

        private LiveData<List<DocumentSection>> getLineas(Context context, Document2 documento, int almacenId) {
            // Loads only once per ViewModel. Later calls return the same LiveData even if another
            // document or warehouse is passed.
            if (this.lineas == null) {
                lineas = new MutableLiveData<>();
                readParams(documento, almacenId);
                startLoading(context);
            }
            return lineas;
        }

        private void readParams(Document2 documento, int almacenId) {
            this.ejercicio = documento.getYear();
            this.numero = documento.getSeries();
            this.canal = documento.getNumber();
            this.tipo = documento.getType();
            this.almacenId = almacenId;
        }

        private void startLoading(Context context) {
            // A plain thread is not tied to any lifecycle and runs to completion even if the
            // screen is gone.
            new Thread(() -> {
                cargarDesdeBd(context);
            }).start();
        }

        private void cargarDesdeBd(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            List<DocumentSection> datos = db.listOptions(ejercicio, numero, tipo, canal, almacenId);
            db.close();
            // postValue is required because this runs off the main thread; setValue would throw
            // there.
            lineas.postValue(datos);
        }
    }
}
