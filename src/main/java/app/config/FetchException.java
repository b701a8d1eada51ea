/*
 * Config exception for fetch failures, built from a message and optionally a cause.
 */
package app.config;

/**
 * Represents a generic fetch error.
 */
public class FetchException extends ConfigException {
    public FetchException(String message) {
        super(message);
    }

    public FetchException(String message, Throwable cause) {
        super(message, cause);
    }
}
