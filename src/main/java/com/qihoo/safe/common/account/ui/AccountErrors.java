/*
 * Turns account-related exceptions into localized user messages, and offers two helpers: choosing
 * a default country for phone entry and reacting to an API-incompatible reply. getErrorText checks
 * the error's type and then its reason, falling back to a generic unspecified message.
 * getDefaultCountry prefers the mobile network's country and otherwise uses the device locale.
 * Every method is static and keeps no state.
 */
package com.qihoo.safe.common.account.ui;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.common.base.Strings;
import com.qihoo.safe.common.account.error.AccountInfoException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException;
import com.qihoo.safe.common.account.error.DefaultAccountException;
import com.qihoo.safe.common.account.error.InvalidPhoneException;
import com.qihoo.safe.common.account.error.InvalidProfileException;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.DialogHelper;

public class AccountErrors {
    /**
     * Checks run in order and the first match returns. An AuthException, AccountInfoException or
     * ApiException2 whose reason has no case below leaves its switch and ends at the unspecified
     * message. Because those branches are chained with else, InvalidProfileException is tested
     * only when the error is none of those three types.
     */
    public static String getErrorText(Context context, Throwable error) {
        if (error instanceof InvalidPhoneException) {
            // Shares its text with AccountInfoException and InvalidProfileException.
            return context.getString(R.string.qihoo_account_error_invalid_info);
        }

        if (error instanceof DefaultAccountException) {
            return context.getString(R.string.qihoo_account_error_duplicated_login);
        }

        if (error instanceof AuthException) {
            AuthException exception = (AuthException) error;
            switch (exception.reason) {
                case AUTHENTICATION_FAIL:
                    return context.getString(R.string.qihoo_account_error_login_auth_failed);

                case USER_CANCELLED:
                    return context.getString(R.string.qihoo_account_error_login_user_cancelled);
            }
        } else
        if (error instanceof AccountInfoException) {
            AccountInfoException exception = (AccountInfoException) error;
            switch (exception.reason) {
                case INVALID_INFO:
                    return context.getString(R.string.qihoo_account_error_invalid_info);
            }
        } else
        if (error instanceof ApiException2) {
            ApiException2 exception = (ApiException2) error;
            switch (exception.reason) {
                case SERVER_ERROR:
                    return context.getString(R.string.qihoo_account_error_server);

                case NETWORK_UNAVAILABLE:
                    return context.getString(R.string.qihoo_account_error_network_unavailable);

                case NETWORK_UNREACHABLE:
                    return context.getString(R.string.qihoo_account_error_network);
            }
        } else
        if (error instanceof InvalidProfileException) {
            return context.getString(R.string.qihoo_account_error_invalid_info);
        }

        // Also reached for a null error, since instanceof is false for null.
        return context.getString(R.string.qihoo_account_error_unspecified);
    }

    /**
     * A network ISO code is upper-cased, so "us" becomes "US", the same form Locale.getCountry
     * returns. A null or empty value falls back to the locale's country.
     */
    public static String getDefaultCountry(Context context) {
        String country;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountry = telephonyManager.getNetworkCountryIso();

        if (!Strings.isNullOrEmpty(networkCountry)) {
            country = networkCountry.toUpperCase();
        } else {
            country = getLocaleCountry(context);
        }

        return country;
    }

    /**
     * May be an empty string when the locale sets no country.
     */
    public static String getLocaleCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Returns true only after showing the version dialog for an ApiException2 whose reason is
     * API_INCOMPATIBLE; any other error, including null, returns false and shows nothing.
     */
    public static boolean handleApiIncompatible(Throwable e, Context context) {
        boolean incompatible = (e instanceof ApiException2)
                && ((ApiException2) e).reason == ApiException2.NetworkErrorReason.API_INCOMPATIBLE;
        if (incompatible) {
            DialogHelper.showVersionIncompatibleDialog(context, null);
            return true;
        }

        return false;
    }
}
