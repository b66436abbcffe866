package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.IMailboxProtocol;
import com.calnovex.ethercat.abstractions.MailboxStatistics;
import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * Vendor over EtherCAT (VoE)协议实现
 * <p>
 * Vendor over EtherCAT是EtherCAT规范定义的供应商特定协议，允许通过EtherCAT网络
 * 进行厂商自定义的通信，适用于专用设备配置和数据交换。
 * </p>
 *
 * <h3>帧格式</h3>
 * VoE帧结构包含:
 * <ul>
 *   <li>Mailbox头部 (6字节)</li>
 *   <li>VoE头部 (6字节): Vendor ID (4) + Vendor Type (2)</li>
 *   <li>VoE数据 (可变长度)</li>
 * </ul>
 *
 * <h3>异步操作</h3>
 * send / receive 操作支持异步模式，返回 CompletableFuture 对象。
 *
 * <h3>使用示例</h3>
 * <pre>{@code
 * VoE voe = new VoE(masterIndex, slaveIndex);
 *
 * // 同步发送和接收
 * byte[] data = new byte[]{0x01, 0x02, 0x03};
 * boolean success = voe.send(0x12345678, (short)0x0001, data, 1000);
 * VoEResponse response = voe.receive(1000);
 *
 * // 异步发送和接收
 * CompletableFuture<Boolean> sendFuture = voe.sendAsync(0x12345678, (short)0x0001, data, 1000);
 * CompletableFuture<VoEResponse> recvFuture = voe.receiveAsync(1000);
 * voe.sendAndReceiveAsync(0x12345678, (short)0x0001, data, 1000)
 *    .thenAccept(response -> System.out.println("Received: " + response));
 *
 * // 异常处理
 * try {
 *     voe.sendAsync(0x12345678, (short)0x0001, data, 1000)
 *        .exceptionally(ex -> {
 *            System.err.println("VoE Send failed: " + ex.getMessage());
 *            return false;
 *        });
 * } catch (Exception e) {
 *     e.printStackTrace();
 * }
 * }</pre>
 */
public class VoE implements IMailboxProtocol {

    /**
     * 主站索引
     */
    private final short masterIndex;

    /**
     * 从站索引
     */
    private final short slaveIndex;

    /**
     * CalnovexCore 原生接口
     */
    private final CalnovexCore core;

    /**
     * VoE 头部结构大小（字节）
     */
    public static final int VOE_HEADER_SIZE = 6;

    /**
     * 默认超时时间（毫秒）
     */
    private int defaultTimeoutMs = 500;

    /**
     * VoE邮箱协议类型标识
     */
    private static final byte VOE_PROTOCOL_TYPE = 0x0F;

    /**
     * 本协议最近一次操作结论。
     *
     * <p>仅由本类的私有状态记录方法写入，外部只读访问；
     * 字段使用 volatile 保证跨线程可见性，多字段快照不要求强原子一致。</p>
     */
    private volatile MailboxStatus lastStatus = MailboxStatus.PENDING;
    /**
     * Written together with lastStatus; it is reset to 0 on success and by resetStatistics.
     */
    private volatile long lastErrorCode = 0L;

    /** Listeners（CopyOnWriteArrayList 线程安全迭代）。 */
    private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();

    /** 回调注册句柄；-1 表示未注册。 */
    private volatile int notificationHandle = -1;

    /**
     * native 回调引用；保持强引用，防止回调对象被 GC 后 native 侧持有的函数指针悬空。
     */
    private volatile CalnovexCore.VoENotificationCallback notificationCallback;

    /**
     * VoE协议异常
     * <p>专门用于VoE协议相关错误的异常类型</p>
     */
    public static class VoEProtocolException extends RuntimeException {
        /**
         * 构造VoE协议异常
         * @param message 异常描述消息
         */
        public VoEProtocolException(String message) {
            super(message);
        }

        /**
         * 构造VoE协议异常
         * @param message 异常描述消息
         * @param cause 导致此异常的原始异常
         */
        public VoEProtocolException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 构造VoE协议实例
     * <p>创建一个新的VoE协议处理器。</p>
     *
     * @param masterIndex 主站索引
     * @param slaveIndex 从站索引
     */
    public VoE(short masterIndex, short slaveIndex) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.core = CalnovexCore.INSTANCE;
    }

    /**
     * 获取默认超时时间（毫秒）。
     *
     * <p>未显式指定超时的重载方法使用此值。</p>
     */
    public int defaultTimeoutMs() { return defaultTimeoutMs; }

