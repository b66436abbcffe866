/*
 * Snapshot of the mailbox counters for one master, slave and protocol type. fetch fills a JNA
 * structure through the native stats call, reads it back into its Java fields and copies each one
 * into the final fields of a new immutable instance. reset clears the same native counters.
 * Instances exist only through fetch, so a caller gets either a full snapshot or null.
 */
package com.calnovex.ethercat.abstractions;

import com.calnovex.ethercat.master.CalnovexCore;

/**
 * 从站级邮箱统计快照: the counters the native mailbox layer keeps per (master, slave, protocol).
 */
public final class MailboxStatistics {
    public final long totalSent;
    public final long totalReceived;
    public final long totalTimeout;
    public final long totalMailboxError;
    public final long totalProtocolError;
    public final long totalCancelled;
    public final int lastErrorCode;
    public final long lastErrorTimeUs;
    public final long totalLatencyUs;

    /**
     * Private so that the only way to build one is fetch, after the structure has been read; each
     * field maps one to one onto a native structure field.
     */
    private MailboxStatistics(CalnovexCore.MbxStatsNative s) {
        totalSent = s.total_sent;
        totalReceived = s.total_received;
        totalTimeout = s.total_timeout;
        totalMailboxError = s.total_mbx_error;
        totalProtocolError = s.total_proto_error;
        totalCancelled = s.total_cancelled;
        lastErrorCode = s.last_error_code;
        lastErrorTimeUs = s.last_error_time_us;
        totalLatencyUs = s.total_latency_us;
    }

    /** Reads the counters; null when the native read fails (not passed off as zeros). */
    public static MailboxStatistics fetch(short masterIndex, short slaveIndex, byte protocolType) {
        try {
            CalnovexCore.MbxStatsNative s = new CalnovexCore.MbxStatsNative();
            // A non-zero return counts as failure before the structure is read, so untouched
            // fields are never copied out.
            if (CalnovexCore.INSTANCE.EcxMbxGetStats(masterIndex, slaveIndex, protocolType, s) != 0) {
                return null;
            }
            // Copies the memory the native call wrote into the structure's Java fields; the
            // constructor reads only those fields.
            s.read();
            return new MailboxStatistics(s);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Clears the counters kept for this master, slave and protocol type. */
    public static void reset(short masterIndex, short slaveIndex, byte protocolType) {
        // Unlike fetch, nothing is caught here, so a failure to reach the native library
        // propagates to the caller.
        CalnovexCore.INSTANCE.EcxMbxResetStats(masterIndex, slaveIndex, protocolType);
    }

    @Override
    public String toString() {
        // lastErrorTimeUs and totalLatencyUs are left out of the text.
        return "sent=" + totalSent + " received=" + totalReceived + " timeout=" + totalTimeout
                + " mbxError=" + totalMailboxError + " protoError=" + totalProtocolError
                + " cancelled=" + totalCancelled + " lastError=" + lastErrorCode;
    }
}
