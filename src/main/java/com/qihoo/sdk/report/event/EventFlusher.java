package com.qihoo.sdk.report.event;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.dispatch.ReportDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The events EventSender has taken but not yet stored. flush moves them all into the upload
 * queue and runs the report policy once, after the last one.
 */
public class EventFlusher {
    private static final List<Object[]> buffer = new ArrayList<Object[]>();

    public static void add(JSONObject event, StatAgent.UploadLevel level) {
        synchronized (buffer) {
            buffer.add(new Object[]{event, level});
        }
    }

    public static void flush(Context context) {
        List<Object[]> events;
        synchronized (buffer) {
            events = new ArrayList<Object[]>(buffer);
            buffer.clear();
        }
        for (int i = 0; i < events.size(); i++) {
            ReportDispatcher.reportEvent(context, (JSONObject) events.get(i)[0], i == events.size() - 1,
                    (StatAgent.UploadLevel) events.get(i)[1]);
        }
    }
}
