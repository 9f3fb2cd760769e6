/*
 * Shows the user's call history in a RecyclerView, fed by a Loader whose cursor is turned into
 * CallLogEntry records and handed to HistoryAdapter, which also switches between the list and an
 * empty view. From a row, the user can redial with the same role. A more-actions dialog offers
 * calling back with the reversed role, banning the profile, or deleting the record, and the
 * options menu offers clearing everything. Each of these paths funnels into placeCall, banProfile,
 * deleteRecord or clearHistory, and deletions and blacklist changes run on AsyncTask executors.
 * The visibleToUser, created and tracking flags coordinate StatAgent page tracking across
 * visibility hints and resume/pause. A ContentObserver on ContactsCache clears cached nicknames so
 * rows re-resolve names on their next bind.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.activity.InitialCallActivity;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;
import com.qihoo.safe.remotecontrol.blacklist.BlacklistChecker;
import com.qihoo.safe.remotecontrol.contact.ContactsCache;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.history.CallLog.CallLogEntry;
import com.qihoo.safe.remotecontrol.history.CallLog.CallOutcome;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection2;
import com.qihoo.safe.remotecontrol.util.AudioStatus;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.webrtc.CallController;
import com.qihoo.sdk.report.StatAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that it casts to
 * Cursor before passing it on.
 */
