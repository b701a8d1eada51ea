/*
 * Builds the synchronization settings screen from an XML resource, then adjusts each option's
 * enabled state, visibility and summary from the device accounts of the app's account type, the
 * shared AppSettings object, the item picture folder and the Google Sign-In state. Clicks on
 * action options open a confirmation dialog built by createConfirmDialog; its buttons launch
 * ActDatosRestablecer with an action string, clear the picture cache, update account credentials
 * or sign out of Google. While the fragment is resumed, edits to stored preferences reach
 * onSharedPreferenceChanged, which copies them into AppSettings, starts or stops sync through
 * SyncManager and saves. The call order matters: onAttach needs a host that implements
 * FragmentInteractionListener, onCreate must load syncSettings before onResume refreshes the
 * options, and onResume and onPause register and unregister the listener as a pair.
 */
package es.brasalor.mobile.settings.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;

import app.prefs.AppSettings;
import app.sync.SyncManager;
import app.log.LogReporter;
import app.widget.NumberPickerDialogFragment;
import auth.AccountAuthenticator;

import es.brasalor.mobile.ui.widget.NumberPickerPreference;

import java.io.File;
import java.util.Calendar;

import app.listener.FragmentInteractionListener;

/**
 * Implements the shared preference listener so that any value written while the screen is resumed
 * is turned into a change in AppSettings or SyncManager.
 */
