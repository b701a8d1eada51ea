/*
 * Preference screen for catalogue options: keyboard type, stock display mode, and whether family
 * and brand are shown, plus an action that clears the search history. On creation the widgets are
 * filled from AppSettings. While the fragment is resumed, every change to the default
 * SharedPreferences is copied back into AppSettings and saved. On destroy the default
 * SharedPreferences are wiped, so AppSettings remains the place the values are kept and is read
 * again at the next creation.
 */
package es.brasalor.mobile.settings.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.database.DatabaseFacade;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.LocaleUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class FrgPreferenciasCatalogo extends PreferenceFragmentCompat
                                     implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SharedPreferences 		sharedPreferences;
	private AppSettings 			settings;
	/**
	 * Database used only by the clear-history confirmation, which opens it and closes it around
	 * the delete.
	 */
	private DatabaseFacade      historyRepository;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		settings = AppSettings.getInstance(requireActivity().getApplicationContext());

		LocaleUtils.applyLocale(requireActivity(), settings);

		sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity());
		historyRepository = DatabaseFacade.getInstance(requireActivity());

		// PreferenceFragmentCompat.onCreate has already called onCreatePreferences, so
		// findPreference works here. The change listener is not registered until onResume, so the
		// values written here are not copied back into settings.
		refreshPreferenceValues();
	}
	@Override public void onDestroy()
	{
		super.onDestroy();

		SharedPreferences.Editor editor = sharedPreferences.edit();

		// The settings values remain in AppSettings after this wipe; refreshPreferenceValues loads
		// them back into the widgets next time.
		editor.clear();
		editor.apply();
	}
	@Override public void onPause()
	{
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override public void onResume()
	{
		super.onResume();

		LogReporter.logInfo(FrgPreferenciasCatalogo.class.getSimpleName(), "OnResume");
		// Registered only between onResume and onPause, so changes are copied to settings only
		// while the screen is visible.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	@Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(es.brasalor.mobile.R.xml.preferencias_catalogo, rootKey);
	}

	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Each known key is copied into the matching AppSettings setter, and list summaries are
		// updated. An unrecognised keyboard or stock value leaves the summary unchanged.
		if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_CATALOGO_TECLADO)))
		{
			String opcionTeclado = sharedPreferences.getString(key, "");
			settings.setKeyboardType(opcionTeclado);
			Preference preference = findPreference(key);

			if (preference != null)
			{
				if (opcionTeclado != null)
				{
					if (opcionTeclado.equals("alfanumerico"))
						preference.setSummary(getString(es.brasalor.mobile.R.string.valor_teclado_alfanumerico));
					else if (opcionTeclado.equals("numerico"))
						preference.setSummary(getString(es.brasalor.mobile.R.string.valor_teclado_numerico));
				}
			}
		}
		else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_CATALOGO_STOCK)))
		{
			String opcionStock = sharedPreferences.getString(key, "");
			settings.setStockDisplay(opcionStock);
			Preference preference = findPreference(key);

			if (preference != null)
			{
				if (opcionStock != null)
				{
					switch (opcionStock)
					{
						case "disponible":
							preference.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_disponible));
							break;
						case "disponible_sincompras":
							preference.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_disponible_sincompras));
							break;
						case "stock":
							preference.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_stock));
							break;
						case "existencias":
							preference.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_existencias));
							break;
						case "nada":
							preference.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_nada));
							break;
					}
				}
			}
		}
		else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_CATALOGO_FAMILIA)))
		{
			boolean muestraFamilia = sharedPreferences.getBoolean(key, false);
			settings.setShowFamily(muestraFamilia);
		}
		else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_CATALOGO_MARCA)))
		{
			boolean muestraMarca = sharedPreferences.getBoolean(key, false);
			settings.setShowBrand(muestraMarca);
		}

		// Runs for every key change, including keys that matched no branch.
		settings.save();
	}

	@Override public boolean onPreferenceTreeClick(Preference preference)
	{
		if (preference.getKey().equals(getString(es.brasalor.mobile.R.string.OPCION_CATALOGO_BORRAR_HISTORIAL)))
		{
			Dialog pDialog = buildConfirmDialog(getString(es.brasalor.mobile.R.string.dialog_eliminar_historial_titulo), getString(es.brasalor.mobile.R.string.dialog_eliminar_historial_pregunta), "dialog_eliminar_historial");
			pDialog.show();
		}

		// Returning false lets the default click handling continue after the dialog is shown.
		return false;
	}

	// Metodos para refrescar las preferencias
	private void refreshPreferenceValues()
	{
		ListPreference optionsPref;
		CheckBoxPreference checkBox;

		// Tipo de teclado numerico o alfanumerico
		optionsPref = findPreference(getString(es.brasalor.mobile.R.string.OPCION_CATALOGO_TECLADO));

		if (optionsPref != null)
		{
			String listValue = settings.getKeyboardType();
			optionsPref.setValue(listValue);

			// Any stored value other than "alfanumerico" is shown with the numeric summary.
			// onSharedPreferenceChanged instead only updates the summary for the two known values.
			if (listValue.equals("alfanumerico"))
				optionsPref.setSummary(getString(es.brasalor.mobile.R.string.valor_teclado_alfanumerico));
			else
				optionsPref.setSummary(getString(es.brasalor.mobile.R.string.valor_teclado_numerico));
		}

		// Check si muestro o no la familia en el catalogo
		checkBox = findPreference(getString(es.brasalor.mobile.R.string.OPCION_CATALOGO_FAMILIA));

		if (checkBox != null)
		{
			boolean checkValue = settings.isShowFamily();
			checkBox.setChecked(checkValue);
		}

		// Check si muestro o no la marca en el catalogo
		checkBox = findPreference(getString(es.brasalor.mobile.R.string.OPCION_CATALOGO_MARCA));

		if (checkBox != null)
		{
			boolean checkValue = settings.isShowBrand();
			checkBox.setChecked(checkValue);
		}

		// Forma en la que mostramos el stock
		optionsPref = findPreference(getString(es.brasalor.mobile.R.string.OPCION_CATALOGO_STOCK));

		if (optionsPref != null)
		{
			String listValue = settings.getStockDisplay();
			optionsPref.setValue(listValue);

			switch (listValue)
			{
				case "disponible":
					optionsPref.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_disponible));
					break;
				case "disponible_sincompras":
					optionsPref.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_disponible_sincompras));
					break;
				case "stock":
					optionsPref.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_stock));
					break;
				case "existencias":
					optionsPref.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_existencias));
					break;
				// Values not listed, not just "nada", fall back to the "nothing" summary.
				default:
					optionsPref.setSummary(getString(es.brasalor.mobile.R.string.valor_visualizacion_stock_nada));
					break;
			}
		}
	}

	/**
	 * The second argument becomes the dialog message, not a button label. sAccion selects what the
	 * "yes" button does; only "dialog_eliminar_historial" has an effect.
	 */
	private Dialog buildConfirmDialog(String sTitulo, String sBoton1, final String sAccion)
	{
		String textButton2 = getString(es.brasalor.mobile.R.string.boton_no);
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());

		builder.setTitle(sTitulo);
		builder.setMessage(sBoton1);
		builder.setPositiveButton(getString(es.brasalor.mobile.R.string.boton_si), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (sAccion.equals("dialog_eliminar_historial"))
				{
					// The database is opened just for the delete and closed right after, then a
					// toast confirms it.
					historyRepository.open();
					historyRepository.clearHistory();
					historyRepository.close();

					Toast.makeText(requireActivity(), getString(es.brasalor.mobile.R.string.toast_historial_borrado), Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton(textButton2, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		return builder.create();
	}
}
