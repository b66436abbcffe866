/*
 * Checks how state-change, emergency and SDO-error events are delivered to listeners on the master
 * and on its slaves. Events are triggered by setState calls and by SimControl "emcy" commands on
 * adapters evbus and evbus2. The tests cover which listeners hear which events, the order in which
 * they hear them, isolation between masters even when a master number is reused, duplicate and
 * null subscriptions, and behaviour after close. Every master made through master() is closed
 * after each test.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.slave.CoE;
import com.calnovex.ethercat.slave.Slave;
import com.calnovex.ethercat.slave.SlaveEvents;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** State-change, emergency and SDO-error events of the masters on adapters evbus and evbus2 (segment-ev.txt). */
class MasterEventsTest {

    private final List<EtherCATMaster> masters = new ArrayList<>();

    /**
     * Each master is bound to the adapter and recorded so closeMasters() releases it, even when a
     * test fails.
     */
    private EtherCATMaster master(String adapter) {
        EtherCATMaster m = EtherCATMaster.create();
        masters.add(m);
        assertTrue(m.setNetwork(adapter) > 0);
        return m;
    }

    /**
     * Makes the simulated slave send an emergency; the rest holds the code, the register and
     * optional data bytes.
     */
    private static void emcy(EtherCATMaster m, int slave, String rest) {
        assertEquals(0, SimControl.control("emcy " + m.MasterIndex + " " + slave + " " + rest));
    }

    @AfterEach
    void closeMasters() {
        masters.forEach(EtherCATMaster::close);
    }

    @Test
    void stateChangesAndEmergenciesReachMasterAndSlaveListeners() {
        EtherCATMaster m = master("evbus");
        // Thread-safe lists, since listeners append to them while events are delivered.
        List<String> masterLevel = new CopyOnWriteArrayList<>();
        List<String> slaveLevel = new CopyOnWriteArrayList<>();
        List<String> drive = new CopyOnWriteArrayList<>();
        List<String> dio = new CopyOnWriteArrayList<>();
        m.events().addStateChangedListener((from, to) -> masterLevel.add(from + ">" + to));
        m.events().addSlaveStateChangedListener((mi, s, from, to) -> slaveLevel.add(mi + "/" + s + ":" + from + ">" + to));
        SlaveEvents driveEvents = m.getSlave(3).events();
        driveEvents.addStateChangedListener((from, to) -> drive.add(from + ">" + to));
        driveEvents.addEmergencyListener((code, b, reg, w1, w2) ->
                drive.add(String.format("emcy %04X %02X %d %04X %04X", code, reg, b, w1, w2)));
        m.getSlave(2).events().addStateChangedListener((from, to) -> dio.add(from + ">" + to));
        m.getSlave(2).events().addEmergencyListener((code, reg, b, w1, w2) -> dio.add("emcy"));

        assertTrue(m.setState(EcState.PRE_OP));
        assertEquals(List.of("INIT>PRE_OP"), masterLevel);
        int mi = m.MasterIndex;
        // Compared as a set because the order of the slave events is not fixed; the size check
        // rules out duplicates.
        assertEquals(Set.of(mi + "/1:INIT>PRE_OP", mi + "/2:INIT>PRE_OP", mi + "/3:INIT>PRE_OP", mi + "/4:INIT>PRE_OP"),
                Set.copyOf(slaveLevel));
        assertEquals(4, slaveLevel.size());
        assertEquals(List.of("INIT>PRE_OP"), drive);

        // one slave moves on: the master stays at its lowest slave, and only the drive's listeners hear of it
        assertTrue(m.getSlave(3).setState(EcState.SAFE_OP));
        assertEquals(List.of("INIT>PRE_OP", "PRE_OP>SAFE_OP"), drive);
        assertEquals(List.of("INIT>PRE_OP"), dio);
        assertEquals(List.of("INIT>PRE_OP"), masterLevel);

        emcy(m, 3, "0x8130 0x11 1 2 3 4 5");
        // Traced through the drive's listener: its second parameter receives 0x11 and its third
        // receives 1, and the byte pairs 2 3 and 4 5 arrive as the words 0x0302 and 0x0504, low
        // byte first.
        assertEquals("emcy 8130 11 1 0302 0504", drive.get(2));
        assertEquals(List.of("INIT>PRE_OP"), dio);
    }

    @Test
    void listenersSeeTheNewStateAndAFailingListenerStopsNoOther() {
        EtherCATMaster m = master("evbus");
        Slave drive = m.getSlave(3);
        List<String> seen = new CopyOnWriteArrayList<>();
        // The throwing listeners are added first, so the check below proves that the listeners
        // added after them still run.
        m.events().addStateChangedListener((from, to) -> { throw new IllegalStateException("master listener"); });
        m.events().addStateChangedListener((from, to) -> seen.add("master " + to + " reads " + m.state()));
        m.events().addEmergencyEventListener((mi, s, code, reg, b, w1, w2) -> { throw new IllegalStateException("emcy"); });
        drive.events().addStateChangedListener((from, to) -> { throw new IllegalStateException("slave listener"); });
        drive.events().addStateChangedListener((from, to) -> seen.add("drive " + to + " reads " + drive.state()));
        drive.events().addEmergencyListener((code, reg, b, w1, w2) -> seen.add(String.format("drive emcy %04X", code)));

        assertTrue(m.setState(EcState.PRE_OP));
        emcy(m, 3, "0xFF01 0x80");
        // The drive's listener runs before the master's, each already reads the new state, and the
        // emergency reaches the drive even though the master's emergency listener throws.
        assertEquals(List.of("drive PRE_OP reads PRE_OP", "master PRE_OP reads PRE_OP", "drive emcy FF01"), seen);
    }

