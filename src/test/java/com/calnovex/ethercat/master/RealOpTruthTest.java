/*
 * Tests the diagnostics that decide whether the bus is really in OP, on adapter diag0. Real OP
 * needs every process-data slave with a clean OP, running cycles and the full working counter.
 * DiagSim brings a master up, runs cycles, and unplugs or replugs a slave; each of unplug and
 * replug returns 0 once and -1 when repeated. The tests follow one slave from healthy, through
 * lost with its recovery ladder held, back to Done. They also check each reason real OP can fail
 * with, and a recovery that stops short of OP.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EcatSlaveDiag.EcMailboxHealth;
import com.calnovex.ethercat.data.EcatSlaveDiag.EcWcContributed;
import com.calnovex.ethercat.slave.Slave;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Slave health, the real-OP truth and the recovery ladder on adapter diag0 (coupler, DGDIO, DGAI). */
class RealOpTruthTest {
    /**
     * Set by each test and closed afterwards if present.
     */
    private EtherCATMaster m;

    @AfterEach
    void close() {
        if (m != null) m.close();
    }

    @Test
    void aLostSlaveBreaksRealOpUntilTheLadderBringsItBack() throws Exception {
        m = DiagSim.up("diag0", EcState.OP);
        DiagSim.cycles(m, 3);
        MasterDiagnosticsInfo d = m.diagnostics();
        Slave dio = m.getSlave(2);
        assertFalse(dio.isLost());
        assertEquals(EcWcContributed.CONTRIBUTED, dio.wcContributed());
        assertEquals(EcMailboxHealth.HEALTHY, dio.mailboxHealth());
        MasterRealOpTruth truth = d.realOpTruth();
        assertTrue(truth.realOp, truth.detailText);
        assertEquals(RealOpReason.OK, truth.reason);
        assertEquals(2, truth.requiredCount);     // the coupler has no process data
        // Both process-data slaves contribute to a working counter of 4, matching the expectation.
        assertEquals(4, truth.wkcActual);
        assertEquals(SlaveRecoveryLevel.Idle, d.slaveRecovery(2).level);

        assertEquals(0, DiagSim.unplug(m, 2));
        DiagSim.cycles(m, 2);
        assertTrue(dio.isLost());
        assertEquals(EcWcContributed.NOT_CONTRIBUTED, dio.wcContributed());
        assertEquals(EcMailboxHealth.DEGRADED, dio.mailboxHealth());
        // Mailbox health cannot be recovered while the slave is lost. After it comes back and
        // cycles run, recovery succeeds and the degraded count stays at the one episode.
        assertFalse(dio.recoverMailboxHealth());
        truth = d.realOpTruth();
        assertFalse(truth.realOp);
        assertEquals(RealOpReason.AL_NOT_CLEAN, truth.reason);
        // Only the analog slave remains in real OP out of the 2 required. The unplugged slave
        // makes the working counter fall 3 short.
        assertEquals(1, truth.realOpCount);
        assertEquals(3, truth.wkcDeficit);
        SlaveRealOpState lost = d.evaluateSlaveRealOp(2);
        assertFalse(lost.realOp);
        assertEquals(RealOpReason.AL_NOT_CLEAN, lost.reason);
        assertFalse(lost.contributed);   // as wcContributed() says
        // The per-slave entry inside the truth agrees with evaluateSlaveRealOp and with
        // wcContributed for the lost slave.
        assertFalse(truth.slaves.stream().filter(s -> s.slaveIndex == 2).findFirst().orElseThrow().contributed);
        assertTrue(d.evaluateSlaveRealOp(3).realOp);
        assertEquals(1, d.lostSlaveCensus().count);
        assertEquals(2, d.lostSlaveCensus().firstSlaveIndex);
        // The probe still sees 2 slaves alive, but only 1 bound to the working counter.
        assertEquals(2, d.probeTruth().aliveCount);
        assertEquals(1, d.probeTruth().wkcBoundSlaves);
        MasterDiagnosticsInfo.SlaveRecoveryStatus held = d.slaveRecovery(2);
        // While the slave is missing, the ladder holds at HoldA with class A and paused set.
        assertEquals(SlaveRecoveryLevel.HoldA, held.level);
        assertEquals(SlaveRecoveryClass.A, held.classify);
        assertTrue(held.pausedA);
        assertTrue(held.isActive());

        // The slave is back in OP as soon as replug returns, and the ladder reports Done with
        // result Ok.
        assertEquals(0, DiagSim.replug(m, 2));
        assertEquals(EcState.OP, dio.state());
        MasterDiagnosticsInfo.SlaveRecoveryStatus done = d.slaveRecovery(2);
        assertEquals(SlaveRecoveryLevel.Done, done.level);
        assertEquals(SlaveRecoveryResult.Ok, done.lastResultOk);
        assertFalse(done.pausedA);
        // recoveryEvents(0, 0) returns the whole log, whose last sequence number equals
        // recoveryLadderSeq. Starting at 3 drops three entries: 7 events give 4.
        List<MasterDiagnosticsInfo.RecoveryEvent> events = d.recoveryEvents(0, 0);
        assertEquals(d.recoveryLadderSeq(), events.get(events.size() - 1).seq);
        assertEquals(SlaveRecoveryEventKind.PauseA, events.get(2).kind);
        assertEquals(SlaveRecoveryLevel.Done, events.get(events.size() - 1).toLevel);
        assertEquals(events.size() - 3, d.recoveryEvents(3, 0).size());

        // Real OP comes back only after further cycles, not at replug itself.
        DiagSim.cycles(m, 2);
        assertTrue(d.realOpTruth().realOp);
        assertTrue(dio.recoverMailboxHealth());
        assertEquals(EcMailboxHealth.HEALTHY, dio.mailboxHealth());
        assertEquals(1, dio.healthDegradedCount());
    }

