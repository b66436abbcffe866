/*
 * Turns real-OP evidence into per-slave states and a master-level verdict. isAlCleanOp and
 * instantMet check AL state bits and evidence flags in Java, while evaluateSlave and aggregate
 * leave the decision to the native SlaveCleanOpJudge and RealOpJudge calls when given a
 * CalnovexCore and a non-negative master number. Without that context, or when a native call
 * throws or returns non-zero, results fall back to reason UNKNOWN and a not-real-OP outcome, with
 * the cause written into the detail text. All members are static and no state is kept between
 * calls.
 */
package com.calnovex.ethercat.master;

import com.sun.jna.ptr.IntByReference;

import java.util.List;

/**
 * Real-OP determination rules.
 *
 * <p>Fixed reason tags: AL_NOT_CLEAN / WKC_DEFICIT / NO_CONTRIBUTION / UNSTABLE / UNKNOWN / OK.
 */
public final class RealOpJudge {

    private RealOpJudge() {}

    /** native flags bit 6: aggregate verdict is unknown. */
    private static final int FLAG_UNKNOWN_MASK = 0x40;

    /** native verdict value for "real OP reached". */
    private static final int VERDICT_OK = 0;

    // =====================================================
    // 1. instant judge
    // =====================================================

    /** AL State = OP (8), Bit4=0 = clean OP. */
    private static final int STATE_OP = 0x08;

    /**
     * {@code clean_op=(AlStatus & 0xF)==8 && (AlStatus & 0x10)==0}.
     * The AL Status code is not consumed.
     */
    public static boolean isAlCleanOp(int stateRaw, int alStatusCode) {
        // Bits above bit 4 are ignored: 0x08 and 0x28 are clean OP, 0x18 is rejected by the error
        // bit, and 0x04 is rejected by the state.
        int state = stateRaw & 0x0F;                  // 4-bit AL state
        boolean bit4 = (stateRaw & 0x10) != 0;        // Bit4 = error indication
        return state == STATE_OP && !bit4;
    }

    /**
     * {@code instant_met = alive && probe_alive && pd_contributed && clean_op}. All conditions must hold.
     */
    public static boolean instantMet(SlaveRealOpEvidence e) {
        // Short-circuits in this order. A null pdContributed counts as false, and probeAlive
        // passes when it is non-zero.
        return e.alive
                && e.probeAlive != 0
                && Boolean.TRUE.equals(e.pdContributed)
                && isAlCleanOp(e.stateRaw, e.alStatusCode);
    }

    // =====================================================
    // 2. slave-level evaluation
    // =====================================================

    public static final int STABLE_CYCLES_REQUIRED = 3;

    /**
     * Evaluate one slave's real-OP state without a native master context (reason is UNKNOWN).
     *
     * @param evidence   real OP evidence
     * @param cycleCount consecutive cycle count (display only)
     */
    public static SlaveRealOpState evaluateSlave(SlaveRealOpEvidence evidence, int cycleCount) {
        // Passes a null core and -1, which always takes the UNKNOWN branch, so cleanOp is false.
        return evaluateSlave(evidence, cycleCount, null, -1);
    }

