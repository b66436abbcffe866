/*
 * Names the individual recovery steps, keyed by codes 0 to 16.
 */
package com.calnovex.ethercat.master;

public enum SlaveRecoveryStep {
    None(0),
    PreflightAddr(1),
    PreflightIdent(2),
    GenerationReset(3),
    ReplayPreOpData(4),
    WaitPreOp(5),
    ReplaySafeOpData(6),
    WaitSafeOp(7),
    DcAdmission(8),
    ReplayOpData(9),
    VerifyExit(10),
    L2MarkReconfig(11),
    L2RemapImage(12),
    L2PublishContract(13),
    L2SetStateOp(14),
    L2VerifyExit(15),
    Done(16);

    private final int value;

    SlaveRecoveryStep(int v){
        value = v;
    }

    public int getValue(){
        return value;
    }

    /**
     * Returns null, not a fallback, for any code outside 0 to 16; for example, fromValue(17) gives
     * null, so callers must check for null.
     */
    public static SlaveRecoveryStep fromValue(int v){
        for (SlaveRecoveryStep x : values()) {
            if (x.value == v) {
                return x;
            }
        }
        return null;
    }
}
