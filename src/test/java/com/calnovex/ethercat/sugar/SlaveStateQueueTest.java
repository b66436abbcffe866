/*
 * Checks a queue that, once attached to a master, collects each slave state change as an event
 * holding the master index, slave index, old state and new state. Events come out in the order the
 * changes were made, through timed, blocking and non-blocking reads, a stream and an iterator.
 * Closing the queue releases a reader waiting on it and stops further events from being added. A
 * full queue discards its oldest event.
 */
package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** SlaveStateQueue over the state changes of the slaves on adapter evbus (segment-ev.txt). */
class SlaveStateQueueTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own master,
     * which close() shuts down afterwards.
     */
    private final EtherCATMaster m = EtherCATMaster.create();

    @AfterEach
    void close() {
        m.close();
    }

    /**
     * Renders an event as masterIndex/slaveIndex:old>new, so a whole event compares as one string;
     * slave 3 going from INIT to PRE_OP gives m.MasterIndex + "/3:INIT>PRE_OP".
     */
    private static String text(SlaveStateQueue.StateChangeEvent e) {
        return e.masterIndex + "/" + e.slaveIndex + ":" + e.oldState + ">" + e.newState;
    }

    @Test
    void queueHandsOnStateChangesInOrderUntilClosed() throws Exception {
        // setNetwork reports 4 for evbus, and the tests address slaves 1 to 4.
        assertEquals(4, m.setNetwork("evbus"));
        SlaveStateQueue q = SlaveStateQueue.attach(m, 16);
        assertTrue(m.getSlave(3).setState(EcState.PRE_OP));
        assertTrue(m.getSlave(3).setState(EcState.SAFE_OP));
        // Two changes on slave 3 come out oldest first: the timed poll returns INIT>PRE_OP, take
        // returns PRE_OP>SAFE_OP, and pollNow then finds the queue empty and returns null instead
        // of waiting.
        assertEquals(m.MasterIndex + "/3:INIT>PRE_OP", text(q.poll(1, TimeUnit.SECONDS)));
        assertEquals(m.MasterIndex + "/3:PRE_OP>SAFE_OP", text(q.take()));
        assertNull(q.pollNow());

        assertTrue(m.getSlave(1).setState(EcState.PRE_OP));
        // limit(1) ends the stream after one event, so it does not wait for more.
        assertEquals(List.of(m.MasterIndex + "/1:INIT>PRE_OP"),
                q.streamUntilClosed().limit(1).map(SlaveStateQueueTest::text).toList());

        // close() ends the stream of a consumer waiting in it
        List<String> streamed = new CopyOnWriteArrayList<>();
        Thread consumer = new Thread(() -> q.streamUntilClosed().forEach(e -> streamed.add(text(e))));
        consumer.setDaemon(true);
        consumer.start();
        assertTrue(m.getSlave(2).setState(EcState.PRE_OP));
        // Waits up to about 2000 ms until the consumer has received slave 2's event and has left
        // RUNNABLE, that is, it is blocked waiting for the next event, so close() is tested
        // against a waiting reader.
        for (int i = 0; i < 2000 && (streamed.isEmpty() || consumer.getState() == Thread.State.RUNNABLE); i++) Thread.sleep(1);
        q.close();
        consumer.join(2000);
        assertFalse(consumer.isAlive());
        assertEquals(List.of(m.MasterIndex + "/2:INIT>PRE_OP"), streamed);
        assertEquals(0, q.size());
        // Once closed, the queue stays empty: slave 4's change is not added, and a new stream ends
        // at once with zero events.
        assertTrue(m.getSlave(4).setState(EcState.PRE_OP));
        assertEquals(0, q.size());
        assertEquals(0, q.streamUntilClosed().count());
    }

    @Test
    void closeEndsAnIteratorWaitingForTheNextEvent() throws Exception {
        assertEquals(4, m.setNetwork("evbus"));
        SlaveStateQueue q = SlaveStateQueue.attach(m, 4);
        StateChangeIterator it = new StateChangeIterator(q);
        assertTrue(m.getSlave(1).setState(EcState.PRE_OP));
        // One event is already queued, so hasNext returns without waiting.
        assertTrue(it.hasNext());
        assertEquals(m.MasterIndex + "/1:INIT>PRE_OP", text(it.next()));
        // This second hasNext has no event to find and waits; the 50 ms sleep lets the thread
        // reach that wait before close() must release it.
        Thread consumer = new Thread(it::hasNext);
        consumer.setDaemon(true);
        consumer.start();
        Thread.sleep(50);
        q.close();
        consumer.join(2000);
        assertFalse(consumer.isAlive());
    }

    @Test
    void aFullQueueDropsTheOldest() throws Exception {
        assertEquals(4, m.setNetwork("evbus"));
        try (SlaveStateQueue q = SlaveStateQueue.attach(m, 2); SlaveStateQueue dflt = SlaveStateQueue.attach(m, 0)) {
            assertTrue(m.getSlave(3).setState(EcState.PRE_OP));
            assertTrue(m.getSlave(3).setState(EcState.SAFE_OP));
            assertTrue(m.getSlave(3).setState(EcState.OP));
            // With capacity 2 and three changes, the first change (INIT>PRE_OP) is dropped and the
            // last two stay in order.
            assertEquals(2, q.size());
            assertEquals(m.MasterIndex + "/3:PRE_OP>SAFE_OP", text(q.pollNow()));
            assertEquals(m.MasterIndex + "/3:SAFE_OP>OP", text(q.pollNow()));
            assertEquals(3, dflt.size());   // a capacity of 0 stands for the default
        }
    }

    @Test
    void noQueueWithoutALiveMaster() {
        // attach rejects a null master with IllegalArgumentException and a closed master with
        // IllegalStateException. A queue attached before its master closed can still be closed
        // without error.
        assertThrows(IllegalArgumentException.class, () -> SlaveStateQueue.attach(null, 4));
        SlaveStateQueue q = SlaveStateQueue.attach(m, 4);
        m.close();
        assertThrows(IllegalStateException.class, () -> SlaveStateQueue.attach(m, 4));
        assertDoesNotThrow(q::close);
    }
}
