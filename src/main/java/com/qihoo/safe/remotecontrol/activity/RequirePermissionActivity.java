/*
 * Asks the user for screen-capture permission and reports the answer through local broadcasts.
 * onCreate registers for "cancel.conn.perm" and launches the system capture prompt with request
 * code 1. A granted result stores the MediaProjection in MediaProjectionHolder and broadcasts
 * "conn.perm.accept". A refusal shows ProjectionDialogFragment, which can retry the prompt or
 * broadcast "conn.perm.denied".
 */
package com.qihoo.safe.remotecontrol.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.ui.ProjectionDialogFragment;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.MediaProjectionHolder;

public class RequirePermissionActivity extends Activity {
    private static final String TAG = RequirePermissionActivity.class.getSimpleName();
    private LocalBroadcastManager broadcastManager;
    private MediaProjectionManager projectionManager;
    /**
     * Set once the request is cancelled. A later refused result then finishes the activity without
     * offering the retry dialog.
     */
    private boolean permissionDenied = false;

    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("cancel.conn.perm".equals(intent.getAction())) {
                onPermissionCancelled();
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_requirepermission);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("cancel.conn.perm");
        broadcastManager.registerReceiver(cancelReceiver, filter);

        // The projection manager is fetched only on API 21+. Below that it stays null, and
        // requestScreenCapture denies at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionManager = (MediaProjectionManager) getApplicationContext().
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        permissionDenied = false;
        requestScreenCapture();
    }

    protected void acceptPermission() {
        broadcastManager.sendBroadcast(new Intent("conn.perm.accept"));
        finish();
    }

    protected void denyPermission() {
        broadcastManager.sendBroadcast(new Intent("conn.perm.denied"));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(cancelReceiver);
    }

    @TargetApi(21)
    protected void requestScreenCapture() {

        if (projectionManager == null) {
            denyPermission();
        } else {
            // The result returns to onActivityResult under request code 1.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
        }
    }


    protected void onPermissionCancelled() {
        // Closes the system prompt started with request code 1.
        finishActivity(1);
        permissionDenied = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground counts as a cancel, and the activity finishes.
        onPermissionCancelled();
        finish();
    }

    @Override
    @TargetApi(21)
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    MediaProjectionHolder.getInstance().setProjection(projectionManager.getMediaProjection(resultCode, data));
                    acceptPermission();
                } else {
                    // The first refusal offers a dialog whose agree path re-runs
                    // requestScreenCapture, so the prompt can appear again.
                    if (!permissionDenied) {
                        new ProjectionDialogFragment(this, new ProjectionDialogFragment.AgreementListener() {
                            @Override
                            public void onAgree() {
                                requestScreenCapture();
                            }

                            @Override
                            public void onReject() {
                                denyPermission();
                            }
                        }).show(getFragmentManager(), "permission");
                    } else {
                        LogUtil.logDebug(TAG, "reject permission finish()");
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }
}
