/*
 * Edits one line of a load document. The line can take a color, quantities per size, a single
 * quantity or boxes and units, a lot, an assortment and remarks. onCreate either creates a
 * provisional line row for a new line or loads an existing one, then initViews binds the views and
 * reloadLines builds the color grid, the per-size detail list and the quantity fields. Dialog
 * callbacks write entered values into lineDetails or the line and recompute the line's third term
 * through totalQuantity. saveLine persists everything in one transaction on a worker thread, and
 * insertCombination saves and starts a fresh line for another color. Each repository access is
 * bracketed by open and close.
 */
package es.brasalor.mobile.features.loads.ui;

import app.cargo.CargoLine;
import app.cargo.CargoLineSize;
import app.cargo.CargoRecord;
import app.catalog.ColorAdapter;
import app.database.DatabaseFacade;
import app.dialog.AmountDialog;
import app.dialog.CajasPrecioDialog;
import app.dialog.CantidadDialog;
import app.dialog.MessageDialog;
import app.dialog.QuantityDialog;
import app.dialog.QuantityPriceDialog;
import app.dialog.RadioSelectionDialog;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.Assortment;
import app.document.model.AssortmentLine;
import app.document.model.ArticleBarcodeRecord;
import app.document.model.Brand;
import app.document.model.Lot;
import app.document.model.StockLot;
import app.document.model.Family;
import app.document.model.SizeVariant;
import app.document.model.StockInfo;
import app.document.model.Warehouse;
import app.prefs.AppSettings;
import sizes.SizeAdapter;
import app.util.AppFlags;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
 * The activity is also the listener for every quantity, price, amount, message and radio dialog it
 * opens. The per-size "next" and "previous" callbacks store the entered values and then call
 * performItemClick on the neighbouring size cell, so onItemClick opens the dialog for that size.
 */
