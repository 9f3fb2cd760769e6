/*
 * Checks the profile tab against a stub account server. It covers the card's name and phone;
 * nickname, gender, birthday and avatar edits, each of which must reach both the server's record
 * and the screen; and the recommend row's share chooser. Each test logs in with its own number,
 * and the After method logs out. Edits go through the app's dialogs, reached via ShadowDialog.
 * Every check of server state or screen text is awaited because saves complete after the click
 * returns. The avatar path is driven by feeding results back to the picker and crop intents the
 * activity started.
 */
package com.qihoo.safe.remotecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Users;

/** The profile tab's card, its edits reaching the account server, and the share chooser. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Depth-first search from root, testing root itself first, that returns the first view of the
     * given type or null. A view that is not a ViewGroup ends the loop at once. It finds the
     * nickname dialog's text field without knowing its id.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @After
    public void logOut() throws Exception {
        Phones.logoutApp();
    }

    @Test
    public void cardShowsTheAccountAndEditsReachTheServer() throws Exception {
        Phones.loginApp(13912340002L);
        RemoteControlActivity activity = Phones.launcher();
        Users.User user = Users.find(86, 13912340002L);
        // A fresh account with no nickname shows the placeholder string, and the phone is
        // formatted as +86 with spaced groups.
        assertEquals(activity.getString(R.string.profile_nonickname), ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("+86 139 1234 0002", ((TextView) activity.findViewById(R.id.profile_phone)).getText().toString());

        Phones.tap(activity.findViewById(R.id.rl_profile), 500);
        Phones.tap(activity.findViewById(R.id.rl_setting_userProfile_nickname), 500);
        AlertDialog nickname = (AlertDialog) ShadowDialog.getLatestDialog();
        // The spaces around the nickname are deliberate: the server and the screen both expect
        // "Grace" trimmed.
        find(nickname.getWindow().getDecorView(), EditText.class).setText(" Grace ");
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three waits in turn: the server record, the settings row, then the card at the top of
        // the profile tab.
        Phones.await(() -> "Grace".equals(user.profile.get("nick_name")));
        Phones.await(() -> "Grace".equals(((TextView) activity.findViewById(R.id.tv_profile_nickname)).getText().toString()));
        Phones.await(() -> "Grace".equals(((TextView) activity.findViewById(R.id.profile_name)).getText().toString()));

        Phones.tap(activity.findViewById(R.id.rl_setting_userProfile_gender), 500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 in the gender dialog is stored by the server as "WOMAN".
        Phones.await(() -> "WOMAN".equals(user.profile.get("gender")));
        // The screen re-reads the profile after each save; the next edit starts from that copy.
        Phones.await(() -> activity.getString(R.string.profile_setting_userprofile_gender_woman)
                .equals(((TextView) activity.findViewById(R.id.tv_profile_gender)).getText().toString()));

        Phones.tap(activity.findViewById(R.id.rl_setting_userProfile_birthday), 500);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 4 is May and the screen shows 1990-05-01; the
        // server keeps the date as the number string asserted below.
        birthday.updateDate(1990, 4, 1);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phones.await(() -> "641520000".equals(user.profile.get("birthday")));
        Phones.await(() -> "1990-05-01".equals(((TextView) activity.findViewById(R.id.tv_profile_birthday)).getText().toString()));

        // The avatar: picked from the gallery, then cropped by the crop activity into the file it was given.
        Phones.tap(activity.findViewById(R.id.rl_setting_userProfile_photo), 500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 in the photo dialog starts a chooser for picking an image, launched for a
        // result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        File photo = new File(activity.getCacheDir(), "photo.png");
        // The picked image is a real 400 by 300 PNG in the cache directory, returned as a file URI
        // the way a gallery result would be.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop intent names its output file in EXTRA_OUTPUT. The test writes the image there
        // itself, as the crop activity would, and then returns RESULT_OK with no data.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        image.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(cropped));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        Phones.await(() -> user.avatar != null);
        // kept on the phone once the server has answered the upload
        Phones.await(() -> QihooAccount.getInstance(activity).getProfile().avatar != null);
        // The tab's icon holds a BitmapDrawable once the saved avatar has been loaded.
        Phones.await(() -> ((ImageView) activity.findViewById(R.id.me_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void recommendOpensTheShareChooser() throws Exception {
        Phones.loginApp(13912340003L);
        RemoteControlActivity activity = Phones.launcher();
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.android.mms";
        sms.activityInfo.name = "com.android.mms.ui.ComposeMessageActivity";
        sms.activityInfo.nonLocalizedLabel = "Messaging";
        sms.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), sms);

        Phones.tap(activity.findViewById(R.id.rl_profile_recommand), 500);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The inner share intent is addressed to the activity registered above.
        assertEquals("com.android.mms.ui.ComposeMessageActivity", share.getComponent().getClassName());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the share sentence followed directly by the official-site string, and the
        // next check pins that the sentence ends with " at " before the site.
        assertEquals(activity.getString(R.string.profile_recommand_share_txt) + activity.getString(R.string.official_site), text);
        assertTrue(text, text.endsWith(" at " + activity.getString(R.string.official_site)));
    }
}
