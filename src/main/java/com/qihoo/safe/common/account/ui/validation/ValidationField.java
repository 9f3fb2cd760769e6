/*
 * A TextInputLayout that checks its EditText's text with a pluggable Validator and shows the
 * validator's message as the field error. An error first appears when the field loses focus. Once
 * shown, it is re-checked on each edit until the text is valid or empty. isValid is stricter than
 * the error display: empty text never counts as valid, yet never shows an error.
 */
package com.qihoo.safe.common.account.ui.validation;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.base.Strings;

public class ValidationField extends TextInputLayout implements TextWatcher, View.OnFocusChangeListener, Validatable {
    /**
     * getErrorMessage is called from here only for text that fails isValid.
     */
    public interface Validator {
        boolean isValid(String input);
        String getErrorMessage(Context context, String input);
    }

    private Validator validator;

    public ValidationField(Context context) {
        this(context, null);
    }

    public ValidationField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ValidationField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Needs the EditText child to exist by now; getEditText returns null for a layout without
        // one, and these calls would then throw.
        getEditText().addTextChangedListener(this);
        getEditText().setOnFocusChangeListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While no error is shown, edits do nothing here, so a half-typed value is not flagged
        // mid-edit.
        if (isErrorEnabled()) {
            updateError(s.toString());
        }
    }

    private void updateError(String input) {
        // Empty text clears the error, so an untouched or erased field is not marked wrong.
        if (isEmptyText(input) || passesValidator(input)) {
            setErrorEnabled(false);
            setError(null);
            refreshDrawableState();
        } else {
            setErrorEnabled(true);
            setError(getValidationMessage(input));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            updateError(getText());
        }
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    @Override
    public boolean isValid() {
        String text = getText();
        return !isEmptyText(text) && passesValidator(text);
    }

    @Override
    public void addTextWatcher(TextWatcher watcher) {
        getEditText().addTextChangedListener(watcher);
    }

    private boolean isEmptyText(String text) {
        return Strings.isNullOrEmpty(text);
    }

    private boolean passesValidator(String text) {
        // Without a validator, any text counts as passing.
        return validator != null ? validator.isValid(text) : true;
    }

    private String getValidationMessage(String text) {
        return validator != null ? validator.getErrorMessage(getContext(), text) : "";
    }

    public String getText() {
        return getEditText().getText().toString();
    }
}
