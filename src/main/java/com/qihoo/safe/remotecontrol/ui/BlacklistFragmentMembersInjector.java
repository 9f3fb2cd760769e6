/*
 * Dagger members injector for BlacklistFragment: it runs the TaskFragment superclass injector,
 * then fills accountManager and blacklistManager from their providers, each fetched anew per
 * injectMembers call. Instances come from create or the constructor with all three dependencies.
 */
package com.qihoo.safe.remotecontrol.ui;

import com.qihoo.safe.common.task.TaskFragment;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BlacklistFragmentMembersInjector implements MembersInjector<BlacklistFragment> {
  /**
   * Injects the fields BlacklistFragment inherits from TaskFragment.
   */
  private final MembersInjector<TaskFragment> parentInjector;
  private final Provider<AccountApi> accountProvider;
  private final Provider<Blacklist> blacklistProvider;

  public BlacklistFragmentMembersInjector(
      MembersInjector<TaskFragment> parentInjector,
      Provider<AccountApi> accountProvider,
      Provider<Blacklist> blacklistProvider) {
    // Null checks hold only with assertions enabled.
    assert parentInjector != null;
    this.parentInjector = parentInjector;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert blacklistProvider != null;
    this.blacklistProvider = blacklistProvider;
  }

  @Override
  public void injectMembers(BlacklistFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Parent fields first, then the two subclass fields in declaration order.
    parentInjector.injectMembers(instance);
    instance.accountManager = accountProvider.get();
    instance.blacklistManager = blacklistProvider.get();
  }

  public static MembersInjector<BlacklistFragment> create(
      MembersInjector<TaskFragment> parentInjector,
      Provider<AccountApi> accountProvider,
      Provider<Blacklist> blacklistProvider) {
    return new BlacklistFragmentMembersInjector(parentInjector, accountProvider, blacklistProvider);
  }
}
