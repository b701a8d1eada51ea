/*
 * Runs the app's whole synchronization whenever the Android sync framework calls onPerformSync,
 * and turns its numeric result into SyncResult statistics that the framework reads.
 */
package es.brasalor.mobile.service.sync.provider;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.log.LogReporter;
import es.brasalor.mobile.service.sync.SyncFunctions;

/**
 * The sync adapter of the authority es.brasalor.mobile.service.sync.provider: each manual or
 * periodic sync that SyncManager asks for runs SyncFunctions.synchronize.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // A missing "sincronizacion_manual" extra defaults to false, so the run is logged as
        // periodic.
        LogReporter.logInfo("SyncAdapter", "Sincronización " + (extras.getBoolean("sincronizacion_manual", false) ? "manual" : "periódica"));
        int result = SyncFunctions.getInstance().synchronize(getContext());
        // Only 301 and 306 leave the stats untouched. Any other code raises numIoExceptions, which
        // the framework treats as a soft error for this run.
        if (result != 301 && result != 306) {
            syncResult.stats.numIoExceptions++;
        }
    }
}
