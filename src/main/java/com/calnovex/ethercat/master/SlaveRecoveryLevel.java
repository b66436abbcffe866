/*
 * Maps integer codes 0 to 9 to the named stages of slave recovery; fromValue returns Unknown
 * (0xFF) for any other code.
 */
package com.calnovex.ethercat.master;

public enum SlaveRecoveryLevel {
    Idle(0),
    Classify(1),
    HoldA(2),
    L1State(3),
    L2Map(4),
    L3Sync(5),
    OpEnter(6),
    Verify(7),
    Done(8),
    FailWait(9),
    Unknown(0xFF);

    private final int value;
    SlaveRecoveryLevel(int v){ value = v; }
    public int getValue(){ return value; }

    public static SlaveRecoveryLevel fromValue(int v){
        for (SlaveRecoveryLevel x : values()) if (x.value == v) return x;
        return Unknown;
    }
}
