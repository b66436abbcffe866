/*
 * Immutable event payload reporting that DC synchronisation was restored for one slave of one
 * master. It carries the time this happened and how long lock was lost.
 */
package com.calnovex.ethercat.master;

import java.time.Duration;
import java.time.Instant;

/// DC 同步恢复事件参数。
public final class DCSyncRestoredEventArgs {
    public final int masterIndex;
    public final int slaveIndex;
    public final Instant timestampUtc;
    /** 失锁时长;未提供时为 Duration.ZERO */
    public final Duration lostDuration;

    public DCSyncRestoredEventArgs(int masterIndex, int slaveIndex, Instant timestampUtc, Duration lostDuration) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.timestampUtc = timestampUtc;
        // A null duration is replaced by Duration.ZERO, so toString and callers can call toMillis
        // without a null check.
        this.lostDuration = lostDuration != null ? lostDuration : Duration.ZERO;
    }

    @Override
    public String toString() {
        // The timestamp is null-guarded here because the constructor stores it unchecked.
        return "DCSyncRestored{"
                + "master=" + masterIndex
                + " slave=" + slaveIndex
                + " 失锁时长=" + lostDuration.toMillis() + "ms"
                + " 时刻=" + (timestampUtc != null ? timestampUtc.toString() : "null")
                + "}";
    }
}
