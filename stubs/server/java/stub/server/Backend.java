package stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend servers, one program on this machine. The app's placeholder hosts
 * resolve here through the JVM hosts file stubs/server/hosts; the HTTP server listens on port 80,
 * the port those http:// URLs imply. Each part of the backend registers its paths in start().
 * Run alone: mvn -q test-compile exec:java
 */
public final class Backend {
    public static final int HTTP_PORT = Integer.getInteger("stub.http.port", 80);
    private static final Gson GSON = new Gson();

    private static Backend instance;

    public final HttpServer http;

    private Backend() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 50);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the backend once per JVM and returns it; later calls return the running one. */
    public static synchronized Backend start() {
        if (instance == null) {
            try {
                instance = new Backend();
                StatsCollector.start(instance);
                CrashCollector.start(instance);
                PushServer.start(instance);
                BlacklistService.start(instance);
                PingService.start(instance);
                AccountService.start(instance);
                SignalingServer.start(instance);
                RoomService.start(instance);
                UpdateService.start(instance);
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in cannot listen", e);
            }
            instance.http.start();
        }
        return instance;
    }

    public void handle(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses an application/x-www-form-urlencoded body (or query string). */
    public static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** 200 with the value as JSON. */
    static void json(HttpExchange exchange, Object value) throws IOException {
        reply(exchange, 200, GSON.toJson(value));
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in listening on port " + HTTP_PORT);
        Thread.currentThread().join();
    }
}
