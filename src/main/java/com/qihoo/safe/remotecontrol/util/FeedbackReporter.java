/*
 * Gates analytics events behind a user preference. init reads the "pref_b_enable_feedback_plan"
 * flag from the shared preference file and registers a listener that keeps the static flag
 * current. Each onEvent overload logs the event and forwards it to StatAgent only while that flag
 * is true. Until init runs, the flag stays false, so every event is dropped.
 */
package com.qihoo.safe.remotecontrol.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.sdk.report.StatAgent;

import java.util.HashMap;

public class FeedbackReporter {
    private static final String TAG = FeedbackReporter.class.getSimpleName();
    /**
     * Read by every onEvent call. It is false until init runs, and afterwards the listener updates
     * it whenever the preference changes.
     */
    private static boolean feedbackEnabled = false;

    public static void init(Context context) {
        feedbackEnabled = PrefUtils.getBooleanPref(context, "pref_b_enable_feedback_plan",
                false);

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("pref_b_enable_feedback_plan")) {
                    feedbackEnabled = prefs.getBoolean("pref_b_enable_feedback_plan", false);
                }
            }
        };

        PrefUtils.registerPrefListener(context, preferenceListener);
    }

    /**
     * Kept in a static field because SharedPreferences holds registered listeners only weakly.
     * Without this strong reference the listener could be garbage collected, and flag changes
     * would stop arriving.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public static void onEvent(Context context, String event, int eventValue) {
        if (feedbackEnabled) {
            LogUtil.logInfof(TAG, "onEvent %s:%d", event, eventValue);
            StatAgent.reportEventWithValue(context, event, eventValue);
        }
    }

    public static void onEvent(Context context, String event, String label, int eventValue) {
        if (feedbackEnabled) {
            LogUtil.logInfof(TAG, "onEvent %s:%d (%s)", event, eventValue, label);
            StatAgent.reportEventWithLabel(context, event, label, eventValue);
        }
    }

    public static void onEvent(Context context, String event, HashMap map, int eventValue) {
        if(feedbackEnabled) {
            LogUtil.logInfof(TAG, "onEvent %s:%d (%s)", event, eventValue, map.toString());
            StatAgent.reportEventWithParams(context, event, map, eventValue);
        }
    }
}
