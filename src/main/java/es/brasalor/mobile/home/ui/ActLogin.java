/*
 * Collects company code, user code and password, runs a LoginTask in the background and, on
 * success, stores or updates an Android account before moving on. attemptLogin locks the form and
 * passes a Handler to LoginTask. The handler callback unlocks the form and, when the returned data
 * has no ERR_MSG extra, hands it to finishLogin. finishLogin adds a new account or updates the
 * first existing one of the app's type, then starts ActMain, returns a result to the caller, or
 * starts ActDatosRestablecer. When the account authenticator launches this screen, its response is
 * kept until finish answers it with resultBundle or with a cancel error.
 */
package es.brasalor.mobile.home.ui;

import app.dialog.MessageDialog;
import app.log.LogReporter;
import main.LoginTask;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.ScreenTools;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import es.brasalor.mobile.R;
import es.brasalor.mobile.settings.ui.ActConfiguracion;
import es.brasalor.mobile.settings.ui.ActDatosRestablecer;
import es.brasalor.mobile.ui.widget.scalablevideoview.ScalableVideoView;

import java.io.IOException;

public class ActLogin extends AppCompatActivity {

	private final String logTag = "ActLogin";

	private AccountManager accountManager;

	/**
	 * Codes passed in the launching intent. When one is non-null, its field is filled and locked,
	 * and the login callback leaves that field disabled after each attempt.
	 */
	private String presetUserCode, presetCompanyCode;

	// Dialogo progreso
	private ProgressBar progressBar;

	// Controles
	private EditText companyCodeInput;
	private EditText userCodeInput;
	private EditText passwordInput;
	private Button loginButton;
	private ScalableVideoView loginVideo;

	// El tipo de autenticación
	private String authType;

	// Actividad desde la que se ha lanzado el login
	private String desdeActivity;

	/**
	 * Set only when the launching intent carries KEY_ACCOUNT_AUTHENTICATOR_RESPONSE. finish
	 * answers it once and then clears it, so a later finish does not answer again.
	 */
	private AccountAuthenticatorResponse authenticatorResponse = null;
	/**
	 * Filled only on the return-result path of finishLogin. If it is still null when finish runs,
	 * the authenticator is told the request was canceled.
	 */
	private Bundle resultBundle = null;
	
