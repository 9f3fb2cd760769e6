/*
 * Wraps the account server's Retrofit REST interface behind a lazily created singleton whose
 * adapter is built once in the constructor. Each public method makes one blocking call, except the
 * two snapshot methods, which return an Observable. Each blocking method turns a RetrofitError
 * into the app's own checked exceptions. Callers first map selected HTTP statuses to auth or input
 * errors, then fall through to handleRetrofitError, which throws on every path, so the trailing
 * return null statements are never reached. throwIfAuthFailed and handleRetrofitError are the
 * shared translation steps, and the stored context is used only to check connectivity when
 * classifying a network failure.
 */
package com.qihoo.safe.common.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException;
import com.qihoo.safe.common.account.error.InvalidPhoneException;
import com.qihoo.safe.common.account.error.InvalidProfileException;
import com.qihoo.safe.common.account.error.OtpException;
import com.net.common.NetUtil;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.data.model.IceServer;
import com.qihoo.safe.remotecontrol.data.net.AuthHeaderInterceptor;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;
import rx.Observable;
import rx.functions.Func1;

/**
 * API client of account.
 */
public class AccountApiClient {

    /** Account api to use. */
    private QihooRetrofit api;

    /** Application Id for rest request. */
    private String appId;

    /**
     * Context from the first getInstance call; it is read only by handleRetrofitError, to ask
     * NetUtil whether a network is connected.
     */
    private Context context;

    /**
     * Constructor.
     */
    private AccountApiClient(Context context) {
        // The HTTP client is taken from the application component instead of being built here, so
        // its settings come from there.
        OkHttpClient client = RemoteControlApplication.component(context).okHttpClient();
        // Endpoint and log level are read from ServerConfig once, at build time; the base URL
        // depends on the ping result cached at that moment, and a later change to it does not
        // reach this instance.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(ServerConfig.getBaseUrl())
                .setLogLevel(ServerConfig.getLogLevel())
                .setClient(new OkClient(client))
                .setRequestInterceptor(new AuthHeaderInterceptor())
                .build();
        this.context = context;
        // Retrofit generates the implementation of the interface; every request in this class goes
        // through this one proxy.
        this.api = adapter.create(QihooRetrofit.class);
        // The service name is sent as the app id on login, token renewal and OTP requests.
        this.appId = ServerConfig.getServiceName();
    }

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static AccountApiClient instance;

