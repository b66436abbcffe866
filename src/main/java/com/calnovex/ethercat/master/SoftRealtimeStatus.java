/*
 * Immutable snapshot of soft-realtime settings: the mode, support and process flags, the reserved
 * cores and mask, the PDO core, PDO thread details and a reason text. The short constructor
 * delegates to the full one and fills in the thread details. The full constructor replaces null
 * inputs with defaults, so readers and toString do not meet null for the mode, mask or reason.
 */
package com.calnovex.ethercat.master;

/** 软实时状态快照 (只读)。 */
public final class SoftRealtimeStatus {
    public final SoftRealtimeMode mode;
    public final boolean supported;
    public final boolean processRealtime;
    public final boolean appliedBySdk;
    public final int reservedCoreCount;
    public final String reservedMask;
    public final int pdoCore;
    public final String reason;
    /** PDO 线程 id。 */
    public final int pdoThreadId;
    /** PDO 线程的基础优先级。 */
    public final int pdoBasePriority;
    /** PDO 线程优先级是否已生效。 */
    public final boolean threadPriorityApplied;
    /** PDO 线程的调度策略。 */
    public final int policy;

    SoftRealtimeStatus(SoftRealtimeMode mode, boolean supported, boolean processRealtime,
                       boolean appliedBySdk, int reservedCoreCount, String reservedMask,
                       int pdoCore, String reason) {
        // A status built this way reports thread id, base priority and policy as 0 and
        // threadPriorityApplied as false.
        this(mode, supported, processRealtime, appliedBySdk, reservedCoreCount, reservedMask, pdoCore, reason, 0, 0, false, 0);
    }

    SoftRealtimeStatus(SoftRealtimeMode mode, boolean supported, boolean processRealtime,
                       boolean appliedBySdk, int reservedCoreCount, String reservedMask,
                       int pdoCore, String reason, int pdoThreadId, int pdoBasePriority,
                       boolean threadPriorityApplied, int policy) {
        // A null mode is stored as UNSUPPORTED.
        this.mode = mode != null ? mode : SoftRealtimeMode.UNSUPPORTED;
        this.supported = supported;
        this.processRealtime = processRealtime;
        this.appliedBySdk = appliedBySdk;
        this.reservedCoreCount = reservedCoreCount;
        // A null or empty mask is stored as the placeholder "(无)", so the field always holds
        // printable text.
        this.reservedMask = reservedMask != null && !reservedMask.isEmpty() ? reservedMask : "(无)";
        this.pdoCore = pdoCore;
        // A null reason becomes an empty string, so toString prints nothing instead of the word
        // null.
        this.reason = reason != null ? reason : "";
        this.pdoThreadId = pdoThreadId;
        this.pdoBasePriority = pdoBasePriority;
        this.threadPriorityApplied = threadPriorityApplied;
        this.policy = policy;
    }

    @Override
    public String toString() {
        // Field order differs from declaration order here: reason is printed last, after all
        // numeric fields.
        return "SoftRealtimeStatus{mode=" + mode + ", supported=" + supported
            + ", processRealtime=" + processRealtime + ", appliedBySdk=" + appliedBySdk
            + ", reservedCoreCount=" + reservedCoreCount + ", reservedMask=" + reservedMask
            + ", pdoCore=" + pdoCore + ", pdoThreadId=" + pdoThreadId
            + ", pdoBasePriority=" + pdoBasePriority + ", threadPriorityApplied=" + threadPriorityApplied + ", policy=" + policy + ", reason=" + reason + "}";
    }
}
