package com.qihoo.safe.remotecontrol.webrtc;

import android.content.Context;

import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.BufferedSource;

/**
 * Joins one room of the signaling server and carries JSON between this client and the other
 * client in the room.
 * Wire protocol, under the server URL, with the room id, client id and auth as query parameters:
 * - GET  {server}/{room}/events: a stream of JSON lines {"event":"join"|"leave"|"message",
 *   "peer":id[,"data":object]}; blank lines keep it alive. 403 = wrong auth, 409 = room full.
 * - POST {server}/{room}/send: a JSON body for the other client.
 * - POST {server}/{room}/leave: leaves the room.
 * The stream is read on the stream client; sends and the leave go in order on the default client.
 */
public class SignalingClient {
    private static final String TAG = SignalingClient.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    OkHttpClient primaryClient;
    OkHttpClient secondaryClient;

    private final HttpUrl roomUrl;
    private final String auth;
    private final String clientId;
    private final Map<String, SignalingPeer> peers = new LinkedHashMap<String, SignalingPeer>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Call events;
    private PeerJoinListener peerJoinListener;
    private ClosedListener closedListener;
    private boolean ended;
    private volatile boolean closed;

    /**
     * A null clientId gets a generated one.
     */
    public SignalingClient(Context context, String server, String auth, int roomId, String clientId) {
        RemoteControlApplication.component(context).inject(this);
        this.roomUrl = HttpUrl.parse(server).newBuilder().addPathSegment(String.valueOf(roomId)).build();
        this.auth = auth;
        this.clientId = clientId != null ? clientId : UUID.randomUUID().toString();

        events = primaryClient.newCall(new Request.Builder().url(url("events")).build());
        events.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtil.logInfo(TAG, "events failed " + e);
                onStreamEnd();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        BufferedSource source = response.body().source();
                        for (String line; (line = source.readUtf8Line()) != null; ) {
                            if (!line.isEmpty()) {
                                onEvent(new JSONObject(line));
                            }
                        }
                    } else {
                        LogUtil.logInfo(TAG, "events refused " + response.code());
                    }
                } catch (IOException | JSONException e) {
                    LogUtil.logInfo(TAG, "events ended " + e);
                } finally {
                    response.body().close();
                    onStreamEnd();
                }
            }
        });
    }

    private HttpUrl url(String action) {
        return roomUrl.newBuilder().addPathSegment(action)
                .addQueryParameter("client", clientId)
                .addQueryParameter("auth", auth == null ? "" : auth)
                .build();
    }

    private synchronized void onEvent(JSONObject event) throws JSONException {
        String id = event.getString("peer");
        SignalingPeer peer = peers.get(id);
        switch (event.getString("event")) {
            case "join":
                if (peer == null) {
                    peer = new SignalingPeer(id);
                    peers.put(id, peer);
                    if (peerJoinListener != null) {
                        peerJoinListener.onPeerJoin(peer);
                    }
                }
                break;
            case "leave":
                if (peer != null) {
                    peers.remove(id);
                    if (peer.peerLeaveListener != null) {
                        peer.peerLeaveListener.onPeerLeave(peer);
                    }
                }
                break;
            case "message":
                if (peer != null) {
                    peer.onMessage(event.getJSONObject("data"));
                }
                break;
        }
    }

    /**
     * The stream ended without close(): the server refused the room or the link was lost.
     */
    private void onStreamEnd() {
        ClosedListener listener;
        synchronized (this) {
            ended = true;
            listener = closedListener;
        }
        if (!closed && listener != null) {
            listener.onClosed();
        }
    }

    private void post(final String action, final String body) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder().url(url(action)).post(RequestBody.create(JSON, body)).build();
                    Response response = secondaryClient.newCall(request).execute();
                    response.body().close();
                } catch (IOException e) {
                    LogUtil.logInfo(TAG, action + " failed " + e);
                }
            }
        });
    }

    /**
     * Peers that joined before the listener was set are reported to it at once.
     */
    public synchronized void setPeerJoinListener(PeerJoinListener listener) {
        peerJoinListener = listener;
        for (SignalingPeer peer : new ArrayList<SignalingPeer>(peers.values())) {
            listener.onPeerJoin(peer);
        }
    }

    /**
     * A stream that already ended is reported to the listener at once.
     */
    public synchronized void setClosedListener(ClosedListener listener) {
        closedListener = listener;
        if (ended && !closed) {
            listener.onClosed();
        }
    }

    /**
     * Leaves the room after the messages already sent; the closed listener is not called.
     */
    public void close() {
        if (!closed) {
            closed = true;
            events.cancel();
            post("leave", "{}");
            sender.shutdown();
        }
    }

    public class SignalingPeer {
        private final String id;
        private final List<JSONObject> pending = new ArrayList<JSONObject>();
        private PeerLeaveListener peerLeaveListener;
        private MessageListener messageListener;

        SignalingPeer(String id) {
            this.id = id;
        }

        public void send(JSONObject message) {
            if (!closed) {
                post("send", message.toString());
            }
        }

        public void setPeerLeaveListener(PeerLeaveListener listener) {
            synchronized (SignalingClient.this) {
                peerLeaveListener = listener;
            }
        }

        /**
         * Messages that came before the listener was set are handed to it at once.
         */
        public void setMessageListener(MessageListener listener) {
            synchronized (SignalingClient.this) {
                messageListener = listener;
                for (JSONObject message : pending) {
                    listener.onMessage(message);
                }
                pending.clear();
            }
        }

        private void onMessage(JSONObject message) {
            if (messageListener != null) {
                messageListener.onMessage(message);
            } else {
                pending.add(message);
            }
        }
    }

    public interface PeerJoinListener {
        void onPeerJoin(SignalingPeer peer);
    }

    public interface PeerLeaveListener {
        void onPeerLeave(SignalingPeer peer);
    }

    public interface MessageListener {
        void onMessage(JSONObject message);
    }

    public interface ClosedListener {
        void onClosed();
    }
}
