/*
 * Location settings screen that inflates its options from XML and keeps them in step with
 * AppSettings, the location permissions and the GPS state. The fragment listens for shared
 * preference changes only between onResume and onPause, and each resume first rebuilds the service
 * switch and the visibility of the three sub-options through refreshPreferenceStates. Turning the
 * service switch on opens the permission request activity; turning it off stops tracking, stores
 * the flag as false, hides the sub-options and writes a log entry. Taps on the sub-options go to
 * PermissionHelper, the system location settings screen or the location records activity.
 */
package es.brasalor.mobile.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import es.brasalor.mobile.R;
import es.brasalor.mobile.home.ui.ActPermissionRequest;

import app.location.LocationTrackerManager;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.PermissionHelper;

/** Fragmento con las opciones de la pantalla de configuración para todo le referente al uso de la ubicación
 *
 */
public class FrgPreferenciasUbicacion extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Default shared preferences file, kept only so that onDestroy can clear it.
     */
    private SharedPreferences preferences;
    /**
     * AppSettings singleton whose auto-location flag is what the service switch shows; it is set
     * in onCreate and used by the listener and by refreshPreferenceStates.
     */
    private AppSettings settings;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(requireActivity());
        // Aplica el idioma configurado al contexto
        LocaleUtils.applyLocale(requireActivity(), settings);

        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferencias_ubicacion, rootKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every key from the default shared preferences file when the fragment is
        // destroyed; on the next resume the service switch is set again from AppSettings.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes made while the fragment is paused
        // never reach onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh runs before the listener is registered because setChecked on the switch
        // persists its value; with the listener already active, that sync could start the
        // permission activity or stop tracking.
        refreshPreferenceStates();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /** Este método es llamado cuando una preferencia es modificada */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.OPCION_UBICACION_SERVICIO))) {
            boolean enabled = sharedPreferences.getBoolean(key, false);
            // Turning the switch on does not write AppSettings here; the sub-options are worked
            // out again by refreshPreferenceStates when the fragment resumes after the permission
            // activity.
            if (enabled) {
                // Lanza la actividad de solicitud de permisos
                final Intent intent = new Intent(this.requireActivity(), ActPermissionRequest.class);
                startActivity(intent);
            } else {
                // Desactiva el seguimiento de ubicación
                final Context context = this.requireActivity();
                // Turning it off acts at once: tracking stops, the flag is stored as false, and
                // the three sub-options are hidden without waiting for a refresh.
                LocationTrackerManager.stopLocationTracking(context);
                settings.setAutoLocation(false);
                // Desactiva las sub-opciones
                Preference preferencia = findPreference(getString(R.string.OPCION_UBICACION_PERMISO));
                if (preferencia != null) preferencia.setVisible(false);
                preferencia = findPreference(getString(R.string.OPCION_UBICACION_GPS));
                if (preferencia != null) preferencia.setVisible(false);
                preferencia = findPreference(getString(R.string.OPCION_UBICACION_SEGUNDOPLANO));
                if (preferencia != null) preferencia.setVisible(false);
            }
            // Escribe log
            final Context context = this.requireContext();
            // Turning the switch off writes the message "Servicio de ubicación: OFF".
            final String mensaje = "Servicio de ubicación: " + (enabled ? "ON" : "OFF");
            LogReporter.writeLogEntry(context, "FrgPreferenciasUbicacion", "INFO", mensaje);
        }
    }

    /** Callback para cuando una preferencia es pulsada. */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Handles the option picked by its key, and every branch then falls through to the
        // superclass call so the default handling still runs.
        if (preference.getKey().equals(getString(R.string.OPCION_UBICACION_PERMISO))) {
            // Request code 8103 is passed for the foreground location permission option.
            PermissionHelper.handlePermissionResult(8103, requireActivity());
        }
        else if (preference.getKey().equals(getString(R.string.OPCION_UBICACION_GPS))) {
            // Abre el ajuste de sistema de gps y localizacion
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            // Opens the system screen for location sources through its action string.
            startActivity(intent);
        }
        else if (preference.getKey().equals(getString(R.string.OPCION_UBICACION_SEGUNDOPLANO))) {
            // Request code 8105 is passed for the background location option, which
            // refreshPreferenceStates shows only on Android Q and later.
            PermissionHelper.handlePermissionResult(8105, requireActivity());
        }
        else if (preference.getKey().equals(getString(R.string.OPCION_UBICACION_REGISTROS))) {
            startActivity(new Intent(requireActivity(), UbicacionesActivity.class));
        }
        return super.onPreferenceTreeClick(preference);
    }

    /** Refresca la apariencia de las subopciones */
    private void refreshPreferenceStates() {
        Preference preferencia;
        // The cast requires the service key to belong to a SwitchPreferenceCompat in
        // preferencias_ubicacion.
        preferencia = findPreference(getString(R.string.OPCION_UBICACION_SERVICIO));
        if (preferencia != null) ((SwitchPreferenceCompat)preferencia).setChecked(settings.isAutoLocation());

        // The permission option shows only when auto-location is on and the foreground location
        // permission is missing; with auto-location off it is hidden whatever the permission
        // state.
        preferencia = findPreference(getString(R.string.OPCION_UBICACION_PERMISO));
        if (preferencia != null) preferencia.setVisible(settings.isAutoLocation() &&
                !PermissionHelper.hasLocationPermission(requireContext()));

        preferencia = findPreference(getString(R.string.OPCION_UBICACION_GPS));
        if (preferencia != null) preferencia.setVisible(settings.isAutoLocation() &&
                !LocationTrackerManager.isGpsEnabled(requireContext()));

        preferencia = findPreference(getString(R.string.OPCION_UBICACION_SEGUNDOPLANO));
        if (preferencia != null) {
            // On Q and later the background option needs auto-location on, foreground permission
            // granted and background permission missing; if foreground is denied it stays hidden
            // and the permission option shows instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                preferencia.setVisible(settings.isAutoLocation() &&
                        !PermissionHelper.hasBackgroundLocationPermission(requireContext()) &&
                        PermissionHelper.hasLocationPermission(requireContext()));
            else preferencia.setVisible(false); // Opcion no disponible
        }

    }


}