    /**
     * 同 {@link #evaluateSlave(SlaveRealOpEvidence, int)}; 给出 native 主站上下文时由 native
     * 单站干净OP判据决定结果, {@code cycleCount} 仅作展示计数。
     */
    public static SlaveRealOpState evaluateSlave(SlaveRealOpEvidence e, int cycleCount,
                                                 CalnovexCore core, int nativeMasterNumber) {
        // Passed through to the state for display only; in this method the native result alone
        // decides cleanOp.
        boolean pdContributedOk = Boolean.TRUE.equals(e.pdContributed);
        boolean cleanOp = false;
        RealOpReason reason;
        String detail;

        // Both a core and a non-negative master number are needed; either one missing skips the
        // native call.
        if (core != null && nativeMasterNumber >= 0) {
            IntByReference refOp = new IntByReference(0);
            IntByReference refAl = new IntByReference(0);
            IntByReference refCount = new IntByReference(0);
            int rc;
            try {
                // Native writes a non-zero refOp for clean OP and a count into refCount; the count
                // only appears in the detail text.
                rc = core.SlaveCleanOpJudge((short) nativeMasterNumber, (short) e.slaveIndex,
                        refOp, refAl, refCount);
            } catch (Throwable t) {
                // Returns early so an exception is not mixed with the rc check; cleanOp and the OK
                // flag are both false.
                return new SlaveRealOpState(e.slaveIndex, e.required, false, pdContributedOk,
                        cycleCount, false, RealOpReason.UNKNOWN,
                        "native 干净OP判据调用异常: " + t.getClass().getSimpleName());
            }
            // A non-zero rc leaves cleanOp false, so only a successful call with refOp != 0 can
            // reach OK.
            if (rc != 0) {
                reason = RealOpReason.UNKNOWN;
                detail = "native 干净OP判据不可用 (rc=" + rc + ")";
            } else {
                cleanOp = refOp.getValue() != 0;
                if (cleanOp) {
                    reason = RealOpReason.OK;
                    detail = "native 干净OP=1 (托管连续 " + cycleCount
                            + " 拍, 展示计数); native N=" + refCount.getValue();
                } else {
                    reason = RealOpReason.AL_NOT_CLEAN;
                    detail = "native 干净OP=0; native N=" + refCount.getValue();
                }
            }
        } else {
            reason = RealOpReason.UNKNOWN;
            detail = "缺少 native 主站上下文, 无法读干净 OP 判据";
        }

        // The sixth argument is true only for reason OK; cycleCount never changes it, it is only
        // shown.
        return new SlaveRealOpState(e.slaveIndex, e.required, cleanOp, pdContributedOk,
                cycleCount, reason == RealOpReason.OK, reason, detail);
    }

    // =====================================================
    // 3. master-level aggregate (native RealOpJudge)
    // =====================================================

    /**
     * Master-level real-OP claim without a native master context (always unknown).
     *
     * @param sequence      序号
     * @param slaveStates   每站状态
     * @param wkcActual     实测 WKC
     * @param wkcExpected   预期 WKC
     */
    public static MasterRealOpTruth aggregate(long sequence,
                                              List<SlaveRealOpState> slaveStates,
                                              int wkcActual, int wkcExpected) {
        // Always yields unknownTruth, because of the null core and -1 master number.
        return aggregate(sequence, slaveStates, wkcActual, wkcExpected, null, -1);
    }

    /**
     * 同 {@link #aggregate(long, List, int, int)}; 给出 native 主站上下文时由 native
     * {@code RealOpJudge} 聚合结果决定结论, 否则或 native 不可用时返回未知结论。
     */
    public static MasterRealOpTruth aggregate(long sequence,
                                              List<SlaveRealOpState> slaveStates,
                                              int wkcActual, int wkcExpected,
                                              CalnovexCore core, int nativeMasterNumber) {
        if (core == null || nativeMasterNumber < 0) {
            return unknownTruth(sequence, slaveStates, wkcActual, wkcExpected,
                    "缺少 native 主站上下文, 无法读真 OP 聚合判据");
        }
        CalnovexCore.EcRealOpResult res = new CalnovexCore.EcRealOpResult();
        int jsize = res.size();
        // res.size() is the JNA layout size. If it is not the 40 bytes native expects, the call is
        // skipped, because native would read or write the struct at the wrong offsets.
        if (jsize != 40) { // Java 结构体尺寸须与 native 一致
            return unknownTruth(sequence, slaveStates, wkcActual, wkcExpected,
                    "native 真OP聚合结构体尺寸不符: Java=" + jsize + ", native=40");
        }
        // The measured size is stored in the struct itself before the call, so native receives the
        // size the Java side assumes.
        res.size = jsize;
        int rc;
        try {
            rc = core.RealOpJudge((short) nativeMasterNumber, res);
        } catch (Throwable t) {
            return unknownTruth(sequence, slaveStates, wkcActual, wkcExpected,
                    "native 真OP聚合判据调用异常: " + t.getClass().getSimpleName());
        }
        if (rc != 0) {
            return unknownTruth(sequence, slaveStates, wkcActual, wkcExpected,
                    "native 真OP聚合判据不可用 (rc=" + rc + ")");
        }

        // The reason comes from counts and flags while realOp comes from the verdict field alone;
        // the two are derived independently.
        RealOpReason reason = reasonFromResult(res);
        boolean verdictOk = (res.verdict == VERDICT_OK);
        // Clamped so a count mismatch cannot go negative: 5 slaves with 3 in OP gives 2, and 3
        // slaves with 4 in OP gives 0.
        int failedCount = res.slave_count - res.op_count;
        if (failedCount < 0) failedCount = 0;
        StringBuilder d = new StringBuilder();
        d.append("真OP ").append(verdictOk ? "成立" : "不成立")
                .append(": 必需站 ").append(res.op_count).append('/').append(res.slave_count).append(" 真OP");
        if (!verdictOk) d.append(", 原因 ").append(reasonLabel(reason));
        // WKC values are printed as unsigned, so a raw -1 shows as 4294967295, while the snapshot
        // fields keep the signed ints.
        d.append("; WKC ").append(Integer.toUnsignedLong(res.wkc_actual)).append('/')
         .append(Integer.toUnsignedLong(res.wkc_expected))
         .append("; native verdict=").append(res.verdict)
         .append(", flags=0x").append(Integer.toHexString(res.flags));
        // requiredCount and realOpCount come from native counts, not from slaveStates, which are
        // only attached for display.
        return new MasterRealOpTruth(sequence, verdictOk, reason,
                res.slave_count, res.op_count, failedCount,
                res.wkc_actual, res.wkc_expected, slaveStates, d.toString());
    }

