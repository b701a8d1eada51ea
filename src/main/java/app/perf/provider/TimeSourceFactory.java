package app.perf.provider;

import checks.NullChecks;
import di.Provider;
import timing.TimeSource;

/**
 * Gives the same TimeSource instance on every get(). A null passed to the module constructor is
 * only caught here, when get() runs.
 */
public final class TimeSourceFactory implements Provider<TimeSource> {
    private final PerfProviderModule module;

    public TimeSourceFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static TimeSourceFactory create(PerfProviderModule module) {
        return new TimeSourceFactory(module);
    }

    public static TimeSource proxyProvideTimeSource(PerfProviderModule instance) {
        return NullChecks.checkNotNull(instance.getTimeSource(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TimeSource get() {
        return proxyProvideTimeSource(this.module);
    }
}
