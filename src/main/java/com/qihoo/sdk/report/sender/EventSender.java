package com.qihoo.sdk.report.sender;

import android.content.Context;
import android.os.Handler;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.common.PayloadBuilder;
import com.qihoo.sdk.report.event.EventFlusher;
import com.qihoo.sdk.report.model.EventRecord;

/**
 * Queued events: the event joins EventFlusher's buffer, and a flush is posted to the handler, so
 * events sent in a burst are stored together behind the work already queued there.
 */
public class EventSender {
    public static void send(Handler handler, final Context context, EventRecord record, StatAgent.UploadLevel level) {
        EventFlusher.add(PayloadBuilder.buildPayload(record), level);
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventFlusher.flush(context);
            }
        });
    }
}
