/*
 * Shows the customer side of a sales document: the chosen client, its delivery address, the
 * document date and, when enabled, the document warehouse. It also lets the user change any of
 * them. onCreate loads the client, address and document from the arguments, saved state or the
 * document itself. onViewCreated then binds them to the views, and the host activity later pushes
 * changes back through setDocumento, seleccionarCliente, seleccionarDomicilio and
 * actualizarBotones. User actions go up to the host as bundles with a DOC_ACCION key. Every
 * database access is wrapped in its own open()/close() pair on the shared DatabaseFacade.
 */
package app.dalrania;

import app.dialog.DatePickerHelper;
import app.dialog.WarehouseDialogFragment;
import app.clients.Client;
import app.clients.ClientAddress;
import app.database.DatabaseFacade;
import app.document.Document;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.listener.FragmentInteractionListener;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActCliente;

import java.util.Calendar;
import java.util.List;

public class DocumentoTabClienteFragment extends Fragment
		implements View.OnClickListener, WarehouseDialogFragment.OnWarehouseSelectedListener {

	/**
	 * Shared facade from DatabaseFacade.getInstance. Each use in this class opens it first and
	 * closes it afterwards, so no method relies on it staying open.
	 */
	private DatabaseFacade dataAccess;
	/**
	 * Provides the read-only flag (isSoloLectura) and the per-line warehouse flag
	 * (isCompanyWarehousePerLine), which decide which controls are shown and wired.
	 */
	private AppSettings configuracion;

	/**
	 * Origin taken from the "desde" argument. It is forwarded in the NUEVO_DOCUMENTO request, and
	 * actualizarBotones compares it with ActCliente's simple name.
	 */
	private String desde;
	private Client cliente;
	private ClientAddress domicilio;
	/**
	 * Null while no document exists yet. Most binding branches use null here to mean a new
	 * document still to be created by the host.
	 */
	private Document documento;

	/**
	 * Host activity, set in onAttach and cleared in onDetach. While it is null, notifyActivity
	 * drops every message.
	 */
	private FragmentInteractionListener listener;
	// elementos de la vista
	private View lytClienteContainer;
	private View lytDomicilio;
	private View lytDomicilioContainer;
	private View lytDocumentoClienteVer; // botón ver información del cliente
	private View lytDocumentoClienteSeleccionarOtro; // botón seleccionar otro cliente
	private View lytDocumentoDomicilioSeleccionarOtro; // botón seleccionar otro domicilio
	private View lytDocTabClienteFecha;
	private View lytDocTabClienteAlmacen;
	private View lytDocSeleccionarAlmacen;
	private View viewDocTabClienteSeparador;
	private View imgDocTabClienteFechaEdit;
	private TextView tvDocumentoClienteCodigo;
	private TextView tvDocumentoClienteNombre;
	private TextView tvDocumentoClienteMarca;
	private TextView tvDocumentoClienteCIF;
	private TextView tvSeleccionCliente;
	private TextView tvSeleccionDomicilio;
	private TextView tvDireccionNombre;
	private TextView tvDireccionDireccion;
	private TextView tvDireccionAnexoLabel;
	private TextView tvDireccionPoblacionLabel;
	private TextView tvDireccionProvinciaLabel;
	private TextView tvDireccionCodpostalLabel;
	private TextView tvDireccionPaisLabel;
	private TextView tvDocTabClienteFecha;
	private TextView tvAlmacenDoc;
	private Button btnDocumentoClienteSeleccionarOtro;
	private Button btnDocumentoDomicilioSeleccionarOtro;
	private Button btnSeleccionAlmacenDoc;

	/**
	 * Becomes true once bindViews has run, so setDocumento knows the text views exist before
	 * writing to them.
	 */
	private boolean viewCreated = false;

	/**
	 * Adds FRAGMENT=tab_cliente to the caller's bundle so the host can tell which tab sent it. The
	 * bundle is modified in place.
	 */
	private void notifyActivity(Bundle data) {

		if (listener != null) {
			data.putString("FRAGMENT", "tab_cliente");
			listener.onFragmentInteraction(data);
		}
	}

	/**
	 * Looks up every widget and then configures the tab for one of three cases: read-only with a
	 * document, editable with a document, or editable without one. It reads cliente, domicilio,
	 * documento and configuracion, so onCreate must have loaded them first.
	 */
	private void bindViews(View v) {

		
		lytClienteContainer = v.findViewById(R.id.lytClienteContainer);
		lytDomicilio = v.findViewById(R.id.lytDomicilio);
		lytDomicilioContainer = v.findViewById(R.id.lytDomicilioContainer);
		tvSeleccionCliente = (TextView) v.findViewById(R.id.tvSeleccionCliente);
		tvSeleccionDomicilio = (TextView) v.findViewById(R.id.tvSeleccionDomicilio);
		lytDocumentoClienteVer = v.findViewById(R.id.lytDocumentoClienteVer);
		lytDocumentoClienteSeleccionarOtro = v.findViewById(R.id.lytDocumentoClienteSeleccionarOtro);
		lytDocumentoDomicilioSeleccionarOtro = v.findViewById(R.id.lytDocumentoDomicilioSeleccionarOtro);

		lytDocTabClienteFecha = v.findViewById(R.id.lytDocTabClienteFecha);
		lytDocTabClienteAlmacen = v.findViewById(R.id.lytDocTabClienteAlmacen);
		lytDocSeleccionarAlmacen = v.findViewById(R.id.lytDocSeleccionarAlmacen);

		viewDocTabClienteSeparador = v.findViewById(R.id.viewDocTabClienteSeparador);
		imgDocTabClienteFechaEdit = v.findViewById(R.id.imgDocTabClienteFechaEdit);

		tvDocumentoClienteCodigo = (TextView) v.findViewById(R.id.tvDocumentoClienteCodigo);
		tvDocumentoClienteNombre = (TextView) v.findViewById(R.id.tvDocumentoClienteNombre);
		tvDocumentoClienteMarca = (TextView) v.findViewById(R.id.tvDocumentoClienteMarca);
		tvDocumentoClienteCIF = (TextView) v.findViewById(R.id.tvDocumentoClienteCIF);
		tvDireccionNombre = (TextView) v.findViewById(R.id.tvDireccionNombre);
		tvDireccionDireccion = (TextView) v.findViewById(R.id.tvDireccionDireccion);
		tvDireccionAnexoLabel = (TextView) v.findViewById(R.id.tvDireccionAnexoLabel);
		tvDireccionPoblacionLabel = (TextView) v.findViewById(R.id.tvDireccionPoblacionLabel);
		tvDireccionProvinciaLabel = (TextView) v.findViewById(R.id.tvDireccionProvinciaLabel);
		tvDireccionCodpostalLabel = (TextView) v.findViewById(R.id.tvDireccionCodpostalLabel);
		tvDireccionPaisLabel = (TextView) v.findViewById(R.id.tvDireccionPaisLabel);
		tvDocTabClienteFecha = (TextView) v.findViewById(R.id.tvDocTabClienteFecha);
		tvAlmacenDoc = (TextView) v.findViewById(R.id.tvAlmacenDoc);

		// Kept local because only its click listener is needed. It is wired in every mode,
		// read-only included.
		final Button btnDocumentoClienteVerInfo = (Button) v.findViewById(R.id.btnDocumentoClienteVerInfo);
		btnDocumentoClienteSeleccionarOtro = (Button) v.findViewById(R.id.btnDocumentoClienteSeleccionarOtro);
		btnDocumentoDomicilioSeleccionarOtro = (Button) v.findViewById(R.id.btnDocumentoDomicilioSeleccionarOtro);
		btnSeleccionAlmacenDoc = (Button) v.findViewById(R.id.btnSeleccionAlmacenDoc);

		btnDocumentoClienteVerInfo.setOnClickListener(this);

		if(documento != null) {

			// getView() is already set here because bindViews runs from onViewCreated, so
			// setEstadoBackground does colour the titles.
			setEstadoBackground(documento.getStatus());

			// The time is shown only when it is not midnight: 14:30 gives showTime true, while
			// 00:00 gives a date-only text.
			boolean showTime = documento.getDate() != null && (documento.getDate().get(Calendar.HOUR_OF_DAY) > 0 || documento.getDate().get(Calendar.MINUTE) > 0);
			tvDocTabClienteFecha.setText(DateUtils.formatNumericDate(documento.getDate(), showTime, true, true));
		}

		
		// Read-only mode applies only when a document exists. Read-only without a document falls
		// through to the editable branch.
		if (documento != null && configuracion.isSoloLectura()) {

			lytDocumentoClienteVer.setVisibility(View.GONE);
			
			lytDocumentoClienteSeleccionarOtro.setVisibility(View.GONE);
			// With no address, the prompt stays visible but reads "info_sin_seleccionar" and, in
			// this branch, has no click listener.
			if(domicilio == null){
				tvSeleccionDomicilio.setText(getString(R.string.info_sin_seleccionar));
			}else {
				tvSeleccionDomicilio.setVisibility(View.GONE);
			}

			lytDocumentoDomicilioSeleccionarOtro.setVisibility(View.GONE);
			lytDomicilio.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundContainer));

			
			lytDocTabClienteFecha.setOnClickListener(null);
			lytDocTabClienteFecha.setVisibility(View.VISIBLE);
			imgDocTabClienteFechaEdit.setVisibility(View.GONE);
			viewDocTabClienteSeparador.setVisibility(View.VISIBLE);

			
		}else {

			btnDocumentoClienteSeleccionarOtro.setOnClickListener(this);
			btnDocumentoDomicilioSeleccionarOtro.setOnClickListener(this);
			tvSeleccionCliente.setOnClickListener(this);
			tvSeleccionDomicilio.setOnClickListener(this);

			if (cliente != null) {

				// For a client without an address, the number of its addresses picks the plural
				// prompt and the colour. For example, 3 addresses give the quantity-3 text and the
				// alert background, while 0 gives the plain background.
				if(domicilio == null) {
					dataAccess.open();
					List<ClientAddress> domicilios = dataAccess.listDomicilios(requireContext(), cliente.getId(), false);
					dataAccess.close();
					int size = 0;
					if (domicilios != null)
						size = domicilios.size();

					tvSeleccionDomicilio.setText(getResources().getQuantityString(R.plurals.format_documento_cliente_seleccionar_domicilio, size, size));
					tvSeleccionDomicilio.setVisibility(View.VISIBLE);

					// INVISIBLE rather than GONE, so the address block keeps its space while the
					// prompt is shown.
					lytDomicilioContainer.setVisibility(View.INVISIBLE);
					if (size > 0) {
						lytDomicilio.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundContainerAlert));
					} else {
						lytDomicilio.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundContainer));
					}
				}
			}

			if (documento != null) {

				lytDocTabClienteFecha.setOnClickListener(this);
				lytDocTabClienteFecha.setVisibility(View.VISIBLE);
				imgDocTabClienteFechaEdit.setVisibility(View.VISIBLE);
				viewDocTabClienteSeparador.setVisibility(View.VISIBLE);

				// The warehouse row appears only with the per-line warehouse setting. Its picker
				// is offered only while isLocked is false, and isLocked needs the database open.
				if(configuracion.isCompanyWarehousePerLine()) {
					lytDocTabClienteAlmacen.setVisibility(View.VISIBLE);

					dataAccess.open();
					if (!documento.isLocked(dataAccess)) {
						lytDocSeleccionarAlmacen.setVisibility(View.VISIBLE);
						btnSeleccionAlmacenDoc.setOnClickListener(this);
					} else {
						lytDocSeleccionarAlmacen.setVisibility(View.GONE);
					}
					dataAccess.close();
				}
			} else {

				// With no document there is no date or warehouse to edit, so both rows, the edit
				// icon and the separator are removed.
				lytDocTabClienteFecha.setOnClickListener(null);
				lytDocTabClienteFecha.setVisibility(View.GONE);
				imgDocTabClienteFechaEdit.setVisibility(View.GONE);
				viewDocTabClienteSeparador.setVisibility(View.GONE);
				lytDocTabClienteAlmacen.setVisibility(View.GONE);
			}
		}

		viewCreated = true;
	}

	/**
	 * Replaces the selection prompt with the client block. A code of 0 hides the code line. An
	 * empty or null name or brand falls back to placeholder strings, and an empty CIF shows "-".
	 */
	private void bindCliente() {

		tvSeleccionCliente.setVisibility(View.INVISIBLE);
		lytClienteContainer.setVisibility(View.VISIBLE);

		if (cliente != null && cliente.getCodigo() != 0) {
			tvDocumentoClienteCodigo.setVisibility(View.VISIBLE);
			tvDocumentoClienteCodigo.setText(String.format(getString(R.string.format_cliente_codigo), cliente.getCodigo()));
		} else {
			tvDocumentoClienteCodigo.setVisibility(View.GONE);
		}
		if (cliente != null) {
			tvDocumentoClienteNombre.setText(
					cliente.getNombre() != null && !cliente.getNombre().isEmpty() ? cliente.getNombre() : getString(R.string.info_sin_nombre));
			tvDocumentoClienteMarca.setText(
					cliente.getMarca() != null && !cliente.getMarca().isEmpty() ? cliente.getMarca() : getString(R.string.info_sin_marca));
			tvDocumentoClienteCIF.setText(
					cliente.getCif() != null && !cliente.getCif().isEmpty() ? cliente.getCif() : "-");
		}
		lytDocumentoClienteVer.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing when domicilio is null. Otherwise it hides the prompt, resets the alert
	 * background and fills each field, using "-" for empty values. The province is wrapped in
	 * parentheses ("Madrid" becomes "(Madrid)"), and an empty country shows as an empty string.
	 */
	private void bindDomicilio() {

		if (domicilio != null) {

			if(requireActivity() != null)
				lytDomicilio.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundContainer));

			tvSeleccionDomicilio.setVisibility(View.GONE);

			lytDomicilioContainer.setVisibility(View.VISIBLE);
			tvDireccionNombre.setText(
					domicilio.getNombre() != null && !domicilio.getNombre().isEmpty() ? domicilio.getNombre() : "-");
			tvDireccionDireccion.setText(
					domicilio.getDireccion() != null && !domicilio.getDireccion().isEmpty() ? domicilio.getDireccion() : "-");
			tvDireccionAnexoLabel.setText(
					domicilio.getAnexo() != null && !domicilio.getAnexo().isEmpty() ? domicilio.getAnexo() : "-");
			tvDireccionPoblacionLabel.setText(
					domicilio.getPoblacion() != null && !domicilio.getPoblacion().isEmpty() ? domicilio.getPoblacion() : "-");
			tvDireccionProvinciaLabel.setText(
					domicilio.getProvincia() != null && !domicilio.getProvincia().isEmpty() ? "("+domicilio.getProvincia()+")" : "-");
			tvDireccionCodpostalLabel.setText(
					domicilio.getCodPostal() != null && !domicilio.getCodPostal().isEmpty() ? domicilio.getCodPostal() : "-");
			tvDireccionPaisLabel.setText(
					domicilio.getPais() != null && !domicilio.getPais().isEmpty() ? domicilio.getPais() : "");

		}
	}

	/**
	 * The host must implement FragmentInteractionListener. Otherwise attaching fails with a
	 * RuntimeException, so every later notifyActivity has a receiver until onDetach.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentInteractionListener) 
			listener = (FragmentInteractionListener) context;
		else 
			throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
	}

	/**
	 * The precedence for client and address is: saved state first, then the document's own ids,
	 * then the argument ids. A document is looked up from the four DOC_* keys, with defaults 0, 0,
	 * '*' and 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataAccess = DatabaseFacade.getInstance(requireContext());
		dataAccess.open();

		configuracion = AppSettings.getInstance(requireContext());
		

		final Bundle extras = getArguments();
		if (extras != null) {
			int ejercicio = extras.getInt("DOC_EJERCICIO", 0);
			int canal = extras.getInt("DOC_CANAL", 0);
			char tipo = extras.getChar("DOC_TIPO", '*');
			int numero = extras.getInt("DOC_NUMERO", 0);
			// getFor takes ejercicio, numero, canal, tipo, which is not the order the keys are
			// read in.
			documento = dataAccess.getFor(ejercicio, numero, canal, tipo);

			int idCliente = extras.getInt("cliente", 0);
			// An id of 0 means no client was passed, so no lookup is made.
			if(idCliente != 0)
				cliente = dataAccess.findAccount(idCliente);

			int idDomicilio = extras.getInt("domicilio", 0);
			// An address lookup needs both ids to be non-zero, because findSession is keyed by
			// client and address.
			if (idCliente != 0 && idDomicilio != 0)
				domicilio = dataAccess.findSession(requireContext(), idCliente, idDomicilio);

			desde = extras.getString("desde");
		}

		if (savedInstanceState != null) {
			// The ids come from onSaveInstanceState, which stores 0 when nothing was selected.
			cliente = dataAccess.findAccount(savedInstanceState.getInt("cliente"));
			if (cliente != null) {
				domicilio = dataAccess.findSession(requireContext(), cliente.getId(), savedInstanceState.getInt("domicilio"));
			}

			// A warehouse dialog left open before recreation is found by the tag
			// "dialog_almacenes", which must match the tag used in onClick, and is pointed at this
			// new instance.
			WarehouseDialogFragment warehouseDialog = (WarehouseDialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("dialog_almacenes");
			if(warehouseDialog != null) {
				warehouseDialog.setOnWarehouseSelectedListener(this);
			}
		} else if (documento != null) {
			// An existing document replaces the argument ids. getHeaderId is used as the client
			// id, and getWarehouseId is passed to findSession as the address id.
			cliente = dataAccess.findAccount(documento.getHeaderId());
			domicilio = dataAccess.findSession(requireContext(), documento.getHeaderId(), documento.getWarehouseId());
		} else if(cliente != null && cliente.getDomicilioDefecto() != 0 && documento != null){
			domicilio = dataAccess.findSession(requireContext(), documento.getHeaderId(), cliente.getDomicilioDefecto());
		}

		// Balances the open() after getInstance above.
		dataAccess.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout. All lookups and binding happen in onViewCreated.
		return inflater.inflate(R.layout.fragment_documento_tabcliente, container, false);
	}

	/**
	 * Shows the chosen warehouse's name, stores its code through setCustomerId and persists the
	 * document with updateContext. The host is then asked to refresh. The button that opens this
	 * dialog is wired only when a document exists.
	 */
	@Override
	public void onWarehouseSelected(WarehouseDialogFragment.WarehouseStock warehouse) {

		String almacen = warehouse.getName();
		tvAlmacenDoc.setText(almacen);
		documento.setCustomerId(warehouse.getCode());

		dataAccess.open();
		dataAccess.updateContext(documento);
		dataAccess.close();

		Bundle data = new Bundle();
		data.putString("DOC_ACCION", "actualizar_documento");
		notifyActivity(data);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// After this, notifyActivity silently drops messages until the next attach.
		listener = null;
		
	}

	/**
	 * Re-checks the lock on every resume, so the warehouse picker matches the document's current
	 * state. Unlike bindViews, it also removes the listener when the document is locked.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(!configuracion.isSoloLectura()) {
			if (documento != null && configuracion.isCompanyWarehousePerLine()) {
				dataAccess.open();
				if (!documento.isLocked(dataAccess)) {
					lytDocSeleccionarAlmacen.setVisibility(View.VISIBLE);
					btnSeleccionAlmacenDoc.setOnClickListener(this);
				} else {
					lytDocSeleccionarAlmacen.setVisibility(View.GONE);
					btnSeleccionAlmacenDoc.setOnClickListener(null);
				}
				dataAccess.close();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only ids are saved, with 0 for none, and onCreate reloads the objects from them.
		outState.putInt("cliente", cliente != null ? cliente.getId() : 0);
		outState.putInt("domicilio", domicilio != null ? domicilio.getId() : 0);
	}

	@Override
	public void onClick(View v) {
		// Each branch either sends a DOC_ACCION to the host or opens a dialog. The click listeners
		// on these views are set only in editable mode, except for the view-info button.
		int id = v.getId();
		if (id == R.id.tvSeleccionCliente
				|| id == R.id.btnDocumentoClienteSeleccionarOtro) {
			// seleccionar un nuevo cliente
			Bundle data = new Bundle();
			data.putString("DOC_ACCION", "documento_cliente_elegir");
			notifyActivity(data);

		} else if (id == R.id.btnDocumentoClienteVerInfo) {
			// ver info cliente
			Bundle data = new Bundle();
			data.putString("DOC_ACCION", "documento_cliente_ver");
			// The host opens the client's details from this id.
			data.putInt("cliente", cliente.getId());
			notifyActivity(data);

		} else if (id == R.id.tvSeleccionDomicilio
				|| id == R.id.btnDocumentoDomicilioSeleccionarOtro) {
			// seleccionar un nuevo domicilio
			if (cliente != null) {
				Bundle data = new Bundle();
				data.putString("DOC_ACCION", "documento_cliente_domicilio_elegir");
				data.putInt("cliente", cliente.getId());
				notifyActivity(data);

			} else {
				// debe seleccionar un cliente
				Toast.makeText(requireActivity(), getString(R.string.toast_seleccione_cliente), Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.lytDocTabClienteFecha) {
			// seleccionar la fecha del documento
			Bundle data = new Bundle();
			// Asks the host to hide the keyboard before the picker appears.
			data.putString("DOC_ACCION", "ocultar_teclado");
			notifyActivity(data);

			// This branch is reachable only with a document, since the date row gets this listener
			// only then. The picker starts at the document's current date.
			DatePickerHelper datePickerHelper = new DatePickerHelper(getString(R.string.dialog_seleccionar_fecha_documento_mensaje), documento.getDate(), true, getString(R.string.boton_aceptar),
					getString(R.string.boton_cancelar), "dialog_seleccionar_fecha");
			datePickerHelper.setListener(new DatePickerHelper.DatePickerListener() {
				@Override
				public void onDateSet(String tag, Calendar date) {

					// The new date is persisted immediately and shown without the time, unlike the
					// showTime check used elsewhere.
					documento.setDate(date);
					tvDocTabClienteFecha.setText(DateUtils.formatNumericDate(date, false, true, true));

					dataAccess.open();
					dataAccess.updateContext(documento);
					dataAccess.close();

					Bundle data = new Bundle();
					data.putString("DOC_ACCION", "actualizar_documento");
					notifyActivity(data);
				}

				@Override
				public void onCancel(String tag) {
					// nada
				}
			});
			datePickerHelper.getPicker().show(getParentFragmentManager(), "dialog_seleccionar_fecha");
		} else if (id == R.id.btnSeleccionAlmacenDoc) {
			// The listener is set before show, and the result arrives in onWarehouseSelected under
			// the tag that onCreate searches for.
			WarehouseDialogFragment warehouseDialog =
					WarehouseDialogFragment.newInstance(0, null, false);
			warehouseDialog.setOnWarehouseSelectedListener(this);
			warehouseDialog.show(getParentFragmentManager(), "dialog_almacenes");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// bindViews must run first. bindCliente and bindDomicilio write to the fields it assigns.
		bindViews(view);
		if (cliente != null) {
			bindCliente();

			// With a client but no document, the host is asked to create one. The request carries
			// the client's default address when it has one (otherwise 0) and the "desde" origin.
			// It is posted: the host adds the document's tabs, which it can't do while the fragment
			// manager is still creating this one.
			if(documento == null) {
				// Without a loaded address, the client's default address, if it has one, is
				// fetched so the new-document request can carry it.
				if(domicilio == null && cliente.getDomicilioDefecto() != 0) {
					dataAccess.open();
					domicilio = dataAccess.findSession(requireContext(), cliente.getId(), cliente.getDomicilioDefecto());
					dataAccess.close();
					bindDomicilio();
				}

				Bundle data = new Bundle();
				data.putString("DOC_ACCION", "NUEVO_DOCUMENTO");
				data.putString("FRAGMENT", "tab_cliente");
				data.putInt("cliente", cliente.getId());
				data.putInt("domicilio", domicilio != null ? domicilio.getId() : 0);
				data.putString("desde", desde);
				view.post(() -> notifyActivity(data));
			}
		}

		if (domicilio != null) {
			bindDomicilio();
		}

		if(documento != null) {

			boolean showTime = documento.getDate() != null && (documento.getDate().get(Calendar.HOUR_OF_DAY) > 0 || documento.getDate().get(Calendar.MINUTE) > 0);
			tvDocTabClienteFecha.setText(DateUtils.formatNumericDate(documento.getDate(), showTime, true, true));

			dataAccess.open();
			// getCustomer reads through the facade, so it is opened around the call. The row shows
			// the name of the document's warehouse.
			tvAlmacenDoc.setText(documento.getCustomer(dataAccess).getName());
			dataAccess.close();
		}

	}

	/**
	 * The host calls this once the document exists. Before bindViews it only stores the document,
	 * and onViewCreated displays it later. After binding, it refreshes the date and warehouse
	 * texts straight away.
	 */
	public void setDocumento(Document docParam) {
		documento = docParam;
		if (viewCreated && documento != null) {

			boolean showTime = documento.getDate() != null && (documento.getDate().get(Calendar.HOUR_OF_DAY) > 0 || documento.getDate().get(Calendar.MINUTE) > 0);
			tvDocTabClienteFecha.setText(DateUtils.formatNumericDate(documento.getDate(), showTime, true, true));

			dataAccess.open();
			tvAlmacenDoc.setText(documento.getCustomer(dataAccess).getName());
			dataAccess.close();
		}
	}

	/**
	 * Re-applies editability from the read-only setting, for example after the document changes
	 * state. Read-only removes every selection listener and hides the selection controls. Editable
	 * mode rewires them and, for a client, recounts its addresses.
	 */
	public void actualizarBotones() {

		if (configuracion.isSoloLectura()) {

			btnDocumentoClienteSeleccionarOtro.setOnClickListener(null);
			btnDocumentoDomicilioSeleccionarOtro.setOnClickListener(null);
			tvSeleccionCliente.setOnClickListener(null);
			tvSeleccionDomicilio.setOnClickListener(null);

			lytDocumentoClienteSeleccionarOtro.setVisibility(View.GONE);
			if(domicilio == null){
				tvSeleccionDomicilio.setText(getString(R.string.info_sin_seleccionar));
			}else {
				tvSeleccionDomicilio.setVisibility(View.GONE);
			}
			lytDocumentoDomicilioSeleccionarOtro.setVisibility(View.GONE);
			lytDomicilio.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundContainer));

			lytDocTabClienteFecha.setOnClickListener(null);
			imgDocTabClienteFechaEdit.setVisibility(View.GONE);

			lytDocSeleccionarAlmacen.setVisibility(View.GONE);
			btnSeleccionAlmacenDoc.setOnClickListener(null);
		} else {

			btnDocumentoClienteSeleccionarOtro.setOnClickListener(this);
			btnDocumentoDomicilioSeleccionarOtro.setOnClickListener(this);
			tvSeleccionCliente.setOnClickListener(this);
			tvSeleccionDomicilio.setOnClickListener(this);

			// The view-client button is shown unless the tab was opened from ActCliente, judged by
			// comparing desde with that class's simple name.
			if (desde == null || !desde.equals(ActCliente.class.getSimpleName()))
				lytDocumentoClienteVer.setVisibility(View.VISIBLE);

			lytDocumentoClienteSeleccionarOtro.setVisibility(View.VISIBLE);

			// A document with a non-zero address id only gets the "select another" button back.
			// Otherwise the count prompt and colours are rebuilt, as in bindViews, with size 0
			// when there is no client.
			if(documento != null && documento.getWarehouseId() != 0) {
				lytDocumentoDomicilioSeleccionarOtro.setVisibility(View.VISIBLE);
			}else {

				int size = 0;

				if(cliente != null) {

					dataAccess.open();
					List<ClientAddress> domicilios = dataAccess.listDomicilios(requireContext(), cliente.getId(), false);
					dataAccess.close();

					if (domicilios != null)
						size = domicilios.size();
				}

				tvSeleccionDomicilio.setText(getResources().getQuantityString(R.plurals.format_documento_cliente_seleccionar_domicilio, size, size));
				tvSeleccionDomicilio.setVisibility(View.VISIBLE);

				if (size > 0) {
					lytDomicilio.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundContainerAlert));
				} else {
					lytDomicilio.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundContainer));
				}
			}

			lytDocTabClienteFecha.setOnClickListener(this);
			imgDocTabClienteFechaEdit.setVisibility(View.VISIBLE);

			// Here the picker is only turned on. Locked documents keep whatever state the picker
			// already had.
			if(documento != null && configuracion.isCompanyWarehousePerLine()) {
				lytDocTabClienteAlmacen.setVisibility(View.VISIBLE);

				dataAccess.open();
				if (!documento.isLocked(dataAccess)) {
					lytDocSeleccionarAlmacen.setVisibility(View.VISIBLE);
					btnSeleccionAlmacenDoc.setOnClickListener(this);
				}
				dataAccess.close();
			}
		}

	}
	
	/**
	 * The host calls this after the user picks a client. It loads the client and takes its default
	 * address, or clears the address and shows the count prompt. It updates the document ids in
	 * memory and reveals the date and warehouse rows, then sends NUEVO_DOCUMENTO when there is no
	 * document and ACTUALIZAR_CLIENTE when there is one. For example, client 42 with default
	 * address 7 sends cliente=42 and domicilio=7; without a default it sends domicilio=0.
	 */
	public void seleccionarCliente(int idCliente) {

		// The facade stays open through every lookup below and is closed only after the document
		// is updated.
		dataAccess.open();
		cliente = dataAccess.findAccount(idCliente);

		if(cliente != null && cliente.getDomicilioDefecto() != 0){

			domicilio = dataAccess.findSession(requireContext(), cliente.getId(), cliente.getDomicilioDefecto());
			bindDomicilio();
		}else{

			domicilio = null;

			List<ClientAddress> domicilios = dataAccess.listDomicilios(requireContext(), idCliente, false);
			int size = 0;
			if (domicilios != null)
				size = domicilios.size();

			tvSeleccionDomicilio.setText(getResources().getQuantityString(R.plurals.format_documento_cliente_seleccionar_domicilio, size, size));
			tvSeleccionDomicilio.setVisibility(View.VISIBLE);

			lytDomicilioContainer.setVisibility(View.INVISIBLE);
			if (requireActivity() != null && lytDomicilio != null) {
				if (size > 0) {
					lytDomicilio.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundContainerAlert));
				} else {
					lytDomicilio.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundContainer));
				}
			}
		}

		bindCliente();

		if(documento != null) {

			// The ids change only in memory. This method does not call updateContext, unlike the
			// date and warehouse changes.
			documento.setHeaderId(idCliente);

			if(domicilio != null)
				documento.setWarehouseId(domicilio.getId());
			else
				documento.setWarehouseId(0);
			
			boolean showTime = documento.getDate() != null && (documento.getDate().get(Calendar.HOUR_OF_DAY) > 0 || documento.getDate().get(Calendar.MINUTE) > 0);
			tvDocTabClienteFecha.setText(DateUtils.formatNumericDate(documento.getDate(), showTime, true, true));

		}
		dataAccess.close();

		lytDocTabClienteFecha.setOnClickListener(this);
		lytDocTabClienteFecha.setVisibility(View.VISIBLE);
		
		imgDocTabClienteFechaEdit.setVisibility(View.VISIBLE);
		viewDocTabClienteSeparador.setVisibility(View.VISIBLE);
		viewDocTabClienteSeparador.setVisibility(View.VISIBLE);

		if(configuracion.isCompanyWarehousePerLine()) {
			lytDocTabClienteAlmacen.setVisibility(View.VISIBLE);
		}

		// The bundle always carries the client id and address id, with 0 when there is no address.
		Bundle data = new Bundle();
		if(documento == null)
			data.putString("DOC_ACCION", "NUEVO_DOCUMENTO");
		else
			data.putString("DOC_ACCION", "ACTUALIZAR_CLIENTE");
		data.putString("FRAGMENT", "tab_cliente");
		data.putInt("cliente", idCliente);
		data.putInt("domicilio", domicilio != null ? domicilio.getId() : 0);
		notifyActivity(data);
	}

	/**
	 * The host calls this after an address is picked. cliente must already be set, because its id
	 * keys the lookup. The host is told only when a document exists; otherwise just domicilio and
	 * the views change.
	 */
	public void seleccionarDomicilio(int idDomicilio) {

		dataAccess.open();
		domicilio = dataAccess.findSession(requireContext(), cliente.getId(), idDomicilio);

		bindDomicilio();
		btnDocumentoDomicilioSeleccionarOtro.setVisibility(View.VISIBLE);

		if(documento != null) {
			// The address id is stored as the document's warehouse id, the same field that
			// onCreate reads back when reloading the address.
			documento.setWarehouseId(idDomicilio);

			Bundle data = new Bundle();
			data.putString("DOC_ACCION", "ACTUALIZAR_DOMICILIO");
			data.putString("FRAGMENT", "tab_cliente");
			data.putInt("cliente", cliente.getId());
			data.putInt("domicilio", idDomicilio);
			notifyActivity(data);
		}

		dataAccess.close();
	}

	/**
	 * Maps document status 0–4 to a background colour for the four section titles. Any other value
	 * falls back to the unsent colour, and nothing happens before the view exists. For example,
	 * status 3 gives documento_enviado_modificado_background.
	 */
	public void setEstadoBackground(int estado) {
		if(getView() != null){
			View v = getView();
			int color;
			switch(estado){
				case 0:
					color = R.color.documento_sinenviar_background;
					break;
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
			if(requireContext() != null) {
				View tvDocumentoClienteTitulo = v.findViewById(R.id.tvDocumentoClienteTitulo);
				tvDocumentoClienteTitulo.setBackgroundColor(ContextCompat.getColor(requireContext(), color));
				View tvDireccionTitulo = v.findViewById(R.id.tvDireccionTitulo);
				tvDireccionTitulo.setBackgroundColor(ContextCompat.getColor(requireContext(), color));
				View tvDocTabClienteFechaTitulo = v.findViewById(R.id.tvDocTabClienteFechaTitulo);
				tvDocTabClienteFechaTitulo.setBackgroundColor(ContextCompat.getColor(requireContext(), color));
				View tvAlmacenDocTitulo = v.findViewById(R.id.tvAlmacenDocTitulo);
				tvAlmacenDocTitulo.setBackgroundColor(ContextCompat.getColor(requireContext(), color));
			}
		}
	}
}
