/*
 * Gives a per-slave view of a CiA 402 servo drive, turning object dictionary entries into typed
 * getters and setters that all go through the slave's CoE SDO channel. Plain getters fold a failed
 * read into 0 or a width-specific sentinel. Setters pass the CoE result to recordWrite, which
 * keeps the last write's index, sub-index, success and abort code and logs failures. The try*
 * readers share readObject, which sorts abort codes into status values and records last-read
 * state. Statusword parsing, a mode-bitmap check and a PDO offset cache filled by
 * initializePdoOffsets through CalnovexCore sit alongside; pdoOffset returns -1 until that scan
 * has found the object.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.utils.ValueCodec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * CiA402 (CANopen 驱动配置文件) 协议实现类。
 * 提供标准电机控制命令及标准状态查询。
 */
public class CiA402 {

    // ========== CiA402 对象字典索引 (Constants) ==========
    public static final short OD_CONTROLWORD        = 0x6040;
    /**
     * Every index here is below 0x8000, so these short constants stay positive. Log and format
     * calls still mask with 0xFFFF, so the hex they print matches the dictionary index.
     */
    public static final short OD_STATUSWORD         = 0x6041;
    public static final short OD_MODES_OF_OPERATION = 0x6060;
    public static final short OD_MODES_OF_OPERATION_DISPLAY = 0x6061;
    public static final short OD_TARGET_POSITION    = 0x607A;
    public static final short OD_POSITION_ACTUAL    = 0x6064;
    public static final short OD_TARGET_VELOCITY    = 0x60FF;
    public static final short OD_VELOCITY_ACTUAL    = 0x606C;
    public static final short OD_TARGET_TORQUE      = 0x6071;
    public static final short OD_TORQUE_ACTUAL      = 0x6077;
    public static final short OD_PROFILE_VELOCITY   = 0x6081;
    public static final short OD_PROFILE_ACCELERATION = 0x6083;
    public static final short OD_PROFILE_DECELERATION = 0x6084;
    public static final short OD_QUICK_STOP_DECELERATION = 0x6085;
    public static final short OD_HOMING_METHOD      = 0x6098;
    public static final short OD_HOMING_SPEEDS      = 0x6099;
    public static final short OD_HOME_OFFSET        = 0x607C;
    public static final short OD_TOUCH_PROBE_FUNCTION     = 0x60B8;
    public static final short OD_TOUCH_PROBE_STATUS       = 0x60B9;
    public static final short OD_TOUCH_PROBE_POS_EDGE     = 0x60BA;
    public static final short OD_TOUCH_PROBE_NEG_EDGE     = 0x60BB;
    public static final short OD_HOMING_ACCELERATION        = 0x609A; // UInt32 寻零加速度
    public static final short OD_TORQUE_OFFSET              = 0x60B2; // Int16 偏置转矩
    public static final short OD_SOFTWARE_POSITION_LIMIT    = 0x607D; // Array Int32（entry 1 = Min, 2 = Max）
    public static final short OD_POLARITY                   = 0x607E; // UInt8 极性
    public static final short OD_MOTION_PROFILE_TYPE        = 0x6086; // Int16 运动曲线类型
    public static final short OD_MAX_PROFILE_VELOCITY       = 0x6080; // 最大轮廓速度
    public static final short OD_DIGITAL_INPUTS             = 0x60FD; // 数字输入
    public static final short OD_DIGITAL_OUTPUTS            = 0x60FE; // Array（entry 1 = 物理输出）
    public static final short OD_SUPPORTED_DRIVE_MODES      = 0x6502; // UInt32 支持的驱动模式位掩码
    public static final short OD_MAX_TORQUE                 = 0x6072; // UInt16 最大转矩
    public static final short OD_MOTOR_RATED_TORQUE         = 0x6076; // UInt32 电机额定转矩
    public static final short OD_POSITION_OFFSET            = 0x60B0; // Int32 偏置位置
    public static final short OD_VELOCITY_OFFSET            = 0x60B1; // Int32 偏置速度
    public static final short OD_INTERPOLATION_TIME_PERIOD  = 0x60C2; // Array Sub 1 值 + Sub 2 量纲索引
    // ── 选项码与转矩限幅 ──
    public static final short OD_QUICK_STOP_OPTION_CODE         = 0x605A; // Int16 急停选项码
    public static final short OD_SHUTDOWN_OPTION_CODE           = 0x605B; // Int16 关断选项码
    public static final short OD_DISABLE_OPERATION_OPTION_CODE  = 0x605C; // Int16 关伺服选项码
    public static final short OD_HALT_OPTION_CODE               = 0x605D; // Int16 暂停选项码
    public static final short OD_FAULT_REACTION_OPTION_CODE     = 0x605E; // Int16 故障反应选项码
    public static final short OD_POSITIVE_TORQUE_LIMIT          = 0x60E0; // UInt16 正向转矩限幅
    public static final short OD_NEGATIVE_TORQUE_LIMIT          = 0x60E1; // UInt16 负向转矩限幅
    /**
     * supportedHomingMethods reads Sub 0 as the entry count, then sub-indices 1 to count, and
     * gives null if any one of them fails.
     */
    public static final short OD_SUPPORTED_HOMING_METHODS       = 0x60E3; // Array { Sub 0 数量 + entry 1..n 方法列表 }
    // ── 通讯与诊断对象 ──
    public static final short OD_TXPDO_DATA_INVALID             = 0x603E; // UInt8 TxPDO 数据无效标志
    /**
     * synchronizationSettings reads and writes this object at sub-index 1, while 0x60DA below is
     * read at sub-index 0.
     */
    public static final short OD_SYNCHRONIZATION_SETTINGS       = 0x60D9; // entry 1 = UInt16 同步设置
    public static final short OD_DRIVE_SYNC_STATUS              = 0x60DA; // UInt16 同步状态
    public static final short OD_ERROR_CODE                     = 0x603F; // UInt16 驱动故障代码
    /**
     * Read through readErrorHistory, which caps how many entries it fetches at the capacity the
     * caller passes.
     */
    public static final short OD_PREDEFINED_ERROR_FIELD         = 0x1003; // Array UInt32，历史错误队列

    // 驱动数据对象，按子索引以 UInt32 读取（见 tryReadDriveData）。
    public static final short OD_DRIVE_DATA = (short) 0x6510;

    // 读失败哨兵值，按位宽区分比较。
    public static final short READ_FAIL_SENTINEL_I16 = (short) 0x8000;
    /**
     * Compared against the masked UInt16 result, so it is the int 65535, not -1. errorCode returns
     * it when the read fails.
     */
    public static final int   READ_FAIL_SENTINEL_U16 = 0xFFFF;
    /**
     * As an int this literal is -1. isReadFailSentinel(int) accepts both this value and 0xFFFF.
     */
    public static final int   READ_FAIL_SENTINEL_INT = 0xFFFFFFFF;

    // ========== 控制字位 ==========

    /** CW 值：Shutdown */
    public static final short CW_SHUTDOWN = 0x0006;

    /** CW 值：Switch On */
    public static final short CW_SWITCH_ON = 0x0007;

    /** CW 值：Enable Operation */
    public static final short CW_ENABLE_OPERATION = 0x000F;

    /** CW 值：Disable Voltage */
    public static final short CW_DISABLE_VOLTAGE = 0x0000;

    /** CW 值：Quick Stop */
    public static final short CW_QUICK_STOP = 0x0002;

    /** CW 值：Fault Reset（bit7 + Shutdown 低位 0x06）。 */
    public static final short CW_FAULT_RESET = (short) 0x0086;

    // ========== 状态字位 ==========

    /** 状态字 bit: 故障 */
    public static final short SW_FAULT = 0x0008;

    /** 状态字 bit: 快速停机 */
    public static final short SW_QUICK_STOP = 0x0020;

    /** 状态字 bit: 警告（bit7） */
    public static final short SW_WARNING = 0x0080;

    /** 状态字 bit: 远程 */
    public static final short SW_REMOTE = 0x0200;

    /** 状态字 bit: 目标到达（运动完成） */
    public static final short SW_TARGET_REACHED = 0x0400;

    /** 状态字 bit: 内部限位激活 */
    public static final short SW_INTERNAL_LIMIT = 0x0800;

    /** 状态字 bit: 操作模式特定 bit 12 */
    public static final short SW_OP_MODE_SPECIFIC_1 = 0x1000; // bit 12

    /** 状态字 bit: 操作模式特定 bit 13 */
    public static final short SW_OP_MODE_SPECIFIC_2 = 0x2000; // bit 13

    // ========== 实例状态 ==========

    /** 本视图所属从站 */
    private final Slave slave;

