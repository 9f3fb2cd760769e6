package com.qihoo.safe.remotecontrol.data.net;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * The HTTP clients of the graph: a stream client without read timeout (long-lived signalling
 * reads), a default client, and the intercepted client the REST APIs share.
 */
public class HttpClientModule {
    public OkHttpClient provideStreamClient() {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(0, TimeUnit.MILLISECONDS);
        return client;
    }

    public OkHttpClient provideDefaultClient() {
        return new OkHttpClient();
    }

    public OkHttpClient provideInterceptedClient() {
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new SignatureInterceptor());
        return client;
    }
}
