package com.qihoo.safe.remotecontrol.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Tracks Notifications created by a single service.
 */
public class NotificationTracker {
    private static final String TAG = NotificationTracker.class.getSimpleName();

    // pendingNotificationTags holds the tags of "live" Notifications, which have been created but
    // not yet removed.
    private Set<String> pendingNotificationTags = Sets.newLinkedHashSet();
    private Context context;
    private NotificationManager notificationManager;
    private int maxNotifications = 10;
    /**
     * Every notification shares this id, so the tag alone tells them apart. Showing the same tag
     * again replaces the earlier notification.
     */
    private int notificationId;
    private Random random = new Random();

    /**
     * Since a ID is required by {@link android.app.NotificationManager#notify(String, int, android.app.Notification)},
     * provide a static ID to be used for every Notification
     * @param notificationId the Id used for notifications e.g., notify(tag, Id, notification);
     */
    public NotificationTracker(Context context, int notificationId, int maxNotifications) {
        this.context = context;
        this.notificationManager =
            (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.maxNotifications = maxNotifications;
        this.notificationId = notificationId;
    }

    /**
     * Displays a notification and adds <code>tag</code> to the set of pending Notification
     * tags.
     *
     * @param notificationBuilder - configured {@link android.app.Notification.Builder}
     * @param tag - the tag used to identify this notification
     * @param deletionIntentService - service that will be contacted when this notification
     *                                is deleted
     */
    public void showNotification(Notification.Builder notificationBuilder, String tag, Service deletionIntentService) {
        LogUtil.logDebugf(TAG, "createNotification: (%s, %d)", tag, notificationId);

        // The delete intent carries the tag, so handleDismissIntent can remove it from the pending
        // set.
        Intent dismissIntent = new Intent(context, deletionIntentService.getClass());
        dismissIntent.setAction("ACTION_NOTIFICATION_DISMISSED");
        dismissIntent.putExtra("tag", tag);
        // A random request code keeps each PendingIntent distinct. Intents that differ only in
        // extras would otherwise match and reuse one PendingIntent with stale extras.
        PendingIntent deleteIntent =
            PendingIntent.getService(
                context,
                random.nextInt(),
                dismissIntent,
                PendingIntent.FLAG_ONE_SHOT
            );

        notificationBuilder.setDeleteIntent(deleteIntent);
        Notification notification = notificationBuilder.build();

        notificationManager.notify(tag, notificationId, notification);

        // A repeated tag stays a single entry.
        pendingNotificationTags.remove(tag);
        pendingNotificationTags.add(tag);
        LogUtil.logDebugf(TAG, "created Notification: %d", pendingNotificationTags.size());

        trimNotifications(maxNotifications);
    }

    /**
     * Cancels and forgets tags until exactly maxNotifications remain. For example, with a limit of
     * 10 and 11 tags, one is cancelled.
     */
    private void trimNotifications(int maxNotifications) {
        if (pendingNotificationTags.size() > maxNotifications) {
            Iterator<String> iter = pendingNotificationTags.iterator();
            while (iter.hasNext()) {
                String tag = iter.next();
                LogUtil.logDebugf(TAG, "remove notification: %s", tag);
                notificationManager.cancel(tag, notificationId);
                iter.remove();
                if (pendingNotificationTags.size() == maxNotifications) {
                    break;
                }
            }
            LogUtil.logDebugf(TAG, "cleanupOldMissedCalls: %d", pendingNotificationTags.size());
        }
    }

    /**
     * Handle a dismiss intent. Once a notification has been dismissed, we must clear
     * references to it. Handles the case where intent is not meant for
     * NotificationTracker (returning <code>false</code>).
     *
     * @return <code>true</code> if intent represented a dismissal Intent (handled) or <code>false</code> otherwise
     */
    public boolean handleDismissIntent(Intent intent) {
        boolean dismissHandled = false;
        if (intent != null && "ACTION_NOTIFICATION_DISMISSED".equals(intent.getAction())) {
            String tag = intent.getStringExtra("tag");
            // A tag that is not pending is ignored.
            pendingNotificationTags.remove(tag);

            LogUtil.logDebugf(TAG, "notification dismissed: (%s, %d) => %d", tag, notificationId, pendingNotificationTags.size());
            dismissHandled = true;
        }

        return dismissHandled;
    }
}
