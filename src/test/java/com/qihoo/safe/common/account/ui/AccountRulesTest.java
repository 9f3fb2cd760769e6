/*
 * Tests the sign-in form's rules on a form inflated from the phone registration layout with the
 * app theme. JUnit makes a new instance for each test, so every test starts from an empty form.
 * The tests cover three things. The first is the code rule and how a ValidationGroup enables its
 * views only when every member is valid. The second is the phone input's per-country digit limits
 * and the text it reports. The third is the mapping from account errors to messages, with the
 * upgrade dialog for an incompatible API.
 */
package com.qihoo.safe.common.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.safe.common.account.error.AccountInfoException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.ApiException2.NetworkErrorReason;
import com.qihoo.safe.common.account.error.AuthException;
import com.qihoo.safe.common.account.error.AuthException.FailureType;
import com.qihoo.safe.common.account.error.DefaultAccountException;
import com.qihoo.safe.common.account.error.InvalidPhoneException;
import com.qihoo.safe.common.account.error.InvalidProfileException;
import com.qihoo.safe.common.account.ui.validation.OtpValidator;
import com.qihoo.safe.common.account.ui.validation.ValidationField;
import com.qihoo.safe.common.account.ui.validation.ValidationGroup;
import com.qihoo.safe.remotecontrol.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Rules of the sign-in form: code and number validation, the number input, error texts. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final View form = LayoutInflater.from(context).inflate(R.layout.qihoo_account_fragment_register_by_phone, null);
    private final PhoneNumberInput phone = (PhoneNumberInput) form.findViewById(R.id.phoneNumber);
    private final EditText digits = (EditText) form.findViewById(R.id.nationalNumber);

    @Test
    public void codeFieldShowsItsErrorAfterLeavingItAndTheGroupEnablesOnlyWhenAllAreValid() {
        OtpValidator rule = new OtpValidator();
        // Three digits and a non-digit fail and seven digits pass; the group checks below show
        // that four digits pass as well.
        assertFalse(rule.isValid("123"));
        assertFalse(rule.isValid("12a4"));
        assertTrue(rule.isValid("0123456"));

        ValidationField code = (ValidationField) form.findViewById(R.id.otpWrapper);
        code.setValidator(rule);
        Button submit = new Button(context);
        ValidationGroup group = new ValidationGroup();
        group.addValidatable(code);
        group.addValidatable(phone);
        group.addView(submit);
        // Both members start empty, so the view added to the group starts disabled.
        assertFalse(submit.isEnabled());

        code.getEditText().setText("12");
        // An invalid code shows no error while it is being typed; the error appears only when the
        // field loses focus.
        assertNull(code.getError());
        code.onFocusChange(code.getEditText(), false);
        assertEquals(context.getString(R.string.qihoo_account_message_otp_invalid), code.getError().toString());
        // Editing the field clears the shown error, and submit stays disabled until the phone
        // number is valid too.
        code.getEditText().setText("1234");
        assertNull(code.getError());
        assertFalse(submit.isEnabled());
        digits.setText("2025550147");
        assertTrue(submit.isEnabled());
        // An empty code shows no error on leaving the field, but it still counts as invalid for
        // the group.
        code.getEditText().setText("");
        code.onFocusChange(code.getEditText(), false);
        assertNull(code.getError());
        assertFalse(submit.isEnabled());
    }

    @Test
    public void numberInputLimitsDigitsByCountryAndReportsTheInternationalForm() {
        // A one-element array lets the anonymous watcher hand its last text to the test.
        String[] reported = new String[1];
        phone.addTextWatcher(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                reported[0] = s.toString();
            }
        });
        // The default country code here is +1.
        assertEquals("+1", ((TextView) form.findViewById(R.id.countryCode)).getText().toString());
        digits.setText("12345");
        assertFalse(phone.isValid()); // fewer than six digits
        digits.setText("0012345");
        assertFalse(phone.isValid()); // leading zeros don't count
        digits.setText("123456");
        assertTrue(phone.isValid());

        // Changing the country updates both the code label and the country name label.
        phone.setCountry(new Locale("", "CN"));
        assertEquals("+86", ((TextView) form.findViewById(R.id.countryCode)).getText().toString());
        assertEquals(new Locale("", "CN").getDisplayCountry(), ((TextView) form.findViewById(R.id.countryName)).getText().toString());
        assertFalse(phone.isValid()); // +86 takes exactly the example mobile number's 11 digits
        digits.setText("13912340000");
        assertTrue(phone.isValid());
        // The watcher receives the full number in international format, grouped for the country.
        assertEquals("+86 139 1234 0000", reported[0]);
        // A twelfth digit is refused once the country's eleven are filled.
        digits.append("1");
        assertEquals("13912340000", digits.getText().toString());

        // The clear button shows while there are digits. Clicking it empties the field and hides
        // the button while keeping its space, and the national number becomes zero.
        assertEquals(View.VISIBLE, form.findViewById(R.id.clear).getVisibility());
        form.findViewById(R.id.clear).performClick();
        assertEquals("", digits.getText().toString());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.clear).getVisibility());
        assertEquals(0, phone.getPhoneNumber().getNationalNumber());
    }

    private String text(Throwable error) {
        return AccountErrors.getErrorText(context, error);
    }

    @Test
    public void errorsMapToTheirTextsAndAnIncompatibleApiAsksForAnUpgrade() {
        // Phone errors, profile errors and info errors of the invalid-info kind share one message.
        String invalid = context.getString(R.string.qihoo_account_error_invalid_info);
        assertEquals(invalid, text(new InvalidPhoneException()));
        assertEquals(invalid, text(new InvalidProfileException()));
        AccountInfoException info = new AccountInfoException();
        info.reason = AccountInfoException.InfoErrorReason.INVALID_INFO;
        assertEquals(invalid, text(info));
        assertEquals(context.getString(R.string.qihoo_account_error_duplicated_login), text(new DefaultAccountException()));
        assertEquals(context.getString(R.string.qihoo_account_error_login_auth_failed),
                text(new AuthException(FailureType.AUTHENTICATION_FAIL, null)));
        assertEquals(context.getString(R.string.qihoo_account_error_login_user_cancelled),
                text(new AuthException(FailureType.USER_CANCELLED, null)));
        assertEquals(context.getString(R.string.qihoo_account_error_server),
                text(new ApiException2(NetworkErrorReason.SERVER_ERROR, "", null)));
        assertEquals(context.getString(R.string.qihoo_account_error_network_unavailable),
                text(new ApiException2(NetworkErrorReason.NETWORK_UNAVAILABLE, "", null)));
        assertEquals(context.getString(R.string.qihoo_account_error_network),
                text(new ApiException2(NetworkErrorReason.NETWORK_UNREACHABLE, "", null)));
        String unspecified = context.getString(R.string.qihoo_account_error_unspecified);
        // A reason without its own text, any other exception and null all fall back to the
        // unspecified message.
        assertEquals(unspecified, text(new ApiException2(NetworkErrorReason.TOO_FREQUENTLY, "", null)));
        assertEquals(unspecified, text(new IllegalStateException()));
        assertEquals(unspecified, text(null));

        // API_INCOMPATIBLE returns true and shows an AlertDialog, while the other reason tried
        // here returns false and shows no dialog.
        assertFalse(AccountErrors.handleApiIncompatible(new ApiException2(NetworkErrorReason.SERVER_ERROR, "", null), context));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AccountErrors.handleApiIncompatible(new ApiException2(NetworkErrorReason.API_INCOMPATIBLE, "", null), context));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
