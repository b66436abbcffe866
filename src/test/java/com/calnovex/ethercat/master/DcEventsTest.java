/*
 * Drives distributed-clock sync-window events on the simulated adapter dcbus through SimControl's
 * dc-drift command, and checks that they reach master listeners, slave listeners and the status
 * getters. open binds the network, configures slave 3 for synchronous DC with a 1,000,000 ns
 * cycle, and registers listeners that push into blocking queues. Each test then polls those queues
 * with a timeout, so it waits a bounded time for each event.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.slave.DC;
import com.calnovex.ethercat.slave.Slave;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** DC sync lost and restored on adapter dcbus (DCAXIS1 is the reference clock, DCAXIS2 follows it). */
class DcEventsTest {

    private EtherCATMaster master;
    private Slave axis2;
    /**
     * Stores "slave:count" strings, so one assertion checks both which slave lost sync and its
     * loss count.
     */
    private final BlockingQueue<String> lost = new LinkedBlockingQueue<>();
    private final BlockingQueue<DCSyncRestoredEventArgs> restored = new LinkedBlockingQueue<>();
    private final BlockingQueue<DcEventCode> dcEvents = new LinkedBlockingQueue<>();

    @BeforeEach
    void open() {
        master = EtherCATMaster.create();
        assertEquals(3, master.setNetwork("dcbus"));
        axis2 = master.getSlave(3);
        assertTrue(axis2.DC().configureDC(DC.DcSyncMode.DcSynchron, 1_000_000, 0, 0));
        master.events().addDCSyncLostListener((m, s, count) -> lost.add(s + ":" + count));
        master.events().addDCSyncRestoredListener(restored::add);
        master.events().addDcEventRaisedListener(e -> dcEvents.add(e.code));
    }

    @AfterEach
    void close() {
        master.close();
    }

    private int drift(int slave, int ns) {
        // Returns the command handler's result: 0 when the drift is applied, -1 for slave 2, which
        // is the reference clock.
        return SimControl.control("dc-drift " + master.masterNumber() + " " + slave + " " + ns);
    }

    @Test
    void syncLostAndRestoredReachTheListeners() throws Exception {
        BlockingQueue<Integer> slaveLost = new LinkedBlockingQueue<>();
        axis2.events().addDCSyncLostListener(slaveLost::add);
        // SAFE_OP arms the slave; with a 1000 ns window, a 5000 ns drift then puts it out of sync.
        assertTrue(master.setState(EcState.SAFE_OP));
        master.setSyncWindowThreshold(1000);

        assertEquals(0, drift(3, 5000));
        // "3:1" means slave 3 on its first loss.
        assertEquals("3:1", lost.poll(2, TimeUnit.SECONDS));
        assertEquals(1, slaveLost.poll(2, TimeUnit.SECONDS));
        assertEquals(DcEventCode.WindowExceeded, dcEvents.poll(2, TimeUnit.SECONDS));
        DC.SyncWindowStatus st = axis2.DC().getSyncWindowStatus();
        assertFalse(st.InSync);
        assertEquals(5000, st.DiffNs);
        assertEquals(1, st.OutOfSyncCount);
        assertFalse(master.isAllSlavesInSync());
        assertEquals(5000, master.maxSyncDifference());

        // -200 ns lies inside the 1000 ns window, so sync is restored; the status keeps the
        // extremes it saw, a maximum of 5000 and a minimum of -200.
        assertEquals(0, drift(3, -200));
        DCSyncRestoredEventArgs back = restored.poll(2, TimeUnit.SECONDS);
        assertNotNull(back);
        assertEquals(3, back.slaveIndex);
        assertEquals(DcEventCode.WindowRecovered, dcEvents.poll(2, TimeUnit.SECONDS));
        assertTrue(master.isAllSlavesInSync());
        st = axis2.DC().getSyncWindowStatus();
        assertEquals(5000, st.MaxDiffNs);
        assertEquals(-200, st.MinDiffNs);
        assertTrue(axis2.DC().sync0JitterSampleCount() >= 2);
        assertEquals(-200, axis2.DC().sync0JitterMinNs());
    }

    @Test
    void onlyArmedSlavesOutsideASetWindowLoseSync() throws Exception {
        assertEquals(-1, drift(2, 5000));   // the reference clock itself
        // A drift set while the slave is still in INIT is accepted with 0, and no loss follows
        // without SAFE_OP and a window.
        assertEquals(0, drift(3, 5000));    // not armed yet (INIT), no threshold
        assertTrue(master.setState(EcState.SAFE_OP));
        // Without a threshold, any difference counts as in sync.
        assertTrue(axis2.DC().getSyncWindowStatus().InSync);   // no window set: any difference
        master.setSyncWindowThreshold(10_000);
        assertTrue(master.isAllSlavesInSync());
        assertNull(lost.poll(100, TimeUnit.MILLISECONDS));

        // Lowering the window from 10,000 to 1000 ns, below the standing 5000 ns difference,
        // raises the loss without a new drift.
        master.setSyncWindowThreshold(1000);   // the window closes in on the difference
        assertEquals("3:1", lost.poll(2, TimeUnit.SECONDS));
        // The reset clears the loss counter but not the in-sync flag, which stays false while the
        // difference is still 5000 ns.
        master.resetAllSyncWindowStats();
        assertEquals(0, axis2.DC().getSyncWindowStatus().OutOfSyncCount);
        assertFalse(axis2.DC().getSyncWindowStatus().InSync);
    }

    @Test
    void driftCompensationBringsTheSlaveBack() throws Exception {
        assertTrue(master.setState(EcState.SAFE_OP));   // the process-data cycle runs from here
        master.setSyncWindowThreshold(1000);
        assertEquals(0, drift(3, 50_000));
        assertEquals("3:1", lost.poll(2, TimeUnit.SECONDS));
        // Once compensation is on, the 50,000 ns drift is brought back without another dc-drift
        // command, and a restore event arrives within five seconds.
        master.enableDriftCompensation(true, 1000, 8);
        assertNotNull(restored.poll(5, TimeUnit.SECONDS));
        assertTrue(master.isAllSlavesInSync());
    }
}
