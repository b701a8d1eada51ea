package es.brasalor.mobile.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import app.barcode.BarcodeScanner;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.LocaleUtils;

/**
 * Fragmento con las preferencias del apartado NOTIFICACIONES.
 */
public class FrgPreferenciasNotificaciones extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	// MIEMBROS.
	/** Referencia al objeto de preferencias */
	private SharedPreferences sharedPreferences;
	/** Referencia al objeto para la utilizacion de lector. */
	private BarcodeScanner barcodeReader;
	/** Referencia al singleton de AppSettings */
	private AppSettings appSettings;

	/**
	 * Actualiza las preferencias mostradas en la interfaz grafica de preferencias.
	 */
	private void updateNotificationPrefs() {
		boolean notifyDocumentsAndDeliveries;
		boolean notifyPayments;
		boolean notifyOrders;
		TwoStatePreference pref;

		// Obtener la categoria de notificaciones.
		PreferenceGroup group = (PreferenceCategory)findPreference(getString(es.brasalor.mobile.R.string.PREFCAT_NOTIFICACIONES));
		// NOTIFICACION DOCUMENTOS Y ENTREGAS

		pref = (CheckBoxPreference)findPreference(getString(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_DOCUMENTOS));
		// Without the matching access permission, the checkbox value is not set and the item is
		// passed to group.removePreference instead. If the category is not found, nothing is done with the item.
		if (pref != null) {
			notifyDocumentsAndDeliveries = appSettings.isNotifyDocuments();
			if (!appSettings.isPermAccessDocuments()) {
				if(group!=null)group.removePreference(pref);
			} else {
				pref.setChecked(notifyDocumentsAndDeliveries);
			}
		}

		// NOTIFICACION COBROS

		pref = (CheckBoxPreference)findPreference(getString(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_COBROS));
		if (pref != null) {
			notifyPayments = appSettings.isNotifyPayments();
			if(!appSettings.isPermAccessPayments()) {
				if(group!=null)group.removePreference(pref);
			} else {
				pref.setChecked(notifyPayments);
			}
		}

		// NOTIFICACION ORDENES

		pref = (CheckBoxPreference)findPreference(getString(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_ORDENES));
		if (pref != null) {
			notifyOrders = appSettings.isNotifyOrders();
			if(!appSettings.isPermAccessOrders()) {
				if(group!=null)group.removePreference(pref);
			} else {
				pref.setChecked(notifyOrders);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inicializar los ajustes, el lector y mostrar los valores actuales.
		appSettings = AppSettings.getInstance(requireActivity()
				.getApplicationContext());
		LocaleUtils.applyLocale(requireActivity(), appSettings);
		sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity());
		barcodeReader = BarcodeScanner.getInstance();
		// The scanner is started only when the scanner type is "lector". Start errors are printed
		// and swallowed, so the screen still opens without a scanner.
		if (appSettings.getScannerType().equals("lector")) {
			try {
				barcodeReader.startScanning(appSettings.getCatalogBarcodeReaderMode(),requireActivity(), null);
			} catch (Exception e)  {
				e.printStackTrace();
			}
		}
		updateNotificationPrefs();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// IMPORTANTE: BORRAR LAS PREFERENCIAS AL DESTRUIR EL FRAGMENTO!
		SharedPreferences.Editor editor;
		editor = sharedPreferences.edit();
		editor.clear();
		editor.apply();
		// The stop condition checks the reader mode, not the scanner type checked at start. Only
		// "honeywell_70e" and "honeywell_75e" are released, and release comes before stopScanning.
		AppSettings settings = AppSettings.getInstance(requireActivity());
		if (settings.getCatalogBarcodeReaderMode().equals("honeywell_70e") ||
				settings.getCatalogBarcodeReaderMode().equals("honeywell_75e")) {
			if (barcodeReader != null) {
				barcodeReader.release(requireActivity());
				barcodeReader.stopScanning(settings.getCatalogBarcodeReaderMode(),requireActivity(), null);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Desregistrar el listener.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		LogReporter.logInfo("FrgPreferenciasNotificaciones", "OnResume");
		// Registrar el listener.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// CUANDO SE ALTERA UNA PREFERENCIA, ACTUALIZAR SU INFORMACION
		if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_DOCUMENTOS))) {
            // Defaults for missing keys differ: documents and orders default to true, payments to
            // false.
            boolean notifyDocumentsAndDeliveries = sharedPreferences.getBoolean(key, true);
            appSettings.setNotifyDocuments(notifyDocumentsAndDeliveries);
        }

		else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_COBROS))) {
			boolean notifyPayments = sharedPreferences.getBoolean(key, false);
			appSettings.setNotifyPayments(notifyPayments);
		}

		else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_ORDENES))) {
			boolean notifyOrders = sharedPreferences.getBoolean(key, true);
			appSettings.setNotifyOrders(notifyOrders);
		}
		// Called after every change, whichever key it was.
		appSettings.resetPreferences();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(es.brasalor.mobile.R.xml.preferencias_notificaciones, rootKey);
	}
}
