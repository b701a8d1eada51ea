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
import combinaciones.CombinacionesAdapter;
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
import modelos.Adjunto;
import modelos.ArticuloCliente;
import modelos.Cliente;
import modelos.Envase;
import modelos.Oferta;
import modelos.PrecioCliente;
import app.document.model.PrecioEscalonado;
import utilidades.Formato;
import utilidades.Pantalla;
import utilidades.Teclado;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        private MutableLiveData<List<DocumentSection>> lineas;

        private int ejercicio;

        private int numero;

        private int canal;

        private int numeroLinea;

        private char tipo;

        /**
         * Lanza la carga de la lista en un hilo de segundo plano.
         *
         * @param context Contexto necesario para la obtención de la instancia de la base de datos.
         */
        private void startLoading(Context context) {

            // Every call starts a new thread. The Drive observers call this on each work state
            // change, so several loads of the same line can overlap.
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
        private LiveData<List<DocumentSection>> getLineas(Context context, Document2 documento, int numeroLinea) {

            // The LiveData is created only once per ViewModel. Later calls return the same object
            // and ignore the document and line passed in, so the query parameters are fixed by the
            // first call.
            if (lineas == null) {
                lineas = new MutableLiveData<>();
                // The parameters have to be stored before the thread starts, because cargarDesdeBd
                // reads these fields from the background thread.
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

            // This runs on the background thread started by startLoading, never on the UI thread.
            // Every abrir is paired with a cerrar.
            final DatabaseFacade database = DatabaseFacade.getInstance(context);
            database.abrir();

            final List<DocumentSection> lista = database.getAdjuntosLinea(ejercicio, numero, tipo, canal, numeroLinea);

            database.cerrar();

            lineas.m(lista);

        }

        /**
         * Guarda los atributos del documento y de la línea usados en la consulta.
         *
         * @param documento   Documento que se está editando.
         * @param numeroLinea Número de la línea del documento.
         */
        private void readParams(Document2 documento, int numeroLinea) {

            this.ejercicio = documento.getEjercicio();
            this.numero = documento.getNumero();
            this.canal = documento.getCanal();
            this.tipo = documento.getTipo();
            this.numeroLinea = numeroLinea;

        }

    }

    private static String accion;

    private ColorAdapter adaptadorColores;

    private CombinacionesAdapter adaptadorCombinaciones;

    private boolean soloStock;

    private boolean modoCajas;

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

    private LineasViewModel lineasViewModel;

    private TextView offerNameView;

    private AdjuntosAdapter adaptadorAdjuntos;

    private TextView totalView;

    private RecyclerView lstAdjuntos;

    private TextView surchargeView;

    private ActivityResultLauncher<Intent> signInLauncher;

    private TextView tvUnidades;

    private ActivityResultLauncher<Intent> selectorArchivosLauncher;

    private TextView stockView;

    private ActivityResultLauncher<Intent> camaraLauncher;

    private TextView colorNombre;

    private Document lineaAnterior;

    private TextView stockWarehouseView;

    private TextView pendingView;

    private List<Integer> listaIds;

    private TextView reservedView;

    private boolean desdeHistorico;

    private TextView originalAmountView;

    private Observer<WorkInfo> observadorSubida;

    private TextView textoValoracion;

    private Observer<WorkInfo> observadorDescarga;

    private EditText etCantidad;

    private Observer<WorkInfo> observadorBorrado;

    private EditText campoObservaciones;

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

    private EditText etCajas;

    private View lotesView;

    private View surtidoView;

    private ImageView imageView;

    private ExpandableHeightGridView colorGrid;

    private ExpandableHeightGridView gridTallas;

    private LinearLayout headerLayout;

    private RelativeLayout containerLayout;

    /**
     * Contenido principal de la ventana, usado para mostrar los Snackbar.
     */
    private CoordinatorLayout coordinador;

    private MenuItem itemPromocion;

    private MenuItem itemFavorito;

    private MenuItem itemTallaAnterior;

    private Button btnAccionPrincipal;

    private Button btnAccionSecundario;

    private List<DocumentItem> listaCombinaciones;

    /**
     * Línea del documento que se está editando.
     */
    private Document linea;

    /**
     * Documento al que pertenece la línea.
     */
    private Document2 documento;

    private Cliente cliente;

    private boolean primeraCarga = true;

    private boolean fromCache = false;

    /**
     * Indica si se ha insertado una combinación.
     */
    private boolean combinacionInsertada = false;

    private boolean editable = true;

    private boolean precioFijado = false;

    private boolean promocionAplicada = false;

    private int posicionSeleccionada = -1;

    private boolean bloqueado = false;

    private boolean hayLineaAnterior = false;

    /**
     * Registra los lanzadores del inicio de sesión, la selección de ficheros y la cámara.
     */
    private void registrarLanzadores() {
        // A failed sign-in is only logged. The success toast is wrapped so that a formatting error
        // does not end the callback.
        signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult resultado) {
                GoogleSignIn.getSignedInAccountFromIntent(resultado.getData())
                        .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount account) {
                        try {
                            Context context = ActDocumentoLinea.this;
                            Toast.makeText(context,
                                    String.format(context.getString(R.string.toast_drive_sesion_iniciada),
                                            account.n0()), Toast.LENGTH_SHORT).show();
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
                // No result data means nothing was picked, so nothing is uploaded.
                if (resultado.getData() != null) {
                    // A non-null ClipData means several files were picked. Otherwise the single
                    // URI is in getData.
                    if (resultado.getData().getClipData() != null) {
                        // Selección de varios ficheros
                        List<String> lista = new ArrayList<>();
                        for (int i = 0; i < resultado.getData().getClipData().getItemCount(); i++) {
                            Uri uri = resultado.getData().getClipData().getItemAt(i).getUri();
                            // The flag value 3 combines the read and write URI grant flags.
                            // Persisting the grant keeps the URI usable after this activity
                            // finishes.
                            ActDocumentoLinea.this.getContentResolver().takePersistableUriPermission(uri, 3);
                            lista.add(uri.toString());
                        }
                        // An upload starts only when at least one URI was taken and the line still
                        // exists.
                        if (lista.size() > 0 && ActDocumentoLinea.this.linea != null) {
                            ActDocumentoLinea actividad = ActDocumentoLinea.this;
                            actividad.subirAdjuntos(lista, actividad.linea.getCarpetaDrive());
                        }
                    } else {
                        Uri data = resultado.getData().getData();
                        if (data != null && ActDocumentoLinea.this.linea != null) {
                            ActDocumentoLinea.this.getContentResolver().takePersistableUriPermission(data, 3);
                            ActDocumentoLinea.this.subirAdjuntos(Collections.singletonList(data.toString()),
                                    ActDocumentoLinea.this.linea.getCarpetaDrive());
                        }
                    }
                }
            }
        });
        camaraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult resultado) {
                // -1 is Activity.RESULT_OK. The File check passes whenever pendingPhotoUri is not
                // null; the file's existence is not checked.
                if (resultado.getResultCode() == -1
                        && (ActDocumentoLinea.this.pendingPhotoUri != null
                        ? new File(ActDocumentoLinea.this.pendingPhotoUri) : null) != null
                        && ActDocumentoLinea.this.linea != null) {
                    ActDocumentoLinea actividad = ActDocumentoLinea.this;
                    actividad.subirAdjuntos(Collections.singletonList(actividad.pendingPhotoUri),
                            ActDocumentoLinea.this.linea.getCarpetaDrive());
                }
            }
        });
    }

    /**
     * Crea los observadores de los trabajos de subida, descarga y borrado de adjuntos.
     */
    private void configurarObservadoresDrive() {
        // The three observers share one action bar, progress bar and cancel button, so the most
        // recent state change of any job decides what is shown.
        ConstraintLayout lytAccion = findViewById(R.id.lytDocLineaAccionAdjuntos);
        ImageButton btnCancelar = findViewById(R.id.btnDocLineaCancelarAccionAdjuntos);
        TextView tvAccion = findViewById(R.id.tvDocLineaAccionAdjuntos);
        ProgressBar pbAccion = findViewById(R.id.pbDocLineaAccionAdjuntos);
        observadorSubida = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                WorkInfo.State estado = workInfo.getState();
                if (estado == WorkInfo.State.RUNNING) {
                    lytAccion.setVisibility(View.VISIBLE);
                    pbAccion.setIndeterminate(true);
                    tvAccion.setText(ActDocumentoLinea.this.getString(R.string.drive_action));
                    // "item" and "total" default to 0. The "n of total" text replaces the generic
                    // text only when total is above 0.
                    Data progreso = workInfo.b();
                    int item = progreso.getInt("item", 0);
                    int total = progreso.getInt("total", 0);
                    if (total > 0) {
                        tvAccion.setText(ActDocumentoLinea.this.getString(R.string.drive_subidos_de,
                                Integer.valueOf(item), Integer.valueOf(total)));
                    }
                    // The click listener is rebound on each RUNNING update, so the button always
                    // targets the current document and line.
                    btnCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String etiqueta = "Subida_doc_" + ActDocumentoLinea.this.documento.getIdDocumento()
                                    + "_linea_" + ActDocumentoLinea.this.linea.getNumeroLinea();
                            // In the upload case the bar stays visible after the click until the
                            // next state change hides it. The download and delete handlers hide it
                            // straight away.
                            WorkManager.getInstance(ActDocumentoLinea.this.getApplicationContext()).a(etiqueta);
                        }
                    });
                } else {
                    // Every state other than RUNNING hides the bar. Only FAILED also shows an
                    // error toast.
                    if (estado == WorkInfo.State.FAILED) {
                        Toast.makeText(ActDocumentoLinea.this.getApplicationContext(),
                                ActDocumentoLinea.this.getString(R.string.drive_error), Toast.LENGTH_LONG).show();
                    }
                    lytAccion.setVisibility(View.GONE);
                }
                // The list is reloaded after every state change, including each RUNNING progress
                // update.
                ActDocumentoLinea.this.lineasViewModel.startLoading(ActDocumentoLinea.this);
            }
        };
        observadorDescarga = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                WorkInfo.State estado = workInfo.getState();
                if (estado == WorkInfo.State.RUNNING) {
                    tvAccion.setText(ActDocumentoLinea.this.getString(R.string.drive_descarga_curso));
                    pbAccion.setIndeterminate(true);
                    btnCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String etiqueta = "Descarga_doc_" + ActDocumentoLinea.this.documento.getIdDocumento()
                                    + "_linea_" + ActDocumentoLinea.this.linea.getNumeroLinea();
                            WorkManager.getInstance(ActDocumentoLinea.this.getApplicationContext()).a(etiqueta);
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
        observadorBorrado = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                WorkInfo.State estado = workInfo.getState();
                if (estado == WorkInfo.State.RUNNING) {
                    // If the work data has no "nombre", the fixed word "archivo" is shown instead.
                    String nombre = workInfo.b().getString("nombre");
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
                            String etiqueta = "Borrado_doc_" + ActDocumentoLinea.this.documento.getIdDocumento()
                                    + "_linea_" + ActDocumentoLinea.this.linea.getNumeroLinea();
                            WorkManager.getInstance(ActDocumentoLinea.this.getApplicationContext()).a(etiqueta);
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
        // The base price comes from the customer article record and is marked 'T'. The special
        // types below may then overwrite it. A null article code is looked up as a three-space
        // code.
        if (cliente.usaCodigosPropios()) {
            database.abrir();
            ArticuloCliente articuloCliente = database.getArticuloCliente(cliente.getCodigo(),
                    linea.getCodigoArticulo() != null ? linea.getCodigoArticulo() : "   ", linea.getTarifa());
            database.cerrar();
            if (articuloCliente != null) {
                linea.setPrecio(articuloCliente.getPrecio());
                linea.setTipoPrecio('T');
            }
        } else {
            database.abrir();
            ArticuloCliente articuloCliente = database.buscarArticuloCliente(cliente.getCodigo(),
                    linea.getCodigoArticulo() != null ? linea.getCodigoArticulo() : "   ", 0, linea.getTarifa());
            database.cerrar();
            if (articuloCliente != null) {
                linea.setPrecio(articuloCliente.getPrecio());
                linea.setTipoPrecio('T');
            }
        }

        // Orden en el que se comprueban los tipos de precio especial
        List<String> tipos = new ArrayList<>();
        // Scaled prices and offers are only tried when the document enables them. Customer prices
        // ('P') are always tried.
        if (ajustes.preciosClientePrimero()) {
            database.abrir();
            tipos.add(String.valueOf('P'));
            if (documento.usaPreciosEscalonados(database)) {
                tipos.add(String.valueOf('E'));
            }
            if (documento.usaOfertas(database)) {
                tipos.add(String.valueOf('O'));
            }
            database.cerrar();
        } else {
            database.abrir();
            if (documento.usaPreciosEscalonados(database)) {
                tipos.add(String.valueOf('E'));
            }
            if (documento.usaOfertas(database)) {
                tipos.add(String.valueOf('O'));
            }
            tipos.add(String.valueOf('P'));
            database.cerrar();
        }
        boolean sinPrecioEspecial = true;
        // The loop stops at the first type that sets a special price. The list order is therefore
        // the priority order: with both scaled prices and offers enabled, preciosClientePrimero
        // gives P, E, O, and otherwise E, O, P.
        for (int i = 0; i < tipos.size() && sinPrecioEspecial; i++) {
            char tipo = tipos.get(i).charAt(0);
            if (tipo != 'E') {
                if (tipo != 'O') {
                    if (tipo == 'P') {
                        database.abrir();
                        if (cliente.usaCodigosPropios()) {
                            ArticuloCliente articuloCliente = database.getArticuloCliente(cliente.getCodigo(),
                                    linea.getCodigoArticulo() != null ? linea.getCodigoArticulo() : "   ",
                                    linea.getTarifa());
                            if (articuloCliente != null) {
                                PrecioCliente precioCliente = database.getPrecioCliente(cliente.getCodigo(),
                                        linea.getCodigoArticulo() != null ? linea.getCodigoArticulo() : "   ",
                                        documento.getFecha(), articuloCliente.getId());
                                // A customer price of zero or less counts as no customer price,
                                // and the next type is tried.
                                if (precioCliente != null && precioCliente.getPrecio() > 0.0F) {
                                    linea.setPrecio(precioCliente.getPrecio());
                                    // A tariff of 0 on the customer price leaves the line's
                                    // current tariff unchanged.
                                    if (precioCliente.getTarifa() != 0) {
                                        linea.setTarifa(precioCliente.getTarifa());
                                    }
                                    // The discount is copied only when the document uses customer
                                    // discounts. Otherwise the line keeps its current discount.
                                    if (documento.usaDescuentoCliente(database)) {
                                        linea.setDescuento(precioCliente.getDescuento());
                                    }
                                    linea.setTipoPrecio('P');
                                    mostrarInfoPrecio(R.drawable.ic_action_precio_cliente,
                                            getString(R.string.info_precio_codartcli));
                                    sinPrecioEspecial = false;
                                }
                            }
                        } else {
                            PrecioCliente precioCliente = database.getPrecioCliente(cliente.getCodigo(),
                                    linea.getCodigoArticulo() != null ? linea.getCodigoArticulo() : "   ",
                                    documento.getFecha(), 0);
                            if (precioCliente != null && precioCliente.getPrecio() > 0.0F) {
                                linea.setPrecio(precioCliente.getPrecio());
                                if (precioCliente.getTarifa() != 0) {
                                    linea.setTarifa(precioCliente.getTarifa());
                                }
                                if (documento.usaDescuentoCliente(database)) {
                                    linea.setDescuento(precioCliente.getDescuento());
                                }
                                linea.setTipoPrecio('P');
                                mostrarInfoPrecio(R.drawable.ic_action_precio_cliente,
                                        getString(R.string.info_precio_codartcli));
                                sinPrecioEspecial = false;
                            }
                        }
                        database.cerrar();
                    }
                } else {
                    // The offer lookup depends on the current quantity and tariff, so it has to be
                    // repeated when either of them changes.
                    database.abrir();
                    Oferta oferta = database.getOferta(String.valueOf(cliente.getCodigo()), documento.getAgente(),
                            linea.getTarifa(), documento.getFecha(), linea.getCantidad());
                    if (oferta != null) {
                        linea.setTipoPrecio('O');
                        linea.setCodigoOferta(oferta.getCodigo());
                        linea.setTipoOferta(oferta.getTipo());
                        // If the offer has both a price and a discount, both are applied and the
                        // mode ends as 'D', because the discount check runs second.
                        if (oferta.getPrecio() != 0.0F) {
                            linea.setPrecio(oferta.getPrecio());
                            linea.setModoOferta('N');
                        }
                        if (oferta.getDescuento() != 0.0F) {
                            linea.setDescuento(oferta.getDescuento());
                            linea.setModoOferta('D');
                        }
                        mostrarInfoPrecio(R.drawable.ic_action_precio_oferta,
                                (linea.esRegalo() ? getString(R.string.info_precio_oferta_regalo) : "")
                                        + oferta.getDescripcion());
                        // A matching offer stops the search even when its price and discount are
                        // both zero. In that case only the offer code and type change.
                        sinPrecioEspecial = false;
                    }
                    database.cerrar();
                }
            } else {
                database.abrir();
                PrecioEscalonado precioEscalonado = database.getPrecioEscalonado(linea.getIdArticulo(),
                        linea.getCantidad());
                if (precioEscalonado != null) {
                    // A scaled price of zero does not stop the search. Its discount is still
                    // applied, so a later type can set the price on top of it.
                    if (precioEscalonado.getPrecio() != 0.0F) {
                        linea.setPrecio(precioEscalonado.getPrecio());
                        linea.setTipoPrecio('E');
                        mostrarInfoPrecio(R.drawable.ic_action_precio_escalonado,
                                getString(R.string.info_precio_escalonado));
                        sinPrecioEspecial = false;
                    }
                    if (precioEscalonado.getDescuento() != 0.0F) {
                        linea.setDescuento(precioEscalonado.getDescuento());
                    }
                }
                database.cerrar();
            }
        }
        // The offer name and icon are hidden only when no type matched. The price and discount
        // fields below are refreshed in every case.
        if (sinPrecioEspecial) {
            TextView tvOfertaNombre = findViewById(R.id.tvDocLineaOfertaNombre);
            ImageView imgOferta = findViewById(R.id.imgDocLineaOferta);
            tvOfertaNombre.setVisibility(View.GONE);
            imgOferta.setVisibility(View.GONE);
        }
        campoPrecio.setText(Formato.formatear(linea.getPrecio(), ajustes.getDecimales(), true));
        tvImporteUnidad.setText(String.format(getString(R.string.format_importe_unidad),
                Formato.formatearMoneda(linea.getPrecio(), ajustes.getDecimales(), true)));
        campoDescuento.setText(Formato.formatear(linea.getDescuento(), ajustes.getDecimales(), true));
        if (actualizarImportes) {
            actualizarImportes();
        }
    }

    /**
     * Prepara la sección de adjuntos de la línea y lanza su carga.
     */
    private void cargarAdjuntos() {
        RelativeLayout lytAdjuntos = findViewById(R.id.lytDocLineaAdjuntos);
        // The attachment section appears only when the server version is 83 or later.
        // lineasViewModel is assigned only in that branch.
        int version = ajustes.getVersionServidor();
        int columnas = 8;
        if (version >= 83) {
            ProgressBar pbAdjuntos = findViewById(R.id.pbDocLineaAdjuntos);
            pbAdjuntos.setVisibility(View.VISIBLE);
            TextView tvSinAdjuntos = findViewById(R.id.tvDocLineaAdjuntosSin);
            lstAdjuntos = findViewById(R.id.lstDocLineaAdjuntos);
            lytAdjuntos.setVisibility(View.VISIBLE);
            // Column count: size 22 gives 6 columns, or 8 when the orientation is 12. Any other
            // size gives 4.
            if (Pantalla.getTamano(this) == 22) {
                if (Pantalla.getOrientacion(this) != 12) {
                    columnas = 6;
                }
            } else {
                columnas = 4;
            }
            lstAdjuntos.setLayoutManager(new GridLayoutManager(this, columnas, RecyclerView.VERTICAL, false));
            adaptadorAdjuntos = new AdjuntosAdapter(new ArrayList<>());
            adaptadorAdjuntos.setOnAdjuntoClickListener(new AdjuntosAdapter.OnAdjuntoClickListener() {
                @Override
                public void onAdjuntoClick(View view, int posicion) {
                    Adjunto adjunto = ActDocumentoLinea.this.adaptadorAdjuntos.getItem(posicion);
                    if (adjunto != null) {
                        // An item of type "insertar" opens the attach menu instead of the per-file
                        // options.
                        if (adjunto.getTipo() != null && adjunto.getTipo().equals("insertar")) {
                            ActDocumentoLinea.this.mostrarMenuAdjuntar(view);
                        } else {
                            // Opciones del menú del adjunto y sus textos
                            List<String> opciones = new ArrayList<>();
                            List<String> textos = new ArrayList<>();
                            // Option keys and their texts are built in parallel lists, so each
                            // position must match. "abrir" needs a local copy. "descargar" appears
                            // only for an uploaded file with no local copy. "subir" appears for a
                            // file not uploaded that has a local copy. "editar" and "borrar" are
                            // always offered.
                            if (adjunto.getRutaLocal() != null) {
                                opciones.add("abrir");
                                textos.add(ActDocumentoLinea.this.getString(R.string.dialog_drive_seleccionar_fichero_opcion_abrir));
                            } else if (adjunto.getSubido() == 1 && adjunto.getRutaLocal() == null) {
                                opciones.add("descargar");
                                textos.add(ActDocumentoLinea.this.getString(R.string.drive_descargar_adjunto));
                            }
                            if (adjunto.getSubido() == 0 && adjunto.getRutaLocal() != null) {
                                opciones.add("subir");
                                textos.add(ActDocumentoLinea.this.getString(R.string.dialog_drive_re_upload));
                            }
                            opciones.add("editar");
                            if (adjunto.getTitulo() != null) {
                                textos.add(ActDocumentoLinea.this.getString(R.string.drive_modificar_titulo));
                            } else {
                                textos.add(ActDocumentoLinea.this.getString(R.string.drive_anyade_titulo));
                            }
                            opciones.add("borrar");
                            textos.add(ActDocumentoLinea.this.getString(R.string.dialog_drive_seleccionar_fichero_opcion_eliminar));
                            // The attachment id travels as a string tag so the option listener can
                            // find the attachment again.
                            String idAdjunto = String.valueOf(adjunto.getId());
                            OptionListDialog dialogo = OptionListDialog.newInstance(
                                    adjunto.getTitulo() != null ? adjunto.getTitulo() : adjunto.getNombre(),
                                    "dialog_menu_adjunto", opciones, textos, idAdjunto);
                            dialogo.setCancelable(true);
                            dialogo.setListener(ActDocumentoLinea.this);
                            dialogo.show(ActDocumentoLinea.this.getSupportFragmentManager(), "dialog_menu_adjunto");
                        }
                    }
                }
            });
            lstAdjuntos.setAdapter(adaptadorAdjuntos);
            // Getting the ViewModel from the provider keeps it across configuration changes, so a
            // rotation reuses the loaded list instead of reloading.
            lineasViewModel = new ViewModelProvider(this).get(LineasViewModel.class);
            lineasViewModel.getLineas(this, documento, linea.getNumeroLinea())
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
        // posicion starts at 1, so position 1 is list element 0. The adapter receives posicion
        // unchanged.
        listaCombinaciones.get(posicion - 1).setCantidad(cantidad.floatValue());
        linea.setCantidad(calcularCantidadTotal());
        adaptadorCombinaciones.setCantidad(posicion, cantidad.floatValue());
        adaptadorCombinaciones.notifyDataSetChanged();
        // A fixed price is kept unless the price mode is "tarifa", which always recalculates. The
        // summary below is refreshed in every case.
        if (!precioFijado || ajustes.getModoPrecio().equals("tarifa")) {
            actualizarPrecio();
            actualizarImportes();
        }
        actualizarResumen(linea.getCantidad(), calcularImporteTotal());
    }

    /**
     * Inserta la combinación seleccionada como una nueva línea del documento.
     *
     * @return true si se ha insertado la combinación.
     */
    private boolean insertarCombinacion() {
        // The database stays open for the whole insert, including comprobarCombinacion and
        // crearLinea, and is closed just before returning.
        database.abrir();
        String nombreCombinacion = database.getCombinacion(linea.getCodigoArticulo()).getNombre();
        Teclado.ocultar(this);
        boolean insertada = comprobarCombinacion();
        if (insertada) {
            // lineaAnterior is set before the new line is created, so it is kept even when
            // crearLinea returns null.
            lineaAnterior = linea;
            hayLineaAnterior = true;
            Document nuevaLinea = documento.crearLinea(this, true);
            if (nuevaLinea != null) {
                // These values must be read before linea is replaced by the new line.
                int idArticulo = linea.getIdArticulo();
                char estado = linea.getEstado();
                String referencia = linea.getReferencia();
                String codigoArticulo = linea.getCodigoArticulo();
                int tarifa = linea.getTarifa();
                int almacen = linea.getAlmacen();
                linea = nuevaLinea;
                nuevaLinea.setIdArticulo(idArticulo);
                linea.setEstado(estado);
                linea.setReferencia(referencia);
                linea.setTarifa(tarifa);
                linea.setAlmacen(almacen);
                // Without customer codes the new line starts at quantity 1. Box mode below may
                // overwrite this.
                if (!cliente.usaCodigosPropios()) {
                    linea.setCantidad(1.0F);
                }
                if (!cliente.usaCodigosPropios() && modoCajas) {
                    try {
                        // An empty packaging list throws and is caught. Any failure leaves units
                        // per box at 0 and does not change boxes or quantity.
                        float unidadesCaja = ((Envase) database.getEnvases(cliente.getCodigo(),
                                codigoArticulo == null ? "   " : codigoArticulo).get(0)).getUnidades();
                        // In "cajas" mode the line starts at one full box: with 12 units per box,
                        // the quantity is 12. Otherwise it starts at one loose unit.
                        if (ajustes.getModoCantidad().equals("cajas")) {
                            linea.setCajas(1.0F);
                            linea.setUnidadesCaja(unidadesCaja);
                            linea.setCantidad(unidadesCaja);
                        } else {
                            linea.setCajas(0.0F);
                            linea.setUnidadesCaja(1.0F);
                            linea.setCantidad(1.0F);
                        }
                    } catch (Exception e) {
                        linea.setUnidadesCaja(0.0F);
                    }
                }
                String mensaje = String.format(getResources()
                        .getString(R.string.toast_info_combinacion_insertada),
                        nombreCombinacion == null ? "" : nombreCombinacion);
                Snackbar snackbar = Snackbar.make(coordinador, mensaje, Snackbar.LENGTH_SHORT);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                        .setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                snackbar.show();
                // Combination quantities and amounts are reset to zero so the next combination
                // starts empty.
                List<DocumentItem> combinaciones = this.listaCombinaciones;
                if (combinaciones != null && combinaciones.size() > 0) {
                    for (int i = 0; i < this.listaCombinaciones.size(); i++) {
                        this.listaCombinaciones.get(i).setCantidad(0.0F);
                        this.listaCombinaciones.get(i).setImporte(0.0);
                    }
                }
                combinacionInsertada = true;
            } else {
                // A null new line counts as not inserted, even though the check passed.
                insertada = false;
            }
        }
        database.cerrar();
        return insertada;
    }
}
