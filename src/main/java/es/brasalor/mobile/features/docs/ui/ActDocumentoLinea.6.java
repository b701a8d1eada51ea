package es.brasalor.mobile.features.docs.ui;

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

import app.dalrania.DocumentLineAdapter;
import app.dalrania.PriceTierDialog;

import document.DocumentHeader;
import app.document.DocumentItem;
import document.DocumentLine;
import app.document.DocumentSection;

import app.document.model.Article;
import app.document.model.ArticleColor;
import model.Brand;
import model.Family;
import model.Rate;
import app.document.model.StockInfo;
import app.document.model.Warehouse;

import app.prefs.AppSettings;

import app.util.AppFlags;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;
import es.brasalor.mobile.ui.widget.ExpandableHeightGridView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ActDocumentoLinea extends AppCompatActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, CantidadDialog.CantidadListener, QuantityPriceDialog.QuantityPriceListener, QuantityDialog.QuantityListener, CajasPrecioDialog.CajasPrecioListener, AmountDialog.AmountDialogListener,
		MessageDialog.ButtonListener, OptionListDialog.OptionListener, RadioSelectionDialog.RadioListener, WarehouseDialogFragment.OnWarehouseSelectedListener {

	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	private static String accion;
	private ColorAdapter adaptadorColores;
	private DocumentLineAdapter adaptadorSurtidos;
	private boolean soloStock;
	private boolean modificado;
	private String rutaImagen;
	private DatabaseFacade db;
	private AppSettings ajustes;
	private int tarifa;
	private TextView tvImporte;
	private TextView tvImporteOriginal;
	private TextView tvColorSeleccionado;
	private TextView tvCantidad;
	private TextView tvLotesInfo;
	private TextView tvInfoStockAlmacen;
	private ActivityResultLauncher<Intent> resultLauncher;
	private TextView tvStock;
	private TextView tvReservado;
	private TextView tvPendiente;
	private TextView tvIva;
	private TextView tvRecargo;
	private List<Integer> colorIndexes;
	private TextView tvTotal;
	private TextView tvOfertaNombre;
	private Observer<WorkInfo> subidaObserver;
	private TextView tvAlmacenInfo;
	private Observer<WorkInfo> descargaObserver;
	private EditText etSurtidoCajas;
	private Observer<WorkInfo> borradoObserver;
	private EditText etCajas;
	private EditText etUnidades;
	private EditText etPrecio;
	private EditText etDescuento;
	private EditText etObservacion;
	private EditText etConceptoLibre;
	private View viewSurtidos;
	private View spnLotes;
	private ImageView imgArticulo;
	private ExpandableHeightGridView grdColores;
	private ExpandableHeightGridView grdTallas;
	private LinearLayout lytCabecera;
	private RelativeLayout lytContainer;
	private CoordinatorLayout coordinatorLayout;
	private Button btnInsertar;
	private Button btnInsertarComb;
	private List<DocumentItem> listaCombinaciones;
	private DocumentLine linea;
	private DocumentHeader documento;
	private Article articulo;
	/**
	 * Set to false only after the first image load in the pre-draw listener.
	 */
	private boolean primeraCarga = true;
	private boolean editable = true;
	private boolean bloqueado = false;

	/**
	 * Holds the line sections of one document and warehouse, read once on a background thread and
	 * published through LiveData.
	 */
	public static class LineasViewModel extends ViewModel {
		private MutableLiveData<List<DocumentSection>> lineas;
		private int ejercicio;
		private int serie;
		private int numero;
		private int almacenId;
		private char tipo;

		private void startLoading(Context context) {
			new Thread(() -> cargarDesdeBd(context)).start();
		}

		private LiveData<List<DocumentSection>> getLineas(Context context, DocumentHeader documento, int almacen) {
			// Loads only on the first call for this ViewModel instance; later calls return the
			// same LiveData and ignore the header and warehouse they are given.
			if (lineas == null) {
				lineas = new MutableLiveData<>();
				readParams(documento, almacen);
				startLoading(context);
			}
			return lineas;
		}

		/**
		 * Opens and closes its own database handle on the worker thread rather than sharing the
		 * activity's.
		 */
		private void cargarDesdeBd(Context context) {
			DatabaseFacade db = DatabaseFacade.getInstance(context);
			db.open();
			List<DocumentSection> resultado = db.listOptions(ejercicio, serie, tipo, numero, almacenId);
			db.close();
			// postValue, not setValue, because this runs on the worker thread started in
			// startLoading; setValue there would throw.
			lineas.postValue(resultado);
		}

		private void readParams(DocumentHeader documento, int almacen) {
			ejercicio = documento.getYear();
			serie = documento.getSeries();
			numero = documento.getNumber();
			tipo = documento.getType();
			almacenId = almacen;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void inicializarVistas() {
		lytContainer = findViewById(R.id.lytDocLineaContainer);
		coordinatorLayout = findViewById(R.id.coordinatorLayout);
		TextView tvNombre = findViewById(R.id.tvDocLineaArticuloNombre);
		TextView tvCodigo = findViewById(R.id.tvDocLineaArticuloCodigo);
		tvImporte = findViewById(R.id.tvDocLineaArticuloImporte);
		tvImporteOriginal = findViewById(R.id.tvDocLineaArticuloImporteOriginal);
		tvOfertaNombre = findViewById(R.id.tvDocLineaOfertaNombre);
		TextView tvFamiliaMarca = findViewById(R.id.tvDocLineaFamiliaMarca);
		imgArticulo = findViewById(R.id.imgDocLineaArticulo);
		tvColorSeleccionado = findViewById(R.id.tvDocLineaColorSel);
		tvTotal = findViewById(R.id.tvDocLineaArticuloTotal);
		String formatoColor = getString(R.string.format_color_seleccionado);
		String familiaMarca = "";
		tvColorSeleccionado.setText(Html.fromHtml(String.format(formatoColor, ajustes.getColorLabel(), "", "")));
		((TextView) findViewById(R.id.tvDocLineaTallaSel)).setText(ajustes.getSizeLabel());
		etCajas = findViewById(R.id.etDocLineaCajas);
		etUnidades = findViewById(R.id.etDocLineaUnidades);
		etPrecio = findViewById(R.id.etDocLineaPrecio);
		etDescuento = findViewById(R.id.etDocLineaDto);
		etObservacion = findViewById(R.id.etComunObservacion);
		etConceptoLibre = findViewById(R.id.etDocLineaConceptoLibre);
		// A free line always allows price entry, whatever the settings say.
		if (linea.isFree()) {
			etPrecio.setEnabled(true);
		} else {
			etPrecio.setEnabled(ajustes.isPriceEditable());
			etDescuento.setEnabled(ajustes.isDiscountEditable());
		}
		tvInfoStockAlmacen = findViewById(R.id.tvInfoStockAlmacen);
		tvStock = findViewById(R.id.tvLineaStockArticulo);
		tvReservado = findViewById(R.id.tvReservadoArticulo);
		tvPendiente = findViewById(R.id.tvPendienteArticulo);
		tvIva = findViewById(R.id.tvDocLineaIVA);
		tvRecargo = findViewById(R.id.tvDocLineaRecargo);
		// Warning text built from the article's notice and its labelled extra values
		if (articulo.getAviso() != null && !articulo.getAviso().isEmpty()
				|| ajustes.getTextLabel() != null && articulo.getTexto() != null && !articulo.getTexto().isEmpty()
				|| ajustes.getAmountLabel() != null && articulo.getImporte() != 0.0F
				|| ajustes.getExtraAmountLabel() != null && articulo.getImporteExtra() != 0.0F) {
			String aviso;
			// Each part is added only when present, and a newline goes in only when text already
			// precedes it, so the result never starts with a blank line. For example, a notice
			// plus an amount gives "notice\nLabel: 3.50".
			if (articulo.getAviso() != null && !articulo.getAviso().isEmpty()) {
				aviso = "" + articulo.getAviso();
			} else {
				aviso = "";
			}
			if (ajustes.getTextLabel() != null && articulo.getTexto() != null && !articulo.getTexto().isEmpty()) {
				if (!aviso.isEmpty()) {
					aviso = aviso + "\n";
				}
				aviso = aviso + ajustes.getTextLabel() + ": " + articulo.getTexto();
			}
			if (ajustes.getAmountLabel() != null && articulo.getImporte() != 0.0F) {
				if (!aviso.isEmpty()) {
					aviso = aviso + "\n";
				}
				aviso = aviso + ajustes.getAmountLabel() + ": " + NumberFormatter.format(articulo.getImporte(), ajustes.getDecimals(), true);
			}
			if (ajustes.getExtraAmountLabel() != null && articulo.getImporteExtra() != 0.0F) {
				if (!aviso.isEmpty()) {
					aviso = aviso + "\n";
				}
				aviso = aviso + ajustes.getExtraAmountLabel() + ": " + NumberFormatter.format(articulo.getImporteExtra(), ajustes.getDecimals(), true);
			}
			if (!aviso.isEmpty()) {
				LinearLayout lytAviso = findViewById(R.id.lytDocLineaAviso);
				((TextView) findViewById(R.id.tvDocLineaAviso)).setText(aviso);
				lytAviso.setVisibility(View.VISIBLE);
			}
		}
		View tblStockInfo = findViewById(R.id.tblDocLineaStockInfo);
		if (linea.isFree()) {
			tblStockInfo.setVisibility(View.GONE);
		}
		if (ajustes.showVat() && !linea.isFree()) {
			findViewById(R.id.lytDocLineaIVA).setVisibility(View.VISIBLE);
		}
		if (!AppFlags.disableImageZoom) {
			imgArticulo.setOnClickListener(this);
		}
		if (editable) {
			if (ajustes.isPriceEditable() || linea.isFree()) {
				etPrecio.setOnClickListener(this);
			}
			if (ajustes.isDiscountEditable() || linea.isFree()) {
				etDescuento.setOnClickListener(this);
			}
			// The database stays open only for the tiered-price check.
			db.open();
			if (linea.hasTieredPrices(db)) {
				View lytPreciosEscalonados = findViewById(R.id.lytDocLineaPreciosEscalonados);
				lytPreciosEscalonados.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PriceTierDialog.newInstance(linea.getArticleId()).show(getSupportFragmentManager(), "dialog");
					}
				});
				lytPreciosEscalonados.setVisibility(View.VISIBLE);
			}
			db.close();
		} else {
			etPrecio.setEnabled(false);
			etDescuento.setEnabled(false);
			etConceptoLibre.setEnabled(false);
			// A read-only line keeps its observation field only when there is text to show.
			if (linea.getObservation() != null && !linea.getObservation().isEmpty()) {
				etObservacion.setEnabled(false);
				etObservacion.setHint("");
			} else {
				findViewById(R.id.lytDocLineaObservacion).setVisibility(View.GONE);
			}
		}
		// An article without sizes or colours shows the plain price panel; a free line has no
		// article price to fetch.
		if (!articulo.usaTallas() && !articulo.usaColores()) {
			findViewById(R.id.lytDocLineaImporte).setVisibility(View.VISIBLE);
			if (!linea.isFree()) {
				mostrarPrecio(articulo.getId(), "   ", 0);
			}
		} else {
			if (articulo.usaTallas()) {
				grdTallas = findViewById(R.id.grdDocLineaTallas);
				viewSurtidos = findViewById(R.id.viewSpnDocLineaSurtidos);
				etSurtidoCajas = findViewById(R.id.etDocLineaSurtidoCajas);
				if (editable) {
					etSurtidoCajas.setOnClickListener(this);
				} else {
					etSurtidoCajas.setEnabled(false);
				}
				if (articulo.isPrecioOculto()) {
					((RelativeLayout) findViewById(R.id.lytDocLineaImportePrecio)).setVisibility(View.GONE);
				}
				// With sizes, stock is shown per combination rather than in the general stock
				// table.
				tblStockInfo.setVisibility(View.GONE);
			} else {
				tvCantidad = findViewById(R.id.tvDocLineaCantidad);
			}
			if (articulo.usaColores()) {
				grdColores = findViewById(R.id.grdDocLineaColores);
			}
			View lytFiltroStock = findViewById(R.id.lytDocLineaFiltroStock);
			if (editable) {
				SwitchCompat swtFiltroStock = findViewById(R.id.swtDocLineaFiltroStock);
				if (lytFiltroStock != null && swtFiltroStock != null) {
					swtFiltroStock.setChecked(soloStock);
					lytFiltroStock.setVisibility(View.VISIBLE);
					// Switching the filter discards both adapters and the chosen colour, so
					// cargarCombinaciones rebuilds them for the new filter.
					swtFiltroStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean checked) {
							soloStock = checked;
							adaptadorSurtidos = null;
							if (articulo.usaColores()) {
								adaptadorColores = null;
								linea.setColor(null);
								grdColores.setAdapter(null);
							}
							cargarCombinaciones();
							// The first colour is selected only when the reload produced a colour
							// adapter.
							if (articulo.usaColores() && adaptadorColores != null) {
								seleccionarColor(0);
							}
						}
					});
				}
			} else if (lytFiltroStock != null) {
				lytFiltroStock.setVisibility(View.GONE);
			}
		}
		if (!articulo.usaTallas()) {
			spnLotes = findViewById(R.id.spnDocLineaLotesNew);
			tvLotesInfo = findViewById(R.id.tvDocLineaLotesInfo);
			if (editable) {
				findViewById(R.id.lytDocLineaCantidad).setVisibility(View.VISIBLE);
				// In the colour-only branch tvCantidad has already been found, so it is looked up
				// only when still null.
				if (tvCantidad == null) {
					tvCantidad = findViewById(R.id.tvDocLineaCantidad);
				}
				ImageButton btnMenos = findViewById(R.id.btnDocLineaCantidadMenos);
				ImageButton btnMas = findViewById(R.id.btnDocLineaCantidadMas);
				ImageButton btnSigno = findViewById(R.id.btnDocLineaCantidadSigno);
				tvCantidad.setOnClickListener(this);
				btnMenos.setOnClickListener(this);
				btnMas.setOnClickListener(this);
				btnSigno.setOnClickListener(this);
			}
		}
		// A free line without an article name takes its name from the line concept and shows the
		// field for editing it.
		if (articulo.getNombre() != null && !articulo.getNombre().isEmpty()) {
			tvNombre.setText(articulo.getNombre());
		} else if (linea.isFree()) {
			findViewById(R.id.lytDocLineaConceptoLibre).setVisibility(View.VISIBLE);
			etConceptoLibre.setText(linea.getConcept());
			tvNombre.setText(linea.getConcept());
		} else {
			tvNombre.setText(getString(R.string.info_sin_nombre));
		}
		// This handle stays open for the family, rate, colour, job and warehouse queries below and
		// closes just before cargarDatos.
		db.open();
		if (!ajustes.showFamily() && !ajustes.showBrand()) {
			tvCodigo.setVisibility(View.INVISIBLE);
			tvFamiliaMarca.setText(articulo.getCodigo());
		} else {
			Family familia = articulo.getFamilia(db);
			Brand marca = articulo.getMarca(db);
			String nombreFamilia;
			if (familia != null) {
				nombreFamilia = familia.getName();
			} else {
				nombreFamilia = getString(R.string.info_sin_familia).toUpperCase();
			}
			String nombreMarca;
			if (marca != null) {
				nombreMarca = marca.getName();
			} else {
				nombreMarca = getString(R.string.info_sin_marca).toUpperCase();
			}
			if (ajustes.showFamily() && ajustes.showBrand()) {
				familiaMarca = nombreFamilia + " - " + nombreMarca;
			} else if (ajustes.showFamily()) {
				familiaMarca = nombreFamilia;
			} else if (ajustes.showBrand()) {
				familiaMarca = nombreMarca;
			}
			tvFamiliaMarca.setText(familiaMarca);
			tvCodigo.setText(articulo.getCodigo());
		}
		String codigoDocumento = documento.getCode();
		Rate tarifaDocumento = documento.getRate(db);
		// When the document has no rate, the default rate from the settings applies.
		tarifa = tarifaDocumento != null ? tarifaDocumento.getId() : ajustes.getDefaultRate();
		// The image is loaded once the view has been measured
		imgArticulo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				imgArticulo.getViewTreeObserver().removeOnPreDrawListener(this);
				db.open();
				if (linea.getColor() != null) {
					rutaImagen = linea.getArticleColor(db).getImagePath();
					String color = linea.getColor();
					String descripcionColor = db.getColor(linea.getColor()).getDescription();
					tvColorSeleccionado.setText(Html.fromHtml(String.format(getString(R.string.format_color_seleccionado),
							ajustes.getColorLabel(), color, descripcionColor == null || descripcionColor.isEmpty() ? "" : descripcionColor)));
				} else {
					rutaImagen = articulo.getImagePath(getApplicationContext());
				}
				// A colour without its own image falls back to the article image.
				if (rutaImagen == null) {
					rutaImagen = articulo.getImagePath(getApplicationContext());
				}
				if (rutaImagen != null) {
					// Only the file name of the stored path is kept; the file is always looked up
					// in the image directory.
					String ruta = FileTools.getImageDirectory(getApplicationContext())
							+ new File(rutaImagen).getName();
					Picasso.get().load(new File(ruta)).into(imgArticulo);
				}
				db.close();
				// From here on primeraCarga is false.
				primeraCarga = false;
				return true;
			}
		});
		lytCabecera = findViewById(R.id.lytDocLineaCabecera);
		RelativeLayout barraSuperior = findViewById(R.id.lytBarraSuperior);
		if (barraSuperior != null) {
			TextView tvIzquierda = barraSuperior.findViewById(R.id.tvBarraTextoIzquierda);
			TextView tvDerecha = barraSuperior.findViewById(R.id.tvBarraTextoDerecha);
			if (tvIzquierda != null) {
				if (linea.isFree()) {
					tvIzquierda.setText(getString(R.string.subtitle_activity_act_documento_articulo_configurar_libre));
				} else {
					tvIzquierda.setText(getString(R.string.subtitle_activity_act_documento_articulo_configurar));
				}
			}
			tvDerecha.setText(codigoDocumento);
			barraSuperior.setVisibility(View.VISIBLE);
		}
		btnInsertar = findViewById(R.id.btnDocLineaInsertar);
		btnInsertarComb = findViewById(R.id.btnDocLineaInsertarComb);
		if (editable) {
			// The action string decides the button text: "add" for a new line, "save" for an
			// existing one.
			if (accion.equals("documento_nueva_linea")) {
				if (!articulo.isDesfasado()) {
					btnInsertar.setText(getString(R.string.boton_anyadir));
					if (articulo.usaColores()) {
						// The button for inserting several combinations appears only when the
						// article has more than one colour under the current stock filter.
						if (db.getColors(articulo.getId(), soloStock, linea.getWarehouseId(), linea.getHeader(db).isStockOnly()).size() > 1) {
							btnInsertarComb.setVisibility(View.VISIBLE);
						} else {
							btnInsertarComb.setVisibility(View.GONE);
						}
					} else {
						btnInsertarComb.setVisibility(View.GONE);
					}
				} else {
					btnInsertar.setEnabled(false);
					btnInsertar.setText(getString(R.string.info_articulo_desfasado));
					btnInsertarComb.setVisibility(View.GONE);
				}
			} else {
				btnInsertar.setText(getString(R.string.boton_guardar));
				btnInsertarComb.setVisibility(View.GONE);
			}
			btnInsertar.setOnClickListener(this);
			btnInsertarComb.setOnClickListener(this);
		} else {
			findViewById(R.id.lytDocLineaPieBotonera).setVisibility(View.GONE);
			btnInsertar.setVisibility(View.GONE);
			btnInsertarComb.setVisibility(View.GONE);
		}
		// Follow the background jobs that are still running for this line
		if (ajustes.getServerVersion() >= 83 && !accion.equals("documento_nueva_linea")) {
			inicializarObservadores();
			boolean pendiente = db.hasPendingOperation(documento.getYear(), documento.getSeries(), documento.getType(), documento.getNumber(), linea.getLineNumber());
			// Tags combine the document code and the line number, so they must be built the same
			// way wherever these jobs are enqueued.
			String tagBorrado = "Borrado_doc_" + documento.getCode() + "_linea_" + linea.getLineNumber();
			String tagSubida = "Subida_doc_" + documento.getCode() + "_linea_" + linea.getLineNumber();
			String tagDescarga = "Descarga_doc_" + documento.getCode() + "_linea_" + linea.getLineNumber();
			// Only jobs in the RUNNING state count; future.get() waits for WorkManager to answer
			// before the screen continues.
			Future<List<WorkInfo>> future = WorkManager.getInstance(getApplicationContext())
					.getWorkInfos(WorkQuery.Builder.fromTags(Arrays.asList(tagSubida, tagDescarga, tagBorrado))
					.addStates(Arrays.asList(WorkInfo.State.RUNNING)).build());
			boolean observando = false;
			try {
				List<WorkInfo> trabajos = future.get();
				for (WorkInfo trabajo : trabajos) {
					// Tags are matched by substring, so a job is sent to the observer of the first
					// known prefix among its tags; WorkManager also tags each job with its worker
					// class name, which falls through to continue.
					for (String tag : trabajo.getTags()) {
						if (tag.contains("Borrado")) {
							WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(trabajo.getId()).observe(this, borradoObserver);
						} else if (tag.contains("Subida")) {
							WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(trabajo.getId()).observe(this, subidaObserver);
						} else if (tag.contains("Descarga")) {
							WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(trabajo.getId()).observe(this, descargaObserver);
						} else {
							// Skipping here keeps observando false for tags that match none of the
							// three prefixes.
							continue;
						}
						observando = true;
					}
				}
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}
			// A pending operation takes precedence: the line is shown as blocked even when a job
			// is also running.
			if (pendiente) {
				mostrarLineaBloqueada();
			} else if (observando) {
				mostrarSincronizando();
			}
		}
		if (ajustes.useWarehouses() && !linea.isFree()) {
			findViewById(R.id.lytAlmacenes).setVisibility(View.VISIBLE);
			View spnAlmacen = findViewById(R.id.spnDocLineaAlmacen);
			tvAlmacenInfo = findViewById(R.id.tvDocLineaAlmacenInfo);
			if (editable) {
				spnAlmacen.setOnClickListener(this);
			}
			int almacenId = linea.getWarehouseId();
			Warehouse almacen = db.getWarehouse(almacenId);
			if (almacen != null) {
				StockInfo stock;
				if (linea.getColor() != null) {
					stock = db.getStock(linea.getArticleId(), linea.getColor(), almacen.getId());
				} else {
					List<ArticleColor> colores = db.getColors(linea.getArticleId(), false, almacen.getId(), false);
					// Without a chosen colour, the stock shown is that of the first colour
					// returned for the warehouse.
					stock = db.getStock(linea.getArticleId(), colores.get(0).getCode(), almacen.getId());
				}
				if (stock != null) {
					float cantidadStock;
					// The stock-mode setting picks which figure is shown; any other value shows
					// the plain stock quantity.
					switch (ajustes.getStockMode()) {
						case "disponible":
							cantidadStock = stock.getAvailable();
							break;
						case "disponible_sincompras":
							cantidadStock = stock.getAvailableWithoutPurchases();
							break;
						default:
							cantidadStock = stock.getStock();
							break;
					}
					// The warehouse name and the quantity go on two lines, e.g. "Central\n12.0".
					String infoAlmacen = almacen.getName() + "\n" + cantidadStock;
					tvAlmacenInfo.setText(infoAlmacen);
					((TextView) findViewById(R.id.tvSpinnerTextAlmacen)).setText(almacen.getName());
					findViewById(R.id.tvDocLineaStockInfo).setVisibility(View.GONE);
				}
			}
		}
		db.close();
		cargarDatos();
	}

	@Override
	public void onAceptar(double cantidad, float precio, float descuento, int posicion) {
		actualizarLinea(cantidad, precio, descuento, posicion);
	}

	@Override
	public void onSiguiente(double cantidad, float precio, float descuento, int posicion) {
		// The next line is shown only when the current one was accepted; a failed update leaves
		// the dialog chain at the current position.
		if (actualizarLinea(cantidad, precio, descuento, posicion)) {
			int siguientePosicion;
			// With the stock filter on, the grid shows only some positions, and colorIndexes lists
			// them in order, so the next position is the entry after the current one. With indexes
			// [0, 3, 5] and posicion 3 the next is 5; without the filter 3 gives 4.
			if (soloStock) {
				List<Integer> indices = colorIndexes;
				siguientePosicion = indices.get(indices.indexOf(posicion) + 1).intValue();
			} else {
				siguientePosicion = posicion + 1;
			}
			DocumentItem siguienteDoc = adaptadorSurtidos.getItem(siguientePosicion);
			// A null item means there is no following position, so the chain of quantity dialogs
			// ends here.
			if (siguienteDoc != null) {
				mostrarDialogoCantidad(siguientePosicion, siguienteDoc);
			}
		} else {
			LocaleUtils.notifyError(this);
		}
	}
}
