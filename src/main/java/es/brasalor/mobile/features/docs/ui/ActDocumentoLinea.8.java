package es.brasalor.mobile.features.docs.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.google.android.material.snackbar.Snackbar;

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
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActVisorImagen;
import es.brasalor.mobile.ui.widget.ExpandableHeightGridView;
import app.log.LogReporter;
import app.document.model.Article;
import app.document.model.CourseInfo;
import app.document.model.Entry;
import app.document.model.SizeVariant;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;
import w1.u_2;

import java.io.File;
import java.util.List;

/**
 * Screen for adding or editing one document line. It implements every dialog listener it uses so
 * that dialog results come back here, including after recreation.
 */
public class ActDocumentoLinea extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, CantidadDialog.CantidadListener, QuantityPriceDialog.QuantityPriceListener, QuantityDialog.QuantityListener, CajasPrecioDialog.CajasPrecioListener, AmountDialog.AmountDialogListener, MessageDialog.ButtonListener, OptionListDialog.OptionListener, RadioSelectionDialog.RadioListener, WarehouseDialogFragment.OnWarehouseSelectedListener
{
    private int tallaHistorico = -1;
    private ActivityResultLauncher<Intent> camaraLauncher;
    private Document2 documento;
    private Document linea;
    private List<DocumentItem> listaCombinaciones;
    private Article articulo;
    private DatabaseFacade database;
    /**
     * Static, so the value outlives this instance and is shared with any other instance of the
     * activity. It is read from the intent on a fresh start and from the saved state on
     * recreation, and the last writer wins.
     */
    private static String accion;
    private boolean primeraCarga = true;
    private boolean cargaInicial;
    private boolean fromCache = false;
    private boolean combinacionInsertada = false;
    private boolean editable = true;
    private boolean soloStock;
    private boolean desdeHistorico = false;
    private boolean promocionAplicada = false;
    private boolean lineaModificada = false;
    private boolean modoUnidadesCaja;
    private AppSettings ajustes;

    private CoordinatorLayout coordinador;
    private RelativeLayout containerLayout;

    private ImageView imageView;
    private android.widget.TextView tvCodigo;
    private EditText campoNotas;
    private android.widget.TextView importeTotalView;
    private android.widget.TextView tvImporteUnidad;
    private android.widget.TextView tvInfoAdicional;
    private EditText campoObservaciones;
    private ExpandableHeightGridView gridTallas;
    private Button acceptButton;
    private Button btnAccionSecundario;
    private View surtidoView;
    private View lotesView;
    private TextView textoAlmacen;
    private android.widget.TextView lotesInfoView;
    private android.widget.TextView reservedView;

    private Observer<u_2> articulosLive;
    private ColorAdapter adaptadorColores;

    private MenuItem itemFavorito;
    private MenuItem itemPromocion;
    private MenuItem itemTallaAnterior;

    /**
     * Holds the lines of one document and warehouse across configuration changes. It loads them
     * once, in the background.
     */
    public static class LineasViewModel extends ViewModel
    {
        private MutableLiveData<List<DocumentSection>> lineas;
        private int ejercicio;
        private char tipo;
        private int numero;
        private int canal;
        private int almacenId;

        private void startLoading(final Context context)
        {
            // The query runs off the main thread, which is why cargarDesdeBd publishes with
            // postValue rather than setValue.
            new Thread(() -> cargarDesdeBd(context)).start();
        }

        private LiveData<List<DocumentSection>> getLineas(Context context, Document2 encabezado, int almacenId)
        {
            // The LiveData is created and the load started only on the first call. Later calls,
            // such as after a rotation, return the same instance and ignore the header and
            // warehouse passed in, so the query parameters are fixed for the ViewModel's life.
            if(lineas == null)
            {
                lineas = new MutableLiveData<>();
                readParams(encabezado, almacenId);
                startLoading(context);
            }
            return lineas;
        }

