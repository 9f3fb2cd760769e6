/*
 * Fills the injectable fields of a PushMessageService. injectFields first runs the injector for
 * the PushService base type, then sets account, callHistory and requestApi, each from its own
 * provider, in that order. injectMembers is the untyped entry point: it casts its argument and
 * delegates, so an object of another type fails with ClassCastException. create is the static
 * factory that wires the four dependencies together.
 */
package com.qihoo.safe.remotecontrol.service;

import com.c.election.PushService;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.history.CallRecorder;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PushMessageServiceInjector implements MembersInjector {

  private final MembersInjector<PushService> serviceInjector;
  private final Provider<AccountApi> accountProvider;
  private final Provider<CallRecorder> historyProvider;
  private final Provider<RoomClient> netClientProvider;

  @Override public void injectMembers(Object instance) {
    injectFields((PushMessageService) instance);
  }

  public PushMessageServiceInjector(
      MembersInjector<PushService> serviceInjector,
      Provider<AccountApi> accountProvider,
      Provider<CallRecorder> historyProvider,
      Provider<RoomClient> netClientProvider) {
    // Null checks here are Java assertions, so they only run when assertions are enabled.
    assert serviceInjector != null;
    this.serviceInjector = serviceInjector;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert historyProvider != null;
    this.historyProvider = historyProvider;
    assert netClientProvider != null;
    this.netClientProvider = netClientProvider;
  }

  public void injectFields(PushMessageService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-type members are injected first, so supertype state is in place before the subclass
    // fields are set.
    serviceInjector.injectMembers(instance);
    // Each get call goes to its provider, whose scope decides whether a shared or new instance is
    // returned.
    instance.account = accountProvider.get();
    instance.callHistory = historyProvider.get();
    instance.requestApi = netClientProvider.get();
  }

  public static MembersInjector<PushMessageService> create(
      MembersInjector<PushService> serviceInjector,
      Provider<AccountApi> accountProvider,
      Provider<CallRecorder> historyProvider,
      Provider<RoomClient> netClientProvider) {
    return new PushMessageServiceInjector(serviceInjector, accountProvider, historyProvider, netClientProvider);
  }
}
