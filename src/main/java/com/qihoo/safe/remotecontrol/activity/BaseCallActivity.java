/*
 * Runs the waiting stage of a remote-control call: animated dots, an optional ringtone or
 * vibration, a mobile-data confirmation and, when needsScreenCapture says so, a screen-capture
 * permission request. onPostCreate binds the views and calls confirmNetworkAndStart, which leads
 * to startCallFlow; from there the flow either grants at once and sends BIND to LocalSyncService,
 * or asks that service for permission and waits for a local broadcast. startClientSession and
 * startServerSession pass a room and profile to the service, and the CallController listener stops
 * the ringing once connecting begins. While hidden, an ongoing notification leads back, and
 * inBackground lets a session start relaunch the activity.
 */
package com.qihoo.safe.remotecontrol.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.net.common.NetUtil;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.data.model.RoomInfo;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.history.CallRecorder;
import com.qihoo.safe.remotecontrol.service.LocalSyncService;
import com.qihoo.safe.remotecontrol.ui.WaitingForConnectionView;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.webrtc.CallController;
import com.qihoo.sdk.report.StatAgent;

public abstract class BaseCallActivity extends BaseAccountActivity implements CallController.StateListener {
    private static final String TAG = BaseCallActivity.class.getSimpleName();
    /**
     * When true, onPostCreate skips both the ringtone and the network check, so the call flow is
     * not started from there.
     */
    public boolean promptShown = false;

    protected RoomClient client;

    @Bind(R.id.image_dot_1) ImageView imageDot1;
    @Bind(R.id.image_dot_2) ImageView imageDot2;
    @Bind(R.id.image_dot_3) ImageView imageDot3;
    @Bind(R.id.dot_layout) LinearLayout dotLayout;
    @Bind(R.id.connecting_view) WaitingForConnectionView connectingView;
    private AnimatorSet dotAnimator;

    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    private AudioManager audioManager;

    private NotificationManager notificationManager;
    /**
     * True between onStop and onStart; it is set by showing and cleared by cancelling the ongoing
     * notification.
     */
    private boolean inBackground;

    private LocalBroadcastManager broadcastManager;
    private PermissionReceiver permissionReceiver;
    protected CallController callManager;
    protected CallRecorder historyStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills this activity's injected members from the application component before the rest of
        // setup.
        RemoteControlApplication.component(this).inject(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after every onCreate override has returned, so views inflated there
        // exist when ButterKnife looks them up; setupConnectingView relies on the bound fields.
        ButterKnife.bind(this);
        setupConnectingView();
        if (!promptShown) {
            if (shouldPlayRingtone()) {
                playRingtone();
            }
            confirmNetworkAndStart();
        }
    }

