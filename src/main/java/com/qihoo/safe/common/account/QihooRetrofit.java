/*
 * Declares the account server's HTTP endpoints as a Retrofit interface. Each method is a POST with
 * form fields, or multipart for the photo upload. Methods returning Response give the raw reply to
 * the caller to inspect. The others are parsed from JSON by Gson into the nested classes, using
 * their SerializedName keys, and the rx.Observable ones run asynchronously instead of blocking.
 */
package com.qihoo.safe.common.account;

import com.google.gson.annotations.SerializedName;
import com.qihoo.safe.remotecontrol.data.model.IceServer;

import java.util.Collection;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface QihooRetrofit {
    @FormUrlEncoded
    @POST("/otp")
    Response getOtp(@Field("country_code") String countryCode,
                    @Field("phone") String phone,
                    @Field("app_type") String clientType);

    /**
     * Shares the /login path with renewToken; the server tells them apart by the fields sent,
     * which here are the phone, the OTP and the device id.
     */
    @FormUrlEncoded
    @POST("/login")
    QihooRetrofit.LoginResponse login(@Field("country_code") String countryCode,
                                      @Field("phone") String phone,
                                      @Field("device_id") String deviceId,
                                      @Field("otp") String otp,
                                      @Field("app_type") String clientType);

    /**
     * Sends only the current token and app type to the same /login path and expects a
     * LoginResponse carrying the new token.
     */
    @FormUrlEncoded
    @POST("/login")
    QihooRetrofit.LoginResponse renewToken(@Field("token") String token,
                                           @Field("app_type") String clientType);

    @FormUrlEncoded
    @POST("/profile")
    QihooRetrofit.ProfileResponse getProfile(@Field("token") String token);

    /**
     * Every value, including gender and birthday, is sent as a form string, so callers must format
     * them before the call.
     */
    @FormUrlEncoded
    @POST("/me")
    Response updateProfile(@Field("token") String token,
                           @Field("email") String email,
                           @Field("country_code") String countryCode,
                           @Field("phone") String phone,
                           @Field("first_name") String firstName,
                           @Field("last_name") String lastName,
                           @Field("nick_name") String nickName,
                           @Field("gender") String gender,
                           @Field("birthday") String birthday,
                           @Field("country") String country,
                           @Field("language") String language);

    /**
     * A multipart request, so the photo is streamed from the TypedFile rather than form-encoded.
     */
    @Multipart
    @POST("/photo")
    Response updateAvatar(@Part("token") String token,
                          @Part("photo") TypedFile photo);

    @FormUrlEncoded
    @POST("/snapshot")
    Response getAvatar(@Field("token") String tok);

    /**
     * Uses the same /snapshot path as getAvatar but adds a country code and phone, and returns an
     * Observable instead of blocking.
     */
    @FormUrlEncoded
    @POST("/snapshot")
    rx.Observable<retrofit.client.Response> getSnapshot(@Field("token") String token,
                                                         @Field("country_code") String countryCode,
                                                         @Field("phone") String phone);

    @FormUrlEncoded
    @POST("/other")
    rx.Observable<ProfileSummary>
    requestProfile(@Field("token") String token,
                   @Field("country_code") String countryCode,
                   @Field("phone") String phone);

    /**
     * The notification_id form field carries the value passed as deviceId.
     */
    @FormUrlEncoded
    @POST("/device")
    Response registerDevice(@Field("token") String token,
                            @Field("notification_id") String deviceId);

    @FormUrlEncoded
    @POST("/feedback")
    Response sendFeedback(@Field("token") String token,
                          @Field("feedback") String feedback,
                          @Field("email") String contact);

    @FormUrlEncoded
    @POST("/iplist")
    ServerList requestIpList(@Field("token") String token);

    /**
     * Sends the chosen main STUN and TURN addresses with the request id and parses the reply as a
     * collection of IceServer.
     */
    @FormUrlEncoded
    @POST("/getice")
    Collection<IceServer> requestIce(@Field("token") String token,
                                                     @Field("request_id") String remoteDeviceId,
                                                     @Field("stun") String mainStunIp,
                                                     @Field("turn") String mainTurnIp);

    /**
     * Parsed from the /iplist reply; each field is the list under the JSON key named in its
     * annotation.
     */
    class ServerList {
        @SerializedName("signal")
        public Collection<String> signalServers;
        @SerializedName("stun")
        public Collection<String> stunServers;
        @SerializedName("turn")
        public Collection<String> turnServers;
        @SerializedName("api")
        public Collection<String> apiServers;
    }


    /**
     * The token field is package-private, so only code in this package can read it.
     */
    class LoginResponse {
        @SerializedName("token")
        String token;

        @Override
        public String toString() {
            return "LoginResult{" +
                    "token='" + token + '\'' +
                    '}';
        }
    }

    class ProfileSummary {
        @SerializedName("nick_name")
        public String nickName = "";
        @SerializedName("photo_hash")
        public String photoHash = "";
    }

    /**
     * Gson keeps these field initialisers when a key is missing from the JSON, so absent strings
     * stay empty and country and language fall back to "us" and "en-US".
     */
    class ProfileResponse {
        @SerializedName("id")
        public String id = "";
        @SerializedName("email")
        public String email = "";
        @SerializedName("country_code")
        public String countryCode = "";
        @SerializedName("phone")
        public String phone = "";
        @SerializedName("first_name")
        public String firstName = "";
        @SerializedName("last_name")
        public String lastName = "";
        @SerializedName("nick_name")
        public String nickName = "";
        @SerializedName("country")
        public String country = "us";
        @SerializedName("language")
        public String language = "en-US";
        @SerializedName("birthday")
        public long birthday = 0;
        @SerializedName("gender")
        public String gender = "";
        @SerializedName("photo_hash")
        public String photoHash = "";

        /**
         * Copies every field into a new profile. The numeric and enum fields are parsed inside
         * separate try blocks, so one bad value, such as an empty phone string, only leaves that
         * field unset by this method instead of failing the whole conversion.
         */
        public QihooAccount.QihooProfile toProfile() {
            QihooAccount.QihooProfile qp = new QihooAccount.QihooProfile();
            qp.id = id;
            qp.email = email;
            qp.firstName = firstName;
            qp.lastName = lastName;
            qp.nickname = nickName;
            qp.country = country;
            qp.language = language;
            qp.birthday = birthday;
            qp.avatarHash = photoHash;
            try {
                qp.countryCode = Integer.parseInt(countryCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                qp.nationalNumber = Long.parseLong(phone);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The server value is uppercased before valueOf, so lower-case values can match
                // upper-case constant names; an empty or unknown value throws and is skipped.
                qp.gender = Profile.Gender.valueOf(gender.toUpperCase());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return qp;
        }
    }
}
