/*
 * Turns the Android sync framework on or off, or requests a one-off run, for the first account of
 * the app's account type and the fixed provider authority. enableSync and disableSync keep the
 * AppSettings auto-sync flag in step with the ContentResolver settings. They report failure by
 * returning false rather than throwing. requestManualSync does nothing when no account exists.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import app.log.LogReporter;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;

/**
 * Provee métodos estáticos para manejar las opciones de sincronización de
 * datos.
 */
public abstract class SyncManager {

	/**
	 * Solicita sincronización manual al SyncFramework
	 */
	public static void requestManualSync(Context context) {
		AccountManager mAccountManager = AccountManager.get(context);
		Account[] accounts = mAccountManager.getAccountsByType(context
				.getString(R.string.ACCOUNT_TYPE));
		// Without an account the call returns without logging or requesting anything.
		if (accounts.length > 0) {
			LogReporter.writeLogEntry(context, "SyncAdapterManejador", "INFO",
					"Sincronización manual solicitada");
			// Only the first matching account is used; any others of the same type are ignored.
			Account mAccount = accounts[0];
			Bundle settingsBundle = new Bundle();
			settingsBundle.putBoolean("sincronizacion_manual", true);
			// SYNC_EXTRAS_MANUAL makes the framework run the sync even when automatic sync is off
			// for the account; the custom flag travels in the same extras.
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			ContentResolver.requestSync(mAccount,
			        "es.brasalor.mobile.service.sync.provider", settingsBundle);
		}
	}

	/**
	 * Activa la sincronización automática
	 * @return indica si el Service Sync se activó satisfactoriamente
	 */
	public static boolean enableSync(Context context) {
		try {
			AccountManager mAccountManager = AccountManager.get(context);
	        Account[] accounts = mAccountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));
	        // With no account this index throws, and the catch returns false.
	        Account mAccount = accounts[0];
	        AppSettings mAppSettings = AppSettings.getInstance(context);
	        // Registration happens when either the framework or the stored flag says auto sync is
	        // off, which brings the two back into agreement; otherwise it returns true without
	        // changing anything.
	        if (!ContentResolver.getSyncAutomatically(mAccount, "es.brasalor.mobile.service.sync.provider") || !mAppSettings.isAutoSync()) {
	        	// The stored interval is in minutes and addPeriodicSync takes seconds, e.g. 15 min
	        	// becomes 900 s.
	        	long intervalo = 60L * mAppSettings.getSyncInterval();
				LogReporter.logInfo(
						"SyncAdapterManejador", "Sincronizar cada "
								+ mAppSettings.getSyncInterval() + " min. Segundos: "
								+ intervalo);
				ContentResolver.addPeriodicSync(mAccount, "es.brasalor.mobile.service.sync.provider", new Bundle(), intervalo);
				ContentResolver.setSyncAutomatically(mAccount,
			            "es.brasalor.mobile.service.sync.provider", true);
				mAppSettings.setAutoSync(true);
				mAppSettings.resetPreferences();
				LogReporter.logInfo(
						"SyncAdapterManejador",
						"Servicio Sincronización Activado");
				LogReporter.writeLogEntry(context, "SyncAdapterManejador",
						"INFO", "Servicio Sincronización Activado");
				return true;
			} else {
				LogReporter.logInfo(
						"SyncAdapterManejador",
						"Servicio Sincronización ya estaba activado");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogReporter.logInfo(
					"SyncAdapterManejador",
					"ERROR al activar Servicio Sincronización");
			LogReporter.writeLogEntry(context, "SyncAdapterManejador", "INFO",
					"ERROR al activar Servicio Sincronización");
			return false;
		}
	}

	/**
	 * Desactiva la sincronización automática
	 * @return indica si el Service Sync se desactivó satisfactoriamente
	 */
	public static boolean disableSync(Context context) {
		try {
			AccountManager mAccountManager = AccountManager.get(context);
	        Account[] accounts = mAccountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));
	        // Unlike enableSync, a missing account is not an error here: the framework steps are
	        // skipped, but the stored flag is still cleared and true is returned.
	        if (accounts.length > 0) {
	        	Account mAccount = accounts[0];
		    	// Cancelling first stops any run in progress before the schedule and auto flag are
		    	// removed. The empty Bundle matches the one passed to addPeriodicSync, since
		    	// periodic syncs are identified by account, authority and extras.
		    	ContentResolver.cancelSync(mAccount, "es.brasalor.mobile.service.sync.provider");
		    	ContentResolver.removePeriodicSync(mAccount, "es.brasalor.mobile.service.sync.provider", new Bundle());
		        ContentResolver.setSyncAutomatically(mAccount, "es.brasalor.mobile.service.sync.provider", false);
	        }
	        AppSettings mAppSettings = AppSettings.getInstance(context);
	        mAppSettings.setAutoSync(false);
	        mAppSettings.resetPreferences();
            LogReporter.logInfo("SyncAdapterManejador",
    				"Servicio Sincronización Desactivado");
    		LogReporter.writeLogEntry(context, "SyncAdapterManejador",
    				"INFO", "Servicio Sincronización Desactivado");
    		return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogReporter.logInfo("SyncAdapterManejador",
					"ERROR al desactivar Servicio Sincronización");
			LogReporter.writeLogEntry(context, "SyncAdapterManejador", "INFO",
					"ERROR al desactivar Servicio Sincronización");
			return false;
		}
	}
}
