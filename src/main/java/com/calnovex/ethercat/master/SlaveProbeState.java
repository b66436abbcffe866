/*
 * Names the result of probing a slave. fromValue checks 1 and 0 directly and returns Unknown for
 * any other value, so code 2 and code 99 both give Unknown.
 */
package com.calnovex.ethercat.master;

public enum SlaveProbeState {
    NotResponding(0),
    Responding(1),
    Unknown(2);

    private final int value;

    SlaveProbeState(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    public static SlaveProbeState fromValue(int v) {
        if (v == 1) {
            return Responding;
        }
        if (v == 0) {
            return NotResponding;
        }
        return Unknown;
    }
}
