/*
 * Covers the convenience layer over the master. MasterBuilder binds adapters and raises the state,
 * MasterScope closes the master at the end of a try block, and MasterAsync runs binding, boot,
 * state changes and scans as futures. A failed build closes the partly built master, so its number
 * can be used again.
 */
package com.calnovex.ethercat.sugar;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class MasterSugarTest {

    @Test
    void builderBringsTheBusToOpAndScopeClosesIt() {
        // build binds a2bus with a2ring as the redundant adapter, raises the bus to OP and starts
        // process data.
        EtherCATMaster m = MasterBuilder.create().network("a2bus").redundant("a2ring")
                .targetState(EcState.OP).startPdoAfterOp().build();
        // resetToInitOnClose makes closing the scope also reset the bus to INIT; the master ends
        // disposed.
        try (MasterScope scope = MasterScope.of(m).resetToInitOnClose()) {
            assertSame(m, scope.master());
            assertEquals(3, m.slaves().size());
            assertEquals("a2ring", m.redundantNicName());
            assertEquals(EcState.OP, m.state());
            assertTrue(m.isStarted());
        }
        assertTrue(m.isDisposed());
        // After the scope closes, the adapter is free for another master.
        assertTrue(EtherCATMaster.isAdapterAvailable("a2bus"));
    }

    @Test
    void builderFailureClosesTheHalfBuiltMaster() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> MasterBuilder.create().network("a2nowhere").masterNumber((short) 11).build());
        // The message names the step that failed.
        assertTrue(e.getMessage().contains("setNetwork"));
        // master 11 was released, so the number is free again
        EtherCATMaster m = EtherCATMaster.create((short) 11);
        m.close();
        // build without a network throws NullPointerException.
        assertThrows(NullPointerException.class, () -> MasterBuilder.create().build());
    }

    @Test
    void asyncNetworkBootAndScan() throws Exception {
        EtherCATMaster m = EtherCATMaster.create();
        try {
            // Failure to bind comes back as false in the future, not as an exception.
            assertFalse(MasterAsync.setNetworkAsync(m, "a2nowhere", null).get(5, TimeUnit.SECONDS));
            // bootToOpAsync binds, raises to OP and starts process data in one call.
            assertTrue(MasterAsync.bootToOpAsync(m, "a2bus", null).get(5, TimeUnit.SECONDS));
            assertEquals(EcState.OP, m.state());
            assertTrue(m.isStarted());
            assertTrue(MasterAsync.setStateAsync(m, EcState.SAFE_OP).get(5, TimeUnit.SECONDS));
            assertEquals(EcState.SAFE_OP, m.state());
        } finally {
            m.close();
        }
        // scanAsync needs no master and still works after the master is closed; an unknown adapter
        // gives a negative count.
        assertEquals(3, MasterAsync.scanAsync("a2bus").get(5, TimeUnit.SECONDS));
        assertTrue(MasterAsync.scanAsync("a2nowhere").get(5, TimeUnit.SECONDS) < 0);
    }
}
