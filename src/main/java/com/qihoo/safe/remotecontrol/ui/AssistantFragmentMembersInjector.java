/*
 * Dagger members injector for AssistantFragment: it first runs the Fragment superclass injector,
 * then sets userState from its provider. Each injectMembers call asks the provider again, so
 * whether fragments share one CallController depends on the provider's scoping.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.support.v4.app.Fragment;

import com.qihoo.safe.remotecontrol.webrtc.CallController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AssistantFragmentMembersInjector implements MembersInjector<AssistantFragment> {
  private final MembersInjector<Fragment> parentInjector;
  private final Provider<CallController> userStateProvider;

  public AssistantFragmentMembersInjector(
      MembersInjector<Fragment> parentInjector, Provider<CallController> userStateProvider) {
    // These asserts run only when assertions are enabled; otherwise a null slips through and fails
    // at the first injection.
    assert parentInjector != null;
    this.parentInjector = parentInjector;
    assert userStateProvider != null;
    this.userStateProvider = userStateProvider;
  }

  @Override
  public void injectMembers(AssistantFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The superclass is injected before the subclass field, so parent members are ready first.
    parentInjector.injectMembers(instance);
    instance.userState = userStateProvider.get();
  }

  public static MembersInjector<AssistantFragment> create(
      MembersInjector<Fragment> parentInjector, Provider<CallController> userStateProvider) {
    return new AssistantFragmentMembersInjector(parentInjector, userStateProvider);
  }
}
