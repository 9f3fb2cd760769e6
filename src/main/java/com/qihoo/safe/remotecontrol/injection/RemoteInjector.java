/*
 * Builds and applies member injection for three classes of the remote process. Factory.create
 * takes the application context, builds two lazy providers, one for the WebRTC session and one for
 * the account API, and wraps them in a generated members injector per class. Each inject overload
 * hands its object to the matching injector, which fills its fields from those providers. Both
 * providers are wrapped in DoubleCheck, so one Factory gives the same session and the same account
 * instance to every object it injects.
 */
package com.qihoo.safe.remotecontrol.injection;

import android.content.Context;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.activity.ClientActivity;
import com.qihoo.safe.remotecontrol.activity.ClientActivity_MembersInjector;
import com.qihoo.safe.remotecontrol.service.RemoteConnService;
import com.qihoo.safe.remotecontrol.service.RemoteConnServiceInjector;
import com.qihoo.safe.remotecontrol.service.ServerService;
import com.qihoo.safe.remotecontrol.service.ServerServiceMembersInjector;
import com.qihoo.safe.remotecontrol.webrtc.OpenWebRtcSession;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import javax.inject.Provider;

/**
 * Graph of the remote (screen-sharing) process: the WebRTC session and the account for the
 * classes that run there.
 */
public interface RemoteInjector {
    void inject(ClientActivity activity);

    void inject(RemoteConnService service);

    void inject(ServerService service);

    final class Factory implements RemoteInjector {
        private final MembersInjector<ClientActivity> clientActivityInjector;
        private final MembersInjector<RemoteConnService> remoteConnServiceInjector;
        private final MembersInjector<ServerService> serverServiceInjector;

        private Factory(final Context context) {
            // DoubleCheck caches the first get() result, so getInstance runs at most once per
            // Factory and the activity and both services share that one session.
            Provider<OpenWebRtcSession> sessionProvider = DoubleCheck.provider(new Provider<OpenWebRtcSession>() {
                @Override
                public OpenWebRtcSession get() {
                    return OpenWebRtcSession.getInstance(context);
                }
            });
            Provider<AccountApi> accountProvider = DoubleCheck.provider(new Provider<AccountApi>() {
                @Override
                public AccountApi get() {
                    return QihooAccount.getInstance(context);
                }
            });
            // The noOp argument means no superclass members are injected before these fields;
            // ClientActivity and ServerService get the session and the account, while
            // RemoteConnService gets only the session.
            clientActivityInjector = ClientActivity_MembersInjector.create(MembersInjectors.noOp(), sessionProvider, accountProvider);
            remoteConnServiceInjector = RemoteConnServiceInjector.create(MembersInjectors.noOp(), sessionProvider);
            serverServiceInjector = ServerServiceMembersInjector.create(MembersInjectors.noOp(), sessionProvider, accountProvider);
        }

        public static RemoteInjector create(Context context) {
            // The providers capture this context, so passing the application context keeps them
            // from holding the caller's activity or service.
            return new Factory(context.getApplicationContext());
        }

        @Override
        public void inject(ClientActivity activity) {
            clientActivityInjector.injectMembers(activity);
        }

        @Override
        public void inject(RemoteConnService service) {
            remoteConnServiceInjector.injectMembers(service);
        }

        @Override
        public void inject(ServerService service) {
            serverServiceInjector.injectMembers(service);
        }
    }
}
