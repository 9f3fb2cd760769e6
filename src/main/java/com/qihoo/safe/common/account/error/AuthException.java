/*
 * Authentication failure that records whether authentication failed or the user cancelled, and
 * reports that reason in toString.
 */
package com.qihoo.safe.common.account.error;

public class AuthException extends AccountException {
  public static enum FailureType {
    AUTHENTICATION_FAIL,
    USER_CANCELLED,
  }

  public FailureType reason;

  public AuthException(FailureType reason, String message, Throwable cause) {
    super(message, cause);
    this.reason = reason;
  }

  /**
   * Takes its message from the cause, as Exception does.
   */
  public AuthException(FailureType reason, Throwable cause) {
    super(cause);
    this.reason = reason;
  }

  /**
   * Example output ends with ", reason: USER_CANCELLED".
   */
  @Override
  public String toString() {
    return super.toString() + ", reason: " + reason;
  }
}
