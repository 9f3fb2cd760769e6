/*
 * Fills RemoteControlActivity's injected fields. injectMembers runs the TaskActivity base injector
 * first, then sets the account, blacklist and room-client fields from one get() on each provider.
 * The component builds this injector through create with a no-op base.
 */
package com.qihoo.safe.remotecontrol;

import com.qihoo.safe.common.task.TaskActivity;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class RemoteControlActivityMembersInjector implements MembersInjector<RemoteControlActivity> {
  private final MembersInjector<TaskActivity> baseInjector;
  private final Provider<AccountApi> accountProvider;
  private final Provider<Blacklist> blacklistProvider;
  private final Provider<RoomClient> netServiceProvider;

  public RemoteControlActivityMembersInjector(
          MembersInjector<TaskActivity> baseInjector,
          Provider<AccountApi> accountProvider,
          Provider<Blacklist> blacklistProvider,
          Provider<RoomClient> netServiceProvider) {
    // assert runs only when assertions are enabled. Otherwise a null argument is stored and fails
    // later, at injection.
    assert baseInjector != null;
    this.baseInjector = baseInjector;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert blacklistProvider != null;
    this.blacklistProvider = blacklistProvider;
    assert netServiceProvider != null;
    this.netServiceProvider = netServiceProvider;
  }

  @Override
  public void injectMembers(RemoteControlActivity instance) {
    // A null target throws before the base injector or any provider is called, so nothing is
    // created for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The base goes first, so supertype fields are set before this class's own fields.
    baseInjector.injectMembers(instance);
    // get() is called on every injection. The component passes DoubleCheck-wrapped providers here,
    // so each activity receives the same shared instances.
    instance.accountManager = accountProvider.get();
    instance.blacklistManager = blacklistProvider.get();
    instance.callRequestService = netServiceProvider.get();
  }

  /**
   * Static factory used by the component; equivalent to calling the constructor.
   */
  public static MembersInjector<RemoteControlActivity> create(
          MembersInjector<TaskActivity> baseInjector,
      Provider<AccountApi> accountProvider,
      Provider<Blacklist> blacklistProvider,
      Provider<RoomClient> netServiceProvider) {
    return new RemoteControlActivityMembersInjector(
            baseInjector, accountProvider, blacklistProvider, netServiceProvider);
  }
}
