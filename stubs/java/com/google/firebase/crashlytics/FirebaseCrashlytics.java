package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics' entry class: the crash-report service (and the app's Firebase
 * configuration that starts it) can't be had here, so custom keys, messages and exceptions go to the
 * Android log. It shadows the class of the same name in firebase-crashlytics, whose internal classes
 * app/analytics still uses.
 */
public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void setCustomKey(String key, String value) {
    Log.i("Crashlytics", key + "=" + value);
  }

  public void setCustomKey(String key, int value) {
    setCustomKey(key, Integer.toString(value));
  }

  public void setCustomKey(String key, boolean value) {
    setCustomKey(key, Boolean.toString(value));
  }

  public void log(String message) {
    Log.i("Crashlytics", message);
  }

  public void recordException(Throwable throwable) {
    Log.e("Crashlytics", "non-fatal", throwable);
  }
}
