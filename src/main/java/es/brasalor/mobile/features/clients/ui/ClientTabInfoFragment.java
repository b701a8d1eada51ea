/*
 * Shows one client's details on a tab: contact fields with tap-to-email and tap-to-dial, a map
 * centred on the geocoded address, and short lists of the client's charges, documents, incidents
 * and work orders. onCreate loads the client from saved state or from the arguments, falling back
 * to a blank Client. onViewCreated then binds each section the session permits, registers one
 * result launcher per section and starts the map. Each list is fed by an activity-scoped ViewModel
 * that queries the database on a background thread and posts to LiveData, and a returning launcher
 * asks that ViewModel to reload. The address is geocoded on a single-thread executor, and the
 * resulting Task drives the marker, zoom level and notices once onMapReady has run.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import app.database.DatabaseFacade;
import app.dialog.MenuDialogFragment;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.document.Document;
import app.incidence.Incidence;
import app.incident.IncidentTypes;
import app.http.NetworkUtils;
import app.prefs.AppSettings;
import app.printer2.PendingCollection;
import app.printer2.CollectionRecord;
import app.util.TextValidator;
import app.widget.DividerItemDecoration;
import adapter.MenuDialogOption;
import app.clients.Client;
import types.DocumentTypeProvider;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobro;
import es.brasalor.mobile.features.charges.ui.ActCobros;
import es.brasalor.mobile.features.docs.ui.ActDocumento;
import es.brasalor.mobile.features.docs.ui.ActDocumentos;
import es.brasalor.mobile.features.incidents.ui.ActIncidencia;
import es.brasalor.mobile.features.incidents.ui.ActIncidencias;
import es.brasalor.mobile.features.work.ui.ActOrden;
import es.brasalor.mobile.features.work.ui.ActOrdenDetalles;
import es.brasalor.mobile.features.work.ui.ActOrdenes;
import es.brasalor.mobile.features.work.ui.WorkOrderAdapter.WorkOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Tab Information page of Client Details
 */
public class ClientTabInfoFragment extends Fragment implements OnMapReadyCallback {

    // Document and incident types
    private List<MenuDialogOption> documentTypes;
    /**
     * Both this list and documentTypes are filled only when the matching create check passes.
     * Otherwise the new-item button is hidden and gets no click listener, so a null list is never
     * read.
     */
    private List<MenuDialogOption> incidentTypes;

    /**
     * Each adapter starts with an empty list in its setup method and is refilled by that section's
     * ViewModel observer. The click handlers read items back from these adapters by position, so
     * an adapter exists only for sections the session permits.
     */
    private PendingPaymentAdapter chargesAdapter;
    private ClientDocumentAdapter documentsAdapter;
    private ClientIncidentAdapter incidentsAdapter;
    private ClientWorkOrderAdapter ordersAdapter;

    // Atachable data loader (documents, incidents, charges & orders)
    private DocumentsViewModel documentsViewModel;
    /**
     * These stay null for any section whose permission is missing. The launcher callbacks test for
     * that before asking for a reload.
     */
    private IncidentsViewModel incidentsViewModel;
    private ChargesViewModel chargesViewModel;
    private OrdersViewModel ordersViewModel;

    // Activity launchers to update the documents list after changing
    private ActivityResultLauncher<Intent> documentLauncher;
    /**
     * Every callback ignores the result code and always reloads its section. A screen that is only
     * viewed and then closed still triggers a fresh query.
     */
    private ActivityResultLauncher<Intent> incidentLauncher;
    private ActivityResultLauncher<Intent> chargeLauncher;
    private ActivityResultLauncher<Intent> orderLauncher;

    // Client
    private Client client;

    // Database
    private DatabaseFacade dataRepository;
    /**
     * Session settings read throughout: the four section permissions, the create permissions,
     * routes mode, period number, representative, worker and channel values.
     */
    private AppSettings session;

    // Map
    private MapView mapView;
    /**
     * Assigned in onMapReady before geocodeClient is called. It is read on the geocoding thread
     * and again in the success listener that positions the camera.
     */
    private GoogleMap googleMap;

    /**
     * Reused for two different notices: the no-connection message and the no-location message.
     * This class only ever makes them visible and sets their text.
     */
    private View noInternetLayout;
    private TextView noInternetText;

    // Geocode Executor
    private final Executor geocodeExecutor = Executors.newSingleThreadExecutor();

    // Custom Class to parse Location
    private static class GeoResult {
        /**
         * Result of one geocoding run. The coordinates stay at 0,0 when no lookup matched or a
         * lookup threw. address carries the label of the lookup that matched ("direccion",
         * "poblacion", "provincia", "codpostal", "pais") or null. found is true only after a hit
         * on the full-address lookup.
         */
        private final double latitude;
        private final double longitude;
        private final String address;
        private final boolean found;

        public GeoResult(double lat, double lng, String address, boolean found) {
            this.latitude = lat;
            this.longitude = lng;
            this.address = address;
            this.found = found;
        }

        public String getAddress() {
            return address;
        }

        /**
         * onMapReady uses this with getLongitude2 as the camera target in every case, including
         * the 0,0 target left when nothing was found.
         */
        public double getLatitude2() {
            return latitude;
        }

        public double getLongitude2() {
            return longitude;
        }

        public boolean isFound() {
            return found;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Databases
        dataRepository = DatabaseFacade.getInstance(getContext());

        // Preferences
        session = AppSettings.getInstance(getContext());

        // 0 means no client. onSaveInstanceState writes this key back, so after recreation the saved state wins
        // over the arguments.
        int clientId = 0;

        // Restauramos el cliente si existe un estado salvado
        if (savedInstanceState != null) {
            // A non-null saved state is trusted even if the key is missing, in which case the id
            // falls back to 0 and the arguments are not consulted.
            clientId = savedInstanceState.getInt("cliente_autonum", 0);
        } else if (getArguments() != null) {
            clientId = getArguments().getInt("cliente_autonum", 0);
        }

        // The repository is opened only around the lookup and closed immediately. An id of 0 skips
        // the query entirely.
        if (clientId != 0) {
            dataRepository.open();
            client = dataRepository.findAccount(clientId);
            dataRepository.close();
        }

        // Crear un objeto en blanco
        if (client == null) {
            // Both a 0 id and a failed lookup end here. Every later method can therefore read
            // fields from client without a null check, and bindTabs shows the pending-validation
            // notice whenever the code is 0.
            client = new Client();
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cliente_tab_info,
                container, false);

    }

