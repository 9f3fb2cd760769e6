/*
 * Keeps a repeating wakeup running. arrangeWakeup sets an elapsed-realtime wakeup alarm interval
 * milliseconds ahead using a cached broadcast PendingIntent, and registers one static receiver for
 * that alarm action. On each alarm the receiver sends a separate wakeup broadcast. If it is still
 * registered, it then re-arms through arrangeWakeup, so the cycle continues until cancelWakeup
 * cancels the alarm and unregisters the receiver.
 */
package com.net.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

/**
 * 实现定时唤醒push进程的功能
 */
public class WakeupAlarmUtil {
    /**
     * Single shared receiver whose registered flag stops register and unregister from acting
     * twice.
     */
    private static WakeupReceiver receiver = new WakeupReceiver();

    /**
     * Built lazily from the first context passed in and reused for every later set and cancel
     * call.
     */
    private static PendingIntent wakeupIntent;

    /**
     * 发送唤醒push进程的广播
     */
    public static void sendWakeupBroadcast(Context context, int reason) {
        Logger.debug("WakeupAlarmUtil", "sendWakeUpAlarmBroadcast, reason=" + reason);
        // This action differs from the alarm action WakeupReceiver filters and checks for, so the
        // broadcast does not re-trigger the receiver.
        Intent intent = new Intent("com.acme.kidwatch.persistentconn.ACTION_WAKEUP_ALARM");
        intent.putExtra("reason", reason);
        context.sendBroadcast(intent);
    }

    /**
     * 安排定时唤醒push的工作：先取消已有的闹钟，再设置interval之后的唤醒闹钟，并注册接收唤醒广播的Receiver。
     */
    public static void arrangeWakeup(Context context, long interval) {
        // Cancelling first also unregisters the receiver, so the register call below stores the
        // new interval instead of keeping an old one.
        cancelWakeup(context);
        Logger.debug("WakeupAlarmUtil", "arrangeWakeupAlarm, interval=" + interval);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, setExact asks for the exact time. For example, an interval of 60000
        // fires one minute of elapsed time after now, counting time spent in deep sleep.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, getWakeupIntent(context));
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, getWakeupIntent(context));
        }

        //注册接收定时唤醒push进程的Receiver
        receiver.register(context, interval);
    }

    /**
     * 取消定时唤醒push的工作
     */
    public static void cancelWakeup(Context context) {
        Logger.debug("WakeupAlarmUtil", "cancelWakeupAlarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getWakeupIntent(context));
        receiver.unregister(context);
    }

    private static PendingIntent getWakeupIntent(Context context) {
        if (wakeupIntent == null) {
            wakeupIntent = PendingIntent.getBroadcast(context, 0x01F6, new Intent("com.acme.pushsdk.network.ACTION_WAKEUP_ALARM"),
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return wakeupIntent;
    }

    private static class WakeupReceiver extends BroadcastReceiver {
        private boolean registered;
        /**
         * Captured at registration and reused for every re-arm.
         */
        private long interval;

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("WakeupAlarmUtil", "onReceive, intent=" + intent);
            if ("com.acme.pushsdk.network.ACTION_WAKEUP_ALARM".equals(intent.getAction())) {
                sendWakeupBroadcast(context, 2);
                // arrangeWakeup runs cancelWakeup, which re-enters this lock through unregister
                // because Java monitors are reentrant. That briefly clears registered before
                // register sets it again with the same interval.
                synchronized (this) {
                    if (registered) {
                        arrangeWakeup(context, interval);
                    }
                }
            }
        }

        private void register(Context context, long interval) {
            synchronized (this) {
                if (!registered) {
                    Logger.debug("WakeupAlarmUtil", "register wakeup alarm broadcast receiver, interval=" + interval);
                    this.interval = interval;
                    registered = true;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.acme.pushsdk.network.ACTION_WAKEUP_ALARM");
                    context.registerReceiver(this, filter);
                }
            }
        }

        private void unregister(Context context) {
            synchronized (this) {
                if (registered) {
                    Logger.debug("WakeupAlarmUtil", "unregister wakeup alarm broadcast receiver");
                    registered = false;
                    // The flag is cleared under the lock. The alarm itself is cancelled separately
                    // in cancelWakeup.
                    context.unregisterReceiver(this);
                }
            }
        }
    }
}
