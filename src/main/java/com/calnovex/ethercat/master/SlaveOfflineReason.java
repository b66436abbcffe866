/*
 * Names the reasons an offline slave is reported with, keyed by integer codes 0 to 2; fromValue
 * returns Unknown for any code without a match.
 */
package com.calnovex.ethercat.master;

public enum SlaveOfflineReason {
    Unknown(0),
    RealOffline(1),
    Unreachable(2);

    private final int value;

    SlaveOfflineReason(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    public static SlaveOfflineReason fromValue(int v) {
        for (SlaveOfflineReason s : values()) {
            if (s.value == v) {
                return s;
            }
        }
        return Unknown;
    }
}
