/*
 * Collects the enums, numeric constants and small diagnostic holders shared by the EtherCAT master
 * code, most of them pairing each constant with the integer code used on the wire or by the native
 * library. Most enums offer a static fromValue that scans values() and returns a fixed fallback
 * constant instead of null when no code matches. Two static helpers reach into native code:
 * classifyALError goes through CalnovexCore and EsmTimeouts.getTransitionTimeout goes through
 * CalnovexCoreInternal. Both catch any Throwable, log an ERROR through LogManager and return a
 * neutral result (UNKNOWN or 0), so callers never receive an exception. MailboxProtocol converts
 * between MailboxType frame ids and a protocol bitmask.
 */
package com.calnovex.ethercat.data;

import com.calnovex.ethercat.internal.CalnovexCoreInternal;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;

import java.util.EnumSet;

/**
 * EtherCAT 公共类型定义
 * <p>
 * 包含：状态枚举、邮箱协议、错误码、物理层信息等
 */
public final class EtherCATTypes {

    /**
     * The private constructor stops anyone from creating an instance, so every member is reached
     * statically through the class name.
     */
    private EtherCATTypes() {
    }

    // ========== ALError 类别 ==========

    /**
     * AL 状态码语义分类（对应 native 的 EsmClassifyAlStatusCode 返回值）。
     */
    public enum ALErrorCategory {
        /**
         * These numbers match the integers that classifyALError switches on. Only 0 to 3 map to
         * their own constant, and every other native result, including negatives, ends up as
         * UNKNOWN.
         */
        NONE(0),
        TRANSIENT(1),
        CONFIGURATION(2),
        HARDWARE(3),
        UNKNOWN(4);

        /**
         * The enum has no fromValue, so the switch in classifyALError is the only place that turns
         * a native integer into one of these constants.
         */
        public final int value;
        ALErrorCategory(int v) { this.value = v; }
    }

    /**
     * 对 AL status code 做语义归类。底层调 native 的 EsmClassifyAlStatusCode。
     * 码值未知或调用失败 → {@link ALErrorCategory#UNKNOWN}。
     */
    public static ALErrorCategory classifyALError(int rawAlError) {
        try {
            // Masking with 0xFFFF and casting to short keeps only the low 16 bits while the bit
            // pattern survives. For example, 0x1001B is sent as 0x001B, and 0x8001 becomes the
            // negative short -32767 with the same bits.
            int cat = CalnovexCore.INSTANCE.EsmClassifyAlStatusCode((short) (rawAlError & 0xFFFF));
            // An unexpected native return value, such as 7 or -1, falls through to default and is
            // reported as UNKNOWN without any log entry. Only a thrown Throwable is logged.
            switch (cat) {
                case 0:  return ALErrorCategory.NONE;
                case 1:  return ALErrorCategory.TRANSIENT;
                case 2:  return ALErrorCategory.CONFIGURATION;
                case 3:  return ALErrorCategory.HARDWARE;
                default: return ALErrorCategory.UNKNOWN;
            }
        } catch (Throwable t) {
            // native 调用失败：归 UNKNOWN，并记录 ERROR 日志
            // The code is logged from the same low 16 bits as four hex digits. For example, 0x1B
            // is logged as "0x001B".
            LogManager.getInstance().addLog(
                    LogManager.LogCategory.ERROR,
                    "AL 状态码分类失败 (EsmClassifyAlStatusCode), 按 UNKNOWN 返回: 码=0x"
                            + String.format("%04X", rawAlError & 0xFFFF)
                            + ", " + t.getClass().getSimpleName() + ": " + t.getMessage());
            // Returning UNKNOWN here means a native failure and an unrecognised code look the same
            // to the caller. Only the ERROR log entry tells them apart.
            return ALErrorCategory.UNKNOWN;
        }
    }

    // ========== 错误码枚举 ==========

    /**
     * EtherCAT 错误码枚举
     */
    public enum EcErr {
        /**
         * fromValue falls back to NOK, so an unrecognised code such as 9 comes back as the same
         * constant as a genuine 5.
         */
        OK(0),                      // 操作成功
        ALREADY_INITIALIZED(1),     // 已经初始化
        NOT_INITIALIZED(2),         // 未初始化
        TIMEOUT(3),                 // 超时
        NO_SLAVES(4),               // 无从站
        NOK(5);                     // 失败

        public final int value;

        EcErr(int value) {
            this.value = value;
        }

        /**
         * Each call scans a fresh copy of values() in declaration order and returns the first
         * constant whose code matches. The codes are unique, so order only affects speed.
         */
        public static EcErr fromValue(int value) {
            for (EcErr e : values()) {
                if (e.value == value) return e;
            }
            return NOK;
        }
    }

    // ========== 物理层枚举 ==========

    /**
     * 物理层连接状态
     */
    public enum PhyLinkState {
        /**
         * UNKNOWN is both a real code (-1) and the fallback, so fromValue(-1) and fromValue(42)
         * both return UNKNOWN.
         */
        UNKNOWN(-1),    // 未知
        DOWN(0),        // 链路断开
        UP(1);          // 链路正常

        public final int value;

        PhyLinkState(int value) {
            this.value = value;
        }

        /**
         * The linear lookup works like EcErr.fromValue, but any code other than -1, 0 or 1 comes
         * back as UNKNOWN.
         */
        public static PhyLinkState fromValue(int value) {
            for (PhyLinkState e : values()) {
                if (e.value == value) return e;
            }
            return UNKNOWN;
        }
    }

