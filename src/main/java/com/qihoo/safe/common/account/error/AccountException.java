/*
 * Base checked exception for account operations; each constructor passes its message and cause
 * unchanged to Exception.
 */
package com.qihoo.safe.common.account.error;

public class AccountException extends Exception {
  public AccountException() {
  }

  public AccountException(String message) {
    super(message);
  }

  public AccountException(String message, Throwable cause) {
    super(message, cause);
  }

  public AccountException(Throwable cause) {
    super(cause);
  }
}
