/*
 * Uses SoE through the default SoE handle of slave 1 on simulated network e0. Before each test,
 * open creates a master, binds two slaves and moves them to PRE_OP, and close releases it
 * afterwards. IDN values, names and units are read and written one element per call, with element
 * flags. Failures leave their error codes in getStatistics. Notification and emergency listeners
 * receive events from writes and from a SimControl injection.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class SoETest {

    private static final short VELOCITY = 0x0024;   // seeded in segment-e.txt
    private static final short AT_LIST = 0x0010;    // seeded without unit

    private EtherCATMaster master;
    private SoE soe;

    @BeforeEach
    void open() {
        master = EtherCATMaster.create();
        assertEquals(2, master.setNetwork("e0"));
        // The mailbox that carries SoE is open from PRE_OP on, so every test starts there.
        assertTrue(master.setState(EcState.PRE_OP));
        soe = master.getSlave(1).soe();
    }

    @AfterEach
    void close() {
        master.close();
    }

    @Test
    void idnValueNameAndUnitAreKeptAndListed() {
        assertArrayEquals(new byte[] {(byte) 0xE8, 3, 0, 0}, soe.read(VELOCITY));
        assertEquals("Velocity command value", soe.readName(VELOCITY));
        assertEquals("rpm", soe.readUnit(VELOCITY));
        assertTrue(soe.write(VELOCITY, new byte[] {(byte) 0xDC, 5, 0, 0}));
        assertArrayEquals(new byte[] {(byte) 0xDC, 5, 0, 0}, soe.read(VELOCITY));

        short gain = SoE.encodeIdn(false, (byte) 0, (short) 1);   // P-0-0001, new
        // The value write creates the new IDN. Only after it do the NAME and UNIT writes, each
        // with a single element flag, succeed.
        assertTrue(soe.write(gain, new byte[] {10, 0}));
        assertTrue(soe.write(gain, "Gain".getBytes(UTF_8), SoE.SoEElementFlags.NAME, 1));
        assertTrue(soe.write(gain, "%".getBytes(UTF_8), SoE.SoEElementFlags.UNIT, 1));
        assertEquals("Gain", soe.readName(gain));
        assertEquals("%", soe.readUnit(gain));

        // The new IDN is listed after the two seeded ones, and the seeded order stays as it was.
        assertEquals(List.of(AT_LIST, VELOCITY, gain), soe.getAvailableIDNs());
    }

    @Test
    void missingIdnsAndElementsFailWithTheirErrorCodes() {
        short absent = 0x0100;
        assertNull(soe.read(absent));
        // lastErrorCode keeps the code of the latest failure. It is 0x1001 for an IDN that does
        // not exist, and 0x4001 for a unit element the IDN was seeded without.
        assertEquals(0x1001, soe.getStatistics().lastErrorCode);
        assertNull(soe.readUnit(AT_LIST));
        assertEquals(0x4001, soe.getStatistics().lastErrorCode);
        // only a value write creates an IDN; one write carries exactly one element
        assertFalse(soe.write(absent, "Name".getBytes(UTF_8), SoE.SoEElementFlags.NAME, 1));
        assertFalse(soe.write(VELOCITY, new byte[] {1, 0, 0, 0},
                (byte) (SoE.SoEElementFlags.VALUE | SoE.SoEElementFlags.NAME), 1));
        // The rejected combined-flag write left the value unchanged, and the failed NAME write
        // created no IDN.
        assertArrayEquals(new byte[] {(byte) 0xE8, 3, 0, 0}, soe.read(VELOCITY));
        assertEquals(List.of(AT_LIST, VELOCITY), soe.getAvailableIDNs());
        assertEquals(3, soe.getStatistics().totalProtocolError);
        // each drive has its own IDNs
        assertTrue(new SoE(master.masterNumber(), (short) 1, (byte) 1).getAvailableIDNs().isEmpty());
    }

    @Test
    void notificationsAndEmergenciesReachTheListeners() throws InterruptedException {
        BlockingQueue<SoE.SoENotificationEventArgs> notes = new LinkedBlockingQueue<>();
        BlockingQueue<SoE.SoEEmergencyEventArgs> emergencies = new LinkedBlockingQueue<>();
        // Events are collected into blocking queues and awaited with poll timeouts, so the test
        // does not depend on when or where a listener runs.
        soe.addNotificationListener(notes::add);
        soe.addEmergencyListener(emergencies::add);

        assertTrue(soe.enableNotification(VELOCITY));   // S-0-0127 written without an element flag
        assertTrue(soe.write(VELOCITY, new byte[] {(byte) 0xDC, 5, 0, 0}));
        SoE.SoENotificationEventArgs note = notes.poll(2, TimeUnit.SECONDS);
        assertNotNull(note);
        assertEquals(VELOCITY, note.IDN);
        // OldValue holds the value from before the write, taken from the seeded data, and NewValue
        // holds the bytes just written.
        assertArrayEquals(new byte[] {(byte) 0xE8, 3, 0, 0}, note.OldValue);
        assertArrayEquals(new byte[] {(byte) 0xDC, 5, 0, 0}, note.NewValue);
        assertTrue(soe.write(AT_LIST, new byte[] {1, 0}));   // not enabled: no notification
        // A 100 ms wait with nothing received shows that a write to an IDN without notification
        // enabled raises no event.
        assertNull(notes.poll(100, TimeUnit.MILLISECONDS));

        // The SimControl command returns 0 when accepted, and the injected code 0x2718 reaches the
        // emergency listener as ErrorCode.
        assertEquals(0, SimControl.control("soe-emcy %d 1 0 0x2718", master.masterNumber()));
        SoE.SoEEmergencyEventArgs emergency = emergencies.poll(2, TimeUnit.SECONDS);
        assertNotNull(emergency);
        assertEquals(0x2718, emergency.ErrorCode);
    }
}
