package com.qihoo.safe.remotecontrol.service;

import android.app.Service;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;

/**
 * Fills a PhoneStateService. Service members come first, then account and apiService from their
 * providers.
 */
public final class PhoneStateServiceInjector implements a.a_2 {

  private final a.a_2<Service> serviceInjector;
  private final b.a.a_2<AccountApi> accountProvider;
  private final b.a.a_2<RoomClient> netClientProvider;

  /**
   * Any instance other than a PhoneStateService throws ClassCastException.
   */
  @Override public void injectMembers(Object instance) {
    injectFields((PhoneStateService) instance);
  }

  public PhoneStateServiceInjector(
      a.a_2<Service> serviceInjector,
      b.a.a_2<AccountApi> accountProvider,
      b.a.a_2<RoomClient> netClientProvider) {
    // Assertions run only when enabled, so a null provider usually fails only when used.
    assert serviceInjector != null;
    this.serviceInjector = serviceInjector;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert netClientProvider != null;
    this.netClientProvider = netClientProvider;
  }

  public void injectFields(PhoneStateService instance) {
    // A null instance throws before any field is set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    serviceInjector.injectMembers(instance);
    instance.account = accountProvider.b();
    instance.apiService = netClientProvider.b();
  }

  public static a.a_2<PhoneStateService> create(
      a.a_2<Service> serviceInjector,
      b.a.a_2<AccountApi> accountProvider,
      b.a.a_2<RoomClient> netClientProvider) {
    return new PhoneStateServiceInjector(serviceInjector, accountProvider, netClientProvider);
  }
}
