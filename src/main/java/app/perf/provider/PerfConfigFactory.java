package app.perf.provider;

import dagger.internal.Preconditions;
import com.google.firebase.perf.config.ConfigResolver;
import javax.inject.Provider;

/**
 * get() goes to the module on every call, so nothing is cached. A null from providePerfConfig
 * fails in Preconditions rather than reaching the caller.
 */
public final class PerfConfigFactory implements Provider<ConfigResolver> {
    private final PerfProviderModule module;

    public PerfConfigFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static PerfConfigFactory create(PerfProviderModule module) {
        return new PerfConfigFactory(module);
    }

    public static ConfigResolver proxyProvidePerfConfig(PerfProviderModule instance) {
        return Preconditions.checkNotNull(instance.providePerfConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ConfigResolver get() {
        return proxyProvidePerfConfig(this.module);
    }
}
