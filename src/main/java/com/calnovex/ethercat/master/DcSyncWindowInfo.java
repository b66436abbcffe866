/*
 * Immutable sync-window reading for one slave, created only through two factories. notApplicable
 * records a reason, leaves every reading null and sets the streak to zero. measured sets
 * applicable with reason NONE and boxes the supplied numbers. withSampleHistory derives a copy
 * carrying new history fields, and hasMeasuredNumbers checks that the core readings are present.
 */
package com.calnovex.ethercat.master;

import java.time.Instant;

/// 从站 DC 同步窗口信息;applicable=false 时由 notApplicableReason 说明原因,读数全为 null。
public final class DcSyncWindowInfo {
    /** 本从站 DC 窗口是否适用且有测量值 */
    public final boolean applicable;
    /// 不适用原因;适用时为 NONE。
    public final DcSyncWindowNaReason notApplicableReason;
    public final Integer diffNs;
    public final Integer maxDiffNs;
    public final Integer minDiffNs;
    public final Long outOfSyncCount;
    public final Boolean inSync;
    /// 同步窗口阈值(纳秒)。
    public final Integer syncWindowThresholdNs;
    /** 与上一采样点是否相同;可空 */
    public final Boolean readingUnchanged;
    /** 连续未变化的采样次数 */
    public final int unchangedStreak;
    /** 采样时刻(UTC) */
    public final Instant sampledAtUtc;

    private DcSyncWindowInfo(boolean applicable, DcSyncWindowNaReason notApplicableReason,
                             Integer diffNs, Integer maxDiffNs, Integer minDiffNs, Long outOfSyncCount,
                             Boolean inSync, Integer syncWindowThresholdNs,
                             Boolean readingUnchanged, int unchangedStreak, Instant sampledAtUtc) {
        this.applicable = applicable;
        this.notApplicableReason = notApplicableReason;
        this.diffNs = diffNs;
        this.maxDiffNs = maxDiffNs;
        this.minDiffNs = minDiffNs;
        this.outOfSyncCount = outOfSyncCount;
        this.inSync = inSync;
        this.syncWindowThresholdNs = syncWindowThresholdNs;
        this.readingUnchanged = readingUnchanged;
        this.unchangedStreak = unchangedStreak;
        this.sampledAtUtc = sampledAtUtc;
    }

    /** 不适用,携带原因码;所有读数为 null。 */
    public static DcSyncWindowInfo notApplicable(DcSyncWindowNaReason reason) {
        // The streak is 0 because the int field cannot hold null.
        return new DcSyncWindowInfo(false, reason, null, null, null, null, null, null, null, 0, null);
    }

    /**
     * The parameter order differs from the constructor: maxDiffNs precedes minDiffNs and inSync
     * precedes outOfSyncCount, and the call below reorders them. The core readings are primitives,
     * so a measured window never has them null.
     */
    public static DcSyncWindowInfo measured(int diffNs, int maxDiffNs, int minDiffNs,
                                            boolean inSync, long outOfSyncCount,
                                            Integer syncWindowThresholdNs,
                                            Boolean readingUnchanged, int unchangedStreak,
                                            Instant sampledAtUtc) {
        return new DcSyncWindowInfo(true, DcSyncWindowNaReason.NONE, diffNs, maxDiffNs, minDiffNs, outOfSyncCount,
                inSync, syncWindowThresholdNs, readingUnchanged, unchangedStreak, sampledAtUtc);
    }

    /// 返回附带采样历史的副本;不适用时返回自身。
    public DcSyncWindowInfo withSampleHistory(Boolean readingUnchanged, int unchangedStreak, Instant sampledAtUtc) {
        // A not-applicable window is returned unchanged, so the history arguments are dropped
        // rather than attached.
        if (!applicable) return this;
        // Every reading is carried over; only the three history fields come from the arguments.
        return new DcSyncWindowInfo(true, DcSyncWindowNaReason.NONE, diffNs, maxDiffNs, minDiffNs, outOfSyncCount,
                inSync, syncWindowThresholdNs, readingUnchanged, unchangedStreak, sampledAtUtc);
    }

    /// 适用且 diffNs/maxDiffNs/minDiffNs/outOfSyncCount 均有值。
    public boolean hasMeasuredNumbers() {
        // The constructor is private and measured boxes primitives, so this result always equals
        // applicable.
        return applicable && diffNs != null && maxDiffNs != null
                && minDiffNs != null && outOfSyncCount != null;
    }

    @Override
    public String toString() {
        // A not-applicable window prints only its reason.
        if (!applicable) return "DcSyncWindowInfo{N/A=" + notApplicableReason + "}";
        return "DcSyncWindowInfo{diff=" + diffNs + "ns, max=" + maxDiffNs + "ns, min=" + minDiffNs + "ns"
                + ", inSync=" + inSync + ", outOfSync=" + outOfSyncCount
                + ", threshold=" + syncWindowThresholdNs + "ns"
                + ", unchanged=" + readingUnchanged + "[" + unchangedStreak + "]}";
    }
}
