/*
 * Per-slave DC access that forwards each request to the shared CalnovexCore with this instance's
 * master and slave numbers. Native failures become sentinel values (false, -1, -2, null, UNKNOWN,
 * NotApplicable) or an IllegalStateException, depending on the method. Nothing is cached: raw
 * reads such as readDcRegisterFacts, sync0Armed and getSyncWindowStatus run again on every call.
 * Derived views such as dcCapability and buildDcSyncWindow combine those reads. When an owning
 * master is given, it supplies the reference clock, the window threshold and the sample history;
 * otherwise the code falls back to core calls or to null.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.internal.DcStatusMapper;
import com.calnovex.ethercat.internal.EsiNative;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.master.DcArmResult;
import com.calnovex.ethercat.master.DcCapability;
import com.calnovex.ethercat.master.DcJitterStats;
import com.calnovex.ethercat.master.DcPropagationDelayOrigin;
import com.calnovex.ethercat.master.DcSlaveSnapshot;
import com.calnovex.ethercat.master.DcSyncWindowInfo;
import com.calnovex.ethercat.master.DcSyncWindowNaReason;
import com.calnovex.ethercat.master.EsiDeclareU16;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.sun.jna.ptr.IntByReference;

import java.time.Instant;

/**
 * EtherCAT 从站分布式时钟（DC）访问，经 {@link CalnovexCore} 调用 native 接口。
 */
public class DC {
    // 表示 DC 移位时间 shiftNs 未指定。
    public static final int DC_SHIFT_UNSPECIFIED = Integer.MIN_VALUE;

    /**
     * Master number sent with every core call; the master-wide methods below pass only this value.
     */
    private final short masterIndex;
    /**
     * Slave number for per-slave core calls; some comparisons, logs and lookups mask it with
     * 0xFFFF so that values above 32767 read as unsigned.
     */
    private final short slaveIndex;
    private final CalnovexCore core;
    /** 所属主站；允许为 null（孤立构造）。 */
    private final EtherCATMaster master;

    /**
     * With no owning master, dcSyncWindow and readSyncWindowThreshold read from the core directly,
     * and readDcSample always yields null.
     */
    public DC(short masterIndex, short slaveIndex) {
        this(masterIndex, slaveIndex, null);
    }

