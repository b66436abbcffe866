/*
 * Tests cable redundancy on segment topobus, mostly with the ring closed through topobusr, driving
 * faults through SimControl text commands. Each test records port-link events as slave, port and a
 * sign, and redundancy-mode events as from>to. It then checks the redundancy engine state, the
 * break points, the link diagnostic events and the per-slave link flags. Cases cover a primary
 * link loss, a middle cable cut and its repair, a cut without a ring, frame counters across the
 * ring, a spare adapter that is off the ring, and the NIC link poll.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EtherCATTypes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Segment topobus (coupler 1, terminal 2 on its port 3, coupler 3, drive 4), ring closed by topobusr. */
class RedundancyTest {

    private EtherCATMaster m;
    /**
     * Each entry is slave:port followed by + for up or - for down, in arrival order.
     */
    private final List<String> portLinks = new CopyOnWriteArrayList<>();
    private final List<String> modes = new CopyOnWriteArrayList<>();

    @BeforeEach
    void open() {
        m = EtherCATMaster.create();
        m.events().addSlavePortLinkChangedListener((mi, s, port, up) -> portLinks.add(s + ":" + port + (up ? "+" : "-")));
        m.events().addRedundancyModeChangedListener((mi, from, to) -> modes.add(from + ">" + to));
    }

    @AfterEach
    void close() {
        m.close();
    }

    /**
     * SimControl returns 0 when a command is applied and -1 when it is refused, for example when
     * no such adapter or cable exists.
     */
    private int sim(String format, Object... args) {
        return SimControl.control(format, args);
    }

    /**
     * Kinds of the link diagnostic events after sequence number since; 0 gives the whole log.
     */
    private List<Diagnostics.LinkDiagEventKind> kinds(long since) {
        return Arrays.stream(new Diagnostics(m.masterNumber()).getLinkDiagEvents(since)).map(e -> e.kind).toList();
    }

    /**
     * Each break point becomes slave:port:faultType, joined by spaces; no break points give the
     * empty string.
     */
    private String breakPoints() {
        MasterDiagnosticsInfo.BreakPointInfo[] bp = m.diagnostics().getAllBreakPoints();
        return String.join(" ", Arrays.stream(bp).map(b -> b.slaveIndex + ":" + b.port + ":" + b.faultType).toList());
    }

    @Test
    void primaryLinkFailsOverToTheRedundantAdapter() {
        assertEquals(4, m.setNetwork("topobus", "topobusr"));
        RedundancyManager red = new RedundancyManager(m.masterNumber());
        assertEquals(RedundancyEngineState.Healthy, red.engineState());
        assertTrue(red.checkHealth());
        RedundancyManager.RedundancyStatus st = red.getStatus();
        assertEquals(RedundancyManager.RedundancyState.BOTH, st.state);
        // With both adapters bound and the ring whole, the ring mode decodes to DUAL.
        assertEquals(EtherCATTypes.RingMode.DUAL, EtherCATTypes.RingMode.fromValue(m.redundancyRingMode()));
        assertTrue(m.secondaryLinkStatus());

        // Taking the primary adapter's link down moves the engine to ALinkDown and the link state
        // to SECONDARY_ONLY. It counts one failover, switches the mode 1>2 and drops port 0 of
        // slave 1.
        assertEquals(0, sim("link %d primary down", m.masterNumber()));
        assertEquals(RedundancyEngineState.ALinkDown, red.engineState());
        assertEquals(EtherCATTypes.EcLinkState.SECONDARY_ONLY, m.linkState());
        st = red.getStatus();
        assertEquals(RedundancyManager.RedundancyState.SECONDARY, st.state);
        assertFalse(st.primaryLinkUp);
        assertEquals(1, st.failoverCount);
        assertEquals(List.of("1>2"), modes);
        assertEquals(List.of("1:0-"), portLinks);
        assertTrue(m.getSlave(1).redundancyActivated());
        assertTrue(m.getSlave(4).primaryLinkBroken());
        assertFalse(m.events().isSlaveOffline(1));          // all reached through the ring
        assertEquals("1:0:0", breakPoints());
        // The events arrive in this order: the PHY on side A, then the failover, then the A link
        // down.
        assertEquals(List.of(Diagnostics.LinkDiagEventKind.PHY_A, Diagnostics.LinkDiagEventKind.FAILOVER,
                Diagnostics.LinkDiagEventKind.A_LINK_DOWN), kinds(0));

        // A value of 2 is accepted and the master reads the same value. A value of 3 is refused
        // and leaves 2 in place, and 0 is accepted again.
        assertTrue(red.setRedProcessdata(2));
        assertEquals(2, red.getRedProcessdata());
        assertFalse(red.setRedProcessdata(3));
        assertEquals(2, m.redProcessdata());
        assertTrue(m.setRedProcessdata(0));
    }

