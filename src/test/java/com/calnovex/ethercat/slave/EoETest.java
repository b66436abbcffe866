/*
 * Exercises the EoE object of slave 1 on network e0 in PRE_OP. It covers the IP, subnet, gateway,
 * DNS and MAC settings, the MAC address filters, and frame sending, where a sent frame comes back
 * both through the receive hook and through the receive queue. open builds a fresh master and
 * takes the slave's EoE; close clears the receive hook before closing the master. The second test
 * covers a timed-out receive with its status and counter, and shows that a separately built EoE
 * for port 1 keeps its settings apart.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EoETest {

    private EtherCATMaster master;
    private EoE eoe;

    @BeforeEach
    void open() {
        master = EtherCATMaster.create();
        assertEquals(2, master.setNetwork("e0"));
        assertTrue(master.setState(EcState.PRE_OP));
        eoe = master.getSlave(1).eoe();
    }

    @AfterEach
    void close() {
        // The hook is cleared while the master it was registered through is still open.
        eoe.clearReceiveHook();
        master.close();
    }

    @Test
    void settingsAreKeptAndSentFrameComesBackThroughTheHook() {
        eoe.IP("192.168.10.20");
        eoe.subnet("255.255.255.0");
        eoe.gateway("192.168.10.1");
        eoe.DNS("192.168.10.2");
        eoe.MAC("02:00:00:00:0e:01");
        assertEquals("192.168.10.20", eoe.IP());
        assertEquals("255.255.255.0", eoe.subnet());
        assertEquals("192.168.10.1", eoe.gateway());
        assertEquals("192.168.10.2", eoe.DNS());
        // The MAC reads back with upper-case hex digits even though it was set in lower case.
        assertEquals("02:00:00:00:0E:01", eoe.MAC());
        // 276 is over 255, so the setter throws and the IP set earlier stays in place.
        assertThrows(IllegalArgumentException.class, () -> eoe.IP("192.168.10.276"));
        assertEquals("192.168.10.20", eoe.IP());

        byte[] a = {2, 0, 0, 0, 0, 1};
        byte[] b = {2, 0, 0, 0, 0, 2};
        assertTrue(eoe.addAddressFilter(a, 100));
        assertTrue(eoe.addAddressFilter(b, 100));
        // Removal takes the same address and value used to add it, so only b is left.
        assertTrue(eoe.removeAddressFilter(a, 100));
        List<byte[]> filters = eoe.getAddressFilters();
        assertEquals(1, filters.size());
        assertArrayEquals(b, filters.get(0));

        List<byte[]> hooked = new ArrayList<>();
        List<Short> from = new ArrayList<>();
        // The hook receives the id of the sending slave (1) and the frame bytes.
        assertTrue(eoe.setReceiveHook((slaveId, frame) -> { from.add(slaveId); hooked.add(frame); }));
        byte[] frame = new byte[60];
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) i;
        assertTrue(eoe.sendFrame(frame));
        assertEquals(List.of((short) 1), from);
        assertArrayEquals(frame, hooked.get(0));
        // The same frame is also queued, so receiveFrame returns it after the hook has seen it.
        assertArrayEquals(frame, eoe.receiveFrame(100));
    }

    @Test
    void emptyQueueTimesOutAndPortsKeepTheirOwnSettings() {
        long start = System.nanoTime();
        // With nothing queued, receiveFrame(30) waits at least 30 ms (30_000_000 ns) and then
        // returns null.
        assertNull(eoe.receiveFrame(30));
        assertTrue(System.nanoTime() - start >= 30_000_000L);
        assertEquals(MailboxStatus.TIMEOUT, eoe.getLastStatus());
        assertEquals(1, eoe.getStatistics().totalTimeout);

        eoe.IP("10.0.0.5");
        EoE port1 = new EoE(master.masterNumber(), (short) 1, (byte) 1);
        assertEquals("0.0.0.0", port1.IP());
        assertTrue(port1.getAddressFilters().isEmpty());
    }
}
