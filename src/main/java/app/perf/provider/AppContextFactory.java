package app.perf.provider;

import checks.NullChecks;
import core.AppContext;
import di.Provider;

/**
 * Returns the module's constructor-supplied AppContext on every get(). A module built with null
 * fails at get(), not at construction.
 */
public final class AppContextFactory implements Provider<AppContext> {
    private final PerfProviderModule module;

    public AppContextFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static AppContextFactory create(PerfProviderModule module) {
        return new AppContextFactory(module);
    }

    public static AppContext proxyProvideAppContext(PerfProviderModule instance) {
        return NullChecks.checkNotNull(instance.getAppContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public AppContext get() {
        return proxyProvideAppContext(this.module);
    }
}