    /** 设置默认超时时间（毫秒）。 */
    public void defaultTimeoutMs(int timeoutMs) { this.defaultTimeoutMs = timeoutMs; }

    /** {@inheritDoc} */
    @Override public boolean isSupported() { return Boolean.TRUE.equals(supportState()); }

    /** {@inheritDoc} */
    @Override
    public Boolean supportState() {
        // The query returns a Boolean that may be null; isSupported treats null the same as false.
        return MailboxCapability.query(core, masterIndex, slaveIndex,
                MailboxCapability.MAILBOX_PROTOCOL_BIT_6,
                MailboxCapability.Details.NONE);
    }

    /** {@inheritDoc} */
    @Override public byte getProtocolType() { return VOE_PROTOCOL_TYPE; }

    /** {@inheritDoc} */
    @Override public String getProtocolName() { return "VoE"; }

    /** {@inheritDoc} */
    @Override public MailboxStatus getLastStatus() { return lastStatus; }

    /** {@inheritDoc} */
    @Override public long getLastErrorCode() { return lastErrorCode; }

    /** {@inheritDoc} */
    @Override
    public MailboxStatistics getStatistics() {
        return MailboxStatistics.fetch(masterIndex, slaveIndex, getProtocolType());
    }

    /** {@inheritDoc} */
    @Override
    public void resetStatistics() {
        MailboxStatistics.reset(masterIndex, slaveIndex, getProtocolType());
        // Local status goes back to PENDING so it no longer reports an operation from before the
        // reset.
        this.lastStatus = MailboxStatus.PENDING;
        this.lastErrorCode = 0L;
    }

    /** 成功：写入 lastStatus=SUCCESS + lastErrorCode=0。 */
    private void markSuccess() {
        this.lastStatus = MailboxStatus.SUCCESS;
        this.lastErrorCode = 0L;
    }

    /** 失败/异常：写入 lastStatus + lastErrorCode（null 状态折叠为 MAILBOX_ERROR）。 */
    private void setStatus(MailboxStatus status, long code) {
        // A null status is stored as MAILBOX_ERROR, so lastStatus is never null.
        this.lastStatus = status == null ? MailboxStatus.MAILBOX_ERROR : status;
        this.lastErrorCode = ErrorClassifier.codeOrDefault(code, 0L);
    }

    /** 异常记录：根据异常类型分类为 TIMEOUT / MAILBOX_ERROR。 */
    private void recordException(Throwable t) {
        // Exceptions that ErrorClassifier recognises as timeouts become TIMEOUT; everything else
        // becomes MAILBOX_ERROR. The error code is always 0 on this path.
        MailboxStatus s = ErrorClassifier.isTimeout(t)
                ? MailboxStatus.TIMEOUT
                : MailboxStatus.MAILBOX_ERROR;
        setStatus(s, 0L);
    }

    /**
     * 发送VoE消息
     * <p>
     * 向指定的从站发送一个Vendor over EtherCAT消息，
     * 包含供应商ID、类型和自定义数据。
     * </p>
     *
     * @param vendorId 厂商ID，32位数值
     * @param vendorType 厂商类型，16位数值
     * @param data 要发送的数据，可为null表示无数据
     * @param timeoutMs 超时时间，单位毫秒
     * @return 是否发送成功，true表示成功，false表示失败
     */
    public boolean send(int vendorId, short vendorType, byte[] data, int timeoutMs) {
        boolean ok;
        try {
            // The native side takes microseconds, so the default 500 ms is passed as 500000. A
            // null data array is sent with length 0.
            ok = core.VOESend(masterIndex, slaveIndex, vendorId, vendorType,
                    data, data != null ? data.length : 0, timeoutMs * 1000);
        } catch (RuntimeException e) {
            // Status is recorded before rethrowing, so getLastStatus reflects the failure even
            // though the caller receives the exception.
            recordException(e);
            throw e;
        }
        if (ok) markSuccess();
        else    setStatus(MailboxStatus.TIMEOUT, 0L);
        return ok;
    }

    /**
     * 发送VoE消息（使用默认超时时间）
     * <p>
     * 使用{@link #defaultTimeoutMs()}作为超时时间发送VoE消息。
     * </p>
     *
     * @param vendorId 厂商ID，32位数值
     * @param vendorType 厂商类型，16位数值
     * @param data 要发送的数据，可为null
     * @return 是否发送成功
     */
    public boolean send(int vendorId, short vendorType, byte[] data) {
        return send(vendorId, vendorType, data, defaultTimeoutMs);
    }