    // ========== 链路与帧枚举 ==========

    /**
     * EtherCAT 冗余环网模式
     */
    public enum RingMode {
        /**
         * fromValue falls back to INACTIVE, so a code such as 3 is reported the same as a ring
         * that is truly inactive.
         */
        INACTIVE(0),    // 环网未激活
        DUAL(1),        // 双环模式：全链路正常
        DEGRADED(2);    // 降级模式：有链路中断

        public final int value;

        RingMode(int value) {
            this.value = value;
        }

        public static RingMode fromValue(int value) {
            for (RingMode e : values()) {
                if (e.value == value) return e;
            }
            return INACTIVE;
        }
    }

    /**
     * EtherCAT 链路状态
     */
    public enum EcLinkState {
        /**
         * There is no constant for code 2, so fromValue(2) returns UNKNOWN, the same as the
         * explicit code 5 or any other unmatched value.
         */
        DISCONNECTED(0),
        CONNECTED(1),
        PRIMARY_ONLY(3),
        SECONDARY_ONLY(4),
        UNKNOWN(5);

        public final int value;

        EcLinkState(int value) {
            this.value = value;
        }

        public static EcLinkState fromValue(int value) {
            for (EcLinkState e : values()) {
                if (e.value == value) return e;
            }
            return UNKNOWN;
        }
    }

    /**
     * EtherCAT 缓冲区状态
     */
    public enum EcBufState {
        /**
         * fromValue falls back to EMPTY, so an unknown buffer state such as 7 looks like a free
         * buffer to the caller.
         */
        EMPTY(0),
        ALLOC(1),
        TX(2),
        RCVD(3),
        COMPLETE(4);

        public final int value;

        EcBufState(int value) {
            this.value = value;
        }

        public static EcBufState fromValue(int value) {
            for (EcBufState e : values()) {
                if (e.value == value) return e;
            }
            return EMPTY;
        }
    }

    /**
     * EtherCAT 命令类型
     */
    public enum EcCmdType {
        /**
         * The codes run without gaps from 0x00 to 0x0E. Anything outside that range, for example
         * 0x0F, is turned into NOP by fromValue.
         */
        NOP(0x00),
        APRD(0x01),
        APWR(0x02),
        APRW(0x03),
        FPRD(0x04),
        FPWR(0x05),
        FPRW(0x06),
        BRD(0x07),
        BWR(0x08),
        BRW(0x09),
        LRD(0x0A),
        LWR(0x0B),
        LRW(0x0C),
        ARMW(0x0D),
        FRMW(0x0E);

        public final int value;

        EcCmdType(int value) {
            this.value = value;
        }

        /**
         * NOP is the first constant as well as the fallback, so an unmatched code cannot be told
         * apart from a real 0x00 command.
         */
        public static EcCmdType fromValue(int value) {
            for (EcCmdType e : values()) {
                if (e.value == value) return e;
            }
            return NOP;
        }
    }

    /**
     * EEPROM 命令类型
     */
    public enum EcEcmdType {
        /**
         * Only these four exact codes match. A value such as 0x0200 returns NOP because the only
         * constant near it is WRITE at 0x0201.
         */
        NOP(0x0000),
        READ(0x0100),
        WRITE(0x0201),
        RELOAD(0x0300);

        public final int value;

        EcEcmdType(int value) {
            this.value = value;
        }

        public static EcEcmdType fromValue(int value) {
            for (EcEcmdType e : values()) {
                if (e.value == value) return e;
            }
            return NOP;
        }
    }

    /**
     * 日志级别
     */
    public enum LogLevel {
        /**
         * The declared order and the numeric codes rise together from INFO at 0 to FATAL at 4, so
         * ordinal() and value sort the same way. Unmatched codes fall back to INFO.
         */
        INFO(0),
        DEBUG(1),
        WARN(2),
        ERROR(3),
        FATAL(4);

        public final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public static LogLevel fromValue(int value) {
            for (LogLevel e : values()) {
                if (e.value == value) return e;
            }
            return INFO;
        }
    }

    // ========== 通信与硬件枚举 ==========

    /**
     * CoE 通信类型
     */
    public enum EcCommType {
        /**
         * This enum defines only the forward mapping from constant to code and has no fromValue. A
         * received integer therefore cannot be turned back into a constant through this type.
         */
        MAILBOX_TX(0x00),   // 邮箱发送
        MAILBOX_RX(0x01),   // 邮箱接收
        SDO_READ(0x02),     // SDO 读取
        SDO_WRITE(0x03),    // SDO 写入
        PDO(0x04),          // PDO 交换
        REGISTER(0x05),     // 寄存器访问
        EEPROM(0x06),       // EEPROM 访问
        DC(0x07);           // 分布式时钟

        public final int value;

        EcCommType(int value) {
            this.value = value;
        }
    }

    /**
     * EtherCAT 端口类型
     */
    public enum EcPortType {
        /**
         * description holds display text next to the numeric code. fromValue falls back to
         * NOT_USED, so a port code such as 0x05 is shown as unused.
         */
        NOT_USED(0x00, "未使用"),
        MII(0x01, "MII"),
        EBUS(0x02, "EBUS"),
        EBUS_ENHANCED(0x03, "EBUS+");

        public final int value;
        public final String description;

        EcPortType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public static EcPortType fromValue(int value) {
            for (EcPortType e : values()) {
                if (e.value == value) return e;
            }
            return NOT_USED;
        }
    }

