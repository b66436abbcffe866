package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.IMailboxProtocol;
import com.calnovex.ethercat.abstractions.MailboxStatistics;
import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.utils.ValueCodec;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * 从站 SoE 协议 (SERCOS-over-EtherCAT): 按 IDN 读写伺服驱动器参数.
 *
 * <h2>IDN 编码格式 (16 位)</h2>
 * <pre>
 *   - Bit 0-11:  数据块号 (0-4095)
 *   - Bit 12-14: 参数集 (0-7)
 *   - Bit 15:    S/P 标识 (0=标准 S, 1=专有 P)
 * </pre>
 *
 * <h2>同步 / 异步</h2>
 * 同步版直接返回; XxxAsync = CompletableFuture.supplyAsync 包装同步调用,
 * 默认运行在 {@link #defaultExecutor()} (ForkJoinPool).
 */
public class SoE implements IMailboxProtocol {

    // ========================================================================
    // 成员变量
    // ========================================================================

    /** 主站索引 */
    private final short masterIndex;

    /** 从站索引 */
    private final short slaveIndex;

    /** 伺服驱动器号 (多轴伺服从站用) */
    private final byte driveNumber;

    /** CalnovexCore 单例引用 */
    private final CalnovexCore calnovexCore;

    /** 最近的 SoE error code (成功后清为 null). */
    private EtherCATTypes.SoEError lastSoEError = null;

    /** 最后一次 SoE error code. */
    public EtherCATTypes.SoEError getLastSoEError() { return lastSoEError; }

    /** 默认超时. */
    private static final int DEFAULT_TIMEOUT_MS = 500;

    /** SoE 协议类型字节. */
    private static final byte PROTOCOL_TYPE = 0x05;

    /** 邮箱协议能力位. */
    private static final int CAPABILITY_BIT = 0x0010;

    // ========================================================================
    // IMailboxProtocol 实现
    // ========================================================================

    @Override public byte getProtocolType() { return PROTOCOL_TYPE; }

    @Override public String getProtocolName() { return "SoE"; }

    /** 从站是否确认支持 SoE. */
    @Override public boolean isSupported() {
        // An unknown support state (null) counts as not supported.
        return Boolean.TRUE.equals(supportState());
    }

    /** SoE 支持状态 (未知时为 null). */
    @Override public Boolean supportState() {
        return MailboxCapability.query(calnovexCore, masterIndex, slaveIndex, CAPABILITY_BIT,
                MailboxCapability.Details.SOE);
    }

    /** 最近的 mailbox 操作状态. */
    private volatile MailboxStatus lastStatus = MailboxStatus.PENDING;

    @Override public MailboxStatus getLastStatus() { return lastStatus; }

    @Override public long getLastErrorCode() {
        // The error value is widened to an unsigned long, so a negative int code is reported as
        // its 32-bit unsigned value. No error gives 0.
        return lastSoEError != null ? lastSoEError.value & 0xFFFFFFFFL : 0L;
    }

    @Override public MailboxStatistics getStatistics() {
        return MailboxStatistics.fetch(masterIndex, slaveIndex, getProtocolType());
    }

    @Override public void resetStatistics() {
        MailboxStatistics.reset(masterIndex, slaveIndex, getProtocolType());
        // The local status and error are cleared together with the shared statistics, so
        // getLastStatus returns PENDING afterwards.
        lastStatus = MailboxStatus.PENDING;
        lastSoEError = null;
    }

    /**
     * 成功路径统一更新.
     */
    private void recordSuccess() {
        lastStatus = MailboxStatus.SUCCESS;
        lastSoEError = null;
    }

    /**
     * 失败路径统一更新; 错误码经 ErrorClassifier 归一 (缺省为 UNKNOWN).
     */
    private void recordError(MailboxStatus status, EtherCATTypes.SoEError errorCode) {
        // A null status is stored as MAILBOX_ERROR. A null error code is passed as 0, with UNKNOWN
        // as the fallback value handed to ErrorClassifier.
        lastStatus = status != null ? status : MailboxStatus.MAILBOX_ERROR;
        lastSoEError = EtherCATTypes.SoEError.fromValue(
                (int) ErrorClassifier.resolveErrorCode(errorCode != null ? errorCode.value & 0xFFFFFFFFL : 0L, EtherCATTypes.SoEError.UNKNOWN.value & 0xFFFFFFFFL));
    }

    // ========================================================================
    // 构造函数
    // ========================================================================

    /**
     * 创建 SoE 协议实例 (指定驱动器号).
     *
     * @param masterIndex 主站索引
     * @param slaveIndex 从站索引
     * @param driveNumber 驱动器号
     */
    public SoE(short masterIndex, short slaveIndex, byte driveNumber) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.driveNumber = driveNumber;
        // All instances share the CalnovexCore singleton. Only the master index, slave index and drive
        // number set one instance's calls apart from another's.
        this.calnovexCore = CalnovexCore.INSTANCE;
    }

    /**
     * 创建 SoE 协议实例 (默认驱动器号 0).
     *
     * @param masterIndex 主站索引
     * @param slaveIndex 从站索引
     */
    public SoE(short masterIndex, short slaveIndex) {
        this(masterIndex, slaveIndex, (byte) 0);
    }

    // ========================================================================
    // 1. 基础读写入口
    // ========================================================================

    /**
     * 读取伺服参数 (统一入口).
     *
     * @param idn 参数 IDN
     * @param elementFlags 读取的子元素, 见 {@link SoEElementFlags}
     * @param timeoutSeconds 超时时间 (秒)
     * @return 读取的数据, 失败返回 null
     * @see CalnovexCore#SoERead
     */
    public byte[] read(short idn, byte elementFlags, int timeoutSeconds) {
        return readMs(idn, elementFlags, timeoutSeconds * 1000);
    }

    private byte[] readMs(short idn, byte elementFlags, int timeoutMs) {
        // These out-parameters are filled by the native call. dataHandle stays NULL unless
        // CalnovexCore allocates a buffer, which this method must then free.
        PointerByReference dataHandle = new PointerByReference();
        IntByReference dataLen = new IntByReference();
        boolean success;
        try {
            // 超时入参为毫秒.
            success = calnovexCore.SoERead(masterIndex, slaveIndex, driveNumber,
                    elementFlags, idn, dataHandle, dataLen, timeoutMs);
        } catch (RuntimeException e) {
            // The native call may have allocated the buffer before it threw, so the buffer is
            // released before the exception is rethrown. The status becomes TIMEOUT only when
            // ErrorClassifier recognises the exception as a timeout.
            if (dataHandle.getValue() != Pointer.NULL) {
                calnovexCore.FreeMemory(dataHandle.getValue());
            }
            recordError(ErrorClassifier.isTimeout(e)
                    ? MailboxStatus.TIMEOUT : MailboxStatus.MAILBOX_ERROR,
                    EtherCATTypes.SoEError.UNKNOWN);
            throw e;
        }

        // Success needs all three: the native call returned true, a buffer came back, and its
        // length is positive. A true result with an empty buffer still falls through to the error
        // path.
        if (success && dataHandle.getValue() != Pointer.NULL && dataLen.getValue() > 0) {
            // The bytes are copied into a Java array before FreeMemory runs below. Reading the
            // native pointer after the free would touch released memory, so this copy must stay
            // ahead of the free.
            byte[] data = dataHandle.getValue().getByteArray(0, dataLen.getValue());
            // MUST 释放 CalnovexCore 分配的内存
            calnovexCore.FreeMemory(dataHandle.getValue());
            recordSuccess();
            return data;
        }
        // Error paths may still hold a native buffer, so it is freed here before the error is
        // recorded. The success path has already freed its own buffer and returned.
        if (dataHandle.getValue() != Pointer.NULL) {
            calnovexCore.FreeMemory(dataHandle.getValue());
        }
        // success=true 但无数据 归为 MAILBOX_ERROR, 否则为 TIMEOUT.
        recordError(success ? MailboxStatus.MAILBOX_ERROR : MailboxStatus.TIMEOUT,
                EtherCATTypes.SoEError.UNKNOWN);
        return null;
    }

    /**
     * 读取伺服参数的 value 元素 (默认超时).
     *
     * @param idn 参数 IDN
     * @return 读取的数据, 失败返回 null
     */
    public byte[] read(short idn) {
        return readMs(idn, SoEElementFlags.VALUE, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 写入伺服参数 (统一入口).
     *
     * @param idn 参数 IDN
     * @param data 要写入的数据
     * @param elementFlags 元素标志
     * @param timeoutSeconds 超时时间 (秒)
     * @return 写入成功返回 true
     * @see CalnovexCore#SoEWrite
     */
    public boolean write(short idn, byte[] data, byte elementFlags, int timeoutSeconds) {
        return writeMs(idn, data, elementFlags, timeoutSeconds * 1000);
    }

    private boolean writeMs(short idn, byte[] data, byte elementFlags, int timeoutMs) {
        // Null or empty data is rejected before any native call. It is recorded as INVALID_ARG and
        // gives false, with no exception; writeParameter throws for the same input.
        if (data == null || data.length == 0) {
            recordError(MailboxStatus.INVALID_ARG, EtherCATTypes.SoEError.GENERAL_ERROR);
            return false;
        }
        boolean ok;
        try {
            ok = calnovexCore.SoEWrite(masterIndex, slaveIndex, driveNumber, elementFlags, idn, data, data.length, timeoutMs);
        } catch (RuntimeException e) {
            recordError(ErrorClassifier.isTimeout(e)
                    ? MailboxStatus.TIMEOUT : MailboxStatus.MAILBOX_ERROR,
                    EtherCATTypes.SoEError.UNKNOWN);
            throw e;
        }
        // A false return from the native write is recorded as TIMEOUT.
        if (ok) { recordSuccess(); } else { recordError(MailboxStatus.TIMEOUT, EtherCATTypes.SoEError.UNKNOWN); }
        return ok;
    }

    /**
     * 写入伺服参数 (方法重载, 默认值).
     *
     * <p>默认只写入 value 元素.
     *
     * @param idn 参数 IDN
     * @param data 要写入的数据
     * @return 写入成功返回 true
     */
    public boolean write(short idn, byte[] data) {
        return writeMs(idn, data, SoEElementFlags.VALUE, DEFAULT_TIMEOUT_MS);
    }

    // ========================================================================
    // 2. Async 异步版本
    // ========================================================================

    /**
     * 默认 Executor, 可覆写为自定义池.
     */
    protected Executor defaultExecutor() {
        // Subclasses may return their own pool; every Async method submits through this call.
        return ForkJoinPool.commonPool();
    }

    /**
     * 异步读取伺服参数.
     *
     * <p>将同步读取包装为异步操作, 失败时以 SoEProtocolException 完成.</p>
     *
     * @param idn 参数唯一标识符 (IDN)
     * @param elementFlags 要读取的元素标志
     * @param timeoutSeconds 超时时间 (秒)
     * @return CompletableFuture, 完成后返回读取的数据
     */
    public CompletableFuture<byte[]> readAsync(short idn, byte elementFlags, int timeoutSeconds) {
        return readAsyncMs(idn, elementFlags, timeoutSeconds * 1000);
    }

    private CompletableFuture<byte[]> readAsyncMs(short idn, byte elementFlags, int timeoutMs) {
        return CompletableFuture.supplyAsync(() -> {
            byte[] result = readMs(idn, elementFlags, timeoutMs);
            // The exception carries the lastSoEError that the read left on this instance. Callers
            // of join see it wrapped in a CompletionException.
            if (result == null) throw new SoEProtocolException(lastSoEError, String.format("SoE 读取 IDN 0x%04X 失败 (SoE read failed)", idn & 0xFFFF));
            return result;
        }, defaultExecutor());
    }

    /**
     * 异步读取伺服参数 (方法重载, 默认值).
     *
     * @param idn 参数唯一标识符 (IDN)
     * @return CompletableFuture, 完成后返回读取的数据
     */
    public CompletableFuture<byte[]> readAsync(short idn) {
        return readAsyncMs(idn, SoEElementFlags.VALUE, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 异步写入伺服参数.
     *
     * <p>将同步写入包装为异步操作, 失败时以 SoEProtocolException 完成.</p>
     *
     * @param idn 参数唯一标识符 (IDN)
     * @param data 要写入的字节数据
     * @param elementFlags 要写入的元素标志
     * @param timeoutSeconds 超时时间 (秒)
     * @return CompletableFuture, 完成后返回写入是否成功
     */
    public CompletableFuture<Boolean> writeAsync(short idn, byte[] data, byte elementFlags, int timeoutSeconds) {
        return writeAsyncMs(idn, data, elementFlags, timeoutSeconds * 1000);
    }

    private CompletableFuture<Boolean> writeAsyncMs(short idn, byte[] data, byte elementFlags, int timeoutMs) {
        return CompletableFuture.supplyAsync(() -> {
            boolean ok = writeMs(idn, data, elementFlags, timeoutMs);
            if (!ok) throw new SoEProtocolException(lastSoEError, String.format("SoE 写入 IDN 0x%04X 失败 (SoE write failed)", idn & 0xFFFF));
            // The future never completes with false; a failed write completes it exceptionally
            // instead.
            return Boolean.TRUE;
        }, defaultExecutor());
    }

    /**
     * 异步写入伺服参数 (方法重载, 默认值).
     *
     * @param idn 参数唯一标识符 (IDN)
     * @param data 要写入的字节数据
     * @return CompletableFuture, 完成后返回写入是否成功
     */
    public CompletableFuture<Boolean> writeAsync(short idn, byte[] data) {
        return writeAsyncMs(idn, data, SoEElementFlags.VALUE, DEFAULT_TIMEOUT_MS);
    }

    // ========================================================================
    // 整数读取工具
    // ========================================================================

    /** 从字节数组读整数值 (字节偏移/字节数), 可带符号扩展. 失败返回 null. */
    private static Long extractValue(byte[] data, int byteOffset, int byteCount, boolean signed) {
        // Converts byte positions to the bit positions that ValueCodec expects. Example:
        // byteOffset 4 with byteCount 2 reads bits 32 to 47.
        int bitOffset = byteOffset * 8;
        int bitLength = byteCount * 8;
        return signed ? ValueCodec.extractI64OrNull(data, bitOffset, bitLength)
                      : ValueCodec.extractU64OrNull(data, bitOffset, bitLength);
    }

    /** 读取 16 位无符号值, 失败抛 IllegalStateException. */
    private static int extractUInt16(byte[] data, int byteOffset) {
        // Unlike extractValue, a failed decode throws here, so mapping parsing aborts instead of
        // continuing without a count or IDN.
        Long value = extractValue(data, byteOffset, 2, false);
        if (value == null) {
            throw new IllegalStateException("SoE: extractU64(16bit@" + byteOffset + ") 失败");
        }
        return value.intValue();
    }

    // ========================================================================
    // 3. 类型化同步读取
    // ========================================================================

    /**
     * 读取 Int16 类型参数.
     *
     * @param idn 参数 IDN
     * @param elementFlags 元素标志
     * @param timeoutSeconds 超时时间 (秒)
     * @return Int16 值, 失败返回 null
     */
    public Short readInt16(short idn, byte elementFlags, int timeoutSeconds) {
        return readInt16Ms(idn, elementFlags, timeoutSeconds * 1000);
    }

    private Short readInt16Ms(short idn, byte elementFlags, int timeoutMs) {
        byte[] data = readMs(idn, elementFlags, timeoutMs);
        // Returns null both when the read failed and when fewer than two bytes arrived. Longer
        // data is accepted, and only the first two bytes are decoded.
        if (data == null || data.length < 2) {
            return null;
        }
        Long value = extractValue(data, 0, 2, true);
        return value == null ? null : value.shortValue();
    }

    /** 读取 Int16 类型参数 (value 元素, 默认超时). */
    public Short readInt16(short idn) {
        return readInt16Ms(idn, SoEElementFlags.VALUE, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 读取 Int32 类型参数.
     *
     * @param idn 参数 IDN
     * @param elementFlags 元素标志
     * @param timeoutSeconds 超时时间 (秒)
     * @return Int32 值, 失败返回 null
     */
    public Integer readInt32(short idn, byte elementFlags, int timeoutSeconds) {
        return readInt32Ms(idn, elementFlags, timeoutSeconds * 1000);
    }

    private Integer readInt32Ms(short idn, byte elementFlags, int timeoutMs) {
        byte[] data = readMs(idn, elementFlags, timeoutMs);
        if (data == null || data.length < 4) {
            return null;
        }
        Long value = extractValue(data, 0, 4, true);
        return value == null ? null : value.intValue();
    }

    /** 读取 Int32 类型参数 (value 元素, 默认超时). */
    public Integer readInt32(short idn) {
        return readInt32Ms(idn, SoEElementFlags.VALUE, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 读取 UInt16 类型参数.
     *
     * @param idn 参数 IDN
     * @return UInt16 值, 失败返回 null
     * @see #readInt16
     */
    public Integer readUInt16(short idn) {
        byte[] data = read(idn);
        if (data == null || data.length < 2) {
            return null;
        }
        Long value = extractValue(data, 0, 2, false);
        return value == null ? null : value.intValue();
    }

    /**
     * 读取 UInt32 类型参数.
     *
     * @param idn 参数 IDN
     * @return UInt32 值, 失败返回 null
     * @see #readInt32
     */
    public Long readUInt32(short idn) {
        byte[] data = read(idn);
        if (data == null || data.length < 4) {
            return null;
        }
        // Kept as a Long because uint32 values up to 4294967295 do not fit in an int.
        return extractValue(data, 0, 4, false);
    }

    /**
     * 读取 Float (REAL32) 类型参数.
     *
     * @param idn 参数 IDN
     * @return Float 值, 失败返回 null
     * @see CalnovexCore#SoERead
     */
    public Float readFloat(short idn) {
        byte[] data = read(idn);
        if (data == null || data.length < 4) {
            return null;
        }
        return ValueCodec.extractReal32OrNull(data, 0);
    }

    /**
     * 读取 Double (REAL64) 类型参数.
     *
     * @param idn 参数 IDN
     * @return Double 值, 失败返回 null
     * @see CalnovexCore#SoERead
     */
    public Double readDouble(short idn) {
        byte[] data = read(idn);
        if (data == null || data.length < 8) {
            return null;
        }
        return ValueCodec.extractReal64OrNull(data, 0);
    }

    /** 读取字符串类型参数 (平台默认字符集, 在首个 0 字节处截断). */
    public String readString(short idn) {
        byte[] data = read(idn);
        if (data == null || data.length <= 0) {
            return null;
        }
        // len starts at the full length, so data with no zero byte is kept whole. A zero in the
        // first byte yields an empty string, not null.
        int len = data.length;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                len = i;
                break;
            }
        }
        // Uses the platform default charset, unlike formatByteArray with type 4, which decodes
        // UTF-8.
        return new String(data, 0, len);
    }

    /**
     * 读取参数名称 (经 bytesToCString 转换).
     *
     * @param idn 参数 IDN
     * @param timeoutSeconds 超时时间 (秒)
     * @return 参数名称，失败返回 null
     * @see CalnovexCore#SoERead
     */
    public String readName(short idn, int timeoutSeconds) {
        return readNameMs(idn, timeoutSeconds * 1000);
    }

    private String readNameMs(short idn, int timeoutMs) {
        byte[] data = readMs(idn, SoEElementFlags.NAME, timeoutMs);
        if (data == null || data.length <= 0) {
            return null;
        }
        return CStringCodec.bytesToCString(data);
    }

    public String readName(short idn) {
        return readNameMs(idn, DEFAULT_TIMEOUT_MS);
    }

    /**
     * 读取单位字符串, 同 readName 走 bytesToCString.
     *
     * @param idn 参数 IDN
     * @param timeoutSeconds 超时时间 (秒)
     * @return 单位字符串，失败返回 null
     * @see #readName
     */
    public String readUnit(short idn, int timeoutSeconds) {
        return readUnitMs(idn, timeoutSeconds * 1000);
    }

    private String readUnitMs(short idn, int timeoutMs) {
        byte[] data = readMs(idn, SoEElementFlags.UNIT, timeoutMs);
        if (data == null || data.length <= 0) {
            return null;
        }
        return CStringCodec.bytesToCString(data);
    }

    public String readUnit(short idn) {
        return readUnitMs(idn, DEFAULT_TIMEOUT_MS);
    }

    /** 读取参数最小值. */
    public byte[] readMinValue(short idn) {
        return readMs(idn, SoEElementFlags.MIN, DEFAULT_TIMEOUT_MS);
    }

    /** 读取参数最大值. */
    public byte[] readMaxValue(short idn) {
        return readMs(idn, SoEElementFlags.MAX, DEFAULT_TIMEOUT_MS);
    }

    /** 读取默认值. */
    public byte[] readDefaultValue(short idn) {
        return readMs(idn, SoEElementFlags.DEFAULT, DEFAULT_TIMEOUT_MS);
    }

    // ========================================================================
    // 4. 类型化写入
    // ========================================================================

    /**
     * 写入 Int16 类型参数.
     *
     * @param idn 参数 IDN
     * @param value 要写入的值
     * @return 写入是否成功
     * @see #write
     */
    public boolean writeInt16(short idn, short value) {
        return write(idn, ValueCodec.encodeScalar(2, 16, value));
    }

    /** 写入 Int32 类型参数. */
    public boolean writeInt32(short idn, int value) {
        return write(idn, ValueCodec.encodeScalar(4, 32, value));
    }

    /**
     * 写入 UInt16 类型参数.
     *
     * @param idn 参数 IDN
     * @param value 要写入的值 (0-65535)
     * @return 写入是否成功
     * @see #write
     */
    public boolean writeUInt16(short idn, int value) {
        // 超出 uint16 范围抛 IllegalArgumentException.
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException(
                    "writeUInt16 的 value 必须在 0..65535 之间 (uint16), 实际 " + value);
        }
        return write(idn, ValueCodec.encodeScalar(2, 16, value));
    }

    /**
     * 写入 UInt32 类型参数.
     *
     * @param idn 参数 IDN
     * @param value 要写入的值 (0-4294967295)
     * @return 写入是否成功
     * @see #write
     */
    public boolean writeUInt32(short idn, long value) {
        // uint32 上限超出 int 范围, 用 long 承载; 越界抛 IllegalArgumentException.
        if (value < 0L || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException(
                    "writeUInt32 的 value 必须在 0..4294967295 之间 (uint32), 实际 " + value);
        }
        return write(idn, ValueCodec.encodeScalar(4, 32, value));
    }

    // ========================================================================
    // 5. SoE 扩展功能
    // ========================================================================

    /**
     * 执行伺服指令.
     *
     * <ol>
     *   <li>读取指令 IDN 的 data status 元素</li>
     *   <li>清 bit0-1 并置 bit0, 写回 data status 以触发指令</li>
     *   <li>轮询 data status, bit0 清零 → 完成</li>
     *   <li>bit1 置位 → 命令失败</li>
     * </ol>
     *
     * @param idn 指令参数 IDN
     * @param timeoutMs 总超时时间 (ms), 同时作为单次读写超时传入
     * @param pollIntervalMs poll 间隔 (ms)
     * @return 执行是否成功
     * @see CalnovexCore#SoERead
     */
    public boolean executeCommand(short idn, int timeoutMs, int pollIntervalMs) {
        try {
            // 步骤 1: 读取当前 data status
            byte[] currentState = readMs(idn, SoEElementFlags.DATA_STATUS, timeoutMs);
            // The 16-bit status word needs two bytes. Without them nothing is written and the
            // command is not triggered.
            if (currentState == null || currentState.length < 2) {
                return false;
            }

            // 步骤 2: 清除 bit0 + bit1, 再置 bit0 触发指令
            short initialVal = extractValue(currentState, 0, 2, true).shortValue();
            // Clears bits 0 and 1, then sets bit 0, and keeps all other status bits. Example: a
            // status of 0x0006 is written back as 0x0005.
            initialVal = (short) ((initialVal & 0xFFFC) | 0x0001);
            byte[] initialData = ValueCodec.encodeScalar(2, 16, initialVal);

            boolean writeOk = writeMs(idn, initialData, SoEElementFlags.DATA_STATUS, timeoutMs);
            if (!writeOk) {
                return false;
            }

            // 步骤 3: poll data status 直到 bit0 清零 或 bit1 置位 或 超时
            long start = System.currentTimeMillis();
            // This is a wall-clock bound on the whole poll. The check runs before each sleep and
            // read, so the total time can exceed timeoutMs by one poll interval plus one read.
            while (System.currentTimeMillis() - start < timeoutMs) {
                // Sleeping before the first read gives the drive at least one interval after the
                // trigger write before its status is checked.
                Thread.sleep(pollIntervalMs);

                byte[] state = readMs(idn, SoEElementFlags.DATA_STATUS, timeoutMs);
                // A failed or short status read does not end the command. It is retried until the
                // overall time runs out.
                if (state == null || state.length < 2) {
                    continue;
                }

                short stateVal = extractValue(state, 0, 2, true).shortValue();
                boolean busy = (stateVal & 0x0001) != 0;  // bit0
                boolean error = (stateVal & 0x0002) != 0;  // bit1

                // The error bit is tested before the busy bit, so a status with both bits set
                // counts as a failure.
                if (error) {
                    recordError(MailboxStatus.MAILBOX_ERROR,
                            EtherCATTypes.SoEError.PROCEDURE_COMMAND_NOT_EXECUTABLE_STATE);
                    return false;
                }
                if (!busy) {
                    recordSuccess();
                    return true;
                }
            }

            // Reached only when bit 0 never cleared and bit 1 never set within timeoutMs.
            recordError(MailboxStatus.TIMEOUT, EtherCATTypes.SoEError.PROCEDURE_COMMAND_ALREADY_ACTIVE);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep consumed, so callers further up can
            // still see it.
            Thread.currentThread().interrupt();
            recordError(MailboxStatus.CANCELLED, EtherCATTypes.SoEError.UNKNOWN);
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "SoE ExecuteCommand 被中断: IDN=0x" + Integer.toHexString(idn & 0xFFFF));
            return false;
        } catch (Exception e) {
            // Any other exception, including one rethrown by read or write, becomes a false result
            // with MAILBOX_ERROR and does not propagate.
            recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.SoEError.UNKNOWN);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "SoE ExecuteCommand 异常: IDN=0x" + Integer.toHexString(idn & 0xFFFF) + ", " + e.getMessage());
            return false;
        }
    }

    /**
     * 执行伺服指令 (默认 5000 超时, 50ms 轮询).
     *
     * @param idn 指令参数 IDN
     * @return 执行是否成功
     * @see #executeCommand(short, int, int)
     */
    public boolean executeCommand(short idn) {
        return executeCommand(idn, 5000, 50);
    }

    /**
     * 获取伺服可用的所有 IDN 列表.
     *
     * @param timeoutSeconds 超时时间 (秒)
     * @return IDN 列表
     * @throws SoEProtocolException 读取失败
     * @see CalnovexCore#SoEReadIDNList
     */
    public List<Short> getAvailableIDNs(int timeoutSeconds) {
        return getAvailableIDNsMs(timeoutSeconds * 1000);
    }

    private List<Short> getAvailableIDNsMs(int timeoutMs) {
        List<Short> ids = new ArrayList<>();

        PointerByReference idnListHandle = new PointerByReference();
        IntByReference idCount = new IntByReference();
        boolean success;
        try {
            success = calnovexCore.SoEReadIDNList(masterIndex, slaveIndex, driveNumber,
                    idnListHandle, idCount, timeoutMs);
        } catch (RuntimeException e) {
            // The buffer is freed here because the finally block below only covers code that runs
            // after the native call returned. The exception is rethrown once the error is
            // recorded.
            if (idnListHandle.getValue() != Pointer.NULL) {
                calnovexCore.FreeMemory(idnListHandle.getValue());
            }
            recordError(ErrorClassifier.isTimeout(e)
                    ? MailboxStatus.TIMEOUT : MailboxStatus.MAILBOX_ERROR,
                    EtherCATTypes.SoEError.UNKNOWN);
            throw e;
        }
        // Everything after a returned native call sits in this try. The buffer is therefore freed
        // whether the method returns the list or throws SoEProtocolException.
        try {
            if (!success) {
                recordError(MailboxStatus.TIMEOUT, EtherCATTypes.SoEError.UNKNOWN);
                throw new SoEProtocolException(lastSoEError,
                        String.format("SoE 读取 IDN 列表失败 (SoE read IDN list failed), 驱动 %d",
                                driveNumber & 0xFF));
            }

            if (idnListHandle.getValue() != Pointer.NULL && idCount.getValue() > 0) {
                // getShortArray copies the IDNs into a Java array, so the finally block below can
                // free the native buffer after the list is built. A successful call with a count
                // of zero returns an empty list, not an exception.
                short[] idns = idnListHandle.getValue().getShortArray(0, idCount.getValue());
                // 转换为 Short 列表返回
                for (short id : idns) {
                    ids.add(id);
                }
            }

            recordSuccess();
            return ids;
        } finally {
            // 所有返回/抛出路径都释放 CalnovexCore 分配的内存.
            if (idnListHandle.getValue() != Pointer.NULL) {
                calnovexCore.FreeMemory(idnListHandle.getValue());
            }
        }
    }

    /**
     * 获取伺服可用的所有 IDN 列表 (默认 5000 超时).
     *
     * @return IDN 列表
     * @see #getAvailableIDNs(int)
     */
    public List<Short> getAvailableIDNs() {
        return getAvailableIDNsMs(5000);
    }

    /**
     * 获取参数的完整信息 (名称, 单位, 值, 最小值, 最大值, 默认值). 读不到的元素置为空.
     *
     * @param idn 参数 IDN
     * @param timeoutSeconds 超时时间 (秒)
     * @return 包含 IDN, Name, Unit, Value, MinValue, MaxValue, DefaultValue 的参数信息
     * @see #readName
     * @see #readUnit
     */
    public SoEParameter getParameterInfo(short idn, int timeoutSeconds) {
        return getParameterInfoMs(idn, timeoutSeconds * 1000);
    }

    private SoEParameter getParameterInfoMs(short idn, int timeoutMs) {
        // Each element is a separate mailbox read, six in all. A failed element becomes "" or an
        // empty array, so these fields are never null in the result.
        SoEParameter param = new SoEParameter();
        param.IDN = idn;

        // 读取名称
        param.Name = readNameMs(idn, timeoutMs);
        if (param.Name == null) param.Name = "";

        // 读取单位
        param.Unit = readUnitMs(idn, timeoutMs);
        if (param.Unit == null) param.Unit = "";

        // 读取值
        param.Value = readMs(idn, SoEElementFlags.VALUE, timeoutMs);
        if (param.Value == null) param.Value = new byte[0];

        // 读取最小值
        param.MinValue = readMs(idn, SoEElementFlags.MIN, timeoutMs);
        if (param.MinValue == null) param.MinValue = new byte[0];

        // 读取最大值
        param.MaxValue = readMs(idn, SoEElementFlags.MAX, timeoutMs);
        if (param.MaxValue == null) param.MaxValue = new byte[0];

        // 读取默认值
        param.DefaultValue = readMs(idn, SoEElementFlags.DEFAULT, timeoutMs);
        if (param.DefaultValue == null) param.DefaultValue = new byte[0];

        // lastStatus now reflects only the final DEFAULT read, not the earlier elements.
        return param;
    }

    /**
     * 获取参数的完整信息 (默认 5000 超时).
     *
     * @param idn 参数 IDN
     * @return 包含 IDN, Name, Unit, Value, MinValue, MaxValue, DefaultValue 的参数信息
     * @see #getParameterInfo(short, int)
     */
    public SoEParameter getParameterInfo(short idn) {
        return getParameterInfoMs(idn, 5000);
    }

    /**
     * 读取参数的 data status 元素.
     *
     * @param idn 参数 IDN
     * @param timeoutSeconds 超时时间 (秒)
     * @return data status (16 位无符号值), 失败返回 null
     * @see CalnovexCore#SoERead
     */
    public Integer readDataState(short idn, int timeoutSeconds) {
        return readDataStateMs(idn, timeoutSeconds * 1000);
    }

    private Integer readDataStateMs(short idn, int timeoutMs) {
        // 解码前先判 null/长度.
        byte[] data = readMs(idn, SoEElementFlags.DATA_STATUS, timeoutMs);
        if (data == null || data.length < 2) {
            return null;
        }
        Long value = extractValue(data, 0, 2, false);
        return value == null ? null : value.intValue();
    }

    /**
     * 读取 data status (默认 500 超时).
     *
     * @param idn 参数 IDN
     * @return data status (16 位无符号值), 失败返回 null
     * @see #readDataState(short, int)
     */
    public Integer readDataState(short idn) {
        return readDataStateMs(idn, DEFAULT_TIMEOUT_MS);
    }

    // ========================================================================
    // 6. AT/MDT 映射查询
    // ========================================================================

    /** AT/MDT 映射条目. */
    public static class ServoMappingEntry {
        public short IDN;
        public String Name = "";
        public int BitLength;

        /** 位长向上取整为字节数. */
        public int byteLength() {
            // Rounds up to whole bytes; for example, 17 bits give 3 bytes and 16 give 2.
            return (BitLength + 7) / 8;
        }
    }

    /** AT/MDT 映射信息. */
    public static class ServoMappingInfo {
        public List<ServoMappingEntry> ATMapping = new ArrayList<>();
        public List<ServoMappingEntry> MDTMapping = new ArrayList<>();
        public int ATBitSize;
        public int MDTBitSize;

        public int atByteSize() {
            return (ATBitSize + 7) / 8;
        }

        public int mDTByteSize() {
            return (MDTBitSize + 7) / 8;
        }
    }

    /**
     * 查询伺服驱动器的 AT/MDT 映射配置.
     *
     * <ul>
     *   <li>AT 映射 (S-0-0016)</li>
     *   <li>MDT 映射 (S-0-0024)</li>
     * </ul>
     *
     * @param timeoutSeconds 超时时间 (秒)
     * @return 包含 AT 和 MDT 映射信息的 ServoMappingInfo
     * @throws SoEProtocolException 映射配置读取失败或过短
     * @see #read
     * @see #readName
     */
    public ServoMappingInfo getIDNMapping(int timeoutSeconds) {
        return getIDNMappingMs(timeoutSeconds * 1000);
    }

    private ServoMappingInfo getIDNMappingMs(int timeoutMs) {
        ServoMappingInfo mapping = new ServoMappingInfo();

        // 读取 AT 配置, null/长度不足即抛出, 避免后续越界读取.
        byte[] atData = readMs(StandardIDN.AT_CONFIG, SoEElementFlags.VALUE, timeoutMs);
        // read returns null instead of throwing, so a failed read is turned into an exception
        // here, carrying UNKNOWN.
        if (atData == null) {
            recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.SoEError.UNKNOWN);
            throw new SoEProtocolException(lastSoEError,
                    String.format("SoE 读取 AT 映射配置 IDN 0x%04X 失败 (SoE read AT mapping failed)", StandardIDN.AT_CONFIG));
        }
        // At least four bytes are required because extractUInt16 reads the count at offset 0 and
        // the entries start at offset 4.
        if (atData.length < 4) {
            recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.SoEError.ATTRIBUTE_TRANSMISSION_TOO_SHORT);
            throw new SoEProtocolException(lastSoEError,
                    String.format("SoE AT 映射配置长度不合法: %d 字节 (至少 4) (SoE AT mapping too short)", atData.length));
        }

        mapping.ATBitSize = 16;
        int atCount = extractUInt16(atData, 0);
        // The first uint16 of the list is taken as a byte count, and each IDN takes two bytes
        // starting at offset 4. The loop runs count / 2 times and also stops at the end of the
        // array. Example: a count of 6 gives three IDNs at offsets 4, 6 and 8 and needs at least
        // 10 bytes. A shorter array yields fewer entries instead of an out-of-range read.
        for (int i = 0; i < atCount / 2 && 4 + i * 2 + 1 < atData.length; i++) {
            int atIdn = extractUInt16(atData, 4 + i * 2);
            ServoMappingEntry entry = new ServoMappingEntry();
            entry.IDN = (short) atIdn;
            // Each entry costs one more mailbox round-trip to fetch its name. A missing name falls
            // back to the hex IDN, e.g. "IDN 0x0033", so one unreadable name does not fail the
            // whole mapping.
            String name = readNameMs((short) atIdn, DEFAULT_TIMEOUT_MS);
            entry.Name = name != null ? name : String.format("IDN 0x%04X", atIdn & 0xFFFF);
            mapping.ATMapping.add(entry);
        }

        // 读取 MDT 配置, 同样先判 null/长度.
        byte[] mdtData = readMs(StandardIDN.MDT_CONFIG, SoEElementFlags.VALUE, timeoutMs);
        if (mdtData == null) {
            recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.SoEError.UNKNOWN);
            throw new SoEProtocolException(lastSoEError,
                    String.format("SoE 读取 MDT 映射配置 IDN 0x%04X 失败 (SoE read MDT mapping failed)", StandardIDN.MDT_CONFIG));
        }
        if (mdtData.length < 4) {
            recordError(MailboxStatus.MAILBOX_ERROR, EtherCATTypes.SoEError.ATTRIBUTE_TRANSMISSION_TOO_SHORT);
            throw new SoEProtocolException(lastSoEError,
                    String.format("SoE MDT 映射配置长度不合法: %d 字节 (至少 4) (SoE MDT mapping too short)", mdtData.length));
        }

        mapping.MDTBitSize = 16;
        int mdtCount = extractUInt16(mdtData, 0);
        // Same layout as the AT list: a byte count at offset 0 and two-byte IDNs from offset 4.
        // The loop is bounded by both count / 2 and the array length.
        for (int i = 0; i < mdtCount / 2 && 4 + i * 2 + 1 < mdtData.length; i++) {
            int mdtIdn = extractUInt16(mdtData, 4 + i * 2);
            ServoMappingEntry entry = new ServoMappingEntry();
            entry.IDN = (short) mdtIdn;
            String name = readNameMs((short) mdtIdn, DEFAULT_TIMEOUT_MS);
            entry.Name = name != null ? name : String.format("IDN 0x%04X", mdtIdn & 0xFFFF);
            mapping.MDTMapping.add(entry);
        }

        // The per-entry readName calls overwrite lastStatus, so success is recorded again only
        // after both lists are parsed.
        recordSuccess();
        return mapping;
    }

    /**
     * 查询伺服驱动器的 AT/MDT 映射配置 (默认 5000 超时).
     *
     * @return 包含 AT 和 MDT 映射信息的 ServoMappingInfo
     * @see #getIDNMapping(int)
     */
    public ServoMappingInfo getIDNMapping() {
        return getIDNMappingMs(5000);
    }

    /**
     * 查询所有驱动器的 AT/MDT 映射配置.
     *
     * <p>适用于多轴伺服从站, 返回有映射的驱动器的映射信息.
     *
     * @param timeoutSeconds 超时时间 (秒)
     * @return 驱动器号到映射信息的字典
     * @see #getIDNMapping(int)
     */
    public Map<Byte, ServoMappingInfo> getAllDriveMappings(int timeoutSeconds) {
        return getAllDriveMappingsMs(timeoutSeconds * 1000);
    }

    private Map<Byte, ServoMappingInfo> getAllDriveMappingsMs(int timeoutMs) {
        Map<Byte, ServoMappingInfo> allMappings = new HashMap<>();

        // 依次尝试驱动器号 0-7
        for (byte driveNum = 0; driveNum < 8; driveNum++) {
            try {
                // Uses a separate instance per drive number, so its failures do not change this
                // instance's status or error. Its exceptions are swallowed, and the next drive is
                // tried.
                SoE soe = new SoE(masterIndex, slaveIndex, driveNum);
                ServoMappingInfo mapping = soe.getIDNMappingMs(timeoutMs);
                // Drives whose AT and MDT lists are both empty are left out of the map.
                if (!mapping.ATMapping.isEmpty() || !mapping.MDTMapping.isEmpty()) {
                    allMappings.put(driveNum, mapping);
                }
            } catch (Exception ignored) {
                // 该驱动器号读取失败, 继续下一个
            }
        }

        return allMappings;
    }

    /**
     * 查询所有驱动器的 AT/MDT 映射配置 (默认 5000 超时).
     *
     * @return 驱动器号到映射信息的字典
     * @see #getAllDriveMappings(int)
     */
    public Map<Byte, ServoMappingInfo> getAllDriveMappings() {
        return getAllDriveMappingsMs(5000);
    }

    // ========================================================================
    // 7. SoE 通知监听
    // ========================================================================

    /**
     * SoE 参数变化通知事件参数.
     * <p>
     * 当被监控的 IDN 值发生变化时触发.
     */
    public static class SoENotificationEventArgs {
        /** 从站索引 */
        public short SlaveIndex;

        /** 驱动器号 */
        public byte DriveNumber;

        /** 发生变化的 IDN */
        public short IDN;

        /** 元素标志 */
        public byte ElementFlags;

        /** 新值 */
        public byte[] NewValue;

        /** 旧值 */
        public byte[] OldValue;

        /** 获取 sercos IDN 表示 (S-N-K / P-N-K) */
        public String sercosIDN() {
            // IDN is a signed short, so the unsigned value decides the prefix. Example: 0x8010
            // gives "P-0-0016".
            String prefix = (IDN & 0xFFFF) < 0x8000 ? "S" : "P";
            // The shift sign-extends for P IDNs, but the mask keeps only the three set bits, so
            // the result is still 0 to 7.
            int set = (IDN >> 12) & 0x07;  // 3 位 param set
            int bno = IDN & 0x0FFF;
            return String.format("%s-%d-%04d", prefix, set, bno);
        }
    }

    /**
     * SoE Emergency 事件参数.
     * <p>
     * ErrorCode 以无符号 16 位值存入 int (0x0000–0xFFFF).
     */
    public static class SoEEmergencyEventArgs {
        /** 从站索引 */
        public short SlaveIndex;

        /** 驱动器号 */
        public byte DriveNumber;

        /** 错误码 (无符号 16 位) */
        public int ErrorCode;

        /** 触发时间 (UTC 毫秒) */
        public long TimestampUtcMs;
    }

    /** SoE 参数变化通知监听器. */
    public interface NotificationListener {
        void onNotification(SoENotificationEventArgs args);
    }

    /** SoE 参数变化通知监听器 (别名). */
    public interface SoENotificationListener extends NotificationListener {}

    /** SoE Emergency 监听器. */
    public interface SoEEmergencyListener {
        void onEmergency(SoEEmergencyEventArgs args);
    }

    /** SoE 元素标志常量. */
    public static final class SoEElementFlags {
        /** NONE. */
        public static final byte NONE = 0x00;
        /** DATA_STATUS. */
        public static final byte DATA_STATUS = 0x01;
        /** NAME. */
        public static final byte NAME = 0x02;
        /** ATTRIBUTE. */
        public static final byte ATTRIBUTE = 0x04;
        /** UNIT. */
        public static final byte UNIT = 0x08;
        /** MIN. */
        public static final byte MIN = 0x10;
        /** MAX. */
        public static final byte MAX = 0x20;
        /** VALUE. */
        public static final byte VALUE = 0x40;
        /** DEFAULT (= -128). */
        public static final byte DEFAULT = (byte) 0x80;
        /** 外部只能取常量. */
        private SoEElementFlags() { }
    }

    /** 订阅 SoE 监控值变化通知. */
    public void addNotificationListener(NotificationListener listener) {
        if (listener != null) {
            notificationListeners.add(listener);
        }
    }

    /** 移除 SoE 通知监听器. */
    public void removeNotificationListener(NotificationListener listener) {
        if (listener != null) {
            notificationListeners.remove(listener);
        }
    }

    /** 订阅驱动器上报的 Emergency 事件. */
    public void addEmergencyListener(SoEEmergencyListener listener) {
        if (listener != null) {
            emergencyListeners.add(listener);
        }
    }

    /** 移除 Emergency 监听器. */
    public void removeEmergencyListener(SoEEmergencyListener listener) {
        if (listener != null) {
            emergencyListeners.remove(listener);
        }
    }

    /**
     * 硬件通知入口: 更新监控缓存并触发所有 NotificationListener.
     * 锁只保护 monitoredValues; 单个 listener 的异常被隔离, 不影响其它 listener.
     */
    public void dispatchHardwareNotification(short IDN, byte elementFlags, byte[] newValue) {
        byte[] oldValue;
        synchronized (notificationLock) {
            // The old value is read and the new one stored under one lock. This keeps
            // pollNotifications and the enable/disable methods from seeing a half-updated cache.
            oldValue = monitoredValues.get(IDN);
            monitoredValues.put(IDN, newValue);
        }

        SoENotificationEventArgs args = new SoENotificationEventArgs();
        args.SlaveIndex = slaveIndex;
        args.DriveNumber = driveNumber;
        args.IDN = IDN;
        args.ElementFlags = elementFlags;
        args.NewValue = newValue;
        args.OldValue = oldValue;

        // Listeners run outside the lock, so a slow or re-entrant listener cannot block the cache.
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during this
        // loop take effect on the next dispatch.
        for (NotificationListener listener : notificationListeners) {
            // Throwable rather than Exception is caught, and nothing is logged, so no listener
            // failure reaches the caller of this dispatch.
            try { listener.onNotification(args); } catch (Throwable ignored) { /* 单个 listener 异常不影响其它 */ }
        }
    }

    /**
     * 硬件 Emergency 入口: 构造事件参数并触发所有 SoEEmergencyListener.
     * 单个 listener 的异常被吞并记 DEBUG 日志.
     */
    public void dispatchHardwareEmergency(short errorCode) {
        SoEEmergencyEventArgs args = new SoEEmergencyEventArgs();
        args.SlaveIndex = slaveIndex;
        args.DriveNumber = driveNumber;
        // The short is masked to its unsigned value. For example, (short) 0xFF01, which is -255,
        // is stored as 65281.
        args.ErrorCode = errorCode & 0xFFFF; // 按无符号 16 位存入 int
        args.TimestampUtcMs = System.currentTimeMillis();

        for (SoEEmergencyListener listener : emergencyListeners) {
            // Catching Throwable keeps a listener error out of the thread that delivered the
            // emergency. The error is only logged at DEBUG.
            try { listener.onEmergency(args); } catch (Throwable e) { LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG, "SoE Emergency 监听器异常 (已吞, 不炸 native 线程): " + e); }
        }
    }

    /**
     * 启用对某 IDN 的通知监控: 向通知请求参数写入该 IDN (失败被忽略),
     * 再读取当前值作为监控基线.
     *
     * @param idn 要监控的 IDN
     * @param timeoutSeconds 超时时间 (秒)
     * @return 通知请求是否写入成功
     */
    public boolean enableNotification(short idn, int timeoutSeconds) {
        return enableNotificationMs(idn, timeoutSeconds * 1000);
    }

    private boolean enableNotificationMs(short idn, int timeoutMs) {
        boolean writeOk = false;
        try {
            // Registers the IDN with the drive by writing it into the notification request
            // parameter. If the write throws, writeOk stays false but the IDN is still monitored
            // locally.
            writeOk = writeMs(StandardIDN.NOTIFICATION_REQUEST, ValueCodec.encodeScalar(2, 16, idn),
                    SoEElementFlags.NONE, timeoutMs);
        } catch (Exception ignored) {
            // 写入失败仍在本地登记监控
        }
        // The baseline is read even if the request write failed. If this read fails, null is
        // cached, and the next successful read counts as a change.
        byte[] baseline = readMs(idn, SoEElementFlags.VALUE, timeoutMs);
        synchronized (notificationLock) {
            monitoredValues.put(idn, baseline);
        }
        return writeOk;
    }

    public boolean enableNotification(short idn) {
        return enableNotificationMs(idn, DEFAULT_TIMEOUT_MS);
    }

    /** 停止监控某 IDN (仅移除本地缓存). */
    public void disableNotification(short idn) {
        synchronized (notificationLock) {
            // Only the local cache is changed; nothing is written to the drive.
            monitoredValues.remove(idn);
        }
    }

    /** 停止监控所有 IDN. */
    public void disableAllNotifications() {
        synchronized (notificationLock) {
            monitoredValues.clear();
        }
    }

    /** 当前被监控的 IDN 列表. */
    public List<Short> getMonitoredIDNs() {
        List<Short> idns;
        synchronized (notificationLock) {
            // Returns a copy, so callers can iterate or change the list without holding the lock.
            idns = new ArrayList<>(monitoredValues.keySet());
        }
        return idns;
    }

    /**
     * 轮询所有被监控的 IDN, 值变化时更新缓存并通知监听器.
     *
     * @param timeoutSeconds 单次读取超时 (秒)
     * @return 本次检测到变化的 IDN 数量
     */
    public int pollNotifications(int timeoutSeconds) {
        return pollNotificationsMs(timeoutSeconds * 1000);
    }

    private int pollNotificationsMs(int timeoutMs) {
        List<Short> idns;
        synchronized (notificationLock) {
            // Returns 0 at once when nothing is monitored, without touching the mailbox.
            if (monitoredValues.isEmpty()) {
                return 0;
            }
            // The key set is copied under the lock so the mailbox reads below run without holding
            // it. A slow read then does not block dispatchHardwareNotification or the
            // enable/disable methods.
            idns = new ArrayList<>(monitoredValues.keySet());
        }
        int changed = 0;
        for (short idn : idns) {
            try {
                byte[] newValue = readMs(idn, SoEElementFlags.VALUE, timeoutMs);
                byte[] oldValue;
                synchronized (notificationLock) {
                    oldValue = monitoredValues.get(idn);
                }
                // Arrays.equals treats two nulls as equal and a null against an array as
                // different. A read that starts or stops failing therefore also counts as a
                // change.
                if (!Arrays.equals(oldValue, newValue)) {
                    synchronized (notificationLock) {
                        // The cache stores newValue even when a failed read left it null.
                        monitoredValues.put(idn, newValue);
                    }
                    changed++;
                    SoENotificationEventArgs args = new SoENotificationEventArgs();
                    args.SlaveIndex = slaveIndex;
                    args.DriveNumber = driveNumber;
                    args.IDN = idn;
                    // ElementFlags is not set here, so it stays 0 in events raised by polling.
                    args.NewValue = newValue;
                    args.OldValue = oldValue;
                    for (NotificationListener listener : notificationListeners) {
                        try {
                            listener.onNotification(args);
                        } catch (Exception e) {
                            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                                    "SoE 通知监听器异常 (已吞): " + e);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception for one IDN is logged and the loop moves on. Any change on that IDN
                // is not counted this round.
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "SoE PollNotifications IDN 0x" + Integer.toHexString(idn & 0xFFFF)
                                + " 轮询异常 (该 IDN 本周期变化未被检测): " + e.getMessage());
            }
        }
        return changed;
    }

    public int pollNotifications() {
        return pollNotificationsMs(200);
    }

    /**
     * A plain HashMap; every access to it goes through notificationLock.
     */
    private final Map<Short, byte[]> monitoredValues = new HashMap<>();
    private final Object notificationLock = new Object();

    /** SoE 通知监听器列表, 使用 CopyOnWriteArrayList 支持安全遍历和增删. */
    private final List<NotificationListener> notificationListeners = new CopyOnWriteArrayList<>();

    /** SoE Emergency 监听器列表. */
    private final List<SoEEmergencyListener> emergencyListeners = new CopyOnWriteArrayList<>();

    // ========================================================================
    // 8. 批量读取汇总
    // ========================================================================

    /** SoE 协议操作失败时抛出的异常, 携带 SoE 错误码. */
    public static class SoEProtocolException extends RuntimeException {
        public final EtherCATTypes.SoEError errorCode;

        public SoEProtocolException(EtherCATTypes.SoEError errorCode, String message) {
            // A null error code appears as "null" in the message and stays null in errorCode.
            super(message + " [error=" + (errorCode != null ? errorCode.name() : "null") + "]");
            this.errorCode = errorCode;
        }
    }

    /**
     * 批量读取 (readAllParameters) 的汇总结果.
     *
     * <ul>
     *   <li>Total: 参与的参数总数</li>
     *   <li>Succeeded: 读取成功的参数数 (所有元素均为空视为失败)</li>
     *   <li>Failed: 失败数</li>
     *   <li>FailedIDNs: 读取失败的参数 IDN 列表 (只读)</li>
     * </ul>
     */
    public static final class SoEBatchReadSummary {
        public final int Total;
        public final int Succeeded;
        public final int Failed;
        public final List<Short> FailedIDNs;

        SoEBatchReadSummary(int total, int succeeded, List<Short> failedIds) {
            this.Total = total;
            this.Succeeded = succeeded;
            // The list is copied and wrapped, so later changes to the caller's list do not reach
            // the summary. Failed is taken from that list, not from Total minus Succeeded.
            this.FailedIDNs = Collections.unmodifiableList(new ArrayList<>(failedIds));
            this.Failed = this.FailedIDNs.size();
        }

        /** 全部成功 (Failed == 0). */
        public boolean isComplete() {
            return Failed == 0;
        }

        @Override
        public String toString() {
            return String.format("批量读汇总: %d/%d 成功, 失败 %d 个 %s", Succeeded, Total, Failed, FailedIDNs);
        }
    }

    /** 最近一次批量读的汇总. */
    private volatile SoEBatchReadSummary lastBatchSummary = null;

    /** 获取最近一次批量读 (readAllParameters) 的汇总, 尚未读过时为 null. */
    public SoEBatchReadSummary lastBatchReadSummary() {
        return lastBatchSummary;
    }

    // ========================================================================
    // 9. IDN 编解码
    // ========================================================================

    /**
     * SERCOS IDN 编码 (标准/专有 + param set + data block).
     *
     * <ul>
     *   <li>bit 15: S/P 标识 (0=标准 type S, 1=专有 type P)</li>
     *   <li>bit 12-14 (3 位): param set 编号 (0-7)</li>
     *   <li>bit 0-11 (12 位): 参数块号 (0-4095)</li>
     * </ul>
     *
     * @param isStandardType true=标准 type S; false=专有 type P
     * @param parameterSet  param set 编号 (取低 3 位)
     * @param dataBlockNumber 参数块号 (取低 12 位)
     * @return 编码后的 IDN (按 unsigned 解释)
     */
    public static short encodeIdn(boolean isStandardType, byte parameterSet, short dataBlockNumber) {
        // Example: type P, set 2, block 100 gives 0x8000 | 0x2000 | 0x0064 = 0xA064, returned as a
        // negative short. Out-of-range inputs are masked, not rejected.
        int idn = 0;
        if (!isStandardType) idn |= 0x8000;
        idn |= (parameterSet & 0x07) << 12;
        idn |= dataBlockNumber & 0x0FFF;
        return (short) idn;
    }

    /**
     * SERCOS IDN 解码为 (isStandardType, parameterSet, dataBlockNumber) 三元组.
     * <p>编码见 {@link #encodeIdn}.
     *
     * @param idn 待解码的 IDN (按 unsigned 解释)
     */
    public static IdnTriple decodeIdn(short idn) {
        // Masking to unsigned first means bit 15 of a negative short reads as 0x8000 rather than
        // as a sign.
        int idnUnsigned = idn & 0xFFFF;
        boolean isStandardType = (idnUnsigned & 0x8000) == 0;
        byte parameterSet = (byte) ((idnUnsigned >> 12) & 0x07);
        short dataBlockNumber = (short) (idnUnsigned & 0x0FFF);
        return new IdnTriple(isStandardType, parameterSet, dataBlockNumber);
    }

    /** 三元组: IDN 解码结果 (type, set, block). */
    public static class IdnTriple {
        public final boolean isStandard;     // true = type S, false = type P
        public final byte parameterSet;      // 0-7
        public final short dataBlock;        // 0-4095
        public IdnTriple(boolean isStandard, byte parameterSet, short dataBlock) {
            this.isStandard = isStandard; this.parameterSet = parameterSet; this.dataBlock = dataBlock;
        }
        @Override public String toString() {
            char type = isStandard ? 'S' : 'P';
            // Masks again, so a set or block passed straight to the constructor still prints
            // within three and twelve bits.
            return String.format("%c-%d-%04d", type, parameterSet & 0x07, dataBlock & 0x0FFF);
        }
    }

    /**
     * 解析 SERCOS IDN 字符串 (S-N-K 或 P-N-K 格式) 为编码 IDN.
     *
     * <p>支持格式: "S-0-0127", "P-0-0100", 前缀大小写无关.
     * <ul>
     *   <li>"S-N-K": 标准 type S, param set=N (0-7), data block=K (0-4095)</li>
     *   <li>"P-N-K": 专有 type P, param set=N, data block=K</li>
     * </ul>
     *
     * @param text SERCOS IDN 字符串 (如 "S-0-0127")
     * @return 编码后的 IDN; 格式错误或越界返回 null.
     */
    public static Short tryParseSercosIdn(String text) {
        if (text == null) return null;
        // Only the whole string is trimmed; a space inside a part makes parseInt fail, so the
        // result is null. A negative number adds another "-" and so a fourth part, which the
        // length check rejects. Example: "p-1-5" gives 0x9005.
        String[] parts = text.trim().split("-");
        if (parts.length != 3) return null;
        boolean isStandard;
        if (parts[0].equalsIgnoreCase("S")) isStandard = true;
        else if (parts[0].equalsIgnoreCase("P")) isStandard = false;
        else return null;
        try {
            int paramSet = Integer.parseInt(parts[1]);    // 0-7 (3 位)
            int dataBlock = Integer.parseInt(parts[2]);    // 0-4095 (12 位)
            if (paramSet < 0 || paramSet > 7) return null;
            // The range checks run before encodeIdn, which would otherwise silently mask
            // out-of-range numbers.
            if (dataBlock < 0 || dataBlock > 4095) return null;
            return encodeIdn(isStandard, (byte) paramSet, (short) dataBlock);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ========================================================================
    // 10. 标准参数 IDN 常量
    // ========================================================================

    /**
     * 标准 SERCOS 参数 IDN 常量 (type S).
     *
     * @see #read(short, byte, int)
     */
    public static class StandardIDN {
        /** S-0-0000 IDN 列表 */
        public static final short IDN_LIST = 0x0000;
        /** S-0-0001 周期时间 */
        public static final short CYCLE_TIME = 0x0001;
        /** S-0-0016 AT 配置 */
        public static final short AT_CONFIG = 0x0010;
        /** S-0-0024 MDT 配置 */
        public static final short MDT_CONFIG = 0x0018;
        /** S-0-0127 通知请求 */
        public static final short NOTIFICATION_REQUEST = 0x007F;
    }

    // ========================================================================
    // 11. 参数描述
    // ========================================================================

    /**
     * SoE 参数完整描述.
     * <ul>
     *   <li>{@link #category()} 由 IDN 自动派生</li>
     *   <li>{@link #sercosIDN()} SERCOS 表示 S-N-K / P-N-K</li>
     * </ul>
     */
    public static class SoEParameter {
        public short IDN;
        public String Name = "";
        public String Unit = "";
        public SoEAttributes Attributes;
        public byte[] Value = new byte[0];
        public byte[] DefaultValue = new byte[0];
        public byte[] MinValue = new byte[0];
        public byte[] MaxValue = new byte[0];

        /** 参数类别: Standard / Product / Vendor. */
        public String category() {
            int idnU = IDN & 0xFFFF;
            // Below 0x8000 is type S. 0xC000 and above are P IDNs with parameter set 4 to 7, and
            // 0x8000 to 0xBFFF are P IDNs with set 0 to 3.
            if (idnU < 0x8000) return "Standard";   // type S
            if (idnU >= 0xC000) return "Vendor";
            return "Product";
        }

        /** SERCOS 表示 e.g. "S-0-0001" */
        public String sercosIDN() {
            int idnU = IDN & 0xFFFF;
            String prefix = idnU < 0x8000 ? "S" : "P";
            int set = (idnU >> 12) & 0x07;
            int block = idnU & 0x0FFF;
            return String.format("%s-%d-%04d", prefix, set, block);
        }

        @Override public String toString() { return sercosIDN() + " " + Name; }
    }

    /** SoE 参数属性. */
    public static class SoEAttributes {
        /** 评估因子. */
        public short EvaluationFactor;
        /** 长度. */
        public byte Length;
        /** 是否为列表. */
        public boolean IsList;
        /** 是否为命令. */
        public boolean IsCommand;
        /** 数据类型. */
        public byte DataType;
        /** 小数位数. */
        public byte Decimals;
        /** PreOp 下写保护. */
        public boolean WriteProtectedPreOp;
        /** SafeOp 下写保护. */
        public boolean WriteProtectedSafeOp;
        /** Op 下写保护. */
        public boolean WriteProtectedOp;

        /** RO / RW / RW* (部分状态写保护). */
        public String accessMode() {
            // Protected in all three states is RO, unprotected in all three is RW, and any mix is
            // RW*.
            if (WriteProtectedPreOp && WriteProtectedSafeOp && WriteProtectedOp) return "RO";
            if (!WriteProtectedPreOp && !WriteProtectedSafeOp && !WriteProtectedOp) return "RW";
            return "RW*";  // 部分受写保护
        }
    }

    // ========================================================================
    // 12. 批量读取与参数读写
    // ========================================================================

    private static final short[] BATCH_READ_IDNS = {
        0, 1, 2, 3, 4, 16, 17, 18, 19, 20, 21, 22, 33, 36, 50, 51, 64, 71
    };

    /**
     * 批量读取预定义的常用参数, 每个读取 {name, unit, value, min, max, default}.
     *
     * <p>读不到的 IDN 跳过, 结果可能少于 BATCH_READ_IDNS.length. 失败详情见
     * {@link #lastBatchReadSummary()}.
     *
     * @return 成功读取到的参数列表
     */
    public List<SoEParameter> readAllParameters() {
        return readAllParameters(5000);
    }

    public List<SoEParameter> readAllParameters(int timeoutMs) {
        List<SoEParameter> params = new ArrayList<>();
        List<Short> failed = new ArrayList<>();
        int succeeded = 0;
        // Each IDN is read on its own. An exception from one is logged and counted as failed
        // without stopping the rest.
        for (short idn : BATCH_READ_IDNS) {
            boolean ok = false;
            try {
                SoEParameter p = readParameter(idn, timeoutMs);
                // An IDN that returns nothing for all six elements counts as failed and is left
                // out of the result list.
                ok = hasAnyData(p);
                if (ok) params.add(p);
            } catch (Exception e) {
                // 单个参数失败不影响其余, 记日志并计入 failed.
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "SoE ReadAllParameters IDN 0x" + Integer.toHexString(idn & 0xFFFF)
                                + " 读取异常: " + e.getMessage());
            }
            if (ok) succeeded++; else failed.add(idn);
        }
        SoEBatchReadSummary summary = new SoEBatchReadSummary(BATCH_READ_IDNS.length, succeeded, failed);
        // Stored on every call, replacing the previous summary even when everything succeeded.
        lastBatchSummary = summary;
        if (summary.Failed > 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "SoE ReadAllParameters: " + summary);
        }
        return params;
    }

    private static boolean hasAnyData(SoEParameter p) {
        if (p == null) return false;
        // Relies on getParameterInfo replacing nulls with empty values; a null field here would
        // throw.
        return !p.Name.isEmpty() || !p.Unit.isEmpty()
            || p.Value.length != 0 || p.MinValue.length != 0
            || p.MaxValue.length != 0 || p.DefaultValue.length != 0;
    }

    /** 读取单个参数结构化 SoEParameter (默认 5000). */
    public SoEParameter readParameter(short idn) {
        return readParameter(idn, 5000);
    }

    public SoEParameter readParameter(short idn, int timeoutMs) {
        return getParameterInfoMs(idn, timeoutMs);
    }

    /** 写参数 (默认 500). */
    public boolean writeParameter(short idn, byte[] data) {
        return writeParameter(idn, data, DEFAULT_TIMEOUT_MS);
    }

    public boolean writeParameter(short idn, byte[] data, int timeoutMs) {
        // Unlike write, empty input throws IllegalArgumentException here instead of returning
        // false.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("写入数据不能为空");
        }
        return writeMs(idn, data, SoEElementFlags.VALUE, timeoutMs);
    }

    /**
     * 格式化字节数组为 hex 显示 (空格分隔).
     *
     * @param data 要格式化的字节数组
     * @return 格式化后的十六进制字符串, 如 "0A 1B 2C"
     * @see #formatByteArray(byte[], int)
     */
    public static String formatByteArray(byte[] data) {
        // Null and empty input both give an empty string.
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    // ========================================================================
    // 13. 按数据类型格式化
    // ========================================================================

    /**
     * 按数据类型格式化字节数组 (小端): 1=无符号, 2=有符号, 3=hex, 4=字符串, 6=浮点.
     * 其它类型或长度不匹配时回退为空格分隔的 hex.
     */
    public static String formatByteArray(byte[] data, int dataType) {
        if (data == null || data.length == 0) return "";
        // Little-endian: {0x34, 0x12} is 4660 as type 1. {0xFF, 0xFF} is 65535 as type 1 but -1 as
        // type 2.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return switch (dataType) {
            case 1 -> { // UInt
                if (data.length == 1) yield String.valueOf(data[0] & 0xFF);
                else if (data.length == 2) yield String.valueOf(buf.getShort() & 0xFFFF);
                else if (data.length == 4) yield String.valueOf(buf.getInt() & 0xFFFFFFFFL);
                // Lengths other than 1, 2 or 4, such as 3 or 8 bytes, fall back to spaced hex.
                yield formatByteArray(data);
            }
            case 2 -> { // Int
                if (data.length == 1) yield String.valueOf(data[0]);
                else if (data.length == 2) yield String.valueOf(buf.getShort());
                else if (data.length == 4) yield String.valueOf(buf.getInt());
                yield formatByteArray(data);
            }
            case 3 -> { // Hex
                // Unlike the default format, this is one block with a 0x prefix, e.g. "0x0A1B".
                StringBuilder sb = new StringBuilder("0x");
                for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
                yield sb.toString();
            }
            case 4 -> // String
                new String(data, StandardCharsets.UTF_8).replaceAll("\\x00+$", "");
            case 6 -> { // Float32/64
                // Four bytes decode as a float and eight as a double; other lengths fall back to
                // hex.
                if (data.length == 4) yield String.valueOf(buf.getFloat());
                else if (data.length == 8) yield String.valueOf(buf.getDouble());
                yield formatByteArray(data);
            }
            default -> formatByteArray(data);
        };
    }

}
