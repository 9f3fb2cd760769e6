package com.ericsson.research.owr.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the OpenWebRTC SDK's JSEP conversion of ICE candidates (native library, served by
 * no registry): {"candidate": "candidate:1 1 tcp 1 address port typ relay", "sdpMid",
 * "sdpMLineIndex"}.
 */
public class RtcCandidates {
    /** SDP names of the candidate types, in CandidateType order. */
    private static final List<String> TYPES = Arrays.asList("host", "srflx", "prflx", "relay");

    public static JSONObject toJsep(RtcCandidate candidate) throws JSONException {
        return new JSONObject()
                .put("candidate", "candidate:1 1 tcp 1 " + candidate.address + " " + candidate.port
                        + " typ " + TYPES.get(candidate.type.ordinal()))
                .put("sdpMid", "")
                .put("sdpMLineIndex", 0);
    }

    /** Returns null for anything that is not a candidate line. */
    public static RtcCandidate fromJsep(JSONObject json) {
        String[] fields = json == null ? new String[0] : json.optString("candidate").split(" ");
        if (fields.length < 8 || !fields[0].startsWith("candidate:") || !fields[6].equals("typ")
                || !TYPES.contains(fields[7])) {
            return null;
        }
        try {
            return new RtcCandidate(RtcCandidate.CandidateType.values()[TYPES.indexOf(fields[7])], fields[4],
                    Integer.parseInt(fields[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
