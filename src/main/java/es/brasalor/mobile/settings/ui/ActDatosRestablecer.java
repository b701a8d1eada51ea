/*
 * Starts one of seven background service runs through ServRestablecerDatos or ServImportarDatos,
 * picked by an intent extra, then shows its progress and final outcome from local broadcasts.
 * onCreate builds the views and then takes one of two paths: for an internal launch it reads the
 * action type and calls handleAction, which checks connectivity and dispatches to a start method;
 * for a notification launch it shows the finished result carried in 'sinc_extras'.
 * SyncProgressReceiver, live between onStart and onStop, writes labels and percentages, and
 * SyncResultReceiver, live from onCreate to onDestroy, maps an integer result code to a text and
 * an image. The button text, boton_cancelar or boton_salir, acts as the shared screen state:
 * clicks, progress broadcasts and results all read or set it. Result 2003 opens a dialog whose Yes
 * launches a credentials screen and reruns the stored action when it returns.
 */
package es.brasalor.mobile.settings.ui;

import app.dialog.MessageDialog;
import app.log.LogReporter;
import app.http.NetworkUtils;
import app.prefs.AppSettings;
import app.util.AppFlags;
import app.util.LocaleUtils;
import app.util.ScreenTools;
import auth.AccountAuthenticator;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import es.brasalor.mobile.R;
import es.brasalor.mobile.home.ui.ActMain;
import es.brasalor.mobile.service.sync.ServImportarDatos;
import es.brasalor.mobile.service.sync.ServRestablecerDatos;

/**
 * Implements MessageDialog.ButtonListener so both dialogs it creates, the cancel confirmation and
 * the 2003 dialog, report their answers back here, told apart by their id strings.
 */
public class ActDatosRestablecer extends AppCompatActivity implements MessageDialog.ButtonListener {

    /**
     * Overall percentage text, written through format_restablecer_porcentaje. It starts at 0 in
     * initViews, is set to 100 on success codes, and is restored as the saved, already formatted
     * string after recreation.
     */
    private TextView globalPercentView;
    /**
     * Overall status text. Progress broadcasts, result codes, the no-connection path, notification
     * launches and the cancel confirmation all write it, and the latest write wins.
     */
    private TextView globalLabelView;
    /**
     * Per-process percentage and label. A progress broadcast without a process label hides them,
     * every result hides them, and the credentials callback shows them again.
     */
    private TextView processPercentView;
    private TextView processLabelView;
    /**
     * Holds connectingAnimation from initViews until an outcome swaps in the anim_connecting_ok or
     * anim_connecting_fail drawable. Only initViews assigns connectingAnimation to this view.
     */
    private ImageView connectionImageView;
    /**
     * Its text is the screen state. A start method that launches a service sets it to
     * boton_cancelar. The no-connection path, a notification launch and every result set it to
     * boton_salir. The click handler and the progress receiver branch on it.
     */
    private Button cancelButton;
    /**
     * Action string from the 'es.brasalor.mobile.restablecer.tipo' extra of an internal launch. It
     * is kept so the credentials callback can rerun the same action. It stays null on notification
     * launches.
     */
    private String actionType;
    /**
     * Looping frame animation built in initViews. Every start method starts it, onResume starts it
     * while a sync is pending, and results stop it.
     */
    private AnimationDrawable connectingAnimation;
    /**
     * The parent layout's background, cast to AnimationDrawable and run alongside
     * connectingAnimation.
     */
    private AnimationDrawable backgroundAnimation;
    /**
     * When true, result 701 closes the screen instead of showing its text. It comes from the
     * 'autoexit' intent extra on first creation and from saved state after recreation.
     */
    private boolean autoExit;

    /**
     * Registered for the three result actions from onCreate until onDestroy, so outcomes still
     * arrive while the activity is stopped.
     */
    private SyncResultReceiver resultReceiver;
    /**
     * Created anew in every onStart and unregistered in onStop, so progress updates only reach a
     * started activity.
     */
    private SyncProgressReceiver progressReceiver;
    /**
     * Registered in onCreate. It launches the credentials Intent and reruns actionType when that
     * screen returns.
     */
    private ActivityResultLauncher<Intent> credentialsLauncher;

