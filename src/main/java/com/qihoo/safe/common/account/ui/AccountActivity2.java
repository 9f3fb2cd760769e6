/*
 * Reports an account-authenticator outcome back to AccountManager. onCreate reads the response
 * from the launching intent and marks the request as continuing. Subclasses store a result with
 * setResultBundle, and finish delivers it, or a canceled error if no result was stored.
 */
package com.qihoo.safe.common.account.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

@SuppressLint("Registered")
public class AccountActivity2 extends AppCompatActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The extra is absent when the activity is not launched through AccountManager; finish then
    // just closes.
    authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
    if (authenticatorResponse != null) {
      authenticatorResponse.onRequestContinued();
    }

  }

  private AccountAuthenticatorResponse authenticatorResponse = null;
  private Bundle result = null;

  public final void setResultBundle(Bundle result) {
    this.result = result;
  }

  @Override
  public void finish() {
    if (authenticatorResponse != null) {
      if (result != null) {
        authenticatorResponse.onResult(result);
      } else {
        authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
      }
      // Clearing the response means a second finish call delivers nothing.
      authenticatorResponse = null;
    }
    super.finish();
  }
}
