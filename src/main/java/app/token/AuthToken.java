/*
 * Value wrapper for a token string whose equals, hashCode and toString all come from that one
 * string, so wrappers holding equal or both-null strings are equal.
 */
package app.token;

import com.google.android.gms.common.internal.Objects;

public class AuthToken {

  private String token;

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuthToken)) {
      return false;
    }

    AuthToken that = (AuthToken) o;

    return Objects.equal(this.token, that.token);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(token);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("token", token)
        .toString();
  }

  public AuthToken(final String token) {
    this.token = token;
  }
}
