/*
 * Runs blocking native master operations off the caller's thread. Each AsyncGate owns one
 * single-thread daemon executor for its master id and registers itself in a static id-to-gate map,
 * while all scans share one static single-thread executor. runAsync and runScan return a
 * CompletableFuture that the worker completes with the body's result or throwable. Cancelling a
 * future whose body is running sends a native abort, waits briefly and then resets, so the blocked
 * call can return. shutdown marks the gate closed before stopping its executor, so queued and
 * drained tasks end with CancellationException instead of reaching a released master.
 */
package com.calnovex.ethercat.internal;

import com.calnovex.ethercat.master.CalnovexCore;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Callers can look an instance up by master id through forMaster until shutdown removes it.
 */
@Deprecated(forRemoval = false)
public final class AsyncGate implements AutoCloseable {

    private final short masterId;
    private final ExecutorService executor;
    /**
     * Volatile so the worker thread sees the write made in shutdown; it is checked once when a
     * task is queued and again when the task starts.
     */
    private volatile boolean closed = false;
    /**
     * One thread is shared by every gate, so scans from all masters run one at a time; shutdown
     * does not stop it.
     */
    private static final ExecutorService scanExecutor =
            Executors.newSingleThreadExecutor(namedDaemonFactory("calnovex-ecat-scan"));

    /**
     * A later gate built with the same id replaces the earlier entry, and shutdown uses
     * remove(key, value) so an older gate that closes does not evict its replacement.
     */
    private static final ConcurrentHashMap<Short, AsyncGate> registry = new ConcurrentHashMap<>();

    public AsyncGate(short masterId) {
        this.masterId = masterId;
        this.executor = Executors.newSingleThreadExecutor(
                namedDaemonFactory("calnovex-ecat-async-m" + masterId));
        registry.put(masterId, this);
    }

