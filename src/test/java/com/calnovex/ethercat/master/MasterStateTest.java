/*
 * Tests master and slave state requests on a master freshly bound to a2bus for each test,
 * recording both kinds of state-change event as strings. The master listener formats its states as
 * numeric AL codes, so INIT to OP appears as "1>8". The slave listener is written as slave index,
 * colon, then state names. The tests check that one master request yields a single master event
 * but a slave event for each ESM step. They also check that illegal steps are refused and set an
 * error that an acknowledge clears, and that listeners have run by the time a request returns.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.slave.Slave;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class MasterStateTest {

    private EtherCATMaster m;
    private final List<String> masterChanges = new CopyOnWriteArrayList<>();
    private final List<String> slaveChanges = new CopyOnWriteArrayList<>();

    @BeforeEach
    void bind() {
        m = EtherCATMaster.create();
        assertEquals(3, m.setNetwork("a2bus"));
        // Master events use numeric state codes here, while slave events use state names.
        m.setStateChangedListener((from, to) -> masterChanges.add(from + ">" + to));
        m.events().addSlaveStateChangedListener((mi, s, from, to) -> slaveChanges.add(s + ":" + from + ">" + to));
    }

    @AfterEach
    void close() {
        m.close();
    }

    @Test
    void masterUpToOpAndBack() throws Exception {
        assertTrue(m.setState(EcState.OP));
        assertEquals(EcState.OP, m.state());
        for (Slave s : m.slaves()) assertEquals(EcState.OP, s.state());
        // A single INIT to OP request gives one master event, yet slave 2 reports all three
        // intermediate steps.
        assertEquals(List.of("1>8"), masterChanges);
        assertEquals(List.of("2:INIT>PRE_OP", "2:PRE_OP>SAFE_OP", "2:SAFE_OP>OP"),
                slaveChanges.stream().filter(c -> c.startsWith("2:")).toList());

        // The asynchronous request must complete with true within 5 s.
        assertTrue(m.setStateAsync(EcState.PRE_OP).get(5, TimeUnit.SECONDS));
        assertEquals(EcState.PRE_OP, m.state());
        assertTrue(m.setState(EcState.INIT));
        assertEquals(List.of("1>8", "8>2", "2>1"), masterChanges);
        assertEquals(EtherCATTypes.EcALState.NO_ERROR, m.errorCode());
    }

    @Test
    void closingAnotherMastersGateLeavesThisMastersStateChangesAlone() throws Exception {
        // The gate belongs to a different master index. While its task repeatedly asks m's slave 2
        // for PRE_OP for 200 ms, the gate is shut down, and no request may fail because of that.
        // The latch makes shutdown happen only once the loop is running.
        AsyncGate gate = new AsyncGate((short) (m.MasterIndex + 1));
        CountDownLatch running = new CountDownLatch(1);
        CompletableFuture<Integer> refused = gate.runExclusiveAsync("steps of m", () -> {
            running.countDown();
            int n = 0;
            for (long end = System.nanoTime() + 200_000_000L; System.nanoTime() < end; )
                if (!m.getSlave(2).setState(EcState.PRE_OP)) n++;
            return n;
        });
        running.await();
        gate.shutdown();
        assertEquals(0, refused.get(2, TimeUnit.SECONDS));
    }

    @Test
    void singleSlaveStepsAndIllegalRequest() {
        Slave s = m.getSlave(2);
        assertTrue(s.setState(EcState.PRE_OP));
        assertEquals(EcState.PRE_OP, s.state());
        assertEquals(EcState.INIT, m.state());   // the lowest slave state

        // PRE_OP -> OP skips SAFE_OP: refused, the slave stays with the error flag
        assertFalse(s.setState(EcState.OP));
        assertEquals(EcState.PRE_OP, s.state());
        // The refused step leaves the error code INVALID_STATE_CHANGE on the slave until
        // setErrorAck clears it.
        assertEquals(EtherCATTypes.EcALState.INVALID_STATE_CHANGE, s.errorCode());
        assertTrue(s.setErrorAck(true));
        assertEquals(EtherCATTypes.EcALState.NO_ERROR, s.errorCode());

        assertTrue(s.setState(EcState.SAFE_OP));
        assertEquals(List.of("2:INIT>PRE_OP", "2:PRE_OP>SAFE_OP"), slaveChanges);
        // A negative timeout is rejected as an argument error, not refused with false.
        assertThrows(IllegalArgumentException.class, () -> s.setState(EcState.OP, -1));
    }

    @Test
    void listenersHaveRunWhenTheCallReturnsWhileTheCycleRuns() {
        assertTrue(m.setState(EcState.OP));
        m.start();
        Slave s = m.getSlave(2);
        // Clearing before each of the 20000 alternating steps turns a late event into size 0 and a
        // duplicate into size 2, so each setState must return only after its one listener call.
        for (int i = 0; i < 20000; i++) {
            slaveChanges.clear();
            assertTrue(s.setState(i % 2 == 0 ? EcState.SAFE_OP : EcState.OP));
            assertEquals(1, slaveChanges.size(), "step " + i);
        }
    }

    @Test
    void stateFacade() {
        // The facade works on the master index alone, and its requests fire the same master
        // listener.
        State st = new State(m.MasterIndex);
        assertTrue(st.setState(EcState.PRE_OP));
        assertEquals(EcState.PRE_OP, st.getState());
        assertEquals(List.of("1>2"), masterChanges);
        // a plain AL request makes one ESM step: PRE_OP -> OP is refused
        assertFalse(st.setState(EcState.OP));
        assertEquals(EcState.PRE_OP, st.getState());

        // setStateSequence, unlike setState, walks through the intermediate states to reach OP and
        // later back down to INIT.
        assertTrue(st.setStateSequence(EcState.OP, 0));
        assertTrue(st.waitForState(EcState.OP, 100, 10));
        assertTrue(st.waitForSlaveState(3, EcState.OP, 100, 10));
        assertTrue(st.setStateSequence(EcState.INIT, 0));
        assertEquals(EcState.INIT, m.state());
    }
}
