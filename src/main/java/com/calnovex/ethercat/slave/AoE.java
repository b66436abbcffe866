package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.IMailboxProtocol;
import com.calnovex.ethercat.abstractions.MailboxStatistics;
import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.utils.Help;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * AoE 邮箱协议实现（IMailboxProtocol）
 */
public class AoE implements IMailboxProtocol {

    final short amsPort;
    final short slaveAddress;
    private final CalnovexCore core;

    /** 默认超时 */
    private static final int DEFAULT_TIMEOUT_MS = 500000;

    /** AoE 协议类型标识 */
    private static final byte PROTOCOL_TYPE = 0x01;

    /** AoE 协议支持标志 */
    private static final int SUPPORT_FLAG = 0x01;

    /**
     * 构造 AoE 协议实例
     * 
     * @param amsPort AMS 端口
     * @param slaveAddress 从站本地地址
     */
    public AoE(short amsPort, short slaveAddress) {
        this.amsPort = amsPort;
        this.slaveAddress = slaveAddress;
        // All instances share the single core, and every call is addressed only by amsPort and
        // slaveAddress.
        this.core = CalnovexCore.INSTANCE;
    }

    // ==================== IMailboxProtocol 接口实现 ====================

    /** 最后一次操作的状态 */
    private volatile MailboxStatus lastStatus = MailboxStatus.PENDING;

    /** 最后一次操作的错误码 */
    private volatile long lastErrorCode = 0;

    /** 邮箱统计里上一次 ADS 错误的时间，用来分辨失败是否带来新的错误码 */
    private volatile long lastErrorTimeUs = 0;

    @Override
    public byte getProtocolType() {
        return PROTOCOL_TYPE;
    }

    @Override
    public String getProtocolName() {
        return "AoE";
    }

    @Override
    public boolean isSupported() {
        try {
            // 检查从站邮箱协议支持标志
            int protocols = core.GetSlaveMailboxProto(amsPort, slaveAddress);
            return (protocols & SUPPORT_FLAG) != 0;
        } catch (Throwable e) {
            // 查询失败时视为支持
            return true;
        }
    }

    @Override
    public MailboxStatus getLastStatus() {
        return lastStatus;
    }

    @Override
    public long getLastErrorCode() {
        return lastErrorCode;
    }

    @Override
    public MailboxStatistics getStatistics() {
        return MailboxStatistics.fetch(amsPort, slaveAddress, getProtocolType());
    }

    @Override
    public void resetStatistics() {
        // Clears the shared counters kept for this port, slave and protocol type, then resets the
        // local status to its initial values.
        MailboxStatistics.reset(amsPort, slaveAddress, getProtocolType());
        lastStatus = MailboxStatus.PENDING;
        lastErrorCode = 0;
    }

    /**
     * 记录一次操作的结果。失败时错误码取邮箱统计里新记下的 ADS 错误码；调用没有到达从站（统计里没有新错误）时为 0。
     */
    private boolean record(boolean ok) {
        MailboxStatistics stats = ok ? null : getStatistics();
        boolean newError = stats != null && stats.lastErrorTimeUs != lastErrorTimeUs;
        if (newError) lastErrorTimeUs = stats.lastErrorTimeUs;
        lastStatus = ok ? MailboxStatus.SUCCESS : MailboxStatus.MAILBOX_ERROR;
        lastErrorCode = newError ? stats.lastErrorCode & 0xFFFFFFFFL : 0;
        return ok;
    }

    // ==================== 读写 ====================

    /**
     * 读写数据（核心方法）
     *
     * @param indexGroup 索引组
     * @param indexOffset 索引偏移
     * @param readLength 读取长度
     * @param writeData 写入数据（可为 null，表示纯读模式）
     * @param timeoutMs 超时时间
     * @return 读取到的数据，失败或超时返回 null
     */
    public byte[] ReadWrite(int indexGroup, int indexOffset, int readLength, byte[] writeData, int timeoutMs) {
        // A null write buffer is replaced by an empty array, so the native call always gets a
        // non-null buffer with length 0 in pure-read mode.
        byte[] data = (writeData != null) ? writeData : new byte[0];

        PointerByReference outPointer = new PointerByReference();
        IntByReference outLength = new IntByReference();

        boolean result = core.AOEReadWrite(
                amsPort, slaveAddress, indexGroup, indexOffset,
                readLength, data.length, data,
                outPointer, outLength, timeoutMs
        );
        record(result);

        // A successful call that returns zero bytes also yields null, so callers cannot tell an
        // empty reply from a failure.
        if (result && outPointer.getValue() != Pointer.NULL && outLength.getValue() > 0) {
            // The bytes are copied into a Java array before the native buffer is freed. The
            // pointer must not be used after FreeMemory.
            byte[] byteArray = outPointer.getValue().getByteArray(0, outLength.getValue());
            core.FreeMemory(outPointer.getValue());
            return byteArray;
        } else {
            // A native buffer can be handed back even on failure or with zero length, so it is
            // freed here too. Otherwise every failed call would leak native memory.
            if (outPointer.getValue() != Pointer.NULL) {
                core.FreeMemory(outPointer.getValue());
            }
            return null;
        }
    }

