/*
 * Fills the one injectable field of a RemoteConnService. The Service base-type injector runs
 * first, then connector is taken from the OpenWebRtcSession provider. injectMembers casts its
 * untyped argument and delegates to injectFields, so an object of another type fails with
 * ClassCastException.
 */
package com.qihoo.safe.remotecontrol.service;

import android.app.Service;

import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RemoteConnServiceInjector implements MembersInjector {

  private final MembersInjector<Service> serviceInjector;
  private final Provider<OpenWebRtcSession> connectionProvider;

  @Override public void injectMembers(Object instance) {
    injectFields((RemoteConnService) instance);
  }

  public RemoteConnServiceInjector(
      MembersInjector<Service> serviceInjector,
      Provider<OpenWebRtcSession> connectionProvider) {
    // These null checks only run when Java assertions are enabled.
    assert serviceInjector != null;
    this.serviceInjector = serviceInjector;
    assert connectionProvider != null;
    this.connectionProvider = connectionProvider;
  }

  public void injectFields(RemoteConnService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    serviceInjector.injectMembers(instance);
    // The provider's scope decides whether each service gets a shared or a new session object.
    instance.connector = connectionProvider.get();
  }

  public static MembersInjector<RemoteConnService> create(
      MembersInjector<Service> serviceInjector,
      Provider<OpenWebRtcSession> connectionProvider) {
    return new RemoteConnServiceInjector(serviceInjector, connectionProvider);
  }
}
