/*
 * Dagger members injector for ProfileFragment. injectMembers first runs the TaskFragment injector
 * held in accountProvider, then sets accountManager from the AccountApi provider. Both come in
 * through the constructor or the static create factory, and a null target throws
 * NullPointerException.
 */
package com.qihoo.safe.remotecontrol.ui;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.task.TaskFragment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProfileFragment_MembersInjector implements MembersInjector<ProfileFragment> {
  private final MembersInjector<TaskFragment> accountProvider;
  private final Provider<AccountApi> profileManagerProvider;

  public ProfileFragment_MembersInjector(
      MembersInjector<TaskFragment> accountProvider,
      Provider<AccountApi> profileManagerProvider) {
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert profileManagerProvider != null;
    this.profileManagerProvider = profileManagerProvider;
  }

  @Override
  public void injectMembers(ProfileFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before the fragment's own field is set.
    accountProvider.injectMembers(instance);
    instance.accountManager = profileManagerProvider.get();
  }

  public static MembersInjector<ProfileFragment> create(
      MembersInjector<TaskFragment> accountProvider,
      Provider<AccountApi> profileManagerProvider) {
    return new ProfileFragment_MembersInjector(
        accountProvider, profileManagerProvider);
  }
}
