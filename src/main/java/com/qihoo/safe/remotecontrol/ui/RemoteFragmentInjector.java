/*
 * Fills the account, blacklist and session fields of a HistoryFragment. It first runs the injector
 * given for the support Fragment class on the instance, then takes one value from each of the
 * three providers. Each injectMembers call asks the providers again, and create is a static
 * factory equivalent to the constructor.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.support.v4.app.Fragment;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;
import com.qihoo.safe.remotecontrol.webrtc.CallController;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class RemoteFragmentInjector implements MembersInjector<HistoryFragment> {
  private final MembersInjector<Fragment> fragmentInjector;
  private final Provider<AccountApi> accountProvider;
  private final Provider<Blacklist> blacklistProvider;
  /**
   * Supplies the CallController that becomes the fragment's session field.
   */
  private final Provider<CallController> remoteProvider;

  public RemoteFragmentInjector(MembersInjector<Fragment> fragmentInjector,
      Provider<AccountApi> accountProvider,
      Provider<Blacklist> blacklistProvider,
      Provider<CallController> remoteProvider) {
    // These checks run only when assertions are enabled; otherwise a null provider fails later,
    // inside injectMembers.
    assert fragmentInjector != null;
    this.fragmentInjector = fragmentInjector;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert blacklistProvider != null;
    this.blacklistProvider = blacklistProvider;
    assert remoteProvider != null;
    this.remoteProvider = remoteProvider;
  }

  @Override
  public void injectMembers(HistoryFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base Fragment injection runs before the three HistoryFragment fields are set, so the
    // subclass's values are written last.
    fragmentInjector.injectMembers(instance);
    instance.account = accountProvider.get();
    instance.blacklist = blacklistProvider.get();
    instance.session = remoteProvider.get();
  }

  public static MembersInjector<HistoryFragment> create(
      MembersInjector<Fragment> fragmentInjector,
      Provider<AccountApi> accountProvider,
      Provider<Blacklist> blacklistProvider,
      Provider<CallController> remoteProvider) {
    return new RemoteFragmentInjector(fragmentInjector, accountProvider, blacklistProvider,
        remoteProvider);
  }
}
