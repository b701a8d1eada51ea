/*
 * Shows a sales representative's route visits for one chosen day, with a per-visit sales target,
 * sales, salary or commission and warehouse inventory, and lets the user act on each visit.
 * onCreate settles the date and whether the routes may be changed, then initViews wires the list
 * to RutasViewModel, whose LiveData hands each loaded list to an observer that fills the adapter
 * and calls updateTotales. A new date, a return from any launched screen, a sync broadcast or a
 * visit marked without purchase all reload the list through the ViewModel's single background
 * executor. Tapping a visit opens a menu built by showRutaMenu. Its choices launch client,
 * payment, document or incident screens, or write a no-purchase incidence straight to the
 * database.
 */
package es.brasalor.mobile.features.routes.ui;

import app.dialog.DatePickerHelper;
import app.dialog.MessageDialog;
import app.dialog.MenuDialogFragment;
import app.dialog.OptionListDialog;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobros;
import es.brasalor.mobile.features.clients.ui.ActCliente;
import es.brasalor.mobile.features.docs.ui.ActDocumento;
import es.brasalor.mobile.features.incidents.ui.ActIncidencia;

import route.RouteVisitClient;

import app.document.model.SalesRep;
import app.document.model.Warehouse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.DatabaseFacade;

import adapter.MenuDialogOption;

import app.document.Document;

import app.clients.Client;

import app.incident.IncidentTypes;

import app.prefs.AppSettings;

import types.DocumentTypeProvider;

import app.incidence.Incidence;

import app.timesheet.Period;

/**
 * Muestra las rutas del día seleccionado y los objetivos y ventas del representante.
 */
public class ActRutas extends AppCompatActivity {
    //region Atributos
    /**
     * Preferencias compartidas de la aplicación
     */
    private AppSettings settings;
    /**
     * Interfaz de acceso a los datos
     */
    private DatabaseFacade database;
    /**
     * Resumen de l'objectius i ventes realitzats
     */
    private SalesRep resumen;
    /**
     * Survives configuration changes, so a rotation reuses the list already loaded instead of
     * querying the database again.
     */
    private RutasViewModel viewModel;
    /**
     * Fecha de las rutas mostradas
     */
    private Calendar fecha;
    /**
     * Referencias a la UI
     */
    private ProgressBar progreso;
    /**
     * Shown instead of the list when the loaded day has no visits.
     */
    private TextView tvSinElementos;

    private RecyclerView recycler;
    private TextView tvFecha;
    private TextView tvSueldo;
    private TextView tvComision;
    private TextView tvObjetivo;
    private TextView tvVentas;
    /**
     * Only looked up on the large-screen layout, so it stays null on the other layouts.
     */
    private TextView tvInventario;
    /**
     * Set when the options menu is built and null until then, which onSaveInstanceState allows
     * for.
     */
    private SearchView searchView;
    /**
     * Tag que indica el tipo de pantalla que se está usando actualmente
     */
    private String pantalla;
    /**
     * Cadena utilizada para la introducción de datos en el searchview
     */
    private String valorBusqueda;
    /**
     * Indica si se están mostrando los resultados de la búsqueda
     */
    private boolean buscando;
    /**
     * Indica si las rutas representan la jornada laboral real, y por tanto deben ser modificables
     */
    private boolean modificable;

