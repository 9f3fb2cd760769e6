package com.qihoo.sdk.report.common;

import android.content.Context;

import com.qihoo.sdk.report.dispatch.ReportDispatcher;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sessions: a resume more than 30 seconds after the last pause starts a new one. Keeps the
 * session key, the session counters (TotalSession, TodaySession), the versions of this and the
 * previous session (LastVersion) and the time spent in the current session.
 */
public class SessionStore {
    private static final long SESSION_TIMEOUT = 30 * 1000;

    public static synchronized String getSessionKey(Context context) {
        String key = PreferenceHelper.getString(context, "SessionKey", null);
        if (key == null) {
            key = ReportUtils.generateUniqueId();
            PreferenceHelper.putString(context, "SessionKey", key);
        }
        return key;
    }

    /**
     * Adds the time spent on one screen to the current session.
     */
    public static synchronized void saveDuration(Context context, String session, long duration) {
        ReportUtils.logDebug("Session", session + ":" + duration);
        PreferenceHelper.putLong(context, "SessionDuration",
                PreferenceHelper.getLong(context, "SessionDuration", 0) + duration);
    }

    public static void saveTimestamp(Context context, long time) {
        PreferenceHelper.putLong(context, "LastPauseTime", time);
    }

    /**
     * True when a new session starts now, so its launch data is still to be sent. The ended
     * session, if any, is stored as a "terminate" record with its key, duration and end time.
     */
    public static synchronized boolean hasPendingSession(Context context) {
        long lastPause = PreferenceHelper.getLong(context, "LastPauseTime", 0);
        long now = System.currentTimeMillis();
        boolean hasSession = PreferenceHelper.getString(context, "SessionKey", null) != null;
        if (hasSession && lastPause > 0 && now - lastPause <= SESSION_TIMEOUT) {
            return false;
        }
        if (hasSession && lastPause > 0) {
            JSONObject ended = new JSONObject();
            try {
                ended.put("session", getSessionKey(context));
                ended.put("duration", PreferenceHelper.getLong(context, "SessionDuration", 0));
                ended.put("end_millis", lastPause);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ReportDispatcher.reportTerminate(context, ended);
        }
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date(now));
        long todaySessions = today.equals(PreferenceHelper.getString(context, "SessionDay", null))
                ? PreferenceHelper.getLong(context, "TodaySession", 0) : 0;
        PreferenceHelper.putString(context, "SessionDay", today);
        PreferenceHelper.putLong(context, "TodaySession", todaySessions + 1);
        PreferenceHelper.putLong(context, "TotalSession", PreferenceHelper.getLong(context, "TotalSession", 0) + 1);
        PreferenceHelper.putLong(context, "SessionDuration", 0);
        PreferenceHelper.putString(context, "SessionKey", ReportUtils.generateUniqueId());
        String version = ReportUtils.getVersionName(context);
        PreferenceHelper.putString(context, "LastVersion",
                PreferenceHelper.getString(context, "SessionVersion", version));
        PreferenceHelper.putString(context, "SessionVersion", version);
        return true;
    }
}
