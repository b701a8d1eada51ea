package app.analytics;

import android.os.Bundle;

import app.connector.AnalyticsConnector;

public class ClxEventForwarder implements EventLogger {

  private final AnalyticsConnector analytics;

  public ClxEventForwarder(AnalyticsConnector analytics) {
    this.analytics = analytics;
  }

  /**
   * Every event is forwarded with the fixed first argument "clx".
   */
  @Override
  public void logEvent(String name, Bundle params) {
    analytics.logEvent("clx", name, params);
  }

}
