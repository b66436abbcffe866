/*
 * Reads per-slave diagnostics for one master/slave index pair from the native core singleton: ESC
 * port error counters, link quality, DC sync status and redundancy line states. The readers report
 * a failed read as null (link quality uses -1) instead of a zero that would look healthy, and most
 * of them also log a warning. The two DC readers check DC support, then ask the DC helper whether
 * Sync0 is armed, and only then read the sync window status. Each plain boolean redundancy
 * accessor wraps its *OrNull counterpart and maps null to false.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * 单从站统计：端口错误计数器 / 链路质量 / DC 诊断 / 冗余线路状态。
 *
 * <p>均委托 CalnovexCore 读取；读取失败时返回 {@code null}（不冒充 0）。</p>
 */
public class SlaveStats {

    /**
     * The indices are passed unchanged to every core call, so one instance always reports on the
     * same slave.
     */
    private final short masterIndex;
    private final short slaveIndex;
    private final CalnovexCore core;
    /** DC 诊断中 Sync0 是否激活经 DC.sync0Armed() 判定。 */
    private final DC clock;

    public SlaveStats(short masterIndex, short slaveIndex) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.core = CalnovexCore.INSTANCE;
        // The DC helper gets the same indices, so its Sync0 answer and the sync window read here
        // describe the same slave.
        this.clock = new DC(masterIndex, slaveIndex);
    }

    /**
     * 读取 ESC 硬件端口错误计数器（null = 读取失败，不冒充 0）。
     */
    public EscPortErrors readPortErrors() {
        // Caller-allocated 4-byte buffers that the core fills in; EscPortErrors clones them, so
        // reusing these arrays later cannot change a returned result.
        byte[] rxError = new byte[4];
        byte[] invalidFrame = new byte[4];
        byte[] lostLink = new byte[4];
        boolean success = core.ReadSlavePortErrorCounters(masterIndex, slaveIndex,
                rxError, invalidFrame, lostLink);
        // A failure here drops the whole result, unlike the optional FwdRxError read below, which
        // only clears its own flag.
        if (!success) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[诊断] 读取从站 " + slaveIndex + " 端口错误计数器失败, 返回 null (不冒充全 0 健康值)");
            return null;
        }
        // FwdRxError 由单独入口读取；读取失败时 FwdRxErrorReadOK=false，其余三个字段不受影响。
        byte[] fwdRxError = null;
        try {
            // Copies 4 bytes starting at offset 12 of the block the core returns; a null pointer
            // leaves fwdRxError null, which turns the read-OK flag off.
            Pointer p = core.GetSlavePortErrorStats(masterIndex, slaveIndex);
            if (p != null && p != Pointer.NULL) {
                fwdRxError = p.getByteArray(12, 4);
            }
        } catch (Throwable ex) {
            // Throwable 而非 Exception：UnsatisfiedLinkError 是 Error，不是 Exception 的子类。
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[诊断] 从站 " + slaveIndex + " FwdRxError 子读失败 ("
                            + ex.getClass().getSimpleName() + ": " + ex.getMessage()
                            + "): FwdRxErrorReadOK=false, 其余三个字段不受影响");
        }
        // The flag is true only when the sub-read produced bytes, so hasErrors() ignores the
        // zero-filled FwdRxError array after a failed sub-read.
        return new EscPortErrors(rxError, invalidFrame, lostLink, fwdRxError,
                fwdRxError != null);
    }

    /** 端口错误计数清零。 */
    public boolean resetPortErrors() { return core.ResetSlavePortErrorCounters(masterIndex, slaveIndex); }

    public short linkQuality() {
        // Returns -1 on any Exception from the core, and nothing is logged.
        try { return core.GetSlaveLinkQuality(masterIndex, slaveIndex); } catch (Exception e) { return -1; }
    }

    /**
     * 从站 Sync0 同步时间差（null = 不支持 DC / Sync0 未激活 / 读取失败，不冒充完美同步 0）。
     */
    public Integer syncTimeDifferenceOrNull() {
        try {
            // DC support is checked first; a slave without DC yields null without any sync window
            // read.
            if (!core.GetSlaveHasDC(masterIndex, slaveIndex)) {
                return null;
            }
            Boolean armed = clock.sync0Armed();
            // Both an unknown state (null) and an unarmed Sync0 (false) give null here, whereas
            // getDCDiagnostics still returns a snapshot when Sync0 is not armed.
            if (armed == null || !armed) {
                return null;
            }
            // Sync0 激活后才读取时间差
            IntByReference timeDiff = new IntByReference();
            IntByReference maxDiff = new IntByReference();
            IntByReference minDiff = new IntByReference();
            IntByReference inSyncOut = new IntByReference();
            IntByReference outOfSyncCount = new IntByReference();
            // Only timeDiff is used afterwards; the other out-parameters are filled because the
            // core call takes all five.
            boolean ok = core.GetSlaveSyncWindowStatus(masterIndex, slaveIndex, timeDiff, maxDiff, minDiff, inSyncOut, outOfSyncCount);
            if (!ok) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "[诊断] 读取从站 " + slaveIndex + " 同步时间差失败, 返回 null (不冒充 0=完美同步)");
                return null;
            }
            return timeDiff.getValue();
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[诊断] 读取从站 " + slaveIndex + " 同步时间差异常, 返回 null (不冒充 0=完美同步): "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * DC 诊断快照。
     * 返回 null = 不支持 DC / Sync0 状态未知 / 读取失败；本站为参考钟时同步窗读取失败仍按已同步返回。
     */
    public SlaveDCDiagnostics getDCDiagnostics() {
        try {
            // 不支持 DC 的从站直接返回 null
            if (!core.GetSlaveHasDC(masterIndex, slaveIndex)) {
                return null;
            }
            Boolean armed = clock.sync0Armed();
            // Only an unknown Sync0 state aborts here; when Sync0 is not armed, the method
            // continues and still builds a snapshot with IsInSync=false.
            if (armed == null) {
                return null;
            }
            // 仅在 Sync0 激活时判断本站是否为参考钟
            boolean isReferenceClockSelf = false;
            if (armed) {
                try {
                    isReferenceClockSelf = clock.isReferenceClockSelf();
                } catch (Throwable ex) {
                    // Throwable 而非 Exception：UnsatisfiedLinkError 是 Error，不是 Exception 的子类。
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "[诊断] 从站 " + slaveIndex + " 参考钟站号读取失败"
                                    + ", IsInSync 按非参考钟判据: "
                                    + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                }
            }
            IntByReference timeDiff = new IntByReference();
            IntByReference maxDiff = new IntByReference();
            IntByReference minDiff = new IntByReference();
            IntByReference inSyncOut = new IntByReference();
            IntByReference outOfSyncCount = new IntByReference();
            boolean ok = core.GetSlaveSyncWindowStatus(masterIndex, slaveIndex,
                    timeDiff, maxDiff, minDiff, inSyncOut, outOfSyncCount);
            // Example: the window read fails and this slave is the reference clock, giving
            // IsInSync=true and an unknown time difference; for any other slave the result is
            // null.
            if (!ok) {
                // 读取失败时，本站为参考钟仍视为已同步
                if (isReferenceClockSelf) {
                    return new SlaveDCDiagnostics(true, null);
                }
                return null;
            }
            int td = timeDiff.getValue();
            // Example: armed=true, inSyncOut=0, self=true gives true; armed=false gives false
            // whatever inSyncOut holds.
            boolean dc = armed && (inSyncOut.getValue() != 0 || isReferenceClockSelf);
            // The time difference is reported only while Sync0 is armed; for example, armed=false
            // with td=250 gives SyncTimeDifference=null.
            Integer tdOrNull = armed ? Integer.valueOf(td) : null;
            return new SlaveDCDiagnostics(dc, tdOrNull);
        } catch (Exception e) {
            // Unlike the other readers, this failure path returns null without logging.
            return null;
        }
    }

    /** 从站冗余是否已激活（读取失败按 false）。 */
    public boolean redundancyActivated() {
        Boolean value = redundancyActivatedOrNull();
        // A null (failed read) counts as not activated, so callers that need to tell the two apart
        // must use redundancyActivatedOrNull().
        return value != null && value;
    }

    /**
     * Returns the core's value as is; an exception is logged and becomes null, so a failed read is
     * not reported as "not activated".
     */
    public Boolean redundancyActivatedOrNull() { try { return core.GetSlaveRedundancyActivated(masterIndex, slaveIndex); } catch (Exception e) { LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, "[诊断] 读取从站 " + slaveIndex + " 冗余激活状态失败, 返回 null (不冒充未激活): " + e.getClass().getSimpleName() + ": " + e.getMessage()); return null; } }

    public boolean primaryLinkBroken() {
        Boolean value = primaryLinkBrokenOrNull();
        return value != null && value;
    }

    public Boolean primaryLinkBrokenOrNull() { try { return core.GetSlavePrimaryLinkBroken(masterIndex, slaveIndex); } catch (Exception e) { LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, "[诊断] 读取从站 " + slaveIndex + " 主线路断线状态失败, 返回 null (不冒充未断路): " + e.getClass().getSimpleName() + ": " + e.getMessage()); return null; } }

    public boolean secondaryLinkBroken() {
        Boolean value = secondaryLinkBrokenOrNull();
        return value != null && value;
    }

    public Boolean secondaryLinkBrokenOrNull() { try { return core.GetSlaveSecondaryLinkBroken(masterIndex, slaveIndex); } catch (Exception e) { LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, "[诊断] 读取从站 " + slaveIndex + " 冗余线路断线状态失败, 返回 null (不冒充未断路): " + e.getClass().getSimpleName() + ": " + e.getMessage()); return null; } }

    /**
     * Immutable DC snapshot built only by getDCDiagnostics(); a null SyncTimeDifference means
     * Sync0 was not armed or the value was not read.
     */
    public static class SlaveDCDiagnostics {
        /** 是否处于同步状态 */
        public final boolean IsInSync;
        /**
         * Sync0 同步时间差（ns）；null = 未知（不冒充 0）。
         */
        public final Integer SyncTimeDifference;

        public SlaveDCDiagnostics(boolean inSync, Integer syncTimeDifference) {
            this.IsInSync = inSync; this.SyncTimeDifference = syncTimeDifference;
        }

        /**
         * Prints the difference with an "ns" suffix, or the "unknown" text when it is null.
         */
        @Override public String toString() { return "DC 诊断: InSync=" + IsInSync + ", TimeDiff=" + (SyncTimeDifference != null ? SyncTimeDifference + "ns" : "未知 (无 DC / 读取失败)"); }
    }

    /**
     * 从站 ESC 硬件端口错误计数器读取结果（RxError / InvalidFrame / LostLink / FwdRxError，各 4 字节）。
     * 未读到 FwdRxError 时 {@link EscPortErrors#FwdRxErrorReadOK} = false，{@link #hasErrors()} 跳过该字段。
     */
    public static class EscPortErrors {
        /**
         * All four arrays are non-null after construction; a missing input is replaced by 4 zero
         * bytes.
         */
        public final byte[] RxError, InvalidFrame, LostLink, FwdRxError;
        /** FwdRxError 是否真实读到；为 false 时 {@link #hasErrors()} 不检查 FwdRxError。 */
        public final boolean FwdRxErrorReadOK;
        /**
         * The shorter constructors chain to the five-argument one; without a FwdRxError argument
         * the read-OK flag ends up false.
         */
        public EscPortErrors(byte[] rxError, byte[] invalidFrame, byte[] lostLink) { this(rxError, invalidFrame, lostLink, null); }
        public EscPortErrors(byte[] rxError, byte[] invalidFrame, byte[] lostLink, byte[] fwdRxError) { this(rxError, invalidFrame, lostLink, fwdRxError, fwdRxError != null); }
        /** 显式指定 FwdRxError 是否可读；fwdRxError 为 null 时始终视为不可读。缺失的数组以全 0 填充。 */
        public EscPortErrors(byte[] rxError, byte[] invalidFrame, byte[] lostLink, byte[] fwdRxError, boolean fwdRxErrorReadOK) {
            RxError = rxError != null ? rxError.clone() : new byte[4];
            InvalidFrame = invalidFrame != null ? invalidFrame.clone() : new byte[4];
            LostLink = lostLink != null ? lostLink.clone() : new byte[4];
            FwdRxError = fwdRxError != null ? fwdRxError.clone() : new byte[4];
            // A true flag is ignored when no array was given; for example, fwdRxError=null with
            // flag=true gives FwdRxErrorReadOK=false.
            FwdRxErrorReadOK = fwdRxErrorReadOK && (fwdRxError != null);
        }
        public boolean hasErrors() {
            // Any non-zero byte in any counter counts as an error; the bytes are tested one by
            // one, not combined into a number.
            for (byte b : RxError) if (b != 0) return true;
            for (byte b : InvalidFrame) if (b != 0) return true;
            for (byte b : LostLink) if (b != 0) return true;
            if (FwdRxErrorReadOK) {
                for (byte b : FwdRxError) if (b != 0) return true;
            }
            return false;
        }
    }

}
