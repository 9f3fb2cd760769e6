/*
 * Account exception for API call failures, built from an optional message and cause only.
 */
package com.qihoo.safe.common.account.error;

public class ApiException extends AccountException {
  public ApiException() {
  }

  public ApiException(String message, Throwable cause) {
    super(message, cause);
  }

  public ApiException(Throwable cause) {
    super(cause);
  }
}
