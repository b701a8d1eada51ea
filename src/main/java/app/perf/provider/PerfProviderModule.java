package app.perf.provider;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.config.a_2;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.c_2;

import core.AppContext;
import inject.LazyProvider;
import timing.TimeSource;
import transport.TransportFactory;

/**
 * Supplies the perf dependencies: four values fixed at construction and three library instances
 * fetched through static calls on every request. Nothing is cached here.
 */
public class PerfProviderModule {

    private final AppContext appContext;
    private final TimeSource timeSource;
    private final LazyProvider<c_2> remoteConfigProvider;
    private final LazyProvider<TransportFactory> transportFactoryProvider;

    public PerfProviderModule(AppContext appContext, TimeSource timeSource, LazyProvider<c_2> remoteConfigProvider, LazyProvider<TransportFactory> transportFactoryProvider) {
        this.appContext = appContext;
        this.timeSource = timeSource;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transportFactoryProvider = transportFactoryProvider;
    }

    a_2 providePerfConfig() {
        return a_2.g();
    }

    AppContext getAppContext() {
        return this.appContext;
    }


    TimeSource getTimeSource() {
        return this.timeSource;
    }

    LazyProvider<c_2> getRemoteConfigProvider() {
        return this.remoteConfigProvider;
    }

    /**
     * Each call asks RemoteConfigManager.getInstance() again; the module keeps no reference of its
     * own.
     */
    RemoteConfigManager provideRemoteConfigManager() {
        return RemoteConfigManager.getInstance();
    }

    SessionManager provideSessionManager() {
        return SessionManager.getInstance();
    }

    LazyProvider<TransportFactory> getTransportFactoryProvider() {
        return this.transportFactoryProvider;
    }
}
