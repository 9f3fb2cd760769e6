package com.qihoo.sdk.report.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts that never throw: a JSONException (such as a NaN number) leaves the object unchanged.
 */
public class JsonUtils {
    /**
     * Puts the value as it is; a null value removes the key.
     */
    public static void putField(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            ReportUtils.logDebug("JsonUtils", key + ":" + e.getMessage());
        }
    }

    /**
     * Puts the value only when it is set: null and empty text are left out.
     */
    public static void putValue(JSONObject object, String key, Object value) {
        if (value != null && value.toString().length() > 0) {
            putField(object, key, value);
        }
    }
}
