/*
 * Binds the application settings screen to the AppSettings object. onCreate inflates the
 * preference XML through onCreatePreferences, fills the widgets' values, entry lists and summaries
 * from settings in refreshPreferences, and starts the barcode reader when the stored scanner type
 * is "lector". While the fragment is resumed it listens to the SharedPreferences its widgets write
 * to. Each change is copied into settings, the matching summary is rewritten, custom mail
 * addresses are asked for in a dialog, and settings.save() is called. Clicks on action rows clear
 * history, check the scanner, open the about screen or export files, and onDestroy wipes the
 * widget store and restarts some reader modes.
 */
package es.brasalor.mobile.settings.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.barcode.BarcodeScanner;
import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import app.log.LogReporter;
import app.document.model.Season;
import app.document.model.Warehouse;
import app.prefs.AppSettings;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.TextValidator;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own change listener. The listener is attached in onResume and detached in
 * onPause, so writes made while the fragment is not resumed never reach onSharedPreferenceChanged.
 * That includes the values refreshPreferences writes during onCreate.
 */
public class FrgPreferenciasAplicacion extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Store the preference widgets persist to. It is cleared in onDestroy, so it only holds values
     * while this screen lives, and the widgets are reseeded from settings on each onCreate.
     */
    private SharedPreferences defaultPreferences;
    /**
     * Application-wide settings object. Change handlers write into it, and
     * onSharedPreferenceChanged ends with save() for every key.
     */
    private AppSettings settings = null;
    /**
     * Shared barcode reader instance. It is started in onCreate when the type is "lector", and
     * released and restarted in onDestroy for two reader modes.
     */
    private BarcodeScanner scanner;

    /**
     * Database facade. Single lookups are bracketed by open() and close(), while
     * refreshPreferences keeps it open across all its lookups.
     */
    private DatabaseFacade database = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs onCreatePreferences, which inflates the hierarchy.
        // refreshPreferences below relies on findPreference finding those widgets, so it must stay
        // after this call.
        super.onCreate(savedInstanceState);

        settings = AppSettings.getInstance(requireActivity().getApplicationContext());

        LocaleUtils.applyLocale(this.requireActivity(), settings);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        database = DatabaseFacade.getInstance(requireActivity());

        scanner = BarcodeScanner.getInstance();
        // The reader is started only when the stored scanner type is "lector", using the catalog
        // reader mode. Any failure is printed and swallowed, so the screen still opens.
        if (settings.getScannerType().equals("lector")) {
            try {
                scanner.startScanning(settings.getCatalogBarcodeReaderMode(), requireActivity(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Seeds the widgets from settings. This runs before onResume registers the listener, so
        // the setValue and setText writes made here do not feed back into
        // onSharedPreferenceChanged.
        refreshPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Wipes every key in the default SharedPreferences, the store the widgets persist to.
        // Values survive only through settings, from which refreshPreferences reloads them when
        // the screen is created again.
        SharedPreferences.Editor editor = defaultPreferences.edit();
        editor.clear();
        editor.apply();

        AppSettings settings = AppSettings.getInstance(requireActivity());
        // For the two listed reader modes, the shared scanner is released and then started again
        // with the activity, in that order. The restart uses the mode currently stored in
        // settings.
        if (settings.getCatalogBarcodeReaderMode().equals("honeywell_70e") || settings.getCatalogBarcodeReaderMode().equals("honeywell_75e")) {
            if (this.scanner != null) {
                this.scanner.release(this.requireActivity());
                this.scanner.startScanning(settings.getCatalogBarcodeReaderMode(), requireActivity(), null);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the hierarchy from the preferencias_aplicacion XML. Any key looked up with
        // findPreference elsewhere must be declared there; otherwise the lookup returns null and
        // the guarded block is skipped.
        setPreferencesFromResource(R.xml.preferencias_aplicacion, rootKey);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no handler runs while the fragment is
        // paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        LogReporter.logInfo("FrgPreferenciasAplicacion", "OnResume");

        // Registered on the same SharedPreferences the widgets write to, so each user edit reaches
        // onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Dispatches on the changed key by comparing it with key strings from resources. Each branch
     * reads the new value, mirrors it into settings and rewrites the widget summary. Some branches
     * also touch other widgets, open a dialog or broadcast. Keys matching no branch fall straight
     * through to the final save().
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.OPCION_APP_RECORDAR_FILTROS))) {
            boolean recordar_pedidos = sharedPreferences.getBoolean(key, false);
            settings.setFilterRemember(recordar_pedidos);
        } else if (key.equals(getString(R.string.OPCION_APP_FORMATO_PDFDOCUMENT))) {
            settings.setPdfFormatPdfDocument(sharedPreferences.getBoolean(key, false));
        } else if (key.equals(getString(R.string.OPCION_APP_CODBARRAS_TIPO_ESCANER))) {
            // Any value other than "lector" gets the camera summary, and the raw value is stored
            // in settings either way.
            String value = sharedPreferences.getString(key, "ERROR");
            Preference conn = findPreference(key);
            if (conn != null && value != null) {
                if (value.equals("lector"))
                    conn.setSummary(getString(R.string.valor_tipo_escaner_lector));
                else
                    conn.setSummary(getString(R.string.valor_tipo_escaner_camara));
            }
            settings.setScannerType(value);
        } else if (key.equals(getString(R.string.OPCION_APP_MAIL_DESTINO_TIPO))) {
            String value = sharedPreferences.getString(key, "");
            settings.setMailDestType(value);
            Preference conn = findPreference(key);
            if (conn != null && value != null) {
                switch (value) {
                    case "contacto":
                        conn.setSummary(getString(R.string.valor_envio_destino_contacto));
                        break;
                    case "cliente":
                        conn.setSummary(getString(R.string.valor_envio_destino_cliente));
                        break;
                    // Choosing "personalizado" also opens the address dialog, prefilled with the
                    // stored custom address. The summary set just before uses the old address and
                    // is replaced when the dialog's accept button runs in createEmailDialog.
                    // Values matching no case leave the summary as it was.
                    case "personalizado":
                        conn.setSummary(getString(R.string.valor_envio_destino_personalizado) + " " + settings.getMailDest());

                        Dialog d = createEmailDialog(getString(R.string.pref_app_envios_destino_titulo), getString(R.string.pref_app_envios_destino_summary), settings.getMailDest(), "dialog_mail_destino_personalizado");
                        d.show();
                        break;
                }
            }

        } else if (key.equals(getString(R.string.OPCION_APP_MAIL_COPIA_TIPO))) {
            String value = sharedPreferences.getString(key, "");
            settings.setMailCopyType(value);
            Preference conn = findPreference(key);
            if (conn != null && value != null) {
                switch (value) {
                    case "contacto":
                        conn.setSummary(getString(R.string.valor_envio_destino_contacto));
                        break;
                    case "cliente":
                        conn.setSummary(getString(R.string.valor_envio_destino_cliente));
                        break;
                    case "personalizado":
                        conn.setSummary(getString(R.string.valor_envio_destino_personalizado) + " " + settings.getMailCopy());
                        // Same flow as the destination branch, but for the copy address.
                        // getMailCopy() seeds the dialog, and the copy tag routes the accepted
                        // text to setMailCopy.
                        Dialog d = createEmailDialog(getString(R.string.pref_app_envios_destino_titulo), getString(R.string.pref_app_envios_destino_summary), settings.getMailCopy(), "dialog_mail_copia_personalizado");
                        d.show();
                        break;
                }
            }

        } else if (key.equals(getString(R.string.OPCION_APP_MAIL_ASUNTO))) {
            String summary = getString(R.string.info_sin_especificar);
            Preference conn = findPreference(key);
            String value = sharedPreferences.getString(key, "");
            if (value != null) {
                if (value.isEmpty()) {
                    summary = getString(R.string.info_sin_especificar);
                } else {
                    summary = value;
                }
                if (conn != null)
                    conn.setSummary(summary);
                // An empty value shows the placeholder summary and is stored as an empty subject.
                // Because the stored value is derived from the summary, typing text identical to
                // the placeholder also stores an empty subject.
                settings.setMailSubject(summary.equals(getString(R.string.info_sin_especificar)) ? "" : summary);
            }
        } else if (key.equals(getString(R.string.OPCION_APP_MAIL_CUERPO))) {
            String summary = getString(R.string.info_sin_especificar);
            Preference conn = findPreference(key);
            String value = sharedPreferences.getString(key, "");
            if (value != null) {
                if (value.isEmpty()) {
                    summary = getString(R.string.info_sin_especificar);
                } else {
                    summary = value;
                }
                if (conn != null)
                    conn.setSummary(summary);
                // Uses the same placeholder mapping as the subject: empty input, or input equal to
                // the placeholder text, is saved as an empty body.
                settings.setMailBody(summary.equals(getString(R.string.info_sin_especificar)) ? "" : summary);
            }
        } else if (key.equals(getString(R.string.OPCION_APP_VALORESPRED_ALMACEN))) {
            String value = sharedPreferences.getString(key, "");
            Warehouse warehouse;
            int id;

            if (value != null) {
                // An empty value maps to warehouse id 0. Otherwise the text is parsed as an
                // integer, which holds for choices from the list because refreshPreferences fills
                // the entry values with warehouse ids.
                if (value.isEmpty()) {
                    id = 0;
                } else {
                    id = Integer.parseInt(value);
                }
                settings.setDefaultWarehouse(id);
                database.open();
                // The warehouse is looked up by id inside its own open/close pair, and its name
                // becomes the summary.
                warehouse = database.getInfo(id);
                database.close();
                Preference conn = findPreference(key);
                if (conn != null)
                    conn.setSummary(warehouse.getName());
            }
        } else if (key.equals(getString(R.string.OPCION_APP_VALORESPRED_EXISTENCIAS))) {

            // Values other than "almacen" and "total" end with an empty summary, since summary
            // starts empty. The key's absence falls back to the default from resources.
            String summary = "";
            String value = sharedPreferences.getString(key, getString(R.string.opcion_existencias_mostrar_default));
            settings.setDefaultStock(value);

            if (value != null) {
                switch (value) {
                    case "almacen":
                        summary = getString(R.string.valor_existencias_mostrar_almacen);
                        break;
                    case "total":
                        summary = getString(R.string.valor_existencias_mostrar_total);
                        break;
                }
            }
            Preference conn = findPreference(key);
            if (conn != null) {
                conn.setSummary(summary);
            }
        } else if (key.equals(getString(R.string.OPCION_APP_VALORESPRED_TEMPORADA))) {

            String value = sharedPreferences.getString(key, "");
            Season season;

            // Season entry values are season names, because refreshPreferences fills both arrays
            // from getName. The value is therefore stored as the default season and looked up by
            // name with findSeason.
            settings.setDefaultSeason(value);
            database.open();
            season = database.findSeason(value);
            database.close();
            Preference conn = findPreference(key);
            if (conn != null)
                conn.setSummary(season.getName());
        } else if (key.equals(getString(R.string.OPCION_IMPRESORA_TIPO))) {
            String value = sharedPreferences.getString(key, "");
            settings.setPrinterType(value);
            Preference conn = findPreference(key);
            if (conn != null && value != null) {
                // The first two printer types enable the margin-lines preference, and the two
                // matrix types disable it. refreshPreferences applies the same disabling for
                // matrix types when the screen loads.
                switch (value) {
                    case "standard":
                    case "intermec": {
                        if (value.equals("intermec"))
                            conn.setSummary(getString(R.string.valor_impresora_intermec));
                        else
                            conn.setSummary(getString(R.string.valor_impresora_standard));

                        Preference margen = findPreference(getString(R.string.OPCION_IMPRESORA_LINEAS_MARGEN));
                        if (margen != null) {
                            margen.setEnabled(true);
                        }
                        break;
                    }
                    case "matrix":
                    case "matrix2": {

                        if (value.equals("matrix"))
                            conn.setSummary(getString(R.string.valor_impresora_matrix));
                        else
                            conn.setSummary(getString(R.string.valor_impresora_matrix_2));

                        Preference margen = findPreference(getString(R.string.OPCION_IMPRESORA_LINEAS_MARGEN));
                        if (margen != null) {
                            margen.setEnabled(false);
                        }
                        break;
                    }
                }
            }

            // Any printer-type change, including to a type the switch does not handle, clears the
            // stored printer MAC, so a MAC has to be entered again for the new printer.
            settings.setPrinterMac("");
            // Saved immediately so the cleared MAC is persisted before the MAC widget is reset.
            settings.save();
            EditTextPreference mac = findPreference(getString(R.string.OPCION_IMPRESORA_MAC));
            if (mac != null) {
                mac.setSummary(getString(R.string.info_sin_especificar));
                // Writing an empty text through the widget persists it. While the listener is
                // registered, that write can re-enter this method on the MAC branch, which also
                // resolves to an empty MAC.
                mac.setText("");
            }

        } else if (key.equals(getString(R.string.OPCION_IMPRESORA_MAC))) {
            String summary = getString(R.string.info_sin_especificar);
            Preference conn = findPreference(key);
            String value = sharedPreferences.getString(key, "");
            // A non-empty value is accepted only if TextValidator.isValidMacAddress passes. An
            // invalid one shows a toast and leaves the placeholder summary, so the stored MAC
            // becomes empty instead of keeping the previous one, while the widget text still holds
            // the rejected input.
            if (value != null && !value.equals("")) {
                if (TextValidator.isValidMacAddress(value)) {
                    summary = value;
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.error_mac_no_valida), Toast.LENGTH_SHORT).show();
                }
            }
            if (conn != null)
                conn.setSummary(summary);
            settings.setPrinterMac(summary.equals(getString(R.string.info_sin_especificar)) ? "" : summary);
        } else if (key.equals(getString(R.string.OPCION_IMPRESORA_LINEAS_MARGEN))) {
            String value = sharedPreferences.getString(key, "");
            int margen;

            if (value != null) {
                // Empty input gives 0 margin lines. Text that Integer.parseInt rejects, for
                // example "abc" or "5 " with a trailing space, keeps the count already stored. The
                // summary shows whichever number ends up stored.
                if (value.isEmpty()) {
                    margen = 0;
                } else {
                    try {
                        margen = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        margen = settings.getPrinterLines();
                    }
                }
                settings.setPrinterLines(margen);
                Preference conn = findPreference(key);
                if (conn != null)
                    conn.setSummary(margen + "");
            }
        } else if (key.equals(getString(R.string.OPCION_APP_VALORESPRED_IDIOMA))) {
            // Falls back to "system" when the key is absent. The value is stored before the
            // summary is chosen, and unknown codes get an empty summary.
            String value = sharedPreferences.getString(key, "system");
            String summary = "";
            settings.setLanguage(value);

            if (value != null) {
                switch (value) {
                    case "system":
                        summary = getString(R.string.valor_idioma_sistema);
                        break;
                    case "es":
                        summary = getString(R.string.valor_idioma_es);
                        break;
                    case "en":
                        summary = getString(R.string.valor_idioma_en);
                        break;
                }
                Preference conn = findPreference(key);
                if (conn != null) {
                    conn.setSummary(summary);
                }
                Locale locale;

                // For "system" the default Locale is used. Any other code becomes a language-only
                // Locale; for example "en" gives new Locale("en").
                if (value.equals("system"))
                    locale = Locale.getDefault();
                else
                    locale = new Locale(value);

                // Overwrites the fragment's Resources configuration in place with the new locale,
                // so later string lookups through these resources use it.
                Resources resources = getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale;
                resources.updateConfiguration(configuration, displayMetrics);
            }
            // Sent after every language change, even when the value is null, so receivers
            // elsewhere in the app can react. LocalBroadcastManager delivers it only inside this
            // process.
            Intent intent = new Intent();
            intent.setAction("es.brasalor.mobile.prefs.language");
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
        } else if (key.equals(getString(R.string.OPCION_APP_MAIN_ESTILO))) {
            String value = sharedPreferences.getString(key, ""); //classic || dynamic
            settings.setMainStyle(value);
            Preference conn = findPreference(key);
            if (conn != null && value != null) {
                switch (value) {
                    case "classic":
                        conn.setSummary(getString(R.string.valor_main_estilo_clasico));
                        break;
                    case "dynamic":
                        conn.setSummary(getString(R.string.valor_main_estilo_dinamico));
                        break;
                }
            }

            // Writes a log entry with the new menu style, also when the value matched neither
            // summary case.
            LogReporter.writeLogEntry(requireActivity().getApplicationContext(), "FrgPreferenciasAplicacion", "INFO","Se ha cambiado el menú desde preferencias al menú: " + value);
        }else if (key.equals(getString(R.string.OPCION_APP_MAIN_ORDEN))){
            // Only the four listed order codes update the summary, but the value is stored in
            // settings whatever it is.
            String value = sharedPreferences.getString(key, ""); //fecha_asc || fecha_desc || etc
            settings.setMainOrder(value);
            Preference conn = findPreference(key);
            if (conn != null && value != null) {
                switch (value) {
                    case "tipo_asc":
                        conn.setSummary(getString(R.string.valor_main_orden_tipo_asc));
                        break;
                    case "tipo_desc":
                        conn.setSummary(getString(R.string.valor_main_orden_tipo_desc));
                        break;
                    case "fecha_desc":
                        conn.setSummary(getString(R.string.valor_main_orden_fecha_desc));
                        break;
                    case "fecha_asc":
                        conn.setSummary(getString(R.string.valor_main_orden_fecha_asc));
                        break;
                }
            }
        }

        // Runs for every key, handled or not, so settings is persisted after each change event.
        settings.save();
    }

    /**
     * Handles clicks on action rows by key. Returning false at the end lets the framework continue
     * with its default handling, such as opening a nested screen.
     */
    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        // History clearing goes through a yes/no dialog. The deletion itself happens in
        // createConfirmDialog's positive handler.
        if (preference.getKey().equals(getString(R.string.OPCION_CATALOGO_BORRAR_HISTORIAL))) {
            Dialog d = createConfirmDialog(getString(R.string.dialog_eliminar_historial_titulo), getString(R.string.dialog_eliminar_historial_pregunta), "dialog_eliminar_historial");
            d.show();
        } else if (preference.getKey().equals(getString(R.string.OPCION_APP_CODBARRAS_PREFERENCIAS_ESCANER))) {
            // The stored reader mode picks the check. The first mode only asks whether the reader
            // is ready, the second passes the activity and a screen title, and the third passes
            // the activity. A false result shows the same error toast, and other modes do nothing.
            String config = settings.getCatalogBarcodeReaderMode();
            boolean returnValue = false;

            try {
                switch (config) {
                    case "honeywell_70e":
                        returnValue = scanner.isHoneywellReady();

                        if (!returnValue) {
                            Toast.makeText(requireActivity(), requireActivity().getString(R.string.preferencias_scanner_screen_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "honeywell_75e":
                        returnValue = scanner.checkHoneywell(requireActivity(), getString(R.string.preferencias_scanner_screen_title));

                        if (!returnValue) {
                            Toast.makeText(requireActivity(), requireActivity().getString(R.string.preferencias_scanner_screen_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "maxi":
                        returnValue = scanner.checkMaxi(requireActivity());

                        if (!returnValue) {
                            Toast.makeText(requireActivity(), requireActivity().getString(R.string.preferencias_scanner_screen_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            } catch (Exception e) {
                // An exception from any check is printed, passed to the log reporter's exception
                // recorder, written to the app log with its message, and shown as the same error
                // toast.
                e.printStackTrace();

                LogReporter.recordCrashlyticsException(e);
                LogReporter.writeLogEntry(requireActivity().getApplicationContext(), "FrgPreferenciasAplicacion", "ERROR", requireActivity().getString(R.string.preferencias_scanner_screen_error) + ": " + e.getMessage());

                Toast.makeText(requireActivity(), requireActivity().getString(R.string.preferencias_scanner_screen_error), Toast.LENGTH_SHORT).show();
            }
        } else if (preference.getKey().equals(getString(R.string.OPCION_APP_ACERCA_DE))) {
            // Starts the about screen and replaces the activity transition with the
            // slide-from-right animation pair.
            Intent intent = new Intent(requireActivity(), AcercaDeActivity.class);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        } else if (preference.getKey().equals(getString(R.string.OPCION_APP_EXPORTARBD))) {
            // Copies the app database file, found by name in the app's databases directory, to
            // db.sqlite in the config directory. A toast reports success with the path, a failed
            // copy, or a missing source.
            File database = requireActivity().getDatabasePath("QMOBILE"); //Estara en la carpeta databases de la aplicacion
            File myDB = new File(FileTools.getConfigDir(requireContext()) + "/db.sqlite");

            if (database.exists()) {
                if (FileTools.copyFile(database, myDB))
                    Toast.makeText(requireActivity(), "Exportado en " + myDB.getPath(), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(requireActivity(), "Error al exportar BD", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireActivity(), "BD not found", Toast.LENGTH_SHORT).show();
            }

            // The enc_prefs file is located by building the shared_prefs path from the parent of
            // the files directory, then copied beside the database. This second copy runs whether
            // or not the first succeeded, so two toasts can appear.
            database = new File(requireActivity().getFilesDir().getParent() + "/shared_prefs/" + "enc_prefs" + ".xml");
            myDB = new File(FileTools.getConfigDir(requireContext()) + "/enc_prefs.xml");

            if (database.exists()) {
                if (FileTools.copyFile(database, myDB)) {
                    Toast.makeText(requireActivity(), "Exportado en " + myDB.getPath(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireActivity(), "Error al exportar PREFS", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(requireActivity(), "PREFS not found", Toast.LENGTH_SHORT).show();
            }
        }

        return false;
    }

    /**
     * Populates the screen from settings and the database in one pass. Each block looks up its
     * widget, skips it when the XML lacks it, then sets the value, any dynamic entry arrays and
     * the summary. The database is opened once here and closed at the end, so every lookup in
     * between relies on it being open.
     */
    private void refreshPreferences() {
        Preference preference;
        PreferenceScreen scannerPreferenceScreen;

        //Obtenemos las cuentas
        AccountManager accountManager = AccountManager.get(requireActivity());
        // Accounts of the app's type are read only to decide further down whether the default
        // warehouse can be chosen. With no account, that list is disabled.
        Account[] cuentas = accountManager.getAccountsByType(getString(R.string.ACCOUNT_TYPE));

        database.open();

        //Recordar filtros
        CheckBoxPreference recordar_pedidos = (CheckBoxPreference) findPreference(getString(R.string.OPCION_APP_RECORDAR_FILTROS));
        if (recordar_pedidos != null) {
            recordar_pedidos.setChecked(settings.isFilterRemember());
        }

        //Formato por defecto
        CheckBoxPreference formato = (CheckBoxPreference) findPreference(getString(R.string.OPCION_APP_FORMATO_PDFDOCUMENT));
        if (formato != null)
            formato.setChecked(settings.isPdfFormatPdfDocument());

        //Tipo de escaner
        String value_tipo_escaner = settings.getScannerType();
        String config = settings.getCatalogBarcodeReaderMode();

        //Tipo de escaner
        ListPreference tipo_escaner = (ListPreference) findPreference(getString(R.string.OPCION_APP_CODBARRAS_TIPO_ESCANER));
        // In mode "no" the type list is switched to the no-reader entries. A stored type other
        // than "camara" disables it with the "none" summary, while "camara" selects index 0 of the
        // new list. With a reader, "lector" maps to index 0 and "camara" to index 1, so the XML
        // entry values must list them in that order.
        if (tipo_escaner != null) {
            if (config.equals("no")) {
                tipo_escaner.setEntries(R.array.opcion_tipo_escaner_nolector);
                tipo_escaner.setEntryValues(R.array.opcion_tipo_escaner_nolector_valores);

                if (value_tipo_escaner == null || !value_tipo_escaner.equals("camara")) {
                    tipo_escaner.setSummary(getString(R.string.valor_tipo_escaner_ninguno));
                    tipo_escaner.setEnabled(false);
                } else {
                    tipo_escaner.setSummary(getString(R.string.valor_tipo_escaner_camara));
                    tipo_escaner.setValueIndex(0);
                }
            } else if (value_tipo_escaner != null && value_tipo_escaner.equals("lector")) {
                tipo_escaner.setSummary(getString(R.string.valor_tipo_escaner_lector));
                tipo_escaner.setValueIndex(0);
            } else if (value_tipo_escaner != null && value_tipo_escaner.equals("camara")) {
                tipo_escaner.setSummary(getString(R.string.valor_tipo_escaner_camara));
                tipo_escaner.setValueIndex(1);
            } else {
                tipo_escaner.setSummary(getString(R.string.valor_tipo_escaner_ninguno));
                tipo_escaner.setEnabled(false);
            }
        }

        // This second pass sets the final enabled state of the type list. Mode "no" disables it
        // even if the first pass left it enabled for the camera, and any other mode re-enables it
        // even if the first pass disabled it.
        scannerPreferenceScreen = (PreferenceScreen) findPreference(getString(R.string.OPCION_APP_CODBARRAS_PREFERENCIAS_ESCANER));
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.PREFCAT_CODIGOS_BARRAS));
        if (scannerPreferenceScreen != null) {
            if (config.equals("no")) {
                if (tipo_escaner != null)
                    tipo_escaner.setEnabled(false);

                scannerPreferenceScreen.setEnabled(false); //Desactivamos y quitamos ScannerPreferenceScreen
                if (category != null)
                    category.removePreference(scannerPreferenceScreen);
            } else {
                if (tipo_escaner != null)
                    tipo_escaner.setEnabled(true);

                // The scanner preferences screen is kept only for the three modes that have a
                // check in onPreferenceTreeClick. For every other mode, and for "no", it is
                // disabled and removed from the barcode category.
                if (config.equals("honeywell_70e") || config.equals("honeywell_75e") || config.equals("maxi")) {
                    scannerPreferenceScreen.setEnabled(true);
                } else {
                    scannerPreferenceScreen.setEnabled(false);

                    if (category != null)
                        category.removePreference(scannerPreferenceScreen);
                }
            }
        }

        //Destino correo
        ListPreference destino = (ListPreference) findPreference(getString(R.string.OPCION_APP_MAIL_DESTINO_TIPO));
        // The stored destination type is selected and summarised with the same labels used on
        // change. Entry index 2 is then relabelled, so the XML entries array needs at least three
        // items with the custom option third.
        if (destino != null) {
            String value = settings.getMailDestType();

            destino.setValue(value);

            switch (value) {
                case "contacto":
                    destino.setSummary(getString(R.string.valor_envio_destino_contacto));
                    break;
                case "cliente":
                    destino.setSummary(getString(R.string.valor_envio_destino_cliente));
                    break;
                case "personalizado":
                    destino.setSummary(getString(R.string.valor_envio_destino_personalizado) + " " + settings.getMailDest());
                    break;
            }
            CharSequence[] destino_arrayList = destino.getEntries();
            destino_arrayList[2] = getString(R.string.valor_envio_destino_personalizado) + " " + settings.getMailDest();
            destino.setEntries(destino_arrayList);
        }

        //Copia correo
        ListPreference copia = (ListPreference) findPreference(getString(R.string.OPCION_APP_MAIL_COPIA_TIPO));
        // Follows the same rules as the destination list, using the stored copy address for the
        // summary and for entry index 2.
        if (copia != null) {
            String value = settings.getMailCopyType();

            copia.setValue(value);

            switch (value) {
                case "contacto":
                    copia.setSummary(getString(R.string.valor_envio_destino_contacto));
                    break;
                case "cliente":
                    copia.setSummary(getString(R.string.valor_envio_destino_cliente));
                    break;
                case "personalizado":
                    copia.setSummary(getString(R.string.valor_envio_destino_personalizado) + " " + settings.getMailCopy());
                    break;
            }
            CharSequence[] copia_arrayList = copia.getEntries();
            copia_arrayList[2] = getString(R.string.valor_envio_destino_personalizado) + " " + settings.getMailCopy();
            copia.setEntries(copia_arrayList);
        }

        //Asunto correo
        EditTextPreference asunto = (EditTextPreference) findPreference(getString(R.string.OPCION_APP_MAIL_ASUNTO));
        // The text is set to the stored subject, and an empty one is summarised with the
        // placeholder, the inverse of the mapping applied on change.
        if (asunto != null) {
            String value = settings.getMailSubject();
            asunto.setSummary(value.isEmpty() ? getString(R.string.info_sin_especificar) : value);
            asunto.setText(value);
        }

        //Cuerpo correo
        EditTextPreference cuerpo = (EditTextPreference) findPreference(getString(R.string.OPCION_APP_MAIL_CUERPO));
        // Body follows the same rule as the subject: empty shows the placeholder, and the text
        // stays empty.
        if (cuerpo != null) {
            String value = settings.getMailBody();
            cuerpo.setSummary(value.isEmpty() ? getString(R.string.info_sin_especificar) : value);
            cuerpo.setText(value);
        }

        //Almacen por defecto
        ListPreference almacen = (ListPreference) findPreference(getString(R.string.OPCION_APP_VALORESPRED_ALMACEN));

        if (almacen != null) {
            String summary;
            int id;

            String[] warehouseList_names;
            String[] warehouseList_ids;

            {
                // Entries come from listSummaries2() in list order, with names as labels and ids
                // converted to strings as values. An empty list gives empty arrays.
                List<Warehouse> warehousesShortList = database.listSummaries2();

                warehouseList_names = new String[warehousesShortList.size()];
                warehouseList_ids = new String[warehousesShortList.size()];

                for (int i = 0; i < warehousesShortList.size(); i++) {
                    warehouseList_names[i] = warehousesShortList.get(i).getName();
                    warehouseList_ids[i] = Integer.toString(warehousesShortList.get(i).getId());
                }
            }
            almacen.setEntries(warehouseList_names);
            almacen.setEntryValues(warehouseList_ids);

            //Obtenemos el almacen por defecto
            id = settings.getDefaultWarehouse();
            // The stored id is selected only if getInfo finds a warehouse for it. Otherwise the
            // current value is left alone and the placeholder summary is shown.
            Warehouse warehouse = database.getInfo(id);

            if (warehouse != null)
                almacen.setValue(Integer.toString(id));

            summary = warehouse != null ? warehouse.getName() : getString(R.string.info_sin_especificar);
            almacen.setSummary(summary);
            // Enabled only when at least one account of the app's type exists and settings reports
            // the warehouse as selectable. With zero accounts it is disabled whatever the setting
            // says.
            almacen.setEnabled(cuentas.length > 0 && settings.isWarehouseSelectable());
        }

        //Tipo de existencias a mostrar
        ListPreference existencias = (ListPreference) findPreference(getString(R.string.OPCION_APP_VALORESPRED_EXISTENCIAS));
        // Stock mode is restored from getDefaultStockValue. A value other than "almacen" or
        // "total" leaves the summary the widget already had.
        if (existencias != null) {
            String value = settings.getDefaultStockValue();
            existencias.setValue(value);
            switch (value) {
                case "almacen":
                    existencias.setSummary(getString(R.string.valor_existencias_mostrar_almacen));
                    break;
                case "total":
                    existencias.setSummary(getString(R.string.valor_existencias_mostrar_total));
                    break;
            }
        }

        //Temporada
        ListPreference temporada = (ListPreference) findPreference(getString(R.string.OPCION_APP_VALORESPRED_TEMPORADA));

        if (temporada != null) {
            String temporadas_names[];
            String temporadas_ids[];
            String summary;
            String value;
            Season season;

            {
                List<Season> status_list = database.listAllStatuses();

                temporadas_names = new String[status_list.size()];
                temporadas_ids = new String[status_list.size()];

                // Both arrays are filled from each season's name, so entry values and the stored
                // default season are names. The list comes from listAllStatuses.
                for (int i = 0; i < status_list.size(); i++) {
                    temporadas_names[i] = status_list.get(i).getName();
                    temporadas_ids[i] = status_list.get(i).getName();
                }
            }
            temporada.setEntries(temporadas_names);
            temporada.setEntryValues(temporadas_ids);

            // Same pattern as the warehouse: the stored name is selected only when findSeason
            // returns a match, otherwise the placeholder summary shows.
            value = settings.getDefaultSeason();
            season = database.findSeason(value);

            if (season != null)
                temporada.setValue(value);

            summary = season != null ? season.getName() : getString(R.string.info_sin_especificar);
            temporada.setSummary(summary);
        }

        //Tipo de impresora
        ListPreference impresora = (ListPreference) findPreference(getString(R.string.OPCION_IMPRESORA_TIPO));

        if (impresora != null) {
            String value = settings.getPrinterType();

            impresora.setValue(value);
            // Matrix printer types disable the margin-lines preference here too. The other types
            // leave its enabled state untouched, and unknown values leave the summary unchanged.
            switch (value) {
                case "standard":
                    impresora.setSummary(getString(R.string.valor_impresora_standard));
                    break;
                case "intermec":
                    impresora.setSummary(getString(R.string.valor_impresora_intermec));
                    break;
                case "matrix":
                case "matrix2":

                    if (value.equals("matrix"))
                        impresora.setSummary(getString(R.string.valor_impresora_matrix));

                    if (value.equals("matrix2"))
                        impresora.setSummary(getString(R.string.valor_impresora_matrix_2));

                    preference = findPreference(getString(R.string.OPCION_IMPRESORA_LINEAS_MARGEN));
                    if (preference != null) {
                        preference.setEnabled(false);
                    }
                    break;
            }
        }

        //Mac impresora
        EditTextPreference mac_impresora = (EditTextPreference) findPreference(getString(R.string.OPCION_IMPRESORA_MAC));
        // An empty stored MAC shows the placeholder while the text stays empty.
        if (mac_impresora != null) {
            String value = settings.getPrinterMac();

            mac_impresora.setSummary(value.isEmpty() ? getString(R.string.info_sin_especificar) : value);
            mac_impresora.setText(value);
        }

        //Lineas de margen impresora
        EditTextPreference salto = (EditTextPreference) findPreference(getString(R.string.OPCION_IMPRESORA_LINEAS_MARGEN));
        // The line count is shown and edited as decimal text; for example, 3 becomes "3" in both
        // summary and text.
        if (salto != null) {
            int value = settings.getPrinterLines();
            salto.setSummary(value + "");
            salto.setText(value + "");
        }

        //Idioma
        ListPreference idioma = (ListPreference) findPreference(getString(R.string.OPCION_APP_VALORESPRED_IDIOMA));
        // The summary uses the same three language labels as the change handler. An unknown code
        // keeps the existing summary.
        if (idioma != null) {
            String value = settings.getLanguage();

            idioma.setValue(value);

            switch (value) {
                case "system":
                    idioma.setSummary(getString(R.string.valor_idioma_sistema));
                    break;
                case "es":
                    idioma.setSummary(getString(R.string.valor_idioma_es));
                    break;
                case "en":
                    idioma.setSummary(getString(R.string.valor_idioma_en));
                    break;
            }
        }

        //Estilo menu
        ListPreference menu_estilo = (ListPreference) findPreference(getString(R.string.OPCION_APP_MAIN_ESTILO));
        // Only "classic" and "dynamic" get a summary. Any other stored style is still set as the
        // value.
        if (menu_estilo != null) {
            String value = settings.getMainStyle(); //classic || dynamic

            menu_estilo.setValue(value);

            switch (value) {
                case "classic":
                    menu_estilo.setSummary(getString(R.string.valor_main_estilo_clasico));
                    break;
                case "dynamic":
                    menu_estilo.setSummary(getString(R.string.valor_main_estilo_dinamico));
                    break;
            }
        }

        //Ordernar por
        ListPreference orden_menu = (ListPreference) findPreference(getString(R.string.OPCION_APP_MAIN_ORDEN));
        // The order is restored with the same four labels used on change.
        if (orden_menu != null) {
            String value = settings.getMainOrder(); // fecha_asc || fecha_desc || etc

            orden_menu.setValue(value);

            switch (value) {
                case "tipo_asc":
                    orden_menu.setSummary(getString(R.string.valor_main_orden_tipo_asc));
                    break;
                case "tipo_desc":
                    orden_menu.setSummary(getString(R.string.valor_main_orden_tipo_desc));
                    break;
                case "fecha_asc":
                    orden_menu.setSummary(getString(R.string.valor_main_orden_fecha_asc));
                    break;
                case "fecha_desc":
                    orden_menu.setSummary(getString(R.string.valor_main_orden_fecha_desc));
                    break;
            }
        }

        // Closes the connection opened at the start of this method. Nothing after this point uses
        // the database.
        database.close();
    }

    /**
     * Builds, but does not show, a dialog whose text field is preset to value and fully selected.
     * On accept, the tag decides whether the text becomes the custom destination or copy address.
     * Cancel leaves settings untouched.
     */
    private Dialog createEmailDialog(final String title, final String message, final String value, final String tag) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        final EditText input = new EditText(requireActivity());
        // Plain single-line text. Several addresses are typed in one line separated by semicolons.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(value);
        input.selectAll();

        alertDialogBuilder.setTitle(title).setMessage(message).setView(input).setPositiveButton(getString(R.string.boton_aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newValue = input.getText().toString();
                String correos;
                String mail;
                switch (tag) {
                    case "dialog_mail_destino_personalizado": {

                        // Se guardan las direcciones validas hasta la primera no valida
                        if (!newValue.equals("")) {
                            String[] items = newValue.split(";");
                            correos = "";

                            for (String s : items) {
                                mail = s.trim();
                                if (!TextValidator.isValidEmail(mail)) {
                                    Toast.makeText(requireActivity(), getString(R.string.error_email_no_valido), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                if (!correos.isEmpty()) {
                                    correos += "; " + mail;
                                } else {
                                    correos += mail;
                                }
                            }
                            // Empty input, or no valid address before the first invalid one,
                            // becomes the placeholder, which is stored as an empty address.
                            if (correos.isEmpty()) {
                                correos = getString(R.string.info_sin_especificar);
                            }
                        } else {
                            correos = getString(R.string.info_sin_especificar);
                        }

                        settings.setMailDest(correos.equals(getString(R.string.info_sin_especificar)) ? "" : correos);
                        settings.save();

                        ListPreference conn = findPreference(getString(R.string.OPCION_APP_MAIL_DESTINO_TIPO));
                        if (conn != null) {
                            // With no valid address the summary becomes an empty string, while
                            // entry index 2 still shows the custom label followed by the
                            // placeholder text.
                            String summary_conn = !correos.equals(getString(R.string.info_sin_especificar)) ? getString(R.string.valor_envio_destino_personalizado) + " " + correos : "";

                            conn.setSummary(summary_conn);
                            CharSequence[] destino_arrayList = conn.getEntries();
                            destino_arrayList[2] = getString(R.string.valor_envio_destino_personalizado) + " " + correos;
                            conn.setEntries(destino_arrayList);
                        }

                        break;
                    }
                    // Copy-address case. The parsing is identical, the result is stored through
                    // setMailCopy, and it is reflected on the copy-type list.
                    case "dialog_mail_copia_personalizado": {
                        if (!newValue.equals("")) {
                            String[] items = newValue.split(";");
                            correos = "";

                            for (String s : items) {
                                mail = s.trim();
                                if (!TextValidator.isValidEmail(mail)) {
                                    Toast.makeText(requireActivity(), getString(R.string.error_email_no_valido), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                if (!correos.isEmpty()) {
                                    correos += "; " + mail;
                                } else {
                                    correos += mail;
                                }
                            }
                            if (correos.isEmpty()) {
                                correos = getString(R.string.info_sin_especificar);
                            }
                        } else {
                            correos = getString(R.string.info_sin_especificar);
                        }

                        settings.setMailCopy(correos.equals(getString(R.string.info_sin_especificar)) ? "" : correos);
                        settings.save();

                        ListPreference conn = findPreference(getString(R.string.OPCION_APP_MAIL_COPIA_TIPO));
                        if (conn != null) {
                            String summary_conn = !correos.equals(getString(R.string.info_sin_especificar)) ? getString(R.string.valor_envio_destino_personalizado) + " " + correos : "";

                            conn.setSummary(summary_conn);
                            CharSequence[] destino_arrayList = conn.getEntries();
                            destino_arrayList[2] = getString(R.string.valor_envio_destino_personalizado) + " " + correos;
                            conn.setEntries(destino_arrayList);
                        }
                        break;
                    }
                }
            }
        }).setNegativeButton(getString(R.string.boton_cancelar), new DialogInterface.OnClickListener() {
            // No action; the dialog just closes and the typed text is discarded.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        return alertDialogBuilder.create();
    }

    /**
     * Builds a yes/no dialog without showing it. Only the tag "dialog_eliminar_historial" gives
     * the yes button an effect; any other tag closes without action.
     */
    private Dialog createConfirmDialog(final String title, final String message, final String tag) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        String Yes = getString(R.string.boton_si);
        String No = getString(R.string.boton_no);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Eliminamos el historial de la base de datos
                if (tag.equals("dialog_eliminar_historial")) {
                    // Clears the history table through clearTable2 inside its own open/close pair,
                    // then confirms with a toast.
                    database.open();
                    database.clearTable2();
                    database.close();
                    Toast.makeText(requireActivity(), getString(R.string.toast_historial_borrado), Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // No only cancels the dialog, and nothing in the database or settings changes.
                dialog.cancel();
            }
        });

        // create alert dialog
        return alertDialogBuilder.create();
    }
}