    /**
     * 由 native 聚合结果的计数与 flags 推导固定归因。
     */
    private static RealOpReason reasonFromResult(CalnovexCore.EcRealOpResult res) {
        // Order sets precedence: zero slaves is UNKNOWN first; degraded 1 with unknown 2 gives
        // AL_NOT_CLEAN; flags 0x48 give UNKNOWN because bit 6 is tested before bit 3 (0x08), which
        // alone gives WKC_DEFICIT.
        if (res.slave_count == 0) return RealOpReason.UNKNOWN;
        if (res.degraded_count > 0) return RealOpReason.AL_NOT_CLEAN;
        if (res.unknown_count > 0) return RealOpReason.UNKNOWN;
        if ((res.flags & FLAG_UNKNOWN_MASK) != 0) return RealOpReason.UNKNOWN;
        if ((res.flags & 0x08) != 0) return RealOpReason.WKC_DEFICIT;
        return RealOpReason.OK;
    }

    /**
     * 构造未知结论: 非真 OP, 归因 UNKNOWN, 必需站全部计为失败。
     */
    private static MasterRealOpTruth unknownTruth(long sequence,
                                                  List<SlaveRealOpState> slaveStates,
                                                  int wkcActual, int wkcExpected,
                                                  String why) {
        // Only non-null required entries are counted; three states with two required give required
        // 2, realOpCount 0 and failedCount 2.
        int required = 0;
        if (slaveStates != null) {
            for (SlaveRealOpState s : slaveStates)
                if (s != null && s.required) required++;
        }
        String d = "真OP 未知: " + why
                + "; 必需站 " + required + " (展示计数)"
                + "; WKC " + wkcActual + "/" + wkcExpected;
        return new MasterRealOpTruth(sequence, false, RealOpReason.UNKNOWN,
                required, 0, required,
                wkcActual, wkcExpected, slaveStates, d);
    }

    /** 归因的固定展示文案。 */
    public static String reasonLabel(RealOpReason r) {
        // A null reason and UNKNOWN share the same label.
        if (r == null) return "证据不足";
        switch (r) {
            case OK:             return "真OP";
            case AL_NOT_CLEAN:   return "AL非干净OP";
            case NO_CONTRIBUTION:return "无WKC贡献";
            case UNSTABLE:       return "贡献不稳";
            case WKC_DEFICIT:    return "WKC亏空";
            case UNKNOWN:
            default:             return "证据不足";
        }
    }
}