    /**
     * 读取数据（纯读模式）
     *
     * @param indexGroup 索引组
     * @param indexOffset 索引偏移
     * @param readLength 读取长度
     * @param timeoutMs 超时时间
     * @return 读取到的数据，失败返回 null
     */
    public byte[] Read(int indexGroup, int indexOffset, int readLength, int timeoutMs) {
        return ReadWrite(indexGroup, indexOffset, readLength, null, timeoutMs);
    }

    /**
     * 读取数据（默认超时）
     */
    public byte[] Read(int indexGroup, int indexOffset, int readLength) {
        return Read(indexGroup, indexOffset, readLength, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 写入数据（纯写模式）
     *
     * @param indexGroup 索引组
     * @param indexOffset 索引偏移
     * @param data 要写入的数据
     * @param timeoutMs 超时时间
     * @return 写入成功返回 true
     */
    public boolean Write(int indexGroup, int indexOffset, byte[] data, int timeoutMs) {
        // Null or empty data returns false without reaching the native layer. An empty write
        // therefore looks the same as a failed one.
        if (data == null || data.length == 0) {
            lastStatus = MailboxStatus.INVALID_ARG;
            lastErrorCode = 0;
            return false;
        }

        PointerByReference outPointer = new PointerByReference();
        IntByReference outLength = new IntByReference();

        // readLength 0 makes this a pure write. Any reply buffer is still owned by the caller of
        // AOEReadWrite and is freed below.
        boolean result = core.AOEReadWrite(
                amsPort, slaveAddress, indexGroup, indexOffset,
                0, data.length, data,
                outPointer, outLength, timeoutMs
        );
        record(result);

        // The reply content is ignored, but the buffer must still be released.
        if (outPointer.getValue() != Pointer.NULL) {
            core.FreeMemory(outPointer.getValue());
        }

        return result;
    }

    /**
     * 写入数据（默认超时）
     */
    public boolean Write(int indexGroup, int indexOffset, byte[] data) {
        return Write(indexGroup, indexOffset, data, DEFAULT_TIMEOUT_MS);
    }

    // ==================== 异步 API ====================

    /**
     * 默认异步执行器（ForkJoinPool.commonPool）
     */
    protected Executor defaultExecutor() {
        // Subclasses can override this to move the blocking native calls off the common pool.
        return ForkJoinPool.commonPool();
    }

    /**
     * 异步读取 AoE 数据（纯读模式）。
     *
     * @param indexGroup  索引组
     * @param indexOffset 索引偏移
     * @param readLength  读取长度
     * @param timeoutMs   超时时间
     * @return CompletableFuture，完成后返回读取到的数据；超时或失败则异常完成
     */
    public CompletableFuture<byte[]> readAsync(int indexGroup, int indexOffset, int readLength, int timeoutMs) {
        // This blocks a common-pool thread for as long as the native call takes, which can be up
        // to timeoutMs. Many parallel calls with the default timeout can tie up the shared pool.
        return CompletableFuture.supplyAsync(() -> {
            byte[] data = Read(indexGroup, indexOffset, readLength, timeoutMs);
            // A null from Read, whether from failure, timeout or an empty reply, completes the
            // future exceptionally with AoEProtocolException.
            if (data == null) {
                throw new AoEProtocolException(
                        String.format("AoE 读取失败 IG=0x%08X IO=0x%08X (AoE read failed)", indexGroup, indexOffset));
            }
            return data;
        }, defaultExecutor());
    }

    /** 异步读取 AoE 数据（默认超时） */
    public CompletableFuture<byte[]> readAsync(int indexGroup, int indexOffset, int readLength) {
        return readAsync(indexGroup, indexOffset, readLength, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 异步写入 AoE 数据（纯写模式）。
     *
     * @param indexGroup  索引组
     * @param indexOffset 索引偏移
     * @param data        要写入的数据
     * @param timeoutMs   超时时间
     * @return CompletableFuture，返回 true 表示成功；否则异常完成
     */
    public CompletableFuture<Boolean> writeAsync(int indexGroup, int indexOffset, byte[] data, int timeoutMs) {
        return CompletableFuture.supplyAsync(() -> {
            boolean result = Write(indexGroup, indexOffset, data, timeoutMs);
            // The future only ever completes with true. Every false result, including empty or
            // null data, becomes an exception.
            if (!result) {
                throw new AoEProtocolException(
                        String.format("AoE 写入失败 IG=0x%08X IO=0x%08X (AoE write failed)", indexGroup, indexOffset));
            }
            return true;
        }, defaultExecutor());
    }

    /** 异步写入 AoE 数据（默认超时） */
    public CompletableFuture<Boolean> writeAsync(int indexGroup, int indexOffset, byte[] data) {
        return writeAsync(indexGroup, indexOffset, data, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 异步读写 AoE 数据。
     *
     * @param indexGroup  索引组
     * @param indexOffset 索引偏移
     * @param readLength  读取长度
     * @param writeData   写入数据（可为 null，表示纯读模式）
     * @param timeoutMs   超时时间
     * @return CompletableFuture，返回读取到的数据；方法失败或超时则异常完成
     */
    public CompletableFuture<byte[]> readWriteAsync(
            int indexGroup, int indexOffset, int readLength, byte[] writeData, int timeoutMs) {
        return CompletableFuture.supplyAsync(() -> {
            byte[] result = ReadWrite(indexGroup, indexOffset, readLength, writeData, timeoutMs);
            // As with readAsync, an empty reply is treated as a failure.
            if (result == null) {
                throw new AoEProtocolException(
                        String.format("AoE ReadWrite 失败 IG=0x%08X IO=0x%08X (AoE read-write failed)", indexGroup, indexOffset));
            }
            return result;
        }, defaultExecutor());
    }

    /**
     * 异步操作异常
     */
    public static class AoEProtocolException extends RuntimeException {
        public AoEProtocolException(String message) { super(message); }
        public AoEProtocolException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * AoE 协议结果码
     */
    public enum AoEResultCode {
        /** 无错误 */
        NO_ERROR(0),

        /** 内部错误 */
        INTERNAL_ERROR(1),

        /** 无实时 */
        NO_REALTIME(2),

        /** 分配锁定内存错误 */
        ALLOCATION_LOCKED_MEMORY_ERROR(3),

        /** 插入邮箱错误 */
        INSERT_MAILBOX_ERROR(4),

        /** 错误接收 HMSG */
        WRONG_RECEIVE_HMSG(5),

        /** 目标端口未找到 */
        TARGET_PORT_NOT_FOUND(6),

        /** 目标设备未找到 */
        TARGET_MACHINE_NOT_FOUND(7),

        /** 未知命令 ID */
        UNKNOWN_COMMAND_ID(8),

        /** 错误任务 ID */
        BAD_TASK_ID(9),

        /** 无 IO 操作 */
        NO_IO(10),

        /** 未知 AMS 命令 */
        UNKNOWN_AMS_COMMAND(11),

        /** Windows 错误 */
        WIN32_ERROR(12),

        /** 端口未连接 */
        PORT_NOT_CONNECTED(13),

        /** 无效 AMS 长度 */
        INVALID_AMS_LENGTH(14),

        /** 无效 AMS NetID */
        INVALID_AMS_NET_ID(15),

        /** 低实例级别 */
        LOW_INST_LEVEL(16),

        /** 无可用调试 */
        NO_DEBUG_AVAILABLE(17),

        /** 端口已禁用 */
        PORT_DISABLED(18),

        /** 端口已连接 */
        PORT_ALREADY_CONNECTED(19),

        /** AMS Sync Win32 错误 */
        AMS_SYNC_WIN32_ERROR(20),

        /** AMS Sync 超时 */
        AMS_SYNC_TIMEOUT(21),

        /** AMS Sync AMS 错误 */
        AMS_SYNC_AMS_ERROR(22),

        /** AMS Sync 无索引映射 */
        AMS_SYNC_NO_INDEX_MAP(23),

        /** 无效 AMS 端口 */
        INVALID_AMS_PORT(24),

        /** 无内存 */
        NO_MEMORY(25),

        /** TCP 发送错误 */
        TCP_SEND_ERROR(26),

        /** 主机不可达 */
        HOST_UNREACHABLE(27),

        /** 无效 AMS 片段 */
        INVALID_AMS_FRAGMENT(28),

        /** WSA 服务未启动 */
        WSA_SERVICE_NOT_STARTED(10061),

        /** 设备无效组 */
        DEVICE_INVALID_GROUP(0x700),

        /** 设备无效偏移 */
        DEVICE_INVALID_OFFSET(0x701),

        /** 设备无效访问 */
        DEVICE_INVALID_ACCESS(0x702),

        /** 设备无效大小 */
        DEVICE_INVALID_SIZE(0x703),

        /** 设备无效数据 */
        DEVICE_INVALID_DATA(0x704),

        /** 设备未就绪 */
        DEVICE_NOT_READY(0x705),

        /** 设备忙 */
        DEVICE_BUSY(0x706),

        /** 设备无效上下文 */
        DEVICE_INVALID_CONTEXT(0x707),

        /** 设备未找到 */
        DEVICE_NOT_FOUND(0x708),

        /** 设备已存在 */
        DEVICE_ALREADY_EXISTS(0x709),

        /** 设备符号未找到 */
        DEVICE_SYMBOL_NOT_FOUND(0x70A),

        /** 设备符号版本无效 */
        DEVICE_SYMBOL_VERSION_INVALID(0x70B),

        /** 设备无效状态 */
        DEVICE_INVALID_STATE(0x70C),

        /** 设备超时 */
        DEVICE_TIMEOUT(0x712),

        /** 设备无接口查询 */
        DEVICE_NO_INTERFACE_QUERY(0x713),

        /** 设备无效接口 */
        DEVICE_INVALID_INTERFACE(0x714),

        /** 设备无效类 ID */
        DEVICE_INVALID_CLASS_ID(0x715),

        /** 设备无效对象 ID */
        DEVICE_INVALID_OBJECT_ID(0x716),

        /** 设备待处理 */
        DEVICE_PENDING(0x717),

        /** 设备中止 */
        DEVICE_ABORTED(0x718),

        /** 设备警告 */
        DEVICE_WARNING(0x719),

        /** 设备无效数组索引 */
        DEVICE_INVALID_ARRAY_INDEX(0x71A),

        /** 设备符号未激活 */
        DEVICE_SYMBOL_NOT_ACTIVE(0x71B),

        /** 设备访问被拒绝 */
        DEVICE_ACCESS_DENIED(0x71C),

        /** 客户端错误 */
        CLIENT_ERROR(0x740),

        /** 客户端无效参数 */
        CLIENT_INVALID_PARAM(0x741),

        /** 客户端列表为空 */
        CLIENT_LIST_EMPTY(0x742),

        /** 客户端变量已在使用 */
        CLIENT_VAR_ALREADY_IN_USE(0x743),

        /** 客户端调用超时 */
        CLIENT_INVOKE_TIMEOUT(0x744),

        /** 客户端端口未打开 */
        CLIENT_PORT_NOT_OPEN(0x745),

        /** 客户端未启动 */
        CLIENT_NOT_STARTED(0x746),

        /** 客户端队列已满 */
        CLIENT_QUEUE_FULL(0x750);

        private final int value;

        AoEResultCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * 从值获取枚举，未知值返回 null
         */
        public static AoEResultCode fromValue(int value) {
            // Linear scan over every constant. Codes are unique, so the first match is the only
            // one.
            for (AoEResultCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            // Unknown codes, including any from the native layer not listed here, return null.
            // Callers must check for null before using the result.
            return null;
        }
    }

    // ==================== CoE via AoE 便捷读写（Index Group 0xF302） ====================

    /** Index Group: CoE 对象命令 (0xF302) */
    public static final int COE_INDEX_GROUP = 0xF302;

    /** Index Group: SoE 对象命令 (0xF420) */
    public static final int SOE_INDEX_GROUP = 0xF420;

    /**
     * 通过 AoE 读取 CoE 对象（Index Group 0xF302）。
     *
     * <p>AoE Index Offset 编码: (index << 16) | (subIndex &amp; 0xFF)
     *
     * @param index    CoE 对象索引
     * @param subIndex 子索引
     * @param readLength 读取长度
     * @param timeoutMs 超时时间
     * @return 读取到的数据，失败返回 null
     */
    public byte[] ReadCoEViaAoE(int index, int subIndex, int readLength, int timeoutMs) {
        // The CoE index goes into the upper 16 bits and the subindex into the low byte, leaving
        // bits 8 to 15 zero. For example, index 0x6040 with subindex 2 gives 0x60400002. Bits of
        // index above 0xFFFF are shifted out, and a subindex of -1 becomes 0xFF.
        int indexOffset = (index << 16) | (subIndex & 0xFF);
        return ReadWrite(COE_INDEX_GROUP, indexOffset, readLength, null, timeoutMs);
    }

    /** 读取 CoE 对象（默认超时） */
    public byte[] ReadCoEViaAoE(int index, int subIndex, int readLength) {
        return ReadCoEViaAoE(index, subIndex, readLength, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 通过 AoE 写入 CoE 对象（Index Group 0xF302）。
     *
     * @param index     CoE 对象索引
     * @param subIndex  子索引
     * @param writeData 写入数据
     * @param timeoutMs 超时时间
     * @return 写入成功返回 true
     */
    public boolean WriteCoEViaAoE(int index, int subIndex, byte[] writeData, int timeoutMs) {
        // Uses the same offset encoding as ReadCoEViaAoE. An empty writeData returns false through
        // Write.
        int indexOffset = (index << 16) | (subIndex & 0xFF);
        return Write(COE_INDEX_GROUP, indexOffset, writeData, timeoutMs);
    }

    /** 写入 CoE 对象（默认超时） */
    public boolean WriteCoEViaAoE(int index, int subIndex, byte[] writeData) {
        return WriteCoEViaAoE(index, subIndex, writeData, DEFAULT_TIMEOUT_MS);
    }

    // ==================== SoE via AoE（Index Group 0xF420） ====================

    /**
     * 通过 AoE 读取 SoE 驱动参数（Index Group 0xF420）。
     *
     * <p>IDN 直接作为 AoE Index Offset。
     *
     * @param idn      SoE IDN
     * @param readLength 读取长度
     * @param timeoutMs 超时时间
     * @return 读取到的数据，失败返回 null
     */
    public byte[] ReadSoEViaAoE(int idn, int readLength, int timeoutMs) {
        // The IDN is passed through unchanged as the index offset, with no range check.
        return ReadWrite(SOE_INDEX_GROUP, idn, readLength, null, timeoutMs);
    }

    /** 读取 SoE 驱动参数（默认超时） */
    public byte[] ReadSoEViaAoE(int idn, int readLength) {
        return ReadSoEViaAoE(idn, readLength, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 通过 AoE 写入 SoE 驱动参数（Index Group 0xF420）。
     *
     * @param idn       SoE IDN
     * @param writeData 写入数据
     * @param timeoutMs 超时时间
     * @return 写入成功返回 true
     */
    public boolean WriteSoEViaAoE(int idn, byte[] writeData, int timeoutMs) {
        return Write(SOE_INDEX_GROUP, idn, writeData, timeoutMs);
    }

    /** 写入 SoE 驱动参数（默认超时） */
    public boolean WriteSoEViaAoE(int idn, byte[] writeData) {
        return WriteSoEViaAoE(idn, writeData, DEFAULT_TIMEOUT_MS);
    }

    // ==================== AoE 从站初始化 ====================

    /**
     * 初始化从站的 Source NetID。
     *
     * <p>写入 AoE Index Group 0x0001, Index Offset 3。
     *
     * @param sourceNetId 主站 AMS NetID（6 字节）
     * @param timeoutMs   超时时间
     * @return 写入成功返回 true
     */
    public boolean InitializeSlaveNetId(byte[] sourceNetId, int timeoutMs) {
        // A wrong length throws instead of returning false, unlike the other write helpers.
        if (sourceNetId == null || sourceNetId.length != 6) {
            throw new IllegalArgumentException("Net ID 必须为 6 字节");
        }
        // Index group 0x0001 at offset 3 receives the 6-byte source NetID.
        return Write(0x0001, 3, sourceNetId, timeoutMs);
    }

    /** 初始化从站的 Source NetID（默认超时） */
    public boolean InitializeSlaveNetId(byte[] sourceNetId) {
        return InitializeSlaveNetId(sourceNetId, DEFAULT_TIMEOUT_MS);
    }

    // ==================== SendCommand 命令端口 ====================

    /**
     * 通用 AoE SendCommand 命令端口。
     *
     * @param indexGroup  命令 IG
     * @param indexOffset 命令 IO
     * @param writeData   写入数据（可为 null）
     * @param timeoutMs   超时时间
     * @return 读取到的数据，失败返回 null
     */
    public byte[] SendCommand(short indexGroup, short indexOffset, byte[] writeData, int timeoutMs) {
        // Index group and offset are 16-bit here, unlike the int values used by ReadWrite. Buffer
        // ownership follows the same rules as ReadWrite.
        byte[] data = (writeData != null) ? writeData : new byte[0];
        PointerByReference outPointer = new PointerByReference();
        IntByReference outLength = new IntByReference();

        boolean result = core.AOESendCommand(
                amsPort, slaveAddress, indexGroup, indexOffset,
                data, data.length, outPointer, outLength, timeoutMs
        );
        record(result);

        // Only this path returns data. A successful but empty reply also returns null.
        if (result && outPointer.getValue() != Pointer.NULL && outLength.getValue() > 0) {
            byte[] byteArray = outPointer.getValue().getByteArray(0, outLength.getValue());
            core.FreeMemory(outPointer.getValue());
            return byteArray;
        }
        // Any native buffer is freed on every failure path.
        if (outPointer.getValue() != Pointer.NULL) {
            core.FreeMemory(outPointer.getValue());
        }
        return null;
    }

    // ==================== 设备信息 ====================

    /**
     * AoE 设备信息结果类。
     *
     * <p>包含主版本号、次版本号、构建号、设备名称字符串。
     */
    public static class DeviceInfo {
        /** 读取操作是否成功 */
        public boolean Success;
        /** 主版本号 */
        public byte MajorVer;
        /** 次版本号 */
        public byte MinorVer;
        /** 构建号 */
        public short Build;
        /** 设备名称字符串 */
        public String DeviceName = "";
    }

    /**
     * 读取从站设备信息（AoE ReadDeviceInfo）。
     *
     * @param timeoutMs 超时时间
     * @return DeviceInfo 对象，包含版本信息和设备名称
     */
    public DeviceInfo ReadDeviceInfo(int timeoutMs) {
        DeviceInfo info = new DeviceInfo();
        // The device name must fit in 256 bytes, including any padding.
        byte[] nameBuffer = new byte[256];
        ByteByReference majorVerRef = new ByteByReference();
        ByteByReference minorVerRef = new ByteByReference();
        ShortByReference buildRef = new ShortByReference();

        info.Success = core.AOEReadDeviceInfo(
                amsPort, slaveAddress,
                majorVerRef, minorVerRef, buildRef,
                nameBuffer, nameBuffer.length, timeoutMs
        );
        record(info.Success);

        // On failure the version fields stay 0 and DeviceName stays the empty string set by the
        // field initializer.
        if (info.Success) {
            info.MajorVer = majorVerRef.getValue();
            info.MinorVer = minorVerRef.getValue();
            info.Build = buildRef.getValue();
            // trim() removes leading and trailing whitespace from the converted name.
            info.DeviceName = Help.convertBytesToString(nameBuffer).trim();
        }
        return info;
    }

    /** 读取设备信息（默认超时） */
    public DeviceInfo ReadDeviceInfo() {
        return ReadDeviceInfo(DEFAULT_TIMEOUT_MS);
    }

    // ==================== ReadState ADS 状态查询 ====================

    /**
     * AoE ADS 状态结果类。
     */
    public static class AdsState {
        /** 读取操作是否成功 */
        public boolean Success;
        /** ADS 状态值 */
        public short AdsState;
        /** 设备状态值 */
        public short DeviceState;
    }

    /**
     * 查询从站 AoE ADS 状态（AoE ReadState）。
     *
     * @param timeoutMs 超时时间
     * @return AdsState 对象，包含 ADS 状态和设备状态
     */
    public AdsState ReadState(int timeoutMs) {
        AdsState state = new AdsState();
        ShortByReference adsStateRef = new ShortByReference();
        ShortByReference deviceStateRef = new ShortByReference();

        state.Success = core.AOEReadState(
                amsPort, slaveAddress,
                adsStateRef, deviceStateRef,
                timeoutMs
        );
        record(state.Success);

        // On failure both state fields stay 0, which is also the value GetAdsStateDescription maps
        // to "无效". Check Success before reading them.
        if (state.Success) {
            state.AdsState = adsStateRef.getValue();
            state.DeviceState = deviceStateRef.getValue();
        }
        return state;
    }

    /** ReadState 查询（默认超时） */
    public AdsState ReadState() {
        return ReadState(DEFAULT_TIMEOUT_MS);
    }

    // ==================== WriteControl ADS 状态控制 ====================

    /**
     * AoE ADS WriteControl：向从站发送控制状态和附加数据。
     *
     * @param adsState   ADS 状态值（0=无效, 1=空闲, 5=运行, 15=错误）
     * @param deviceState 设备状态值
     * @param writeData  写入数据缓冲区（可为 null）
     * @param timeoutMs  超时时间
     * @return 操作成功返回 true
     */
    public boolean WriteControl(short adsState, short deviceState, byte[] writeData, int timeoutMs) {
        // A null buffer is sent as a zero-length buffer.
        byte[] data = (writeData != null) ? writeData : new byte[0];
        return record(core.AOEWriteControl(amsPort, slaveAddress,
                adsState, deviceState, data, data.length, timeoutMs));
    }

    /** ADS WriteControl（默认超时） */
    public boolean WriteControl(short adsState, short deviceState) {
        // Sends no extra data and uses the default timeout.
        return WriteControl(adsState, deviceState, null, DEFAULT_TIMEOUT_MS);
    }

    // ==================== SetConfig/GetConfig AoE 端口配置 ====================

    /**
     * AoE 配置读取结构体。
     */
    public static class AoEConfig {
        /** 读取配置是否成功 */
        public boolean Success;
        /** 目标 AMS NetID（6 字节） */
        public byte[] TargetNetId = new byte[6];
        /** 目标 AMS 端口 */
        public short TargetPort;
        /** 源 AMS NetID（6 字节） */
        public byte[] SourceNetId = new byte[6];
        /** 源 AMS 端口 */
        public short SourcePort;
    }

    /**
     * 设置 AoE 目标/源 NetID 和端口号配置。
     *
     * <p>NetID 不足 6 字节时按全 0 传递。
     *
     * @param targetNetId 目标 AMS NetID（6 字节数组）
     * @param targetPort  目标 AMS 端口
     * @param sourceNetId 源 AMS NetID（6 字节数组）
     * @param sourcePort  源 AMS 端口
     * @return 设置成功返回 true
     */
    public boolean SetConfig(byte[] targetNetId, short targetPort, byte[] sourceNetId, short sourcePort) {
        try {
            byte[] targetBuf = new byte[6];
            byte[] sourceBuf = new byte[6];
            // Arrays longer than 6 bytes contribute only their first 6 bytes. The caller's arrays
            // are never passed to the native call, only these copies.
            if (targetNetId != null && targetNetId.length >= 6) {
                System.arraycopy(targetNetId, 0, targetBuf, 0, 6);
            }
            if (sourceNetId != null && sourceNetId.length >= 6) {
                System.arraycopy(sourceNetId, 0, sourceBuf, 0, 6);
            }
            return record(core.AOESetConfig(amsPort, slaveAddress, targetBuf, targetPort, sourceBuf, sourcePort));
        } catch (Exception e) {
            LogManager.getInstance().addLog(
                LogManager.LogCategory.ERROR,
                "AoE 设置配置失败: 从站=" + slaveAddress + ", 错误=" + e.getMessage()
            );
            return false;
        }
    }

    /**
     * 获取当前 AoE 端口配置（NetID 和端口号）。
     *
     * @return AoEConfig 对象，包含目标/源 NetID 和端口号
     */
    public AoEConfig GetConfig() {
        AoEConfig config = new AoEConfig();
        try {
            byte[] targetBuf = new byte[6];
            byte[] sourceBuf = new byte[6];
            ShortByReference targetPortRef = new ShortByReference();
            ShortByReference sourcePortRef = new ShortByReference();

            boolean ok = core.AOEGetConfig(amsPort, slaveAddress,
                    targetBuf, targetPortRef, sourceBuf, sourcePortRef);
            record(ok);
            // On failure the returned object keeps its default fields and Success stays false.
            // Callers should check Success before using the fields.
            if (ok) {
                config.Success = true;
                config.TargetNetId = targetBuf;
                config.TargetPort = targetPortRef.getValue();
                config.SourceNetId = sourceBuf;
                config.SourcePort = sourcePortRef.getValue();
            }
        } catch (Exception e) {
            LogManager.getInstance().addLog(
                LogManager.LogCategory.ERROR,
                "AoE 获取配置失败: 从站=" + slaveAddress + ", 错误=" + e.getMessage()
            );
        }
        return config;
    }

    // ==================== AoE 通知订阅 API ====================

    /**
     * AoE 变量通知回调接口。
     */
    @FunctionalInterface
    public interface NotificationCallback {
        /**
         * 当被监控变量发生变化时回调。
         *
         * @param port      端口
         * @param handle    通知句柄（对应 Subscribe 返回值）
         * @param data      变量数据
         * @param timestamp 时间戳
         */
        void OnNotification(short port, int handle, byte[] data, long timestamp);
    }

    /** 内部：活跃的通知回调映射（handle → callback）。 */
    private final Map<Integer, NotificationCallback> notificationCallbacks =
            new ConcurrentHashMap<>();

    /** 内部：每个订阅注册的 native 回调（强引用，注册期间不被回收）与其注册句柄（handle → …）。 */
    private final Map<Integer, CalnovexCore.AOENotificationCallback> nativeCallbacks = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> registrations = new ConcurrentHashMap<>();

    /**
     * 订阅 AoE 变量变化通知。
     *
     * @param indexGroup  索引组
     * @param indexOffset 索引偏移
     * @param readLength  读取长度
     * @param callback    通知回调
     * @param cycleTimeMs 通知周期时间（毫秒）
     * @return 通知句柄（不为 0 表示成功），失败返回 -1
     */
    public int Subscribe(int indexGroup, int indexOffset, int readLength,
                          NotificationCallback callback, int cycleTimeMs) {
        IntByReference handleRef = new IntByReference();

        // 传输模式 2；两个时间参数均为 cycleTimeMs*10000（100ns 单位）
        int cycle100ns = cycleTimeMs * 10000;
        boolean ok = core.AOEAddNotification(
                amsPort, slaveAddress, indexGroup, indexOffset, readLength,
                2, cycle100ns, cycle100ns,
                handleRef, DEFAULT_TIMEOUT_MS
        );

        int handle = handleRef.getValue();
        record(ok && handle != 0);
        // Handle 0 counts as failure even when the native call reports success. The callback is
        // stored only after the native side has accepted the subscription, so a failed Subscribe
        // leaves the map untouched. A handle that is already present has its callback replaced.
        if (ok && handle != 0) {
            notificationCallbacks.put(handle, callback);
            // The master's listener is started once; each notification of this handle goes to the
            // callback stored for it.
            if (!core.AOEIsNotificationListening(amsPort)) core.AOEStartNotificationListener(amsPort);
            CalnovexCore.AOENotificationCallback nativeCallback = (port, slave, h, timestamp, data, size, user) -> {
                NotificationCallback cb = notificationCallbacks.get(h);
                if (h == handle && cb != null) {
                    cb.OnNotification(port, h, data != null && size > 0 ? data.getByteArray(0, size) : new byte[0], timestamp);
                }
            };
            nativeCallbacks.put(handle, nativeCallback);
            registrations.put(handle, core.AOERegisterNotification(amsPort, slaveAddress, indexGroup, indexOffset,
                    cycle100ns, cycle100ns, nativeCallback, Pointer.NULL));
            return handle;
        }
        // Failure is reported as -1, not 0. Callers must test for -1; a result of 0 is never
        // returned.
        return -1;
    }

    /**
     * 取消 AoE 变量通知订阅。
     *
     * @param handle 通知句柄（由 Subscribe 返回）
     * @return 成功返回 true
     */
    public boolean Unsubscribe(int handle) {
        // The callback is dropped and unregistered before the native delete runs, so it is gone
        // even when AOEDelNotification returns false or throws.
        notificationCallbacks.remove(handle);
        Integer registration = registrations.remove(handle);
        if (registration != null) core.AOEUnregisterNotification(amsPort, registration);
        nativeCallbacks.remove(handle);
        return record(core.AOEDelNotification(amsPort, slaveAddress, handle, DEFAULT_TIMEOUT_MS));
    }

    /**
     * 取消所有 AoE 变量通知订阅。
     */
    public void UnsubscribeAll() {
        for (int handle : notificationCallbacks.keySet()) {
            try {
                // Errors on one handle are swallowed so the remaining handles are still deleted.
                Unsubscribe(handle);
            } catch (Exception ignored) {}
        }
        // The map is emptied whether or not each native delete succeeded.
        notificationCallbacks.clear();
    }

    /**
     * 获取当前活跃的通知订阅句柄。
     */
    public int[] GetActiveSubscriptions() {
        int[] handles = new int[notificationCallbacks.size()];
        int i = 0;
        // The handles come out in no particular order.
        for (int handle : notificationCallbacks.keySet()) {
            handles[i++] = handle;
        }
        return handles;
    }

    /**
     * 获取 AoE ADS 状态描述文本。
     *
     * @param adsState ADS 状态值
     * @return 状态描述
     */
    public static String GetAdsStateDescription(int adsState) {
        // Values 12 to 14 and anything above 15 fall through to the default text, which includes
        // the raw number.
        switch (adsState) {
            case 0: return "无效";
            case 1: return "空闲";
            case 2: return "复位";
            case 3: return "初始化";
            case 4: return "启动";
            case 5: return "运行";
            case 6: return "停止";
            case 7: return "保存配置";
            case 8: return "加载配置";
            case 9: return "关机";
            case 10: return "暂停";
            case 11: return "重新配置";
            case 15: return "错误";
            default: return "未知状态 (" + adsState + ")";
        }
    }
}
