/*
 * Wraps the native core calls for one master index: reading and setting the master's EtherCAT
 * state, polling until the master or one slave reaches a target state, and a startup check that
 * gathers issues into a result map. Each public instance method first goes through
 * ensureMasterAvailable, which calls MasterEvents.requireMaster before any native call. Most
 * native failures become log entries and NONE or false results, not exceptions. Only the argument
 * checks and a failing configuration validator throw. The static abort and the state-level helpers
 * need no instance.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.statics.ProtocolCodes;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 主站状态管理类。
 * 负责主站状态查询和管理。
 */
public class State {

    /**
     * Passed unchanged to every native call and fixed for the life of the instance.
     */
    private final short masterIndex;
    /**
     * Shared singleton binding, so all instances use the same native library.
     */
    private final CalnovexCore core;

    /**
     * 创建一个新的 State 实例。
     *
     * @param masterIndex 主站索引
     */
    public State(short masterIndex) {
        this.masterIndex = masterIndex;
        this.core = CalnovexCore.INSTANCE;
    }

    /** 每次访问主站相关原生接口前调用。 */
    private void ensureMasterAvailable() {
        // The second argument is a caller label handed to MasterEvents.requireMaster.
        MasterEvents.requireMaster(masterIndex, "主站状态管理 (State)");
    }

    /**
     * 获取 EtherCAT 状态机的当前状态。
     *
     * @return 返回 EcState 枚举值。
     */
    public EcState getState() {
        ensureMasterAvailable();
        try {
            // Only the first two bytes at the returned pointer are read, as a short, and mapped
            // through EcState.fromValue.
            Pointer p = core.GetMasterState(masterIndex);
            // Both a Java null and JNA's NULL pointer count as no state and give NONE.
            if (p == null || p == Pointer.NULL) {
                return EcState.NONE;
            }
            return EcState.fromValue(p.getShort(0));
        } catch (Exception e) {
            LogManager.getInstance().addLog(
                LogManager.LogCategory.ERROR,
                "[状态] 读取主站状态失败 (主站 " + masterIndex + "): " + e.getMessage());
            return EcState.NONE;
        }
    }

