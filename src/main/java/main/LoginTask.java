/*
 * Calls AuthFunctions.login in doInBackground and copies its outcome into a new Bundle.
 * onPostExecute then sends that Bundle as a Message to the given Handler on the UI thread. Exactly
 * one of ERR_MSG or LOK_MSG is set: the connection flag is checked first, then the token.
 */
package main;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import auth.AuthFunctions;
import es.brasalor.mobile.R;

/**
 * The login task of ActLogin: logs in against the login server off the UI thread and hands the
 * result to the screen's handler. The message data holds ERR_MSG on failure; on success LOK_MSG,
 * the account name and type, the token and the user's codes, password and installation number.
 */
public class LoginTask extends AsyncTask<Void, Void, Bundle> {
    private final Handler handler;
    private final Context context;
    private final String companyCode;
    private final String userCode;
    private final String userPass;
    private final String accountType;
    private final int installNumber;

    public LoginTask(Handler handler, Context context, String companyCode, String userCode, String userPass, String accountType, int installNumber) {
        this.handler = handler;
        // Only the application context is kept, so the task holds no Activity. Strings are still
        // read from it on the background thread.
        this.context = context.getApplicationContext();
        this.companyCode = companyCode;
        this.userCode = userCode;
        this.userPass = userPass;
        this.accountType = accountType;
        this.installNumber = installNumber;
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        Bundle login = AuthFunctions.login(context, companyCode, userCode, userPass, installNumber, null);
        Bundle data = new Bundle();
        String token = login.getString("cuenta_token");
        // Connection is tested before the token. An offline result therefore reports the
        // no-connection message even though its token is also null.
        if (!login.getBoolean("conexion")) {
            data.putString("ERR_MSG", context.getString(R.string.toast_login_sin_conexion));
        } else if (token == null) {
            data.putString("ERR_MSG", context.getString(R.string.toast_login_error));
        } else {
            String name = login.getString("user_nombre");
            data.putString("LOK_MSG", context.getString(R.string.toast_login_correcto));
            // When the server returns no user name, the account is named after the user code
            // instead.
            data.putString(AccountManager.KEY_ACCOUNT_NAME, name != null ? name : userCode);
            data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            data.putString(AccountManager.KEY_AUTHTOKEN, token);
            data.putString("USER_CODI", userCode);
            data.putString("USER_PASS", userPass);
            // The installation number comes from the login result, not from the installNumber
            // passed in. A missing key yields 0.
            data.putInt("USER_NUMI", login.getInt("cuenta_numinstalacion"));
            data.putString("USER_EMPR", companyCode);
        }
        return data;
    }

    @Override
    protected void onPostExecute(Bundle data) {
        // obtainMessage takes a pooled Message bound to this handler. The data reaches the
        // handler's own thread.
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
    }
}
