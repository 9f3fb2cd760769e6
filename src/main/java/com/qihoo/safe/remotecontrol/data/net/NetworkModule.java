/*
 * Builds a new RoomClient, with its own Retrofit adapter, from the given context and HTTP client
 * on each call.
 */
package com.qihoo.safe.remotecontrol.data.net;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

public class NetworkModule {
    public RoomClient provideRoomClient(Context context, OkHttpClient client) {
        return new RoomClient(context, client);
    }
}
