/*
 * Shown over the lock screen for an incoming call request: it wakes the screen, dismisses the
 * keyguard, then forwards the call request, profile and a permission flag to AnswerCallActivity
 * and closes itself. The steps are timed through the Handler: the first resume posts message 0
 * after 500 ms, which starts the answer screen and posts message 1 a further 500 ms later, which
 * finishes this activity.
 */
package com.qihoo.safe.remotecontrol.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.data.model.CallRequest;
import com.qihoo.safe.remotecontrol.data.model.CallSide;
import com.qihoo.sdk.report.StatAgent;

public class UnlockActivity extends Activity {
    private CallRequest callRequest;
    private Profile profile;
    private boolean needPermission;
    private int resumeCount = 0;
    /**
     * Runs on the looper of the thread that constructs the activity; any what other than 0
     * finishes the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Intent intent = new Intent(UnlockActivity.this, AnswerCallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("requestcall", callRequest);
                intent.putExtra("profile", profile);
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

                // The flag is forwarded as true only when the reversed call side is Server and the
                // launching intent asked for it; with any other reversed side, a requested true
                // becomes false.
                if (callRequest.side.reverse() == CallSide.Server && needPermission) {
                    intent.putExtra("needpermission", true);
                } else {
                    intent.putExtra("needpermission", false);
                }

                startActivity(intent);
                this.sendEmptyMessageDelayed(1, 500);
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags let the activity appear and turn the screen on while the device is
        // locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_unlock);

        Intent intent = getIntent();
        callRequest = (CallRequest) intent.getSerializableExtra("requestcall");
        profile = intent.getParcelableExtra("profile");
        needPermission = intent.getBooleanExtra("needpermission", false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
        StatAgent.onPageStart(this, "page1");
        // Only the first resume schedules the launch, so later resumes start no second answer
        // screen.
        if (resumeCount == 0) {
            resumeCount++;
            handler.sendEmptyMessageDelayed(0, 500);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
        StatAgent.onPageEnd(this, "page1");
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops any pending 0 or 1 message, so neither the start nor the finish runs after
            // destruction.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
