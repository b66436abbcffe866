/*
 * Immutable master-level DC diagnostics snapshot, built only through the package-private builder.
 * newBuilder sets the master index, the caller fills the builder's fields, and build() passes the
 * builder to the private constructor. The constructor substitutes defaults for a null capture
 * time, reference clock and slave list, and wraps the slave list read-only. It also precomputes an
 * array indexed by slaveIndex so find() answers without scanning. empty() produces a placeholder
 * snapshot flagged as a read failure.
 */
package com.calnovex.ethercat.master;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

/// Master 级 DC 诊断快照。
public final class DcDiagnosticsSnapshot {
    public final int masterIndex;
    public final Instant capturedAtUtc;

    public final boolean hasDc;
    /** SYNC0 同步窗口阈值(纳秒);null = 未提供。 */
    public final Integer syncWindowThresholdNs;
    public final DcReferenceClockInfo referenceClock;
    public final int activeSlaveCount;
    public final int armedSlaveCount;
    public final int armedUnknownCount;
    public final int activeWithoutProcessDataCount;
    public final int applicableWindowCount;
    public final int armedSyncParticipantCount;

    /**
     * Null means drift was not determined, as in empty(). The boxed Integer and Boolean fields let
     * callers tell "unknown" apart from zero or false.
     */
    public final Integer maxDriftNs;
    public final Boolean allInSync;
    public final int expectedWkc;
    /** 传播延迟解算时刻(UTC) */
    public final Instant propagationDelayResolvedAtUtc;
    /// 传播延迟解算次数。
    public final int propagationDelayResolveCount;

    public final List<DcSlaveSnapshot> slaves;
    public final boolean anyReadFailure;

    /// 按 slaveIndex 索引的从站快照,仅供 {@link #find(int)} 使用。
    private final DcSlaveSnapshot[] slavesByIndex;

    private DcDiagnosticsSnapshot(DcDiagnosticsSnapshotBuilder b) {
        this.masterIndex = b.masterIndex;
        // A null capture time becomes the moment the snapshot is constructed, so capturedAtUtc is
        // never null.
        this.capturedAtUtc = b.capturedAtUtc != null ? b.capturedAtUtc : Instant.now();
        this.hasDc = b.hasDc;
        this.syncWindowThresholdNs = b.syncWindowThresholdNs;
        this.referenceClock = b.referenceClock != null ? b.referenceClock : DcReferenceClockInfo.NONE;
        this.activeSlaveCount = b.activeSlaveCount;
        this.armedSlaveCount = b.armedSlaveCount;
        this.armedUnknownCount = b.armedUnknownCount;
        this.activeWithoutProcessDataCount = b.activeWithoutProcessDataCount;
        this.applicableWindowCount = b.applicableWindowCount;
        this.armedSyncParticipantCount = b.armedSyncParticipantCount;
        this.maxDriftNs = b.maxDriftNs;
        this.allInSync = b.allInSync;
        this.expectedWkc = b.expectedWkc;
        this.propagationDelayResolvedAtUtc = b.propagationDelayResolvedAtUtc;
        this.propagationDelayResolveCount = b.propagationDelayResolveCount;
        // unmodifiableList gives a read-only view over the builder's list. A null list becomes an
        // empty list, so slaves is never null.
        this.slaves = b.slaves != null
                ? java.util.Collections.unmodifiableList(b.slaves)
                : java.util.Collections.<DcSlaveSnapshot>emptyList();
        this.anyReadFailure = b.anyReadFailure;
        // 按 slaveIndex 铺成数组(同索引时后出现者覆盖前者;跳过非正索引)
        int maxIdx = 0;
        for (DcSlaveSnapshot s : this.slaves) if (s != null && s.slaveIndex > maxIdx) maxIdx = s.slaveIndex;
        // The array length is the highest slaveIndex plus one. For slaves with indices 1, 3 and 2
        // the length is 4, and slot 0 stays null. With no slaves the length is 1.
        this.slavesByIndex = new DcSlaveSnapshot[maxIdx + 1];
        for (DcSlaveSnapshot s : this.slaves) if (s != null && s.slaveIndex > 0) this.slavesByIndex[s.slaveIndex] = s;
    }

