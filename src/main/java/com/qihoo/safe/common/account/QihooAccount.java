/*
 * Implements AccountApi as a single shared instance that joins the remote AccountApiClient with
 * the Android AccountManager. The AccountManager keeps the one local account, its auth token and
 * its profile JSON, while the avatar lives as a PNG in app-private files. Login gets a token,
 * profile and avatar from the server, then creates the account and stores the token on it. Later
 * calls require that account and read the token back from it. Any account addition or removal
 * reaches onAccountsUpdated, which compares it with the cached loggedIn flag and posts events to a
 * main-thread Handler that calls the listeners. Profile and avatar changes post their event the
 * same way.
 */
package com.qihoo.safe.common.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;
import com.net.common.DeviceIdUtil;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.AuthException;
import com.qihoo.safe.common.account.error.InvalidPhoneException;
import com.qihoo.safe.common.account.error.InvalidProfileException;
import com.qihoo.safe.common.account.error.LogoutException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.account.error.OtpException;
import com.qihoo.safe.remotecontrol.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * An wrapper for easier access to the {@link AccountManager}, with offline
 * caching.
 */
public class QihooAccount implements OnAccountsUpdateListener, AccountApi {
    private static final String TAG = QihooAccount.class.getSimpleName();
    /**
     * Lazily created by getInstance and kept for the life of the process, so the context passed on
     * the first call is the one kept.
     */
    private static QihooAccount instance = null;

    // remote API
    private AccountApiClient remoteApi;

    // local cache
    private AccountManager accountManager;

    private Context context;

    /**
     * Bound to the main looper, so listener callbacks always run on the main thread, after the
     * method that posted the event has returned.
     */
    private Handler handler;

    /**
     * The login state last seen by onAccountsUpdated, kept so that only real transitions produce
     * logged-in or logged-out events.
     */
    private boolean loggedIn = false;

    public static QihooAccount getInstance(final Context context) {
        // TODO: not thread safe
        if (instance == null) {
            instance = new QihooAccount(context);
        }
        return instance;
    }

    /**
     * Guarded by synchronizing on the set itself in addListener, removeListener and the handler.
     */
    private Set<AccountListener> listeners = new HashSet<>();