    @Test
    void eventsReachOnlyTheMasterTheyCameFrom() {
        EtherCATMaster a = master("evbus");
        EtherCATMaster b = master("evbus2");
        List<String> heardByA = new CopyOnWriteArrayList<>();
        List<String> heardByB = new CopyOnWriteArrayList<>();
        a.events().addStateChangedListener((from, to) -> heardByA.add("state " + to));
        a.events().addSlaveStateChangedListener((mi, s, from, to) -> heardByA.add("slave " + s));
        a.events().addEmergencyEventListener((mi, s, code, reg, x, w1, w2) -> heardByA.add("emcy " + s));
        a.getSlave(1).events().addStateChangedListener((from, to) -> heardByA.add("slave 1 events"));
        a.registerStateChangeCallbackSync((mi, s, from, to) -> heardByA.add("raw " + s + ":" + from + ">" + to));
        b.events().addSlaveStateChangedListener((mi, s, from, to) -> heardByB.add(mi + "/" + s + ":" + to));
        b.registerEmergencyEventCallback((mi, s, code, reg, x, w1, w2) -> heardByB.add(String.format("raw emcy %d %04X", s, code)));

        assertTrue(b.setState(EcState.PRE_OP));
        emcy(b, 1, "0x5000 0x01");
        // B's master-level state listener was never added, so only its slave listener and its raw
        // emergency callback record anything.
        assertEquals(List.of(b.MasterIndex + "/1:PRE_OP", "raw emcy 1 5000"), heardByB);
        // None of A's listeners or callbacks hear events from master B.
        assertEquals(List.of(), heardByA);

        assertTrue(a.getSlave(2).setState(EcState.PRE_OP));
        // A single slave's change reaches A's slave-level listener and its raw callback, which
        // reports the states as 1>2, but not slave 1's listener or the master state listener.
        assertEquals(List.of("slave 2", "raw 2:1>2"), heardByA);

        // a closed master hears nothing from the master that takes its number next
        short number = a.MasterIndex;
        a.close();
        heardByA.clear();
        // The new master takes the closed master's number; A's old listeners must not come back
        // with it.
        EtherCATMaster c = EtherCATMaster.create(number);
        masters.add(c);
        assertEquals(4, c.setNetwork("evbus"));
        List<String> heardByC = new CopyOnWriteArrayList<>();
        c.events().addStateChangedListener((from, to) -> heardByC.add("state " + to));
        assertTrue(c.setState(EcState.PRE_OP));
        emcy(c, 1, "0x5000 0x01");
        assertEquals(List.of("state PRE_OP"), heardByC);
        assertEquals(List.of(), heardByA);
    }

    @Test
    void subscriptionRules() {
        EtherCATMaster m = master("evbus");
        MasterEvents events = m.events();
        SlaveEvents slaveEvents = m.getSlave(1).events();
        List<String> heard = new CopyOnWriteArrayList<>();
        MasterEvents.SlaveStateChangedListener once = (mi, s, from, to) -> heard.add("master " + s);
        SlaveEvents.StateChangedListener slaveOnce = (from, to) -> heard.add("slave " + to);
        events.addSlaveStateChangedListener(once);
        // Adding the same listener twice still delivers each event only once, as the two-entry
        // list below shows.
        events.addSlaveStateChangedListener(once);
        slaveEvents.addStateChangedListener(slaveOnce);
        slaveEvents.addStateChangedListener(slaveOnce);
        assertTrue(m.getSlave(1).setState(EcState.PRE_OP));
        assertEquals(List.of("master 1", "slave PRE_OP"), heard);

        events.removeSlaveStateChangedListener(once);
        slaveEvents.removeStateChangedListener(slaveOnce);
        assertTrue(m.getSlave(1).setState(EcState.INIT));
        // After removal, the change back to INIT adds nothing.
        assertEquals(2, heard.size());

        assertThrows(NullPointerException.class, () -> events.addStateChangedListener(null));
        assertThrows(NullPointerException.class, () -> slaveEvents.addEmergencyListener(null));

        // a closed master takes no new subscriptions, but lets go of old ones
        m.close();
        // After close, new subscriptions throw while removals still succeed, and events() itself
        // throws.
        assertThrows(IllegalStateException.class, () -> events.addEmergencyEventListener((a, b, c, d, e, f, g) -> { }));
        assertDoesNotThrow(() -> events.removeSlaveStateChangedListener(once));
        assertThrows(IllegalStateException.class, m::events);
    }

    @Test
    void failedSdoReachesTheSdoErrorListener() {
        EtherCATMaster m = master("evbus");
        assertTrue(m.setState(EcState.PRE_OP));
        List<SdoErrorEventArgs> errors = new CopyOnWriteArrayList<>();
        m.events().addSdoErrorListener(errors::add);
        CoE coe = m.getSlave(2).coe();

        // A read of a missing object and a write to a read-only entry each produce one event
        // carrying the slave index, index, subindex, direction and abort code.
        assertFalse(coe.sdoRead((short) 0x2345, (byte) 1).ok);
        assertFalse(coe.sdoWrite((short) 0x1018, (byte) 1, new byte[] {1, 0, 0, 0}).ok);
        assertEquals(2, errors.size());
        SdoErrorEventArgs read = errors.get(0);
        assertEquals(2, read.slaveIndex);
        assertEquals(0x2345, read.index);
        assertEquals(1, read.subIndex);
        assertFalse(read.isWrite);
        assertEquals(0x06020000L, read.abortCode);   // object does not exist
        assertTrue(errors.get(1).isWrite);
        assertEquals(0x06010002L, errors.get(1).abortCode);   // read-only entry
    }
}
