/*
 * A composite phone field that keeps a Phonenumber.PhoneNumber model in step with a country label,
 * a "+code" label, a digits-only EditText and a clear button. Typing is parsed into the model's
 * national number by an internal watcher. The setters update the model and the views. Each change
 * reports the number, formatted in international style, to the watchers added through
 * addTextWatcher. Choosing a country sets the country code and a digit limit that
 * PhoneLengthFilter enforces. onFinishInflate must run before any setter, because it looks up the
 * child views and creates the filter.
 */
package com.qihoo.safe.common.account.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.qihoo.safe.common.account.ui.validation.Validatable;
import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;

import java.util.List;
import java.util.Locale;

public class PhoneNumberInput extends RelativeLayout implements Validatable {
    private TextView countryNameView;
    private TextView countryCodeView;
    private ImageView clearButton;
    private EditText nationalNumberInput;
    /**
     * The single source of truth for country code and national number; callers only ever get
     * copies from getPhoneNumber.
     */
    private Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
    /**
     * Registered listeners receive only afterTextChanged, with the whole formatted number rather
     * than the raw edit.
     */
    private List<TextWatcher> textWatchers = Lists.newArrayList();
    private PhoneLengthFilter lengthFilter;

    public PhoneNumberInput(Context context) {
        super(context);
    }

    public PhoneNumberInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneNumberInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        countryNameView = (TextView) findViewById(R.id.countryName);
        countryCodeView = (TextView) findViewById(R.id.countryCode);
        TextDrawable textDrawable = IconFontUtil.createSmallIconDrawable(getContext(), R.string.ic_arrow_right, getResources().getColor(R.color.colorButtonSubmitRest));
        countryCodeView.setCompoundDrawablesWithIntrinsicBounds(null, null, textDrawable, null);
        nationalNumberInput = (EditText) findViewById(R.id.nationalNumber);
        // Appends the length filter after any filters already on the field, such as those from the
        // layout, so all of them still apply.
        List<InputFilter> filters = Lists.newArrayList(nationalNumberInput.getFilters());
        lengthFilter = new PhoneLengthFilter();
        filters.add(lengthFilter);
        nationalNumberInput.setFilters(filters.toArray(new InputFilter[filters.size()]));
        nationalNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty or unparseable text leaves 0, which the rest of the class treats as no
                // number.
                long value = 0;
                try {
                    if (editable.length() > 0) {
                        value = Long.parseLong(editable.toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                clearButton.setVisibility(editable.length() == 0 ? INVISIBLE : VISIBLE);

                phoneNumber.setNationalNumber(value);

                notifyTextWatchers();
            }
        });

