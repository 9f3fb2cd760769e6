/*
 * Base activity that injects an AccountApi, reads the account token once at creation, and reports
 * page start and end to StatAgent under "page1" as it resumes and pauses. Subclasses read the
 * account and token through the getters and register Rx subscriptions, which are all unsubscribed
 * when the activity is destroyed.
 */
package com.qihoo.safe.remotecontrol.activity;

import android.os.Bundle;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.sdk.report.StatAgent;

import javax.inject.Inject;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class BaseAccountActivity extends com.trello.rxlifecycle.components.RxActivity {

    @Inject
    AccountApi account;

    private String token;
    private CompositeSubscription disposables = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to run before the token read below, because account stays null until then.
        RemoteControlApplication.component(this).inject(this);
        try {
            token = account.getToken();
        } catch (AuthException2 | ApiException e) {
            onAccountError();
        }
    }

    private void onAccountError() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
        StatAgent.onPageStart(this, "page1");
    }
    @Override
    protected void onPause(){
        super.onPause();
        StatAgent.onPause(this);
        StatAgent.onPageEnd(this, "page1");
    }

    protected AccountApi getAccount() {
        return account;
    }

    protected String getToken() {
        return token;
    }

    protected void addSubscription(Subscription subscription) {
        disposables.add(subscription);
    }

    protected void clearSubscriptions() {
        disposables.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes every registered subscription so none outlives the activity.
        disposables.clear();
    }
}
