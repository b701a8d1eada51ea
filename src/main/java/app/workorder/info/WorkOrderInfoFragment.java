/*
 * Shows the details of one work order, loaded by its number, and turns taps and scrolls into
 * messages for the host activity. onCreate reads the order from the local database, and
 * onViewCreated fills the inflated layout through bindViews only when that read returned an order.
 * bindViews fills the customer, address, coordinate, employee, cost-center and contract sections,
 * and hides rows or whole cards that have no data. Button clicks and scroll changes build a Bundle
 * with an "ORDEN_TRABAJO_ACCION" value and pass it through dispatchAction to the attached
 * FragmentInteractionListener, which decides what to do.
 */
package app.workorder.info;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.jobs.Section;
import app.jobs.ContractType;
import app.jobs.Order;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.Employee;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.ScreenTools;

import es.brasalor.mobile.R;

import app.listener.FragmentInteractionListener;

/**
 * Lifecycle order matters here: onAttach sets the listener, onCreate sets the database and
 * settings and loads the order, and onViewCreated binds the views. The public bind and color
 * methods depend on state that these steps set up.
 */
public class WorkOrderInfoFragment extends Fragment {

    /**
     * Stays 0 when no arguments Bundle is supplied, and 0 is then passed to the database lookup.
     */
    private int orderNumber;
    /**
     * Can be null after onCreate, and onViewCreated then shows an error toast instead of binding.
     */
    private Order workOrder;

    private DatabaseFacade database;
    private AppSettings session;

    private FragmentInteractionListener listener;
    /**
     * These views are kept as fields, unlike the other views, because bindAddress, bindCoordinates
     * and getModifyAddressButton use them after bindViews returns. They stay null until bindViews
     * has run.
     */
    private Button modifyAddressButton;
    private TextView addressView, townView, provinceView, postalCodeView, countryView,
        latitudeView, longitudeView;

    /**
     * Adds the fragment tag "orden_trabajo_info" to every outgoing Bundle so the host can tell
     * which fragment sent it. If the fragment is detached and the listener is null, the message is
     * dropped without error.
     */
    private void dispatchAction(Bundle args) {

        args.putString("KEY_FRAGMENT", "orden_trabajo_info");

        if (listener != null) {
            listener.onFragmentInteraction(args);
        }
    }

