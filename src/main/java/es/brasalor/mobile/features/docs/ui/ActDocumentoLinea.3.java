package es.brasalor.mobile.features.docs.ui;

import app.dialog.AmountDialog;
import app.dialog.CajasPrecioDialog;
import app.dialog.CantidadDialog;
import app.dialog.MessageDialog;
import app.dialog.OptionListDialog;
import app.dialog.QuantityDialog;
import app.dialog.QuantityPriceDialog;
import app.dialog.RadioSelectionDialog;
import app.dialog.WarehouseDialogFragment;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import app.document.Document;
import documents.DocumentHeader;
import app.document.DocumentItem;
import app.document.DocumentSection;
import es.brasalor.mobile.R;
import app.document.model.Article;
import app.document.model.ArticleBarcodeRecord;
import app.document.model.ArticleColorEntity;
import app.document.model.ArticleOffer;
import app.document.model.Enrollment;
import app.document.model.Evaluation;
import app.document.model.Exemption;
import app.document.model.PrecioEscalonado;
import model.SalePrice;
import app.document.model.SizeVariant;
import app.database.DatabaseFacade;
import app.drive.DriveRepository;
import app.http.NetworkUtils;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import driveapi.DriveService;
import work.WorkState;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Actividad para editar una línea de documento
 */
