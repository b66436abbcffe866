/*
 * Buffers slave state-change callbacks from an EtherCATMaster in a bounded queue so a slow
 * consumer does not hold up event dispatch. attach validates the master and capacity, and the
 * private constructor registers a listener. That listener wraps each callback in a
 * StateChangeEvent and enqueues it, evicting the oldest entry when the queue is full. Consumers
 * drain it by blocking take, timed poll, pollNow or the stream from streamUntilClosed. close sets
 * the volatile closed flag, unregisters the listener and clears the queue, which also ends a
 * running stream.
 */
package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.master.MasterEvents;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * 从站状态变更 — Java 8 BlockingQueue 风格。
 *
 * <p>{@link MasterEvents.SlaveStateChangedListener} 是回调接口，每次状态变化时同步触发；
 * 如果消费端处理慢（写盘、网络上报等），会拖慢事件派发。
 *
 * <p>本类把 listener 接入一个有界阻塞队列，对外提供三种消费姿势：
 * <ol>
 *   <li>{@link #take()} — 阻塞取一个（适合独立消费线程）</li>
 *   <li>{@link #poll(long, TimeUnit)} — 带超时（推荐：避免永久阻塞）</li>
 *   <li>{@link #streamUntilClosed()} — 返回 {@code Stream}，配合 {@code .forEach(...)}</li>
 * </ol>
 *
 * <p><b>容量与丢弃策略</b>：底层 {@link LinkedBlockingQueue} 有固定容量，满时丢弃最旧的事件
 * 再放入新事件（不阻塞派发线程）。容量可构造时指定，非正数时取 256。
 *
 * <p>资源管理：实现 {@link AutoCloseable}，关闭时自动从 master 摘除 listener 并清空队列。
 */
@SuppressWarnings("unused")
public final class SlaveStateQueue implements AutoCloseable {

    // ============================================================
    //  事件载体
    // ============================================================

    public static final class StateChangeEvent {
        /**
         * Indices are stored as the listener delivered them; oldState and newState are never null
         * after construction.
         */
        public final short masterIndex;
        public final short slaveIndex;
        public final EcState oldState;
        public final EcState newState;
        /** 入队时间（System.currentTimeMillis） — 用于消费端评估端到端延迟。 */
        public final long enqueueMs;

        public StateChangeEvent(short masterIndex, short slaveIndex,
                                EcState oldState, EcState newState) {
            this.masterIndex = masterIndex;
            this.slaveIndex = slaveIndex;
            // Null states are replaced by EcState.NONE so consumers can compare or print them
            // without null checks.
            this.oldState = (oldState != null) ? oldState : EcState.NONE;
            this.newState = (newState != null) ? newState : EcState.NONE;
            // The timestamp is taken when the listener builds the event, immediately before it is
            // offered to the queue.
            this.enqueueMs = System.currentTimeMillis();
        }

        @Override public String toString() {
            return String.format(
                    "StateChange[t=%d master=%d slave=%d %s->%s]",
                    enqueueMs, masterIndex, slaveIndex, oldState, newState);
        }
    }

    // ============================================================
    //  字段
    // ============================================================

    private final EtherCATMaster master;
    /**
     * Filled by the listener and drained by consumer threads; the capacity fixed at construction
     * bounds how many events can pile up.
     */
    final BlockingQueue<StateChangeEvent> queue;
    private final MasterEvents.SlaveStateChangedListener stateListener;
    /**
     * Volatile so a close on one thread is seen by a stream iterator polling on another.
     */
    volatile boolean closed = false;

    private SlaveStateQueue(EtherCATMaster master, int capacity) {
        this.master = master;
        this.queue = new LinkedBlockingQueue<>(capacity);
        // Runs inside the master's event dispatch, so it uses offer and poll, which never wait,
        // instead of put.
        this.stateListener = (m, s, o, n) -> {
            StateChangeEvent ev = new StateChangeEvent(m, s, o, n);
            // 非阻塞 + 满则丢最旧
            while (!queue.offer(ev)) {
                queue.poll(); // 丢最旧一条
            }
        };
        // The listener is live once this returns, so events accumulate before the caller starts
        // consuming.
        master.events().addSlaveStateChangedListener(stateListener);
    }

    /**
     * 工厂 — 把本队列接入 master 的状态变更事件流。
     *
     * @param master   要监听的 master（不能为 {@code null}）
     * @param capacity 队列容量（满时丢弃最旧事件；非正数时取 256）
     * @return 队列句柄 — {@linkplain AutoCloseable} 关闭时自动摘除
     * @throws IllegalArgumentException 当 master 为 {@code null} 时
     */
    public static SlaveStateQueue attach(EtherCATMaster master, int capacity) {
        if (master == null) {
            throw new IllegalArgumentException("master == null");
        }
        // Zero or negative capacity falls back to 256, so attach(master, 0) gives a 256-slot
        // queue.
        if (capacity <= 0) capacity = 256;
        return new SlaveStateQueue(master, capacity);
    }

    // ============================================================
    //  消费
    // ============================================================

    /** 阻塞取下一条事件（无超时） — 推荐独立消费线程使用。 */
    public StateChangeEvent take() throws InterruptedException {
        // Waits until an event arrives; close clears the queue but does not wake a thread blocked
        // here.
        return queue.take();
    }

    /** 带超时取 — 推荐多用，避免线程永久卡死。 */
    public StateChangeEvent poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null when the timeout elapses with no event.
        return queue.poll(timeout, unit);
    }

    /** 非阻塞取 — 空队列返回 {@code null}。 */
    public StateChangeEvent pollNow() {
        return queue.poll();
    }

    /** 当前积压数量。 */
    public int size() { return queue.size(); }

    /**
     * 把队列转成无限流（直到 {@link #close()}）。
     *
     * <p>等待被中断时恢复中断标记并抛出运行时异常，让上层知道消费链路已终止。
     */
    public Stream<StateChangeEvent> streamUntilClosed() {
        return StreamSupport.stream(((Iterable<StateChangeEvent>) () -> new Iterator<StateChangeEvent>() {
            // Holds one event fetched by hasNext until next hands it out, so repeated hasNext
            // calls do not consume extra events.
            private StateChangeEvent ahead;
            // Waits in short slices, so close() on another thread ends the stream.
            @Override public boolean hasNext() {
                try {
                    while (ahead == null && !closed) ahead = queue.poll(20, TimeUnit.MILLISECONDS);
                    // The stream ends only when the flag is set and nothing was fetched; an event
                    // already held in ahead is still delivered after close.
                    return ahead != null;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before throwing, so callers further up still see
                    // the interruption.
                    Thread.currentThread().interrupt();
                    if (closed) {
                        throw new RuntimeException("SlaveStateQueue 已关闭", e);
                    }
                    // 中断但未关闭：抛有语义的异常让调用方能区分
                    throw new IllegalStateException(
                            "SlaveStateQueue.streamUntilClosed 被意外中断, " +
                            "调用方应重置中断标记或退出循环", e);
                }
            }
            @Override public StateChangeEvent next() {
                // Calling hasNext here lets next work without a prior hasNext call.
                if (!hasNext()) throw new NoSuchElementException("SlaveStateQueue 已关闭");
                StateChangeEvent ev = ahead;
                ahead = null;
                return ev;
            }
        }).spliterator(), false);
    }

    // ============================================================
    //  关闭
    // ============================================================

    /** 摘除 listener 释放资源。多次调用幂等安全。 */
    @Override public void close() {
        if (closed) return;
        // The flag is set before unregistering so a running stream stops polling, and a second
        // close returns at once.
        closed = true;
        try {
            master.events().removeSlaveStateChangedListener(stateListener);
        } catch (Throwable ignored) {
            // 摘除失败时忽略，继续清空队列
        }
        // Clearing after removal discards events still waiting, so consumers get nothing more
        // except an event a stream already holds.
        queue.clear();
    }
}
