/*
 * Checks Vendor-specific over EtherCAT mailbox traffic on slave 1 of adapter e0. Each message or
 * raw frame sent comes back through receive and also reaches registered notification listeners.
 * The listener is keyed by master number: starting it twice is harmless, and stopAllListeners
 * silences it while queued messages stay readable. open binds the adapter and raises the bus to
 * PRE_OP before taking the VoE handle, and close stops the listener before closing the master.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class VoETest {

    private EtherCATMaster master;
    private VoE voe;

    @BeforeEach
    void open() {
        master = EtherCATMaster.create();
        // e0 carries two slaves, and the bus is raised to PRE_OP before any VoE call.
        assertEquals(2, master.setNetwork("e0"));
        assertTrue(master.setState(EcState.PRE_OP));
        voe = master.getSlave(1).voe();
    }

    @AfterEach
    void close() {
        // The listener is tied to this master's number, so it is stopped while the master still
        // exists.
        voe.stopNotificationListener();
        master.close();
    }

    @Test
    void messagesAndRawFramesLoopBackAndNotify() {
        List<VoE.VoENotificationEventArgs> seen = new CopyOnWriteArrayList<>();
        assertTrue(voe.startNotificationListener());
        // The listener is added after start; each message received then produces one event, in
        // arrival order.
        voe.addNotificationListener(seen::add);

        assertTrue(voe.send(0xE99, (short) 0x0102, new byte[] {1, 2, 3}));
        // Waits up to 100 for the looped-back reply; vendor id, type and payload come back
        // unchanged.
        VoE.VoEResponse r = voe.receive(100);
        assertEquals(0xE99, r.VendorId);
        assertEquals(0x0102, r.VendorType);
        assertArrayEquals(new byte[] {1, 2, 3}, r.Data);

        // Builds the full frame including the VoE header; receiveRaw returns exactly the same
        // bytes, header and all.
        byte[] frame = voe.buildVoEFrame(0xE99, (short) 7, new byte[] {4});
        assertTrue(voe.sendRaw(frame));
        assertArrayEquals(frame, voe.receiveRaw(100));

        // One event for send and one for sendRaw; the raw frame's event carries its vendor type,
        // 7.
        assertEquals(2, seen.size());
        assertEquals(1, seen.get(0).slaveIndex);
        assertArrayEquals(new byte[] {1, 2, 3}, seen.get(0).data);
        assertEquals(7, seen.get(1).vendorType);
    }

    @Test
    void aRestartedListenerNotifiesOnce() {
        List<VoE.VoENotificationEventArgs> seen = new CopyOnWriteArrayList<>();
        assertTrue(voe.startNotificationListener());
        // The second start returns true without adding a second listener, so one send yields one
        // event.
        assertTrue(voe.startNotificationListener());
        voe.addNotificationListener(seen::add);
        assertTrue(voe.send(0xE99, (short) 1, new byte[] {1}));
        assertEquals(1, seen.size());
    }

    @Test
    void emptyQueueTimesOutAndStoppedListenerStaysSilent() {
        // Nothing is queued, so receive returns null after 20 and records TIMEOUT as the last
        // status.
        assertNull(voe.receive(20));
        assertEquals(MailboxStatus.TIMEOUT, voe.getLastStatus());
        assertFalse(voe.sendRaw(new byte[] {1, 2, 3}));    // shorter than the VoE header

        List<VoE.VoENotificationEventArgs> seen = new CopyOnWriteArrayList<>();
        assertTrue(voe.startNotificationListener());
        voe.addNotificationListener(seen::add);
        // Stops every listener of this master's number, including the one just started.
        VoE.stopAllListeners(master.masterNumber());
        assertFalse(VoE.isListenerRunning(master.masterNumber()));
        assertTrue(voe.send(1, (short) 1, new byte[] {1}));
        assertTrue(seen.isEmpty());
        // The message is still queued for receive even though no event fired.
        assertNotNull(voe.receive(20));
    }
}
