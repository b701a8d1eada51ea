/*
 * Shows and edits the order-level data of one sales document: discounts, tax type, payment method,
 * delivery date, notes and the resulting totals. onCreate loads the document from the database
 * using the identifiers in the fragment arguments. onViewCreated then wires the views and fills
 * them in through bindDocumento. Each edit goes through a dialog, writes to the shared Document,
 * recalculates the totals where amounts change and ends in guardarDocumento, which persists
 * changes and tells the host activity through enviarAccion. Every database access is wrapped in
 * repositorio.open()/close(), and actualizarImportes relies on its caller having opened the
 * repository.
 */
package app.dalrania;

import app.dialog.AmountDialog;
import app.dialog.DatePickerHelper;
import app.dialog.EditTextDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.RadioSelectionDialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.DateUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import app.document.model.TaxRate;
import app.document.model.PaymentMethod;

import app.log.LogReporter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.listener.FragmentInteractionListener;

import app.document.Document;

import app.pdf3.BreakdownTable;

import app.prefs.AppSettings;

/**
 * Receives its own click events, amounts from the discount dialogs and choices from the tax and
 * payment radio dialogs; each dialog result is routed by its dialog id string.
 */
public class DocumentoTabPedidoFragment extends Fragment implements View.OnClickListener, AmountDialog.AmountDialogListener, RadioSelectionDialog.RadioListener
{
	/**
	 * Shared database access object; every method here opens it before querying and closes it
	 * afterwards.
	 */
	private DatabaseFacade repositorio;
	private AppSettings sesion;
	/**
	 * Set to true only at the end of initViews; setDocumento uses it to decide whether the views
	 * can already be filled.
	 */
	private boolean viewCreated;
	/**
	 * Number of decimals used for every amount shown; fixed in onCreate and passed to
	 * recalculateTotals.
	 */
	private int decimales;
	/**
	 * Document being edited; stays null if the arguments are missing or no stored document matches
	 * them, and most handlers assume it is non-null.
	 */
	private Document documento;

	// Datos
	private TextView totalBrutoLabel, dto1Label, dto1Value, dto2Label, dto2Value, baseImponibleLabel, impuestoLabel, impuestoTotal, totalFinal, formaPagoLabel, fechaEntregaValue, observacion;
	// Contenedores
	private View dto1Layout, dto2Layout, fechaEntregaLayout, impuestoLayout, formaPagoLayout;
	// Iconos de edición
	private ImageView editDto1Icon, editDto2Icon, editImpuestoIcon, editFormaPagoIcon, editFechaEntregaIcon, editObservacionesIcon;

	// Callback
	private FragmentInteractionListener listener;

	public DocumentoTabPedidoFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both singletons are taken from the context, so this relies on the fragment already being
		// attached when onCreate runs.
		this.repositorio = DatabaseFacade.getInstance(getContext());
		this.sesion = AppSettings.getInstance(getContext());

		Bundle args = getArguments();