    /**
     * Holds the visits of the current date and filters them for the search view; the click
     * listener reads items from it by position.
     */
    private RutaAdapter adapter;
    /**
     * Each onResume registers a new instance and onPause unregisters it, so sync results only
     * reload the list while the screen is in the foreground.
     */
    private SyncReceiver syncReceiver;
    /**
     * Registered in onCreate; every screen launched through it calls refreshRutas when it returns,
     * whatever its result code.
     */
    private ActivityResultLauncher<Intent> resultLauncher;
    //endregion
    //region Métodos
    private void openDocumento(char tipoDocumento, int cliente, int domicilio) {
        // Opens a new document screen of the given type for the client and address, leaving out
        // the extra for either when it is zero. For types F and X it first asks the database about
        // an existing document of that type, and when that document is flagged as having no lines
        // the user chooses in a dialog instead of the screen opening directly.
        boolean abrirDocumento = true;
        if(tipoDocumento == 'F' || tipoDocumento == 'X') {
            AppSettings settings = AppSettings.getInstance(getApplicationContext());
            int ejercicio = settings.getDefaultFiscalYear();
            int canal = settings.getDeviceChannel();
            database.open();
            // Looked up for the default fiscal year and device channel; the same bundle is handed
            // to the dialog as its arguments.
            final Bundle bundle = database.getBundle(ejercicio, canal, tipoDocumento);
            database.close();
            // Defaults to false, so a bundle without the flag falls through to opening a new
            // document.
            if(bundle.getBoolean("sin_lineas", false)){
                int numero = bundle.getInt("doc_numero", 0);
                database.open();
                // Loaded only to fill the dialog's type label and formatted code.
                Document doc = database.getFor(ejercicio,numero,canal,tipoDocumento);
                database.close();
                MessageDialog dialog = MessageDialog.newInstance(
                        String.format(getString(R.string.dialog_documento_sinlineas_titulo), doc.getTypeLabel(this)),
                        String.format(getString(R.string.dialog_documento_sinlineas_mensaje), doc.getFormattedCode()),
                        getString(R.string.boton_crear),
                        getString(R.string.boton_cancelar),
                        getString(R.string.boton_mostrar),
                        bundle,
                        "dialog_documento_anterior_sinlineas");
                // Positive creates a new document anyway, negative does nothing, and neutral opens
                // the existing document for modification.
                dialog.setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onPositive(String tag, Bundle bundle) {
                        Intent intent = new Intent(ActRutas.this, ActDocumento.class);
                        intent.putExtra("DOC_TIPO", tipoDocumento);
                        if (cliente != 0) {
                            intent.putExtra("cliente", cliente);
                        }
                        if (domicilio != 0) {
                            intent.putExtra("domicilio", domicilio);
                        }
                        intent.putExtra("DOC_ACCION", "nuevo");
                        intent.putExtra("desde", ActRutas.class.toString());
                        resultLauncher.launch(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }

                    @Override
                    public void onNegative(String tag,Bundle args) {}

                    @Override
                    public void onNeutral(String tag,Bundle args) {
                        // Reads the document key (fiscal year, channel, type, number) from the
                        // dialog arguments; nothing opens when they are null.
                        if(args!=null){
                            int ejercicio = args.getInt("doc_ejercicio");
                            int canal = args.getInt("doc_canal");
                            char tipo = args.getChar("doc_tipo");
                            int numero = args.getInt("doc_numero");
                            Intent intent = new Intent(ActRutas.this, ActDocumento.class);
                            intent.putExtra("DOC_ACCION", "modificar");
                            intent.putExtra("DOC_EJERCICIO", ejercicio);
                            intent.putExtra("DOC_NUMERO", numero);
                            intent.putExtra("DOC_CANAL", canal);
                            intent.putExtra("DOC_TIPO", tipo);
                            resultLauncher.launch(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog_documento_anterior_sinlineas");
                // Suppresses the direct open below; from here on the dialog buttons decide.
                abrirDocumento = false;
            }
        }
        // Reached for every other type, and for F or X when the bundle carries no line-less flag.
        if (abrirDocumento) {
            final Intent intent = new Intent(ActRutas.this, ActDocumento.class);
            intent.putExtra("DOC_TIPO", tipoDocumento);
            if (cliente != 0) {
                intent.putExtra("cliente", cliente);
            }
            if (domicilio != 0) {
                intent.putExtra("domicilio", domicilio);
            }
            intent.putExtra("DOC_ACCION", "nuevo");
            intent.putExtra("desde", ActRutas.class.toString());
            resultLauncher.launch(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }
    /**
     * Actualiza los datos de los objetivos y ventas del representante para la fecha seleccionada
     */
    private void updateTotales(List<RouteVisitClient> visitas) {
        // Computes the day's per-visit target and fills the sales, salary, commission and
        // inventory views. It runs on the main thread from the list observer and keeps the
        // database open for the whole method. The layout variant in pantalla decides which of
        // salary and commission are shown.
        Warehouse almacen;
        database.open();
        // Recupera informacion del representante principal
        if (resumen == null) {
            // Loaded once and cached in resumen, so later reloads reuse it; if none is found,
            // every figure except inventory is left untouched.
            resumen = database.getDetailById(settings.getRepresentative1());
        }
        // Recupera informacion del almacen
        almacen = database.getInfo(settings.getDefaultWarehouse());
        // Vuelca informacion al TextView.
        if (resumen != null) {
            double restantePorVender = 0;
            double objetivoPorVisita;
            // diaInicio and diaFin bound the selected day from 00:00:00.000 to 23:59:59.999, both
            // for the document query and for deciding whether a visit happened that day.
            Calendar diaInicio = (Calendar) this.fecha.clone();
            diaInicio.set(Calendar.HOUR_OF_DAY, 0);
            diaInicio.set(Calendar.MINUTE, 0);
            diaInicio.set(Calendar.SECOND, 0);
            diaInicio.set(Calendar.MILLISECOND, 0);
            Calendar diaFin = (Calendar) diaInicio.clone();
            diaFin.set(Calendar.HOUR_OF_DAY, 23);
            diaFin.set(Calendar.MINUTE, 59);
            diaFin.set(Calendar.SECOND, 59);
            diaFin.set(Calendar.MILLISECOND, 999);
            double objetivoDia = resumen.getTarget(this.fecha);
            double vendidoDia = 0;
            // Suma lo vendido en el día y cuenta las visitas ya realizadas
            int visitasComprobadas = 0;
            for(int i = 0; i< visitas.size(); i++){
                RouteVisitClient visita = visitas.get(i);
                // Adds up the totals of the documents the query returns for this visit's client
                // within the day's bounds.
                List<Document> documentos = database.listDocuments("fecha",
                        settings.getDocumentsSort(), '*', null,
                        null, '*', diaInicio, diaFin,
                        visita.getClientId(), -1, false);
                for (int j = 0; j < documentos.size(); j++) {
                    Document documento = documentos.get(j);
                    vendidoDia += documento.getTotalAmount();
                }
                // The comparisons are strict, so a visit stamped exactly at 00:00:00.000 or
                // 23:59:59.999 is not counted as done.
                if(visita.getVisitDate()!=null && visita.getVisitDate().compareTo(diaInicio)>0 && visita.getVisitDate().compareTo(diaFin)<0){
                    visitasComprobadas++;
                }
            }
            // Example: 5 visits with 2 done, a day target of 1000 and 400 sold leave 3 pending and
            // 600 to sell, so each pending visit should bring 200. With nothing pending, or the
            // target already met, the per-visit target is 0.
            int visitasPendientes = visitas.size()-visitasComprobadas;
            if(visitasPendientes>0){
                restantePorVender = objetivoDia - vendidoDia;
                if(restantePorVender>0){
                    objetivoPorVisita = restantePorVender/visitasPendientes;
                }else{
                    objetivoPorVisita = 0;
                }
            }else{
                objetivoPorVisita = 0;
            }
            // A zero or negative value is never displayed; the view then shows 0.
            if (objetivoPorVisita>0) {
                tvObjetivo.setText(String.format(
                        getString(R.string.format_rutas_valor_objetivos),
                        NumberFormatter.formatDoubleDecimal(objetivoPorVisita, 2, true)));
            } else {
                tvObjetivo.setText(String.format(
                        getString(R.string.format_rutas_valor_objetivos),
                        NumberFormatter.formatDoubleDecimal(0, 2, true)));
            }
            // Ventas del representante
            tvVentas.setText(String.format(
                    getString(R.string.format_rutas_valor_objetivos),
                    NumberFormatter.formatDoubleDecimal(resumen.getSales(), 2, true)));
            // Comisiones y sueldos
            if (pantalla.equals(getString(R.string.TAG_PANTALLA_PEQ)) || pantalla.equals(getString(R.string.TAG_PANTALLA_PEQ_LANDSCAPE))) {
                final View lytSueldo = findViewById(R.id.lytRutasSueldo);
                final View lytComision = findViewById(R.id.lytRutasComision);
                // Compares total sales with the overall objective, not with the day's target.
                // Example: with the objective reached, a salary of 1200 and a commission of 300
                // show 1500 in the commission view.
                if (resumen.getSales() >= resumen.getObjective()) {
                    // Si se ha alcanzado el objetivo, muestra la comisión
                    double sueldoComision = resumen.getSalary() + resumen.getCommission();
                    tvComision.setText(String.format(getString(R.string.format_rutas_valor_objetivos), NumberFormatter.formatDoubleDecimal(sueldoComision, 2, true)));
                    lytSueldo.setVisibility(View.GONE);
                    lytComision.setVisibility(View.VISIBLE);
                } else {
                    // Sino muestra el sueldo
                    tvSueldo.setText(String.format(getString(R.string.format_rutas_valor_objetivos), NumberFormatter.formatDoubleDecimal(resumen.getSalary(), 2, true)));
                    lytSueldo.setVisibility(View.VISIBLE);
                    lytComision.setVisibility(View.GONE);
                }
            } else {
                // On the other layouts the commission is shown on its own, next to the salary.
                tvComision.setText(String.format(getString(R.string.format_rutas_valor_objetivos), NumberFormatter.formatDoubleDecimal(resumen.getCommission(), 2, true)));
                tvSueldo.setText(String.format(getString(R.string.format_rutas_valor_objetivos), NumberFormatter.formatDoubleDecimal(resumen.getSalary(), 2, true)));
                // Almacen
                if (almacen != null) {
                    tvInventario.setText(String.format(getString(R.string.format_rutas_valor_objetivos), NumberFormatter.formatDoubleDecimal(almacen.getInventoryValue(), 2, true)));
                }
            }
        }
        // Runs even when no summary was found, so the inventory still shows without representative
        // data.
        if (tvInventario != null && almacen != null) {
            tvInventario.setText(String.format(getString(R.string.format_rutas_valor_objetivos), NumberFormatter.formatDoubleDecimal(almacen.getInventoryValue(), 2, true)));
        }
        database.close();
    }
    /**
     * Looks up the views, sets up the list and its ViewModel, and installs the toolbar. fecha and
     * settings must already be set, because the date label, adapter and observer use them.
     */
    private void initViews() {
        // Referencias a las vistas
        progreso = findViewById(R.id.pbRutasCargando);
        tvSinElementos = findViewById(R.id.tvRutasSinElementos);
        recycler = findViewById(R.id.lstRutas);
        tvFecha = findViewById(R.id.tvRutasFecha);
        // recoger tamaño de pantalla para saber si mostrar el inventario o no
        RelativeLayout lytActRutasContenido = findViewById(R.id.lytRutasContainer);
        // The container's tag identifies the layout variant in use; it decides here whether the
        // inventory view exists, and later how totals and the date picker are laid out.
        pantalla = lytActRutasContenido.getTag().toString();
        if (pantalla.equals(getString(R.string.TAG_PANTALLA_GRA))) {
            tvInventario = findViewById(R.id.tvRutasInventario);
        }
        tvComision = findViewById(R.id.tvRutasComision);
        tvSueldo = findViewById(R.id.tvRutasSueldo);
        tvObjetivo = findViewById(R.id.tvRutasObjetivo);
        tvVentas = findViewById(R.id.tvRutasVentas);
        tvFecha.setText(DateUtils.formatRelativeDateTime(this, fecha, false));
        tvFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buscando) { // to avoid changing dates with non open searchview
                    showDatePicker();
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        // Starts empty; the observer fills it once the first load posts a list.
        adapter = new RutaAdapter(this, new ArrayList<>(), this.fecha);
        adapter.setListener(new RutaAdapter.OnRutaClickListener() {
            @Override
            public void onItemClick(View view, int position){
                // A null item means the tap is ignored.
                RouteVisitClient visita = adapter.getItem(position);
                if (visita != null)
                    showRutaMenu(visita);
            }
        });
        recycler.setAdapter(adapter);
        // Only the first getRutas call on this ViewModel creates and loads the list. After a
        // rotation the existing LiveData is returned, and the new observer receives its last list
        // again.
        viewModel = new ViewModelProvider(this).get(RutasViewModel.class);
        viewModel.getRutas(this, fecha).observe(this, new Observer<List<RouteVisitClient>>() {
            @Override
            public void onChanged(List<RouteVisitClient> items) {
                adapter.setItems(items, fecha);
                adapter.notifyDataSetChanged();
                if (!items.isEmpty()) {
                    tvSinElementos.setVisibility(View.GONE);
                    // Restores the scroll position kept in settings, only when there are items to
                    // scroll to.
                    recycler.scrollToPosition(settings.getRoutesScroll());
                } else {
                    tvSinElementos.setVisibility(View.VISIBLE);
                }
                // Totals are recomputed for every list delivered, so they follow date changes and
                // reloads.
                updateTotales(items);
                progreso.setVisibility(View.GONE);
            }
        });
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab;
        ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.title_activity_act_rutas);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }
    /**
     * Opens a date picker preset to fecha. Picking a date replaces fecha with the chosen Calendar,
     * updates the label and reloads the visits for that day; cancelling leaves everything as it
     * is. The third argument is true only on the large-screen layout.
     */
    private void showDatePicker() {
        final DatePickerHelper picker = new DatePickerHelper(
                getString(R.string.dialog_rutas_seleccionar_fecha_titulo),
                fecha,
                pantalla.equals(getString(R.string.TAG_PANTALLA_GRA)),
                getString(R.string.boton_aceptar),
                getString(R.string.boton_cancelar),
                "dialog_rutas_fecha");
        picker.setListener(new DatePickerHelper.DatePickerListener() {
            @Override
            public void onDateSet(String tag,Calendar c) {
                // Replaces the reference instead of changing the old Calendar, so the object the
                // ViewModel already holds is not altered.
                fecha = c;
                tvFecha.setText(DateUtils.formatRelativeDateTime(getApplicationContext(),c, false));
                reloadRutasForDate();
            }
            @Override
            public void onCancel(String tag) {
            }
        });
        picker.getPicker().show(getSupportFragmentManager(), "dialog_rutas_fecha");
    }
    /**
     * Keeps the visit list and the date it belongs to across configuration changes. Loads run on
     * one background thread and post their result to the LiveData the activity observes.
     */
    public static class RutasViewModel extends ViewModel {
        /**
         * Read when a load runs, not when it is queued, so a queued load uses whatever date was
         * set last.
         */
        private Calendar fecha;
        /**
         * Created lazily by getRutas; loadRutas posts to it, so getRutas must have run before any
         * load.
         */
        private MutableLiveData<List<RouteVisitClient>> rutas;
        /**
         * A single thread, so two loads never overlap.
         */
        private final ExecutorService ejecutor = Executors.newSingleThreadExecutor();

        @Override
        protected void onCleared() {
            super.onCleared();
            // Stops the thread once the activity is finished for good; loads already queued still
            // run.
            ejecutor.shutdown();
        }

        /**
         * Each call queues the load on a background thread, so loading never blocks the main
         * thread. Loads run one at a time in call order, so the latest call sets the list.
         */
        private void loadAsync(final Context context) {
            ejecutor.execute(() -> {
                loadRutas(context);
            });
        }

        /**
         * Sets a new date and loads it; used when the user picks another day or a sync result
         * arrives.
         */
        public void refresh(final Context context, Calendar fecha) {
            setFecha(fecha);
            loadAsync(context);
        }

        /**
         * Only the first call sets the date and starts a load; later calls ignore the given date
         * and return the existing LiveData.
         */
        private LiveData<List<RouteVisitClient>> getRutas(final Context context, Calendar fecha) {
            if (rutas == null) {
                rutas = new MutableLiveData<List<RouteVisitClient>>();
                setFecha(fecha);
                loadAsync(context);
            }
            return rutas;
        }

        /**
         * Runs on the executor thread, hence postValue, which hands the list to the main thread
         * for the observer.
         */
        private void loadRutas(final Context context) {
            final DatabaseFacade database = DatabaseFacade.getInstance(context);
            database.open();
            List<RouteVisitClient> listado = database.listVisitsForDay(context, fecha);
            database.close();
            rutas.postValue(listado);
        }

        private void setFecha(Calendar fecha) {
            this.fecha = fecha;
        }
    }
    /**
     * Builds the option menu for one visit from the user's permissions and from whether the routes
     * are modifiable, then handles the choice. Read-only routes offer at most the client and
     * payment views.
     */
    private void showRutaMenu(RouteVisitClient visita) {
        database.open();
        // The client supplies the dialog title and the id used for new documents and incidents.
        final Client cliente = database.findAccount(visita.getClientId());
        database.close();
        final AppSettings settings = AppSettings.getInstance(this);
        java.util.List<String> opciones = new java.util.ArrayList<>();
        java.util.List<String> valores = new java.util.ArrayList<>();
        // Creating documents, incidents or a no-purchase visit is only offered on modifiable
        // routes.
        if (modificable) {
            if (settings.hasCreatePermissions()) {
                opciones.add("crear_documento");
                valores.add(getString(R.string.popup_rutas_crear_documento));
            }
            if (settings.isPermCreateIncident()) {
                opciones.add("crear_incidencia");
                valores.add(getString(R.string.popup_rutas_crear_incidencia));
            }
            if (settings.isPermAccessClients()) {
                opciones.add("ver_cliente");
                valores.add(getString(R.string.popup_rutas_ver_cliente));
            }
            if (settings.isPermAccessPayments()) {
                opciones.add("ver_cobros");
                valores.add(getString(R.string.popup_rutas_ver_cobros));
            }
            // Offered only while the visit has not been made on the date shown.
            if (!visita.isVisitedOn(fecha) && settings.isPermCreateIncident()) {
                opciones.add("crear_visita_sincompra");
                valores.add(getString(R.string.popup_rutas_marcar_sincompra));
            }
        } else {
            if (settings.isPermAccessClients()) {
                opciones.add("ver_cliente");
                valores.add(getString(R.string.popup_rutas_ver_cliente));
            }
            if (settings.isPermAccessPayments()) {
                opciones.add("ver_cobros");
                valores.add(getString(R.string.popup_rutas_ver_cobros));
            }
        }
        // opciones holds the keys the switch below matches and valores the labels; the two lists
        // grow together, so index i of each array describes the same option.
        final String[] items = new String[opciones.size()];
        final String[] ids = new String[valores.size()];
        opciones.toArray(items);
        valores.toArray(ids);
        OptionListDialog dialog = OptionListDialog.newInstanceWithIds(
                cliente.getName(), "dialog_seleccion_ruta",
                items, ids, null);
        dialog.setListener(new OptionListDialog.OptionListener() {
            @Override
            public void onOptionSelected(String tag, int option, String id, String value, String selection) {
                switch (id) {
                    case "ver_cliente": {
                        final Intent intent = new Intent(ActRutas.this, ActCliente.class);
                        intent.putExtra("CLIENTE", visita.getClientId());
                        resultLauncher.launch(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        break;
                    }
                    case "ver_cobros": {
                        final Intent intent = new Intent(ActRutas.this, ActCobros.class);
                        intent.putExtra("FILTRAR_CLIENTE", visita.getClientId());
                        resultLauncher.launch(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        break;
                    }
                    case "crear_documento": {
                        // The available types depend on the client; when there is only one, the
                        // type menu is skipped.
                        List<MenuDialogOption> documentos = DocumentTypeProvider.getDocumentTypes(ActRutas.this, cliente);
                        if (documentos.size() == 1) { // Solo un tipo, lo abrimos directamente
                            String sTipo = documentos.get(0).getCode();
                            // The first character of the option code is the document type passed
                            // on.
                            char cTipo = sTipo.charAt(0);
                            int idCliente = cliente.getId();
                            int domicilio = visita.getAddressId();
                            openDocumento(cTipo, idCliente, domicilio);
                        } else { // Si no, se elige el tipo
                            MenuDialogFragment docMenu = MenuDialogFragment.newInstance(documentos, R.string.selec_tipo_doc);
                            docMenu.setOnOptionSelectedListener(new MenuDialogFragment.OnOptionSelectedListener() {
                                @Override
                                public void onOptionSelected(MenuDialogOption option, Bundle b) {
                                    String tipo = option.getCode();
                                    char cTipo = tipo.charAt(0);
                                    int idCliente = cliente.getId();
                                    int domicilio = visita.getAddressId();
                                    openDocumento(cTipo, idCliente, domicilio);
                                }
                            });
                            docMenu.show(getSupportFragmentManager(), "DIALOG_MENU");
                        }
                        break;
                    }
                    case "crear_incidencia": {
                        // The extras are filled now and completed with the chosen type in the menu
                        // callback, just before the shared intent is launched.
                        List<MenuDialogOption> tipos = IncidentTypes.buildIncidentTypes(settings, ActRutas.this);
                        try {
                            final Bundle extras = new Bundle();
                            extras.putString("INC_ACCION", "incidencia_accion_nuevo");
                            extras.putInt("INC_CLIENTE", cliente.getId());
                            extras.putInt("INC_DOMICILIO", visita.getAddressId());
                            extras.putString("ORDEN_DESDE", "ActRutas");
                            final Intent intent = new Intent(ActRutas.this, ActIncidencia.class);
                            final MenuDialogFragment menu = MenuDialogFragment.newInstance(tipos, R.string.selec_tipo_incidencia);
                            menu.setOnOptionSelectedListener(new MenuDialogFragment.OnOptionSelectedListener() {
                                @Override
                                public void onOptionSelected(MenuDialogOption item, Bundle b) {
                                    // Same rule as for documents: the first character of the code
                                    // is the incident type.
                                    extras.putChar("INC_TIPO", item.getCode().charAt(0));
                                    // Intent para procesarla
                                    intent.putExtras(extras);
                                    resultLauncher.launch(intent);
                                }
                            });
                            menu.show(getSupportFragmentManager(), "DIALOG_MENU");
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case "crear_visita_sincompra": {
                        // Asks for confirmation first; only the positive button writes anything.
                        final MessageDialog dlgPregunta = MessageDialog.newInstance(
                                getString(R.string.dialog_ruta_crear_visitasincompra_titulo),
                                getString(R.string.dialog_ruta_crear_visitasincompra_mensaje),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no),
                                null,
                                null,
                                "dialog_crear_visitasincompra");
                        dlgPregunta.setListener(new MessageDialog.ButtonListener() {
                            @Override
                            public void onPositive(String tag, Bundle bundle) {
                                // Runs on the main thread and keeps the database open for the
                                // whole sequence of writes.
                                final String texto = "Autogenerado desde ruta " + visita.getRouteCode();
                                final long time = Calendar.getInstance().getTimeInMillis();
                                // Built with the current time, the device channel and the main
                                // representative; the other literal arguments are passed as they
                                // stand.
                                final Incidence sinCompra = new Incidence(visita.getClientId(), settings.getDeviceChannel(),
                                        0, settings.getRepresentative1(), time, 'V', 0,
                                        texto, 2);
                                // In routes mode the incident is tied to the current work period.
                                if (settings.isRoutesMode()) {
                                    sinCompra.setPeriod(settings.getPeriodFiscalYear(), settings.getPeriodNumber());
                                }
                                database.open();
                                // The sequence is the number the insert gives this incident. It
                                // must be set before insertNotes, which records it in the note.
                                sinCompra.setSequence(database.insertIncidence(sinCompra));
                                // Both the client record and the representative's route entry for
                                // this address get the current time as their last visit.
                                database.updateClientLastVisit(visita.getClientId(), Calendar.getInstance());
                                database.updateRouteClientLastVisit(settings.getRepresentative1(), visita.getClientId(), visita.getAddressId(), Calendar.getInstance());
                                database.insertNotes(Calendar.getInstance(), "INCIDENCIAS",
                                        Calendar.getInstance(), "G", String.valueOf(sinCompra.getClientId()),
                                        String.valueOf(sinCompra.getChannel()), String.valueOf(sinCompra.getSequence()));
                                database.close();
                                // Reloads with the ViewModel's stored date, so the list and totals
                                // reflect the new visit.
                                refreshRutas();
                            }

                            @Override
                            public void onNegative(String tag, Bundle bundle) {

                            }

                            @Override
                            public void onNeutral(String tag, Bundle args) {

                            }
                        });
                        dlgPregunta.show(getSupportFragmentManager(), "dialog_pregunta");
                        break;
                    }
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog_ruta_menu");
    }
    /**
     * Shows the progress bar and loads the visits for the activity's fecha; the null checks cover
     * calls made before initViews has set the fields.
     */
    private void reloadRutasForDate() {
        if (progreso != null) {
            progreso.setVisibility(View.VISIBLE);
        }
        if (viewModel != null) {
            viewModel.refresh(this, fecha);
        }
    }
    /**
     * Always reports RESULT_CANCELED with an empty intent, then plays the reverse slide.
     */
    private void closeScreen() {
        final Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
    //endregion
    //region Eventos
    public void refreshRutas() {
        if (progreso != null) {
            progreso.setVisibility(View.VISIBLE);
        }
        if (viewModel != null) {
            viewModel.loadAsync(this); // con la fecha
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(getApplicationContext());
        database = DatabaseFacade.getInstance(getApplicationContext());
        LocaleUtils.applyLocale(this, settings);
        // Locks the screen to portrait, following the sensor, when the size helper returns 21.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_rutas);
        // A restored state keeps the previous date, search text and modifiable flag; a fresh start
        // computes them.
        if (savedInstanceState != null) {
            // Restaura fecha, búsqueda y si la ruta es modificable
            long time = savedInstanceState.getLong("ruta_fecha", Calendar.getInstance().getTimeInMillis());
            fecha = Calendar.getInstance();
            fecha.setTimeInMillis(time);
            valorBusqueda = savedInstanceState.getString("valor_busqueda", null);
            modificable = savedInstanceState.getBoolean("ruta_modificable", false);
            // A non-empty query means the search view was open, so the options menu reopens it.
            if (valorBusqueda != null && !valorBusqueda.isEmpty()) {
                buscando = true;
            }
        } else {
            // Fecha de hoy a las 00:00
            fecha = Calendar.getInstance();
            fecha.set(Calendar.HOUR_OF_DAY, 0);
            fecha.set(Calendar.MINUTE, 0);
            fecha.set(Calendar.SECOND, 0);
            fecha.set(Calendar.MILLISECOND, 0);
            valorBusqueda = null;
            // In routes mode the routes are modifiable only when a work period is set and that
            // period is still running; otherwise modificable stays false.
            if (settings.isRoutesMode()) {
                if (settings.getPeriodNumber() != 0) {
                    database.open();
                    final Period jornada = database.findLimited(settings.getPeriodFiscalYear(),
                            settings.getPeriodChannel(), settings.getPeriodNumber());
                    database.close();
                    if (jornada != null && jornada.isRunning()) {
                        modificable = true;
                    }
                } else {
                    modificable = false;
                }
            } else {
                // Outside routes mode, having a representative or a worker configured is enough.
                if (settings.getRepresentative1() != 0 || settings.getWorker1() != 0) {
                    modificable = true;
                }
            }
        }
        // Needs fecha and modificable, so it runs after both are settled.
        initViews();
        // Registered during onCreate, as the activity result API requires; every return refreshes
        // the list.
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        refreshRutas();
                    }
                });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rutas, menu);
        final MenuItem opcionBuscar = menu.findItem(R.id.opc_rutas_buscar);
        final MenuItem opcionCalendario = menu.findItem(R.id.opc_rutas_cambiar_fecha);
        searchView = (SearchView) opcionBuscar.getActionView();
        // The HTML wrapper colours the hint; the overload with a mode flag needs API 24 (N), and
        // older versions use the one without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>" + getString(R.string.hint_buscar_rutas) + "</font>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>" + getString(R.string.hint_buscar_rutas) + "</font>"));
        }
        // Lets the expanded search view fill the width of the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // Restaura estado del searchView
        if (valorBusqueda != null && buscando) {
            // Runs before the listeners below are installed, so neither the expand listener nor
            // the query listener sees this restore.
            opcionBuscar.expandActionView();
            searchView.setQuery(valorBusqueda, true);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clears any earlier filter before applying the submitted query.
                valorBusqueda = query;
                adapter.resetFilter();
                adapter.getFilter().filter(query);
                // Returning false leaves the search view's default handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                valorBusqueda = s;
                adapter.getFilter().filter(s);
                return false;
            }
        });
        opcionBuscar.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While searching, the date option is hidden and the date label ignores taps, so
                // the date cannot change under an active filter.
                buscando = true;
                if (opcionCalendario != null) {
                    opcionCalendario.setVisible(false);
                }
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                buscando = false;
                if (opcionCalendario != null) {
                    opcionCalendario.setVisible(true);
                }
                // Rebuilds the menu so the search and date options start again from their
                // defaults.
                invalidateOptionsMenu();
                return true;
            }
        });
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeScreen();
            return true;
        } else if (id == R.id.opc_rutas_cambiar_fecha) {
            if (!buscando) { // to avoid changing dates with non open searchview
                showDatePicker();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }
    @Override
    public void onResume() {
        super.onResume();
        syncReceiver = new SyncReceiver();
        // Only this one action is listened for.
        final IntentFilter filtro = new IntentFilter("es.brasalor.mobile.service.sincronizacion.resultado");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filtro);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as milliseconds and rebuilt into a Calendar in onCreate.
        outState.putLong("ruta_fecha", fecha.getTimeInMillis());
        // Null when the menu has not been built yet, which restores as not searching.
        outState.putString("valor_busqueda", searchView != null && searchView.getQuery() != null ? searchView.getQuery().toString() : null);
        outState.putBoolean("ruta_modificable", modificable);
    }

    /**
     * Reloads the visits for the activity's current date whenever the sync result action arrives,
     * so synced changes appear without leaving the screen.
     */
    private class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "es.brasalor.mobile.service.sincronizacion.resultado": {
                        reloadRutasForDate();
                        break;
                    }
                }
            }
        }
    }
    //endregion
}
