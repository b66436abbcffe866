/*
 * Integer codes 1 through 13 for DC events. Unlike the other enums here, fromValue returns null
 * rather than a fallback constant, so callers must handle null, as DcEventArgs does.
 */
package com.calnovex.ethercat.master;

/// DC 事件代码;未识别的值由 fromValue 返回 null。
public enum DcEventCode {
    ArmSuccess(1),
    ArmFailed(2),
    NoSync0Unit(3),
    WindowExceeded(4),
    WindowRecovered(5),
    RefClockSwitch(6),
    RefClockFrozen(7),
    PdelayRemeasured(8),
    PdelayReused(9),
    PdelayInvalidated(10),
    HotplugRecovered(11),
    ConvergenceSlow(12),
    ConvergenceSevere(13);

    private final int value;

    DcEventCode(int value) { this.value = value; }

    public int getValue() { return value; }

    public static DcEventCode fromValue(int value) {
        for (DcEventCode c : values()) if (c.value == value) return c;
        return null;
    }
}
