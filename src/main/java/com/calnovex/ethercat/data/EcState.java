package com.calnovex.ethercat.data;

/**
 * EtherCAT 状态机状态 (AL state codes).
 * <p>
 * The value is the AL state code that native state calls take and return: INIT 1, PRE_OP 2,
 * BOOT 3, SAFE_OP 4, OP 8. NONE (0) stands for "unknown / not published / read failed".
 */
public enum EcState {
    NONE(0),
    INIT(1),
    PRE_OP(2),
    BOOT(3),
    SAFE_OP(4),
    OP(8);

    private final int value;

    EcState(int value) {
        this.value = value;
    }

    /** Raw AL state code. */
    public int getValue() {
        return value;
    }

    /**
     * Maps a code to its state. Bits above the low nibble (such as the 0x10 error flag) are
     * ignored; an unknown code gives NONE, never null.
     */
    public static EcState fromValue(int value) {
        int code = value & 0x0F;
        for (EcState s : values()) {
            if (s.value == code) {
                return s;
            }
        }
        return NONE;
    }
}
