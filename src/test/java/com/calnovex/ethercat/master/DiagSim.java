package com.calnovex.ethercat.master;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test side of the diagnostics area: the stand-in's simulation control and a master on adapter diag0. */
final class DiagSim {
    private DiagSim() {}

    /** "unplug <master> <slave>" / "replug <master> <slave>": 0, or -1 when the slave is not there to lose or find. */
    static int unplug(EtherCATMaster m, int slave) {
        return SimControl.control("unplug " + m.MasterIndex + " " + slave);
    }

    static int replug(EtherCATMaster m, int slave) {
        return SimControl.control("replug " + m.MasterIndex + " " + slave);
    }

    /** A master on the adapter, in the state (the process-data cycle runs from SAFE_OP on). */
    static EtherCATMaster up(String adapter, EcState state) {
        EtherCATMaster m = EtherCATMaster.create();
        assertTrue(m.setNetwork(adapter) > 0);
        assertTrue(m.setState(state));
        return m;
    }

    /** Waits up to two seconds for the condition. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean(), "condition not reached in 2 s");
    }

    /** Waits until the cycle has run a few more times than now. */
    static void cycles(EtherCATMaster m, int n) throws InterruptedException {
        long from = m.diagnostics().getCycleCount();
        await(() -> m.diagnostics().getCycleCount() >= from + n);
    }

    static void assertWkc(EtherCATMaster m, int actual, int expected) {
        assertEquals(actual, m.diagnostics().getWkcActualMirror());
        assertEquals(expected, m.diagnostics().getWkcExpectedMirror());
    }
}
