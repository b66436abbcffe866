/*
 * Holds the evidence gathered about one slave as a mutable record. Each setter assigns one public
 * field and returns this, so the calls can be chained. The defaults describe a slave not yet
 * observed: alive is true, the probe is unknown, the state and AL status code hold 0xFFFF, and
 * pdContributed is null. toString dumps every field, with the two raw codes in hex.
 */
package com.calnovex.ethercat.master;

public final class SlaveRealOpEvidence {
    /**
     * These three codes are the ones SlaveProbeState.fromValue maps to NotResponding, Responding
     * and Unknown.
     */
    public static final int PROBE_ALIVE_NO = 0;
    public static final int PROBE_ALIVE_YES = 1;
    public static final int PROBE_ALIVE_UNKNOWN = 2;
    /**
     * 0xFFFF marks a state or status code that was never supplied; toString prints it as "0xffff".
     */
    public static final int STATE_UNKNOWN = 0xFFFF;
    public static final int AL_STATUS_CODE_UNKNOWN = 0xFFFF;

    public int slaveIndex;

    public boolean required;

    /**
     * Starts as true, so a record only shows a dead slave when setAlive(false) is called.
     */
    public boolean alive = true;

    public int probeAlive = PROBE_ALIVE_UNKNOWN;

    /**
     * A Boolean rather than a boolean, so null, the default, stays distinct from an explicit
     * false.
     */
    public Boolean pdContributed;

    public boolean noProcessData;

    public int stateRaw = STATE_UNKNOWN;

    public int alStatusCode = AL_STATUS_CODE_UNKNOWN;

    public SlaveRealOpEvidence setSlaveIndex(int v) {
        slaveIndex = v;
        return this;
    }

    public SlaveRealOpEvidence setRequired(boolean v) {
        required = v;
        return this;
    }

    public SlaveRealOpEvidence setAlive(boolean v) {
        alive = v;
        return this;
    }

    public SlaveRealOpEvidence setProbeAlive(int v) {
        probeAlive = v;
        return this;
    }

    public SlaveRealOpEvidence setPdContributed(Boolean v) {
        pdContributed = v;
        return this;
    }

    public SlaveRealOpEvidence setNoProcessData(boolean v) {
        noProcessData = v;
        return this;
    }

    public SlaveRealOpEvidence setStateRaw(int v) {
        stateRaw = v;
        return this;
    }

    public SlaveRealOpEvidence setAlStatusCode(int v) {
        alStatusCode = v;
        return this;
    }

    @Override
    public String toString() {
        // Integer.toHexString prints lowercase hex, and a negative value prints as 8 digits; for
        // example, -1 shows as "0xffffffff".
        return "SlaveRealOpEvidence{#" + slaveIndex
                + ", required=" + required
                + ", alive=" + alive
                + ", probe=" + probeAlive
                + ", pdContributed=" + pdContributed
                + ", noProcessData=" + noProcessData
                + ", stateRaw=0x" + Integer.toHexString(stateRaw)
                + ", alStatusCode=0x" + Integer.toHexString(alStatusCode) + "}";
    }
}
