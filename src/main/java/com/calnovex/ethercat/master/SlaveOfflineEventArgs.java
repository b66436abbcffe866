/*
 * Carries one slave-offline event as an immutable record: which master and slave, the reason, the
 * probe result, the process-data contribution and the time the evidence was read. The constructor
 * stores every argument as given and substitutes no defaults for null, and toString joins them for
 * logs.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcatSlaveDiag;

import java.time.Instant;

public final class SlaveOfflineEventArgs {
    public final short masterIndex;
    public final short slaveIndex;
    public final Instant timestampUtc;
    public final SlaveOfflineReason reason;
    public final SlaveProbeState probe;
    public final EcatSlaveDiag.EcWcContributed contribution;

    public SlaveOfflineEventArgs(short masterIndex, short slaveIndex, Instant timestampUtc,
                                 SlaveOfflineReason reason, SlaveProbeState probe,
                                 EcatSlaveDiag.EcWcContributed contribution) {
        this.masterIndex = masterIndex;
        this.slaveIndex = slaveIndex;
        this.timestampUtc = timestampUtc;
        this.reason = reason;
        this.probe = probe;
        this.contribution = contribution;
    }

    @Override
    public String toString() {
        // String concatenation prints null fields as "null", and the timestamp is null-checked
        // explicitly for the same output.
        return "SlaveOfflineEvent{master=" + masterIndex + " slave=" + slaveIndex
                + " 原因=" + reason + " 探针=" + probe + " PD贡献=" + contribution
                + " 证据读取时刻=" + (timestampUtc != null ? timestampUtc.toString() : "null") + "}";
    }
}