    /** 上一次 SDO 写的结果；初值 {@code true} 表示尚无失败。 */
    private volatile boolean writeOk = true;
    /**
     * recordWrite sets these in the order index, sub-index, ok, then abort code. Each field is
     * volatile on its own, so another thread sees each value fresh but not the four as one
     * snapshot.
     */
    private volatile short writeIndex = 0;
    private volatile byte writeSubIndex = 0;
    private volatile long writeAbortCode = 0L;

    /** 上一次 SDO 写尝试的成功标志。 */
    public boolean lastWriteOk() { return writeOk; }

    /** 上一次 SDO 写中止码；成功时为 0。 */
    public long lastWriteAbortCode() { return writeAbortCode; }

    /** 上一次 SDO 写的对象字典 Index。 */
    public short lastWriteIndex() { return writeIndex; }

    /** 上一次 SDO 写的对象字典 SubIndex。 */
    public byte lastWriteSubIndex() { return writeSubIndex; }

    /**
     * 记录一次 SDO 写入结果并更新 lastWrite* 字段：
     * <ol>
     *   <li>更新 Index / SubIndex / Ok 字段</li>
     *   <li>成功路径清零中止码</li>
     *   <li>失败路径记 ERROR 日志</li>
     * </ol>
     * @return {@code result.ok}
     */
    private boolean recordWrite(short index, byte subIndex, CoE.SdoTypedResult<Void> result) {
        // Each SDO write in the class passes its result through here. A setter that throws in
        // checkUint16 never reaches this point and leaves the previous lastWrite* values in place.
        boolean ok = result.ok;
        writeIndex = index;
        writeSubIndex = subIndex;
        writeOk = ok;
        if (ok) {
            // Cleared on success so that a stale abort code from an earlier failure never sits
            // beside writeOk = true.
            writeAbortCode = 0L;
        } else {
            // The mask keeps only the low 32 bits as an unsigned value in the long, so a code that
            // arrives as int -1 is stored as 0xFFFFFFFF (4294967295), not -1.
            writeAbortCode = result.abortCode & 0xFFFFFFFFL;
            // The message gives the index as four hex digits and the sub-index as two. It also
            // gives the slave number, the abort code in both hex and decimal, and the working
            // counter from the CoE result.
            LogManager.getInstance().addLog(
                LogManager.LogCategory.ERROR,
                String.format("CiA402 写 0x%04X:%02X 失败 (从站 %d, abort=0x%08X(%d) wkc=%d): 命令/参数未下发到驱动器",
                    index & 0xFFFF, subIndex & 0xFF, slave.SlaveNum, writeAbortCode & 0xFFFFFFFFL, writeAbortCode & 0xFFFFFFFFL, result.wkc));
        }
        return ok;
    }

    /** 构造该从站对应的 CiA402 驱动视图。 */
    public CiA402(Slave slave) { this.slave = slave; }

    /** 所有 SDO 通过 {@code slave.coe()} 访问。 */
    private CoE coe() { return slave.coe(); }

    /** 读失败哨兵检测，按位宽区分以免误判合法值。 */
    public static boolean isReadFailSentinelI16(short value) { return value == READ_FAIL_SENTINEL_I16; }
    /**
     * Each of these checks compares against one width's sentinel only. An Int16 reading of -1
     * therefore does not match the UInt16 marker 65535.
     */
    public static boolean isReadFailSentinelU16(int value)  { return value == READ_FAIL_SENTINEL_U16; }
    public static boolean isReadFailSentinelInt(int value)  { return value == READ_FAIL_SENTINEL_INT; }

    /** 通用快捷检测：short 按 Int16 哨兵；int 按 Int32 或 UInt16 哨兵。 */
    public static boolean isReadFailSentinel(short value) { return isReadFailSentinelI16(value); }
    /**
     * The int overload accepts either sentinel, so it suits both errorCode's masked UInt16 result
     * and Int32 values. Any int equal to 65535 or -1 tests true here.
     */
    public static boolean isReadFailSentinel(int value)   { return value == READ_FAIL_SENTINEL_INT || value == READ_FAIL_SENTINEL_U16; }