    /**
     * EtherCAT 拓扑类型
     */
    public enum EcTopologyType {
        /**
         * The codes cover 0x00 to 0x04. fromValue returns NO_LINK for anything else, so an unknown
         * topology reads like a port with no link.
         */
        NO_LINK(0x00, "无链接"),
        END_POINT(0x01, "端点"),
        LINE(0x02, "中间节点"),
        FORK(0x03, "分支点"),
        CROSS(0x04, "交叉点");

        public final int value;
        public final String description;

        EcTopologyType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public static EcTopologyType fromValue(int value) {
            for (EcTopologyType e : values()) {
                if (e.value == value) return e;
            }
            return NO_LINK;
        }
    }

    /**
     * EtherCAT 过程数据接口类型（PDI）
     */
    public enum EcPdiType {
        /**
         * The codes have gaps, with nothing between 0x0C and 0x0F or between 0x14 and 0x7F. A
         * value in a gap, for example 0x0C, returns UNKNOWN, which is also the constant for the
         * real code 0xFF.
         */
        NONE(0x00, "无PDI"),
        DIGITAL_INPUT_4(0x01, "4个数字输入"),
        DIGITAL_OUTPUT_4(0x02, "4个数字输出"),
        DIGITAL_IO_2X2(0x03, "2输入+2输出"),
        DIGITAL_IO(0x04, "数字I/O"),
        SPI_SLAVE(0x05, "SPI从站"),
        OVERLOAD_OUTPUT(0x06, "过载保护输出"),
        ESC_SYNC_MANAGER(0x07, "ESC同步管理器"),
        UC_ASYNC_16(0x08, "uC async 16bit"),
        UC_ASYNC_8(0x09, "uC async 8bit"),
        UC_SYNC_16(0x0A, "uC sync 16bit"),
        UC_SYNC_8(0x0B, "uC sync 8bit"),
        DIGITAL_IO_32(0x10, "32个数字I/O"),
        DIGITAL_IO_24X8(0x11, "24输入+8输出"),
        DIGITAL_IO_16X16(0x12, "16输入+16输出"),
        DIGITAL_IO_8X24(0x13, "8输入+24输出"),
        ON_CHIP_BUS(0x80, "On-chip bus"),
        UNKNOWN(0xFF, "未知类型");

        public final int value;
        public final String description;

        EcPdiType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        /**
         * The same linear lookup is used here. Because of the sparse codes, an unmatched value is
         * not proof of a corrupt reading, only of a code this table lacks.
         */
        public static EcPdiType fromValue(int value) {
            for (EcPdiType e : values()) {
                if (e.value == value) return e;
            }
            return UNKNOWN;
        }
    }

    /**
     * EtherCAT 设备类型
     */
    public enum EcDeviceType {
        /**
         * fromValue returns UNDEFINED for any code above 0x07, and this is also the constant for
         * the real code 0x00.
         */
        UNDEFINED(0x00, "未定义"),
        STATIC(0x01, "静态设备"),
        INPUT_NO_MAILBOX(0x02, "输入(无邮箱)"),
        OUTPUT_NO_MAILBOX(0x03, "输出(无邮箱)"),
        INPUT_WITH_MAILBOX(0x04, "输入(有邮箱)"),
        OUTPUT_WITH_MAILBOX(0x05, "输出(有邮箱)"),
        IO_NO_MAILBOX(0x06, "I/O(无邮箱)"),
        IO_WITH_MAILBOX(0x07, "I/O(有邮箱)");

        public final int value;
        public final String description;

        EcDeviceType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public static EcDeviceType fromValue(int value) {
            for (EcDeviceType e : values()) {
                if (e.value == value) return e;
            }
            return UNDEFINED;
        }
    }

    /**
     * EtherCAT 同步管理器类型
     */
    public enum EcSyncManagerType {
        /**
         * Unmatched codes fall back to NOT_USED, so fromValue(0x05) reports the sync manager as
         * unused rather than unknown.
         */
        NOT_USED(0x00, "未使用"),
        MAILBOX_OUT(0x01, "邮箱输出"),
        MAILBOX_IN(0x02, "邮箱输入"),
        PROCESS_DATA_OUT(0x03, "过程数据输出"),
        PROCESS_DATA_IN(0x04, "过程数据输入");

        public final int value;
        public final String description;

        EcSyncManagerType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public static EcSyncManagerType fromValue(int value) {
            for (EcSyncManagerType e : values()) {
                if (e.value == value) return e;
            }
            return NOT_USED;
        }
    }

    /**
     * EtherCAT FMMU 类型
     */
    public enum EcFmmuType {
        /**
         * The mapping works the same way as EcSyncManagerType. Codes 0x00 to 0x03 match, and
         * everything else becomes NOT_USED.
         */
        NOT_USED(0x00, "未使用"),
        OUTPUT(0x01, "输出"),
        INPUT(0x02, "输入"),
        SYNC_MANAGER_STATUS(0x03, "同步管理器状态");

        public final int value;
        public final String description;

        EcFmmuType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public static EcFmmuType fromValue(int value) {
            for (EcFmmuType e : values()) {
                if (e.value == value) return e;
            }
            return NOT_USED;
        }
    }

    /**
     * CoE 详细信息标志位
     */
    public enum EcCoEDetails {
        /**
         * Each code after NONE is a distinct power of two, so several flags can be ORed into one
         * int. For example, SDO | PDO_CONFIG gives 0x09. No helper here splits such a mask back
         * into constants.
         */
        NONE(0x00),
        SDO(0x01),
        SDO_INFO(0x02),
        PDO_ASSIGN(0x04),
        PDO_CONFIG(0x08),
        STARTUP(0x10),
        COMPLETE_ACCESS(0x20);

