package com.qihoo.safe.remotecontrol.service;

import com.c.election.i;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.history.CallRecorder;

/**
 * Fills a PushMessageService. Members go through serviceInjector first, then account, callHistory
 * and requestApi come from their providers.
 */
public final class PushMessageServiceInjector implements a.a_2 {

  private final a.a_2<i> serviceInjector;
  private final b.a.a_2<AccountApi> accountProvider;
  private final b.a.a_2<CallRecorder> historyProvider;
  private final b.a.a_2<RoomClient> netClientProvider;

  /**
   * Any instance other than a PushMessageService throws ClassCastException.
   */
  @Override public void injectMembers(Object instance) {
    injectFields((PushMessageService) instance);
  }

  public PushMessageServiceInjector(
      a.a_2<i> serviceInjector,
      b.a.a_2<AccountApi> accountProvider,
      b.a.a_2<CallRecorder> historyProvider,
      b.a.a_2<RoomClient> netClientProvider) {
    // Assertions run only when enabled, so a null provider usually fails only when used.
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
    // A null instance throws before any field is set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    serviceInjector.injectMembers(instance);
    instance.account = accountProvider.b();
    instance.callHistory = historyProvider.b();
    instance.requestApi = netClientProvider.b();
  }

  public static a.a_2<PushMessageService> create(
      a.a_2<i> serviceInjector,
      b.a.a_2<AccountApi> accountProvider,
      b.a.a_2<CallRecorder> historyProvider,
      b.a.a_2<RoomClient> netClientProvider) {
    return new PushMessageServiceInjector(serviceInjector, accountProvider, historyProvider, netClientProvider);
  }
}
