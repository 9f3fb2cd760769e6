/*
 * Fills the account field of a PingFragment. It first runs the injector given for the support
 * Fragment class, then sets account from the AccountApi provider, asking the provider again on
 * every injectMembers call.
 */
package com.qihoo.safe.remotecontrol.ui;

import com.qihoo.safe.common.account.AccountApi;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class PingFragmentInjector implements MembersInjector<PingFragment> {
  private final MembersInjector<android.support.v4.app.Fragment> fragmentProvider;
  private final Provider<AccountApi> accountProvider;

  public PingFragmentInjector(
      MembersInjector<android.support.v4.app.Fragment> fragmentProvider,
      Provider<AccountApi> accountProvider) {
    assert fragmentProvider != null;
    this.fragmentProvider = fragmentProvider;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
  }

  @Override
  public void injectMembers(PingFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base Fragment injection runs first, so account is the last field written before onCreateView
    // goes on.
    fragmentProvider.injectMembers(instance);
    instance.account = accountProvider.get();
  }

  public static MembersInjector<PingFragment> create(
      MembersInjector<android.support.v4.app.Fragment> fragmentProvider,
      Provider<AccountApi> accountProvider) {
    return new PingFragmentInjector(fragmentProvider, accountProvider);
  }
}