        clearButton = (ImageView) findViewById(R.id.clear);
        TextDrawable d = IconFontUtil.createIconDrawableFromTextResource(getContext(), R.string.ic_cancel, getResources().getDimensionPixelSize(R.dimen.input_field_clear_button_size), getResources().getColor(R.color.colorInputHint));
        clearButton.setVisibility(INVISIBLE);
        clearButton.setImageDrawable(d);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing 0 empties the field; the setText inside also makes the watcher above
                // hide this button.
                setNationalNumberInternal(0, true);
            }
        });

        // A null number has no country code, so the default country is shown with an empty field;
        // equals(null) is false, so this never takes the unchanged path.
        setPhoneNumber((Phonenumber.PhoneNumber) null);
    }

    public void setPhoneNumber(Phonenumber.PhoneNumber phoneNumber) {
        // Skipped in layout preview, where the phone number library and the default-country lookup
        // are not used.
        if (isInEditMode()) {
            return;
        }
        if (getPhoneNumber().equals(phoneNumber)) {
            LogUtil.logDebugf("PhoneNumberInput", "unchanged: %s", phoneNumber);
            return;
        }

        // For example, country code 44 maps to region "GB"; 0 falls back to the default country.
        int cc = phoneNumber != null ? phoneNumber.getCountryCode() : 0;
        String region = cc > 0
                ? PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(cc)
                : AccountErrors.getDefaultCountry(getContext());
        // The country is set before the number so that the new length limit is already in place
        // when setText runs the number through the filters.
        setCountryInternal(new Locale("", region), false);

        setNationalNumberInternal(phoneNumber != null ? phoneNumber.getNationalNumber() : 0, false);

        notifyTextWatchers();
    }

    public void setCountry(Locale locale) {
        setCountryInternal(locale, true);
    }

    public void setCountryInternal(Locale locale, boolean notify) {
        // Returns 0 for an unknown region, so isValid then fails.
        int cc = PhoneNumberUtil.getInstance().getCountryCodeForRegion(locale.getCountry());
        // A region that is already shown changes neither the shown country name nor the length
        // limit.
        if (phoneNumber.getCountryCode() == cc
                && locale.getDisplayCountry().equals(countryNameView.getText().toString())) {
            LogUtil.logDebugf("PhoneNumberInput", "unchanged: %s", locale);
            return;
        }

        phoneNumber.setCountryCode(cc);
        countryCodeView.setText("+" + cc);
        countryNameView.setText(locale.getDisplayCountry());

        // The example mobile number of the region gives the maximum number of digits
        Phonenumber.PhoneNumber example = PhoneNumberUtil.getInstance().getExampleNumberForType(locale.getCountry(), PhoneNumberUtil.PhoneNumberType.MOBILE);
        // The count comes from the long, so leading zeros are not counted; a 10-digit example
        // gives a limit of 10, and no example gives 15.
        int maxLength = example != null ? Long.toString(example.getNationalNumber()).length() : 15;
        LogUtil.logDebugf("PhoneNumberInput", "max length: %d for country: %s", maxLength, locale.getCountry());
        // The new limit only checks later edits; digits already in the field are not trimmed.
        lengthFilter.setMaxLength(maxLength);

        if (notify) {
            notifyTextWatchers();
        }
    }

    public void setNationalNumber(long n) {
        setNationalNumberInternal(n, true);
    }

    public void setNationalNumberInternal(long n, boolean notify) {
        phoneNumber.setNationalNumber(n);
        // Zero or negative shows an empty field. setText also runs the internal watcher, which
        // re-parses the text into the model and notifies listeners whatever notify is.
        nationalNumberInput.setText(n > 0 ? Long.toString(n) : "");
        if (notify) {
            notifyTextWatchers();
        }
    }

    public Phonenumber.PhoneNumber getPhoneNumber() {
        // Copies only the country code and national number, so other fields such as an Italian
        // leading zero are dropped.
        return new Phonenumber.PhoneNumber().setCountryCode(phoneNumber.getCountryCode()).setNationalNumber(phoneNumber.getNationalNumber());
    }

    @Override
    public boolean isValid() {
        // A national number above 99999 needs at least 6 digits: 12345 fails and 123456 passes.
        return phoneNumber.getCountryCode() > 0 && phoneNumber.getNationalNumber() > 99999 && isLengthValid();
    }

    // Numbers with country code 86 must have exactly the maximum length
    private boolean isLengthValid() {
        // With a limit of 11, a 10-digit number with code 86 fails; other codes skip this check.
        return phoneNumber.getCountryCode() != 86 || Long.toString(phoneNumber.getNationalNumber()).length() == lengthFilter.getMaxLength();
    }

    @Override
    public void addTextWatcher(TextWatcher textWatcher) {
        textWatchers.add(textWatcher);
    }

    private void notifyTextWatchers() {
        String formatted = PhoneNumberUtil.getInstance().format(getPhoneNumber(), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        for (TextWatcher tw : textWatchers) {
            // Each watcher gets its own Editable, so changes one makes are not seen by the next.
            tw.afterTextChanged(Editable.Factory.getInstance().newEditable(formatted));
        }
    }

    private static class PhoneLengthFilter implements InputFilter {
        /**
         * No limit applies until a country has been set.
         */
        private int maxLength = Integer.MAX_VALUE;

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the text as it would look after this edit, so the check covers inserts,
            // pastes and replacements alike.
            SpannableStringBuilder result = new SpannableStringBuilder(dest);
            result.replace(dstart, dend, source.subSequence(start, end));
            String text = result.toString();
            // Fifteen digits is the most that E.164 allows, whatever the country limit.
            if (text.length() > 15) {
                return "";
            }

            try {
                // Non-digit text fails to parse and is rejected. Clearing the field also fails,
                // but returning "" still deletes, because the replacement was already empty.
                // Leading zeros drop out here, so "0123" counts as 3 digits.
                long value = Long.parseLong(text);
                int len = Long.toString(value).length();
                LogUtil.logDebugf("PhoneNumberInput", "result: %s, valid length: %d", text, len);
                // null keeps the edit as typed, and "" drops the inserted characters.
                return len > maxLength ? "" : null;
            } catch (Exception ex) {
                return "";
            }
        }

        void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }

        private int getMaxLength() {
            return maxLength;
        }
    }
}
