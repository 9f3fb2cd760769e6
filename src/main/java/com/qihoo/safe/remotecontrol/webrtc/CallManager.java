/*
 * Keeps the single process-wide call state and fans its changes out to registered listeners on the
 * main thread. State changes arrive as IndexedEvent values on the RxBus, or from a local
 * "conn.fail" broadcast that drives an active call through Disconnecting, Disconnected and Idle.
 * Moving from Connecting to Disconnecting also asks the room server to cancel the call with the
 * last id given to setCallId. Removing a listener can itself request a disconnect once no
 * BaseCallActivity listens and the call is neither connecting nor streaming.
 */
package com.qihoo.safe.remotecontrol.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.activity.BaseCallActivity;
import com.qihoo.safe.remotecontrol.data.model.CancelResult;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.events.IndexedEvent;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.events.SimpleEvent;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.RxUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

public class CallManager implements CallController {
    private static final String TAG = CallManager.class.getSimpleName();

    /**
     * Created on the first getInstance call; the Context given then is kept, and later Context
     * arguments are ignored.
     */
    private static CallManager instance;
    private Context context;
    private LocalBroadcastManager localBroadcastManager;
    private ConnectFailReceiver connectFailReceiver;

    AccountApi account;
    protected RoomClient apiClient;

    /**
     * Copy-on-write, so notification and the activity check in removeStateListener iterate a
     * snapshot even if listeners change meanwhile.
     */
    private List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();
    private State state = State.Idle;
    private int callId;

    private CallManager(Context context) {
        this.context = context;
        // Injection fills account and apiClient before receivers and the event subscription exist,
        // so a state event can already use them.
        RemoteControlApplication.component(this.context).inject(this);
        registerReceivers();
    }

    public static CallManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallManager(context);
        }
        return instance;
    }

    private void registerReceivers() {
        localBroadcastManager =  LocalBroadcastManager.getInstance(context);
        connectFailReceiver = new ConnectFailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("conn.fail");
        localBroadcastManager.registerReceiver(connectFailReceiver, filter);
        subscribeToEvents();
    }

    @Override
    public void addStateListener(StateListener listener) {
        // A listener added twice is kept once.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeStateListener(StateListener listener) {
        this.listeners.remove(listener);
        // After removal, checks whether any remaining listener is a BaseCallActivity; if none is
        // and the state is Idle, Gathering, Disconnecting or Disconnected, a disconnect is
        // requested.
        boolean hasActivity = false;
        for (StateListener l : this.listeners) {
            if (l instanceof BaseCallActivity) {
                hasActivity = true;
            }
        }
        if (!hasActivity && !this.state.isConnecting()) {
            requestDisconnect();
        }
    }

    private void notifyStateChanged(final State state) {
        // Deliveries are posted to the main thread, so listeners run after setState returns, in
        // list order; the state is captured per call, so three quick setState calls still deliver
        // three distinct states.
        Observable.from(this.listeners)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        LogUtil.logDebug(TAG, "toState notify done");
                    }
                })
                .subscribe(new Action1<StateListener>() {
                    @Override
                    public void call(StateListener listener) {
                        LogUtil.logDebug(TAG, "toState notify " + state + " to " + listener.getClass().getSimpleName());
                        listener.onStateChanged(state);
                    }
                });
    }

    @Override
    public boolean isActive() {
        // Only Idle and Gathering count as inactive.
        return this.state != State.Idle && this.state != State.Gathering;
    }

    @Override
    public void setCallId(int callId) {
        this.callId = callId;
    }

    @Override
    public void requestDisconnect() {
        // A disconnect is asked for by posting a SimpleEvent on the RxBus; the state itself is not
        // changed here.
        RxBus.getInstance().post(new SimpleEvent());
    }

    public void setState(final State state) {
        //cancel call
        if (this.state == State.Connecting && state == State.Disconnecting) {
            // The cancel result is only logged and stream errors go to the error action;
            // exceptions thrown while building the request, such as from getToken, are caught
            // here, so the state below changes either way.
            try {
                apiClient.cancelCall(account.getToken(), this.callId)
                        .subscribe(new Action1<CancelResult>() {
                            @Override
                            public void call(CancelResult cancelResult) {
                                LogUtil.logInfof(TAG, "cancel call result " + cancelResult.result.name());
                            }
                        }, RxUtils.logErrorAction());
            } catch (Exception e) {
                RxUtils.logErrorAction().call(e);
            }
        }
        this.state = state;
        notifyStateChanged(state);
    }

    private void subscribeToEvents() {
        RxBus.getInstance().observe(IndexedEvent.class)
                .subscribe(new Action1<IndexedEvent>() {
                    @Override
                    public void call(IndexedEvent indexedEvent) {
                        // The event carries the remote session's state, which this manager mirrors.
                        setState(indexedEvent.getType());
                    }
                }, RxUtils.logErrorAction());
    }

    private class ConnectFailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while the call is Idle or Gathering.
            if (intent.getAction().equals("conn.fail") && isActive()) {
                // Listeners see all three steps in order; if the call was Connecting, the first
                // step also sends the cancel request.
                setState(State.Disconnecting);
                setState(State.Disconnected);
                setState(State.Idle);
            }
        }
    }
}
