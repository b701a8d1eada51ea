/*
 * User settings screen that shows the signed-in account and the user name and codes stored in
 * AppSettings, and runs the sign-in, sign-out and data-restore flows. With no account of the app's
 * type, tapping the session option gets an add-account intent from AccountAuthenticator and
 * launches it through accountLauncher. When that returns, the account info is refreshed, and if an
 * account now exists and data was not yet restored, a dialog offers to import it. With an account
 * present, a confirm dialog leads to LogoutTask, whose result reaches a Handler that closes the
 * progress dialog and, on success, asks the host activity to show the login screen.
 * createConfirmDialog maps a string id to button labels and actions, and one of these can chain a
 * second dialog.
 */
package es.brasalor.mobile.settings.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import auth.AccountAuthenticator;

import es.brasalor.mobile.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.listener.FragmentInteractionListener;

import app.log.LogReporter;
import app.prefs.AppSettings;
import app.settings.task.LogoutTask;
import app.util.LocaleUtils;

/** Fragmento con la lista de preferencias del usuario */
public class FrgPreferenciasUsuario extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Host activity, set in onAttach and cleared in onDetach; while it is null, sendAction drops
     * actions.
     */
    private FragmentInteractionListener listener;
    private AppSettings settings;
    private SharedPreferences preferences;

    /**
     * Progress dialog shown during sign-out; it is a field so the Handler callback can dismiss it.
     */
    private ProgressDialog progressDialog;

    // Lanzador para el alta de cuenta
    private androidx.activity.result.ActivityResultLauncher<Intent> accountLauncher;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement FragmentInteractionListener fails with a
        // RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            this.listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(requireActivity().getApplicationContext());
        LocaleUtils.applyLocale(requireActivity(), settings);
        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // findPreference already works here because PreferenceFragmentCompat calls
        // onCreatePreferences during super.onCreate. It also runs before the listener is
        // registered, so the setText calls made inside do not reach onSharedPreferenceChanged.
        refreshAccountInfo();

        // The callback ignores the result code and checks the account list on its own, so it acts
        // the same way after a cancel or a success.
        accountLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Actualiza la opción de cuenta
                    refreshAccountInfo();

                    // Pregunta si importar los datos, si la cuenta ha sido asignada y no han sido restaurados previamente
                    AccountManager accountManager = AccountManager.get(requireActivity());
                    Account[] accounts = accountManager.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
                    // The import dialog appears only when at least one account of ACCOUNT_TYPE
                    // exists and AppSettings says the data has not been restored.
                    if (accounts.length > 0 && !settings.isRestored()) {
                        Dialog dialog = createConfirmDialog(
                                getString(R.string.dialog_importar_datos_titulo),
                                getString(R.string.dialog_importar_datos_pregunta),
                                "dialog_restablecer_datos"
                        );
                        dialog.show();
                    }
                });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferencias_usuario, rootKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every key in the default shared preferences file on destroy; refreshAccountInfo
        // fills the widgets from AppSettings again the next time the fragment is created.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so edits reach settings only while the fragment
        // is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogReporter.logInfo("FrgPreferenciasUsuario", "OnResume ");
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /** Este método es llamado cuando una preferencia es modificada */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key returns early; the platform can deliver null when the whole file is cleared.
        if(key == null) return;
        Preference preferencia;
        if (key.equals(getString(R.string.OPCION_USUARIO_NOMBRE))) {
            // The edited name is copied into AppSettings, and the summary shows the unspecified
            // text for an empty name or the name itself otherwise.
            String nombre = sharedPreferences.getString(key, "");
            settings.setUserName(nombre);
            preferencia = findPreference(key);
            if (preferencia != null) {
                if (nombre != null && nombre.isEmpty())
                    preferencia.setSummary(getString(R.string.info_sin_especificar));
                else
                    preferencia.setSummary(nombre);
            }
        }
        // Runs for every non-null key, not just the user name key.
        settings.resetPreferences();
    }

    /** Callback para cuando una preferencia es pulsada. */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Only the session option is handled; the method returns false for every preference and
        // never calls the superclass.
        if (preference.getKey().equals(getString(R.string.OPCION_USUARIO_SESION))) {
            AccountManager accountManager = AccountManager.get(requireActivity());
            Account[] accounts = accountManager.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
            // No account of the app's type, so the add-account flow starts: addAccount is called
            // directly with a null response, and the intent it returns under KEY_INTENT is
            // launched.
            if (accounts.length == 0) {
                AccountAuthenticator authenticator = new AccountAuthenticator(requireActivity());
                Bundle accountBundle = authenticator.addAccount(
                        null,
                        getString(R.string.ACCOUNT_TYPE),
                        "Full access",
                        null,
                        null);

                Intent intent = accountBundle.getParcelable(AccountManager.KEY_INTENT);
                accountLauncher.launch(intent);
                // The slide transition is applied right after the launch, so it affects the
                // account screen that opens.
                requireActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            } else {
                // With an account present, the sign-out dialog puts the stored user name into the
                // first message and adds the second message after a blank line.
                Dialog dialog = createConfirmDialog(
                        getString(R.string.dialog_cerrar_sesion_titulo),
                        String.format(getString(R.string.dialog_cerrar_sesion_mensaje_1), settings.getUserName()) + "\n\n"
                                + getString(R.string.dialog_cerrar_sesion_mensaje_2),
                        "dialog_cerrar_sesion"
                );
                dialog.show();
            }
        }
        return false;
    }

    /** Refresca el estado de la cuenta que se muestra en la primera opción de usuario */
    private void refreshAccountInfo() {
        // Fills the account, name and code options from AppSettings. With no account, the session
        // option shows the sign-in title and description; with one, its title becomes "name
        // (code)", plus a second line with the company name.
        Preference preferencia;
        preferencia = findPreference(getString(R.string.OPCION_USUARIO_SESION));
        if(preferencia != null) {
            AccountManager accountManager = AccountManager.get(requireActivity());
            Account[] accounts = accountManager.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
            if (accounts.length == 0) {
                preferencia.setTitle(getString(R.string.pref_usuario_cuenta_titulo));
                preferencia.setSummary(getString(R.string.pref_usuario_cuenta_descripcion));
            }
            else {
                // Muestra el usuario y la empresa con la que se ha iniciado sesión
                String user = settings.getUserName() + " (" + settings.getUserCode() + ")";
                // The company line is added only when the company name is not empty, so a user
                // with code 12 and no company gets the one-line title "name (12)".
                if(!settings.getCompanyName().isEmpty())
                    user += "\n" + settings.getCompanyName();
                preferencia.setTitle(user);
                preferencia.setSummary(getString(R.string.pref_usuario_cuenta_iniciado_descripcion));
            }
        }
        preferencia = findPreference(getString(R.string.OPCION_USUARIO_NOMBRE));
        if(preferencia != null) {
            String nombre = settings.getUserName();
            // An empty name shows the unspecified text as its summary, and the edit text is set to
            // the empty string.
            preferencia.setSummary(nombre.isEmpty()? getString(R.string.info_sin_especificar) : nombre);
            ((EditTextPreference)preferencia).setText(nombre.isEmpty()?"":nombre);
            // Titulo
            if (settings.getWorker1() != 0) {
                // A non-zero worker code changes the title and dialog title of the name option to
                // the worker versions.
                preferencia.setTitle(getString(R.string.pref_usuario_trabajador_nombre_titulo));
                ((EditTextPreference)preferencia).setDialogTitle(getString(R.string.pref_usuario_trabajador_nombre_dialog));
            }
        }
        // Codigo comercial
        preferencia = findPreference(getString(R.string.OPCION_USUARIO_COMERCIAL));
        if(preferencia != null) {
            // Code 0 means unset: the summary shows the unspecified text, but the edit text still
            // holds "0". A code of 45 shows "45" in both.
            int codigo = settings.getRepresentative1();
            preferencia.setSummary(codigo == 0 ? getString(R.string.info_sin_especificar) : codigo + "");
            ((EditTextPreference)preferencia).setText(codigo + "");
        }
        // Codigo de trabajador
        preferencia = findPreference(getString(R.string.OPCION_USUARIO_TRABAJADOR));
        if(preferencia != null) {
            // Worker code follows the same rule as the representative code, with 0 shown as
            // unspecified.
            int codigo = settings.getWorker1();
            preferencia.setSummary(codigo == 0? getString(R.string.info_sin_especificar) : codigo + "");
            ((EditTextPreference)preferencia).setText(codigo + "");
        }
    }

    /** Creates a new generic yes/no dialog based on its identifier.
     */
    private Dialog createConfirmDialog(String titulo, String mensaje, final String id) {
        // Builds a yes/no dialog whose button actions are chosen by the id string; the same id is
        // checked by both click listeners.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        String etiquetaBotonSi = getString(R.string.boton_si);
        String etiquetaBotonNo = getString(R.string.boton_no);

        // Only the restore-from-error dialog relabels its buttons, with one choice to resume from
        // the failed step and one to restore everything.
        if (id.equals("dialog_restablecer_datos_desde_error")) {
            // Establece las etiquetas para el dialogo de reponer datos tras un error
            etiquetaBotonSi = getString(R.string.dialog_restablecer_desde_error_boton_desde);
            etiquetaBotonNo = getString(R.string.dialog_restablecer_desde_error_boton_todo);
        }
        
        // Inicializa el dialogo
        builder.setTitle(titulo);
        builder.setMessage(mensaje);
        builder.setPositiveButton(etiquetaBotonSi, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An id with no case here makes the positive button do nothing beyond closing the
                // dialog.
                switch (id) {
                    case "dialog_cerrar_sesion": {
                        // Cierra la sesión para el actual usuario

                        // Respuesta de Handler cuando provengan de la tarea dentro del hilo secundario
                        Handler.Callback callback_obtenerCatalogoFamilias = new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                // Cierra el dialogo de progreso si sigue visible
                                if (progressDialog != null && progressDialog.isShowing()){
                                    // Any exception from dismiss is printed and ignored, so the
                                    // result is still handled.
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Lee los datos pasados al Handler desde el Callback en otro Thread.
                                Bundle bundle = message.getData();
                                // Extrae el mensaje de resultado de la web service
                                String resultado = bundle.getString("resultado");
                                // Reads the "resultado" string sent by LogoutTask: "ok" asks the
                                // host to show login, "conexion" and "fail" show a toast, and null
                                // or any other value is ignored.
                                if(resultado != null) {
                                    switch (resultado) {
                                        case "ok":
                                            // Escribe cabecera para el Handler del hilo primario
                                            LogReporter.logInfo("FrgPreferenciasUsuario", "CERRAR SESIÓN: Respuesta Handler");
                                            // Solicita mostrar la pantalla de inicio de sesión
                                            sendAction("mostrar_login", null);
                                            break;
                                        case "conexion":
                                            Toast.makeText(requireActivity(), getString(R.string.info_sin_conexion_internet),
                                                    Toast.LENGTH_SHORT).show();
                                            break;
                                        case "fail":
                                            Toast.makeText(requireActivity(), getString(R.string.info_error_generico),
                                                    Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                                return false;
                            }
                        };
                        // A Handler built without a Looper uses the current thread's Looper, the
                        // UI thread here, so the callback may touch views and show toasts.
                        Handler handler_obtenerCatalogoFamilias = new Handler(callback_obtenerCatalogoFamilias);

                        // Dialogo de progreso mientras se cierra la sesión
                        progressDialog = LocaleUtils.createProgressDialog(requireContext(), null,
                                getString(R.string.dialog_cerrar_sesion_mensaje),
                                true, false, false);
                        // The progress dialog is shown before the task starts, so the Handler can
                        // close it whatever result comes back.
                        progressDialog.show();
                        new LogoutTask(handler_obtenerCatalogoFamilias, requireContext()).execute();
                    }
                    break;
                    case "dialog_restablecer_datos": {
                        // A stored function error turns the restore into a second question about
                        // resuming from the failed step; without one, the restore activity starts
                        // at once.
                        if (settings.getFunctionError() != null) {
                            // Muestra el dialogo de pregunta sobre la carga de datos desde un paso especifico de la descarga
                            Dialog dialog2 = createConfirmDialog(
                                    getString(R.string.dialog_restablecer_desde_error_titulo),
                                    getString(R.string.dialog_restablecer_desde_error_mensaje),
                                    "dialog_restablecer_datos_desde_error"
                            );
                            dialog2.show();
                        } else {
                            // Formato de la intencion
                            Intent intent = new Intent(requireActivity(), ActDatosRestablecer.class);
                            // Tells ActDatosRestablecer to run a restore, and REORDER_TO_FRONT
                            // reuses an instance already in the task.
                            intent.putExtra("es.brasalor.mobile.restablecer.tipo",
                                    "es.brasalor.mobile.service.action.restablecer");
                            // Trae la actividad al frente si ya existe
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // Inicia la actividad
                            startActivity(intent);
                            // Establece la transición de la actividad
                            requireActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                    break;
                    case "dialog_restablecer_datos_desde_error": {
                        // Formato de la intencion
                        Intent intent = new Intent(requireActivity(), ActDatosRestablecer.class);
                        intent.putExtra("es.brasalor.mobile.restablecer.tipo",
                                "es.brasalor.mobile.service.action.restablecer");
                        // The extra set to true asks for a restore that resumes from the failed
                        // step; the negative button of this same dialog starts the restore without
                        // it, meaning a full restore.
                        intent.putExtra("restablecer_datos_cargar_desde_error", true);

                        // Trae la actividad al frente si ya existe
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Inicia la actividad
                        startActivity(intent);
                        // Establece la transición de la actividad
                        requireActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            }
        });
        builder.setNegativeButton(etiquetaBotonNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the restore-from-error dialog acts on its negative button; for every other
                // id it just cancels.
                switch (id) {
                    case "dialog_restablecer_datos_desde_error": {
                        // Formato de la intencion
                        Intent intent = new Intent(requireActivity(), ActDatosRestablecer.class);
                        intent.putExtra("es.brasalor.mobile.restablecer.tipo",
                                "es.brasalor.mobile.service.action.restablecer");
                        // Trae la actividad al frente si ya existe
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Inicia la actividad
                        startActivity(intent);
                        // Establece la transición de la actividad
                        requireActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
                dialog.cancel();
            }
        });

        return builder.create();
    }

    /** Envia una notificación a través de la interfaz */
    private void sendAction(String accion, Bundle extras) {
        // Sends a bundle tagged with "fragment" set to this class name and "accion" set to the
        // action, for example "mostrar_login" after a sign-out; a given extras bundle is reused
        // and gets these keys added.
        if (listener != null) {
            Bundle data = extras != null ? extras : new Bundle();
            // Añade el tipo de acción
            data.putString("fragment", "FrgPreferenciasUsuario");
            data.putString("accion", accion);
            listener.onFragmentInteraction(data);
        }
    }

}
