/*
 * Dagger factory for the call history recorder, which depends on the call controller. It holds the
 * module together with a Provider for that controller, so the controller is resolved lazily and
 * not when the factory is built.
 */
package com.qihoo.safe.remotecontrol;

import com.qihoo.safe.remotecontrol.history.CallRecorder;
import com.qihoo.safe.remotecontrol.webrtc.CallController;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class HistoryManagerFactory implements Factory<CallRecorder> {
    private final AppProviders module;
    private final Provider<CallController> repositoryProvider;

    public HistoryManagerFactory(AppProviders module, Provider<CallController> repositoryProvider) {
        assert module != null;
        this.module = module;
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public CallRecorder get() {
        // The controller provider is queried on every get, before provideHistoryManager runs, so
        // each new recorder wraps whatever controller the graph returns at that moment.
        CallRecorder provided = module.provideHistoryManager(repositoryProvider.get());
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<CallRecorder> create(AppProviders module, Provider<CallController> repositoryProvider) {
        return new HistoryManagerFactory(module, repositoryProvider);
    }
}
