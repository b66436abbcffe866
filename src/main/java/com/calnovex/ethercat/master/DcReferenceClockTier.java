/*
 * Integer codes for how the reference clock was chosen. fromValue returns UNKNOWN (code 0) for
 * unmatched codes, so unread and unrecognised values coincide.
 */
package com.calnovex.ethercat.master;

/// 参考时钟的选择等级。
public enum DcReferenceClockTier {
    /// 未读出 / 未知
    UNKNOWN(0),
    /// 无 DC 从站或未选中参考钟
    NONE(1),
    /// 用户显式指定
    USER(2),
    PDO_PROVEN(3),
    PDO_ARMED(4),
    NO_PDO(5);

    public final int value;
    DcReferenceClockTier(int value) { this.value = value; }
    public static DcReferenceClockTier fromValue(int value) {
        for (DcReferenceClockTier t : values()) if (t.value == value) return t;
        return UNKNOWN;
    }
}
