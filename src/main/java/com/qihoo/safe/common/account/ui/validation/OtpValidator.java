/*
 * Accepts one-time passwords of four or more digits and gives a localized error message for
 * anything else.
 */
package com.qihoo.safe.common.account.ui.validation;

import android.content.Context;

import com.qihoo.safe.remotecontrol.R;

public class OtpValidator implements ValidationField.Validator {
    @Override
    public boolean isValid(String input) {
        // matches needs the whole string to fit, so "1234" passes while "123" and "12a4" fail;
        // null input throws.
        return input.matches("\\d{4,}");
    }

    @Override
    public String getErrorMessage(Context context, String input) {
        return !isValid(input)
                ? context.getResources().getString(R.string.qihoo_account_message_otp_invalid)
                : "";
    }
}
