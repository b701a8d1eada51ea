package es.brasalor.mobile.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.h_2;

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
public class FrgPreferenciasUbicacion extends h_2 implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences preferences;
    private AppSettings settings;

    @Override
    public void O0(Context context) {
        super.O0(context);
    }

    @Override
    public void R0(Bundle savedInstanceState) {
        super.R0(savedInstanceState);
        settings = AppSettings.getInstance(B());
        // Aplica el idioma configurado al contexto
        LocaleUtils.applyLocale(B(), settings);

        preferences = androidx.preference.k_2.b(B());
    }

    @Override
    public void w2(Bundle savedInstanceState, String rootKey) {
        E2(R.xml.preferencias_ubicacion, rootKey);
    }

    @Override
    public void W0() {
        super.W0();
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    @Override
    public void Z0() {
        super.Z0();
    }

    @Override
    public void h1() {
        super.h1();
        r2().l().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void m1() {
        super.m1();
        refreshPreferenceStates();
        r2().l().registerOnSharedPreferenceChangeListener(this);
    }

    /** Este método es llamado cuando una preferencia es modificada */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(q0(R.string.OPCION_UBICACION_SERVICIO))) {
            boolean enabled = sharedPreferences.getBoolean(key, false);
            if (enabled) {
                // Lanza la actividad de solicitud de permisos
                final Intent intent = new Intent(this.B(), ActPermissionRequest.class);
                k2(intent);
            } else {
                // Desactiva el seguimiento de ubicación
                final Context context = this.B();
                LocationTrackerManager.stopLocationTracking(context);
                settings.setAutoLocation(false);
                // Desactiva las sub-opciones
                Preference preferencia = e(q0(R.string.OPCION_UBICACION_PERMISO));
                if (preferencia != null) preferencia.G0(false);
                preferencia = e(q0(R.string.OPCION_UBICACION_GPS));
                if (preferencia != null) preferencia.G0(false);
                preferencia = e(q0(R.string.OPCION_UBICACION_SEGUNDOPLANO));
                if (preferencia != null) preferencia.G0(false);
            }
            // Escribe log
            final Context context = this.K();
            final String mensaje = "Servicio de ubicación: " + (enabled ? "ON" : "OFF");
            LogReporter.writeLogEntry(context, "FrgPreferenciasUbicacion", "INFO", mensaje);
        }
    }

    /** Callback para cuando una preferencia es pulsada. */
    @Override
    public boolean q(Preference preference) {
        if (preference.w().equals(q0(R.string.OPCION_UBICACION_PERMISO))) {
            PermissionHelper.handlePermissionResult(8103, B());
        }
        else if (preference.w().equals(q0(R.string.OPCION_UBICACION_GPS))) {
            // Abre el ajuste de sistema de gps y localizacion
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            k2(intent);
        }
        else if (preference.w().equals(q0(R.string.OPCION_UBICACION_SEGUNDOPLANO))) {
            PermissionHelper.handlePermissionResult(8105, B());
        }
        else if (preference.w().equals(q0(R.string.OPCION_UBICACION_REGISTROS))) {
            k2(new Intent(B(), UbicacionesActivity.class));
        }
        return super.q(preference);
    }

    /** Refresca la apariencia de las subopciones */
    private void refreshPreferenceStates() {
        Preference preferencia;
        preferencia = e(q0(R.string.OPCION_UBICACION_SERVICIO));
        if (preferencia != null) ((SwitchPreferenceCompat)preferencia).N0(settings.isAutoLocation());

        preferencia = e(q0(R.string.OPCION_UBICACION_PERMISO));
        if (preferencia != null) preferencia.G0(settings.isAutoLocation() &&
                !PermissionHelper.hasLocationPermission(K()));

        preferencia = e(q0(R.string.OPCION_UBICACION_GPS));
        if (preferencia != null) preferencia.G0(settings.isAutoLocation() &&
                !LocationTrackerManager.isGpsEnabled(K()));

        preferencia = e(q0(R.string.OPCION_UBICACION_SEGUNDOPLANO));
        if (preferencia != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                preferencia.G0(settings.isAutoLocation() &&
                        !PermissionHelper.hasBackgroundLocationPermission(K()) &&
                        PermissionHelper.hasLocationPermission(K()));
            else preferencia.G0(false); // Opcion no disponible
        }

    }


}
