/*
 * Signs the user in to Google with the drive.file scope and email, builds a DriveRepository for
 * the account, and finishes with RESULT_OK. onCreate registers both result launchers first, then
 * wires two buttons. The sign-in button either launches the Google sign-in screen or, when an
 * account is already cached, reuses it. In that second case, a recovery intent passed in by the
 * caller may be launched. The cancel button returns RESULT_CANCELED. All exits go through
 * finishWithResult, which returns an empty data Intent and plays the slide-out animation.
 */
package es.brasalor.mobile.features.work.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.drive.DriveRepository;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import es.brasalor.mobile.R;

/**
 * Activity for Google Drive sign-in and authentication.
 * 
 * This activity handles:
 * - Google Sign-In with the Drive file scope
 * - OAuth recovery when a recoverable auth exception is passed in
 * - Drive service initialization
 * 
 * On successful sign-in, initializes the Drive service and returns RESULT_OK.
 * 
 */
public class ActDriveLogin extends AppCompatActivity {

    /** Google Drive service instance. */
    private DriveRepository driveService;

    // Activity Result Launchers
    /** Launcher for OAuth recovery flow (recoverable auth exceptions). */
    private ActivityResultLauncher<Intent> recoveryLauncher;
    /** Launcher for Google Sign-In flow. */
    private ActivityResultLauncher<Intent> signInLauncher;

    /**
     * Builds Google Sign-In client with the Drive file scope.
     * 
     * @return Configured GoogleSignInClient
     */
    private GoogleSignInClient buildSignInClient() {
        // Starts from DEFAULT_SIGN_IN and adds the drive.file scope and email. The email is needed
        // because the success toast in handleSignInResult prints account.getEmail().
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();
        // The application context is used so the client holds no reference to this activity.
        return GoogleSignIn.getClient(getApplicationContext(), signInOptions);
    }

    /**
     * Handles Google Sign-In result.
     * 
     * On success, creates Drive service and finishes with RESULT_OK.
     * On failure, logs the error.
     * 
     * @param resultIntent Intent containing sign-in result
     */
    private void handleSignInResult(Intent resultIntent) {
        // The Task from the intent completes asynchronously, so the listeners below run after the
        // launcher callback has already returned.
        GoogleSignIn.getSignedInAccountFromIntent(resultIntent)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount account) {
                        // The toast string resource is used as a format pattern, with the account
                        // email as its argument.
                        String loggedAs = String.format(getString(R.string.toast_google_iniciado), account.getEmail());
                        Toast.makeText(ActDriveLogin.this, loggedAs, Toast.LENGTH_SHORT).show();
                        
                        // "appName" is passed literally as the application name for the Drive
                        // service built from this account.
                        driveService = new DriveRepository(
                                DriveRepository.createDriveService(getApplicationContext(), account, "appName"));

                        Log.d("MainActivity", "handleSignInResult: " + driveService);
                        // The activity finishes only on success. On failure it only logs, so it
                        // stays open and the user can retry or cancel.
                        finishWithResult(RESULT_OK);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("MainActivity", "Unable to sign in.", e);
                    }
                });
    }

    /**
     * Both launchers are created here, inside onCreate. AndroidX requires
     * registerForActivityResult before the activity reaches STARTED, so moving this call later
     * would throw IllegalStateException.
     */
    private void registerLaunchers() {
        // Register recovery launcher
        recoveryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any result other than RESULT_OK from the recovery screen leaves this
                        // activity open, with no toast.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            finishWithResult(RESULT_OK);
                        }
                    }
                });

        // Register sign-in launcher
        signInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Both RESULT_OK and non-null data are required, because
                        // handleSignInResult reads the account from that Intent.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            handleSignInResult(result.getData());
                        } else {
                            // On failure, every extra of the returned Intent is logged as key and
                            // value, printing "NULL" for null values, and then the error toast is
                            // shown.
                            if (result.getData() != null) {
                                Bundle info = result.getData().getExtras();
                                if (info != null) {
                                    for (String key : info.keySet()) {
                                        Log.e("MainActivity", key + " : " + (info.get(key) != null ? info.get(key) : "NULL"));
                                    }
                                }
                            }
                            Toast.makeText(ActDriveLogin.this, getString(R.string.toast_google_login_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * A fresh empty Intent is always returned as data, so callers get no account or service back
     * through the result.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode, new Intent());
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void launchSignIn() {
        // A new client is built on each launch, so the sign-in intent always carries the current
        // scope and email options.
        Intent signInIntent = buildSignInClient().getSignInIntent();
        signInIntent.putExtra("request", 650);
        signInLauncher.launch(signInIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_login);
        registerLaunchers();

        SignInButton signInButton = findViewById(R.id.btnDriveLogin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cached account skips the sign-in screen entirely.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
                if (account == null) {
                    launchSignIn();
                } else {
                    boolean recovering = false;
                    Intent intent = getIntent();
                    if (intent != null) {
                        String exceptionKey = intent.getStringExtra("exception");
                        if (exceptionKey != null) {
                            // The recovery Intent is read from the "intent" extra. It is launched
                            // only when the "exception" extra names one of the two recoverable
                            // auth exceptions; any other name falls through to an immediate
                            // RESULT_OK.
                            Intent recoveryIntent = intent.getParcelableExtra("intent");
                            if (exceptionKey.equals("UserRecoverableAuthException") ||
                                    exceptionKey.equals("UserRecoverableAuthIOException")) {
                                recoveryLauncher.launch(recoveryIntent);
                                recovering = true;
                            }
                        }
                    }
                    // The service is rebuilt even while recovery is pending. While recovery is
                    // pending, only a RESULT_OK from recovery finishes the activity; otherwise it
                    // finishes here with RESULT_OK.
                    driveService = new DriveRepository(
                            DriveRepository.createDriveService(getApplicationContext(), account, "appName"));
                    // When recovery was launched, the activity stays open and waits for the
                    // recoveryLauncher callback to finish it.
                    if (!recovering) {
                        finishWithResult(RESULT_OK);
                    }
                }
            }
        });

        // Cancel finishes at once with RESULT_CANCELED, even while sign-in or recovery has not
        // completed.
        ImageView cancelButton = findViewById(R.id.btnDriveCancelar);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(RESULT_CANCELED);
            }
        });
    }
}
