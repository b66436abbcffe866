package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 从站 PDO 操作类
 *
 * <p>每次操作都会新建一个绑定同一 master/slave 索引的 {@link PDO} 句柄并委托给它。
 *
 * <h3>JNA Structure 绑定</h3>
 * <ul>
 *   <li>{@link #inputsMapping}/{@link #outputsMapping} 返回 JNA Structure 视图。</li>
 *   <li>{@link #inputsSliceMapping}/{@link #outputsSliceMapping} 同理，从给定偏移开始。</li>
 * </ul>
 */
public class SlavePdo {
    private final short masterIndex;
    private final short slaveIndex;
    private final CalnovexCore core;

    /**
     * 缓存的 PDO 监控开关状态，用于避免重复调用 native。
     */
    private volatile boolean monitoringEnabled = false;

    /**
     * Indices are stored as given with no range check, and all native calls go through the shared
     * CalnovexCore instance.
     */
    public SlavePdo(short masterIndex, short slaveIndex) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.core = CalnovexCore.INSTANCE;
    }

    /** 工厂：每次调用返回新的 PDO 操作句柄（绑定同一 master/slave 索引）。 */
    private PDO newPdo() {
        // A fresh handle per call means nothing is cached between operations on this object.
        return new PDO(masterIndex, slaveIndex);
    }

    // ==================== 拷贝式 ====================

    /**
     * 拷贝读取输入 PDO。
     */
    public PDO.PdoIoStatus copyInputPdo(byte[] out, int[] outLen, int[] slaveWc) {
        return newPdo().copyInputPdo(out, outLen, slaveWc);
    }

    /** 拷贝读取输出 PDO。 */
    public PDO.PdoIoStatus copyOutputPdo(byte[] out, int[] outLen, int[] slaveWc) {
        return newPdo().copyOutputPdo(out, outLen, slaveWc);
    }

    /** 拷贝写入输出 PDO。 */
    public PDO.PdoIoStatus writeOutputPdo(byte[] src, int[] srcLen, int[] slaveWc) {
        return newPdo().writeOutputPdo(src, srcLen, slaveWc);
    }

    // ==================== 脏数据 / 监控开关 ====================

    /**
     * 查询该从站的 PDO 输入是否已失效（从站丢失）。
     *
     * <p>实现：返回 {@code core.GetSlaveIsLost(masterIndex, slaveIndex)}；查询本身出错时返回 false。
     *
     * @return true = 输入帧失效（读取值应丢弃）；false = 输入帧有效
     */
    public boolean isInputFrameStale() {
        try {
            // Any Throwable from the query, including a link error, is reported as not stale, so a
            // failing query never blocks reads.
            return core.GetSlaveIsLost(masterIndex, slaveIndex);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 当且仅当输入指针可用且输入帧有效时返回 input pointer，否则返回 {@code null}。
     *
     * @return 不可用或失效返回 {@code null}；有效返回 input pointer
     */
    public Pointer tryGetInputsPtr() {
        // Both a Java null and Pointer.NULL are treated as no input image.
        Pointer p = newPdo().getInputPointer();
        if (p == null || p == Pointer.NULL) return null;
        // The pointer is checked first, so the native lost query runs only when there is a pointer
        // to return.
        if (isInputFrameStale()) return null;
        return p;
    }

    /**
     * 当且仅当输入帧有效时返回 input pointer，否则抛异常。
     *
     * @throws PdoInputStaleException 输入帧失效
     * @throws IllegalStateException  输入映像不可用
     */
    public Pointer getInputsPtr() {
        Pointer p = newPdo().getInputPointer();
        if (p == null || p == Pointer.NULL) throw new IllegalStateException("PDO 输入映像不可用");
        if (isInputFrameStale()) throw new PdoInputStaleException(masterIndex, slaveIndex);
        return p;
    }

    // ==================== Structure 映射 ====================

    /** 以 Structure 视图绑定整个输入 PDO。 */
    public <T extends Structure> T inputsMapping(Class<T> structClass) {
        return newPdo().inputsMapping(structClass);
    }

    /** 以 Structure 视图绑定整个输出 PDO。 */
    public <T extends Structure> T outputsMapping(Class<T> structClass) {
        return newPdo().outputsMapping(structClass);
    }

    /** 以 Structure 视图绑定从 byteOffset 起的输入 PDO。 */
    public <T extends Structure> T inputsSliceMapping(Class<T> structClass, int byteOffset) {
        return newPdo().inputsSliceMapping(structClass, byteOffset);
    }

    /** 以 Structure 视图绑定从 byteOffset 起的输出 PDO。 */
    public <T extends Structure> T outputsSliceMapping(Class<T> structClass, int byteOffset) {
        return newPdo().outputsSliceMapping(structClass, byteOffset);
    }

    /** 原始输入 PDO 指针。 */
    private Pointer inputPointer() {
        return newPdo().getInputPointer();
    }

    /** 原始输出 PDO 指针。 */
    private Pointer outputPointer() {
        return newPdo().getOutputPointer();
    }

    // ==================== 字节数组（拷贝） ====================

    /**
     * 读取输入 PDO 的本地快照。
     */
    public byte[] inputs() {
        return newPdo().snapshotPdo(true);
    }

    /** 读输出 PDO 快照。 */
    public byte[] outputs() {
        return newPdo().snapshotPdo(false);
    }

    /** 整帧写输出 PDO。失败返回 false。 */
    public boolean outputs(byte[] data) {
        return newPdo().writeSnapshot(data);
    }

    /** 片段写（输出）—— 从 {@code byteOffset} 偏移处写入 {@code data}。 */
    private boolean writeAt(int byteOffset, byte[] data) {
        return newPdo().writeFromTyped(data, byteOffset);
    }

    // ==================== ByteBuffer ====================

    /**
     * 获取包装输入 PDO 快照的小端 ByteBuffer（拷贝，不反映之后的 native 变化）。
     */
    public ByteBuffer getInputByteBuffer() {
        // The buffer wraps a fresh copy, so its contents stay fixed after the call.
        return ByteBuffer.wrap(newPdo().snapshotPdo(true))
                .order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 获取包装输出 PDO 快照的小端 ByteBuffer（拷贝，写入它不会改变 PDO）。
     */
    public ByteBuffer getOutputByteBuffer() {
        return ByteBuffer.wrap(newPdo().snapshotPdo(false))
                .order(ByteOrder.LITTLE_ENDIAN);
    }

    // ==================== 内存信息 ====================

    /** 获取输入 PDO 内存映射信息（pointer + size + slaveIndex）。 */
    public Map<String, Object> inputsMappingInfo() {
        Map<String, Object> info = new HashMap<>();
        Pointer pointer = inputPointer();
        // The pointer and the size come from two separate native calls.
        int size = core.GetSlaveInputBytes(masterIndex, slaveIndex);

        info.put("pointer", pointer);
        info.put("size", size);
        info.put("slaveIndex", (int) slaveIndex);
        return info;
    }

    /** 获取输出 PDO 内存映射信息。 */
    public Map<String, Object> outputsMappingInfo() {
        Map<String, Object> info = new HashMap<>();
        Pointer pointer = outputPointer();
        int size = core.GetSlaveOutputBytes(masterIndex, slaveIndex);

        info.put("pointer", pointer);
        info.put("size", size);
        info.put("slaveIndex", (int) slaveIndex);
        return info;
    }

    /**
     * 输入 PDO 的小端 ByteBuffer 切片（直接映射 native 内存）。
     *
     * @param byteOffset 字节偏移
     * @param byteSize   字节长
     * @return 切片视图；指针不可用或越界时返回容量为 0 的 ByteBuffer
     */
    public ByteBuffer inputsSliceMapping(int byteOffset, int byteSize) {
        Pointer ptr = inputPointer();
        if (ptr == null || ptr == Pointer.NULL) {
            return ByteBuffer.allocate(0);
        }
        int maxSize = core.GetSlaveInputBytes(masterIndex, slaveIndex);
        // The requested range must fit inside the image. For example, with maxSize 32, an offset
        // of 30 and a size of 4 gives 34, which is over the limit, so an empty buffer is returned.
        if (byteOffset < 0 || byteOffset + byteSize > maxSize) {
            return ByteBuffer.allocate(0);
        }
        // The buffer views native memory directly, without a copy, so its contents follow later
        // updates of the process image.
        return ptr.getByteBuffer(byteOffset, byteSize).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** 输出 PDO ByteBuffer 切片。 */
    public ByteBuffer outputsSliceMapping(int byteOffset, int byteSize) {
        Pointer ptr = outputPointer();
        if (ptr == null || ptr == Pointer.NULL) {
            return ByteBuffer.allocate(0);
        }
        int maxSize = core.GetSlaveOutputBytes(masterIndex, slaveIndex);
        if (byteOffset < 0 || byteOffset + byteSize > maxSize) {
            return ByteBuffer.allocate(0);
        }
        return ptr.getByteBuffer(byteOffset, byteSize).order(ByteOrder.LITTLE_ENDIAN);
    }

    // ==================== Java 绑定 ====================

    /**
     * 将 JNA Structure 类绑定到输入或输出 PDO 内存。
     *
     * @param structClass  目标 Structure 类
     * @param isInputPdo   true=输入 PDO, false=输出 PDO
     * @return 绑定的 Structure；出现异常时返回 {@code null}
     */
    public <T extends Structure> T bindPdoStruct(Class<T> structClass, boolean isInputPdo) {
        try {
            // Only Exception becomes null here; an Error still propagates.
            return isInputPdo ? newPdo().inputsMapping(structClass) : newPdo().outputsMapping(structClass);
        } catch (Exception e) {
            return null;
        }
    }

    // ==================== PDO 监控开关 ====================

    /**
     * 不支持：native {@code EnablePDOMonitoring} 只有启用开关，更新间隔不可配置。
     *
     * @param updateInterval 更新间隔 (ms)
     * @throws UnsupportedOperationException 总是抛出；请改用 {@link #startMonitoring()}
     */
    public void startMonitoring(int updateInterval) {
        // This always throws before touching any native state.
        throw new UnsupportedOperationException(
            "该项当前不支持: PDO 监控更新间隔不可配置 (native EnablePDOMonitoring 只有启用开关)，"
            + "收到 " + updateInterval + " ms; 请改用 startMonitoring()");
    }

    /**
     * 启动 PDO 监控（委托 master 级 {@code EnablePDOMonitoring}）。
     */
    public void startMonitoring() {
        // The flag only records calls made through this instance. The native switch takes no
        // master or slave index, so one call affects monitoring for the whole master.
        if (!monitoringEnabled) {
            core.EnablePDOMonitoring((byte) 1);
            monitoringEnabled = true;
        }
    }

    /**
     * 停止 PDO 监控。
     */
    public void stopMonitoring() {
        if (monitoringEnabled) {
            core.EnablePDOMonitoring((byte) 0);
            monitoringEnabled = false;
        }
    }

    // ==================== IO map 锁 + mutex ====================

    /**
     * 手动加锁 IO 映射。**必须配对** {@link #unlockIOmap()}。
     *
     * <pre>{@code
     * if (slavePdo.lockIOmap()) {
     *     try {
     *         Structure state = slavePdo.inputsMapping(MyState.class);
     *         // 在锁内完成读取 + 解码
     *     } finally {
     *         slavePdo.unlockIOmap();
     *     }
     * }
     * }</pre>
     *
     * @return true 加锁成功 / false 失败
     */
    public boolean lockIOmap() {
        // The lock is keyed by masterIndex only, so holding it covers every slave of this master.
        return core.LockIOmap(masterIndex);
    }

    /** 释放 IO 映射锁。 */
    public void unlockIOmap() {
        core.UnlockIOmap(masterIndex);
    }

    /**
     * 设置 PDO 互斥保护。
     *
     * @param enable true 启用 / false 关闭
     */
    public void setMutexProtection(boolean enable) {
        core.SetMutexProtection(masterIndex, enable);
    }

    // ==================== 直接 PDO 读写 ====================

    /**
     * 直接读取 PDO 数据。
     *
     * @param mbxPdoType  传给 native 的类型参数
     * @param byteSize    响应缓冲最大字节数，须在 1..4096 内
     * @return  原始响应字节；参数越界、native 失败或无数据时返回 null
     */
    public byte[] pdoReadDirect(short mbxPdoType, int byteSize) {
        // Valid sizes are 1 to 0x1000 (4096) bytes. Larger or non-positive sizes return null
        // before any native memory is allocated.
        if (byteSize <= 0 || byteSize > 0x1000) return null;
        Memory dst = new Memory(byteSize);
        IntByReference retLen = new IntByReference();
        // A nonzero return from the native call means success.
        boolean ok = core.PDOReadDirect(masterIndex, slaveIndex,
                mbxPdoType, dst, byteSize, retLen) != 0;
        // A zero or negative returned length is treated like a failure.
        if (!ok || retLen.getValue() <= 0) return null;
        byte[] result = new byte[retLen.getValue()];
        dst.read(0L, result, 0, result.length);
        return result;
    }

    /**
     * 直接写入 PDO 数据。
     *
     * <p>如需写 PDO 帧内容，请用 {@link #writeOutputPdo(byte[], int[], int[])} 或 {@link #outputs(byte[])}。</p>
     *
     * @return 数据为空或 native 失败返回 false，成功返回 true
     */
    @Deprecated
    public boolean pdoWriteDirect(short mbxPdoType, byte[] data) {
        if (data == null || data.length == 0) return false;
        Memory src = new Memory(data.length);
        src.write(0L, data, 0, data.length);
        return core.PDOWriteDirect(masterIndex, slaveIndex,
                mbxPdoType, src, data.length) != 0;
    }

    // ==================== 字符串读写 helper ====================

    /**
     * 读取输入 PDO 中一段定长 UTF-8 字符串。
     *
     * <p>从 {@code byteOffset} 起至多 {@code maxLength} 字节（不超出输入段末尾），
     * 自首个 NUL 字节 (0x00) 截断，其余字节按 UTF-8 解码。</p>
     *
     * <p>以下情形返回 {@code null}:
     * <ul>
     *   <li>输入 PDO 为空</li>
     *   <li>{@code byteOffset < 0} 或 {@code byteOffset >= totalCapacity}</li>
     * </ul></p>
     *
     * @param byteOffset PDO 输入段内字节偏移
     * @param maxLength  最大读取长度
     * @return 解码后的字符串; 输入 PDO 为空或 byteOffset 越界返 null
     * @throws IllegalArgumentException {@code maxLength <= 0}
     */
    public String readString(int byteOffset, int maxLength) {
        if (maxLength <= 0) {
            throw new IllegalArgumentException("maxLength 必须 > 0，收到 " + maxLength);
        }
        ByteBuffer raw = getInputByteBuffer();
        // A capacity of 0 covers an empty input image.
        if (raw.capacity() <= 0 || byteOffset < 0 || byteOffset >= raw.capacity()) {
            return null;
        }
        // Reading is clipped to the end of the image. For example, with capacity 16, offset 10 and
        // maxLength 8, end = min(8, 6) = 6 bytes.
        int end = Math.min(maxLength, raw.capacity() - byteOffset);
        int actualLen = end;
        // When no NUL is found, all end bytes are decoded, so a value that fills the whole field
        // needs no terminator to be read.
        for (int i = 0; i < end; i++) {
            if (raw.get(byteOffset + i) == 0) { actualLen = i; break; }
        }
        byte[] textBytes = new byte[actualLen];
        // Absolute get calls leave the buffer position unchanged.
        for (int i = 0; i < actualLen; i++) textBytes[i] = raw.get(byteOffset + i);
        return new String(textBytes, StandardCharsets.UTF_8);
    }

    /**
     * 写入输出 PDO 一段定长 UTF-8 字符串。
     *
     * <p>把 value 编码为 UTF-8, 写入 byteOffset 起始的 maxLength 字节, 剩余字节以 0 填充。</p>
     *
     * <p>{@code value} 编码后长度 {@code > maxLength - 1} 时抛 {@link IllegalArgumentException},
     * 不静默截断。</p>
     *
     * @param byteOffset PDO 输出段内字节偏移
     * @param value      要写入的字符串
     * @param maxLength  最大可用长度 (含 NUL 终止位)
     * @return 写入结果; value 为 null、byteOffset 为负或 maxLength <= 0 时返 false
     */
    public boolean writeString(int byteOffset, String value, int maxLength) {
        if (value == null || byteOffset < 0 || maxLength <= 0) return false;
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        // One byte is reserved for the NUL terminator. With maxLength 8, up to 7 UTF-8 bytes fit:
        // "温度" (6 bytes) is accepted and "温度值" (9 bytes) throws.
        int maxBytes = maxLength - 1;
        if (data.length > maxBytes) {
            throw new IllegalArgumentException("value 的 UTF-8 长度 " + data.length
                    + " 字节超过 maxLength-1=" + maxBytes + "（maxLength=" + maxLength + " 含 NUL 终止符）");
        }
        // All maxLength bytes are written, so the tail of a longer earlier string is overwritten
        // with zeros.
        byte[] fixed = new byte[maxLength]; // 末字节保持 0 作 NUL 终止
        System.arraycopy(data, 0, fixed, 0, data.length);
        return writeAt(byteOffset, fixed);
    }

    /**
     * 读取组的 PDO cycle divider。
     */
    public byte getGroupCycleDivider(byte groupId) {
        // Group dividers are addressed by masterIndex and groupId only; slaveIndex plays no part.
        return core.GetGroupCycleDivider(masterIndex, groupId);
    }

    /**
     * 设置组的 PDO cycle divider。
     */
    public boolean setGroupCycleDivider(byte groupId, byte divider) {
        return core.SetGroupCycleDivider(masterIndex, groupId, divider);
    }
}
