/*
 * Implements Crashlytics' AnalyticsEventLogger by handing each event name and Bundle unchanged to
 * the AnalyticsConnector, always under the fixed origin "clx".
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;

public class ClxEventForwarder implements AnalyticsEventLogger {

  private final AnalyticsConnector analytics;

  public ClxEventForwarder(AnalyticsConnector analytics) {
    this.analytics = analytics;
  }

  @Override
  public void logEvent(String name, Bundle params) {
    analytics.logEvent("clx", name, params);
  }

}