public class FrgPreferenciasSincro extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set once in onCreate. refreshPreferences reads it and onSharedPreferenceChanged writes it,
     * so it must exist before the first onResume.
     */
    private AppSettings syncSettings;
    /**
     * The default shared preferences file, used only by onDestroy to erase its contents. The
     * sharedPreferences parameter of onSharedPreferenceChanged hides this field inside that
     * method.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Assigned in onAttach and reset to null in onDetach; notifyHost does nothing while it is
     * null.
     */
    private FragmentInteractionListener hostListener = null;

    // Mensajes que el fragmento transmite a la actividad.
    private void notifyHost(String accion, Bundle args) {
        // With no host attached, the message is dropped without error.
        if (hostListener != null) {
            // A caller may pass null when it has no extra data, so an empty Bundle is created to
            // carry the two routing keys.
            if (args == null) {
                args = new Bundle();
            }
            // The host tells the sender and the request apart by these two keys. They overwrite
            // any entries with the same keys that the caller put in args.
            args.putString("fragment", "FrgPreferenciasSincro");
            args.putString("accion", accion);

            hostListener.onFragmentInteraction(args);
        }
    }

    /**
     * Recomputes every option's state from current conditions and runs on each onResume, so state
     * that changed on other screens shows up when the user returns. A key that is missing from the
     * XML gives a null preference, and that option is skipped.
     */
    private void refreshPreferences() {
        // Comprueba si hay cuenta de usuario
        AccountManager accountManager =
                AccountManager.get(requireActivity());
        // The number of accounts found drives most enabled flags below: with zero accounts nearly
        // every option is disabled, whatever AppSettings allows.
        Account[] accounts =
                accountManager.getAccountsByType(
                        getString(es.brasalor.mobile.R.string.ACCOUNT_TYPE));

        // Restablecer datos
        Preference pref = findPreference(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_RESTABLECER_DATOS));
        if (pref != null) {
            // Resetting data needs only an account, so it stays usable even when isSyncAllowed is
            // false.
            pref.setEnabled(accounts.length > 0);
        }

        // Importar documentos
        pref = findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_DOCUMENTOS));
        if (pref != null) {
            // Each import option needs both an account and permission from AppSettings; the same
            // test repeats for documents, clients, items, history, orders and images.
            pref.setEnabled(accounts.length > 0
                    && syncSettings.isSyncAllowed()
            );
        }

        // Importar clientes
        pref = findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_CLIENTES));
        if (pref != null) {
            pref.setEnabled(accounts.length > 0
                    && syncSettings.isSyncAllowed()
            );
        }

        // Importar artículos
        pref = findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_ARTICULOS));
        if (pref != null) {
            pref.setEnabled(accounts.length > 0
                    && syncSettings.isSyncAllowed()
            );
        }

        // Importar historial
        pref = findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_HISTORIAL));
        if (pref != null) {
            pref.setEnabled(accounts.length > 0
                    && syncSettings.isSyncAllowed()
            );
        }

        // Importar órdenes de trabajo
        pref = findPreference(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_ORDENES_TRABAJO));
        if (pref != null) {
            // Driven by isPermAccessOrders. The call after it uses the account and isSyncAllowed
            // condition shared by the other import options.
            pref.setVisible(syncSettings.isPermAccessOrders());
            pref.setEnabled(accounts.length > 0
                    && syncSettings.isSyncAllowed()
            );
        }

        // Reused for two different checkboxes below, automatic sync and image sync.
        CheckBoxPreference pref_auto = null;

        // Comprobar si está activado el servicio de sincronización
        boolean syncAutomatically = false;
        // Only the first account is checked. With no account the flag stays false, which later
        // also disables the interval option.
        if (accounts.length > 0) {
            syncAutomatically =
                    ContentResolver
                            .getSyncAutomatically(accounts[0],
                                    "es.brasalor.mobile.service.sync.provider");
        }
        pref_auto = (CheckBoxPreference) findPreference(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_SINCRONIZACION_AUTO));
        if (pref_auto != null) {
            pref_auto.setEnabled(accounts.length > 0
                    && syncSettings.isSyncAllowed()
            );

            // The checkbox shows the system's automatic sync setting rather than the stored value.
            // setChecked persists the value of a persistent preference, and because onResume calls
            // this before registering the listener, that write does not reach
            // onSharedPreferenceChanged and cannot call SyncManager again.
            pref_auto.setChecked(syncAutomatically);

            // Si está activado el servicio de sincronización muestra la próxima tarea programada
            if (syncAutomatically && syncSettings.getNextSyncTime() > 0) {
                Calendar cal_next = Calendar.getInstance();
                // getNextSyncTime is used as epoch milliseconds and formatted as a short date with
                // time into the localized summary pattern.
                cal_next.setTimeInMillis(syncSettings.getNextSyncTime());
                pref_auto.setSummary(String.format(
                        getString(es.brasalor.mobile.R.string.pref_sinc_auto_descripcion_tiempo),
                        DateUtils.formatShortDate(
                                requireActivity(), cal_next, true)));
            }
        }

        // Cargar en el item la descripción del intervalo de sincronización
        Preference lpref = findPreference(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_INTERVALO));
        if (lpref != null) {
            // The stored interval is in minutes. The count picks the plural form and also fills
            // the number in the text, for example 15 gives the plural form for 15 with "15"
            // inserted.
            int i = syncSettings.getSyncInterval();
            lpref.setSummary(getResources().getQuantityString(
                    es.brasalor.mobile.R.plurals.format_intervalo_minutos, i, i
            ));
            // Unlike the other options, the interval depends on automatic sync being on, not just
            // on an account existing.
            lpref.setEnabled(syncAutomatically
                    && syncSettings.isSyncAllowed()
            );
        }

        // Activar o desactivar la sincronización de imágenes
        pref_auto = (CheckBoxPreference) findPreference(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_SINCRONIZAR_IMAGENES));
        if (pref_auto != null) {
            // Image sync does not depend on isSyncAllowed; it needs only an account.
            pref_auto.setChecked(syncSettings.isSyncImages());
            pref_auto.setEnabled(accounts.length > 0);
        }

        // Importar imágenes
        pref = findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_IMAGENES));
        if (pref != null) {
            pref.setEnabled(accounts.length > 0
                    && syncSettings.isSyncAllowed()
            );
        }

        // Eliminar caché de imágenes
        pref = findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_ELIMINAR_IMAGENES));
        if (pref != null) {
            // dir stays null when no picture folder path can be resolved, and then the option's
            // enabled state is left as it was.
            File dir = null;
            String PathName = FileTools.getItemsPicturesDir(
                    requireActivity().getApplicationContext());
            if (PathName != null) {
                dir = new File(PathName);
            }

            if (dir != null) {
                // Enabled only when there is an account, the folder exists and it holds at least
                // one entry returned by listFilesOnly. An empty folder disables it.
                pref.setEnabled(accounts.length > 0 && dir.exists()
                        && FileTools.listFilesOnly(dir).size() > 0);
            }
        }

        // Cargar la descripción del plazo para el control de datos de ventas
        lpref = findPreference(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_CONTROLDATOS_VENTAS));
        if (lpref != null) {
            // The sales period is shown in days. The option is enabled only when there is an
            // account and AppSettings marks sales data control as enabled.
            int i = syncSettings.getDataControlSales();
            lpref.setSummary(getResources().getQuantityString(
                    es.brasalor.mobile.R.plurals.format_intervalo_dias, i, i
            ));
            lpref.setEnabled(accounts.length > 0
                    && syncSettings.isDataControlSalesEnabled()
            );
        }

        // Cargar la descripción del plazo para el control de datos del historial
        lpref = findPreference(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_CONTROLDATOS_HISTORIAL));
        if (lpref != null) {
            // The history period only gets its summary here; its enabled state is not changed.
            int i = syncSettings.getDataControlHistory();
            lpref.setSummary(getResources().getQuantityString(
                    es.brasalor.mobile.R.plurals.format_intervalo_dias, i, i
            ));
        }

        // Opciones de conexión (sólo si hay cuenta)
        pref = findPreference("pref_header_conexion");
        if (pref != null) {
            pref.setEnabled(accounts.length > 0);
        }

        // Cuenta de Google registrada
        GoogleSignInAccount ga = GoogleSignIn.getLastSignedInAccount(requireActivity());
        PreferenceCategory pref_cat = null;

        pref_cat = (PreferenceCategory) findPreference(
                getString(es.brasalor.mobile.R.string.PREFCAT_SINC_GOOGLE));
        if (pref_cat != null) {
            pref_cat.setVisible(ga != null);
        }

        if (ga != null) {
            String personName = ga.getDisplayName();
            String personEmail = ga.getEmail();
            pref = findPreference(getString(es.brasalor.mobile.R.string.OPCION_SINC_GOOGLE_SIGNOUT));
            if (pref != null) {
                pref.setSummary(personName + " [" + personEmail + "]");
            }
        }
    }

    // Crea el diálogo de confirmación para la acción indicada.
    private Dialog createConfirmDialog(String title, String message,
                                       final String tag) {

        // Builds a confirmation dialog whose button labels and actions depend on tag. Most
        // positive actions open ActDatosRestablecer with an action string in the
        // "es.brasalor.mobile.restablecer.tipo" extra.
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireActivity());

        // Yes and No are the default labels; only the two tags in the switch below replace them.
        String boton_si = getString(es.brasalor.mobile.R.string.boton_si);
        String boton_no = getString(es.brasalor.mobile.R.string.boton_no);
        String boton_otro = null;

        // Tags not listed here keep the default labels. Tags such as "dialog_descargar_documentos"
        // change only what the positive button does.
        switch (tag) {
            case "dialog_descargar_imagenes": {
                boton_si =
                        getString(es.brasalor.mobile.R.string.dialog_importar_imagenes_boton_todas);
                boton_no =
                        getString(es.brasalor.mobile.R.string.boton_cancelar);
                break;
            }
            case "dialog_restablecer_datos_desde_error": {
                // In the error-reset dialog, the positive button restores from the point of error,
                // the negative button restores everything and the third button cancels.
                boton_si = getString(
                        es.brasalor.mobile.R.string.dialog_restablecer_desde_error_boton_desde
                );
                boton_no = getString(
                        es.brasalor.mobile.R.string.dialog_restablecer_desde_error_boton_todo
                );
                boton_otro =
                        getString(es.brasalor.mobile.R.string.boton_cancelar);
                break;
            }
        }
        builder.setTitle(title);
        builder.setMessage(message);

        // The positive action is chosen by tag; an unknown tag does nothing beyond closing the
        // dialog.
        builder.setPositiveButton(boton_si, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent importar_datos;
                switch (tag) {
                    case "dialog_descargar_historial":
                        // Every import case below builds the same kind of Intent and differs only
                        // in the action string. REORDER_TO_FRONT brings an existing
                        // ActDatosRestablecer instance to the front instead of starting a second
                        // one, and the slide animation is set right after startActivity so it
                        // applies to that transition.
                        importar_datos =
                                new Intent(requireActivity(),
                                        ActDatosRestablecer.class);
                        importar_datos.putExtra(
                                "es.brasalor.mobile.restablecer.tipo",
                                "es.brasalor.mobile.service.action.importarhis");
                        importar_datos
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(importar_datos);
                        requireActivity().overridePendingTransition(
                                es.brasalor.mobile.R.anim.slide_from_right,
                                es.brasalor.mobile.R.anim.slide_to_left);
                        break;

                    case "dialog_descargar_documentos":
                        importar_datos =
                                new Intent(requireActivity(),
                                        ActDatosRestablecer.class);
                        importar_datos.putExtra(
                                "es.brasalor.mobile.restablecer.tipo",
                                "es.brasalor.mobile.service.action.importardoc");
                        importar_datos
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(importar_datos);
                        requireActivity().overridePendingTransition(
                                es.brasalor.mobile.R.anim.slide_from_right,
                                es.brasalor.mobile.R.anim.slide_to_left);
                        break;

                    case "dialog_descargar_clientes":
                        importar_datos =
                                new Intent(requireActivity(),
                                        ActDatosRestablecer.class);
                        importar_datos.putExtra(
                                "es.brasalor.mobile.restablecer.tipo",
                                "es.brasalor.mobile.service.action.importarcli");
                        importar_datos
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(importar_datos);
                        requireActivity().overridePendingTransition(
                                es.brasalor.mobile.R.anim.slide_from_right,
                                es.brasalor.mobile.R.anim.slide_to_left);
                        break;

                    case "dialog_descargar_articulos":
                        importar_datos =
                                new Intent(requireActivity(),
                                        ActDatosRestablecer.class);
                        importar_datos.putExtra(
                                "es.brasalor.mobile.restablecer.tipo",
                                "es.brasalor.mobile.service.action.importarart");
                        importar_datos
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(importar_datos);
                        requireActivity().overridePendingTransition(
                                es.brasalor.mobile.R.anim.slide_from_right,
                                es.brasalor.mobile.R.anim.slide_to_left);
                        break;

                    case "dialog_descargar_orden_trabajo":
                        importar_datos =
                                new Intent(requireActivity(),
                                        ActDatosRestablecer.class);
                        importar_datos.putExtra(
                                "es.brasalor.mobile.restablecer.tipo",
                                "es.brasalor.mobile.service.action.importarord");
                        importar_datos
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(importar_datos);
                        requireActivity().overridePendingTransition(
                                es.brasalor.mobile.R.anim.slide_from_right,
                                es.brasalor.mobile.R.anim.slide_to_left);
                        break;

                    case "dialog_descargar_imagenes":
                        importar_datos =
                                new Intent(requireActivity(),
                                        ActDatosRestablecer.class);
                        importar_datos.putExtra(
                                "es.brasalor.mobile.restablecer.tipo",
                                "es.brasalor.mobile.service.action.importarimg");
                        // false asks for full images. The neutral button added at the end of this
                        // method sends true for thumbnails only.
                        importar_datos.putExtra(
                                "importar_img_solo_miniaturas", false);
                        importar_datos
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(importar_datos);
                        requireActivity().overridePendingTransition(
                                es.brasalor.mobile.R.anim.slide_from_right,
                                es.brasalor.mobile.R.anim.slide_to_left);
                        break;

                    case "dialog_eliminar_imagenes":
                        // Eliminar la caché de imágenes
                        FileTools.clearItemCache(
                                requireActivity().getApplicationContext()
                        );
                        Preference pref = findPreference(
                                getString(es.brasalor.mobile.R.string.OPCION_SINC_ELIMINAR_IMAGENES)
                        );
                        if (pref != null) {
                            pref.setEnabled(false);
                        }
                        break;

                    case "dialog_restablecer_datos":
                        // The function error is checked again at click time. If one is now
                        // present, a second dialog is chained instead of starting a plain reset.
                        if (syncSettings.getFunctionError()
                                != null) {
                            createConfirmDialog(
                                    getString(es.brasalor.mobile.R.string.dialog_restablecer_desde_error_titulo),
                                    getString(es.brasalor.mobile.R.string.dialog_restablecer_desde_error_mensaje),
                                    "dialog_restablecer_datos_desde_error"
                            ).show();
                        } else {
                            importar_datos =
                                    new Intent(requireActivity(),
                                            ActDatosRestablecer.class);
                            importar_datos.putExtra(
                                    "es.brasalor.mobile.restablecer.tipo",
                                    "es.brasalor.mobile.service.action.restablecer");
                            importar_datos.addFlags(
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            );
                            startActivity(importar_datos);
                            requireActivity().overridePendingTransition(
                                    es.brasalor.mobile.R.anim.slide_from_right,
                                    es.brasalor.mobile.R.anim.slide_to_left
                            );
                        }
                        break;

                    case "dialog_restablecer_datos_desde_error":
                        importar_datos =
                                new Intent(requireActivity(),
                                        ActDatosRestablecer.class);
                        importar_datos.putExtra(
                                "es.brasalor.mobile.restablecer.tipo",
                                "es.brasalor.mobile.service.action.restablecer");
                        // Only this positive path adds the from-error flag. The negative button of
                        // the same dialog starts a full reset without it.
                        importar_datos.putExtra(
                                "restablecer_datos_cargar_desde_error",
                                true
                        );
                        importar_datos.addFlags(
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        );
                        startActivity(importar_datos);
                        requireActivity().overridePendingTransition(
                                es.brasalor.mobile.R.anim.slide_from_right,
                                es.brasalor.mobile.R.anim.slide_to_left
                        );
                        break;

                    case "dialog_conflicto_cuenta":
                        // Activity para cambiar el tipo de acceso a la cuenta de usuario
                        AccountAuthenticator auth = new AccountAuthenticator(
                                requireActivity()
                        );
                        AccountManager accountManager =
                                AccountManager.get(requireActivity()
                                );
                        Account[] accounts = accountManager
                                .getAccountsByType(
                                        getString(es.brasalor.mobile.R.string.ACCOUNT_TYPE)
                                );
                        Bundle bl = auth.updateCredentials(
                                null,
                                accounts[0],
                                "Full access",
                                null
                        );
                        Intent intent = bl.getParcelable(AccountManager.KEY_INTENT);
                        startActivity(intent);
                        requireActivity().overridePendingTransition(
                                es.brasalor.mobile.R.anim.slide_from_right,
                                es.brasalor.mobile.R.anim.slide_to_left
                        );
                        break;

                    case "dialog_google_cerrar_sesion":
                        // The sign-out client uses the same drive.file scope and email request as
                        // a sign-in would, so signOut and revokeAccess apply to that
                        // configuration.
                        GoogleSignInOptions gso =
                                new GoogleSignInOptions
                                        .Builder(
                                        GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                                        .requestEmail()
                                        .build();

                        GoogleSignInClient client =
                                GoogleSignIn
                                        .getClient(requireActivity(), gso);

                        // revokeAccess runs only after signOut completes. The toast and hiding the
                        // category come last, inside onComplete, which fires whether or not the
                        // task succeeded.
                        client.signOut()
                                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                        // Because this listener is registered with the activity,
                                        // it is removed when the activity stops, so the toast and
                                        // hide may never run if the user leaves first.
                                        client
                                                .revokeAccess()
                                                .addOnCompleteListener(
                                                        requireActivity(),
                                                        new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                                                Toast.makeText(requireActivity(),
                                                                        getString(es.brasalor.mobile.R.string.toast_google_cerrrar_sesion),
                                                                        Toast.LENGTH_SHORT).show();
                                                                PreferenceCategory pref_cat =
                                                                        (PreferenceCategory) findPreference(
                                                                                getString(es.brasalor.mobile.R.string.PREFCAT_SINC_GOOGLE)
                                                                        );
                                                                if (pref_cat != null) {
                                                                    pref_cat.setVisible(false);
                                                                }

                                                            }
                                                        }
                                                );
                                    }
                                });
                        break;
                }
            }
        });

        // For all tags except the error reset, the negative button only closes the dialog. For the
        // error reset it is the "restore everything" choice and starts a reset without the
        // from-error flag.
        builder.setNegativeButton(boton_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (tag.equals("dialog_restablecer_datos_desde_error")) {
                    Intent importar_datos =
                            new Intent(requireActivity(),
                                    ActDatosRestablecer.class);
                    importar_datos.putExtra(
                            "es.brasalor.mobile.restablecer.tipo",
                            "es.brasalor.mobile.service.action.restablecer");
                    importar_datos.addFlags(
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    );
                    startActivity(importar_datos);
                    requireActivity().overridePendingTransition(
                            es.brasalor.mobile.R.anim.slide_from_right,
                            es.brasalor.mobile.R.anim.slide_to_left
                    );
                }
            }
        });

        // Set only for the error-reset tag, giving that dialog its third, cancel button.
        if (boton_otro != null) {
            builder.setNeutralButton(boton_otro, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // Only the image dialog gets this neutral button; boton_otro is null for that tag, so the
        // two neutral-button setups never apply to the same dialog.
        if (tag.equals("dialog_descargar_imagenes")) {
            builder.setNeutralButton(getString(
                    es.brasalor.mobile.R.string.dialog_importar_imagenes_boton_miniaturas),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Intent importar_datos =
                                    new Intent(requireActivity(),
                                            ActDatosRestablecer.class);
                            importar_datos.putExtra(
                                    "es.brasalor.mobile.restablecer.tipo",
                                    "es.brasalor.mobile.service.action.importarimg");
                            importar_datos
                                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // true limits the import to thumbnails; the positive button sends
                            // false for full images.
                            importar_datos.putExtra(
                                    "importar_img_solo_miniaturas", true);
                            startActivity(importar_datos);
                            requireActivity().overridePendingTransition(
                                    es.brasalor.mobile.R.anim.slide_from_right,
                                    es.brasalor.mobile.R.anim.slide_to_left);
                        }
                    });
        }

        return (builder.create());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast during attach if the host cannot receive messages from notifyHost.
        if (!(context instanceof FragmentInteractionListener)) {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
        hostListener = (FragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded here so that refreshPreferences in onResume and the change listener always find
        // settings to read and write.
        syncSettings = AppSettings.getInstance(requireActivity());

        // Configurar la localización de la actividad
        LocaleUtils.applyLocale(requireActivity(), syncSettings);

        // Obtener las opciones almacenadas en el archivo predeterminado
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
    }

    @Override
    public void onDestroy() {
        // Limpia los datos almacenados en los valores de configuración
        super.onDestroy();

        // Removes every key from the default preferences file each time the fragment is destroyed.
        // apply() writes asynchronously, so the file may still hold the values for a short time
        // afterwards.
        SharedPreferences.Editor editPrefs = sharedPreferences.edit();
        editPrefs.clear();
        editPrefs.apply();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // notifyHost checks for null, so messages sent after detach are ignored instead of
        // reaching a stale host.
        hostListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Deja de escuchar los cambios de las preferencias
        getPreferenceManager()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Options are refreshed before the listener is registered. The listener is unregistered in
        // onPause, and registration and unregistration must stay paired.
        refreshPreferences();

        // Escucha los cambios de las preferencias
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        // The interval and both data-control periods use the custom number picker, but only when
        // the preference really is a NumberPickerPreference. Otherwise the default dialog handling
        // runs.
        if (preference.getKey()
                .equals(getString(es.brasalor.mobile.R.string.OPCION_SINC_INTERVALO))
                || preference
                .getKey()
                .equals(getString(es.brasalor.mobile.R.string.OPCION_SINC_CONTROLDATOS_VENTAS))
                || preference
                .getKey()
                .equals(getString(es.brasalor.mobile.R.string.OPCION_SINC_CONTROLDATOS_HISTORIAL))) {

            NumberPickerDialogFragment f = null;

            if (preference instanceof NumberPickerPreference) {
                f = NumberPickerDialogFragment
                        .newInstance(preference.getKey());
            }

            if (f != null) {
                // The target fragment lets the picker dialog send its result back to this
                // fragment. The dialog is shown under a fixed tag.
                f.setTargetFragment(this, 0);
                f.show(getParentFragmentManager(),
                        "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    // Función que se ejecuta cuando el usuario cambia un parámetro del fragmento
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Preference pref;

        if (key.equals(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_SINCRONIZACION_AUTO))) {
            // The stored checkbox value is the state the user asked for. If SyncManager fails, a
            // toast is shown and the checkbox stays as the user set it.
            boolean enabled = sharedPreferences.getBoolean(key, false);
            pref = findPreference(
                    getString(es.brasalor.mobile.R.string.OPCION_SINC_INTERVALO));

            if (enabled) {
                // Activa el servicio de sincronización
                if (SyncManager.enableSync(requireActivity())) {
                    if (pref != null) {
                        // The interval option follows the automatic sync state only after
                        // enableSync or disableSync reports success.
                        pref.setEnabled(true);
                    }
                } else {
                    Toast
                            .makeText(
                                    requireActivity(),
                                    getString(es.brasalor.mobile.R.string.dialog_sincronizacion_auto_on_error),
                                    Toast.LENGTH_SHORT).show();
                }
            } else {
                // Desactiva el servicio de sincronización
                if (SyncManager.disableSync(requireActivity())) {
                    if (pref != null) {
                        pref.setEnabled(false);
                    }
                } else {
                    Toast.makeText(
                            requireActivity(),
                            getString(es.brasalor.mobile.R.string.dialog_sincronizacion_auto_off_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

            // The log line records the requested state, whether or not the SyncManager call
            // succeeded.
            LogReporter
                    .writeLogEntry(
                            requireContext(),
                            "FrgPreferenciasSincro",
                            "INFO",
                            "Servicio de sincronización: "
                                    + (enabled ? "ON" : "OFF"));

        } else if (key.equals(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_INTERVALO))) {
            pref = findPreference(key);
            // The stored value is a picker index, not minutes. Index 0, also used when the key is
            // missing, gives (0+1)*5 = 5 minutes, and index 2 gives (2+1)*5 = 15 minutes, which is
            // the value AppSettings keeps.
            int i = sharedPreferences.getInt(key, 0);
            // Convertir el índice seleccionado en minutos: (índice + 1) * 5
            i = (i + 1) * 5;
            syncSettings.setSyncInterval(i);

            if (pref != null) {
                // Actualizar la opción con el valor seleccionado
                pref.setSummary(getResources().getQuantityString(
                        es.brasalor.mobile.R.plurals.format_intervalo_minutos, i, i
                ));
            }
            LogReporter.writeLogEntry(
                    requireContext(),
                    "FrgPreferenciasSincro",
                    "INFO",
                    "Sincronización intervalo: " + i + " min.");

            // Disabling and then enabling sync again applies the new interval; the return values
            // of both calls are not checked.
            SyncManager.disableSync(requireActivity());
            SyncManager.enableSync(requireActivity());

        } else if (key.equals(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_SINCRONIZAR_IMAGENES))) {
            // La opción es un campo CheckBox
            boolean valor = sharedPreferences.getBoolean(key, false);
            syncSettings.setSyncImages(valor);

        } else if (key.equals(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_CONTROLDATOS_VENTAS))) {
            // Sales control falls back to 30 days when the key is missing, while history below
            // falls back to 0.
            int i = sharedPreferences.getInt(key, 30);
            syncSettings.setDataControlSales(i);
            pref = findPreference(key);

            if (pref != null) {
                pref.setSummary(getResources().getQuantityString(
                        es.brasalor.mobile.R.plurals.format_intervalo_dias, i, i
                ));
            }

        } else if (key.equals(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_CONTROLDATOS_HISTORIAL))) {

            int i = sharedPreferences.getInt(key, 0);
            syncSettings.setDataControlHistory(i);
            pref = findPreference(key);

            if (pref != null) {
                pref.setSummary(getResources().getQuantityString(
                        es.brasalor.mobile.R.plurals.format_intervalo_dias, i, i
                ));
            }
        }

        // Saves AppSettings once for whichever branch ran, so no branch has to save on its own.
        syncSettings.save();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        if (preference
                .getKey()
                .equals(getString(es.brasalor.mobile.R.string.OPCION_SINC_RESTABLECER_DATOS))) {
            // A stored function error switches the reset option to the three-button from-error
            // dialog.
            if (syncSettings.getFunctionError() != null) {
                createConfirmDialog(
                        getString(es.brasalor.mobile.R.string.dialog_restablecer_desde_error_titulo),
                        getString(es.brasalor.mobile.R.string.dialog_restablecer_desde_error_mensaje),
                        "dialog_restablecer_datos_desde_error"
                ).show();
            } else {
                createConfirmDialog(
                        getString(es.brasalor.mobile.R.string.dialog_restablecer_datos_titulo),
                        getString(es.brasalor.mobile.R.string.dialog_restablecer_datos_pregunta),
                        "dialog_restablecer_datos"
                ).show();
            }
        } else if (preference.getKey().equals(getString(
                es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_DOCUMENTOS))) {

            createConfirmDialog(
                    getString(es.brasalor.mobile.R.string.dialog_importar_documentos_titulo),
                    getString(es.brasalor.mobile.R.string.dialog_importar_documentos_pregunta),
                    "dialog_descargar_documentos"
            ).show();
        } else if (preference.getKey().equals(getString(
                es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_CLIENTES))) {

            createConfirmDialog(
                    getString(es.brasalor.mobile.R.string.dialog_importar_clientes_titulo),
                    getString(es.brasalor.mobile.R.string.dialog_importar_clientes_pregunta),
                    "dialog_descargar_clientes"
            ).show();
        } else if (preference.getKey().equals(getString(
                es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_ARTICULOS))) {

            createConfirmDialog(
                    getString(es.brasalor.mobile.R.string.dialog_importar_articulos_titulo),
                    getString(es.brasalor.mobile.R.string.dialog_importar_articulos_pregunta),
                    "dialog_descargar_articulos"
            ).show();
        } else if (preference.getKey().equals(getString(
                es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_HISTORIAL))) {

            createConfirmDialog(
                    getString(es.brasalor.mobile.R.string.dialog_importar_historial_titulo),
                    getString(es.brasalor.mobile.R.string.dialog_importar_historial_pregunta),
                    "dialog_descargar_historial"
            ).show();
        } else if (preference.getKey().equals(getString(
                es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_ORDENES_TRABAJO))) {

            createConfirmDialog(
                    getString(es.brasalor.mobile.R.string.dialog_importar_ordenes_trabajo_titulo),
                    getString(es.brasalor.mobile.R.string.dialog_importar_ordenes_trabajo_pregunta),
                    "dialog_descargar_orden_trabajo"
            ).show();
        } else if (preference
                .getKey()
                .equals(getString(es.brasalor.mobile.R.string.OPCION_SINC_PARAMETROS_CONEXION))) {
            // Showing the connection options is left to the host activity, which receives accion
            // "mostrar_opciones_conexion".
            notifyHost("mostrar_opciones_conexion", null);

        } else if (preference.getKey().equals(getString(
                es.brasalor.mobile.R.string.OPCION_SINC_IMPORTAR_IMAGENES))) {

            createConfirmDialog(
                    getString(es.brasalor.mobile.R.string.dialog_importar_imagenes_titulo),
                    getString(es.brasalor.mobile.R.string.dialog_importar_imagenes_pregunta),
                    "dialog_descargar_imagenes"
            ).show();

        } else if (preference.getKey().equals(getString(
                es.brasalor.mobile.R.string.OPCION_SINC_ELIMINAR_IMAGENES))) {

            createConfirmDialog(
                    getString(es.brasalor.mobile.R.string.dialog_eliminar_imagenes_titulo),
                    getString(es.brasalor.mobile.R.string.dialog_eliminar_imagenes_pregunta),
                    "dialog_eliminar_imagenes"
            ).show();

        } else if (preference.getKey().equals(
                getString(es.brasalor.mobile.R.string.OPCION_SINC_GOOGLE_SIGNOUT))) {

            // Read again at click time. This option sits in the Google category, which
            // refreshPreferences shows only when an account is signed in.
            GoogleSignInAccount ga =
                    GoogleSignIn
                            .getLastSignedInAccount(requireActivity());

            String message = String.format(getString(
                    es.brasalor.mobile.R.string.dialog_google_cerrar_sesion_mensaje), ga.getEmail());
            createConfirmDialog(
                    getString(es.brasalor.mobile.R.string.dialog_google_cerrar_sesion_titulo),
                    message,
                    "dialog_google_cerrar_sesion"
            ).show();
        }
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey lets the library open a nested screen of the same XML; the option states are set
        // later in onResume.
        setPreferencesFromResource(es.brasalor.mobile.R.xml.preferencias_sincronizacion, rootKey);
    }
}
