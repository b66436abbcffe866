package com.calnovex.ethercat.master;

import com.calnovex.ethercat.internal.CalnovexCoreInternal;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 每个 Master 的 async 操作单线程闸门。
 *
 * <p>每个 gate 拥有私有 {@link ExecutorService}（单线程，per-master），多线程提交自动排队。
 * supplier 里抛出的异常不会被 executor 吞掉，而是通过返回的 CompletableFuture 暴露。
 * gate 关闭后提交或出队的操作以 {@link java.util.concurrent.CancellationException} 结束。
 *
 * <p>静态 {@link #runStaticExclusiveAsync} 使用共享的 {@link #scanExecutor}（多 caller 自动排队）。
 *
 * @see Master
 */
public final class AsyncGate implements AutoCloseable {

    private final short masterId;
    private final ExecutorService executor;
    private volatile boolean shuttingDown = false;

    /** 静态共享的扫描 executor，多 caller 自动排队。 */
    private static final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(threadFactory("calnovex-ecat-scan"));

    AsyncGate(short masterId) {
        this.masterId = masterId;
        this.executor = Executors.newSingleThreadExecutor(threadFactory("calnovex-ecat-async-m" + masterId));
        // Registration happens on construction. A later gate with the same masterId replaces this
        // one in the map.
        gates.put(masterId, this);
    }

    /** 每个 master 实例化时注册；shutdown 时注销。 */
    private static final java.util.concurrent.ConcurrentHashMap<Short, AsyncGate> gates =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** 根据 masterId 查找已注册的 gate（找不到返 null 表示 master 已关闭/未创建）。 */
    public static AsyncGate forMaster(short masterId) {
        return gates.get(masterId);
    }

    public boolean isShuttingDown() { return shuttingDown; }

    private static java.util.concurrent.ThreadFactory threadFactory(String prefix) {
        // Each factory has its own counter, so thread names look like prefix-1, prefix-2.
        AtomicLong counter = new AtomicLong();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM alive.
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * 主入口：把 supplier 投递到 executor 上跑，返回 CompletableFuture。
     *
     * <ul>
     *   <li>gate 正在关闭 → future 以 CancellationException 结束</li>
     *   <li>supplier 抛异常 → 通过 future 异常完成暴露</li>
     *   <li>body 运行中 future 被取消 → 触发本 master 的中止位打断阻塞调用</li>
     * </ul>
     *
     * @param label 操作标签（log 显示用）
     * @param body 操作体（无参 supplier；caller 自己捕获 lambda 参数）
     * @return CompletableFuture&lt;T&gt; — caller 可 .get()/.thenAccept()/.exceptionally()
     */
    public <T> CompletableFuture<T> runExclusiveAsync(String label, java.util.function.Supplier<T> body) {
        // A null body fails at the call, not through the future.
        if (body == null) throw new NullPointerException("body");
        CompletableFuture<T> result = new CompletableFuture<>();
        // True only while body() is running on the worker thread; a cancel
        // sets the abort latch only then, so an unrelated op isn't aborted.
        final java.util.concurrent.atomic.AtomicBoolean bodyStarted =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        Runnable submit = () -> {
            // Re-check shuttingDown after dequeue, before invoking body():
            // the gate may have shut down while the task was still queued.
            if (shuttingDown) {
                result.completeExceptionally(new java.util.concurrent.CancellationException(
                        "主站正在关闭/已释放, async 操作 [" + label + "] 中止 (BUG-2 防 use-after-free)"));
                return;
            }
            // If the caller cancelled while the task was still queued, skip body().
            if (result.isCancelled()) return;
            try {
                bodyStarted.set(true);
                T value;
                try {
                    value = body.get();
                } finally {
                    bodyStarted.set(false);
                }
                result.complete(value);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        };
        try {
            if (shuttingDown) {
                result.completeExceptionally(new java.util.concurrent.CancellationException(
                        "主站正在关闭/已释放, async 操作 [" + label + "] 拒绝排队 (BUG-2)"));
                return result;
            }
            // The single-thread executor's queue is unbounded, so submissions wait rather than
            // being rejected while the gate is open.
            executor.execute(submit);
        } catch (java.util.concurrent.RejectedExecutionException ree) {
            // Race: executor.shutdown() ran between the shuttingDown check above
            // and the execute() call. Surface as a clean cancellation rather
            // than leaking a raw REE.
            result.completeExceptionally(new java.util.concurrent.CancellationException(
                    "主站 executor 已关闭, async 操作 [" + label + "] 无法排队 (BUG-2)"));
            return result;
        }
        // When the caller cancels the future while body() is running, set this master's abort
        // latch on the cancelling thread to unblock the worker.
        result.whenComplete((v, e) -> {
            // bodyStarted is cleared as soon as body returns, so a cancel after body finishes does
            // not abort later operations. Other masters' operations are not aborted.
            if (result.isCancelled() && bodyStarted.get()) {
                abortNetwork(masterId);
            }
        });
        return result;
    }

    /** void-Runnable 重载 — wrap 为 Supplier&lt;Void&gt; 走与 value-returning path 相同的路径。 */
    public CompletableFuture<Void> runExclusiveAsync(String label, Runnable body) {
        if (body == null) throw new NullPointerException("body");
        return runExclusiveAsync(label, () -> {
            body.run();
            return null;
        });
    }

    /**
     * 静态 scan 入口 — 跑在共享单线程 executor 上（多 caller 串行）。
     * body 运行中 future 被取消时触发 AbortScan。
     */
    public static <T> CompletableFuture<T> runStaticExclusiveAsync(String label, java.util.function.Supplier<T> body) {
        if (body == null) throw new NullPointerException("body");
        CompletableFuture<T> result = new CompletableFuture<>();
        // Like the per-master path above: true only while body() is running,
        // so AbortScan fires only for a scan that is actually in progress.
        final java.util.concurrent.atomic.AtomicBoolean bodyStarted =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        // This path has no shuttingDown check. Only a cancel that lands before dequeue skips the
        // body.
        scanExecutor.execute(() -> {
            // Respect a cancel that landed before dequeue.
            if (result.isCancelled()) return;
            try {
                bodyStarted.set(true);
                T value;
                try {
                    value = body.get();
                } finally {
                    bodyStarted.set(false);
                }
                result.complete(value);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        result.whenComplete((v, e) -> {
            if (result.isCancelled() && bodyStarted.get()) {
                abortScan();
            }
        });
        return result;
    }

    /**
     * Graceful shutdown — set flag, unregister, {@link ExecutorService#shutdown()},
     * set this master's abort latch to unblock a running op, then
     * {@link ExecutorService#awaitTermination} with 2s deadline before
     * falling back to {@code shutdownNow()}.
     */
    public void shutdown() {
        shuttingDown = true;
        // Remove self from registry so forMaster(masterId) returns null
        gates.remove(masterId, this);
        try {
            // Rejects new submissions. Queued tasks still run, but they see shuttingDown and
            // complete with CancellationException without calling body.
            executor.shutdown();
            // Unblocks a body stuck in network I/O so the worker can finish within the 2-second
            // wait. Only this master's latch is set, so other masters' operations go on.
            abortNetwork(masterId);
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                // Interrupts the worker if it has not stopped by the deadline.
                // Still-queued tasks see shuttingDown and complete their futures with CancellationException.
                for (Runnable r : executor.shutdownNow()) r.run();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before forcing the executor down.
            Thread.currentThread().interrupt();
            for (Runnable r : executor.shutdownNow()) r.run();
        } catch (Throwable t) {
            // Never let shutdown propagate exceptions — log + swallow.
            logDebug("[AsyncGate] shutdown 异常 (忽略): " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** AutoCloseable.close() — 委托给 shutdown()。 */
    @Override
    public void close() {
        shutdown();
    }

    /**
     * Set the abort latch of masterId (D_1859), wait 50ms for in-flight network I/O to
     * observe it, then reset it (D_1872) so the latched abort flag
     * doesn't block the next op. Failures are logged at DEBUG level.
     */
    private static void abortNetwork(short masterId) {
        try {
            CalnovexCoreInternal.INSTANCE.D_1859(masterId);
            try {
                // Gives in-flight I/O 50 ms to observe the abort before the flag is reset.
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // Caught on its own so a reset failure is logged separately from a failed abort.
            try { CalnovexCoreInternal.INSTANCE.D_1872(masterId); }
            catch (Throwable inner) {
                logDebug("[AsyncGate] 取消后 ResetAbortMaster 失败 (后续操作可能被 abort latch 拦截): "
                        + inner.getClass().getSimpleName() + ": " + inner.getMessage());
            }
        } catch (Throwable t) {
            logDebug("[AsyncGate] 取消触发的 AbortMaster 失败 (可能 DLL 未初始化): "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** Scan-path counterpart of {@link #abortNetwork(short)}:
     *  AbortScan, 50ms wait, then ResetScanAbort so later scans
     *  don't see the latched flag. */
    private static void abortScan() {
        try {
            CalnovexCore.INSTANCE.AbortScan();
            try { Thread.sleep(50); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            CalnovexCore.INSTANCE.ResetScanAbort();
        } catch (Throwable t) {
            logDebug("[AsyncGate] 扫描取消的 AbortScan/ResetScanAbort 失败 (可能 DLL 未初始化): "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void logDebug(String msg) {
        try {
            // DEBUG entries are dropped unless -Ddarra.sdk.debug=true. Any failure while logging
            // is swallowed.
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                com.calnovex.ethercat.logging.LogManager.LogCategory.DEBUG, msg);
        } catch (Throwable ignored) {}
    }
}
