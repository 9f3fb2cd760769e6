/*
 * Account exception with no extra fields and only the default constructor.
 */
package com.qihoo.safe.common.account.error;

public class DefaultAccountException extends AccountException {
}