        public final int value;

        EcCoEDetails(int value) {
            this.value = value;
        }
    }

    /**
     * EoE 详细信息标志位
     */
    public enum EcEoEDetails {
        /**
         * This enum uses the same single-bit scheme as EcCoEDetails. For example, SEND_FRAME |
         * GET_IP_PARAM gives 0x09, and NONE at 0 contributes no bit.
         */
        NONE(0x00),
        SEND_FRAME(0x01),
        RECEIVE_FRAME(0x02),
        SET_IP_PARAM(0x04),
        GET_IP_PARAM(0x08);

        public final int value;

        EcEoEDetails(int value) {
            this.value = value;
        }
    }

    /**
     * 启动序列过渡类型（IP/PS/SO/OS/SP/PI）
     */
    public enum StartupTransition {
        /**
         * The codes 0 to 5 follow the declared order, and description gives the state pair in
         * readable form. fromValue falls back to IP, so an unmatched code such as 6 is treated as
         * Init to PreOp.
         */
        IP(0, "Init->PreOp"),
        PS(1, "PreOp->SafeOp"),
        SO(2, "SafeOp->OP"),
        OS(3, "OP->SafeOp"),
        SP(4, "SafeOp->PreOp"),
        PI(5, "PreOp->Init");

        public final int value;
        public final String description;

        StartupTransition(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public static StartupTransition fromValue(int value) {
            for (StartupTransition e : values()) {
                if (e.value == value) return e;
            }
            return IP;
        }
    }

    /**
     * 启动序列写入时机
     */
    public enum StartupWriteTiming {
        /**
         * Only the forward mapping exists here, and the enum has no fromValue to turn a stored 0
         * or 1 back into a constant.
         */
        BEFORE_TRANSITION(0, "转换前"),
        AFTER_TRANSITION(1, "转换后");

        public final int value;
        public final String description;

        StartupWriteTiming(int value, String description) {
            this.value = value;
            this.description = description;
        }
    }

    // ========== 超时常量 ==========

    /**
     * ESM 状态机与 mailbox 操作的超时常量
     * <p>状态转换超时通过 native 查询，其余为固定常量。
     */
    public static final class EsmTimeouts {
        /** 通用 SDO 操作默认超时（毫秒） */
        public static final int SDO_TIMEOUT = 3000;

        /** 通用 Mailbox 操作默认超时（毫秒） */
        public static final int MAILBOX_TIMEOUT = 5000;

        /** 状态转换后的稳定延迟（毫秒） */
        public static final int STATE_STABILIZE_DELAY = 100;

        private EsmTimeouts() {
            // 常量类
        }

        /** 0x1 -> 0x2 的状态转换超时（Init -> Pre-Op） */
        public static int initToPreOp() { return getTransitionTimeout(0x1, 0x2); }

        /** 0x2 -> 0x4 的状态转换超时（Pre-Op -> Safe-Op） */
        public static int preOpToSafeOp() { return getTransitionTimeout(0x2, 0x4); }

        /** 0x4 -> 0x8 的状态转换超时（Safe-Op -> Operational） */
        public static int safeOpToOp() { return getTransitionTimeout(0x4, 0x8); }

        /** 0x8 -> 0x4 的状态转换超时（Operational -> Safe-Op） */
        public static int opToSafeOp() { return getTransitionTimeout(0x8, 0x4); }

        /** 0x4 -> 0x2 的状态转换超时（Safe-Op -> Pre-Op） */
        public static int safeOpToPreOp() { return getTransitionTimeout(0x4, 0x2); }

        /** 0x2 -> 0x1 的状态转换超时（Pre-Op -> Init） */
        public static int preOpToInit() { return getTransitionTimeout(0x2, 0x1); }

        /** Init 到 Boot 状态转换超时 */
        public static int toBoot() { return getTransitionTimeout(0x1, 0x3); }

        /** Boot 到 Init 状态转换超时 */
        public static int bootToInit() { return getTransitionTimeout(0x3, 0x1); }

        /** 通过 native 查询任意 {from, to} 的状态转换超时（ms），找不到返回 0（未知） */
        public static int getTransitionTimeout(int from, int to) {
            try {
                // The state codes 0x1, 0x2, 0x4 and 0x8, plus 0x3 for Boot, are used by the
                // wrappers above. They are masked to 16 bits and passed as shorts. Each wrapper
                // queries native code again on every call because nothing is cached. Only -1 is
                // changed to 0. Any other value the native side returns, including other
                // negatives, reaches the caller unchanged.
                int timeoutMs = CalnovexCoreInternal.INSTANCE.D_1582(
                        (short) (from & 0xFFFF),
                        (short) (to & 0xFFFF));
                // native 找不到匹配返回 -1，映射为 0 表示未知
                return (timeoutMs == -1) ? 0 : timeoutMs;
            } catch (Throwable t) {
                // The log text names the method because the message itself does not include the
                // from/to pair that failed.
                LogManager.getInstance().addLog(
                        LogManager.LogCategory.ERROR,
                        "EsmTimeouts.getTransitionTimeout: native 超时表查询失败, 按 0 (未知) 返回: "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
                // Returning 0 after a failure gives the same result as a missing table entry. A
                // caller that treats 0 as "no known timeout" covers both cases with one check.
                return 0;
            }
        }
    }

