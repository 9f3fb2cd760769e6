/*
 * Account exception signalling a rejected profile, with an optional message.
 */
package com.qihoo.safe.common.account.error;

public class InvalidProfileException extends AccountException {
  public InvalidProfileException() {
  }

  public InvalidProfileException(String message) {
    super(message);
  }
}
