package app.perf.provider;

import checks.NullChecks;
import di.Provider;
import inject.LazyProvider;
import transport.TransportFactory;

/**
 * Returns the LazyProvider wrapper, not a TransportFactory. get() does not resolve it, so this
 * class never builds a TransportFactory. A null from the module is rejected at get().
 */
public final class TransportFactoryProviderFactory implements Provider<LazyProvider<TransportFactory>> {
    private final PerfProviderModule module;

    public TransportFactoryProviderFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static TransportFactoryProviderFactory create(PerfProviderModule module) {
        return new TransportFactoryProviderFactory(module);
    }

    public static LazyProvider<TransportFactory> proxyProvideTransportFactoryProvider(PerfProviderModule instance) {
        return NullChecks.checkNotNull(instance.getTransportFactoryProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LazyProvider<TransportFactory> get() {
        return proxyProvideTransportFactoryProvider(this.module);
    }
}
