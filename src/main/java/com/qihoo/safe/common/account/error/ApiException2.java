/*
 * Account exception for network-level failures, carrying a reason category next to the message and
 * cause.
 */
package com.qihoo.safe.common.account.error;

public class ApiException2 extends AccountException {
  
  public static enum NetworkErrorReason {
    NETWORK_UNAVAILABLE,
    NETWORK_UNREACHABLE,
    SERVER_ERROR,
    TOO_FREQUENTLY,
    API_INCOMPATIBLE,
  }
  
  /**
   * Public and mutable; holds whatever the constructor received, including null.
   */
  public NetworkErrorReason reason;

  public ApiException2(NetworkErrorReason reason, String message, Throwable cause) {
    super(message, cause);
    this.reason = reason;
  }
}
