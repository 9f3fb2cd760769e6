/*
 * Fills the injectable fields of a HistoryFragment.MoreActionsDialog. It first runs the injector
 * given for DialogFragment on the instance, then sets its account field from the AccountApi
 * provider, asking the provider again on every injectMembers call.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.support.v4.app.DialogFragment;

import com.qihoo.safe.common.account.AccountApi;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class AccountDialogInjector implements MembersInjector<HistoryFragment.MoreActionsDialog> {
  private final MembersInjector<DialogFragment> fragmentInjector;
  private final Provider<AccountApi> accountProvider;

  public AccountDialogInjector(MembersInjector<DialogFragment> fragmentInjector,
      Provider<AccountApi> accountProvider) {
    assert fragmentInjector != null;
    this.fragmentInjector = fragmentInjector;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
  }

  @Override
  public void injectMembers(HistoryFragment.MoreActionsDialog instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class fields are injected first, so the dialog's own account field is the last value
    // written.
    fragmentInjector.injectMembers(instance);
    instance.account = accountProvider.get();
  }

  /**
   * Static factory with the same effect as calling the constructor with the same two arguments.
   */
  public static MembersInjector<HistoryFragment.MoreActionsDialog> create(
      MembersInjector<DialogFragment> fragmentInjector, Provider<AccountApi> accountProvider) {
    return new AccountDialogInjector(fragmentInjector, accountProvider);
  }
}
