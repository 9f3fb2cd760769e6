/*
 * Enables or disables a set of views according to whether every registered Validatable is valid.
 * It watches each validatable's text and recomputes after every edit, and also whenever a
 * validatable or view is added.
 */
package com.qihoo.safe.common.account.ui.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

public class ValidationGroup implements TextWatcher {
    private List<Validatable> validatables = new ArrayList<Validatable>();
    private List<View> views = new ArrayList<View>();

    public void addValidatable(Validatable validatable) {
        validatables.add(validatable);
        validatable.addTextWatcher(this);
        updateState();
    }

    public void addView(View view) {
        views.add(view);
        updateState();
    }

    /**
     * An empty group counts as valid, so views added before any validatable start out enabled.
     */
    public boolean allValid() {
        for (Validatable validatable : validatables) {
            if (!validatable.isValid()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateState();
    }

    private void updateState() {
        // Sets the same result on every view, even when it has not changed.
        ButterKnife.apply(views, ENABLED_SETTER, allValid());
    }

    private final static ButterKnife.Setter<View, Boolean> ENABLED_SETTER = new ButterKnife.Setter<View, Boolean>() {
        @Override
        public void set(View view, Boolean enabled, int index) {
            view.setEnabled(enabled);
        }
    };
}
