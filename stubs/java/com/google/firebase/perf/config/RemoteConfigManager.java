package com.google.firebase.perf.config;

/** Stand-in for firebase-perf's RemoteConfigManager (not served), the remote configuration fetch of performance monitoring: one shared instance, nothing more. */
public class RemoteConfigManager {
  private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();

  public static RemoteConfigManager getInstance() {
    return INSTANCE;
  }
}
