/*
 * Shows and edits document-related options on a preference screen and keeps the on-screen entries
 * in step with the AppSettings object. On creation the screen is inflated from XML and every entry
 * is filled from settings, with the payment method list and its labels read from the database.
 * Only while the fragment is resumed does it listen for changes: it copies each changed value back
 * into settings and refreshes that entry's summary text. A fiscal-year change is not stored
 * directly; it goes to a background task, and the reply comes back through a Handler, with a
 * failed reply restoring the previous year. When the fragment is destroyed, the default shared
 * preferences are wiped, so each new instance starts again from settings.
 */
package es.brasalor.mobile.settings.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;
import app.dialog.MessageDialogFragment;
import es.brasalor.mobile.R;
import app.http.NetworkUtils;
import app.log.LogReporter;
import app.document.model.PaymentMethod;
import app.prefs.AppSettings;
import app.settings.task.ExerciseChangeTask;
import app.util.LocaleUtils;

/**
 * Clase Fragment de la actividad de Preferencias que muestra las opciones de configuración de documentos.
 */
public class FrgPreferenciasDocumentos extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preferencias de la aplicación.
     */
    private SharedPreferences preferences;

    /**
     * Configuración de la aplicación.
     */
    private AppSettings settings;

    /**
     * Instancia a la base de datos de la aplicación.
     */
    private DatabaseFacade dataStore;

    /**
     * Diálogo que muestra un mensaje informando la espera
     * de finalización de una operación.
     */
    private ProgressDialog progressDialog;

    /**
     * Este método se llama cuando se crea por primera vez.
     *
     * @param savedInstanceState Si el fragmento es reconstruido desde un estado guardado anterior,
     *                           este es dicho estado.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, because PreferenceFragmentCompat calls
        // onCreatePreferences from it to inflate the XML. Without that, every findPreference in
        // loadPreferenceValues would return null and no entry would be filled.
        super.onCreate(savedInstanceState);

        // settings is fetched before anything else because LocaleUtils and every later step use
        // it. loadPreferenceValues runs last in this method because it reads settings and opens
        // dataStore, so both fields must already be assigned.
        settings = AppSettings.getInstance(requireActivity().getApplicationContext());
        LocaleUtils.applyLocale(requireActivity(), settings);

        // Obtenemos una referencia al objeto de preferencias por defecto.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // Obtenemos una referencia a la clase de acceso a la base de datos.
        dataStore = DatabaseFacade.getInstance(requireActivity());

        // Se establecen las opciones pertinentes a esta actividad.
        loadPreferenceValues();
    }

    /**
     * Este método se invoca cuando se cambia alguna de las preferencias de la aplicación.
     * En este método se actualiza el texto mostrado en las preferencias a lo seleccionado
     * por el usuario.
     *
     * @param sharedPreferences Preferencias de la aplicación.
     * @param key               Clave de la opción modificada.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // One Preference variable is shared by the branches below to hold the entry whose summary
        // gets refreshed after a value is stored.
        Preference preferencia;

        // The keys are split into two independent if-chains: this one and a second one that starts
        // at the VAT treatment key. A key is tested against both chains, and whichever branch
        // runs, settings.resetPreferences is called once at the very end of the method, including
        // right after the year-change task has been started.
        if (key.equals(getString(R.string.OPCION_DOCS_GENERAL_EJERCICIO))) {
            int nuevoEjercicio;

            // The year held in settings before this change. It is passed to the task together with
            // the new year.
            int ejercicio = settings.getDefaultFiscalYear();

            // The default, used only when the key has no value, is the current calendar year as
            // text. Surrounding spaces are trimmed, so " 12 " parses as 12.
            final String entrada = sharedPreferences.getString(key,
                    Integer.toString(Calendar.getInstance().get(Calendar.YEAR))).trim();

            try {
                // Blank text maps to 0 rather than to an error, so clearing the field still starts
                // a change to year 0 when a connection exists.
                nuevoEjercicio = entrada.isEmpty() ? 0 : Integer.parseInt(entrada);
            } catch (NumberFormatException ex) {
                // -1 marks unparsable text such as "12a". The format error dialog is shown, and
                // the check below skips the task without touching the stored year.
                nuevoEjercicio = -1;
                MessageDialogFragment.newInstance(getString(R.string.info_error_generico),
                    getString(R.string.info_error_ejercicio_formato_mensaje), getString(R.string.boton_aceptar))
                    .show(getParentFragmentManager(), "dialog_error_ejercicio");
            }

            // Any other value proceeds, 0 included. A typed -1 takes this same skip path as a
            // failed parse, but without the dialog.
            if (nuevoEjercicio != -1) {
                // The year change needs a connection. Offline, only the no-connection dialog is
                // shown and no task is created.
                if (NetworkUtils.isConnected(requireActivity())) {
                    // This callback runs on the looper of the thread that builds the Handler
                    // below, here the thread delivering this preference change, each time the task
                    // posts a Message to it.
                    final Handler.Callback callback = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(final Message msg) {
                            Preference preferencia;

                            // The wait dialog is closed first, for success and failure alike. The
                            // null and isShowing checks cover a dialog that is already gone.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            final Bundle bundle = msg.getData();

                            // Missing bundle keys read as 0. For example, a Message whose data has
                            // no "resultado" counts as a failure and, with no "ejercicio_actual"
                            // either, restores year 0.
                            final int resultado = bundle.getInt("resultado", 0);
                            final int ejercicioNuevo = bundle.getInt("ejercicio_nuevo", 0);
                            final int ejercicioActual = bundle.getInt("ejercicio_actual", 0);

                            // Only 1 counts as success. The summary then shows the new year; for
                            // example, ejercicio_nuevo 12 gives the summary "12". Every other
                            // result takes the restore path.
                            if (resultado == 1) {
                                preferencia = findPreference(getString(R.string.OPCION_DOCS_GENERAL_EJERCICIO));

                                if (preferencia != null) {
                                    preferencia.setSummary(String.valueOf(ejercicioNuevo));
                                }
                            } else {
                                // Si algo sale mal es preciso restaurar el ejercicio actual
                                // en la configuración.
                                settings.setDefaultFiscalYear(ejercicioActual);

                                // Reseteamos las preferencias.
                                settings.resetPreferences();

                                // The error dialog is shown only after the old year has been
                                // written back and the preferences reset.
                                MessageDialogFragment.newInstance(getString(R.string.info_error_generico),
                                        getString(R.string.info_error_ejercicio_mensaje),
                                        getString(R.string.boton_aceptar))
                                        .show(getParentFragmentManager(), "dialog_error_ejercicio");
                            }

                            // Returning false lets Handler.dispatchMessage go on to the Handler's
                            // own handleMessage. A plain Handler does nothing there.
                            return false;
                        }
                    };

                    // The wait dialog is built and shown before the task starts, so it is already
                    // up when the reply arrives. It is kept in the field so the callback can
                    // dismiss it.
                    progressDialog = LocaleUtils.createProgressDialog(
                            requireActivity(), null, getString(R.string.dialog_espere_mensaje), true, false, false);

                    progressDialog.show();

                    // Definimos un manejador para la comunicación entre los hilos.
                    final Handler handler = new Handler(callback);

                    // Instanciamos la tarea de cambio de ejercicio.
                    final ExerciseChangeTask tarea = new ExerciseChangeTask(handler,
                            requireContext(), ejercicio, nuevoEjercicio);

                    // Ejecutamos la tarea.
                    tarea.execute();
                } else {
                    MessageDialogFragment.newInstance(getString(R.string.info_sin_conexion_internet),
                        getString(R.string.info_sin_conexion_internet_mensaje),
                        getString(R.string.boton_aceptar))
                        .show(getParentFragmentManager(), "dialog_sin_conexion");
                }
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_GENERAL_INSERTAR))) {
            // The value goes into settings before the summary is refreshed. A value that matches
            // neither case is still stored but leaves the summary as it was, and the same holds
            // for every list branch below.
            final String valorInsertarDoc = sharedPreferences.getString(key, "");
            settings.setDocInsertBehavior(valorInsertarDoc);

            preferencia = findPreference(key);

            if (preferencia != null && valorInsertarDoc != null) {
                switch (valorInsertarDoc) {
                    case "volver_catalogo":
                        preferencia.setSummary(getString(R.string.valor_documento_insertar_volver_catalogo));
                        break;
                    case "volver_documento":
                        preferencia.setSummary(getString(R.string.valor_documento_insertar_volver_documento));
                        break;
                }
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_GENERAL_CAJAS_INICIAR_CANTIDAD))) {
            // Missing value reads as "", which matches no case, so settings receives an empty
            // string and the summary is left unchanged.
            final String valorInicializarDoc = sharedPreferences.getString(key, "");
            settings.setDocDefaultQuantities(valorInicializarDoc);

            preferencia = findPreference(key);

            if (preferencia != null && valorInicializarDoc != null) {
                switch (valorInicializarDoc) {
                    case "cajas":
                        preferencia.setSummary(getString(R.string.valor_documento_cajas_cantidad_inicializar_cajas));
                        break;
                    case "unidades":
                        preferencia.setSummary(getString(R.string.valor_documento_cajas_cantidad_inicializar_unidades));
                        break;
                }
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_GENERAL_FORZARMARCA))) {
            // Checkbox keys only copy the boolean into settings and pass no text to setSummary.
            final boolean valor = sharedPreferences.getBoolean(key, false);
            settings.setFilterBrand(valor);
        } else if (key.equals(getString(R.string.OPCION_DOCS_GENERAL_FORZARTEMPORADA))) {
            // Three season modes are recognised. Each is written to settings through
            // setFilterSeason before its summary is chosen.
            final String valorTemporada = sharedPreferences.getString(key, "");
            settings.setFilterSeason(valorTemporada);

            preferencia = findPreference(key);

            if (preferencia != null && valorTemporada != null) {
                switch (valorTemporada) {
                    case "actual":
                        preferencia.setSummary(getString(R.string.valor_temporada_asignar_actual));
                        break;
                    case "solicitar":
                        preferencia.setSummary(getString(R.string.valor_temporada_solicitar));
                        break;
                    case "no_solicitar":
                        preferencia.setSummary(getString(R.string.valor_temporada_no_solicitar));
                        break;
                }
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_GENERAL_OBTENER_PRECIO_TARIFA))) {
            // Unlike the empty defaults above, a missing value here reads as "historico". That
            // default matches a case, so it still yields a summary.
            final String valorPrecioTarifa = sharedPreferences.getString(key, "historico");
            settings.setRatePriceOption(valorPrecioTarifa);

            preferencia = findPreference(key);

            if (preferencia != null && valorPrecioTarifa != null) {
                switch (valorPrecioTarifa) {
                    case "historico":
                        preferencia.setSummary(getString(R.string.valor_historico_obtener_precio_historico));
                        break;
                    case "tarifa":
                        preferencia.setSummary(getString(R.string.valor_historico_obtener_precio_tarifa));
                        break;
                }
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_GENERAL_FECHA_ENTREGA))) {
            // Boolean entries have no summary to refresh, so only settings is written.
            final boolean valor = sharedPreferences.getBoolean(key, false);
            settings.setDocDeliveryDate(valor);
        } else if (key.equals(getString(R.string.OPCION_DOCS_GENERAL_FORZAR_DOMICILIO))) {
            final boolean valor = sharedPreferences.getBoolean(key, false);
            settings.setDocForceAddress(valor);
        } else if (key.equals(getString(R.string.OPCION_DOCS_GENERAL_FORMAPAGO_EXENTO))) {
            // With a null default, a missing value skips the branch entirely, because no payment
            // method code could be parsed from it.
            final String valor = sharedPreferences.getString(key, null);

            if (valor != null) {
                // Entry values are the codes loadPreferenceValues wrote with Integer.toString, so
                // parseInt turns "7" back into 7 before it is stored as the exempt method.
                final int formaPago = Integer.parseInt(valor);
                settings.setPaymentMethodExempt(formaPago);

                preferencia = findPreference(key);

                if (preferencia != null) {
                    // The database is opened only for this one lookup and closed right after,
                    // mirroring the open and close pair in loadPreferenceValues.
                    dataStore.open();
                    final PaymentMethod obsFormaPago = dataStore.findSchedule(formaPago);
                    dataStore.close();

                    // The summary shows the label of the payment method found under the chosen
                    // code, the same text that appears for it in the list entries.
                    preferencia.setSummary(obsFormaPago.getLabel());
                }
            }
        } else if (key.equals(getString(R.string.OPCION_SINC_SINCRONIZAR_DOCUMENTOS))) {
            // This key is the last in the first chain. A key not matched by either chain reaches
            // only the final resetPreferences.
            final boolean valor = sharedPreferences.getBoolean(key, false);
            settings.setPermSyncNewDoc(valor);
        }

        // Second chain. A missing value reads as "total", which matches a case and so always sets
        // a summary.
        if (key.equals(getString(R.string.OPCION_DOCS_FORMATO_TRATAMIENTO_IVA))) {
            final String valorTratamientoIva = sharedPreferences.getString(key, "total");
            settings.setDocVatTreatment(valorTratamientoIva);

            preferencia = findPreference(key);

            if (preferencia != null && valorTratamientoIva != null) {
                switch (valorTratamientoIva) {
                    case "precio":
                        preferencia.setSummary(getString(R.string.valor_documento_general_tratamiento_iva_precio));
                        break;
                    case "total":
                        preferencia.setSummary(getString(R.string.valor_documento_general_tratamiento_iva_total));
                        break;
                }
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_FORMATO_AGRUPAR_DETLINEAS))) {
            // Four line-grouping layouts are recognised. A missing value reads as "horizontal".
            final String valorAgrupacion = sharedPreferences.getString(key, "horizontal");
            settings.setDocGroupLineDetails(valorAgrupacion);

            preferencia = findPreference(key);

            if (preferencia != null && valorAgrupacion != null) {
                switch (valorAgrupacion) {
                    case "horizontal":
                        preferencia.setSummary(getString(R.string.valor_documento_general_agrupar_detlineas_horizontal));
                        break;
                    case "vertical":
                        preferencia.setSummary(getString(R.string.valor_documento_general_agrupar_detlineas_vertical));
                        break;
                    case "cliente":
                        preferencia.setSummary(getString(R.string.valor_documento_general_agrupar_detlineas_cliente));
                        break;
                    case "no":
                        preferencia.setSummary(getString(R.string.valor_documento_general_agrupar_detlineas_no));
                        break;
                }
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_FORMATO_DESCUENTOS_CERO))) {
            // Missing value reads as true here, the only boolean in this method with that default.
            final boolean valor = sharedPreferences.getBoolean(key, true);
            settings.setDocZeroDiscount(valor);
        } else if (key.equals(getString(R.string.OPCION_DOCS_FORMATO_MOSTRAR_IMAGENES_ARTICULOS))) {
            final boolean valor = sharedPreferences.getBoolean(key, false);
            settings.setDocShowImages(valor);

            // The attach-images checkbox depends on this one. It is enabled only while images are
            // shown, the same rule loadPreferenceValues applies when the screen is built.
            final CheckBoxPreference checkAdjuntarImagenes = (CheckBoxPreference) findPreference(getString(
                    R.string.OPCION_DOCS_FORMATO_ADJUNTAR_IMAGENES_EMAIL));

            if (checkAdjuntarImagenes != null) {
                checkAdjuntarImagenes.setEnabled(valor);
            }

            // Turning images off also clears the attach option. setChecked(false) updates the
            // checkbox, and settings is written directly so the option is cleared even when the
            // checkbox is not found.
            if (!valor) {
                if (checkAdjuntarImagenes != null) {
                    checkAdjuntarImagenes.setChecked(false);
                }

                settings.setDocAttachImagesEmail(false);
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_FORMATO_ADJUNTAR_IMAGENES_EMAIL))) {
            final boolean valor = sharedPreferences.getBoolean(key, false);
            settings.setDocAttachImagesEmail(valor);
        } else if (key.equals(getString(R.string.OPCION_DOCS_FORMATO_ALBARANES_VALORADOS))) {
            // Missing value reads as "si". Four summaries cover five recognised values.
            final String valoracionAlbaranes = sharedPreferences.getString(key, "si");
            settings.setDeliveryNotesValued(valoracionAlbaranes);

            preferencia = findPreference(key);

            if (preferencia != null && valoracionAlbaranes != null) {
                switch (valoracionAlbaranes) {
                    case "si":
                        preferencia.setSummary(getString(R.string.valor_documento_albaranes_valorados_si));
                        break;
                    case "no":
                        preferencia.setSummary(getString(R.string.valor_documento_albaranes_valorados_no));
                        break;
                    case "cliente":
                        preferencia.setSummary(getString(R.string.valor_documento_albaranes_valorados_cliente));
                        break;
                    // "solo_articulos" and "precios" fall through to the same prices-only summary,
                    // matching the grouping in loadPreferenceValues.
                    case "solo_articulos":
                    case "precios":
                        preferencia.setSummary(getString(R.string.valor_documento_albaranes_valorados_solo_precios));
                        break;
                }
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_IMPRESION_VALORADO))) {
            // Missing value reads as "preguntar", so an absent value still shows the ask summary.
            final String impresionValorado = sharedPreferences.getString(key, "preguntar");
            settings.setPrintValued(impresionValorado);

            preferencia = findPreference(key);

            if (preferencia != null && impresionValorado != null) {
                switch (impresionValorado) {
                    case "preguntar":
                        preferencia.setSummary(getString(R.string.valor_documento_imprimir_valorado_preguntar));
                        break;
                    case "si":
                        preferencia.setSummary(getString(R.string.valor_documento_imprimir_valorado_si));
                        break;
                    case "no":
                        preferencia.setSummary(getString(R.string.valor_documento_imprimir_valorado_no));
                        break;
                }
            }
        } else if (key.equals(getString(R.string.OPCION_DOCS_IMPRESION_FINALIZAR))) {
            // Missing value reads as "", so settings gets an empty string and the summary stays as
            // it was.
            final String finalizarDocumento = sharedPreferences.getString(key, "");
            settings.setPrinterFinishDocument(finalizarDocumento);

            preferencia = findPreference(key);

            if (preferencia != null && finalizarDocumento != null) {
                switch (finalizarDocumento) {
                    case "preguntar":
                        preferencia.setSummary(getString(R.string.valor_impresora_finalizar_documento_preguntar));
                        break;
                    case "finalizar":
                        preferencia.setSummary(getString(R.string.valor_impresora_finalizar_documento_si));
                        break;
                    case "no_finalizar":
                        preferencia.setSummary(getString(R.string.valor_impresora_finalizar_documento_no));
                        break;
                }
            }
        }

        // Reseteamos las preferencias.
        settings.resetPreferences();
    }

    /**
     * Borra las preferencias por defecto almacenadas.
     */
    @Override
    public void onDestroy() {
        // Clearing the default shared preferences removes every value this screen mirrored, and
        // Editor.clear drops all keys in that file, not only this screen's. apply writes
        // asynchronously. The next onCreate refills the entries from settings through
        // loadPreferenceValues.
        super.onDestroy();

        // Inicializamos el editor de las preferencias.
        final SharedPreferences.Editor editor = preferences.edit();

        // Borramos las preferencias anteriores.
        editor.clear();

        // Guardamos las preferencias.
        editor.apply();
    }

    /**
     * Deja de escuchar los cambios en las preferencias.
     */
    @Override
    public void onPause() {
        super.onPause();

        // After this, changes are no longer handled, so nothing made while the fragment is out of
        // the resumed state reaches settings through this class.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Este método es llamado antes de que el usuario comience a interactuar con
     * el fragmento.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Registration happens here, after onCreate has already run loadPreferenceValues. Because
        // of that order, the setValue, setChecked and setText calls that fill the entries do not
        // reach onSharedPreferenceChanged.
        LogReporter.logInfo("FrgPreferenciasDocumentos", "OnResume");

        // From here until onPause unregisters it, every change to these preferences reaches
        // onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Método llamado al crear el árbol de preferencias desde un recurso XML.
     *
     * @param bundle  Información opcional.
     * @param rootKey Árbol de preferencias a partir del que crear el actual.
     */
    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        // Inflates the tree of entries. It runs from super.onCreate, so every findPreference in
        // this class sees the entries it creates.
        setPreferencesFromResource(R.xml.preferencias_documentos, rootKey);
    }

    /**
     * Muestra en las preferencias los valores actuales de la configuración.
     */
    private void loadPreferenceValues() {
        // Obtenemos las cuentas de la aplicación en el dispositivo.
        final AccountManager accountManager = AccountManager.get(requireActivity());
        // Accounts of this app's type. Their count decides below whether the fiscal year may be
        // edited.
        final Account[] cuentas = accountManager.getAccountsByType(
                getString(R.string.ACCOUNT_TYPE));

        // The database stays open for the whole method and is closed at its end, because both the
        // payment method list and the stored-method lookup need it.
        dataStore.open();

        // Configuración general de documentos
        final int ejercicioFiscal = settings.getDefaultFiscalYear();

        // The cast assumes the XML declares this key as an EditTextPreference, as each cast below
        // assumes its own type. Each entry is skipped when findPreference returns null.
        final EditTextPreference preferenciaTexto = (EditTextPreference) findPreference(
                getString(R.string.OPCION_DOCS_GENERAL_EJERCICIO));

        if (preferenciaTexto != null) {
            // The year is given to setText and setSummary as text, for example 2024 becomes "2024".
            preferenciaTexto.setText("" + ejercicioFiscal);
            preferenciaTexto.setSummary("" + ejercicioFiscal);

            // Sólo se permite modificar el ejercicio si existe alguna cuenta
            // y la aplicación ha sido restaurada.
            final boolean habilitado = cuentas.length > 0 && settings.isRestored();

            // Example: with one account but settings not restored, the year is shown but cannot be
            // edited.
            preferenciaTexto.setEnabled(habilitado);
        }

        final ListPreference preferenciaListaInsercion = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_GENERAL_INSERTAR));

        if (preferenciaListaInsercion != null) {
            // The value from settings becomes the list's selected value before its summary is
            // chosen. Switching on it needs a non-null string, a precondition shared by every list
            // getter used below.
            final String insercionDocumento = settings.getDocInsertBehavior();

            preferenciaListaInsercion.setValue(insercionDocumento);

            // A value that matches no case leaves setSummary uncalled for this entry. The same holds for
            // every switch below.
            switch (insercionDocumento) {
                case "volver_catalogo":
                    preferenciaListaInsercion.setSummary(getString(R.string.valor_documento_insertar_volver_catalogo));
                    break;
                case "volver_documento":
                    preferenciaListaInsercion.setSummary(getString(R.string.valor_documento_insertar_volver_documento));
                    break;
            }
        }

        final ListPreference preferenciaListaInicializacion = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_GENERAL_CAJAS_INICIAR_CANTIDAD));

        if (preferenciaListaInicializacion != null) {
            // Same pattern as the insertion list: setValue first, then a summary for the two known
            // quantity modes.
            final String inicializacionDocumento = settings.getDocDefaultQuantities();

            preferenciaListaInicializacion.setValue(inicializacionDocumento);

            switch (inicializacionDocumento) {
                case "cajas":
                    preferenciaListaInicializacion.setSummary(getString(
                            R.string.valor_documento_cajas_cantidad_inicializar_cajas));
                    break;
                case "unidades":
                    preferenciaListaInicializacion.setSummary(getString(
                            R.string.valor_documento_cajas_cantidad_inicializar_unidades));
                    break;
            }
        }

        // This checkbox is looked up by the delivery-date key. Like the other checkboxes, it only
        // gets its checked state, with no summary.
        final CheckBoxPreference checkFiltroCatalogo = (CheckBoxPreference) findPreference(
                getString(R.string.OPCION_DOCS_GENERAL_FECHA_ENTREGA));

        if (checkFiltroCatalogo != null) {
            final boolean fechaEntrega = settings.isDocDeliveryDate();

            checkFiltroCatalogo.setChecked(fechaEntrega);
        }

        final CheckBoxPreference checkForzarDomicilio = (CheckBoxPreference) findPreference(
                getString(R.string.OPCION_DOCS_GENERAL_FORZAR_DOMICILIO));

        if (checkForzarDomicilio != null) {
            final boolean forzarDomicilio = settings.isDocForceAddress();

            checkForzarDomicilio.setChecked(forzarDomicilio);
        }

        final CheckBoxPreference checkForzarMarca = (CheckBoxPreference) findPreference(
                getString(R.string.OPCION_DOCS_GENERAL_FORZARMARCA));

        if (checkForzarMarca != null) {
            final boolean forzarMarca = settings.isFilterBrand();
            checkForzarMarca.setChecked(forzarMarca);
        }

        final ListPreference preferenciaListaForzarTemporada = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_GENERAL_FORZARTEMPORADA));

        if (preferenciaListaForzarTemporada != null) {
            // The season mode from settings selects one of three summaries, the same three the
            // change handler recognises.
            final String forzarTemporada = settings.getFilterSeason();

            preferenciaListaForzarTemporada.setValue(forzarTemporada);

            switch (forzarTemporada) {
                case "actual":
                    preferenciaListaForzarTemporada.setSummary(getString(R.string.valor_temporada_asignar_actual));
                    break;
                case "solicitar":
                    preferenciaListaForzarTemporada.setSummary(getString(R.string.valor_temporada_solicitar));
                    break;
                case "no_solicitar":
                    preferenciaListaForzarTemporada.setSummary(getString(R.string.valor_temporada_no_solicitar));
                    break;
            }
        }

        final ListPreference preferenciaListaPrecioTarifa = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_GENERAL_OBTENER_PRECIO_TARIFA));

        if (preferenciaListaPrecioTarifa != null) {
            // Price origin from settings. Its summaries match the two cases in the change handler.
            final String origenPrecioTarifa = settings.getRatePriceOption();

            preferenciaListaPrecioTarifa.setValue(origenPrecioTarifa);

            switch (origenPrecioTarifa) {
                case "historico":
                    preferenciaListaPrecioTarifa.setSummary(getString(
                            R.string.valor_historico_obtener_precio_historico));
                    break;
                case "tarifa":
                    preferenciaListaPrecioTarifa.setSummary(getString(
                            R.string.valor_historico_obtener_precio_tarifa));
                    break;
            }
        }

        final ListPreference preferenciaListaFormaPagoExento = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_GENERAL_FORMAPAGO_EXENTO));

        if (preferenciaListaFormaPagoExento != null) {
            // The list entries are rebuilt from the database each time the screen is created, so
            // they reflect the payment methods stored at that moment.
            final List<PaymentMethod> listaFormasPago = dataStore.listAll();

            // The two arrays are parallel, so index i of each comes from the same PaymentMethod in
            // listAll order. For example, labels "A","B" with counts 3,7 give entries {"A","B"}
            // and values {"3","7"}.
            final String[] valoresFormasPago = new String[listaFormasPago.size()];
            final String[] idsFormasPago = new String[listaFormasPago.size()];

            for (int i = 0; i < listaFormasPago.size(); i++) {
                valoresFormasPago[i] = listaFormasPago.get(i).getLabel();
                idsFormasPago[i] = Integer.toString(listaFormasPago.get(i).getCode());
            }

            // Se cargan las formas de pago de la base de datos.
            preferenciaListaFormaPagoExento.setEntries(valoresFormasPago);
            preferenciaListaFormaPagoExento.setEntryValues(idsFormasPago);

            // The stored exempt code is looked up by code. For example, code 7 with no matching
            // row gives null, and the summary falls back to the unspecified text.
            final int formaPagoExenta = settings.getPaymentMethodExempt();

            final PaymentMethod formaPago = dataStore.findSchedule(formaPagoExenta);

            // The stored method is passed to setValue only if the database still has it. Otherwise setValue is
            // not called and the "sin especificar" text is used.
            if (formaPago != null) {
                preferenciaListaFormaPagoExento.setValue(Integer.toString(formaPagoExenta));
            }

            preferenciaListaFormaPagoExento.setSummary((formaPago != null ?
                    formaPago.getLabel() : getString(R.string.info_sin_especificar)));
        }

        final CheckBoxPreference checkSincronizarDocumentos = (CheckBoxPreference) findPreference(
                getString(R.string.OPCION_SINC_SINCRONIZAR_DOCUMENTOS));

        if (checkSincronizarDocumentos != null) {
            // Automatic sync of new documents is a plain checkbox and is handled like the other
            // booleans.
            final boolean sincAutomatica = settings.isPermSyncNewDoc();
            checkSincronizarDocumentos.setChecked(sincAutomatica);
        }

        final ListPreference preferenciaListaOrigenImportes = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_FORMATO_TRATAMIENTO_IVA));

        if (preferenciaListaOrigenImportes != null) {
            final String ivaDocumento = settings.getDocVatTreatment();

            // The VAT treatment from settings is shown with the same two summaries the second
            // change chain uses.
            preferenciaListaOrigenImportes.setValue(ivaDocumento);

            switch (ivaDocumento) {
                case "precio":
                    preferenciaListaOrigenImportes.setSummary(
                            getString(R.string.valor_documento_general_tratamiento_iva_precio));
                    break;
                case "total":
                    preferenciaListaOrigenImportes.setSummary(
                            getString(R.string.valor_documento_general_tratamiento_iva_total));
                    break;
            }
        }

        final ListPreference preferenciaListaAgrupacionLineas = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_FORMATO_AGRUPAR_DETLINEAS));

        if (preferenciaListaAgrupacionLineas != null) {
            final String agrupacionDocumento = settings.getDocGroupLineDetails();

            // Four grouping values map to four summaries. Any other value is selected without a
            // summary.
            preferenciaListaAgrupacionLineas.setValue(agrupacionDocumento);

            switch (agrupacionDocumento) {
                case "horizontal":
                    preferenciaListaAgrupacionLineas.setSummary(
                            getString(R.string.valor_documento_general_agrupar_detlineas_horizontal));
                    break;
                case "vertical":
                    preferenciaListaAgrupacionLineas.setSummary(
                            getString(R.string.valor_documento_general_agrupar_detlineas_vertical));
                    break;
                case "cliente":
                    preferenciaListaAgrupacionLineas.setSummary(
                            getString(R.string.valor_documento_general_agrupar_detlineas_cliente));
                    break;
                case "no":
                    preferenciaListaAgrupacionLineas.setSummary(
                            getString(R.string.valor_documento_general_agrupar_detlineas_no));
                    break;
            }
        }

        final CheckBoxPreference checkMostrarDescuentoCero = (CheckBoxPreference) findPreference(
                getString(R.string.OPCION_DOCS_FORMATO_DESCUENTOS_CERO));

        if (checkMostrarDescuentoCero != null) {
            // The zero-discount flag comes straight from settings and has no dependants.
            final boolean descCero = settings.isDocZeroDiscount();
            checkMostrarDescuentoCero.setChecked(descCero);
        }

        final CheckBoxPreference checkMostrarImagenesArticulos = (CheckBoxPreference) findPreference(
                getString(R.string.OPCION_DOCS_FORMATO_MOSTRAR_IMAGENES_ARTICULOS));

        if (checkMostrarImagenesArticulos != null) {
            final boolean mostrarImagenes = settings.isDocShowImages();
            checkMostrarImagenesArticulos.setChecked(mostrarImagenes);
        }

        final CheckBoxPreference checkAdjuntarImagenesEmail = (CheckBoxPreference) findPreference(
                getString(R.string.OPCION_DOCS_FORMATO_ADJUNTAR_IMAGENES_EMAIL));

        if (checkAdjuntarImagenesEmail != null) {
            // The enabled state comes from the show-images setting, not from the attach value. So
            // attach can be checked yet disabled when settings hold true for attach and false for
            // show images.
            final boolean adjuntarImagenes = settings.isDocAttachImagesEmail();

            // Habilitamos u deshabilitamos el check en función de
            // la opción de mostrar imágenes de artículo.
            checkAdjuntarImagenesEmail.setEnabled(settings.isDocShowImages());
            checkAdjuntarImagenesEmail.setChecked(adjuntarImagenes);
        }

        final ListPreference preferenciaListaAlbaranes = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_FORMATO_ALBARANES_VALORADOS));

        if (preferenciaListaAlbaranes != null) {
            // Five recognised values share four summaries, as in the change handler.
            final String albaranes = settings.getDeliveryNotesValued();

            preferenciaListaAlbaranes.setValue(albaranes);

            switch (albaranes) {
                case "si":
                    preferenciaListaAlbaranes.setSummary(
                            getString(R.string.valor_documento_albaranes_valorados_si));
                    break;
                case "no":
                    preferenciaListaAlbaranes.setSummary(
                            getString(R.string.valor_documento_albaranes_valorados_no));
                    break;
                case "cliente":
                    preferenciaListaAlbaranes.setSummary(
                            getString(R.string.valor_documento_albaranes_valorados_cliente));
                    break;
                case "precios":
                case "solo_articulos":
                    preferenciaListaAlbaranes.setSummary(
                            getString(R.string.valor_documento_albaranes_valorados_solo_precios));
                    break;
            }
        }

        final ListPreference preferenciaListaImpresionValorado = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_IMPRESION_VALORADO));

        if (preferenciaListaImpresionValorado != null) {
            // Print-valued mode is shown as ask, yes or no, depending on the value from settings.
            final String impresionValorado = settings.getPrintValued();

            preferenciaListaImpresionValorado.setValue(impresionValorado);

            switch (impresionValorado) {
                case "preguntar":
                    preferenciaListaImpresionValorado.setSummary(
                            getString(R.string.valor_documento_imprimir_valorado_preguntar));
                    break;
                case "si":
                    preferenciaListaImpresionValorado.setSummary(
                            getString(R.string.valor_documento_imprimir_valorado_si));
                    break;
                case "no":
                    preferenciaListaImpresionValorado.setSummary(
                            getString(R.string.valor_documento_imprimir_valorado_no));
                    break;
            }
        }

        final ListPreference preferenciaListaFinalizarDocumento = (ListPreference) findPreference(
                getString(R.string.OPCION_DOCS_IMPRESION_FINALIZAR));

        if (preferenciaListaFinalizarDocumento != null) {
            // Finish-document mode from settings. "finalizar" and "no_finalizar" map to the yes
            // and no summaries.
            final String finalizarDocumento = settings.getPrinterFinishDocument();

            preferenciaListaFinalizarDocumento.setValue(finalizarDocumento);

            switch (finalizarDocumento) {
                case "preguntar":
                    preferenciaListaFinalizarDocumento.setSummary(
                            getString(R.string.valor_impresora_finalizar_documento_preguntar));
                    break;
                case "finalizar":
                    preferenciaListaFinalizarDocumento.setSummary(
                            getString(R.string.valor_impresora_finalizar_documento_si));
                    break;
                case "no_finalizar":
                    preferenciaListaFinalizarDocumento.setSummary(
                            getString(R.string.valor_impresora_finalizar_documento_no));
                    break;
            }
        }

        // Closes the connection opened at the start of this method, after the last payment method
        // lookup.
        dataStore.close();
    }
}
