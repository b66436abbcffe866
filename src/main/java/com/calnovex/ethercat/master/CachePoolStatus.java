/*
 * Maps integer codes to cache pool verification states. fromValue compares each constant's code in
 * declaration order and falls back to UNKNOWN, so 255 and an unlisted code such as 9 both yield
 * UNKNOWN.
 */
package com.calnovex.ethercat.master;

/// 缓存池的校验状态。
public enum CachePoolStatus {
    NOT_VERIFIED(0),
    VERIFYING(1),
    VERIFIED(2),
    FAILED(3),
    EXPIRED(4),
    MACHINE_MISMATCH(5),
    TIME_ROLLBACK(6),
    QUOTA_EXCEEDED(7),
    UNKNOWN(0xFF);

    private final int value;
    CachePoolStatus(int value) { this.value = value; }

    public int getValue() { return value; }

    public static CachePoolStatus fromValue(int value) {
        for (CachePoolStatus e : values()) {
            if (e.value == value) return e;
        }
        return UNKNOWN;
    }
}
