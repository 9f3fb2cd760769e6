/*
 * Callback that receives the picked region as a string.
 */
package com.qihoo.safe.common.account.ui;

public interface OnCodeSelectedListener {
    void onCodeSelected(String region);
}
