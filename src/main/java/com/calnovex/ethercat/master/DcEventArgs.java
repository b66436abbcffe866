/*
 * Immutable payload for a DC event on one slave of one master. It carries a DcEventCode, free-form
 * parameter text and a timestamp.
 */
package com.calnovex.ethercat.master;

import java.time.Instant;

/// DC 事件参数。
public final class DcEventArgs {
    public final int masterIndex;
    public final int slaveIndex;
    /** 事件代码 */
    public final DcEventCode code;
    /** 事件附带参数;null 时为空串。 */
    public final String params;
    public final Instant timestampUtc;

    public DcEventArgs(int masterIndex, int slaveIndex, DcEventCode code, String params, Instant timestampUtc) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        // The code may be null, for example when DcEventCode.fromValue found no match. toString
        // prints a null code as null with numeric value 0.
        this.code = code;
        this.params = params != null ? params : "";
        // Stored unchecked; toString prints a null timestamp as null.
        this.timestampUtc = timestampUtc;
    }

    @Override
    public String toString() {
        return "DcEvent{"
                + "master=" + masterIndex
                + " slave=" + slaveIndex
                + " code=" + (code != null ? code : "null") + "(" + (code != null ? code.getValue() : 0) + ")"
                + " params=" + params
                + " 时刻=" + (timestampUtc != null ? timestampUtc.toString() : "null")
                + "}";
    }
}