    /**
     * Needs database, session and a non-null workOrder from onCreate. It assigns the address and
     * coordinate view fields before calling bindCoordinates and bindAddress, which read them.
     */
    private void bindViews(@NonNull View view) {

        final NestedScrollView container = view.findViewById(R.id.lytOrdenInfoContainer);

        TextView
            customerNameView = view.findViewById(R.id.tvOrdenClienteNombre), customerCodeView =
            view.findViewById(R.id.tvOrdenClienteCodigo), workToDoView =
            view.findViewById(R.id.tvOrdenTrabajoRealizar), diagnosticView =
            view.findViewById(R.id.tvOrdenDiagnostico), brandView =
            view.findViewById(R.id.tvOrdenClienteEmpresa), nifView =
            view.findViewById(R.id.tvOrdenClienteNif), phoneView =
            view.findViewById(R.id.tvOrdenClienteTelefono);
        addressView = view.findViewById(R.id.tvOrdenClienteDireccion);
        townView = view.findViewById(R.id.tvOrdenClientePoblacion);
        provinceView = view.findViewById(R.id.tvOrdenClienteProvincia);
        postalCodeView = view.findViewById(R.id.tvOrdenClienteCodPostal);
        countryView = view.findViewById(R.id.tvOrdenClientePais);
        TextView
            warrantyView = view.findViewById(R.id.tvOrdenClienteGarantia), revisionView =
            view.findViewById(R.id.tvOrdenClienteRevision), contractTitleView =
            view.findViewById(R.id.tvOrdenContratoMant), contractTypeView =
            view.findViewById(R.id.tvOrdenContratoMantTipo);
        latitudeView = view.findViewById(R.id.tvOrdenClienteLatitud);
        longitudeView = view.findViewById(R.id.tvOrdenClienteLongitud);

        Button showCustomerBtn = view.findViewById(R.id.btnVerCliente);

        // Consultar lista de trabajadores

        database.open();
        // The database is opened only for this query and closed again right away. It is reopened
        // further down for the customer, cost-center and contract lookups.
        List<Employee> employees =
            database.getOrderEmployeesSorted(workOrder.getId(), "nombre", "ASC");
        database.close();

        // The employee list appears only when the order has two or more employees. With zero or
        // one, the container keeps whatever visibility the layout gives it.
        if (employees.size() > 1) {
            View employeesContainer = view.findViewById(R.id.lytOrdenEmpleadosContenedor);
            employeesContainer.setVisibility(View.VISIBLE);
            RecyclerView employeesList = view.findViewById(R.id.lstOrdenEmpleados);
            employeesList.setLayoutManager(new LinearLayoutManager(requireContext(),
                LinearLayoutManager.VERTICAL, false));
            // The adapter shares the same facade and opens and closes it each time a row is bound,
            // because the connection is closed again after this setup.
            EmployeeAdapter adapter = new EmployeeAdapter(employees, database);
            employeesList.setAdapter(adapter);
        }

        // Safe to call at this point because latitudeView and longitudeView were assigned just
        // above.
        bindCoordinates(workOrder);

        // Asignar Garantía y Revisión
        if (workOrder.isId_info()) {
            warrantyView.setText(getString(R.string.label_en_garantia));
        } else {
            warrantyView.setVisibility(View.GONE);
        }

        if (workOrder.isId_data()) {
            revisionView.setText(getString(R.string.label_revision));
        } else {
            revisionView.setVisibility(View.GONE);
        }

        // Si no es ninguno de los dos, ocultar la tarjeta de garantía / revisión
        if (!workOrder.isId_data() && !workOrder.isId_info()) {
            // The card holding both flags is hidden only when both are false. If just one flag is
            // true, only the other row is hidden.
            CardView warrantyRevisionCard = view.findViewById(R.id.lytOrdenGarantiaRevision);
            warrantyRevisionCard.setVisibility(View.GONE);
        }

        // The connection stays open until the close call after the scroll listener is set.
        // getClient, getCostCenter, getContract and findContractType all take the open facade.
        database.open();

        // Mostrar código, nombre y marca comercial del cliente
        Client client = workOrder.getClient(database);

        // When no client record is found, the numeric client id fills the code slot of the format
        // string in place of the client code.
        customerCodeView.setText(String
            .format(getString(R.string.format_cliente_codigo),
                client != null ? client.getCode() :
                    workOrder.getClientId()));

        // Empty and null values both fall back to a placeholder string. The name and brand use
        // string resources, while phone and NIF below use "-".
        customerNameView.setText(workOrder.getClientName() == null || workOrder.getClientName().isEmpty() ?
            getString(R.string.info_sin_nombre) :
            workOrder.getClientName());

        brandView.setText(workOrder.getClientTradeName() == null || workOrder.getClientTradeName().isEmpty() ?
            getString(R.string.info_sin_marca) :
            workOrder.getClientTradeName());

        // Mostrar teléfono y NIF
        phoneView.setText(workOrder.getMobilePhone() == null || workOrder.getMobilePhone().isEmpty() ?
            "-" :
            workOrder.getMobilePhone());

        nifView.setText(workOrder.getClientCode() == null || workOrder.getClientCode().isEmpty() ?
            "-" :
            workOrder.getClientCode());

        // Writes "-" or an empty string into the address views for each missing part. bindAddress
        // documents the exact rules.
        bindAddress(workOrder);

        // Mostrar botón de detalles cliente
        showCustomerBtn.setVisibility(View.VISIBLE);
        // Sends the order's client id under "CLIENTE_AUTONUM" so the host can open that customer.
        showCustomerBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                Bundle args = new Bundle();
                args.putString("ORDEN_TRABAJO_ACCION", "ACCION_MOSTRAR_CLIENTE");
                args.putInt("CLIENTE_AUTONUM", workOrder.getClientId());
                dispatchAction(args);
            }
        });

        // Sends the order id so the host can show the address on a map. This button is wired
        // whatever the order state is.
        Button viewLocationButton = view.findViewById(R.id.btnVerDomicilioMapa);
        viewLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                Bundle args = new Bundle();
                args.putString("ORDEN_TRABAJO_ACCION", "mostrar_mapa");
                args.putInt("autonum_detalles", workOrder.getId());
                dispatchAction(args);
            }
        });

        // Stored as a field so the host can reach it through getModifyAddressButton. When the
        // order is in state 2, the button is hidden and never gets a click listener.
        modifyAddressButton = view.findViewById(R.id.btnModificarDomicilio);
        // El domicilio sólo se puede modificar si la orden no está en estado 2 (enviada)
        if (workOrder.getState() != 2) {
            modifyAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {

                    Bundle args = new Bundle();
                    args.putString("ORDEN_TRABAJO_ACCION", "modificar_domicilio");
                    args.putInt("autonum_detalles", workOrder.getId());
                    dispatchAction(args);
                }
            });
        } else {
            // The address separator is hidden only when the screen size class equals 22. Otherwise
            // only the button is removed.
            if (ScreenTools.getScreenSizeClass(requireActivity()) == 22) {
                View dirSeparator = view.findViewById(R.id.vwOrdenSeparadorDireccion);
                dirSeparator.setVisibility(View.GONE);
            }
            modifyAddressButton.setVisibility(View.GONE);
        }

        // Botón de modificar datos de la orden
        View modifyDataRow = view.findViewById(R.id.lytModDatosOrden);
        Button modifyDataButton = view.findViewById(R.id.btnModDatosOrden);
        // Editing order data is allowed only when the order is not in state 2 and belongs to the
        // generic client configured in AppSettings. Example: a generic client id of 5 and an order
        // for client 5 in state 1 shows the row, while the same order in state 2 hides it.
        if (workOrder.getState() != 2 && workOrder.getClientId() == session.getGenericClient()) {
            modifyDataRow.setVisibility(View.VISIBLE);
            modifyDataButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {

                    Bundle args = new Bundle();
                    args.putString("ORDEN_TRABAJO_ACCION", "accion_modificar_datos");
                    args.putInt("autonum_detalles", workOrder.getId());
                    dispatchAction(args);
                }
            });
        } else {
            modifyDataRow.setVisibility(View.GONE);
        }

        workToDoView.setText(workOrder.getSku() == null || workOrder.getSku().isEmpty() ?
            getString(R.string.info_sin_especificar) :
            workOrder.getSku());

        diagnosticView.setText(workOrder.getCreator() == null || workOrder.getCreator().isEmpty() ?
            getString(R.string.info_sin_especificar) :
            workOrder.getCreator());

        // Recuperar los datos del parte original seleccionado

        TextView
            txtSerie = view.findViewById(R.id.tvOrdenReferenciaNombre), txtModelo =
            view.findViewById(R.id.tvOrdenReferenciaDescripcionMarca), txtMarca =
            view.findViewById(R.id.tvOrdenReferenciaModelo), txtAlta =
            view.findViewById(R.id.tvOrdenReferenciaFechaAlta), txtCambio =
            view.findViewById(R.id.tvOrdenReferenciaUltimoCambio), txtVendedor =
            view.findViewById(R.id.tvOrdenReferenciaVendedor), txtGarantia =
            view.findViewById(R.id.tvOrdenFechaGarantia);

        // Either lookup may return null. Each block below hides its own rows, and the whole "other
        // data" section is hidden only when both are null.
        CostCenter orderline = workOrder.getCostCenter(database);
        MaintenanceContract orderRef = workOrder.getContract(database);

        if (orderline != null) {

            if (orderline.getReference() != null && !orderline.getReference().isEmpty()) {
                // Builds "<label>: <reference>" from the session's reference label. Example: a
                // label "Ref" and reference "A-1" give "Ref: A-1". This row is neither filled nor
                // hidden when the reference is null or empty.
                String serialTitle = session.getReferenceLabel() + ": ",
                    serialText = serialTitle, serialValue = orderline.getReference();
                serialText = serialText.concat(serialValue);
                if (!serialText.trim().isEmpty()) {
                    txtSerie.setText(serialText);
                }
            }

            if (orderline.getDescription() != null && !orderline.getDescription().isEmpty()) {

                String modeloTitle = getString(R.string.label_descripcion_servicio_parte).concat(": "),
                    modeloText = modeloTitle, modeloValue = orderline.getDescription();

                modeloText = modeloText.concat(modeloValue);

                // A non-empty comment is appended in parentheses with a trailing space. Example:
                // description "Boiler" and comment "urgent" give "<title>: Boiler (urgent) ".
                if (orderline.getComment() != null && !orderline.getComment().isEmpty()) {
                    modeloText = modeloText.concat(" (").concat(orderline.getComment()).concat(")").concat(" ");
                }
                txtModelo.setText(modeloText);
            } else txtModelo.setVisibility(View.GONE);

            if (orderline.getObservations() != null && !orderline.getObservations().isEmpty()) {

                String marcaTitle = getString(R.string.label_modelo_orden_trabajo).concat(" "),
                    marcaText = marcaTitle.concat(orderline.getObservations());
                txtMarca.setText(marcaText);
            } else txtMarca.setVisibility(View.GONE);

            // A millisecond value of 0 means the date is unset, so the row is hidden. Otherwise
            // the date object is formatted with DateUtils.formatNumericDate and the same three
            // flags used for the other dates.
            if (orderline.getStartMillis() != 0L) {
                String fechaInicial = getString(R.string.label_orden_trabajo_fecha_alta).concat(" "),
                    fechaInicialValor = fechaInicial
                    + DateUtils.formatNumericDate(orderline.getStartDate(),
                        false, true, true);
                txtAlta.setText(fechaInicialValor);
            } else txtAlta.setVisibility(View.GONE);

            // Checks getClosingDate against 0 but formats getClosedDate. A value of 0 hides the
            // row.
            if (orderline.getClosingDate() != 0L) {
                String fechaCambio = getString(R.string.label_orden_trabajo_ult_revision).concat(" "),
                    fechaCambioValor = fechaCambio
                    + DateUtils.formatNumericDate(orderline.getClosedDate(),
                        false, true, true);
                txtCambio.setText(fechaCambioValor);
            } else txtCambio.setVisibility(View.GONE);

            if (orderline.getId_data() != null && !orderline.getId_data().isEmpty()) {

                String vendedorInicial = getString(R.string.label_orden_trabajo_vendedor).concat(" "),
                    vendedorDatos = vendedorInicial.concat(orderline.getId_data());
                txtVendedor.setText(vendedorDatos);
            } else txtVendedor.setVisibility(View.GONE);

            // Same rule as the start date: 0 in getEndMillis hides the row, and any other value
            // formats getEndDate.
            if (orderline.getEndMillis() != 0L) {
                String fechaGarantia = getString(R.string.label_orden_trabajo_garantia).concat(" "),
                    fechaGarantiaDatos = fechaGarantia
                    + DateUtils.formatNumericDate(orderline.getEndDate(),
                        false, true, true);
                txtGarantia.setText(fechaGarantiaDatos);
            } else txtGarantia.setVisibility(View.GONE);

        } else {

            txtSerie.setVisibility(View.GONE);
            txtMarca.setVisibility(View.GONE);
            txtModelo.setVisibility(View.GONE);
            txtAlta.setVisibility(View.GONE);
            txtCambio.setVisibility(View.GONE);
            txtVendedor.setVisibility(View.GONE);
            txtGarantia.setVisibility(View.GONE);
        }

        if (orderRef != null) {

            // The contract id fills the format string, and a non-empty description is appended as
            // " (<description>)".
            String contractReference = String.
                format(getString(R.string.orden_trabajo_format_contrato_mant), orderRef.getId());
            if (orderRef.getDescription() != null && !orderRef.getDescription().isEmpty()) {
                contractReference =
                    contractReference.concat(" (").concat(orderRef.getDescription()).concat(")");
            }

            contractTitleView.setText(contractReference);

            // The contract type is found through the contract's getId_data value while the
            // connection opened earlier is still open. The type row is shown only when a type is
            // found and its name is not empty.
            ContractType contractData = database.findContractType(orderRef.getId_data());


            if (contractData != null && !contractData.getName().isEmpty()) {

                String tipoContrato = String.
                    format(getString(R.string.orden_trabajo_info_format_contrato_mant_tipo),
                        contractData.getName());

                contractTypeView.setText(tipoContrato);

            } else contractTypeView.setVisibility(View.GONE);

        } else {
            contractTitleView.setVisibility(View.GONE);
            contractTypeView.setVisibility(View.GONE);
        }

        if (orderRef == null && orderline == null) {
            View otherDataSection = view.findViewById(R.id.lytOrdenOtrosDatos);
            otherDataSection.setVisibility(View.GONE);
        }

        // Reports the scroll direction to the host on every scroll change as "sentido": 1 for up,
        // -1 for down, 0 when the vertical position is unchanged.
        container.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX,
                                       int oldScrollY) {

                int diremode = 0;

                // Being at the top always counts as up, even when arriving there by scrolling down
                // from a negative overscroll position.
                if (scrollY == 0) {
                    diremode = 1;// scroll up
                } else {
                    if (scrollY < oldScrollY) {
                        diremode = 1;// scroll up
                    } else if (scrollY > oldScrollY) {
                        diremode = -1;// scroll down
                    }
                }
                // Reaching the bottom forces -1, whatever the previous position was. Example:
                // content height 2000 and view height 800 put the bottom at scrollY 1200, so any
                // event at 1200 reports -1.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    diremode = -1;// scroll down
                }

                Bundle args = new Bundle();

                args.putString("ORDEN_TRABAJO_ACCION", "accion_scroll");
                args.putInt("sentido", diremode);

                dispatchAction(args);
            }

        });

        // Closes the connection opened before the customer lookup. The click and scroll listeners
        // set above do not use the database.
        database.close();

        // Headers are recolored last, using the same state value that gates the address and data
        // buttons.
        applyStatusColor(workOrder.getState());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The shared facade and settings instances are kept for bindViews and the employee
        // adapter.
        database = DatabaseFacade.getInstance(requireContext());
        session = AppSettings.getInstance(requireContext());

        Bundle args = getArguments();
        if (args != null) {
            // The order number comes only from the "orden_trabajo_autonum" argument, and 0 is the
            // default.
            orderNumber = args.getInt("orden_trabajo_autonum", 0);
        }
        // Consulta detalles principales de la orden de trabajo

        database.open();
        // Loaded before any view exists, so bindViews can read it synchronously. onViewCreated
        // handles a null result.
        workOrder = database.getWorkOrder(orderNumber);
        database.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_orden_info, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes later dispatchAction calls, such as late scroll events, do
        // nothing.
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Without an order, no views are bound and the address and coordinate fields stay null, so
        // bindAddress and bindCoordinates must not be called.
        if (workOrder != null) {
            bindViews(view);
        } else {
            Toast.makeText(requireContext(), getString(R.string.info_error_generico),
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires bindViews to have run first, since it writes into the stored view fields.
     */
    public void bindAddress(Order data) {

        addressView.setText(data.getAddress() == null || data.getAddress().isEmpty() ?
            "-" :
            data.getAddress());

        townView.setText(data.getCity() == null || data.getCity().isEmpty() ?
            "-" :
            data.getCity());

        // A non-empty province is shown wrapped in parentheses. Example: "X" is shown as "(X)".
        provinceView.setText(data.getProvince() == null || data.getProvince().isEmpty() ?
            "-" :
            "(" + data.getProvince() + ")");

        postalCodeView.setText(
            data.getPostalCode() == null || data.getPostalCode().isEmpty() ? "-" :
                data.getPostalCode());

        // The country, unlike the other parts, falls back to an empty string, and a present value
        // is prefixed with a comma. Example: "Spain" is shown as ", Spain" so it can follow the
        // province on the same line.
        countryView.setText(
            data.getCountryName() == null || data.getCountryName().isEmpty() ? "" :
                (", " + data.getCountryName()));
    }

    /**
     * Latitude and longitude go through the same format string. Like bindAddress, this requires
     * bindViews to have assigned the views first.
     */
    public void bindCoordinates(Order data) {
        latitudeView.setText(String.format(getString(R.string.format_orden_trabajo_lat_lon),
            data.getId_lat()));
        longitudeView.setText(String.format(getString(R.string.format_orden_trabajo_lat_lon),
            data.getId_lng()));
    }

    /**
     * Returns null before bindViews has run, or when the order could not be loaded.
     */
    public Button getModifyAddressButton() {
        return modifyAddressButton;
    }

    /**
     * State 1 and state 2 each map to their own background color, and any other value uses the
     * "not sent" color. Example: state 0 gets documento_sinenviar_background.
     */
    public void applyStatusColor(int status) {

        int colorResourceId;

        switch (status) {
            case 1:
                colorResourceId = R.color.documento_finalizado_background;
                break;
            case 2:
                colorResourceId = R.color.documento_enviado_background;
                break;

            default:
                colorResourceId = R.color.documento_sinenviar_background;
        }
        // Nothing is recolored while getView() returns null.
        if (getView() != null) {
            getView().findViewById(R.id.lytOrdenLabelEmpleado)
                .setBackgroundColor(ContextCompat.getColor(
                    requireContext(), colorResourceId));
            getView().findViewById(R.id.lytOrdenLabelCliente)
                .setBackgroundColor(ContextCompat.getColor(
                    requireContext(), colorResourceId));
            getView().findViewById(R.id.lytOrdenLabelDomicilio)
                .setBackgroundColor(ContextCompat.getColor(
                    requireContext(), colorResourceId));
            getView().findViewById(R.id.tvOrdenContratoTitulo)
                .setBackgroundColor(ContextCompat.getColor(
                    requireContext(), colorResourceId));
            getView().findViewById(R.id.tvOrdenTrabajoRealizarTitulo)
                .setBackgroundColor(ContextCompat.getColor(
                    requireContext(), colorResourceId));
            getView().findViewById(R.id.tvOrdenDiagnosticoTitulo)
                .setBackgroundColor(ContextCompat.getColor(
                    requireContext(), colorResourceId));
        }
    }

    /**
     * Lists the order's employees, one text row each, showing the name followed by the employee
     * type in parentheses when that type is known.
     */
    public static class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.EmployeeViewHolder> {

        private final List<Employee> employees;
        private final DatabaseFacade database;

        EmployeeAdapter(List<Employee> employees, DatabaseFacade facade) {
            this.employees = employees;
            this.database = facade;
        }

        @Override
        public void onBindViewHolder(@NonNull EmployeeViewHolder holder, int position) {

            // A null entry in the list leaves the recycled row's previous text in place.
            Employee data = employees.get(position);

            if (data != null) {

                Section category;
                // Starts empty, so an employee without a name shows a blank row, and the type
                // lookup is skipped.
                String contentText = "";

                if (data.getName() != null && !data.getName().isEmpty()) {

                    contentText = data.getName();

                    // Recuperar tipo de empleado

                    database.open();
                    // The database is opened and closed for each bound row, because the facade
                    // passed in was closed after the fragment's queries.
                    category = data.getType(database);
                    database.close();

                    // The type is appended only when a category exists and its getType_id value is
                    // non-empty. Example: "Ana" with type "T1" becomes "Ana (T1)".
                    if (category != null && category.getType_id() != null && !category.getType_id().isEmpty()) {
                        contentText = contentText.concat(" (").concat(category.getType_id()).concat(")");
                    }
                }

                holder.nameView.setText(contentText);
            }
        }

        @NonNull
        @Override
        public EmployeeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_simple, parent, false);
            return new EmployeeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // The count comes from the list passed in at construction, so it matches the number of
            // rows bound.
            return employees.size();
        }

        public static class EmployeeViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;

            public EmployeeViewHolder(@NonNull View itemView) {

                super(itemView);

                // The holder caches the single text view of listitem_simple so onBindViewHolder
                // does not search the view tree again.
                this.nameView = itemView.findViewById(R.id.tvListItem);
            }
        }
    }

}
