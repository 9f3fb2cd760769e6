/*
 * Account exception for one-time-code failures, optionally wrapping a cause.
 */
package com.qihoo.safe.common.account.error;

public class OtpException extends AccountException {
  public OtpException() {
  }

  public OtpException(Throwable cause) {
    super(cause);
  }
}
