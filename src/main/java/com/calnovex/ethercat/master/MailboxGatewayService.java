package com.calnovex.ethercat.master;

import java.io.IOException;

/**
 * Mailbox Gateway service (Mailbox Gateway).
 *
 * <p>Uses UDP listening port for remote mailbox access (CoE over UDP).
 *
 * <p>Start / stop via the native MBGStart / MBGStop. {@code stop()} calls MBGStop then polls MBGIsRunning for up to
 * 3s: completion records "not pending", timeout records "pending" for a later retry ({@code start()} re-checks running
 * first).
 *
 * <p>Per-master port = base 34980 + (MasterIndex - 1).
 */
public class MailboxGatewayService {

    private static final int BASE_PORT = 34980;
    private static final int STOP_TIMEOUT_MS = 3000;
    private static final int POLL_INTERVAL_MS = 50;

    /** Mailbox Gateway statistics snapshot. */
    public static class Stats {
        public long rxPackets;
        public long txPackets;
        public long rxBytes;
        public long txBytes;
        public long masterOdRequests;
        public long slaveRequests;
        public long dropMalformed;
        public long dropUnsupported;
    }

    private final EtherCATMaster master;
    private int port;
    private volatile boolean stopPending;

    /** Per-master Mailbox Gateway traffic statistics snapshot (all zero on failure). Field mapping:
     *  MasterOdRequests = master_requests; SlaveRequests = forwarded_ok + forwarded_failed - master_requests;
     *  DropMalformed = invalid_frame; DropUnsupported = unsupported_type. */
    public Stats getStatistics() {
        Stats result = new Stats();
        try {
            CalnovexCore.MbgStatsNative s = new CalnovexCore.MbgStatsNative();
            if (CalnovexCore.INSTANCE.MBGGetStats(master.MasterIndex, s) == 0) {
                // An all-zero snapshot after a failure looks the same as an idle gateway; only the
                // log tells them apart.
                com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                    com.calnovex.ethercat.logging.LogManager.LogCategory.ERROR,
                    "[邮箱网关] MBGGetStats 失败 (主站 " + master.MasterIndex + "), 返回全 0 快照");
                return result;
            }
            result.rxPackets = s.rx_packets;
            result.txPackets = s.tx_packets;
            result.rxBytes = s.rx_bytes;
            result.txBytes = s.tx_bytes;
            result.masterOdRequests = s.master_requests;
            long totalForwarded = s.forwarded_ok + s.forwarded_failed;
            // Clamped at 0 so the count never goes negative. For example, ok 10 + failed 2 with 4
            // master requests gives 8, while ok 5 + failed 1 with 8 master requests gives 0, not
            // -2.
            result.slaveRequests = totalForwarded >= s.master_requests
                ? (totalForwarded - s.master_requests) : 0;
            result.dropMalformed = s.invalid_frame;
            result.dropUnsupported = s.unsupported_type;
        } catch (Throwable t) {
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                com.calnovex.ethercat.logging.LogManager.LogCategory.ERROR,
                "[邮箱网关] 读取原生统计异常: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return result;
    }