    /**
     * EtherCAT AL (Application Layer) 状态码枚举
     */
    public enum EcALState {
        /**
         * These are the AL status codes. UNKNOWN uses 0xFFFF as its own code and is also the
         * fallback for any code that is not listed.
         */
        NO_ERROR(0x0000),
        UNSPECIFIED_ERROR(0x0001),
        NO_MEMORY(0x0002),
        INVALID_DEVICE_SETUP(0x0003),
        INVALID_REVISION(0x0004),
        SII_EEPROM_MISMATCH(0x0006),
        FIRMWARE_UPDATE_FAILED(0x0007),
        LICENSE_ERROR(0x000E),
        INVALID_STATE_CHANGE(0x0011),
        UNKNOWN_REQUESTED_STATE(0x0012),
        BOOTSTRAP_NOT_SUPPORTED(0x0013),
        NO_VALID_FIRMWARE(0x0014),
        INVALID_MAILBOX_CONFIG(0x0015),
        INVALID_MAILBOX_CONFIG2(0x0016),
        INVALID_SYNC_MANAGER_CONFIG(0x0017),
        NO_VALID_INPUTS(0x0018),
        NO_VALID_OUTPUTS(0x0019),
        SYNC_ERROR(0x001A),
        SYNC_MANAGER_WATCHDOG(0x001B),
        INVALID_SYNC_MANAGER_TYPES(0x001C),
        INVALID_OUTPUT_CONFIG(0x001D),
        INVALID_INPUT_CONFIG(0x001E),
        INVALID_WATCHDOG_CONFIG(0x001F),
        NEEDS_COLD_START(0x0020),
        NEEDS_INIT(0x0021),
        NEEDS_PREOP(0x0022),
        NEEDS_SAFEOP(0x0023),
        INVALID_INPUT_MAPPING(0x0024),
        INVALID_OUTPUT_MAPPING(0x0025),
        INCONSISTENT_SETTINGS(0x0026),
        FREERUN_NOT_SUPPORTED(0x0027),
        SYNC_NOT_SUPPORTED(0x0028),
        FREERUN_NEEDS_3BUFFER(0x0029),
        BACKGROUND_WATCHDOG(0x002A),
        NO_VALID_IO(0x002B),
        FATAL_SYNC_ERROR(0x002C),
        NO_SYNC_ERROR(0x002D),
        CYCLE_TIME_TOO_SMALL(0x002E),
        INVALID_DC_SYNC_CONFIG(0x0030),
        INVALID_DC_LATCH(0x0031),
        PLL_ERROR(0x0032),
        DC_SYNC_IO_ERROR(0x0033),
        DC_SYNC_TIMEOUT(0x0034),
        INVALID_DC_SYNC_CYCLE(0x0035),
        INVALID_SYNC0_CYCLE(0x0036),
        INVALID_SYNC1_CYCLE(0x0037),
        MAILBOX_AOE(0x0041),
        MAILBOX_EOE(0x0042),
        MAILBOX_COE(0x0043),
        MAILBOX_FOE(0x0044),
        MAILBOX_SOE(0x0045),
        MAILBOX_VOE(0x004F),
        EEPROM_NO_ACCESS(0x0050),
        EEPROM_ERROR(0x0051),
        EXTERNAL_HARDWARE_NOT_READY(0x0052),
        SLAVE_RESTARTED(0x0060),
        DEVICE_ID_UPDATED(0x0061),
        MODULE_IDENT_LIST_MISMATCH(0x0070),
        SUPPLY_VOLTAGE_TOO_LOW(0x0080),
        SUPPLY_VOLTAGE_TOO_HIGH(0x0081),
        TEMPERATURE_TOO_LOW(0x0082),
        TEMPERATURE_TOO_HIGH(0x0083),
        APP_CONTROLLER_AVAILABLE(0x00F0),
        UNKNOWN(0xFFFF);

        public final int value;

        EcALState(int value) {
            this.value = value;
        }

        /**
         * Unlike classifyALError, this lookup does not mask its input. A raw value carrying upper
         * bits, such as 0x1001B, will not match SYNC_MANAGER_WATCHDOG and returns UNKNOWN, so
         * callers must mask to 16 bits first.
         */
        public static EcALState fromValue(int value) {
            for (EcALState e : values()) {
                if (e.value == value) return e;
            }
            return UNKNOWN;
        }
    }

    // ========== CoE 对象访问常量 ==========

    /** CoE 对象访问属性 - 可读（预操作状态） */
    public static final int COE_ACCESS_READ_PREOP = 0x01;
    /** CoE 对象访问属性 - 可读（安全操作状态） */
    public static final int COE_ACCESS_READ_SAFEOP = 0x02;
    /** CoE 对象访问属性 - 可读（操作状态） */
    public static final int COE_ACCESS_READ_OP = 0x04;
    /** CoE 对象访问属性 - 可写（预操作状态） */
    public static final int COE_ACCESS_WRITE_PREOP = 0x08;
    /** CoE 对象访问属性 - 可写（安全操作状态） */
    public static final int COE_ACCESS_WRITE_SAFEOP = 0x10;
    /** CoE 对象访问属性 - 可写（操作状态） */
    public static final int COE_ACCESS_WRITE_OP = 0x20;
    /** CoE 对象访问属性 - 任何状态均可读 */
    public static final int COE_ACCESS_READ_ANY = COE_ACCESS_READ_PREOP | COE_ACCESS_READ_SAFEOP | COE_ACCESS_READ_OP;
    /** CoE 对象访问属性 - 任何状态均可写 */
    public static final int COE_ACCESS_WRITE_ANY = COE_ACCESS_WRITE_PREOP | COE_ACCESS_WRITE_SAFEOP | COE_ACCESS_WRITE_OP;

