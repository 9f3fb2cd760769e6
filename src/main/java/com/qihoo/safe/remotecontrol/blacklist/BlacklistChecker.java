/*
 * Gatekeeps a call to a peer: a blacklisted peer gets a dialog that offers to open the blacklist
 * screen and the call is refused, while anyone else is allowed.
 */
package com.qihoo.safe.remotecontrol.blacklist;

import android.app.Activity;
import android.content.DialogInterface;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.DialogHelper;

public class BlacklistChecker {
    /**
     * Returns false after showing the dialog and true otherwise; since it shows a dialog, call it
     * on the activity's UI thread.
     */
    public static boolean checkAllowed(final Activity activity, Blacklist blacklist, Profile peer) {
        // ban the banned
        if (blacklist.isBanned(peer)) {
            // The cancel button has a null listener, so it only closes the dialog.
            new DialogHelper.StyledAlertDialogBuilder(activity)
                    .setMessage(R.string.message_call_banned_contact)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_go, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(BlacklistActivity.createIntent(activity));
                        }
                    }).show();
            return false;
        } else {
            // allow others
            return true;
        }
    }
}
