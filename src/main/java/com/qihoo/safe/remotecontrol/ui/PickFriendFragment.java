/*
 * Lets the user choose a peer for a remote-control call from up to three recent call-log entries,
 * from the phone contacts, or by entering a number, and then opens the call screen. onCreateView
 * reads the requester flag and binds the views, and setupViews starts an Rx query of recent calls
 * whose entries fill the recent slots one at a time. A contact pick comes back through
 * onActivityResult, which sets pendingContactPick and calls fetchStatus; that flag later decides
 * whether onProfileActive places the call at once or asks first. placeCall checks for an active
 * session, a self-call, the blacklist and the audio state before starting InitialCallActivity and
 * reporting the source.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.collect.Maps;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.activity.CallPickPhoneContactActivity;
import com.qihoo.safe.remotecontrol.activity.InitialCallActivity;
import com.qihoo.safe.remotecontrol.blacklist.BlacklistChecker;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection2;
import com.qihoo.safe.remotecontrol.history.CallLog.CallLogEntry;
import com.qihoo.safe.remotecontrol.util.AudioStatus;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.sdk.report.StatAgent;
import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The requester flag chooses the role: true gives the ask-for-help titles and PASSIVE call
 * direction, false gives the ask-to-help titles and ACTIVE.
 */
public class PickFriendFragment extends BaseInviteFragment {
    private static final String TAG = PickFriendFragment.class.getSimpleName();

    /**
     * Kept so onDestroyView can stop the recent-calls query after the view it fills has gone.
     */
    private Subscription recentSubscription;
    private boolean requester;
    /**
     * True only from a successful contact pick until the next onProfileActive or showInviteDialog
     * call, so the confirmation dialog is skipped only for that pick.
     */
    private boolean pendingContactPick;

    /**
     * Slot order matters: entry i of recentRecords is always drawn into recentContacts.get(i).
     */
    @Bind({R.id.recent_contact1, R.id.recent_contact2, R.id.recent_contact3})
    List<LinearLayout> recentContacts;

    @Bind(R.id.orDivider)
    View orDivider;
    @Bind(R.id.picknumber)
    View buttonPickNumber;
    @Bind(R.id.pickcontact)
    View buttonPickContact;
    @Bind(R.id.picknumberText)
    TextView buttonPickNumberText;
    @Bind(R.id.pickcontactText)
    TextView buttonPickContactText;
    @Bind(R.id.actionbar)
    Toolbar toolbar;

    @Bind(R.id.recent_contacts_layout)
    LinearLayout recentLayout;

    @Bind(R.id.no_recent_contacts)
    View noRecent;

    @Bind(R.id.picfriend_desc)
    TextView descPickfriend;

    /**
     * Parallel to recentContacts by index. It never grows past recentContacts.size(), because
     * addRecentEntry checks the size before adding.
     */
    private List<CallLogEntry> recentRecords = new ArrayList<CallLogEntry>();