    // ========== Mailbox 枚举层 ==========

    /**
     * 邮箱错误码
     */
    public enum MailboxError {
        /**
         * Codes 0x0000 to 0x0008 match directly. Everything else, including values above 0xFFFF,
         * falls back to UNKNOWN_ERROR, which is also the real code 0xFFFF.
         */
        NO_ERROR(0x0000),
        SYNTAX_ERROR(0x0001),
        PROTOCOL_NOT_SUPPORTED(0x0002),
        WRONG_CHANNEL_FIELD(0x0003),
        SERVICE_NOT_SUPPORTED(0x0004),
        INVALID_MAILBOX_HEADER(0x0005),
        DATA_TOO_SHORT(0x0006),
        NO_MEMORY_IN_SLAVE(0x0007),
        INCONSISTENT_DATA_LENGTH(0x0008),
        UNKNOWN_ERROR(0xFFFF);

        public final int value;

        MailboxError(int value) {
            this.value = value;
        }

        public static MailboxError fromValue(int value) {
            for (MailboxError e : values()) {
                if (e.value == value) return e;
            }
            return UNKNOWN_ERROR;
        }
    }

    /**
     * EtherCAT 邮箱类型 ID
     * <p>
     * 本 enum 是邮箱帧类型；{@link MailboxProtocol} 是协议语义位掩码，
     * 两者通过 {@link MailboxProtocol#fromMailboxType} 桥接。
     */
    public enum MailboxType {
        /**
         * fromValue falls back to ERROR_MAILBOX. An unlisted type such as 0x06 therefore becomes
         * ERROR_MAILBOX, and fromMailboxType then maps it to NONE.
         */
        ERROR_MAILBOX(0x00),              // 邮箱错误
        ADS_OVER_ETHERCAT(0x01),          // ADS over EtherCAT
        ETHERNET_OVER_ETHERCAT(0x02),     // EoE（以太网隧道）
        CANOPEN_OVER_ETHERCAT(0x03),      // CoE
        FILE_OVER_ETHERCAT(0x04),         // FoE（文件传输）
        SERVO_OVER_ETHERCAT(0x05),        // SoE
        VENDOR_OVER_ETHERCAT(0x0F);       // VoE（厂商自定义）

        public final int value;

        MailboxType(int value) {
            this.value = value;
        }

        public static MailboxType fromValue(int value) {
            for (MailboxType e : values()) {
                if (e.value == value) return e;
            }
            return ERROR_MAILBOX;
        }
    }

    /**
     * 邮箱协议标志（位掩码）
     */
    public enum MailboxProtocol {
        /**
         * Each protocol after NONE occupies one bit, so a slave's support list fits in 0x3F. Bits
         * above 0x20 have no constant.
         */
        NONE(0x00),
        AOE(0x01),  // ADS over EtherCAT
        EOE(0x02),  // Ethernet over EtherCAT
        COE(0x04),  // CANopen over EtherCAT
        FOE(0x08),  // File over EtherCAT
        SOE(0x10),  // Servo over EtherCAT
        VOE(0x20);  // Vendor over EtherCAT

        public final int value;

        MailboxProtocol(int value) {
            this.value = value;
        }

        /**
         * value() returns the same number as the public final field, so both ways of reading the
         * code give identical results.
         */
        public int value() {
            return value;
        }

        public boolean isSetIn(int bitmap) {
            // Excluding value 0 means NONE never reports itself as set. fromBitmap therefore never
            // puts NONE in its result. For example, with bitmap 0x06, only EOE (0x02) and COE
            // (0x04) report true.
            return value != 0 && (bitmap & value) != 0;
        }

        public static EnumSet<MailboxProtocol> fromBitmap(int bitmap) {
            // The set starts empty and gains one constant per matching bit. A bitmap of 0 gives an
            // empty set, not {NONE}. Bits with no constant are dropped, so 0x45 gives {AOE, COE}
            // and ignores 0x40.
            EnumSet<MailboxProtocol> set = EnumSet.noneOf(MailboxProtocol.class);
            for (MailboxProtocol p : values()) {
                if (p.isSetIn(bitmap)) set.add(p);
            }
            return set;
        }

        public static int toBitmap(EnumSet<MailboxProtocol> set) {
            // The mask is built by ORing each member's bit. A null or empty set gives 0, and NONE
            // adds nothing. As a result, fromBitmap(toBitmap(s)) returns s without NONE.
            int mask = 0;
            if (set != null) {
                for (MailboxProtocol p : set) {
                    mask |= p.value;
                }
            }
            return mask;
        }

        /**
         * 从邮箱帧类型反查协议语义位
         */
        public static MailboxProtocol fromMailboxType(MailboxType type) {
            // A null type is handled before the switch, because switching on a null enum would
            // throw NullPointerException.
            if (type == null) return NONE;
            switch (type) {
                case ADS_OVER_ETHERCAT:      return AOE;
                case ETHERNET_OVER_ETHERCAT: return EOE;
                case CANOPEN_OVER_ETHERCAT:  return COE;
                case FILE_OVER_ETHERCAT:     return FOE;
                case SERVO_OVER_ETHERCAT:    return SOE;
                case VENDOR_OVER_ETHERCAT:   return VOE;
                // Error mailboxes have no protocol bit, so ERROR_MAILBOX shares the NONE result
                // with the default branch.
                case ERROR_MAILBOX:
                default:                     return NONE;
            }
        }
    }

