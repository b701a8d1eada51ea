package es.brasalor.mobile.features.catalog.ui;

import app.dialog.RadioSelectionDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import androidx.activity.result.contract.ActivityResultContracts;

import app.util.LocaleUtils;
import app.util.ScreenTools;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.docs.ui.ActDocumentoLinea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.database.DatabaseFacade;
import app.model.TopSellingArticle;
import app.document.Document;
import app.document.DocumentLine;
import app.prefs.AppSettings;

/**
 * Topventas
 */
public class ActTopVentas extends AppCompatActivity implements TopVentasAdapter.ItemClickListener, RadioSelectionDialog.RadioListener {

    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private TopVentasViewModel viewModel;
    private ActivityResultLauncher<Intent> resultLauncher;
    private TopVentasAdapter adapter;

    /**
     * Set in onPause, reset to 0 when the order changes, and read on every list delivery. It is
     * kept only in this field and is not put in the saved bundle.
     */
    private int savedPosition;
    private TextView orderTextView;
    /**
     * May be null when no document matches the key. Clicks then show the error toast and the bars
     * keep their layout colours.
     */
    private Document document;

    private AppSettings settings;

    /**
     * Método para establecer colores de barras y toolbar
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColors() {
        // Obtenemos el Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Color del Toolbar
        int toolbarColor;
        // Color de las barras
        int barsColor;
        // Without a document only the toolbar is installed, with its layout colours.
        if (document != null) {
            switch (document.getStatus()) {
                // Documento finalizado
                case 1:
                    toolbarColor = R.color.documento_finalizado_toolbar;
                    barsColor = R.color.documento_finalizado_statusbar;
                    break;
                // Documento enviado
                case 2:
                    toolbarColor = R.color.documento_enviado_toolbar;
                    barsColor = R.color.documento_enviado_statusbar;
                    break;
                // Documento enviado y modificado
                case 3:
                    toolbarColor = R.color.documento_enviado_modificado_toolbar;
                    barsColor = R.color.documento_enviado_modificado_statusbar;
                    break;
                // Documento enviado y finalizado
                case 4:
                    toolbarColor = R.color.documento_enviado_finalizado_toolbar;
                    barsColor = R.color.documento_enviado_finalizado_statusbar;
                    break;
                default:
                    toolbarColor = R.color.documento_sinenviar_toolbar;
                    barsColor = R.color.documento_sinenviar_statusbar;
                    break;
            }

            if (toolbar != null)
                toolbar.setBackgroundColor(ContextCompat.getColor(this, toolbarColor));

            // Color de la barra
            View toolBar = findViewById(R.id.lytOrdenYFiltro);
            if (toolBar != null)
                toolBar.setBackgroundColor(ContextCompat.getColor(ActTopVentas.this, toolbarColor));

            // Color de las barras
            Window window = getWindow();
            // Window.setStatusBarColor and setNavigationBarColor have no visible effect unless
            // this flag is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(ActTopVentas.this, barsColor));
            window.setNavigationBarColor(ContextCompat.getColor(ActTopVentas.this, barsColor));
        }

        // Añadimos el Toolbar a la Activity
        setSupportActionBar(toolbar);
    }

    /**
     * Método para cargar los elementos de vista
     */
    private void setupViews() {
        // Spinner de orden
        orderTextView = (TextView) findViewById(R.id.tvSpnOrdenarPor);

        // Botón de filtrado
        ImageButton filterButton = (ImageButton) findViewById(R.id.btnFiltrar);

        // Botón de orden ASC|DESC
        View orderAscDescButton = findViewById(R.id.btnAscDesc);
        // Only the order field is offered here, so the direction and filter buttons are hidden.
        orderAscDescButton.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.pbCargandoArticulosTopVentas);
        RecyclerView topVentasRecyclerView = (RecyclerView) findViewById(R.id.lstArticulosTopVentas);
        layoutManager = new LinearLayoutManager(ActTopVentas.this,
                LinearLayoutManager.VERTICAL,false);
        topVentasRecyclerView.setLayoutManager(layoutManager);
        adapter = new TopVentasAdapter(ActTopVentas.this, new ArrayList<TopSellingArticle>());
        adapter.setOnItemClickListener(ActTopVentas.this);
        topVentasRecyclerView.setAdapter(adapter);

