/*
 * Declares a Retrofit client for the friend service with four form-encoded POST calls, each
 * authenticated by a token field. The request and answer calls return the raw HTTP Response, and
 * the two listing calls let Retrofit convert the body into a List.
 */
package com.qihoo.safe.common.friend;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface FriendRetrofit {
    @FormUrlEncoded
    @POST("/friend")
    Response requestFriend(
            @Field("token") String token,
            @Field("country_code") int countryCode,
            @Field("phone") long phone
    );

    /**
     * Answers a pending request identified by ticket, and result carries the accept or reject
     * choice as a boolean form field.
     */
    @FormUrlEncoded
    @POST("/answer")
    Response acceptFriend(
            @Field("token") String token,
            @Field("ticket") int ticket,
            @Field("result") boolean result
    );

    @FormUrlEncoded
    @POST("/friends")
    List<Object> getFriends(
            @Field("token") String token
    );

    @FormUrlEncoded
    @POST("/pending")
    List<Object> getFriendRequests(
            @Field("token") String token
    );

}
