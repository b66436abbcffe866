/*
 * Maps an integer engine-state code to one of six named redundancy states; fromValue checks each
 * constant and returns Unknown for any code outside 0 to 5.
 */
package com.calnovex.ethercat.master;

public enum RedundancyEngineState {
    Healthy(0), ALinkDown(1), BLinkDown(2),
    MiddleBroken(3), TotalLost(4), Unknown(5);
    private final int value;
    RedundancyEngineState(int v) { value = v; }
    public int getValue() { return value; }
    public static RedundancyEngineState fromValue(int v) {
        for (RedundancyEngineState s : values()) if (s.value == v) return s;
        return Unknown;
    }
}
