package es.brasalor.mobile.service.sync.provider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.log.LogReporter;

/**
 * Define a Service that returns an <code>IBinder</code> for the
 * sync adapter class, allowing the sync adapter framework to call
 * <code>onPerformSync()</code>.
 */
public class SyncService extends Service {

    // Storage for an instance of the sync adapter
    private static SyncAdapter sSyncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having built the adapter, which the service lifecycle runs before any
        // bind.
        return sSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        LogReporter.logInfo("SyncService", "onCreate");

        // The static adapter is built once per process and reused by every later service instance
        // and bind.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

}
