/*
 * Background work that closes the user's session on the server when a pending-logout flag is set
 * in the settings. It posts the stored token and program code to the logout endpoint. A non-zero
 * success field clears the flag and token and resets preferences. A zero or unreadable success
 * field ends the work as failed, and a null response asks WorkManager to retry.
 */
package es.brasalor.mobile.service.auth;

import android.content.ContentValues;
import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;

import es.brasalor.mobile.R;

import app.http.HttpConnection;

import app.prefs.AppSettings;

public class CerrarSesionWorker extends Worker {
    public CerrarSesionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context mContext = getApplicationContext();
        AppSettings appSettings = AppSettings.getInstance(mContext);

        // With no logout pending, the worker reports success so nothing is rescheduled.
        if (!appSettings.isCloseSessionOnConnect()) {
            return Result.success();
        }

        ContentValues values = new ContentValues();
        values.put("token", appSettings.getUserToken());
        values.put("cod_programa", mContext.getString(R.string.CODIGO_PROGRAMA));

        String url = mContext.getString(R.string.RUTA_SERVIDOR) + mContext.getString(R.string.RUTA_SERVER_UNLOGIN);

        HttpConnection httpConnection = new HttpConnection();
        JsonObject jsonResponse = httpConnection.sendRequest(url, "POST", values, 10000, 30000, mContext);

        if (jsonResponse != null) {
            try {
                // If the success field is absent, get returns null and the call throws, which the
                // catch below turns into failure.
                if (jsonResponse.get("success").getAsInt() != 0) {
                    appSettings.setCloseSessionOnConnect(false);
                    appSettings.setUserToken("");

                    appSettings.resetPreferences();
                } else {
                    return Result.failure();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return Result.failure();
            }

            return Result.success();
        }

        // No response from the server: try again later
        return Result.retry();
    }
}
