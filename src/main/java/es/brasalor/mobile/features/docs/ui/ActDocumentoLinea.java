/*
 * Edits one line of a document: it loads or creates the line from intent extras or saved state,
 * resolves the line's article and document header, and builds the colour grid, the size grid, the
 * quantity fields and the price panel. Most working state lives in `linea` and in
 * `listaCombinaciones`, the per-size items that `calcularCantidadTotal`, `calcularImporte` and
 * `guardarLinea` all read. The dialogs call back through the listener interfaces to change those
 * values, then reprice and redraw the totals. Prices come from tariff rows, client article prices,
 * tiered prices and offers, and the chosen source is tracked in the line's modality letter. Saving
 * runs `guardarLinea` on a background thread inside a database transaction and reports back
 * through a Handler. When the version code is at least 83 and the line already exists, attachments
 * are listed through a ViewModel, matched against a Drive folder, and uploaded, downloaded or
 * deleted by WorkManager jobs tagged per document and line.
 */
package es.brasalor.mobile.features.docs.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import es.brasalor.mobile.R;
import es.brasalor.mobile.ui.widget.ExpandableHeightGridView;
import app.prefs.AppSettings;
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
import app.document.DocumentLine;
import app.document.Document;
import app.document.DocumentItem;
import app.document.DocumentSection;
import app.document.model.PrecioEscalonado;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import com.squareup.picasso.Picasso;
import app.dialog.MessageDialogFragment;
import app.drive.DriveFile;
import app.dalrania.DocumentLineAdapter;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.AttachmentBase;
import app.document.model.TaxRate;
import app.document.model.SizeVariant;
import app.document.model.StockInfo;
import app.document.model.SalePrice;
import app.document.model.Warehouse;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.NumberFormatter;
import androidx.documentfile.provider.DocumentFile;
import java.util.Calendar;
import java.util.Iterator;
import android.graphics.Paint;
import app.document.model.ArticleBarcodeRecord;
import app.document.model.ArticleColorEntity;
import app.document.model.ArticleOffer;
import app.document.model.ArticleLine;
import app.document.model.Offer;
import app.drive.DriveRepository;
import app.http.NetworkUtils;
import app.util.LocaleUtils;
import com.google.api.services.drive.Drive;
import android.content.ActivityNotFoundException;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkRequest;
import es.brasalor.mobile.features.work.ui.ActDriveLogin;
import es.brasalor.mobile.util.drive.WorkerAdjuntos;
import app.files.InfoArchivo;
import android.text.Spanned;
import android.text.TextUtils;
import app.document.model.Assortment;
import app.document.model.Lot;
import app.document.model.StockLot;
import java.util.stream.Collectors;
import app.dalrania.PriceTierDialog;
import app.document.model.Brand;
import app.document.model.Family;
import app.util.AppFlags;
import android.annotation.SuppressLint;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.work.WorkQuery;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import app.dialog.EditTextDialog;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import app.document.model.AssortmentLine;
import app.util.PermissionHelper;
import app.log.LogReporter;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import androidx.core.widget.NestedScrollView;
import es.brasalor.mobile.features.catalog.ui.ActVisorImagen;
import app.util.ScreenTools;
import android.view.Menu;
import app.document.model.PriceList;
import es.brasalor.mobile.features.catalog.ui.ActArticuloStock;


/**
 * Actividad para editar una línea de documento.
 */
