/*
 * Wraps the CoE mailbox services of one slave, identified by a master index and a slave index, on
 * top of native calls made through core. SDO reads and writes go through synchronized entry
 * points. These fill result objects, record the last SDO error and abort code, set the mailbox
 * status, and report each failure to MasterEvents and to a process-wide counter. The object
 * dictionary is built either from the native ESI device cache or from native SDO Information
 * lists, and is cached in this instance with freshness flags. Its inner ObjectDictionary and
 * ObjectEntry objects read and write back through the same instance. Emergency history, 0x10F3
 * diagnostics and diagnostic-buffer calls are direct wrappers of native calls, and complete-access
 * splitting falls back to offline parsing when its native call is unavailable.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.IMailboxProtocol;
import com.calnovex.ethercat.abstractions.MailboxStatistics;
import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.internal.CalnovexCoreInternal;
import com.calnovex.ethercat.internal.EsiNative;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.master.MasterEvents;
import com.calnovex.ethercat.utils.ValueCodec;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Every native call made by an instance passes its own masterIndex and slaveIndex, so one instance
 * speaks to one slave; the SDO error fields below are written inside the synchronized sdoRead and
 * sdoWrite.
 */
public class CoE implements IMailboxProtocol {

    // ==================== 实例状态 ====================

    private final short masterIndex;
    /**
     * Kept as a signed short; log text and events widen it with & 0xFFFF, and loadODList refuses
     * to load when it is not positive.
     */
    private final short slaveIndex;
    /**
     * Instance methods reach the native layer through this reference; the package-private
     * constructor lets another CalnovexCore be supplied.
     */
    private final CalnovexCore core;

    // 对象字典缓存及其加载状态
    private EcODList odList = null;
    /**
     * Set together with odListStored and odListReady in storeOdList and cleared together in
     * invalidateOdList; loadODList returns the cached list while this is true, the list is
     * non-empty and it is not a placeholder table.
     */
    private boolean odListLoaded = false;
    /**
     * True from the moment loadODListAsync starts a future until that future completes; read
     * without a lock by isODListLoading.
     */
    private final AtomicBoolean odListLoading = new AtomicBoolean(false);
    /**
     * Guards pendingOdLoad only; loadODList itself runs without this lock.
     */
    private final Object loadLock = new Object();
    /**
     * The in-flight asynchronous load, handed to later callers of loadODListAsync instead of
     * starting a second one; cleared in the completion callback.
     */
    private CompletableFuture<EcODList> pendingOdLoad = null;
    /**
     * Moves in step with odListLoaded and odListReady; together they gate the short reuse window
     * in loadODList.
     */
    private boolean odListStored = false;
    private boolean odListReady = false;
    /**
     * Wall-clock time of the last storeOdList, used to measure the 2000 ms reuse window;
     * invalidateOdList leaves it as is, but it is only read while the flags above are set.
     */
    private Date odListLoadedAt = null;

    // 最近一次 SDO 错误码（NO_ERROR 表示成功; 供 getLastSdoError 查询）
    private EtherCATTypes.SDOError lastSdoError = EtherCATTypes.SDOError.NO_ERROR;
    // 最近一次 SDO 失败的原始 abort 码
    private long lastAbortCode = 0L;

    /** 最近一次 SDO 失败错误码；NO_ERROR 表示最近一次成功或尚未失败。 */
    public EtherCATTypes.SDOError getLastSdoError() {
        // Falls back to NO_ERROR if the field is null; doSdoRead and doSdoWrite overwrite it on
        // every call, so it reflects only the most recent SDO on this instance.
        return lastSdoError != null ? lastSdoError : EtherCATTypes.SDOError.NO_ERROR;
    }

    /** 由 native 判定 SDO abort 码是否为确定性结果(重试也不会改变)。 */
    public static boolean isDeterministicSdoAbort(long abortCode) {
        // The code is cut to its low 32 bits before narrowing to the native int. This static call
        // always uses CalnovexCore.INSTANCE.
        return CalnovexCore.INSTANCE.SDOAbort_IsDeterministic((int) (abortCode & 0xFFFFFFFFL)) != 0;
    }

    /** 清掉本从站的"子索引不存在"失败缓存, 使下一次 SDO 重新真发。 */
    public void resetNotPresentCache() {
        // This goes through CalnovexCore.INSTANCE, while lookups and stores in this class go through
        // core.
        CalnovexCore.INSTANCE.SDOAbort_NotPresentCacheReset(masterIndex, slaveIndex);
    }

    /** 清 CoE 侧 SDO 缓存; 当前等价于清"子索引不存在"失败缓存。 */
    public void clearSdoCaches() {
        // Only the native not-present cache is cleared; the object dictionary cached in odList is
        // left untouched.
        resetNotPresentCache();
    }

    /** 把一次 SDO read 的失败 abort 码交给 native 缓存, 供下次同 key 复用。 */
    private void storeNotPresentAbort(short index, byte subIndex, long abortCode) {
        // The abort is cut to its low 32 bits and passed as a Java int, so 0xFFFFFFFF goes out as
        // -1; only doSdoRead calls this, for plain reads that failed with a non-zero abort and no
        // data buffer.
        core.SDOAbort_NotPresentCacheStore(masterIndex, slaveIndex, index, subIndex,
                (int) (abortCode & 0xFFFFFFFFL));
    }

    /**
     * Returned by getProtocolType and used by MailboxStatistics as the per-protocol key for this
     * slave's counters.
     */
    private static final byte PROTOCOL_TYPE = 0x03;  // CoE 邮箱协议类型
    /**
     * isSupported and supportState depend on this value through MailboxCapability.query.
     */
    private static final int COE_TYPE_BIT = 4;  // CoE 位对应 bit 2

    // 邮箱状态
    private volatile MailboxStatus lastStatus = MailboxStatus.PENDING;
    /**
     * Mailbox-level code; only resetStatistics writes it here (to 0), and getLastErrorCode returns
     * it only when the last SDO had no error.
     */
    private volatile long lastErrorCode = 0;

    // native 对象列表结构中的偏移
    private static final int WORD_BYTES = 2;
    /**
     * Object i's index word sits at 4 + 2*i in a native object list; the object count is the short
     * at offset 2.
     */
    private static final int DWORD_BYTES = 4;
    /**
     * 2052 = 4 + 1024 * 2, so the index array holds 1024 words and the data-type words follow it;
     * the 1024-object limit in loadOdListFromSdo and loadObjectDictionary matches these arrays.
     */
    private static final int OD_DATATYPE_OFFSET = 2052;  // 0x0804
    /**
     * 4100 = 2052 + 1024 * 2: one object-code byte per object after the 1024 data-type words.
     */
    private static final int OD_OBJECT_CODE_OFFSET = 4100;  // 0x1004
    /**
     * 5124 = 4100 + 1024: one max-subindex byte per object after the object-code bytes.
     */
    private static final int OD_MAX_SUB_OFFSET = 5124;  // 0x1404
    /**
     * 6148 = 5124 + 1024; names are fixed 41-byte slots, so object i's name starts at 6148 + 41 *
     * i and is decoded by CStringCodec.
     */
    private static final int OD_NAME_OFFSET = 6148;  // 0x1804
    private static final int OD_NAME_LENGTH = 41;

    // native 条目列表结构中的偏移
    private static final int OFFSET_ZERO = 0x00;
    /**
     * Evaluates to 2 + 256 = 258 (0x102); entry i's data type is the short at 258 + 2*i, and
     * single-entry descriptions read slot 0.
     */
    private static final int ENTRY_DATATYPE_OFFSET = (OFFSET_ZERO + WORD_BYTES) + (128 * WORD_BYTES);  // 0x102
    /**
     * 770 = 258 + 256 * 2, so each per-entry short array has 256 slots, matching the cap of 256 in
     * loadSubIndexEntries.
     */
    private static final int ENTRY_BIT_LENGTH_OFFSET = 770;  // 0x302
    /**
     * 1282 = 770 + 512: the access shorts follow the bit-length shorts.
     */
    private static final int ENTRY_ACCESS_OFFSET = 1282;  // 0x502
    /**
     * 1794 = 1282 + 512; entry names are 41-byte slots, entry i at 1794 + 41 * i.
     */
    private static final int ENTRY_NAME_OFFSET = 1794;  // 0x702
    private static final int ENTRY_NAME_LENGTH = 41;

    // ESI 目录扫描预算: 文件数上限与墙钟时间上限, 超出即按未命中回落 SDO
    private static final int MAX_ESI_SCAN_FILES = 32;
    /**
     * scanEsiDirectories checks both limits before each candidate file; whichever is hit first
     * ends the scan with -1, and loadODList then falls back to SDO.
     */
    private static final long ESI_SCAN_BUDGET_MS = 2000L;

    // 诊断历史 0x10F3: 从子索引 6 起为诊断消息
    private static final int FIRST_DIAG_SUBINDEX = 6;
    /**
     * Upper bound of the subindex loop in readDiagnosticMessages; the count read from 0x10F3:00 is
     * masked with 0xFF, so it cannot exceed this anyway.
     */
    private static final int MAX_SUBINDEX = 255;

    // ==================== 构造函数 ====================

    public CoE(short masterIndex, short slaveIndex) {
        // The public constructor binds the instance to the process-wide native instance.
        this(CalnovexCore.INSTANCE, masterIndex, slaveIndex);
    }

