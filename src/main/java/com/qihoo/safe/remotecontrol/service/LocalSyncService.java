/*
 * Relays between this process and RemoteConnService over Messenger IPC. onStartCommand binds
 * RemoteConnService if there is no connection, with the action, room, profile and cached server
 * URLs as extras. If a connection already exists, it sends the same action as message code 6. On
 * connect, the service sends code 1 with its own reply messenger, then flushes queued events.
 * Enabled BaseConfig events from RxBus are forwarded as code 100, or queued while unbound. Replies
 * from the remote side become local broadcasts or RxBus posts. Local phone-call and
 * cancel-permission broadcasts are forwarded as codes 5 and 7. serviceMessenger is the shared
 * state: null means not connected, and it decides whether commands bind, send or queue.
 */
package com.qihoo.safe.remotecontrol.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.events.BaseConfig;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PingTester;
import com.qihoo.safe.remotecontrol.util.RxUtils;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class LocalSyncService  extends Service {
    private LocalBroadcastManager broadcastManager;
    private CallEventReceiver callEventReceiver;
    /**
     * Null whenever there is no live connection. onServiceDisconnected, reply code 2 and onDestroy
     * all reset it.
     */
    private Messenger serviceMessenger = null;
    /**
     * Handles replies from the remote service. It is handed over as replyTo at connect time and is
     * also the binder returned to clients of this service.
     */
    final Messenger incomingMessenger = new Messenger(new IncomingMessageHandler());
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Events posted while unbound, in arrival order. They are sent and cleared once the connection
     * is up.
     */
    private List<BaseConfig> pendingEvents = new ArrayList<>();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            try {
                // Code 1 carries replyTo so the remote side can answer. It goes out before the
                // queued events are flushed.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = incomingMessenger;
                if (serviceMessenger != null) serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // communication error to service
            }
            flushPendingEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the messenger nulled, new events queue again and the next onStartCommand binds
            // afresh. Listeners learn of the loss through "conn.fail".
            serviceMessenger = null;
            broadcastManager.sendBroadcast(new Intent("conn.fail"));
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return incomingMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers go first because registerReceivers sets broadcastManager, which the connection
        // callbacks and reply handler use.
        registerReceivers();
        subscribeToEvents();
    }

    private void subscribeToEvents() {
        subscriptions.add(RxBus.getInstance()
            .observe(BaseConfig.class)
            .subscribe(new Action1() {
                @Override
                public void call(Object o) {
                    handleEvent((BaseConfig) o);
                }
                public void handleEvent(BaseConfig event) {
                    // Only enabled events are forwarded. Events that come back from the remote
                    // side are posted with enabled set to false, so they are not sent back out
                    // again.
                    if (event.getEnabled()) {
                        if (serviceMessenger == null) {
                            pendingEvents.add(event);
                        } else {
                            // The backlog is sent before the new event so the remote side sees
                            // events in the order they were posted.
                            flushPendingEvents();
                            sendEvent(event);
                        }
                    }
                }
            }, RxUtils.logErrorAction()));
    }

    private void flushPendingEvents() {
        for (BaseConfig event : pendingEvents) {
            sendEvent(event);
        }
        // The list is cleared only after every queued event has been sent.
        pendingEvents.clear();
    }

    private void sendEvent(BaseConfig event) {
        // Each event travels as code 100 with the serialized event under "event". If sending
        // fails, the event is dropped.
        Message outMessage = Message.obtain(null, 100);
        Bundle data = new Bundle();
        data.putSerializable("event", event);
        outMessage.setData(data);
        try {
            serviceMessenger.send(outMessage);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        subscriptions.unsubscribe();
        try {
            // unbindService throws if the connection was never bound or is already unbound, so
            // failures are swallowed.
            unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
        serviceMessenger = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logDebugf("LocalSyncService", "onStartCommand: %s, %s", intent, serviceMessenger);
        // No connection yet, so the command travels as the bind intent's action and extras instead
        // of as a message.
        if (serviceMessenger == null) {
            Intent i = new Intent(this, RemoteConnService.class);
            // Each of the STUN, TURN and signal URLs is added only if PingTester has a cached
            // entry for it.
            if(PingTester.getCachedStun()!=null){
               i.putExtra("stun", PingTester.getCachedStun().url);
            }
            if(PingTester.getCachedTurn()!=null){
                i.putExtra("turn", PingTester.getCachedTurn().url);
            }
            if(PingTester.getCachedSignal()!=null){
                i.putExtra("signal", PingTester.getCachedSignal().url);
            }
            if(intent!=null && "SERVER".equals(intent.getAction())){
               Profile profile = intent.getExtras().getParcelable("profile");
               RoomInfo roombutton = (RoomInfo) intent.getSerializableExtra("room");
                i.setAction("SERVER");
                i.putExtra("room", roombutton);
                i.putExtra("profile", profile);
            }
            else if(intent!=null && "CLIENT".equals(intent.getAction())){
               Profile profile = intent.getExtras().getParcelable("profile");
                RoomInfo roombutton = (RoomInfo) intent.getSerializableExtra("room");
                i.setAction("CLIENT");
                i.putExtra("room", roombutton);
                i.putExtra("profile", profile);
            }
            else if(intent!=null && "PERM".equals(intent.getAction())){
                i.setAction("PERM");
            }
            else if(intent!=null && "CANCEL_PERM".equals(intent.getAction())){
                i.setAction("CANCEL_PERM");
            }
            else{
                // A null intent, or any action other than the four handled, binds with action
                // "BIND".
                i.setAction("BIND");
            }
            // BIND_AUTO_CREATE starts the remote service if needed. The queued events and
            // registration message follow in onServiceConnected.
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {

            // Already connected, so the action goes as message code 6. The command name is in
            // "action.controlfunc", with room and profile for SERVER and CLIENT.
            Message outMessage = Message.obtain(null, 6);
            Bundle data = new Bundle();
            if(intent!=null && "SERVER".equals(intent.getAction())){
                Profile profile = intent.getExtras().getParcelable("profile");
                RoomInfo roombutton = (RoomInfo) intent.getSerializableExtra("room");
                data.putString("action.controlfunc", "SERVER");
                data.putSerializable("room",roombutton);
                data.putParcelable("profile",profile);
            }
            else if(intent!=null && "CLIENT".equals(intent.getAction())){
                Profile profile = intent.getExtras().getParcelable("profile");
                RoomInfo roombutton = (RoomInfo) intent.getSerializableExtra("room");
                data.putString("action.controlfunc", "CLIENT");
                data.putSerializable("room",roombutton);
                data.putParcelable("profile",profile);
            }
            else if(intent!=null && "PERM".equals(intent.getAction())){
                data.putString("action.controlfunc", "PERM");
            }
            else if(intent!=null && "CANCEL_PERM".equals(intent.getAction())){
                data.putString("action.controlfunc", "CANCEL_PERM");
            }
            else{
                data.putString("action.controlfunc", "BIND");
            }

            outMessage.setData(data);
            try {
                if (serviceMessenger != null) serviceMessenger.send(outMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The system does not restart this service after killing it; a later start command
        // rebinds.
        return START_NOT_STICKY;
    }

    /**
     * Reply codes: 2 ends the session, unbinding and broadcasting "conn.finish". 3 and 4 become
     * permission denied and accepted broadcasts. 100 carries an event back. Other codes are
     * ignored.
     */
    class IncomingMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    try {
                        unbindService(serviceConnection);
                    } catch (Exception ignored) {
                    }
                    serviceMessenger = null;
                    broadcastManager.sendBroadcast(new Intent("conn.finish"));
                    break;

                case 3:
                    broadcastManager.sendBroadcast(new Intent("conn.perm.denied"));
                    break;
                case 4:
                    broadcastManager.sendBroadcast(new Intent("conn.perm.accept"));
                    break;

                case 100:
                    Bundle data = msg.getData();
                    // The class loader must be set before reading the event, or the Bundle cannot
                    // resolve this app's BaseConfig subclasses.
                    data.setClassLoader(getClassLoader());
                    BaseConfig event = (BaseConfig) data.getSerializable("event");
                    // Disabling the event before posting keeps this service's own RxBus subscriber
                    // from sending it back over IPC.
                    event.setEnabled(false);
                    RxBus.getInstance().post(event);
                    break;

                default:
                    break;
            }
        }
    }

    private void registerReceivers() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        callEventReceiver = new CallEventReceiver();
        // Phone-call broadcasts from PhonecallReceiver and permission-cancel requests share one
        // receiver.
        IntentFilter intentFilter = new IntentFilter("remotecontrol.phone_call");
        intentFilter.addAction("cancel.initconn.perm");
        broadcastManager.registerReceiver(callEventReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        if (broadcastManager != null && callEventReceiver != null) {
            broadcastManager.unregisterReceiver(callEventReceiver);
            callEventReceiver = null;
        }
    }


    /**
     * Forwards a phone-call broadcast as code 5 and "cancel.initconn.perm" as code 7. These are
     * sent only while connected; if not connected they are dropped, not queued.
     */
    private class CallEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("remotecontrol.phone_call")) {
                if(serviceMessenger!=null) {
                    try {
                        Message msg = Message.obtain(null, 5);
                        if (serviceMessenger != null) serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // communication error to service
                    }
                }
            }
            else if (intent.getAction().equals("cancel.initconn.perm")) {
                if(serviceMessenger!=null) {
                    Message msg = Message.obtain(null, 7);
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // communication error to service
                    }
                }
            }
        }
    }
}
