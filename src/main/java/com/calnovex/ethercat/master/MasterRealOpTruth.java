/*
 * Snapshot of a master-level real-OP verdict, built by RealOpJudge from the native aggregate
 * result or as an unknown fallback. The constructor derives wkcDeficit and normalizes nulls: a
 * null slave list becomes an empty list and null detail text becomes an empty string.
 */
package com.calnovex.ethercat.master;

import java.util.Collections;
import java.util.List;

/**
 * A master-level real-OP verdict snapshot.
 */
public final class MasterRealOpTruth {

    public static final String ROUND_TAG = "DARAETH-REALOP1";

    /** 序号。 */
    public final long sequence;

    /** 主站是否真 OP。 */
    public final boolean realOp;

    /** 归因原因; 达成时 {@link RealOpReason#OK}。 */
    public final RealOpReason reason;

    /** 必需站数。 */
    public final int requiredCount;

    /** 真 OP 站数。 */
    public final int realOpCount;

    /** 未达成真 OP 的站数。 */
    public final int failedCount;

    /** WKC 实测 / 预期。 */
    public final int wkcActual;
    public final int wkcExpected;
    /** WKC 亏空 ≥0 (仅 wkcExpected>0 时具义, 否则 0)。 */
    public final int wkcDeficit;

    /** 每站状态快照 (不可修改)。 */
    public final List<SlaveRealOpState> slaves;

    /** 主站级描述串, 永不为 null。 */
    public final String detailText;

    /**
     * Package-private, so snapshots are created only from within this package.
     */
    MasterRealOpTruth(long sequence, boolean realOp,
                      RealOpReason reason, int requiredCount, int realOpCount, int failedCount,
                      int wkcActual, int wkcExpected,
                      List<SlaveRealOpState> slaves, String detailText) {
        this.sequence = sequence;
        this.realOp = realOp;
        this.reason = reason;
        this.requiredCount = requiredCount;
        this.realOpCount = realOpCount;
        this.failedCount = failedCount;
        this.wkcActual = wkcActual;
        this.wkcExpected = wkcExpected;
        // wkcExpected 12 with wkcActual 9 gives 3; an actual of 14 gives 0, not -2; an expected
        // value of 0 or below always gives 0.
        this.wkcDeficit = (wkcExpected > 0) ? Math.max(0, wkcExpected - wkcActual) : 0;
        // unmodifiableList wraps the caller's list as a read-only view, so later changes the
        // caller makes to that list are still visible through this field.
        this.slaves = (slaves != null)
                ? Collections.unmodifiableList(slaves) : Collections.<SlaveRealOpState>emptyList();
        this.detailText = (detailText != null) ? detailText : "";
    }

    @Override
    public String toString() {
        return "MasterRealOpTruth{seq=" + sequence
                + ", realOp=" + realOp + ", reason=" + reason
                + ", required=" + requiredCount + ", realOpCount=" + realOpCount
                + ", failed=" + failedCount
                + ", WKC=" + wkcActual + "/" + wkcExpected
                + ", detail=" + detailText + "}";
    }
}
