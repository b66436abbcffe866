package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.EtherCATMaster;

import java.util.ArrayList;
import java.util.List;

/**
 * 给已有 {@code EtherCATMaster} 包一层，把 master 与各个 {@link AutoCloseable} 子资源打包
 * 一起关闭，避免忘记关闭某一项。
 *
 * <pre>{@code
 * EtherCATMaster m = MasterBuilder.create() ... .build();
 * try (MasterScope s = MasterScope.of(m)) {
 *     s.attach(DiagnosticQueue.attach(m, 256));
 *     while (running) {
 *         // ... 业务循环
 *     }
 * } // ← attach 的子资源与 master 都自动 close
 * }</pre>
 *
 * <p><b>语义</b>：
 *
 * <ul>
 *   <li>close 阶段按 <b>逆序</b> 关闭所有 attach 的子资源（最后绑的先关）。</li>
 *   <li>关闭顺序：{@code 子资源逆序 → (resetToInit) setState(INIT) → (stopBeforeClose) master.stop() → master.close()}。</li>
 *   <li>{@code stopBeforeClose=true}（默认）时 close 会先调 {@code master.stop()}，再 {@code master.close()}。</li>
 *   <li>可选 {@link #resetToInitOnClose()}：close 前先 {@code setState(EcState.INIT)}。</li>
 *   <li>每一步的失败会被<b>记日志并继续下一步</b>，最后把本轮所有失败汇总后统一重抛：
 *       单条 rethrow 原异常，多条抛一个 RuntimeException
 *       （msg 含每条失败步骤，第一条作 cause + 其余 addSuppressed）。</li>
 * </ul>
 *
 * <p>{@link #close()} 幂等（重复调用无操作）。</p>
 */
public final class MasterScope implements AutoCloseable {

    private final EtherCATMaster master;
    private final List<AutoCloseable> closeables = new ArrayList<>();
    private boolean resetToInit = false;
    private boolean stopBeforeClose = true;
    private volatile boolean closed = false;

    private MasterScope(EtherCATMaster master) {
        this.master = master;
    }

    public static MasterScope of(EtherCATMaster master) {
        if (master == null) throw new IllegalArgumentException("master == null");
        return new MasterScope(master);
    }

    /**
     * 关前先切到 INIT。默认不切。
     */
    public MasterScope resetToInitOnClose() {
        this.resetToInit = true;
        return this;
    }

    /**
     * master.close() 前是否先调 master.stop()。默认 {@code true}。
     */
    public MasterScope stopBeforeClose(boolean stop) {
        this.stopBeforeClose = stop;
        return this;
    }

    /**
     * 把一个 {@link AutoCloseable} 子资源绑到本 MasterScope 的生命周期。返回原 closeable 方便链式。
     * null 会被忽略。
     */
    public <T extends AutoCloseable> T attach(T closeable) {
        // Attach order decides close order: the last attached resource closes first.
        if (closeable != null) closeables.add(closeable);
        return closeable;
    }

    /** 返回 master，便于把 scope 内的 master 传给其它构造器。 */
    public EtherCATMaster master() { return master; }

    @Override
    public void close() {
        if (closed) return;
        // This is set before any step runs, so a repeated close, or finalize after an explicit
        // close, does nothing even if this call throws.
        closed = true;
        // 收集本轮全部失败（原异常 + 步骤名），统一重抛，不让多个资源静默丢错。
        List<String> stepNames = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        // Attach 的子资源逆序 close
        for (int i = closeables.size() - 1; i >= 0; i--) {
            AutoCloseable ac = closeables.get(i);
            try {
                ac.close();
            } catch (Throwable t) {
                // The index is the attach position, counting from 0.
                recordFailure(stepNames, failures, "close 子资源[" + i + "] " + ac.getClass().getSimpleName(), t);
            }
        }
        // The list is cleared even after failures, so these resources are not closed again.
        closeables.clear();
        // 关前先切 INIT
        if (resetToInit && !master.isDisposed()) {
            try {
                // setState 失败时返回 false 而不抛异常，需检查返回值并记为失败。
                if (!master.setState(EcState.INIT)) {
                    recordFailure(stepNames, failures, "setState(INIT)",
                        new IllegalStateException("master.setState(EcState.INIT) 返回 false: 状态未切回 INIT"));
                }
            } catch (Throwable t) {
                recordFailure(stepNames, failures, "setState(INIT)", t);
            }
        }
        // 先停周期再关 master
        if (stopBeforeClose && !master.isDisposed()) {
            try { master.stop(); } catch (Throwable t) {
                recordFailure(stepNames, failures, "stop()", t);
            }
        }
        // Master 自身 close
        try { master.close(); } catch (Throwable t) {
            recordFailure(stepNames, failures, "master.close()", t);
        }
        // 有失败就重抛：单条原异常，多条聚合为 RuntimeException + suppressed。
        if (!failures.isEmpty()) rethrowFailures(stepNames, failures);
    }

    /**
     * 保险网：若调用方没走 try-with-resources 就把 scope 弃用，GC 时兜底 close 一次。
     * 各步失败已在 recordFailure 中记日志，这里吞掉 RuntimeException，避免在 finalizer 线程上抛出。
     */
    @Override
    protected void finalize() {
        // Only RuntimeException is swallowed. An Error rethrown as the single failure still
        // escapes.
        try { close(); } catch (RuntimeException ignore) {
        }
    }

    /** 把一次 close 步骤的失败记日志 + 加入处理列表（统一重抛）。 */
    private static void recordFailure(List<String> names, List<Throwable> failures, String step, Throwable t) {
        names.add(step);
        failures.add(t);
        // Logging failures are ignored so a broken logger cannot stop the remaining close steps.
        try {
            LogManager.getInstance()
                .addLog(LogManager.LogCategory.ERROR,
                    "[MasterScope.close] " + step + " 失败: " + t.getClass().getName()
                    + (t.getMessage() != null ? ": " + t.getMessage() : ""));
        } catch (Throwable ignore) {}
    }

    /**
     * 有失败则统一重抛：仅 1 条时 RuntimeException/Error 原样 rethrow，其余包成 RuntimeException；
     * 多条抛一个 RuntimeException，msg 含所有失败步骤名，第一条作 cause，其余作 suppressed。
     */
    private static void rethrowFailures(List<String> names, List<Throwable> failures) {
        Throwable first = failures.get(0);
        if (failures.size() == 1) {
            // A single checked exception is wrapped, since close() declares none.
            if (first instanceof RuntimeException) throw (RuntimeException) first;
            if (first instanceof Error) throw (Error) first;
            throw new RuntimeException("[MasterScope.close] " + names.get(0) + " 失败", first);
        }
        RuntimeException agg = new RuntimeException(
            "[MasterScope.close] " + failures.size() + " 个步骤失败: " + String.join(", ", names), first);
        for (int i = 1; i < failures.size(); i++) {
            // An entry that is the same object as the cause is not added again as suppressed.
            if (failures.get(i) != first) agg.addSuppressed(failures.get(i));
        }
        throw agg;
    }
}
