/*
 * Shows a client's commercial conditions and lets the user edit them: tariff, payment method, tax,
 * currency, route, document valuation, size grouping, three discounts and credit, plus read-only
 * bank data and ERP reference. onCreate loads the Client by id, and onCreateView calls bindViews,
 * which loads the choice lists, locks every editable row and fills the labels through showCliente.
 * The edit button goes through toggleEdition: the first press unlocks the rows, and each row then
 * opens a RadioSelectionDialog or AmountDialog under a tag. onDialogResult and onAmountEntered
 * match that tag and update both the label and the in-memory cliente. The second press locks the
 * rows and writes cliente with updateClientTerms, while cancelEdition reloads the stored client
 * instead. Every change of edit state is reported to the host activity as a Bundle through
 * FragmentInteractionListener.
 */
package es.brasalor.mobile.features.clients.ui;

import app.clients.Client;
import app.clients.Route;
import app.database.DatabaseFacade;
import app.dialog.AmountDialog;
import app.dialog.RadioSelectionDialog;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.TaxRate;
import app.document.model.PaymentMethod;
import app.document.model.PriceList;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.listener.FragmentInteractionListener;

import es.brasalor.mobile.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Implements AmountDialog.AmountDialogListener so that onClick can pass itself to
 * AmountDialog.setListener, which sends the entered amounts back to onAmountEntered.
 * View.OnClickListener is what unlockFields registers on each condition row, and the edit and
 * cancel buttons are also dispatched through onClick by view id.
 */
