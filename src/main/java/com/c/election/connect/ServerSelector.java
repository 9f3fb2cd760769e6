/*
 * Keeps a list of push servers, fetched over HTTP and ordered so port 443 comes first.
 * selectServer returns the head of the list without removing it. It reloads first when the list is
 * empty or every entry has failed at least 3 times. disableServer counts failures and moves a
 * server to the tail on every fifth one. Reloads are throttled by Intervals.longDelays at index
 * retryIndex, which grows on failed fetches and is reset by a successful fetch or by
 * onNetworkChanged.
 */
package com.c.election.connect;

import android.os.SystemClock;
import android.text.TextUtils;

import com.net.common.HttpClient2;
import com.net.common.Intervals;
import com.net.common.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerSelector {
    private static final String TAG = "ServerSelector";

    private static final String QUERY_API_URL = "http://serverlist.example/list/get" +
            "?product=weishi&version=1&user=";

    private static final Pattern IP_PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}" +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])" + ":(\\d+)$");

    /**
     * Static, so every ServerSelector reads and reorders the same list, while lastQueryTime and
     * retryIndex belong to each instance.
     */
    private static LinkedList<ServerInfo> servers = new LinkedList<ServerInfo>();

    private long lastQueryTime;
    private int retryIndex;

    public ServerSelector() {
    }

    public ServerInfo selectServer() {
        boolean needReload = true;
        // An empty list leaves needReload true, as does a list where every failCount is 3 or more.
        for (ServerInfo info : servers) {
            if (info.failCount < 3) {
                needReload = false;
            }
        }

        if (needReload) {
            Logger.debug(TAG, "need to reload server list");
            reloadServerList();
        }
        ServerInfo server = null;
        if (servers.size() > 0) {
            Logger.debug(TAG, "next server: " + servers.get(0));
            server = servers.get(0);
        } else {
            Logger.debug(TAG, "no server information");
        }

        return server;
    }

    public void disableServer(ServerInfo server) {
        if (server == null) {
            return;
        }

        boolean needReorder = false;

        Iterator<ServerInfo> itr = servers.iterator();
        while (itr.hasNext()) {
            ServerInfo info = itr.next();
            // Matching uses ServerInfo.equals on host and port; a server that is not in the list
            // changes nothing.
            if (server.equals(info)) {
                info.failCount++;
                Logger.debug(TAG, "disable server: " + server);
                // every fifth failure moves the server to the end of the list
                if (info.failCount % 5 == 0) {
                    itr.remove();
                    needReorder = true;
                    break;
                }
            }
        }

        if (needReorder) {
            // Appends the caller's object rather than the removed entry. Example: a failCount
            // going from 9 to 10 moves the server, while 10 to 11 does not.
            servers.addLast(server);
        }
    }

    public void onNetworkChanged() {
        Logger.debug(TAG, "onNetworkChanged, reset retry index");
        retryIndex = 0;
    }

    private void reloadServerList() {
        long now = SystemClock.elapsedRealtime();
        Logger.debug(TAG, "reloadServerList now:" + now + " lastQueryTime:" + lastQueryTime +
                ", retryTimeIndex=" + retryIndex +
                ", retryPeriod=" + Intervals.longDelays[retryIndex]);

        // A query runs when none has succeeded yet or when more than the delay for the current
        // retryIndex has passed since the last success; lastQueryTime changes only on success, so
        // every call queries until a first success.
        if (lastQueryTime == 0 || Math.abs(now - lastQueryTime) > Intervals.longDelays[retryIndex]) {
            String url = QUERY_API_URL + Intervals.prefix;
            boolean ipValid = false;
            LinkedList<ServerInfo> tmp = new LinkedList<ServerInfo>();

            // Up to two fetches; the first that yields at least one valid address ends the loop.
            for (int i = 0; i < 2; i++) {
                Logger.debug(TAG, "start query server list: " + url);
                String data = HttpClient2.fetch(url);
                if (!TextUtils.isEmpty(data)) {
                    parseServerList(data, tmp);
                }

                if (tmp.size() > 0) {
                    Logger.debug(TAG, "has valid IP, finish reload server list");
                    ipValid = true;
                    break;
                } else {
                    Logger.error(TAG, "no valid IP in server list, query count=" + (i + 1));
                }
            }

            if (ipValid) {
                lastQueryTime = now;
                retryIndex = 0;
                // The old list is replaced only when the new one is non-empty, so a failed fetch
                // keeps the current servers.
                servers.clear();
                servers.addAll(tmp);
                Collections.sort(servers, ServerInfo.ORDER);
            } else {
                retryIndex++;
                // Clamped to the last index, e.g. with four delays retryIndex stops at 3 and later
                // failures keep using that delay.
                retryIndex = retryIndex >= Intervals.longDelays.length ? Intervals.longDelays.length - 1 : retryIndex;
            }
        } else {
            Logger.error(TAG, "query server list time is too close, use current list");
        }
    }

    private void parseServerList(String serverList, LinkedList<ServerInfo> serverInfos) {

        String[] addrs = serverList.split("\n");
        for (String addr : addrs) {
            if (!TextUtils.isEmpty(addr) && isValidAddress(addr)) {
                // The regex already guarantees exactly one colon, so this split yields host and
                // port.
                String[] tmp = addr.split(":");
                if (tmp.length == 2 && !TextUtils.isEmpty(tmp[0]) && !TextUtils.isEmpty(tmp[1])) {
                    ServerInfo info = new ServerInfo();
                    // A random score from 0 to 999 orders servers that share the same port class
                    // after sorting.
                    info.score = new Random().nextInt(1000);
                    info.failCount = 0;
                    info.host = tmp[0];
                    info.port = tmp[1];

                    serverInfos.add(info);
                    Logger.debug(TAG, "get a serverInfo: " + info);
                } else {
                    Logger.error(TAG, "invalid server info: " + addr);
                }
            } else {
                Logger.error(TAG, "invalid server info: " + addr);
            }
        }
    }

    private boolean isValidAddress(String addr) {
        Matcher match = IP_PATTERN.matcher(addr);
        return match.matches();
    }

    public static class ServerInfo {

        // servers on port 443 come first, the rest by their random score
        private final static Comparator<ServerInfo> ORDER = new Comparator<ServerInfo>() {
            @Override
            public int compare(ServerInfo left, ServerInfo right) {
                return compareServers(left, right);
            }

            public int compareServers(ServerInfo left, ServerInfo right) {
                int rst = -1;
                // parseInt only sees digit strings because only regex-matched entries reach the
                // list. Example: port 80 with score 10 against port 443 with score 900 returns 1,
                // putting 443 first; two 443 servers order by ascending score.
                int portLeft = Integer.parseInt(left.port);
                int portRight = Integer.parseInt(right.port);
                if (portLeft == 443 && portRight != 443) {
                    rst = -1;
                } else if (portLeft != 443 && portRight == 443) {
                    rst = 1;
                } else if (left.score > right.score) {
                    rst = 1;
                } else if (left.score < right.score) {
                    rst = -1;
                } else {
                    rst = 0;
                }

                return rst;
            }
        };

        public String host;
        public String port;
        public int score;
        public int failCount;

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("ServerInfo[").append(host).append(":").append(port)
                    .append(", fail=").append(failCount).append("]");
            return s.toString();
        }

        /**
         * Compares host and port only, so failCount and score do not affect lookups in the list.
         */
        @Override
        public boolean equals(Object obj) {
            boolean ret = false;
            if (obj instanceof ServerInfo) {
                ServerInfo other = (ServerInfo) obj;
                ret = host.equals(other.host) && port.equals(other.port);
            }
            return ret;
        }
    }
}
