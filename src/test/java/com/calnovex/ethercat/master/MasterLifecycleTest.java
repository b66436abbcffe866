/*
 * Tests the master's life from creation through adapter binding, state requests and cycle control
 * to close, on the adapter a2bus, where three slaves are expected. Each test passes its masters
 * through keep, and the AfterEach hook closes every one of them. This matters because a bound
 * adapter makes a later setNetwork on it return -1, and several tests reuse a2bus. Several tests
 * end by binding a2bus again, which shows that closing, failed creation and failed one-step init
 * all release the adapter. Process-data cycles are counted by a listener and measured as
 * differences over short sleeps.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.internal.AsyncGate;
import com.calnovex.ethercat.utils.Xml;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class MasterLifecycleTest {

    /**
     * Holds every master made through keep so closeAll can close it. Masters that a test already
     * closed are closed here a second time.
     */
    private final List<EtherCATMaster> masters = new ArrayList<>();

    /**
     * Returns its argument, so a master can be created and registered inside one expression.
     */
    private EtherCATMaster keep(EtherCATMaster m) {
        masters.add(m);
        return m;
    }

    @AfterEach
    void closeAll() {
        masters.forEach(EtherCATMaster::close);
    }

    /** Counts process-data cycles for a while. */
    private static int cyclesDuring(AtomicInteger counter, long ms) throws InterruptedException {
        // Measures a difference, not a total, so cycles from earlier phases do not count: a
        // counter at 10 before a 60 ms sleep and at 25 after it gives 15.
        int before = counter.get();
        Thread.sleep(ms);
        return counter.get() - before;
    }

    @Test
    void createBindAndClose() {
        EtherCATMaster m = keep(EtherCATMaster.create());
        // setNetwork returns the number of slaves found, and binding alone leaves the master in
        // INIT.
        assertEquals(3, m.setNetwork("a2bus"));
        assertEquals(3, m.slaves().size());
        assertEquals(EcState.INIT, m.state());

        m.close();
        assertTrue(m.isDisposed());
        assertTrue(m.slaves().isEmpty());
        // Once closed, the master refuses to bind with an exception instead of returning -1.
        assertThrows(IllegalStateException.class, () -> m.setNetwork("a2bus"));
        // the adapter is free again
        assertEquals(3, keep(EtherCATMaster.create()).setNetwork("a2bus"));
    }

    @Test
    void createWithNumberTakesThatIndexOnce() {
        // An explicit index is reported back by masterNumber. Creating index 9 a second time
        // fails, and its message carries the init-failure text checked below. Index 0 is refused
        // too.
        EtherCATMaster m = keep(EtherCATMaster.create((short) 9));
        assertEquals(9, m.masterNumber());
        RuntimeException e = assertThrows(RuntimeException.class, () -> EtherCATMaster.create((short) 9));
        assertTrue(e.getMessage().contains("主站初始化失败"));
        assertThrows(RuntimeException.class, () -> EtherCATMaster.create((short) 0));
    }

    @Test
    void setNetworkFailsOnUnknownOrBusyAdapter() {
        EtherCATMaster m = keep(EtherCATMaster.create());
        // An unknown adapter gives -1, a nonzero last error and no slaves. An adapter already
        // bound by another master also gives -1.
        assertEquals(-1, m.setNetwork("a2nowhere"));
        assertNotEquals(0, m.getLastError());
        assertTrue(m.slaves().isEmpty());

        assertEquals(3, m.setNetwork("a2bus"));
        assertEquals(-1, keep(EtherCATMaster.create()).setNetwork("a2bus"));
    }

    @Test
    void createFromJsonStartsTheBus(@TempDir Path dir) throws Exception {
        // One-step init both binds and raises the state. A SAFE_OP request leaves the cycle
        // started, while the PRE_OP file below leaves it stopped.
        EtherCATMaster m = keep(EtherCATMaster.createFromJson("{\"adapter\":\"a2bus\",\"state\":\"SAFE_OP\"}"));
        assertTrue(m.isStarted());
        assertEquals(EcState.SAFE_OP, m.state());
        assertEquals(3, m.slaves().size());
        assertEquals(EcState.SAFE_OP, m.getSlave(3).state());
        assertEquals("a2bus", m.primaryNicName());
        // The adapter reports itself as unavailable while this master holds it.
        assertFalse(EtherCATMaster.isAdapterAvailable("a2bus"));
        m.close();
        assertTrue(m.isDisposed());

        Path json = dir.resolve("init.json");
        // The file variant also names a redundant adapter, which redundantNicName reads back.
        Files.writeString(json, "{\"adapter\":\"a2bus\",\"redundant\":\"a2ring\",\"state\":\"PRE_OP\"}");
        EtherCATMaster f = keep(EtherCATMaster.createFromJsonFile(json.toString()));
        assertEquals(EcState.PRE_OP, f.state());
        assertFalse(f.isStarted());
        assertEquals(3, f.slaves().size());
        assertEquals("a2ring", f.redundantNicName());
    }

    @Test
    void failedOneStepInitThrows(@TempDir Path dir) {
        // A JSON without an adapter fails with a message naming EcInit. An unknown adapter, an
        // unknown state name such as RUN and a missing file also throw.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> EtherCATMaster.createFromJson("{\"state\":\"OP\"}"));
        assertTrue(e.getMessage().contains("EcInit"));
        assertThrows(RuntimeException.class, () -> EtherCATMaster.createFromJson("{\"adapter\":\"a2nowhere\"}"));
        assertThrows(RuntimeException.class,
                () -> EtherCATMaster.createFromJson("{\"adapter\":\"a2bus\",\"state\":\"RUN\"}"));
        assertThrows(RuntimeException.class,
                () -> EtherCATMaster.createFromJsonFile(dir.resolve("missing.json").toString()));
        // nothing was left bound by the failures
        assertEquals(3, keep(EtherCATMaster.create()).setNetwork("a2bus"));
    }

    @Test
    void startStopAndShutDownTheCycle() throws Exception {
        EtherCATMaster m = keep(EtherCATMaster.create());
        AtomicInteger cycles = new AtomicInteger();
        m.setNetwork("a2bus");
        // The listener ignores its index argument and only counts calls.
        m.events().addProcessDataCyclicSyncListener(idx -> cycles.incrementAndGet());
        assertTrue(m.setState(EcState.OP));
        assertTrue(m.isStarted());
        // A 60 ms window must contain at least one cycle while the master is started.
        assertTrue(cyclesDuring(cycles, 60) > 0);

        m.stop();
        assertFalse(m.isStarted());
        // Zero increments over 40 ms show that stop halts the cycle and does not merely flag it.
        assertEquals(0, cyclesDuring(cycles, 40));
        // setState starts the stopped cycle again, also after start() and stop()
        assertTrue(m.setState(EcState.OP));
        assertTrue(m.isStarted());
        m.stop();
        m.start();
        assertTrue(m.isStarted());
        m.stop();
        // setState to OP restarts the cycle after start and stop, not just after the first stop.
        assertTrue(m.setState(EcState.OP));
        assertTrue(cyclesDuring(cycles, 60) > 0);

        m.safeStop();
        assertFalse(m.isStarted());
        assertEquals(0, cyclesDuring(cycles, 40));

        m.start();
        // The static safeStopAll and emergencyCleanup both stop this master's cycle, and close
        // does so too while the cycle is running.
        EtherCATMaster.safeStopAll();
        assertFalse(m.isStarted());
        assertEquals(0, cyclesDuring(cycles, 40));

        m.start();
        EtherCATMaster.emergencyCleanup();
        assertFalse(m.isStarted());
        assertEquals(0, cyclesDuring(cycles, 40));

        m.start();
        m.close();
        assertTrue(m.isDisposed());
        assertEquals(0, cyclesDuring(cycles, 40));
    }

    @Test
    void closeEndsOperationsQueuedBehindASlowOne() {
        EtherCATMaster m = keep(EtherCATMaster.create());
        // Occupies this master's gate with a 5 s task, so that the setStateAsync below queues
        // behind it. The 1 s limit on get proves that close cancels the queued future instead of
        // letting it run after the slow task.
        AsyncGate.forMaster(m.MasterIndex).runAsync("slow", () -> {
            try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
        });
        CompletableFuture<Boolean> queued = m.setStateAsync(EcState.PRE_OP);
        m.close();
        assertThrows(CancellationException.class, () -> queued.get(1, TimeUnit.SECONDS));
    }

    @Test
    void startWithoutNetworkIsRefused() {
        EtherCATMaster m = keep(EtherCATMaster.create());
        // Starting before any adapter is bound is ignored without an exception.
        m.start();
        assertFalse(m.isStarted());
    }

    @Test
    void masterConfigKnobsReadBack() {
        EtherCATMaster m = keep(EtherCATMaster.create());
        m.setNetwork("a2bus");
        MasterConfig c = m.config();
        assertEquals(1, c.frameRepeatCount());                 // a new master starts inside the ranges
        assertEquals(3, c.filterThreshold());
        assertEquals(100, c.processDataWatchdogMs());
        c.loopCycle(2000);
        assertEquals(2000, c.loopCycle());
        // The XML cycle time lands in the config object obtained earlier, so c reads live values:
        // 2000 is replaced by 500.
        Xml.MasterXMLConfiguration xc = new Xml.MasterXMLConfiguration();
        xc.cycleTimeUs = 500;
        assertTrue(Xml.ApplyXMLConfiguration(xc, m));
        assertEquals(500, c.loopCycle());   // microseconds, as loopCycle takes them
        c.highResolutionTimer(true);
        assertTrue(c.highResolutionTimer());
        c.highResolutionTimer(false);
        assertFalse(c.highResolutionTimer());
        assertEquals(0, c.timingMode());
        // useUdp returns true when the request is accepted, and useUdp() reads it back.
        assertTrue(c.isUdpAvailable());
        assertTrue(c.useUdp(true));
        assertTrue(c.useUdp());
        c.vlanId(100);
        assertEquals(100, c.vlanId());
        c.timeoutSafeOpToOp(1234);
        assertEquals(1234, c.timeoutSafeOpToOp());

        // Cores are numbered from zero, so the core count itself is out of range: with 4 cores, 0
        // to 3 are accepted and 4 is refused.
        assertTrue(m.setCpuAffinity(0));
        assertFalse(m.setCpuAffinity(EtherCATMaster.getAvailableCpuCores()));

        m.close();
        // After close, both a fresh config call and the config obtained earlier throw.
        assertThrows(IllegalStateException.class, m::config);
        assertThrows(IllegalStateException.class, c::loopCycle);
    }
}