public class ActCargaLinea extends AppCompatActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener,
        QuantityPriceDialog.QuantityPriceListener,
        CantidadDialog.CantidadListener,
        QuantityDialog.QuantityListener,
        CajasPrecioDialog.CajasPrecioListener,
        AmountDialog.AmountDialogListener,
        MessageDialog.ButtonListener,
        RadioSelectionDialog.RadioListener
{
    /**
     * Stays true until the article image's first pre-draw pass sets it to false. reloadLines
     * applies default quantities to a new line only while it is true. It is saved in the instance
     * state, so a recreated screen does not apply the defaults a second time.
     */
    private boolean firstLoad = true;
    /**
     * Set only when the activity is rebuilt from saved state. It makes loadSizes take the size
     * details parcelled inside the line instead of reading them from the database or building
     * empty ones.
     */
    private boolean restoring = false;
    /**
     * Becomes true after insertCombination succeeds. From then on onBackPressed returns result
     * 1552 instead of RESULT_CANCELED, even though the current provisional line is still
     * discarded.
     */
    private boolean combinationInserted = false;
    /**
     * Decided in onCreate. When false, no click listeners are attached, inputs are disabled, the
     * insert buttons are hidden and the stock filter switch is not shown.
     */
    private boolean editable = true;
    /**
     * Set by loadSizes when the line's barcode matches a size variant and that size cell is
     * preselected. Later color changes and combination inserts use it to clear that preselection.
     */
    private boolean hasSelectedColor;
    /**
     * True when loadSizes finds an earlier line in the same document whose article has sizes for
     * its color. It drives the visibility of the "load previous sizes" menu item.
     */
    private boolean hasPreviousSize = false;
    /**
     * Only picks which snackbar text is shown after sizes are copied. It is true once a
     * combination has been inserted and previousLine is that saved line.
     */
    private boolean combinationLoaded = false;

    private AppSettings settings;
    private DatabaseFacade repository;
    private CargoRecord document;
    private Article article;
    private CargoLine line;
    /**
     * Line whose size quantities the "load previous sizes" option copies. loadSizes sets it by
     * scanning backwards through the document, and insertCombination sets it to the line it has
     * just saved.
     */
    private CargoLine previousLine;
    /**
     * One CargoLineSize per size variant. Entry i belongs to size-grid position i + 1, because grid
     * position 0 is not a size and clicks on it are ignored. Every "posicion - 1" and "j + 1" in
     * this class relies on that offset.
     */
    private List<CargoLineSize> lineDetails;
    /**
     * Grid positions (counted from 1, like the size grid) of the sizes with stock above zero in
     * the document's origin warehouse. It is filled only while onlyStock is on, and the navigation
     * callbacks step through this list instead of moving to position ± 1.
     */
    private List<Integer> filteredPositions;

    private String photoPath;
    private RelativeLayout containerLayout;
    private CoordinatorLayout coordinatorLayout;
    private TextView quantityText, pendingText, stockLineText, reservedText, stockWarehouseText;
    private TextView colorSelectedText, lotesInfo, totalText;
    private EditText boxesEdit, unitsEdit, observationEdit, surtidoBoxesEdit;
    private ImageView articleImage;
    private ExpandableHeightGridView colorsGrid, sizesGrid;
    private Button insertButton, insertCombinationButton;
    private View lotesView, surtidoView;
    private ColorAdapter colorAdapter;
    private SizeAdapter sizeAdapter;
    private MenuItem favoriteItem, previousSizeItem;
    /**
     * boxMode comes from CargoLine.hasPositiveValue over the article's size variants and switches
     * entry to boxes and units. hasSurtidos is set only when assortments exist and box mode is
     * off. onlyStock and boxMode survive recreation through the saved bundle.
     */
    private boolean onlyStock, boxMode, hasSurtidos;
    /**
     * Static, so every instance shares it; onCreate reassigns it from the "accion" extra each
     * time. The code checks for "carga_nueva_linea" and "carga_modificar_linea", and onCreate
     * treats any value other than the first as an edit of an existing line.
     */
    private static String action;

    /**
     * The delete entry appears only when an existing line of an editable document is being
     * modified. The favourite star is read from the database each time the menu is built, so it
     * matches the stored state after a toggle elsewhere.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_carga_linea, menu);

        MenuItem item = menu.findItem(R.id.opc_carga_articulo_eliminar);
        previousSizeItem = menu.findItem(R.id.opc_carga_articulo_cargar_talla_anterior);
        favoriteItem = menu.findItem(R.id.opc_carga_articulo_favorito);

        // The document must be loaded for delete to be offered. A new line never offers it;
        // cancelling a new line already removes its provisional row.
        if (document != null && editable) {
            item.setVisible(action.equals("carga_modificar_linea"));
        } else {
            item.setVisible(false);
        }

        // hasPreviousSize is set during onCreate, before the menu is first inflated, so the item's
        // first visibility is already correct.
        previousSizeItem.setVisible(hasPreviousSize);

        repository.open();
        boolean favorito = article != null && repository.isFavorite(article.getId());
        repository.close();

        if (favorito) {
            favoriteItem.setIcon(R.drawable.ic_action_star);
            favoriteItem.setTitle(getString(R.string.menu_articulo_favorito_desmarcar));
        } else {
            favoriteItem.setIcon(R.drawable.ic_action_star_border);
            favoriteItem.setTitle(getString(R.string.menu_articulo_favorito_marcar));
        }

        return true;
    }

    /**
     * Handles up navigation, delete, the stock view, copying sizes from the previous line and the
     * favourite toggle. Every branch still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            onBackPressed();

        } else if (id == R.id.opc_carga_articulo_eliminar) {
            // The tag passed here is matched in onPositive, which deletes the line only after the
            // user confirms.
            MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.dialog_documentos_articulo_eliminar_titulo) + article.getName(),
                    getString(R.string.dialog_documentos_articulo_eliminar_mensaje_1)  + article.getName() + getString(R.string.dialog_documentos_articulo_eliminar_mensaje_2),
                    getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_carga_linea_eliminar");
            messageDialog.setListener(this);
            messageDialog.show(getSupportFragmentManager(), "dialog_carga_linea_eliminar");

        } else if (id ==  R.id.opc_carga_articulo_ver_stock) {
            Intent intent = new Intent(this, ActArticuloStock.class);
            // The stock screen gets the article id and the current box mode, so it can show
            // figures in the same units as this line.
            intent.putExtra("catalogo_articulo", article.getId());
            intent.putExtra("modo_unidades_caja", boxMode);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        } else if (id == R.id.opc_carga_articulo_cargar_talla_anterior) {

            // Nothing happens when there is no previous line or the article has no size grid.
            if (previousLine != null && sizeAdapter != null) {

                boolean hasValoresTalla = false;

                repository.open();
                List<CargoLineSize> previousLineItems = previousLine.findItems(repository);
                repository.close();

                // When both the article and the previous line use an assortment, the assortment
                // key is copied. The spinner label and the box count are taken from the matching
                // entry of the article's assortment list. If the key is not in that list, the
                // label is left unchanged.
                if (hasSurtidos && previousLine.getTypeKey() != null) {
                    line.setTypeKey(previousLine.getTypeKey());
                    TextView textViewSpinnerText = findViewById(R.id.tvspnCarLineaText);
                    repository.open();
                    List<Assortment> assortmentsList = repository.listDevices(article.getAssortmentKey());
                    repository.close();

                    for (int i = 0; i < assortmentsList.size(); i++) {
                        if (previousLine.getTypeKey().equals(assortmentsList.get(i).getId())) {
                            textViewSpinnerText.setText(assortmentsList.get(i).getName());
                            surtidoBoxesEdit.setText(String.format(LocaleUtils.getLocale(), "%1d", previousLine.getGroupIndex()));
                            break;
                        }
                    }

                }

                // Starts at 1 because grid position 0 is not a size. Each cell takes the boxes and
                // quantity of the previous item whose description equals the cell's size code. For
                // example, a previous item described "40" with 2 boxes and 24 units fills
                // whichever cell reports code "40", and cells with no match keep their values.
                for (int i = 1; i < sizeAdapter.getCount(); i++) {
                    String tallaCodigo = sizeAdapter.getSizeCode(i);
                    for (int j = 0; j < previousLineItems.size(); j++) {
                        if (previousLineItems.get(j).getDescription().equals(tallaCodigo)) {
                            sizeAdapter.setBoxesAndUnits(i, previousLineItems.get(j).getBoxes(), previousLineItems.get(j).getQuantity());
                            hasValoresTalla = true;
                            break;
                        }
                    }
                }

                // The total is recomputed from lineDetails after the adapter has been updated, and
                // then the grid is redrawn.
                line.setThirdTerm(totalQuantity());
                showTotal(line.getThirdTerm());
                sizeAdapter.notifyDataSetChanged();

                // The message depends on whether any size matched and on whether the source was a
                // combination just inserted or an earlier line of the document.
                if (hasValoresTalla) {
                    if (combinationLoaded) {
                        Snackbar.make(coordinatorLayout, getString(R.string.toast_info_tallaje_combinacion_anterior_cargado), Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(coordinatorLayout, getString(R.string.toast_info_tallaje_articulo_anterior_cargado), Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(coordinatorLayout, R.string.sinCoincidenciaEnTalla, Snackbar.LENGTH_SHORT).show();
                }

            }

        } else if (id == R.id.opc_carga_articulo_favorito) {

            repository.open();
            // toggleFavorite returns the new state, and the icon, title and message follow it:
            // true means the article is now a favourite.
            boolean favoritoActualizado = repository.toggleFavorite(article.getId());
            repository.close();

            if (favoritoActualizado) {
                favoriteItem.setIcon(R.drawable.ic_action_star);
                favoriteItem.setTitle(getString(R.string.menu_articulo_favorito_desmarcar));
                Snackbar.make(coordinatorLayout, R.string.info_articulo_favorito_marcar, Snackbar.LENGTH_SHORT).show();
            } else {
                favoriteItem.setIcon(R.drawable.ic_action_star_border);
                favoriteItem.setTitle(getString(R.string.menu_articulo_favorito_marcar));
                Snackbar.make(coordinatorLayout, R.string.info_articulo_favorito_desmarcar, Snackbar.LENGTH_SHORT).show();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The locale is applied right after super.onCreate and before setContentView, so the
        // layout inflates with the configured language.
        super.onCreate(savedInstanceState);

        settings = AppSettings.getInstance(getApplicationContext());
        LocaleUtils.applyLocale(this, settings);

        // En pantallas de este tamaño fijamos la orientación vertical del dispositivo.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_carga_linea);

        repository = DatabaseFacade.getInstance(getApplicationContext());

        // The article id always comes from the intent, including after recreation. A quantity of
        // -1 means no quantity was passed; barcode and lot code may be null.
        int articuloAutonum = getIntent().getIntExtra("linea_articulo_autonum", 0);
        String loteCodigo = getIntent().getStringExtra("linea_lote_codigo");
        String codigoBarras = getIntent().getStringExtra("linea_articulo_codbarras");
        float cantidadLinea = getIntent().getFloatExtra("linea_cantidad", -1);
        action = getIntent().getStringExtra("accion");

        // After recreation, the line and flags come from the bundle and document stays null. The
        // document is rebuilt below through line.toRecord.
        if (savedInstanceState != null) {
            line = savedInstanceState.getParcelable("carga_linea");
            firstLoad = savedInstanceState.getBoolean("primera_carga");
            combinationInserted = savedInstanceState.getBoolean("combinacion_insertada");
            onlyStock = savedInstanceState.getBoolean("solo_stock");
            boxMode = savedInstanceState.getBoolean("modo_unidades_caja");
            restoring = true;
        } else {
            int ejercicio = getIntent().getIntExtra("carga_ejercicio", 0);
            int numero = getIntent().getIntExtra("carga_numero", 0);
            int canal = getIntent().getIntExtra("carga_canal", 0);
            char tipo = getIntent().getCharExtra("carga_tipo", '*');

            // For a new line, saveToDatabase(this, true) creates and returns a provisional line
            // row in the database. This row is deleted again by onBackPressed if the user leaves
            // without saving.
            if (action.equals("carga_nueva_linea")) {
                repository.open();
                document = repository.getLoad(ejercicio, canal, tipo, numero);
                if (document != null) {
                    line = document.saveToDatabase(this, true);
                }
                repository.close();
                onlyStock = getIntent().getBooleanExtra("solo_stock", false);
            } else {
                int linea = getIntent().getIntExtra("carga_linea", 0);
                repository.open();
                line = repository.getLine(ejercicio, canal, tipo, numero, linea);
                repository.close();
                onlyStock = false;
            }
        }

        // When no line could be created or found, the screen shows a generic error and goes back.
        // onBackPressed skips the delete because line is null.
        if (line == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
            this.onBackPressed();
        } else {

            repository.open();

            if (document == null) {
                // Covers both recreation and editing, where only the line is known; the document
                // is derived from it.
                document = line.toRecord(repository);
            }

            article = repository.getArticle(articuloAutonum);
            repository.close();

            // Lines opened from the catalog are always editable. Otherwise lane 2 documents and
            // lines marked as passed open read-only.
            if (getIntent().getBooleanExtra("insertar_desde_catalogo", false)) {
                editable = true;
            } else {
                editable = document.getLane() != 2 && !line.isPassed();
            }

            if (article != null) {

                line.setSubjectId(article.getId());

                // The grade letter records the article's layout: 'X' for color and size, 'C' for
                // color only, 'T' for size only, 'N' for neither.
                if (article.hasColors() && article.hasSizes()) {
                    line.setGradeLetter('X');
                } else if (article.hasColors()) {
                    line.setGradeLetter('C');
                } else if (article.hasSizes()) {
                    line.setGradeLetter('T');
                } else {
                    line.setGradeLetter('N');
                }

                line.setComment(article.getCode());

                // Only on a fresh start and only for new lines of articles without sizes does the
                // quantity get set: the intent's value, or 1 when the intent carried -1. Sized
                // articles get their total from the size details instead.
                if (savedInstanceState == null) {
                    if (action.equals("carga_nueva_linea") && !article.hasSizes()) {
                        if (cantidadLinea != -1) {
                            line.setThirdTerm(cantidadLinea);
                        } else {
                            line.setThirdTerm(1);
                        }
                    }
                }


                repository.open();
                // A scanned barcode is stored in notes2. For articles with colors, the size
                // variant found by that barcode also presets the line's color, which loadColors
                // then selects.
                if (codigoBarras != null) {
                    line.setNotes2(codigoBarras);
                    if (article.hasColors()) {
                        SizeVariant size = repository.findSizeByBarcode(codigoBarras);
                        if (size != null) {
                            line.setSectionCode(size.getColor());
                        }
                    }
                }

                // A lot passed in the intent sets the line's lot name and expiry date when it
                // exists for this article; an unknown code is ignored.
                if (loteCodigo != null) {
                    Lot cursoInfo = repository.findLote(loteCodigo, articuloAutonum);
                    if (cursoInfo != null) {
                        line.setCourseName(cursoInfo.getCode());
                        line.setDate(cursoInfo.getExpiryDate());
                    }
                }
                repository.close();

                // initViews must run first because reloadLines and the methods it calls write into
                // views that initViews looks up, such as the grids and the box and unit fields.
                initViews();

                reloadLines();
            }

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }

        }


    }

    /**
     * A new line is still a provisional database row, so leaving deletes it (the last argument is
     * true here and false in the confirmed delete). After insertCombination, line is the fresh
     * line, so only that unsaved one is removed and the combinations already saved remain.
     */
    @Override
    public void onBackPressed() {

        int resultado = RESULT_CANCELED;

        // Result 1552 tells the caller that at least one combination was saved before the user
        // left.
        if (combinationInserted) {
            resultado = 1552;
        }

        if (action.equals("carga_nueva_linea") && line != null) {
            repository.open();
            repository.deleteLine(line.getNumber(), line.getChannel(), line.getType(), line.getOrigin(), line.getResult(), true);
            repository.close();
        }

        finishWithResult(resultado);
    }

    /**
     * The current size details are attached to the line so that a recreated activity can rebuild
     * the size grid from the parcel. The document itself is not saved and is rebuilt from the
     * line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        line.setItems(lineDetails);
        outState.putParcelable("carga_linea", line);
        outState.putBoolean("primera_carga", firstLoad);
        outState.putBoolean("combinacion_insertada", combinationInserted);
        outState.putBoolean("solo_stock", onlyStock);
        outState.putBoolean("modo_unidades_caja", boxMode);
    }

    /**
     * Dispatches clicks by view id. The quantity, box and unit fields only get this listener when
     * the screen is editable.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.etCarLineaSurtidoCajas) {

            // The dialog opens on the current assortment box count. Its result comes back through
            // onAmountEntered under the tag "dialog_surtido_cajas".
            AmountDialog dialogFragment = AmountDialog.newInstance(getString(R.string.dialog_documento_articulo_surtido_cajas_titulo),
                    getString(R.string.dialog_documento_articulo_surtido_cajas_mensaje), line.getGroupIndex(), -1, 0,
                    getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_surtido_cajas");
            dialogFragment.setListener(this);
            dialogFragment.show(getSupportFragmentManager(), "dialog_introducir_numero");

        } else if (id == R.id.tvCarLineaCantidad) {

            // The quantity dialog uses the company's quantity decimals. Its result reaches
            // setQuantity through onAmountEntered under the tag "dialog_cantidad_articulo".
            AmountDialog dialogFragment = AmountDialog.newInstance(getString(R.string.dialog_documento_articulo_modificar_cantidad_titulo),
                    getString(R.string.dialog_documento_articulo_modificar_cantidad_mensaje), line.getThirdTerm(), -1, settings.getCompanyQuantityDecimals(),
                    getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_cantidad_articulo");
            dialogFragment.setListener(this);
            dialogFragment.show(getSupportFragmentManager(), "dialog_introducir_numero");

        } else if (id == R.id.imgCarLineaArticulo) {

            // Opens the image viewer with the selected color's photo, or with the article photo
            // when the line has no color record. If the stored path does not exist, the same file
            // name is looked up in the local pictures folder, but only when photo download is
            // enabled. That case also passes cargar_foto true with the article link and the color.
            // If neither file exists, the tap does nothing.
            repository.open();
            String rutaFoto;

            if (line.loadArticleColor(repository) != null) {
                rutaFoto = line.loadArticleColor(repository).getPhotoPath();
            } else {
                rutaFoto = article.getPhotoPath(getApplicationContext());
            }

            if (rutaFoto != null) {

                Intent intentMostrarImagen = new Intent(this, ActVisorImagen.class);

                File fFoto = new File(rutaFoto);
                if (fFoto.exists()) {
                    intentMostrarImagen.putExtra("ruta_foto", rutaFoto);
                    intentMostrarImagen.putExtra("cargar_foto", false);
                    startActivity(intentMostrarImagen);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                } else {
                    if (settings.isPhotoDownloadEnabled() && new File(FileTools.getItemsPicturesDir(getApplicationContext()) + new File(rutaFoto).getName()).exists()) {

                        intentMostrarImagen.putExtra("ruta_foto",
                                FileTools.getItemsPicturesDir(getApplicationContext()) + new File(rutaFoto).getName());
                        intentMostrarImagen.putExtra("cargar_foto", true);
                        intentMostrarImagen.putExtra("articulo_qlink", article.getQlink());
                        intentMostrarImagen.putExtra("articulo_color", line.getSectionCode());

                        startActivity(intentMostrarImagen);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }

            }
            repository.close();
        } else if (id == R.id.btnCarLineaCantidadMenos) {
            adjustQuantity("restar");
        } else if (id == R.id.btnCarLineaCantidadMas) {
            adjustQuantity("sumar");
        } else if (id == R.id.btnCarLineaCantidadSigno) {
            adjustQuantity("signo");
        } else if (id == R.id.btnCarLineaInsertar) {

            // The progress layout is shown and both insert buttons are disabled so a second tap
            // cannot start another save while saveLine runs on the worker thread.
            LocaleUtils.hideKeyboard(this);

            // Ocultamos los botones de insertar y mostramos el layout con el progress bar
            findViewById(R.id.lytCarLineaOperacion).setVisibility(View.VISIBLE);
            insertButton.setEnabled(false);
            insertCombinationButton.setEnabled(false);

            // Runs on the thread that created the Handler, the main thread here, so it can touch
            // views. Message 1 means saveLine succeeded and the screen closes with RESULT_OK;
            // anything else re-enables the buttons and shows an error.
            Handler.Callback callback = message -> {

                // Ocultamos el layout de progreso de insertar
                findViewById(R.id.lytCarLineaOperacion).setVisibility(View.GONE);

                if (message.what == 1) {
                    finishWithResult(RESULT_OK);
                } else {
                    insertButton.setEnabled(true);
                    insertCombinationButton.setEnabled(true);
                    Snackbar.make(coordinatorLayout, getString(R.string.info_error_generico), Snackbar.LENGTH_SHORT).show();
                }

                return false;
            };

            // The Handler binds to the looper of the thread that creates it, which is the UI
            // thread inside onClick.
            Handler handler = new Handler(callback);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int resultado = saveLine() ? 1 : 0;
                    handler.sendEmptyMessage(resultado);
                }
            }).start();

        } else if (id == R.id.btnCarLineaInsertarComb) {

            // Ocultamos los botones de insertar y mostramos el layout con el progress bar
            findViewById(R.id.lytCarLineaOperacion).setVisibility(View.VISIBLE);
            insertButton.setEnabled(false);
            insertCombinationButton.setEnabled(false);

            Handler.Callback callback = message -> {

                // Ocultamos el layout de progreso de insertar
                findViewById(R.id.lytCarLineaOperacion).setVisibility(View.GONE);
                insertButton.setEnabled(true);
                insertCombinationButton.setEnabled(true);

                if (message.what == 1) {
                    // Shows the default quantity that insertCombination assigned to the fresh
                    // line.
                    if (quantityText != null) {
                        quantityText.setText(NumberFormatter.formatFloatDecimal(line.getThirdTerm(), settings.getCompanyQuantityDecimals(), true));
                    }

                    if (lineDetails != null) {
                        if (lineDetails.size() > 0) {
                            // After a combination is saved there is always a previous line with
                            // sizes to copy from, so the menu item is shown.
                            if (previousSizeItem != null) {
                                previousSizeItem.setVisible(true);
                            }
                        }
                    }

                    // Cargamos el primer color
                    colorAdapter.setSelected(0);
                    colorAdapter.notifyDataSetChanged();
                    selectColor(0);
                    observationEdit.getText().clear();

                    // Reiniciamos la posición del scroll
                    NestedScrollView nestedScrollView = findViewById(R.id.lytCarLineaScroll);
                    if (nestedScrollView != null) {
                        nestedScrollView.smoothScrollTo(0, 0);
                    }

                    // Drops the barcode-preselected size highlight, which belonged to the line
                    // just saved.
                    if (hasSelectedColor) {
                        clearSizeSelection();
                    }

                } else {
                    Snackbar.make(coordinatorLayout, getString(R.string.info_error_generico), Snackbar.LENGTH_SHORT).show();
                }

                return false;
            };

            Handler handler = new Handler(callback);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int resultado = insertCombination() ? 1 : 0;
                    handler.sendEmptyMessage(resultado);
                }
            }).start();

        } else if (id == R.id.etCarLineaCajas) {

            // Box and unit fields only react in box mode. The units per box come from the first
            // size variant of the article and the current color ("   " when there is none). The
            // dialog reports back with position -10, which updateLineValues treats as the whole
            // line.
            if (boxMode) {
                repository.open();
                List<SizeVariant> arrSizes = repository.listByKeyAndName(article.getId(), line.getSectionCode() != null ? line.getSectionCode() : "   ");

                QuantityDialog dialogFragment = QuantityDialog.newInstance(getString(R.string.dialog_documento_cajas_unidades_titulo),
                        line.getFirstTerm(), arrSizes.get(0).getUnitsPerBox(), line.getSecondTerm(), -1, settings.getCompanyQuantityDecimals(), "cajas", -10);
                dialogFragment.setListener(this);
                dialogFragment.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");
                repository.close();
            }

        } else if (id == R.id.etCarLineaUnidades) {

            if (boxMode) {
                repository.open();
                List<SizeVariant> arrSizes = repository.listByKeyAndName(article.getId(), line.getSectionCode() != null ? line.getSectionCode() : "   ");

                QuantityDialog dialogFragment = QuantityDialog.newInstance(getString(R.string.dialog_documento_cajas_unidades_titulo),
                        line.getFirstTerm(), arrSizes.get(0).getUnitsPerBox(), line.getSecondTerm(), -1, settings.getCompanyQuantityDecimals(), "unidades", -10);
                dialogFragment.setListener(this);
                dialogFragment.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");
                repository.close();
            }

        } else if (id == R.id.spnCarLineaLotesNew) {

            // Lists the article's lots for the document's origin warehouse. Picking a real lot
            // (non-zero article id) stores its code and expiry on the line and shows its stock
            // weight. Anything else clears the lot.
            LotesDialogFragment lotesDialog = LotesDialogFragment.newInstance(article.getId(), document.getOrigin());
            lotesDialog.setSelectionListener(lote -> {
                if (lote != null && lote.getArticleId() != 0) {
                    TextView textViewSpinnerText = findViewById(R.id.tvSpinnerText);
                    textViewSpinnerText.setText(lote.getCode());

                    line.setCourseName(lote.getCode());
                    line.setDate(lote.getExpiryDate());

                    int almacen = document.getOrigin();

                    repository.open();
                    StockLot entrada = lote.loadStock(repository, almacen);
                    repository.close();

                    float cantidadLote = 0;
                    if (entrada != null) {
                        cantidadLote = entrada.getWeight();
                    }

                    String stringLoteInfo = getString(R.string.format_articulo_lotes_info);
                    // The container's tag marks the large-screen layout, which uses its own format
                    // string for the lot info.
                    if (containerLayout.getTag().equals(getString(R.string.TAG_PANTALLA_GRA))) {
                        stringLoteInfo = getString(R.string.format_articulo_lotes_info_largescreen);
                    }

                    lotesInfo.setText(String.format(stringLoteInfo,
                            (lote.getExpiryDate() != null ? DateUtils.formatNumericDate(lote.getExpiryDate(), false, true, true) : getString(R.string.info_no_valor)),
                            NumberFormatter.formatFloatDecimal(cantidadLote, settings.getCompanyQuantityDecimals(), true)));
                    lotesInfo.setVisibility(View.VISIBLE);

                } else {
                    TextView textViewSpinnerText = findViewById(R.id.tvSpinnerText);
                    textViewSpinnerText.setText(getString(R.string.valor_ninguno));

                    line.setCourseName(null);
                    line.setDate(null);

                    lotesInfo.setText("");
                    lotesInfo.setVisibility(View.INVISIBLE);
                }
            });

            lotesDialog.show(getSupportFragmentManager(), "dialog_lotes");

        }
    }

    /**
     * Stores the boxes, units and price of a size, or of the whole line when the position is -10,
     * and stays on the same cell.
     */
    @Override
    public void onAceptar(double cantidadCajas, float cantidadUds, float precio, int posicion) {
        updateLineValuesWithPercent(cantidadCajas, cantidadUds, precio, posicion);
    }

    /**
     * Saves the values and then opens the next size. Without the stock filter that is position +
     * 1. With it, the next entry of filteredPositions is used: for [1, 3, 6] and position 3, index
     * 1 plus 1 gives 6. The caller's dialog only offers "next" away from the last entry.
     */
    @Override
    public void onSiguiente(double cantidadCajas, float cantidadUds, float precio, int posicion) {

        updateLineValuesWithPercent(cantidadCajas, cantidadUds, precio, posicion);

        int posTalla = posicion + 1;

        if (onlyStock) {
            posTalla = filteredPositions.get(filteredPositions.indexOf(posicion) + 1);
        }

        // getChildAt takes the child index of the grid, and the click is routed to onItemClick,
        // which opens the dialog for that size.
        sizesGrid.performItemClick(
                sizesGrid.getChildAt(posTalla),
                posTalla,
                sizesGrid.getAdapter().getItemId(posTalla));
    }

    /**
     * Mirror of onSiguiente: for filteredPositions [1, 3, 6], position 6 moves back to 3, and
     * without the filter to position - 1.
     */
    @Override
    public void onAnterior(double cantidadCajas, float cantidadUds, float precio, int posicion) {

        updateLineValuesWithPercent(cantidadCajas, cantidadUds, precio, posicion);

        int posTalla = posicion - 1;

        if (onlyStock) {
            posTalla = filteredPositions.get(filteredPositions.indexOf(posicion) - 1);
        }

        sizesGrid.performItemClick(
                sizesGrid.getChildAt(posTalla),
                posTalla,
                sizesGrid.getAdapter().getItemId(posTalla));
    }

    /**
     * Single-quantity size callback. The position travels as a string because the dialog was given
     * Integer.toString(position), so it is parsed back here.
     */
    @Override
    public void onAceptar(String tag, BigDecimal cajas, String posicion) {
        updateSizeQuantity(cajas, Integer.parseInt(posicion));
    }

    /**
     * Stores the units for this size, then steps back one cell, or one entry of filteredPositions
     * when the stock filter is on.
     */
    @Override
    public void onAnterior(String tag, BigDecimal cajas, String posicion) {

        updateSizeQuantity(cajas, Integer.parseInt(posicion));

        int posTalla = Integer.parseInt(posicion) - 1;

        if (onlyStock) {
            posTalla = filteredPositions.get(filteredPositions.indexOf(Integer.parseInt(posicion)) - 1);
        }

        sizesGrid.performItemClick(
                sizesGrid.getChildAt(posTalla),
                posTalla,
                sizesGrid.getAdapter().getItemId(posTalla));
    }

    /**
     * Stores the units for this size, then steps forward one cell, or one entry of
     * filteredPositions when the stock filter is on.
     */
    @Override
    public void onSiguiente(String tag, BigDecimal cajas, String posicion) {

        updateSizeQuantity(cajas, Integer.parseInt(posicion));

        int posTalla = Integer.parseInt(posicion) + 1;

        if (onlyStock) {
            posTalla = filteredPositions.get(filteredPositions.indexOf(Integer.parseInt(posicion)) + 1);
        }

        sizesGrid.performItemClick(
                sizesGrid.getChildAt(posTalla),
                posTalla,
                sizesGrid.getAdapter().getItemId(posTalla));

    }

    /**
     * Box-and-unit callback without price. The position is a grid position, or -10 for the line's
     * own box and unit fields.
     */
    @Override
    public void onPreviousConfirmed(double cantidadCajas, float cantidadUds, int posicion) {

        updateLineValues(cantidadCajas, cantidadUds, posicion);

        int posTalla = posicion - 1;

        if (onlyStock) {
            posTalla = filteredPositions.get(filteredPositions.indexOf(posicion) - 1);
        }

        sizesGrid.performItemClick(
                sizesGrid.getChildAt(posTalla),
                posTalla,
                sizesGrid.getAdapter().getItemId(posTalla));

    }

    /**
     * Stores boxes and units without navigating.
     */
    @Override
    public void onAcceptConfirmed(double cantidadCajas, float cantidadUds, int posicion) {
        updateLineValues(cantidadCajas, cantidadUds, posicion);
    }

    /**
     * Units-and-price callback for sized articles outside box mode; it stores the values without
     * navigating.
     */
    @Override
    public void onAccept(float cantidadUds, float precio, int posicion) {
        updateSizeValues(cantidadUds, precio, posicion);
    }

    /**
     * Stores units and price, then opens the next size, or the next entry of filteredPositions
     * when the stock filter is on.
     */
    @Override
    public void onNext(float cantidadUds, float precio, int posicion) {

        updateSizeValues(cantidadUds, precio, posicion);

        int posTalla = posicion + 1;

        if (onlyStock) {
            posTalla = filteredPositions.get(filteredPositions.indexOf(posicion) + 1);
        }

        sizesGrid.performItemClick(
                sizesGrid.getChildAt(posTalla),
                posTalla,
                sizesGrid.getAdapter().getItemId(posTalla));
    }

    /**
     * Stores units and price, then opens the previous size, or the previous entry of
     * filteredPositions when the stock filter is on.
     */
    @Override
    public void onPrevious(float cantidadUds, float precio, int posicion) {

        updateSizeValues(cantidadUds, precio, posicion);

        int posTalla = posicion - 1;

        if (onlyStock) {
            posTalla = filteredPositions.get(filteredPositions.indexOf(posicion) - 1);
        }

        sizesGrid.performItemClick(
                sizesGrid.getChildAt(posTalla),
                posTalla,
                sizesGrid.getAdapter().getItemId(posTalla));
    }

    /**
     * Handles both amount dialogs, which are told apart by tag.
     */
    @Override
    public void onAmountEntered(String tag, BigDecimal cantidad, Bundle arguments) {

        switch (tag) {
            case "dialog_surtido_cajas":

                // The box count is stored rounded (2.6 gives 3), but the size units below are
                // multiplied by the unrounded amount.
                line.setGroupIndex(Math.round(cantidad.floatValue()));
                surtidoBoxesEdit.setText(NumberFormatter.formatFloatDecimal(cantidad.floatValue(), 2, true));

                repository.open();

                // Only when an assortment is selected: each size gets that assortment line's
                // quantity times the box count. For example, an assortment line for size 38 with 2
                // units and 3 boxes sets that cell to 6. Sizes not in the assortment keep their
                // units.
                if (line.loadTypeInfo(repository) != null) {

                    List<AssortmentLine> assortmentLines = repository.getAssortmentLines(line.getTypeKey());

                    for (int i = 0; i < assortmentLines.size(); i++) {
                        AssortmentLine assortmentLine = assortmentLines.get(i);

                        for (int j = 0; j < lineDetails.size(); j++) {
                            if (assortmentLine.getLine() == lineDetails.get(j).getSize()) {
                                // j + 1 turns the detail index into the grid position the adapter
                                // expects.
                                sizeAdapter.setUnits(j + 1, assortmentLine.getQuantity() * cantidad.floatValue());
                            }
                        }

                    }

                    sizeAdapter.notifyDataSetChanged();
                    line.setThirdTerm(totalQuantity());
                    showTotal(line.getThirdTerm());
                }
                repository.close();

                break;

            case "dialog_cantidad_articulo":

                setQuantity(cantidad);
                break;
        }

    }

    /**
     * The remaining dialog callbacks are required by the interfaces. Cancelling or dismissing a
     * dialog leaves the line unchanged.
     */
    @Override
    public void onNeutral(String tag, Bundle arguments) {
    }

    @Override
    public void onNegative(String tag, Bundle arguments) {
    }

    @Override
    public void onCancelled(String tag) {

    }

    @Override
    public void onAmountDismissed(String tag, Bundle arguments) {

    }

    @Override
    public void onAmountCancelled(String tag, Bundle arguments) {

    }

    @Override
    public void onCancelled() {

    }

    /**
     * The formatted number is HTML-encoded before it goes into the HTML format string, so any
     * character the number formatter emits is shown literally instead of being parsed as markup.
     */
    private void showTotal(float total) {

        String totalFormated = TextUtils.htmlEncode(NumberFormatter.formatFloatDecimal(total, settings.getCompanyQuantityDecimals(), true));
        Spanned totalCompleto = Html.fromHtml(String.format(getString(R.string.format_documento_carga_totales), totalFormated));
        totalText.setText(totalCompleto);

    }

    /**
     * Changes the single line quantity by one or flips its sign. No floor is applied: from 0,
     * "restar" gives -1, and "signo" on 3 gives -3. An unknown operation leaves the value
     * unchanged.
     */
    private void adjustQuantity(String operacion) {

        float quantity = line.getThirdTerm();

        switch (operacion) {
            case "restar":
                quantity = line.getThirdTerm() - 1;
                break;
            case "sumar":
                quantity = line.getThirdTerm() + 1;
                break;
            case "signo":
                quantity = -(line.getThirdTerm());
                break;
        }

        // Converting to BigDecimal lets this path share setQuantity with the amount dialog.
        setQuantity(NumberFormatter.floatToBigDecimal(quantity));

    }

    /**
     * Label, third term and total are updated together so the label and the total cannot disagree.
     */
    private void setQuantity(BigDecimal cantidad) {

        quantityText.setText(NumberFormatter.formatFloatDecimal(cantidad.floatValue(), settings.getCompanyQuantityDecimals(), true));
        line.setThirdTerm(cantidad.floatValue());
        showTotal(line.getThirdTerm());

    }

    /**
     * Derives the line total. Box mode without sizes uses the units field (second term). Any sized
     * article sums its size details, for example 2 + 0 + 5 = 7, which needs lineDetails to be
     * filled. Otherwise the current third term is returned unchanged.
     */
    private float totalQuantity() {

        float total;
        if (boxMode && !article.hasSizes()) {
            total = line.getSecondTerm();
        } else if (article.hasSizes()) {
            total = 0;
            for (int i = 0; i < lineDetails.size(); i++) {
                total += lineDetails.get(i).getQuantity();
            }
        } else {
            total = line.getThirdTerm();
        }

        return total;
    }

    /**
     * Rebuilds the color, size and quantity sections. It is called from onCreate and every time
     * the stock filter switch changes.
     */
    private void reloadLines() {

        lineDetails = new ArrayList<>();

        repository.open();

        // Colors load first because loadColors may assign the first color to the line, and the
        // size variants below are then listed for that color.
        if (article.hasColors()) {
            loadColors();
        }

        if (article.hasSizes()) {
            loadSizes();
        } else {

            // Without sizes, the presence of units per box among the variants decides between box
            // mode and a plain quantity.
            repository.open();
            List<SizeVariant> arrSizes = repository.listByKeyAndName(article.getId(), line.getSectionCode() != null ? line.getSectionCode() : "   ");
            repository.close();

            if (arrSizes.size() > 0) {
                boxMode = CargoLine.hasPositiveValue(arrSizes);

                if (boxMode) {

                    // Defaults are applied only on the first load of a new line. A barcode record
                    // gives the boxes and its units, or boxes times units per box (2 boxes at 12
                    // per box give 24). Without a barcode, the "cajas" setting starts at 1 box of
                    // a full box of units; otherwise it starts at 0 boxes and 1 unit.
                    if (firstLoad) {
                        if (action.equals("carga_nueva_linea")) {
                            ArticleBarcodeRecord codigoBarras = null;
                            if (line.getNotes2() != null) {
                                repository.open();
                                codigoBarras = repository.findByKey(line.getNotes2());
                                repository.close();
                            }
                            if (codigoBarras != null) {
                                line.setFirstTerm(codigoBarras.getBoxes());
                                float ud = 0;
                                if (codigoBarras.getUnits() > 0) {
                                    ud = codigoBarras.getUnits();
                                } else {
                                    float cajas = codigoBarras.getBoxes();
                                    ud = arrSizes.get(0).getUnitsPerBox() * cajas;
                                }

                                line.setSecondTerm(ud);
                                line.setThirdTerm(ud);
                            } else {
                                float ud = arrSizes.get(0).getUnitsPerBox();
                                if (settings.getDocDefaultQuantities().equals("cajas")) {
                                    line.setFirstTerm(1);
                                    line.setSecondTerm(ud);
                                    line.setThirdTerm(ud);
                                } else {
                                    line.setFirstTerm(0);
                                    line.setSecondTerm(1);
                                    line.setThirdTerm(1);
                                }
                            }
                        }
                    }

                    boxesEdit.setText(NumberFormatter.formatFloatDecimal(line.getFirstTerm(), settings.getCompanyQuantityDecimals(), true));
                    unitsEdit.setText(NumberFormatter.formatFloatDecimal(line.getSecondTerm(), settings.getCompanyQuantityDecimals(), true));

                    // Read-only lines show the values but disable the fields, so the box and unit
                    // dialogs cannot be opened.
                    if (editable) {
                        boxesEdit.setOnClickListener(this);
                        unitsEdit.setOnClickListener(this);
                    } else {
                        boxesEdit.setEnabled(false);
                        unitsEdit.setEnabled(false);
                    }

                    findViewById(R.id.lytCarLineaCajasUds).setVisibility(View.VISIBLE);
                    findViewById(R.id.lytCarLineaCantidad).setVisibility(View.GONE);

                } else {
                    // A new plain-quantity line never starts at zero: a quantity of 0 becomes 1 on
                    // first load.
                    if (firstLoad) {
                        if (action.equals("carga_nueva_linea")) {
                            if (line.getThirdTerm() == 0) {
                                line.setThirdTerm(1);
                            }
                        }
                    }
                }
            }

            // The lot section appears only for lines not yet passed whose article is selected for
            // the document's origin warehouse.
            repository.open();
            boolean documentoArticuloSeleccionado = repository.isSelected(article.getId(), document.getOrigin());
            repository.close();

            if (!line.isPassed() && documentoArticuloSeleccionado) {

                loadLotes();
                findViewById(R.id.lytCarLineaLotes).setVisibility(View.VISIBLE);

            } else {
                findViewById(R.id.lytCarLineaLotes).setVisibility(View.GONE);
            }

        }

        observationEdit.setText(line.getRemarks() != null ? line.getRemarks() : "");

        // Articles without sizes show the quantity label. It is looked up here when initViews did
        // not assign it, for example on a read-only line.
        if (!article.hasSizes()) {
            if (quantityText == null) {
                quantityText = findViewById(R.id.tvCarLineaCantidad);
            }
            quantityText.setText(NumberFormatter.formatFloatDecimal(line.getThirdTerm(), settings.getCompanyQuantityDecimals(), true));
        }

        // The total is shown from totalQuantity even when the third term was not updated, so the
        // footer reflects the size details or the units.
        showTotal(totalQuantity());

    }

    /**
     * Returns the 1-based grid positions of variants with stock above zero in the document's
     * origin warehouse, in list order. For stocks [0, 4, 0, 2] the result is [2, 4]. It relies on
     * findGroup returning a record for every variant.
     */
    private List<Integer> positionsWithStock(List<SizeVariant> arrSizes) {
        List<Integer> result = new ArrayList<>();

        int position = 1;
        repository.open();
        for (SizeVariant size : arrSizes) {
            StockInfo articleStock = repository.findGroup(size.getArticleId(), size.getColor(), size.getSize(), document.getOrigin());
            if (articleStock.getStock() > 0) {
                result.add(position);
            }
            position++;
        }
        repository.close();

        return result;
    }

    /**
     * With the "total" setting, stock is read for warehouse 0 and labelled as all warehouses;
     * otherwise it is read for the document's origin warehouse. Stock at or below zero is shown in
     * the alert color. If no record is found, the previous figures stay on screen.
     */
    private void loadStock(int catalogoArticulo, String color, int talla) {

        repository.open();
        String nombreAlmacen = "";
        int idAlmacen;
        if (settings.getDefaultStockValue().equals("total")) {
            idAlmacen = 0;
            nombreAlmacen = getString(R.string.value_existencias_almacen_todos);
        } else {
            idAlmacen = document.getOrigin();
            Warehouse warehouse = repository.getInfo(idAlmacen);
            if (warehouse != null) {
                nombreAlmacen = warehouse.getName();
            } else {
                nombreAlmacen = "";
            }
        }
        stockWarehouseText.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_existencias), nombreAlmacen)));

        StockInfo existencias = repository.findGroup(catalogoArticulo, color, talla, idAlmacen);
        repository.close();

        if (existencias != null) {
            // Verifica si las existencias son menores o iguales a 0 para establecer el color rojo como alerta
            if (existencias.getStock() <= 0) {
                stockLineText.setTextColor(ContextCompat.getColor(this, R.color.colorAlertText));
            } else {
                stockLineText.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            }
            stockLineText.setText(NumberFormatter.formatFloatDecimal(existencias.getStock(), settings.getCompanyQuantityDecimals(), true));
            reservedText.setText(NumberFormatter.formatFloatDecimal(existencias.getReserved(), settings.getCompanyQuantityDecimals(), true));
            pendingText.setText(NumberFormatter.formatFloatDecimal(existencias.getPending(), settings.getCompanyQuantityDecimals(), true));
        }
    }

    /**
     * Looks up the views and configures them from the article and the document: the notice,
     * editability, the stock filter, the header, the colors for the document's lane and the insert
     * buttons. It needs article, document and line to be loaded already.
     */
    private void initViews() {

        containerLayout = findViewById(R.id.lytCarLineaContainer);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        TextView nombreArticulo = findViewById(R.id.tvCarLineaArticuloNombre);
        TextView codigoArticulo = findViewById(R.id.tvCarLineaArticuloCodigo);
        TextView marcaFamilia = findViewById(R.id.tvCarLineaFamiliaMarca);
        articleImage = findViewById(R.id.imgCarLineaArticulo);

        colorSelectedText = findViewById(R.id.tvCarLineaColorSel);
        totalText = findViewById(R.id.tvCarLineaArticuloTotal);

        colorSelectedText.setText(Html.fromHtml(String.format(getString(R.string.format_color_seleccionado), settings.getCompanyColorDesc(), "", "")));

        TextView sizeSelectedText = findViewById(R.id.tvCarLineaTallaSel);
        sizeSelectedText.setText(settings.getCompanySizeDesc());
        boxesEdit = findViewById(R.id.etCarLineaCajas);
        unitsEdit = findViewById(R.id.etCarLineaUnidades);

        observationEdit = findViewById(R.id.etComunObservacion);
        EditText freeConcepto = findViewById(R.id.etCarLineaConceptoLibre);
        insertButton = findViewById(R.id.btnCarLineaInsertar);
        insertCombinationButton = findViewById(R.id.btnCarLineaInsertarComb);

        stockWarehouseText = findViewById(R.id.tvInfoStockAlmacen);
        stockLineText = findViewById(R.id.tvLineaStockArticulo);
        reservedText = findViewById(R.id.tvReservadoArticulo);
        pendingText = findViewById(R.id.tvPendienteArticulo);

        // The notice banner is shown only when the article has a non-empty notice.
        if (article.getNotice() != null && !article.getNotice().isEmpty()) {
            LinearLayout layoutAviso = findViewById(R.id.lytCarLineaAviso);
            TextView avisoArticulo = findViewById(R.id.tvCarLineaAviso);
            avisoArticulo.setText(article.getNotice());
            layoutAviso.setVisibility(View.VISIBLE);
        }

        View layoutStockTallas = findViewById(R.id.tblCarLineaStockInfo);

        // The image only becomes clickable while AppFlags.syncPending is false.
        if (!AppFlags.syncPending) {
            articleImage.setOnClickListener(this);
        }

        if (!editable) {
            observationEdit.setEnabled(false);
            observationEdit.setHint("");
            freeConcepto.setEnabled(false);
        }

        // An article with neither colors nor sizes shows its stock once, using color "   " and
        // size 0.
        if (!article.hasSizes() && !article.hasColors()) {
            loadStock(article.getId(), "   ", 0);
        } else {
            if (article.hasSizes()) {
                sizesGrid = findViewById(R.id.grdCarLineaTallas);
                surtidoView = findViewById(R.id.spnCarLineaSurtidos);
                surtidoBoxesEdit = findViewById(R.id.etCarLineaSurtidoCajas);

                if (editable) {
                    surtidoBoxesEdit.setOnClickListener(this);
                } else {
                    surtidoBoxesEdit.setEnabled(false);
                }

                // For sized articles the line-level stock table is hidden.
                layoutStockTallas.setVisibility(View.GONE);

            } else {
                quantityText = findViewById(R.id.tvCarLineaCantidad);
            }

            if (article.hasColors()) {
                colorsGrid = findViewById(R.id.grdCarLineaColores);
            }

            SwitchCompat swtStockFilter;
            View filterLayout = findViewById(R.id.lytCarLineaFiltroStock);
            if (editable) {
                swtStockFilter = findViewById(R.id.swtCarLineaFiltroStock);

                if (filterLayout != null && swtStockFilter != null) {
                    swtStockFilter.setChecked(onlyStock);
                    filterLayout.setVisibility(View.VISIBLE);

                    // Toggling the filter drops both adapters and the chosen color. reloadLines
                    // then rebuilds them from the filtered lists, and selectColor(0) applies the
                    // first remaining color, if any, with its photo and stock.
                    swtStockFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onlyStock = isChecked;
                            sizeAdapter = null;


                            if (article.hasColors()) {
                                colorAdapter = null;
                                line.setSectionCode(null);
                                colorsGrid.setAdapter(null);
                            }

                            reloadLines();

                            if (article.hasColors() && colorAdapter != null) {
                                selectColor(0);
                            }
                        }
                    });
                }
            } else {
                if (filterLayout != null) {
                    filterLayout.setVisibility(View.GONE);
                }
            }

        }

        // These stay null unless an editable article without sizes shows the quantity buttons; the
        // lane coloring below checks for null.
        ImageView lessQuantity = null, plusQuantity = null, changeSign = null;

        if (!article.hasSizes()) {

            lotesView = findViewById(R.id.spnCarLineaLotesNew);
            lotesInfo = findViewById(R.id.tvCarLineaLotesInfo);

            if (editable) {
                findViewById(R.id.lytCarLineaCantidad).setVisibility(View.VISIBLE);

                if (quantityText == null) {
                    quantityText = findViewById(R.id.tvCarLineaCantidad);
                }

                lessQuantity = findViewById(R.id.btnCarLineaCantidadMenos);
                plusQuantity = findViewById(R.id.btnCarLineaCantidadMas);
                changeSign = findViewById(R.id.btnCarLineaCantidadSigno);

                quantityText.setOnClickListener(this);
                lessQuantity.setOnClickListener(this);
                plusQuantity.setOnClickListener(this);
                changeSign.setOnClickListener(this);
            }
        }

        if (article.getName() != null && !article.getName().isEmpty()) {
            nombreArticulo.setText(article.getName());
        } else {
            nombreArticulo.setText(getString(R.string.info_sin_nombre));
        }

        // The repository stays open until the end of this method, covering the family, brand and
        // color lookups below.
        repository.open();
        // With family and brand both off, the article code takes their place and the separate code
        // field is hidden. Otherwise family and/or brand are joined with " - ", and a missing
        // record shows the uppercase "no family" or "no brand" text.
        if (!settings.isShowFamily() && !settings.isShowBrand()) {
            codigoArticulo.setVisibility(View.INVISIBLE);
            marcaFamilia.setText(article.getCode());
        } else {
            Family group = repository.getFamily(article.getFamily());
            Brand brand = repository.getBrand(article.getBrand());
            String stringGrupo = "";
            String stringMarca = "";
            if (group != null) {
                stringGrupo = group.getName();
            } else {
                stringGrupo = getString(R.string.info_sin_familia).toUpperCase();
            }
            if (brand != null) {
                stringMarca = brand.getName();
            } else {
                stringMarca = getString(R.string.info_sin_marca).toUpperCase();
            }

            String textoLinea = "";
            if (settings.isShowFamily() && settings.isShowBrand()) {
                textoLinea = stringGrupo + " - " + stringMarca;
            } else if (settings.isShowFamily()) {
                textoLinea = stringGrupo;
            } else if (settings.isShowBrand()) {
                textoLinea = stringMarca;
            }

            marcaFamilia.setText(textoLinea);
            codigoArticulo.setText(article.getCode());
        }

        String numDocumento = document.getCode();

        // Carga la imagen del artículo cuando la vista está a punto de dibujarse
        articleImage.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        articleImage.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Get the location of image
                        repository.open();
                        if (line.getSectionCode() != null) {
                            photoPath = line.loadArticleColor(repository).getPhotoPath();

                            String strColorCodigo = line.getSectionCode();
                            String strColorNombre = repository.findByKey2(line.getSectionCode()).getDescription();
                            colorSelectedText.setText(Html.fromHtml(String.format(getString(R.string.format_color_seleccionado),
                                    settings.getCompanyColorDesc(), strColorCodigo, strColorNombre == null || strColorNombre.isEmpty() ? "" : strColorNombre)));
                        } else {
                            photoPath = article.getPhotoPath(getApplicationContext());
                        }

                        // A color without its own photo falls back to the article photo.
                        if (photoPath == null) {
                            photoPath = article.getPhotoPath(getApplicationContext());
                        }

                        if (photoPath != null) {
                            // Only the file name of the stored path is used; the image is read
                            // from the local item pictures folder.
                            String path = FileTools.getItemsPicturesDir(getApplicationContext()) + new File(photoPath).getName();
                            Picasso.get().load(new File(path)).into(articleImage);
                        }
                        repository.close();

                        firstLoad = false;

                        return true;
                    }
                });

        LinearLayout lytCartCabecera = findViewById(R.id.lytCarLineaCabecera);
        RelativeLayout lytBarraSuperior = findViewById(R.id.lytBarraSuperior);

        if (lytBarraSuperior != null) {
            TextView textBarraIzquierda = lytBarraSuperior.findViewById(R.id.tvBarraTextoIzquierda);
            TextView textBarraDerecha = lytBarraSuperior.findViewById(R.id.tvBarraTextoDerecha);

            if (textBarraIzquierda != null) {
                textBarraIzquierda.setText(getString(R.string.subtitle_activity_act_documento_articulo_configurar));
            }

            // The right-hand bar text is dereferenced without the null check used for the
            // left-hand one.
            textBarraDerecha.setText(numDocumento);
            lytBarraSuperior.setVisibility(View.VISIBLE);
        }

        /*Toolbar estándar*/

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.title_activity_act_documento_articulo_configurar) + article.getName());

            // Colores según el estado del documento
            switch (document.getLane()) {
                case 0:
                    lytCartCabecera.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));

                    insertCombinationButton.setBackgroundResource(R.drawable.selector_button_action);
                    insertButton.setBackgroundResource(R.drawable.selector_button_action);

                    findViewById(R.id.lytCarLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundContainer));
                    findViewById(R.id.lytCarLineaConceptoLibre).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_background_light));
                    findViewById(R.id.tblCarLineaStockInfo).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_background_light));
                    findViewById(R.id.lytCarLineaObservacion).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_background_light));

                    if (lessQuantity != null) {
                        lessQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                    }

                    if (plusQuantity != null) {
                        plusQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                    }

                    if (changeSign != null) {
                        changeSign.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                    }

                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                    break;
                case 1:
                    lytCartCabecera.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));

                    insertCombinationButton.setBackgroundResource(R.drawable.selector_button_action_finalizado);
                    insertButton.setBackgroundResource(R.drawable.selector_button_action_finalizado);

                    findViewById(R.id.lytCarLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background));
                    findViewById(R.id.lytCarLineaConceptoLibre).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background_light));
                    findViewById(R.id.tblCarLineaStockInfo).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background_light));
                    findViewById(R.id.lytCarLineaObservacion).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background_light));

                    if (lessQuantity != null) {
                        lessQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                    }

                    if (plusQuantity != null) {
                        plusQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                    }

                    if (changeSign != null) {
                        changeSign.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                    }

                    Window windowFinalizado = getWindow();
                    windowFinalizado.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    windowFinalizado.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    windowFinalizado.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    break;
                case 3:
                    lytCartCabecera.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));

                    insertCombinationButton.setBackgroundResource(R.drawable.selector_button_action_modificado);
                    insertButton.setBackgroundResource(R.drawable.selector_button_action_modificado);

                    findViewById(R.id.lytCarLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background));
                    findViewById(R.id.lytCarLineaConceptoLibre).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background_light));
                    findViewById(R.id.tblCarLineaStockInfo).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background_light));
                    findViewById(R.id.lytCarLineaObservacion).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background_light));

                    if (lessQuantity != null) {
                        lessQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                    }

                    if (plusQuantity != null) {
                        plusQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                    }

                    if (changeSign != null) {
                        changeSign.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                    }

                    Window windowModificado = getWindow();
                    windowModificado.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    windowModificado.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                    windowModificado.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                    break;
                case 2:
                    lytCartCabecera.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    findViewById(R.id.lytCarLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background));
                    findViewById(R.id.lytCarLineaConceptoLibre).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background_light));
                    findViewById(R.id.tblCarLineaStockInfo).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background_light));
                    findViewById(R.id.lytCarLineaObservacion).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background_light));

                    if (lessQuantity != null) {
                        lessQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    }

                    if (plusQuantity != null) {
                        plusQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    }

                    if (changeSign != null) {
                        changeSign.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    }

                    Window windowEnviado = getWindow();
                    windowEnviado.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    windowEnviado.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    windowEnviado.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    break;
                case 4:
                    lytCartCabecera.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                    findViewById(R.id.lytCarLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background));
                    findViewById(R.id.lytCarLineaConceptoLibre).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background_light));
                    findViewById(R.id.tblCarLineaStockInfo).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background_light));
                    findViewById(R.id.lytCarLineaObservacion).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background_light));

                    if (lessQuantity != null) {
                        lessQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                    }

                    if (plusQuantity != null) {
                        plusQuantity.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                    }

                    if (changeSign != null) {
                        changeSign.setColorFilter(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                    }

                    Window windowEnviadoFinalizado = getWindow();
                    windowEnviadoFinalizado.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    windowEnviadoFinalizado.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                    windowEnviadoFinalizado.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                    break;
            }

            setSupportActionBar(toolbar);
        }

        // A new line gets "add", plus the combination button only when more than one color matches
        // the current filter. A discontinued article cannot be added. An existing line only gets
        // "save".
        if (editable) {
            if (action.equals("carga_nueva_linea")) {
                if (!article.isDiscontinued()) {
                    insertButton.setText(getString(R.string.boton_anyadir));

                    if (article.hasColors()) {
                        // This uses the same filters as loadColors, so the button reflects the
                        // colors the grid shows.
                        List<ArticleColor> colors = repository.listMatches(article.getId(), onlyStock, document.getOrigin(), (document.getLane() == 2));
                        if (colors.size() > 1) {
                            insertCombinationButton.setVisibility(View.VISIBLE);
                        } else {
                            insertCombinationButton.setVisibility(View.GONE);
                        }
                    } else {
                        insertCombinationButton.setVisibility(View.GONE);
                    }

                } else {
                    insertButton.setEnabled(false);
                    insertButton.setText(getString(R.string.info_articulo_desfasado));
                    insertCombinationButton.setVisibility(View.GONE);
                }

            } else {
                insertButton.setText(getString(R.string.boton_guardar));
                insertCombinationButton.setVisibility(View.GONE);
            }
            insertButton.setOnClickListener(this);
            insertCombinationButton.setOnClickListener(this);
        } else {
            // Read-only lines lose the whole button bar, so nothing on this screen can write the
            // line.
            findViewById(R.id.lytCarLineaPieBotonera).setVisibility(View.GONE);
            insertButton.setVisibility(View.GONE);
            insertCombinationButton.setVisibility(View.GONE);
        }

        repository.close();
    }

    /**
     * Shows the line's current lot with its expiry and the stock weight in the document's origin
     * warehouse; a lot code no longer found shows nothing. The lot picker only opens when
     * editable. lotesView is assigned only for articles without sizes, which is the only branch
     * that calls this method.
     */
    private void loadLotes() {

        if (line.getCourseName() != null) {
            repository.open();

            Lot lote = line.loadLot(repository);

            if (lote != null) {
                int almacen = document.getOrigin();

                StockLot entrada = lote.loadStock(repository, almacen);

                float cantidadLote = 0;
                if (entrada != null) {
                    cantidadLote = entrada.getWeight();
                }

                String stringLoteInfo = getString(R.string.format_articulo_lotes_info);
                if (containerLayout.getTag().equals(getString(R.string.TAG_PANTALLA_GRA))) {
                    stringLoteInfo = getString(R.string.format_articulo_lotes_info_largescreen);
                }

                TextView textViewSpinnerText = findViewById(R.id.tvSpinnerText);
                textViewSpinnerText.setText(lote.getCode());
                lotesInfo.setText(String.format(stringLoteInfo,
                        (lote.getExpiryDate() != null ? DateUtils.formatNumericDate(lote.getExpiryDate(), false, true, true) : getString(R.string.info_no_valor)),
                        NumberFormatter.formatFloatDecimal(cantidadLote, settings.getCompanyQuantityDecimals(), true)));
                lotesInfo.setVisibility(View.VISIBLE);
            }

            repository.close();
        }

        if (editable) {
            lotesView.setOnClickListener(this);
        }

    }

    /**
     * Lists the article's colors under the stock filter and the lane-2 flag. The line's color is
     * selected if present (the last match wins, and 0 stays when it is absent); a line without a
     * color takes the first one.
     */
    private void loadColors() {
        int idColor = 0;

        repository.open();
        List<ArticleColor> arrColores = repository.listMatches(article.getId(), onlyStock, document.getOrigin(), (document.getLane() == 2));
        repository.close();


        if (arrColores.size() > 0) {

            if (line.getSectionCode() != null) {
                for (int i = 0; i < arrColores.size(); i++) {
                    if (line.getSectionCode().equals(arrColores.get(i).getCode())) {
                        idColor = i;
                    }
                }
            } else {
                line.setSectionCode(arrColores.get(0).getCode());
                idColor = 0;
            }

            colorAdapter = new ColorAdapter(this, arrColores, idColor, editable);

            colorsGrid.setAdapter(colorAdapter);
            colorsGrid.setExpanded(true);
            if (editable) {
                colorsGrid.setOnItemClickListener(this);
            }

            findViewById(R.id.lytCarLineaColores).setVisibility(View.VISIBLE);

            // An editable article with colors but no sizes also shows the quantity panel and the
            // stock of the selected color.
            if (!article.hasSizes() && editable) {
                findViewById(R.id.lytCarLineaCantidad).setVisibility(View.VISIBLE);
                loadStock(article.getId(), line.getSectionCode(), 0);
            }
            // Discontinued articles keep the buttons as initViews set them.
            if (!article.isDiscontinued()) {
                findViewById(R.id.btnCarLineaInsertarComb).setEnabled(true);
                findViewById(R.id.btnCarLineaInsertar).setEnabled(true);
            }

            // An optional intent color preselects that color, compared case-insensitively, when it
            // is not already the first one.
            String intentColor = getIntent().getStringExtra("articulotopventas_color");

            if (intentColor != null) {
                if (colorAdapter != null) {
                    ArticleColor primerColor = colorAdapter.getItem(0);
                    if (primerColor != null && !primerColor.getCode().equalsIgnoreCase(intentColor)) {
                        for (int i = 0; i < colorAdapter.getCount(); i++) {
                            ArticleColor articuloColor = colorAdapter.getItem(i);
                            if (articuloColor != null && articuloColor.getCode().equalsIgnoreCase(intentColor)) {
                                colorAdapter.setSelected(i);
                                selectColor(i);
                                break;
                            }
                        }
                        colorAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            // When no color matches, for instance with the stock filter on, the color and quantity
            // panels are hidden and inserting is disabled.
            findViewById(R.id.lytCarLineaColores).setVisibility(View.GONE);
            findViewById(R.id.lytCarLineaCantidad).setVisibility(View.GONE);
            if (!article.isDiscontinued()) {
                findViewById(R.id.btnCarLineaInsertarComb).setEnabled(false);
                findViewById(R.id.btnCarLineaInsertar).setEnabled(false);
            }
        }
    }

    /**
     * Single-quantity path: the amount is stored on the detail through setMinValue, the line total
     * is recomputed and the grid cell is updated.
     */
    private void updateSizeQuantity(BigDecimal cantidadCajas, int posicion) {

        lineDetails.get(posicion - 1).setMinValue(cantidadCajas.floatValue());
        line.setThirdTerm(totalQuantity());
        sizeAdapter.setUnits(posicion, cantidadCajas.floatValue());
        sizeAdapter.notifyDataSetChanged();
        showTotal(line.getThirdTerm());

    }

    /**
     * Builds lineDetails for the current color's size variants. It uses the restored parcel, zero
     * rows for a new line (except the size matched by barcode), or the stored rows for an existing
     * line, with zero rows as the fallback. It then creates the grid adapter and sets up the stock
     * label and the assortments.
     */
    private void loadSizes() {

        int idTalla;

        repository.open();
        List<SizeVariant> arrSizes = repository.listByKeyAndName(article.getId(), line.getSectionCode() != null ? line.getSectionCode() : "   ");
        repository.close();

        if (arrSizes.size() > 0) {

            // The filtered positions must exist before the adapter and the navigation callbacks
            // use them.
            if (onlyStock) {
                filteredPositions = positionsWithStock(arrSizes);
            }

            if (action.equals("carga_nueva_linea")) {

                // Buscamos la última línea anterior con tallas para poder copiar su tallaje
                repository.open();
                for (int i = line.getResult() - 1; i > 0; i--) {

                    previousLine = document.findRecord(repository, i);

                    if (previousLine == null) {
                        continue;
                    }

                    Article articuloAnterior = previousLine.loadArticle(repository);

                    if (articuloAnterior != null && articuloAnterior.hasSizes()
                            && repository.listByKeyAndName(articuloAnterior.getId(), previousLine.getSectionCode() != null ? previousLine.getSectionCode() : "   ").size() > 0) {
                        hasPreviousSize = true;
                        break;
                    }

                }

                repository.close();

                if (restoring) {
                    lineDetails = line.getItems();
                } else {
                    lineDetails = new ArrayList<>();

                    for (int i = 0; i < arrSizes.size(); i++) {

                        String nombreTalla = (arrSizes.get(i).getName() != null && !arrSizes.get(i).getName().isEmpty() ? arrSizes.get(i).getName() : Integer.toString(arrSizes.get(i).getSize()));
                        String codigoBarras = line.getNotes2();
                        float cantidadLinea = 0;
                        float cajasLinea = 0;


                        // Only the size that the barcode record names gets quantities. Units
                        // default to boxes times units per box when the record has none: 3 boxes
                        // at 6 per box give 18.
                        if (codigoBarras != null) {
                            ArticleBarcodeRecord articuloBarcode = repository.findByKey(line.getNotes2());
                            if (articuloBarcode != null) {
                                if (articuloBarcode.getSize() == arrSizes.get(i).getSize()) {
                                    cajasLinea = articuloBarcode.getBoxes();
                                    if (articuloBarcode.getUnits() > 0) {
                                        cantidadLinea = articuloBarcode.getUnits();
                                    } else {
                                        cantidadLinea = arrSizes.get(i).getUnitsPerBox() * cajasLinea;
                                    }
                                }
                            }
                        }


                        lineDetails.add(new CargoLineSize(line.getNumber(), line.getChannel(), line.getType(), line.getOrigin(), line.getResult(),
                                arrSizes.get(i).getSize(), nombreTalla, cantidadLinea, 0, 0, cajasLinea, arrSizes.get(i).getUnitsPerBox()));
                    }

                }

            } else {
                if (restoring) {
                    lineDetails = line.getItems();
                } else {


                    repository.open();
                    lineDetails = line.findItems(repository);
                    repository.close();
                }

                // An existing line with no stored details, or an empty restored list, gets one
                // zero row per variant, so the grid always has a row per size.
                if (lineDetails == null || lineDetails.size() == 0) {
                    lineDetails = new ArrayList<>();

                    for (int i = 0; i < arrSizes.size(); i++) {

                        String nombreTalla = arrSizes.get(i).getName() != null && !arrSizes.get(i).getName().isEmpty() ? arrSizes.get(i).getName() : Integer.toString(arrSizes.get(i).getSize());

                        lineDetails.add(new CargoLineSize(line.getNumber(), line.getChannel(), line.getType(), line.getOrigin(), line.getResult(),
                                arrSizes.get(i).getSize(), nombreTalla, 0, 0, 0, 0, arrSizes.get(i).getUnitsPerBox()));
                    }
                }
            }

            // This is computed after the details are built and overrides any restored value.
            this.boxMode = CargoLine.hasPositiveValue(arrSizes);

            idTalla = -1;

            // The size whose barcode equals the line's barcode is preselected in the grid as
            // position index + 1, for example list index 2 becomes position 3. If several match,
            // the last one wins, and -1 means none.
            String codigoBarras = line.getNotes2();
            if (codigoBarras != null) {
                for (SizeVariant size : arrSizes) {
                    if (line.getNotes2().equals(size.getBarcode())) {
                        idTalla = arrSizes.indexOf(size) + 1;
                        hasSelectedColor = true;
                    }
                }
            }

            sizeAdapter = new SizeAdapter(this, lineDetails, article.getId(),
                    line.getSectionCode() != null ? line.getSectionCode() : "   ",
                    idTalla, boxMode, article.hasSizePrices(), onlyStock);

            sizesGrid.setAdapter(sizeAdapter);
            sizesGrid.setExpanded(true);
            if (editable) {
                sizesGrid.setOnItemClickListener(this);
            }

            // Unlike loadStock, a missing warehouse shows "???" instead of an empty name.
            String nombreAlmacen;
            if (settings.getDefaultStockValue().equals("total")) {
                nombreAlmacen = getString(R.string.value_existencias_almacen_todos);
            } else {
                int almacenFiltrado = document.getOrigin();
                Warehouse warehouse = repository.getInfo(almacenFiltrado);
                if (warehouse != null) {
                    nombreAlmacen = warehouse.getName();
                } else {
                    nombreAlmacen = "???";
                }
            }
            TextView stockInfo = findViewById(R.id.tvCarLineaStockInfo);
            stockInfo.setText(Html.fromHtml(String.format(getString(R.string.format_documento_articulo_detalles_existencias), nombreAlmacen)));

            findViewById(R.id.lytCarLineaTallas).setVisibility(View.VISIBLE);

            // Assortments are offered only outside box mode.
            if (!boxMode) {

                List<Assortment> arrAssortments = repository.listDevices(article.getAssortmentKey());

                if (arrAssortments.size() > 0) {

                    hasSurtidos = true;

                    findViewById(R.id.lytCarLineaSurtidos).setVisibility(View.VISIBLE);

                    // When editing, the saved assortment's name and box count are shown. A line
                    // without an assortment, or a new line, shows 0 boxes.
                    if (action.equals("carga_modificar_linea")) {
                        String linea = line.getTypeKey();

                        if (linea != null) {
                            for (int i = 0; i < arrAssortments.size(); i++) {
                                if (linea.equals(arrAssortments.get(i).getId())) {
                                    TextView textViewSpinnerText = findViewById(R.id.tvspnCarLineaText);
                                    textViewSpinnerText.setText(arrAssortments.get(i).getName());
                                    surtidoBoxesEdit.setText(String.format(LocaleUtils.getLocale(), "%1d", line.getGroupIndex()));
                                    break;
                                }
                            }
                        } else {
                            surtidoBoxesEdit.setText("0");
                        }
                    } else {
                        surtidoBoxesEdit.setText("0");
                    }

                    if (editable) {

                        List<String> listaNombres;
                        List<String> listaIds;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            listaNombres = arrAssortments.stream().map(Assortment::getName).collect(Collectors.toList());
                            listaIds = arrAssortments.stream().map(Assortment::getId).collect(Collectors.toList());
                        } else {
                            listaNombres = new ArrayList<>();
                            listaIds = new ArrayList<>();

                            for (Assortment assortment : arrAssortments) {
                                listaNombres.add(assortment.getName());
                                listaIds.add(assortment.getId());
                            }
                        }

                        // A "none" entry with the id string "null" is put first; onSelected checks
                        // for that string to clear the assortment.
                        listaNombres.add(0, getString(R.string.valor_ninguno));
                        listaIds.add(0, "null");

                        // The dialog preselects the line's current assortment key, and its choice
                        // comes back through onSelected under "dialog_surtido_carga".
                        surtidoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String posicionSelected = line.getTypeKey();

                                RadioSelectionDialog dlgSeleccionEntidad = RadioSelectionDialog
                                        .newInstance(getString(R.string.label_orden_elementos),
                                                null, null, "dialog_surtido_carga",
                                                (ArrayList<String>) listaNombres,
                                                (ArrayList<String>) listaIds,
                                                posicionSelected,
                                                null);
                                dlgSeleccionEntidad.show(getSupportFragmentManager(), "dialog_surtido_carga");
                            }
                        });
                    } else {
                        surtidoView.setEnabled(false);
                    }
                } else {
                    findViewById(R.id.lytCarLineaSurtidos).setVisibility(View.GONE);
                }
            }

            // Having at least one size variant is what enables inserting for sized articles;
            // without variants the size and assortment panels are hidden and inserting is
            // disabled.
            findViewById(R.id.btnCarLineaInsertar).setEnabled(true);
            findViewById(R.id.btnCarLineaInsertarComb).setEnabled(true);

        } else {
            findViewById(R.id.lytCarLineaTallas).setVisibility(View.GONE);
            findViewById(R.id.lytCarLineaSurtidos).setVisibility(View.GONE);
            findViewById(R.id.btnCarLineaInsertar).setEnabled(false);
            findViewById(R.id.btnCarLineaInsertarComb).setEnabled(false);
        }

    }

    /**
     * Runs only for the delete confirmation and removes the line for good (last argument false).
     * Lines with status 'C' and a non-empty summary also delete the related lines returned by
     * findLoads, skipping the one with this line's number. The screen then closes with RESULT_OK.
     */
    @Override
    public void onPositive(String dialogTag, Bundle arguments) {

        if (dialogTag.equals("dialog_carga_linea_eliminar")) {

            repository.open();
            repository.deleteLine(line.getNumber(), line.getChannel(), line.getType(), line.getOrigin(), line.getResult(), false);

            // En líneas de origen 'C' se eliminan también las líneas relacionadas
            if (line.getStatus() == 'C' && (line.getSummary() != null && !line.getSummary().isEmpty())) {
                List<CargoLine> lineasVenta = line.findLoads(repository, false);
                for (int i = 0; i < lineasVenta.size(); i++) {
                    CargoLine lineaVenta = lineasVenta.get(i);
                    if (lineaVenta.getResult() != line.getResult()) {
                        repository.deleteLine(lineaVenta.getNumber(), lineaVenta.getChannel(), lineaVenta.getType(), lineaVenta.getOrigin(),
                                lineaVenta.getResult(), false);
                    }
                }
            }
            repository.close();

            Toast.makeText(getApplicationContext(),
                    getString(R.string.info_documento_articulo_eliminado) + article.getName(), Toast.LENGTH_SHORT).show();

            finishWithResult(RESULT_OK);
        }
    }

    // Realiza las acciones necesarias para preparar la vuelta a la activity que ha llamado
    private void finishWithResult(int result) {

        LocaleUtils.hideKeyboard(this);

        // The launching intent is handed back as result data, so the caller receives its own
        // extras again.
        setResult(result, getIntent());
        finish();

        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

    }

    @Override
    public void onNextConfirmed(double cantidadCajas, float cantidadUds, int posicion) {

        updateLineValues(cantidadCajas, cantidadUds, posicion);

        int posTalla = posicion + 1;

        if (onlyStock) {
            posTalla = filteredPositions.get(filteredPositions.indexOf(posicion) + 1);
        }

        sizesGrid.performItemClick(
                sizesGrid.getChildAt(posTalla),
                posTalla,
                sizesGrid.getAdapter().getItemId(posTalla));

    }

    /**
     * Position -10 writes boxes and units into the line's own fields and edit texts. Any other
     * position writes them into that size's detail and grid cell. Either way the third term is
     * then recomputed, which for an article without sizes in box mode equals the units just
     * entered.
     */
    private void updateLineValues(double cantidadCajas, float cantidadUds, int posicion) {

        BigDecimal cantidadBox = NumberFormatter.doubleToBigDecimal(cantidadCajas);

        // -10 indica la cantidad total de la línea, no la de una talla
        if (posicion == -10) {

            line.setFirstTerm(cantidadBox.floatValue());
            line.setSecondTerm(cantidadUds);

            boxesEdit.setText(NumberFormatter.formatDouble(cantidadBox.doubleValue(), settings.getCompanyQuantityDecimals(), true));
            unitsEdit.setText(NumberFormatter.formatFloatDecimal(cantidadUds, settings.getCompanyQuantityDecimals(), true));

        } else {
            lineDetails.get(posicion - 1).setBoxes(cantidadBox.doubleValue());
            lineDetails.get(posicion - 1).setMinValue(cantidadUds);
            sizeAdapter.setBoxesAndUnits(posicion, cantidadBox.doubleValue(), cantidadUds);
            sizeAdapter.notifyDataSetChanged();
        }

        line.setThirdTerm(totalQuantity());

        showTotal(line.getThirdTerm());

    }

    /**
     * Same as updateLineValues, but it also stores the price on the size detail. The price is
     * dropped in the -10 whole-line case.
     */
    private void updateLineValuesWithPercent(double cantidadCajas, float cantidadUds, float precio, int posicion) {

        BigDecimal cantidadBox = NumberFormatter.doubleToBigDecimal(cantidadCajas);

        if (posicion == -10) {

            line.setFirstTerm(cantidadBox.floatValue());
            line.setSecondTerm(cantidadUds);

            boxesEdit.setText(NumberFormatter.formatDouble(cantidadBox.doubleValue(), settings.getCompanyQuantityDecimals(), true));
            unitsEdit.setText(NumberFormatter.formatFloatDecimal(cantidadUds, settings.getCompanyQuantityDecimals(), true));

        } else {
            lineDetails.get(posicion - 1).setBoxes(cantidadBox.doubleValue());
            lineDetails.get(posicion - 1).setMinValue(cantidadUds);
            lineDetails.get(posicion - 1).setPrice(precio);

            sizeAdapter.setBoxesAndUnits(posicion, cantidadBox.doubleValue(), cantidadUds);
            sizeAdapter.notifyDataSetChanged();
        }

        line.setThirdTerm(totalQuantity());

        showTotal(line.getThirdTerm());

    }

    /**
     * Units-and-price path for sized articles outside box mode: the detail and the adapter both
     * get units and price before the total is recomputed.
     */
    private void updateSizeValues(float cantidadUnidades, float precio, int posicion) {

        lineDetails.get(posicion - 1).setMinValue(cantidadUnidades);
        lineDetails.get(posicion - 1).setPrice(precio);
        sizeAdapter.setUnits(posicion, cantidadUnidades);
        sizeAdapter.setPrice(posicion, precio);
        sizeAdapter.notifyDataSetChanged();
        line.setThirdTerm(totalQuantity());
        showTotal(line.getThirdTerm());

    }

    /**
     * Makes the color at this grid position the line's color and refreshes its photo, its label
     * and the grid selection. For sized articles the size details are kept, so entered quantities
     * carry over to the new color. For articles without sizes, the stock and box fields are
     * refreshed.
     */
    private void selectColor(int position) {

        repository.open();

        ArticleColor color = colorAdapter.getItem(position);

        line.setSectionCode(color != null ? color.getCode() : null);

        photoPath = color != null ? color.getPhotoPath() : null;

        if (photoPath != null) {
            String path = FileTools.getItemsPicturesDir(getApplicationContext()) + new File(photoPath).getName();
            Picasso.get().load(new File(path)).into(articleImage);
        }

        if (color != null) {

            String strColorCodigo = color.getCode();
            // The color description lookup is dereferenced directly, so a color without a record
            // would fail here.
            String strColorNombre = repository.findByKey2(color.getCode()).getDescription();

            colorSelectedText.setText(Html.fromHtml(String.format(getString(R.string.format_color_seleccionado),
                    settings.getCompanyColorDesc(), strColorCodigo, strColorNombre == null || strColorNombre.isEmpty() ? "" : strColorNombre)));

            colorAdapter.setSelected(position);
            colorAdapter.notifyDataSetChanged();

            if (article.hasSizes()) {
                //Tallaje (Tenemos varias familias de color/talla)
                if (onlyStock) {
                    List<SizeVariant> arrSizes = repository.listByKeyAndName(article.getId(),
                            line.getSectionCode() != null ? line.getSectionCode() : "   ");
                    if (arrSizes.size() > 0) {
                        filteredPositions = positionsWithStock(arrSizes);
                    }
                }

                // After insertCombination the line has a new result number, so every detail is
                // repointed to it before the next save inserts them.
                for (int i = 0; i < lineDetails.size(); i++) {
                    lineDetails.get(i).setLine(line.getResult());
                }

                // Changing color resets only the assortment label; the type key and the size units
                // stay as they were.
                if (hasSurtidos) {
                    TextView textViewSpinnerText = findViewById(R.id.tvspnCarLineaText);
                    textViewSpinnerText.setText(getString(R.string.valor_ninguno));
                }

                if (sizeAdapter != null) {
                    sizeAdapter.setColor(color.getCode());
                    sizeAdapter.notifyDataSetChanged();
                }

            } else {
                loadStock(article.getId(), color.getCode(), 0);

                if (boxMode) {
                    boxesEdit.setText(NumberFormatter.formatFloatDecimal(line.getFirstTerm(), settings.getCompanyQuantityDecimals(), true));
                    unitsEdit.setText(NumberFormatter.formatFloatDecimal(line.getSecondTerm(), settings.getCompanyQuantityDecimals(), true));
                }
            }

            showTotal(totalQuantity());
        }
        repository.close();

        // A size preselected from a barcode applies only to the original color, so its highlight
        // is removed.
        if (hasSelectedColor) {
            clearSizeSelection();
        }
    }

    /**
     * Runs on the worker thread. It saves the current line, keeps it as previousLine, and creates
     * a fresh provisional line that copies the article id, grade letter and code but not the
     * color. The UI callback assigns the color through selectColor(0). It returns false if either
     * the save or the creation fails.
     */
    private boolean insertCombination() {

        boolean resultado = true;

        repository.open();

        // The description of the color being saved is read before line is replaced, for the
        // confirmation message.
        String descColor = repository.findByKey2(line.getSectionCode()).getDescription();

        LocaleUtils.hideKeyboard(this);

        resultado = saveLine();

        if (resultado) {

            previousLine = line;
            combinationLoaded = true;
            CargoLine nuevaLinea = document.saveToDatabase(this, true);

            if (nuevaLinea != null) {
                int catalogo = line.getSubjectId();
                char tipoLinea = line.getGradeLetter();
                String codigoArticulo = line.getComment();
                String color = line.getSectionCode();

                line = nuevaLinea;
                line.setSubjectId(catalogo);
                line.setGradeLetter(tipoLinea);
                line.setComment(codigoArticulo);

                // A fresh line of an article without sizes starts at 1. In box mode it starts at 1
                // box of the saved color's units per box, for example 1 box at 12 per box gives 12
                // units. If the lookup throws, the units are set to 0.
                if (!article.hasSizes()) {
                    line.setThirdTerm(1);
                }

                if (!article.hasSizes() && boxMode) {

                    line.setFirstTerm(1);

                    try {
                        List<SizeVariant> arrSizes = repository.listByKeyAndName(article.getId(),
                                color == null ? "   " : color);
                        if (arrSizes != null) {
                            if (arrSizes.size() > 0) {
                                line.setSecondTerm(arrSizes.get(0).getUnitsPerBox());
                                line.setThirdTerm(arrSizes.get(0).getUnitsPerBox());
                            }
                        }
                    } catch (Exception ex) {
                        line.setSecondTerm(0);
                    }
                }

                String infoCombinacion = String.format(getResources().getString(R.string.toast_info_combinacion_insertada), descColor == null ? "" : descColor);

                Snackbar snackbar = Snackbar.make(coordinatorLayout, infoCombinacion, Snackbar.LENGTH_SHORT);
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                snackbar.show();

                // The details are zeroed in place so the next color starts from empty quantities
                // while keeping the same size rows.
                if (lineDetails != null) {
                    if (lineDetails.size() > 0) {
                        for (int i = 0; i < lineDetails.size(); i++) {
                            lineDetails.get(i).setMinValue(0);
                            lineDetails.get(i).setBoxes(0);
                        }

                    }
                }

                combinationInserted = true;

            } else {
                // Here the previous line is already saved, but without a fresh line the call
                // reports failure and the UI shows the generic error.
                resultado = false;
            }

        }

        repository.close();

        return resultado;

    }

    /**
     * Everything is written in one transaction. An edited line first loses its stored details,
     * then every current detail row is inserted, zero quantities included. Any exception ends the
     * transaction without marking it successful, so nothing is committed and false is returned.
     */
    private boolean saveLine() {

        boolean resultado;

        repository.open();

        try {
            repository.beginTransaction();


            if (action.equals("carga_modificar_linea")) {
                repository.deleteLineDetails(line.getNumber(), line.getChannel(), line.getType(), line.getOrigin(), line.getResult());
            }

            if (article.hasSizes()) {

                for (int  i = 0; i < lineDetails.size(); i++) {

                    CargoLineSize item = lineDetails.get(i);

                    // An edited line's details were removed above, so they are written anew too.
                    repository.insertLineDetail(item);

                }
            }

            // The article name is stored as the grade code, and the remarks are taken from the
            // observation field at save time.
            line.setGradeCode(article.getName());
            line.setRemarks(observationEdit.getText().toString());

            // Asignamos las fechas si está activado el setting
            if (settings.isLineDatesEnabled() && line.getDeliveryDate() == null) {
                // The start date is cloned because Calendar.add changes the object in place, and
                // the document's own date must stay unchanged. With a start on the 10th and an
                // offset of 3, the delivery date is the 13th. The dates are set only when the
                // setting is on and no delivery date exists yet.
                Calendar fecha = (Calendar) document.getStartDate().clone();
                fecha.add(Calendar.DATE, settings.getDeliveryDaysOffset());
                String fechaEntregaStr = DateUtils.formatDateCode(fecha);
                line.setDeliveryDate(fechaEntregaStr);

                fecha = (Calendar) document.getStartDate().clone();
                fecha.add(Calendar.DATE, settings.getServiceDaysOffset());
                line.setServiceDate(fecha);
            }

            // The insert-or-update choice comes from the action. Only new lines also get their
            // status updated inside the same transaction.
            boolean isNewLine = action.equals("carga_nueva_linea");
            repository.saveCargoLine(line, isNewLine);

            if (isNewLine) {
                repository.updateLineStatus(line.getNumber(), line.getChannel(), line.getType(), line.getOrigin(), line.getResult(), false);
            }

            repository.setTransactionSuccessful();
            resultado = true;
        } catch (Exception e) {
            resultado = false;
            e.printStackTrace();
        } finally {
            repository.endTransaction();
        }

        repository.close();

        return resultado;
    }

    @Override
    public void onCancel(String dialogTag, String result) {

    }

    /**
     * Picking an assortment fills each enabled size cell with that assortment's quantity for the
     * size and sets the box count to 1. Choosing "none" only clears the key and the label; the
     * size units keep their values. In both cases the total is recomputed.
     */
    @Override
    public void onSelected(String tag, String result, String posicion) {

        switch (tag) {

            case "dialog_surtido_carga":

                if (!result.equals("null")) {

                    repository.open();
                    Assortment assortment = repository.getAssortment(result);
                    line.setTypeKey(result);
                    List<AssortmentLine> assortmentLines = repository.getAssortmentLines(assortment.getId());
                    repository.close();

                    for (int i = 0; i < assortmentLines.size(); i++) {
                        AssortmentLine assortmentLine = assortmentLines.get(i);

                        for (int j = 0; j < lineDetails.size(); j++) {
                            if (assortmentLine.getLine() == lineDetails.get(j).getSize()) {

                                // Cells the adapter reports as disabled keep their current units.
                                if (sizeAdapter.isEnabled(j+1)) {
                                    sizeAdapter.setUnits(j + 1, assortmentLine.getQuantity());
                                }
                            }
                        }

                    }

                    TextView textViewSpinnerText = findViewById(R.id.tvspnCarLineaText);
                    textViewSpinnerText.setText(assortment.getName());
                    surtidoBoxesEdit.setText("1");

                    line.setGroupIndex(1);

                } else {
                    line.setTypeKey(null);
                    TextView textViewSpinnerText = findViewById(R.id.tvspnCarLineaText);
                    textViewSpinnerText.setText(getString(R.string.valor_ninguno));
                }

                line.setThirdTerm(totalQuantity());
                showTotal(line.getThirdTerm());
                sizeAdapter.notifyDataSetChanged();
        }

    }

    /**
     * -1 tells the adapter that no size is highlighted.
     */
    private void clearSizeSelection() {

        // Quitamos la talla seleccionada en el adaptador
        sizeAdapter.setSelected(-1);
        sizeAdapter.notifyDataSetChanged();

    }

    /**
     * Color cells switch the color. Size cells open an entry dialog chosen by box mode and by
     * whether the article has size prices. The first and last flags follow filteredPositions when
     * the stock filter is on, and otherwise position 1 and the grid's last child. Position 0 is
     * not a size and is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        int idAdapter = adapterView.getId();

        if (idAdapter == R.id.grdCarLineaColores) {

            selectColor(position);

        } else if (idAdapter == R.id.grdCarLineaTallas) {

            if (position == 0) {
                return;
            }

            CargoLineSize element = sizeAdapter.getItem(position);

            if (element != null) {

                if (boxMode) {

                    if (article.hasSizePrices()) {

                        boolean isLast;
                        boolean isFirst;

                        // An index of 0 marks the first entry. Any index at or past the end of
                        // filteredPositions, including -1 for a cell not in the list, is treated
                        // as the last.
                        if (onlyStock) {
                            int index = filteredPositions.indexOf(position);
                            isFirst = index == 0;
                            isLast = index >= filteredPositions.size() - 1;
                        } else {
                            isFirst = position == 1;
                            isLast = sizesGrid.getChildCount() - 1 == position;
                        }
                        
                        // This dialog receives isLast and isFirst as they are, whereas the other
                        // three dialogs below receive their negations as has-next and has-previous
                        // flags.
                        CajasPrecioDialog dlgCajasPrecio = CajasPrecioDialog.newInstanceFull(
                                settings.getCompanySizeDesc() + " " + element.getDescription(),
                                element.getBoxes(),
                                element.getBoxSize(),
                                element.getQuantity(),
                                -1, settings.getCompanyQuantityDecimals(),
                                element.getPrice(), 0,
                                -1, settings.getCompanyPriceDecimals(),
                                settings.isPermModPrice(), "cajas", position,
                                true, isLast, isFirst);

                        dlgCajasPrecio.setListener(this);
                        dlgCajasPrecio.show(getSupportFragmentManager(), "dialog_cajas_cantidad_precio_talla");

                    } else {

                        boolean isLast;
                        boolean isFirst;

                        if (onlyStock) {
                            int index = filteredPositions.indexOf(position);
                            isFirst = index == 0;
                            isLast = index >= filteredPositions.size() - 1;
                        } else {
                            isFirst = position == 1;
                            isLast = sizesGrid.getChildCount() - 1 == position;
                        }

                        // Box-and-unit entry without prices; the results come back through
                        // onAcceptConfirmed, onNextConfirmed and onPreviousConfirmed.
                        QuantityDialog quantityDialog = QuantityDialog.newInstanceWithNav(settings.getCompanySizeDesc() + " " + element.getDescription(),
                                element.getBoxes(), element.getBoxSize(), element.getQuantity(), -1, settings.getCompanyQuantityDecimals(),
                                "cajas", position, !isLast, !isFirst);
                        quantityDialog.setListener(this);
                        quantityDialog.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");
                    }

                } else {
                    
                    if (article.hasSizePrices()) {

                        boolean isLast;
                        boolean isFirst;

                        if (onlyStock) {
                            int index = filteredPositions.indexOf(position);
                            isFirst = index == 0;
                            isLast = index >= filteredPositions.size() - 1;
                        } else {
                            isFirst = position == 1;
                            isLast = sizesGrid.getChildCount() - 1 == position;
                        }

                        // Units-and-price entry; the results come back through onAccept, onNext
                        // and onPrevious with this grid position.
                        QuantityPriceDialog quantityPriceDialog = QuantityPriceDialog.newInstance(
                                settings.getCompanySizeDesc() + " " + element.getDescription(),
                                element.getQuantity(),
                                -1, settings.getCompanyQuantityDecimals(),
                                element.getPrice(), 0,
                                -1, settings.getCompanyPriceDecimals(),
                                settings.isPermModPrice(), "unidades", position,
                                !isLast, !isFirst);
                        quantityPriceDialog.setListener(this);
                        quantityPriceDialog.show(getSupportFragmentManager(), "dialog_cantidad_precio_talla");
                        
                    } else {

                        boolean isLast;
                        boolean isFirst;

                        if (onlyStock) {
                            int index = filteredPositions.indexOf(position);
                            isFirst = index == 0;
                            isLast = index >= filteredPositions.size() - 1;
                        } else {
                            isFirst = position == 1;
                            isLast = sizesGrid.getChildCount() - 1 == position;
                        }

                        // Single-quantity entry. The position is passed as a string and parsed
                        // back in onAceptar, onSiguiente and onAnterior with the String
                        // parameters.
                        CantidadDialog dialogFragment = CantidadDialog.newInstance(settings.getCompanySizeDesc() + " " + element.getDescription(),
                                getString(R.string.dialog_cantidad_talla_articulo_mensaje), element.getQuantity(), -1,
                                settings.getCompanyQuantityDecimals(), Integer.toString(position),
                                "dialog_cantidad_talla", !isLast, !isFirst);
                        dialogFragment.setListener(this);
                        dialogFragment.show(getSupportFragmentManager(), "dialog_cantidad_talla");
                    }

                }
            }

        }
    }
}
