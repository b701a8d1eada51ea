package app.perf.provider;

import checks.NullChecks;
import com.google.firebase.perf.config.a_2;
import di.Provider;

/**
 * get() goes to the module on every call, so nothing is cached. A null from providePerfConfig
 * fails in NullChecks rather than reaching the caller.
 */
public final class PerfConfigFactory implements Provider<a_2> {
    private final PerfProviderModule module;

    public PerfConfigFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static PerfConfigFactory create(PerfProviderModule module) {
        return new PerfConfigFactory(module);
    }

    public static a_2 proxyProvidePerfConfig(PerfProviderModule instance) {
        return NullChecks.checkNotNull(instance.providePerfConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public a_2 get() {
        return proxyProvidePerfConfig(this.module);
    }
}
