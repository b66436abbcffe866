/*
 * Integer codes for a slave's DC capability. fromValue maps unmatched codes to UNKNOWN, which is
 * also code 0.
 */
package com.calnovex.ethercat.master;

public enum DcCapability {
    UNKNOWN(0),
    NONE(1),
    FREE_RUN_ONLY(2),
    SYNC0(3),
    SYNC0_AND_SYNC1(4);

    public final int value;
    DcCapability(int value) { this.value = value; }
    public static DcCapability fromValue(int value) {
        for (DcCapability c : values()) if (c.value == value) return c;
        return UNKNOWN;
    }
}
