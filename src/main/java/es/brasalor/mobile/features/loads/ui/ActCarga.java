/*
 * Edits one load record, either a new one built from the intent's keys or a stored one read back.
 * It handles the record's origin and destination warehouses, its list of lines, and its save,
 * finish and delete actions. onCreate takes the keys from saved state or the intent and builds or
 * loads the record, then setupViews wires the header, the list, the add button and the line
 * observer. Lines are read on a worker thread by the nested ViewModel and delivered through
 * LiveData, and each return from a launched screen starts a reload. Dialog answers come back by
 * tag to onPositive, onNeutral and onNegative, and each database use is wrapped in open and close.
 */
package es.brasalor.mobile.features.loads.ui;

import app.barcode.BarcodeScanner;
import app.cargo.CargoLine;
import app.cargo.CargoRecord;
import app.database.DatabaseFacade;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.document.model.Article;
import app.document.model.Lot;
import app.document.model.SalesRep;
import app.document.model.Warehouse;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActCatalogo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as its own dialog button listener (answers are told apart by tag), as the click listener
 * of the two warehouse labels, and as the callback for every screen started through the single
 * launcher.
 */
public class ActCarga extends AppCompatActivity implements MessageDialog.ButtonListener, View.OnClickListener, ActivityResultCallback<ActivityResult> {

    /**
     * Holds "carga_accion_nuevo" or "carga_accion_modificar". saveCarga switches it to the second
     * after the first insert, and it is saved across recreation. onBackPressed calls equals on it,
     * so it has to be set before back is pressed.
     */
    private String accion;
    /**
     * The record being edited; a getSequence of 0 means it has not been inserted yet. Its year,
     * number, type and sequence are the keys used to find its lines, to delete it and to pass to
     * other screens.
     */
    private CargoRecord carga;

    /**
     * Shared by most methods; every use here is bracketed by open and close, and nothing keeps it
     * open between calls.
     */
    private DatabaseFacade repository;
    private AppSettings settings;

    private RecyclerView linesList;
    private TextView emptyText;
    private TextView linesText, unitsText;
    private Toolbar toolbar;
    private CargaLineAdapter adapter;
    /**
     * Set by a long press and ended through finish, either when the selection count drops to zero
     * or after selected lines are deleted.
     */
    private ActionMode actionMode;

    /**
     * Set to true in onCreateActionMode and back to false in onDestroyActionMode. While it is
     * true, a tap toggles a row's selection instead of opening the line editor, and a long press
     * is ignored.
     */
    private boolean selectionMode = false;
    /**
     * Set to the first visible row on pause, or to the adapter's count after a line is added. The
     * line observer scrolls here after each load.
     */
    private int scrollPosition = 0;
    private ProgressBar progressBar;
    private FloatingActionButton fabAction;

    /**
     * Created only when the scanner type is "lector"; otherwise it stays null and is never passed
     * to the scanner, because start and stop check the same setting.
     */
    private BarcodeReceiver barcodeReceiver;
    private BarcodeScanner scanner;
    /**
     * One launcher for both the catalog and the line editor. Which screen was started is recorded
     * only in the "requestCode" extra: 601 for adding lines, 602 for editing one.
     */
    private ActivityResultLauncher<Intent> launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Record keys: fiscal year, channel, type and sequence number, filled from saved state,
        // the intent or zero defaults.
        int ejercicio, numero, canal;
        char tipo;

        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(this);
        LocaleUtils.applyLocale(this, settings);
        // Locks the screen to sensor portrait only when getScreenSizeClass returns 21; every other
        // size class keeps free rotation.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        this.setContentView(R.layout.activity_carga);

