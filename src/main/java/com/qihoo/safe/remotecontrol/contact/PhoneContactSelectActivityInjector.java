/*
 * Dagger members injector for PhoneContactSelectActivity. injectActivity first runs the
 * TaskActivity injector on the instance and then sets profileManager from the provider, so
 * base-class fields are filled before the subclass field. A null instance raises
 * NullPointerException.
 */
package com.qihoo.safe.remotecontrol.contact;

import com.qihoo.safe.common.task.TaskActivity;
import com.qihoo.safe.common.account.AccountApi;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class PhoneContactSelectActivityInjector implements MembersInjector {
    private final MembersInjector<TaskActivity> baseInjector;
    private final Provider<AccountApi> profileManagerProvider;

    @Override
    public void injectMembers(Object object) {
        injectActivity((PhoneContactSelectActivity) object);
    }

    public PhoneContactSelectActivityInjector(MembersInjector<TaskActivity> base, Provider<AccountApi> localProfileManagerProvider) {
        // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
        // stored and fails when injection runs.
        assert base != null;
        this.baseInjector = base;
        assert localProfileManagerProvider != null;
        this.profileManagerProvider = localProfileManagerProvider;
    }

    public void injectActivity(PhoneContactSelectActivity instance) {
        if (instance != null) {
            this.baseInjector.injectMembers(instance);
            instance.profileManager = this.profileManagerProvider.get();
            return;
        }
        throw new NullPointerException("Cannot inject members into a null reference");
    }

    /**
     * Factory that returns the injector typed for PhoneContactSelectActivity.
     */
    public static MembersInjector<PhoneContactSelectActivity> create(MembersInjector<TaskActivity> base, Provider<AccountApi> localProfileManagerProvider) {
        return new PhoneContactSelectActivityInjector(base, localProfileManagerProvider);
    }
}
