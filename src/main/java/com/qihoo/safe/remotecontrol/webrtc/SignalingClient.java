/*
 * Opens the room's event stream as soon as it is constructed and turns each JSON line into peer
 * objects and listener calls on the main thread. A map keyed by peer id holds the peers now in the
 * room: join adds one and calls the join listener, leave removes one, and a message goes to that
 * peer's message listener. Outgoing sends and the final leave are queued on one single-thread
 * executor, so they reach the server in the order they were made. The volatile closed flag, set by
 * close, silences later events, sends and the closed listener.
 */
package com.qihoo.safe.remotecontrol.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
import java.util.LinkedHashMap;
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
 * Listeners are called on the main thread.
 */
public class SignalingClient {
    private static final String TAG = SignalingClient.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Set by the injection call in the constructor; primaryClient carries the long-lived event
     * stream and secondaryClient carries the posts.
     */
    OkHttpClient primaryClient;
    OkHttpClient secondaryClient;

    private final HttpUrl roomUrl;
    private final String auth;
    private final String clientId;
    /**
     * Read and changed only in onEvent, which runs on the main thread, so it needs no lock;
     * iteration follows join order.
     */
    private final Map<String, SignalingPeer> peers = new LinkedHashMap<String, SignalingPeer>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Call events;
    private PeerJoinListener peerJoinListener;
    private ClosedListener closedListener;
    /**
     * Volatile because close sets it on the caller's thread while main-thread runnables and
     * SignalingPeer.send read it.
     */
    private volatile boolean closed;

    /**
     * A null clientId gets a generated one.
     */
    public SignalingClient(Context context, String server, String auth, int roomId, String clientId) {
        // Injection must come first, because the events call below needs primaryClient.
        RemoteControlApplication.component(context).inject(this);
        // The room id becomes one extra path segment: room 7 appends "/7" to the server path.
        this.roomUrl = HttpUrl.parse(server).newBuilder().addPathSegment(String.valueOf(roomId)).build();
        this.auth = auth;
        this.clientId = clientId != null ? clientId : UUID.randomUUID().toString();

        // The stream starts inside the constructor, so listeners should be set before the main
        // looper runs the posted events; a join handled while no listener is set still adds the
        // peer but announces nothing.
        events = primaryClient.newCall(new Request.Builder().url(url("events")).build());
        events.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtil.logInfo(TAG, "events failed " + e);
                // A connection failure ends the stream in the same way as a finished response.
                onStreamEnd();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        BufferedSource source = response.body().source();
                        for (String line; (line = source.readUtf8Line()) != null; ) {
                            // Blank keep-alive lines are skipped; every other line must be one
                            // whole JSON object.
                            if (!line.isEmpty()) {
                                final JSONObject event = new JSONObject(line);
                                // Each event is posted separately, so onEvent runs on the main
                                // thread in the order the lines arrived.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onEvent(event);
                                    }
                                });
                            }
                        }
                    } else {
                        LogUtil.logInfo(TAG, "events refused " + response.code());
                    }
                } catch (IOException | JSONException e) {
                    LogUtil.logInfo(TAG, "events ended " + e);
                } finally {
                    response.body().close();
                    // Runs after refused codes such as 403 or 409, after read errors and after a
                    // normal end of stream; after close, the posted check keeps the listener
                    // silent.
                    onStreamEnd();
                }
            }
        });
    }

    private HttpUrl url(String action) {
        // Every request (events, send and leave) carries the client id and auth; a null auth is
        // sent as an empty value.
        return roomUrl.newBuilder().addPathSegment(action)
                .addQueryParameter("client", clientId)
                .addQueryParameter("auth", auth == null ? "" : auth)
                .build();
    }

    private void onEvent(JSONObject event) {
        if (closed) {
            return;
        }
        // An event without a peer field gives the empty string, which is then used as an id like
        // any other.
        String id = event.optString("peer");
        SignalingPeer peer = peers.get(id);
        switch (event.optString("event")) {
            case "join":
                // A repeated join for a known id is ignored, so the join listener fires once per
                // peer until that peer leaves.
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
                // Messages from an id that has not joined, or whose peer has no listener, are
                // dropped; data is null when the event holds no object under that key.
                if (peer != null && peer.messageListener != null) {
                    peer.messageListener.onMessage(event.optJSONObject("data"));
                }
                break;
        }
    }

    /**
     * The stream ended without close(): the server refused the room or the link was lost.
     */
    private void onStreamEnd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // closed is read when the runnable runs, so a close made after the stream ended
                // but before this runs still suppresses the call.
                if (!closed && closedListener != null) {
                    closedListener.onClosed();
                }
            }
        });
    }

    private void post(final String action, final String body) {
        // The single thread runs posts one at a time in the order submitted, so a send never
        // overtakes an earlier one.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder().url(url(action)).post(RequestBody.create(JSON, body)).build();
                    Response response = secondaryClient.newCall(request).execute();
                    // Only the body is closed; the reply status is not examined.
                    response.body().close();
                } catch (IOException e) {
                    LogUtil.logInfo(TAG, action + " failed " + e);
                }
            }
        });
    }

    public void setPeerJoinListener(PeerJoinListener listener) {
        peerJoinListener = listener;
    }

    public void setClosedListener(ClosedListener listener) {
        closedListener = listener;
    }

    /**
     * Leaves the room after the messages already sent; the closed listener is not called.
     */
    public void close() {
        // Only the first call cancels the stream, queues the leave and shuts down the executor;
        // later calls do nothing.
        if (!closed) {
            closed = true;
            // Cancelling makes the stream callback end, but closed is already true, so the closed
            // listener is not called.
            events.cancel();
            // Queued behind earlier sends; shutdown lets queued tasks, this leave included, finish
            // but accepts no new ones.
            post("leave", "{}");
            sender.shutdown();
        }
    }

    /**
     * Handle for one other client in the room; it stays in peers until its leave event arrives.
     */
    public class SignalingPeer {
        private final String id;
        private PeerLeaveListener peerLeaveListener;
        private MessageListener messageListener;

        SignalingPeer(String id) {
            this.id = id;
        }

        /**
         * After close, messages are dropped without any signal to the caller.
         */
        public void send(JSONObject message) {
            if (!closed) {
                post("send", message.toString());
            }
        }

        public void setPeerLeaveListener(PeerLeaveListener listener) {
            peerLeaveListener = listener;
        }

        public void setMessageListener(MessageListener listener) {
            messageListener = listener;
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