    /**
     * The flag goes into the arguments bundle so it survives fragment recreation and onCreateView
     * can read it back.
     */
    public static PickFriendFragment newInstance(boolean requester){

        PickFriendFragment fragment = new PickFriendFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("requester", requester);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Assumes arguments were set by newInstance; without them getArguments() returns
        // null.
        requester = getArguments().getBoolean("requester");
        View view = inflater.inflate(R.layout.fragment_pick_friend, container, false);
        ButterKnife.bind(this, view);
        // If the token cannot be read, onFailure runs but setup still continues, so the views are
        // configured either way.
        try {
            token = account.getToken();
        } catch (AuthException2 | ApiException e) {
            onFailure();
        }
        setupViews();
        // Consume touches so they do not reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        StatAgent.onResume(getContext());
        StatAgent.onPageStart(getContext(), "page1");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());
        StatAgent.onPageEnd(getContext(), "page1");
    }

    @Override
    protected void showInviteDialog(Profile peer) {
        super.showInviteDialog(peer);
        // A pending pick that ends in the invite dialog instead of onProfileActive must not make
        // the next onProfileActive skip its dialog.
        pendingContactPick = false;
    }

    @Override
    protected void onProfileActive(final Profile profile) {

        // After a contact pick, the user has already chosen this peer, so the call is placed
        // directly. Any other activation, such as one started from a typed number, first asks
        // through the help dialog.
        if (pendingContactPick) {
            placeCall(profile);
            pendingContactPick = false;
        }else{
            DialogHelper.showAskHelpDialog(getContext(), profile, requester, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    placeCall(profile);
                }
            });
        }
    }

    @Override
    protected void onFinished() {
        // Runs when the base class reports completion, so the user can pick again.
        enablePickButtons();
    }

    private void enablePickButtons() {
        buttonPickContact.setEnabled(true);
        buttonPickNumber.setEnabled(true);
    }

    /**
     * Shown when the chosen peer's number equals the user's own; its only button just dismisses
     * the dialog.
     */
    @SuppressLint("ValidFragment")
    public static class DenyDialogFragment extends android.app.DialogFragment{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            DialogHelper.StyledAlertDialogBuilder builder = new DialogHelper.StyledAlertDialogBuilder(getActivity());
            builder.setTitle(getActivity().getResources().getString(R.string.deny_msg_title));
            builder.setMessage(getActivity().getResources().getString(R.string.deny_msg_title_msg));
            builder.setPositiveButton(getActivity().getResources().getString(R.string.deny_msg_title_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }
    }

    /**
     * The guards run in order and each returns early: an active session shows a dialog, a
     * self-call shows DenyDialogFragment, a blacklist refusal returns silently, and audio status 1
     * or 2 shows a toast. Only a profile that passes every check starts InitialCallActivity.
     */
    private void placeCall(Profile profile) {

        if (remoteAvailability.isActive()) {
            DialogHelper.showAlreadySessionDialog(getContext());
            return;
        }
        try {
            // Numbers are compared in formatted form, so two spellings of the same number still
            // match. If the own profile cannot be read, AuthException2 leads to onFailure and no
            // call.
            if(account.getProfile().getFormattedPhoneNumber().equals(profile.getFormattedPhoneNumber())) {

                android.app.DialogFragment denyMsgDialog = new DenyDialogFragment();
                denyMsgDialog.show(getActivity().getFragmentManager(), "denydial");
                return;
            }
        } catch (AuthException2 e1) {
            e1.printStackTrace();
            onFailure();
            return;
        }

        if (!BlacklistChecker.checkAllowed(getActivity(), blacklistManager, profile)) {
            return;
        }

        int ret = AudioStatus.getStatus();
        // Any status other than 1 or 2 lets the call go ahead; the duration 0 is
        // Toast.LENGTH_SHORT.
        if (ret == 1) {
            Toast.makeText(getActivity(), com.qihoo.safe.remotecontrol.R.string.no_voice_resource, 0).show();
            return;
        }else if (ret == 2) {
            Toast.makeText(getActivity(), com.qihoo.safe.remotecontrol.R.string.toast_audio_not_allow, 0).show();
            return;
        }
        Intent intent = new Intent(getContext(), InitialCallActivity.class);
        intent.putExtra("requester", requester);
        intent.putExtra("profile", (Parcelable) profile);
        startActivity(intent);
        // The report is sent after the activity starts and reads source, which the click handler
        // set before calling placeCall.
        recordCallReport();

    }

    /**
     * Maps source to an event name and returns without reporting for any other value. For example,
     * with source Contact and requester true, it sends CALL_FROM_CONTACT with role PASSIVE and
     * count 1.
     */
    private void recordCallReport() {
        String action = null;
        switch (source) {
            case Recent:
                action = "CALL_FROM_RECENT";
                break;

            case Number:
                action = "CALL_FROM_NUMBER";
                break;

            case Contact:
                action = "CALL_FROM_CONTACT";
                break;

            default:
                return;
        }
        HashMap<String, String> eventValue = Maps.newHashMap();
        eventValue.put("role", requester ? CallDirection2.PASSIVE.name() : CallDirection2.ACTIVE.name());
        FeedbackReporter.onEvent(getContext(), action, eventValue, 1);
    }

    private void setupViews() {
        // Both the toolbar title and the description text follow requester, so a helper and a
        // helpee see different wording on the same layout.
        toolbar.setTitle(requester ? R.string.action_ask_for_help : R.string.action_ask_to_help);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            // The host activity is cast to RemoteControlActivity, so this fragment works only
            // inside that activity.
            @Override
            public void onClick(View v) {
                ((RemoteControlActivity) getActivity()).popFragment();
            }
        });

        descPickfriend.setText(requester ? R.string.title_recent_helper : R.string.title_recent_helpee);

        TextDrawable contactButtonIcon = IconFontUtil.createSmallIconDrawable(getContext(), R.string.ic_friends, getContext().getResources().getColor(R.color.colorTextPrimaryInverse));
        buttonPickContactText.setCompoundDrawablesWithIntrinsicBounds(contactButtonIcon, null, null, null);
        TextDrawable dialButtonIcon = IconFontUtil.createSmallIconDrawable(getContext(), R.string.ic_dial, getContext().getResources().getColor(R.color.colorTextPrimaryInverse));
        buttonPickNumberText.setCompoundDrawablesWithIntrinsicBounds(dialButtonIcon, null, null, null);

        // Visibility is first set from whatever recentRecords already holds. Each entry that
        // arrives later calls updateRecentVisibility again.
        loadRecentContacts();
        updateRecentVisibility();

    }

    private void loadRecentContacts() {

        // The query asks for at most recentContacts.size() entries, which is 3, in the role's
        // direction, and delivers them on the main thread. Each list first clears recentRecords
        // and is then split into single entries for the callback; a list of two entries clears the
        // records, then fills slots 0 and 1.
        recentSubscription = CallLog.queryRecent(getContext(), recentContacts.size(), requester?CallDirection2.PASSIVE:CallDirection2.ACTIVE)
                .compose(RxUtils.observeOnMain())
                .flatMapIterable(new Func1<List<CallLogEntry>, List<CallLogEntry>>() {
                    @Override
                    public List<CallLogEntry> call(List<CallLogEntry> callLogEntries) {

                        recentRecords.clear();
                        return callLogEntries;
                    }

                })
                .subscribe(createRecentCallback(), errorHandler());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing keeps late query results from touching views that unbind has already
        // cleared.
        if (recentSubscription != null) {
            recentSubscription.unsubscribe();
            recentSubscription = null;
        }
    }

    @OnClick(R.id.picknumber)
    public void onPickNumber() {
        // Source is set before leaving so recordCallReport logs CALL_FROM_NUMBER if that path ends
        // in placeCall.
        source = ContactSource.Number;
        ((RemoteControlActivity) getActivity()).showPickNumberFragment(requester, null);
    }

    @OnClick(R.id.pickcontact)
    public void onPickContact() {
        source = ContactSource.Contact;
        Intent intent = new Intent(getContext(), CallPickPhoneContactActivity.class);
        intent.putExtra("requester", requester);
        // Request code 1 is the only code onActivityResult accepts.
        startActivityForResult(intent, 1);
    }

    private void updateRecentVisibility() {

        // With no records, the list and divider are hidden and the empty-state view is shown;
        // otherwise the reverse, after setting each slot's visibility.
        if (recentRecords.isEmpty()) {

            recentLayout.setVisibility(View.GONE);
            orDivider.setVisibility(View.GONE);
            noRecent.setVisibility(View.VISIBLE);

        } else {

            updateRecentContactViews();

            recentLayout.setVisibility(View.VISIBLE);
            orDivider.setVisibility(View.VISIBLE);
            noRecent.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one slot per record and hides the rest. For example, two records with three slots show
     * slots 0 and 1 and hide slot 2.
     */
    private void updateRecentContactViews() {

        for (int i = 0; i < recentRecords.size(); i++) {
            recentContacts.get(i).setVisibility(View.VISIBLE);
        }
        for (int i = recentRecords.size(); i < recentContacts.size(); i++) {
            recentContacts.get(i).setVisibility(View.GONE);
        }
    }

    private Action1<CallLogEntry> createRecentCallback() {

        return new Action1<CallLogEntry>() {
            @Override
            public void call(CallLogEntry callLogEntry) {
                addRecentEntry(callLogEntry);
            }

            public void addRecentEntry(final CallLogEntry entry) {

                // Entries beyond the slot count are dropped. The next free slot index equals the
                // current record count, so binding happens before the add.
                if (recentRecords.size() < recentContacts.size()) {

                    final LinearLayout recentContact = recentContacts.get(recentRecords.size());
                    bindRecentContact(recentContact, entry);
                    recentRecords.add(entry);
                    updateRecentVisibility();
                }
            }
        };
    }

    /**
     * Tags the slot with the formatted number, shows the stored display name at once, and replaces
     * it with the resolved name when the background lookup finishes.
     */
    private void bindRecentContact(final LinearLayout layout, final CallLogEntry entry) {

        layout.setTag(entry.profile.getFormattedPhoneNumber());
        layout.setVisibility(View.VISIBLE);
        final String displayName = entry.profile.getDisplayName();

        final TextView view = (TextView) layout.findViewById(R.id.contact_name);
        view.setText(displayName);

        // Clicks go through RxUtils.debounce500, and the source is set to Recent before
        // placeCall so the report reads CALL_FROM_RECENT.
        RxView
                .clicks(layout)
                .compose(RxUtils.debounce500())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Source must be Recent before placeCall, because placeCall ends by
                        // reporting from it.
                        source = ContactSource.Recent;
                        PickFriendFragment.this.placeCall(entry.profile);
                    }
                }, RxUtils.logErrorAction());

        // Resolve the contact name and avatar off the main thread, then show the name
        Observable.just(entry.profile)
                .compose(RxUtils.subscribeOnIo())
                .map(new Func1<Profile, String>() {
                    @Override
                    public String call(Profile profile) {
                        // Runs on the IO scheduler; the returned display name goes back to the
                        // main thread for the text update.
                        ContactsUtils.isCached(getContext(), profile);
                        ImageView avatarImageView = (ImageView) layout.findViewById(R.id.contact_avatar);
                        ContactsUtils.loadAvatar(entry.profile, avatarImageView, account);

                        return profile.getDisplayName();
                    }
                })
                .compose(RxUtils.observeOnMain())
                .subscribe(new Action1<String>() {

                    @Override
                    public void call(String displayName) {
                        view.setText(displayName);
                    }
                }, RxUtils.logErrorAction());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1 with RESULT_OK is handled; a cancelled pick or a result without a
        // contact profile does nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            Profile profile = (Profile) data.getParcelableExtra("contact");
            if (profile != null) {
                // Set before fetchStatus so that onProfileActive calls placeCall directly
                // instead of showing the dialog.
                pendingContactPick = true;
                fetchStatus(profile);
            }
        }
    }
}
