/*
 * Account exception for logout failures, built from a message or a wrapped cause.
 */
package com.qihoo.safe.common.account.error;

public class LogoutException extends AccountException {
  public LogoutException() {
  }

  public LogoutException(String message) {
    super(message);
  }

  public LogoutException(Throwable cause) {
    super(cause);
  }
}
