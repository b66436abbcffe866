/*
 * Maps native soft-realtime mode codes 0 to 3 to named modes through a public value field;
 * fromValue returns UNSUPPORTED for any other code, the same mode used by the fallback statuses in
 * SoftRealtime.
 */
package com.calnovex.ethercat.master;

public enum SoftRealtimeMode {
    UNSUPPORTED(0),
    INACTIVE(1),
    ACTIVE(2),
    KERNEL_OFFLOAD(3);

    public final int value;

    SoftRealtimeMode(int v) {
        value = v;
    }

    public static SoftRealtimeMode fromValue(int v) {
        SoftRealtimeMode[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].value == v) {
                return all[i];
            }
        }
        return UNSUPPORTED;
    }
}
