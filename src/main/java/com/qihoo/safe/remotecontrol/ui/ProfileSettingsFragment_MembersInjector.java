/*
 * Sets the injected members of ProfileSettingsFragment. create builds the injector from a Fragment
 * injector and an AccountApi provider, and injectMembers runs the Fragment injector first and then
 * puts a value from the provider into the account field.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.support.v4.app.Fragment;

import com.qihoo.safe.common.account.AccountApi;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ProfileSettingsFragment_MembersInjector implements MembersInjector<ProfileSettingsFragment> {
  private final MembersInjector<Fragment> fragmentInjector;
  private final Provider<AccountApi> accountProvider;

  public ProfileSettingsFragment_MembersInjector(
      MembersInjector<Fragment> fragmentInjector, Provider<AccountApi> accountProvider) {
    // Asserts only run with JVM assertions enabled, so a null argument is otherwise accepted here.
    assert fragmentInjector != null;
    this.fragmentInjector = fragmentInjector;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
  }

  @Override
  public void injectMembers(ProfileSettingsFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    fragmentInjector.injectMembers(instance);
    // Calls get() on each injection and writes the result straight into the protected field from
    // the same package.
    instance.account = accountProvider.get();
  }

  public static MembersInjector<ProfileSettingsFragment> create(
      MembersInjector<Fragment> fragmentInjector, Provider<AccountApi> accountProvider) {
    return new ProfileSettingsFragment_MembersInjector(fragmentInjector, accountProvider);
  }
}