    private void confirmNetworkAndStart() {
        // Only a cellular network type triggers the confirmation dialog; every other type starts
        // the flow at once.
        if (!NetUtil.isCellularType(NetUtil.getNetworkType(this))) {
            startCallFlow();
        } else {
            DialogHelper.StyledAlertDialogBuilder dialogBuilder = new DialogHelper.StyledAlertDialogBuilder(
                    BaseCallActivity.this);
            dialogBuilder.setMessage(R.string.message_using_mobile)
                    .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startCallFlow();
                        }
                    }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitOnPermissionDenied();
                        }
                    }).setCancelable(false);
            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acting only on a released, uncanceled Back press avoids handling both the
                    // down and up events of one press.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        exitOnPermissionDenied();
                        return true;
                    }
                    return false;
                }
            });
            dialogBuilder.show();
        }

    }

    private void startCallFlow() {
        // Without screen capture the permission counts as granted at once and the service is told
        // to BIND. With it, the permission service is asked on API 21 and up, where Android's
        // screen-capture API exists, and older devices get a dialog that ends the activity. A
        // grant arriving later by broadcast calls only onPermissionGranted, not startBindService.
        if (!needsScreenCapture()) {
            onPermissionGranted();
            startBindService();
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                startPermissionRequest();
            } else {
                showVersionTooLowDialog();
            }
        }
    }

    private void setupConnectingView() {
        // Kept invisible until showConnectingView; the dot animation is what the user sees
        // meanwhile.
        connectingView.setVisibility(View.INVISIBLE);
        connectingView.setRole(CallLog.CallDirection2.PASSIVE);
        startDotAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatAgent.onResume(this);
        StatAgent.onPageStart(this, "page1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onStop posts the notification just before the activity is destroyed, so it is removed
        // here along with the receiver, the ringing and the dots.
        unregisterPermissionReceiver();
        releaseRingtone();
        cancelOngoingNotification();
        stopDotAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        StatAgent.onPause(this);
        StatAgent.onPageEnd(this, "page1");
    }

    private void registerPermissionReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        permissionReceiver = new PermissionReceiver();
        // LocalBroadcastManager delivers only within this process; these two actions are the only
        // ones PermissionReceiver handles.
        IntentFilter intentFilter = new IntentFilter("conn.perm.denied");
        intentFilter.addAction("conn.perm.accept");
        broadcastManager.registerReceiver(permissionReceiver, intentFilter);
    }

    private void unregisterPermissionReceiver() {
        if (broadcastManager != null && permissionReceiver != null) {
            broadcastManager.unregisterReceiver(permissionReceiver);
            // Clearing both fields makes a second call do nothing.
            permissionReceiver = null;
            broadcastManager = null;
        }
    }

    protected void startPermissionService() {
        Intent intent = new Intent(getApplicationContext(), LocalSyncService.class);
        // LocalSyncService is told what to do by the intent action: PERM here, and BIND,
        // CANCEL_PERM, CLIENT and SERVER in the methods below.
        intent.setAction("PERM");
        startService(intent);
    }

    protected void startBindService() {
        Intent intent = new Intent(getApplicationContext(), LocalSyncService.class);
        intent.setAction("BIND");
        startService(intent);
    }

    private void showVersionTooLowDialog() {
        DialogHelper.StyledAlertDialogBuilder dialogBuilder = new DialogHelper.StyledAlertDialogBuilder(this);
        dialogBuilder.setMessage(R.string.version_too_low_msg)
                .setPositiveButton(R.string.version_too_low_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitOnPermissionDenied();
                    }
                });
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                    exitOnPermissionDenied();
                    return true;
                }
                return false;
            }
        });
        dialogBuilder.show();
    }

    @TargetApi(21)
    protected void startPermissionRequest() {
        registerPermissionReceiver();
        startPermissionService();
    }

    protected void cancelPermission() {
        Intent intent = new Intent(getApplicationContext(), LocalSyncService.class);
        intent.setAction("CANCEL_PERM");
        startService(intent);
    }

    private void onPermissionGranted() {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so callers on any thread can use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ringIfNotActive();
            }
        });
    }

    protected void ringIfNotActive() {
        if (!shouldPlayRingtone()) {
            playRingtone();
        }
    }

    protected void exitOnPermissionDenied() {
        // Every refusal path ends here: declining mobile data, a device below API 21, Back on
        // either dialog, and a denied broadcast.
        LogUtil.logDebug(TAG, "onPermissionDenied finish()");
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back into view removes the notification and clears inBackground.
        cancelOngoingNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving view posts the notification that leads back here and marks the activity as
        // backgrounded.
        showOngoingNotification();
    }

    private void showOngoingNotification() {
        inBackground = true;
        Notification.Builder builder = new Notification.Builder(this);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing instance of this activity's concrete
        // class and clears activities above it; FLAG_UPDATE_CURRENT refreshes a pending intent
        // already registered under the same request code.
        Intent repeatIntent = new Intent(this, this.getClass());
        repeatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 410389,
                        repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing keeps the notification from being swiped away, and auto-cancel removes it when
        // tapped.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.title_calling_notification))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(true);
        //noinspection deprecation
        Notification notification = builder.getNotification();
        // The same number serves as the notification id here and in cancelOngoingNotification, and
        // as the pending intent's request code.
        notificationManager.notify(410389, notification);
    }

    private void cancelOngoingNotification() {
        inBackground = false;
        notificationManager.cancel(410389);
    }

    protected boolean isInBackground() {
        return inBackground;
    }

    private void startDotAnimation() {
        // Each dot fades from transparent to opaque over 1500 ms and repeats forever; the start
        // delays of 0, 400 and 800 ms apply only before the first cycle, so the dots stay offset.
        // At 1500 ms dot one restarts while dot two is 1100 ms and dot three 700 ms into their
        // cycles, giving a rolling wave.
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(imageDot1, "alpha", 0.0f, 1.0f);
        animation1.setDuration(1500L);
        animation1.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(imageDot2, "alpha", 0.0f, 1.0f);
        animation2.setDuration(1500L);
        animation2.setRepeatCount(ValueAnimator.INFINITE);
        animation2.setStartDelay(400);

        ObjectAnimator animation3 = ObjectAnimator.ofFloat(imageDot3, "alpha", 0.0f, 1.0f);
        animation3.setDuration(1500L);
        animation3.setRepeatCount(ValueAnimator.INFINITE);
        animation3.setStartDelay(800);

        dotAnimator = new AnimatorSet();
        dotAnimator.playTogether(animation1, animation2, animation3);
        dotAnimator.start();
    }

    private void stopDotAnimation() {
        // Null-checked for the case where startDotAnimation never ran. Cancel leaves the dots at
        // whatever alpha they had, so the whole layout is hidden as well.
        if (null != dotAnimator) {
            dotAnimator.cancel();
        }
        dotLayout.setVisibility(View.INVISIBLE);
    }

    protected void showConnectingView() {
        connectingView.setVisibility(View.VISIBLE);
    }

    protected void startClientSession(RoomInfo room, Profile contact) {
        // Registered so onStateChanged can stop the ringing once the call begins connecting.
        callManager.addStateListener(this);
        Intent intent = new Intent(getApplicationContext(), LocalSyncService.class);
        intent.setAction("CLIENT");
        // Intent extras of these types must be Parcelable or Serializable for putExtra to accept
        // them.
        intent.putExtra("room", room);
        intent.putExtra("profile", contact);
        startService(intent);

        // Unlike the server session, the dots keep animating and the connecting view stays hidden.
        relaunchIfInBackground();
    }

    protected void startServerSession(RoomInfo room, Profile contact) {
        callManager.addStateListener(this);
        Intent intent = new Intent(getApplicationContext(), LocalSyncService.class);
        intent.setAction("SERVER");
        intent.putExtra("room", room);
        intent.putExtra("profile", contact);
        startService(intent);
        // Swaps the waiting dots for the connecting view.
        stopDotAnimation();
        showConnectingView();

        // If the activity was left while waiting, it is brought back to the front once the session
        // starts.
        relaunchIfInBackground();
    }

    /**
     * Defaults to no ringtone at start; subclasses override this to ring in onPostCreate.
     */
    protected boolean shouldPlayRingtone() {
        return false;
    }

    private void playRingtone() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Follows the ringer mode: silent does nothing, while vibrate and normal start an alert
        // that runs until releaseRingtone.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern times are off, on, off in milliseconds: start at once, vibrate 1 s,
                // pause 1 s; repeat index 0 loops the whole pattern.
                long[] pattern = {0, 1000, 1000};
                vibrator.vibrate(pattern, 0);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.ringtone);
                try {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int incallVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
                    // With a ring stream volume of 0 no player is created, even in normal mode.
                    if (incallVolume != 0) {
                        ringtonePlayer = new MediaPlayer();
                        ringtonePlayer.setDataSource(fd.getFileDescriptor(),
                                fd.getStartOffset(), fd.getLength());
                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        ringtonePlayer.setLooping(true);

                        // prepare blocks until the data source is ready; looping keeps the tone
                        // going until releaseRingtone.
                        ringtonePlayer.prepare();
                        ringtonePlayer.start();
                    }
                } catch (Exception e) {
                    // A failure during setup leaves the field null, so releaseRingtone has nothing
                    // to free.
                    if (ringtonePlayer != null) {
                        ringtonePlayer.stop();
                        ringtonePlayer = null;
                    }
                } finally {
                    // MediaPlayer allows the descriptor to be closed once setDataSource has
                    // returned, so it is closed here whether or not playback started.
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (Exception e) {
                        }
                    }
                }
                break;
        }
    }

    protected void releaseRingtone() {
        // Both parts are null-checked and cleared, so a second call does nothing; it runs on
        // Connecting and again in onDestroy.
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public void onStateChanged(CallController.State newState) {
        // Only Connecting is handled: the ringing stops as soon as a connection attempt begins.
        if (newState == CallController.State.Connecting) {
            releaseRingtone();
        }
    }

    /**
     * Maps the two local broadcasts onto the same exit and grant methods used by the rest of the
     * flow.
     */
    private class PermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("conn.perm.denied")) {
                exitOnPermissionDenied();
            } else if (intent.getAction().equals("conn.perm.accept")) {
                onPermissionGranted();
            }
        }
    }

    /**
     * Consulted in startCallFlow to choose whether the screen-capture permission path is taken.
     */
    protected abstract boolean needsScreenCapture();

    private void relaunchIfInBackground() {
        // Relaunches only when onStop ran without a later onStart; an activity in view is left
        // alone.
        if (isInBackground()) {
            Intent intent = new Intent(this, this.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

}
