package app.perf.provider;

import checks.NullChecks;
import com.google.firebase.remoteconfig.c_2;
import di.Provider;
import inject.LazyProvider;

/**
 * Hands out the LazyProvider itself. get() never resolves it, so no c_2 instance is obtained here.
 * A null is caught only at get().
 */
public final class RemoteConfigProviderFactory implements Provider<LazyProvider<c_2>> {
    private final PerfProviderModule module;

    public RemoteConfigProviderFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static RemoteConfigProviderFactory create(PerfProviderModule module) {
        return new RemoteConfigProviderFactory(module);
    }

    public static LazyProvider<c_2> proxyProvideRemoteConfigProvider(PerfProviderModule instance) {
        return NullChecks.checkNotNull(instance.getRemoteConfigProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LazyProvider<c_2> get() {
        return proxyProvideRemoteConfigProvider(this.module);
    }
}
