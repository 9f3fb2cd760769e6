/*
 * Measures latency to the api, signal, stun and turn servers of a ServerList and keeps the fastest
 * server of each type. pingAll clears the shared state and starts one thread per server type. Each
 * thread probes its list with system ping, HTTP HEAD or a STUN request, and adds a PingResult with
 * the measured or infinite latency to pingResults. After joining all threads, pingAll rebuilds
 * pingCache with the lowest latency per type through updateCache, and fills results with sorted
 * string maps. The getCached methods then read pingCache and treat an infinite latency as
 * unreachable.
 */
package com.qihoo.safe.remotecontrol.util;

import com.google.common.io.BaseEncoding;
import com.qihoo.safe.common.account.QihooRetrofit.ServerList;
import com.qihoo.safe.remotecontrol.data.model.ServerEntry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTester {
    /**
     * One map per probed server, with "url", "type" and "latency" keys, all holding strings. It is
     * rebuilt and sorted by type, then by latency, at the end of each pingAll run that is not
     * interrupted.
     */
    public static final ArrayList<HashMap<String, String>> results = new ArrayList<>();
    // filled concurrently by the four ping threads
    public static final Collection<PingResult> pingResults = Collections.synchronizedCollection(new ArrayList<PingResult>());

    /**
     * Patterns for lines printed by the system ping tool and for status-page URLs. parseAverageRtt
     * uses RTT_PATTERN and extractHost uses HTTP_URL_PATTERN.
     */
    public static final Pattern REPLY_PATTERN = Pattern
            .compile("(\\d+) bytes from (.+?)(\\s\\((.+)\\))?: icmp_seq=(\\d+) ttl=(\\d+)( time=(\\d+.\\d+) ms)?");
    public static final Pattern TIME_EXCEEDED_PATTERN = Pattern
            .compile("From (.+): icmp_seq=(\\d+) Time to live exceeded");
    public static final Pattern UNKNOWN_HOST_PATTERN = Pattern
            .compile("ping: unknown host (.+)");
    public static final Pattern CONNECT_UNREACHABLE_PATTERN = Pattern
            .compile("connect: Network is unreachable");
    public static final Pattern SENDMSG_UNREACHABLE_PATTERN = Pattern
            .compile("ping: sendmsg: Network is unreachable");
    public static final Pattern BROADCAST_PATTERN = Pattern
            .compile("Do you want to ping broadcast\\? Then -b");
    public static final Pattern OPEN_SOCKET_ERROR_PATTERN = Pattern
            .compile("ping: icmp open socket: Operation not permitted");
    public static final Pattern HOST_UNREACHABLE_PATTERN = Pattern
            .compile("From (.+): icmp_seq=(\\d+) Destination Host Unreachable");
    public static final Pattern SUMMARY_PATTERN = Pattern
            .compile("(\\d+) packets transmitted, (\\d+) received, (\\d+)% packet loss, time (\\d+)ms");
    public static final Pattern SUMMARY_ERRORS_PATTERN = Pattern
            .compile("(\\d+) packets transmitted, (\\d+) received, \\+(\\d+) errors, (\\d+)% packet loss, time (\\d+)ms");
    public static final Pattern RTT_PATTERN = Pattern
            .compile("rtt min/avg/max/mdev = (.+)/(.+)/(.+)/(.+) ms");
    public static final Pattern HTTP_URL_PATTERN = Pattern
            .compile("http://(.+)/qpoller/status.html");

    /**
     * A non-static inner class, so each instance needs an enclosing PingTester. The instance
     * methods pingAll and cacheUrl can create it; static code cannot.
     */
    public class PingResult {
        public String url = null;
        public String type = null;
        /**
         * POSITIVE_INFINITY marks an unreachable server. The getCached methods reject it, and
         * updateCache replaces it with any finite latency.
         */
        public float latency = Float.POSITIVE_INFINITY;

        public PingResult(String url, String type, float latency) {
            this.url = url;
            this.type = type;
            this.latency = latency;
        }
    }

    private static final String TAG = PingTester.class.getSimpleName();

    private static final HashMap<String, PingResult> pingCache = new HashMap<String, PingResult>();
    /**
     * While this is true, every getCached method returns null no matter what pingCache holds.
     */
    private static boolean ignoreCache = true;

    /**
     * In pingAll mode 1, selects httpPing instead of stunPing for stun and turn servers.
     */
    private static boolean useHttpPing = false;

    private static PingTester instance = null;

    /**
     * Lazily creates one shared instance. The method is synchronized so that concurrent first
     * calls cannot create two.
     */
    public static synchronized PingTester getInstance() {
        if(instance == null) {
            instance = new PingTester();
        }
        return instance;
    }

    public static List<String> buildPingCommand(String host) {
        return buildPingCommand(host, false);
    }

    public static List<String> buildPingCommand(String host, boolean resolveHost) {
        return buildPingCommand(host, resolveHost, 3);
    }

    public static List<String> buildPingCommand(String host, boolean resolveHost, int count) {
        List<String> cmd = new ArrayList<>();

        cmd.add("/system/bin/ping");
        cmd.add("-c"); cmd.add(String.format("%d", count));
        if(!resolveHost) {
            cmd.add("-n");
        }
        cmd.add("-W"); cmd.add(String.format("%d", 1));

        cmd.add(host);

        return cmd;
    }

    /**
     * Runs three probes through the system ping and returns the rtt average parsed from its
     * output. It returns POSITIVE_INFINITY when no summary line appears, as for an unknown host or
     * total packet loss.
     */
    public static float pingLatency(String host) {
        String output =  executeCommand(PingTester.buildPingCommand(host));
        float ret = parseAverageRtt(output);
        if(ret == Float.POSITIVE_INFINITY) {
            LogUtil.logDebug(TAG, "host " + host + " was not reachable");
        } else {
            LogUtil.logDebug(TAG, "host " + host + " avg " + ret + " ms");
        }
        return ret;
    }

    /**
     * A fixed request payload, decoded from a lowercase hex literal and sent unchanged by each
     * stunPing attempt.
     */
    private static byte[] stunRequestBytes() {
        String hex = "000400482112a4427976bbe777562d55b8369e288022000e6c69626e69636520302e312e3133202000190004110000000006002861353566393537393638653538376333306433326266383732313462653233616434653462336563";
        return BaseEncoding.base16().lowerCase().decode(hex);
    }

    /**
     * Averages the round trip of up to three UDP exchanges with port 3478 of the host, counting
     * only attempts that get a reply within one second. For example, replies after 40 ms and 60 ms
     * plus one timeout give sum 100 and count 2, so the result is 50. Returns Long.MAX_VALUE when
     * no attempt succeeds, and pingAll maps that to infinite latency.
     */
    public static long stunPing(String host) {
        long sum = 0;
        long count = 0;
        DatagramSocket socket = null;
        byte[] request = stunRequestBytes();
        for(int i = 0;i < 3; ++ i) {
            try {
                // Each attempt uses a fresh socket, closed in finally, so a late reply to a
                // timed-out exchange cannot be read by the next attempt.
                socket = new DatagramSocket();
                socket.connect(InetAddress.getByName(host), 3478);
                socket.setSoTimeout(1000);
                InetAddress address = InetAddress.getByName(host);

                long start = System.currentTimeMillis();
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.send(packet);

                // Any datagram that arrives counts as a reply; its content is not checked. Bytes
                // beyond the 100-byte buffer are discarded.
                byte[] data = new byte[100];
                packet = new DatagramPacket(data, data.length, address, 3478 );
                socket.receive(packet);
                long end = System.currentTimeMillis();


                long delta = end - start;
                sum += delta;
                ++count;

            } catch (Exception e) {
                LogUtil.logError(TAG, "Exception: " + e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
        if(count == 0) {
            LogUtil.logDebugf(TAG, "udp ping host: %s is not reachable!", host);
            return Long.MAX_VALUE;
        } else {
            LogUtil.logDebugf(TAG, "udp ping host: %s, %d ms", host, sum/count);
            return sum/count;
        }
    }

    /**
     * Averages the same way as stunPing, but over HTTP. Each of three attempts times a HEAD
     * request from just before getResponseCode to just after disconnect, so connection setup is
     * included in the measurement. Failures and one-second timeouts are skipped, and if no attempt
     * succeeds the result is Long.MAX_VALUE.
     */
    public static long httpPing(String urlString) {
        long count = 0;
        long sum = 0;
        for(int i = 0;i < 3; ++ i) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(1000);
                con.setConnectTimeout(1000);
                // HEAD keeps the response body out of the measurement. Any HTTP status, including
                // error statuses, still counts as a successful attempt.
                con.setRequestMethod("HEAD");
                long start = System.currentTimeMillis();
                con.getResponseCode();
                con.getHeaderFields();
                con.disconnect();
                long end = System.currentTimeMillis();
                ++count;
                sum += end - start;
            } catch (Exception e) {
                LogUtil.logError(TAG, "Exception: " + e);
            }
        }
        if(count == 0) {
            LogUtil.logDebugf(TAG, "http ping host: %s is not reachable!", urlString);
            return Long.MAX_VALUE;
        } else {
            LogUtil.logDebugf(TAG, "http ping host: %s, %d ms", urlString, sum/count);
            return sum/count;
        }
    }

    /**
     * Takes the second of the four slash-separated rtt values, which is the average. For "rtt
     * min/avg/max/mdev = 10.1/12.3/15.0/2.0 ms" it returns 12.3. Output without that line,
     * including empty output from executeCommand, gives POSITIVE_INFINITY.
     */
    public static float parseAverageRtt(String pingOutput) {
        Matcher matcher = RTT_PATTERN.matcher(pingOutput);
        if(matcher.find()) {
            return Float.parseFloat(matcher.group(2));
        }
        return Float.POSITIVE_INFINITY;
    }

    /**
     * Runs the command and returns its combined output, with a newline after each line. On any
     * exception it returns whatever was read before the failure, which may be nothing.
     */
    public static String executeCommand(List<String> command) {
        LogUtil.logWarning(TAG, "executeCommand: " + command);

        StringBuilder sb = new StringBuilder();
        Process pingProcess = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merges stderr into stdout, so ping's error messages reach the output and a full
            // stderr pipe cannot block the process.
            pb.redirectErrorStream(true);
            pingProcess = pb.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                LogUtil.logDebug(TAG, line);
                sb.append(line);
                sb.append("\n");
            }
            // waitFor is called only after the stream reaches end of file, when the process has
            // already closed its output. destroy in finally then releases the process, and also
            // stops it if reading failed.
            pingProcess.waitFor();
        } catch (Exception e) {
            LogUtil.logWarning(TAG, "Exception: " + e);
            e.printStackTrace();
        } finally {
            if (pingProcess != null) {
                pingProcess.destroy();
            }
        }
        return sb.toString();
    }

    /**
     * Returns the cached api winner only when caching is enabled and the winner's latency is
     * finite; otherwise returns null. The signal, stun and turn variants below apply the same rule
     * to their own keys.
     */
    public static PingResult getCachedApi() {
        PingResult pr = pingCache.get("api");
        if (ignoreCache || pr == null || pr.latency == Float.POSITIVE_INFINITY) {
            pr = null;
        } else {
            LogUtil.logDebug(TAG, "used api cache: " + pr.url);
        }
        return pr;
    }

    public static PingResult getCachedSignal() {
        PingResult pr = pingCache.get("signal");
        if (ignoreCache || pr == null || pr.latency == Float.POSITIVE_INFINITY) {
            pr = null;
        } else {
            LogUtil.logDebug(TAG, "used signal cache: " + pr.url);
        }
        return pr;
    }

    public static PingResult getCachedStun() {
        PingResult pr = pingCache.get("stun");
        if (ignoreCache || pr == null || pr.latency == Float.POSITIVE_INFINITY) {
            pr = null;
        } else {
            LogUtil.logDebug(TAG, "used stun cache: " + pr.url);
        }
        return pr;
    }

    public static PingResult getCachedTurn() {
        PingResult pr = pingCache.get("turn");
        if (ignoreCache || pr == null || pr.latency == Float.POSITIVE_INFINITY) {
            pr = null;
        } else {
            LogUtil.logDebug(TAG, "used turn cache: " + pr.url);
        }
        return pr;
    }

    public static void clearCache() {
        LogUtil.logDebug(TAG, "clear server cache");
        pingCache.clear();
    }

    // type: api, signal, stun, turn
    public void cacheUrl(String url, String type) {
        // A latency of 1 is finite, so the getCached methods accept this entry instead of treating
        // it as unreachable. It replaces any earlier entry for the same type.
        PingResult pr = new PingResult(url, type, 1);
        pingCache.put(type, pr);
    }

    /**
     * Mode 0 runs system ping on the extracted host. Mode 1 uses HTTP HEAD for api and signal, and
     * STUN (or HTTP) for stun and turn. Any other mode records nothing. Blocks until all four
     * lists are probed. Returns false when servers is null or the wait is interrupted.
     */
    public boolean pingAll(final int mode, final ServerList servers, Collection<ServerEntry> ret) {
        // Stale winners are removed first, so a getCached call made while this run is probing
        // cannot see results from an earlier run.
        clearCache();

        if(!pingResults.isEmpty()) {
            pingResults.clear();
        }

        if (!results.isEmpty()) {
            results.clear();
        }

        // t1 is used only for the elapsed-time log at the end.
        final long t1 = System.currentTimeMillis();
        boolean result = false;
        if(servers != null) {
            // Each thread walks one server list in order. Probes of one type therefore run one
            // after another, while the four types run in parallel, and pingAll waits for the
            // slowest list.
            Thread apiThead = new Thread() {
                @Override
                public void run() {
                    for(String server : servers.apiServers) {
                        LogUtil.logDebug(TAG, "api: " + server);
                        if(mode == 0) {
                            String host = extractHost(server);
                            float latency = pingLatency(host);
                            PingResult pr = new PingResult(host, "api", latency);
                            pingResults.add(pr);
                        } else if(mode == 1){
                            long latency = httpPing(server);
                            String host = extractHost(server);
                            // Long.MAX_VALUE from httpPing means no attempt succeeded. It becomes
                            // POSITIVE_INFINITY so the cache and the sort treat it like a failed
                            // system ping; other values are widened from long to float.
                            if(latency == Long.MAX_VALUE) {
                                PingResult pr = new PingResult(host, "api", Float.POSITIVE_INFINITY);
                                pingResults.add(pr);
                            } else {
                                PingResult pr = new PingResult(host, "api", latency);
                                pingResults.add(pr);
                            }
                        }
                    }
                }
            };
            Thread signalThread = new Thread() {
                @Override
                public void run() {
                    for(String server : servers.signalServers) {
                        LogUtil.logDebug(TAG, "signal: " + server);
                        if(mode == 0) {
                            String host = extractHost(server);
                            float latency = pingLatency(host);
                            PingResult pr = new PingResult(host, "signal", latency);
                            pingResults.add(pr);
                        } else if(mode == 1){
                            long latency = httpPing(server);
                            String host = extractHost(server);
                            if(latency == Long.MAX_VALUE) {
                                PingResult pr = new PingResult(host, "signal", Float.POSITIVE_INFINITY);
                                pingResults.add(pr);
                            } else {
                                PingResult pr = new PingResult(host, "signal", latency);
                                pingResults.add(pr);
                            }
                        }
                    }
                }
            };

            Thread stunThread = new Thread() {
                @Override
                public void run() {
                    for(String server : servers.stunServers) {
                        LogUtil.logDebug(TAG, "stun: " + server);
                        if(mode == 0) {
                            String host = extractHost(server);
                            float latency = pingLatency(host);
                            PingResult pr = new PingResult(host, "stun", latency);
                            pingResults.add(pr);
                        } else if(mode == 1){
                            // By default, stun and turn entries are probed with stunPing on the
                            // extracted host. When useHttpPing is set, the full entry is fetched
                            // as an HTTP URL instead.
                            long latency = 0;
                            if(useHttpPing) {
                                latency = httpPing(server);
                            } else {
                                latency = stunPing(extractHost(server));
                            }
                            String host = extractHost(server);
                            if(latency == Long.MAX_VALUE) {
                                PingResult pr = new PingResult(host, "stun", Float.POSITIVE_INFINITY);
                                pingResults.add(pr);
                            } else {
                                PingResult pr = new PingResult(host, "stun", latency);
                                pingResults.add(pr);
                            }
                        }
                    }
                }
            };

            Thread turnThread = new Thread() {
                @Override
                public void run() {
                    for(String server : servers.turnServers) {
                        LogUtil.logDebug(TAG, "turn: " + server);
                        if(mode == 0) {
                            String host = extractHost(server);
                            float latency = pingLatency(host);
                            PingResult pr = new PingResult(host, "turn", latency);
                            pingResults.add(pr);
                        } else if(mode == 1){
                            long latency = 0;
                            if(useHttpPing) {
                                latency = httpPing(server);
                            } else {
                                latency = stunPing(extractHost(server));
                            }
                            String host = extractHost(server);
                            if(latency == Long.MAX_VALUE) {
                                PingResult pr = new PingResult(host, "turn", Float.POSITIVE_INFINITY);
                                pingResults.add(pr);
                            } else {
                                PingResult pr = new PingResult(host, "turn", latency);
                                pingResults.add(pr);
                            }
                        }
                    }
                }
            };

            // All four threads start before any join, which is what lets the lists be probed at
            // the same time.
            apiThead.start(); signalThread.start(); stunThread.start(); turnThread.start();
            try {
                apiThead.join(); signalThread.join(); stunThread.join(); turnThread.join();
            } catch (InterruptedException e) {
                LogUtil.logWarning(TAG, "Exception: " + e);
                // Restores the interrupt flag for the caller and returns false. The shared
                // collections may be only partly filled at this point.
                Thread.currentThread().interrupt();
                return result;
            }

            // Cleared again just before rebuilding, so entries put by cacheUrl while the threads
            // ran are dropped and only this run's winners remain.
            pingCache.clear();
            // updateCache keeps, for each type, the first result with the lowest latency. For api
            // results of 30, 12.5 and infinity in that order, 30 goes in, 12.5 replaces it, and
            // infinity does not replace 12.5.
            for(PingResult pr : pingResults) {
                updateCache(pr);
                HashMap<String, String> ent = new HashMap<>();
                ent.put("url", pr.url); ent.put("type", pr.type); ent.put("latency", "" + pr.latency);
                results.add(ent);
            }

            // Orders by type name, which puts api before signal before stun before turn, and then
            // by ascending latency. "Infinity" strings parse back to POSITIVE_INFINITY, so
            // unreachable servers end up last in each group.
            Collections.sort(results, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
                }

                public int compareMaps(HashMap<String, String> a, HashMap<String, String> b) {
                    if (!a.get("type").equals(b.get("type"))) {
                        return a.get("type").compareTo(b.get("type"));
                    } else {
                        float x = Float.parseFloat(a.get("latency"));
                        float y = Float.parseFloat(b.get("latency"));
                        // Returns 1, 0 or -1 from the float comparison; two infinite latencies
                        // compare as equal.
                        return (x > y) ? 1 : ((x == y) ? 0 : -1);
                    }
                }
            });

            result =  true;
            long t2 = System.currentTimeMillis();
            LogUtil.logDebug(TAG, String.format("ping time used %d ms", t2 - t1));
        }
        return result;
    }

    /**
     * A result replaces the cached one for its type only when it is strictly faster. Ties
     * therefore keep the earlier entry, and an infinite result is stored only when nothing is
     * cached for that type yet.
     */
    private synchronized void updateCache(PingResult pr) {
        String key = pr.type;
        PingResult pr2 = pingCache.get(key);
        if(pr2 == null) {
            pingCache.put(key, pr);
        } else {
            if(pr2.latency > pr.latency) {
                pingCache.put(key, pr);
            }
        }

    }

    public String extractHost(String url) {
        Matcher m = HTTP_URL_PATTERN.matcher(url);
        if(m.find()) {
            return m.group(1);
        }
        return url;
    }
}