public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Both views are assigned in onCreateView. updateEmptyState shows exactly one of them, so
     * adapter updates need the view to have been created.
     */
    private RecyclerView recyclerView;
    private View emptyView;

    /**
     * Null until onCreateView runs. The observer and deleteRecord check for null, while
     * onPrepareOptionsMenu, applyLoadedHistory and onLoaderReset use it directly and therefore
     * rely on the view existing.
     */
    private HistoryAdapter historyAdapter;

    /**
     * 当前是否可见
     */
        protected boolean visibleToUser = false;

    /**
     * 是否正在统计
     */
        protected boolean tracking = false;

    /**
     * 是否已创建
     */
        protected boolean created = false;

    /**
     * These three fields are filled by the component's inject call in onCreateView. They stay null
     * before that, and placeCall, banProfile and bindHolder all read them.
     */
    protected AccountApi account;
    protected Blacklist blacklist;
        CallController session;

    /**
     * The handler is bound to the main looper, so onChange runs on the main thread, where the
     * adapter and its RecyclerView are updated.
     */
    private final ContentObserver changeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            LogUtil.logDebug("HistoryFragment", "ContactsCache changed");
            if(historyAdapter != null) {
                // Nulling every nickname sends each row back through the ContactsUtils lookup in
                // bindHolder on its next bind, so contact name changes show up.
                historyAdapter.clearNicknames();
            }
        }
    };

    /**
     * Cursor delivered by the loader created in onCreateLoader; the cast matches the
     * Loader<Cursor> that method returns.
     */
    @Override
        public void onLoadFinished(Loader loader, Object o) {
            applyLoadedHistory(loader, (Cursor)o);
        }

    /**
     * Injection runs before the adapter is built because bindHolder reads account when loading
     * avatars. The loader is started only after historyAdapter exists, since applyLoadedHistory
     * writes into it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inject dependencies
        RemoteControlApplication.component(getContext()).inject(this);

        View view = inflater.inflate(R.layout.fragment_history, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.historyList);
        emptyView = view.findViewById(R.id.emptyHistory);

        historyAdapter = new HistoryAdapter(getContext());
        recyclerView.setAdapter(historyAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Uses the divider drawable resource to draw a line under each visible row; see
        // DividerDecoration.
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), R.drawable.friend_list_item_divider));

        //inject dependencies
        RemoteControlApplication.component(getContext()).inject(this);
        //init loader to get data
        getLoaderManager().initLoader(0, null, HistoryFragment.this);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment and the clear item never appears.
        setHasOptionsMenu(true);

        // Paired with the unregister call in onDestroyView, so the observer is registered once per
        // created view.
        ContactsCache.registerObserver(getContext(), changeObserver);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until this flag is set, setUserVisibleHint only forwards to super and records
        // visibleToUser.
        created = true;
    }

    /**
     * Unregisters the observer added in onCreateView, so no observer outlives the view it updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ContactsCache.unregisterObserver(getContext(), changeObserver);
    }

    /**
     * StatAgent gets a session resume on every resume. Page tracking restarts only if the page is
     * also the visible one.
     */
    @Override
    public void onResume() {
        super.onResume();

        StatAgent.onResume(getContext());

        if(visibleToUser) {
            startTracking();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes any open more-actions dialog found under the tag "more" in the child manager
        // whenever the fragment pauses.
        MoreActionsDialog.dismissExisting(getChildFragmentManager());

        StatAgent.onPause(getContext());

        if(visibleToUser) {
            // Only a visible page has an open tracking span to end. stopTracking's own flag also
            // prevents a second onPageEnd.
            stopTracking();
        }
    }

    /*
     * Start or stop page tracking when the page becomes visible or hidden
     */
    @Override
    public void setUserVisibleHint(boolean visibleToUser) {
        super.setUserVisibleHint(visibleToUser);

        // Hints that arrive before onCreate are recorded but do not start tracking, so tracking
        // cannot start before the fragment exists.
        this.visibleToUser = visibleToUser;
        // Trace: a page swiped away while resumed gets a false hint and stopTracking ends the
        // span. The later onPause sees visibleToUser false and sends nothing more, so start and
        // end events stay paired.
        if(created) {
            if (visibleToUser) {
                startTracking();
            }
            else {
                stopTracking();
            }
        }
    }

    /*
     * Start page tracking
     */
    public void startTracking() {
        // The tracking flag makes start and stop idempotent. onResume and setUserVisibleHint can
        // both request a start for the same showing, and onPageStart is still sent once.
        if(!tracking) {
            StatAgent.onPageStart(getActivity(), "HistoryFragment");
            tracking = true;
        }
    }
    /*
     * Stop tracking
     */
    public void stopTracking() {
        if(tracking) {
            StatAgent.onPageEnd(getActivity(), "HistoryFragment");
            tracking = false;
        }
    }

    /*
     * Add clear item to option menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
        MenuItem item = menu.findItem(R.id.action_clear);
        if(item != null) {
            // Replaces the menu's icon with a white glyph drawn from the icon font string
            // resource.
            item.setIcon(IconFontUtil.createSmallIconDrawable(getContext(), R.string.ic_clear_list, Color.WHITE));
        }
    }

    /*
     * Show the clear item only when there are history records
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LogUtil.logDebug("HistoryFragment", "onPrepareOptionsMenu:");
        MenuItem item = menu.findItem(R.id.action_clear);
        if(item != null) {
            item.setVisible(historyAdapter.getItemCount() > 0);    //while history list is empty, don't show clear item
        }
    }

    /**
     * Forces onPrepareOptionsMenu to run again so the clear item's visibility follows the record
     * count. getActivity is null when the fragment is detached, and then nothing is invalidated.
     */
    private void refreshOptionsMenu() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true because the clear item is handled here; any other id takes super's answer
        // instead.
        boolean handled = true;

        switch(item.getItemId()) {
            case R.id.action_clear:
                confirmClearHistory();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /*
     * Ask for confirmation before clearing the history
     */
    private void confirmClearHistory() {
        // The positive button uses the warning color. Records are cleared only when the user
        // confirms; cancel does nothing.
        new DialogHelper.StyledAlertDialogBuilder(getContext())
                .setButtonStyle(DialogInterface.BUTTON_POSITIVE, R.color.colorDialogButtonWarning, -1.0F, DialogHelper.StyledAlertDialogBuilder.defaultTypeface)
                .setMessage(R.string.message_clear_history)
                .setPositiveButton(R.string.action_delete_confirmed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearHistory();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }
    /*
     * Clear all history records in the background
     */
    private void clearHistory() {
        // The task keeps the application context rather than the fragment's context while it runs.
        final Context context = getContext().getApplicationContext();
        // The adapter is not touched here; the visible list changes when onLoadFinished next
        // delivers records.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CallLog.clearAll(context);

                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /*
     * Tell the user that a call session is already in progress
     */
    private void showSessionBusy() {
        // The positive button's listener is empty, so tapping it only closes the dialog.
        new DialogHelper.StyledAlertDialogBuilder(getContext())
                .setMessage(R.string.message_already_session)
                .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Checks run in a fixed order, and the first that fails stops the call: an active session
     * shows the busy dialog. Next, a PASSIVE role on an SDK below Lollipop shows
     * VersionTooLowDialog, then the blacklist check runs, then the audio status. Only after all of
     * these pass is InitialCallActivity started and the CALL_FROM_HISTORY event reported with the
     * role name.
     */
    private void placeCall(Profile profile, CallDirection2 role) {
        if(session.isActive()) {
            showSessionBusy();

        } else if(role == CallDirection2.PASSIVE && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // Shown through the activity's fragment manager with the tag "versiontoolow", so
            // getActivity must be non-null here.
            VersionTooLowDialog lowDialog = new VersionTooLowDialog();
            lowDialog.show(getActivity().getSupportFragmentManager(), "versiontoolow");
        } else if(BlacklistChecker.checkAllowed(getActivity(), blacklist, profile)) {
            // Status values 1 and 2 each show their own toast and abort the call; any other value
            // lets the call proceed.
            int audioStatu = AudioStatus.getStatus();
            if (audioStatu == 1) {
                Toast.makeText(getActivity(), R.string.no_voice_resource, Toast.LENGTH_SHORT).show();
            } else if (audioStatu == 2) {
                Toast.makeText(getActivity(), R.string.toast_audio_not_allow, Toast.LENGTH_SHORT).show();
            } else {

                LogUtil.logDebugf("HistoryFragment", "makeCall %s as %s", profile, role);

                Intent intent = new Intent(getContext(), InitialCallActivity.class);
                // The "requester" extra is true exactly when the role is PASSIVE; for example,
                // redialing an ACTIVE entry sends false.
                intent.putExtra("requester", role == CallDirection2.PASSIVE);
                intent.putExtra("profile", profile);
                getContext().startActivity(intent);

                HashMap<String, String> params = Maps.newHashMap();
                params.put("role", role.name());
                FeedbackReporter.onEvent(getContext(),
                        "CALL_FROM_HISTORY",
                        params,
                        1
                );
            }
        }
    }

    /**
     * Redial keeps the entry's recorded role, unlike the dialog's first action, which calls back
     * with the reversed role.
     */
    private void redial(CallLogEntry entry) {
        LogUtil.logDebugf("HistoryFragment", "redial %s", entry);

        placeCall(entry.profile, entry.role);
    }

    private void showMoreActions(CallLogEntry entry) {
        LogUtil.logDebugf("HistoryFragment", "more actions %s", entry);

        // show2 first dismisses any dialog already under the "more" tag, so at most one such
        // dialog is open at a time.
        MoreActionsDialog.show2(entry, getChildFragmentManager());
    }

    /*
     * Delete a single history record
     */
    private void deleteRecord(CallLogEntry entry) {
        LogUtil.logDebugf("HistoryFragment", "delete %s", entry);

        // The database delete runs on the thread pool while the row is removed from the adapter at
        // once, so the list does not wait for the task. The false flag is passed through to
        // CallLog.deleteRecord as block.
        new DeleteRecordTask(getContext(), entry, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if(historyAdapter != null) {
            historyAdapter.removeRecord(entry);
        }
    }

    /*
     * Ban the profile after confirmation; if already banned, only clear its history
     */
    private void banProfile(final Profile profile) {
        // Both branches delete the profile's records with block set to true. Only a profile not
        // yet banned is also added to the blacklist. The two tasks run on the thread pool with no
        // ordering between them.
        LogUtil.logDebugf("HistoryFragment", "ban %s", profile);

                if(blacklist.isBanned(profile)) {
                    new DialogHelper.StyledAlertDialogBuilder(getContext())
                            .setMessage(R.string.message_already_banned)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ProfileHistoryTask(getContext(), profile, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .show();

                } else {
                    new DialogHelper.StyledAlertDialogBuilder(getContext())
                            .setMessage(R.string.message_ban_confirm)
                            .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.action_ban, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ProfileHistoryTask(getContext(), profile, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    new AddBlacklistTask(getContext(), account, blacklist, profile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .show();
                }
            }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader id and args are ignored; there is only the single loader started with id 0 in
        // onCreateView.
        return CallLog.createLoader(getActivity());
    }

    /**
     * Replaces the whole list with the cursor's entries, then refreshes the menu. For example, a
     * cursor with zero rows shows the empty view and hides the clear item.
     */
    public void applyLoadedHistory(Loader<Cursor> loader, Cursor cursor) {

        List<CallLogEntry> entries = CallLogEntry.fromCursor(cursor);

        historyAdapter.setRecords(entries);
        refreshOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The list is emptied and the empty view shown whenever the loader's data is reset.
        historyAdapter.clearRecords();
    }


    // Dialog with more actions for a history record
    public static class MoreActionsDialog extends DialogFragment implements AdapterView.OnItemClickListener {

        /**
         * Injected in onCreate and used only to load the avatar in onCreateView.
         */
        protected AccountApi account;

        /**
         * The entry travels as a Parcelable argument rather than a field, so the dialog can read
         * it again after being recreated.
         */
        static void show2(CallLogEntry entry, FragmentManager manager){
            dismissExisting(manager);

            Bundle args = new Bundle();
            args.putParcelable("record", entry);

            MoreActionsDialog dialog = new MoreActionsDialog();
            dialog.setArguments(args);

            dialog.show(manager, "more");
        }

        static void dismissExisting(FragmentManager manager) {
            // The tag "more" is the one show2 uses; a null result means no such dialog is
            // currently attached.
            MoreActionsDialog dialog = (MoreActionsDialog)manager.findFragmentByTag("more");
            if(dialog != null) {
                // dismissAllowingStateLoss does not throw if the manager has already saved state,
                // which lets onPause call this unconditionally.
                dialog.dismissAllowingStateLoss();
            }   // else the dialog has already been dismissed probably
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Injection must happen here, before onCreateView reads account.
            super.onCreate(savedInstanceState);

            //inject dependencies
            RemoteControlApplication.component(getContext()).inject(this);
            //setup dialog style
            setStyle(STYLE_NO_TITLE, 0);
        }

        /**
         * Shows the profile's name, phone number and avatar with a list of actions
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            Bundle args = getArguments();

            CallLogEntry entry = args.getParcelable("record");

            Profile profile = entry.profile;


            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_more_actions, null, false);

            TextView nameView = (TextView)view.findViewById(R.id.name);
            TextView phoneView = (TextView)view.findViewById(R.id.phoneNumber);
            ImageView avatarView = (ImageView)view.findViewById(R.id.avatar);
            ListView listView = (ListView)view.findViewById(R.id.list);

            nameView.setText(profile.getDisplayName());
            phoneView.setText(profile.getFormattedPhoneNumber());
            ContactsUtils.loadAvatar(profile, avatarView, account);

            // The order of these three labels must match the switch in onItemClick: call back,
            // ban, remove. The first label names the reversed role, matching the flipped role used
            // there.
            String[] commands = {
                    entry.role == CallDirection2.ACTIVE ? getString(R.string.action_history_ask_help_invert) : getString(R.string.action_history_give_help_invert),
                    getString(R.string.action_ban),
                    getString(R.string.action_remove)
            };
            listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.action_list_item, commands));
            listView.setOnItemClickListener(this);

            return view;
        }

        /**
         * Actions reach the host only when the parent fragment is a HistoryFragment. In every case
         * the dialog dismisses itself afterward.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Fragment parentFragment = getParentFragment();
            if(parentFragment instanceof HistoryFragment) {
                CallLogEntry entry = getArguments().getParcelable("record");
                // Reverses the role: ACTIVE becomes PASSIVE and anything else becomes ACTIVE. For
                // example, tapping item 0 on a PASSIVE entry calls placeCall with ACTIVE.
                CallDirection2 boolRole = entry.role == CallDirection2.ACTIVE ? CallDirection2.PASSIVE : CallDirection2.ACTIVE;
                switch(position) {
                    case 0:
                        ((HistoryFragment)parentFragment).placeCall(entry.profile, boolRole);
                        break;

                    case 1:
                        ((HistoryFragment)parentFragment).banProfile(entry.profile);
                        break;

                    case 2:
                        ((HistoryFragment)parentFragment).deleteRecord(entry);
                        break;
                }
            }

            dismissAllowingStateLoss();
        }
    }

    /**
     * Deletes the profile's records through CallLog.deleteProfileRecords, passing block through.
     * The result is true when the returned count is above zero.
     */
    private static class ProfileHistoryTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private Profile profile;
        private boolean block;

        private ProfileHistoryTask(Context context, Profile profile, boolean block) {
            this.context = context;
            this.profile = profile;
            this.block = block;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return CallLog.deleteProfileRecords(context, profile, block) > 0;
        }
    }

    /**
     * Static, so it holds the context, API and blacklist handed in rather than a reference to the
     * fragment.
     */
    private static class AddBlacklistTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private AccountApi account;
        private Blacklist blacklist;

        private Profile profile;

        private AddBlacklistTask(Context context, AccountApi account, Blacklist blacklist, Profile profile) {
            this.context = context;
            this.profile = profile;
            this.account = account;
            this.blacklist = blacklist;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Auth and API failures are logged and yield false, which onPostExecute tells the user.
            Boolean result = false;
            try {
                // Both the token fetch and the add sit inside the try, so a listed exception from
                // either leaves result false.
                String token = account.getToken();
                blacklist.add2(token, profile);
                result = true;
            } catch (AuthException2 | ApiException | ApiException2 e) {
                LogUtil.logDebugWithThrowable("HistoryFragment", "addBlacklist", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // Runs on the main thread after the background work and uses the context captured
                // when the task was created.
                Toast.makeText(context, R.string.message_generic_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * Implement task to delete history record from data source
     */
    private static class DeleteRecordTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;

        private CallLogEntry entry;
        private boolean block;

        private DeleteRecordTask(Context context, CallLogEntry entry, boolean block) {
            this.context = context;
            this.entry = entry;
            this.block = block;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return CallLog.deleteRecord(context, entry, block);
        }
    }

    /*
     * Draws a divider under every history item
     */
    public static class DividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        public DividerDecoration(Context context, int divider) {
            this.divider = context.getResources().getDrawable(divider);
        }

        /**
         * Draws before the children are drawn. It adds no item offsets, so spacing comes only from
         * the layout itself.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for(int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                // Each divider starts at the child's bottom plus its bottom margin and spans the
                // padded width. For example, bottom 200, margin 0 and intrinsic height 1 give
                // bounds from 200 to 201.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Inner rather than static so it can reach the fragment's recyclerView, emptyView, account,
     * redial and showMoreActions. At most one row is expanded at a time, tracked by
     * expandedPosition.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

        private Context context;

        private Drawable activeBadge;
        private Drawable passiveBadge;

        private List<CallLogEntry> records = Lists.newArrayList();
        /**
         * Index into records of the one expanded row, or NO_POSITION when none is expanded. It is
         * reset by setRecords and by removing the expanded row.
         */
        private int expandedPosition = RecyclerView.NO_POSITION;

        public HistoryAdapter(Context context) {
            this.context = context;

            // Built once per adapter and shared by every row, so binding does not create
            // drawables.
            activeBadge = createBadge(R.color.colorRoleActive);
            passiveBadge = createBadge(R.color.colorRolePassive);
        }

        /**
         * Loads the shared badge shape and tints it with the given color resource using SRC_IN,
         * which keeps the shape and replaces its color.
         */
        private Drawable createBadge(int color) {
            GradientDrawable drawable = (GradientDrawable)context.getResources().getDrawable(R.drawable.role_badge_background);
            drawable.setColorFilter(
                    context.getResources().getColor(color),
                    PorterDuff.Mode.SRC_IN
            );
            return drawable;
        }

        public HistoryViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.history_list_item, parent,false);
            return new HistoryViewHolder(view);
        }

        public void bindHolder(HistoryViewHolder holder, int position) {
            final CallLogEntry entry = records.get(position);

            // Only profiles without a nickname go through the ContactsUtils lookup. clearNicknames
            // resets every nickname to null to force this path on the next bind.
            if(Strings.isNullOrEmpty(entry.profile.nickname)) {
                ContactsUtils.isCached(context, entry.profile);
                LogUtil.logDebugf("HistoryFragment", "update contact name: %s", entry.profile.nickname);
            }

            String name = entry.profile.getDisplayName();
            holder.nameView.setText(name);

            ContactsUtils.loadAvatar(entry.profile, holder.avatarView, account);

            // ACTIVE rows get the active badge and label; any other role gets the passive ones.
            boolean isDirectionRight = entry.role == CallDirection2.ACTIVE;
            holder.roleView.setBackground(isDirectionRight ? activeBadge : passiveBadge);
            holder.roleView.setText(isDirectionRight ? R.string.label_role_active :
                    R.string.label_role_passive);

            // Time of day on the first line and a two-digit-year date on the second, using a new
            // formatter per bind with the default locale and time zone.
            String timeStamp = new SimpleDateFormat("HH:mm\nyy/MM/dd").format(new Date(entry.time));
            holder.timeView.setText(timeStamp);

            // Accepted calls show their duration in the primary color. All other outcomes are
            // colored as missed and get a message: FAIL_MISSED and FAIL_BANNED have their own, and
            // anything else falls back to the generic error.
            if(entry.outcome == CallOutcome.ACCEPT) {
                holder.briefView.setText(formatBrief(context, entry.duration));
                holder.nameView.setTextColor(getResources().getColor(R.color.colorTextPrimary));
            } else {
                holder.nameView.setTextColor(getResources().getColor(R.color.colorTextMissedCall));

                int res = R.string.message_history_fail_error;
                switch(entry.outcome) {
                    case FAIL_MISSED:
                        res = R.string.message_history_fail_missed;
                        break;

                    case FAIL_BANNED:
                        res = R.string.message_history_fail_banned;
                        break;

                }

                holder.briefView.setText(res);
            }

            // Because views are recycled, visibility must be set on every bind; only the row at
            // expandedPosition shows its action bar.
            holder.actionsView.setVisibility(position == expandedPosition ? View.VISIBLE : View.GONE);

            holder.defaultActionButton.setText(entry.role == CallDirection2.ACTIVE ? R.string.action_history_give_help : R.string.action_history_ask_help);

            holder.defaultActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    redial(entry);
                }
            });

            holder.moreActionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreActions(entry);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time rather than captured at bind.
                    // notifyItemRemoved does not rebind the shifted rows, so their bound positions
                    // can be stale.
                    toggleExpanded(indexOfRecord(entry));
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    final int pos = indexOfRecord(entry);

                    // if item is expanded then show more actions on long press
                    if (expandedPosition == pos) {
                        showMoreActions(entry);
                    } // else expand it on long press
                    else {
                        toggleExpanded(pos);
                    }
                    return true;
                }
            });
        }

        /**
         * Trace: with row 2 expanded, tapping row 5 stores 5 and refreshes rows 2 and 5. Tapping
         * row 5 again resets to NO_POSITION and refreshes row 5 alone.
         */
        private void toggleExpanded(int pos) {
            LogUtil.logDebugf("HistoryFragment", "toggleExpandItem: %d -> %d", expandedPosition, pos);
            if(expandedPosition == pos) {
                expandedPosition = RecyclerView.NO_POSITION;

                notifyItemChanged(pos);

            } else {
                int last = expandedPosition;
                expandedPosition = pos;

                if(last >= 0) {
                    notifyItemChanged(last);
                }
                notifyItemChanged(pos);
            }

            // this is a little hack to fully expand bottom item
            int bottomPos = getItemCount() - 1;
            if(expandedPosition == bottomPos) {
                recyclerView.smoothScrollToPosition(bottomPos);
            }
        }

        /**
         * Durations of a minute or more use the long string with whole minutes; shorter ones use
         * the short string with whole seconds. For example, 125000 ms gives 2 minutes, 45000 ms
         * gives 45 seconds, and 0 gives 0 seconds.
         */
        private String formatBrief(Context context, long time) {
            long duration = 0;
            String text = "";
            if(time >= DateUtils.MINUTE_IN_MILLIS) {
                text = context.getString(R.string.message_history_brief_long);
                duration = time / DateUtils.MINUTE_IN_MILLIS;
            } else {
                text = context.getString(R.string.message_history_brief_short);
                duration = time / DateUtils.SECOND_IN_MILLIS;
            }

            return String.format(text, duration);
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Relies on CallLogEntry equality and yields -1 when the entry is no longer in the list.
         */
        private int indexOfRecord(CallLogEntry entry) {
            return records.indexOf(entry);
        }

        /**
         * Expansion is reset because the old index has no meaning in the new list. The entries are
         * copied into the adapter's own list, and the empty state is updated after notifying.
         */
        public void setRecords(List<CallLogEntry> list) {
            expandedPosition = RecyclerView.NO_POSITION;

            records.clear();
            records.addAll(list);

            notifyDataSetChanged();
            updateEmptyState();
        }

        public void clearRecords() {
            records.clear();

            notifyDataSetChanged();
            updateEmptyState();
        }

        /**
         * The index is taken before removal so notifyItemRemoved can animate the correct row. If
         * the removed row was the expanded one, no row stays expanded.
         */
        public void removeRecord(CallLogEntry entry) {
            int pos = indexOfRecord(entry);

            LogUtil.logDebugf("HistoryFragment", "remove: %s on %d", entry, pos);
            records.remove(entry);

            notifyItemRemoved(pos);

            if(pos == expandedPosition) {
                expandedPosition = RecyclerView.NO_POSITION;
            }

            updateEmptyState();
        }

        /**
         * Reads the count through the fragment's historyAdapter field, the same instance that
         * onCreateView attached to the list.
         */
        private void updateEmptyState() {
            if(historyAdapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Changes the shared profile objects in place, then rebinds every row so names are
         * resolved again.
         */
        private void clearNicknames() {
            for(CallLogEntry entry : records) {
                entry.profile.nickname = null;
            }

            notifyDataSetChanged();
        }

        /**
         * Looks up each row's views once at creation so that binding only sets their contents.
         */
        public class HistoryViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private ImageView avatarView;
            private TextView roleView;
            private TextView briefView;
            private TextView timeView;

            private ViewGroup actionsView;
            private Button defaultActionButton;
            private Button moreActionsButton;

            public HistoryViewHolder(View view) {
                super(view);

                nameView = (TextView)view.findViewById(R.id.name);
                avatarView = (ImageView)view.findViewById(R.id.avatar);
                roleView = (TextView)view.findViewById(R.id.role);
                briefView = (TextView)view.findViewById(R.id.brief);
                timeView = (TextView)view.findViewById(R.id.time);

                actionsView = (ViewGroup)view.findViewById(R.id.actions);
                defaultActionButton = (Button)view.findViewById(R.id.defaultAction);
                moreActionsButton = (Button)view.findViewById(R.id.moreActions);
            }
        }

        /**
         * Delegates to bindHolder, which also rebuilds all of the row's click listeners on every
         * bind.
         */
        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * VersionTooLowDialog to show a dialog to remind the user of not supporting
     */
    @SuppressLint("ValidFragment")
    public static class VersionTooLowDialog extends DialogFragment{
        /**
         * Shown by placeCall when a PASSIVE call is attempted below Lollipop. Its positive button
         * has an empty listener and only closes the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogHelper.StyledAlertDialogBuilder builder = new DialogHelper.StyledAlertDialogBuilder(getActivity());
            builder.setTitle(getActivity().getResources().getString(R.string.version_too_low));
            builder.setMessage(getActivity().getResources().getString(R.string.version_too_low_msg));
            builder.setPositiveButton(getActivity().getResources().getString(R.string.version_too_low_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }
    }
}