        repository = DatabaseFacade.getInstance(this);
        repository.open();
        //
        if (savedInstanceState != null) {
            // desde una rotación de pantalla
            accion = savedInstanceState.getString("accion");

            // After recreation the keys come from onSaveInstanceState. A record saved before a
            // rotation therefore comes back with its assigned sequence, and with accion already
            // set to "carga_accion_modificar".
            ejercicio = savedInstanceState.getInt("CARGA_EJERCICIO");
            numero = savedInstanceState.getInt("CARGA_NUMERO");
            canal = savedInstanceState.getInt("CARGA_CANAL");
            tipo = savedInstanceState.getChar("CARGA_TIPO");
        } else {
            Intent intent;

            intent = this.getIntent();
            if (intent != null) {
                accion = intent.getStringExtra("carga_accion");

                // Missing extras fall back to the default fiscal year, the device channel, type
                // '*' and sequence 0, which is the sequence of a record not yet stored.
                ejercicio = intent.getIntExtra("CARGA_EJERCICIO", settings.getDefaultFiscalYear());
                canal = intent.getIntExtra("CARGA_CANAL", settings.getDeviceChannel());
                tipo = intent.getCharExtra("CARGA_TIPO", '*');
                numero = intent.getIntExtra("CARGA_NUMERO", 0);

                // Runs only on a fresh start with an intent, never when restoring after
                // recreation.
                settings.setDocumentLocked(true);
                settings.resetPreferences();
            } else {
                // With no intent at all, every key is zero and the type is '*'; accion stays null,
                // so no record is built in the switch below.
                ejercicio = 0;
                canal = 0;
                tipo = '*';
                numero = 0;
            }
            //
            repository.open();
            // This delete by the record's keys (flag true) runs only on a fresh start. It is
            // skipped on recreation, so whatever it clears survives a rotation.
            repository.deleteLoadLinesByNumber(ejercicio, canal, tipo, numero, true);
            repository.close();
        }
        if (accion != null) {
            switch (accion) {
                case "carga_accion_nuevo":
                    repository.open();

                    // A new record takes the given keys and stores representative 1 through
                    // setCount. Its start and end times are both set to the current time.
                    carga = new CargoRecord(ejercicio, canal, tipo, numero);
                    carga.setCount(settings.getRepresentative1());
                    //
                    carga.setStartTimeMillis(Calendar.getInstance().getTimeInMillis());
                    carga.setEndTimeMillis(Calendar.getInstance().getTimeInMillis());
                    //
                    // se pone el origen y el destino de la carga, por defecto el origen y el destino del usuario
                    if (tipo == 'C' || tipo == 'D') {
                        SalesRep salesRep;

                        // Default warehouses come from representative 1. Type C copies the
                        // representative's origin and destination as they are, and type D swaps
                        // them. Type T, or a representative not found, gets no defaults here, and
                        // the labels then ask the user to pick.
                        salesRep = repository.getDetailById(settings.getRepresentative1());
                        if (salesRep != null) {
                            if (tipo == 'C') {
                                carga.setOrigin(salesRep.getOriginWarehouse());
                                carga.setDestination(salesRep.getDestinationWarehouse());
                            } else {
                                carga.setOrigin(salesRep.getDestinationWarehouse());
                                carga.setDestination(salesRep.getOriginWarehouse());
                            }
                        }
                    }
                    repository.close();
                    break;
                case "carga_accion_modificar":
                    repository.open();
                    // An existing record is read back with findWithFlags using the same four keys.
                    carga = repository.findWithFlags(ejercicio, canal, tipo, numero);
                    repository.close();
                    break;
            }
        }
        // setupViews reads carga throughout, so it has to run after the switch has set it.
        this.setupViews();
        // registerForActivityResult has to be called before the activity reaches STARTED, so it is
        // done here. Its only users are click and scan handlers that run later.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
        // escaner
        scanner = BarcodeScanner.getInstance();
        // The receiver object exists only for the "lector" scanner type, and onResume and onPause
        // check the same setting before starting or stopping.
        if (settings.getScannerType().equals("lector")) {
            barcodeReceiver = new BarcodeReceiver();
        }
    }

    /**
     * Shows the spinner and reloads on a worker thread with the keys already stored in the
     * ViewModel. The line observer hides the spinner when the list arrives.
     */
    private void reloadLines() {
        progressBar.setVisibility(View.VISIBLE);
        viewModel.loadAsync(this);
    }
    /**
     * Assigned in observeLines, so it is null until setupViews has finished.
     */
    private CargaLinesViewModel viewModel;

    /**
     * Kept by ViewModelProvider across recreation. Its LiveData and keys therefore outlive a
     * rotation, and the list is loaded only once per ViewModel unless a reload is asked for.
     */
    public static class CargaLinesViewModel extends ViewModel {
        private MutableLiveData<List<CargoLine>> lines;
        private int ejercicio;
        private int numero;
        private int canal;
        private char tipo;

        /**
         * Starts a new plain thread on every call. The result reaches the observer through
         * postValue, which hands it to the main thread.
         */
        private void loadAsync(Context context) {
            new Thread(() -> fetchLines(context)).start();
        }

        /**
         * Only the first call creates the LiveData and stores the keys; later calls ignore their
         * arguments and return the same object with its last value. For example, after a rotation
         * a record saved as sequence 17 still has sequence 0 stored here until reloadForNumero
         * changes it.
         */
        private LiveData<List<CargoLine>> getLines(Context context, int ejercicio, int numero, int canal, char tipo) {
            if (lines == null) {
                lines = new MutableLiveData<>();
                initLoad(context, ejercicio, numero, canal, tipo);
            }
            return lines;
        }

        /**
         * Runs on the worker thread, so it uses postValue rather than setValue. The stored keys
         * are passed in the facade's order: year, channel, type, sequence.
         */
        private void fetchLines(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            lines.postValue(db.listTemporaryLoadLines(ejercicio, canal, tipo, numero, false));
            db.close();
        }

        /**
         * Stores the keys before starting the first load, so the thread reads the new values.
         */
        private void initLoad(Context context, int ejercicio, int numero, int canal, char tipo) {
            setKeys(ejercicio, numero, canal, tipo);
            loadAsync(context);
        }

        private void setKeys(int ejercicio, int numero, int canal, char tipo) {
            this.ejercicio = ejercicio;
            this.numero = numero;
            this.canal = canal;
            this.tipo = tipo;
        }

        /**
         * A result of 0 means the lines began to be observed before the record had been inserted.
         */
        public int getNumero() {
            return numero;
        }
        /**
         * Changes only the sequence key; year, channel and type keep their first values. Then it
         * starts a new load.
         */
        public void reloadForNumero(Context context, int nuevoNumero) {
            this.numero = nuevoNumero;
            loadAsync(context);
        }
    }

    /**
     * Fills the warehouse labels, builds the list with its click and selection handling, sets the
     * title and add button by record state, applies the state colors, and finally starts observing
     * the lines.
     */
    private void setupViews() {
        TextView almacen;

        // The same TextView variable is reused: first for the origin label, later for the
        // destination label.
        almacen = (TextView) findViewById(R.id.tvCargaAlmacenOrigen);
        progressBar = (ProgressBar) findViewById(R.id.pbCargaCargando);
        progressBar.setVisibility(View.VISIBLE);
        linesList = (RecyclerView) findViewById(R.id.lstCargaLineas);
        //
        emptyText = (TextView) findViewById(R.id.tvCargaSinElementos);
        linesText = (TextView) findViewById(R.id.tvCargaLineas);
        unitsText = (TextView) findViewById(R.id.tvCargaUnidades);
        //
        repository.open();
        // A warehouse is resolved only when its id is non-zero. If the id is zero or the lookup
        // returns null, the label keeps its layout text and color.
        if ((carga.getOrigin() != 0)) {
            Warehouse origen;

            origen = carga.resolveOrigin(repository);
            if (origen != null) {
                almacen.setText(origen.getName());
                almacen.setTextColor(
                    ContextCompat.getColor(this, R.color.primary_actionbar_text));
            }
        }
        //
        almacen = (TextView) findViewById(R.id.tvCargaAlmacenDestino);
        if ((carga.getDestination() != 0)) {
            Warehouse destino;

            destino = carga.resolveDestination(repository);
            if (destino != null) {
                almacen.setText(destino.getName());
                almacen.setTextColor(
                    ContextCompat.getColor(this, R.color.primary_actionbar_text));
            }
        }
        repository.close();
        //
        adapter = new CargaLineAdapter(this, new ArrayList<CargoLine>());
        adapter.setListener(new CargaLineAdapter.CargaLineClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Outside selection mode, a tap opens the line editor for that row. A null item,
                // for a position with no row, does nothing.
                if (selectionMode == false) {
                    CargoLine item;

                    item = adapter.getItem(position);
                    if (item != null) {
                        Intent intent;

                        // The extras are filled from the line's own getters: getNumber as
                        // carga_ejercicio, getChannel as carga_canal, getType as carga_tipo,
                        // getOrigin as carga_numero and getResult as carga_linea.
                        intent = new Intent(ActCarga.this, ActCargaLinea.class);
                        intent.putExtra("accion", "carga_modificar_linea");
                        //
                        intent.putExtra("carga_ejercicio", item.getNumber());
                        intent.putExtra("carga_canal", item.getChannel());
                        intent.putExtra("carga_tipo", item.getType());
                        intent.putExtra("carga_numero", item.getOrigin());
                        intent.putExtra("carga_linea", item.getResult());
                        //
                        intent.putExtra("linea_articulo_autonum", item.getSubjectId());
                        //
                        intent.putExtra("solo_stock", false);
                        //
                        intent.putExtra("requestCode", 602);
                        // Uses request code 602, which onActivityResult does not single out, so
                        // editing a line reloads the list without moving the scroll position.
                        launcher.launch(intent);
                        ActCarga.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                } else {
                    int count;
                    //
                    adapter.toggleSelection(position);
                    //
                    if(actionMode!=null) {
                        // When the count drops to zero the action mode is ended, and
                        // onDestroyActionMode then clears the selection and leaves selection mode.
                        count = adapter.getSelectedCount();
                        if (count != 0) {
                            actionMode.setTitle(getResources().getQuantityString(R.plurals.format_action_mode_seleccion, count, count));
                        } else {
                            actionMode.finish();
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (selectionMode == false) {
                    // Starts the contextual bar only when not already selecting. The row that was
                    // pressed is captured and selected inside onCreateActionMode, which is why the
                    // title starts at a count of one.
                    actionMode = ActCarga.this.startSupportActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.getMenuInflater().inflate(R.menu.menu_carga_cab, menu);
                            mode.setTitle(getResources().getQuantityString(R.plurals.format_action_mode_seleccion, 1, 1));
                            //
                            adapter.toggleSelection(position);
                            //
                            selectionMode = true;
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false tells the framework that nothing in the menu
                            // changed.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            int id;

                            id = item.getItemId();
                            // Only asks for confirmation under the tag "dialog_eliminar_lineas";
                            // onPositive does the deleting.
                            if (id == R.id.opc_carga_eliminar_seleccion) {
                                String titulo, mensaje, opc_si, opc_no;
                                MessageDialog mensajeBorrar;
                                //
                                titulo = ActCarga.this.getString(R.string.dialog_eliminar_lineas_documento_titulo);
                                mensaje = ActCarga.this.getString(R.string.dialog_eliminar_lineas_documento_mensaje);
                                opc_si = ActCarga.this.getString(R.string.boton_si);
                                opc_no = ActCarga.this.getString(R.string.boton_no);
                                //
                                mensajeBorrar = MessageDialog.newInstance(titulo, mensaje, opc_si, opc_no, null, null,
                                        "dialog_eliminar_lineas");
                                mensajeBorrar.setListener(ActCarga.this);
                                mensajeBorrar.show(getSupportFragmentManager(), "dialog_eliminar_lineas");
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            // Runs whether the mode ends through finish or the back key. It clears
                            // every selected row and turns off selection mode.
                            mode.finish();
                            adapter.clearSelection();
                            //
                            selectionMode = false;
                        }
                    });
                }
            }
        });
        linesList.setAdapter(adapter);
        linesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        linesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // For any record not in lane 2, scrolling down (dy > 0) hides the add button and
                // any other scroll shows it again. For example, dy = 12 hides it and dy = -5 or 0
                // shows it. In lane 2 the button stays as setupViews left it.
                if(carga.getLane() != 2) {
                    if (dy > 0) {
                        if (fabAction.isShown()) {
                            fabAction.hide();
                        }
                    } else {
                        if (!fabAction.isShown()) {
                            fabAction.show();
                        }
                    }
                }
            }
        });

        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // A stored record, with a non-zero sequence, is titled with its type label and code. A new
        // record gets a title for type C, D or T, and any other type keeps the toolbar's existing
        // title.
        if (carga.getSequence() != 0) {
            toolbar.setTitle(String.format(
                getString(R.string.format_titulo_carga_modificar), carga.getLoadTypeLabel(this), carga.getCode()));
        } else {
            switch (carga.getType()) {
                case 'C':
                    toolbar.setTitle(getString(R.string.toolbar_titulo_nueva_carga));
                    break;
                case 'D':
                    toolbar.setTitle(getString(R.string.toolbar_titulo_nueva_descarga));
                    break;
                case 'T':
                    toolbar.setTitle(getString(R.string.toolbar_titulo_nuevo_traspaso));
                    break;
            }
        }
        this.setSupportActionBar(toolbar);

        fabAction = (FloatingActionButton) findViewById(R.id.fbCargasAction);
        // In lane 2, shown as "enviado" by applyStateColors, the record is read-only here. The add
        // button is hidden, and the warehouse labels get no click listener, so they cannot be
        // changed.
        if (this.carga.getLane() != 2) {
            fabAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (settings.isPermAccessCatalog()) {
                        // The record is saved without finishing before the catalog opens, so a new
                        // record gets its sequence first. If saving fails, saveCarga has already
                        // shown a message and nothing is launched.
                        if (saveCarga(false)) {
                            Intent intent;
                            //
                            intent = new Intent(ActCarga.this, ActCatalogo.class);
                            intent.putExtra("accion", "accion_insertar_linea_car");
                            intent.putExtra("CARGA_EJERCICIO", carga.getYear());
                            // getNumber is passed as the channel key, the same pairing
                            // onSaveInstanceState uses.
                            intent.putExtra("CARGA_CANAL", carga.getNumber());
                            intent.putExtra("CARGA_TIPO", carga.getType());
                            intent.putExtra("CARGA_NUMERO", carga.getSequence());
                            //
                            intent.putExtra("requestCode", 601);
                            launcher.launch(intent);
                            ActCarga.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    } else {
                        String titulo, mensaje, opc_aceptar;
                        MessageDialogFragment mensajeDialog;
                        //
                        titulo = getString(R.string.dialog_sin_permiso_catalogo_titulo);
                        mensaje = getString(R.string.dialog_sin_permiso_catalogo_mensaje);
                        opc_aceptar = getString(R.string.boton_aceptar);
                        //
                        mensajeDialog = MessageDialogFragment.newInstance(titulo, mensaje, opc_aceptar);
                        mensajeDialog.show(getSupportFragmentManager(), "dialog_permiso_catalogo");
                    }
                }
            });
            // The warehouse labels get this activity as click listener only when the record can
            // still be edited.
            fabAction.show();
            almacen = (TextView) findViewById(R.id.tvCargaAlmacenOrigen);
            almacen.setOnClickListener(ActCarga.this);
            almacen = (TextView) findViewById(R.id.tvCargaAlmacenDestino);
            almacen.setOnClickListener(ActCarga.this);
        } else {
            fabAction.hide();
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Colors are applied before the first list arrives; observeLines then creates or
        // reattaches the ViewModel.
        this.applyStateColors();
        observeLines();
    }

    private void observeLines() {
        viewModel = new ViewModelProvider(this).get(CargaLinesViewModel.class);

        // The keys are given in the order getLines expects: year, sequence, getNumber as channel,
        // and type. After a rotation the call returns the existing LiveData, and its last list is
        // delivered again at once.
        viewModel.getLines(this, carga.getYear(), carga.getSequence(), carga.getNumber(), carga.getType())
                .observe(this, lines -> {
                    adapter.setItems(lines);
                    adapter.notifyDataSetChanged();

                    // An empty list pins the toolbar (flags 0). Otherwise the toolbar scrolls away
                    // and comes back as soon as the user scrolls up.
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                    if (lines.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                        params.setScrollFlags(0);
                    } else {
                        emptyText.setVisibility(View.INVISIBLE);
                        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                    }
                    toolbar.setLayoutParams(params);

                    // Each line's totals are updated before its third term is added. For example,
                    // lines with third terms 2, 1.5 and 4 put 3 in unitsText and 7.5 in linesText,
                    // formatted to the company's quantity decimals.
                    float sum = 0;
                    for (int i = 0; i < lines.size(); i++) {
                        CargoLine l = lines.get(i);
                        l.updateTotals();
                        sum += l.getThirdTerm();
                    }
                    unitsText.setText(String.valueOf(lines.size()));
                    linesText.setText(NumberFormatter.formatFloatDecimal(sum, settings.getCompanyQuantityDecimals(), true));
                    progressBar.setVisibility(View.GONE);
                    // Restores the position saved on pause, or the adapter count that
                    // onActivityResult sets after a line is added.
                    linesList.scrollToPosition(scrollPosition);
                });
    }

    /**
     * Maps the record's lane to a color pair. The toolbar and the header get the toolbar color,
     * and the status and navigation bars get the status-bar color. Any lane outside 1 to 4 uses
     * the lane 0 colors. A null record skips all coloring but still sets the action bar.
     */
    private void applyStateColors() {
        Toolbar toolbar;
        int resIdColorToolbar;
        int resIdColorStatusBar;
        View lytHeaderCargas;

        toolbar = findViewById(R.id.toolbar);
        lytHeaderCargas = findViewById(R.id.lytCargaCabecera);
        if (this.carga != null) {
            switch (this.carga.getLane()) {
                case 0: // sin enviar
                default:
                    resIdColorToolbar = R.color.documento_sinenviar_toolbar;
                    resIdColorStatusBar = R.color.documento_sinenviar_statusbar;
                    break;
                case 1: // finalizado
                    resIdColorToolbar = R.color.documento_finalizado_toolbar;
                    resIdColorStatusBar = R.color.documento_finalizado_statusbar;
                    break;
                case 2: // enviado
                    resIdColorToolbar = R.color.documento_enviado_toolbar;
                    resIdColorStatusBar = R.color.documento_enviado_statusbar;
                    break;
                case 3: // enviado y modificado
                    resIdColorToolbar = R.color.documento_enviado_modificado_toolbar;
                    resIdColorStatusBar = R.color.documento_enviado_modificado_statusbar;
                    break;
                case 4: // finalizado y enviado
                    resIdColorToolbar = R.color.documento_enviado_finalizado_toolbar;
                    resIdColorStatusBar = R.color.documento_enviado_finalizado_statusbar;
                    break;
            }
            if (toolbar != null) {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, resIdColorToolbar));
            }
            if (lytHeaderCargas != null) {
                lytHeaderCargas.setBackgroundColor(ContextCompat.getColor(this, resIdColorToolbar));
            }
            for (int i = 0; i < linesList.getItemDecorationCount(); i++)
                linesList.removeItemDecorationAt(i);
            //
            Window window = this.getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // set custom color to the status bar
            window.setStatusBarColor(ContextCompat.getColor(this, resIdColorStatusBar));
            //
            window.setNavigationBarColor(ContextCompat.getColor(this, resIdColorStatusBar));
        }
        // set toolbar
        this.setSupportActionBar(toolbar);
    }

    /**
     * Handles taps on the two warehouse labels. They can be changed only while computeTotal
     * returns 0; otherwise a message says the record already has lines.
     */
    @Override
    public void onClick(View opcion) {
        int id = opcion.getId();
        if (id == R.id.tvCargaAlmacenOrigen || id == R.id.tvCargaAlmacenDestino) {
            List<String> opciones;
            List<Warehouse> almacenes;
            String tootle;
            MaterialAlertDialogBuilder dialogo;

            if (carga.computeTotal(repository) == 0) {
                repository.open();
                almacenes = repository.listSummaries2();
                repository.close();

                opciones = new ArrayList<>();
                // One option is added per warehouse, in order, with "??" for a null name. This
                // keeps each index lined up with almacenes, so the index the dialog returns
                // selects the right warehouse.
                for (int i = 0; i < almacenes.size(); i++) {
                    tootle = almacenes.get(i).getName();
                    if (tootle == null) {
                        tootle = "??";
                    }
                    opciones.add(tootle);
                }
                final CharSequence[] items = opciones.toArray(new CharSequence[0]);
                dialogo = new MaterialAlertDialogBuilder(this);
                dialogo.setTitle(getString(R.string.dialog_carga_escoger_almacen_titulo));
                dialogo.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Warehouse seleccionado;
                        TextView almacen;

                        seleccionado = almacenes.get(which);
                        int opcionId = opcion.getId();
                        if (opcionId == R.id.tvCargaAlmacenOrigen) {
                            // Only the in-memory record and the label change; the new warehouse is
                            // stored by the next saveCarga.
                            carga.setOrigin(seleccionado.getId());
                            almacen = (TextView) ActCarga.this.findViewById(R.id.tvCargaAlmacenOrigen);
                            almacen.setTextColor(
                                ContextCompat.getColor(ActCarga.this, R.color.primary_actionbar_text));
                            almacen.setText(seleccionado.getName());
                        } else if (opcionId == R.id.tvCargaAlmacenDestino) {
                            carga.setDestination(seleccionado.getId());
                            almacen = (TextView) ActCarga.this.findViewById(R.id.tvCargaAlmacenDestino);
                            almacen.setTextColor(
                                ContextCompat.getColor(ActCarga.this, R.color.primary_actionbar_text));
                            almacen.setText(seleccionado.getName());
                        }
                    }
                });
                dialogo.create().show();
            } else {
                String titulo, mensaje, opc_aceptar;
                MessageDialogFragment mensajeDialog;
                //
                titulo = getString(R.string.dialog_carga_escoger_almacen_titulo);
                mensaje = getString(R.string.dialog_carga_escoger_almacen_haylineas);
                opc_aceptar = getString(R.string.boton_aceptar);
                //
                mensajeDialog = MessageDialogFragment.newInstance(titulo, mensaje, opc_aceptar);
                mensajeDialog.show(getSupportFragmentManager(), "dialog_carga_almacen_lineas");
            }
        }
    }

    /**
     * Saving needs both warehouse ids to be non-zero. Otherwise it shows one message, for the
     * origin if that is missing and else for the destination, and returns false. With finalizar,
     * lane 0 becomes 1 and any other lane is left as it is (lane 3 stays 3). It returns true only
     * when the insert or update did not throw.
     */
    private boolean saveCarga(boolean finalizar) {
        boolean creado = false;
        if ((carga.getOrigin() != 0)
            && (carga.getDestination() != 0)) {
            repository.open();
            if (finalizar) {
                if (carga.getLane() == 0) {
                    carga.setLane(1);
                }
            }
            // A sequence of 0 means the record was never stored. insertLoad returns the new
            // sequence, which is written back so the lines, the title and later saves use it.
            if (carga.getSequence() == 0) {
                try {
                    // In routes mode the record gets the current period's fiscal year and number
                    // through setHours before its first insert.
                    if (settings.isRoutesMode()) {
                        carga.setHours(settings.getPeriodFiscalYear(), settings.getPeriodNumber());
                    }
                    int codigo;
                    //
                    codigo = repository.insertLoad(carga);
                    carga.setSequence(codigo);
                    //
                    creado = true;
                    //
                    accion = "carga_accion_modificar";
                    toolbar.setTitle(String.format(getString(R.string.format_titulo_carga_modificar),
                        carga.getLoadTypeLabel(this), carga.getCode()));
                } catch(Exception ex) {
                    creado = false;
                    ex.printStackTrace();
                }
            } else {
                try {
                    repository.updateLoad(carga);
                    creado = true;
                } catch(Exception ex) {
                    creado = false;
                    ex.printStackTrace();
                }
            }
            if (!creado) {
                Toast.makeText(getApplicationContext(),
                    getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
            } else if (finalizar) {
                repository.insertNotes(Calendar.getInstance(), "CARGAS", Calendar.getInstance(), "G",
                    String.valueOf(carga.getYear()), String.valueOf(carga.getNumber()),
                    carga.getType() + "", String.valueOf(carga.getSequence()));
            }
            repository.close();
        } else {
            if (carga.getOrigin() == 0) {
                String titulo, mensaje, opc_aceptar;
                MessageDialogFragment mensajeDialog;
                //
                titulo = getString(R.string.dialog_carga_escoger_almacen_titulo);
                mensaje = getString(R.string.dialog_carga_escoger_almacen_origen_mensaje);
                opc_aceptar = getString(R.string.boton_aceptar);
                //
                mensajeDialog = MessageDialogFragment.newInstance(titulo, mensaje, opc_aceptar);
                mensajeDialog.show(getSupportFragmentManager(), "dialog_escoger_almacen_origen");
            } else {
                String titulo, mensaje, opc_aceptar;
                MessageDialogFragment mensajeDialog;
                //
                titulo = getString(R.string.dialog_carga_escoger_almacen_titulo);
                mensaje = getString(R.string.dialog_carga_escoger_almacen_destino_mensaje);
                opc_aceptar = getString(R.string.boton_aceptar);
                //
                mensajeDialog = MessageDialogFragment.newInstance(titulo, mensaje, opc_aceptar);
                mensajeDialog.show(getSupportFragmentManager(), "dialog_escoger_almacen_destino");
            }
        }
        return creado;
    }

    /**
     * The summary text is built before the delete, while the record still has its code. A count
     * above zero closes the screen; zero shows a generic error and keeps the screen open.
     */
    private void deleteCarga() {
        String resumen;
        int actualizados;

        repository.open();
        resumen = String.format(getString(R.string.format_titulo_carga_modificar),
            carga.getLoadTypeLabel(this), carga.getCode());
        actualizados = repository.deleteCargo(carga.getYear(), carga.getNumber(),
            carga.getType(), carga.getSequence());
        repository.close();
        if (actualizados > 0) {
            Toast.makeText(getApplicationContext(),
                getString(R.string.info_documento_eliminado) + resumen, Toast.LENGTH_SHORT).show();
            // The caller gets the same result code as when backing out.
            finishWithResult(RESULT_CANCELED);
        } else {
            Toast.makeText(getApplicationContext(),
                getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPositive(String tag, Bundle params) {
        // Dispatches on the tag given when each dialog was created. The two delete tags share one
        // path, and any unknown tag is ignored.
        switch(tag) {
            case "dialog_carga_guardar":
                // The positive button of the save dialog saves and finishes the record. The screen
                // closes with RESULT_OK only if the save succeeded.
                if(saveCarga(true)) {
                    finishWithResult(Activity.RESULT_OK);
                }
                break;
            case "dialog_carga_eliminar":
            case "dialog_borrar_carga_sin_lineas":
                deleteCarga();
                break;
            case "dialog_eliminar_lineas":
                SparseBooleanArray selected;
                //
                selected = adapter.getSelectedIds();
                //
                repository.open();
                for (int i=0; i < selected.size(); i++) {
                    if (selected.valueAt(i)) {
                        CargoLine articulo;
                        //
                        articulo = adapter.getItem(selected.keyAt(i));
                        if (articulo != null) {
                            repository.deleteLine(
                                articulo.getNumber(), articulo.getChannel(), articulo.getType(),
                                articulo.getOrigin(), articulo.getResult(), false);
                        }
                    }
                }
                repository.close();
                // Finishing the action mode also runs onDestroyActionMode, which clears the
                // adapter's selection.
                if (selectionMode == true) {
                    actionMode.finish();
                    selectionMode = false;
                }
                reloadLines();
                break;
        }
    }

    @Override
    public void onNeutral(String tag, Bundle params) {
        // The neutral button of the save dialog saves without finishing, so the lane is left
        // unchanged, and it closes with RESULT_OK only on success.
        if ("dialog_carga_guardar".equals(tag)) {
            if(saveCarga(false)) {
                finishWithResult(Activity.RESULT_OK);
            }
        }
    }

    @Override
    public void onNegative(String tag, Bundle params) {
        // The negative answer to the empty-record question keeps the record and leaves. A negative
        // answer on any other dialog does nothing here.
        if ("dialog_borrar_carga_sin_lineas".equals(tag)) {
            finishWithResult(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onBackPressed() {
        boolean validado;

        repository.open();
        // A record is offered for deletion only when it is not active, has no records from
        // findRecords, and has been stored. For example, a record saved by the add button and left
        // with no lines asks whether to delete or keep it.
        validado = carga.isActive();
        if ((!validado)
                && (carga.findRecords(repository, false).size() == 0)
                && (accion.equals("carga_accion_modificar"))) {
            String titulo, mensaje, opc_eliminar, opc_cancelar;
            MessageDialog mensajeBorrar;
            //
            titulo = getString(R.string.dialog_borrar_carga_sin_lineas_titulo);
            mensaje = getString(R.string.dialog_borrar_carga_sin_lineas_mensaje);
            opc_eliminar = getString(R.string.boton_eliminar);
            opc_cancelar = getString(R.string.boton_conservar);
            //
            mensajeBorrar = MessageDialog.newInstance(titulo, mensaje, opc_eliminar, opc_cancelar,
                    "", null, "dialog_borrar_carga_sin_lineas");
            mensajeBorrar.setListener(ActCarga.this);
            mensajeBorrar.show(getSupportFragmentManager(), "dialog_borrar_carga_sin_lineas");
        } else {
            finishWithResult(Activity.RESULT_CANCELED);
        }
        repository.close();
    }

    /**
     * An unstored record hides delete. A stored and validated record hides both save and delete. A
     * stored record that is not validated shows both.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem opcion, pedido;

        this.getMenuInflater().inflate(R.menu.menu_carga, menu);
        //
        opcion = menu.findItem(R.id.opc_carga_guardar);
        pedido = menu.findItem(R.id.opc_carga_eliminar);
        if (carga != null) {
            if (carga.getSequence() != 0) {
                if (carga.isValidated()) {
                    if (opcion != null) {
                        opcion.setVisible(false);
                    }
                    if (pedido != null) {
                        pedido.setVisible(false);
                    }
                }
            } else {
                if (pedido != null) {
                    pedido.setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem opcion) {
        int id;

        id = opcion.getItemId();
        // The up arrow follows the same path as the back key, including the empty-record question.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        if (id == R.id.opc_carga_guardar) {
            String titulo, mensaje, opc_finalizar, opc_cancelar, opc_guardar;
            MessageDialog mensajeCarga;

            titulo = getString(R.string.dialog_carga_guardar_titulo);
            mensaje = getString(R.string.dialog_carga_guardar_mensaje);
            opc_finalizar = getString(R.string.boton_guardar_finalizar);
            opc_cancelar = getString(R.string.boton_cancelar);
            opc_guardar = getString(R.string.boton_guardar);

            // Three answers come back under "dialog_carga_guardar": positive finishes, neutral
            // only saves, and negative does nothing.
            mensajeCarga = MessageDialog.newInstance(titulo, mensaje, opc_finalizar, opc_cancelar,
                    opc_guardar, null, "dialog_carga_guardar");
            mensajeCarga.setListener(ActCarga.this);
            mensajeCarga.show(getSupportFragmentManager(), "dialog_carga_guardar");
            return true;
        }
        if (id == R.id.opc_carga_eliminar) {
            String titulo, mensaje, opc_si, opc_no;
            MessageDialog mensajeBorrar;

            titulo = getString(R.string.dialog_carga_eliminar_titulo);
            mensaje = getString(R.string.dialog_carga_eliminar_mensaje);
            opc_si = getString(R.string.boton_si);
            opc_no = getString(R.string.boton_no);

            mensajeBorrar = MessageDialog.newInstance(titulo, mensaje, opc_si, opc_no, null, null,
                    "dialog_carga_eliminar");
            mensajeBorrar.setListener(ActCarga.this);
            mensajeBorrar.show(getSupportFragmentManager(), "dialog_carga_eliminar");
            return true;
        }
        return super.onOptionsItemSelected(opcion);
    }

    /**
     * Keeps the first visible row so the next load can return to it. It stops a "lector" scanner
     * started in onResume, with the same reader mode and receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (linesList != null) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) linesList.getLayoutManager();
            if (linearLayoutManager != null) {
                scrollPosition = linearLayoutManager.findFirstVisibleItemPosition();
            }
        } else {
            scrollPosition = 0;
        }
        // @TODO ¿creado o visible?
        if (scanner != null) {
            if (settings.getScannerType().equals("lector")) {
                scanner.stopScanning(settings.getCatalogBarcodeReaderMode(), this, barcodeReceiver);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // @TODO ¿creado o visible?
        if (scanner != null) {
            // Paired with onPause: the scanner runs only while the screen is in the foreground,
            // and only for the "lector" type.
            if (settings.getScannerType().equals("lector")) {
                scanner.startScanning(settings.getCatalogBarcodeReaderMode(), this, barcodeReceiver);
            }
        }
    }

    /**
     * Saves accion and the four keys, with getNumber under CARGA_CANAL to match how onCreate reads
     * it back. A record already stored is therefore reloaded through findWithFlags after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //
        savedInstanceState.putString("accion", accion);
        //
        savedInstanceState.putInt("CARGA_EJERCICIO", carga.getYear());
        savedInstanceState.putInt("CARGA_CANAL", carga.getNumber());
        //
        savedInstanceState.putChar("CARGA_TIPO", carga.getType());
        savedInstanceState.putInt("CARGA_NUMERO", carga.getSequence());
    }

    /**
     * Returns an empty result intent with the given code and plays the slide-back animation, the
     * reverse of the one used when opening other screens.
     */
    private void finishWithResult(int resultCode) {
        Intent intent;

        intent = new Intent();
        this.setResult(resultCode, intent);
        finish();
        this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    // recibe los códigos leídos por el lector de códigos de barras
    private class BarcodeReceiver extends BroadcastReceiver {
        /**
         * Two broadcast actions are handled. The first passes its data on only when its result
         * extra equals 4096, and the second only when DATA is not null. Any other action is
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String barcode;
            //
            if (intent != null) {
                String intentAction;

                intentAction = intent.getAction();
                if (intentAction != null) {
                    switch (intentAction) {
                        case "com.query.querypicker.barcode.scanned":
                            int scanReader = intent.getIntExtra("com.query.querypicker.barcode.scanned_result", 0);
                            if (scanReader == 4096) {
                                barcode = intent.getStringExtra("com.query.querypicker.barcode.scanned_data");
                                handleScannedCode(barcode);
                            }
                            break;
                        case "com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION":
                            barcode = intent.getStringExtra("DATA");
                            if (barcode != null) {
                                handleScannedCode(barcode);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves a new record first, so the new line can carry its sequence. Then it resolves the code
     * to articles: from GS1 fields, else as a lot name, else as an uppercase barcode, else as
     * uppercase article text. Exactly one match opens the line editor; none or several open the
     * catalog with the code as search text.
     */
    private void handleScannedCode(String barcode) {
        List<Article> articulos;

        // As with the add button, a new load is saved first, so that its lines get its number.
        if (carga.getSequence() == 0 && !saveCarga(false)) {
            return;
        }

        repository.open();
        articulos = new ArrayList<>();
        // reconocido como GS1
        String lote = null;
        float cantidad = -1.0f;
        //
        if (BarcodeScanner.isGs1Code(barcode)) {
            BaseBundle campos;

            // For GS1 codes, the "agrupacion" field replaces the scanned text when present, and
            // the lot is taken as given.
            campos = BarcodeScanner.parseGs1(barcode);
            barcode = campos.getString("agrupacion", barcode);
            lote = campos.getString("lote", null);
            int posicion = campos.getInt("peso_neto_kilos_decimal");
            String valor = campos.getString("peso_neto_kilos_contenido", null);
            // The decimal point goes in at the given index. For example, "001250" with index 3
            // gives "001.250", parsed as 1.25. An index of 0 or a missing value counts as no
            // weight, so -1 is kept.
            if (valor != null && posicion != 0) {
                StringBuilder stringBuilder = new StringBuilder(valor);
                stringBuilder.insert(posicion, '.');
                cantidad = Float.parseFloat(stringBuilder.toString());
            } else {
                cantidad = -1.0f;
            }
            // The gross weight is used only when no net weight was found, with the same decimal
            // insertion.
            if (cantidad == -1.0f) {
                posicion = campos.getInt("peso_bruto_kilos_decimal");
                valor = campos.getString("peso_bruto_kilos_contenido", null);
                if (valor != null && posicion != 0) {
                    StringBuilder stringBuilder = new StringBuilder(valor);
                    stringBuilder.insert(posicion, '.');
                    cantidad = Float.parseFloat(stringBuilder.toString());
                }
            }
        } else {
            // se considera lote, secuencia y agrupación en orden descendente en la prioridad
            List<Lot> lotes;

            // Every "LOT-" in the code is removed before it is looked up as a lot name. With no
            // match the lot is cleared, so the line gets no lot, and the lookups below run.
            lote = barcode.replace("LOT-", "");
            lotes = this.repository.listProductsByName(lote);
            if (lotes.size() == 0) {
                lote = null;
            }
            for (int i = 0; i < lotes.size(); i++) {
                Lot info;
                Article articulo;

                info = lotes.get(i);
                // Each matching lot contributes its article, so several lots can give several
                // articles and lead to the catalog.
                articulo = info.loadArticle(this.repository);
                articulos.add(articulo);
            }
        }
        // If no lot matched, the code is looked up in uppercase, first as a barcode and
        // then, still with no result, as article text.
        if (articulos.size() == 0) {
            articulos = this.repository.findArticlesByBarcode(null, null, null, barcode.toUpperCase(), null);
        }
        //
        if (articulos.size() == 0) {
            articulos = this.repository.findArticles(null, null, null, barcode.toUpperCase(), null);
        }
        repository.close();

        Intent intent;
        // With exactly one article, the line editor gets the record keys, the article's autonum,
        // the lot (possibly null) and the scanned code. The GS1 weight is passed only when the
        // weight-as-quantity setting is on, and it can be -1 when no weight was found.
        if (articulos.size() == 1) {
            intent = new Intent(ActCarga.this, ActCargaLinea.class);
            intent.putExtra("accion", "carga_nueva_linea");
            intent.putExtra("carga_ejercicio", carga.getYear());
            intent.putExtra("carga_canal", carga.getNumber());
            intent.putExtra("carga_tipo", carga.getType());
            intent.putExtra("carga_numero", carga.getSequence());
            intent.putExtra("linea_articulo_autonum", articulos.get(0).getAutonum());
            //
            intent.putExtra("linea_lote_codigo", lote);
            //
            intent.putExtra("solo_stock", false);
            //
            intent.putExtra("linea_articulo_codbarras", barcode);
            if (settings.isLineWeightAsQuantity()==true) {
                intent.putExtra("linea_cantidad", cantidad);
            }
        } else {
            // The catalog gets the record keys, as from the add button, and the code as its search text.
            intent = new Intent(ActCarga.this, ActCatalogo.class);
            intent.putExtra("accion", "accion_insertar_linea_car");
            intent.putExtra("CARGA_EJERCICIO", carga.getYear());
            intent.putExtra("CARGA_CANAL", carga.getNumber());
            intent.putExtra("CARGA_TIPO", carga.getType());
            intent.putExtra("CARGA_NUMERO", carga.getSequence());
            intent.putExtra("accion_buscar", barcode);
        }
        // Both screens use 601, so returning from either moves the list toward its end.
        intent.putExtra("requestCode", 601);
        launcher.launch(intent);
        ActCarga.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Reloads after every return from a launched screen, whatever its result code. If the
        // ViewModel still holds sequence 0, only its sequence is changed before loading; otherwise
        // the stored keys are reused.
        if (viewModel != null) {
            // la carga recién creada aún no tenía número al empezar a observar sus líneas
            if (viewModel.getNumero() == 0) {
                viewModel.reloadForNumero(this, carga.getSequence());
            } else {
                this.reloadLines();
            }
        }

        // para la linea nueva
        Intent data = result.getData();
        if (data != null) {
            // The request code is read from the intent the launched screen returned. For 601, the
            // scroll target becomes the adapter's current count, which the observer uses once the
            // reloaded list arrives.
            int requestCode = data.getIntExtra("requestCode", 0);
            if (requestCode == 601) {
                scrollPosition = adapter.getCount();
            }
        }
    }

}
