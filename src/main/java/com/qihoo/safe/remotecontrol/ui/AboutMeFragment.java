/*
 * Builds the about screen: a toolbar with back navigation, the app version line, and rows that
 * open the official site, the store listing, an update check, feedback and the agreement page.
 * onCreateView finds each view and registers this fragment as both touch and click listener.
 * onTouch only paints the pressed background and returns false, so the same gesture still reaches
 * onClick. onClick drops clicks that arrive under 500 ms after the last accepted one, then
 * dispatches by view id. The host must be RemoteControlActivity, because back navigation, feedback
 * and the update dialog cast getActivity() to it.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.util.AppVersion;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.qihoo.safe.remotecontrol.util.UpdateChecker;
import com.qihoo.sdk.report.StatAgent;

public class AboutMeFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener {
    /** long type of millisecond **/
    private static long lastClickTime = System.currentTimeMillis();

    /**
     * Row and view references are assigned in onCreateView and stay null until it runs.
     */
    private RelativeLayout evaluationLayout = null;
    private RelativeLayout officialSiteLayout = null;
    private RelativeLayout checkUpdateLayout = null;
    private RelativeLayout feedbackLayout = null;
    private TextView agreementText = null;
    private ImageView logoImage = null;

    /**
     * Sets no arguments, so the fragment needs no Bundle state to rebuild itself.
     */
    public static AboutMeFragment newInstance() {
        AboutMeFragment fragment = new AboutMeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_profile_aboutme,
                container, false);
        // The layout must contain a Toolbar with this id, or the cast and the calls that follow
        // fail.
        Toolbar iActionBar = (Toolbar) root.findViewById(R.id.actionbar);
        // 设置iActionBar的标题内容
        iActionBar.setTitle(R.string.subtitle_tab_profile_about);

        // 设置导航图标
        iActionBar.setNavigationIcon(R.drawable.ic_back);
        // 设置导航的点击监听
        iActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            // Closes this screen by asking the host activity to pop it; the cast assumes the host
            // is RemoteControlActivity.
            @Override
            public void onClick(View v) {
                ((RemoteControlActivity) getActivity()).popFragment();
            }
        });

        // All four row arrows are set before the rows are wired, from one drawable built in
        // initArrowIcons.
        initArrowIcons(root);

        // 版本
        TextView versionTV = (TextView) root
                .findViewById(R.id.tv_profile_version);
        // Shows the product name and the version name joined by one space, e.g. name "App" and
        // version "2.1" give "App 2.1".
        versionTV.setText(getString(R.string.profile_setting_aboutme_product_name)
                + " " + AppVersion.getVersionName(getContext()));

        evaluationLayout = (RelativeLayout) root
                .findViewById(R.id.rl_aboutme_evaluation);
        // Each row gets both listeners: the touch one only recolours the row, and the click one
        // runs its action.
        evaluationLayout.setOnTouchListener(this);
        evaluationLayout.setOnClickListener(this);

        officialSiteLayout = (RelativeLayout) root
                .findViewById(R.id.rl_aboutme_offical_site);
        officialSiteLayout.setOnTouchListener(this);
        officialSiteLayout.setOnClickListener(this);

        checkUpdateLayout = (RelativeLayout) root
                .findViewById(R.id.rl_aboutme_check_update);
        checkUpdateLayout.setOnTouchListener(this);
        checkUpdateLayout.setOnClickListener(this);

        feedbackLayout = (RelativeLayout) root
                .findViewById(R.id.rl_aboutme_feedback);
        feedbackLayout.setOnTouchListener(this);
        feedbackLayout.setOnClickListener(this);

        agreementText = (TextView) root
                .findViewById(R.id.profile_aboutme_agreement);
        // The agreement text and the logo get only click listeners, so onTouch never highlights
        // them.
        agreementText.setOnClickListener(this);

        logoImage = (ImageView) root.findViewById(R.id.iv_aboutme_logo_about);
        // Logo taps feed the hidden counter in enablePingServerList.
        logoImage.setOnClickListener(this);

        // 遮挡点击层
        root.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch that reaches the root background, so such
            // touches are not passed on to views lying behind this layout.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each statistics start call here is matched by an end call in onPause.
        StatAgent.onResume(getContext());
        StatAgent.onPageStart(getContext(), "page1");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());
        StatAgent.onPageEnd(getContext(), "page1");
    }

    private void navigateToAgreement() {
        Uri uri = Uri.parse(getString(R.string.agreement_site));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The URL activity is started in its own task rather than on top of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no app can view the URL; the user gets a short toast instead of a
            // crash.
            LogUtil.logError(
                    "Profile.AboutMe",
                    "navigateToAgreement: no browser app: "
                            + getString(R.string.agreement_site));
            Toast.makeText(getContext(),
                    getString(R.string.profile_setting_aboutme_open_url_fail),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any other failure is only logged, and the user sees nothing.
            LogUtil.logError("Profile.AboutMe",
                    "navigateToAgreement: exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Works like navigateToAgreement, using the official site URL resource.
     */
    private void navigateToOfficialSite() {
        Uri uri = Uri.parse(getString(R.string.official_site));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.logError(
                    "Profile.AboutMe",
                    "navigateToOfficialSite: no browser app: "
                            + getString(R.string.official_site));
            Toast.makeText(getContext(),
                    getString(R.string.profile_setting_aboutme_open_url_fail),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogUtil.logError("Profile.AboutMe",
                    "navigateToOfficialSite: exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void sendEvaluationIntent() {
        String name = getActivity().getPackageName();
        Uri uri = Uri.parse("market://details?id=" + name);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 只交给360应用商店打开
        intent.setPackage("com.qihoo.appstore");

        // With setPackage set, only that one store app may handle the intent, so a missing store
        // throws ActivityNotFoundException even if other markets exist.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.logError("Profile.AboutMe",
                    "sendEvaluationIntent: no qihoo appstore!");
            // 若没有360应用商店则弹框提示是否下载应用商店
            Context context = getContext();
            // Asks whether to fetch the store. Positive opens a download page in a browser;
            // negative runs no code of its own.
            new DialogHelper.StyledAlertDialogBuilder(
                    context)
                    .setTitle(
                            context.getText(R.string.profile_setting_aboutme_open_market_fail))
                    .setPositiveButton(
                            context.getText(R.string.dialogPositiveButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Opening the download page uses the same toast-or-log
                                    // handling as the navigate methods.
                                    Uri uri = Uri
                                            .parse("http://openbox.example/channel/getUrl?src=110018&app=zs");
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        LogUtil.logError("Profile.AboutMe",
                                                "download qihoo appstore: no browser app");
                                        Toast.makeText(
                                                getContext(),
                                                getString(R.string.profile_setting_aboutme_open_url_fail),
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        LogUtil.logError(
                                                "Profile.AboutMe",
                                                "download qihoo appstore: exception "
                                                        + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .setNegativeButton(
                            context.getText(R.string.dialogNegativeButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            }).create().show();
        } catch (Exception e) {
            // Covers failures of startActivity other than ActivityNotFoundException; the user only
            // gets a log entry.
            LogUtil.logError("Profile.AboutMe",
                    "sendEvaluationIntent: exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Feedback opens inside the host activity, not as a separate activity.
     */
    private void openFeedback() {
        ((RemoteControlActivity) getActivity()).showFeedbackFragment();
    }

    /**
     * Static, so taps from every instance of this fragment add to it during the process lifetime,
     * and it is never reset.
     */
    private static int pingClickCount = 0;

    // 连续点击logo五次后开启服务器列表测速功能
    private synchronized void enablePingServerList() {
        // Once the preference is true, taps do nothing and the count stops growing.
        if (!PrefUtils.getBooleanPref(getContext(),
                "pref_b_enable_ping_server_list", false)) {
            pingClickCount++;

            // Only the fifth counted tap acts. Taps one to four just increment, and clicks dropped
            // by isDoubleClick in onClick never reach here.
            if (pingClickCount == 5) {
                Toast.makeText(
                        getContext(),
                        getText(R.string.profile_setting_aboutme_ping_server_list_func),
                        Toast.LENGTH_SHORT).show();
                PrefUtils.setBooleanPref(getContext(),
                        "pref_b_enable_ping_server_list", true);
            }
        }
    }

    // arrow
    private void initArrowIcons(View root) {
        // One drawable instance is built and set into all four arrow views.
        TextDrawable arrow = IconFontUtil.createSmallIconDrawable(getContext(),
                R.string.ic_arrow_right,
                ContextCompat.getColor(getActivity(), R.color.colorFeedback_text));

        ImageView evaluationArrow = (ImageView) root
                .findViewById(R.id.iv_aboutme_evaluation_arrow);
        ImageView checkUpdateArrow = (ImageView) root
                .findViewById(R.id.iv_aboutme_check_update_arrow);
        ImageView feedbackArrow = (ImageView) root
                .findViewById(R.id.iv_aboutme_feedback_arrow);
        ImageView officialSiteArrow = (ImageView) root
                .findViewById(R.id.iv_aboutme_official_site_arrow);

        officialSiteArrow.setImageDrawable(arrow);
        evaluationArrow.setImageDrawable(arrow);
        checkUpdateArrow.setImageDrawable(arrow);
        feedbackArrow.setImageDrawable(arrow);
    }

    /**
     * Every clickable view in this screen routes through here, so the rapid-click filter covers
     * all of them.
     */
    public void onClick(View v) {
        // 过滤多次点击
        if (isDoubleClick()) {
            return;
        }

        switch (v.getId()) {
        case R.id.rl_aboutme_offical_site:
            navigateToOfficialSite();
            break;
        case R.id.rl_aboutme_evaluation:
            sendEvaluationIntent();
            break;
        case R.id.rl_aboutme_check_update:
            // Both calls run on each accepted tap, in this order.
            UpdateChecker.checkUpdate(getContext());
            ((RemoteControlActivity) getActivity()).showCheckUpdateDialog();
            break;
        case R.id.rl_aboutme_feedback:
            openFeedback();
            break;
        case R.id.profile_aboutme_agreement:
            navigateToAgreement();
            break;
        case R.id.iv_aboutme_logo_about:
            enablePingServerList();
            break;
        default:
            break;
        }
    }

    /**
     * Runs before onClick for the four rows and only changes their background.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        case R.id.rl_aboutme_offical_site:
        case R.id.rl_aboutme_evaluation:
        case R.id.rl_aboutme_check_update:
        case R.id.rl_aboutme_feedback:
            // Only these four rows get highlight handling; other views fall to the outer default.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(ContextCompat.getColor(
                        getActivity(),
                        R.color.colorListItemPressed));
                break;
            case MotionEvent.ACTION_MOVE:
                // Coordinates are relative to the row. For a row 300 wide and 80 high, a move to x
                // = -5 or y = 90 is outside and turns it white again.
                float motionEventX = event.getX();
                float motionEventY = event.getY();

                int hostWidth = v.getWidth();
                int hostHeight = v.getHeight();

                if (motionEventX < 0 || motionEventX > hostWidth
                        || motionEventY < 0 || motionEventY > hostHeight) {
                    v.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.white));
                } else {
                    v.setBackgroundColor(ContextCompat.getColor(
                            getActivity(),
                            R.color.colorListItemPressed));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Lifting the finger or a cancelled gesture always restores white, whether or not a
            // click follows.
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.white));
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }

        // 返回false表示将继续处理onClick事件
        return false;
    }

    /** 判断是否快速点击 */
    private static boolean isDoubleClick() {
        // Returns true for a click to be ignored; the result depends on the static lastClickTime
        // shared by every instance.
        boolean flag = true;

        /** 取得当前millisecond **/
        long currentTime = System.currentTimeMillis();

        /** 或者2次点击的时间差 **/
        long timeD = currentTime - lastClickTime;

        /** 判断动作的时间差是否有效 **/
        if (0 < timeD && timeD < 500L) {
            // Rejected clicks leave lastClickTime unchanged, so the window counts from the last
            // accepted click. With lastClickTime 1000, a click at 1300 is dropped and one at 1600
            // is accepted and stores 1600.
            flag = true;
        } else {
            // A zero or negative gap also lands here and is accepted; a click within 500 ms of
            // class loading is filtered, since the field starts at load time.
            lastClickTime = currentTime;
            flag = false;
        }
        return flag;
    }
}
