/*
 * Fills a BaseCallActivity's three call fields, the room client, the call recorder and the call
 * controller, each taken from its own Provider. It chains to the BaseAccountActivity injector
 * first, so the account field is set before these. Provider names differ from field names:
 * serverProvider feeds client, historyProvider feeds historyStore and settingsProvider feeds
 * callManager.
 */
package com.qihoo.safe.remotecontrol.activity;

import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.history.CallRecorder;
import com.qihoo.safe.remotecontrol.webrtc.CallController;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BaseCallActivity_MembersInjector implements MembersInjector {
    private final MembersInjector<BaseAccountActivity> parentInjector;
    private final Provider<RoomClient> serverProvider;
    private final Provider<CallRecorder> historyProvider;
    private final Provider<CallController> settingsProvider;

    @Override
    public void injectMembers(Object instance) {
        // The cast throws ClassCastException for any other type.
        this.injectFields((BaseCallActivity)instance);
    }

    public BaseCallActivity_MembersInjector(MembersInjector<BaseAccountActivity> parentInjector, Provider<RoomClient> serverProvider, Provider<CallRecorder> historyProvider, Provider<CallController> settingsProvider) {
        assert parentInjector != null;

        this.parentInjector = parentInjector;
        assert serverProvider != null;

        this.serverProvider = serverProvider;
        assert historyProvider != null;

        this.historyProvider = historyProvider;
        assert settingsProvider != null;

        this.settingsProvider = settingsProvider;
    }

    public void injectFields(BaseCallActivity instance) {
        if(instance == null) {
            // Null is rejected before the parent injector is touched, so nothing is left partly
            // injected.
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            this.parentInjector.injectMembers(instance);
            // get() is called once per injection, so each instance receives what the provider
            // returns at that moment.
            instance.client = this.serverProvider.get();
            instance.historyStore = this.historyProvider.get();
            instance.callManager = this.settingsProvider.get();
        }
    }

    public static MembersInjector<BaseCallActivity> create(MembersInjector<BaseAccountActivity> parentInjector, Provider<RoomClient> serverProvider, Provider<CallRecorder> historyProvider, Provider<CallController> settingsProvider) {
        return new BaseCallActivity_MembersInjector(parentInjector, serverProvider, historyProvider, settingsProvider);
    }
}
