/*
 * Carries one decoded server frame: its op, string attributes from key:value payload lines, and
 * any push records, filled by MessageInputStream and read by callers.
 */
package com.melvirex.election.connect.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerReply {
    private final short op;
    /**
     * Repeated keys keep the last value put.
     */
    private Map<String, String> attributes = new HashMap<String, String>();
    private final List<PushMessage> messages = new ArrayList<PushMessage>();

    public ServerReply(short op) {
        this.op = op;
    }

    public short getOp() {
        return op;
    }

    public void putAttribute(String key, String value) {
        this.attributes.put(key, value);
    }

    public String getAttribute(String key) {
        return this.attributes.get(key);
    }

    protected void addMessage(PushMessage msg) {
        this.messages.add(msg);
    }

    public List<PushMessage> getMessages() {
        return this.messages;
    }
}
