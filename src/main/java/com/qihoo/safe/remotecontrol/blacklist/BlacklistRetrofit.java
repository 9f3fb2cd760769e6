/*
 * Retrofit description of the blacklist endpoints: each call is a form-encoded POST that carries
 * the token, and getBlackList's JSON is read into BlacklistResponse, whose items toEntry turns
 * into Blacklist.Entry values. The add and delete calls return the raw Response.
 */
package com.qihoo.safe.remotecontrol.blacklist;

import com.google.gson.annotations.SerializedName;
import com.qihoo.safe.remotecontrol.util.LogUtil;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface BlacklistRetrofit {


    @FormUrlEncoded
    @POST("/blacklist/get")
    BlacklistResponse getBlackList(@Field("token") String token);

    @FormUrlEncoded
    @POST("/blacklist/set")
    Response addToBlackList(@Field("token") String token, @Field("country_code") int countryCode, @Field("phone") long nationalNumber);

    @FormUrlEncoded
    @POST("/blacklist/delete")
    Response removeFromBlackList(@Field("token") String token, @Field("country_code") int countryCode, @Field("phone") long nationalNumber);

    class BlacklistResponse {
        @SerializedName("blacklist")
        public List<BlacklistItem> blacklist;
    }

    /**
     * The server's fields are read as strings and become numbers only in toEntry.
     */
    class BlacklistItem {
        @SerializedName("country_code")
        public String countryCode = "";
        @SerializedName("phone")
        public String phone = "";
        @SerializedName("timestamp")
        public String timestamp = "";

        Blacklist.Entry toEntry() {
            Blacklist.Entry entry = new Blacklist.Entry();
            // Parsing goes in the order timestamp, country code, phone and stops at the first
            // failure; for example, a phone of "abc" leaves the timestamp and country code set but
            // nationalNumber as the new Profile held it.
            try {
                entry.timestamp = Long.parseLong(timestamp);
                entry.contact.countryCode = Integer.parseInt(countryCode);
                entry.contact.nationalNumber = Long.parseLong(phone);
            } catch (Exception e) {
                LogUtil.logErrorWithThrowable("BlacklistRetrofit", "parse Entry failed", e);
            }
            return entry;
        }
    }
}
