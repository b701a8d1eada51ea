package es.brasalor.mobile.settings.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.LocaleUtils;

/**
 * Fragmento con las preferencias del apartado EMPRESA.
 */
public class FrgPreferenciasEmpresa extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	// MIEMBROS.
	/** Referencia al objeto de preferencias */
	private SharedPreferences sharedPreferences;
	/** Referencia hacia AppSettings */
	private AppSettings appSettings;

	/**
	 * Actualiza las preferencias mostradas en la interfaz grafica de preferencias.
	 */
	private void updateCompanyPrefs() {
		boolean isCompanyLogo;
		TwoStatePreference companyLogo;

		// The checkbox state comes from AppSettings, not from the stored preference, which onDestroy
		// clears.
		isCompanyLogo = appSettings.isCompanyLogo();

		// The cast throws ClassCastException if the preference under this key is not a
		// CheckBoxPreference. A null lookup skips the item.
		companyLogo = (CheckBoxPreference)findPreference(getString(es.brasalor.mobile.R.string.OPCION_EMPRESA_LOGO));
		if (companyLogo != null) {
			companyLogo.setChecked(isCompanyLogo);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inicializar los ajustes y mostrar sus valores actuales.
		appSettings = AppSettings.getInstance(requireActivity().getApplicationContext());
		LocaleUtils.applyLocale(requireActivity(), appSettings);
		sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity());
		updateCompanyPrefs();
	}

	@Override
	public void onDestroy() {
		// The whole default preferences file is cleared, not only the EMPRESA keys. The logo flag
		// survives through the AppSettings.setCompanyLogo call in the listener.
		super.onDestroy();
		// IMPORTANTE: BORRAR LAS PREFERENCIAS AL DESTRUIR EL FRAGMENTO!
		SharedPreferences.Editor editor;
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
		LogReporter.logInfo("FrgPreferenciasEmpresa", "OnResume ");
		// Registrar el listener.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Si se alteró alguna preferencia, actualizar el resumen.
		TwoStatePreference imageCompany;
		if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_EMPRESA_LOGO))) {
			// A missing key reads as false. Unlike the other settings screens, this listener does
			// not call appSettings.resetPreferences().
			boolean isLogoCompany = sharedPreferences.getBoolean(key,false);
			appSettings.setCompanyLogo(isLogoCompany);
			imageCompany = (CheckBoxPreference)findPreference(key);
			if (imageCompany != null) {
				imageCompany.setChecked(isLogoCompany);
			}
		}
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		Intent intent;
		// Detectar en cual de las opciones sobre la empresa se ha pinchado.
		String key = preference.getKey();
		// Si es INFO EMPRESA
		if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_EMPRESA_DATOS))) {
			// The four branches differ only in the literal "text_type" extra: "datos", "legal",
			// "decreto" or "privacidad". Renaming one needs a matching change wherever that extra
			// is read. overridePendingTransition comes right after starting the activity so that
			// the slide applies to this transition.
			intent = new Intent(requireActivity(), EmpresaInfoActivity.class);
			intent.putExtra("text_type", "datos");
			startActivity(intent);
			// Animacion al cambiar de ventana.
			requireActivity().overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
		}

		// Si es INFO LEGAL
		else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_EMPRESA_LEGAL))) {
			intent = new Intent(requireActivity(), EmpresaInfoActivity.class);
			intent.putExtra("text_type", "legal");
			startActivity(intent);
			// Animacion al cambiar de ventana.
			requireActivity().overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
		}

		// Si es INFO DECRETO
		else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_EMPRESA_DECRETO))) {
			intent = new Intent(requireActivity(), EmpresaInfoActivity.class);
			intent.putExtra("text_type", "decreto");
			startActivity(intent);
			// Animacion al cambiar de ventana.
			requireActivity().overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
		}

		// Si es POLITICA PRIVACIDAD
		else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_EMPRESA_PRIVACIDAD))) {
			intent = new Intent(requireActivity(), EmpresaInfoActivity.class);
			intent.putExtra("text_type", "privacidad");
			startActivity(intent);
			// Animacion al cambiar de ventana.
			requireActivity().overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
		}
		// The superclass is called for every click, handled or not, and its result is returned.
		// key.equals throws on a null key, so every preference on this screen needs a key.
		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(es.brasalor.mobile.R.xml.preferencias_empresa, rootKey);
	}
}
