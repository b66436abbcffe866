/*
 * Wraps the per-master diagnostic and statistics calls of the CalnovexCore native binding behind
 * Java methods bound to one master id. Each public method of Diagnostics itself reaches
 * ensureMasterAvailable before its native call, either directly or through another method here. It
 * then makes one native call and converts the result: widening to unsigned with masks, returning a
 * fixed fallback when the call throws, or reading a JNA Structure over a returned pointer. Buffers
 * handed back for redundancy status and OD reads are copied into Java objects and then passed to
 * FreeMemory. Link diagnostic events are fetched into a preallocated native array and turned into
 * LinkDiagEvent snapshots.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EtherCATTypes;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * 主站诊断
 * 封装诊断信息与性能统计查询：诊断/摘要指针、诊断重置与启用、从站端口错误计数、诊断快照、
 * 工作计数器（期望/缺口/镜像/每从站探测）、通信统计、冗余状态、SMI 计数/峰值、OD 读/写、
 * 拓扑完整标志、热插拔重建与重扫跟踪、WDK 抖动计数、线路诊断事件、物理链路状态、Piggyback 计数器。
 */
public class Diagnostics {

    /**
     * Besides the per-master calls, FreeMemory and the two piggyback counter calls are made
     * without this id.
     */
    private final short masterId;
    private final CalnovexCore core;

    /** 摘要结构中 SMI 计数与峰值的字节偏移 */
    private static final int SMI_COUNT_OFFSET = 120;
    /**
     * The count at offset 120 is read as a 4-byte int and the peak at offset 128 as an 8-byte
     * double, so both offsets must match the native summary layout; a wrong offset silently reads
     * neighbouring bytes.
     */
    private static final int SMI_PEAK_OFFSET = 128;

    /**
     * No native call is made here; the master is checked only when a method runs.
     */
    public Diagnostics(short masterId) {
        this.masterId = masterId;
        // All instances share the CalnovexCore.INSTANCE binding. masterId is fixed per instance and
        // passed on every per-master native call.
        this.core = CalnovexCore.INSTANCE;
    }

    /** 每次调用前经 MasterEvents.requireMaster 确认主站。 */
    private void ensureMasterAvailable() {
        // The second argument is a label naming this component to requireMaster; what happens for
        // an unavailable master is decided there.
        MasterEvents.requireMaster(masterId, "主站诊断 (Diagnostics)");
    }

    /** 获取诊断数据指针。 */
    public Pointer getDiagnosticsPointer() {
        ensureMasterAvailable();
        // The raw native pointer is returned as is; the caller reads it against the native layout,
        // and nothing in this class frees it.
        return core.GetDiagnosticsPointer(masterId);
    }

    /** 获取摘要指针。 */
    public Pointer getSummaryPointer() {
        ensureMasterAvailable();
        return core.GetSummaryPointer(masterId);
    }

    /** 重置诊断。 */
    public void resetDiagnostics() {
        ensureMasterAvailable();
        core.ResetDiagnostics(masterId);
    }

    /** 重置从站端口错误计数器，成功返回 true。 */
    public boolean resetSlavePortErrorCounters(short slaveIndex) {
        ensureMasterAvailable();
        // The native boolean is passed straight through, and slaveIndex is not range-checked on
        // the Java side.
        return core.ResetSlavePortErrorCounters(masterId, slaveIndex);
    }

    /** 刷新诊断快照。 */
    public void updateSnapshot() {
        ensureMasterAvailable();
        core.UpdateDiagnosticsSnapshot(masterId);
    }

    /** 启用/禁用诊断。 */
    public void setEnabled(boolean enabled) {
        ensureMasterAvailable();
        core.SetDiagnosticsEnabled(masterId, enabled);
    }

    /** 读取诊断启用标志。 */
    public boolean isEnabled() {
        ensureMasterAvailable();
        return core.GetDiagnosticsEnabled(masterId);
    }

