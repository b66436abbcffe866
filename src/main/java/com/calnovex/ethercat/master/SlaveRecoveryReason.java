/*
 * Maps integer codes 0 to 16 to the reasons recorded for recovery decisions and failures;
 * fromValue scans every constant and returns Unknown (0xFF) for any other code.
 */
package com.calnovex.ethercat.master;

public enum SlaveRecoveryReason {
    None(0),
    AlscTimeout(1),
    Sync0NoBeat(2),
    DcNotConverged(3),
    IdentityMismatch(4),
    AddrFail(5),
    FrameNotSent(6),
    ReplayHadFail(7),
    OpNotReached(8),
    FakeOp(9),
    VerifyFail(10),
    TriggerSuppress(11),
    ClassAPaused(12),
    NeedsReconfig(13),
    RebuildNotFix(14),
    SetStateReject(15),
    Escalated(16),
    Unknown(0xFF);

    private final int value;
    SlaveRecoveryReason(int v){ value = v; }
    public int getValue(){ return value; }

    public static SlaveRecoveryReason fromValue(int v){
        for (SlaveRecoveryReason x : values()) if (x.value == v) return x;
        return Unknown;
    }
}