    public DC(short masterIndex, short slaveIndex,
              EtherCATMaster master) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        // Every instance shares the CalnovexCore singleton. This class only stores indexes and adds
        // no locking of its own.
        this.core = CalnovexCore.INSTANCE;
        this.master = master;
    }

    /**
     * 配置 SYNC0/SYNC1 周期（纳秒）与 DC 移位（纳秒）。
     * <p>周期为负时抛 {@link IllegalArgumentException}；native 调用失败返回 false。
     * {@code shiftNs == DC_SHIFT_UNSPECIFIED} 表示未指定移位。
     */
    public boolean configureDC(int sync0Ns, int sync1Ns, int shiftNs) {
        // Validation runs outside the try, so a negative period escapes as
        // IllegalArgumentException instead of becoming a false return.
        checkSyncPeriods(sync0Ns, sync1Ns);
        try {
            // True only means the call returned without throwing; any Exception from the core maps
            // to false.
            core.SetSyncBySlaveIndex(masterIndex, slaveIndex, sync0Ns, sync1Ns, shiftNs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 校验 SYNC0/SYNC1 周期：0 = 不武装，负数抛 IllegalArgumentException。
     */
    private static void checkSyncPeriods(int sync0Ns, int sync1Ns) {
        // Zero is allowed and means not armed, e.g. (1000000, 0) passes, while (1000000, -1)
        // throws with both values in the message.
        if (sync0Ns < 0 || sync1Ns < 0) {
            throw new IllegalArgumentException("SYNC0/SYNC1 周期必须 >= 0 ns（0=不武装），收到 "
                    + "sync0=" + sync0Ns + "ns, sync1=" + sync1Ns + "ns");
        }
    }

    /**
     * Boxed overload so callers can pass null; it delegates to the int overload, so period checks
     * and error mapping are identical.
     */
    public boolean configureDC(int sync0Ns, int sync1Ns, Integer shiftNs) {
        // shiftNs == null 视为未指定 → DC_SHIFT_UNSPECIFIED。
        return configureDC(sync0Ns, sync1Ns, shiftNs == null ? DC_SHIFT_UNSPECIFIED : shiftNs);
    }

    /**
     * 关闭从站 DC 输出：SYNC0/SYNC1 周期置 0，移位未指定。
     */
    public void disableDC() {
        // Nothing is caught here, so a core failure reaches the caller; the slave's sync mode is
        // not touched, only the SYNC periods.
        core.SetSyncBySlaveIndex(masterIndex, slaveIndex, 0, 0, DC_SHIFT_UNSPECIFIED);
    }

    /**
     * 调 native {@code CalnovexMasterDcRollbackFreeRun} 将从站回滚到 FreeRun；native 不可用时记警告并返回 -1。
     */
    public int rollbackFreeRunForAutoStartup() {
        try {
            // Throwable is caught, so a missing native entry (a link error) also becomes -1; any
            // other native result passes through unchanged.
            return core.CalnovexMasterDcRollbackFreeRun(masterIndex, slaveIndex);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "从站 " + slaveIndex + " 自动回滚 FreeRun 失败: native 回滚入口不可用: " + t);
            return -1;
        }
    }

    /**
     * 是否支持分布式时钟（native {@code GetSlaveHasDC}）；调用失败返回 false。
     */
    public boolean hasDC() {
        try {
            // Every Throwable maps to false, so "no DC" and "query failed" look the same to
            // callers.
            return core.GetSlaveHasDC(masterIndex, slaveIndex);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 读取 ESI 声明的 DC 同步模式（native {@code EcEsi_GetDeviceDcSyncMode} 原值）。
     *
     * @return native 返回值；native 不可用时返回 -2
     */
    public int dcSyncModeFromEsi() {
        try {
            return core.EcEsi_GetDeviceDcSyncMode(masterIndex, slaveIndex);
        } catch (Throwable t) {
            // -2 is this wrapper's own failure marker; hasEsiDcSync relies on it being distinct
            // from -1 and from non-negative modes.
            return -2;
        }
    }

    /**
     * ESI DC 同步模式；小于 2 或读取失败时归为 0。
     */
    public int esiDcSyncMode() {
        try {
            int r = core.EcEsi_GetDeviceDcSyncMode(masterIndex, slaveIndex);
            // Anything below 2, including negative native results, collapses to 0, e.g. 1 -> 0, -1
            // -> 0, 3 -> 3.
            if (r < 2) return 0;
            return r;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * ESI 是否声明 DC 同步（模式 &gt;= 2）。查询返回 -1 时为 false，其它负值退回 {@link #hasDC()}。
     */
    public boolean hasEsiDcSync() {
        // Three-way decision: a non-negative mode is answered from ESI (2 or more is true); -1
        // gives false; any other negative, such as -2 after a thrown call, falls back to the
        // runtime hasDC flag.
        int m = dcSyncModeFromEsi();
        if (m >= 0) {
            return m >= 2;
        }
        if (m == -1) {
            return false;
        }
        return hasDC();
    }

    /**
     * 读取 ESI 声明的 DC AssignActivate 值。
     */
    public EsiDeclareU16 esiDcAssignActivate() {
        // Read through EsiNative rather than the core, with no exception handling here.
        return EsiNative.getBoundSlaveDcAssignActivate(masterIndex, slaveIndex);
    }

    /** 获取从站传播延迟时间（纳秒）；失败返回 -1。 */
    public int propagationDelay() {
        try {
            // Only Exception is caught; the native value is returned otherwise, including any
            // negative value it reports.
            return core.GetSlavePropagationDelay(masterIndex, slaveIndex);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 本从站是否已武装 SYNC0。返回 true/false；查询失败或 native 不可用 → null。
     */
    public Boolean sync0Armed() {
        // Out-parameters for the native query; the decision is taken from armedOut only.
        com.sun.jna.ptr.IntByReference armedOut = new com.sun.jna.ptr.IntByReference();
        com.sun.jna.ptr.IntByReference armedRaw = new com.sun.jna.ptr.IntByReference();
        try {
            // 返回码非 0 表示查询失败。
            int rc = core.DcSync0Armed(masterIndex, slaveIndex, armedOut, armedRaw);
            if (rc != 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[DARAETH-SYNC0API2] 从站 " + slaveIndex + " SYNC0 武装结论未知 (DcSync0Armed 返回 " + rc + ")");
                return null;
            }
            // Any non-zero value counts as armed. Together with the null returns this gives three
            // states: armed, not armed, unknown.
            return armedOut.getValue() != 0;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DARAETH-SYNC0API2] 从站 " + slaveIndex + " SYNC0 武装结论未知: native DcSync0Armed 不可用: " + t);
            return null;
        }
    }

    /**
     * 获取从站同步窗口状态信息；读取失败或 SYNC0 武装状态未知时返回 null。
     */
    public SyncWindowStatus getSyncWindowStatus() {
        try {
            // Out-parameters filled by the native call; their values are read only after it
            // reports true.
            IntByReference diff = new IntByReference();
            IntByReference maxDiff = new IntByReference();
            IntByReference minDiff = new IntByReference();
            IntByReference inSyncOut = new IntByReference();
            IntByReference outOfSyncCount = new IntByReference();

            boolean result = core.GetSlaveSyncWindowStatus(
                    masterIndex, slaveIndex, diff, maxDiff, minDiff, inSyncOut, outOfSyncCount);

            if (!result) return null;

            // InSync 仅在本从站已武装 SYNC0 时才成立；武装状态未知则整体按未知返回。
            Boolean armedSnap = sync0Armed();
            if (armedSnap == null) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[DARAETH-SYNC0API2] 从站 " + slaveIndex + " SYNC0 武装结论未知, 同步窗口按未知返回");
                return null;
            }
            // InSync needs both the arm state and the native flag, e.g. native inSync=1 with
            // armed=false yields InSync false, while the diffs still pass through.
            return new SyncWindowStatus(
                    diff.getValue(), maxDiff.getValue(), minDiff.getValue(),
                    armedSnap && inSyncOut.getValue() != 0, outOfSyncCount.getValue()
            );
        } catch (Exception e) {
            // Only Exception is caught here; the nested sync0Armed call already turns its own
            // Throwables into null.
            return null;
        }
    }

    /** 重置同步窗口统计 */
    public void resetSyncWindowStats() {
        core.ResetSlaveSyncWindowStats(masterIndex, slaveIndex);
    }

    /**
     * 读取 SYNC0 相位分布统计 {min, max, avg, count}；无 DC、无数据或 native 不可用 → null。
     */
    private int[] readSync0JitterStats() {
        // Checked first, so a slave without DC, or a failing hasDC, yields null before the jitter
        // call is made.
        if (!hasDC()) return null;
        try {
            IntByReference min = new IntByReference();
            IntByReference max = new IntByReference();
            IntByReference avg = new IntByReference();
            IntByReference cnt = new IntByReference();
            // A false native result means no data and yields null; the array order min, max, avg,
            // count is what the four public getters index into.
            if (!core.GetSlaveSync0JitterStats(masterIndex, slaveIndex, min, max, avg, cnt)) return null;
            return new int[]{min.getValue(), max.getValue(), avg.getValue(), cnt.getValue()};
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DARAETH-SYNC0JIT1] 从站 " + (slaveIndex & 0xFFFF) + " SYNC0 相位分布读取失败, 按未知返回: "
                            + t.getClass().getName() + ": " + t.getMessage());
            return null;
        }
    }

    /** SYNC0 相位抖动最小值 (ns)，不可用 → null。 */
    public Integer sync0JitterMinNs() {
        // Each getter performs its own read, so min and max fetched by two calls may come from
        // different statistics states.
        int[] stats = readSync0JitterStats();
        return stats == null ? null : stats[0];
    }

    /** SYNC0 相位抖动最大值 (ns)，不可用 → null。 */
    public Integer sync0JitterMaxNs() {
        int[] stats = readSync0JitterStats();
        return stats == null ? null : stats[1];
    }

    /** SYNC0 相位抖动均值 (ns)，不可用 → null。 */
    public Integer sync0JitterAvgNs() {
        int[] stats = readSync0JitterStats();
        return stats == null ? null : stats[2];
    }

    /** SYNC0 相位抖动采样数，不可用 → null。 */
    public Long sync0JitterSampleCount() {
        // The cast widens first and the mask then clears the sign bits, e.g. a raw -1 becomes
        // 4294967295.
        int[] stats = readSync0JitterStats();
        // 采样数按无符号 32 位解释
        return stats == null ? null : (long) stats[3] & 0xFFFFFFFFL;
    }

    /** 清零本从站 SYNC0 相位分布统计；native 不可用时仅记 DEBUG 日志。 */
    public void resetSync0JitterStats() {
        try {
            // Throwable is caught, so a missing native entry never reaches the caller.
            core.ResetSlaveSync0JitterStats(masterIndex, slaveIndex);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DARAETH-SYNC0JIT1] 从站 " + (slaveIndex & 0xFFFF) + " 重置 SYNC0 相位分布不可用: "
                            + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * 开关主站级连续测量。
     *
     * @param intervalSec 测量间隔（秒），0 = 默认间隔；负数抛 IllegalArgumentException
     */
    public void enableContinuousMeasurement(boolean enabled, int intervalSec) {
        // Checked before any native call; 0 is forwarded to the core unchanged as the default
        // interval.
        if (intervalSec < 0) {
            throw new IllegalArgumentException("intervalSec 必须 >= 0（0=默认间隔），收到 " + intervalSec + "s");
        }
        // Master-wide: slaveIndex is not passed, so every DC instance of the same master changes
        // the same setting.
        core.EnableContinuousMeasurement(masterIndex, enabled, intervalSec);
    }

    /**
     * 配置主站级 DC 时钟漂移补偿。
     */
    public void enableDriftCompensation(boolean enabled, int filterDepth, int controlDepth) {
        // Depths are forwarded without checks, and core failures propagate.
        core.EnableDriftCompensation(masterIndex, enabled, filterDepth, controlDepth);
    }

    /** 检查所有从站是否都在同步窗口内；thresholdNs &gt; 0 时先设置同步窗口阈值。 */
    public boolean isAllSlavesInSync(int thresholdNs) {
        // A positive value is written as the master's threshold before the check, e.g. 100 sets
        // it, while 0 or -5 leave the existing threshold as is.
        if (thresholdNs > 0) {
            core.SetSyncWindowThreshold(masterIndex, thresholdNs);
        }
        // Exceptions from the core are not caught.
        return core.IsAllSlavesInSync(masterIndex);
    }

    /** 获取最大同步差异；失败返回 -1。 */
    public int getMaxSyncDifference() {
        try {
            // -1 is both the failure marker and whatever -1 the native call itself returns.
            return core.GetMaxSyncDifference(masterIndex);
        } catch (Exception e) {
            return -1;
        }
    }

    /** 重置所有从站同步窗口统计 */
    public void resetAllSyncWindowStats() {
        // slaveIndex=0 表示所有从站
        core.ResetSlaveSyncWindowStats(masterIndex, (short) 0);
    }

    /** 读取主站 DC 时间（纳秒）；失败抛 IllegalStateException。 */
    public long getMasterDCTime() {
        try {
            // Unlike most reads here, failure is wrapped with its cause and the master number
            // instead of becoming a sentinel.
            return core.GetMasterDCTime(masterIndex);
        } catch (Throwable t) {
            throw new IllegalStateException("读取主站 DC 时间失败 (主站 " + masterIndex + "): " + t, t);
        }
    }

    /**
     * 获取参考时钟从站索引，0 = 未设定；失败抛 IllegalStateException。
     */
    public int getReferenceClockSlaveIndex() {
        try {
            // The mask reads the native value as unsigned 16-bit, e.g. -1 becomes 65535.
            return core.GetReferenceClockSlaveIndex(masterIndex) & 0xFFFF;
        } catch (Throwable t) {
            throw new IllegalStateException("读取参考时钟从站索引失败 (主站 " + masterIndex + "): " + t, t);
        }
    }

    /** 本从站是否为参考时钟。 */
    public boolean isReferenceClockSelf() {
        int ref = getReferenceClockSlaveIndex();
        // 0 means unset, so a slave numbered 0 never counts as the reference. The comparison uses
        // the signed short slaveIndex.
        return ref != 0 && ref == slaveIndex;
    }

    /**
     * 写入从站 DC 同步模式（native {@code SetDcSyncMode}）；失败记 ERROR 日志并返回 false。
     */
    private boolean setSmSyncMode(DcSyncMode mode) {
        try {
            // The enum value is narrowed to a byte; the native boolean result is returned as is.
            return core.SetDcSyncMode(masterIndex, slaveIndex, (byte) mode.value());
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "DC: 从站 " + slaveIndex + " 配置 SM 同步类型 " + mode + " 失败: " + t.getMessage());
            return false;
        }
    }

    /**
     * 按四档之一配置从站 DC 同步。
     *
     * <ul>
     *   <li>FreeRun：关 SYNC，同步模式 FreeRun。</li>
     *   <li>SmSynchron：关 SYNC0/1，同步模式 SmSynchron。</li>
     *   <li>DcSynchron：仅 SYNC0。</li>
     *   <li>DcSynchron01：SYNC0 与 SYNC1。</li>
     * </ul>
     * 仅 DC 档校验周期；失败记 ERROR 日志并返回 false。
     */
    public boolean configureDC(DcSyncMode mode, int sync0Ns, int sync1Ns, int shiftNs) {
        // Only the DC modes check periods; FreeRun and SmSynchron never send the given periods,
        // because they always write zeros.
        if (mode == DcSyncMode.DcSynchron || mode == DcSyncMode.DcSynchron01) {
            checkSyncPeriods(sync0Ns, sync1Ns);
        }
        // A null mode passes the checks above, throws NullPointerException at the switch, and is
        // logged and returned as false by the catch below.
        try {
            // Each branch writes the SYNC periods first and the mode second; if the mode write
            // fails, the periods already written remain and false is returned.
            switch (mode) {
                case FreeRun:
                    // 关 SYNC，再设同步模式为 FreeRun。
                    core.SetSyncBySlaveIndex(masterIndex, slaveIndex, 0, 0, DC_SHIFT_UNSPECIFIED);
                    return setSmSyncMode(DcSyncMode.FreeRun);
                case SmSynchron:
                    // 关 SYNC0/1，同步模式 SmSynchron。
                    core.SetSyncBySlaveIndex(masterIndex, slaveIndex, 0, 0, DC_SHIFT_UNSPECIFIED);
                    return setSmSyncMode(DcSyncMode.SmSynchron);
                case DcSynchron:
                    // 仅 SYNC0，SYNC1 周期置 0。
                    core.SetSyncBySlaveIndex(masterIndex, slaveIndex, sync0Ns, 0, shiftNs);
                    return setSmSyncMode(DcSyncMode.DcSynchron);
                case DcSynchron01:
                    // SYNC0 + SYNC1。
                    core.SetSyncBySlaveIndex(masterIndex, slaveIndex, sync0Ns, sync1Ns, shiftNs);
                    return setSmSyncMode(DcSyncMode.DcSynchron01);
                default:
                    return false;
            }
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "DC: 从站 " + slaveIndex + " configureDC(" + mode + ") 失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 以周期 0、移位未指定配置从站 DC 到指定档。
     */
    public boolean configureDC(DcSyncMode mode) {
        // Zero periods pass validation, so e.g. configureDC(DcSynchron) writes SYNC0=0 with the
        // shift unspecified and then sets mode 2.
        return configureDC(mode, 0, 0, DC_SHIFT_UNSPECIFIED);
    }

    public boolean configureDC(DcSyncMode mode, int sync0Ns, int sync1Ns, Integer shiftNs) {
        // shiftNs == null 视为未指定 → DC_SHIFT_UNSPECIFIED。
        return configureDC(mode, sync0Ns, sync1Ns, shiftNs == null ? DC_SHIFT_UNSPECIFIED : shiftNs);
    }

    /**
     * 读取从站当前 DC 同步模式。无 DC → FreeRun；读取失败或编码不可识别 → null。
     */
    public DcSyncMode currentDcSyncMode() {
        try {
            // Slaves without DC report FreeRun without reading the mode, so FreeRun here can mean
            // either case.
            if (!core.GetSlaveHasDC(masterIndex, slaveIndex)) {
                return DcSyncMode.FreeRun;
            }
            // The mask maps the byte into 0..255, so the failure code compares as 255 instead of
            // -1.
            int mode = core.GetDcSyncMode(masterIndex, slaveIndex) & 0xFF;
            if (mode == 0xFF) {
                // 0xFF 表示读取失败。
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[DARAETH-SINKA10] 从站 " + slaveIndex + " DC 同步模式: native 返回 0xFF (读取失败), 按未知返回");
                return null;
            }
            // Codes are matched one by one rather than through fromValue, which would turn an
            // unknown code into FreeRun; here such codes return null.
            if (mode == DcSyncMode.SmSynchron.value()) {
                return DcSyncMode.SmSynchron;
            }
            if (mode == DcSyncMode.DcSynchron01.value()) {
                return DcSyncMode.DcSynchron01;
            }
            if (mode == DcSyncMode.DcSynchron.value()) {
                return DcSyncMode.DcSynchron;
            }
            if (mode == DcSyncMode.FreeRun.value()) {
                return DcSyncMode.FreeRun;
            }
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DARAETH-SINKA10] 从站 " + slaveIndex + " DC 同步模式: native 返回不可解释编码 " + mode + ", 按未知返回");
            return null;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DARAETH-SINKA10] 从站 " + slaveIndex + " DC 同步模式: native GetDcSyncMode 不可用, 按未知返回: " + t);
            return null;
        }
    }

    /**
     * 一次读取的从站 DC 相关字段。readOk 为 false 时其余字段无意义。
     */
    public static final class DcRegisterFacts {
        /**
         * Set to true only after all reads have returned.
         */
        public boolean readOk;
        public boolean hasDc;
        public int assignActivate;      // 16 位
        public int sync0CycleNs;
        public int sync1CycleNs;
        public int shiftNs;
        public int propagationDelayNs;
        /**
         * Byte counts are widened from unsigned 32-bit values, so they are never negative.
         */
        public long outputBytes;
        public long inputBytes;
    }

    /**
     * 读取从站 DC 相关字段；任一读取失败则 readOk=false，其余字段保持默认值。
     */
    public DcRegisterFacts readDcRegisterFacts() {
        // A new object on every call, with no caching: each accessor below repeats all eight
        // native reads.
        DcRegisterFacts f = new DcRegisterFacts();
        try {
            // Values go into locals first and are copied only after every read has returned, so a
            // failure leaves f fully at defaults instead of half filled.
            boolean hasDc = core.GetSlaveHasDC(masterIndex, slaveIndex);
            // The mask keeps 16 bits, e.g. a native -1 becomes 65535.
            int assignActivate = core.GetSlaveDCActive(masterIndex, slaveIndex) & 0xFFFF;
            int sync0CycleNs = core.GetSlaveDCCycle0(masterIndex, slaveIndex);
            int sync1CycleNs = core.GetSlaveDCCycle1(masterIndex, slaveIndex);
            int shiftNs = core.GetSlaveDCShift(masterIndex, slaveIndex);
            int propagationDelayNs = core.GetSlavePropagationDelay(masterIndex, slaveIndex);
            long outputBytes = Integer.toUnsignedLong(core.GetSlaveOutputBytes(masterIndex, slaveIndex));
            long inputBytes = Integer.toUnsignedLong(core.GetSlaveInputBytes(masterIndex, slaveIndex));
            f.hasDc = hasDc;
            f.assignActivate = assignActivate;
            f.sync0CycleNs = sync0CycleNs;
            f.sync1CycleNs = sync1CycleNs;
            f.shiftNs = shiftNs;
            f.propagationDelayNs = propagationDelayNs;
            f.outputBytes = outputBytes;
            f.inputBytes = inputBytes;
            f.readOk = true;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DC] 从站 " + slaveIndex + " DC 缓存字段读取失败, 本轮按不可用处理: " + t.getClass().getName() + ": " + t.getMessage());
            f.readOk = false;
        }
        return f;
    }

    /**
     * 由 hasDc 与 ESI DC 同步模式推断 DC 能力；字段读取失败 → UNKNOWN。
     */
    public DcCapability dcCapability() {
        DcRegisterFacts f = readDcRegisterFacts();
        if (!f.readOk) return DcCapability.UNKNOWN;
        // Only readOk and hasDc are used from the facts; the ESI mode is read separately and can
        // be -2 on failure, which the mapper receives unchanged.
        return DcStatusMapper.mapCapability(
                f.hasDc,
                dcSyncModeFromEsi()
        );
    }

    /**
     * DC 武装结论；当前恒返回 UNKNOWN。
     */
    public DcArmResult dcArmOutcome() {
        return DcArmResult.UNKNOWN;
    }

    /** DC AssignActivate（16 位）；读取失败或无 DC → null。 */
    public Integer dcAssignActivate() {
        DcRegisterFacts f = readDcRegisterFacts();
        // Each such getter performs a full readDcRegisterFacts, so reading several of them costs
        // several complete rounds.
        return (!f.readOk || !f.hasDc) ? null : f.assignActivate;
    }

    /** SYNC0 cycle (ns)；读取失败或无 DC → null。 */
    public Integer dcSync0CycleNs() {
        DcRegisterFacts f = readDcRegisterFacts();
        return (!f.readOk || !f.hasDc) ? null : f.sync0CycleNs;
    }

    /** SYNC1 cycle (ns)；读取失败或无 DC → null。 */
    public Integer dcSync1CycleNs() {
        DcRegisterFacts f = readDcRegisterFacts();
        return (!f.readOk || !f.hasDc) ? null : f.sync1CycleNs;
    }

    /**
     * 传播延迟 (ns)；读取失败、无 DC 或值为负 → null。
     */
    public Integer dcPropagationDelayNs() {
        DcRegisterFacts f = readDcRegisterFacts();
        // Negative delays such as -1 are reported as null instead of being passed out.
        return (!f.readOk || !f.hasDc || f.propagationDelayNs < 0) ? null : f.propagationDelayNs;
    }

    /**
     * 传播延迟来源；读取失败或无 DC → UNKNOWN。
     */
    public DcPropagationDelayOrigin dcPropagationDelaySource() {
        DcRegisterFacts f = readDcRegisterFacts();
        if (!f.readOk || !f.hasDc) return DcPropagationDelayOrigin.UNKNOWN;
        // The raw delay, including negative values, is left to the mapper to classify.
        return DcStatusMapper.mapPropagationDelayOrigin(f.propagationDelayNs);
    }

    /**
     * 本从站 DC 同步窗口信息。参考时钟索引读取失败时按参考时钟未知处理。
     */
    public DcSyncWindowInfo dcSyncWindow() {
        // Only a thrown read marks the reference as unresolved; a reference of 0 (unset) still
        // counts as resolved but not as self.
        boolean hasRefResolved = true;
        boolean refIsSelf = false;
        try {
            // 有主站时经主站读取参考时钟，否则直接调 native。
            int refIdx = master != null
                    ? master.getReferenceClockSlaveIndex()
                    : (core.GetReferenceClockSlaveIndex(masterIndex) & 0xFFFF);
            // Both sides are masked, so slave 40000, stored as a negative short, still matches a
            // reference index of 40000.
            refIsSelf = refIdx != 0 && refIdx == (slaveIndex & 0xFFFF);
        } catch (Throwable t) {
            hasRefResolved = false;
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DC] 从站 " + slaveIndex + " DC 同步窗口: 参考钟站号读取失败, 窗口按不可用返回: "
                            + t.getClass().getName() + ": " + t.getMessage());
        }
        // The threshold is read even when the window later turns out not applicable.
        Integer thresholdNs = readSyncWindowThreshold();
        return buildDcSyncWindow(hasRefResolved, refIsSelf, thresholdNs);
    }

    /** 读取同步窗口阈值：有主站时经主站诊断读取，否则调 native；未配置或失败返回 null。 */
    private Integer readSyncWindowThreshold() {
        try {
            if (master != null) {
                // The master's value is returned as is, without the > 0 filter used on the core
                // path.
                return master.diagnostics().dcSyncWindowThresholdNs();
            }
            int t = core.GetSyncWindowThreshold(masterIndex);
            // e.g. 0 -> null, 500 -> 500.
            return t > 0 ? t : null;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DC] 从站 " + slaveIndex + " 同步窗口阈值读取失败, 按未知返回: "
                            + t.getClass().getName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * 按参考时钟解析结果、本从站 DC 字段、SYNC0 武装状态与同步窗口状态构建同步窗口信息。
     * 任一前提不满足时返回对应原因的 NotApplicable。
     */
    public DcSyncWindowInfo buildDcSyncWindow(boolean refResolved, boolean refIsSelf,
                                              Integer syncWindowThresholdNs) {
        final DcRegisterFacts f = readDcRegisterFacts();
        // Checks run in a fixed order, so the first failing one names the reason: read failure, no
        // DC, reference unknown, reference is itself, arm state, window read, not sampled.
        if (!f.readOk) return DcSyncWindowInfo.notApplicable(DcSyncWindowNaReason.SLAVE_READ_FAILED);
        if (!f.hasDc) return DcSyncWindowInfo.notApplicable(DcSyncWindowNaReason.NO_DC_CAPABILITY);
        if (!refResolved) return DcSyncWindowInfo.notApplicable(DcSyncWindowNaReason.REFERENCE_CLOCK_UNKNOWN);
        if (refIsSelf) return DcSyncWindowInfo.notApplicable(DcSyncWindowNaReason.REFERENCE_CLOCK_ITSELF);

        Boolean armed;
        try {
            // sync0Armed catches its own Throwables; this guard still maps any escape to
            // ARMED_UNKNOWN so the reason order holds.
            armed = sync0Armed();
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DC] 从站 " + slaveIndex + " DC 同步窗口: 武装结论读取异常, 按未知返回: "
                            + t.getClass().getName() + ": " + t.getMessage());
            armed = null;
        }
        if (armed == null) return DcSyncWindowInfo.notApplicable(DcSyncWindowNaReason.ARMED_UNKNOWN);
        if (!armed)        return DcSyncWindowInfo.notApplicable(DcSyncWindowNaReason.SYNC0_NOT_ARMED);

        // getSyncWindowStatus reads the arm state a second time; if that read comes back unknown,
        // the whole status is null and is reported as WINDOW_READ_FAILED.
        final SyncWindowStatus s = getSyncWindowStatus();
        if (s == null)     return DcSyncWindowInfo.notApplicable(DcSyncWindowNaReason.WINDOW_READ_FAILED);
        // 全零且不在同步中视为尚未采样。
        if (!s.InSync && s.DiffNs == 0 && s.MaxDiffNs == 0 && s.MinDiffNs == 0 && s.OutOfSyncCount == 0) {
            return DcSyncWindowInfo.notApplicable(DcSyncWindowNaReason.NOT_SAMPLED);
        }
        // OutOfSyncCount is already in the unsigned range; the sync loss time is passed as null,
        // the sample count as 0, and the timestamp is taken now.
        return DcSyncWindowInfo.measured(
                s.DiffNs, s.MaxDiffNs, s.MinDiffNs, s.InSync,
                s.OutOfSyncCount & 0xFFFFFFFFL,
                syncWindowThresholdNs, /* syncLossAtNs */ null, /* samples */ 0,
                Instant.now());
    }

    /** 从站收敛耗时 (ms)；无采样 → null。 */
    public Integer dcConvergenceMs() {
        final DcSlaveSnapshot s = readDcSample();
        // Null both without a master and when the lookup fails or finds no sample.
        return s != null ? s.convergenceMs : null;
    }

    /** DC 抖动统计；无采样 → null。 */
    public DcJitterStats dcJitter() {
        final DcSlaveSnapshot s = readDcSample();
        return s != null ? s.jitter : null;
    }

    /**
     * 经主站诊断读取本从站 DC 采样；无主站或读取失败返回 null。
     */
    private DcSlaveSnapshot readDcSample() {
        try {
            if (master == null) {
                return null;
            }
            // The slave number is passed as unsigned, e.g. a stored -1 becomes 65535.
            return master.diagnostics().tryGetDcSample(slaveIndex & 0xFFFF);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[DC] 从站 " + slaveIndex + " DC 采样历史读取失败, 按未知返回: "
                            + t.getClass().getName() + ": " + t.getMessage());
            return null;
        }
    }

    /** DC 四档同步模式。 */
    public enum DcSyncMode {
        /** 0 = FreeRun：自由运行。 */
        FreeRun(0),
        /** 1 = SmSynchron：SM 事件同步。 */
        SmSynchron(1),
        /** 2 = DcSynchron：仅 SYNC0。 */
        DcSynchron(2),
        /** 3 = DcSynchron01：SYNC0 与 SYNC1。 */
        DcSynchron01(3);

        /**
         * Numeric code that setSmSyncMode writes as a byte and currentDcSyncMode matches against.
         */
        private final int value;

        DcSyncMode(int value) { this.value = value; }
        public int value() { return value; }

        /** 按数值查找；未匹配时返回 FreeRun。 */
        public static DcSyncMode fromValue(int value) {
            // Unknown values such as 7 or -1 fall back to FreeRun, unlike currentDcSyncMode, which
            // returns null for them.
            for (DcSyncMode m : values()) {
                if (m.value == value) return m;
            }
            return FreeRun;
        }
    }

    /** 从站同步窗口状态。 */
    public static class SyncWindowStatus {
        public final int DiffNs;          // 时钟差异（纳秒）
        public final int MaxDiffNs;       // 最大差异（纳秒）
        public final int MinDiffNs;       // 最小差异（纳秒）
        public final boolean InSync;
        /**
         * Always within 0..4294967295 because of the mask in the constructor.
         */
        public final long OutOfSyncCount;

        public SyncWindowStatus(int diffNs, int maxDiffNs, int minDiffNs,
                                boolean inSync, long outOfSyncCount) {
            this.DiffNs = diffNs;
            this.MaxDiffNs = maxDiffNs;
            this.MinDiffNs = minDiffNs;
            this.InSync = inSync;
            // The mask maps a sign-extended int into the unsigned range, e.g. an int -1 passed as
            // a long becomes 4294967295.
            this.OutOfSyncCount = outOfSyncCount & 0xFFFFFFFFL;
        }

        @Override
        public String toString() {
            // Log-friendly form, e.g. "Diff=12ns, InSync=true, Max=40ns, Min=-8ns, OutOfSync=0".
            return "Diff=" + DiffNs + "ns, InSync=" + InSync +
                   ", Max=" + MaxDiffNs + "ns, Min=" + MinDiffNs + "ns, OutOfSync=" + OutOfSyncCount;
        }
    }
}
