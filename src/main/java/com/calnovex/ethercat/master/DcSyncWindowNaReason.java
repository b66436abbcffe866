package com.calnovex.ethercat.master;

/// 同步窗口不适用的原因;未识别的码回落为 {@link #SLAVE_READ_FAILED}。
public enum DcSyncWindowNaReason {
    NONE(0),                   // 适用,有数值
    NO_DC_CAPABILITY(1),       // 无 DC 能力
    REFERENCE_CLOCK_ITSELF(2), // 本从站即参考时钟
    ARMED_UNKNOWN(3),          // arm 结果未知
    SYNC0_NOT_ARMED(4),        // Sync0 未 arm
    WINDOW_READ_FAILED(5),     // 窗口读取失败
    SLAVE_READ_FAILED(6),      // 从站读取失败
    REFERENCE_CLOCK_UNKNOWN(7), // 参考钟未知
    NOT_SAMPLED(8);            // 未采样
    public final int value;

    DcSyncWindowNaReason(int value) { this.value = value; }

    /**
     * Never returns null. NONE is returned only for code 0.
     */
    public static DcSyncWindowNaReason fromValue(int value) {
        for (DcSyncWindowNaReason r : values()) if (r.value == value) return r;
        return SLAVE_READ_FAILED; // 未识别码保守归为读取失败
    }
}
