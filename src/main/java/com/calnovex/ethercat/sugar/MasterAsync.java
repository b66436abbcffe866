package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.EtherCATMaster;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 异步 API 工厂：把 {@link EtherCATMaster} 的阻塞方法封装成 {@link CompletableFuture}，
 * 便于组合调用。
 *
 * <h2>线程模型</h2>
 * 异步方法由专属线程池 {@code acme-ethercat-async} 执行：
 * <ul>
 *   <li>固定线程数 = 4</li>
 *   <li>守护线程 —— 进程退出时不阻止 JVM</li>
 *   <li>由 {@link #executor()} 暴露，业务可以拿来自己提交其他任务</li>
 * </ul>
 *
 * <h2>典型用法</h2>
 * <pre>{@code
 * // 1) 异步切 OP
 * MasterAsync.setStateAsync(master, EcState.OP)
 *     .thenAccept(ok -> {
 *         if (!ok) log.error("状态未稳定在 OP");
 *     });
 *
 * // 2) 切网卡 → OP → start 一条龙
 * MasterAsync.bootToOpAsync(master, "eno1", null)
 *     .thenRun(() -> log.info("OP"));
 * }</pre>
 */
public final class MasterAsync {

    /**
     * 默认异步线程池。守护线程 + 可命名，进程退出时不阻塞 JVM。
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
        // Numbering starts at 1, giving acme-ethercat-async-1 to -4 for the four fixed threads. A
        // replaced thread gets the next number.
        private final AtomicLong counter = new AtomicLong();
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "acme-ethercat-async-" + counter.incrementAndGet());
            // These are daemon threads, so pending tasks do not keep the JVM alive and may be cut
            // off at exit.
            t.setDaemon(true);
            return t;
        }
    });

    private MasterAsync() {}

    /** 暴露默认执行器；业务可在自己代码里复用相同线程池。 */
    public static Executor executor() { return pool; }

    /**
     * 异步切状态，直接返回 {@link EtherCATMaster#setStateAsync(EcState)} 的 future。
     *
     * @param master  SDK 主对象
     * @param target  目标 EtherCAT 状态
     * @return CompletableFuture；master 为 null 时立即返回 false
     */
    public static CompletableFuture<Boolean> setStateAsync(EtherCATMaster master, EcState target) {
        return setStateAsync(master, target, null);
    }

    /**
     * 异步切状态（自定义超时）。
     * @param master  SDK 主对象
     * @param target  目标 EtherCAT 状态
     * @param timeout 等待本次 setState 完成的最大时间（null/零/负数=不加超时，直接返回底层 future）
     * @return CompletableFuture，成功 true；超时/异常返回 false（不抛出）
     */
    public static CompletableFuture<Boolean> setStateAsync(EtherCATMaster master, EcState target, Duration timeout) {
        if (master == null) return CompletableFuture.completedFuture(false);
        CompletableFuture<Boolean> base = master.setStateAsync(target);
        // Without a positive timeout the SDK future is returned unchanged, so its own exceptional
        // completion reaches the caller.
        if (timeout == null || timeout.isZero() || timeout.isNegative()) return base;
        // Java 8 没有 orTimeout：用第二级 future 等待 base，超时则返回 false。.get() 超时不会取消 base。
        CompletableFuture<Boolean> wrapped = new CompletableFuture<>();
        // Each timed call holds one of the four pool threads for up to the full timeout. A fifth
        // concurrent wait queues behind the others.
        pool.execute(() -> {
            try {
                // toMillis truncates, so a 500 µs timeout becomes 0 ms and times out unless base
                // is already done. A null result counts as false.
                Boolean r = base.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
                wrapped.complete(r != null && r.booleanValue());
            } catch (TimeoutException te) {
                // 超时：base 继续运行，这里只是不再等待。
                logWarning("setStateAsync 超时 (" + timeout.toMillis()
                    + "ms, 目标 " + target + "): SDK 内部仍在重试, 返回 false 只代表本次等待超时; "
                    + "base future 继续运行, 请用更大的超时或轮询 state()");
                wrapped.complete(false);
            } catch (Throwable t) {
                // base 异常完成或等待被中断等，转成 false 让调用方走降级分支。
                logWarning("setStateAsync 失败 (目标 " + target + "): "
                    + t.getClass().getSimpleName() + ": " + t.getMessage() + " (返回 false, 不吞掉原因)");
                wrapped.complete(false);
            }
        });
        return wrapped;
    }

    /** 安全上报 WARNING：走 LogManager，LogManager 自身出错时退回 System.err。 */
    private static void logWarning(String msg) {
        try {
            LogManager.getInstance()
                .addLog(LogManager.LogCategory.WARNING, "[MasterAsync] " + msg);
        } catch (Throwable ignored) {
            System.err.println("[MasterAsync] " + msg);
        }
    }

    /**
     * 异步切网卡。内部调用 {@link EtherCATMaster#setNetworkAsync(String, String)}。
     * 返回码（从站数）≥ 0 时返回 true；失败或异常返回 false。
     */
    public static CompletableFuture<Boolean> setNetworkAsync(EtherCATMaster master,
                                                             String primary, String redundant) {
        if (master == null) return CompletableFuture.completedFuture(false);
        // An exception, a null code and a negative code all map to false, so this future does not
        // complete exceptionally.
        return master.setNetworkAsync(primary, redundant)
                .handle((rc, ex) -> ex == null && rc != null && rc >= 0);
    }

    /**
     * 在指定网卡上异步扫描。
     * @return 扫描结果；-1 表示异常
     */
    public static CompletableFuture<Integer> scanAsync(String interfaceName) {
        // Any failure maps to -1 instead of an exceptional completion.
        return EtherCATMaster.scanAsync(interfaceName).exceptionally(t -> -1);
    }

    /**
     * Same as scanAsync, but for a primary/secondary pair; failure maps to -1.
     */
    public static CompletableFuture<Integer> scanRedundantAsync(String primary, String secondary) {
        return EtherCATMaster.scanAsync(primary, secondary).exceptionally(t -> -1);
    }

    /**
     * 异步批量配 DC。
     */
    public static CompletableFuture<Integer> configureDCAllAsync(EtherCATMaster master,
                                                                 int dcMode, int autoConfig) {
        if (master == null) return CompletableFuture.completedFuture(-1);
        // A null master gives -1. An exception from configureDCAll completes the future
        // exceptionally rather than mapping to -1. autoConfig is no cycle: configureDCAll takes
        // the cycle, and 0 there stands for the master's DC cycle.
        return CompletableFuture.supplyAsync(
            () -> master.configureDCAll(dcMode, 0), pool);
    }

    /**
     * 异步批量下发启动参数。
     */
    public static CompletableFuture<Integer> applyStartupParametersAsync(EtherCATMaster master,
                                                                         byte startup,
                                                                         byte signIfNotConfigured) {
        if (master == null) return CompletableFuture.completedFuture(-1);
        return CompletableFuture.supplyAsync(
            () -> master.applyStartupParametersAll(startup, signIfNotConfigured), pool);
    }

    /**
     * 异步一条龙：setNetwork → setState(OP) → master.start()。
     * 任意一步失败 future 仍正常 complete，调用方通过返回值判断。
     */
    public static CompletableFuture<Boolean> bootToOpAsync(EtherCATMaster master,
                                                           String primary,
                                                           String redundant) {
        if (master == null) return CompletableFuture.completedFuture(false);
        // This uses the untimed setStateAsync, so the chain waits as long as the SDK future does.
        // A false from setNetwork skips the state change.
        return setNetworkAsync(master, primary, redundant)
            .thenCompose(ok -> ok
                ? setStateAsync(master, EcState.OP)
                : CompletableFuture.completedFuture(false))
            .thenApply(ok -> {
                if (!ok) return false;
                // start() runs only after OP was reached. It runs on the thread that completed the
                // state future, or on the caller's thread if that future was already done.
                master.start();
                return true;
            });
    }
}