    /**
     * Returns null when no gate is registered for the id, including after that gate's shutdown.
     */
    public static AsyncGate forMaster(short masterId) {
        return registry.get(masterId);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Daemon threads keep idle executors from holding the JVM open; names come out as prefix-1,
     * prefix-2, and so on, e.g. calnovex-ecat-async-m3-1 for master 3.
     */
    private static ThreadFactory namedDaemonFactory(String prefix) {
        return new ThreadFactory() {
            private final AtomicLong counter = new AtomicLong();
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + "-" + counter.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * A closed gate does not throw: the returned future is already completed with
     * CancellationException, and only a null body throws.
     */
    public <T> CompletableFuture<T> runAsync(String opName, Supplier<T> body) {
        if (body == null) throw new NullPointerException("body");
        CompletableFuture<T> future = new CompletableFuture<>();
        // Set only around body.get(), so the cancel hook below aborts the master only when a
        // native call may be in flight.
        AtomicBoolean started = new AtomicBoolean(false);

        Runnable task = () -> {
            // Checked again on the worker because shutdown may run after queuing; tasks drained by
            // shutdownNow and run on the closing thread end here.
            if (closed) {
                future.completeExceptionally(new CancellationException(
                        "主站正在关闭/已释放, async 操作 [" + opName + "] 中止 (防 use-after-free)"));
                return;
            }
            if (future.isCancelled()) return;
            try {
                started.set(true);
                T result;
                try {
                    // Last check before the body: a cancel that arrives after started became true
                    // skips the body but still sends the native abort.
                    if (future.isCancelled()) {
                        if (!abortMaster(masterId)) {
                            warnAbortIncomplete(opName);
                        }
                        return;
                    }
                    result = body.get();
                } finally {
                    started.set(false);
                }
                // complete returns false when the future was already cancelled or completed, so a
                // late result is logged instead of lost without trace.
                if (!future.complete(result)) {
                    warnDiscardedResult(opName, "返回值", result);
                }
            } catch (Throwable t) {
                if (!future.completeExceptionally(t)) {
                    warnDiscardedResult(opName, "异常", t);
                }
            }
        };

        try {
            if (closed) {
                future.completeExceptionally(new CancellationException(
                        "主站正在关闭/已释放, async 操作 [" + opName + "] 拒绝排队"));
                return future;
            }
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            future.completeExceptionally(new CancellationException(
                    "主站 executor 已关闭, async 操作 [" + opName + "] 无法排队"));
            return future;
        }

        // Cancelling completes the future, so this hook runs then; the master is aborted only
        // while the body is mid-call, and a still-queued cancelled task exits later at its
        // isCancelled check.
        future.whenComplete((v, ex) -> {
            if (future.isCancelled() && started.get()) {
                if (!abortMaster(masterId)) {
                    warnAbortIncomplete(opName);
                }
            }
        });
        return future;
    }

    public CompletableFuture<Void> runAsync(String opName, Runnable body) {
        if (body == null) throw new NullPointerException("body");
        return runAsync(opName, () -> {
            body.run();
            return null;
        });
    }

    /**
     * Uses the same cancel scheme as runAsync, but there is no closed flag to check, and a result
     * arriving after cancellation is dropped by complete without a warning.
     */
    public static <T> CompletableFuture<T> runScan(String opName, Supplier<T> body) {
        if (body == null) throw new NullPointerException("body");
        CompletableFuture<T> future = new CompletableFuture<>();
        AtomicBoolean started = new AtomicBoolean(false);
        scanExecutor.execute(() -> {
            if (future.isCancelled()) return;
            try {
                started.set(true);
                T result;
                try {
                    result = body.get();
                } finally {
                    started.set(false);
                }
                future.complete(result);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        future.whenComplete((v, ex) -> {
            if (future.isCancelled() && started.get()) {
                abortScan();
            }
        });
        return future;
    }

    /**
     * Order matters: closed is set and the registry entry removed first so no new work is queued,
     * then the executor stops taking tasks, then the master is aborted so a blocked task can
     * return within the 2 s wait.
     */
    public void shutdown() {
        closed = true;
        registry.remove(masterId, this);
        try {

            executor.shutdown();

            if (!abortMaster(masterId)) {
                logDebug("[AsyncGate] master=" + masterId
                        + " 关闭时中止未能送达 native (在飞操作可能拖慢 close)");
            }

            if (!executor.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS)) {
                // Tasks that never started are run here on the caller's thread; because closed is
                // already true, each one only completes its future with CancellationException, so
                // no caller waits on it forever.
                for (Runnable r : executor.shutdownNow()) r.run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            for (Runnable r : executor.shutdownNow()) r.run();
        } catch (Throwable t) {

            logDebug("[AsyncGate] shutdown 异常 (忽略): "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    @Override
    public void close() {
        shutdown();
    }

    /**
     * Returns true only when both native calls succeed; the 50 ms pause separates the two calls,
     * and an interrupt during it restores the flag but still performs the second call.
     */
    private static boolean abortMaster(short masterId) {
        try {
            CalnovexCoreInternal.INSTANCE.D_1859(masterId);
        } catch (Throwable t) {
            logDebug("[AsyncGate] 取消未能送达 native (AbortMaster 不可用), master=" + masterId
                    + " 的阻塞调用不受本次取消影响: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }

        try {
            Thread.sleep(50);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }

        try {
            CalnovexCoreInternal.INSTANCE.D_1872(masterId);
            return true;
        } catch (Throwable t) {

            logDebug("[AsyncGate] 取消后 ResetAbortMaster 失败 (master=" + masterId
                    + ", 该主站后续 Build/SetState/SDO 可能被中止位拦截): "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    private static void warnAbortIncomplete(String opName) {
        logWarning("[AsyncGate] 取消未完全生效: 操作 [" + opName
                + "] 的阻塞调用可能未收到中止 (详见上一条 AbortMaster/ResetAbortMaster 诊断)");
    }

    private static void warnDiscardedResult(String opName, String kind, Object result) {
        logWarning("[AsyncGate] 操作 [" + opName + "] 的结果在取消/完成后才返回, 已丢弃 "
                + kind + ": " + describeResult(result));
    }

    /**
     * Reads public fields ok and abortCode by reflection when the result has them and prints the
     * code as unsigned 32-bit in hex and decimal, e.g. -1 gives 0xFFFFFFFF(4294967295); otherwise
     * it falls back to toString, and if toString throws, to the class name.
     */
    private static String describeResult(Object result) {
        if (result == null) return "null";
        try {
            java.lang.reflect.Field okF = result.getClass().getField("ok");
            java.lang.reflect.Field codeF = result.getClass().getField("abortCode");
            return "ok=" + okF.get(result)
                    + String.format(", abortCode=0x%08X(%d)",
                            ((Number) codeF.get(result)).intValue() & 0xFFFFFFFFL,
                            ((Number) codeF.get(result)).intValue() & 0xFFFFFFFFL);
        } catch (Throwable ignored) {
            try {
                return String.valueOf(result);
            } catch (Throwable t) {
                return result.getClass().getName() + "(toString 失败: "
                        + t.getClass().getSimpleName() + ")";
            }
        }
    }

    /**
     * Same abort, 50 ms pause and reset sequence as abortMaster but for scans, and every failure
     * is only logged.
     */
    private static void abortScan() {
        try {
            CalnovexCore.INSTANCE.AbortScan();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            CalnovexCore.INSTANCE.ResetScanAbort();
        } catch (Throwable t) {
            logDebug("[AsyncGate] 扫描取消的 AbortScan/ResetScanAbort 失败 (可能 DLL 未初始化): "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Falls back to standard error when the log manager fails, so logging does not throw into the
     * cancel or shutdown paths.
     */
    private static void logDebug(String message) {
        try {
            com.calnovex.ethercat.logging.LogManager
                    .getInstance()
                    .addLog(com.calnovex.ethercat.logging.LogManager.LogCategory.DEBUG, message);
        } catch (Throwable t) {
            System.err.println(message);
        }
    }

    private static void logWarning(String message) {
        try {
            com.calnovex.ethercat.logging.LogManager
                    .getInstance()
                    .addLog(com.calnovex.ethercat.logging.LogManager.LogCategory.WARNING, message);
        } catch (Throwable t) {
            System.err.println(message);
        }
    }
}
