package com.ericsson.research.owr.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the OpenWebRTC SDK's JSEP conversion of session descriptions (native library,
 * served by no registry): {"type": "offer"|"answer", "sdp": text}.
 */
public class SessionDescriptions {
    public static JSONObject toJsep(SessionDescription description) throws JSONException {
        return new JSONObject().put("type", description.type.name().toLowerCase()).put("sdp", description.sdp);
    }

    public static SessionDescription fromJsep(JSONObject json) throws InvalidDescriptionException {
        if (json == null || !json.has("sdp")) {
            throw new InvalidDescriptionException();
        }
        try {
            return new SessionDescription(SessionDescription.Type.valueOf(json.optString("type").toUpperCase()),
                    json.optString("sdp"));
        } catch (IllegalArgumentException e) {
            throw new InvalidDescriptionException();
        }
    }
}
