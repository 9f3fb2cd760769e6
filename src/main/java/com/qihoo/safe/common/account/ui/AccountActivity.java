/*
 * Hosts the account sign-in flow: onCreate inflates the layout that holds AccountFragment, binds
 * views, then injects accountManager. When a panel delivers a code through onCodeSelected, the
 * activity builds a result bundle and finishes. Back presses are routed through the fragment's
 * double-press confirmation. StatAgent is told about each resume and pause.
 */
package com.qihoo.safe.common.account.ui;

import android.os.Bundle;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.sdk.report.StatAgent;

public class AccountActivity extends AccountActivity2 implements OnCodeSelectedListener {
  AccountApi accountManager;

  @Bind(R.id.accountFragment) View mRoot;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The content view must be set before ButterKnife.bind, because binding looks up views in it.
    setContentView(R.layout.qihoo_account_activity);
    ButterKnife.bind(this);
    // Fills accountManager, which onCodeSelected reads for the account name.
    RemoteControlApplication.component(this).inject(this);
  }

  /**
   * Puts the one-time code in the bundle as the auth token next to a fixed account type and the
   * current account name, passes it to setResultBundle, then finishes.
   */
  @Override public void onCodeSelected(String otp) {
    LogUtil.logDebugf("AccountActivity", "onLogInFinished");
    Bundle resultBundle = new Bundle();
    resultBundle.putString("accountType", "com.qihoo.safe.remotecontrol");
    resultBundle.putString("authAccount", accountManager.getAccountName());
    resultBundle.putString("authtoken", otp);

    setResultBundle(resultBundle);

    finish();
  }

  @Override public void onBackPressed() {
    // The cast assumes the layout's accountFragment slot holds an AccountFragment.
    AccountFragment fragment = (AccountFragment) getSupportFragmentManager().findFragmentById(R.id.accountFragment);
    // The fragment returns true on the first press, which only shows a toast. A second press
    // within its interval reaches the default handling.
    if (!fragment.shouldConfirmExit()) super.onBackPressed();
  }

  @Override protected void onResume() {
    super.onResume();
    StatAgent.onResume(this);
  }

  @Override protected void onPause() {
    super.onPause();
    StatAgent.onPause(this);
  }
}
