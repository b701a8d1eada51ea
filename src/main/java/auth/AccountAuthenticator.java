/*
 * Android account authenticator for the app's single account type, which the system calls to add
 * an account, fetch an auth token or refresh credentials. addAccount and updateCredentials hand
 * back an intent for ActLogin. getAuthToken first returns the token cached by AccountManager.
 * Without one, it tries a silent re-login through AuthFunctions.login using the stored password
 * and the AppSettings codes, and it falls back to the ActLogin intent only when neither gives a
 * token.
 */
package auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.prefs.AppSettings;

import es.brasalor.mobile.R;
import es.brasalor.mobile.home.ui.ActLogin;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) {

        // Counts accounts of the type named by R.string.ACCOUNT_TYPE, not the accountType
        // argument, so only one account of this app can be added. When one already exists, the
        // caller gets error code 10000 and a localized message instead of a login intent.
        final Account[] accountsByType = AccountManager.get(context).getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));
        final Bundle result = new Bundle();

        if(accountsByType.length > 0) {
            result.putInt(AccountManager.KEY_ERROR_CODE, 10000);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.toast_login_solo_una_cuenta));
        } else {
            // Crear una nueva cuenta
            Intent intent = new Intent(context, ActLogin.class);
            // IS_ADDING_ACCOUNT true marks a new account for ActLogin; the authenticator response
            // and requested token type are passed along with it.
            intent.putExtra("IS_ADDING_ACCOUNT", true);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            intent.putExtra("authType", authTokenType);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;

    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account,
                                     Bundle options) {
        // Returns null without building a bundle or calling the response; the other null-returning
        // callbacks below do the same.
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account,
                               String authTokenType,
                               Bundle options) {

        // Extraer el token de la cuenta, si existe
        final AccountManager accountManager = AccountManager.get(context);
        // peekAuthToken only reads the AccountManager cache and makes no network call, so a null
        // or empty value sends control into the re-login branch.
        String authToken = accountManager.peekAuthToken(account, authTokenType);

        // USER_NUMI user data must hold a decimal integer string, since Integer.parseInt throws
        // for null or non-numeric values before any bundle is built. The value is returned beside
        // the token and passed to login as the installation number.
        int account_numi = Integer.parseInt(accountManager.getUserData(account, "USER_NUMI"));
        String password;

        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

        if (!TextUtils.isEmpty(authToken)) {
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            result.putInt("USER_NUMI", account_numi);
        } else {
            // Volver a autenticar con la contraseña guardada
            password = accountManager.getPassword(account);

            if(password != null) {
                AppSettings appSettings = AppSettings.getInstance(context);
                // Re-login takes the company and user codes from AppSettings rather than from the
                // account's user data. The null last argument means no token_old is sent.
                Bundle bundleLogin = AuthFunctions.login(context, appSettings.getCompanyCode(), appSettings.getUserCode(), password, account_numi, null);
                authToken = bundleLogin.getString("cuenta_token");

                // If the login fails, cuenta_token is null, and the login dialog below is returned instead.
                if (!TextUtils.isEmpty(authToken)) {
                    // Caching the new token under the requested type lets the next call return
                    // from the peekAuthToken branch.
                    accountManager.setAuthToken(account, authTokenType, authToken);
                    result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                    result.putInt("USER_NUMI", account_numi);
                }
            }
            // Reached both when no password is stored and when login gave no token. The bundle
            // then holds account name and type plus KEY_INTENT, but no KEY_AUTHTOKEN.
            if (TextUtils.isEmpty(authToken)) {
                // Invoke the login dialog
                final Intent intent = new Intent(context, ActLogin.class);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                intent.putExtra("authType", authTokenType);
                result.putParcelable(AccountManager.KEY_INTENT, intent);
            }
        }

        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account,
                              String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account,
                                    String authTokenType,
                                    Bundle options) {
        AccountManager accountManager = AccountManager.get(context);

        // This intent always asks for "Full access", whatever authTokenType was requested, and
        // matches the one built by buildLoginIntent, save for the authenticator response.
        Intent loginIntent = new Intent(context, ActLogin.class);
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        loginIntent.putExtra("authType", "Full access");
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        loginIntent.putExtra("accountNomUsuario", account.name);
        // Pre-fills ActLogin with the account name and the USER_CODI and USER_EMPR user data.
        // IS_ADDING_ACCOUNT false marks a re-login of the existing account, not the addAccount
        // flow.
        loginIntent.putExtra("accountCodUsuario", accountManager.getUserData(account, "USER_CODI"));
        loginIntent.putExtra("accountCodEmpresa", accountManager.getUserData(account, "USER_EMPR"));
        loginIntent.putExtra("IS_ADDING_ACCOUNT", false);

        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, loginIntent);

        return result;
    }
}
