/*
 * Contract for sending one report payload and exposing the sender's mode.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;

public interface NetworkSender {
    SendResult send(Context context, String data);

    int getMode();
}
