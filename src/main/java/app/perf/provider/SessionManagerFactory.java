package app.perf.provider;

import com.google.firebase.perf.session.SessionManager;

import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Every get() reaches SessionManager.getInstance() through the module, and nothing is stored here.
 * A null result fails in Preconditions rather than being returned.
 */
public final class SessionManagerFactory implements Provider<SessionManager> {
    private final PerfProviderModule module;

    public SessionManagerFactory(PerfProviderModule module) {
        this.module = module;
    }

    public static SessionManagerFactory create(PerfProviderModule module) {
        return new SessionManagerFactory(module);
    }

    public static SessionManager proxyProvideSessionManager(PerfProviderModule instance) {
        return Preconditions.checkNotNull(instance.provideSessionManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SessionManager get() {
        return proxyProvideSessionManager(this.module);
    }
}
