/*
 * Immutable event payload for a working-counter shortfall, carrying the master index, group,
 * actual and expected counts and a timestamp. Both counts are masked to 16 bits on construction.
 */
package com.calnovex.ethercat.master;

import java.time.Instant;

/**
 * WKC 短缺事件参数: 实测 WKC 与期望 WKC (各取低 16 位)。
 */
public final class WkcShortageEventArgs {
    public final int masterIndex;
    public final int group;
    public final int actualWkc;
    public final int expectedWkc;
    public final Instant timestampUtc;

    public WkcShortageEventArgs(int masterIndex, int group, int actualWkc, int expectedWkc,
                                Instant timestampUtc) {
        this.masterIndex = masterIndex;
        this.group = group;
        // Example: 0x10003 becomes 3, and -1 becomes 65535.
        this.actualWkc = actualWkc & 0xFFFF;
        this.expectedWkc = expectedWkc & 0xFFFF;
        this.timestampUtc = timestampUtc;
    }

    @Override
    public String toString() {
        // A null timestamp prints as the text null.
        return "WkcShortage{master=" + masterIndex + " group=" + group
            + " 实测=" + actualWkc + " 期望=" + expectedWkc
            + " 时刻=" + (timestampUtc != null ? timestampUtc.toString() : "null") + "}";
    }
}
