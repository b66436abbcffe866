/*
 * Immutable per-slave DC detail snapshot, created only through the package-private builder.
 * newBuilder() returns an empty builder, the caller assigns fields, and build() hands it to the
 * private constructor. The constructor replaces a null name with an empty string and null enums
 * with their UNKNOWN constants. A null sync window becomes a not-applicable window citing
 * SLAVE_READ_FAILED. Other nullable readings stay null to mean "not available".
 */
package com.calnovex.ethercat.master;

import java.time.Instant;

/// 每从站 DC 明细快照。
public final class DcSlaveSnapshot {
    public final int slaveIndex;
    public final String name;
    public final boolean hasDc;
    public final DcCapability capability;
    public final DcArmResult armOutcome;

    /**
     * The boxed fields are nullable; null means the value was not supplied, which is the builder's
     * default.
     */
    public final Integer assignActivate;
    public final Integer sync0CycleNs;
    public final Integer sync1CycleNs;
    public final Integer shiftNs;             // 可空
    public final Integer propagationDelayNs;  // 可空
    public final DcPropagationDelayOrigin propagationDelayOrigin;
    public final Boolean sync0Armed;

    public final DcSyncWindowInfo syncWindow;

    /**
     * Null unless the builder was given jitter statistics. DcJitterStats.fromSamples itself
     * returns null for fewer than two samples.
     */
    public final DcJitterStats jitter;
    public final Integer convergenceMs;
    public final Instant convergenceMeasuredAtUtc;

    /**
     * The byte counts are primitives, so an unset value reads as 0 rather than null.
     */
    public final long outputBytes;
    public final long inputBytes;

    public final boolean isDcActive;
    /** 是否为该 master 的参考时钟从站 */
    public final boolean isReferenceClock;

    private DcSlaveSnapshot(DcSlaveSnapshotBuilder b) {
        this.slaveIndex = b.slaveIndex;
        this.name = b.name != null ? b.name : "";
        this.hasDc = b.hasDc;
        this.capability = b.capability != null ? b.capability : DcCapability.UNKNOWN;
        this.armOutcome = b.armOutcome != null ? b.armOutcome : DcArmResult.UNKNOWN;
        this.assignActivate = b.assignActivate;
        this.sync0CycleNs = b.sync0CycleNs;
        this.sync1CycleNs = b.sync1CycleNs;
        this.shiftNs = b.shiftNs;
        this.propagationDelayNs = b.propagationDelayNs;
        this.propagationDelayOrigin = b.propagationDelayOrigin != null
                ? b.propagationDelayOrigin : DcPropagationDelayOrigin.UNKNOWN;
        this.sync0Armed = b.sync0Armed;
        // A missing sync window is reported as a slave read failure, so syncWindow is never null
        // and callers can check applicable directly.
        this.syncWindow = b.syncWindow != null ? b.syncWindow : DcSyncWindowInfo.notApplicable(DcSyncWindowNaReason.SLAVE_READ_FAILED);
        this.jitter = b.jitter;
        this.convergenceMs = b.convergenceMs;
        this.convergenceMeasuredAtUtc = b.convergenceMeasuredAtUtc;
        this.outputBytes = b.outputBytes;
        this.inputBytes = b.inputBytes;
        this.isDcActive = b.isDcActive;
        this.isReferenceClock = b.isReferenceClock;
    }

    /// 包装层用 builder 累积字段,build() 返回快照。
    static DcSlaveSnapshotBuilder newBuilder() { return new DcSlaveSnapshotBuilder(); }

    @Override
    public String toString() {
        // A null boxed reading prints as the text null followed by its unit, for example
        // sync0=nullns.
        return "DcSlaveSnapshot{"
                + "#" + slaveIndex
                + ", name=" + name
                + ", hasDc=" + hasDc
                + ", capability=" + capability
                + ", arm=" + armOutcome
                + ", assignActivate=" + assignActivate
                + ", sync0=" + sync0CycleNs + "ns"
                + ", sync1=" + sync1CycleNs + "ns"
                + ", pdelay=" + propagationDelayNs + "ns (" + propagationDelayOrigin + ")"
                + ", armed=" + sync0Armed
                + ", window=" + syncWindow
                + ", jitter=" + jitter
                + ", convergenceMs=" + convergenceMs
                + ", outBytes=" + outputBytes
                + ", inBytes=" + inputBytes
                + ", dcActive=" + isDcActive
                + ", refClock=" + isReferenceClock
                + "}";
    }

    /**
     * Mutable field bag with no validation. Each build() call makes a separate snapshot from the
     * current field values, so one builder can be reused.
     */
    static final class DcSlaveSnapshotBuilder {
        int slaveIndex;
        String name = "";
        boolean hasDc;
        DcCapability capability;
        DcArmResult armOutcome;
        Integer assignActivate; Integer sync0CycleNs; Integer sync1CycleNs; Integer shiftNs;
        Integer propagationDelayNs;
        DcPropagationDelayOrigin propagationDelayOrigin;
        Boolean sync0Armed;
        DcSyncWindowInfo syncWindow;
        DcJitterStats jitter;
        Integer convergenceMs;
        Instant convergenceMeasuredAtUtc;
        long outputBytes; long inputBytes;
        boolean isDcActive; boolean isReferenceClock;
        DcSlaveSnapshot build() { return new DcSlaveSnapshot(this); }
    }
}
