/*
 * Wraps a native EtherCAT master library's Fail Safe over EtherCAT calls for one slave on one
 * master, reached through the CalnovexCore singleton. Each instance method turns its arguments
 * into native structures or 16-bit values and calls the native function. It then stores the
 * outcome in lastStatus and lastErrorCode, which the IMailboxProtocol getters report. Status reads
 * signal failure in three ways: a thrown IllegalStateException, a null result, or a snapshot whose
 * StatusValid is false. processCycle reads inputs and status, compares the state with the cached
 * one to raise state, error and failsafe events, then publishes a data-exchange event. The nested
 * types mirror native codes as enums, build and check PDO frame layouts, frames and CRC-16 through
 * native calls, and manage per-connection MDP access keyed by "slaveId:connId".
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.IMailboxProtocol;
import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * FSoE（Fail Safe over EtherCAT）协议管理类。
 *
 * <p>各项操作经 {@link com.calnovex.ethercat.master.CalnovexCore} 调用原生实现：连接初始化、状态读取、
 * 安全数据读写、MDP 多模块连接、PDO 帧布局/编解码与 CRC-16 计算；Java 端负责参数转换、
 * 结果状态记录与事件分发。</p>
 */
public class FSoE implements IMailboxProtocol {

    /**
     * Master and slave numbers are fixed at construction and are passed as the first arguments to
     * the per-slave native calls, so one instance always addresses the same slave.
     */
    private final short masterId;
    private final short slaveId;
    /**
     * Always the process-wide native library singleton; the instance keeps no native handle of its
     * own.
     */
    private final CalnovexCore core;

    /**
     * CopyOnWriteArrayList iteration works on a snapshot, so a listener can add or remove
     * listeners, even from inside a callback, without disturbing the dispatch loop in progress.
     */
    private final List<FSoEDataExchangeListener> dataExchangeListeners = new CopyOnWriteArrayList<FSoEDataExchangeListener>();
    private final List<OnStateChanged> stateChangedListeners = new CopyOnWriteArrayList<OnStateChanged>();
    private final List<OnErrorOccurred> errorListeners = new CopyOnWriteArrayList<OnErrorOccurred>();
    private final List<OnFailsafeTriggered> failsafeListeners = new CopyOnWriteArrayList<OnFailsafeTriggered>();

    /**
     * Stays null until the first cycle whose status read succeeds; updateState uses null to
     * recognise that first reading and store it as a baseline without firing events.
     */
    private volatile FSoEState currentState = null;
    /**
     * Holds the last non-NONE error reported to listeners. updateState only ever assigns non-NONE
     * codes here, so an error that clears and later returns with the same code raises no second
     * event.
     */
    private volatile FSoEError currentError = FSoEError.NONE;
    /**
     * Numbers data-exchange events. It is advanced only when at least one data-exchange listener
     * is registered, so gaps in CycleCount never come from cycles that were skipped.
     */
    private final AtomicLong cycleCounter = new AtomicLong(0);
    /**
     * Holds -1 until initialize succeeds and again after a failed initialize. Otherwise it holds
     * the unsigned 16-bit ID that the native call settled on.
     */
    private volatile int connectionId = -1;

    /** FSoE 协议类型编号 */
    private static final byte protocolType = 0x08;

    /** 本实例最近一次操作的结构化状态（成功/超时/非法参数/邮箱错） */
    private volatile MailboxStatus lastStatus = MailboxStatus.PENDING;
    /** 本实例最近一次失败的 64 位错误码（成功复位为 0） */
    private volatile long lastErrorCode = 0L;

    /** FSoE 事务失败错误码 */
    public static final long FSOE_TRANSACTION_FAILED_CODE = 0x80000001L;

    /**
     * A fresh calculator with the default seed 0 is built on every call, so no CRC state carries
     * over between calls; the result lies in 0..65535.
     */
    public static int fsoeCrc16(byte[] data) { return new FSoECrc16().compute(data); }
    /**
     * Delegates to fsoeCrc16, so both methods always return the same value for the same input.
     */
    public static int fsoeCrc16Fast(byte[] data) { return fsoeCrc16(data); }

    /**
     * The constructor makes no native call, so an unreachable slave is only noticed at the first
     * operation.
     */
    public FSoE(short masterId, short slaveId) {
        this.masterId = masterId;
        this.slaveId = slaveId;
        this.core = CalnovexCore.INSTANCE;
    }

