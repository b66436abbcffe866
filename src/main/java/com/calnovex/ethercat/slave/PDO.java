/*
 * Gives Java access to one slave's input and output process images through a native core library
 * called with JNA. Reads either take the current image pointers and sizes from GetIO or copy a
 * snapshot through the core's copy calls, in both cases asking the core afresh on each access.
 * Partial writes to the output image go through a read-modify-commit cycle that hands the core a
 * version stamp, so the core can reject a commit built on an outdated copy. The first
 * UnsatisfiedLinkError from those versioned entry points sets a static flag, and from then on the
 * process reads a whole snapshot and writes it back instead. Element views (PDOArrayInstance,
 * PDODataItem) send their reads and writes back through the owning PDO, so they use the same
 * snapshot and commit paths.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcDataType;
import com.calnovex.ethercat.internal.Structures;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.utils.BaseData;
import com.calnovex.ethercat.utils.ValueCodec;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * PDO - Process Data Object
 *
 * <p>单个从站的输入/输出过程数据访问：快照读、整体写、版本化局部提交、结构体映射与批量读写。</p>
 *
 * <p><b>输入过程映像只读：</b>{@link #in()} 返回的 {@link PDOArrayInstance} 在输入侧拒绝写入并抛错；
 * {@link #inputsMapping(Class)} 映射出的结构体底层指针是只读视图，写入会抛错。
 * 写过程数据请用 {@link #out()} / {@link #writeOutputPdo(byte[], int[], int[])}。</p>
 *
 * <p>读写结果通过 {@link PdoIoStatus} 返回码表达。</p>
 */
public class PDO {

    /** 单方向过程映像允许的最大字节数。*/
    private static final int MAX_PDO_BYTES    = 64 * 1024;
    /** BUSY 后的最大重试次数。*/
    private static final int MAX_BUSY_RETRIES = 3;
    /** BUSY 重试退避间隔（毫秒）。*/
    private static final long BUSY_BACKOFF_MS = 1;
    /** 版本化读-改-提交事务的最大尝试次数。*/
    private static final int MAX_VERSIONED_ATTEMPTS = 3;
    /** 版本化事务的总时间预算（纳秒）。*/
    private static final long VERSIONED_TIMEOUT_NS = 5_000_000L;
    /** 版本化读时缓冲大小协商的最大次数。*/
    private static final int MAX_READ_ATTEMPTS = 3;

    /** 运行库是否缺少版本化 PDO 事务接口。*/
    private static volatile boolean versionedUnsupported = false;
    /** 缺少版本化接口的警告是否已发出。*/
    private static volatile boolean abiWarningLogged = false;

    /**
     * Master and slave identifiers passed unchanged to every core call made by this instance.
     */
    private final short masterId;
    private final short slaveId;
    /**
     * Shared core singleton; constructing a PDO makes no native call, so the batch methods can
     * create throwaway instances for other slaves cheaply.
     */
    private final CalnovexCore core;

    /**
     * One view cache per direction, so repeated in() or out() calls hand back the same
     * PDOArrayInstance, and its cached items, while the core keeps reporting the same address and
     * length.
     */
    private final ArrayCache inputCache  = new ArrayCache();
    private final ArrayCache outputCache = new ArrayCache();

    public PDO(short masterId, short slaveId) {
        this.masterId = masterId;
        this.slaveId  = slaveId;
        this.core     = CalnovexCore.INSTANCE;
    }

    // ─── 读写结果 ────────────────────────────────────────────────

    /** PDO 读写结果。*/
    public enum PdoIoStatus {
        /**
         * The numeric value is not the inverse of normalizePdoIoStatus: a raw 0 normalizes to
         * Success, and Failed is also produced by 0xFF and any unlisted byte.
         */
        Failed(0),
        Success(1),
        BufferTooSmall(2),
        SizeMismatch(3),
        /** 提交时发生写冲突。 */
        Conflict(4),
        /** 调用方快照已过期。 */
        Stale(5),
        /** 底层忙。 */
        Busy(6);

        /**
         * Small integer code carried by each constant; nothing in this class reads it back.
         */
        public final int value;
        PdoIoStatus(int v) { this.value = v; }
    }

    /** 把底层返回的状态字节归一化成 enum；0 与 1 都视为成功，0xFA..0xFF 为另一组编码。*/
    public static PdoIoStatus normalizePdoIoStatus(byte rawStatus) {
        // Masking makes the signed Java byte unsigned first, so a raw (byte) 0xFE, which is -2 in
        // Java, reaches case 0xFE and becomes Busy.
        switch (rawStatus & 0xFF) {
            case 0   :
            case 1   : return PdoIoStatus.Success;
            case 2   : return PdoIoStatus.BufferTooSmall;
            case 3   : return PdoIoStatus.SizeMismatch;
            case 4   : return PdoIoStatus.Conflict;
            case 5   : return PdoIoStatus.Stale;
            case 6   : return PdoIoStatus.Busy;
            case 0xFE: return PdoIoStatus.Busy;
            case 0xFD: return PdoIoStatus.BufferTooSmall;
            case 0xFC: return PdoIoStatus.SizeMismatch;
            case 0xFB: return PdoIoStatus.Stale;
            case 0xFA: return PdoIoStatus.Conflict;
            // 0xFF and every value without its own case, such as 7 or 0x80, fall through to
            // Failed.
            case 0xFF:
            default:
                return PdoIoStatus.Failed;
        }
    }

    /** 校验两个出参数组非空且长度至少为 1，否则抛 IAE。*/
    private static void validateOutputArrays(int[] copied, int[] requiredSize) {
        // Runs before any native call, so a bad out-parameter array fails with
        // IllegalArgumentException before the core has done anything.
        if (copied == null || copied.length < 1 || requiredSize == null || requiredSize.length < 1) {
            throw new IllegalArgumentException("copied/written 与 requiredSize 必须是长度至少 1 的出参数组");
        }
    }

    // ─── IO 映射快照 ─────────────────────────────────────────────

    /** GetIO 返回的输出/输入映像指针与长度。*/
    private static final class PdoMappings {
        /**
         * Holds the values returned by a single GetIO call; callers fetch a new one on every
         * access rather than keeping this object.
         */
        final Pointer outputData;
        final int     outputSize;
        final Pointer inputData;
        final int     inputSize;

        PdoMappings(Pointer outputData, int outputSize, Pointer inputData, int inputSize) {
            this.outputData = outputData;
            this.outputSize = outputSize;
            this.inputData  = inputData;
            this.inputSize  = inputSize;
        }

        /**
         * A direction counts as present only when both the pointer is non-null and its size is
         * positive.
         */
        boolean hasInput()  { return inputData  != null && inputData  != Pointer.NULL && inputSize  > 0; }
        boolean hasOutput() { return outputData != null && outputData != Pointer.NULL && outputSize > 0; }
    }

    /** 用 GetIO 取输入/输出 PDO 映像；失败返回 null。*/
    private PdoMappings fetchIoMapping() {
        final IntByReference outSize = new IntByReference();
        final PointerByReference outData = new PointerByReference();
        final IntByReference inSize = new IntByReference();
        final PointerByReference inData = new PointerByReference();
        // GetIO fills all four out-parameters; any non-Success status discards them together, so
        // callers never receive a partly filled mapping.
        final byte rc = core.GetIO(masterId, slaveId, outSize, outData, inSize, inData);
        if (normalizePdoIoStatus(rc) != PdoIoStatus.Success) return null;
        return new PdoMappings(outData.getValue(), outSize.getValue(), inData.getValue(), inSize.getValue());
    }

    // ─── 进程数据访问 ────────────────────────────────────────────

    /**
     * 获取输入 PDO 映像指针。
     *
     * @return 输入 PDO 映像指针；输入映像不存在返回 {@code null}。
     */
    Pointer getInputPointer() {
        // Asks the core each time, so the returned address reflects the mapping at this moment and
        // may differ from an earlier call.
        final PdoMappings mapping = fetchIoMapping();
        return mapping != null && mapping.hasInput() ? mapping.inputData : null;
    }

    /**
     * 获取输出 PDO 映像指针。
     *
     * @return 输出 PDO 映像指针；输出映像不存在返回 {@code null}。
     */
    Pointer getOutputPointer() {
        final PdoMappings mapping = fetchIoMapping();
        return mapping != null && mapping.hasOutput() ? mapping.outputData : null;
    }

    /** 比较两个 JNA Pointer 的地址（两者都为空也视为相同）。*/
    private static boolean samePointer(Pointer a, Pointer b) {
        // Java null and Pointer.NULL are treated as the same empty pointer.
        final boolean aNull = (a == null) || (a == Pointer.NULL);
        final boolean bNull = (b == null) || (b == Pointer.NULL);
        if (aNull) return bNull;
        if (bNull) return false;
        // Distinct Pointer objects can wrap one address, so identity is decided by the native
        // address and not by equals.
        return Pointer.nativeValue(a) == Pointer.nativeValue(b);
    }

    /** 数组视图缓存：指针与长度不变时复用同一个 {@link PDOArrayInstance}。*/
    private static final class ArrayCache {
        /**
         * The length starts at -1, which never matches a real length, so the first resolve always
         * builds an instance.
         */
        private Pointer pointer;
        private int length = -1;
        private PDOArrayInstance instance;

        PDOArrayInstance resolve(PDO owner, Pointer pointer, int length, boolean isReadOnly) {
            // A change in address or length replaces the instance. For example, if the image grows
            // from 8 to 12 bytes, callers get a new view with count 12, and items cached in the
            // old view are dropped.
            if (instance == null || this.length != length || !samePointer(this.pointer, pointer)) {
                this.pointer = pointer;
                this.length = length;
                instance = new PDOArrayInstance(pointer, length, isReadOnly, owner);
            }
            return instance;
        }
    }

    /**
     * 获取输入 PDO 映像的数组视图。
     *
     * @return 按索引访问的数组视图（越界抛 IndexOutOfBounds，写入被拒绝）；输入映像不存在时长度为 0。
     */
    public PDOArrayInstance in() {
        // With no input image this resolves a null pointer and length 0; every get on the
        // resulting view throws IndexOutOfBounds, because count is 0.
        final PdoMappings mapping = fetchIoMapping();
        final boolean available = mapping != null && mapping.hasInput();
        return inputCache.resolve(this, available ? mapping.inputData : null,
                              available ? mapping.inputSize : 0, true);
    }

    /**
     * 获取输出 PDO 映像的数组视图。
     *
     * @return 可写数组视图（越界抛 IndexOutOfBounds）；输出映像不存在时长度为 0。
     */
    public PDOArrayInstance out() {
        // Output views are writable and carry this PDO as owner, so their set and item writes
        // commit through writeAt instead of poking the pointer.
        final PdoMappings mapping = fetchIoMapping();
        final boolean available = mapping != null && mapping.hasOutput();
        return outputCache.resolve(this, available ? mapping.outputData : null,
                              available ? mapping.outputSize : 0, false);
    }