    /**
     * Enlazar las pestañas
     *
     * @param view Vista del formulario
     */
    private void bindTabs(View view) {

        // Avisos sobre el mapa (sin conexión o sin ubicación)
        noInternetText = view.findViewById(R.id.tvTabInfoNoInternet);
        // Both notice views are looked up here so that onMapReady, which runs later, can show them
        // without access to the view.
        noInternetLayout = view.findViewById(R.id.vNoInternet);

        // Aviso de cliente pendiente de validar
        View w_pendingValidation = view.findViewById(R.id.lytClientePendienteValidar);
        // The pending-validation notice appears whenever the client's code is 0, which includes a
        // blank client, and a non-zero code hides it. Tapping the notice only opens an explanatory
        // dialog with a single accept button.
        if (client != null && client.getCode() != 0) {
            w_pendingValidation.setVisibility(View.GONE);
        } else {
            w_pendingValidation.setVisibility(View.VISIBLE);
            w_pendingValidation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialogFragment.newInstance(null,
                            getString(R.string.dialog_cliente_sin_validar_mensaje),
                            getString(R.string.boton_aceptar))
                            .show(getActivity().getSupportFragmentManager(), "dialog_cliente_sin_validar");
                }
            });
        }

        // Datos del cliente en la TAB de información
        bindClientInfo(view);

        // Componentes de los datos de albaranes relacionados al cliente (TAB_3)
        if (session.isPermAccessDocuments()) {
            // Each of the four sections is either set up or has its card hidden, depending on one
            // session permission. A hidden section never creates its adapter or ViewModel, and the
            // launcher callbacks and click handlers rely on that.
            setupDocumentsTab(view);
        } else {
            view.findViewById(R.id.cvDocumentos).setVisibility(View.GONE);
        }

        // Componentes de los datos de incidencias relacionadas al cliente (TAB_4)
        if (session.isPermAccessIncidents()) {
            setupIncidentsTab(view);
        } else {
            view.findViewById(R.id.cvIncidencias).setVisibility(View.GONE);
        }

        // Componentes de los datos de facturación (TAB_2)
        if (session.isPermAccessPayments()) {
            setupChargesTab(view);
        } else {
            view.findViewById(R.id.cvCobros).setVisibility(View.GONE);
        }

        // Componentes de los datos de ordenes relacionados al cliente (TAB_5)
        if (session.isPermAccessOrders()) {
            setupOrdersTab(view);
        } else {
            view.findViewById(R.id.cvOrdenes).setVisibility(View.GONE);
        }

    }

        /* ===========================================================
           TAB_1. DATOS DEL CLIENTE SELECCIONADO
        =========================================================== */

    private void bindClientInfo(View view) {

        // Formulario
        final TextView w_name = view.findViewById(R.id.tvTabInfoNombre);
        final TextView w_brand = view.findViewById(R.id.tvTabInfoMarca);
        final TextView w_phone = view.findViewById(R.id.tvTabInfoTelefono);
        final TextView w_address = view.findViewById(R.id.tvTabInfoDireccion);
        final TextView w_email = view.findViewById(R.id.tvTabInfoEmail);
        final TextView w_town = view.findViewById(R.id.tvTabInfoPoblacion);

        // Asignamos los datos al formulario
        if (client != null) {

            // Asignar los datos al formulario
            w_name.setText(client.getName());
            w_brand.setText(client.getBrand());
            w_phone.setText(client.getPhone());
            w_address.setText(client.getAddress());
            w_email.setText(client.getEmail());
            w_town.setText(client.getTown());

            // Si el nombre del cliente viene vacio (generalmente son tiques)
            // mostraremos el mensaje "(SIN NOMBRE)"
            if (client.getName() == null || client.getName().isEmpty()) {
                w_name.setText(getString(R.string.info_sin_nombre));
            }

            // Datos del formulario si vienen vacios
            if (client.getBrand() == null || client.getBrand().isEmpty()) {
                w_brand.setText(getString(R.string.info_sin_marca));
            }
            if (client.getPhone() == null || client.getPhone().isEmpty()) {
                w_phone.setText(getString(R.string.info_sin_telefono));
            }
            if (client.getAddress() == null || client.getAddress().isEmpty()) {
                w_address.setText(getString(R.string.info_sin_direccion));
            }
            if (client.getEmail() == null || client.getEmail().isEmpty()) {
                w_email.setText(getString(R.string.info_sin_email));
            }
            if (client.getTown() == null || client.getTown().isEmpty()) {
                w_town.setText(getString(R.string.info_sin_dato2));
            }

            // Implementar funcionalidad de enviar e-mail
            w_email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Comprobamos que el campo e-mail del cliente no
                    // este vacio o tenga caracteres incorrectos
                    if (client.getEmail() == null || client.getEmail().isEmpty()
                            || !TextValidator.isValidEmail(client.getEmail())) {
                        // A null, empty or invalid address makes the tap do nothing.
                        // TextValidator.isValidEmail decides validity, so the check runs again on
                        // every tap rather than once at binding time.
                        return;
                    }

                    // Intent implicito para enviar emails
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // EXTRA_EMAIL takes an array, here with a single recipient, to pre-fill the To
                    // field. The chooser lets the user pick which mail app handles ACTION_SEND.
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{client.getEmail()});

                    Intent intentSend = Intent.createChooser(intent,
                            "Enviar correo electrónico");
                    startActivity(intentSend);

                }
            });

            // Implementar funcionamientos de llamada
            w_phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With no phone number the tap does nothing. Only the number is checked, not
                    // the prefix.
                    if (client.getPhone() == null || client.getPhone().isEmpty()) {
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    String prefijoTelefono = client.getPhonePrefix();
                    // The dial URI is the prefix, a space and the number. For example, prefix
                    // "+34" and phone "123" give "tel:+34 123". ACTION_DIAL only fills the dialer
                    // and needs no call permission.
                    String telefono = prefijoTelefono + " " + client.getPhone();
                    intent.setData(Uri.parse("tel:" + telefono));

                    startActivity(intent);
                }
            });

        }

    }

        /* ===========================================================
           TAB_2. DATOS DE FACTURACION (COBROS PENDIENTES)
        =========================================================== */

    private void setupChargesTab(View view) {

        // Lista de cobros
        final RecyclerView w_charges = view.findViewById(R.id.rvCobrosTabInfo);

        // Boton para mostrar todos los cobros
        Button w_allCharges = view.findViewById(R.id.btnTabInfoCobros);

        // Texto informativo si no hay cobros
        final TextView w_noDataCharges = view.findViewById(R.id.tvNoCharges);

        // Obtenemos el contenedor de la barra de progreso
        final RelativeLayout progressBar = view.findViewById(R.id.cargando_tab_info_4);

        // Definir el tipo de layout del recycler view
        GridLayoutManager chiChargeLayoutManager = new GridLayoutManager(getActivity(), 1);
        // A one-column GridLayoutManager acts as a plain vertical list, and the decoration draws
        // the vertical divider drawable between rows.
        w_charges.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getContext(),
                        R.drawable.divider_vertical)
        ));
        w_charges.setLayoutManager(chiChargeLayoutManager);

        // Crear el Adapter con la lista VACÍA, Asignarlo y definir un listener
        chargesAdapter = new PendingPaymentAdapter(getActivity(), new ArrayList<>());
        // The adapter starts empty so the list can be shown at once; the observer below fills it
        // when the query finishes.
        w_charges.setAdapter(chargesAdapter);

        // Taps are forwarded with the adapter position to onChargeClick, which looks the item up
        // again in chargesAdapter.
        chargesAdapter.setOnPaymentClickListener((v, pos) -> {
            onChargeClick(v, pos);
        });

        // Acciones del botón
        w_allCharges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent chargesIntent = new Intent(getActivity(), ActCobros.class);
                chargesIntent.putExtra("FILTRAR_CLIENTE", client.getClientId());
                chargesIntent.putExtra("FILTRAR_FECHA_TIPO", "todos");

                // Iniciamos el activity
                chargeLauncher.launch(chargesIntent);

                // The slide animation is applied right after launch so the new screen enters from
                // the right.
                getActivity().overridePendingTransition(
                        R.anim.slide_from_right,
                        R.anim.slide_to_left);
            }
        });

        // Observar ViewModel, y cargar nueva data cuando cambie
        chargesViewModel = new ViewModelProvider(requireActivity()).get(ChargesViewModel.class);
        // The ViewModel is scoped to the hosting activity, so only the first getCharges call
        // starts a query and later view creations receive the same LiveData. Observing with the
        // view lifecycle owner removes the observer when the view is destroyed and redelivers the
        // last list to the next view.
        chargesViewModel.getCharges(getContext(), client.getClientId()).observe(getViewLifecycleOwner(), charges -> {

            // Cargar LISTA
            chargesAdapter.setItems(charges);
            chargesAdapter.notifyDataSetChanged();

            // Comprobar si está vacía la lista
            if (charges.size() > 0) {
                w_noDataCharges.setVisibility(View.GONE);
                w_allCharges.setVisibility(View.VISIBLE);
            } else {
                w_noDataCharges.setVisibility(View.VISIBLE);
                w_allCharges.setVisibility(View.GONE);
            }

            // Ocultar la barra de progreso
            progressBar.setVisibility(View.GONE);

        });

    }

        /* ===========================================================
           TAB_3. DATOS DE LOS ALBARANES (ULTIMOS ALBARANES CON EL CLIENTE)
        =========================================================== */

    private void setupDocumentsTab(View view) {

        // Lista de albaranes
        final RecyclerView w_documents = view.findViewById(R.id.rvDocumentosTabInfo);

        // Boton para mostrar todos los albaranes
        Button w_allDocuments = view.findViewById(R.id.btnTabInfoDocumentos);;

        // Boton para nuevo albaran
        Button w_newDocument = view.findViewById(R.id.btnTabInfoDocumentosNuevo);

        // Obtenemos el contenedor de la barra de progreso
        final RelativeLayout progressBar = view.findViewById(R.id.cargando_tab_info_2);

        // Texto informativo si no hay albaranes
        final TextView w_noData = view.findViewById(R.id.tvNoDataDocs);

        // Definir el tipo de layout del recycler view
        GridLayoutManager incidentLayoutManager = new GridLayoutManager(getActivity(), 1);
        // Same single-column list setup as the charges section, with the divider drawable between
        // rows.
        w_documents.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getContext(),
                        R.drawable.divider_vertical)
        ));
        w_documents.setLayoutManager(incidentLayoutManager);

        // Crear el Adapter con la lista VACÍA, Asignarlo y definir un listener
        documentsAdapter = new ClientDocumentAdapter(getActivity(), new ArrayList(), R.layout.listitem_cliente_documento_mini, false);
        // The document adapter starts empty with the compact row layout and is filled by the
        // observer below.
        w_documents.setAdapter(documentsAdapter);

        documentsAdapter.setOnItemClickListener((v, pos) -> {
            onDocumentClick(v, pos);
        });

        // Acciones del botón
        w_allDocuments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent docIntent = new Intent(getActivity(), ActDocumentos.class);
                // Only the client filter is passed. documentLauncher reloads this summary when the
                // full list is closed.
                docIntent.putExtra("FILTRAR_CLIENTE", client.getClientId());

                // Iniciamos el activity
                documentLauncher.launch(docIntent);

                getActivity().overridePendingTransition(
                        R.anim.slide_from_right,
                        R.anim.slide_to_left);
            }
        });

        // Observar ViewModel, y cargar nueva data cuando cambie
        documentsViewModel = new ViewModelProvider(requireActivity()).get(DocumentsViewModel.class);
        // Only the first call on the activity-scoped ViewModel queries the database, and later
        // views receive the last posted list right away. Here the progress bar is hidden before
        // the empty check, whereas the other sections hide it afterwards.
        documentsViewModel.getDocuments(getContext(), client.getClientId()).observe(getViewLifecycleOwner(), documents -> {

            // Cargar LISTA
            documentsAdapter.setDocuments(documents);
            documentsAdapter.notifyDataSetChanged();

            // Ocultar la barra de progreso
            progressBar.setVisibility(View.GONE);

            // Comprobar si está vacía la lista
            if (documents.size() > 0) {
                w_noData.setVisibility(View.GONE);
                w_allDocuments.setVisibility(View.VISIBLE);
            } else {
                w_noData.setVisibility(View.VISIBLE);
                w_allDocuments.setVisibility(View.GONE);
            }

        });

        // canShowDocuments gates only the new-document button. The list and the see-all button are
        // set up regardless of its answer.
        if (canShowDocuments()) {

            // Tipos de documentos
            documentTypes = DocumentTypeProvider.getDocumentTypes(getContext(), client);

            // Nuevo documento
            w_newDocument.setOnClickListener(new View.OnClickListener() {
                // With exactly one document type the editor opens straight away. Zero or several
                // types go through a menu dialog, and the option chosen there is handled the same
                // way by openNewDocument.
                @Override
                public void onClick(View v) {

                    // Componer el menú de documentos si hay más de una opción
                    if (documentTypes.size() == 1) {

                        // Abrir la actividad normalmente con el único tipo
                        openNewDocument(documentTypes.get(0).getCode().charAt(0),
                                client.getClientId());

                    } else {

                        // Crear un diálogo con la lista de posibilidades
                        MenuDialogFragment dialogFragment = MenuDialogFragment
                                .newInstance(documentTypes, R.string.selec_tipo_doc);
                        // Only the first character of the chosen option's code is passed on; for
                        // example, a code "AB" becomes 'A'. The client id comes from the fragment,
                        // not from the dialog.
                        dialogFragment.setOnOptionSelectedListener((pos, ex) -> {

                            // Analizar el tipo de documento seleccionado
                            openNewDocument(pos.getCode().charAt(0), client.getClientId());

                        });

                        // Mostrar el diálogo de selección de documento
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "DIALOG_MENU");

                    }

                }
            });

        } else {
            w_newDocument.setVisibility(View.GONE);
        }


    }

    /**
     * Without create permission this returns false and does not touch the database. In routes mode
     * the repository must report an open period. Otherwise the first representative value from the
     * session must be non-zero.
     */
    private boolean canShowDocuments() {

        boolean isShowable = false;

        // Permisos y capacidades del dispositivo
        if (session.hasCreatePermissions()) {

            if (session.isRoutesMode()) {
                dataRepository.open();
                isShowable = dataRepository.hasOpenPeriod(getContext());
                dataRepository.close();
            } else {
                isShowable = session.getRepresentative1() != 0;
            }

        }

        return isShowable;
    }

        /* ===========================================================
           TAB_4. DATOS DE LAS INCIDENCIAS
        =========================================================== */

    private void setupIncidentsTab(View view) {

        // Texto informativo si no hay incidencias
        final TextView w_noData = view.findViewById(R.id.tvNoIncidences);

        // Obtenemos el contenedor de la barra de progreso
        final RelativeLayout progressBar = view.findViewById(R.id.cargando_tab_info_3);

        // Boton para mostrar todas las incidencias
        Button w_allIncidents = view.findViewById(R.id.btnTabInfoIncidencias);;

        // Definir el tipo de layout del recycler view
        GridLayoutManager incidentLayoutManager = new GridLayoutManager(getActivity(), 1);

        // Lista de incidencias
        final RecyclerView w_incidents = view.findViewById(R.id.rvIncidenciasTabInfo);

        // Same single-column list with dividers as the other sections; the incident adapter uses
        // the compact incident row layout.
        w_incidents.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getContext(),
                        R.drawable.divider_vertical)
        ));
        w_incidents.setLayoutManager(incidentLayoutManager);

        // Crear el Adapter con la lista VACÍA, Asignarlo y definir un listener
        incidentsAdapter = new ClientIncidentAdapter(getActivity(), new ArrayList(), R.layout.listitem_cliente_incidencia_mini, false);
        // The incident adapter starts empty, and the observer below fills it from
        // incidentsViewModel.
        w_incidents.setAdapter(incidentsAdapter);

        incidentsAdapter.setOnItemClickListener((v, pos) -> {
            onIncidentClick(v, pos);
        });

        // Acciones del botón
        w_allIncidents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The client id is passed twice, under INC_CLIENTE and FILTRAR_CLIENTE, along with
                // ORDEN_DESDE set to "ActCliente". incidentLauncher reloads this summary on
                // return.
                Intent changesIntent = new Intent(getActivity(), ActIncidencias.class);
                changesIntent.putExtra("INC_CLIENTE", client.getClientId());
                changesIntent.putExtra("ORDEN_DESDE", "ActCliente");
                changesIntent.putExtra("FILTRAR_CLIENTE", client.getClientId());

                // Iniciamos el activity
                incidentLauncher.launch(changesIntent);

                getActivity().overridePendingTransition(
                        R.anim.slide_from_right,
                        R.anim.slide_to_left);

            }
        });

        // Observar ViewModel, y cargar nueva data cuando cambie
        incidentsViewModel = new ViewModelProvider(requireActivity()).get(IncidentsViewModel.class);
        // The first call starts the query. Later calls, including those after a view is recreated,
        // reuse the stored client id and the last posted list.
        incidentsViewModel.getIncidents(getContext(), client.getClientId()).observe(getViewLifecycleOwner(), incidences -> {

            // Cargar LISTA
            incidentsAdapter.setIncidences(incidences);
            incidentsAdapter.notifyDataSetChanged();

            // Comprobar si está vacía la lista
            if (incidences.size() > 0) {
                w_noData.setVisibility(View.GONE);
                w_allIncidents.setVisibility(View.VISIBLE);
            } else {
                w_noData.setVisibility(View.VISIBLE);
                w_allIncidents.setVisibility(View.GONE);
            }

            // Ocultar la barra de progreso
            progressBar.setVisibility(View.GONE);

        });

        // Botón de nueva incidencia
        Button w_newIncident = view.findViewById(R.id.btnTabInfoIncidenciasNuevo);
        // canCreateIncident gates only the new-incident button. When it fails, incidentTypes is
        // never built and the button is hidden.
        if (canCreateIncident()) {

            // Tipos de incidencia
            incidentTypes = IncidentTypes.buildIncidentTypes(session, getContext());

            // Nueva incidencia
            w_newIncident.setOnClickListener(new View.OnClickListener() {
                // Unlike documents, the type menu is always shown, even when there is only one
                // option. The chosen code's first character becomes INC_TIPO, alongside the action
                // "incidencia_accion_nuevo" and the client id.
                @Override
                public void onClick(View v) {

                    // Crear un diálogo con la lista de posibilidades
                    MenuDialogFragment dialogFragment = MenuDialogFragment.newInstance(incidentTypes, R.string.selec_tipo_incidencia);
                    dialogFragment.setOnOptionSelectedListener((pos, ex) -> {

                        // Analizar el tipo de incidencia en seleccionada
                        Intent incIntent = new Intent(getActivity(), ActIncidencia.class);

                        // Datos para crear una incidencia nueva
                        incIntent.putExtra("INC_ACCION", "incidencia_accion_nuevo");
                        incIntent.putExtra("INC_CLIENTE", client.getClientId());
                        incIntent.putExtra("INC_TIPO", pos.getCode().charAt(0));

                        // Launching through incidentLauncher makes the incident list reload once
                        // the new incident screen closes.
                        incidentLauncher.launch(incIntent);

                        getActivity().overridePendingTransition(
                                R.anim.slide_from_right,
                                R.anim.slide_to_left);

                    });

                    // Mostrar el diálogo de selección de incidencia
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "DIALOG_MENU");

                }
            });
        } else {
            w_newIncident.setVisibility(View.GONE);
        }

    }

    /**
     * Requires the create-incident permission. In routes mode the period number must be non-zero
     * and the repository must report an open period, and the database is opened only when the
     * number is non-zero. Outside routes mode the permission alone is enough.
     */
    private boolean canCreateIncident() {

        boolean isCreateable = false;

        // Permisos y capacidades del dispositivo
        if (session.isPermCreateIncident()) {

            if (session.isRoutesMode()) {

                if (session.getPeriodNumber() != 0) {
                    dataRepository.open();
                    isCreateable = dataRepository.hasOpenPeriod(getContext());
                    dataRepository.close();
                }

            } else {
                isCreateable = true;
            }

        }

        return isCreateable;
    }

        /* ===========================================================
           TAB_5. DATOS DE LAS ORDENES
        =========================================================== */

    private void setupOrdersTab(View view) {

        // Boton para mostrar todas las ordenes
        Button w_allOrders = view.findViewById(R.id.btnTabInfoOrdenes);

        // Obtenemos el contenedor de la barra de progreso
        final RelativeLayout progressBar = view.findViewById(R.id.cargando_tab_info_5);

        // Texto informativo si no hay ordenes
        final TextView w_noData = view.findViewById(R.id.tvNoOrdenes);

        // Definir el tipo de layout del recycler view
        GridLayoutManager orderLayoutManager = new GridLayoutManager(getActivity(), 1);

        // Lista de ordenes
        final RecyclerView w_orders = view.findViewById(R.id.rvTabInfoOrdenes);

        w_orders.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getContext(),
                        R.drawable.divider_vertical)
        ));
        // Same single-column list with dividers as the other sections.
        w_orders.setLayoutManager(orderLayoutManager);

        // Crear el Adapter con la lista VACÍA, Asignarlo y definir un listener
        ordersAdapter = new ClientWorkOrderAdapter(getActivity(),
                new ArrayList<>());
        // The work order adapter starts empty; ordersViewModel supplies its rows.
        w_orders.setAdapter(ordersAdapter);

        ordersAdapter.setOnItemClickListener((v, pos) -> {
            onOrderClick(v, pos);
        });

        // Acciones del botón
        w_allOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent ordersIntent = new Intent(getActivity(), ActOrdenes.class);
                // Only the client filter is passed to the orders list, and orderLauncher reloads
                // this summary on return.
                ordersIntent.putExtra("FILTRAR_CLIENTE", client.getClientId());

                // Iniciamos el activity
                orderLauncher.launch(ordersIntent);

                getActivity().overridePendingTransition(
                        R.anim.slide_from_right,
                        R.anim.slide_to_left);
            }
        });

        // Observar ViewModel, y cargar nueva data cuando cambie
        ordersViewModel = new ViewModelProvider(requireActivity()).get(OrdersViewModel.class);
        // Orders are observed the same way as the other sections: one query per activity-scoped
        // ViewModel, with the last list redelivered to each new view.
        ordersViewModel.getOrders(getContext(), client.getClientId()).observe(getViewLifecycleOwner(), orders -> {

            ordersAdapter.setWorkOrders(orders);
            ordersAdapter.notifyDataSetChanged();

            // Comprobar si está vacía la lista
            if (orders.size() > 0) {
                w_noData.setVisibility(View.GONE);
                w_allOrders.setVisibility(View.VISIBLE);
            } else {
                w_noData.setVisibility(View.VISIBLE);
                w_allOrders.setVisibility(View.GONE);
            }

            // Ocultar la barra de progreso
            progressBar.setVisibility(View.GONE);

        });

        // Botón de nueva orden
        Button w_addOrder = view.findViewById(R.id.btnTabInfoOrdenNuevo);
        // canCreateOrder gates the add button. The list and the see-all button work without it.
        if (canCreateOrder()) {

            // Nueva orden
            w_addOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent incIntent = new Intent(getActivity(), ActOrdenDetalles.class);

                    // New orders open the details screen with action "servicio_nuevo" and the
                    // client id. orderLauncher then reloads the orders list when that screen
                    // returns.
                    incIntent.putExtra("servicio_accion", "servicio_nuevo");
                    incIntent.putExtra("autonum_cliente", client.getClientId());

                    // Iniciamos el activity
                    orderLauncher.launch(incIntent);

                    getActivity().overridePendingTransition(
                            R.anim.slide_from_right,
                            R.anim.slide_to_left);

                }
            });

        } else {
            w_addOrder.setVisibility(View.GONE);
        }

    }

    /**
     * Requires the create-orders permission, and the repository is opened once around both
     * branches and closed afterwards. In routes mode the period number must be non-zero and a
     * period open. Otherwise the session's first worker must be non-zero and existsById3 must
     * return true for it. Because of short-circuit evaluation, existsById3 is not called when the
     * worker is 0.
     */
    private boolean canCreateOrder() {

        boolean isCreateable = false;

        // Permisos y capacidades del dispositivo
        if (session.isPermCreateOrders()) {

            dataRepository.open();

            if (session.isRoutesMode()) {

                if (session.getPeriodNumber() != 0) {
                    isCreateable = dataRepository.hasOpenPeriod(getContext());
                }

            } else {

                // Obtenemos los datos del trabajador asociado con este dispositivo
                if (session.getWorker1() != 0
                        && dataRepository.existsById3(session.getWorker1())) {
                    isCreateable = true;
                }
            }

            dataRepository.close();

        }

        return isCreateable;
    }

    /* ===========================================================
       REGISTRAR LISTENERS PARA OBTENER LOS NUEVOS VALORES DESDE ACTIVIDADES
    =========================================================== */

    private void registerLaunchers() {

        // Each callback reloads its section through the ViewModel's async loader, which reuses the
        // client id stored at first load. The null checks cover sections that the session hid,
        // since their ViewModels were never created.
        documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (documentsViewModel != null) {
                            documentsViewModel.loadDocumentsAsync(getContext());
                        }
                    }
                });

        incidentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (incidentsViewModel != null) {
                            incidentsViewModel.loadIncidentsAsync(getContext());
                        }
                    }
                });

        chargeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (chargesViewModel != null) {
                            chargesViewModel.loadChargesAsync(getContext());
                        }
                    }
                });

        orderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (ordersViewModel != null) {
                            ordersViewModel.loadOrdersAsync(getContext());
                        }
                    }
                });

    }

    /* ===========================================================
       MÉTODOS ESPECÍFICOS DE LA MAPA
    =========================================================== */

    private void setupMap(View view, Bundle savedInstanceState) {

        // Map state is read back from the bundle that onSaveInstanceState stored under "MapViewBundleKey". On a
        // fresh start it stays null.
        Bundle mapViewBundle = null;
        // On a fresh start there is no saved state, so MapView.onCreate receives null.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }

        mapView = view.findViewById(R.id.mapViewInfo);
        if (mapView != null) {

            // The map is hidden only when all five location fields are null. An empty string
            // counts as present, so the map still loads; geocoding then finds no usable field,
            // leaves the label null and onMapReady shows the no-location notice.
            boolean clientExist = (client.getAddress() == null &&
                    client.getTown() == null &&
                    client.getProvince() == null &&
                    client.getPostalCode() == null &&
                    client.getCountryName() == null);
            if (!clientExist) {
                try {
                    // MapView needs its own onCreate with the saved map bundle before getMapAsync,
                    // which later calls onMapReady on this fragment. Any exception is printed, and
                    // the map then receives no callback.
                    mapView.onCreate(mapViewBundle);
                    mapView.getMapAsync(this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                mapView.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // bindTabs creates the ViewModels and click handlers before the launchers exist. This
        // works because the handlers read the launcher fields only when tapped, and the result
        // callbacks check the ViewModels for null.
        super.onViewCreated(view, savedInstanceState);

        // Crear las pestañas
        bindTabs(view);

        // Activity Launcher para obtener nuevos datos
        registerLaunchers();

        // Obtener y modificar el mapa
        setupMap(view, savedInstanceState);

    }

    /**
     * Convertir dirección a coordenadas
     *
     * @return devuelve un task para esperar su resolución de forma asíncrona
     */
    private Task<GeoResult> geocodeClient() {

        // The Task is returned at once and completed later from the executor thread with
        // setResult. onMapReady attaches its listener to it.
        final TaskCompletionSource<GeoResult> tarea;
        tarea = new TaskCompletionSource<>();

        // A single-thread executor queues repeated lookups one after another instead of running
        // them in parallel. Geocoder lookups block, which keeps them off the main thread.
        geocodeExecutor.execute(new Runnable() {

            @Override
            public void run() {

                Geocoder geocoder;
                List<Address> direcciones;
                String loctype = null;
                // coderesolved starts true and is cleared when the full-address lookup finds
                // nothing or when any lookup throws. It therefore ends true only after a direct
                // hit.
                boolean coderesolved = true;

                // Datos de la ubicación
                double latitud = 0;
                double longitud = 0;

                if (googleMap != null) {

                    // Results are requested with an English locale, and only the coordinates of
                    // the first returned Address are used.
                    geocoder = new Geocoder(getActivity(), Locale.ENGLISH);

                    // The full lookup runs when at least one of address, town, province or postal
                    // code is non-empty; country alone is not enough and goes straight to the
                    // fallback. The query joins all five fields with ", ", so values A, T, P, C
                    // and N give "A, T, P, C, N", and asks for one result.
                    try {

                        // Si tenemos dirección
                        if ((client.getAddress() != null && !client.getAddress().isEmpty()) ||
                                (client.getTown() != null && !client.getTown().isEmpty()) ||
                                (client.getProvince() != null && !client.getProvince().isEmpty()) ||
                                (client.getPostalCode() != null && !client.getPostalCode().isEmpty())) {

                            // Buscar por nombre de lugar/calle
                            direcciones = geocoder.getFromLocationName(client.getAddress() + ", " +
                                    client.getTown() + ", " + client.getProvince() + ", " +
                                    client.getPostalCode() + ", " + client.getCountryName(), 1);

                        } else {
                            // No usable field at all produces an empty list, which sends control
                            // to the fallback branch without a network call.
                            direcciones = new ArrayList<>();
                        }

                        // A direct hit takes the first result and labels it "direccion".
                        // onMapReady places a marker for it at zoom 15.
                        if (direcciones.size() > 0) {
                            latitud = direcciones.get(0).getLatitude();
                            longitud = direcciones.get(0).getLongitude();
                            loctype = "direccion";
                        } else {

                            // Si sólo tenemos una Poblacion, buscamos esa zona
                            if ((client.getTown() != null && !client.getTown().isEmpty()) ||
                                    (client.getProvince() != null && !client.getProvince().isEmpty()) ||
                                    (client.getPostalCode() != null && !client.getPostalCode().isEmpty()) ||
                                    (client.getCountryName() != null && !client.getCountryName().isEmpty())) {

                                // The fallback tries, in order, the town with province and
                                // country, the province with country, the postal code with
                                // country, and finally the country alone. It skips empty fields
                                // and stops at the first lookup with a result. For example, an
                                // empty town, a province with no hit and a postal code with a hit
                                // give "codpostal", which onMapReady shows at zoom 10 without a
                                // marker.
                                int i = 0;
                                boolean buscandoCoordenadas = true;

                                do {

                                    switch (i) {

                                        case 0:
                                            if (client.getTown() != null && !client.getTown().isEmpty()) {

                                                direcciones = geocoder.getFromLocationName(client.getTown() +
                                                        ", " + client.getProvince() + ", " + client.getCountryName(), 1);
                                                if (direcciones.size() > 0) {
                                                    latitud = direcciones.get(0).getLatitude();
                                                    longitud = direcciones.get(0).getLongitude();
                                                    buscandoCoordenadas = false;
                                                    loctype = "poblacion";
                                                }
                                            }
                                            break;

                                        case 1:
                                            if (client.getProvince() != null && !client.getProvince().isEmpty()) {

                                                direcciones = geocoder.getFromLocationName(client.getProvince() +
                                                        ", " + client.getCountryName(), 1);
                                                if (direcciones.size() > 0) {
                                                    latitud = direcciones.get(0).getLatitude();
                                                    longitud = direcciones.get(0).getLongitude();
                                                    buscandoCoordenadas = false;
                                                    loctype = "provincia";
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (client.getPostalCode() != null && !client.getPostalCode().isEmpty()) {

                                                direcciones = geocoder.getFromLocationName(client.getPostalCode() +
                                                        ", " + client.getCountryName(), 1);
                                                if (direcciones.size() > 0) {
                                                    latitud = direcciones.get(0).getLatitude();
                                                    longitud = direcciones.get(0).getLongitude();
                                                    buscandoCoordenadas = false;
                                                    loctype = "codpostal";
                                                }
                                            }
                                            break;

                                        case 3:
                                            if (client.getCountryName() != null && !client.getCountryName().isEmpty()) {

                                                direcciones = geocoder.getFromLocationName(client.getCountryName(), 1);
                                                if (direcciones.size() > 0) {
                                                    latitud = direcciones.get(0).getLatitude();
                                                    longitud = direcciones.get(0).getLongitude();
                                                    buscandoCoordenadas = false;
                                                    loctype = "pais";
                                                }
                                            }
                                            break;

                                    }

                                    // The counter advances after every case, so each of the four
                                    // steps runs at most once and the loop ends after step 3 even
                                    // if nothing matched.
                                    i++;

                                } while (i < 4 && buscandoCoordenadas);

                            }

                            // This line is reached whether or not a fallback lookup matched, so
                            // found is false for every fallback result. The label alone then tells
                            // onMapReady how far to zoom.
                            coderesolved = false;

                        }

                    } catch (IOException e) {

                        // An IOException from any lookup resets the coordinates to 0,0, not found.
                        latitud = 0;
                        longitud = 0;
                        coderesolved = false;
                        // Each label is assigned only after its lookup has returned, and no lookup
                        // runs after a label is set. A thrown lookup therefore always leaves the
                        // label null, and onMapReady shows the no-location notice.
                        e.printStackTrace();

                    }

                    // Devolver el resultado
                    tarea.setResult(new GeoResult(latitud, longitud, loctype, coderesolved));

                }

            }
        });

        // This is the Task view of the completion source, and it is returned before the lookup has
        // run.
        return tarea.getTask();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap gmap) {

        // Configurar la interfaz de usuario del mapa de forma global
        googleMap = gmap;
        // All gestures are switched off for the whole life of the map; later code toggles only the
        // toolbar and the zoom controls.
        UiSettings mapUI = googleMap.getUiSettings();

        // Deshabilitar zoom por defecto
        mapUI.setAllGesturesEnabled(false);

        // Comprobar si hay conexión a internet
        if (NetworkUtils.getConnectionType(getContext()) == 0) {

            // Deshabilitar los botones del mapa
            mapUI.setMapToolbarEnabled(false);
            // With a connection type of 0 no geocoding is attempted. The controls stay off and the
            // no-connection notice covers the map.
            mapUI.setZoomControlsEnabled(false);

            // Mostrar mensaje informativo
            noInternetLayout.setVisibility(View.VISIBLE);
            noInternetText.setVisibility(View.VISIBLE);
            noInternetText.setText(getString(R.string.info_sin_conexion_internet));

        } else {

            // The success listener is added without an executor, so it runs on the main thread.
            // isAdded skips its work when the fragment was removed while the lookup was running.
            Task<GeoResult> geoResult = geocodeClient();
            geoResult.addOnSuccessListener(location -> {

                if (!isAdded()) return;
                // Obtener resultados asíncronos
                String loctype = location.getAddress();

                // Zoom levels by outcome: direct hit 15, town 15, province or postal code 10,
                // country 5, and nothing found 5 around the 0,0 coordinates.
                String zoomtype = "Casa";
                LatLng miLocation = new LatLng(location.getLatitude2(), location.getLongitude2());

                // Limpiar el mapa
                googleMap.clear();

                // A true found flag always comes with the label "direccion"; the marker is titled
                // with the client's brand.
                if (location.isFound()) {

                    // Añadir un marcador a la ubicacion
                    googleMap.addMarker(new MarkerOptions().position(miLocation).title(client.getBrand()));

                    zoomtype = "Casa";

                } else if (loctype != null) {

                    // Only fallback labels reach this switch. An unexpected label keeps "Casa" and
                    // is therefore zoomed like a direct hit.
                    switch (loctype) {

                        case "pais":
                            zoomtype = "Pais";
                            break;
                        case "provincia":
                        case "codpostal":
                            zoomtype = "Provincia";
                            break;
                        case "poblacion":
                            zoomtype = "Poblacion";
                            break;

                    }

                } else {

                    // Sin ubicación: mostrar aviso y deshabilitar los botones del mapa
                    zoomtype = "Pais";

                    // With no result at all, the camera goes to 0,0 at zoom 5 and the no-location
                    // notice covers the map.
                    noInternetLayout.setVisibility(View.VISIBLE);
                    noInternetText.setVisibility(View.VISIBLE);
                    noInternetText.setText(getString(R.string.info_sin_ubicacion));

                    UiSettings noLocationUI = googleMap.getUiSettings();
                    noLocationUI.setAllGesturesEnabled(false);
                    noLocationUI.setMapToolbarEnabled(false);
                    noLocationUI.setZoomControlsEnabled(false);

                }

                // moveCamera applies the zoom at once without animation. The default case uses the
                // same zoom as "Pais".
                switch (zoomtype) {

                    case "Pais":
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(miLocation, 5));
                        break;
                    case "Provincia":
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(miLocation, 10));
                        break;
                    case "Poblacion":
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(miLocation, 15));
                        break;
                    case "Casa":
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(miLocation, 15));
                        break;
                    default:
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(miLocation, 5));
                        break;

                }

                // Si tenemos la localización, habilitar botones directos
                boolean hasLoc = loctype != null;
                // The toolbar and zoom controls return only when some lookup matched, that is when
                // the label is non-null; gestures stay disabled either way.
                mapUI.setMapToolbarEnabled(hasLoc);
                mapUI.setZoomControlsEnabled(hasLoc);

            });

        }

    }

    @Override
    public void onDestroy() {

        // MapView does not follow the fragment lifecycle on its own, so each callback below
        // forwards to it. mapView is null when the layout has no map view.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();

    }

    @Override
    public void onPause() {

        // The map is paused before the fragment's own onPause, matching onDestroy. start, resume,
        // stop and low-memory are forwarded after super.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saved under the key that onCreate reads, so the same client reloads after recreation; 0 means
        // none.
        outState.putInt("cliente_autonum", (client != null) ? client.getClientId() : 0);

        // The map bundle is attached to outState first and then filled in place by MapView.
        // setupMap reads it back under the same key after recreation.
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        if (mapView != null) {
            mapView.onSaveInstanceState(mapViewBundle);
        }

    }

    @Override
    public void onStart() {

        // The map is started after the fragment so that it follows the fragment into the started
        // state.
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }

    }

    @Override
    public void onStop() {

        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }

    }

        /* ===========================================================
           ABRIR ACTIVIDADES MEDIANTE CLICK EN LA LISTA
        =========================================================== */

    /**
     * Crear un documento según tipo
     */
    private void openNewDocument(char tipoSeleccionado, int clienteSeleccionado) {

        // Only types 'F' and 'X' check whether the latest document of that type, for the default
        // fiscal year and the device channel, has no lines. Every other type opens the editor
        // directly.
        boolean abrirActividad = true;

        // Comprobar si debe existir última linea antes de crear nuevo documento
        if (tipoSeleccionado == 'F' || tipoSeleccionado == 'X') {

            // Consultar la BD
            int fecha = session.getDefaultFiscalYear();
            int canal = session.getDeviceChannel();
            char tipo = tipoSeleccionado;

            // --------------------------------------------
            // Comprobar si el ultimo documento tiene linea
            // --------------------------------------------
            dataRepository.open();
            // The returned bundle carries "sin_lineas" and "doc_numero". It is also handed to the
            // dialog as its extras, which the neutral button reads back.
            Bundle doctype = dataRepository.getBundle(fecha, canal, tipo);
            dataRepository.close();

            // Ejercicio, Canal, tipo
            if (doctype.getBoolean("sin_lineas", false) == true) {

                // Si el documento no tiene lineas
                abrirActividad = false;

                // From here on the editor opens only through the dialog. Create starts a new
                // document, show reopens the lineless one, and cancel does nothing.
                int numero = doctype.getInt("doc_numero", 0);

                // Obtenemos la cabecera completa del documento
                dataRepository.open();
                Document docSinLineas = dataRepository.getFor(fecha, numero, canal, tipo);
                dataRepository.close();

                // Crear el cuadro de diálogo
                MessageDialog info = MessageDialog.newInstance(
                        String.format(getString(R.string.dialog_documento_sinlineas_titulo),
                                docSinLineas.getTypeLabel(getContext())
                        ),
                        String.format(getString(R.string.dialog_documento_sinlineas_mensaje),
                                docSinLineas.getFormattedCode()
                        ),
                        getString(R.string.boton_crear),
                        getString(R.string.boton_cancelar),
                        getString(R.string.boton_mostrar),
                        doctype, "dialog_documento_anterior_sinlineas"
                );

                // All three buttons receive the dialog tag and extras; only the neutral handler
                // uses the extras.
                info.setListener(new MessageDialog.ButtonListener() {

                    @Override
                    public void onPositive(String tag, Bundle extras) {

                        // Creamos el nuevo documento
                        Intent intent = new Intent(getActivity(), ActDocumento.class);

                        intent.putExtra("DOC_TIPO", tipoSeleccionado);
                        intent.putExtra("cliente", clienteSeleccionado);
                        intent.putExtra("DOC_ACCION", "nuevo");
                        // The same extras as the direct path below: type, client, action "nuevo"
                        // and the calling class name under "desde".
                        intent.putExtra("desde", ActCliente.class.toString());

                        documentLauncher.launch(intent);
                        getActivity().overridePendingTransition(
                                R.anim.slide_from_right, R.anim.slide_to_left);

                    }

                    @Override
                    public void onNegative(String tag, Bundle extras) {
                        // Accion cancelar
                    }

                    @Override
                    public void onNeutral(String tag, Bundle extras) {

                        // The document key comes from the extras given to newInstance, namely the
                        // doctype bundle, under doc_ejercicio, doc_canal, doc_tipo and doc_numero.
                        // With null extras the button does nothing.
                        if (extras != null) {

                            // Abrir el último documento
                            int doc_ejercicio = extras.getInt("doc_ejercicio");
                            int doc_canal = extras.getInt("doc_canal");
                            char doc_tipo = extras.getChar("doc_tipo");
                            int doc_numero = extras.getInt("doc_numero");

                            // Intent de entrada a la nueva actividad
                            Intent docIntent = new Intent(getActivity(), ActDocumento.class);

                            docIntent.putExtra("DOC_ACCION", "modificar");
                            docIntent.putExtra("DOC_EJERCICIO", doc_ejercicio);
                            docIntent.putExtra("DOC_NUMERO", doc_numero);
                            docIntent.putExtra("DOC_CANAL", doc_canal);
                            docIntent.putExtra("DOC_TIPO", doc_tipo);

                            // Reopening goes through documentLauncher as well, so the documents
                            // list reloads after editing.
                            documentLauncher.launch(docIntent);

                            getActivity().overridePendingTransition(
                                    R.anim.slide_from_right,
                                    R.anim.slide_to_left);

                        }

                    }

                });

                // Mostrar el diálogo
                info.show(getActivity().getSupportFragmentManager(), "dialog_documento_anterior_sinlineas");

            }

        }

        // Abrir la actividad
        if (abrirActividad) {

            // Creamos el nuevo documento
            Intent intent = new Intent(getActivity(), ActDocumento.class);

            // This is the direct path, taken for types other than 'F' and 'X' or when the latest
            // document already has lines.
            intent.putExtra("DOC_TIPO", tipoSeleccionado);
            intent.putExtra("cliente", clienteSeleccionado);
            intent.putExtra("DOC_ACCION", "nuevo");
            intent.putExtra("desde", ActCliente.class.toString());

            documentLauncher.launch(intent);
            getActivity().overridePendingTransition(
                    R.anim.slide_from_right, R.anim.slide_to_left);

        }

    }

    /**
     * Lanzar ActCobro con los datos del cobro seleccionado
     */
    private void onChargeClick(View clickedView, int position) {

        // The item is looked up again by position, and a null item means the tap opens nothing.
        CollectionRecord charge = chargesAdapter.getItem(position);
        if (charge != null) {

            Intent docIntent = new Intent(getActivity(), ActCobro.class);
            docIntent.putExtra("COB_ACCION", "accion_cobro_pendiente");
            docIntent.putExtra("COB_CLIENTE", charge.getType());
            docIntent.putExtra("COB_AUTONUM", charge.getStatus());

            // chargeLauncher reloads the charge summary once the charge screen closes.
            chargeLauncher.launch(docIntent);
            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        }

    }

    /**
     * Lanzar ActDocumento con los datos del albarán seleccionado
     */
    private void onDocumentClick(View view, int position) {

        // Any exception while reading the item or launching is printed, and the tap is ignored.
        try {

            Document docClientes = documentsAdapter.getItem(position);

            // Intent de entrada a la nueva actividad
            Intent intent = new Intent(getActivity(), ActDocumento.class);

            // Pasar los datos del documento
            Bundle b = new Bundle();
            // Extras go into one Bundle: action "modificar" with year, number, series under
            // DOC_CANAL, and type. These are the same keys the neutral dialog button in
            // openNewDocument sends.
            b.putString("DOC_ACCION", "modificar");
            b.putInt("DOC_EJERCICIO", docClientes.getYear());
            b.putInt("DOC_NUMERO", docClientes.getNumber());
            b.putInt("DOC_CANAL", docClientes.getSeries());
            b.putChar("DOC_TIPO", docClientes.getType());
            intent.putExtras(b);

            // Iniciar la actividad
            documentLauncher.launch(intent);
            getActivity().overridePendingTransition(
                    R.anim.slide_from_right,
                    R.anim.slide_to_left);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lanzar ActIncidencia con los datos de la incidencia seleccionada
     */
    private void onIncidentClick(View view, int position) {

        // Exceptions are printed and swallowed, and a null item opens nothing.
        try {

            Incidence incidence = incidentsAdapter.getItem(position);

            // Intent de entrada a la nueva actividad
            Intent intent = new Intent(getActivity(), ActIncidencia.class);

            if (incidence != null) {

                // Pasar los datos de la incidencia
                intent.putExtra("INC_ACCION", "incidencia_accion_modificar");
                // The incident is identified by sequence, client and channel together with action
                // "incidencia_accion_modificar".
                intent.putExtra("INC_AUTONUM", incidence.getSequence());
                intent.putExtra("INC_CLIENTE", incidence.getClientId());
                intent.putExtra("INC_CANAL", incidence.getChannel());

                // Iniciar la actividad
                incidentLauncher.launch(intent);

                getActivity().overridePendingTransition(
                        R.anim.slide_from_right,
                        R.anim.slide_to_left);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lanzar ActOrden con los datos de la orden seleccionada
     */
    private void onOrderClick(View clickedView, int position) {

        final WorkOrder clientOrder = ordersAdapter.getItem(position);

        // A null order opens nothing. Otherwise the order screen receives only the order id under
        // "autonum_detalles".
        if (clientOrder != null) {

            Intent incIntent = new Intent(getActivity(), ActOrden.class);

            incIntent.putExtra("ORDEN_TRABAJO_ACCION", "accion_orden_trabajo");
            incIntent.putExtra("autonum_detalles", clientOrder.getOrderId());

            orderLauncher.launch(incIntent);
            getActivity().overridePendingTransition(
                    R.anim.slide_from_right, R.anim.slide_to_left);

        }

    }

        /* ===========================================================
           VIEWMODEL PARA LA CARGA ASÍNCRONA DE DATOS
        =========================================================== */

    public static class ChargesViewModel extends ViewModel {

        /**
         * clientId is set once, on the first getCharges call, and every later reload reuses it.
         */
        private int clientId;
        private MutableLiveData<List<PendingCollection>> charges;

        private void setClientId(int cliente) {
            this.clientId = cliente;
        }

        /**
         * The first call creates the LiveData, stores the client id and starts the query. Later
         * calls return the same LiveData and ignore idCliente. Because the instance is scoped to
         * the activity, recreated views reuse the last list instead of querying again.
         */
        private LiveData<List<PendingCollection>> getCharges(Context context, int idCliente) {

            // Lanzar la busqueda si no estaban cargados
            if (charges == null) {
                charges = new MutableLiveData<>();
                setClientId(idCliente);
                loadChargesAsync(context);
            }

            return charges;

        }

        /**
         * Each call starts its own plain thread, so the database query never runs on the main
         * thread.
         */
        private void loadChargesAsync(Context context) {
            new Thread(() -> {
                queryCharges(context);
            }).start();
        }

        private void queryCharges(Context context) {

            // Obtener lista desde TAREA ASÍNCRONA
            DatabaseFacade dbManager = DatabaseFacade.getInstance(context);
            AppSettings session = AppSettings.getInstance(context);
            dbManager.open();
            // The query uses the session's all-clients flag and payment ordering, descending,
            // together with this client id, the first representative and the device channel, with
            // 5 as the final argument.
            List<PendingCollection> charges = dbManager.listSummariesWithLimit(
                    session.isRepAllClients(),
                    session.getPaymentsOrder(),
                    "DESC", null, null,
                    this.clientId,
                    session.getRepresentative1(),
                    session.getDeviceChannel(),
                    null, 5);

            // postValue is needed because this runs on a worker thread. LiveData delivers the list
            // on the main thread, where the fragment's observer updates the adapter.
            dbManager.close();

            // Invocar en el main thread (NO TOCAR)
            this.charges.postValue(charges);

        }

    }

    public static class DocumentsViewModel extends ViewModel {

        private int clientId;
        private MutableLiveData<List<Document>> documents;

        private void setClientId(int cliente) {
            this.clientId = cliente;
        }

        /**
         * The same create-once rule as the charges ViewModel applies: the client id is fixed by
         * the first call, and later calls share the LiveData.
         */
        private LiveData<List<Document>> getDocuments(Context context, int idCliente) {

            // Lanzar la busqueda si no estaban cargados
            if (documents == null) {
                documents = new MutableLiveData<>();
                setClientId(idCliente);
                loadDocumentsAsync(context);
            }

            return documents;

        }

        private void loadDocumentsAsync(Context context) {
            new Thread(() -> {
                queryDocuments(context);
            }).start();
        }

        private void queryDocuments(Context context) {

            // Obtener lista desde TAREA ASÍNCRONA
            DatabaseFacade dbManager = DatabaseFacade.getInstance(context);
            dbManager.open();
            // Documents are sorted by "fecha" descending for this client. The other filters are
            // left as '*', null, -1 or false, with 5 as the final argument.
            List<Document> documents = dbManager.findDocuments("fecha", "DESC",
                    '*', null, null, '*', null,
                    null, clientId, -1, false, 5);
            dbManager.close();

            // Invocar en el main thread (NO TOCAR)
            this.documents.postValue(documents);

        }

    }

    public static class IncidentsViewModel extends ViewModel {

        private int clientId;
        private MutableLiveData<List<Incidence>> incidents;

        private void setClientId(int cliente) {
            this.clientId = cliente;
        }

        /**
         * The first call fixes the client id and starts the query, and later calls return the same
         * LiveData.
         */
        private LiveData<List<Incidence>> getIncidents(Context context, int idCliente) {

            // Lanzar la busqueda si no estaban cargadas
            if (incidents == null) {
                incidents = new MutableLiveData<>();
                setClientId(idCliente);
                loadIncidentsAsync(context);
            }

            return incidents;

        }

        private void loadIncidentsAsync(Context context) {
            new Thread(() -> {
                queryIncidents(context);
            }).start();
        }

        private void queryIncidents(Context context) {

            // Obtener lista desde TAREA ASÍNCRONA
            DatabaseFacade dbManager = DatabaseFacade.getInstance(context);
            dbManager.open();
            // Incidents are sorted by "fecha" descending for this client, with the type filter
            // '*', 0 and 5 as the remaining numeric arguments.
            List<Incidence> incidents = dbManager.listEventsRange("fecha",
                    "DESC", '*', null, null,
                    clientId, 0, 5);
            dbManager.close();

            // Invocar en el main thread (NO TOCAR)
            this.incidents.postValue(incidents);

        }

    }

    public static class OrdersViewModel extends ViewModel {

        private int clientId;
        private MutableLiveData<List<WorkOrder>> orders;

        private void setClientId(int cliente) {
            this.clientId = cliente;
        }

        /**
         * The first call fixes the client id and starts the query, and later calls return the same
         * LiveData.
         */
        private LiveData<List<WorkOrder>> getOrders(Context context, int idCliente) {

            // Lanzar la busqueda si no estaban cargadas
            if (orders == null) {
                orders = new MutableLiveData<>();
                setClientId(idCliente);
                loadOrdersAsync(context);
            }

            return orders;

        }

        private void loadOrdersAsync(Context context) {
            new Thread(() -> {
                queryOrders(context);
            }).start();
        }

        private void queryOrders(Context context) {

            // Obtener lista desde TAREA ASÍNCRONA
            DatabaseFacade dbManager = DatabaseFacade.getInstance(context);

            AppSettings session = AppSettings.getInstance(context);

            dbManager.open();
            // Orders are filtered by both session worker values as well as this client id, with 5
            // as the final argument.
            List<WorkOrder> orders = dbManager.listWorkOrders(
                    session.getWorker1(),
                    session.getWorker2(),
                    null, null, null,
                    0, null, clientId, null,
                    null, 5);
            dbManager.close();

            // Invocar en el main thread (NO TOCAR)
            this.orders.postValue(orders);

        }

    }

}
