/*
 * Writes each OutMessage's encoded bytes to the stream and flushes after every frame.
 */
package com.melvirex.election.connect.message;

import java.io.IOException;
import java.io.OutputStream;

public class MessageOutputStream {
    private OutputStream out;

    public MessageOutputStream(OutputStream out) {
        this.out = out;
    }

    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }

    /**
     * Synchronized so two callers of this writer cannot interleave their frames.
     */
    public synchronized void writeMessage(OutMessage message) throws IOException {
        out.write(message.getData());
        out.flush();
    }
}