    /** 把输入 PDO 映像映射为用户给定的 JNA {@link Structure} 类型并读取一次。*/
    public <T extends Structure> T inputsMapping(Class<T> structType) {
        // Offset 0 maps the whole input image; the structure's fields are read once here and are
        // not refreshed afterwards.
        return mapStructure(structType, /*input*/ true, 0);
    }

    /** 把输出 PDO 映像映射为用户给定的 JNA {@link Structure} 类型并读取一次。*/
    public <T extends Structure> T outputsMapping(Class<T> structType) {
        return mapStructure(structType, /*input*/ false, 0);
    }

    /** 在输入 PDO 指定字节偏移处按结构体类型映射。*/
    public <T extends Structure> T inputsSliceMapping(Class<T> structType, int offset) {
        // The offset counts bytes from the start of the input image; a structure that does not fit
        // in the rest of the image is rejected with IllegalArgumentException.
        return mapStructure(structType, true, offset);
    }

    /** 在输出 PDO 指定字节偏移处按结构体类型映射。*/
    public <T extends Structure> T outputsSliceMapping(Class<T> structType, int offset) {
        return mapStructure(structType, false, offset);
    }

    /**
     * 按结构体类型把 PDO 映像映射到 {@link Structure} 对象上。
     *
     * <p><b>失败语义：</b>PDO 未映射 / 指针为空时抛 {@link IllegalStateException}；
     * {@code offset} 越界抛 {@link IllegalArgumentException}；结构体超过 PDO 剩余长度时，
     * 偏移为 0 抛 {@link IllegalStateException}，否则抛 {@link IllegalArgumentException}。</p>
     */
    private <T extends Structure> T mapStructure(Class<T> structType, boolean isInput, int offset) {
        // A null type is rejected before any core call is made.
        if (structType == null) throw new IllegalArgumentException("type");

        // The mapping is fetched fresh, so the structure sits on the address the core reports now.
        final PdoMappings mapping = fetchIoMapping();
        Pointer pointer = null;
        int total = 0;
        if (mapping != null) {
            pointer = isInput ? mapping.inputData  : mapping.outputData;
            total   = isInput ? mapping.inputSize  : mapping.outputSize;
        }
        if (pointer == null || pointer == Pointer.NULL || total <= 0) {
            throw new IllegalStateException(isInput ? "PDO 输入映像不可用" : "PDO 输出映像不可用");
        }
        // An offset equal to total passes this check, but any structure with a positive size then
        // fails the size check below.
        if (offset < 0 || offset > total) throw new IllegalArgumentException("offset");

        // 输入侧包装为只读指针，写入会抛错。
        Pointer view = (offset == 0) ? pointer : pointer.share(offset);
        // Rebuilding from the raw address puts the input view behind ReadOnlyPointer, so any write
        // through the structure's pointer throws UnsupportedOperationException.
        if (isInput) view = new ReadOnlyPointer(Pointer.nativeValue(view));
        // The structure takes its layout from its class and is placed on the view pointer, not on
        // memory of its own.
        final T instance = Structure.newInstance(structType, view);
        // Turns on JNA's automatic syncing of fields with native memory for calls that pass this
        // structure. On the input side, any such write reaches ReadOnlyPointer and throws.
        instance.setAutoSynch(true);
        // The size is known only once an instance exists. For example, a 12-byte structure at
        // offset 8 of a 16-byte image fails because 12 > 8 (IllegalArgumentException), while at
        // offset 0 of an 8-byte image it fails with IllegalStateException.
        if (instance.size() > total - offset) {
            if (offset == 0) {
                throw new IllegalStateException(isInput ? "结构体大于输入 PDO" : "结构体大于输出 PDO");
            }
            throw new IllegalArgumentException("offset");
        }
        // Copies native bytes into the fields once; later changes in the image appear only after
        // the caller calls read() again.
        instance.read();
        return instance;
    }

    // ─── 拷贝与写入（WriteSlaveOutputPdo / CopySlave*Pdo）────────────

    /** 单次拷贝输入 PDO 映像（带状态码与尺寸返回）。*/
    public PdoIoStatus copyInputPdo(byte[] dest, int[] copied, int[] requiredSize) {
        // Makes a single attempt with no Busy retry. The caller sees BufferTooSmall and
        // requiredSize[0], and decides whether to allocate more and read again.
        return copyPdoOnce(true, dest, copied, requiredSize);
    }

    /** 单次拷贝输出 PDO 映像（带状态码与尺寸返回）。*/
    public PdoIoStatus copyOutputPdo(byte[] dest, int[] copied, int[] requiredSize) {
        return copyPdoOnce(false, dest, copied, requiredSize);
    }

