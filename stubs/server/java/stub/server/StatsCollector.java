package stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the usage statistics collector (host stats.remoteassist.example and its backup
 * stats-backup.remoteassist.example). POST /stats takes a form: k = app key, d = Base64 of gzipped
 * JSON; each batch is decoded and kept, in arrival order, as JSON text. GET /settings answers with
 * the SDK settings, Base64 of gzipped JSON: every report item on, SDK errors reported, one-minute
 * upload intervals.
 */
public final class StatsCollector {
    static final String SETTINGS = "{\"ReportItems\":-1,\"ReportFlags\":6,\"MaxTicks\":3,\"MaxFirstDelay\":30,"
            + "\"WifiTraffic_L5\":60,\"4GTraffic_L5\":60,\"3GTraffic_L5\":60,\"DefaultTraffic_L5\":60}";

    private static final List<String> received = new ArrayList<>();

    private StatsCollector() {
    }

    static void start(Backend backend) {
        backend.handle("/stats", exchange -> {
            Map<String, String> form = Backend.form(new String(Backend.body(exchange), StandardCharsets.UTF_8));
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(
                    Base64.getDecoder().decode(form.getOrDefault("d", ""))))) {
                String batch = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                synchronized (received) {
                    received.add(batch);
                    received.notifyAll();
                }
                System.out.println("stats from " + form.get("k") + ": " + batch);
                Backend.reply(exchange, 200, "text/plain", new byte[0]);
            } catch (IOException | IllegalArgumentException e) {
                Backend.reply(exchange, 400, "text/plain", new byte[0]);
            }
        });
        backend.handle("/settings", exchange -> {
            Backend.body(exchange);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(SETTINGS.getBytes(StandardCharsets.UTF_8));
            }
            Backend.reply(exchange, 200, "text/plain", Base64.getEncoder().encode(zipped.toByteArray()));
        });
    }

    /** The batches received so far. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to timeoutMillis for a batch containing text; returns it, or null. */
    public static String await(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (String batch : received) {
                    if (batch.contains(text)) {
                        return batch;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }
}
