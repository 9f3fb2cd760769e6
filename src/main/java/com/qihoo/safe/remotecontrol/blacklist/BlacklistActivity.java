/*
 * Screen that shows the blacklist layout; createIntent gives callers an intent that opens it, and
 * resume and pause report page start and end to StatAgent under "page1".
 */
package com.qihoo.safe.remotecontrol.blacklist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.sdk.report.StatAgent;

public class BlacklistActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, BlacklistActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blacklist);
    }
    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
        // Paired with onPageEnd in onPause under the same page name.
        StatAgent.onPageStart(this, "page1");
    }
    @Override
    protected void onPause(){
        super.onPause();
        StatAgent.onPause(this);
        StatAgent.onPageEnd(this, "page1");
    }
}
