/*
 * Holds the computed verdict on whether one slave is really operational, as an immutable record.
 * It keeps the inputs that led to the verdict, together with the result, a reason and a detail
 * text. Its package-private constructor keeps creation inside this package.
 */
package com.calnovex.ethercat.master;

public final class SlaveRealOpState {
    public final int slaveIndex;
    public final boolean required;
    public final boolean alCleanOp;
    public final boolean contributed;
    public final int stableStreak;
    public final boolean realOp;
    public final RealOpReason reason;
    public final String detail;

    SlaveRealOpState(int slaveIndex, boolean required, boolean alCleanOp, boolean contributed,
                     int stableStreak, boolean realOp, RealOpReason reason, String detail) {
        this.slaveIndex = slaveIndex;
        this.required = required;
        this.alCleanOp = alCleanOp;
        this.contributed = contributed;
        this.stableStreak = stableStreak;
        this.realOp = realOp;
        this.reason = reason;
        // A null detail is stored as "", so readers and toString never meet a null detail.
        this.detail = detail != null ? detail : "";
    }

    @Override
    public String toString() {
        return "SlaveRealOpState{#" + slaveIndex
                + ", required=" + required
                + ", alCleanOp=" + alCleanOp
                + ", contributed=" + contributed
                + ", stableStreak=" + stableStreak
                + ", realOp=" + realOp
                + ", reason=" + reason
                + ", detail=" + detail + "}";
    }
}
