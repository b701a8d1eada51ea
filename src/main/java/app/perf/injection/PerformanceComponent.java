/*
 * Builds the Firebase Performance entry point from providers that a single module supplies, and
 * memoizes it so every getPerformanceCollector call returns the same instance. The builder must
 * receive the module before build is called. The constructor then wires all the providers once, in
 * initialize.
 */
package app.perf.injection;

import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import com.google.firebase.FirebaseApp;
import javax.inject.Provider;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.FirebasePerformance_Factory;
import app.perf.provider.AppContextFactory;
import app.perf.provider.PerfConfigFactory;
import app.perf.provider.PerfProviderModule;
import app.perf.provider.RemoteConfigManagerFactory;
import app.perf.provider.RemoteConfigProviderFactory;
import app.perf.provider.SessionManagerFactory;
import app.perf.provider.TimeSourceFactory;
import app.perf.provider.TransportFactoryProviderFactory;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.android.datatransport.TransportFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class PerformanceComponent implements PerformanceCollectorComponent {
  private Provider<FirebaseApp> analyticsProvider;

  private Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfigProvider;

  private Provider<FirebaseInstallationsApi> installationIdProvider;

  private Provider<com.google.firebase.inject.Provider<TransportFactory>> remoteConfigSettingsProvider;

  private Provider<RemoteConfigManager> remoteConfigManagerProvider;

  private Provider<ConfigResolver> perfConfigProvider;

  private Provider<SessionManager> sessionManagerProvider;

  private Provider<FirebasePerformance> performanceCollectorProvider;

  /**
   * Private, so instances come only from the builder.
   */
  private PerformanceComponent(PerfProviderModule appModuleParam) {

      initialize(appModuleParam);

  }

  /**
   * Creates a builder for the component
   */

  public static PerformanceComponentBuilder newBuilder() {
    return new PerformanceComponentBuilder();
  }

  /**
   * Each provider comes from the same module. The order of the arguments passed to
   * FirebasePerformance_Factory.create must match its parameters: FirebaseApp, remote config
   * component provider, installations API, transport factory provider, remote config manager,
   * config resolver and session manager.
   */
  private void initialize(final PerfProviderModule appModuleParam) {
    this.analyticsProvider = AppContextFactory.create(appModuleParam);
    this.remoteConfigProvider = RemoteConfigProviderFactory.create(appModuleParam);
    this.installationIdProvider = TimeSourceFactory.create(appModuleParam);
    this.remoteConfigSettingsProvider = TransportFactoryProviderFactory.create(appModuleParam);
    this.remoteConfigManagerProvider = RemoteConfigManagerFactory.create(appModuleParam);
    this.perfConfigProvider = PerfConfigFactory.create(appModuleParam);
    this.sessionManagerProvider = SessionManagerFactory.create(appModuleParam);
    // DoubleCheck caches the first object it creates, so the factory runs at most once for this
    // component.
    this.performanceCollectorProvider =
        DoubleCheck.provider(
            FirebasePerformance_Factory.create(
                analyticsProvider,
                remoteConfigProvider,
                installationIdProvider,
                remoteConfigSettingsProvider,
                remoteConfigManagerProvider,
                perfConfigProvider,
                sessionManagerProvider));
  }

  @Override
  public FirebasePerformance getPerformanceCollector() {
    // The first call constructs the instance, and later calls return the cached one.
    return performanceCollectorProvider.get();
  }

  public static final class PerformanceComponentBuilder {
    private PerfProviderModule appModule;

    /**
     * Private, so builders come only from newBuilder.
     */
    private PerformanceComponentBuilder() {
    }

    public PerformanceCollectorComponent build() {
      // Throws IllegalStateException if setAppModule was never called.
      Preconditions.checkBuilderRequirement(appModule, PerfProviderModule.class);
      return new PerformanceComponent(appModule);
    }

    public PerformanceComponentBuilder setAppModule(PerfProviderModule appModule) {
      // A null module fails here with NullPointerException instead of later, at build.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
