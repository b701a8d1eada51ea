/*
 * Builds a content URI for a fixed name under the phenotype content authority and caches it in a
 * static map, so later calls return the same Uri.
 */
package com.google.android.gms.internal.auth;

import android.net.Uri;

import androidx.collection.SimpleArrayMap;

public final class b0_2 {
    private static final SimpleArrayMap<String, Uri> a = new SimpleArrayMap<>();

    /**
     * Synchronized because the static SimpleArrayMap is not thread-safe.
     */
    public static synchronized Uri a(String str) {
        Uri parse;
        SimpleArrayMap<String, Uri> simpleMap = a;
        Uri uri = (Uri) simpleMap.get("com.google.android.gms.auth_account");
        if (uri != null) {
            return uri;
        }
        StringBuilder stringBuilder = new StringBuilder("content://com.google.android.gms.phenotype/");
        stringBuilder.append(Uri.encode("com.google.android.gms.auth_account"));
        parse = Uri.parse(stringBuilder.toString());
        simpleMap.put("com.google.android.gms.auth_account", parse);
        return parse;
    }
}