    /** Reset current Mailbox Gateway statistics counters; never throws. */
    public void resetStatistics() {
        try {
            CalnovexCore.INSTANCE.MBGResetStats(master.MasterIndex);
        } catch (Throwable t) {
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                com.calnovex.ethercat.logging.LogManager.LogCategory.ERROR,
                "[邮箱网关] MBGResetStats 调用异常: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    // MasterObjectDictionary parameter is currently unused
    MailboxGatewayService(EtherCATMaster master, MasterObjectDictionary masterOd) {
        this.master = master;
        // Per-master port: master 1 gets 34980 and master 3 gets 34982. An index of 0 or below
        // clamps to 34980.
        this.port = BASE_PORT + Math.max(0, master.MasterIndex - 1);
    }

    private void checkNotReleased() {
        if (master.isDisposedOrClosing()) {
            throw new IllegalStateException(
                "EtherCAT 主站已释放, 禁止启动/配置邮箱网关 (主站编号: " + master.MasterIndex + ")");
        }
    }

    /** Start Mailbox Gateway on the configured port; does nothing if it is already running.
     *
     * <p>The native call returns only success or failure; on failure the exception lists the possible causes
     * (-2 master not initialized / -3 port bind failed / -5 previous Stop incomplete / -6 gateway subsystem init failed).
     */
    public synchronized void start() throws IOException {
        checkNotReleased();
        // Checked before port validation, so a running gateway returns early even if the stored
        // port is out of range.
        if (queryNativeRunning()) return;  // already running
        int port = this.port;
        // setPort accepts any int, so the range is enforced only here.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("端口超出范围 (0..65535): " + port);
        }
        int started;
        try {
            // The short cast keeps the low 16 bits, so 40000 is passed as -25536.
            started = CalnovexCore.INSTANCE.MBGStart(master.MasterIndex, (short) port);
        } catch (Throwable t) {
            throw new IOException("邮箱网关启动调用异常 (主站 " + master.MasterIndex
                + ", 端口 " + port + "): " + t.getClass().getSimpleName() + ": " + t.getMessage(), t);
        }
        if (started == 0) {
            // Native BOOL carries no error code, only the possible causes are listed
            String hint = stopPending
                ? "; 上一次 stop() 未完成, 请先重试 stop() (原生 -5)" : "";
            throw new IOException("邮箱网关启动失败 (主站 " + master.MasterIndex + ", 端口 " + port + ")。"
                + "原生 BOOL 未区分错误码, 可能原因: -2 主站未初始化; -3 端口被占用/绑定失败;"
                + " -5 上一代 Stop 尚未完成; -6 网关子系统初始化失败" + hint);
        }
        // Cleared only after a successful start; a failed start keeps the pending hint for the
        // next attempt.
        stopPending = false;
    }

    /** Stop Mailbox Gateway and wait up to 3s for it to stop; a timeout records "pending" for retry.
     *  Does not raise exceptions, failures are only logged. */
    public synchronized void stop() {
        try { CalnovexCore.INSTANCE.MBGStop(master.MasterIndex); } catch (Throwable t) {
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                com.calnovex.ethercat.logging.LogManager.LogCategory.ERROR,
                "[邮箱网关] MBGStop 调用异常: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        if (waitForStop()) {
            stopPending = false;
        } else {
            // Read by start() to add the retry hint when MBGStart fails.
            stopPending = true;
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                com.calnovex.ethercat.logging.LogManager.LogCategory.ERROR,
                "[邮箱网关] " + STOP_TIMEOUT_MS + "ms 内未完全停止 (端口 " + port + "), 保留待重试状态, 不谎报已停止");
        }
    }

    public boolean isRunning() {
        return queryNativeRunning();
    }

    public int getPort() {
        // Prefer the port reported by the native side; fall back to the Java value when it is 0 or the call fails
        try {
            // Masked so a port above 32767 reads back positive.
            int nativePort = CalnovexCore.INSTANCE.MBGGetPort(master.MasterIndex) & 0xFFFF;
            // A native 0 is treated as no port, and the configured value is returned instead.
            if (nativePort != 0) return nativePort;
        } catch (Throwable ignored) { /* native call failed, fall back to Java value */ }
        return port;
    }

    public void setPort(int port) {
        // Checked before the release check. A native error reads as not running, so the port can
        // still be changed in that case.
        if (queryNativeRunning()) {
            throw new IllegalStateException("无法在运行中修改端口");
        }
        checkNotReleased();
        this.port = port;
    }

    private boolean queryNativeRunning() {
        try {
            return CalnovexCore.INSTANCE.MBGIsRunning(master.MasterIndex) != 0;
        } catch (Throwable t) {
            com.calnovex.ethercat.logging.LogManager.getInstance().addLog(
                com.calnovex.ethercat.logging.LogManager.LogCategory.ERROR,
                "[邮箱网关] MBGIsRunning 调用异常: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            // An error reads as not running, so waitForStop treats a failing query as a completed
            // stop.
            return false;
        }
    }

    /** Poll native MBGIsRunning until completion (false) or STOP_TIMEOUT_MS expires; true indicates completion. */
    private boolean waitForStop() {
        // Polls every 50 ms, so about 60 polls fit in the 3 s window.
        long deadline = System.currentTimeMillis() + STOP_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            if (!queryNativeRunning()) return true;
            try { Thread.sleep(POLL_INTERVAL_MS); } catch (InterruptedException e) {
                // Restores the interrupt flag and makes one final check instead of waiting
                // further.
                Thread.currentThread().interrupt();
                return !queryNativeRunning();
            }
        }
        // Final check after the deadline, so a stop that finished during the last sleep still
        // counts as completed.
        return !queryNativeRunning(); // 最后一次兜底判定
    }

    @Override
    public String toString() {
        // Makes a native call on every toString().
        return "MailboxGatewayService[port=" + port + ", running=" + queryNativeRunning() + "]";
    }
}