        // The ViewModel is scoped to this activity and survives configuration changes, so after a
        // rotation observeSales hands back the list already loaded instead of querying again.
        viewModel = new ViewModelProvider(ActTopVentas.this)
                .get(TopVentasViewModel.class);
        viewModel.observeSales(ActTopVentas.this, settings.getTopSalesOrder())
                .observe(ActTopVentas.this, new Observer<List<TopSellingArticle>>() {
                    @Override
                    public void onChanged(List<TopSellingArticle> items) {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        // Toggled on every delivery, so the empty message hides again when a later
                        // load returns rows.
                        if (items.size() == 0)
                            findViewById(R.id.tvListSinArticulosTopVentas).setVisibility(View.VISIBLE);
                        else
                            findViewById(R.id.tvListSinArticulosTopVentas).setVisibility(View.GONE);

                        // Hides the indicator that loadSales shows before each query.
                        progressBar.setVisibility(View.GONE);
                        layoutManager.scrollToPosition(savedPosition);
                    }

                });

        // Añadimos el Toolbar a la Activity
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Establecemos el botón de back para todas las pantallas excepto la principal
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        filterButton.setVisibility(View.GONE);

        orderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The codes must include "importe" and "cantidad", the only payloads onSelected
                // and the label switch handle.
                String[] orderValues = getResources().getStringArray(R.array.opciones_topventas);
                String[] orderCodes = getResources().getStringArray(R.array.opciones_topventas_valores);
                ArrayList<String> names = new ArrayList<>(Arrays.asList(orderValues));
                ArrayList<String> codes = new ArrayList<>(Arrays.asList(orderCodes));