    /**
     * 尝试将 EtherCAT 状态机切换到目标状态。
     * 失败时刷新一次从站状态缓存并记录警告日志。
     *
     * @param newState 目标状态。
     * @return 返回 true 表示状态切换成功，否则 false。
     */
    public boolean setState(EcState newState) {
        ensureMasterAvailable();
        try {
            boolean ok = core.SetState(masterIndex, newState.getValue());
            // On false, the method refreshes the cache and logs a warning, but still returns the
            // raw native result.
            if (!ok) {
                refreshSlaveStates();
                String msg = "[状态] SetState 返回失败 (master=" + masterIndex + ", 目标=" + newState
                    + "); 已刷新从站状态缓存, 真实 AL 状态请读 Slave.errorCodeLive() /"
                    + " Slave.stateLive() (实读一帧); Slave.alStatusMirror() 仅作旁注,"
                    + " 主站不在 OP 时返回未采样";
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, msg);
            }
            return ok;
        } catch (Exception e) {
            LogManager.getInstance().addLog(
                LogManager.LogCategory.ERROR,
                "[状态] 设置状态失败 (master=" + masterIndex + ", 目标=" + newState
                    + "): " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // The refresh is best effort; its failure must not replace the false result.
            try { refreshSlaveStates(); } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * 逐个读取每个从站的状态, 以刷新从站状态缓存。
     */
    private void refreshSlaveStates() {
        try {
            int n = getSlaveCount();
            // Slave positions are 1-based, so the loop covers 1..n, and n = 0 reads nothing.
            // Return values are discarded: only the reads themselves matter here.
            for (int i = 1; i <= n; i++) {
                core.GetSlaveState(masterIndex, (short) i);
            }
        } catch (Exception e) {
            // 忽略: 尽力刷新
        }
    }

    /**
     * 读取当前主站的从站数量。优先读映射的从站数, 不大于 0 时改用扫描到的从站数。
     *
     * @return 从站数量；读取失败或无从站返回 0
     */
    private int getSlaveCount() {
        try {
            // Example: a mapped count of 0 and a scanned count of 3 gives 3. If both are 0 or
            // negative, the result is 0.
            int slaveCount = core.GetMappedSlaveCount(masterIndex);
            if (slaveCount <= 0) {
                // 映射数不可用, 退回扫描计数
                slaveCount = core.GetScannedSlaveCount();
            }
            // Negative counts are clamped to 0, so loops over slaves simply do nothing.
            if (slaveCount <= 0) {
                return 0;
            }
            return slaveCount;
        } catch (Exception e) {
            LogManager.getInstance().addLog(
                LogManager.LogCategory.ERROR,
                "[状态] 读取从站数失败 (主站 " + masterIndex + "): " + e.getMessage());
            return 0;
        }
    }

    /**
     * 按顺序把主站切换到目标状态。
     *
     * @param targetState 目标状态
     * @param mode        切换模式
     * @return 操作结果
     */
    public boolean setStateSequence(EcState targetState, int mode) {
        ensureMasterAvailable();
        try {
            // A fixed command value selects the operation on the generic invoke entry, followed by
            // the target state value, the mode and a trailing 0.
            int result = core.CalnovexCoreInvoke(masterIndex, 1146246178,
                targetState.getValue(), mode, 0);
            // Any nonzero result counts as success.
            return result != 0;
        } catch (Exception e) {
            LogManager.getInstance().addLog(
                LogManager.LogCategory.ERROR,
                "[状态] 顺序状态转换失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 等待主站状态达到目标状态 (超时 10000ms, 轮询间隔 50ms)。
     *
     * @param targetState 目标状态
     * @return 是否成功切换。
     */
    public boolean waitForState(EcState targetState) {
        // Defaults: 10 s in total, checking every 50 ms, which is at most about 200 polls.
        return waitForState(targetState, 10000, 50);
    }

    /**
     * 轮询等待主站状态达到目标状态; 被中断时恢复中断标志并返回 false。
     *
     * @throws IllegalArgumentException timeoutMs 或 pollIntervalMs 为负
     */
    public boolean waitForState(EcState targetState, int timeoutMs, int pollIntervalMs) {
        ensureMasterAvailable();
        validateTimeouts(timeoutMs, pollIntervalMs);
        // Wall-clock deadline. A timeout of 0 skips the loop and leaves only the final check.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // getState maps read errors to NONE, so a failing read just keeps polling, unless NONE
            // is itself the target.
            if (getState() == targetState) {
                return true;
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a state reached during the final sleep is not
        // reported as a timeout.
        return getState() == targetState;
    }

    /**
     * 校验轮询参数合法性。
     *
     * @param timeoutMs      超时时间
     * @param pollIntervalMs 轮询间隔
     * @throws IllegalArgumentException 任一为负
     */
    private static void validateTimeouts(int timeoutMs, int pollIntervalMs) {
        // Zero is allowed for both values; only negatives are rejected.
        if (timeoutMs < 0) {
            throw new IllegalArgumentException(
                "等待超时不能为负: timeoutMs=" + timeoutMs + " (有效范围 >= 0)");
        }
        if (pollIntervalMs < 0) {
            throw new IllegalArgumentException(
                "轮询间隔不能为负: pollIntervalMs=" + pollIntervalMs + " (有效范围 >= 0)");
        }
    }

    /**
     * 等待从站达到期望状态且无错误标志。
     * 超时时读取 AL 状态码并记录一条警告日志; 被中断时恢复中断标志并返回 false。
     *
     * @param slaveIndex     从站索引 (1~65535)
     * @param expectedState  期望状态; 匹配时要求不带 error 标志
     * @param timeoutMs      超时时间 (毫秒)
     * @param pollIntervalMs 轮询间隔 (毫秒)
     * @return true 达到期望状态; false 超时或被中断
     * @throws IllegalArgumentException 超时/间隔为负, 或 slaveIndex 越界 1~65535
     */
    public boolean waitForSlaveState(int slaveIndex, EcState expectedState,
                                     int timeoutMs, int pollIntervalMs) {
        ensureMasterAvailable();
        // Checked before the cast to short below, which keeps the low 16 bits: 40000 becomes
        // -25536 with the same bit pattern.
        if (slaveIndex < 1 || slaveIndex > 65535) {
            throw new IllegalArgumentException(
                "从站编号超出范围: " + slaveIndex + " (有效范围 1-65535)");
        }
        validateTimeouts(timeoutMs, pollIntervalMs);
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Only the low four bits of the expected value are compared, against the state nibble of
        // the slave byte.
        int expectedVal = expectedState.getValue();
        while (System.currentTimeMillis() < deadline) {
            // Example: byte 0x14 has state nibble 4 but the 0x10 error bit set, so it does not
            // match 4, while 0x04 does.
            byte slaveState = core.GetSlaveState(masterIndex, (short) slaveIndex);
            // 低 4 位为状态, 0x10 为错误标志
            if ((slaveState & 0x0F) == (expectedVal & 0x0F) && (slaveState & 0x10) == 0) {
                return true;
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Final read after the deadline, using the same match rule as the loop.
        byte slaveState = core.GetSlaveState(masterIndex, (short) slaveIndex);
        boolean matched = (slaveState & 0x0F) == (expectedVal & 0x0F) && (slaveState & 0x10) == 0;
        if (!matched) {
            // 超时诊断: 附上 AL 状态码及其描述
            String alDesc;
            try {
                // Masked to an unsigned 16-bit value, so codes above 0x7FFF print as positive hex.
                int alCode = core.GetSlaveALStatusCode(masterIndex, (short) slaveIndex) & 0xFFFF;
                alDesc = String.format("0x%04X=%s", alCode, ProtocolCodes.alStatusDescription(alCode));
            } catch (Throwable t) {
                // Catching Throwable keeps the timeout warning logged even when the AL lookup or
                // its description fails with an Error.
                alDesc = "UNKNOWN(" + t.getClass().getSimpleName() + ")";
            }
            LogManager.getInstance().addLog(
                LogManager.LogCategory.WARNING, String.format(
                    "[状态] 等待从站 %d 到 %s 超时: 实测 state=0x%02X%s AL=%s",
                    slaveIndex, expectedState, slaveState & 0xFF,
                    (slaveState & 0x10) != 0 ? "(Error)" : "", alDesc));
        }
        return matched;
    }

    /**
     * 立即中止 SDK 与 Master 的网络通信。
     */
    public static void abort() {
        try {
            // Acts on the shared native binding, not on a specific master index.
            CalnovexCore.INSTANCE.AbortNetwork();
        } catch (Exception e) {
            // 失败只记日志, 不向调用方抛出
            LogManager.getInstance().addLog(
                LogManager.LogCategory.WARNING,
                "[状态] AbortNetwork 调用失败 (中止未送达 native): "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** 将 EtherCAT 状态映射为等级值 (0-4)。 */
    public static int getStateLevel(EcState s) {
        // Example: SAFE_OP gives 3 and OP gives 4. Any other constant falls to 0, the same as
        // NONE.
        switch (s) {
            case NONE: return 0;
            case INIT: return 1;
            case PRE_OP: return 2;
            case SAFE_OP: return 3;
            case OP: return 4;
            default: return 0;
        }
    }

    /**
     * 判断当前状态的等级是否不低于期望状态。
     *
     * @param current  当前状态
     * @param expected 期望状态
     * @return 若 current 的等级 >= expected 的等级则返回 true
     */
    public static boolean isStateCompatible(EcState current, EcState expected) {
        // Example: current OP (4) against expected PRE_OP (2) gives true; NONE (0) against INIT
        // (1) gives false.
        return getStateLevel(current) >= getStateLevel(expected);
    }

    /**
     * 启动期配置校验 — 检查主站是否已正确配置并具备运行资格。
     *
     * <p>执行完整的配置链校验:
     * <ol>
     * <li>检查主站状态是否已就绪到 PreOP 及更高阶段</li>
     * <li>检查链路状态</li>
     * <li>检查每个从站的状态与 AL 错误</li>
     * <li>从站数量校验</li>
     * <li>调用 {@code ec_validate_config} 执行主站配置级校验</li>
     * </ol>
     *
     * @return 校验结果的 Map: {valid: bool, slave_count: int, issues: [...]}
     * @throws IllegalStateException 配置校验器执行失败
     */
    public Map<String, Object> verifyStartupConfiguration() {
        ensureMasterAvailable();
        List<String> issues = new ArrayList<>();
        int readableSlaveCount = 0;

        // 1. 检查主站状态是否至少已就绪到 PreOP
        EcState state = this.getState();
        // Only NONE and INIT count as not ready. Because getState maps read errors to NONE, a
        // failed read also lands here.
        if (state == EcState.NONE || state == EcState.INIT) {
            issues.add("主站未处于 PreOP 或更高状态");
        }

        // 2. 链路状态
        byte linkStatus = core.GetLinkStatus(masterIndex);
        // Any other link value, including one that matches neither constant, adds no issue.
        if (linkStatus == EtherCATTypes.EcLinkState.DISCONNECTED.value) {
            issues.add("链路未连接");
        } else if (linkStatus == EtherCATTypes.EcLinkState.UNKNOWN.value) {
            issues.add("链路状态不可观测 (未知)");
        }

        // 3. 逐个检查从站状态
        int slaveCount = this.getSlaveCount();
        // Uses the same clamped count as refreshSlaveStates. A count of 0 skips the loop and is
        // reported in step 4.
        for (int i = 1; i <= slaveCount; i++) {
            byte slaveState;
            try {
                slaveState = core.GetSlaveState(masterIndex, (short) i);
            } catch (Exception e) {
                issues.add("从站 " + i + " 状态读取失败: " + e.getMessage());
                continue;
            }
            // readableSlaveCount counts slaves whose state could be read, not slaves without issues, and it is
            // reported as slave_count.
            readableSlaveCount++;
            // A state nibble below 2 is flagged: 0x01 adds an issue, 0x02 does not. The error bit
            // is checked separately.
            if ((slaveState & 0x0F) < 2) {
                issues.add("从站 " + i + " 状态异常: 0x"
                    + String.format("%02X", slaveState));
            }
            // 0x10 为错误标志
            if ((slaveState & 0x10) != 0) {
                short alStatus = core.GetSlaveALStatusCode(masterIndex, (short) i);
                issues.add("从站 " + i + " 有 AL 错误: 0x"
                    + String.format("%04X", alStatus));
            }
        }
        // 4. 从站数量校验
        if (slaveCount <= 0) {
            issues.add("从站数量校验失败: 从站数读取为 " + slaveCount + " (读取失败 / 未扫描)");
        } else if (readableSlaveCount != slaveCount) {
            // Example: 4 slaves with one failed state read gives 3 readable and one extra issue
            // here, on top of the read-failure issue.
            issues.add("从站数量不符: 期望 " + slaveCount + " 个, 实际读到 " + readableSlaveCount + " 个");
        }

        // 5. 配置校验: 返回 0 表示成功
        try {
            // Zero means the configuration passed; any other value is recorded as an issue with
            // its code.
            int validateResult = core.ec_validate_config(masterIndex);
            if (validateResult != 0) {
                issues.add("配置验证失败: 错误码 " + validateResult);
            }
        } catch (Exception e) {
            // 校验器本身失败时结果不可判定, 不视为有效
            LogManager.getInstance().addLog(
                LogManager.LogCategory.ERROR,
                "[状态] 配置校验器执行失败 (主站 " + masterIndex + "): " + e.getMessage());
            // Unlike the other steps, a validator failure throws instead of adding an issue, so no
            // result map is returned without a completed validation.
            throw new IllegalStateException(
                "配置校验器执行失败, 校验结果不可判定 (不得视为配置有效): "
                    + e.getMessage(), e);
        }

        // LinkedHashMap keeps the keys in insertion order: valid, slave_count, issues.
        Map<String, Object> result = new LinkedHashMap<>();
        // True only when no step above added an issue.
        result.put("valid", issues.isEmpty());
        result.put("slave_count", readableSlaveCount);
        result.put("issues", issues);
        return result;
    }
}