public class ClienteTabCondicionesFragment extends Fragment implements
        View.OnClickListener, View.OnFocusChangeListener, AmountDialog.AmountDialogListener {

    /**
     * Widgets
     */
    private FragmentInteractionListener listener;
    /**
     * Scrolled back to the top by both unlockFields and lockFields, so each switch of mode starts
     * from the first row.
     */
    private NestedScrollView scrollView;

    /**
     * Each editable condition has three views: the clickable row, the value text and a pencil
     * icon. The row is enabled and the icon visible only while editing. unlockFields and
     * lockFields change all three together, and the text colour switches between primary_text and
     * default_text_color to show the mode.
     */
    private View tarifaLayout;
    private TextView tarifaText;
    private ImageView tarifaEditIcon;

    private View formaPagoLayout;
    private TextView formaPagoText;
    private ImageView formaPagoEditIcon;

    private View impuestoLayout;
    private TextView impuestoText;
    private ImageView impuestoEditIcon;

    private View monedaLayout;
    private TextView monedaText;
    private ImageView monedaEditIcon;

    private View rutaLayout;
    private TextView rutaText;
    private ImageView rutaEditIcon;

    private View valorarDocumentosLayout;
    private TextView valorarDocumentosText;
    private ImageView valorarDocumentosEditIcon;

    private View agruparTallajeLayout;
    private TextView agruparTallajeText;
    private ImageView agruparTallajeEditIcon;

    private View dtoLineaLayout;
    private TextView dtoLineaText;
    private ImageView dtoLineaEditIcon;

    private View dto1Layout;
    private TextView dto1Text;
    private ImageView dto1EditIcon;

    private View dto2Layout;
    private TextView dto2Text;
    private ImageView dto2EditIcon;

    private View creditoLayout;
    private TextView creditoText;
    private ImageView creditoEditIcon;

    /**
     * Read-only fields that no lock or unlock method touches. showCliente fills the bank texts,
     * falling back to info_sin_especificar when a value is null or empty, and writes the client
     * code into the ERP reference text.
     */
    private TextView referenciaErpText;
    private TextView bancoNombreText;
    private TextView bancoSwiftText;
    private TextView bancoIbanText;

    /**
     * Datos
     */
    private List<PriceList> tarifas;
    /**
     * The choice lists are rebuilt by bindViews each time the view is created. The branches in
     * onClick read them directly, so the rows can only be clicked after onCreateView has run.
     */
    private List<PaymentMethod> formasPago;
    private List<ArticuloPrecioInfo> monedas;
    /**
     * Holds the repository's default routes after an extra first entry that has a null code and
     * the "ninguna" label. That entry is how the route dialog offers "no route".
     */
    private List<Route> rutas;
    /**
     * Holds the repository's exemptions followed by one entry built with TaxRate.exempt(). Because
     * of that entry, the list is never empty once bindViews has run.
     */
    private List<TaxRate> impuestos;

    /**
     * base de datos
     */
    private DatabaseFacade repository;
    /**
     * Provides getMaxRate, which sizes the generated tariff list when the repository returns none,
     * and getCompanyPriceDecimals, which sets the decimals of the credit label in showCliente and
     * cancelEdition.
     */
    private AppSettings settings;

    /**
     * Modelos
     */
    private Client cliente;

    /**
     * Estado
     */
    private boolean isEditing;

    /* --------------------------------------------------------- */
    /* Eventos del ciclo de vida */
    /* --------------------------------------------------------- */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement FragmentInteractionListener, because sendTabBundle
        // delivers every edit-state and tab-host message through it. Any other host makes
        // attachment fail with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both singletons are needed before the client lookup below and before bindViews. onCreate
        // runs before onCreateView, so bindViews can use repository and settings without null
        // checks.
        repository = DatabaseFacade.getInstance(getContext());
        settings = AppSettings.getInstance(getContext());

        // obtener argumentos
        int cliId = 0;
        // Saved state takes precedence over getArguments(), so a recreated fragment reloads the client it
        // last showed. With neither source present, the id stays 0 and findAccount is asked for id
        // 0.
        if (savedInstanceState != null)
            cliId = savedInstanceState.getInt("cliente_autonum", 0);
        else if (getArguments() != null)
            cliId = getArguments().getInt("cliente_autonum", 0);

        // ir por el cliente
        this.repository.open();
        // cliente is set here before any view exists. bindViews later passes it to showCliente,
        // which leaves every label untouched when it is null.
        this.cliente = this.repository.findAccount(cliId);
        this.repository.close();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_cliente_tabcondiciones, container, false);

        // bindViews has to run before the saved edit mode is restored, because bindViews locks
        // every row. Calling unlockFields first would be undone straight away.
        bindViews(v);

        // Restores the mode onSaveInstanceState saved under "en_edicion". Without this, a fragment recreated while
        // editing would come back locked.
        if(savedInstanceState != null) {
            this.isEditing = savedInstanceState.getBoolean("en_edicion");
            if (isEditing)
                unlockFields();
        }
        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes sendTabBundle drop any later message instead of calling a
        // detached host.
        this.listener = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores 0 when no client is loaded, the same fallback onCreate uses when nothing was saved.
        outState.putInt("cliente_autonum", this.cliente != null ? this.cliente.getId() : 0);
        // onCreateView reads this flag back and calls unlockFields when it is true.
        outState.putBoolean("en_edicion", this.isEditing);
    }

    /* --------------------------------------------------------- */
    /* Métodos públicos */
    /* --------------------------------------------------------- */

    /**
     * Establece el cliente y actualiza la vista con sus datos.
     *
     * @param cliente    cliente seleccionado por usuario
     */
    public void setCliente(Client cliente) {
        // Replaces the model and rewrites the labels through showCliente, but leaves isEditing and
        // the row locks as they are. The views must already be bound, because showCliente writes
        // straight into the text fields.
        this.cliente = cliente;
        this.showCliente(cliente);
    }


    /* --------------------------------------------------------- */
    /* Callbacks */
    /* --------------------------------------------------------- */

    @Override
    public void onClick(View view) {
        // Each row opens a dialog whose tag is matched again in onDialogResult or
        // onAmountEntered. Renaming a tag here means renaming it there too.
        int id = view.getId();
        // btnEditarCampos is a toggle. When not editing it unlocks the rows, and when editing it
        // saves and locks them again (see toggleEdition).
        if (id == R.id.btnEditarCampos) {
            toggleEdition();
        } else if (id == R.id.btnCancelarEdicion) {
            // Discards the changes made through the dialogs by reloading the client from the
            // database.
            cancelEdition();
        } else if (id == R.id.lytClienteCondTarifa) {
            // The tariff dialog opens only when there is at least one tariff. This guard also
            // protects tarifaValue.get(0) below. An empty list makes the click do nothing.
            if (this.tarifas.size() > 0) {
                ArrayList<String> tarifaLabel = new ArrayList<>();
                ArrayList<String> tarifaValue = new ArrayList<>();

                for (int i=0; i<this.tarifas.size(); i++) {
                    PriceList tarifa = this.tarifas.get(i);

                    // flujo de datos
                    String name = String.format(getString(R.string.format_tarifa), tarifa.getId(),
                            tarifa.getName() == null || tarifa.getName().isEmpty() ?
                                    getString(R.string.info_sin_nombre) : tarifa.getName());
                    // Labels and values are built in parallel, so index i of both lists describes
                    // the same tariff. The value is the id as a string, and onDialogResult parses
                    // it back with Integer.parseInt. For example, id 3 with an empty name gives
                    // value "3" and a label built from format_tarifa, 3 and info_sin_nombre.
                    tarifaLabel.add(name);
                    tarifaValue.add(String.valueOf(tarifa.getId()));
                }

                // calcular el valor por defecto
                String defaultValue = tarifaValue.get(0);

                // obtener valor del cliente
                String value = (this.cliente.getTarifaId() != 0) ? String.valueOf(this.cliente.getTarifaId()) : defaultValue;
                // crear el diálogo
                RadioSelectionDialog dialogo = RadioSelectionDialog.newInstance(
                        getString(R.string.label_tarifa),
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        "dialog_seleccionar_tarifa",
                        tarifaLabel,
                        tarifaValue,
                        value,
                        null
                );

                // The preselected option is the client's tariff id. An id of 0 counts as unset and
                // falls back to the first list entry. The dialog goes to the activity's support
                // fragment manager, and its result is matched by the tag
                // "dialog_seleccionar_tarifa".
                dialogo.show(this.getActivity().getSupportFragmentManager(), "dialog_seleccionar_tarifa");
            }
        } else if (id == R.id.lytClienteCondDtoLinea) {
            // The dialog starts from the stored line discount. setListener routes the accepted
            // amount to onAmountEntered under this tag.
            AmountDialog dlg = AmountDialog.newInstance(getString(R.string.tvClienteCondicionesDtoLinea),
                    null,
                    this.cliente.getDtoLinea(),
                    -1,
                    2,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_insertar_dtolinea");
            // Without setListener the entered amount would not reach onAmountEntered, so the line
            // discount label and model would not change.
            dlg.setListener(this);
            // Amount dialogs go to the parent fragment manager, while the radio dialogs above use
            // the activity's support fragment manager.
            dlg.show(this.getParentFragmentManager(), "dialog_insertar_dtolinea");
        } else if (id == R.id.lytClienteCondDto1) {
            // Same dialog as the line discount: it starts from the stored first discount, and
            // onAmountEntered formats the result with format_cantidad_dto.
            AmountDialog dlg = AmountDialog.newInstance(getString(R.string.tvClienteCondicionesDto1),
                    null,
                    this.cliente.getDto1(),
                    -1,
                    2,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_insertar_dto1");
            dlg.setListener(this);
            dlg.show(this.getParentFragmentManager(), "dialog_insertar_dto1");
        } else if (id == R.id.lytClienteCondDto2) {
            // Same pattern for the second discount. Only the tag "dialog_insertar_dto2" tells the
            // result apart in onAmountEntered.
            AmountDialog dlg = AmountDialog.newInstance(getString(R.string.tvClienteCondicionesDto2),
                    null,
                    this.cliente.getDto2(),
                    -1,
                    2,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_insertar_dto2");
            dlg.setListener(this);
            dlg.show(this.getParentFragmentManager(), "dialog_insertar_dto2");
        } else if (id == R.id.lytClienteCondCredito) {
            // Credit uses the same dialog, but onAmountEntered formats it with
            // format_importe_euros_sep instead of the discount format.
            AmountDialog dlg = AmountDialog.newInstance(getString(R.string.tvClienteCondicionesCredito),
                    null,
                    this.cliente.getCredito(),
                    -1,
                    2,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_insertar_credito");
            dlg.setListener(this);
            dlg.show(this.getParentFragmentManager(), "dialog_insertar_credito");
        } else if (id == R.id.lytClienteCondFormaPago) {
            // The payment method dialog opens only when listAll returned at least one entry, so
            // the get(0) default below always has an element to read.
            if (this.formasPago.size() > 0) {
                ArrayList<String> fpagoLabel = new ArrayList<>();
                ArrayList<String> fpagoValue = new ArrayList<>();

                for (int i=0; i<this.formasPago.size(); i++) {
                    PaymentMethod fpago = this.formasPago.get(i);

                    // flujo de datos
                    fpagoLabel.add(fpago.getLabel() == null || fpago.getLabel().isEmpty() ?
                            String.valueOf(fpago.getCode()) : fpago.getLabel());
                    // The value is the numeric payment code as a string, which onDialogResult
                    // turns back into an int for findSchedule. When a method has no label, the
                    // label falls back to that same code.
                    fpagoValue.add(String.valueOf(fpago.getCode()));
                }

                // calcular el valor por defecto
                String defaultValue = fpagoValue.get(0);

                // obtener valor del cliente
                String value = (this.cliente.getFormaPagoId() != 0) ? String.valueOf(this.cliente.getFormaPagoId()) : defaultValue;
                // crear el diálogo
                RadioSelectionDialog dialogo = RadioSelectionDialog.newInstance(
                        getString(R.string.label_forma_pago),
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        "dialog_seleccionar_fpago",
                        fpagoLabel,
                        fpagoValue,
                        value,
                        null
                );

                // A client payment id of 0 counts as unset and preselects the first method in the
                // list.
                dialogo.show(this.getActivity().getSupportFragmentManager(), "dialog_seleccionar_fpago");
            }
        } else if (id == R.id.lytClienteCondMoneda) {
            // Currencies are keyed by their string code. Unlike tariffs and payment methods, the
            // code goes to findTrack in onDialogResult without being parsed.
            if (this.monedas.size() > 0) {
                ArrayList<String> monedasLabel = new ArrayList<>();
                ArrayList<String> monedasValue = new ArrayList<>();

                for (int i=0; i<this.monedas.size(); i++) {
                    ArticuloPrecioInfo moneda = this.monedas.get(i);

                    // flujo de datos
                    monedasLabel.add(moneda.getName() == null || moneda.getName().isEmpty() ? moneda.getCode() : moneda.getName());
                    // When a currency has no name, its code doubles as the label, so every option
                    // shows some text.
                    monedasValue.add(moneda.getCode());
                }

                // calcular el valor por defecto
                String defaultValue = monedasValue.get(0);

                // obtener valor del cliente
                String value = (this.cliente.getMonedaCode() != null) ? this.cliente.getMonedaCode() : defaultValue;
                // crear el diálogo
                RadioSelectionDialog dialogo = RadioSelectionDialog.newInstance(
                        getString(R.string.label_divisa),
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        "dialog_seleccionar_moneda",
                        monedasLabel,
                        monedasValue,
                        value,
                        null
                );

                // A null currency code on the client preselects the first currency.
                dialogo.show(this.getActivity().getSupportFragmentManager(), "dialog_seleccionar_moneda");
            }
        } else if (id == R.id.lytClienteCondImpuesto) {
            // bindViews always appends the exempt entry, so after the view is created this check
            // passes and the tax dialog always has at least one option.
            if (this.impuestos.size() > 0) {
                ArrayList<String> impuestosLabel = new ArrayList<>();
                ArrayList<String> impuestosValue = new ArrayList<>();

                for (int i=0; i<this.impuestos.size(); i++) {
                    TaxRate impuesto = this.impuestos.get(i);

                    // flujo de datos
                    final String code = String.format(this.getContext().getString(R.string.spinner_item_impuesto),
                                            impuesto.getCode(),
                                            NumberFormatter.formatFloatDecimal(impuesto.getMinGrade(), 2, true),
                                            NumberFormatter.formatFloatDecimal(impuesto.getMaxGrade(), 2, true));
                    // Each label fills spinner_item_impuesto with the code and the minimum and
                    // maximum grades at two decimals. The value is the bare code, which
                    // onDialogResult looks up with findByName or recognises as "EXENTO".
                    impuestosLabel.add(code);
                    impuestosValue.add(impuesto.getCode());
                }

                // calcular el valor por defecto
                String defaultValue = impuestosValue.get(0);

                // obtener valor del cliente
                String value = (this.cliente.getImpuestoCode() != null) ? this.cliente.getImpuestoCode() : defaultValue;
                // crear el diálogo
                RadioSelectionDialog dialogo = RadioSelectionDialog.newInstance(
                        getString(R.string.label_tipo_iva),
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        "dialog_seleccionar_impuesto",
                        impuestosLabel,
                        impuestosValue,
                        value,
                        null
                );

                dialogo.show(this.getActivity().getSupportFragmentManager(), "dialog_seleccionar_impuesto");
            }
        } else if (id == R.id.lytClienteCondRuta) {
            // rutas always starts with the "ninguna" entry, so this branch runs whenever the view
            // exists, even when the repository has no routes.
            if (this.rutas.size() > 0) {
                ArrayList<String> rutasLabel = new ArrayList<>();
                ArrayList<String> rutasValue = new ArrayList<>();

                for (int i=0; i<this.rutas.size(); i++) {
                    Route ruta = this.rutas.get(i);

                    // flujo de datos
                    rutasLabel.add(ruta.getDescription() == null || ruta.getDescription().isEmpty() ? ruta.getCode() : ruta.getDescription());
                    // For the first entry this adds a null value. onDialogResult relies on that
                    // null to store "no route".
                    rutasValue.add(ruta.getCode());
                }

                // calcular el valor por defecto
                String defaultValue = rutasValue.get(0); // el primero siempre ninguna

                // obtener valor del cliente
                String value = (this.cliente.getRutaCode() != null) ? this.cliente.getRutaCode() : defaultValue;
                // crear el diálogo
                RadioSelectionDialog dialogo = RadioSelectionDialog.newInstance(
                        getString(R.string.label_ruta_tipo),
                        getString(R.string.boton_aceptar),
                        getString(R.string.boton_cancelar),
                        "dialog_seleccionar_ruta",
                        rutasLabel,
                        rutasValue,
                        value,
                        null
                );

                dialogo.show(this.getActivity().getSupportFragmentManager(), "dialog_seleccionar_ruta");
            }
        } else if (id == R.id.lytClienteCondValorarDocumentos) {
            // The label and value arrays come from resources and must keep the same length and
            // order. The values have to include "no", "precios" and "si", because those are the
            // only strings onClick preselects and onDialogResult maps back to numbers.
            String[] automaticsLabel = getResources().getStringArray(R.array.opcion_documento_albaranes_valorados_cliente);

            String[] automaticsValue = getResources().getStringArray(R.array.opcion_documento_albaranes_valorados_valores);

            ArrayList<String> resultadosLabel;
            ArrayList<String> resultadosValue;

            // flujo de datos
            resultadosLabel = new ArrayList<>(Arrays.asList(automaticsLabel));
            resultadosValue = new ArrayList<>(Arrays.asList(automaticsValue));

            // calcular el valor por defecto
            String defaultValue = "no";

            // obtener valor del cliente
            String value;
            // Maps the stored number to a dialog value: 0 gives "no" and 1 gives "precios". Any
            // other number, such as 2 or an unexpected 5, preselects "si".
            switch (this.cliente.getValorarDocumentos()) {
                case 0 : value = defaultValue; break;
                case 1 : value = "precios"; break;
                default: value = "si"; break;
            }

            // crear el diálogo
            RadioSelectionDialog dialogo = RadioSelectionDialog.newInstance(
                    getString(R.string.tvClienteCondicionesValorarDocumentos),
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_seleccionar_valorar",
                    resultadosLabel,
                    resultadosValue,
                    value,
                    null
            );

            dialogo.show(this.getActivity().getSupportFragmentManager(), "dialog_seleccionar_valorar");
        } else if (id == R.id.lytClienteCondAgruparTallaje) {
            // The grouping arrays follow the same rule: parallel label and value lists whose
            // values include "horizontal", "vertical" and "no".
            String[] tallajeLabel = getResources().getStringArray(R.array.opcion_documento_general_agrupar_detlineas_cliente);
            String[] tallajeValue = getResources().getStringArray(R.array.opcion_documento_general_agrupar_detlineas_valores);

            ArrayList<String> resultadosLabel;
            ArrayList<String> resultadosValue;

            // flujo de datos
            resultadosLabel = new ArrayList<>(Arrays.asList(tallajeLabel));
            resultadosValue = new ArrayList<>(Arrays.asList(tallajeValue));

            // calcular el valor por defecto
            String defaultValue = "horizontal";

            // obtener valor del cliente
            String value;

            // Maps the stored number to a dialog value: 1 gives "vertical" and 2 gives "no". Both
            // 0 and any other number, for example 7, fall back to "horizontal".
            switch (this.cliente.getFormatoDocDetlin()) {
                case 1 : value = "vertical"; break;
                case 2 : value = "no"; break;
                case 0 :
                default: value = defaultValue; break;
            }

            // crear el diálogo
            RadioSelectionDialog dialogo = RadioSelectionDialog.newInstance(
                    getString(R.string.tvClienteCondicionesAgruparTallaje),
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_seleccionar_tallaje",
                    resultadosLabel,
                    resultadosValue,
                    value,
                    null
            );

            dialogo.show(this.getActivity().getSupportFragmentManager(), "dialog_seleccionar_tallaje");
        }
    }


    /**
     * Does nothing, so focus changes have no effect on this tab.
     */
    @Override
    public void onFocusChange(View view, boolean b) {

    }

    /**
     * Handles a choice from a radio dialog, keyed by the same tags that onClick passes to
     * RadioSelectionDialog. Each case updates the label and the in-memory cliente only. Nothing is
     * written to the database until toggleEdition saves. value2 is not read.
     */
    protected void onDialogResult(String dialogTag, String value, String value2) {
        switch (dialogTag) {
        case "dialog_seleccionar_tarifa" : {
            // obtener tarifa
            this.repository.open();
            // The value is the tariff id as a string, for example "3" becomes 3. The label is
            // rewritten only when findProfile finds the tariff; otherwise it keeps its previous
            // text. The model gets the parsed id either way.
            PriceList profile = this.repository.findProfile(Integer.parseInt(value));
            this.repository.close();

            // actualizar view
            if (profile != null) {
                // formar el nombre de la tarifa - flujo de datos
                final String descripcion = String.format(getString(R.string.format_tarifa), profile.getId(),
                        profile.getName() == null || profile.getName().isEmpty() ? getString(R.string.info_sin_nombre) : profile.getName());

                this.tarifaText.setText(descripcion);
            }

            // actualizar el modelo
            this.cliente.setTarifa(Integer.parseInt(value));
            break;
        }
        case "dialog_seleccionar_fpago": {
            // obtener el repo
            this.repository.open();
            // The payment value is the numeric code put into fpagoValue by onClick, so it parses
            // back to the int that findSchedule takes.
            PaymentMethod formaPago = this.repository.findSchedule(Integer.parseInt(value));
            this.repository.close();

            // actualizar view
            this.formaPagoText.setText(formaPago.getLabel());

            // actualizar el modelo
            this.cliente.setFormaPago(formaPago.getCode());
            break;
        }
        case "dialog_seleccionar_moneda": {
            // obtener moneda
            this.repository.open();
            // The currency code from the dialog goes to findTrack unchanged. The label uses the
            // name, or the code when the name is null or empty.
            ArticuloPrecioInfo moneda = this.repository.findTrack(value);
            this.repository.close();

            // actualizar la vista
            this.monedaText.setText(moneda.getName() == null || moneda.getName().isEmpty() ? moneda.getCode() : moneda.getName());

            // actualizar modelo
            this.cliente.setMoneda(moneda.getCode());
            break;
        }
        case "dialog_seleccionar_ruta": {
            // A null value comes from choosing the first "ninguna" entry, whose code is null. That
            // branch stores a null route and shows the "ninguna" text without querying the
            // repository.
            if (value != null) {
                // obtener la ruta
                this.repository.open();
                Route ruta = this.repository.getByKey(value);
                this.repository.close();

                // actualizar la vista
                this.rutaText.setText(ruta.getDescription() == null || ruta.getDescription().isEmpty() ?
                        ruta.getCode() : ruta.getDescription());

                // actualizar el modelo
                this.cliente.setRuta(ruta.getCode());
            } else {
                // fuerza la vacia
                this.rutaText.setText(getString(R.string.ninguna));
                // actualizar el modelo
                this.cliente.setRuta(null);
            }

            break;
        }
        // An "EXENTO" value is rebuilt with TaxRate.exempt() without opening the repository. Any
        // other code is looked up with findByName. The label is then formatted the same way as the
        // options in onClick.
        case "dialog_seleccionar_impuesto": {
            // obtener el repo
            TaxRate impuesto;

            // "EXENTO" bypasses the repository and is built with TaxRate.exempt(), the same
            // factory bindViews uses for the extra list entry.
            if (value.equals("EXENTO")) {
                impuesto = TaxRate.exempt();
            } else {
                this.repository.open();
                impuesto = this.repository.findByName(value);
                this.repository.close();
            }

            // actualizar la view
            String impuestoText = String.format(getString(R.string.spinner_item_impuesto),
                    impuesto.getCode(),
                    NumberFormatter.formatFloatDecimal(impuesto.getMinGrade(), 2, true),
                    NumberFormatter.formatFloatDecimal(impuesto.getMaxGrade(), 2, true));
            this.impuestoText.setText(impuestoText);

            // actualizar el modelo
            this.cliente.setImpuesto(impuesto.getCode());
            break;
        }
        case "dialog_seleccionar_valorar": {
            // Maps the chosen value back to a number: "si" gives 2, "no" gives 0 and "precios"
            // gives 1. These are the same numbers showCliente and cancelEdition display. A value
            // outside these three leaves both the label and the model unchanged.
            switch (value) {
                case "si":
                    // actualizar la vista
                    this.valorarDocumentosText.setText(getString(R.string.valor_documento_albaranes_valorados_si));
                    // actualizar el modelo
                    this.cliente.setValorarDocumentos(2);
                    break;
                case "no" :
                    // actualizar la vista
                    this.valorarDocumentosText.setText(getString(R.string.valor_documento_albaranes_valorados_no));
                    // actualizar el modelo
                    this.cliente.setValorarDocumentos(0);
                    break;
                case "precios" :
                    // actualizar la vista
                    this.valorarDocumentosText.setText(getString(R.string.valor_documento_albaranes_valorados_solo_precios));
                    // actualizar el modelo
                    this.cliente.setValorarDocumentos(1);
                    break;
            }
            break;
        }
        case "dialog_seleccionar_tallaje": {
            // Stores 1 for "vertical", 2 for "no" and 0 for "horizontal" through setStateCode, and
            // updates the label with the matching text. Any other string changes nothing.
            switch (value) {
                case "vertical":
                    // actualizar la vista
                    this.agruparTallajeText.setText(getString(R.string.valor_documento_general_agrupar_detlineas_vertical));
                    // actualizar el modelo
                    this.cliente.setStateCode(1);
                    break;
                case "no" :
                    // actualizar la vista
                    this.agruparTallajeText.setText(getString(R.string.valor_documento_general_agrupar_detlineas_no));
                    // actualizar el modelo
                    this.cliente.setStateCode(2);
                    break;
                case "horizontal" :
                    // actualizar la vista
                    this.agruparTallajeText.setText(getString(R.string.valor_documento_general_agrupar_detlineas_horizontal));
                    // actualizar el modelo
                    this.cliente.setStateCode(0);
                    break;
            }
            break;
        }
        }
    }

    /**
     *
     * @param tag       tag
     * @param amount    cantidad seleccionada
     */
    @Override
    public void onAmountEntered(String tag, BigDecimal amount, Bundle params) {
        // Matches the tags set in onClick for the amount dialogs. The label shows the BigDecimal
        // with two decimals, while the model gets it as a float through floatValue, so any
        // precision a float cannot hold is lost in the stored value. Unknown tags are ignored.
        switch (tag) {

            case "dialog_insertar_dtolinea" : {
                // setear el valor en la view
                this.dtoLineaText.setText(
                        String.format(getString(R.string.format_cantidad_dto), NumberFormatter.formatDecimal(amount, 2, true))
                );
                // actualizar el modelo
                this.cliente.setDtoLinea(amount.floatValue());
                break;
            }
            case "dialog_insertar_dto1": {
                // setear el valor en la view
                this.dto1Text.setText(
                        String.format(getString(R.string.format_cantidad_dto), NumberFormatter.formatDecimal(amount, 2, true))
                );
                // actualizar el modelo
                this.cliente.setDto1(amount.floatValue());
                break;
            }
            case "dialog_insertar_dto2": {
                // setear el valor en la view
                this.dto2Text.setText(
                        String.format(getString(R.string.format_cantidad_dto), NumberFormatter.formatDecimal(amount, 2, true))
                );
                // actualizar el modelo
                this.cliente.setDto2(amount.floatValue());
                break;
            }
            // Credit uses the currency format format_importe_euros_sep instead of the discount
            // format. Like the discounts, it stays in memory until toggleEdition saves it.
            case "dialog_insertar_credito": {
                // setear el valor en la view
                this.creditoText.setText(
                        String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(amount, 2, true))
                );
                // actualizar el modelo
                this.cliente.setCredito(amount.floatValue());
                break;
            }
        }
    }

    /* --------------------------------------------------------- */
    /* Funciones privadas */
    /* --------------------------------------------------------- */

    // Enlaza las vistas con las variables
    private void bindViews(View view) {
        // scroll view
        this.scrollView = view.findViewById(R.id.svClienteCondiciones);
        // tarifa
        this.tarifaLayout = view.findViewById(R.id.lytClienteCondTarifa);
        this.tarifaText = view.findViewById(R.id.tvClienteCondTarifa);
        this.tarifaEditIcon = view.findViewById(R.id.imgClienteCondTarifaEdit);
        // forma de pago
        this.formaPagoLayout = view.findViewById(R.id.lytClienteCondFormaPago);
        this.formaPagoText = view.findViewById(R.id.tvClienteCondFormaPago);
        this.formaPagoEditIcon = view.findViewById(R.id.imgClienteCondFormaPagoEdit);
        // impuestos
        this.impuestoLayout = view.findViewById(R.id.lytClienteCondImpuesto);
        this.impuestoText = view.findViewById(R.id.tvClienteCondImpuesto);
        this.impuestoEditIcon = view.findViewById(R.id.imgClienteCondImpuestoEdit);
        // moneda
        this.monedaLayout = view.findViewById(R.id.lytClienteCondMoneda);
        this.monedaText = view.findViewById(R.id.tvClienteCondMoneda);
        this.monedaEditIcon = view.findViewById(R.id.imgClienteCondMonedaEdit);
        // ruta
        this.rutaLayout = view.findViewById(R.id.lytClienteCondRuta);
        this.rutaText = view.findViewById(R.id.tvClienteCondRuta);
        this.rutaEditIcon = view.findViewById(R.id.imgClienteCondRutaEdit);
        // Valorar documentos a cliente
        this.valorarDocumentosLayout = view.findViewById(R.id.lytClienteCondValorarDocumentos);
        this.valorarDocumentosText = view.findViewById(R.id.tvClienteCondValorarDocumentos);
        this.valorarDocumentosEditIcon = view.findViewById(R.id.imgClienteCondValorarDocumentosEdit);
        // Agrupar tallaje
        this.agruparTallajeLayout = view.findViewById(R.id.lytClienteCondAgruparTallaje);
        this.agruparTallajeText = view.findViewById(R.id.tvClienteCondAgruparTallaje);
        this.agruparTallajeEditIcon = view.findViewById(R.id.imgClienteCondAgruparTallajeEdit);
        // descuentos
        this.dtoLineaLayout = view.findViewById(R.id.lytClienteCondDtoLinea);
        this.dtoLineaText = view.findViewById(R.id.tvClienteCondDtoLinea);
        this.dtoLineaEditIcon = view.findViewById(R.id.imgClienteCondDtoLineaEdit);
        this.dto1Layout = view.findViewById(R.id.lytClienteCondDto1);
        this.dto1Text = view.findViewById(R.id.tvClienteCondDto1);
        this.dto1EditIcon = view.findViewById(R.id.imgClienteCondDto1Edit);
        this.dto2Layout = view.findViewById(R.id.lytClienteCondDto2);
        this.dto2Text = view.findViewById(R.id.tvClienteCondDto2);
        this.dto2EditIcon = view.findViewById(R.id.imgClienteCondDto2Edit);
        // credito
        this.creditoLayout = view.findViewById(R.id.lytClienteCondCredito);
        this.creditoText = view.findViewById(R.id.tvClienteCondCredito);
        this.creditoEditIcon = view.findViewById(R.id.imgClienteCondCreditoEdit);
        // referencia ERP
        this.referenciaErpText = view.findViewById(R.id.tvClienteCondRefeferenciaERP);
        // datos bancarios
        this.bancoNombreText = view.findViewById(R.id.tvBancoNombre);
        this.bancoSwiftText = view.findViewById(R.id.tvBancoSwift);
        this.bancoIbanText = view.findViewById(R.id.tvBancoIban);

        // actualizar los diccionarios
        this.repository.open();
        // Loads all choice lists in one session between open and close, so onClick can build its
        // dialogs without touching the database.
        this.formasPago = this.repository.listAll();
        this.impuestos = this.repository.listExemptions();
        TaxRate exento = TaxRate.exempt();
        // Appends the exempt rate after the stored exemptions. It is the last tax option and is
        // handled without a lookup by the "EXENTO" branch in onDialogResult.
        this.impuestos.add(exento);
        this.monedas = this.repository.listTracks();
        this.rutas = new ArrayList<>();
        // A Route with a null code and the "ninguna" label is placed first. The existing comment
        // in onClick relies on this when it treats the first route as "none".
        this.rutas.add(new Route(null, getString(R.string.ninguna), 0, 0L)); // ningún valor en la ruta
        this.rutas.addAll(this.repository.listDefaults());

        // Tariffs are listed by the "numero" label. When none come back, the block below generates
        // a numbered list instead.
        this.tarifas = this.repository.listByLabel("numero");
        this.repository.close();

        if (this.tarifas.size() == 0) {
            int maxTarifas = this.settings.getMaxRate();
            // añadir las tarifas de defecto
            for (int i=0; i<maxTarifas; i++) {
                // Generates getMaxRate tariffs with ids from 0 to max minus one. For example, a
                // maximum of 3 gives ids 0, 1 and 2, named through format_tarifa with "TARIFA 0",
                // "TARIFA 1" and "TARIFA 2". With a maximum of 0 the list stays empty and the
                // tariff row does nothing when clicked.
                PriceList tarifa = new PriceList(i, String.format(getString(R.string.format_tarifa), i, "TARIFA " + i));
                this.tarifas.add(tarifa);
            }
        }

        // ocultar el botón de la tarifa
        this.tarifaLayout.setEnabled(false);
        // Every editable row starts disabled with its icon hidden. No click listener is set here,
        // so the rows only respond after unlockFields registers this fragment on them.
        this.tarifaEditIcon.setVisibility(View.GONE);

        // ocultar icon de editar descuentos
        this.dtoLineaLayout.setEnabled(false);
        this.dtoLineaEditIcon.setVisibility(View.GONE);
        this.dto1Layout.setEnabled(false);
        this.dto1EditIcon.setVisibility(View.GONE);
        this.dto2Layout.setEnabled(false);
        this.dto2EditIcon.setVisibility(View.GONE);

        // ocultar icon de editar credito
        this.creditoLayout.setEnabled(false);
        this.creditoEditIcon.setVisibility(View.GONE);

        // ocultar icon de editar forma de pago
        this.formaPagoLayout.setEnabled(false);
        this.formaPagoEditIcon.setVisibility(View.GONE);

        // ocultar icon de editar impuesto
        this.impuestoLayout.setEnabled(false);
        this.impuestoEditIcon.setVisibility(View.GONE);

        // ocultar icon de editar moneda
        this.monedaLayout.setEnabled(false);
        this.monedaEditIcon.setVisibility(View.GONE);

        // ocultar icon de editar ruta
        this.rutaLayout.setEnabled(false);
        this.rutaEditIcon.setVisibility(View.GONE);

        // ocultar icon de editar valorar documentos
        this.valorarDocumentosLayout.setEnabled(false);
        this.valorarDocumentosEditIcon.setVisibility(View.GONE);

        // ocultar icon de editar agrupar tallaje
        this.agruparTallajeLayout.setEnabled(false);
        // The grouping row is the last to be locked. Once all rows are locked, showCliente fills
        // their labels from cliente.
        this.agruparTallajeEditIcon.setVisibility(View.GONE);

        // cargar los datos de la ficha
        this.showCliente(this.cliente);
    }


    /**
     * Carga de datos del propiedad a la vista.
     *
     * @param cliente cliente del usuario
     */
    private void showCliente(Client cliente) {
        // A null client leaves every label as it is in the layout. Lookups go through the Client
        // accessors with the repository opened just above.
        if (cliente != null) {
            // abrir acceso a base de datos
            this.repository.open();

            // obtener la tarifa
            PriceList tarifa = cliente.getPriceList(this.repository);
            // Without a tariff record the label keeps whatever text it had. cancelEdition writes a
            // generated "TARIFA n" text in that case instead.
            if (tarifa != null) {
                // componer el valor
                String labelName = String.format(
                        getString(R.string.format_tarifa),
                        tarifa.getId(),
                        tarifa.getName() != null && !tarifa.getName().isEmpty() ? tarifa.getName() : getString(R.string.info_sin_nombre));
                // establecer el valor
                this.tarifaText.setText(labelName);
            }

            // formatear el valor del descuento en línea
            this.dtoLineaText.setText(String.format(getString(R.string.format_cantidad_dto),
                    NumberFormatter.formatFloat(cliente.getDtoLinea(), 2, true)));
            // formatear el valor del 1º descuento
            this.dto1Text.setText(String.format(getString(R.string.format_cantidad_dto),
                    NumberFormatter.formatFloat(cliente.getDto1(), 2, true)));
            // formatear el valor del 2º descuento
            this.dto2Text.setText(String.format(getString(R.string.format_cantidad_dto),
                    NumberFormatter.formatFloat(cliente.getDto2(), 2, true)));
            // formatear el valor de la cantidad de crédito
            BigDecimal valorCredito = NumberFormatter.doubleToScaledBigDecimal(cliente.getCredito(), this.settings.getCompanyPriceDecimals());
            // Credit is first scaled to the company's price decimals with doubleToScaledBigDecimal
            // and then formatted with that same count. With 3 decimals the label has three places,
            // whereas the amount dialog and onAmountEntered use 2.
            String creditoEuros = String.format(
                    getString(R.string.format_importe_euros_sep),
                    NumberFormatter.formatDouble(valorCredito.doubleValue(), this.settings.getCompanyPriceDecimals(), true));
            this.creditoText.setText(creditoEuros);
            // forma de pago
            PaymentMethod fpago = cliente.getPaymentMethod(this.repository);
            // The payment label falls back to the numeric code when the method has no label, the
            // same fallback the dialog options use.
            if (fpago != null) {
                // formar nombre
                final String modoVenta = fpago.getLabel() != null && !fpago.getLabel().isEmpty() ?
                        fpago.getLabel() : String.valueOf(fpago.getCode());

                // actualizar la vista
                this.formaPagoText.setText(modoVenta);
            }

            // obtener el impuesto del cliente
            TaxRate exemption = cliente.getExemption(this.repository);
            // The tax label is built in the same format as the tax dialog options: code, then the
            // minimum and maximum grades with two decimals.
            if (exemption != null) {
                // actualizar la tributación
                String impuestoText =  String.format(getString(R.string.spinner_item_impuesto),
                        exemption.getCode(),
                        NumberFormatter.formatFloatDecimal(exemption.getMinGrade(), 2, true),
                        NumberFormatter.formatFloatDecimal(exemption.getMaxGrade(), 2, true));
                // setear el valor
                this.impuestoText.setText(impuestoText);
            }

            // actualizar la moneda
            ArticuloPrecioInfo moneda = cliente.getTrack(this.repository);
            if (moneda != null) {
                // actualizar la moneda
                this.monedaText.setText(moneda.getName() == null || moneda.getName().isEmpty() ?
                        moneda.getCode() :
                        moneda.getName());
            }
            // actualizar la ruta
            Route route = cliente.getRoute(this.repository);
            // A client without a route shows the "ninguna" text, which matches the null first
            // entry in the route dialog.
            if (route != null) {
                // actualizar la vista
                this.rutaText.setText(route.getDescription() == null || route.getDescription().isEmpty() ?
                        route.getCode() :
                        route.getDescription());
            } else {
                this.rutaText.setText(getString(R.string.ninguna));
            }

            // actualizar el nombre del banco
            if (cliente.getBancoNombre() != null && !cliente.getBancoNombre().isEmpty()) {
                // Each bank field shows info_sin_especificar when it is null or empty, so the
                // three rows never show blank.
                this.bancoNombreText.setText(cliente.getBancoNombre());
            } else {
                this.bancoNombreText.setText(getString(R.string.info_sin_especificar));
            }
            // actualizar el código swift del banco
            if (cliente.getBancoSwift() != null && !cliente.getBancoSwift().isEmpty()) {
                this.bancoSwiftText.setText(cliente.getBancoSwift());
            } else {
                this.bancoSwiftText.setText(getString(R.string.info_sin_especificar));
            }
            // actualizar el código iban del banco
            if (cliente.getBancoIban() != null && !cliente.getBancoIban().isEmpty()) {
                this.bancoIbanText.setText(cliente.getBancoIban());
            } else {
                this.bancoIbanText.setText(getString(R.string.info_sin_especificar));
            }

            // actualizar configuración de valoración de albaranes
            switch (cliente.getValorarDocumentos()) {
                // Shows 1 as "only prices", 2 as "yes" and 0 as "no". Any other number leaves the
                // label unchanged here, although onClick would preselect "si" for it.
                case 1 :
                    this.valorarDocumentosText.setText(getString(R.string.valor_documento_albaranes_valorados_solo_precios));
                    break;
                case 2 :
                    this.valorarDocumentosText.setText(getString(R.string.valor_documento_albaranes_valorados_si));
                    break;
                case 0 : {
                    this.valorarDocumentosText.setText(getString(R.string.valor_documento_albaranes_valorados_no));
                    break;
                }
            }

            // actualizar configuración de agrupar tallaje
            switch (cliente.getFormatoDocDetlin()) {
                // Shows 1 as vertical, 2 as no grouping and 0 as horizontal. Other numbers keep
                // the existing label, while onClick treats them as horizontal.
                case 1: {
                    this.agruparTallajeText.setText(getString(R.string.valor_documento_general_agrupar_detlineas_vertical));
                    break;
                }
                case 2: {
                    this.agruparTallajeText.setText(getString(R.string.valor_documento_general_agrupar_detlineas_no));
                    break;
                }
                case 0:
                    this.agruparTallajeText.setText(getString(R.string.valor_documento_general_agrupar_detlineas_horizontal));
                    break;
            }

            // mostrar la referencia ERP
            this.referenciaErpText.setText(String.valueOf(cliente.getCode()));
        }

    }

    /* --------------------------------------------------------- */
    /* Funciones de comunicación (Bundle) */
    /* --------------------------------------------------------- */

    private void unlockFields() {
        // Enables each editable row, registers this fragment as its click listener, shows the icon
        // and switches the text to primary_text. The steps after the rows tell the host to disable
        // tab switching and then report the new edit state.
        this.tarifaLayout.setEnabled(true);
        this.tarifaLayout.setOnClickListener(this);
        this.tarifaEditIcon.setVisibility(View.VISIBLE);
        this.tarifaText.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));
        // mostrar el elementos de descuentos
        this.dtoLineaLayout.setEnabled(true);
        this.dtoLineaLayout.setOnClickListener(this);
        this.dtoLineaEditIcon.setVisibility(View.VISIBLE);
        this.dtoLineaText.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));
        this.dto1Layout.setEnabled(true);
        this.dto1Layout.setOnClickListener(this);
        this.dto1EditIcon.setVisibility(View.VISIBLE);
        this.dto1Text.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));
        this.dto2Layout.setEnabled(true);
        this.dto2Layout.setOnClickListener(this);
        this.dto2EditIcon.setVisibility(View.VISIBLE);
        this.dto2Text.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));

        // mostrar elementos de credito
        this.creditoLayout.setEnabled(true);
        this.creditoLayout.setOnClickListener(this);
        this.creditoEditIcon.setVisibility(View.VISIBLE);
        this.creditoText.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));

        // mostrar elementos de forma de pago
        this.formaPagoLayout.setEnabled(true);
        this.formaPagoLayout.setOnClickListener(this);
        this.formaPagoEditIcon.setVisibility(View.VISIBLE);
        this.formaPagoText.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));

        // mostrar elementos de impuestos
        this.impuestoLayout.setEnabled(true);
        this.impuestoLayout.setOnClickListener(this);
        this.impuestoEditIcon.setVisibility(View.VISIBLE);
        this.impuestoText.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));

        // mostrar elementos de moneda
        this.monedaLayout.setEnabled(true);
        this.monedaLayout.setOnClickListener(this);
        this.monedaEditIcon.setVisibility(View.VISIBLE);
        this.monedaText.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));

        // mostrar elementos de ruta
        this.rutaLayout.setEnabled(true);
        this.rutaLayout.setOnClickListener(this);
        this.rutaEditIcon.setVisibility(View.VISIBLE);
        this.rutaText.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));

        // mostrar elementos de valorar albaranes
        this.valorarDocumentosLayout.setEnabled(true);
        this.valorarDocumentosLayout.setOnClickListener(this);
        this.valorarDocumentosEditIcon.setVisibility(View.VISIBLE);
        this.valorarDocumentosText.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));

        // mostrar elementos de agrupar tallaje
        this.agruparTallajeLayout.setEnabled(true);
        this.agruparTallajeLayout.setOnClickListener(this);
        this.agruparTallajeEditIcon.setVisibility(View.VISIBLE);
        this.agruparTallajeText.setTextColor(ContextCompat.getColor(getContext(),R.color.primary_text));

        // desactivar tabhost
        this.sendTabhostEnabled(false);

        // Scrolling to the top before the state messages are sent makes editing start at the first
        // row.
        this.scrollView.smoothScrollTo(0,0);

        // actualizar el estado
        this.isEditing = true;

        // informar del estado
        Bundle params = new Bundle();
        // The edit-state message carries CLI_ACCION "cliente_edicion" and the flag under
        // "cliente_isEditando". isEditing is set just above, so the host receives true here.
        params.putString("CLI_ACCION", "cliente_edicion");
        params.putBoolean("cliente_isEditando", isEditing);

        // enviar la información al padre
        this.sendTabBundle(params);
    }

    /**
     * Reloads the client by its current id, which throws away every change made through the
     * dialogs, then rewrites each editable label from the stored record and locks the rows. It
     * needs a loaded cliente, because getId() is read before the reload.
     */
    public void cancelEdition() {
        this.repository.open();
        this.cliente = this.repository.findAccount(this.cliente.getId());
        // obtener la tarifa
        PriceList tarifa = cliente.getPriceList(this.repository);
        if (tarifa != null) {
            // componer el valor
            String labelName = String.format(
                    getString(R.string.format_tarifa),
                    tarifa.getId(),
                    tarifa.getName() != null && !tarifa.getName().isEmpty() ? tarifa.getName() : getString(R.string.info_sin_nombre));
            // establecer el valor
            this.tarifaText.setText(labelName);
        } else {
            // When no tariff record matches, the label is built from the stored id. For example,
            // id 2 gives format_tarifa filled with 2 and "TARIFA 2", the same text bindViews
            // generates for default tariffs.
            this.tarifaText.setText(String.format(getString(R.string.format_tarifa), cliente.getTarifaId(), "TARIFA " + cliente.getTarifaId()));
        }

        // formatear el valor del descuento en línea
        this.dtoLineaText.setText(String.format(getString(R.string.format_cantidad_dto),
                NumberFormatter.formatFloat(cliente.getDtoLinea(), 2, true)));
        // formatear el valor del 1º descuento
        this.dto1Text.setText(String.format(getString(R.string.format_cantidad_dto),
                NumberFormatter.formatFloat(cliente.getDto1(), 2, true)));
        // formatear el valor del 2º descuento
        this.dto2Text.setText(String.format(getString(R.string.format_cantidad_dto),
                NumberFormatter.formatFloat(cliente.getDto2(), 2, true)));
        // formatear el valor de la cantidad de crédito
        this.creditoText.setText(String.format(getString(R.string.format_importe_euros_sep),
                NumberFormatter.formatDouble(cliente.getCredito(), this.settings.getCompanyPriceDecimals(), true)));
        // forma de pago
        PaymentMethod fpago = cliente.getPaymentMethod(this.repository);
        // Unlike showCliente, the payment label here uses getLabel() without falling back to the
        // code.
        if (fpago != null) {
            // actualizar la vista
            this.formaPagoText.setText(fpago.getLabel());
        }

        // obtener el impuesto
        if (cliente.getImpuestoCode() != null) {
            // Tax and currency are looked up only when the client has a code. With a null code the
            // label keeps the text set during editing.
            TaxRate exemption = cliente.getExemption(this.repository);
            if (exemption != null) {
                // actualizar vista de impuestos
                this.impuestoText.setText(String.format(getString(R.string.spinner_item_impuesto),
                        exemption.getCode(),
                        NumberFormatter.formatFloatDecimal(exemption.getMinGrade(), 2, true),
                        NumberFormatter.formatFloatDecimal(exemption.getMaxGrade(), 2, true)));
            }
        }

        // obtener la moneda
        if (cliente.getMonedaCode() != null) {
            ArticuloPrecioInfo moneda = cliente.getTrack(this.repository);
            if (moneda != null) {
                // actualizar la vista de la moneda
                this.monedaText.setText(moneda.getName() == null || moneda.getName().isEmpty() ?
                        moneda.getCode() :
                        moneda.getName());
            }
        }

        // actualizar la ruta
        Route route = cliente.getRoute(this.repository);
        if (route != null) {
            // actualizar la vista
            this.rutaText.setText(route.getDescription() == null || route.getDescription().isEmpty() ?
                    route.getCode() :
                    route.getDescription());
        } else {
            this.rutaText.setText(getString(R.string.ninguna));
        }

        // actualizar valorar documentos
        switch (cliente.getValorarDocumentos()) {
            case 0:
                this.valorarDocumentosText.setText(getString(R.string.valor_documento_albaranes_valorados_no));
                break;
                case 1:
                    this.valorarDocumentosText.setText(getString(R.string.valor_documento_albaranes_valorados_solo_precios));
                    break;
            case 2:
                this.valorarDocumentosText.setText(getString(R.string.valor_documento_albaranes_valorados_si));
                break;
        }

        // Same mapping as showCliente: 0 horizontal, 1 vertical, 2 no grouping. Other numbers
        // leave the label as it is.
        switch (cliente.getFormatoDocDetlin()) {
            case 0: this.agruparTallajeText.setText(getString(R.string.valor_documento_general_agrupar_detlineas_horizontal)); break;
                case 1:
                    this.agruparTallajeText.setText(getString(R.string.valor_documento_general_agrupar_detlineas_vertical));
                    break;
            case 2:
                this.agruparTallajeText.setText(getString(R.string.valor_documento_general_agrupar_detlineas_no));
                break;
        }

        // cerrar el acceso
        this.repository.close();

        // mostrar la vista normal
        this.lockFields();
    }

    /**
     * The first press only unlocks the fields. The second press saves: the fields are locked,
     * every condition is written with updateClientTerms and a note is recorded for the client.
     * The client is then reloaded so that cliente matches what was stored.
     */
    public void toggleEdition() {
        if (this.isEditing) {
            this.lockFields();
            // lockFields has already run, so isEditing is false and the host has been told editing
            // ended before the save. Every condition is written from the in-memory cliente, a note
            // is recorded with the client id and code, and the client is reloaded, all within one
            // open and close.
            this.repository.open();
            // guardar los cambios del cliente
            this.repository.updateClientTerms(cliente.getId(),
                    cliente.getTarifaId(),
                    cliente.getDtoLinea(),
                    cliente.getDto1(),
                    cliente.getDto2(),
                    cliente.getCredito(),
                    cliente.getFormaPagoId(),
                    cliente.getImpuestoCode(),
                    cliente.getMonedaCode(),
                    cliente.getRutaCode(),
                    cliente.getValorarDocumentos(),
                    cliente.getFormatoDocDetlin());
            // guardar la nota
            this.repository.insertNotes(Calendar.getInstance(),
                    "CLIENTES",
                    Calendar.getInstance(),
                    "G",
                    Integer.toString(this.cliente.getId()),
                    Integer.toString(this.cliente.getCode())
            );

            // recargar el cliente
            this.cliente = this.repository.findAccount(this.cliente.getId());

            // cerrar el repo
            this.repository.close();
        } else {
            // Entering edit mode changes only the UI and state. Nothing is read from or written to
            // the database on this path.
            this.unlockFields();
        }
    }

    /**
     * Disables each editable row, hides its icon and resets the text to default_text_color. It
     * then re-enables tab switching, hides the keyboard, scrolls to the top, clears isEditing and
     * reports false to the host.
     */
    private void lockFields() {
        // ocultar el botón de la tarifa
        this.tarifaLayout.setEnabled(false);
        this.tarifaLayout.setOnClickListener(this);
        this.tarifaEditIcon.setVisibility(View.GONE);
        this.tarifaText.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        // ocultar el elementos de descuentos
        this.dtoLineaLayout.setEnabled(false);
        this.dtoLineaText.setOnClickListener(null);
        this.dtoLineaEditIcon.setVisibility(View.GONE);
        this.dtoLineaText.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        this.dto1Layout.setEnabled(false);
        this.dto1Text.setOnClickListener(null);
        this.dto1EditIcon.setVisibility(View.GONE);
        this.dto1Text.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        this.dto2Layout.setEnabled(false);
        this.dto2Text.setOnClickListener(null);
        this.dto2EditIcon.setVisibility(View.GONE);
        this.dto2Text.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        // ocultar elementos de credito
        this.creditoLayout.setEnabled(false);
        this.creditoText.setOnClickListener(null);
        this.creditoEditIcon.setVisibility(View.GONE);
        this.creditoText.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        // ocultar elementos de forma de pago
        this.formaPagoLayout.setEnabled(false);
        this.formaPagoLayout.setOnClickListener(null);
        this.formaPagoEditIcon.setVisibility(View.GONE);
        this.formaPagoText.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        // ocultar elementos de impuestos
        this.impuestoLayout.setEnabled(false);
        this.impuestoLayout.setOnClickListener(null);
        this.impuestoEditIcon.setVisibility(View.GONE);
        this.impuestoText.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        // ocultar elementos de moneda
        this.monedaLayout.setEnabled(false);
        this.monedaLayout.setOnClickListener(null);
        this.monedaEditIcon.setVisibility(View.GONE);
        this.monedaText.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        // ocultar elementos de ruta
        this.rutaLayout.setEnabled(false);
        this.rutaLayout.setOnClickListener(null);
        this.rutaEditIcon.setVisibility(View.GONE);
        this.rutaText.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        // ocultar elementos de valorar albaranes
        this.valorarDocumentosLayout.setEnabled(false);
        this.valorarDocumentosLayout.setOnClickListener(null);
        this.valorarDocumentosEditIcon.setVisibility(View.GONE);
        this.valorarDocumentosText.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        // ocultar elementos de agrupar tallaje
        this.agruparTallajeLayout.setEnabled(false);
        this.agruparTallajeLayout.setOnClickListener(null);
        this.agruparTallajeEditIcon.setVisibility(View.GONE);
        this.agruparTallajeText.setTextColor(ContextCompat.getColor(getContext(),R.color.default_text_color));

        // activar el tabhost
        this.sendTabhostEnabled(true);

        // cerrar el teclado
        LocaleUtils.hideKeyboard(this.getActivity());
        // The keyboard is hidden before scrolling, so an amount dialog's input cannot stay open
        // over the locked form.
        this.scrollView.smoothScrollTo(0,0);

        // actualizar el estado
        this.isEditing = false;

        // informar del estado
        Bundle params = new Bundle();
        // Sent last, after the tab host message, so the host sees tab switching enabled before it
        // learns that editing has ended.
        params.putString("CLI_ACCION", "cliente_edicion");
        params.putBoolean("cliente_isEditando", isEditing);

        // enviar la información al padre
        this.sendTabBundle(params);
    }

    /**
     * Tells the host whether tab switching is allowed, using CLI_ACCION "tabhost" and ENABLED.
     * unlockFields sends false and lockFields sends true, each before the edit-state message.
     */
    private void sendTabhostEnabled(boolean enable) {
        // informar del estado
        Bundle params = new Bundle();
        params.putString("CLI_ACCION", "tabhost");
        params.putBoolean("ENABLED", enable);

        // enviar la información al padre
        this.sendTabBundle(params);
    }

    /**
     * Envía la información al fragmento padre, para informar de algún evento.
     *
     * @param params parámetros a transmitir
     */
    private void sendTabBundle(Bundle params) {
        // Every message carries "TAB" = "tab_condiciones" so the host can tell which tab sent it.
        // Once onDetach has cleared the listener, messages are dropped without error.
        params.putString("TAB", "tab_condiciones");
        if (this.listener != null) {
            this.listener.onFragmentInteraction(params);
        }
    }

    /**
     * Current edit state, which onSaveInstanceState also saves across recreation.
     */
    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Cancelling needs no undo, because the model is only changed in onAmountEntered.
     */
    @Override
    public void onAmountCancelled(String tag, Bundle bundle) {

    }

    /**
     * Dismissing an amount dialog changes nothing. Labels and model change only in
     * onAmountEntered.
     */
    public void onAmountDismissed(String tag, Bundle data) {

    }
}
