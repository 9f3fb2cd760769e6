/*
 * Builds one outgoing frame at a time. Each build method formats a text payload of
 * newline-separated key:value lines and stores the encoded bytes, replacing any earlier frame;
 * getData then returns them. Every frame starts with version 5 and the op code as Utils2 shorts. A
 * 2-byte payload length and the payload follow only when the payload is non-empty, and buildSend
 * also appends a length-prefixed binary body.
 */
package com.melvirex.election.connect.message;

import com.net.common.Logger;
import com.net.common.Utils2;

public class OutMessage {
    private final short version;
    private final short headerLength;

    private byte[] data;

    public OutMessage() {
        this.version = 5;
        this.headerLength = 4;
    }

    public void buildInit(int network, long timestamp) {
        StringBuilder pl = new StringBuilder();
        // Example: network 1 and timestamp 5 give the lines net:1 and ts:5, ten bytes, which
        // encode as a 16-byte frame.
        pl.append("net:").append(network).append("\nts:").append(timestamp);

        Logger.debug("OutMessage", "setup init message, pl: " + pl);

        data = encodeHeader((short) 0x0F, pl.toString());
    }

    public void buildPing() {
        StringBuilder pl = new StringBuilder();

        Logger.debug("OutMessage", "setup ping message, pl: " + pl);
        // The builder stays empty, so a ping is just the 4-byte header.
        data = encodeHeader((short) 0x00, pl.toString());
    }

    public void buildBind(String userId, String appId, long ts) {
        StringBuilder pl = new StringBuilder();
        // t carries ts divided by 1000 with integer division, e.g. 1234567 becomes 1234.
        pl.append("u:").append(userId).append("@").append(appId).append("\n")
                .append("t:").append(ts / 1000);

        Logger.debug("OutMessage", "setup bind message, pl: " + pl);

        data = encodeHeader((short) 0x02, pl.toString());
    }

    public void buildUnbind(String userId, String appId) {
        StringBuilder pl = new StringBuilder();
        pl.append("u:").append(userId).append("@").append(appId);

        Logger.debug("OutMessage", "setup unbind message, pl: " + pl);
        data = encodeHeader((short) 0x05, pl.toString());
    }

    public void buildAck(String ack) {
        StringBuilder pl = new StringBuilder();
        pl.append(ack);

        Logger.debug("OutMessage", "setup ack message, pl: " + pl);
        data = encodeHeader((short) 0x04, pl.toString());
    }

    public void buildSend(int ack, String appId, int messageLength, byte[] message) {
        StringBuilder pl = new StringBuilder();

        pl.append("ack:").append(ack).append("\n").append("app:").append(appId);

        Logger.debug("OutMessage", "setup send message, pl: " + pl + ", pll:" + pl.length() +
                ", bodyLength:" + messageLength +
                ", body array length: " + (message == null ? 0 : message.length));

        // messageLength is only logged; the body length comes from the array itself.
        data = encodeWithBody((short) 13, pl.toString(), message);
    }

    public byte[] getData() {
        return data;
    }

    private byte[] encodeHeader(short op, String pl) {
        byte[] data = null;

        // Length is counted in bytes of the platform default charset, matching the getBytes call
        // that later copies the payload.
        short pll = (short) pl.getBytes().length;

        byte[] version = Utils2.shortToBytes(this.version);
        byte[] hl = Utils2.shortToBytes(op);
        byte[] pll_b = null;

        int index = 0;

        // Size is 4 header bytes plus the payload, plus 2 for the length field when the payload is
        // non-empty; an empty payload gets no length field at all.
        int size = 4 + pll;
        if (pll > 0) {
            pll_b = Utils2.shortToBytes(pll);
            size = size + 2;
        }

        data = new byte[size];

        int i = 0;
        while (i < version.length) {
            data[index++] = version[i++];
        }

        i = 0;
        while (i < hl.length) {
            data[index++] = hl[i++];
        }

        if (pll > 0) {
            i = 0;
            while (i < pll_b.length) {
                data[index++] = pll_b[i++];
            }
            byte[] pl_b = pl.getBytes();
            i = 0;
            while (i < pl_b.length) {
                data[index++] = pl_b[i++];
            }
        }

        return data;
    }

    private byte[] encodeWithBody(short op, String pl, byte[] message) {
        byte[] data = null;
        short pll = (short) pl.getBytes().length;
        // message is read directly, so it must be non-null even when empty.
        int l = message.length;

        byte[] version = Utils2.shortToBytes(this.version);
        byte[] hl = Utils2.shortToBytes(op);
        byte[] pll_b = null;
        byte[] bdl_b = null;
        byte[] bml_b = null;

        int index = 0;

        int size = 4 + pll;
        if (pll > 0) {
            pll_b = Utils2.shortToBytes(pll);
            size = size + 2;
        }

        if (l > 0) {
            // The first body field is 4 + l, covering the 4-byte length that follows plus the
            // message, and the second is l itself. Example: payload ack:7 and app:9 (11 bytes)
            // with a 3-byte message gives 4 + 2 + 11 + 4 + 4 + 3 = 28 bytes.
            bdl_b = Utils2.intToBytes(4 + l);
            size = size + 4;
        }

        if (l > 0) {
            bml_b = Utils2.intToBytes(l);
            size = size + 4;
        }

        size = size + l;

        data = new byte[size];

        int i = 0;
        while (i < version.length) {
            data[index++] = version[i++];
        }

        i = 0;
        while (i < hl.length) {
            data[index++] = hl[i++];
        }

        if (pll > 0) {
            i = 0;
            while (i < pll_b.length) {
                data[index++] = pll_b[i++];
            }
            byte[] pl_b = pl.getBytes();
            i = 0;
            while (i < pl_b.length) {
                data[index++] = pl_b[i++];
            }
        }

        if (l > 0) {
            i = 0;
            while (i < bdl_b.length) {
                data[index++] = bdl_b[i++];
            }
            i = 0;
            while (i < bml_b.length) {
                data[index++] = bml_b[i++];
            }


            i = 0;
            while (i < message.length) {
                data[index++] = message[i++];
            }

        }

        return data;
    }
}