    /**
     * 接收VoE消息
     * <p>
     * 从VoE缓冲区读取一条数据，返回包含供应商ID、类型和数据的响应对象。
     * </p>
     *
     * @param timeoutMs 超时时间，单位毫秒
     * @return VoE响应对象，包含供应商ID、类型和数据，若超时则返回null
     */
    public VoEResponse receive(int timeoutMs) {
        IntByReference vendorIdRef = new IntByReference();
        ShortByReference vendorTypeRef = new ShortByReference();
        PointerByReference dataPtrRef = new PointerByReference();
        IntByReference dataLengthRef = new IntByReference();

        // This outer try/finally frees the native buffer on every exit path: success, a false
        // return from VOEReceive, and a rethrown exception.
        try {
            boolean ok;
            try {
                ok = core.VOEReceive(masterIndex, slaveIndex,
                        vendorIdRef, vendorTypeRef,
                        dataPtrRef, dataLengthRef, timeoutMs * 1000);
            } catch (RuntimeException e) {
                recordException(e);
                throw e;
            }
            if (!ok) {
                setStatus(MailboxStatus.TIMEOUT, 0L);
                return null;
            }

            VoEResponse response = new VoEResponse();
            response.VendorId = vendorIdRef.getValue();
            response.VendorType = vendorTypeRef.getValue();

            // Data is copied only for a non-null pointer and a positive length; otherwise it keeps
            // its empty-array default.
            if (dataPtrRef.getValue() != Pointer.NULL && dataLengthRef.getValue() > 0) {
                response.Data = dataPtrRef.getValue()
                        .getByteArray(0, dataLengthRef.getValue());
            }
            markSuccess();
            return response;

        } finally {
            // The native buffer is freed only after getByteArray has copied it into a Java array,
            // so response.Data does not depend on native memory.
            if (dataPtrRef.getValue() != Pointer.NULL) {
                core.FreeMemory(dataPtrRef.getValue());
            }
        }
    }

    /**
     * 接收VoE消息（使用默认超时时间）
     * <p>
     * 使用{@link #defaultTimeoutMs()}作为超时时间接收VoE消息。
     * </p>
     *
     * @return VoE响应对象，包含供应商ID、类型和数据，若超时则返回null
     */
    public VoEResponse receive() {
        return receive(defaultTimeoutMs);
    }

    /**
     * 发送VoE消息并等待响应
     * <p>
     * 向VoE缓冲区写入一条数据，然后等待并解析响应。
     * 这是一个便捷方法，内部调用send()和receive()。
     * </p>
     *
     * @param vendorId 发送的厂商ID
     * @param vendorType 发送的厂商类型
     * @param data 要发送的数据
     * @param timeoutMs 超时时间(毫秒)
     * @return VoE响应对象，若发送失败返回null
     */
    public VoEResponse sendAndReceive(int vendorId, short vendorType, byte[] data, int timeoutMs) {
        // Receive is skipped when send fails. Each step gets the full timeoutMs, so the total wait
        // can reach about twice that value.
        if (!send(vendorId, vendorType, data, timeoutMs)) {
            return null;
        }
        return receive(timeoutMs);
    }

    /**
     * 发送VoE消息并等待响应（使用默认超时）
     *
     * @param vendorId 发送的厂商ID
     * @param vendorType 发送的厂商类型
     * @param data 要发送的数据
     * @return VoE响应对象，若发送失败返回null
     */
    public VoEResponse sendAndReceive(int vendorId, short vendorType, byte[] data) {
        return sendAndReceive(vendorId, vendorType, data, defaultTimeoutMs);
    }

    /* ====================== send / receive 异步 API ====================== */

    /**
     * 异步获取默认执行器，使用Java ForkJoinPool的公共线程池。
     *
     * @return 默认的Executor实例
     */
    protected Executor defaultExecutor() {
        // The async methods run blocking native calls on this executor. Subclasses can override it
        // to keep those calls off the common pool.
        return ForkJoinPool.commonPool();
    }

