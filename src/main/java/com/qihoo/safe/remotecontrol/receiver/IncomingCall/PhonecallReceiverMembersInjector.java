/*
 * Dagger members injector for PhonecallReceiver. injectMembers first lets the BroadcastReceiver
 * supertype injector handle inherited members. It then sets the receiver's store field from the
 * CallController provider, which is asked for a value on each injection.
 */
package com.qihoo.safe.remotecontrol.receiver.IncomingCall;

import android.content.BroadcastReceiver;

import com.qihoo.safe.remotecontrol.webrtc.CallController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PhonecallReceiverMembersInjector implements MembersInjector<PhonecallReceiver> {
  private final MembersInjector<BroadcastReceiver> supertypeInjector;
  private final Provider<CallController> storeProvider;

  public PhonecallReceiverMembersInjector(
      MembersInjector<BroadcastReceiver> supertypeInjector,
      Provider<CallController> storeProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert storeProvider != null;
    this.storeProvider = storeProvider;
  }

  @Override
  public void injectMembers(PhonecallReceiver instance) {
    // A null target fails at once with NullPointerException instead of partly injecting.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members go first, so subclass fields are set last.
    supertypeInjector.injectMembers(instance);
    instance.store = storeProvider.get();
  }

  public static MembersInjector<PhonecallReceiver> create(
      MembersInjector<BroadcastReceiver> supertypeInjector,
      Provider<CallController> storeProvider) {
    return new PhonecallReceiverMembersInjector(supertypeInjector, storeProvider);
  }
}
