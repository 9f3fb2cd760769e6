/*
 * Account-info failure whose reason is a public field assigned after construction and appended by
 * toString.
 */
package com.qihoo.safe.common.account.error;

public class AccountInfoException extends AccountException {

  public enum InfoErrorReason {
    INVALID_INFO
  }

  /**
   * Not set by any constructor, so it stays null unless the thrower assigns it.
   */
  public InfoErrorReason reason;

  @Override
  public String toString() {
    return super.toString() + ", reason: " + reason;
  }
}
