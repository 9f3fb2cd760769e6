package com.qihoo.sdk.report.model;

import android.content.Context;

import com.qihoo.sdk.report.common.SessionStore;

import java.util.HashMap;

/**
 * One custom event, stamped with its time and session when it is made.
 */
public class EventRecord {
    public final String name;
    public final String label;
    public final HashMap params;
    public final int value;
    /** Duration in milliseconds, or null. */
    public final Long duration;
    public final long time;
    public final String session;

    public EventRecord(String name, String label, HashMap params, int value, Long duration, Context context) {
        this.name = name;
        this.label = label;
        this.params = params;
        this.value = value;
        this.duration = duration;
        this.time = System.currentTimeMillis();
        this.session = SessionStore.getSessionKey(context);
    }
}
