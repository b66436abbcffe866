/*
 * Exposes master-level diagnostics from a native core binding. It reads a fixed-layout native
 * diagnostics block and a JNA-mapped summary, and runs a 200 ms background sampler that turns
 * cumulative counters into rolling-window rates. It also builds cached DC snapshots,
 * recovery-ladder views and per-slave truth-chain verdicts. The sampler thread writes parallel
 * ring arrays under sampleLock, and getRTcnt, getErrorCnt, getAvgJitterUs, reset and stopSampler
 * read or clear them under the same lock. DC snapshots and per-slave histories share dcLock, while
 * truth-chain streaks and the log-once flag share realOpLock. Many getters call ensureNotReleased
 * and so throw IllegalStateException once the master is disposed or closing.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.internal.DcStatusMapper;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.slave.DC;
import com.calnovex.ethercat.slave.Slave;
import com.calnovex.ethercat.statics.ProtocolCodes;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 主站级诊断信息。
 *
 * <p>读取 native 诊断区与诊断摘要，维护采样器滑窗（频率/错误率/抖动），
 * 并提供 DC 诊断快照、恢复阶梯、CS 滑窗、丢站口径、探测真值与真值链（RealOp）读取。</p>
 */
public class MasterDiagnosticsInfo {

    /**
     * Owning master, consulted for its disposal state, slave list and count, WKC values and
     * reference-clock data; ensureNotReleased skips its check when this is null.
     */
    private final EtherCATMaster master;
    /**
     * Index passed to every native call, so this view only ever reads the one master's native
     * state.
     */
    private final short masterIndex;
    /**
     * Native binding instance taken from the shared INSTANCE field in the constructor; every
     * counter, summary and ladder read goes through it.
     */
    private final CalnovexCore core;

    // ==================== 采样器 ====================

    private static final int SAMPLER_PERIOD_MS = 200;     // 采样周期
    /**
     * Rates divide by the summed real span of the filled slots, so a slot that took longer than
     * 200 ms still yields a correct per-second figure.
     */
    private static final int RING_CAPACITY = 25;          // 约 5s 滚动窗（200ms/格）
    /**
     * Must equal RING_CAPACITY, because sampleSpanMs and the jitter arrays are indexed by the same
     * sampleHead, which wraps modulo RING_CAPACITY; a smaller value would index past their end.
     */
    private static final int JITTER_RING_CAPACITY = 25;
    /**
     * Guards the ring arrays, sampleHead, sampleCount, the last* baselines and the GetCycleCount
     * rate-measurement state, which the timer thread and caller threads touch concurrently.
     */
    private final Object sampleLock = new Object();
    /**
     * Per slot, the increase of cycle_count between two consecutive sampler ticks.
     */
    private final long[] cycleDeltas = new long[RING_CAPACITY];
    /**
     * Per slot, the increase of the summed frame, lost, checksum and timeout counters.
     */
    private final long[] lostFrameDeltas = new long[RING_CAPACITY];
    /**
     * Per slot, the measured elapsed milliseconds between the two ticks that produced the slot.
     */
    private final double[] sampleSpanMs = new double[JITTER_RING_CAPACITY];
    // 抖动样本窗：每格保存抖动累计量与样本数的增量
    private final double[] jitterSums = new double[JITTER_RING_CAPACITY];
    /**
     * Per slot, how many jitter samples the native side added, so the average jitter is weighted
     * by sample count rather than by slot.
     */
    private final long[] jitterCounts = new long[JITTER_RING_CAPACITY];
    /**
     * Next slot to write, wrapping from RING_CAPACITY-1 back to 0.
     */
    private int sampleHead = 0;
    /**
     * Number of filled slots, capped at RING_CAPACITY; readers sum slots 0..sampleCount-1, which
     * are exactly the filled ones because slots fill from index 0 before the head wraps.
     */
    private int sampleCount = 0;

    /**
     * Counter values from the previous tick; each delta is taken against these, and they move
     * forward on every tick that records, re-seeds or is skipped.
     */
    private long lastCycleCount;
    private long lastLostFrames;
    private double lastJitterAcc;
    private long lastJitterCount;
    /**
     * While false, the next tick only seeds the baselines and records nothing, so the first slot
     * never holds the whole lifetime counter.
     */
    private boolean hasBaseline = false;
    /**
     * System.nanoTime of the previous tick; the difference to the current tick becomes the slot
     * span.
     */
    private long lastSampleNanos;
    /**
     * Daemon timer driving sampleDiagnostics; null while stopped.
     */
    private Timer sampler;
    /**
     * Volatile so the timer thread sees stopSampler clearing it and returns at its first check.
     */
    private volatile boolean samplerRunning;

    // GetCycleCount 差分测频的状态（采样器无数据且摘要不可用时的兜底）
    private long lastRateCycleCount;
    /**
     * Zero means no prior measurement exists, which makes the next measureCycleRateHz call seed
     * and return 0.
     */
    private long lastRateNanos;
    /**
     * Last accepted measured rate, returned while a new measurement cannot be taken yet.
     */
    private int cycleRateHz;

    /**
     * Created on the first getPDO call and reused afterwards.
     */
    private MasterPDODiagnostics pdoDiagnostics;

    /**
     * Delegate for the WKC mirror, PHY link and piggyback counters, bound to the same master
     * index.
     */
    private final Diagnostics diagnostics;

    // ==================== DC 诊断快照 ====================

    private static final int DC_SNAPSHOT_TTL_MS = 2000;       // 快照缓存有效期
    private static final int DC_HISTORY_CAPACITY = 25;        // 每从站保留的样本数
    /**
     * A slave whose four sync-window numbers repeat this many times in a row is reported as
     * stalled.
     */
    private static final int DC_STABLE_REPEAT_THRESHOLD = 5;  // 连续相同读数视为停滞的次数
    /**
     * Guards dcSnapshot assignment, dcSnapshotMs and dcHistories; dcDiagnostics and
     * invalidateDcSnapshot take it.
     */
    private final Object dcLock = new Object();
    /**
     * Origin of the monotonic millisecond clock used for the snapshot TTL, so wall-clock changes
     * do not affect caching.
     */
    private final long dcStartNanos = System.nanoTime();
    /**
     * Volatile so tryGetDcSample can read the latest cached snapshot without taking dcLock.
     */
    private volatile DcDiagnosticsSnapshot dcSnapshot;
    /**
     * A large negative start value makes nowMs - dcSnapshotMs exceed the TTL on the first call,
     * forcing a build.
     */
    private long dcSnapshotMs = -4611686018427387904L;
    /**
     * Per-slave history keyed by SlaveNum; entries outside 1..slaveCount are pruned on each
     * snapshot build.
     */
    private final Map<Integer, DcSampleHistory> dcHistories = new HashMap<>();

    // ==================== native 诊断区布局 ====================

    private static final int DIAG_STRUCT_SIZE = 287520;

    /**
     * internal_diagnostics_t 的字段布局表（名称/偏移/宽度/对齐）。
     *
     * <p>静态初始化时逐项校验对齐、递增与紧凑排布，并校验尾部不超出结构体尺寸；
     * 各读取偏移按名称从本表解析。</p>
     */
    private static final FieldSpec[] FIELD_LAYOUT = {
            new FieldSpec("CacheCnt", 0, 4, 4),
            new FieldSpec("RTcnt", 4, 4, 4),
            new FieldSpec("cycle_count", 8, 4, 4),
            new FieldSpec("ErrorCacheCnt", 12, 4, 4),
            new FieldSpec("ErrorCnt", 16, 4, 4),
            new FieldSpec("WKC", 20, 2, 2),
            new FieldSpec("ExpectedWKC", 22, 2, 2),
            new FieldSpec("CycleTimeSpan", 24, 4, 4),
            new FieldSpec("frame_errors", 28, 4, 4),
            new FieldSpec("lost_frames", 32, 4, 4),
            new FieldSpec("checksum_errors", 36, 4, 4),
            new FieldSpec("timeout_frames", 40, 4, 4),
            new FieldSpec("rx_error_count", 44, 8192, 4),
            new FieldSpec("tx_error_count", 8236, 8192, 4),
            new FieldSpec("lost_link_count", 16428, 4096, 2),
            new FieldSpec("invalid_frame_count", 20524, 4096, 2),
            new FieldSpec("working_counter_errors", 24620, 2, 2),
            new FieldSpec("consecutive_wkc_errors", 24622, 2, 2),
            new FieldSpec("total_wkc_mismatches", 24624, 4, 4),
            new FieldSpec("cycle_start_time", 24632, 8, 8),
            new FieldSpec("cycle_time_accumulator", 24640, 8, 8),
            new FieldSpec("last_snapshot_time", 24648, 8, 8),
            new FieldSpec("snapshot_cycle_count", 24656, 4, 4),
            new FieldSpec("last_cycle_time_us", 24664, 8, 8),
            new FieldSpec("cur_sec_jitter_acc", 24672, 8, 8),
            new FieldSpec("cur_sec_jitter_max", 24680, 8, 8),
            new FieldSpec("cur_sec_jitter_count", 24688, 4, 4),
    };

    /**
     * Offsets resolved by name from FIELD_LAYOUT in the static initializer, so the table is the
     * single place where the native layout is described.
     */
    static final int CYCLE_COUNT_OFFSET;           // cycle_count
    static final int CYCLE_TIME_SPAN_OFFSET;       // CycleTimeSpan
    static final int FRAME_ERRORS_OFFSET;          // frame_errors
    static final int LOST_FRAMES_OFFSET;           // lost_frames
    static final int CHECKSUM_ERRORS_OFFSET;       // checksum_errors
    static final int TIMEOUT_FRAMES_OFFSET;        // timeout_frames
    static final int CUR_SEC_JITTER_ACC_OFFSET;    // cur_sec_jitter_acc（抖动累计）
    /**
     * Read as an unsigned 32-bit count; together with the jitter accumulator it gives the per-slot
     * average.
     */
    static final int CUR_SEC_JITTER_COUNT_OFFSET;  // cur_sec_jitter_count（抖动样本数）

    // diagnostics_summary_t 的 native 尺寸
    private static final int NATIVE_SUMMARY_SIZE = 192;

    /** WKC 未知哨兵值。 */
    public static final int WKC_UNKNOWN = 0xFFFF;

    /** native 恢复事件环形队列容量（单次读取上限）。 */
    public static final int RECOVERY_EVENT_RING_CAPACITY = 256;

    // ==================== 真值链状态 ====================

    private final AtomicLong realOpSeq = new AtomicLong();
    /**
     * Serialises truth-chain evaluation against realOpTracker and guards errorLogged.
     */
    private final Object realOpLock = new Object();
    /**
     * Holds per-slave streaks across evaluations; shared by captureRealOpTruth and
     * evaluateSlaveRealOp.
     */
    private final RealOpStabilityTracker realOpTracker = new RealOpStabilityTracker();
    // 真值链读取失败是否已记录（只记首条，全部成功后复位）
    private boolean errorLogged;

    static {
        // end is the first byte after the previous field; each field must start at end rounded up
        // to its alignment, which checks the table as a packed C layout with no gaps.
        int end = 0;
        int prevOffset = -1;
        for (FieldSpec spec : FIELD_LAYOUT) {
            // Zero or negative sizes or alignments would break the rounding below, so they fail
            // class loading first.
            if (spec.size <= 0 || spec.align <= 0) {
                throw new AssertionError("native 诊断偏移表: 字段 " + spec.name
                        + " 的宽度/对齐非法");
            }
            // An offset not divisible by its alignment cannot be where a C compiler places the
            // field.
            if (spec.offset % spec.align != 0) {
                throw new AssertionError("native 诊断偏移表: 字段 " + spec.name
                        + " 偏移 " + spec.offset + " 未按 " + spec.align + " 字节对齐");
            }
            // Offsets must strictly increase, which also rejects duplicate or reordered entries.
            if (spec.offset <= prevOffset) {
                throw new AssertionError("native 诊断偏移表: 字段 " + spec.name
                        + " 偏移 " + spec.offset + " 未递增 (上一字段 " + prevOffset + ")");
            }
            // Rounds end up to the alignment; for example total_wkc_mismatches ends at
            // 24624+4=24628, and cycle_start_time with 8-byte alignment must then start at
            // (24628+7)/8*8=24632, matching the table.
            int expected = (end + spec.align - 1) / spec.align * spec.align;
            if (spec.offset != expected) {
                throw new AssertionError("native 诊断偏移表: 字段 " + spec.name
                        + " 偏移应为 " + expected + " (前序总长 " + end + ", 对齐 "
                        + spec.align + "), 实际声明 " + spec.offset);
            }
            // Arrays count with their full byte size here; rx_error_count at 44 with 8192 bytes
            // ends at 8236, where tx_error_count starts.
            end = spec.offset + spec.size;
            prevOffset = spec.offset;
        }
        // The last field must end inside the native struct size, or reads at the tail offsets
        // would pass its end.
        if (end > DIAG_STRUCT_SIZE) {
            throw new AssertionError("native 诊断偏移表: 尾部 " + end
                    + " 超出 internal_diagnostics_t 尺寸 287520");
        }
        // Any missing name makes offsetOf throw AssertionError, so the class fails to load instead
        // of reading a wrong offset.
        CYCLE_COUNT_OFFSET = offsetOf("cycle_count");
        CYCLE_TIME_SPAN_OFFSET = offsetOf("CycleTimeSpan");
        FRAME_ERRORS_OFFSET = offsetOf("frame_errors");
        LOST_FRAMES_OFFSET = offsetOf("lost_frames");
        CHECKSUM_ERRORS_OFFSET = offsetOf("checksum_errors");
        TIMEOUT_FRAMES_OFFSET = offsetOf("timeout_frames");
        CUR_SEC_JITTER_ACC_OFFSET = offsetOf("cur_sec_jitter_acc");
        CUR_SEC_JITTER_COUNT_OFFSET = offsetOf("cur_sec_jitter_count");
        // JNA computes the structure size from getFieldOrder and its default alignment; a mismatch
        // with the native summary size fails class loading.
        int size = new NativeSummary().size();
        if (size != NATIVE_SUMMARY_SIZE) {
            throw new AssertionError("NativeSummary 尺寸不符: JNA=" + size
                    + " != native=192 —— 请按 Core.h 的 diagnostics_summary_t 逐字段核对");
        }
    }

