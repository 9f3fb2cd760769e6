package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the signaling server and the TURN relay of a call.
 * Signaling (the app's SignalingClient), under SIGNAL_SERVER, query client=id&auth=...:
 * - GET /signal/{room}/events streams JSON lines to the client: "join" for each other client in
 *   the room (and for later ones), their "message"s and "leave"; a blank line every 5 s. The first
 *   client of a room fixes its auth (others with another get 403); a third client gets 409.
 * - POST /signal/{room}/send hands the JSON body to the other client; POST .../leave leaves.
 * Relay (the media library stand-in), TCP on TURN_PORT: a session sends "J own-id peer-id"; once
 * the peer sends the mirror line, both get "P" and the relay copies bytes between them.
 */
public final class SignalingServer {
    public static final String SIGNAL_SERVER = "http://signal.remoteassist.example/signal";
    public static final int TURN_PORT = 3478;
    public static final String TURN_URL = "turn:turn.remoteassist.example:" + TURN_PORT;

    /** Ends a client's event stream; compared by identity. */
    private static final String END = new String();

    private static final class Room {
        String auth;
        final Map<String, BlockingQueue<String>> clients = new LinkedHashMap<>();
    }

    private static final Map<String, Room> rooms = new HashMap<>();
    private static final Map<String, Socket> waiting = new HashMap<>();

    private SignalingServer() {
    }

    static void start(Backend backend) throws IOException {
        backend.handle("/signal/", SignalingServer::handle);
        ServerSocket relay = new ServerSocket(TURN_PORT);
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = relay.accept();
                    daemon(() -> join(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = Backend.form(exchange.getRequestURI().getRawQuery());
        String client = query.get("client");
        byte[] body = Backend.body(exchange);
        if (path.length != 4 || client == null) {
            Backend.reply(exchange, 404, "{}");
            return;
        }
        String roomId = path[2];
        BlockingQueue<String> queue;
        synchronized (rooms) {
            Room room = rooms.computeIfAbsent(roomId, id -> new Room());
            if (room.auth == null) {
                room.auth = query.getOrDefault("auth", "");
            }
            if (!room.auth.equals(query.getOrDefault("auth", ""))) {
                Backend.reply(exchange, 403, "{}");
                return;
            }
            queue = room.clients.get(client);
            if (path[3].equals("events") && queue == null && room.clients.size() < 2) {
                queue = new LinkedBlockingQueue<>();
                for (Map.Entry<String, BlockingQueue<String>> other : room.clients.entrySet()) {
                    other.getValue().add(event("join", client, null));
                    queue.add(event("join", other.getKey(), null));
                }
                room.clients.put(client, queue);
            } else if (path[3].equals("events")) {
                Backend.reply(exchange, 409, "{}");
                return;
            } else if (queue == null) {
                Backend.reply(exchange, 404, "{}");
                return;
            } else if (path[3].equals("send")) {
                for (Map.Entry<String, BlockingQueue<String>> other : room.clients.entrySet()) {
                    if (!other.getKey().equals(client)) {
                        other.getValue().add(event("message", client, new String(body, StandardCharsets.UTF_8)));
                    }
                }
            } else if (path[3].equals("leave")) {
                leave(roomId, client);
            }
        }
        if (!path[3].equals("events")) {
            Backend.reply(exchange, 200, "{}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (String line; (line = queue.poll(5, TimeUnit.SECONDS)) != END; ) {
                out.write(((line == null ? "" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            synchronized (rooms) {
                leave(roomId, client);
            }
        }
    }

    /** Removes the client (ending its stream) and tells the others; holds the rooms lock. */
    private static void leave(String roomId, String client) {
        Room room = rooms.get(roomId);
        BlockingQueue<String> queue = room == null ? null : room.clients.remove(client);
        if (queue == null) {
            return;
        }
        queue.add(END);
        for (BlockingQueue<String> other : room.clients.values()) {
            other.add(event("leave", client, null));
        }
        if (room.clients.isEmpty()) {
            rooms.remove(roomId);
        }
    }

    private static String event(String name, String peer, String data) {
        return "{\"event\":\"" + name + "\",\"peer\":\"" + peer.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    /** Pairs a relay link with its peer's, or keeps it waiting for the peer. */
    private static void join(Socket socket) {
        try {
            String[] ids = readLine(socket.getInputStream()).split(" ");
            if (ids.length != 3 || !ids[0].equals("J")) {
                socket.close();
                return;
            }
            Socket peer;
            synchronized (waiting) {
                peer = waiting.remove(ids[2] + " " + ids[1]);
                if (peer == null) {
                    waiting.put(ids[1] + " " + ids[2], socket);
                    return;
                }
            }
            for (Socket s : new Socket[] {socket, peer}) {
                s.getOutputStream().write("P\n".getBytes(StandardCharsets.US_ASCII));
            }
            daemon(() -> pipe(socket, peer));
            pipe(peer, socket);
        } catch (IOException e) {
            close(socket);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("link closed");
            }
            line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "signaling");
        thread.setDaemon(true);
        thread.start();
    }
}
