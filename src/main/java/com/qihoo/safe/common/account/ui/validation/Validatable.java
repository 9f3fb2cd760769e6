/*
 * Contract for an input that reports its validity and accepts text watchers, so a group can
 * re-check after each edit.
 */
package com.qihoo.safe.common.account.ui.validation;

import android.text.TextWatcher;

public interface Validatable {
    boolean isValid();
    void addTextWatcher(TextWatcher watcher);
}
