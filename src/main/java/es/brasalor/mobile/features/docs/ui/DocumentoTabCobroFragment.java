/*
 * Shows and edits how a document is paid: the total, the amount collected, the payment method,
 * pending and processed charges and, for invoice types, a signature image and a delivered switch.
 * onAttach takes the host as listener, and onCreate loads the document named in the arguments.
 * onViewCreated binds the views, sets viewReady and fills them through refreshValues, which leads
 * on to refreshLists and refreshTotales. Edits arrive through AmountDialog, RadioSelectionDialog,
 * the delivered switch and onFirmaSigned. Each one is saved with the same rule: compare with the
 * stored copy and move a document from status 2 to 3 when they differ. The host learns of events
 * through bundles keyed by DOC_ACCION, and every database access is wrapped in dataSource.open()
 * and close().
 */
package es.brasalor.mobile.features.docs.ui;

import app.database.DatabaseFacade;
import app.dialog.AmountDialog;
import app.dialog.RadioSelectionDialog;
import app.document.Document;
import app.document.ReportField;
import app.log.LogReporter;
import app.pdf3.DocumentoCobrosTask;
import app.prefs.AppSettings;
import app.printer2.CollectionType;
import app.printer2.PendingCollection;
import app.util.FileTools;
import app.util.NumberFormatter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import es.brasalor.mobile.R;
import app.listener.FragmentInteractionListener;

public class DocumentoTabCobroFragment extends Fragment implements View.OnClickListener {

    private View seleccionarContainer, formaCobroContainer, importeCobradoContainer;
    /**
     * firmaImage and firmaEditIcon are assigned only when the document is an invoice type, which
     * is why every use of them sits behind an isInvoiceType check.
     */
    private ImageView editTotalCobradoIcon, editFormaCobroIcon, firmaImage, firmaEditIcon;
    private TextView seleccionLabel, seleccionImporte;
    private TextView pendienteLabel, pendienteImporte;
    private TextView procesadosLabel, procesadosImporte;
    private View seleccionContainer, procesadosContainer;
    private TextView totalCobradoText, formaCobroText, totalFinalLabel;
    /**
     * Like the signature views, this switch is bound only for invoice types and stays null
     * otherwise.
     */
    private SwitchCompat entregadoSwitch;
    private TableLayout seleccionDetalleTable, procesadosDetalleTable;
    private Button seleccionarButton;
 
    /**
     * Holds the value of documento.getPaymentType at load time and is used as the decimal count in
     * every amount format and in AmountDialog; it stays 0 when there are no arguments or no
     * document was found.
     */
    private int decimalPlaces;

    /**
     * Set at the end of bindViews; refreshLists and setDocumento check it so they do not write to
     * views that have not been found yet.
     */
    private boolean viewReady;
    private DatabaseFacade dataSource;
    private AppSettings config;
    /**
     * The working copy that this tab edits and saves through dataSource.updateContext; it is null
     * when the arguments did not resolve to a stored document.
     */
    private Document documento;
    /**
     * Handed to DocumentoCobrosTask.startTotales so that activities started from the totals table
     * report back to the callback registered in onCreate.
     */
    private ActivityResultLauncher<Intent> resultLauncher;

    /**
     * The host activity, set in onAttach and cleared in onDetach; notifyListener drops messages
     * while it is null.
     */
    private FragmentInteractionListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogReporter.logInfo("FrgDocumentoTabCobro", "onCreate");

        dataSource = DatabaseFacade.getInstance(getContext());
        config = AppSettings.getInstance(getContext());

