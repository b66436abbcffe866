/*
 * Names the kinds of recovery event, keyed by codes 0 to 11.
 */
package com.calnovex.ethercat.master;

public enum SlaveRecoveryEventKind {
    Step(0),
    Level(1),
    L1Result(2),
    L2Pending(3),
    L2Exec(4),
    L2Verify(5),
    L3Backoff(6),
    PauseA(7),
    PwrEdge(8),
    TriggerBlocked(9),
    SkipFrame(10),
    PenaltyClear(11);

    private final int value;
    SlaveRecoveryEventKind(int v){ value = v; }
    public int getValue(){ return value; }
    public static SlaveRecoveryEventKind fromValue(int v){
        for (SlaveRecoveryEventKind x : values()) if (x.value == v) return x;
        // Unlike the other recovery enums, an unmatched code gives null rather than a fallback
        // constant, so callers must check for null.
        return null;
    }
}
