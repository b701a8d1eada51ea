/*
 * Config exception that also carries an integer error code, given at construction.
 */
package app.config;

/**
 * Config exception that carries an error code.
 */
public class ErrorCodeException extends ConfigException {
   /**
    * Set once by either constructor and returned as is by getErrorCode.
    */
   private final int errorCode;

  public ErrorCodeException(int errorCode,  String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public ErrorCodeException(int errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

}