    @Test
    void realOpNeedsCleanOpRunningProcessDataAndTheFullWkc() throws Exception {
        // Before any cycle, in PRE_OP, the reason is AL_NOT_CLEAN and the contribution is UNKNOWN
        // rather than NOT_CONTRIBUTED.
        m = DiagSim.up("diag0", EcState.PRE_OP);
        MasterRealOpTruth truth = m.diagnostics().realOpTruth();
        assertFalse(truth.realOp);
        assertEquals(RealOpReason.AL_NOT_CLEAN, truth.reason);
        assertEquals(0, truth.realOpCount);
        assertEquals(EcWcContributed.UNKNOWN, m.getSlave(2).wcContributed());   // no cycle yet

        assertTrue(m.setState(EcState.OP));
        m.start();
        DiagSim.cycles(m, 2);
        // Raising the expectation to 5 over an actual 4 gives a deficit of 1 and the reason
        // WKC_DEFICIT.
        m.expectedWKC((short) 5);
        DiagSim.cycles(m, 2);
        truth = m.diagnostics().realOpTruth();
        assertFalse(truth.realOp);
        assertEquals(RealOpReason.WKC_DEFICIT, truth.reason);
        assertEquals(1, truth.wkcDeficit);

        m.expectedWKC((short) 0);   // back to the configured expectation
        m.stop();
        truth = m.diagnostics().realOpTruth();
        assertFalse(truth.realOp);
        assertEquals(RealOpReason.UNKNOWN, truth.reason);   // every slave in OP, but no process data
        // Once the cycle stops, the slave counts as not contributing.
        assertEquals(EcWcContributed.NOT_CONTRIBUTED, m.getSlave(2).wcContributed());
    }

    @Test
    void aRecoveryThatCannotReachTheStateWaitsWithItsReason() throws Exception {
        m = DiagSim.up("diag0", EcState.OP);
        MasterDiagnosticsInfo d = m.diagnostics();
        Slave ai = m.getSlave(3);
        assertTrue(ai.setEsmTimeouts(3000, 10000, 0, 200, 200, 5000, 5000, 5000));   // SAFE_OP -> OP refused
        assertEquals(0, DiagSim.unplug(m, 3));
        assertEquals(-1, DiagSim.unplug(m, 3));
        assertEquals(0, DiagSim.replug(m, 3));
        assertEquals(-1, DiagSim.replug(m, 3));

        // Recovery stops at SAFE_OP in FailWait after one retry, reporting OpNotReached and the AL
        // status code it read.
        assertEquals(EcState.SAFE_OP, ai.state());
        MasterDiagnosticsInfo.SlaveRecoveryStatus r = d.slaveRecovery(3);
        assertEquals(SlaveRecoveryLevel.FailWait, r.level);
        assertEquals(SlaveRecoveryReason.OpNotReached, r.failReason);
        assertEquals(SlaveRecoveryResult.Failed, r.lastResultOk);
        assertEquals(0x0011, r.failAlsc);
        assertEquals(1, r.retryCount);
        // An index with no slave returns a status marked unavailable instead of throwing.
        assertFalse(d.slaveRecovery(9).available);   // no such slave
        assertFalse(d.realOpTruth().realOp);
    }
}