public class ActDocumentoLinea extends AppCompatActivity
        implements AdapterView.OnItemClickListener,
        View.OnClickListener,
        CantidadDialog.CantidadListener,
        QuantityPriceDialog.QuantityPriceListener,
        QuantityDialog.QuantityListener,
        CajasPrecioDialog.CajasPrecioListener,
        AmountDialog.AmountDialogListener,
        MessageDialog.ButtonListener,
        OptionListDialog.OptionListener,
        RadioSelectionDialog.RadioListener,
        WarehouseDialogFragment.OnWarehouseSelectedListener {


    /**
     * ViewModel que carga en segundo plano la lista que se muestra en la sección de adjuntos de la línea.
     */
    public static class LineasViewModel extends ViewModel {
        /**
         * Created on the first `getLineas` call, so a null value means no load has been started
         * yet. Values are posted from a background thread and delivered to observers on the main
         * thread by LiveData.
         */
        private MutableLiveData<List<DocumentSection>> lineas;

        /**
         * Query keys copied from the document by `readParams` on the first `getLineas` call. They
         * stay fixed for the ViewModel's life, so every later reload started by the Drive
         * observers or `onResume` queries the same document and line.
         */
        private int ejercicio;

        private int numero;

        private int canal;

        private int numeroLinea;

        /**
         * Document type character, passed to the query between the number and the channel, in the
         * order `getAdjuntosLinea` takes its arguments.
         */
        private char tipo;

        /**
         * Lanza la carga de la lista en un hilo de segundo plano.
         *
         * @param context Contexto necesario para la obtención de la instancia de la base de datos.
         */
        private void startLoading(Context context) {

            // Each call starts a new plain thread with no handle kept. Several calls close
            // together, for example one per WorkInfo change from the Drive observers, can run
            // overlapping queries, and observers end up with whichever list is posted last.
            new Thread(() -> cargarDesdeBd(context)).start();

        }

        /**
         * Devuelve el objeto observable con la lista de la línea.
         * <p>
         * En la primera invocación, inicia la carga en segundo plano para no bloquear el hilo de interfaz.
         *
         * @param context     Contexto necesario para la lectura en bbdd.
         * @param documento   Documento al que pertenece la línea.
         * @param numeroLinea Número de la línea del documento.
         *
         * @return Objeto observable donde se notificará la lista.
         */
        private LiveData<List<DocumentSection>> getLineas(Context context, Document documento, int numeroLinea) {

            // The null check makes the query keys and the first load happen once per ViewModel.
            // Later calls, including after a configuration change when ViewModelProvider hands
            // back the same instance, return the same LiveData without querying again. Reloads go
            // through `startLoading`.
            if (lineas == null) {
                lineas = new MutableLiveData<>();
                // `readParams` must run before `startLoading`, because the loader thread reads the
                // key fields as soon as it starts.
                readParams(documento, numeroLinea);
                startLoading(context);
            }

            return lineas;

        }

        /**
         * Lee los datos de la base de datos y los notifica al LiveData.
         *
         * @param context Contexto necesario para la obtención de la instancia de la base de datos.
         */
        private void cargarDesdeBd(Context context) {

            // Runs on the thread started by `startLoading`, so the database query does not block
            // the interface. The facade instance is fetched with the context passed in, which here
            // is the activity.
            final DatabaseFacade database = DatabaseFacade.getInstance(context);
            database.abrir();

            // The arguments go in the order year, number, type, channel and line number. The line
            // number comes from `linea.getCount()` in the caller.
            final List<DocumentSection> lista = database.getAdjuntosLinea(ejercicio, numero, tipo, canal, numeroLinea);

            database.cerrar();

            // `postValue` is used instead of `setValue` because this method runs off the main
            // thread, where `setValue` is not allowed.
            lineas.postValue(lista);

        }

        /**
         * Guarda los atributos del documento y de la línea usados en la consulta.
         *
         * @param documento   Documento que se está editando.
         * @param numeroLinea Número de la línea del documento.
         */
        private void readParams(Document documento, int numeroLinea) {

            // Copies the document keys into the fields that `cargarDesdeBd` reads. The series is
            // stored under the name `canal`.
            this.ejercicio = documento.getYear();
            this.numero = documento.getNumber();
            this.canal = documento.getSeries();
            this.tipo = documento.getType();
            this.numeroLinea = numeroLinea;

        }

    }

    /**
     * La acción que se realiza sobre la línea
     */
    private static String accion =null;

    /**
     * El adaptador de los colores del artículo
     */
    private ColorAdapter adaptadorColores;


    /**
     * When true, the colour list and the size rows keep only items with stock in the line's
     * warehouse, and the previous/next navigation between size dialogs walks `colorIndexes`
     * instead of consecutive rows. It is saved with the instance state and changed by the stock
     * filter switch.
     */
    private boolean soloStock;

    private boolean modoCajas;

    /**
     * Set by `loadSurtidos` when the article's series has assortments. The load-previous-sizes
     * option then also copies the previous line's assortment code and multiple.
     */
    private boolean cargarSurtidoAnterior;

    private String codigoCombinacion;

    /**
     * Objeto de base datos.
     */
    private DatabaseFacade database;

    /**
     * Ajustes de la aplicación.
     */
    private AppSettings ajustes;

    private int posicionTalla;

    /**
     * Texto con el importe por unidad.
     */
    private TextView tvImporteUnidad;

    private TextView tvCodigo;

    /**
     * Ruta de la foto tomada con la cámara.
     */
    private String pendingPhotoUri;

    private TextView colorView;

    /**
     * Stays null until `cargarAdjuntos` runs with a version code of at least 83. `onResume` and
     * the attachment menu option test it to decide whether to build the list or only reload it.
     */
    private LineasViewModel lineasViewModel;

    /**
     * The same view that `showOfferBadge` finds by id each time. `actualizarOfertas` hides it when
     * the applied price no longer matches the offer or client price.
     */
    private TextView offerNameView;

    /**
     * Backs `lstAdjuntos`. A new adapter is created on every `cargarAdjuntos` call and filled by
     * `mostrarAdjuntos`.
     */
    private AdjuntosAdapter adaptadorAdjuntos;

    /**
     * Receives the formatted units and amount built by `showTotals`, which every quantity or price
     * change ends with.
     */
    private TextView totalView;

    /**
     * Grid of attachments found in `cargarAdjuntos`; its column count depends on the screen size
     * class and orientation.
     */
    private RecyclerView lstAdjuntos;

    private TextView surchargeView;

    /**
     * Registered in `registrarLanzadores`, which `onCreate` calls only when the version code is at
     * least 83. Every path that launches it belongs to the attachment features, which are shown
     * under that same condition.
     */
    private ActivityResultLauncher<Intent> signInLauncher;

    private TextView tvUnidades;

    /**
     * Picks one or more files with `ACTION_OPEN_DOCUMENT` and hands their URIs to `subirAdjuntos`.
     */
    private ActivityResultLauncher<Intent> selectorArchivosLauncher;

 // Observador de la respuesta
    private TextView stockView;

    /**
     * Receives the camera result; the photo's URI was stored in `pendingPhotoUri` before launch.
     */
    private ActivityResultLauncher<Intent> camaraLauncher;

    private TextView colorNombre;

    /**
     * Holds the line saved by the last `insertarCombinacion`, set before `linea` is replaced by
     * the newly created line.
     */
    private DocumentLine lineaAnterior;

    /**
     * Label with the warehouse name written by `actualizarExistencias`.
     */
    private TextView stockWarehouseView;

 // Observador de la respuesta
    private TextView pendingView;

    private List<Integer> listaIds;

 // Observador de la respuesta
    private TextView reservedView;

    /**
     * True when the line was opened from the history. Then, for articles without sizes,
     * `calcularCantidadTotal` and `guardarLinea` take the quantity straight from the line, size
     * dialogs use the boxes variants, and `refrescarVista` keeps the historic price as origin 'H'
     * when the rate option is 'historico'.
     */
    private boolean desdeHistorico;

    /**
     * Tariff price shown struck through when the applied price differs. Both `actualizarOfertas`
     * and `updatePriceDisplay` set its text and visibility, so the later of the two calls decides
     * what shows.
     */
    private TextView originalAmountView;

    /**
     * Built in `configurarObservadoresDrive` and attached in `inicializarVistas` to upload jobs
     * that are already running when the screen opens.
     */
    private Observer<WorkInfo> observadorSubida;

    private TextView textoValoracion;

    /**
     * Attached both to running download jobs found at start-up and to each download enqueued by
     * `abrirAdjunto`.
     */
    private Observer<WorkInfo> descargaObserver;

    // Views
    private EditText etCantidad;

 // Observador de la respuesta
    private Observer<WorkInfo> borradoObserver;

    /**
     * El campo de las observaciones
     */
    private EditText campoObservaciones;

    /**
     * El campo de las notas
     */
    private EditText campoNotas;

    /**
     * Campo con el precio de la línea.
     */
    private EditText campoPrecio;

    /**
     * Campo con el descuento de la línea.
     */
    private EditText campoDescuento;

    private EditText etLote;

    /**
     * Shows the box count. In box mode a tap opens the boxes/units dialog with position -10, which
     * marks an article-level edit.
     */
    private EditText etCajas;

    /**
     * Lot selector; a tap opens `LotesDialogFragment` through `onClick` when the line is editable.
     */
    private View lotesView;

    /**
     * Opens the assortment radio dialog when tapped on an editable line.
     */
    private View surtidoView;

    /**
     * El control de la imagen del color seleccionado
     */
    private ImageView imageView;

    /**
     * Found only when the article uses colours, so it is null for articles without them.
     */
    private ExpandableHeightGridView colorGrid;

    /**
     * Found only when the article uses sizes. Its child count decides whether a size dialog is the
     * last one in the non-filtered navigation.
     */
    private ExpandableHeightGridView gridTallas;

    /**
     * Header block coloured by document status in `aplicarEstiloDocumento`; it is assigned in
     * `inicializarVistas`.
     */
    private LinearLayout headerLayout;

    // Su etiqueta indica el tipo de layout cargado
    private RelativeLayout containerLayout;

    /**
     * Contenido principal de la ventana, usado para mostrar los Snackbar.
     */
    private CoordinatorLayout coordinador;

    // Menú
    private MenuItem itemPromocion;

    /**
     * Favourite option; its icon and title follow `isFavorite` at menu creation and
     * `toggleFavorite` on each tap.
     */
    private MenuItem itemFavorito;

    /**
     * Visible only when `bloqueado` is true, that is when `loadSizeGrid` found an earlier line
     * with a sized article.
     */
    private MenuItem itemTallaAnterior;

    private Button btnAccionPrincipal;

    /**
     * Insert-and-continue button. For new lines it is visible only when the article has more than
     * one colour.
     */
    private Button btnAccionSecundario;

    /**
     * La lista de combinaciones
     */
    private List<DocumentItem> listaCombinaciones;

    /**
     * Línea del documento que se está editando.
     */
    private DocumentLine linea;

    /**
     * Documento al que pertenece la línea.
     */
    private Document documento;

    /**
     * True until the article image's first pre-draw. While it is true on an existing line,
     * `refrescarVista` skips repricing so stored prices are kept, and new lines get their default
     * box quantities only during it.
     */
    private boolean primeraCarga = true;

    /**
     * Set when the activity is rebuilt from saved state. `loadSizeGrid` then takes the size items
     * from `linea.getItems()` instead of rebuilding them, and `refrescarVista` does not reprice.
     */
    private boolean fromCache;

    /**
     * Indica si se ha insertado una combinación.
     */
    private boolean combinacionInsertada;

    /**
     * El parámetro que define si la línea se debe editar o no
     */
    private boolean editable = true;

    /**
     * Read by `actualizarCantidadCombinacion`. When false, or when the rate option is 'tarifa', a
     * quantity change reprices the line.
     */
    private boolean precioFijado;

    /**
     * Whether the promotion (100 % discount, origin 'X') is on. `updatePriceDisplay` sets it when
     * it meets origin 'X', the menu option toggles it, and it is saved with the instance state.
     */
    private boolean promocionAplicada;

    private int posicionSeleccionada = -1;

    /**
     * Set by `loadSizeGrid` when an earlier line of the document has a sized article; it controls
     * the visibility of the load-previous-sizes option.
     */
    private boolean bloqueado;

    private boolean hayLineaAnterior;

    /**
     * El adaptador para la lista de surtidos
     */
    private DocumentLineAdapter adaptadorSurtidos;

    private boolean usaSurtido;

    /**
     * La ruta de la imagen del color seleccionado
     */
    private String rutaImagen;

    /**
     * El color seleccionado
     */
    private TextView tvColorSeleccionado;

    /**
     * Referencia al view model de los adjuntos
     */
    private AdjuntosViewModel adjuntosViewModel;

    /**
     * La cantidad de la línea
     */
    private TextView tvCantidad;

    private RecyclerView rvAdjuntos;

    /**
     * Los índices de las tallas del color seleccionado
     */
    private List<Integer> colorIndexes;

    private boolean reiniciarSeleccion;

    private Observer<WorkInfo> observadorEstado;

    /**
     * El almacén y sus existencias
     */
    private TextView textoAlmacen;

    /**
     * Shows the discount percentage. `guardarLinea` reads this text back as the per-size discount,
     * so it has to match `linea.getWritten()` when saving.
     */
    private EditText etDescuento;

    private ExpandableHeightGridView gridSurtidos;

    /**
     * El artículo asociado a la línea
     */
    private Article articulo;

    /**
     * Read by `asignarCantidad`. When false, or when the rate option is 'tarifa', a quantity
     * change reprices the line.
     */
    private boolean precioModificado;

    private boolean modificado;

    /**
     * Scale of the line amount, taken from the document's currency through `getPaymentType`.
     * `calcularImporte` rounds to it and `showTotals` formats the amount with it.
     */
    private int decimalPlaces;

    private TextView quantityView;

    private EditText etPrecio;

    /**
     * True when any size variant has a positive score, as `ArticleLine.hasPositiveScore` reports.
     * Quantities are then entered as boxes and units, `calcularImporte` multiplies the price by
     * the boxes for articles without sizes, and assortments are not loaded.
     */
    private boolean modoUnidadesCaja;

    // Observador para gestionar el resultado de la subida de archivos a Drive de la línea
    private Observer<WorkInfo> articulosLive;

    /**
     * Save or add button. It is disabled while a save thread runs and enabled again when the save
     * fails.
     */
    private Button acceptButton;

    /**
     * Last line tried by `loadSizeGrid`'s backwards search, which is the matching line whenever
     * `bloqueado` is set. The load-previous-sizes option copies its per-size quantities by size
     * label.
     */
    private DocumentLine lineaBackup;

    /**
     * Set when the line's barcode matches a size and preselects that row. After
     * insert-and-continue the selection is cleared when it is set.
     */
    private boolean cargaInicial;

    /**
     * Expiry and weight of the chosen lot, written by `showLotesInfo` and by the lot dialog
     * callback.
     */
    private TextView lotesInfoView;

    private TextView detailView;

    /**
     * Size id passed from the history, or -1 when none. `loadSizeGrid` builds that size's item
     * with the line's average price in place of the barcode value.
     */
    private int tallaHistorico = -1;

    private boolean cambioCombinacion;

    /**
     * Price list id of the document, or the default rate when the document has none; set in
     * `inicializarVistas`.
     */
    private int tarifa;

    /**
     * VAT percentage of the article's tax row, shown only when VAT is per article.
     */
    private TextView tvIva;

    private TextView tvRecargo;

    /**
     * Warehouse name and stock figure. `inicializarVistas`, `seleccionarColor` and
     * `onWarehouseSelected` all write it.
     */
    private TextView tvAlmacenInfo;

    /**
     * Number of assortment multiples. It shows the line's group index and opens a whole-number
     * dialog when tapped.
     */
    private EditText etSurtidoCajas;

    /**
     * Shows the units; in box mode a tap opens the boxes/units dialog in 'unidades' mode.
     */
    private EditText etUnidades;

    /**
     * Free-line description. `guardarLinea` copies its text into the line's grade code when the
     * line is free.
     */
    private EditText etConceptoLibre;

    /**
     * Holds the same text as the literal 'documento_nueva_linea' used elsewhere; `onBackPressed`
     * compares `accion` with this constant.
     */
    private static final String LINEA_MODO_NUEVA = "documento_nueva_linea";

    private static final String TAG = "ActDocumentoLinea";

    /**
     * Request code passed to `PermissionHelper.handlePermissionResult` when the camera permission
     * is missing.
     */
    private static final int REQUIERE_ACCESO_CAMARA = 8104;

    /**
     * Request code passed to `PermissionHelper.handlePermissionResult` when the read permission
     * for the file picker is missing.
     */
    private static final int REQUIERE_ACCESO_EXTERNO = 8101;

    private TextView tvSurtido;

    private boolean lineaModificada;

    private TextView importeTotalView;

    private TextView tvInfoAdicional;

    private EditText campoAdicional;


    /**
     * Registra los lanzadores del inicio de sesión, la selección de ficheros y la cámara.
     */
    private void registrarLanzadores() {
        // Called from `onCreate` only when the version code is at least 83.
        // `registerForActivityResult` has to be called before the activity starts, which calling
        // it from `onCreate` satisfies.
        signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult resultado) {
                // The login result is read as a Task. Success only shows a toast and failure only
                // logs, so the action that led to the login is not resumed; the user has to start
                // it again.
                GoogleSignIn.getSignedInAccountFromIntent(resultado.getData())
                        .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount account) {
                        try {
                            Context context = ActDocumentoLinea.this;
                            // The toast text is the format string filled with the signed-in
                            // account's email.
                            Toast.makeText(context,
                                    String.format(context.getString(R.string.toast_drive_sesion_iniciada),
                                            account.getEmail()), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("ActDocumentoLinea", "Unable to sign in.", e);
                    }
                });
            }
        });
        selectorArchivosLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult resultado) {
                if (resultado.getData() != null) {
                    // `ClipData` is present when several files were picked, which
                    // `EXTRA_ALLOW_MULTIPLE` allows; a single pick comes through `getData()`
                    // instead.
                    if (resultado.getData().getClipData() != null) {
                        // Selección de varios ficheros
                        List<String> lista = new ArrayList<>();
                        for (int i = 0; i < resultado.getData().getClipData().getItemCount(); i++) {
                            Uri uri = resultado.getData().getClipData().getItemAt(i).getUri();
                            // Persisting the URI permission keeps read and write access after the
                            // activity ends, so the background upload job can still open the file.
                            ActDocumentoLinea.this.getContentResolver().takePersistableUriPermission(uri, 3);
                            lista.add(uri.toString());
                        }
                        // Nothing is uploaded when no URI was collected or `linea` is null. The
                        // folder id handed to the worker is `linea.getNote()`.
                        if (lista.size() > 0 && ActDocumentoLinea.this.linea != null) {
                            ActDocumentoLinea actividad = ActDocumentoLinea.this;
                            actividad.subirAdjuntos(lista, actividad.linea.getNote());
                        }
                    } else {
                        Uri data = resultado.getData().getData();
                        if (data != null && ActDocumentoLinea.this.linea != null) {
                            // Same persisting step for a single picked file before the upload is
                            // queued.
                            ActDocumentoLinea.this.getContentResolver().takePersistableUriPermission(data, 3);
                            ActDocumentoLinea.this.subirAdjuntos(Collections.singletonList(data.toString()),
                                    ActDocumentoLinea.this.linea.getNote());
                        }
                    }
                }
            }
        });
        camaraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult resultado) {
                // The File check passes whenever pendingPhotoUri is not
                // null; the file's existence is not checked.
                if (resultado.getResultCode() == Activity.RESULT_OK
                        && (ActDocumentoLinea.this.pendingPhotoUri != null
                        ? new File(ActDocumentoLinea.this.pendingPhotoUri) : null) != null
                        && ActDocumentoLinea.this.linea != null) {
                    ActDocumentoLinea actividad = ActDocumentoLinea.this;
                    // Uploads the photo URI stored before the camera was launched, with the line's
                    // note as folder id.
                    actividad.subirAdjuntos(Collections.singletonList(actividad.pendingPhotoUri),
                            ActDocumentoLinea.this.linea.getNote());
                }
            }
        });
    }


    /**
     * Crea los observadores de los trabajos de subida, descarga y borrado de adjuntos.
     */
    private void configurarObservadoresDrive() {
        // The three observers share this one action bar, label, progress bar and cancel button, so
        // whichever job reported last decides what is shown and what the cancel button cancels.
        ConstraintLayout lytAccion = findViewById(R.id.lytDocLineaAccionAdjuntos);
        ImageButton btnCancelar = findViewById(R.id.btnDocLineaCancelarAccionAdjuntos);
        TextView tvAccion = findViewById(R.id.tvDocLineaAccionAdjuntos);
        ProgressBar pbAccion = findViewById(R.id.pbDocLineaAccionAdjuntos);
        observadorSubida = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                WorkInfo.State estado = workInfo.getState();
                // While running, the bar shows the worker's progress keys 'item' and 'total'. With
                // a total of 0 the generic label stays; for example item 2 and total 5 fill the
                // drive_subidos_de text with 2 and 5.
                if (estado == WorkInfo.State.RUNNING) {
                    lytAccion.setVisibility(View.VISIBLE);
                    pbAccion.setIndeterminate(true);
                    tvAccion.setText(ActDocumentoLinea.this.getString(R.string.drive_action));
                    Data progreso = workInfo.getProgress();
                    int item = progreso.getInt("item", 0);
                    int total = progreso.getInt("total", 0);
                    if (total > 0) {
                        tvAccion.setText(ActDocumentoLinea.this.getString(R.string.drive_subidos_de,
                                Integer.valueOf(item), Integer.valueOf(total)));
                    }
                    // Cancels every job tagged for this document and line upload. The tag is built
                    // the same way as in `subirAdjuntos` and in `inicializarVistas`, so the three
                    // strings must stay identical.
                    btnCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String etiqueta = "Subida_doc_" + ActDocumentoLinea.this.documento.getFormattedCode()
                                    + "_linea_" + ActDocumentoLinea.this.linea.getCount();
                            WorkManager.getInstance(ActDocumentoLinea.this.getApplicationContext()).cancelAllWorkByTag(etiqueta);
                        }
                    });
                } else {
                    // Any other state, including SUCCEEDED, ENQUEUED and CANCELLED, hides the bar;
                    // only FAILED also shows the error toast.
                    if (estado == WorkInfo.State.FAILED) {
                        Toast.makeText(ActDocumentoLinea.this.getApplicationContext(),
                                ActDocumentoLinea.this.getString(R.string.drive_error), Toast.LENGTH_LONG).show();
                    }
                    lytAccion.setVisibility(View.GONE);
                }
                // Every state change reloads the attachment list, including intermediate progress
                // updates while the job runs.
                ActDocumentoLinea.this.lineasViewModel.startLoading(ActDocumentoLinea.this);
            }
        };
        // Same pattern as the upload observer, without progress counts; its cancel button also
        // hides the bar at once.
        descargaObserver = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                WorkInfo.State estado = workInfo.getState();
                if (estado == WorkInfo.State.RUNNING) {
                    tvAccion.setText(ActDocumentoLinea.this.getString(R.string.drive_descarga_curso));
                    pbAccion.setIndeterminate(true);
                    btnCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String etiqueta = "Descarga_doc_" + ActDocumentoLinea.this.documento.getFormattedCode()
                                    + "_linea_" + ActDocumentoLinea.this.linea.getCount();
                            WorkManager.getInstance(ActDocumentoLinea.this.getApplicationContext()).cancelAllWorkByTag(etiqueta);
                            lytAccion.setVisibility(View.GONE);
                        }
                    });
                    lytAccion.setVisibility(View.VISIBLE);
                } else {
                    if (estado == WorkInfo.State.FAILED) {
                        Toast.makeText(ActDocumentoLinea.this.getApplicationContext(),
                                ActDocumentoLinea.this.getString(R.string.drive_error), Toast.LENGTH_LONG).show();
                    }
                    lytAccion.setVisibility(View.GONE);
                }
                ActDocumentoLinea.this.lineasViewModel.startLoading(ActDocumentoLinea.this);
            }
        };
        // Same pattern for delete jobs; the label names the file being removed when the worker
        // reports it.
        borradoObserver = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                WorkInfo.State estado = workInfo.getState();
                if (estado == WorkInfo.State.RUNNING) {
                    // The worker may publish the file name under the progress key 'nombre';
                    // without it the label uses the word 'archivo'.
                    String nombre = workInfo.getProgress().getString("nombre");
                    if (nombre != null) {
                        tvAccion.setText(ActDocumentoLinea.this.getString(R.string.drive_action_eliminar, nombre));
                    } else {
                        tvAccion.setText(ActDocumentoLinea.this.getString(R.string.drive_action_eliminar,
                                "archivo"));
                    }
                    pbAccion.setIndeterminate(true);
                    btnCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String etiqueta = "Borrado_doc_" + ActDocumentoLinea.this.documento.getFormattedCode()
                                    + "_linea_" + ActDocumentoLinea.this.linea.getCount();
                            WorkManager.getInstance(ActDocumentoLinea.this.getApplicationContext()).cancelAllWorkByTag(etiqueta);
                            lytAccion.setVisibility(View.GONE);
                        }
                    });
                    lytAccion.setVisibility(View.VISIBLE);
                } else {
                    if (estado == WorkInfo.State.FAILED) {
                        Toast.makeText(ActDocumentoLinea.this.getApplicationContext(),
                                ActDocumentoLinea.this.getString(R.string.drive_error), Toast.LENGTH_LONG).show();
                    }
                    lytAccion.setVisibility(View.GONE);
                }
                ActDocumentoLinea.this.lineasViewModel.startLoading(ActDocumentoLinea.this);
            }
        };
    }


    /**
     * Calcula el precio de la línea según los precios del cliente, los escalonados y las ofertas.
     *
     * @param actualizarImportes Si se deben recalcular los importes al terminar.
     */
    private void calcularPrecio(boolean actualizarImportes) {
        // Starts from the tariff record for the line's article, its colour (or the three-space key
        // used whenever the line has no colour), size 0 and the line's rate. A hit becomes the
        // average price with origin 'T', which the special prices below may then replace.
        if (usaCodigosPropios()) {
            database.abrir();
            SalePrice articuloCliente = database.getRecord(linea.getSubjectId(),
                    linea.getSectionCode() != null ? linea.getSectionCode() : "   ", 0, linea.getRank());
            database.cerrar();
            if (articuloCliente != null) {
                linea.setAverage(articuloCliente.getPrice());
                linea.setModality('T');
            }
        } else {
            database.abrir();
            SalePrice articuloCliente = database.getRecord(linea.getSubjectId(),
                    linea.getSectionCode() != null ? linea.getSectionCode() : "   ", 0, linea.getRank());
            database.cerrar();
            if (articuloCliente != null) {
                linea.setAverage(articuloCliente.getPrice());
                linea.setModality('T');
            }
        }

        // Orden en el que se comprueban los tipos de precio especial
        List<String> tipos = new ArrayList<>();
        // The order of checks depends on `isDocPriorityByArticleCode`: with it, the client article
        // price 'P' comes first; without it, 'E' and 'O' come first and 'P' last. 'E' is added
        // only when `documento.appliesRecargo` is true and 'O' only when `appliesRetention` is
        // true.
        if (ajustes.isDocPriorityByArticleCode()) {
            database.abrir();
            tipos.add(String.valueOf('P'));
            if (documento.appliesRecargo(database)) {
                tipos.add(String.valueOf('E'));
            }
            if (documento.appliesRetention(database)) {
                tipos.add(String.valueOf('O'));
            }
            database.cerrar();
        } else {
            database.abrir();
            if (documento.appliesRecargo(database)) {
                tipos.add(String.valueOf('E'));
            }
            if (documento.appliesRetention(database)) {
                tipos.add(String.valueOf('O'));
            }
            tipos.add(String.valueOf('P'));
            database.cerrar();
        }
        // The loop stops at the first type that sets a price. Example: order E, O, P with no
        // tiered price and a matching offer; E leaves the flag true, O sets origin 'O' and clears
        // it, and P is never checked.
        boolean sinPrecioEspecial = true;
        for (int i = 0; i < tipos.size() && sinPrecioEspecial; i++) {
            char tipo = tipos.get(i).charAt(0);
            if (tipo != 'E') {
                if (tipo != 'O') {
                    if (tipo == 'P') {
                        database.abrir();
                        if (usaCodigosPropios()) {
                            ArticleColorEntity articuloCliente = database.getRow(linea.getSubjectId(),
                                    linea.getSectionCode() != null ? linea.getSectionCode() : "   ",
                                    documento.getHeaderId(), 0);
                            if (articuloCliente != null) {
                                ArticleColorEntity precioCliente = articuloCliente;
                                // Only a positive client price counts. A client rate of 0 keeps
                                // the line's rate, and the client discount is copied only when
                                // `documento.appliesIva` is true.
                                if (precioCliente != null && precioCliente.getPrice() > 0.0F) {
                                    linea.setAverage(precioCliente.getPrice());
                                    if (precioCliente.getRate() != 0) {
                                        linea.setRank(precioCliente.getRate());
                                    }
                                    if (documento.appliesIva(database)) {
                                        linea.setWritten(precioCliente.getDiscount());
                                    }
                                    linea.setModality('P');
                                    showOfferBadge(R.drawable.ic_action_precio_cliente,
                                            getString(R.string.info_precio_codartcli));
                                    sinPrecioEspecial = false;
                                }
                            }
                        } else {
                            // Same client price handling as the branch above, reading the client
                            // row for size 0.
                            ArticleColorEntity precioCliente = database.getRow(linea.getSubjectId(),
                                    linea.getSectionCode() != null ? linea.getSectionCode() : "   ",
                                    documento.getHeaderId(), 0);
                            if (precioCliente != null && precioCliente.getPrice() > 0.0F) {
                                linea.setAverage(precioCliente.getPrice());
                                if (precioCliente.getRate() != 0) {
                                    linea.setRank(precioCliente.getRate());
                                }
                                if (documento.appliesIva(database)) {
                                    linea.setWritten(precioCliente.getDiscount());
                                }
                                linea.setModality('P');
                                showOfferBadge(R.drawable.ic_action_precio_cliente,
                                        getString(R.string.info_precio_codartcli));
                                sinPrecioEspecial = false;
                            }
                        }
                        database.cerrar();
                    }
                } else {
                    database.abrir();
                    // The offer lookup depends on the date, the rate, the client header and the
                    // line quantity, so a quantity change can switch the offer on or off.
                    Offer oferta = database.getArticleOffer(String.valueOf(linea.getSubjectId()), documento.getDate(),
                            linea.getRank(), documento.getHeaderId(), linea.getThirdTerm());
                    if (oferta != null) {
                        linea.setModality('O');
                        linea.setSummary(oferta.getCode());
                        linea.setLevel(oferta.getKind());
                        // A non-zero minimum score becomes the price with status 'N', and a
                        // non-zero maximum score the discount with status 'D'. When both are set
                        // the status ends as 'D'.
                        if (oferta.getMinScore() != 0.0F) {
                            linea.setAverage(oferta.getMinScore());
                            linea.setStatus('N');
                        }
                        if (oferta.getMaxScore() != 0.0F) {
                            linea.setWritten(oferta.getMaxScore());
                            linea.setStatus('D');
                        }
                        // The badge text gets the gift prefix when `linea.isArchived()` is true.
                        showOfferBadge(R.drawable.ic_action_precio_oferta,
                                (linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "")
                                        + oferta.getTitle());
                        sinPrecioEspecial = false;
                    }
                    database.cerrar();
                }
            } else {
                database.abrir();
                // The tier is chosen by the article and the line's current quantity.
                PrecioEscalonado precioEscalonado = database.getPrecioEscalonado(linea.getSubjectId(),
                        linea.getThirdTerm());
                if (precioEscalonado != null) {
                    if (precioEscalonado.getPrecio() != 0.0F) {
                        linea.setAverage(precioEscalonado.getPrecio());
                        linea.setModality('E');
                        showOfferBadge(R.drawable.ic_action_precio_escalonado,
                                getString(R.string.info_precio_escalonado));
                        sinPrecioEspecial = false;
                    }
                    // A tier discount is written even when the tier has no price. The loop then
                    // goes on to the next type, which may overwrite that discount.
                    if (precioEscalonado.getDescuento() != 0.0F) {
                        linea.setWritten(precioEscalonado.getDescuento());
                    }
                }
                database.cerrar();
            }
        }
        // Without a special price the badge is hidden; the tariff price from the first lookup, if
        // any, stays in the line.
        if (sinPrecioEspecial) {
            TextView tvOfertaNombre = findViewById(R.id.tvDocLineaOfertaNombre);
            ImageView imgOferta = findViewById(R.id.imgDocLineaOferta);
            tvOfertaNombre.setVisibility(View.GONE);
            imgOferta.setVisibility(View.GONE);
        }
        // The fields are rewritten even without a special price, so they show whatever price and
        // discount the line now holds.
        etPrecio.setText(NumberFormatter.formatFloatDecimal(linea.getAverage(), ajustes.getCompanyPriceDecimals(), true));
        tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad),
                NumberFormatter.formatFloatDecimal(linea.getAverage(), ajustes.getCompanyPriceDecimals(), true)));
        etDescuento.setText(NumberFormatter.formatFloatDecimal(linea.getWritten(), ajustes.getCompanyPriceDecimals(), true));
        // Callers pass false when they call `updatePriceDisplay` themselves or rebuild the badges
        // right after.
        if (actualizarImportes) {
            updatePriceDisplay();
        }
    }


    /**
     * Indica si el cliente tiene un código propio para el artículo y el color de la línea.
     */
    private boolean usaCodigosPropios() {
        // Opens and closes the database around the check. It is also called from code that has
        // already called `abrir`, such as `calcularPrecio` and `insertarCombinacion`.
        database.open();
        boolean propios = database.existsClientArticleCode(linea.getSubjectId(), 0,
                linea.getSectionCode() != null ? linea.getSectionCode() : "   ", documento.getHeaderId());
        database.close();
        return propios;
    }


    /**
     * Prepara la sección de adjuntos de la línea y lanza su carga.
     */
    private void cargarAdjuntos() {
        RelativeLayout lytAdjuntos = findViewById(R.id.lytDocLineaAdjuntos);
        // The section shows only when the version code is at least 83; otherwise it is hidden and
        // `lineasViewModel` stays null.
        int version = ajustes.getQlinkVersionCode();
        // Columns: 8 by default, 6 on size class 22 when the orientation code is not 12, and 4 on
        // any other size class.
        int columnas = 8;
        if (version >= 83) {
            ProgressBar pbAdjuntos = findViewById(R.id.pbDocLineaAdjuntos);
            pbAdjuntos.setVisibility(View.VISIBLE);
            TextView tvSinAdjuntos = findViewById(R.id.tvDocLineaAdjuntosSin);
            lstAdjuntos = findViewById(R.id.lstDocLineaAdjuntos);
            lytAdjuntos.setVisibility(View.VISIBLE);
            if (ScreenTools.getScreenSizeClass(this) == 22) {
                if (ScreenTools.getCurrentOrientationCode(this) != 12) {
                    columnas = 6;
                }
            } else {
                columnas = 4;
            }
            lstAdjuntos.setLayoutManager(new GridLayoutManager(this, columnas, RecyclerView.VERTICAL, false));
            adaptadorAdjuntos = new AdjuntosAdapter(new ArrayList<>());
            adaptadorAdjuntos.setOnItemClickListener(new AdjuntosAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int posicion) {
                    DocumentSection adjunto = ActDocumentoLinea.this.adaptadorAdjuntos.getItem(posicion);
                    if (adjunto != null) {
                        // The 'insertar' placeholder appended by `mostrarAdjuntos` opens the
                        // add-file menu instead of the options menu.
                        if (adjunto.getFileMime() != null && adjunto.getFileMime().equals("insertar")) {
                            ActDocumentoLinea.this.mostrarMenuAdjunto(view);
                        } else {
                            // Opciones del menú del adjunto y sus textos
                            List<String> opciones = new ArrayList<>();
                            List<String> textos = new ArrayList<>();
                            // Option keys and texts are kept in parallel lists. A local copy
                            // offers 'abrir'; a remote-only file (available 1, no local path)
                            // offers 'descargar'; a local copy not available remotely also offers
                            // 'subir'. 'editar' and 'borrar' are always added.
                            if (adjunto.getLocalPath() != null) {
                                opciones.add("abrir");
                                textos.add(ActDocumentoLinea.this.getString(R.string.dialog_drive_seleccionar_fichero_opcion_abrir));
                            } else if (adjunto.getFileAvailable() == 1 && adjunto.getLocalPath() == null) {
                                opciones.add("descargar");
                                textos.add(ActDocumentoLinea.this.getString(R.string.drive_descargar_adjunto));
                            }
                            if (adjunto.getFileAvailable() == 0 && adjunto.getLocalPath() != null) {
                                opciones.add("subir");
                                textos.add(ActDocumentoLinea.this.getString(R.string.dialog_drive_re_upload));
                            }
                            opciones.add("editar");
                            // The edit option's text says modify when the attachment already has a
                            // title and add otherwise.
                            if (adjunto.getFileTitle() != null) {
                                textos.add(ActDocumentoLinea.this.getString(R.string.drive_modificar_titulo));
                            } else {
                                textos.add(ActDocumentoLinea.this.getString(R.string.drive_anyade_titulo));
                            }
                            opciones.add("borrar");
                            textos.add(ActDocumentoLinea.this.getString(R.string.dialog_drive_seleccionar_fichero_opcion_eliminar));
                            // The attachment id travels as the dialog's extra string and comes
                            // back as `id` in `onOptionSelected`, which parses it with
                            // `Integer.parseInt`.
                            String idAdjunto = String.valueOf(adjunto.getId());
                            // The dialog title is the attachment's title or, without one, its
                            // name.
                            OptionListDialog dialogo = OptionListDialog.newInstanceFromLists(
                                    adjunto.getFileTitle() != null ? adjunto.getFileTitle() : adjunto.getNombre(),
                                    "dialog_menu_adjunto", opciones, textos, idAdjunto);
                            dialogo.setCancelable(true);
                            dialogo.setListener(ActDocumentoLinea.this);
                            dialogo.show(ActDocumentoLinea.this.getSupportFragmentManager(), "dialog_menu_adjunto");
                        }
                    }
                }
            });
            lstAdjuntos.setAdapter(adaptadorAdjuntos);
            // ViewModelProvider returns the same instance across configuration changes, so a
            // rotation does not query the list again.
            lineasViewModel = new ViewModelProvider(this).get(LineasViewModel.class);
            // The observer is bound to this activity, so updates stop once it is destroyed.
            lineasViewModel.getLineas(this, documento, linea.getCount())
                    .observe(this, lista -> mostrarAdjuntos(tvSinAdjuntos, pbAdjuntos, lista));
        } else {
            lytAdjuntos.setVisibility(View.GONE);
        }
    }


    /**
     * Actualiza la cantidad de una combinación y recalcula la línea.
     *
     * @param cantidad Nueva cantidad de la combinación.
     * @param posicion Posición de la combinación, empezando en 1.
     */
    private void actualizarCantidadCombinacion(BigDecimal cantidad, int posicion) {
        // `posicion` counts adapter rows from 1 (`onItemClick` ignores row 0), so item `posicion -
        // 1` is the same size. Example: row 3 updates `listaCombinaciones[2]` and adapter row 3.
        listaCombinaciones.get(posicion - 1).setMinValue(cantidad.floatValue());
        // The line quantity becomes the sum of all size quantities.
        linea.setThirdTerm(calcularCantidadTotal());
        adaptadorSurtidos.setQuantity(posicion, cantidad.floatValue());
        adaptadorSurtidos.notifyDataSetChanged();
        // Repricing runs unless a fixed price is kept; with the 'tarifa' option the price is
        // always recalculated. Totals are refreshed in both cases.
        if (!precioFijado || ajustes.getRatePriceOption().equals("tarifa")) {
            calcularPrecio(false);
            updatePriceDisplay();
        }
        showTotals(linea.getThirdTerm(), calcularImporte());
    }


    /**
     * Inserta la combinación seleccionada como una nueva línea del documento.
     *
     * @return true si se ha insertado la combinación.
     */
    private boolean insertarCombinacion() {
        // Called from the background thread started by the insert-and-continue button; the Handler
        // in `onClick` shows the result on the main thread.
        database.abrir();
        String nombreCombinacion = linea.getGradeCode();
        LocaleUtils.hideKeyboard(this);
        // `guardarLinea` opens and closes the database itself inside this `abrir`/`cerrar` pair.
        boolean insertada = guardarLinea();
        if (insertada) {
            // lineaAnterior is set before the new line is created, so it is kept even when
            // createNewLine returns null.
            lineaAnterior = linea;
            hayLineaAnterior = true;
            // `createNewLine` gives the next empty line. The article id, status, reference, rate
            // and warehouse are copied so the next colour starts with the same settings.
            DocumentLine nuevaLinea = documento.createNewLine(this, true);
            if (nuevaLinea != null) {
                int idArticulo = linea.getSubjectId();
                char estado = linea.getStatus();
                String referencia = linea.getSummary();
                String codigoArticulo = linea.getComment();
                int tarifa = linea.getRank();
                int almacen = linea.getAttempts();
                linea = nuevaLinea;
                nuevaLinea.setSubjectId(idArticulo);
                linea.setStatus(estado);
                linea.setSummary(referencia);
                linea.setRank(tarifa);
                linea.setAttempts(almacen);
                // The quantity resets to 1 unless the client has own article codes.
                if (!usaCodigosPropios()) {
                    linea.setThirdTerm(1.0F);
                }
                // In box mode the default from `getDocDefaultQuantities` applies: 'cajas' gives 1
                // box of `unitsPerBox` units, anything else 0 boxes and 1 unit. Example: 12 per
                // box with 'cajas' sets 1, 12 and 12.
                if (!usaCodigosPropios() && modoUnidadesCaja) {
                    try {
                        float unidadesCaja = database.listByKeyAndName(linea.getSubjectId(),
                                linea.getSectionCode() == null ? "   " : linea.getSectionCode()).get(0).getUnitsPerBox();
                        if (ajustes.getDocDefaultQuantities().equals("cajas")) {
                            linea.setFirstTerm(1.0F);
                            linea.setSecondTerm(unidadesCaja);
                            linea.setThirdTerm(unidadesCaja);
                        } else {
                            linea.setFirstTerm(0.0F);
                            linea.setSecondTerm(1.0F);
                            linea.setThirdTerm(1.0F);
                        }
                    } catch (Exception e) {
                        // When the size list is empty or the lookup fails, `get(0)` throws and
                        // only the second term is set to 0.
                        linea.setSecondTerm(0.0F);
                    }
                }
                String mensaje = String.format(getResources()
                        .getString(R.string.toast_info_combinacion_insertada),
                        nombreCombinacion == null ? "" : nombreCombinacion);
                Snackbar snackbar = Snackbar.make(coordinador, mensaje, Snackbar.LENGTH_SHORT);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                        .setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                snackbar.show();
                // Size quantities and amounts are cleared so the next colour starts empty.
                List<DocumentItem> combinaciones = this.listaCombinaciones;
                if (combinaciones != null && combinaciones.size() > 0) {
                    for (int i = 0; i < this.listaCombinaciones.size(); i++) {
                        this.listaCombinaciones.get(i).setMinValue(0.0F);
                        this.listaCombinaciones.get(i).setThreshold(0.0);
                    }
                }
                // Makes `onBackPressed` return 1552 instead of RESULT_CANCELED, telling the caller
                // that a line was added.
                combinacionInsertada = true;
            } else {
                // A failed `createNewLine` reports failure even though the previous line has
                // already been saved.
                insertada = false;
            }
        }
        database.cerrar();
        return insertada;
    }


    /**
     * View model para la carga de los adjuntos de la línea.
     */
    public static class AdjuntosViewModel extends ViewModel {
        /**
         * Created on the first `getAdjuntos` call and filled from a background thread, like
         * `lineas` in LineasViewModel.
         */
        private MutableLiveData<List<DocumentSection>> adjuntos;
        private int ejercicio;
        private int serie;
        private int numero;
        private int posicion;
        private char tipo;

        /**
         * Starts a plain background thread for each call, with no handle kept.
         */
        private void startLoading(Context contexto) {
            new Thread(() -> cargarDesdeBd(contexto)).start();
        }

        private LiveData<List<DocumentSection>> getAdjuntos(Context contexto, Document documento, int posicion) {
            // The first call stores the query keys and starts the load; later calls return the
            // same LiveData.
            if (adjuntos == null) {
                adjuntos = new MutableLiveData<>();
                readParams(documento, posicion);
                startLoading(contexto);
            }
            return adjuntos;
        }

        /**
         * Carga los adjuntos desde la base de datos y los publica en la colección.
         */
        private void cargarDesdeBd(Context contexto) {
            DatabaseFacade db = DatabaseFacade.getInstance(contexto);
            db.open();
            // Arguments go in the order year, number, type, series and position.
            List<DocumentSection> lista = db.getAdjuntosLinea(ejercicio, numero, tipo, serie, posicion);
            db.close();
            // `postValue` because this runs off the main thread.
            adjuntos.postValue(lista);
        }

        private void readParams(Document documento, int posicion) {
            ejercicio = documento.getYear();
            serie = documento.getSeries();
            numero = documento.getNumber();
            tipo = documento.getType();
            this.posicion = posicion;
        }
    }


    /**
     * Guarda toda la línea en la base de datos.
     * @return Un dato que indica si la línea se ha guardado correctamente
     */
    private boolean guardarLinea(){
        // Returns true only when every step ran and the transaction was marked successful. Any
        // exception is printed and the transaction ends without `markTransactionSuccessful`, so
        // its writes are not committed.
        boolean resultado=false;
        database.open();
        try {
            database.beginTransaction();
            // When modifying, the stored size details are deleted first so the loop below writes
            // the current set. `accion` has to be set before this runs.
            if (accion.equals("documento_modificar_linea")){
                database.deleteDocumentLineDetails(linea.getCode(),linea.getDecimals(),linea.getQuantity(),linea.getKind(),linea.getCount());
            }
            BigDecimal total= BigDecimal.ZERO;
            BigDecimal porcentajeRecargo;
            BigDecimal precioLinea;

            // From the history, an article without sizes writes no size details.
            if(desdeHistorico && !articulo.hasSizes()){
                precioLinea= NumberFormatter.floatToBigDecimal(linea.getThirdTerm());
            }else{
                if(articulo.hasSizes()){
                    // Each size is written with its own price and quantity. The discount is read
                    // from `etDescuento`'s text, not from the line.
                    for(int i=0;i<this.listaCombinaciones.size();i++){
                        DocumentItem detalle=this.listaCombinaciones.get(i);
                        // Each size's price is scaled to the company price decimals, then reduced
                        // by the percentage in the discount field. For example, a price of 20.00 at 15
                        // % gives 15/100 = 0.15 and 20.00 − 20.00 × 0.15 = 17.00, so the amount is
                        // 17.00 × quantity. The fraction is rounded to the price decimals with
                        // NumberFormatter.roundingMode, so with 2 decimals a 12.5 % fraction of
                        // 0.125 keeps only two decimals.
                        precioLinea=NumberFormatter.floatToScaledBigDecimal(
                                detalle.getMaxValue(),ajustes.getCompanyPriceDecimals());
                        porcentajeRecargo=NumberFormatter.stringToBigDecimal(etDescuento.getText().toString());
                        // A zero or negative percentage leaves the price as it is.
                        if(porcentajeRecargo.compareTo(BigDecimal.ZERO)>0) {
                            precioLinea =precioLinea.subtract(precioLinea
                                    .multiply(
                                            porcentajeRecargo.divide(NumberFormatter.intToBigDecimal(100), ajustes.getCompanyPriceDecimals(),
                                                    NumberFormatter.roundingMode)));
                        }
                        // Threshold stores price × quantity for the size; continuing the example,
                        // 17.00 × 3 units stores 51.00.
                        detalle.setThreshold(precioLinea.multiply(NumberFormatter.floatToBigDecimal(detalle.getMinValue())).doubleValue());
                        // `insertOrUpdate` receives whether this is a new line.
                        database.insertOrUpdate(detalle,accion.equals("documento_nueva_linea"));
                        total=total.add(NumberFormatter.floatToBigDecimal(detalle.getMinValue()));
                    }
                }else{
                    total.add(NumberFormatter.floatToBigDecimal(linea.getThirdTerm()));
                }
            }

            // The description comes from the free-text field for free lines and from the article
            // for the rest.
            if(linea.isFreeLine()){
                linea.setGradeCode(etConceptoLibre.getText().toString());
            }else{
                linea.setGradeCode(articulo.getDescription());
            }

            // The client row for size 0 gives the client's own article code, stored in the line
            // notes; null when there is none.
            ArticleColorEntity condicion=database.getRow(articulo.getId(),
                    (linea.getSectionCode() != null) ? linea.getSectionCode() : "   ",
                    documento.getHeaderId(),0);
            linea.setNotes((condicion!=null)?condicion.getClientCode():null);

            // With VAT per article, the tax row gives VAT (min grade) and surcharge (max grade),
            // each only when the document's percentage of that kind is positive. Example: document
            // VAT 21, surcharge 0 and a row 10/1.4 give penalty 10 and bonus 0. Otherwise the
            // document's percentages are copied.
            if(ajustes.isVatPerArticle() && (database.findByName(articulo.getIva()))!=null && !linea.isFreeLine()){
                TaxRate exencion=database.findByName(articulo.getIva());
                if (documento.getIvaPercent() > 0)
                    linea.setPenalty(exencion.getMinGrade());
                else
                    linea.setPenalty(0);
                if (documento.getRecargoPercent() > 0)
                    linea.setBonus(exencion.getMaxGrade());
                else
                    linea.setBonus(0);
            }else{
                linea.setPenalty(documento.getIvaPercent());
                linea.setBonus(documento.getRecargoPercent());
            }
            // Observations are taken from the field at save time.
            linea.setRemarks(campoObservaciones.getText().toString());
            // Weight stores the line amount from `calcularImporte`, rounded to `decimalPlaces`.
            linea.setWeight(calcularImporte().doubleValue());
            // With automatic lots, a line without a lot gets a code for the document date plus
            // `getLotCodeDays` and an expiry of the date plus `getLotExpiryDays`. Cloning keeps
            // the document's own date unchanged; with 5 and 30 days, day D gives a code for D+5
            // and an expiry of D+30.
            if (ajustes.isCompanyAutoLot()) {
                if (linea.getCourseName() == null) {
                    Calendar fecha = (Calendar) documento.getDate().clone();
                    fecha.add(Calendar.DAY_OF_MONTH, ajustes.getLotCodeDays());
                    String diaClave = DateUtils.formatDateCode(fecha);
                    linea.setCourseName(diaClave);

                    fecha = (Calendar) documento.getDate().clone();
                    fecha.add(Calendar.DAY_OF_MONTH, ajustes.getLotExpiryDays());
                    linea.setDate(fecha);
                }
            }
            // The same flag decides insert or update for the line header.
            boolean nueva=accion.equals("documento_nueva_linea");
            database.saveSchedule(linea,nueva);
            // Marks the transaction successful only after every write above succeeded.
            database.markTransactionSuccessful();
            resultado = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // `endTransaction` runs in every case, committing or rolling back as marked.
            database.endTransaction();
        }
        database.close();

        return resultado;
    }



    /**
     * Asigna el precio y la cantidad de las diferentes líneas. Una vez asignado el precio se
     * actualiza el importe total con el que se habilita la acción para guardar la línea.
     *
     * @param cantidad La cantidad del artículo o el total de los surtidos
     * @param precio El precio del artículo
     * @param position La posición del surtido al que se actualiza la cantidad. Es -10 cuando se trata de un solo
     * registro y no hay surtidos
     */
    private void actualizarPrecioCantidad(double cantidad, float precio, int position) {

        // Called by the boxes/units dialogs through `onAcceptConfirmed`, `onNextConfirmed` and
        // `onPreviousConfirmed`. The first value ends up as boxes and the second, named `precio`,
        // as units.
        BigDecimal decimalCantidad= NumberFormatter.doubleToBigDecimal(cantidad);
        // -10 marks an article-level edit started from the boxes or units field (see `onClick`).
        if (position == -10) {
            //Modificación a nivel de artículo, la cantidad es la cantidad total del artículo
            linea.setFirstTerm(decimalCantidad.floatValue());
            // For an article-level edit the second value is the units. etCajas shows the boxes and
            // etUnidades the units, both formatted with the quantity decimals.
            linea.setThirdTerm(precio);
            // Boxes and units are shown with the quantity decimals.
            etCajas.setText(NumberFormatter.formatDouble(decimalCantidad.doubleValue(), ajustes.getCompanyQuantityDecimals(),true));
            etUnidades.setText(NumberFormatter.formatFloat(precio, ajustes.getCompanyQuantityDecimals(),true));
        } else {
            // The item's mean keeps the boxes and its min value the units, and the adapter row
            // shows both.
            listaCombinaciones.get(position-1).setMean(decimalCantidad.doubleValue());
            listaCombinaciones.get(position-1).setMinValue(precio);
            adaptadorSurtidos.setLineValues(position, decimalCantidad.doubleValue(), precio);
            adaptadorSurtidos.notifyDataSetChanged();
        }
        // For articles with sizes this replaces the units set above with the sum over all sizes.
        linea.setThirdTerm(calcularCantidadTotal());

        // `calcularPrecio(true)` reprices for the new quantity, since tiers and offers depend on
        // it, and refreshes the badge.
        calcularPrecio(true);
        showTotals(linea.getThirdTerm(), calcularImporte());
    }



    /**
     * Asigna el precio y la cantidad de las diferentes líneas. Una vez asignado el precio se
     * actualiza el importe total con el que se habilita la acción para guardar la línea.
     *
     * @param cantidad La cantidad del artículo o el total de los surtidos
     * @param precio El precio del artículo
     * @param position La posición del surtido al que se actualiza la cantidad. Es -10 cuando se trata de un solo
     * registro y no hay surtidos
     * @return true cuando el precio del surtido supera el precio mínimo
     */
    private boolean actualizarLinea(double cantidad, float descuento, float precio, int position) {
        // Returns false, with nothing changed, when a size row's price is below that size's
        // minimum; callers then stay on the current dialog.
        BigDecimal cantidadDecimal= NumberFormatter.doubleToBigDecimal(cantidad);
        boolean operacionCorrecta=true;

        // Article level: no minimum price check; the second argument becomes the units.
        if(position==-10) {
            //Modificación a nivel de artículo, la cantidad es la cantidad total del artículo
            linea.setFirstTerm(cantidadDecimal.floatValue());
            linea.setThirdTerm(descuento);
            etCajas.setText(NumberFormatter.formatDouble(cantidadDecimal.doubleValue(), ajustes.getCompanyQuantityDecimals(), true));
            etUnidades.setText(NumberFormatter.formatFloat(descuento, ajustes.getCompanyQuantityDecimals(), true));
        }else{
            // The line discount is the percentage taken off the price when comparing with the
            // minimum.
            float baseGravable=linea.getWritten();
            String talla=((linea.getSectionCode()==null)?"   ":linea.getSectionCode());
            // The item's weight is its size id, used to find that size's price row.
            int artIndex = listaCombinaciones.get(position - 1).getWeight();
            operacionCorrecta = validarPrecioMinimo(precio, baseGravable, talla, artIndex);
            if (operacionCorrecta) {
                listaCombinaciones.get(position - 1).setMean(cantidadDecimal.doubleValue());
                listaCombinaciones.get(position - 1).setMinValue(descuento);
                listaCombinaciones.get(position - 1).setMaxValue(precio);
                adaptadorSurtidos.setLineValues(position, cantidadDecimal.doubleValue(), descuento);
                adaptadorSurtidos.notifyDataSetChanged();
            }
        }
        // Totals and price are refreshed only when the values were accepted.
        if(operacionCorrecta) {
            linea.setThirdTerm(calcularCantidadTotal());
            calcularPrecio(true);
            showTotals(linea.getThirdTerm(), calcularImporte());
        }

        return operacionCorrecta;
    }



    /**
     * Actualiza una línea a nivel de talla
     *
     */
    private void actualizarLineaTalla(float cantidad, float precio, int position) {
        // Called by QuantityPriceDialog through `onAccept`, `onNext` and `onPrevious` with one
        // size's quantity and price.
        float baseGravable=linea.getWritten();
        String talla=((linea.getSectionCode()==null)?"   ":linea.getSectionCode());

        //Validación de precio mínimo
        int artIndex=listaCombinaciones.get(position-1).getWeight();
        // If the price is below the minimum, a warning dialog shows and the size keeps its values;
        // the navigation callbacks still move on to the next dialog.
        boolean operacionCorrecta=validarPrecioMinimo(precio, baseGravable, talla,artIndex);
        if(operacionCorrecta){
            listaCombinaciones.get(position-1).setMinValue(cantidad);
            listaCombinaciones.get(position - 1).setMaxValue(precio);
            adaptadorSurtidos.setPrice(position, precio);
            adaptadorSurtidos.setQuantity(position, cantidad);
            adaptadorSurtidos.notifyDataSetChanged();
            linea.setThirdTerm(calcularCantidadTotal());
            calcularPrecio(true);
            showTotals(linea.getThirdTerm(), calcularImporte());
        }
    }


    /**
     * Comprueba si el precio de cada surtido es válido en base al precio mínimo fijado en el control
     * de precios del artículo seleccionado (particularizado por talla).
     *
     * @param baseGravable El porcentaje que se descuenta del precio
     * @param talla El color de la línea
     * @return true cuando los precios son correctos
     */
    private boolean validarPrecioMinimoTalla( float baseGravable, String talla) {
        // Used for discount changes on size-priced articles. Each size's price after the discount
        // is checked against that size's minimum, stopping at the first failure. Example: 20.00 at
        // 15 % is 17.00; a minimum of 18.00 fails and the dialog names that size.
        boolean resultado = true;
        // A line without an article (subject id 0) is always accepted.
        if (linea.getSubjectId() != 0) {
            if (listaCombinaciones != null && listaCombinaciones.size()>0) {
                database.open();
                for (int i=0;i<listaCombinaciones.size();i++) {
                    // The minimum price is looked up per size id within the line's rate.
                    SalePrice umbral = database.getRecord(linea.getSubjectId(), talla, listaCombinaciones.get(i).getWeight(),
                            linea.getRank());
                    float importeBaseGravable = 0;
                    if (baseGravable > 0) {
                        importeBaseGravable = listaCombinaciones.get(i).getMaxValue() * (baseGravable / 100);
                    }
                    if (umbral != null && umbral.getMinimumPrice() > 0) {
                        //Hay definido un control de precios
                        if ((listaCombinaciones.get(i).getMaxValue() - importeBaseGravable) < umbral.getMinimumPrice()) {
                            String descripcion = getString(es.brasalor.mobile.R.string.dialog_documento_linea_precio_minimo_talla_mensaje);
                            MessageDialogFragment.newInstance(
                                    getString(es.brasalor.mobile.R.string.dialog_documento_linea_precio_minimo_titulo),
                                    String.format(descripcion, listaCombinaciones.get(i).getLabel(),
                                            NumberFormatter.formatFloatDecimal(umbral.getMinimumPrice(),ajustes.getCompanyPriceDecimals(),true)
                                            ),
                                    getString(es.brasalor.mobile.R.string.boton_aceptar))
                                    .show(getSupportFragmentManager(),"dialog_precio_minimo");
                            resultado = false;
                            break;
                        }
                    }
                }
                database.close();
            }
        }
        return resultado;
    }


    /**
     * Comprueba si el precio introducido es válido en base al precio mínimo fijado en el control
     * de precios.
     *
     * @param precio El precio introducido
     * @param posicion El número de surtido en el que se hicieron los cambios
     * @return true cuando el precio introducido es correcto
     */
    private boolean validarPrecioMinimo(float precio, float baseGravable, String talla, int posicion) {
        // Skipped for lines without an article and for promotion lines (origin 'X'). `posicion` is
        // the size id, and 0 for prices per colour.
        if (linea.getSubjectId() != 0 && linea.getModality()!='X') {
            database.open();
            SalePrice umbral = database.getRecord(linea.getSubjectId(), talla, posicion,
                    linea.getRank());
            database.close();

            float importeBaseGravable = 0;
            if (baseGravable > 0) {
                // Example: price 10.00 at 25 % takes 2.50 off, so 7.50 is compared; a minimum of
                // 8.00 rejects it and shows the dialog.
                importeBaseGravable = (baseGravable / 100) * precio;
            }

            // Only a positive minimum counts; a row without one accepts any price.
            if (umbral != null && umbral.getMinimumPrice() > 0 && (precio - importeBaseGravable) < umbral.getMinimumPrice()) {
                //Hay definido un control de precios
                String descripcion = getString(es.brasalor.mobile.R.string.dialog_documento_linea_precio_minimo_mensaje);
                MessageDialogFragment.newInstance(
                        getString(es.brasalor.mobile.R.string.dialog_documento_linea_precio_minimo_titulo),
                        String.format(descripcion, NumberFormatter.formatFloatDecimal(umbral.getMinimumPrice(),ajustes.getCompanyPriceDecimals(),true)
                        ),
                        getString(es.brasalor.mobile.R.string.boton_aceptar))
                        .show(getSupportFragmentManager(),"dialog_precio_minimo");
                return false;
            }
        }
        return true;
    }


    /**
     * Vuelve a cargar los adjuntos cuando ha terminado la sincronización.
     */
    private boolean procesarMensajeAdjuntos(Message message) {
        // Message 1 is sent by `sincronizarAdjuntos` when it finishes; other codes are ignored.
        // Returning false lets the Handler's own `handleMessage` run as well.
        if (message.what == 1) {
            lineasViewModel.startLoading(this);
        }
        return false;
    }


    /**
     * Marca los adjuntos que están en la carpeta remota, añade los archivos remotos que todavía no están
     * registrados y quita la ubicación de los adjuntos cuyo archivo local ya no existe.
     */
    private void sincronizarAdjuntos(List adjuntos, Handler handler, List archivos) {
        // Runs from the Drive listing's success listener, on the main thread, so the database work
        // here is synchronous.
        database.open();
        // Pass 1: each stored attachment is marked available (1) when a remote file has the same
        // name, and 0 otherwise, and the flag is saved. The name is the only match key, so files
        // with equal names count as one.
        if (adjuntos.size() > 0) {
            Iterator iterator = adjuntos.iterator();
            while (iterator.hasNext()) {
                AttachmentBase adjunto = (DocumentSection) iterator.next();
                Iterator iteratorArchivos = archivos.iterator();
                boolean enCarpeta = false;
                while (iteratorArchivos.hasNext()) {
                    if (((DriveFile) iteratorArchivos.next()).getName().equals(adjunto.getNombre())) {
                        enCarpeta = true;
                        break;
                    }
                }
                if (enCarpeta) {
                    adjunto.setDisponible(1);
                } else {
                    adjunto.setDisponible(0);
                }
                database.updateAttachmentAvailable(adjunto.getId(), enCarpeta);
            }
        }
        // Pass 2: each remote file with no stored attachment of that name is inserted with
        // available 1 and added to the list, so pass 3 checks it too.
        for (DriveFile archivo : (List<DriveFile>) archivos) {
            Iterator iterator = adjuntos.iterator();
            boolean registrado = false;
            while (iterator.hasNext()) {
                AttachmentBase adjunto = (DocumentSection) iterator.next();
                if (archivo.getName().equals(adjunto.getNombre())) {
                    registrado = true;
                    break;
                }
            }
            if (!registrado) {
                // The owner value falls back to 0 when the remote file has no owner.
                DocumentSection nuevo = new DocumentSection(0, documento.getYear(), documento.getSeries(),
                        documento.getNumber(), documento.getType(), linea.getCount(), archivo.getName(),
                        archivo.getMimeType(), null, archivo.getId(), linea.getNote2(), archivo.getWebViewLink(),
                        archivo.getIconLink(), 0,
                        archivo.getOwner() != null ? archivo.getOwner().getValue() : 0L, 1,
                        archivo.getSize(), archivo.getDescription());
                database.insertDocumentFile(nuevo);
                adjuntos.add(nuevo);
            }
        }
        // Pass 3: an attachment whose local URI is missing, cannot be opened or no longer exists
        // loses its location and is saved again, so the menu offers download instead of open.
        Iterator iterator = adjuntos.iterator();
        while (iterator.hasNext()) {
            AttachmentBase adjunto = (DocumentSection) iterator.next();
            boolean existe;
            if (adjunto.getUbicacion() != null) {
                try {
                    DocumentFile archivoLocal = DocumentFile.fromSingleUri(this, Uri.parse(adjunto.getUbicacion()));
                    if (archivoLocal != null) {
                        existe = archivoLocal.exists();
                    } else {
                        existe = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    existe = false;
                }
            } else {
                existe = false;
            }
            if (!existe) {
                adjunto.setUbicacion(null);
                database.saveAlarm(adjunto);
            }
        }
        database.close();
        // Makes `procesarMensajeAdjuntos` reload the list.
        handler.sendEmptyMessage(1);
    }


    /**
     * Muestra la barra de acción de adjuntos con una operación pendiente de la línea: sin cancelar.
     */
    private void mostrarLineaBloqueada() {
        // Used when the database reports a pending operation for the line. The cancel button is
        // hidden in this state, and this takes priority over `mostrarSincronizando`.
        findViewById(R.id.lytDocLineaAccionAdjuntos).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvDocLineaAccionAdjuntos)).setText(getString(R.string.drive_servicio_enqued));
        ((ProgressBar) findViewById(R.id.pbDocLineaAccionAdjuntos)).setIndeterminate(true);
        findViewById(R.id.btnDocLineaCancelarAccionAdjuntos).setVisibility(View.GONE);
    }


    /**
     * Muestra la barra de acción de adjuntos mientras sigue un trabajo de Drive de la línea.
     */
    private void mostrarSincronizando() {
        // Leaves the cancel button as it is; each observer sets its click handler when it sees
        // RUNNING.
        findViewById(R.id.lytDocLineaAccionAdjuntos).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvDocLineaAccionAdjuntos)).setText(getString(R.string.drive_action));
        ((ProgressBar) findViewById(R.id.pbDocLineaAccionAdjuntos)).setIndeterminate(true);
    }


    /**
     * Muestra la lista de adjuntos o el texto de lista vacía.
     */
    private void mostrarAdjuntos(TextView tvVacio, ProgressBar progreso, List adjuntos) {
        // Copying keeps the posted list itself unchanged when the placeholder is appended.
        adjuntos = new ArrayList<>(adjuntos);
        adaptadorAdjuntos.setItems(adjuntos);
        adaptadorAdjuntos.notifyDataSetChanged();
        if (editable) {
            // Editable lines get an 'insertar' placeholder with id -1 that opens the add-file
            // menu. With it the list counts as non-empty, so the empty text stays hidden even with
            // no attachments.
            adjuntos.add(new DocumentSection(-1, -1, -1, -1, '*', -1, null, "insertar"));
        }
        if (adjuntos.size() > 0) {
            lstAdjuntos.setVisibility(View.VISIBLE);
            tvVacio.setVisibility(View.GONE);
        } else {
            lstAdjuntos.setVisibility(View.GONE);
            tvVacio.setVisibility(View.VISIBLE);
        }
        // The progress bar is hidden once any list has arrived.
        progreso.setVisibility(View.GONE);
    }


    /**
     * Clears the highlighted size row; -1 means no row is selected.
     */
    private void limpiarSeleccion() {
        adaptadorSurtidos.setSelectedPosition(-1);
        adaptadorSurtidos.notifyDataSetChanged();
    }


    /**
     * Returns the launching intent as result data, so the caller gets its own extras back, and
     * closes with the slide animation.
     */
    private void cerrarConResultado(int resultado) {
        LocaleUtils.hideKeyboard(this);
        setResult(resultado, getIntent());
        finish();
        overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_left, es.brasalor.mobile.R.anim.slide_to_right);
    }


    /**
     * Abre el dialog de introducción de cantidad (y precio, si el artículo tiene precios por talla) del surtido.
     * Los botones de navegación se habilitan según la posición del surtido en la lista.
     */
    private void mostrarDialogoCantidadSurtido(int position, DocumentItem detalle) {
        // Picks one of four dialogs. From the history: boxes with price for size pricing,
        // otherwise boxes only. Otherwise: quantity with price for size pricing, otherwise a plain
        // quantity dialog. Each enables previous and next according to the row.
        String color = "   ";
        boolean ultimo = false;
        if (desdeHistorico) {
            if (articulo.hasSizePrices()) {
                database.open();
                SalePrice umbral = database.getRecord(linea.getSubjectId(),
                        linea.getSectionCode() != null ? linea.getSectionCode() : color, detalle.getWeight(), linea.getRank());
                database.close();
                // The suggested price is the size's tariff price, 0 when there is none.
                float precioMinimo = umbral != null ? umbral.getPrice() : 0.0F;
                boolean primero;
                // With the stock filter, first and last are judged within `colorIndexes`. Example:
                // indexes [2, 5, 7] and row 7 give pos 2, so it is last; row 2 gives pos 0, so it
                // is first. Otherwise row 1 is first and the row equal to the grid's child count
                // minus one is last.
                if (soloStock) {
                    int pos = colorIndexes.indexOf(position);
                    primero = pos == 0;
                    if (pos >= colorIndexes.size() - 1) {
                        ultimo = true;
                    }
                } else {
                    primero = position == 1;
                    if (gridTallas.getChildCount() - 1 == position) {
                        ultimo = true;
                    }
                }
                // The dialog gets the size label, boxes, deviation, units, both decimal settings,
                // the price, the suggested price and whether the price may be changed.
                CajasPrecioDialog dialogoCajas = CajasPrecioDialog.newInstance(ajustes.getCompanySizeDesc() + " " +
                        detalle.getLabel(), detalle.getMean(), detalle.getDeviation(), detalle.getMinValue(),
                        -1, ajustes.getCompanyQuantityDecimals(), detalle.getMaxValue(),
                        precioMinimo, -1, ajustes.getCompanyPriceDecimals(),
                        ajustes.isPermModPrice(), "cajas", position, !ultimo, !primero);
                dialogoCajas.setListener(this);
                dialogoCajas.show(getSupportFragmentManager(), "dialog_cajas_cantidad_precio");
            } else {
                boolean primero;
                if (soloStock) {
                    int pos = colorIndexes.indexOf(position);
                    primero = pos == 0;
                    if (pos >= colorIndexes.size() - 1) {
                        ultimo = true;
                    }
                } else {
                    primero = position == 1;
                    if (gridTallas.getChildCount() - 1 == position) {
                        ultimo = true;
                    }
                }
                // The position passed here comes back in the dialog callbacks as `currentItemId`
                // or `position`.
                QuantityDialog dialogo = QuantityDialog.newInstanceWithNav(ajustes.getCompanySizeDesc() + " " +
                        detalle.getLabel(), detalle.getMean(), detalle.getDeviation(), detalle.getMinValue(),
                        -1, ajustes.getCompanyQuantityDecimals(), "cajas", position, !ultimo, !primero);
                dialogo.setListener(this);
                dialogo.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");
            }
        } else if (articulo.hasSizePrices()) {
            database.open();
            ArticleColorEntity condicion = database.getRow(articulo.getId(),
                    linea.getSectionCode() != null ? linea.getSectionCode() : "   ", documento.getHeaderId(),
                    detalle.getWeight());
            SalePrice umbral = database.getRecord(linea.getSubjectId(),
                    linea.getSectionCode() != null ? linea.getSectionCode() : color, detalle.getWeight(), linea.getRank());
            database.close();
            // A positive client price for the size takes priority over the tariff price.
            float precioMinimo = condicion != null && condicion.getPrice() > 0.0F ? condicion.getPrice()
                    : umbral != null ? umbral.getPrice() : 0.0F;
            boolean primero;
            if (soloStock) {
                int pos = colorIndexes.indexOf(position);
                primero = pos == 0;
                if (pos >= colorIndexes.size() - 1) {
                    ultimo = true;
                }
            } else {
                primero = position == 1;
                ultimo = gridTallas.getChildCount() - 1 == position;
            }
            QuantityPriceDialog df = QuantityPriceDialog.newInstance(ajustes.getCompanySizeDesc() + " " +
                    detalle.getLabel(), detalle.getMinValue(), -1, ajustes.getCompanyQuantityDecimals(),
                    detalle.getMaxValue(), precioMinimo, -1, ajustes.getCompanyPriceDecimals(),
                    ajustes.isPermModPrice(), "unidades", position, !ultimo, !primero);
            df.setListener(this);
            df.show(getSupportFragmentManager(), "dialog_cantidad_precio");
        } else {
            boolean primero;
            if (soloStock) {
                int pos = colorIndexes.indexOf(position);
                primero = pos == 0;
                if (pos >= colorIndexes.size() - 1) {
                    ultimo = true;
                }
            } else {
                primero = position == 1;
                if (gridTallas.getChildCount() - 1 == position) {
                    ultimo = true;
                }
            }
            // The row travels as a string and comes back as `data` in the CantidadListener
            // callbacks, where `Integer.parseInt` restores it.
            CantidadDialog dialogo = CantidadDialog.newInstance(ajustes.getCompanySizeDesc() + " " + detalle.getLabel(),
                    getString(es.brasalor.mobile.R.string.dialog_cantidad_talla_articulo_mensaje), detalle.getMinValue(), -1,
                    ajustes.getCompanyQuantityDecimals(), Integer.toString(position), "dialog_cantidad_talla",
                    !ultimo, !primero);
            dialogo.setListener(this);
            dialogo.show(getSupportFragmentManager(), "dialog_introducir_cantidad");
        }
    }


    /**
     * Selecciona el color de la posición indicada: muestra su imagen, actualiza los surtidos o el precio de la
     * línea y las existencias del almacén.
     */
    private void seleccionarColor(int position) {
        // The database stays open for the whole method; `calcularPrecio` and `refrescarVista`
        // inside it open and close it themselves.
        database.open();
        ArticleColor item = adaptadorColores.getItem(position);
        // A null item clears the colour; then only the image changes, to the error drawable, and
        // the rest is skipped.
        linea.setSectionCode(item != null ? item.getCodigo() : null);
        rutaImagen = item != null ? item.getImagen() : null;
        if (rutaImagen != null) {
            // Only the file name of the stored path is used, resolved under the items pictures
            // directory.
            String ruta = FileTools.getItemsPicturesDir(getApplicationContext()) + new File(rutaImagen).getName();
            Picasso.get().load(new File(ruta)).into(imageView);
        } else {
            Picasso.get().load(es.brasalor.mobile.R.drawable.img_photo_error).into(imageView);
        }
        if (item != null) {
            // The price is recalculated for the new colour before the size prices below are set
            // from it.
            calcularPrecio(false);
            String codigo = item.getCodigo();
            String descripcion = database.findByKey2(codigo).getDescription();
            tvColorSeleccionado.setText(Html.fromHtml(String.format(getString(es.brasalor.mobile.R.string.format_color_seleccionado),
                    ajustes.getCompanyColorDesc(), codigo, descripcion == null || descripcion.isEmpty() ? "" : descripcion)));
            adaptadorColores.setSelectedPosition(position);
            adaptadorColores.notifyDataSetChanged();
            if (articulo.hasSizes()) {
                // With the stock filter, `colorIndexes` is rebuilt for this colour; when no sizes
                // are listed the old indexes stay.
                if (soloStock) {
                    List<SizeVariant> tallas = database.listSizes(articulo.getId(),
                            linea.getSectionCode() != null ? linea.getSectionCode() : "   ");
                    if (tallas.size() > 0) {
                        colorIndexes = indicesConStock(tallas);
                    }
                }
                for (int i = 0; i < listaCombinaciones.size(); i++) {
                    float precio = linea.getAverage();
                    // With prices by size, each size takes its tariff price (PVP) unless the price
                    // type is 'O'; otherwise every size keeps the line's price.
                    if (linea.getModality() != 'O' && articulo.hasSizePrices()) {
                        SalePrice umbral = database.getRecord(articulo.getId(), linea.getSectionCode() != null ? linea.getSectionCode() : "   ",
                                listaCombinaciones.get(i).getWeight(), linea.getRank());
                        if (umbral != null) {
                            precio = umbral.getPrice();
                        }
                    }
                    // Each item is tied to the current line number.
                    listaCombinaciones.get(i).setFinish(linea.getCount());
                    listaCombinaciones.get(i).setMaxValue(precio);
                }
                if (usaSurtido) {
                    ((TextView) findViewById(es.brasalor.mobile.R.id.tvSpnDocLineaSurtidoText))
                            .setText(getString(es.brasalor.mobile.R.string.valor_ninguno));
                }
                // The adapter filters its rows by the new colour code.
                if (adaptadorSurtidos != null) {
                    adaptadorSurtidos.setFilter(item.getCodigo());
                    adaptadorSurtidos.notifyDataSetChanged();
                }
            } else {
                // Articles without sizes show the stock of this colour for size 0.
                actualizarExistencias(articulo.getId(), item.getCodigo(), 0);
                if (desdeHistorico) {
                    etCajas.setText(NumberFormatter.formatFloat(linea.getFirstTerm(), ajustes.getCompanyQuantityDecimals(), true));
                    etUnidades.setText(NumberFormatter.formatFloat(linea.getThirdTerm(), ajustes.getCompanyQuantityDecimals(), true));
                }
            }
            // Stock display per setting: 'disponible', 'disponible_sincompras', or the physical
            // stock for anything else.
            if (ajustes.isCompanyShowStock() && editable && !linea.isFreeLine()) {
                Warehouse almacen = database.getInfo(linea.getAttempts());
                if (almacen != null) {
                    StockInfo existencia = database.findOneByArticuloIDAndColor(linea.getSubjectId(), item.getCodigo(),
                            almacen.getId());
                    if (existencia != null) {
                        String dato = ajustes.getStockDisplay();
                        float existenciaDatoMostrar;
                        if (dato.equals("disponible")) {
                            existenciaDatoMostrar = existencia.getDisponible();
                        } else if (dato.equals("disponible_sincompras")) {
                            existenciaDatoMostrar = existencia.getDisponibleSinCompras();
                        } else {
                            existenciaDatoMostrar = existencia.getStock();
                        }
                        String texto = almacen.getName() + "\n" + existenciaDatoMostrar;
                        tvAlmacenInfo.setText(texto);
                        ((TextView) findViewById(es.brasalor.mobile.R.id.tvSpinnerTextAlmacen)).setText(almacen.getName());
                    }
                }
            }
            // `refrescarVista` replaces `listaCombinaciones` with a freshly loaded list and
            // rebuilds the grids.
            refrescarVista();
            showTotals(calcularCantidadTotal(), calcularImporte());
        }
        database.close();
        if (reiniciarSeleccion) {
            limpiarSeleccion();
        }
    }


    /**
     * Modifica la cantidad de la línea según la operación indicada.
     * @param operacion "restar", "sumar" o "signo"
     */
    private void modificarCantidad(String operacion) {
        // Example: 3 with 'restar' gives 2, with 'signo' gives -3 and with 'sumar' gives 4; an
        // unknown operation reapplies 3.
        float cantidad = linea.getThirdTerm();
        switch (operacion) {
            case "restar":
                cantidad = linea.getThirdTerm() - 1.0F;
                break;
            case "signo":
                cantidad = -linea.getThirdTerm();
                break;
            case "sumar":
                cantidad = linea.getThirdTerm() + 1.0F;
                break;
            default:
                break;
        }
        asignarCantidad(NumberFormatter.floatToBigDecimal(cantidad));
    }


    /**
     * Shows and stores the quantity, reprices unless a modified price is kept, and redraws. Free
     * lines skip both the repricing and the redraw and only update the totals.
     */
    private void asignarCantidad(BigDecimal cantidad) {
        tvCantidad.setText(NumberFormatter.formatFloatDecimal(cantidad.floatValue(), ajustes.getCompanyQuantityDecimals(), true));
        linea.setThirdTerm(cantidad.floatValue());
        if (!linea.isFreeLine()) {
            if (!precioModificado || ajustes.getRatePriceOption().equals("tarifa")) {
                calcularPrecio(false);
            }
            refrescarVista();
        }
        showTotals(linea.getThirdTerm(), calcularImporte());
    }


    /**
     * Calcula la cantidad total de la línea: las unidades, la suma de los surtidos o la cantidad del artículo.
     */
    private float calcularCantidadTotal() {
        // Example: sizes with 2, 0 and 3 units give 5. Without sizes the line's third term is
        // returned in both remaining branches.
        float total;
        if (desdeHistorico && !articulo.hasSizes()) {
            total = linea.getThirdTerm();
        } else if (articulo.hasSizes()) {
            total = 0.0F;
            for (int i = 0; i < listaCombinaciones.size(); i++) {
                total += listaCombinaciones.get(i).getMinValue();
            }
        } else {
            total = linea.getThirdTerm();
        }
        return total;
    }


    /**
     * Calcula el importe de la línea de documento con los datos introducidos
     *
     * @return importe
     */
    private BigDecimal calcularImporte() {
        // The price is scaled to the price decimals and reduced by the discount, with the fraction
        // kept to 10 decimals. Example: 12.50 at 10 % takes 1.25 off, so 11.25 per unit, and 4
        // units give 45.00, finally rounded to `decimalPlaces`.
        BigDecimal importe = BigDecimal.ZERO;
        BigDecimal precioUnidad = NumberFormatter.floatToScaledBigDecimal(linea.getAverage(), ajustes.getCompanyPriceDecimals());
        BigDecimal decuento = NumberFormatter.floatToBigDecimal(linea.getWritten());

        if (decuento.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal des = precioUnidad.multiply(decuento.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
            // The discount per unit is stored as the line's practical value; in the size loop the
            // last size's discount overwrites it.
            linea.setPractical(des.floatValue());
            precioUnidad = precioUnidad.subtract(des);
        }

        // With size items each size uses its own price: amount = Σ quantity × (size price −
        // discount). Example: 2 × 10.00 and 1 × 12.00 at 0 % give 32.00.
        if (listaCombinaciones != null && listaCombinaciones.size() > 0) {
            for (int i = 0; i < listaCombinaciones.size(); i++) {
                DocumentItem sla = listaCombinaciones.get(i);
                BigDecimal importeCombinacion = NumberFormatter.floatToScaledBigDecimal(sla.getMaxValue(), ajustes.getCompanyPriceDecimals());

                if (decuento.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal des = importeCombinacion.multiply(decuento.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
                    linea.setPractical(des.floatValue());
                    importeCombinacion = importeCombinacion.subtract(des);
                }

                importe = importe.add(NumberFormatter.floatToBigDecimal(sla.getMinValue()).multiply(importeCombinacion));
            }
        } else {
            // In box mode without sizes the price multiplies the first term (boxes), otherwise the
            // third term. A sized article with no items gives 0.
            if (modoUnidadesCaja && !articulo.hasSizes()) {
                importe = importe.add(precioUnidad.multiply(NumberFormatter.floatToBigDecimal(linea.getFirstTerm())));
            } else {
                if (!articulo.hasSizes()) {
                    importe = importe.add(NumberFormatter.floatToBigDecimal(linea.getThirdTerm()).multiply(precioUnidad));
                }
            }
        }

        // The result is rounded to the document currency's decimals.
        return importe.setScale(decimalPlaces, NumberFormatter.roundingMode);
    }


    /**
     * Prepara y ejecuta la sincronización de la cuenta, si fuese necesario
     */
    private void prepararSincronizacion() {
        // Si estamos añadiendo una línea nueva, no descargamos nada
        if (!accion.equals("documento_nueva_linea")) {
            // `cargarAdjuntos` sets up `lineasViewModel`, which `procesarMensajeAdjuntos` reloads
            // when synchronisation ends.
            cargarAdjuntos();

            // Sync messages go to procesarMensajeAdjuntos on the thread whose looper creates this Handler.
            Handler.Callback callback = this::procesarMensajeAdjuntos;

            // The Handler is created on the calling thread, the main thread here, so the reload
            // runs there.
            sincronizarCuenta(new Handler(callback));
        }
    }


    /***
     * Refresca los campos de la vista
     */
    private void refrescarVista() {
        // Starts from an empty list so `loadSizeGrid` rebuilds the items. For articles without
        // sizes it stays empty, which `calcularImporte` treats as having no sizes.
        listaCombinaciones = new ArrayList<>();

        // Cargar grid de colores
        if (articulo.hasColors()) {
            // `loadColorGrid` may give a line without a colour the first listed colour.
            loadColorGrid();
        }

        // Los precios solo se recalculan en líneas nuevas o después de la primera carga
        if (fromCache || (!accion.equals("documento_nueva_linea") && primeraCarga)) ;
        else {
            if (desdeHistorico && ajustes.getRatePriceOption().equals("historico")) {
                linea.setModality('H');
            } else {
                if (!linea.isPassed() && !linea.isArchived()) {
                    calcularPrecio(true);
                }
            }
        }

        // Badge and unit price are drawn from the line's current origin.
        updatePriceDisplay();

        if (articulo.hasSizes()) {
            // Cargar grid de tallas
            loadSizeGrid();
        } else {
            database.open();
            List<SizeVariant> listaTallas = database.listByKeyAndName(articulo.getId(), linea.getSectionCode() != null ? linea.getSectionCode() : "   ");
            database.close();

            // Box mode is decided from the variants of the line's colour.
            if (listaTallas.size() > 0) {
                // Si los puntos de todas las tallas = 0 las líneas se tratan como unidades individuales
                modoUnidadesCaja = ArticleLine.hasPositiveScore(listaTallas);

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

                        // A scanned barcode sets the boxes from its box factor and the units from
                        // its unit factor, or box factor × units per box when the unit factor is
                        // 0. Example: factor 2, unit factor 0 and 6 per box give 2 boxes and 12
                        // units.
                        if (codigoLeido != null) {
                            linea.setFirstTerm(codigoLeido.getBoxFactor());
                            float uds = (codigoLeido.getUnitFactor() > 0) ? codigoLeido.getUnitFactor() : (codigoLeido.getBoxFactor() * listaTallas.get(0).getUnitsPerBox());
                            linea.setSecondTerm(uds);
                            linea.setThirdTerm(uds);
                        } else {
                            // Without a barcode, the defaults use the first variant's units per
                            // box.
                            float uds = listaTallas.get(0).getUnitsPerBox();
                            // Por defecto se indica el valor de equivalencia del primer registro
                            if (ajustes.getDocDefaultQuantities().equals("cajas")) {
                                linea.setFirstTerm(1);
                                linea.setSecondTerm(uds);
                                linea.setThirdTerm(uds);
                            } else {
                                linea.setFirstTerm(0);
                                linea.setSecondTerm(1);
                                linea.setThirdTerm(1);
                            }

                            // Primero cargamos el precio del artículo y si corresponde aplicamos una oferta
                            aplicarOferta();
                            actualizarOfertas();
                        }
                    }

                    // In box mode, etUnidades shows the units and etCajas shows the boxes.
                    etUnidades.setText(NumberFormatter.formatFloat(linea.getThirdTerm(), ajustes.getCompanyQuantityDecimals(), true));
                    etCajas.setText(NumberFormatter.formatFloat(linea.getFirstTerm(), ajustes.getCompanyQuantityDecimals(), true));

                    TextView tvCajasEstimado = findViewById(R.id.tvDocLineaCajasUds);
                    if (tvCajasEstimado != null) {
                        tvCajasEstimado.setText(String.format(getString(R.string.format_unidades_caja), NumberFormatter.formatFloat(linea.getFirstTerm(), ajustes.getCompanyQuantityDecimals(), true)));
                    }

                    // Read-only lines get disabled fields instead of click handlers.
                    if (editable) {
                        etUnidades.setOnClickListener(this);
                        etCajas.setOnClickListener(this);
                    } else {
                        etUnidades.setEnabled(false);
                        etCajas.setEnabled(false);
                    }

                    // Box mode swaps the single quantity cell for the boxes/units pair.
                    findViewById(R.id.lytDocLineaCajasUds).setVisibility(View.VISIBLE);
                    findViewById(R.id.lytDocLineaCantidad).setVisibility(View.GONE);
                } else {
                    // A new line outside box mode gets quantity 1 when it is still 0.
                    if (primeraCarga && accion.equals("documento_nueva_linea") && linea.getThirdTerm() == 0) {
                        linea.setThirdTerm(1);
                    }
                }
            }

            database.open();
            // The lot section shows when `isSelected` is true for the article and warehouse and
            // the line is not passed.
            boolean loteSeleccionado = database.isSelected(articulo.getId(), linea.getAttempts());
            database.close();

            if (!linea.isPassed() && loteSeleccionado) {
                showLotesInfo();
                findViewById(R.id.lytDocLineaLotes).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.lytDocLineaLotes).setVisibility(View.GONE);
            }
        }

        // Mostrar el IVA/Recargo solo si está habilitado en los ajustes
        if (ajustes.isVatPerArticle() && !linea.isPassed()) {
            database.open();
            TaxRate exemption = database.findByName(articulo.getIva());
            database.close();

            // Without a tax row, both percentages show as 0.
            if (exemption != null) {
                tvIva.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_iva), NumberFormatter.formatFloatDecimal(exemption.getMinGrade(), ajustes.getCompanyPriceDecimals(), true))));
                tvRecargo.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_recargo), NumberFormatter.formatFloatDecimal(exemption.getMaxGrade(), ajustes.getCompanyPriceDecimals(), true))));
            } else {
                tvIva.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_iva), NumberFormatter.formatFloatDecimal(0, ajustes.getCompanyPriceDecimals(), true))));
                tvRecargo.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_recargo), NumberFormatter.formatFloatDecimal(0, ajustes.getCompanyPriceDecimals(), true))));
            }
        }

        // The price and discount fields are rewritten here with `formatFloat`, after
        // `aplicarOferta` and `calcularPrecio` may have written them.
        etPrecio.setText(NumberFormatter.formatFloat(linea.getAverage(), ajustes.getCompanyPriceDecimals(), true));
        tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad), NumberFormatter.formatFloatDecimal(linea.getAverage(), ajustes.getCompanyPriceDecimals(), true)));

        etDescuento.setText(NumberFormatter.formatFloat(linea.getWritten(), ajustes.getCompanyPriceDecimals(), true));

        // Runs after the price fields so its badges and struck price follow the final line price.
        actualizarOfertas();

        // An empty string replaces a null remark so the field is cleared.
        campoObservaciones.setText(linea.getRemarks() != null ? linea.getRemarks() : "");

        // The quantity cell applies only to articles without sizes; the view is looked up once and
        // cached.
        if (!articulo.hasSizes()) {
            if (quantityView == null) {
                quantityView = findViewById(R.id.tvDocLineaCantidad);
            }

            quantityView.setText(NumberFormatter.formatFloatDecimal(linea.getThirdTerm(), ajustes.getCompanyQuantityDecimals(), true));
        }

        // Totals are redrawn from the rebuilt items.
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
        // Indexes count from 1 to match adapter rows. Example: stocks 0, 4, 0, 1 give [2, 4].
        // Stock is checked in the line's warehouse, and a missing record counts as no stock.
        List<Integer> indices = new ArrayList<>();
        int indice = 1;

        database.open();
        for (SizeVariant sv : listaTallas) {
            StockInfo existencia = database.findGroup(sv.getArticleId(), sv.getColorCode(), sv.getSizeId(), linea.getAttempts());
            if (existencia != null && existencia.getStock() > 0) {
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

        // For sized articles it finds the cheapest and dearest size prices; equal prices show one
        // unit price, otherwise a range.
        if (articulo.hasSizes()) {
            DocumentItem slaMasCaro = null;
            DocumentItem slaMasBarato = null;

            for (int i = 0; i < listaCombinaciones.size(); i++) {
                DocumentItem sla = listaCombinaciones.get(i);

                // The first item starts as both cheapest and dearest.
                if (i == 0) {
                    slaMasCaro = sla;
                    slaMasBarato = slaMasCaro;
                } else {
                    if (sla.getMaxValue() > slaMasCaro.getMaxValue()) {
                        slaMasCaro = sla;
                    }

                    if (sla.getMaxValue() < slaMasBarato.getMaxValue()) {
                        slaMasBarato = sla;
                    }
                }
            }

            // Null only when there are no size items, which skips everything below.
            if (slaMasBarato != null) {
                BigDecimal mbarato = NumberFormatter.floatToScaledBigDecimal(slaMasBarato.getMaxValue(), ajustes.getCompanyPriceDecimals());
                BigDecimal mcaro = NumberFormatter.floatToScaledBigDecimal(slaMasCaro.getMaxValue(), ajustes.getCompanyPriceDecimals());

                if (mbarato.compareTo(mcaro) == 0) {
                    tvImporteUnidad.setText(String.format(LocaleUtils.getLocale(), getString(R.string.format_importe_unidad), NumberFormatter.formatFloatDecimal(slaMasBarato.getMaxValue(),
                            ajustes.getCompanyPriceDecimals(), true)));
                } else {
                    tvImporteUnidad.setText(String.format(getString(R.string.format_importe_euros_intervalo), NumberFormatter.formatFloatDecimal(slaMasBarato.getMaxValue(),
                            ajustes.getCompanyPriceDecimals(), true), NumberFormatter.formatFloatDecimal(slaMasCaro.getMaxValue(), ajustes.getCompanyPriceDecimals(), true)));
                }

                // The tariff prices of those two sizes decide whether the applied prices differ
                // from the tariff.
                SalePrice precioBarato = database
                        .getRecord(linea.getSubjectId(), linea.getSectionCode() != null ? linea.getSectionCode() : "   ", slaMasBarato.getWeight(), linea.getRank());

                SalePrice precioCaro = database
                        .getRecord(linea.getSubjectId(), linea.getSectionCode() != null ? linea.getSectionCode() : "   ", slaMasCaro.getWeight(), linea.getRank());

                if (precioBarato != null && precioCaro != null) {
                    BigDecimal origenBarato = NumberFormatter.floatToScaledBigDecimal(precioBarato.getPrice(), ajustes.getCompanyPriceDecimals());
                    BigDecimal origenCaro = NumberFormatter.floatToScaledBigDecimal(precioCaro.getPrice(), ajustes.getCompanyPriceDecimals());

                    // Sólo mostramos la etiqueta de precio de cliente si el precio introducido para algún color es el de CODARTCLI
                    if (linea.getModality() != 'O') {
                        // A size whose price equals its client price shows the client badge.
                        boolean usarOferta = false;
                        for (int i = 0; i < listaCombinaciones.size(); i++) {
                            DocumentItem sla = listaCombinaciones.get(i);
                            BigDecimal importeCombinacion = NumberFormatter.floatToScaledBigDecimal(sla.getMaxValue(), ajustes.getCompanyPriceDecimals());

                            ArticleColorEntity datacolor = database
                                    .getRow(articulo.getId(), linea.getSectionCode() != null ? linea.getSectionCode() : "   ", documento.getHeaderId(), sla.getWeight());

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
                        Offer oferta = linea.loadRecord(database, documento.getHeaderId());
                        database.close();

                        if (oferta != null) {
                            BigDecimal origenOferta = NumberFormatter.floatToScaledBigDecimal(oferta.getMinScore(), ajustes.getCompanyPriceDecimals());

                            // For origin 'O' the badge stays only if every size price equals the
                            // offer price, or the offer has no price, and the offer discount is 0
                            // or equals the line discount; otherwise the offer name is hidden.
                            boolean usarOferta = true;
                            for (int i = 0; i < listaCombinaciones.size(); i++) {
                                DocumentItem sla = listaCombinaciones.get(i);
                                BigDecimal importeCombinacion = NumberFormatter.floatToScaledBigDecimal(sla.getMaxValue(), ajustes.getCompanyPriceDecimals());

                                if (importeCombinacion.compareTo(origenOferta) != 0) {
                                    usarOferta = false;
                                }

                                if (!usarOferta) {
                                    break;
                                }
                            }

                            if ((origenOferta.compareTo(BigDecimal.ZERO) == 0 || usarOferta) && (oferta.getMaxScore() == 0 || oferta.getMaxScore() == linea.getWritten())) {
                                showOfferBadge(R.drawable.ic_action_precio_oferta, (linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "") + oferta.getTitle());
                            } else {
                                offerNameView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Tenemos el mismo color mas barato que el de menor precio y el mismo color mas caro que el de mayor precio
                    if (NumberFormatter.floatToScaledBigDecimal(slaMasBarato.getMaxValue(), ajustes.getCompanyPriceDecimals()).compareTo(origenBarato) == 0 && NumberFormatter
                            .floatToScaledBigDecimal(slaMasCaro.getMaxValue(), ajustes.getCompanyPriceDecimals()).compareTo(origenCaro) == 0) {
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
                        // The strike-through flag is added to the paint flags and stays set even
                        // while the view is hidden.
                        originalAmountView.setPaintFlags(originalAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }
            }
        } else {
            // Articles without size prices compare the line price with the tariff for size 0.
            SalePrice precio = database.getRecord(articulo.getId(), linea.getSectionCode() != null ? linea.getSectionCode() : "   ", 0, linea.getRank());

            if (precio != null) {
                BigDecimal origen = NumberFormatter.floatToScaledBigDecimal(precio.getPrice(), ajustes.getCompanyPriceDecimals());

                ArticleColorEntity dataColor = database.getRow(articulo.getId(), linea.getSectionCode() != null ? linea.getSectionCode() : "   ", documento.getHeaderId(), 0);

                // Badge by origin: 'E' tiered, 'O' offer checked against the price, 'H' history.
                // Any other origin shows the client badge only when the client price equals the
                // line price.
                switch (linea.getModality()) {
                    case 'E':
                        showOfferBadge(R.drawable.ic_action_precio_escalonado, getString(R.string.info_precio_escalonado));
                        break;
                    case 'O':
                        database.open();
                        Offer oferta = linea.loadRecord(database, documento.getHeaderId());
                        database.close();

                        if (oferta != null) {
                            BigDecimal origenOferta;
                            ArticleOffer ofertaArticulo = null;

                            // For an offer at level 'P' the article's own row price, when
                            // positive, replaces the offer's general price in the comparison.
                            if (oferta.getLevel() == 'P') {
                                List<ArticleOffer> listaRegistros = oferta.loadResults(database);

                                for (int i = 0; i < listaRegistros.size(); i++) {
                                    if (linea.getSubjectId() == listaRegistros.get(i).getId()) {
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

                            // The offer counts as applied when its price, scaled to the price
                            // decimals, equals the line price.
                            boolean usarOferta = origenOferta.compareTo(NumberFormatter.floatToScaledBigDecimal(linea.getAverage(), ajustes.getCompanyPriceDecimals())) == 0;

                            if ((origenOferta.compareTo(BigDecimal.ZERO) == 0 || usarOferta) && (oferta.getMaxScore() == 0 || oferta.getMaxScore() == linea.getWritten())) {
                                showOfferBadge(R.drawable.ic_action_precio_oferta, (linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "") + oferta.getTitle());
                            } else {
                                offerNameView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    default:
                        if (dataColor != null && dataColor.getPrice() > 0) {
                            BigDecimal origenPrecio = NumberFormatter.floatToScaledBigDecimal(dataColor.getPrice(), ajustes.getCompanyPriceDecimals());

                            if (origenPrecio.compareTo(NumberFormatter.floatToScaledBigDecimal(linea.getAverage(), ajustes.getCompanyPriceDecimals())) == 0) {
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
                if (origen.compareTo(NumberFormatter.floatToScaledBigDecimal(linea.getAverage(), ajustes.getCompanyPriceDecimals())) != 0) {
                    // Si no se está aplicando el precio original, lo mostramos tachado
                    originalAmountView.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(origen, ajustes.getCompanyPriceDecimals(), true)));
                    originalAmountView.setVisibility(View.VISIBLE);
                    originalAmountView.setPaintFlags(originalAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    originalAmountView.setVisibility(View.GONE);
                }
            }
        }

        // When the badge text is still empty, a name is built: the offer title, or for an untitled
        // offer the offer label plus the supplier label, article name, family or brand for kinds
        // 'P', 'A', 'F' and 'M'. Lookup errors are only printed.
        if (linea.getModality() == 'O') {
            database.open();
            Offer oferta = linea.loadRecord(database, documento.getHeaderId());
            database.close();

            if (oferta != null && oferta.getTitle() != null) {
                if (offerNameView.getText().toString().isEmpty()) {
                    String nombre;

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
                                    nombre += database.getFamily(articulo.getFamilia()).getName().toUpperCase();
                                    break;
                                case 'M':
                                    nombre += database.getBrand(articulo.getMarca()).getName().toUpperCase();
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
        // Skipped offline, when the line has no Drive folder id (`getNote2`), or without a
        // signed-in account; no message is sent in those cases.
        if (NetworkUtils.isConnected(this)) {
            if (linea.getNote2() != null) {
                database.open();
                // Stored attachments are read before the asynchronous listing, so the listener
                // compares against this list.
                final List<DocumentSection> codigos = database.listOptions(documento.getYear(), documento.getSeries(), documento.getType(), documento.getNumber(), linea.getCount());
                database.close();

                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                if (account != null) {
                    Drive driveService = DriveRepository.createDriveService(this, account, getString(R.string.app_name));
                    DriveRepository repository = new DriveRepository(driveService);

                    // The listener is bound to this activity; a failed listing is not handled
                    // here.
                    repository.listFiles(linea.getNote2())
                            .addOnSuccessListener(this, list -> sincronizarAdjuntos(codigos, handler, list));
                }
            }
        }
    }


    /**
     * Aplica una oferta al artículo si procede
     */
    private void aplicarOferta() {
        // With priority by article code and a client price already set ('P'), tiers and offers are
        // not applied.
        if (ajustes.isDocPriorityByArticleCode() && (linea.getModality() == 'P')) return;

        boolean precio = false;

        database.open();

        // Precio escalonado según la cantidad
        if (documento.appliesRecargo(database)) {
            PrecioEscalonado oferta = database.getPrecioEscalonado(linea.getSubjectId(), linea.getThirdTerm());

            if (oferta != null) {
                if (oferta.getPrice() != 0) {
                    linea.setAverage(oferta.getPrice());
                    linea.setModality('E');

                    precio = true;

                    showOfferBadge(R.drawable.ic_action_precio_escalonado, getString(R.string.info_precio_escalonado));
                }
                linea.setWritten(oferta.getDiscount());
            }
        }

        // An offer sets origin 'O', its code and its kind. Its minimum score sets the price only
        // if no tier did, and its maximum score sets the discount. Example: tier 9.00 and offer
        // minimum 8.00 keep 9.00.
        if (documento.appliesRetention(database)) {
            Offer oferta = database.getArticleOffer(String.valueOf(articulo.getId()), documento.getDate(), linea.getRank(), documento.getHeaderId(), linea.getThirdTerm());

            if (oferta != null) {
                linea.setModality('O');
                linea.setSummary(oferta.getCode());
                linea.setLevel(oferta.getKind());

                if (!precio && oferta.getMinScore() != 0) {
                    linea.setAverage(oferta.getMinScore());
                    linea.setStatus('N');

                    precio = true;
                }
                if (oferta.getMaxScore() != 0) {
                    linea.setWritten(oferta.getMaxScore());
                    linea.setStatus('D');
                    precio = true;
                }
            }

            // With origin 'O' but nothing priced here, the badge is hidden and `calcularPrecio`
            // reprices.
            if (!precio && linea.getModality() == 'O') {
                TextView tvOferta = findViewById(R.id.tvDocLineaOfertaNombre);
                ImageView imgOferta = findViewById(R.id.imgDocLineaOferta);
                tvOferta.setVisibility(View.GONE);
                imgOferta.setVisibility(View.GONE);

                calcularPrecio(true);
            }
        }

        // No tier or offer priced the line, so the badge is hidden.
        if (!precio) {
            TextView tvOferta = findViewById(R.id.tvDocLineaOfertaNombre);
            ImageView imgOferta = findViewById(R.id.imgDocLineaOferta);
            tvOferta.setVisibility(View.GONE);
            imgOferta.setVisibility(View.GONE);
        }

        // Fields show the resulting price and discount.
        etPrecio.setText(NumberFormatter.formatFloat(linea.getAverage(), ajustes.getCompanyPriceDecimals(), true));
        tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad), NumberFormatter.formatFloatDecimal(linea.getAverage(), ajustes.getCompanyPriceDecimals(), true)));

        etDescuento.setText(NumberFormatter.formatFloat(linea.getWritten(), ajustes.getCompanyPriceDecimals(), true));

        database.close();
    }



    /**
     * Must run after `inicializarVistas`, since it colours `headerLayout`, `acceptButton` and
     * `btnAccionSecundario`. Statuses with no case keep the layout's colours.
     */
    private void aplicarEstiloDocumento() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The title depends on `isNew` and the action; other lines show the article
            // description.
            if (linea.isNew()) {
                if (accion.equals("documento_nueva_linea"))
                    toolbar.setTitle(getString(R.string.title_activity_act_documento_linea_concepto_insertar));
                else
                    toolbar.setTitle(getString(R.string.title_activity_act_documento_articulo_concepto_modificar) + linea.getGradeCode());
            } else {
                toolbar.setTitle(getString(R.string.title_activity_act_documento_articulo_configurar) + articulo.getDescription());
            }
            Window window = getWindow();
            // This flag is needed for `setStatusBarColor` and `setNavigationBarColor` to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Coger los parametros de documento y cambiar color de toolbar según estado
            switch (documento.getStatus()) {
                case 0: { // Documentos sin enviar
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                    btnAccionSecundario.setBackgroundResource(R.drawable.selector_button_action);
                    acceptButton.setBackgroundResource(R.drawable.selector_button_action);
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundContainer));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_sinenviar));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                    break;
                }
                // Statuses 2 and 4 leave both button backgrounds as they were.
                case 2: { // Documentos enviados
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                    break;
                }
                case 1: { // Documentos finalizados
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                    btnAccionSecundario.setBackgroundResource(R.drawable.selector_button_action_finalizado);
                    acceptButton.setBackgroundResource(R.drawable.selector_button_action_finalizado);
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_finalizado));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                    break;
                }
                case 3: { // Documentos enviados y modificados
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                    btnAccionSecundario.setBackgroundResource(R.drawable.selector_button_action_modificado);
                    acceptButton.setBackgroundResource(R.drawable.selector_button_action_modificado);
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_modificado));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                    break;
                }
                case 4: { // Documentos enviados y finalizados
                    headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                    findViewById(R.id.lytDocLineaPie).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background));
                    findViewById(R.id.tvDocLineaCantidad).setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_background_light));
                    findViewById(R.id.lytDocLineaConceptoLibre).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    findViewById(R.id.lytDocLineaImporte).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    findViewById(R.id.lytDocLineaIVA).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    findViewById(R.id.tblDocLineaStockInfo).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    findViewById(R.id.lytDocLineaObservacion).setBackground(ContextCompat.getDrawable(this, R.drawable.layout_background_enviado_finalizado));
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                    window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                    break;
                }
            }
            setSupportActionBar(toolbar);
        }
    }


    /**
     * Opens the local copy with an ACTION_VIEW intent or, when there is none, queues a download
     * job whose progress `descargaObserver` follows.
     */
    private void abrirAdjunto(DocumentSection adjunto) {
        // Abrir el adjunto apuntado por el item
        if (adjunto.getLocalPath() != null) { // Si existe la Uri en local, el documento ya está descargado
            Uri uri = Uri.parse(adjunto.getLocalPath());
            InfoArchivo ia = InfoArchivo.fromUri(this, uri);
            if (ia != null) {
                if (ia.exists()) {
                    // Si se encuentra el archivo, abrirlo con el intent de ver archivos.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From API 24 a content URI needs the read grant for the viewer app to
                            // open it.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.setDataAndType(uri, adjunto.getFileMime());
                        try {
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(this, getString(R.string.toast_no_app_file), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.toast_file_notopen), Toast.LENGTH_SHORT).show();
                    }
                } else Toast.makeText(this, getString(R.string.toast_file_notfound), Toast.LENGTH_SHORT).show();
            }
        } else { // Si no hay Uri local, intentar descargar el fichero por worker.
            // Without a signed-in account the login screen opens, and the download is not retried
            // afterwards.
            if (GoogleSignIn.getLastSignedInAccount(this) == null) {
                // No hay cuenta de drive vinculada, enviar a pantalla de registro.
                Intent intent = new Intent(this, ActDriveLogin.class);
                signInLauncher.launch(intent);
            } else {
                // Offline only warns; the job still queues and waits for the CONNECTED constraint.
                if (!NetworkUtils.isOnline(this))
                    Toast.makeText(this, getString(R.string.drive_sin_internet), Toast.LENGTH_SHORT).show();
                // The tag must match the one rebuilt by the cancel handler and by the running-job
                // query in `inicializarVistas`.
                String uniqueWorkName = "Descarga_doc_" + documento.getFormattedCode() + "_linea_" + linea.getCount();
                // Downloads send the row id from `getId`, while deletes send `getAttachmentId`.
                int fileId = adjunto.getId(); // va por ID
                String filePath = FileTools.getDocumentAttachmentsDir(this, documento.getFormattedCode(), linea.getCount()) + adjunto.getFileName();
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                Data inputData = new Data.Builder()
                        .putString("accion", "descargar_archivo_doc_linea")
                        .putInt("ejercicio", documento.getYear())
                        .putInt("numero", documento.getNumber())
                        .putInt("canal", documento.getSeries())
                        .putString("tipo", "" + documento.getType())
                        .putInt("lineaID", linea.getCount())
                        .putInt("adjuntoID", fileId)
                        .putString("filePath", filePath)
                        .build();
                // RUN_AS_NON_EXPEDITED_WORK_REQUEST runs the job as normal work when the expedited
                // quota is used up.
                WorkRequest workRequest =
                        new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) // Run expedited if possible.
                                .setConstraints(constraints)
                                .setInputData(inputData)
                                .addTag(uniqueWorkName) // Agregar etiqueta para el trabajo
                                .build();
                // Proceso de seguimiento:
                // Enqueue the work and observe its state.
                WorkManager.getInstance(this).enqueue(workRequest);
                // The observer follows this request's id, so it only sees this job.
                WorkManager.getInstance(getApplicationContext())
                        .getWorkInfoByIdLiveData(workRequest.getId())
                        .observe(this, descargaObserver);
            }
        }
    }


    private void eliminarAdjunto(DocumentSection adjunto) {
        // A null attachment is ignored.
        if (adjunto == null) return;
        if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) == null) {
            // No hay cuenta de drive vinculada, enviar a pantalla de registro.
            Intent intent = new Intent(this, ActDriveLogin.class);
            signInLauncher.launch(intent);
        } else {
            if (!NetworkUtils.isOnline(this))
                Toast.makeText(this, getString(R.string.drive_sin_internet), Toast.LENGTH_SHORT).show();
            // Same per-line tag format as the other Drive jobs.
            String uniqueWorkName = "Borrado_doc_" + documento.getFormattedCode() + "_linea_" + linea.getCount();
            // Establecer como requerimiento que haya conexión a la red
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            Data inputData = new Data.Builder()
                    .putString("accion", "eliminar_archivo_doc_linea")
                    .putInt("ejercicio", documento.getYear())
                    .putInt("numero", documento.getNumber())
                    .putInt("canal", documento.getSeries())
                    .putString("tipo", "" + documento.getType())
                    .putInt("lineaID", linea.getCount())
                    .putInt("adjuntoID", adjunto.getAttachmentId()) // va por ID
                    .build();
            // Get.Builder to setup and create the WorkRequest.
            WorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) // Run expedited if possible.
                            .setConstraints(constraints)
                            .setInputData(inputData)
                            .addTag(uniqueWorkName) // Agregar etiqueta para el trabajo
                            .build();
            // Proceso de seguimiento:
            // Enqueue the work and observe its state.
            WorkManager.getInstance(this).enqueue(workRequest);
            // `borradoObserver` shows the progress and reloads the list on each change.
            WorkManager.getInstance(getApplicationContext())
                    .getWorkInfoByIdLiveData(workRequest.getId())
                    .observe(this, borradoObserver);
        }
    }


    /**
     * `view` is the tapped placeholder from the list, or null from the menu option; only with a
     * view is the thumbnail animated.
     */
    private void mostrarMenuAdjunto(View view) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        boolean empiezaSubida = view != null;
        if (account == null) {
            // No hay cuenta de drive vinculada, enviar a pantalla de registro.
            Intent intent = new Intent(this, ActDriveLogin.class);
            signInLauncher.launch(intent);
        } else {
            // Si se pasa una vista.. sino es un item de dialogo...
            if (empiezaSubida) {
                // The blink starts and is cleared just before the dialog shows, so it only lasts
                // until `show` is called.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(500); //You can manage the blinking time with this parameter
                anim.setStartOffset(20);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                // Comenzar animación sobre la vista seleccionada...
                view.findViewById(R.id.imgAdjuntoMinuatura).startAnimation(anim);
            }
            // Se muestra el menú contextual de añadir adjuntos
            OptionListDialog menuAdjuntosDialog = OptionListDialog.newInstance(getString(R.string.dialog_drive_seleccionar_fichero_titulo),
                    "dialog_menu_archivo",
                    new String[]{getString(R.string.dialog_drive_seleccionar_fichero_opcion_almacenamiento),
                            getString(R.string.dialog_drive_seleccionar_fichero_opcion_camara)}, null);
            menuAdjuntosDialog.setListener(this);
            if (empiezaSubida)
                view.findViewById(R.id.imgAdjuntoMinuatura).clearAnimation();
            try {
                // Errors while showing the dialog are only printed.
                menuAdjuntosDialog.show(getSupportFragmentManager(), "dialog_menu_archivo"); // Mostrar dialogo.
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // Empezar la subida de los ficheros
    private void subirAdjuntos(List<String> uris, String folderId) {
        // `folderId` is the line's note for new files, or the stored file name for a re-upload,
        // and reaches the worker as 'folderID'.
        if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) == null) {
            // No hay cuenta de drive vinculada, enviar a pantalla de registro.
            Intent intent = new Intent(this, ActDriveLogin.class);
            signInLauncher.launch(intent);
        } else {
            // Same tag format that the cancel handler and the running-job query rebuild.
            String uniqueWorkName = "Subida_doc_" + documento.getFormattedCode() + "_linea_" + linea.getCount();
            // Ruta de carga del fichero.
            String folderName = "LIN" + linea.getCount();
            String drivePath = "QueryMobile/" + ajustes.getCompanyCode() + "/" + ajustes.getUserCode() + "/Documentos/";
            if (documento != null)
                drivePath += "DOC" + documento.getFormattedCode() + "/" + folderName;
            else drivePath += folderName;
            // The URI list becomes a string array because Data holds arrays, not lists.
            String[] urs = uris.toArray(new String[0]);
            // Establecer como requerimiento que haya conexión a la red
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // Cargar los parámetros en el objeto data...
            Data inputData = new Data.Builder()
                    .putString("accion", "subir_archivos_doc_linea")
                    .putInt("ejercicio", documento.getYear())
                    .putInt("numero", documento.getNumber())
                    .putInt("canal", documento.getSeries())
                    .putString("tipo", "" + documento.getType())
                    .putInt("lineaID", linea.getCount())
                    .putString("drivePath", drivePath)
                    .putString("folderID", folderId)
                    .putStringArray("URIS", urs)
                    .build();
            // Get.Builder to setup and create the WorkRequest.
            WorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) // Run expedited if possible.
                            .setConstraints(constraints)
                            .setInputData(inputData)
                            .addTag(uniqueWorkName) // Agregar etiqueta para el trabajo
                            .build();
            // Proceso de seguimiento:
            // Enqueue the work and observe its state.
            WorkManager.getInstance(this).enqueue(workRequest);
            // Progress is followed through this request's WorkInfo LiveData.
            WorkManager.getInstance(getApplicationContext())
                    .getWorkInfoByIdLiveData(workRequest.getId())
                    .observe(this, articulosLive);
            // Avisar si no hay conexión a internet
            if (!NetworkUtils.isOnline(this))
                Toast.makeText(this, getString(R.string.drive_sin_internet), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * With the 'total' setting, warehouse id 0 is used with an all-warehouses label; otherwise the
     * line's warehouse.
     */
    private void actualizarExistencias(int groupId, String groupName, int id) {
        String almacenNombre = "";
        int almacenId;
        database.open();
        if (ajustes.getDefaultStockValue().equals("total")) {
            almacenId = 0;
            almacenNombre = getString(R.string.value_existencias_almacen_todos);
        } else {
            // Obtener el nombre del almacén seleccionado
            almacenId = linea.getAttempts();
            Warehouse site = database.getInfo(almacenId);
            if (site != null) almacenNombre = site.getName();
        }
        stockWarehouseView.setText(Html.fromHtml(String.format(getString(R.string.format_articulo_existencias), almacenNombre)));
        // Stock is looked up by article, colour, size and warehouse; callers pass size 0 for
        // articles without sizes.
        StockInfo stockInfo = database.findGroup(groupId, groupName, id, almacenId);
        database.close();
        if (stockInfo != null) {
            // Zero or negative stock is shown in the alert colour.
            if (stockInfo.getStock() <= 0.0f) {
                stockView.setTextColor(ContextCompat.getColor(this, R.color.colorAlertText));
            } else {
                stockView.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            }
            stockView.setText(NumberFormatter.formatFloatDecimal(stockInfo.getStock(), ajustes.getCompanyQuantityDecimals(), true));
            // Campo reservadas
            reservedView.setText(NumberFormatter.formatFloatDecimal(stockInfo.getReserved(), ajustes.getCompanyQuantityDecimals(), true));
            // Campo pendiente
            pendingView.setText(NumberFormatter.formatFloatDecimal(stockInfo.getPending(), ajustes.getCompanyQuantityDecimals(), true));
        }
    }


    // Método para configurar el indicador de oferta o promoción y los importes por unidad
    private void updatePriceDisplay() {
        // Chooses the badge from the origin first, then works out the applied unit price or range
        // and whether to strike through the tariff price.
        SalePrice threshold = null, threshold2 = null;

        BigDecimal importeUnidadColor = BigDecimal.ZERO;
        BigDecimal importeUnidadColor2 = BigDecimal.ZERO;

        // Origins not listed, such as 'T', set no badge here, so any badge already shown stays.
        switch (linea.getModality()) {
            case 'E': // Precio escalonado
                showOfferBadge(R.drawable.ic_action_precio_promo, getString(R.string.info_precio_escalonado));
                break;
            case 'H': // Precio del historial
                showOfferBadge(R.drawable.ic_action_history, getString(R.string.info_precio_historial));
                break;
            case 'X': // Promoción
                showOfferBadge(R.drawable.ic_action_precio_promo, getString(R.string.info_precio_promocion));
                // Seeing 'X' marks the promotion as applied so the menu can remove it.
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

        database.open();
        // For size pricing, `threshold` from `findMinPriceByColor` and `threshold2` from
        // `getSummary` give the two ends shown as a range.
        if (articulo.hasSizePrices()) { // Precio por tallas: se muestra el intervalo de importes
            threshold = database.findMinPriceByColor(articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ", linea.getRank());
            threshold2 = database.getSummary(articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ", linea.getRank());
            if (null != threshold && null != threshold2) {

                ArticleColorEntity unidad = null, unidad2 = null;
                switch (linea.getModality()) {
                    // 'P' uses the client prices of those two sizes when both are positive,
                    // otherwise the tariff ends.
                    case 'P':
                        unidad = database.getRow(articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ", documento.getHeaderId(), threshold.getSizeId());
                        unidad2 = database.getRow(articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ", documento.getHeaderId(), threshold2.getSizeId());
                        if (null != unidad && unidad.getPrice() > 0 && null != unidad2 && unidad2.getPrice() > 0) {
                            importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(unidad.getPrice(), ajustes.getCompanyPriceDecimals());
                            importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(unidad2.getPrice(), ajustes.getCompanyPriceDecimals());
                        } else { // Fallback
                            importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals());
                            importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(threshold2.getPrice(), ajustes.getCompanyPriceDecimals());
                        }
                        break;
                    case 'O':
                        // An offer with a price uses it for both ends; otherwise the tariff ends
                        // stay.
                        Offer offer = database.getArticleOffer(String.valueOf(articulo.getId()), documento.getDate(), linea.getRank(), documento.getHeaderId(), linea.getThirdTerm());
                        if (null != offer && offer.getMinScore() != 0.0f) {
                            importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(offer.getMinScore(), ajustes.getCompanyPriceDecimals());
                            importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(offer.getMinScore(), ajustes.getCompanyPriceDecimals());
                        } else { // Fallback
                            importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals());
                            importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(threshold2.getPrice(), ajustes.getCompanyPriceDecimals());
                        }

                        if (null != offer) {
                            String prefixOferta = linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "";
                            showOfferBadge(R.drawable.ic_action_precio_oferta, prefixOferta + offer.getTitle());
                        }

                        break;
                    default: // Precio de tarifa
                        importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals());
                        importeUnidadColor2 = NumberFormatter.floatToScaledBigDecimal(threshold2.getPrice(), ajustes.getCompanyPriceDecimals());
                        break;
                }

                // Mostrar tachado el importe de tarifa si difiere del aplicado
                if (NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals()).compareTo(importeUnidadColor) != 0 ||
                        NumberFormatter.floatToScaledBigDecimal(threshold2.getPrice(), ajustes.getCompanyPriceDecimals()).compareTo(importeUnidadColor2) != 0) {
                    if (NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals()).compareTo(
                            NumberFormatter.floatToScaledBigDecimal(threshold2.getPrice(), ajustes.getCompanyPriceDecimals())) == 0) { // Mismo importe en todas las tallas
                        originalAmountView.setText(String.format(LocaleUtils.getLocale(), getString(R.string.format_importe_euros),
                                NumberFormatter.formatFloat(threshold.getPrice(), ajustes.getCompanyPriceDecimals(), true)));
                    } else {
                        originalAmountView.setText(String.format(getString(R.string.format_importe_euros_intervalo),
                                NumberFormatter.formatFloat(threshold.getPrice(), ajustes.getCompanyPriceDecimals(), true),
                                NumberFormatter.formatFloat(threshold2.getPrice(), ajustes.getCompanyPriceDecimals(), true)));
                    }
                    originalAmountView.setVisibility(View.VISIBLE);
                    originalAmountView.setPaintFlags(originalAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    originalAmountView.setVisibility(View.GONE);
                }
            }
        } else {
            // Without size pricing, `threshold` is the tariff for size 0.
            threshold = database.getRecord(articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ", 0, linea.getRank());

            switch (linea.getModality()) {
                case 'O':
                    Offer offer = database.getArticleOffer(String.valueOf(articulo.getId()), documento.getDate(), linea.getRank(), documento.getHeaderId(), linea.getThirdTerm());
                    if (null != offer && offer.getMinScore() != 0.0f) {
                        importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(offer.getMinScore(), ajustes.getCompanyPriceDecimals());
                    } else {
                        importeUnidadColor = null != threshold ?
                                NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals()) : BigDecimal.ZERO;
                    }

                    if (null != offer) {
                        String prefixOferta = linea.isArchived() ? getString(R.string.info_precio_oferta_regalo) : "";
                        showOfferBadge(R.drawable.ic_action_precio_oferta, prefixOferta + offer.getTitle());
                    }
                    break;
                // 'Z', set when a price or discount is typed in, compares against the client row's
                // price, not the typed price.
                case 'Z':
                    // Precio personalizado del artículo sin tallas
                    ArticleColorEntity unidadSinRango = database.getRow(articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ", documento.getHeaderId(), 0);
                    if (null != unidadSinRango && unidadSinRango.getPrice() > 0) {
                        importeUnidadColor = NumberFormatter.floatToScaledBigDecimal(unidadSinRango.getPrice(), ajustes.getCompanyPriceDecimals());
                    } else { // Fallback
                        importeUnidadColor = null != threshold ? NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals()) : BigDecimal.ZERO;
                    }
                    break;
                default:
                    importeUnidadColor =
                            null != threshold ? NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals()) : BigDecimal.ZERO;
                    break;
            }

            // Mostrar tachado el importe de tarifa si difiere del aplicado
            if (null != threshold && NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals()).compareTo(importeUnidadColor) != 0) {
                originalAmountView.setText(String.format(getString(R.string.format_importe_euros_sep),
                        NumberFormatter.formatDecimal(NumberFormatter.floatToScaledBigDecimal(threshold.getPrice(), ajustes.getCompanyPriceDecimals()), ajustes.getCompanyPriceDecimals(), true)));
                originalAmountView.setVisibility(View.VISIBLE);
                originalAmountView.setPaintFlags(originalAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                originalAmountView.setVisibility(View.GONE);
            }
        }
        database.close();

        // Con tallas y precios distintos se muestra el intervalo de importes
        if (articulo.hasSizePrices() && importeUnidadColor.compareTo(importeUnidadColor2) != 0) {
            tvImporteUnidad.setText(String.format(getString(R.string.format_importe_euros_intervalo),
                    NumberFormatter.formatDecimal(importeUnidadColor, ajustes.getCompanyPriceDecimals(), true),
                    NumberFormatter.formatDecimal(importeUnidadColor2, ajustes.getCompanyPriceDecimals(), true)));
        } else {
            tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad),
                    NumberFormatter.formatDecimal(importeUnidadColor, ajustes.getCompanyPriceDecimals(), true)));
        }
    }


    /**
     * Shows the text and icon; an icon that fails to load hides only the image and keeps the text.
     */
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
     * Both values are HTML-escaped before going into the HTML format string that `Html.fromHtml`
     * parses.
     */
    private void showTotals(float unidades, BigDecimal importe) {
        String unidadeString = NumberFormatter.formatFloat(unidades, ajustes.getCompanyQuantityDecimals(), true);
        String importeString = NumberFormatter.formatDecimal(importe, decimalPlaces, true);

        unidadeString = TextUtils.htmlEncode(unidadeString);
        // The colour becomes a hex string after masking off the alpha byte; 0xFF1A2B3C gives
        // '#1a2b3c'.
        String colorTotal = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.color_importe_pendiente) & 0x00ffffff);
        importeString = TextUtils.htmlEncode(importeString);
        Spanned spanned = Html.fromHtml(String.format(getString(R.string.format_documento_articulo_totales), unidadeString, colorTotal, importeString));

        totalView.setText(spanned);
    }


    /**
     * The colour list depends on the stock filter, the line's warehouse and whether the document
     * is finished.
     */
    private void loadColorGrid() {
        int colorIndex = 0;
        final List<ArticleColor> colors;
        database.open();

        // Puede suceder que no haya colores
        colors = database.listMatches(articulo.getId(), soloStock, linea.getAttempts(), linea.resolveFormat(database).isFinished());

        database.close();

        if (colors.size() > 0) {
            // The line's colour is found by code; with no match the first colour is selected.
            if (null != linea.getSectionCode()) {
                for (int i = 0; i < colors.size(); i++) {
                    if (linea.getSectionCode().equals(colors.get(i).getCode()))
                        colorIndex = i;
                }
            } else {
                colorIndex = 0;
                // Side effect: a line without a color takes the first listed color's code.
                linea.setSectionCode(colors.get(0).getCode());
            }

            // The adapter gets the editable flag, and only editable lines react to taps.
            adaptadorColores = new ColorAdapter(this, colors, colorIndex, editable);
            colorGrid.setAdapter(adaptadorColores);
            colorGrid.setExpanded(true);
            if (editable) colorGrid.setOnItemClickListener(this);

            findViewById(R.id.lytDocLineaColores).setVisibility(View.VISIBLE);
            findViewById(R.id.lytDocLineaImporte).setVisibility(View.VISIBLE);

            // Mostrar la celda de cantidad en artículos sin tallas
            if (!articulo.hasSizePrices() && editable) {
                findViewById(R.id.lytDocLineaCantidad).setVisibility(View.VISIBLE);
                actualizarExistencias(articulo.getId(), linea.getSectionCode(), 0);
            }

            // Discontinued articles do not get their buttons enabled here.
            if (!articulo.isDiscontinued()) {
                acceptButton.setEnabled(true);
                btnAccionSecundario.setEnabled(true);
            }

            // Preseleccionar el color en TopVentas
            final String preselectionColorCode = getIntent().getStringExtra("articulotopventas_color");
            // The intent extra 'articulotopventas_color' preselects a matching colour, compared
            // without case; nothing happens when the first colour already matches.
            if (null != preselectionColorCode) {
                ArticleColor primerColor = adaptadorColores.getItem(0);
                if (null != primerColor && null != primerColor.getCode() && !primerColor.getCode().equalsIgnoreCase(preselectionColorCode)) {
                    for (int i = 0; i < adaptadorColores.getCount(); i++) {
                        ArticleColor articleColor = adaptadorColores.getItem(i);

                        if (null != articleColor && null != articleColor.getCode() && articleColor.getCode().equalsIgnoreCase(preselectionColorCode)) {
                            adaptadorColores.setSelectedPosition(i);
                            seleccionarColor(i);
                            break;
                        }
                    }
                    adaptadorColores.notifyDataSetChanged();
                }
            }
        } else {
            // With no colours, the colour, amount and quantity sections hide and the buttons of
            // non-discontinued articles are disabled.
            findViewById(R.id.lytDocLineaColores).setVisibility(View.GONE);
            findViewById(R.id.lytDocLineaImporte).setVisibility(View.GONE);
            findViewById(R.id.lytDocLineaCantidad).setVisibility(View.GONE);

            if (!articulo.isDiscontinued()) {
                acceptButton.setEnabled(false);
                btnAccionSecundario.setEnabled(false);
            }
        }
    }


    /**
     * Shows the lot code, expiry and the weight stored for the line's warehouse.
     */
    private void showLotesInfo() {
        // Mostrar la información del lote
        if (linea.getCourseName() != null) {
            database.open();
            Lot lote = linea.loadLot(database);
            if (lote != null) {
                StockLot registroEntrada = lote.loadStock(database, linea.getAttempts());
                // A lot without an entry for the warehouse shows weight 0.
                float peso = registroEntrada != null ? registroEntrada.getWeight() : 0f;
                String informacion = getString(R.string.format_articulo_lotes_info);
                // Formato alternativo para pantallas grandes
                if (containerLayout.getTag().equals(getString(R.string.TAG_PANTALLA_GRA)))
                    informacion = getString(R.string.format_articulo_lotes_info_largescreen);
                ((TextView) findViewById(R.id.tvSpinnerText)).setText(lote.getCode());
                lotesInfoView.setText(String.format(informacion,
                        lote.getExpiryDate() != null ? DateUtils.formatNumericDate(lote.getExpiryDate(), false, true, true) : getString(R.string.info_no_valor),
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
     * Assortments are listed by the article's series.
     */
    private void loadSurtidos() {
        List<Assortment> surtidos;
        database.open();
        surtidos = database.listDevices(articulo.getSerie());
        database.close();
        if (surtidos.size() > 0) {
            cargarSurtidoAnterior = true;
            findViewById(R.id.lytDocLineaSurtidos).setVisibility(View.VISIBLE);
            if (accion.equals("documento_modificar_linea")) { // Si estamos modificando una línea con surtido, mostrar surtido
                final String surtidoLinea = linea.getTypeKey();
                if (null != surtidoLinea) {
                    for (int i = 0; i < surtidos.size(); i++) {
                        if (surtidoLinea.equals(surtidos.get(i).getCode())) {
                            ((TextView) findViewById(R.id.tvSpnDocLineaSurtidoText)).setText(surtidos.get(i).getName());
                            // Shows the line's group index in the app locale.
                            etSurtidoCajas.setText(String.format(LocaleUtils.getLocale(), "%1d",
                                    linea.getGroupIndex()));
                            break;
                        }
                    }
                } else {
                    etSurtidoCajas.setText("0");
                }
            } else { // Nueva línea
                etSurtidoCajas.setText("0");
            }

            // The list gets a 'none' entry first with code 'null', which `onSelected` treats as
            // clearing the assortment.
            if (editable) {
                List<String> surtidoNames;
                List<String> surtidoCodes;
                // Streams are used only from API 24; older versions build the lists in a loop.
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
                surtidoCodes.add(0, "null");
                surtidoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // Clic en el surtido
                        String seleccionado = linea.getTypeKey();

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
     * Builds `listaCombinaciones` from the size variants of the line's colour: from saved state
     * when `fromCache` is set, from stored details for existing lines, or fresh for new ones.
     */
    private void loadSizeGrid() {
        List<SizeVariant> sizes;

        database.open();
        sizes = database.listByKeyAndName(articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ");
        database.close();

        if (sizes.size() > 0) {
            if (soloStock)
                colorIndexes = indicesConStock(sizes);

            if (accion.equals("documento_nueva_linea")) { // Nueva línea
                database.open();
                // Buscar hacia atrás una línea anterior del documento con artículo con tallas
                for (int i = linea.getCount() - 1; i > 0; i--) {
                    lineaBackup = documento.createLine(database, i, cambioCombinacion);
                    if (null != lineaBackup) {
                        Article articuloAnterior = lineaBackup.loadArticle(database);
                        if (null != articuloAnterior && articuloAnterior.hasSizePrices()) {
                            List<SizeVariant> tallasGen = database.listByKeyAndName(articuloAnterior.getId(), null != lineaBackup.getComment() ? lineaBackup.getComment() : "   ");
                            if (tallasGen.size() > 0) {
                                bloqueado = true;
                                break;
                            }
                        }
                    }
                }
                database.close();

                if (fromCache) {
                    listaCombinaciones = linea.getItems();

                } else {
                    listaCombinaciones = new ArrayList<>();
                    for (int i = 0; i < sizes.size(); i++) {
                        // Each size starts from the line price. With size pricing and no offer,
                        // the client row price for the size is used, or the tariff price when
                        // there is no client row, or 0 when there is neither.
                        float importeColumna = linea.getAverage();
                        float precioGen = 0;
                        // Precio por talla desde la tabla de precios, salvo en ofertas
                        if (linea.getModality() != 'O' && articulo.hasSizePrices()) {
                            database.open();
                            ArticleColorEntity unidad = database.getRow(articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ", documento.getHeaderId(), sizes.get(i).getSizeId());
                            if (null != unidad) {
                                importeColumna = unidad.getPrice();
                            } else { // Fallback
                                SalePrice umsc = database.getRecord(articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ", sizes.get(i).getSizeId(), linea.getRank());
                                importeColumna = null != umsc ? umsc.getPrice() : 0.0f;
                            }
                            database.close();
                        }

                        // Obtener el nombre de columna para visualizarlo
                        String titulo1 = null != sizes.get(i).getDescription() && !(sizes.get(i).getDescription().isEmpty()) ? sizes.get(i).getDescription() :
                                Integer.toString(sizes.get(i).getSizeId());

                        // The history's size is built with the line's average price in that
                        // position.
                        if (desdeHistorico && tallaHistorico == sizes.get(i).getSizeId()) {
                            listaCombinaciones.add(new DocumentItem(linea.getCode(), linea.getDecimals(), linea.getKind(), linea.getQuantity(), linea.getCount(),
                                    sizes.get(i).getSizeId(), titulo1, linea.getAverage(), importeColumna, 0.0,
                                    0.0, sizes.get(i).getUnitsPerBox()));
                        } else {
                            float precioOverride;

                            // Si el código de barras corresponde a esta talla, se toman sus precios
                            if (null != linea.getTitle2()) {
                                database.open();
                                ArticleBarcodeRecord bc = database.findByKey(linea.getTitle2());
                                database.close();
                                // Example: box factor 2, unit factor 0 and 6 per box give 2 and
                                // 12.
                                if (null != bc && bc.getSizeId() == sizes.get(i).getSizeId()) {
                                    precioGen = bc.getBoxFactor();
                                    precioOverride = bc.getUnitFactor() > 0 ? bc.getUnitFactor() : precioGen * sizes.get(i).getUnitsPerBox();
                                } else {
                                    precioOverride = 0.0f;
                                }
                            } else {
                                precioOverride = 0.0f;
                            }
                            listaCombinaciones.add(new DocumentItem(linea.getCode(), linea.getDecimals(), linea.getKind(), linea.getQuantity(), linea.getCount(),
                                    sizes.get(i).getSizeId(), titulo1, precioOverride, importeColumna, 0.0,
                                    precioGen, sizes.get(i).getUnitsPerBox()));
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

                // An existing line without stored details gets an empty item for every size.
                if (listaCombinaciones == null || listaCombinaciones.size() == 0) {
                    listaCombinaciones = new ArrayList<>();
                    for (int i = 0; i < sizes.size(); i++) {
                        String titulo = null != sizes.get(i).getDescription() && !(sizes.get(i).getDescription().isEmpty()) ? sizes.get(i).getDescription() : Integer.toString(sizes.get(i).getSizeId());
                        listaCombinaciones.add(new DocumentItem(linea.getCode(), linea.getDecimals(), linea.getKind(), linea.getQuantity(), linea.getCount(), sizes.get(i).getSizeId(), titulo, 0.0f, 0.0f, 0.0, 0.0, sizes.get(i).getUnitsPerBox()));
                    }
                }
            }

            // Establecer si nos encontramos en modo unidades o caja
            modoUnidadesCaja = ArticleLine.hasPositiveScore(sizes);

            int numColumnaSeleccionada = -1; // Ninguna seleccionada por omisión
            // A barcode matching a size's barcode preselects that row (counted from 1) and sets
            // `cargaInicial`; with several matches the last one wins.
            String articulo3 = linea.getTitle2(); // Buscar la talla del código seleccionado si se especifica
            if (null != articulo3) {
                for (SizeVariant s : sizes) {
                    if (linea.getTitle2().equals(s.getBarcode())) {
                        numColumnaSeleccionada = sizes.indexOf(s) + 1;
                        cargaInicial = true;
                    }
                }
            }

            // The adapter receives the stock filter and warehouse so it can disable rows.
            adaptadorSurtidos = new DocumentLineAdapter(this, listaCombinaciones, articulo.getId(), null != linea.getSectionCode() ? linea.getSectionCode() : "   ",
                    numColumnaSeleccionada, modoUnidadesCaja, articulo.hasSizePrices(), soloStock, linea.getAttempts());
            gridTallas.setAdapter(adaptadorSurtidos);
            gridTallas.setExpanded(true);
            if (editable)
                gridTallas.setOnItemClickListener(this);

            String stockText;
            // The stock caption names all warehouses or the line's warehouse.
            if (ajustes.getDefaultStockValue().equals("total")) {
                stockText = getString(R.string.value_existencias_almacen_todos);
            } else {
                database.open();
                Warehouse warehouse = database.getInfo(linea.getAttempts());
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

            // A grid with sizes enables both buttons.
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
	 * Must run after `linea`, `articulo`, `documento` and `ajustes` are set. It ends with
	 * `refrescarVista`, and `onCreate` calls `refrescarVista` again afterwards.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void inicializarVistas() {
		containerLayout = findViewById(R.id.lytDocLineaContainer);
		coordinador = findViewById(R.id.coordinatorLayout);
		TextView tvNombre = findViewById(R.id.tvDocLineaArticuloNombre);
		TextView tvCodigo = findViewById(R.id.tvDocLineaArticuloCodigo);
		tvImporteUnidad = findViewById(R.id.tvDocLineaArticuloImporte);
		originalAmountView = findViewById(R.id.tvDocLineaArticuloImporteOriginal);
		offerNameView = findViewById(R.id.tvDocLineaOfertaNombre);
		TextView tvFamiliaMarca = findViewById(R.id.tvDocLineaFamiliaMarca);
		imageView = findViewById(R.id.imgDocLineaArticulo);
		tvColorSeleccionado = findViewById(R.id.tvDocLineaColorSel);
		totalView = findViewById(R.id.tvDocLineaArticuloTotal);
		String formatoColor = getString(R.string.format_color_seleccionado);
		String familiaMarca = "";
		tvColorSeleccionado.setText(Html.fromHtml(String.format(formatoColor, ajustes.getCompanyColorDesc(), "", "")));
		((TextView) findViewById(R.id.tvDocLineaTallaSel)).setText(ajustes.getCompanySizeDesc());
		etCajas = findViewById(R.id.etDocLineaCajas);
		etUnidades = findViewById(R.id.etDocLineaUnidades);
		etPrecio = findViewById(R.id.etDocLineaPrecio);
		etDescuento = findViewById(R.id.etDocLineaDto);
		campoObservaciones = findViewById(R.id.etComunObservacion);
		etConceptoLibre = findViewById(R.id.etDocLineaConceptoLibre);
		// Free lines always allow editing the price; other lines follow the user's price and
		// discount permissions.
		if (linea.isFreeLine()) {
			etPrecio.setEnabled(true);
		} else {
			etPrecio.setEnabled(ajustes.isPermModPrice());
			etDescuento.setEnabled(ajustes.isPermModDiscount());
		}
		stockWarehouseView = findViewById(R.id.tvInfoStockAlmacen);
		stockView = findViewById(R.id.tvLineaStockArticulo);
		reservedView = findViewById(R.id.tvReservadoArticulo);
		pendingView = findViewById(R.id.tvPendienteArticulo);
		tvIva = findViewById(R.id.tvDocLineaIVA);
		tvRecargo = findViewById(R.id.tvDocLineaRecargo);
		// Warning text built from the article's notice and its labelled extra values
		if (articulo.getAviso() != null && !articulo.getAviso().isEmpty()
				|| ajustes.getArticleFieldT1() != null && articulo.getTexto() != null && !articulo.getTexto().isEmpty()
				|| ajustes.getArticleFieldF1() != null && articulo.getFirstExtra() != 0.0F
				|| ajustes.getArticleFieldF2() != null && articulo.getSecondExtra() != 0.0F) {
			String aviso;
			if (articulo.getAviso() != null && !articulo.getAviso().isEmpty()) {
				// The warning starts with the article's notice, and each labelled extra value goes
				// on its own line after it.
				aviso = "" + articulo.getAviso();
			} else {
				aviso = "";
			}
			if (ajustes.getArticleFieldT1() != null && articulo.getTexto() != null && !articulo.getTexto().isEmpty()) {
				if (!aviso.isEmpty()) {
					aviso = aviso + "\n";
				}
				aviso = aviso + ajustes.getArticleFieldT1() + ": " + articulo.getTexto();
			}
			if (ajustes.getArticleFieldF1() != null && articulo.getFirstExtra() != 0.0F) {
				if (!aviso.isEmpty()) {
					aviso = aviso + "\n";
				}
				aviso = aviso + ajustes.getArticleFieldF1() + ": " + NumberFormatter.formatFloatDecimal(articulo.getFirstExtra(), ajustes.getCompanyPriceDecimals(), true);
			}
			if (ajustes.getArticleFieldF2() != null && articulo.getSecondExtra() != 0.0F) {
				if (!aviso.isEmpty()) {
					aviso = aviso + "\n";
				}
				aviso = aviso + ajustes.getArticleFieldF2() + ": " + NumberFormatter.formatFloatDecimal(articulo.getSecondExtra(), ajustes.getCompanyPriceDecimals(), true);
			}
			if (!aviso.isEmpty()) {
				LinearLayout lytAviso = findViewById(R.id.lytDocLineaAviso);
				((TextView) findViewById(R.id.tvDocLineaAviso)).setText(aviso);
				lytAviso.setVisibility(View.VISIBLE);
			}
		}
		// Stock details are hidden for free lines.
		View tblStockInfo = findViewById(R.id.tblDocLineaStockInfo);
		if (linea.isFreeLine()) {
			tblStockInfo.setVisibility(View.GONE);
		}
		if (ajustes.isVatPerArticle() && !linea.isFreeLine()) {
			findViewById(R.id.lytDocLineaIVA).setVisibility(View.VISIBLE);
		}
		// The image opens the viewer unless zoom is turned off by the flag.
		if (!AppFlags.disableImageZoom) {
			imageView.setOnClickListener(this);
		}
		if (editable) {
			if (ajustes.isPermModPrice() || linea.isFreeLine()) {
				etPrecio.setOnClickListener(this);
			}
			if (ajustes.isPermModDiscount() || linea.isFreeLine()) {
				etDescuento.setOnClickListener(this);
			}
			database.open();
			// `hasItems` decides whether the tiered price panel shows.
			if (linea.hasItems(database)) {
				View lytPreciosEscalonados = findViewById(R.id.lytDocLineaPreciosEscalonados);
				lytPreciosEscalonados.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PriceTierDialog.newInstance(linea.getSubjectId()).show(getSupportFragmentManager(), "dialog");
					}
				});
				lytPreciosEscalonados.setVisibility(View.VISIBLE);
			}
			database.close();
		} else {
			// Read-only lines keep the observations visible only when they have text.
			etPrecio.setEnabled(false);
			etDescuento.setEnabled(false);
			etConceptoLibre.setEnabled(false);
			if (linea.getRemarks() != null && !linea.getRemarks().isEmpty()) {
				campoObservaciones.setEnabled(false);
				campoObservaciones.setHint("");
			} else {
				findViewById(R.id.lytDocLineaObservacion).setVisibility(View.GONE);
			}
		}
		// Articles with neither sizes nor colours show the amount panel and, unless free, stock
		// for the no-colour key.
		if (!articulo.usaTallas() && !articulo.usaColores()) {
			findViewById(R.id.lytDocLineaImporte).setVisibility(View.VISIBLE);
			if (!linea.isFreeLine()) {
				actualizarExistencias(articulo.getId(), "   ", 0);
			}
		} else {
			if (articulo.usaTallas()) {
				gridTallas = findViewById(R.id.grdDocLineaTallas);
				surtidoView = findViewById(R.id.viewSpnDocLineaSurtidos);
				etSurtidoCajas = findViewById(R.id.etDocLineaSurtidoCajas);
				if (editable) {
					etSurtidoCajas.setOnClickListener(this);
				} else {
					etSurtidoCajas.setEnabled(false);
				}
				// Size pricing hides the single price box.
				if (articulo.hasSizePrices()) {
					((RelativeLayout) findViewById(R.id.lytDocLineaImportePrecio)).setVisibility(View.GONE);
				}
				tblStockInfo.setVisibility(View.GONE);
			} else {
				tvCantidad = findViewById(R.id.tvDocLineaCantidad);
			}
			if (articulo.usaColores()) {
				colorGrid = findViewById(R.id.grdDocLineaColores);
			}
			View lytFiltroStock = findViewById(R.id.lytDocLineaFiltroStock);
			if (editable) {
				SwitchCompat swtFiltroStock = findViewById(R.id.swtDocLineaFiltroStock);
				if (lytFiltroStock != null && swtFiltroStock != null) {
					swtFiltroStock.setChecked(soloStock);
					lytFiltroStock.setVisibility(View.VISIBLE);
					// Toggling the filter drops the adapters and, for coloured articles, the
					// chosen colour, then redraws and selects the first colour again.
					swtFiltroStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean checked) {
							soloStock = checked;
							adaptadorSurtidos = null;
							if (articulo.usaColores()) {
								adaptadorColores = null;
								linea.setSectionCode(null);
								colorGrid.setAdapter(null);
							}
							refrescarVista();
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
		// Articles without sizes get the lot fields and, when editable, the quantity buttons.
		if (!articulo.usaTallas()) {
			lotesView = findViewById(R.id.spnDocLineaLotesNew);
			lotesInfoView = findViewById(R.id.tvDocLineaLotesInfo);
			if (editable) {
				findViewById(R.id.lytDocLineaCantidad).setVisibility(View.VISIBLE);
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
		// The name comes from the article, the free text of a free line, or a no-name label.
		if (articulo.getNombre() != null && !articulo.getNombre().isEmpty()) {
			tvNombre.setText(articulo.getNombre());
		} else if (linea.isFreeLine()) {
			findViewById(R.id.lytDocLineaConceptoLibre).setVisibility(View.VISIBLE);
			etConceptoLibre.setText(linea.getGradeCode());
			tvNombre.setText(linea.getGradeCode());
		} else {
			tvNombre.setText(getString(R.string.info_sin_nombre));
		}
		database.open();
		// With neither family nor brand enabled, the code takes the family/brand label's place.
		if (!ajustes.isShowFamily() && !ajustes.isShowBrand()) {
			tvCodigo.setVisibility(View.INVISIBLE);
			tvFamiliaMarca.setText(articulo.getCodigo());
		} else {
			Family familia = database.getFamily(articulo.getFamilia());
			Brand marca = database.getBrand(articulo.getMarca());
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
			if (ajustes.isShowFamily() && ajustes.isShowBrand()) {
				familiaMarca = nombreFamilia + " - " + nombreMarca;
			} else if (ajustes.isShowFamily()) {
				familiaMarca = nombreFamilia;
			} else if (ajustes.isShowBrand()) {
				familiaMarca = nombreMarca;
			}
			tvFamiliaMarca.setText(familiaMarca);
			tvCodigo.setText(articulo.getCodigo());
		}
		String codigoDocumento = documento.getFormattedCode();
		PriceList tarifaDocumento = documento.getTaxGroup(database);
		// Rate of the document's price list, or the default when the document has none.
		tarifa = tarifaDocumento != null ? tarifaDocumento.getId() : ajustes.getDefaultRate();
		// The image is loaded once the view has been measured
		imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removes itself so the image loads once; returning true lets drawing continue. It
				// also ends the first-load phase.
				imageView.getViewTreeObserver().removeOnPreDrawListener(this);
				database.open();
				if (linea.getSectionCode() != null) {
					// The image comes from the colour's detail when present, otherwise from the
					// article.
					rutaImagen = linea.loadDetail(database) != null ? linea.loadDetail(database).getImagePath() : null;
					String color = linea.getSectionCode();
					String descripcionColor = database.getSectionCode(linea.getSectionCode()).getDescription();
					tvColorSeleccionado.setText(Html.fromHtml(String.format(getString(R.string.format_color_seleccionado),
							ajustes.getCompanyColorDesc(), color, descripcionColor == null || descripcionColor.isEmpty() ? "" : descripcionColor)));
				} else {
					rutaImagen = FileTools.getItemsPicturesDir(getApplicationContext()) + articulo.getImageName();
				}
				if (rutaImagen == null) {
					rutaImagen = FileTools.getItemsPicturesDir(getApplicationContext()) + articulo.getImageName();
				}
				if (rutaImagen != null) {
					String ruta = FileTools.getItemsPicturesDir(getApplicationContext())
							+ new File(rutaImagen).getName();
					Picasso.get().load(new File(ruta)).into(imageView);
				}
				database.close();
				primeraCarga = false;
				return true;
			}
		});
		headerLayout = findViewById(R.id.lytDocLineaCabecera);
		RelativeLayout barraSuperior = findViewById(R.id.lytBarraSuperior);
		if (barraSuperior != null) {
			TextView tvIzquierda = barraSuperior.findViewById(R.id.tvBarraTextoIzquierda);
			TextView tvDerecha = barraSuperior.findViewById(R.id.tvBarraTextoDerecha);
			if (tvIzquierda != null) {
				if (linea.isFreeLine()) {
					tvIzquierda.setText(getString(R.string.subtitle_activity_act_documento_articulo_configurar_libre));
				} else {
					tvIzquierda.setText(getString(R.string.subtitle_activity_act_documento_articulo_configurar));
				}
			}
			tvDerecha.setText(codigoDocumento);
			barraSuperior.setVisibility(View.VISIBLE);
		}
		acceptButton = findViewById(R.id.btnDocLineaInsertar);
		btnAccionSecundario = findViewById(R.id.btnDocLineaInsertarComb);
		// New lines say add, existing ones save, and discontinued articles cannot be added.
		if (editable) {
			if (accion.equals("documento_nueva_linea")) {
				if (!articulo.isDesfasado()) {
					acceptButton.setText(getString(R.string.boton_anyadir));
					if (articulo.usaColores()) {
						// Insert-and-continue shows only when more than one colour is available.
						if (database.getColors(articulo.getId(), soloStock, linea.getAttempts(), linea.resolveFormat(database).isFinished()).size() > 1) {
							btnAccionSecundario.setVisibility(View.VISIBLE);
						} else {
							btnAccionSecundario.setVisibility(View.GONE);
						}
					} else {
						btnAccionSecundario.setVisibility(View.GONE);
					}
				} else {
					acceptButton.setEnabled(false);
					acceptButton.setText(getString(R.string.info_articulo_desfasado));
					btnAccionSecundario.setVisibility(View.GONE);
				}
			} else {
				acceptButton.setText(getString(R.string.boton_guardar));
				btnAccionSecundario.setVisibility(View.GONE);
			}
			acceptButton.setOnClickListener(this);
			btnAccionSecundario.setOnClickListener(this);
		} else {
			findViewById(R.id.lytDocLineaPieBotonera).setVisibility(View.GONE);
			acceptButton.setVisibility(View.GONE);
			btnAccionSecundario.setVisibility(View.GONE);
		}
		// Follow the background jobs that are still running for this line
		if (ajustes.getQlinkVersionCode() >= 83 && !accion.equals("documento_nueva_linea")) {
			configurarObservadoresDrive();
			// Uses the database opened earlier in this method.
			boolean pendiente = database.hasPendingOperation(documento.getYear(), documento.getSeries(), documento.getType(), documento.getNumber(), linea.getCount());
			String tagBorrado = "Borrado_doc_" + documento.getFormattedCode() + "_linea_" + linea.getCount();
			String tagSubida = "Subida_doc_" + documento.getFormattedCode() + "_linea_" + linea.getCount();
			String tagDescarga = "Descarga_doc_" + documento.getFormattedCode() + "_linea_" + linea.getCount();
			// `future.get` waits on the main thread until WorkManager answers the query.
			Future<List<WorkInfo>> future = WorkManager.getInstance(getApplicationContext())
					.getWorkInfos(WorkQuery.Builder.fromTags(Arrays.asList(tagSubida, tagDescarga, tagBorrado))
					.addStates(Arrays.asList(WorkInfo.State.RUNNING)).build());
			boolean observando = false;
			try {
				List<WorkInfo> trabajos = future.get();
				for (WorkInfo trabajo : trabajos) {
					// Each running job with a matching tag gets the observer for its tag word;
					// `observando` records that at least one is followed.
					for (String tag : trabajo.getTags()) {
						if (tag.contains("Borrado")) {
							WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(trabajo.getId()).observe(this, borradoObserver);
						} else if (tag.contains("Subida")) {
							WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(trabajo.getId()).observe(this, observadorSubida);
						} else if (tag.contains("Descarga")) {
							WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(trabajo.getId()).observe(this, descargaObserver);
						} else {
							continue;
						}
						observando = true;
					}
				}
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}
			// A pending operation takes priority over the syncing display.
			if (pendiente) {
				mostrarLineaBloqueada();
			} else if (observando) {
				mostrarSincronizando();
			}
		}
		// A colour's choice writes its stock here too, whether or not the warehouse shows per line.
		tvAlmacenInfo = findViewById(R.id.tvDocLineaAlmacenInfo);
		// The warehouse row shows when warehouses are per line and the line is not free.
		if (ajustes.isCompanyWarehousePerLine() && !linea.isFreeLine()) {
			findViewById(R.id.lytAlmacenes).setVisibility(View.VISIBLE);
			View spnAlmacen = findViewById(R.id.spnDocLineaAlmacen);
			if (editable) {
				spnAlmacen.setOnClickListener(this);
			}
			int almacenId = linea.getAttempts();
			Warehouse almacen = database.getWarehouse(almacenId);
			if (almacen != null) {
				StockInfo stock;
				if (linea.getSectionCode() != null) {
					stock = database.findOneByArticuloIDAndColor(linea.getSubjectId(), linea.getSectionCode(), almacen.getId());
				} else {
					List<ArticleColor> colores = database.getColors(linea.getSubjectId(), false, almacen.getId(), false);
					// Without a chosen colour, the stock shown is that of the first colour
					// returned for the warehouse, or of the no-colour key when there is none.
					stock = database.findOneByArticuloIDAndColor(linea.getSubjectId(), colores.isEmpty() ? "   " : colores.get(0).getCode(), almacen.getId());
				}
				if (stock != null) {
					float cantidadStock;
					// Stock figure per setting, with the physical stock as default.
					switch (ajustes.getDefaultStockValue()) {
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
					String infoAlmacen = almacen.getName() + "\n" + cantidadStock;
					tvAlmacenInfo.setText(infoAlmacen);
					((TextView) findViewById(R.id.tvSpinnerTextAlmacen)).setText(almacen.getName());
					// The general stock caption hides once the warehouse info is shown.
					findViewById(R.id.tvDocLineaStockInfo).setVisibility(View.GONE);
				}
			}
		}
		database.close();
		// Redraws with the fully set up views.
		refrescarVista();
	}


	/**
	 * Accept from the boxes-and-price dialog; the values are stored only if the size's price
	 * passes the minimum check.
	 */
	@Override
	public void onAceptar(double cantidad, float precio, float descuento, int posicion) {
		actualizarLinea(cantidad, precio, descuento, posicion);
	}


	/**
	 * Moves to the next row only when the values were accepted. With the filter, the next row is
	 * the next entry of `colorIndexes`, and a row missing from the list gives index -1, so the
	 * first entry.
	 */
	@Override
	public void onSiguiente(double cantidad, float precio, float descuento, int posicion) {
		if (actualizarLinea(cantidad, precio, descuento, posicion)) {
			int siguientePosicion;
			if (soloStock) {
				List<Integer> indices = colorIndexes;
				siguientePosicion = indices.get(indices.indexOf(posicion) + 1).intValue();
			} else {
				siguientePosicion = posicion + 1;
			}
			DocumentItem siguienteDoc = adaptadorSurtidos.getItem(siguientePosicion);
			if (siguienteDoc != null) {
				mostrarDialogoCantidadSurtido(siguientePosicion, siguienteDoc);
			}
		} else {
			LocaleUtils.notifyError(this);
		}
	}


    /**
     * Previous navigation for the boxes-and-price dialog, taken only after the values were
     * accepted.
     */
    @Override
    public void onAnterior(double precio, float cantidad, float importeTotal, int currentItemId) {
        if (actualizarLinea(precio, cantidad, importeTotal, currentItemId)) {
            int position;
            if (soloStock) {
                int index = colorIndexes.indexOf(currentItemId);
                position = colorIndexes.get(index - 1);
            } else {
                position = currentItemId - 1;
            }
            DocumentItem c = adaptadorSurtidos.getItem(position);
            if (c != null) {
                mostrarDialogoCantidadSurtido(position, c);
            }
        } else {
            LocaleUtils.applyLocale(this);
        }
    }


    /**
     * Previous navigation for CantidadDialog; `data` holds the row as text.
     */
    @Override
    public void onAnterior(String dialogo, BigDecimal quantity, String data) {
        actualizarCantidadCombinacion(quantity, Integer.parseInt(data));
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(Integer.parseInt(data));
            position = colorIndexes.get(index - 1);
        } else {
            position = Integer.parseInt(data) - 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidadSurtido(position, c);
        }
    }


    /**
     * Each assortment line sets the quantity of the size whose id matches, on enabled rows only;
     * then the multiple resets to 1.
     */
    @Override
    public void onSelected(String tipoCampo, String selection, String additional) {
        if (tipoCampo.equals("dialog_surtido_doc_linea")) {
            // 'null' is the code of the 'none' entry.
            if (!selection.equals("null")) {
                database.open();
                Assortment surtido = database.findAssortment(selection);
                linea.setTypeKey(selection);
                List<AssortmentLine> lineas = database.getAssortmentLines(surtido.getCode());
                database.close();
                for (int i = 0; i < lineas.size(); i++) {
                    AssortmentLine lp = lineas.get(i);
                    for (int j = 0; j < listaCombinaciones.size(); j++) {
                        if (lp.getLine() == listaCombinaciones.get(j).getWeight()) {
                            // Adapter rows run one ahead of listaCombinaciones indexes, so index j
                            // is row j + 1. Only enabled rows take the assortment quantity.
                            if (adaptadorSurtidos.isEnabled(j + 1)) {
                                adaptadorSurtidos.setQuantity(j + 1, lp.getQuantity());
                            }
                        }
                    }
                }
                TextView tvSurtido = findViewById(R.id.tvSpnDocLineaSurtidoText);
                tvSurtido.setText(surtido.getDescription());
            } else {
                linea.setTypeKey(null);
                TextView tvSurtido = findViewById(R.id.tvSpnDocLineaSurtidoText);
                tvSurtido.setText(getString(R.string.valor_ninguno));
            }
            // The multiple resets to 1 both when an assortment is chosen and when it is cleared.
            etSurtidoCajas.setText("1");
            linea.setGroupIndex(1);
            linea.setThirdTerm(calcularCantidadTotal());
            showTotals(linea.getThirdTerm(), calcularImporte());
            adaptadorSurtidos.notifyDataSetChanged();
        }
    }


    /**
     * Previous navigation for the quantity-and-price dialog; it moves even if the price was
     * rejected.
     */
    @Override
    public void onPrevious(float cantidad, float importeTotal, int currentItemId) {
        actualizarLineaTalla(cantidad, importeTotal, currentItemId);
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(currentItemId);
            position = colorIndexes.get(index - 1);
        } else {
            position = currentItemId - 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidadSurtido(position, c);
        }
    }


    /**
     * Next navigation for the boxes/units dialog after storing the values.
     */
    @Override
    public void onNextConfirmed(double precio, float cantidad, int currentItemId) {
        actualizarPrecioCantidad(precio, cantidad, currentItemId);
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(currentItemId);
            position = colorIndexes.get(index + 1);
        } else {
            position = currentItemId + 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidadSurtido(position, c);
        }
    }


    /**
     * Stores the warehouse code in the line and redraws so stock, lots and grids use it.
     */
    @Override
    public void onWarehouseSelected(WarehouseDialogFragment.WarehouseStock warehouse) {
        if (warehouse != null) {
            String texto = warehouse.getName()
                    + "\n"
                    + warehouse.getStock();
            ((TextView) findViewById(R.id.tvSpinnerTextAlmacen)).setText(warehouse.getName());
            tvAlmacenInfo.setText(texto);
            linea.setAttempts(warehouse.getCode());
            refrescarVista();
        }
    }


    /**
     * Next navigation for CantidadDialog after storing the quantity.
     */
    @Override
    public void onSiguiente(String dialogo, BigDecimal quantity, String data) {
        actualizarCantidadCombinacion(quantity, Integer.parseInt(data));
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(Integer.parseInt(data));
            position = colorIndexes.get(index + 1);
        } else {
            position = Integer.parseInt(data) + 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidadSurtido(position, c);
        }
    }


    /**
     * 'dialog_menu_archivo': option 0 picks files and 1 takes a photo. 'dialog_menu_adjunto':
     * `texto` carries the option key added in `cargarAdjuntos`.
     */
    @Override
    public void onOptionSelected(String dialogo, int opcion, String texto, String texto2, String id) {
        if (dialogo.equals("dialog_menu_archivo")) {
            if (opcion == 0) {
                // Without the read permission, the permission request goes through
                // PermissionHelper and the picker is not opened.
                if (PermissionHelper.hasReadMediaPermission(this)) {
                    Intent intent = new Intent();
                    intent.setType("*/*");
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    selectorArchivosLauncher.launch(intent);
                } else {
                    PermissionHelper.handlePermissionResult(REQUIERE_ACCESO_EXTERNO, this);
                }
            } else if (opcion == 1) {
                if (PermissionHelper.hasCameraPermission(getApplicationContext())) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                        // The photo file name has a timestamp so each shot is a new file in the
                        // line's attachment directory.
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", LocaleUtils.getLocale()).format(new Date());
                        String imageFileName = "JPEG_" + timeStamp + "_";
                        File storageDir = new File(FileTools.getDocumentAttachmentsDir(getApplicationContext(), documento.getFormattedCode(), linea.getCount()));
                        File photoFile = new File(storageDir, imageFileName + ".jpg");
                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "es.brasalor.mobile.pathprovider", photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // The content URI is kept so `camaraLauncher` can upload it after the
                        // shot.
                        pendingPhotoUri = photoURI.toString();
                        camaraLauncher.launch(intent);
                    }
                } else {
                    PermissionHelper.handlePermissionResult(REQUIERE_ACCESO_CAMARA, this);
                }
            }
        } else if (dialogo.equals("dialog_menu_adjunto")) {
            if (id != null) {
                database.open();
                // The attachment is reloaded by its id before acting on it.
                DocumentSection f = database.getSummaryBy(documento.getYear(), documento.getSeries(), documento.getType(), documento.getNumber(), linea.getCount(), Integer.parseInt(id));
                database.close();
                if (f != null) {
                    switch (texto) {
                        case "abrir":
                        case "descargar":
                            abrirAdjunto(f);
                            break;
                        case "editar":
                            EditTextDialog editTextDialog = EditTextDialog.newInstance(getString(R.string.drive_titulo_adjunto), null, (f.getTitle() != null ? f.getTitle() : ""), getString(R.string.drive_titulo_adjunto), "normal", getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), null, null, "dialog_titulo_adjunto");
                            editTextDialog.setListener(new EditTextDialog.TextInputListener() {
                                @Override
                                public void onTextEntered(String dialogTag, String text, Bundle data) {
                                    // Only the title is saved; the list is not reloaded here.
                                    f.setFileTitle(text);
                                    database.open();
                                    database.saveAlarm(f);
                                    database.close();
                                }

                                @Override
                                public void onTextCancelled(String dialogTag, Bundle data) {
                                }

                                @Override
                                public void onTextDismissed(String dialogTag, Bundle data) {
                                }
                            });
                            editTextDialog.show(getSupportFragmentManager(), "dialog_titulo_adjunto");
                            break;
                        case "borrar":
                            MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.dialog_drive_eliminar_adjunto_titulo), String.format(getString(R.string.dialog_drive_eliminar_adjunto_mensaje), f.getName()), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_adjunto_eliminar");
                            // Deleting needs a confirmation and a signed-in account.
                            messageDialog.setListener(new MessageDialog.ButtonListener() {
                                @Override
                                public void onPositive(String dialogTag, Bundle data) {
                                    // Usuario confirma eliminar, hay que verificar que ha iniciado sesión
                                    if (GoogleSignIn.getLastSignedInAccount(ActDocumentoLinea.this) == null) {
                                        Intent i = new Intent(ActDocumentoLinea.this, ActDriveLogin.class);
                                        signInLauncher.launch(i);
                                    } else {
                                        eliminarAdjunto(f);
                                    }
                                }

                                @Override
                                public void onNegative(String dialogTag, Bundle data) {
                                }

                                @Override
                                public void onNeutral(String dialogTag, Bundle data) {
                                }
                            });
                            messageDialog.show(getSupportFragmentManager(), "dialog_adjunto_eliminar");
                            break;
                        // 'subir' queues an upload of the local copy and then a delete of the
                        // stored attachment; the two jobs run independently.
                        case "subir":
                            subirAdjuntos(Collections.singletonList(f.getLocalPath()), f.getFileName());
                            eliminarAdjunto(f);
                            break;
                    }
                }
            }
        }
    }


    /**
     * Accept from the boxes/units dialog.
     */
    @Override
    public void onAcceptConfirmed(double precio, float cantidad, int currentItemId) {
        actualizarPrecioCantidad(precio, cantidad, currentItemId);
    }


    /**
     * Deletes the line; for a status 'C' line with a reference, it also deletes gift lines with
     * that reference except this one.
     */
    @Override
    public void onPositive(String dialogo, Bundle args) {
        if (dialogo.equals("dialog_documento_articulo_eliminar")) {
            database.open();
            database.deleteDocumentLine(this, linea.getCode(), linea.getQuantity(), linea.getDecimals(), linea.getKind(), linea.getCount(), false);
            if (linea.getStatus() == 'C' && linea.getSummary() != null && !linea.getSummary().isEmpty()) {
                List<DocumentLine> crr = database.listGiftLines(linea.getCode(), linea.getQuantity(), linea.getDecimals(), linea.getKind(), linea.getSummary(), false);
                for (int k = 0; k < crr.size(); k++) {
                    DocumentLine cr = crr.get(k);
                    if (cr.getCount() != linea.getCount()) {
                        database.deleteDocumentLine(this, cr.getCode(), cr.getQuantity(), cr.getDecimals(), cr.getKind(), cr.getCount(), false);
                    }
                }
            }
            database.close();
            // The name shown comes from the line itself for a free line, and from the
            // loaded article otherwise.
            Toast.makeText(getApplicationContext(), getString(R.string.info_documento_articulo_eliminado) + (linea.isFreeLine() ? linea.getGradeCode() : articulo.getDescripcion()), Toast.LENGTH_SHORT).show();
            // Closes with RESULT_OK so the caller reloads.
            cerrarConResultado(RESULT_OK);
        }
    }


    /**
     * Next navigation for the quantity-and-price dialog; it moves even if the price was rejected.
     */
    @Override
    public void onNext(float cantidad, float importeTotal, int currentItemId) {
        actualizarLineaTalla(cantidad, importeTotal, currentItemId);
        int position;
        if (soloStock) {
            int index = colorIndexes.indexOf(currentItemId);
            position = colorIndexes.get(index + 1);
        } else {
            position = currentItemId + 1;
        }
        DocumentItem c = adaptadorSurtidos.getItem(position);
        if (c != null) {
            mostrarDialogoCantidadSurtido(position, c);
        }
    }


    /**
     * Accept from CantidadDialog.
     */
    @Override
    public void onAceptar(String dialogo, BigDecimal quantity, String data) {
        actualizarCantidadCombinacion(quantity, Integer.parseInt(data));
    }


    @Override
    public void onBackPressed() {
        LogReporter.logInfo(TAG, "onBackPressed");
        // 1552 tells the caller that a combination was inserted.
        int resultado = combinacionInsertada ? 1552 : RESULT_CANCELED;
        // An abandoned new line is deleted when leaving.
        if (accion.equals(LINEA_MODO_NUEVA) && linea != null) {
            database.open();
            // Un artículo ha sido seleccionado en primer lugar y desecha o cierra la el cuadro de diálogo de cantidad
            database.deleteDocumentLine(this, linea.getCode(), linea.getQuantity(), linea.getDecimals(), linea.getKind(), linea.getCount(), true);
            database.close();
        }
        cerrarConResultado(resultado);
    }


    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState)
    {
        // The settings are loaded before the locale and the layout, which depend on them.
        super.onCreate(savedInstanceState);
        LogReporter.logInfo("ActDocumentoLinea", "onCreate");
        this.ajustes = AppSettings.getInstance(getApplicationContext());
        LocaleUtils.applySettings(this, this.ajustes);

        // Screen size class 21 is locked to portrait.
        if(ScreenTools.getScreenSizeClass(this) == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_documento_linea);

        database = DatabaseFacade.getInstance(getApplicationContext());

        // Si se está recreando la acividad tras un cambio de configuración
        if(savedInstanceState != null)
        {
            // Recuperamos los datos del formulario
            linea = savedInstanceState.getParcelable("linea");
            primeraCarga = savedInstanceState.getBoolean("primera_carga");
            combinacionInsertada = savedInstanceState.getBoolean("combinacion_insertada");
            soloStock = savedInstanceState.getBoolean("solo_stock");
            modoUnidadesCaja = savedInstanceState.getBoolean("modo_unidades_caja");
            desdeHistorico = savedInstanceState.getBoolean("desde_historico", false);
            tallaHistorico = savedInstanceState.getInt("talla_historico", -1);
            promocionAplicada = savedInstanceState.getBoolean("promocion_aplicada", false);
            // A missing key restores `editable` as false.
            editable = savedInstanceState.getBoolean("linea_modificable", false);
            // `accion` is static but is still restored, in case the process was recreated.
            accion = savedInstanceState.getString("linea_accion", null);

            // Restored state counts as cached, so `loadSizeGrid` and `refrescarVista` reuse the
            // saved values.
            fromCache = true;

            // Reasignamos el listener si el diálogo ya estaba abierto
            final CantidadDialog cantidadDialog = ((CantidadDialog) getSupportFragmentManager().findFragmentByTag("dialog_introducir_cantidad"));
            // Dialog fragments survive recreation without their listener, so each known tag gets
            // this activity again.
            if(cantidadDialog != null)
            {
                cantidadDialog.setListener(this);
            }

            final QuantityPriceDialog quantityPriceDialog = ((QuantityPriceDialog) getSupportFragmentManager().findFragmentByTag("dialog_cantidad_precio"));
            if(quantityPriceDialog != null)
            {
                quantityPriceDialog.setListener(this);
            }

            final QuantityDialog cantidadTalla = ((QuantityDialog) getSupportFragmentManager().findFragmentByTag("dialog_cajas_cantidad_talla"));
            if(cantidadTalla != null)
            {
                cantidadTalla.setListener(this);
            }

            final CajasPrecioDialog cantidadPrecio = ((CajasPrecioDialog) getSupportFragmentManager().findFragmentByTag("dialog_cajas_cantidad_precio"));
            if(cantidadPrecio != null)
            {
                cantidadPrecio.setListener(this);
            }

            final AmountDialog numberDialog = ((AmountDialog) getSupportFragmentManager().findFragmentByTag("dialog_introducir_numero"));
            if(numberDialog != null)
            {
                numberDialog.setListener(this);
            }

            final MessageDialog yesNoDialog = ((MessageDialog) getSupportFragmentManager().findFragmentByTag("dialog_pregunta"));
            if(yesNoDialog != null)
            {
                yesNoDialog.setListener(this);
            }

            final OptionListDialog archivoDialog = ((OptionListDialog) getSupportFragmentManager().findFragmentByTag("dialog_menu_archivo"));
            if(archivoDialog != null)
            {
                archivoDialog.setListener(this);
            }

            final OptionListDialog adjuntoDialog = ((OptionListDialog) getSupportFragmentManager().findFragmentByTag("dialog_menu_adjunto"));
            if(adjuntoDialog != null)
            {
                adjuntoDialog.setListener(this);
            }

            final WarehouseDialogFragment almacenDialog = ((WarehouseDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog_almacenes"));
            if(almacenDialog != null)
            {
                almacenDialog.setOnWarehouseSelectedListener(this);
            }
        }
        else  // Si no se ha creado la actividad antes
        {
            int articulo = 0;
            String codigoBarras = null;
            String lote = null;
            float cantidad = -1;

            // Recuperamos los datos que acompañan a la llamada
            if(getIntent() != null)
            {
                articulo = getIntent().getIntExtra("articulo_autonum", 0);
                codigoBarras = getIntent().getStringExtra("articulo_codbarras");
                lote = getIntent().getStringExtra("documento_lote");
                cantidad = getIntent().getFloatExtra("documento_cantidad", -1);

                accion = getIntent().getStringExtra("accion");

                desdeHistorico = getIntent().getBooleanExtra("desde_historico", false);
                if(desdeHistorico)
                {
                    tallaHistorico = getIntent().getIntExtra("talla_historico", -1);
                }
            }

            // Only these two actions build a line; anything else leaves `linea` null, and the
            // activity closes with an error.
            switch(accion)
            {
                case "documento_modificar_linea":
                    if(getIntent() != null)
                    {
                        // Si se ha pasado una línea como argumento
                        final int linea = getIntent().getIntExtra("documento_linea", 0);
                        final int ejercicio = getIntent().getIntExtra("documento_ejercicio", 0);
                        final int documento = getIntent().getIntExtra("documento_numero", 0);
                        final int canal = getIntent().getIntExtra("documento_canal", 0);
                        final char tipo = getIntent().getCharExtra("documento_tipo", '*');

                        // Abrimos la base de datos y creamos la línea del documento a partir de los datos pasados como argumentos
                        if(ejercicio != 0 && documento != 0 && canal != 0 && tipo != 0)
                        {
                            database.open();
                            // Loads the stored line by year, number, channel, type and line
                            // number.
                            this.linea = database.getRecordWith(ejercicio, documento, canal, tipo, linea, false);

                            // Cerramos la base de datos
                            database.close();
                        }
                        soloStock = false;
                    }
                    break;

                case "documento_nueva_linea":
                    if(getIntent() != null)
                    {
                        // Abrimos la base de datos e intentamos cargar la cabecera del documento a partir de los datos pasados como argumentos
                        // NOTA: En este punto posiblemente aún no haya línea en el documento
                        int ejercicio;
                        int numero;
                        int canal;
                        int linea;
                        char tipo;

                        database.open();
                        ejercicio = getIntent().getIntExtra("documento_ejercicio", 0);
                        numero = getIntent().getIntExtra("documento_numero", 0);
                        canal = getIntent().getIntExtra("documento_canal", 0);
                        tipo = getIntent().getCharExtra("documento_tipo", '*');
                        // A document is loaded only when every key is non-zero.
                        if(ejercicio != 0 && numero != 0 && canal != 0 && tipo != 0)
                        {
                            this.documento = database.getFor(ejercicio, numero, canal, tipo);
                        }

                        // Si se ha podido cargar el documento, podemos continuar inicializando la línea de documento (que podría aún no existir)
                        if(documento != null)
                        {
                            linea = getIntent().getIntExtra("documento_linea", 0);
                            // An existing line number reloads that line; otherwise a new empty
                            // line is created.
                            this.linea = (linea != 0) ? documento.createLine(database, linea, true) : documento.createNewLine(this, true);

                            // Indicamos si solo se muestran artículos con existencias
                            soloStock = getIntent().getBooleanExtra("solo_stock", false);

                            // Tarifa indicada en la llamada
                            int escala = getIntent().getIntExtra("tarifa", 0);
                            if(this.linea != null && escala != 0)
                            {
                                this.linea.setRank(escala);
                            }

                            // Almacén indicado en la llamada (por defecto, el de las preferencias de usuario)
                            int collection = getIntent().getIntExtra("articulo_almacen", ajustes.getDefaultWarehouse());
                            // The intent warehouse defaults to the user's preference; 0 keeps the
                            // line's own warehouse.
                            if(this.linea != null && collection != 0)
                            {
                                this.linea.setAttempts(collection);
                            }
                        }
                        // Cerramos la base de datos
                        database.close();
                    }
                    break;
            }

            if(this.linea != null)
            {
                // Abrimos la base de datos de aplicación
                database.open();
                // Si no había encabezado en el documento
                if(this.documento == null)
                {
                    // Recuperamos la cabecera del mismo
                    this.documento = this.linea.resolveFormat(database);
                }
                // Decimales de importe de la moneda del documento
                this.decimalPlaces = this.documento.getPaymentType(database);

                // Forzamos el permiso de modificación si venimos de añadir líneas desde el catálogo
                if(getIntent().getBooleanExtra("insertar_desde_catalogo", false))
                {
                    // Lines added from the catalogue are always editable.
                    this.editable = true;
                }
                else
                {
                    // Comprobamos que ni el documento ni la línea están bloqueados
                    this.editable = !ajustes.isDocumentLocked() && !this.linea.isPassed();
                }
                // Status 1 needs the finished-document permission; statuses 2 to 4 need the edit
                // permission plus an ERP-origin document ('E') and the ERP lines permission.
                if(this.editable)
                {
                    // Comprobamos el estado del documento (y los permisos de usuario)
                    switch(this.documento.getStatus())
                    {
                        case 1:
                            this.editable = ajustes.isPermDocModFinished();
                            break;

                        case 2:
                        case 3:
                        case 4:
                            this.editable = ajustes.isPermModDoc() && (this.documento.getOrigin() == 'E' && ajustes.isPermModErpLines());
                            break;
                    }
                }

                // Resolvemos el artículo de la línea
                final Article category = database.findCategory(articulo);
                // An unknown article marks the line as new, with quantity 1 when inserting.
                if (category == null)
                {
                    // Si el artículo no se encuentra en la BBDD, marcamos la línea como nueva
                    this.linea.setNewLine(true);
                    // Y, si nos encontramos insertando una nueva línea, establecemos sus valores por defecto
                    if(accion.equals("documento_nueva_linea"))
                    {
                        // Establecemos la cantidad por defecto para nuevas líneas
                        this.linea.setThirdTerm(1.0f);
                    }
                }
                else
                {
                    // Asignamos el artículo y su tipo (colores y/o tallas) a la línea
                    this.linea.setPrecision(category.getId());
                    // The kind code encodes colours and sizes: X for both, C for colours only, T
                    // for sizes only, N for neither.
                    if (category.hasColors() && category.hasSizes())
                    {
                        this.linea.setKind('X');
                    }
                    else if (category.hasColors())
                    {
                        this.linea.setKind('C');
                    }
                    else if (category.hasSizes())
                    {
                        this.linea.setKind('T');
                    }
                    else
                    {
                        this.linea.setKind('N');
                    }

                    // Establecemos el código del artículo y, si procede, su cantidad
                    this.linea.setLabel(category.getCode());
                    // New lines without sizes take the intent quantity, or 1 when it is -1.
                    if(accion.equals("documento_nueva_linea") && !category.hasSizes())
                    {
                        if(cantidad != -1)
                        {
                            // Establecemos la cantidad de la línea al valor recibido
                            this.linea.setThirdTerm(cantidad);
                        }
                        else
                        {
                            // Establecemos la cantidad de la línea por defecto
                            this.linea.setThirdTerm(1.0f);
                        }
                    }

                    // Si la insertamos por código de barras...
                    if(codigoBarras != null)
                    {
                        this.linea.setTitle2(codigoBarras);
                        // The colour is taken from the barcode only when the article has colours.
                        // The barcode is stored as the line title in every case.
                        if(category.hasColors())
                        {
                            // The colour is taken from the barcode's size variant.
                            final SizeVariant talla = database.findLabelNamed(codigoBarras);
                            if(talla != null)
                            {
                                this.linea.setSectionCode(talla.getColorCode());
                            }
                        }
                    }

                    // Si se recibió un lote, cargamos sus datos
                    if(lote != null)
                    {
                        // A lot found for the article sets its code and expiry on the line.
                        final Lot courseData = database.findProduct(lote, articulo);
                        if (courseData != null)
                        {
                            this.linea.setCourseName(courseData.getCode());
                            this.linea.setDate(courseData.getExpiryDate());
                        }
                    }
                }

                // Si la línea no tiene tarifa, tomamos la del documento
                if(this.linea.getRank() == 0)
                {
                    // A line without a rate takes the document's.
                    this.linea.setRank(this.documento.getTaxGroupId());
                }

                // Cerramos la base de datos de aplicación
                database.close();
            }
        }

        // Runs for both the restored and the fresh path.
        if(this.linea != null)
        {
            // Abrimos la base de datos de aplicación
            database.open();
            // Si no había encabezado en el documento
            if(this.documento == null)
            {
                // Recuperamos la cabecera del mismo
                this.documento = this.linea.resolveFormat(database);
            }

            // Decimales de importe de la moneda del documento
            this.decimalPlaces = this.documento.getPaymentType(database);

            // Recuperamos le artículo que indica la línea
            this.articulo = this.linea.loadArticle(database);
            if(this.articulo == null)
            {
                // A placeholder article with id 0 stands in when `loadArticle` finds none.
                this.articulo = new Article(0, 0);
            }

            // Cerramos la base de datos
            database.close();

            // Buscamos e inicializamos las vistas
            inicializarVistas();

            final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Actualizamos la vista (datos) de la pantalla
            refrescarVista();

            // Registro de los lanzadores de resultados
            if(ajustes.getQlinkVersionCode() >= 83)
            {
                // Launchers are registered only for the attachment features.
                registrarLanzadores();
            }
        }
        else
        {
            // Mostramos el error y salimos a la actividad anterior
            Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
            // Goes back through `onBackPressed`, which returns RESULT_CANCELED.
            onBackPressed();
        }
    }


    @Override
    public void onClick(final View vista)
    {
        final int id = vista.getId();

        // The multiple dialog uses 0 decimals, so it takes whole numbers.
        if(id == R.id.etDocLineaSurtidoCajas)
        {
            // Abrimos el diálogo para introducir el surtido de cajas
            final AmountDialog importeDialog = AmountDialog.newInstance(
                    getString(R.string.dialog_documento_articulo_surtido_cajas_titulo),
                    null,
                    linea.getFirstTerm(),
                    -1,
                    0,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_surtido_cajas"
            );

            // Recibimos el resultado del diálogo
            importeDialog.setListener(this);

            // Abrimos el diálogo
            importeDialog.show(getSupportFragmentManager(), "dialog_introducir_numero");
        }
        else if(id == R.id.etDocLineaPrecio)
        {
            // Abrimos el diálogo para introducir el precio manualmente
            final AmountDialog importeDialog = AmountDialog.newInstance(
                    getString(R.string.dialog_documento_articulo_modificar_precio_titulo),
                    null,
                    linea.getAverage(),
                    -1,
                    ajustes.getCompanyPriceDecimals(),
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_precio_articulo"
            );

            // Recibimos el resultado del diálogo
            importeDialog.setListener(this);

            // Abrimos el diálogo
            importeDialog.show(getSupportFragmentManager(), "dialog_introducir_numero");
        }
        else if(id == R.id.etDocLineaDto)
        {
            // Abrimos el diálogo para introducir el descuento manualmente
            final AmountDialog importeDialog = AmountDialog.newInstance(
                    getString(R.string.dialog_documento_articulo_modificar_dto_titulo),
                    null,
                    linea.getWritten(),
                    -1,
                    -1,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_dto_articulo"
            );

            // Recibimos el resultado del diálogo
            importeDialog.setListener(this);

            // Abrimos el diálogo
            importeDialog.show(getSupportFragmentManager(), "dialog_introducir_numero");
        }
        else if(id == R.id.tvDocLineaCantidad)
        {
            // Quantity dialog using the quantity decimals.
            final AmountDialog importeDialog = AmountDialog.newInstance(
                    getString(R.string.dialog_documento_articulo_modificar_cantidad_titulo),
                    null,
                    linea.getThirdTerm(),
                    -1,
                    ajustes.getCompanyQuantityDecimals(),
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_cantidad_articulo"
            );

            // Recibimos el resultado del diálogo
            importeDialog.setListener(this);

            // Abrimos el diálogo
            importeDialog.show(getSupportFragmentManager(), "dialog_introducir_numero");
        }
        else if(id == R.id.imgDocLineaArticulo)
        {
            // Abrimos el visor de imágenes para ver la imagen del artículo seleccionado
            // Si existe la imagen del color del artículo, mostramos ésa.
            String ruta;
            // `loadDetail` is called twice, the first time only to test for null.
            database.open();
            if(this.linea.loadDetail(database) != null)
            {
                ruta = this.linea.loadDetail(database).getImagePath();
            }
            else
            {
                ruta = FileTools.getItemsPicturesDir(getApplicationContext()) + this.articulo.getImageName();
            }

            if(ruta != null)
            {
                final Intent visor = new Intent(this, ActVisorImagen.class);
                // An existing image opens directly. Otherwise, with image sync on and a small copy
                // present, the small copy opens with 'cargar_foto' true plus the article's qlink
                // id and colour.
                if(new File(ruta).exists())
                {
                    visor.putExtra("ruta_foto", ruta);
                    visor.putExtra("cargar_foto", false);
                    startActivity(visor);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                else if(ajustes.isSyncImages() && new File(FileTools.getMinItemsDir(getApplicationContext()) + new File(ruta).getName()).exists())
                {
                    visor.putExtra("ruta_foto", FileTools.getMinItemsDir(getApplicationContext()) + new File(ruta).getName());
                    visor.putExtra("cargar_foto", true);
                    visor.putExtra("articulo_qlink", this.articulo.getQlinkId());
                    visor.putExtra("articulo_color", this.linea.getSectionCode());
                    startActivity(visor);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
            database.close();
        }
        else if(id == R.id.btnDocLineaCantidadMenos)
        {
            // Restamos a la cantidad
            modificarCantidad("restar");
        }
        else if(id == R.id.btnDocLineaCantidadMas)
        {
            // Sumamos a la cantidad
            modificarCantidad("sumar");
        }
        else if(id == R.id.btnDocLineaCantidadSigno)
        {
            // Invertimos el signo de los valores introducidos
            modificarCantidad("signo");
        }
        else if(id == R.id.btnDocLineaInsertar)
        {
            // Ocultamos el teclado por completo
            LocaleUtils.hideKeyboard(this);

            // Deshabilitamos los botones para evitar posibles acciones no deseadas (y, de paso, mostramos el dial de progreso)
            findViewById(R.id.lytDocLineaOperacion).setVisibility(View.VISIBLE);
            // Buttons are disabled while saving to avoid a second tap.
            acceptButton.setEnabled(false);
            btnAccionSecundario.setEnabled(false);

            // Preparamos el manejador que recibe el resultado del hilo de guardado
            final Handler.Callback callBack = new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message message)
                {
                    // Ocultamos el cuadro de progreso
                    findViewById(R.id.lytDocLineaOperacion).setVisibility(View.GONE);

                    // Comprobamos si se produjeron errores
                    if (message.what == 1)
                    {
                        // Cerramos la actividad devolviendo un resultado positivo
                        cerrarConResultado(Activity.RESULT_OK);
                    }
                    else
                    {
                        // Habilitamos de nuevo los botones
                        acceptButton.setEnabled(true);
                        btnAccionSecundario.setEnabled(true);

                        // Mostramos el mensaje de error
                        Snackbar.make(coordinador, getString(R.string.info_error_generico), Snackbar.LENGTH_SHORT).show();
                    }
                    return false;
                }
            };
            // The Handler is created on the main thread, so `handleMessage` runs there; what 1
            // means saved.
            final Handler handler = new Handler(callBack);

            // Ejecutamos el guardado en segundo plano
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Verificamos y guardamos los cambios
                    int error = guardarLinea() ? 1 : 0;

                    // Enviamos el mensaje de vuelta para indicar los resultados del proceso
                    handler.sendEmptyMessage(error);
                }
            }).start();
        }
        else if(id == R.id.btnDocLineaInsertarComb)
        {
            // Deshabilitamos los botones para evitar posibles acciones no deseadas (y, de paso, mostramos el dial de progreso)
            findViewById(R.id.lytDocLineaOperacion).setVisibility(View.VISIBLE);
            // Same guard for insert-and-continue.
            acceptButton.setEnabled(false);
            btnAccionSecundario.setEnabled(false);

            // Preparamos el manejador que recibe el resultado del hilo de guardado
            final Handler.Callback callBack = new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message message)
                {
                    // Habilitamos de nuevo los botones (y ocultamos el cuadro progreso)
                    findViewById(R.id.lytDocLineaOperacion).setVisibility(View.GONE);
                    acceptButton.setEnabled(true);
                    btnAccionSecundario.setEnabled(true);

                    // Comprobamos si se produjeron errores
                    if(message.what == 1)
                    {
                        // Only runs when `importeTotalView` has been set.
                        if(importeTotalView != null)
                        {
                            importeTotalView.setText(NumberFormatter.formatFloatDecimal(linea.getThirdTerm(), ajustes.getCompanyQuantityDecimals(), true));
                        }
                        if(listaCombinaciones != null && listaCombinaciones.size() > 0)
                        {
                            if(itemTallaAnterior != null)
                            {
                                itemTallaAnterior.setVisible(true);
                            }
                        }

                        // Seleccionamos el primer color del listado
                        adaptadorColores.setSelectedPosition(0);
                        // The first colour is selected for the next entry.
                        adaptadorColores.notifyDataSetChanged();
                        seleccionarColor(0);

                        // Limpiar las observaciones
                        campoObservaciones.getText().clear();

                        // Hacer scroll al principio de la pantalla
                        final NestedScrollView lytDocLineaScroll = ((NestedScrollView) findViewById(R.id.lytDocLineaScroll));
                        if(lytDocLineaScroll != null)
                        {
                            lytDocLineaScroll.smoothScrollTo(0, 0);
                        }
                        // Clears a size preselected by barcode.
                        if(cargaInicial)
                        {
                            limpiarSeleccion();
                        }
                    }
                    else
                    {
                        // Mostramos el mensaje de error
                        Snackbar.make(coordinador, getString(R.string.info_error_generico), Snackbar.LENGTH_SHORT).show();
                    }
                    return false;
                }
            };
            // Result handler on the main thread.
            final Handler handler = new Handler(callBack);

            // Ejecutamos el guardado en segundo plano
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Verificamos y guardamos los cambios
                    int error = insertarCombinacion() ? 1 : 0;

                    // Enviamos el mensaje de vuelta para indicar los resultados del proceso
                    handler.sendEmptyMessage(error);
                }
            }).start();
        }
        else if(id == R.id.etDocLineaCajas)
        {
            // Box mode only. The dialog uses the first variant's units per box, and -10 marks an
            // article-level edit.
            if(modoUnidadesCaja)
            {
                // Recuperamos las tallas del artículo para el color de la línea
                database.open();
                final List<SizeVariant> variantes = database.listByKeyAndName(
                        articulo.getId(),
                        (linea.getSectionCode() != null) ? linea.getSectionCode() : "   "
                );

                // Solicitar información de cajas y unidades por caja
                final QuantityDialog dialog = QuantityDialog.newInstance(
                        getString(R.string.dialog_documento_cajas_unidades_titulo),
                        linea.getFirstTerm(),
                        variantes.get(0).getUnitsPerBox(),
                        linea.getThirdTerm(),
                        -1,
                        ajustes.getCompanyQuantityDecimals(),
                        "cajas",
                        -10);
                // The tag matches the one rebound in `onCreate` after recreation.
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");

                // Cerrar la base de datos de aplicación
                database.close();
            }
        }
        else if(id == R.id.etDocLineaUnidades)
        {
            if(modoUnidadesCaja)
            {
                // Recuperamos las tallas del artículo para el color de la línea
                database.open();
                final List<SizeVariant> variantes = database.listByKeyAndName(
                        articulo.getId(),
                        (linea.getSectionCode() != null) ? linea.getSectionCode() : "   "
                );

                // Solicitar información de cajas y unidades por caja
                final QuantityDialog dialog = QuantityDialog.newInstance(
                        getString(R.string.dialog_documento_cajas_unidades_titulo),
                        linea.getFirstTerm(),
                        variantes.get(0).getUnitsPerBox(),
                        linea.getThirdTerm(),
                        -1,
                        ajustes.getCompanyQuantityDecimals(),
                        "unidades",
                        -10
                );
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");

                // Cerrar la base de datos de aplicación
                database.close();
            }
        }
        else if(id == R.id.spnDocLineaLotesNew)
        {
            final LotesDialogFragment dialog = LotesDialogFragment.newInstance(articulo.getId(), linea.getAttempts());
            dialog.setSelectionListener(new LotesDialogFragment.OnLoteSelectedListener()
            {
                @Override
                public void onLoteSelected(Lot lote)
                {
                    // A lot with article id 0 is treated as no lot.
                    if (lote != null && lote.getArticleId() != 0)
                    {
                        final android.widget.TextView tvSpinnerText = findViewById(R.id.tvSpinnerText);
                        tvSpinnerText.setText(lote.getCode());
                        linea.setCourseName(lote.getCode());
                        linea.setDate(lote.getExpiryDate());
                        final int almacenId = linea.getAttempts();
                        // This lookup runs on the UI thread. The weight shown falls back to 0 when
                        // the lot has no entry for the line's warehouse.
                        database.open();
                        final StockLot entrada = lote.loadStock(database, almacenId);
                        database.close();
                        final float peso = (entrada != null) ? entrada.getWeight() : 0;
                        final String FORMAT_LOTE_INFO;
                        // The large-screen tag chooses the alternate text format.
                        if(containerLayout.getTag().equals(getString(R.string.TAG_PANTALLA_GRA)))
                        {
                            FORMAT_LOTE_INFO = getString(R.string.format_articulo_lotes_info_largescreen);
                        }
                        else
                        {
                            FORMAT_LOTE_INFO = getString(R.string.format_articulo_lotes_info);
                        }

                        lotesInfoView.setText(String.format(
                                FORMAT_LOTE_INFO,
                                (lote.getExpiryDate() != null) ? DateUtils.formatNumericDate(lote.getExpiryDate(), false, true, true) : getString(R.string.info_no_valor),
                                NumberFormatter.formatFloatDecimal(peso, ajustes.getCompanyQuantityDecimals(),  true)
                        ));
                        lotesInfoView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        final android.widget.TextView tvSpinnerText = findViewById(R.id.tvSpinnerText);
                        tvSpinnerText.setText(getString(R.string.valor_ninguno));
                        linea.setCourseName(null);
                        linea.setDate(null);
                        lotesInfoView.setText("");
                        lotesInfoView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog_lotes");

        }
        else if(id == R.id.spnDocLineaAlmacen) {
            // Ocultar teclado en caso de estar visible
            LocaleUtils.hideKeyboard(this);

            // The warehouse dialog lists stock for the article, colour and filter.
            final WarehouseDialogFragment dialog = WarehouseDialogFragment.newInstance(articulo.getId(), linea.getSectionCode(), soloStock);
            dialog.setOnWarehouseSelectedListener(this);
            dialog.show(getSupportFragmentManager(), "dialog_almacenes");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Options are shown or hidden by settings, editability and line type.
        getMenuInflater().inflate(R.menu.menu_documento_articulo, menu);

        MenuItem itemEliminar = menu.findItem(R.id.opc_documento_articulo_eliminar);
        MenuItem itemStock = menu.findItem(R.id.opc_documento_articulo_ver_stock);
        itemPromocion = menu.findItem(R.id.opc_documento_articulo_promocion);
        itemFavorito = menu.findItem(R.id.opc_documento_articulo_favorito);
        MenuItem itemTarifa = menu.findItem(R.id.opc_documento_articulo_tarifa);
        itemTallaAnterior = menu.findItem(R.id.opc_documento_articulo_cargar_talla_anterior);
        MenuItem itemAdjunto = menu.findItem(R.id.opc_documento_articulo_adjunto);


        // The rate submenu needs at least one non-transfer price list. Each item's id is the list
        // number, which `onOptionsItemSelected` resolves.
        if (ajustes.isRateSelection()) {
            database.open();
            List<PriceList> listaTarifas = database.listByLabel("numero");
            database.close();
            boolean esActiva = false;
            for (int i = 0; i < listaTarifas.size(); i++) {
                if (!listaTarifas.get(i).isTransfer()) {
                    esActiva = true;
                    break;
                }
            }

            if (listaTarifas.size() > 0 && esActiva) {
                Menu submenu = itemTarifa.getSubMenu();
                if (submenu != null) {
                    for (int i = 0; i < listaTarifas.size(); i++) {
                        PriceList tarifaActual = listaTarifas.get(i);
                        if (!tarifaActual.isTransfer()) {
                            MenuItem subItem = submenu.add(R.id.opc_documento_articulo_tarifa_group, tarifaActual.getNumber(), i, tarifaActual.getName() == null || tarifaActual.getName().isEmpty() ? String.valueOf(tarifaActual.getNumber()) : tarifaActual.getNumber() + ". " + tarifaActual.getName());
                            if (tarifaActual.getNumber() == linea.getRank())
                                subItem.setChecked(true);
                        }
                    }
                    // Exclusive check, so one rate is marked at a time.
                    submenu.setGroupCheckable(R.id.opc_documento_articulo_tarifa_group, true, true);
                }
            } else {
                itemTarifa.setVisible(false);
            }
        } else {
            itemTarifa.setVisible(false);
        }

        // Editable existing lines can delete; promotion lines offer to remove the promotion.
        if (documento != null && editable) {
            if (ajustes.getQlinkVersionCode() >= 83 && !accion.equals("documento_nueva_linea"))
                itemAdjunto.setVisible(true);

            if (accion.equals("documento_modificar_linea")) {
                itemEliminar.setVisible(true);
                if (linea != null && linea.getModality() == 'X') {
                    itemPromocion.setTitle(getString(R.string.menu_opc_docarticulo_promocion_desmarcar));
                }
            } else {
                itemEliminar.setVisible(false);
            }
        } else {
            if (ajustes.getQlinkVersionCode() >= 83)
                itemAdjunto.setVisible(false);

            itemEliminar.setVisible(false);
            itemPromocion.setVisible(false);
            itemTarifa.setVisible(false);
        }


        // Free lines hide stock, promotion and favourite.
        if (linea != null && linea.isFreeLine()) {
            itemStock.setVisible(false);
            itemPromocion.setVisible(false);
            itemFavorito.setVisible(false);
        }

        // Load-previous-sizes shows only after a previous sized line was found.
        itemTallaAnterior.setVisible(bloqueado);

        database.open();
        // The favourite icon follows the stored state.
        boolean esFavorito = database.isFavorite(articulo.getId());
        database.close();

        if (esFavorito) {
            itemFavorito.setIcon(R.drawable.ic_action_star);
            itemFavorito.setTitle(getString(R.string.menu_articulo_favorito_desmarcar));
        } else {
            itemFavorito.setIcon(R.drawable.ic_action_star_border);
            itemFavorito.setTitle(getString(R.string.menu_articulo_favorito_marcar));
        }

        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Row 0 of the size grid is ignored.
        int adapterId = adapterView.getId();
        if (adapterId == R.id.grdDocLineaColores) {
            seleccionarColor(position);
        } else if (adapterId == R.id.grdDocLineaTallas) {
            if (position != 0) {
                DocumentItem item = adaptadorSurtidos.getItem(position);
                if (item != null)
                    mostrarDialogoCantidadSurtido(position, item);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogReporter.logInfo("ActDocumentoLinea", "onOptionsItemSelected");
        int id = item.getItemId();
        // Home behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.opc_documento_articulo_eliminar) {
            MessageDialog confirmDialog;
            // Free lines name their text; others name the article.
            if (linea.isFreeLine()) {
                confirmDialog = MessageDialog.newInstance(getString(R.string.dialog_documentos_articulo_eliminar_titulo) + linea.getGradeCode(), getString(R.string.dialog_documentos_articulo_eliminar_mensaje_1) + linea.getGradeCode() + getString(R.string.dialog_documentos_articulo_eliminar_mensaje_2), getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_documento_articulo_eliminar");
            } else {
                // @formatter:off
				confirmDialog = MessageDialog.newInstance(
						getString(R.string.dialog_documentos_articulo_eliminar_titulo) + articulo.getDescription(),
						getString(R.string.dialog_documentos_articulo_eliminar_mensaje_1) + articulo.getDescription() + getString(R.string.dialog_documentos_articulo_eliminar_mensaje_2),
						getString(R.string.boton_si), getString(R.string.boton_no),
						null, null,
						"dialog_documento_articulo_eliminar"
				);
				// @formatter:on
            }
            confirmDialog.setListener(this);
            confirmDialog.show(getSupportFragmentManager(), "dialog_pregunta");
        } else if (id == R.id.opc_documento_articulo_ver_stock) {
            // Opens the stock screen with the article and box mode.
            Intent intent = new Intent(this, ActArticuloStock.class);
            intent.putExtra("catalogo_articulo", articulo.getId());
            intent.putExtra("modo_unidades_caja", modoUnidadesCaja);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        } else if (id == R.id.opc_documento_articulo_promocion) {
            // The branch reads the state before the toggle. The flag is only flipped after both
            // branches run. Applying sets a 100% discount and marks the origin 'X'. Removing
            // clears the discount and lets calcularPrecio recompute the price.
            if (!promocionAplicada) {
                linea.setWritten(100f);
                linea.setModality('X');
                showOfferBadge(R.drawable.ic_action_precio_promo, getString(R.string.info_precio_promocion));
                etDescuento.setText(NumberFormatter.formatFloat(linea.getWritten(), ajustes.getCompanyPriceDecimals(), true));
                showTotals(calcularCantidadTotal(), calcularImporte());
                itemPromocion.setTitle(getString(R.string.menu_opc_docarticulo_promocion_desmarcar));
            } else {
                linea.setWritten(0f);
                calcularPrecio(true);
                showTotals(calcularCantidadTotal(), calcularImporte());
                itemPromocion.setTitle(getString(R.string.menu_opc_docarticulo_promocion_marcar));
            }
            promocionAplicada = !promocionAplicada;
        } else if (id == R.id.opc_documento_articulo_cargar_talla_anterior) {
            // Copies boxes and units from the previous line's items into the rows with the same
            // size label.
            if (lineaBackup != null && adaptadorSurtidos != null) {
                database.open();
                List<DocumentItem> lista = lineaBackup.loadItems(database, cambioCombinacion);
                database.close();
                boolean encontrado = false;
                if (cargarSurtidoAnterior && lineaBackup.getTypeKey() != null) {
                    linea.setTypeKey(lineaBackup.getTypeKey());
                    database.open();
                    List<Assortment> surtidos = database.listDevices(articulo.getSerie());
                    database.close();
                    for (int i = 0; i < surtidos.size(); i++) {
                        if (lineaBackup.getTypeKey().equals(surtidos.get(i).getCode())) {
                            TextView tvSurtido = findViewById(R.id.tvSpnDocLineaSurtidoText);
                            tvSurtido.setText(surtidos.get(i).getName());
                            etSurtidoCajas.setText(String.format(LocaleUtils.getLocale(), "%1d", lineaBackup.getGroupIndex()));
                            break;
                        }
                    }
                }
                // Rows start at 1.
                int i = 1;
                while (i < adaptadorSurtidos.getCount()) {
                    // Obtener datos del adaptador una sola vez.
                    String codigoActual = adaptadorSurtidos.getCodeAt(i);
                    // Buscar en la lista de datos del artículo original.
                    for (int j = 0; j < lista.size(); j++) {
                        if (lista.get(j).getLabel().equals(codigoActual)) {
                            adaptadorSurtidos.setLineValues(i, lista.get(j).getMean(), lista.get(j).getMinValue());
                            encontrado = true;
                            break;
                        }
                    }
                    i++;
                }
                // Quantity becomes the sum of sizes, then tiers and offers are applied.
                linea.setThirdTerm(calcularCantidadTotal());
                if (!desdeHistorico || ajustes.getRatePriceOption().equals("tarifa"))
                    aplicarOferta();

                actualizarOfertas();
                showTotals(linea.getThirdTerm(), calcularImporte());
                adaptadorSurtidos.notifyDataSetChanged();
                // The message says whether any size matched.
                if (encontrado) {
                    if (cambioCombinacion) {
                        Snackbar.make(coordinador, getString(R.string.toast_info_tallaje_combinacion_anterior_cargado), Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(coordinador, getString(R.string.toast_info_tallaje_articulo_anterior_cargado), Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(coordinador, R.string.sinCoincidenciaEnTalla, Snackbar.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.opc_documento_articulo_favorito) {
            // Toggles the favourite and reflects the new state.
            database.open();
            boolean esFavorito = database.toggleFavorite(articulo.getId());
            database.close();
            if (esFavorito) {
                itemFavorito.setIcon(R.drawable.ic_action_star);
                itemFavorito.setTitle(getString(R.string.menu_articulo_favorito_desmarcar));
                Snackbar.make(coordinador, R.string.info_articulo_favorito_marcar, Snackbar.LENGTH_SHORT).show();
            } else {
                itemFavorito.setIcon(R.drawable.ic_action_star_border);
                itemFavorito.setTitle(getString(R.string.menu_articulo_favorito_marcar));
                Snackbar.make(coordinador, R.string.info_articulo_favorito_desmarcar, Snackbar.LENGTH_SHORT).show();
            }
        } else if (id == R.id.opc_documento_articulo_adjunto) {
            // Sets up the attachment list on first use.
            if (lineasViewModel == null)
                prepararSincronizacion();
            mostrarMenuAdjunto(null);
        } else {
            // Any other item is a rate entry whose id is looked up as a price list number.
            database.open();
            PriceList tarifa = database.getPriceList(item.getItemId());
            database.close();
            if (tarifa != null) {
                item.setChecked(true);
                linea.setRank(tarifa.getNumber());
                refrescarVista();
                if (articulo.hasColors() && adaptadorColores != null) {
                    seleccionarColor(0);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Existing lines reload attachments on each resume. The first setup happens only when
        // attachments exist or the line has a Drive folder.
        if (ajustes.getQlinkVersionCode() >= 83 && !accion.equals("documento_nueva_linea")) {
            if (lineasViewModel == null) {
                database.open();
                // Arguments go in the order year, number, type, series and line.
                boolean isAttachable = database.hasAttachments(documento.getYear(), documento.getNumber(), documento.getType(), documento.getSeries(), linea.getCount());
                database.close();
                if (isAttachable || linea.getNote2() != null)
                    cargarAdjuntos();
            } else {
                lineasViewModel.startLoading(this);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogReporter.logInfo("ActDocumentoLinea", "onSaveInstanceState");
        // Size items are stored in the parcelled line so `loadSizeGrid` can restore them from
        // cache.
        linea.setItems(listaCombinaciones);
        outState.putParcelable("linea", linea);
        outState.putBoolean("primera_carga", primeraCarga);
        outState.putBoolean("combinacion_insertada", combinacionInsertada);
        outState.putBoolean("solo_stock", soloStock);
        outState.putBoolean("modo_unidades_caja", modoUnidadesCaja);
        outState.putBoolean("desde_historico", desdeHistorico);
        outState.putInt("talla_historico", tallaHistorico);
        outState.putBoolean("promocion_aplicada", promocionAplicada);
        outState.putBoolean("linea_modificable", editable);
        outState.putString("linea_accion", accion);
    }


    @Override
    public void onAmountEntered(String tag, BigDecimal totalAmount, android.os.Bundle extras) {
        // Dispatches by the tag given when the dialog was created in `onClick`.
        switch (tag) {
            case "dialog_surtido_cajas": {
                // The box count is rounded; 2.6 gives 3.
                int cantidadCajas = Math.round(totalAmount.floatValue());
                linea.setGroupIndex(cantidadCajas);
                String cantidadStr = NumberFormatter.formatFloat(totalAmount.floatValue(), 2, true);
                etSurtidoCajas.setText(cantidadStr);
                database.open();
                Assortment surtidoSeleccionado = linea.loadTypeInfo(database);
                if (surtidoSeleccionado != null) {
                    List<AssortmentLine> lineasSurtido = database.getAssortmentLines(linea.getTypeKey());
                    for (int i = 0; i < lineasSurtido.size(); i++) {
                        AssortmentLine surtidoLinea = lineasSurtido.get(i);
                        for (int j = 0; j < listaCombinaciones.size(); j++) {
                            if (surtidoLinea.getLine() == listaCombinaciones.get(j).getWeight()) {
                                // Each size gets assortment quantity × multiple; 2 per pack and 3
                                // packs give 6.
                                adaptadorSurtidos.setQuantity(j + 1, surtidoLinea.getQuantity() * totalAmount.floatValue());
                            }
                        }
                    }
                    adaptadorSurtidos.notifyDataSetChanged();
                    linea.setThirdTerm(calcularCantidadTotal());
                }
                database.close();
                showTotals(linea.getThirdTerm(), calcularImporte());
                break;
            }
            case "dialog_dto_articulo": {
                // Above the article's maximum discount, when there is no promotion, only a warning
                // shows.
                if (!linea.isFreeLine() && articulo != null && !promocionAplicada && totalAmount.floatValue() > articulo.getMaxDiscount()) {
                    MessageDialogFragment.newInstance(getString(R.string.dialog_documento_linea_descuento_sobrepasado_titulo), String.format(getString(R.string.dialog_documento_linea_descuento_sobrepasado_mensaje), NumberFormatter.formatFloatDecimal(articulo.getMaxDiscount(), 2, true)), getString(R.string.boton_aceptar)).show(getSupportFragmentManager(), "dialog_dto_sobrepasado");
                } else {
                    boolean valido;
                    String combinacionTemp = linea.getSectionCode() != null ? linea.getSectionCode() : "   ";
                    // Size pricing checks every size; otherwise the line price is checked.
                    if (articulo != null && articulo.usesSizePricing()) {
                        valido = validarPrecioMinimoTalla(totalAmount.floatValue(), combinacionTemp);
                    } else {
                        valido = validarPrecioMinimo(linea.getAverage(), totalAmount.floatValue(), combinacionTemp, 0);
                    }

                    if (valido) {
                        linea.setWritten(totalAmount.floatValue());
                        // 'Z' marks a typed discount, except under a promotion.
                        if (!promocionAplicada)
                            linea.setModality('Z');
                        etDescuento.setText(NumberFormatter.formatFloat(linea.getWritten(), ajustes.getCompanyPriceDecimals(), true));
                        if (linea.getModality() == 'O')
                            actualizarOfertas();
                    }
                }
                // Totals are redrawn whether or not the discount was accepted.
                showTotals(linea.getThirdTerm(), calcularImporte());
                break;
            }
            case "dialog_cantidad_articulo": {
                asignarCantidad(totalAmount);
                break;
            }
            case "dialog_precio_articulo": {
                String combinacionTemp2 = linea.getSectionCode() != null ? linea.getSectionCode() : "   ";
                // The typed price is checked against the minimum using the current discount.
                if (validarPrecioMinimo(totalAmount.floatValue(), linea.getWritten(), combinacionTemp2, 0)) {
                    linea.setAverage(totalAmount.floatValue());
                    if (!linea.isFreeLine())
                        linea.setModality('Z');
                    etPrecio.setText(NumberFormatter.formatFloat(linea.getAverage(), ajustes.getCompanyPriceDecimals(), true));
                    tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad), NumberFormatter.formatFloatDecimal(linea.getAverage(), ajustes.getCompanyPriceDecimals(), true)));

                    // A typed price replaces every size's price.
                    if (listaCombinaciones != null) {
                        for (int i = 0; i < listaCombinaciones.size(); i++) {
                            listaCombinaciones.get(i).setMaxValue(totalAmount.floatValue());
                        }
                        if (adaptadorSurtidos != null) {
                            adaptadorSurtidos.notifyDataSetChanged();
                        }
                    }

                    actualizarOfertas();
                    showTotals(linea.getThirdTerm(), calcularImporte());
                }
                break;
            }
        }
    }


    /**
     * Cancelling a dialog leaves the line as it is.
     */
    @Override
    public void onCancelled(String tag) {

    }


    /**
     * No action on cancel.
     */
    @Override
    public void onCancel(String tag, String requestCode) {

    }


    /**
     * No action on cancel.
     */
    @Override
    public void onAmountCancelled(String tag, Bundle extras) {

    }


    /**
     * Accept from the quantity-and-price dialog.
     */
    @Override
    public void onAccept(float latestAmount, float totalAmount, int position) {
        actualizarLineaTalla(latestAmount, totalAmount, position);
    }


    /**
     * Previous navigation for the boxes/units dialog after storing the values.
     */
    @Override
    public void onPreviousConfirmed(double latestAmount, float totalAmount, int position) {
        actualizarPrecioCantidad(latestAmount, totalAmount, position);
        int prevPos;
        if (soloStock)
            prevPos = colorIndexes.get(colorIndexes.indexOf(position) - 1);
        else
            prevPos = position - 1;
        DocumentItem item = adaptadorSurtidos.getItem(prevPos);
        if (item != null)
            ActDocumentoLinea.this.mostrarDialogoCantidadSurtido(prevPos, item);
    }


    /**
     * No action for the neutral button.
     */
    @Override
    public void onNeutral(String tag, Bundle extras) {}

    /**
     * No action for the negative button.
     */
    @Override
    public void onNegative(String tag, Bundle extras) {}

    /**
     * No action on cancel.
     */
    @Override
    public void onCancelled() {}

    /**
     * No default amount is supplied.
     */
    @Override
    public void onDefaultAmount(String tag, Bundle extras) {}
}
