/*
 * Integer codes describing where a propagation delay value came from. fromValue maps any unmatched
 * code to UNKNOWN (code 0).
 */
package com.calnovex.ethercat.master;

/** 传播延迟值的来源语义。 */
public enum DcPropagationDelayOrigin {
    UNKNOWN(0),
    ZERO_NS_AMBIGUOUS(1),
    NON_ZERO_LANDED_BASELINE(2);

    public final int value;
    DcPropagationDelayOrigin(int value) { this.value = value; }
    public static DcPropagationDelayOrigin fromValue(int value) {
        for (DcPropagationDelayOrigin o : values()) if (o.value == value) return o;
        return UNKNOWN;
    }
}
