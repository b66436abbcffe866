/*
 * Maps integer recovery-class codes to named classes; values 0 to 4 are defined, and fromValue
 * returns Unknown (0xFF) for any other code.
 */
package com.calnovex.ethercat.master;

public enum SlaveRecoveryClass {
    None(0),
    A(1),
    B1(2),
    B2(3),
    B3(4),
    Unknown(0xFF);

    private final int value;
    SlaveRecoveryClass(int v){ value = v; }
    public int getValue(){ return value; }
    public static SlaveRecoveryClass fromValue(int v){
        for (SlaveRecoveryClass x : values()) if (x.value == v) return x;
        return Unknown;
    }
}
