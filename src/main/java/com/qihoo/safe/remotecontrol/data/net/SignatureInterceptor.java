package com.qihoo.safe.remotecontrol.data.net;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Stamps each request with its time and a SHA-256 hex signature of
 * "METHOD path time", so the server can drop stale or altered requests.
 */
public class SignatureInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String time = String.valueOf(System.currentTimeMillis());
        String signature = Hashing.sha256().hashString(
                request.method() + " " + request.httpUrl().encodedPath() + " " + time, Charsets.UTF_8).toString();
        return chain.proceed(request.newBuilder()
                .header("X-Timestamp", time)
                .header("X-Signature", signature)
                .build());
    }
}
