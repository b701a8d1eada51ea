/*
 * Screen for creating, viewing or modifying a single service and choosing its client, address,
 * maintenance contract and cost center. onCreate builds the working Service from the launching
 * intent or from saved state, then registers the result launchers, binds the views and colours the
 * toolbar, in that order. Client and address pickers return through activity result launchers, and
 * contract and cost center choices come back through RadioSelectionDialog into onSelected. Every
 * handler writes into the one shared service field. The repository is opened and closed around
 * each query. The action button inserts the service and moves on to ActServicio, or updates it and
 * returns RESULT_OK; a service with status 2 is shown read-only.
 */
package es.brasalor.mobile.features.work.ui;

import app.clients.ClientAddress;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.dialog.RadioSelectionDialog;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.Service;
import app.jobs.Employee;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.ScreenTools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActClientes;
import es.brasalor.mobile.features.clients.ui.ActDomicilioElegir;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements RadioSelectionDialog.RadioListener so the contract and cost center dialogs report
 * back through onSelected and onCancelled, each call identified by the dialog tag it was shown
 * with.
 */
public class ActServicioLibre extends AppCompatActivity implements RadioSelectionDialog.RadioListener {

    // Action constants
    private static final String ACTION_NEW_SERVICE = "servicio_nuevo";
    /**
     * The action string is compared against these values throughout. The view action hides the
     * selectors and makes the checkboxes unclickable, modify keeps the stored selections, and new
     * auto-picks single matches and creates a record on confirm.
     */
    private static final String ACTION_VIEW_SERVICE = "servicio_ver";
    private static final String ACTION_MODIFY_SERVICE = "servicio_modificar";

    /**
     * Dialog tags tell onSelected which dialog answered. They are also the fragment tags used
     * by show().
     */
    private static final String DIALOG_COST_CENTER = "dialog_seleccionar_centrocoste";
    private static final String DIALOG_CONTRACT = "dialog_seleccionar_contratomant";

    /**
     * Shared data access object; every use in this class wraps its queries in open() and close(),
     * so it is never left open between calls.
     */
    private DatabaseFacade repository;

    // State
    private String action;
    private String origin;
    /**
     * The working model every handler mutates: subtypeId holds the client id, variantId the
     * address id, planId the contract id and categoryId the cost center id, with 0 meaning none;
     * status drives read-only mode and the colours.
     */
    private Service service;
    /**
     * Application settings that supply the device channel, the worker used to find the service
     * type, routes mode with its period, and the cost center caption.
     */
    private AppSettings session;

    // Activity Result Launchers
    private ActivityResultLauncher<Intent> clientPickerLauncher;
    /**
     * Both launchers are registered in onCreate, before the activity starts, as the Activity
     * Result API requires.
     */
    private ActivityResultLauncher<Intent> addressPickerLauncher;

    // UI Components
    private TextView contractLabel;
    private TextView costCenterLabel;
    private TextView clientCodeLabel;
    /**
     * Mirrors the service's billable flag through the listener attached at the end of setupViews,
     * and is also set automatically from the chosen cost center's end date.
     */
    private CheckBox warrantyCheckBox;

    private View clientNameLayout;
    private View addressLayout;
    private View contractLayout;
    private View costCenterLayout;
    private View warrantyLayout;
    private View clientSeparator;
    private View contractSeparator;
    private View costCenterSeparator;

    private Button clientSelectButton;
    private Button contractSelectButton;
    private Button costCenterSelectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository  = DatabaseFacade.getInstance(getApplicationContext());
        session  = AppSettings.getInstance(getApplicationContext());

        // Runs before setContentView, so the layout is inflated after the locale has been applied.
        LocaleUtils.setLocale(this,  session);

        // Orientation is locked to sensor portrait only when getScreenSizeClass returns 21; for
        // any other class the screen rotates freely.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_servicio_sin_orden);
        LogReporter.logInfo("ActTrabajoServicioSinOrden", "onCreate");

        // Initialize activity state
        if (savedInstanceState != null) {
            // A recreated activity rebuilds the service from the ids, action and origin written
            // in onSaveInstanceState, starting from the stored service when one exists.
            restoreFromBundle(savedInstanceState);
        } else {
            initializeFromIntent();
        }

        // Later code calls action.equals without a null check, so an intent or bundle that carried
        // no action falls back to creating a new service.
        if (action == null) {
            action = ACTION_NEW_SERVICE;
        }

        // The callbacks read the service field only when a result arrives, which is after the
        // setup below has run.
        registerResultLaunchers();

