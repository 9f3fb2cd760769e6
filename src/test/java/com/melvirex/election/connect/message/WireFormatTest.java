/*
 * Checks the push protocol's byte layout in both directions: frames built by OutMessage and frames
 * read by MessageInputStream. frame writes the shared header with DataOutputStream into one
 * buffer: a short 5, a short op, and, when there are fields, a short length followed by the fields
 * as newline-separated key:value text.
 */
package com.melvirex.election.connect.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class WireFormatTest {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    private DataOutputStream frame(int op, String fields) throws IOException {
        out.writeShort(5);
        out.writeShort(op);
        if (fields != null) {
            out.writeShort(fields.length());
            out.writeBytes(fields);
        }
        return out;
    }

    @Test public void clientFramesCarryHeaderLengthFieldsAndBody() throws IOException {
        OutMessage ping = new OutMessage();
        ping.buildPing();
        OutMessage bind = new OutMessage();
        bind.buildBind("dev", "1001", 3600000);
        OutMessage send = new OutMessage();
        send.buildSend(9, "1001", 2, "hi".getBytes());
        frame(0, null);
        assertArrayEquals(bytes.toByteArray(), ping.getData());
        bytes.reset();
        // The bind timeout of 3600000 ms travels in seconds, as t:3600.
        frame(2, "u:dev@1001\nt:3600");
        assertArrayEquals(bytes.toByteArray(), bind.getData());
        bytes.reset();
        // The fields are followed by an int body length, here 6: a four-byte int plus the two
        // bytes of the text.
        frame(13, "ack:9\napp:1001").writeInt(6);
        out.writeInt(2);
        out.writeBytes("hi");
        assertArrayEquals(bytes.toByteArray(), send.getData());
    }

    @Test public void serverFramesParseCompleteRecordsAndUnknownOpsGiveNull() throws IOException {
        // Body length 22: one record of 16 header bytes (long id, int app, int length), one
        // payload byte, then five spare bytes.
        frame(3, "ack:4").writeInt(16 + 1 + 5);
        // The id's high word is set, yet the message id read back is 7, its low 32 bits.
        out.writeLong((1L << 32) | 7);
        out.writeInt(1001);
        out.writeInt(1);
        out.writeBytes("a");
        out.write(new byte[5]); // too short for a record: skipped
        // Op 9 is unknown to the reader, so readMessage gives null for it and the next call reads
        // the following frame.
        frame(9, null);
        frame(15, "ts:1\nnet:16\nt:90");
        MessageInputStream in = new MessageInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        ServerReply data = in.readMessage();
        assertEquals("4", data.getAttribute("ack"));
        assertEquals(1, data.getMessages().size());
        PushMessage message = data.getMessages().get(0);
        assertEquals(7, message.messageId);
        assertEquals("1001", message.appId);
        assertEquals("a", new String(message.message));
        assertNull(in.readMessage());
        ServerReply handshake = in.readMessage();
        assertEquals(15, handshake.getOp());
        assertEquals("16", handshake.getAttribute("net"));
        assertEquals("90", handshake.getAttribute("t"));
    }
}