    /**
     * Only the first caller's context is used; later calls ignore their argument and return the
     * same object, so its stored context and base URL stay fixed.
     */
    public static AccountApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new AccountApiClient(context);
        }
        return instance;
    }

    /**
     * Login.
     *
     * @param countryCode phone country code.
     * @param phoneNumber phone number.
     * @param deviceId device id.
     * @param otp otp.
     * @return token if successful.
     * @throws AuthException Auth failed.
     * @throws ApiException2 failure happened.
     */
    public String login(
            int countryCode,
            long phoneNumber,
            String deviceId,
            String otp
            ) throws AuthException, ApiException2 {
        try {
            // Non-positive values mean "not supplied" and are passed as null, e.g. countryCode 44
            // becomes "44" while 0 becomes null; the same holds for phoneNumber.
            String cc = countryCode > 0 ? Integer.toString(countryCode) : null;
            String pn = phoneNumber > 0 ? Long.toString(phoneNumber) : null;
            QihooRetrofit.LoginResponse resp = api.login(cc, pn, deviceId, otp, appId);
            return resp.token;
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "login failed", e);
            if (e.getResponse() != null) {
                int status = e.getResponse().getStatus();
                // 400, 401 and 403 all count as bad credentials here and become AuthException; any
                // other status, or no response at all, goes on to handleRetrofitError.
                if (400 == status || 401 == status || 403 == status) {
                    // Bad credentials
                    throw new AuthException(
                            AuthException.FailureType.AUTHENTICATION_FAIL,
                            "Authentication failed: " + status,
                            e);
                }
            }
            // handleRetrofitError throws on every path, so the return below only satisfies the
            // compiler.
            handleRetrofitError(e);
            return null;
        }
    }
    /**
     * Register device.
     *
     * @param token token.
     * @param deviceId device id.
     * @throws AuthException Auth failed.
     * @throws ApiException2 failure happened.
     */
    public void registerDevice(
            String token,
            String deviceId)
            throws AuthException, ApiException2{
        try {
            // Uses the same status mapping as login: 400, 401 and 403 become AuthException, and
            // everything else is classified by handleRetrofitError.
            api.registerDevice(token, deviceId);
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "login failed", e);
            if (e.getResponse() != null) {
                int status = e.getResponse().getStatus();
                if (400 == status || 401 == status || 403 == status) {
                    // Bad credentials
                    throw new AuthException(
                            AuthException.FailureType.AUTHENTICATION_FAIL,
                            "Authentication failed: " + status,
                            e);
                }
            }
            handleRetrofitError(e);
        }
    }
    /**
     * Renew token.
     *
     * @param token current token.
     * @return new token if renewToken successful.
     * @throws ApiException Invalid token.
     * @throws ApiException2 failure happened.
     */
    public String renewToken(String token) throws ApiException, ApiException2 {
        LogUtil.logWarning("AccountRemoteService", "renewToken");
        try {
            // The new token is read from the same response type that login uses.
            QihooRetrofit.LoginResponse resp = api.renewToken(token, appId);
            return resp.token;
        } catch (RetrofitError e) {
            LogUtil.logErrorWithThrowable("AccountRemoteService", "renewToken failed", e);
            if (e.getResponse() != null) {
                int status = e.getResponse().getStatus();
                // Unlike login, an auth status here is reported as ApiException, which tells the
                // caller that the token being renewed is no longer accepted.
                if (400 == status || 401 == status || 403 == status) {
                    throw new ApiException("Token invalid when renew", e);
                }
            }
            handleRetrofitError(e);
            return null;
        }
    }

    /**
     * Get One-time-Password for phone number.
     *
     * @param phoneCode phone country code.
     * @param phoneNumber phone number.
     */
    public void requestOtp(
            String phoneCode,
            String phoneNumber) throws ApiException2, OtpException, InvalidPhoneException {
        try {
            api.getOtp(phoneCode, phoneNumber, appId);
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "getOtp", e);
            if (e.getResponse() != null) {
                int status = e.getResponse().getStatus();
                // 403 becomes OtpException and 400 becomes InvalidPhoneException carrying both
                // inputs; 401 is not special-cased and falls through to handleRetrofitError as a
                // server error.
                if (403 == status) {
                    throw new OtpException(e);
                } else if (400 == status) {
                    throw new InvalidPhoneException(
                            "invalid phone: " + phoneCode + ", " + phoneNumber);
                }
            }
            handleRetrofitError(e);
        }
    }

    /**
     * Get profile.
     *
     * @param token current token.
     * @return profile if successful.
     * @throws ApiException Invalid token.
     * @throws ApiException2 failure happened.
     */
    public QihooAccount.QihooProfile getProfile(String token) throws ApiException, ApiException2 {
        try {
            // toProfile converts the response into the account profile; any non-Retrofit exception
            // from the call or the conversion is caught below and reported as SERVER_ERROR.
            return api.getProfile(token).toProfile();
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "getProfile failed", e);
            // Only 401 and 403 become ApiException; a 400 is left to handleRetrofitError and
            // becomes SERVER_ERROR.
            throwIfAuthFailed(e);
            handleRetrofitError(e);
            return null;
        }catch (Exception e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "getProfile Exception ",e);
            throw new ApiException2(ApiException2.NetworkErrorReason.SERVER_ERROR, "Server error", e);
        }
    }

    /**
     * Return null if the two arguments are equal.
     *
     * @param a first value.
     * @param b another value.
     * @return null if they are equal, a otherwise.
     */
    private static <T> T nullIfEqual(T a, T b) {
        // Calls a.equals, so a must not be null, while b may be; e.g. ("fr", "en") gives "fr" and
        // ("en", "en") gives null.
        return a.equals(b) ? null : a;
    }

    /**
     * Return null if the two are equal.
     *
     * @param a first value.
     * @param b another value.
     * @return null if they are equal, a otherwise.
     */
    private static String nullIfEqualNumber(long a, long b) {
        // Primitive comparison, then decimal formatting only when the values differ, e.g. (44, 1)
        // gives "44" and (44, 44) gives null.
        return a != b ? Long.toString(a) : null;
    }

    /**
     * Update profile.
     *
     * @param token     account token.
     * @param oldProfile origin profile before update.
     * @param profile   profile to update.
     * @throws ApiException          Invalid token.
     * @throws InvalidProfileException Invalid profile to update.
     * @throws ApiException2           failure happened.
     */
    public void updateProfile(
            String token,
            Profile oldProfile,
            Profile profile)
            throws ApiException, ApiException2, InvalidProfileException {
        try {
            String phoneCode = nullIfEqualNumber(oldProfile.countryCode, profile.countryCode);
            String phoneNumber = nullIfEqualNumber(oldProfile.nationalNumber, profile.nationalNumber);
            String birthday = nullIfEqualNumber(oldProfile.birthday, profile.birthday);
            String email = nullIfEqual(oldProfile.email, profile.email);
            String firstName = nullIfEqual(oldProfile.firstName, profile.firstName);
            String lastName = nullIfEqual(oldProfile.lastName, profile.lastName);
            String nickname = nullIfEqual(oldProfile.nickname, profile.nickname);
            String country = nullIfEqual(oldProfile.country, profile.country);
            String lang = nullIfEqual(oldProfile.language, profile.language);
            Profile.Gender gendergender = nullIfEqual(oldProfile.gender, profile.gender);
            // The gender enum is sent by its name() string, or as null when the comparison above
            // returned null.
            String gender = null != gendergender ? gendergender.name() : null;

            api.updateProfile(
                    token,
                    email,
                    phoneCode,
                    phoneNumber,
                    firstName,
                    lastName,
                    nickname,
                    gender,
                    birthday,
                    country,
                    lang);
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "updateProfile failed", e);
            if (e.getResponse() != null) {
                // 400 is checked before throwIfAuthFailed so that bad input becomes
                // InvalidProfileException; 401 and 403 then become ApiException, and any other
                // failure goes to handleRetrofitError.
                if (e.getResponse().getStatus() == 400) {
                    // Server reports bad input
                    throw new InvalidProfileException();
                }
            }
            throwIfAuthFailed(e);
            handleRetrofitError(e);
        }
    }

    /**
     * Update avatar.
     *
     * @param token  account token.
     * @param avatar avatar file to update
     * @throws ApiException Invalid token.
     * @throws ApiException2 failure happened.
     */
    public void updateAvatar(String token, File avatar) throws ApiException, ApiException2 {
        try {
            // The file is wrapped as a TypedFile with the multipart/form-data MIME type; how it is
            // placed in the request is set by the interface declaration.
            api.updateAvatar(token, new TypedFile("multipart/form-data", avatar));
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "updateAvatar failed", e);
            throwIfAuthFailed(e);
            handleRetrofitError(e);
        }
    }

    /**
     * Get avatar.
     *
     * @param token current token.
     * @return avatar bitmap.
     * @throws ApiException Invalid token.
     * @throws ApiException2 failure happened.
     */
    public Bitmap getAvatar(String token) throws ApiException, ApiException2 {
        try {
            // The raw Response is requested so the body can be decoded here;
            // BitmapFactory.decodeStream returns null when the bytes are not a decodable image.
            Response resp = api.getAvatar(token);
            InputStream is = null;
            try {
                TypedInput ti = resp.getBody();
                if (ti != null) {
                    is = ti.in();
                    return BitmapFactory.decodeStream(is);
                } else {
                    LogUtil.logWarning("AccountRemoteService", "no avatar body");
                    return null;
                }
            } catch (Exception e) {
                LogUtil.logErrorWithThrowable("AccountRemoteService", "open InputStream fail", e);
                return null;
            } finally {
                // The stream is closed in finally, so it is released after the returns above too;
                // a close failure is only printed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "getAvatar failed", e);
            throwIfAuthFailed(e);
            handleRetrofitError(e);
            return null;
        }
    }


    /**
     * Throw ApiException if Auth Failed.
     *
     * @param e RetrofitError.
     * @throws ApiException auth failed.
     */
    private void throwIfAuthFailed(RetrofitError e) throws ApiException {
        // With no response, such as a connection failure, nothing is thrown here and the caller
        // moves on to handleRetrofitError.
        if (e.getResponse() != null) {
            int status = e.getResponse().getStatus();
            if (401 == status || 403 == status) {
                throw new ApiException(e);
            }
        }
    }

    /**
     * Handling retrofit error.
     *
     * @param e retrofit error.
     * @throws ApiException2 error.
     */
    private void handleRetrofitError(RetrofitError e) throws ApiException2 {
        // Order matters: a 406 response is reported as API_INCOMPATIBLE first, then network errors
        // are split by connectivity, and every remaining case, including HTTP errors the caller
        // did not map, becomes SERVER_ERROR.
        if (e.getResponse() != null && 406 == e.getResponse().getStatus()) {
            throw new ApiException2(
                    ApiException2.NetworkErrorReason.API_INCOMPATIBLE, "API incompatible", e);
        } else if (e.isNetworkError()) {
            // A network error while the device reports a connection is NETWORK_UNREACHABLE, with
            // the status in the message (0 when there is no response); without a connection it is
            // NETWORK_UNAVAILABLE.
            if (NetUtil.isNetworkConnected(context)) {
                throw new ApiException2(
                        ApiException2.NetworkErrorReason.NETWORK_UNREACHABLE,
                        "Network error ("
                                + (e.getResponse() != null ? e.getResponse().getStatus() : 0)
                                + ")", e);
            } else {
                throw new ApiException2(
                        ApiException2.NetworkErrorReason.NETWORK_UNAVAILABLE, "Network unavailable", e);
            }
        } else {
            throw new ApiException2(ApiException2.NetworkErrorReason.SERVER_ERROR, "Server error", e);
        }
    }

    /**
     * get snapshot summary request observable.
     *
     * @param token account token.
     * @param profile profile to query.
     * @return observable.
     */
    public Observable<QihooRetrofit.ProfileSummary> getSnapshotRequest(
            String token,
            Profile profile) {
        // Returns the Observable without error translation; the profile's numbers are sent as
        // decimal strings, e.g. 44 and 123456789 become "44" and "123456789".
        return api.requestProfile(token,
                String.valueOf(profile.countryCode),
                String.valueOf(profile.nationalNumber));
    }

    /**
     * Returns true only for a returned Response with status 200; every RetrofitError ends in an
     * exception, so false means a null Response or a status other than 200 that Retrofit did not
     * raise as an error.
     */
    public boolean sendFeedback(String token,String type,String descible) throws AuthException, ApiException2 {
        Response resp = null;
        try {
            resp = api.sendFeedback(token, type,descible);
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "login failed", e);
            if (e.getResponse() != null) {
                int status = e.getResponse().getStatus();
                // 400 and 401 become AuthException, but 403 is not an auth failure here: it maps
                // to TOO_FREQUENTLY.
                if (400 == status || 401 == status) {
                    // Bad credentials
                    throw new AuthException(
                            AuthException.FailureType.AUTHENTICATION_FAIL,
                            "Authentication failed: " + status,
                            e);
                } else if(403 == status){
                    throw new ApiException2(ApiException2.NetworkErrorReason.TOO_FREQUENTLY,
                            "Send feedback in 5mins:" + status,
                            e);
                }
            }
            handleRetrofitError(e);
        }
        return resp != null && resp.getStatus() == 200;
    }




    /**
     * get snapshot observable.
     *
     * @param token account token.
     * @param profile profile to query.
     * @return observable.
     */
    public Observable<Bitmap> getSnapshot(String token, Profile profile) {
        Observable<Bitmap> e;
        try {
            // Retrofit runs an Observable request only on subscription, so the catch below covers
            // only errors raised while building it; failures of the request itself reach
            // subscribers through onError.
            e = api.getSnapshot(
                    token,
                    String.valueOf(profile.countryCode),
                    String.valueOf(profile.nationalNumber)).
                    flatMap(new Func1<Response, Observable<Bitmap>>() {

                        @Override
                        public Observable<Bitmap> call(Response resp) {
                            InputStream is = null;
                            try {
                                TypedInput ti = resp.getBody();
                                if (ti != null) {
                                    is = ti.in();
                                    // Each Response is decoded into a single Bitmap emission, and
                                    // the body stream is closed in finally whichever branch
                                    // returns.
                                    Bitmap bp = BitmapFactory.decodeStream(is);
                                    return Observable.just(bp);
                                } else {
                                    LogUtil.logWarning("AccountRemoteService", "no avatar body");
                                    return null;
                                }
                            } catch (Exception ex) {
                                LogUtil.logErrorWithThrowable(
                                        "AccountRemoteService",
                                        "open InputStream fail",
                                        ex);
                                return null;
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
        } catch (RetrofitError ex) {
            // A failure while building is logged and null is returned, so callers must check for
            // null before subscribing.
            e = null;
            LogUtil.logWarningWithThrowable("AccountRemoteService", "getAvatar failed", ex);
        }
        return e;
    }

    /**
     * requestIpList.
     *
     * @return servers list.
     * @throws AuthException Auth failed.
     * @throws ApiException2 failure happened.
     */
    public QihooRetrofit.ServerList getIpList(String token) throws AuthException, ApiException2 {
        try {
            // Retrofit converts the response body directly into the server list; 400, 401 and 403
            // become AuthException.
            return api.requestIpList(token);
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "getIPlist failed", e);
            if (e.getResponse() != null) {
                int status = e.getResponse().getStatus();
                if (400 == status || 401 == status || 403 == status) {
                    // Bad credentials
                    throw new AuthException(
                            AuthException.FailureType.AUTHENTICATION_FAIL,
                            "Authentication failed: " + status,
                            e);
                }
            }
            handleRetrofitError(e);
            return null;
        }
    }

    /**
     * requestIce.
     *
     * @param token current token.
     * @param sessionId session id.
     * @param stunUrl stun url.
     * @param turnUrl turn url.
     * @return ice servers.
     * @throws AuthException Auth failed.
     * @throws ApiException2 failure happened.
     */
    public Collection<IceServer> getIceServers(
            String token,
            String sessionId,
            String stunUrl,
            String turnUrl)
            throws AuthException, ApiException2 {
        try {
            // Each URL is sent as a one-element JSON array string, e.g. "stun:host:3478" becomes
            // ["stun:host:3478"].
            String stuns = new JSONArray(Arrays.asList(stunUrl)).toString();
            String turns = new JSONArray(Arrays.asList(turnUrl)).toString();
            // The response body is converted directly into the IceServer collection; errors are
            // mapped as in getIpList.
            return api.requestIce(token, sessionId, stuns, turns);
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("AccountRemoteService", "requestIce failed", e);
            if (e.getResponse() != null) {
                int status = e.getResponse().getStatus();
                if (400 == status || 401 == status || 403 == status) {
                    // Bad credentials
                    throw new AuthException(
                            AuthException.FailureType.AUTHENTICATION_FAIL,
                            "Authentication failed: " + status,
                            e);
                }
            }
            handleRetrofitError(e);
            return null;
        }
    }
}
