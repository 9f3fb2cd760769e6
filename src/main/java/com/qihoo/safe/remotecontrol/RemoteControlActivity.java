/*
 * Hosts the main screen: three tab pages (history, assistant, profile) in a ViewPager, with a
 * login fragment, pushed sub-screens, a splash view and a floating-window permission dialog shown
 * over them. onCreate injects the account, room and blacklist services, builds the tabs, polls
 * pending call requests, acts on the GotoHistory/GotoDial extras and registers the update and ping
 * receivers. onResume checks the token, syncs profile and blacklist, renews the token once per
 * instance, runs any deferred dial jump and checks for updates at most once per calendar day.
 * Login events and the end of the splash both lead into checkFloatingWindowPermission, which
 * either shows the ROM-specific dialog or moves on to the contacts sync.
 */
package com.qihoo.safe.remotecontrol;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.qihoo.safe.common.task.BetterAsyncTask;
import com.qihoo.safe.common.task.TaskActivity;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.AccountApiClient;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.QihooRetrofit;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.account.ui.AccountErrors;
import com.qihoo.safe.common.account.ui.AccountFragment;
import com.qihoo.safe.common.account.ui.OnCodeSelectedListener;
import com.qihoo.safe.remotecontrol.activity.AnswerCallActivity;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;
import com.qihoo.safe.remotecontrol.contact.ContactsCache;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.data.model.CallRequest;
import com.qihoo.safe.remotecontrol.data.model.CallRequestList;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.receiver.UpdateReceiver;
import com.qihoo.safe.remotecontrol.ui.AboutMeFragment;
import com.qihoo.safe.remotecontrol.ui.AssistantFragment;
import com.qihoo.safe.remotecontrol.ui.BlacklistFragment;
import com.qihoo.safe.remotecontrol.ui.FeedbackFragment;
import com.qihoo.safe.remotecontrol.ui.HistoryFragment;
import com.qihoo.safe.remotecontrol.ui.PickFriendFragment;
import com.qihoo.safe.remotecontrol.ui.PickNumberFragment;
import com.qihoo.safe.remotecontrol.ui.PingFragment;
import com.qihoo.safe.remotecontrol.ui.ProfileFragment;
import com.qihoo.safe.remotecontrol.ui.ProfileSettingsFragment;
import com.qihoo.safe.remotecontrol.ui.PushSettingFragment;
import com.qihoo.safe.remotecontrol.ui.UserProfileFragment;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.FloatWindowPermissionUtil;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PingTester;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.qihoo.safe.remotecontrol.util.RomType;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.safe.remotecontrol.util.UpdateChecker;
import com.qihoo.safe.remotecontrol.video.VideoFragment;
import com.qihoo.sdk.report.StatAgent;
import com.net.common.NetUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The activity is its own listener for page changes, tab indicator clicks, account login and
 * logout events, and code selection from the login flow, so all of those callbacks land in the
 * methods below.
 */
public class RemoteControlActivity extends TaskActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, AccountApi.AccountListener, OnCodeSelectedListener {

    private static final String TAG = "RemoteControlActivity";

    /**
     * The stored value is the epoch-millisecond time of the last update check. checkForUpdates
     * compares it by calendar day, not by elapsed time.
     */
    private static final String PREF_UPDATE_CHECK_TIME = "pref_l_update_check_time";

    /**
     * These fields are filled by the inject call in registerAccountListeners. They are null until
     * then, so nothing in onCreate before that call may touch them.
     */
    @Inject protected AccountApi accountManager;
    @Inject protected RoomClient callRequestService;
    @Inject protected Blacklist blacklistManager;

    private Toolbar toolbar;
    private ViewPager viewPager;
    private HistoryFragment historyFragment;
    private AssistantFragment assistantFragment;
    private ProfileFragment profileFragment;
    private FragmentPagerAdapter pagerAdapter;

    /**
     * Holds a dial jump requested while the activity was not resumed. onResume runs it once and
     * clears it, and a newer request replaces an older one that has not yet run.
     */
    private Runnable pendingDialJump;

    private View mainContent;

