/*
 * Binds one EtherCAT master id to the shared CalnovexCore native singleton and exposes per-master
 * settings: slave watchdogs, CPU affinity, WDK and UDP modes, timing mode and loop cycle time.
 * Each instance method passes masterId as the first native argument and catches exceptions,
 * turning them into fallback values (0, false or -1), usually with an ERROR entry in LogManager.
 * The static methods forward process-wide realtime optimizations to EtherCATMaster.
 * applyAutoCpuAffinity derives a core from the core count and masterId, then applies it through
 * setCpuAffinity.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.logging.LogManager;

public class Other {

    /**
     * Passed to each per-master native call; applyAutoCpuAffinity also uses it to place different
     * masters on different cores.
     */
    private final short masterId;

    /**
     * Captured once at construction, so every instance holds the same singleton reference.
     */
    private final CalnovexCore core;

    public Other(short masterId) {
        this.masterId = masterId;
        this.core = CalnovexCore.INSTANCE;
    }

    /**
     * The multiplier is forwarded for all slaves of this master; an exception is logged and
     * reported as 0.
     */
    public int setAllSlaveWatchdog(int multiplier) {
        try {
            return core.SetAllSlaveWatchdog(masterId, multiplier);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[看门狗] 设置失败: " + e.getMessage());
            return 0;
        }
    }

    public int setAllSlavePdiWatchdog(int timeoutMs) {
        try {
            return core.SetAllSlavePdiWatchdog(masterId, timeoutMs);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[PDI看门狗] 设置失败: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Static and without a try, so a native failure propagates to the caller; applyAutoCpuAffinity
     * relies on its own catch for that.
     */
    public static int getCpuCores() {
        return CalnovexCore.INSTANCE.GetAvailableCpuCores();
    }

    public boolean setCpuAffinity(int cpuCore) {
        try {
            return core.SetMasterCpuAffinity(masterId, cpuCore);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[优化] 设置CPU亲和性失败: " + e.getMessage());
            return false;
        }
    }

    public void applyAutoCpuAffinity() {
        try {
            int totalCores = getCpuCores();
            // With a single core there is nothing to dedicate, so the affinity is left unchanged.
            if (totalCores < 2) return;

            // Counts down from the last core, two cores per master: with 8 cores, master 1 gets 7
            // and master 2 gets 5.
            int pdoCore = totalCores - 1 - (masterId - 1) * 2;
            // Because totalCores is at least 2 here, this always yields 1; with 8 cores, master 5
            // gives 8-1-8=-1, which becomes 1.
            if (pdoCore < 1) {
                pdoCore = Math.min(1, totalCores - 1);
            }
            // The upper clamp covers masterId 0 or below: with 8 cores, master 0 gives 8-1+2=9,
            // which is clamped to 7.
            if (pdoCore >= totalCores) pdoCore = totalCores - 1;
            if (pdoCore < 0) pdoCore = 0;

            // Only the PDO core is applied; the monitor core in the message is derived as
            // pdoCore-1, floored at 0, and is not set here.
            if (setCpuAffinity(pdoCore)) {
                LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                    "[优化] 主站 " + masterId + " CPU 亲和性: PDO→" + pdoCore
                    + "(独占), 监控→" + Math.max(0, pdoCore - 1) + "(共用)"
                    + " [总核心=" + totalCores + "]");
            }
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[优化] 设置CPU亲和性失败: " + e.getMessage());
        }
    }

    public void applyDefaultOptimizations() {
        try {
            // Checking the status first keeps already active process-wide optimizations from being
            // applied again; failures are logged, not thrown.
            if (!EtherCATMaster.getRealtimeOptimizationsStatus()) {
                EtherCATMaster.applyRealtimeOptimizations();
            }
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[优化] 应用实时优化失败: " + e.getMessage());
        }
    }

    /**
     * A failure is read as unavailable, with no log entry.
     */
    public boolean isWdkAvailable() {
        try {
            return core.IsWdkAvailable(masterId);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isWdkMode() {
        try {
            return core.GetWdkMode(masterId);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setWdkMode(boolean enable) {
        try {
            return core.SetWdkMode(masterId, enable);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[WDK] 设置模式失败: " + e.getMessage());
            return false;
        }
    }

    public boolean startWdkRT(int priority, int cpuAffinity) {
        try {
            return core.StartWdkRT(masterId, priority, cpuAffinity);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[WDK] 启动实时线程失败: " + e.getMessage());
            return false;
        }
    }

    public boolean stopWdkRT() {
        try {
            return core.StopWdkRT(masterId);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[WDK] 停止实时线程失败: " + e.getMessage());
            return false;
        }
    }

    public boolean isUdpAvailable() {
        try {
            return core.IsUdpAvailable(masterId);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setUdpMode(boolean enable) {
        try {
            return core.SetUdpMode(masterId, enable);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[UDP] 设置模式失败: " + e.getMessage());
            return false;
        }
    }

    public boolean getUdpMode() {
        try {
            return core.GetUdpMode(masterId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Alias for setCpuAffinity, which goes through SetMasterCpuAffinity.
     */
    public boolean setMasterCpuAffinity(int cpuId) {
        return setCpuAffinity(cpuId);
    }

    /**
     * Reads the PDO-thread affinity, so the result is -1 when the native call throws.
     */
    public int getMasterCpuAffinity() {
        return getPDOThreadCpuAffinity();
    }

    public boolean setPDOThreadCpuAffinity(int cpuId) {
        try {
            return core.SetPDOThreadCpuAffinity(masterId, cpuId);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[优化] 设置PDO线程亲和性失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * -1 on exception, which lies outside the range of core indices.
     */
    public int getPDOThreadCpuAffinity() {
        try {
            return core.GetPDOThreadCpuAffinity(masterId);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Unlike applyDefaultOptimizations, this applies without checking the status first and returns
     * the outcome.
     */
    public static boolean applyRealtimeOptimizations() {
        try {
            return EtherCATMaster.applyRealtimeOptimizations();
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[优化] 应用实时优化失败: " + e.getMessage());
            return false;
        }
    }

    public static boolean removeRealtimeOptimizations() {
        try {
            return EtherCATMaster.removeRealtimeOptimizations();
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[优化] 移除实时优化失败: " + e.getMessage());
            return false;
        }
    }

    public static boolean isRealtimeOptimized() {
        try {
            return EtherCATMaster.getRealtimeOptimizationsStatus();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when the native call throws.
     */
    public int getTimingMode() {
        try {
            return core.GetTimingMode(masterId);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Errors are only logged; the caller gets no signal that the cycle time was not applied.
     */
    public void setLoopCycleTime(int cycleTimeUs) {
        try {
            core.SetMasterLoopCycleTime(masterId, cycleTimeUs);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                "[定时] 设置循环时间失败: " + e.getMessage());
        }
    }

    /**
     * Records the requested level as a MESSAGE entry in LogManager.
     */
    public static void initConsoleInfo(int level) {
        LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
            "[日志] 日志级别设置为: " + level);
    }
}
