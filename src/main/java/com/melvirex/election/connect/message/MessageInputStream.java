/*
 * Reads framed server messages from a stream and turns each into a ServerReply. Every frame starts
 * with a 4-byte header holding version and op, read as shorts by Utils2. The op decides what
 * follows: usually a 2-byte payload length and a text payload of newline-separated key:value pairs
 * stored as reply attributes. For op 0x03 a length-prefixed block of binary push records also
 * follows. Ops the logs mark as client-to-server return null and read nothing more.
 */
package com.melvirex.election.connect.message;

import com.net.common.Logger;
import com.net.common.Utils2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MessageInputStream {
    private static final String TAG = "MessageInputStream";

    private DataInputStream input;

    public MessageInputStream(InputStream in) {
        this.input = new DataInputStream(in);
    }

    public void close() throws IOException {
        if (input != null) {
            input.close();
        }
    }

    /**
     * Copies exactly length bytes in chunks of at most 8192, growing the output as data arrives so
     * a large announced length is not allocated up front; a stream that ends early throws
     * EOFException.
     */
    private byte[] readBytes(int length) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked for, so the loop subtracts the count actually
            // read.
            int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public ServerReply readMessage() throws IOException {
        byte[] buf = new byte[4];
        short version = 0;
        short op = 0;
        // readFully blocks until all four header bytes arrive and throws EOFException if the
        // stream ends first; this happens before the try, so it is not logged here.
        input.readFully(buf);
        ServerReply reply = null;
        try {
            // Version is read and logged but does not change how the frame is parsed.
            version = Utils2.readShort(buf, 0);
            op = Utils2.readShort(buf, 2);

            Logger.debug(TAG, "read message, version=" + version + ", op=" + op);

            if (op == 0x00) {
                Logger.debug(TAG, "ping: client -> server");
            } else if (op == 0x01) {
                Logger.debug(TAG, "pong: server -> client");
                reply = new ServerReply(op);
            } else if (op == 0x02) {
                Logger.debug(TAG, "bind: client -> server");
            } else if (op == 0x03) {
                Logger.debug(TAG, "received server -> client");

                // The reply exists before its payload is read, so a later non-IO error still
                // returns it with whatever was stored so far.
                reply = new ServerReply(op);
                byte[] len = new byte[2];
                input.readFully(len);
                short pll = Utils2.readShort(len, 0);

                Logger.debug(TAG, "received server -> client, pl=" + pll);
                // A zero or negative short length skips both the ack and the data block, and
                // neither is read from the stream.
                if (pll > 0) {
                    // pll is a positive short here, so the ack buffer holds at most 32767 bytes.
                    byte[] ack = new byte[pll];
                    input.readFully(ack);
                    String ackId = new String(ack);
                    // The ack is stored only when it is exactly one key:value pair; any other
                    // shape is consumed but dropped.
                    String[] pair = ackId.split(":");
                    if (pair.length == 2) {
                        reply.putAttribute(pair[0], pair[1]);
                    }

                    byte[] payload = new byte[4];
                    input.readFully(payload);
                    // The data length is a 4-byte int, unlike the 2-byte payload length.
                    int dll = Utils2.readInt(payload, 0);

                    Logger.debug(TAG, "received server -> client, dl=" + dll +
                            ", ack=" + ackId);

                    // Records are packed back to back: an 8-byte id, a 4-byte app id, a 4-byte
                    // message length, then the message bytes. Example: dll 21 holding one record
                    // of length 5 ends exactly at index 21.
                    if (dll > 0) {
                        byte[] data = readBytes(dll);
                        int index = 0;
                        while (dll != index) {
                            // Fewer than 16 bytes cannot hold a record header, so the rest is
                            // dropped with an error.
                            if (dll - index < 16) {
                                Logger.error(TAG, "incomplete message header, remaining=" + (dll - index));
                                break;
                            }
                            PushMessage usrMessage = new PushMessage();

                            byte[] msgid = new byte[8];

                            int i = 0;
                            while (i < 8) {
                                msgid[i] = data[index++];
                                i++;
                            }

                            // The int cast keeps only the low 32 bits of the 8-byte id.
                            usrMessage.messageId = (int) Utils2.readLong(msgid, 0);
                            byte[] appid = new byte[4];
                            i = 0;
                            while (i < 4) {
                                appid[i] = data[index++];
                                i++;
                            }

                            // The app id is stored as its decimal text.
                            usrMessage.appId = "" + Utils2.readInt(appid, 0);

                            byte[] ml = new byte[4];
                            i = 0;
                            while (i < 4) {
                                ml[i] = data[index++];
                                i++;
                            }

                            usrMessage.messageLength = Utils2.readInt(ml, 0);
                            // A length that is negative or larger than the bytes left leaves
                            // message null and index just past the 16-byte header, so the next
                            // pass reads the following bytes as a new record.
                            if (usrMessage.messageLength >= 0 && usrMessage.messageLength <= dll - index) {
                                byte[] cmessage = new byte[usrMessage.messageLength];
                                i = 0;
                                while (i < usrMessage.messageLength) {
                                    cmessage[i] = data[index++];
                                    i++;
                                }

                                usrMessage.message = cmessage;
                            }

                            Logger.debug(TAG, "received server -> client, messageId=" + usrMessage.messageId +
                                    ", appId=" + usrMessage.appId +
                                    ", messageLength=" + usrMessage.messageLength +
                                    ", message=" + (usrMessage.message == null ? null : new String(usrMessage.message)));

                            reply.addMessage(usrMessage);
                        }
                    }
                }

            } else if (op == 0x05) {
                Logger.debug(TAG, "unbind: client  -> server");
            } else if (op == 0x06) {
                Logger.debug(TAG, "bind result: server  ->  client");
                reply = new ServerReply(op);
                byte[] htmp = new byte[2];
                input.readFully(htmp);
                short pll = Utils2.readShort(htmp, 0);

                if (pll > 0) {
                    byte[] payload = new byte[pll];
                    input.readFully(payload);

                    Logger.debug(TAG, "bind result: server  ->  client pl:" + pll);
                    // Both lines are stored as attributes in the order received; id and result
                    // only feed the log, with id taken from whichever line starts with id:.
                    String[] pair = new String(payload).split("\n");
                    if (pair.length == 2) {
                        String id = null, result = null;
                        if (pair[0].startsWith("id:")) {
                            id = pair[0];
                            result = pair[1];
                        } else {
                            id = pair[1];
                            result = pair[0];
                        }

                        String[] parts = pair[0].split(":");
                        if (parts.length == 2) {
                            reply.putAttribute(parts[0], parts[1]);
                        }

                        parts = pair[1].split(":");
                        if (parts.length == 2) {
                            reply.putAttribute(parts[0], parts[1]);
                        }

                        Logger.debug(TAG, "bind result appId: " + id.replace("id:", "") + ", r: " + result);
                    }


                }
            } else if (op == 0x07) {
                Logger.debug(TAG, "unbind result: server  ->  client");
                reply = new ServerReply(op);
                byte[] htmp = new byte[2];
                input.readFully(htmp);
                short pll = Utils2.readShort(htmp, 0);

                if (pll > 0) {
                    byte[] payload = new byte[pll];
                    input.readFully(payload);

                    Logger.debug(TAG, "unbind result: server  ->  client pl:" + pll);
                    // Same two-line layout and handling as the bind result.
                    String[] pair = new String(payload).split("\n");
                    if (pair.length == 2) {
                        String id = null, result = null;
                        if (pair[0].startsWith("id:")) {
                            id = pair[0];
                            result = pair[1];
                        } else {
                            id = pair[1];
                            result = pair[0];
                        }

                        String[] parts = pair[0].split(":");
                        if (parts.length == 2) {
                            reply.putAttribute(parts[0], parts[1]);
                        }

                        parts = pair[1].split(":");
                        if (parts.length == 2) {
                            reply.putAttribute(parts[0], parts[1]);
                        }

                        Logger.debug(TAG, "unbind result appId: " + id.replace("id:", "") + ", r: " + result);

                    }
                }

            } else if (op == 14) {
                Logger.debug(TAG, "send result: server  ->  client");
                reply = new ServerReply(op);
                byte[] htmp = new byte[2];
                input.readFully(htmp);
                short pll = Utils2.readShort(htmp, 0);

                if (pll > 0) {
                    byte[] payload = new byte[pll];
                    input.readFully(payload);

                    Logger.debug(TAG, "send result: server  ->  client pl:" + pll);
                    // A single key:value pair; a value that itself contains a colon splits into
                    // more parts and is not stored.
                    String[] parts = new String(payload).split(":");
                    if (parts.length == 2) {
                        reply.putAttribute(parts[0], parts[1]);
                    }
                }
            } else if (op == 0x0F) {
                Logger.debug(TAG, "handshake : server  ->  client");
                reply = new ServerReply(op);
                byte[] htmp = new byte[2];
                input.readFully(htmp);
                short pll = Utils2.readShort(htmp, 0);

                if (pll > 0) {
                    byte[] payload = new byte[pll];
                    input.readFully(payload);

                    Logger.debug(TAG, "handshake : server  ->  client pl:" + pll);

                    String p = new String(payload);


                    Logger.debug(TAG, "handshake : server  ->  client payload:" + p);

                    // Handshake attributes are stored only when the payload has exactly three
                    // lines, each a key:value pair.
                    String[] pair = p.split("\n");
                    if (pair.length == 3) {
                        String[] parts = pair[0].split(":");

                        if (parts.length == 2) {
                            Logger.debug(TAG, "parts[0]:" + parts[0] + " parts[1]:" + parts[1]);
                            reply.putAttribute(parts[0], parts[1]);
                        }


                        parts = pair[1].split(":");
                        if (parts.length == 2) {
                            Logger.debug(TAG, "parts[0]:" + parts[0] + " parts[1]:" + parts[1]);
                            reply.putAttribute(parts[0], parts[1]);
                        }

                        parts = pair[2].split(":");
                        if (parts.length == 2) {
                            Logger.debug(TAG, "parts[0]:" + parts[0] + " parts[1]:" + parts[1]);
                            reply.putAttribute(parts[0], parts[1]);
                        }


                    }
                }


            } else {
                // Unknown ops leave reply null and read nothing past the header, so any bytes they
                // carry stay in the stream.
                Logger.error(TAG, "read invalid op: " + op);
            }
        } catch (IOException e) {
            // IOException is rethrown to the caller, while any other exception is only logged and
            // the reply built so far, possibly null or partial, is returned.
            Logger.errorWithException(TAG, "read exception", e);
            throw e;
        } catch (Exception e) {
            Logger.errorWithException(TAG, "read exception", e);
        }

        return reply;
    }
}
