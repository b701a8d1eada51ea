package app.perf.provider;

import dagger.internal.Preconditions;
import com.google.firebase.FirebaseApp;
import javax.inject.Provider;

/**
 * Returns the module's constructor-supplied FirebaseApp on every get(). A module built with null
 * fails at get(), not at construction.
 */
public final class AppContextFactory implements Provider<FirebaseApp> {
    private final PerfProviderModule module;

    public AppContextFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static AppContextFactory create(PerfProviderModule module) {
        return new AppContextFactory(module);
    }

    public static FirebaseApp proxyProvideAppContext(PerfProviderModule instance) {
        return Preconditions.checkNotNull(instance.getAppContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public FirebaseApp get() {
        return proxyProvideAppContext(this.module);
    }
}
