package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EcState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Soft realtime and the PDO thread's CPU: the stand-in applies no realtime scheduling. */
class SoftRealtimeTest {
    private EtherCATMaster m;

    @AfterEach
    void close() {
        if (m != null) m.close();
    }

    @Test
    void thePdoThreadRunsOnTheChosenCoreWithoutSoftRealtime() throws Exception {
        m = EtherCATMaster.create();
        assertTrue(m.setNetwork("diag0") > 0);
        int core = EtherCATMaster.getAvailableCpuCores() - 1;
        assertTrue(m.setCpuAffinity(core));
        assertEquals(-1, m.pdoThreadCpuEffectiveCore());   // no PDO thread yet
        assertTrue(m.setState(EcState.OP));
        DiagSim.await(() -> m.pdoThreadCpuEffectiveCore() == core);

        SoftRealtimeStatus st = m.applySoftRealtime();
        assertEquals(SoftRealtimeMode.UNSUPPORTED, st.mode);
        assertFalse(st.supported);
        assertFalse(st.appliedBySdk);
        assertEquals(core, st.pdoCore);
        assertFalse(st.reason.isEmpty());
        assertEquals(core, SoftRealtime.query().pdoCore);   // the master applied for last
        assertFalse(SoftRealtime.trySetThreadBasePriority(m.MasterIndex, 2));
        assertEquals(-1, SoftRealtime.enable().pdoCore);   // process-wide: no master, no PDO core
    }

}
