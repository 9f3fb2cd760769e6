/*
 * Drives the profile tab. It reads the signed-in Profile from the injected AccountApi and fills
 * the name, phone and avatar views. It keeps those views current through the AccountApi listener
 * callbacks, which reload the profile off the main thread. Row clicks pass a debounce check, then
 * either call navigation methods on the host RemoteControlActivity or build a filtered share
 * chooser. Page statistics are paired through the reportStarted flag, so each onPageStart is
 * matched by one onPageEnd whether it comes from resume/pause or from visibility hints. Injection
 * in onCreateView must happen before accountManager is used, and the listener added there is
 * removed in onDetach.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.task.TaskFragment;
import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.sdk.report.StatAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ProfileFragment extends TaskFragment implements View.OnClickListener,
        AccountApi.AccountListener {
    /**
     * Fixed path at the root of external storage; the timeline share branch overwrites this JPEG
     * every time it runs and attaches its file Uri to the outgoing intent.
     */
    private static final String TEMP_LOGO_PATH = Environment.getExternalStorageDirectory() + File.separator + "tempLogo.jpg";

    /**
     * Set by the application component in onCreateView and null until then, so nothing may use it
     * earlier.
     */
    @Inject
    protected AccountApi accountManager = null;

    /**
     * Last profile read, null when not logged in or after logout; it is written on the main thread
     * and also from the background task in refreshProfile.
     */
    private Profile profile = null;

    // UI references.
    private CircleImageView avatarView = null;

    private TextView nameView = null;
    private TextView phoneView = null;
    private RelativeLayout profileLayout = null;
    private RelativeLayout settingLayout = null;
    private RelativeLayout recommendLayout = null;
    private RelativeLayout aboutLayout = null;
    private RelativeLayout videoLayout = null;

    /**
     * Set in onCreate so that setUserVisibleHint ignores hints delivered before the fragment
     * exists.
     */
    private boolean created = false;
    /**
     * Last visibility hint seen after creation; onResume and onPause report page start or end only
     * while it is true.
     */
    private boolean visibleToUser = false;
    /**
     * Start is sent only while this is false and end only while it is true, so overlapping calls
     * from resume, pause and visibility hints stay paired.
     */
    private boolean reportStarted = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the name is refreshed when shown; phone and avatar keep what onCreateView or the
        // listener callbacks last set.
        if (!hidden) {
            LogUtil.logDebug("Profile.Main", "visible");

            // update user info
            if (profile != null) {
                LogUtil.logDebug("Profile.Main", "visible, update UI: nickName=" + profile.getDisplayName());
                nameView.setText(profile.hasNickname() ? profile.getDisplayName() : getString(R.string.profile_nonickname));
            }
        } else {
            LogUtil.logDebug("Profile.Main", "not visible, disable click listener");
        }

        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Injection has to come before the accountManager calls just below, which would otherwise
        // hit a null field.
        RemoteControlApplication.component(getContext()).inject(this);

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        accountManager.addListener(this);

        // refresh user profile info
        try {
            // When logged out this throws AuthException2 and profile stays null, so the views
            // below fall back to the no-nickname text and leave the phone unset.
            profile = accountManager.getProfile();
        } catch (AuthException2 e) {
            LogUtil.logError("Profile.Main", "get profile failed due to not login");
            e.printStackTrace();
        }

        // create phone icon
        TextDrawable phoneIcon = IconFontUtil.createSmallIconDrawable(getContext(), R.string.ic_phone, ContextCompat.getColor(getActivity(), R.color.colorFeedback_text));
        ((ImageView) rootView.findViewById(R.id.iv_profile_phone)).setImageDrawable(phoneIcon);

        initArrowIcons(rootView);

        profileLayout = (RelativeLayout) rootView.findViewById(R.id.rl_profile);
        profileLayout.setOnClickListener(this);

        settingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_profile_setting);
        settingLayout.setOnClickListener(this);

        recommendLayout = (RelativeLayout) rootView.findViewById(R.id.rl_profile_recommand);
        recommendLayout.setOnClickListener(this);

        aboutLayout = (RelativeLayout) rootView.findViewById(R.id.rl_profile_about);
        aboutLayout.setOnClickListener(this);

        videoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_profile_video);
        videoLayout.setOnClickListener(this);
        // The row is always hidden at creation even though it gets a click listener above.
        videoLayout.setVisibility(View.GONE);

        nameView = (TextView) rootView.findViewById(R.id.profile_name);
        phoneView = (TextView) rootView.findViewById(R.id.profile_phone);

        if (profile != null) {
            if (profile.hasNickname()) {
                nameView.setText(profile.getDisplayName());
            } else {
                nameView.setText(getString(R.string.profile_nonickname));
            }
        } else {
            nameView.setText(getString(R.string.profile_nonickname));
        }
        if (profile != null) {
            phoneView.setText(profile.getFormattedPhoneNumber());
        }

        avatarView = (CircleImageView) rootView.findViewById(R.id.me_icon);
        // With no profile or no avatar bitmap the view keeps its layout's default image.
        if (profile != null && profile.avatar != null) {
            avatarView.setImageBitmap(profile.avatar);
        }

        // consume all touch events on the root view
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the root, so touches do not pass to views
                // lying beneath this fragment.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatAgent.onResume(getContext());

        // Resuming reopens the page record only if the fragment was last reported visible;
        // reportPageStart itself skips a second start.
        if (visibleToUser) {
            reportPageStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());

        if (visibleToUser) {
            reportPageEnd();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before onCreate are dropped and visibleToUser stays false, so onResume
        // will not start a page record because of them.
        if (created) {
            this.visibleToUser = isVisibleToUser;
            if (isVisibleToUser) {
                reportPageStart();
            } else {
                reportPageEnd();
            }
        }
    }

    private void reportPageStart() {
        if (!reportStarted) {
            StatAgent.onPageStart(getActivity(), "ProfileFragment");
            reportStarted = true;
        }
    }

    private void reportPageEnd() {
        if (reportStarted) {
            StatAgent.onPageEnd(getActivity(), "ProfileFragment");
            reportStarted = false;
        }
    }

    @Override
    public void onDetach() {
        // Pairs with addListener in onCreateView so the account manager stops calling back into a
        // detached fragment.
        accountManager.removeListener(this);

        super.onDetach();
    }

    /**
     * Builds a chooser limited to chosen send targets. Each resolved activity whose package name
     * contains one of the listed fragments gets its own explicit intent, labeled by getShareLabel.
     * Unlabeled ones are dropped. An SMS-labeled target becomes the chooser's primary intent and
     * the rest become initial intents. Example: labeled SMS, A and B give primary SMS with extras
     * [A, B]; without SMS, A is primary with extras [B]. A toast appears when nothing resolves,
     * nothing is labeled, or starting fails.
     */
    private void showShareChooser(String title, String subject, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        Intent chooser = null;

        // get all package info of the intent
        List<LabeledIntent> labeledIntents = new ArrayList<>();
        LabeledIntent smsIntent = null;
        final PackageManager packageManager = getActivity().getPackageManager();
        // The generic share intent only lists candidate activities; each kept one gets a fresh
        // explicit intent below.
        List<ResolveInfo> shareInfos = packageManager.queryIntentActivities(shareIntent, 0);

        if (shareInfos.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.profile_recommand_share_error), Toast.LENGTH_SHORT).show();
        } else {
            for (ResolveInfo resInfo : shareInfos) {
                ActivityInfo info = resInfo.activityInfo;
                if (info.loadLabel(packageManager) == null) {
                    LogUtil.logDebug("Profile.Main", "shareInfo: package=" + info.packageName + ", activity=" + info.name);
                } else {
                    LogUtil.logDebug("Profile.Main", "shareInfo: package=" + info.packageName + ", activity=" + info.name + ", " + info.loadLabel(packageManager));
                }

                // Matching is by substring, so any package containing one of these fragments is a
                // candidate; getShareLabel then decides which ones are kept.
                if (info.packageName.contains("tencent.mm")
                        || info.packageName.contains("sina.weibo")
                        || info.packageName.contains("sms")
                        || info.packageName.contains("mms")
                        || info.packageName.contains("message")
                        || info.packageName.contains("messaging")
                        || info.packageName.contains("contacts")
                        || info.packageName.contains("android.talk")) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.setComponent(new ComponentName(info.packageName, info.name));
                    // The timeline activity gets the text plus an attached logo image instead of a
                    // subject line.
                    if (info.name.contains("ShareToTimeLineUI")) {
                        // wechat share to moments should not show title
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.putExtra("Kdescription", text);

                        // share logo
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_wecheat_share);

                        // The same file is rewritten for every timeline match, and its file Uri is
                        // what EXTRA_STREAM carries.
                        File saveLogo = new File(TEMP_LOGO_PATH);
                        Uri imageUri = Uri.fromFile(saveLogo);

                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream(saveLogo);
                            // JPEG at quality 95; on success the stream is closed here, and the
                            // catch block closes it only when writing failed.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                            fos.close();
                        } catch (IOException e) {
                            LogUtil.logError("Profile.Main", e.getMessage());

                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    } else {
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }

                    String label = getShareLabel(info.packageName, info.name);
                    if (label != null) {
                        // Compared by localized label, and each SMS-labeled match overwrites
                        // smsIntent, so only the last one found becomes the primary choice.
                        if (label.equals(getString(R.string.profile_recommand_share_sms))) {
                            smsIntent = new LabeledIntent(intent, info.packageName, label, info.icon);
                        } else {
                            labeledIntents.add(new LabeledIntent(intent, info.packageName, label, info.icon));
                        }
                    }
                }
            }

            if (smsIntent == null) {
                if (!labeledIntents.isEmpty()) {
                    // Removing the first entry keeps it from appearing twice, as primary and again
                    // among the initial intents.
                    chooser = Intent.createChooser(labeledIntents.remove(0), title);
                }
            } else {
                chooser = Intent.createChooser(smsIntent, title);
            }

            if (chooser == null) {
                Toast.makeText(getContext(), getString(R.string.profile_recommand_share_error), Toast.LENGTH_SHORT).show();
            } else {
                // Whatever remains in labeledIntents is listed next to the primary target.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, labeledIntents.toArray(new LabeledIntent[labeledIntents.size()]));
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), getString(R.string.profile_recommand_share_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Maps a resolved activity to its chooser label, or returns null to drop it. Branches are
     * tested in order, so a package containing both a messaging fragment and contacts takes the
     * SMS branch. For tencent.mm packages only the two listed activity names get labels. Other
     * activities in those packages return null. So do contacts activities other than
     * ComposeMessageActivity, and the bypassed message activity.
     */
    private String getShareLabel(String packageName, String name) {
        String label = null;

        if (packageName.contains("tencent.mm")
                && name.contains("ShareImgUI")) {
            label = getString(R.string.profile_recommand_share_wechat);
        } else if (packageName.contains("tencent.mm")
                && name.contains("ShareToTimeLineUI")) {
            label = getString(R.string.profile_recommand_share_wechat_timeline);
        } else if (packageName.contains("sina.weibo")) {
            label = getString(R.string.profile_recommand_share_weibo);
        } else if (packageName.contains("sms")
                || packageName.contains("mms")
                || packageName.contains("messaging")
                || packageName.contains("message")) {
            if (name.contains("FlymeMessageActivity")) {
                LogUtil.logDebug("Profile.Main", "getLabel: bypass FlymeMessageActivity");
                // label is still null here, so this activity is left out of the chooser.
                return label;
            }
            label = getString(R.string.profile_recommand_share_sms);
        } else if (packageName.contains("contacts")) {
            if (name.contains("ComposeMessageActivity")) {
                LogUtil.logDebug("Profile.Main", "getLabel: add ComposeMessageActivity in contact");
                label = getString(R.string.profile_recommand_share_sms);
            }
        } else if (packageName.contains("android.talk")) {
            // Hangouts
            label = "Hangouts";
        }

        return label;
    }

    /**
     * Static, so one debounce window is shared by every instance; it starts at class load, so a
     * click within 500 ms of that is ignored.
     */
    private static long lastClickTime = System.currentTimeMillis();

    /**
     * Debounce check: returns true when the previous accepted click was less than 500 ms ago. A
     * rejected click does not move lastClickTime. Example: accepted at 1000, a tap at 1300 (gap
     * 300) is rejected and the start stays 1000, and a tap at 1600 (gap 600) is accepted and
     * becomes the new start.
     */
    private static boolean isFastClick() {
        boolean rst = false;
        long currTime = System.currentTimeMillis(); //获取系统时间
        long timeD = currTime - lastClickTime; //2次点击的时间差值

        // Only strictly positive gaps under 500 ms count as fast; a zero or negative gap is
        // accepted and resets the start time.
        if (0 < timeD && timeD < 500) {
            rst = true;
        } else {
            lastClickTime = currTime; //重新获取起始时间
        }

        return rst; //返回是否快速度点击
    }

    @Override
    public void onClick(View v) {
        // Because rejected clicks keep the old start, steady tapping every 300 ms gets through on
        // every second tap only.
        if (isFastClick()) {
            // prevent fast double clicked
            return;
        }

        // The host activity must be a RemoteControlActivity, since the navigation cases cast it.
        switch (v.getId()) {
            case R.id.rl_profile: {
                ((RemoteControlActivity) getActivity()).showUserProfileFragment();
                break;
            }
            case R.id.rl_profile_video: {
                ((RemoteControlActivity) getActivity()).showVideoFragment();
                break;
            }
            case R.id.rl_profile_setting: {
                ((RemoteControlActivity) getActivity()).showSettingsFragment();
                break;
            }
            case R.id.rl_profile_recommand: {
                String title = getResources().getString(R.string.profile_recommand_share);
                // The title doubles as the share subject; the message is the share text followed
                // by the official site string.
                showShareChooser(title, title, getResources().getString(R.string.profile_recommand_share_txt)
                        + getResources().getString(R.string.official_site));
                break;
            }
            case R.id.rl_profile_about: {
                ((RemoteControlActivity) getActivity()).showAboutMeFragment();
                break;
            }
            default:
                break;
        }
    }

    /**
     * One arrow drawable instance is set on all five row arrows.
     */
    private void initArrowIcons(View rootView) {
        // create arrow icon
        TextDrawable arrowIcon = IconFontUtil.createSmallIconDrawable(getContext(), R.string.ic_arrow_right, ContextCompat.getColor(getActivity(), R.color.colorFeedback_text));
        ImageView personalArrow = (ImageView) rootView.findViewById(R.id.iv_profile_head_arrow);
        ImageView settingArrow = (ImageView) rootView.findViewById(R.id.iv_profile_setting_arrow);
        ImageView aboutArrow = (ImageView) rootView.findViewById(R.id.iv_profile_about_arrow);
        ImageView shareArrow = (ImageView) rootView.findViewById(R.id.iv_profile_share_arrow);
        ImageView videoArrow = (ImageView) rootView.findViewById(R.id.iv_profile_video_arrow);

        // set arrow icons
        personalArrow.setImageDrawable(arrowIcon);
        settingArrow.setImageDrawable(arrowIcon);
        aboutArrow.setImageDrawable(arrowIcon);
        shareArrow.setImageDrawable(arrowIcon);
        videoArrow.setImageDrawable(arrowIcon);
    }

    @Override
    public void onProfileChanged(AccountApi client) {
        // Profile changes and logins both reload the profile through refreshProfile.
        refreshProfile(client, false);
    }

    @Override
    public void onLoggedIn(AccountApi client) {
        refreshProfile(client, true);
    }

    @Override
    public void onLoggedOut(AccountApi client) {
        // The avatar, name and phone are reset and the profile field is cleared.
        profile = null;
        avatarView.setImageResource(R.drawable.ic_portrait_default);
        nameView.setText(getString(R.string.profile_nonickname));
        phoneView.setText("");
    }

    /**
     * Reloads the profile in an AsyncTask. The read runs in the background after a 200 ms pause,
     * then onPostExecute updates the views on the main thread. On AuthException2 or interruption
     * the task returns false and the views keep their previous values.
     */
    private void refreshProfile(final AccountApi client, final boolean isRetry) {
        LogUtil.logDebug("Profile.Main", "updateUI");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // wait 200ms before reading the profile
                    Thread.sleep(200);

                    // Writes the shared profile field from the background thread; onPostExecute
                    // reads that field back rather than receiving the profile as its result.
                    profile = client.getProfile();
                    return true;
                } catch (AuthException2 authException2) {
                    LogUtil.logError("Profile.Main", "get profile failed due to not login");
                    authException2.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                // A null activity means the fragment was detached in the meantime, so the views
                // are left alone; a null avatar keeps the current image instead of clearing it.
                if (success && profile != null && getActivity() != null) {

                    if (profile.avatar != null) {
                        avatarView.setImageBitmap(profile.avatar);
                    }

                    boolean needIncludeName = profile.hasNickname();
                    nameView.setText(needIncludeName ? profile.getDisplayName() : getString(R.string.profile_nonickname));

                    phoneView.setText(profile.getFormattedPhoneNumber());
                }
            }
        }.execute();
    }
}
