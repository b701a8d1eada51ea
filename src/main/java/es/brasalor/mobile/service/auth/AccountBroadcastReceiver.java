/*
 * Reacts to the system's account-removed and accounts-changed broadcasts by checking whether any
 * account of the app's configured type is still registered. If none is left, it writes a warning
 * to the log helpers and then, on a separate thread, writes another entry, uploads the log file
 * and logs the user out.
 */
package es.brasalor.mobile.service.auth;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.brasalor.mobile.R;

import app.log.LogReporter;

import auth.AuthFunctions;

public class AccountBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "android.accounts.action.ACCOUNT_REMOVED":
            case "android.accounts.LOGIN_ACCOUNTS_CHANGED":
                AccountManager accountManager = AccountManager.get(context);
                // Both actions are handled alike. The logout path runs only when the count of
                // accounts of the app's type is zero, so a change that still leaves one such
                // account does nothing.
                if (accountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE)).length == 0) {
                    LogReporter.logInfo(AccountBroadcastReceiver.class.getSimpleName(), "Se ha eliminado la cuenta desde Ajustes");
                    LogReporter.logCrashlyticsMessage("Se ha eliminado la cuenta desde Ajustes");

                    LogReporter.writeLogEntry(context, AccountBroadcastReceiver.class.getSimpleName(), "WARNING", "Se ha eliminado la cuenta desde Ajustes");

                    // Upload and logout run on a new thread, so onReceive returns without waiting
                    // for them. The thread uses the captured final context, and any exception it
                    // hits is printed and swallowed.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                LogReporter.writeLogEntry(context, AccountBroadcastReceiver.class.getSimpleName(), "WARNING", "Cerrando sesión...");

                                LogReporter.uploadLogFile(context, false);

                                AuthFunctions.logout(context, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }
        }
    }
}
