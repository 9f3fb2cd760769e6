package com.qihoo.safe.remotecontrol.data.net;

import com.qihoo.safe.common.account.ServerConfig;

import retrofit.RequestInterceptor;

/**
 * Names the calling service on every REST request. The user's token travels in the form body.
 */
public class AuthHeaderInterceptor implements RequestInterceptor {
    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("X-App-Id", ServerConfig.getServiceName());
    }
}