		if (args != null)
		{
			int ejercicio = args.getInt("DOC_EJERCICIO", 0);
			int canal = args.getInt("DOC_CANAL", 0);
			char tipo = args.getChar("DOC_TIPO", '*');
			// The number is stored as an int argument and is cast back to int for the lookup, so
			// values outside the int range cannot be represented.
			long numero = args.getInt("DOC_NUMERO", 0);

			repositorio.open();
			documento = repositorio.getFor(ejercicio, (int)numero, canal, tipo);
			if (documento != null)
			{
				// When the document exists, the decimals come from
				// documento.getPaymentType(repositorio); otherwise the company price decimals are
				// used.
				decimales = documento.getPaymentType(repositorio);
			}
			else
			{
				// Se asumen los decimales de la empresa
				decimales = sesion.getCompanyPriceDecimals();
			}
			// The repository is closed here even on the path that found no document; bindDocumento
			// and the handlers reopen it when they need it.
			repositorio.close();
		}
	}

	private void initViews(View view)
	{
		// Importes
		totalBrutoLabel = view.findViewById(R.id.tvDocumentoTotalBruto);
		// The discount rows are the click targets; the matching edit icons only show that editing
		// is possible.
		dto1Layout = view.findViewById(R.id.lytDocumentoDto1);
		dto2Layout = view.findViewById(R.id.lytDocumentoDto2);
		dto1Label = view.findViewById(R.id.tvDocumentoDto1Label);
		dto1Value = view.findViewById(R.id.etDocumentoDto1);
		dto2Label = view.findViewById(R.id.tvDocumentoDto2Label);
		dto2Value = view.findViewById(R.id.etDocumentoDto2);
		baseImponibleLabel = view.findViewById(R.id.tvDocumentoBaseImponible);
		impuestoLayout = view.findViewById(R.id.lytDocumentoImpuesto);
		impuestoLabel = view.findViewById(R.id.tvDocumentoImpuestoLabel);
		impuestoTotal = view.findViewById(R.id.tvDocumentoImpuestoTotal);
		totalFinal = view.findViewById(R.id.tvDocumentoTotalFinal);

		// Condiciones
		formaPagoLayout = view.findViewById(R.id.lytDocumentoFormaPago);
		formaPagoLabel = view.findViewById(R.id.tvDocumentoFormaPagoLabel);

		// Entrega
		fechaEntregaLayout = view.findViewById(R.id.lytDocumentoFechaEntrega);
		fechaEntregaValue = view.findViewById(R.id.etDocumentoFechaEntrega);

		// Observaciones
		observacion = view.findViewById(R.id.tvDocumentoObservacion);

		// Iconos
		editDto1Icon = view.findViewById(R.id.imgEditDto1);
		editDto2Icon = view.findViewById(R.id.imgEditDto2);
		editImpuestoIcon = view.findViewById(R.id.imgEditImpuesto);
		editFormaPagoIcon = view.findViewById(R.id.imgEditFormaPago);
		editFechaEntregaIcon = view.findViewById(R.id.imgEditFechaEntrega);
		editObservacionesIcon = view.findViewById(R.id.imgEditObservaciones);

		// Ocultamos la fecha de entrega si la funcionalidad está desactivada
		if (!sesion.isDocDeliveryDate())
		{
			// This hides the whole delivery section, not only the row, so bindDocumento also skips
			// the delivery date text when the feature is off.
			view.findViewById(R.id.lytDocumentoTabPedidoFechaEntrega).setVisibility(View.GONE);
		}

		// Se comprueba si el usuario tiene permiso a los datos del documento
		if (sesion.isDocumentLocked())
		{
			// La información del documento está bloqueada
			editDto1Icon.setVisibility(View.GONE);
			// A locked document only hides the discount, delivery and notes icons here; the tax
			// and payment controls are disabled later in bindDocumento.
			editDto2Icon.setVisibility(View.GONE);
			editFechaEntregaIcon.setVisibility(View.GONE);
			observacion.setEnabled(false);
			observacion.setHint("");
			observacion.setOnClickListener(null);
			editObservacionesIcon.setVisibility(View.GONE);
		}
		else
		{
			// Discount editing needs the condition-change permission, a loaded document and a
			// document that is not finished; the delivery date and notes stay clickable
			// regardless.
			if (sesion.isPermModDocCond() && documento != null && !documento.isFinished())
			{
				// Permiso de descuentos
				dto1Layout.setOnClickListener(this);
				dto2Layout.setOnClickListener(this);
				// Permiso de modificar condiciones
				editDto1Icon.setVisibility(View.VISIBLE);
				editDto2Icon.setVisibility(View.VISIBLE);
			}
			else
			{
				editDto1Icon.setVisibility(View.GONE);
				editDto2Icon.setVisibility(View.GONE);
			}

			// Permiso de modificar fecha entrega
			fechaEntregaLayout.setOnClickListener(this);
			// Permiso de modificar observaciones
			observacion.setOnClickListener(this);
		}

		// Marks the views as ready so later setDocumento calls rebind at once instead of waiting
		// for onViewCreated.
		viewCreated = true;
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		// Antes de poder utilizar la comunicación con la actividad, esta debe implementar la interfaz
		if (context instanceof FragmentInteractionListener)
		{
			// Stored for enviarAccion, which silently drops actions while this is null, for
			// example after onDetach.
			listener = (FragmentInteractionListener)context;
		}
		else
		{
			// Fails fast at attach time so a host activity without the listener cannot open this
			// tab.
			throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_documento_tabpedido, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The views must be looked up before bindDocumento writes to them.
		initViews(view);

		if (documento != null)
		{
			// With no document the views stay as inflated and nothing is bound.
			bindDocumento();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing the listener makes later enviarAccion calls do nothing instead of reaching a
		// detached activity.
		listener = null;
	}

	@Override
	public void onClick(View v)
	{
		// One bundle per click carries the action for the host; most branches send
		// "ocultar_teclado" before opening a dialog.
		Bundle action = new Bundle();

		int id = v.getId();

		if (id == R.id.lytDocumentoDto1) // Descuento 1
		{
			action.putString("DOC_ACCION", "ocultar_teclado");
			enviarAccion(action);
			// The last argument is the dialog id that onAmountEntered switches on and must match
			// its case labels. Input uses the company price decimals, not the document's.
			AmountDialog amountDialog = AmountDialog.newInstance(getString(R.string.dialog_introducir_documento_dto1_titulo),
					null, documento.getDiscountPercent(), -1, sesion.getCompanyPriceDecimals(),
					getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_insertar_dto1");
			amountDialog.setListener(this);
			// The dialog is shown on the child fragment manager, and the result comes back through
			// setListener to onAmountEntered.
			amountDialog.show(getChildFragmentManager(), "dialog_insertar_dto1");
		}
		else if (id == R.id.lytDocumentoDto2)  // Descuento 2
		{
			action.putString("DOC_ACCION", "ocultar_teclado");
			enviarAccion(action);
			AmountDialog amountDialog = AmountDialog.newInstance(getString(R.string.dialog_introducir_documento_dto2_titulo),
					null, documento.getDiscount2Percent(), -1, sesion.getCompanyPriceDecimals(),
					getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_insertar_dto2");
			amountDialog.setListener(this);
			// Same flow as discount 1, but it edits the second discount and uses the id
			// "dialog_insertar_dto2".
			amountDialog.show(getChildFragmentManager(), "dialog_insertar_dto2");
		}
		else if (id == R.id.lytDocumentoImpuesto) // Tipo de impuesto
		{
			repositorio.open();
			List<TaxRate> list = repositorio.listAll2();
			// The exempt pseudo-rate is appended after the stored rates, so it is always offered
			// as the last choice.
			list.add(TaxRate.exempt());
			repositorio.close();

			if (list.size() > 0)
			{
				ArrayList<String> labels = new ArrayList<>();
				ArrayList<String> values = new ArrayList<>();
				for (int i = 0; i < list.size(); i++)
				{
					TaxRate exemption = list.get(i);
					// Each label shows the code and the two grades with 2 decimals; the value is
					// just the code, which onSelected looks up again.
					labels.add(String.format(getActivity().getString(R.string.spinner_item_impuesto),
							exemption.getCode(),
							NumberFormatter.formatFloatDecimal(exemption.getMinGrade(), 2, true),
							NumberFormatter.formatFloatDecimal(exemption.getMaxGrade(), 2, true)));
					values.add(exemption.getCode());
				}

				String defaultValue = values.get(0);
				// With no tax type on the document, the first listed rate is preselected.
				String currValue = documento.getTaxType() != null ? documento.getTaxType() : defaultValue;

				action.putString("DOC_ACCION", "ocultar_teclado");
				enviarAccion(action);
				RadioSelectionDialog impuestoSelectionDialog = RadioSelectionDialog.newInstance(getString(R.string.label_tipo_iva), getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_seleccionar_impuesto", labels, values, currValue, null);
				// This dialog is shown on the activity's fragment manager, unlike the discount
				// dialogs, and its id "dialog_seleccionar_impuesto" selects the tax branch in
				// onSelected.
				impuestoSelectionDialog.show(getActivity().getSupportFragmentManager(), "dialog_seleccionar_impuesto");
			}
		}
		else if (id == R.id.lytDocumentoFormaPago) // Forma de pago
		{
			repositorio.open();
			List<PaymentMethod> paymentTypes = repositorio.listAll();
			repositorio.close();
			if (paymentTypes.size() > 0)
			{
				ArrayList<String> labels = new ArrayList<>();
				ArrayList<String> values = new ArrayList<>();
				for (int i = 0; i < paymentTypes.size(); i++)
				{
					PaymentMethod observation = paymentTypes.get(i);
					// An empty or null label falls back to the code in brackets, for example code
					// 7 shows as "[7]".
					labels.add(observation.getLabel() != null && !observation.getLabel().isEmpty() ? observation.getLabel() : "[" + observation.getCode() + "]");
					values.add(String.valueOf(observation.getCode()));
				}

				String defaultValue = values.get(0);
				// A payment term id of 0 counts as unset, so the first payment method is
				// preselected.
				String currValue = documento.getPaymentTermId() != 0 ? String.valueOf(documento.getPaymentTermId()) : defaultValue;

				action.putString("DOC_ACCION", "ocultar_teclado");
				enviarAccion(action);
				RadioSelectionDialog formapagoSelectionDialog = RadioSelectionDialog.newInstance(getString(R.string.label_forma_pago), getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_seleccionar_formapago", labels, values, currValue, null);
				formapagoSelectionDialog.show(getActivity().getSupportFragmentManager(), "dialog_seleccionar_formapago");
			}
		}
		else if (id == R.id.lytDocumentoFechaEntrega) // Fecha de entrega
		{
			action.putString("DOC_ACCION", "ocultar_teclado");
			enviarAccion(action);

			// The picker starts at the document's current due date.
			DatePickerHelper datePicker = new DatePickerHelper(getString(R.string.dialog_seleccionar_fecha_entrega_mensaje), documento.getDueDate(), true, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_seleccionar_fecha_entrega");

			datePicker.setListener(new DatePickerHelper.DatePickerListener() {
				@Override
				public void onDateSet(String dialogId, Calendar value) {
					// The text is formatted up front but written to the view only if the date is
					// accepted.
					String formattedDate = DateUtils.formatRelativeDateTime(getContext(), value, false);

					// A value of 0 means no delivery lock is configured; otherwise it holds a
					// timestamp in milliseconds.
					if (sesion.getDeliveryDateLock() != 0) {
						Calendar lockDate = Calendar.getInstance();
						lockDate.setTimeInMillis(sesion.getDeliveryDateLock());

						// The chosen date must be strictly after the lock. If the lock falls on
						// the 10th at 00:00, picking that same instant is rejected, while any
						// later moment is accepted.
						if (lockDate.compareTo(value) >= 0) {
							MessageDialogFragment errorDialog = MessageDialogFragment.newInstance(getString(R.string.titulo_info_dia_anterior_bloqueo), String.format(getString(R.string.mensaje_info_dia_anterior_bloqueo), DateUtils.formatNumericDate(lockDate, false, true, true)), getString(R.string.boton_aceptar));
							errorDialog.show(getActivity().getSupportFragmentManager(), "dialog_info_dia_anterior_bloqueo");
						} else {
							documento.setDueDate(value);
							fechaEntregaValue.setText(formattedDate);
						}
					} else {
						documento.setDueDate(value);
						fechaEntregaValue.setText(formattedDate);
					}

					// Called even when the date was rejected; guardarDocumento still tells the
					// host to refresh the document.
					guardarDocumento();
				}

				@Override
				public void onCancel(String dialogId) {

				}
			});

			datePicker.getPicker().show(getChildFragmentManager(), "dialog_seleccionar_fecha_entrega");
		}
		else if (id == R.id.imgAlbaranFirma) // Firma
		{
			// Asks the host activity to start the order signature; this fragment does nothing more
			// with it.
			action.putString("DOC_ACCION", "documento_pedido_firmar");
			enviarAccion(action);
		}
		else if (id == R.id.tvDocumentoObservacion) // Observacion
		{
			action.putString("DOC_ACCION", "ocultar_teclado");
			enviarAccion(action);

			EditTextDialog notesDialog = EditTextDialog.newInstance(getString(R.string.label_observaciones), null, documento.getObservations(), getString(R.string.hint_observacion), "multiline", getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), null, null, "dialog_documento_observaciones");
			notesDialog.setListener(new EditTextDialog.TextInputListener() {
				@Override
				public void onTextEntered(String dialogId, String text, Bundle data)
				{
					// The view and the document are updated before saving so the saved state
					// matches what is shown.
					observacion.setText(text);
					documento.setObservations(text);
					guardarDocumento();
				}

				@Override
				public void onTextCancelled(String dialogId, Bundle bundle)
				{
				}

				@Override
				public void onTextDismissed(String dialogId, Bundle bundle)
				{
				}
			});

			// Like the radio dialogs, the notes editor is shown on the activity's fragment
			// manager.
			notesDialog.show(getActivity().getSupportFragmentManager(), "dialog_documento_observaciones");
		}
	}

	// Comunicación fragmento-actividad
	private void enviarAccion(Bundle action)
	{
		// Actions are dropped while detached; the bundle is tagged with "tab_pedido" so the host
		// knows which tab sent it.
		if (listener != null)
		{
			action.putString("FRAGMENT", "tab_pedido");
			if (listener != null) listener.onFragmentInteraction(action);
		}
	}

	@Override
	public void onAmountCancelled(String dialogId, Bundle data) { }

	@Override
	public void onDefaultAmount(String value, Bundle data)
	{
	}

	@Override
	public void onCancelled(String id)
	{
	}

	// Recibir respuestas del usuario en los diálogos de radio
	@Override
	public void onSelected(String dialogId, String value, String data)
	{
		// Tax selection: the chosen code becomes the tax type, the rate's min and max grades
		// become the IVA and surcharge percentages, and the lines and totals are recomputed.
		if (dialogId.equals("dialog_seleccionar_impuesto"))
		{
			TaxRate exemption;

			repositorio.open();
			// "EXENTO" is the code of the appended exempt choice and is built locally instead of
			// being read from the database.
			if (value.equals("EXENTO"))
			{
				exemption = TaxRate.exempt();
			}
			else
			{
				exemption = repositorio.findByName(value);
			}

			String selectedTax = String.format(getString(R.string.spinner_item_impuesto), exemption.getCode(),
					NumberFormatter.formatFloatDecimal(exemption.getMinGrade(), 2, true),
					NumberFormatter.formatFloatDecimal(exemption.getMaxGrade(), 2, true));
			// The tax label shows the same text as the selected option in the radio dialog.
			impuestoLabel.setText(String.format(getString(R.string.format_documento_impuesto_tipo), selectedTax));

			// Guardamos el tipo de impuesto seleccionado
			documento.setTaxType(exemption.getCode());
			documento.setIvaPercent(exemption.getMinGrade());
			documento.setRecargoPercent(exemption.getMaxGrade());

			if (exemption.isExempt())
			{
				// For an exempt tax, the payment method switches to the configured exempt method
				// only if one is set (non-zero) and still exists in the database.
				if (sesion.getPaymentMethodExempt() != 0 && repositorio.existsPaymentMethod(sesion.getPaymentMethodExempt()))
				{
					PaymentMethod paymentType = repositorio.findSchedule(sesion.getPaymentMethodExempt());

					documento.setPaymentTermId(paymentType.getCode());
					formaPagoLabel.setText(String.format(getString(R.string.format_documento_forma_pago), paymentType.getLabel() != null && !paymentType.getLabel().isEmpty() ? paymentType.getLabel() : "[" + paymentType.getCode() + "]"));

					if (sesion.isPermBlockPaymentMethod())
					{
						// When payment methods are blocked, the exempt method is locked in by
						// hiding the icon and removing the click handler.
						editFormaPagoIcon.setVisibility(View.GONE);
						formaPagoLayout.setOnClickListener(null);
					}
				}
			}
			else if (sesion.isPermBlockPaymentMethod())
			{
				// A non-exempt tax with blocked payment methods also locks payment editing, except
				// for documents of type 'X'.
				if (documento.getType() != 'X')
				{
					editFormaPagoIcon.setVisibility(View.GONE);
					formaPagoLayout.setOnClickListener(null);
				}
			}

			// Except for types 'F' and 'X', the section follows the tax: 2 when exempt, 1
			// otherwise; actualizarPermisos and bindDocumento read this section to decide on
			// payment editing.
			if (documento.getType() != 'F' && documento.getType() != 'X')
			{
				if (exemption.isExempt())
				{
					documento.setSectionId(2);
				}
				else
				{
					documento.setSectionId(1);
				}
			}

			// Cambiamos el tipo de impuesto a las lineas del documento
			documento.applyTaxRateToLines(exemption, sesion.isVatPerArticle(), repositorio);

			// Runs while the repository is still open, because recalculateTotals reads through it.
			actualizarImportes();

			if (sesion.isVatPerArticle() && documento.getLines(repositorio, false).size() > 0)
			{
				// The breakdown table is rebuilt only for a rate with a non-zero grade; a
				// zero-grade rate hides the section.
				if (exemption.getMinGrade() > 0 || exemption.getMaxGrade() > 0)
				{
					Handler.Callback callback = new Handler.Callback()
					{
						@Override
						public boolean handleMessage(Message msg)
						{
							View view = getView();
							if (view != null)
							{
								// Runs when BreakdownTable posts to the handler and hides the
								// progress bar; getView is checked because the view may be gone by
								// then.
								view.findViewById(R.id.pbDesglose).setVisibility(View.GONE);
							}
							return false;
						}
					};
					Handler handler = new Handler(callback);
					TableLayout breakdownTable = getView().findViewById(R.id.tblDesgloseImpuestos);
					BreakdownTable pdf = new BreakdownTable(handler, breakdownTable, documento, false);
					// The table fills in the background, and the section is made visible right
					// away with the progress bar showing until the callback runs.
					pdf.execute();

					getView().findViewById(R.id.lytDocumentoTabPedidoDesglose).setVisibility(View.VISIBLE);
				}
				else
				{
					getView().findViewById(R.id.lytDocumentoTabPedidoDesglose).setVisibility(View.GONE);
				}
			}

			// Closed before guardarDocumento, which opens the repository on its own.
			repositorio.close();

			guardarDocumento();
		}
		else if (dialogId.equals("dialog_seleccionar_formapago"))
		{
			PaymentMethod paymentType;

			repositorio.open();
			// The radio value is the payment code as text, so it is parsed back to an int for the
			// lookup.
			paymentType = repositorio.findSchedule(Integer.parseInt(value));
			repositorio.close();

			formaPagoLabel.setText(String.format(getString(R.string.format_documento_forma_pago), paymentType.getLabel() != null && !paymentType.getLabel().isEmpty() ? paymentType.getLabel() : "[" + paymentType.getCode() + "]"));

			// Changing only the payment method does not recalculate totals here.
			documento.setPaymentTermId(paymentType.getCode());
			guardarDocumento();
		}
	}

	/**
	 * Fills every view from the document. Callers are onViewCreated and setDocumento after the
	 * views exist; it may also save the document when the date or tax type is missing.
	 */
	private void bindDocumento() {
		// Descuentos
		dto1Label.setText(String.format(getString(R.string.tvDocumentoDto1Label), NumberFormatter.formatFloatDecimal(documento.getDiscountPercent(), 2, true)));
		dto2Label.setText(String.format(getString(R.string.tvDocumentoDto2Label), NumberFormatter.formatFloatDecimal(documento.getDiscount2Percent(), 2, true)));
		// Colours the section headers by the document status through setEstadoColor.
		setEstadoColor(documento.getStatus());

		// Impuesto
		impuestoLayout.setOnClickListener(this); // Cliquar tambien en el layout del impuesto

		// Forma de pago
		formaPagoLayout.setOnClickListener(this); // Cliquar tambien en el layout de la forma de pago
		// Both rows first get a click handler and then lose it under the listed conditions, so
		// enabling and disabling happen in this order on every bind.
		if (documento.isFinished() || sesion.isDocumentLocked() || !sesion.isPermModDocCond() || (documento.getSectionId() == 2 && sesion.isPermBlockPaymentMethod()))
		{
			// No se puede modificar la forma de pago si:
			// - El documento esta finalizado
			// - La información del documento esta bloqueada
			// - Si el usuario no tiene permiso para modificar datos del documento
			// - En la sección 2 si la forma de pago está bloqueada
			editFormaPagoIcon.setVisibility(View.GONE);
			formaPagoLayout.setOnClickListener(null);
		}

		if (documento.isFinished() || sesion.isDocumentLocked())
		{
			// No se puede cambiar el tipo de impuesto si el documento esta finalizado
			// o si la información del documento esta bloqueada
			editImpuestoIcon.setVisibility(View.GONE);
			impuestoLayout.setOnClickListener(null);
		}

		// Fecha
		if (documento.getDate() == null)
		{
			// Hay que inicializar la fecha del documento
			Calendar currentDate = Calendar.getInstance();
			// A document with no date gets the current date and is saved at once so the stored
			// copy has one too.
			documento.setDate(currentDate);

			// Se guarda la fecha en el documento
			guardarDocumento();
		}

		// Fecha de entrega
		if (sesion.isDocDeliveryDate())
		{
			fechaEntregaValue.setText(DateUtils.formatNumericDate(documento.getDueDate(), false, true, true));
		}

		// Obtenemos el impuesto y el recargo
		repositorio.open();
		// The repository stays open from here until the end of the method, covering the tax,
		// lines, payment lookups and actualizarImportes.
		TaxRate exemption = documento.getTaxExemption(repositorio);
		if (exemption == null)
		{
			// A missing or unknown tax falls back to the exempt rate, which is written to the
			// document and saved.
			exemption = TaxRate.exempt();
			documento.setTaxType(exemption.getCode());
			guardarDocumento();
		}
		String selectedTax = String.format(getString(R.string.spinner_item_impuesto), exemption.getCode(),
				NumberFormatter.formatFloatDecimal(exemption.getMinGrade(), 2, true),
				NumberFormatter.formatFloatDecimal(exemption.getMaxGrade(), 2, true));
		impuestoLabel.setText(String.format(getString(R.string.format_documento_impuesto_tipo), selectedTax));

		// Desglose de impuestos
		if (sesion.isVatPerArticle() && documento.getLines(repositorio, false).size() > 0)
		{
			if (exemption.getMinGrade() > 0 || exemption.getMaxGrade() > 0)
			{
				View view = getView();
				if (view != null)
				{
					view.findViewById(R.id.lytDocumentoTabPedidoDesglose).setVisibility(View.VISIBLE);
				}

				Handler.Callback callback = new Handler.Callback()
				{
					@Override
					public boolean handleMessage(Message msg)
					{
						View view = getView();
						if (view != null)
						{
							view.findViewById(R.id.pbDesglose).setVisibility(View.GONE);
						}
						return false;
					}
				};
				Handler handler = new Handler(callback);
				TableLayout breakdownTable = getView().findViewById(R.id.tblDesgloseImpuestos);
				// Same asynchronous breakdown build as in onSelected, here without hiding the
				// section when no rate applies.
				BreakdownTable pdf = new BreakdownTable(handler, breakdownTable, documento, false);
				pdf.execute();
			}
		}

		// Forma de pago
		PaymentMethod paymentType = documento.getPaymentTerm(repositorio);
		if (paymentType != null)
		{
			formaPagoLabel.setText(String.format(getString(R.string.format_documento_forma_pago), paymentType.getLabel() != null && !paymentType.getLabel().isEmpty() ? paymentType.getLabel() : "[" + paymentType.getCode() + "]"));
		}

		// Total bruto
		BigDecimal originalAmount = NumberFormatter.stringToBigDecimal(Double.toString(documento.getBaseAmount()));

		// The gross amount goes through Double.toString into a BigDecimal and is shown with the
		// document decimals.
		totalBrutoLabel.setText(String.format(getString(R.string.tvDocumentoTotalBruto), NumberFormatter.formatDecimal(originalAmount, decimales, false)));

		// Actualiza importes cabecera
		actualizarImportes();

		// Observacion
		observacion.setText(documento.getObservations());
		repositorio.close();
	}

	/**
	 * Replaces the bound document; before the views exist it only stores the document, and
	 * onViewCreated binds it later.
	 */
	public void setDocumento(Document documento) {
		this.documento = documento;
		if (viewCreated) {
			bindDocumento();
		}
	}

	@Override
	public void onAmountEntered(String dialogId, BigDecimal value, Bundle data)
	{
		// Unknown dialog ids return without recalculating or saving anything.
		switch (dialogId)
		{
			case "dialog_insertar_dto1" :
				dto1Label.setText(String.format(getString(R.string.tvDocumentoDto1Label), NumberFormatter.formatDecimal(value, 2, true)));
				// The dialog's BigDecimal is narrowed to float for storage, while the label shows
				// the entered value with 2 decimals.
				documento.setDiscountPercent(value.floatValue());
				break;
			case "dialog_insertar_dto2" :
				dto2Label.setText(String.format(getString(R.string.tvDocumentoDto2Label), NumberFormatter.formatDecimal(value, 2, true)));
				documento.setDiscount2Percent(value.floatValue());
				break;
			default:
				return;
		}

		// Recalcula importes cabecera
		repositorio.open();
		// Discount changes alter every derived amount, so the totals are recalculated before
		// saving.
		actualizarImportes();
		repositorio.close();

		// Guarda el documento
		guardarDocumento();

		// Actualiza el desglose de impuestos
		repositorio.open();
		if (sesion.isVatPerArticle() && documento.getLines(repositorio, false).size() > 0)
		{
			TaxRate exemption = repositorio.findByName(documento.getTaxType());
			// The breakdown is hidden when the tax type is not found by name or has zero grades.
			if (exemption != null && (exemption.getMinGrade() > 0 || exemption.getMaxGrade() > 0))
			{
				Handler.Callback callback = new Handler.Callback()
				{
					@Override
					public boolean handleMessage(Message msg)
					{
						View view = getView();
						if (view != null)
						{
							view.findViewById(R.id.pbDesglose).setVisibility(View.GONE);
						}
						return false;
					}
				};
				Handler handler = new Handler(callback);
				TableLayout breakdownTable = getView().findViewById(R.id.tblDesgloseImpuestos);
				BreakdownTable pdf = new BreakdownTable(handler, breakdownTable, documento, false);
				pdf.execute();

				getView().findViewById(R.id.lytDocumentoTabPedidoDesglose).setVisibility(View.VISIBLE);
			}
			else
			{
				getView().findViewById(R.id.lytDocumentoTabPedidoDesglose).setVisibility(View.GONE);
			}
		}
		repositorio.close();
	}

	/**
	 * Reapplies the editing controls from the current permissions and document state; it assumes
	 * the views are created and a document is bound.
	 */
	public void actualizarPermisos()
	{
		if (sesion.isDocumentLocked())
		{
			// Si la información del documento está bloqueada
			editDto1Icon.setVisibility(View.GONE);
			editDto2Icon.setVisibility(View.GONE);
			editFechaEntregaIcon.setVisibility(View.GONE);
			editObservacionesIcon.setVisibility(View.GONE);
			observacion.setEnabled(false);
			observacion.setHint("");
			observacion.setOnClickListener(null);
			editImpuestoIcon.setVisibility(View.GONE);
			editFormaPagoIcon.setVisibility(View.GONE);
			impuestoLayout.setOnClickListener(null);
			formaPagoLayout.setOnClickListener(null);
			// When locked, every click target is removed, including the discount, tax and payment
			// rows.
			dto1Layout.setOnClickListener(null);
			dto2Layout.setOnClickListener(null);
			fechaEntregaLayout.setOnClickListener(null);
		}
		else
		{
			// Permiso de modificar documentos ya finalizados
			if ((documento.isFinished() && !sesion.isPermModDoc()) || (documento.isUploaded() && !sesion.isPermDocModFinished()))
			{
				// A finished document without the edit permission, or an uploaded one without the
				// finished-edit permission, keeps its current controls; this branch only logs.
				LogReporter.logInfo("FrgDocumentoTabPedido", "No se permite modificar el documento");
			}
			else
			{
				if (sesion.isPermModDocCond())
				{
					editDto1Icon.setVisibility(View.VISIBLE);
					editDto2Icon.setVisibility(View.VISIBLE);
					dto1Layout.setOnClickListener(this);
					dto2Layout.setOnClickListener(this);

					// Habilita la forma de pago en la sección 1 o si la forma de pago no está bloqueada
					if (documento.getSectionId() == 1 || !sesion.isPermBlockPaymentMethod())
					{
						editFormaPagoIcon.setVisibility(View.VISIBLE);
						formaPagoLayout.setOnClickListener(this);
					}

					editFechaEntregaIcon.setVisibility(View.VISIBLE);
					fechaEntregaLayout.setOnClickListener(this);
				}

				// Permitir modificar el impuesto (independientemente del permiso modificar condiciones)
				editImpuestoIcon.setVisibility(View.VISIBLE);
				impuestoLayout.setOnClickListener(this);
			}

			// Permiso de modificar observaciones
			editObservacionesIcon.setVisibility(View.VISIBLE);
			observacion.setEnabled(true);
			observacion.setHint(R.string.hint_observacion);
			observacion.setOnClickListener(this);
		}
	}

	/**
	 * Returns true only when the database copy exists and differed from the document, in which
	 * case it was written back; in every case it asks the host to update the document.
	 */
	public boolean guardarDocumento()
	{
		LogReporter.logInfo("FrgDocumentoTabPedido", "guardarDocumento");

		boolean isModified = false;

		repositorio.open();

		// Si se seleccionó un impuesto EXENTO
		if (documento.getTaxType() != null && documento.getTaxType().equals("EXENTO"))
		{
			// An exempt tax always forces both IVA and surcharge percentages to 0 before comparing
			// and saving.
			documento.setIvaPercent(0);
			documento.setRecargoPercent(0);
		}

		Document docBD = repositorio.getFor(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType());
		// No document row, or no difference from it, means nothing is written here.
		if (docBD != null && !documento.isSameDocument(docBD))
		{
			repositorio.updateContext(documento);
			isModified = true;

			// Si el documento ya estaba enviado
			if (documento.getStatus() == 2)
			{
				// Lo marcamos como modificado para que se vuelva a sincronizar
				repositorio.setDocumentState(documento.getYear(), documento.getNumber(), documento.getSeries(), documento.getType(), 3);
				documento.setStatus(3);

				// Se actualiza la barra de tareas
				Bundle actionBar = new Bundle();
				actionBar.putString("DOC_ACCION", "documento_actualizar_actionbar");
				// The host is told to refresh its action bar so it reflects the new status.
				enviarAccion(actionBar);
			}

		}
		repositorio.close();

		// Se ordena guardar el documento
		Bundle action = new Bundle();
		action.putString("FRAGMENT", "tab_pedido");
		action.putString("DOC_ACCION", "actualizar_documento");
		// Sent even when nothing was modified, so the host always receives the update request.
		enviarAccion(action);

		return isModified;
	}

	/**
	 * Maps statuses 1 to 4 to their colour pairs, and any other value to the unsent colours;
	 * nothing is painted while the view or context is missing.
	 */
	public void setEstadoColor(int estado)
	{
		int idcolor;
		int idcolor_light;

		switch (estado)
		{
			case 1:
				idcolor = R.color.documento_finalizado_background;
				idcolor_light = R.color.documento_finalizado_background_light;
				break;
			case 3:
				idcolor = R.color.documento_enviado_modificado_background;
				idcolor_light = R.color.documento_enviado_modificado_background_light;
				break;
			case 2:
				idcolor = R.color.documento_enviado_background;
				idcolor_light = R.color.documento_enviado_background_light;
				break;
			case 4:
				idcolor = R.color.documento_enviado_finalizado_background;
				idcolor_light = R.color.documento_enviado_finalizado_background_light;
				break;
			default:
				idcolor = R.color.documento_sinenviar_background;
				idcolor_light = R.color.documento_sinenviar_background_light;
		}

		if (getView() != null)
		{
			View v = getView();
			TextView datosImporteTitulo = v.findViewById(R.id.tvDatosImporteTitulo);
			TextView datosCondicionesTitulo = v.findViewById(R.id.tvDatosCondicionesTitulo);
			TextView datosCondicionesTitulo2 = v.findViewById(R.id.tvDatosCondicionesEspTitulo);
			TextView datosTotalTitulo = v.findViewById(R.id.tvDatosTotalTitulo);
			TextView datosEntregaTitulo = v.findViewById(R.id.tvDatosEntregaTitulo);
			TextView datosObservacionesTitulo = v.findViewById(R.id.tvDatosObservacionesTitulo);
			LinearLayout datosDescuentos = v.findViewById(R.id.lytDocumentoDescuentos);

			if (getContext() != null)
			{
				Context context = getContext();

				datosImporteTitulo.setBackgroundColor(ContextCompat.getColor(context, idcolor));
				datosCondicionesTitulo.setBackgroundColor(ContextCompat.getColor(context, idcolor));
				datosCondicionesTitulo2.setBackgroundColor(ContextCompat.getColor(context, idcolor));
				datosTotalTitulo.setBackgroundColor(ContextCompat.getColor(context, idcolor));
				datosEntregaTitulo.setBackgroundColor(ContextCompat.getColor(context, idcolor));
				datosObservacionesTitulo.setBackgroundColor(ContextCompat.getColor(context, idcolor));
				// The discounts block uses the light variant of the colour, while every section
				// header uses the strong one.
				datosDescuentos.setBackgroundColor(ContextCompat.getColor(context, idcolor_light));
			}
		}
	}

	/**
	 * Recomputes the totals, then shows each amount with the document decimals. The repository
	 * must already be open because recalculateTotals uses it.
	 */
	private void actualizarImportes()
	{
		// Calcula el total de venta
		documento.recalculateTotals(decimales, sesion.isVatPerArticle(), repositorio);

		// Total descuento
		String mDocumentoDto1 = String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.getDiscountAmount()), decimales, false));
		String mDocumentoDto2 = String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.getDiscount2Amount()), decimales, false));
		dto1Value.setText(mDocumentoDto1);
		dto2Value.setText(mDocumentoDto2);

		// Total neto sin impuestos (base imponible)
		baseImponibleLabel.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.getNetBase()), decimales, false)));

		// Total impuesto y recargo
		double totalTax = documento.getIvaAmount() + documento.getReAmount();
		impuestoTotal.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(totalTax), decimales, false)));

		// Total final (neto + impuestos)
		totalFinal.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.getTotalAmount()), decimales, false)));
	}
}
