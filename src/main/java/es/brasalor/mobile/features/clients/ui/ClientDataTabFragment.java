package es.brasalor.mobile.features.clients.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.document.model.ArticuloPrecioInfo;
import app.document.model.TaxRate;
import app.document.model.PaymentMethod;
import app.clients.Country;
import app.clients.Client;
import app.clients.Route;
import app.database.DatabaseFacade;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import es.brasalor.mobile.R;
import app.listener.FragmentInteractionListener;
import app.location.LocationRecord;
import app.location.LocationTrackerManager;
import app.log.LogReporter;
import app.prefs.AppSettings;
import com.google.android.gms.common.api.ResolvableApiException;
import app.util.LocaleUtils;
import app.util.PermissionHelper;
import app.util.TextValidator;

import es.brasalor.mobile.service.location.LocationTrackerService;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragmento (pestaña) para mostrar información del cliente en la actividad detalles
 */
public class ClientDataTabFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

	// Interfaz para comunicar eventos con la actividad propietaria
	private FragmentInteractionListener tabListener;

	// Base de datos
	private DatabaseFacade database;

	// Ajustes de la aplicación
	private AppSettings settings;

	// Campos de la interfaz
	private EditText nameInput;
	private EditText brandInput;
	private EditText cifInput;
	private EditText streetInput;
	private EditText annexInput;
	private EditText cityInput;
	private EditText provinceInput;
	/**
	 * Coordinates are shown with eight decimals and a dot as separator, so the same text can be
	 * parsed back with Double.parseDouble.
	 */
	private EditText latitudeInput;
	private EditText longitudeInput;
	private EditText postalCodeInput;
	private EditText contactNameInput;
	private EditText contactPrefixInput;
	private EditText phone1Input;
	private EditText phone2Input;
	private EditText faxInput;
	private EditText emailInput;
	private EditText countryInput;
	/**
	 * Visible only while requestCurrentLocation waits for its Handler message; the message
	 * callback hides it again.
	 */
	private ProgressBar locationProgressBar;

	/**
	 * mapButton is enabled only in view mode and locateButton only in edit mode; bindViews starts
	 * locateButton disabled.
	 */
	private Button mapButton, locateButton;
	/**
	 * Used in two ways by onClick: outside edit mode it starts a coordinates-only edit, and during
	 * that edit it saves the coordinates. Its icon switches between the edit and save drawables to
	 * match.
	 */
	private ImageButton editLocationButton;
	/**
	 * The three phone buttons get click listeners only when hasTelephony is true. Each call, fax
	 * or email button is made visible only when its client value is non-empty.
	 */
	private ImageButton callPhone1Button, callPhone2Button, faxButton, emailButton;

	// Activa o desactiva las opciones del dispositivo (flags)
	private boolean hasTelephony;
	/**
	 * Scrolled back to the top whenever a full mode switch happens, so the first field is in view.
	 */
	private NestedScrollView scrollView;

	// Variables para una posible restauración de estado
	private Client client;
	/**
	 * True from setEditMode until setViewMode. saveClient uses it to decide whether to commit the
	 * edit or to start one, and it is saved as "en_edicion" across recreation.
	 */
	private boolean editing;
	private String editType;

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * When isModoCompleto is false, every text field is locked, recoloured and scrolled to the
	 * top, and the call and email buttons reappear for non-empty values. When it is true, only the
	 * coordinate controls are reset, which suits a coordinates-only edit where the other fields
	 * were never unlocked. In both cases the method sets editing to false and editType to "nada",
	 * unlocks the tab host and reports the new state to the host.
	 */
	private void setViewMode(boolean isModoCompleto) {

		if (!isModoCompleto) {
			nameInput.setFocusable(false);
			brandInput.setFocusable(false);
			cifInput.setFocusable(false);
			streetInput.setFocusable(false);
			annexInput.setFocusable(false);
			cityInput.setFocusable(false);
			provinceInput.setFocusable(false);
			postalCodeInput.setFocusable(false);
			// The country field is disabled instead of made non-focusable because it acts as a
			// click target for the country dialog, and a disabled view receives no clicks.
			countryInput.setEnabled(false);
			contactNameInput.setFocusable(false);
			contactPrefixInput.setFocusable(false);
			phone1Input.setFocusable(false);
			phone2Input.setFocusable(false);
			faxInput.setFocusable(false);
			emailInput.setFocusable(false);

			nameInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			brandInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			cifInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			streetInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			annexInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			cityInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			provinceInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			postalCodeInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			countryInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			contactNameInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			contactPrefixInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			phone1Input.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			phone2Input.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			faxInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
			emailInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));

			editLocationButton.setVisibility(View.VISIBLE);

			// Mostrar botones de llamada si hay datos
			if (client != null && hasTelephony) {
				if (client.getPhone1() != null && !client.getPhone1().isEmpty())
					callPhone1Button.setVisibility(View.VISIBLE);
				if (client.getPhone2() != null && !client.getPhone2().isEmpty())
					callPhone2Button.setVisibility(View.VISIBLE);
				if (client.getFax() != null && !client.getFax().isEmpty())
					faxButton.setVisibility(View.VISIBLE);
			}

			// Mostrar botón de email si hay email
			if (client != null && client.getEmail() != null && !client.getEmail().isEmpty()
					&& TextValidator.isValidEmail(client.getEmail()))
				emailButton.setVisibility(View.VISIBLE);

			// Posicionar el scroll para mostrar el primer campo
			scrollView.smoothScrollTo(0, 0);
		}

		// Lat y lng solo para mostrarlos por pantalla, no editables
		latitudeInput.setFocusable(false);
		// setFocusable(false) also clears focusable-in-touch-mode, which undoes the
		// setFocusableInTouchMode(true) calls made by setEditMode.
		longitudeInput.setFocusable(false);

		locateButton.setEnabled(false);
		mapButton.setEnabled(true);

		// Mostrar lat y lng siempre
		latitudeInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
		longitudeInput.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));

		editLocationButton.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_edit));

		// Activar controles del TabHost
		notifyTabHostEnabled(true);

		// Solo para el teclado, si esta visible lo oculta
		LocaleUtils.hideKeyboard(getActivity());

		// The state is updated before the bundle is built, so the host receives
		// cliente_isEditando=false in the "cliente_edicion" message.
		editing = false;
		editType = "nada";

		Bundle args = new Bundle();
		args.putString("CLI_ACCION", "cliente_edicion");
		args.putBoolean("cliente_isEditando", editing);
		sendTabBundle(args);
	}

	private void setEditMode(boolean isModoGPS) {
		if (!isModoGPS) {
			// A locked client keeps name and CIF read-only: those two fields keep whatever
			// focusability and colour they already had.
			if (client == null || !client.getLocked()) {
				// Campos editables solo si el cliente no está bloqueado
				nameInput.setFocusableInTouchMode(true);
				cifInput.setFocusableInTouchMode(true);
				nameInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
				cifInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			}

			brandInput.setFocusableInTouchMode(true);
			streetInput.setFocusableInTouchMode(true);
			annexInput.setFocusableInTouchMode(true);
			cityInput.setFocusableInTouchMode(true);
			provinceInput.setFocusableInTouchMode(true);
			postalCodeInput.setFocusableInTouchMode(true);
			countryInput.setEnabled(true);
			contactNameInput.setFocusableInTouchMode(true);
			contactPrefixInput.setFocusableInTouchMode(true);
			phone1Input.setFocusableInTouchMode(true);
			phone2Input.setFocusableInTouchMode(true);
			faxInput.setFocusableInTouchMode(true);
			emailInput.setFocusableInTouchMode(true);

			brandInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			streetInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			annexInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			cityInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			provinceInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			postalCodeInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			countryInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			contactNameInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			contactPrefixInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			phone1Input.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			phone2Input.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			faxInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
			emailInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));

			// Hidden during a full edit so the coordinates-only save in onClick cannot be
			// triggered; saving goes through saveClient instead. INVISIBLE keeps the button's
			// layout space, so the row does not shift.
			editLocationButton.setVisibility(View.INVISIBLE);

			// Matches the hasTelephony condition under which these buttons could have been shown.
			if (hasTelephony) {
				callPhone1Button.setVisibility(View.GONE);
				callPhone2Button.setVisibility(View.GONE);
				faxButton.setVisibility(View.GONE);
			}
			emailButton.setVisibility(View.GONE);

			scrollView.smoothScrollTo(0, 0);
			editType = "todo";
		} else {
			// Solo se editan las coordenadas
			editType = "gps";
		}

		// Habilitar foco para los campos de lat y lng
		latitudeInput.setFocusableInTouchMode(true);
		longitudeInput.setFocusableInTouchMode(true);

		// Cambiar el color de lat y lng
		latitudeInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));
		longitudeInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorInputText));

		locateButton.setEnabled(true);
		mapButton.setEnabled(false);

		editLocationButton.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_save));

		// Bloquear controles del TabHost
		notifyTabHostEnabled(false);

		// Focus en modo portrait
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (isModoGPS) {
				latitudeInput.requestFocus();
				LocaleUtils.showKeyboard(latitudeInput);
			} else {
				nameInput.requestFocus();
				LocaleUtils.showKeyboard(nameInput);
			}
		}

		editing = true;

		Bundle args = new Bundle();
		args.putString("CLI_ACCION", "cliente_edicion");
		args.putBoolean("cliente_isEditando", editing);
		sendTabBundle(args);
	}

	/**
	 * Stamps every outgoing bundle with TAB=tab_datos_container, changing the caller's bundle, so
	 * the host can tell which tab sent it. With a null listener the message is dropped.
	 */
	private void sendTabBundle(Bundle args) {
		args.putString("TAB", "tab_datos_container");
		// After onDetach clears the listener, messages are dropped silently.
		if (tabListener != null) {
			tabListener.onFragmentInteraction(args);
		}
	}

	/**
	 * Finds every view, attaches listeners, then fills the fields. For a stored client (id not 0)
	 * the fields are filled from it; for a new one the method goes straight into full edit mode
	 * and applies the default country. The country click handler is attached last, depending on
	 * role and lock state. It needs a non-null client, which onCreate guarantees.
	 */
	private void bindViews(View v) {
		// Activar controles del TabHost
		notifyTabHostEnabled(true);

		// Enlazar variables con controles de layout
		nameInput = (EditText) v.findViewById(R.id.etPersonalNombre);
		brandInput = (EditText) v.findViewById(R.id.etPersonalMarca);
		cifInput = (EditText) v.findViewById(R.id.etPersonalCIF);
		streetInput = (EditText) v.findViewById(R.id.etDireccionCalle);
		annexInput = (EditText) v.findViewById(R.id.etDireccionAnexo);
		cityInput = (EditText) v.findViewById(R.id.etDireccionPoblacion);
		provinceInput = (EditText) v.findViewById(R.id.etDireccionProvincia);
		postalCodeInput = (EditText) v.findViewById(R.id.etDireccionCodpostal);
		countryInput = (EditText) v.findViewById(R.id.etDireccionPais);
		latitudeInput = (EditText) v.findViewById(R.id.etMapaLatitud);
		longitudeInput = (EditText) v.findViewById(R.id.etMapaLongitud);
		locationProgressBar = (ProgressBar) v.findViewById(R.id.pbCargandoUbicacion);
		contactNameInput = (EditText) v.findViewById(R.id.etContactoNombre);
		contactPrefixInput = (EditText) v.findViewById(R.id.etContactoPrefijo);
		phone1Input = (EditText) v.findViewById(R.id.etContactoTelefono1);
		phone2Input = (EditText) v.findViewById(R.id.etContactoTelefono2);
		faxInput = (EditText) v.findViewById(R.id.etContactoFax);
		emailInput = (EditText) v.findViewById(R.id.etContactoEmail);
		scrollView = (NestedScrollView) v.findViewById(R.id.svClienteInfo);

		editLocationButton = (ImageButton) v.findViewById(R.id.btnEditarCamposUbicacion);
		callPhone1Button = (ImageButton) v.findViewById(R.id.btnContactoTelefono1);
		callPhone2Button = (ImageButton) v.findViewById(R.id.btnContactoTelefono2);
		faxButton = (ImageButton) v.findViewById(R.id.btnContactoFax);
		emailButton = (ImageButton) v.findViewById(R.id.btnContactoEmail);

		mapButton = (Button) v.findViewById(R.id.btnMapa);
		mapButton.setOnClickListener(this);
		locateButton = (Button) v.findViewById(R.id.btnMapaLocalizar);
		locateButton.setEnabled(false);
		locateButton.setOnClickListener(this);
		editLocationButton.setOnClickListener(this);

		// Solo si el dispositivo tiene telefonía
		if (hasTelephony) {
			callPhone1Button.setOnClickListener(this);
			callPhone2Button.setOnClickListener(this);
			faxButton.setOnClickListener(this);
		}
		emailButton.setOnClickListener(this);

		// Asignamos listeners de onfocus para input de cif y email
		cifInput.setOnFocusChangeListener(this);
		emailInput.setOnFocusChangeListener(this);

		// Rellenar campos con info del cliente si procede
		if (client != null && client.getId() != 0) {
			// Actualizar el campo de texto
			nameInput.setText(client.getName());
			brandInput.setText(client.getBrand());
			cifInput.setText(client.getCif());
			streetInput.setText(client.getStreet());
			annexInput.setText(client.getAnnex());
			cityInput.setText(client.getCity());
			provinceInput.setText(client.getProvince());
			postalCodeInput.setText(client.getPostalCode());

			// Example: latitude 40.4168 formatted with "%.8f" in a decimal-comma locale gives
			// "40,41680000", and the replace turns it into "40.41680000".
			String latitudeText = String.format(Locale.getDefault(), "%.8f", client.getLatitude()).replace(",", ".");
			latitudeInput.setText(latitudeText);
			String longitudeText = String.format(Locale.getDefault(), "%.8f", client.getLongitude()).replace(",", ".");
			longitudeInput.setText(longitudeText);
			contactNameInput.setText(client.getContactName());
			contactPrefixInput.setText(client.getPhonePrefix());
			phone1Input.setText(client.getPhone1());
			phone2Input.setText(client.getPhone2());
			faxInput.setText(client.getFax());
			emailInput.setText(client.getEmail());
			if (hasTelephony) {
				if (client.getPhone1() != null && !client.getPhone1().isEmpty())
					callPhone1Button.setVisibility(View.VISIBLE);
				if (client.getPhone2() != null && !client.getPhone2().isEmpty())
					callPhone2Button.setVisibility(View.VISIBLE);
				if (client.getFax() != null && !client.getFax().isEmpty())
					faxButton.setVisibility(View.VISIBLE);
			}
			if (client.getEmail() != null && !client.getEmail().isEmpty()
					&& TextValidator.isValidEmail(client.getEmail()))
				emailButton.setVisibility(View.VISIBLE);

			// Buscar objeto país basado en id de país almacenado en client
			if (client.getCountryCode() != null) {
				database.open();
				Country countryObj = client.getCountry(database);
				database.close();
				countryInput.setText(countryObj.getName());
			} else if (client.getCountryName() != null && !client.getCountryName().isEmpty()) {
				countryInput.setText(client.getCountryName());
			}

			// Disabled in view mode so a tap cannot open the country dialog until setEditMode
			// enables it.
			countryInput.setEnabled(false);
		} else {
			// No hay cliente guardado: se crea un nuevo cliente

			// Poner el modo edición directamente con todos los campos
			setEditMode(false);

			// Sacar el país por defecto
			database.open();
			if (settings.getDefaultCountryId() != null) {
				if (database.getCountry(settings.getDefaultCountryId()) != null) {
					Country pais = database.getCountry(settings.getDefaultCountryId());
					client.setCountry(pais);
					countryInput.setText(pais.getName());
				}
			}
			database.close();
		}

		// Control de rol
		boolean canEdit = true; // Si el cliente no está bloqueado
		// With no client, editing is allowed. A non-zero getLocked value blocks it for roles
		// without isRepAllClients.
		if (client != null)
			canEdit = !client.getLocked();

		// Setear OnClickListener a campo de país (roles)
		if (settings.isPermModClient() && canEdit || settings.isRepAllClients()) {
			countryInput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CountrySelectionDialog paisDialog = CountrySelectionDialog.newInstance();
					paisDialog.setSelectionListener(new CountrySelectionDialog.CountrySelectionListener() {
						@Override
						public void onCountrySelected(Country selectedCountry) {
							// Actualizar objeto de país en cliente con el seleccionado
							client.setCountry(selectedCountry);

							// Actualizar campo con nombre de país seleccionado
							countryInput.setText(selectedCountry.getName());
						}
					});
					paisDialog.show(getActivity().getSupportFragmentManager(), "dialog_pais_seleccion");
				}
			});
		}
	}

	/**
	 * Asks the host to show the map for the current client id. The map button is enabled only in
	 * view mode, after a client exists.
	 */
	private void openMapTab() {
		// Enviar comando para que abra el fragmento de mapa
		Bundle args = new Bundle();
		args.putString("TAB", "datos");
		args.putString("CLI_ACCION", "ver_mapa");
		args.putInt("CLIENTE", client.getId());
		sendTabBundle(args);
	}

	// Envía mensaje de bloqueo/desbloqueo de TabHost (desde pestaña)
	private void notifyTabHostEnabled(boolean enabled) {
		Bundle args = new Bundle();
		args.putString("CLI_ACCION", "tabhost");
		args.putBoolean("ENABLED", enabled);
		sendTabBundle(args);
	}

	// Validar algunos inputs; solo avisa, siempre devuelve true
	private boolean validateInputs() {
		boolean invalid = true;

		String cif = cifInput.getText().toString();
		if (!cif.isEmpty()) {
			if (!TextValidator.containsMacAddress(cif)) {
				Toast.makeText(getActivity(), R.string.cifNifNoValido, Toast.LENGTH_SHORT).show();
				return true;
			}
		}

		String email = emailInput.getText().toString();
		if (!email.isEmpty()) {
			if (!TextValidator.isValidEmail(email)) {
				Toast.makeText(getActivity(), R.string.emailNoValido, Toast.LENGTH_SHORT).show();
				invalid = true;
			}
		}

		return invalid;
	}

	/**
	 * For an unsaved client, the host is told to leave with CLI_ACCION "salir". Otherwise the
	 * client is re-read from the database, which discards every edit, the fields are refilled, the
	 * error marks are cleared and view mode returns.
	 */
	public void cancelEdit() {
		// Si no hay cliente guardado, salir
		if (client == null || client.getId() == 0) {
			Bundle args = new Bundle();
			args.putString("CLI_ACCION", "salir");
			sendTabBundle(args);
			return;
		}

		database.open();
		client = database.getClient(client.getId());
		database.close();

		nameInput.setText(client.getName());
		brandInput.setText(client.getBrand());
		cifInput.setText(client.getCif());
		// Clears the error mark that onFocusChange may have set, so the reverted value is not
		// shown as invalid.
		cifInput.setError(null);
		streetInput.setText(client.getStreet());
		annexInput.setText(client.getAnnex());
		cityInput.setText(client.getCity());
		provinceInput.setText(client.getProvince());
		postalCodeInput.setText(client.getPostalCode());

		String latitudeText = String.format(Locale.getDefault(), "%.8f", client.getLatitude()).replace(",", ".");
		latitudeInput.setText(latitudeText);
		String longitudeText = String.format(Locale.getDefault(), "%.8f", client.getLongitude()).replace(",", ".");
		longitudeInput.setText(longitudeText);
		contactNameInput.setText(client.getContactName());
		contactPrefixInput.setText(client.getPhonePrefix());
		phone1Input.setText(client.getPhone1());
		phone2Input.setText(client.getPhone2());
		faxInput.setText(client.getFax());
		emailInput.setText(client.getEmail());
		emailInput.setError(null);

		// The country field is refreshed only when a country code is stored; otherwise it keeps
		// its current text.
		if (client.getCountryCode() != null) {
			database.open();
			Country countryObj = client.getCountry(database);
			database.close();
			countryInput.setText(countryObj.getName());
		}

		setViewMode(false);

		editLocationButton.setVisibility(View.VISIBLE);
	}

	public void saveClient() {
		if (editing) {
			database.open();

			if (editType.equals("todo") && validateInputs()) {
				// Datos del cliente
				String nombre = nameInput.getText().toString();
				String marca = brandInput.getText().toString();
				String cif = cifInput.getText().toString();
				String calle = streetInput.getText().toString();
				String anexo = annexInput.getText().toString();
				String poblacion = cityInput.getText().toString();
				String provincia = provinceInput.getText().toString();
				String postalCode = postalCodeInput.getText().toString();

				// Coordenadas
				double latitud = 0;
				if (!latitudeInput.getText().toString().isEmpty())
					try {
						latitud = Double.parseDouble(latitudeInput.getText().toString().replace(",", "."));
					} catch (Exception e) {
						e.printStackTrace();
					}
				double longitud = 0;
				if (!longitudeInput.getText().toString().isEmpty())
					try {
						longitud = Double.parseDouble(longitudeInput.getText().toString().replace(",", "."));
					} catch (Exception e) {
						e.printStackTrace();
					}

				// Datos del contacto
				String nombreContacto = contactNameInput.getText().toString();
				String prefijoTelefono = contactPrefixInput.getText().toString();
				String telefono1 = phone1Input.getText().toString();
				String telefono2 = phone2Input.getText().toString();
				String fax = faxInput.getText().toString();
				String email = emailInput.getText().toString();

				database.open();
				Country countryObj = client.getCountry(database);
				database.close();

				// Actualizar la lat y lng con el número de decimales correcto
				String latitudeText = String.format(Locale.getDefault(), "%.8f", latitud).replace(",", ".");
				latitudeInput.setText(latitudeText);
				String longitudeText = String.format(Locale.getDefault(), "%.8f", longitud).replace(",", ".");
				longitudeInput.setText(longitudeText);

				// Si estamos editando un cliente existente
				if (client != null && client.getId() != 0) {
					try {
						// Actualizar los datos
						database
								.updateClient(client.getId(), nombre, marca, cif, calle, anexo, poblacion, null,
										provincia, postalCode,
										countryObj.getId(), countryObj.getName(),
										latitud, longitud,
										nombreContacto, prefijoTelefono, telefono1, telefono2, fax, email);

						// Writes a "CLIENTES" history entry carrying the client id and code.
						database.insertNotes(Calendar.getInstance(), "CLIENTES", Calendar.getInstance(), "G",
								Integer.toString(client.getId()), Integer.toString(client.getCode()));

						// Obtenemos el objeto actualizado
						client = database.getClient(client.getId());

						setViewMode(false);

						// Enviar comando a la actividad que aloja el fragmento
						Bundle args = new Bundle();
						args.putString("CLI_ACCION", "cliente_actualizar");
						args.putInt("CLIENTE", client.getId());
						sendTabBundle(args);
					} catch (Exception e) {
						e.printStackTrace();

						Toast.makeText(getActivity(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					// El cliente no existe -> Crear un nuevo cliente

					// Comprobar datos obligatorios
					if (!nombre.isEmpty() && !cif.isEmpty() && !calle.isEmpty() && !postalCode.isEmpty()
							&& !poblacion.isEmpty() && !provincia.isEmpty() && !telefono1.isEmpty()) {
						// Get representatives from settings
						int idRepresentante1 = settings.getRepresentative1();
						int idRepresentante2 = settings.getRepresentative2();

						// Check if rep exists in database
						idRepresentante1 = (database.existsRepresentative(idRepresentante1) ? idRepresentante1 : 0);
						idRepresentante2 = (database.existsRepresentative(idRepresentante2) ? idRepresentante2 : 0);

						List<ArticuloPrecioInfo> listaTarifas = database.listCurrencies();
						List<Route> rutas = database.getRoutes();
						List<TaxRate> exenciones = database.getExemptions();
						List<PaymentMethod> observaciones = database.getObservations();

						// Each default takes the first element of its list. An empty or null list
						// leaves the id null, or 0 for the observation code.
						String idTarifa = null;
						if (listaTarifas != null)
							if (listaTarifas.size() > 0)
								idTarifa = listaTarifas.get(0).getId();
						String idRuta = null;
						if (rutas != null)
							if (rutas.size() > 0)
								idRuta = rutas.get(0).getId();
						String idExencion = null;
						if (exenciones != null)
							if (exenciones.size() > 0)
								idExencion = exenciones.get(0).getCode();
						int idObservacion = 0;
						if (observaciones != null)
							if (observaciones.size() > 0)
								idObservacion = observaciones.get(0).getCode();

						// With no country selected, both the country id and its name are stored as
						// null.
						String idPais = (countryObj != null) ? countryObj.getId() : null;
						String idPaisConDsc = (countryObj != null) ? countryObj.getName() : null;

						client = new Client(nombre, marca, cif, calle, anexo, idPais, postalCode, poblacion,
								provincia, idPaisConDsc,
								prefijoTelefono, telefono1, telefono2, fax,
								nombreContacto, email,
								idRepresentante1, idRepresentante2,
								idTarifa, idRuta, idExencion,
								idObservacion, latitud, longitud);

						try {
							// The id returned by insertClient is set on client, so later map
							// requests, reloads and saved state point to the new row.
							int id = database.insertClient(client);
							client.setId(id);

							// Guardar en historial de clientes
							database.insertNotes(Calendar.getInstance(), "CLIENTES", Calendar.getInstance(), "G",
									Integer.toString(id), Integer.toString(client.getCode()));

							// is_cliente_nuevo lets the host tell a first insert apart from an
							// update of an existing client.
							Bundle args = new Bundle();
							args.putString("CLI_ACCION", "cliente_actualizar");
							args.putBoolean("is_cliente_nuevo", true);
							args.putInt("CLIENTE", id);
							sendTabBundle(args);

							setViewMode(false);
						} catch (Exception e) {
							// The new Client is discarded so the fragment does not hold an object
							// with no stored row behind it.
							client = null;
							e.printStackTrace();
							Toast.makeText(getActivity(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
						}
					} else {
						// Faltan datos obligatorios
						String camposFaltantes = "\n\n";
						if (nombre.isEmpty())
							camposFaltantes += "· " + getString(R.string.tvClientePersonalNombre) + "\n";
						if (cif.isEmpty())
							camposFaltantes += "· " + getString(R.string.tvClientePersonalCIF) + "\n";
						if (calle.isEmpty())
							camposFaltantes += "· " + getString(R.string.tvClienteDireccionCalle) + "\n";
						if (postalCode.isEmpty())
							camposFaltantes += "· " + getString(R.string.tvClienteDireccionCodpostal) + "\n";
						if (poblacion.isEmpty())
							camposFaltantes += "· " + getString(R.string.tvClienteDireccionPoblacion) + "\n";
						if (provincia.isEmpty())
							camposFaltantes += "· " + getString(R.string.tvClienteDireccionProvincia) + "\n";
						if (telefono1.isEmpty())
							camposFaltantes += "· " + getString(R.string.tvClienteContactoTelefono1) + "\n";

						LocaleUtils.hideKeyboard(getActivity());

						MessageDialogFragment dialog_fragment = MessageDialogFragment.newInstance(
								getString(R.string.dialog_cliente_datos_faltan_campos_titulo),
								getString(R.string.dialog_cliente_datos_faltan_campos_mensaje) + camposFaltantes,
								getString(R.string.boton_aceptar));

						dialog_fragment.show(getActivity().getSupportFragmentManager(), "dialog_faltan_datos");
					}
				}
			} else if (editType.equals("gps")) {
				// Obtener las nuevas coordenadas e intentar guardarlos en base de datos
				double longitud = 0;
				double latitud = 0;
				boolean coordenadasValidas = true;
				try {
					if (!latitudeInput.getText().toString().isEmpty())
						latitud = Double.parseDouble(latitudeInput.getText().toString().replace(",", "."));
				} catch (Exception e) {
					e.printStackTrace();
					coordenadasValidas = false;
				}
				try {
					if (!longitudeInput.getText().toString().isEmpty())
						longitud = Double.parseDouble(longitudeInput.getText().toString().replace(",", "."));
				} catch (Exception e) {
					e.printStackTrace();
					coordenadasValidas = false;
				}

				try {
					if (!coordenadasValidas)
						throw new NumberFormatException();
					database.updateClientLocation(client.getId(), latitud, longitud);
					database.insertNotes(Calendar.getInstance(), "GPS_CLIENTE", Calendar.getInstance(), "G",
							Integer.toString(client.getId()), Integer.toString(client.getCode()));

					// setViewMode(true) resets only the coordinate controls, since this edit did
					// not unlock the other fields.
					setViewMode(true);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
				}
			}

			database.close();
		} else {
			setEditMode(false);
		}
	}

	/**
	 * Starts an asynchronous location lookup, then disables the coordinate inputs and shows the
	 * progress bar until the reply arrives. The Handler is built on the calling thread's Looper,
	 * so when called from the UI thread the callback may touch views. The reply bundle holds
	 * "success"; on success it also holds an Address under "address", and on failure an "error"
	 * code and possibly an "exception".
	 */
	void requestCurrentLocation() {
		// Crear el handler para recoger la posición como mensaje
		Handler.Callback callback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				// Ocultar progreso y reactivar campos
				locationProgressBar.setVisibility(View.GONE);
				// The inputs are re-enabled and the progress bar hidden before anything else, so
				// the UI is restored on both success and failure.
				latitudeInput.setEnabled(true);
				longitudeInput.setEnabled(true);

				Bundle settingsData = message.getData();

				boolean status_successful = settingsData.getBoolean("success");
				if (status_successful) {
					Address address = settingsData.getParcelable("address");
					if (address != null) {
						double latitud = address.getLatitude();
						double longitud = address.getLongitude();
						String calle = address.getThoroughfare();
						// The street is the thoroughfare plus the street number when there is one;
						// for example, "Calle Mayor" and "12" give "Calle Mayor 12". With no
						// thoroughfare the street becomes empty.
						String numero = null;

						if (calle != null) {
							numero = address.getSubThoroughfare();

							if (numero != null)
								calle += " " + numero; // Calle + número
						} else {
							calle = "";
						}
						String poblacion = address.getLocality();
						String provincia = address.getSubAdminArea();
						String codPostal = address.getPostalCode();
						String idPais = address.getCountryCode();

						latitudeInput.setText(
								String.format(Locale.getDefault(), "%.8f", latitud).replace(",", "."));
						longitudeInput.setText(
								String.format(Locale.getDefault(), "%.8f", longitud).replace(",", "."));

						// Coordinates are always replaced, but address fields are overwritten only
						// for a new client or one whose stored street, city, province and postal
						// code are all empty. The check uses the stored client, not the text
						// currently in the fields.
						if (client != null && client.getId() != 0
								&& ((client.getStreet() != null && !client.getStreet().isEmpty())
								|| (client.getCity() != null && !client.getCity().isEmpty())
								|| (client.getProvince() != null && !client.getProvince().isEmpty())
								|| (client.getPostalCode() != null && !client.getPostalCode().isEmpty()))) {
							// El cliente guardado ya tiene dirección -> no sobreescribir el campo de la dirección
						} else {
							streetInput.setText(calle);
							// The annex is cleared because the address lookup gives no annex value
							// to put there.
							annexInput.getText().clear();
							cityInput.setText(poblacion);
							postalCodeInput.setText(codPostal);
							provinceInput.setText(provincia);

							// Buscar obj país y cargarlo en el campo
							if (idPais != null && !idPais.isEmpty()) {
								database.open();
								Country countryObj = database.getCountry(idPais);
								database.close();

								if (countryObj != null) {
									client.setCountry(countryObj);
									countryInput.setText(countryObj.getName());
								}
							}
						}
					}
				} else {
					// An unknown or missing error code falls through the switch without any
					// message.
					String status = settingsData.getString("error", "");
					switch (status) {
						case "permiso_gps":
							PermissionHelper.handlePermissionResult(8103, getActivity());
							break;

						case "gps_settings":
							// The exception is cast to ResolvableApiException when the user
							// accepts. The resolution is started against the activity, so its
							// result goes to the activity rather than to this fragment.
							final Exception exception = (Exception) settingsData.getSerializable("exception");
							if (exception != null) {
								MessageDialog dlgActivarGPS = MessageDialog.newInstance(
										getString(R.string.dialog_activar_conectividad_gps_titulo),
										getString(R.string.dialog_activar_conectividad_gps_mensaje),
										getString(R.string.boton_si),
										getString(R.string.boton_no), null, null,
										"dialog_activar_gps");
								dlgActivarGPS.setListener(new MessageDialog.ButtonListener() {
									@Override
									public void onPositive(String tag, Bundle bundle) {
										try {
											ResolvableApiException resolvable = (ResolvableApiException) exception;
											resolvable.startResolutionForResult(getActivity(), 8301);
										} catch (IntentSender.SendIntentException sendEx) {
											LogReporter.logInfo("TabDatos", "PendingIntent unable to execute request.");
										}
									}

									@Override
									public void onNegative(String s, Bundle bundle) {

									}

									@Override
									public void onNeutral(String s, Bundle bundle) {

									}
								});
								dlgActivarGPS.show(getActivity().getSupportFragmentManager(), "dialog_activar_gps");
							} else {
								// Without a resolvable exception, the enable-GPS prompt from
								// LocationTrackerManager is shown instead.
								LocationTrackerManager.showEnableGpsDialog(getActivity());
							}
							break;

						case "listener_failure":
							// The message can arrive after the fragment is detached, so each toast
							// checks getActivity and isAdded first.
							if (getActivity() != null && isAdded()) { // App running
								Toast.makeText(getActivity(), getString(R.string.info_ubicacion_error_location), Toast.LENGTH_SHORT)
										.show();
							}
							break;

						case "location_null":
							if (getActivity() != null && isAdded()) { // App running
								Toast.makeText(getActivity(), getString(R.string.info_ubicacion_error_location), Toast.LENGTH_SHORT)
										.show();
							}
							break;

						case "invalid_coordinates":
							if (getActivity() != null && isAdded()) { // App running
								Toast.makeText(getActivity(), getString(R.string.info_ubicacion_error_coordenadas),
										Toast.LENGTH_SHORT).show();
							}
							break;

						case "i/o":
							if (getActivity() != null && isAdded()) { // App running
								Toast.makeText(getActivity(), getString(R.string.info_ubicacion_error_io), Toast.LENGTH_SHORT).show();
							}
							break;
					}
				}

				// Returning false lets the Handler run its own handleMessage as well, which a
				// plain Handler leaves empty.
				return false;
			}
		};

		// Lanzar actualización de la ubicación actual (thread)
		Handler handler = new Handler(callback);

		Context ctx = getContext();
		if (ctx != null) {
			// A LocationRecord is built only when the tracking service is allowed; otherwise null
			// is passed to the service. The record carries the client code when a client exists.
			LocationRecord location = null;

			// Si está activo el registro de ubicaciones
			if (settings.isTrackingServiceAllowed()) {
				location = new LocationRecord(
						settings.getDeviceChannel(),
						Calendar.getInstance().get(Calendar.YEAR),
						0,
						settings.getRepresentative1(),
						settings.getRepresentative1(),
						Calendar.getInstance().getTimeInMillis(),
						0.0,
						0.0,
						"CLIENTE",
						client != null ? String.valueOf(client.getCode()) : null);
			}

			LocationTrackerService.requestCurrentLocation(ctx, handler, location);
		}

		// Deshabilitar campos
		latitudeInput.setEnabled(false);
		longitudeInput.setEnabled(false);

		// Mostrar progreso
		locationProgressBar.setVisibility(View.VISIBLE);
	}

	///
	/// Métodos públicos
	///

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Re-reads the client by its current id, so client must not be null. The input fields keep
	 * their text.
	 */
	public void reloadClient(boolean loadFromDB) {
		database.open();
		client = database.getClient(client.getId());
		database.close();
	}

	///
	/// Ciclo de vida del fragmento
	///

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// Asegurar que la actividad que aloja sea propietaria del listener
		if (context instanceof FragmentInteractionListener)
			tabListener = (FragmentInteractionListener) context;
		else {
			throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Se llama al crear el fragmento, pero antes de cargar la interfaz (onCreateView)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtener y abrir base de datos
		Context context = getContext();
		database = DatabaseFacade.getInstance(context);
		database.open();

		// Ajustes de la aplicación
		settings = AppSettings.getInstance(context);

		// Comprobar si existe información guardada (recuperar estado) o por argumentos
		int autonumCliente = 0;
		if (savedInstanceState != null) {
			autonumCliente = savedInstanceState.getInt("cliente_autonum", 0);

			editing = savedInstanceState.getBoolean("en_edicion");
			editType = savedInstanceState.getString("tipo_edicion", "nada");
		} else {
			// Obtener argumentos extras si existen
			if (getArguments() != null)
				autonumCliente = getArguments().getInt("cliente_autonum", 0);
		}

		// Obtener cliente si existe en argumentos o estado
		if (autonumCliente != 0)
			client = database.getClient(autonumCliente);
		// From here on client is an empty Client when no id was given or none was found.
		// bindViews treats id 0 as "new client".
		if (client == null)
			client = new Client();

		database.close();

		// Obtener características del dispositivo
		hasTelephony = LocaleUtils.hasSystemFeature(getContext(), "android.hardware.telephony");
	}

	/**
	 * Infla el layout del fragmento
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int resource_id = R.layout.fragment_cliente_tab_principal;
		// Inflar la vista y mandar
		return inflater.inflate(resource_id, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		tabListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Guardar estado
		outState.putInt("cliente_autonum", (client != null) ? client.getId() : 0);

		outState.putBoolean("en_edicion", editing);
		outState.putString("tipo_edicion", editType);
	}

	/**
	 * Controla los eventos de los botones de datos de ubicación y los de llamada, fax o email
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnEditarCampos)
			saveClient();
		else if (id == R.id.btnCancelarEdicion)
			cancelEdit();
		else if (id == R.id.btnMapaLocalizar) {// Botón de localización

			if (!PermissionHelper.hasLocationPermission(getContext())) {
				PermissionHelper.handlePermissionResult(8103, getActivity());
			} else {
				// Actualizar ubicación actual
				requestCurrentLocation();
			}

		} else if (id == R.id.btnMapa) {// Botón de abrir mapa
			openMapTab();
		} else if (id == R.id.btnEditarCamposUbicacion) {
			// While editing, the coordinates are saved directly. Because this button is hidden
			// during a full edit, this path serves the "gps" edit. A parse or database error ends
			// in the catch with a toast, and edit mode stays on.
			if (editing) {
				// Actualizar en base datos y en el documento (solo cuando estamos en edición)
				try {
					double latitud = 0;
					if (!latitudeInput.getText().toString().isEmpty())
						latitud = Double.parseDouble(latitudeInput.getText().toString().replace(",", "."));

					double longitud = 0;
					if (!longitudeInput.getText().toString().isEmpty())
						longitud = Double.parseDouble(longitudeInput.getText().toString().replace(",", "."));

					database.open();

					database.updateClientLocation(client.getId(), latitud, longitud);
					database.insertNotes(Calendar.getInstance(), "GPS_CLIENTE", Calendar.getInstance(), "G",
							Integer.toString(client.getId()), Integer.toString(client.getCode()));

					database.close();

					// Updates the in-memory copy to match what was just written, without reading
					// the row back.
					client.setLatitude(latitud);
					client.setLongitude(longitud);

					setViewMode(true);
				} catch (Exception e) {
					e.printStackTrace();

					Toast.makeText(getActivity(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
				}
			} else
				setEditMode(true);
		} else if (id == R.id.btnContactoTelefono1) {
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call. Example: prefix "34" and phone "600111222" give "tel:34 600111222".
				intent.setData(Uri.parse("tel:" + client.getPhonePrefix() + " " + client.getPhone1()));
				startActivity(intent);
			} catch (ActivityNotFoundException a) {
				a.printStackTrace();
			}
		} else if (id == R.id.btnContactoTelefono2) {
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + client.getPhonePrefix() + " " + client.getPhone2()));
				startActivity(intent);
			} catch (ActivityNotFoundException a) {
				a.printStackTrace();
			}
		} else if (id == R.id.btnContactoFax) {
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + client.getPhonePrefix() + " " + client.getFax()));
				startActivity(intent);
			} catch (ActivityNotFoundException a) {
				a.printStackTrace();
			}
		} else {
			try {
				// The address is checked again here, and the chooser lets the user pick the mail
				// app for an ACTION_SEND with the address preset.
				if (id == R.id.btnContactoEmail && TextValidator.isValidEmail(client.getEmail())) {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/html");
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{client.getEmail()});

					startActivity(Intent.createChooser(i, "Enviar correo electrónico"));
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		if (id == R.id.etPersonalCIF) {
			String cif = cifInput.getText().toString();
			if (!cif.isEmpty()) {
				if (!TextValidator.containsMacAddress(cif)) {
					cifInput.setError(getString(R.string.cifNifNoValido));
				}
			}
		} else if (id == R.id.etContactoEmail) {
			String email = emailInput.getText().toString();
			if (!email.isEmpty()) {
				if (!TextValidator.isValidEmail(email)) {
					emailInput.setError(getString(R.string.emailNoValido));
				}
			}
		}
	}

	/**
	 * Se llama justo después de que onCreateView termine, con la vista ya inflada
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Obtener controles de la interfaz
		bindViews(view);

		// Modo edición
		if (editing) {
			switch (editType) {
				case "nada":
					break;

				case "todo":
					setEditMode(false);
					break;

				case "gps":
					setEditMode(true);
					break;
			}
		}
	}

	/**
	 * Replaces client without refreshing the views. If called before onCreate, the value is kept
	 * unless a non-zero cliente_autonum loads a stored client in its place.
	 */
	public void setClient(Client client) {
		this.client = client;
	}
}
