/*
 * Maps integer codes to recovery outcomes: 0 is Failed, 1 is Ok and 2 is Suppressed; fromValue
 * returns Unknown (0xFF) for any other code.
 */
package com.calnovex.ethercat.master;

public enum SlaveRecoveryResult {
    Failed(0),
    Ok(1),
    Suppressed(2),
    Unknown(0xFF);

    private final int value;

    SlaveRecoveryResult(int v){
        value = v;
    }

    public int getValue(){
        return value;
    }

    public static SlaveRecoveryResult fromValue(int v){
        for (SlaveRecoveryResult x : values()) {
            if (x.value == v) {
                return x;
            }
        }
        return Unknown;
    }
}
