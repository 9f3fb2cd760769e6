package com.qihoo.sdk.report.config;

import com.qihoo.sdk.report.common.ReportUtils;

/**
 * Which items the server lets the SDK report, one bit each (for example 11 = pages, 16 = events).
 */
public class ReportItem {
    private final long items;

    public ReportItem(long items) {
        this.items = items;
    }

    public boolean isEnabled(int item) {
        return ReportUtils.isBitSet(items, item);
    }
}