    /**
     * 把字节数据写入输出 PDO 映像，返回状态码（非抛异常）。
     *
     * <p>遇到 {@link PdoIoStatus#Busy} 时按固定间隔最多重试 {@value #MAX_BUSY_RETRIES} 次；
     * 仍为 Busy 时记录警告并返回 Busy（本次写入未提交）。</p>
     *
     * <p>{@code copied[0]} 仅在成功时填入写入字节数；{@code requiredSize[0]} 填入底层报告的所需长度。
     * 两个出参在调用前清 0。</p>
     */
    public PdoIoStatus writeOutputPdo(byte[] data, int[] copied, int[] requiredSize) {
        // Counts the first call as attempt zero, so there are at most 1 + MAX_BUSY_RETRIES = 4
        // core writes, with a short sleep before each retry.
        PdoIoStatus status = writeOutputOnce(data, copied, requiredSize);
        int attempt = 1;
        // Only Busy triggers a retry; any other status, success included, returns after the call
        // that produced it.
        while (attempt <= MAX_BUSY_RETRIES && status == PdoIoStatus.Busy) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[PDO] 写入 BUSY 重试 " + attempt + "/" + MAX_BUSY_RETRIES
                            + " (输出, master=" + masterId + ", slave=" + slaveId + ")");
            // An interrupt restores the thread's flag and stops the retries; the status is still
            // Busy, so the warning below is logged too.
            try { Thread.sleep(BUSY_BACKOFF_MS); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            status = writeOutputOnce(data, copied, requiredSize);
            attempt++;
        }
        // Both exhausted retries and an interrupted backoff end here with Busy.
        if (status == PdoIoStatus.Busy) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "[PDO] 输出 PDO 写入 BUSY 冲突未解除 (master=" + masterId + ", slave=" + slaveId
                            + ", 重试=" + MAX_BUSY_RETRIES + "): 本次写入未提交, 调用方须重试");
        }
        return status;
    }

    /**
     * 单次 PDO 写入：分配本地缓冲对接底层。允许空数组（以空指针、长度 0 调用底层）。
     */
    private PdoIoStatus writeOutputOnce(byte[] data, int[] copied, int[] requiredSize) {
        // Arrays are checked on every attempt because writeOutputOnce is also the retry body.
        validateOutputArrays(copied, requiredSize);
        // Clearing the outputs first keeps values from an earlier attempt from surviving a failed
        // one.
        copied[0] = 0;
        requiredSize[0] = 0;
        final int n = (data == null) ? 0 : data.length;
        Pointer ptr = Pointer.NULL;
        if (n > 0) {
            // The core receives a raw address, so the Java bytes are copied into native Memory of
            // exactly n bytes; an empty or null array sends Pointer.NULL with length 0.
            final Memory mem = new Memory(n);
            mem.write(0, data, 0, n);
            ptr = mem;
        }
        final IntByReference copiedRef = new IntByReference();
        final IntByReference requiredRef = new IntByReference();
        final byte rawStatus = core.WriteSlaveOutputPdo(masterId, slaveId, ptr, n, copiedRef, requiredRef);
        final PdoIoStatus status = normalizePdoIoStatus(rawStatus);
        // Both counts are read as unsigned 32-bit values. A returned -1 becomes 4294967295, which
        // exceeds MAX_PDO_BYTES, so the call reports Failed and stores nothing.
        final long copiedAbi = copiedRef.getValue() & 0xFFFFFFFFL;
        final long requiredAbi = requiredRef.getValue() & 0xFFFFFFFFL;
        if (copiedAbi > MAX_PDO_BYTES || requiredAbi > MAX_PDO_BYTES) return PdoIoStatus.Failed;
        // requiredSize is filled even when the status is not Success, because
        // writeOutputDataDirect and batchWritePooled use it after SizeMismatch.
        requiredSize[0] = (int) requiredAbi;
        if (status != PdoIoStatus.Success) return status;
        // copied is set only on Success, so it stays 0 for every failure status.
        copied[0] = (int) copiedAbi;
        return PdoIoStatus.Success;
    }

    /**
     * 单次 PDO 读，把结果拷入 {@code data}。
     * <p>未拷贝任何字节但 {@code requiredSize} 非 0 时返回 {@link PdoIoStatus#BufferTooSmall}，
     * 调用方应按 {@code requiredSize} 分配更大的缓冲重读。</p>
     */
    private PdoIoStatus copyPdoOnce(boolean isInput, byte[] data, int[] copied, int[] requiredSize) {
        // The arrays are checked before the native call, and the outputs are reset so a failed
        // call leaves zeros in them.
        validateOutputArrays(copied, requiredSize);
        copied[0] = 0;
        requiredSize[0] = 0;
        // A null destination becomes a size probe: the core gets Pointer.NULL and length 0 and is
        // expected to report the size it needs.
        final int n = (data == null) ? 0 : data.length;
        Pointer ptr = Pointer.NULL;
        if (n > 0) {
            // The core writes into this native scratch buffer, which is copied into data only
            // after the status and counts have been checked.
            ptr = new Memory(n);
        }
        final IntByReference copiedRef = new IntByReference();
        final IntByReference requiredRef = new IntByReference();
        // The direction flag picks the input or the output copy entry point; both take the same
        // arguments.
        final byte rawStatus = isInput
                ? core.CopySlaveInputPdo(masterId, slaveId, ptr, n, copiedRef, requiredRef)
                : core.CopySlaveOutputPdo(masterId, slaveId, ptr, n, copiedRef, requiredRef);
        final PdoIoStatus status = normalizePdoIoStatus(rawStatus);
        final long copiedAbi = copiedRef.getValue() & 0xFFFFFFFFL;
        final long requiredAbi = requiredRef.getValue() & 0xFFFFFFFFL;
        if (copiedAbi > MAX_PDO_BYTES || requiredAbi > MAX_PDO_BYTES) return PdoIoStatus.Failed;
        requiredSize[0] = (int) requiredAbi;
        if (status != PdoIoStatus.Success) return status;
        // A Success that copied nothing while reporting a need is turned into BufferTooSmall. For
        // example, probing with a null buffer that reports copied 0 and required 32 returns
        // BufferTooSmall, which snapshotPdo relies on.
        if (copiedAbi == 0 && requiredAbi > 0) return PdoIoStatus.BufferTooSmall;
        // A count larger than the buffer handed to the core is rejected before the Java array is
        // touched.
        if (copiedAbi > n) return PdoIoStatus.Failed;
        if (copiedAbi > 0 && data != null) {
            // Only the reported number of bytes is copied out; the rest of data keeps its previous
            // contents.
            ptr.read(0, data, 0, (int) copiedAbi);
        }
        copied[0] = (int) copiedAbi;
        return PdoIoStatus.Success;
    }

    /** 单次读 + BUSY 重试（退避后重读）。*/
    private PdoIoStatus copyPdoWithRetry(boolean isInput, byte[] data, int[] copied, int[] requiredSize) {
        // Wraps copyPdoOnce in the same schedule as writeOutputPdo: at most four calls, sleeping
        // between Busy results. An interrupt returns the current Busy status at once, with the
        // flag restored.
        PdoIoStatus status = copyPdoOnce(isInput, data, copied, requiredSize);
        int attempt = 1;
        while (attempt <= MAX_BUSY_RETRIES && status == PdoIoStatus.Busy) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[PDO] 读取 BUSY 重试 " + attempt + "/" + MAX_BUSY_RETRIES
                            + " (" + (isInput ? "输入" : "输出") + ", master=" + masterId
                            + ", slave=" + slaveId + ")");
            try { Thread.sleep(BUSY_BACKOFF_MS); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); return status; }
            status = copyPdoOnce(isInput, data, copied, requiredSize);
            attempt++;
        }
        return status;
    }

    // ─── 内部工具：快照读 / 整体写 / 版本化事务 ──────────────────

    /**
     * 拷贝出 PDO 映像的时点快照（失败返回空数组）。
     *
     * <p>先以空缓冲查询所需长度，再按该长度分配缓冲读取一次。</p>
     */
    byte[] snapshotPdo(boolean isInput) {
        // A two-phase read: probe for the size, then read with a buffer of exactly that size.
        // Every failure collapses to an empty array, so callers check only the length.
        final int[] copied = new int[1];
        final int[] req = new int[1];
        // A null buffer makes this a pure size query; only req[0] is used from it.
        PdoIoStatus st = copyPdoWithRetry(isInput, null, copied, req);
        final int n = req[0];
        // Rejects a missing image (required 0) and sizes beyond the cap; a probe that reports 32
        // leads to a 32-byte buffer.
        if (n <= 0 || n > MAX_PDO_BYTES) return new byte[0];
        // The probe normally returns BufferTooSmall; Success is also accepted because a required
        // size was reported.
        if (st != PdoIoStatus.Success && st != PdoIoStatus.BufferTooSmall) return new byte[0];
        final byte[] buf = new byte[n];
        // If the second read also reports BufferTooSmall, for instance because the image grew
        // after the probe, the result is empty; there is no third attempt.
        st = copyPdoWithRetry(isInput, buf, copied, req);
        if (st != PdoIoStatus.Success || copied[0] <= 0) return new byte[0];
        // A full read returns the buffer itself; a short one is trimmed, so 32 requested and 24
        // copied gives a 24-byte array.
        if (copied[0] == n) return buf;
        final byte[] out = new byte[copied[0]];
        System.arraycopy(buf, 0, out, 0, copied[0]);
        return out;
    }

    /**
     * 用 {@link #writeOutputPdo(byte[], int[], int[])} 整体回写输出 PDO 映像。按返回码判定，不抛。
     */
    boolean writeSnapshot(byte[] snapshot) {
        // The copied and required counts are thrown away; only Success counts, after
        // writeOutputPdo's Busy retries.
        if (snapshot == null) return false;
        final PdoIoStatus st = writeOutputPdo(snapshot, new int[1], new int[1]);
        return st == PdoIoStatus.Success;
    }

    /** 读取指定方向的快照并截取 {@code [offset, offset + length)}；快照不可用或窗口越界时抛。*/
    private byte[] readSlice(boolean isInput, int offset, int length) {
        final byte[] snapshot = snapshotPdo(isInput);
        // Writing the bound as offset > length of snapshot minus length avoids computing offset +
        // length. With a 16-byte snapshot, offset 14 and length 4 give 14 > 12, so it throws. Each
        // call takes a new snapshot of the image.
        if (snapshot.length == 0 || offset < 0 || offset > snapshot.length - length) {
            throw new IllegalStateException("PDO 快照不可用或窗口超出本方向过程映像");
        }
        final byte[] out = new byte[length];
        System.arraycopy(snapshot, offset, out, 0, length);
        return out;
    }

    /** 在输出 PDO 指定偏移写入一段字节（经版本化批量写路径）。参数非法返回 false。*/
    private boolean writeAt(int byteOffset, byte[] data) {
        // Reduces a single write to a one-entry batch. The upper bound is not checked here; the
        // batch action checks it against the snapshot actually read.
        if (data == null || data.length == 0 || byteOffset < 0) return false;
        return writeBatchVersioned(new int[]{byteOffset}, new byte[][]{data}, 1);
    }

    /** 位写：在输出快照内读-改-写该位所在字节后提交。越界/快照不可用返回 false。*/
    private boolean setBitVersioned(final int byteIndex, final int bitIndex, final boolean value) {
        // The bit index is checked here because the action runs on a snapshot and cannot report a
        // bad index apart from an out-of-range byte.
        if (byteIndex < 0 || bitIndex < 0 || bitIndex > 7) return false;
        final BufferAction action = new BufferAction() {
            @Override
            public boolean apply(byte[] b) {
                // Aborts the commit when the target byte is past the snapshot, so nothing is
                // written.
                if (byteIndex >= b.length) return false;
                final byte cur = b[byteIndex];
                // Only the one bit changes and the other bytes come from the fresh snapshot. For
                // example, 0b0101 with bit 1 set gives 0b0111, and 0b0101 with bit 0 cleared gives
                // 0b0100.
                b[byteIndex] = value
                        ? (byte) (cur | (1 << bitIndex))
                        : (byte) (cur & ~(1 << bitIndex));
                return true;
            }
        };
        // The static flag is checked first, so after the first UnsatisfiedLinkError no later call
        // tries the versioned entry points.
        if (!versionedUnsupported) {
            try { return applyVersioned(action); }
            // 运行库缺版本化接口：回退非原子路径。
            catch (UnsatisfiedLinkError unsatisfied) { markVersionedUnsupported(unsatisfied); }
        }
        return applyUnversioned(action);
    }

    /** 对整份输出快照做的原地修改；返回 false 表示放弃提交。*/
    private interface BufferAction { boolean apply(byte[] b); }

    /** 单次版本化读结果：状态码 + 快照字节 + 该快照对应的版本令牌。*/
    private static final class ReadResult {
        /**
         * Outcome of one versioned read; data is null unless the status is Success.
         */
        final PdoIoStatus status;
        final byte[]      data;
        /**
         * Stamp reported by the core with this snapshot; commitVersioned passes it back as the
         * observed stamp.
         */
        final long        timestamp;
        ReadResult(PdoIoStatus status, byte[] data, long timestamp) {
            this.status = status;
            this.data   = data;
            this.timestamp = timestamp;
        }
    }

    /** 失败的版本化读结果。*/
    private static ReadResult failedRead() {
        // Failed with no data and a zero stamp; applyVersioned ends the transaction on it.
        return new ReadResult(PdoIoStatus.Failed, null, 0L);
    }

    /** 是否已超过截止时间。*/
    private static boolean isDeadlinePassed(long deadlineNs) {
        // Deadlines are absolute nanoTime values, set once per transaction and checked before each
        // native step.
        return System.nanoTime() >= deadlineNs;
    }

    /** 在一份快照上逐项覆盖后一次提交；运行库不支持版本化接口时回退非原子路径。*/
    private boolean writeBatchVersioned(final int[] byteOffsets, final byte[][] values, final int count) {
        // The action is applied afresh to every snapshot read during the transaction, so a retried
        // attempt rebuilds all entries on newer data.
        final BufferAction action = new BufferAction() {
            @Override
            public boolean apply(byte[] b) {
                for (int i = 0; i < count; i++) {
                    // The bound is checked without computing offset + length. In an 8-byte
                    // snapshot, a 4-byte value at offset 5 gives 5 > 4, which aborts the whole
                    // batch, so no entry is committed.
                    if (values[i].length > b.length || byteOffsets[i] > b.length - values[i].length) return false;
                    System.arraycopy(values[i], 0, b, byteOffsets[i], values[i].length);
                }
                return true;
            }
        };
        // Takes the same fallback rule as setBitVersioned, but the fallback path rebuilds an
        // equivalent action.
        if (!versionedUnsupported) {
            try { return applyVersioned(action); }
            // 运行库缺版本化接口：回退非原子路径。
            catch (UnsatisfiedLinkError unsatisfied) { markVersionedUnsupported(unsatisfied); }
        }
        return writeBatchUnversioned(byteOffsets, values, count);
    }

    /**
     * 版本化 读 → 改 → 提交事务。
     *
     * <ul>
     *   <li>读或提交返回 {@link PdoIoStatus#Busy}、提交返回 {@link PdoIoStatus#Conflict} 时重新读取再试；</li>
     *   <li>其它非成功状态不重试；</li>
     *   <li>最多尝试 {@value #MAX_VERSIONED_ATTEMPTS} 次，且受总时间预算限制。</li>
     * </ul>
     *
     * @return true = 提交成功。
     */
    private boolean applyVersioned(BufferAction action) {
        // The whole read-modify-commit cycle, every retry included, must finish within
        // VERSIONED_TIMEOUT_NS, which is 5 ms.
        final long deadlineNs = System.nanoTime() + VERSIONED_TIMEOUT_NS;
        // 版本令牌由读取回填，提交时回传。
        final LongByReference expectedStamp = new LongByReference(0L);
        // The same two references go to every read and commit of this transaction, so whatever the
        // core leaves in them carries over from one attempt to the next.
        final LongByReference expectedTxId = new LongByReference(0L);

        // Up to three attempts. A Busy read uses one up without sleeping, so three Busy reads in a
        // row end the transaction quickly with false.
        for (int a = 0; a < MAX_VERSIONED_ATTEMPTS; a++) {
            if (isDeadlinePassed(deadlineNs)) return false;

            final ReadResult read = readVersioned(deadlineNs, expectedStamp, expectedTxId);
            // A Busy read retries at once with a new read; no data was produced, so there is
            // nothing to modify.
            if (read.status == PdoIoStatus.Busy) continue;
            if (read.status != PdoIoStatus.Success || read.data == null) return false;
            final byte[] snapshot = read.data;
            // The action edits a copy private to this attempt; when it returns false, nothing is
            // committed.
            if (!action.apply(snapshot)) return false;

            // The commit is checked against the stamp that came with this snapshot, so the core
            // can reject it if the image changed after the read.
            final PdoIoStatus commit = commitVersioned(snapshot, read.timestamp, deadlineNs, expectedStamp, expectedTxId);
            if (commit == PdoIoStatus.Success) return true;
            // 冲突或忙：重新读取快照再试。
            if (commit == PdoIoStatus.Conflict || commit == PdoIoStatus.Busy) continue;
            // Failed, Stale, SizeMismatch and the other statuses are final; only Conflict and Busy
            // lead to a new attempt.
            return false;
        }
        return false;
    }

    /**
     * 单次版本化读：先以空缓冲查询所需长度，{@link PdoIoStatus#BufferTooSmall} 时按所需长度重读。
     * 首次查询即成功且未拷贝任何字节时返回空快照。
     */
    private ReadResult readVersioned(long deadlineNs, LongByReference expectedStamp, LongByReference expectedTxId) {
        // Only Exception is caught around the native calls below; an UnsatisfiedLinkError is an
        // Error, so it passes through to the callers that switch to the non-versioned path.
        if (isDeadlinePassed(deadlineNs)) return failedRead();
        final IntByReference copied = new IntByReference();
        final IntByReference req = new IntByReference();
        final LongByReference out = new LongByReference(0L);
        final byte rawStatus;
        try {
            // The first call is a size probe with a null buffer of length 0.
            rawStatus = core.CopySlaveOutputPdoVersionedChecked(
                    masterId, slaveId, Pointer.NULL, 0, copied, req, expectedStamp, expectedTxId, out);
        } catch (Exception e) { return failedRead(); }
        final PdoIoStatus st = normalizePdoIoStatus(rawStatus);
        final long copiedAbi = copied.getValue() & 0xFFFFFFFFL;
        final long reqAbi = req.getValue() & 0xFFFFFFFFL;
        final long stamp = out.getValue();
        // Success on the probe means an empty image, and a zero-length snapshot with its stamp is
        // returned. Bytes reported as copied into a null buffer make the read fail.
        if (st == PdoIoStatus.Success) {
            if (copiedAbi != 0) return failedRead();
            return new ReadResult(PdoIoStatus.Success, new byte[0], stamp);
        }
        // Only BufferTooSmall goes on to a sized read; Busy is passed up so that applyVersioned
        // can retry.
        if (st != PdoIoStatus.BufferTooSmall) {
            if (st == PdoIoStatus.Busy) return new ReadResult(PdoIoStatus.Busy, null, 0L);
            return failedRead();
        }

        // Up to three sized reads, each allocating the size last reported. For example, a probe of
        // 32 bytes that then gets BufferTooSmall with required 40 leads to a 40-byte read.
        long need = reqAbi;
        for (int a = 0; a < MAX_READ_ATTEMPTS; a++) {
            if (isDeadlinePassed(deadlineNs)) return failedRead();
            if (need <= 0 || need > MAX_PDO_BYTES) return failedRead();
            final Memory buf = new Memory(need);
            // The out-parameters are reset before each call so values from the previous call
            // cannot be mistaken for new results.
            copied.setValue(0);
            req.setValue(0);
            out.setValue(0L);
            final byte nextRaw;
            try {
                nextRaw = core.CopySlaveOutputPdoVersionedChecked(
                        masterId, slaveId, buf, (int) need, copied, req, expectedStamp, expectedTxId, out);
            } catch (Exception e) { return failedRead(); }
            final PdoIoStatus next = normalizePdoIoStatus(nextRaw);
            final long nextCopiedAbi = copied.getValue() & 0xFFFFFFFFL;
            final long nextRequiredAbi = req.getValue() & 0xFFFFFFFFL;
            final long nextStamp = out.getValue();
            if (next == PdoIoStatus.Success) {
                // A count larger than the buffer is treated as failure rather than trusted.
                if (nextCopiedAbi > need) return failedRead();
                // The snapshot is trimmed to the bytes actually copied and may be shorter than
                // need.
                final byte[] data = new byte[(int) nextCopiedAbi];
                if (nextCopiedAbi > 0) buf.read(0, data, 0, (int) nextCopiedAbi);
                return new ReadResult(PdoIoStatus.Success, data, nextStamp);
            }
            if (next == PdoIoStatus.BufferTooSmall) {
                // A new required size must again be positive and within the cap, or the read
                // fails.
                if (nextRequiredAbi <= 0 || nextRequiredAbi > MAX_PDO_BYTES) return failedRead();
                need = nextRequiredAbi;
                continue;
            }
            // Busy in the middle of the loop is passed up like Busy on the probe, and the outer
            // transaction rereads from scratch.
            if (next == PdoIoStatus.Busy) return new ReadResult(PdoIoStatus.Busy, null, 0L);
            return failedRead();
        }
        return failedRead();
    }

    /** 版本化提交：带上读取时得到的版本令牌，由底层校验后写入。*/
    private PdoIoStatus commitVersioned(final byte[] snapshot,
                                        final long observedStamp,
                                        final long deadlineNs,
                                        final LongByReference expectedStamp,
                                        final LongByReference expectedTxId) {
        // A snapshot over the cap, or a deadline already past, fails without any native call.
        if (snapshot == null || snapshot.length > MAX_PDO_BYTES || isDeadlinePassed(deadlineNs)) {
            return PdoIoStatus.Failed;
        }
        Memory buf = null;
        // An empty snapshot is committed as Pointer.NULL with length 0.
        if (snapshot.length > 0) {
            buf = new Memory(snapshot.length);
            buf.write(0, snapshot, 0, snapshot.length);
        }
        final LongByReference out = new LongByReference(0L);
        final IntByReference copied = new IntByReference();
        final IntByReference req = new IntByReference();
        final byte rawStatus;
        try {
            // The core receives the observed stamp and the current values of both references. The
            // copied, required and out results are not inspected; only the status byte is
            // returned.
            rawStatus = core.CommitSlaveOutputPdoVersionedChecked(
                    masterId, slaveId,
                    buf != null ? buf : Pointer.NULL, snapshot.length,
                    observedStamp, expectedStamp.getValue(), expectedTxId.getValue(), out, copied, req);
        } catch (Exception e) { return PdoIoStatus.Failed; }
        return normalizePdoIoStatus(rawStatus);
    }

    /**
     * 非原子回退：读输出快照、本地修改后用 {@link #writeSnapshot(byte[])} 整体写回
     * （读写之间的并发修改可能丢失）。
     */
    private boolean applyUnversioned(BufferAction action) {
        // The output image is read outside any transaction, so changes made between this read and
        // the write below are overwritten by the whole-image write.
        final byte[] snapshot = snapshotPdo(false);
        if (snapshot.length == 0) return false;
        // An action that refuses, for example because an offset falls outside the snapshot, leaves
        // the output image untouched.
        if (!action.apply(snapshot)) return false;
        return writeSnapshot(snapshot);
    }

    /** 批量逐项覆盖的非原子回退路径。*/
    private boolean writeBatchUnversioned(final int[] byteOffsets, final byte[][] values, final int count) {
        // Builds an action with the same bounds rule as writeBatchVersioned, so both paths accept
        // and reject the same entries.
        return applyUnversioned(new BufferAction() {
            @Override
            public boolean apply(byte[] b) {
                for (int i = 0; i < count; i++) {
                    if (values[i].length > b.length || byteOffsets[i] > b.length - values[i].length) return false;
                    System.arraycopy(values[i], 0, b, byteOffsets[i], values[i].length);
                }
                return true;
            }
        });
    }

    /** 标记运行库不支持版本化接口，并只警告一次。*/
    private static void markVersionedUnsupported(UnsatisfiedLinkError cause) {
        // The flag is static and never cleared, so once set it moves every PDO instance in the
        // process to the non-versioned path.
        versionedUnsupported = true;
        // The warning is logged only the first time the flag is set.
        if (!abiWarningLogged) {
            abiWarningLogged = true;
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "运行库缺少版本化 PDO 事务 ABI，局部/批量写回退到非原子旧路径；请更新 Calnovex.Core 运行库: "
                            + cause.getMessage());
        }
    }

    // ─── byte[] 直接读写 ──────────────────────────────

    /**
     * 直接读取输入数据
     *
     * @param dst    目标字节数组
     * @param offset 目标数组的起始偏移
     * @param size   要读取的字节数，0 表示全部剩余
     * @return 实际读取的字节数
     */
    public int readInputDataDirect(byte[] dst, int offset, int size) {
        // A null destination or an offset outside [0, dst.length] returns 0 without calling the
        // core.
        if (dst == null) return 0;
        if (offset < 0 || offset > dst.length) return 0;
        final int remaining = dst.length - offset;
        // Size 0 or less means the rest of the array. For example, dst of 10 bytes with offset 4
        // gives wanted 6 for size 0, and also for size 10, since min(10, 6) = 6.
        final int wanted = size > 0 ? Math.min(size, remaining) : remaining;
        if (wanted <= 0) return 0;
        // 无偏移且覆盖整个数组时直接读入目标数组。
        final byte[] buf = (offset == 0 && wanted == dst.length) ? dst : new byte[wanted];
        final int[] copied = new int[1];
        final int[] req = new int[1];
        // A buffer smaller than the image usually comes back as BufferTooSmall from the core,
        // which leads to the larger read below.
        PdoIoStatus st = copyPdoWithRetry(true, buf, copied, req);
        if (st == PdoIoStatus.Success) {
            // copied[0] never exceeds the buffer length because copyPdoOnce rejects such counts,
            // so the copy stays inside dst.
            if (buf != dst) System.arraycopy(buf, 0, dst, offset, copied[0]);
            return copied[0];
        }
        // BufferTooSmall：按所需长度重读一次，截取前 wanted 字节。
        if (st == PdoIoStatus.BufferTooSmall
                && req[0] > 0 && req[0] <= MAX_PDO_BYTES) {
            // Reached when the image is larger than the buffer. The whole image is read once into
            // a buffer of the required size, and the prefix is kept.
            final byte[] big = new byte[req[0]];
            st = copyPdoWithRetry(true, big, copied, req);
            if (st == PdoIoStatus.Success && copied[0] > 0) {
                // Only the prefix fits: with wanted 4 and a 16-byte image, the first 4 bytes go to
                // dst, and 4 is returned.
                final int n = Math.min(wanted, copied[0]);
                System.arraycopy(big, 0, dst, offset, n);
                return n;
            }
        }
        return 0;
    }

    /** 直接读取输入数据（便捷重载，读取至目标数组末尾）。 */
    public int readInputDataDirect(byte[] dst) {
        return readInputDataDirect(dst, 0, 0);
    }

    /**
     * 直接写入输出数据
     *
     * <p>把源数组 {@code [offset, offset + len)} 作为整块写入输出 PDO（从 PDO 偏移 0 起）。
     * 底层报告尺寸不匹配且所需长度大于本次写入时，改为只覆盖输出 PDO 的前 {@code len} 字节。</p>
     *
     * @param src    源字节数组
     * @param offset 源数组的起始偏移
     * @param len    要写入的字节数，0 表示全部剩余
     * @return 写入的字节数；失败返回 0。
     */
    public int writeOutputDataDirect(byte[] src, int offset, int len) {
        // A null source or an offset outside [0, src.length] returns 0 without any write.
        if (src == null) return 0;
        if (offset < 0 || offset > src.length) return 0;
        final int remaining = src.length - offset;
        // Same length rule as readInputDataDirect: len of 0 or less means everything from offset
        // to the end.
        final int wanted = len > 0 ? Math.min(len, remaining) : remaining;
        if (wanted <= 0) return 0;

        // A partial range is copied out, so src of 10 bytes with offset 2 and len 0 sends bytes 2
        // to 9 as an 8-byte block that lands at image offset 0.
        final byte[] committed = (offset == 0 && wanted == src.length)
                ? src : Arrays.copyOfRange(src, offset, offset + wanted);

        final int[] copied = new int[1];
        final int[] req = new int[1];
        // writeOutputPdo retries Busy, so the status seen here is already final.
        final PdoIoStatus st = writeOutputPdo(committed, copied, req);
        if (st == PdoIoStatus.Success) return copied[0];
        // 源短于输出 PDO：只覆盖前部。
        if (st == PdoIoStatus.SizeMismatch && req[0] > committed.length
                && req[0] <= MAX_PDO_BYTES && writeAt(0, committed)) {
            // Reached only after SizeMismatch with a larger required size. writeAt then replaces
            // the leading bytes with a read-modify-commit, so 4 bytes into a 16-byte image change
            // bytes 0 to 3, keep bytes 4 to 15, and return 4.
            return committed.length;
        }
        return 0;
    }

    /** 直接写入输出数据（便捷重载，写入整个数组）。*/
    public int writeOutputDataDirect(byte[] src) {
        return writeOutputDataDirect(src, 0, 0);
    }

    // ─── 性能统计 ────────────────────────────────────────────────

    /** 取本从站的 PDO 性能统计；不可用时返回 null。*/
    private Structures.PDOStats fetchStats() {
        // Catches every Throwable, linkage errors included, so the statistics getters return 0
        // instead of failing.
        try {
            final Pointer ptr = core.GetPDOStats(masterId, slaveId);
            if (ptr == null || ptr == Pointer.NULL) return null;
            // Wraps the native statistics block in the structure view the getters read their
            // fields from.
            return new Structures.PDOStats(ptr);
        } catch (Throwable t) {
            // 包括 UnsatisfiedLinkError 等：按不可用处理。
            return null;
        }
    }

    /** 平均 PDO 周期时间（纳秒）。不可用时返回 0。*/
    public long avgCycleTimeNs() {
        // Statistics are fetched again on each call; a 0 result does not distinguish "unavailable"
        // from a real zero.
        final Structures.PDOStats s = fetchStats();
        return s != null ? s.AvgCycleTimeNs : 0L;
    }

    /** PDO 错误计数。不可用时返回 0。*/
    public int errorCount() {
        final Structures.PDOStats s = fetchStats();
        return s != null ? s.ErrorCount : 0;
    }

    /** 当前 PDO 是否有效：输入或输出字节数大于 0。出错时返回 false。*/
    public boolean isValid() {
        try {
            // The byte counts come from the core and not from GetIO, so this can differ from
            // whether in() or out() finds a mapping.
            final int in  = core.GetSlaveInputBytes(masterId, slaveId);
            final int out = core.GetSlaveOutputBytes(masterId, slaveId);
            return in > 0 || out > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * PDO 映像是否发生变化。始终返回 false。
     */
    public boolean changed() {
        return false;
    }

    /** 从站所需 PDO 字节数（输入+输出）。出错时返回 0。*/
    public int expectedSize() {
        try {
            final int in  = core.GetSlaveInputBytes(masterId, slaveId);
            final int out = core.GetSlaveOutputBytes(masterId, slaveId);
            // Negative counts are clamped before adding, so input -1 and output 8 give 8.
            return Math.max(0, in) + Math.max(0, out);
        } catch (Throwable t) {
            return 0;
        }
    }

    // ─── 批量读写 ────────────────────────────────────────────────

    /**
     * 批量读取
     *
     * <p>从输入 PDO 快照按给定偏移/大小读出多个切片，每片一个独立的小端 {@link ByteBuffer}。
     *
     * @param offsets 每片在输入 PDO 内的字节偏移
     * @param sizes   每片的字节长度（与 offsets 等长）
     * @return 与输入等长的 ByteBuffer 数组；越界 / 失败的位置为 null。
     */
    public ByteBuffer[] batchRead(int[] offsets, int[] sizes) {
        // Throws only on differing lengths; the arrays are read without a null check.
        if (offsets.length != sizes.length) {
            throw new IllegalArgumentException("offsets 和 sizes 长度必须一致");
        }
        final ByteBuffer[] out = new ByteBuffer[offsets.length];
        // One snapshot serves every slice, so all returned slices come from the same instant.
        final byte[] snap = snapshotPdo(true);
        if (snap.length == 0) return out;
        for (int i = 0; i < offsets.length; i++) {
            final int off = offsets[i], sz = sizes[i];
            // A window outside the snapshot leaves its slot null; in an 8-byte snapshot, offset 6
            // with size 4 reaches 10, which is more than 8, so that slot stays null.
            if (off < 0 || off + sz > snap.length) continue;
            final byte[] slice = new byte[sz];
            System.arraycopy(snap, off, slice, 0, sz);
            // Every slice is its own copy in little-endian order, so changing a buffer never
            // touches the image or the other slices.
            out[i] = ByteBuffer.wrap(slice).order(ByteOrder.LITTLE_ENDIAN);
        }
        return out;
    }

    /**
     * 批量写入
     *
     * <p>跳过偏移越界、值为 null / 空或超出输出 PDO 的条目，其余条目在同一份输出快照上覆盖后一次提交。</p>
     *
     * @param offsets 每片在输出 PDO 内的字节偏移
     * @param values  每片的字节数组（与 offsets 等长）
     * @return 提交成功时为写入的条目数；未提交返回 0。
     */
    public int batchWrite(int[] offsets, byte[][] values) {
        // Unlike batchRead, null arrays are rejected with the same IllegalArgumentException as
        // differing lengths.
        if (offsets == null || values == null || offsets.length != values.length) {
            throw new IllegalArgumentException("offsets 和 values 长度必须一致");
        }
        // This snapshot only sets the limits for filtering; the commit below reads its own fresh
        // snapshot.
        final byte[] snapshot = snapshotPdo(false);
        if (snapshot.length == 0) return 0;

        // 先筛出合法条目，再一次提交。
        final int[] okOff = new int[offsets.length];
        final byte[][] okVal = new byte[offsets.length][];
        int count = 0;
        for (int i = 0; i < offsets.length; i++) {
            // Entries are tested one at a time; a bad entry is skipped and does not stop the rest.
            if (offsets[i] < 0 || offsets[i] > snapshot.length) continue;
            if (values[i] == null || values[i].length <= 0
                    || values[i].length > snapshot.length - offsets[i]) continue;
            // Valid entries are packed to the front, and count tells how many are used. With an
            // 8-byte image, offsets {0, 20, 2} and values of length {2, 1, null} keep only the
            // first entry, so count is 1.
            okOff[count] = offsets[i];
            okVal[count] = values[i];
            count++;
        }
        if (count == 0) return 0;
        // The commit is all or nothing, so the result is either every filtered entry or 0.
        return writeBatchVersioned(okOff, okVal, count) ? count : 0;
    }

    /** 获取 PDO 性能统计原始指针。Java 侧请用 {@link #avgCycleTimeNs()} / {@link #errorCount()}。*/
    public Pointer getPerformanceStats() {
        // Not wrapped in a try, so a linkage error reaches the caller, unlike avgCycleTimeNs and
        // errorCount.
        return core.GetPDOStats(masterId, slaveId);
    }

    /** 重置 PDO 性能统计。*/
    public void resetPerformanceStats() {
        // Also unguarded; a failure in the core call reaches the caller.
        core.ResetPDOStats(masterId, slaveId);
    }

    /** 获取输入 PDO 快照的小端 ByteBuffer（包装新拷贝）。*/
    public ByteBuffer getInputByteBuffer() {
        // A failed or missing image produces an empty buffer, not null.
        return ByteBuffer.wrap(snapshotPdo(true)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** 获取输出 PDO 快照的小端 ByteBuffer（包装新拷贝）。*/
    public ByteBuffer getOutputByteBuffer() {
        return ByteBuffer.wrap(snapshotPdo(false)).order(ByteOrder.LITTLE_ENDIAN);
    }

    // ─── 多从站批量 ─────────────────────────────────────────

    /**
     * 一次读多个从站的输入 PDO，每项截取前 {@code sizes[i]} 字节。
     *
     * @return 成功读取的从站 ID → 输入数据；读取失败的从站不在结果中。
     */
    public Map<Short, byte[]> batchReadPooled(short[] slaveIds, int[] sizes) {
        // A fresh map every call; an empty map covers null arrays, differing lengths and cases
        // where every slave failed.
        final Map<Short, byte[]> out = new HashMap<Short, byte[]>();
        if (slaveIds == null || sizes == null) return out;
        // Differing lengths return the empty map without reading any slave.
        if (slaveIds.length != sizes.length) return out;
        for (int i = 0; i < slaveIds.length; i++) {
            // 单个从站出错只记日志，不影响其余从站。
            try {
                // This instance serves its own slave id; any other id gets a temporary PDO on the
                // same master.
                final PDO slavePdo = (slaveIds[i] == slaveId) ? this : new PDO(masterId, slaveIds[i]);
                final byte[] snap = slavePdo.snapshotPdo(true);
                // Slices are cut from the start of the image, so a size of 4 on a 16-byte image
                // keeps bytes 0 to 3. A size of 0 or less, or an empty snapshot, leaves the slave
                // out.
                final int want = Math.min(sizes[i], snap.length);
                if (want > 0) {
                    final byte[] slice = new byte[want];
                    System.arraycopy(snap, 0, slice, 0, want);
                    // A slave id repeated in the array is read again, and its later entry replaces
                    // the earlier one in the map.
                    out.put(slaveIds[i], slice);
                }
            } catch (Exception t) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "[PDO] batchReadPooled: 从站 " + slaveIds[i] + " 读取异常, 结果中不含该站: "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        return out;
    }

    /**
     * 一次写多个从站的输出 PDO（逐从站写入）。
     *
     * <p>写入成功，或底层报告尺寸不匹配且所需长度大于数据长度而前部覆盖成功时，计为成功。
     * 失败与异常只记日志。</p>
     *
     * @return 写入成功的从站数。
     */
    public int batchWritePooled(short[] slaveIds, byte[][] data) {
        // Null arrays or differing lengths write nothing and return 0.
        if (slaveIds == null || data == null) return 0;
        if (slaveIds.length != data.length) return 0;
        int ok = 0;
        for (int i = 0; i < slaveIds.length; i++) {
            // 单个从站出错只记日志并不计数，不影响其余从站。
            try {
                // A null entry is logged and skipped without counting, and the remaining slaves
                // are still written.
                if (data[i] == null) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "[PDO] batchWritePooled: 从站 " + slaveIds[i] + " 数据为 null, 跳过 (未写入)");
                    continue;
                }
                // Same instance rule as batchReadPooled: this object for its own id, a temporary
                // one for each other id.
                final PDO slavePdo = (slaveIds[i] == slaveId) ? this : new PDO(masterId, slaveIds[i]);
                final int[] copied = new int[1];
                final int[] req = new int[1];
                // A whole-image write with Busy retries; requiredSize is kept for the fallback
                // test and for the log line.
                final PdoIoStatus st = slavePdo.writeOutputPdo(data[i], copied, req);
                // 源短于输出 PDO 时只覆盖前部。
                if (st == PdoIoStatus.Success) {
                    ok++;
                } else if (st == PdoIoStatus.SizeMismatch && req[0] > data[i].length
                        && slavePdo.writeAt(0, data[i])) {
                    // The prefix fallback is the same as in writeOutputDataDirect, but without the
                    // MAX_PDO_BYTES check on the required size.
                    ok++;
                } else {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "[PDO] batchWritePooled: 从站 " + slaveIds[i] + " 写入失败 status=" + st
                                    + " (required=" + req[0] + ", source=" + data[i].length + ")");
                }
            } catch (Exception t) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "[PDO] batchWritePooled: 从站 " + slaveIds[i] + " 写入异常: "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        return ok;
    }

    /**
     * 取输入或输出 PDO 快照，包装为小端 ByteBuffer。
     *
     * @param isInput true=输入PDO / false=输出PDO
     * @return 对应方向 PDO 数据的本地拷贝（失败/未映射时为空）
     */
    public ByteBuffer asBuffer(boolean isInput) {
        return ByteBuffer.wrap(snapshotPdo(isInput)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 把输入 PDO 拷入目标 byte[]。
     *
     * @param dst 目标字节数组
     * @return 实际拷贝到 dst 的字节数；失败返回 0。
     */
    public int readInputToBuffer(byte[] dst) {
        if (dst == null) return 0;
        // Passing dst.length as the size reads from offset 0 for the whole array, the same as the
        // one-argument overload.
        return readInputDataDirect(dst, 0, dst.length);
    }

    /**
     * 把 src 整个写入输出 PDO。
     *
     * @param src 源字节数组
     * @return 写入的字节数；失败返回 0。
     */
    public int writeOutputFromBuffer(byte[] src) {
        if (src == null) return 0;
        // Writes all of src from image offset 0, with the same SizeMismatch prefix fallback.
        return writeOutputDataDirect(src, 0, src.length);
    }

    /**
     * 把字节 src 写到输出 PDO 的指定偏移。
     *
     * @param src        源字节
     * @param byteOffset 目标 PDO 内的字节偏移
     * @return true = 已提交；false = 参数非法或提交失败。
     */
    public boolean writeFromTyped(byte[] src, int byteOffset) {
        // A null or empty src, or a negative offset, returns false without any core call.
        return writeAt(byteOffset, src);
    }

    /**
     * 按需分配：如 buf 不够 size 则返回新数组（拷入原内容），否则直接返回原 buf。
     */
    public static byte[] ensureCapacity(byte[] buf, int size) {
        // A large enough buffer is returned as it is. A 4-byte buffer with size 8 gives a new
        // 8-byte array whose first 4 bytes are copied, and a null buffer gives a zeroed array.
        if (buf != null && buf.length >= size) return buf;
        final byte[] nb = new byte[size];
        if (buf != null) System.arraycopy(buf, 0, nb, 0, buf.length);
        return nb;
    }

    /**
     * 过程数据元素访问：某一字节偏移处的标量读写。
     *
     * <p>有所属 PDO 时，读取经 {@link #readSlice} 取快照，写入经 {@link #writeAt} 提交；
     * 否则直接读写底层指针。</p>
     */
    public static class PDODataItem {
        /**
         * The address is used only when there is no owner; with an owner, reads take snapshots and
         * writes commit, yet checkRange still requires a non-null address.
         */
        private final Pointer basePointer;
        private final int offset;
        private final boolean isReadOnly;
        /** 本方向过程映像长度（字节），用于范围校验。*/
        private final int bufferSize;
        /** 所属 PDO；可为 null。*/
        private final PDO owner;

        /**
         * The public constructors set no owner, so every access reads and writes the pointer
         * directly, with a 64 KiB range limit unless a size is given.
         */
        public PDODataItem(Pointer basePointer, int offset, boolean isReadOnly) {
            this(basePointer, offset, isReadOnly, MAX_PDO_BYTES, null);
        }

        public PDODataItem(Pointer basePointer, int offset, boolean isReadOnly, int bufferSize) {
            this(basePointer, offset, isReadOnly, bufferSize, null);
        }

        PDODataItem(Pointer basePointer, int offset, boolean isReadOnly, int bufferSize, PDO owner) {
            this.basePointer = basePointer;
            this.offset = offset;
            this.isReadOnly = isReadOnly;
            // A size of 0 or less falls back to MAX_PDO_BYTES.
            this.bufferSize = (bufferSize > 0) ? bufferSize : MAX_PDO_BYTES;
            this.owner = owner;
        }

        /** 校验 {@code [offset, offset + byteCount)} 落在本方向过程映像内。*/
        private void checkRange(int byteCount) {
            // Checked even when an owner exists, so a null address blocks access through either
            // path.
            if (basePointer == null || basePointer == Pointer.NULL) {
                throw new IllegalStateException("PDO 过程映像不可用（未进 OP / 未映射 / 指针为空）");
            }
            // An offset equal to bufferSize passes here, but any positive byteCount then fails the
            // next check.
            if (offset < 0 || offset > bufferSize) {
                throw new IllegalArgumentException(
                        "offset: PDO 字节偏移 " + offset + " 落在本方向过程映像 [0, " + bufferSize + "] 之外");
            }
            // With offset 6 and bufferSize 8, a 4-byte access reaches 10, which is more than 8,
            // and is rejected.
            if (offset + byteCount > bufferSize) {
                throw new IllegalArgumentException(
                        "offset: PDO 偏移 " + offset + " + " + byteCount
                                + " 字节超出本方向过程映像长度 (" + bufferSize + " 字节)");
            }
        }

        /** 输入侧拒绝写入。*/
        private void checkWritable() {
            if (isReadOnly) throw new UnsupportedOperationException("不能写入输入 PDO");
        }

        /**
         * 读取从 {@link #offset} 起的 {@code byteCount} 字节：有所属 PDO 时取快照切片，否则直接读指针。
         */
        private byte[] readBytes(int byteCount) {
            // The read-only flag also picks the direction: read-only items read the input image,
            // and writable items read the output image. Each call takes a new snapshot.
            if (owner != null) return owner.readSlice(isReadOnly, offset, byteCount);
            byte[] b = new byte[byteCount];
            basePointer.read(offset, b, 0, byteCount);
            return b;
        }

        /** 按小端解释读取的字节。*/
        private long readLittleEndian(int byteCount) {
            final byte[] b = readBytes(byteCount);
            long v = 0L;
            // Builds the value from the highest-addressed byte down, so {0x34, 0x12} gives 0x1234.
            // Bytes are not sign-extended.
            for (int i = byteCount - 1; i >= 0; i--) v = (v << 8) | (b[i] & 0xFFL);
            return v;
        }

        /** 小端打包。*/
        private static void packLittleEndian(byte[] b, int byteCount, long v) {
            // Writes the low byte first and drops bytes beyond byteCount, so 0x12345 packed into 2
            // bytes gives {0x45, 0x23}.
            for (int i = 0; i < byteCount; i++) b[i] = (byte) (v >>> (8 * i));
        }

        /** 读标量：读 {@code byteSize} 字节，按 {@code bits} 位有/无符号解码；解码失败时按小端解释。*/
        private long readBits(int byteSize, int bits, boolean signed) {
            checkRange(byteSize);
            final long[] r = new long[1];
            // A ValueCodec return of 0 is taken as success, and the value comes from r[0]; any
            // other return rereads the bytes, which is a second snapshot when there is an owner,
            // and assembles them little-endian.
            long v = (signed
                    ? ValueCodec.extractI64(readBytes(byteSize), 0, bits, r)
                    : ValueCodec.extractU64(readBytes(byteSize), 0, bits, r)) == 0
                    ? r[0] : readLittleEndian(byteSize);
            // 无符号且位宽小于 64 时截掉高位。
            if (!signed && bits < 64) v &= ((1L << bits) - 1L);
            // For unsigned reads the high bits were masked just above; 16 bits keeps 0xFFFF, so
            // the result lies between 0 and 65535.
            return v;
        }

        /** 写入从 {@link #offset} 起的字节：有所属 PDO 时经其提交，否则直接写指针。*/
        private void writeBytes(byte[] data, int byteCount) {
            // Without an owner the bytes go straight to the pointer, and nothing else writes the
            // image at the same time.
            if (owner == null) { basePointer.write(offset, data, 0, byteCount); return; }
            // With an owner, the write becomes a versioned commit through writeAt, and a commit
            // that fails or times out becomes IllegalStateException.
            if (!owner.writeAt(offset, data)) {
                throw new IllegalStateException("输出 PDO 版本化事务提交失败");
            }
        }

        /**
         * The range is checked before encoding, so an out-of-image write never reaches the codec
         * or the commit.
         */
        private void writeBits(int byteSize, int bits, long value) {
            checkRange(byteSize);
            final byte[] b = new byte[byteSize];
            // A non-zero codec return switches to plain little-endian packing, which keeps only
            // the low byteSize bytes of value.
            if (ValueCodec.insertU64(b, 0, bits, value) != 0) packLittleEndian(b, byteSize, value);
            writeBytes(b, byteSize);
        }

        private float readFloat() {
            checkRange(4);
            final float[] o = new float[1];
            // The fallback reinterprets the same four little-endian bytes as IEEE single-precision
            // bits.
            return ValueCodec.extractReal32(readBytes(4), 0, o) == 0
                    ? o[0] : Float.intBitsToFloat((int) readLittleEndian(4));
        }

        private void writeFloat(float value) {
            checkRange(4);
            final byte[] b = new byte[4];
            // The fallback packs the raw bit pattern, so NaN payloads are kept, with no rounding.
            if (ValueCodec.insertReal32(b, 0, value) != 0)
                packLittleEndian(b, 4, Float.floatToRawIntBits(value) & 0xFFFFFFFFL);
            writeBytes(b, 4);
        }

        private double readDouble() {
            checkRange(8);
            final double[] o = new double[1];
            // The fallback reads 8 bytes little-endian and reinterprets them as IEEE
            // double-precision bits.
            return ValueCodec.extractReal64(readBytes(8), 0, o) == 0
                    ? o[0] : Double.longBitsToDouble(readLittleEndian(8));
        }

        private void writeDouble(double value) {
            checkRange(8);
            final byte[] b = new byte[8];
            if (ValueCodec.insertReal64(b, 0, value) != 0)
                packLittleEndian(b, 8, Double.doubleToRawLongBits(value));
            writeBytes(b, 8);
        }

        // ─── 单字节内容 ─────────────────────────────────

        /** 本元素偏移处的单字节内容。 */
        public byte content() {
            // The value goes through the signed 8-bit path, and the cast back to byte gives the
            // raw byte.
            return (byte) readBits(1, 8, true);
        }

        public void content(byte value) {
            // A byte such as (byte) 0xFF reaches writeBits as -1; only its low 8 bits are stored.
            checkWritable(); writeBits(1, 8, value);
        }

        // ─── Integer8 / UInteger8 ──────────────────────────────

        public byte asInt8() { return (byte) readBits(1, 8, true); }

        public void asInt8(byte value) { checkWritable(); writeBits(1, 8, value); }

        /**
         * Shares content(), so it returns Java's signed byte: a stored 200 reads back as -56.
         */
        public byte asUInt8() { return content(); }

        public void asUInt8(byte value) { content(value); }

        // ─── Integer16 / UInteger16 ─────────────────

        public short asInt16() { return (short) readBits(2, 16, true); }

        public void asInt16(short value) { checkWritable(); writeBits(2, 16, value); }

        /**
         * The unsigned mask keeps the result between 0 and 65535, which fits an int.
         */
        public int asUInt16() { return (int) readBits(2, 16, false); }

        public void asUInt16(int value) {
            checkWritable();
            // Range is checked after writability, so a read-only item throws
            // UnsupportedOperationException even for a bad value.
            if (value < 0 || value > 0xFFFF) {
                throw new IllegalArgumentException("value 必须在 0-65535 (uint16) 范围内，收到 " + value);
            }
            writeBits(2, 16, value);
        }

        // ─── Integer32 / UInteger32 ────────────────────────

        public int asInt32() { return (int) readBits(4, 32, true); }

        public void asInt32(int value) { checkWritable(); writeBits(4, 32, value); }

        /**
         * Returned in a long so that values above Integer.MAX_VALUE stay positive.
         */
        public long asUInt32() { return readBits(4, 32, false); }

        public void asUInt32(long value) {
            checkWritable();
            // The upper bound is 2^32 - 1; a negative long is rejected rather than wrapped.
            if (value < 0 || value > 0xFFFFFFFFL) {
                throw new IllegalArgumentException("value 必须在 0-4294967295 (uint32) 范围内，收到 " + value);
            }
            writeBits(4, 32, value);
        }

        public float asFloat() { return readFloat(); }

        public void asFloat(float value) { checkWritable(); writeFloat(value); }

        public double asDouble() { return readDouble(); }

        public void asDouble(double value) { checkWritable(); writeDouble(value); }

        // ─── Integer64 / UInteger64 ─

        public long asInt64() { return readBits(8, 64, true); }

        public void asInt64(long value) { checkWritable(); writeBits(8, 64, value); }

        /**
         * The mask does not apply at 64 bits, so values above Long.MAX_VALUE come back negative.
         */
        public long asUInt64() { return readBits(8, 64, false); }

        /**
         * There is no range check; all 64 bits of the signed long are stored as they are.
         */
        public void asUInt64(long value) { checkWritable(); writeBits(8, 64, value); }

        // ─── Bool：取内容最低位 ─────

        public boolean asBool() { return (content() & 0x01) != 0; }

        /**
         * Writes the whole byte as 0 or 1 and clears the other seven bits; setBit changes only
         * one.
         */
        public void asBool(boolean value) { content((byte) (value ? 1 : 0)); }

        /**
         * 读取单字节内容中的一位（bit0=LSB）。{@code bitIndex} 须在 0-7 之间，否则抛出
         * {@link IllegalArgumentException}。
         */
        public boolean getBit(int bitIndex) {
            if (bitIndex < 0 || bitIndex > 7) {
                throw new IllegalArgumentException("bitIndex: 位索引必须在 0-7 之间 (0 = LSB)");
            }
            // Reads the whole byte and tests one bit: bit 3 of 0b1000 is true.
            return (content() & (1 << bitIndex)) != 0;
        }

        /** 设置单字节内容中的一位；有所属 PDO 时经其位写提交。*/
        public void setBit(int bitIndex, boolean value) {
            checkWritable();
            if (bitIndex < 0 || bitIndex > 7) {
                throw new IllegalArgumentException("bitIndex: 位索引必须在 0-7 之间 (0 = LSB)");
            }
            // The range check runs before the owner branch, so a null base pointer throws even for
            // owned items.
            checkRange(1);
            // With an owner, the read-modify-write happens on each fresh snapshot inside the
            // transaction, not on bytes read here.
            if (owner != null) {
                if (!owner.setBitVersioned(offset, bitIndex, value))
                    throw new IllegalStateException("输出 PDO 版本化事务提交失败");
                return;
            }
            // Without an owner, the byte is read from the pointer and written back in two separate
            // steps.
            final byte[] b = readBytes(1);
            final byte cur = b[0];
            b[0] = value ? (byte) (cur | (1 << bitIndex)) : (byte) (cur & ~(1 << bitIndex));
            writeBytes(b, 1);
        }

        // ─── AsValue / WriteValue：11 种定宽类型 ─────

        /**
         * 按数据类型读取本位置的过程数据，返回对应的 Java 装箱值
         * （Boolean / Byte / Short / Integer / Long / Float / Double）。
         *
         * @param type 数据类型（须为 11 种定宽数值类型之一，否则抛出 {@link IllegalArgumentException}）。
         */
        public Object asValue(EcDataType type) {
            if (type == null) {
                throw new NullPointerException("type");
            }
            // Each case returns its own accessor's boxed value, so UNSIGNED8 yields a signed Byte
            // and UNSIGNED16 an Integer.
            switch (type) {
                case BOOLEAN:    return asBool();
                case INTEGER8:   return asInt8();
                case INTEGER16:  return asInt16();
                case INTEGER32:  return asInt32();
                case INTEGER64:  return asInt64();
                // UNSIGNED8 is read through asUInt8, so a stored 200 is boxed as the Byte -56.
                case UNSIGNED8:  return asUInt8();
                case UNSIGNED16: return asUInt16();
                case UNSIGNED32: return asUInt32();
                case UNSIGNED64: return asUInt64();
                case REAL32:     return asFloat();
                case REAL64:     return asDouble();
                // Bit and odd-width types, strings and domains have no case and end here.
                default:
                    throw new IllegalArgumentException(
                            "type: AsValue 只支持 11 种定宽过程数据类型: " + type + " 没有 Java 对标量类型（Bit1..Bit8 / Integer24·40·48·56 / 字符串 / Domain）");
            }
        }

        /**
         * 把 {@code value} 按数据类型转换后写入本位置的过程数据。
         * 值无法转换或超出类型范围时抛 {@link IllegalArgumentException}。
         *
         * @param type  数据类型（须为定宽数值类型）。
         * @param value 值（数值 / 布尔 / 字符）。
         */
        public void writeValue(EcDataType type, Object value) {
            if (value == null) {
                throw new NullPointerException("value");
            }
            if (type == null) {
                throw new NullPointerException("type");
            }
            switch (type) {
                // Any value that is not a Boolean becomes true when its rounded integer value is
                // not zero.
                case BOOLEAN:    asBool(toBoolean(value)); break;
                // Values are checked against the target range before narrowing: Integer 200 for
                // INTEGER8 is rejected, and Double 1.5 rounds to 2 and is accepted.
                case INTEGER8:   asInt8((byte) toRangedLong(value, Byte.MIN_VALUE, Byte.MAX_VALUE)); break;
                case INTEGER16:  asInt16((short) toRangedLong(value, Short.MIN_VALUE, Short.MAX_VALUE)); break;
                case INTEGER32:  asInt32((int) toRangedLong(value, Integer.MIN_VALUE, Integer.MAX_VALUE)); break;
                case INTEGER64:  asInt64(toRangedLong(value, Long.MIN_VALUE, Long.MAX_VALUE)); break;
                // Bytes are taken bit for bit; other values must lie between 0 and 255.
                case UNSIGNED8:  asUInt8(toUnsignedByte(value)); break;
                case UNSIGNED16: asUInt16((int) toRangedLong(value, 0L, 0xFFFFL)); break;
                case UNSIGNED32: asUInt32(toRangedLong(value, 0L, 0xFFFFFFFFL)); break;
                // There is no range check for UNSIGNED64, so a negative value is stored as its
                // two's-complement bits.
                case UNSIGNED64: asUInt64(toLong(value)); break;
                case REAL32:     asFloat(toFloat(value)); break;
                case REAL64:     asDouble(toDouble(value)); break;
                default:
                    throw new IllegalArgumentException(
                            "type: WriteValue 只支持 11 种定宽过程数据类型: " + type + " 没有 Java 对标量类型（Bit1..Bit8 / Integer24·40·48·56 / 字符串 / Domain）");
            }
        }

        /** 值 → long（浮点按 rint 取整；无法转换或超出 64 位范围抛 {@link IllegalArgumentException}）。*/
        private static long toLong(Object v) {
            // Booleans count as 1 and 0, so true can be written into any integer type.
            if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
            // A Character gives its UTF-16 code unit, so 'A' becomes 65.
            if (v instanceof Character) return (Character) v;
            // Floats round half to even via rint: 2.5 becomes 2 and 3.5 becomes 4. NaN and
            // infinity are rejected.
            if (v instanceof Float || v instanceof Double) {
                double d = ((Number) v).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    throw new IllegalArgumentException("value: 值不能转换为整数 (" + v + ")");
                }
                // Rounding comes before the range check, so a value just under the limit is tested
                // after rounding.
                d = Math.rint(d);
                // 2^63 itself is excluded because it has no long representation, while -2^63 is
                // allowed.
                if (d < -9223372036854775808.0 || d >= 9223372036854775808.0) {
                    throw new IllegalArgumentException("value: 值 " + v + " 超出 64 位整数范围");
                }
                return (long) d;
            }
            // Other Number types convert through their own longValue.
            if (v instanceof Number) return ((Number) v).longValue();
            throw new IllegalArgumentException("value: 值不能转换为整数 (" + v.getClass().getName() + ")");
        }

        /** 转为 long 后校验 {@code [min, max]} 范围（越界抛 {@link IllegalArgumentException}）。*/
        private static long toRangedLong(Object v, long min, long max) {
            long r = toLong(v);
            // Bounds are inclusive, so 255 passes for UNSIGNED8 and 256 fails.
            if (r < min || r > max) {
                throw new IllegalArgumentException(
                        "value: 值 " + r + " 超出目标类型范围 [" + min + ", " + max + "]");
            }
            return r;
        }

        /** 值 → 无符号字节（Byte 原样，其余须在 0-255）。*/
        private static byte toUnsignedByte(Object v) {
            // A Byte of any sign is accepted, so (byte) -1 and Integer 255 both store 0xFF.
            if (v instanceof Byte) return (Byte) v;
            return (byte) toRangedLong(v, 0L, 0xFFL);
        }

        /** 值 → boolean（非 Boolean 时按整数值，非零为 true）。*/
        private static boolean toBoolean(Object v) {
            if (v instanceof Boolean) return (Boolean) v;
            // Rounding comes first, so 2.4 becomes true and 0.4 becomes false.
            return toLong(v) != 0;
        }

        /** 值 → float。布尔按 0/1。*/
        private static float toFloat(Object v) {
            // Characters are not Numbers, so unlike the integer path they are rejected here.
            if (v instanceof Number) return ((Number) v).floatValue();
            if (v instanceof Boolean) return ((Boolean) v) ? 1.0f : 0.0f;
            throw new IllegalArgumentException("value: 值不能转换为浮点 (" + v.getClass().getName() + ")");
        }

        /** 值 → double。布尔按 0/1。*/
        private static double toDouble(Object v) {
            if (v instanceof Number) return ((Number) v).doubleValue();
            if (v instanceof Boolean) return ((Boolean) v) ? 1.0 : 0.0;
            throw new IllegalArgumentException("value: 值不能转换为浮点 (" + v.getClass().getName() + ")");
        }

        // ─── BaseData ─

        /**
         * 按类型码读取本位置的过程数据，构造 {@link BaseData}。
         *
         * <p>读取宽度取 {@link EcDataType#byteSize()}（未知或为 0 时取 1 字节）。对定宽类型，
         * 读出长度与 {@link BaseData#getTypeSize} 不一致时抛 {@link IllegalArgumentException}。</p>
         */
        public BaseData asBaseData(int vt) {
            // The type code sets both the BaseData type and the number of bytes read.
            final EcDataType type = EcDataType.fromCode(vt);
            // An unknown or zero width falls back to 1 byte, and only that byte is range-checked
            // and read.
            final int read = byteSizeOf(vt);
            checkRange(read);
            final BaseData bd = new BaseData(type, readBytes(read));
            final int actualWidth = bd.getRawData().length;
            final int typeSize = BaseData.getTypeSize(type);
            // The width check applies only to fixed-width types; types with byteSize 0 take the
            // 1-byte read without comparison.
            if (type.byteSize() > 0 && actualWidth != typeSize) {
                throw new IllegalArgumentException(
                        "数据类型 " + type + " 的 PDO 切片宽度 " + actualWidth
                                + " 字节与 BaseData 宽度 " + typeSize
                                + " 不一致（宽度表漂移; 见 EcDataType.byteSize / BaseData.getTypeSize）");
            }
            return bd;
        }

        /**
         * 把 {@link BaseData} 的原始字节写回本位置的过程数据。
         *
         * <p>输入侧、{@code bd} 为 null 或数据为空时返回 false；写入失败记录日志并返回 false。</p>
         */
        public boolean writeFromBaseData(BaseData bd) {
            // Input items and null data return false without touching the image.
            if (isReadOnly || bd == null) return false;
            final byte[] src = bd.getRawData();
            if (src.length == 0) return false;
            try {
                // 写入窗口 [offset, offset+L) 必须落在本方向过程映像内。
                checkRange(src.length);
                // The raw bytes are written as they are from this offset, with no comparison
                // against a type width. A failed owner commit or a range error is caught below and
                // logged.
                writeBytes(src, src.length);
                return true;
            } catch (RuntimeException e) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "PDO写入失败: " + e.getMessage());
                return false;
            }
        }

        /** 类型码对应的字节宽度；未知或为 0 时返回 1。*/
        private static int byteSizeOf(int vt) {
            // Shares the 1-byte fallback with asBaseData, so reading and range checking agree on
            // the width.
            final int sz = EcDataType.fromCode(vt).byteSize();
            return sz > 0 ? sz : 1;
        }
    }

    /** 只读输入指针：所有写方法抛 {@link UnsupportedOperationException}。*/
    private static final class ReadOnlyPointer extends Pointer {
        /**
         * The message points callers to the output paths.
         */
        private static final String READ_ONLY_MESSAGE = "输入映射是只读的：写 I 区会被主站每周期覆盖（静默无效）；要写过"
                + "程数据请用 outputsMapping / writeOutputPdo";

        ReadOnlyPointer(long peer) {
            super(peer);
        }

        private static UnsupportedOperationException readOnlyError() {
            return new UnsupportedOperationException(READ_ONLY_MESSAGE);
        }

        @Override
        public Pointer share(long offset) {
            // Both share overloads wrap the slice again, so a view derived from the read-only
            // pointer stays read-only.
            return new ReadOnlyPointer(Pointer.nativeValue(super.share(offset)));
        }

        @Override
        public Pointer share(long offset, long sz) {
            return new ReadOnlyPointer(Pointer.nativeValue(super.share(offset, sz)));
        }

        /**
         * Each write and set overload listed here throws; every read method is inherited
         * unchanged.
         */
        public void clear(long size) { throw readOnlyError(); }
        public void setMemory(long offset, long length, byte value) { throw readOnlyError(); }
        @Override public void setByte(long offset, byte value) { throw readOnlyError(); }
        @Override public void setShort(long offset, short value) { throw readOnlyError(); }
        public void setChar(long offset, char value) { throw readOnlyError(); }
        @Override public void setInt(long offset, int value) { throw readOnlyError(); }
        public void setLong(long offset, long value) { throw readOnlyError(); }
        public void setNativeLong(long offset, NativeLong value) { throw readOnlyError(); }
        public void setFloat(long offset, float value) { throw readOnlyError(); }
        public void setDouble(long offset, double value) { throw readOnlyError(); }
        public void setPointer(long offset, Pointer value) { throw readOnlyError(); }
        public void setWideString(long offset, String value) { throw readOnlyError(); }
        public void setString(long offset, WString value) { throw readOnlyError(); }
        public void setString(long offset, String value) { throw readOnlyError(); }
        public void setString(long offset, String value, String encoding) { throw readOnlyError(); }
        /**
         * Covers the byte-array bulk write as well as the single-value setters, so a bulk copy
         * into the input view also fails.
         */
        @Override public void write(long offset, byte[] buf, int index, int length) { throw readOnlyError(); }
        public void write(long offset, short[] buf, int index, int length) { throw readOnlyError(); }
        public void write(long offset, char[] buf, int index, int length) { throw readOnlyError(); }
        public void write(long offset, int[] buf, int index, int length) { throw readOnlyError(); }
        public void write(long offset, long[] buf, int index, int length) { throw readOnlyError(); }
        public void write(long offset, float[] buf, int index, int length) { throw readOnlyError(); }
        public void write(long offset, double[] buf, int index, int length) { throw readOnlyError(); }
        public void write(long offset, Pointer[] buf, int index, int length) { throw readOnlyError(); }
    }

    /**
     * PDO 数组实例
     *
     * <p>包装原始 PDO 数据指针，提供按字节索引的访问。</p>
     *
     * <p>有所属 PDO 时，写入经 {@link PDO#writeAt} 提交。</p>
     */
    public static class PDOArrayInstance {
        /**
         * count also serves as the bufferSize of every item, so item range checks use the length
         * of this view.
         */
        private final Pointer basePointer;
        private final int count;
        private final boolean isReadOnly;
        /** 所属 PDO；可为 null。*/
        private final PDO owner;
        /** 惰性缓存：索引 → 元素。*/
        private final PDODataItem[] items;

        /**
         * Without an owner, set and item writes go directly to basePointer.
         */
        public PDOArrayInstance(Pointer basePointer, int count, boolean isReadOnly) {
            this(basePointer, count, isReadOnly, null);
        }

        PDOArrayInstance(Pointer basePointer, int count, boolean isReadOnly, PDO owner) {
            this.basePointer = basePointer;
            this.count = count;
            this.isReadOnly = isReadOnly;
            this.owner = owner;
            // With count 0 there is no item array; get and set fail the index check before they
            // use it.
            this.items = (count > 0) ? new PDODataItem[count] : null;
        }

        /**
         * 按索引获取 PDO 数据项（同索引返回同一对象）。
         *
         * @param index 0-based 字节索引
         * @return 第 {@code index} 个 PDO 数据项
         * @throws IndexOutOfBoundsException 索引越界
         */
        public PDODataItem get(int index) {
            if (index < 0 || index >= count) {
                throw new IndexOutOfBoundsException("索引 " + index + " 超出范围 [0, " + count + ")");
            }
            PDODataItem it = items[index];
            if (it == null) {
                // An item's offset is its index and its limit is count, so get(6).asInt32() on an
                // 8-byte view fails because 6 + 4 > 8.
                it = new PDODataItem(basePointer, index, isReadOnly, count, owner);
                items[index] = it;
            }
            return it;
        }

        /** 写入单个字节；有 owner 时经其提交，否则直接写指针。*/
        public void set(int index, byte value) {
            if (index < 0 || index >= count) {
                throw new IndexOutOfBoundsException("索引 " + index + " 超出范围 [0, " + count + ")");
            }
            if (isReadOnly) {
                throw new UnsupportedOperationException("不能写入输入 PDO");
            }
            if (owner != null) {
                // The single byte is committed through the same versioned path as the other
                // partial writes, and a failed commit becomes IllegalStateException.
                if (!owner.writeAt(index, new byte[]{value})) {
                    throw new IllegalStateException("输出 PDO 版本化事务提交失败");
                }
                return;
            }
            // The null-address check applies only to the direct path, since owned writes never
            // touch basePointer.
            if (basePointer == null || basePointer == Pointer.NULL) {
                throw new IllegalStateException("数据指针为空");
            }
            basePointer.setByte(index, value);
        }

        /** 获取数组长度 */
        public int length() { return count; }
    }
}
