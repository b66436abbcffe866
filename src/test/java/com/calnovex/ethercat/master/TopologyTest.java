/*
 * Checks the topology the master builds for the simulated segment "topobus", and the ring/branch
 * analysis computed from each slave's port data. The helper in() packs one slave's number,
 * active-port mask, entry port, parent and parent port into the native input structure.
 * fromSlaves() rebuilds that input from m.topology() and each slave's parent port, so
 * computeRingBranchEx sees exactly what the master scanned. The tests cover the plain segment, a
 * ring closed through the redundant adapter "topobusr" that is rescanned after a cable goes down,
 * and rejection of inconsistent input lists.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.slave.Slave;
import com.calnovex.ethercat.slave.SlaveTopology;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Segment topobus: coupler 1, E-bus terminal 2 on its port 3, coupler 3 on its port 1, drive 4 after 3. */
class TopologyTest {

    /**
     * Created fresh before each test and closed after it, so no adapter binding carries over
     * between tests.
     */
    private EtherCATMaster m;

    @BeforeEach
    void open() {
        m = EtherCATMaster.create();
    }

    @AfterEach
    void close() {
        m.close();
    }

    /**
     * Narrows the arguments to the structure's short and byte fields. Values outside those ranges
     * would wrap, but every caller passes small numbers.
     */
    private static CalnovexCore.TopoRingSlaveIn in(int num, int ap, int entry, int parent, int parentPort) {
        CalnovexCore.TopoRingSlaveIn s = new CalnovexCore.TopoRingSlaveIn();
        s.slave_num = (short) num;
        s.phys_ap = (byte) ap;
        s.entry_port = (byte) entry;
        s.parent = (short) parent;
        s.parent_port = (byte) parentPort;
        return s;
    }

    /** The ring/branch input as the master's slaves report it. */
    private List<CalnovexCore.TopoRingSlaveIn> fromSlaves() {
        List<CalnovexCore.TopoRingSlaveIn> list = new ArrayList<>();
        // Follows the order in which topology() returns nodes. The parent port comes from the
        // Slave looked up by the node's index, not from the node itself.
        for (CalnovexCore.TopologyNode n : m.topology()) {
            Slave s = m.getSlave(n.SlaveIndex);
            list.add(in(n.SlaveIndex, n.ActivePorts, n.EntryPort, n.ParentIndex, s.parentPort()));
        }
        return list;
    }

    @Test
    void topologyOfTheSegment() {
        assertEquals(4, m.setNetwork("topobus"));
        List<CalnovexCore.TopologyNode> nodes = m.topology();
        assertEquals(4, nodes.size());
        int[] parents = nodes.stream().mapToInt(n -> n.ParentIndex).toArray();
        // A parent of 0 means the slave hangs directly on the master. This gives slave 1 as the
        // root, slaves 2 and 3 under slave 1, and slave 4 under slave 3, as the class comment
        // describes.
        assertArrayEquals(new int[]{0, 1, 1, 3}, parents);
        assertEquals(List.of(1), m.topologyRoots());
        assertEquals(List.of(2, 3), m.topologyChildren(1));

        SlaveTopology t2 = m.getSlave(2).topology();
        assertEquals(3, t2.parentPort());
        // Masking with 0xFFFF compares the station address as an unsigned 16-bit value, so a
        // sign-extended result would still match 0x1000.
        assertEquals(0x1000, t2.parentStation() & 0xFFFF);
        assertEquals(0x0A, t2.physicalType());
        assertEquals(0x0B, m.getSlave(1).activePorts());      // ports 0, 1 and 3
        assertEquals(3, m.getSlave(1).topologyType());         // a fork
        assertEquals(1, m.getSlave(4).linkCount());            // the end of the line
        assertEquals(1, m.getSlave(4).p1FoldbackOnly());
        assertEquals(3, m.slaveTopology().count());            // the E-bus terminal is not counted

        CalnovexCore.TopoRingBranchOut2 out = m.computeRingBranchEx(fromSlaves());
        assertEquals(4, out.total_count);
        assertEquals(3, out.ring_count);                       // 1, 3, 4
        assertEquals(1, out.branch_count);                     // the terminal
        assertEquals(0, out.closure_slave_num);
        assertEquals(CalnovexCore.TopoRingBranchOut2.CHAIN_FORM_FOLDBACK, out.chain_form);
        assertEquals(1, m.topoP1FoldbackMode());
        assertEquals(4, m.topoMeasuredRingCount());
    }

