package com.calnovex.ethercat.master;

/**
 * Real-OP reason, with numeric {@code code} values:
 * 0=OK 1=AL_NOT_CLEAN 2=NO_CONTRIBUTION 3=UNSTABLE 4=WKC_DEFICIT 5=UNKNOWN.
 */
public enum RealOpReason {
    /**
     * The code values are fixed explicitly, independent of declaration order; keep them stable
     * when adding or reordering constants.
     */
    OK(0), AL_NOT_CLEAN(1), NO_CONTRIBUTION(2),
    UNSTABLE(3), WKC_DEFICIT(4), UNKNOWN(5);

    public final int code;
    RealOpReason(int code) { this.code = code; }
}
