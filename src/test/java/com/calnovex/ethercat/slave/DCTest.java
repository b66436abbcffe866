/*
 * Checks distributed clocks on the simulated adapter "dcbus", where slave 2 is the reference clock
 * and slave 3 lies 150 ns beyond it. The tests cover per-slave and master-wide SYNC configuration
 * and propagation-delay measurement, and arming SYNC0 when the bus goes to SAFE_OP. They also
 * cover auto shift, refusal of a DC mode with SYNC off, the free-run rollback, and a slave without
 * DC. Each test starts from a freshly bound master: bind() finds three slaves and keeps a
 * reference to each.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.master.DcDiagnosticsSnapshot;
import com.calnovex.ethercat.master.DcPropagationDelayOrigin;
import com.calnovex.ethercat.master.DcReferenceClockTier;
import com.calnovex.ethercat.master.DcSyncWindowNaReason;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.DC.DcSyncMode;
import com.calnovex.ethercat.sugar.MasterAsync;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Distributed clocks on adapter dcbus: DCIO (no DC), DCAXIS1 (reference clock), DCAXIS2 (150 ns further). */
class DCTest {
    private final EtherCATMaster master = EtherCATMaster.create();
    private Slave io, axis1, axis2;

    @BeforeEach
    void bind() {
        assertEquals(3, master.setNetwork("dcbus"));
        io = master.getSlave(1);
        axis1 = master.getSlave(2);
        axis2 = master.getSlave(3);
    }

    @AfterEach
    void close() {
        master.close();
    }

    @Test
    void configuresSyncMeasuresDelaysAndArms() {
        assertTrue(master.hasDC());
        assertEquals(2, master.getReferenceClockSlaveIndex());
        assertTrue(axis1.DC().isReferenceClockSelf());

        // Arguments: sync mode, SYNC0 cycle 1 ms, SYNC1 cycle 500 µs, shift 2500 ns. Axis 2 passes
        // a null shift, which ends up as 0.
        assertTrue(axis1.DC().configureDC(DcSyncMode.DcSynchron01, 1_000_000, 500_000, 2500));
        assertTrue(axis2.DC().configureDC(DcSyncMode.DcSynchron, 1_000_000, 0, (Integer) null));
        assertEquals(1_000_000, axis1.dcCycle0());
        assertEquals(500_000, axis1.dcCycle1());
        assertEquals(2500, axis1.dcShift());
        // The activation word 0x0700 of the two-signal mode differs from axis 2's 0x0300 by bit
        // 0x0400.
        assertEquals(0x0700, axis1.dcActive());
        assertEquals(DcSyncMode.DcSynchron01, axis1.DC().currentDcSyncMode());
        assertEquals(0x0300, axis2.DC().dcAssignActivate());
        assertEquals(0, axis2.dcShift());

        assertEquals(DcPropagationDelayOrigin.ZERO_NS_AMBIGUOUS, axis2.DC().dcPropagationDelaySource());
        // Before measurement, axis 2's delay of 0 ns is ambiguous. The update covers the 2 DC
        // slaves and resolves that one ambiguous delay to 150 ns.
        assertEquals(2, master.updatePropagationDelays());
        assertEquals(1, master.dcPropagationDelayResolveCount());
        assertEquals(150, axis2.DC().propagationDelay());
        assertEquals(150, axis2.pDelay());
        assertEquals(0, axis1.DC().propagationDelay());
        assertEquals(150, master.maxPropagationDelay());
        assertEquals(DcPropagationDelayOrigin.NON_ZERO_LANDED_BASELINE, axis2.DC().dcPropagationDelaySource());
        assertEquals(3, axis1.dcNext());
        assertEquals(2, axis2.dcPrevious());
        // 300 ns is the round trip from axis 1 to axis 2 and back at 150 ns each way. Axis 2's
        // port A receive time therefore trails axis 1's by 150 ns.
        assertEquals(300, axis1.dcReceiveTimeB() - axis1.dcReceiveTimeA());   // out to DCAXIS2 and back
        assertEquals(150, axis2.dcReceiveTimeA() - axis1.dcReceiveTimeA());

        assertEquals(Boolean.FALSE, axis2.DC().sync0Armed());
        assertEquals(DcSyncWindowNaReason.SYNC0_NOT_ARMED, axis2.DC().dcSyncWindow().notApplicableReason);
        // SYNC0 is armed only by the transition to SAFE_OP. After it, axis 2 is in its sync
        // window, while the reference clock reports the window as not applicable to itself.
        assertTrue(master.setState(EcState.SAFE_OP));
        assertEquals(Boolean.TRUE, axis2.DC().sync0Armed());
        assertTrue(axis2.DC().getSyncWindowStatus().InSync);
        assertTrue(master.isAllSlavesInSync());
        assertEquals(DcSyncWindowNaReason.REFERENCE_CLOCK_ITSELF, axis1.DC().dcSyncWindow().notApplicableReason);
        DcDiagnosticsSnapshot snap = master.diagnostics().dcDiagnostics();
        // Only the two axis slaves are armed, because the IO slave has no DC.
        assertEquals(2, snap.armedSlaveCount);
        assertEquals(Boolean.TRUE, snap.allInSync);
        assertEquals(2, snap.referenceClock.slaveIndex);
        assertEquals(DcReferenceClockTier.PDO_PROVEN, snap.referenceClock.tier);
        assertEquals(150, snap.find(3).propagationDelayNs);

        long t0 = master.getMasterDCTime();
        // Consecutive reads of the master DC time strictly increase.
        assertTrue(master.getMasterDCTime() > t0);
        assertTrue(master.dcTime() > t0);
    }