        private void cargarDesdeBd(Context context)
        {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            // The ViewModel opens and closes its own connection around the query, independently of
            // the activity's database field.
            db.open();

            List<DocumentSection> lineas1 = db.listOptions(
                    ejercicio,
                    numero,
                    tipo,
                    canal,
                    almacenId
            );
            db.close();

            lineas.postValue(lineas1);
        }

        private void readParams(Document2 documento, int almacenId)
        {
            // The header fields are copied as they stand. getSeries goes to numero and getNumber
            // goes to canal, and listOptions receives them in that order.
            this.ejercicio = documento.getYear();
            this.numero = documento.getSeries();
            this.canal = documento.getNumber();
            this.tipo = documento.getType();

            this.almacenId = almacenId;
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogReporter.logInfo("ActDocumentoLinea", "onCreate");
        this.ajustes = AppSettings.getInstance(getApplicationContext());
        LocaleUtils.applySettings(this, this.ajustes);

        // On the screen size class 21 the orientation is locked to portrait, which follows the
        // sensor.
        if(ScreenTools.getScreenSizeClass(this) == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_documento_linea);

        database = DatabaseFacade.getInstance(getApplicationContext());

        // Si se está recreando la acividad tras un cambio de configuración
        if(savedInstanceState != null)
        {
            // Recuperamos los datos del formulario
            linea = savedInstanceState.getParcelable("linea");
            // Restores the form state; linea is the only model object saved.
            primeraCarga = savedInstanceState.getBoolean("primera_carga");
            combinacionInsertada = savedInstanceState.getBoolean("combinacion_insertada");
            soloStock = savedInstanceState.getBoolean("solo_stock");
            modoUnidadesCaja = savedInstanceState.getBoolean("modo_unidades_caja");
            desdeHistorico = savedInstanceState.getBoolean("desde_historico", false);
            tallaHistorico = savedInstanceState.getInt("talla_historico", -1);
            promocionAplicada = savedInstanceState.getBoolean("promocion_aplicada", false);
            // When the key is absent the default is false, so a restored screen opens read-only.
            editable = savedInstanceState.getBoolean("linea_modificable", false);
            accion = savedInstanceState.getString("linea_accion", null);

            // Marks the data as coming from saved state rather than from the intent and database.
            fromCache = true;

            // Reasignamos el listener si el diálogo ya estaba abierto
            final CantidadDialog cantidadDialog = ((CantidadDialog) getSupportFragmentManager().findFragmentByTag("dialog_introducir_cantidad"));
            // Dialog fragments are recreated by the fragment manager, but their listeners are not.
            // Each one is found by the tag it was shown with and reattached to this new instance.
            // A tag here must match the tag passed to show(); otherwise the restored dialog's
            // result is lost.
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
            // -1 is the "no quantity sent" marker, checked when the default quantity is applied
            // below.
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
                        if(ejercicio != 0 && numero != 0 && canal != 0 && tipo != 0)
                        {
                            this.documento = database.getFor(ejercicio, numero, canal, tipo);
                        }

                        // Si se ha podido cargar el documento, podemos continuar inicializando la línea de documento (que podría aún no existir)
                        if(documento != null)
                        {
                            linea = getIntent().getIntExtra("documento_linea", 0);
                            this.linea = (linea != 0) ? documento.createLine(database, linea, true) : documento.createNewLine(this, true);

                            // Indicamos si solo se muestran artículos con existencias
                            soloStock = getIntent().getBooleanExtra("solo_stock", false);

                            // Tarifa indicada en la llamada
                            int escala = getIntent().getIntExtra("tarifa", 0);
                            // A tariff of 0 means none was sent, and the line keeps what it was
                            // created with.
                            if(this.linea != null && escala != 0)
                            {
                                this.linea.setTariff(escala);
                            }

                            // Almacén indicado en la llamada (por defecto, el de las preferencias de usuario)
                            int collection = getIntent().getIntExtra("articulo_almacen", ajustes.getDefaultWarehouse());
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

                // Forzamos el permiso de modificación si venimos de añadir líneas desde el catálogo
                if(getIntent().getBooleanExtra("insertar_desde_catalogo", false))
                {
                    this.editable = true;
                }
                else
                {
                    // Comprobamos que ni el documento ni la línea están bloqueados
                    this.editable = !ajustes.isDocumentLocked() && !this.linea.isLocked();
                }
                // Statuses not listed keep the editable value from the lock check. For status 2, 3
                // or 4, editing needs the modify permission and an origin of 'E' with the
                // ERP-lines permission. Any other origin makes the line read-only in those
                // statuses.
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
                if (category == null)
                {
                    // Si el artículo no se encuentra en la BBDD, marcamos la línea como nueva
                    this.linea.setNewLine(true);
                    // Y, si nos encontramos insertando una nueva línea, establecemos sus valores por defecto
                    if(accion.equals("documento_nueva_linea"))
                    {
                        // Establecemos la cantidad por defecto para nuevas líneas
                        this.linea.setQuantity(1.0f);
                    }
                }
                else
                {
                    // Asignamos el artículo y su tipo (lotes y/o tallas) a la línea
                    this.linea.setPrecision(category.getId());
                    // The kind code encodes lots and sizes: X for both, C for lots only, T for
                    // sizes only, N for neither.
                    if (category.hasLots() && category.hasSizes())
                    {
                        this.linea.setKind('X');
                    }
                    else if (category.hasLots())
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

                    // Establecemos la descripción del artículo y, si procede, su cantidad
                    this.linea.setLabel(category.getName());
                    // Articles with sizes get no line quantity here; only articles without sizes
                    // receive the sent quantity or the default of 1.
                    if(accion.equals("documento_nueva_linea") && !category.hasSizes())
                    {
                        if(cantidad != -1)
                        {
                            // Establecemos la cantidad de la línea al valor recibido
                            this.linea.setQuantity(cantidad);
                        }
                        else
                        {
                            // Establecemos la cantidad de la línea por defecto
                            this.linea.setQuantity(1.0f);
                        }
                    }

                    // Si la insertamos por código de barras...
                    if(codigoBarras != null)
                    {
                        this.linea.setTitle(codigoBarras);
                        // A size is looked up from the barcode only when the article has lots. The
                        // barcode is stored as the line title in every case.
                        if(category.hasLots())
                        {
                            final SizeVariant talla = database.findLabelNamed(codigoBarras);
                            if(talla != null)
                            {
                                this.linea.setSizeId(talla.getId());
                            }
                        }
                    }

                    // Si se recibió un lote, cargamos sus datos
                    if(lote != null)
                    {
                        final CourseInfo courseData = database.findProduct(lote, articulo);
                        if (courseData != null)
                        {
                            this.linea.setLote(courseData.getCourseCode());
                            this.linea.setLoteDate(courseData.getDate());
                        }
                    }
                }

                // Si la línea no tiene tarifa, tomamos la del documento
                if(this.linea.getQuantityTotal() == 0)
                {
                    this.linea.setTariff(this.documento.getTaxGroupId());
                }

                // Cerramos la base de datos de aplicación
                database.close();
            }
        }

        // Runs on both paths. After recreation, documento is not part of the saved state, so the
        // header is always resolved again from the restored line.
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

            // Recuperamos le artículo que indica la línea
            this.articulo = this.linea.getArticle(database);
            // A placeholder article with id 0 keeps the view code from dealing with a null
            // article.
            if(this.articulo == null)
            {
                this.articulo = new Article(0, 0);
            }

            // Cerramos la base de datos
            database.close();

            // Buscamos e inicializamos las vistas
            bindViews();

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
                registerActivityResults();
            }
        }
        else
        {
            // Mostramos el error y salimos a la actividad anterior
            Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
            // Leaves straight away with no result, because nothing on this screen can work without
            // a line.
            onBackPressed();
        }
    }

    @Override
    public void onClick(final View vista)
    {
        final int id = vista.getId();

        if(id == R.id.etDocLineaSurtidoCajas)
        {
            // Abrimos el diálogo para introducir el surtido de cajas
            final AmountDialog importeDialog = AmountDialog.newInstance(
                    getString(R.string.dialog_documento_articulo_surtido_cajas_titulo),
                    null,
                    linea.getBoxes(),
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
                    linea.getPrice(),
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
                    linea.getDiscount(),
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
            // The quantity dialog uses the company's quantity decimals and the tag
            // "dialog_cantidad_articulo".
            final AmountDialog importeDialog = AmountDialog.newInstance(
                    getString(R.string.dialog_documento_articulo_modificar_cantidad_titulo),
                    null,
                    linea.getQuantity(),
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
            database.open();
            // The database stays open for both the image lookup and the file checks, and is closed
            // after the whole branch. If no path is found, nothing opens.
            if(this.linea.getArticleImage(database) != null)
            {
                ruta = this.linea.getArticleImage(database).getPath();
            }
            else
            {
                ruta = this.articulo.getImagePath(getApplicationContext());
            }

            if(ruta != null)
            {
                final Intent visor = new Intent(this, ActVisorImagen.class);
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
                    visor.putExtra("articulo_color", this.linea.getColorCode());
                    startActivity(visor);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
            database.close();
        }
        else if(id == R.id.btnDocLineaCantidadMenos)
        {
            // Restamos a la cantidad
            ajustarCantidad("restar");
        }
        else if(id == R.id.btnDocLineaCantidadMas)
        {
            // Sumamos a la cantidad
            ajustarCantidad("sumar");
        }
        else if(id == R.id.btnDocLineaCantidadSigno)
        {
            // Invertimos el signo de los valores introducidos
            ajustarCantidad("signo");
        }
        else if(id == R.id.btnDocLineaInsertar)
        {
            // Ocultamos el teclado por completo
            LocaleUtils.hideKeyboard(this);

            // Deshabilitamos los botones para evitar posibles acciones no deseadas (y, de paso, mostramos el dial de progreso)
            findViewById(R.id.lytDocLineaOperacion).setVisibility(View.VISIBLE);
            // The buttons stay disabled while the save thread runs, so a second tap cannot start a
            // concurrent save. They come back only on failure, because success closes the screen.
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
                    // Returning false lets Handler.handleMessage run as well, which does nothing
                    // for a plain Handler.
                    return false;
                }
            };
            // Built on the UI thread, so the callback runs there and may touch views. The worker
            // sends 1 when guardarLinea returned true and 0 otherwise, so despite the variable
            // name, 1 means success.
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
                        if(importeTotalView != null)
                        {
                            importeTotalView.setText(NumberFormatter.formatFloatDecimal(linea.getQuantity(), ajustes.getCompanyQuantityDecimals(), true));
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
            // Same pattern as the save button, but on success the activity stays open for the next
            // combination. The buttons are re-enabled in both outcomes.
            final Handler handler = new Handler(callBack);

            // Ejecutamos el guardado en segundo plano
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Verificamos y guardamos los cambios
                    int error = aplicarCombinacion() ? 1 : 0;

                    // Enviamos el mensaje de vuelta para indicar los resultados del proceso
                    handler.sendEmptyMessage(error);
                }
            }).start();
        }
        else if(id == R.id.etDocLineaCajas)
        {
            if(modoUnidadesCaja)
            {
                // Recuperamos las tallas del artículo para el color de la línea
                database.open();
                // A null color code is replaced by the three-space value used as the key for
                // articles without color.
                final List<SizeVariant> variantes = database.listByKeyAndName(
                        articulo.getId(),
                        (linea.getColorCode() != null) ? linea.getColorCode() : "   "
                );

                // Solicitar información de cajas y unidades por caja
                final QuantityDialog dialog = QuantityDialog.newInstance(
                        getString(R.string.dialog_documento_cajas_unidades_titulo),
                        linea.getBasePrice(),
                        variantes.get(0).getPrice(),
                        linea.getUnitsPerBox(),
                        -1,
                        ajustes.getCompanyQuantityDecimals(),
                        "cajas",
                        -10);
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
                        (linea.getColorCode() != null) ? linea.getColorCode() : "   "
                );

                // Solicitar información de cajas y unidades por caja
                final QuantityDialog dialog = QuantityDialog.newInstance(
                        getString(R.string.dialog_documento_cajas_unidades_titulo),
                        linea.getBasePrice(),
                        variantes.get(0).getPrice(),
                        linea.getUnitsPerBox(),
                        -1,
                        ajustes.getCompanyQuantityDecimals(),
                        "unidades",
                        -10
                );
                dialog.setListener(this);
                // Shown under the same tag as the boxes dialog, so onCreate reattaches either. The
                // "unidades" argument is the only difference from the boxes branch.
                dialog.show(getSupportFragmentManager(), "dialog_cajas_cantidad_talla");

                // Cerrar la base de datos de aplicación
                database.close();
            }
        }
        else if(id == R.id.spnDocLineaLotesNew)
        {
            final LotesDialogFragment dialog = LotesDialogFragment.newInstance(articulo.getId(), linea.getSizeId());
            dialog.setSelectionListener(new LotesDialogFragment.OnLoteSelectedListener()
            {
                @Override
                public void onLoteSelected(CourseInfo lote)
                {
                    // A lot with type id 0 is treated the same as no lot, and the line's lot and
                    // lot date are cleared.
                    if (lote != null && lote.getTypeId() != 0)
                    {
                        final android.widget.TextView tvSpinnerText = findViewById(R.id.tvSpinnerText);
                        tvSpinnerText.setText(lote.getCourseCode());
                        linea.setLote(lote.getCourseCode());
                        linea.setLoteDate(lote.getDate());
                        final int tallaId = linea.getSizeId();
                        // This lookup runs on the UI thread. The weight shown falls back to 0 when
                        // the lot has no entry for the line's size.
                        database.open();
                        final Entry entrada = lote.loadEntries(database, tallaId);
                        database.close();
                        final float peso = (entrada != null) ? entrada.getWeight() : 0;
                        final String FORMAT_LOTE_INFO;
                        // The container's tag identifies the layout variant. Only the large-screen
                        // tag selects the wider info format.
                        if(containerLayout.getTag().equals(getString(R.string.TAG_PANTALLA_GRA)))
                        {
                            FORMAT_LOTE_INFO = getString(R.string.format_articulo_lotes_info_largescreen);
                        }
                        else
                        {
                            FORMAT_LOTE_INFO = getString(R.string.format_articulo_lotes_info);
                        }

                        // The format takes the lot date, or a no-value text, followed by the
                        // weight with the company's quantity decimals.
                        lotesInfoView.setText(String.format(
                                FORMAT_LOTE_INFO,
                                (lote.getDate() != null) ? DateUtils.formatNumericDate(lote.getDate(), false, true, true) : getString(R.string.info_no_valor),
                                NumberFormatter.formatFloatDecimal(peso, ajustes.getCompanyQuantityDecimals(),  true)
                        ));
                        lotesInfoView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        final android.widget.TextView tvSpinnerText = findViewById(R.id.tvSpinnerText);
                        tvSpinnerText.setText(getString(R.string.valor_ninguno));
                        linea.setLote(null);
                        linea.setLoteDate(null);
                        lotesInfoView.setText("");
                        // INVISIBLE rather than GONE, so the layout keeps its space and does not
                        // shift.
                        lotesInfoView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // This dialog's listener is an anonymous object set only here.
            dialog.show(getSupportFragmentManager(), "dialog_lotes");

        }
        else if(id == R.id.spnDocLineaAlmacen) {
            // Ocultar teclado en caso de estar visible
            LocaleUtils.hideKeyboard(this);

            // Passes soloStock so the warehouse list follows the same stock-only filter as the
            // rest of the screen. The listener is this activity, so the onCreate restore
            // reattaches it under "dialog_almacenes".
            final WarehouseDialogFragment dialog = WarehouseDialogFragment.newInstance(articulo.getId(), linea.getColorCode(), soloStock);
            dialog.setOnWarehouseSelectedListener(this);
            dialog.show(getSupportFragmentManager(), "dialog_almacenes");
        }
    }

}
