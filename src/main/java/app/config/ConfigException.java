package app.config;

import com.google.firebase.FirebaseException;

/**
 * Common base for config errors, so callers can catch one type for every failure here.
 */
public class ConfigException extends FirebaseException {

  /**
   * Instantiates a new config exception.
   *
   * @param message the message
   */
  public ConfigException(String message) {
    super(message);
  }

  /**
   * Instantiates a new config exception.
   *
   * @param message the message
   * @param cause   the cause
   */
  public ConfigException(String message, Throwable cause) {
    super(message, cause);
  }

}
