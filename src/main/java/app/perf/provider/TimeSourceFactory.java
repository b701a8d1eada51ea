package app.perf.provider;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

/**
 * Gives the same FirebaseInstallationsApi instance on every get(). A null passed to the module constructor is
 * only caught here, when get() runs.
 */
public final class TimeSourceFactory implements Provider<FirebaseInstallationsApi> {
    private final PerfProviderModule module;

    public TimeSourceFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static TimeSourceFactory create(PerfProviderModule module) {
        return new TimeSourceFactory(module);
    }

    public static FirebaseInstallationsApi proxyProvideTimeSource(PerfProviderModule instance) {
        return Preconditions.checkNotNull(instance.getTimeSource(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public FirebaseInstallationsApi get() {
        return proxyProvideTimeSource(this.module);
    }
}