	private void bindViews() {

		progressBar = (ProgressBar) findViewById(R.id.pbCargando);

		companyCodeInput = (EditText) findViewById(R.id.etCodEmpresa);
		userCodeInput = (EditText) findViewById(R.id.etCodUsuario);
		passwordInput = (EditText) findViewById(R.id.etPassUsuario);
		passwordInput.setTypeface(Typeface.DEFAULT);

		loginButton = (Button) findViewById(R.id.btnIniciarSesion);

		TextView loginNuevaCuenta = (TextView) findViewById(R.id.tvLoginSinCuenta);
		loginNuevaCuenta.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageDialog dialog;
				// On devices with telephony the dialog gets a neutral button that opens the
				// dialer. Otherwise no neutral label is passed, leaving only the web and cancel
				// buttons.
				if (LocaleUtils.hasSystemFeature(getApplicationContext(), PackageManager.FEATURE_TELEPHONY)) {
					dialog = MessageDialog.newInstance(
						getString(R.string.dialog_login_nueva_cuenta_titulo),
						String.format(getString(R.string.dialog_login_nueva_cuenta_mensaje), "+34 000 000 000"),
						getString(R.string.dialog_login_nueva_cuenta_web),
						getString(R.string.boton_cancelar),
						getString(R.string.dialog_login_nueva_cuenta_llamar),
						null,
						"dialog_nueva_cuenta"
					);
				} else {
					dialog = MessageDialog.newInstance(
						getString(R.string.dialog_login_nueva_cuenta_titulo),
						String.format(getString(R.string.dialog_login_nueva_cuenta_mensaje), "+34 000 000 000"),
						getString(R.string.dialog_login_nueva_cuenta_web),
						getString(R.string.boton_cancelar),
						null,
						null,
						"dialog_nueva_cuenta"
					);
				}
				// The listener is attached before show, so taps on any button reach these
				// callbacks.
				dialog.setListener(new MessageDialog.ButtonListener() {

					@Override
					public void onPositive(String customTag, Bundle data) {
						try {
							// Opens the URL held in the url_query string resource. Any failure,
							// such as no app able to handle the view intent, is only printed.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_query)));
							startActivity(browserIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onNeutral(String customTag, Bundle data) {
						try {
							// ACTION_DIAL only prefills the dialer and does not place the call.
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							callIntent.setData(Uri.parse("tel:+34 000 000 000"));
							startActivity(callIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onNegative(String customTag, Bundle data) {
						// NOP
					}
				});
				dialog.show(getSupportFragmentManager(), "dialog_nueva_cuenta");
			}
		});

		loginVideo = (ScalableVideoView) findViewById(R.id.vdLoginVideo);
		// setRawData can throw IOException. In that case the failure is only printed, and no
		// prepared listener is attached.
		try {
			loginVideo.setRawData(R.raw.bg);
			loginVideo.setVolume(0, 0);
			loginVideo.setLooping(true);
			// Playback starts only once the player reports it is prepared, and it then loops
			// muted.
			loginVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer vmp) {
					loginVideo.start();
				}
			});
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs with the result intent from either the LoginTask handler or onActivityResult. Account
	 * extras are read from that intent, while the adding and obsolete flags come from the intent
	 * that launched this activity.
	 */
	private void finishLogin(Intent intent) {

		LogReporter.logInfo(logTag, "> finishLogin");

		// Cancelamos todas las notificaciones de la aplicación
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}

		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String userCode = intent.getStringExtra("USER_CODI");
		String userPass = intent.getStringExtra("USER_PASS");
		// Defaults to 0 when the extra is missing.
		int userNum = intent.getIntExtra("USER_NUMI", 0);
		String serverId = intent.getStringExtra("USER_EMPR");
		boolean isAddingNewAccount = getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false);
		boolean isObsolete = getIntent().getBooleanExtra("IS_USUARIO_OBSOLETO", false);

		if (isAddingNewAccount) {
			LogReporter.logInfo(logTag, "> finishLogin > addAccountExplicitly");
			String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
			Account account = new Account(accountName, accountType);
			String accessToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
			Bundle userData = new Bundle();
			userData.putString("USER_CODI", userCode);
			userData.putString("USER_EMPR", serverId);
			userData.putString("USER_NUMI", Integer.toString(userNum));
			// Account user data holds only strings, so the number is stored as text. The password
			// and auth token are saved together with the new account.
			accountManager.addAccountExplicitly(account, userPass, userData);
			accountManager.setAuthToken(account, authType, accessToken);
		} else {
			LogReporter.logInfo(logTag, "> finishLogin > setPassword");
			AccountManager am = AccountManager.get(this);
			// Only the first account of the app's type is updated, and only its password,
			// USER_NUMI and token change. If no such account exists, nothing is stored and routing
			// continues.
			Account[] accounts = am.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
			int length = accounts.length;
			Account account;
			if(length > 0) {
				account = accounts[0];
				accountManager.setPassword(account, userPass);
				accountManager.setUserData(account, "USER_NUMI", Integer.toString(userNum));
				String accessToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
				accountManager.setAuthToken(account, authType, accessToken);
			}
		}

		// Example: restored, not obsolete, and launched from ActMain or ActConfiguracion starts
		// ActMain. Restored and launched from anywhere else, or with desdeActivity null, returns
		// RESULT_OK. Not restored, or obsolete, opens the data restore screen.
		if (AppSettings.getInstance(getApplicationContext()).isRestored() && !isObsolete) {
			// Si AppSetting.isRestored() = true entonces se continua la
			// ejecución ya logeado y se lanza el ActMain
			// o se continua a la actividad previa
			if(desdeActivity != null && (desdeActivity.equals(ActMain.class.getSimpleName())
				|| desdeActivity.equals(ActConfiguracion.class.getSimpleName()))){
				Intent main = new Intent(this, ActMain.class);
				startActivity(main);
				overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
			}else{
				// Keeps the extras so finish can pass them to the authenticator response. Also
				// sets RESULT_OK for a caller that started this screen for a result.
				setResultBundle(intent.getExtras());
				this.setResult(RESULT_OK, intent);
				overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			}
		} else {
			// Si AppSetting.isRestored() = false significa que esta iniciando
			// por primera vez la aplicación o se restauraron los datos. Hay que
			// descargar los datos maestros
			Intent restore = new Intent(this, ActDatosRestablecer.class);
			restore.putExtra("es.brasalor.mobile.restablecer.tipo", "es.brasalor.mobile.service.action.restablecer");
			// REORDER_TO_FRONT brings an existing instance of the restore activity forward instead
			// of creating a second one.
			restore.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(restore);
			overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
		}
		// Every path reaches this call, which also answers any pending authenticator response.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		accountManager = AccountManager.get(getBaseContext());

		// En esta clase de pantalla se fuerza la orientación vertical
		if (ScreenTools.getScreenSizeClass(this) == 21) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// Obteniendo la respuesta del autenticador del Intent
		Parcelable partelable =	getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		authenticatorResponse = (AccountAuthenticatorResponse) partelable;
		// Activando el flag que indicará al authenticator que la solicitud está
		// continua y que debe esperar por LOGIN exitoso o falla
		if (authenticatorResponse != null) {
			authenticatorResponse.onRequestContinued();
		}

		bindViews();

		// Obteniendo el usuario predeterminado que viene en el Intent
		presetUserCode = getIntent().getStringExtra("accountCodUsuario");
		presetCompanyCode = getIntent().getStringExtra("accountCodEmpresa");

		// Recuperando el tipo de autenticación preconfigurado
		authType = getIntent().getStringExtra("authType");
		// Falls back to a fixed token type, so setAuthToken in finishLogin always receives a
		// non-null type.
		authType = authType == null ? "Full access" : authType;

		if(presetUserCode != null) {
			userCodeInput.setText(presetUserCode);
			userCodeInput.setEnabled(false);
		}
		if(presetCompanyCode != null) {
			companyCodeInput.setText(presetCompanyCode);
			companyCodeInput.setEnabled(false);
		}
		// Focus goes straight to the password only when both codes are preset and locked.
		if(presetUserCode != null && presetCompanyCode != null){
			passwordInput.requestFocus();
		}

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});

		// Paired with onSaveInstanceState, which writes the same key.
		if (savedInstanceState != null) {
			//La actividad se esta reconstruyendo después de un cambio de configuración, la recuperamos del estado guardado
			desdeActivity = savedInstanceState.getString("desde_activity", null);
		} else {
			desdeActivity = getIntent().getStringExtra("desde_activity");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with RESULT_OK passes data straight to finishLogin, so data must be
		// non-null and carry the account extras that finishLogin reads.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			finishLogin(data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Because resultBundle is still null unless a login finished, finish reports cancellation
		// to any authenticator response.
		this.setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	/**
	 * Reads the three inputs once, disables the form, and starts LoginTask with a Handler bound to
	 * the calling thread's looper. handlerCallback runs when a message reaches that handler.
	 */
	@SuppressLint("HandlerLeak")
	private void attemptLogin() {

		String companyCode = companyCodeInput.getText().toString();
		final String userCode = userCodeInput.getText().toString();
		final String userPass = passwordInput.getText().toString();
		String accountType = getString(R.string.ACCOUNT_TYPE);

		Handler.Callback handlerCallback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				
				Bundle data = msg.getData();

				// Wraps the message data in an Intent so finishLogin can read it as extras.
				Intent res = new Intent();
				res.putExtras(data);
				progressBar.setVisibility(View.INVISIBLE);
				passwordInput.setEnabled(true);

				// Preset fields stay disabled, because their values came from the caller.
				if(presetUserCode == null){
					userCodeInput.setEnabled(true);
				}

				if(presetCompanyCode == null){
					companyCodeInput.setEnabled(true);
				}
				
				loginButton.setText(getString(R.string.btnIniciarSesion));
				loginButton.setEnabled(true);

				// An ERR_MSG extra means failure: the form is already re-enabled for another try
				// and nothing is stored. Otherwise LOK_MSG is shown and finishLogin runs.
				if (res.hasExtra("ERR_MSG")) {
					// Ha habido un error
					Toast toast = Toast.makeText(getBaseContext(),
							res.getStringExtra("ERR_MSG"),
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// Todo OK, continuamos
					Toast toast = Toast.makeText(getBaseContext(),
							res.getStringExtra("LOK_MSG"),
							Toast.LENGTH_SHORT);
					toast.show();
					// Y terminamos
					finishLogin(res);
				}
				// Returning false lets the Handler's own handleMessage run too, which does nothing
				// for a plain Handler.
				return false;
			}
		};
		// Configuramos el modo cargando y lanzamos el login
		progressBar.setVisibility(View.VISIBLE);
		companyCodeInput.setEnabled(false);
		userCodeInput.setEnabled(false);
		passwordInput.setEnabled(false);
		loginButton.setEnabled(false);
		// The label is cleared while busy and restored in the callback.
		loginButton.setText("");

		Handler handler = new Handler(handlerCallback);
		// Defaults to 0 when the launching intent has no installation number.
		int accountNum = getIntent().getIntExtra("accountNumInstalacion", 0);
		new LoginTask(handler, this, companyCode, userCode, userPass, accountType, accountNum).execute();
	}
	
	@Override
	public void finish() {
		// Overridden so that every way of closing the screen, including back, answers the
		// authenticator before the activity ends.
		if (authenticatorResponse != null) {
			if (this.resultBundle != null) {
				authenticatorResponse.onResult(this.resultBundle);
			} else {
				authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			authenticatorResponse = null;
		}
		super.finish();
	}

	public final void setResultBundle(Bundle res) {
		resultBundle = res;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loginVideo != null && loginVideo.isPlaying()) {
			try {
				loginVideo.pause();
				loginVideo.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the launching screen name after recreation, when it reads saved
		// state instead of the intent.
		outState.putString("desde_activity", desdeActivity);
	}
}