    /** 按 slaveIndex 查找从站快照;找不到返回 null */
    public DcSlaveSnapshot find(int slaveIndex) {
        // Index 0, negatives and indices past the array return null. An index inside the range
        // with no matching slave also returns null, because its slot was never filled.
        if (slaveIndex > 0 && slaveIndex < slavesByIndex.length) return slavesByIndex[slaveIndex];
        return null;
    }

    /** 空快照:hasDc=false、参考钟 NONE、maxDriftNs/allInSync 为 null、anyReadFailure=true。 */
    public static DcDiagnosticsSnapshot empty(int masterIndex) {
        DcDiagnosticsSnapshotBuilder b = newBuilder(masterIndex);
        b.capturedAtUtc = Instant.now();
        b.hasDc = false;
        b.referenceClock = DcReferenceClockInfo.NONE; // slaveIndex=0 = 不适用
        b.maxDriftNs = null;
        b.allInSync = null;
        // Counts stay 0 and the slave list stays empty; anyReadFailure=true separates this
        // placeholder from a real snapshot of a bus with no DC slaves.
        b.anyReadFailure = true;
        return b.build();
    }

    /// 包装层填字段后调用 build()。
    static DcDiagnosticsSnapshotBuilder newBuilder(int masterIndex) {
        // Only code in this package can create a builder. Any field not set afterwards keeps its
        // Java default or the builder's initializer.
        DcDiagnosticsSnapshotBuilder b = new DcDiagnosticsSnapshotBuilder();
        b.masterIndex = masterIndex;
        return b;
    }

    @Override
    public String toString() {
        return "DcDiagnosticsSnapshot{"
                + "master=" + masterIndex
                + ", captured=" + capturedAtUtc
                + ", hasDc=" + hasDc
                + ", active=" + activeSlaveCount
                + ", armed=" + armedSlaveCount
                + ", armedUnknown=" + armedUnknownCount
                + ", activeWithoutPdo=" + activeWithoutProcessDataCount
                + ", participants=" + armedSyncParticipantCount
                + ", sampledWindows=" + applicableWindowCount
                + ", maxDrift=" + maxDriftNs
                + ", allInSync=" + allInSync
                + ", threshold=" + syncWindowThresholdNs
                + ", expectedWkc=" + expectedWkc
                + ", refClock=" + referenceClock
                + ", slaves=" + slaves.size()
                + ", anyReadFailure=" + anyReadFailure
                + "}";
    }

    // 包装层内部构造器,build() 生成快照。
    static final class DcDiagnosticsSnapshotBuilder {
        /**
         * Mutable field bag with no validation. Unset fields give zero counts, null optional
         * readings, the NONE reference clock and an empty slave list. Each build() call makes a
         * new snapshot over the current field values.
         */
        int masterIndex;
        Instant capturedAtUtc;
        boolean hasDc;
        Integer syncWindowThresholdNs;
        DcReferenceClockInfo referenceClock = DcReferenceClockInfo.NONE;
        int activeSlaveCount;
        int armedSlaveCount;
        int armedUnknownCount;
        int activeWithoutProcessDataCount;
        int applicableWindowCount;
        int armedSyncParticipantCount;
        Integer maxDriftNs;
        Boolean allInSync;
        int expectedWkc;
        Instant propagationDelayResolvedAtUtc;
        int propagationDelayResolveCount;
        List<DcSlaveSnapshot> slaves = java.util.Collections.emptyList();
        boolean anyReadFailure;

        DcDiagnosticsSnapshot build() { return new DcDiagnosticsSnapshot(this); }
    }
}
