/*
 * Runs the Android screen that creates or edits one material line of a work service. It loads the
 * article's colours, sizes, boxes and units, lots, warehouse stock and VAT, and works out the
 * line's unit price and rounded total. onCreate builds or loads the line from intent extras or
 * saved state, initViews finds and wires the widgets, and cargarLinea fills them. Grid taps and
 * the dialogs they open call back into the listener methods, which change linea, lineasTalla and
 * the shown totals. Pricing is spread over mostrarCajas, aplicarPrecioEscalonado,
 * actualizarOfertas and actualizarImporteOriginal, which share the same line and flags. Saving
 * runs guardarLinea in one transaction on a worker thread.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import app.catalog.ColorAdapter;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.dialog.AmountDialog;
import app.dialog.CajasPrecioDialog;
import app.dialog.CantidadDialog;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.QuantityDialog;
import app.dialog.QuantityPriceDialog;
import app.dialog.RadioSelectionDialog;
import app.dialog.WarehouseDialogFragment;
import app.jobs.Service;
import app.jobs.ServiceMaterial;
import app.jobs.ServiceMaterialItem;
import app.document.model.Article;
import app.document.model.ArticleBarcodeRecord;
import app.document.model.ArticleColor;
import app.document.model.ArticleColorEntity;
import app.document.model.ArticleOffer;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.Assortment;
import app.document.model.AssortmentLine;
import app.document.model.Brand;
import app.document.model.Lot;
import app.document.model.ArticleLine;
import app.document.model.StockLot;
import app.document.model.Offer;
import app.document.model.TaxRate;
import app.document.model.Family;
import app.document.model.PrecioEscalonado;
import app.document.model.PriceList;
import app.document.model.SizeVariant;
import app.document.model.StockInfo;
import app.document.model.SalePrice;
import app.document.model.Warehouse;
import app.prefs.AppSettings;
import app.util.AppFlags;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;
import app.workorder.info.MaterialDetalleAdapter;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActArticuloStock;
import es.brasalor.mobile.features.catalog.ui.ActVisorImagen;
import es.brasalor.mobile.features.docs.ui.LotesDialogFragment;
import es.brasalor.mobile.ui.widget.ExpandableHeightGridView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Receives clicks from the colour and size grids and results from the quantity, price, box,
 * amount, message, radio and warehouse dialogs through the listener interfaces listed here.
 * Dialogs get this activity through setListener or an equivalent setter before they are shown, and
 * onCreate re-attaches it to the dialogs it finds by tag after a restore.
 */
