/*
 * Supplies the module's TransportFactory provider itself, not a TransportFactory: get() passes it
 * through unresolved, so no TransportFactory is created here. A null passed to the module
 * constructor fails only when get() or the static method runs.
 */
package app.perf.provider;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import com.google.android.datatransport.TransportFactory;

public final class TransportFactoryProviderFactory implements Provider<com.google.firebase.inject.Provider<TransportFactory>> {
    private final PerfProviderModule module;

    public TransportFactoryProviderFactory(PerfProviderModule module) {
        this.module = module;
    }

    /**
     * Each call builds a new factory; nothing is shared between instances.
     */
    public static TransportFactoryProviderFactory create(PerfProviderModule module) {
        return new TransportFactoryProviderFactory(module);
    }

    public static com.google.firebase.inject.Provider<TransportFactory> proxyProvideTransportFactoryProvider(PerfProviderModule instance) {
        return Preconditions.checkNotNull(instance.getTransportFactoryProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public com.google.firebase.inject.Provider<TransportFactory> get() {
        return proxyProvideTransportFactoryProvider(this.module);
    }
}
