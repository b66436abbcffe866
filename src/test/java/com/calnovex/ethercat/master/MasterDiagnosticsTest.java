/*
 * Exercises master and slave diagnostics on the simulated adapters diag0 and diag1. Each test
 * brings a master up through DiagSim, waits for the process-data cycle to run, and reads counters
 * through several views: MasterDiagnosticsInfo, Diagnostics, the master object dictionary,
 * SlaveStats and the raw diagnostics memory. Faults are injected by unplugging and replugging
 * slaves, after which the tests compare the WKC, lost frames, port errors and link quality. The
 * single master field is closed after each test if one was made.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.slave.SlaveStats;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Master and slave diagnostics: WKC, frame and error counters, port errors (adapters diag0 and diag1). */
class MasterDiagnosticsTest {
    private EtherCATMaster m;

    @AfterEach
    void close() {
        if (m != null) m.close();
    }

    @Test
    void countersFollowTheCycle(@TempDir Path dir) throws Exception {
        m = DiagSim.up("diag0", EcState.OP);
        DiagSim.cycles(m, 5);
        MasterDiagnosticsInfo d = m.diagnostics();
        assertTrue(d.isEnabled());
        DiagSim.assertWkc(m, 4, 4);
        assertEquals(4, m.WKC());
        assertEquals(4, m.expectedWKC());
        assertEquals(0, d.getWcDeficit());
        assertEquals(3, d.getMappedSlaveCount());
        assertEquals(0f, d.getPacketLossRate());
        // Cycle spans are given in microseconds, so a 1 ms loop gives at least 500.
        assertTrue(d.getCycleTimeSpan() >= 500, "a cycle lasts about the 1 ms loop cycle");
        CalnovexCore.CommunicationStats cs = new Diagnostics(m.MasterIndex).getCycleStatistics();
        assertTrue(cs.TotalCycles > 0);
        // With no fault, every cycle counted is a successful one.
        assertEquals(cs.TotalCycles, cs.SuccessfulCycles);
        assertTrue(cs.MinCycleTimeUs >= 500 && cs.MaxCycleTimeUs >= cs.MinCycleTimeUs);
        assertTrue(cs.AverageCycleTimeUs >= cs.MinCycleTimeUs && cs.AverageCycleTimeUs <= cs.MaxCycleTimeUs);
        CalnovexCore.MasterDiagData md = m.getMasterDiagData();
        assertEquals(0, md.CyclicLostFrames);
        // 8 is the master state read back while the master is in OP.
        assertEquals(8, md.MasterState);

        SlaveStats st = m.getSlave(2).diagnostics();
        SlaveStats.EscPortErrors pe = st.readPortErrors();
        assertFalse(pe.hasErrors());
        assertTrue(pe.FwdRxErrorReadOK);
        assertEquals(100, st.linkQuality());

        Path csv = dir.resolve("perf.csv");
        assertEquals(0, m.exportPerfCsv(csv.toString()));
        List<String> lines = Files.readAllLines(csv);
        // The CSV has one header line and one row for this master, starting with its index.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("master,cycles,"));
        assertTrue(lines.get(1).startsWith(m.MasterIndex + ","));
    }

    @Test
    void aLostSlaveCostsWkcAndItsNeighbourCountsALostLink() throws Exception {
        m = DiagSim.up("diag0", EcState.OP);
        MasterDiagnosticsInfo d = m.diagnostics();
        MasterObjectDictionary od = m.masterOD();
        // The per-slave counters are captured first, so the checks below compare against these
        // starting values.
        long dio = od.cyclicWCErrorCounter(2), ai = od.cyclicWCErrorCounter(3);
        assertEquals(0, DiagSim.unplug(m, 3));
        DiagSim.cycles(m, 3);
        DiagSim.assertWkc(m, 3, 4);
        assertEquals(dio, od.cyclicWCErrorCounter(2));         // ETG.1510 0xAnnn:0E
        // Slave 3's counter grows by at least one for each of the 3 cycles waited for.
        assertTrue(od.cyclicWCErrorCounter(3) >= ai + 3);
        // Expected 4 minus actual 3 gives a deficit of 1.
        assertEquals(1, d.getWcDeficit());
        assertTrue(m.errorCnt() > 0);
        assertTrue(new Diagnostics(m.MasterIndex).getPDOErrorCount() > 0);

        SlaveStats neighbour = m.getSlave(2).diagnostics();
        // Slave 2 records one lost link on port 1 after its neighbour is gone.
        assertEquals(1, neighbour.readPortErrors().LostLink[1]);
        assertEquals(1, d.readSlaveErrorCounters(2).lostFrames);
        // That one lost link drops link quality from 100 to 99.
        assertEquals(99, neighbour.linkQuality());
        assertNull(m.getSlave(3).diagnostics().readPortErrors());   // a lost slave answers nothing
        assertNull(d.readSlaveErrorCounters(3));
        assertEquals(0, m.getSlave(3).diagnostics().linkQuality());
        // 2 slaves' counters are read here, while slave 3 does not answer.
        assertEquals(2, m.readAllSlavePortErrorCounters());

        assertTrue(neighbour.resetPortErrors());
        assertFalse(neighbour.readPortErrors().hasErrors());
        // Resetting fails on a slave that does not answer.
        assertFalse(m.getSlave(3).diagnostics().resetPortErrors());
    }

