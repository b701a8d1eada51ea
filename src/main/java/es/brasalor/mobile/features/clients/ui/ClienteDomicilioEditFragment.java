/*
 * Shows one client address in four fields that start read-only. The edit button makes them
 * editable and then turns into a save button. onCreate reads the client and address ids, from
 * saved state first and otherwise from the arguments, and loads both records. onCreateView fills
 * the fields and picks the starting mode. Each change of mode, each save or cancel, and each press
 * of the locate button is reported to the host activity as a bundle tagged with the tab container.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

import app.clients.ClientAddress;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.listener.FragmentInteractionListener;
import app.util.LocaleUtils;
import es.brasalor.mobile.R;

/**
 * Fragmento para ver y editar un domicilio del cliente, hermano de ClienteContactoEditFragment.
 * Argumentos "cliente_autonum" y "cliente_domicilio" (0 = domicilio nuevo). Al guardar, el domicilio
 * queda en la base de datos y en la cola de envíos ("DOMICILIOS").
 */
public class ClienteDomicilioEditFragment extends Fragment implements View.OnClickListener {

	private DatabaseFacade database;
	private FragmentInteractionListener listener;
	/**
	 * True while the fields accept input; it is saved so that recreation comes back in the same
	 * mode.
	 */
	private boolean editing;
	private Client cliente;
	private ClientAddress domicilio;
	private int idCliente;
	/**
	 * 0 means a new address; after the first save it holds the code found for the new record.
	 */
	private int idDomicilio;