public class ActServicioTrabajoMaterial extends AppCompatActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener,
				CantidadDialog.CantidadListener, QuantityPriceDialog.QuantityPriceListener,
				QuantityDialog.QuantityListener, CajasPrecioDialog.CajasPrecioListener,
				AmountDialog.AmountDialogListener, MessageDialog.ButtonListener,
				RadioSelectionDialog.RadioListener, WarehouseDialogFragment.OnWarehouseSelectedListener {

	/**
	 * Compared against "linea_nueva" and "linea_modificar". It is read from the "servicio_accion"
	 * extra or from saved state, and it decides how the line is obtained, whether prices are
	 * computed on the first load, the button captions, which menu items show, and whether back
	 * deletes the line.
	 */
	private static String lineaAccion;
	private AppSettings config;
	/**
	 * Shared facade. Each method here opens it before a group of reads or writes and closes it
	 * afterwards, including helpers called while it is already open.
	 */
	private DatabaseFacade database;
	/**
	 * Adapter of the colour grid. It is null for articles without colours, and also after the
	 * stock filter is toggled until cargarColores builds a new one.
	 */
	private ColorAdapter colorAdapter;
	/**
	 * Adapter of the size grid, built by cargarTallas over lineasTalla. Its size positions start
	 * at 1, so adapter position p matches lineasTalla index p - 1, and position 0 is never a size.
	 */
	private MaterialDetalleAdapter tallaAdapter;
	private Service servicio;
	/**
	 * One ServiceMaterialItem per size of the current colour, and empty for articles without
	 * sizes. Totals, saving and the size dialogs read and write quantities, boxes and prices here.
	 */
	private List<ServiceMaterialItem> lineasTalla;
	/**
	 * Decimals of the computed total. initViews takes them from the tariff of the service's client
	 * when getTrack finds one, else from the company price decimals, so initViews must run before
	 * any total is computed.
	 */
	private int decimales;
	/**
	 * The line being edited. insertarCombinacion replaces it with a fresh line after each saved
	 * combination, so code that keeps a reference must read it again afterwards.
	 */
	private ServiceMaterial linea;
	/**
	 * Either the last earlier line of the service with a sized article, found by cargarTallas, or
	 * the line just saved by insertarCombinacion. The load-previous-sizes menu item copies its
	 * sizes.
	 */
	private ServiceMaterial lineaAnterior;
	/**
	 * Article of the line. onCreate uses an empty Article(0, 0) when none is loaded, so later code
	 * calls it without null checks.
	 */
	private Article articulo;
	private String rutaImagen;

	/**
	 * True until the article image's first pre-draw. While it is true, a line opened for change
	 * keeps its stored price in cargarLinea and actualizarImporteOriginal, and reloads after that
	 * recompute it.
	 */
	private boolean primeraCarga = true;
	/**
	 * Set when the activity is rebuilt from saved state. Sizes then come from linea.getMeasures
	 * instead of the database, and prices are not recomputed on that load.
	 */
	private boolean restaurado = false;
	/**
	 * Stock-only filter for colours and sizes. When it is set, dialog navigation walks
	 * posicionesStock instead of every adapter position.
	 */
	private boolean soloStock;
	/**
	 * Set once a combination has been saved, so back returns result 1552 instead of
	 * RESULT_CANCELED.
	 */
	private boolean combinacionInsertada = false;
	/**
	 * False when the service status is not 0 or 1 or the line isArchived. Editing listeners are
	 * then left off, fields are disabled and the footer buttons are hidden.
	 */
	private boolean lineaModificable = true;
	/**
	 * Whether the promotion menu item is on. While it is on, the maximum-discount check is skipped
	 * and a typed discount keeps the current modality instead of 'Z'.
	 */
	private boolean promocionAplicada = false;
	/**
	 * Set by cargarSurtidos when the article's series has assortments. A colour change then resets
	 * the assortment caption, and loading previous sizes copies the assortment.
	 */
	private boolean tieneSurtidos;
	/**
	 * Visibility of the load-previous-sizes menu item. It is set when an earlier line of the
	 * service has a sized article with size rows for its colour.
	 */
	private boolean tieneTallaAnterior = false;
	/**
	 * Passed to getLineByIndex and listMeasures. It becomes true once insertarCombinacion saves a
	 * line, and it picks the snackbar text after previous sizes are loaded.
	 */
	private boolean esCombinacion = false;
	/**
	 * Box mode, set from ArticleLine.hasPositiveScore over the article's size rows. When true,
	 * quantities are entered as boxes and units instead of one quantity.
	 */
	private boolean modoUnidadesCaja;
	/**
	 * When the screen is opened from history, only the size with id tallaHistorico starts with the
	 * line's quantity. It defaults to -1 otherwise.
	 */
	private boolean desdeHistorico = false;
	private int tallaHistorico = -1;
	/**
	 * Set when a scanned code equals a size's code. The size grid selection is then cleared after
	 * a colour change or a new combination.
	 */
	private boolean coincidenciaStock;
	/**
	 * Adapter positions, starting at 1, of sizes with stock above zero in the line's warehouse. It
	 * is only used while soloStock is set.
	 */
	private List<Integer> posicionesStock;


	private TextView importeView;
	private TextView importeOriginalView;
	private TextView colorSelView;
	private TextView cantidadView;
	private TextView lotesInfoView;
	private TextView infoStockView;
	private TextView stockArticuloView;
	private TextView reservadoView;
	private TextView pendienteView;
	private TextView ivaView;
	private TextView recargoView;
	private TextView totalView;
	private TextView ofertaNombreView;
	private TextView almacenInfoView;

	private EditText cajasSurtidoEdit;
	private EditText cajasEdit;
	private EditText unidadesEdit;
	private EditText precioEdit;
	private EditText dtoEdit;
	private EditText observacionEdit;
	private EditText conceptoLibreEdit;
	private EditText numSerieEdit;

	private View surtidoView;
	private View lotesView;

	private ImageView imagenArticuloView;

	private ExpandableHeightGridView coloresGrid;
	private ExpandableHeightGridView tallasGrid;

	private LinearLayout cabeceraLayout;
	private RelativeLayout contenedorLayout;
	private CoordinatorLayout coordinatorLayout;

	private MenuItem favoritoItem;
	private MenuItem promocionItem;
	private MenuItem cargarTallaAnteriorItem;

	private Button insertarButton;
	private Button insertarCombButton;

	/**
	 * Applies the colour at the given grid position. It sets the line's section code, thumbnail
	 * and caption, recomputes the price for that colour, updates the size prices or the stock and
	 * box fields, then the warehouse stock, offers and totals. It is called from grid taps, after
	 * the stock filter or tariff changes, for an intent colour and for a new combination.
	 */
	private void seleccionarColor(int position) {
		database.open();

		// Coloca el item del color registrado
		ArticleColor color = colorAdapter.getItem(position);
		// A null item clears the section code, and nothing after the image is updated in that
		// case.
		linea.setSectionCode(color != null ? color.getCode() : null);

		rutaImagen = (color != null) ? color.getPhotoPath() : null;
		if (rutaImagen != null) {
			// The thumbnail is looked up by file name in the mini items directory, not at the
			// stored path. For example, a stored path ending in x.jpg loads x.jpg from that
			// directory.
			String rutaMini = FileTools.getMinItemsDir(getApplicationContext()) + (new File(rutaImagen)).getName();
			Picasso.get().load(new File(rutaMini)).into(imagenArticuloView);
		} else {
			Picasso.get().load(R.drawable.img_photo_error).into(imagenArticuloView);
		}

		// Carga los subtitulos del color seleccionado
		if (color != null) {
			// Recomputes the line price for the new colour before the sizes read it. false defers
			// the offer refresh to the end of this method.
			mostrarCajas(false);
			String code = color.getCode();
			// The colour name comes from findByKey2 on the code. A null or empty name shows
			// nothing after the code in the caption.
			String name = database.findByKey2(color.getCode()).getName();

			colorSelView.setText(Html.fromHtml(String.format(getString(R.string.format_color_seleccionado),
					config.getCompanyColorDesc(), code, name == null || name.isEmpty() ? "" : name)));

			colorAdapter.setSelectedPosition(position);
			colorAdapter.notifyDataSetChanged();

			if (articulo.hasSizes()) {
				// With the stock filter on, stock positions are recalculated for the new colour.
				// An empty size list keeps the previous positions.
				if (soloStock) {
					List<SizeVariant> qt = database.listByKeyAndName(articulo.getId(), (linea.getColor() != null) ? linea.getColor() : "   ");
					if (qt.size() > 0) {
						posicionesStock = calcularPosicionesStock(qt);
					}
				}

				// Establece la nueva tarifa para todas las tallas
				float tarifaPrecio;
				for (int i = 0; i < lineasTalla.size(); i++) {
					// Each size starts from the line price just set by mostrarCajas. Unless the
					// line is an offer, a stock-tracked article takes that size's own tariff value
					// for the current tariff instead, when that size has a tariff row.
					tarifaPrecio = linea.getPrice();

					// Si la línea no tiene oferta se recoge el precio de tarifa de cada talla
					if (linea.getPriceOrigin() != 'O' && articulo.isStockTracked()) {
						SalePrice tarifaTalla = database.getRecord(articulo.getId(),
								(linea.getColor() != null) ? linea.getColor() : "   ",
								lineasTalla.get(i).getLimit(), linea.getRate());
						if (tarifaTalla != null) {
							tarifaPrecio = tarifaTalla.getPrice();
						}
					}

					lineasTalla.get(i).setLevel(linea.getLineNumber());
					lineasTalla.get(i).setPrice(tarifaPrecio);
				}
				// The assortment caption goes back to none for the new colour. The line's type key
				// is not changed here.
				if (tieneSurtidos) {
					TextView vistaSurtido = findViewById(R.id.tvSpnServLineaSurtidoText);
					vistaSurtido.setText(getText(R.string.valor_ninguno));
				}

				// Actualiza la vista de las existencias para todas las tallas del color seleccionado
				if (tallaAdapter != null) {
					// The adapter receives the new colour code as its search key, so it shows that
					// colour's per-size data.
					tallaAdapter.setSearchKey(color.getCode());
					tallaAdapter.notifyDataSetChanged();
				}
			} else {
				// Articles without sizes use size 0 for their stock lookup.
				mostrarExistencias(articulo.getId(), color.getCode(), 0);

				// En modo unidades caja se actualizan las cajas y unidades del color seleccionado
				if (modoUnidadesCaja) {
					// The box and unit fields are refreshed here because mostrarCajas does not
					// write them.
					cajasEdit.setText(NumberFormatter.formatFloat(linea.getAmount(), config.getCompanyQuantityDecimals(), true));
					unidadesEdit.setText(NumberFormatter.formatFloat(linea.getQuantity(), config.getCompanyQuantityDecimals(), true));
				}
			}

			// Actualizamos la vista del almacén si tiene configurada la opcion de almacen por línea
			if (config.isCompanyWarehousePerLine() && lineaModificable && !linea.isFreeLine()) {

				// Obtenemos el almacen de la linea de servicio
				int almacenId = linea.getWarehouse();
				// The warehouse caption changes only when the warehouse exists and has a stock row
				// for this colour. Otherwise the previous text stays.
				Warehouse almacen = database.getInfo(almacenId);
				if (almacen != null) {

					// Obtenemos las existencias del articulo en el almacen de la linea
					StockInfo rec = database.findOneByArticuloIDAndColor(linea.getArticleId(), color.getCode(), almacen.getId());
					if (rec != null) {
						String textoExistencias;
						float cantidad;

						// Obtenemos el modo de display de stock configurado en los ajustes
						switch (config.getStockDisplay()) {
							// The figure follows the stock display setting: available, available
							// without purchases, or physical stock for any other value.
							case "disponible":
								cantidad = rec.getAvailable();
								break;
							case "disponible_sincompras":
								cantidad = rec.getAvailableNoPurchases();
								break;
							default:
								cantidad = rec.getStock();
								break;
						}

						// Obtenemos el texto informando el nombre del almacen y las existencias
						textoExistencias = almacen.getName() + "\n" +
								cantidad;

						// Asignamos el texto y el nombre del almacen a la vista del spinner
						almacenInfoView.setText(textoExistencias);
						TextView textoSpinner = findViewById(R.id.tvSpinnerTextAlmacen);
						textoSpinner.setText(almacen.getName());
					}
				}
			}

			// Offers are refreshed last, so the badge and the struck-through tariff reflect the
			// price set above.
			actualizarOfertas();
			mostrarTotales(calcularCantidadTotal(), calcularImporteTotal());
		}

		database.close();

		// After a scanned code matched a size, the size grid selection is cleared once the new
		// colour has loaded.
		if (coincidenciaStock)
			limpiarSeleccion();
	}

	private void cambiarCantidad(String operador) {
		// Steps the quantity by one or flips its sign. For quantity 3, "sumar" gives 4, "restar"
		// gives 2, "signo" gives -3, and any other word keeps 3. Zero and negative results are
		// allowed.
		float cantidad = linea.getQuantity();
		switch (operador) {
			case "sumar":
				cantidad = linea.getQuantity() + 1;
				break;
			case "restar":
				cantidad = linea.getQuantity() - 1;
				break;
			case "signo":
				cantidad = -linea.getQuantity();
				break;
			default:
				break;
		}

		// The result goes through aplicarCantidad, so tiers and offers are evaluated again for the
		// new quantity.
		aplicarCantidad(NumberFormatter.floatToBigDecimal(cantidad));
	}

	private void aplicarCantidad(BigDecimal cantidad) {
		cantidadView.setText(NumberFormatter.formatFloatDecimal(cantidad.floatValue(),
				config.getCompanyQuantityDecimals(),
				true));
		linea.setQuantity(cantidad.floatValue());

		// Free lines keep their typed price, because tiers and offers only apply to article lines.
		if (!linea.isFreeLine()) {
			// A line from history keeps its historic price unless the price option is "tarifa".
			// Offers are refreshed either way.
			if (!desdeHistorico || config.getRatePriceOption().equals("tarifa")) {
				aplicarPrecioEscalonado();
			}
			actualizarOfertas();
		}

		// The single line quantity is the total here, because this method is only reached from the
		// stepper and the quantity field, which are wired only for articles without sizes.
		mostrarTotales(linea.getQuantity(), calcularImporteTotal());
	}

	/**
	 * Método para calcular las unidades totales introducidas para una línea de artículo de servicio.
	 * @return Float con la cantidad total.
	 */
	private float calcularCantidadTotal() {
		// Sized articles sum their size quantities; for example, 2 + 0 + 3 gives 5. Every other
		// article, in box mode or not, uses the line quantity, which in box mode holds the units.
		float cantidad;
		// Si el artículo tiene configurado el modo unidades cajas y no tiene tallas calculamos el total.
		if (modoUnidadesCaja && !articulo.hasSizes()) {
			cantidad = linea.getQuantity();
		}
		// Si es un artículo con tallas vamos recorriendo todas las tallas y vamos sumando las cantidades.
		else if (articulo.hasSizes()) {
			cantidad = 0;
			for (int i = 0; i < lineasTalla.size(); i++) {
				cantidad += lineasTalla.get(i).getQuantity();
			}
		} else {
			cantidad = linea.getQuantity();
		}

		return cantidad;
	}

	/**
	 * Método para calcular el importe total de una línea de un servicio.
	 * @return BigDecimal con el importe total.
	 */
	private BigDecimal calcularImporteTotal() {
		// Total is quantity times price after the percent discount, rounded to decimales. For
		// example, price 10.00 with 15 % off takes 1.50 off for 8.50 each, and 3 units give 25.50.
		// With sizes, each size uses its own price: 10 × 2 and 12 × 1 with 10 % off give 9 × 2 +
		// 10.8 = 28.80.
		BigDecimal cantidad1;
		BigDecimal importeTotal = BigDecimal.ZERO;
		BigDecimal importePrecio = NumberFormatter.floatToScaledBigDecimal(linea.getPrice(), config.getCompanyPriceDecimals());
		BigDecimal dto = NumberFormatter.floatToBigDecimal(linea.getDiscountPercent());

		// Si hay descuento se aplica al precio.
		if (dto.compareTo(BigDecimal.ZERO) > 0) {
			// Scale 10 keeps the percentage exact enough before multiplying. Rounding uses the
			// formatter's mode.
			BigDecimal div1 = dto.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode);
			BigDecimal descuento = importePrecio.multiply(div1);
			// The discount amount is written to the line as a side effect. With sizes, each size
			// overwrites it in turn.
			linea.setDiscountAmount(descuento.floatValue());

			importePrecio = importePrecio.subtract(descuento);
		}

		// Si hay tallaje se multiplica cada talla por la cantidad y se suma.
		if (lineasTalla != null && lineasTalla.size() > 0) {
			// With sizes, the line price above is not used. Each size's own price is discounted
			// and multiplied by that size's quantity.
			for (int i = 0; i < lineasTalla.size(); i++) {
				ServiceMaterialItem linTalla = lineasTalla.get(i);
				BigDecimal tallaPrecio = NumberFormatter.floatToScaledBigDecimal(linTalla.getPrice(),
						config.getCompanyPriceDecimals());

				// Si hay descuento se aplica al precio.
				if (dto.compareTo(BigDecimal.ZERO) > 0) {
					BigDecimal div2 = dto.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode);
					BigDecimal desc = tallaPrecio.multiply(div2);
					linea.setDiscountAmount(desc.floatValue());

					tallaPrecio = tallaPrecio.subtract(desc);
				}

				cantidad1 = NumberFormatter.floatToBigDecimal(linTalla.getQuantity());
				importeTotal = importeTotal.add(cantidad1.multiply(tallaPrecio));
			}
		}
		// Si el artículo tiene configurado el modo unidades cajas y no tiene tallas
		// multiplicamos el precio por las unidades.
		else if (modoUnidadesCaja && !articulo.hasSizes()) {
			// In box mode the line quantity holds the unit count, so the price multiplies the
			// units.
			cantidad1 = NumberFormatter.floatToBigDecimal(linea.getQuantity());
			importeTotal = importeTotal.add(importePrecio.multiply(cantidad1));
		}
		// Si el artículo no tiene tallas multiplicamos el precio por la cantidad.
		else if (!articulo.hasSizes()) {
			cantidad1 = NumberFormatter.floatToBigDecimal(linea.getQuantity());
			importeTotal = importeTotal.add(cantidad1.multiply(importePrecio));
		}

		// A sized article with an empty size list falls through every branch and totals zero.
		return importeTotal.setScale(decimales, NumberFormatter.roundingMode);
	}

	private void cargarLinea() {
		// The size list starts empty on every load; cargarTallas refills it for sized articles,
		// and for others it stays empty.
		lineasTalla = new ArrayList<>();

		// Colours load first, because cargarColores may set the line's section code, which the
		// price, size and stock lookups below depend on.
		if (articulo.hasColors()) {
			cargarColores();
		}

		// Prices are computed for a new line, or on any reload after the first draw. A restored
		// line, or one opened for change, keeps its stored price on the first load.
		if (!restaurado &&
				(lineaAccion.equals("linea_nueva") || !primeraCarga)) {
			// From history with the "historico" option, the line gets modality 'H' and the history
			// badge instead of a computed price.
			if (desdeHistorico && config.getRatePriceOption().equals("historico")) {
				linea.setModality('H');
				mostrarOferta(R.drawable.ic_action_history,
						getString(R.string.info_precio_historial));
			} else if (!linea.isArchived()) {
				// Archived lines keep their price. Others go through mostrarCajas, which also
				// refreshes the offer badge when passed true.
				mostrarCajas(true);
			}
		}

		actualizarImporteOriginal();

		if (articulo.hasSizes()) {
			cargarTallas();
		} else {
			List<SizeVariant> qty;

			database.open();
			qty = database.listByKeyAndName(articulo.getId(),
					(linea.getColor() != null) ? linea.getColor() : "   ");
			database.close();

			// Box mode only applies when the article has size rows for this colour. Without rows
			// the quantity is left as it is.
			if (qty.size() > 0) {
				modoUnidadesCaja = ArticleLine.hasPositiveScore(qty);

				if (modoUnidadesCaja) {
					// Default boxes and units are set only on the first load of a new line, so
					// later reloads keep what the user entered.
					if (primeraCarga && lineaAccion.equals("linea_nueva")) {
						ArticleBarcodeRecord barcode = null;

						if (linea.getDescription() != null) {
							database.open();
							barcode = database.findByKey(linea.getDescription());
							database.close();
						}

						// A scanned barcode gives the boxes (getBoxes) and the units:
						// getUnits when positive, otherwise factor × boxes. Example:
						// factor 12 and 2 boxes give 24 units. The units go to both setSecondTerm
						// and setQuantity.
						if (barcode != null) {
							float boxes = barcode.getBoxes();
							linea.setFirstTerm(boxes);
							float price = barcode.getUnits() > 0 ? barcode.getUnits() : qty.get(0).getUnitsPerBox() * boxes;
							linea.setSecondTerm(price);
							linea.setQuantity(price);
						} else {
							float boxes = qty.get(0).getUnitsPerBox();

							// The "cajas" setting starts with one box of units-per-box units; for
							// example, 12 per box gives 1 box and 12 units. Otherwise the line
							// starts at 0 boxes and 1 unit.
							if (config.getDocDefaultQuantities().equals("cajas")) {
								linea.setFirstTerm(1);
								linea.setSecondTerm(boxes);
								linea.setQuantity(boxes);
							} else {
								linea.setFirstTerm(0);
								linea.setSecondTerm(1);
								linea.setQuantity(1);
							}

							// Tiers and offers depend on the quantity just set, so they are
							// applied again. The barcode branch above does not do this.
							aplicarPrecioEscalonado();
							actualizarOfertas();
						}
					}

					// The box field shows linea.getAmount and the units field the line quantity,
					// both with the company quantity decimals.
					cajasEdit.setText(NumberFormatter.formatFloat(linea.getAmount(), config.getCompanyQuantityDecimals(), true));
					unidadesEdit.setText(NumberFormatter.formatFloat(linea.getQuantity(), config.getCompanyQuantityDecimals(), true));

					TextView tvUnidadesCaja = findViewById(R.id.tvServLineaCajasUds);
					if (tvUnidadesCaja != null) {
						tvUnidadesCaja.setText(String.format(getString(R.string.format_unidades_caja),
								NumberFormatter.formatFloat(linea.getQuantity(), config.getCompanyQuantityDecimals(), true)));
					}

					// On a read-only line the fields are disabled instead of given listeners, so
					// no box dialog can open.
					if (lineaModificable) {
						cajasEdit.setOnClickListener(this);
						unidadesEdit.setOnClickListener(this);
					} else {
						cajasEdit.setEnabled(false);
						unidadesEdit.setEnabled(false);
					}

					// Box mode replaces the single quantity stepper with the boxes and units
					// fields.
					findViewById(R.id.lytServLineaCajasUds).setVisibility(View.VISIBLE);
					findViewById(R.id.lytServLineaCantidad).setVisibility(View.GONE);
				} else if (primeraCarga && lineaAccion.equals("linea_nueva") && linea.getQuantity() == 0) {
					// Outside box mode, the first load of a new line never starts at quantity
					// zero.
					linea.setQuantity(1);
				}
			}

			database.open();
			// Lots show when database.isSelected returns true for the article and the line's
			// warehouse, but never for free lines.
			boolean lotesMostrar = database.isSelected(articulo.getId(), linea.getWarehouse());
			database.close();
			if (!linea.isFreeLine() && lotesMostrar) {
				cargarLotes();
				findViewById(R.id.lytServLineaLotes).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.lytServLineaLotes).setVisibility(View.GONE);
			}
		}

		// VAT and surcharge come from the article's tax code. When none is found, both show 0.
		if (config.isVatPerArticle() && !linea.isFreeLine()) {
			TaxRate iva;
			database.open();
			iva = database.findExemption(articulo.getIva());
			database.close();

			if (iva != null) {
				ivaView.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_iva),
						NumberFormatter.formatFloatDecimal(iva.getMinGrade(), config.getCompanyPriceDecimals(), true))));

				recargoView.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_recargo),
						NumberFormatter.formatFloatDecimal(iva.getMaxGrade(), config.getCompanyPriceDecimals(), true))));
			} else {
				ivaView.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_iva),
						NumberFormatter.formatFloatDecimal(0, config.getCompanyPriceDecimals(), true))));

				recargoView.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_recargo),
						NumberFormatter.formatFloatDecimal(0, config.getCompanyPriceDecimals(), true))));
			}
		}

		// Price, unit price and discount are filled from the line after all pricing steps above
		// have run.
		precioEdit.setText(NumberFormatter.formatFloat(linea.getPrice(), config.getCompanyPriceDecimals(), true));
		importeView.setText(String.format(getString(R.string.format_importe_unidad),
				NumberFormatter.formatFloatDecimal(linea.getPrice(), config.getCompanyPriceDecimals(), true)));
		dtoEdit.setText(NumberFormatter.formatFloat(linea.getDiscountPercent(), config.getCompanyPriceDecimals(), true));
		actualizarOfertas();
		observacionEdit.setText((linea.getObservation() != null) ? linea.getObservation() : "");

		if (!articulo.hasSizes()) {
			// cantidadView is looked up again when initViews did not assign it, for example for an
			// article without colours on a read-only line.
			if (cantidadView == null)
				cantidadView = findViewById(R.id.tvServLineaCantidad);

			cantidadView.setText(NumberFormatter.formatFloat(linea.getQuantity(),
					config.getCompanyQuantityDecimals(),
					true));
		}

		// A null serial leaves the field as initViews left it.
		if (linea.getSerial() != null) {
			numSerieEdit.setText(linea.getSerial());
		}

		// Totals are recomputed last, so they use the final price, discount and sizes.
		mostrarTotales(calcularCantidadTotal(), calcularImporteTotal());
	}

	/**
	 * Obtiene las posiciones del adaptador que tienen stock.
	 * @param items Lista de items del adaptador.
	 * @return Lista de posiciones con stock.
	 */
	private List<Integer> calcularPosicionesStock(List<SizeVariant> items) {
		// Returns the adapter positions, starting at 1, of items whose stock in the line's
		// warehouse is above zero. For example, stocks 0, 5 and 2 give [2, 3]. An empty list gives
		// an empty result.
		List<Integer> posiciones = new ArrayList<>();
		database.open();
		int posicion = 1;
		for (SizeVariant ar : items) {
			if (database.findGroup(ar.getArticleId(),
					ar.getColorCode(),
					ar.getSizeId(),
					linea.getWarehouse()).getStock() > 0) {
				posiciones.add(posicion);
			}
			posicion++;
		}

		database.close();

		return posiciones;
	}

	/**
	 * Muestra el importe de la línea y el origen de su precio (cliente, escalonado u oferta).
	 */
	private void actualizarOfertas() {
		// Refreshes the unit-price text, the price-origin badge and the struck-through tariff from
		// the line's current prices, without changing any price. Prices are compared after scaling
		// to the company price decimals, so only the shown decimals count.
		database.open();

		ArticleOffer articuloOferta = null;
		// For sizes, the cheapest and dearest size lines are found by price. The first size seeds
		// both, so a single size gives equal minimum and maximum.
		if (articulo.hasSizes()) {
			ServiceMaterialItem tallaMax = null;
			ServiceMaterialItem tallaMin = null;
			for (int i = 0; i < lineasTalla.size(); i++) {
				ServiceMaterialItem linTalla = lineasTalla.get(i);
				if (i == 0) {
					tallaMax = linTalla;
					tallaMin = tallaMax;
				} else {
					if (linTalla.getPrice() > tallaMax.getPrice()) {
						tallaMax = linTalla;
					}
					if (linTalla.getPrice() < tallaMin.getPrice()) {
						tallaMin = linTalla;
					}
				}
			}

			if (tallaMin != null) {
				// Equal prices show one unit price; different ones show a range, for example 9.50
				// to 12.00.
				if (NumberFormatter.floatToScaledBigDecimal(tallaMin.getPrice(), config.getCompanyPriceDecimals())
						.compareTo(NumberFormatter.floatToScaledBigDecimal(tallaMax.getPrice(), config.getCompanyPriceDecimals())) == 0) {
					importeView.setText(String.format(LocaleUtils.getLocale(), getString(R.string.format_importe_unidad),
							NumberFormatter.formatFloatDecimal(tallaMin.getPrice(), config.getCompanyPriceDecimals(), true)));
				} else {
					importeView.setText(String.format(getString(R.string.format_importe_euros_intervalo),
							NumberFormatter.formatFloatDecimal(tallaMin.getPrice(), config.getCompanyPriceDecimals(), true),
							NumberFormatter.formatFloatDecimal(tallaMax.getPrice(), config.getCompanyPriceDecimals(), true)));
				}

				String color = (linea.getColor() != null) ? linea.getColor() : "   ";
				// Tariff prices are fetched for the same two sizes. The badge and strike-through
				// are only updated when both rows exist.
				SalePrice tarifaMin = database.getRecord(linea.getArticleId(), color, tallaMin.getLimit(), linea.getRate());
				SalePrice tarifaMax = database.getRecord(linea.getArticleId(), color, tallaMax.getLimit(), linea.getRate());
				if (tarifaMin != null && tarifaMax != null) {
					BigDecimal precioTarifaMin = NumberFormatter.floatToScaledBigDecimal(tarifaMin.getPrice(), config.getCompanyPriceDecimals());
					BigDecimal precioTarifaMax = NumberFormatter.floatToScaledBigDecimal(tarifaMax.getPrice(), config.getCompanyPriceDecimals());

					if (linea.getPriceOrigin() != 'O') {
						// Se indica precio de cliente si alguna talla lo tiene aplicado.
						boolean precioCliente = false;
						// Any size whose price equals its customer price row from getRow turns on
						// the customer-price badge.
						for (int i = 0; i < lineasTalla.size(); i++) {
							ServiceMaterialItem linTalla = lineasTalla.get(i);
							BigDecimal precioTalla = NumberFormatter.floatToScaledBigDecimal(linTalla.getPrice(), config.getCompanyPriceDecimals());
							ArticleColorEntity precioArticuloCliente = database.getRow(articulo.getId(), color,
									servicio.getSubtypeId(), linTalla.getLimit());
							if (precioArticuloCliente != null && precioTalla.compareTo(
									NumberFormatter.floatToScaledBigDecimal(precioArticuloCliente.getPrice(), config.getCompanyPriceDecimals())) == 0) {
								precioCliente = true;
							}
						}

						if (precioCliente) {
							mostrarOferta(R.drawable.ic_action_precio_cliente,
									getString(R.string.info_precio_codartcli));
						} else {
							ofertaNombreView.setVisibility(View.GONE);
						}
					} else {
						database.open();
						// Offer lines show the offer title only when every size equals
						// getMinScore, or getMinScore is zero, and getMaxScore is zero or equals
						// getDiscountPercent. Otherwise the name is hidden.
						Offer oferta = linea.loadRecord(database, servicio.getSubtypeId());
						database.close();

						if (oferta != null) {
							BigDecimal precioOferta = NumberFormatter.floatToScaledBigDecimal(oferta.getMinScore(), config.getCompanyPriceDecimals());
							boolean mismoPrecio = true;
							for (int i = 0; i < lineasTalla.size(); i++) {
								if (NumberFormatter.floatToScaledBigDecimal(lineasTalla.get(i).getPrice(), config.getCompanyPriceDecimals())
										.compareTo(precioOferta) != 0) {
									mismoPrecio = false;
								}
								if (!mismoPrecio) {
									break;
								}
							}

							if (precioOferta.compareTo(BigDecimal.ZERO) != 0 && !mismoPrecio
									|| oferta.getMaxScore() != 0 && oferta.getMaxScore() != linea.getDiscountPercent()) {
								ofertaNombreView.setVisibility(View.GONE);
							} else {
								mostrarOferta(R.drawable.ic_action_precio_oferta,
										(linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "") +
												oferta.getTitle());
							}
						}
					}

					// When the cheapest and dearest sizes both equal their tariff prices, the
					// struck-through tariff is hidden. Otherwise the tariff, or tariff range, is
					// shown struck through.
					if (NumberFormatter.floatToScaledBigDecimal(tallaMin.getPrice(), config.getCompanyPriceDecimals()).compareTo(precioTarifaMin) == 0
							&& NumberFormatter.floatToScaledBigDecimal(tallaMax.getPrice(), config.getCompanyPriceDecimals()).compareTo(precioTarifaMax) == 0) {
						importeOriginalView.setVisibility(View.GONE);
					} else {
						if (precioTarifaMin.compareTo(precioTarifaMax) == 0) {
							importeOriginalView.setText(String.format(getString(R.string.format_importe_euros),
									NumberFormatter.formatDecimal(precioTarifaMin, config.getCompanyPriceDecimals(), true)));
						} else {
							importeOriginalView.setText(String.format(getString(R.string.format_importe_euros_intervalo),
									NumberFormatter.formatDecimal(precioTarifaMin, config.getCompanyPriceDecimals(), true),
									NumberFormatter.formatDecimal(precioTarifaMax, config.getCompanyPriceDecimals(), true)));
						}

						importeOriginalView.setVisibility(View.VISIBLE);
						importeOriginalView.setPaintFlags(importeOriginalView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
				}
			}
		} else {
			// Without sizes, every check uses size 0 and the single line price.
			String color = (linea.getColor() != null) ? linea.getColor() : "   ";
			SalePrice tarifa = database.getRecord(articulo.getId(), color, 0, linea.getRate());
			if (tarifa != null) {
				BigDecimal precioTarifa = NumberFormatter.floatToScaledBigDecimal(tarifa.getPrice(), config.getCompanyPriceDecimals());
				ArticleColorEntity precioArticuloCliente = database.getRow(articulo.getId(), color, servicio.getSubtypeId(), 0);
				char tipoPrecio = linea.getPriceOrigin();

				// The badge follows the line's price origin: 'E' shows tiered, 'O' the offer, and
				// anything else the customer price when that price is positive and equals the line
				// price.
				if (tipoPrecio == 'E') {
					mostrarOferta(R.drawable.ic_action_precio_escalonado,
							getString(R.string.info_precio_escalonado));
				} else if (tipoPrecio == 'O') {
					database.open();
					Offer oferta = linea.loadRecord(database, servicio.getSubtypeId());
					database.close();

					if (oferta != null) {
						BigDecimal precioOferta;
						// For apply type 'P', the article's own row in the offer wins when its
						// price is positive. For example, with getMinScore 8 and an article row of
						// 7.50, the line price is compared with 7.50.
						if (oferta.getApplyType() == 'P') {
							List<ArticleOffer> articulosOferta = oferta.loadResults(database);
							for (int i = 0; i < articulosOferta.size(); i++) {
								if (linea.getArticleId() == articulosOferta.get(i).getArticleId()) {
									articuloOferta = articulosOferta.get(i);
									break;
								}
							}

							if (articuloOferta != null && articuloOferta.getPrice() > 0) {
								precioOferta = NumberFormatter.floatToScaledBigDecimal(articuloOferta.getPrice(), config.getCompanyPriceDecimals());
							} else {
								precioOferta = NumberFormatter.floatToScaledBigDecimal(oferta.getMinScore(), config.getCompanyPriceDecimals());
							}
						} else {
							precioOferta = NumberFormatter.floatToScaledBigDecimal(oferta.getMinScore(), config.getCompanyPriceDecimals());
						}

						boolean mismoPrecio = precioOferta.compareTo(
								NumberFormatter.floatToScaledBigDecimal(linea.getPrice(), config.getCompanyPriceDecimals())) == 0;
						if (precioOferta.compareTo(BigDecimal.ZERO) != 0 && !mismoPrecio
								|| oferta.getMaxScore() != 0 && oferta.getMaxScore() != linea.getDiscountPercent()) {
							ofertaNombreView.setVisibility(View.GONE);
						} else {
							mostrarOferta(R.drawable.ic_action_precio_oferta,
									(linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "") +
											oferta.getTitle());
						}
					}
				} else {
					if (precioArticuloCliente != null && precioArticuloCliente.getPrice() > 0) {
						if (NumberFormatter.floatToScaledBigDecimal(precioArticuloCliente.getPrice(), config.getCompanyPriceDecimals())
								.compareTo(NumberFormatter.floatToScaledBigDecimal(linea.getPrice(), config.getCompanyPriceDecimals())) == 0) {
							mostrarOferta(R.drawable.ic_action_precio_cliente,
									getString(R.string.info_precio_codartcli));
						} else {
							ofertaNombreView.setVisibility(View.GONE);
						}
					} else {
						ofertaNombreView.setVisibility(View.GONE);
					}
				}

				// The tariff price is struck through whenever it differs from the line price,
				// whatever the origin.
				if (precioTarifa.compareTo(NumberFormatter.floatToScaledBigDecimal(linea.getPrice(), config.getCompanyPriceDecimals())) != 0) {
					importeOriginalView.setText(String.format(getString(R.string.format_importe_euros_sep),
							NumberFormatter.formatDecimal(precioTarifa, config.getCompanyPriceDecimals(), true)));
					importeOriginalView.setVisibility(View.VISIBLE);
					importeOriginalView.setPaintFlags(importeOriginalView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					importeOriginalView.setVisibility(View.GONE);
				}
			}
		}

		// Si la oferta no tiene título se compone a partir de su nivel.
		if (linea.getPriceOrigin() == 'O') {
			// A second pass fills in an offer title when the steps above left the offer name
			// empty.
			database.open();
			Offer oferta = linea.loadRecord(database, servicio.getSubtypeId());
			database.close();

			if (oferta != null && oferta.getTitle() != null && ofertaNombreView.getText().toString().isEmpty()) {
				String titulo;
				// An empty title is built from the offer kind: 'A' uses the article name, 'F' the
				// family name, 'M' the brand alias and 'P' a fixed word. Any other kind leaves
				// just the prefix.
				if (oferta.getTitle().isEmpty()) {
					titulo = "OFERTA ";
					try {
						char nivel = oferta.getKind();
						if (nivel == 'A') {
							titulo = "OFERTA " + articulo.getName().toUpperCase();
						} else if (nivel == 'F') {
							titulo = "OFERTA " + database.getFamily(articulo.getFamily()).getName().toUpperCase();
						} else if (nivel == 'M') {
							titulo = "OFERTA " + database.getBrand(articulo.getBrand()).getAlias().toUpperCase();
						} else if (nivel == 'P') {
							titulo = "OFERTA " + "PROVEEDOR";
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				} else {
					titulo = oferta.getTitle();
				}

				mostrarOferta(R.drawable.ic_action_precio_oferta, titulo);
			}
		}

		database.close();
	}

	/**
	 * Obtiene el precio escalonado para esta línea de artículo.
	 */
	private void aplicarPrecioEscalonado() {
		// Returns at once when article-code priority is on and the line already has origin 'P', so
		// the customer price is kept.
		if (config.isDocPriorityByArticleCode() && linea.getPriceOrigin() == 'P')
			return;

		// Si el servicio admite precio escalonado y hay alguno para la cantidad de la línea se aplica.
		boolean isPriceEscalado = false;
		database.open();
		PrecioEscalonado precioEscalonado;
		// A tier for the line's quantity is only looked up when servicio.isClosable. A tier price
		// of 0 does not replace the price, but its getDiscount still goes to setWritten.
		if (servicio.isClosable(database)
				&& (precioEscalonado = database.getPrecioEscalonado(linea.getArticleId(), linea.getQuantity())) != null) {
			if (precioEscalonado.getPrice() != 0) {
				linea.setPrice(precioEscalonado.getPrice());
				linea.setModality('E');
				mostrarOferta(R.drawable.ic_action_precio_escalonado,
						getString(R.string.info_precio_escalonado));
				isPriceEscalado = true;
			}

			linea.setWritten(precioEscalonado.getDiscount());
		}

		// A matching offer then sets modality 'O', its code and its kind, even after a tier. Its
		// getMinScore replaces the price only when no tier price was applied and it is non-zero,
		// and a non-zero getMaxScore goes to setWritten.
		if (servicio.hasOffers(database)) {
			Offer ofertaArticulo = database.getArticleOffer(String.valueOf(articulo.getId()),
					servicio.getStartCalendar(),
					linea.getRate(),
					servicio.getSubtypeId(),
					linea.getQuantity());

			if (ofertaArticulo != null) {
				linea.setModality('O');
				linea.setOfferCode(ofertaArticulo.getCode());
				linea.setLevelCode(ofertaArticulo.getKind());
				if (!isPriceEscalado && ofertaArticulo.getMinScore() != 0) {
					linea.setPrice(ofertaArticulo.getMinScore());
					linea.setLevel('N');
				}

				if (ofertaArticulo.getMaxScore() != 0) {
					linea.setWritten(ofertaArticulo.getMaxScore());
					linea.setLevel('D');
				}
			}
		}

		// The fields are rewritten even when nothing changed above.
		precioEdit.setText(NumberFormatter.formatFloat(linea.getPrice(), config.getCompanyPriceDecimals(), true));
		importeView.setText(String.format(getString(R.string.format_importe_unidad),
				NumberFormatter.formatFloatDecimal(linea.getPrice(), config.getCompanyPriceDecimals(), true)));
		dtoEdit.setText(NumberFormatter.formatFloat(linea.getDiscountPercent(), config.getCompanyPriceDecimals(), true));

		database.close();
	}

	/**
	 * Sets the toolbar title and paints the header, buttons, panels and system bars by service
	 * status. It runs at the end of initViews, because it uses cabeceraLayout and the insert
	 * buttons found there.
	 */
	private void configurarBarra() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (linea.isFreeLine()) {
				if (lineaAccion.equals("linea_nueva"))
					toolbar.setTitle(getString(R.string.title_activity_act_documento_linea_concepto_insertar));
				else
					toolbar.setTitle(getString(R.string.title_activity_act_documento_articulo_concepto_modificar) + linea.getDescription());
			} else {
				toolbar.setTitle(getString(R.string.title_activity_act_documento_articulo_configurar) + articulo.getName());
			}

			Window window = getWindow();
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor and
			// setNavigationBarColor below to take effect.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// A status outside 0 to 4 matches no case and keeps the layout's own colours.
			switch (servicio.getStatus()) {
				case 0: // No enviado
					cabeceraLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
					toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
					insertarButton.setBackgroundResource(R.drawable.selector_button_action);
					insertarCombButton.setBackgroundResource(R.drawable.selector_button_action);

					findViewById(R.id.lytServLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundContainer));
					findViewById(R.id.tvServLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_background_light));
					findViewById(R.id.lytServLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
					findViewById(R.id.lytServLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
					findViewById(R.id.lytServLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
					findViewById(R.id.tblServLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
					findViewById(R.id.lytServLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
					findViewById(R.id.lytServLineaNumSerie).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));

					window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
					window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
					break;
				case 1: // Finalizado
					cabeceraLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
					toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
					insertarButton.setBackgroundResource(R.drawable.selector_button_action_finalizado);
					insertarCombButton.setBackgroundResource(R.drawable.selector_button_action_finalizado);

					findViewById(R.id.lytServLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background));
					findViewById(R.id.tvServLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background_light));
					findViewById(R.id.lytServLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
					findViewById(R.id.lytServLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
					findViewById(R.id.lytServLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
					findViewById(R.id.tblServLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
					findViewById(R.id.lytServLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
					findViewById(R.id.lytServLineaNumSerie).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));

					window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
					window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
					break;
				// States 2 and 4 leave the insert buttons' backgrounds unchanged; only the panels
				// and bars are repainted.
				case 2: // Enviado
					cabeceraLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
					toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));

					findViewById(R.id.lytServLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background));
					findViewById(R.id.tvServLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background_light));
					findViewById(R.id.lytServLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
					findViewById(R.id.lytServLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
					findViewById(R.id.lytServLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
					findViewById(R.id.tblServLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
					findViewById(R.id.lytServLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
					findViewById(R.id.lytServLineaNumSerie).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));

					window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
					window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
					break;
				case 3: // Enviado y modificado
					cabeceraLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
					toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
					insertarButton.setBackgroundResource(R.drawable.selector_button_action_modificado);
					insertarCombButton.setBackgroundResource(R.drawable.selector_button_action_modificado);

					findViewById(R.id.lytServLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background));
					findViewById(R.id.tvServLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background_light));
					findViewById(R.id.lytServLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
					findViewById(R.id.lytServLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
					findViewById(R.id.lytServLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
					findViewById(R.id.tblServLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
					findViewById(R.id.lytServLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
					findViewById(R.id.lytServLineaNumSerie).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));

					window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
					window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
					break;
				case 4: // Enviado y finalizado
					cabeceraLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
					toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));

					findViewById(R.id.lytServLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background));
					findViewById(R.id.tvServLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background_light));
					findViewById(R.id.lytServLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
					findViewById(R.id.lytServLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
					findViewById(R.id.lytServLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
					findViewById(R.id.tblServLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
					findViewById(R.id.lytServLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
					findViewById(R.id.lytServLineaNumSerie).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));

					window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
					window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
					break;
			}

			// The toolbar becomes the action bar only after it is styled, and onCreate then turns
			// on its up arrow.
			setSupportActionBar(toolbar);
		}
	}

	/**
	 * Shows stock, reserved and pending figures for an article, colour key and size. With the
	 * "total" setting it asks for warehouse 0 under the all-warehouses label, otherwise for the
	 * line's warehouse. Stock at or below zero is drawn in the alert colour, and a missing row
	 * leaves the previous figures.
	 */
	private void mostrarExistencias(int codigo, String categoriaDos, int qty) {
		int almacenId;
		String almacenInfo;
		StockInfo mainGroups;

		database.open();
		if (config.getDefaultStockValue().equals("total")) {
			almacenInfo = getString(R.string.value_existencias_almacen_todos);
			almacenId = 0;
		} else {
			almacenId = linea.getWarehouse();
			Warehouse warehous = database.getInfo(almacenId);
			almacenInfo = (warehous != null) ? warehous.getName() : "";
		}

		infoStockView.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_existencias), almacenInfo)));

		mainGroups = database.findGroup(codigo,
				categoriaDos,
				qty,
				almacenId);
		database.close();

		if (mainGroups != null) {
			if (mainGroups.getStock() <= 0) {
				stockArticuloView.setTextColor(ContextCompat.getColor(this, R.color.colorAlertText));
			} else {
				stockArticuloView.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
			}

			stockArticuloView.setText(NumberFormatter.formatFloatDecimal(mainGroups.getStock(),
					config.getCompanyQuantityDecimals(),
					true));

			reservadoView.setText(NumberFormatter.formatFloatDecimal(mainGroups.getReserved(),
					config.getCompanyQuantityDecimals(),
					true));
			pendienteView.setText(NumberFormatter.formatFloatDecimal(mainGroups.getPending(),
					config.getCompanyQuantityDecimals(),
					true));
		}
	}

	/**
	 * Muestra el importe original, uno distinto a la tarifa de la línea, si procede de alguna promoción o descuento.
	 */
	private void actualizarImporteOriginal() {
		// Runs only when pricing is live: not from history, or with option "tarifa". For a new
		// line or a reload it shows the applied price and strikes through the tariff when they
		// differ. For a restored line, or a changed line on its first load, it only turns the
		// promotion on for origin 'X'.
		if (!desdeHistorico ||
				config.getRatePriceOption().equals("tarifa")) {
			if (!restaurado &&
					(lineaAccion.equals("linea_nueva") || !primeraCarga)) {
				// originalMin starts at zero, the fallback when no tariff or offer price is found.
				BigDecimal originalMin = BigDecimal.ZERO;
				BigDecimal originalMax;
				String color = (linea.getColor() != null) ? linea.getColor() : "   ";

				database.open();

				if (articulo.hasSizes()) {
					// Precios mínimo y máximo de tarifa entre las tallas del artículo.
					SalePrice qty = database.findMinPriceByColor(articulo.getId(), color, linea.getRate());
					// For sizes, qty from findMinPriceByColor and qty1 from getSummary bound the
					// tariff range. Both must exist, otherwise the unit text below shows zero.
					SalePrice qty1 = database.getSummary(articulo.getId(), color, linea.getRate());

					if (qty != null && qty1 != null) {
						switch (linea.getPriceOrigin()) {
							case 'O':
								Offer ofertaArticulo = database.getArticleOffer(String.valueOf(articulo.getId()),
										servicio.getStartCalendar(),
										linea.getRate(),
										servicio.getSubtypeId(),
										linea.getQuantity());

								// An offer with a non-zero getMinScore sets both ends of the range
								// to that price; otherwise the tariff range stays.
								if (ofertaArticulo != null && ofertaArticulo.getMinScore() != 0) {
									originalMin = NumberFormatter.floatToScaledBigDecimal(ofertaArticulo.getMinScore(), config.getCompanyPriceDecimals());
									originalMax = NumberFormatter.floatToScaledBigDecimal(ofertaArticulo.getMinScore(), config.getCompanyPriceDecimals());
								} else {
									originalMin = NumberFormatter.floatToScaledBigDecimal(qty.getPrice(), config.getCompanyPriceDecimals());
									originalMax = NumberFormatter.floatToScaledBigDecimal(qty1.getPrice(), config.getCompanyPriceDecimals());
								}

								if (ofertaArticulo != null) {
									mostrarOferta(R.drawable.ic_action_precio_oferta,
											(linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "") +
													ofertaArticulo.getTitle());
								}
								break;
							case 'P':
								// Customer prices replace the range only when both the qty and
								// qty1 sizes have a positive customer price.
								ArticleColorEntity articuloClienteMin = database.getRow(articulo.getId(), color, servicio.getSubtypeId(), qty.getSizeId());
								ArticleColorEntity articuloClienteMax = database.getRow(articulo.getId(), color, servicio.getSubtypeId(), qty1.getSizeId());

								if (articuloClienteMin != null && articuloClienteMin.getPrice() > 0 && articuloClienteMax != null && articuloClienteMax.getPrice() > 0) {
									originalMin = NumberFormatter.floatToScaledBigDecimal(articuloClienteMin.getPrice(), config.getCompanyPriceDecimals());
									originalMax = NumberFormatter.floatToScaledBigDecimal(articuloClienteMax.getPrice(), config.getCompanyPriceDecimals());
								} else {
									originalMin = NumberFormatter.floatToScaledBigDecimal(qty.getPrice(), config.getCompanyPriceDecimals());
									originalMax = NumberFormatter.floatToScaledBigDecimal(qty1.getPrice(), config.getCompanyPriceDecimals());
								}
								break;
							default:
								originalMin = NumberFormatter.floatToScaledBigDecimal(qty.getPrice(), config.getCompanyPriceDecimals());
								originalMax = NumberFormatter.floatToScaledBigDecimal(qty1.getPrice(), config.getCompanyPriceDecimals());
								break;
						}

						// The struck-through text is the tariff range, and it shows only when the
						// applied range differs from it.
						BigDecimal mindecimal = NumberFormatter.floatToScaledBigDecimal(qty.getPrice(), config.getCompanyPriceDecimals());
						BigDecimal max = NumberFormatter.floatToScaledBigDecimal(qty1.getPrice(), config.getCompanyPriceDecimals());

						// Se tacha el importe de tarifa si difiere del aplicado.
						if (mindecimal.compareTo(originalMin) == 0 && max.compareTo(originalMax) == 0) {
							importeOriginalView.setVisibility(View.GONE);
						} else {
							if (mindecimal.compareTo(max) == 0) {
								importeOriginalView.setText(String.format(LocaleUtils.getLocale(), getString(R.string.format_importe_euros),
										NumberFormatter.formatFloatDecimal(qty.getPrice(), config.getCompanyPriceDecimals(), true)));
							} else {
								importeOriginalView.setText(String.format(getString(R.string.format_importe_euros_intervalo),
										NumberFormatter.formatFloatDecimal(qty.getPrice(), config.getCompanyPriceDecimals(), true),
										NumberFormatter.formatFloatDecimal(qty1.getPrice(), config.getCompanyPriceDecimals(), true)));
							}

							importeOriginalView.setVisibility(View.VISIBLE);
							importeOriginalView.setPaintFlags(importeOriginalView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						}
					} else {
						originalMax = originalMin;
					}
				} else {
					// Without sizes, precio is the applied price: the offer's getMinScore for 'O',
					// the customer price for 'Z', else the tariff. Each falls back to the tariff,
					// and then to zero.
					SalePrice qty = database.getRecord(articulo.getId(), color, 0, linea.getRate());
					BigDecimal precio;

					switch (linea.getPriceOrigin()) {
						case 'O':
							Offer ofertaArticulo = database.getArticleOffer(String.valueOf(articulo.getId()),
									servicio.getStartCalendar(),
									linea.getRate(),
									servicio.getSubtypeId(),
									linea.getQuantity());

							if (ofertaArticulo != null && ofertaArticulo.getMinScore() != 0) {
								precio = NumberFormatter.floatToScaledBigDecimal(ofertaArticulo.getMinScore(), config.getCompanyPriceDecimals());
							} else if (qty != null) {
								precio = NumberFormatter.floatToScaledBigDecimal(qty.getPrice(), config.getCompanyPriceDecimals());
							} else {
								precio = originalMin;
							}

							if (ofertaArticulo != null)
								mostrarOferta(R.drawable.ic_action_precio_oferta,
										(linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "") +
												ofertaArticulo.getTitle());
							break;
						case 'Z':
							ArticleColorEntity articuloCliente = database.getRow(articulo.getId(), color, servicio.getSubtypeId(), 0);

							if (articuloCliente != null && articuloCliente.getPrice() > 0) {
								precio = NumberFormatter.floatToScaledBigDecimal(articuloCliente.getPrice(), config.getCompanyPriceDecimals());
							} else if (qty != null) {
								precio = NumberFormatter.floatToScaledBigDecimal(qty.getPrice(), config.getCompanyPriceDecimals());
							} else {
								precio = originalMin;
							}
							break;
						default:
							precio = (qty != null) ? NumberFormatter.floatToScaledBigDecimal(qty.getPrice(), config.getCompanyPriceDecimals()) : originalMin;
							break;
					}

					// The tariff is struck through only when a row exists and its price differs
					// from the applied one.
					if (qty != null && NumberFormatter.floatToScaledBigDecimal(qty.getPrice(), config.getCompanyPriceDecimals()).compareTo(precio) != 0) {
						importeOriginalView.setText(
								String.format(
										getString(R.string.format_importe_euros_sep),
										NumberFormatter.formatDecimal(
												NumberFormatter.floatToScaledBigDecimal(qty.getPrice(), config.getCompanyPriceDecimals()), config.getCompanyPriceDecimals(), true)));

						importeOriginalView.setVisibility(View.VISIBLE);
						importeOriginalView.setPaintFlags(importeOriginalView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						importeOriginalView.setVisibility(View.GONE);
					}

					// originalMin becomes the applied price, so the unit text below shows it.
					// originalMax is only read for sized articles.
					originalMax = originalMin;
					originalMin = precio;
				}

				database.close();

				// A sized article with different ends shows a range, for example 9.50 to 12.00;
				// otherwise one unit price.
				if (articulo.hasSizes() && originalMin.compareTo(originalMax) != 0) {
					importeView.setText(String.format(getString(R.string.format_importe_euros_intervalo),
							NumberFormatter.formatDecimal(originalMin, config.getCompanyPriceDecimals(), true),
							NumberFormatter.formatDecimal(originalMax, config.getCompanyPriceDecimals(), true)));
				} else {
					importeView.setText(String.format(getString(R.string.format_importe_unidad),
							NumberFormatter.formatDecimal(originalMin, config.getCompanyPriceDecimals(), true)));
				}
			} else if (linea.getPriceOrigin() == 'X') {
				// A line saved with origin 'X' reopens with the promotion on, and the menu item,
				// if it is already built, reads as unmark.
				promocionAplicada = true;
				if (promocionItem != null) {
					promocionItem.setTitle(getString(R.string.menu_opc_docarticulo_promocion_desmarcar));
				}
			}
		}
	}

	/**
	 * Muestra el nombre de la oferta con el título y el icono suministrados.
	 *
	 * @param icono  Identificador del icono de la oferta.
	 * @param titulo Título de la oferta.
	 */
	private void mostrarOferta(int icono, String titulo) {
		// Shows the badge text and icon. An icon that cannot be loaded hides the icon but keeps
		// the text.
		TextView view = findViewById(R.id.tvServLineaOfertaNombre);
		ImageView ivIcono = findViewById(R.id.imgServLineaOferta);

		view.setText(titulo);
		view.setVisibility(View.VISIBLE);
		try {
			ivIcono.setImageDrawable(ContextCompat.getDrawable(this, icono));
			ivIcono.setVisibility(View.VISIBLE);
		} catch (Exception exception) {
			ivIcono.setVisibility(View.GONE);
			exception.printStackTrace();
		}
	}

	/**
	 * Writes the quantity and total into the HTML totals template. Both are HTML-escaped first,
	 * the pending-amount colour goes in as a hex string, the total uses decimales and the quantity
	 * the company quantity decimals.
	 */
	private void mostrarTotales(float cantidad, BigDecimal total) {
		String formatCantidad = NumberFormatter.formatFloatDecimal(cantidad,
				config.getCompanyQuantityDecimals(),
				true);

		String formatTotal = NumberFormatter.formatDecimal(total, decimales, true);
		String htmlCantidad = TextUtils.htmlEncode(formatCantidad);
		// Masking with 0xFFFFFF drops the alpha byte, so only red, green and blue go into the hex
		// colour.
		int colorImportePendiente = ContextCompat.getColor(this, R.color.color_importe_pendiente) & 0xFFFFFF;
		String hexColorImportePendiente = "#" + Integer.toHexString(colorImportePendiente);
		String htmlTotal = TextUtils.htmlEncode(formatTotal);
		String texto = String.format(getString(R.string.format_documento_articulo_totales),
				htmlCantidad,
				hexColorImportePendiente,
				htmlTotal);
		Spanned spann = Html.fromHtml(texto);

		totalView.setText(spann);
	}

	/**
	 * Lists the article's colours, filtered by stock and warehouse, builds the colour grid and
	 * selects the line's colour, or the first colour when the line has none.
	 */
	private void cargarColores() {
		List<ArticleColor> coloresReducidos;

		database.open();
		// listMatches also receives whether the line's service isCompleted.
		coloresReducidos = database.listMatches(articulo.getId(), soloStock, linea.getWarehouse(), linea.loadService(database).isCompleted());
		database.close();

		if (coloresReducidos.size() > 0) {
			// When the line's colour is not in the list, position 0 is highlighted in the grid
			// while the line keeps its own colour.
			int posicionColor = 0;
			if (linea.getColor() != null) {
				for (int i = 0; i < coloresReducidos.size(); i++) {
					if (linea.getColor().equals(coloresReducidos.get(i).getCode())) {
						posicionColor = i;
					}
				}
			} else {
				// A line with no colour takes the first listed colour.
				linea.setSectionCode(coloresReducidos.get(0).getCode());
			}

			colorAdapter = new ColorAdapter(this, coloresReducidos, posicionColor, lineaModificable);
			coloresGrid.setAdapter(colorAdapter);
			coloresGrid.setExpanded(true);

			if (lineaModificable) {
				coloresGrid.setOnItemClickListener(this);
			}

			findViewById(R.id.lytServLineaColores).setVisibility(View.VISIBLE);
			findViewById(R.id.lytServLineaImporte).setVisibility(View.VISIBLE);
			// Without sizes, the quantity panel and the chosen colour's stock show here, but only
			// on an editable line.
			if (!articulo.hasSizes() && lineaModificable) {
				findViewById(R.id.lytServLineaCantidad).setVisibility(View.VISIBLE);
				mostrarExistencias(articulo.getId(), linea.getColor(), 0);
			}

			// Outdated articles keep the insert buttons as initViews set them.
			if (!articulo.isOutdated()) {
				insertarCombButton.setEnabled(true);
				insertarButton.setEnabled(true);
			}

			// An "articulotopventas_color" extra selects that colour, matched case-insensitively,
			// unless it is already first. The match goes through seleccionarColor, so price and
			// stock follow it.
			String bIntent = getIntent().getStringExtra("articulotopventas_color");
			if (bIntent != null) {
				if (colorAdapter != null) {
					ArticleColor categoryColor = colorAdapter.getItem(0);
					if (categoryColor != null && categoryColor.getCode() != null &&
							!categoryColor.getCode().equalsIgnoreCase(bIntent)) {
						for (int i = 0; i < colorAdapter.getCount(); i++) {
							categoryColor = colorAdapter.getItem(i);
							if (categoryColor != null && categoryColor.getCode() != null &&
									categoryColor.getCode().equalsIgnoreCase(bIntent)) {
								colorAdapter.setSelectedPosition(i);
								seleccionarColor(i);
								break;
							}
						}
						colorAdapter.notifyDataSetChanged();
					}
				}
			}
		} else {
			// An empty list, for example no colour with stock under the filter, hides the colour,
			// price and quantity panels and disables inserting.
			findViewById(R.id.lytServLineaColores).setVisibility(View.GONE);
			findViewById(R.id.lytServLineaImporte).setVisibility(View.GONE);
			findViewById(R.id.lytServLineaCantidad).setVisibility(View.GONE);

			if (!articulo.isOutdated()) {
				insertarCombButton.setEnabled(false);
				insertarButton.setEnabled(false);
			}
		}
	}

	/**
	 * Muestra el número de lote configurado para la linea y su información.
	 */
	private void cargarLotes() {
		// Fills the lot caption and info only when the line already has a lot code. The info shows
		// the expiry date, or a no-value text, and the lot's getWeight in the line's warehouse, or
		// 0 without a stock row.
		if (linea.getLotCode() != null) {
			database.open();
			Lot lote = linea.loadLot(database);
			if (lote != null) {
				StockLot info = lote.loadStock(database, linea.getWarehouse());
				float cantidadEntradas = (info != null) ? info.getWeight() : 0;
				String infoFormato = getString(R.string.format_articulo_lotes_info);
				// The container's tag selects the large-screen info format.
				if (contenedorLayout.getTag().equals(getString(R.string.TAG_PANTALLA_GRA)))
					infoFormato = getString(R.string.format_articulo_lotes_info_largescreen);

				TextView tvSpnLinLoteTexto = findViewById(R.id.tvSpinnerText);
				tvSpnLinLoteTexto.setText(lote.getCode());

				lotesInfoView.setText(String.format(infoFormato,
						(lote.getExpiryDate() != null) ? DateUtils.formatNumericDate(lote.getExpiryDate(), false, true, true) : getString(R.string.info_no_valor),
						NumberFormatter.formatFloatDecimal(cantidadEntradas, config.getCompanyQuantityDecimals(), true)));
				lotesInfoView.setVisibility(View.VISIBLE);
			}
			database.close();
		}

		// The lot picker opens only on an editable line, even when no lot is set yet.
		if (lineaModificable) {
			lotesView.setOnClickListener(this);
		}
	}

	/**
	 * Shows the assortment picker when the article's device has assortments. The picker lists
	 * "none" first with the code "null", which onSelected treats as clearing the assortment.
	 */
	private void cargarSurtidos() {
		// Assortments are listed by the article's series. A changed line shows its saved
		// assortment's label and package count; every other case starts at 0 packages.
		List<Assortment> tallasSurtidos;
		database.open();
		tallasSurtidos = database.listDevices(articulo.getSerie());
		database.close();

		if (tallasSurtidos.size() > 0) {
			tieneSurtidos = true;
			findViewById(R.id.lytServLineaSurtidos).setVisibility(View.VISIBLE);

			// Cargamos el valor del surtido de la línea seleccionada.
			if (lineaAccion.equals("linea_modificar")) {
				String assortCode = linea.getAssortment();
				if (assortCode != null) {
					for (int i = 0; i < tallasSurtidos.size(); i++) {
						if (assortCode.equals(tallasSurtidos.get(i).getCode())) {
							TextView tvSpnLinMedidaTexto = findViewById(R.id.tvSpnServLineaSurtidoText);
							tvSpnLinMedidaTexto.setText(tallasSurtidos.get(i).getLabel());

							cajasSurtidoEdit.setText(String.format(LocaleUtils.getLocale(), "%1d",
									linea.getPackages()));
							break;
						}
					}
				} else {
					cajasSurtidoEdit.setText("0");
				}
			} else {
				cajasSurtidoEdit.setText("0");
			}

			if (lineaModificable) {
				List<String> namesDevices;
				List<String> codesDevices;
				// Streams are used from API level 24; older devices build the same two lists with
				// a loop.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					namesDevices = tallasSurtidos.stream()
							.map(Assortment::getLabel)
							.collect(Collectors.toList());

					codesDevices = tallasSurtidos.stream()
							.map(Assortment::getCode)
							.collect(Collectors.toList());
				} else {
					namesDevices = new ArrayList<>();
					codesDevices = new ArrayList<>();
					for (final Assortment p : tallasSurtidos) {
						namesDevices.add(p.getLabel());
						codesDevices.add(p.getCode());
					}
				}

				// The none entry goes first in both lists, so labels and codes stay aligned with
				// the assortments shifted by one.
				namesDevices.add(0, getString(R.string.valor_ninguno));
				codesDevices.add(0, "null");

				final ArrayList<String> nombres = (ArrayList<String>) namesDevices;
				final ArrayList<String> codigos = (ArrayList<String>) codesDevices;

				surtidoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog marks the line's current assortment, and the choice comes
						// back through onSelected with tag "dialog_surtido_serv_linea".
						String itemCodeSel = linea
								.getAssortment();
						RadioSelectionDialog dialogFragment = RadioSelectionDialog
								.newInstance(getString(R.string.label_orden_elementos),
										null, null,
										"dialog_surtido_serv_linea", nombres, codigos,
										itemCodeSel, null);

						dialogFragment.show(getSupportFragmentManager(),
								"dialog_surtido_serv_linea");
					}
				});
			} else {
				surtidoView.setEnabled(false);
			}
		} else {
			findViewById(R.id.lytServLineaSurtidos).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds lineasTalla and the size grid for the line's colour: from saved state, from stored
	 * sizes for a changed line, or fresh with per-size prices for a new line. It also looks for an
	 * earlier sized line to copy from, sets box mode, and shows assortments outside box mode.
	 * Without size rows the size panels are hidden and inserting is disabled.
	 */
	private void cargarTallas() {
		int posicion;
		List<SizeVariant> lineasTallajeArtCol;
		database.open();
		lineasTallajeArtCol = database.listByKeyAndName(articulo.getId(),
				(linea.getColor() != null) ? linea.getColor() : "   ");
		database.close();

		if (lineasTallajeArtCol.size() > 0) {

			if (soloStock)
				posicionesStock = calcularPosicionesStock(lineasTallajeArtCol);

			if (lineaAccion.equals("linea_nueva")) {
				database.open();

				// Busca hacia atrás la última línea del servicio con un artículo con tallas, para poder
				// cargar su tallaje desde el menú.
				for (int i = (linea.getLineNumber() - 1); i > 0; i--) {
					// The search stops before line number 0, and missing lines are skipped.
					lineaAnterior = servicio.getLineByIndex(database, i, esCombinacion);
					if (lineaAnterior == null) {
						continue;
					}

					Article articuloAnterior = lineaAnterior.loadArticle(database);
					if (articuloAnterior != null && articuloAnterior.hasSizes()
							&& database.listByKeyAndName(articuloAnterior.getId(),
							(lineaAnterior.getColor() != null) ? lineaAnterior.getColor() : "   ").size() > 0) {
						tieneTallaAnterior = true;
						break;
					}
				}

				database.close();

				// Saved state already holds the sizes the user entered.
				if (restaurado) {
					lineasTalla = linea.getMeasures();
				} else {
					lineasTalla = new ArrayList<>();
					database.open();
					for (int i = 0; i < lineasTallajeArtCol.size(); i++) {

						// By default each size starts at the line price; offer lines and articles
						// that are not stock-tracked keep it.
						float tarifaPrecio = linea.getPrice();
						float multiplicador = 0;

						// Si la línea no tiene oferta se recoge el precio de cliente o de tarifa de cada talla.
						if (linea.getPriceOrigin() != 'O' && articulo.isStockTracked()) {
							// For a stock-tracked article the order is: the customer row for this
							// size, else the tariff row for this size, else 0.
							ArticleColorEntity tmpTalla = database.getRow(articulo.getId(),
									(linea.getColor() != null) ? linea.getColor() : "   ",
									servicio.getSubtypeId(),
									lineasTallajeArtCol.get(i).getSizeId());

							if (tmpTalla != null) {
								tarifaPrecio = tmpTalla.getPrice();
							} else {
								SalePrice tmpCantidad = database.getRecord(articulo.getId(),
										(linea.getColor() != null) ? linea.getColor() : "   ",
										lineasTallajeArtCol.get(i).getSizeId(),
										linea.getRate());
								if (tmpCantidad != null) {
									tarifaPrecio = tmpCantidad.getPrice();
								} else {
									tarifaPrecio = 0;
								}
							}
						}

						String label;
						if (lineasTallajeArtCol.get(i).getSizeLabel() != null && !lineasTallajeArtCol.get(i).getSizeLabel().isEmpty())
							label = lineasTallajeArtCol.get(i).getSizeLabel();
						else
							label = Integer.toString(lineasTallajeArtCol.get(i).getSizeId());

						// The history size gets the line's quantity. Every other size starts
						// empty, or from the scanned code when that code names the size.
						if (desdeHistorico &&
								tallaHistorico == lineasTallajeArtCol.get(i).getSizeId()) {
							lineasTalla.add(new ServiceMaterialItem(linea.getServiceId(),
									linea.getLineNumber(),
									lineasTallajeArtCol.get(i).getSizeId(),
									label,
									linea.getQuantity(),
									tarifaPrecio,
									0.0,
									0.0,
									lineasTallajeArtCol.get(i).getUnitsPerBox()));
						} else {
							float precio;
							ArticleBarcodeRecord barcode;

							// A scanned code for this size gives its boxes and units: getUnits
							// when positive, else boxes times units per box. For example, 3 boxes
							// of 6 give 18.
							if (linea.getDescription() != null
									&& (barcode = database.findByKey(linea.getDescription())) != null
									&& barcode.getSizeId() == lineasTallajeArtCol.get(i).getSizeId()) {
								multiplicador = barcode.getBoxes();
								precio = barcode.getUnits() > 0 ? barcode.getUnits() : multiplicador * lineasTallajeArtCol.get(i).getUnitsPerBox();
							} else {
								precio = 0;
							}

							lineasTalla.add(new ServiceMaterialItem(linea.getServiceId(),
									linea.getLineNumber(),
									lineasTallajeArtCol.get(i).getSizeId(),
									label,
									precio,
									tarifaPrecio,
									0.0,
									multiplicador,
									lineasTallajeArtCol.get(i).getUnitsPerBox()));
						}
					}
					database.close();
				}
			} else {
				if (restaurado) {
					lineasTalla = linea.getMeasures();
				} else {
					database.open();
					lineasTalla = linea.listMeasures(database, false);
					database.close();
				}

				// A changed line with no stored sizes gets zero rows for every size, so the grid
				// can still be filled.
				if (lineasTalla == null || lineasTalla.size() == 0) {
					lineasTalla = new ArrayList<>();
					for (int i = 0; i < lineasTallajeArtCol.size(); i++) {

						String label;
						if (lineasTallajeArtCol.get(i).getSizeLabel() != null && !lineasTallajeArtCol.get(i).getSizeLabel().isEmpty())
							label = lineasTallajeArtCol.get(i).getSizeLabel();
						else
							label = Integer.toString(lineasTallajeArtCol.get(i).getSizeId());

						lineasTalla.add(new ServiceMaterialItem(linea.getServiceId(),
								linea.getLineNumber(),
								lineasTallajeArtCol.get(i).getSizeId(),
								label,
								0.0f,
								0.0f,
								0.0,
								0.0,
								lineasTallajeArtCol.get(i).getUnitsPerBox()));
					}
				}
			}

			// Box mode is decided from the size rows of this colour.
			modoUnidadesCaja = ArticleLine.hasPositiveScore(lineasTallajeArtCol);

			// Obtenemos la posición de la talla del código de barras leído para marcarla
			// como seleccionada.
			posicion = -1;
			if (linea.getDescription() != null) {
				for (SizeVariant item : lineasTallajeArtCol) {
					if (linea.getDescription().equals(item.getSizeCode())) {
						// indexOf + 1 turns the list index into the adapter position, since
						// adapter position 0 is not a size.
						posicion = lineasTallajeArtCol.indexOf(item) + 1;
						coincidenciaStock = true;
					}
				}
			}

			// The adapter gets the colour key, warehouse and flags, so it can show per-size stock
			// and honour the stock filter.
			tallaAdapter = new MaterialDetalleAdapter(this,
					lineasTalla,
					articulo.getId(),
					(linea.getColor() != null) ? linea.getColor() : "   ",
					posicion,
					modoUnidadesCaja,
					articulo.isStockTracked(),
					soloStock,
					linea.getWarehouse());

			tallasGrid.setAdapter(tallaAdapter);
			tallasGrid.setExpanded(true);

			if (lineaModificable)
				tallasGrid.setOnItemClickListener(this);


			String almacenInfo;

			if (config.getDefaultStockValue().equals("total")) {
				almacenInfo = getString(R.string.value_existencias_almacen_todos);
			} else {
				int almacenId = linea.getWarehouse();

				database.open();
				Warehouse warehous = database.getInfo(almacenId);
				database.close();
				almacenInfo = (warehous != null) ? warehous.getName() : "";
			}

			((TextView) findViewById(R.id.tvServLineaStockInfo))
					.setText(Html.fromHtml(String.format(getString(R.string.format_documento_articulo_detalles_existencias),
							almacenInfo)));

			findViewById(R.id.lytServLineaTallas).setVisibility(View.VISIBLE);
			findViewById(R.id.lytServLineaImporte).setVisibility(View.VISIBLE);

			// Assortments apply only outside box mode.
			if (!modoUnidadesCaja) {
				cargarSurtidos();
			}

			insertarButton.setEnabled(true);
			insertarCombButton.setEnabled(true);
		} else {

			findViewById(R.id.lytServLineaTallas).setVisibility(View.GONE);
			findViewById(R.id.lytServLineaImporte).setVisibility(View.GONE);
			findViewById(R.id.lytServLineaSurtidos).setVisibility(View.GONE);

			insertarButton.setEnabled(false);
			insertarCombButton.setEnabled(false);
		}
	}

	/**
	 * Finds and wires the widgets for the article type (sizes, colours or neither), the line (free
	 * or not) and whether it can be changed. It also builds the warning text, the family and brand
	 * line, the total decimals, the warehouse stock and the deferred image load. It must run
	 * before cargarLinea, which writes into these views.
	 */
	private void initViews() {
		TextView clienteNombreView;
		TextView tallaSelView;
		TextView textoSpinner;

		contenedorLayout = findViewById(R.id.lytServLineaContainer);
		coordinatorLayout = findViewById(R.id.coordinatorLayout);

		clienteNombreView = findViewById(R.id.tvServLineaArticuloNombre);
		TextView clienteCodeView = findViewById(R.id.tvServLineaArticuloCodigo);
		importeView = findViewById(R.id.tvServLineaArticuloImporte);
		importeOriginalView = findViewById(R.id.tvServLineaArticuloImporteOriginal);
		ofertaNombreView = findViewById(R.id.tvServLineaOfertaNombre);
		TextView articuloFamiliaMarca = findViewById(R.id.tvServLineaFamiliaMarca);

		imagenArticuloView = findViewById(R.id.imgServLineaArticulo);

		colorSelView = findViewById(R.id.tvServLineaColorSel);

		totalView = findViewById(R.id.tvServLineaArticuloTotal);
		tallaSelView = findViewById(R.id.tvServLineaTallaSel);

		colorSelView.setText(Html.fromHtml(String.format(getString(R.string.format_color_seleccionado),
				config.getCompanyColorDesc(), "", "")));
		tallaSelView.setText(config.getCompanySizeDesc());

		cajasEdit = findViewById(R.id.etServLineaCajas);
		unidadesEdit = findViewById(R.id.etServLineaUnidades);
		precioEdit = findViewById(R.id.etServLineaPrecio);
		dtoEdit = findViewById(R.id.etServLineaDto);
		observacionEdit = findViewById(R.id.etComunObservacion);
		conceptoLibreEdit = findViewById(R.id.etServLineaConceptoLibre);
		insertarButton = findViewById(R.id.btnServLineaInsertar);
		insertarCombButton = findViewById(R.id.btnServLineaInsertarComb);

		// A free line's price is always editable; for articles, price and discount follow the
		// user's permissions.
		if (linea.isFreeLine()) {
			precioEdit.setEnabled(true);
		} else {
			precioEdit.setEnabled(config.isPermModPrice());
			dtoEdit.setEnabled(config.isPermModDiscount());
		}
		infoStockView = findViewById(R.id.tvInfoStockAlmacen);
		stockArticuloView = findViewById(R.id.tvLineaStockArticulo);
		reservadoView = findViewById(R.id.tvReservadoArticulo);
		pendienteView = findViewById(R.id.tvPendienteArticulo);
		ivaView = findViewById(R.id.tvServLineaIVA);
		recargoView = findViewById(R.id.tvServLineaRecargo);
		View lytNumSerie = findViewById(R.id.lytServLineaNumSerie);
		numSerieEdit = findViewById(R.id.etComunNumSerie);

		lytNumSerie.setVisibility(View.VISIBLE);

		// Comprobamos si tenemos que cargar alguno de los campos de aviso.
		if ((articulo.getNotice() != null && !articulo.getNotice().isEmpty()) ||
				(config.getArticleFieldT1() != null && articulo.getNoticeText() != null &&
						!articulo.getNoticeText().isEmpty()) || (config.getArticleFieldF1() != null &&
						articulo.getFirstExtra() != 0) || (config.getArticleFieldF2() != null &&
						articulo.getSecondExtra() != 0)) {
			// The warning joins the article notice, the T1 text and the F1 and F2 numbers, one per
			// line. Each part is labelled with its configured field name and shown only when it
			// has a value.
			String aviso = "";
			if (articulo.getNotice() != null && !articulo.getNotice().isEmpty())
				aviso = aviso + articulo.getNotice();

			if (config.getArticleFieldT1() != null && articulo.getNoticeText() != null &&
					!articulo.getNoticeText().isEmpty()) {
				if (!aviso.isEmpty())
					aviso = aviso + "\n";

				aviso = aviso + config.getArticleFieldT1() + ": " +
						articulo.getNoticeText();
			}

			if (config.getArticleFieldF1() != null && articulo.getFirstExtra() != 0) {
				if (!aviso.isEmpty())
					aviso = aviso + "\n";

				aviso = aviso + config.getArticleFieldF1() + ": " +
						NumberFormatter.formatFloatDecimal(articulo.getFirstExtra(), config.getCompanyQuantityDecimals(), true);
			}

			if (config.getArticleFieldF2() != null && articulo.getSecondExtra() != 0) {
				if (!aviso.isEmpty())
					aviso = aviso + "\n";

				aviso = aviso + config.getArticleFieldF2() + ": " +
						NumberFormatter.formatFloatDecimal(articulo.getSecondExtra(), config.getCompanyQuantityDecimals(), true);
			}

			if (!aviso.isEmpty()) {
				LinearLayout lytAviso = findViewById(R.id.lytServLineaAviso);
				TextView tvAviso = findViewById(R.id.tvServLineaAviso);
				tvAviso.setText(aviso);
				lytAviso.setVisibility(View.VISIBLE);
			}
		}

		View lytInfoStock = findViewById(R.id.tblServLineaStockInfo);
		if (linea.isFreeLine()) {
			lytInfoStock.setVisibility(View.GONE);
		}

		RelativeLayout lytIva = findViewById(R.id.lytServLineaIVA);
		if (config.isVatPerArticle() &&
				!linea.isFreeLine()) {
			lytIva.setVisibility(View.VISIBLE);
		}

		// Tapping the image opens the viewer only when AppFlags.syncPending is false.
		if (!AppFlags.syncPending) imagenArticuloView.setOnClickListener(this);

		// Price and discount dialogs open on click only when permitted or for a free line. A
		// read-only line disables every editable field and clears their hints.
		if (lineaModificable) {
			if (config.isPermModPrice() || linea.isFreeLine()) {
				precioEdit.setOnClickListener(this);
			}

			if (config.isPermModDiscount() || linea.isFreeLine()) {
				dtoEdit.setOnClickListener(this);
			}
		} else {
			precioEdit.setEnabled(false);
			dtoEdit.setEnabled(false);
			observacionEdit.setEnabled(false);
			observacionEdit.setHint("");
			conceptoLibreEdit.setEnabled(false);
			numSerieEdit.setEnabled(false);
			numSerieEdit.setHint("");
		}

		// Articles without colours or sizes show stock at once with the three-space colour key and
		// size 0.
		if (!articulo.hasSizes() && !articulo.hasColors()) {
			findViewById(R.id.lytServLineaImporte).setVisibility(View.VISIBLE);
			if (!linea.isFreeLine()) {
				mostrarExistencias(articulo.getId(), "   ", 0);
			}
		} else {
			if (articulo.hasSizes()) {
				tallasGrid = findViewById(R.id.grdServLineaTallas);
				surtidoView = findViewById(R.id.viewSpnServLineaSurtidos);
				cajasSurtidoEdit = findViewById(R.id.etServLineaSurtidoCajas);

				if (lineaModificable) cajasSurtidoEdit.setOnClickListener(this);
				else cajasSurtidoEdit.setEnabled(false);

				// Stock-tracked sized articles hide the line price panel, because each size
				// carries its own price.
				if (articulo.isStockTracked()) {
					RelativeLayout lineaImportePrecio = findViewById(R.id.lytServLineaImportePrecio);
					lineaImportePrecio.setVisibility(View.GONE);
				}

				// Sized articles hide the single stock table; the size adapter receives the
				// warehouse instead.
				lytInfoStock.setVisibility(View.GONE);
			} else {
				cantidadView = findViewById(R.id.tvServLineaCantidad);
			}

			if (articulo.hasColors()) {
				coloresGrid = findViewById(R.id.grdServLineaColores);
			}

			View lytFiltroStock = findViewById(R.id.lytServLineaFiltroStock);

			if (lineaModificable) {

				SwitchCompat swFiltroStock = findViewById(R.id.swtServLineaFiltroStock);

				if (lytFiltroStock != null && swFiltroStock != null) {
					swFiltroStock.setChecked(soloStock);
					lytFiltroStock.setVisibility(View.VISIBLE);
					// Toggling the filter drops both adapters and the line's colour, reloads the
					// line and selects the first colour again, so the chosen colour may change.
					swFiltroStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							soloStock = isChecked;
							tallaAdapter = null;
							if (articulo.hasColors()) {
								colorAdapter = null;
								linea.setSectionCode(null);
								coloresGrid.setAdapter(null);
							}
							cargarLinea();
							if (articulo.hasColors()) {
								if (colorAdapter != null)
									seleccionarColor(0);
							}
						}
					});
				}
			} else {
				if (lytFiltroStock != null) lytFiltroStock.setVisibility(View.GONE);
			}
		}

		// Lots and the quantity stepper are only set up for articles without sizes.
		if (!articulo.hasSizes()) {
			lotesView = findViewById(R.id.spnServLineaLotesNew);
			lotesInfoView = findViewById(R.id.tvServLineaLotesInfo);

			if (lineaModificable) {
				findViewById(R.id.lytServLineaCantidad).setVisibility(View.VISIBLE);
				if (cantidadView == null)
					cantidadView = findViewById(R.id.tvServLineaCantidad);
				ImageButton menosCantidad = findViewById(R.id.btnServLineaCantidadMenos);
				ImageButton masCantidad = findViewById(R.id.btnServLineaCantidadMas);
				ImageButton signoCantidad = findViewById(R.id.btnServLineaCantidadSigno);

				cantidadView.setOnClickListener(this);
				menosCantidad.setOnClickListener(this);
				masCantidad.setOnClickListener(this);
				signoCantidad.setOnClickListener(this);
			}
		}

		// An article name wins. A free line shows its description and the free-text field.
		if (articulo.getName() != null && !articulo.getName().isEmpty()) {
			clienteNombreView.setText(articulo.getName());
		} else if (linea.isFreeLine()) {
			findViewById(R.id.lytServLineaConceptoLibre).setVisibility(View.VISIBLE);
			conceptoLibreEdit.setText(linea.getDescription());
			clienteNombreView.setText(linea.getDescription());
		} else {
			clienteNombreView.setText(getString(R.string.info_sin_nombre));
		}

		database.open();
		// The family and brand line shows either one, both joined by " - ", or the article code
		// when neither is enabled.
		if (!config.isShowFamily() && !config.isShowBrand()) {
			clienteCodeView.setVisibility(View.INVISIBLE);
			articuloFamiliaMarca.setText(articulo.getCode());
		} else {
			Family familia = database.getFamily(articulo.getFamily());
			Brand marca = database.getBrand(articulo.getBrand());

			String nombreFamilia = (familia != null ? familia.getName() : getString(R.string.info_sin_familia).toUpperCase());
			String nombreMarca = (marca != null ? marca.getAlias() : getString(R.string.info_sin_marca).toUpperCase());

			String texto = config.isShowFamily() && config.isShowBrand() ? nombreFamilia + " - " + nombreMarca
					: config.isShowFamily() ? nombreFamilia : config.isShowBrand() ? nombreMarca : "";

			articuloFamiliaMarca.setText(texto);
			clienteCodeView.setText(articulo.getCode());
		}

		// decimales follows the tariff of the service's client when getTrack finds one; the line
		// total is rounded to it.
		ArticuloPrecioInfo lineaPrecio = null;
		if (servicio != null) {
			Client tarifa = servicio.loadSubtype(database);
			if (tarifa != null) {
				lineaPrecio = tarifa.getTrack(database);
			}
		}
		decimales = lineaPrecio != null ? lineaPrecio.getDecimals() : config.getCompanyPriceDecimals();

		// The image and colour caption load once before the first draw. The listener removes
		// itself, and clearing primeraCarga marks the first load as done.
		imagenArticuloView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				imagenArticuloView.getViewTreeObserver().removeOnPreDrawListener(this);
				database.open();

				// Carga la imagen del color seleccionado en lugar de la del padre si hubiere.
				if (linea.getColor() != null) {
					// The colour's own image is preferred, and the article image is the fallback.
					rutaImagen = linea.loadDetail(database) != null ? linea.loadDetail(database).getImagePath() : null;
					String colorCode = linea.getColor();
					String nombreColor = database.findByKey2(linea.getColor()).getName();

					colorSelView.setText(Html.fromHtml(String.format(getString(R.string.format_color_seleccionado),
							config.getCompanyColorDesc(), colorCode,
							(nombreColor == null || nombreColor.isEmpty()) ? "" : nombreColor)));
				} else {
					rutaImagen = articulo.getPhotoPath(getApplicationContext());
				}

				// Carga la imagen padre si el hijo no la tuviere.
				if (rutaImagen == null) {
					rutaImagen = articulo.getPhotoPath(getApplicationContext());
				}

				// Carga la imagen obtenida.
				if (rutaImagen != null) {
					String rutaMini = FileTools.getMinItemsDir(getApplicationContext()) + (new File(rutaImagen)).getName();
					Picasso.get().load(new File(rutaMini)).into(imagenArticuloView);
				}

				database.close();
				primeraCarga = false;
				return true;
			}
		});

		cabeceraLayout = findViewById(R.id.lytServLineaCabecera);

		RelativeLayout layoutBarra = findViewById(R.id.lytBarraSuperior);
		if (layoutBarra != null) {
			TextView tituloBarra = layoutBarra.findViewById(R.id.tvBarraTextoIzquierda);

			if (tituloBarra != null) {
				if (linea.isFreeLine()) {
					tituloBarra.setText(getString(R.string.subtitle_activity_act_documento_articulo_configurar_libre));
				} else {
					tituloBarra.setText(getString(R.string.subtitle_activity_act_documento_articulo_configurar));
				}
			}

			layoutBarra.setVisibility(View.VISIBLE);
		}

		// Editable new lines show the add button, plus the add-combination button when more than
		// one colour is listed. Outdated articles disable adding, and changed lines show save
		// only.
		if (lineaModificable) {

			if (lineaAccion.equals("linea_nueva")) {

				if (!articulo.isOutdated()) {

					insertarButton.setText(getString(R.string.boton_anyadir));
					if (articulo.hasColors()) {
						List<ArticleColor> categoryColors = database.listMatches(articulo.getId(), soloStock, linea.getWarehouse(),
								linea.loadService(database).isCompleted());
						if (categoryColors.size() > 1) {
							insertarCombButton.setVisibility(View.VISIBLE);
						} else {
							insertarCombButton.setVisibility(View.GONE);
						}
					} else {
						insertarCombButton.setVisibility(View.GONE);
					}


				} else {
					insertarButton.setEnabled(false);
					insertarButton.setText(getString(R.string.info_articulo_desfasado));
					insertarCombButton.setVisibility(View.GONE);
				}

			} else {
				insertarButton.setText(getString(R.string.boton_guardar));
				insertarCombButton.setVisibility(View.GONE);
			}

			insertarButton.setOnClickListener(this);
			insertarCombButton.setOnClickListener(this);
		} else {
			findViewById(R.id.lytServLineaPieBotonera).setVisibility(View.GONE);
			insertarButton.setVisibility(View.GONE);
			insertarCombButton.setVisibility(View.GONE);
		}

		// With a warehouse per line, the warehouse picker shows the name and stock of the line's
		// colour, or of the first colour when the line has none, under the stock display setting.
		if (config.isCompanyWarehousePerLine() &&
				!linea.isFreeLine()) {
			findViewById(R.id.lytAlmacenes).setVisibility(View.VISIBLE);
			View spnLineaDocumentoAlmacen = findViewById(R.id.spnServLineaAlmacen);
			almacenInfoView = findViewById(R.id.tvServLineaAlmacenInfo);

			if (lineaModificable) spnLineaDocumentoAlmacen.setOnClickListener(this);

			StockInfo stockAlmacenCodigo;
			String stockAlmacenTexto;
			float almacenCantidad;

			// Obtenemos el almacen de la linea de servicio.
			int almacenId = linea.getWarehouse();
			Warehouse infoAlmacen = database.getInfo(almacenId);

			if (infoAlmacen != null) {

				// Obtenemos las existencias del artículo en el almacén, del color de la línea o
				// del primero disponible.
				if (linea.getColor() != null) {
					stockAlmacenCodigo = database.findOneByArticuloIDAndColor(linea.getArticleId(),
							linea.getColor(),
							infoAlmacen.getId());
				} else {
					// Without a colour, the stock shown is that of the first colour in the
					// unfiltered list, or of the no-colour key when there is none.
					List<ArticleColor> colores = database.listMatches(linea.getArticleId(),
							false, infoAlmacen.getId(), false);

					stockAlmacenCodigo = database.findOneByArticuloIDAndColor(linea.getArticleId(),
							colores.isEmpty() ? "   " : colores.get(0).getCode(), infoAlmacen.getId());
				}

				if (stockAlmacenCodigo != null) {

					// Dependiendo del modo de stock seleccionado en opciones se informan unas
					// existencias u otras en el subtitulo del spinner.
					switch (config.getStockDisplay()) {
						case "disponible":
							almacenCantidad = stockAlmacenCodigo.getAvailable();
							break;
						case "disponible_sincompras":
							almacenCantidad = stockAlmacenCodigo.getAvailableNoPurchases();
							break;
						default:
							almacenCantidad = stockAlmacenCodigo.getStock();
							break;
					}

					// Guardamos el nombre del almacen obtenido y el contenido de existencias.
					stockAlmacenTexto = infoAlmacen.getName() + "\n" +
							almacenCantidad;

					// Asignamos el texto y el nombre del almacén que informarán en el spinner.
					almacenInfoView.setText(stockAlmacenTexto);
					textoSpinner = findViewById(R.id.tvSpinnerTextAlmacen);
					textoSpinner.setText(infoAlmacen.getName());

					// Ocultamos la caja que informaba de las existencias del artículo.
					findViewById(R.id.tvServLineaStockInfo).setVisibility(View.GONE);
				}
			}
		}

		// configurarBarra is called after the close, and needs cabeceraLayout and the insert
		// buttons found above.
		database.close();

		/* Carga la configuración de la barra. */
		configurarBarra();
	}

	/**
	 * Carga el precio de la línea según tarifa, precio de cliente, escalonado u oferta.
	 *
	 * @param cargas Si se actualizan también las ofertas mostradas.
	 */
	private void mostrarCajas(boolean cargas) {
		// The base price comes first: findMinPriceByColor for sized articles, getRecord at size 0
		// otherwise, with modality 'T'. Sources are then tried until one sets a price: customer
		// 'P', tier 'E', offer 'O'. With article-code priority the order is P, E, O; otherwise E,
		// O, P, with E and O only when the service allows them.
		SalePrice qty;

		// Obtenemos el precio de tarifa para la línea según si tiene o no tallaje.
		if (articulo.hasSizes()) {
			database.open();
			qty = database.findMinPriceByColor(articulo.getId(),
					(linea.getColor() != null) ? linea.getColor() : "   ",
					linea.getRate());
			database.close();

			if (qty != null) {
				linea.setPrice(qty.getPrice());
				linea.setModality('T');
			}
		} else {
			database.open();
			qty = database.getRecord(articulo.getId(),
					(linea.getColor() != null) ? linea.getColor() : "   ",
					0,
					linea.getRate());
			database.close();
			if (qty != null) {
				linea.setPrice(qty.getPrice());
				linea.setModality('T');
			}
		}

		List<String> precios = new ArrayList<>();

		if (config.isDocPriorityByArticleCode()) {
			database.open();
			precios.add(String.valueOf('P'));
			if (servicio.isClosable(database)) {
				precios.add(String.valueOf('E'));
			}

			if (servicio.hasOffers(database)) {
				precios.add(String.valueOf('O'));
			}
			database.close();
		} else {
			database.open();
			if (servicio.isClosable(database)) {
				precios.add(String.valueOf('E'));
			}

			if (servicio.hasOffers(database)) {
				precios.add(String.valueOf('O'));
			}

			precios.add(String.valueOf('P'));
			database.close();
		}

		// For example, with priority off and tiers and offers allowed the list is [E, O, P]. A
		// tier priced 0 sets no price, so the offer is tried next, and without an offer the
		// customer price.
		boolean sinPrecio = true;
		for (int i = 0; i < precios.size() && sinPrecio; i++) {

			switch (precios.get(i).charAt(0)) {
				// The customer price is read for the size of the findMinPriceByColor row on sized
				// articles, or size 0 otherwise. It must be positive to apply.
				case 'P':
					database.open();
					if (articulo.hasSizes()) {
						qty = database.findMinPriceByColor(articulo.getId(),
								(linea.getColor() != null) ? linea.getColor() : "   ",
								linea.getRate());

						if (qty != null) {
							ArticleColorEntity articuloCliente = database.getRow(articulo.getId(),
									(linea.getColor() != null) ? linea.getColor() : "   ",
									servicio.getSubtypeId(),
									qty.getSizeId());

							if (articuloCliente != null && articuloCliente.getPrice() > 0) {
								linea.setPrice(articuloCliente.getPrice());
								// A customer price row can also switch the line's tariff (non-zero
								// getRate) and, only when servicio.isDeletable, copy its
								// discount.
								if (articuloCliente.getRate() != 0)
									linea.setRank(articuloCliente.getRate());

								if (servicio.isDeletable(database))
									linea.setWritten(articuloCliente.getAmount());

								linea.setModality('P');
								mostrarOferta(R.drawable.ic_action_precio_cliente,
										getString(R.string.info_precio_codartcli));
								sinPrecio = false;
							}
						}
					} else {
						ArticleColorEntity articuloCliente = database.getRow(articulo.getId(),
								(linea.getColor() != null) ? linea.getColor() : "   ",
								servicio.getSubtypeId(),
								0);

						if (articuloCliente != null && articuloCliente.getPrice() > 0) {
							linea.setPrice(articuloCliente.getPrice());
							if (articuloCliente.getRate() != 0)
								linea.setRank(articuloCliente.getRate());

							if (servicio.isDeletable(database))
								linea.setWritten(articuloCliente.getAmount());

							linea.setModality('P');
							mostrarOferta(R.drawable.ic_action_precio_cliente,
									getString(R.string.info_precio_codartcli));
							sinPrecio = false;
						}
					}

					database.close();

					break;
				case 'E':
					database.open();
					PrecioEscalonado precioEscalonado = database.getPrecioEscalonado(linea.getArticleId(), linea.getQuantity());
					if (precioEscalonado != null) {
						if (precioEscalonado.getPrice() != 0) {
							linea.setPrice(precioEscalonado.getPrice());
							linea.setModality('E');
							mostrarOferta(R.drawable.ic_action_precio_escalonado,
									getString(R.string.info_precio_escalonado));
							sinPrecio = false;
						}

						// A tier discount is applied even when the tier price is 0, and in that
						// case the loop goes on.
						if (precioEscalonado.getDiscount() != 0) {
							linea.setWritten(precioEscalonado.getDiscount());
						}
					}
					database.close();
					break;
				case 'O':
					database.open();
					Offer ofertaArticulo = database.getArticleOffer(String.valueOf(articulo.getId()),
							servicio.getStartCalendar(),
							linea.getRate(),
							servicio.getSubtypeId(),
							linea.getQuantity());

					// Any matching offer ends the search, even one whose getMinScore and
					// getMaxScore are both zero and so leave the price unchanged.
					if (ofertaArticulo != null) {
						linea.setModality('O');
						linea.setOfferCode(ofertaArticulo.getCode());
						linea.setLevelCode(ofertaArticulo.getKind());
						if (ofertaArticulo.getMinScore() != 0) {
							linea.setPrice(ofertaArticulo.getMinScore());
							linea.setLevel('N');
						}

						if (ofertaArticulo.getMaxScore() != 0) {
							linea.setWritten(ofertaArticulo.getMaxScore());
							linea.setLevel('D');
						}

						mostrarOferta(R.drawable.ic_action_precio_oferta,
								(linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "") +
										ofertaArticulo.getTitle());
						sinPrecio = false;
					}
					database.close();
					break;
			}
		}

		precioEdit.setText(NumberFormatter.formatFloat(linea.getPrice(), config.getCompanyPriceDecimals(), true));
		importeView.setText(String.format(getString(R.string.format_importe_unidad),
				NumberFormatter.formatFloatDecimal(linea.getPrice(), config.getCompanyPriceDecimals(), true)));
		dtoEdit.setText(NumberFormatter.formatFloat(linea.getDiscountPercent(), config.getCompanyPriceDecimals(), true));

		// Callers pass false when they refresh the offers themselves later.
		if (cargas) actualizarOfertas();
	}

	/**
	 * Asigna la cantidad indicada a la talla de la posición dada.
	 *
	 * @param cantidad   nueva cantidad.
	 * @param indexTalla posición de la talla en el adaptador.
	 */
	private void asignarCantidadTalla(BigDecimal cantidad, int indexTalla) {
		// Adapter position indexTalla maps to lineasTalla index indexTalla - 1, and the line
		// quantity becomes the sum of all sizes. Unlike the box and price variants, no tier or
		// offer is applied here.
		lineasTalla.get(indexTalla - 1).setQuantity(cantidad.floatValue());
		linea.setQuantity(calcularCantidadTotal());
		tallaAdapter.setQuantity(indexTalla, cantidad.floatValue());
		tallaAdapter.notifyDataSetChanged();

		mostrarTotales(linea.getQuantity(), calcularImporteTotal());
	}

	/**
	 * Guarda la línea actual y prepara una nueva línea del mismo artículo para otra combinación.
	 *
	 * @return True si todo fue correcto.
	 */
	private boolean insertarCombinacion() {
		// Saves the current line, then starts a new line for the same article, type, code, tariff
		// and warehouse, so another colour can be entered. The colour name is read before saving
		// for the snackbar. It runs on a worker thread started from onClick.
		boolean insertado;
		database.open();
		String nombreColor = database.findByKey2(linea.getColor()).getName();

		LocaleUtils.hideKeyboard(this);

		// When the save fails, nothing else happens and false is returned.
		insertado = guardarLinea();
		if (insertado) {
			lineaAnterior = linea;
			esCombinacion = true;

			// The new line keeps the saved line's warehouse and tariff. A null from createLine
			// reports failure.
			ServiceMaterial nuevaLinea = servicio.createLine(database, lineaAnterior.getWarehouse(), linea.getRate(), true);

			if (nuevaLinea != null) {
				int articuloId = linea.getArticleId();
				char tipoArticulo = linea.getArticleType();
				String label = linea.getArticleCode();
				String idCategoria = linea.getColor();
				int linaTarifa = linea.getRate();
				int almacenId = linea.getWarehouse();
				linea = nuevaLinea;
				linea.setSubjectId(articuloId);
				linea.setArticleType(tipoArticulo);
				linea.setLabel(label);
				linea.setRank(linaTarifa);
				linea.setAttempts(almacenId);

				// Lines without sizes start at 1, or in box mode at 1 box of the first row's units
				// per box; 1 box of 12 gives 12 units. A failing lookup sets setSecondTerm to 0.
				if (!articulo.hasSizes()) {
					linea.setQuantity(1);
				}

				if (!articulo.hasSizes() && modoUnidadesCaja) {
					linea.setFirstTerm(1);
					try {
						List<SizeVariant> tmpTalla = database.listByKeyAndName(articulo.getId(),
								(idCategoria == null) ? "   " : idCategoria);

						if (tmpTalla != null && tmpTalla.size() > 0) {
							linea.setSecondTerm(tmpTalla.get(0).getUnitsPerBox());
							linea.setQuantity(tmpTalla.get(0).getUnitsPerBox());
						}
					} catch (Exception exception) {
						linea.setSecondTerm(0);
					}
				}

				String nombre = String.format(getResources().getString(R.string.toast_info_combinacion_insertada),
						(nombreColor == null) ? "" : nombreColor);

				Snackbar snackbar = Snackbar.make(coordinatorLayout, nombre, Snackbar.LENGTH_SHORT);
				TextView snackTextView = snackbar.getView().findViewById(R.id.snackbar_text);
				snackTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

				snackbar.show();
				// The size rows stay for the next colour, with quantities and boxes set to zero.
				if (lineasTalla != null && lineasTalla.size() > 0) {
					for (int i = 0; i < lineasTalla.size(); i++) {
						lineasTalla.get(i).setQuantity(0);
						lineasTalla.get(i).setBoxes(0.0);
					}
				}

				// Makes back return 1552, so the caller knows lines were added.
				combinacionInsertada = true;
			} else {
				insertado = false;
			}
		}

		database.close();

		return insertado;
	}

	/**
	 * Inserta o modifica la linea de servicio.
	 *
	 * @return True si todo fue correcto.
	 */
	private boolean guardarLinea() {
		// Writes the line and its sizes in one transaction and returns true only when it commits.
		// Any exception is printed, the transaction ends without success, and false is returned.
		boolean insertado = false;

		database.open();

		try {
			database.beginTransaction();

			// Si es una modificación se eliminan las tallas guardadas de la línea antes de guardarlas de nuevo.
			if (lineaAccion.equals("linea_modificar")) {
				// A changed line's stored sizes are removed first, so the loop below writes the
				// full set again.
				database.removeWindow(linea.getServiceId(), linea.getLineNumber());
			}

			BigDecimal cantidad1 = BigDecimal.ZERO;
			BigDecimal importeTalla;

			// En modo unidades caja sin tallas la cantidad son las unidades.
			if (modoUnidadesCaja &&
					!articulo.hasSizes()) {
				cantidad1 = NumberFormatter.floatToBigDecimal(linea.getQuantity());
			}
			// Guardamos cada talla con su importe.
			else if (articulo.hasSizes()) {
				// Each size is stored with its amount: price after the typed discount, times
				// quantity. For example, 10.00 with 10 % off and 3 units gives 27.00.
				for (int i = 0; i < lineasTalla.size(); i++) {
					ServiceMaterialItem currentTalla = lineasTalla.get(i);

					importeTalla = NumberFormatter.floatToScaledBigDecimal(currentTalla.getPrice(), config.getCompanyPriceDecimals());
					// The discount here is read from the field text and divided at scale 10, as
					// in calcularImporteTotal, so a stored size amount agrees with the computed
					// total.
					BigDecimal dto = NumberFormatter.stringToBigDecimal(dtoEdit.getText().toString());
					if (dto.compareTo(BigDecimal.ZERO) > 0) {
						importeTalla = importeTalla.subtract(importeTalla.multiply(dto.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)));
					}

					double importeTotalTalla = importeTalla.multiply(NumberFormatter.floatToBigDecimal(currentTalla.getQuantity())).doubleValue();

					// The amount goes in through setThreshold before the size is inserted.
					currentTalla.setThreshold(importeTotalTalla);

					database.insertServiceMaterialDetail(currentTalla, lineaAccion.equals("linea_nueva"));

					cantidad1 = cantidad1.add(NumberFormatter.floatToBigDecimal(currentTalla.getQuantity()));
				}
			} else {
				cantidad1 = cantidad1.add(NumberFormatter.floatToBigDecimal(linea.getQuantity()));
			}

			// The description becomes the free text or the article name, replacing any scanned
			// code held there.
			if (linea.isFreeLine()) {
				linea.setDescription(conceptoLibreEdit.getText().toString());
			} else {
				linea.setDescription(articulo.getName());
			}

			// A blank serial field leaves the line's footer as it was.
			if (numSerieEdit != null && !numSerieEdit.getText().toString().trim().isEmpty()) {
				linea.setFooter(numSerieEdit.getText().toString());
			}

			// The customer's article code, when a row exists for size 0, is kept with setNotes;
			// otherwise null.
			int tarifaId = (servicio != null ? servicio.getSubtypeId() : 0);
			ArticleColorEntity artCodigoCliente = database.getRow(articulo.getId(),
					(linea.getColor() != null) ? linea.getColor() : "   ", tarifaId, 0);
			linea.setNotes((artCodigoCliente != null) ? artCodigoCliente.getCode() : null);

			// With VAT per article, the tax code's getMinGrade and getMaxGrade go to setPenalty
			// and setBonus.
			if (config.isVatPerArticle() && database.findExemption(articulo.getIva()) != null && !linea.isFreeLine()) {
				TaxRate iva = database.findExemption(articulo.getIva());
				linea.setPenalty(iva.getMinGrade());
				linea.setBonus(iva.getMaxGrade());
			}

			linea.setObservation(observacionEdit.getText().toString());
			// The stored total is calcularImporteTotal, so it uses the same rounding as the
			// screen.
			linea.setTotal(calcularImporteTotal().doubleValue());

			// Si está activado el lote automático y la línea no tiene lote, se genera a partir
			// de la fecha del servicio junto con su fecha de caducidad.
			if (config.isCompanyAutoLot() && linea.getLotCode() == null) {
				Calendar fecha = null;
				Calendar f = null;

				if (servicio != null) {
					// The clones keep Calendar.add from changing the calendar returned by
					// getStartCalendar.
					fecha = (Calendar) servicio.getStartCalendar().clone();
					f = (Calendar) servicio.getStartCalendar().clone();
				}

				if (fecha != null) {
					// The lot code date is the service start plus getLotCodeDays, and the expiry
					// is the start plus getLotExpiryDays. For example, 30 and 90 days from day 1
					// give day 31 and day 91.
					fecha.add(Calendar.DATE, config.getLotCodeDays());

					String loteCode = DateUtils.formatDateCode(fecha);

					linea.setSubjectName(loteCode);
				}

				if (f != null) {
					f.add(Calendar.DATE, config.getLotExpiryDays());
					linea.setDate(f);
				}
			}

			database.updateMaterialLine(linea, lineaAccion.equals("linea_nueva"));

			// Only reached when every write above succeeded.
			database.setTransactionSuccessful();
			insertado = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			database.endTransaction();
		}

		database.close();

		return insertado;
	}

	/**
	 * Establece las cajas y unidades de la línea o de una talla.
	 *
	 * @param cajas    número de cajas.
	 * @param unidades número de unidades.
	 * @param posicion index de la talla actual, o -10 para la línea sin tallas.
	 */
	private void asignarCajasTalla(double cajas, float unidades, int posicion) {
		// Position -10 means the article without sizes, as passed by the box and unit dialogs in
		// onClick. Any other value is a size's adapter position, stored at index posicion - 1.
		// Afterwards the total quantity, tier, totals and offers are refreshed.
		BigDecimal cajasDecimal = NumberFormatter.doubleToBigDecimal(cajas);

		if (posicion == -10) {
			linea.setFirstTerm(cajasDecimal.floatValue());
			linea.setSecondTerm(unidades);

			cajasEdit.setText(NumberFormatter.formatDouble(cajasDecimal.doubleValue(), config.getCompanyQuantityDecimals(), true));
			unidadesEdit.setText(NumberFormatter.formatFloat(unidades, config.getCompanyQuantityDecimals(), true));
		} else {
			lineasTalla.get(posicion - 1).setBoxes(cajasDecimal.doubleValue());
			lineasTalla.get(posicion - 1).setQuantity(unidades);

			tallaAdapter.setBoxesAndQuantity(posicion, cajasDecimal.doubleValue(), unidades);
			tallaAdapter.notifyDataSetChanged();
		}

		linea.setQuantity(calcularCantidadTotal());
		aplicarPrecioEscalonado();
		mostrarTotales(linea.getQuantity(), calcularImporteTotal());
		actualizarOfertas();
	}

	/**
	 * Establece las cajas, unidades y precio de una talla, validando el precio mínimo.
	 *
	 * @param cajas    número de cajas.
	 * @param unidades número de unidades.
	 * @param precio   nuevo precio.
	 * @param posicion index de la talla actual, o -10 para la línea sin tallas.
	 * @return True si se aplicaron los valores.
	 */
	private boolean asignarCajasPrecioTalla(double cajas, float unidades, float precio, int posicion) {
		// Like asignarCajasTalla, but a size also takes the new price, and only after
		// validarPrecioMinimo accepts it with the line discount. A rejected price changes nothing
		// and returns false. The -10 path does not check a price.
		BigDecimal cajasDecimal = NumberFormatter.doubleToBigDecimal(cajas);
		boolean correcto = true;
		if (posicion == -10) {
			linea.setFirstTerm(cajasDecimal.floatValue());
			linea.setSecondTerm(unidades);

			cajasEdit.setText(NumberFormatter.formatDouble(cajasDecimal.doubleValue(), config.getCompanyQuantityDecimals(), true));
			unidadesEdit.setText(NumberFormatter.formatFloat(unidades, config.getCompanyQuantityDecimals(), true));
		} else {
			float dtoLinea = linea.getDiscountPercent();

			String color = (linea.getColor() != null) ? linea.getColor() : "   ";

			if (validarPrecioMinimo(precio, dtoLinea, color, lineasTalla.get(posicion - 1).getLimit())) {
				lineasTalla.get(posicion - 1).setBoxes(cajasDecimal.doubleValue());
				lineasTalla.get(posicion - 1).setQuantity(unidades);
				lineasTalla.get(posicion - 1).setPrice(precio);

				tallaAdapter.setBoxesAndQuantity(posicion, cajasDecimal.doubleValue(), unidades);
				tallaAdapter.notifyDataSetChanged();
			} else {
				correcto = false;
			}
		}

		if (correcto) {
			linea.setQuantity(calcularCantidadTotal());
			aplicarPrecioEscalonado();
			mostrarTotales(linea.getQuantity(), calcularImporteTotal());
			actualizarOfertas();
		}

		return correcto;
	}

	/**
	 * Establece la cantidad y el precio de una talla, validando el precio mínimo.
	 *
	 * @param cantidad nueva cantidad.
	 * @param precio   nuevo precio.
	 * @param posicion index de la talla actual.
	 */
	private void asignarPrecioTalla(float cantidad, float precio, int posicion) {
		// Quantity and price reach the size only when the minimum-price check passes; otherwise
		// the dialog from validarPrecioMinimo is the only effect.
		float dtoLinea = linea.getDiscountPercent();

		String color = (linea.getColor() != null) ? linea.getColor() : "   ";

		if (validarPrecioMinimo(precio, dtoLinea, color, lineasTalla.get(posicion - 1).getLimit())) {
			lineasTalla.get(posicion - 1).setQuantity(cantidad);
			lineasTalla.get(posicion - 1).setPrice(precio);
			tallaAdapter.setQuantity(posicion, cantidad);
			tallaAdapter.setPrice(posicion, precio);
			tallaAdapter.notifyDataSetChanged();

			linea.setQuantity(calcularCantidadTotal());
			aplicarPrecioEscalonado();
			mostrarTotales(linea.getQuantity(), calcularImporteTotal());
			actualizarOfertas();
		}

	}

	/**
	 * Checks every size price, less the new discount, against that size's minimum tariff price.
	 * The first failure shows a dialog naming the size and stops. Lines without an article or
	 * without sizes pass.
	 */
	private boolean validarPrecioMinimoTallas(float nuevoDto, String color) {
		boolean correcto = true;

		if (linea.getArticleId() != 0
				&& lineasTalla != null && lineasTalla.size() > 0) {
			database.open();

			SalePrice qty_r;
			for (int i = 0; i < lineasTalla.size(); i++) {
				qty_r = database.getRecord(linea.getArticleId(),
						color,
						lineasTalla.get(i).getLimit(),
						linea.getRate());

				// Si hay descuento se aplica al precio.
				float importe;
				if (nuevoDto > 0) {
					// For example, price 20 with 25 % off is 5 off, 15 net, so a minimum of 16
					// fails.
					importe = (lineasTalla.get(i).getPrice() * (nuevoDto / 100));
				} else {
					importe = 0;
				}

				if (qty_r != null
						&& qty_r.getMinimumPrice() > 0
						&& (lineasTalla.get(i).getPrice() - importe) < qty_r.getMinimumPrice()) {
					MessageDialogFragment.newInstance(getString(R.string.dialog_documento_linea_precio_minimo_titulo),
							String.format(getString(R.string.dialog_documento_linea_precio_minimo_talla_mensaje),
									lineasTalla.get(i).getLabel(), NumberFormatter.formatFloatDecimal(qty_r.getMinimumPrice(), config.getCompanyPriceDecimals(), true)),
							getString(R.string.boton_aceptar)).show(getSupportFragmentManager(), "dialog_precio_minimo");
					correcto = false;
					break;
				}
			}
			database.close();
		}

		return correcto;
	}

	private boolean validarPrecioMinimo(float importe, float nuevoDto, String color, int tallaCode) {

		// Si el artículo es asignado y no tiene promoción aplicada
		if (linea.getArticleId() != 0 && linea.getPriceOrigin() != 'X') {
			// Lines without an article, or with origin 'X', skip the check.
			database.open();
			SalePrice qty_r = database.getRecord(linea.getArticleId(),
					color,
					tallaCode,
					linea.getRate());
			database.close();

			// Si hay descuento se aplica al precio.
			float importeDescuento;
			if (nuevoDto > 0) {
				importeDescuento = (importe * (nuevoDto / 100));
			} else {
				importeDescuento = 0;
			}

			// For example, 10 with 20 % off nets 8, so a tariff minimum of 9 shows the dialog and
			// returns false. A minimum of 0, or no tariff row, passes.
			if (qty_r != null
					&& qty_r.getMinimumPrice() > 0
					&& (importe - importeDescuento) < qty_r.getMinimumPrice()) {
				MessageDialogFragment.newInstance(getString(R.string.dialog_documento_linea_precio_minimo_titulo),
						String.format(getString(R.string.dialog_documento_linea_precio_minimo_mensaje),
								NumberFormatter.formatFloatDecimal(qty_r.getMinimumPrice(), config.getCompanyPriceDecimals(), true)),
						getString(R.string.boton_aceptar)).show(getSupportFragmentManager(), "dialog_precio_minimo");
				return false;
			}
		}

		return true;
	}

	/**
	 * Limpia el adaptador con la selección de la última talla clicada.
	 */
	private void limpiarSeleccion() {
		// Position -1 leaves no size highlighted.
		tallaAdapter.setSelectedPosition(-1);
		tallaAdapter.notifyDataSetChanged();
	}

	private void cerrarConResultado(int resultado) {
		LocaleUtils.hideKeyboard(this);

		// The starting intent is returned as the result data.
		setResult(resultado, getIntent());
		finish();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	/* ========================================================================== */
	/* LISTENER ================================================================= */
	/* ========================================================================== */

	@Override
	public void onAceptar(double cajas, float unidades, float precio, int posicion) {
		// Accept from the boxes-and-price dialog applies the values without moving to another
		// size.
		asignarCajasPrecioTalla(cajas, unidades, precio, posicion);
	}

	/**
	 * Next from the boxes-and-price dialog. On success it taps the following size, the next stock
	 * position when soloStock is set; a rejected price only hides the keyboard.
	 */
	@Override
	public void onSiguiente(double cajas, float unidades, float precio, int posicion) {
		if (asignarCajasPrecioTalla(cajas, unidades, precio, posicion)) {
			// For example, stock positions [2, 5, 7] and position 5 give 7; without the filter, 5
			// gives 6.
			int siguientePosicion = (soloStock) ? posicionesStock.get(posicionesStock.indexOf(posicion) + 1) :
					posicion + 1;
			tallasGrid.performItemClick(tallasGrid.getChildAt(siguientePosicion), siguientePosicion, tallasGrid.getAdapter().getItemId(siguientePosicion));
		} else {
			LocaleUtils.hideKeyboard(this);
		}
	}

	/**
	 * Previous from the boxes-and-price dialog: the same steps, moving to the earlier size.
	 */
	@Override
	public void onAnterior(double cajas, float unidades, float precio, int posicion) {
		if (asignarCajasPrecioTalla(cajas, unidades, precio, posicion)) {
			int siguientePosicion = (soloStock) ? posicionesStock.get(posicionesStock.indexOf(posicion) - 1) :
					posicion - 1;
			tallasGrid.performItemClick(tallasGrid.getChildAt(siguientePosicion), siguientePosicion, tallasGrid.getAdapter().getItemId(siguientePosicion));
		} else {
			LocaleUtils.hideKeyboard(this);
		}
	}

	/**
	 * Previous from the quantity dialog. The position arrives as text and is parsed, the quantity
	 * is applied, and the earlier size is tapped.
	 */
	@Override
	public void onAnterior(String itemName, BigDecimal cantidad, String posicion) {
		asignarCantidadTalla(cantidad, Integer.parseInt(posicion));
		int siguientePosicion = (soloStock) ? posicionesStock.get(posicionesStock.indexOf(Integer.parseInt(posicion)) - 1) : Integer.parseInt(posicion) - 1;
		tallasGrid.performItemClick(tallasGrid.getChildAt(siguientePosicion), siguientePosicion, tallasGrid.getAdapter().getItemId(siguientePosicion));
	}

	/**
	 * Applies the chosen assortment to the sizes, or clears it for the "null" code, then resets
	 * the package count to 1.
	 */
	@Override
	public void onSelected(String dialogTag, String indexSeleccionado, String param) {
		if (dialogTag.equals("dialog_surtido_serv_linea")) {
			// Si el codigo seleccionado no es ninguno.
			if (!indexSeleccionado.equals("null")) {
				database.open();
				Assortment tallaEstuche = database.findAssortment(indexSeleccionado);
				linea.setTypeKey(indexSeleccionado);

				List<AssortmentLine> tallaEstucheDos = database.getAssortmentLines(tallaEstuche.getCode());
				database.close();

				// Establecemos en el adaptador de la talla la cantidad correspondiente a cada talla
				// implicada en el surtido seleccionado.
				for (int i = 0; i < tallaEstucheDos.size(); i++) {
					AssortmentLine tallaEstucheTres = tallaEstucheDos.get(i);
					for (int j = 0; j < lineasTalla.size(); j++) {
						if (tallaEstucheTres.getLine() == lineasTalla.get(j).getLimit()) {
							// Sizes the adapter reports as disabled keep their quantity.
							if (tallaAdapter.isEnabled(j + 1)) {
								tallaAdapter.setQuantity(j + 1,
										tallaEstucheTres.getQuantity());
							}
						}
					}
				}

				TextView tvSpnLinMedidaTexto = findViewById(R.id.tvSpnServLineaSurtidoText);
				tvSpnLinMedidaTexto.setText(tallaEstuche.getLabel());
			} else {
				linea.setTypeKey(null);
				TextView tvSpnLinMedidaTexto = findViewById(R.id.tvSpnServLineaSurtidoText);
				tvSpnLinMedidaTexto.setText(this.getString(R.string.valor_ninguno));
			}

			// A new choice counts as one package; the package dialog later multiplies the
			// assortment quantities.
			cajasSurtidoEdit.setText("1");
			linea.setGroupIndex(1);
			linea.setQuantity(calcularCantidadTotal());
			mostrarTotales(linea.getQuantity(), calcularImporteTotal());
			tallaAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Previous from the quantity-and-price dialog. It moves even when the price was rejected.
	 */
	@Override
	public void onPrevious(float cantidad, float precio, int posicion) {
		asignarPrecioTalla(cantidad, precio, posicion);

		int siguientePosicion = (soloStock) ? posicionesStock.get(posicionesStock.indexOf(posicion) - 1) :
				posicion - 1;
		tallasGrid.performItemClick(tallasGrid.getChildAt(siguientePosicion), siguientePosicion, tallasGrid.getAdapter().getItemId(siguientePosicion));

	}

	/**
	 * Next from the box dialog: applies boxes and units, then taps the following size.
	 */
	@Override
	public void onNextConfirmed(double cajas, float unidades, int posicion) {
		asignarCajasTalla(cajas, unidades, posicion);
		int siguientePosicion = (soloStock) ? posicionesStock.get(posicionesStock.indexOf(posicion) + 1) :
				posicion + 1;
		tallasGrid.performItemClick(tallasGrid.getChildAt(siguientePosicion), siguientePosicion, tallasGrid.getAdapter().getItemId(siguientePosicion));
	}

	/**
	 * Switches the line to the chosen warehouse and reloads it, so stock, lots and prices are
	 * recomputed for that warehouse.
	 */
	@Override
	public void onWarehouseSelected(WarehouseDialogFragment.WarehouseStock almacen) {
		String texto = almacen.getName() + "\n" + almacen.getStock();
		TextView textoSpinner = findViewById(R.id.tvSpinnerTextAlmacen);
		textoSpinner.setText(almacen.getName());
		almacenInfoView.setText(texto);
		linea.setAttempts(almacen.getCode());
		cargarLinea();
	}

	@Override
	public void onSiguiente(String itemName, BigDecimal cantidad, String posicion) {
		asignarCantidadTalla(cantidad, Integer.parseInt(posicion));

		int siguientePosicion = (soloStock) ? posicionesStock.get(posicionesStock.indexOf(Integer.parseInt(posicion)) + 1) : Integer.parseInt(posicion) + 1;
		tallasGrid.performItemClick(tallasGrid.getChildAt(siguientePosicion), siguientePosicion, tallasGrid.getAdapter().getItemId(siguientePosicion));
	}

	@Override
	public void onAcceptConfirmed(double cajas, float unidades, int posicion) {
		asignarCajasTalla(cajas, unidades, posicion);
	}

	/**
	 * Deletes the line after confirmation. Other lines with the same offer code in a 'C'
	 * combination are deleted too, then the screen closes with RESULT_OK.
	 */
	@Override
	public void onPositive(String tag, Bundle data) {
		if (tag.equals("dialog_servicio_articulo_eliminar")) {
			database.open();
			database.deleteMaterialLine(linea.getServiceId(), linea.getLineNumber(), false);

			// Si la línea pertenece a una combinación se tratan también las demás líneas de la misma.
			if (linea.getOfferOrigin() == 'C' && linea.getOfferCode() != null && !linea.getOfferCode().isEmpty()) {
				List<ServiceMaterial> lineasCombinacion = database.listGiftsByOffer(linea.getServiceId(), linea.getOfferCode(), false);
				for (int i = 0; i < lineasCombinacion.size(); i++) {
					ServiceMaterial lineaCombinacion = lineasCombinacion.get(i);
					if (lineaCombinacion.getLineNumber() != linea.getLineNumber()) {
						database.deleteMaterialLine(lineaCombinacion.getServiceId(), lineaCombinacion.getLineNumber(), false);
					}
				}
			}
			database.close();

			Toast.makeText(getApplicationContext(),
					getString(R.string.info_documento_articulo_eliminado) +
							(linea.isFreeLine() ? linea.getDescription() : articulo.getName()),
					Toast.LENGTH_SHORT).show();
			cerrarConResultado(RESULT_OK);
		}
	}

	@Override
	public void onNext(float cantidad, float precio, int posicion) {
		asignarPrecioTalla(cantidad, precio, posicion);
		int siguientePosicion = (soloStock) ? posicionesStock.get(posicionesStock.indexOf(posicion) + 1) :
				posicion + 1;
		tallasGrid.performItemClick(tallasGrid.getChildAt(siguientePosicion), siguientePosicion, tallasGrid.getAdapter().getItemId(siguientePosicion));
	}

	@Override
	public void onAceptar(String itemName, BigDecimal cantidad, String posicion) {
		asignarCantidadTalla(cantidad, Integer.parseInt(posicion));
	}

	@Override
	public void onPreviousConfirmed(double cajas, float unidades, int posicion) {
		asignarCajasTalla(cajas, unidades, posicion);
		int nextPosition = (soloStock) ? posicionesStock.get(posicionesStock.indexOf(posicion) - 1) :
				posicion - 1;

		tallasGrid.performItemClick(tallasGrid.getChildAt(nextPosition), nextPosition, tallasGrid.getAdapter().getItemId(nextPosition));
	}

	@Override
	public void onAccept(float cantidad, float precio, int posicion) {
		asignarPrecioTalla(cantidad, precio, posicion);
	}

	/**
	 * Cancel, negative, neutral and dismiss callbacks need no action here.
	 */
	@Override
	public void onCancel(String tag, String result) {
	}

	@Override
	public void onNegative(String tag, Bundle data) {
	}

	@Override
	public void onNeutral(String tag, Bundle data) {
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onAmountCancelled(String tag, Bundle data) {
	}

	@Override
	public void onCancelled(String tagDialog) {
	}

	@Override
	public void onAmountDismissed(String tag, Bundle data) {
	}

	/**
	 * Leaving a new line calls deleteMaterialLine for it; after a combination, that is the
	 * follow-up line from insertarCombinacion, and the saved ones stay. The result is 1552 after a
	 * combination, else RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		int resultado = (combinacionInsertada) ? 1552 : RESULT_CANCELED;

		if (lineaAccion.equals("linea_nueva") && linea != null) {
			database.open();
			database.deleteMaterialLine(linea.getServiceId(), linea.getLineNumber(), true);
			database.close();
		}

		cerrarConResultado(resultado);
	}

	/**
	 * Routes clicks on the fields, steppers, image, buttons, lots and warehouse to their dialogs
	 * or actions by view id.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Each numeric field opens an AmountDialog, and its tag tells onAmountEntered which field
		// the value is for.
		if (id == R.id.etServLineaSurtidoCajas) {
			AmountDialog dialogFragmentTres = AmountDialog.newInstance(getString(R.string.dialog_documento_articulo_surtido_cajas_titulo),
					getString(R.string.dialog_documento_articulo_surtido_cajas_mensaje),
					linea
							.getPackages(),
					-1, 0,
					getString(R.string.boton_aceptar),
					getString(R.string.boton_cancelar),
					"dialog_surtido_cajas");

			dialogFragmentTres.setListener(this);
			dialogFragmentTres.show(getSupportFragmentManager(), "dialog_introducir_numero");
		} else if (id == R.id.etServLineaPrecio) {
			AmountDialog dialogFragmentTres = AmountDialog.newInstance(getString(R.string.dialog_documento_articulo_modificar_precio_titulo),
					getString(R.string.dialog_documento_articulo_modificar_precio_mensaje),
					linea
							.getPrice(),
					-1,
					config.getCompanyPriceDecimals(),
					getString(R.string.boton_aceptar),
					getString(R.string.boton_cancelar),
					"dialog_precio_articulo");

			dialogFragmentTres.setListener(this);
			dialogFragmentTres.show(getSupportFragmentManager(), "dialog_introducir_numero");
		} else if (id == R.id.etServLineaDto) {
			AmountDialog dialogFragmentTres = AmountDialog.newInstance(getString(R.string.dialog_documento_articulo_modificar_dto_titulo),
					getString(R.string.dialog_documento_articulo_modificar_dto_mensaje),
					linea
							.getDiscountPercent(),
					-1, -1,
					getString(R.string.boton_aceptar),
					getString(R.string.boton_cancelar),
					"dialog_dto_articulo");

			dialogFragmentTres.setListener(this);
			dialogFragmentTres.show(getSupportFragmentManager(), "dialog_introducir_numero");
		} else if (id == R.id.tvServLineaCantidad) {
			AmountDialog dialogFragmentTres = AmountDialog.newInstance(getString(R.string.dialog_documento_articulo_modificar_cantidad_titulo),
					getString(R.string.dialog_documento_articulo_modificar_cantidad_mensaje),
					linea
							.getQuantity(),
					-1,
					config.getCompanyQuantityDecimals(),
					getString(R.string.boton_aceptar),
					getString(R.string.boton_cancelar),
					"dialog_cantidad_articulo");

			dialogFragmentTres.setListener(this);
			dialogFragmentTres.show(getSupportFragmentManager(), "dialog_introducir_numero");
		} else if (id == R.id.imgServLineaArticulo) {
			String ruta;
			database.open();

			if (linea.loadDetail(database) != null) {
				ruta = linea.loadDetail(database).getImagePath();
			} else {
				ruta = articulo.getPhotoPath(getApplicationContext());
			}

			// The full image opens when its file exists. Otherwise, with image sync on, the
			// thumbnail opens with cargar_foto set, the article link and the line's colour.
			if (ruta != null) {
				Intent intent = new Intent(this, ActVisorImagen.class);
				if (new File(ruta).exists()) {
					intent.putExtra("ruta_foto", ruta);
					intent.putExtra("cargar_foto", false);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else if (config.isSyncImages() &&
						(new File(FileTools.getMinItemsDir(getApplicationContext()) + (new File(ruta).getName())).exists())) {
					intent.putExtra("ruta_foto", FileTools.getMinItemsDir(getApplicationContext()) + (new File(ruta).getName()));
					intent.putExtra("cargar_foto", true);
					intent.putExtra("articulo_qlink", articulo.getQlink());
					intent.putExtra("articulo_color", linea.getColor());
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
			database.close();
		} else if (id == R.id.btnServLineaCantidadMenos) {
			cambiarCantidad("restar");
		} else if (id == R.id.btnServLineaCantidadMas) {
			cambiarCantidad("sumar");
		} else if (id == R.id.btnServLineaCantidadSigno) {
			cambiarCantidad("signo");
		} else if (id == R.id.btnServLineaInsertar) {
			// Saving runs off the main thread, and the Handler created here brings the result
			// back: 1 closes with RESULT_OK, 0 re-enables the buttons and shows an error. The
			// buttons stay disabled meanwhile, so a second tap cannot start another save.
			LocaleUtils.hideKeyboard(this);
			findViewById(R.id.lytServLineaOperacion).setVisibility(View.VISIBLE);
			insertarButton.setEnabled(false);
			insertarCombButton.setEnabled(false);

			Handler.Callback guardarCallback = new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					findViewById(R.id.lytServLineaOperacion).setVisibility(View.GONE);

					if (message.what == 1) {
						cerrarConResultado(RESULT_OK);
					} else {
						insertarButton.setEnabled(true);
						insertarCombButton.setEnabled(true);

						Snackbar.make(coordinatorLayout,
								getString(R.string.info_error_generico),
								Snackbar.LENGTH_SHORT).show();
					}
					return false;
				}
			};

			final Handler guardarHandler = new Handler(guardarCallback);
			new Thread(new Runnable() {
				@Override
				public void run() {
					int isOK = (guardarLinea()) ? 1 : 0;
					guardarHandler.sendEmptyMessage(isOK);
				}
			}).start();
		} else if (id == R.id.btnServLineaInsertarComb) {
			// On success, the combination result refreshes the quantity, shows the
			// load-previous-sizes item, reselects the first colour, clears the remarks and scrolls
			// to the top. The buttons are re-enabled either way.
			findViewById(R.id.lytServLineaOperacion).setVisibility(View.VISIBLE);
			insertarButton.setEnabled(false);
			insertarCombButton.setEnabled(false);

			Handler.Callback combinacionCallback = new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					findViewById(R.id.lytServLineaOperacion).setVisibility(View.GONE);

					insertarButton.setEnabled(true);
					insertarCombButton.setEnabled(true);
					if (message.what == 1) {
						if (cantidadView != null)
							cantidadView.setText(NumberFormatter.formatFloatDecimal(linea.getQuantity(),
									config.getCompanyQuantityDecimals(),
									true));

						if (lineasTalla != null && lineasTalla.size() > 0 && cargarTallaAnteriorItem != null) {
							cargarTallaAnteriorItem.setVisible(true);
						}

						// Vuelve a seleccionar el primer color para la nueva combinación.
						colorAdapter.setSelectedPosition(0);
						colorAdapter.notifyDataSetChanged();
						seleccionarColor(0);

						// Limpiamos las observaciones del formulario.
						observacionEdit.getText().clear();

						// Vuelve el scroll hacia arriba.
						NestedScrollView nestedScrollView = findViewById(R.id.lytServLineaScroll);
						if (nestedScrollView != null) {
							nestedScrollView.smoothScrollTo(0, 0);
						}

						if (coincidenciaStock) {
							limpiarSeleccion();
						}
					} else {
						Snackbar.make(coordinatorLayout,
								getString(R.string.info_error_generico),
								Snackbar.LENGTH_SHORT).show();
					}
					return false;
				}
			};

			final Handler combinacionHandler = new Handler(combinacionCallback);

			new Thread(new Runnable() {
				@Override
				public void run() {
					int isOK = (insertarCombinacion()) ? 1 : 0;
					combinacionHandler.sendEmptyMessage(isOK);
				}
			}).start();
		} else if (id == R.id.etServLineaCajas) {
			// The box dialog uses the first size row's units per box and position -10. It only
			// opens in box mode.
			if (modoUnidadesCaja) {
				database.open();
				List<SizeVariant> con = database.listByKeyAndName(articulo.getId(),
						(linea.getColor() != null) ? linea.getColor() : "   ");
				QuantityDialog dialogFragmentCuatro = QuantityDialog.newInstance(getString(R.string.dialog_documento_cajas_unidades_titulo),
						linea.getAmount(),
						con.get(0).getUnitsPerBox(),
						linea.getQuantity(),
						-1,
						config.getCompanyQuantityDecimals(),
						"cajas",
						-10);

				dialogFragmentCuatro.setListener(this);
				dialogFragmentCuatro.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");
				database.close();
			}
		} else if (id == R.id.etServLineaUnidades) {
			if (modoUnidadesCaja) {
				database.open();
				List<SizeVariant> con = database.listByKeyAndName(articulo.getId(),
						(linea.getColor() != null) ? linea.getColor() : "   ");
				QuantityDialog dialogFragmentCuatro = QuantityDialog.newInstance(getString(R.string.dialog_documento_cajas_unidades_titulo),
						linea.getAmount(),
						con.get(0).getUnitsPerBox(),
						linea.getQuantity(),
						-1,
						config.getCompanyQuantityDecimals(),
						"unidades",
						-10);

				dialogFragmentCuatro.setListener(this);
				dialogFragmentCuatro.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");
				database.close();
			}
		} else if (id == R.id.spnServLineaLotesNew) {
			LotesDialogFragment lotesDialog = LotesDialogFragment.newInstance(articulo.getId(),
					linea.getWarehouse());

			lotesDialog.setSelectionListener(new LotesDialogFragment.OnLoteSelectedListener() {
				@Override
				public void onLoteSelected(Lot lote) {

					// A lot with article id 0 counts as none, and clears the line's lot and date.
					if (lote != null && lote.getArticleId() != 0) {
						TextView tvSpnLinLoteTexto = findViewById(R.id.tvSpinnerText);
						tvSpnLinLoteTexto.setText(lote.getCode());

						linea.setSubjectName(lote.getCode());
						linea.setDate(lote.getExpiryDate());

						// Obtenemos las entradas del lote en el almacén de la línea.
						int codigoAlmacen = linea.getWarehouse();
						database.open();
						StockLot lineasDeLote = lote.loadStock(database, codigoAlmacen);
						database.close();

						float cantidadEntradas = (lineasDeLote != null) ? lineasDeLote.getWeight() : 0;
						String infoFormato = getString(R.string.format_articulo_lotes_info);
						if (contenedorLayout.getTag().equals(getString(R.string.TAG_PANTALLA_GRA)))
							infoFormato = getString(R.string.format_articulo_lotes_info_largescreen);

						lotesInfoView.setText(String.format(infoFormato, (lote.getExpiryDate() != null) ? DateUtils.formatNumericDate(lote.getExpiryDate(), false, true, true) : getString(R.string.info_no_valor),
								NumberFormatter.formatFloatDecimal(cantidadEntradas, config.getCompanyQuantityDecimals(), true)));
						lotesInfoView.setVisibility(View.VISIBLE);
					} else {
						TextView tvSpnLinLoteTexto = findViewById(R.id.tvSpinnerText);
						tvSpnLinLoteTexto.setText(getString(R.string.valor_ninguno));

						linea.setSubjectName(null);
						linea.setDate(null);

						lotesInfoView.setText("");
						lotesInfoView.setVisibility(View.INVISIBLE);
					}
				}
			});
			lotesDialog.show(getSupportFragmentManager(), "dialog");
		} else if (id == R.id.spnServLineaAlmacen) {
			// The warehouse list is for the article and line colour, filtered by the stock switch.
			WarehouseDialogFragment almacenesDialog = WarehouseDialogFragment.newInstance(articulo.getId(), linea.getColor(), soloStock);
			almacenesDialog.setOnWarehouseSelectedListener(this);
			almacenesDialog.show(getSupportFragmentManager(), "dialog_almacenes");
		}
	}

	/* ========================================================================== */
	/* CICLO DE VIDA ============================================================ */
	/* ========================================================================== */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: settings and locale, the layout, then the line from saved state or the
		// intent, then the article, initViews and cargarLinea. Without a line, an error toast
		// shows and the screen leaves through onBackPressed.
		super.onCreate(savedInstanceState);
		config = AppSettings.getInstance(getApplicationContext());
		LocaleUtils.applySettings(this, config);

		// ScreenTools size class 21 locks the screen to sensor portrait.
		if (ScreenTools.getScreenSizeClass(this) == 21) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		setContentView(R.layout.activity_servicio_trabajo_material);

		database = DatabaseFacade.getInstance(getApplicationContext());

		/* RECUPERAMOS LOS DATOS DEL ESTADO ACTUAL (SI PROCEDE) */
		String codigoBarras = null;

		// On restore, the line, flags and action come from the bundle. servicio and articulo are
		// loaded again further down, and open dialogs are re-attached to this activity by tag.
		if (savedInstanceState != null) {
			linea = savedInstanceState.getParcelable("linea");
			primeraCarga = savedInstanceState.getBoolean("primera_carga");
			combinacionInsertada = savedInstanceState.getBoolean("combinacion_insertada");
			soloStock = savedInstanceState.getBoolean("solo_stock");
			modoUnidadesCaja = savedInstanceState.getBoolean("modo_unidades_caja");
			desdeHistorico = savedInstanceState.getBoolean("desde_historico", false);
			tallaHistorico = savedInstanceState.getInt("talla_historico", -1);
			promocionAplicada = savedInstanceState.getBoolean("promocion_aplicada", false);
			// A missing flag restores the line as read-only.
			lineaModificable = savedInstanceState.getBoolean("linea_modificable", false);
			lineaAccion = savedInstanceState.getString("linea_accion", null);

			restaurado = true;

			CantidadDialog dialogoCantidad = (CantidadDialog) getSupportFragmentManager().findFragmentByTag("dialog_introducir_cantidad");
			if (dialogoCantidad != null) {dialogoCantidad.setListener(this);}

			QuantityPriceDialog dialogoCantidadPrecio = (QuantityPriceDialog) getSupportFragmentManager().findFragmentByTag("dialog_cantidad_precio");
			if (dialogoCantidadPrecio != null) {dialogoCantidadPrecio.setListener(this);}

			QuantityDialog dialogoCajas = (QuantityDialog) getSupportFragmentManager().findFragmentByTag("dialog_cajas_cantidad_talla");
			if (dialogoCajas != null) {dialogoCajas.setListener(this);}

			CajasPrecioDialog dialogoCajasPrecio = (CajasPrecioDialog) getSupportFragmentManager().findFragmentByTag("dialog_cajas_cantidad_precio");
			if (dialogoCajasPrecio != null) {dialogoCajasPrecio.setListener(this);}

			AmountDialog dialogoNumero = (AmountDialog) getSupportFragmentManager().findFragmentByTag("dialog_introducir_numero");
			if (dialogoNumero != null) {dialogoNumero.setListener(this);}

			MessageDialog dialogoPregunta = (MessageDialog) getSupportFragmentManager().findFragmentByTag("dialog_pregunta");
			if (dialogoPregunta != null) {dialogoPregunta.setListener(this);}

			WarehouseDialogFragment dialogoAlmacenes = (WarehouseDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog_almacenes");
			if (dialogoAlmacenes != null) dialogoAlmacenes.setOnWarehouseSelectedListener(this);
		} else {
			int articuloId;
			String lote;

			if (getIntent() != null) {
				articuloId = getIntent().getIntExtra("articulo_autonum", 0);
				lote = getIntent().getStringExtra("servicio_lote");
				codigoBarras = getIntent().getStringExtra("articulo_codbarras");
				lineaAccion = getIntent().getStringExtra("servicio_accion");
				desdeHistorico = getIntent().getBooleanExtra("desde_historico", false);
				if (desdeHistorico) {
					tallaHistorico = getIntent().getIntExtra("talla_historico", -1);
				}
			} else {
				lote = null;
				articuloId = 0;
			}

			// A new line comes from createLine on the service, with the intent's warehouse and
			// tariff, and a warehouse of 0 is not applied. A changed line is loaded by service and
			// line number, with the stock filter off.
			switch (lineaAccion) {
				case "linea_nueva":
					if (getIntent() != null) {
						database.open();
						int servicioId = getIntent().getIntExtra("servicio_autonum", 0);
						int tarifaId = getIntent().getIntExtra("tarifa", 0);
						int almacenId = getIntent().getIntExtra("articulo_almacen", config.getDefaultWarehouse());
						soloStock = getIntent().getBooleanExtra("solo_stock", false);
						servicio = database.getLimit(servicioId);
						if (servicio != null) {
							linea = servicio.createLine(database, almacenId, tarifaId, true);
						}

						soloStock = getIntent().getBooleanExtra("solo_stock", false);

						almacenId = getIntent().getIntExtra("articulo_almacen", config.getDefaultWarehouse());

						if (linea != null && almacenId != 0) {
							linea.setAttempts(almacenId);
						}
						database.close();
					}
					break;
				case "linea_modificar":
					if (getIntent() != null) {
						int serviceId = getIntent().getIntExtra("servicio_autonum", 0);
						int lineaId = getIntent().getIntExtra("servicio_linea", 0);
						database.open();
						linea = database.findMaterialLine(serviceId, lineaId, false);
						servicio = linea.loadService(database);
						database.close();

						soloStock = false;
					}
					break;
			}

			if (linea != null) {
				// Establecemos si la línea es modificable en función del estado del servicio y de si
				// la línea es de regalo.
				if (servicio != null) {
					// Only service status 0 or 1 allows changes, and never on an archived line.
					lineaModificable = (servicio.getStatus() == 0 || servicio.getStatus() == 1) && !linea.isArchived();
				} else {
					lineaModificable = false;
				}

				database.open();
				if (servicio == null) servicio = linea.loadService(database);
				Article item = database.findCategory(articuloId);

				// No article for the id marks the line with setNoArticle(true), and a new line
				// starts at quantity 1.
				if (item == null) {
					linea.setNoArticle(true);
					if (lineaAccion.equals("linea_nueva")) linea.setQuantity(1);
				} else {
					linea.setSubjectId(item.getId());
					// Article type is 'X' for colours and sizes, 'C' colours only, 'T' sizes only,
					// 'N' neither.
					if (item.hasColors() && item.hasSizes()) {
						linea.setArticleType('X');
					} else if (item.hasColors()) {
						linea.setArticleType('C');
					} else if (item.hasSizes()) {
						linea.setArticleType('T');
					} else {
						linea.setArticleType('N');
					}

					linea.setLabel(item.getCode());

					// New lines without sizes start at 1; sized ones take their quantities per
					// size.
					if (lineaAccion.equals("linea_nueva") && !item.hasSizes())
						linea.setQuantity(1);

					// Si código de barras no es null
					if (codigoBarras != null) {
						// A scanned code is kept as the description until saving; for colour
						// articles the code's row sets the line colour.
						linea.setDescription(codigoBarras);
						// Si el artículo es de color
						if (item.hasColors()) {
							SizeVariant artCodigoCliente = database.findLabelNamed(codigoBarras);
							if (artCodigoCliente != null) {
								linea.setSectionCode(artCodigoCliente.getColorCode());
							}
						}
					}

					// Si lote no es null
					if (lote != null) {
						// A lot named in the intent sets the line's lot code and expiry when
						// findProduct finds it for the article.
						Lot classFecha = database.findProduct(lote, articuloId);
						if (classFecha != null) {
							linea.setSubjectName(classFecha.getCode());
							linea.setDate(classFecha.getExpiryDate());
						}
					}
				}

				database.close();
			}
		}

		if (linea != null) {
			/* CARGAMOS LOS DATOS NECESARIOS */
			database.open();
			// servicio is still null after a restore, so it is loaded from the line here.
			if (servicio == null) servicio = linea.loadService(database);
			articulo = linea.loadArticle(database);
			// An empty Article keeps the views working for a line without an article.
			if (articulo == null) articulo = new Article(0, 0);
			database.close();

			/* INICIALIZA LOS COMPONENTES */
			initViews();

			/* CONFIGURA LA BARRA */
			ActionBar barra = getSupportActionBar();
			if (barra != null) {
				barra.setDisplayHomeAsUpEnabled(true);
			}

			// Rellena los campos con los datos de la línea.
			cargarLinea();
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.info_error_generico),
					Toast.LENGTH_SHORT).show();
			onBackPressed();
		}
	}

	/**
	 * Builds the menu: a tariff submenu, delete only for editable changed lines, promotion and
	 * tariff hidden when read-only, stock, promotion and favourite hidden for free lines, previous
	 * sizes by tieneTallaAnterior, and the favourite state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_trabajo_material, menu);

		MenuItem itemEliminar = menu.findItem(R.id.opc_trabajo_eliminar);
		MenuItem itemExistencias = menu.findItem(R.id.opc_trabajo_ver_stock);
		promocionItem = menu.findItem(R.id.opc_trabajo_promocion);
		favoritoItem = menu.findItem(R.id.opc_trabajo_favorito);
		MenuItem itemTarifa = menu.findItem(R.id.opc_trabajo_tarifa);
		cargarTallaAnteriorItem = menu.findItem(R.id.opc_trabajo_cargar_talla_anterior);
		Menu subMenuTarifa;
		MenuItem itemSubMenuTarifa;
		boolean mostrarTarifas = false;

		// Obtenemos todas las tarifas y las añadimos al menu.
		if (config.isRateSelection()) {
			List<PriceList> pricelistList;
			database.open();
			pricelistList = database.listByLabel("numero");
			database.close();

			// The tariff submenu appears only with rate selection on and at least one tariff that
			// is not isTransfer.
			for (int i = 0; i < pricelistList.size(); i++) {
				if (!pricelistList.get(i).isTransfer()) {
					mostrarTarifas = true;
					break;
				}
			}

			if (pricelistList.size() > 0 && mostrarTarifas) {
				subMenuTarifa = itemTarifa.getSubMenu();

				if (subMenuTarifa != null) {
					for (int i = 0; i < pricelistList.size(); i++) {
						PriceList priceList = pricelistList.get(i);
						if (!priceList
								.isTransfer()) {
							// Item ids are the tariff ids, which onOptionsItemSelected looks up
							// later. Titles read "id. label", or just the id without a label.
							itemSubMenuTarifa = subMenuTarifa.add(R.id.opc_trabajo_tarifa_group,
									priceList.getId(), i, (priceList
											.getLabel()) != null && !(priceList
											.getLabel()).isEmpty() ? priceList.getId() + ". " + priceList.getLabel() : String.valueOf(priceList.getId()));

							if (priceList.getId() == linea.getRate()) {
								itemSubMenuTarifa.setChecked(true);
							}
						}
					}

					// Exclusive checking leaves exactly one tariff ticked.
					subMenuTarifa.setGroupCheckable(R.id.opc_trabajo_tarifa_group, true, true);
				}
			} else {
				itemTarifa.setVisible(false);
			}
		} else {
			itemTarifa.setVisible(false);
		}

		if (servicio != null && lineaModificable) {
			if (lineaAccion.equals("linea_modificar")) {

				itemEliminar.setVisible(true);
				if (linea != null && linea.getPriceOrigin() == 'X') {
					promocionItem.setTitle(getString(R.string.menu_opc_docarticulo_promocion_desmarcar));
				}

			} else {
				itemEliminar.setVisible(false);
			}
		} else {
			itemEliminar.setVisible(false);
			promocionItem.setVisible(false);
			itemTarifa.setVisible(false);
		}

		if (linea != null && linea.isFreeLine()) {
			itemExistencias.setVisible(false);
			promocionItem.setVisible(false);
			favoritoItem.setVisible(false);
		}


		// tieneTallaAnterior has already been set by cargarTallas during onCreate.
		cargarTallaAnteriorItem.setVisible(tieneTallaAnterior);

		// Seleccionamos el icono y texto correcto para la opcion del menu de favorito/no favorito.
		boolean esFavorito;
		database.open();
		esFavorito = database.isFavorite(articulo.getId());
		database.close();
		if (esFavorito) {
			favoritoItem.setIcon(R.drawable.ic_action_star);
			favoritoItem.setTitle(getString(R.string.menu_articulo_favorito_desmarcar));
		} else {
			favoritoItem.setIcon(R.drawable.ic_action_star_border);
			favoritoItem.setTitle(getString(R.string.menu_articulo_favorito_marcar));
		}

		return true;
	}

	/**
	 * Colour taps go to seleccionarColor. A size tap, where position 0 is ignored, opens one of
	 * four dialogs: boxes and price for stock-tracked box articles, boxes only for other box
	 * articles, quantity and price for stock-tracked articles, and quantity only otherwise.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int parentId = parent.getId();
		if (parentId == R.id.grdServLineaColores) {
			seleccionarColor(position);
		} else if (parentId == R.id.grdServLineaTallas && position != 0) {
			ServiceMaterialItem lineaTallaArtCol = tallaAdapter.getItem(position);

			if (lineaTallaArtCol != null) {
				boolean primerValor;
				boolean ultimoValor;

				if (modoUnidadesCaja) {
					if (articulo.isStockTracked()) {
						SalePrice tmpCantidad;

						database.open();
						tmpCantidad = database.getRecord(linea.getArticleId(),
								(linea.getColor() != null) ? linea.getColor() : "   ",
								lineaTallaArtCol.getLimit(),
								linea.getRate());
						database.close();

						// The size's tariff price goes to the dialog as the reference, or 0 when
						// there is none.
						float tarifaPrecio = (tmpCantidad != null) ? tmpCantidad.getPrice() : 0;

						// First and last decide whether the dialog offers previous and next: by
						// index in posicionesStock with the filter, otherwise position 1 and the
						// last grid child.
						if (soloStock) {
							int posicionRelativa = posicionesStock.indexOf(position);
							primerValor = posicionRelativa == 0;
							ultimoValor = posicionRelativa >= posicionesStock.size() - 1;
						} else {
							primerValor = position == 1;
							ultimoValor = tallasGrid.getChildCount() - 1 == position;
						}

						CajasPrecioDialog dialogFragmentDos = CajasPrecioDialog.newInstanceFull(config.getCompanySizeDesc() + " " +
										lineaTallaArtCol.getLabel(),
								lineaTallaArtCol.getBoxes(),
								lineaTallaArtCol.getUnitsPerBox(),
								lineaTallaArtCol.getQuantity(),
								-1,
								config.getCompanyQuantityDecimals(),
								lineaTallaArtCol.getPrice(),
								tarifaPrecio,
								-1,
								config.getCompanyPriceDecimals(),
								config.isPermModPrice(),
								"cajas",
								position, true, !ultimoValor, !primerValor);

						dialogFragmentDos.setListener(this);
						dialogFragmentDos.show(getSupportFragmentManager(), "dialog_cajas_cantidad_precio");
					} else {
						if (soloStock) {
							int posicionRelativa = posicionesStock.indexOf(position);
							primerValor = posicionRelativa == 0;
							ultimoValor = posicionRelativa >= posicionesStock.size() - 1;
						} else {
							primerValor = position == 1;
							ultimoValor = tallasGrid.getChildCount() - 1 == position;
						}

						QuantityDialog dialogFragmentCinco = QuantityDialog.newInstanceWithNav(config.getCompanySizeDesc() + " " +
										lineaTallaArtCol.getLabel(),
								lineaTallaArtCol.getBoxes(),
								lineaTallaArtCol.getUnitsPerBox(),
								lineaTallaArtCol.getQuantity(),
								-1,
								config.getCompanyQuantityDecimals(),
								"cajas", position,
								!ultimoValor, !primerValor);

						dialogFragmentCinco.setListener(this);
						dialogFragmentCinco.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");
					}
				} else if (articulo.isStockTracked()) {
					ArticleColorEntity tmpTalla;
					SalePrice tmpCantidad;

					database.open();
					int tarifaId = (servicio != null ? servicio.getSubtypeId() : 0);
					tmpTalla = database.getRow(articulo.getId(),
							(linea.getColor() != null) ? linea.getColor() : "   ",
							tarifaId,
							lineaTallaArtCol.getLimit());
					tmpCantidad = database.getRecord(linea.getArticleId(),
							(linea.getColor() != null) ? linea.getColor() : "   ",
							lineaTallaArtCol.getLimit(),
							linea.getRate());
					database.close();

					// The reference price is the customer's positive size price, else the tariff
					// size price, else 0.
					float tarifaPrecio = (tmpTalla != null && tmpTalla.getPrice() > 0) ? tmpTalla.getPrice() : (tmpCantidad != null) ? tmpCantidad.getPrice() : 0;

					if (soloStock) {
						int posicionRelativa = posicionesStock.indexOf(position);
						primerValor = posicionRelativa == 0;
						ultimoValor = posicionRelativa >= posicionesStock.size() - 1;
					} else {
						primerValor = position == 1;
						ultimoValor = tallasGrid.getChildCount() - 1 == position;
					}

					QuantityPriceDialog dialogFragmentSeis = QuantityPriceDialog.newInstance(config.getCompanySizeDesc() + " " +
									lineaTallaArtCol.getLabel(),
							lineaTallaArtCol.getQuantity(),
							-1,
							config.getCompanyQuantityDecimals(),
							lineaTallaArtCol.getPrice(),
							tarifaPrecio,
							-1,
							config.getCompanyPriceDecimals(),
							config.isPermModPrice(),
							"unidades",
							position,
							!ultimoValor, !primerValor);

					dialogFragmentSeis.setListener(this);
					dialogFragmentSeis.show(getSupportFragmentManager(), "dialog_cantidad_precio");
				} else {
					if (soloStock) {
						int posicionRelativa = posicionesStock.indexOf(position);
						primerValor = posicionRelativa == 0;
						ultimoValor = posicionRelativa >= posicionesStock.size() - 1;
					} else {
						primerValor = position == 1;
						ultimoValor = tallasGrid.getChildCount() - 1 == position;
					}

					CantidadDialog dialogFragmentDos = CantidadDialog.newInstance(config.getCompanySizeDesc() + " " +
									lineaTallaArtCol.getLabel(), getString(R.string.dialog_cantidad_talla_articulo_mensaje),
							lineaTallaArtCol.getQuantity(), -1,
							config.getCompanyQuantityDecimals(), Integer.toString(position),
							"dialog_cantidad_talla",
							!ultimoValor, !primerValor
					);
					dialogFragmentDos.setListener(this);
					dialogFragmentDos.show(getSupportFragmentManager(), "dialog_introducir_cantidad");
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			onBackPressed();
		} else if (itemId == R.id.opc_trabajo_eliminar) {
			MessageDialog fragmentoDialogo;
			if (linea.isFreeLine()) {
				fragmentoDialogo = MessageDialog.newInstance(getString(R.string.dialog_documentos_articulo_eliminar_titulo) + linea.getDescription(),
						getString(R.string.dialog_documentos_articulo_eliminar_mensaje_1) +
								linea.getDescription() + getString(R.string.dialog_documentos_articulo_eliminar_mensaje_2),
						getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_servicio_articulo_eliminar");
			} else {
				fragmentoDialogo = MessageDialog.newInstance(getString(R.string.dialog_documentos_articulo_eliminar_titulo) + articulo.getName(),
						getString(R.string.dialog_documentos_articulo_eliminar_mensaje_1) +
								articulo.getName() + getString(R.string.dialog_documentos_articulo_eliminar_mensaje_2),
						getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_servicio_articulo_eliminar");
			}
			fragmentoDialogo.setListener(this);
			fragmentoDialogo.show(getSupportFragmentManager(), "dialog_pregunta");
		} else if (itemId == R.id.opc_trabajo_ver_stock) {
			Intent intent = new Intent(this, ActArticuloStock.class);
			intent.putExtra("catalogo_articulo", articulo.getId());
			intent.putExtra("modo_unidades_caja", modoUnidadesCaja);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
		} else if (itemId == R.id.opc_trabajo_promocion) {
			// Promotion on uses setWritten(100) and modality 'X', then refreshes the totals. Off
			// uses setWritten(0) and computes the price again through mostrarCajas.
			if (!promocionAplicada) {
				linea.setWritten(100);
				linea.setModality('X');
				dtoEdit.setText(NumberFormatter.formatFloat(linea.getDiscountPercent(), config.getCompanyPriceDecimals(), true));
				mostrarTotales(calcularCantidadTotal(), calcularImporteTotal());

				promocionItem.setTitle(getString(R.string.menu_opc_docarticulo_promocion_desmarcar));
			} else {
				// Cargamos de nuevo las tarifas
				linea.setWritten(0);
				mostrarCajas(true);
				mostrarTotales(calcularCantidadTotal(), calcularImporteTotal());

				promocionItem.setTitle(getString(R.string.menu_opc_docarticulo_promocion_marcar));
			}

			promocionAplicada = !promocionAplicada;
		} else if (itemId == R.id.opc_trabajo_cargar_talla_anterior) {
			// Copies boxes and quantities from lineaAnterior's sizes into this grid by matching
			// size labels; unmatched sizes keep theirs. The assortment is copied too when both
			// lines have one.
			if (lineaAnterior != null && tallaAdapter != null) {
				database.open();
				List<ServiceMaterialItem> lineasTallas = lineaAnterior.listMeasures(database, esCombinacion);
				database.close();

				if (tieneSurtidos && lineaAnterior.getAssortment() != null) {
					linea.setTypeKey(lineaAnterior.getAssortment());
					database.open();
					List<Assortment> surtidos = database.listDevices(articulo.getSerie());
					database.close();

					for (int i = 0; i < surtidos.size(); i++) {
						if (lineaAnterior.getAssortment().equals(surtidos.get(i).getCode())) {
							TextView tvSpnLinMedidaTexto = findViewById(R.id.tvSpnServLineaSurtidoText);
							tvSpnLinMedidaTexto.setText(surtidos.get(i).getLabel());
							cajasSurtidoEdit.setText(String.format(LocaleUtils.getLocale(), "%1d", lineaAnterior.getPackages()));
							break;
						}
					}
				}

				boolean exist = false;
				// Adapter position 0 is not a size, so the scan starts at 1.
				for (int x = 1; x < tallaAdapter.getCount(); x++) {
					String talla = tallaAdapter.getLabel(x);
					for (int v = 0; v < lineasTallas.size(); v++) {
						if (lineasTallas.get(v).getLabel().equals(talla)) {
							tallaAdapter.setBoxesAndQuantity(x, lineasTallas.get(v).getBoxes(),
									lineasTallas.get(v).getQuantity());
							exist = true;
							break;
						}
					}
				}

				linea.setQuantity(calcularCantidadTotal());
				// Then tiers (unless history pricing applies), offers and totals are refreshed,
				// and the snackbar says whether any label matched.
				if (!desdeHistorico || config.getRatePriceOption().equals("tarifa")) {
					aplicarPrecioEscalonado();
				}

				actualizarOfertas();
				mostrarTotales(linea.getQuantity(), calcularImporteTotal());
				tallaAdapter.notifyDataSetChanged();

				if (exist) {
					if (esCombinacion) {
						Snackbar.make(coordinatorLayout, getString(R.string.toast_info_tallaje_combinacion_anterior_cargado), Snackbar.LENGTH_SHORT).show();
					} else {
						Snackbar.make(coordinatorLayout, getString(R.string.toast_info_tallaje_articulo_anterior_cargado), Snackbar.LENGTH_SHORT).show();
					}
				} else {
					Snackbar.make(coordinatorLayout, R.string.sinCoincidenciaEnTalla, Snackbar.LENGTH_SHORT).show();
				}
			}
		} else if (itemId == R.id.opc_trabajo_favorito) {
			boolean esFavorito;
			database.open();
			esFavorito = database.toggleFavorite(articulo.getId());
			database.close();

			// Se cambia el icono y el texto de la opción de menú
			// según si el artículo es o no favorito
			if (esFavorito) {
				favoritoItem.setIcon(R.drawable.ic_action_star);
				favoritoItem.setTitle(getString(R.string.menu_articulo_favorito_desmarcar));
				Snackbar.make(coordinatorLayout, R.string.info_articulo_favorito_marcar, Snackbar.LENGTH_SHORT).show();
			} else {
				favoritoItem.setIcon(R.drawable.ic_action_star_border);
				favoritoItem.setTitle(getString(R.string.menu_articulo_favorito_marcar));
				Snackbar.make(coordinatorLayout, R.string.info_articulo_favorito_desmarcar, Snackbar.LENGTH_SHORT).show();
			}
		} else {
			// Any other item is taken as a tariff id from the submenu. A found tariff is ticked
			// and set with setRank, the line reloads, and the first colour is selected again.
			database.open();
			PriceList profile = database.findProfile(item.getItemId());
			database.close();
			if (profile != null) {
				item.setChecked(true);
				linea.setRank(profile.getId());
				cargarLinea();

				if (articulo.hasColors() && colorAdapter != null) {
					seleccionarColor(0);
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle estadoActual) {
		super.onSaveInstanceState(estadoActual);
		// Sizes are stored in the line, so a restore reads them back with getMeasures instead of
		// from the database.
		linea.setMeasures(lineasTalla);
		estadoActual.putParcelable("linea", linea);
		estadoActual.putBoolean("primera_carga", primeraCarga);
		estadoActual.putBoolean("combinacion_insertada", combinacionInsertada);
		estadoActual.putBoolean("solo_stock", soloStock);
		estadoActual.putBoolean("modo_unidades_caja", modoUnidadesCaja);
		estadoActual.putBoolean("desde_historico", desdeHistorico);
		estadoActual.putInt("talla_historico", tallaHistorico);
		estadoActual.putBoolean("promocion_aplicada", promocionAplicada);
		estadoActual.putBoolean("linea_modificable", lineaModificable);
		estadoActual.putString("linea_accion", lineaAccion);
	}

	/**
	 * Applies a value from the amount dialogs, chosen by tag: package count, discount, quantity or
	 * price.
	 */
	@Override
	public void onAmountEntered(String tag, BigDecimal importe, Bundle data) {
		switch (tag) {
			case "dialog_surtido_cajas":
				// The package count is rounded to a whole number, and each assortment size gets
				// its quantity times the packages; for example, 2 per size with 3 packages gives
				// 6.
				linea.setGroupIndex(Math.round(importe.floatValue()));
				cajasSurtidoEdit.setText(NumberFormatter.formatFloat(importe.floatValue(), 2, true));

				// Establecemos en el adaptador de la talla la cantidad correspondiente a cada talla
				// implicada en el surtido seleccionado.
				database.open();
				if (linea.loadTypeInfo(database) != null) {
					List<AssortmentLine> assortLinesEntries = database.getAssortmentLines(linea.getAssortment());

					for (int i = 0; i < assortLinesEntries.size(); i++) {
						AssortmentLine tallaEstucheLinea = assortLinesEntries.get(i);
						for (int j = 0; j < lineasTalla.size(); j++) {
							if (tallaEstucheLinea.getLine() == lineasTalla.get(j).getLimit()) {
								tallaAdapter.setQuantity(j + 1,
										(tallaEstucheLinea.getQuantity() * importe.floatValue()));
							}
						}
					}

					tallaAdapter.notifyDataSetChanged();
					linea.setQuantity(calcularCantidadTotal());
				}

				database.close();
				mostrarTotales(linea.getQuantity(), calcularImporteTotal());

				break;
			case "dialog_dto_articulo":

				// Above the article's maximum discount, article lines without the promotion get a
				// warning and keep their current discount.
				if (!linea.isFreeLine() && articulo != null && !promocionAplicada &&
						importe.floatValue() > articulo.getMaxDiscount()) {
					MessageDialogFragment fragmentoDialogo =
							MessageDialogFragment.newInstance(getString(R.string.dialog_documento_linea_descuento_sobrepasado_titulo),
									String.format(getString(R.string.dialog_documento_linea_descuento_sobrepasado_mensaje),
											NumberFormatter.formatFloatDecimal(articulo.getMaxDiscount(), 2, true)),
									getString(R.string.boton_aceptar));

					fragmentoDialogo.show(getSupportFragmentManager(), "dialog_dto_sobrepasado");
				} else {
					boolean validar;

					// Sized articles check every size; others check the line price at size 0.
					if (articulo != null && articulo.hasSizes()) {
						validar = validarPrecioMinimoTallas(importe.floatValue(), (linea.getColor() != null) ? linea.getColor() : "   ");
					} else {
						validar = validarPrecioMinimo(linea.getPrice(), importe.floatValue(), (linea.getColor() != null) ? linea.getColor() : "   ", 0);
					}

					if (validar) {
						linea.setWritten(importe.floatValue());

						// Under the promotion the modality is left unchanged.
						if (!promocionAplicada)
							linea.setModality('Z');

						dtoEdit.setText(NumberFormatter.formatFloat(linea.getDiscountPercent(), config.getCompanyPriceDecimals(), true));

						// Offer lines refresh the badge, because whether the offer title shows
						// depends on the discount.
						if (linea.getPriceOrigin() == 'O') {
							actualizarOfertas();
						}
					}
				}

				// Totals are refreshed even when the discount was rejected.
				mostrarTotales(linea.getQuantity(), calcularImporteTotal());
				break;
			case "dialog_cantidad_articulo":
				aplicarCantidad(importe);
				break;
			case "dialog_precio_articulo":
				// The new price is checked with the current discount, and a rejected price changes
				// nothing.
				if (validarPrecioMinimo(importe.floatValue(), linea.getDiscountPercent(), (linea.getColor() != null) ? linea.getColor() : "   ", 0)) {
					linea.setPrice(importe.floatValue());

					if (!linea.isFreeLine()) {
						// Free lines keep their modality.
						linea.setModality('Z');
					}

					precioEdit.setText(NumberFormatter.formatFloat(linea.getPrice(), config.getCompanyPriceDecimals(), true));
					importeView.setText(String.format(getString(R.string.format_importe_unidad),
							NumberFormatter.formatFloatDecimal(linea.getPrice(), config.getCompanyPriceDecimals(), true)));

					// Se aplica el mismo precio a todas las tallas.
					if (lineasTalla != null) {
						// Every size takes the typed price.
						for (int i = 0; i < lineasTalla.size(); i++) {
							lineasTalla.get(i).setPrice(importe.floatValue());
						}
						if (tallaAdapter != null) {
							tallaAdapter.notifyDataSetChanged();
						}
					}

					actualizarOfertas();
					mostrarTotales(linea.getQuantity(), calcularImporteTotal());
				}
				break;
			default:
				break;
		}
	}
}
