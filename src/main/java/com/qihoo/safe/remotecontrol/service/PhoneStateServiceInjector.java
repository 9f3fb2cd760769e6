/*
 * Fills the injectable fields of a PhoneStateService. injectFields first runs the injector for the
 * Service base type, then sets account from the account provider and apiService from the network
 * client provider. injectMembers is the untyped entry point: it casts its argument and delegates,
 * so an object of another type fails with ClassCastException.
 */
package com.qihoo.safe.remotecontrol.service;

import android.app.Service;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PhoneStateServiceInjector implements MembersInjector {

  private final MembersInjector<Service> serviceInjector;
  private final Provider<AccountApi> accountProvider;
  private final Provider<RoomClient> netClientProvider;

  @Override public void injectMembers(Object instance) {
    injectFields((PhoneStateService) instance);
  }

  public PhoneStateServiceInjector(
      MembersInjector<Service> serviceInjector,
      Provider<AccountApi> accountProvider,
      Provider<RoomClient> netClientProvider) {
    // The asserts reject null arguments only when Java assertions are enabled; otherwise a null is
    // stored and fails later, on first use.
    assert serviceInjector != null;
    this.serviceInjector = serviceInjector;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert netClientProvider != null;
    this.netClientProvider = netClientProvider;
  }

  public void injectFields(PhoneStateService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-type members are injected before the subclass fields.
    serviceInjector.injectMembers(instance);
    // Each get call goes to the provider, whose scope decides whether the instance is shared or
    // new.
    instance.account = accountProvider.get();
    instance.apiService = netClientProvider.get();
  }

  public static MembersInjector<PhoneStateService> create(
      MembersInjector<Service> serviceInjector,
      Provider<AccountApi> accountProvider,
      Provider<RoomClient> netClientProvider) {
    return new PhoneStateServiceInjector(serviceInjector, accountProvider, netClientProvider);
  }
}