    /**
     * Maps an action string to its start method, and only does so while NetworkUtils reports a
     * connection. A string matching none of the seven cases does nothing, leaving the screen as
     * initViews set it.
     */
    private void handleAction(String action) {
        if (NetworkUtils.isConnected(this)) {
            switch (action) {
                case "es.brasalor.mobile.service.action.restablecer":
                    startRestablecer();
                    break;
                case "es.brasalor.mobile.service.action.importarart":
                    startImportArticulos();
                    break;
                case "es.brasalor.mobile.service.action.importarcli":
                    startImportClientes();
                    break;
                case "es.brasalor.mobile.service.action.importardoc":
                    startImportDocumentos();
                    break;
                case "es.brasalor.mobile.service.action.importarhis":
                    startImportHistorial();
                    break;
                case "es.brasalor.mobile.service.action.importarimg":
                    startImportImagenes();
                    break;
                case "es.brasalor.mobile.service.action.importarord":
                    startImportOrdenes();
                    break;
            }
        } else {
            // With no connection, no service starts and no animation runs. The label gets the
            // message plus a trailing blank line, the image shows the fail drawable, and the
            // boton_salir text makes the next click leave instead of asking to cancel.
            String desc = getString(R.string.info_sin_conexion_internet) + "\n\n";
            globalLabelView.setText(desc);
            connectionImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.anim_connecting_fail));
            cancelButton.setText(getString(R.string.boton_salir));
        }
    }

    /**
     * Leaves the screen in one of two ways. As the task root there is no activity below to return
     * to, so ActMain is started, and REORDER_TO_FRONT brings an existing instance forward instead
     * of stacking another. Otherwise the caller gets RESULT_CANCELED with this activity's own
     * launch intent as data.
     */
    private void exitScreen() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, ActMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            setResult(RESULT_CANCELED, getIntent());
        }
        // overridePendingTransition follows finish so the slide animation applies to this closing
        // transition.
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Binds every view field and builds both animations. It must run after setContentView and
     * before any code that touches these fields, so onCreate calls it before handleAction and
     * before any receiver is registered.
     */
    private void initViews() {
        globalPercentView = findViewById(R.id.tvRestablecerGlobalPorcentaje);
        // Starts the overall percentage at 0, using the same format string that later updates use.
        globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 0));
        globalLabelView = findViewById(R.id.tvRestablecerGlobalLabel);
        processPercentView = findViewById(R.id.tvRestablecerProcesoPorcentaje);
        processLabelView = findViewById(R.id.tvRestablecerProcesoLabel);
        connectionImageView =  findViewById(R.id.imgConexion);
        cancelButton = findViewById(R.id.btnRestablecerCancelar);
        // Ten frames make one cycle: eight at 100 ms and two held at 250 ms, so one loop takes
        // 8×100 + 2×250 = 1300 ms. The frame order climbs from 1 to 5 and steps back down, giving
        // a back-and-forth motion.
        connectingAnimation = new AnimationDrawable();
        try {
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_1), 100);
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_2), 100);
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_3), 100);
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_4), 100);
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_5_2), 250);
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_5), 100);
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_4), 100);
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_3), 100);
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_2), 100);
            connectingAnimation.addFrame(ContextCompat.getDrawable(this, R.drawable.anim_connecting_1_1), 250);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Loops until a result receiver calls stop().
        connectingAnimation.setOneShot(false);
        connectionImageView.setImageDrawable(connectingAnimation);
        // One listener serves both button states. Any text other than the two compared strings
        // makes a click do nothing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the displayed text with the resource strings, so the state check
                // depends on boton_cancelar and boton_salir resolving to different texts.
                if (cancelButton.getText().toString().equals(getString(R.string.boton_cancelar))) {
                    // Asks for confirmation instead of cancelling at once. The id
                    // 'dialog_cancelar_proceso' routes Yes to onPositive, while onNegative ignores
                    // No, so the run continues.
                    MessageDialog dialog = MessageDialog.newInstance(getString(R.string.dialog_cancelar_proceso_titulo),
                            getString(R.string.dialog_cancelar_proceso_mensaje),
                            getString(R.string.boton_si),
                            getString(R.string.boton_no),
                            "", null, "dialog_cancelar_proceso");
                    dialog.setListener(ActDatosRestablecer.this);
                    dialog.show(getSupportFragmentManager(), "dialog_cancelar_proceso");
                } else if (cancelButton.getText().toString().equals(getString(R.string.boton_salir))) {
                    // Dismiss the pending notifications before leaving
                    NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // If getSystemService returns null, the cancels are skipped and the screen
                    // still exits.
                    if (notifManager != null) {
                        notifManager.cancel(846);
                        notifManager.cancel(1005);
                    }
                    exitScreen();
                }
            }
        });
        // The toolbar is optional in the layout. Without it no Up arrow is set up, so
        // onOptionsItemSelected never sees the home item from it.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.title_activity_act_datos_restablecer));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The parent layout must exist: a null here would throw on setBackgroundResource.
        View layout = findViewById(R.id.lytRestablecerParent);
        layout.setBackgroundResource(R.drawable.selector_fondo_importacion_list);
        // The cast requires selector_fondo_importacion_list to inflate as an AnimationDrawable.
        // Any other drawable type throws ClassCastException.
        backgroundAnimation = (AnimationDrawable) layout.getBackground();
        // A 10000 ms fade in and fade out makes each frame change a ten-second crossfade.
        backgroundAnimation.setEnterFadeDuration(10000);
        backgroundAnimation.setExitFadeDuration(10000);
    }

    /**
     * Starts the articles import unless AppFlags.syncPending is set. All seven start methods share
     * this pattern. On start they switch the button to boton_cancelar and keep the screen on.
     * While a sync is pending they only show a short toast and start no service, and the button
     * keeps its current text. The animations start in both cases.
     */
    private void startImportArticulos() {
        if (!AppFlags.syncPending) {
            cancelButton.setText(getString(R.string.boton_cancelar));
            // Cleared again in onPause, in onStop and on every result, so the screen stays lit
            // only while this activity is in front with a run in progress.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ServImportarDatos.startImportArticles(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.info_sincronizacion_enmarcha), Toast.LENGTH_SHORT).show();
        }
        connectingAnimation.start();
        backgroundAnimation.start();
    }

    /**
     * Same guarded pattern as startImportArticulos, starting the clients import.
     */
    private void startImportClientes() {
        if (!AppFlags.syncPending) {
            cancelButton.setText(getString(R.string.boton_cancelar));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ServImportarDatos.startImportClients(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.info_sincronizacion_enmarcha), Toast.LENGTH_SHORT).show();
        }
        connectingAnimation.start();
        backgroundAnimation.start();
    }

    /**
     * Same guarded pattern, starting the documents import.
     */
    private void startImportDocumentos() {
        if (!AppFlags.syncPending) {
            cancelButton.setText(getString(R.string.boton_cancelar));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ServImportarDatos.startImportDocuments(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.info_sincronizacion_enmarcha), Toast.LENGTH_SHORT).show();
        }
        connectingAnimation.start();
        backgroundAnimation.start();
    }

    /**
     * Same guarded pattern, starting the history import.
     */
    private void startImportHistorial() {
        if (!AppFlags.syncPending) {
            cancelButton.setText(getString(R.string.boton_cancelar));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ServImportarDatos.startImportHistory(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.info_sincronizacion_enmarcha), Toast.LENGTH_SHORT).show();
        }
        connectingAnimation.start();
        backgroundAnimation.start();
    }

    /**
     * Same guarded pattern, starting the images import.
     */
    private void startImportImagenes() {
        if (!AppFlags.syncPending) {
            cancelButton.setText(getString(R.string.boton_cancelar));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Forwards the 'importar_img_solo_miniaturas' extra of the launch intent, false when
            // absent.
            ServImportarDatos.startImportImages(this, getIntent().getBooleanExtra("importar_img_solo_miniaturas", false));
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.info_sincronizacion_enmarcha), Toast.LENGTH_SHORT).show();
        }
        connectingAnimation.start();
        backgroundAnimation.start();
    }

    /**
     * Same guarded pattern, starting the work-orders import through startImportWorkOrders.
     */
    private void startImportOrdenes() {
        if (!AppFlags.syncPending) {
            cancelButton.setText(getString(R.string.boton_cancelar));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ServImportarDatos.startImportWorkOrders(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.info_sincronizacion_enmarcha), Toast.LENGTH_SHORT).show();
        }
        connectingAnimation.start();
        backgroundAnimation.start();
    }

    /**
     * The launcher must be registered during onCreate, because the Activity Result API rejects
     * registration once the activity has started. The callback ignores the result code, so leaving
     * the credentials screen by any route reruns the stored action.
     */
    private void registerCredentialsLauncher() {
        credentialsLauncher = registerForActivityResult(
             new ActivityResultContracts.StartActivityForResult()
        , new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                 // actionType is null on notification launches, so there is then nothing to
                 // repeat. The process row is made visible again because the result that led here
                 // hid it.
                 if (actionType != null) {
                    handleAction(actionType);
                    processLabelView.setVisibility(View.VISIBLE);
                    processPercentView.setVisibility(View.VISIBLE);
                 }
            }
        });
    }

    /**
     * Same guarded pattern for the restore service. The 'restablecer_datos_cargar_desde_error'
     * extra, false when absent, is forwarded to startRestore.
     */
    private void startRestablecer() {
        if (!AppFlags.syncPending) {
            cancelButton.setText(getString(R.string.boton_cancelar));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ServRestablecerDatos.startRestore(this, getIntent().getBooleanExtra("restablecer_datos_cargar_desde_error", false));
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.info_sincronizacion_enmarcha), Toast.LENGTH_SHORT).show();
        }
        connectingAnimation.start();
        backgroundAnimation.start();
    }

    /**
     * Only the 2003 dialog reacts to No, by leaving the screen. Declining the cancel confirmation
     * changes nothing.
     */
    @Override
    public void onNegative(String id, Bundle args) {
        if (id.equals("dialog_conflicto_cuenta")) {
            exitScreen();
        }
    }

    @Override
    public void onNeutral(String id, Bundle args) {
        /*
        no-op
         */
    }

    /**
     * Handles Yes for both dialogs this activity creates, matched by the id string given to
     * MessageDialog.newInstance. Any other id is ignored.
     */
    @Override
    public void onPositive(String id, Bundle args) {
        switch (id) {
             case "dialog_conflicto_cuenta":
                 // Builds the credentials screen from the device account. updateCredentials
                 // returns a Bundle whose 'intent' entry is launched through credentialsLauncher,
                 // and that launcher's callback then reruns actionType.
                 AccountAuthenticator auth = new AccountAuthenticator(this);
                 AccountManager manager = AccountManager.get(this);
                 // Takes the first account of the app's ACCOUNT_TYPE, so at least one such account
                 // must exist. An empty array makes the [0] index throw.
                 Account deviceAccount = manager.getAccountsByType(getString(R.string.ACCOUNT_TYPE))[0];
                 Bundle response = auth.updateCredentials(null, deviceAccount, "Full access", null);
                 Intent intent = response.getParcelable("intent");
                 credentialsLauncher.launch(intent);
                 // Applies the slide-in animation to the credentials screen as it opens.
                 overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                 break;
             // Cancelling sends nothing to the service from here. It sets the import setting to
             // false and resets preferences through AppSettings. The label then shows
             // info_tarea_cancelando until the next progress or result broadcast overwrites it.
             case "dialog_cancelar_proceso":
                 AppSettings prefs = AppSettings.getInstance(getApplicationContext());
                 prefs.setImport(false);
                 prefs.resetPreferences();
                 globalLabelView.setText(getString(R.string.info_tarea_cancelando));
                 break;
        }
    }

    /**
     * Back leaves directly through exitScreen, without the confirmation dialog and without
     * cancelling notifications as the boton_salir click does.
     */
    @Override
    public void onBackPressed() {
        exitScreen();
    }

    /**
     * Setup order matters. The locale is applied before inflation, and the launcher is registered
     * before the activity starts. The views exist before handleAction writes to them, and
     * saved-state text is applied after the intent branch so restored values win on recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, so strings resolved from here on use the locale stored in
        // AppSettings.
        LocaleUtils.applyLocale(this, AppSettings.getInstance(getApplicationContext()));
        // A size class of 21 requests sensor portrait before inflation. The orientation is
        // requested again after initViews, based on the current configuration.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_restablecer_datos);

        registerCredentialsLauncher();

        initViews();
        // Locks to the sensor variant of the orientation the activity was created in. The device
        // may flip within portrait or within landscape but does not switch between the two.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        //Extras come either from a notification or from an internal intent
        if (getIntent().getStringExtra("notification") == null) {
            //Internal intent
            actionType = getIntent().getStringExtra("es.brasalor.mobile.restablecer.tipo");
            // With no type extra nothing starts, and the screen stays at its initial 0% state.
            if (actionType != null) {
                handleAction(actionType);
            }
        } else {
            //Intent opened from a notification
            Bundle args = getIntent().getBundleExtra("sinc_extras");
            // A notification launch shows a finished outcome: 'sinc_mensaje' becomes the label and
            // the button becomes boton_salir. No service starts and actionType stays null.
            if (args != null) {
                String text = args.getString("sinc_mensaje", null);
                // When 'sinc_error' is true the fail image is shown. Otherwise the ok image and
                // 100% are shown, and a missing flag counts as false.
                boolean morePending = args.getBoolean("sinc_error", false);
                globalLabelView.setText(text);
                if (morePending) {
                    connectionImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.anim_connecting_fail));
                } else {
                    connectionImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.anim_connecting_ok));
                    globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                }
                cancelButton.setText(getString(R.string.boton_salir));
            }
        }
        // On recreation the saved texts overwrite what the branch above wrote. A missing key gives
        // null, which setText shows as empty text.
        if (savedInstanceState != null) {
            autoExit = savedInstanceState.getBoolean("autoexit", false);
            globalPercentView.setText(savedInstanceState.getString("progreso_global_porcentaje"));
            globalLabelView.setText(savedInstanceState.getString("progreso_global_label"));
            processPercentView.setText(savedInstanceState.getString("progreso_proceso_porcentaje"));
            processLabelView.setText(savedInstanceState.getString("progreso_proceso_label"));
        } else {
            // The 'autoexit' intent extra is read only on first creation. After recreation the
            // value from saved state is used instead.
            autoExit = getIntent().getBooleanExtra("autoexit", false);
        }

        // A single receiver instance is registered under three filters, one per result action.
        resultReceiver = new ActDatosRestablecer.SyncResultReceiver();
        IntentFilter resultFilter = new IntentFilter("es.brasalor.mobile.service.restablecer.resultado");
        IntentFilter resultFilter2 = new IntentFilter("es.brasalor.mobile.service.importar.resultado");
        IntentFilter resultFilter3 = new IntentFilter("es.brasalor.mobile.service.sincronizacion.resultado");

        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,resultFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,resultFilter2);
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,resultFilter3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One unregister call removes all three filter registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    /**
     * The Up arrow leaves the same way as Back. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitScreen();
            return true;
        }
        return  super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keep-screen-on is dropped whenever the activity leaves the foreground. onResume sets it
        // again only while AppFlags.syncPending is set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Brings the display up to date on every return to the foreground. While AppFlags.syncPending
     * is set it keeps the screen on and restarts the animations. Otherwise it repeats the
     * notification-result display from onCreate, so a notification launch shows its outcome both
     * on creation and on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppFlags.syncPending) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            connectingAnimation.start();
            backgroundAnimation.start();
        } else {
            //Show the result carried by a notification intent, if any
            Bundle args = getIntent().getBundleExtra("sinc_extras");
            // Same rendering as the notification branch in onCreate. With no 'sinc_extras' bundle
            // the current display is left as it is.
            if (args != null) {
                String text = args.getString("sinc_mensaje", null);
                boolean morePending = args.getBoolean("sinc_error", false);
                globalLabelView.setText(text);
                if (morePending) {
                    connectionImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.anim_connecting_fail));
                } else {
                    connectionImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.anim_connecting_ok));
                    globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                }
                cancelButton.setText(getString(R.string.boton_salir));
            }
        }
    }

    /**
     * Saves the four texts as displayed, so the percentages are stored already formatted and
     * restored without formatting again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("autoexit", autoExit);
        outState.putString("progreso_global_label", globalLabelView.getText().toString());
        outState.putString("progreso_global_porcentaje", globalPercentView.getText().toString());
        outState.putString("progreso_proceso_label", processLabelView.getText().toString());
        outState.putString("progreso_proceso_porcentaje", processPercentView.getText().toString());
    }

    /**
     * Creates a fresh progress receiver each time the activity becomes visible and registers it
     * for the three progress actions.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogReporter.logInfo("ActDatosRestablecer", "onStart");
        progressReceiver = new ActDatosRestablecer.SyncProgressReceiver();
        IntentFilter progressFilter = new IntentFilter("es.brasalor.mobile.service.restablecer.estado");
        IntentFilter progressFilter2 = new IntentFilter("es.brasalor.mobile.service.importar.estado");
        IntentFilter progressFilter3 = new IntentFilter("es.brasalor.mobile.service.sincronizacion");

        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver,progressFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver,progressFilter2);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver,progressFilter3);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogReporter.logInfo("ActDatosRestablecer", "onStop");
        // Matches the onStart registration. From here until the next onStart, progress broadcasts
        // are not received, but results still arrive through resultReceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Updates the progress display from broadcasts. Its result branches follow the same
     * code-to-text mapping as SyncResultReceiver, except that 9004, 9001 and 9002 are not listed
     * here and fall to its default branch.
     */
    private class SyncProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "es.brasalor.mobile.service.importar.estado":
                    case "es.brasalor.mobile.service.restablecer.estado":
                    case "es.brasalor.mobile.service.sincronizacion": {
                        // Senders must attach the 'tratar_datos_progreso' bundle, because b is
                        // dereferenced directly.
                        Bundle b = intent.getBundleExtra("tratar_datos_progreso");
                        String text1 = b.getString("progreso_global_label");
                        // Missing percentages read as 0, so a bundle that carries only labels
                        // shows 0%.
                        int percent = b.getInt("progreso_global_porcentaje", 0);
                        String text3 = b.getString("progreso_proceso_label");
                        int process_percent = b.getInt("progreso_proceso_porcentaje", 0);
                        globalLabelView.setText(text1);
                        globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), percent));
                        // A null process label hides the per-process row. Any non-null label, even
                        // an empty one, shows the row with its percentage.
                        if (text3 == null) {
                            processLabelView.setVisibility(View.GONE);
                            processPercentView.setVisibility(View.GONE);
                        } else {
                            processLabelView.setText(text3);
                            processPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), process_percent));
                            processLabelView.setVisibility(View.VISIBLE);
                            processPercentView.setVisibility(View.VISIBLE);
                        }
                        // A progress broadcast arriving while the button reads boton_salir returns
                        // the screen to its running state. The button becomes boton_cancelar and
                        // the animations restart, so the next click asks to cancel instead of
                        // leaving.
                        if (cancelButton.getText().equals(getString(R.string.boton_salir))) {
                            cancelButton.setText(getString(R.string.boton_cancelar));
                            connectingAnimation.start();
                            backgroundAnimation.start();
                        }
                        break;
                    }
                    case "es.brasalor.mobile.service.sincronizacion.resultado":
                    case "es.brasalor.mobile.service.importar.resultado":
                    case "es.brasalor.mobile.service.restablecer.resultado": {
                        processLabelView.setVisibility(View.GONE);
                        processPercentView.setVisibility(View.GONE);
                        connectingAnimation.stop();
                        backgroundAnimation.stop();
                        int result = intent.getIntExtra("tratar_datos_resultado", 0);
                        String desc = intent.getStringExtra("tratar_datos_mensaje");
                        switch (result) {
                            // These codes share the dialog_mensaje_cancelado text and the fail
                            // image.
                            case 205:
                            case 804:
                            case 904:
                            case 306:
                            case 504:
                            case 604:
                            case 704:
                                globalLabelView.setText(getString(R.string.dialog_mensaje_cancelado));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 201:
                                globalLabelView.setText(getString(R.string.dialog_restablecer_datos_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 202:
                                desc = getString(R.string.dialog_restablecer_datos_mensaje_fail) + "\n\n" + desc;
                                globalLabelView.setText(desc);
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 203:
                                desc = getString(R.string.dialog_error_conexion_servidor) + "\n\n" + desc;
                                globalLabelView.setText(desc);
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 305:
                            case 503:
                            case 603:
                            case 703:
                            case 9003:
                                globalLabelView.setText(getString(R.string.dialog_servicio_timeout));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 301:
                            case 303:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 302:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_ok_errores));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 304:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 2001:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_denegado));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 2002:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_expulsado));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 2003:
                                MessageDialog dialog = MessageDialog.newInstance(getString(R.string.dialog_conflicto_cuenta_titulo),
                                        getString(R.string.dialog_conflicto_cuenta_mensaje),
                                        getString(R.string.boton_si),
                                        getString(R.string.boton_no),
                                        null, null, "dialog_conflicto_cuenta");
                                dialog.setListener(ActDatosRestablecer.this);
                                dialog.show(getSupportFragmentManager(), "dialog_conflicto_cuenta");
                                break;
                            case 2004:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_desactivado));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 1002:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_fail_conexion));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 1004:
                                globalLabelView.setText(getString(R.string.info_sin_conexion_internet));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 801:
                                globalLabelView.setText(getString(R.string.dialog_importar_clientes_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 802:
                                globalLabelView.setText(getString(R.string.dialog_importar_clientes_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 901:
                                globalLabelView.setText(getString(R.string.dialog_importar_articulos_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 902:
                                globalLabelView.setText(getString(R.string.dialog_importar_articulos_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 601:
                                globalLabelView.setText(getString(R.string.dialog_importar_historial_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 602:
                                globalLabelView.setText(getString(R.string.dialog_importar_historial_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            // With autoExit set, the text is skipped: notifications 846 and 1005
                            // are cancelled and the screen closes, as in SyncResultReceiver.
                            case 701:
                                if (!autoExit) {
                                    globalLabelView.setText(getString(R.string.dialog_importar_documentos_mensaje_ok));
                                    globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                    connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                } else {
                                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    if (manager != null) {
                                        manager.cancel(846);
                                        manager.cancel(1005);
                                    }
                                    exitScreen();
                                }
                                break;
                            case 702:
                                globalLabelView.setText(getString(R.string.dialog_importar_documentos_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 501:
                                globalLabelView.setText(getString(R.string.dialog_importar_imagenes_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 502:
                                globalLabelView.setText(R.string.dialog_importar_imagenes_mensaje_fail);
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 10021:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_fail_conexion_parametros));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 1005:
                                globalLabelView.setText(getString(R.string.dialog_sync_error_fecha_dispositivo_mensaje));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            // Unlisted codes show info_error_desconocido, a colon and the number.
                            default:
                                String general = getString(R.string.info_error_desconocido) + ": " + result;
                                globalLabelView.setText(general);
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                        }
                        // The same closing steps as in SyncResultReceiver run after every code.
                        cancelButton.setText(getString(R.string.boton_salir));
                        getIntent().removeExtra("es.brasalor.mobile.restablecer.tipo");
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns a finished run into its final display. The result code selects a text and an ok or
     * fail image, and success codes also show 100%. The closing steps after the switch then run
     * for every code, including unknown ones.
     */
    private class SyncResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // All three result actions share one handler, so the code, not the action, decides
                // what is shown.
                switch (action) {
                    case "es.brasalor.mobile.service.importar.resultado":
                    case "es.brasalor.mobile.service.restablecer.resultado":
                    case "es.brasalor.mobile.service.sincronizacion.resultado": {
                        // The process row is hidden and both animations are stopped before the
                        // code is read.
                        processLabelView.setVisibility(View.GONE);
                        processPercentView.setVisibility(View.GONE);
                        connectingAnimation.stop();
                        backgroundAnimation.stop();
                        // A broadcast without the code extra reads as 0. No case matches 0, so it
                        // falls to the default branch and shows info_error_desconocido followed by
                        // ': 0'.
                        int result = intent.getIntExtra("tratar_datos_resultado", 0);
                        String desc = intent.getStringExtra("tratar_datos_mensaje");
                        // Each case below sets the label and swaps the image. Only success codes
                        // also set the percentage to 100.
                        switch (result) {
                            case 205:
                            case 804:
                            case 904:
                            case 306:
                            case 504:
                            case 604:
                            case 704:
                            // These eight codes share the dialog_mensaje_cancelado text and the
                            // fail image.
                            case 9004:
                                globalLabelView.setText(getString(R.string.dialog_mensaje_cancelado));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 201:
                                globalLabelView.setText(getString(R.string.dialog_restablecer_datos_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            // Codes 202 and 203 build the label from a resource text, a blank line
                            // and the service's 'tratar_datos_mensaje'. If that extra is missing,
                            // string concatenation appends the word null.
                            case 202:
                                desc = getString(R.string.dialog_restablecer_datos_mensaje_fail) + "\n\n" + desc;
                                globalLabelView.setText(desc);
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 203:
                                desc = getString(R.string.dialog_error_conexion_servidor) + "\n\n" + desc;
                                globalLabelView.setText(desc);
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            // These five codes share the dialog_servicio_timeout text and the fail
                            // image.
                            case 305:
                            case 503:
                            case 603:
                            case 703:
                            case 9003:
                                globalLabelView.setText(getString(R.string.dialog_servicio_timeout));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            // 301 and 303 share one text with 100%. 302 shows the ok image but
                            // leaves the percentage unchanged.
                            case 301:
                            case 303:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 302:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_ok_errores));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 304:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 2001:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_denegado));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 2002:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_expulsado));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            // 2003 changes neither the label nor the image. It shows a Yes/No
                            // dialog whose id 'dialog_conflicto_cuenta' routes Yes to the
                            // credentials flow in onPositive and No to exitScreen. The button
                            // still becomes boton_salir below.
                            case 2003:
                                MessageDialog dialog = MessageDialog.newInstance(getString(R.string.dialog_conflicto_cuenta_titulo),
                                        getString(R.string.dialog_conflicto_cuenta_mensaje),
                                        getString(R.string.boton_si),
                                        getString(R.string.boton_no),
                                        null, null, "dialog_conflicto_cuenta");
                                dialog.setListener(ActDatosRestablecer.this);
                                dialog.show(getSupportFragmentManager(), "dialog_conflicto_cuenta");
                                break;
                            case 2004:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_desactivado));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            // Each pair from here on is ok/fail. The ok code shows its text, 100%
                            // and the ok image, while the fail code shows only its text and the
                            // fail image.
                            case 801:
                                globalLabelView.setText(getString(R.string.dialog_importar_clientes_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 802:
                                globalLabelView.setText(getString(R.string.dialog_importar_clientes_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 901:
                                globalLabelView.setText(getString(R.string.dialog_importar_articulos_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 902:
                                globalLabelView.setText(getString(R.string.dialog_importar_articulos_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 601:
                                globalLabelView.setText(getString(R.string.dialog_importar_historial_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 602:
                                globalLabelView.setText(getString(R.string.dialog_importar_historial_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            // With autoExit set, the success text is skipped: notifications 846
                            // and 1005 are cancelled and the screen closes. The steps after the
                            // switch still run on the finishing activity.
                            case 701:
                                if (!autoExit) {
                                    globalLabelView.setText(getString(R.string.dialog_importar_documentos_mensaje_ok));
                                    globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                    connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                } else {
                                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    if (manager != null) {
                                        manager.cancel(846);
                                        manager.cancel(1005);
                                    }
                                    exitScreen();
                                }
                                break;
                            case 702:
                                globalLabelView.setText(getString(R.string.dialog_importar_documentos_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 501:
                                globalLabelView.setText(getString(R.string.dialog_importar_imagenes_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 502:
                                // setText with a resource id resolves the string itself, with the
                                // same result as getString.
                                globalLabelView.setText(R.string.dialog_importar_imagenes_mensaje_fail);
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 9001:
                                globalLabelView.setText(getString(R.string.dialog_importar_ordenes_trabajo_mensaje_ok));
                                globalPercentView.setText(String.format(getString(R.string.format_restablecer_porcentaje), 100));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_ok));
                                break;
                            case 9002:
                                globalLabelView.setText(getString(R.string.dialog_importar_ordenes_trabajo_mensaje_fail));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 1002:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_fail_conexion));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 1004:
                                globalLabelView.setText(getString(R.string.info_sin_conexion_internet));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 10021:
                                globalLabelView.setText(getString(R.string.dialog_sincronizacion_mensaje_fail_conexion_parametros));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            case 1005:
                                globalLabelView.setText(getString(R.string.dialog_sync_error_fecha_dispositivo_mensaje));
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                            // Any unlisted code shows info_error_desconocido, a colon and the
                            // number. For example, code 42 gives that text followed by ': 42'.
                            default:
                                String general = getString(R.string.info_error_desconocido) + ": " + result;
                                globalLabelView.setText(general);
                                connectionImageView.setImageDrawable(ContextCompat.getDrawable(ActDatosRestablecer.this, R.drawable.anim_connecting_fail));
                                break;
                        }
                        // Ending every result on boton_salir makes the next click leave instead of
                        // asking to cancel. A later progress broadcast can switch it back.
                        cancelButton.setText(getString(R.string.boton_salir));
                        // With the type extra removed, code that later reads it from getIntent()
                        // finds no action to start.
                        getIntent().removeExtra("es.brasalor.mobile.restablecer.tipo");
                        // The run is over, so the screen may turn off again.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                }
            }
        }
    }
}
