package stub.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the push servers: the server list (HTTP /list/get, one ip:port a line) and the TCP
 * push server it names. Frames: u16 version 5, u16 op, then (but for a ping or pong) a u16 length
 * with "key:value" lines; data and upstream frames add an i32 length and a body. A client binds
 * deviceId@appId; push() sends a data frame to that connection, which stays unacked until the
 * client acks it.
 */
public final class PushServer {
    /** The app's appId, the QHPUSH_APPID meta-data of its manifest. */
    public static final int APP_ID = 1001;
    /** Client heartbeat (seconds) handed out in the handshake. */
    private static final int HEARTBEAT = 90;

    private static final Map<String, Client> bound = new ConcurrentHashMap<>();
    private static final AtomicLong messageIds = new AtomicLong();
    private static final AtomicInteger acks = new AtomicInteger();

    private PushServer() {
    }

    static void start(Backend backend) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String list = "127.0.0.1:" + server.getLocalPort() + "\n";
        backend.handle("/list/get", exchange -> {
            Backend.body(exchange);
            Backend.reply(exchange, 200, "text/plain", list.getBytes(StandardCharsets.UTF_8));
        });
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    new Client(server.accept()).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Pushes json to the device's bound connection for the app; false when it isn't bound. */
    public static boolean push(String deviceId, String json) {
        return push(deviceId, messageIds.incrementAndGet(), json);
    }

    /** As push(deviceId, json) with the message id given, as when a message is sent again. */
    public static boolean push(String deviceId, long messageId, String json) {
        Client client = bound.get(deviceId + "@" + APP_ID);
        return client != null && client.data(messageId, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the device has a connection bound for the app. */
    public static boolean bound(String deviceId) {
        return bound.containsKey(deviceId + "@" + APP_ID);
    }

    /** Data frames sent to the device's bound connection and not acked yet. */
    public static int unacked(String deviceId) {
        Client client = bound.get(deviceId + "@" + APP_ID);
        return client == null ? 0 : client.pending.size();
    }

    private static final class Client extends Thread {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private final Set<String> users = new HashSet<>();
        private final Map<Integer, Long> pending = new ConcurrentHashMap<>();

        Client(Socket socket) throws IOException {
            super("push-client");
            setDaemon(true);
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                while (true) {
                    in.readShort();
                    int op = in.readShort();
                    Map<String, String> fields = op == 0 ? null : fields();
                    if (op == 0) {
                        write(1, null, null);
                    } else if (op == 15) {
                        write(15, "ts:" + System.currentTimeMillis() / 1000 + "\nnet:" + fields.get("net")
                                + "\nt:" + HEARTBEAT, null);
                    } else if (op == 2 || op == 5) {
                        String user = fields.get("u");
                        if (op == 2) {
                            bound.put(user, this);
                            users.add(user);
                        } else if (users.remove(user)) {
                            bound.remove(user, this);
                        }
                        write(op == 2 ? 6 : 7, "id:" + user.substring(user.indexOf('@') + 1) + "\nr:0", null);
                    } else if (op == 4) {
                        pending.remove(Integer.valueOf(fields.get("ack")));
                    } else if (op == 13) {
                        upstream(fields);
                    } else {
                        throw new IOException("unknown op " + op);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the connection ends: its bindings go with it
            } finally {
                for (String user : users) {
                    bound.remove(user, this);
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** An upstream message: the body follows unless the next frame starts at once. */
        private void upstream(Map<String, String> fields) throws IOException {
            in.mark(2);
            boolean body = in.readShort() != 5;
            in.reset();
            if (body) {
                in.readInt();
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                System.out.println("push: upstream message for app " + fields.get("app") + ": "
                        + new String(message, StandardCharsets.UTF_8));
            }
            write(14, "ack:" + fields.get("ack"), null);
        }

        private Map<String, String> fields() throws IOException {
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            Map<String, String> fields = new HashMap<>();
            for (String line : new String(payload, StandardCharsets.UTF_8).split("\n")) {
                int colon = line.indexOf(':');
                fields.put(line.substring(0, Math.max(colon, 0)), line.substring(colon + 1));
            }
            return fields;
        }

        boolean data(long messageId, byte[] message) {
            int ack = acks.incrementAndGet();
            pending.put(ack, messageId);
            ByteBuffer record = ByteBuffer.allocate(16 + message.length);
            record.putLong(messageId).putInt(APP_ID).putInt(message.length).put(message);
            try {
                write(3, "ack:" + ack, record.array());
                return true;
            } catch (IOException e) {
                pending.remove(ack);
                return false;
            }
        }

        private synchronized void write(int op, String fields, byte[] data) throws IOException {
            out.writeShort(5);
            out.writeShort(op);
            if (fields != null) {
                byte[] payload = fields.getBytes(StandardCharsets.UTF_8);
                out.writeShort(payload.length);
                out.write(payload);
            }
            if (data != null) {
                out.writeInt(data.length);
                out.write(data);
            }
            out.flush();
        }
    }
}