    /**
     * The constructor binds to the CalnovexCore.INSTANCE singleton. The sampler is not started here,
     * only by startSampler or setEnabled(true).
     */
    MasterDiagnosticsInfo(EtherCATMaster master, short masterIndex) {
        this.master = master;
        this.masterIndex = masterIndex;
        this.core = CalnovexCore.INSTANCE;
        // Diagnostics receives only the master index, so its reads do not go through this class's
        // release check.
        this.diagnostics = new Diagnostics(masterIndex);
    }

    /** 按字段名从布局表解析偏移。 */
    private static int offsetOf(String name) {
        // Linear search over the short table; it runs only during static initialization.
        for (FieldSpec f : FIELD_LAYOUT) {
            if (f.name.equals(name)) return f.offset;
        }
        throw new AssertionError("native 诊断偏移表缺少字段: " + name);
    }

    // ==================== 入口检查 ====================

    /** 主站已释放或正在关闭时抛出 {@link IllegalStateException}。 */
    private void ensureNotReleased() {
        // Checked before native reads so a disposed master's index is never passed to the core.
        if (master != null && master.isDisposedOrClosing()) {
            throw new IllegalStateException(
                    "EtherCAT 主站已释放, 禁止访问主站诊断信息 (主站编号: " + masterIndex + ")");
        }
    }

    // ==================== 诊断开关 ====================

    /** 查询诊断是否开启。 */
    public boolean isEnabled() {
        ensureNotReleased();
        // Reads the native flag; it does not reflect whether the local sampler is running.
        return core.GetDiagnosticsEnabled(masterIndex);
    }

    /** 开启/关闭诊断。开启时启动采样器，关闭时停止采样器。 */
    public void setEnabled(boolean enable) {
        ensureNotReleased();
        // The native switch is set before the sampler starts, so the first tick already sees
        // counters advancing.
        core.SetDiagnosticsEnabled(masterIndex, enable);
        if (enable) {
            startSampler();
        } else {
            stopSampler();
        }
    }