    @Test
    void framesAreLostWhileNothingAnswers() throws Exception {
        m = DiagSim.up("diag1", EcState.OP);
        MasterDiagnosticsInfo d = m.diagnostics();
        assertEquals(0, d.diagnoseNicHealth());
        // On diag1, unplugging slave 1 leaves no slave to answer, so every frame of each cycle is
        // lost.
        assertEquals(0, DiagSim.unplug(m, 1));
        DiagSim.cycles(m, 3);
        assertEquals(1, d.diagnoseNicHealth());
        assertTrue(d.getPacketLossRate() > 0f);
        assertTrue(m.pdoConsecutiveLost() >= 3);
        assertTrue(m.getMasterDiagData().CyclicLostFrames >= 3);

        // After replugging, the consecutive count returns to 0 while the total and the maximum
        // keep the losses.
        assertEquals(0, DiagSim.replug(m, 1));
        DiagSim.cycles(m, 2);
        EtherCATMaster.PDOFrameLossStats loss = m.getPdoFrameLossStats();
        assertEquals(0, loss.consecutiveLost);
        assertTrue(loss.totalLost >= 3 && loss.maxConsecutiveLost >= 3);
        // The loss statistics of the master and of getPDO() report the same total.
        assertEquals(loss.totalLost, d.getPDO().getTotalLost());
        m.resetPDOFrameLossStats();
        assertEquals(0, m.pdoLostFrames());
    }

    @Test
    void expectationOverridesDisablingAndResetting() throws Exception {
        m = DiagSim.up("diag0", EcState.OP);
        m.expectedWKC((short) 6);
        DiagSim.cycles(m, 2);
        assertEquals(6, m.expectedWKC());
        // The overridden expectation of 6 against an actual 4 gives a deficit of 2.
        assertEquals(2, m.diagnostics().getWcDeficit());

        Diagnostics dg = new Diagnostics(m.MasterIndex);
        // The per-slave probe reports -1 until setPerSlaveWkcProbeMode turns it on.
        assertEquals(-1, dg.getSlaveWkcProbeActual((short) 2));   // the per-slave probe is off
        assertTrue(dg.setPerSlaveWkcProbeMode((short) 1));
        DiagSim.cycles(m, 2);
        assertEquals(3, dg.getSlaveWkcProbeActual((short) 2));
        assertEquals(1, dg.getSlaveWkcProbeExpected((short) 3));

        m.setDiagnosticsEnabled(false);
        assertFalse(m.diagnosticsEnabled());
        int counted = m.diagnosticsPointer().getInt(8);   // cycle_count
        DiagSim.cycles(m, 3);
        // While diagnostics are disabled, the raw cycle count stays frozen.
        assertEquals(counted, m.diagnosticsPointer().getInt(8));
        m.resetDiagnostics();
        // resetDiagnostics clears the counters even while disabled, and counting resumes once they
        // are enabled again.
        assertEquals(0, m.diagnosticsPointer().getInt(8));
        assertEquals(0, m.errorCnt());
        m.setDiagnosticsEnabled(true);
        DiagSim.cycles(m, 2);
        assertTrue(m.diagnosticsPointer().getInt(8) > 0);
    }

    @Test
    void theCallersOwnCycleIsCountedToo() throws Exception {
        // In PRE_OP the master runs no cycle of its own, so only the calls below are counted.
        m = DiagSim.up("diag0", EcState.PRE_OP);   // no process-data thread
        m.recordPDOCycleStart();
        Thread.sleep(20);
        m.recordPDOCycleStart();
        int span = m.diagnostics().getCycleTimeSpan();
        // Two starts 20 ms apart give a span of at least 20,000 µs.
        assertTrue(span >= 20_000 && span < 1_000_000, "span " + span);
        m.recordWKC((short) 3);
        assertEquals(3, m.WKC());
        m.recordWKC((short) 4);
        // The WKC values 3 and then 4, against an expected 4, give two cycles, one of them failed.
        assertEquals(1, m.errorCnt());   // one of the two fell short of the expected 4
        CalnovexCore.CommunicationStats cs = new Diagnostics(m.MasterIndex).getCycleStatistics();
        assertEquals(2, cs.TotalCycles);
        assertEquals(1, cs.FailedCycles);
        assertEquals(0, m.diagnostics().getCycleCount());   // the master itself has not cycled
    }

    @Test
    void theCsWindowNeedsTwoSamples() throws Exception {
        m = DiagSim.up("diag0", EcState.PRE_OP);
        MasterDiagnosticsInfo d = m.diagnostics();
        // A single sample does not make the window available.
        d.diagCsWindowSample(0, 0);
        assertFalse(d.diagCsWindowStats().available);
        Thread.sleep(100);
        d.diagCsWindowSample(5, 100);
        MasterDiagnosticsInfo.CsWindowStats s = d.diagCsWindowStats();
        assertTrue(s.available);
        assertEquals(2, s.filled);
        // 5 errors and 100 cycles over the same interval of at least 0.1 s give a cycle rate
        // exactly 20 times the error rate; errorPerSec is at most 50 and, above 10, shows the
        // interval stayed under 0.5 s.
        assertEquals(20 * s.errorPerSec, s.cycleHz, 1e-6);
        assertTrue(s.errorPerSec > 10 && s.errorPerSec <= 50);
        d.diagCsWindowReset();
        assertFalse(d.diagCsWindowStats().available);
    }
}
