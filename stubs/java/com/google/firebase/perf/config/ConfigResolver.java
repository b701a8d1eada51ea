package com.google.firebase.perf.config;

/** Stand-in for firebase-perf's ConfigResolver (not served), the configuration values of performance monitoring: one shared instance, nothing more. */
public class ConfigResolver {
  private static final ConfigResolver INSTANCE = new ConfigResolver();

  public static ConfigResolver getInstance() {
    return INSTANCE;
  }
}
