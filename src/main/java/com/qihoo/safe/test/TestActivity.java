/*
 * Activity that keeps the arguments of the latest onActivityResult call in public fields so other
 * code can read them after the callback; onCreate only delegates to the superclass.
 */
package com.qihoo.safe.test;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.qihoo.safe.remotecontrol.util.LogUtil;

public class TestActivity extends AppCompatActivity {
    /**
     * These three fields are overwritten on every result callback; until the first one arrives
     * they hold Java defaults, 0 and null.
     */
    public int requestCode;
    public int resultCode;
    public Intent resultData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logDebugf("TestActivity", "onActivityResult: %d, %d, %s", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        this.requestCode = requestCode;
        this.resultCode = resultCode;
        resultData = data;
    }
}