public class ActDocumentoLinea extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, CantidadDialog.CantidadListener,
        QuantityPriceDialog.QuantityPriceListener, QuantityDialog.QuantityListener, CajasPrecioDialog.CajasPrecioListener, AmountDialog.AmountDialogListener,
        MessageDialog.ButtonListener, OptionListDialog.OptionListener, RadioSelectionDialog.RadioListener, WarehouseDialogFragment.OnWarehouseSelectedListener {

    /**
     * This field is static, so every instance of this activity shares it. It must be set before
     * refrescarVista or prepararSincronizacion runs, because both call equals on it.
     */
    private static String accion;

    private DocumentHeader documento;
    private Document linea;
    private Article articulo;

    private DatabaseFacade database;
    private AppSettings ajustes;

    private int decimalPlaces;

    private ImageView imageView;
    private TextView quantityView;

    private TextView tvImporteUnidad;
    private TextView originalAmountView;
    private TextView surchargeView;
    private TextView offerNameView;
    private TextView tvCodigo;

    private EditText campoObservaciones;
    private EditText etDescuento;
    private EditText campoPrecio;
    private EditText etPrecio;
    private EditText campoDescuento;

    private List<DocumentItem> listaCombinaciones;

    private boolean modoUnidadesCaja;
    private boolean primeraCarga = true;

    private boolean fromCache = false;
    private boolean editable = true;
    private boolean desdeHistorico = false;

    private Observer<WorkState> descargaObserver;
    private Observer<WorkState> borradoObserver;

    /**
     * ViewModel con LiveData para las líneas de pedido
     */
    public static class LineasViewModel extends ViewModel {
        /**
         * Created only on the first getLineas call. Later calls return the same LiveData and
         * ignore their arguments, so the document and warehouse from the first call stay in force.
         */
        private MutableLiveData<List<DocumentSection>> lineas;
        private int ejercicio, numero;
        private int canal;
        private char tipo;
        private int almacenId;

        private LiveData<List<DocumentSection>> getLineas(Context context, DocumentHeader documento, int codigoAlmacen) {
            if (lineas == null) {
                lineas = new MutableLiveData<>();

                leerParametros(documento, codigoAlmacen);

                startLoading(context);
            }

            return lineas;
        }

        private void startLoading(Context context) {
            // Loading runs off the main thread, and the result arrives through postValue.
            new Thread(()-> cargarDesdeBd(context)).start();
        }

        private void cargarDesdeBd(Context context) {
            DatabaseFacade database = DatabaseFacade.getInstance(context);
            database.open();

            // Arguments are passed in the order year, series, type, number and warehouse, as
            // stored by leerParametros.
            List<DocumentSection> lista = database.listOptions(ejercicio, numero, tipo, canal, almacenId);

            database.close();

            // postValue is used because this runs on a background thread, and setValue may only be
            // called on the main thread.
            lineas.postValue(lista);
        }

        private void leerParametros(DocumentHeader documento, int codigoAlmacen) {
            ejercicio = documento.getYear();
            numero = documento.getSeries();
            canal = documento.getNumber();
            tipo = documento.getType();

            almacenId = codigoAlmacen;
        }
    }

    /**
     * Calcula el importe de la línea de documento con los datos introducidos
     *
     * @return importe
     */
    private BigDecimal calcularImporte() {
        BigDecimal importe = BigDecimal.ZERO;
        BigDecimal precioUnidad = NumberFormatter.floatToScaledBigDecimal(linea.getUnitPrice(), ajustes.getCompanyPriceDecimals());
        BigDecimal decuento = NumberFormatter.floatToBigDecimal(linea.getDiscount());

        if (decuento.compareTo(BigDecimal.ZERO) > 0) {
            // The discount is a percentage. The rate is divided by 100 at scale 10 before
            // multiplying. Example: a price of 10.00 with a discount of 15 gives 10.00 × 0.15 =
            // 1.50 off, leaving 8.50 per unit.
            BigDecimal des = precioUnidad.multiply(decuento.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
            linea.setDiscountAmount(des.floatValue());
            precioUnidad = precioUnidad.subtract(des);
        }

        if (listaCombinaciones != null && listaCombinaciones.size() > 0) {
            for (int i = 0; i < listaCombinaciones.size(); i++) {
                DocumentItem sla = listaCombinaciones.get(i);
                BigDecimal importeCombinacion = NumberFormatter.floatToScaledBigDecimal(sla.getAmount(), ajustes.getCompanyPriceDecimals());

                if (decuento.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal des = importeCombinacion.multiply(decuento.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
                    linea.setDiscountAmount(des.floatValue());
                    importeCombinacion = importeCombinacion.subtract(des);
                }

                // Each combination adds its getPrice() times its discounted getAmount(). When
                // combinations exist, the line's own unit price and quantity are not used.
                importe = importe.add(NumberFormatter.floatToBigDecimal(sla.getPrice()).multiply(importeCombinacion));
            }
        } else {
            // Without combinations, box mode multiplies the price by the boxes and other lines
            // multiply it by the quantity. An article with a size grid and no combinations adds
            // nothing, so its total is zero.
            if (modoUnidadesCaja && !articulo.hasSizeGrid()) {
                importe = importe.add(precioUnidad.multiply(NumberFormatter.floatToBigDecimal(linea.getBoxes())));
            } else {
                if (!articulo.hasSizeGrid()) {
                    importe = importe.add(NumberFormatter.floatToBigDecimal(linea.getQuantityValue()).multiply(precioUnidad));
                }
            }
        }

        // Continuing the example, 3 units at 8.50 give 25.50, rounded to decimalPlaces with the
        // shared rounding mode.
        return importe.setScale(decimalPlaces, NumberFormatter.roundingMode);
    }

    /**
     * Prepara y ejecuta la sincronización de la cuenta, si fuese necesario
     */
    private void prepararSincronizacion() {
        // Si estamos añadiendo una línea nueva, no descargamos nada
        if (!accion.equals("documento_nueva_linea")) {
            setupAdjuntosList();

            // Sync messages go to procesarMensaje on the thread whose looper creates this Handler.
            Handler.Callback callback = this::procesarMensaje;

            sincronizarCuenta(new Handler(callback));
        }
    }

    /***
     * Refresca los campos de la vista
     */
    private void refrescarVista() {
        listaCombinaciones = new ArrayList<>();

        // Cargar grid de colores
        if (articulo.hasColorGrid()) {
            loadColorGrid();
        }

        // Los precios solo se recalculan en líneas nuevas o después de la primera carga
        if (fromCache || (!accion.equals("documento_nueva_linea") && primeraCarga)) ;
        else {
            // Lines taken from history keep their price when the rate option is "historico", and
            // they are marked with source 'H'.
            if (desdeHistorico && ajustes.getRatePriceOption().equals("historico")) {
                linea.setPriceSource('H');
            } else {
                // Blocked lines and gift lines never have their prices recalculated here.
                if (!linea.isBlocked() && !linea.isGift()) {
                    refreshPrecios(true);
                }
            }
        }

        updatePriceDisplay();

        if (articulo.hasSizeGrid()) {
            // Cargar grid de tallas
            loadSizeGrid();
        } else {
            database.open();
            // A null series code is looked up as a three-space key, the same key the price and
            // colour lookups use.
            List<SizeVariant> listaTallas = database.listByKeyAndName(articulo.getId(), linea.getSeriesCode() != null ? linea.getSeriesCode() : "   ");
            database.close();

            if (listaTallas.size() > 0) {
                // Si los puntos de todas las tallas = 0 las líneas se tratan como unidades individuales
                modoUnidadesCaja = Enrollment.hasPositiveScore(listaTallas);

                if (modoUnidadesCaja) {
                    // Sólo lo ponemos por defecto una única vez al añadir una línea nueva, no al modificarla
                    if (primeraCarga && accion.equals("documento_nueva_linea")) {
                        // Al introducir una línea con código de barras, ponemos los valores según
                        // la equivalencia de cajas del código leído
                        ArticleBarcodeRecord codigoLeido = null;
                        if (linea.getTitle2() != null) {
                            database.open();
                            codigoLeido = database.findByKey(linea.getTitle2());
                            database.close();
                        }

                        if (codigoLeido != null) {
                            linea.setBoxes(codigoLeido.getBoxFactor());
                            // Units come from the barcode's unit factor when it is positive.
                            // Otherwise they are the boxes times the first size's factor. Example:
                            // box factor 2, unit factor 0 and first factor 12 give 24 units.
                            float uds = (codigoLeido.getUnitFactor() > 0) ? codigoLeido.getUnitFactor() : (codigoLeido.getBoxFactor() * listaTallas.get(0).getFactor());
                            linea.setUnits(uds);
                            linea.setQuantity(uds);
                        } else {
                            float uds = listaTallas.get(0).getFactor();
                            // Por defecto se indica el valor de equivalencia del primer registro
                            if (ajustes.getDocStartQuantities().equals("cajas")) {
                                linea.setBoxes(1);
                                linea.setUnits(uds);
                                linea.setQuantity(uds);
                            } else {
                                // Any other start setting begins with one loose unit and no boxes.
                                linea.setBoxes(0);
                                linea.setUnits(1);
                                linea.setQuantity(1);
                            }

                            // Primero cargamos el precio del artículo y si corresponde aplicamos una oferta
                            aplicarOferta();
                            actualizarOfertas();
                        }
                    }

                    // In box mode, etDescuento shows the units and campoPrecio shows the boxes.
                    etDescuento.setText(NumberFormatter.formatFloat(linea.getUnits(), ajustes.getCompanyQuantityDecimals(), true));
                    campoPrecio.setText(NumberFormatter.formatFloat(linea.getBoxes(), ajustes.getCompanyQuantityDecimals(), true));

                    TextView tvCajasEstimado = findViewById(R.id.tvDocLineaCajasUds);
                    if (tvCajasEstimado != null) {
                        tvCajasEstimado.setText(String.format(getString(R.string.format_unidades_caja), NumberFormatter.formatFloat(linea.getBoxes(), ajustes.getCompanyQuantityDecimals(), true)));
                    }

                    // Click listeners are attached only when the line is editable. Otherwise both
                    // fields are disabled.
                    if (editable) {
                        etDescuento.setOnClickListener(this);
                        campoPrecio.setOnClickListener(this);
                    } else {
                        etDescuento.setEnabled(false);
                        campoPrecio.setEnabled(false);
                    }

                    findViewById(R.id.lytDocLineaCajasUds).setVisibility(View.VISIBLE);
                    findViewById(R.id.lytDocLineaCantidad).setVisibility(View.GONE);
                } else {
                    // Outside box mode, a new line starting at zero quantity is set to one.
                    if (primeraCarga && accion.equals("documento_nueva_linea") && linea.getQuantityValue() == 0) {
                        linea.setQuantity(1);
                    }
                }
            }

            database.open();
            boolean loteSeleccionado = database.isSelected(articulo.getId(), linea.getSectionId());
            database.close();

            // The lots section is shown only for unblocked lines whose article and section are
            // marked as selected.
            if (!linea.isBlocked() && loteSeleccionado) {
                showLotesInfo();
                findViewById(R.id.lytDocLineaLotes).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.lytDocLineaLotes).setVisibility(View.GONE);
            }
        }

        // Mostrar el IVA/Recargo solo si está habilitado en los ajustes
        if (ajustes.isVatPerArticle() && !linea.isBlocked()) {
            database.open();
            Exemption exemption = articulo.findExemption(database);
            database.close();

            // The exemption's min grade is shown as VAT and its max grade as surcharge. Without an
            // exemption, both show zero.
            if (exemption != null) {
                tvCodigo.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_iva), NumberFormatter.formatFloatDecimal(exemption.getMinGrade(), ajustes.getCompanyPriceDecimals(), true))));
                surchargeView.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_recargo), NumberFormatter.formatFloatDecimal(exemption.getMaxGrade(), ajustes.getCompanyPriceDecimals(), true))));
            } else {
                tvCodigo.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_iva), NumberFormatter.formatFloatDecimal(0, ajustes.getCompanyPriceDecimals(), true))));
                surchargeView.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_recargo), NumberFormatter.formatFloatDecimal(0, ajustes.getCompanyPriceDecimals(), true))));
            }
        }

        etPrecio.setText(NumberFormatter.formatFloat(linea.getUnitPrice(), ajustes.getCompanyPriceDecimals(), true));
        tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad), NumberFormatter.formatFloatDecimal(linea.getUnitPrice(), ajustes.getCompanyPriceDecimals(), true)));

        campoDescuento.setText(NumberFormatter.formatFloat(linea.getDiscount(), ajustes.getCompanyPriceDecimals(), true));

        // This runs after the price fields are written, so the badge and the struck-through
        // original price reflect the current unit price.
        actualizarOfertas();

        campoObservaciones.setText(linea.getNote() != null ? linea.getNote() : "");

        if (!articulo.hasSizeGrid()) {
            if (quantityView == null) {
                quantityView = findViewById(R.id.tvDocLineaCantidad);
            }

            quantityView.setText(NumberFormatter.formatFloatDecimal(linea.getQuantityValue(), ajustes.getCompanyQuantityDecimals(), true));
        }

        // Totals are computed last, after the quantities and combinations above have been set.
        showTotals(calcularCantidadTotal(), calcularImporte());
    }

    /**
     * Indica los índices de las combinaciones que tiene stock
     *
     * @param listaTallas lista de tallas
     *
     * @return índices de combinación con stock
     */
    private List<Integer> indicesConStock(List<SizeVariant> listaTallas) {
        // Indices are 1-based positions in listaTallas. Example: three sizes with stock only in
        // the second give [2].
        List<Integer> indices = new ArrayList<>();
        int indice = 1;

        database.open();
        for (SizeVariant sv : listaTallas) {
            if (database.findGroup(sv.getGroupId(), sv.getName(), sv.getSubgroup(), linea.getSectionId()).getStock() > 0) {
                indices.add(indice);
            }
            indice++;
        }
        database.close();

        return indices;
    }

    /**
     * Actualiza la información de precios y ofertas mostrada
     */
    private void actualizarOfertas() {
        database.open();

        if (articulo.hasSizeGrid()) {
            DocumentItem slaMasCaro = null;
            DocumentItem slaMasBarato = null;

            // Finds the cheapest and dearest combinations by amount. With an empty list both stay
            // null and the whole size-grid display below is skipped.
            for (int i = 0; i < listaCombinaciones.size(); i++) {
                DocumentItem sla = listaCombinaciones.get(i);

                if (i == 0) {
                    slaMasCaro = sla;
                    slaMasBarato = slaMasCaro;
                } else {
                    if (sla.getAmount() > slaMasCaro.getAmount()) {
                        slaMasCaro = sla;
                    }

                    if (sla.getAmount() < slaMasBarato.getAmount()) {
                        slaMasBarato = sla;
                    }
                }
            }

            if (slaMasBarato != null) {
                BigDecimal mbarato = NumberFormatter.floatToScaledBigDecimal(slaMasBarato.getAmount(), ajustes.getCompanyPriceDecimals());
                BigDecimal mcaro = NumberFormatter.floatToScaledBigDecimal(slaMasCaro.getAmount(), ajustes.getCompanyPriceDecimals());

                // Equal scaled prices show a single unit price. Otherwise a min–max range is
                // shown.
                if (mbarato.compareTo(mcaro) == 0) {
                    tvImporteUnidad.setText(String.format(LocaleUtils.getLocale(), getString(R.string.format_importe_unidad), NumberFormatter.formatFloatDecimal(slaMasBarato.getAmount(),
                            ajustes.getCompanyPriceDecimals(), true)));
                } else {
                    tvImporteUnidad.setText(String.format(getString(R.string.format_importe_euros_intervalo), NumberFormatter.formatFloatDecimal(slaMasBarato.getAmount(),
                            ajustes.getCompanyPriceDecimals(), true), NumberFormatter.formatFloatDecimal(slaMasCaro.getAmount(), ajustes.getCompanyPriceDecimals(), true)));
                }

                SalePrice precioBarato = database
                        .getRecord(linea.getOfferId(), linea.getSeriesCode() != null ? linea.getSeriesCode() : "   ", slaMasBarato.getWeight(), linea.getTariffId());

                SalePrice precioCaro = database
                        .getRecord(linea.getOfferId(), linea.getSeriesCode() != null ? linea.getSeriesCode() : "   ", slaMasCaro.getWeight(), linea.getTariffId());

                // The original prices are compared only when both extremes have a price record.
                if (precioBarato != null && precioCaro != null) {
                    BigDecimal origenBarato = NumberFormatter.floatToScaledBigDecimal(precioBarato.getAmount(), ajustes.getCompanyPriceDecimals());
                    BigDecimal origenCaro = NumberFormatter.floatToScaledBigDecimal(precioCaro.getAmount(), ajustes.getCompanyPriceDecimals());

                    // Sólo mostramos la etiqueta de precio de cliente si el precio introducido para algún color es el de CODARTCLI
                    if (linea.getPriceSource() != 'O') {
                        boolean usarOferta = false;
                        for (int i = 0; i < listaCombinaciones.size(); i++) {
                            DocumentItem sla = listaCombinaciones.get(i);
                            BigDecimal importeCombinacion = NumberFormatter.floatToScaledBigDecimal(sla.getAmount(), ajustes.getCompanyPriceDecimals());

                            ArticleColorEntity datacolor = database
                                    .getRow(articulo.getId(), linea.getSeriesCode() != null ? linea.getSeriesCode() : "   ", documento.getHeaderId(), sla.getWeight());

                            if (datacolor != null && importeCombinacion
                                    .compareTo(NumberFormatter.floatToScaledBigDecimal(datacolor.getPrice(), ajustes.getCompanyPriceDecimals())) == 0) {
                                usarOferta = true;
                            }
                        }

                        if (usarOferta) {
                            showOfferBadge(R.drawable.ic_action_precio_cliente, getString(R.string.info_precio_codartcli));
                        }
                    } else {
                        database.open();
                        Evaluation oferta = linea.findOffer(database, documento.getHeaderId());
                        database.close();

                        if (oferta != null) {
                            BigDecimal origenOferta = NumberFormatter.floatToScaledBigDecimal(oferta.getMinScore(), ajustes.getCompanyPriceDecimals());

                            // The offer badge needs every combination to equal the offer price, or
                            // the offer price to be zero. An empty combination list counts as a
                            // match. The line discount must also equal the offer's max score,
                            // unless that score is zero.
                            boolean usarOferta = true;
                            for (int i = 0; i < listaCombinaciones.size(); i++) {
                                DocumentItem sla = listaCombinaciones.get(i);
                                BigDecimal importeCombinacion = NumberFormatter.floatToScaledBigDecimal(sla.getAmount(), ajustes.getCompanyPriceDecimals());

                                if (importeCombinacion.compareTo(origenOferta) != 0) {
                                    usarOferta = false;
                                }

                                if (!usarOferta) {
                                    break;
                                }
                            }

                            if ((origenOferta.compareTo(BigDecimal.ZERO) == 0 || usarOferta) && (oferta.getMaxScore() == 0 || oferta.getMaxScore() == linea.getDiscount())) {
                                showOfferBadge(R.drawable.ic_action_precio_oferta, (linea.isGift() ? getString(R.string.info_precio_oferta_regalo) : "") + oferta.getTitle());
                            } else {
                                offerNameView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Tenemos el mismo color mas barato que el de menor precio y el mismo color mas caro que el de mayor precio
                    if (NumberFormatter.floatToScaledBigDecimal(slaMasBarato.getAmount(), ajustes.getCompanyPriceDecimals()).compareTo(origenBarato) == 0 && NumberFormatter
                            .floatToScaledBigDecimal(slaMasCaro.getAmount(), ajustes.getCompanyPriceDecimals()).compareTo(origenCaro) == 0) {
                        originalAmountView.setVisibility(View.GONE);
                    } else {
                        // Si no se está aplicando el precio original, lo mostramos tachado
                        if (origenBarato.compareTo(origenCaro) == 0) {
                            originalAmountView.setText(String.format(getString(R.string.format_importe_euros), NumberFormatter.formatDecimal(origenBarato, ajustes.getCompanyPriceDecimals(), true)));
                        } else {
                            originalAmountView.setText(String.format(getString(R.string.format_importe_euros_intervalo), NumberFormatter.formatDecimal(origenBarato,
                                    ajustes.getCompanyPriceDecimals(), true), NumberFormatter.formatDecimal(origenCaro, ajustes.getCompanyPriceDecimals(), true)));
                        }
                        originalAmountView.setVisibility(View.VISIBLE);
                        originalAmountView.setPaintFlags(originalAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }
            }
        } else {
            SalePrice precio = database.getRecord(articulo.getId(), linea.getSeriesCode() != null ? linea.getSeriesCode() : "   ", 0, linea.getTariffId());

            if (precio != null) {
                BigDecimal origen = NumberFormatter.floatToScaledBigDecimal(precio.getAmount(), ajustes.getCompanyPriceDecimals());

                ArticleColorEntity dataColor = database.getRow(articulo.getId(), linea.getSeriesCode() != null ? linea.getSeriesCode() : "   ", documento.getHeaderId(), 0);

                // The badge depends on the price source: 'E' is stepped, 'O' is offer and 'H' is
                // history. Any other source shows the client-price badge only when the client
                // colour price equals the unit price. 'H' is still matched even though it follows
                // default, because case order does not affect matching.
                switch (linea.getPriceSource()) {
                    case 'E':
                        showOfferBadge(R.drawable.ic_action_precio_escalonado, getString(R.string.info_precio_escalonado));
                        break;
                    case 'O':
                        database.open();
                        Evaluation oferta = linea.findOffer(database, documento.getHeaderId());
                        database.close();

                        if (oferta != null) {
                            BigDecimal origenOferta;
                            ArticleOffer ofertaArticulo = null;

                            // For level 'P' offers, the article's own offer price is used when it
                            // is positive. Otherwise the offer's min score is the offer price.
                            if (oferta.getLevel() == 'P') {
                                List<ArticleOffer> listaRegistros = oferta.loadResults(database);

                                for (int i = 0; i < listaRegistros.size(); i++) {
                                    if (linea.getOfferId() == listaRegistros.get(i).getId()) {
                                        ofertaArticulo = listaRegistros.get(i);
                                        break;
                                    }
                                }

                                if (ofertaArticulo != null && ofertaArticulo.getPrice() > 0) {
                                    origenOferta = NumberFormatter.floatToScaledBigDecimal(ofertaArticulo.getPrice(), ajustes.getCompanyPriceDecimals());
                                } else {
                                    origenOferta = NumberFormatter.floatToScaledBigDecimal(oferta.getMinScore(), ajustes.getCompanyPriceDecimals());
                                }
                            } else {
                                origenOferta = NumberFormatter.floatToScaledBigDecimal(oferta.getMinScore(), ajustes.getCompanyPriceDecimals());
                            }

                            boolean usarOferta = origenOferta.compareTo(NumberFormatter.floatToScaledBigDecimal(linea.getUnitPrice(), ajustes.getCompanyPriceDecimals())) == 0;

                            if ((origenOferta.compareTo(BigDecimal.ZERO) == 0 || usarOferta) && (oferta.getMaxScore() == 0 || oferta.getMaxScore() == linea.getDiscount())) {
                                showOfferBadge(R.drawable.ic_action_precio_oferta, (linea.isGift() ? getString(R.string.info_precio_oferta_regalo) : "") + oferta.getTitle());
                            } else {
                                offerNameView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    default:
                        if (dataColor != null && dataColor.getPrice() > 0) {
                            BigDecimal origenPrecio = NumberFormatter.floatToScaledBigDecimal(dataColor.getPrice(), ajustes.getCompanyPriceDecimals());

                            if (origenPrecio.compareTo(NumberFormatter.floatToScaledBigDecimal(linea.getUnitPrice(), ajustes.getCompanyPriceDecimals())) == 0) {
                                showOfferBadge(R.drawable.ic_action_precio_cliente, getString(R.string.info_precio_codartcli));
                            } else {
                                offerNameView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case 'H':
                        showOfferBadge(R.drawable.ic_action_history, getString(R.string.info_precio_historial));
                        break;
                }

                // El precio de la línea difiere del precio original
                if (origen.compareTo(NumberFormatter.floatToScaledBigDecimal(linea.getUnitPrice(), ajustes.getCompanyPriceDecimals())) != 0) {
                    // Si no se está aplicando el precio original, lo mostramos tachado
                    originalAmountView.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(origen, ajustes.getCompanyPriceDecimals(), true)));
                    originalAmountView.setVisibility(View.VISIBLE);
                    originalAmountView.setPaintFlags(originalAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    originalAmountView.setVisibility(View.GONE);
                }
            }
        }

        // This fallback name for offer lines is only applied when no badge text was set by the
        // branches above.
        if (linea.getPriceSource() == 'O') {
            database.open();
            Evaluation oferta = linea.findOffer(database, documento.getHeaderId());
            database.close();

            if (oferta != null && oferta.getTitle() != null) {
                if (offerNameView.getText().toString().isEmpty()) {
                    String nombre;

                    // An empty title builds the upper-case offer label plus a name chosen by offer
                    // kind. Unknown kinds leave just the label and a space.
                    if (oferta.getTitle().isEmpty()) {
                        nombre = getString(R.string.label_oferta).toUpperCase() + " ";

                        try {
                            switch (oferta.getKind()) {
                                case 'P':
                                    nombre += getString(R.string.label_proveedor).toUpperCase();
                                    break;
                                case 'A':
                                    nombre += articulo.getName().toUpperCase();
                                    break;
                                case 'F':
                                    nombre += articulo.findFamily(database).getName().toUpperCase();
                                    break;
                                case 'M':
                                    nombre += articulo.findBrand(database).getName().toUpperCase();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        nombre = oferta.getTitle();
                    }

                    showOfferBadge(R.drawable.ic_action_precio_oferta, nombre);
                }
            }
        }

        database.close();
    }

    /**
     * Sincronizar cuenta
     *
     * @param handler controlador
     */
    private void sincronizarCuenta(Handler handler) {
        // Nothing happens, and the handler gets no message, unless the device is online, note2 is
        // set and a Google account is signed in.
        if (NetworkUtils.isConnected(this)) {
            if (linea.getNote2() != null) {
                database.open();
                // The codes are read synchronously before the Drive call, so the callback receives
                // a fixed list.
                final List<DocumentSection> codigos = database.listOptions(documento.getYear(), documento.getSeries(), documento.getType(), documento.getNumber(), linea.getCount());
                database.close();

                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                if (account != null) {
                    DriveService driveService = DriveRepository.createDriveService(this, account, getString(R.string.app_name));
                    DriveRepository repository = new DriveRepository(driveService);

                    // The listener is bound to the activity, so Play services remove it when the
                    // activity stops and the callback does not run afterwards.
                    repository.listFiles(linea.getNote2())
                            .addOnSuccessListener(this, list -> sincronizarArticulos(codigos, handler, list));
                }
            }
        }
    }

    /**
     * Aplica una oferta al artículo si procede
     */
    private void aplicarOferta() {
        // When article-code pricing has priority and the price came from source 'P', no offer is
        // applied and no field is rewritten.
        if (ajustes.isDocPriorityByArticleCode() && (linea.getPriceSource() == 'P')) return;

        boolean precio = false;

        database.open();

        // Precio escalonado según la cantidad
        if (documento.appliesRecargo(database)) {
            // The stepped price is checked before the offer. Once it has set a price, the offer
            // below can no longer replace that price, only the discount.
            PrecioEscalonado oferta = database.getPrice(linea.getOfferId(), linea.getQuantityValue());

            if (oferta != null) {
                if (oferta.getPrice() != 0) {
                    linea.setPrice(oferta.getPrice());
                    linea.setPriceSource('E');

                    precio = true;

                    showOfferBadge(R.drawable.ic_action_precio_escalonado, getString(R.string.info_precio_escalonado));
                }
                // The stepped factor sets the discount rate even when the stepped price is zero.
                linea.setDiscountRate(oferta.getFactor());
            }
        }

        if (documento.appliesRetention(database)) {
            Evaluation oferta = database.findUnitAt(String.valueOf(articulo.getId()), documento.getDate(), linea.getTariffId(), documento.getHeaderId(), linea.getQuantityValue());

            if (oferta != null) {
                linea.setPriceSource('O');
                linea.setOfferName(oferta.getCode());
                linea.setOfferType(oferta.getKind());

                if (!precio && oferta.getMinScore() != 0) {
                    linea.setPrice(oferta.getMinScore());
                    linea.setDiscountType('N');

                    precio = true;
                }
                // A non-zero offer max score overrides any discount rate set by the stepped price
                // and sets discount type 'D'.
                if (oferta.getMaxScore() != 0) {
                    linea.setDiscountRate(oferta.getMaxScore());
                    linea.setDiscountType('D');
                    precio = true;
                }
            }

            // The source is 'O' but no price was set, so the badge is hidden and prices are
            // recalculated.
            if (!precio && linea.getPriceSource() == 'O') {
                TextView tvOferta = findViewById(R.id.tvDocLineaOfertaNombre);
                ImageView imgOferta = findViewById(R.id.imgDocLineaOferta);
                tvOferta.setVisibility(View.GONE);
                imgOferta.setVisibility(View.GONE);

                refreshPrecios(true);
            }
        }

        // No price was applied, so the offer badge is hidden.
        if (!precio) {
            TextView tvOferta = findViewById(R.id.tvDocLineaOfertaNombre);
            ImageView imgOferta = findViewById(R.id.imgDocLineaOferta);
            tvOferta.setVisibility(View.GONE);
            imgOferta.setVisibility(View.GONE);
        }

        // The fields are always rewritten from the line at the end, whatever was applied above.
        etPrecio.setText(NumberFormatter.formatFloat(linea.getUnitPrice(), ajustes.getCompanyPriceDecimals(), true));
        tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad), NumberFormatter.formatFloatDecimal(linea.getUnitPrice(), ajustes.getCompanyPriceDecimals(), true)));

        campoDescuento.setText(NumberFormatter.formatFloat(linea.getDiscount(), ajustes.getCompanyPriceDecimals(), true));

        database.close();
    }

}