    protected QihooAccount(final Context context) {
        this.context = context;
        this.remoteApi = AccountApiClient.getInstance(context);
        this.accountManager = AccountManager.get(context);
        // A null handler makes AccountManager deliver updates on the main thread. Passing true
        // also makes it report the current account list once, so onAccountsUpdated runs for the
        // existing state.
        accountManager.addOnAccountsUpdatedListener(this, null, true);
        // Seeded from the current account so that the initial account-list callback sees no change
        // and fires no event.
        this.loggedIn = isLoggedIn();
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                // notify listener in main thread
                synchronized (listeners) {
                    LogUtil.logDebugf(TAG, "handleMessage: %d", msg.what);
                    switch (msg.what) {
                    case 1: // logged in
                        // Iterates a copy so that a listener which adds or removes listeners
                        // inside its callback does not change the set being iterated; the lock is
                        // reentrant on this thread.
                        for (final AccountListener l : new HashSet<>(listeners)) {
                            l.onLoggedIn(QihooAccount.this);
                        }
                        break;
                    case 2: // logged out
                        for (final AccountListener l : new HashSet<>(listeners)) {
                            l.onLoggedOut(QihooAccount.this);
                        }
                        break;
                    case 3: // profile changed
                        for (final AccountListener l : new HashSet<>(listeners)) {
                            l.onProfileChanged(QihooAccount.this);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void removeListener(final AccountListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Profile stored as JSON under the "profile" key, both in the account extras and in account
     * user data, so the bundle built at login is what readFromUserData later parses.
     */
    protected static class QihooProfile extends Profile {

        /**
         * Rebuilds a profile from a single JSON string read from the parcel using the shared Gson
         * instance.
         */
        public static final Parcelable.Creator<QihooProfile> CREATOR =
                new Parcelable.Creator<QihooProfile>() {
                    @Override
                    public QihooProfile createFromParcel(final Parcel source) {
                        return QihooProfile.gson().fromJson(source.readString(),
                                QihooProfile.class);
                    }

                    @Override
                    public QihooProfile[] newArray(final int size) {
                        return new QihooProfile[size];
                    }
                };

        public QihooProfile(final Profile src) {
            super(src);
        }

        public QihooProfile() {
        }

        /**
         * Write this Profile to a bundle.
         */
        void writeToStringBundle(final Bundle bundle) {
            // Uses the same key as writeToUserData, because addAccountExplicitly turns these
            // extras into the account's user data.
            bundle.putString("profile", toJson());
        }

        /**
         * Write this Profile to account user data.
         */
        void writeToUserData(final Account account,
                final AccountManager accountManager) {
            String json = toJson();
            LogUtil.logDebugf(TAG, "store profile: %s", json);
            accountManager.setUserData(account, "profile", json);
        }

        /**
         * Read this Profile from account user data.
         */
        static QihooProfile readFromUserData(final Account account,
                final AccountManager accountManager) {
            // The parsed Profile is wrapped by the copy constructor so callers get this subclass.
            return new QihooProfile(
                    fromJson(accountManager.getUserData(account, "profile")));
        }

        @Override
        public String toString() {
            return super.toString() + " => avatarHash='" + avatarHash + "'";
        }
    }

    @Override
    public String login(int countryCode, long nationalNumber, String verifyCode)
            throws InvalidPhoneException, AuthException, ApiException2 {
        validatePhone(countryCode, nationalNumber);

        String deviceId = getDeviceId();
        LogUtil.logDebugf(TAG, "login: %d, %d, %s",
                countryCode, nationalNumber, deviceId);
        // Only one account of this type is kept, so an existing one is removed first; a failed
        // removal is only logged and the new login still goes ahead.
        if (isLoggedIn()) {
            LogUtil.logWarningf(TAG, "account exists, logout: %s",
                    getAccountName());
            try {
                removeAccount();
            } catch (LogoutException e) {
                LogUtil.logErrorWithThrowable(TAG, "logout failed", e);
            }
        }

        // Removing the old account and adding the new one each trigger onAccountsUpdated, so
        // listeners may see a logged-out event followed by a logged-in event.
        return loginInternal(countryCode, nationalNumber, deviceId, verifyCode);
    }

    @Override
    public void logout() throws AuthException2, LogoutException {
        LogUtil.logDebug(TAG, "logout");
        requireLoggedIn();
        removeAccount();
    }

    @Override
    public boolean isLoggedIn() {
        // Login state is read from AccountManager on every call rather than from the cached flag,
        // so it reflects removals made outside this class.
        return getAccount() != null;
    }

    @Override
    public Profile getProfile() throws AuthException2 {
        requireLoggedIn();

        // The profile comes from account user data and the avatar from the local file; the avatar
        // is null when the file is missing or cannot be decoded.
        QihooProfile profile = readProfile();
        Bitmap bitmap = loadAvatar();
        profile.avatar = bitmap;

        return profile;
    }

    @Override
    public void refreshProfile() throws AuthException2, ApiException, ApiException2 {
        // getToken also checks login, so an AuthException2 is thrown here before any network call.
        String token = getToken();
        QihooProfile remote = remoteApi.getProfile(token);
        saveProfile(remote);
        // Read after saveProfile, which changes only the "profile" user data, so this is still the
        // hash of the avatar held locally.
        String localAvatarHash = getStoredAvatarHash();
        Bitmap avatar = fetchAvatarIfNeeded(token, remote, localAvatarHash);
        if (avatar != null) {
            storeAvatar(avatar, remote.avatarHash);
        }
        notifyProfileChanged();
    }

    private Bitmap fetchAvatarIfNeeded(String token, QihooProfile remote, String localAvatarHash) throws ApiException, ApiException2 {
        String remoteAvatarHash = remote.avatarHash;
        LogUtil.logDebugf(TAG, "updateAvatarIfNeed, loc: %s, rmt: %s", localAvatarHash, remoteAvatarHash);
        Bitmap avatar = null;
        // Downloads when nothing is cached locally, or when the server reports a non-empty hash
        // that differs. For example, local "" always fetches, local "a" with remote "" does not,
        // and local "a" with remote "b" does. loginInternal passes null, so login always fetches.
        if (Strings.isNullOrEmpty(localAvatarHash) || (!Strings.isNullOrEmpty(remoteAvatarHash) && !remoteAvatarHash.equals(localAvatarHash))) {
            // got new avatar
            avatar = remoteApi.getAvatar(token);
            avatar = makeThumbnail(avatar);
            LogUtil.logDebugf(TAG, "got avatar: %s", avatar);
        }
        return avatar;
    }

    @Override
    public void updateProfile(Profile editing) throws AuthException2, InvalidProfileException, ApiException, ApiException2 {
        // Validation runs before the login check, so a bad profile is reported even when logged
        // out.
        validateProfile(editing);

        LogUtil.logDebugf(TAG, "updateProfile %s", editing);
        requireLoggedIn();
        // The copy is what pushProfile saves locally once the server accepts it.
        pushProfile(new QihooProfile(editing), getToken());
        notifyProfileChanged();
    }

    @Override
    public boolean sendFeedback(String feedback, String contact) throws AuthException2, ApiException, ApiException2, AuthException {
        LogUtil.logDebug(TAG, "send feedback");
        requireLoggedIn();
        return remoteApi.sendFeedback(getToken(), feedback, contact);
    }

    /**
     * Rules: a profile needs an email or a full phone (both parts non-zero); any email given must
     * be well formed; any full phone must be a valid pair; and the first name must not be blank.
     * For example, a blank email with country code 86 and number 0 fails the first phone-or-email
     * check.
     */
    private void validateProfile(Profile profile) throws InvalidProfileException {
        if (profile == null) {
            throw new InvalidProfileException("Profile should not be null");
        }

        if (AccountUtils.isBlank(profile.email)
                && (profile.countryCode == 0 || profile.nationalNumber == 0)) {
            throw new InvalidProfileException("must have phone or email: "
                    + profile.email + ", " + profile.countryCode
                    + ", " + profile.nationalNumber);
        }

        if (!AccountUtils.isBlank(profile.email)
                && !AccountUtils.isValidEmail(profile.email)) {
            throw new InvalidProfileException(
                    "invalid email format " + profile.email);
        }

        if (profile.countryCode != 0 && profile.nationalNumber != 0
                && !AccountUtils.isValidIdPair(profile.countryCode,
                profile.nationalNumber)) {
            throw new InvalidProfileException("invalid phone "
                    + profile.countryCode + "-" + profile.nationalNumber);
        }

        if (AccountUtils.isBlank(profile.firstName)) {
            throw new InvalidProfileException("must have first name");
        }
    }

    @Override
    public String getToken() throws AuthException2, ApiException {
        requireLoggedIn();
        // Returns the cached token with no network call; the server may already have expired it,
        // in which case getValidToken renews it.
        String t = peekToken();
        if (t == null) {
            throw new ApiException();
        }
        return t;
    }

    @Override
    public String getValidToken() throws AuthException2, ApiException, ApiException2 {
        requireLoggedIn();
        // Sends the cached token to the server and stores the token it returns in its place.
        return renewToken();
    }

    private String peekToken() {
        return accountManager.peekAuthToken(getAccount(), "remote_control");
    }

    @Override
    public void invalidateToken() {
        String t = peekToken();
        // Only the locally cached copy is cleared; the server is not contacted.
        if (t != null) {
            accountManager.invalidateAuthToken("com.qihoo.safe.remotecontrol", t);
        }
    }

    @Override
    public String getAccountName() {
        Account a = getAccount();
        return a == null ? null : a.name;
    }

    private void validatePhone(int countryCode, long nationalNumber)
            throws InvalidPhoneException {
        if (!AccountUtils.isValidIdPair(countryCode, nationalNumber)) {
            throw new InvalidPhoneException(
                    "invalid phone " + countryCode + "-" + nationalNumber);
        }
    }

    private void requireLoggedIn() throws AuthException2 {
        if (!isLoggedIn()) {
            throw new AuthException2("Not logged in yet");
        }
    }

    @Override
    public void requestOtp(int countryCode, long nationalNumber) throws ApiException2, OtpException, InvalidPhoneException {
        // Zero or negative parts are passed as null instead of being formatted as numbers.
        remoteApi.requestOtp(countryCode <= 0 ? null : Integer.toString(countryCode),
                nationalNumber <= 0 ? null : Long.toString(nationalNumber));
    }

    @Override
    public void addListener(final AccountListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void updateAvatar(Bitmap avatar)
            throws AuthException2, ApiException, ApiException2 {
        LogUtil.logDebugf(TAG, "updateAvatar: %s, %dx%d",
                avatar, avatar.getWidth(), avatar.getHeight());

        requireLoggedIn();
        // Cropped about the centre and scaled to 360 by 360, so the uploaded, stored and
        // downloaded avatars all have the same size.
        avatar = makeThumbnail(avatar);

        String token = getToken();

        // upload avatar as a file
        File f = saveBitmapToFile(avatar, "avatar_upload.png");
        // The temporary file is deleted in the finally block whether the upload succeeds or fails.
        // The rethrow compiles because Java's precise rethrow limits it to the checked types the
        // upload call declares.
        try {
            remoteApi.updateAvatar(token, f);
        } catch (Exception e) {
            LogUtil.logErrorWithThrowable(TAG, "updateAvatar failed", e);
            throw e;
        } finally {
            if (f != null && f.exists()) {
                try {
                    LogUtil.logDebugf(TAG, "temp file deleted: %s",
                            "avatar_upload.png");
                    f.delete();
                } catch (Exception e) {
                    LogUtil.logErrorWithThrowable(TAG, "delete temp file failed", e);
                }
            }
        }

        // An empty hash is stored on purpose so that the next refreshProfile treats the local
        // avatar as unknown and downloads the server's copy with its real hash.
        String remoteAvatarHash = "";

        // store local
        storeAvatar(avatar, remoteAvatarHash);
        notifyProfileChanged();
    }

    private File saveBitmapToFile(Bitmap src, String filename) {
        File f = null;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE overwrites any earlier file of the same name. The PNG quality argument
            // is ignored because PNG is lossless. The method returns null when writing throws.
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            src.compress(Bitmap.CompressFormat.PNG, 100, fos);
            f = context.getFileStreamPath(filename);
            LogUtil.logDebugf(TAG, "saved bitmap: %s", f);
        } catch (Exception e) {
            LogUtil.logErrorWithThrowable(TAG, "save file failed", e);
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    /**
     * @return the new token
     */
    private String renewToken()
            throws AuthException2, ApiException, ApiException2 {
        // Requires a cached token; the server's replacement overwrites it under the same token
        // type.
        String oldToken = peekToken();
        String newToken = remoteApi.renewToken(oldToken);
        storeToken(newToken);
        LogUtil.logDebug(TAG, "renew token");
        return newToken;
    }

    private void storeToken(String t) {
        accountManager.setAuthToken(getAccount(), "remote_control", t);
    }

    /**
     * Returns the first account of this app's type, or null when there is none; every other method
     * uses this lookup to find the current account.
     */
    private Account getAccount() {
        Account[] a = accountManager
                .getAccountsByType("com.qihoo.safe.remotecontrol");
        Account acc = null;
        if (a != null && a.length > 0) {
            if (a.length > 1) {
                LogUtil.logWarning(TAG, "Abnormal, should not have more than 1 account logged in");
            }
            acc = a[0];
        }
        return acc;
    }

    private QihooProfile readProfile() {
        return QihooProfile.readFromUserData(getAccount(), accountManager);
    }

    private void saveProfile(QihooProfile profile) {
        profile.writeToUserData(getAccount(), accountManager);
    }

    /**
     * Returns false when the file could not be written or anything throws. The hash goes into user
     * data only when an account exists; during login the account is not created yet, so
     * createAccount puts the hash into the extras instead.
     */
    private boolean storeAvatar(Bitmap avatar, String remoteAvatarHash) {
        LogUtil.logErrorf(TAG, "storeAvatar: %d x %d",
                avatar.getWidth(), avatar.getHeight());
        boolean success = true;
        try {
            if (saveBitmapToFile(avatar, getAvatarFileName()) == null) {
                success = false;
            } else if (isLoggedIn()) {
                accountManager.setUserData(getAccount(),
                        "avatar_hash", remoteAvatarHash);
            }
        } catch (Exception e) {
            LogUtil.logErrorWithThrowable(TAG, "store avatar failed", e);
            success = false;
        }
        return success;
    }

    private Bitmap makeThumbnail(Bitmap avatar) {
        // extractThumbnail crops to the target aspect ratio around the centre before scaling.
        return ThumbnailUtils.extractThumbnail(avatar, 360, 360);
    }

    private Bitmap loadAvatar() {
        String filename = getAvatarFileName();
        Bitmap result = null;
        try {
            File f = context.getFileStreamPath(filename);
            if (f.exists()) {
                result = BitmapFactory.decodeFile(f.getAbsolutePath());
                LogUtil.logDebugf(TAG, "read avatar: %s", result);
            } else {
                LogUtil.logWarningf(TAG, "avatar file not exist: %s", f);
            }
        } catch (Exception e) {
            LogUtil.logErrorWithThrowable(TAG, "read file failed", e);
        }
        return result;
    }

    private String getStoredAvatarHash() {
        // Returns null when logged out, which fetchAvatarIfNeeded treats the same as an empty
        // hash.
        return getAccount() == null ? null : accountManager.getUserData(getAccount(), "avatar_hash");
    }

    /**
     * Order matters. The token must exist before the profile fetch, and the account must exist
     * before storeToken, because setAuthToken looks the account up through getAccount.
     */
    private String loginInternal(int countryCode, long nationalNumber,
                                 String deviceId, String verifyCode)
            throws AuthException, ApiException2 {
        // login remote
        String token = remoteApi.login(countryCode, nationalNumber,
                deviceId, verifyCode);

        // The device id here comes from the application context, while the login request uses
        // getDeviceId with the stored context.
        remoteApi.registerDevice(token, DeviceIdUtil.getDeviceId(context.getApplicationContext()));

        String accountName =
                AccountUtils.formatCountryAndNumber(countryCode, nationalNumber);

        // fetch profile first
        QihooProfile profile;
        // A profile failure becomes an authentication failure, so no local account is created
        // without a profile.
        try {
            profile = remoteApi.getProfile(token);
            LogUtil.logDebugf(TAG, "login profile: %s", profile);
        } catch (ApiException e) {
            LogUtil.logErrorWithThrowable(TAG, "fetch profile failed", e);
            throw new AuthException(AuthException.FailureType.AUTHENTICATION_FAIL, e);
        }

        // fetch avatar second
        Bitmap avatar = null;
        // Avatar problems of any kind are only logged; login continues and the account is created
        // without an avatar.
        try {
            avatar = fetchAvatarIfNeeded(token, profile, null);
        } catch (Exception e) {
            LogUtil.logErrorWithThrowable(TAG, "fetch avatar failed", e);
        }

        // create account here
        createAccount(accountName, profile, avatar);

        // store token
        storeToken(token);

        LogUtil.logDebug(TAG, "update token");
        return token;
    }

    private Account createAccount(String accountName, QihooProfile profile, Bitmap avatar) {
        // Created with a null password; only the token stored afterwards authenticates requests.
        Account a = new Account(accountName, "com.qihoo.safe.remotecontrol");
        Bundle extras = new Bundle();
        profile.writeToStringBundle(extras);
        if (avatar != null) {
            if (storeAvatar(avatar, profile.avatarHash)) {
                extras.putString("avatar_hash", profile.avatarHash);
            }
        }
        // The boolean result is only logged, so an account that already exists does not stop login
        // from storing the token.
        boolean success = accountManager.addAccountExplicitly(a, null, extras);
        LogUtil.logDebugf(TAG, "account %s added? %b", a, success);
        return a;
    }

    /**
     * @throws LogoutException if fail to logout
     */
    private void removeAccount() throws LogoutException {
        // getResult blocks until AccountManager finishes, so this must not run on the main thread.
        // A false result or any exception becomes a LogoutException thrown after the try block.
        Account a = getAccount();
        AccountManagerFuture<Boolean> resultF = accountManager
                .removeAccount(a, null, null);
        Boolean result;
        LogoutException ex = null;
        try {
            result = resultF.getResult();
            if (!result) {
                ex = new LogoutException("remove account failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex = new LogoutException(e);
        }
        if (ex != null) {
            throw ex;
        }
    }

    private void pushProfile(QihooProfile profile, String token)
            throws ApiException2, ApiException, InvalidProfileException {
        // The stored profile is read before saveProfile overwrites it, so the server receives both
        // the edited profile and the previous one.
        remoteApi.updateProfile(token, profile, readProfile());
        saveProfile(profile);
    }

    // for event
    private void notifyLoggedIn() {
        // The codes 1, 2 and 3 must match the cases in the handler's switch.
        handler.sendEmptyMessage(1);
    }

    // for event
    private void notifyLoggedOut() {
        handler.sendEmptyMessage(2);
    }

    // for event
    private void notifyProfileChanged() {
        handler.sendEmptyMessage(3);
    }

    // called by accountManager
    @Override
    public void onAccountsUpdated(final Account[] ignore) {
        // Called for changes to any account on the device, which is why the current state is
        // compared with the cached flag instead of acting on every call.
        LogUtil.logDebugf(TAG, "onAccountsUpdated: %s", Arrays.asList(ignore));
        // On logout the avatar file is deleted because, unlike the token and user data, it does
        // not go away with the account.
        if (loggedIn && !isLoggedIn()) {
            loggedIn = false;
            deleteAvatar();
            notifyLoggedOut();
        } else if (!loggedIn && isLoggedIn()) {
            loggedIn = true;
            notifyLoggedIn();
        }
    }

    private void deleteAvatar() {
        File f = context.getFileStreamPath(getAvatarFileName());
        if (f.exists()) {
            f.delete();
            LogUtil.logDebug(TAG, "avatar deleted");
        } else {
            LogUtil.logDebug(TAG, "avatar not exist");
        }
    }

    public String getDeviceId() {
        return DeviceIdUtil.getDeviceId(context);
    }

    /**
     * The same name is used for writing, reading and deleting, so the app keeps only one cached
     * avatar at a time.
     */
    private String getAvatarFileName() {
        return "avatar.png";
    }

    // settings
    public long timeoutMs = 1000L;
}
