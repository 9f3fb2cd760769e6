package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's update server (update.remoteassist.example). It holds one current
 * release, at first the app's own version (code 1, "1.0"). GET /update/check answers
 * {"versionCode":n,"versionName":"x.y","url":"http://update.remoteassist.example/update/app.apk"}
 * and keeps the query (version, type, src) of every check; GET /update/app.apk answers the
 * release's package bytes.
 */
public final class UpdateService {
    private static int versionCode = 1;
    private static String versionName = "1.0";
    private static byte[] apk = new byte[0];
    private static final List<Map<String, String>> checks = new ArrayList<>();

    private UpdateService() {
    }

    static void start(Backend backend) {
        backend.handle("/update/", exchange -> {
            Backend.body(exchange);
            String path = exchange.getRequestURI().getPath();
            synchronized (UpdateService.class) {
                if (path.equals("/update/check")) {
                    checks.add(Backend.form(exchange.getRequestURI().getRawQuery()));
                    Backend.reply(exchange, 200, "{\"versionCode\":" + versionCode + ",\"versionName\":\""
                            + versionName + "\",\"url\":\"http://update.remoteassist.example/update/app.apk\"}");
                } else if (path.equals("/update/app.apk")) {
                    Backend.reply(exchange, 200, "application/vnd.android.package-archive", apk);
                } else {
                    Backend.reply(exchange, 404, "{}");
                }
            }
        });
    }

    /** Makes this the current release. */
    public static synchronized void release(int code, String name, byte[] bytes) {
        versionCode = code;
        versionName = name;
        apk = bytes;
    }

    /** The queries of the checks received so far. */
    public static synchronized List<Map<String, String>> checks() {
        return new ArrayList<>(checks);
    }
}