    /**
     * 异步发送VoE消息
     * <p>
     * 在异步线程中向从站发送一个Vendor over EtherCAT消息，
     * 包含供应商ID、类型和自定义数据。
     * </p>
     *
     * @param vendorId 厂商ID，32位数值
     * @param vendorType 厂商类型，16位数值
     * @param data 要发送的数据，可为null表示无数据
     * @param timeoutMs 超时时间，单位毫秒
     * @return 成功时以 true 完成；发送失败时以 VoEProtocolException 异常完成
     */
    public CompletableFuture<Boolean> sendAsync(int vendorId, short vendorType, byte[] data, int timeoutMs) {
        // A false result becomes an exceptional completion. A RuntimeException thrown by send also
        // completes the future exceptionally instead of reaching the caller.
        return CompletableFuture.supplyAsync(() -> {
            boolean success = send(vendorId, vendorType, data, timeoutMs);
            if (!success) {
                throw new VoEProtocolException("VoE 发送失败 (VoE send failed)");
            }
            return true;
        }, defaultExecutor());
    }

    /**
     * 异步发送VoE消息（使用默认超时时间）
     * <p>
     * 使用{@link #defaultTimeoutMs()}作为超时时间异步发送VoE消息。
     * </p>
     *
     * @param vendorId 厂商ID，32位数值
     * @param vendorType 厂商类型，16位数值
     * @param data 要发送的数据，可为null
     * @return 成功时以 true 完成；发送失败时以 VoEProtocolException 异常完成
     */
    public CompletableFuture<Boolean> sendAsync(int vendorId, short vendorType, byte[] data) {
        return sendAsync(vendorId, vendorType, data, defaultTimeoutMs);
    }

    /**
     * 异步接收VoE消息
     * <p>
     * 在异步线程中从VoE缓冲区读取一条数据，返回包含供应商ID、类型和数据的响应对象。
     * </p>
     *
     * @param timeoutMs 超时时间，单位毫秒
     * @return 以VoE响应对象完成；接收失败时以 VoEProtocolException 异常完成
     */
    public CompletableFuture<VoEResponse> receiveAsync(int timeoutMs) {
        return CompletableFuture.supplyAsync(() -> {
            VoEResponse response = receive(timeoutMs);
            // receive returns null only on the timeout path, which is turned into a
            // VoEProtocolException here.
            if (response == null) {
                throw new VoEProtocolException("VoE 接收失败 (VoE receive failed)");
            }
            return response;
        }, defaultExecutor());
    }

    /**
     * 异步接收VoE消息（使用默认超时时间）
     * <p>
     * 使用{@link #defaultTimeoutMs()}作为超时时间异步接收VoE消息。
     * </p>
     *
     * @return 以VoE响应对象完成；接收失败时以 VoEProtocolException 异常完成
     */
    public CompletableFuture<VoEResponse> receiveAsync() {
        return receiveAsync(defaultTimeoutMs);
    }

    /**
     * 异步发送VoE消息并等待响应
     * <p>
     * 在异步线程中向VoE缓冲区写入一条数据，然后等待并解析响应。
     * 这是一个便捷方法，内部调用send()和receive()。
     * </p>
     *
     * @param vendorId 发送的厂商ID
     * @param vendorType 发送的厂商类型
     * @param data 要发送的数据
     * @param timeoutMs 超时时间(毫秒)
     * @return 以VoE响应对象完成；发送或接收失败时以 VoEProtocolException 异常完成
     */
    public CompletableFuture<VoEResponse> sendAndReceiveAsync(int vendorId, short vendorType, byte[] data, int timeoutMs) {
        return CompletableFuture.supplyAsync(() -> {
            VoEResponse response = sendAndReceive(vendorId, vendorType, data, timeoutMs);
            if (response == null) {
                throw new VoEProtocolException("VoE 发送/接收失败 (VoE send-and-receive failed)");
            }
            return response;
        }, defaultExecutor());
    }

    /**
     * 异步发送VoE消息并等待响应（使用默认超时）
     *
     * @param vendorId 发送的厂商ID
     * @param vendorType 发送的厂商类型
     * @param data 要发送的数据
     * @return 以VoE响应对象完成；发送或接收失败时以 VoEProtocolException 异常完成
     */
    public CompletableFuture<VoEResponse> sendAndReceiveAsync(int vendorId, short vendorType, byte[] data) {
        return sendAndReceiveAsync(vendorId, vendorType, data, defaultTimeoutMs);
    }

    /* ====================== EtherCAT标准通知模式 ====================== */

