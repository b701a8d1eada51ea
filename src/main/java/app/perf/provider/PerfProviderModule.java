/*
 * Serves as the dependency source for the provider factories in this package, which call its
 * package-private methods and null-check each result. Four values come from the constructor and
 * are returned as given; config, remote config manager and session manager come from each
 * library's getInstance() on every call, so this module stores none of them.
 */
package app.perf.provider;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.android.datatransport.TransportFactory;

public class PerfProviderModule {

    private final FirebaseApp appContext;
    private final FirebaseInstallationsApi timeSource;
    /**
     * Held as an unresolved provider; no RemoteConfigComponent is requested anywhere in this
     * class.
     */
    private final com.google.firebase.inject.Provider<RemoteConfigComponent> remoteConfigProvider;
    private final com.google.firebase.inject.Provider<TransportFactory> transportFactoryProvider;

    public PerfProviderModule(FirebaseApp appContext, FirebaseInstallationsApi timeSource, com.google.firebase.inject.Provider<RemoteConfigComponent> remoteConfigProvider, com.google.firebase.inject.Provider<TransportFactory> transportFactoryProvider) {
        this.appContext = appContext;
        this.timeSource = timeSource;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transportFactoryProvider = transportFactoryProvider;
    }

    /**
     * No field backs this, so repeated calls return whatever getInstance() gives at that moment.
     */
    ConfigResolver providePerfConfig() {
        return ConfigResolver.getInstance();
    }

    /**
     * Constructor values are not null-checked here; a null only fails later inside the matching
     * factory's get().
     */
    FirebaseApp getAppContext() {
        return this.appContext;
    }


    FirebaseInstallationsApi getTimeSource() {
        return this.timeSource;
    }

    com.google.firebase.inject.Provider<RemoteConfigComponent> getRemoteConfigProvider() {
        return this.remoteConfigProvider;
    }

    RemoteConfigManager provideRemoteConfigManager() {
        return RemoteConfigManager.getInstance();
    }

    SessionManager provideSessionManager() {
        return SessionManager.getInstance();
    }

    com.google.firebase.inject.Provider<TransportFactory> getTransportFactoryProvider() {
        return this.transportFactoryProvider;
    }
}