        // The launcher is registered in onCreate because registerForActivityResult has to be
        // called before the fragment reaches the started state.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A result code of 5 ends here; any other code, including a cancelled activity,
                // asks the host to show the payment response dialog.
                if (result.getResultCode() == 5) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("DOC_ACCION", "mostrar_dialogo_respuesta_pago");
                notifyListener(bundle);
            }
        });

        // The four argument values identify the document; missing keys fall back to 0 or '*'. Note
        // that getFor takes them in the order year, number, channel, type, which is not the order
        // they are read in.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int ejercicio = bundle.getInt("DOC_EJERCICIO", 0);
            int canal = bundle.getInt("DOC_CANAL", 0);
            char tipo = bundle.getChar("DOC_TIPO", '*');
            int numero = bundle.getInt("DOC_NUMERO", 0);
            dataSource.open();
            documento = dataSource.getFor(ejercicio, numero, canal, tipo);
            // When no document matches, documento stays null and decimalPlaces stays 0;
            // onViewCreated then skips refreshValues.
            if (documento!=null) {
                decimalPlaces = documento.getPaymentType(dataSource);
            }
            dataSource.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_documento_tabcobro, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Tags every outgoing bundle with FRAGMENT=tab_cobro so the host can tell which tab sent it;
     * nothing is sent while detached.
     */
    private void notifyListener(Bundle bundle) {
            if (listener != null) {
                bundle.putString("FRAGMENT", "tab_cobro");
                listener.onFragmentInteraction(bundle);
            }
    }

    @Override
    public void onClick(View v) {
        // One bundle serves all branches, and each branch puts its own DOC_ACCION value.
        final Bundle bundle = new Bundle();

        final int id = v.getId();
        // Three views route here: the collected amount container, the payment method container and
        // the signature image. Their click listeners are attached only when editing is allowed, in
        // bindViews, refreshValues and applyEditState.
        if (id == R.id.lytDocTabCobroImporteCobrado) {
            bundle.putString("DOC_ACCION", "ocultar_teclado");
            notifyListener(bundle);

            // The dialog opens on the current collected amount with decimalPlaces digits, and its
            // third button ends in onDefaultAmount instead of onAmountEntered.
            AmountDialog amountDialog = AmountDialog.newInstance(
                    getString(R.string.dialog_introducir_documento_cobrado_titulo),
                    getString(R.string.dialog_introducir_documento_cobrado_mensaje),
                    documento.getPaymentAmount(), -1, decimalPlaces,
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    getString(R.string.dialog_introducir_documento_boton_seleccionar_total),
                    null, "dialog_importe_cobrado"
            );
            amountDialog.setListener(new AmountDialog.AmountDialogListener() {
                    @Override
                    public void onAmountEntered(String requestKey, BigDecimal importeCobrado, Bundle result) {
                        // The amount is stored as a double, while the BigDecimal is kept for
                        // display and for the zero test below.
                        documento.setPaymentAmount(importeCobrado.doubleValue());
                        totalCobradoText.setText(String.format(getString(R.string.format_importe_euros_sep),
                                NumberFormatter.formatDecimal(importeCobrado, decimalPlaces, false)));
                        // compareTo ignores scale, so a zero with any scale takes the zero
                        // branch.
                        if (importeCobrado.compareTo(BigDecimal.ZERO) != 0) {
                            // A nonzero amount stamps the billing date with the current time and,
                            // if any collection types exist, settles a payment method: the
                            // document's own method if one is set, otherwise the first in the
                            // list.
                            documento.setBillingDate(Calendar.getInstance());
                            dataSource.open();
                            List<CollectionType> codigos = dataSource.listPoints();
                            dataSource.close(); 
                            if (codigos.size() > 0) {
                                editFormaCobroIcon.setVisibility(View.VISIBLE);
                                CollectionType codigo = null;
                                // '*' is the value this class writes when no method applies, so
                                // any other value is resolved to the document's stored method.
                                if (documento.getPaymentMethodCode() != '*') {
                                    dataSource.open();
                                    codigo = documento.getTpvPaymentMethod(dataSource);
                                    dataSource.close();
                                } else {
                                    codigo = codigos.get(0);
                                }
                                if (codigo != null) {
                                    // The label falls back to the start character in brackets, so
                                    // a type with start char T and an empty pattern shows "[T]".
                                    formaCobroText.setText(codigo.getPattern() != null && !codigo.getPattern().isEmpty() ? codigo.getPattern() : "[" + codigo.getStartChar() + "]");
                                    // Writing the start char back makes a defaulted first entry
                                    // the document's method from now on.
                                    documento.setPaymentMethodCode(codigo.getStartChar());
                                }
                                formaCobroContainer.setOnClickListener(DocumentoTabCobroFragment.this);
                            }
                        } else {
                            // A zero amount clears the billing date, locks the method row and sets
                            // the code back to '*'.
                            documento.setBillingDate(null);
                            editFormaCobroIcon.setVisibility(View.GONE);
                            formaCobroContainer.setOnClickListener(null);
                            formaCobroText.setText(getString(R.string.tvGastoTipoNoDisponible));
                            documento.setPaymentMethodCode('*');
                        }
                        // The stored copy is read before updateContext runs. Comparing after the
                        // save would always find the two equal, and the 2 to 3 status change would
                        // never fire.
                        dataSource.open();
                        Document dbDocumento = dataSource.getFor(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType());
                        if (dbDocumento!=null && !documento.isSameDocument(dbDocumento) && documento.getStatus() == 2) {
                            dataSource.setDocumentState(documento.getYear(), documento.getNumber(),
                                    documento.getSeries(), documento.getType(), 3);
                            documento.setStatus(3);
                            Bundle statusBundle = new Bundle();
                            statusBundle.putString("DOC_ACCION", "documento_actualizar_actionbar");
                            notifyListener(statusBundle);
                        }
                        dataSource.updateContext(documento);
                        dataSource.close();
                        // Totals are rebuilt because the amount and method have just changed.
                        refreshTotales();
                    }
                    // Cancelling leaves both the document and the views untouched.
                    @Override public void onAmountCancelled(String requestKey, Bundle bundle) {
                    }

                    @Override
                    public void onDefaultAmount(String requestKey, Bundle result) {
                        // The neutral button sets the collected amount to the full document total.
                        // The steps that follow are the same as in onAmountEntered.
                        BigDecimal newAmount = NumberFormatter.doubleToBigDecimal(documento.getTotalAmount());
                        documento.setPaymentAmount(documento.getTotalAmount());
                        totalCobradoText.setText(String.format(getString(R.string.format_importe_euros_sep),
                                NumberFormatter.formatDecimal(newAmount, decimalPlaces, false)));
                        if (newAmount.compareTo(BigDecimal.ZERO) != 0) {
                            documento.setBillingDate(Calendar.getInstance());
                            dataSource.open();
                            List<CollectionType> codigos = dataSource.listPoints();
                            dataSource.close();
                            if (codigos.size() > 0) {
                                editFormaCobroIcon.setVisibility(View.VISIBLE);
                                CollectionType codigo = null;
                                if (documento.getPaymentMethodCode() != '*') {
                                    dataSource.open();
                                    codigo = documento.getTpvPaymentMethod(dataSource);
                                    dataSource.close();
                                } else {
                                    codigo = codigos.get(0);
                                }
                                if (codigo != null) {
                                    formaCobroText.setText(codigo.getPattern() != null && !codigo.getPattern().isEmpty()
                                            ? codigo.getPattern() : "[" + codigo.getStartChar() + "]");
                                    documento.setPaymentMethodCode(codigo.getStartChar());
                                }
                                formaCobroContainer.setOnClickListener(DocumentoTabCobroFragment.this);
                            }
                        } else {
                            documento.setBillingDate(null);
                            editFormaCobroIcon.setVisibility(View.GONE);
                            formaCobroContainer.setOnClickListener(null);
                            formaCobroText.setText(getString(R.string.tvGastoTipoNoDisponible));
                            documento.setPaymentMethodCode('*');
                        }
                        dataSource.open();
                        Document dbDocumento = dataSource.getFor(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType());
                        if (dbDocumento != null && !documento.isSameDocument(dbDocumento)
                                && documento.getStatus() == 2) {
                            dataSource.setDocumentState(documento.getYear(), documento.getNumber(),
                                    documento.getSeries(), documento.getType(), 3);
                            documento.setStatus(3);
                            Bundle statusBundle = new Bundle();
                            statusBundle.putString("DOC_ACCION", "documento_actualizar_actionbar");
                            notifyListener(statusBundle);
                        }
                        dataSource.updateContext(documento);
                        dataSource.close();
                        refreshTotales();
                    }
                });
            // The dialog is tagged with the same string as its request key.
            amountDialog.show(getActivity().getSupportFragmentManager(), "dialog_importe_cobrado");
        } else if (id == R.id.lytDocTabCobroFormaCobro) {
            // Tapping the method row opens a selection dialog only when collection types exist;
            // with an empty list the tap does nothing.
            dataSource.open();
            List<CollectionType> codigos = dataSource.listPoints();
            dataSource.close();
            if (codigos.size() > 0) {
                ArrayList<String> items = new ArrayList<String>();
                ArrayList<String> itemsvalue = new ArrayList<String>();
                // items holds the display labels and itemsvalue the start char of each type as a
                // one-character string, at the same index.
                for (int i = 0; i < codigos.size(); i++) {
                    CollectionType codigo = codigos.get(i);
                    items.add(codigo.getPattern() != null && !codigo.getPattern().isEmpty() ? codigo.getPattern() : "[" + codigo.getStartChar() + "]");
                    itemsvalue.add("" + codigo.getStartChar());
                }
                // The dialog preselects the document's current method, or the first type when the
                // code is '*'.
                String selectedValue = itemsvalue.get(0);
                if (documento.getPaymentMethodCode() != '*') {
                    selectedValue = documento.getPaymentMethodCode() + "";
                }
                bundle.putString("DOC_ACCION", "ocultar_teclado");
                notifyListener(bundle);
                // The chosen value comes back under the key dialog_forma_cobro, which
                // onDialogResult handles.
                RadioSelectionDialog.newInstance(getString(R.string.tvDocumentoFormaCobroLabel), getString(R.string.boton_aceptar), getString(R.string.boton_cancelar),
                        "dialog_forma_cobro", items, itemsvalue, selectedValue,
                        null).show(getActivity().getSupportFragmentManager(), "dialog_forma_cobro");
            }
        } else if (id == R.id.imgDocTabCobroFirma) {
            // Tapping the signature only notifies the host; onFirmaSigned is the method that
            // redraws the image and marks the document delivered.
            bundle.putString("DOC_ACCION", "documento_pedido_firmar");
            notifyListener(bundle);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be bound before refreshValues writes to them.
        bindViews(view);
        if (documento != null) {
            refreshValues();
        }
    }
    /**
     * Finds every view of the layout and applies the lock setting. Invoice types also get the
     * signature section and the delivered switch.
     */
    private void bindViews(View view) {
        totalFinalLabel = view.findViewById(R.id.tvDocTabCobroTotalFinal);
        importeCobradoContainer = view.findViewById(R.id.lytDocTabCobroImporteCobrado);
        formaCobroContainer = view.findViewById(R.id.lytDocTabCobroFormaCobro);
        totalCobradoText = view.findViewById(R.id.etDocTabCobroTotalCobrado);
        formaCobroText = view.findViewById(R.id.tvDocTabCobroFormaCobro);
        editTotalCobradoIcon = view.findViewById(R.id.imgDocTabCobroEditTotalCobrado);
        editFormaCobroIcon = view.findViewById(R.id.imgDocTabCobroEditFormaCobro);
        pendienteLabel = view.findViewById(R.id.tvDocTabCobroPendienteLabel);
        pendienteImporte = view.findViewById(R.id.tvDocTabCobroPendienteImporte);
        procesadosContainer = view.findViewById(R.id.lytDocTabCobroProcesados);
        procesadosLabel = view.findViewById(R.id.tvDocTabCobroProcesados);
        procesadosImporte = view.findViewById(R.id.tvDocTabCobroProcesadosImporte);
        seleccionContainer = view.findViewById(R.id.lytDocTabCobroSeleccion);
        seleccionLabel = view.findViewById(R.id.tvDocTabCobroSeleccion);
        seleccionImporte = view.findViewById(R.id.tvDocTabCobroSeleccionImporte);
        seleccionarContainer = view.findViewById(R.id.lytDocTabCobroSeleccionar);
        seleccionarButton = view.findViewById(R.id.btnDocTabCobrosSeleccionar);
        seleccionDetalleTable = view.findViewById(R.id.tblDocTabCobroSeleccionDetalle);
        procesadosDetalleTable = view.findViewById(R.id.tblDocTabCobroProcesadosDetalle);

        if (documento != null && documento.isInvoiceType()) {
            firmaImage = view.findViewById(R.id.imgDocTabCobroFirma);
            firmaEditIcon = view.findViewById(R.id.imgDocTabCobroFirmaEdit);
            final View firmaContainer = view.findViewById(R.id.lytDocTabCobroFirma);
            final View firmaSeparator = view.findViewById(R.id.viewDocTabCobroSeparadorFirma);
            firmaContainer.setVisibility(View.VISIBLE);
            firmaSeparator.setVisibility(View.VISIBLE);
            updateFirmaImage();
            final RelativeLayout entregadoContainer = view.findViewById(R.id.lytDocTabCobroEntregadoContainer);
            entregadoContainer.setVisibility(View.VISIBLE);
            entregadoSwitch = view.findViewById(R.id.swtDocTabCobroEntregado);
            // The switch is set before its listener is attached, so loading the exported state
            // does not trigger a save.
            entregadoSwitch.setChecked(documento.isExported());
            entregadoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Each toggle saves at once through saveDocumento, which may move a status 2
                    // document to 3.
                    documento.setExported(isChecked);
                    saveDocumento();
                }
            });
        }

        // When locked, the edit icons are hidden and no click listeners are attached. When
        // unlocked, only the amount and signature listeners are set here; the method row is wired
        // in refreshValues.
        if (config.isDocumentLocked()) {
            editTotalCobradoIcon.setVisibility(View.GONE);
            seleccionarContainer.setVisibility(View.GONE);
            if (documento != null && documento.isInvoiceType()) {
                firmaEditIcon.setVisibility(View.GONE);
                entregadoSwitch.setEnabled(false);
            }
        } else {
            importeCobradoContainer.setOnClickListener(this);
            if (documento != null && documento.isInvoiceType()) {
                firmaImage.setOnClickListener(this);
            }
        }
        viewReady = true;
    }

    /**
     * Holds the save rule used by the switch and onFirmaSigned. The dialog handlers repeat the
     * same steps inline.
     */
    private void saveDocumento() {
        dataSource.open();
        Document dbDocumento = dataSource.getFor(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType());
        // A sent document (status 2) that differs from the stored one becomes sent-modified (status 3)
        if (dbDocumento != null && !documento.isSameDocument(dbDocumento)
                && documento.getStatus() == 2) {
            dataSource.setDocumentState(documento.getYear(), documento.getNumber(),
                    documento.getSeries(), documento.getType(), 3);
            documento.setStatus(3);
            Bundle updateBundle = new Bundle();
            updateBundle.putString("DOC_ACCION", "documento_actualizar_actionbar");
            notifyListener(updateBundle);
        }
        // Saving happens after the comparison, so the status change above is based on the state
        // before this edit.
        dataSource.updateContext(documento);
        dataSource.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentInteractionListener; any other context makes attaching
        // fail with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }
    

    /**
     * Handles only the payment method dialog. result holds the chosen start char, so its first
     * character is looked up as a collection type; other request keys are ignored.
     */
    protected void onDialogResult(String requestKey, String result, String extra) {
        if (requestKey.equals("dialog_forma_cobro")) {
            dataSource.open();
            CollectionType codigo = dataSource.findCode(result.charAt(0));
            formaCobroText.setText(codigo.getPattern() != null && !codigo.getPattern().isEmpty() ? codigo.getPattern() : "[" + codigo.getStartChar() + "]");
            // The chosen type is displayed and stored, then saved with the same status rule as the
            // amount edits.
            documento.setPaymentMethodCode(codigo.getStartChar());
            dataSource.open();
            Document dbDocumento = dataSource.getFor(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType());
            if (dbDocumento!=null && !documento.isSameDocument(dbDocumento) && documento.getStatus()==2) {
                dataSource.setDocumentState(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType(), 3);
                documento.setStatus(3);
                Bundle bundle = new Bundle();
                bundle.putString("DOC_ACCION", "documento_actualizar_actionbar");
                notifyListener(bundle);
            }
            dataSource.updateContext(documento);
            dataSource.close();    
            // Totals are rebuilt after the method change has been saved.
            refreshTotales();
        }
    }

    /**
     * Fills the status colours, the total, the payment method and the collected amount, then
     * refreshes the charge lists.
     */
    private void refreshValues() {
        if (documento != null) {
            setEstadoColor(documento.getStatus());
        }
        totalFinalLabel.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.getTotalAmount()), decimalPlaces, false)));
        dataSource.open();
        // The document's current method decides the label; with no method the "without" string is
        // shown.
        CollectionType codigo = documento.getTpvPaymentMethod(dataSource);
        dataSource.close();
        if (codigo != null) {
            formaCobroText.setText(codigo.getPattern() != null && !codigo.getPattern().isEmpty() ? codigo.getPattern() : "[" + codigo.getStartChar() + "]");
        } else {
            formaCobroText.setText(getString(R.string.tvDocumentoFormaCobrolSin));
        }
        // && binds tighter than ||, so the row is locked when the document is finished or the
        // configuration is locked. Otherwise a listener is attached only when a method exists, and
        // the existing listener is left as it is when none does.
        if (documento != null && documento.isFinished() || config.isDocumentLocked()) {
            editFormaCobroIcon.setVisibility(View.GONE);
            formaCobroContainer.setOnClickListener(null);
        } else if (codigo != null) {
            formaCobroContainer.setOnClickListener(this);
        }

        // The collected amount goes through BigDecimal so it is formatted with the same
        // decimalPlaces as the total.
        BigDecimal cobrado = NumberFormatter.doubleToBigDecimal(documento.getPaymentAmount());
        totalCobradoText.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(cobrado, decimalPlaces, false)));
        refreshLists();
    }

    /**
     * Re-applies the edit rules when the lock setting changes. It expects bindViews to have run,
     * because it uses the bound views directly.
     */
    public void applyEditState() {
        if (config.isDocumentLocked()) {
            editTotalCobradoIcon.setVisibility(View.GONE);
            editFormaCobroIcon.setVisibility(View.GONE);
            formaCobroContainer.setOnClickListener(null);
            importeCobradoContainer.setOnClickListener(null);
            seleccionarContainer.setVisibility(View.GONE);
            if (documento.isInvoiceType()) {
                firmaEditIcon.setVisibility(View.GONE);
                firmaImage.setOnClickListener(null);
                entregadoSwitch.setEnabled(false);
            }
        } else {
            // Amount editing is enabled only when a nonzero first representative is configured.
            if (config.getRepresentative1() != 0) {
                editTotalCobradoIcon.setVisibility(View.VISIBLE);
                importeCobradoContainer.setOnClickListener(this);
                // The payment method becomes editable only once a positive amount has been
                // collected.
                if (documento.getPaymentAmount() > 0) {
                    formaCobroContainer.setOnClickListener(this);
                    editFormaCobroIcon.setVisibility(View.VISIBLE);
                }
                // Charge selection is offered only with payment creation permission, a status
                // other than 2 or 3, and at least one pending charge for this header,
                // representative and channel.
                if (config.isPermCreatePayment()
                        && documento.getStatus() != 2
                        && documento.getStatus() != 3) {
                    dataSource.open();
                    int pendingCount = dataSource.countPendingCharges(true, null, null,
                            documento.getHeaderId(), config.getRepresentative1(),
                            config.getDeviceChannel());
                    dataSource.close();
                    if (pendingCount > 0) {
                        seleccionarContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
            // For invoice types the signature and delivered switch are re-enabled whatever the
            // representative setting.
            if (documento.isInvoiceType()) {
                firmaEditIcon.setVisibility(View.VISIBLE);
                firmaImage.setOnClickListener(this);
                entregadoSwitch.setEnabled(true);
            }
        }
    }

    /**
     * Called after a signature is captured: redraws the image, turns the switch on and saves with
     * exported set to true.
     */
    public void onFirmaSigned() {
        updateFirmaImage();
        entregadoSwitch.setChecked(true);
        documento.setExported(true);
        saveDocumento();
    }

    /**
     * Only the file name of the route code is used, appended directly to the signatures directory
     * string. For example, a route code of /x/y/sig.png is looked up as that directory followed by
     * sig.png. A missing file or a null route clears the image.
     */
    private void updateFirmaImage() {
        if (documento.getRouteCode() != null) {
            String fileName = new File(documento.getRouteCode()).getName();
            String filePath = FileTools.getDocumentSignaturesDir(getContext()) + fileName;
            File file = new File(filePath);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap firmaBitmap = BitmapFactory.decodeFile(file.getPath(), options);
                firmaImage.setImageBitmap(firmaBitmap);
            } else {
                firmaImage.setImageBitmap(null);
            }
        } else {
            firmaImage.setImageBitmap(null);
        }
    }

    /**
     * Does nothing until the view is ready. It loads the pending charges and the document's
     * details, splits the details in two, fills the processed and selection sections and finishes
     * with refreshTotales.
     */
    public void refreshLists() {
        if (viewReady) { 
            dataSource.open();
            // Pending charges are filtered by the document header, the first representative and
            // the device channel; the label uses a plural resource keyed by their count.
            List<PendingCollection> pendientes = dataSource.listPendingCharges(true, null, null, null, null,
                    documento.getHeaderId(), config.getRepresentative1(), config.getDeviceChannel(), null);
            pendienteLabel.setText(getResources().getQuantityString(R.plurals.format_documento_cobros_pendientes, pendientes.size(), pendientes.size()));
            List<ReportField> procesados = documento.getDetails(dataSource);
            List<ReportField> seleccion = new ArrayList<ReportField>();
            List<ReportField> pendientesDoc = new ArrayList<ReportField>();
            // Details with isRequired go to the processed group and the rest to the selection
            // group.
            for (int i = 0; i < procesados.size(); i++) {
                ReportField cobro = procesados.get(i);
                if (cobro.isRequired()) {
                    pendientesDoc.add(cobro);
                } else {
                    seleccion.add(cobro);
                }
            }
            dataSource.open();
            if (pendientesDoc.size() > 0) {
                double importeProcesados = 0;
                // The processed amount is the sum of getRatio; for example, entries of 10.5 and
                // 4.5 show 15.0 with decimalPlaces digits.
                for (int i = 0; i < pendientesDoc.size(); i++) importeProcesados += pendientesDoc.get(i).getRatio();
                procesadosLabel.setText(getResources().getQuantityString(R.plurals.format_documento_cobros_procesados, pendientesDoc.size(), pendientesDoc.size()));
                procesadosImporte.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(importeProcesados, decimalPlaces, false)));
                procesadosContainer.setVisibility(View.VISIBLE);
                TableLayout cobros = getView().findViewById(R.id.tblDocTabCobroProcesadosDetalle);
                DocumentoCobrosTask factory = new DocumentoCobrosTask();
                // The task is given the full detail list and a Handler created on this thread, and
                // it fills the processed detail table.
                factory.startProcesados(new Handler(), procesados, cobros);
            } else {
                // With no processed entries the old rows are removed and the section is hidden.
                procesadosDetalleTable.removeAllViews();
                procesadosContainer.setVisibility(View.GONE);
            }
            dataSource.close();
            dataSource.open();
            // The selection section appears only while pending charges exist. Pending totals sum
            // getDensity, while selected totals sum getRatio.
            if (pendientes.size() > 0) {
                double importePendientes = 0;
                for (int i = 0; i < pendientes.size(); i++) importePendientes += pendientes.get(i).getDensity();
                pendienteImporte.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(importePendientes, decimalPlaces, false)));
                seleccionLabel.setText(getResources().getQuantityString(R.plurals.format_documento_cobros_seleccionados, seleccion.size(), seleccion.size()));
                double importeSeleccion = 0;
                for (int i = 0; i < seleccion.size(); i++) importeSeleccion += seleccion.get(i).getRatio();
                seleccionImporte.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(importeSeleccion, decimalPlaces, false)));
                if (seleccion.size() > 0) {
                    TableLayout cobros = getView().findViewById(R.id.tblDocTabCobroSeleccionDetalle);
                    DocumentoCobrosTask factory = new DocumentoCobrosTask();
                    // Like the processed table, the selection table is filled from the full detail
                    // list.
                    factory.startSeleccionados(new Handler(), procesados, cobros);
                } else {
                    seleccionDetalleTable.removeAllViews();
                }
                // The select button only asks the host to open charge selection.
                seleccionarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("DOC_ACCION", "documento_cobros_seleccionar");
                        notifyListener(bundle);
                    }
                });
                seleccionContainer.setVisibility(View.VISIBLE);
                // Uses the same permission and status rule as applyEditState, plus the lock check.
                if (!config.isDocumentLocked() && config.isPermCreatePayment()
                        && documento.getStatus() != 2
                        && documento.getStatus() != 3) {
                    seleccionarContainer.setVisibility(View.VISIBLE);
                } else {
                    seleccionarContainer.setVisibility(View.GONE);
                }
            } else {
                seleccionContainer.setVisibility(View.GONE);
                seleccionarContainer.setVisibility(View.GONE);
            }
            // Refreshing the lists also rebuilds the totals table.
            refreshTotales();
            dataSource.close();
        }
    }

    /**
     * Shows the totals table for the filtered details when there are any and the status is not 2;
     * otherwise its header is hidden. It calls getView directly, so it must run while the view
     * exists.
     */
    public void refreshTotales() {
        dataSource.open();
        List<ReportField> cobros = documento.getDetailsFiltered(dataSource, false);
        dataSource.close();
        final View totalesCabecera = getView().findViewById(R.id.lytDocTabCobroTotalCobro);
        if (cobros.size() > 0 && documento.getStatus() != 2) {
            if (totalesCabecera != null) {
                totalesCabecera.setVisibility(View.VISIBLE);
            }
            TableLayout vista = getView().findViewById(R.id.tblDocTabCobroTotales);
            DocumentoCobrosTask factory = new DocumentoCobrosTask();
            // The launcher is passed along so that activities started from the totals rows come
            // back to the callback in onCreate.
            factory.startTotales(new Handler(), cobros, vista, resultLauncher);
        } else {
            if (totalesCabecera != null) {
                totalesCabecera.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colours the four section titles by status: values 1 to 4 each have their own colour resource
     * and any other value uses the not-sent colour. Nothing happens without a view or a context.
     */
    public void setEstadoColor(int estado) {
        final View view = getView();
        if (view != null) {
            int color;
            switch (estado) {
                case 1:
                    color = R.color.documento_finalizado_background;
                    break;
                case 2:
                    color = R.color.documento_enviado_background;
                    break;
                case 3:
                    color = R.color.documento_enviado_modificado_background;
                    break;
                case 4:
                    color = R.color.documento_enviado_finalizado_background;
                    break;
                default:
                    color = R.color.documento_sinenviar_background;
                    break;
            }
            TextView labelTotal = (TextView) view.findViewById(R.id.tvDocTabCobroTotalTitulo);
            TextView labelPendientes = (TextView) view.findViewById(R.id.tvDocTabCobroPendientesTitulo);
            TextView labelFirma = (TextView) view.findViewById(R.id.tvDocTabCobroFirmaTitulo);
            TextView labelTotalCobro = (TextView) view.findViewById(R.id.tvDocTabCobroTotalCobroTitulo);
            if(getContext()!=null) {
                labelTotal.setBackgroundColor(ContextCompat.getColor(getContext(), color));
                labelPendientes.setBackgroundColor(ContextCompat.getColor(getContext(), color));
                labelFirma.setBackgroundColor(ContextCompat.getColor(getContext(), color));
                labelTotalCobro.setBackgroundColor(ContextCompat.getColor(getContext(), color));
            }
        }
    }

    /**
     * Replaces the working document. Views are refreshed at once only if they are bound; before
     * that, onViewCreated fills them when the document is not null.
     */
    public void setDocumento(Document documento) {
        LogReporter.logInfo("FrgDocumentoTabCobro", "asignarDocumento");
        this.documento = documento;
        if (viewReady) {
            refreshValues();
        }
    }

}
