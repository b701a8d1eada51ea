package com.google.firebase.remoteconfig.internal;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Firebase Remote Config's fetch handler (firebase-config is not served): only the
 * default minimum fetch interval that app/config/FetchSettings reads.
 */
public class ConfigFetchHandler {
  public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = TimeUnit.HOURS.toSeconds(12);
}
