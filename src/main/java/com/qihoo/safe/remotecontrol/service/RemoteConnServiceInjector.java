package com.qihoo.safe.remotecontrol.service;

import android.app.Service;

import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;

/**
 * Fills a RemoteConnService. Service members come first, then connector from connectionProvider.
 */
public final class RemoteConnServiceInjector implements a.a_2 {

  private final a.a_2<Service> serviceInjector;
  private final b.a.a_2<OpenWebRtcSession> connectionProvider;

  @Override public void injectMembers(Object instance) {
    injectFields((RemoteConnService) instance);
  }

  public RemoteConnServiceInjector(
      a.a_2<Service> serviceInjector,
      b.a.a_2<OpenWebRtcSession> connectionProvider) {
    // These checks run only with assertions enabled.
    assert serviceInjector != null;
    this.serviceInjector = serviceInjector;
    assert connectionProvider != null;
    this.connectionProvider = connectionProvider;
  }

  public void injectFields(RemoteConnService instance) {
    // A null instance throws before any field is set.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    serviceInjector.injectMembers(instance);
    instance.connector = connectionProvider.b();
  }

  public static a.a_2<RemoteConnService> create(
      a.a_2<Service> serviceInjector,
      b.a.a_2<OpenWebRtcSession> connectionProvider) {
    return new RemoteConnServiceInjector(serviceInjector, connectionProvider);
  }
}