    @Test
    void ringClosesThroughTheRedundantAdapterAndARescanSeesABrokenCable() {
        assertEquals(4, m.setNetwork("topobus", "topobusr"));
        assertEquals(0x03, m.getSlave(4).activePorts());       // port 1 goes to the redundant adapter
        CalnovexCore.TopoRingBranchOut2 out = m.computeRingBranchEx(fromSlaves());
        assertEquals(4, out.closure_slave_num);
        assertEquals(3, out.mode);                             // a ring with a branch
        assertEquals(CalnovexCore.TopoRingBranchOut2.CHAIN_FORM_LINEAR, out.chain_form);
        assertEquals(0, m.topoP1FoldbackMode());

        // The command, formatted with this master's number, brings down the cable between slaves 3
        // and 4. A return of 0 is success.
        assertEquals(0, SimControl.control("cable %d 3 4 down", m.masterNumber()));
        assertEquals(0x03, m.getSlave(3).activePorts());       // until the next scan
        // A rescan is needed because port states are refreshed only by a topology scan, as the
        // check just above shows.
        m.rebuildTopology();
        // After the break, slave 3 keeps only port 0 (0x01), and slave 4 is seen only on port 1
        // (0x02).
        assertEquals(0x01, m.getSlave(3).activePorts());
        assertEquals(0x02, m.getSlave(4).activePorts());       // reached from the redundant side
        assertEquals(1, m.topoP1FoldbackMode());
        assertEquals(3, m.topoMeasuredRingCount());
        assertEquals(4, m.topoP1FullWkc());
        assertEquals(0xFFFE, m.topoP1RingEndAdp());            // slave 3, the primary side's last
    }

    @Test
    void ringBranchRefusesInconsistentInput() {
        assertEquals(4, m.setNetwork("topobus"));
        // Each list breaks exactly one rule, named in its trailing comment. The active-port value
        // 11 is 0x0B (ports 0, 1 and 3), so in the fifth list slaves 2 and 3 both claim port 3 of
        // slave 1.
        List<List<CalnovexCore.TopoRingSlaveIn>> bad = List.of(
                List.of(in(1, 3, 0, 0, 0), in(1, 1, 0, 1, 1)),                      // same number twice
                List.of(in(1, 3, 0, 0, 0), in(2, 1, 0, 7, 1)),                      // unknown parent
                List.of(in(1, 1, 0, 0, 0), in(2, 1, 0, 0, 0)),                      // two on the master
                List.of(in(1, 3, 0, 0, 0), in(2, 3, 0, 3, 1), in(3, 3, 0, 2, 1)),   // 2 and 3 loop
                List.of(in(1, 11, 0, 0, 0), in(2, 1, 0, 1, 3), in(3, 1, 0, 1, 3)),  // one port, two slaves
                List.of(in(1, 3, 0, 0, 0), in(2, 1, 0, 1, 0)));                     // on the entry port
        // Passing list.toString() as the assertion message identifies which bad list failed to
        // throw.
        for (List<CalnovexCore.TopoRingSlaveIn> list : bad)
            assertThrows(IllegalStateException.class, () -> m.computeRingBranchEx(list), list.toString());

        // A single slave with only port 0 active and no parent gives one ring member and mode 0.
        // This uses the plain computeRingBranch, whose result type is TopoRingBranchOut rather
        // than TopoRingBranchOut2.
        CalnovexCore.TopoRingBranchOut line = m.computeRingBranch(List.of(in(7, 1, 0, 0, 0)));
        assertEquals(1, line.ring_count);
        assertEquals(0, line.mode);
        CalnovexCore.TopoRingBranchOut2 reversed = m.computeRingBranchEx(
                List.of(in(1, 3, 1, 0, 0), in(2, 3, 0, 1, 0)));                      // 1 enters on port 1, goes on at 0
        // Even with the swapped entry and exit ports, both slaves count as ring members, and slave
        // 2 closes the ring.
        assertEquals(2, reversed.ring_count);
        assertEquals(2, reversed.closure_slave_num);
    }
}
