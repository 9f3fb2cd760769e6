package com.qihoo.safe.common.account;

import android.graphics.Bitmap;

import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.AuthException;
import com.qihoo.safe.common.account.error.InvalidPhoneException;
import com.qihoo.safe.common.account.error.InvalidProfileException;
import com.qihoo.safe.common.account.error.LogoutException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.account.error.OtpException;

/**
 * APIs to interact with accounts and/or profiles.
 * <p>
 * Accounts and profiles are associated. Correspondingly, there are two sets of
 * listener callbacks:
 * <p>
 * 1. {@link AccountListener#onLoggedIn(AccountApi)} and
 * {@link AccountListener#onLoggedOut(AccountApi)} are called whenever an
 * account is logged in/out and profile is made available/unavailable.
 * <p>
 * 2. {@link AccountListener#onProfileChanged(AccountApi)} is called whenever
 * the profile has changed.
 */
public interface AccountApi {
    /**
     * Login with phone number and OTP code. Throws {@link InvalidPhoneException} if phone is invalid.
     *
     * @return the auth token
     */
    String login(int countryCode, long nationalNumber, String otp)
            throws InvalidPhoneException, AuthException, ApiException2;

    /**
     * Throws {@link LogoutException} if failed to logout.
     */
    void logout() throws AuthException2, LogoutException;

    /**
     * Is there a account logged in currently?
     */
    boolean isLoggedIn();

    /**
     * Get the Profile of current logged in account.
     * May include avatar, which could be cached beforehand.
     */
    Profile getProfile() throws AuthException2;

    /**
     * Request for the most recent profile from server. Synchronous.
     */
    void refreshProfile() throws AuthException2, ApiException, ApiException2;

    /**
     * Request server for a profile update. Synchronous.
     */
    void updateProfile(Profile editing)
            throws AuthException2, InvalidProfileException, ApiException, ApiException2;

    /**
     * Get the authorization token of current logged in account.
     * Synchronous.
     */
    String getToken() throws AuthException2, ApiException;

    /**
     * Renew and return authorization token of current logged in account.
     * Synchronous.
     */
    String getValidToken() throws AuthException2, ApiException, ApiException2;

    /**
     * Invalidate(delete) local token.
     */
    void invalidateToken();

    /**
     * @return name of the account, or null if not logged in yet
     */
    String getAccountName();

    /**
     * Request server for a OTP.
     */
    void requestOtp(int countryCode, long nationalNumber)
            throws ApiException2, OtpException, InvalidPhoneException;

    /**
     * Update avatar on server. Synchronous.
     */
    void updateAvatar(Bitmap avatar) throws AuthException2, ApiException, ApiException2;

    /**
     * QihooAccount keeps listeners in a set, so adding an equal listener twice has no extra
     * effect.
     */
    void addListener(AccountListener listener);

    /**
     * Removing a listener that was never added does nothing.
     */
    void removeListener(AccountListener listener);

    /**
     * Send a feedback.
     *
     * @throws AuthException2 if user is not logged in
     */
    boolean sendFeedback(String feedback, String contact)
            throws AuthException2, ApiException, ApiException2, AuthException;

    /**
     * QihooAccount calls these on the main thread.
     */
    interface AccountListener {

        /**
         * Called only when the state changes from logged out to logged in, not on every account
         * update.
         */
        void onLoggedIn(final AccountApi account);

        /**
         * Token and Profile are no longer available after this method is
         * called.
         */
        void onLoggedOut(final AccountApi account);

        /**
         * Also fired after refresh, profile update and avatar upload, even when nothing actually
         * changed.
         */
        void onProfileChanged(final AccountApi account);
    }
}