    /** 16 位协议域强转守卫：越界入参抛 IllegalArgumentException。 */
    private static short checkUint16(String name, int value) {
        // Guards values bound for 16-bit native fields: 65535 passes and becomes the short -1,
        // which has the same bit pattern, while -1 or 65536 throw before anything reaches native
        // code.
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException(name + " 必须在 0..65535 之间 (16 位协议/ABI 域), 实际 " + value);
        }
        return (short) value;
    }

    // ═══════════════════════════════════════════════════════════════════
    // IMailboxProtocol
    // ═══════════════════════════════════════════════════════════════════

    @Override
    /** 返回 FSoE 协议类型编号。 */
    public byte getProtocolType() { return protocolType; }

    @Override
    /** 返回协议名 "FSoE"。 */
    public String getProtocolName() { return "FSoE"; }

    @Override
    /** 查询从站是否支持 FSoE（底层查询失败按 false 处理）。 */
    public boolean isSupported() {
        // Catching Throwable rather than Exception means any failure of the native query, Errors
        // included, reports "not supported" instead of propagating.
        try { return isCapable(); } catch (Throwable e) { return false; }
    }

    @Override
    /** 最近一次操作的结构化状态；未操作为 PENDING。 */
    public MailboxStatus getLastStatus() { return lastStatus; }

    @Override
    /** 最近一次失败的 64 位错误码（成功复位为 0）。 */
    public long getLastErrorCode() { return lastErrorCode; }

    @Override
    /** 读取从站级邮箱统计快照。 */
    public com.calnovex.ethercat.abstractions.MailboxStatistics getStatistics() {
        // The statistics snapshot is selected by master, slave and this protocol's type byte;
        // nothing here reads or changes lastStatus.
        return com.calnovex.ethercat.abstractions.MailboxStatistics
                .fetch(masterId, slaveId, getProtocolType());
    }

    @Override
    /** 复位从站级邮箱统计，并把本实例状态恢复为 PENDING。 */
    public void resetStatistics() {
        // Clears the shared statistics first, then returns this instance to the never-operated
        // state, PENDING with error code 0.
        com.calnovex.ethercat.abstractions.MailboxStatistics.reset(masterId, slaveId, getProtocolType());
        lastStatus = MailboxStatus.PENDING;
        lastErrorCode = 0L;
    }

    /** 成功路径统一复位（错误码 0）。 */
    private void markSuccess() {
        // Every successful path ends here, so after any success getLastErrorCode() reads 0,
        // whatever an earlier failure stored.
        lastStatus = MailboxStatus.SUCCESS;
        lastErrorCode = 0L;
    }

    /**
     * 记录结构化状态与 64 位错误码（由原生 lastError 与 FSOE_TRANSACTION_FAILED_CODE 归类得出；
     * 读取原生 lastError 失败时按 0 处理）。
     */
    private void recordStatus(MailboxStatus status) {
        // A null status argument is recorded as MAILBOX_ERROR, so lastStatus never becomes null.
        lastStatus = status != null ? status : MailboxStatus.MAILBOX_ERROR;
        long nativeLast = 0;
        try {
            // The mask reads the native int as unsigned 32-bit: a native -1 becomes 0xFFFFFFFF
            // (4294967295) instead of a negative long.
            nativeLast = core.FSoEGetLastError(masterId, slaveId) & 0xFFFFFFFFL;
        } catch (RuntimeException ignored) {
            // If reading the native last error throws, the caller's status is still recorded and 0
            // goes into classification. Only RuntimeException is caught here.
            nativeLast = 0;
        }
        // The 64-bit code comes from ErrorClassifier given the native value and this class's
        // transaction-failure code; recordStatus does not inspect the result.
        lastErrorCode = ErrorClassifier.classify(nativeLast, FSOE_TRANSACTION_FAILED_CODE);
    }

    /**
     * 构造状态读取失败时统一抛出的 {@link IllegalStateException}。
     * <p>原生 {@code FSoEGetStatus} 返回 false 时状态结构体不可信，不得派生任何状态 getter 值
     * （零值如 State=RESET/InFailsafe=false 可能被误读为「安全状态正常」）。
     */
    private IllegalStateException statusReadFailure(String op) {
        // Records MAILBOX_ERROR and logs before it returns the exception, so callers write "throw
        // statusReadFailure(op)" and the status is already stored when the stack unwinds.
        recordStatus(MailboxStatus.MAILBOX_ERROR);
        String msg = String.format(
                "[FSoE] %s: FSoEGetStatus 读取失败 (从站 %d), 状态不可信; "
                        + "需要区分读失败请改用 inFailsafeOrNull()/watchdogExpiredOrNull() 或 Status().StatusValid",
                op, slaveId);
        LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, msg);
        return new IllegalStateException(msg);
    }

    // ═══════════════════════════════════════════════════════════════════
    // FSoE Connection Configuration
    // ═══════════════════════════════════════════════════════════════════

    /** FSoE PDO 连接配置 */
    public static class FSoEConnectionConfig {
        /** FSoE 连接 ID (1-65535) */
        public short ConnectionId;
        /** FSoE 安全地址 */
        public short SafetyAddress;
        /** 看门狗时间 (ms, 默认 100ms) */
        public int WatchdogTimeMs = FSoEConstants.DEFAULT_WATCHDOG_TIME_MS;
        /** 安全输入数据大小 (bytes) */
        public short SafeInputSize;
        /** 安全输出数据大小 (bytes) */
        public short SafeOutputSize;
        /** PDO 输入偏移 */
        public int PdoInputOffset;
        /** PDO 输出偏移 */
        public int PdoOutputOffset;
    }

    /** FSoE 连接状态快照 */
    public static class FSoEConnectionStatus {
        /** 当前 FSoE 状态机状态 */
        public FSoEState State = FSoEState.RESET;
        /** 最后错误码 */
        public FSoEError LastError = FSoEError.NONE;
        /** 错误计数 */
        public int ErrorCount;
        /** 已发送帧数 */
        public int FramesSent;
        /** 已接收帧数 */
        public int FramesReceived;
        /** CRC 错误计数 */
        public int CrcErrors;
        /** 看门狗错误计数 */
        public int WatchdogErrors;
        /** 看门狗是否超时 */
        public boolean WatchdogExpired;
        /** 从站是否在失效安全状态 */
        public boolean InFailsafe;
        /** 当前 Toggle Bit */
        public int ToggleBit;
        /** 连接是否已初始化 */
        public boolean IsInitialized;
        /**
         * 状态字是否可信。读取失败时为 false，此时上面各状态字段为零值（State=RESET/InFailsafe=false 等），
         * <em>不可信</em>；安全系统必须先查此位再决策。
         */
        public boolean StatusValid;
        /** 状态读取时连接是否可用（由 {@link FSoE#status()} 与 {@link #StatusValid} 一同设置）。 */
        public boolean IsConnected;
    }

    /** 原始连接参数 */
    static class RawConnectionParams {
        public short safetyAddress;
        public short connectionId;
        public int watchdogTimeMs;
        public short safeInputSize;
        public short safeOutputSize;
        public String version = "01";
        public short profileCode;
    }

    // ═══════════════════════════════════════════════════════════════════
    // MDP (Multi-module Data Pack) 安全模块配置
    // ═══════════════════════════════════════════════════════════════════

    /** FSoE 安全模块配置 */
    public static class SafeModuleConfig {
        /** 模块槽位索引 */
        public int SlotIndex;
        /** 轴号 (Drive 模式) */
        public int AxisNumber;
        /** 安全模块 Profile */
        public SafeModuleProfile Profile = SafeModuleProfile.DIGITAL_IN_OUT;
        /** FSoE 安全地址 */
        public short SafetyAddress;
        /** 连接 ID */
        public short ConnectionId;
        /** 连接类型: Master / Slave */
        public FSoEConnectionType ConnectionType = FSoEConnectionType.SLAVE;
        /** 安全输入数据大小 (bytes) */
        public short SafeInputSize;
        /** 安全输出数据大小 (bytes) */
        public short SafeOutputSize;
        /** PDO 输入偏移 */
        public int PdoInputOffset;
        /** PDO 输出偏移 */
        public int PdoOutputOffset;
        /** 看门狗时间 (ms) */
        public int WatchdogTimeMs = FSoEConstants.DEFAULT_WATCHDOG_TIME_MS;

        /** 转换为连接配置 */
        public FSoEConnectionConfig toConnectionConfig() {
            // Copies only the seven fields that FSoEConnectionConfig has; SlotIndex, AxisNumber,
            // Profile and ConnectionType are not carried over.
            FSoEConnectionConfig c = new FSoEConnectionConfig();
            c.ConnectionId = ConnectionId;
            c.SafetyAddress = SafetyAddress;
            c.WatchdogTimeMs = WatchdogTimeMs;
            c.SafeInputSize = SafeInputSize;
            c.SafeOutputSize = SafeOutputSize;
            c.PdoInputOffset = PdoInputOffset;
            c.PdoOutputOffset = PdoOutputOffset;
            return c;
        }
    }

    /** 安全模块通信参数 */
    public static class SafeModuleCommParam {
        /** 版本号 */
        public byte[] Version = new byte[2];
        /** 安全地址 */
        public short SafetyAddress;
        /** 连接 ID */
        public short ConnectionId;
        /** 看门狗时间 (ms) */
        public int WatchdogTime;
        /** 唯一设备标识符 */
        public byte[] UniqueDeviceId = new byte[6];
        /** 连接类型 */
        public short ConnectionType;
        /** 通信参数长度 (bytes) */
        public short CommParamLength;
        /** 应用参数长度 (bytes) */
        public short ApplParamLength;
        /** SRA CRC32 校验值 */
        public int SraCrc;
    }

    /** 安全模块诊断 — 连接状态和诊断信息 */
    public static class SafeModuleDiag {
        /** 连接状态 */
        public short ConnectionState;
        /** 连接诊断 */
        public short ConnectionDiagnosis;
    }

    /** 安全模块信息 */
    public static class SafeModuleInfo {
        public short ConnectionId;
        public int DeviceType;
        public int VendorId;
        public int ProductCode;
        public int RevisionNumber;
        public int SerialNumber;
    }

    /** MDP 多模块设备配置 */
    public static class SafeMdpDeviceConfig {
        public FSoEConnectionMode ConnectionMode = FSoEConnectionMode.SINGLE;
        public short DeviceSafetyAddress;
        public boolean IsDrive;
        public int AxisCount = 1;
        public List<SafeModuleConfig> Modules = new ArrayList<SafeModuleConfig>();

        /** 快速添加模块 */
        public SafeModuleConfig addModule(SafeModuleProfile profile, short safetyAddress) {
            SafeModuleConfig m = new SafeModuleConfig();
            // Slot and connection ID both come from the list size before the add: on an empty list
            // the module gets slot 0 and ID 1, and the next gets slot 1 and ID 2.
            m.SlotIndex = Modules.size();
            m.Profile = profile;
            m.SafetyAddress = safetyAddress;
            m.ConnectionId = (short)(1 + Modules.size());
            Modules.add(m);
            return m;
        }

        /** 快速添加驱动轴模块 */
        public SafeModuleConfig addDriveAxis(int axisNumber, short safetyAddress) {
            SafeModuleConfig m = new SafeModuleConfig();
            // Uses the same size-based numbering as addModule, so drive axes and plain modules
            // share one sequence of slots and IDs in the order they are added.
            m.SlotIndex = Modules.size();
            m.AxisNumber = axisNumber;
            m.Profile = SafeModuleProfile.DRIVE_CONNECTION;
            m.SafetyAddress = safetyAddress;
            m.ConnectionId = (short)(1 + Modules.size());
            Modules.add(m);
            return m;
        }

        /** 计算连接数：单连接模式为 1，否则为模块数 */
        public int getConnectionCount() {
            // SINGLE mode reports 1 even when Modules is empty; MULTIPLE reports the list size,
            // which may be 0.
            return ConnectionMode == FSoEConnectionMode.SINGLE ? 1 : Modules.size();
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // FSoE 状态机枚举
    // ═══════════════════════════════════════════════════════════════════

    /** FSoE 连接状态机状态（原生状态码 0x100..0x105）。 */
    public enum FSoEState {
        /** 复位状态 */
        RESET(0x100),
        /** 会话建立 */
        SESSION(0x101),
        /** 连接建立 */
        CONNECTION(0x102),
        /** 参数传输 */
        PARAMETER(0x103),
        /** 安全数据交换 */
        DATA(0x104),
        /** 失效安全状态 */
        FAILSAFE(0x105);

        private final int value;
        FSoEState(int v) { this.value = v; }
        public int value() { return value; }
        /** 未知码返回 RESET */
        public static FSoEState fromValue(int v) {
            // A linear scan over the six constants. An unknown code such as 0x200 maps to RESET,
            // so a caller that must tell unknown codes apart scans values() itself, as
            // connectionState does.
            for (FSoEState s : values()) if (s.value == v) return s;
            return RESET;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // FSoE 错误枚举
    // ═══════════════════════════════════════════════════════════════════

    /** FSoE 错误代码 */
    public enum FSoEError {
        /** 无错误 */
        NONE(0x0000),
        /** 错误的命令 */
        WRONG_COMMAND(0x0001),
        /** 未知命令 */
        UNKNOWN_COMMAND(0x0002),
        /** 连接 ID 不匹配 */
        WRONG_CONNECTION_ID(0x0003),
        /** CRC 校验失败 */
        CRC_ERROR(0x0004),
        /** 看门狗超时 */
        WATCHDOG(0x0005),
        /** 错误的 FSoE 地址 */
        WRONG_ADDRESS(0x0006),
        /** 无效数据 */
        WRONG_DATA(0x0007),
        /** 通信参数长度错误 */
        COMM_PARAM_LENGTH(0x0008),
        /** 通信参数错误 */
        COMM_PARAM(0x0009),
        /** 应用参数长度错误 */
        APP_PARAM_LENGTH(0x000A),
        /** 应用参数错误 */
        APP_PARAM(0x000B),
        /** 意外的会话命令 */
        UNEXPECTED_SESSION(0x000C),
        /** 收到失效安全数据 */
        FAILSAFE_DATA(0x000D),
        /** FSoE 未初始化 */
        NOT_INITIALIZED(0x0100),
        /** 达到最大连接数 */
        MAX_CONNECTIONS(0x0101),
        /** 无效状态转换 */
        INVALID_STATE_TRANSITION(0x0102);

        private final int value;
        FSoEError(int v) { this.value = v; }
        public int value() { return value; }
        /** 未知码返回 NONE */
        public static FSoEError fromValue(int v) {
            // An unlisted code such as 0x000E maps to NONE, which looks the same as "no error" to
            // the caller.
            for (FSoEError e : values()) if (e.value == v) return e;
            return NONE;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // FSoE 命令枚举
    // ═══════════════════════════════════════════════════════════════════

    /** FSoE 帧命令码 */
    public enum FSoECommand {
        /** 复位 (0x2A) */
        RESET((byte)0x2A),
        /** 会话 (0x4E) */
        SESSION((byte)0x4E),
        /** 连接 (0x64) */
        CONNECTION((byte)0x64),
        /** 参数 (0x52) */
        PARAMETER((byte)0x52),
        /** 失效安全 (0x08) */
        FAILSAFE((byte)0x08),
        /** 安全数据 (0x36) */
        DATA((byte)0x36);

        private final byte value;
        FSoECommand(byte v) { this.value = v; }
        public byte value() { return value; }
        /** 按低 8 位匹配，未知码返回 RESET */
        public static FSoECommand fromValue(int v) {
            // Only the low byte is compared, so 0x136 matches DATA (0x36). Both sides are masked
            // because byte is signed in Java; any unmatched value yields RESET.
            int n = v & 0xFF;
            for (FSoECommand c : values()) if ((c.value & 0xFF) == n) return c;
            return RESET;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // FSoE 失效安全原因枚举
    // ═══════════════════════════════════════════════════════════════════

    /** 触发失效安全的原因 */
    public enum FSoEFailsafeReason {
        /** 看门狗超时 */
        WATCHDOG_TIMEOUT(0),
        /** CRC 校验失败 */
        CRC_ERROR(1),
        /** 通信错误 */
        COMMUNICATION_ERROR(2),
        /** 应用层请求 */
        APPLICATION_REQUEST(3),
        /** 从站请求 */
        SLAVE_REQUEST(4),
        /** 主站请求 */
        MASTER_REQUEST(5),
        /** 恢复到数据态 */
        RECOVERY_TO_DATA(6);

        private final int value;
        FSoEFailsafeReason(int v) { this.value = v; }
        public int value() { return value; }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 通知数据类
    // ═══════════════════════════════════════════════════════════════════

    /** 状态变更通知 */
    public static class FSoEStateChangedEventArgs {
        /**
         * Filled in by updateState, which copies slaveId into SlaveIndex and always sets
         * ConnectionIndex to 0.
         */
        public int SlaveIndex;
        public int ConnectionIndex;
        public FSoEState OldState = FSoEState.RESET;
        public FSoEState NewState = FSoEState.RESET;
    }

    /** 错误发生通知 */
    public static class FSoEErrorEventArgs {
        public int SlaveIndex;
        public int ConnectionIndex;
        public FSoEError Error = FSoEError.NONE;
        public FSoEState CurrentState = FSoEState.RESET;

        /**
         * Delegates to FSoEHelper.getErrorDescription, so Error must not be null when this is
         * called.
         */
        public String getDescription() {
            return FSoEHelper.getErrorDescription(Error);
        }
    }

    /** 失效安全触发通知 */
    public static class FSoEFailsafeEventArgs {
        /**
         * fireFailsafe fills these: EnteringFailsafe is true together with a reason derived from
         * the error, and false together with RECOVERY_TO_DATA.
         */
        public int SlaveIndex;
        public int ConnectionIndex;
        public FSoEFailsafeReason Reason = FSoEFailsafeReason.WATCHDOG_TIMEOUT;
        /** true=进入失效安全, false=恢复到数据态 */
        public boolean EnteringFailsafe = true;
    }

    // ═══════════════════════════════════════════════════════════════════
    // FSoE 事件回调接口
    // ═══════════════════════════════════════════════════════════════════

    /** 状态变更回调 */
    @FunctionalInterface
    public interface OnStateChanged {
        void onStateChanged(FSoEStateChangedEventArgs e);
    }

    /** 错误发生回调 */
    @FunctionalInterface
    public interface OnErrorOccurred {
        void onErrorOccurred(FSoEErrorEventArgs e);
    }

    /** 失效安全触发回调 */
    @FunctionalInterface
    public interface OnFailsafeTriggered {
        void onFailsafeTriggered(FSoEFailsafeEventArgs e);
    }

    /** FSoE 数据交换事件 */
    public static class FSoEDataExchangeEvent {
        public final int SlaveIndex;
        public final FSoEState CurrentState;
        /** 本周期读取的安全输入数据 */
        public final byte[] SafeInputs;
        /** 本周期已缓存的安全输出数据 */
        public final byte[] SafeOutputs;
        /** true = 从站处于失效安全状态 */
        public final boolean InFailsafe;
        /**
         * 本周期状态与安全输入是否可信。
         * true：{@link #SafeInputs}/{@link #CurrentState}/{@link #InFailsafe} 为真实采样；
         * false：读取失败，{@link #SafeInputs} 可能为空且状态字段为默认值（不可信）。
         * 订阅侧必须先查此位，只对 true 的帧进行安全决策。
         */
        public final boolean StatusValid;
        /** 单调递增循环计数器 */
        public final long CycleCount;
        /** 本事件发生时刻的日历时间戳（{@link System#currentTimeMillis()}，毫秒）。 */
        public final long TimestampMillis;

        /**
         * The shorter constructor marks the event as valid; data from failed reads must use the
         * eight-argument form and pass false.
         */
        public FSoEDataExchangeEvent(int slaveIndex, FSoEState state, byte[] safeInputs,
                                     byte[] safeOutputs, boolean inFailsafe, long cycleCount, long timestampMillis) {
            this(slaveIndex, state, safeInputs, safeOutputs, inFailsafe, cycleCount, timestampMillis, true);
        }

        public FSoEDataExchangeEvent(int slaveIndex, FSoEState state, byte[] safeInputs,
                                     byte[] safeOutputs, boolean inFailsafe, long cycleCount, long timestampMillis,
                                     boolean statusValid) {
            this.SlaveIndex = slaveIndex;
            this.CurrentState = state;
            // Null arrays become empty ones, so subscribers never have to check SafeInputs or
            // SafeOutputs for null.
            this.SafeInputs = safeInputs != null ? safeInputs : new byte[0];
            this.SafeOutputs = safeOutputs != null ? safeOutputs : new byte[0];
            this.InFailsafe = inFailsafe;
            this.StatusValid = statusValid;
            this.CycleCount = cycleCount;
            this.TimestampMillis = timestampMillis;
        }

        public int getSlaveIndex() { return SlaveIndex; }
        public FSoEState getCurrentState() { return CurrentState; }
        public byte[] getSafeInputs() { return SafeInputs; }
        public byte[] getSafeOutputs() { return SafeOutputs; }
        public boolean isInFailsafe() { return InFailsafe; }
        public boolean isStatusValid() { return StatusValid; }
        public long getCycleCount() { return CycleCount; }
        public long getTimestampMillis() { return TimestampMillis; }
    }

    /** 数据交换监听器 */
    @FunctionalInterface
    public interface FSoEDataExchangeListener {
        void onDataExchanged(FSoEDataExchangeEvent e);
    }

    // ═══════════════════════════════════════════════════════════════════
    // 连接能力查询
    // ═══════════════════════════════════════════════════════════════════

    /** 查询从站是否支持 FSoE */
    public boolean isCapable() {
        // Unlike isSupported, native exceptions propagate from here and lastStatus is not touched.
        return core.FSoEIsSlaveCapable(masterId, slaveId);
    }

    // ═══════════════════════════════════════════════════════════════════
    // PDO 层初始化/操作
    // ═══════════════════════════════════════════════════════════════════

    /**
     * 初始化 FSoE 连接 — PDO 层。原生层回写了不同的连接 ID 时，同步回 config。
     *
     * @param config 连接配置
     * @return 成功返回 true
     */
    public boolean initialize(FSoEConnectionConfig config) {
        // A null config is recorded as INVALID_ARG and no native call is made.
        if (config == null) { recordStatus(MailboxStatus.INVALID_ARG); return false; }
        // The caller's config is copied into the native structure field by field, so the native
        // call never sees the Java object itself.
        CalnovexCore.FSoEConfig cConfig = new CalnovexCore.FSoEConfig();
        cConfig.ConnectionId = config.ConnectionId;
        cConfig.SafetyAddress = config.SafetyAddress;
        cConfig.WatchdogTimeMs = config.WatchdogTimeMs;
        cConfig.SafeInputSize = config.SafeInputSize;
        cConfig.SafeOutputSize = config.SafeOutputSize;
        cConfig.PdoInputOffset = config.PdoInputOffset;
        cConfig.PdoOutputOffset = config.PdoOutputOffset;
        boolean ok;
        // This catch-record-rethrow shape repeats throughout: a runtime failure inside the native
        // call still leaves MAILBOX_ERROR in lastStatus before the exception reaches the caller.
        try { ok = core.FSoEInitConnection(masterId, slaveId, cConfig); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (ok) {
            // The ID is read as unsigned: a short of -1 becomes 65535 here, never a negative ID.
            int finalId = cConfig.ConnectionId & 0xFFFF;
            // cConfig is compared after the call because JNA reads a Structure argument back from
            // native memory on return; a changed ID is copied into the caller's config so later
            // uses see the real one.
            if (config.ConnectionId != cConfig.ConnectionId) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    String.format("[FSoE] 连接 ID 由原生层回写: 从站=%d, 请求=0x%04X, 实际=0x%04X",
                        slaveId, config.ConnectionId & 0xFFFF, finalId));
                config.ConnectionId = cConfig.ConnectionId;
            }
            this.connectionId = finalId;
            markSuccess();
        } else {
            // A failed initialize clears any earlier ID, so connectionId() never reports a
            // connection from a previous success.
            this.connectionId = -1;
            recordStatus(MailboxStatus.MAILBOX_ERROR);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                String.format("[FSoE] 初始化连接失败: 从站=%d, FSoEInitConnection 返回 false", slaveId));
        }
        return ok;
    }

    /**
     * 查询 FSoE 连接状态机当前状态。
     * <p>经原生 {@code FSoEGetState} 读取状态码；未知码 → recordStatus(MAILBOX_ERROR) +
     * IllegalStateException，不静默转默认值。只捕获 RuntimeException，Error 透传。</p>
     */
    public FSoEState connectionState() {
        int raw;
        try { raw = core.FSoEGetState(masterId, slaveId); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        // Scans the constants directly instead of calling FSoEState.fromValue, because fromValue
        // would turn an unknown code into RESET and hide it.
        for (FSoEState s : FSoEState.values()) {
            if (s.value() == raw) { markSuccess(); return s; }
        }
        recordStatus(MailboxStatus.MAILBOX_ERROR);
        String msg = String.format("[FSoE] ConnectionState: native FSoEGetState 返回未知状态码 0x%X (从站 %d), 无有效连接",
                raw, slaveId);
        LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, msg);
        throw new IllegalStateException(msg);
    }

    /** 当前连接 ID (未初始化或初始化失败返回 -1) */
    public int connectionId() { return connectionId; }

    /** 连接是否已初始化；状态读取失败时抛 IllegalStateException */
    public boolean isInitialized() {
        // isInitialized, inFailsafe and watchdogExpired each make their own full native status
        // read and return one field, so two calls in a row may reflect different moments.
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        boolean ok;
        try { ok = core.FSoEGetStatus(masterId, slaveId, s); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (!ok) { throw statusReadFailure("IsInitialized"); }
        markSuccess();
        // The native flags are integers, and any non-zero value counts as true.
        return s.Initialized != 0;
    }

    /** 从站是否在失效安全状态；状态读取失败时抛 IllegalStateException */
    public boolean inFailsafe() {
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        boolean ok;
        try { ok = core.FSoEGetStatus(masterId, slaveId, s); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (!ok) { throw statusReadFailure("InFailsafe"); }
        markSuccess();
        return s.InFailsafe != 0;
    }

    /**
     * 安全系统决策专用：读取 InFailsafe，读失败返回 null（= 不可信）。
     * <p>区分「读失败」与「确实不在安全态」，禁止把读失败当「未进入安全态」。</p>
     */
    public Boolean inFailsafeOrNull() {
        // Only a false return is turned into null; an exception from the native call is not caught
        // here and reaches the caller.
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        if (!core.FSoEGetStatus(masterId, slaveId, s)) {
            recordStatus(MailboxStatus.MAILBOX_ERROR);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    String.format("[FSoE] InFailsafe 读取失败: 从站=%d, FSoEGetStatus 返回 false, 返回 null (不可信)", slaveId));
            return null;
        }
        markSuccess();
        // Returns a boxed Boolean, so callers compare with Boolean.TRUE or check for null before
        // unboxing.
        return s.InFailsafe != 0;
    }

    /** 看门狗是否超时；状态读取失败时抛 IllegalStateException */
    public boolean watchdogExpired() {
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        boolean ok;
        try { ok = core.FSoEGetStatus(masterId, slaveId, s); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (!ok) { throw statusReadFailure("WatchdogExpired"); }
        markSuccess();
        return s.WatchdogExpired != 0;
    }

    /**
     * 安全系统决策专用：读取 WatchdogExpired，读失败返回 null（= 不可信）。
     * <p>语义与 {@link #inFailsafeOrNull()} 一致。</p>
     */
    public Boolean watchdogExpiredOrNull() {
        // Handles failures the same way as inFailsafeOrNull, but returns the watchdog flag.
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        if (!core.FSoEGetStatus(masterId, slaveId, s)) {
            recordStatus(MailboxStatus.MAILBOX_ERROR);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    String.format("[FSoE] WatchdogExpired 读取失败: 从站=%d, FSoEGetStatus 返回 false, 返回 null (不可信)", slaveId));
            return null;
        }
        markSuccess();
        return s.WatchdogExpired != 0;
    }

    /** 最后 FSoE 错误 */
    public FSoEError lastError() {
        // The raw native value goes to fromValue unmasked, so an unknown code reads as NONE;
        // lastStatus is not updated here.
        return FSoEError.fromValue(core.FSoEGetLastError(masterId, slaveId));
    }

    // ═══════════════════════════════════════════════════════════════════
    // 数据读写
    // ═══════════════════════════════════════════════════════════════════

    /** 从从站读取安全输入数据；失败或无数据返回 null */
    public byte[] safeInputData(int length) {
        // The buffer is sized to the requested length. ptrSize carries that capacity in and the
        // number of bytes actually written out.
        byte[] buf = new byte[length];
        IntByReference ptrSize = new IntByReference(length);
        boolean ok;
        try { ok = core.FSoEReadSafeInput(masterId, slaveId, buf, ptrSize); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        // A false return is recorded as TIMEOUT, while a successful call that reports zero or
        // fewer bytes is recorded as MAILBOX_ERROR. Both cases return null.
        if (!ok) { recordStatus(MailboxStatus.TIMEOUT); return null; }
        int got = ptrSize.getValue();
        if (got <= 0) { recordStatus(MailboxStatus.MAILBOX_ERROR); return null; }
        markSuccess();
        // Only the reported bytes are copied: with capacity 64 and a reported size of 6, the
        // caller gets a 6-byte array.
        byte[] result = new byte[got];
        System.arraycopy(buf, 0, result, 0, got);
        return result;
    }

    /** 从从站读取安全输入数据（默认最大 64 字节） */
    public byte[] safeInputData() {
        // The default capacity of 64 equals FSoEConstants.MAX_SAFE_DATA_SIZE.
        return safeInputData(64);
    }

    /**
     * 向从站写入安全输出数据。成功后缓存写入值，供周期处理的数据交换事件使用。
     *
     * <p>返回值只表示原生调用成功；是否生效应查 {@link #status()} 的 StatusValid。</p>
     *
     * @param data 待写入的安全数据
     * @return 原生调用是否成功；null/空数据返回 false
     */
    public boolean setSafeOutputData(byte[] data) {
        // Null or empty data is rejected as INVALID_ARG before the native call.
        if (data == null || data.length == 0) { recordStatus(MailboxStatus.INVALID_ARG); return false; }
        boolean ok;
        try { ok = core.FSoEWriteSafeOutput(masterId, slaveId, data, data.length); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        // The cache changes only after a successful write, and it stores a copy, so later changes
        // to the caller's array or a failed write leave the value reported in data-exchange events
        // unchanged.
        if (ok) { markSuccess(); safeOutputData = data.clone(); }
        else { recordStatus(MailboxStatus.TIMEOUT); }
        return ok;
    }

    /**
     * Starts as an empty array and is replaced, never changed in place, by setSafeOutputData and
     * writeOutputFrame; processCycle passes it to listeners as the outputs.
     */
    private volatile byte[] safeOutputData = new byte[0];

    // ═══════════════════════════════════════════════════════════════════
    // FSoE 状态机控制
    // ═══════════════════════════════════════════════════════════════════

    /** 请求 FSoE 状态机进入指定状态 */
    public boolean requestState(FSoEState targetState) {
        boolean ok;
        // The native call receives the enum's numeric code, for example 0x104 for DATA;
        // targetState must not be null.
        try { ok = core.FSoERequestState(masterId, slaveId, targetState.value()); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (ok) markSuccess(); else recordStatus(MailboxStatus.MAILBOX_ERROR);
        return ok;
    }

    /** 请求进入数据交换状态 */
    public boolean requestData() {
        // Only asks for the state. Whether the transition happened shows up in later status reads
        // or in processCycle events.
        return requestState(FSoEState.DATA);
    }

    /** 请求进入失效安全状态 */
    public boolean requestFailsafe() {
        return requestState(FSoEState.FAILSAFE);
    }

    /**
     * 获取完整连接状态。读取失败时返回 StatusValid=false 的快照，而不抛异常。
     *
     * @return 状态快照
     */
    public FSoEConnectionStatus status() {
        // One native read fills the whole snapshot. Codes are converted with fromValue here, so an
        // unknown state reads as RESET and an unknown error as NONE inside a valid snapshot.
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        boolean ok;
        try { ok = core.FSoEGetStatus(masterId, slaveId, s); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        FSoEConnectionStatus result = new FSoEConnectionStatus();
        if (ok) {
            result.State = FSoEState.fromValue(s.State);
            result.LastError = FSoEError.fromValue(s.LastError);
            result.ErrorCount = s.ErrorCount;
            result.FramesSent = s.FramesSent;
            result.FramesReceived = s.FramesReceived;
            result.CrcErrors = s.CrcErrors;
            result.WatchdogErrors = s.WatchdogErrors;
            result.WatchdogExpired = s.WatchdogExpired != 0;
            result.InFailsafe = s.InFailsafe != 0;
            result.ToggleBit = s.ToggleBit;
            result.IsInitialized = s.Initialized != 0;
            result.StatusValid = true;  // 读取成功：状态字为本次回读的真实采样
            result.IsConnected = true;
            markSuccess();
        } else {
            // 读取失败：零值非真实状态，显式标记不可信
            result.StatusValid = false;
            // On failure the remaining fields keep their class defaults (RESET, NONE, zero counts,
            // false flags); only StatusValid tells them apart from a real reading.
            result.IsConnected = false;
            recordStatus(MailboxStatus.MAILBOX_ERROR);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                String.format("[FSoE] 状态读取失败 (无有效连接): 从站=%d, FSoEGetStatus 返回 false, 安全状态置为不可信", slaveId));
        }
        return result;
    }

    /** 获取 CRC 错误次数 */
    public int crcErrorCount() {
        // The four counter getters share this shape. A false read throws through
        // statusReadFailure, while an exception from the native call propagates without being
        // recorded.
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        if (!core.FSoEGetStatus(masterId, slaveId, s)) {
            throw statusReadFailure("CrcErrorCount");
        }
        markSuccess();
        return s.CrcErrors;
    }

    /** 获取看门狗错误次数 */
    public int watchdogErrorCount() {
        // Same pattern as crcErrorCount, returning the watchdog error counter.
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        if (!core.FSoEGetStatus(masterId, slaveId, s)) {
            throw statusReadFailure("WatchdogErrorCount");
        }
        markSuccess();
        return s.WatchdogErrors;
    }

    /** 获取已发送 FSoE 帧数量 */
    public int framesSent() {
        // Same pattern, returning the count of frames sent.
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        if (!core.FSoEGetStatus(masterId, slaveId, s)) {
            throw statusReadFailure("FramesSent");
        }
        markSuccess();
        return s.FramesSent;
    }

    /** 获取已接收 FSoE 帧数量 */
    public int framesReceived() {
        // Same pattern, returning the count of frames received.
        CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
        if (!core.FSoEGetStatus(masterId, slaveId, s)) {
            throw statusReadFailure("FramesReceived");
        }
        markSuccess();
        return s.FramesReceived;
    }

    /** 获取主站当前 FSoE 连接数 */
    public int connectionCount() {
        // Counts connections for the whole master, not just this slave, and does not update
        // lastStatus.
        return core.FSoEGetConnectionCount(masterId);
    }

    // ═══════════════════════════════════════════════════════════════════
    // MDP (Multi-module Data Pack) 操作
    // ═══════════════════════════════════════════════════════════════════

    /**
     * 初始化 MDP 多模块连接（以模块槽位号作为连接索引）
     *
     * @param configs 模块配置数组
     * @return 全部连接初始化成功返回 true
     */
    public boolean initializeMdp(SafeModuleConfig[] configs) {
        // A null or empty array is recorded as INVALID_ARG and nothing is initialised.
        if (configs == null || configs.length == 0) { recordStatus(MailboxStatus.INVALID_ARG); return false; }
        boolean allOk = true;
        // Each module is attempted even after an earlier one failed, and any false makes the
        // overall result false. A thrown exception stops the loop, so later modules are not
        // attempted.
        for (SafeModuleConfig cfg : configs) {
            CalnovexCore.SafeMdpConfig mc = new CalnovexCore.SafeMdpConfig();
            mc.ConnectionId = cfg.ConnectionId;
            mc.SafetyAddress = cfg.SafetyAddress;
            mc.WatchdogTimeMs = cfg.WatchdogTimeMs;
            mc.SafeInputSize = cfg.SafeInputSize;
            mc.SafeOutputSize = cfg.SafeOutputSize;
            mc.PdoInputOffset = cfg.PdoInputOffset;
            mc.PdoOutputOffset = cfg.PdoOutputOffset;
            // The slot index becomes the native module number; a slot outside 0..65535, for
            // example 70000, throws IllegalArgumentException before any native call for that
            // module.
            mc.ModuleNumber = checkUint16("FSoE 模块号 (SlotIndex)", cfg.SlotIndex);
            // The profile code is cast without a range check; every listed profile, up to 0x1AF4,
            // fits in 16 bits.
            mc.ModuleProfile = (short) cfg.Profile.value();
            mc.AxisNumber = checkUint16("FSoE 轴号", cfg.AxisNumber);
            mc.ConnectionType = (short) cfg.ConnectionType.value();
            boolean ok;
            // The slot index also serves as the connection index for this call. Because it is
            // checked inside the try, a range error is recorded as MAILBOX_ERROR before it is
            // rethrown.
            try { ok = core.DxSafeMdpInitConnection(masterId, slaveId, checkUint16("FSoE 模块号 (SlotIndex)", cfg.SlotIndex), mc); }
            catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
            if (!ok) allOk = false;
        }
        if (allOk) markSuccess(); else recordStatus(MailboxStatus.MAILBOX_ERROR);
        return allOk;
    }

    /**
     * 从从站读取多模块安全输入数据
     *
     * @param connectionIndex MDP 连接索引
     * @param maxLength       最大返回数据长度
     * @return 读取到的数据; 失败返回 null
     */
    public byte[] mdpSafeInputData(int connectionIndex, int maxLength) {
        // Uses the same buffer and size handshake as safeInputData, addressed by MDP connection
        // index.
        byte[] buf = new byte[maxLength];
        IntByReference ptrSize = new IntByReference(maxLength);
        boolean ok;
        // The index check runs inside the try, so an out-of-range index, for example 65536, is
        // recorded as MAILBOX_ERROR and the IllegalArgumentException is rethrown.
        try { ok = core.DxSafeMdpReadSafeInput(masterId, slaveId, checkUint16("FSoE MDP 连接索引", connectionIndex), buf, ptrSize); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (!ok) { recordStatus(MailboxStatus.TIMEOUT); return null; }
        int got = ptrSize.getValue();
        if (got <= 0) { recordStatus(MailboxStatus.MAILBOX_ERROR); return null; }
        markSuccess();
        byte[] result = new byte[got];
        System.arraycopy(buf, 0, result, 0, got);
        return result;
    }

    /** 从从站读取多模块安全输入数据（默认最大 64 字节） */
    public byte[] mdpSafeInputData(int connectionIndex) {
        return mdpSafeInputData(connectionIndex, 64);
    }

    /**
     * 向从站写入多模块安全输出数据
     *
     * @param connectionIndex MDP 连接索引
     * @param data            安全数据
     * @return 成功返回 true
     */
    public boolean setMdpSafeOutputData(int connectionIndex, byte[] data) {
        // Empty or null data returns false as INVALID_ARG without checking the index.
        if (data == null || data.length == 0) { recordStatus(MailboxStatus.INVALID_ARG); return false; }
        boolean ok;
        try { ok = core.DxSafeMdpWriteSafeOutput(masterId, slaveId, checkUint16("FSoE MDP 连接索引", connectionIndex), data, data.length); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (ok) markSuccess(); else recordStatus(MailboxStatus.TIMEOUT);
        return ok;
    }

    /** 获取 MDP 连接状态；未知状态码抛 IllegalStateException */
    public FSoEState mdpConnectionState(int connectionIndex) {
        // There is no try here, so an index range error or a native exception propagates without
        // changing lastStatus.
        int raw = core.DxSafeMdpGetState(masterId, slaveId, checkUint16("FSoE MDP 连接索引", connectionIndex));
        for (FSoEState s : FSoEState.values()) {
            if (s.value() == raw) {
                markSuccess();
                return s;
            }
        }
        // Unknown codes are not folded into RESET; they are recorded, logged and thrown, as in
        // connectionState.
        recordStatus(MailboxStatus.MAILBOX_ERROR);
        String msg = String.format("[FSoE] MdpConnectionState: native DxSafeMdpGetState 返回未知状态码 0x%X (从站 %d, 连接 %d)",
                raw, slaveId, connectionIndex);
        LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, msg);
        throw new IllegalStateException(msg);
    }

    // ═══════════════════════════════════════════════════════════════════
    // 连接控制
    // ═══════════════════════════════════════════════════════════════════

    /** 复位 FSoE 连接 */
    public boolean resetConnection() {
        boolean ok;
        // A false return is recorded as MAILBOX_ERROR; it does not change the cached connectionId.
        try { ok = core.FSoEReset(masterId, slaveId); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (ok) markSuccess(); else recordStatus(MailboxStatus.MAILBOX_ERROR);
        return ok;
    }

    /**
     * 下载 FSoE 参数到从站
     *
     * @return 已传输字节数；参数为空或失败返回 -1
     */
    public int downloadParameters(byte[] parameterData) {
        // Returns -1 for every failure, so a successful transfer of 0 bytes can still be told
        // apart from a failure.
        if (parameterData == null || parameterData.length == 0) { recordStatus(MailboxStatus.INVALID_ARG); return -1; }
        IntByReference ptrTransferred = new IntByReference();
        boolean ok;
        try { ok = core.FSoEDownloadParameters(masterId, slaveId, parameterData, parameterData.length, ptrTransferred); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        // The byte count is whatever the native call wrote into ptrTransferred, which may be less
        // than parameterData.length.
        if (ok) { markSuccess(); return ptrTransferred.getValue(); }
        else { recordStatus(MailboxStatus.TIMEOUT); return -1; }
    }

    /**
     * 设置失效安全输出数据
     *
     * @param data 失效安全输出数据
     * @return 原生调用是否成功；null/空数据返回 false
     */
    public boolean setFailsafeOutput(byte[] data) {
        // Stores the data the native side uses as failsafe output. Unlike setSafeOutputData, it
        // does not change the cached safe outputs reported in events.
        if (data == null || data.length == 0) { recordStatus(MailboxStatus.INVALID_ARG); return false; }
        boolean ok;
        try { ok = core.FSoESetFailsafeOutput(masterId, slaveId, data, data.length); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (ok) markSuccess(); else recordStatus(MailboxStatus.TIMEOUT);
        return ok;
    }

    /**
     * 检查看门狗
     *
     * @return 原生检查结果 (未超时返回 true)
     */
    public boolean checkWatchdog() {
        // A false result (a timeout, per the doc above) is recorded as MAILBOX_ERROR, not TIMEOUT.
        boolean ok;
        try { ok = core.FSoECheckWatchdog(masterId, slaveId); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (ok) markSuccess(); else recordStatus(MailboxStatus.MAILBOX_ERROR);
        return ok;
    }

    /** 清除错误状态 */
    public void clearError() {
        // The native call returns nothing, so success is recorded whenever it does not throw.
        try { core.FSoEClearError(masterId, slaveId); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        markSuccess();
    }

    /**
     * 向 FSoE 连接写入输出帧（与 {@link #setSafeOutputData} 同一原生写入，成功后同样缓存）
     *
     * @param frameData FSoE PDO 帧数据
     * @return 写入成功返回 true
     */
    public boolean writeOutputFrame(byte[] frameData) {
        // Uses the same native write and caching as setSafeOutputData, so a frame written here
        // becomes the SafeOutputs of later data-exchange events.
        if (frameData == null || frameData.length == 0) { recordStatus(MailboxStatus.INVALID_ARG); return false; }
        boolean ok;
        try { ok = core.FSoEWriteSafeOutput(masterId, slaveId, frameData, frameData.length); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (ok) { markSuccess(); safeOutputData = frameData.clone(); }
        else { recordStatus(MailboxStatus.TIMEOUT); }
        return ok;
    }

    /** 关闭 FSoE 连接 */
    public boolean close() {
        boolean ok;
        // Does not reset the cached connectionId or currentState; they keep their values after
        // close.
        try { ok = core.FSoECloseConnection(masterId, slaveId); }
        catch (RuntimeException e) { recordStatus(MailboxStatus.MAILBOX_ERROR); throw e; }
        if (ok) markSuccess(); else recordStatus(MailboxStatus.MAILBOX_ERROR);
        return ok;
    }

    // ═══════════════════════════════════════════════════════════════════
    // 事件注册
    // ═══════════════════════════════════════════════════════════════════

    /** 注册数据交换监听器 */
    public void addDataExchangedListener(FSoEDataExchangeListener listener) {
        // Null listeners are ignored, so dispatch loops never meet a null entry.
        if (listener != null) dataExchangeListeners.add(listener);
    }

    /** 移除数据交换监听器 */
    public void removeDataExchangedListener(FSoEDataExchangeListener listener) {
        // Removing null or a listener that was never added simply leaves the list unchanged.
        dataExchangeListeners.remove(listener);
    }

    /** 注册状态变更监听器 */
    public void addStateChangedListener(OnStateChanged listener) {
        if (listener != null) stateChangedListeners.add(listener);
    }

    /** 移除状态变更监听器 */
    public void removeStateChangedListener(OnStateChanged listener) {
        if (listener != null) stateChangedListeners.remove(listener);
    }

    /** 注册错误发生监听器 */
    public void addErrorListener(OnErrorOccurred listener) {
        if (listener != null) errorListeners.add(listener);
    }

    /** 移除错误发生监听器 */
    public void removeErrorListener(OnErrorOccurred listener) {
        if (listener != null) errorListeners.remove(listener);
    }

    /** 注册失效安全触发监听器 */
    public void addFailsafeListener(OnFailsafeTriggered listener) {
        if (listener != null) failsafeListeners.add(listener);
    }

    /** 移除失效安全触发监听器 */
    public void removeFailsafeListener(OnFailsafeTriggered listener) {
        if (listener != null) failsafeListeners.remove(listener);
    }

    // ═══════════════════════════════════════════════════════════════════
    // 周期处理与事件分发
    // ═══════════════════════════════════════════════════════════════════

    private void updateState(FSoEState newState, FSoEError newError, boolean statusValid) {
        // 读取失败时状态不可信：保持上次已知状态，不触发事件
        if (!statusValid) return;
        // Called only from processCycle with a fresh snapshot, so events fire only when a cycle's
        // status read succeeded.
        FSoEState oldState = currentState;
        // 首次读取只记录基准，不触发事件
        if (oldState == null) { currentState = newState; currentError = newError; return; }
        // State events fire only when the state changes. The new state is stored before listeners
        // run, so a listener that queries this object sees the new state.
        if (newState != oldState) {
            currentState = newState;
            for (OnStateChanged l : stateChangedListeners) {
                try {
                    FSoEStateChangedEventArgs a = new FSoEStateChangedEventArgs();
                    a.SlaveIndex = slaveId;
                    a.ConnectionIndex = 0;
                    a.OldState = oldState;
                    a.NewState = newState;
                    l.onStateChanged(a);
                } catch (Throwable t) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        String.format("[FSoE] StateChanged 监听器异常 (从站 %d): %s: %s", slaveId, t.getClass().getSimpleName(), t.getMessage()));
                }
            }
            // Any entry into FAILSAFE, for example from DATA, fires a failsafe event whose reason
            // comes from this cycle's error code.
            if (newState == FSoEState.FAILSAFE && oldState != FSoEState.FAILSAFE) {
                fireFailsafe(FSoEHelper.determineFailsafeReason(newError), true);
            } else if (newState == FSoEState.DATA && oldState == FSoEState.FAILSAFE) {
                // Only the FAILSAFE to DATA change counts as recovery; leaving FAILSAFE for RESET
                // or SESSION fires only the state event.
                fireFailsafe(FSoEFailsafeReason.RECOVERY_TO_DATA, false);
            }
        }
        // Error events run after state and failsafe events, and they fire even when the state did
        // not change, as long as the code is new and not NONE.
        if (newError != FSoEError.NONE && newError != currentError) {
            currentError = newError;
            for (OnErrorOccurred l : errorListeners) {
                try {
                    FSoEErrorEventArgs a = new FSoEErrorEventArgs();
                    a.SlaveIndex = slaveId;
                    a.ConnectionIndex = 0;
                    a.Error = newError;
                    // CurrentState comes from this cycle's reading, so it always matches the state
                    // just delivered to state listeners.
                    a.CurrentState = newState;
                    l.onErrorOccurred(a);
                } catch (Throwable t) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        String.format("[FSoE] ErrorOccurred 监听器异常 (从站 %d): %s: %s", slaveId, t.getClass().getSimpleName(), t.getMessage()));
                }
            }
        }
    }

    /**
     * Builds a new event object for each listener, so changes one listener makes to its copy never
     * reach the next.
     */
    private void fireFailsafe(FSoEFailsafeReason reason, boolean enter) {
        for (OnFailsafeTriggered l : failsafeListeners) {
            try {
                FSoEFailsafeEventArgs a = new FSoEFailsafeEventArgs();
                a.SlaveIndex = slaveId;
                a.ConnectionIndex = 0;
                a.Reason = reason;
                a.EnteringFailsafe = enter;
                l.onFailsafeTriggered(a);
            } catch (Throwable t) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    String.format("[FSoE] FailsafeTriggered 监听器异常 (从站 %d): %s: %s", slaveId, t.getClass().getSimpleName(), t.getMessage()));
            }
        }
    }

    /** 处理一个循环：读输入、读状态、分发事件；输入与状态都读取成功时返回 true */
    public boolean processCycle() {
        // Inputs are read before status in two separate native calls. lastStatus ends up
        // reflecting the status read, which overwrites whatever the input read stored.
        byte[] safeInputs = safeInputData();
        CycleSnapshot cycle = readCycleSnapshot();
        // State, error and failsafe events are dispatched before the data-exchange event of the
        // same cycle.
        updateState(cycle.state, cycle.error, cycle.statusValid);
        // Passes the cached outputs from the last successful write, not something read back from
        // the slave.
        notifyDataExchangedListeners(safeInputs, safeOutputData, cycle);
        // For example, inputs read but status not gives false, and the event carries StatusValid
        // false as well.
        return safeInputs != null && cycle.statusValid;
    }

    /** 单次周期状态读取快照 */
    private static final class CycleSnapshot {
        /**
         * The defaults are what listeners see when the read fails; statusValid false marks them as
         * not real.
         */
        FSoEState state = FSoEState.RESET;
        FSoEError error = FSoEError.NONE;
        boolean inFailsafe = false;
        /** native FSoEGetStatus 是否成功（即状态读取可信）。 */
        boolean statusValid = false;
    }

    /**
     * 单次读取从站状态快照，供 {@link #processCycle()} / {@link #fireDataExchanged} 使用。
     * 失败时保持默认值并标记不可信，不抛异常。
     */
    private CycleSnapshot readCycleSnapshot() {
        // Never throws a RuntimeException: both a false return and a runtime exception end as a
        // default snapshot with statusValid false.
        CycleSnapshot snap = new CycleSnapshot();
        try {
            CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
            // Only a successful read replaces the defaults; state and error pass through
            // fromValue, so unknown codes become RESET and NONE.
            if (core.FSoEGetStatus(masterId, slaveId, s)) {
                snap.state = FSoEState.fromValue(s.State);
                snap.error = FSoEError.fromValue(s.LastError);
                snap.inFailsafe = s.InFailsafe != 0;
                snap.statusValid = true;
                markSuccess();
            } else {
                // 读取失败：状态不可信，保持默认（RESET/NONE/false）并标记不可信，不据此发状态事件
                recordStatus(MailboxStatus.MAILBOX_ERROR);
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    String.format("[FSoE] 周期: FSoEGetStatus 读取失败 (从站 %d), 状态/InFailsafe 不可信, 不发状态事件",
                        slaveId));
            }
        } catch (RuntimeException e) {
            // The exception is logged with its class and message and then dropped, so the cycle
            // still publishes a data-exchange event.
            recordStatus(MailboxStatus.MAILBOX_ERROR);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                String.format("[FSoE] 周期状态读取异常 (从站 %d): %s: %s", slaveId, e.getClass().getSimpleName(), e.getMessage()));
        }
        return snap;
    }

    /** 通知数据交换监听器 */
    public void fireDataExchanged(byte[] safeInputs, byte[] safeOutputs) {
        // Takes its own status snapshot but never calls updateState, so it raises only the
        // data-exchange event, never state, error or failsafe events.
        notifyDataExchangedListeners(safeInputs, safeOutputs, readCycleSnapshot());
    }

    private void notifyDataExchangedListeners(byte[] safeInputs, byte[] safeOutputs,
                                              CycleSnapshot snap) {
        // Returning before the counter increment keeps CycleCount from advancing while nobody
        // listens.
        if (dataExchangeListeners.isEmpty()) return;
        long cycle = cycleCounter.incrementAndGet();
        // The arrays are copied once and the same event, arrays included, goes to every listener
        // in turn; the caller's arrays stay out of listeners' reach.
        byte[] inDup = safeInputs  != null ? safeInputs.clone()  : new byte[0];
        byte[] outDup = safeOutputs != null ? safeOutputs.clone() : new byte[0];
        // StatusValid = 状态读取成功 且 读到安全输入
        boolean statusValid = snap.statusValid && safeInputs != null;
        // The slave number is passed as unsigned, so slave short -1 appears as 65535.
        FSoEDataExchangeEvent event = new FSoEDataExchangeEvent(slaveId & 0xFFFF, snap.state,
            inDup, outDup, snap.inFailsafe, cycle, System.currentTimeMillis(), statusValid);
        for (FSoEDataExchangeListener l : dataExchangeListeners) {
            // Only Exception is caught here, unlike the Throwable catches in the other dispatch
            // loops, so an Error from a data listener stops the loop and propagates out.
            try { l.onDataExchanged(event); }
            catch (Exception e) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    String.format("[FSoE] DataExchanged 监听器异常 (从站 %d): %s", slaveId, e.getMessage()));
            }
        }
    }

    /** 复位并关闭连接，忽略异常 */
    public void dispose() {
        // Reset and close share one try: if reset throws, close is skipped. A false result from
        // reset does not stop close.
        try { resetConnection(); close(); } catch (Exception ignored) {}
    }
    /**
     * 验证 FSoE 连接 ID 是否有效。
     *
     * <p>范围 1-65535 之外直接返回 false，范围内由原生 FSoEValidateConnId 判定。</p>
     *
     * @param connId 连接 ID
     * @return 有效返回 true
     * @throws UnsupportedOperationException 原生 FSoEValidateConnId 调用失败
     */
    public static boolean validateConnId(int connId) {
        // 0 and anything above 65535 are refused without a native call.
        if (connId < 1 || connId > 65535) return false;
        // The cast keeps the bit pattern: 65535 reaches native code as the short -1.
        try { return CalnovexCore.INSTANCE.FSoEValidateConnId((short) connId); }
        catch (Throwable e) {
            // Any failure of the native check, Errors included, is wrapped, and the original is
            // kept as the cause.
            throw new UnsupportedOperationException("FSoEValidateConnId 调用失败: " + e.getMessage(), e);
        }
    }

    /**
     * 检查 FSoE 连接 ID 是否可用。
     *
     * <p>与 {@link #validateConnId} 同样经原生 FSoEValidateConnId 判定，区别在于原生调用失败时
     * 返回 false 而不抛异常。</p>
     *
     * @param connId 连接 ID（0 保留不用）
     * @return 可用返回 true；范围非法/不可用/原生调用失败返回 false
     */
    public static boolean isConnectionIdAvailable(int connId) {
        // Performs the same range check and native call as validateConnId; only the failure path
        // differs.
        if (connId < 1 || connId > 65535) return false; // 0 保留不使用
        try {
            return CalnovexCore.INSTANCE.FSoEValidateConnId((short) connId);
        } catch (Throwable e) {
            // 原生调用失败时无法判定，回退 false
            return false;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 枚举类型定义
    // ═══════════════════════════════════════════════════════════════════

    /** FSoE 连接模式 */
    public enum FSoEConnectionMode {
        /** 单模块模式 — 一个连接 */
        SINGLE(0),
        /** 多模块模式 — 每个模块一个连接 */
        MULTIPLE(1);
        /**
         * value() returns the code assigned in the constant's declaration; no fromValue exists for
         * this enum.
         */
        private final int v;
        FSoEConnectionMode(int v) { this.v = v; }
        public int value() { return v; }
    }

    /** FSoE 连接类型 */
    public enum FSoEConnectionType {
        /** 主站类型 */
        MASTER(0),
        /** 从站类型 */
        SLAVE(1);
        private final int v;
        FSoEConnectionType(int v) { this.v = v; }
        public int value() { return v; }
    }

    /** 安全模块 Profile，用于 MDP 连接配置 */
    public enum SafeModuleProfile {
        /** 数字量输入 (0xBE) */
        DIGITAL_INPUT(0xBE),
        /** 数字量输入输出 (0xC3) */
        DIGITAL_IN_OUT(0xC3),
        /** 数字量输出 (0x122) */
        DIGITAL_OUTPUT(0x122),
        /** 驱动器连接 (0x316) */
        DRIVE_CONNECTION(0x316),
        /** Master Profile (0x1AF4) */
        MASTER(0x1AF4);
        /**
         * The profile code is passed to native calls, cast in initializeMdp and range-checked in
         * SafeMdp.initConnection.
         */
        private final int v;
        SafeModuleProfile(int v) { this.v = v; }
        public int value() { return v; }
    }

    /** FSoE 连接诊断位定义 */
    public enum FSoEDiagnosisBits {
        /**
         * Codes 0x1..0xD fit inside ERROR_MASK (0x0F), and the higher constants are single bits,
         * so 0x0024 decodes as (0x24 & 0x0F) = 4, WRONG_CRC, plus 0x20, SLAVE_IN_FAILSAFE.
         * NO_ERROR and ERROR_IN_MASTER share the value 0.
         */
        NO_ERROR(0x0000),
        WRONG_COMMAND(0x0001),
        UNKNOWN_COMMAND(0x0002),
        WRONG_CONNECTION_ID(0x0003),
        WRONG_CRC(0x0004),
        WATCHDOG_EXPIRED(0x0005),
        WRONG_FSOE_ADDRESS(0x0006),
        WRONG_DATA(0x0007),
        WRONG_COMM_PARAM_LENGTH(0x0008),
        WRONG_COMM_PARAM(0x0009),
        WRONG_APPL_PARAM_LENGTH(0x000A),
        WRONG_APPL_PARAM(0x000B),
        UNEXPECTED_SESSION_CMD(0x000C),
        FAILSAFE_DATA_RECEIVED(0x000D),
        ERROR_MASK(0x000F),
        ERROR_IN_MASTER(0x0000),
        ERROR_IN_SLAVE(0x0010),
        SLAVE_IN_FAILSAFE(0x0020),
        CONNECTION_IN_STARTUP(0x0040),
        MASTER_IN_FAILSAFE(0x0080);
        private final int v;
        FSoEDiagnosisBits(int v) { this.v = v; }
        public int value() { return v; }
    }

    /** MDP 对象索引分配规则 */
    public static final class SafeMdpIndex {
        /** 配置区起始地址 — 0x8000 */
        public static final int CONFIG_AREA_BASE = 0x8000;
        /** 诊断区起始地址 — 0xA000 */
        public static final int DIAG_AREA_BASE = 0xA000;
        /** 输出区起始地址 — 0x7000 */
        public static final int OUTPUT_AREA_BASE = 0x7000;
        /** 输入区起始地址 — 0x6000 */
        public static final int INPUT_AREA_BASE = 0x6000;
        /** 信息区起始地址 — 0x9000 */
        public static final int INFO_AREA_BASE = 0x9000;
        /** RxPDO 映射起始地址 — 0x1600 */
        public static final int RX_PDO_MAPPING_BASE = 0x1600;
        /** TxPDO 映射起始地址 — 0x1A00 */
        public static final int TX_PDO_MAPPING_BASE = 0x1A00;
        /** 参数组映射起始地址 — 0x1E00 */
        public static final int PARAM_SET_MAPPING_BASE = 0x1E00;

        /** 设备级 FSoE 地址 — 0xF980 */
        public static final int DEVICE_FSOE_ADDRESS = 0xF980;

        /** 每个模块的索引偏移 — 0x0010 */
        public static final int MODULE_INDEX_OFFSET = 0x0010;
        /** 每个驱动轴的索引偏移 — 0x0800 */
        public static final int AXIS_INDEX_OFFSET = 0x0800;

        /** 驱动器输入区基址 — 0xE600 */
        public static final int DRIVE_INPUT_AREA_BASE = 0xE600;
        /** 驱动器输出区基址 — 0xE700 */
        public static final int DRIVE_OUTPUT_AREA_BASE = 0xE700;
        /** 驱动器信息区基址 — 0xE900 */
        public static final int DRIVE_INFO_AREA_BASE = 0xE900;
        /** 驱动器配置区基址 — 0xE800 */
        public static final int DRIVE_CONFIG_AREA_BASE = 0xE800;
        /** 驱动器诊断区基址 — 0xEA00 */
        public static final int DRIVE_DIAG_AREA_BASE = 0xEA00;

        /**
         * 根据模块索引计算对象地址
         *
         * @param baseIndex   区域基址 (如 DIAG_AREA_BASE)
         * @param moduleIndex 模块索引
         * @return 完整的对象索引
         */
        public static int getModuleIndex(int baseIndex, int moduleIndex) {
            // Module n is offset by n times 0x10: DIAG_AREA_BASE with module 2 gives 0xA000 + 0x20
            // = 0xA020.
            return baseIndex + moduleIndex * MODULE_INDEX_OFFSET;
        }

        /**
         * 根据轴索引计算驱动器轴对象地址
         *
         * @param baseIndex 驱动器区域基址
         * @param axisIndex 轴索引
         * @return 完整的对象索引
         */
        public static int getAxisIndex(int baseIndex, int axisIndex) {
            // Axis n is offset by n times 0x800: DRIVE_INPUT_AREA_BASE with axis 1 gives 0xE600 +
            // 0x800 = 0xEE00.
            return baseIndex + axisIndex * AXIS_INDEX_OFFSET;
        }

        private SafeMdpIndex() {}
    }

    // ═══════════════════════════════════════════════════════════════════
    // PDO 帧处理工具类
    // ═══════════════════════════════════════════════════════════════════

    /** FSoE PDO 帧布局计算 */
    public static class FSoEPdoLayout {
        /** 命令字节在 PDO 帧中的偏移量 */
        public int CommandOffset = 0;
        /** 连接 ID 在 PDO 帧中的偏移量 */
        public int ConnIdOffset = 3;
        /** 安全数据在 PDO 帧中的起始偏移量 */
        public int SafeDataOffset = 1;
        /** 安全数据长度 (bytes) */
        public int SafeDataLength = 0;
        /** CRC 字段在 PDO 帧中的偏移量数组 */
        public int[] CrcOffsets = { 1 };
        /** CRC 分段数量 */
        public int CrcSegmentCount = 1;
        /** 总帧长度 (bytes) */
        public int TotalLength = 5;
        /** Padding 字节数 (数据非偶数长度时为 1) */
        public int PaddingBytes = 0;

        /**
         * 创建标准 FSoE PDO 帧布局
         *
         * @param safeDataLength 安全数据长度 (bytes), 0..64
         * @return PDO 帧布局
         */
        public static FSoEPdoLayout create(int safeDataLength) {
            // Lengths outside 0..64 throw before any layout is built; create itself makes no
            // native call.
            if (safeDataLength < 0 || safeDataLength > FSoEConstants.MAX_SAFE_DATA_SIZE) {
                throw new IllegalArgumentException(
                        "FSoE 安全数据长度必须在 0..64 字节之间, 实际 " + safeDataLength + "。");
            }
            // For length 0 the loop adds no data, so the CRC sits at 1, the connection ID at 3 and
            // the total is 5, which equals the field defaults.
            FSoEPdoLayout layout = new FSoEPdoLayout();
            layout.SafeDataLength = safeDataLength;
            // 每 2 字节数据一个 CRC 段，奇数长度上取整；无数据时仍有 1 段
            int segs = safeDataLength == 0 ? 1 : (safeDataLength + 1) / 2;
            layout.CrcSegmentCount = segs;
            layout.CrcOffsets = new int[segs];

            // CommandOffset=0, SafeData 从 offset 1 开始。
            // 末段 1B (奇数长度) 补 1 字节 padding。
            int offset = 1; // 跳过 CommandOffset(0) 的 Command 字节
            int pad = 0;
            int remainingData = safeDataLength;
            // Trace for 3 data bytes: segment 0 takes 2 bytes, so its CRC sits at 3 and the offset
            // moves to 5. Segment 1 holds 1 byte plus padding, so its CRC sits at 7 and the offset
            // moves to 9.
            for (int i = 0; i < segs; i++) {
                int chunk = Math.min(remainingData, 2);
                // Only the last segment can hold a single byte, because every earlier segment
                // takes min(remaining, 2) = 2 bytes.
                if (i == segs - 1 && chunk == 1) {
                    // 奇数长度末段: 1B 数据 + 1B padding = 2B
                    offset += 2;
                    pad = 1;
                } else {
                    offset += chunk;
                }
                layout.CrcOffsets[i] = offset;
                // Each CRC occupies FRAME_CRC_SIZE (2) bytes right after its data chunk, so data
                // and CRCs alternate through the frame.
                offset += FSoEConstants.FRAME_CRC_SIZE; // CRC 段
                remainingData -= chunk;
            }
            layout.PaddingBytes = pad;
            layout.ConnIdOffset = offset;       // ConnID 在所有数据和 CRC 之后
            // 3 or 4 data bytes both give a connection ID at 9 and 11 bytes in total; 64 bytes
            // give 1 + 32 × 4 = 129 and 131.
            layout.TotalLength = offset + 2;    // +2 for ConnID
            return layout;
        }

        /**
         * 经原生 EcFsoe_PdoValidate（不带帧）校验此布局是否自洽。
         *
         * @throws IllegalArgumentException 布局不自洽或字段越界
         */
        public void validate() {
            // Passes no frame, so only the layout fields are checked. Any non-zero native result
            // is reported as IllegalArgumentException.
            int rc = CalnovexCore.INSTANCE.EcFsoe_PdoValidate(toNative(), null);
            if (rc != 0) {
                throw new IllegalArgumentException(
                        "FSoE PDO 布局不自洽: native EcFsoe_PdoValidate 返回 " + rc + "。");
            }
        }

        /** 转换为原生布局结构；字段越界抛 IllegalArgumentException。 */
        private CalnovexCore.EcFsoePdoLayout toNative() {
            // The array length is checked first, so the later loop can index up to CrcSegmentCount
            // - 1 without going past the end.
            if (CrcOffsets == null || CrcOffsets.length < CrcSegmentCount) {
                throw new IllegalArgumentException(
                        "FSoE PDO 布局的 CrcOffsets 长度 ("
                                + (CrcOffsets == null ? 0 : CrcOffsets.length)
                                + ") 小于 CrcSegmentCount (" + CrcSegmentCount + ")。");
            }
            if (CrcSegmentCount < 1 || CrcSegmentCount > FSoEConstants.MAX_CRC_SEGMENTS) {
                throw new IllegalArgumentException("FSoE PDO 布局的 CrcSegmentCount 必须在 1..32 之间, 实际 "
                        + CrcSegmentCount + "。");
            }
            if (SafeDataLength < 0 || SafeDataLength > FSoEConstants.MAX_SAFE_DATA_SIZE) {
                throw new IllegalArgumentException("FSoE 安全数据长度必须在 0..64 之间, 实际 "
                        + SafeDataLength + "。");
            }
            // Offsets and lengths must fit in 0..65535 because the native structure stores them as
            // 16-bit fields.
            checkUint16Field("CommandOffset", CommandOffset);
            checkUint16Field("SafeDataOffset", SafeDataOffset);
            checkUint16Field("ConnIdOffset", ConnIdOffset);
            checkUint16Field("TotalLength", TotalLength);
            checkUint16Field("PaddingBytes", PaddingBytes);
            CalnovexCore.EcFsoePdoLayout n = new CalnovexCore.EcFsoePdoLayout();
            // After the range checks, values from 32768 to 65535 become negative shorts that keep
            // the same unsigned bit pattern.
            n.command_offset = (short) (CommandOffset & 0xFFFF);
            n.safe_data_offset = (short) (SafeDataOffset & 0xFFFF);
            n.safe_data_length = (short) (SafeDataLength & 0xFFFF);
            n.crc_segment_count = (short) (CrcSegmentCount & 0xFFFF);
            n.conn_id_offset = (short) (ConnIdOffset & 0xFFFF);
            n.total_length = (short) (TotalLength & 0xFFFF);
            n.padding_bytes = (short) (PaddingBytes & 0xFFFF);
            // Only the first CrcSegmentCount offsets are checked and copied; extra entries in
            // CrcOffsets are ignored.
            for (int i = 0; i < CrcSegmentCount; i++) {
                checkUint16Field("CrcOffsets[" + i + "]", CrcOffsets[i]);
                n.crc_offsets[i] = (short) (CrcOffsets[i] & 0xFFFF);
            }
            return n;
        }

        private static void checkUint16Field(String name, int value) {
            if (value < 0 || value > 0xFFFF) {
                throw new IllegalArgumentException("FSoE PDO 布局字段 " + name
                        + " 超出 uint16 范围: " + value + "。");
            }
        }
    }

    /**
     * FSoE PDO 帧编解码 — 编解码与校验委托原生 EcFsoe_PdoEncode / EcFsoe_PdoDecode /
     * EcFsoe_PdoValidate，本类为 Java 侧的帧对象。
     */
    public static class FSoEPdoFrame {
        /** 命令字节 */
        public FSoECommand Command = FSoECommand.RESET;
        /** 连接 ID */
        public int ConnectionId = 0;
        /** 序列号 */
        public int SequenceNumber = 1;
        /** 上一周期的 CRC0 */
        public int LastCrc0 = 0;
        /** 安全数据字节 */
        public byte[] SafeData = new byte[0];
        /** CRC 值数组 */
        public int[] CrcSegments = new int[0];

        /**
         * 将 FSoE PDO 帧序列化为字节 (编码委托原生 EcFsoe_PdoEncode)，并回填 CrcSegments
         *
         * @param layout PDO 帧布局
         * @param crc    CRC 校验器 (未使用，保留以兼容签名)
         * @return PDO 帧字节数组
         */
        public byte[] toBytes(FSoEPdoLayout layout, FSoECrc16 crc) {
            // The crc argument is never read; encoding and CRCs both come from the native encoder.
            if (layout == null) {
                throw new IllegalArgumentException("FSoE PDO 布局不能为 null。");
            }
            byte[] data = SafeData != null ? SafeData : new byte[0];
            // SafeData must match the layout length exactly: a 3-byte layout with 4 data bytes
            // throws before any native call. Null SafeData counts as empty.
            if (data.length != layout.SafeDataLength) {
                throw new IllegalArgumentException("FSoE 安全数据长度必须为 "
                        + layout.SafeDataLength + " 字节, 实际 " + data.length + "。");
            }
            CalnovexCore.EcFsoePdoLayout nLayout = layout.toNative();
            CalnovexCore.EcFsoePdoFrame nFrame = toNativeFrame(layout);
            // The output buffer is sized to the layout's TotalLength, which also serves as the
            // limit passed to the native encoder.
            byte[] frame = new byte[layout.TotalLength];
            IntByReference pwritten = new IntByReference();
            int rc = CalnovexCore.INSTANCE.EcFsoe_PdoEncode(nLayout, nFrame, frame, frame.length, pwritten);
            if (rc != 0) {
                throw nativeCallError("EcFsoe_PdoEncode", rc);
            }
            // CRC 回填原生计算结果 (小端)
            int[] outCrcs = new int[layout.CrcSegmentCount];
            // The CRCs are read back in little-endian order: bytes 0x34 then 0x12 at an offset
            // give 0x1234. This overwrites CrcSegments on the frame object.
            for (int i = 0; i < outCrcs.length; i++) {
                int off = layout.CrcOffsets[i];
                outCrcs[i] = ((frame[off] & 0xFF) | ((frame[off + 1] & 0xFF) << 8)) & 0xFFFF;
            }
            CrcSegments = outCrcs;
            int written = pwritten.getValue();
            if (written < 0 || written > frame.length) {
                throw new IllegalStateException("FSoE PDO 编码返回的长度非法: "
                        + written + " (缓冲 " + frame.length + ")。");
            }
            // If the encoder reports fewer bytes than TotalLength, the frame is cut to that
            // length; the CRC readback above has already used the full buffer.
            return written == frame.length ? frame : Arrays.copyOf(frame, written);
        }

        /**
         * 从字节数组解析 FSoE PDO 帧 (起始 sequence=1, last_crc0=0)。
         *
         * @param frame  PDO 帧字节数组
         * @param layout PDO 帧布局
         * @param crc    CRC 校验器 (未使用，保留以兼容签名)
         * @return 解析后的帧对象
         */
        public static FSoEPdoFrame fromBytes(byte[] frame, FSoEPdoLayout layout, FSoECrc16 crc) {
            // Decodes with sequence number 1 and previous CRC0 0; the crc argument is not used.
            return fromBytes(frame, layout, 1, 0);
        }

        public static FSoEPdoFrame fromBytes(byte[] frame, FSoEPdoLayout layout,
                                             int sequenceNumber, int lastCrc0) {
            if (frame == null) {
                throw new IllegalArgumentException("FSoE 帧数据不能为 null。");
            }
            if (layout == null) {
                throw new IllegalArgumentException("FSoE PDO 布局不能为 null。");
            }
            CalnovexCore.EcFsoePdoLayout nLayout = layout.toNative();
            CalnovexCore.EcFsoePdoFrame nFrame = new CalnovexCore.EcFsoePdoFrame();
            // Sequence number and previous CRC0 are loaded into the native frame before decoding,
            // which lets the native side check the frame against them.
            nFrame.sequence_number = (short) (sequenceNumber & 0xFFFF);
            nFrame.last_crc0 = (short) (lastCrc0 & 0xFFFF);
            // Decode and validate are separate steps, and either one failing throws through
            // nativeCallError.
            int rc = CalnovexCore.INSTANCE.EcFsoe_PdoDecode(nLayout, frame, frame.length, nFrame);
            if (rc != 0) {
                throw nativeCallError("EcFsoe_PdoDecode", rc);
            }
            // 解码后再经原生校验帧
            int v = CalnovexCore.INSTANCE.EcFsoe_PdoValidate(nLayout, nFrame);
            if (v != 0) {
                throw nativeCallError("EcFsoe_PdoValidate", v);
            }
            // Refreshes the Java view of the native structure so fromNativeFrame reads the values
            // the native calls wrote.
            nFrame.read();
            return fromNativeFrame(nFrame, layout);
        }

        /**
         * 经原生 EcFsoe_PdoValidate 验证帧 CRC。
         *
         * @param layout PDO 帧布局
         * @return CRC 一致返回 true, CRC 不匹配返回 false; 其他原生错误抛异常
         */
        public boolean validateCrc(FSoEPdoLayout layout) {
            if (layout == null) {
                throw new IllegalArgumentException("FSoE PDO 布局不能为 null。");
            }
            CalnovexCore.EcFsoePdoLayout nLayout = layout.toNative();
            // Checks this frame object's own fields against the layout. CRC segments are copied
            // only when enough of them exist, so call toBytes or fill CrcSegments first.
            int rc = CalnovexCore.INSTANCE.EcFsoe_PdoValidate(nLayout, toNativeFrame(layout));
            if (rc == 0) {
                return true;
            }
            // -3 is the code nativeCodeText labels as a CRC mismatch, the one failure that returns
            // false instead of throwing.
            if (rc == -3) {
                return false;
            }
            throw nativeCallError("EcFsoe_PdoValidate", rc);
        }

        /** 构建原生 FSoE PDO 帧 (按 layout.CrcSegmentCount 拷贝 CRC 段)。 */
        private CalnovexCore.EcFsoePdoFrame toNativeFrame(FSoEPdoLayout layout) {
            byte[] data = SafeData != null ? SafeData : new byte[0];
            CalnovexCore.EcFsoePdoFrame n = new CalnovexCore.EcFsoePdoFrame();
            n.command = Command.value();
            n.connection_id = (short) (ConnectionId & 0xFFFF);
            n.sequence_number = (short) (SequenceNumber & 0xFFFF);
            n.last_crc0 = (short) (LastCrc0 & 0xFFFF);
            n.safe_data_length = data.length;
            System.arraycopy(data, 0, n.safe_data, 0, data.length);
            int segs = layout.CrcSegmentCount;
            // If CrcSegments is null or shorter than the segment count, no CRCs are copied and the
            // native frame keeps its defaults.
            if (CrcSegments != null && CrcSegments.length >= segs) {
                for (int i = 0; i < segs; i++) {
                    n.crc_segments[i] = (short) (CrcSegments[i] & 0xFFFF);
                }
            }
            return n;
        }

        /** 把原生解码后的帧转为 Java 帧对象 (safe_data 按 layout 长度裁切)。 */
        private static FSoEPdoFrame fromNativeFrame(CalnovexCore.EcFsoePdoFrame n, FSoEPdoLayout layout) {
            FSoEPdoFrame r = new FSoEPdoFrame();
            r.Command = FSoECommand.fromValue(n.command & 0xFF);
            r.ConnectionId = n.connection_id & 0xFFFF;
            r.SequenceNumber = n.sequence_number & 0xFFFF;
            r.LastCrc0 = n.last_crc0 & 0xFFFF;
            // The native length is clamped to 0..layout length: a reported 10 with an 8-byte
            // layout yields 8 bytes, and a negative value yields none.
            int dataLen = Math.min(Math.max(n.safe_data_length, 0), layout.SafeDataLength);
            r.SafeData = Arrays.copyOf(n.safe_data, dataLen);
            r.CrcSegments = readCrcSegments(n, layout.CrcSegmentCount);
            return r;
        }

        /** 按有效段数读取原生帧的 CRC 段 (unsigned short)。 */
        private static int[] readCrcSegments(CalnovexCore.EcFsoePdoFrame n, int count) {
            // Reads exactly count segments, masked to unsigned, so 0xFFFF comes back as 65535
            // instead of -1.
            int[] segs = new int[count];
            for (int i = 0; i < count; i++) {
                segs[i] = n.crc_segments[i] & 0xFFFF;
            }
            return segs;
        }

        /**
         * Builds the exception without throwing it; the message holds the operation, the code and
         * its text.
         */
        private static RuntimeException nativeCallError(String op, int rc) {
            String msg = String.format("[FSoE] %s 失败: native 返回 %d (%s)", op, rc, nativeCodeText(rc));
            // -1/-2 = 参数/布局错误 (IllegalArgumentException)；其余 = IllegalStateException
            if (rc == -1 || rc == -2) {
                return new IllegalArgumentException(msg);
            }
            return new IllegalStateException(msg);
        }

        private static String nativeCodeText(int rc) {
            // Maps only the five known negative codes to text; any other code, including positive
            // ones, reads as unknown.
            switch (rc) {
                case -1: return "参数错 / 版本不认";
                case -2: return "布局不自洽";
                case -3: return "CRC 不匹配";
                case -4: return "输出缓冲不足 / 输入帧太短";
                case -5: return "状态值不在 0x100..0x105";
                default: return "未知返回码";
            }
        }
    }

    /**
     * CRC-16 计算器 — 委托原生 EcFsoe_Crc16，返回 0..65535。
     */
    public static class FSoECrc16 {
        private final int seed;

        public FSoECrc16() { this(0x0000); }

        /** 以指定 seed 构造 (默认 0) */
        public FSoECrc16(int seed) {
            // The seed is masked to 16 bits, so 0x12345 is kept as 0x2345.
            this.seed = seed & 0xFFFF;
        }

        /**
         * 计算 CRC-16 — 委托原生 EcFsoe_Crc16；null 按空数组处理。
         *
         * @param data CRC 校验数据
         * @return CRC-16 值 (unsigned short, 0..65535)
         */
        public int compute(byte[] data) {
            // Null input is treated as an empty array, so compute(null) and compute(new byte[0])
            // return the same value.
            byte[] src = data != null ? data : new byte[0];
            int r = CalnovexCore.INSTANCE.EcFsoe_Crc16(src, src.length,
                    (short) seed, (short) -1);
            // The native result is masked to 16 bits, so it is always in 0..65535.
            return r & 0xFFFF;
        }
    }

    /** FSoE 工具方法 */
    public static final class FSoEHelper {
        /**
         * 判定状态转换合法性，由原生 EcFsoe_IsValidStateTransition 判定。
         *
         * <p>参数为 null 时记 WARNING 日志并返回 false；原生返回负值时记 ERROR 日志并返回 false。</p>
         */
        public static boolean isValidStateTransition(FSoEState current, FSoEState target) {
            // Null arguments are logged and answered false without a native call.
            if (current == null || target == null) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    String.format("[FSoE] IsValidStateTransition 参数不完整: current=%s, target=%s", current, target));
                return false;
            }
            // The native call receives the numeric state codes, for example 0x104 and 0x105 for
            // DATA to FAILSAFE.
            int ret = CalnovexCore.INSTANCE.EcFsoe_IsValidStateTransition(current.value(), target.value());
            if (ret < 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    String.format("[FSoE] IsValidStateTransition native 判定失败: 返回 %d (%s→%s)", ret, current, target));
                return false;
            }
            // Only a native 1 means valid; 0 or any other non-negative value means not allowed.
            return ret == 1;
        }

        /**
         * 判定触发失效安全的原因；null 与未列出的错误归为 COMMUNICATION_ERROR。
         */
        public static FSoEFailsafeReason determineFailsafeReason(FSoEError error) {
            // Used by updateState on entry to FAILSAFE; NONE, UNEXPECTED_SESSION and the codes
            // from 0x0100 up fall to the default COMMUNICATION_ERROR.
            if (error == null) return FSoEFailsafeReason.COMMUNICATION_ERROR;
            switch (error) {
                case WATCHDOG: return FSoEFailsafeReason.WATCHDOG_TIMEOUT;
                case CRC_ERROR: return FSoEFailsafeReason.CRC_ERROR;
                case WRONG_COMMAND:
                case UNKNOWN_COMMAND:
                case WRONG_DATA:
                case FAILSAFE_DATA: return FSoEFailsafeReason.SLAVE_REQUEST;
                case WRONG_CONNECTION_ID:
                case WRONG_ADDRESS:
                case COMM_PARAM:
                case COMM_PARAM_LENGTH: return FSoEFailsafeReason.COMMUNICATION_ERROR;
                case APP_PARAM:
                case APP_PARAM_LENGTH: return FSoEFailsafeReason.APPLICATION_REQUEST;
                default: return FSoEFailsafeReason.COMMUNICATION_ERROR;
            }
        }

        /** 获取错误描述 */
        public static String getErrorDescription(FSoEError error) {
            // Every current constant has a case; error must not be null, because a switch on a
            // null enum throws NullPointerException.
            switch (error) {
                case NONE: return "无错误";
                case WRONG_COMMAND: return "错误的命令";
                case UNKNOWN_COMMAND: return "未知命令";
                case WRONG_CONNECTION_ID: return "连接ID不匹配";
                case CRC_ERROR: return "CRC校验失败";
                case WATCHDOG: return "看门狗超时";
                case WRONG_ADDRESS: return "错误的FSoE地址";
                case WRONG_DATA: return "无效数据";
                case COMM_PARAM_LENGTH: return "通信参数长度错误";
                case COMM_PARAM: return "通信参数错误";
                case APP_PARAM_LENGTH: return "应用参数长度错误";
                case APP_PARAM: return "应用参数错误";
                case UNEXPECTED_SESSION: return "意外的会话命令";
                case FAILSAFE_DATA: return "收到失效安全数据";
                case NOT_INITIALIZED: return "FSoE未初始化";
                case MAX_CONNECTIONS: return "达到最大连接数";
                case INVALID_STATE_TRANSITION: return "无效状态转换";
                default: return String.format("未知错误 (0x%04X)", error.value());
            }
        }

        /** 提取命令类型 — 按整个低 8 位匹配 FSoECommand。 */
        public static FSoECommand getCommandType(int rawCmd) {
            // The mask is applied here and again inside fromValue; unmatched bytes yield RESET.
            return FSoECommand.fromValue(rawCmd & 0xFF);
        }

        /**
         * @deprecated 存根，恒返回 false；ToggleBit 请读 {@link FSoE#status()} 返回的 ToggleBit 字段。
         */
        @Deprecated
        public static boolean getToggleBit(int rawCmd) {
            return false;
        }

        /**
         * @deprecated 存根，仅检测低 8 位是否等于 RESET 命令码。
         */
        @Deprecated
        public static boolean isMasterResetRequest(int rawCmd) {
            // Any value whose low byte is 0x2A matches, for example 0x12A.
            return (rawCmd & 0xFF) == (FSoECommand.RESET.value() & 0xFF);
        }

        /**
         * @deprecated 同 {@link #isMasterResetRequest}，仅检测 RESET 命令码。
         */
        @Deprecated
        public static boolean isSlaveResetRequest(int rawCmd) {
            return (rawCmd & 0xFF) == (FSoECommand.RESET.value() & 0xFF);
        }

        /**
         * @deprecated 存根，仅返回 command 码，忽略复位位与 ToggleBit 参数。
         */
        @Deprecated
        public static int buildCommand(FSoECommand cmd, boolean masterReset,
                                       boolean slaveReset, boolean toggleBit) {
            // Returns only the command byte, so 0x36 for DATA whatever the three flags are.
            return cmd.value() & 0xFF;
        }

        private FSoEHelper() {}
    }

    /** FSoE 协议常量 */
    public static final class FSoEConstants {
        /** 最大连接数 */
        public static final int MAX_CONNECTIONS = 64;
        /** 最大安全数据大小 (bytes) */
        public static final int MAX_SAFE_DATA_SIZE = 64;
        /** 最大 CRC 段数 — ceil(64/2) */
        public static final int MAX_CRC_SEGMENTS = 32;
        /** FSoE 帧头大小 */
        public static final int FRAME_HEADER_SIZE = 3;
        /** CRC 校验字段大小 (2 bytes) */
        public static final int FRAME_CRC_SIZE = 2;

        /** CRC-16 多项式 */
        public static final int CRC16_POLY = 0x39B7;
        /** CRC-16 初始值 */
        public static final int CRC16_INITIAL = 0xFFFF;
        /** SRA CRC32 多项式 */
        public static final int SRA_CRC32_POLY = 0x814141AB;

        /** 默认看门狗时间 (ms) */
        public static final int DEFAULT_WATCHDOG_TIME_MS = 100;

        /** 命令字节位掩码 */
        public static final int COMMAND_TYPE_MASK = 0x0F;
        /** Toggle Bit 掩码 */
        public static final int TOGGLE_BIT_MASK = 0x80;
        /** Master Reset 掩码 */
        public static final int MASTER_RESET_MASK = 0x40;
        /** Slave Reset 掩码 */
        public static final int SLAVE_RESET_MASK = 0x20;

        private FSoEConstants() {}
    }

    // ═══════════════════════════════════════════════════════════════════
    // 连接管理 (SafetyManager / SafeMdp)
    // ═══════════════════════════════════════════════════════════════════

    /**
     * 单个从站的 FSoE MDP 连接访问对象，按连接 ID 调用原生 DxSafeMdp* 接口。
     */
    public static class SafeMdp {
        private final CalnovexCore core;
        private final short masterId;
        private final short slaveId;

        /**
         * Holds only the identity of master and slave, with no connection ID of its own; every
         * method takes the ID as an argument and checks it.
         */
        public SafeMdp(CalnovexCore core, short masterId, short slaveId) {
            this.core = core;
            this.masterId = masterId;
            this.slaveId = slaveId;
        }

        /**
         * 初始化 FSoE MDP 连接；16 位字段越界抛 IllegalArgumentException。
         */
        public boolean initConnection(int connId, short safetyAddress, int watchdogTime,
                                      short safeInputSize, short safeOutputSize,
                                      int pdoInputOffset, int pdoOutputOffset,
                                      int moduleNumber, int profile, int axisNumber,
                                      int connectionType) {
            // Fields bound for 16-bit native fields are range-checked before the structure is
            // filled; safetyAddress and the sizes are already shorts and need no check.
            CalnovexCore.SafeMdpConfig cfg = new CalnovexCore.SafeMdpConfig();
            cfg.ConnectionId = checkUint16("FSoE Connection ID", connId);
            cfg.SafetyAddress = safetyAddress;
            cfg.WatchdogTimeMs = watchdogTime;
            cfg.SafeInputSize = safeInputSize;
            cfg.SafeOutputSize = safeOutputSize;
            cfg.PdoInputOffset = pdoInputOffset;
            cfg.PdoOutputOffset = pdoOutputOffset;
            cfg.ModuleNumber = checkUint16("FSoE 模块号", moduleNumber);
            cfg.ModuleProfile = checkUint16("FSoE 模块配置文件号", profile);
            cfg.AxisNumber = checkUint16("FSoE 轴号", axisNumber);
            cfg.ConnectionType = checkUint16("FSoE 连接类型", connectionType);
            // The connection ID goes to native code both inside the structure and as the call's
            // index argument.
            return core.DxSafeMdpInitConnection(masterId, slaveId, checkUint16("FSoE Connection ID", connId), cfg);
        }

        /** 关闭 FSoE MDP 连接 */
        public boolean closeConnection(int connId) {
            // A range error throws IllegalArgumentException before any native call; the same holds
            // for every method below that takes a connection ID or module number.
            return core.DxSafeMdpCloseConnection(masterId, slaveId, checkUint16("FSoE Connection ID", connId));
        }

        /** 获取 FSoE MDP 连接状态；读取失败返回 null。 */
        public FSoEConnectionStatus getStatus(int connId) {
            CalnovexCore.FSoEStatus s = new CalnovexCore.FSoEStatus();
            // Returns null on read failure. Otherwise state and error go through fromValue, so
            // unknown codes read as RESET and NONE.
            if (!core.DxSafeMdpGetStatus(masterId, slaveId, checkUint16("FSoE Connection ID", connId), s)) return null;
            FSoEConnectionStatus r = new FSoEConnectionStatus();
            r.State = FSoEState.fromValue(s.State);
            r.LastError = FSoEError.fromValue(s.LastError);
            r.ErrorCount = s.ErrorCount;
            r.FramesSent = s.FramesSent;
            r.FramesReceived = s.FramesReceived;
            r.CrcErrors = s.CrcErrors;
            r.WatchdogErrors = s.WatchdogErrors;
            r.WatchdogExpired = s.WatchdogExpired != 0;
            r.InFailsafe = s.InFailsafe != 0;
            r.ToggleBit = s.ToggleBit;
            r.IsInitialized = s.Initialized != 0;
            return r;
        }

        /** 请求 FSoE MDP 状态转换 */
        public boolean requestState(int connId, int targetState) {
            // The target state is passed as a raw int without matching it against FSoEState.
            return core.DxSafeMdpRequestState(masterId, slaveId, checkUint16("FSoE Connection ID", connId), targetState);
        }

        /** 获取 FSoE MDP 状态机当前状态 */
        public int getState(int connId) {
            // Returns the raw native code without mapping it; compare it with FSoEState.value()
            // codes.
            return core.DxSafeMdpGetState(masterId, slaveId, checkUint16("FSoE Connection ID", connId));
        }

        /** 复位 FSoE MDP 连接 */
        public boolean reset(int connId) {
            return core.DxSafeMdpReset(masterId, slaveId, checkUint16("FSoE Connection ID", connId));
        }

        /** 向 FSoE MDP 连接写入安全输出数据；null/空数据返回 false */
        public boolean writeSafeOutput(int connId, byte[] data) {
            // Null or empty data returns false without a native call or an ID check.
            if (data == null || data.length == 0) return false;
            return core.DxSafeMdpWriteSafeOutput(masterId, slaveId, checkUint16("FSoE Connection ID", connId), data, data.length);
        }

        /** 从 FSoE MDP 连接读取安全输入数据；失败或无数据返回 null */
        public byte[] readSafeInput(int connId, int maxLen) {
            // Same capacity and size handshake as FSoE.safeInputData, but with no status
            // recording.
            byte[] buf = new byte[maxLen];
            IntByReference size = new IntByReference(maxLen);
            if (!core.DxSafeMdpReadSafeInput(masterId, slaveId, checkUint16("FSoE Connection ID", connId), buf, size)) return null;
            int got = size.getValue();
            if (got <= 0) return null;
            byte[] r = new byte[got];
            System.arraycopy(buf, 0, r, 0, got);
            return r;
        }

        /** 下载 FSoE MDP 参数；返回已传输字节数，失败返回 -1 */
        public int downloadParameters(int connId, byte[] params) {
            if (params == null || params.length == 0) return -1;
            IntByReference transferred = new IntByReference();
            // Reports the native transferred count on success and -1 on failure or empty input.
            return core.DxSafeMdpDownloadParameters(masterId, slaveId, checkUint16("FSoE Connection ID", connId), params, params.length, transferred)
                ? transferred.getValue() : -1;
        }

        /** 设置 FSoE MDP 失效安全输出 */
        public boolean setFailsafeOutput(int connId, byte[] data) {
            if (data == null || data.length == 0) return false;
            return core.DxSafeMdpSetFailsafeOutput(masterId, slaveId, checkUint16("FSoE Connection ID", connId), data, data.length);
        }

        /** 检查 FSoE MDP 连接看门狗 */
        public boolean checkWatchdog(int connId) {
            return core.DxSafeMdpCheckWatchdog(masterId, slaveId, checkUint16("FSoE Connection ID", connId));
        }

        /** 获取 FSoE MDP 最后错误码 */
        public int getLastError(int connId) {
            // Returns the raw native code; FSoEError.fromValue can map it.
            return core.DxSafeMdpGetLastError(masterId, slaveId, checkUint16("FSoE Connection ID", connId));
        }

        /** 清除 FSoE MDP 错误状态 */
        public void clearError(int connId) {
            core.DxSafeMdpClearError(masterId, slaveId, checkUint16("FSoE Connection ID", connId));
        }

        /** 获取从站 FSoE MDP 连接数 */
        public int getSlaveConnectionCount() {
            return core.DxSafeMdpGetSlaveConnectionCount(masterId, slaveId);
        }

        /** 探测从站所有 FSoE MDP 连接 */
        public int detectConnections() {
            return core.DxSafeMdpDetectConnections(masterId, slaveId);
        }

        /** 获取设备安全地址；失败返回 -1 */
        public int getDeviceAddress() {
            ShortByReference addr = new ShortByReference();
            boolean ok = core.DxSafeMdpGetDeviceAddress(masterId, slaveId, addr);
            // The address is masked to unsigned, so a success lies in 0..65535 and -1 can only
            // mean failure.
            return ok ? (addr.getValue() & 0xFFFF) : -1;
        }

        /** 读取模块通信参数；失败或无数据返回 null */
        public byte[] getModuleCommParam(int moduleNumber, int maxLen) {
            // Addressed by module number, not connection ID; only the bytes the native side
            // reports are returned.
            byte[] buf = new byte[maxLen];
            IntByReference size = new IntByReference(maxLen);
            if (!core.DxSafeMdpGetModuleCommParam(masterId, slaveId, checkUint16("FSoE 模块号", moduleNumber), buf, size)) return null;
            int got = size.getValue();
            if (got <= 0) return null;
            byte[] r = new byte[got];
            System.arraycopy(buf, 0, r, 0, got);
            return r;
        }

        /** 获取模块连接诊断信息 {连接状态, 连接诊断}；失败返回 null */
        public int[] getModuleDiagnosis(int moduleNumber) {
            ShortByReference connState = new ShortByReference();
            ShortByReference diag = new ShortByReference();
            if (!core.DxSafeMdpGetModuleDiagnosis(masterId, slaveId, checkUint16("FSoE 模块号", moduleNumber), connState, diag)) return null;
            // Returns a two-element array: the connection state first, the diagnosis word second.
            return new int[] { connState.getValue(), diag.getValue() };
        }

        @Override
        public String toString() {
            return String.format("SafeMdp(master=%d, slave=%d)", masterId, slaveId);
        }
    }

    /**
     * FSoE 安全连接管理器
     *
     * <p>以 "slaveId:connId" 为键管理主站上的 FSoE 连接，提供注册、绑定、查找与循环处理。</p>
     *
     * <p>工作流程：</p>
     * <ol>
     *   <li>创建 SafetyManager 并注册连接：{@link #addConnection}</li>
     *   <li>每循环调用 {@link #processCycle()}</li>
     * </ol>
     */
    public static class SafetyManager {
        private final CalnovexCore core;
        private final short masterId;
        /**
         * LinkedHashMap keeps registration order, so lookups, status maps, summaries and closeAll
         * all visit connections in the order they were added.
         */
        private final java.util.Map<String, SafeMdp> connections = new java.util.LinkedHashMap<String, SafeMdp>();

        public SafetyManager(CalnovexCore core, short masterId) {
            this.core = core;
            this.masterId = masterId;
        }

        /** 构建连接键 */
        private static String connectionKey(int slaveId, int connectionId) {
            // For example, slave 3 and connection 4 give the key "3:4"; the same connection ID on
            // different slaves gives separate entries.
            return slaveId + ":" + connectionId;
        }

        /** 添加 FSoE 连接；初始化成功才登记 */
        public boolean addConnection(short slaveId, int connId, short safetyAddr,
                                     int watchdogMs, short inputSize, short outputSize,
                                     int pdoInputOffset, int pdoOutputOffset,
                                     int moduleNumber) {
            // Nothing is registered unless native initialisation succeeds. Profile, axis and
            // connection type are all passed as 0.
            SafeMdp conn = new SafeMdp(core, masterId, slaveId);
            boolean ok = conn.initConnection(connId, safetyAddr, watchdogMs,
                inputSize, outputSize, pdoInputOffset, pdoOutputOffset,
                moduleNumber, 0, 0, 0);
            if (ok) {
                // Adding the same slave and connection ID again replaces the earlier entry.
                connections.put(connectionKey(slaveId, connId), conn);
            }
            return ok;
        }

        /** 删除 FSoE 连接（关闭结果不影响移除） */
        public boolean removeConnection(int slaveId, int connId) {
            String key = connectionKey(slaveId, connId);
            SafeMdp conn = connections.get(key);
            if (conn == null) return false;
            // The entry is removed even if close returns false; the return value only reports the
            // close result.
            boolean ok = conn.closeConnection(connId);
            connections.remove(key);
            return ok;
        }

        /** 获取指定连接的 FSoE MDP */
        public SafeMdp getMdp(int slaveId, int connId) {
            return connections.get(connectionKey(slaveId, connId));
        }

        /** 每循环调用一次原生 FSoEProcessCycle */
        public void processCycle() {
            // Runs the master-wide native cycle; it does not depend on how many connections this
            // manager has registered.
            core.FSoEProcessCycle(masterId);
        }

        /** 获取所有 FSoE 连接状态 */
        public java.util.Map<String, FSoEConnectionStatus> getAllStatuses() {
            java.util.Map<String, FSoEConnectionStatus> map = new java.util.LinkedHashMap<String, FSoEConnectionStatus>();
            for (java.util.Map.Entry<String, SafeMdp> entry : connections.entrySet()) {
                // 从 key 提取 connId（key 格式: "slaveId:connId"）
                String[] parts = entry.getKey().split(":");
                int connId = Integer.parseInt(parts[1]);
                // A connection whose status read fails still appears, with a null value.
                map.put(entry.getKey(), entry.getValue().getStatus(connId));
            }
            return map;
        }

        /** 关闭所有 FSoE 连接（忽略单个连接的关闭异常） */
        public void closeAll() {
            // Iterates over a copy of the entries and closes each; the map is cleared afterwards
            // whatever the close results were.
            for (java.util.Map.Entry<String, SafeMdp> entry : new java.util.ArrayList<java.util.Map.Entry<String, SafeMdp>>(connections.entrySet())) {
                String[] parts = entry.getKey().split(":");
                int connId = Integer.parseInt(parts[1]);
                try { entry.getValue().closeConnection(connId); } catch (Exception e) { /* ignore */ }
            }
            connections.clear();
        }

        /** 获取安全连接数 */
        public int getConnectionCount() {
            return connections.size();
        }

        /** 按设备安全地址查找连接 */
        public SafeMdp findByAddress(short safetyAddr) {
            // Searches in registration order and returns the first match, or null when none
            // matches.
            for (SafeMdp conn : connections.values()) {
                int addr = conn.getDeviceAddress();
                // Negative values, which include the -1 failure marker, are skipped. Both sides
                // are compared as unsigned 16-bit values, so equal 16-bit values compare equal.
                // Each comparison makes its own native address query.
                if (addr >= 0 && addr == (safetyAddr & 0xFFFF)) return conn;
            }
            return null;
        }

        /** 按连接 ID 查找连接 */
        public SafeMdp findByConnectionId(int connId) {
            for (java.util.Map.Entry<String, SafeMdp> entry : connections.entrySet()) {
                String[] parts = entry.getKey().split(":");
                // Matches on connection ID alone, so with the same ID on several slaves the first
                // registered one wins.
                if (Integer.parseInt(parts[1]) == connId) return entry.getValue();
            }
            return null;
        }

        /** 按安全地址获取连接（别名） */
        public SafeMdp findConnectionByAddress(short safetyAddr) {
            return findByAddress(safetyAddr);
        }

        /**
         * 绑定从站安全输入（只有输入长度的连接）
         *
         * @param slaveId    从站 ID
         * @param connId     连接 ID
         * @param safetyAddr FSoE 安全地址
         * @param inputSize  输入数据字节数
         * @param watchdogMs 看门狗时间 (ms)
         * @return 配置成功返回 true
         */
        public boolean bindSafeInput(short slaveId, int connId, short safetyAddr,
                                     short inputSize, int watchdogMs) {
            // Registers an input-only connection: the output size, PDO offsets and module number
            // are all 0.
            return addConnection(slaveId, connId, safetyAddr, watchdogMs,
                inputSize, (short) 0, 0, 0, 0);
        }

        /**
         * 绑定从站安全输出（只有输出长度的连接）
         *
         * @param slaveId    从站 ID
         * @param connId     连接 ID
         * @param safetyAddr FSoE 安全地址
         * @param outputSize 输出数据字节数
         * @param watchdogMs 看门狗时间 (ms)
         * @return 配置成功返回 true
         */
        public boolean bindSafeOutput(short slaveId, int connId, short safetyAddr,
                                       short outputSize, int watchdogMs) {
            // Registers an output-only connection: the input size, PDO offsets and module number
            // are all 0.
            return addConnection(slaveId, connId, safetyAddr, watchdogMs,
                (short) 0, outputSize, 0, 0, 0);
        }

        /**
         * 绑定从站 MDP 安全输入；连接 ID 为模块号 + 1。
         */
        public boolean bindMdpSafeInput(short slaveId, short safetyAddr,
                                         short inputSize, int moduleNumber, int watchdogMs) {
            // The connection ID is the module number plus one, so module 0 uses ID 1.
            int cid = moduleNumber + 1;
            SafeMdp conn = new SafeMdp(core, masterId, slaveId);
            boolean ok = conn.initConnection(cid, safetyAddr, watchdogMs,
                inputSize, (short) 0, 0, 0, moduleNumber, 0, 0, 0);
            if (ok) connections.put(connectionKey(slaveId, cid), conn);
            return ok;
        }

        /**
         * 绑定从站 MDP 安全输出；连接 ID 为模块号 + 1。
         */
        public boolean bindMdpSafeOutput(short slaveId, short safetyAddr,
                                          short outputSize, int moduleNumber, int watchdogMs) {
            // Same ID rule as bindMdpSafeInput, with only an output size.
            int cid = moduleNumber + 1;
            SafeMdp conn = new SafeMdp(core, masterId, slaveId);
            boolean ok = conn.initConnection(cid, safetyAddr, watchdogMs,
                (short) 0, outputSize, 0, 0, moduleNumber, 0, 0, 0);
            if (ok) connections.put(connectionKey(slaveId, cid), conn);
            return ok;
        }

        /**
         * 绑定安全 IO：以从站 ID + 1 为连接 ID，先绑定输入再绑定输出。
         *
         * @param slaveId       从站 ID
         * @param slot          模块槽位 (未使用)
         * @param inputLength   输入字节数
         * @param reserved      保留 (未使用)
         * @param outputLength  输出字节数
         * @param safetyAddr    FSoE 安全地址
         * @param watchdogMs    看门狗时间 (ms)
         * @return 两者都成功返回 true
         */
        public boolean bindSafeIO(short slaveId, int slot, int inputLength,
                                   int reserved, int outputLength,
                                   short safetyAddr, int watchdogMs) {
            // Both bindings use the ID slaveId + 1, so slave 3 uses connection ID 4 for input and
            // output alike.
            int connId = slaveId + 1;
            boolean inOk = bindSafeInput(slaveId, connId, safetyAddr, checkUint16("FSoE 安全输入长度", inputLength), watchdogMs);
            // The output length is checked only after the input binding has run, so an
            // out-of-range output length throws while the input connection stays initialised and
            // registered.
            boolean outOk = bindSafeOutput(slaveId, connId, safetyAddr, checkUint16("FSoE 安全输出长度", outputLength), watchdogMs);
            return inOk && outOk;
        }

        /**
         * 绑定驱动安全轴（DRIVE_CONNECTION Profile）；连接 ID 为轴号 + 1。
         *
         * @param slaveId    从站 ID
         * @param axisNumber 轴号
         * @param safetyAddr FSoE 安全地址
         * @param watchdogMs 看门狗时间 (ms)
         * @return 配置成功返回 true
         */
        public boolean bindMdpDriveAxis(short slaveId, int axisNumber,
                                        short safetyAddr, int watchdogMs) {
            // The axis number serves as module number and axis number, and the connection ID is
            // axis + 1, so axis 2 uses ID 3 with profile 0x316.
            int cid = axisNumber + 1;
            SafeMdp conn = new SafeMdp(core, masterId, slaveId);
            boolean ok = conn.initConnection(cid, safetyAddr, watchdogMs,
                (short) 0, (short) 0, 0, 0, axisNumber,
                SafeModuleProfile.DRIVE_CONNECTION.value(), axisNumber, 0);
            if (ok) connections.put(connectionKey(slaveId, cid), conn);
            return ok;
        }

        /**
         * 读取安全输入帧
         *
         * @param slaveId     从站 ID
         * @param connId      连接 ID
         * @param maxLength   最大读取字节数
         * @return 安全输入数据; 连接不存在或失败返回 null
         */
        public byte[] readInputFrame(int slaveId, int connId, int maxLength) {
            // Returns null both when no connection is registered under the key and when the read
            // fails.
            SafeMdp conn = connections.get(connectionKey(slaveId, connId));
            if (conn == null) return null;
            return conn.readSafeInput(connId, maxLength);
        }

        /** 获取整体状态描述 */
        public String getStatusSummary() {
            // An empty manager reports a fixed text without any native call.
            if (connections.isEmpty()) return "未初始化";
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("SafetyManager: 连接数=%d\n", connections.size()));
            for (java.util.Map.Entry<String, SafeMdp> entry : connections.entrySet()) {
                String[] parts = entry.getKey().split(":");
                int connId = Integer.parseInt(parts[1]);
                // Each line makes a fresh native status read, so the summary is not one consistent
                // snapshot.
                FSoEConnectionStatus st = entry.getValue().getStatus(connId);
                if (st != null) {
                    sb.append(String.format("  连接[%s]: 状态=%s, 错误=%s\n",
                        entry.getKey(), st.State, st.LastError));
                } else {
                    sb.append(String.format("  连接[%s]: 状态获取失败\n", entry.getKey()));
                }
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            // Uses only the stored master number and the map size, with no native call.
            return String.format("SafetyManager(master=%d, connections=%d)",
                masterId, connections.size());
        }
    }
}
