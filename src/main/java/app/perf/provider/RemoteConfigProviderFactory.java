package app.perf.provider;

import dagger.internal.Preconditions;
import com.google.firebase.remoteconfig.RemoteConfigComponent;
import javax.inject.Provider;

/**
 * Hands out the LazyProvider itself. get() never resolves it, so no RemoteConfigComponent instance is obtained here.
 * A null is caught only at get().
 */
public final class RemoteConfigProviderFactory implements Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> {
    private final PerfProviderModule module;

    public RemoteConfigProviderFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static RemoteConfigProviderFactory create(PerfProviderModule module) {
        return new RemoteConfigProviderFactory(module);
    }

    public static com.google.firebase.inject.Provider<RemoteConfigComponent> proxyProvideRemoteConfigProvider(PerfProviderModule instance) {
        return Preconditions.checkNotNull(instance.getRemoteConfigProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public com.google.firebase.inject.Provider<RemoteConfigComponent> get() {
        return proxyProvideRemoteConfigProvider(this.module);
    }
}