    /**
     * 开启 VoE 通知监听：启用 master 的通知监听，并注册 native 回调，将本从站（或 slave_index=0）
     * 的 VoE 入站消息派发给本地监听器。
     *
     * <p>{@link #dispatchNotification} 通过 CopyOnWriteArrayList 迭代，单 listener 抛异常不影响其他 listener。</p>
     *
     * <p>失败或异常均记录到 lastStatus/lastErrorCode，不传播异常。</p>
     *
     * @return true 已注册；false native 接口不可用（lastStatus=NOT_IMPLEMENTED）或 native 调用失败
     */
    public boolean startNotificationListener() {
        try {
            boolean enabled = core.VOEStartNotificationListener(masterIndex);
            if (!enabled) {
                setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "VoE StartNotificationListener 失败: 从站=" + slaveIndex
                                + ", VOEStartNotificationListener 返回 false");
                return false;
            }
            int oldHandle = this.notificationHandle;
            if (oldHandle >= 0) {
                core.VOEUnregisterNotification(masterIndex, oldHandle);
                this.notificationHandle = -1;
            }
            // The callback is stored in a field before it is registered, so a strong reference
            // exists for as long as native code may call it; stopNotificationListener clears it
            // only after unregistering.
            this.notificationCallback = (m, s, vid, vt, data, len, ud) -> {
                try {
                    if (m != masterIndex) return;
                    // 只接收本从站或 slave_index=0 的通知
                    if (s != slaveIndex && s != 0) return;
                    // The payload is copied while native code still owns the pointer. With no
                    // pointer or a non-positive length, listeners receive an empty array, never
                    // null.
                    byte[] payload = (data != Pointer.NULL && len > 0)
                            ? data.getByteArray(0, len)
                            : new byte[0];
                    dispatchNotification(new VoENotificationEventArgs(s, vid, vt, payload));
                } catch (Throwable t) {
                    // 吞异常，避免异常传回 native 回调线程
                }
            };
            int handle = core.VOERegisterNotification(masterIndex, slaveIndex,
                    /*filter_vendor_id=*/0, /*filter_vendor_type=*/(short) 0,
                    notificationCallback, Pointer.NULL);
            // A negative handle means registration failed. The callback reference is dropped, and
            // notificationHandle stays -1.
            if (handle < 0) {
                this.notificationCallback = null;
                setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "VoE StartNotificationListener 失败: 从站=" + slaveIndex
                                + ", VOERegisterNotification 返回 " + handle);
                return false;
            }
            // The handle is stored only after registration succeeds; stopNotificationListener
            // unregisters using this value.
            this.notificationHandle = handle;
            markSuccess();
            return true;
        } catch (UnsatisfiedLinkError e) {
            setStatus(MailboxStatus.NOT_IMPLEMENTED, 0L);
            return false;
        } catch (Throwable t) {
            setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "VoE StartNotificationListener 异常: 从站=" + slaveIndex
                            + ", " + t.getMessage());
            return false;
        }
    }

    /**
     * 停止 VoE 通知监听（本实例：注销当前句柄 + 清空本实例监听器列表）。
     *
     * <p>本方法只注销当前 {@link VoE} 实例持有的注册句柄（{@code notificationHandle}）；
     * master 级停止请调用 {@link #stopAllListeners(short)}。</p>
     *
     * <p>幂等：未注册时 {@code notificationHandle} = -1，native 不调用；
     * native 接口不可用（UnsatisfiedLinkError）时记录 NOT_IMPLEMENTED。</p>
     */
    public void stopNotificationListener() {
        // Listeners are cleared first, so they are gone even if unregistering throws. The
        // master-level listener started by VOEStartNotificationListener is left running.
        listeners.clear();
        try {
            int handle = this.notificationHandle;
            if (handle >= 0) {
                core.VOEUnregisterNotification(masterIndex, handle);
                // If no handle is registered, lastStatus is left unchanged.
                markSuccess();
            }
        } catch (UnsatisfiedLinkError e) {
            setStatus(MailboxStatus.NOT_IMPLEMENTED, 0L);
        } catch (Throwable t) {
            setStatus(MailboxStatus.MAILBOX_ERROR, 0L);
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                    "VoE StopNotificationListener 异常: 从站=" + slaveIndex + ", " + t.getMessage());
        } finally {
            // Reset in finally, so a second call finds -1 and makes no native call, even after a
            // failed unregister.
            this.notificationHandle = -1;
            this.notificationCallback = null;
        }
    }

    /**
     * 停止指定 master 的 VoE 通知监听。
     *
     * <p>独立于 {@link VoE} 实例（不访问任何 VoE 实例字段），调用
     * {@code VOEStopNotificationListener(master_index)}；任何错误均被忽略。</p>
     *
     * @param masterIndex 主站索引
     */
    public static void stopAllListeners(short masterIndex) {
        try {
            // This touches no instance state; notificationHandle in existing VoE instances keeps
            // its value.
            CalnovexCore.INSTANCE.VOEStopNotificationListener(masterIndex);
        } catch (UnsatisfiedLinkError ignored) {
        } catch (Throwable ignored) {
        }
    }

    /**
     * 查询指定 master 的 VoE 通知监听状态（独立于 {@link VoE} 实例，
     * 与 {@link #stopAllListeners} 同 master 语义）。
     *
     * @param masterIndex 主站索引
     * @return 监听已开启返回 true，否则返回 false（含 native 接口不可用或调用异常）。
     */
    public static boolean isListenerRunning(short masterIndex) {
        try {
            return CalnovexCore.INSTANCE.VOEIsNotificationListening(masterIndex);
        } catch (UnsatisfiedLinkError e) {
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 添加本地监听器（列表线程安全）。 */
    public void addNotificationListener(NotificationListener listener) {
        if (listener != null) listeners.add(listener);
    }

    /** 移除本地监听器。 */
    public void removeNotificationListener(NotificationListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    /** 遍历本地监听器派发事件。单 listener 异常不打断其他 listener。 */
    protected void dispatchNotification(VoENotificationEventArgs args) {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during
        // dispatch do not affect the event being delivered. Only Exception is caught here, so an
        // Error ends the loop.
        for (NotificationListener listener : listeners) {
            try { listener.onNotification(args); }
            catch (Exception e) { /* 吞异常，不影响其他 listener */ }
        }
    }

    /**
     * 通知监听器接口
     */
    public interface NotificationListener {
        /**
         * 当监听到通知
         * @param e VoE通知事件参数
         */
        void onNotification(VoENotificationEventArgs e);
    }

    /**
     * VoE 通知事件参数
     *
     * <p>描述从站推送的 VoE 消息（VendorID、VendorType、Data）。</p>
     */
    public static class VoENotificationEventArgs {
        /** 源从站索引 */
        public final short slaveIndex;
        /** 厂商ID（32位） */
        public final int vendorId;
        /** 厂商类型（16位） */
        public final short vendorType;
        /** 原始数据 */
        public final byte[] data;
        /** 事件时间戳（Unix 毫秒） */
        public final long timestampUnixMs;

        /**
         * The array is stored as given, not copied. The timestamp records when this object was
         * built on the callback thread.
         */
        public VoENotificationEventArgs(short slaveIndex, int vendorId, short vendorType, byte[] data) {
            this.slaveIndex = slaveIndex;
            this.vendorId = vendorId;
            this.vendorType = vendorType;
            this.data = data != null ? data : new byte[0];
            this.timestampUnixMs = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            // Masking prints the shorts as unsigned, so slave index -1 shows as 65535 and vendor
            // type (short) 0x8001 as 0x8001. %08X already prints an int as unsigned hex.
            return String.format("VoE Notification: Slave=%d, VendorID=0x%08X, VendorType=0x%04X, DataLen=%d",
                    slaveIndex & 0xFFFF, vendorId, vendorType & 0xFFFF, data.length);
        }
    }

    /* ====================== 原始帧API ====================== */

    /**
     * 发送原始 VoE 帧
     *
     * <p>原生 {@code VOESendRaw(masterIndex, slaveIndex, data, dataSize, timeoutUs)} 把调用方帧
     * 整段发送（调用方须已含 6B VoE 头）。</p>
     *
     * <p>与 {@link #send(int, short, byte[], int)} 区别：本方法不构造 VoE 头，适用于
     * 厂商自定义帧格式等场景。</p>
     *
     * @param framePayload 帧体字节数组（须已含 6B VoE 头；不为 null 且长度 &gt; 0）
     * @param timeoutMs    超时时间（毫秒）
     * @return 发送成功与否
     */
    public boolean sendRaw(byte[] framePayload, int timeoutMs) {
        // Empty or null frames are rejected before any native call, with INVALID_ARG and error
        // code 1; nothing is thrown.
        if (framePayload == null || framePayload.length == 0) {
            setStatus(MailboxStatus.INVALID_ARG, 1L);
            return false;
        }
        boolean ok;
        try {
            ok = core.VOESendRaw(masterIndex, slaveIndex,
                    framePayload, framePayload.length, timeoutMs * 1000);
        } catch (RuntimeException e) {
            recordException(e);
            throw e;
        }
        if (ok) markSuccess();
        else    setStatus(MailboxStatus.TIMEOUT, 0L);
        return ok;
    }

    /**
     * 发送原始 VoE 帧（使用默认超时时间）
     *
     * @param framePayload 帧体字节数组（须已含 6B VoE 头；不为 null 且长度 &gt; 0）
     * @return 发送成功与否
     */
    public boolean sendRaw(byte[] framePayload) {
        return sendRaw(framePayload, defaultTimeoutMs);
    }

    /**
     * 接收原始 VoE 帧
     *
     * <p>原生 {@code VOEReceiveRaw(masterIndex, slaveIndex, outFramePtr, outSize, timeoutUs)}
     * 返回 native 分配的帧缓冲，本方法复制后调用 {@code FreeMemory(outFramePtr)} 释放。</p>
     *
     * @param timeoutMs 超时时间（毫秒）
     * @return 帧体字节数组；超时或无数据返回 null
     */
    public byte[] receiveRaw(int timeoutMs) {
        PointerByReference framePtrRef = new PointerByReference();
        IntByReference frameSizeRef = new IntByReference();
        boolean ok;
        try {
            ok = core.VOEReceiveRaw(masterIndex, slaveIndex, framePtrRef, frameSizeRef, timeoutMs * 1000);
        } catch (RuntimeException e) {
            // The pointer is released here because the normal-path frees below are skipped when
            // the native call throws.
            if (framePtrRef.getValue() != Pointer.NULL) {
                core.FreeMemory(framePtrRef.getValue());
            }
            recordException(e);
            throw e;
        }
        if (ok) {
            if (framePtrRef.getValue() != Pointer.NULL && frameSizeRef.getValue() > 0) {
                byte[] frameBytes = framePtrRef.getValue()
                        .getByteArray(0, frameSizeRef.getValue());
                // 释放 native 侧分配的帧缓冲。
                core.FreeMemory(framePtrRef.getValue());
                markSuccess();
                return frameBytes;
            }
            // 成功但无数据：仍释放可能已分配的缓冲。
            if (framePtrRef.getValue() != Pointer.NULL) {
                core.FreeMemory(framePtrRef.getValue());
            }
            // A successful read with no data returns null with status SUCCESS. Only getLastStatus
            // tells this apart from the timeout path, which also returns null.
            markSuccess();
            return null;
        }
        // 超时路径：释放可能已分配的缓冲。
        if (framePtrRef.getValue() != Pointer.NULL) {
            core.FreeMemory(framePtrRef.getValue());
        }
        setStatus(MailboxStatus.TIMEOUT, 0L);
        return null;
    }

    /**
     * 接收原始 VoE 帧（使用默认超时时间）
     *
     * @return 帧体字节数组；超时或无数据返回 null
     */
    public byte[] receiveRaw() {
        return receiveRaw(defaultTimeoutMs);
    }

    /**
     * 原始 VoE 帧的发送和接收
     *
     * <p>内部完成：</p>
     * <ol>
     *   <li>调用 {@link #sendRaw(byte[], int)} 发送</li>
     *   <li>调用 {@link #receiveRaw(int)} 读取响应</li>
     * </ol>
     *
     * @param framePayload 帧体字节数组（须已含 6B VoE 头；不为 null 且长度 &gt; 0）
     * @param timeoutMs    超时时间（毫秒）
     * @return 收到的响应帧体；send 失败或发生异常时返回 null
     */
    public byte[] sendRawAndReceive(byte[] framePayload, int timeoutMs) {
        try {
            // sendRaw and receiveRaw have already recorded status before rethrowing. Here the
            // exception is logged and turned into null.
            if (!sendRaw(framePayload, timeoutMs)) {
                return null;
            }
            return receiveRaw(timeoutMs);
        } catch (Exception e) {
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                com.calnovex.ethercat.logging.LogManager.LogCategory.ERROR,
                "VoE 原始帧发送/接收失败, 从站 " + slaveIndex + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * 原始 VoE 帧的发送和接收（使用默认超时时间）
     *
     * @param framePayload 帧体字节数组（须已含 6B VoE 头；不为 null 且长度 &gt; 0）
     * @return 收到的响应帧体；send 失败或发生异常时返回 null
     */
    public byte[] sendRawAndReceive(byte[] framePayload) {
        return sendRawAndReceive(framePayload, defaultTimeoutMs);
    }

    /**
     * 构建 VoE 帧字节，供 {@link #sendRaw(byte[], int)} 投递
     *
     * <p>VoE 帧结构（6B 头） + 数据体：</p>
     * <pre>
     * [0..3] VendorID  (Int32 LE)
     * [4..5] VendorType (Int16 LE)
     * [6..] Data        (可变长度)
     * </pre>
     *
     * @param vendorId 厂商ID（32位）
     * @param vendorType 厂商类型（16位）
     * @param data 数据体
     * @return 完整 VoE 帧字节数组
     */
    public byte[] buildVoEFrame(int vendorId, short vendorType, byte[] data) {
        // Header plus payload: 3 data bytes give a 9-byte frame, and null data gives a 6-byte
        // header-only frame.
        byte[] frame = new byte[VOE_HEADER_SIZE + (data != null ? data.length : 0)];
        // VendorID (Int32 LE)
        frame[0] = (byte)(vendorId & 0xFF);
        frame[1] = (byte)((vendorId >> 8) & 0xFF);
        frame[2] = (byte)((vendorId >> 16) & 0xFF);
        frame[3] = (byte)((vendorId >> 24) & 0xFF);
        // VendorType (Int16 LE)
        frame[4] = (byte)(vendorType & 0xFF);
        frame[5] = (byte)((vendorType >> 8) & 0xFF);
        // Data
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, frame, VOE_HEADER_SIZE, data.length);
        }
        return frame;
    }

    /**
     * 解析 VoE 帧字节为 {@link VoEResponse}
     *
     * <p>对原始字节做结构化解析，例如用于 {@link #receiveRaw(int)} 的返回结果。</p>
     *
     * @param frameBytes 帧体字节数组（含 6B VoE 头）
     * @return VoEResponse 结构化响应；帧为 null 或长度不足 6B 时返回 null
     */
    public VoEResponse parseVoEFrame(byte[] frameBytes) {
        if (frameBytes == null || frameBytes.length < VOE_HEADER_SIZE) {
            return null;
        }
        VoEResponse response = new VoEResponse();
        // VendorID (Int32 LE)
        response.VendorId = (frameBytes[0] & 0xFF)
                          | ((frameBytes[1] & 0xFF) << 8)
                          | ((frameBytes[2] & 0xFF) << 16)
                          | ((frameBytes[3] & 0xFF) << 24);
        // VendorType (Int16 LE)
        response.VendorType = (short)((frameBytes[4] & 0xFF)
                                     | ((frameBytes[5] & 0xFF) << 8));
        // Data
        response.Data = new byte[frameBytes.length - VOE_HEADER_SIZE];
        if (response.Data.length > 0) {
            System.arraycopy(frameBytes, VOE_HEADER_SIZE, response.Data, 0,
                    response.Data.length);
        }
        return response;
    }

    /**
     * VoE响应数据类
     * <p>
     * 包含从站发来的VoE消息的完整信息，
     * 包括厂商ID、类型和数据负载。
     * </p>
     */
    public static class VoEResponse {
        /**
         * 厂商ID，32位数值
         */
        public int VendorId;

        /**
         * 厂商类型，16位数值
         */
        public short VendorType;

        /**
         * 接收到的数据负载，长度可变
         */
        public byte[] Data = new byte[0];

        /**
         * 获取数据负载的长度
         *
         * @return 数据负载的字节长度
         */
        public int dataLength() {
            // Data is a public field and can be set to null; this method then returns 0.
            return Data != null ? Data.length : 0;
        }

        /**
         * 以十六进制字符串格式返回数据负载
         *
         * @return 十六进制格式的数据字符串
         */
        public String toHexString() {
            if (Data == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : Data) {
                sb.append(String.format("%02X ", b & 0xFF));
            }
            // trim removes the trailing space, so {0x01, 0x0A} becomes "01 0A".
            return sb.toString().trim();
        }

        /**
         * 返回VoE响应的字符串表示
         *
         * @return 包含VoE响应概要信息的字符串
         */
        @Override
        public String toString() {
            return String.format(
                "VoE Response: VendorID=0x%08X, VendorType=0x%04X, DataLength=%d",
                VendorId, VendorType & 0xFFFF, dataLength());
        }
    }
}
