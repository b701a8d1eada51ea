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
		PreferenceGroup group = (PreferenceCategory)e(q0(es.brasalor.mobile.R.string.PREFCAT_NOTIFICACIONES));
		// NOTIFICACION DOCUMENTOS Y ENTREGAS

		pref = (CheckBoxPreference)e(q0(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_DOCUMENTOS));
		// Without the matching access permission, the checkbox value is not set and the item is
		// passed to group.V0 instead. If the category is not found, nothing is done with the item.
		if (pref != null) {
			notifyDocumentsAndDeliveries = appSettings.isNotifyDocuments();
			if (!appSettings.isPermAccessDocuments()) {
				if(group!=null)group.V0(pref);
			} else {
				pref.N0(notifyDocumentsAndDeliveries);
			}
		}

		// NOTIFICACION COBROS

		pref = (CheckBoxPreference)e(q0(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_COBROS));
		if (pref != null) {
			notifyPayments = appSettings.isNotifyPayments();
			if(!appSettings.isPermAccessPayments()) {
				if(group!=null)group.V0(pref);
			} else {
				pref.N0(notifyPayments);
			}
		}

		// NOTIFICACION ORDENES

		pref = (CheckBoxPreference)e(q0(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_ORDENES));
		if (pref != null) {
			notifyOrders = appSettings.isNotifyOrders();
			if(!appSettings.isPermAccessOrders()) {
				if(group!=null)group.V0(pref);
			} else {
				pref.N0(notifyOrders);
			}
		}
	}

	@Override
	public void R0(Bundle savedInstanceState) {
		super.R0(savedInstanceState);
		// Inicializar los ajustes, el lector y mostrar los valores actuales.
		appSettings = AppSettings.getInstance(B()
				.getApplicationContext());
		LocaleUtils.applyLocale(B(), appSettings);
		sharedPreferences = androidx.preference.PreferenceManager.b(B());
		barcodeReader = BarcodeScanner.getSharedInstance();
		// The scanner is started only when the scanner type is "lector". Start errors are printed
		// and swallowed, so the screen still opens without a scanner.
		if (appSettings.getScannerType().equals("lector")) {
			try {
				barcodeReader.startScanning(appSettings.getCatalogBarcodeReaderMode(),B(), null);
			} catch (Exception e)  {
				e.printStackTrace();
			}
		}
		updateNotificationPrefs();

	}

	@Override
	public void W0() {
		super.W0();
		// IMPORTANTE: BORRAR LAS PREFERENCIAS AL DESTRUIR EL FRAGMENTO!
		SharedPreferences.Editor editor;
		editor = sharedPreferences.edit();
		editor.clear();
		editor.apply();
		// The stop condition checks the reader mode, not the scanner type checked at start. Only
		// "honeywell_70e" and "honeywell_75e" are released, and release comes before stopScanning.
		AppSettings settings = AppSettings.getInstance(B());
		if (settings.getCatalogBarcodeReaderMode().equals("honeywell_70e") ||
				settings.getCatalogBarcodeReaderMode().equals("honeywell_75e")) {
			if (barcodeReader != null) {
				barcodeReader.release(B());
				barcodeReader.stopScanning(settings.getCatalogBarcodeReaderMode(),B(), null);
			}
		}
	}

	@Override
	public void h1() {
		super.h1();
		// Desregistrar el listener.
		r2().l().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void m1() {
		super.m1();
		LogReporter.logInfo("FrgPreferenciasNotificaciones", "OnResume");
		// Registrar el listener.
		r2().l().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// CUANDO SE ALTERA UNA PREFERENCIA, ACTUALIZAR SU INFORMACION
		if (key.equals(q0(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_DOCUMENTOS))) {
            // Defaults for missing keys differ: documents and orders default to true, payments to
            // false.
            boolean notifyDocumentsAndDeliveries = sharedPreferences.getBoolean(key, true);
            appSettings.setNotifyDocuments(notifyDocumentsAndDeliveries);
        }

		else if (key.equals(q0(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_COBROS))) {
			boolean notifyPayments = sharedPreferences.getBoolean(key, false);
			appSettings.setNotifyPayments(notifyPayments);
		}

		else if (key.equals(q0(es.brasalor.mobile.R.string.OPCION_NOTIFICACIONES_ORDENES))) {
			boolean notifyOrders = sharedPreferences.getBoolean(key, true);
			appSettings.setNotifyOrders(notifyOrders);
		}
		// Called after every change, whichever key it was.
		appSettings.resetPreferences();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		E2(es.brasalor.mobile.R.xml.preferencias_notificaciones, rootKey);
	}
}
