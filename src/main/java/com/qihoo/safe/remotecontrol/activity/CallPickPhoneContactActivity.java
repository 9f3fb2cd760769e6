/*
 * Lets the user choose a phone contact, asks through a dialog whether to request help from that
 * person, and on confirmation finishes with the contact as the result. The requester flag from the
 * launching intent is passed on to that dialog.
 */
package com.qihoo.safe.remotecontrol.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.contact.PhoneContactSelectActivity;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.sdk.report.StatAgent;

/**
 * This activity pick a phone number on phone contact list by request.
 */

public class CallPickPhoneContactActivity extends PhoneContactSelectActivity {
    private Profile profile;
    private boolean requester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the launching intent carries no requester extra.
        requester = getIntent().getBooleanExtra("requester", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
        StatAgent.onPageStart(this, "page1");
    }

    @Override
    protected void onPause() {
        super.onPause();

        StatAgent.onPause(this);
        StatAgent.onPageEnd(this, "page1");
    }

    @Override
    protected void returnContact(Profile contact) {
        profile = contact;
        confirmAskHelp();
    }

    private void confirmAskHelp() {
        DialogHelper.showAskHelpDialog(this, profile, requester, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithContact();
            }
        });
    }

    private void finishWithContact(){
        Intent data = new Intent();
        data.putExtra("contact", profile);
        setResult(RESULT_OK, data);
        finish();
    }
}
