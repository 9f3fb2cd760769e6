/*
 * Authentication-related account exception that takes only an optional message.
 */
package com.qihoo.safe.common.account.error;

public class AuthException2 extends AccountException {
  public AuthException2() {
  }

  public AuthException2(String message) {
    super(message);
  }
}
