package com.qihoo.sdk.report.event;

import com.qihoo.sdk.report.StatAgent;

import org.json.JSONObject;

/**
 * One record of the upload queue: its id in the store, its type ("session", "event",
 * "exception", "activity", "terminate"), an optional name it is grouped under (the session key),
 * its JSON and its upload level.
 */
public class ReportItem {
    public final String id;
    public final String type;
    public final String name;
    public final JSONObject data;
    public final StatAgent.UploadLevel level;

    public ReportItem(String id, String type, String name, JSONObject data, StatAgent.UploadLevel level) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.data = data;
        this.level = level;
    }
}