    @Test
    void aBrokenCableInTheRingIsServedFromBothEnds() {
        assertEquals(4, m.setNetwork("topobus", "topobusr"));
        Diagnostics d = new Diagnostics(m.masterNumber());
        // The sequence is taken before the cut, so the first event after it belongs to the cut.
        long seq = d.getLinkDiagSeq();
        // Cutting the cable between 3 and 4 breaks port 1 of slave 3 and port 0 of slave 4. Slave
        // 4 is then served from the redundant end, and nobody goes offline.
        assertEquals(0, sim("cable %d 3 4 down", m.masterNumber()));
        assertEquals(RedundancyEngineState.MiddleBroken, new RedundancyManager(m.masterNumber()).engineState());
        assertEquals("3:1:0 4:0:0", breakPoints());
        assertEquals(List.of("3:1-", "4:0-"), portLinks);
        assertTrue(m.getSlave(4).redundancyActivated());
        assertTrue(m.getSlave(1).secondaryLinkBroken());
        assertFalse(m.getSlave(1).primaryLinkBroken());
        assertEquals(0, d.getTopoPriIntact());
        assertFalse(m.events().isSlaveOffline(4));
        Diagnostics.LinkDiagEvent cut = d.getLinkDiagEvents(seq)[0];
        assertEquals(Diagnostics.LinkDiagEventKind.MIDDLE_BROKEN, cut.kind);
        assertEquals(3, cut.aSelf);
        assertEquals(4, cut.bSelf);
        assertFalse(cut.isUp);

        long before = d.getLinkDiagSeq();
        // The repair names the cable's ends in reverse order and is still accepted. It yields
        // RECOVER then HEALTHY and switches the mode back 2>1.
        assertEquals(0, sim("cable %d 4 3 up", m.masterNumber()));
        assertEquals(List.of(Diagnostics.LinkDiagEventKind.RECOVER, Diagnostics.LinkDiagEventKind.HEALTHY), kinds(before));
        assertEquals("", breakPoints());
        assertEquals(1, d.getTopoPriIntact());
        assertEquals(1, d.getTopoSecIntact());
        assertEquals(List.of("1>2", "2>1"), modes);
        assertTrue(m.checkRedundancyHealth());
    }

    @Test
    void withoutARingACutLosesTheSlavesBehindIt() {
        // With a single adapter, the engine reports Unknown and the secondary link state is
        // UNKNOWN.
        assertEquals(4, m.setNetwork("topobus"));
        assertTrue(m.setState(EcState.OP));
        assertEquals(RedundancyEngineState.Unknown, new RedundancyManager(m.masterNumber()).engineState());
        assertFalse(m.checkRedundancyHealth());
        assertEquals(EtherCATTypes.PhyLinkState.UNKNOWN, m.secondaryFrameLinkState());
        assertEquals(-1, sim("link %d secondary down", m.masterNumber()));   // there is no such adapter
        assertEquals(-1, sim("cable %d 2 3 down", m.masterNumber()));        // 2 and 3 are not cabled together

        // Without a ring, the cut on port 1 of coupler 1 takes slaves 3 and 4 offline. Slave 2
        // stays, and the master state becomes NONE until the cable is restored.
        assertEquals(0, sim("cable %d 1 3 down", m.masterNumber()));
        assertTrue(m.events().isSlaveOffline(3));
        assertTrue(m.events().isSlaveOffline(4));
        assertFalse(m.events().isSlaveOffline(2));
        assertEquals(EcState.NONE, m.state());
        assertEquals("1:1:0", breakPoints());
        assertEquals(List.of("1:1-"), portLinks);                          // 3 is out of reach
        assertEquals(List.of(), modes);

        assertEquals(0, sim("cable %d 1 3 up", m.masterNumber()));
        assertFalse(m.events().isSlaveOffline(4));
        // Restoring the cable brings the master back to OP.
        assertEquals(EcState.OP, m.state());
    }

