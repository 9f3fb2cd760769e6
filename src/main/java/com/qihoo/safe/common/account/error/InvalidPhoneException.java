/*
 * Account exception signalling a rejected phone number, with an optional message.
 */
package com.qihoo.safe.common.account.error;

public class InvalidPhoneException extends AccountException {
  public InvalidPhoneException() {
  }

  public InvalidPhoneException(String message) {
    super(message);
  }
}