	private EditText addressField;
	private EditText postalCodeField;
	private EditText townField;
	private EditText provinceField;
	private ImageButton editButton;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		database = DatabaseFacade.getInstance(getContext());
		// Saved state is read first because it carries the ids as last stored, including an
		// address code set by a save.
		Bundle args = state != null ? state : getArguments();
		if (args != null) {
			idCliente = args.getInt("cliente_autonum", 0);
			idDomicilio = args.getInt("cliente_domicilio", 0);
		}
		// Runs before the view exists, so onCreateView can choose the title, the locate button's
		// visibility and the starting mode from domicilio.
		loadAddress();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cliente_tabdomicilios_editar, container, false);
		((TextView) v.findViewById(R.id.tvClienteDomicilioTitulo)).setText(domicilio != null
				? domicilio.getDescription() : getString(R.string.title_nuevo_domicilio));
		addressField = v.findViewById(R.id.etClienteDomicilioDireccion);
		postalCodeField = v.findViewById(R.id.etClienteDomicilioCodPostal);
		townField = v.findViewById(R.id.etClienteDomicilioPoblacion);
		provinceField = v.findViewById(R.id.etClienteDomicilioProvincia);
		editButton = v.findViewById(R.id.btnClienteDomicilioEditarCampos);
		editButton.setOnClickListener(this);
		v.findViewById(R.id.btnClienteDomicilioCancelarEdicion).setOnClickListener(this);
		View locateButton = v.findViewById(R.id.btnClienteDomicilioUbicar);
		locateButton.setOnClickListener(this);
		locateButton.setVisibility(domicilio != null ? View.VISIBLE : View.GONE);
		showAddress();
		// A new address (domicilio null) opens straight in edit mode; an existing one opens
		// read-only unless it was being edited before recreation.
		setEditing(domicilio == null || (savedInstanceState != null && savedInstanceState.getBoolean("en_edicion")));
		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentInteractionListener) {
			listener = (FragmentInteractionListener) context;
		} else {
			// The host must accept the bundles sent by notifyHost, so any other context is
			// rejected at attach time.
			throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("en_edicion", editing);
		outState.putInt("cliente_autonum", idCliente);
		outState.putInt("cliente_domicilio", idDomicilio);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnClienteDomicilioEditarCampos) {
			if (editing) {
				saveAddress();
			} else {
				setEditing(true);
			}
		} else if (id == R.id.btnClienteDomicilioCancelarEdicion) {
			cancelEditing();
		} else if (id == R.id.btnClienteDomicilioUbicar) {
			Bundle args = new Bundle();
			args.putString("CLI_ACCION", "ubicar_domicilio");
			args.putInt("DOMICILIO", idDomicilio);
			notifyHost(args);
		}
	}

	public boolean isEditing() {
		return editing;
	}

	/** Un domicilio existente vuelve a sus valores; uno nuevo vuelve a la lista. */
	public void cancelEditing() {
		// An existing address that is not in edit mode also takes the else branch and goes back to
		// the list.
		if (domicilio != null && editing) {
			showAddress();
			setEditing(false);
		} else {
			returnToList();
		}
	}

	/** Vuelve a leer el domicilio, por ejemplo tras ubicarlo en el mapa. */
	public void refreshAddress() {
		loadAddress();
		// Before onCreateView the fields are still null, so only the data is reloaded.
		if (addressField != null) {
			showAddress();
		}
	}

	private void loadAddress() {
		database.open();
		cliente = database.findAccount(idCliente);
		domicilio = idDomicilio != 0 ? database.findSession(getContext(), idCliente, idDomicilio) : null;
		database.close();
	}

	private void showAddress() {
		addressField.setText(domicilio != null ? domicilio.getAddress() : "");
		postalCodeField.setText(domicilio != null ? domicilio.getPostalCode() : "");
		townField.setText(domicilio != null ? domicilio.getTown() : "");
		provinceField.setText(domicilio != null ? domicilio.getProvince() : "");
	}

	private void saveAddress() {
		String address = addressField.getText().toString();
		String postalCode = postalCodeField.getText().toString();
		String town = townField.getText().toString();
		String province = provinceField.getText().toString();
		database.open();
		if (domicilio != null) {
			domicilio.setAddress(address);
			domicilio.setPostalCode(postalCode);
			domicilio.setTown(town);
			domicilio.setProvince(province);
			database.removeEntry(domicilio);
		} else {
			domicilio = new ClientAddress(idCliente, 0, 0, false, address, address, null, postalCode, town, null, province,
					null, null, null, null, null, null, null, 0, 0, Calendar.getInstance().getTimeInMillis());
			database.removeEntry(domicilio);
			// The new address takes the next code of the client: the highest one after the save.
			for (ClientAddress saved : database.listDomicilios(getContext(), idCliente, false)) {
				// For example, if the client's stored codes are 1, 2 and 5 after the save,
				// idDomicilio goes from 0 to 5.
				idDomicilio = Math.max(idDomicilio, saved.getAddressCode());
			}
		}
		// The queue entry records the client and address codes as strings, so for a new address it
		// has to come after the code is found.
		database.insertNotes(Calendar.getInstance(), "DOMICILIOS", Calendar.getInstance(), "G",
				Integer.toString(idCliente), Integer.toString(idDomicilio));
		database.close();
		// setEditing(false) first reports ENABLED as true to the host, and then returnToList sends
		// the host back to the list.
		setEditing(false);
		returnToList();
	}

	private void setEditing(boolean edit) {
		editing = edit;
		// Read-only is made by removing focus in both touch and non-touch modes, while the fields
		// stay enabled.
		for (EditText field : new EditText[]{addressField, postalCodeField, townField, provinceField}) {
			field.setFocusable(edit);
			field.setFocusableInTouchMode(edit);
		}
		editButton.setImageDrawable(ContextCompat.getDrawable(getContext(), edit ? R.drawable.ic_action_save : R.drawable.ic_action_edit));
		if (!edit) {
			LocaleUtils.hideKeyboard(getActivity());
		}
		// The tabhost action carries ENABLED = !edit; for example, entering edit mode sends false.
		Bundle args = new Bundle();
		args.putString("CLI_ACCION", "tabhost");
		args.putBoolean("ENABLED", !edit);
		notifyHost(args);
	}

	private void returnToList() {
		Bundle result = new Bundle();
		result.putString("CLI_ACCION", "volver_domicilios");
		result.putInt("CLIENTE", idCliente);
		notifyHost(result);
	}

	private void notifyHost(Bundle args) {
		// Every bundle is tagged with this container so the host knows which tab sent it; after
		// detach there is no listener and the message is dropped.
		args.putString("TAB", "tab_domicilios_container");
		if (listener != null) {
			listener.onFragmentInteraction(args);
		}
	}
}
