/*
 * Fills the four service fields of a BaseInviteFragment. It first runs the TaskFragment injector
 * on the instance, then takes one value from each provider: account, blacklistManager, remoteApi
 * and remoteAvailability. Each injectMembers call asks the providers again, and create is a static
 * factory equivalent to the constructor.
 */
package com.qihoo.safe.remotecontrol.ui;

import com.qihoo.safe.common.task.TaskFragment;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.webrtc.CallController;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BaseInviteFragmentInjector implements MembersInjector<BaseInviteFragment> {
  private final MembersInjector<TaskFragment> baseProvider;
  private final Provider<AccountApi> accountProvider;
  private final Provider<Blacklist> blacklistProvider;
  private final Provider<RoomClient> remoteApiProvider;
  /**
   * Supplies the CallController stored as remoteAvailability, which fetchStatus checks for an
   * active session before any network request.
   */
  private final Provider<CallController> configProvider;

  public BaseInviteFragmentInjector(MembersInjector<TaskFragment> baseProvider,
      Provider<AccountApi> accountProvider,
      Provider<Blacklist> blacklistProvider,
      Provider<RoomClient> remoteApiProvider,
      Provider<CallController> configProvider) {
    // These checks run only when assertions are enabled; otherwise a null provider fails later,
    // inside injectMembers.
    assert baseProvider != null;
    this.baseProvider = baseProvider;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert blacklistProvider != null;
    this.blacklistProvider = blacklistProvider;
    assert remoteApiProvider != null;
    this.remoteApiProvider = remoteApiProvider;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public void injectMembers(BaseInviteFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The base TaskFragment injection runs before the subclass fields are set, so the subclass's
    // values are written last.
    baseProvider.injectMembers(instance);
    instance.account = accountProvider.get();
    instance.blacklistManager = blacklistProvider.get();
    instance.remoteApi = remoteApiProvider.get();
    instance.remoteAvailability = configProvider.get();
  }

  public static MembersInjector<BaseInviteFragment> create(
      MembersInjector<TaskFragment> baseProvider,
      Provider<AccountApi> accountProvider,
      Provider<Blacklist> blacklistProvider,
      Provider<RoomClient> remoteApiProvider,
      Provider<CallController> configProvider) {
    return new BaseInviteFragmentInjector(baseProvider, accountProvider, blacklistProvider,
        remoteApiProvider, configProvider);
  }
}
