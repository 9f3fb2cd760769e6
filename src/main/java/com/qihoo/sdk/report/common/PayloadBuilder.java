package com.qihoo.sdk.report.common;

import android.content.Context;

import com.qihoo.sdk.report.model.EventRecord;

import org.json.JSONObject;

/**
 * JSON of the records the SDK stores: SDK error reports and custom events.
 */
public class PayloadBuilder {
    /**
     * An SDK error report: the error text, its label and the time and version it happened in.
     */
    public static JSONObject buildPayload(String event, Context context, String label) {
        JSONObject payload = new JSONObject();
        JsonUtils.putField(payload, "error", event);
        JsonUtils.putField(payload, "label", label);
        JsonUtils.putField(payload, "ts", System.currentTimeMillis());
        JsonUtils.putField(payload, "vn", ReportUtils.getVersionName(context));
        return payload;
    }

    public static JSONObject buildPayload(EventRecord record) {
        JSONObject payload = new JSONObject();
        JsonUtils.putField(payload, "id", record.name);
        JsonUtils.putField(payload, "label", record.label);
        if (record.params != null) {
            JsonUtils.putField(payload, "params", new JSONObject(record.params));
        }
        JsonUtils.putField(payload, "value", record.value);
        JsonUtils.putField(payload, "duration", record.duration);
        JsonUtils.putField(payload, "ts", record.time);
        JsonUtils.putField(payload, "session", record.session);
        return payload;
    }
}
