/*
 * Runs as a Messenger bridge between this process and a bound remote process. ConnHandler receives
 * the remote side's messages: it starts the server service, the client or permission screens,
 * stops projection, or re-posts config events on RxBus. In the other direction, local broadcasts
 * and enabled config events go back through the messenger the remote side registered with message
 * 1; config events are queued until that happens. Activity start and stop callbacks keep connCount
 * up to date. After a Disconnected event, once a zero count is seen, conn.finish is broadcast, and
 * this service's own receiver turns it into message 2 for the remote side. Unbinding stops the
 * service and kills the process.
 */
package com.qihoo.safe.remotecontrol.service;

import static com.qihoo.safe.remotecontrol.util.LogUtil.logDebug;
import static com.qihoo.safe.remotecontrol.util.LogUtil.logDebugf;
import static com.qihoo.safe.remotecontrol.util.LogUtil.logError;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.activity.ClientActivity;
import com.qihoo.safe.remotecontrol.activity.RequirePermissionActivity;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.events.BaseConfig;
import com.qihoo.safe.remotecontrol.events.IndexedEvent;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.events.RxProperty;
import com.qihoo.safe.remotecontrol.util.MediaProjectionHolder;
import com.qihoo.safe.remotecontrol.util.PingTester;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.safe.remotecontrol.webrtc.CallController;
import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;
import com.qihoo.safe.remotecontrol.injection.RemoteInjector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class RemoteConnService extends Service {

    private static final String TAG = "RemoteConnService";

    /**
     * Set in onCreate and never cleared; null before the first creation.
     */
    private static Context appContext;

    private LocalBroadcastManager broadcastManager;

    private ConnBroadcastReceiver connReceiver;

    OpenWebRtcSession connector;

    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Stays null until message 1 arrives. Every broadcast-driven send checks it, while
     * sendEventToRemote relies on its callers having done so.
     */
    private Messenger remoteMessenger;

    /**
     * ConnHandler is created while the service is constructed, so its messages are handled on that
     * thread's looper.
     */
    final Messenger messenger = new Messenger(new ConnHandler());

    /**
     * The number of activities started but not yet stopped in this process, beginning at 0.
     */
    private RxProperty<Integer> connCount = RxProperty.withValue(0);

    /**
     * Holds enabled config events posted before the remote messenger exists; they are sent in
     * posting order once it arrives.
     */
    private List<BaseConfig> pendingEvents = new ArrayList<>();

    /**
     * The broadcasts are local, so only senders inside this process reach the receiver.
     */
    private void initReceivers() {

        broadcastManager = LocalBroadcastManager.getInstance(this);
        connReceiver = new ConnBroadcastReceiver();
        IntentFilter filter = new IntentFilter("conn.complete");
        filter.addAction("conn.finish");
        filter.addAction("conn.perm.denied");
        filter.addAction("conn.perm.accept");
        broadcastManager.registerReceiver(connReceiver, filter);
    }

    private void unregisterReceivers() {
        // The null check makes a second call a no-op, so the receiver is never unregistered twice.
        if (connReceiver != null) {
            broadcastManager.unregisterReceiver(connReceiver);
            connReceiver = null;
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        appContext = this;
        // broadcastManager is set here and used by subscribeEvents, so this call must come first.
        initReceivers();
        subscribeEvents();

        RemoteInjector.Factory.create(this).inject(this);

        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            // Counts starts and stops across all activities. For example, A starts (1), B starts
            // (2), A stops (1), B stops (0); the final 0 releases a pending conn.finish.
            private AtomicInteger activityCount = new AtomicInteger();

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                connCount.setValue(activityCount.incrementAndGet());
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                connCount.setValue(activityCount.decrementAndGet());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        subscriptions.clear();
    }

    /**
     * With no action, only the messenger binder is returned. With an action, any stun, turn or
     * signal URLs in the extras are cached first, then the action is handled as in message 6. An
     * unknown action still returns the binder.
     */
    @Override public IBinder onBind(Intent intent) {
        logDebugf("RemoteConnService", "onBind: %s", intent);
        if (intent.getAction() == null) {
            return messenger.getBinder();
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // cache the server urls handed over by the caller
                String url;
                url = bundle.getString("stun");
                if (url != null) {
                    PingTester.getInstance().cacheUrl(url, "stun");
                }
                url = bundle.getString("turn");
                if (url != null) {
                    PingTester.getInstance().cacheUrl(url, "turn");
                }
                url = bundle.getString("signal");
                if (url != null) {
                    PingTester.getInstance().cacheUrl(url, "signal");
                }
            }
            // SERVER starts ServerService with action START, CLIENT opens ClientActivity in a new
            // task, PERM opens the permission screen, and CANCEL_PERM broadcasts cancel.conn.perm.
            if (intent != null && intent.getAction().equals("SERVER")) {
                Profile param = (Profile) intent.getExtras().getParcelable("profile");
                RoomInfo room = (RoomInfo) intent.getSerializableExtra("room");
                Intent serviceIntent = new Intent(this, ServerService.class);
                serviceIntent.setAction("START");
                serviceIntent.putExtra("room", room);
                serviceIntent.putExtra("profile", param);
                startService(serviceIntent);
            } else if (intent != null && intent.getAction().equals("CLIENT")) {
                Profile param = (Profile) intent.getExtras().getParcelable("profile");
                RoomInfo room = (RoomInfo) intent.getSerializableExtra("room");
                Intent serviceIntent = new Intent(this, ClientActivity.class);
                serviceIntent.putExtra("room", room);
                serviceIntent.putExtra("profile", param);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(serviceIntent);
            } else if (intent != null && intent.getAction().equals("PERM")) {
                Intent serviceIntent = new Intent(this, RequirePermissionActivity.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(serviceIntent);
            } else if (intent != null && intent.getAction().equals("CANCEL_PERM")) {
                sendCancelPermission();
            }
            return messenger.getBinder();
        }
    }

    /**
     * When the last client unbinds, the service stops itself and then kills its own process.
     * Queued events and the static context are lost with it.
     */
    @Override public boolean onUnbind(Intent intent) {
        stopSelf();
        logError(TAG, "Remoteconn finish.");
        android.os.Process.killProcess(android.os.Process.myPid());
        return false;
    }

    private void subscribeEvents() {
        // forward enabled config events to the remote process,
        // queueing them until the remote messenger is registered
        subscriptions.add(RxBus.getInstance().observe(BaseConfig.class)
                        .subscribe(new Action1<BaseConfig>() {
                            @Override
                            public void call(BaseConfig event) {
                                onConfigEvent(event);
                            }

                            public void onConfigEvent(BaseConfig event) {
                                // Events that arrive from the remote process are disabled in
                                // message 100 before being re-posted, so this check keeps them
                                // from being echoed back.
                                if (event.getEnabled()) {
                                    if (remoteMessenger == null) {
                                        pendingEvents.add(event);
                                    } else {
                                        // The queue is drained before the new event, so the remote
                                        // side receives events in the order they were posted.
                                        for (BaseConfig cfg : pendingEvents) {
                                            sendEventToRemote(cfg);
                                        }
                                        pendingEvents.clear();

                                        sendEventToRemote(event);
                                    }
                                }
                            }
                        }, RxUtils.logErrorAction())
        );

        // after a Disconnected event, broadcast conn.finish
        // once no activity is started any more
        subscriptions.add(RxBus.getInstance().observe(IndexedEvent.class)
                .filter(new Func1<IndexedEvent, Boolean>() {
                    @Override
                    public Boolean call(IndexedEvent event) {
                        return event.getType().equals(CallController.State.Disconnected);
                    }
                })
                .switchMap(new Func1<IndexedEvent, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(IndexedEvent event) {
                        return connCount.getObservable().takeFirst(new Func1<Integer, Boolean>() {
                            @Override
                            public Boolean call(Integer count) {
                                return count == 0;
                            }
                        });
                    }
                })
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        onFinished(count);
                    }

                    public void onFinished(Integer count) {
                        // This service's own ConnBroadcastReceiver picks up the broadcast and
                        // relays it to the remote side as message 2.
                        broadcastManager.sendBroadcast(new Intent("conn.finish"));
                    }
                }));
    }

    class ConnHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            logDebugf("RemoteConnService", "connHandler.handleMessage: %s", msg);
            switch (msg.what) {

                case 7:
                    // initial call cancelled: stop the screen projection
                    logDebug("RemoteConnService", "MSG_INITCALL_CANCEL");
                    MediaProjectionHolder.getInstance().stopProjection();
                    break;
                case 1: {
                    // remote side registers its messenger
                    remoteMessenger = msg.replyTo;
                    flushPendingEvents();
                }
                break;
                // Relayed to listeners in this process as the remotecontrol.phone_call broadcast.
                case 5: {
                    broadcastManager.sendBroadcast(new Intent("remotecontrol.phone_call"));
                }
                break;
                // Uses the same dispatch as onBind, but takes the action from the
                // action.controlfunc key of the message bundle.
                case 6: {
                    try {
                        Bundle content = msg.getData();
                        // The app's class loader is needed to unmarshal the Profile parcelable and
                        // the RoomInfo serializable; the default loader may not find these
                        // classes.
                        content.setClassLoader(getClassLoader());
                        String action = content.getString("action.controlfunc");
                        if (action.equals("SERVER")) {
                            Profile profile = (Profile) content.getParcelable("profile");
                            RoomInfo room = (RoomInfo) content.getSerializable("room");
                            Intent serviceIntent = new Intent(RemoteConnService.this, ServerService.class);
                            serviceIntent.setAction("START");
                            serviceIntent.putExtra("room", room);
                            serviceIntent.putExtra("profile", profile);
                            RemoteConnService.this.startService(serviceIntent);
                        } else if (action.equals("CLIENT")) {
                            Profile param = (Profile) content.getParcelable("profile");
                            RoomInfo room = (RoomInfo) content.getSerializable("room");
                            Intent serviceIntent = new Intent(RemoteConnService.this, ClientActivity.class);
                            serviceIntent.putExtra("room", room);
                            serviceIntent.putExtra("profile", param);
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            RemoteConnService.this.startActivity(serviceIntent);
                        } else if (action.equals("PERM")) {
                            Intent serviceIntent = new Intent(RemoteConnService.this, RequirePermissionActivity.class);
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            RemoteConnService.this.startActivity(serviceIntent);
                        } else if (action.equals("CANCEL_PERM")) {
                            sendCancelPermission();
                        }
                    } catch (Exception e) {
                    }
                }
                break;

                case 100: {
                    // config event forwarded from the remote process
                    Bundle extras = msg.getData();
                    extras.setClassLoader(getClassLoader());
                    BaseConfig event = (BaseConfig) extras.getSerializable("event");
                    // Disabling the event stops the RxBus subscriber in subscribeEvents from
                    // sending it back to the remote process.
                    event.setEnabled(false);
                    logDebug(TAG, "RxBus onRemote " + event);
                    // The event receives this service as its context before subscribers in this
                    // process see it.
                    event.onAttach(RemoteConnService.this);
                    RxBus.getInstance().post(event);
                }
                break;

                default:
                    break;
            }
        }

    }

    /**
     * Maps local broadcasts to messages for the remote side: conn.finish sends 2, conn.perm.denied
     * sends 3 then 2, conn.perm.accept sends 4, and conn.complete sends nothing. Unlike config
     * events, these are dropped when no messenger is registered.
     */
    private class ConnBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("conn.complete".equals(action)) {

            } else if ("conn.finish".equals(action)) {
                try {
                    Message msg = Message.obtain(null, 2);
                    if (remoteMessenger != null) {
                        remoteMessenger.send(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if ("conn.perm.denied".equals(action)) {
                try {
                    Message msg = Message.obtain(null, 3);
                    if (remoteMessenger != null) {
                        remoteMessenger.send(msg);
                    }

                    msg = Message.obtain(null, 2);
                    if (remoteMessenger != null) {
                        remoteMessenger.send(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if ("conn.perm.accept".equals(action)) {
                try {
                    Message msg = Message.obtain(null, 4);
                    if (remoteMessenger != null) {
                        remoteMessenger.send(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void sendCancelPermission() {
        logDebug(TAG, "cancelPermissionRequire");
        // cancel.conn.perm is not in this service's own filter, so only other receivers in the
        // process get it.
        broadcastManager.sendBroadcast(new Intent("cancel.conn.perm"));
    }

    private void flushPendingEvents() {
        for (BaseConfig cfg : pendingEvents) {
            sendEventToRemote(cfg);
        }
        pendingEvents.clear();
    }

    /**
     * Uses what=100 and the key "event", the same key message 100 reads, so both processes share
     * one format. A RemoteException is ignored and the event is lost.
     */
    private void sendEventToRemote(BaseConfig msg) {
        Message connMsg = Message.obtain(null, 100);
        Bundle bundle = new Bundle();
        bundle.putSerializable("event", msg);
        connMsg.setData(bundle);
        try {
            remoteMessenger.send(connMsg);
        } catch (RemoteException ignored) {

        }
    }

}