    private PingReceiver pingReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Message 0 finishes the activity. The same handler posts the delayed ToastRunnable hints, and
     * onDestroy removes everything still queued on it.
     */
    Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                RemoteControlActivity.this.finish();
            }
        }
    };

    /**
     * Pages are held in the order history, assistant, profile, and that order is reversed for
     * right-to-left layouts. The assistant stays in the middle either way, which is why it is
     * addressed as index 1 while the other two are looked up by fragment.
     */
    private List<TabHolder> tabs = Lists.newArrayList();

    /**
     * True only between onResume and onPause. It gates the permission dialog, the dial jump and
     * the re-check after logout.
     */
    private boolean resumed = false;
    /**
     * Guards against showing the same dialog instance twice. It is set just before show() and
     * cleared in the fragment's onDismiss.
     */
    private boolean permissionDialogShowing = false;
    /**
     * The string resource for the current ROM's permission hint. A value of 0 means the ROM needs
     * no dialog.
     */
    private int romMessageRes = 0;
    private PermissionDialogFragment permissionDialog;
    /**
     * Written by checkFloatingWindowPermission and read by the dialog's settings button to choose
     * how the settings screen is opened.
     */
    private static int romType = 0;

    /**
     * Starts true and is cleared on the first onResume, whether or not renewal ran, so the token
     * is renewed at most once per activity instance.
     */
    private boolean needTokenRenew = true;

    private UpdateReceiver updateReceiver = null;
    private ProgressDialog downloadDialog = null;
    private ProgressDialog checkUpdateDialog = null;

    /**
     * dismissResult records how the dialog ended: -1 means no button was pressed, 1 means settings
     * and 0 means later. Both "later" and a dismissal with no button finish the activity, and only
     * the settings path keeps it open.
     */
    @SuppressLint("ValidFragment")
    private class PermissionDialogFragment extends DialogFragment {

        private int dismissResult = -1;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reset on every creation so a re-created dialog does not carry over an earlier button
            // choice.
            dismissResult = -1;
            DialogHelper.StyledAlertDialogBuilder builder = new DialogHelper.StyledAlertDialogBuilder(getActivity());
            // The body text is three strings joined together. The middle one is romMessageRes,
            // which is only nonzero here because the dialog is shown only when romMessageRes != 0.
            String message = getActivity().getResources().getString(R.string.permission_rom_click_setting) +
                    getActivity().getResources().getString(romMessageRes) +
                    getActivity().getResources().getString(R.string.permission_rom_end);
            builder.setTitle(getActivity().getResources().getString(R.string.permission_rom));
            builder.setMessage(message);
            builder.setPositiveButton(getActivity().getResources().getString(R.string.permission_rom_setting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissResult = 1;
                    // On Huawei the launch intent of the system manager package is used. If that
                    // package has no launch intent, a fallback hint is shown and the activity
                    // finishes instead.
                    if (romType == RomType.HUAWEI) {
                        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
                        if (intent != null) {
                            startActivity(intent);
                            // The ROM hint toast is posted 300 ms after the settings screen is
                            // started rather than shown right away.
                            finishHandler.postDelayed(new ToastRunnable(getActivity().getResources().getString(romMessageRes)), 300);
                        } else {
                            // The toast is queued on the handler before the activity finishes on
                            // the next line.
                            finishHandler.post(new ToastRunnable(getActivity().getResources().getString(R.string.huawei_rom_need_permission_back)));
                            getActivity().finish();
                        }
                    } else {
                        // For every other ROM with a hint, the utility opens the app permission
                        // editor and the same delayed hint follows.
                        FloatWindowPermissionUtil.showAppPermissionEditor(getActivity());
                        finishHandler.postDelayed(new ToastRunnable(getActivity().getResources().getString(romMessageRes)), 300);
                    }
                }
            });
            builder.setNegativeButton(getActivity().getResources().getString(R.string.permission_rom_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissResult = 0;
                    // Choosing "later" finishes the activity through message 0 on finishHandler.
                    finishHandler.sendEmptyMessage(0);
                }
            });
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clearing the flag lets a later checkFloatingWindowPermission show the dialog again.
            // A dismissal with dismissResult still -1, such as a back press or a dismissal from
            // code, finishes the activity.
            super.onDismiss(dialog);
            permissionDialogShowing = false;
            if (dismissResult == -1) {
                finishHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Shows a long toast with the activity as context when run. It is used so that toasts can be
     * posted with a delay through finishHandler.
     */
    private class ToastRunnable implements Runnable {

        String message;

        public ToastRunnable(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(RemoteControlActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must exist before findViews, the toolbar before
        // setSupportActionBar, and the viewPager before setupTabs.
        super.onCreate(savedInstanceState);
        applyTaskDescription();
        setContentView(R.layout.activity_remotecontrol);
        findViews();
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.subtitle_tab_assistant);
        setupTabs();

        // Injection happens inside this call, so checkIncomingCalls and the isLoggedIn check at
        // the end of onCreate must come after it.
        registerAccountListeners();

        checkIncomingCalls();

        Intent intent = getIntent();
        boolean gotoHistory = false;
        boolean gotoDial = false;
        // Extras are read defensively. Any exception while reading them leaves both flags false.
        try {
            gotoHistory = intent.getBooleanExtra("GotoHistory", false);
            gotoDial = intent.getBooleanExtra("GotoDial", false);
        } catch (Exception e) {
        }

        // Both extras can be acted on in one launch. GotoDial runs second and selects the
        // assistant tab, so it decides the tab that ends up visible.
        if (gotoHistory) {
            goToHistory();
        }

        if (gotoDial) {
            // resumed is still false during onCreate, so this jump is stored in pendingDialJump
            // and carried out in onResume.
            jumpToDial((PhoneNumber) intent.getSerializableExtra("phone"), intent.getStringExtra("request"));
        }
        setupUpdateDialogs();
        registerPingReceiver();

        // hide splash screen immediately when restoring or when not logged in
        if (savedInstanceState != null || !accountManager.isLoggedIn()) {
            // In the other case the splash stays up, and onResume fades it out.
            hideSplash(true);
        }
    }

    /**
     * On Lollipop and above this sets the label, icon and color shown for the task in the recents
     * screen.
     */
    private void applyTaskDescription() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(new ActivityManager.TaskDescription(getResources().getString(R.string.app_name), BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), ContextCompat.getColor(this, R.color.colorPrimaryDark)));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        // The dialog is dismissed when the activity stops. With no button pressed, dismissResult
        // is still -1, so the fragment's onDismiss then finishes the activity.
        super.onStop();
        try {
            if (permissionDialogShowing && permissionDialog != null && permissionDialog.isAdded()) {
                permissionDialog.dismissAllowingStateLoss();
                permissionDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The account listener is removed and both receivers are unregistered to match what
        // onCreate registered. Removing handler callbacks drops any queued finish message or hint
        // toast.
        accountManager.removeListener(this);
        unregisterUpdateReceiver();
        unregisterPingReceiver();
        if (finishHandler != null) {
            finishHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void registerAccountListeners() {
        // This fills the @Inject fields. The listener is added only after that, so that onLoggedIn
        // and onLoggedOut always see an injected accountManager.
        RemoteControlApplication.component(this).inject(this);
        accountManager.addListener(this);
    }

    @Override
    protected void onResume() {
        LogUtil.logDebug(TAG, "onResume");
        super.onResume();
        // resumed is set before anything below runs, so the permission check and the dial jump see
        // the activity as resumed.
        resumed = true;
        // check the auth token on resume and show the login UI if it is missing
        if (checkAuthToken()) {
            // The profile and blacklist are synced on every resume while a token exists. Renewal
            // below happens only on the first resume.
            syncAccountData(true);
            // AuthToken exists, renew it if needed
            renewAuthTokenIfNeeded();
        } else {
            // renewal is not necessary if user is not logged in
            needTokenRenew = false;
        }
        StatAgent.onResume(this);
        StatAgent.onPageStart(this, "page1");
        // On the first resume after a cold start this starts the splash fade. Once the splash view
        // has been removed, the call does nothing.
        hideSplash(false);
        if (viewPager.getCurrentItem() == tabIndexOf(historyFragment)) {
            clearMissedCallNotifications();
        }
        if (accountManager.isLoggedIn()) {
            // While the splash is still up, the permission check waits for onSplashHidden, which
            // runs it when the fade ends.
            if (!isSplashShowing()) {
                checkFloatingWindowPermission(this);
            }
        }

        // The jump is run here because onResume is the first point where the fragment commit in
        // showFragment is made while resumed.
        if (pendingDialJump != null) {
            LogUtil.logDebugf(TAG, "mJumpToDial: %s", pendingDialJump);
            pendingDialJump.run();
            pendingDialJump = null;
        }
        checkForUpdates();
    }

    /**
     * This cancels every notification posted by the app, not only missed-call ones.
     */
    private void clearMissedCallNotifications() {
        LogUtil.logDebug(TAG, "clearMissedCallNotifications");
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Maps the ROM type to a hint string and to a flag passed to the permission utility. The flag
     * is true only for the three MIUI types. While resumed, the method either shows the permission
     * dialog or syncs contacts. For example, MIUI_V8 with the permission denied gives the MIUI v7
     * string and shows the dialog. An unlisted ROM gives romMessageRes 0, so contacts are synced
     * whatever the permission result.
     */
    public void checkFloatingWindowPermission(Context context) {
        boolean needFloatWindowPermission = false;
        // Saved in the static field so that the dialog's settings button can branch on it later.
        romType = RomType.getRomType(context);
        if (romType == RomType.QIKU) {
            romMessageRes = R.string.qiku_rom_need_permission;
        } else if (romType == RomType.MIUI) {
            romMessageRes = R.string.miui_rom_need_permission;
            needFloatWindowPermission = true;
        } else if (romType == RomType.MIUI_V7) {
            romMessageRes = R.string.miui_v7_rom_need_permission;
            needFloatWindowPermission = true;
        } else if (romType == RomType.MIUI_V8) {
            romMessageRes = R.string.miui_v7_rom_need_permission;
            needFloatWindowPermission = true;
        } else if (romType == RomType.MEIZU) {
            romMessageRes = R.string.meizu_rom_need_permission;
        } else if (romType == RomType.HUAWEI) {
            romMessageRes = R.string.huawei_rom_need_permission;
        } else if (romType == RomType.HTCCN) {
            romMessageRes = R.string.htccn_rom_need_permission;
        } else {
            romMessageRes = 0;
        }
        boolean floatingWindowAllowed = FloatWindowPermissionUtil.checkFloatWindowPermission(context, needFloatWindowPermission);
        LogUtil.logDebugf(TAG, "floatingWindowAllowed: %b", floatingWindowAllowed);

        if (resumed) {
            if (romMessageRes != 0 && !floatingWindowAllowed) {
                // A single dialog instance is reused across checks. Only a newly built instance
                // resets the showing flag.
                if (permissionDialog == null) {
                    permissionDialog = new PermissionDialogFragment();
                    permissionDialogShowing = false;
                }
                if (!permissionDialogShowing) {
                    permissionDialogShowing = true;
                    permissionDialog.show(getFragmentManager(), "PermissionDialog");
                }
            } else {
                // This branch is reached when the ROM has no hint or the permission is already
                // granted.
                syncContactsIfNeeded();
            }
        }
    }

    /**
     * Runs off the main thread when a ping-test broadcast arrives. It needs a non-null token,
     * fetches the server IP list with it and pings that list through PingTester. Each listed
     * exception type is logged with its own message and leads to false.
     */
    private void verifyAccountLogin() {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if ((accountManager != null && accountManager.getToken() != null)) {
                        AccountApiClient accountApiClient = AccountApiClient.getInstance(RemoteControlActivity.this);
                        if (accountApiClient != null) {
                            QihooRetrofit.ServerList responseOfGetIpList = accountApiClient.getIpList(accountManager.getToken());
                            return PingTester.getInstance().pingAll(1, responseOfGetIpList, null);
                        }
                    }
                } catch (AuthException e) {
                    LogUtil.logError(TAG, "login fail");
                    e.printStackTrace();
                } catch (AuthException2 e) {
                    LogUtil.logError(TAG, "not logged in");
                    e.printStackTrace();
                } catch (ApiException e) {
                    LogUtil.logError(TAG, "invalid token");
                    e.printStackTrace();
                } catch (ApiException2 e) {
                    LogUtil.logError(TAG, "network error");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        LogUtil.logDebug(TAG, "onPause");
        super.onPause();
        // Clearing the flag makes dial jumps requested from now on wait for the next resume, and
        // keeps the permission dialog from appearing while paused.
        resumed = false;
        StatAgent.onPause(this);
        StatAgent.onPageEnd(this, "page1");
    }

    @Override
    public void onBackPressed() {
        // When the login fragment is present and its shouldConfirmExit returns true, the back
        // press is consumed and nothing else happens. Otherwise the default back handling runs.
        AccountFragment fragment = ((AccountFragment) getSupportFragmentManager().findFragmentByTag("login"));
        if (fragment == null || !fragment.shouldConfirmExit()) {
            super.onBackPressed();
        }
    }

    private void renewAuthTokenIfNeeded() {
        LogUtil.logDebugf(TAG, "renewAuthTokenIfNeed, renew? %b, %b", needTokenRenew, accountManager.isLoggedIn());
        // Renewal runs only on the first resume and only when logged in. The flag is cleared
        // afterwards in either case.
        if (needTokenRenew && accountManager.isLoggedIn()) {
            Observable.just(accountManager).map(new Func1<AccountApi, String>() {
                @Override
                public String call(AccountApi accountApi) {
                    String token = null;
                    try {
                        // The field is used rather than the lambda argument; both refer to the
                        // same object emitted by just().
                        token = accountManager.getValidToken();
                    } catch (ApiException2 | ApiException | AuthException2 e) {
                        LogUtil.logDebugWithThrowable(TAG, "renewAuthToken failed", e);
                        // Exceptions.propagate throws the checked exception wrapped in a
                        // RuntimeException, so the error action below unwraps it with getCause.
                        Exceptions.propagate(e);
                    }
                    return token;
                }
            })
                    .compose(RxUtils.subscribeIoObserveMain())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String token) {
                            LogUtil.logDebug(TAG, "token renew success");
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            if (e instanceof RuntimeException) {
                                e = e.getCause();
                                LogUtil.logDebug(TAG, "cause: " + e);
                            }
                            LogUtil.logWarningWithThrowable(TAG, "token renew failed", e);
                            // An ApiException2 keeps the session. Any other failure not handled as
                            // an API incompatibility drops the token and shows login. For example,
                            // an AuthException2 arrives wrapped, is unwrapped to its cause, and
                            // leads to invalidateToken followed by showLoginPanel.
                            if (!AccountErrors.handleApiIncompatible(e, RemoteControlActivity.this) && !(e instanceof ApiException2)) {
                                accountManager.invalidateToken();
                                showLoginPanel();
                            }
                        }
                    });
        }
        needTokenRenew = false;
    }

    /**
     * A token counts as present when getToken returns without an AuthException2 or ApiException.
     * On success the login panel is removed, on failure it is shown, and onResume uses the result
     * to choose between syncing and skipping renewal.
     */
    private boolean checkAuthToken() {
        LogUtil.logDebug(TAG, "checkForAuthToken");
        boolean loggedIn = false;
        try {
            accountManager.getToken();
            hideLoginPanel();
            loggedIn = true;
        } catch (AuthException2 | ApiException e) {
            LogUtil.logWarning(TAG, "get token fail: " + e);
            showLoginPanel();
        }
        return loggedIn;
    }

    private void showLoginPanel() {
        LogUtil.logDebug(TAG, "showLoginPanel");
        try {
            FragmentManager fm = getSupportFragmentManager();
            // The login fragment is added at most once. executePendingTransactions applies it at
            // once, so the next lookup by tag already finds it.
            if (fm.findFragmentByTag("login") == null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.fragmentRoot, AccountFragment.newInstance(), "login");
                // commitAllowingStateLoss lets this run even after the activity state has been
                // saved, for example from the background callbacks of a token or profile failure.
                ft.commitAllowingStateLoss();
                fm.executePendingTransactions();
            } else {
                LogUtil.logWarning(TAG, "fragment exists");
            }

            // INVISIBLE hides the tabs while keeping their layout space, and the login fragment is
            // drawn in fragmentRoot over them.
            mainContent.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            LogUtil.logDebugWithThrowable(TAG, "showLoginPanel failed", e);
        }
    }

    private void hideLoginPanel() {
        LogUtil.logDebug(TAG, "hideLoginPanel");
        try {
            FragmentManager fm = getSupportFragmentManager();
            // The lookup and the removal are both done under the "login" tag, so they refer to the
            // same fragment, and the pending transaction is applied at once.
            if (fm.findFragmentByTag("login") != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(getSupportFragmentManager().findFragmentByTag("login"));
                ft.commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
            mainContent.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            LogUtil.logErrorWithThrowable(TAG, "hideLoginPanel failed", e);
        }
    }

    /**
     * The fragment's simple class name is used as its tag, so a request is ignored while a
     * fragment of the same class is already present. transition true gives slide animations,
     * including reversed ones for pop, while false gives the standard open transition. The entry
     * goes on the back stack so Back or popFragment returns from it. commit() is used, so this has
     * to run before state is saved, which is why jumpToDial defers while not resumed.
     */
    private void showFragment(Fragment fragment, boolean transition) {
        LogUtil.logDebugf(TAG, "showFragment: %s", fragment);
        String tag = fragment.getClass().getSimpleName();
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (transition) {
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            ft.replace(R.id.fragmentRoot, fragment, tag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * popBackStack is asynchronous. The return value only says whether there was an entry to pop,
     * not that it has already been popped.
     */
    public boolean popFragment() {
        boolean popped = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            popped = true;
        }
        return popped;
    }

    /**
     * The two pick screens open with the plain transition, while the settings-type screens below
     * slide in.
     */
    public void showPickFriendFragment(boolean showGroup) {
        showFragment(PickFriendFragment.newInstance(showGroup), false);
    }

    public void showPickNumberFragment(boolean isCommonNumber, PhoneNumber from) {
        showFragment(PickNumberFragment.newInstance(isCommonNumber, from), false);
    }

    public void showSettingsFragment() {
        showFragment(ProfileSettingsFragment.newInstance(), true);
    }

    public void showAboutMeFragment() {
        showFragment(AboutMeFragment.newInstance(), true);
    }

    public void showUserProfileFragment() {
        showFragment(UserProfileFragment.newInstance(), true);
    }

    public void showPushSettingFragment() {
        showFragment(PushSettingFragment.newInstance(), true);
    }

    public void showFeedbackFragment() {
        showFragment(FeedbackFragment.newInstance(), true);
    }

    public void showBlacklistFragment() {
        showFragment(BlacklistFragment.newInstance(), true);
    }

    public void showPingFragment() {
        showFragment(PingFragment.newInstance(), true);
    }

    public void showVideoFragment(){
        showFragment(VideoFragment.newInstance(), true);
    }

    @Override
    public void onCodeSelected(String code) {
        // Selecting a code from the login flow removes the login panel and shows the tabs again.
        hideLoginPanel();
    }

    @Override
    public void onLoggedIn(AccountApi api) {
        // false skips the profile refresh, so only the blacklist is synced after login.
        syncAccountData(false);
        if (resumed) {
            checkFloatingWindowPermission(this);
        }
    }

    @Override
    public void onLoggedOut(AccountApi api) {
        // While resumed this brings up the login panel right away. Otherwise the next onResume
        // does the same check.
        if (resumed) {
            checkAuthToken();
        }
        // Index 1 is the assistant in both layout directions.
        selectTab(1);
    }

    @Override
    public void onProfileChanged(AccountApi api) {
    }

    /**
     * All three page fragments are created once and kept in the tab list. The pager adapter hands
     * out these same instances rather than building new ones. The offscreen limit equals the tab
     * count, so the pager keeps every page alive. The assistant icon is drawn at a larger size
     * than the other two.
     */
    private void setupTabs() {
        historyFragment = new HistoryFragment();
        assistantFragment = new AssistantFragment();
        profileFragment = new ProfileFragment();
        int notFocus = ContextCompat.getColor(this, R.color.colorTabnotfocus);
        tabs = Lists.newArrayList(new TabHolder(getString(R.string.subtitle_tab_history), historyFragment, (LinearLayout) findViewById(R.id.id_indicator_history), IconFontUtil.createSmallIconDrawable(this, R.string.ic_recent, notFocus)), new TabHolder(getString(R.string.subtitle_tab_assistant), assistantFragment, (LinearLayout) findViewById(R.id.id_indicator_assistant), IconFontUtil.createIconDrawableFromTextResource(this, R.string.ic_lotus, getResources().getDimensionPixelSize(R.dimen.icon_size_tab_large), notFocus)), new TabHolder(getString(R.string.subtitle_tab_profile), profileFragment, (LinearLayout) findViewById(R.id.id_indicator_me), IconFontUtil.createSmallIconDrawable(this, R.string.ic_account_me, notFocus)));

        // Layout direction is only available from JELLY_BEAN_MR1 onward. In right-to-left layouts,
        // reversing the list puts history on the right, and the assistant stays at index 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            Collections.reverse(tabs);
        }

        for (TabHolder tab : tabs) {
            tab.indicator.setOnClickListener(this);
        }
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public Fragment getItem(int position) {
                return tabs.get(position).fragment;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(tabs.size());
        viewPager.setOnPageChangeListener(this);
        // This starts on the middle tab and also sets the initial tab colors.
        selectTab(1);
    }

    /**
     * These views must be found before setSupportActionBar and setupTabs use them.
     */
    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.actionbar);
        viewPager = (ViewPager) findViewById(R.id.id_viewpager);
        mainContent = findViewById(R.id.main_content);
    }

    @Override
    public void onPageSelected(int position) {
        LogUtil.logWarning(TAG, "onPageSelected: " + position);
        TabHolder holder = tabs.get(position);
        getSupportActionBar().setTitle(holder.title);
        checkIncomingCalls();
        selectTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // History and profile are looked up by fragment because their positions swap in
        // right-to-left layouts, while the assistant is always at 1.
        switch (v.getId()) {
            case R.id.id_indicator_history:
                selectTab(tabIndexOf(historyFragment));
                break;
            case R.id.id_indicator_assistant:
                selectTab(1);
                break;
            case R.id.id_indicator_me:
                selectTab(tabIndexOf(profileFragment));
                break;
        }
    }

    /**
     * Compares by identity and falls back to 0 when not found. For example, in a right-to-left
     * layout the list is profile, assistant, history, so tabIndexOf(historyFragment) returns 2.
     */
    private int tabIndexOf(Fragment fragment) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).fragment == fragment) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Each tab's label and icon are animated from the label's current color to the focus color for
     * pos or the not-focus color for the others. The selected tab's badge is hidden, and the pager
     * switches without smooth scrolling. Selecting the history tab also clears notifications.
     */
    private void selectTab(int pos) {
        int notFocus = ContextCompat.getColor(this, R.color.colorTabnotfocus);
        int focus = ContextCompat.getColor(this, R.color.colorTabfocus);
        for (int i = 0; i < tabs.size(); i++) {
            final TabHolder tab = tabs.get(i);
            boolean selected = i == pos;
            // The color animation is skipped when the icon has no layout params yet.
            if (tab.icon.getLayoutParams() != null) {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(tab.label.getCurrentTextColor(), selected ? focus : notFocus);
                // ArgbEvaluator blends each color channel separately. Plain int interpolation of
                // the packed ARGB values would pass through unrelated colors.
                valueAnimator.setEvaluator(new ArgbEvaluator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int color = (Integer) animation.getAnimatedValue();
                        tab.label.setTextColor(color);
                        tab.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                });
                valueAnimator.start();
            }

            if (selected) {
                tab.notifyBadge.setVisibility(View.INVISIBLE);
            }
        }
        viewPager.setCurrentItem(pos, false);
        // The history tab clears all of this app's notifications.
        if (pos == tabIndexOf(historyFragment)) {
            clearMissedCallNotifications();
        }
    }

    /**
     * Fetches pending call requests with the current token. The network work is subscribed on the
     * IO scheduler. Each non-null request in the list becomes an AnswerCallActivity launch on the
     * main thread, but only while the keyguard is unlocked. For example, three requests with one
     * null on an unlocked device give two launches. Errors in the stream go to
     * RxUtils.logErrorAction, while token errors thrown by getToken are caught here.
     */
    private void checkIncomingCalls() {
        AccountApi api = accountManager;
        if (api != null && api.isLoggedIn()) {
            try {
                LogUtil.logWarning(TAG, "start to checkCallRequest");
                callRequestService.queryCalls(api.getToken())
                        .subscribeOn(Schedulers.io())
                        .flatMapIterable(new Func1<CallRequestList, Iterable<CallRequest>>() {
                            @Override
                            public Iterable<CallRequest> call(CallRequestList callRequestList) {
                                return callRequestList.requests;
                            }
                        })
                        .filter(new Func1<CallRequest, Boolean>() {
                            @Override
                            public Boolean call(CallRequest callRequest) {
                                return callRequest != null;
                            }
                        })
                        .flatMap(new Func1<CallRequest, Observable<Intent>>() {
                            @Override
                            public Observable<Intent> call(CallRequest cr) {
                                Profile profile = new Profile();
                                profile.countryCode = cr.countryCode;
                                profile.nationalNumber = cr.nationalNumber;
                                // The profile carries only the country code and national number
                                // taken from the request.
                                ContactsUtils.isCached(RemoteControlActivity.this, profile);
                                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                                // While the keyguard is locked, the request emits nothing, so no
                                // screen is started for it.
                                if (!keyguardManager.isKeyguardLocked()) {
                                    Intent intent = new Intent(RemoteControlActivity.this, AnswerCallActivity.class);
                                    intent.putExtra("requestcall", cr);
                                    intent.putExtra("profile", profile);
                                    return Observable.just(intent);
                                } else {
                                    return Observable.empty();
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                startActivity(intent);
                            }
                        }, RxUtils.logErrorAction());
            } catch (AuthException2 e) {
                e.printStackTrace();
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any dismissal, whether OK or back, starts the contacts cache load, so the load follows the
     * rationale whatever the user does.
     */
    public void showContactsPermissionRationale() {
        new DialogHelper.StyledAlertDialogBuilder(this).setMessage(R.string.message_permission_read_contacts).setPositiveButton(R.string.action_ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadContactsCache();
            }
        }).show();
    }

    /**
     * Checks in the background whether the contacts cache is empty. Only an empty cache leads to
     * the rationale dialog and then the load.
     */
    private void syncContactsIfNeeded() {
        if (accountManager.isLoggedIn()) {
            new BetterAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return ContactsCache.isCacheEmpty(getApplicationContext());
                }
            }.setCallback(new BetterAsyncTask.EmptyCallback<Void, Boolean>() {
                @Override
                public void onResult(Boolean updateNeeded) {
                    LogUtil.logDebugf(TAG, "update needed? %b", updateNeeded);
                    if (updateNeeded) {
                        showContactsPermissionRationale();
                    }
                }
            }).executeWithListener(this, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Contacts are synced into the cache on the thread pool. Nothing is done with the result.
     */
    public void loadContactsCache() {
        new BetterAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContactsCache.syncContacts(getApplicationContext());
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refreshes the profile when syncProfile is true and always syncs the blacklist, and does
     * nothing when logged out. Both tasks are submitted with AsyncTask.SERIAL_EXECUTOR. An
     * ApiException in either task invalidates the token. For the profile task the error then
     * reaches onError, where checkAuthToken shows the login panel because the token is now gone.
     */
    private void syncAccountData(boolean syncProfile) {
        if (accountManager.isLoggedIn()) {
            // syncProfile
            if (syncProfile) {
                new BetterAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            accountManager.refreshProfile();
                        } catch (AuthException2 | ApiException | ApiException2 e) {
                            LogUtil.logDebugWithThrowable(TAG, "syncProfile failed", e);
                            if (e instanceof ApiException) {
                                accountManager.invalidateToken();
                            }
                            setError(e);
                        }
                        return null;
                    }
                }.setCallback(new BetterAsyncTask.EmptyCallback() {
                    @Override
                    public void onError(Throwable e) {
                        // API-incompatibility errors are handled by AccountErrors. Only an
                        // ApiException leads to the token re-check here.
                        if (!AccountErrors.handleApiIncompatible(e, RemoteControlActivity.this)) {
                            if (e instanceof ApiException) {
                                checkAuthToken();
                            }
                        }
                    }
                }).executeWithListener(this, AsyncTask.SERIAL_EXECUTOR);
            }

            // sync blacklist
            new BetterAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String token = accountManager.getToken();
                        blacklistManager.sync(token);
                    } catch (AuthException2 | ApiException | ApiException2 e) {
                        // This task has no callback attached, so an error here only invalidates
                        // the token on ApiException and is logged.
                        if (e instanceof ApiException) {
                            accountManager.invalidateToken();
                        }
                        LogUtil.logDebugWithThrowable(TAG, "syncBlacklist failed", e);
                        setError(e);
                    }
                    return null;
                }
            }.executeWithListener(this, AsyncTask.SERIAL_EXECUTOR);
        } else {
            LogUtil.logDebug(TAG, "not logged in yet");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.logDebug(TAG, "j: onNewIntent called");
        // Unlike onCreate, only one extra is acted on here, and GotoHistory takes precedence over
        // GotoDial.
        if (intent.getBooleanExtra("GotoHistory", false)) {
            goToHistory();
        } else if (intent.getBooleanExtra("GotoDial", false)) {
            jumpToDial((PhoneNumber) intent.getSerializableExtra("phone"), intent.getStringExtra("request"));
        }
    }

    private void goToHistory() {
        LogUtil.logDebug(TAG, "j: go to history fragment");
        selectTab(tabIndexOf(historyFragment));
        try {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every pushed
            // sub-screen, so the history tab itself is visible.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            LogUtil.logWarning(TAG, "IllegalStateException happens during clean up all fragments. going to ignore it since this activity is going down. " + e.toString());
        }
    }

    /**
     * The assistant tab is selected at once, while the pop and the pick-number screen need a
     * resumed activity and wait in pendingDialJump otherwise. A reason equal to "for_help", in any
     * letter case, opens the picker with isCommonNumber true.
     */
    private void jumpToDial(final PhoneNumber phone, final String reason) {
        LogUtil.logDebugf(TAG, "jumpToDial: %s, %s, %b", phone, reason, resumed);
        selectTab(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showPickNumberFragment("for_help".equalsIgnoreCase(reason), phone);
            }
        };
        if (resumed) {
            task.run();
        } else {
            pendingDialJump = task;
        }
    }

    private class PingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, but the action is still checked
            // before the ping runs.
            if (intent.getAction().equals("conn.ping.test")) {
                verifyAccountLogin();
            }
        }
    }

    private void registerPingReceiver() {
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.pingReceiver = new PingReceiver();
        IntentFilter filter = new IntentFilter("conn.ping.test");
        localBroadcastManager.registerReceiver(this.pingReceiver, filter);
    }

    private void unregisterPingReceiver() {
        // The reference is nulled after unregistering, so a second call does nothing.
        if (pingReceiver != null) {
            localBroadcastManager.unregisterReceiver(pingReceiver);
            pingReceiver = null;
        }
    }

    private void setupUpdateDialogs() {
        // Download progress is shown as a horizontal bar out of 100. setProgressNumberFormat(null)
        // hides the "x/y" count text.
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setTitle(getString(R.string.download_title));
        downloadDialog.setCancelable(true);
        downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.download_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling sends a broadcast with the cancel action to the whole system, not a
                // local one, and then closes the dialog.
                Intent intent = new Intent().setAction("com.qihoo.antivirus.update.action.CANCEL_E");
                RemoteControlActivity.this.sendBroadcast(intent);
                dialog.cancel();
            }
        });
        downloadDialog.setMax(100);
        downloadDialog.setProgressNumberFormat(null);

        checkUpdateDialog = new ProgressDialog(this);
        checkUpdateDialog.setTitle(getString(R.string.checking_update_title));

        // The Handler is built during onCreate on the main thread, so it is bound to the main
        // looper. The receiver gets both dialogs to drive.
        updateReceiver = new UpdateReceiver(new Handler(), downloadDialog, checkUpdateDialog);
        registerReceiver(updateReceiver, UpdateReceiver.getIntentFilter());
    }

    private void unregisterUpdateReceiver() {
        // Called only from onDestroy, matching the single registration made in onCreate.
        unregisterReceiver(updateReceiver);
    }

    public void showCheckUpdateDialog() {
        // Does nothing if the dialogs have not been set up yet.
        if (checkUpdateDialog != null) {
            checkUpdateDialog.show();
        }
    }

    /**
     * quick removes the splash at once, and onSplashHidden runs only if the view had a parent.
     * Otherwise the splash waits 2000 ms, fades out over 1000 ms, then is removed and
     * onSplashHidden runs. Once the view is gone, findViewById returns null and later calls do
     * nothing. For example, on a cold start while logged in, the first onResume starts the fade
     * and the permission check follows about 3 seconds later.
     */
    private void hideSplash(boolean quick) {
        final View splash = findViewById(R.id.splash);
        if (splash != null) {
            if (quick) {
                ViewGroup parent = (ViewGroup) splash.getParent();
                if (parent != null) {
                    parent.removeView(splash);
                    onSplashHidden();
                }
            } else {
                splash.animate().alpha(0f).setStartDelay(2000).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        final ViewGroup parent = (ViewGroup) splash.getParent();
                        if (parent != null) {
                            parent.removeView(splash);
                        }
                        onSplashHidden();
                    }
                }).start();
            }
        }
    }

    /**
     * Stays true during the fade, until the view is removed from its parent.
     */
    private boolean isSplashShowing() {
        View splash = findViewById(R.id.splash);
        return splash != null;
    }

    private void onSplashHidden() {
        // The check is skipped if the activity paused during the fade. The next onResume then runs
        // it, since the splash is gone by then.
        if (accountManager != null && accountManager.isLoggedIn()) {
            if (resumed) {
                checkFloatingWindowPermission(this);
            }
        }
    }

    private void checkForUpdates() {
        // 99 means no network is available
        if (NetUtil.getNetworkType(this) != 99) {
            LogUtil.logDebug(TAG, "start check update...");
            long lastUpdateTime = getLastUpdateTime();
            long currentTime = System.currentTimeMillis();
            // Day strings in the yyyy-MM-dd format sort the same way as the dates they stand for,
            // so compareTo > 0 means the current local day is later. A check late in the evening
            // followed by a resume just after midnight gives a new day, so a check runs even
            // though fewer than 24 hours have passed.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String current = dateFormat.format(new Date(currentTime));
            String last = dateFormat.format(new Date(lastUpdateTime));
            LogUtil.logDebugf(TAG, "currentTime %d, %s", currentTime, current);
            LogUtil.logDebugf(TAG, "lastUpdateTime %d, %s", lastUpdateTime, last);
            // A stored 0 means no check was ever saved. The time is saved right after the check is
            // started, whatever its outcome.
            if (lastUpdateTime == 0 || current.compareTo(last) > 0) {
                UpdateChecker.check(this, 3, "1");
                saveLastUpdateTime(System.currentTimeMillis());
            }
        }
    }

    private long getLastUpdateTime() {
        // Returns 0 when no check time has been stored yet.
        return PrefUtils.getLongPref(this, PREF_UPDATE_CHECK_TIME, 0L);
    }

    private void saveLastUpdateTime(long updateTime) {
        PrefUtils.setLongPref(this, PREF_UPDATE_CHECK_TIME, updateTime);
    }

    /**
     * Binds one page: its toolbar title, its fragment, and the indicator layout together with the
     * icon, label and badge views found inside it by id. The constructor needs a non-null
     * indicator that contains all three views, and it sets the label text and the icon drawable.
     */
    private static class TabHolder {

        String title;
        Fragment fragment;

        LinearLayout indicator;
        ImageView icon;
        TextView label;
        View notifyBadge;

        public TabHolder(String title, Fragment fragment, LinearLayout indicator, Drawable icon) {
            this.title = title;
            this.fragment = fragment;
            this.indicator = indicator;
            this.icon = (ImageView) indicator.findViewById(R.id.tabIcon);
            this.label = (TextView) indicator.findViewById(R.id.tabLabel);
            this.label.setText(title);
            this.notifyBadge = indicator.findViewById(R.id.tabNotify);
            this.icon.setImageDrawable(icon);
        }
    }
}
