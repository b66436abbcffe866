/*
 * Checks that unplugging and replugging a slave on the simulated bus "diag0", brought up in OP by
 * DiagSim, raises offline, WKC-shortage and online events for both master-level and slave-level
 * listeners. Listeners are registered before any cycle runs. Blocking queues let the test wait,
 * with a timeout, for events delivered asynchronously, and a copy-on-write list records the order
 * of the simpler notifications. The second test checks that a shortage is reported once for each
 * distinct working-counter value, and again only after a full WKC has been seen.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EcatSlaveDiag.EcWcContributed;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Slave offline/online and WKC shortage events when a slave of diag0 is unplugged and plugged back. */
class SlaveLossEventsTest {
    /**
     * Kept in a field so that close() can shut the master down even when an assertion fails
     * partway through a test.
     */
    private EtherCATMaster m;

    @AfterEach
    void close() {
        // The null check covers a test that failed before it assigned m.
        if (m != null) m.close();
    }

    @Test
    void offlineShortageAndOnlineReachTheListeners() throws Exception {
        m = DiagSim.up("diag0", EcState.OP);
        BlockingQueue<SlaveOfflineEventArgs> offline = new LinkedBlockingQueue<>();
        BlockingQueue<WkcShortageEventArgs> shortages = new LinkedBlockingQueue<>();
        List<String> simple = new CopyOnWriteArrayList<>();
        MasterEvents ev = m.events();
        ev.addSlaveOfflineDetailedListener(offline::add);
        ev.addSlaveOfflineListener(s -> simple.add("off " + s));
        ev.addSlaveOnlineListener(s -> simple.add("on " + s));
        ev.addWkcShortageOccurredListener(shortages::add);
        m.getSlave(2).events().addOfflineListener(() -> simple.add("slave off"));
        m.getSlave(2).events().addOnlineListener(() -> simple.add("slave on"));
        DiagSim.cycles(m, 2);

        // The test treats a return of 0 from DiagSim.unplug and DiagSim.replug as success.
        assertEquals(0, DiagSim.unplug(m, 2));
        SlaveOfflineEventArgs args = offline.poll(2, TimeUnit.SECONDS);
        assertNotNull(args);
        assertEquals(2, args.slaveIndex);
        assertEquals(SlaveOfflineReason.RealOffline, args.reason);
        assertEquals(SlaveProbeState.NotResponding, args.probe);
        assertTrue(ev.isSlaveOffline(2));
        assertEquals(SlaveOfflineReason.RealOffline, ev.tryGetSlaveOfflineReason(2));
        // The shortage poll allows up to 3 s, longer than the 2 s offline wait, and expects group
        // 0 to drop from a working counter of 4 to 1.
        WkcShortageEventArgs shortage = shortages.poll(3, TimeUnit.SECONDS);
        assertNotNull(shortage);
        assertEquals(0, shortage.group);
        assertEquals(1, shortage.actualWkc);
        assertEquals(4, shortage.expectedWkc);

        assertEquals(0, DiagSim.replug(m, 2));
        // Waits for the last expected notification before comparing, so the whole sequence is in
        // the list by then.
        DiagSim.await(() -> simple.contains("slave on"));
        // The exact list pins the order: the master offline listener runs before the slave's own
        // offline listener, and the master online listener before the slave's online listener.
        assertEquals(List.of("off 2", "slave off", "on 2", "slave on"), simple);
        assertFalse(ev.isSlaveOffline(2));
        assertTrue(ev.getOfflineSlaves().isEmpty());
        assertEquals(EcWcContributed.CONTRIBUTED, m.getSlave(2).wcContributed());
    }

    @Test
    void aShortageIsReportedOncePerWkcAndAgainAfterARecovery() throws Exception {
        m = DiagSim.up("diag0", EcState.OP);
        BlockingQueue<WkcShortageEventArgs> shortages = new LinkedBlockingQueue<>();
        m.events().addWkcShortageOccurredListener(shortages::add);
        assertEquals(0, DiagSim.unplug(m, 3));
        // With only slave 3 unplugged, the shortage reports an actual WKC of 3.
        assertEquals(3, shortages.poll(3, TimeUnit.SECONDS).actualWkc);
        assertNull(shortages.poll(1500, TimeUnit.MILLISECONDS));   // the same shortage stays quiet
        assertEquals(0, DiagSim.unplug(m, 2));
        // Unplugging slave 2 as well drops the WKC to 0, a new value, so a second shortage is
        // reported.
        assertEquals(0, shortages.poll(3, TimeUnit.SECONDS).actualWkc);
        assertEquals(0, DiagSim.replug(m, 2));
        assertEquals(0, DiagSim.replug(m, 3));
        Thread.sleep(1200);                                          // one polling round sees the full WKC
        assertEquals(0, DiagSim.unplug(m, 3));
        // Once both slaves are replugged and a full WKC has been seen, the same shortage at 3
        // counts as new again.
        assertEquals(3, shortages.poll(3, TimeUnit.SECONDS).actualWkc);
    }
}
