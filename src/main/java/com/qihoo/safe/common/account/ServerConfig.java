/*
 * Supplies the account server's REST settings. The base URL comes from the cached ping result when
 * there is one, otherwise from a fixed default host; logging is off and the service name is fixed.
 */
package com.qihoo.safe.common.account;

import com.qihoo.safe.remotecontrol.util.PingTester;

import retrofit.RestAdapter;

/**
 * configuration for account server.
 */
public class ServerConfig {
    public static String getBaseUrl() {
        PingTester.PingResult result = PingTester.getCachedApi();
        // The cached result's url is prefixed with the http scheme.
        return result != null ? "http://" + result.url : "http://api.remoteassist.example";
    }
    public static RestAdapter.LogLevel getLogLevel() {
        return RestAdapter.LogLevel.NONE;
    }
    public static String getServiceName() {
        return "remote_assistance";
    }
}
