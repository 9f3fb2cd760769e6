package com.qihoo.sdk.report.dispatch;

import android.content.Context;

/**
 * Makes the one ReportStore of the process, for the context given to prepare.
 */
public class ReporterFactory {
    private static Context context;
    private static ReportStore store;

    public static void prepare(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static synchronized ReportStore create() {
        if (store == null) {
            store = new ReportStore(context);
        }
        return store;
    }
}
