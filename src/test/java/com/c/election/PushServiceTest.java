/*
 * Runs the push service under Robolectric against a stub backend and follows it from creation to
 * destruction. App subclasses the service and puts each delivered message and each registration
 * change into static queues, which the tests poll because Robolectric creates the service instance
 * itself. The first test covers registration, the primary-app election, a push sent twice, an
 * upstream send through the binder and the cleanup on destroy. The second has another app claim
 * the primary role and checks that the service stays bound to it until it stops.
 */
package com.c.election;

import static com.qihoo.safe.remotecontrol.Phones.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.melvirex.election.connect.message.PushMessage;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.server.Backend;
import stub.server.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the push library on its own, without the app's start
public class PushServiceTest {
    public static class App extends PushService {
        /**
         * Being static, the queues outlive a test, so a test that leaves events behind must clear
         * them.
         */
        static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        static final BlockingQueue<String> bound = new LinkedBlockingQueue<>();

        @Override public void onMessage2(PushMessage message) {
            messages.add(new String(message.message));
        }

        @Override public void onRegistrationStateChanged(String appId, boolean registered, int reason) {
            bound.add(appId + " " + registered);
        }
    }

    @Test public void connectsBindsDeliversOnceSendsAndStops() throws Exception {
        Backend.start();
        // Counted before create, so that after destroy the test can require every receiver the
        // service registered to be gone again.
        int manifestReceivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        ServiceController<App> service = Robolectric.buildService(App.class).create();
        // The device id addresses the pushes below and, after destroy, the push that must fail.
        String deviceId = service.get().getPushDeviceId();
        await(() -> !App.bound.isEmpty());
        assertEquals(PushServer.APP_ID + " true", App.bound.poll());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); // the election settles
        Context app = RuntimeEnvironment.getApplication();
        BlockingQueue<String> primary = new LinkedBlockingQueue<>();
        // Stands in for another app asking which app is primary; the answer carries the primary's
        // package name.
        BroadcastReceiver other = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                primary.add(intent.getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP"));
            }
        };
        app.registerReceiver(other, new IntentFilter("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE"));
        app.sendBroadcast(new Intent("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST"));
        // Runs the queued broadcasts, including the service's reply, before the receiver is
        // removed.
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(other);
        // No other app answers the query, so this app's own package must have won.
        assertEquals(app.getPackageName(), primary.poll());

        // The same message id 7 is pushed twice. Once the server counts no unacknowledged message,
        // a second delivery must not follow within 300 ms.
        assertTrue(PushServer.push(deviceId, 7, "{\"status\":\"ended\"}"));
        assertTrue(PushServer.push(deviceId, 7, "{\"status\":\"ended\"}"));
        assertEquals("{\"status\":\"ended\"}", App.messages.poll(5, TimeUnit.SECONDS));
        await(() -> PushServer.unacked(deviceId) == 0);
        assertNull(App.messages.poll(300, TimeUnit.MILLISECONDS));

        ServerNode node = ServerNode.Stub.asInterface(service.get().onBind(new Intent("bind")));
        BlockingQueue<String> acks = new LinkedBlockingQueue<>();
        PushMessage up = new PushMessage();
        up.appId = "" + PushServer.APP_ID;
        up.message = "hello".getBytes();
        // onAck without an argument is recorded as "timeout", which fails the digits-only check
        // below, so only a real acknowledgement passes.
        assertEquals(0, node.sendMessage(up, false, 5, 5000, new ServerNodeAckCallback.Stub() {
            @Override public void onAckMessage(String ack) { acks.add(ack); }
            @Override public void onAck() { acks.add("timeout"); }
        }));
        assertTrue(acks.poll(5, TimeUnit.SECONDS).matches("\\d+"));

        service.destroy();
        // Waits until the server can no longer reach the device after destroy.
        await(() -> !PushServer.push(deviceId, "{}"));
        assertEquals(manifestReceivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("WatchDog")));
        // The last registration event is the unregistration that destroy causes.
        assertEquals(PushServer.APP_ID + " false", App.bound.poll());
    }

    @Test public void anotherPrimaryAppIsBoundUntilTheServiceStops() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Answers each status query request with a response naming a different package as primary,
        // so the service should not elect itself.
        BroadcastReceiver primary = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE")
                        .putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP", "com.example.primary"));
            }
        };
        app.registerReceiver(primary, new IntentFilter("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST"));
        ServiceController<App> service = Robolectric.buildService(App.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the other app is elected and bound
        app.unregisterReceiver(primary);
        // Exactly one bound connection, to the elected other app.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        service.destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Clears the static queue so that this test's registration events cannot be polled by the
        // other test, whichever order JUnit runs them in.
        App.bound.clear();
    }
}
