package es.brasalor.mobile.features.clients.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import app.database.LocalDatabase;
import app.util.LocaleUtils;
import androidx.core.content.ContextCompat;
import es.brasalor.mobile.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.clients.Client;
import app.clients.Contact;
import app.listener.FragmentInteractionListener;

/**
 * Fragmento para editar los campos de un contacto
 */

public class ClienteContactoEditFragment extends Fragment implements
		View.OnClickListener {

	private boolean refreshPending = false;

	// Interactions base de datos
	private LocalDatabase database;

	// Indica si el modo es edicion
	private boolean editing;

	// Host.
	private FragmentInteractionListener listener;

	// Vistas
	private ImageButton editButton;
	private ImageButton cancelButton;
	private ImageButton deleteButton;
	private EditText nameField;
	private EditText cargoField;
	private EditText phone1Field;
	private EditText phone2Field;
	private EditText emailField;
	private ImageButton phone1Button;
	private ImageButton phone2Button;
	private ImageButton emailButton;
	private ScrollView scrollView;

	// Indica si lanzar dialer esta disponible
	private boolean hasTelephony;

	// Cuenta que contiene el contacto
	private Client cliente;

	// El propio contacto a editar
	private Contact contacto;

	// REGION PUBLICA

	/**
	 * Recupera cliente y contacto del estado guardado o de los argumentos
	 * y comprueba si hay telefonia
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Interacciones BD
		database = LocalDatabase.getInstance(getContext());
		int idCliente=0;
		int idContacto=0;
		// Saved state takes precedence over the arguments. A missing key yields 0 for both ids,
		// the same value onSaveInstanceState writes when cliente or contacto is null.
		if (state != null) {
			idCliente = state.getInt("contacto_cliente", 0);
			idContacto = state.getInt("contacto_numero", 0);
		} else if (getArguments() != null) {
			idCliente = getArguments().getInt("contacto_cliente", 0);
			idContacto = getArguments().getInt("contacto_numero", 0);
		}
		database.open();
		cliente = database.findAccount(idCliente);
		// A null contacto puts the whole fragment in new-contact mode: bindViews hides delete and
		// enters edit mode, saving inserts instead of updating, and cancelEditing returns to the
		// list.
		contacto = database.findContact(idCliente, idContacto);
		database.close();

		// Determina si dialer esta disponible
		hasTelephony = LocaleUtils.hasSystemFeature(getContext(),
				"android.hardware.telephony");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Carga layout
		View v = inflater.inflate(
                R.layout.fragment_cliente_tabcontactos_editar, container,
				false);

		// Apunta vistas.
		bindViews(v);

		// Si se recibe en modo edicion, entrar en modo edicion
		// directamente
		if (savedInstanceState != null) {
			// This overwrites the flag that bindViews may already have set for a new contact, so
			// the saved mode wins. It must run after bindViews because enterEditMode touches the
			// bound views.
			editing = savedInstanceState.getBoolean("en_edicion");
			if (editing)
				enterEditMode();
		}

		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; any other context makes attach fail
		// immediately.
		if (context instanceof FragmentInteractionListener) {
			this.listener = (FragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (refreshPending) {
			// Refresca campos
			nameField.setText(contacto.getName());
			cargoField.setText(contacto.getPosition());
			phone1Field.setText(contacto.getPhone1());
			phone2Field.setText(contacto.getPhone2());
			emailField.setText(contacto.getEmail());
			refreshPending = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Guarda si esta en modo edicion
		outState.putBoolean("en_edicion", editing);

		// Cliente y contacto
		outState.putInt("contacto_cliente", cliente != null ? cliente.getId() : 0);
		// An id of 0 on restore loads the same way as an absent argument.
		outState.putInt("contacto_numero", contacto != null ? contacto.getNumber() : 0);
	}

	// METODOS LISTENER

	@Override
	public void onClick(View view) {

		// Acciones comunes de edicion

		int id = view.getId();
		if (id == R.id.btnClienteContactoEditarCampos) {

			if (editing) {

				database.open();

				// Deja de editar
				enterReadMode();

				// Obtiene valores de los campos
				String nombre = nameField.getText().toString();
				String cargo = cargoField.getText().toString();
				String telefono1 = phone1Field.getText().toString();
				String telefono2 = phone2Field.getText().toString();
				String email = emailField.getText().toString();

				// *** Contacto modificado ***
				if (contacto != null) {

					// Actualiza el objeto Contact
					contacto.setName(nombre);
					contacto.setType(cargo);
					contacto.setPhone1(telefono1);
					contacto.setPhone2(telefono2);
					contacto.setEmail(email);

					// Actualiza la base de datos
					database.updateContact(contacto);

					// Registra la actualizacion en la cola de enviados
					database.insertNotes(Calendar.getInstance(),
							"CONTACTOSCLI",
							Calendar.getInstance(), "G",
							Integer.toString(cliente.getCode()),
							Integer.toString(contacto.getNumber()));
				}

				// *** Contacto nuevo ***
				else {

					// Recupera los datos nuevos del contacto
					Contact nuevo = new Contact(cliente.getId(), 0, 0, cargo,
                            nombre, email, telefono1, telefono2);

					// Obtiene el id del contacto nuevo
					int idContacto = database.insertContact(nuevo);

					// Notificar contacto nuevo
					database.insertNotes(Calendar.getInstance(),
							"CONTACTOSCLI",
							Calendar.getInstance(), "G",
							Integer.toString(cliente.getCode()),
							Integer.toString(idContacto));
				}

				// Closes the connection opened above on both the update and insert paths, before
				// the host is notified.
				database.close();

				// Volvemos a la lista de contactos
				returnToContactList();
			} else enterEditMode();
		}

		// Cancelar edicion
		else if (id == R.id.btnClienteContactoCancelarEdicion) {
			cancelEditing();
		}

		// Eliminar contacto
		else if (id == R.id.btnClienteContactoEliminar) {

			Dialog dialog = createDeleteDialog();
			dialog.show();
		}

		// Llamar por telefono
		else if (id == R.id.btnClienteContactoTelefono1) {

			try {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"
						+ contacto.getPhone1()));
				startActivity(callIntent);
			} catch (ActivityNotFoundException activityException) {
                activityException.printStackTrace();
			}
		}

		// Llamar por telefono
		else if (id == R.id.btnClienteContactoTelefono2) {

			try {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"
						+ contacto.getPhone2()));
				startActivity(callIntent);
			} catch (ActivityNotFoundException activityException) {
                activityException.printStackTrace();
			}
		}

		// Envia email
		else if (id == R.id.btnClienteContactoEmail) {

			try {
				// ACTION_SEND with a chooser lets the user pick any app that accepts the type. The
				// address is passed as a one-element EXTRA_EMAIL array.
				Intent Email = new Intent(Intent.ACTION_SEND);
				Email.setType("text/html");
				Email.putExtra(Intent.EXTRA_EMAIL,
						new String[] { contacto.getEmail() });
				startActivity(Intent.createChooser(Email,
						getString(R.string.title_accion_enviar_correo)));
			} catch (ActivityNotFoundException activityException) {
                activityException.printStackTrace();
			}
		}
	}

	/**
	 * Devuelve los campos a los valores mostrados inicialmente y retorna al
	 * modo no edicion
	 */
	public void cancelEditing() {

		// Si se esta editando un contacto existente
		// y ademas se esta en modo edicion
		if (contacto != null && editing) {
			nameField.setText(contacto.getName());
			cargoField.setText(contacto.getPosition());
			phone1Field.setText(contacto.getPhone1());
			phone2Field.setText(contacto.getPhone2());
			emailField.setText(contacto.getEmail());
			enterReadMode();
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(true);
		} else returnToContactList();
	}

	/**
	 * Indica si se esta en modo edicion
	 */
	public boolean isEditing() {
		return editing;
	}

	// REGION PRIVADA

	/**
	 * Vuelve a la lista de contactos
	 */
	private void returnToContactList() {

		// Volvemos a la lista de contactos
		Bundle result = new Bundle();
		result.putString("CLI_ACCION", "contacto_editar_volver");
		// cliente must be non-null here, and also in every save and delete path that reads its
		// code.
		result.putInt("CLIENTE", cliente.getId());
		notifyHost(result);
	}

	/**
	 * Pasa a modo no edicion
	 */
	private void enterReadMode() {

		// Inhabilita edicion
		nameField.setFocusable(false);
		cargoField.setFocusable(false);
		phone1Field.setFocusable(false);
		phone2Field.setFocusable(false);
		emailField.setFocusable(false);

		// Pone texto en gris
		nameField.setTextColor(ContextCompat.getColor(getContext(),android.R.color.tertiary_text_dark));
		cargoField.setTextColor(ContextCompat.getColor(getContext(),android.R.color.tertiary_text_dark));
		phone1Field.setTextColor(ContextCompat.getColor(getContext(),android.R.color.tertiary_text_dark));
		phone2Field.setTextColor(ContextCompat.getColor(getContext(),android.R.color.tertiary_text_dark));
		emailField.setTextColor(ContextCompat.getColor(getContext(),android.R.color.tertiary_text_dark));

		// Modifica iconos botones telefono
		if (contacto != null && hasTelephony) {
			// Buttons are only ever made visible here, never hidden. A phone or email emptied in
			// edit mode keeps its button hidden from enterEditMode.
			if (contacto.getPhone1() != null && !contacto.getPhone1().isEmpty())
				phone1Button.setVisibility(View.VISIBLE);
			if (contacto.getPhone2() != null && !contacto.getPhone2().isEmpty())
				phone2Button.setVisibility(View.VISIBLE);
		}
		if (contacto != null && contacto.getEmail() != null && !contacto.getEmail().isEmpty())
			emailButton.setVisibility(View.VISIBLE);

		// Vuelve al inicio del scroll
		scrollView.smoothScrollTo(0, 0);

		// Cambia iconos botones
		editButton.setImageDrawable(ContextCompat.getDrawable(getContext(),es.brasalor.mobile.R.drawable.ic_action_edit));
		cancelButton.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_action_cancel));

		// Oculta teclado
		LocaleUtils.hideKeyboard(getActivity());

		// Y modo edicion lo indica
		editing = false;
	}

	/**
	 * Pasa a modo edicion
	 */
	private void enterEditMode() {

		// Permite edicion campos
		nameField.setFocusableInTouchMode(true);
		cargoField.setFocusableInTouchMode(true);
		phone1Field.setFocusableInTouchMode(true);
		phone2Field.setFocusableInTouchMode(true);
		emailField.setFocusableInTouchMode(true);

		// Pone texto en negro
		nameField.setTextColor(ContextCompat.getColor(getContext(),android.R.color.black));
		cargoField.setTextColor(ContextCompat.getColor(getContext(),android.R.color.black));
		phone1Field.setTextColor(ContextCompat.getColor(getContext(),android.R.color.black));
		phone2Field.setTextColor(ContextCompat.getColor(getContext(),android.R.color.black));
		emailField.setTextColor(ContextCompat.getColor(getContext(),android.R.color.black));

		// Modifica iconos botones telefono
		if (hasTelephony) {
			phone1Button.setVisibility(View.GONE);
			phone2Button.setVisibility(View.GONE);
		}
		emailButton.setVisibility(View.GONE);

		// Vuelve al inicio del scroll
		scrollView.smoothScrollTo(0, 0);

		// Oculta boton borrar
		deleteButton.setVisibility(View.GONE);
		deleteButton.setEnabled(false);

		// Cambia iconos botones
		cancelButton.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_action_cancel));
		editButton.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_action_save));

		// Y modo edicion lo indica
		editing = true;
	}

	/**
	 * Crea un dialogo para confirmar el borrado del contacto
	 */
	private Dialog createDeleteDialog() {

		// Crea builder dialogo alert
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

		// Crea dialogo alert
		builder.setTitle(getString(R.string.dialog_borrar_contacto_titulo));
		builder.setMessage(getString(R.string.dialog_borrar_contacto_mensaje));
		builder.setPositiveButton(R.string.boton_si,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						database.open();

						// Actualiza la base de datos
						database.deleteContact(contacto.getAutonum(),
								contacto.getNumber());

						// Registra la actualizacion en la cola de enviados
						database.insertNotes(Calendar.getInstance(),
								"CONTACTOSCLI",
								Calendar.getInstance(), "B",
								Integer.toString(cliente.getCode()),
								Integer.toString(contacto.getNumber()));

						database.close();

						// Y vuelve a la lista de contactos
                        returnToContactList();
					}
				});
		builder.setNegativeButton(R.string.boton_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						return;
					}
				});
		return builder.create();
	}

	private void notifyHost(Bundle args) {
		// Every message to the host carries the tab key. If the fragment is detached the message
		// is silently dropped.
		args.putString("TAB", "tab_contactos_container");
		if (listener != null) {
			listener.onFragmentInteraction(args);
		}
	}

	private void bindViews(View view) {
		// Deshabilita la barra del tabHost
		setTabHostEnabled(false);

		//Apuntamos vistas

		scrollView = (ScrollView) view.findViewById(R.id.svClienteContacto);

		TextView titulo = (TextView)view.findViewById(R.id.tvClienteContactoTitulo);
		nameField = (EditText) view.findViewById(R.id.etClienteContactoNombre);
		cargoField = (EditText) view.findViewById(R.id.etClienteContactoCargo);
		phone1Field = (EditText) view.findViewById(R.id.etClienteContactoTelefono1);
		phone2Field = (EditText) view.findViewById(R.id.etClienteContactoTelefono2);
		emailField = (EditText) view.findViewById(R.id.etClienteContactoEmail);

		phone1Button = (ImageButton) view.findViewById(R.id.btnClienteContactoTelefono1);
		phone2Button = (ImageButton) view.findViewById(R.id.btnClienteContactoTelefono2);
		emailButton = (ImageButton) view.findViewById(R.id.btnClienteContactoEmail);

		editButton = (ImageButton) view.findViewById(R.id.btnClienteContactoEditarCampos);
		cancelButton = (ImageButton) view.findViewById(R.id.btnClienteContactoCancelarEdicion);

		//Asignamos listeners. Los de teléfono sólo si hay telefonía disponible
		editButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		deleteButton = (ImageButton) view.findViewById(R.id.btnClienteContactoEliminar);
		deleteButton.setOnClickListener(this);
		// Without telephony the phone buttons get no listener and are never made visible, so the
		// dial intents below are not reachable.
		if (hasTelephony) {
			phone1Button.setOnClickListener(this);
			phone2Button.setOnClickListener(this);
		}
		emailButton.setOnClickListener(this);

		// *** Modificar datos del contacto ***
        if(contacto != null) {

			//Cargamos los iconos del modo lectura
			editButton.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_action_edit));
			cancelButton.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.ic_action_cancel));

			//Título
			titulo.setText(getString(R.string.tvClienteContactoTituloModificar));

			//Campos de texto
			nameField.setText(contacto.getName());
			cargoField.setText(contacto.getPosition());
			phone1Field.setText(contacto.getPhone1());
			phone2Field.setText(contacto.getPhone2());
			emailField.setText(contacto.getEmail());

			//Botones para teléfonos y email, sólo si tienen telefonía disponible, para teléfonos, o no está vacío email
			if(hasTelephony) {
				if(contacto.getPhone1() != null && !contacto.getPhone1().isEmpty()) phone1Button.setVisibility(View.VISIBLE);
				if(contacto.getPhone2() != null && !contacto.getPhone2().isEmpty()) phone2Button.setVisibility(View.VISIBLE);
			}
			if(contacto.getEmail() != null && !contacto.getEmail().isEmpty()) emailButton.setVisibility(View.VISIBLE);
		}

		// *** Contacto nuevo ***
		else {

			//Ocultar botón borrado
            deleteButton.setVisibility(View.GONE);

			enterEditMode();
		}
	}

	/** Habilita o deshabilita la barra del tabHost */
	private void setTabHostEnabled(boolean enabled) {

		// Prepara bundle
		Bundle args = new Bundle();
		args.putString("CLI_ACCION", "tabhost");
		args.putBoolean("ENABLED", enabled);

		// notificar al host
		notifyHost(args);
	}

}
