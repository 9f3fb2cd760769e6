package com.qihoo.safe.common.account;

import android.util.Patterns;

import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Misc account-related utils.
 */
public class AccountUtils {

    /**
     * Check if the country code and national number form a valid identification pair.
     *
     * @params countryCode country code.
     * @params nationalNumber national number.
     */
    public static boolean isValidIdPair(int countryCode, long nationalNumber) {
        return countryCode > 0 && nationalNumber > 0;
    }

    /**
     * Check if the input is a valid email address.
     *
     * @param email Input to check.
     * @return True if input is a valid email address.
     */
    public static boolean isValidEmail(String email) {
        return !isBlank(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Check if an input String is null, empty or whitespace.
     *
     * @param input Input to check.
     * @return True if input is null, empty or whitespace.
     */
    public static boolean isBlank(String input) {
        return Strings.isNullOrEmpty(input) || input.trim().length() == 0;
    }


    /**
     * Format phone number.
     *
     * @param phoneNumber phone number.
     * @return formatted phone number.
     */
    public static String formatPhoneNumber(PhoneNumber phoneNumber) {
        if (!phoneNumber.hasNationalNumber() || (phoneNumber.getCountryCode() == 0 && phoneNumber.getNationalNumber() == 0)) {
            return "";
        } else {
            return PhoneNumberUtil.getInstance().format(
                    phoneNumber,
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
    }

    /**
     * Format phone number.
     *
     * @param countryCode country code.
     * @param nationalNumber national number.
     * @return formatted phone number.
     */
    public static String formatCountryAndNumber(int countryCode, long nationalNumber) {
        PhoneNumber phoneNumber = new PhoneNumber().setCountryCode(countryCode).setNationalNumber(nationalNumber);

        return PhoneNumberUtil.getInstance().format(
                phoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }
}
