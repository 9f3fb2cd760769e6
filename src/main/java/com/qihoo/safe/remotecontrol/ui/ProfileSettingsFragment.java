/*
 * Runs the settings screen. onCreateView asks the application component to fill in the account
 * field, inflates the layout, makes this fragment the click and touch listener for every row, and
 * restores the feedback-plan switch from a boolean preference. Clicks are routed by view id to
 * activity navigation, a contacts sync request, or a background logout. Touches only recolour row
 * backgrounds as pressed feedback. A ContentObserver, registered in onCreateView and unregistered
 * in onDestroyView, refreshes the sync-time labels and shows one confirmation toast when the
 * contactsSyncRequested flag set by startContactsSync is up.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.account.error.LogoutException;
import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.contact.ContactsCache;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.qihoo.sdk.report.StatAgent;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * 设置项页面
 */
public class ProfileSettingsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Assigned by the members injector during the inject call in onCreateView and null before
     * that, so the logout task relies on the view having been created.
     */
    protected AccountApi account = null;

    private RelativeLayout pushLayout = null;
    private RelativeLayout blackListLayout = null;
    private RelativeLayout syncContactsLayout = null;
    private RelativeLayout logoutLayout = null;
    private RelativeLayout pingLayout = null;

    /**
     * Mirrors the "pref_b_enable_feedback_plan" preference, and its default of true matches the
     * default used when reading it.
     */
    private boolean feedbackPlanEnabled = true;
    /**
     * Set by startContactsSync and cleared by the observer after its toast, so only the first
     * contacts change after a user-requested sync shows the toast; other changes just refresh the
     * labels.
     */
    private boolean contactsSyncRequested = false;

    public static ProfileSettingsFragment newInstance() {
        return new ProfileSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs here rather than in onCreate, so injection repeats each time the view is recreated
        // and always happens before any click can reach account.
        RemoteControlApplication.component(getContext()).inject(this);

        View v = inflater.inflate(R.layout.fragment_profile_settings, container, false);

        //chapter: init toolbar
        Toolbar mToolbar = (Toolbar) v.findViewById(R.id.actionbar);
        mToolbar.setTitle(R.string.subtitle_tab_profile_setting);
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        // Back navigation goes through the host activity, and the cast throws ClassCastException
        // if the host is not a RemoteControlActivity.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RemoteControlActivity) getActivity()).popFragment();
            }
        });

        //chapter: init icon
        setupArrowIcons(v);

        //chapter: init columns
        pushLayout = (RelativeLayout) v.findViewById(R.id.rl_setting_push);
        // onTouch returns false, so after it paints the pressed background the same gesture still
        // reaches this click listener.
        pushLayout.setOnTouchListener(this);
        pushLayout.setOnClickListener(this);

        blackListLayout = (RelativeLayout) v.findViewById(R.id.rl_setting_black_list);
        blackListLayout.setOnTouchListener(this);
        blackListLayout.setOnClickListener(this);

        syncContactsLayout = v.findViewById(R.id.rl_setting_sync_contacts);
        syncContactsLayout.setOnTouchListener(this);
        syncContactsLayout.setOnClickListener(this);

        pingLayout = v.findViewById(R.id.rl_setting_ping);
        pingLayout.setOnTouchListener(this);
        pingLayout.setOnClickListener(this);

        logoutLayout = (RelativeLayout) v.findViewById(R.id.rl_setting_logout);
        logoutLayout.setOnTouchListener(this);
        logoutLayout.setOnClickListener(this);

        //chapter: feedback plan
        Switch feedbackPlan = (Switch) v.findViewById(R.id.sw_setting_feedback_plan);
        // A missing preference reads as true, so the switch starts checked.
        feedbackPlanEnabled = PrefUtils.getBooleanPref(getContext(), "pref_b_enable_feedback_plan", true);
        feedbackPlan.setChecked(feedbackPlanEnabled);
        feedbackPlan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves every toggle immediately, so the value survives the fragment being
                // destroyed without further saving.
                PrefUtils.setBooleanPref(ProfileSettingsFragment.this.getContext(), "pref_b_enable_feedback_plan", isChecked);
                feedbackPlanEnabled = isChecked;
            }
        });

        //chapter: ping service list
        if (PrefUtils.getBooleanPref(getContext(), "pref_b_enable_ping_server_list", false)) {
            pingLayout.setVisibility(View.VISIBLE);
        } else {
            pingLayout.setVisibility(View.GONE);
        }

        //chapter: not deliver event
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Pairs with the unregister in onDestroyView, and the refresh fills the labels right away
        // instead of waiting for the first change.
        ContactsCache.registerObserver(getContext(), contactObserver);
        refreshContactsSyncTimes();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the calls in onPause, so tracking of "page1" starts and ends with the
        // fragment's visible lifetime.
        StatAgent.onResume(getContext());
        StatAgent.onPageStart(getContext(), "page1");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());
        StatAgent.onPageEnd(getContext(), "page1");
    }

    private void setupArrowIcons(View v) {
        // One drawable instance is shared by all three arrow ImageViews.
        TextDrawable arrow = IconFontUtil.createSmallIconDrawable(getContext(), R.string.ic_arrow_right, ContextCompat.getColor(getActivity(), R.color.colorFeedback_text));
        ImageView ivPushArrow = v.findViewById(R.id.iv_setting_push_arrow);
        ImageView ivBlackListArrow = v.findViewById(R.id.iv_setting_black_list_arrow);
        ImageView ivPingArrow = v.findViewById(R.id.iv_setting_ping_arrow);
        ivPushArrow.setImageDrawable(arrow);
        ivBlackListArrow.setImageDrawable(arrow);
        ivPingArrow.setImageDrawable(arrow);
    }

    @Override
    public void onClick(View view) {
        // Only the five row ids are handled; clicks from any other view do nothing.
        switch (view.getId()) {
            case R.id.rl_setting_push:
                openPush();
                break;
            case R.id.rl_setting_black_list:
                openBlackList();
                break;
            case R.id.rl_setting_sync_contacts:
                startContactsSync();
                break;
            case R.id.rl_setting_ping:
                openPing();
                break;
            case R.id.rl_setting_logout:
                ((RemoteControlActivity) getActivity()).popFragment();
                // account.logout() runs in doInBackground, off the main thread.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... args) {
                        return logout(args);
                    }

                    // Returns false only for AuthException2 or LogoutException; any other exception
                    // propagates out of doInBackground.
                    protected Boolean logout(Void... args) {
                        try {
                            account.logout();
                            return true;
                        } catch (AuthException2 | LogoutException e) {
                            LogUtil.logError("Profile.Setting", "logout fail");
                            e.printStackTrace();
                            return false;
                        }
                    }
                }.execute();
                break;
        }
    }

    /**
     * The handler is bound to the main looper, so onChange runs on the UI thread, where the Toast
     * and TextView updates are allowed.
     */
    private final ContentObserver contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            LogUtil.logDebugf("Profile.Setting", "Contact changed: %b", contactsSyncRequested);
            if (contactsSyncRequested) {
                Toast.makeText(getContext(), R.string.profile_setting_contacts_synced, Toast.LENGTH_SHORT).show();
                contactsSyncRequested = false;
            }
            refreshContactsSyncTimes();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Without this unregister, the observer would keep calling back into this fragment after
        // its views are gone.
        ContactsCache.unregisterObserver(getContext(), contactObserver);
    }

    private void startContactsSync() {
        // The flag is raised before the load starts so the next change notification is the one
        // that shows the toast.
        contactsSyncRequested = true;
        ((RemoteControlActivity) getActivity()).loadContactsCache();
    }

    private void refreshContactsSyncTimes() {
        // syncContactsLayout is assigned in onCreateView, and this check skips the refresh before
        // that has happened.
        if (syncContactsLayout != null) {
            Calendar calendar = Calendar.getInstance();
            // Builds today's date at autoSyncHour:00; the seconds still come from now, but the
            // SHORT format omits them. For example, an hour of 3 formats as "3:00 AM" in a US
            // locale.
            calendar.set(Calendar.HOUR_OF_DAY, ContactsCache.autoSyncHour);
            calendar.set(Calendar.MINUTE, 0);

            final String syncScheduleTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
            String syncScheduleText = String.format(getString(R.string.profile_setting_contacts_sync_schedule), syncScheduleTime);
            ((TextView) syncContactsLayout.findViewById(R.id.tv_setting_contacts_sync_schedule)).setText(syncScheduleText);

            long lastSyncTime = ContactsCache.getLastSyncTime(getContext());
            String lastSyncText = "";
            // A value of zero or less means no recorded sync, so the label is set to an empty
            // string.
            if (lastSyncTime > 0) {
                // Syncs less than 60000 ms (one minute) old show the "just synced" text. Older
                // ones get a relative span, for example 300000 ms ago, which is more than 60000,
                // gives something like "5 minutes ago".
                if (System.currentTimeMillis() - lastSyncTime > 60000) {
                    CharSequence timeFormat = DateUtils.getRelativeTimeSpanString(lastSyncTime, System.currentTimeMillis(), 0x40000);
                    lastSyncText = String.format(getString(R.string.profile_setting_contacts_last_sync), timeFormat);
                } else {
                    lastSyncText = getString(R.string.profile_setting_contacts_just_sync);
                }
            }
            ((TextView) syncContactsLayout.findViewById(R.id.tv_setting_contacts_last_sync)).setText(lastSyncText);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Every branch falls through to return false, so touch handling never consumes the event
        // and the click listener still fires.
        switch (view.getId()) {
            case R.id.rl_setting_push:
            case R.id.rl_setting_sync_contacts:
            case R.id.rl_setting_ping:
            case R.id.rl_setting_black_list:
            case R.id.rl_setting_logout:
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorListItemPressed));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Coordinates are relative to the row. For a 400-pixel-wide row, x = -5
                        // counts as outside and paints white, and x = 200 paints pressed again, so
                        // dragging off and back restores the highlight.
                        float x = motionEvent.getX();
                        float y = motionEvent.getY();
                        int width = view.getWidth();
                        int height = view.getHeight();
                        if (x < 0 || x > width || y < 0 || y > height) {    //滑出点击区
                            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                        } else {
                            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorListItemPressed));
                        }
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * Each navigation helper hands off to the host activity, which performs the actual fragment
     * switch.
     */
    private void openPush() {
        ((RemoteControlActivity) getActivity()).showPushSettingFragment();
    }

    private void openBlackList() {
        ((RemoteControlActivity) getActivity()).showBlacklistFragment();
    }

    private void openPing() {
        ((RemoteControlActivity) getActivity()).showPingFragment();
    }
}
