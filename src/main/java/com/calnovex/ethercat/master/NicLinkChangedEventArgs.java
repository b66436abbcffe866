package com.calnovex.ethercat.master;

import java.time.Instant;

/**
 * Event data for a NIC link up/down change.
 */
public final class NicLinkChangedEventArgs {
    public final int masterIndex;
    /** Adapter name. Never null; may be empty. */
    public final String adapterName;
    /** Adapter MAC. Never null; may be empty. */
    public final String mac;
    /** {@code true} = link is now up; {@code false} = link is now down. */
    public final boolean isUp;
    /** Event timestamp (UTC). */
    public final Instant timestampUtc;

    public NicLinkChangedEventArgs(int masterIndex, String adapterName, String mac,
                                   boolean isUp, Instant timestampUtc) {
        this.masterIndex = masterIndex;
        // Null adapter name and MAC are stored as "", so readers need no null check. The timestamp
        // is stored as given and may be null.
        this.adapterName = (adapterName != null) ? adapterName : "";
        this.mac = (mac != null) ? mac : "";
        this.isUp = isUp;
        this.timestampUtc = timestampUtc;
    }

    @Override
    public String toString() {
        // The timestamp may be null, so it is printed as "null" instead of calling toString on it.
        return "NicLinkChanged{master=" + masterIndex
                + " 网卡=" + adapterName
                + " MAC=" + mac
                + " " + (isUp ? "up" : "down")
                + " 时刻=" + (timestampUtc != null ? timestampUtc.toString() : "null")
                + "}";
    }
}