    /**
     * 读取期望工作计数器。
     *
     * @return 期望 WKC（不可用时为 0）
     */
    public short getExpectedWKC() {
        ensureMasterAvailable();
        // ensureMasterAvailable runs before the try, so anything it throws reaches the caller
        // instead of becoming 0; the same split holds in the other guarded getters.
        try {
            // 先读期望值，为 0 时退回期望镜像
            short expected = core.GetExpectedWKC(masterId);
            // A zero expected value falls back to the mirror. For example, expected 0 with mirror
            // 12 returns 12, while expected 8 returns 8 without reading the mirror. Unlike
            // getWkcExpectedMirror, the short stays signed, so a native 0xFFFF comes back as -1.
            if (expected != 0) return expected;
            
            short expectedMirror = core.GetWkcExpectedMirror(masterId);
            if (expectedMirror == 0) return 0;
            return expectedMirror;
        } catch (UnsatisfiedLinkError e) {
            return 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** 设置期望工作计数器。 */
    public void setExpectedWKC(short expectedWkc) {
        ensureMasterAvailable();
        core.SetExpectedWKC(masterId, expectedWkc);
    }

    /** 读取工作计数器缺口（无符号 16 位）。 */
    public int getWcDeficit() {
        ensureMasterAvailable();
        try {
            // Masking widens the native short as unsigned: a raw 0xFFFF becomes 65535 instead of
            // -1, so the deficit is never negative.
            return core.GetWcDeficit(masterId) & 0xFFFF;
        } catch (UnsatisfiedLinkError e) {
            return 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** 读取内核工作计数器状态序号。 */
    long getKernelWcStateSeq() {
        ensureMasterAvailable();
        try {
            // The sequence is returned unmasked, and 0 is the fallback for any throw, including a
            // missing native symbol.
            return core.GetKernelWcStateSeq(masterId);
        } catch (UnsatisfiedLinkError e) {
            return 0L;
        } catch (Throwable e) {
            return 0L;
        }
    }

    /** 同 getKernelWcStateSeq。 */
    long getWcStateSeq() {
        // Alias that shares the same master check and fallback.
        return getKernelWcStateSeq();
    }

    /** 读取冗余引擎序号（按无符号）。 */
    long getRedundancyEngineSeq() {
        ensureMasterAvailable();
        try {
            // toUnsignedLong keeps a sequence above 0x7FFFFFFF positive; for example, a native -1
            // becomes 4294967295.
            return Integer.toUnsignedLong(core.GetRedundancyEngineSeq(masterId));
        } catch (Throwable e) {
            return 0L;
        }
    }

    /** 读取映射从站数。 */
    public int getMappedSlaveCount() {
        ensureMasterAvailable();
        try {
            // The same unsigned 16-bit widening as getWcDeficit, giving a count of 0..65535.
            return core.GetMappedSlaveCount(masterId) & 0xFFFF;
        } catch (UnsatisfiedLinkError e) {
            return 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** 读取实际工作计数器镜像。 */
    public int getWkcActualMirror() {
        ensureMasterAvailable();
        try {
            return core.GetWkcActualMirror(masterId) & 0xFFFF;
        } catch (UnsatisfiedLinkError e) {
            return 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** 读取期望工作计数器镜像。 */
    public int getWkcExpectedMirror() {
        ensureMasterAvailable();
        try {
            return core.GetWkcExpectedMirror(masterId) & 0xFFFF;
        } catch (UnsatisfiedLinkError e) {
            return 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** 读取单个从站链路质量，异常时返回 -1。 */
    public short getSlaveLinkQuality(short slaveIndex) {
        ensureMasterAvailable();
        try {
            // Only Exception is caught, so an Error from the native call, such as
            // UnsatisfiedLinkError, propagates instead of producing -1.
            return core.GetSlaveLinkQuality(masterId, slaveIndex);
        } catch (Exception e) {
            return -1;
        }
    }

    /** 读取从站工作计数器探测的实际值，失败返回 -1。 */
    public int getSlaveWkcProbeActual(short slaveIndex) {
        ensureMasterAvailable();
        try {
            // The native int is returned unmasked, unlike the master-wide mirrors above, and -1 is
            // the fallback marker for this and the next two probe getters.
            return core.PerSlaveWkcProbe_GetActualWkc(masterId, slaveIndex);
        } catch (UnsatisfiedLinkError e) {
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** 读取从站工作计数器探测的期望值，失败返回 -1。 */
    public int getSlaveWkcProbeExpected(short slaveIndex) {
        ensureMasterAvailable();
        try {
            return core.PerSlaveWkcProbe_GetExpectedWkc(masterId, slaveIndex);
        } catch (UnsatisfiedLinkError e) {
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** 读取从站工作计数器探测样本时长（ms），失败返回 -1。 */
    public int getSlaveWkcProbeSampleAgeMs(short slaveIndex) {
        ensureMasterAvailable();
        try {
            return core.PerSlaveWkcProbe_GetSampleAgeMs(masterId, slaveIndex);
        } catch (UnsatisfiedLinkError e) {
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * 读取每从站工作计数器探测模式。
     *
     * @return 模式值；失败时 -1
     */
    public int getPerSlaveWkcProbeMode() {
        ensureMasterAvailable();
        try {
            // After masking the mode lies in 0..65535, so -1 can only come from the catch blocks.
            return core.PerSlaveWkcProbe_GetMode(masterId) & 0xFFFF;
        } catch (UnsatisfiedLinkError e) {
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * 设置每从站工作计数器探测模式。
     *
     * @return true=调用成功；false=调用失败
     */
    public boolean setPerSlaveWkcProbeMode(short mode) {
        ensureMasterAvailable();
        try {
            // Reaching this line only means the native call returned without throwing; no status
            // from the native side is checked.
            core.PerSlaveWkcProbe_SetMode(masterId, mode);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 记录 PDO 周期起点。 */
    public void recordPDOCycleStart() {
        ensureMasterAvailable();
        // There is no try block here, so a failing native call reaches the caller.
        core.RecordPDOCycleStart(masterId);
    }

    /** 记录工作计数器。 */
    public void recordWKC(short wkcDeficit) {
        ensureMasterAvailable();
        // The deficit is forwarded unchanged as a signed short.
        core.RecordWKC(masterId, wkcDeficit);
    }

    /** 读取 PDO 平均周期（纳秒），无统计时返回 0。 */
    public long getPDOAvgCycleTimeNs() {
        // getCycleStatistics runs inside this try, so an Exception from its master check also
        // yields 0 here rather than reaching the caller.
        try {
            // There is no ensureMasterAvailable here because getCycleStatistics performs it.
            CalnovexCore.CommunicationStats stats = getCycleStatistics();
            if (stats == null) {
                return 0L;
            }
            
            double avgUs = stats.AverageCycleTimeUs;
            // The cast truncates toward zero: 125.5 us becomes 125500 ns, and 0.0004 us becomes 0.
            return (long) (avgUs * 1000.0); // 微秒转纳秒
        } catch (Exception e) {
            return 0L;
        }
    }

    /** 读取 PDO 失败周期数，无统计时返回 0。 */
    public int getPDOErrorCount() {
        try {
            // Each call fetches its own snapshot, so calling this and getPDOAvgCycleTimeNs one
            // after the other can give values from different moments.
            CalnovexCore.CommunicationStats stats = getCycleStatistics();
            if (stats == null) {
                return 0;
            }
            
            return stats.FailedCycles;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 读取通信统计。
     * 
     * @return 通信统计；指针为空或读取失败时 null
     */
    public CalnovexCore.CommunicationStats getCycleStatistics() {
        ensureMasterAvailable();
        try {
            Pointer ptr = core.GetCommunicationStats(masterId);
            if (ptr == null) return null;
            // newInstance maps the structure over the native memory at ptr, and read() copies the
            // fields into Java. The object stays bound to ptr, so a later read() fetches the
            // native values again, and this pointer is not freed.
            CalnovexCore.CommunicationStats stats = Structure.newInstance(CalnovexCore.CommunicationStats.class, ptr);
            stats.read();
            return stats;
        } catch (Exception e) {
            // Only Exception is logged and turned into null; an Error propagates.
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                    com.calnovex.ethercat.logging.LogManager.LogCategory.WARNING,
                    "[诊断] 读取通信统计失败 (主站 " + masterId + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * 读取周期抖动（最大与最小周期时间之差，微秒）。
     *
     * @return 最大减最小周期时间（微秒）；无统计时返回 0.0
     */
    public double getJitterUs() {
        // There is no try here, so anything the master check throws reaches the caller. Example:
        // max 1012.0 and min 988.5 give 23.5.
        CalnovexCore.CommunicationStats stats = getCycleStatistics();
        if (stats == null) return 0.0;
        return stats.MaxCycleTimeUs - stats.MinCycleTimeUs;
    }

    /**
     * 读取冗余状态：链路状态、故障切换计数、各路帧计数。
     * 返回 Java 端拷贝，原生缓冲区读取后归还。
     */
    public CalnovexCore.RedundancyStatus getRedundancyStatus() {
        ensureMasterAvailable();
        Pointer ptr = null;
        try {
            ptr = core.GetRedundancyStatus(masterId);
            // Both a Java null and JNA's Pointer.NULL count as no status; in either case the
            // finally block skips FreeMemory.
            if (ptr == null || ptr == Pointer.NULL) {
                return null;
            }
            // status is bound to the native buffer, and its fields hold data in Java only after
            // read().
            CalnovexCore.RedundancyStatus status = Structure.newInstance(CalnovexCore.RedundancyStatus.class, ptr);
            status.read();
            // 缓冲区在 finally 中归还，故逐字段拷贝到新对象
            CalnovexCore.RedundancyStatus copy = new CalnovexCore.RedundancyStatus();
            // Any field added to RedundancyStatus must also be copied here, or the returned copy
            // carries that field's default value.
            copy.State = status.State;
            copy.PrimaryLinkUp = status.PrimaryLinkUp;
            copy.SecondaryLinkUp = status.SecondaryLinkUp;
            copy.PrimaryTxFrames = status.PrimaryTxFrames;
            copy.PrimaryRxFrames = status.PrimaryRxFrames;
            copy.SecondaryTxFrames = status.SecondaryTxFrames;
            copy.SecondaryRxFrames = status.SecondaryRxFrames;
            copy.FailoverCount = status.FailoverCount;
            copy.LastFailoverTime = status.LastFailoverTime;
            return copy;
        } catch (Exception e) {
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                    com.calnovex.ethercat.logging.LogManager.LogCategory.ERROR,
                    "[诊断] 读取冗余状态失败 (主站 " + masterId + "): " + e.getMessage());
            return null;
        } finally {
            // finally runs on both the success and failure paths, so the buffer is freed after the
            // copy is built or after a failed read. A failing FreeMemory is only logged, so a copy
            // built before it is still returned.
            if (ptr != null && ptr != Pointer.NULL) {
                try {
                    core.FreeMemory(ptr);
                } catch (Throwable e) {
                    com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                            com.calnovex.ethercat.logging.LogManager.LogCategory.WARNING,
                            "[诊断] 归还冗余状态缓冲区失败 (主站 " + masterId + "): " + e.getMessage());
                }
            }
        }
    }

    /** 读取主口链路是否在线 */
    public boolean isPrimaryLinkUp() {
        // Each of these three helpers calls getRedundancyStatus separately, allocating, reading
        // and freeing its own buffer. When several fields are needed together, call
        // getRedundancyStatus once instead.
        CalnovexCore.RedundancyStatus status = getRedundancyStatus();
        // Any nonzero flag counts as up, and a missing status reads as down.
        return status != null && status.PrimaryLinkUp != 0;
    }

    /** 读取辅口链路是否在线 */
    public boolean isSecondaryLinkUp() {
        CalnovexCore.RedundancyStatus status = getRedundancyStatus();
        return status != null && status.SecondaryLinkUp != 0;
    }

    /** 读取故障切换计数 */
    public int getFailoverCount() {
        CalnovexCore.RedundancyStatus status = getRedundancyStatus();
        // A missing status reads as zero failovers, which looks the same as a real count of 0.
        return status != null ? status.FailoverCount : 0;
    }

    /** 从摘要中读取 SMI 计数；不可用时返回 -1。 */
    public long getSmiCount() {
        ensureMasterAvailable();
        try {
            // The summary pointer is read at a fixed offset and never freed here, matching
            // getSummaryPointer.
            Pointer sumPtr = core.GetSummaryPointer(masterId);
            if (sumPtr == null || sumPtr == Pointer.NULL) return -1L;
            // 按无符号 32 位读取
            return Integer.toUnsignedLong(sumPtr.getInt(SMI_COUNT_OFFSET));
        } catch (Throwable e) {
            return -1L;
        }
    }

    /** 从摘要中读取 SMI 峰值（us）；不可用时返回 -1（见 getSmiCount）。 */
    public double getSmiPeakUs() {
        ensureMasterAvailable();
        try {
            Pointer sumPtr = core.GetSummaryPointer(masterId);
            if (sumPtr == null || sumPtr == Pointer.NULL) return -1.0;
            // The double is read as stored; -1.0 covers both a null summary pointer and any thrown
            // error.
            return sumPtr.getDouble(SMI_PEAK_OFFSET);
        } catch (Throwable e) {
            return -1.0;
        }
    }

    /** OD 索引转无符号 16 位 (0x0000..0xFFFF)，超出范围抛 IllegalArgumentException。 */
    private static short toOdIndex(int indexHex) {
        // Values from 0x8000 to 0xFFFF become negative shorts but keep their 16 bits; for example,
        // 0x8000 becomes -32768, while -1 or 0x10000 is rejected.
        if (indexHex < 0 || indexHex > 0xFFFF) {
            throw new IllegalArgumentException(
                    "OD 索引超出范围: " + indexHex + " (有效范围 0x0000-0xFFFF)");
        }
        return (short) indexHex;
    }

    /** 读取主站自身（从站 0）的 OD 对象，拷贝为 byte[] 后归还缓冲区。失败或无数据返回 null。 */
    public byte[] readEtg1510Object(int ecatIndexHex, byte subIndex) {
        ensureMasterAvailable();
        // toOdIndex runs outside the try, so an out-of-range index throws to the caller instead of
        // returning null.
        short idx = toOdIndex(ecatIndexHex);
        try {
            com.sun.jna.ptr.IntByReference siz = new com.sun.jna.ptr.IntByReference();
            // Slave address 0 targets the master's own object dictionary. The false flag is passed
            // through unchanged, and siz receives the number of bytes returned.
            Pointer buf = core.SDOread(masterId, (short) 0, idx, subIndex, false, siz);
            if (buf == null || buf == Pointer.NULL) return null;
            try {
                int nSiz = siz.getValue();
                // A zero or negative size returns null, and the inner finally still frees the
                // buffer.
                if (nSiz <= 0) return null;
                // getByteArray copies nSiz bytes into a new Java array, so the result stays valid
                // after the buffer is freed.
                return buf.getByteArray(0, nSiz);
            } finally {
                try { core.FreeMemory(buf); } catch (Throwable ignored) { /* 忽略归还失败 */ }
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /** 写入主站自身（从站 0）的 OD 对象，返回 true=成功 / false=失败或数据为空。 */
    public boolean writeEtg1510Object(int ecatIndexHex, byte subIndex, byte[] payload) {
        ensureMasterAvailable();
        short idx = toOdIndex(ecatIndexHex);
        // This check comes after the index check, so a bad index throws even with an empty
        // payload; an empty payload alone returns false without any native call.
        if (payload == null || payload.length == 0) return false;
        try {
            // JNA's Memory allocates the native buffer and releases it once the object is garbage
            // collected, so no FreeMemory is called for it.
            Memory mem = new Memory(payload.length);
            mem.write(0, payload, 0, payload.length);
            // The native boolean is the result; any throw, including from allocation, gives false.
            return core.SDOwrite(masterId, (short) 0, idx, subIndex, false, mem, payload.length);
        } catch (Throwable e) {
            return false;
        }
    }

    /** 读取主网段拓扑完整标志，异常时返回 -1。 */
    public int getTopoPriIntact() {
        ensureMasterAvailable();
        // Masking keeps a valid flag at 0..65535, so -1 only comes from the catch.
        try { return core.GetTopoPriIntact(masterId) & 0xFFFF; } catch (Throwable e) { return -1; }
    }

    /** 读取辅网段拓扑完整标志，异常时返回 -1。 */
    public int getTopoSecIntact() {
        ensureMasterAvailable();
        try { return core.GetTopoSecIntact(masterId) & 0xFFFF; } catch (Throwable e) { return -1; }
    }

    /**
     * 热插拔重建。
     *
     * @return 0=成功，非 0=结果码；调用异常时 -1
     */
    public int hotSwapRebuild() {
        ensureMasterAvailable();
        int r;
        try {
            r = core.HotSwapRebuild(masterId);
        } catch (Throwable e) {
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                com.calnovex.ethercat.logging.LogManager.LogCategory.WARNING,
                "[热插拔重建] 主站 " + masterId + " 调用异常, 按 -1 返回: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return -1;
        }
        // A zero result returns without logging. A nonzero result is logged with its ProtocolCodes
        // description and still returned, and a throw was logged above and mapped to -1.
        if (r != 0) {
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                com.calnovex.ethercat.logging.LogManager.LogCategory.WARNING,
                "[热插拔重建] 主站 " + masterId + " 结果 " + r + " = " + com.calnovex.ethercat.statics.ProtocolCodes.resultDescription(r));
        }
        return r;
    }

    /** 热插拔重扫累计次数 */
    public int getHotSwapRescanCount() {
        ensureMasterAvailable();
        // The count is returned as a signed int without a mask, and 0 doubles as the fallback.
        try { return core.GetHotSwapRescanCount(masterId); } catch (UnsatisfiedLinkError e) { return 0; } catch (Throwable e) { return 0; }
    }

    /** 最近一次热插拔重扫结果码 */
    public int getLastHotSwapRescanResult() {
        ensureMasterAvailable();
        try { return core.GetHotSwapRescanLastResult(masterId); } catch (UnsatisfiedLinkError e) { return 0; } catch (Throwable e) { return 0; }
    }

    /** 最近一次热插拔重扫时间（ms） */
    public long getLastHotSwapRescanTimeMs() {
        ensureMasterAvailable();
        try { return core.GetHotSwapRescanLastTimeMs(masterId); } catch (UnsatisfiedLinkError e) { return 0L; } catch (Throwable e) { return 0L; }
    }

    /** 实时抢占累计次数 */
    public long getRtPreemptCount() {
        ensureMasterAvailable();
        // This total is returned unmasked, unlike the 32-bit values below that are widened with
        // 0xFFFFFFFFL.
        try { return core.GetRtPreemptCount(masterId); } catch (Throwable e) { return 0L; }
    }

    /** 实时抢占峰值 ns */
    public long getRtPreemptPeakNs() {
        ensureMasterAvailable();
        // The mask widens the int as unsigned 32-bit, so a raw -1 becomes 4294967295 instead of a
        // negative peak.
        try { return core.GetRtPreemptPeakNs(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** 原因未知的大间隔累计次数 */
    public long getBigGapUnknownCount() {
        ensureMasterAvailable();
        try { return core.GetBigGapUnknownCount(masterId); } catch (Throwable e) { return 0L; }
    }

    /** SMI MSR 可用性 */
    public long getSmiMsrAvailable() {
        ensureMasterAvailable();
        try { return core.GetSmiMsrAvailable(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** WDK 实时线程 CPU 索引，异常时返回 -1 */
    public int getWdkRtCpuIndex() {
        ensureMasterAvailable();
        // -1 is the fallback and is kept apart from CPU index 0.
        try { return core.GetWdkRtCpuIndex(masterId); } catch (Throwable e) { return -1; }
    }

    /** WDK 接收线程 CPU 索引，异常时返回 -1 */
    public int getWdkRxCpuIndex() {
        ensureMasterAvailable();
        try { return core.GetWdkRxCpuIndex(masterId); } catch (Throwable e) { return -1; }
    }

    /** WDK 抖动插桩版本号 */
    public long getWdkJitterInstrumentVer() {
        ensureMasterAvailable();
        try { return core.GetWdkJitterInstrumentVer(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** WDK 抖动直方图桶计数 */
    public long getWdkJitterHistBin(int bin) {
        ensureMasterAvailable();
        // bin is forwarded without a range check, so the accepted range is set by the native side.
        try { return core.GetWdkJitterHistBin(masterId, bin) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** WDK 抖动累计样本数 */
    public long getWdkJitterTotalSamples() {
        ensureMasterAvailable();
        try { return core.GetWdkJitterTotalSamples(masterId); } catch (Throwable e) { return 0L; }
    }

    /** WDK 抖动最小值 ns */
    public long getWdkJitterMinNs() {
        ensureMasterAvailable();
        try { return core.GetWdkJitterMinNs(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** WDK 最近一次唤醒偏差 ns */
    public int getWdkJitterLastWakeDeltaNs() {
        ensureMasterAvailable();
        // This value is returned unmasked as a signed int, so negative deltas pass through; 0 is
        // the fallback.
        try { return core.GetWdkJitterLastWakeDeltaNs(masterId); } catch (Throwable e) { return 0; }
    }

    /** WDK 各路径（快/中/慢）累计计数 */
    public long getWdkPathCountFast() {
        ensureMasterAvailable();
        try { return core.GetWdkPathCountFast(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    public long getWdkPathCountMed() {
        ensureMasterAvailable();
        try { return core.GetWdkPathCountMed(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    public long getWdkPathCountSlow() {
        ensureMasterAvailable();
        try { return core.GetWdkPathCountSlow(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** WDK KTIMER 正常唤醒与超时唤醒计数 */
    public long getWdkKtimerWakeNormalCnt() {
        ensureMasterAvailable();
        try { return core.GetWdkKtimerWakeNormalCnt(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    public long getWdkKtimerWakeOverrunCnt() {
        ensureMasterAvailable();
        try { return core.GetWdkKtimerWakeOverrunCnt(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** WDK dispatch 周期最大抖动 ns */
    public long getWdkDispatchCycleMaxJitterNs() {
        ensureMasterAvailable();
        try { return core.GetWdkDispatchCycleMaxJitterNs(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** WDK drain 周期最大抖动 ns */
    public long getWdkDrainCycleMaxJitterNs() {
        ensureMasterAvailable();
        try { return core.GetWdkDrainCycleMaxJitterNs(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** WDK 诊断计数器 */
    public long getWdkDiagCounter(int node) {
        ensureMasterAvailable();
        // node is forwarded unchecked, and the result is widened as unsigned 32-bit.
        try { return core.GetWdkDiagCounter(masterId, node) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** 线路诊断：累计事件数。 */
    public long getLinkDiagEventCount() {
        ensureMasterAvailable();
        try { return core.GetLinkDiagEventCount(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /** 线路诊断：事件序号。 */
    public long getLinkDiagSeq() {
        ensureMasterAvailable();
        try { return core.GetLinkDiagSeq(masterId) & 0xFFFFFFFFL; } catch (Throwable e) { return 0L; }
    }

    /**
     * 线路诊断：读取 lastSeq 之后的事件。
     * 无事件或读取失败时返回空数组。
     */
    public LinkDiagEvent[] getLinkDiagEvents(long lastSeq) {
        ensureMasterAvailable();
        // Structure.toArray builds one contiguous native block of RING_CAPACITY (256) elements on
        // each call, and its length is passed as the capacity.
        CalnovexCore.LinkDiagEventNative[] events = (CalnovexCore.LinkDiagEventNative[])
                new CalnovexCore.LinkDiagEventNative().toArray(LinkDiagEvent.RING_CAPACITY);
        try {
            // The cast keeps only the low 32 bits of lastSeq; a value from getLinkDiagSeq above
            // 0x7FFFFFFF is passed as a negative int with the same bits.
            int n = core.GetLinkDiagEvents(masterId, (int) lastSeq, events, events.length);
            // JNA reads a Structure array argument back after the call, so events[0..n-1] already
            // hold the results when they are converted below.
            if (n <= 0) return new LinkDiagEvent[0];
            LinkDiagEvent[] out = new LinkDiagEvent[n];
            for (int i = 0; i < n; i++) {
                out[i] = new LinkDiagEvent(events[i]);
            }
            return out;
        } catch (UnsatisfiedLinkError e) {
            // A missing native symbol returns an empty array silently, while other failures are
            // logged first.
            return new LinkDiagEvent[0];
        } catch (Throwable e) {
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                    com.calnovex.ethercat.logging.LogManager.LogCategory.ERROR,
                    "[诊断] 读取线路诊断事件失败 (主站 " + masterId + "): " + e.getClass().getName() + ": " + e.getMessage());
            return new LinkDiagEvent[0];
        }
    }

    /** 物理链路位掩码；异常时返回 0xFFFF。 */
    public int getPhyLinkBitMask() {
        ensureMasterAvailable();
        // The mask is returned unmasked, and 0xFFFF is the fallback on any throw.
        try { return core.GetPhyLinkBitMask(masterId); } catch (Throwable e) { return 0xFFFF; }
    }

    /** 同 getPhyLinkBitMask。 */
    public int getPhyLinkState() {
        // Alias with the same check, result and fallback as getPhyLinkBitMask.
        return getPhyLinkBitMask();
    }

    /** 主接口物理链路状态；异常时返回 UNKNOWN。 */
    public EtherCATTypes.PhyLinkState getPrimaryPhyLinkState() {
        ensureMasterAvailable();
        // The raw state code is mapped by EtherCATTypes.PhyLinkState.fromValue, and UNKNOWN is
        // returned if the call or the mapping throws.
        try { return EtherCATTypes.PhyLinkState.fromValue(core.GetPrimaryPhyLinkState(masterId)); } catch (Throwable e) { return EtherCATTypes.PhyLinkState.UNKNOWN; }
    }

    /** 辅接口物理链路状态（同 getPrimaryPhyLinkState）。 */
    public EtherCATTypes.PhyLinkState getSecondaryPhyLinkState() {
        ensureMasterAvailable();
        try { return EtherCATTypes.PhyLinkState.fromValue(core.GetSecondaryPhyLinkState(masterId)); } catch (Throwable e) { return EtherCATTypes.PhyLinkState.UNKNOWN; }
    }

    /** Piggyback 消费侧计数器快照（5 项，按无符号）；失败时返回 null。 */
    public long[] getPiggybackConsumeCounters() {
        ensureMasterAvailable();
        // One native call with no master id fills five out-parameters. The array order is vO, fM,
        // nudge, disp, drop, and callers index by that order.
        com.sun.jna.ptr.IntByReference vO = new com.sun.jna.ptr.IntByReference();
        com.sun.jna.ptr.IntByReference fM = new com.sun.jna.ptr.IntByReference();
        com.sun.jna.ptr.IntByReference nudge = new com.sun.jna.ptr.IntByReference();
        com.sun.jna.ptr.IntByReference disp = new com.sun.jna.ptr.IntByReference();
        com.sun.jna.ptr.IntByReference drop = new com.sun.jna.ptr.IntByReference();
        try {
            core.GetPiggybackConsumeCounters(vO, fM, nudge, disp, drop);
            return new long[]{
                Integer.toUnsignedLong(vO.getValue()),
                Integer.toUnsignedLong(fM.getValue()),
                Integer.toUnsignedLong(nudge.getValue()),
                Integer.toUnsignedLong(disp.getValue()),
                Integer.toUnsignedLong(drop.getValue())
            };
        } catch (Throwable e) {
            return null;
        }
    }

    /** Piggyback 调用侧计数器快照（4 项，按无符号）；失败时返回 null。 */
    public long[] getPiggybackCallCounters() {
        ensureMasterAvailable();
        // The order here is disp, finding, rxWrite, wdkForward, each widened as unsigned 32-bit;
        // any throw gives null instead of a partial array.
        com.sun.jna.ptr.IntByReference disp = new com.sun.jna.ptr.IntByReference();
        com.sun.jna.ptr.IntByReference finding = new com.sun.jna.ptr.IntByReference();
        com.sun.jna.ptr.IntByReference rxWrite = new com.sun.jna.ptr.IntByReference();
        com.sun.jna.ptr.IntByReference wdkForward = new com.sun.jna.ptr.IntByReference();
        try {
            core.GetPiggybackCallCounters(disp, finding, rxWrite, wdkForward);
            return new long[]{
                Integer.toUnsignedLong(disp.getValue()),
                Integer.toUnsignedLong(finding.getValue()),
                Integer.toUnsignedLong(rxWrite.getValue()),
                Integer.toUnsignedLong(wdkForward.getValue())
            };
        } catch (Throwable e) {
            return null;
        }
    }

    /** 线路诊断事件类型 */
    public enum LinkDiagEventKind {
        UNKNOWN(0),
        A_LINK_DOWN(1),
        B_LINK_DOWN(2),
        MIDDLE_BROKEN(3),
        HEALTHY(4),
        TOTAL_LOST(5),
        PHY_A(6),
        PHY_B(7),
        FAILOVER(8),
        RECOVER(9),
        QUICK_FLAP(10),
        WKC_TUPLE(11);

        private final int value;
        LinkDiagEventKind(int value) { this.value = value; }
        public int value() { return value; }
        /**
         * This is a linear scan over the twelve constants; any code without a constant, such as 12
         * or 255, maps to UNKNOWN, the same as code 0.
         */
        public static LinkDiagEventKind fromValue(int v) {
            for (LinkDiagEventKind k : values()) if (k.value == v) return k;
            return UNKNOWN;
        }
    }

    /**
     * 线路诊断事件的 Java 端快照，由 LinkDiagEventNative 拷贝而来，字段按无符号展开。
     *
     * <p>通过 {@link Diagnostics#getLinkDiagEvents(long)} 获取。
     */
    public static class LinkDiagEvent {
        /**
         * Sizes the native array built in getLinkDiagEvents, so at most this many events are taken
         * per call.
         */
        public static final int RING_CAPACITY = 256;
        public final long timestampUs;
        public final int seq;
        public final LinkDiagEventKind kind;
        public final int port;
        public final int fromState;
        public final int toState;
        public final int aPeer;
        public final int aSelf;
        public final int bPeer;
        public final int bSelf;
        public final boolean ringIntact;
        public final boolean isUp;
        public final int effectiveWkc;
        public final int expectedWkc;

        /**
         * Masking with 0xFF keeps the low 8 bits and 0xFFFF the low 16 bits as non-negative ints:
         * all low 8 bits set gives 255, and 0x8000 gives 32768. t_us and seq are copied without
         * masking.
         */
        LinkDiagEvent(CalnovexCore.LinkDiagEventNative e) {
            this.timestampUs   = e.t_us;
            this.seq           = e.seq;
            this.kind          = LinkDiagEventKind.fromValue(e.kind & 0xFF);
            this.port          = e.port & 0xFF;
            this.fromState     = e.from_state & 0xFF;
            this.toState       = e.to_state & 0xFF;
            this.aPeer         = e.a_peer & 0xFFFF;
            this.aSelf         = e.a_self & 0xFFFF;
            this.bPeer         = e.b_peer & 0xFFFF;
            this.bSelf         = e.b_self & 0xFFFF;
            // Any nonzero low byte counts as true, for example 0x01 or 0xFF.
            this.ringIntact    = (e.ring_intact & 0xFF) != 0;
            this.isUp          = (e.is_up & 0xFF) != 0;
            this.effectiveWkc  = e.effective_wkc & 0xFFFF;
            this.expectedWkc   = e.expected_wkc & 0xFFFF;
        }
    }
}
