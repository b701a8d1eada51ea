package app.perf.provider;

import com.google.firebase.perf.config.RemoteConfigManager;

import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Every get() goes through the module to RemoteConfigManager.getInstance(). A null from that call
 * fails in Preconditions instead of being injected.
 */
public final class RemoteConfigManagerFactory implements Provider<RemoteConfigManager> {
    private final PerfProviderModule module;

    public RemoteConfigManagerFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static RemoteConfigManagerFactory create(PerfProviderModule module) {
        return new RemoteConfigManagerFactory(module);
    }

    public static RemoteConfigManager proxyProvideRemoteConfigManager(PerfProviderModule instance) {
        return Preconditions.checkNotNull(instance.provideRemoteConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public RemoteConfigManager get() {
        return proxyProvideRemoteConfigManager(this.module);
    }
}
