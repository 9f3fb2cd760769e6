/*
 * Shows the two choices offered before a call, helping someone or asking for help, and passes each
 * tap to the host activity's friend picker unless a session is already active. The injected
 * CallController answers that check on every tap. Three flags drive page-view reporting to
 * StatAgent: created decides whether visibility hints count, visibleToUser lets onResume and
 * onPause report, and pageReported pairs each onPageStart with exactly one onPageEnd. Asking for
 * help requires Lollipop or later; older devices get a version dialog instead.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.webrtc.CallController;
import com.qihoo.sdk.report.StatAgent;

/**
 * The navigation ui before calling
 * webrtc 通话前的一些ui
 *
 */
public class AssistantFragment extends Fragment {
    /**
     * Set by AssistantFragmentMembersInjector when onCreateView injects; both click handlers call
     * isActive() on it, so it must be injected before the first click.
     */
    CallController userState;

    /**
     * Becomes true in onCreate; setUserVisibleHint drops any hint that arrives before then,
     * leaving visibleToUser false.
     */
    protected boolean created = false;
    /**
     * Last visibility hint received after creation; onResume and onPause only touch page reporting
     * while this is true.
     */
    protected boolean visibleToUser = false;
    /**
     * Guards against double reporting, e.g. a true hint followed by onResume calls startPageReport
     * twice but sends one onPageStart.
     */
    protected boolean pageReported = false;

    @SuppressLint("ValidFragment")
    public static class VersionTooLowDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            DialogHelper.StyledAlertDialogBuilder builder
                    = new DialogHelper.StyledAlertDialogBuilder(getActivity());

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection happens on every view creation and fills userState before any listener below
        // can run.
        RemoteControlApplication.component(getContext()).inject(this);

        View root = inflater.inflate(R.layout.fragment_assistant, container, false);//getting xml code

        // Display metrics are read but not used
        getResources();
        DisplayMetrics m = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(m);

        // Setup clicks
        root.findViewById(R.id.i_help_who).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An active session blocks a new flow; the user gets the
                        // already-in-session dialog instead.
                        if (userState.isActive()) {
                            DialogHelper.showAlreadySessionDialog(getContext());
                        } else {
                            onHelpWhoClicked(v);
                        }
                    }
                }
        );
        root.findViewById(R.id.who_help_me).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userState.isActive()) {
                            DialogHelper.showAlreadySessionDialog(getContext());
                        } else {
                            onWhoHelpMeClicked(v);
                        }
                    }
                }
        );

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touches so they do not reach the views underneath
                return true;
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the fragment ready to accept visibility hints.
        created = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // StatAgent
        StatAgent.onResume(getContext());

        // A fragment resumed while hidden, such as an off-screen page, is not reported as a page
        // start.
        if ( visibleToUser ) {
            startPageReport();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // StatAgent
        StatAgent.onPause(getContext());

        // Mirrors onResume, so a page start reported on resume gets its end on pause.
        if ( visibleToUser ) {
            stopPageReport();
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <p>This is not called when {@link #onResume} or {@link #onPause} of
     * the fragment is called.
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Before onCreate the hint is passed to the superclass only and no reporting happens.
        if ( created ) {
            visibleToUser = isVisibleToUser;

            if ( isVisibleToUser ) {
                startPageReport();
            } else {
                stopPageReport();
            }
        }
    }

    /**
     * Sends onPageStart only when no start is outstanding.
     */
    public void startPageReport() {
        if ( !pageReported ) {
            StatAgent.onPageStart(getActivity(), "AssistantFragment");
            pageReported = true;
        }
    }

    /**
     * Sends onPageEnd only when a start is outstanding, then clears the flag so the next start
     * reports again.
     */
    public void stopPageReport() {
        if ( pageReported ) {
            StatAgent.onPageEnd(getActivity(), "AssistantFragment");
            pageReported = false;
        }
    }

    private void startAssistantFlow(boolean helpMe) {
        // Assumes the host is RemoteControlActivity; any other host throws ClassCastException
        // here.
        RemoteControlActivity activity = (RemoteControlActivity) getActivity();
        // helpMe true means the user is asking for help; false means the user offers help.
        activity.showPickFriendFragment(helpMe);
    }

    public void onHelpWhoClicked(View helpWhoView) {
        startAssistantFlow(false);
    }

    public void onWhoHelpMeClicked(View helpMeView) {
        // Only Lollipop and later start the flow; older versions see VersionTooLowDialogFragment
        // under the tag "versiontoolow".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startAssistantFlow(true);
        } else {
            final VersionTooLowDialogFragment frag = new VersionTooLowDialogFragment();
            frag.show(getActivity().getFragmentManager(), "versiontoolow");
        }
    }
}
