/*
 * Fills FeedbackFragment's injected field. injectMembers rejects a null fragment, runs the
 * Fragment-level injector first, then stores the AccountApi provider's get() result in
 * accountManager. The constructor's asserts check its two dependencies only when assertions are
 * enabled; create builds the same injector.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;
import javax.inject.Provider;

import com.qihoo.safe.common.account.AccountApi;

public final class FeedbackFragment_MembersInjector implements MembersInjector<FeedbackFragment> {
  private final MembersInjector<Fragment> parentInjector;
  private final Provider<AccountApi> accountManagerProvider;

  public FeedbackFragment_MembersInjector(
      MembersInjector<Fragment> parentInjector, Provider<AccountApi> accountManagerProvider) {
    assert parentInjector != null;
    this.parentInjector = parentInjector;
    assert accountManagerProvider != null;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public void injectMembers(FeedbackFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The parent injector runs first, so Fragment-level members are filled before this class's own
    // field.
    parentInjector.injectMembers(instance);
    // get() is called on every injection, so whether fragments share one AccountApi depends on the
    // provider's binding.
    instance.accountManager = accountManagerProvider.get();
  }

  public static MembersInjector<FeedbackFragment> create(
      MembersInjector<Fragment> parentInjector, Provider<AccountApi> accountManagerProvider) {
    return new FeedbackFragment_MembersInjector(parentInjector, accountManagerProvider);
  }

}
