package com.qihoo.safe.remotecontrol.data.net;

import android.content.Context;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.ServerConfig;
import com.qihoo.safe.remotecontrol.data.model.CallRequestList;
import com.qihoo.safe.remotecontrol.data.model.CancelResult;
import com.qihoo.safe.remotecontrol.data.model.ProfileStatus;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.squareup.okhttp.OkHttpClient;

import org.json.JSONException;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Client of the room API on {@link ServerConfig#getBaseUrl()}. Every call is a form-encoded POST
 * carrying the user's {@code token}; Retrofit runs it on its own thread and each result is
 * delivered on the main thread. JSON answers use the model field names.
 * <ul>
 * <li>{@code /room/create} requester (true: the caller asks for help and shares its screen),
 * country_code, phone, stun, turn (cached ICE URLs or "") → RoomInfo {roomId, status, role,
 * callSide, deviceId, signalServer, signalServerAuth, iceServers:[{url, username, credential}]}</li>
 * <li>{@code /room/status} room_id → RoomInfo</li>
 * <li>{@code /room/cancel} room_id → CancelResult {result: Canceled | NotFound}</li>
 * <li>{@code /call/list} → CallRequestList {requests:[{callId, countryCode, nationalNumber, side,
 * role}]}, the calls waiting for this user</li>
 * <li>{@code /call/respond} call_id, accept → RoomInfo</li>
 * <li>{@code /call/cancel} call_id → CancelResult</li>
 * <li>{@code /user/status} country_code, phone → ProfileStatus {state: ActiveUser |
 * UninstalledUser | NotUser}</li>
 * <li>{@code /user/invite} country_code, phone, auto → 200 (sent) or 202 (accepted for later)</li>
 * </ul>
 * Errors arrive as RetrofitError.
 */
public class RoomClient {
    interface RoomApi {
        @FormUrlEncoded
        @POST("/room/create")
        Observable<RoomInfo> createRoom(@Field("token") String token, @Field("requester") boolean requester,
                                        @Field("country_code") String countryCode, @Field("phone") String phone,
                                        @Field("stun") String stun, @Field("turn") String turn);

        @FormUrlEncoded
        @POST("/room/status")
        Observable<RoomInfo> getRoomStatus(@Field("token") String token, @Field("room_id") int roomId);

        @FormUrlEncoded
        @POST("/room/cancel")
        Observable<CancelResult> cancelRoom(@Field("token") String token, @Field("room_id") int roomId);

        @FormUrlEncoded
        @POST("/call/list")
        Observable<CallRequestList> queryCalls(@Field("token") String token);

        @FormUrlEncoded
        @POST("/call/respond")
        Observable<RoomInfo> respond(@Field("token") String token, @Field("call_id") int callId,
                                     @Field("accept") boolean accept);

        @FormUrlEncoded
        @POST("/call/cancel")
        Observable<CancelResult> cancelCall(@Field("token") String token, @Field("call_id") int callId);

        @FormUrlEncoded
        @POST("/user/status")
        Observable<ProfileStatus> checkRegistration(@Field("token") String token,
                                                    @Field("country_code") int countryCode, @Field("phone") long phone);

        @FormUrlEncoded
        @POST("/user/invite")
        Observable<Response> invite(@Field("token") String token, @Field("country_code") int countryCode,
                                    @Field("phone") long phone, @Field("auto") boolean auto);
    }

    private final RoomApi api;

    public RoomClient(Context context, OkHttpClient client) {
        api = new RestAdapter.Builder()
                .setEndpoint(ServerConfig.getBaseUrl())
                .setLogLevel(ServerConfig.getLogLevel())
                .setClient(new OkClient(client))
                .setRequestInterceptor(new AuthHeaderInterceptor())
                .build()
                .create(RoomApi.class);
    }

    private static <T> Observable<T> onMain(Observable<T> observable) {
        return observable.observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<RoomInfo> createRoom(boolean requester, String token, String countryCode, String number,
                                           String stun, String turn) {
        return onMain(api.createRoom(token, requester, countryCode, number, stun, turn));
    }

    public Observable<RoomInfo> getRoomStatus(String token, int roomId) {
        return onMain(api.getRoomStatus(token, roomId));
    }

    public Observable<CancelResult> cancelRoom(String token, int roomId) {
        return onMain(api.cancelRoom(token, roomId));
    }

    public Observable<CallRequestList> queryCalls(String token) {
        return onMain(api.queryCalls(token));
    }

    public Observable<RoomInfo> respond(String token, boolean accept, int callId) {
        return onMain(api.respond(token, callId, accept));
    }

    public Observable<CancelResult> cancelCall(String token, int callId) {
        return onMain(api.cancelCall(token, callId));
    }

    /**
     * The JSONException is part of the contract callers handle; this form encoding raises none.
     */
    public Observable<ProfileStatus> checkPhoneRegistration(String token, Profile profile) throws JSONException {
        return onMain(api.checkRegistration(token, profile.countryCode, profile.nationalNumber));
    }

    public Observable<Response> inviteUser(boolean auto, String token, Profile profile) {
        return onMain(api.invite(token, profile.countryCode, profile.nationalNumber, auto));
    }
}
