/*
 * Config exception for a throttled fetch, holding a retryAfter value set at construction.
 */
package app.config;

/**
 * Represents a throttled fetch error.
 */
public class ThrottledException extends ConfigException {
    private final long retryAfter;

    /**
     * Uses the default throttling message.
     */
    public ThrottledException(long retryAfter) {
        this("Fetch was throttled.", retryAfter);
    }

    public ThrottledException(String message, long retryAfter) {
        super(message);
        this.retryAfter = retryAfter;
    }
}
