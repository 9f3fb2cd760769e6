/*
 * Injects RemoteControlApplication by running the Application base injector, then setting
 * accountManager from the account provider.
 */
package com.qihoo.safe.remotecontrol;

import android.app.Application;

import com.qihoo.safe.common.account.AccountApi;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class RemoteControlApplicationMembersInjector implements MembersInjector<RemoteControlApplication> {
  private final MembersInjector<Application> applicationInjector;
  private final Provider<AccountApi> accountProvider;

  public RemoteControlApplicationMembersInjector(
          MembersInjector<Application> applicationInjector,
      Provider<AccountApi> accountProvider) {
    // These asserts only run with assertions enabled.
    assert applicationInjector != null;
    this.applicationInjector = applicationInjector;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
  }

  @Override
  public void injectMembers(RemoteControlApplication instance) {
    // A null target is rejected before the base injector or the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base injection first, then the account field; the component passes a no-op base here.
    applicationInjector.injectMembers(instance);
    instance.accountManager = accountProvider.get();
  }

  /**
   * Static factory the component uses to build this injector.
   */
  public static MembersInjector<RemoteControlApplication> create(
          MembersInjector<Application> applicationInjector,
      Provider<AccountApi> accountProvider) {
    return new RemoteControlApplicationMembersInjector(applicationInjector, accountProvider);
  }
}
