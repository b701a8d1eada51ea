/*
 * Loads one work order by id and shows its customer, address and contact data in editable fields.
 * On back or save, it asks whether to keep the changes. The order must be loaded in onCreate
 * before initViews, because initViews fills every input from it. saveFormToOrden then writes the
 * inputs back to the same order properties and stores the whole order through DatabaseFacade. The
 * order id survives recreation through the saved instance state.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.clients.Country;
import app.database.DatabaseFacade;
import app.dialog.MessageDialog;
import app.jobs.Order;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.ScreenTools;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.CountrySelectionDialog;

/**
 * Activity for editing work order customer/contact details.
 *
 * Manages customer information including name, company, address, contact details,
 * and other order-related contact information.
 */
public class ActOrdenCliente extends AppCompatActivity {

    /** Database repository for order persistence. */
    private DatabaseFacade ordenRepository;

    /** Order being edited. */
    private Order orden;

    /** Text input fields for contact information. */
    private EditText nameInput, brandInput, cifInput,
            streetInput, annexInput, localityInput, provinceInput, postalCodeInput,
            contactNameInput, phonePrefixInput, phone1Input, phone2Input,
            faxInput, emailInput, countryInput;

    /**
     * Initializes all view references from the layout.
     */
    private void initViews() {
        // Order header, shown only for one screen size class and orientation
        View header = findViewById(R.id.lytOrdenCliente);
        // The header is visible only when the size class is 22 and the orientation code is 11; in
        // every other case it is GONE.
        if (ScreenTools.getScreenSizeClass(this) == 22 &&
                ScreenTools.getCurrentOrientationCode(this) == 11) {
            header.setVisibility(View.VISIBLE);
            TextView titulo = findViewById(R.id.tvOrdenClienteNombre);
            TextView info = findViewById(R.id.tvOrdenInfo);
            // The header title shows the client name. The info line shows the order's display id
            // through a format string.
            titulo.setText(orden.getClientName());
            if (orden != null) {
                info.setText(String.format(
                        getString(R.string.titulo_act_trabajo_orden_format),
                        orden.getDisplayId(this)));
            } else {
                info.setText(getString(R.string.label_orden_nueva));
            }
        } else {
            header.setVisibility(View.GONE);
        }

        // Initialize customer fields
        nameInput = findViewById(R.id.etPersonalNombre);
        // All view lookups must finish before the population block below and before enableEditing,
        // which use these fields.
        brandInput = findViewById(R.id.etPersonalMarca);
        cifInput = findViewById(R.id.etPersonalCIF);

        // Initialize address fields
        streetInput = findViewById(R.id.etDireccionCalle);
        annexInput = findViewById(R.id.etDireccionAnexo);
        localityInput = findViewById(R.id.etDireccionPoblacion);
        provinceInput = findViewById(R.id.etDireccionProvincia);
        postalCodeInput = findViewById(R.id.etDireccionCodpostal);
        countryInput = findViewById(R.id.etDireccionPais);

        // Initialize contact fields
        contactNameInput = findViewById(R.id.etContactoNombre);
        phonePrefixInput = findViewById(R.id.etContactoPrefijo);
        phone1Input = findViewById(R.id.etContactoTelefono1);
        phone2Input = findViewById(R.id.etContactoTelefono2);
        faxInput = findViewById(R.id.etContactoFax);
        emailInput = findViewById(R.id.etContactoEmail);

        // Hide map view
        findViewById(R.id.lytMapa).setVisibility(View.GONE);

        // Populate fields with order data
        nameInput.setText(orden.getClientName());
        brandInput.setText(orden.getClientTradeName());
        cifInput.setText(orden.getClientCode());
        streetInput.setText(orden.getAddress());
        // Each input is paired with one order property, and saveFormToOrden reads back the same
        // pairing. For example, annexInput holds the city, localityInput the province, and
        // provinceInput the country name. Changing one side without the other would move data
        // between properties on save.
        annexInput.setText(orden.getCity());
        localityInput.setText(orden.getProvince());
        provinceInput.setText(orden.getCountryName());
        postalCodeInput.setText(orden.getPostalCode());
        // countryInput also shows the country name but is never read in saveFormToOrden. The
        // stored country name comes from provinceInput.
        countryInput.setText(orden.getCountryName());

        // The contact inputs follow the same fixed pairing: contactNameInput holds client notes,
        // phonePrefixInput the phone, phone1Input the mobile, phone2Input the email, faxInput the
        // contact person and emailInput the client contact.
        contactNameInput.setText(orden.getClientNotes());
        phonePrefixInput.setText(orden.getPhone());
        phone1Input.setText(orden.getMobilePhone());
        phone2Input.setText(orden.getEmail());
        faxInput.setText(orden.getContactPerson());
        emailInput.setText(orden.getClientContact());

        // Country picker
        countryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker dialog is created on each tap, with its own listener.
                CountrySelectionDialog dialog = CountrySelectionDialog.newInstance();
                dialog.setSelectionListener(new CountrySelectionDialog.CountrySelectionListener() {
                    @Override
                    public void onCountrySelected(Country country) {
                        // The chosen Country is set on the order at once. Its name is also written
                        // into provinceInput, so the later setCountryName(provinceInput) in
                        // saveFormToOrden stores the same name.
                        orden.setCountry(country);
                        countryInput.setText(country.getName());
                        provinceInput.setText(country.getName());
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog_pais_seleccion");
            }
        });

        // Apply editable state
        enableEditing();

        // Toolbar setup
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar lookup may return null depending on the layout, so the title and up button
        // are set only when it is present.
        if (toolbar != null) {
            toolbar.setTitle(R.string.titulo_act_orden_datos);
            setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Makes every text input focusable in touch mode and sets its text color to black.
     * countryInput is only enabled, and it is changed through its click listener.
     */
    private void enableEditing() {
        // Enable name and CIF fields
        nameInput.setFocusableInTouchMode(true);
        cifInput.setFocusableInTouchMode(true);
        nameInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        cifInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));

        // Enable brand and address fields
        brandInput.setFocusableInTouchMode(true);
        streetInput.setFocusableInTouchMode(true);
        annexInput.setFocusableInTouchMode(true);
        localityInput.setFocusableInTouchMode(true);
        provinceInput.setFocusableInTouchMode(true);
        postalCodeInput.setFocusableInTouchMode(true);
        countryInput.setEnabled(true);

        // Enable all contact fields
        contactNameInput.setFocusableInTouchMode(true);
        phonePrefixInput.setFocusableInTouchMode(true);
        phone1Input.setFocusableInTouchMode(true);
        phone2Input.setFocusableInTouchMode(true);
        faxInput.setFocusableInTouchMode(true);
        emailInput.setFocusableInTouchMode(true);

        // Apply editable text color
        brandInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        streetInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        annexInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        localityInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        provinceInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        postalCodeInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        countryInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        contactNameInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        phonePrefixInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        phone1Input.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        phone2Input.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        faxInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
        emailInput.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.black));
    }

    /**
     * Unlike the Drive login screen, no data Intent is attached to the result.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Every value is copied from its input before the write, so the order holds the full form when
     * it is stored.
     */
    private void saveFormToOrden() {
        orden.setClientName(nameInput.getText().toString());
        orden.setClientTradeName(brandInput.getText().toString());
        orden.setClientCode(cifInput.getText().toString());

        orden.setAddress(streetInput.getText().toString());
        orden.setCity(annexInput.getText().toString());
        orden.setProvince(localityInput.getText().toString());
        orden.setCountryName(provinceInput.getText().toString());
        orden.setPostalCode(postalCodeInput.getText().toString());

        orden.setClientNotes(contactNameInput.getText().toString());
        orden.setPhone(phonePrefixInput.getText().toString());
        orden.setMobilePhone(phone1Input.getText().toString());
        orden.setEmail(phone2Input.getText().toString());
        orden.setContactPerson(faxInput.getText().toString());
        orden.setClientContact(emailInput.getText().toString());

        // Save changes back to database
        ordenRepository.open();
        // updateWorkOrder writes the whole order, including any country applied from the picker.
        ordenRepository.updateWorkOrder(orden);
        // The facade is opened and closed around each access, as in onCreate.
        ordenRepository.close();
    }

    @Override
    public void onBackPressed() {
        // The dialog has three buttons. Yes saves and finishes with RESULT_OK. No finishes with
        // RESULT_CANCELED and discards edits. Cancel does nothing, so the user stays on the form.
        MessageDialog mensaje = MessageDialog.newInstance(
                getString(R.string.dialog_guardar_orden_datos_titulo),
                getString(R.string.dialog_guardar_orden_datos_mensaje),
                getString(R.string.boton_si),
                getString(R.string.boton_no),
                getString(R.string.boton_cancelar),
                null, "dialog_guardar_orden");
        mensaje.setListener(new MessageDialog.ButtonListener() {
            @Override
            public void onPositive(String id, Bundle bundle) {
                // The save runs before finishing, so the caller sees RESULT_OK only after the
                // order has been written.
                saveFormToOrden();
                finishWithResult(RESULT_OK);
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }

            @Override
            public void onNegative(String id, Bundle bundle) {
                // Edits exist only in the inputs, and the picker's setCountry only on the
                // in-memory order, so nothing is written to the database here.
                finishWithResult(RESULT_CANCELED);
            }

            @Override
            public void onNeutral(String id, Bundle bundle) {
            }
        });
        // The dialog is shown under the same tag it carries as its id.
        mensaje.show(getSupportFragmentManager(), "dialog_guardar_orden");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView, so the inflated layout uses the configured
        // language.
        LocaleUtils.applyLocale(this, AppSettings.getInstance(getApplicationContext()));
        // Screen size class 21 locks the activity to sensor portrait. Other classes keep the
        // default orientation.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_orden_datos);
        // The facade is shared across the app and is fetched with the application context.
        ordenRepository = DatabaseFacade.getInstance(getApplicationContext());

        // Load order data
        int orderId = 0;
        // A saved id takes priority over the launching Intent. When neither supplies one, orderId
        // stays 0.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getInt("save_orden_autonum", 0);
        } else if (getIntent() != null) {
            orderId = getIntent().getIntExtra("key_orden_autonum", 0);
        }
        ordenRepository.open();
        // The loaded order is kept in orden for initViews, saveFormToOrden and
        // onSaveInstanceState.
        orden = ordenRepository.findLatest(orderId);
        ordenRepository.close();

        // initViews runs only after orden is loaded, because it reads orden immediately.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_orden_datos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow and the save item both go to onBackPressed, so every exit from the menu
        // passes through the save confirmation.
        if (id == android.R.id.home || id == R.id.opc_orden_datos_guardar) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id is stored under the same key that onCreate reads when it is recreated.
        outState.putInt("save_orden_autonum", orden.getId());
        super.onSaveInstanceState(outState);
    }
}