    // ========== SDO 枚举层 ==========

    /**
     * SDO 错误码
     */
    public enum SDOError {
        /**
         * The codes are held as long so that 32-bit values such as 0xFFFFFFFF stay positive. An
         * int code sign-extended on widening, such as -1, does not equal 0xFFFFFFFFL, although it
         * still falls back to UNKNOWN_ERROR.
         */
        NO_ERROR(0x00000000L),
        TOGGLE_BIT_NOT_CHANGED(0x05030000L),
        SDO_PROTOCOL_TIMEOUT(0x05040000L),
        INVALID_COMMAND_SPECIFIER(0x05040001L),
        INVALID_BLOCK_SIZE(0x05040002L),
        INVALID_SEQUENCE_NUMBER(0x05040003L),
        CRC_ERROR(0x05040004L),
        OUT_OF_MEMORY(0x05040005L),
        UNSUPPORTED_ACCESS(0x06010000L),
        READ_WRITE_ONLY_ERROR(0x06010001L),
        WRITE_READ_ONLY_ERROR(0x06010002L),
        SUBINDEX_WRITE_ERROR(0x06010003L),
        COMPLETE_ACCESS_NOT_SUPPORTED(0x06010004L),
        OBJECT_LENGTH_EXCEEDED(0x06010005L),
        OBJECT_MAPPED_TO_RXPDO(0x06010006L),
        OBJECT_DOES_NOT_EXIST(0x06020000L),
        CANNOT_BE_MAPPED_TO_PDO(0x06040041L),
        EXCEEDS_PDO_LENGTH(0x06040042L),
        PARAMETER_INCOMPATIBILITY(0x06040043L),
        INTERNAL_INCOMPATIBILITY(0x06040047L),
        HARDWARE_ACCESS_ERROR(0x06060000L),
        DATA_TYPE_MISMATCH(0x06070010L),
        DATA_TYPE_TOO_HIGH(0x06070012L),
        DATA_TYPE_TOO_LOW(0x06070013L),
        SUBINDEX_DOES_NOT_EXIST(0x06090011L),
        VALUE_RANGE_EXCEEDED(0x06090030L),
        VALUE_TOO_HIGH(0x06090031L),
        VALUE_TOO_LOW(0x06090032L),
        MODULE_IDENT_LIST_MISMATCH(0x06090033L),
        MAX_LESS_THAN_MIN(0x06090036L),
        RESOURCE_NOT_AVAILABLE(0x060A0023L),
        GENERAL_ERROR(0x08000000L),
        DATA_TRANSFER_ERROR(0x08000020L),
        LOCAL_CONTROL_ERROR(0x08000021L),
        DEVICE_STATE_ERROR(0x08000022L),
        DICTIONARY_ERROR(0x08000023L),
        UNKNOWN_ERROR(0xFFFFFFFFL),
        // ========== 主站本地错误码 ==========
        /** 本端 SDO 请求未发出 */
        LOCAL_REQUEST_NOT_SENT(0x0D000001L),
        /** 工作计数器异常 */
        MASTER_WKC_FAIL(0x0D000002L),
        /** 主站邮箱错误 */
        MASTER_MAILBOX_ERROR(0x0D000003L),
        /** 主站传输错误 */
        MASTER_TRANSPORT_ERROR(0x0D000004L),
        // ========== 主站本地错误码结束 ==========
        SUBINDEX_DOES_NOT_EXIST_FOR_OBJECT(0x06090012L);

        public final long value;

        SDOError(long value) {
            this.value = value;
        }

        /**
         * Because the codes are unique, the lookup does not depend on declaration order.
         * SUBINDEX_DOES_NOT_EXIST_FOR_OBJECT, although declared last, is found for 0x06090012 the
         * same as any other constant.
         */
        public static SDOError fromValue(long value) {
            for (SDOError e : values()) {
                if (e.value == value) return e;
            }
            return UNKNOWN_ERROR;
        }
    }

    // ========== SoE / FoE 枚举 ==========