                // The stored order is passed as the preselected code. The tag must match the
                // requestTag checked in onSelected.
                String selected = settings.getTopSalesOrder();
                RadioSelectionDialog groupsDialog = RadioSelectionDialog
                        .newInstance(getString(R.string.label_orden_elementos),
                                null, null,
                                "dialog_orden_topventas", names, codes, selected, null);
                groupsDialog.show(getSupportFragmentManager(),"dialog_orden_topventas");
            }
        });

        // Añadimos al spinner el valor que se ha seleccionado previamente
        String order = settings.getTopSalesOrder();

        // Any other stored value leaves the label with its layout text.
        switch (order) {
            case "importe":
                orderTextView.setText(getString(R.string.valor_topventas_orden_importe));
                break;
            case "cantidad":
                orderTextView.setText(getString(R.string.valor_topventas_orden_cantidad));
                break;
        }

    }

    /**
     * Gestionamos las acciones a realizar con el resultado de la llamada al activity "ActDocumentoLinea"
     */
    private void registerResultLauncher() {
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // RESULT_OK and 1552 are handled alike; any other result, including a
                        // cancel, leaves this screen as it is.
                        if (result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == 1552) {
                            // The return action setting decides between staying on the list, after
                            // inserting the temporary lines and showing a snackbar, and closing
                            // this screen. Unknown values do nothing.
                            switch (settings.getDocInsertBehavior()) {
                                case "volver_catalogo":
                                    if (document != null) {
                                        if (document.insertTemporaryLines(ActTopVentas.this)) {
                                            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
                                            if (coordinatorLayout != null) {
                                                Snackbar.make(coordinatorLayout,
                                                        String.format(getString(R.string.format_catalogo_articulo_insertado_documento),
                                                                document.getFormattedCode()),
                                                        Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    break;
                                case "volver_documento":
                                    // The line screen's result code is passed back unchanged,
                                    // together with the intent that started this screen.
                                    setResult(result.getResultCode(), getIntent());
                                    ActTopVentas.this.finish();
                                    ActTopVentas.this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                                    break;
                            }
                        }

                    }
                });
    }

    /**
     * Método que carga el listado de top ventas
     */
    private void loadSales(String order) {
        // Se muestra el Loading View
        progressBar.setVisibility(View.VISIBLE);

        // Realizamos la consulta
        viewModel.load(ActTopVentas.this, order);
    }

    /**
     * Método para volver atrás
     */
    private void goBack() {
        // Always reports a cancel with an empty intent, both for the back key and the toolbar home
        // button.
        setResult(Activity.RESULT_CANCELED, new Intent());
        ActTopVentas.this.finish();
        ActTopVentas.this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Callback del click observado en el dialog
     * @param requestTag Tag recibido del dialog
     */
    @Override
    public void onSelected(String requestTag, String payload, String extra) {
        switch (requestTag) {
            case "dialog_orden_topventas":
                switch (payload) {
                    case "importe":
                        orderTextView.setText(getString(R.string.valor_topventas_orden_importe));
                        settings.setTopSalesOrder("importe");
                        break;
                    case "cantidad":
                        orderTextView.setText(getString(R.string.valor_topventas_orden_cantidad));
                        settings.setTopSalesOrder("cantidad");
                        break;
                }
                // A new order starts from the top: the observer hands savedPosition to the layout
                // manager each time results arrive.
                savedPosition = 0;
                settings.resetPreferences();
                // The raw payload is passed on even when it matched neither case. The query then
                // gets that code while the stored setting and the label stay unchanged.
                loadSales(payload);
                break;
        }
    }

    @Override
    public void onCancelled(String requestTag) {}

    /**
     * ItemClick del adapter
     *
     * @param view Vista del adapter
     * @param position Posición en el adapter
     */
    @Override
    public void onItemClick(View view, int position) {
        // Al hacer click sobre el elemento del listado se crea una nueva línea del documento
        // y se abre su edición
        boolean error = false;

        // Obtenemos el documento al cual le vamos a insertar el artículo
        if (document != null) {
            // Insertamos la línea en un documento temporal
            DocumentLine line = document.createNewLine(this, true);
            if (line != null) {
                // Cargamos la nueva actividad
                Intent intent = new Intent(this, ActDocumentoLinea.class);
                intent.putExtra("accion", "documento_nueva_linea");
                // The extras carry the document key that onCreate used to load it, plus the tapped
                // record's id and name.
                intent.putExtra("documento_linea", line.getCount());
                intent.putExtra("articulo_autonum", adapter.getItem(position).getId());
                intent.putExtra("documento_ejercicio", this.document.getYear());
                intent.putExtra("documento_numero", this.document.getNumber());
                intent.putExtra("documento_canal", this.document.getSeries());
                intent.putExtra("documento_tipo", this.document.getType());
                intent.putExtra("solo_stock", false);
                intent.putExtra("desde_topventas", true);
                intent.putExtra("articulotopventas_color", adapter.getItem(position).getName());

                /// Esperamos el resultado
                resultLauncher.launch(intent);
                // Applied right after launching so the line screen slides in from the right.
                // goBack uses the opposite pair.
                ActTopVentas.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
            else
                error = true;
        }
        else
            error = true;

        // En caso de error mostramos un Toast
        if (error) {
            Toast.makeText(this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Método llamado al presionar el botón de volver
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Método llamado al crear la Activity
     *
     * @param savedInstanceState Parámetros guardados de ejecuciones anteriores como orientación
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Base de datos
        DatabaseFacade database = DatabaseFacade.getInstance(this);

        // Obtenemos las preferencias
        settings = AppSettings.getInstance(this);

        // Configuración del idioma de la App
        LocaleUtils.applyLocale(this, settings);

        // Bloqueo de orientación para el tipo de dispositivo
        int screenSize = ScreenTools.getScreenSizeClass(this);
        // Portrait is locked only for size class 21. Any other class keeps the default
        // orientation.
        if (screenSize == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The locale is applied before the layout is inflated, so the views pick up the chosen
        // language.
        setContentView(R.layout.activity_top_ventas);

        // Obtenemos los datos del documento a partir de los parámetros del Intent
        int ejercicio = 0;
        int canal = 0;
        char tipo = '*';
        int numero = 0;

        // A saved state takes precedence over the intent extras so a recreated activity loads the
        // same document. Both use the same keys and the same defaults, 0 and '*'.
        if (savedInstanceState != null) {
            ejercicio = savedInstanceState.getInt("doc_ejercicio", 0);
            canal = savedInstanceState.getInt("doc_canal", 0);
            tipo = savedInstanceState.getChar("doc_tipo", '*');
            numero = savedInstanceState.getInt("doc_numero", 0);
        } else {
            ejercicio = getIntent().getIntExtra("doc_ejercicio", 0);
            canal = getIntent().getIntExtra("doc_canal", 0);
            tipo = getIntent().getCharExtra("doc_tipo", '*');
            numero = getIntent().getIntExtra("doc_numero", 0);
        }

        // Conectamos con la base de datos
        database.open();

        // Obtenemos el documento con los datos introducidos por parámetro
        document = database.getFor(ejercicio, numero, canal, tipo);

        // Cerramos la conexión a la base de datos
        database.close();

        // Colores segun estado del documento
        applyThemeColors();

        // Cargamos los elementos de vista y los eventos
        setupViews();

        // Configuramos el ResultLauncher
        registerResultLauncher();

    }

    /**
     * Evento del clic sobre el botón de back de la aplicación
     *
     * @param item ID del elemento del menú
     * @return Evento del sistema
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Volvemos a la pantalla anterior y cerramos esta
                goBack();
                break;
        }
        // Devolvemos el evento al sistema
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acciones al pausar el Activity
     */
    @Override
    public void onPause() {
        super.onPause();

        // Guardamos la posición del scroll
        savedPosition = layoutManager.findFirstVisibleItemPosition();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written when a document was found. Otherwise a recreated activity reads the
        // defaults 0 and '*' from the bundle instead of the intent extras.
        if (document != null) {
            outState.putInt("doc_ejercicio", document.getYear());
            outState.putInt("doc_canal", document.getSeries());
            outState.putChar("doc_tipo", document.getType());
            outState.putInt("doc_numero", document.getNumber());
        }
    }

    /**
     * ViewModel que gestiona el proceso de búsqueda de artículos
     */
    public static class TopVentasViewModel extends ViewModel {

        private MutableLiveData<List<TopSellingArticle>> results;
        private String orderBy;

        /**
         * Creates the LiveData and starts the first query only once per ViewModel; later calls
         * ignore order and return the same instance, so a change of order has to go through load.
         */
        private LiveData<List<TopSellingArticle>> observeSales(Context context, String order) {
            if (results == null) {
                results = new MutableLiveData<>();
                load(context, order);
            }
            return results;
        }

        /**
         * Método que realiza la búsqueda en la base de datos
         * @param context Contexto de la aplicación
         */
        private void querySales(Context context) {
            String order;
            synchronized (this) {
                order = orderBy;
            }
            // The database is opened and closed on the worker thread around the single query.
            DatabaseFacade database = DatabaseFacade.getInstance(context);
            database.open();
            List<TopSellingArticle> sales = database.listTopSelling(order);
            database.close();
            // Results for an order that has since been replaced are not posted.
            synchronized (this) {
                if (Objects.equals(order, orderBy))
                    results.postValue(sales);
            }
        }

        private void loadInBackground(Context context) {
            // Each call starts its own thread; querySales posts only results for the latest
            // requested order.
            new Thread(() -> querySales(context)).start();
        }

        private void load(Context context, String order) {
            // orderBy is stored before the thread starts so querySales reads the latest requested
            // order.
            synchronized (this) {
                orderBy = order;
            }
            loadInBackground(context);
        }

    }

}
