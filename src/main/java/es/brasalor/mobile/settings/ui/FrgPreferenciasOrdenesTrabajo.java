/*
 * Runs the work-order settings screen. updateWorkOrderPrefs copies the current values from the
 * AppSettings singleton, plus the report types read from the database, into the on-screen
 * preferences when the fragment is created. While the fragment is resumed,
 * onSharedPreferenceChanged writes each edit back into AppSettings and refreshes that item's
 * summary. onDestroy clears the default SharedPreferences and, for two reader modes, stops the
 * barcode reader started in onCreate. AppSettings holds the lasting values, and SharedPreferences
 * only carries edits while the screen is alive.
 */
package es.brasalor.mobile.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import app.barcode.BarcodeScanner;
import app.database.DatabaseFacade;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.render.ReportType;
import app.util.LocaleUtils;

import java.util.List;

/**
 * Fragmento con las preferencias del apartado PARTE DE TRABAJO.
 */
public class FrgPreferenciasOrdenesTrabajo extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    // MIEMBROS.
    /** Referencia al objeto de preferencias */
    private SharedPreferences sharedPreferences;
    /** Referencia al singleton AppSettings */
    private AppSettings appSettings;
    /** Referencia al objeto para la utilizacion de lector. */
    private BarcodeScanner barcodeReader;

    /**
     * Actualiza las preferencias mostradas en la interfaz grafica de preferencias.
     */
    private void updateWorkOrderPrefs() {
        TwoStatePreference uniqueService;
        TwoStatePreference calculateTime;
        TwoStatePreference autoCloseOrder;
        TwoStatePreference partAmount;
        TwoStatePreference hideZeroAmount;
        ListPreference jobFormatPreference;
        ListPreference jobFormatIdentifierPreference;
        ListPreference preference;


        // Politica sobre ordenes sin ubicacion.
        preference = (ListPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_SIN_UBICACION));
        // setValue picks the stored option, and getEntry then returns its label. If the stored
        // value is not among the entry values, getEntry returns null and the summary is blank.
        if (preference != null) {
            preference.setValue(appSettings.getOrderLocationRequiredValue());
            preference.setSummary(preference.getEntry());
        }

        // SERVICIO O TRABAJO ÚNICO
        uniqueService = (CheckBoxPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_SERVICIO_TRABAJO_UNICO));
        if (uniqueService != null) {
            uniqueService.setChecked(appSettings.isAutoAddJob());
        }

        // CALCULAR TIEMPO
        calculateTime = (CheckBoxPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_CALCULAR_TIEMPO));
        if (calculateTime != null) {
            calculateTime.setChecked(appSettings.isJobComputeTime());
        }

        // CERRAR AUTOMATICAMENTE
        autoCloseOrder = (CheckBoxPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_CERRAR_AUTOMATICO));
        if (autoCloseOrder != null) {
            autoCloseOrder.setChecked(appSettings.isCloseOrderAutomatic());
        }

        // IMPORTE COBRADO

        partAmount = (CheckBoxPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_IMPORTE_COBRADO));
        if (partAmount != null) {
            partAmount.setChecked(appSettings.isPartAmountCollected());
        }

        // OCULTAR LOS PARTES CON IMPORTE 0

        hideZeroAmount = (CheckBoxPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_PARTE_OCULTAR_SINIMPORTE));
        if (hideZeroAmount != null) {
            hideZeroAmount.setChecked(appSettings.isPartHideZeroAmount());
        }

        // TIPO FORMATO (GENERAL/PERSONALIZADO)

        jobFormatPreference = (ListPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_TIPO_FORMATO));
        if (jobFormatPreference != null) {
            String summary = appSettings.getJobFormatType();
            jobFormatPreference.setValue(summary);

            // Only the two known format types set a summary. Any other value keeps the summary
            // defined in the XML resource.
            switch (summary) {
                case "general":
                    jobFormatPreference.setSummary(getString(es.brasalor.mobile.R.string.pref_tipo_informe_summary_general));
                    break;

                case "personalizado":
                    jobFormatPreference.setSummary(getString(es.brasalor.mobile.R.string.pref_tipo_informe_summary_personalizado));
                    break;
            }
        }

        // IDENTIFICADOR DE FORMATO (SOLO PARA EL MODO PERSONALIZADO)
        jobFormatIdentifierPreference = (ListPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_TIPO_FORMATO_ID));
        if (jobFormatIdentifierPreference != null) {
            String[] labels, identifiers;
            List<ReportType> identities;
            DatabaseFacade database;
            ReportType identity;
            int i, id;

            // The saved report type id is used in both branches below. Zero or less means no
            // report type has been chosen.
            id = appSettings.getJobFormatId();

            // The database is opened only for this read and closed straight away. labels and
            // identifiers are parallel arrays: report types (3,"A") and (7,"B") give entries
            // ["A","B"] and values ["3","7"].
            database = DatabaseFacade.getInstance(requireContext());
            database.open();
            identities = database.getReportTypes();
            database.close();
            labels = new String[identities.size()];
            identifiers = new String[identities.size()];
            for (i = 0; i < identities.size(); i++) {
                identity = identities.get(i);
                labels[i] = identity.getLabel();
                identifiers[i] = Integer.toString(identity.getId());
            }
            jobFormatIdentifierPreference.setEntries(labels);
            jobFormatIdentifierPreference.setEntryValues(identifiers);

            // In custom mode the value is always set. An id of 0 or less with a non-empty list
            // shows the "undefined" text. Otherwise the matching label is shown, so id 7 gives
            // "B". An id missing from the list, or any id with an empty list, gives a null entry
            // and so a blank summary.
            if (!appSettings.getJobFormatType().equals("general")) {
                jobFormatIdentifierPreference.setValue(Integer.toString(id));
                if ((id <= 0) && (identities.size() != 0)) {
                    jobFormatIdentifierPreference.setSummary(getString(es.brasalor.mobile.R.string.pref_id_tipo_informe_summary_sin_definir));
                } else {
                    jobFormatIdentifierPreference.setSummary(jobFormatIdentifierPreference.getEntry());
                }
            } else {
                // En modo general no se usa el identificador de tipo de formato.
                jobFormatIdentifierPreference.setEnabled(false);
                // In general mode an id of 0 leaves the list value unset and shows "undefined".
                // Any other id is selected and its label shown, though the item stays disabled.
                if (id == 0) {
                    jobFormatIdentifierPreference.setSummary(getString(es.brasalor.mobile.R.string.pref_id_tipo_informe_summary_sin_definir));
                } else {
                    jobFormatIdentifierPreference.setValue(Integer.toString(id));
                    jobFormatIdentifierPreference.setSummary(jobFormatIdentifierPreference.getEntry());
                }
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
        // The reader starts only when the scanner type is "lector". Any exception is printed and
        // swallowed, so the screen is still built without a reader.
        barcodeReader = BarcodeScanner.getInstance();
        if (appSettings.getScannerType().equals("lector")) {
            try {
                barcodeReader.startScanning(appSettings.getCatalogBarcodeReaderMode(),requireActivity(), null);
            } catch (Exception e)  {
                e.printStackTrace();
            }
        }
        // This has to come after super.onCreate, because PreferenceFragmentCompat inflates the
        // preference tree there through onCreatePreferences. The listener is not registered until
        // onResume, so the setValue and setChecked writes made here never reach
        // onSharedPreferenceChanged.
        updateWorkOrderPrefs();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IMPORTANTE: BORRAR LAS PREFERENCIAS AL DESTRUIR EL FRAGMENTO!
        SharedPreferences.Editor editor;
        // clear removes every key in the default preferences file, not only this screen's keys.
        // apply writes asynchronously, so the call does not block the destroy path.
        editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        // The reader is released and stopped only for the two listed Honeywell modes. Other modes
        // started in onCreate are not stopped here.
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
        LogReporter.logInfo("FrgPreferenciasOrdenesTrabajo", "OnResume");
        // Registrar el listener.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        String summary;
        Preference p;
        ListPreference jobFormatIdentifierPreference;

        // CUANDO SE ALTERA UNA PREFERENCIA, ACTUALIZAR SU INFORMACION
        if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_SERVICIO_TRABAJO_UNICO))) {
            // The default is used only when the key is absent. Each checkbox change is copied
            // straight into AppSettings with no summary update.
            boolean uniqueJob = sharedPreferences.getBoolean(key, true);
            appSettings.setAutoAddJob(uniqueJob);
        } else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_CALCULAR_TIEMPO))) {
            boolean automaticComputeJobTime = sharedPreferences.getBoolean(key, false);
            appSettings.setJobComputeTime(automaticComputeJobTime);
        } else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_CERRAR_AUTOMATICO))) {
            boolean automaticCloseOrder = sharedPreferences.getBoolean(key, false);
            appSettings.setCloseOrderAutomatic(automaticCloseOrder);
        } else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_IMPORTE_COBRADO))) {
            boolean partAmountAsCollected = sharedPreferences.getBoolean(key, false);
            appSettings.setPartAmountCollected(partAmountAsCollected);
        } else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_PARTE_OCULTAR_SINIMPORTE))) {
            boolean hideZeroPrices = sharedPreferences.getBoolean(key, false);
            appSettings.setPartHideZeroAmount(hideZeroPrices);
        } else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_TIPO_FORMATO))) {
            // Obtiene el modo de informe de órdenes.
            summary = sharedPreferences.getString(key, "general");
            appSettings.setJobFormatType(summary);
            p = findPreference(key);
            jobFormatIdentifierPreference = (ListPreference) findPreference(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_TIPO_FORMATO_ID));
            if ((p != null) && (jobFormatIdentifierPreference != null) && (summary != null)) {
                switch (summary) {
                    case "general":
                        p.setSummary(getString(es.brasalor.mobile.R.string.pref_tipo_informe_summary_general));
                        jobFormatIdentifierPreference.setEnabled(false);
                        break;

                    case "personalizado":
                        p.setSummary(getString(es.brasalor.mobile.R.string.pref_tipo_informe_summary_personalizado));
                        jobFormatIdentifierPreference.setEnabled(true);
                        break;
                }
            }
        } else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_TIPO_FORMATO_ID))) {
            // Obtiene el identificador de tipo de formato de informe de órdenes.
            int id = Integer.parseInt(sharedPreferences.getString(key, Integer.toString(0)));
            appSettings.setJobFormatId(id);
            p = findPreference(key);
            if (p != null) {
                // For id 7, findRecord(7) returns the report type and its label "B" becomes the
                // summary. If no record is found, the previous summary is kept. An id of 0 or less
                // shows the "undefined" text.
                if (id > 0) {
                    DatabaseFacade database = DatabaseFacade.getInstance(requireContext());
                    database.open();
                    ReportType identity = database.findRecord(id);
                    database.close();
                    if (identity != null) {
                        p.setSummary(identity.getLabel());
                    }
                } else {
                    p.setSummary(getString(es.brasalor.mobile.R.string.pref_id_tipo_informe_summary_sin_definir));
                }
            }
        } else if (key.equals(getString(es.brasalor.mobile.R.string.OPCION_ORDENES_SIN_UBICACION))) {
            // Política sobre ubicación requerido
            summary = sharedPreferences.getString(key,null);
            appSettings.setOrderLocationRequiredValue(summary);
            p = findPreference(key);
            if (p != null && summary != null) {
                // Muestra como se está actualizando
                switch (summary) {
                    case "preguntar":
                        p.setSummary(getString(es.brasalor.mobile.R.string.label_accion_preguntar));
                        break;
                    case "obligatoria":
                        p.setSummary(getString(es.brasalor.mobile.R.string.label_accion_no_permitir));
                        break;
                    case "continua":
                        p.setSummary(getString(es.brasalor.mobile.R.string.label_accion_permitir));
                        break;
                }
            }
        }

        // This runs after every change this fragment receives, including keys that matched none of
        // the branches above.
        appSettings.resetPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Called by PreferenceFragmentCompat from inside super.onCreate, so every findPreference
        // lookup in this fragment depends on this resource having been loaded.
        setPreferencesFromResource(es.brasalor.mobile.R.xml.preferencias_ordenes_trabajo, rootKey);
    }
}