        // setupToolbar runs after setupViews and looks up the action button again to tint it.
        setupViews();
        setupToolbar();
    }


    //region Private Setup Methods

    private void initializeFromIntent() {
        // A non-zero service id loads the stored service. Otherwise a new one is built: its
        // position comes from the device channel, and its type id and sort order come from the
        // Employee found for the session's first worker. When the intent is null, service is left
        // unset.
        Intent intent = getIntent();
        if (intent != null) {
            origin = intent.getStringExtra("SERVICIO_EMPLEADO_DESDE");
            action = intent.getStringExtra("servicio_accion");

            // The extra defaults to 0 when absent, and 0 selects the new-service branch.
            int serviceId = intent.getIntExtra("autonum_servicio", 0);

            if (serviceId != 0) {
                repository.open();
                service  = repository.getLimit(serviceId);
                repository.close();
            } else {
                service = new Service();
                service.setPosition(session.getDeviceChannel());

                repository.open();
                // If no entry matches the worker, the new service keeps no type id and no sort
                // order, and no grid period is set.
                Employee serviceType = repository.findEntry(session.getWorker1());
                repository.close();
                if (serviceType != null) {
                    service.setServiceTypeId(serviceType.getId());
                    service.setSortOrder(serviceType.getTypeId());
                    // The grid period is set only in routes mode, from the session's fiscal year
                    // and period number.
                    if (session.isRoutesMode()) {
                        service.setGrid(session.getPeriodFiscalYear(), session.getPeriodNumber());
                    }
                }
            }
        }
    }

    private void restoreFromBundle(Bundle state) {
        // Keys match those written in onSaveInstanceState; getInt returns 0 for a missing key,
        // which reads as "none" for every id here.
        int serviceId = state.getInt("servicio_autonum");
        int clientId = state.getInt("servicio_cliente");
        int addressId = state.getInt("servicio_domicilio");
        int serviceTypeId = state.getInt("servicio_empleado");
        int planId = state.getInt("contrato_mant");
        int categoryId = state.getInt("centro_coste");

        action = state.getString("save_servicio_accion");
        origin = state.getString("orden_desde");

        repository.open();
        Employee st = repository.findEntry(serviceTypeId);
        // A stored service is looked up only for a non-zero id; new services restore purely from
        // the saved ids.
        Service stored = (serviceId != 0) ? repository.getLimit(serviceId) : null;
        repository.close();
        // The rebuilt service takes its sort order from the found entry's type id, or 0 when no
        // entry is found for the saved service type id.
        service  = new Service(serviceId, session.getDeviceChannel(), clientId,
                addressId, planId, categoryId, serviceTypeId, (st != null)? st.getTypeId() :0);

        if (stored != null) {
            // A stored service keeps its status and other stored fields; the saved ids are
            // applied on top of it.
            service = stored;
            // The saved service type id is not reapplied here; a stored service keeps the type it
            // already has.
            service.setSubtypeId(clientId);
            service.setVariantId(addressId);
            service.setPlanId(planId);
            service.setCategoryId(categoryId);
        } else if (session.isRoutesMode()) {
            service.setGrid(session.getPeriodFiscalYear(), session.getPeriodNumber());
        }
    }

    /**
     * Registers the new Activity Result contracts for handling return values.
     */
    private void registerResultLaunchers() {
        // Client Picker Launcher
        clientPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Cancelled picks and picks without data leave the service untouched. For
                    // example, if the service has client 7 and 7 is chosen again, the address id
                    // survives; choosing 9 resets the address id to 0 first.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        int clientId = data.getIntExtra("CLIENTE", 0);
                        if (clientId != service.getSubtypeId()) {
                            service.setVariantId(0);
                        }
                        service.setSubtypeId(clientId);

                        fillClientInfo(clientId);
                        // The address id is kept only when the same client is chosen again.
                        // fillAddress shows the client's own address when no address matches.
                        fillAddress(clientId, service.getVariantId());

                        // Each client pick clears the contract and cost center in both the label
                        // and the service, and the steps below may then pick them again.
                        contractLabel.setText(getString(R.string.label_sin_contrato));
                        service.setPlanId(0);

                        costCenterLabel.setText(String.format(getString(R.string.label_sin_centroCoste), session.getCostCenterDesc()));
                        service.setCategoryId(0);

                        repository.open();
                        List<MaintenanceContract> contracts = repository.listClientContracts(clientId, "fecha");
                        List<CostCenter> lines = repository.listItems(clientId);
                        repository.close();

                        showClientSection();

                        // With exactly one contract it is applied and its selector shown; with
                        // several, "no contract" is shown with the selector so the user chooses;
                        // with none, the selector is hidden.
                        if (contracts.size() == 1) {
                            applyContract(contracts.get(0));
                            showContractFields();
                        } else if (contracts.size() > 1) {
                            applyContract(null);
                            showContractFields();
                        } else {
                            applyContract(null);
                            hideContractFields();
                        }

                        // The cost center follows the same one, many or none rule as the contract
                        // above.
                        if (lines.size() == 1) {
                            applyCostCenter(lines.get(0));
                            showCostCenterFields();
                        } else if (lines.size() > 1) {
                            applyCostCenter(null);
                            showCostCenterFields();
                        } else {
                            applyCostCenter(null);
                            hideCostCenterFields();
                        }

                        // The warranty box is checked when today is on or before the cost center's
                        // end date. For example, an end date later than today gives checked, and
                        // one already past gives unchecked. The change listener is attached by
                        // this time, so the new state is also written to billable.
                        if (service.getCategoryId() != 0) {
                            repository.open();
                            CostCenter l = service.loadCategory(repository);
                            repository.close();

                            if (l != null) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(l.getEndMillis());

                                // Both calendars are passed to DateUtils.isBeforeOrEqual with
                                // today first, so equality on the end date still counts as within
                                // warranty.
                                Calendar today = DateUtils.getCurrentCalendar(false);
                                warrantyCheckBox.setChecked(DateUtils.isBeforeOrEqual(today, cal));
                            }
                        } else {
                            warrantyCheckBox.setChecked(false);
                        }
                    }
                }
        );

        // Address Picker Launcher
        addressPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // This picker returns lowercase "cliente" and "domicilio" extras, unlike the
                    // "CLIENTE" extra read from the client picker.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        int clientId = data.getIntExtra("cliente", 0);
                        int addressId = data.getIntExtra("domicilio", 0);

                        // The returned client id is used only to render the address; the service's
                        // client id is left as it was, and only the address id is stored.
                        fillAddress(clientId, addressId);
                        service.setVariantId(addressId);
                    }
                }
        );
    }

    /**
     * Binds the views and shows the service type name. Unless status is 2, it wires the pickers,
     * dialogs and action button. It then fills the client section according to the action and
     * attaches the checkbox listeners last.
     */
    private void setupViews() {
        TextView serviceTypeLabel = findViewById(R.id.tvOrdenNuevaEmpleado);
        contractLabel = findViewById(R.id.tvServSinOrdenTipoContratoLabel);
        clientNameLayout = findViewById(R.id.lytOrdenNuevaNombreCliente);
        contractLayout = findViewById(R.id.lytServSinOrdenContrato);
        clientSeparator = findViewById(R.id.viewServSinOrdenSeparadorCliente);
        contractSeparator = findViewById(R.id.viewServSinOrdenSeparadorContrato);
        View addressSeparator = findViewById(R.id.viewServSinOrdenSeparadorDomicilio);
        addressLayout = findViewById(R.id.lytServSinOrdenDomicilioView);
        costCenterLayout = findViewById(R.id.lytServSinOrdenCentroCoste);
        costCenterSeparator = findViewById(R.id.viewServSinOrdenSeparadorCentroCoste);
        costCenterLabel = findViewById(R.id.tvServSinOrdenTipoCentroCosteLabel);
        warrantyCheckBox = findViewById(R.id.cbOrdenClienteGarantia);
        CheckBox revisionCheckBox = findViewById(R.id.cbOrdenClienteRevision);
        warrantyLayout = findViewById(R.id.lytOrdenGarantiaRevision);
        clientCodeLabel = findViewById(R.id.tvOrdenNuevaClienteCodigo);

        repository.open();
        // The label keeps its layout text when the service type cannot be loaded.
        Employee serviceType = service.loadServiceType(repository);
        repository.close();
        if (serviceType != null) {
            serviceTypeLabel.setText(serviceType.getName());
        }

        clientSelectButton = findViewById(R.id.btnServSinOrdenClienteSeleccionar);
        contractSelectButton = findViewById(R.id.btnServSinOrdenContratoSeleccionar);
        costCenterSelectButton = findViewById(R.id.btnServSinOrdenCentroCosteSeleccionar);
        Button addressSelectButton = findViewById(R.id.btnServSinOrdenDomicilioSeleccionarOtro);
        Button actionButton = findViewById(R.id.btnOrdenNuevaCrear);

        // Status 2 gets no click listeners at all; the else branch hides every selector and the
        // action button, leaving the screen read-only.
        if (service.getStatus() != 2) {
            clientSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActServicioLibre.this, ActClientes.class);
                    // The "devolver" action asks the client list to return a choice instead of
                    // opening a client.
                    intent.putExtra("accion", "devolver");
                    clientPickerLauncher.launch(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });

            contractSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContractDialog();
                }
            });

            costCenterSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCostCenterDialog();
                }
            });

            addressSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActServicioLibre.this, ActDomicilioElegir.class);
                    intent.putExtra("accion", "devolver");
                    // The address picker is scoped to the currently selected client's id.
                    intent.putExtra("cliente", service.getSubtypeId());
                    addressPickerLauncher.launch(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });


            // Only the new action gets the create caption; modify and view both show the save
            // caption.
            if(action.equals(ACTION_NEW_SERVICE)){
                actionButton.setText(getString(R.string.servicio_boton_crear));
            }
            else{
                actionButton.setText(getString(R.string.boton_guardar));

            }
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving requires a client, meaning a non-zero subtypeId; otherwise only a
                    // toast is shown and nothing is written.
                    if (hasClientSelected()) {
                        switch (action){
                            case  ACTION_MODIFY_SERVICE:
                                repository.open();
                                // The caller learns of the update through RESULT_OK with an empty
                                // intent.
                                repository.updateService(service);
                                repository.close();
                                finishWithResult(Activity.RESULT_OK);
                                break;
                            case  ACTION_NEW_SERVICE:
                                repository.open();
                                // The id returned by insertService is handed to ActServicio, and
                                // this screen then finishes, so Back from ActServicio does not
                                // return here.
                                int id = repository.insertService(ActServicioLibre.this, service);
                                repository.close();

                                Intent intent = new Intent(ActServicioLibre.this, ActServicio.class);
                                intent.putExtra("servicio_accion", ACTION_NEW_SERVICE);
                                intent.putExtra("servicio_autonum", id);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                finish();

                                break;
                        }
                    }
                    else {
                        Toast.makeText(ActServicioLibre.this, getString(R.string.error_cliente_no_seleccionado), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else{
            // hideClientButton also hides the client separator, which showClientSection would
            // otherwise show.
            hideClientButton();
            hideContractFields();
            hideCostCenterFields();
            addressSeparator.setVisibility(View.GONE);
            addressSelectButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }

        // A service that already has a client shows the client section at once, with its name,
        // code and address.
        if (service.getSubtypeId() != 0) {
            showClientSection();
            fillClientInfo(service.getSubtypeId());
            fillAddress(service.getSubtypeId(), service.getVariantId());

            // Viewing loads the stored contract and cost center directly and hides every selector,
            // so nothing can be changed.
            if (action.equals(ACTION_VIEW_SERVICE)) {
                // Load existing order data
                repository.open();
                MaintenanceContract contract = service.loadPlan(repository);
                CostCenter costCenter = service.loadCategory(repository);
                repository.close();

                applyContract(contract);
                applyCostCenter(costCenter);

                hideCostCenterFields();
                hideContractFields();
                hideClientButton();
            } else {
                repository.open();
                List<MaintenanceContract> contracts = repository.listClientContracts(service.getSubtypeId(), "fecha");
                List<CostCenter> lines = repository.listItems(service.getSubtypeId());
                repository.close();

                // For a new service, an id already on the service wins over auto-picking. For
                // example, planId 5 loads contract 5; planId 0 with exactly one contract applies
                // that one; with several, "no contract" is shown with the selector.
                if (!action.equals(ACTION_MODIFY_SERVICE)) {
                    if(service.getPlanId() != 0 || contracts.size() == 1){
                        if(service.getPlanId() != 0){
                            repository.open();
                            MaintenanceContract contract = service.loadPlan(repository);
                            repository.close();
                            applyContract(contract);
                        }
                        else {
                            applyContract(contracts.get(0));
                        }
                        showContractFields();
                    }
                    else{
                        if (contracts.size() > 1) {
                            applyContract(null);
                            showContractFields();
                        } else {
                            applyContract(null);
                            hideContractFields();
                        }
                    }

                    // Same precedence for the cost center: the stored id first, then a single
                    // match, then the selector when there are several.
                    if(service.getCategoryId() != 0 || lines.size() == 1){
                        if(service.getCategoryId() != 0){
                            repository.open();
                            CostCenter costCenter = service.loadCategory(repository);
                            repository.close();
                            applyCostCenter(costCenter);
                        }
                        else{
                            applyCostCenter(lines.get(0));
                        }
                        showCostCenterFields();
                    }
                    else{
                        if (lines.size() > 1) {
                            applyCostCenter(null);
                            showCostCenterFields();
                        } else {
                            applyCostCenter(null);
                            hideCostCenterFields();
                        }
                    }
                }
                else {
                    // Modify keeps whatever is stored. If a stored id no longer loads,
                    // applyContract or applyCostCenter receives null and resets it to 0. The
                    // selectors are shown whenever the client has at least one option.
                    repository.open();
                    CostCenter costCenter = service.loadCategory(repository);
                    MaintenanceContract contract = service.loadPlan(repository);
                    repository.close();

                    applyCostCenter(costCenter);
                    applyContract(contract);

                    if (lines.size() > 0) {
                        showCostCenterFields();
                    } else {
                        hideCostCenterFields();
                    }

                    if (contracts.size() > 0) {
                        showContractFields();
                    } else {
                        hideContractFields();
                    }
                }
            }

            if(action.equals(ACTION_NEW_SERVICE)){
                // The change listeners are attached only further down, so this automatic check
                // updates the box but does not reach service.setBillable.
                if(service.getCategoryId() != 0){
                    // Actualizar estado de la garantia
                    repository.open();
                    CostCenter l = service.loadCategory(repository);
                    repository.close();

                    if (l != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(l.getEndMillis());

                        Calendar today = DateUtils.getCurrentCalendar(false);
                        warrantyCheckBox.setChecked(DateUtils.isBeforeOrEqual(today, cal));;
                    }
                }
            }
            else{
                // Modify and view restore both boxes from the stored billable and urgent flags,
                // again before the listeners exist, so loading does not rewrite them.
                warrantyCheckBox.setChecked(service.isBillable());
                revisionCheckBox.setChecked(service.isUrgent());

                if(action.equals(ACTION_VIEW_SERVICE)){
                    // Unclickable rather than disabled, so the stored values stay visible with
                    // normal styling.
                    warrantyCheckBox.setClickable(false);
                    revisionCheckBox.setClickable(false);
                }
            }
        } else {
            // Without a client, the address, contract, cost center and warranty areas all stay
            // hidden until the client picker returns.
            hideClientSection();
        }

        // Attached last so the initial setChecked calls above do not write into the service; from
        // here on every change, whether by the user or by code, updates billable or urgent.
        warrantyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                service.setBillable(isChecked);
            }
        });

        revisionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                service.setUrgent(isChecked);
            }
        });
    }

    /**
     * Applies the session's cost center caption and the status colours, then installs the toolbar
     * with an up arrow and a title chosen by action.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        View headerLayout = findViewById(R.id.lytServSinOrdenCabecera);
        View clientNameLayout = findViewById(R.id.lytOrdenLabelCliente);
        TextView clientAddressTitleLayout = findViewById(R.id.tvServSinOrdenDireccionTitulo);
        TextView contractTitleLayout = findViewById(R.id.tvServSinOrdenContratoTitulo);
        TextView costCenterTitleLayout = findViewById(R.id.tvServSinOrdenCentroCosteTitulo);
        Button actionButton = findViewById(R.id.btnOrdenNuevaCrear);

        // Null or empty captions leave the layout's own title text.
        if(session.getCostCenterDesc() != null && !session.getCostCenterDesc().isEmpty()) {
            costCenterTitleLayout.setText(session. getCostCenterDesc());
        }

        if(service != null){
            // Color order based on status
            int colorStatus;
            int colorToolbar;
            int colorBackground;

            // Statuses 1 to 4 each have their own colour set, and any other value uses the
            // sinenviar colours; for example, status 3 picks the documento_enviado_modificado
            // resources.
            switch (service.getStatus()) {
                case 1:
                    colorStatus = R.color.documento_finalizado_statusbar;
                    colorToolbar = R.color.documento_finalizado_toolbar;
                    colorBackground = R.color.documento_finalizado_background;
                    break;
                case 2:
                    colorStatus = R.color.documento_enviado_statusbar;
                    colorToolbar = R.color.documento_enviado_toolbar;
                    colorBackground = R.color.documento_enviado_background;
                    break;
                case 3:
                    colorStatus = R.color.documento_enviado_modificado_statusbar;
                    colorToolbar = R.color.documento_enviado_modificado_toolbar;
                    colorBackground = R.color.documento_enviado_modificado_background;
                    break;
                case 4:
                    colorStatus = R.color.documento_enviado_finalizado_statusbar;
                    colorToolbar = R.color.documento_enviado_finalizado_toolbar;
                    colorBackground = R.color.documento_enviado_finalizado_background;
                    break;
                default:
                    colorStatus = R.color.documento_sinenviar_statusbar;
                    colorToolbar = R.color.documento_sinenviar_toolbar;
                    colorBackground = R.color.documento_sinenviar_background;
                    break;
            }

            // Each view is null-checked before tinting, so a layout without one of these ids is
            // simply left uncoloured there.
            if(toolbar != null){
                toolbar.setBackgroundColor(ContextCompat.getColor(this, colorToolbar));
            }

            if(headerLayout != null) {
                headerLayout.setBackgroundColor(ContextCompat.getColor(this, colorToolbar));
            }

            if(clientNameLayout != null) {
                clientNameLayout.setBackgroundColor(ContextCompat.getColor(this, colorBackground));
            }

            if (clientAddressTitleLayout != null) {
                clientAddressTitleLayout.setBackgroundColor(ContextCompat.getColor(this, colorBackground));
            }

            if (contractTitleLayout != null) {
                contractTitleLayout.setBackgroundColor(ContextCompat.getColor(this, colorBackground));
            }

            if (costCenterTitleLayout != null) {
                costCenterTitleLayout.setBackgroundColor(ContextCompat.getColor(this, colorBackground));
            }

            if(actionButton != null) {
                actionButton.setBackgroundColor(ContextCompat.getColor(this, colorToolbar));
            }


            Window window = this.getWindow();
            // The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for setStatusBarColor and
            // setNavigationBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, colorStatus));
            window.setNavigationBarColor(ContextCompat.getColor(this, colorStatus));
        }

        setSupportActionBar(toolbar);
        ActionBar toolbarActionBar = getSupportActionBar();
        if(toolbarActionBar != null){
            toolbarActionBar.setDisplayHomeAsUpEnabled(true);
            // Any action other than new or modify gets the view title.
            if (action.equals(ACTION_NEW_SERVICE)) {
                toolbarActionBar.setTitle(getString(R.string.titulo_nuevo_servicio));
            } else if (action.equals(ACTION_MODIFY_SERVICE)) {
                toolbarActionBar.setTitle(getString(R.string.servicio_boton_modificar));
            } else {
                toolbarActionBar.setTitle(getString(R.string.titulo_ver_servicio));
            }
        }
    }

    //endregion

    //region Dialog and UI Update Methods

    private void showContractDialog() {
        // Nothing opens when the client has no contracts, which matches the selector being hidden
        // in that case.
        repository.open();
        List<MaintenanceContract> contracts = repository.listClientContracts(service.getSubtypeId(), "fecha");
        repository.close();

        if (contracts.size() > 0) {
            ArrayList<String> contractNames = new ArrayList<String>();
            ArrayList<String> contractValues = new ArrayList<String>();
            // The first entry is always "no contract" with value "0", so the user can clear a
            // selection.
            contractNames.add(getString(R.string.label_sin_contrato));
            contractValues.add(String.valueOf(0));
            // Despite its name, selectedIndex ends up holding the current contract's id, which is
            // the value string the dialog matches against. For example, planId 12 preselects "12",
            // and no match leaves "0", the no-contract entry.
            int selectedIndex = 0;
            for (int i = 0; i < contracts.size(); i++) {
                MaintenanceContract s = contracts.get(i);
                // Contracts without a description are listed by their numeric id.
                contractNames.add(s.getDescription() != null && !s.getDescription().isEmpty() ? s.getDescription() : String.valueOf(s.getId()));
                contractValues.add(String.valueOf(s.getId()));

                if(service.getPlanId() == s.getId()){
                    selectedIndex = s.getId();
                }
            }

            RadioSelectionDialog f = RadioSelectionDialog.newInstance(getString(R.string.servicio_mensaje_contrato),
                    getString(R.string.boton_aceptar), getString(R.string.boton_cancelar),
                    DIALOG_CONTRACT, contractNames, contractValues,
                    String.valueOf(selectedIndex), null);

            f.show(getSupportFragmentManager(), DIALOG_CONTRACT);
        }
    }

    /**
     * Mirrors showContractDialog for cost centers, listing each one by its code or, failing that,
     * by its id, under the session's cost center caption.
     */
    private void showCostCenterDialog() {
        repository.open();
        List<CostCenter> lines = repository.listItems(service.getSubtypeId());
        repository.close();

        if (lines.size() > 0) {
            ArrayList<String> costCenterNames = new ArrayList<String>();
            ArrayList<String> costCenterValues = new ArrayList<String>();
            costCenterNames.add(String.format(getString(R.string.label_sin_centroCoste), session.getCostCenterDesc()));
            costCenterValues.add(String.valueOf(0));
            int selectedIndex = 0;
            for (int i = 0; i < lines.size(); i++) {
                CostCenter s = lines.get(i);
                costCenterNames.add(s.getCode() != null && !s.getCode().isEmpty() ? s.getCode() : String.valueOf(s.getId()));
                costCenterValues.add(String.valueOf(s.getId()));
                if(service.getCategoryId() == s.getId()){
                    // As in the contract dialog, the stored cost center id, not a list position,
                    // is what gets preselected.
                    selectedIndex = s.getId();
                }
            }

            RadioSelectionDialog f = RadioSelectionDialog.newInstance(session. getCostCenterDesc(),
                    getString(R.string.boton_aceptar), getString(R.string.boton_cancelar),
                    DIALOG_COST_CENTER, costCenterNames, costCenterValues,
                    String.valueOf(selectedIndex), null);

            f.show(getSupportFragmentManager(), DIALOG_COST_CENTER);
        }
    }

    @Override
    public void onSelected(String tag, String code, String name) {
        // The code is the value string chosen in the dialog, that is the id as text, or "0" for
        // the "none" entry. Whatever the lookup returns is applied, and a null result clears the
        // selection.
        if (tag.equals(DIALOG_CONTRACT)) {
            repository.open();
            MaintenanceContract s =  repository.getLink(Integer.parseInt(code));
            repository.close();
            applyContract(s);
        }
        else if (tag.equals(DIALOG_COST_CENTER)) {
            repository.open();
            CostCenter l = repository.findItem(Integer.parseInt(code));
            repository.close();
            applyCostCenter(l);

            // A cost center chosen here recomputes the warranty box from its end date, and
            // clearing it unchecks the box. Both changes reach billable through the listener.
            if(service.getCategoryId() != 0){
                // Actualizar estado de la garantia
                if (l != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(l.getEndMillis());

                    Calendar today = DateUtils.getCurrentCalendar(false);
                    warrantyCheckBox.setChecked(DateUtils.isBeforeOrEqual(today, cal));;
                }
            }
            else{
                warrantyCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Cancelling either dialog keeps the current selection.
     */
    @Override
    public void onCancelled(String tag) {
    }

    /**
     * Applies a contract selection WITHOUT auto-updating warranty.
     * The caller is responsible for warranty logic.
     */
    private void applyContract(MaintenanceContract s) {
        // A null contract stores 0 and shows the no-contract text. Either way the selector button
        // is relabelled "select another".
        if (s != null) {
            service.setPlanId(s.getId());

            String name = s.getDescription() != null && !s.getDescription().isEmpty() ? s.getDescription() : String.valueOf(s.getId());
            contractLabel.setText(name);
        }
        else {
            service.setPlanId(0);
            contractLabel.setText(getString(R.string.label_sin_contrato));
        }

        contractSelectButton.setText(getString(R.string.button_seleccionar_otro));
    }

    /**
     * Applies a cost center selection WITHOUT auto-updating warranty.
     * The caller is responsible for warranty logic.
     */
    private void applyCostCenter(CostCenter l) {
        // Same contract as applyContract: a null cost center stores 0 and shows the formatted "no
        // cost center" text built from the session caption.
        if (l != null) {
            service.setCategoryId(l.getId());

            String name = (l.getCode() != null && !l.getCode().isEmpty())
                    ? l.getCode()
                    : String.valueOf(l.getId());
            costCenterLabel.setText(name);
        }
        else {
            service.setCategoryId(0);
            costCenterLabel.setText(String.format(getString(R.string.label_sin_centroCoste), session.getCostCenterDesc()));
        }

        costCenterSelectButton.setText(getString(R.string.button_seleccionar_otro));
    }

    /**
     * Shows the client's name, brand and phone, with placeholders for missing values, and its
     * code, then relabels the client button. The client lookup must succeed, because its getters
     * are called without a null check.
     */
    private void fillClientInfo(int clientId) {
        repository.open();
        Client client = repository.findAccount(clientId);
        repository.close();

        TextView clientNameText = findViewById(R.id.tvServSinOrdenClienteNombre);
        TextView clientAliasText = findViewById(R.id.tvServSinOrdenClienteEmpresa);
        TextView clientPhoneText = findViewById(R.id.tvServSinOrdenClienteTelefono);
        clientNameText.setText(client.getName() != null && !client.getName().isEmpty() ? client.getName() : getString(R.string.info_sin_nombre));
        clientAliasText.setText(client.getBrand() != null && !client.getBrand().isEmpty() ? client.getBrand() : getString(R.string.info_sin_marca));
        clientPhoneText.setText(client.getPhone() != null && !client.getPhone().isEmpty() ? client.getPhone() : "-");

        clientCodeLabel.setText(String.format(getString(R.string.format_cliente_codigo), client.getCode()));

        clientSelectButton = findViewById(R.id.btnServSinOrdenClienteSeleccionar);
        clientSelectButton.setText(getString(R.string.button_seleccionar_otro));
    }

    /**
     * A matching address record wins. Otherwise the client's own address fields are shown, and
     * when neither is found the fields keep their previous text. Province is wrapped in
     * parentheses and the postal code gets a trailing comma, so a province "P" shows as "(P)".
     */
    private void fillAddress(int clientId, int addressId) {
        TextView addressText = findViewById(R.id.tvServSinOrdenDireccionDireccion);
        TextView annexText = findViewById(R.id.tvServSinOrdenDireccionAnexo);
        TextView townText = findViewById(R.id.tvServSinOrdenDireccionPoblacion);
        TextView provinceText = findViewById(R.id.tvServSinOrdenDireccionProvincia);
        TextView postalCodeText = findViewById(R.id.tvServSinOrdenDireccionCodpostal);
        TextView countryText = findViewById(R.id.tvServSinOrdenDireccionPais);

        repository.open();
        Client client = repository.findAccount(clientId);
        ClientAddress address = repository.findSession(this,clientId, addressId);
        repository.close();

        if (address != null) {
            addressText.setText(address.getAddress() != null && !address.getAddress().isEmpty() ? address.getAddress() : "-");
            annexText.setText(address.getAnnex() != null && !address.getAnnex().isEmpty() ? address.getAnnex() : "-");
            townText.setText(address.getTown() != null && !address.getTown().isEmpty() ? address.getTown() : "-");
            provinceText.setText(address.getProvince() != null && !address.getProvince().isEmpty() ? "(" + address.getProvince() + ")" : "-");
            postalCodeText.setText(address.getPostalCode() != null && !address.getPostalCode().isEmpty() ? address.getPostalCode() + "," : "-");
            countryText.setText(address.getCountryName() != null && !address.getCountryName().isEmpty() ? address.getCountryName() : "");
        }
        else if (client != null) {
            addressText.setText(client.getAddress() != null && !client.getAddress().isEmpty() ? client.getAddress() : "-");
            annexText.setText(client.getAnnex() != null && !client.getAnnex().isEmpty() ? client.getAnnex() : "-");
            townText.setText(client.getTown() != null && !client.getTown().isEmpty() ? client.getTown() : "-");
            provinceText.setText(client.getProvince() != null && !client.getProvince().isEmpty() ? "(" + client.getProvince() + ")" : "-");
            postalCodeText.setText(client.getPostalCode() != null && !client.getPostalCode().isEmpty() ? client.getPostalCode() + "," : "-");
            countryText.setText(client.getCountryName() != null && !client.getCountryName().isEmpty() ? client.getCountryName() : "");
        }
    }

    // Visibility helpers
    private boolean hasClientSelected() {
        // A client counts as selected when the service's client id is non-zero.
        return service.getSubtypeId() != 0;
    }

    /**
     * Reveals the client, address, contract, cost center and warranty blocks together; which
     * selector buttons appear is decided separately.
     */
    private void showClientSection() {
        clientNameLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.VISIBLE);
        contractLayout.setVisibility(View.VISIBLE);
        costCenterLayout.setVisibility(View.VISIBLE);
        warrantyLayout.setVisibility(View.VISIBLE);
        clientSeparator.setVisibility(View.VISIBLE);

        clientCodeLabel.setVisibility(View.VISIBLE);
    }

    private void showCostCenterFields() {
        costCenterSelectButton.setVisibility(View.VISIBLE);
        costCenterSeparator.setVisibility(View.VISIBLE);
    }

    private void showContractFields() {
        contractSelectButton.setVisibility(View.VISIBLE);
        contractSeparator.setVisibility(View.VISIBLE);
    }

    private void hideClientSection() {
        clientNameLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        contractLayout.setVisibility(View.GONE);
        costCenterLayout.setVisibility(View.GONE);
        warrantyLayout.setVisibility(View.GONE);
        clientSeparator.setVisibility(View.GONE);

        clientCodeLabel.setVisibility(View.GONE);
    }

    private void hideCostCenterFields() {
        costCenterSelectButton.setVisibility(View.GONE);
        costCenterSeparator.setVisibility(View.GONE);
    }

    /**
     * Shares clientSeparator with the client section, so hiding the button also hides that
     * separator.
     */
    private void hideClientButton() {
        clientSelectButton.setVisibility(View.GONE);
        clientSeparator.setVisibility(View.GONE);
    }

    private void hideContractFields() {
        contractSelectButton.setVisibility(View.GONE);
        contractSeparator.setVisibility(View.GONE);
    }

    /**
     * The caller always gets an empty intent. The transition is overridden after finish() so the
     * exit slides the opposite way to the entry.
     */
    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        setResult(resultCode, intent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    //endregion

    //region UI Callbacks


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so both paths return RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving by Back or up never saves; unsaved edits to the service are dropped.
        finishWithResult(Activity.RESULT_CANCELED);
    }

    //endregion

    //region Lifecycle Methods

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the keys that restoreFromBundle reads. The service must be set by this point,
        // since its ids are read without a null check.
        super.onSaveInstanceState(outState);

        outState.putString("orden_desde", origin);
        outState.putInt("servicio_autonum", service.getServiceId());
        outState.putInt("servicio_cliente", service.getSubtypeId());
        outState.putInt("servicio_empleado", service.getServiceTypeId());
        outState.putInt("contrato_mant", service.getPlanId());
        outState.putInt("centro_coste", service.getCategoryId());
        outState.putInt("servicio_domicilio", service.getVariantId());
        outState.putString("save_servicio_accion", action);
    }

    //endregion
}