    /**
     * SoE IDN 错误码
     */
    public enum SoEError {
        /**
         * The IDN error codes are grouped by their upper nibble. fromValue returns UNKNOWN for any
         * code not listed, for example 0x1002.
         */
        NO_ERROR(0x0000),
        NO_IDN(0x1001),
        INVALID_ACCESS_TO_ELEMENT(0x1009),
        NO_NAME(0x2001),
        NAME_TRANSMISSION_TOO_SHORT(0x2002),
        NAME_TRANSMISSION_TOO_LONG(0x2003),
        NAME_CANNOT_BE_CHANGED(0x2004),
        NAME_WRITE_PROTECTED(0x2005),
        ATTRIBUTE_TRANSMISSION_TOO_SHORT(0x3002),
        ATTRIBUTE_TRANSMISSION_TOO_LONG(0x3003),
        ATTRIBUTE_CANNOT_BE_CHANGED(0x3004),
        ATTRIBUTE_WRITE_PROTECTED(0x3005),
        NO_UNITS(0x4001),
        UNIT_TRANSMISSION_TOO_SHORT(0x4002),
        UNIT_TRANSMISSION_TOO_LONG(0x4003),
        UNIT_CANNOT_BE_CHANGED(0x4004),
        UNIT_WRITE_PROTECTED(0x4005),
        NO_MINIMUM_INPUT_VALUE(0x5001),
        MIN_VALUE_TOO_SHORT(0x5002),
        MIN_VALUE_TOO_LONG(0x5003),
        MIN_VALUE_CANNOT_BE_CHANGED(0x5004),
        MIN_VALUE_WRITE_PROTECTED(0x5005),
        NO_MAXIMUM_INPUT_VALUE(0x6001),
        MAX_VALUE_TOO_SHORT(0x6002),
        MAX_VALUE_TOO_LONG(0x6003),
        MAX_VALUE_CANNOT_BE_CHANGED(0x6004),
        MAX_VALUE_WRITE_PROTECTED(0x6005),
        NO_OPERATION_DATA(0x7001),
        OP_DATA_TOO_SHORT(0x7002),
        OP_DATA_TOO_LONG(0x7003),
        OP_DATA_CANNOT_BE_CHANGED(0x7004),
        OP_DATA_WRITE_PROTECTED_BY_STATE(0x7005),
        OP_DATA_SMALLER_THAN_MIN(0x7006),
        OP_DATA_GREATER_THAN_MAX(0x7007),
        INVALID_OP_DATA_CONFIG(0x7008),
        OP_DATA_WRITE_PROTECTED_BY_PASSWORD(0x7009),
        OP_DATA_CYCLICALLY_WRITE_PROTECTED(0x700A),
        INVALID_INDIRECT_ADDRESSING(0x700B),
        OP_DATA_WRITE_PROTECTED_BY_SETTINGS(0x700C),
        RESERVED_700D(0x700D),
        PROCEDURE_COMMAND_ALREADY_ACTIVE(0x7010),
        PROCEDURE_COMMAND_NOT_INTERRUPTIBLE(0x7011),
        PROCEDURE_COMMAND_NOT_EXECUTABLE_STATE(0x7012),
        PROCEDURE_COMMAND_INVALID_PARAMS(0x7013),
        NO_DATA_STATE(0x7014),
        NO_DEFAULT_VALUE(0x8001),
        DEFAULT_VALUE_TOO_LONG(0x8002),
        DEFAULT_VALUE_TOO_SHORT(0x8003),
        DEFAULT_VALUE_CANNOT_BE_CHANGED(0x8004),
        DEFAULT_VALUE_WRITE_PROTECTED(0x8005),
        INVALID_DRIVE_NUMBER(0x800A),
        GENERAL_ERROR(0x800B),
        NO_ELEMENT_ADDRESSED(0x800C),
        UNKNOWN(0xFFFF);

        public final int value;

        SoEError(int value) {
            this.value = value;
        }

        public static SoEError fromValue(int value) {
            for (SoEError e : values()) {
                if (e.value == value) return e;
            }
            return UNKNOWN;
        }
    }

    /**
     * FoE 错误码
     */
    public enum FoEErrorCode {
        /**
         * The value field is private and read through getValue, unlike the public field on the
         * other enums. fromValue falls back to NOT_DEFINED at 0x8000, so an unlisted code such as
         * 0x7FFF looks like a genuine 0x8000.
         */
        NOT_DEFINED(0x8000),
        NOT_FOUND(0x8001),
        ACCESS_DENIED(0x8002),
        DISK_FULL(0x8003),
        ILLEGAL(0x8004),
        PACKET_NUMBER_WRONG(0x8005),
        ALREADY_EXISTS(0x8006),
        NO_USER(0x8007),
        BOOTSTRAP_ONLY(0x8008),
        NOT_BOOTSTRAP(0x8009),
        NO_RIGHTS(0x800A),
        PROGRAM_ERROR(0x800B);

        private final int value;

        FoEErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static FoEErrorCode fromValue(int value) {
            for (FoEErrorCode e : values()) {
                if (e.value == value) return e;
            }
            return NOT_DEFINED;
        }
    }

    // ========== 诊断数据类 ==========

    /**
     * 从站错误计数器
     * <p>
     * 包含从站的 CRC 错误、帧错误、丢帧等统计信息
     */
    public static class SlaveErrorCounters {
        /** 从站索引 */
        public int slaveIndex;

        /** 端口0 CRC错误计数 */
        public long port0CrcErrors;

        /** 端口1 CRC错误计数 */
        public long port1CrcErrors;

        /** 端口2 CRC错误计数 */
        public long port2CrcErrors;

        /** 端口3 CRC错误计数 */
        public long port3CrcErrors;

        /** 帧错误计数 */
        public long frameErrors;

        /** 丢帧计数 */
        public long lostFrames;

        @Override
        public String toString() {
            // Every counter is printed in decimal with %d. The string shows all four per-port CRC
            // counts in port order, followed by the frame errors and lost frames.
            return String.format("从站%d: CRC[P0=%d, P1=%d, P2=%d, P3=%d], 帧错误=%d, 丢帧=%d",
                    slaveIndex, port0CrcErrors, port1CrcErrors, port2CrcErrors,
                    port3CrcErrors, frameErrors, lostFrames);
        }
    }

    /**
     * 诊断消息数据
     * <p>
     * 从站诊断消息的内容
     */
    public static class DiagnosticMessage {
        /** 子索引 */
        public byte subIndex;

        /** 诊断代码 */
        public long diagCode;

        /** 标志位 */
        public int flags;

        /** 文本索引 */
        public int textIndex;

        /** 原始数据 */
        public byte[] rawData;

        @Override
        public String toString() {
            // subIndex is a signed byte, so (byte) 0x80 prints as -128. diagCode is printed with
            // at least eight hex digits, for example 0x00001234. textIndex and rawData are not
            // included in the string.
            return String.format("诊断[%d]: 代码=0x%08X, 标志=0x%04X",
                    subIndex, diagCode, flags);
        }
    }
}