    @Test
    void configureAllUsesTheMasterCycleAndAutoShift() throws Exception {
        // Without a master DC cycle, configuring everything fails with -1.
        assertEquals(-1, master.configureDCAll(DcSyncMode.DcSynchron.value(), 0));   // no DC cycle yet
        assertEquals(-1, master.configureDCAll(7, 1_000_000));
        master.setMasterDCCycleTime(2_000_000);
        master.setDCAutoShiftEnabled(true);
        assertTrue(master.getDCAutoShiftEnabled());
        // With a 2 ms master cycle and auto shift on, both DC slaves are configured and the IO
        // slave is skipped.
        assertEquals(2, master.configureDCAll(DcSyncMode.DcSynchron.value(), 0));
        assertEquals(2_000_000, axis2.dcCycle0());
        assertEquals(0, axis2.dcCycle1());
        assertEquals(150, axis2.dcShift());   // SYNC0 after the frame has passed every DC slave
        assertEquals(0, io.dcCycle0());
        assertEquals(DcSyncMode.FreeRun, io.DC().currentDcSyncMode());

        master.setDCAutoShiftEnabled(false);
        axis2.configureDC(DcSyncMode.DcSynchron01.value(), 1_000_000, 0);   // sync type, cycle, shift
        assertEquals(1_000_000, axis2.dcCycle0());
        assertEquals(DcSyncMode.DcSynchron01, axis2.DC().currentDcSyncMode());
        // The async call completes with the same count of 2 and again applies the master's 2 ms
        // cycle, overriding axis 2's own 1 ms.
        assertEquals(2, MasterAsync.configureDCAllAsync(master, DcSyncMode.DcSynchron.value(), 1).get(5, TimeUnit.SECONDS));
        assertEquals(2_000_000, axis2.dcCycle0());   // the master's DC cycle
        // This overload takes cycle, shift and an optional value, with no sync mode. Its shift of
        // 0 is replaced by 150 ns once autoCalculateDCShift runs over both DC slaves.
        axis2.configureDC(1_000_000, 0, (Integer) null);
        assertEquals(0, axis2.dcShift());
        assertEquals(2, master.autoCalculateDCShift());
        assertEquals(150, axis2.dcShift());
    }

    @Test
    void syncOffAndDcModeWithoutSync0RefuseSafeOp() {
        assertTrue(axis2.DC().configureDC(DcSyncMode.DcSynchron, 1_000_000, 0, 0));
        axis2.disableDC();   // SYNC off, the sync mode stays DC
        assertEquals(0, axis2.dcCycle0());
        assertEquals(0, axis2.dcActive());
        assertEquals(DcSyncMode.DcSynchron, axis2.DC().currentDcSyncMode());
        assertTrue(axis2.setState(EcState.PRE_OP));
        // SAFE_OP is refused because the sync mode is still DC while SYNC is off, and the slave
        // reports INVALID_DC_SYNC_CONFIG.
        assertFalse(axis2.setState(EcState.SAFE_OP));
        assertEquals(EtherCATTypes.EcALState.INVALID_DC_SYNC_CONFIG, axis2.errorCode());

        assertFalse(axis2.isFreeRunDemoted());
        // The first rollback demotes one slave to free run. The second finds none left to demote
        // and returns 0.
        assertEquals(1, axis2.DC().rollbackFreeRunForAutoStartup());
        assertEquals(0, axis2.DC().rollbackFreeRunForAutoStartup());
        assertEquals(DcSyncMode.FreeRun, axis2.DC().currentDcSyncMode());
        assertTrue(axis2.isFreeRunDemoted());
        assertFalse(axis1.isFreeRunDemoted());
        // Once demoted to free run, the slave reaches SAFE_OP without arming SYNC0.
        assertTrue(axis2.setState(EcState.SAFE_OP));
        assertEquals(Boolean.FALSE, axis2.DC().sync0Armed());
        assertTrue(axis2.DC().configureDC(DcSyncMode.DcSynchron, 1_000_000, 0, 0));
        assertFalse(axis2.isFreeRunDemoted());                 // synchronised again
    }

    @Test
    void slaveWithoutDcTakesNoSync() {
        // The IO slave has no DC capability, so a DC sync mode is refused and its cycle stays 0.
        // SM-synchronous mode is accepted.
        assertFalse(io.DC().configureDC(DcSyncMode.DcSynchron, 1_000_000, 0, 0));
        assertEquals(0, io.dcCycle0());
        assertEquals(DcSyncMode.FreeRun, io.DC().currentDcSyncMode());
        assertTrue(io.DC().configureDC(DcSyncMode.SmSynchron));
        assertTrue(master.setState(EcState.SAFE_OP));
        assertEquals(Boolean.FALSE, io.DC().sync0Armed());
        // For a slave without DC, the sync-window status, jitter sample count and propagation
        // delay are null rather than 0.
        assertNull(io.DC().getSyncWindowStatus());
        assertNull(io.DC().sync0JitterSampleCount());
        assertEquals(DcSyncWindowNaReason.NO_DC_CAPABILITY, io.DC().dcSyncWindow().notApplicableReason);
        assertNull(io.DC().dcPropagationDelayNs());
    }
}
