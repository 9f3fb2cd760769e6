/*
 * Dagger member-injection contract shared by the application component. Each overload takes an
 * activity, fragment or dialog and fills its injectable fields from the graph. AppComponent
 * extends this interface, so callers get the component through
 * RemoteControlApplication.component(context) and pass themselves to the matching inject overload.
 */
package com.qihoo.safe.remotecontrol;

import com.qihoo.safe.common.account.ui.AccountActivity;
import com.qihoo.safe.common.account.ui.PhoneRegisterFragment;
import com.qihoo.safe.remotecontrol.activity.BaseAccountActivity;
import com.qihoo.safe.remotecontrol.contact.PhoneContactSelectActivity;
import com.qihoo.safe.remotecontrol.ui.BlacklistFragment;
import com.qihoo.safe.remotecontrol.ui.FeedbackFragment;
import com.qihoo.safe.remotecontrol.ui.HistoryFragment;
import com.qihoo.safe.remotecontrol.ui.PingFragment;
import com.qihoo.safe.remotecontrol.ui.ProfileFragment;
import com.qihoo.safe.remotecontrol.ui.ProfileSettingsFragment;
import com.qihoo.safe.remotecontrol.ui.UserProfileFragment;

public interface Injector {
    void inject(AccountActivity into);

    void inject(PhoneRegisterFragment into);

    void inject(BaseAccountActivity into);

    void inject(PhoneContactSelectActivity into);

    void inject(BlacklistFragment into);

    void inject(HistoryFragment.MoreActionsDialog into);

    void inject(PingFragment into);

    void inject(FeedbackFragment into);

    void inject(ProfileFragment profileFragment);

    void inject(ProfileSettingsFragment profileSettingsFragment);

    void inject(UserProfileFragment userProfileFragment);
}