    /**
     * Returns early while running so repeated enables do not create a second timer; the first tick
     * fires after one period.
     */
    void startSampler() {
        if (samplerRunning) return;
        samplerRunning = true;
        // Daemon timer, so it does not keep the JVM alive; the name carries the master index for
        // thread dumps.
        sampler = new Timer("DiagSampler-" + masterIndex, true);
        // Fixed-rate scheduling can run late ticks back to back; sampleDiagnostics measures the
        // real span per tick, so the rates stay correct.
        sampler.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sampleDiagnostics();
            }
        }, SAMPLER_PERIOD_MS, SAMPLER_PERIOD_MS);
    }

    /**
     * The flag is cleared before cancelling so a tick that fires afterwards returns at its first
     * check.
     */
    void stopSampler() {
        samplerRunning = false;
        if (sampler != null) {
            sampler.cancel();
            sampler = null;
        }
        // Clearing the window and baseline makes a later restart begin by seeding fresh baselines
        // instead of taking a delta across the stopped period.
        synchronized (sampleLock) {
            sampleHead = 0;
            sampleCount = 0;
            hasBaseline = false;
            lastRateCycleCount = 0;
            lastRateNanos = 0;
            cycleRateHz = 0;
        }
    }

    /** Releases what this view owns when its master closes: the sampler timer. */
    void release() {
        // Only the sampler timer is owned here; DC caches and truth-chain state are left as they
        // are.
        stopSampler();
    }

    boolean isSamplerRunning() {
        return samplerRunning;
    }

    // ------------------------------------------------------------------
    // 采样体
    // ------------------------------------------------------------------

    /**
     * 读取 native 诊断区的 cycle_count、各类错误帧计数与抖动累计，
     * 把与上一次的差值写入滚动窗。计数回绕时取当前值作为增量。
     */
    private void sampleDiagnostics() {
        // Stops sampling a closing master even if the timer has not been cancelled yet.
        if (master.isDisposedOrClosing() || !samplerRunning) return;
        try {
            Pointer diagPtr = core.GetDiagnosticsPointer(masterIndex);
            // No diagnostics block yet means nothing is recorded and the baselines stay as they
            // were.
            if (diagPtr == null || diagPtr == Pointer.NULL) return;
            // Native counters are 32-bit unsigned; toUnsignedLong keeps values above 2^31 positive
            // so deltas are not negative.
            long cycle = Integer.toUnsignedLong(diagPtr.getInt(CYCLE_COUNT_OFFSET));
            // The four error counters are summed into one lost-frame figure, so the window tracks
            // their combined increase.
            long lost = Integer.toUnsignedLong(diagPtr.getInt(FRAME_ERRORS_OFFSET))
                    + Integer.toUnsignedLong(diagPtr.getInt(LOST_FRAMES_OFFSET))
                    + Integer.toUnsignedLong(diagPtr.getInt(CHECKSUM_ERRORS_OFFSET))
                    + Integer.toUnsignedLong(diagPtr.getInt(TIMEOUT_FRAMES_OFFSET));
            // Cumulative jitter within the native current-second window; only its increase between
            // ticks is stored.
            double jitterAcc = diagPtr.getDouble(CUR_SEC_JITTER_ACC_OFFSET);
            long jitterCount = Integer.toUnsignedLong(diagPtr.getInt(CUR_SEC_JITTER_COUNT_OFFSET));
            long nowNanos = System.nanoTime();
            synchronized (sampleLock) {
                // The first tick after start, stop or reset only records the baselines.
                if (!hasBaseline) {
                    lastCycleCount = cycle;
                    lastLostFrames = lost;
                    lastJitterAcc = jitterAcc;
                    lastJitterCount = jitterCount;
                    lastSampleNanos = nowNanos;
                    hasBaseline = true;
                    return;
                }
                // Elapsed real time since the previous tick in milliseconds, for example 200.4 for
                // a slightly late tick.
                double spanMs = (nowNanos - lastSampleNanos) / 1_000_000.0;
                // If the gap is non-positive or over 10 s, for example after a stalled timer, every
                // baseline is re-seeded and nothing is recorded.
                if (spanMs <= 0 || spanMs > 10_000) {
                    lastCycleCount = cycle;
                    lastLostFrames = lost;
                    lastJitterAcc = jitterAcc;
                    lastJitterCount = jitterCount;
                    lastSampleNanos = nowNanos;
                    return;
                }
                // A counter lower than its baseline (wrapped or reset) takes its current value as
                // the delta; for example baseline 4294967290 and current 5 gives 5.
                long dCycle = cycle >= lastCycleCount ? cycle - lastCycleCount : cycle;
                long dLost = lost >= lastLostFrames ? lost - lastLostFrames : lost;
                // More than 1,000,000 cycles in one tick is treated as implausible; the baselines
                // are re-seeded and the slot is skipped so one jump cannot distort the 5 s rate.
                if (dCycle > 1_000_000) {
                    lastCycleCount = cycle;
                    lastLostFrames = lost;
                    lastJitterAcc = jitterAcc;
                    lastJitterCount = jitterCount;
                    lastSampleNanos = nowNanos;
                    return;
                }
                double dJitterAcc;
                long dJitterCount;
                // The native jitter window restarts each second, so if either the accumulator or
                // the count went backward, the current values are taken as the increase since that
                // restart.
                if (jitterAcc >= lastJitterAcc && jitterCount >= lastJitterCount) {
                    dJitterAcc = jitterAcc - lastJitterAcc;
                    dJitterCount = jitterCount - lastJitterCount;
                } else {
                    dJitterAcc = jitterAcc;
                    dJitterCount = jitterCount;
                }
                // All five arrays are written at the same index so one slot always describes one
                // tick.
                cycleDeltas[sampleHead] = dCycle;
                lostFrameDeltas[sampleHead] = dLost;
                sampleSpanMs[sampleHead] = spanMs;
                jitterSums[sampleHead] = dJitterAcc;
                jitterCounts[sampleHead] = dJitterCount;
                // Wraps the head; after slot 24 the next write goes to slot 0, overwriting the
                // oldest sample.
                sampleHead = (sampleHead + 1) % RING_CAPACITY;
                // Counts up to capacity and then stays there, marking the window as full.
                if (sampleCount < RING_CAPACITY) sampleCount++;
                // Baselines advance only after the slot is stored, so each recorded delta starts
                // where the previous one ended.
                lastCycleCount = cycle;
                lastLostFrames = lost;
                lastJitterAcc = jitterAcc;
                lastJitterCount = jitterCount;
                lastSampleNanos = nowNanos;
            }
        } catch (Exception e) {
            // 采样失败时保留上一轮数据
        }
    }

    /**
     * 滚动窗合计：{totalDCycle, totalDLost, totalSpanMs × 1000}。
     */
    private long[] computeWindowTotals() {
        // Sums every filled slot under the lock; the span is multiplied by 1000 and returned in
        // microseconds so it fits the long array, for example 25 slots of 200.0 ms give 5,000,000.
        synchronized (sampleLock) {
            long dCycle = 0;
            long dLost = 0;
            double spanMs = 0;
            for (int i = 0; i < sampleCount; i++) {
                dCycle += cycleDeltas[i];
                dLost += lostFrameDeltas[i];
                spanMs += sampleSpanMs[i];
            }
            return new long[]{dCycle, dLost, (long) (spanMs * 1000.0)};
        }
    }

    // ==================== 高频诊断参数 ====================

    /** 获取丢包率（0.0-1.0）。 */
    public float getPacketLossRate() {
        ensureNotReleased();
        // Native passthrough; the native side computes the ratio, not the sampler window.
        return core.GetPacketLossRate(masterIndex);
    }

    /** 获取迟到帧率（0.0-1.0）。 */
    public float getLateFrameRate() {
        ensureNotReleased();
        return core.GetLateFrameRate(masterIndex);
    }

    /** 诊断网卡健康。 */
    public int diagnoseNicHealth() {
        ensureNotReleased();
        return core.DiagnoseNicHealth(masterIndex);
    }

    /** 验证网卡健康。 */
    public int verifyNicHealth(int sampleCount, int timeoutMs) {
        ensureNotReleased();
        // sampleCount and timeoutMs are passed through unchanged to the native check.
        return core.VerifyNicHealth(masterIndex, sampleCount, timeoutMs);
    }

    /** 自动恢复网卡。 */
    public int autoRecoverNic() {
        ensureNotReleased();
        return core.AutoRecoverNic(masterIndex);
    }

    /**
     * 每秒循环次数（Hz）。
     *
     * <p>优先用采样器滚动窗的 Δcycle/Δt；窗内无有效数据时回落到 {@link #resolveCycleRateHz()}。</p>
     */
    public int getRTcnt() {
        // Sums the window under sampleLock; this path has no release check, so after release it
        // still returns the last window rate.
        synchronized (sampleLock) {
            long dCycle = 0;
            double spanMs = 0;
            for (int i = 0; i < sampleCount; i++) {
                dCycle += cycleDeltas[i];
                spanMs += sampleSpanMs[i];
            }
            // At least 1 ms of span is required before dividing; for example 5000 cycles over 5000
            // ms gives 1000 Hz.
            if (spanMs >= 1.0) {
                int hz = (int) (dCycle * 1000.0 / spanMs);
                // A window with no counted cycles falls through to the summary-based fallback
                // rather than reporting 0.
                if (hz > 0) return hz;
            }
        }
        // Called outside sampleLock because the fallback may itself lock it inside
        // measureCycleRateHz.
        return resolveCycleRateHz();
    }

    /**
     * 解析名义循环频率（Hz）。
     *
     * <p>依次尝试：摘要的 bus_cycle_hz、rt_frequency、由 cycle_time_us 推算；
     * 再由 CycleTimeSpan 推算；最后用 GetCycleCount 差分测频。均不可用返回 0。</p>
     */
    private int resolveCycleRateHz() {
        // readSummary and getCycleTimeSpan throw IllegalStateException on a released master; the
        // catch below turns that into 0.
        try {
            NativeSummary summary = readSummary();
            if (summary != null) {
                // A native bus frequency wins over all derived values.
                if (summary.bus_cycle_hz > 0) return summary.bus_cycle_hz;
                int rtFreq = summary.rt_frequency;
                if (rtFreq > 0) return rtFreq;
                int cycleTimeUs = summary.cycle_time_us;
                // cycle_time_us 1000 gives 1000 Hz; values up to 1,000,000 are accepted and
                // Math.max keeps the result at least 1, so 600,000 gives round(1.67)=2.
                if (cycleTimeUs > 0 && cycleTimeUs <= 1_000_000) {
                    return Math.max(1, (int) Math.round(1_000_000.0 / cycleTimeUs));
                }
            }
            // Second fallback: the measured span from the diagnostics block, converted the same
            // way.
            int timeSpanUs = getCycleTimeSpan();
            if (timeSpanUs > 0 && timeSpanUs <= 1_000_000) {
                return Math.max(1, (int) Math.round(1_000_000.0 / timeSpanUs));
            }
            // Last fallback; its first call only seeds and returns 0, so a non-zero value needs a
            // second call at least 50 ms later.
            int measured = measureCycleRateHz();
            return measured > 0 ? measured : 0;
        } catch (Exception e) {
            // Any failure in the chain, including a released master, reports 0 rather than
            // throwing.
            return 0;
        }
    }

    /**
     * 用两次 GetCycleCount 的差值除以时间差测频（Hz）。
     *
     * <p>两次调用间隔过短或结果越界时返回上一次的测量值。</p>
     */
    private int measureCycleRateHz() {
        // The native read happens before taking the lock so the lock is not held across the native
        // call.
        long nowCycle = core.GetCycleCount(masterIndex);
        long nowNanos = System.nanoTime();
        synchronized (sampleLock) {
            // No previous measurement, or a counter that went backward, re-seeds and clears the
            // stored rate.
            if (lastRateNanos == 0 || nowCycle < lastRateCycleCount) {
                lastRateCycleCount = nowCycle;
                lastRateNanos = nowNanos;
                cycleRateHz = 0;
                return 0;
            }
            double spanSec = (nowNanos - lastRateNanos) / 1_000_000_000.0;
            // A gap over 10 s or a non-positive gap re-seeds and returns the last accepted rate.
            if (spanSec <= 0 || spanSec > 10.0) {
                lastRateCycleCount = nowCycle;
                lastRateNanos = nowNanos;
                return cycleRateHz;
            }
            // Under 50 ms the baseline is left in place so it keeps aging until a measurable
            // interval has passed.
            if (spanSec < 0.05) return cycleRateHz;
            // For example 1000 cycles over 0.5 s gives 2000 Hz.
            double hz = (nowCycle - lastRateCycleCount) / spanSec;
            lastRateCycleCount = nowCycle;
            lastRateNanos = nowNanos;
            // Rates outside 1..100,000 Hz are discarded but the baseline still moves, so the next
            // call measures a fresh interval.
            if (hz >= 1.0 && hz <= 100_000.0) {
                cycleRateHz = (int) Math.round(hz);
            }
            return cycleRateHz;
        }
    }

    /**
     * 每秒错误数：滚动窗内错误帧增量之和除以窗长。
     */
    public long getErrorCnt() {
        // Errors per second over the window, truncated; for example 10 errors over 5000 ms give 2,
        // and an empty window gives 0.
        synchronized (sampleLock) {
            long dLost = 0;
            double spanMs = 0;
            for (int i = 0; i < sampleCount; i++) {
                dLost += lostFrameDeltas[i];
                spanMs += sampleSpanMs[i];
            }
            if (spanMs < 1.0) return 0;
            return (long) (dLost * 1000.0 / spanMs);
        }
    }

    /** 循环时间差（us），直接读 native 诊断区。 */
    public int getCycleTimeSpan() {
        ensureNotReleased();
        Pointer diagPtr = core.GetDiagnosticsPointer(masterIndex);
        if (diagPtr == null || diagPtr == Pointer.NULL) return 0;
        // Read as a signed 32-bit value in microseconds; resolveCycleRateHz and getBusLoadPercent
        // use it only when it is positive.
        return diagPtr.getInt(CYCLE_TIME_SPAN_OFFSET);
    }

    /**
     * 平均抖动（us）：窗内 Δjitter_acc / Δjitter_count，无样本为 0。
     */
    public double getAvgJitterUs() {
        // Weighted by sample count across slots; for example an accumulator increase of 50.0 over
        // 100 samples gives 0.5 µs.
        synchronized (sampleLock) {
            double acc = 0;
            long cnt = 0;
            for (int i = 0; i < sampleCount; i++) {
                acc += jitterSums[i];
                cnt += jitterCounts[i];
            }
            return cnt > 0 ? acc / cnt : 0.0;
        }
    }

    /** 邮箱最大延时（us）。 */
    public double getMailboxLatencyUs() {
        // Each summary getter reads the whole native summary anew, so two getters can reflect
        // different moments.
        NativeSummary s = readSummary();
        return s == null ? 0.0 : s.mailbox_max_latency_us;
    }

    /** 邮箱平均延时（us）。 */
    public double getMailboxLatencyAvgUs() {
        NativeSummary s = readSummary();
        return s == null ? 0.0 : s.mailbox_avg_latency_us;
    }

    /** 读取 native 诊断摘要，不可用或加载失败返回 null。 */
    private NativeSummary readSummary() {
        // Throws IllegalStateException on a released master, which propagates out of most summary
        // getters.
        ensureNotReleased();
        Pointer summaryPtr = core.GetSummaryPointer(masterIndex);
        if (summaryPtr != null && summaryPtr != Pointer.NULL) {
            try {
                // The constructor copies the native memory into the Java fields immediately.
                return new NativeSummary(summaryPtr);
            } catch (Exception e) {
                // Failures are logged at DEBUG level and reported as null, which each getter maps
                // to its own default.
                LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                        "[诊断] 加载主站诊断摘要失败 (主站 " + masterIndex + "): " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    // ==================== WKC / PHY ====================

    public int getWcDeficit() {
        return diagnostics.getWcDeficit();
    }

    public int getPhyLinkBitMask() {
        return diagnostics.getPhyLinkBitMask();
    }

    /**
     * Same value as the bit mask; kept as a second name for it.
     */
    public int getPhyLinkState() {
        return getPhyLinkBitMask();
    }

    public EtherCATTypes.PhyLinkState getPrimaryPhyLinkState() {
        return diagnostics.getPrimaryPhyLinkState();
    }

    public EtherCATTypes.PhyLinkState getSecondaryPhyLinkState() {
        return diagnostics.getSecondaryPhyLinkState();
    }

    public long[] getPiggybackConsumeCounters() {
        return diagnostics.getPiggybackConsumeCounters();
    }

    public long[] getPiggybackCallCounters() {
        return diagnostics.getPiggybackCallCounters();
    }

    public int getMappedSlaveCount() {
        return diagnostics.getMappedSlaveCount();
    }

    public int getWkcActualMirror() {
        return diagnostics.getWkcActualMirror();
    }

    public int getWkcExpectedMirror() {
        return diagnostics.getWkcExpectedMirror();
    }

    /** 副口 WKC，读取失败返回 {@link #WKC_UNKNOWN}。 */
    public int secondaryWkc() {
        try {
            // Only the low 16 bits are kept; any Throwable is logged once through the truth-chain
            // logger and reported as WKC_UNKNOWN.
            return core.GetSecondaryWKCEx(masterIndex) & 0xFFFF;
        } catch (Throwable e) {
            logRealOpFailure("SecondaryWkc", e);
            return WKC_UNKNOWN;
        }
    }

    public boolean secondaryWkcKnown() {
        // A native value of 0xFFFF cannot be told apart from a failed read and is also reported as
        // unknown.
        return (secondaryWkc() & 0xFFFF) != WKC_UNKNOWN;
    }

    // ==================== 总线 / SMI / 冗余口 ====================

    /** 总线周期频率（Hz），摘要不可用时回落到 {@link #getRTcnt()}。 */
    public long getBusCycleHz() {
        NativeSummary s = readSummary();
        if (s != null) {
            // Converted as unsigned so a large native value is not read as negative.
            long hz = Integer.toUnsignedLong(s.bus_cycle_hz);
            if (hz > 0L) {
                return hz;
            }
        }
        // Falls back to the sampler window or its own fallbacks when the summary is missing or
        // reports 0.
        int rtCnt = getRTcnt();
        return rtCnt > 0 ? rtCnt : 0L;
    }

    public double getBusMaxJitterUs() {
        NativeSummary s = readSummary();
        return s == null ? 0.0 : s.bus_max_jitter_us;
    }

    public double getBusAvgJitterUs() {
        NativeSummary s = readSummary();
        return s == null ? 0.0 : s.bus_avg_jitter_us;
    }

    public double getBusRoundtripUs() {
        NativeSummary s = readSummary();
        return s == null ? 0.0 : s.bus_roundtrip_us;
    }

    /** 总线负载（%）：往返时间占循环时间的比例，上限 100。 */
    public double getBusLoadPercent() {
        // Two separate reads, the roundtrip from the summary and the span from the diagnostics
        // block.
        double roundtripUs = getBusRoundtripUs();
        int cycleTimeSpan = getCycleTimeSpan();
        // A non-positive span or non-positive roundtrip gives 0.
        if (cycleTimeSpan > 0 && !(roundtripUs <= 0.0)) {
            // Roundtrip as a share of the cycle span; 250 µs against 1000 µs gives 25, and 1200 µs
            // is clamped to 100.
            double load = roundtripUs / cycleTimeSpan * 100.0;
            return load > 100.0 ? 100.0 : load;
        }
        return 0.0;
    }

    public double getBusCleanMaxJitterUs() {
        NativeSummary s = readSummary();
        return s == null ? 0.0 : s.bus_clean_max_jitter_us;
    }

    public long getSmiCount() {
        NativeSummary s = readSummary();
        // The native count is unsigned 32-bit, so it is widened without sign.
        return s == null ? 0L : Integer.toUnsignedLong(s.smi_count);
    }

    public double getSmiPeakUs() {
        NativeSummary s = readSummary();
        return s == null ? 0.0 : s.smi_peak_us;
    }

    public long getCycleCount() {
        ensureNotReleased();
        try {
            // Any exception from the native call reports 0, after the release check has already
            // passed.
            return core.GetCycleCount(masterIndex);
        } catch (Exception e) {
            return 0L;
        }
    }

    public boolean isHardwareSmiCounterAvailable() {
        ensureNotReleased();
        try {
            // Any non-zero native result means the hardware counter is available.
            return core.GetSmiMsrAvailable(masterIndex) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** RT 线程所在 CPU 核，读取失败返回 -1。 */
    public int getWdkRtCpuCore() {
        ensureNotReleased();
        try {
            // The release check still throws; only native failures map to -1.
            return core.GetWdkRtCpuIndex(masterIndex);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isPrimaryPortOk() {
        NativeSummary s = readSummary();
        // Both a missing summary and a zero flag read as false.
        return s != null && s.primary_port_ok != 0;
    }

    public boolean isSecondaryPortOk() {
        NativeSummary s = readSummary();
        return s != null && s.secondary_port_ok != 0;
    }

    public long getPrimaryPortErrors() {
        NativeSummary s = readSummary();
        // Error count over the native window, widened as unsigned.
        return s == null ? 0L : Integer.toUnsignedLong(s.primary_port_errors_window);
    }

    public long getSecondaryPortErrors() {
        NativeSummary s = readSummary();
        return s == null ? 0L : Integer.toUnsignedLong(s.secondary_port_errors_window);
    }

    public boolean isRedundancyActive() {
        NativeSummary s = readSummary();
        return s != null && s.redundancy_active != 0;
    }

    public int getWorstSlaveIndex() {
        NativeSummary s = readSummary();
        // Widened as unsigned 16-bit so slave numbers above 32767 stay positive; 0 is also
        // returned when no summary exists.
        return s == null ? 0 : Short.toUnsignedInt(s.worst_slave_index);
    }

    /** 最差链路质量，摘要不可用返回 -1。 */
    public short getWorstLinkQuality() {
        // -1 marks a missing summary; other values come straight from the signed native field.
        NativeSummary s = readSummary();
        if (s == null) {
            return -1;
        }
        return s.worst_link_quality;
    }

    public int getSyncWindowThreshold() {
        ensureNotReleased();
        // Threshold in nanoseconds; dcSyncWindowThresholdNs treats non-positive values as unset.
        return core.GetSyncWindowThreshold(masterIndex);
    }

    public void setSyncWindowThreshold(int thresholdNs) {
        ensureNotReleased();
        core.SetSyncWindowThreshold(masterIndex, thresholdNs);
    }

    // ==================== DC 诊断 ====================

    /** DC 诊断快照，{@value #DC_SNAPSHOT_TTL_MS} ms 内复用缓存；构建失败返回空快照。 */
    public DcDiagnosticsSnapshot dcDiagnostics() {
        // Builds under dcLock, so concurrent callers wait for one build and then share the cached
        // result.
        ensureNotReleased();
        synchronized (dcLock) {
            // Milliseconds since this instance was created, from the monotonic clock.
            long nowMs = (System.nanoTime() - dcStartNanos) / 1000000L;
            // For example a snapshot built at 10,000 ms is reused at 11,500 ms and rebuilt from
            // 12,000 ms.
            if (dcSnapshot != null && nowMs - dcSnapshotMs < DC_SNAPSHOT_TTL_MS) {
                return dcSnapshot;
            }
            DcDiagnosticsSnapshot snapshot;
            try {
                snapshot = buildDcSnapshot();
            } catch (Throwable e) {
                logRealOpFailure("DcDiagnostics", e);
                // A failed build is cached too, so a failing read is not retried for the next 2 s.
                snapshot = DcDiagnosticsSnapshot.empty(masterIndex);
            }
            dcSnapshot = snapshot;
            dcSnapshotMs = nowMs;
            return snapshot;
        }
    }

    /** 从最近一次缓存的 DC 快照中取指定从站，无缓存返回 null。 */
    public DcSlaveSnapshot tryGetDcSample(int slaveNum) {
        // Reads the volatile field without the lock and does not trigger a rebuild, so the result
        // may be older than the TTL.
        DcDiagnosticsSnapshot snapshot = this.dcSnapshot;
        return snapshot != null ? snapshot.find(slaveNum) : null;
    }

    /**
     * Also drops every slave history, so stall counts, jitter samples and convergence timings
     * restart from empty.
     */
    public void invalidateDcSnapshot() {
        synchronized (dcLock) {
            dcSnapshot = null;
            dcSnapshotMs = -4611686018427387904L;
            dcHistories.clear();
        }
    }

    /** 同步窗阈值（ns），未设置或读取失败返回 null。 */
    public Integer dcSyncWindowThresholdNs() {
        try {
            // Goes through getSyncWindowThreshold, so a released master is caught here, logged and
            // reported as null.
            int threshold = getSyncWindowThreshold();
            return threshold > 0 ? Integer.valueOf(threshold) : null;
        } catch (Throwable e) {
            logRealOpFailure("Dc.SyncWindowThreshold", e);
            return null;
        }
    }

    /** 参考时钟从站及其档位。 */
    public DcReferenceClockInfo dcReferenceClock() {
        int refIndex;
        try {
            // Takes the index from the master object, while buildDcSnapshot reads the
            // reference-clock index from the native core.
            refIndex = master.getReferenceClockSlaveIndex();
        } catch (Throwable e) {
            logRealOpFailure("Dc.ReferenceClock.SlaveIndex", e);
            return new DcReferenceClockInfo(0, DcReferenceClockTier.UNKNOWN,
                    "参考钟站号读取失败", false);
        }
        // Index 0 means no reference clock is configured.
        if (refIndex == 0) {
            return DcReferenceClockInfo.NONE;
        }
        Slave slave = null;
        try {
            List<Slave> slaves = master.slaves();
            // The index is treated as 1-based into the slave list; an index past the list end
            // leaves slave null.
            if (slaves != null && refIndex <= slaves.size()) {
                slave = slaves.get(refIndex - 1);
            }
        } catch (Throwable e) {
            logRealOpFailure("Dc.ReferenceClock.Slaves", e);
        }
        if (slave == null) {
            return new DcReferenceClockInfo(refIndex, DcReferenceClockTier.UNKNOWN,
                    "参考钟站对象不可用", false);
        }
        try {
            DC dc = slave.DC();
            DC.DcRegisterFacts facts = dc.readDcRegisterFacts();
            // Without a register snapshot the tier cannot be mapped, so it stays UNKNOWN.
            if (!facts.readOk) {
                return new DcReferenceClockInfo(refIndex, DcReferenceClockTier.UNKNOWN,
                        "参考钟从站快照读不到, 档位未知", false);
            }
            boolean hasDc = facts.hasDc;
            boolean dcAssigned = facts.assignActivate != 0;
            // Process data on either side counts.
            boolean hasProcessData = facts.outputBytes > 0L || facts.inputBytes > 0L;
            Boolean armed;
            try {
                armed = dc.sync0Armed();
            } catch (Throwable e) {
                logRealOpFailure("Dc.ReferenceClock.Sync0Armed", e);
                return new DcReferenceClockInfo(refIndex, DcReferenceClockTier.UNKNOWN,
                        "参考钟武装结论读取失败", false);
            }
            // A null from sync0Armed means the arm state is undetermined, which also keeps the
            // tier UNKNOWN.
            if (armed == null) {
                return new DcReferenceClockInfo(refIndex, DcReferenceClockTier.UNKNOWN,
                        "参考钟武装结论未知", false);
            }
            // The tier comes from assignment, process data, arm state and whether a Sync0 cycle
            // time is configured.
            DcReferenceClockTier tier = DcStatusMapper.mapReferenceClockTier(dcAssigned, hasProcessData,
                    armed.booleanValue(), facts.sync0CycleNs > 0);
            // Flags the case where the mapper found no tier at all, as distinct from UNKNOWN.
            boolean noTier = tier == DcReferenceClockTier.NONE;
            return new DcReferenceClockInfo(refIndex, tier,
                    DcStatusMapper.describeReferenceClockTier(tier, hasDc), noTier);
        } catch (Throwable e) {
            logRealOpFailure("Dc.ReferenceClock", e);
            return new DcReferenceClockInfo(refIndex, DcReferenceClockTier.UNKNOWN,
                    "参考钟档位投影异常", false);
        }
    }

    public int dcArmedSlaveCount() {
        return dcDiagnostics().armedSlaveCount;
    }

    public int dcActiveSlaveCount() {
        return dcDiagnostics().activeSlaveCount;
    }

    /** 逐从站读取 DC 寄存器与同步窗，组装 DC 诊断快照。 */
    private DcDiagnosticsSnapshot buildDcSnapshot() {
        // One timestamp is used for capturedAtUtc and for every history update in this build.
        Instant now = Instant.now();
        DcDiagnosticsSnapshot.DcDiagnosticsSnapshotBuilder builder = DcDiagnosticsSnapshot.newBuilder(masterIndex);
        builder.capturedAtUtc = now;
        int slaveCount = 0;
        try {
            // A failed count is logged and left at 0, so no slave is visited.
            slaveCount = master.slaveCount();
        } catch (Throwable e) {
            logRealOpFailure("Dc.SlaveCount", e);
        }
        if (slaveCount < 0) {
            slaveCount = 0;
        }
        List<Slave> slaves = null;
        try {
            slaves = master.slaves();
        } catch (Throwable e) {
            logRealOpFailure("Dc.Slaves", e);
        }
        boolean refClockKnown = true;
        int refClockSlave = 0;
        try {
            // Masked to 16 bits; if this read fails, no slave is marked as reference clock and the
            // snapshot is flagged incomplete.
            refClockSlave = core.GetReferenceClockSlaveIndex(masterIndex) & 0xFFFF;
        } catch (Throwable e) {
            refClockKnown = false;
            logRealOpFailure("Dc.ReferenceClockSlaveIndex", e);
        }
        // Null when the threshold is unset or unreadable; passed on to each slave's window.
        Integer thresholdNs = dcSyncWindowThresholdNs();
        int expectedWkc = 0;
        try {
            expectedWkc = core.GetExpectedWKC(masterIndex) & 0xFFFF;
        } catch (Throwable e) {
            logRealOpFailure("Dc.ExpectedWKC", e);
        }
        // Incomplete also becomes true later for any slave whose register read or arm read fails.
        boolean incomplete = !refClockKnown;
        int activeCount = 0;
        int armedCount = 0;
        int armUnknownCount = 0;
        int activeWithoutPdoCount = 0;
        List<DcSlaveSnapshot> slaveSnapshots = new ArrayList<>(slaveCount);
        if (slaves != null) {
            // Visits only indices present in both the count and the list.
            int limit = Math.min(slaveCount, slaves.size());
            // Indices are 1-based; a list entry that fails to load or is null is skipped without a
            // snapshot entry.
            for (int idx = 1; idx <= limit; idx++) {
                Slave slave;
                try {
                    slave = slaves.get(idx - 1);
                } catch (Throwable e) {
                    logRealOpFailure("Dc.Slaves[" + idx + "]", e);
                    continue;
                }
                if (slave == null) {
                    continue;
                }
                // Exceptions from DC() or readDcRegisterFacts are not caught here; they abort the
                // build, and dcDiagnostics then caches an empty snapshot.
                DC dc = slave.DC();
                DC.DcRegisterFacts facts = dc.readDcRegisterFacts();
                // A failed register read still produces an entry, with DC fields null and
                // capability UNKNOWN.
                if (!facts.readOk) {
                    incomplete = true;
                }
                DcCapability capability;
                try {
                    // Capability combines the register DC flag with the mode from the slave's ESI
                    // data.
                    capability = facts.readOk ? DcStatusMapper.mapCapability(facts.hasDc, dc.dcSyncModeFromEsi())
                            : DcCapability.UNKNOWN;
                } catch (Throwable e) {
                    logRealOpFailure("Dc.Capability[" + idx + "]", e);
                    capability = DcCapability.UNKNOWN;
                }
                DcArmResult armResult = DcArmResult.UNKNOWN;
                Boolean armed;
                try {
                    // A failed arm read leaves armed null, which counts as unknown below for DC
                    // slaves.
                    armed = dc.sync0Armed();
                } catch (Throwable e) {
                    incomplete = true;
                    logRealOpFailure("Dc.Sync0Armed[" + idx + "]", e);
                    armed = null;
                }
                // Compares unsigned 16-bit slave numbers so the match works above 32767.
                boolean isReferenceClock = refClockKnown && refClockSlave == (slave.SlaveNum & 0xFFFF);
                DcSyncWindowInfo window = dc.buildDcSyncWindow(refClockKnown, isReferenceClock, thresholdNs);
                // Histories are keyed by SlaveNum, not by list position, so reordering the list
                // keeps each slave's history.
                DcSampleHistory history = dcHistory(slave.SlaveNum);
                updateDcHistory(history, window, now);
                // Stall flag is null until two samples exist, then true once repeatCount reaches
                // 5; for example the same four numbers read five builds in a row give true.
                DcSyncWindowInfo windowWithHistory = window.withSampleHistory(history.samples.size() >= 2
                        ? Boolean.valueOf(history.repeatCount >= DC_STABLE_REPEAT_THRESHOLD)
                        : null, history.repeatCount, now);
                // Active means readable, DC-capable and with a non-zero AssignActivate value.
                boolean dcActive = facts.readOk && facts.hasDc && facts.assignActivate != 0;
                if (dcActive) {
                    activeCount++;
                    // Active DC slaves with no process data in either direction are counted
                    // separately.
                    if (facts.outputBytes == 0L && facts.inputBytes == 0L) {
                        activeWithoutPdoCount++;
                    }
                }
                // Arm counts only consider readable DC slaves; a FALSE arm state increments
                // neither counter.
                if (facts.readOk && facts.hasDc) {
                    if (Boolean.TRUE.equals(armed)) {
                        armedCount++;
                    } else if (armed == null) {
                        armUnknownCount++;
                    }
                }
                DcSlaveSnapshot.DcSlaveSnapshotBuilder sb = DcSlaveSnapshot.newBuilder();
                sb.slaveIndex = slave.SlaveNum;
                sb.name = safeSlaveName(slave);
                sb.hasDc = facts.readOk && facts.hasDc;
                sb.capability = capability;
                sb.armOutcome = armResult;
                // Register values are reported only when readable and DC-capable, otherwise null
                // so zeros are not mistaken for real settings.
                sb.assignActivate = facts.readOk && facts.hasDc ? Integer.valueOf(facts.assignActivate) : null;
                sb.sync0CycleNs = facts.readOk && facts.hasDc ? Integer.valueOf(facts.sync0CycleNs) : null;
                sb.sync1CycleNs = facts.readOk && facts.hasDc ? Integer.valueOf(facts.sync1CycleNs) : null;
                sb.shiftNs = facts.readOk && facts.hasDc ? Integer.valueOf(facts.shiftNs) : null;
                // A negative delay is reported as null, while the origin mapper still receives the
                // raw value.
                sb.propagationDelayNs = facts.readOk && facts.hasDc && facts.propagationDelayNs >= 0
                        ? Integer.valueOf(facts.propagationDelayNs) : null;
                sb.propagationDelayOrigin = facts.readOk && facts.hasDc
                        ? DcStatusMapper.mapPropagationDelayOrigin(facts.propagationDelayNs)
                        : DcPropagationDelayOrigin.UNKNOWN;
                sb.sync0Armed = armed;
                sb.syncWindow = windowWithHistory;
                // Jitter statistics use the up to 25 diffs kept in the history.
                sb.jitter = DcJitterStats.fromSamples(history.samples);
                // Duration of the last completed out-of-sync period and when it ended; both stay
                // null until one has ended.
                sb.convergenceMs = history.lastOutOfSyncMs;
                sb.convergenceMeasuredAtUtc = history.lastResyncAt;
                sb.outputBytes = facts.outputBytes;
                sb.inputBytes = facts.inputBytes;
                sb.isDcActive = dcActive;
                sb.isReferenceClock = isReferenceClock;
                slaveSnapshots.add(sb.build());
            }
        }
        // 清理已不在从站范围内的历史
        if (!dcHistories.isEmpty()) {
            // Keys are collected first and removed afterwards so the key set is not modified while
            // it is iterated.
            List<Integer> stale = null;
            for (Integer key : dcHistories.keySet()) {
                // Only slave numbers in 1..slaveCount keep their history; for example after the
                // count drops from 5 to 3, slaves 4 and 5 lose theirs.
                if (key != null && key.intValue() > 0 && key.intValue() <= slaveCount) {
                    continue;
                }
                if (stale == null) {
                    stale = new ArrayList<>();
                }
                stale.add(key);
            }
            if (stale != null) {
                for (Integer key : stale) {
                    dcHistories.remove(key);
                }
            }
        }
        int measuredCount = 0;
        int armedFollowerCount = 0;
        int maxAbsDiffNs = 0;
        boolean allInSync = true;
        boolean anyDc = false;
        // Second pass over the built entries to derive master-level drift and sync figures.
        for (DcSlaveSnapshot snap : slaveSnapshots) {
            if (snap.hasDc) {
                anyDc = true;
            }
            // Only armed DC followers count; the reference clock is excluded because it is the
            // time base.
            if (snap.hasDc && !snap.isReferenceClock && Boolean.TRUE.equals(snap.sync0Armed)) {
                armedFollowerCount++;
                DcSyncWindowInfo syncWindow = snap.syncWindow;
                // An armed follower without an applicable window or a measured diff makes
                // allInSync false.
                if (syncWindow.applicable && syncWindow.diffNs != null) {
                    measuredCount++;
                    // Largest absolute diff among measured followers; for example diffs of -120
                    // and 80 give 120.
                    int abs = Math.abs(syncWindow.diffNs.intValue());
                    if (abs > maxAbsDiffNs) {
                        maxAbsDiffNs = abs;
                    }
                    if (!Boolean.TRUE.equals(syncWindow.inSync)) {
                        allInSync = false;
                    }
                } else {
                    allInSync = false;
                }
            }
        }
        builder.hasDc = anyDc;
        builder.syncWindowThresholdNs = thresholdNs;
        builder.activeSlaveCount = activeCount;
        builder.armedSlaveCount = armedCount;
        builder.armedUnknownCount = armUnknownCount;
        builder.activeWithoutProcessDataCount = activeWithoutPdoCount;
        builder.applicableWindowCount = measuredCount;
        builder.armedSyncParticipantCount = armedFollowerCount;
        // Null when no follower was measured, so 0 is not mistaken for perfect sync.
        builder.maxDriftNs = measuredCount > 0 ? Integer.valueOf(maxAbsDiffNs) : null;
        // Null without armed followers; otherwise false if any DC slave's arm state is unknown,
        // even when every armed follower is in sync.
        builder.allInSync = armedFollowerCount > 0 ? Boolean.valueOf(allInSync && armUnknownCount == 0) : null;
        builder.expectedWkc = expectedWkc;
        builder.slaves = slaveSnapshots;
        builder.anyReadFailure = incomplete;
        try {
            // A failure here is logged and leaves both builder fields at their defaults.
            builder.propagationDelayResolvedAtUtc = master.dcPropagationDelayResolvedAtUtc();
            builder.propagationDelayResolveCount = master.dcPropagationDelayResolveCount();
        } catch (Throwable e) {
            logRealOpFailure("Dc.PropagationDelayResolution", e);
        }
        try {
            // Re-reads the reference clock through dcReferenceClock, which takes its index from
            // the master rather than from the native read above.
            builder.referenceClock = dcReferenceClock();
        } catch (Throwable e) {
            logRealOpFailure("Dc.ReferenceClock", e);
            builder.referenceClock = DcReferenceClockInfo.NONE;
        }
        return builder.build();
    }

    /**
     * Called only from buildDcSnapshot while dcLock is held; creates an empty history on first
     * use.
     */
    private DcSampleHistory dcHistory(int slaveNum) {
        DcSampleHistory history = dcHistories.get(slaveNum);
        if (history == null) {
            history = new DcSampleHistory();
            dcHistories.put(slaveNum, history);
        }
        return history;
    }

    /** 记录一次同步窗读数：统计连续相同读数次数、保留最近样本，并测量失步持续时间。 */
    private static void updateDcHistory(DcSampleHistory history, DcSyncWindowInfo info, Instant now) {
        // Defensive return; dcHistory itself never returns null.
        if (history == null) {
            return;
        }
        // Without measured numbers the whole history restarts; lastOutOfSyncMs and lastResyncAt
        // are kept.
        if (!info.hasMeasuredNumbers()) {
            history.lastSignature = null;
            history.repeatCount = 0;
            history.outOfSyncSince = null;
            history.samples.clear();
            return;
        }
        int diffNs = info.diffNs;
        // The low 32 bits of the counter are kept as an int so they fit the signature array.
        int outOfSyncCount = (int) (info.outOfSyncCount & 0xffffffffL);
        // Four numbers identify a reading; an exact repeat of all four counts as no change.
        int[] signature = {diffNs, info.maxDiffNs, info.minDiffNs, outOfSyncCount};
        // Consecutive identical readings increment the count; any difference restarts it at 1.
        if (history.lastSignature != null && Arrays.equals(history.lastSignature, signature)) {
            history.repeatCount++;
        } else {
            history.lastSignature = signature;
            history.repeatCount = 1;
        }
        history.samples.add(new DcJitterStats.Sample(now, diffNs));
        // Keeps the latest 25 samples; the 26th add drops the oldest.
        if (history.samples.size() > DC_HISTORY_CAPACITY) {
            history.samples.remove(0);
        }
        // The start of an out-of-sync period is recorded once; a null inSync leaves the period
        // state unchanged.
        if (Boolean.FALSE.equals(info.inSync)) {
            if (history.outOfSyncSince == null) {
                history.outOfSyncSince = now;
            }
        } else if (Boolean.TRUE.equals(info.inSync) && history.outOfSyncSince != null) {
            // For example out of sync from t to t+1.5 s gives 1500 ms; a negative result is
            // clamped to 0.
            double ms = Duration.between(history.outOfSyncSince, now).toNanos() / 1E06;
            if (ms < 0.0) {
                ms = 0.0;
            }
            // Clamped before narrowing so an overlong period reports Integer.MAX_VALUE rather than
            // wrapping.
            history.lastOutOfSyncMs = ms > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ms;
            history.lastResyncAt = now;
            history.outOfSyncSince = null;
        }
    }

    /**
     * Name failures are logged and replaced by an empty string so one slave cannot abort the
     * snapshot.
     */
    private String safeSlaveName(Slave slave) {
        try {
            String name = slave.name();
            return name != null ? name : "";
        } catch (Throwable e) {
            logRealOpFailure("Dc.SafeSlaveName", e);
            return "";
        }
    }

    // ==================== 重置 / 快照 ====================

    /** 重置诊断计数器、各 PDO 组丢帧统计与采样器滑窗。 */
    public void reset() {
        ensureNotReleased();
        // Native counters are reset first; DC histories, the CS window and truth-chain streaks are
        // left unchanged.
        core.ResetDiagnostics(masterIndex);
        // Resets PDO groups 0 through 7, the same range MasterPDODiagnostics reads.
        for (byte i = 0; i < 8; i++) {
            core.ResetPDOFrameLossStats(masterIndex, i);
        }
        // Without clearing, the next tick would see counters below the baselines, take the raw
        // values as deltas and mix them with pre-reset slots.
        synchronized (sampleLock) {
            sampleHead = 0;
            sampleCount = 0;
            hasBaseline = false;
            lastRateCycleCount = 0;
            lastRateNanos = 0;
            cycleRateHz = 0;
        }
    }

    /** 汇总当前各项诊断值为一个快照。 */
    public DiagnosticsSnapshot getSnapshot() {
        // Each value is read by its own call, so the fields are not from one instant, and a
        // release mid-way throws from whichever getter checks first.
        return new DiagnosticsSnapshot(
                getRTcnt(),
                getErrorCnt(),
                getPacketLossRate(),
                getLateFrameRate(),
                getAvgJitterUs(),
                getMailboxLatencyUs(),
                getMailboxLatencyAvgUs(),
                getCycleTimeSpan(),
                master.WKC(),
                master.expectedWKC(),
                getBusCycleHz(),
                getBusMaxJitterUs(),
                getBusAvgJitterUs(),
                getBusRoundtripUs(),
                getBusLoadPercent(),
                getSmiCount(),
                getSmiPeakUs(),
                isPrimaryPortOk(),
                isSecondaryPortOk(),
                isRedundancyActive()
        );
    }

    // ==================== 恢复阶梯 ====================

    /**
     * 从站恢复阶梯状态。
     *
     * @param slaveNum 从站编号（1-65535）
     * @return 状态快照；编号越界或 native 不可用时返回 available=false 的快照
     */
    public SlaveRecoveryStatus slaveRecovery(int slaveNum) {
        // Out-of-range numbers return the unavailable status without a native call.
        if (slaveNum < 1 || slaveNum > 0xFFFF) {
            return SlaveRecoveryStatus.UNAVAILABLE;
        }
        try {
            // A fresh native structure per call, filled by the native function.
            CalnovexCore.LadderStatusNative s = new CalnovexCore.LadderStatusNative();
            boolean ok = core.RecoveryLadder_GetSlaveStatus(masterIndex, (short) slaveNum, s);
            // A false native result and an exception both map to the shared UNAVAILABLE instance.
            return ok ? new SlaveRecoveryStatus(s) : SlaveRecoveryStatus.UNAVAILABLE;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[恢复阶梯] 从站 " + slaveNum + " 状态不可用 (主站 " + masterIndex + "): "
                            + t.getClass().getName() + ": " + t.getMessage());
            return SlaveRecoveryStatus.UNAVAILABLE;
        }
    }

    /** 主站级恢复阶梯状态。 */
    public MasterLadder masterRecoveryLadder() {
        try {
            CalnovexCore.MasterLadderNative ms = new CalnovexCore.MasterLadderNative();
            // Only the blocked-trigger total is copied from the native structure, by the
            // MasterLadder constructor.
            boolean ok = core.RecoveryLadder_GetMasterStatus(masterIndex, ms);
            return ok ? new MasterLadder(ms) : MasterLadder.UNAVAILABLE;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[恢复阶梯] 主站 " + masterIndex + " 级观测不可用: "
                            + t.getClass().getName() + ": " + t.getMessage());
            return MasterLadder.UNAVAILABLE;
        }
    }

    /** 恢复阶梯序号，读取失败返回 0。 */
    public long recoveryLadderSeq() {
        try {
            // Returns 0 on failure, which callers cannot tell apart from a real zero sequence.
            return core.RecoveryLadder_GetSeq(masterIndex);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[恢复阶梯] 主站 " + masterIndex + " seq 不可用: "
                            + t.getClass().getName() + ": " + t.getMessage());
            return 0L;
        }
    }

    /**
     * 读取给定序号之后的恢复事件。
     *
     * @param afterSeq 起始序号
     * @param maxCount 最多读取条数（≤0 或超过 {@link #RECOVERY_EVENT_RING_CAPACITY} 时取该容量）
     * @return 事件列表；无事件或读取失败返回空列表
     */
    public List<RecoveryEvent> recoveryEvents(int afterSeq, int maxCount) {
        // maxCount 0 or below gives 256, 1000 is capped to 256, and 10 stays 10.
        int cap = maxCount <= 0 ? RECOVERY_EVENT_RING_CAPACITY : maxCount;
        if (cap > RECOVERY_EVENT_RING_CAPACITY) cap = RECOVERY_EVENT_RING_CAPACITY;
        // toArray allocates one contiguous native block of cap structures, which the native call
        // fills in place.
        CalnovexCore.RecoveryEventNative[] buf =
                (CalnovexCore.RecoveryEventNative[]) new CalnovexCore.RecoveryEventNative().toArray(cap);
        try {
            // The native call returns how many entries it wrote after afterSeq.
            int n = core.RecoveryLadder_GetEvents(masterIndex, afterSeq, buf, cap);
            if (n <= 0) return Collections.emptyList();
            // A count larger than the buffer is cut to the buffer size so the loop stays inside
            // it.
            if (n > cap) n = cap;
            List<RecoveryEvent> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Each native entry is converted to an immutable event with unsigned fields.
                out.add(new RecoveryEvent(buf[i]));
            }
            return out;
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[恢复阶梯] 主站 " + masterIndex + " 事件读取不可用: "
                            + t.getClass().getName() + ": " + t.getMessage());
            return Collections.emptyList();
        }
    }

    // ==================== CS 滑窗 / 丢站口径 / 探测真值 ====================

    /** CS 滑窗统计，不可用时返回 available=false 的统计。 */
    public CsWindowStats diagCsWindowStats() {
        try {
            CalnovexCore.CsWindowStatsNative s = new CalnovexCore.CsWindowStatsNative();
            // A zero native result means no statistics, giving the unavailable instance.
            int nz = core.DiagCsWindow_GetStats(masterIndex, s);
            return nz == 0 ? new CsWindowStats() : new CsWindowStats(s);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[CS 滑窗] 主站 " + masterIndex + " 统计不可用: "
                            + t.getClass().getName() + ": " + t.getMessage());
            return new CsWindowStats();
        }
    }

    /** 向 CS 滑窗写入一次采样。 */
    public void diagCsWindowSample(long errorDelta, long cycleCount) {
        try {
            // Failures are logged at DEBUG and otherwise ignored, so the caller gets no signal of
            // a failed sample.
            core.DiagCsWindow_Sample(masterIndex, errorDelta, cycleCount);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[CS 滑窗] 主站 " + masterIndex + " 采样不可用: "
                            + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /** 重置 CS 滑窗。 */
    public void diagCsWindowReset() {
        try {
            core.DiagCsWindow_Reset(masterIndex);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[CS 滑窗] 主站 " + masterIndex + " 重置不可用: "
                            + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /** 丢站数量与首个丢失从站编号，读取失败返回 (0, 0)。 */
    public LostSlaveCensus lostSlaveCensus() {
        // Pre-set to 0 so the first-slave value reads 0 if the native side leaves it unwritten.
        ShortByReference firstRef = new ShortByReference((short) 0);
        try {
            int count = core.Diagnostics_GetLostSlaveCensus(masterIndex, firstRef);
            // The count is used as returned; the first slave number is widened as unsigned 16-bit.
            return new LostSlaveCensus(count, firstRef.getValue() & 0xFFFF);
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[丢站口径] 主站 " + masterIndex + " 不可用: "
                            + t.getClass().getName() + ": " + t.getMessage());
            return new LostSlaveCensus(0, 0);
        }
    }

    /** 探测真值快照，native 返回 0 或读取失败时返回 available=false。 */
    public ProbeTruth probeTruth() {
        IntByReference aliveOut = new IntByReference();
        ShortByReference wkcOut = new ShortByReference((short) 0);
        IntByReference unknownOut = new IntByReference();
        try {
            // A zero native result means no probe data, which maps to the unavailable instance.
            int ok = core.Diagnostics_GetProbeTruth(masterIndex, aliveOut, wkcOut, unknownOut);
            if (ok == 0) {
                return new ProbeTruth();
            }
            // The WKC-bound count is widened as unsigned 16-bit; the other two are used as
            // returned.
            return new ProbeTruth(aliveOut.getValue(), wkcOut.getValue() & 0xFFFF, unknownOut.getValue());
        } catch (Throwable t) {
            LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                    "[探测真值] 主站 " + masterIndex + " 不可用: "
                            + t.getClass().getName() + ": " + t.getMessage());
            return new ProbeTruth();
        }
    }

    /**
     * 读取从站端口错误计数器。
     *
     * @param slaveIndex 从站编号（1-65535）
     * @return 计数器；读取失败返回 null
     * @throws IllegalArgumentException 从站编号越界
     */
    public EtherCATTypes.SlaveErrorCounters readSlaveErrorCounters(int slaveIndex) {
        ensureNotReleased();
        // Unlike slaveRecovery, an out-of-range number throws here instead of returning an
        // unavailable value.
        if (slaveIndex < 1 || slaveIndex > 0xFFFF) {
            throw new IllegalArgumentException("从站编号超出范围: " + slaveIndex + " (有效范围 1-65535)");
        }
        try {
            // Each array holds one counter byte per port, ports 0 to 3.
            byte[] crc = new byte[4];      // 各端口 CRC 错误
            byte[] ftx = new byte[4];      // 帧错误
            byte[] lost = new byte[4];     // 丢失帧
            boolean ok = core.ReadSlavePortErrorCounters(masterIndex, (short) slaveIndex, crc, ftx, lost);
            // A failed read returns null so it is not reported as an all-zero, healthy slave.
            if (!ok) {
                LogManager.getInstance().addLog(LogManager.LogCategory.WARNING,
                        "[诊断] 读取从站 " + slaveIndex + " 端口错误计数器失败, 返回 null (不冒充全 0 健康值)");
                return null;
            }
            EtherCATTypes.SlaveErrorCounters r = new EtherCATTypes.SlaveErrorCounters();
            r.slaveIndex = slaveIndex;
            // CRC errors stay per port, while frame and lost errors are summed across all four
            // ports.
            r.port0CrcErrors = Byte.toUnsignedLong(crc[0]);
            r.port1CrcErrors = Byte.toUnsignedLong(crc[1]);
            r.port2CrcErrors = Byte.toUnsignedLong(crc[2]);
            r.port3CrcErrors = Byte.toUnsignedLong(crc[3]);
            r.frameErrors = sumUnsignedBytes(ftx);
            // Bytes are summed unsigned; lost counters of 1, 0, 255 and 0 give 256.
            r.lostFrames = sumUnsignedBytes(lost);
            return r;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[诊断] 读取从站 " + slaveIndex + " 端口错误计数器异常: "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /** 按无符号字节求和。 */
    private static long sumUnsignedBytes(byte[] arr) {
        // A null array sums to 0.
        if (arr == null) return 0L;
        long s = 0L;
        for (byte b : arr) s += Byte.toUnsignedLong(b);
        return s;
    }

    // ==================== PDO 诊断 ====================

    /** 获取 PDO 丢帧诊断。 */
    public MasterPDODiagnostics getPDO() {
        // Created on the first call and the same instance is returned afterwards.
        if (pdoDiagnostics == null) {
            pdoDiagnostics = new MasterPDODiagnostics(this);
        }
        return pdoDiagnostics;
    }

    // ==================== 故障点 ====================

    /** 获取第一个故障点，无故障或读取失败返回 null。 */
    public BreakPointInfo getBreakPoint() {
        ensureNotReleased();
        try {
            short[] slaveIndices = new short[1];
            byte[] ports = new byte[1];
            byte[] breakpointTypes = new byte[1];
            // Capacity 1 asks the native side for at most one entry.
            int count = core.GetBreakPoints(masterIndex, slaveIndices, ports, breakpointTypes, (short) 1);
            if (count < 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "[诊断] 读取故障点失败 (native 返回计数 " + count + "), 返回 null");
                return null;
            }
            // No fault also gives null, so this method alone cannot tell it from a failed read;
            // getAllBreakPoints returns an empty array in that case.
            if (count == 0) return null;
            return new BreakPointInfo(
                    Short.toUnsignedInt(slaveIndices[0]),
                    Byte.toUnsignedInt(ports[0]),
                    Byte.toUnsignedInt(breakpointTypes[0])
            );
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[诊断] 读取故障点异常 (主站 " + masterIndex + "): " + e.getMessage());
            return null;
        }
    }

    /** 获取全部故障点（最多 64 个）；读取失败返回 null，无故障返回空数组。 */
    public BreakPointInfo[] getAllBreakPoints() {
        ensureNotReleased();
        try {
            // Upper bound on reported faults; the three arrays share this capacity.
            int maxCount = 64;
            short[] slaveIndices = new short[maxCount];
            byte[] ports = new byte[maxCount];
            byte[] breakpointTypes = new byte[maxCount];
            int count = core.GetBreakPoints(masterIndex, slaveIndices, ports, breakpointTypes, (short) maxCount);
            if (count < 0) {
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "[诊断] 读取故障点列表失败 (native 返回计数 " + count + "), 返回 null (不冒充「无故障」)");
                return null;
            }
            if (count == 0) return new BreakPointInfo[0];
            // A count above the capacity is logged and cut so the loop does not index past the
            // arrays.
            if (count > slaveIndices.length) {
                // native 返回的数量超过数组容量时截断
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "[诊断] 故障点数量不符: native 返回 " + count + " > 容量 " + slaveIndices.length
                                + ", 截断为 " + slaveIndices.length + " 条");
                count = slaveIndices.length;
            }
            BreakPointInfo[] result = new BreakPointInfo[count];
            for (int idx = 0; idx < count; idx++) {
                // Slave number, port and type are widened as unsigned.
                result[idx] = new BreakPointInfo(
                        Short.toUnsignedInt(slaveIndices[idx]),
                        Byte.toUnsignedInt(ports[idx]),
                        Byte.toUnsignedInt(breakpointTypes[idx])
                );
            }
            return result;
        } catch (Exception e) {
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "[诊断] 读取故障点列表异常 (主站 " + masterIndex + "): " + e.getMessage());
            return null;
        }
    }

    // ==================== 拓扑 ====================

    /**
     * 获取拓扑模式（从摘要读取）。
     *
     * @return 拓扑模式值，255 = 不可用
     */
    public int getTopologyMode() {
        NativeSummary s = readSummary();
        // 255 means no summary, and ProtocolCodes maps it like any other value.
        return s == null ? 255 : Byte.toUnsignedInt(s.topology_mode);
    }

    /** 获取拓扑模式描述。 */
    public String getTopologyDescription() {
        return ProtocolCodes.diagTopologyDescription(getTopologyMode());
    }

    // ==================== DC 摘要 ====================

    /** 摘要中是否存在 DC 从站。 */
    public boolean getDcHasDc() {
        NativeSummary s = readSummary();
        // Missing summary and a zero flag both read as false.
        return s != null && s.dc_has_dc != 0;
    }

    /** 摘要中的最大 DC 漂移（ns）。 */
    public int getDcMaxDriftNs() {
        NativeSummary s = readSummary();
        return s == null ? 0 : s.dc_max_drift_ns;
    }

    /** 摘要中的参考时钟从站编号。 */
    public int getDcReferenceClockSlave() {
        NativeSummary s = readSummary();
        return s == null ? 0 : Short.toUnsignedInt(s.dc_ref_clock_slave);
    }

    /**
     * 摘要中的 dc_all_in_sync。
     *
     * @return 是否全部同步；摘要不可用返回 null
     */
    public Boolean getDcAllInSync() {
        NativeSummary s = readSummary();
        // Null means no summary, so callers can tell unknown from not in sync.
        return s == null ? null : s.dc_all_in_sync != 0;
    }

    /**
     * 当前 timing 模式字符串（"FreeRun"/"DC Sync0"/"DC Sync01"/"Unknown (n)"），读取失败返回 "Unknown"。
     */
    public String getTimingMode() {
        ensureNotReleased();
        try {
            // Codes 0, 1 and 2 map to named modes; any other value keeps its number in the text.
            int mode = core.GetTimingMode(masterIndex);
            switch (mode) {
                case 0:  return "FreeRun";
                case 1:  return "DC Sync0";
                case 2:  return "DC Sync01";
                default: return "Unknown (" + mode + ")";
            }
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * 由冗余状态与双口链路状态得出环网模式。
     *
     * @return "双向冗余" / "降级(仅primary)" / "降级(仅secondary)" / "离线" / "无冗余"
     */
    public String getRingMode() {
        // Three separate summary reads, so the redundancy flag and port states may come from
        // different moments.
        if (!isRedundancyActive()) return "无冗余";
        boolean primaryOk = isPrimaryPortOk();
        boolean secondaryOk = isSecondaryPortOk();
        // Both ports up means the ring is fully redundant; one port up names the surviving side.
        if (primaryOk && secondaryOk) return "双向冗余";
        if (primaryOk)                 return "降级(仅primary)";
        if (secondaryOk)               return "降级(仅secondary)";
        return "离线";
    }

    // ==================== 真值链 ====================

    /** 同 {@link #captureRealOpTruth()}。 */
    public MasterRealOpTruth realOpTruth() {
        return captureRealOpTruth();
    }

    /** 为全部从站采集证据并汇总真值链结论。 */
    public MasterRealOpTruth captureRealOpTruth() {
        ensureNotReleased();
        // If reading the no-process-data flag fails, it stays false.
        boolean noProcessData = false;
        try {
            noProcessData = core.Diagnostics_GetNoProcessData(masterIndex) != 0;
        } catch (Throwable e) {
            logRealOpFailure("RealOp.NoProcessData", e);
        }
        int slaveCount = 0;
        try {
            // A failed count is logged and treated as 0, which produces an empty evidence list.
            slaveCount = master.slaveCount();
        } catch (Throwable e) {
            logRealOpFailure("RealOp.SlaveCount", e);
        }
        if (slaveCount < 0) {
            slaveCount = 0;
        }
        List<Slave> slaves = null;
        try {
            slaves = master.slaves();
        } catch (Throwable e) {
            logRealOpFailure("RealOp.Slaves", e);
        }
        List<SlaveRealOpEvidence> evidence = new ArrayList<>(slaveCount);
        // Every index 1..slaveCount gets evidence; for example a count of 3 with only 2 list
        // entries gives default evidence for index 3.
        for (int idx = 1; idx <= slaveCount; idx++) {
            Slave slave = null;
            try {
                if (slaves != null && idx <= slaves.size()) {
                    slave = slaves.get(idx - 1);
                }
            } catch (Throwable e) {
                logRealOpFailure("RealOp.Slaves[" + idx + "]", e);
            }
            // A missing slave object still adds default evidence, so the verdict counts it rather
            // than dropping it.
            evidence.add(buildSlaveEvidence(idx, slave, noProcessData));
        }
        // WKC values are read after the per-slave evidence, each on its own native call.
        return evaluateRealOp(evidence, readEffectiveWkc(), readExpectedWkc());
    }

    /**
     * 单个从站的真值链结论。
     *
     * @param slaveIndex 从站编号
     * @return 结论；编号 ≤0、从站不存在或读取失败返回 null
     */
    public SlaveRealOpState evaluateSlaveRealOp(int slaveIndex) {
        ensureNotReleased();
        // Non-positive numbers return null without touching the slave list.
        if (slaveIndex <= 0) return null;
        try {
            List<Slave> slaves = master.slaves();
            Slave anchor = null;
            if (slaves != null) {
                // 先按下标直取，编号不符时再线性查找
                if (slaveIndex <= slaves.size()) {
                    Slave candidate = slaves.get(slaveIndex - 1);
                    if (candidate != null && candidate.SlaveNum == slaveIndex) {
                        anchor = candidate;
                    }
                }
                if (anchor == null) {
                    // Falls back to scanning for a matching SlaveNum when positions and numbers
                    // disagree.
                    for (Slave s : slaves) {
                        if (s != null && s.SlaveNum == slaveIndex) {
                            anchor = s;
                            break;
                        }
                    }
                }
            }
            if (anchor == null) return null;
            boolean noProcessData = false;
            try {
                noProcessData = core.Diagnostics_GetNoProcessData(masterIndex) != 0;
            } catch (Throwable e) {
                logRealOpFailure("RealOp.NoProcessData", e);
            }
            // Goes through the same evaluateRealOp as the full capture, so it advances the shared
            // sequence and may update this slave's streak.
            SlaveRealOpEvidence evidence = buildSlaveEvidence(
                    slaveIndex, anchor, noProcessData);
            MasterRealOpTruth truth = evaluateRealOp(
                    Collections.singletonList(evidence),
                    readEffectiveWkc(), readExpectedWkc());
            // The single evaluated slave is the first entry; an empty result gives null.
            return truth.slaves.isEmpty() ? null : truth.slaves.get(0);
        } catch (Throwable t) {
            logRealOpFailure("RealOp.EvaluateSlave[" + slaveIndex + "]", t);
            return null;
        }
    }

    /**
     * 按给定从站证据与 WKC 计算真值链结论。
     *
     * @param perSlave           每个从站的证据（null 视为空列表，列表中的 null 跳过）
     * @param masterEffectiveWkc 有效 WKC
     * @param masterExpectedWkc  期望 WKC
     * @return 汇总结论
     */
    public MasterRealOpTruth evaluateRealOp(List<SlaveRealOpEvidence> perSlave, int masterEffectiveWkc, int masterExpectedWkc) {
        ensureNotReleased();
        // Increments on every evaluation, including single-slave ones, so results can be ordered.
        long seq = realOpSeq.incrementAndGet();
        long sampleCycle = 0L;
        try {
            // On failure the cycle count stays 0, which shouldRefresh treats as unknown, so
            // streaks then refresh only on the 400 ms timer.
            sampleCycle = core.GetCycleCount(masterIndex);
        } catch (Throwable e) {
            logRealOpFailure("RealOp.CycleCount", e);
        }
        // A null list is treated as empty; null entries are skipped in the loop.
        List<SlaveRealOpEvidence> batch = perSlave != null ? perSlave : Collections.<SlaveRealOpEvidence>emptyList();
        synchronized (realOpLock) {
            // Decided once per batch, so either every slave in the batch updates its streak or
            // none does.
            boolean fresh = realOpTracker.shouldRefresh(sampleCycle);
            List<SlaveRealOpState> slaves = new ArrayList<>(batch.size());
            for (SlaveRealOpEvidence ev : batch) {
                if (ev == null) continue;
                if (fresh) {
                    // Only a refreshing evaluation changes streaks, so calls within one cycle and
                    // 400 ms do not inflate them.
                    realOpTracker.recordStreak(ev.slaveIndex, RealOpJudge.instantMet(ev));
                }
                // The current streak is read after any update, so a refreshing call judges with
                // the new value.
                SlaveRealOpState s = RealOpJudge.evaluateSlave(ev, realOpTracker.getStreak(ev.slaveIndex), core, masterIndex);
                slaves.add(s);
            }
            return RealOpJudge.aggregate(seq, slaves, masterEffectiveWkc, masterExpectedWkc, core, masterIndex);
        }
    }

    /**
     * 采集单个从站的证据（是否必需、在线、探测结果、过程数据贡献、状态与 AL 状态码）。
     *
     * <p>slave 为 null 时返回各项为默认/未知值的证据。全部读取成功时复位失败日志标记。</p>
     */
    private SlaveRealOpEvidence buildSlaveEvidence(int slaveIndex, Slave slave,
                                                   boolean noProcessData) {
        // Defaults describe an unknown slave: required and alive, with unknown probe, state and AL
        // status code.
        SlaveRealOpEvidence s = new SlaveRealOpEvidence();
        s.slaveIndex = slaveIndex;
        s.required = true;
        s.alive = true;
        s.probeAlive = SlaveRealOpEvidence.PROBE_ALIVE_UNKNOWN;
        s.pdContributed = null;
        s.noProcessData = noProcessData;
        s.stateRaw = SlaveRealOpEvidence.STATE_UNKNOWN;
        s.alStatusCode = SlaveRealOpEvidence.AL_STATUS_CODE_UNKNOWN;
        if (slave == null) {
            return s;
        }
        // A positive SlaveNum replaces the list index, while log contexts keep the index passed
        // in.
        if (slave.SlaveNum > 0) {
            s.slaveIndex = slave.SlaveNum;
        }
        try {
            // Required only when not optional and with process data in either direction; a failure
            // assumes required.
            s.required = !slave.isOptional() && (slave.obits() > 0 || slave.ibits() > 0);
        } catch (Throwable e) {
            logRealOpFailure("RealOp.Required[" + slaveIndex + "]", e);
            s.required = true;
        }
        boolean sampleFailed = false;
        try {
            // Alive is the inverse of the native lost flag; a failure assumes alive but marks the
            // sample as failed.
            s.alive = !core.GetSlaveIsLost(masterIndex, slave.SlaveNum);
        } catch (Throwable e) {
            s.alive = true;
            logRealOpFailure("RealOp.IsLost[" + slaveIndex + "]", e);
            sampleFailed = true;
        }
        try {
            s.probeAlive = core.Diagnostics_GetSlaveProbeAlive(masterIndex, slave.SlaveNum);
        } catch (Throwable e) {
            s.probeAlive = SlaveRealOpEvidence.PROBE_ALIVE_UNKNOWN;
            logRealOpFailure("RealOp.ProbeAlive[" + slaveIndex + "]", e);
            sampleFailed = true;
        }
        Boolean contributed = null;
        try {
            // Low byte 1 gives TRUE and 0 gives FALSE; any other value such as 2 gives null,
            // meaning unknown.
            contributed = toOptionalBoolean(core.GetSlaveWcState(masterIndex, slave.SlaveNum) & 0xFF);
        } catch (Throwable e) {
            logRealOpFailure("RealOp.PdContributed[" + slaveIndex + "]", e);
            sampleFailed = true;
        }
        s.pdContributed = contributed;
        try {
            // State masked to its low byte; failures fall back to STATE_UNKNOWN.
            s.stateRaw = core.GetSlaveState(masterIndex, slave.SlaveNum) & 0xFF;
        } catch (Throwable e) {
            s.stateRaw = SlaveRealOpEvidence.STATE_UNKNOWN;
            logRealOpFailure("RealOp.State[" + slaveIndex + "]", e);
            sampleFailed = true;
        }
        try {
            // AL status code masked to 16 bits; failures fall back to AL_STATUS_CODE_UNKNOWN.
            s.alStatusCode = core.GetSlaveALStatusCode(masterIndex, slave.SlaveNum) & 0xFFFF;
        } catch (Throwable e) {
            s.alStatusCode = SlaveRealOpEvidence.AL_STATUS_CODE_UNKNOWN;
            logRealOpFailure("RealOp.AlStatusCode[" + slaveIndex + "]", e);
            sampleFailed = true;
        }
        // The log-once flag is re-armed only when all five native reads succeeded; a failed
        // required check does not block this.
        if (!sampleFailed) {
            clearErrorLogged();
        }
        return s;
    }

    /** 1 → TRUE，0 → FALSE，其他 → null。 */
    private static Boolean toOptionalBoolean(int tri) {
        // Maps the native tri-state so an unknown value stays distinct from false.
        if (tri == 1) return Boolean.TRUE;
        if (tri == 0) return Boolean.FALSE;
        return null;
    }

    /** 有效 WKC，读取失败返回 0。 */
    private int readEffectiveWkc() {
        try {
            // Masked to 16 bits; a failure gives 0, the same as a real zero WKC.
            return core.GetEffectiveWkcCycle(masterIndex) & 0xFFFF;
        } catch (Throwable e) {
            logRealOpFailure("RealOp.WKC", e);
            return 0;
        }
    }

    /** 期望 WKC，读取失败返回 0。 */
    private int readExpectedWkc() {
        try {
            // Masked to 16 bits; a failure gives 0, the same as a real zero expected WKC.
            return core.GetWkcExpectedCycle(masterIndex) & 0xFFFF;
        } catch (Throwable e) {
            logRealOpFailure("RealOp.ExpectedWKC", e);
            return 0;
        }
    }

    /**
     * 跟踪每个从站连续满足条件的次数。
     *
     * <p>cycle_count 变化或距上次刷新满 400ms 时才允许刷新计数。</p>
     */
    private static final class RealOpStabilityTracker {

        /**
         * Minimum time between refreshes when the cycle counter has not moved.
         */
        private static final long INTERVAL_MS = 400;
        /**
         * Origin for the tracker's monotonic millisecond clock.
         */
        private final long startNanos = System.nanoTime();
        /**
         * Indexed directly by slave number, so slot 0 stays unused; the array grows on demand.
         */
        private int[] streaks = new int[0];
        private long lastCycleCount;
        private boolean hasCycle;
        /**
         * A large negative start makes the first shouldRefresh call pass the time test.
         */
        private long lastCheckMs = -4611686018427387904L;

        /**
         * For example with cycle 5000 seen and still 5000 100 ms later, this returns false; at 400
         * ms or once the cycle changes, it returns true.
         */
        boolean shouldRefresh(long cycleCount) {
            long nowMs = (System.nanoTime() - startNanos) / 1_000_000L;
            // A cycle count of 0 is treated as unknown and never counts as movement.
            boolean cycleMoved = cycleCount != 0 && (!hasCycle || cycleCount != lastCycleCount);
            boolean timeAdvanced = (nowMs - lastCheckMs) >= INTERVAL_MS;
            if (!cycleMoved && !timeAdvanced) return false;
            // Only a known cycle count replaces the stored one, so a failed read does not erase
            // it.
            if (cycleCount != 0) {
                lastCycleCount = cycleCount;
                hasCycle = true;
            }
            // Every refresh restarts the 400 ms interval, whichever condition triggered it.
            lastCheckMs = nowMs;
            return true;
        }

        void recordStreak(int slaveIndex, boolean instantMet) {
            // Non-positive slave numbers are ignored and always read back as streak 0.
            if (slaveIndex <= 0) return;
            if (slaveIndex >= streaks.length) {
                // Grows to at least slaveIndex+1 and at least double; length 0 with slave 3 gives
                // 4, then slave 10 gives max(11, 8)=11.
                streaks = Arrays.copyOf(streaks, Math.max(slaveIndex + 1, streaks.length * 2));
            }
            if (instantMet) {
                // Saturates at Integer.MAX_VALUE instead of wrapping to negative.
                if (streaks[slaveIndex] < Integer.MAX_VALUE) streaks[slaveIndex]++;
            } else {
                // One failed instant check resets the streak to 0.
                streaks[slaveIndex] = 0;
            }
        }

        int getStreak(int slaveIndex) {
            // Unknown or out-of-range slaves report 0 without growing the array.
            return (slaveIndex > 0 && slaveIndex < streaks.length) ? streaks[slaveIndex] : 0;
        }
    }

    /**
     * 记录真值链读取失败：连续失败只记录第一条（附最多 500 字符的堆栈），
     * 直到 {@link #clearErrorLogged()} 复位。
     */
    private void logRealOpFailure(String context, Throwable e) {
        // The flag is tested and set under the lock so concurrent failures produce only one log
        // entry.
        if (e == null) return;
        boolean firstError;
        synchronized (realOpLock) {
            firstError = !errorLogged;
            errorLogged = true;
        }
        if (!firstError) return;
        String tail;
        try {
            StringWriter buf = new StringWriter();
            // The stack trace is formatted outside the lock because it only runs for the first
            // failure.
            e.printStackTrace(new PrintWriter(buf));
            tail = buf.toString();
            // Stack text is cut to 500 characters to keep the log entry bounded.
            if (tail.length() > 500) tail = tail.substring(0, 500);
        } catch (Throwable t) {
            tail = "";
        }
        // Logged at DEBUG with the failing context name; later failures stay silent until
        // clearErrorLogged runs.
        LogManager.getInstance().addLog(LogManager.LogCategory.DEBUG,
                "[诊断] 真值链读取失败 (主站 " + masterIndex + ", " + context + "): " + e.getClass().getName()
                        + ": " + e.getMessage() + "\n" + tail + "\n(持续失败不再逐条记录, 全部恢复后自动复位)");
    }

    /**
     * Re-arms logging so the next failure after a clean evidence read is logged again.
     */
    private void clearErrorLogged() {
        synchronized (realOpLock) {
            errorLogged = false;
        }
    }

    // ==================== 综合 ====================

    @Override
    public String toString() {
        // 主站已释放时 getter 抛 IllegalStateException
        try {
            // getPacketLossRate throws first on a released master; getRTcnt, getErrorCnt and
            // getAvgJitterUs do not check.
            return String.format("丢包率: %.2f%%, 频率: %d Hz, 错误: %d/s, 抖动: %.2f us",
                    getPacketLossRate() * 100, getRTcnt(), getErrorCnt(), getAvgJitterUs());
        } catch (IllegalStateException released) {
            return "MasterDiagnosticsInfo[master=" + masterIndex + ", 主站不可用 (已释放/正在关闭)]";
        }
    }

    /** 诊断区字段布局项：名称、偏移、宽度、对齐。 */
    private static final class FieldSpec {
        /**
         * Field name as used by offsetOf; must be unique because lookup returns the first match.
         */
        final String name;
        final int offset;
        final int size;
        final int align;

        FieldSpec(String name, int offset, int size, int align) {
            this.name = name;
            this.offset = offset;
            this.size = size;
            this.align = align;
        }
    }

    /** diagnostics_summary_t 的 JNA 映射。 */
    public static class NativeSummary extends Structure {
        /**
         * Field declaration order and getFieldOrder must both follow the native summary; the
         * static check fails on any size mismatch.
         */
        public int total_errors;
        public double error_rate_per_1000;
        public short worst_link_quality;
        public short worst_slave_index;
        public int redundancy_active;
        public int primary_port_ok;
        public int secondary_port_ok;
        public int primary_port_errors_window;
        public int secondary_port_errors_window;
        public int rt_frequency;
        public int cycle_time_us;
        public double packet_loss_percent;
        public double mailbox_avg_latency_us;
        public double mailbox_max_latency_us;
        public double avg_cycle_time_us;
        public double bus_avg_jitter_us;
        public double bus_max_jitter_us;
        public double bus_clean_max_jitter_us;
        public int bus_cycle_hz;
        public double bus_roundtrip_us;
        public int smi_count;
        public double smi_peak_us;
        public byte topology_mode;
        public byte _reserved;
        public short break_point_count;
        public int rt_alarm_bus_rtt_warn_count;
        public int rt_alarm_bus_rtt_critical_count;
        public int rt_alarm_app_rtt_warn_count;
        public int rt_alarm_app_rtt_critical_count;
        public int rt_alarm_cpu_warn_count;
        public int rt_alarm_cpu_critical_count;
        public int rt_alarm_last_kind;
        public int rt_alarm_last_severity;
        public int rt_alarm_last_value;
        public long rt_alarm_last_tick_ms;
        public int dc_max_drift_ns;
        public short dc_ref_clock_slave;
        public byte dc_all_in_sync;
        public byte dc_has_dc;

        public NativeSummary() {}

        /**
         * Reads immediately, so the object is a copy of the summary at construction time.
         */
        public NativeSummary(Pointer pointer) {
            super(pointer);
            read();
        }

        /**
         * JNA lays out memory in this order; adding or moving a field means updating this list,
         * the declarations and the size check together.
         */
        protected List<String> getFieldOrder() {
            return Arrays.asList(new String[]{"total_errors", "error_rate_per_1000", "worst_link_quality",
                    "worst_slave_index", "redundancy_active", "primary_port_ok", "secondary_port_ok",
                    "primary_port_errors_window", "secondary_port_errors_window", "rt_frequency", "cycle_time_us",
                    "packet_loss_percent", "mailbox_avg_latency_us", "mailbox_max_latency_us", "avg_cycle_time_us",
                    "bus_avg_jitter_us", "bus_max_jitter_us", "bus_clean_max_jitter_us", "bus_cycle_hz",
                    "bus_roundtrip_us", "smi_count", "smi_peak_us", "topology_mode", "_reserved", "break_point_count",
                    "rt_alarm_bus_rtt_warn_count", "rt_alarm_bus_rtt_critical_count", "rt_alarm_app_rtt_warn_count",
                    "rt_alarm_app_rtt_critical_count", "rt_alarm_cpu_warn_count", "rt_alarm_cpu_critical_count",
                    "rt_alarm_last_kind", "rt_alarm_last_severity", "rt_alarm_last_value", "rt_alarm_last_tick_ms",
                    "dc_max_drift_ns", "dc_ref_clock_slave", "dc_all_in_sync", "dc_has_dc"});
        }
    }

    /** 单个从站的 DC 同步窗样本历史。 */
    private static final class DcSampleHistory {
        /**
         * Capacity 26 holds the 25 kept samples plus the one added before the oldest is removed.
         */
        final List<DcJitterStats.Sample> samples = new ArrayList<>(26);
        /**
         * Last four sync-window numbers, compared to detect repeated readings.
         */
        int[] lastSignature;
        /**
         * Consecutive identical readings, 1 after any change.
         */
        int repeatCount;
        /**
         * Start of the current out-of-sync period, null while in sync or unknown.
         */
        Instant outOfSyncSince;
        /**
         * Length of the most recent completed out-of-sync period in milliseconds.
         */
        Integer lastOutOfSyncMs;
        /**
         * When the most recent out-of-sync period ended.
         */
        Instant lastResyncAt;
    }

    // ==================== 快照 POD ====================

    /** 诊断值快照，由 {@link #getSnapshot()} 生成。 */
    public static class DiagnosticsSnapshot {
        /**
         * Cycle frequency from getRTcnt at snapshot time.
         */
        public final int Frequency;
        /**
         * Errors per second from the sampler window.
         */
        public final long ErrorCount;
        public final float PacketLossRate;   // 0.0-1.0
        public final float LateFrameRate;    // 0.0-1.0
        public final double AvgJitterUs;
        public final double MailboxLatencyUs;
        public final double MailboxLatencyAvgUs;
        public final int CycleTimeUs;
        public final short WkcActual;
        public final short WkcExpected;
        public final long BusCycleHz;
        public final double BusMaxJitterUs;
        public final double BusAvgJitterUs;
        public final double BusRoundtripUs;
        public final double BusLoadPercent;
        public final long SmiCount;
        public final double SmiPeakUs;
        public final boolean PrimaryPortOk;
        public final boolean SecondaryPortOk;
        public final boolean RedundancyActive;

        /**
         * Package-private so only getSnapshot creates instances.
         */
        DiagnosticsSnapshot(int Frequency, long ErrorCount,
                            float PacketLossRate, float LateFrameRate,
                            double AvgJitterUs, double MailboxLatencyUs, double MailboxLatencyAvgUs,
                            int CycleTimeUs,
                            short WkcActual, short WkcExpected,
                            long BusCycleHz, double BusMaxJitterUs, double BusAvgJitterUs,
                            double BusRoundtripUs, double BusLoadPercent,
                            long SmiCount, double SmiPeakUs,
                            boolean PrimaryPortOk, boolean SecondaryPortOk,
                            boolean RedundancyActive) {
            this.Frequency = Frequency;
            this.ErrorCount = ErrorCount;
            this.PacketLossRate = PacketLossRate;
            this.LateFrameRate = LateFrameRate;
            this.AvgJitterUs = AvgJitterUs;
            this.MailboxLatencyUs = MailboxLatencyUs;
            this.MailboxLatencyAvgUs = MailboxLatencyAvgUs;
            this.CycleTimeUs = CycleTimeUs;
            this.WkcActual = WkcActual;
            this.WkcExpected = WkcExpected;
            this.BusCycleHz = BusCycleHz;
            this.BusMaxJitterUs = BusMaxJitterUs;
            this.BusAvgJitterUs = BusAvgJitterUs;
            this.BusRoundtripUs = BusRoundtripUs;
            this.BusLoadPercent = BusLoadPercent;
            this.SmiCount = SmiCount;
            this.SmiPeakUs = SmiPeakUs;
            this.PrimaryPortOk = PrimaryPortOk;
            this.SecondaryPortOk = SecondaryPortOk;
            this.RedundancyActive = RedundancyActive;
        }

        @Override
        public String toString() {
            // Loss rate is scaled by 100 to print as a percentage.
            return String.format("频率=%dHz, 丢包=%.2f%%, 抖动=%.2fus, WKC=%d/%d, 总线=%dHz",
                    Frequency, PacketLossRate * 100, AvgJitterUs, WkcActual, WkcExpected, BusCycleHz);
        }
    }

    /** 故障点信息。 */
    public static class BreakPointInfo {
        public final int slaveIndex;
        public final int port;
        public final int faultType; // 0=断线, 1=CRC 故障

        BreakPointInfo(int slaveIndex, int port, int faultType) {
            this.slaveIndex = slaveIndex;
            this.port = port;
            this.faultType = faultType;
        }

        /** 是否为断线。 */
        public boolean isLinkDown() {
            return faultType == 0;
        }

        /** 是否为 CRC 故障。 */
        public boolean isCrcFault() {
            return faultType == 1;
        }

        @Override
        public String toString() {
            // Types other than 0 and 1 are printed with their raw number.
            switch (faultType) {
                case 0:
                    return "从站" + slaveIndex + " P" + port + " 断线";
                case 1:
                    return "从站" + slaveIndex + " P" + port + " CRC故障";
                default:
                    return "从站" + slaveIndex + " P" + port + " 未知故障(" + faultType + ")";
            }
        }
    }

    /** 从站恢复阶梯状态（{@code RecoveryLadder_GetSlaveStatus}）。 */
    public static final class SlaveRecoveryStatus {
        /** native 不可用时返回的状态。 */
        static final SlaveRecoveryStatus UNAVAILABLE = new SlaveRecoveryStatus();

        /**
         * False only for the UNAVAILABLE instance; every other field then holds a neutral default.
         */
        public final boolean available;
        public final SlaveRecoveryLevel level;
        public final SlaveRecoveryStep step;
        public final SlaveRecoveryStep lastStep;
        public final SlaveRecoveryReason failReason;
        public final int failAlsc;
        public final int retryCount;
        public final long backoffRemainMs;
        public final long stepElapsedMs;
        public final long skipFrames;
        public final long seq;
        public final int flags;
        public final SlaveRecoveryResult lastResultOk;
        public final SlaveRecoveryClass classify;

        public final boolean pausedA;
        public final boolean needsReconfig;
        public final boolean ladderExhausted;
        public final boolean epilogue;

        /**
         * Builds the single unavailable instance; steps are null because no step is known.
         */
        private SlaveRecoveryStatus() {
            this.available = false;
            this.level = SlaveRecoveryLevel.Unknown;
            this.step = null;
            this.lastStep = null;
            this.failReason = SlaveRecoveryReason.Unknown;
            this.failAlsc = 0;
            this.retryCount = 0;
            this.backoffRemainMs = 0L;
            this.stepElapsedMs = 0L;
            this.skipFrames = 0L;
            this.seq = 0L;
            this.flags = 0;
            this.lastResultOk = SlaveRecoveryResult.Unknown;
            this.classify = SlaveRecoveryClass.Unknown;
            this.pausedA = false;
            this.needsReconfig = false;
            this.ladderExhausted = false;
            this.epilogue = false;
        }

        /**
         * Copies the native structure and widens each field as unsigned at its width.
         */
        SlaveRecoveryStatus(CalnovexCore.LadderStatusNative s) {
            this.available = true;
            this.level = SlaveRecoveryLevel.fromValue(s.level & 0xFF);
            this.step = SlaveRecoveryStep.fromValue(s.step & 0xFF);
            this.lastStep = SlaveRecoveryStep.fromValue(s.last_step & 0xFF);
            this.failReason = SlaveRecoveryReason.fromValue(s.fail_reason & 0xFF);
            this.failAlsc = s.fail_alsc & 0xFFFF;
            this.retryCount = s.retry_count & 0xFFFF;
            this.backoffRemainMs = s.backoff_remain_ms & 0xFFFFFFFFL;
            this.stepElapsedMs = s.step_elapsed_ms & 0xFFFFFFFFL;
            this.skipFrames = s.skip_frames & 0xFFFFFFFFL;
            this.seq = s.seq;
            this.flags = s.flags & 0xFF;
            this.lastResultOk = SlaveRecoveryResult.fromValue(s.last_result_ok & 0xFF);
            this.classify = SlaveRecoveryClass.fromValue(s.reserved0 & 0xFF);
            // Flag bits: 1 pausedA, 2 needsReconfig, 4 ladderExhausted, 8 epilogue; for example
            // flags 0x05 sets pausedA and ladderExhausted.
            this.pausedA = (flags & 1) != 0;
            this.needsReconfig = (flags & 2) != 0;
            this.ladderExhausted = (flags & 4) != 0;
            this.epilogue = (flags & 8) != 0;
        }

        /** 是否处于恢复进行中（可用且级别不是 Idle/Done/Unknown）。 */
        public boolean isActive() {
            // An unavailable status is never active, whatever its level field holds.
            return available && level != SlaveRecoveryLevel.Idle && level != SlaveRecoveryLevel.Done
                    && level != SlaveRecoveryLevel.Unknown;
        }

        @Override
        public String toString() {
            // The unavailable case prints a fixed text without reading the other fields.
            if (!available) return "SlaveRecoveryStatus[unavailable]";
            return "SlaveRecoveryStatus[level=" + level + ", step=" + step + ", lastStep=" + lastStep
                    + ", reason=" + failReason + ", alsc=0x" + Integer.toHexString(failAlsc)
                    + ", retry=" + retryCount + ", backoffMs=" + backoffRemainMs
                    + ", stepMs=" + stepElapsedMs + ", flags=0x" + Integer.toHexString(flags)
                    + ", seq=" + seq + "]";
        }
    }

    /**
     * 主站恢复阶梯状态（{@code RecoveryLadder_GetMasterStatus}）。
     *
     * <p>目前只采集 {@code trigger_blocked_total}，其余字段恒为 null。</p>
     */
    public static final class MasterLadder {
        /**
         * Shared instance for failed or unavailable native reads.
         */
        static final MasterLadder UNAVAILABLE = new MasterLadder();
        /** 除 triggerBlockedTotal 外的字段是否已采集。 */
        public static final boolean EXTENDED_FIELDS_COLLECTED = false;

        /**
         * Only this and triggerBlockedTotal are populated; every other field is null in both
         * constructors.
         */
        public final boolean available;
        public final Long triggerBlockedTotal;
        public final Boolean rebuildReqPending;
        public final Boolean rebuildActive;
        public final Integer rebuildFail;
        public final Boolean alarmOnly;
        public final Boolean handoffBusy;
        public final Boolean aSuppressed;
        public final Boolean badPersistent;
        public final Boolean ladderExhausted;
        public final Long backoffRemainMs;
        public final Long badSinceMs;
        public final Long rebuildTotal;
        public final Long seq;

        private MasterLadder() {
            this.available = false;
            this.triggerBlockedTotal = null;
            this.rebuildReqPending = null;
            this.rebuildActive = null;
            this.rebuildFail = null;
            this.alarmOnly = null;
            this.handoffBusy = null;
            this.aSuppressed = null;
            this.badPersistent = null;
            this.ladderExhausted = null;
            this.backoffRemainMs = null;
            this.badSinceMs = null;
            this.rebuildTotal = null;
            this.seq = null;
        }

        MasterLadder(CalnovexCore.MasterLadderNative s) {
            this.available = true;
            // Widened as unsigned 32-bit before boxing.
            this.triggerBlockedTotal = s.trigger_blocked_total & 0xFFFFFFFFL;
            this.rebuildReqPending = null;
            this.rebuildActive = null;
            this.rebuildFail = null;
            this.alarmOnly = null;
            this.handoffBusy = null;
            this.aSuppressed = null;
            this.badPersistent = null;
            this.ladderExhausted = null;
            this.backoffRemainMs = null;
            this.badSinceMs = null;
            this.rebuildTotal = null;
            this.seq = null;
        }

        @Override
        public String toString() {
            if (!available) return "MasterLadder[unavailable]";
            return "MasterLadder[triggerBlockedTotal=" + triggerBlockedTotal + "]";
        }
    }

    /** 恢复事件（{@code RecoveryLadder_GetEvents}）。 */
    public static final class RecoveryEvent {
        /**
         * Sequence number of the event, widened as unsigned 32-bit; recoveryEvents callers can
         * pass the last one as afterSeq.
         */
        public final long seq;
        public final int slave;
        public final SlaveRecoveryEventKind kind;
        public final SlaveRecoveryLevel fromLevel;
        public final SlaveRecoveryLevel toLevel;
        public final SlaveRecoveryStep fromStep;
        public final SlaveRecoveryStep toStep;
        public final SlaveRecoveryReason reason;
        public final SlaveRecoveryResult ok;
        public final int alsc;
        public final long tickMs;

        RecoveryEvent(CalnovexCore.RecoveryEventNative n) {
            // Each field is masked at its native width so large values stay positive.
            this.seq = n.seq & 0xFFFFFFFFL;
            this.slave = n.slave & 0xFFFF;
            this.kind = SlaveRecoveryEventKind.fromValue(n.kind & 0xFF);
            this.fromLevel = SlaveRecoveryLevel.fromValue(n.from_level & 0xFF);
            this.toLevel = SlaveRecoveryLevel.fromValue(n.to_level & 0xFF);
            this.fromStep = SlaveRecoveryStep.fromValue(n.from_step & 0xFF);
            this.toStep = SlaveRecoveryStep.fromValue(n.to_step & 0xFF);
            this.reason = SlaveRecoveryReason.fromValue(n.reason & 0xFF);
            this.ok = SlaveRecoveryResult.fromValue(n.ok & 0xFF);
            this.alsc = n.alsc & 0xFFFF;
            this.tickMs = n.tick_ms & 0xFFFFFFFFL;
        }

        @Override
        public String toString() {
            return "RecoveryEvent[seq=" + seq + ", slave=" + slave + ", kind=" + kind
                    + ", " + fromLevel + "/" + fromStep + " -> " + toLevel + "/" + toStep
                    + ", reason=" + reason + ", ok=" + ok
                    + ", alsc=0x" + Integer.toHexString(alsc) + ", tickMs=" + tickMs + "]";
        }
    }

    /** CS 滑窗统计（{@code DiagCsWindow_GetStats}）。 */
    public static final class CsWindowStats {
        /**
         * False when the native call returned 0 or threw; the numbers are then all zero.
         */
        public final boolean available;
        public final double errorPerSec;
        public final double cycleHz;
        public final double avgJitterUs;
        public final int filled;

        private CsWindowStats() {
            this.available = false;
            this.errorPerSec = 0.0;
            this.cycleHz = 0.0;
            this.avgJitterUs = 0.0;
            this.filled = 0;
        }

        CsWindowStats(CalnovexCore.CsWindowStatsNative s) {
            this.available = true;
            // Values are copied unchanged from the native statistics.
            this.errorPerSec = s.error_per_sec;
            this.cycleHz = s.cycle_hz;
            this.avgJitterUs = s.avg_jitter_us;
            this.filled = s.filled;
        }

        @Override
        public String toString() {
            if (!available) return "CsWindowStats[unavailable]";
            return "CsWindowStats[errorPerSec=" + errorPerSec + ", cycleHz=" + cycleHz
                    + ", avgJitterUs=" + avgJitterUs + ", filled=" + filled + "]";
        }
    }

    /** 丢站口径：丢失从站数量与首个丢失从站编号。 */
    public static final class LostSlaveCensus {
        /**
         * Number of lost slaves as returned by the native census.
         */
        public final int count;
        /**
         * First lost slave number, unsigned 16-bit; 0 when the read failed.
         */
        public final int firstSlaveIndex;

        LostSlaveCensus(int count, int firstSlaveIndex) {
            this.count = count;
            this.firstSlaveIndex = firstSlaveIndex;
        }

        @Override
        public String toString() {
            return "LostSlaveCensus[count=" + count + ", first=" + firstSlaveIndex + "]";
        }
    }

    /** 探测真值（{@code Diagnostics_GetProbeTruth}）。 */
    public static final class ProbeTruth {
        /**
         * False when the native call returned 0 or threw; the counts are then zero.
         */
        public final boolean available;
        /** 探测存活的从站数。 */
        public final int aliveCount;
        /** 计入 WKC 的从站数。 */
        public final int wkcBoundSlaves;
        /** 探测结果未知的从站数。 */
        public final int unknownCount;

        private ProbeTruth() {
            this.available = false;
            this.aliveCount = 0;
            this.wkcBoundSlaves = 0;
            this.unknownCount = 0;
        }

        ProbeTruth(int aliveCount, int wkcBoundSlaves, int unknownCount) {
            this.available = true;
            this.aliveCount = aliveCount;
            this.wkcBoundSlaves = wkcBoundSlaves;
            this.unknownCount = unknownCount;
        }

        @Override
        public String toString() {
            if (!available) return "ProbeTruth[unavailable]";
            return "ProbeTruth[alive=" + aliveCount + ", wkcBound=" + wkcBoundSlaves
                    + ", unknown=" + unknownCount + "]";
        }
    }

    // ==================== PDO 诊断子类 ====================

    /**
     * PDO 丢帧诊断。
     *
     * <p>统计值为 {@code [总丢帧, 连续丢帧, 最后一帧丢失]}，共 8 个 PDO 组（0-7）。</p>
     */
    public static class MasterPDODiagnostics {

        /**
         * Uses the owner's core, master index and release check for every read.
         */
        private final MasterDiagnosticsInfo owner;

        MasterPDODiagnostics(MasterDiagnosticsInfo owner) {
            this.owner = owner;
        }

        /** 读取单个 PDO 组的丢帧统计。 */
        private int[] readLossStats(byte groupIndex) {
            // Each read checks release first, so a released master throws from every method here.
            owner.ensureNotReleased();
            IntByReference totalLost = new IntByReference();
            IntByReference consecutiveLost = new IntByReference();
            IntByReference lastFrameLost = new IntByReference();
            owner.core.GetPDOFrameLossStats(owner.masterIndex, groupIndex,
                    totalLost, consecutiveLost, lastFrameLost);
            // Order is total lost, consecutive lost, last frame lost.
            return new int[]{totalLost.getValue(), consecutiveLost.getValue(), lastFrameLost.getValue()};
        }

        /** 汇总全部组：总丢帧求和，另两项取最大值。 */
        private int[] aggregateLossStats() {
            // Totals are summed over groups 0 to 7 while the other two take the maximum; groups
            // with totals 3, 0 and 5 sum to 8.
            int total = 0;
            int consMax = 0;
            int lastMax = 0;
            // Eight native calls per aggregate, so each public getter re-reads every group.
            for (byte g = 0; g < 8; g++) {
                int[] triple = readLossStats(g);
                total += triple[0];
                if (triple[1] > consMax) consMax = triple[1];
                if (triple[2] > lastMax) lastMax = triple[2];
            }
            return new int[]{total, consMax, lastMax};
        }

        /** 所有组的总丢帧。 */
        public int getTotalLost() {
            return aggregateLossStats()[0];
        }

        /** 所有组中最大的连续丢帧。 */
        public int getConsecutiveLost() {
            return aggregateLossStats()[1];
        }

        /**
         * 获取丢帧统计。
         *
         * @param groupIndex 0-7 为单个组，255 为所有组汇总
         * @return {@code [总丢帧, 连续丢帧, 最后一帧丢失]}
         * @throws IllegalArgumentException 组号超出范围
         */
        public int[] getFrameLossStats(int groupIndex) {
            // Accepts 0 to 7 for one group or 255 for the aggregate; anything else throws.
            if (groupIndex != 255 && (groupIndex < 0 || groupIndex > 7)) {
                throw new IllegalArgumentException(
                    "PDO 组号超出范围: " + groupIndex + " (有效范围 0-7; 255 = 所有组汇总)");
            }
            // 255 uses the aggregate rule: summed totals and maxima of the other two figures.
            return (groupIndex == 255) ? aggregateLossStats() : readLossStats((byte) groupIndex);
        }

        @Override
        public String toString() {
            // One aggregate read supplies all three printed numbers.
            int[] agg = aggregateLossStats();
            return String.format("PDO丢帧: 累计=%d, 连续=%d, 最大连续=%d", agg[0], agg[1], agg[2]);
        }
    }
}
