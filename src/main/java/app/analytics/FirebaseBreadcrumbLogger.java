/*
 * Turns Firebase Analytics events into Crashlytics breadcrumbs: the registered BreadcrumbHandler
 * receives each event as "$A$:" followed by a JSON object holding the event name and its
 * parameters. Events that arrive before any handler is registered are dropped, and registering
 * again replaces the earlier handler. A serialization failure is logged as a warning and only that
 * event is lost.
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventReceiver;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseBreadcrumbLogger implements BreadcrumbSource, AnalyticsEventReceiver {



  private BreadcrumbHandler listener;

  @Override
  public void registerBreadcrumbHandler(BreadcrumbHandler eventSink) {
    this.listener = eventSink;
    Logger.getLogger().d("Registered Firebase Analytics event receiver for breadcrumbs");
  }

  @Override
  public void onEvent(String s, Bundle bundle) {
    if (listener != null) {
      try {
        listener.handleBreadcrumb("$A$:" + serializeEvent(s, bundle));
      } catch (JSONException e) {
        Logger.getLogger().w("Unable to serialize Firebase Analytics event to breadcrumb.");
      }
    }
  }

  /**
   * Example: name "login" with one parameter method="email" yields
   * {"name":"login","parameters":{"method":"email"}}; params must be non-null.
   */
  private static String serializeEvent(String name, Bundle params) throws JSONException {
    final JSONObject object = new JSONObject();
    final JSONObject paramsJson = new JSONObject();
    for (String s : params.keySet()) {
      paramsJson.put(s, params.get(s));
    }
    object.put("name", name);
    object.put("parameters", paramsJson);
    return object.toString();
  }
}
