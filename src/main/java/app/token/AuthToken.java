package app.token;

import app.common.ProductLine;

public class AuthToken {

  private String token;

  /**
   * Equality and hash depend only on token, so instances wrapping equal strings are
   * interchangeable as map keys.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuthToken)) {
      return false;
    }

    AuthToken that = (AuthToken) o;

    return ProductLine.equal(this.token, that.token);
  }

  @Override
  public int hashCode() {
    return ProductLine.hash(token);
  }

  @Override
  public String toString() {
    return ProductLine.toStringHelper(this)
        .add("token", token)
        .toString();
  }

  public AuthToken(final String token) {
    this.token = token;
  }
}
