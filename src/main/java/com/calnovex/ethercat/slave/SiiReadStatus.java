package com.calnovex.ethercat.slave;

/**
 * SII 读取结果的三态。
 */
public enum SiiReadStatus {
    OK(0),
    /** 未找到。 */
    NOT_FOUND(1),
    /** 读取失败。 */
    READ_FAILED(2);

    /**
     * fromValue matches on this native code, so each constant's value must stay unique.
     */
    public final int value;

    SiiReadStatus(int v) { this.value = v; }

    /**
     * 按 native value 取回状态。入参不匹配任何 {@link #value} 时
     * 一律按 {@link #READ_FAILED} 返回。
     */
    public static SiiReadStatus fromValue(int v) {
        for (SiiReadStatus s : values()) {
            if (s.value == v) return s;
        }
        return READ_FAILED;
    }
}
