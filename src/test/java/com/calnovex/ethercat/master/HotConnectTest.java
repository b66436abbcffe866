/*
 * Checks hot-connect groups against the topobus segment. A group is an id together with an alias,
 * a vendor and a product code, and it counts as present only while some slave carries that alias
 * with that product. Cable and link faults are injected through SimControl to show that presence
 * and the hot-swap rescan counters follow the live segment. A HotConnect or Diagnostics object is
 * built from the master's number and stops working once that master is closed.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.SimControl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Segment topobus: coupler 1 (alias 10), terminal 2, coupler 3 (alias 11), drive 4 (alias 12, product 0x5002). */
class HotConnectTest {

    private EtherCATMaster m;

    @BeforeEach
    void open() {
        m = EtherCATMaster.create();
    }

    @AfterEach
    void close() {
        m.close();
    }

    @Test
    void groupsAreAddedEnumeratedAndRemoved() {
        // setNetwork returns the number of slaves found, 4 on this segment.
        assertEquals(4, m.setNetwork("topobus"));
        HotConnect hc = new HotConnect(m.masterNumber());
        assertTrue(hc.addGroup(1, 12, 0xE99, 0x5002));
        // Adding a group succeeds even when no slave matches yet; it is simply reported ABSENT.
        assertTrue(hc.addGroup(2, 13, 0xE99, 0x5002));          // no slave has alias 13
        assertEquals(HotConnect.HotConnectStatus.PRESENT, hc.getGroupStatus(1));
        assertEquals(HotConnect.HotConnectStatus.ABSENT, hc.getGroupStatus(2));

        List<HotConnect.HotConnectGroup> groups = hc.enumerate();
        assertEquals(2, groups.size());
        assertEquals(12, groups.get(0).aliasAddress);
        // The alias-12 group is matched by slave 4, the drive.
        assertEquals(4, groups.get(0).detectedSlaveIndex);
        assertFalse(groups.get(1).isPresent);

        assertTrue(hc.removeGroup(2));
        assertEquals(1, hc.getGroupCount());
        hc.clearAll();
        assertEquals(0, hc.getGroupCount());
        assertTrue(hc.enumerate().isEmpty());
    }

    @Test
    void presenceFollowsTheSegment() {
        assertEquals(4, m.setNetwork("topobus"));
        HotConnect hc = new HotConnect(m.masterNumber());
        assertTrue(hc.addGroup(7, 11, 0xE99, 0x5001));
        assertTrue(hc.addGroup(8, 11, 0xE99, 0x5002));           // alias of one slave, product of another
        assertEquals(HotConnect.HotConnectStatus.ABSENT, hc.getGroupStatus(8));

        // Cutting the cable between slaves 1 and 3 hides coupler 3 (alias 11, product 0x5001), so
        // group 7 becomes ABSENT; restoring it makes the group PRESENT again at slave index 3.
        assertEquals(0, SimControl.control("cable %d 1 3 down", m.masterNumber()));
        assertEquals(HotConnect.HotConnectStatus.ABSENT, hc.getGroupStatus(7));
        assertEquals(0, SimControl.control("cable %d 1 3 up", m.masterNumber()));
        assertEquals(HotConnect.HotConnectStatus.PRESENT, hc.getGroupStatus(7));
        assertEquals(3, hc.enumerate().get(0).detectedSlaveIndex);
    }

    @Test
    void refusedRequests() {
        HotConnect hc = new HotConnect(m.masterNumber());
        // Groups are refused before the master is bound to a network.
        assertFalse(hc.addGroup(1, 12, 0xE99, 0x5002));          // no network yet
        assertEquals(4, m.setNetwork("topobus"));
        assertTrue(hc.addGroup(1, 12, 0xE99, 0x5002));
        assertFalse(hc.addGroup(1, 10, 0xE99, 0x5001));          // the id is taken
        assertFalse(hc.removeGroup(5));
        assertEquals(HotConnect.HotConnectStatus.UNKNOWN, hc.getGroupStatus(5));
        // Id 1 is already taken, so ids 2 to MAX_GROUPS fill the table to exactly MAX_GROUPS
        // entries.
        for (int id = 2; id <= HotConnect.MAX_GROUPS; id++) assertTrue(hc.addGroup(id, 0, 1, 1));
        assertFalse(hc.addGroup(99, 0, 1, 1));                   // the table is full
        assertEquals(HotConnect.MAX_GROUPS, hc.enumerate().size());

        m.close();
        // Once its master is closed, the HotConnect object throws on every query.
        assertThrows(IllegalStateException.class, hc::getGroupCount);
    }

    @Test
    void hotSwapRescanIsCountedWithItsResult() {
        assertEquals(4, m.setNetwork("topobus"));
        Diagnostics d = new Diagnostics(m.masterNumber());
        assertEquals(0, d.getHotSwapRescanCount());
        assertEquals(0, SimControl.control("cable %d 3 4 down", m.masterNumber()));
        long before = System.currentTimeMillis();
        // A successful rescan returns 0.
        assertEquals(0, d.hotSwapRebuild());
        // With the cable from slave 3 to slave 4 down, only bit 0 stays set in slave 3's open-port
        // mask.
        assertEquals(0x01, m.getSlave(3).activePorts());          // the rescan read the ports again

        assertEquals(0, SimControl.control("link %d primary down", m.masterNumber()));
        assertEquals(-21, d.hotSwapRebuild());                   // no slave answers
        // Both rescans are counted, the failed one too, and the result and time of the last one
        // are kept.
        assertEquals(2, d.getHotSwapRescanCount());
        assertEquals(-21, d.getLastHotSwapRescanResult());
        assertTrue(d.getLastHotSwapRescanTimeMs() >= before);
    }
}
