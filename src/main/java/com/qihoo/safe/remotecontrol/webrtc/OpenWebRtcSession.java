/*
 * Runs one remote-control WebRTC call at a time on top of the OpenWebRTC SDK, as a process-wide
 * singleton. A room-info request from the event bus configures the session and starts it. The Rx
 * pipelines bound in startWithConfig wait on shared subjects for the room info, the ICE servers,
 * and the local and remote descriptions and candidates, and they exchange these with the other
 * party through a SignalingClient peer. The RTC session is created paused and is resumed once
 * connect() signals readiness after a local description exists; media and data channel readiness
 * then move the state to Streaming and StreamingWithData. Every state change goes through
 * setState, which restarts a 60-second timeout or a 3-second ping loop and notifies listeners and
 * the bus, while handleDisconnect tears everything down, replaces the per-call subjects and
 * returns to Idle.
 */
package com.qihoo.safe.remotecontrol.webrtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.Toast;

import com.ericsson.research.owr.HelperServerType;
import com.ericsson.research.owr.Owr;
import com.ericsson.research.owr.sdk.InvalidDescriptionException;
import com.ericsson.research.owr.sdk.InvalidSourceException;
import com.ericsson.research.owr.sdk.MultiStreamSet;
import com.ericsson.research.owr.sdk.RtcCandidate;
import com.ericsson.research.owr.sdk.RtcCandidates;
import com.ericsson.research.owr.sdk.RtcConfig;
import com.ericsson.research.owr.sdk.RtcConfigs;
import com.ericsson.research.owr.sdk.RtcSession;
import com.ericsson.research.owr.sdk.RtcSessions;
import com.ericsson.research.owr.sdk.SessionDescription;
import com.ericsson.research.owr.sdk.SessionDescriptions;
import com.ericsson.research.owr.sdk.Utils;
import com.ericsson.research.owr.sdk.VideoView;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.net.common.NetUtil;
import com.qihoo.safe.common.account.AccountApiClient;
import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.data.model.IceServer;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.events.IndexedEvent;
import com.qihoo.safe.remotecontrol.events.PlainEvent;
import com.qihoo.safe.remotecontrol.events.RequestEvent;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.events.RxProperty;
import com.qihoo.safe.remotecontrol.events.SimpleEvent;
import com.qihoo.safe.remotecontrol.service.ScreenCaptureThread;
import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PingTester;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.safe.remotecontrol.webrtc.CallController.State;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenWebRtcSession implements MultiStreamSet.StreamSetListener {

    private static final String LOG_TAG = "Java" + OpenWebRtcSession.class.getSimpleName();
    /**
     * Lazily created singleton; the context passed on the first getInstance call is the one kept,
     * and later arguments are ignored.
     */
    private static OpenWebRtcSession instance;

    private Context context;

    /**
     * Current call phase, read by the timeout switch, the disconnect guards and isBusy; it is
     * written only through setState, so subscribers and listeners see every change.
     */
    private CallController.State state;

    /**
     * Holds either the 60-second phase timer or the 3-second ping interval; updateTimeout cancels
     * it before scheduling the next, so at most one runs.
     */
    private Subscription timeoutTask;
    /**
     * Wall-clock time of the last ping seen from the peer; checkPingTimeout measures against it,
     * and handleDisconnect resets it to zero.
     */
    private long lastPingTime;
    /**
     * Set when connect() starts media; reportStats derives the call duration from it.
     */
    private long connectStartTime;
    private RtcConfig rtcConfig;

    private MultiStreamSet streamSet;
    private RtcSession rtcSession;
    private VideoView remoteView;

    private DataListener dataListener;
    private SignalingClient signalingClient;
    private SignalingClient.SignalingPeer signalingPeer;

    /**
     * Copy-on-write, so listeners may be added or removed while notifyStateListeners iterates over
     * them.
     */
    private List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();

    /**
     * Per-call inputs and outputs of the Rx pipelines; handleDisconnect replaces each of these, so
     * the pipelines bound for the previous call are left on the old instances.
     */
    private RxProperty<RoomInfo> infoSubject = RxProperty.empty();
    private RxProperty<JSONObject> localDescriptionSubject = RxProperty.empty();
    private RxProperty<SessionDescription> remoteDescriptionSubject = RxProperty.empty();

    /**
     * Replay subjects buffer every value, so candidates produced before a pipeline reaches its
     * concat stage are still delivered in order. stateSubject is never replaced, so its history
     * spans all calls.
     */
    private ReplaySubject<JSONObject> localCandidateSubject = ReplaySubject.create();
    private ReplaySubject<State> stateSubject = ReplaySubject.create();
    private ReplaySubject<RtcCandidate> remoteCandidateSubject = ReplaySubject.create();

    /**
     * Fired by connect(); it gates both the resume of the paused RTC session and the streaming
     * state chain.
     */
    private BehaviorSubject<Boolean> readySubject = BehaviorSubject.create();
    private RxProperty<Boolean> mediaReadySubject = RxProperty.withValue(false);
    private RxProperty<Boolean> dataReadySubject = RxProperty.withValue(false);

    /**
     * Emits true for each forwarded local candidate; bindRemoteCandidate waits for its first value
     * before applying remote candidates.
     */
    private BehaviorSubject<Boolean> sessionStartSubject = BehaviorSubject.create();

    private int roomId;
    /**
     * Kept across calls: when a later room info has no signal server, connectSignaling falls back
     * to this earlier value.
     */
    private String signalServer;
    private String signalServerAuth;
    private String clientId;
    private boolean videoEnabled;
    private boolean sendOrientation;
    /**
     * Set by configure. The initiator sends its description right after the peer joins, while the
     * other side first waits for the remote description and also refetches its ICE servers.
     */
    private boolean initiator;

    /**
     * When true, only RELAY candidates are sent or accepted in either direction; startWithConfig
     * reloads it from preferences for each call, defaulting to true.
     */
    private boolean forceRelay = true;

    /**
     * The listeners are registered before context is assigned, but they read it only when events
     * arrive later. Owr setup is handed to an io thread, so the constructor does not wait for it.
     */
    private OpenWebRtcSession(Context context) {
        registerEventListeners();
        initOwr();

        this.context = context;
        setState(State.Idle);
    }

    public static OpenWebRtcSession getInstance(Context context) {
        if (instance == null)
            instance = new OpenWebRtcSession(context);

        return instance;
    }

    /**
     * Wires the event bus: any SimpleEvent ends the current call, and a RequestEvent carrying room
     * info starts one when the session is idle.
     */
    private void registerEventListeners() {
        RxBus.getInstance().observe(SimpleEvent.class).subscribe(new Action1<SimpleEvent>() {
            @Override
            public void call(SimpleEvent simpleEvent) {
                disconnect();
            }
        }, RxUtils.logErrorAction());


        RxBus.getInstance().postAndObserve(new PlainEvent(), RequestEvent.class)
                .subscribe(new Action1<RequestEvent>() {
                    @Override
                    public void call(RequestEvent event) {
                        LogUtil.logInfo(LOG_TAG, "got room info " + state);

                        // Requests are ignored unless the state is Idle, and rooms without ICE
                        // servers are dropped, so a second request during a call has no effect.
                        if (state == State.Idle) {
                            RoomInfo info = event.getPacket();
                            if (info.iceServers != null && !info.iceServers.isEmpty()) {
                                int viewWidth = 0;
                                int viewHeight = 0;
                                // Capture sizes are locked only for server-directed requests;
                                // otherwise width and height stay 0.
                                if (event.isServerDirected()) {
                                    viewWidth = ScreenCaptureThread.getCaptureSize(context);
                                    viewHeight = ScreenCaptureThread.getBaseSize(context);
                                }

                                // The requester becomes the initiator, a server-directed request
                                // also sends orientation, and isAllowed enables video. Types 2 and
                                // 3 are logged as 2G/3G; for them video is capped at 150000 / 3 =
                                // 50000 and audio at 0, while other networks pass 0 for both.
                                int networkType = NetUtil.getNetworkType(context);
                                if (networkType == 2 || networkType == 3) {
                                    LogUtil.logInfo(LOG_TAG, "use low bandwidth configuration in 2g/3g network");
                                    // in low bandwidth network, use a lower video bit rate
                                    configure(event.isRequester(), event.isServerDirected(), viewWidth, viewHeight, event.isAllowed(), 150000 / 3, 0);
                                } else
                                    configure(event.isRequester(), event.isServerDirected(), viewWidth, viewHeight, event.isAllowed());

                                // Must follow configure, because the pipelines bound here read
                                // initiator, videoEnabled and sendOrientation.
                                startWithConfig(info);
                            }
                        }
                    }
                }, RxUtils.logErrorAction());
    }

    /**
     * Runs Owr.init and Owr.runInBackground on an io-scheduler thread, so the caller does not
     * block on native setup.
     */
    private void initOwr() {
        Observable.just((Object) null).observeOn(Schedulers.io()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                Owr.init();
                Owr.runInBackground();
            }
        }, RxUtils.logErrorAction());
    }

    /**
     * Sends local signaling messages to the peer in a fixed order. connectSignaling emits null
     * when the peer joins; concat then waits for the local description, and after that it forwards
     * every buffered and later local candidate. The leading null values are skipped, so only the
     * description and the candidates are sent.
     */
    private void bindLocalCandidate() {
        LogUtil.logDebug(LOG_TAG, "bindLocalCandidate mInitiator:" + initiator);

        if (initiator) {
            // Initiator order: peer join (null), local description, candidates; skip(1) drops the
            // null, so the first message sent is the description.
            Observable.concat(connectSignaling().take(1), localDescriptionSubject.getObservable().take(1), localCandidateSubject)
                    .observeOn(Schedulers.newThread())
                    .doOnNext(new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject o) {
                            LogUtil.logDebug(LOG_TAG, "bindLocalCandidate doOnNext " + o);
                        }
                    })
                    .skip(1)
                    .subscribe(new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject dictionary) {
                            LogUtil.logDebug(LOG_TAG, "bindLocalCandidate send " + dictionary);
                            // attachPeer stores signalingPeer before the join emission, and that
                            // emission precedes every value that is sent.
                            signalingPeer.send(dictionary);
                        }
                    }, RxUtils.logErrorAction());
        } else {
            // Answerer order: peer join, remote description mapped to null so it is not echoed
            // back, local description, candidates; skip(2) drops both nulls.
            Observable.concat(connectSignaling().take(1), remoteDescriptionSubject.getObservable()
                            .map(new Func1<SessionDescription, JSONObject>() {
                                @Override
                                public JSONObject call(SessionDescription sessionDescription) {
                                    return null;
                                }
                            })
                            .take(1),
                    localDescriptionSubject.getObservable().take(1),
                    localCandidateSubject)
                    .observeOn(Schedulers.newThread())
                    .doOnNext(new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject o) {
                            LogUtil.logDebug(LOG_TAG, "bindLocalCandidate doOnNext " + o);
                        }
                    })
                    .skip(2)
                    .subscribe(new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject dictionary) {
                            LogUtil.logDebug(LOG_TAG, "bindLocalCandidate send " + dictionary);
                            signalingPeer.send(dictionary);
                        }
                    }, RxUtils.logErrorAction());
        }
    }

    /**
     * For each room info, opens a fresh SignalingClient when subscribed and emits null once the
     * peer joins. The observable never completes, so callers take(1). Subscribing again closes any
     * previous client first.
     */
    Observable<JSONObject> connectSignaling() {
        return infoSubject.getObservable().flatMap(new Func1<RoomInfo, Observable<JSONObject>>() {
            @Override
            public Observable<JSONObject> call(final RoomInfo info) {
                return Observable.create(new Observable.OnSubscribe<JSONObject>() {
                    @Override
                    public void call(final Subscriber<? super JSONObject> subscriber) {
                        if (!Strings.isNullOrEmpty(info.signalServer)) {
                            signalServer = info.signalServer;
                            signalServerAuth = info.signalServerAuth;
                        } else
                            LogUtil.logInfo(LOG_TAG, "info.signalServer is null or empty");

                        // With no server in this room and none kept from an earlier one, the call
                        // ends with invalidArguments.
                        if (signalServer == null) {
                            handleDisconnect(DisconnectReason.invalidArguments);
                        } else {
                            LogUtil.logDebug(LOG_TAG, "connecting to " + signalServer);

                            closeSignaling();

                            signalingClient = new SignalingClient(context, signalServer, signalServerAuth, roomId, clientId);
                            signalingClient.setPeerJoinListener(new SignalingClient.PeerJoinListener() {
                                @Override
                                public void onPeerJoin(SignalingClient.SignalingPeer peer) {
                                    LogUtil.logInfo(LOG_TAG, "onPeerJoinRoom");
                                    attachPeer(peer);
                                    // The null is only a join signal; bindLocalCandidate skips it.
                                    subscriber.onNext(null);
                                }
                            });

                            // Closing while the state does not report a ready data channel is
                            // treated as the room being full. After that point, signaling loss
                            // alone does not end the call.
                            signalingClient.setClosedListener(new SignalingClient.ClosedListener() {
                                @Override
                                public void onClosed() {
                                    if (!state.isDataChannelReady())
                                        handleDisconnect(DisconnectReason.closedBySessionFull);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the RTC session from the room's ICE servers: it refetches them (answerer only),
     * converts them to helper servers, then creates the session on a new thread. takeWhile ends
     * the chain at the first info without an ICE list.
     */
    private void bindIceServers() {
        infoSubject.getObservable()
                .takeWhile(new Func1<RoomInfo, Boolean>() {
                    @Override
                    public Boolean call(RoomInfo info) {
                        return info != null && info.iceServers != null;
                    }
                })
                .observeOn(Schedulers.newThread())
                .map(createIceFetcher())
                .map(createHelperServerMapper())
                .subscribe(createSessionCreator(), RxUtils.logErrorAction());
    }

    /**
     * STUN URLs become STUN servers without credentials, and TURN URLs become UDP TURN servers
     * with the listed username and credential; any other URL is dropped. An unparsable port makes
     * parseInt throw, which ends the chain through the error action, and no session is created.
     */
    private Func1<RoomInfo, List<RtcConfig.HelperServer>> createHelperServerMapper() {
        return new Func1<RoomInfo, List<RtcConfig.HelperServer>>() {
            @Override
            public List<RtcConfig.HelperServer> call(RoomInfo info) {
                List<RtcConfig.HelperServer> helperServers = new ArrayList<RtcConfig.HelperServer>();

                for (IceServer serverIp : info.iceServers) {
                    // A URL containing both markers counts as STUN, because that test comes first.
                    if (serverIp.url.contains("stun:")) {
                        String[] objArray = parseServerAddress(serverIp.url);
                        LogUtil.logInfof(LOG_TAG, "using stun address %s:%s", objArray[0], objArray[1]);

                        helperServers.add(new RtcConfig.HelperServer(HelperServerType.STUN, objArray[0], Integer.parseInt(objArray[1]), "", ""));
                    } else if (serverIp.url.contains("turn:")) {
                        String[] objArray = parseServerAddress(serverIp.url);

                        LogUtil.logInfof(LOG_TAG, "using turn address %s:%s", objArray[0], objArray[1]);

                        helperServers.add(new RtcConfig.HelperServer(HelperServerType.TURN_UDP, objArray[0], Integer.parseInt(objArray[1]), serverIp.username, serverIp.credential));
                    }
                }

                return helperServers;
            }
        };
    }

    /**
     * Only the non-initiator asks the account service for ICE servers. It passes the room's device
     * id and the last stun and turn URLs of the room, replaced by the cached PingTester URLs when
     * those exist. The returned list replaces the room's list in place; if the lookup throws, the
     * error is logged and the room's own list is kept.
     */
    private Func1<RoomInfo, RoomInfo> createIceFetcher() {
        return new Func1<RoomInfo, RoomInfo>() {
            @Override
            public RoomInfo call(RoomInfo roomInfo) {
                if (!initiator) {
                    try {
                        String stun = "";
                        String turn = "";
                        for (IceServer serverIce : roomInfo.iceServers) {
                            if (serverIce.url.contains("stun:")) {
                                stun = serverIce.url;
                            } else if (serverIce.url.contains("turn:")) {
                                turn = serverIce.url;
                            }
                        }

                        PingTester.PingResult stunResult = PingTester.getCachedStun();
                        if (stunResult != null) {
                            stun = stunResult.url;
                        }

                        PingTester.PingResult turnResult = PingTester.getCachedTurn();
                        if (turnResult != null) {
                            turn = turnResult.url;
                        }

                        LogUtil.logDebugf(LOG_TAG, "before getice %s-%s", stun, turn);
                        Collection<IceServer> iceServers = AccountApiClient.getInstance(context).getIceServers(QihooAccount.getInstance(context).getToken(), roomInfo.deviceId + "", stun, turn);
                        LogUtil.logDebugf(LOG_TAG, "getice %s", iceServers);

                        roomInfo.iceServers.clear();
                        roomInfo.iceServers.addAll(iceServers);
                    } catch (Exception e) {
                        LogUtil.logError(LOG_TAG, "error while getice " + e.toString());
                    }
                }

                return roomInfo;
            }
        };
    }

    /**
     * Creates the stream set and the RTC session, routes local candidates and the local
     * description into the subjects, then starts and pauses the session. A bad media source ends
     * the call with invalidSources, and no session is created.
     */
    private Action1<List<RtcConfig.HelperServer>> createSessionCreator() {
        return new Action1<List<RtcConfig.HelperServer>>() {
            @Override
            public void call(List<RtcConfig.HelperServer> helperServers) {
                LogUtil.logDebugf(LOG_TAG, "++createRtcSession %s, " + initiator, helperServers);

                rtcConfig = RtcConfigs.defaultConfig(helperServers, initiator);

                try {
                    streamSet = MultiStreamSet.defaultConfig(videoEnabled, sendOrientation, initiator, OpenWebRtcSession.this);
                } catch (InvalidSourceException e) {
                    showDisconnectMessage(DisconnectReason.invalidSources);
                    handleDisconnect(DisconnectReason.invalidSources);
                    return;
                }

                rtcSession = RtcSessions.create(rtcConfig);
                rtcSession.setForceRelay(forceRelay);

                rtcSession.setOnLocalCandidateListener(new RtcSession.OnLocalCandidateListener() {
                    @Override
                    public void onLocalCandidate(RtcCandidate owrCandidate) {
                        // With forceRelay, only relay candidates go out, matching the receiving
                        // filter in attachPeer. Each forwarded candidate gets sdpMid "video" in
                        // its JSON and also marks the session as started.
                        if (!forceRelay || owrCandidate.getType() == RtcCandidate.CandidateType.RELAY) {
                            try {
                                JSONObject o = new JSONObject();
                                o.putOpt("candidate", RtcCandidates.toJsep(owrCandidate));

                                o.getJSONObject("candidate").put("sdpMid", "video");

                                LogUtil.logDebug(LOG_TAG, "OnLocalCandidate " + o);
                                localCandidateSubject.onNext(o);

                                // Repeated true values do no harm, because bindRemoteCandidate
                                // takes only the first.
                                sessionStartSubject.onNext(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                rtcSession.setOnLocalDescriptionListener(new RtcSession.OnLocalDescriptionListener() {
                    @Override
                    public void onLocalDescription(SessionDescription owrSessionDescription) {

                        try {
                            JSONObject o = new JSONObject();
                            o.putOpt("sdp", SessionDescriptions.toJsep(owrSessionDescription));
                            LogUtil.logDebug(LOG_TAG, "onLocalDescription " + o);
                            // Setting this releases the description step in bindLocalCandidate,
                            // the first wait in bindRemoteCandidate, the resume gate in
                            // bindStreamingState and setRemoteView.
                            localDescriptionSubject.setValue(o);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The session stays paused until bindStreamingState resumes it after connect().
                rtcSession.start(streamSet);
                rtcSession.pause();

                LogUtil.logDebug(LOG_TAG, "--createRtcSession");
            }
        };
    }

    /**
     * Applies the remote side in order: wait for our local description, set the remote
     * description, wait until the first local candidate has been forwarded, then add every
     * buffered and later remote candidate. Values of different types share one stream, so the side
     * effect picks out the description and the filter keeps only candidates.
     */
    private void bindRemoteCandidate() {
        Observable.concat(localDescriptionSubject.getObservable().take(1),
                remoteDescriptionSubject.getObservable().take(1),
                sessionStartSubject.asObservable().take(1),
                remoteCandidateSubject)
                .doOnNext(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        if (o instanceof SessionDescription) {
                            try {
                                // A rejected description is only printed; later candidates are
                                // still added.
                                rtcSession.setRemoteDescription((SessionDescription) o);
                            } catch (InvalidDescriptionException e) {
                                e.printStackTrace();
                            }
                        }
                        LogUtil.logDebug(LOG_TAG, "bindRemoteCandidate doOnNext " + o);
                    }
                }).filter(new Func1<Object, Boolean>() {
            @Override
            public Boolean call(Object o) {
                return o != null && o instanceof RtcCandidate;
            }
        }).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                rtcSession.addRemoteCandidate((RtcCandidate) o);
            }
        }, RxUtils.logErrorAction());
    }

    /**
     * readySubject gates the chain: after connect(), the first true from mediaReady sets
     * Streaming, and only then is dataReady subscribed, whose first true sets StreamingWithData.
     * So Streaming always precedes StreamingWithData.
     */
    private void bindStreamingState() {
        readySubject.asObservable().flatMap(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Boolean ready) {
                return mediaReadySubject.getObservable();
            }
        }).filter(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean ready) {
                return ready;
            }
        }).flatMap(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Boolean ready) {
                setState(State.Streaming);

                return dataReadySubject.getObservable();
            }
        }).filter(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean ready) {
                return ready;
            }
        }).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean ready) {
                setState(State.StreamingWithData);
            }
        }, RxUtils.logErrorAction());

        // Resumes the paused session on each connect() that comes after the local description
        // exists; skip(1) discards the description itself. If connect() came first,
        // BehaviorSubject replays its latest value, so the resume happens once the description
        // arrives.
        Observable.concat(
                localDescriptionSubject.getObservable().take(1),
                readySubject.asObservable()
        ).skip(1).subscribe(new Action1<Object>() {
            @Override
            public void call(Object ready) {
                if (rtcSession != null)
                    rtcSession.resume();
            }
        }, RxUtils.logErrorAction());
    }

    /**
     * Valid only while a stream set exists, from session creation until handleDisconnect clears
     * it.
     */
    public void setAudioDisabled(boolean audioDisabled) {
        streamSet.setAudioDisabled(audioDisabled);
    }

    /**
     * Binds all per-call pipelines before publishing the room info, so each of them sees it, then
     * enters Gathering, which starts the 60-second timer. Ignored unless the state is Idle.
     */
    public void startWithConfig(RoomInfo info) {
        if (state == State.Idle) {
            roomId = info.roomId;
            // Read once per call, so a changed preference applies from the next room on.
            forceRelay = PrefUtils.getBooleanPref(context, "pref_b_enable_force_relay", true);
            LogUtil.logDebug(LOG_TAG, "config " + info);
            bindRemoteCandidate();
            bindIceServers();
            bindLocalCandidate();
            bindStreamingState();

            infoSubject.setValue(info);

            setState(State.Gathering);
        }
    }

    /**
     * Like stopRecord, this needs an existing RTC session, which exists only between session
     * creation and disconnect.
     */
    public void startRecord(String path) {
        rtcSession.startRecord(path);
    }

    public void stopRecord() {
        rtcSession.stopRecord();
    }

    /**
     * Removes a stun: or turn: marker and splits host and port on colons. For example,
     * "turn:host:5000" gives host and "5000", and "stun:host" gives host and "3478", the standard
     * STUN/TURN default port. More than one remaining colon, as in an IPv6 address, throws
     * IllegalArgumentException.
     */
    private String[] parseServerAddress(String addressUrl) {
        String[] objArray = new String[2];
        if (addressUrl.contains("stun:")) {
            addressUrl = addressUrl.replace("stun:", "");
        }

        if (addressUrl.contains("turn:")) {
            addressUrl = addressUrl.replace("turn:", "");
        }

        String[] strArray = addressUrl.split(":");
        if (strArray.length >= 1 && strArray.length <= 2) {
            objArray[0] = strArray[0];
            objArray[1] = strArray.length > 1 ? strArray[1] : String.valueOf(3478);

            return objArray;
        } else {
            throw new IllegalArgumentException("invalid server url: " + addressUrl);
        }
    }

    /**
     * Same as the full overload, with both bit rates set to 0.
     */
    public void configure(boolean initiator, boolean sendOrientation, int viewWidth, int viewHeight, boolean enableVideo) {
        configure(initiator, sendOrientation, viewWidth, viewHeight, enableVideo, 0, 0);
    }

    /**
     * Ignored unless the state is Idle, so a running call keeps its settings. The view size and
     * bit rates go into static fields of the SDK's Utils class, which every session shares.
     */
    public void configure(boolean initiator, boolean sendOrientation, int viewWidth, int viewHeight, boolean enableVideo, int videoBitRate, int audioBitRate) {
        if (state == State.Idle) {
            LogUtil.logDebug(LOG_TAG, "config " + initiator);
            this.initiator = initiator;
            this.sendOrientation = sendOrientation;
            this.videoEnabled = enableVideo;
            Utils.lockWidth = viewWidth;
            Utils.lockHeight = viewHeight;
            Utils.audioBitRate = audioBitRate;
            Utils.videoBitRate = videoBitRate;
        }
    }

    /**
     * Ignored while busy. From Idle or Gathering it passes through Connecting to Signaling,
     * switches audio to communication mode, records the start time and fires readySubject.
     */
    public void connect() {
        LogUtil.logDebug(LOG_TAG, "OpenWebRTC connect " + state);

        if (!isBusy()) {
            setState(State.Connecting);
            setState(State.Signaling);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // Turn on the speakerphone unless Bluetooth audio or the speakerphone is already in use
            if (!(am.isBluetoothScoOn() || am.isBluetoothA2dpOn() || am.isSpeakerphoneOn())) {
                am.setSpeakerphoneOn(true);
            }

            LogUtil.logInfo(LOG_TAG, "j: setup audio manager to use mode in communication");

            // Start media
            connectStartTime = System.currentTimeMillis();
            // The value is ignored downstream, and only the emission matters; BehaviorSubject
            // keeps it for gates that subscribe later.
            readySubject.onNext(null);
        }
    }

    /**
     * Acts only while the state reports connecting or gathering; the peer is told over the data
     * channel and the signaling server before the local teardown.
     */
    public void disconnect() {
        if (state.isConnecting() || state.isGathering()) {
            sendDisconnectCommand("!_disconnect", DisconnectReason.closedByUser.toString());
            handleDisconnect(DisconnectReason.closedByUser);
        }
    }

    /**
     * Stores the joined peer and routes its messages. Command messages end the call or refresh the
     * ping time and are not parsed further, while candidate and sdp keys feed the remote subjects;
     * one message may carry both.
     */
    private void attachPeer(SignalingClient.SignalingPeer peer) {
        this.signalingPeer = peer;
        signalingPeer.setPeerLeaveListener(new SignalingClient.PeerLeaveListener() {
            @Override
            public void onPeerLeave(SignalingClient.SignalingPeer peer) {
                // Once the state reports a ready data channel, the peer leaving the signaling
                // server no longer ends the call.
                if (!state.isDataChannelReady())
                    handleDisconnect(DisconnectReason.anotherPartyLeaveSignalServer);
            }
        });

        signalingPeer.setMessageListener(new SignalingClient.MessageListener() {
            @Override
            public void onMessage(JSONObject dictionary) {
                if (dictionary.has("command")) {
                    // Stays empty if the command cannot be read as a string, so it then matches
                    // neither branch.
                    String command = "";

                    try {
                        command = dictionary.getString("command");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Uses startsWith because sendDisconnectCommand appends a reason, as in
                    // "!_disconnect closedByUser".
                    if (command.startsWith("!_disconnect")) {
                        LogUtil.logInfo(LOG_TAG, "got " + command);
                        handleDisconnect(DisconnectReason.closedByAnotherParty);
                    } else if (command.equals("!_ping")) {
                        updatePingTime();
                    }

                    return;
                }

                if (dictionary.has("candidate")) {
                    JSONObject candidateJson = dictionary.optJSONObject("candidate");

                    LogUtil.logVerbose(LOG_TAG, "candidate: " + candidateJson);
                    RtcCandidate candidate = RtcCandidates.fromJsep(candidateJson);
                    if (candidate != null) {
                        // A non-relay candidate is dropped silently when forceRelay is set.
                        // Accepted ones stay buffered in the replay subject until
                        // bindRemoteCandidate reaches them.
                        if (!forceRelay || candidate.getType() == RtcCandidate.CandidateType.RELAY) {
                            remoteCandidateSubject.onNext(candidate);
                        }
                    } else {
                        LogUtil.logWarning(LOG_TAG, "invalid candidate: " + candidateJson);
                    }
                }

                if (dictionary.has("sdp")) {
                    JSONObject sdpJson = dictionary.optJSONObject("sdp");
                    LogUtil.logVerbose(LOG_TAG, "sdp: " + sdpJson);
                    try {
                        SessionDescription sessionDescription = SessionDescriptions.fromJsep(sdpJson);
                        // Triggers setRemoteDescription in bindRemoteCandidate and, on the
                        // answerer, the next step of bindLocalCandidate.
                        remoteDescriptionSubject.setValue(sessionDescription);
                    } catch (InvalidDescriptionException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps the reason to a user message and shows it as a toast on the main thread; closedByUser
     * and invalidArguments map to an empty string, so no toast appears for them.
     */
    private void showDisconnectMessage(DisconnectReason reason) {
        Observable.just(reason).map(new Func1<DisconnectReason, String>() {
            @Override
            public String call(DisconnectReason reason) {
                String message = "";

                switch (reason) {
                    case closedBySessionFull:
                    case signalTimeout:
                        message = context.getString(R.string.message_rtc_disconnect);
                        break;

                    case anotherPartyLeaveSignalServer:
                    case anotherPartyTimeout:
                    case closedByAnotherParty:
                        message = context.getString(R.string.function_disconnect);
                        break;

                    case invalidSources:
                        message = context.getString(R.string.message_generic_error);
                        break;
                }

                return message;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                if (!Strings.isNullOrEmpty(s))
                    Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }
        }, RxUtils.logErrorAction());
    }

    /**
     * Endings closed by either party report WEBRTC_SUCCESS with the duration. The long division
     * already truncates to whole seconds and Math.floor turns that into a double, so 42500 ms is
     * sent as "42.0". Every other reason reports WEBRTC_FAIL with its name.
     */
    private void reportStats(DisconnectReason reason) {
        if (reason == DisconnectReason.closedByUser || reason == DisconnectReason.closedByAnotherParty) {
            long duration = System.currentTimeMillis() - connectStartTime;

            HashMap<String, String> map = Maps.newHashMap();
            map.put("duration", String.valueOf(Math.floor(duration / 1000)));
            FeedbackReporter.onEvent(context, "WEBRTC_SUCCESS", map, 1);
        } else {
            HashMap<String, String> map = Maps.newHashMap();
            map.put("reason", reason.name());
            FeedbackReporter.onEvent(context, "WEBRTC_FAIL", map, 1);
        }
    }

    /**
     * Tears the call down. The message and the stats are produced only while the state reports
     * connecting. The RTC session stops at once, and every per-call subject is replaced before the
     * return to Idle, so startWithConfig can bind new pipelines, while subscriptions made for the
     * old call stay on the old subjects.
     */
    private void handleDisconnect(DisconnectReason reason) {
        LogUtil.logInfo(LOG_TAG, "onDisconnect by " + reason.toString());

        if (state.isConnecting()) {
            showDisconnectMessage(reason);

            reportStats(reason);
        }

        // Entering Disconnecting also cancels the running timer through updateTimeout, and this
        // state schedules no new one.
        setState(State.Disconnecting);

        if (rtcSession != null) {
            rtcSession.stop();
            rtcSession = null;
        }

        // The client is closed 5 seconds later on a timer, while the fields are cleared now, so
        // the next call starts without a client.
        closeSignalingAsync();

        rtcConfig = null;
        remoteView = null;
        streamSet = null;

        infoSubject = RxProperty.empty();
        localDescriptionSubject = RxProperty.empty();
        remoteDescriptionSubject = RxProperty.empty();
        localCandidateSubject = ReplaySubject.create();
        remoteCandidateSubject = ReplaySubject.create();
        readySubject = BehaviorSubject.create();
        mediaReadySubject = RxProperty.withValue(false);
        dataReadySubject = RxProperty.withValue(false);
        sessionStartSubject = BehaviorSubject.create();

        // Passing through Disconnected lets listeners see the end of the call before the return to
        // Idle.
        setState(State.Disconnected);
        setState(State.Idle);
        lastPingTime = 0;
    }

    /**
     * Binds the texture on the main thread once a local description exists, and again on every
     * later one. It subscribes to the current call's subject, so after handleDisconnect replaces
     * that subject the view must be set again for the next call.
     */
    public void setRemoteView(final TextureView videoView) {
        localDescriptionSubject.getObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JSONObject>() {
            @Override
            public void call(JSONObject object) {
                remoteView = streamSet.createRemoteView();
                remoteView.setView(videoView);
            }
        }, RxUtils.logErrorAction());
    }

    /**
     * A listener already registered is not added twice.
     */
    public void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * The single path for state changes: it records the state, appends it to the replayed history,
     * reschedules the timeout for the new phase, then notifies listeners and the bus.
     */
    private void setState(final CallController.State state) {
        this.state = state;
        stateSubject.onNext(state);
        updateTimeout();

        notifyStateListeners(state);
    }

    /**
     * Late subscribers receive every state since the session was created, delivered on the main
     * thread.
     */
    public Observable<CallController.State> observeState() {
        return stateSubject.asObservable().observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Listeners are called on the main thread. The bus receives the state as its ordinal, so
     * reordering the State constants changes what receivers see.
     */
    private void notifyStateListeners(final CallController.State state) {
        Observable.from(stateListeners)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<StateListener>() {
                    @Override
                    public void call(StateListener o) {
                        LogUtil.logDebugf(LOG_TAG, "toState notify %s to %s", state, o);

                    }
                })
                .subscribe(new Action1<StateListener>() {
                    @Override
                    public void call(StateListener object) {
                        object.onStateChanged(state);
                    }
                }, RxUtils.logErrorAction());

        RxBus.getInstance().post(new IndexedEvent(state.ordinal()));
    }

    /**
     * Each phase before full streaming gets a fresh 60-second limit, after which a disconnect is
     * sent and the call ends with signalTimeout. StreamingWithData instead restarts the ping clock
     * and pings every 3 seconds. All other states get no timer.
     */
    private void updateTimeout() {
        if (timeoutTask != null) {
            timeoutTask.unsubscribe();
            timeoutTask = null;
        }

        switch (state) {
            case Gathering:
            case Connecting:
            case Signaling:
            case Streaming:
                timeoutTask = Observable.timer(60, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                // Goes only over the data channel; without a stream set, sendData
                                // returns false and nothing is sent.
                                sendData("!_disconnect");
                                handleDisconnect(DisconnectReason.signalTimeout);
                            }
                        }, RxUtils.logErrorAction());
                break;

            case StreamingWithData:
                // Starts the peer-timeout clock fresh, so the first check does not measure against
                // an old or zero time.
                updatePingTime();
                timeoutTask = Observable.interval(3, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .subscribe(createPingAction(), RxUtils.logErrorAction());
                break;
        }
    }

    /**
     * The interval counts 0, 1, 2, and so on, every 3 seconds. From count 11, about 36 seconds in,
     * the signaling client is closed; this happens once, because the field is null afterwards.
     * Each tick sends a ping and checks whether the peer's pings have stopped.
     */
    private Action1<Long> createPingAction() {
        return new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                if (aLong > 10 && signalingClient != null)
                    closeSignaling();

                LogUtil.logInfo(LOG_TAG, "send ping");
                sendData("!_ping");
                checkPingTimeout();
            }
        };
    }

    private void updatePingTime() {
        lastPingTime = System.currentTimeMillis();
    }

    /**
     * The data channel message keeps the given command. The signaling message always uses
     * "!_disconnect" with the reason, and it is skipped when no peer is attached or the JSON
     * cannot be built.
     */
    public void sendDisconnectCommand(String command, String reason) {
        // send to remote
        sendData(command + " " + reason);

        // send to signaling server
        if (signalingPeer != null) {
            JSONObject o = new JSONObject();
            try {
                o.put("command", "!_disconnect " + reason);
            } catch (JSONException e) {
                return;
            }

            signalingPeer.send(o);
        }
    }

    /**
     * Returns the stream set's result, or false when no stream set exists.
     */
    public boolean sendData(String data) {
        LogUtil.logInfo(LOG_TAG, "sendData " + data);

        if (streamSet != null)
            return streamSet.sendData(data);
        else
            return false;
    }

    // streamsetlistener
    @Override
    public void onDataReceived(String data) {
        // Strings starting with "!_" are control messages and never reach the data listener;
        // unknown control strings are dropped.
        if (data.startsWith("!_")) {
            if (data.startsWith("!_disconnect")) {
                LogUtil.logInfo(LOG_TAG, "got " + data);
                handleDisconnect(DisconnectReason.closedByAnotherParty);
            } else if (data.equals("!_ping")) {
                LogUtil.logVerbose(LOG_TAG, "got ping");
                updatePingTime();
            }
        } else {
            if (dataListener != null) {
                LogUtil.logInfo(LOG_TAG, "onDataReceived " + data);
                dataListener.onData(data);
            }
        }
    }

    /**
     * Opens the first gate of bindStreamingState, which leads to Streaming.
     */
    @Override
    public void onMediaChannelReady() {
        LogUtil.logInfo(LOG_TAG, "onMediaChannelReady");
        mediaReadySubject.setValue(true);
    }

    /**
     * When orientation is sent, the peer first receives an orientationChange JSON with the screen
     * size, the captured video size and the rotation. This happens before dataReady is set, so
     * before StreamingWithData and its pings can start.
     */
    @TargetApi(17)
    @Override
    public void onDataChannelReady() {
        LogUtil.logInfo(LOG_TAG, "onDataChannelReady");

        if (sendOrientation) {
            JSONObject info = new JSONObject();

            try {
                info.put("type", "orientationChange");

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                int widthPixel = 0;
                int heightPixels = 0;

                // getRealMetrics needs API 17; older devices fall back to Display.getSize, which
                // excludes system decorations.
                if (Build.VERSION.SDK_INT >= 17) {
                    DisplayMetrics realMetrics = new DisplayMetrics();
                    display.getRealMetrics(realMetrics);

                    widthPixel = realMetrics.widthPixels;
                    heightPixels = realMetrics.heightPixels;
                } else {
                    LogUtil.logWarning(LOG_TAG, "device api under 17 which should not be the video provider");
                    Point size = new Point();
                    display.getSize(size);

                    widthPixel = size.x;
                    heightPixels = size.y;
                }

                info.put("senderFBWidth", widthPixel);
                info.put("senderFBHeight", heightPixels);
                info.put("senderVideoWidth", ScreenCaptureThread.getCaptureSize(context));
                info.put("senderVideoHeight", ScreenCaptureThread.getBaseSize(context));
                info.put("orientation", display.getRotation());

                sendData(info.toString());

            } catch (JSONException e) {
                LogUtil.logError(LOG_TAG, "failed to send encoded video width/height " + e.toString());
            }
        }

        dataReadySubject.setValue(true);
    }

    /**
     * Ends the call when more than 30 whole seconds have passed since the last ping. With integer
     * division, 30999 ms gives 30 and passes, while 31000 ms gives 31 and disconnects.
     */
    private void checkPingTimeout() {
        if ((System.currentTimeMillis() - lastPingTime) / 1000 > 30) {
            LogUtil.logInfo(LOG_TAG, "disconnect due to timeout");
            sendDisconnectCommand("!_disconnect", DisconnectReason.anotherPartyTimeout.toString());
            handleDisconnect(DisconnectReason.anotherPartyTimeout);
        }
    }

    /**
     * Closes the client at once; used before opening a new client and by the ping loop once data
     * flows.
     */
    private void closeSignaling() {
        if (signalingClient != null) {
            signalingClient.close();
            signalingClient = null;
        }

        signalingPeer = null;
    }

    /**
     * Acts only when a client exists; otherwise the peer field is left as it is.
     */
    private void closeSignalingAsync() {
        if (signalingClient != null) {
            Observable.just(signalingClient).delay(5, TimeUnit.SECONDS).subscribe(new Action1<SignalingClient>() {
                @Override
                public void call(SignalingClient client) {
                    client.close();
                }
            }, RxUtils.logErrorAction());

            signalingClient = null;
            signalingPeer = null;
        }
    }

    /**
     * Only non-control messages are passed on, and with no listener set they are dropped.
     */
    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Idle and Gathering are the only non-busy states, so connect() proceeds only from them.
     */
    public boolean isBusy() {
        return state != State.Idle && state != State.Gathering;
    }

    public interface DataListener {
        void onData(String data);
    }

    public interface StateListener {
        void onStateChanged(CallController.State state);
    }

    /**
     * Selects the toast in showDisconnectMessage and the stats event in reportStats; the toString
     * of closedByUser and anotherPartyTimeout is also sent to the peer inside disconnect commands.
     */
    private enum DisconnectReason {

        closedByUser,
        closedByAnotherParty,
        closedBySessionFull,
        anotherPartyLeaveSignalServer,
        anotherPartyTimeout,
        signalTimeout,
        invalidArguments,
        invalidSources
    }
}
