/*
 * Builds a new FirebasePerformance on each get() and calls all seven providers. The instance it
 * makes here keeps only four values and drops the remote config manager, config resolver and
 * session manager, which the library's class uses to set up measuring.
 */
package com.google.firebase.perf;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import javax.inject.Provider;

/**
 * Stand-in for firebase-perf's generated factory (not served): builds a FirebasePerformance from
 * the seven providers on each get().
 */
public final class FirebasePerformance_Factory implements Provider<FirebasePerformance> {
  private final Provider<FirebaseApp> app;
  private final Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfig;
  private final Provider<FirebaseInstallationsApi> installations;
  private final Provider<com.google.firebase.inject.Provider<TransportFactory>> transport;
  private final Provider<RemoteConfigManager> remoteConfigManager;
  private final Provider<ConfigResolver> configResolver;
  private final Provider<SessionManager> sessionManager;

  private FirebasePerformance_Factory(Provider<FirebaseApp> app,
      Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfig,
      Provider<FirebaseInstallationsApi> installations,
      Provider<com.google.firebase.inject.Provider<TransportFactory>> transport,
      Provider<RemoteConfigManager> remoteConfigManager, Provider<ConfigResolver> configResolver,
      Provider<SessionManager> sessionManager) {
    this.app = app;
    this.remoteConfig = remoteConfig;
    this.installations = installations;
    this.transport = transport;
    this.remoteConfigManager = remoteConfigManager;
    this.configResolver = configResolver;
    this.sessionManager = sessionManager;
  }

  public static FirebasePerformance_Factory create(Provider<FirebaseApp> app,
      Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfig,
      Provider<FirebaseInstallationsApi> installations,
      Provider<com.google.firebase.inject.Provider<TransportFactory>> transport,
      Provider<RemoteConfigManager> remoteConfigManager, Provider<ConfigResolver> configResolver,
      Provider<SessionManager> sessionManager) {
    return new FirebasePerformance_Factory(app, remoteConfig, installations, transport, remoteConfigManager,
        configResolver, sessionManager);
  }

  @Override
  public FirebasePerformance get() {
    return new FirebasePerformance(app.get(), remoteConfig.get(), installations.get(), transport.get(),
        remoteConfigManager.get(), configResolver.get(), sessionManager.get());
  }
}
