/*
 * Turns emergency-message callbacks from one master into a bounded queue that callers pull from
 * with blocking, timed or immediate reads. A factory builds the queue, and the constructor
 * registers a listener that copies each callback's arguments into an immutable event and enqueues
 * it. close removes that listener and empties the queue. The listener thread and consumer threads
 * share only the queue: in default mode a full queue drops its oldest entry, while strict mode
 * blocks the callback thread until space frees up. Only messages delivered after registration are
 * seen.
 */
package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.master.MasterEvents;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 紧急报文（CoE EMCY）流式订阅管理器。
 *
 * <h2>设计要点</h2>
 * <ul>
 *   <li>把 SDK 的 {@link MasterEvents.EmergencyEventListener 回调模式} 转成“阻塞队列式”拉消费模式，
 *       让业务循环 {@code take()} / {@code poll(timeout)} 拉取紧急报文</li>
 *   <li>listener 通过 {@code master.events().addEmergencyEventListener} 注册，close 时移除</li>
 *   <li>队列上限：默认 1024；默认模式下超出后丢弃最旧事件，回调内不抛异常</li>
 * </ul>
 *
 * <h2>两种消费模式</h2>
 * <pre>{@code
 * // A. 后台线程阻塞消费
 * try (var q = DiagnosticQueue.attach(master, 256)) {
 *     new Thread(() -> {
 *         while (true) {
 *             EmergencyEvent evt = q.take(); // 阻塞直到来报文
 *             handle(evt);
 *         }
 *     }).start();
 * }
 *
 * // B. 主循环轮询（非阻塞）
 * while (running) {
 *     EmergencyEvent evt;
 *     while ((evt = q.pollNow()) != null) {
 *         handle(evt);
 *     }
 * }
 * }</pre>
 *
 * <p>本类是<b>流式订阅</b>：只收到注册之后回调推送的报文。</p>
 */
public final class DiagnosticQueue implements AutoCloseable {

    /**
     * 单条紧急事件快照。所有字段在回调时立即拷贝出来。
     */
    public static final class EmergencyEvent {
        public final short masterIndex;
        public final short slaveIndex;
        /** CoE Emergency ErrorCode */
        public final short errorCode;
        /** CoE Emergency ErrorRegister */
        public final short errorReg;
        /**
         * Holds the listener's extra argument, narrowed to a byte before construction.
         */
        public final byte b1;
        public final short w1;
        public final short w2;
        /** 队列入队时间戳（System.currentTimeMillis），方便业务做时效判断 */
        public final long enqueueMs;

        public EmergencyEvent(short m, short s, short code, short reg, byte extra, short w1, short w2) {
            this.masterIndex = m;
            this.slaveIndex = s;
            this.errorCode = code;
            this.errorReg = reg;
            this.b1 = extra;
            this.w1 = w1;
            this.w2 = w2;
            // Stamped when the listener builds the event, before it is offered or put, so in
            // strict mode a full queue can make the real enqueue later than this value.
            this.enqueueMs = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            // Masking prints the codes unsigned: an errorCode of (short) 0x8130 is negative, and &
            // 0xFFFF yields 0x8130 instead of a sign-extended FFFF8130.
            return String.format("EmcyEvent[t=%d master=%d slave=%d code=0x%04X reg=0x%02X]",
                enqueueMs, masterIndex, slaveIndex, errorCode & 0xFFFF, errorReg & 0xFF);
        }
    }

    private final EtherCATMaster master;
    private final BlockingQueue<EmergencyEvent> queue;
    /**
     * Kept so close can pass the same instance to removeEmergencyEventListener.
     */
    private final MasterEvents.EmergencyEventListener listener;
    private final boolean strict;
    /**
     * Volatile so a close on one thread is seen by a later close on another.
     */
    private volatile boolean closed = false;

    private DiagnosticQueue(EtherCATMaster master, int capacity, boolean strict) {
        this.master = master;
        this.queue = new LinkedBlockingQueue<>(capacity);
        this.strict = strict;
        this.listener = (m, s, code, extra, reg, w1, w2) -> {
            // The register value is cut to its low 8 bits and kept as a non-negative short.
            EmergencyEvent ev = new EmergencyEvent(m, s, code, (short) (reg & 0xFF), (byte) extra, w1, w2);
            if (strict) {
                // 阻塞入队，不丢事件；队列满时回调线程会等待
                try {
                    queue.put(ev);
                } catch (InterruptedException ie) {
                    // On interrupt the event is dropped and the interrupt flag is restored for the
                    // callback thread.
                    Thread.currentThread().interrupt();
                }
            } else {
                // 默认：满时丢最旧，永不阻塞回调
                while (!queue.offer(ev)) {
                    queue.poll();
                }
            }
        };
        // Registration comes after queue and strict are assigned, since the listener reads both.
        master.events().addEmergencyEventListener(this.listener);
    }

    /**
     * 在选定 master 上挂一个紧急报文订阅器。capacity&lt;=0 时用 1024。<b>非阻塞</b>入队：满时丢最旧。
     */
    public static DiagnosticQueue attach(EtherCATMaster master, int capacity) {
        if (master == null) throw new IllegalArgumentException("master == null");
        // LinkedBlockingQueue rejects a capacity below 1, so zero or negative values are replaced
        // before construction.
        if (capacity <= 0) capacity = 1024;
        return new DiagnosticQueue(master, capacity, false);
    }

    /**
     * 严格模式：<b>阻塞入队</b>，消费者过慢会阻塞回调线程。用于不允许丢紧急报文的场景。
     */
    public static DiagnosticQueue attachStrict(EtherCATMaster master, int capacity) {
        if (master == null) throw new IllegalArgumentException("master == null");
        if (capacity <= 0) capacity = 1024;
        return new DiagnosticQueue(master, capacity, true);
    }

    /** 阻塞等待下一条紧急事件。 */
    public EmergencyEvent take() throws InterruptedException {
        return queue.take();
    }

    /** 带超时的阻塞拉取。未在超时内到达返回 null。 */
    public EmergencyEvent poll(long time, TimeUnit unit) throws InterruptedException {
        return queue.poll(time, unit);
    }

    /** 非阻塞拉取；队列空返回 null。 */
    public EmergencyEvent pollNow() {
        return queue.poll();
    }

    /** 当前队列大小（调试/上报用）。 */
    public int size() {
        return queue.size();
    }

    /** 当前是否以 strict (阻塞入队) 模式工作。 */
    public boolean isStrict() {
        return strict;
    }

    /** 获取底层队列引用（供外部通过 drainTo 一次性排空等操作）。 */
    public BlockingQueue<EmergencyEvent> queue() {
        // The returned queue is the same one the listener fills, so draining it removes events
        // that take and poll would otherwise return.
        return queue;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        try {
            // A failing removal is ignored so the queue is still cleared.
            master.events().removeEmergencyEventListener(listener);
        } catch (Throwable ignore) {}
        // Events not yet consumed are discarded here.
        queue.clear();
    }
}
