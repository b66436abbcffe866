package com.calnovex.ethercat.data;

/**
 * CoE 基本数据类型 (CiA 301 data type codes) and their byte widths.
 * <p>
 * byteSize is 0 for types without a fixed byte width (strings, domain, bit fields, unknown).
 */
public enum EcDataType {
    UNKNOWN(0x0000, 0),
    BOOLEAN(0x0001, 1),
    INTEGER8(0x0002, 1),
    INTEGER16(0x0003, 2),
    INTEGER32(0x0004, 4),
    UNSIGNED8(0x0005, 1),
    UNSIGNED16(0x0006, 2),
    UNSIGNED32(0x0007, 4),
    REAL32(0x0008, 4),
    VISIBLE_STRING(0x0009, 0),
    OCTET_STRING(0x000A, 0),
    UNICODE_STRING(0x000B, 0),
    DOMAIN(0x000F, 0),
    INTEGER24(0x0010, 3),
    REAL64(0x0011, 8),
    INTEGER40(0x0012, 5),
    INTEGER48(0x0013, 6),
    INTEGER56(0x0014, 7),
    INTEGER64(0x0015, 8),
    UNSIGNED24(0x0016, 3),
    UNSIGNED40(0x0018, 5),
    UNSIGNED48(0x0019, 6),
    UNSIGNED56(0x001A, 7),
    UNSIGNED64(0x001B, 8),
    BIT1(0x0030, 0),
    BIT2(0x0031, 0),
    BIT3(0x0032, 0),
    BIT4(0x0033, 0),
    BIT5(0x0034, 0),
    BIT6(0x0035, 0),
    BIT7(0x0036, 0),
    BIT8(0x0037, 0);

    private final int code;
    private final int byteSize;

    EcDataType(int code, int byteSize) {
        this.code = code;
        this.byteSize = byteSize;
    }

    /** Bytes of one value; 0 when the type has no fixed byte width. */
    public int byteSize() {
        return byteSize;
    }

    /** Type for a data type code (low 16 bits); UNKNOWN when the code is not listed, never null. */
    public static EcDataType fromCode(int code) {
        int c = code & 0xFFFF;
        for (EcDataType t : values()) {
            if (t.code == c) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
