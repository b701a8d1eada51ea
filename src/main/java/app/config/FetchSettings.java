package app.config;

/**
 * Parameters to control fetch behavior.
 */
public class FetchSettings {
  private final long connectTimeout;
  private final long minimumFetchInterval;

  private FetchSettings(Builder builder) {
    this.connectTimeout = builder.connectTimeout;
    this.minimumFetchInterval = builder.minimumFetchInterval;
  }

  /**
   * Builder to create a {@link FetchSettings} object.
   */
  public static class Builder {
    /**
     * Default connect timeout in seconds, kept when setConnectTimeout is never called.
     */
    private long connectTimeout = 60L;

    /**
     * Default comes from the library constant and is replaced only by setMinimumFetchInterval.
     */
    private long minimumFetchInterval =
        com.google.firebase.remoteconfig.internal.ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

    /**
     * Copies the current values, so later setter calls don't change an object already built.
     */
    public FetchSettings build() {
      return new FetchSettings(this);
    }

    /**
     * Sets the fetch connection timeout. The default timeout is honored if no value
     * is provided for this parameter.
     *
     * @param connectTimeoutInSeconds  the fetch connection timeout, in seconds.
     * @return Builder
     * @throws IllegalArgumentException if a negative value is passed in
     */
    public Builder setConnectTimeout(long connectTimeoutInSeconds) {
      // Only negatives are rejected, so a timeout of zero is allowed.
      if (connectTimeoutInSeconds < 0) {
        throw new IllegalArgumentException(
            String.format(
                "Fetch connection timeout has to be a non-negative number. %d is an invalid argument",
                connectTimeoutInSeconds));
      }
      this.connectTimeout = connectTimeoutInSeconds;
      return this;
    }

    /**
     * Sets the minimum interval between consecutive fetches.
     * The default minimum interval is honored if no value is provided
     * for this parameter.
     *
     * @param minimumIntervalInSeconds the minimum interval between fetches, in seconds.
     * @return Builder
     * @throws IllegalArgumentException if a negative value is passed in
     */
    public Builder setMinimumFetchInterval(long minimumIntervalInSeconds) {
      // Zero is accepted and only negative values are rejected.
      if (minimumIntervalInSeconds < 0) {
        throw new IllegalArgumentException(
            "Minimum interval between fetches has to be a non-negative number. "
                + minimumIntervalInSeconds + " is an invalid argument");
      }
      this.minimumFetchInterval = minimumIntervalInSeconds;
      return this;
    }
  }
}
