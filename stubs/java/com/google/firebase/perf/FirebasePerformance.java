package com.google.firebase.perf;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

/**
 * Stand-in for Firebase Performance Monitoring's entry class (firebase-perf is not served): it only
 * holds what app/perf's component hands it; nothing is measured or sent.
 */
public class FirebasePerformance {
  final FirebaseApp app;
  final Provider<RemoteConfigComponent> remoteConfig;
  final FirebaseInstallationsApi installations;
  final Provider<TransportFactory> transport;

  FirebasePerformance(FirebaseApp app, Provider<RemoteConfigComponent> remoteConfig, FirebaseInstallationsApi installations,
      Provider<TransportFactory> transport, RemoteConfigManager remoteConfigManager, ConfigResolver configResolver,
      SessionManager sessionManager) {
    this.app = app;
    this.remoteConfig = remoteConfig;
    this.installations = installations;
    this.transport = transport;
  }
}
