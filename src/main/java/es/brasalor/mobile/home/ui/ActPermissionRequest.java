package es.brasalor.mobile.home.ui;

import app.dialog.MessageDialogFragment;
import app.location.LocationTrackerManager;
import app.prefs.AppSettings;
import app.log.LogReporter;
import app.util.PermissionHelper;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import es.brasalor.mobile.R;

/**
 * Asks whether to use location. Either answer turns off the tracking message, and the screen
 * closes once the permission flow or the dialog ends.
 */
public class ActPermissionRequest extends AppCompatActivity {

	private AppSettings settingsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_request);

		// Obtenemos las preferencias
		settingsManager = AppSettings.getInstance(getApplicationContext());

		// Obtenemos los elementos de la pantalla
		Button btnSi = (Button) findViewById(R.id.btnPermisosSi);
		Button btnNo = (Button) findViewById(R.id.btnPermisosNo);

		// EVENTOS LISTENERS
		// Botón de SI
		btnSi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LogReporter.writeLogEntry(ActPermissionRequest.this, "ActPermissionRequest", "INFO",
						"El usuario concede el uso del servicio de ubicación");

				// Instanciamos el objeto de preferencias
				AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
				// Aquí le vamos a decir que "ya no hay que mostrar esto si no es necesario volverlo a mostrar"
				appSettings.setShowTrackingMessage(false);
				appSettings.resetPreferences();

				// Solicitamos el permiso de ubicación
				PermissionHelper.handlePermissionResult(8103, ActPermissionRequest.this);
			}
		});

		// Botón de NO
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LogReporter.writeLogEntry(ActPermissionRequest.this, "ActPermissionRequest", "INFO",
						"El usuario RECHAZA el uso del servicio de ubicación");

				// Instanciamos el objeto de preferencias
				AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
				// Aquí le vamos a decir que "ya no hay que mostrar esto si no es necesario volverlo a mostrar"
				appSettings.setShowTrackingMessage(false);
				appSettings.resetPreferences();

				MessageDialogFragment infoDialogOptional = MessageDialogFragment.newInstance(
					getString(R.string.dialog_permiso_ubicacion_titulo),
					getString(R.string.info_permiso_tracking_rechazado),
					getString(R.string.boton_aceptar));

				// The listener is set after show(), so the OK button finishes the screen.
				infoDialogOptional.show(getSupportFragmentManager(), "dialog_permiso_ubicacion");

				infoDialogOptional.setListener(new MessageDialogFragment.OnOkListener() {
					@Override
					public void onOk() {
						finish();
					}
				});
			}
		});
	}

	/**
	 * Handle permission request result
	 *
	 * @param requestCode  The request code passed to requestPermissions()
	 * @param permissions  The permissions requested
	 * @param grantResults The grant permission result for each permission
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Si la solicitud es cancelada, los resultados contendrán un array vacío de resultados
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			// Codes other than 8103 and 8105 fall through with no action and the screen stays
			// open.
			switch (requestCode) {
				// Permiso de ubicación
				case 8103: {
					// Runtime permission granted
					settingsManager.setAutoLocation(true);
					settingsManager.resetPreferences();

					// Iniciamos el servicio de localización
					LocationTrackerManager.startLocationTracking(ActPermissionRequest.this);

					// Se debe solicitar el permiso para el acceso a la localización en segundo plano
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// Code 8105 is handled by the case below. Its result finishes the screen
						// whether it is granted or denied.
						PermissionHelper.handlePermissionResult(8105, ActPermissionRequest.this);
					} else {
						// Ya está todo listo
						finish();
					}

					break;
				}

				// Permiso de ubicación en segundo plano
				case 8105: {
					// Runtime permission granted
					finish();

					break;
				}
			}

		} else {
			// El permiso ha sido denegado por el usuario
			switch (requestCode) {
				// A denied or cancelled request shows a dialog, and the screen finishes only when
				// OK is pressed.
				case 8103: {

					MessageDialogFragment infoDialogOptional = MessageDialogFragment.newInstance(
						getString(R.string.dialog_permiso_ubicacion_titulo),
						getString(R.string.dialog_permiso_ubicacion_denegado),
						getString(R.string.boton_aceptar));

					infoDialogOptional.show(getSupportFragmentManager(), "dialog_permiso_ubicacion");

					infoDialogOptional.setListener(new MessageDialogFragment.OnOkListener() {
						@Override
						public void onOk() {
							finish();
						}
					});

					break;
				}

				case 8105: {

					MessageDialogFragment infoDialogOptional = MessageDialogFragment.newInstance(
						getString(R.string.dialog_permiso_ubicacion_2plano_titulo),
						getString(R.string.dialog_permiso_ubicacion_denegado),
						getString(R.string.boton_aceptar));

					infoDialogOptional.show(getSupportFragmentManager(), "dialog_permiso_ubicacion");

					infoDialogOptional.setListener(new MessageDialogFragment.OnOkListener() {
						@Override
						public void onOk() {
							finish();
						}
					});
					break;
				}
			}
		}
	}
}