    /**
     * uint16 范围检查：拒绝负数和 {@code > 65535} 的值，抛 {@code IllegalArgumentException} 而非静默截断。
     */
    private static short checkUint16(int value, String name) {
        // For example, 70000 or -1 throws here. 40000 passes and is cast to the short -25536,
        // whose 16 bits equal 40000.
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException(name + " 必须在 0-65535 (uint16) 范围内，收到 " + value);
        }
        return (short) value;
    }

    // ========== 控制字操作 ==========

    /** 读取状态字，读失败时返回 0。 */
    public short statusword() {
        // A failed read gives 0, which parseState maps to NotReadyToSwitchOn and every bit test
        // reads as clear. A failure and an all-zero statusword look alike here; tryReadStatusword
        // reports the difference.
        Short v = coe().sdoReadInt16(OD_STATUSWORD, (byte) 0).value;
        return v != null ? v : (short) 0;
    }

    /**
     * 读取控制字，读失败时返回 0。
     */
    public short controlword() {
        // Reads back the control word held by the drive, with the same 0-on-failure rule as
        // statusword.
        Short v = coe().sdoReadInt16(OD_CONTROLWORD, (byte) 0).value;
        return v != null ? v : (short) 0;
    }

    /** 写控制字（0x6040）；返回写入是否成功。 */
    public boolean controlword(short cw) {
        // Shared write path for the command methods below: disableOperation, disable, quickStop,
        // faultReset, newSetpoint, clearNewSetpoint and startHoming. Each of them returns this
        // result.
        return recordWrite(OD_CONTROLWORD, (byte) 0, coe().sdoWriteInt16(OD_CONTROLWORD, (byte) 0, cw));
    }

    // ========== 状态查询 ==========

    /** 从状态字解析当前驱动器状态机状态。 */
    public StateCiA402 stateDrive() { return parseState(statusword()); }

    /** 目标是否已到达（状态字 bit10）。 */
    public boolean targetReached() { return (statusword() & SW_TARGET_REACHED) != 0; }

    /** 驱动器当前是否处于故障状态（状态字 bit3）。 */
    public boolean hasFault() { return (statusword() & SW_FAULT) != 0; }

    /** 驱动器当前是否有警告（状态字 bit7）。 */
    public boolean hasWarning() { return (statusword() & SW_WARNING) != 0; }

    /** 驱动器是否处于远程模式（状态字 bit9）。 */
    public boolean isRemote() { return (statusword() & SW_REMOTE) != 0; }

    /** 当前操作模式（0x6061）；读失败时返回 PP。 */
    public ModeCiA402 operationMode() {
        // Reads the display object 0x6061 rather than the requested mode 0x6060. A failed read and
        // any code that fromValue does not know both come back as PP.
        Byte value = coe().sdoReadInt8(OD_MODES_OF_OPERATION_DISPLAY, (byte) 0).value;
        return value != null ? ModeCiA402.fromValue(value) : ModeCiA402.PP;
    }

    /** 设置目标操作模式（0x6060）；返回写入是否成功。 */
    public boolean operationMode(ModeCiA402 mode) { return recordWrite(OD_MODES_OF_OPERATION, (byte) 0, coe().sdoWriteByte(OD_MODES_OF_OPERATION, (byte) 0, mode.value())); }

    // ========== CiA402 状态机控制 ==========

    /**
     * 由 native 执行的使能序列。
     *
     * @param periodMs 传给 native 的时间参数（毫秒）
     * @return native 使能结果
     */
    public boolean enable(int periodMs) {
        // The whole enable sequence runs inside CalnovexCore, keyed by master index and slave
        // number. No SDO write happens here, so the lastWrite* fields are left unchanged.
        return CalnovexCore.INSTANCE.CiA402_Enable(slave.MasterIndex, slave.SlaveNum, periodMs);
    }

    /** {@link #enable(int)} 的便捷重载，参数为 10 */
    public boolean enable() { return enable(10); }

    /** 关闭操作（写入控制字 {@link #CW_SWITCH_ON}(0x7)）；返回写入是否成功。 */
    public boolean disableOperation() { return controlword(CW_SWITCH_ON); }

    /** 禁用电压（写入控制字 0x0000）；返回写入是否成功。 */
    public boolean disable() { return controlword(CW_DISABLE_VOLTAGE); }

    /** 快速停机（写入控制字 {@link #CW_QUICK_STOP}(0x2)）；返回写入是否成功。 */
    public boolean quickStop() { return controlword(CW_QUICK_STOP); }

    /**
     * 故障复位：先写控制字 {@link #CW_SHUTDOWN}(0x06)，等待 1ms 后写 {@link #CW_FAULT_RESET}(0x86)，
     * 以产生 bit7 上升沿。
     * @return 两步均写入成功返回 {@code true}；等待被中断则返回 {@code false}。
     */
    public boolean faultReset() {
        // Shutdown (0x06) has bit7 clear, so the following 0x86 write turns bit7 from 0 to 1 and
        // forms the rising edge that the reset needs.
        boolean phase1Ok = controlword(CW_SHUTDOWN);
        try {
            // The 1 ms pause keeps the two control word writes apart. The real gap also includes
            // the SDO round trips on either side.
            Thread.sleep(1L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption. The method
            // returns false without sending the reset phase.
            Thread.currentThread().interrupt();
            LogManager.getInstance().addLog(
                    LogManager.LogCategory.ERROR,
                    "CiA402 FaultReset 被中断: 高相位未下发, 故障未复位 (从站 " + slave.SlaveNum + ")");
            return false;
        }
        // The reset phase is sent even if the Shutdown write failed; the return value still
        // reports false in that case.
        boolean phase2Ok = controlword(CW_FAULT_RESET);
        return phase1Ok && phase2Ok;
    }

    // ========== 协议字段读取 ==========

    public int positionActual() {
        // Position actual 0x6064 is a signed Int32. A failed read returns 0, which is also a valid
        // position.
        Integer v = coe().sdoReadInt32(OD_POSITION_ACTUAL, (byte) 0).value;
        return v != null ? v : 0;
    }

    /**
     * velocityActual and torqueActual follow the same pattern: signed reads of 0x606C and 0x6077
     * that return 0 on failure. tryReadTorqueActual reports the failure as a status instead.
     */
    public int velocityActual() {
        Integer v = coe().sdoReadInt32(OD_VELOCITY_ACTUAL, (byte) 0).value;
        return v != null ? v : 0;
    }

    public short torqueActual() {
        Short v = coe().sdoReadInt16(OD_TORQUE_ACTUAL, (byte) 0).value;
        return v != null ? v : 0;
    }

    // ========== 运动参数读写 ==========

    public int targetPosition() {
        // These getters read back the target objects that the setters beside them write. All of
        // them return 0 on a failed read, and each setter reports success through recordWrite.
        Integer v = coe().sdoReadInt32(OD_TARGET_POSITION, (byte) 0).value;
        return v != null ? v : 0;
    }

    public boolean targetPosition(int value) { return recordWrite(OD_TARGET_POSITION, (byte) 0, coe().sdoWriteInt32(OD_TARGET_POSITION, (byte) 0, value)); }

    public int targetVelocity() {
        Integer v = coe().sdoReadInt32(OD_TARGET_VELOCITY, (byte) 0).value;
        return v != null ? v : 0;
    }

    public boolean targetVelocity(int value) { return recordWrite(OD_TARGET_VELOCITY, (byte) 0, coe().sdoWriteInt32(OD_TARGET_VELOCITY, (byte) 0, value)); }

    public short targetTorque() {
        Short v = coe().sdoReadInt16(OD_TARGET_TORQUE, (byte) 0).value;
        return v != null ? v : 0;
    }

    public boolean targetTorque(short value) { return recordWrite(OD_TARGET_TORQUE, (byte) 0, coe().sdoWriteInt16(OD_TARGET_TORQUE, (byte) 0, value)); }

    /**
     * Profile velocity and the acceleration objects below are UInt32. They are carried in a long,
     * so values above 2147483647 stay positive.
     */
    public long profileVelocity() {
        Long v = coe().sdoReadUInt32(OD_PROFILE_VELOCITY, (byte) 0).value;
        return v != null ? v : 0;
    }

    public boolean profileVelocity(long value) { return recordWrite(OD_PROFILE_VELOCITY, (byte) 0, coe().sdoWriteUInt32(OD_PROFILE_VELOCITY, (byte) 0, value)); }

    public long profileAcceleration() {
        Long v = coe().sdoReadUInt32(OD_PROFILE_ACCELERATION, (byte) 0).value;
        return v != null ? v : 0;
    }

    public boolean profileAcceleration(long value) { return recordWrite(OD_PROFILE_ACCELERATION, (byte) 0, coe().sdoWriteUInt32(OD_PROFILE_ACCELERATION, (byte) 0, value)); }

    public long profileDeceleration() {
        Long v = coe().sdoReadUInt32(OD_PROFILE_DECELERATION, (byte) 0).value;
        return v != null ? v : 0;
    }

    public boolean profileDeceleration(long value) { return recordWrite(OD_PROFILE_DECELERATION, (byte) 0, coe().sdoWriteUInt32(OD_PROFILE_DECELERATION, (byte) 0, value)); }

    public long quickStopDeceleration() {
        Long v = coe().sdoReadUInt32(OD_QUICK_STOP_DECELERATION, (byte) 0).value;
        return v != null ? v : 0;
    }

    public boolean quickStopDeceleration(long value) { return recordWrite(OD_QUICK_STOP_DECELERATION, (byte) 0, coe().sdoWriteUInt32(OD_QUICK_STOP_DECELERATION, (byte) 0, value)); }

    // ========== Touch Probe ==========

    /** 配置 touch probe 功能（0x60B8）；返回写入是否成功。 */
    public boolean configureTouchProbe(short mode) { return recordWrite(OD_TOUCH_PROBE_FUNCTION, (byte) 0, coe().sdoWriteInt16(OD_TOUCH_PROBE_FUNCTION, (byte) 0, mode)); }

    /** 读取 touch probe 状态（0x60B9）。 */
    public short touchProbeStatus() {
        // Touch probe status is read as Int16 and not masked, so a set bit15 shows up as a
        // negative short.
        Short v = coe().sdoReadInt16(OD_TOUCH_PROBE_STATUS, (byte) 0).value;
        return v != null ? v : 0;
    }

    /** 读取 touch probe 上升沿位置（0x60BA，Int32）。 */
    public int touchProbePositiveEdge() {
        Integer v = coe().sdoReadInt32(OD_TOUCH_PROBE_POS_EDGE, (byte) 0).value;
        return v != null ? v : 0;
    }

    /** 读取 touch probe 下降沿位置（0x60BB，Int32）。 */
    public int touchProbeNegativeEdge() {
        Integer v = coe().sdoReadInt32(OD_TOUCH_PROBE_NEG_EDGE, (byte) 0).value;
        return v != null ? v : 0;
    }

    // ========== IO ==========

    /**
     * 读 0x60FD 数字输入状态位域；读失败返回 0。
     */
    public int digitalInputs() {
        // 0x60FD is read with the signed Int32 call, so a set input bit31 gives a negative int.
        // tryReadDigitalInputs returns the same bits as an unsigned long.
        Integer v = coe().sdoReadInt32(OD_DIGITAL_INPUTS, (byte) 0).value;
        return v != null ? v : 0;
    }

    /**
     * 读 0x60FE Sub 1（物理输出）；读失败返回 0。
     */
    public int digitalOutputs() {
        // Both the read and the write use sub-index 1, which is the physical-output entry named on
        // the constant.
        Integer v = coe().sdoReadInt32(OD_DIGITAL_OUTPUTS, (byte) 1).value;
        return v != null ? v : 0;
    }

    /** 写 0x60FE Sub 1（物理输出）。 */
    public boolean digitalOutputs(int value) { return recordWrite(OD_DIGITAL_OUTPUTS, (byte) 1, coe().sdoWriteInt32(OD_DIGITAL_OUTPUTS, (byte) 1, value)); }

    // ========== Homing ==========

    public byte homingMethod() {
        // The homing method is read and written as a signed byte at sub-index 0. A failed read
        // returns 0.
        Byte v = coe().sdoReadInt8(OD_HOMING_METHOD, (byte) 0).value;
        return v != null ? v : 0;
    }

    public boolean homingMethod(byte value) { return recordWrite(OD_HOMING_METHOD, (byte) 0, coe().sdoWriteByte(OD_HOMING_METHOD, (byte) 0, value)); }

    public int homeOffset() {
        Integer v = coe().sdoReadInt32(OD_HOME_OFFSET, (byte) 0).value;
        return v != null ? v : 0;
    }

    public boolean homeOffset(int value) { return recordWrite(OD_HOME_OFFSET, (byte) 0, coe().sdoWriteInt32(OD_HOME_OFFSET, (byte) 0, value)); }

    /** 读 0x6099 Sub 1（搜索开关速度，UInt32）。 */
    public long homingSpeedSearch() {
        // 0x6099 is an array: sub-index 1 holds the search-for-switch speed and sub-index 2 the
        // search-for-zero speed. The getter and setter of each pair use the same sub-index.
        Long v = coe().sdoReadUInt32(OD_HOMING_SPEEDS, (byte) 1).value;
        return v != null ? v : 0;
    }

    public boolean homingSpeedSearch(long value) { return recordWrite(OD_HOMING_SPEEDS, (byte) 1, coe().sdoWriteUInt32(OD_HOMING_SPEEDS, (byte) 1, value)); }

    /** 读 0x6099 Sub 2（搜索零点速度，UInt32）。 */
    public long homingSpeedZero() {
        Long v = coe().sdoReadUInt32(OD_HOMING_SPEEDS, (byte) 2).value;
        return v != null ? v : 0;
    }

    public boolean homingSpeedZero(long value) { return recordWrite(OD_HOMING_SPEEDS, (byte) 2, coe().sdoWriteUInt32(OD_HOMING_SPEEDS, (byte) 2, value)); }

    // ========== 补充运动参数 ==========

    /** 读 0x609A 寻零加速度（UInt32）。 */
    public long homingAcceleration() {
        Long v = coe().sdoReadUInt32(OD_HOMING_ACCELERATION, (byte) 0).value;
        return v != null ? v : 0;
    }

    /** 写 0x609A 寻零加速度（UInt32）。 */
    public boolean homingAcceleration(long value) { return recordWrite(OD_HOMING_ACCELERATION, (byte) 0, coe().sdoWriteUInt32(OD_HOMING_ACCELERATION, (byte) 0, value)); }

    /**
     * 读 0x607E 极性（UInt8）。
     */
    public byte polarity() {
        // The object is UInt8, but the byte is returned signed, so a polarity value with bit7 set
        // reads as negative. Mask with 0xFF to get the raw value.
        Byte v = coe().sdoReadInt8(OD_POLARITY, (byte) 0).value;
        return v != null ? v : 0;
    }

    /** 写 0x607E 极性（UInt8）。 */
    public boolean polarity(byte value) { return recordWrite(OD_POLARITY, (byte) 0, coe().sdoWriteByte(OD_POLARITY, (byte) 0, value)); }

    /** 读 0x6086 运动曲线类型（Int16）。 */
    public short motionProfileType() {
        Short v = coe().sdoReadInt16(OD_MOTION_PROFILE_TYPE, (byte) 0).value;
        return v != null ? v : 0;
    }

    /** 写 0x6086 运动曲线类型（Int16）。 */
    public boolean motionProfileType(short value) { return recordWrite(OD_MOTION_PROFILE_TYPE, (byte) 0, coe().sdoWriteInt16(OD_MOTION_PROFILE_TYPE, (byte) 0, value)); }

    /** 读 0x607D Sub 1（位置下限 Int32）。 */
    public int softwarePositionLimitMin() {
        // Both limits live in the 0x607D array: sub-index 1 holds the minimum and sub-index 2 the
        // maximum, for reads and writes alike.
        Integer v = coe().sdoReadInt32(OD_SOFTWARE_POSITION_LIMIT, (byte) 1).value;
        return v != null ? v : 0;
    }

    /** 写 0x607D Sub 1（位置下限 Int32）。 */
    public boolean softwarePositionLimitMin(int value) { return recordWrite(OD_SOFTWARE_POSITION_LIMIT, (byte) 1, coe().sdoWriteInt32(OD_SOFTWARE_POSITION_LIMIT, (byte) 1, value)); }

    /** 读 0x607D Sub 2（位置上限 Int32）。 */
    public int softwarePositionLimitMax() {
        Integer v = coe().sdoReadInt32(OD_SOFTWARE_POSITION_LIMIT, (byte) 2).value;
        return v != null ? v : 0;
    }

    /** 写 0x607D Sub 2（位置上限 Int32）。 */
    public boolean softwarePositionLimitMax(int value) { return recordWrite(OD_SOFTWARE_POSITION_LIMIT, (byte) 2, coe().sdoWriteInt32(OD_SOFTWARE_POSITION_LIMIT, (byte) 2, value)); }

    /** 读 0x6072 最大转矩（UInt16）。 */
    public int maxTorque() {
        // The UInt16 object is read with the Int16 call and widened with & 0xFFFF, so a raw short
        // of -1 comes back as 65535.
        Short v = coe().sdoReadInt16(OD_MAX_TORQUE, (byte) 0).value;
        return v != null ? (v & 0xFFFF) : 0;
    }

    /** 写 0x6072 最大转矩。超出 uint16 范围或负值 → IllegalArgumentException。 */
    public boolean maxTorque(int value) {
        // checkUint16 runs while the arguments are built, before any SDO traffic. An out-of-range
        // value therefore throws without touching the drive or the lastWrite* fields.
        return recordWrite(OD_MAX_TORQUE, (byte) 0,
            coe().sdoWriteInt16(OD_MAX_TORQUE, (byte) 0, checkUint16(value, "maxTorque")));
    }

    /** 读 0x6076 电机额定转矩（UInt32）。 */
    public long motorRatedTorque() {
        Long v = coe().sdoReadUInt32(OD_MOTOR_RATED_TORQUE, (byte) 0).value;
        return v != null ? v : 0;
    }

    /** 写 0x6076 电机额定转矩（UInt32）。 */
    public boolean motorRatedTorque(long value) { return recordWrite(OD_MOTOR_RATED_TORQUE, (byte) 0, coe().sdoWriteUInt32(OD_MOTOR_RATED_TORQUE, (byte) 0, value)); }

    /** 读 0x60B0 偏置位置（Int32）。 */
    public int positionOffset() {
        Integer v = coe().sdoReadInt32(OD_POSITION_OFFSET, (byte) 0).value;
        return v != null ? v : 0;
    }

    /** 写 0x60B0 偏置位置（Int32）。 */
    public boolean positionOffset(int value) { return recordWrite(OD_POSITION_OFFSET, (byte) 0, coe().sdoWriteInt32(OD_POSITION_OFFSET, (byte) 0, value)); }

    /** 读 0x60B1 偏置速度（Int32）。 */
    public int velocityOffset() {
        Integer v = coe().sdoReadInt32(OD_VELOCITY_OFFSET, (byte) 0).value;
        return v != null ? v : 0;
    }

    /** 写 0x60B1 偏置速度（Int32）。 */
    public boolean velocityOffset(int value) { return recordWrite(OD_VELOCITY_OFFSET, (byte) 0, coe().sdoWriteInt32(OD_VELOCITY_OFFSET, (byte) 0, value)); }

    /** 读 0x60B2 偏置转矩（Int16）。 */
    public short torqueOffset() {
        Short v = coe().sdoReadInt16(OD_TORQUE_OFFSET, (byte) 0).value;
        return v != null ? v : 0;
    }

    /** 写 0x60B2 偏置转矩（Int16）。 */
    public boolean torqueOffset(short value) { return recordWrite(OD_TORQUE_OFFSET, (byte) 0, coe().sdoWriteInt16(OD_TORQUE_OFFSET, (byte) 0, value)); }

    /** 读 0x60C2 Sub 1（插补周期值）。 */
    public byte interpolationTimePeriodValue() {
        // Sub 1 and Sub 2 of 0x60C2 together give the interpolation period as a value and an
        // index. Both are plain signed bytes here, with no unit conversion.
        Byte v = coe().sdoReadInt8(OD_INTERPOLATION_TIME_PERIOD, (byte) 1).value;
        return v != null ? v : 0;
    }

    /** 写 0x60C2 Sub 1（插补周期值）。 */
    public boolean interpolationTimePeriodValue(byte value) { return recordWrite(OD_INTERPOLATION_TIME_PERIOD, (byte) 1, coe().sdoWriteByte(OD_INTERPOLATION_TIME_PERIOD, (byte) 1, value)); }

    /** 读 0x60C2 Sub 2（插补周期量纲索引）。 */
    public byte interpolationTimePeriodIndex() {
        Byte v = coe().sdoReadInt8(OD_INTERPOLATION_TIME_PERIOD, (byte) 2).value;
        return v != null ? v : 0;
    }

    /** 写 0x60C2 Sub 2（插补周期量纲索引）。 */
    public boolean interpolationTimePeriodIndex(byte value) { return recordWrite(OD_INTERPOLATION_TIME_PERIOD, (byte) 2, coe().sdoWriteByte(OD_INTERPOLATION_TIME_PERIOD, (byte) 2, value)); }

    // ========== 选项码与转矩限幅 ==========
    // 0x605A~0x605E 为 Int16 选项码，读失败返回 READ_FAIL_SENTINEL_I16。
    // 0x60E0/0x60E1 为 UInt16 转矩限幅。

    /** 读 0x605A 急停选项码。 */
    public short quickStopOptionCode() {
        // Unlike the getters above, the option-code reads return -32768 (READ_FAIL_SENTINEL_I16)
        // on failure instead of 0. Test the result with isReadFailSentinelI16 before using it.
        Short v = coe().sdoReadInt16(OD_QUICK_STOP_OPTION_CODE, (byte) 0).value;
        return v != null ? v : READ_FAIL_SENTINEL_I16; // 读失败哨兵
    }

    /** 写 0x605A 急停选项码。 */
    public boolean quickStopOptionCode(short value) { return recordWrite(OD_QUICK_STOP_OPTION_CODE, (byte) 0, coe().sdoWriteInt16(OD_QUICK_STOP_OPTION_CODE, (byte) 0, value)); }

    /** 读 0x605B 关断选项码。 */
    public short shutdownOptionCode() {
        Short v = coe().sdoReadInt16(OD_SHUTDOWN_OPTION_CODE, (byte) 0).value;
        return v != null ? v : READ_FAIL_SENTINEL_I16; // 读失败哨兵
    }

    /** 写 0x605B 关断选项码。 */
    public boolean shutdownOptionCode(short value) { return recordWrite(OD_SHUTDOWN_OPTION_CODE, (byte) 0, coe().sdoWriteInt16(OD_SHUTDOWN_OPTION_CODE, (byte) 0, value)); }

    /** 读 0x605C 关伺服选项码。 */
    public short disableOperationOptionCode() {
        Short v = coe().sdoReadInt16(OD_DISABLE_OPERATION_OPTION_CODE, (byte) 0).value;
        return v != null ? v : READ_FAIL_SENTINEL_I16; // 读失败哨兵
    }

    /** 写 0x605C 关伺服选项码。 */
    public boolean disableOperationOptionCode(short value) { return recordWrite(OD_DISABLE_OPERATION_OPTION_CODE, (byte) 0, coe().sdoWriteInt16(OD_DISABLE_OPERATION_OPTION_CODE, (byte) 0, value)); }

    /** 读 0x605D 暂停选项码。 */
    public short haltOptionCode() {
        Short v = coe().sdoReadInt16(OD_HALT_OPTION_CODE, (byte) 0).value;
        return v != null ? v : READ_FAIL_SENTINEL_I16; // 读失败哨兵
    }

    /** 写 0x605D 暂停选项码。 */
    public boolean haltOptionCode(short value) { return recordWrite(OD_HALT_OPTION_CODE, (byte) 0, coe().sdoWriteInt16(OD_HALT_OPTION_CODE, (byte) 0, value)); }

    /** 读 0x605E 故障反应选项码。 */
    public short faultReactionOptionCode() {
        Short v = coe().sdoReadInt16(OD_FAULT_REACTION_OPTION_CODE, (byte) 0).value;
        return v != null ? v : READ_FAIL_SENTINEL_I16; // 读失败哨兵
    }

    /** 写 0x605E 故障反应选项码。 */
    public boolean faultReactionOptionCode(short value) { return recordWrite(OD_FAULT_REACTION_OPTION_CODE, (byte) 0, coe().sdoWriteInt16(OD_FAULT_REACTION_OPTION_CODE, (byte) 0, value)); }

    /** 读 0x60E0 正向转矩限幅（UInt16）。 */
    public int positiveTorqueLimit() {
        // The torque limits use the same unsigned widening as maxTorque. Their setters name the
        // argument permyriad and apply the same 0 to 65535 range check.
        Short v = coe().sdoReadInt16(OD_POSITIVE_TORQUE_LIMIT, (byte) 0).value;
        return v != null ? (v & 0xFFFF) : 0;
    }

    /** 写 0x60E0 正向转矩限幅。超出 uint16 范围或负值 → IllegalArgumentException。 */
    public boolean positiveTorqueLimit(int permyriad) {
        return recordWrite(OD_POSITIVE_TORQUE_LIMIT, (byte) 0,
            coe().sdoWriteInt16(OD_POSITIVE_TORQUE_LIMIT, (byte) 0, checkUint16(permyriad, "positiveTorqueLimit")));
    }

    /** 读 0x60E1 负向转矩限幅。 */
    public int negativeTorqueLimit() {
        Short v = coe().sdoReadInt16(OD_NEGATIVE_TORQUE_LIMIT, (byte) 0).value;
        return v != null ? (v & 0xFFFF) : 0;
    }

    /** 写 0x60E1 负向转矩限幅。超出 uint16 范围或负值 → IllegalArgumentException。 */
    public boolean negativeTorqueLimit(int permyriad) {
        return recordWrite(OD_NEGATIVE_TORQUE_LIMIT, (byte) 0,
            coe().sdoWriteInt16(OD_NEGATIVE_TORQUE_LIMIT, (byte) 0, checkUint16(permyriad, "negativeTorqueLimit")));
    }

    /**
     * 读 0x60E3 支持的 homing 方法数组。Array {Sub 0 = 数量, entry 1..n = 逐项}。
     *
     * @return 支持方法列表；任一 SDO 失败 → {@code null}。
     */
    public byte[] supportedHomingMethods() {
        // The count is taken as unsigned through & 0xFF, so a raw byte of -1 means 255 entries and
        // 255 further SDO reads.
        try {
            Byte count = coe().sdoReadInt8(OD_SUPPORTED_HOMING_METHODS, (byte) 0).value;
            if (count == null) return null;
            // An empty array means the drive reports no methods, while null means a read failed or
            // threw. Callers must handle both.
            if (count == 0) return new byte[0];
            byte[] result = new byte[count & 0xFF];
            for (int i = 1; i <= (count & 0xFF); i++) {
                Byte item = coe().sdoReadInt8(OD_SUPPORTED_HOMING_METHODS, (byte) i).value;
                // Any failed entry discards the items already read, so the method never returns a
                // partial list.
                if (item == null) return null; // 任一 sub 失败 → 整体 null
                result[i - 1] = item;
            }
            return result;
        } catch (Exception e) { return null; }
    }

    // ========== 通讯与诊断对象 ==========

    /**
     * 读 0x1003 Pre-defined Error Field 历史队列，最多 32 条。
     *
     * @return 长度为 Sub 0 报告的条目数（上限 32）；任一 SDO 失败 → {@code null}。
     */
    public long[] predefinedErrorHistoryOrNull() {
        // 32 is the default cap passed to the overload, which reads at most that many entries
        // however many Sub 0 reports.
        return predefinedErrorHistoryOrNull(32);
    }

    /**
     * 读 0x1003，由调用方提供条目上限。Sub 0 按 UInt8 读取数量，Sub n 按 UInt32 读取。只读，不修改驱动。
     */
    public long[] predefinedErrorHistoryOrNull(int capacity) {
        // The lambda adapts readObject to SdoLongReader. Sub 0 is decoded from one byte as UInt8,
        // every other sub-index from four bytes as UInt32, and any status other than Success
        // becomes null.
        return readErrorHistory(capacity, (index, subIndex) -> {
            boolean unsigned8 = subIndex == 0;
            CiA402ReadResult<Long> result = readObject(index, subIndex, unsigned8 ? 1 : 4,
                data -> unsigned8 ? (long) (data[0] & 0xFF)
                                  : ValueCodec.extractU64OrNull(data, 0, 32));
            // Because this goes through readObject, each entry read overwrites the lastRead*
            // fields. After the call they describe the last sub-index fetched.
            return result.isOk() ? result.value : null;
        });
    }

    /**
     * The link between readErrorHistory and the SDO layer; a null return signals a failed read.
     */
    @FunctionalInterface
    interface SdoLongReader {
        Long read(short index, byte subIndex);
    }

    /**
     * Takes the reader as a parameter and has no link to a slave of its own, so the counting and
     * capping logic can run against any reader.
     */
    static long[] readErrorHistory(int capacity, SdoLongReader reader) {
        // A capacity of 0 or below returns null before any read is made, the same value a failed
        // read produces.
        if (capacity <= 0) return null;
        Long count = reader.read(OD_PREDEFINED_ERROR_FIELD, (byte) 0);
        if (count == null) return null;
        // A reported count of zero gives an empty array, not null.
        if (count.longValue() == 0L) return new long[0];
        // Entries are capped by capacity. With count 40 and capacity 32, n is 32 and sub-indices 1
        // to 32 are read; with count 5, n is 5.
        int n = (int) Math.min(count.longValue(), capacity);
        long[] result = new long[n];
        for (int i = 0; i < n; i++) {
            // With the UInt8 count from predefinedErrorHistoryOrNull, n is at most 255, and the
            // cast (byte) 255 keeps the same eight bits as the sub-index.
            Long item = reader.read(OD_PREDEFINED_ERROR_FIELD, (byte) (i + 1));
            // One failed entry makes the whole result null.
            if (item == null) return null;
            result[i] = item;
        }
        return result;
    }

    /** 读 0x603E TxPDO 数据无效标志；读失败或异常返回 {@code false}。 */
    public boolean txPdoDataInvalid() {
        // Both a failed read and any exception from the CoE layer give false, so false also means
        // the flag could not be read.
        try {
            Byte v = coe().sdoReadInt8(OD_TXPDO_DATA_INVALID, (byte) 0).value;
            return v != null && v != 0;
        } catch (Exception e) { return false; }
    }

    /** 读 0x60D9 Sub 1 同步设置（UInt16）。 */
    public int synchronizationSettings() {
        Short v = coe().sdoReadInt16(OD_SYNCHRONIZATION_SETTINGS, (byte) 1).value;
        return v != null ? (v & 0xFFFF) : 0;
    }

    /** 写 0x60D9 Sub 1 同步设置。超出 uint16 范围或负值 → IllegalArgumentException。 */
    public boolean synchronizationSettings(int value) {
        return recordWrite(OD_SYNCHRONIZATION_SETTINGS, (byte) 1,
            coe().sdoWriteInt16(OD_SYNCHRONIZATION_SETTINGS, (byte) 1, checkUint16(value, "synchronizationSettings")));
    }

    /** 读 0x60DA 同步状态（UInt16）。 */
    public int driveSyncStatus() {
        Short v = coe().sdoReadInt16(OD_DRIVE_SYNC_STATUS, (byte) 0).value;
        return v != null ? (v & 0xFFFF) : 0;
    }

    // ========== 自定义对象读取 ==========

    /**
     * 读取整数类型的对象（i8/i16/i32/u8/u16/u32），返回 {@link Number}；
     * null 表示读不到（typeStr 不识别或 SDO 读失败）。
     */
    public Number readAttribute(short index, byte subIndex, String typeStr) {
        // typeStr must match one of the six keys exactly, including case. A null typeStr throws
        // NullPointerException from the string switch; any other text returns null.
        switch (typeStr) {
            /** 8-bit */
            case "i8":  return coe().sdoReadInt8(index, subIndex).value;
            // Unsigned keys are widened to Integer with a mask, so byte -1 read as u8 gives 255.
            // Signed keys return the boxed value from CoE, so the Number subclass depends on the
            // key.
            case "u8":  { Byte b = coe().sdoReadInt8(index, subIndex).value;
                          return b != null ? Integer.valueOf(b & 0xFF) : null; }
            /** 16-bit */
            case "i16": return coe().sdoReadInt16(index, subIndex).value;
            case "u16": { Short s = coe().sdoReadInt16(index, subIndex).value;
                          return s != null ? Integer.valueOf(s & 0xFFFF) : null; }
            /** 32-bit */
            case "i32": return coe().sdoReadInt32(index, subIndex).value;
            // u32 returns the Long from sdoReadUInt32, unlike u8 and u16, which return Integer.
            case "u32": return coe().sdoReadUInt32(index, subIndex).value;
            default:    return null;
        }
    }

    public Number readAttribute(short index, String typeStr) { return readAttribute(index, (byte) 0, typeStr); }

    // ========== 能力探测型读取 ==========

    /**
     * 扩展对象读取的结果状态。
     * <p>{@code Success} 表示读到合法值；{@code NotSupported} 表示从站返回表示对象/子索引不存在类的 abort，
     * 属能力缺位而非链路故障；{@code ReadFailed} 表示其它失败（超时、协议错误、长度不足等）。</p>
     */
    public enum CiA402ReadStatus {
        /** 尚未发起过 typed 读。 */
        NotAttempted,
        /** 读成功，{@link CiA402ReadResult#value} 合法。 */
        Success,
        /** 从站不支持该索引/子索引。 */
        NotSupported,
        /** 其它读失败（超时 / 协议错误 / 长度不足）。 */
        ReadFailed
    }

    /**
     * typed 读结果：携带类型化 value、状态码、原始 abort code。
     * <p>{@code value} 在 status 非 Success 时为 {@code null}；调用方须先检查 {@link #isOk()}。
     * {@code abortCode} 为从站返回的 abort code，无则为 0。</p>
     */
    public static final class CiA402ReadResult<T> {
        /**
         * value is null unless status is Success. abortCode is the masked 32-bit abort from
         * readObject, and 0 when the slave sent none.
         */
        public final T value;
        public final CiA402ReadStatus status;
        public final long abortCode;

        public CiA402ReadResult(T value, CiA402ReadStatus status, long abortCode) {
            this.value = value;
            this.status = status;
            this.abortCode = abortCode;
        }

        public boolean isOk() { return status == CiA402ReadStatus.Success; }
        public boolean isNotSupported() { return status == CiA402ReadStatus.NotSupported; }

        /**
         * Prints only the value on success. Otherwise it prints the status name, adding the abort
         * code in hex and decimal when one was received.
         */
        @Override public String toString() {
            if (status == CiA402ReadStatus.Success) return String.valueOf(value);
            return abortCode != 0
                ? String.format("<%s abort=0x%08X(%d)>", status, abortCode, abortCode)
                : String.format("<%s>", status);
        }
    }

    /** 由 abort code 分类；仅 0x06020000/0x06090011/0x06090012 判为 NotSupported，其余一律判为 ReadFailed。 */
    private static CiA402ReadStatus classifyAbort(long abortCode) {
        // Only these three codes count as a missing object or sub-index; every other abort becomes
        // ReadFailed.
        if (abortCode == 0x06020000L        // 对象不存在
         || abortCode == 0x06090011L        // Subindex does not exist
         || abortCode == 0x06090012L) {
            return CiA402ReadStatus.NotSupported;
        }
        return CiA402ReadStatus.ReadFailed;
    }

    /**
     * Decodes the first 16 bits as unsigned, so bytes that give 0xFFFF become 65535. A null from
     * ValueCodec passes through as null.
     */
    private static Integer decodeUnsigned16(byte[] data) {
        Long v = ValueCodec.extractU64OrNull(data, 0, 16);
        return v == null ? null : Integer.valueOf(v.intValue());
    }

    /**
     * Decodes the same 16 bits as signed, so 0xFFFF becomes -1.
     */
    private static Short decodeSigned16(byte[] data) {
        Long v = ValueCodec.extractI64OrNull(data, 0, 16);
        return v == null ? null : Short.valueOf(v.shortValue());
    }

    /** {@code minLen} 为解码所需的最小字节数，短报文走 {@link CiA402ReadStatus#ReadFailed}。 */
    private <T> CiA402ReadResult<T> readObject(short index, byte sub, int minLen,
                                               Function<byte[], T> decoder) {
        // status has no default value: every branch below assigns it, including the catch.
        CiA402ReadStatus status;
        long abort = 0;
        T value = null;
        try {
            CoE.SdoReadResult rr = coe().sdoRead(index, sub);
            byte[] d = rr.data;
            // A short payload counts as a failure even when the slave answered. For a UInt32 read
            // with minLen 4, two returned bytes give ReadFailed.
            if (d == null || d.length < minLen) {
                // data=null 且 abortCode 非零 → 按 abort 分类；否则（无 abort 或长度不足）→ ReadFailed。
                abort = rr.abortCode & 0xFFFFFFFFL;
                // Abort codes are sorted only when no data came back. Data null with abort
                // 0x06020000 gives NotSupported; data null with abort 0 gives ReadFailed.
                status = d != null ? CiA402ReadStatus.ReadFailed
                      : (abort != 0 ? classifyAbort(abort) : CiA402ReadStatus.ReadFailed);
            } else {
                value = decoder.apply(d);
                status = CiA402ReadStatus.Success;
            }
        } catch (Exception e) {
            // An exception leaves abort at 0 and value null, so neither the result nor
            // lastReadAbortCode carries an abort code.
            status = CiA402ReadStatus.ReadFailed;
        }
        // These four fields are written after every typed read, whether it succeeded or not. They
        // describe only the most recent readObject call, including calls made by
        // predefinedErrorHistoryOrNull.
        lastReadIndex = index;
        lastReadSubIndex = sub;
        lastReadStatus = status;
        lastReadAbortCode = abort;
        return new CiA402ReadResult<>(value, status, abort);
    }

    /**
     * typed 读 u32 对象，按 abort code 区分能力缺位（NotSupported）和其它失败（ReadFailed）。
     */
    public CiA402ReadResult<Long> tryReadObjectU32(short index, byte sub) {
        // Four bytes are required. Decoding the low 32 bits into a long keeps a value such as
        // 0xFFFFFFFF positive (4294967295).
        return readObject(index, sub, 4, d -> ValueCodec.extractU64OrNull(d, 0, 32));
    }

    /**
     * typed 读 {@code 0x6061 ModesOfOperationDisplay}（Int8 → {@link ModeCiA402}）。
     */
    public CiA402ReadResult<ModeCiA402> tryReadOperationModeDisplay() {
        // Needs one byte. The raw signed byte is kept and mapped to ModeCiA402 after the read.
        CiA402ReadResult<Byte> rr = readObject(OD_MODES_OF_OPERATION_DISPLAY, (byte) 0, 1,
            d -> d[0]);
        // fromValue maps unknown codes to PP, so a successful read of an unlisted mode appears as
        // PP, not null.
        ModeCiA402 value = rr.value != null ? ModeCiA402.fromValue(rr.value) : null;
        return new CiA402ReadResult<>(value, rr.status, rr.abortCode);
    }

    /** typed 读 {@code 0x6502 SupportedDriveModes}。 */
    public CiA402ReadResult<Long> tryReadSupportedDriveModes() {
        return tryReadObjectU32(OD_SUPPORTED_DRIVE_MODES, (byte) 0);
    }

    // ========== 扩展读取 ==========

    /**
     * 读 0x603F Error Code (UInt16)。
     * <p>读失败返回哨兵 {@link #READ_FAIL_SENTINEL_U16}(0xFFFF)。</p>
     */
    public int errorCode() {
        Short v = coe().sdoReadInt16(OD_ERROR_CODE, (byte) 0).value;
        return v != null ? (v & 0xFFFF) : READ_FAIL_SENTINEL_U16;
    }

    /** typed 读 0x603F Error Code (UInt16)。 */
    public CiA402ReadResult<Integer> tryReadErrorCode() {
        // errorCode returns the 0xFFFF sentinel on failure. This version returns the status
        // instead and requires two bytes.
        return readObject(OD_ERROR_CODE, (byte) 0, 2, CiA402::decodeUnsigned16);
    }

    /** typed 读 0x60FD 数字输入 (UInt32)。 */
    public CiA402ReadResult<Long> tryReadDigitalInputs() {
        return tryReadObjectU32(OD_DIGITAL_INPUTS, (byte) 0);
    }

    /** typed 读 0x6077 实际转矩 (Int16)。 */
    public CiA402ReadResult<Short> tryReadTorqueActual() {
        return readObject(OD_TORQUE_ACTUAL, (byte) 0, 2, CiA402::decodeSigned16);
    }

    /** typed 读 0x6041 状态字 (UInt16)。 */
    public CiA402ReadResult<Integer> tryReadStatusword() {
        return readObject(OD_STATUSWORD, (byte) 0, 2, CiA402::decodeUnsigned16);
    }

    /** typed 读 {@link #OD_DRIVE_DATA} 指定子索引 (UInt32)。 */
    public CiA402ReadResult<Long> tryReadDriveData(byte subIndex) {
        // The sub-index is passed straight through. A sub-index the drive lacks shows as
        // NotSupported only when the drive aborts with one of the codes classifyAbort lists.
        return tryReadObjectU32(OD_DRIVE_DATA, subIndex);
    }

    /** 0x6502 SupportedDriveModes 是否可读。 */
    public boolean supportedDriveModesReadable() {
        // Makes a real SDO read on each call and, like every typed read, updates the lastRead*
        // fields.
        return tryReadSupportedDriveModes().isOk();
    }

    /**
     * 写目标位置后写控制字 0x1F（bit4 NewSetpoint）；{@code immediate} 为 true 时额外置 bit5。
     * @return 两次写入均成功返回 {@code true}
     */
    public boolean newSetpoint(int targetPos, boolean immediate) {
        // The target position is written before the control word, so it is already in place when
        // bit4 is set. A failed position write does not stop the control word write.
        boolean posOk = targetPosition(targetPos);
        // 0x001F = CW_ENABLE_OPERATION (0x0F) | bit4 (0x10). With immediate set, it becomes
        // 0x003F.
        short cw = 0x001F;                          // Enable Operation + bit4 NewSetpoint
        // With immediate, the word becomes 0x003F, which sets bit5 as well.
        if (immediate) cw |= 0x0020;                // bit5
        // clearNewSetpoint later writes 0x000F, which clears bit4 and bit5 again while keeping
        // Enable Operation.
        boolean cwOk = controlword(cw);
        return posOk && cwOk;
    }

    /** 清 NewSetpoint bit（写控制字 0x000F） */
    public boolean clearNewSetpoint() {
        return controlword(CW_ENABLE_OPERATION);
    }

    /** 写控制字 0x001F（bit4=1），启动寻零流程 */
    public boolean startHoming() {
        // This is the same 0x001F that newSetpoint sends. It acts as a homing start only while the
        // drive is in HM mode, which is set through operationMode.
        return controlword((short) 0x001F);
    }

    /** 寻零完成 —— 状态字 bit 12 */
    public boolean homingAttained() {
        // Bits 12 and 13 are mode-specific, so these two tests mean homing attained and homing
        // error only while the drive runs in HM mode.
        return (statusword() & SW_OP_MODE_SPECIFIC_1) != 0;
    }

    /** 寻零错误 —— 状态字 bit 13 */
    public boolean homingError() {
        return (statusword() & SW_OP_MODE_SPECIFIC_2) != 0;
    }

    // ========== 辅助方法 ==========

    /** 读取 0x6502 SupportedDriveModes (UInt32 bitmap)；读失败返回 0。 */
    public long supportedDriveModes() {
        // A failed read gives 0, and isModeSupported then answers false for every mode.
        Long v = coe().sdoReadUInt32(OD_SUPPORTED_DRIVE_MODES, (byte) 0).value;
        return v != null ? v : 0L;
    }

    /**
     * 判断指定操作模式是否被驱动器支持（通过 0x6502 bitmap 查询）。
     * <p>映射：PP → bit0；VL → bit1；PV → bit2；PT → bit3；HM → bit5；IP → bit6；
     * CSP → bit7；CSV → bit8；CST → bit9；CSTCA → bit10。</p>
     */
    public boolean isModeSupported(ModeCiA402 mode) {
        long bitmap = supportedDriveModes();
        int bit;
        // For example, a bitmap of 0x00A5 has bits 0, 2, 5 and 7 set, which gives true for PP, PV,
        // HM and CSP and false for the rest.
        switch (mode) {
            case PP:    bit = 0; break;
            case VL:    bit = 1; break;
            case PV:    bit = 2; break;
            case PT:    bit = 3; break;
            case HM:    bit = 5; break;
            case IP:    bit = 6; break;
            case CSP:   bit = 7; break;
            case CSV:   bit = 8; break;
            case CST:   bit = 9; break;
            case CSTCA: bit = 10; break;
            // The default branch is needed so that bit is definitely assigned before use, even
            // though all ten ModeCiA402 constants have their own case.
            default: return false;
        }
        // 1L keeps the shift in long arithmetic; for CSTCA, bit 10 gives the mask 0x400.
        return (bitmap & (1L << bit)) != 0;
    }

    /** 上一次 typed 读的状态与位置。 */
    private volatile CiA402ReadStatus lastReadStatus = CiA402ReadStatus.NotAttempted;
    /**
     * These hold NotAttempted and zeros until the first readObject call. They are written together
     * at the end of readObject, but each is volatile on its own.
     */
    private volatile long lastReadAbortCode = 0;
    private volatile short lastReadIndex = 0;
    private volatile byte lastReadSubIndex = 0;

    /** 上一次 typed 读的状态码。 */
    public CiA402ReadStatus lastReadStatus() { return lastReadStatus; }

    /** 上一次 typed 读的 abort code。 */
    public long lastReadAbortCode() { return lastReadAbortCode; }

    /** 上一次 typed 读命中的 (index, subIndex)，便于调用方诊断。 */
    public short lastReadIndex() { return lastReadIndex; }
    public byte lastReadSubIndex() { return lastReadSubIndex; }

    // ========== PDO 映射缓存 ==========

    /** 0x1C12 (RxPDO 分配) */
    public static final short OD_RXPDO_ASSIGN = (short) 0x1C12;

    /** 0x1C13 (TxPDO 分配) */
    public static final short OD_TXPDO_ASSIGN = (short) 0x1C13;

    /**
     * PDO 映射偏移缓存（对象索引 → 字节偏移），由 {@link #initializePdoOffsets()} 扫描写入。
     */
    private volatile Map<Short, Integer> rxPdoOffsets = Collections.emptyMap();
    /**
     * Both maps are replaced as whole references and never changed in place once published, so a
     * reader holding one reference always sees a fixed map.
     */
    private volatile Map<Short, Integer> txPdoOffsets = Collections.emptyMap();
    /** Rx 与 Tx 两个方向均扫描成功后为 {@code true} */
    private volatile boolean pdoReady = false;

    /**
     * 扫描 Rx/Tx 两个方向的 PDO 偏移并写入缓存；扫描前先清 CoE 的 NotPresent 缓存。
     */
    public void initializePdoOffsets() {
        // A failure to clear the cache is logged at DEBUG, and the scan goes on regardless.
        try {
            coe().resetNotPresentCache();
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                "[CiA402] 从站 " + slave.SlaveNum + " 重扫前清 NotPresent 缓存失败: "
                + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        // LinkedHashMap keeps entries in the unsigned index order in which scanPdoMapping inserts
        // them.
        Map<Short, Integer> rx = new LinkedHashMap<>();
        Map<Short, Integer> tx = new LinkedHashMap<>();
        // Both directions are scanned even if the first fails, and each map is published with
        // whatever it got. pdoOffset can then still answer for the direction that succeeded, while
        // pdoInitialized reports false.
        boolean rxOk = scanPdoMapping(0, rx);
        boolean txOk = scanPdoMapping(1, tx);
        rxPdoOffsets = Collections.unmodifiableMap(rx);
        txPdoOffsets = Collections.unmodifiableMap(tx);
        pdoReady = rxOk && txOk;
        if (!pdoReady) {
            // The warning reports how many objects each direction found, so a refused direction
            // shows 0 there.
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                "CiA402 PDO 映射扫描失败 (从站 %d): native 查询被拒, 本方向不产出偏移 "
                + "(rx=%d, tx=%d)", slave.SlaveNum, rx.size(), tx.size()));
        }
    }

    /** 重置全部 PDO 映射缓存。*/
    public void resetPdoOffsets() {
        // After this, pdoOffset returns -1 for every index and pdoMappedObjectCount returns 0
        // until initializePdoOffsets runs again.
        pdoReady = false;
        rxPdoOffsets = Collections.emptyMap();
        txPdoOffsets = Collections.emptyMap();
    }

    /** 是否已成功完成 PDO 映射扫描。 */
    public boolean pdoInitialized() {
        return pdoReady;
    }

    /** 取指定对象的 PDO 偏移；未映射返回 -1。 */
    public int pdoOffset(short pdoIndex, boolean isTx) {
        // isTx picks the map, and the key is the object index as a short. For example,
        // pdoOffset(OD_STATUSWORD, true) gives the statusword's byte offset in the Tx image, or -1
        // if it is not mapped.
        Integer off = (isTx ? txPdoOffsets : rxPdoOffsets).get(pdoIndex);
        return off != null ? off : -1;
    }

    /** 本从站映射的对象数（Rx + Tx），诊断用。 */
    public int pdoMappedObjectCount() {
        return rxPdoOffsets.size() + txPdoOffsets.size();
    }

    /**
     * 通过 native 一次查询指定方向的全部对象偏移，写入 {@code out}。
     *
     * @param direction 0=RxPDO, 1=TxPDO
     * @return native 查询被拒时 {@code false}；0 个对象仍返回 {@code true} 并记 WARNING
     */
    private boolean scanPdoMapping(int direction, Map<Short, Integer> out) {
        // The query covers every 16-bit index at once, with index i at position i. The (short)
        // cast turns 0x8000 to 0xFFFF into negative keys, and CalnovexCore fills offsets in place.
        final int MAX_OBJS = 0x10000;
        short[] indices = new short[MAX_OBJS];
        int[] offsets = new int[MAX_OBJS];
        for (int i = 0; i < MAX_OBJS; i++) indices[i] = (short) i;
        // Only a negative return is treated as a refusal; any other value counts as success and is
        // not used further.
        int ret = CalnovexCore.INSTANCE.GetPdoOffsets(slave.MasterIndex, slave.SlaveNum, direction, indices, offsets, MAX_OBJS);
        if (ret < 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                "CiA402 PDO 偏移查询被拒 (从站 %d, direction=%d, native 返回 %d)",
                slave.SlaveNum, direction, ret));
            return false;
        }
        for (int i = 0; i < MAX_OBJS; i++) {
            // A negative offset marks an index that is not mapped. 0 is a real offset, the first
            // byte of the image.
            if (offsets[i] >= 0) out.put(indices[i], offsets[i]);
        }
        // An empty result still returns true. The warning names the first default PDO from
        // Startup, or 0x0000 when Startup lists none.
        if (out.isEmpty()) {
            List<Short> pdoIndices = Startup.defaultPdoIndices(slave.MasterIndex, slave.SlaveNum, direction);
            short defaultPdo = pdoIndices.isEmpty() ? (short) 0 : pdoIndices.get(0);
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                "CiA402 PDO 映射扫描 0 个对象 (从站 %d, direction=%d, 映射来源 PDO 0x%04X)",
                slave.SlaveNum, direction, defaultPdo & 0xFFFF));
        }
        return true;
    }

    /** 由状态字解析 CiA402 状态机状态。 */
    public static StateCiA402 parseState(short sw) {
        // The fault bit is checked first because it takes priority over the other state bits.
        if ((sw & SW_FAULT) != 0) {
            // With the fault bit set, all four low bits at 1 mean fault reaction active: sw 0x000F
            // gives FaultReactionActive and 0x0008 gives Fault.
            if ((sw & 0x000F) == 0x000F) {
                return StateCiA402.FaultReactionActive;
            }
            return StateCiA402.Fault;
        }
        // 0x6F keeps bits 0 to 3, 5 and 6 and drops bit 4 and the high byte. For example, sw
        // 0x0637 masks to 0x27, giving OperationEnabled, and sw 0x0250 masks to 0x40, giving
        // SwitchOnDisabled.
        switch (sw & 0x6F) {
            case 0x00: return StateCiA402.NotReadyToSwitchOn;
            case 0x20: return StateCiA402.NotReadyToSwitchOn;
            // Bits 0 to 2 set with bit5 clear mean quick stop active; the same bits with bit5 set
            // (0x27) mean operation enabled.
            case 0x07: return StateCiA402.QuickStopActive;
            case 0x21: return StateCiA402.ReadyToSwitchOn;
            case 0x23: return StateCiA402.SwitchedOn;
            case 0x27: return StateCiA402.OperationEnabled;
            case 0x40: return StateCiA402.SwitchOnDisabled;
            case 0x60: return StateCiA402.SwitchOnDisabled;
            // Any pattern outside the eight listed, such as 0x01, gives Unknown.
            default:   return StateCiA402.Unknown;
        }
    }

    /**
     * Makes two SDO reads, so printing this object touches the bus. Any exception is caught and
     * turned into a fixed fallback text.
     */
    @Override
    public String toString() {
        try {
            short sw = statusword();
            StateCiA402 state = parseState(sw);
            ModeCiA402 mode = operationMode();
            return String.format("从站 %d: CiA402 [%s, 模式=%s, SW=0x%04X]", slave.SlaveNum,
                    state, mode, sw & 0xFFFF);
        } catch (Exception e) {
            return "从站 " + slave.SlaveNum + ": CiA402 (读取失败)";
        }
    }

    /** CiA402 驱动器状态机状态。 */
    public enum StateCiA402 {
        /**
         * The numbers are this enum's own codes; Unknown uses 99 to keep it apart from 0 to 7.
         */
        NotReadyToSwitchOn(0),
        SwitchOnDisabled(1),
        ReadyToSwitchOn(2),
        SwitchedOn(3),
        OperationEnabled(4),
        QuickStopActive(5),
        FaultReactionActive(6),
        Fault(7),
        Unknown(99);

        private final int value;

        StateCiA402(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches all nine constants in turn; any other number gives Unknown.
         */
        public static StateCiA402 fromValue(int value) {
            for (StateCiA402 state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return Unknown;
        }
    }

    /** CiA402 操作模式（0x6060/0x6061 取值）。 */
    public enum ModeCiA402 {
        /**
         * Each constant carries the byte written to 0x6060 and compared with 0x6061. No constant
         * has the value 5.
         */
        PP(1),
        VL(2),
        PV(3),
        PT(4),
        HM(6),
        IP(7),
        CSP(8),
        CSV(9),
        CST(10),
        CSTCA(11);

        private final byte value;

        ModeCiA402(int value) {
            // Stored as a byte to match sdoWriteByte and the Int8 read in operationMode.
            this.value = (byte) value;
        }

        public byte value() {
            return value;
        }

        /** 未知取值返回 PP。 */
        public static ModeCiA402 fromValue(byte value) {
            // Any byte without a constant, including 0 and 5, falls back to PP, the same result
            // operationMode gives on a failed read.
            for (ModeCiA402 mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return PP;
        }
    }

}
