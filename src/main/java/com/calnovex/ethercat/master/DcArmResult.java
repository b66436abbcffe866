/*
 * Integer codes for the outcome of arming DC on a slave. fromValue returns UNKNOWN (code 0) for
 * unmatched codes, so zero and unrecognised values look the same.
 */
package com.calnovex.ethercat.master;

public enum DcArmResult {
    UNKNOWN(0),
    ARMED(1),
    ARM_FAILED_ROLLED_BACK(2),
    HARDWARE_NO_SYNC0_UNIT(3),
    NOT_CAPABLE(4),
    FREE_RUN_BY_USER_INTENT(5),
    DEFERRED_UNTIL_AFTER_MAP(6),
    PROBE_FAILED(7);

    public final int value;
    DcArmResult(int value) { this.value = value; }
    public static DcArmResult fromValue(int value) {
        for (DcArmResult r : values()) if (r.value == value) return r;
        return UNKNOWN;
    }
}
