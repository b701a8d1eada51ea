/*
 * Shows a read-only detail screen for one service history entry and its client. onCreate takes the
 * client and history keys from saved state or the launching intent. A background thread looks the
 * entry up and posts an empty message to a Handler made on the main thread. The callback then
 * either fills the views through populateViews or shows a generic error and finishes. The worker
 * thread writes the historico field, and the callback and populateViews read it;
 * onSaveInstanceState writes the same two keys that onCreate reads back.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import es.brasalor.mobile.R;

import app.clients.ClientAddress;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.jobs.ServiceHistoryEntry;
import app.jobs.Employee;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.ScreenTools;

public class ActServicioHistorico extends AppCompatActivity {

    // Controladores
    private DatabaseFacade repository;
	/**
	 * Used for the locale setup before inflation and for the cost-center label text in
	 * populateViews.
	 */
	private AppSettings settings;

    // Variables globales de la activity
	private ServiceHistoryEntry historico;
	/**
	 * Together with clienteAutonum this forms the lookup key passed to findItem; it stays 0 when
	 * neither saved state nor the intent supplies it.
	 */
	private int historicoAutonum;
	private int clienteAutonum;


	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour so the caller always receives RESULT_CANCELED and
		// the slide-out animation runs.
		finishWithResult(RESULT_CANCELED);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		repository = DatabaseFacade.getInstance(this.getApplicationContext());
		this.settings = AppSettings.getInstance(this.getApplicationContext());

		// Applied before setContentView so the inflated layout and later getString calls use the
		// configured locale.
		LocaleUtils.applyConfiguration(this, this.settings);

    	// Segun el tamaño de pantalla, fijar orientacion vertical
		if ((ScreenTools.getScreenSizeClass(this) == 21))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		// Cargar vista
		this.setContentView(R.layout.activity_historico_servicio_detalles);
		LogReporter.logInfo("ActTrabajoOrden", "onCreate");
		
		// Obtener 'autonum'
		if (savedInstanceState != null) {
			
			// Obtener 'autonum' en caso de estar restaurando un estado anterior
			this.clienteAutonum = savedInstanceState.getInt("save_cliente_autonum");
			// Bundle.getInt returns 0 for a missing key, so both reads end up at 0 whether or not
			// a default is passed.
			this.historicoAutonum = savedInstanceState.getInt("save_historico_autonum", 0);
			
		} else {
			Intent intent;
			
			// If there is no intent, both keys keep the int field default of 0.
			if ((intent = this.getIntent()) != null) {

				// Obtener 'autonum' del historico seleccionado
				this.historicoAutonum = intent.getIntExtra("historico_autonum", 0);
				this.clienteAutonum = intent.getIntExtra("key_cliente", 0);
			}
		}
		
		// Crear handler de mensajes
		Handler.Callback handlerCallback = new Handler.Callback() {
			// Runs on the main thread, so it can touch views; a null historico means the lookup on
			// the worker thread found nothing.
			@Override
			public boolean handleMessage(Message msg) {

				// Si se ha encontrado el historico, cargar su contenido en la UI
				if (historico != null) {

					populateViews();

				} else {
					
					Toast.makeText(ActServicioHistorico.this, ActServicioHistorico.this.getText(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
					finishWithResult(RESULT_CANCELED);
				}
				
				// Returning false lets the Handler's own handleMessage also run, which does
				// nothing for a plain Handler.
				return false;
			}
		};
		
		// Built inside onCreate, so it is bound to the main looper and hands the worker's result
		// back to the UI thread.
		final Handler handler = new Handler(handlerCallback);

		// Lanzar la obtencion de datos en segundo plano
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// Obtener el historico
				repository.open();
				// The repository is opened and closed within this thread, separately from the
				// open/close pair in populateViews.
				historico = repository.findItem(clienteAutonum, historicoAutonum);
				repository.close();

				// Enviar mensaje
				handler.sendEmptyMessage(1);
			}
		});

		thread.start();
	}


	/**
	 * Always returns an empty result intent; the transition override comes after finish so the
	 * closing animation slides the screen to the right.
	 */
	private void finishWithResult(final int result) {

		Intent intent = new Intent();
		this.setResult(result, intent);
		this.finish();
		this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the only toolbar action is the home arrow enabled in
		// populateViews.
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		LocaleUtils.hideKeyboard(this);
		
		// Manejar los clicks en las opciones del menu
		switch (item.getItemId()) {

			// The home arrow goes through onBackPressed so it also cancels with the same
			// animation.
			case android.R.id.home:
				
				this.onBackPressed();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Este metodo se llama cuando la actividad va a pasar a segundo plano
	 * por haber sido invocada otra actividad que ocupa el primer plano.<br><br>
	 * 
	 * La actividad sera destruida si el sistema operativo necesita recursos.
	 * El metodo es invocado inmediatamente antes de invocar al metodo {@link android.app.Activity#onStop() onStop}. <br><br>
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Calling super first keeps the framework's view state alongside the two keys.
		super.onSaveInstanceState(outState);
		
		// These key names must match the ones read in onCreate, or a restored activity would look
		// up entry 0.
		outState.putInt("save_historico_autonum", this.historicoAutonum);
		outState.putInt("save_cliente_autonum", this.clienteAutonum);
	}


	/**
	 * Needs historico to be non-null and must run on the main thread. The repository is opened
	 * here for the client, address and employee lookups, and it stays open until the last line.
	 */
	private void populateViews() {

		// Obtener las vistas
		final TextView clienteNombre = (TextView) findViewById(R.id.tvHistoricoClienteNombre);
		final TextView clienteCodigo = (TextView) findViewById(R.id.tvHistoricoClienteCodigo);
		final TextView trabajoRealizar = (TextView) findViewById(R.id.tvHistoricoTrabajoRealizar);
		final TextView diagnostico = (TextView) findViewById(R.id.tvHistoricoDiagnostico);
		final TextView clienteEmpresa = (TextView) findViewById(R.id.tvHistoricoClienteEmpresa);
		final TextView clienteTelefono = (TextView) findViewById(R.id.tvHistoricoClienteTelefono);
		final TextView clienteDireccion = (TextView) findViewById(R.id.tvHistoricoClienteDireccion);
		final TextView clientePoblacion = (TextView) findViewById(R.id.tvHistoricoClientePoblacion);
		final TextView clienteProvincia = (TextView) findViewById(R.id.tvHistoricoClienteProvincia);
		final TextView clienteCodPostal = (TextView) findViewById(R.id.tvHistoricoClienteCodPostal);
		final TextView clientePais = (TextView) findViewById(R.id.tvHistoricoClientePais);
		final TextView clienteGarantia = (TextView) findViewById(R.id.tvHistoricoClienteGarantia);
		final TextView clienteRevision = (TextView) findViewById(R.id.tvHistoricoClienteRevision);
		final TextView trabajoRealizado = (TextView) findViewById(R.id.tvHistoricoTrabajoRealizado);
		final TextView servFecha = (TextView) findViewById(R.id.tvHistoricoServFechaServicio);
		final TextView servRefCentroCoste = (TextView) findViewById(R.id.tvHistoricoServRefCentroCoste);
		final TextView servEmpleado = (TextView) findViewById(R.id.tvHistoricoServEmpleado);
		final TextView detalles = (TextView) findViewById(R.id.tvHistoricoDetalles);

		// Mostrar tags
		if (this.historico.getPriority() == 1) {
			clienteGarantia.setText(this.getString(R.string.label_en_garantia));
		} else {
			clienteGarantia.setVisibility(View.GONE);
		}

		if (this.historico.getGroupId() == 1) {
			clienteRevision.setText(this.getString(R.string.label_revision));
		} else {
			clienteRevision.setVisibility(View.GONE);
		}

		// With priority 0 and group 2, for example, both tags are gone, so the whole card is
		// hidden rather than left empty.
		if ((this.historico.getGroupId() != 1) && (this.historico.getPriority() != 1)) {
			((CardView) this.findViewById(R.id.lytHistoricoGarantiaRevision)).setVisibility(View.GONE);
		}

		// Crear y actualizar contenido de la toolbar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		// The toolbar is set up only after the data has loaded, because its title depends on the
		// entry.
		this.setSupportActionBar(toolbar);

		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {

			actionBar.setDisplayHomeAsUpEnabled(true);
			// With index 57 and id_info "A12", the title is the formatted order title containing
			// "57" followed by " (A12)". A blank id_info adds nothing.
			final String mask = String.valueOf(this.historico.getIndex());
			String title = String.format(this.getString(R.string.titulo_act_trabajo_orden_format), mask);

			if (this.historico.getId_info() != null && !this.historico.getId_info().trim().isEmpty())
				title = title + " (" + this.historico.getId_info() + ")";

			actionBar.setTitle(title);
		}

		// Obtener informacion del cliente
		this.repository.open();
		final Client cliente = this.repository.findAccount(this.historico.getId());

		if (cliente != null) {

			// An address id of 0 on the client is passed to findSession as -1.
			ClientAddress address = this.repository.findSession(this, cliente.getId(), (cliente.getAddressId() == 0) ? -1 : cliente.getAddressId());
			
			// Informacion general
			String value = (cliente.getName() != null && !cliente.getName().isEmpty()) ? cliente.getName() : this.getString(R.string.info_sin_nombre);
			clienteNombre.setText(value);
			value = String.format(this.getString(R.string.format_cliente_codigo), cliente.getCode());
			clienteCodigo.setText(value);
			value = (cliente.getBrand() != null && !cliente.getBrand().isEmpty()) ? cliente.getBrand() : this.getString(R.string.info_sin_marca);
			clienteEmpresa.setText(value);

			// Informacion de contacto
			value = (cliente.getPhone() != null && !cliente.getPhone().isEmpty()) ? cliente.getPhone() : "-";
			clienteTelefono.setText(value);
			value = (address.getStreet() != null && !address.getStreet().isEmpty()) ? address.getStreet() : "-";
			clienteDireccion.setText(value);
			value = (address.getCity() != null && !address.getCity().isEmpty()) ? address.getCity() : "-";
			clientePoblacion.setText(value);
			// A province is wrapped in parentheses and a postal code gets a trailing comma. Either
			// one falls back to "-" when empty.
			value = (address.getProvince() != null && !address.getProvince().isEmpty()) ? "(" + address.getProvince() + ")" : "-";
			clienteProvincia.setText(value);
			value = (address.getPostalCode() != null && !address.getPostalCode().isEmpty()) ? address.getPostalCode() + "," : "-";
			clienteCodPostal.setText(value);
			value = (address.getCountryName() != null && !address.getCountryName().isEmpty()) ? address.getCountryName() : "-";
			clientePais.setText(value);
		}

		// Informacion general del servicio
		String value = (this.historico.getNotes() != null && !this.historico.getNotes().isEmpty()) ? this.historico.getNotes() : this.getString(R.string.info_sin_especificar);
		trabajoRealizar.setText(value);
		value = (this.historico.getLocation() != null && !this.historico.getLocation().isEmpty()) ? this.historico.getLocation() : this.getString(R.string.info_sin_especificar);
		diagnostico.setText(value);
		value = (this.historico.getContact() != null && !this.historico.getContact().isEmpty()) ? this.historico.getContact() : this.getString(R.string.info_sin_especificar);
		trabajoRealizado.setText(value);
		value = (this.historico.getComment() != null && !this.historico.getComment().isEmpty()) ? this.historico.getComment() : this.getString(R.string.info_sin_especificar);
		detalles.setText(value);

		// With no start date, the date view keeps whatever text the layout gives it.
		if (this.historico.getStartDate() != null) {
			value = this.getString(R.string.label_fecha) + " " + DateUtils.formatNumericDate(this.historico.getStartDate(),false, true, true);
			servFecha.setText(value);
		}

		// The label comes from settings. When the description is empty, the fallback string is
		// formatted with that same setting, so the cost-center name appears twice.
		String label = this.settings.getCostCenterDesc() + ": ";

		if (this.historico.getDescription() != null && !this.historico.getDescription().isEmpty()) {
			value = label + this.historico.getDescription();
		} else {
			value = label + String.format(this.getString(R.string.label_sin_centroCoste), this.settings.getCostCenterDesc());
		}

		servRefCentroCoste.setText(value);

		// getEmployee is handed the repository while it is still open, so the close must stay
		// after this call.
		Employee employee = this.historico.getEmployee(this.repository);
		// Employee fallback order: the employee name if it is non-empty, else the order note,
		// but only when there is no employee at all. An employee with an empty name keeps this
		// default and ignores the note.
		value = this.getString(R.string.label_empleado) + ": " + getString(R.string.info_sin_especificar);

		if (employee != null) {

			if (employee.getName() != null && !employee.getName().isEmpty())
				value = this.getString(R.string.label_empleado) + ": " + employee.getName();

		} else {

			if (this.historico.getTitle() != null && !this.historico.getTitle().isEmpty())
				value = this.getString(R.string.label_empleado) + ": " + this.historico.getTitle();
		}

		servEmpleado.setText(value);
		// Closes the connection opened before the client lookup, after every repository use in
		// this method.
		this.repository.close();
	}
}