    @Test
    void framesCrossTheRingOnlyWhileItIsWhole() throws Exception {
        assertEquals(4, m.setNetwork("topobus", "topobusr"));
        assertTrue(m.setState(EcState.OP));
        m.start();
        // Runs the cycle for about 30 ms to accumulate frame counters.
        Thread.sleep(30);
        m.stop();
        CalnovexCore.RedundancyStatus whole = m.redundancyStatus();
        assertTrue(whole.PrimaryTxFrames > 0);
        // With the ring whole, each frame sent on one adapter is received on the other.
        assertEquals(whole.PrimaryTxFrames, whole.SecondaryRxFrames);       // each went round the ring
        assertEquals(whole.SecondaryTxFrames, whole.PrimaryRxFrames);

        assertEquals(0, sim("cable %d 1 3 down", m.masterNumber()));
        m.start();
        Thread.sleep(30);
        m.stop();
        CalnovexCore.RedundancyStatus cut = m.redundancyStatus();
        // After the cut, the primary's frames come back on the primary. If the whole ring counted
        // 100 primary transmits and the cut run ends at 160, then 60 were sent, primary receives
        // grew by 60 and secondary receives grew by 60 as well.
        int sent = cut.PrimaryTxFrames - whole.PrimaryTxFrames;
        assertTrue(sent > 0);
        assertEquals(sent, cut.PrimaryRxFrames - whole.PrimaryRxFrames);     // folded back at the cut
        assertEquals(whole.SecondaryRxFrames + sent, cut.SecondaryRxFrames);
    }

    @Test
    void aRedundantAdapterOffTheRingHasNoLink() {
        // The spare adapter has no link: its PHY is DOWN, only the lowest mask bit is set, the
        // engine reports BLinkDown and slave 2 has a broken secondary link.
        assertEquals(4, m.setNetwork("topobus", "topospare"));
        Diagnostics d = new Diagnostics(m.masterNumber());
        assertEquals(EtherCATTypes.PhyLinkState.DOWN, d.getSecondaryPhyLinkState());
        assertEquals(0x1, d.getPhyLinkBitMask());
        assertEquals(RedundancyEngineState.BLinkDown, new RedundancyManager(m.masterNumber()).engineState());
        assertTrue(m.getSlave(2).secondaryLinkBroken());
    }

    @Test
    void nicLinkChangeReachesTheListener() throws Exception {
        assertEquals(4, m.setNetwork("topobus", "topobusr"));
        List<NicLinkChangedEventArgs> seen = new CopyOnWriteArrayList<>();
        m.events().addNicLinkChangedListener(seen::add);
        // The poll runs once a second and its first reading is only recorded: flip the link until
        // a poll sees a flip.
        boolean up = true;
        // The whole attempt is bounded at 10 s; each flip waits up to 1.5 s, longer than one poll.
        long end = System.currentTimeMillis() + 10000;
        while (seen.isEmpty() && System.currentTimeMillis() < end) {
            up = !up;
            assertEquals(0, sim("link %d secondary %s", m.masterNumber(), up ? "up" : "down"));
            long wait = System.currentTimeMillis() + 1500;
            while (seen.isEmpty() && System.currentTimeMillis() < wait) Thread.sleep(20);
        }
        // The loop stops at the first event, so exactly one is seen, and it matches the adapter
        // and the direction of the last flip.
        assertEquals(1, seen.size());
        assertEquals("topobusr", seen.get(0).adapterName);
        assertEquals(up, seen.get(0).isUp);
    }
}
