/*
 * Checks stream and list helpers over the slaves of masters bound to evbus and evbus2. These
 * filter by state, vendor, name, identity, configured address and group, count by state, sort, and
 * snapshot identities. A null master, a closed one and one never bound all give empty results
 * rather than errors. SlaveIdentity tells apart matching a replacement device, exact identity, and
 * full equality, which also includes position and name.
 */
package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.Slave;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** MasterStreams, SlaveListExt and SlaveIdentity over the slaves of adapters evbus and evbus2 (segment-ev.txt). */
class MasterStreamsTest {

    /**
     * Every master created by master() is kept here so that closeMasters closes it after the test.
     */
    private final List<EtherCATMaster> masters = new ArrayList<>();

    /**
     * Null gives a master with no network; otherwise binding must find at least one slave.
     */
    private EtherCATMaster master(String adapter) {
        EtherCATMaster m = EtherCATMaster.create();
        masters.add(m);
        if (adapter != null) assertTrue(m.setNetwork(adapter) > 0);
        return m;
    }

    @AfterEach
    void closeMasters() {
        masters.forEach(EtherCATMaster::close);
    }

    private static List<String> names(Stream<Slave> slaves) {
        return slaves.map(Slave::name).toList();
    }

    private static List<Integer> numbers(List<Slave> slaves) {
        return slaves.stream().map(s -> (int) s.SlaveNum).toList();
    }

    @Test
    void streamsFindGroupAndCountTheBoundSlaves() {
        EtherCATMaster m = master("evbus");
        // Slave 4 moves to group 1; the other three stay in group 0.
        m.getSlave(4).group((byte) 1);
        assertTrue(m.getSlave(2).setState(EcState.PRE_OP));
        assertTrue(m.getSlave(3).setState(EcState.PRE_OP));

        assertEquals(List.of("EVDIO-A", "EVDRIVE"), names(MasterStreams.slavesInState(m, EcState.PRE_OP)));
        assertEquals(List.of("EVCOUPLER", "EVDIO-B"), names(MasterStreams.slavesNotInState(m, EcState.PRE_OP)));
        // Two slaves were raised to PRE-OP; the other two are still in INIT.
        assertEquals(Map.of(EcState.INIT, 2L, EcState.PRE_OP, 2L), MasterStreams.stateCounts(m));
        assertEquals(List.of("EVDIO-A", "EVDRIVE"), names(MasterStreams.slavesByVendor(m, 0xE99)));
        // slavesByName matches a substring, so both DIO slaves match, whereas findByName needs the
        // exact name.
        assertEquals(List.of("EVDIO-A", "EVDIO-B"), names(MasterStreams.slavesByName(m, "DIO")));
        assertEquals(3, MasterStreams.findByName(m, "EVDRIVE").orElseThrow().SlaveNum);
        assertTrue(MasterStreams.findByName(m, "EVDIO").isEmpty());   // exact names only
        assertEquals(4, MasterStreams.findByIdentity(m, 0x7, 0x1001).orElseThrow().SlaveNum);
        assertEquals(2, MasterStreams.findByConfigAddr(m, (short) 0x1001).orElseThrow().SlaveNum);
        // Keys come in slave-number order.
        assertEquals(List.of(1, 2, 3, 4), List.copyOf(MasterStreams.slavesAsMap(m).keySet()));
        Map<Byte, List<Slave>> groups = MasterStreams.slavesByGroup(m);
        assertEquals(List.of(1, 2, 3), numbers(groups.get((byte) 0)));
        assertEquals(List.of(4), numbers(groups.get((byte) 1)));
        // Slave 4 has vendor 0x7 and slaves 2 and 3 share 0xE99, so 4 sorts before them and 2
        // comes before 3 by index; slave 1 comes first.
        assertEquals(List.of(1, 4, 2, 3), numbers(SlaveListExt.sortedByVendorThenIndex(m)));

        assertEquals(2, SlaveListExt.countByState(m, EcState.PRE_OP));
        assertTrue(SlaveListExt.anyInState(m, EcState.PRE_OP));
        assertFalse(SlaveListExt.allInState(m, EcState.PRE_OP));
        // Once the master raises every slave, allInState holds and none remain in INIT.
        assertTrue(m.setState(EcState.PRE_OP));
        assertTrue(SlaveListExt.allInState(m, EcState.PRE_OP));
        assertFalse(SlaveListExt.anyInState(m, EcState.INIT));
    }

    @Test
    void noMasterAClosedOneOrAnEmptyBusGiveEmptyAnswers() {
        EtherCATMaster closed = master("evbus");
        closed.close();
        // Arrays.asList accepts the null element, which List.of would reject.
        for (EtherCATMaster m : Arrays.asList(null, closed, master(null))) {
            assertEquals(0, MasterStreams.slaves(m).count());
            assertTrue(MasterStreams.slavesAsMap(m).isEmpty());
            assertTrue(MasterStreams.stateCounts(m).isEmpty());
            assertTrue(MasterStreams.slaveOpt(m, 1).isEmpty());
            assertEquals(0, SlaveListExt.toArray(m).length);
            assertTrue(SlaveListExt.identities(m).isEmpty());
            // no network is not a network that is all in INIT
            assertFalse(SlaveListExt.allInState(m, EcState.INIT));
        }
    }

    @Test
    void identitiesMatchAReplacementByVendorProductAndNoOlderRevision() {
        List<SlaveIdentity> ids = SlaveListExt.identities(master("evbus"));
        assertEquals(4, ids.size());
        SlaveIdentity drive = ids.get(2);
        // 0x80000000 is kept as an unsigned long, not a negative int.
        assertEquals(0x80000000L, drive.revisionId());
        assertEquals("EVDRIVE", drive.name());

        // revisions compare unsigned: 0x80000000 is newer than 0x7FFFFFFF
        SlaveIdentity older = new SlaveIdentity(3, 0xE99, 0x2002, 0x7FFFFFFF, 3102, "EVDRIVE", "");
        // A device matches when vendor and product agree and its revision is not older, so the
        // older device does not match the newer one.
        assertTrue(drive.matchesIdentity(older));
        assertFalse(older.matchesIdentity(drive));
        // Different device kind, so no match.
        assertFalse(drive.matchesIdentity(ids.get(1)));

        // the same kind of device on the other bus: it matches, but it is not the same device
        SlaveIdentity other = SlaveIdentity.snapshot(master("evbus2").getSlave(1));
        assertTrue(other.matchesIdentity(ids.get(1)));
        // Same kind, so it matches, but equalsExact tells the two devices apart.
        assertFalse(other.equalsExact(ids.get(1)));
        // the same device seen at another position and under another name
        SlaveIdentity moved = new SlaveIdentity(7, 0xE99, 0x2002, 0x80000000L, 3102, "moved", "");
        // equalsExact ignores position and name; equals does not.
        assertTrue(drive.equalsExact(moved));
        assertNotEquals(drive, moved);
    }
}
