package es.brasalor.mobile.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.LocaleUtils;

/**
 * Fragmento con las preferencias del apartado CONEXION.
 */
public class FrgPreferenciasConexion extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	// MIEMBROS.
	/** Referencia al objeto de preferencias */
	private SharedPreferences sharedPreferences;
	/** Referencia hacia el singleton AppSettings */
	private AppSettings appSettings;

	/**
	 * Actualiza las preferencias mostradas en la interfaz grafica de preferencias.
	 */
	private void updateConnectionPrefs() {
		// IP SERVIDOR PRINCIPAL
		EditTextPreference preference = (EditTextPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_IPSERVIDOR));
		if (preference != null) {
			String server_ip_address = appSettings.getServerIp();
			String summary = server_ip_address;
			// An empty IP shows the "info_sin_especificar" text, but the raw value, even when
			// empty, is still passed on below. getServerIp() must not return null here, because
			// isEmpty() would throw.
			if (summary.isEmpty()) {
				summary = getString(es.brasalor.mobile.R.string.info_sin_especificar);
			}
			preference.setSummary(summary);
			preference.setText(server_ip_address);
		}

		// IP SERVIDOR SECUNDARIO
		preference = (EditTextPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_IPSERVIDOR_SECUNDARIA));
		if (preference != null) {
			String server_ip_address = appSettings.getServerIpSecondary();
			String summary = server_ip_address;
			if (summary.isEmpty()) {
				summary = getString(es.brasalor.mobile.R.string.info_sin_especificar);
			}
			preference.setSummary(summary);
			preference.setText(server_ip_address);
		}

		// PUERTO SERVIDOR
		preference = (EditTextPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_PUERTOSERVIDOR));
		if (preference != null) {
			int server_port = appSettings.getServerPort();
			String more_customized_summary = getString(es.brasalor.mobile.R.string.info_sin_especificar);
			// A port of 0 counts as unset and shows the "info_sin_especificar" text. The value
			// passed on below is still "0".
			if (server_port != 0) {
				more_customized_summary = String.valueOf(server_port);
			}
			preference.setSummary(more_customized_summary);
			preference.setText(String.valueOf(server_port));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inicializar los ajustes y mostrar sus valores actuales.
		appSettings = AppSettings.getInstance(requireActivity()
				.getApplicationContext());
		LocaleUtils.applyLocale(requireActivity(), appSettings);
		// This is the same SharedPreferences instance that onDestroy clears, so it must be assigned
		// before onDestroy can run.
		sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity());
		updateConnectionPrefs();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// IMPORTANTE: BORRAR LAS PREFERENCIAS AL DESTRUIR EL FRAGMENTO!
		SharedPreferences.Editor editor;
		// This clears every key in that preferences file, not only this screen's keys, and apply()
		// writes asynchronously. The values shown later are read back from AppSettings, not from
		// this file.
		editor = sharedPreferences.edit();
		editor.clear();
		editor.apply();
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
		LogReporter.logInfo("FrgPreferenciasConexion", "OnResume");
		// Registrar el listener.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Si se alteró alguna preferencia, actualizar el resumen.
		if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_SINC_IPSERVIDOR))) {
			// If the key is missing, the current AppSettings value is used, so the stored IP stays
			// as it was. An empty entry is shown as an empty summary here, without the fallback
			// text used in updateConnectionPrefs.
			String new_text = sharedPreferences.getString(key, appSettings.getServerIp());
			Preference preference = findPreference(key);
			if (preference != null) {
				preference.setSummary(new_text);
			}
			appSettings.setServerIp(new_text);
		} else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_SINC_IPSERVIDOR_SECUNDARIA))) {
			String new_text = sharedPreferences.getString(key, appSettings.getServerIpSecondary());
			Preference preference = findPreference(key);
			if (preference != null) {
				preference.setSummary(new_text);
			}
			appSettings.setServerIpSecondary(new_text);
		} else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_SINC_PUERTOSERVIDOR))) {
			try {
				// Text that does not parse, such as "80a", throws NumberFormatException. A
				// non-String value under this key throws ClassCastException. In both cases
				// AppSettings keeps the old port and the summary is not changed. A number outside
				// 0-65535, such as 70000 or -1, is handled the same way.
				String new_text = sharedPreferences.getString(key, String.valueOf(appSettings.getServerPort()));
				if (new_text != null) {
					int server_port = Integer.parseInt(new_text);
					if (server_port < 0 || server_port > 65535) {
						throw new NumberFormatException(new_text);
					}
					appSettings.setServerPort(server_port);
					Preference preference = findPreference(key);
					if (preference != null) {
						preference.setSummary(String.valueOf(server_port));
					}
				}
			} catch (NumberFormatException | ClassCastException e) {
				e.printStackTrace();
			}
		}
		// This runs after every change, including keys that match none of the branches above.
		appSettings.resetPreferences();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(es.brasalor.mobile.R.xml.preferencias_conexion, rootKey);
	}
}
