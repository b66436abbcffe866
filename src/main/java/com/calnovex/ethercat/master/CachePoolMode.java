/*
 * Maps integer codes to cache pool modes and back. fromValue checks each constant in turn and
 * returns UNKNOWN for any code with no match.
 */
package com.calnovex.ethercat.master;

/// 缓存池的运行模式。
public enum CachePoolMode {
    NONE(0),
    PERSONAL(1),
    ENTERPRISE(2),
    UNKNOWN(0xFF);

    private final int value;
    CachePoolMode(int value) { this.value = value; }

    public int getValue() { return value; }

    public static CachePoolMode fromValue(int value) {
        for (CachePoolMode e : values()) {
            if (e.value == value) return e;
        }
        return UNKNOWN;
    }
}
