package com.google.firebase.perf.session;

/** Stand-in for firebase-perf's SessionManager (not served), the session tracking of performance monitoring: one shared instance, nothing more. */
public class SessionManager {
  private static final SessionManager INSTANCE = new SessionManager();

  public static SessionManager getInstance() {
    return INSTANCE;
  }
}
