package com.google.firebase.remoteconfig;

/** Stand-in for Firebase Remote Config's component (firebase-config is not served): a type only. */
public class RemoteConfigComponent {
}