    /** 可注入 core 的内部构造函数; {@link #CoE(short, short)} 传 CalnovexCore.INSTANCE。 */
    CoE(CalnovexCore core, short masterIndex, short slaveIndex) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.core = core;
    }

    /** 累计 SDO 失败次数（跨从站）。 */
    static long getSdoErrorCount() {
        // Counts failures from every CoE instance, incremented in reportSdoError; resetStatistics
        // does not reset it.
        return sdoErrorCount.get();
    }

    private static final AtomicLong sdoErrorCount = new AtomicLong();

    // ==================== IMailboxProtocol 实现 ====================

    @Override
    public byte getProtocolType() {
        return PROTOCOL_TYPE;
    }

    @Override
    public String getProtocolName() {
        return "CoE";
    }

    @Override
    public boolean isSupported() {
        // A null state from supportState counts as unsupported here.
        return Boolean.TRUE.equals(supportState());
    }

    @Override
    public Boolean supportState() {
        // The Boolean return passes MailboxCapability.query's result through unchanged, including
        // null; isSupported treats anything but TRUE as false.
        return MailboxCapability.query(core, masterIndex, slaveIndex, COE_TYPE_BIT, MailboxCapability.Details.COE);
    }

    @Override
    public MailboxStatus getLastStatus() {
        return lastStatus;
    }

    @Override
    public long getLastErrorCode() {
        // 优先返回最近一次 SDO 失败错误; UNKNOWN_ERROR 时带出原始 abort 码。
        // SDO 无错误时回退邮箱级 lastErrorCode。
        if (lastSdoError != null && lastSdoError != EtherCATTypes.SDOError.NO_ERROR) {
            // For UNKNOWN_ERROR the raw abort is returned instead of the enum value; e.g.
            // lastSdoError UNKNOWN_ERROR with lastAbortCode 0x12345678 returns 0x12345678.
            if (lastSdoError == EtherCATTypes.SDOError.UNKNOWN_ERROR && lastAbortCode != 0) {
                return lastAbortCode & 0xFFFFFFFFL;
            }
            // The mask yields the enum's value as an unsigned 32-bit number in the long result.
            return lastSdoError.value & 0xFFFFFFFFL;
        }
        // Reached when the last SDO succeeded or none ran; this is the mailbox-level code, which
        // only resetStatistics sets (to 0).
        return lastErrorCode;
    }

    @Override
    public MailboxStatistics getStatistics() {
        // Counters come from MailboxStatistics, keyed by this slave and PROTOCOL_TYPE; this object
        // holds none of them.
        return MailboxStatistics.fetch(masterIndex, slaveIndex, getProtocolType());
    }

    @Override
    public void resetStatistics() {
        // Clears the shared counters, then this instance's mailbox status. lastSdoError and
        // lastAbortCode are kept, so getLastErrorCode may still report the last SDO failure.
        MailboxStatistics.reset(masterIndex, slaveIndex, getProtocolType());
        lastStatus = MailboxStatus.PENDING;
        lastErrorCode = 0;
    }

    // ==================== SDO 读写 ====================

    /** 单子索引读 SDO(完全访问=false)。等价于 {@code sdoRead(index, subIndex, false)}。 */
    public SdoReadResult sdoRead(short index, byte subIndex) {
        return sdoRead(index, subIndex, false);
    }

    /**
     * Synchronized so that doSdoRead and the read of lastSdoError and lastAbortCode after it
     * belong to the same request. Without it, a concurrent read or write on this instance could
     * overwrite the error fields in between, and the wrong failure would be reported.
     */
    public synchronized SdoReadResult sdoRead(short index, byte subIndex, boolean completeAccess) {
        SdoReadResult result = doSdoRead(index, subIndex, completeAccess);
        // Status follows result.ok: SUCCESS on success; on failure TIMEOUT when the error is
        // SDO_PROTOCOL_TIMEOUT, otherwise MAILBOX_ERROR (see sdoStatus).
        lastStatus = sdoStatus(result != null && result.ok);
        if (result != null && !result.ok) {
            // Every failed read increments the global counter and raises an event with the error
            // and abort stored by doSdoRead, including a native-cache hit that sent nothing.
            reportSdoError(index, subIndex, false, lastSdoError, lastAbortCode);
        }
        return result;
    }

    /**
     * Builds the result in stages: native not-present cache, native upload, then checks on work
     * counter, empty payload, null buffer and size. Each early return leaves lastSdoError,
     * lastAbortCode and the result fields consistent with one another.
     */
    private SdoReadResult doSdoRead(short index, byte subIndex, boolean completeAccess) {
        // The result starts as a GENERAL_ERROR failure, so a return before the later assignments
        // still reads as a failure.
        SdoReadResult result = new SdoReadResult();
        result.ok = false;
        result.data = null;
        result.abortCode = (int) EtherCATTypes.SDOError.GENERAL_ERROR.value;
        result.wkc = 0;
        // 重置上次遗留的 abort 码
        lastAbortCode = 0L;

        // 非完全访问时先查 native 失败缓存, 命中则直接返回缓存的 abort 码, 不发 SDO
        if (!completeAccess) {
            // The lookup writes the cached abort into this holder; a non-zero return means a hit.
            IntByReference cached = new IntByReference();
            if (core.SDOAbort_NotPresentCacheLookup(masterIndex, slaveIndex, index, subIndex, cached) != 0) {
                // Widened unsigned, so a cached 0x80000000 becomes 2147483648 rather than a
                // negative long.
                long hitCode = cached.getValue() & 0xFFFFFFFFL;
                lastSdoError = EtherCATTypes.SDOError.fromValue(hitCode);
                lastAbortCode = hitCode;
                result.abortCode = (int) hitCode;
                // A hit returns with result.wkc still 0 and no native upload; resetNotPresentCache
                // or clearSdoCaches makes the next read go out again.
                return result;
            }
        }

        // Starts as Pointer.NULL so the finally block frees only a buffer the native call actually
        // returned.
        Pointer dataPtr = Pointer.NULL;
        try {
            IntByReference size = new IntByReference();
            IntByReference abort = new IntByReference();
            IntByReference wkc = new IntByReference();

            // Size, abort and work counter come back through the holders; a non-null returned
            // buffer is released with core.FreeMemory in the finally block.
            dataPtr = core.SDOread_ex(masterIndex, slaveIndex, index, subIndex, completeAccess, size, abort, wkc);
            int sz = size.getValue();
            int ab = abort.getValue();
            int wc = wkc.getValue();

            // This check comes first, so a work counter of 0 or below fails the read even when a
            // buffer and a size came back.
            if (wc <= 0) {
                // WKC<=0: 邮箱通信层失败, 无 abort 码时按 SDO 协议超时处理
                lastSdoError = (ab != 0) ? EtherCATTypes.SDOError.fromValue(ab & 0xFFFFFFFFL)
                        : EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT;
                // Example: ab 0 and wc 0 give result.abortCode equal to SDO_PROTOCOL_TIMEOUT's
                // value, while lastAbortCode stays 0, so getLastErrorCode reports the enum value.
                result.abortCode = (ab != 0) ? ab : (int) EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT.value;
                lastAbortCode = ab & 0xFFFFFFFFL;
                // Unlike the null-buffer branch, this path stores nothing in the not-present
                // cache.
                result.wkc = wc;
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                        "sdoRead WKC<=0 失败 slave=%d 0x%04X:%02X abort=0x%08X(%d) %s wkc=%d",
                        slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF, ab & 0xFFFFFFFFL, ab & 0xFFFFFFFFL,
                        lastSdoError, wc));
                return result;
            }

            // 无 abort 且长度为 0: 空载荷上传, 按成功返回空数组
            if (ab == 0 && sz == 0) {
                // Checked before the null-pointer test, so an upload with no abort and size 0
                // succeeds even when the native call returned no buffer.
                lastSdoError = EtherCATTypes.SDOError.NO_ERROR;
                result.ok = true;
                result.data = new byte[0];
                result.abortCode = 0;
                result.wkc = wc;
                return result;
            }

            // Reached when sz or ab is non-zero and no buffer came back.
            if (dataPtr == null || dataPtr == Pointer.NULL) {
                // SDO 读失败: 保存错误码
                lastSdoError = (ab != 0) ? EtherCATTypes.SDOError.fromValue(ab & 0xFFFFFFFFL)
                        : EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT;
                // 带 abort 的非完全访问失败交给 native 缓存
                if (!completeAccess && ab != 0) {
                    // Complete-access failures are not stored, so the cache is filled only by
                    // plain reads and consulted only by them; the key is master, slave, index and
                    // subindex.
                    storeNotPresentAbort(index, subIndex, ab & 0xFFFFFFFFL);
                }
                result.abortCode = (ab != 0) ? ab : (int) EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT.value;
                lastAbortCode = ab & 0xFFFFFFFFL;
                result.wkc = wc;
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                        "sdoRead 失败 slave=%d 0x%04X:%02X abort=0x%08X(%d) %s wkc=%d",
                        slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF, ab & 0xFFFFFFFFL, ab & 0xFFFFFFFFL,
                        lastSdoError, wc));
                return result;
            }

            // Rejects zero, negative and over-10-MiB sizes (above 10485760 bytes) before any copy
            // from native memory; e.g. sz 10485761 fails here, reporting the abort or
            // SDO_PROTOCOL_TIMEOUT.
            if (sz <= 0 || sz > (10 * 1024 * 1024)) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, String.format(
                        "sdoRead: invalid size %d slave=%d 0x%04X:%02X",
                        sz, slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF));
                lastSdoError = (ab != 0) ? EtherCATTypes.SDOError.fromValue(ab & 0xFFFFFFFFL)
                        : EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT;
                result.abortCode = (ab != 0) ? ab : (int) EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT.value;
                lastAbortCode = ab & 0xFFFFFFFFL;
                result.wkc = wc;
                return result;
            }

            // SDO 读成功: 重置错误码
            byte[] data = dataPtr.getByteArray(0, sz);
            // getByteArray above copied the bytes into a Java array, so freeing the native buffer
            // in finally does not affect result.data.
            lastSdoError = EtherCATTypes.SDOError.NO_ERROR;
            result.ok = true;
            result.data = data;
            result.abortCode = 0;
            result.wkc = wc;
            return result;

        } catch (Exception e) {
            // 调用过程中抛出异常: 无原始 abort 码, 记通用错误
            lastSdoError = EtherCATTypes.SDOError.GENERAL_ERROR;
            // Exceptions from the JNA call or memory access end here; lastAbortCode stays at the 0
            // set at the start of the method.
            result.ok = false;
            result.data = null;
            result.abortCode = (int) EtherCATTypes.SDOError.GENERAL_ERROR.value;
            result.wkc = 0;
            String details = String.format("sdoRead 异常 slave=%d 0x%04X:%02X: %s %s",
                    slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF,
                    e.getClass().getSimpleName(), e.getMessage());
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, details);
            return result;
        } finally {
            // Runs on every path, including the early returns, so a buffer returned alongside a
            // failing work counter or a bad size is still released.
            if (dataPtr != null && dataPtr != Pointer.NULL) {
                try {
                    // A failure to free is only logged; the result already built is returned
                    // unchanged.
                    core.FreeMemory(dataPtr);
                } catch (Exception e2) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "sdoRead FreeMemory 异常: " + e2.getMessage());
                }
            }
        }
    }

    /** 读结果 + 解码值 → 带类型的 SDO 结果; ok 要求读成功且解码值非空。 */
    private static <T> SdoTypedResult<T> toTypedResult(SdoReadResult r, T value) {
        // Example: sdoReadInt16 on a 1-byte upload passes null. This gives ok=false with the
        // read's abortCode 0, and the single byte stays in rawBytes.
        boolean ok = r.ok && value != null;
        return new SdoTypedResult<>(ok, ok ? value : null, r.abortCode, r.wkc, r.data);
    }

    // ==================== SDO 写入 ====================

    /** 写结果 → {@code SdoTypedResult<Void>}, 附带写出的原始字节。 */
    private static SdoTypedResult<Void> toVoidTypedResult(SdoWriteResult w, byte[] raw) {
        // value is always null for writes; rawBytes carries the encoded bytes that were sent or
        // attempted.
        return new SdoTypedResult<Void>(w.ok, null, w.abortCode, w.wkc, raw);
    }

    /** 单子索引写 SDO(完全访问=false)。等价于 {@code sdoWrite(index, subIndex, data, false)}。 */
    public SdoWriteResult sdoWrite(short index, byte subIndex, byte[] data) {
        return sdoWrite(index, subIndex, data, false);
    }

    /**
     * Synchronized for the same reason as sdoRead. Reads and writes share the instance lock, so
     * two SDOs on one instance never overlap.
     */
    public synchronized SdoWriteResult sdoWrite(short index, byte subIndex, byte[] data, boolean completeAccess) {
        SdoWriteResult result = doSdoWrite(index, subIndex, data, completeAccess);
        lastStatus = sdoStatus(result != null && result.ok);
        if (result != null && !result.ok) {
            reportSdoError(index, subIndex, true, lastSdoError, lastAbortCode);
        }
        return result;
    }

    private SdoWriteResult doSdoWrite(short index, byte subIndex, byte[] data, boolean completeAccess) {
        SdoWriteResult result = new SdoWriteResult();
        result.ok = false;
        result.abortCode = (int) EtherCATTypes.SDOError.GENERAL_ERROR.value;
        result.wkc = 0;
        // 重置上次遗留的 abort 码
        lastAbortCode = 0L;

        // Null or empty data fails locally with LOCAL_REQUEST_NOT_SENT and no native call;
        // sdoWrite still reports it as an SDO error and sets MAILBOX_ERROR.
        if (data == null || data.length == 0) {
            lastSdoError = EtherCATTypes.SDOError.LOCAL_REQUEST_NOT_SENT;
            result.abortCode = (int) EtherCATTypes.SDOError.LOCAL_REQUEST_NOT_SENT.value;
            return result;
        }

        // The bytes are copied into JNA Memory of exactly data.length bytes, which is handed to
        // the native write with that length.
        Memory buf = new Memory(data.length);
        buf.write(0, data, 0, data.length);

        IntByReference abort = new IntByReference();
        IntByReference wkc = new IntByReference();

        // ret is a success flag, not an abort code: a non-zero value leads to the success branch
        // below.
        int ret = core.SDOwrite_ex(masterIndex, slaveIndex, index, subIndex, completeAccess, buf, data.length, abort, wkc);
        int ab = abort.getValue();
        int wc = wkc.getValue();
        // wkc is copied into the result on every path after the call.
        result.wkc = wc;

        // native 返回成功但带 abort 码时按失败处理
        if (ret != 0) {
            // A success flag with a non-zero abort is still a failure; e.g. ret 1 and ab
            // 0x06010002 give ok=false and abortCode 0x06010002.
            if (ab != 0) {
                lastSdoError = EtherCATTypes.SDOError.fromValue(ab & 0xFFFFFFFFL);
                lastAbortCode = ab & 0xFFFFFFFFL;
                result.ok = false;
                result.abortCode = ab;
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                        "sdoWrite 返回成功但带 SDO Abort (按失败处理) slave=%d 0x%04X:%02X abort=0x%08X(%d) %s wkc=%d",
                        slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF, ab & 0xFFFFFFFFL, ab & 0xFFFFFFFFL,
                        lastSdoError, wc));
                return result;
            }
            // lastAbortCode stays at the 0 set at the top of the method.
            lastSdoError = EtherCATTypes.SDOError.NO_ERROR;
            result.ok = true;
            result.abortCode = 0;
            return result;
        }

        // SDO 写失败: 保存错误码.
        lastSdoError = (ab != 0) ? EtherCATTypes.SDOError.fromValue(ab & 0xFFFFFFFFL)
                : EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT;
        // A failure with no abort counts as a protocol timeout, as in the read path; write
        // failures never go into the not-present cache.
        result.ok = false;
        result.abortCode = (ab != 0) ? ab : (int) EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT.value;
        lastAbortCode = ab & 0xFFFFFFFFL;
        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                "sdoWrite 失败 slave=%d 0x%04X:%02X abort=0x%08X(%d) %s wkc=%d",
                slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF, ab & 0xFFFFFFFFL, ab & 0xFFFFFFFFL,
                lastSdoError, wc));
        return result;
    }

    /** 最近一次 SDO 的邮箱状态: 协议超时记 TIMEOUT, 其余失败记 MAILBOX_ERROR。 */
    private MailboxStatus sdoStatus(boolean ok) {
        if (ok) return MailboxStatus.SUCCESS;
        // A failure mapped to SDO_PROTOCOL_TIMEOUT, such as a zero work counter with no abort,
        // shows as TIMEOUT; any other error, including LOCAL_REQUEST_NOT_SENT, shows as
        // MAILBOX_ERROR.
        return lastSdoError == EtherCATTypes.SDOError.SDO_PROTOCOL_TIMEOUT ? MailboxStatus.TIMEOUT : MailboxStatus.MAILBOX_ERROR;
    }

    /** 累加全局 SDO 失败计数并上报 SDO 错误事件。 */
    private void reportSdoError(short index, byte subIndex, boolean write,
                                 EtherCATTypes.SDOError sdoError, long abortCode) {
        // The counter is static, so getSdoErrorCount sums failures over every instance.
        sdoErrorCount.incrementAndGet();
        // Indices are widened unsigned for the event; e.g. slave (short)-1 is reported as 65535
        // and subIndex (byte)0x80 as 128.
        MasterEvents.reportSdoError(masterIndex, slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF,
                write, sdoError, abortCode & 0xFFFFFFFFL);
    }

    // ==================== SDO 统计 ====================

    /**
     * SDO 统计快照。原生 uint32 计数按无符号升宽为 long 持有。
     */
    public static class SdoStats {
        public boolean ok; // native 0 = 成功拉到统计
        public int nativeStatus; // native 原始返回(≠0 = 失败)
        public long requests; // SDO 请求累计
        public long retries; // SDO 重试累计
        public long timeouts; // SDO 超时累计

        public SdoStats() {
        }

        public SdoStats(boolean ok, int nativeStatus, long requests, long retries, long timeouts) {
            this.ok = ok;
            this.nativeStatus = nativeStatus;
            this.requests = requests;
            this.retries = retries;
            this.timeouts = timeouts;
        }
    }

    /**
     * The three counters are uint32 on the native side and are widened unsigned, so a native -1
     * becomes 4294967295. Any Throwable from the call, such as an Error from the JNA binding,
     * yields ok=false, nativeStatus -1 and zero counts.
     */
    public SdoStats getSdoStats() {
        IntByReference requests = new IntByReference();
        IntByReference retries = new IntByReference();
        IntByReference timeouts = new IntByReference();
        int r;
        try {
            r = core.coe_get_sdo_stats(masterIndex, slaveIndex, requests, retries, timeouts);
        } catch (Throwable ex) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "getSdoStats 不可用: 从站 " + (slaveIndex & 0xFFFF) + " " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            return new SdoStats(false, -1, 0L, 0L, 0L);
        }
        return new SdoStats(r == 0, r,
            Integer.toUnsignedLong(requests.getValue()),
            Integer.toUnsignedLong(retries.getValue()),
            Integer.toUnsignedLong(timeouts.getValue()));
    }

    // ==================== 异步 API ====================
    // 有主站门控时交给门控执行, 否则在 defaultExecutor() 上执行。

    protected Executor defaultExecutor() {
        // Overridable hook that picks the executor used when the master has no AsyncGate.
        return ForkJoinPool.commonPool();
    }

    /**
     * The gate is looked up on every call, so a gate registered later is picked up; name is used
     * only when a gate exists.
     */
    private <T> CompletableFuture<T> runAsync(String name, Supplier<T> op) {
        com.calnovex.ethercat.internal.AsyncGate gate = com.calnovex.ethercat.internal.AsyncGate.forMaster(masterIndex);
        if (gate != null)
            return gate.runAsync(name, op);
        // Without a gate the work runs on defaultExecutor(). SDO operations still take the
        // instance lock inside sdoRead and sdoWrite, so async SDOs on one instance run one at a
        // time.
        return CompletableFuture.supplyAsync(op::get, defaultExecutor());
    }

    /** 异步单子索引读(完全访问=false)。 */
    public CompletableFuture<SdoReadResult> sdoReadAsync(short index, byte subIndex) {
        return sdoReadAsync(index, subIndex, false);
    }

    public CompletableFuture<SdoReadResult> sdoReadAsync(short index, byte subIndex, boolean completeAccess) {
        // The task name carries only the index in hex, e.g. index 0x6041 gives "sdoRead(0x6041)".
        return runAsync("sdoRead(0x" + Integer.toHexString(index & 0xFFFF) + ")",
                () -> sdoRead(index, subIndex, completeAccess));
    }

    /** 异步单子索引写(完全访问=false)。 */
    public CompletableFuture<SdoWriteResult> sdoWriteAsync(short index, byte subIndex, byte[] data) {
        return sdoWriteAsync(index, subIndex, data, false);
    }

    public CompletableFuture<SdoWriteResult> sdoWriteAsync(short index, byte subIndex, byte[] data, boolean completeAccess) {
        // The lambda captures the caller's array, and sdoWrite copies it only when the task runs,
        // so changes made to it before then are what gets written.
        return runAsync("sdoWrite(0x" + Integer.toHexString(index & 0xFFFF) + ")",
                () -> sdoWrite(index, subIndex, data, completeAccess));
    }

    public short getSlaveIndex() {
        return slaveIndex;
    }

    // ==================== 类型化读取便捷方法 ====================
    // 每调用一次发一条 SDO 读。

    public SdoTypedResult<Byte> sdoReadInt8(short index, byte subIndex) {
        // Each typed read sends its own sdoRead; the length check before decoding turns a short
        // upload into ok=false instead of an exception.
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 1)
            return toTypedResult(r, null);
        return toTypedResult(r, r.data[0]);
    }

    /**
     * Needs at least 2 bytes; extra bytes are ignored, and the 16-bit signed value is narrowed
     * from the long that ValueCodec returns.
     */
    public SdoTypedResult<Short> sdoReadInt16(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 2)
            return toTypedResult(r, null);
        Long v = ValueCodec.extractI64OrNull(r.data, 0, 16);
        return toTypedResult(r, v == null ? null : (short) (long) v);
    }

    /**
     * Needs at least 4 bytes; the 32-bit signed value is narrowed from long, so a decoded -1 stays
     * -1.
     */
    public SdoTypedResult<Integer> sdoReadInt32(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 4)
            return toTypedResult(r, null);
        Long v = ValueCodec.extractI64OrNull(r.data, 0, 32);
        return toTypedResult(r, v == null ? null : (int) (long) v);
    }

    /**
     * Needs at least 8 bytes; the decoded long is returned without narrowing.
     */
    public SdoTypedResult<Long> sdoReadInt64(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 8)
            return toTypedResult(r, null);
        return toTypedResult(r, ValueCodec.extractI64OrNull(r.data, 0, 64));
    }

    /**
     * Masking with 0xFF returns the byte as 0..255; e.g. 0xFE gives 254, not -2.
     */
    public SdoTypedResult<Integer> sdoReadUInt8(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 1)
            return toTypedResult(r, null);
        return toTypedResult(r, r.data[0] & 0xFF);
    }

    /**
     * Needs 2 bytes; an unsigned 16-bit value fits int without loss, so 0xFFFF stays 65535.
     */
    public SdoTypedResult<Integer> sdoReadUInt16(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 2)
            return toTypedResult(r, null);
        Long v = ValueCodec.extractU64OrNull(r.data, 0, 16);
        return toTypedResult(r, v == null ? null : (int) (long) v);
    }

    /**
     * Returns long so the whole unsigned 32-bit range fits, e.g. 0xFFFFFFFF as 4294967295.
     */
    public SdoTypedResult<Long> sdoReadUInt32(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 4)
            return toTypedResult(r, null);
        return toTypedResult(r, ValueCodec.extractU64OrNull(r.data, 0, 32));
    }

    /**
     * Needs at least 8 bytes; shorter uploads give ok=false and keep the raw bytes.
     */
    public SdoTypedResult<Long> sdoReadUInt64(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 8)
            return toTypedResult(r, null);
        return toTypedResult(r, ValueCodec.extractU64OrNull(r.data, 0, 64));
    }

    /**
     * Needs 4 bytes; a null result from ValueCodec.extractReal32OrNull becomes ok=false.
     */
    public SdoTypedResult<Float> sdoReadFloat(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 4)
            return toTypedResult(r, null);
        return toTypedResult(r, ValueCodec.extractReal32OrNull(r.data, 0));
    }

    /**
     * Same pattern, with 8 bytes and ValueCodec.extractReal64OrNull.
     */
    public SdoTypedResult<Double> sdoReadDouble(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null || r.data.length < 8)
            return toTypedResult(r, null);
        return toTypedResult(r, ValueCodec.extractReal64OrNull(r.data, 0));
    }

    /**
     * Unlike the numeric readers, any length is accepted, including an empty upload, but a string
     * type must be found before decoding.
     */
    public SdoTypedResult<String> sdoReadString(short index, byte subIndex) {
        SdoReadResult r = sdoRead(index, subIndex);
        if (r.data == null)
            return toTypedResult(r, null);
        // 字符串按 OD 数据类型解码; 取不到数据类型时不解码
        int stringType = lookupDataType(index, subIndex);
        // -1 means no string type could be found, so the read reports ok=false while rawBytes
        // keeps the uploaded bytes.
        if (stringType == -1) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                    "sdoReadString: 从站[%d] 0x%04X:%02X 取不到 OD 字符串数据类型, 拒绝按单一编码猜测 (native 字符串编解码必须由数据类型选 VISIBLE/UNICODE 模式)",
                    slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF));
            return toTypedResult(r, null);
        }
        // decodeString receives the whole upload; a null result from it becomes ok=false.
        return toTypedResult(r, StringTypeCodec.decodeString(stringType, r.data, r.data.length));
    }

    /** 取 (index,subIndex) 的字符串类型码。
     *  先查已加载 OD 列表(不发 SDO), 未命中再读条目描述。取不到返回 -1。 */
    private int lookupDataType(short index, byte subIndex) {
        // The cached list is checked first, so a string read after loadODList adds no mailbox
        // traffic; only a miss sends an entry description request.
        int fromList = findOdDataType(index, subIndex);
        if (fromList >= 0)
            return StringTypeCodec.stringTypeOf(fromList);
        try {
            // A failed description (ok=false) simply falls through to -1; only exceptions are
            // logged.
            EntryDescriptionResult e = getEntryDescription(index, subIndex);
            if (e != null && e.ok && e.value != null)
                return StringTypeCodec.stringTypeOf(e.value.DataType);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    String.format("sdoReadString: 从站[%d] 0x%04X:%02X 读 OD 数据类型异常: %s: %s",
                            slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF,
                            t.getClass().getSimpleName(), t.getMessage()));
        }
        return -1;
    }

    /** 在已加载 OD 列表(不发 SDO)找 (index,subIndex) 的数据类型; 未命中或类型为 0 返回 -1。 */
    private int findOdDataType(short index, byte subIndex) {
        // Copied to a local, so a concurrent invalidateOdList that sets odList to null cannot
        // break the loop midway.
        EcODList l = odList;
        if (l == null)
            return -1;
        for (ObjectDictionary od : l) {
            // If this object has no matching entry, the search goes on to later objects with the
            // same index.
            if (od == null || od.Index != index)
                continue;
            for (ObjectEntry e : od.getOEList()) {
                // Compares signed bytes directly, so subIndex (byte)0x80 matches an entry stored
                // with the same byte.
                if (e != null && e.SubIndex == subIndex) {
                    int dataType = e.DataType & 0xFFFF;
                    // An entry with data type 0 ends the search with -1; the object-level fallback
                    // below is then not tried.
                    return dataType != 0 ? dataType : -1;
                }
            }
            // Only subindex 0 may use the object's own data type, e.g. for an object loaded
            // without entries when loadOdListFromSdo ran with allowBasicRows false.
            if ((subIndex & 0xFF) == 0 && od.Datatype != 0)
                return od.Datatype & 0xFFFF; // 子索引 0 无条目时用对象数据类型
        }
        return -1;
    }

    /** 异步多子索引读: 每项 {index, subIndex}, 逐条 SDO 读。返回 map, Key 为 (index<<8)|subIndex。 */
    public CompletableFuture<Map<Long, byte[]>> readMultipleAsync(List<int[]> pairs) {
        // The whole batch runs as one async task; each pair takes the instance lock separately, so
        // other SDO calls can run between items.
        return runAsync("readMultiple", () -> {
            Map<Long, byte[]> m = new LinkedHashMap<>();
            for (int[] p : pairs) {
                // Only the first two elements of each array are used, narrowed to short and byte;
                // e.g. {0x6041, 1} becomes index 0x6041, subIndex 1.
                short idx = (short) p[0];
                byte sub = (byte) p[1];
                // The unsigned index is packed above the subindex: 0x6041:01 gives key 0x604101. A
                // repeated pair overwrites its value but keeps its first position in the
                // LinkedHashMap.
                long key = ((long) (idx & 0xFFFF) << 8) | (sub & 0xFF);
                try {
                    SdoReadResult r = sdoRead(idx, sub);
                    // A failed read stores null, so callers can tell a failed key (null) from an
                    // empty upload (a zero-length array).
                    m.put(key, r.data);
                    // 读失败时 data 为 null, 逐条记日志, 不影响其余条目
                    if (!r.ok) {
                        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                                "readMultiple: 从站[%d] 0x%04X:%02X 读失败 abort=0x%08X(%d) %s wkc=%d",
                                slaveIndex & 0xFFFF, idx & 0xFFFF, sub & 0xFF,
                                r.abortCode & 0xFFFFFFFFL, r.abortCode & 0xFFFFFFFFL, lastSdoError, r.wkc));
                    }
                } catch (Exception e) {
                    // An exception also maps this key to null, and the loop goes on with the next
                    // pair.
                    m.put(key, null);
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                            "readMultiple: 从站[%d] 0x%04X:%02X 抛异常: %s: %s",
                            slaveIndex & 0xFFFF, idx & 0xFFFF, sub & 0xFF, e.getClass().getSimpleName(), e.getMessage()));
                }
            }
            return m;
        });
    }


    // ==================== 类型化写入便捷方法 ====================

    public SdoTypedResult<Void> sdoWriteInt16(short index, byte subIndex, short value) {
        // encodeScalar receives the byte count and the bit width; the same array is sent and
        // returned as rawBytes.
        byte[] data = ValueCodec.encodeScalar(2, 16, value);
        return toVoidTypedResult(sdoWrite(index, subIndex, data), data);
    }

    /**
     * Signed writes accept the whole range of their Java type without a check.
     */
    public SdoTypedResult<Void> sdoWriteInt32(short index, byte subIndex, int value) {
        byte[] data = ValueCodec.encodeScalar(4, 32, value);
        return toVoidTypedResult(sdoWrite(index, subIndex, data), data);
    }

    public SdoTypedResult<Void> sdoWriteInt64(short index, byte subIndex, long value) {
        byte[] data = ValueCodec.encodeScalar(8, 64, value);
        return toVoidTypedResult(sdoWrite(index, subIndex, data), data);
    }

    /**
     * The range is checked before encoding, so an out-of-range value throws
     * IllegalArgumentException and no SDO is sent; e.g. 70000 is rejected, 65535 is written as two
     * bytes.
     */
    public SdoTypedResult<Void> sdoWriteUInt16(short index, byte subIndex, int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException(
                    "sdoWriteUInt16 的 value 必须在 0..65535 之间 (uint16), 实际 " + value);
        }
        byte[] data = ValueCodec.encodeScalar(2, 16, value);
        return toVoidTypedResult(sdoWrite(index, subIndex, data), data);
    }

    /**
     * Takes a long so 0..4294967295 fits; -1 or 4294967296 throws before any SDO.
     */
    public SdoTypedResult<Void> sdoWriteUInt32(short index, byte subIndex, long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException(
                    "sdoWriteUInt32 的 value 必须在 0..4294967295 之间 (uint32), 实际 " + value);
        }
        byte[] data = ValueCodec.encodeScalar(4, 32, value);
        return toVoidTypedResult(sdoWrite(index, subIndex, data), data);
    }

    /**
     * No range check: every long is accepted and encoded into 8 bytes.
     */
    public SdoTypedResult<Void> sdoWriteUInt64(short index, byte subIndex, long value) {
        byte[] data = ValueCodec.encodeScalar(8, 64, value);
        return toVoidTypedResult(sdoWrite(index, subIndex, data), data);
    }

    /**
     * Encoding is left to ValueCodec.encodeReal32, and its result is sent as is.
     */
    public SdoTypedResult<Void> sdoWriteFloat(short index, byte subIndex, float value) {
        byte[] data = ValueCodec.encodeReal32(value);
        return toVoidTypedResult(sdoWrite(index, subIndex, data), data);
    }

    public SdoTypedResult<Void> sdoWriteDouble(short index, byte subIndex, double value) {
        byte[] data = ValueCodec.encodeReal64(value);
        return toVoidTypedResult(sdoWrite(index, subIndex, data), data);
    }

    public SdoTypedResult<Void> sdoWriteByte(short index, byte subIndex, byte value) {
        // A one-element array, so exactly one byte is sent.
        byte[] data = new byte[] { value };
        return toVoidTypedResult(sdoWrite(index, subIndex, data), data);
    }

    // ==================== OD 字典管理 ====================

    public Map<Short, List<ObjectEntry>> oDList() {
        // Uses the synchronous SDO-first loader (preferEsi false) or the cached list; a failed
        // load returns an empty map rather than null.
        EcODList od = loadODList();
        if (od == null) {
            return new LinkedHashMap<>();
        }
        Map<Short, List<ObjectEntry>> map = new LinkedHashMap<>();
        for (ObjectDictionary obj : od) {
            // Entries are copied into a new ArrayList, so changing a returned list leaves the
            // ObjectDictionary as it was; the ObjectEntry objects themselves are shared.
            List<ObjectEntry> entries = new ArrayList<>();
            for (ObjectEntry e : obj.getOEList()) {
                entries.add(e);
            }
            // Keyed by object index; if two objects share an index, the later one's entries
            // replace the earlier ones.
            map.put(obj.Index, entries);
        }
        return map;
    }

    /** 同步加载对象字典, 等价于 {@code loadODList(false)}。 */
    public EcODList loadODList() {
        return loadODList(false);
    }

    /** 加载 OD。{@code preferEsi=true} 时先从已加载/可扫描的 ESI 目录按厂商/产品/版本读取词典(不发 SDO),
     *  未命中再回落 SDO; {@code preferEsi=false} 直接走 SDO Information。
     *  成功后结果缓存在本实例; 空表按失败处理并清缓存。 */
    public EcODList loadODList(boolean preferEsi) {
        // 缓存表中多数对象没有真实名称时视为假索引表; preferEsi 时清缓存标志重新加载
        boolean placeholderNames = mostlyPlaceholderNames(odList);
        // A placeholder table triggers a reload only when preferEsi is set. The three flags are
        // cleared, but odList keeps the old list until a new one is stored or the load fails.
        if (placeholderNames && preferEsi && odList != null) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 已有对象但多数无真实名称, 视为假索引表, 重新走 ESI");
            odListLoaded = false;
            odListStored = false;
            odListReady = false;
        }
        // Fast path: a stored, non-empty list with mostly real names is returned without mailbox
        // traffic. When placeholderNames is true this path is skipped for both preferEsi values.
        if (odListLoaded && odList != null && odList.getCount() > 0 && !placeholderNames) {
            return odList;
        }
        // 刚加载完成的 2 秒内直接复用结果
        if (odListStored && odListReady && odList != null && odList.getCount() > 0
                && !placeholderNames && odListLoadedAt != null) {
            long ageMs = System.currentTimeMillis() - odListLoadedAt.getTime();
            // ageMs >= 0 guards against a clock that went backwards; e.g. a list loaded 1500 ms
            // ago is reused, one loaded 2000 ms or more ago is not.
            if (ageMs >= 0 && ageMs < 2000) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[LoadODList] 从站[" + (slaveIndex & 0xFFFF) + "] " + String.format("%.1f", ageMs / 1000.0)
                                + "s 前刚加载完, 复用结果防 SM2 挤爆");
                return odList;
            }
        }

        // A slave index of 0 or a negative short, or a slave without CoE support, goes straight to
        // the failure branch at the end and clears the cache.
        if (slaveIndex > 0 && isSupported()) {
            // The state is read once and decides whether the SDO fallback may fetch subindex
            // entries.
            EcState state = getSlaveEcState();
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "LoadODList 从站[" + (slaveIndex & 0xFFFF) + "] 状态=" + state + ", preferEsi=" + preferEsi);

            EcODList tempList = null;
            if (preferEsi) {
                LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                        "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] GUI 走 ESI 目录 (名称+子索引, 0 邮箱)");
                // null means the ESI path found no matching device or produced no objects; the SDO
                // path below is then tried.
                tempList = loadOdListFromEsi();
                if (tempList == null) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] ESI 目录未命中, 回落 SDO (PreOp 完整读名称, 禁止 Basic 假索引表)");
                }
            } else {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 真发 SDO Information (不走 ESI/预加载缓存)");
            }
            // Example: with preferEsi, an ESI miss and a slave in SAFE_OP, objects are loaded
            // without entries; preferEsi false always loads entries, whatever the state.
            if (tempList == null) {
                // preferEsi 时仅在 PreOp 读取子索引条目; 非 preferEsi 总是读取
                tempList = loadOdListFromSdo(!preferEsi || state == EcState.PRE_OP);
            }

            if (tempList != null && tempList.getCount() > 0) {
                // preferEsi 时补齐通讯区对象
                if (preferEsi)
                    addCommAreaObjects(tempList);
                if (tempList.getCount() > 0) {
                    // Only a non-empty list is stored; storeOdList sets all three flags and the
                    // load time.
                    storeOdList(tempList);
                    LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                            "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 对象字典结构完成, 共 "
                                    + tempList.getCount() + " 个对象"
                                    + (preferEsi ? " (ESI 目录, 不入队全表 SDO)" : ", 已走 SDO Information"));
                    return tempList;
                }
            }

            // A failed or empty load is logged and invalidates the cache, so the next call starts
            // a fresh load instead of returning a stale list.
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 加载失败 loaded=False Count="
                            + (tempList != null ? tempList.getCount() : 0) + ", 空表不当成功");
            invalidateOdList();
            return null;
        }
        LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 无法加载 (索引无效或无 CoE)");
        invalidateOdList();
        return null;
    }

    /** 从 native 对象列表读出第 objIndex 个对象的子索引条目并加入 obj; 失败只记日志。 */
    private void loadSubIndexEntries(Pointer listPtr, int objIndex, short idx,
            ObjectDictionary obj) {
        // Null until the native call returns, so the catch block frees only a buffer it actually
        // got.
        Pointer subListPtr = null;
        try {
            // Fetches the entries of object number objIndex within the list at listPtr. listPtr
            // itself is not freed here; loadOdListFromSdo frees it.
            subListPtr = core
                    .GetSlavePointer_SDO_WithODList(masterIndex, slaveIndex, (short) objIndex, listPtr);
            if (subListPtr == null || subListPtr == Pointer.NULL) return;

            // The first short is the entry count, read unsigned and capped at 256 slots; e.g. a
            // raw 0xFFFF becomes 256.
            int count = subListPtr.getShort(0) & 0xFFFF;
            count = Math.min(count, 256);

            // The subindex is the slot number, not a value read from the buffer: slot 3 becomes
            // subindex 3.
            for (int sub = 0; sub < count; sub++) {
                short dataType = subListPtr.getShort(ENTRY_DATATYPE_OFFSET + sub * WORD_BYTES);
                short bitLength = subListPtr.getShort(ENTRY_BIT_LENGTH_OFFSET + sub * WORD_BYTES);
                short access = subListPtr.getShort(ENTRY_ACCESS_OFFSET + sub * WORD_BYTES);
                // Each name slot is 41 bytes, and CStringCodec.decode turns it into a string.
                String name = CStringCodec.decode(subListPtr.getByteArray(ENTRY_NAME_OFFSET + sub * ENTRY_NAME_LENGTH, ENTRY_NAME_LENGTH));
                // Bit length and access are widened unsigned, e.g. a raw access short of -1
                // becomes 65535.
                obj.addEntry(new ObjectEntry(idx, (byte) sub, name, dataType, bitLength & 0xFFFF, access & 0xFFFF));
            }
            // Freed only after every slot is read, because the getters above read from this
            // buffer.
            core.FreeMemory(subListPtr);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                    "loadOEList: 从站[%d] 0x%04X 子索引加载失败, 该对象条目缺失: %s: %s",
                    slaveIndex & 0xFFFF, idx & 0xFFFF, e.getClass().getSimpleName(), e.getMessage()));
            // On a failure partway through, the entries already added stay in obj; only the rest
            // are absent.
            if (subListPtr != null && subListPtr != Pointer.NULL)
                try {
                    core.FreeMemory(subListPtr);
                } catch (Exception e2) {
                }
        }
    }

    // ==================== OD 加载: ESI 目录 + SDO 兜底 ====================

    /** 经 SDO 路径加载对象字典; {@code allowBasicRows} 为 true 时同时读取每个对象的子索引条目。
     *  无对象或对象数超过 1024 时返回 null。 */
    private EcODList loadOdListFromSdo(boolean allowBasicRows) {
        // One native call returns all objects; once the try is entered, the finally block frees
        // its buffer on every path.
        Pointer ptr = core.GetSlaveSDOList(masterIndex, slaveIndex);
        if (ptr == null || ptr == Pointer.NULL) return null;
        try {
            // The object count is the unsigned short at offset 2; a count of 0 or above 1024
            // returns null, and the finally still frees the buffer.
            int count = ptr.getShort(2) & 0xFFFF;
            if (count == 0 || count > 1024) return null;
            EcODList newList = new EcODList();
            for (int i = 0; i < count; i++) {
                // Object i's index word is at 4 + 2*i; objects with index 0 are skipped and not
                // added.
                short index = ptr.getShort(DWORD_BYTES + i * WORD_BYTES);
                if (index == 0) continue;
                short dataType = ptr.getShort(OD_DATATYPE_OFFSET + i * WORD_BYTES);
                byte objectCode = ptr.getByte(OD_OBJECT_CODE_OFFSET + i);
                byte maxSub = ptr.getByte(OD_MAX_SUB_OFFSET + i);
                String name = CStringCodec.decode(ptr.getByteArray(OD_NAME_OFFSET + i * OD_NAME_LENGTH, OD_NAME_LENGTH));
                ObjectDictionary obj = new ObjectDictionary();
                obj.Index = index;
                obj.Name = name;
                obj.Datatype = dataType;
                obj.ObjectCode = objectCode;
                obj.MaxSub = maxSub;
                // With allowBasicRows, each object costs one more native call for its entries.
                if (allowBasicRows) loadSubIndexEntries(ptr, i, index, obj);
                newList.dictionaries.add(obj);
            }
            // A list in which every index was 0 ends as null, just like a count of 0.
            return (newList.getCount() > 0) ? newList : null;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "LoadODList SDO 回落异常 从站[" + (slaveIndex & 0xFFFF) + "]: "
                            + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        } finally {
            // Runs after the entry loop, so loadSubIndexEntries can still use ptr as its base
            // list.
            core.FreeMemory(ptr);
        }
    }

    /**
     * Marks the cache valid; loadODList calls it only with a non-empty list.
     */
    private void storeOdList(EcODList newList) {
        odList = newList;
        odListLoaded = true;
        odListStored = true;
        odListReady = true;
        odListLoadedAt = new Date();
    }

    /** 加载失败时清缓存及其标志。 */
    private void invalidateOdList() {
        // Leaves odListLoadedAt as is; with the flags cleared, the reuse window cannot apply.
        odList = null;
        odListLoaded = false;
        odListStored = false;
        odListReady = false;
    }

    /** 检测 OD 表是否"几乎无真实名称"(假索引表)。
     *  真实名 = 非空且不以 "0x"/"#x" 开头; 真实名不到半数时返回 true。 */
    private boolean mostlyPlaceholderNames(EcODList tempList) {
        // A null list is not treated as a placeholder table, so a first load is not pushed into
        // the reload branch.
        if (tempList == null) return false;
        int total = 0, real = 0;
        try {
            for (ObjectDictionary od : tempList) {
                if (od == null) continue;
                total++;
                // A name is real when it is non-empty and does not start with 0x or #x in any
                // case; e.g. "0x1000" and "#X6041" are placeholders, while "Device type" is real.
                String n = (od.Name != null) ? od.Name : "";
                if (n.length() > 0 && !n.regionMatches(true, 0, "0x", 0, 2)
                        && !n.regionMatches(true, 0, "#x", 0, 2)) {
                    real++;
                }
            }
        } catch (Exception e) {
            // An exception partway through keeps the counts gathered so far.
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "LoadODList: 检查 OD 名称失败: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        // Strictly fewer than half must be real: 4 objects with 2 real names gives 4 < 4, false;
        // with 1 real name, 2 < 4, true. An empty list returns false.
        return total > 0 && (real * 2) < total; // 真名不到半数 → 视为假索引表
    }

    /** 读从站当前 AL 状态; 读失败返回 NONE。 */
    private EcState getSlaveEcState() {
        try {
            // The low byte of the native state is mapped through EcState.fromValue; an exception
            // maps to NONE, which loadODList treats like any state other than PRE_OP.
            return EcState.fromValue(core.GetSlaveState(masterIndex, slaveIndex) & 0xFF);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "LoadODList: 读从站[" + (slaveIndex & 0xFFFF) + "] 状态失败: "
                            + e.getClass().getSimpleName() + " " + e.getMessage());
            return EcState.NONE;
        }
    }

    /** 索引是否位于通讯区 0x1000-0x1FFF。 */
    private static boolean isComAreaIndex(int index) {
        // Masked first, so a negative short such as (short)0x8000 is checked as 0x8000 and falls
        // outside the range.
        int idx = index & 0xFFFF;
        return idx >= 0x1000 && idx <= 0x1FFF;
    }

    /** 表中缺少 0x1000/0x1001/0x1018 时经 SDO 读对象与条目描述补入; 单个对象失败只记日志。 */
    private void addCommAreaObjects(EcODList list) {
        if (list == null) {
            return;
        }
        // Fixed set of three objects; each one absent from the list costs one object description
        // request plus one entry request per subindex.
        for (int commIndex : new int[] { 0x1000, 0x1001, 0x1018 }) {
            // Objects already in the list are skipped, so an ESI list that has them sends no extra
            // requests.
            if (list.containsKey((short) commIndex)) {
                continue;
            }
            try {
                // value is null when the description request failed, and nothing is added for this
                // index.
                ObjectDictionary obj = getObjectDescription((short) commIndex).value;
                if (obj != null) {
                    int maxSub = obj.MaxSub & 0xFF;
                    // getObjectDescription never attaches entries, so this branch runs for every
                    // object it returns; e.g. MaxSub 4 gives five entry requests, for subindexes
                    // 0..4.
                    if (obj.getCount() == 0) {
                        for (int sub = 0; sub <= maxSub; sub++) {
                            ObjectEntry entry = getEntryDescription((short) commIndex, (byte) sub).value;
                            // A failed entry request (value null) is skipped, so the object may
                            // end up with fewer than MaxSub + 1 entries.
                            if (entry != null) {
                                obj.addEntry(entry);
                            }
                        }
                    }
                    // Appended at the end of the list, after all ESI objects, not sorted into
                    // index order.
                    list.dictionaries.add(obj);
                    LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG, String.format(
                            "LoadODList: 从站[%d] 补通讯区 0x%04X (%s)",
                            slaveIndex & 0xFFFF, commIndex, obj.Name));
                }
            } catch (Exception e) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG, String.format(
                        "LoadODList: 补通讯区 0x%04X 失败: %s %s",
                        commIndex, e.getClass().getSimpleName(), e.getMessage()));
            }
        }
    }

    // ==================== ESI 直读 OD 表 (0 邮箱) ====================

    /** 从 native ESI 缓存按厂商/产品/版本定位 Device 并生成 OD 表。
     *  定位顺序: 已加载精确匹配 → 已绑定身份 → 有界目录扫描。null = 未命中, 调用方回落 SDO。 */
    private EcODList loadOdListFromEsi() {
        // Each native query is wrapped with a default on failure, and the outer catch turns any
        // other exception into null, so loadODList falls back to SDO.
        try {
            // HasEsi=false 时仅记录, 仍按 Vendor/Product 定位
            boolean hasEsi = false;
            // A false result or an exception is only logged below; it does not stop the lookup.
            try { hasEsi = core.GetSlaveHasEsi(masterIndex, slaveIndex); } catch (Throwable __e) { hasEsi = false; }
            if (!hasEsi) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] HasEsi=false, 仍按 Vendor/Product 定位已加载 ESI Device");
            }
            // Without the native ESI library none of the lookups below can run, so the method
            // returns null here.
            if (!EsiNative.isNativeAvailable()) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] native 运行库不可用, 无法解析 ESI: " + EsiNative.getNativeLoadError());
                return null;
            }
            int vendor = 0;
            int product = 0;
            int revision = 0;
            // Identity fields stay 0 when a read throws; a product of 0 later skips the directory
            // scan.
            try { vendor = core.GetSlaveVendorId(masterIndex, slaveIndex); } catch (Throwable __e) { /* 留 0 */ }
            try { product = core.GetSlaveProductCode(masterIndex, slaveIndex); } catch (Throwable __e) { /* 留 0 */ }
            try { revision = core.GetSlaveRevision(masterIndex, slaveIndex); } catch (Throwable __e) { /* 留 0 */ }

            String via = "已加载 Device";
            // Order: exact match on the slave's own identity, then the bound identity, then a
            // bounded directory scan. via records which step hit and is used only in the log.
            int devIdx = EsiNative.findLoadedDevice(vendor, product, revision);
            if (devIdx < 0) {
                int[] boundIdentity = readBoundEsiIdentity();
                // The bound identity is tried only when it has a product code and differs from the
                // slave's identity in some field; an identical identity would repeat the lookup
                // that just missed.
                if (boundIdentity != null && boundIdentity[1] != 0
                        && (boundIdentity[0] != vendor || boundIdentity[1] != product || boundIdentity[2] != revision)) {
                    devIdx = EsiNative.findLoadedDevice(boundIdentity[0], boundIdentity[1], boundIdentity[2]);
                    via = "已绑定 Device";
                }
            }
            // Reached when there was no bound identity and when it also missed; the scan uses the
            // slave's own identity, not the bound one.
            if (devIdx < 0) {
                devIdx = scanEsiDirectories(vendor, product, revision);
                via = "有界扫描";
            }
            if (devIdx < 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 未找到匹配 ESI XML"
                                + " (期望 vendor=0x" + Integer.toHexString(vendor)
                                + " product=0x" + Integer.toHexString(product)
                                + " revision=0x" + Integer.toHexString(revision)
                                + "), 走 SDO 兜底");
                return null;
            }
            EcODList list = new EcODList();
            // A device with no usable objects counts as a miss, the same as no device.
            if (!addEsiObjects(devIdx, list) || list.getCount() == 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] ESI 解析后 0 个对象, 走 SDO 兜底");
                return null;
            }
            String devTag = "";
            // The device name is used only in the log; if it cannot be read, the tag stays empty.
            try {
                EsiNative.LoadedDeviceInfo di = EsiNative.getLoadedDeviceInfo(devIdx);
                if (di != null && di.deviceName != null) devTag = di.deviceName;
            } catch (Throwable __e) { /* devTag 留空 */ }
            LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                    "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 从 ESI 直读 OD 表成功"
                            + ": 加载 " + list.getCount() + " 对象"
                            + ", 0 字节 mailbox (避免 SM2/SM3 抢占)"
                            + " 文件=(native 已加载缓存)"
                            + " 设备=" + devTag + " [定位=" + via + "]");
            return list;
        } catch (Exception ex) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] TryLoadFromEsi 异常: "
                            + ex.getMessage() + ", 走兜底");
            return null;
        }
    }

    /** 读该从站已绑定的 ESI Device 身份 {v, p, r}; 无绑定(rc<0)或异常 → null。 */
    private int[] readBoundEsiIdentity() {
        try {
            IntByReference v = new IntByReference();
            IntByReference p = new IntByReference();
            IntByReference r = new IntByReference();
            // The native call writes a device name into this 256-byte buffer; only the three
            // identity values are used.
            byte[] nameBuf = new byte[256];
            int rc = core.EcEsi_GetDeviceIdentity(masterIndex, slaveIndex, v, p, r, nameBuf, nameBuf.length);
            // A negative return means no binding; zero or positive counts as success.
            if (rc < 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 无已绑定 ESI Device (EcEsi_GetDeviceIdentity rc=" + rc + ")");
                return null;
            }
            // The order is {vendor, product, revision}, as loadOdListFromEsi indexes it.
            return new int[] { v.getValue(), p.getValue(), r.getValue() };
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 读已绑定 ESI 身份失败: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return null;
        }
    }

    /** 有界 ESI 目录扫描: 最多 MAX_ESI_SCAN_FILES 个文件 / ESI_SCAN_BUDGET_MS 毫秒,
     *  逐个加载候选文件后重新查找匹配 Device。返回匹配 Device 句柄或 -1。 */
    private int scanEsiDirectories(int vendor, int product, int revision) {
        // 产品码未知时不扫目录
        if (product == 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] 身份未知 (V=0x"
                            + Integer.toHexString(vendor) + " P=0), 不扫 ESI 目录");
            return -1;
        }
        // One deadline covers the whole scan over all directories.
        final long deadline = System.currentTimeMillis() + ESI_SCAN_BUDGET_MS;
        // tried counts .xml and .esi candidates across all directories, including truncated ones,
        // against MAX_ESI_SCAN_FILES.
        int tried = 0;
        int bad = 0; // 尾部不完整的候选文件数
        for (File dir : getEsiSearchDirs()) {
            // Null, non-existent or non-directory entries are skipped and do not count.
            if (dir == null || !dir.isDirectory()) continue;
            // listFiles returns null when a directory cannot be listed; that directory is skipped.
            File[] files = dir.listFiles();
            if (files == null) continue;
            // Sorting by name, ignoring case, tries files in the same order on every scan, which
            // decides which files fall inside the 32-file cap.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File f : files) {
                String fn = f.getName().toLowerCase();
                // Extensions are matched after toLowerCase, so .XML and .Esi also count.
                if (!fn.endsWith(".xml") && !fn.endsWith(".esi")) continue;
                // The budget checks come before tried is incremented, so at most 32 files are
                // examined; a 33rd candidate ends the scan.
                if (tried >= MAX_ESI_SCAN_FILES) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] ESI 扫描预算用尽 (文件上限 "
                                    + MAX_ESI_SCAN_FILES + ", 已扫 " + tried + "), 按未命中回落");
                    return -1;
                }
                // Time is checked only between files, so one slow loadFile can push the scan past
                // 2000 ms.
                if (System.currentTimeMillis() > deadline) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] ESI 扫描预算用尽 ("
                                    + ESI_SCAN_BUDGET_MS + "ms, 已扫 " + tried + " 个文件), 按未命中回落");
                    return -1;
                }
                tried++;
                // A file without the closing tag counts as tried and bad, and is not passed to the
                // native parser.
                if (!hasEsiFooter(f)) {
                    bad++;
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "LoadODList: 解析 ESI 失败 " + f.getName()
                                    + ": 文件尾部缺 </EtherCATInfo> (疑似截断); ESI 库损坏: " + f.getAbsolutePath());
                    continue; // 截断的 ESI 不交给原生解析
                }
                // The return value only feeds the log below; the match is decided by
                // findLoadedDevice over all devices loaded so far.
                int addedDevices = EsiNative.loadFile(f.getAbsolutePath()); // 本次新增的 Device 数
                int hit = EsiNative.findLoadedDevice(vendor, product, revision);
                if (hit >= 0) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                            "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] ESI 有界扫描命中 文件="
                                    + f.getAbsolutePath() + " (第 " + tried + " 个候选)");
                    return hit;
                }
                if (addedDevices <= 0) LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "LoadODList: ESI 候选未新增 Device (已加载或解析失败) " + f.getName());
            }
        }
        LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                "LoadODList: 从站[" + (slaveIndex & 0xFFFF) + "] ESI 有界扫描 " + tried
                        + " 个文件未命中 (损坏 " + bad + "), 走 SDO 兜底");
        return -1;
    }

    /** ESI 目录链: 注册表中的 ESI 目录 + ./ESI + 环境变量 CALNOVEX_ESI_PATH, 去重保序。 */
    private static LinkedHashSet<File> getEsiSearchDirs() {
        // Order is registry directory, then ./ESI under the working directory, then
        // CALNOVEX_ESI_PATH. File.equals compares path strings, so one directory spelled two ways is
        // scanned twice.
        LinkedHashSet<File> dirs = new LinkedHashSet<File>();
        // Each source sits in its own try block, so one that throws, such as a null registry path
        // passed to File, leaves the others in place.
        try {
            dirs.add(new File(com.calnovex.ethercat.internal.EsiRegistry.getEsiDirectory()));
        } catch (Throwable __e) { /* 取不到则不加 */ }
        try {
            dirs.add(new File(System.getProperty("user.dir"), "ESI"));
        } catch (Throwable __e) { /* 取不到则不加 */ }
        try {
            // An unset or empty variable adds nothing; its value is taken as one directory and is
            // not split into a path list.
            String esiEnv = System.getenv("CALNOVEX_ESI_PATH");
            if (esiEnv != null && !esiEnv.isEmpty()) dirs.add(new File(esiEnv));
        } catch (Throwable __e) { /* 取不到则不加 */ }
        return dirs;
    }

    /** ESI XML 完整性探测: 读文件尾部至多 2KB 找 "</EtherCATInfo>"。
     *  空文件返回 false; 长度或内容不可读时按"完整"处理, 交给原生解析。 */
    private static boolean hasEsiFooter(File file) {
        // A length that cannot be read counts as complete, so the native parser reports the
        // problem. A length of 0, which File.length also returns for a file that does not exist,
        // counts as truncated.
        long len;
        try { len = file.length(); } catch (Exception e) { return true; }
        if (len <= 0) return false;
        final String footer = "</EtherCATInfo>";
        // The tail window is min(2048, len) bytes; e.g. a 10000-byte file is read from offset
        // 7952.
        int n = (int) Math.min(2048, len);
        byte[] buf = new byte[n];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(len - n);
            raf.readFully(buf);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "LoadODList: 读 ESI 尾部失败 " + file.getName() + ": "
                            + e.getClass().getSimpleName() + " " + e.getMessage());
            return true; // 不可读: 不拦, 让原生给出具体诊断
        }
        // 同时认 ISO-8859-1 与 UTF-16 LE 编码的闭合标签
        if (new String(buf, StandardCharsets.ISO_8859_1).contains(footer)) return true;
        // A second pass decodes the same bytes as UTF-16LE, so a file stored in that encoding is
        // recognized too.
        return new String(buf, StandardCharsets.UTF_16LE).contains(footer);
    }

    /** 把已加载 Device 的 ESI 对象及其条目读入 list。
     *  条目 BitLength 为 0 时按 8 处理; 无条目的对象补一条子索引 0。
     *  至少加入一个对象时返回 true。 */
    private boolean addEsiObjects(int dev, EcODList list) {
        // Objects come from the native cache for device handle dev; an empty list returns false
        // before anything is added.
        List<EsiNative.OdObjectInfo> objects = EsiNative.getLoadedDeviceOdObjects(dev);
        if (objects.isEmpty()) return false;
        int added = 0, skipped = 0, reserved = 0;
        for (EsiNative.OdObjectInfo o : objects) {
            // An index of 0 or below is skipped and only counted for the log.
            if (o.index <= 0) { skipped++; continue; }
            short idx = (short) (o.index & 0xFFFF);
            // One native query per object fetches its entries.
            List<EsiNative.OdEntryInfo> ents = EsiNative.getLoadedDeviceOdEntries(dev, o.index);

            ObjectDictionary obj = new ObjectDictionary();
            obj.Index = idx;
            // Null names become empty strings, which mostlyPlaceholderNames counts as not real.
            obj.Name = o.objectName != null ? o.objectName : "";
            obj.Datatype = (short) (o.dataType & 0xFFFF);
            int maxSub = 0;

            for (EsiNative.OdEntryInfo e : ents) {
                int sub = e.subIndex & 0xFF;
                // A bit length of zero or below defaults to 8, so getByteLength later gives 1
                // byte.
                int bitLen = (e.bitLength > 0) ? e.bitLength : 8;
                obj.addEntry(new ObjectEntry(
                        idx, (byte) sub,
                        e.entryName != null ? e.entryName : "",
                        (short) (e.dataType & 0xFFFF), bitLen,
                        mapObjectAccess(e.access)));
                // maxSub tracks the highest subindex seen; e.g. entries 0, 1 and 5 give MaxSub 5.
                if (sub > maxSub) maxSub = sub;
            }

            // 无条目对象: 以对象本身补一条子索引 0
            if (ents.isEmpty()) {
                // The single entry made for an object without entries takes the object's bit size
                // (8 when not positive), name and data type.
                int bs = (o.bitSize > 0) ? o.bitSize : 8;
                obj.addEntry(new ObjectEntry(idx, (byte) 0, obj.Name, obj.Datatype,
                        bs, mapObjectAccess(o.access)));
            }
            // The object code depends only on the entry count. More than one entry gives 9 with
            // MaxSub from the entries; one entry gives 7 with MaxSub 0, even if that entry's
            // subindex is not 0.
            if (obj.getCount() > 1) {
                obj.ObjectCode = 9; // RECORD
                obj.MaxSub = (byte) (maxSub & 0xFF);
            } else {
                obj.ObjectCode = 7; // VAR
                obj.MaxSub = 0;
            }

            list.dictionaries.add(obj);
            added++;
            // Counted only for the log line; communication-area objects are kept like any other.
            if (isComAreaIndex(o.index)) reserved++;
        }
        if (added == 0) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "LoadODList: ESI 解析后 0 个对象 (skipped=" + skipped + ")");
            return false;
        }
        LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                "LoadODList: ESI 保留通讯区 0x1000-0x1FFF 对象 " + reserved + " 个 (必读, 不跳过)");
        return true;
    }

    /** ESI 访问码 → ObjAccess 位。 */
    private static int mapObjectAccess(int access) {
        // Any value other than 1 or 2, including 0, maps to read access in all three states.
        if (access == 2) return ObjAccessFlags.WRITE_ANY;
        if (access == 1) return ObjAccessFlags.READ_ANY | ObjAccessFlags.WRITE_ANY;
        return ObjAccessFlags.READ_ANY; // 默认只读
    }

    // ============================================================
    // OD 结构化 JNA API
    // ============================================================

    public OdListResult loadObjectDictionary() {
        // Unlike loadODList, this fetches the full list and every entry description on each call
        // and does not touch the cached odList.
        OdListResult result = new OdListResult();

        // Here abort and work counter are 16-bit and are widened unsigned into the result; e.g. a
        // raw short -1 becomes 65535.
        ShortByReference abort = new ShortByReference();
        ShortByReference wkc = new ShortByReference();
        Pointer listPtr = core
                .coe_get_od_list(masterIndex, slaveIndex, abort, wkc);

        // Capture abort/wkc regardless of success.
        result.abortCode = abort.getValue() & 0xFFFF;
        result.wkc = wkc.getValue() & 0xFFFF;

        // A null list returns ok=false with abort and wkc already filled in.
        if (listPtr == null || listPtr == Pointer.NULL) {
            return result;
        }

        List<ObjectDictionary> objects = new ArrayList<>();
        try {
            // The object count is at offset 2, as in loadOdListFromSdo; above 1024 parsing is
            // skipped, but the method still ends with ok=true and an empty list.
            int total = listPtr.getShort(2) & 0xFFFF;
            // 超过 1024 个对象时不解析, 返回空列表
            if (total <= 1024) {
                for (int i = 0; i < total; i++) {
                    short index = listPtr.getShort(DWORD_BYTES + i * WORD_BYTES);
                    if (index == 0) {
                        continue;
                    }

                    short dataType = listPtr.getShort(OD_DATATYPE_OFFSET + i * WORD_BYTES);
                    byte objectCode = listPtr.getByte(OD_OBJECT_CODE_OFFSET + i);
                    byte maxSub = listPtr.getByte(OD_MAX_SUB_OFFSET + i);
                    byte[] nameBytes = listPtr
                            .getByteArray(OD_NAME_OFFSET + i * OD_NAME_LENGTH, OD_NAME_LENGTH);
                    String name = CStringCodec.decode(nameBytes);

                    ObjectDictionary obj = new ObjectDictionary();
                    obj.Index = index;
                    obj.Name = name;
                    obj.Datatype = dataType;
                    obj.ObjectCode = objectCode;
                    obj.MaxSub = maxSub;

                    // Expand sub-indices via coe_get_entry_desc.
                    int subCount = maxSub & 0xFF;
                    // Covers subindexes 0..MaxSub inclusive, so MaxSub 3 sends four entry
                    // description requests; a failed one (null pointer) is skipped without a log.
                    for (int s = 0; s <= subCount; s++) {
                        // Null holders: the abort and work counter of these per-entry calls are
                        // not collected.
                        Pointer entryPtr = core
                                .coe_get_entry_desc(masterIndex, slaveIndex, index, (byte) s, null, null);
                        if (entryPtr != null && entryPtr != Pointer.NULL) {
                            try {
                                // Each description buffer holds one entry, so slot 0 of each
                                // per-entry array is read.
                                short entryDataType = entryPtr.getShort(ENTRY_DATATYPE_OFFSET);
                                short entryBitLength = entryPtr.getShort(ENTRY_BIT_LENGTH_OFFSET);
                                short entryAccess = entryPtr.getShort(ENTRY_ACCESS_OFFSET);
                                byte[] entryNameBytes = entryPtr.getByteArray(ENTRY_NAME_OFFSET, ENTRY_NAME_LENGTH);
                                String entryName = CStringCodec.decode(entryNameBytes);

                                obj.addEntry(new ObjectEntry(index, (byte) s, entryName,
                                        entryDataType, entryBitLength & 0xFFFF, entryAccess & 0xFFFF));
                            } finally {
                                // Freed in finally even if a getter throws; the exception then
                                // reaches the outer catch.
                                core.coe_free_oelist(entryPtr);
                            }
                        }
                    }

                    objects.add(obj);
                }
            }
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "LoadObjectDictionary: 从站[" + (slaveIndex & 0xFFFF) + "] 解析 OD 清单失败: "
                            + e.getClass().getSimpleName() + " " + e.getMessage());
            // Partial objects are dropped: the return leaves ok=false and objects null, and the
            // finally below still frees the list.
            return result;
        } finally {
            // Runs after the whole loop, including after the early return from the catch.
            core.coe_free_odlist(listPtr);
        }

        result.ok = true;
        result.objects = objects;
        return result;
    }

    /**
     * Reads slot 0 of the object-list layout. The index in the result is the argument, not a value
     * from the buffer, and no entries are attached.
     */
    public ObjectDescriptionResult getObjectDescription(short index) {
        ObjectDescriptionResult result = new ObjectDescriptionResult();

        ShortByReference abort = new ShortByReference();
        ShortByReference wkc = new ShortByReference();
        Pointer ptr = core
                .coe_get_object_desc(masterIndex, slaveIndex, index, abort, wkc);

        result.abortCode = abort.getValue() & 0xFFFF;
        result.wkc = wkc.getValue() & 0xFFFF;

        if (ptr == null || ptr == Pointer.NULL) {
            return result;
        }

        try {
            short dataType = ptr.getShort(OD_DATATYPE_OFFSET);
            byte objectCode = ptr.getByte(OD_OBJECT_CODE_OFFSET);
            byte maxSub = ptr.getByte(OD_MAX_SUB_OFFSET);
            byte[] nameBytes = ptr.getByteArray(OD_NAME_OFFSET, OD_NAME_LENGTH);

            ObjectDictionary obj = new ObjectDictionary();
            obj.Index = index;
            obj.Name = CStringCodec.decode(nameBytes);
            obj.Datatype = dataType;
            obj.ObjectCode = objectCode;
            obj.MaxSub = maxSub;

            result.ok = true;
            result.value = obj;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                    "GetObjectDescription: 从站[%d] 解析 0x%04X 描述失败: %s %s",
                    slaveIndex & 0xFFFF, index & 0xFFFF, e.getClass().getSimpleName(), e.getMessage()));
        } finally {
            // Released with the same free function as the object list, whose layout was read
            // above.
            core.coe_free_odlist(ptr);
        }

        return result;
    }

    /**
     * Single-entry version of the per-entry read in loadObjectDictionary, with abort and wkc
     * returned; lookupDataType and addCommAreaObjects use it.
     */
    public EntryDescriptionResult getEntryDescription(short index, byte subIndex) {
        EntryDescriptionResult result = new EntryDescriptionResult();

        ShortByReference abort = new ShortByReference();
        ShortByReference wkc = new ShortByReference();
        Pointer ptr = core
                .coe_get_entry_desc(masterIndex, slaveIndex, index, subIndex, abort, wkc);

        result.abortCode = abort.getValue() & 0xFFFF;
        result.wkc = wkc.getValue() & 0xFFFF;

        if (ptr == null || ptr == Pointer.NULL) {
            return result;
        }

        try {
            short dataType = ptr.getShort(ENTRY_DATATYPE_OFFSET);
            short bitLength = ptr.getShort(ENTRY_BIT_LENGTH_OFFSET);
            short access = ptr.getShort(ENTRY_ACCESS_OFFSET);
            byte[] nameBytes = ptr.getByteArray(ENTRY_NAME_OFFSET, ENTRY_NAME_LENGTH);

            result.ok = true;
            result.value = new ObjectEntry(index, subIndex, CStringCodec.decode(nameBytes),
                    dataType, bitLength & 0xFFFF, access & 0xFFFF);
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                    "GetEntryDescription: 从站[%d] 解析 0x%04X:%02X 描述失败: %s %s",
                    slaveIndex & 0xFFFF, index & 0xFFFF, subIndex & 0xFF, e.getClass().getSimpleName(), e.getMessage()));
        } finally {
            core.coe_free_oelist(ptr);
        }

        return result;
    }

    // ==================== 异步对象字典加载 ====================

    public CompletableFuture<EcODList> loadODListAsync() {
        return loadODListAsync(false);
    }

    /**
     * Only one asynchronous load runs at a time through this method; a caller who arrives while
     * one is in flight gets that future, even if it asked for a different preferEsi.
     */
    public CompletableFuture<EcODList> loadODListAsync(boolean preferEsi) {
        synchronized (loadLock) {
            // 已有加载在途时复用同一 future
            if (pendingOdLoad != null) {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[LoadODListAsync] 从站[" + (slaveIndex & 0xFFFF) + "] 已在加载中, 复用同一 future (不重复起第二条)");
                return pendingOdLoad;
            }
            CompletableFuture<EcODList> f =
                    runAsync("loadODList", () -> loadODList(preferEsi));
            // pendingOdLoad is set before whenComplete is registered. If f has already finished,
            // the callback runs at once on this thread, which already holds the reentrant
            // loadLock, and clears the field instead of leaving a finished future in place.
            pendingOdLoad = f;
            // Set before whenComplete for the same reason, so an already-finished future still
            // leaves the flag false.
            odListLoading.set(true);
            f.whenComplete((r, ex) -> {
                odListLoading.set(false);
                synchronized (loadLock) {
                    // The identity check stops an older future's callback from clearing a newer
                    // pending future.
                    if (pendingOdLoad == f)
                        pendingOdLoad = null;
                }
            });
            return f;
        }
    }

    /** 是否有异步 OD 加载在途。 */
    public boolean isODListLoading() {
        // Reflects only loads started by loadODListAsync; direct loadODList calls do not set it.
        return odListLoading.get();
    }

    // ==================== getODList ====================

    /** @return 当前已加载的 OD 列表, 未加载返回 null */
    public EcODList getODList() {
        // Returns the cached list without loading; it may be null, or a placeholder table that
        // loadODList would still replace.
        return odList;
    }

    /** @return 当前已加载的 OD 列表中的对象总数 */
    public int getCount() {
        return odList != null ? odList.getCount() : 0;
    }

    /** @return 按索引(如 0x1000)查询是否存在于当前 OD 列表中 */
    public boolean containsKey(short index) {
        return odList != null && odList.containsKey(index);
    }

    /** @return 按名称或索引字符串查询是否存在于当前 OD 列表中 */
    public boolean containsKey(String name) {
        // Delegates to EcODList.containsKey(String), so hex strings and case-insensitive names
        // both match.
        return odList != null && odList.containsKey(name);
    }

    // ==================== 紧急消息 ====================

    /** 读取从站的 Emergency 紧急消息历史; 失败记日志并返回已读到的部分。 */
    public List<EmergencyMessage> getEmergencyHistory() {
        List<EmergencyMessage> messages = new ArrayList<>();
        try {
            // The count comes first, then one history call for up to that many records.
            int count = core.EmcyGetCount(masterIndex, slaveIndex);
            if (count <= 0)
                return messages;
            // JNA toArray allocates count structures in one contiguous block, which is passed to
            // EmcyGetHistory as an array.
            CalnovexCore.EmcyRecord[] records = (CalnovexCore.EmcyRecord[]) new CalnovexCore.EmcyRecord().toArray(count);
            int n = core.EmcyGetHistory(masterIndex, slaveIndex, records, count);
            // min(n, count) bounds the loop by both the records filled and the array size; a
            // negative n adds nothing.
            for (int i = 0; i < Math.min(n, count); i++) {
                CalnovexCore.EmcyRecord r = records[i];
                // Data is copied, so the messages do not share arrays with the JNA structures; the
                // timestamp comes from getTimestampMsUnsigned.
                messages.add(new EmergencyMessage(r.ErrorCode, r.ErrorRegister,
                        Arrays.copyOf(r.Data, r.Data.length), slaveIndex, r.getTimestampMsUnsigned()));
            }
        } catch (Exception e) {
            // Messages collected before the exception are still returned.
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "getEmergencyHistory 读取失败: 从站=" + (slaveIndex & 0x0FFFF) + ", "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return messages;
    }

    public void clearEmergencyHistory() {
        // Not wrapped in a try: an exception from the native call reaches the caller.
        core.EmcyClearHistory(masterIndex, slaveIndex);
    }

    // ==================== 诊断消息 0x10F3 ====================

    // DiagHistory=0 的跳过提示只记一次
    private boolean diagNoticeShown = false;

    /** 从站绑定的 ESI 显式声明 DiagHistory=0 时返回 true; 取不到 ESI 信息时返回 false(照常读取)。 */
    private boolean hasNoDiagHistory() {
        // Returns true only when bound ESI CoE details exist and report sdoTimeout 0; without
        // details, the diagnostics are read as usual.
        EsiNative.CoEDetails cd = EsiNative.getBoundSlaveCoEDetails(masterIndex, slaveIndex);
        if (cd == null) return false;
        return cd.sdoTimeout == 0;
    }

    /** 读取 0x10F3 诊断历史中的诊断消息; 单条读失败只记日志并跳过。 */
    public List<DiagnosticMessage> readDiagnosticMessages() {
        List<DiagnosticMessage> messages = new ArrayList<>();
        // The early exit sends no SDO; the log note is written once per instance, tracked by
        // diagNoticeShown.
        if (hasNoDiagHistory()) {
            if (!diagNoticeShown) {
                diagNoticeShown = true;
                LogManager.getInstance().addLog(LogManager.LogCategory.MESSAGE,
                        "readDiagnosticMessages: 从站[" + (slaveIndex & 0xFFFF) + "] 的 ESI 显式声明 DiagHistory=0 (无 0x10F3 诊断历史) → 跳过发帧, 返回空列表");
            }
            return messages;
        }
        try {
            // 读 0x10F3:00 获取条目数
            byte[] diagData = sdoRead((short) 0x10F3, (byte) 0x00).data;

            // A failed count read leaves data null, and an empty list is returned; sdoRead has
            // already reported the failure.
            if (diagData == null) {
                return messages;
            }
            if (diagData.length < 1) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "readDiagnosticMessages: 从站[" + (slaveIndex & 0xFFFF)
                                + "] 0x10F3:00 计数帧为空, 按无消息返回 (不当作'没有诊断'的结论)");
                return messages;
            }

            // The count byte is read unsigned; e.g. 8 reads subindexes 6, 7 and 8, and any value
            // below 6 reads nothing.
            int entryCount = diagData[0] & 0xFF;

            // 从子索引 6 起逐条读取诊断消息
            for (int subIndex = FIRST_DIAG_SUBINDEX; subIndex <= entryCount && subIndex <= MAX_SUBINDEX; subIndex++) {
                byte[] entryData = sdoRead((short) 0x10F3, (byte) subIndex).data;

                // Each message needs at least 8 bytes for code, flags and text index; shorter or
                // failed reads are logged and skipped.
                if (entryData == null || entryData.length < 8) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                            "readDiagnosticMessages: 从站[" + (slaveIndex & 0xFFFF) + "] 0x10F3:"
                                    + subIndex + " 读取失败或长度不足 8 字节, 该条未计入");
                    continue;
                }

                // 解析诊断消息
                Long diagCode = ValueCodec.extractI64OrNull(entryData, 0, 32);
                Long flags = ValueCodec.extractI64OrNull(entryData, 32, 16);
                Long textId = ValueCodec.extractI64OrNull(entryData, 48, 16);

                // The fields come from bits 0-31, 32-47 and 48-63 of the record; a null from
                // ValueCodec skips the record without a log.
                if (diagCode == null || flags == null || textId == null)
                    continue;

                long timestampMs = 0;
                // The timestamp needs 16 bytes and comes from bits 64-127; shorter records keep 0,
                // which DiagnosticMessage documents as not read.
                if (entryData.length >= 16) {
                    Long ts = ValueCodec.extractI64OrNull(entryData, 64, 64);
                    if (ts != null)
                        timestampMs = ts;
                }

                // Values are narrowed from long, diagCode to int and flags and textId to short;
                // the whole record is kept as raw data.
                messages.add(new DiagnosticMessage((byte) subIndex, (int) (long) diagCode,
                        (short) (long) flags, (short) (long) textId,
                        timestampMs, entryData));
            }

        } catch (Exception e) {
            // An exception keeps the messages parsed so far.
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "readDiagnosticMessages 读取失败: 从站=" + (slaveIndex & 0x0FFFF) + ", "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        return messages;
    }

    // ==================== 设备协议检测 ====================

    /** 从 CoE 0x1000 读取设备类型低 16 位(设备协议号); 读不到返回 0。 */
    public int getDeviceProfile() {
        try {
            byte[] data = sdoRead((short) 0x1000, (byte) 0x00).data;
            if (data == null || data.length < 4) {
                return 0;
            }
            Long t = ValueCodec.extractI64OrNull(data, 0, 32);
            // Only the low 16 bits of 0x1000:00 are returned; e.g. 0x00020192 gives 0x0192 = 402.
            // The cast to int happens before the mask.
            return t == null ? 0 : (int) (long) t & 0xFFFF;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "getDeviceProfile 读取 0x1000:00 失败: 从站=" + (slaveIndex & 0x0FFFF) + ", "
                            + e.getClass().getSimpleName() + ": " + e.getMessage()
                            + " (返回 0 = 未知, 不是确定的'无协议')");
            return 0;
        }
    }

    /** 如果是 CiA402 设备返回自身，否则 null */
    public Object getCiA402() {
        // Each call sends a fresh read of 0x1000; a failed read gives 0, so the result is null.
        return getDeviceProfile() == 402 ? this : null;
    }

    /** 如果是 CiA401 设备返回自身，否则 null */
    public Object getCiA401() {
        return getDeviceProfile() == 401 ? this : null;
    }

    // ==================== 静态方法 ====================

    /** 把完全访问读到的数据按子索引拆分; 先走 native 拆分, 不可用时按 OD 条目离线解析。 */
    public static Map<Integer, byte[]> parseCompleteAccessData(byte[] completeAccessData, ObjectDictionary obj) {
        // Empty data or a null object gives an empty map; the native splitter is tried first, and
        // its null result means falling back.
        if (completeAccessData == null || completeAccessData.length == 0 || obj == null) {
            return new LinkedHashMap<>();
        }

        Map<Integer, byte[]> map = parseNative(completeAccessData, obj);
        if (map != null) return map;
        return parseOffline(completeAccessData, obj);
    }

    /** native 拆分: 先查询槽数, 再取各槽的子索引/偏移/长度。不可用或失败返回 null。 */
    private static Map<Integer, byte[]> parseNative(byte[] completeAccessData, ObjectDictionary obj) {
        // The splitter needs the owning slave's indices, taken from the ObjectDictionary's
        // enclosing CoE.
        CoE owner = obj.getOwner();
        if (owner == null) return null;
        try {
            IntByReference n = new IntByReference();
            // The first call, with no buffer and capacity 0, only reports the slot count through
            // n; a negative return or a count of 0 or below falls back to offline parsing.
            int need = CalnovexCoreInternal.INSTANCE.D_1921(owner.masterIndex, owner.slaveIndex, obj.Index, (byte) 0,
                    completeAccessData, completeAccessData.length, null, 0, n);
            if (need < 0 || n.getValue() <= 0) return null;
            int cap = n.getValue();
            // The second call fills cap structures allocated together by JNA toArray, each with
            // its size field set before the call.
            CalnovexCore.EcCaSubindexNative[] bufs = (CalnovexCore.EcCaSubindexNative[])
                    new CalnovexCore.EcCaSubindexNative().toArray(cap);
            for (int i = 0; i < cap; i++) bufs[i].size = 36;
            int rc = CalnovexCoreInternal.INSTANCE.D_1921(owner.masterIndex, owner.slaveIndex, obj.Index, (byte) 0,
                    completeAccessData, completeAccessData.length, bufs, cap, n);
            // rc is the number of slots filled; a negative value means failure and falls back.
            if (rc < 0) return null;
            // read() copies each native structure back into its Java fields before they are used.
            for (int i = 0; i < cap; i++) bufs[i].read();
            // 按各槽的 byte_offset/byte_length 从数据中截取; 越界的槽跳过
            Map<Integer, byte[]> map = new LinkedHashMap<>();
            // Only min(rc, cap) slots are used, so an rc larger than the array cannot index past
            // it.
            int got = Math.min(rc, cap);
            for (int i = 0; i < got; i++) {
                CalnovexCore.EcCaSubindexNative slot = bufs[i];
                int off = slot.byte_offset;
                int len = slot.byte_length;
                // Slots whose range leaves the data are dropped, e.g. offset 10 with length 4 on
                // 12 bytes; a later slot with the same subindex overwrites an earlier one.
                if (off < 0 || len < 0 || off + len > completeAccessData.length) continue;
                byte[] slice = new byte[len];
                System.arraycopy(completeAccessData, off, slice, 0, len);
                map.put(slot.sub_index & 0xFF, slice);
            }
            return map;
        } catch (Throwable t) {
            try {
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "parseCompleteAccessData: native 拆分入口不可用, 改走离线解析: "
                                + t.getClass().getName() + ": " + t.getMessage());
            } catch (RuntimeException logFail) {
                // 日志失败不影响回落离线解析
            }
            return null;
        }
    }

    /** 离线解析: 子索引 0 占前 2 字节, 其余条目按位累计偏移; 非位类型条目按字节对齐。 */
    private static Map<Integer, byte[]> parseOffline(byte[] completeAccessData, ObjectDictionary obj) {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        // Entries are taken in list order; the first one is treated as subindex 0 and is skipped
        // in the loop below.
        List<ObjectEntry> entries = new ArrayList<>();
        for (ObjectEntry e : obj.getOEList())
            entries.add(e);
        if (entries.isEmpty())
            return map;

        // Example with sub0, a 16-bit sub1, a 1-bit BOOLEAN sub2 and an 8-bit sub3: sub0 takes
        // bytes 0-1 and sub1 bytes 2-3. sub2 copies byte 4, moving bitPos from 32 to 33. sub3
        // aligns to bit 40 and takes byte 5.
        int bitPos = 0;
        // 子索引 0 占 2 字节
        int subIndex0Bytes = 2;
        // Subindex 0 takes 2 bytes; with fewer bytes it is left out, but the bit position still
        // advances by 16.
        if (completeAccessData.length >= subIndex0Bytes) {
            byte[] sub0 = new byte[subIndex0Bytes];
            System.arraycopy(completeAccessData, 0, sub0, 0, subIndex0Bytes);
            map.put(0, sub0);
        }
        bitPos += subIndex0Bytes * 8;
        // entries[0] 为子索引 0, 从第二个条目起解析
        for (int i = 1; i < entries.size(); i++) {
            ObjectEntry e = entries.get(i);
            short dt = e.DataType;
            // BOOLEAN(1) 与 BIT1..BIT8(48..55) 按位打包
            boolean isBool = (dt == 1 || (dt >= 48 && dt <= 55));
            int bitSize;
            if (isBool) {
                // typeBitSize decides the width; if it gives nothing positive, the fallback is 1
                // for BOOLEAN and dt - 47 for BITn, so 50 gives 3.
                bitSize = ValueCodec.typeBitSize(dt);
                if (bitSize <= 0)
                    bitSize = (dt == 1) ? 1 : (dt - 48 + 1);
            } else {
                // Other types use the entry's BitLength, or 8 when it is not positive.
                bitSize = e.BitLength > 0 ? e.BitLength : 8;
            }
            // Non-bit types start on a byte boundary, e.g. bitPos 25 rounds up to 32; bit types
            // keep packing from the current bit.
            if (!isBool && (bitPos % 8 != 0))
                bitPos = ((bitPos + 7) / 8) * 8;
            int byteStart = bitPos / 8;
            // The slice covers the bits rounded up to whole bytes; a 1-bit entry at bitPos 25
            // copies all of byte 3 without shifting out its bit.
            int byteLen = (bitSize + 7) / 8;
            // An entry that runs past the data is left out of the map, but bitPos still advances,
            // so later offsets stay the same.
            if (byteStart + byteLen <= completeAccessData.length) {
                byte[] data = new byte[byteLen];
                System.arraycopy(completeAccessData, byteStart, data, 0, byteLen);
                map.put(e.SubIndex & 0xFF, data);
            }
            bitPos += bitSize;
        }
        return map;
    }

    // ==================== 诊断缓冲(coe_diag_*) ====================

    /** 查询是否有新的诊断消息。 */
    public DiagnosticPollResult pollHasNewDiagnostic() {
        // The result comes from the return code alone, through DiagnosticPollResult.fromNative;
        // any Throwable maps to Failed.
        try {
            IntByReference hasNew = new IntByReference(0);
            int rc = core.coe_diag_poll_new_available(masterIndex, slaveIndex, hasNew);
            return DiagnosticPollResult.fromNative(rc);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "pollHasNewDiagnostic 异常 slave=" + slaveIndex + ": " + t.getMessage());
            return DiagnosticPollResult.Failed;
        }
    }

    /** 读诊断历史元数据; native 返回非 1 或异常时返回 null。 */
    public DiagMeta readDiagnosticMeta() {
        try {
            ByteByReference maxMsg = new ByteByReference();
            ByteByReference newMsg = new ByteByReference();
            ByteByReference ackMsg = new ByteByReference();
            ShortByReference flags = new ShortByReference();
            IntByReference oAbort = new IntByReference(0);
            int rc = core.coe_diag_read_meta(masterIndex, slaveIndex, maxMsg, newMsg, ackMsg, flags, oAbort);
            // Only a return of exactly 1 is success; any other value gives null, as does an
            // exception.
            if (rc != 1) return null;
            DiagMeta m = new DiagMeta();
            // Counts and flags are widened unsigned from the byte and short holders; e.g. a byte
            // 0xFF becomes 255.
            m.maxMessages = maxMsg.getValue() & 0xFF;
            m.newestMessage = newMsg.getValue() & 0xFF;
            m.newestAcknowledged = ackMsg.getValue() & 0xFF;
            m.flags = flags.getValue() & 0xFFFF;
            return m;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "readDiagnosticMeta 异常 slave=" + slaveIndex + ": " + t.getMessage());
            return null;
        }
    }

    /** 读单条诊断消息原始数据(至多 bufSize 字节); 失败返回 null。 */
    public byte[] readDiagnosticMessage(int index, int bufSize) {
        // A bufSize outside 1..8192 throws before any native call.
        if (bufSize <= 0 || bufSize > 8192) throw new IllegalArgumentException(
                "readDiagnosticMessage 的 bufSize 必须在 1..8192 字节之间, 实际 " + bufSize);
        try {
            byte[] buf = new byte[bufSize];
            IntByReference oLen = new IntByReference(0);
            IntByReference oMoreInfo = new IntByReference(0);
            // index is cut to its low byte, so 0x106 asks for message 6.
            int rc = core.coe_diag_read_message(
                    masterIndex, slaveIndex, (byte) (index & 0xFF), buf, bufSize, oLen, oMoreInfo);
            if (rc != 1) return null;
            int len = oLen.getValue();
            // A successful return with a length of 0 or below gives an empty array, not null.
            if (len <= 0) return new byte[0];
            // 长度超过缓冲时截断
            if (len > bufSize) len = bufSize;
            // The copy is sized to the clamped length; e.g. oLen 300 with bufSize 256 gives 256
            // bytes.
            byte[] r = new byte[len];
            System.arraycopy(buf, 0, r, 0, len);
            return r;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "readDiagnosticMessage 异常 slave=" + slaveIndex + " idx=" + index
                            + ": " + t.getMessage());
            return null;
        }
    }

    /** 确认指定诊断消息; native 返回 1 时为成功。 */
    public boolean acknowledgeDiagnostic(int index) {
        try {
            IntByReference oAbort = new IntByReference(0);
            // index is cut to its low byte; the abort holder is filled by the call but not
            // returned.
            return core.coe_diag_acknowledge(masterIndex, slaveIndex, (byte) (index & 0xFF), oAbort) == 1;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                    "acknowledgeDiagnostic 异常 slave=" + slaveIndex + ": " + t.getMessage());
            return false;
        }
    }

    // ==================== 结果类 ====================

    /** SDO 读结果。{@code ok=true} 时 {@link #data} 有效; 失败时看 {@code abortCode/wkc}。 */
    public static class SdoReadResult {
        /**
         * Failed reads still set abortCode and wkc; data is null on failure and may be an empty
         * array on success.
         */
        public boolean ok;
        public byte[] data;
        public int abortCode;
        public int wkc;

        public SdoReadResult() {}

        public SdoReadResult(boolean ok, byte[] data, int abortCode, int wkc) {
            this.ok = ok;
            this.data = data;
            this.abortCode = abortCode;
            this.wkc = wkc;
        }
    }

    /** SDO 写结果。 */
    public static class SdoWriteResult {
        /**
         * abortCode holds the raw abort, or the value of LOCAL_REQUEST_NOT_SENT or
         * SDO_PROTOCOL_TIMEOUT when no abort came back.
         */
        public boolean ok;
        public int abortCode;
        public int wkc;

        public SdoWriteResult() {}

        public SdoWriteResult(boolean ok, int abortCode, int wkc) {
            this.ok = ok;
            this.abortCode = abortCode;
            this.wkc = wkc;
        }
    }

    /** 带类型的 SDO 结果: 解码值 + abort/wkc + 原始字节。 */
    public static class SdoTypedResult<T> {
        /**
         * ok is true only when the SDO succeeded and, for reads, a value could be decoded; for
         * writes, value is always null.
         */
        public boolean ok;
        public T value;
        public int abortCode;
        public int wkc;
        /** 读到或写出的原始字节。 */
        public byte[] rawBytes;

        public SdoTypedResult() {}

        public SdoTypedResult(boolean ok, T value, int abortCode, int wkc, byte[] rawBytes) {
            this.ok = ok;
            this.value = value;
            this.abortCode = abortCode;
            this.wkc = wkc;
            this.rawBytes = rawBytes;
        }
    }

    // ==================== 对象字典类 ====================

    /** 对象字典中的一个子索引条目; 读写经所属 CoE 实例发 SDO。 */
    public class ObjectEntry {
        /**
         * ObjectEntry is an inner, non-static class, so each entry is bound to the CoE that
         * created it and its SDOs go to that slave.
         */
        public final short ODIndex;
        public final byte SubIndex;
        public final String Name;
        public final short DataType;
        /**
         * BitLength has already been widened unsigned wherever entries are built.
         */
        public final int BitLength;
        /**
         * ObjAccessFlags bits, checked by canRead and canWrite before any SDO is sent.
         */
        public final int ObjAccess;

        public ObjectEntry(short index, byte subIndex, String name,
                           short dataType, int bitLength, int objAccess) {
            this.ODIndex = index;
            this.SubIndex = subIndex;
            this.Name = name;
            this.DataType = dataType;
            this.BitLength = bitLength;
            this.ObjAccess = objAccess;
        }

        /**
         * Rounds up: 12 bits gives 2 bytes, and 0 bits gives 0.
         */
        public int getByteLength() {
            return (BitLength + 7) / 8;
        }

        public short getDatatype() {
            return DataType;
        }

        public boolean canRead() {
            return ObjAccessFlags.canRead(ObjAccess);
        }

        public boolean canWrite() {
            return ObjAccessFlags.canWrite(ObjAccess);
        }

        /**
         * True when some read bit is set and no write bit is.
         */
        public boolean isReadOnly() {
            return canRead() && !canWrite();
        }

        /** 读取原始字节; 读失败返回空数组, 不可读时抛出 CoEAccessDeniedException。 */
        public byte[] getBytes() {
            // Permission comes from the stored flags, so an entry without read bits throws before
            // any SDO. A failed read returns an empty array and shows only through the CoE's
            // getLastSdoError.
            if (!canRead())
                throw new CoEAccessDeniedException(ODIndex, SubIndex, Name, true, ObjAccess);
            byte[] r = sdoRead(ODIndex, SubIndex).data;
            return r != null ? r : new byte[0];
        }

        /** 写入原始字节; 写失败抛出 CoEAccessDeniedException。 */
        public void setBytes(byte[] data) {
            // Checks run in order: empty data, then write permission, then the SDO. A failed write
            // is thrown as CoEAccessDeniedException with a custom message, even though permission
            // was granted.
            if (data == null || data.length == 0)
                throw new IllegalArgumentException("写入数据不能为空");
            if (!canWrite())
                throw new CoEAccessDeniedException(ODIndex, SubIndex, Name, false, ObjAccess);
            if (!sdoWrite(ODIndex, SubIndex, data).ok) {
                throw CoEAccessDeniedException.createWithCustomMessage(
                        ODIndex, SubIndex,
                        String.format("写入 0x%04X:%02X 失败", ODIndex & 0xFFFF, SubIndex & 0xFF),
                        false, ObjAccess);
            }
        }

        /** 读取并按目标类型解码; 数据不足、不支持的类型或解码失败返回 null。 */
        @SuppressWarnings("unchecked")
        public <T> T getValue(Class<T> type) {
            // getBytes sits outside the try below, so a CoEAccessDeniedException reaches the
            // caller; only decoding failures turn into null.
            byte[] data = getBytes();
            if (data == null || data.length == 0)
                return null;

            try {
                // Byte takes the first byte, whatever the upload length.
                if (type == Byte.class || type == byte.class)
                    return (T) Byte.valueOf(data[0]);
                if (type == Short.class || type == short.class) {
                    if (data.length >= 2) {
                        Long v = ValueCodec.extractI64OrNull(data, 0, 16);
                        if (v != null)
                            return (T) Short.valueOf((short) (long) v);
                    }
                    return null;
                }
                // Integer tries 32-bit signed first, then 16-bit unsigned for 2- or 3-byte data;
                // e.g. a 2-byte upload holding 0xFFFF gives 65535, not -1.
                if (type == Integer.class || type == int.class) {
                    if (data.length >= 4) {
                        Long v = ValueCodec.extractI64OrNull(data, 0, 32);
                        if (v != null)
                            return (T) Integer.valueOf((int) (long) v);
                    }
                    if (data.length >= 2) {
                        Long u = ValueCodec.extractU64OrNull(data, 0, 16);
                        if (u != null)
                            return (T) Integer.valueOf((int) (long) u);
                    }
                    return null;
                }
                // Long falls back the same way: 8 or more bytes decode as signed 64-bit, 4 to 7
                // bytes as unsigned 32-bit.
                if (type == Long.class || type == long.class) {
                    if (data.length >= 8) {
                        Long v = ValueCodec.extractI64OrNull(data, 0, 64);
                        if (v != null)
                            return (T) v;
                    }
                    if (data.length >= 4) {
                        Long u = ValueCodec.extractU64OrNull(data, 0, 32);
                        if (u != null)
                            return (T) u;
                    }
                    return null;
                }
                if (type == Float.class || type == float.class) {
                    if (data.length >= 4) {
                        Float f = ValueCodec.extractReal32OrNull(data, 0);
                        if (f != null)
                            return (T) f;
                    }
                    return null;
                }
                if (type == Double.class || type == double.class) {
                    if (data.length >= 8) {
                        Double d = ValueCodec.extractReal64OrNull(data, 0);
                        if (d != null)
                            return (T) d;
                    }
                    return null;
                }
                // Strings are decoded by this entry's own DataType, with no SDO to look the type
                // up.
                if (type == String.class) {
                    // 按条目数据类型解码字符串; 取不到字符串类型时返回 null(同 sdoReadString)。
                    int stringType = StringTypeCodec.stringTypeOf(this.DataType);
                    if (stringType == -1)
                        return null;
                    return (T) StringTypeCodec.decodeString(stringType, data, data.length);
                }
                // byte[] returns the array from getBytes as is.
                if (type == byte[].class)
                    return (T) data;
                // Any other requested type gives null.
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        /** getValue(Byte.class) 的快捷方式。 */
        public Byte readInt8() {
            return getValue(Byte.class);
        }

        /** getValue(Short.class) 的快捷方式。 */
        public Short readInt16() {
            return getValue(Short.class);
        }

        /** getValue(Integer.class) 的快捷方式。 */
        public Integer readInt32() {
            return getValue(Integer.class);
        }

        /** getValue(Float.class) 的快捷方式。 */
        public Float readFloat() {
            return getValue(Float.class);
        }

        /** getValue(String.class) 的快捷方式。 */
        public String readString() {
            return getValue(String.class);
        }

        /**
         * Prints, for example, OE(0x6041:00 Name 只读), with the access text from ObjAccessFlags.
         */
        @Override
        public String toString() {
            return String.format("OE(0x%04X:%02X %s %s)",
                    ODIndex & 0xFFFF, SubIndex & 0xFF, Name,
                    ObjAccessFlags.getAccessDescription(ObjAccess));
        }
    }

    /** 子索引条目列表视图。实现 {@link Iterable} 以支持 for-each。 */
    public static class OEDictionary implements Iterable<ObjectEntry> {
        /**
         * Holds the list passed in rather than a copy, so a view from ObjectDictionary.getOEList
         * sees later addEntry calls.
         */
        private final List<ObjectEntry> entries;

        public OEDictionary(List<ObjectEntry> entries) {
            this.entries = entries != null ? entries : new ArrayList<>();
        }

        public int getCount() {
            return entries.size();
        }

        /**
         * Linear search that returns the first entry with that subindex; if none matches, it
         * throws NoSuchElementException.
         */
        public ObjectEntry get(byte subIndex) {
            for (ObjectEntry e : entries) {
                if (e.SubIndex == subIndex)
                    return e;
            }
            throw new NoSuchElementException(
                    String.format("子索引 0x%02X 不存在", subIndex & 0xFF));
        }

        /**
         * Narrowed to a byte, so 0x100 looks up subindex 0 and 255 looks up (byte)-1.
         */
        public ObjectEntry get(int subIndex) {
            return get((byte) subIndex);
        }

        /**
         * 按子索引字符串或名称(忽略大小写)查找条目。
         *
         * @throws NoSuchElementException 子索引或名称不存在
         */
        public ObjectEntry get(String nameOrKey) {
            // A numeric parse wins over names: a name such as "AB" that is valid hex is looked up
            // as subindex 0xAB.
            Integer parsed = parseIndex(nameOrKey);
            if (parsed != null)
                return get(parsed);

            for (ObjectEntry e : entries) {
                if (e.Name != null && e.Name.equalsIgnoreCase(nameOrKey))
                    return e;
            }
            throw new NoSuchElementException("名称 '" + nameOrKey + "' 不存在");
        }

        public boolean containsKey(byte subIndex) {
            for (ObjectEntry e : entries) {
                if (e.SubIndex == subIndex)
                    return true;
            }
            return false;
        }

        /**
         * Built on get(String) and catches only NoSuchElementException.
         */
        public boolean containsKey(String nameOrKey) {
            try {
                get(nameOrKey);
                return true;
            } catch (NoSuchElementException e) {
                return false;
            }
        }

        public ObjectEntry getByPosition(int position) {
            if (position < 0 || position >= entries.size())
                throw new IndexOutOfBoundsException("位置 " + position + " 超出范围");
            return entries.get(position);
        }

        @Override
        public Iterator<ObjectEntry> iterator() {
            return entries.iterator();
        }

        // "0x" 前缀或不超过 2 个字符按十六进制, 其余按十进制; 解析失败返回 null
        private static Integer parseIndex(String key) {
            // Examples: "0x10" gives 16, "10" gives 16 (two characters, hex), "100" gives 100
            // (decimal), "xy" gives null.
            if (key == null || key.isEmpty())
                return null;
            try {
                if (key.startsWith("0x") || key.startsWith("0X"))
                    return Integer.parseInt(key.substring(2), 16);
                if (key.length() <= 2)
                    return Integer.parseInt(key, 16);
                return Integer.parseInt(key);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /** 对象字典中的一个对象及其子索引条目。 */
    public class ObjectDictionary {
        /** 所属 CoE 从站实例。 */
        CoE getOwner() {
            // Lets static helpers such as parseNative reach the enclosing instance's master and
            // slave indices.
            return CoE.this;
        }

        /**
         * These fields are public and mutable; the loaders fill them in directly.
         */
        public short Index;
        public String Name;
        public short Datatype;
        /** 对象码: 7=VAR, 8=ARRAY, 9=RECORD。 */
        public byte ObjectCode;
        public byte MaxSub;
        /**
         * Entries are kept in the order added; lookups return the first match.
         */
        private final List<ObjectEntry> entries = new ArrayList<>();

        public int getCount() {
            return entries.size();
        }

        /**
         * Returns a new view over the same list on each call, not a copy.
         */
        public OEDictionary getOEList() {
            return new OEDictionary(entries);
        }

        public ObjectEntry get(byte subIndex) {
            return getOEList().get(subIndex);
        }

        public ObjectEntry get(int subIndex) {
            return getOEList().get(subIndex);
        }

        public ObjectEntry get(String nameOrKey) {
            return getOEList().get(nameOrKey);
        }

        public boolean containsKey(byte subIndex) {
            return getOEList().containsKey(subIndex);
        }

        public boolean containsKey(String nameOrKey) {
            return getOEList().containsKey(nameOrKey);
        }

        /**
         * The object-code checks compare against 7, 8 and 9 only; any other code makes all three
         * false.
         */
        public boolean isVar() {
            return ObjectCode == 7;
        }

        public boolean isArray() {
            return ObjectCode == 8;
        }

        public boolean isRecord() {
            return ObjectCode == 9;
        }

        /** 追加一个子索引条目。 */
        void addEntry(ObjectEntry entry) {
            // Package-private, so only code in this package adds entries; duplicates are not
            // checked.
            entries.add(entry);
        }

        // ==================== 读写 ====================

        /**
         * 逐条读取所有子索引; 只收录读到非空数据的条目, 单条失败记日志后继续。
         */
        public Map<Byte, byte[]> readAll() {
            // Each entry costs one SDO read. Access-denied and other exceptions are logged and the
            // entry is left out, as are empty uploads.
            Map<Byte, byte[]> result = new LinkedHashMap<>();

            for (ObjectEntry entry : entries) {
                try {
                    byte[] data = entry.getBytes();
                    if (data != null && data.length > 0)
                        result.put(entry.SubIndex, data);
                } catch (Exception e) {
                    LogManager.getInstance().addLog(LogManager.LogCategory.WARNING, String.format(
                            "readAll: 0x%04X:%02X 读取失败, 该条未计入: %s: %s",
                            Index & 0xFFFF, entry.SubIndex & 0xFF, e.getClass().getSimpleName(), e.getMessage()));
                }
            }

            return result;
        }

        // ==================== 复制 ====================

        /** 构造一份副本(新的条目列表)。 */
        public ObjectDictionary copy() {
            // The copied entries are created inside this inner class, so they stay bound to the
            // same CoE instance as the original.
            ObjectDictionary copy = new ObjectDictionary();
            copy.Index = Index;
            copy.Name = Name;
            copy.Datatype = Datatype;
            copy.ObjectCode = ObjectCode;
            copy.MaxSub = MaxSub;
            for (ObjectEntry e : entries) {
                copy.addEntry(new ObjectEntry(
                        e.ODIndex, e.SubIndex, e.Name,
                        e.DataType, e.BitLength, e.ObjAccess));
            }
            return copy;
        }

        /** 向本对象的子索引写入数据; 数据为空时返回 false。 */
        public boolean sdoWrite(byte subIndex, byte[] data) {
            // Returns false for empty data without sending; otherwise it returns the ok flag of
            // the outer sdoWrite.
            if (data == null || data.length == 0)
                return false;
            return CoE.this.sdoWrite(Index, subIndex, data).ok;
        }

        @Override
        public String toString() {
            return String.format("OD(0x%04X %s subs=%d)",
                    Index & 0xFFFF, Name, entries.size());
        }
    }

    /** 对象字典列表。 */
    public static class EcODList implements Iterable<ObjectDictionary> {
        /**
         * The enclosing class fills this list directly; as a nested class, it may access the
         * private field.
         */
        private final List<ObjectDictionary> dictionaries = new ArrayList<>();

        public int getCount() {
            return dictionaries.size();
        }

        /**
         * 按索引(如 0x1000)获取对象。
         *
         * @throws NoSuchElementException not found
         */
        public ObjectDictionary get(short index) {
            // Returns the first exact short match and throws when there is none; containsKey is
            // the check that does not throw.
            for (ObjectDictionary obj : dictionaries) {
                if (obj.Index == index)
                    return obj;
            }
            throw new NoSuchElementException(
                    String.format("OD 索引 0x%04X 不存在", index & 0xFFFF));
        }

        /**
         * 按索引值(如 0x1000)或位置获取对象。
         *
         * @throws NoSuchElementException not found
         */
        public ObjectDictionary get(int index) {
            // An index match is tried before position: get(5) returns object 0x0005 if one exists,
            // otherwise the sixth object, otherwise it throws.
            for (ObjectDictionary obj : dictionaries) {
                if ((obj.Index & 0xFFFF) == (index & 0xFFFF))
                    return obj;
            }
            if (index >= 0 && index < dictionaries.size())
                return dictionaries.get(index);
            throw new NoSuchElementException(
                    String.format("OD 索引 0x%04X 不存在", index & 0xFFFF));
        }

        /**
         * 按索引字符串或名称(忽略大小写)查找对象。
         *
         * @throws IllegalArgumentException 键为空
         * @throws NoSuchElementException   名称不存在
         */
        public ObjectDictionary get(String nameOrKey) {
            // Null or empty keys throw IllegalArgumentException; a numeric key goes through
            // get(int) and so may fall back to a position.
            if (nameOrKey == null || nameOrKey.isEmpty())
                throw new IllegalArgumentException("键不能为空");

            Integer parsed = parseIndex(nameOrKey);
            if (parsed != null)
                return get(parsed);

            for (ObjectDictionary obj : dictionaries) {
                if (obj.Name != null
                        && obj.Name.equalsIgnoreCase(nameOrKey))
                    return obj;
            }
            throw new NoSuchElementException("名称 '" + nameOrKey + "' 不存在");
        }

        /** 判断指定索引是否存在。 */
        public boolean containsKey(short index) {
            for (ObjectDictionary obj : dictionaries) {
                if (obj.Index == index)
                    return true;
            }
            return false;
        }

        /** 判断指定名称/索引字符串是否存在(get(String) 不抛出异常即为 true)。 */
        public boolean containsKey(String nameOrKey) {
            // Catches every exception, so a null or empty key gives false.
            try {
                get(nameOrKey);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** 深拷贝; 复制失败的对象被跳过。 */
        public EcODList copy() {
            // Copies each object with ObjectDictionary.copy, which keeps the entries bound to the
            // same CoE.
            EcODList copy = new EcODList();
            for (ObjectDictionary obj : dictionaries) {
                try {
                    copy.dictionaries.add(obj.copy());
                } catch (Exception ignored) {
                }
            }
            return copy;
        }

        @Override
        public Iterator<ObjectDictionary> iterator() {
            return dictionaries.iterator();
        }

        /** 返回对象列表的只读视图。 */
        public List<ObjectDictionary> getFullList() {
            // A read-only view of the live list; later changes made by the loaders show through
            // it.
            return Collections.unmodifiableList(dictionaries);
        }

        // "0x" 前缀或不超过 4 个字符按十六进制, 其余按十进制; 解析失败返回 null
        private static Integer parseIndex(String key) {
            // Examples: "1018" gives 0x1018 (four characters, hex), "0x1A00" gives 0x1A00, "12345"
            // gives 12345 (decimal).
            if (key == null || key.isEmpty())
                return null;
            try {
                if (key.startsWith("0x") || key.startsWith("0X"))
                    return Integer.parseInt(key.substring(2), 16);
                if (key.length() <= 4)
                    return Integer.parseInt(key, 16);
                return Integer.parseInt(key);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    // ==================== OD 查询结果类 ====================

    /** OD 列表加载结果。 */
    public static class OdListResult {
        /**
         * ok=true can come with an empty object list when the native count exceeded 1024.
         */
        public boolean ok;
        public List<ObjectDictionary> objects;
        public int abortCode;
        public int wkc;

        public OdListResult() {}

        public OdListResult(boolean ok, List<ObjectDictionary> objects,
                             int abortCode, int wkc) {
            this.ok = ok;
            this.objects = objects;
            this.abortCode = abortCode;
            this.wkc = wkc;
        }
    }

    /** 对象描述查询结果。 */
    public static class ObjectDescriptionResult {
        /**
         * When ok is false, value stays null and abort and wkc are those of the request.
         */
        public boolean ok;
        public ObjectDictionary value;
        public int abortCode;
        public int wkc;

        public ObjectDescriptionResult() {}

        public ObjectDescriptionResult(boolean ok, ObjectDictionary value,
                                         int abortCode, int wkc) {
            this.ok = ok;
            this.value = value;
            this.abortCode = abortCode;
            this.wkc = wkc;
        }
    }

    /** 条目描述查询结果。 */
    public static class EntryDescriptionResult {
        public boolean ok;
        public ObjectEntry value;
        public int abortCode;
        public int wkc;

        public EntryDescriptionResult() {}

        public EntryDescriptionResult(boolean ok, ObjectEntry value,
                                        int abortCode, int wkc) {
            this.ok = ok;
            this.value = value;
            this.abortCode = abortCode;
            this.wkc = wkc;
        }
    }

    // ==================== ObjAccessFlags 位定义 ====================

    public static class ObjAccessFlags {
        public static final int NONE = 0;
        public static final int READ_PRE = 0x0001;  // 读取 PreOP
        public static final int READ_SAFE = 0x0002;  // 读取 SafeOP
        public static final int READ_OP = 0x0004;  // 读取 OP
        public static final int WRITE_PRE = 0x0008;  // 写入 PreOP
        public static final int WRITE_SAFE = 0x0010;  // 写入 SafeOP
        public static final int WRITE_OP = 0x0020;  // 写入 OP
        public static final int MAPPABLE = 0x0040;  // 可映射到 PDO
        public static final int BACKUP = 0x0080;  // 备份
        public static final int SETTINGS = 0x0100;  // 设置

        /**
         * READ_ANY is 0x0007 and WRITE_ANY is 0x0038; mapObjectAccess builds ESI entries from
         * these two.
         */
        public static final int READ_ANY = READ_PRE | READ_SAFE | READ_OP;
        public static final int WRITE_ANY = WRITE_PRE | WRITE_SAFE | WRITE_OP;

        public static boolean canRead(int flags) {
            return (flags & READ_ANY) != 0;
        }

        public static boolean canWrite(int flags) {
            return (flags & WRITE_ANY) != 0;
        }

        public static boolean canWritePreOp(int flags) {
            return (flags & WRITE_PRE) != 0;
        }

        public static boolean canWriteSafeOp(int flags) {
            // Accepts WRITE_PRE or WRITE_SAFE, so flags 0x0008 alone returns true.
            return (flags & (WRITE_PRE | WRITE_SAFE)) != 0;
        }

        public static boolean canWriteOp(int flags) {
            // The same test as canWrite: any write bit counts.
            return (flags & WRITE_ANY) != 0;
        }

        /**
         * Only write states are listed in the brackets, e.g. 0x0027 gives 读写(OP可写); read-only,
         * write-only and no access get fixed texts.
         */
        public static String getAccessDescription(int flags) {
            boolean canRead = canRead(flags);
            boolean canWrite = canWrite(flags);
            if (canRead && canWrite) {
                StringBuilder sb = new StringBuilder("读写(");
                List<String> parts = new ArrayList<>();
                if ((flags & WRITE_PRE) != 0)
                    parts.add("PreOP");
                if ((flags & WRITE_SAFE) != 0)
                    parts.add("SafeOP");
                if ((flags & WRITE_OP) != 0)
                    parts.add("OP");
                sb.append(String.join(",", parts));
                sb.append("可写)");
                return sb.toString();
            }
            if (canRead)
                return "只读";
            if (canWrite)
                return "只写";
            return "无权限";
        }
    }

    // ==================== 异常类 ====================

    /** 带从站号与 abort 码的 CoE 异常。 */
    public static class CoEAbortException extends RuntimeException {
        public final int slaveIndex;
        public final long abortCode;

        public CoEAbortException(int slaveIndex, long abortCode, String message) {
            // The abort is shown as unsigned 32-bit hex and decimal; e.g. slave 3 and abort 0x10
            // append " [slave=3, abort=0x00000010(16)]".
            super(message + String.format(" [slave=%d, abort=0x%08X(%d)]",
                    slaveIndex, abortCode & 0xFFFFFFFFL, abortCode & 0xFFFFFFFFL));
            this.slaveIndex = slaveIndex;
            this.abortCode = abortCode;
        }
    }

    /** 对象条目访问权限不允许或访问失败时抛出的异常。 */
    public static class CoEAccessDeniedException extends RuntimeException {
        /**
         * Index and SubIndex are plain ints; callers pass shorts and bytes, so they can be
         * negative, while the message masks them.
         */
        public final int Index;
        public final int SubIndex;
        public final String EntryName;
        public final boolean IsReadOperation;
        public final int ObjAccess;

        public CoEAccessDeniedException(int index, int subIndex, String entryName,
                boolean isReadOperation, int objAccess) {
            super(buildMessage(index, subIndex, entryName, isReadOperation, objAccess));
            this.Index = index;
            this.SubIndex = subIndex;
            this.EntryName = entryName;
            this.IsReadOperation = isReadOperation;
            this.ObjAccess = objAccess;
        }

        /**
         * The boolean only selects this overload; the text passed as entryName becomes the
         * exception message unchanged and is also stored in EntryName.
         */
        private CoEAccessDeniedException(int index, int subIndex, String entryName,
                boolean isReadOperation, int objAccess, boolean suppressBuild) {
            super(entryName);
            this.Index = index;
            this.SubIndex = subIndex;
            this.EntryName = entryName;
            this.IsReadOperation = isReadOperation;
            this.ObjAccess = objAccess;
        }

        /**
         * Used by ObjectEntry.setBytes for write failures; the message is taken as given, not
         * built from the access flags.
         */
        public static CoEAccessDeniedException createWithCustomMessage(
                int index, int subIndex, String message,
                boolean isReadOperation, int objAccess) {
            return new CoEAccessDeniedException(index, subIndex, message,
                    isReadOperation, objAccess, true);
        }

        /**
         * Example: index 0x6041, sub 0, name "x", a read, flags 0x0038 gives 对象条目 0x6041:00 (x)
         * 不支持读取操作。访问权限: 只写.
         */
        private static String buildMessage(int index, int subIndex, String entryName,
                boolean isReadOperation, int objAccess) {
            String operation = isReadOperation ? "读取" : "写入";
            String accessDesc = ObjAccessFlags.getAccessDescription(objAccess);
            return String.format(
                    "对象条目 0x%04X:%02X (%s) 不支持%s操作。访问权限: %s",
                    index & 0xFFFF, subIndex & 0xFF, entryName, operation, accessDesc);
        }
    }

    // ==================== 紧急消息类 ====================

    /** EMCY 紧急消息。 */
    public static class EmergencyMessage {
        /** EMCY 错误码。 */
        public final short ErrorCode;
        /** 错误寄存器值。 */
        public final byte ErrorRegister;
        /** 附加数据。 */
        public final byte[] Data;
        /** 所属从站索引。 */
        public final short SlaveIndex;
        /** 时间戳(毫秒)。 */
        public final long Timestamp;

        /**
         * The data array is stored without copying; getEmergencyHistory passes its own copy.
         */
        public EmergencyMessage(short errorCode, byte errorRegister, byte[] data,
                                 short slaveIndex, long timestamp) {
            this.ErrorCode = errorCode;
            this.ErrorRegister = errorRegister;
            this.Data = data;
            this.SlaveIndex = slaveIndex;
            this.Timestamp = timestamp;
        }

        /** 无 SlaveIndex 的构造函数(从站索引记为 0)。 */
        public EmergencyMessage(short errorCode, byte errorRegister, byte[] data, long timestamp) {
            this(errorCode, errorRegister, data, (short) 0, timestamp);
        }

        public short getSlaveIndex() {
            return SlaveIndex;
        }

        @Override
        public String toString() {
            // Values are widened unsigned, so ErrorCode (short)0x8130 prints as 0x8130.
            return String.format("EMCY[从站%d]: Code=0x%04X, Reg=0x%02X",
                    SlaveIndex & 0xFFFF,
                    ErrorCode & 0xFFFF, ErrorRegister & 0xFF);
        }
    }

    // ==================== 诊断消息类 ====================

    /** 0x10F3 诊断消息。 */
    public static class DiagnosticMessage {
        /** 在 0x10F3 中的子索引。 */
        public final byte SubIndex;
        /** 诊断码。 */
        public final int DiagCode;
        /** 标志。 */
        public final short Flags;
        /** 诊断文本索引。 */
        public final short TextIndex;
        /** 设备时间戳(0 表示未读到)。 */
        public final long DeviceTimestamp;
        /** 原始数据。 */
        public final byte[] RawData;

        /**
         * The five-argument form sets DeviceTimestamp to 0.
         */
        public DiagnosticMessage(byte subIndex, int diagCode, short flags,
                                  short textIndex, byte[] rawData) {
            this(subIndex, diagCode, flags, textIndex, 0, rawData);
        }

        public DiagnosticMessage(byte subIndex, int diagCode, short flags,
                                  short textIndex, long deviceTimestamp, byte[] rawData) {
            this.SubIndex = subIndex;
            this.DiagCode = diagCode;
            this.Flags = flags;
            this.TextIndex = textIndex;
            this.DeviceTimestamp = deviceTimestamp;
            this.RawData = rawData;
        }

        @Override
        public String toString() {
            // DiagCode is printed as an int with %08X, so a negative code shows its full 32-bit
            // pattern.
            return String.format("Diag[%d]: Code=0x%08X, Flags=0x%04X",
                    SubIndex & 0xFF, DiagCode, Flags & 0xFFFF);
        }
    }

    /** 诊断历史元数据。 */
    public static class DiagMeta {
        /**
         * readDiagnosticMeta widens these unsigned: the three counters are 0..255 and flags
         * 0..65535.
         */
        public int maxMessages;
        public int newestMessage;
        public int newestAcknowledged;
        public int flags;
    }

}
