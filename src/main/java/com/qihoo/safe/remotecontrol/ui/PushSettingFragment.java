/*
 * Shows the push notification settings screen. Three switches mirror boolean preferences that
 * default to true, and each toggle is written straight back through PrefUtils and into its
 * matching field. The push switch decides whether the vibration and voice switches can be changed.
 * The toolbar's back button pops this fragment through the host RemoteControlActivity, and resume
 * and pause bracket statistics under the page name "page1".
 */
package com.qihoo.safe.remotecontrol.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.qihoo.sdk.report.StatAgent;

public class PushSettingFragment extends Fragment {

    private boolean pushEnabled = false;
    private boolean vibrationEnabled = false;
    private boolean voiceEnabled = false;
    private boolean forceRelayEnabled = false;

    public PushSettingFragment() {
    }

    public static PushSettingFragment newInstance() {
        return new PushSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_push_setting, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.actionbar);
        toolbar.setTitle(R.string.subtitle_tab_profile_push_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RemoteControlActivity) getActivity()).popFragment();
            }
        });

        // get push settings
        pushEnabled = PrefUtils.getBooleanPref(getContext(), "pref_b_enable_push", true);
        // Preferences not yet stored read as true, so on first use every switch shows as on.
        vibrationEnabled = PrefUtils.getBooleanPref(getContext(), "pref_b_enable_vibration", true);
        voiceEnabled = PrefUtils.getBooleanPref(getContext(), "pref_b_enable_voice", true);
        forceRelayEnabled = PrefUtils.getBooleanPref(getContext(), "pref_b_enable_force_relay", true);

        final Switch pushSwitch = (Switch) view.findViewById(R.id.sw_setting_push);

        final Switch vibrationSwitch = (Switch) view.findViewById(R.id.sw_setting_vibration);
        final Switch voiceSwitch = (Switch) view.findViewById(R.id.sw_setting_voice);

        // States are set before any listener is attached, so loading the saved values does not
        // write them back.
        pushSwitch.setChecked(pushEnabled);
        vibrationSwitch.setChecked(vibrationEnabled);
        voiceSwitch.setChecked(voiceEnabled);

        // With push off, the other two switches still show their saved state but cannot be
        // toggled.
        if (!pushEnabled) {
            vibrationSwitch.setEnabled(false);
            voiceSwitch.setEnabled(false);
        }

        // listen
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning push off only disables the other switches; the stored vibration and
                // voice values stay as they were.
                PrefUtils.setBooleanPref(getContext(), "pref_b_enable_push", isChecked);

                pushEnabled = isChecked;
                vibrationSwitch.setEnabled(isChecked);
                voiceSwitch.setEnabled(isChecked);
            }
        });

        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written immediately on each toggle; nothing else in this fragment writes this
                // preference.
                PrefUtils.setBooleanPref(getContext(), "pref_b_enable_vibration", isChecked);

                vibrationEnabled = isChecked;
            }
        });

        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.setBooleanPref(getContext(), "pref_b_enable_voice", isChecked);

                voiceEnabled = isChecked;
            }
        });

        // consume all touch events on the root view
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps taps from reaching views that lie beneath this
                // screen.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatAgent.onResume(getContext());
        // Paired with onPageEnd in onPause, so each resumed period is reported once under this
        // page name.
        StatAgent.onPageStart(getContext(), "page1");

    }

    @Override
    public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());
        StatAgent.onPageEnd(getContext(), "page1");
    }
}
