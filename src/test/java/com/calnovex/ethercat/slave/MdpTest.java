/*
 * Checks the modular device view of slave 2 on simulated adapter b1. BSim.up brings the bus to
 * PRE_OP. The MDP object from the slave then reports its configured module entries, the detected
 * module idents and a match count. The second test expects a device without module lists to give
 * null lists and a negative match result. Each test gets a fresh master from the field
 * initializer, and close releases it.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The modular device MODULES of adapter b1: slot 2 is configured 0x2002 but holds 0x2003. */
class MdpTest {
    private final EtherCATMaster master = EtherCATMaster.create();

    @AfterEach
    void close() {
        master.close();
    }

    @Test
    void configuredAndDetectedModulesAreCompared() {
        BSim.up(master, "b1", EcState.PRE_OP);
        assertTrue(master.slaves().get(2).hasMDP());
        MDP mdp = master.slaves().get(2).MDP();
        List<MDP.MdpSlotInfo> configured = mdp.configuredModules();
        assertEquals(3, configured.size());
        assertEquals(0x2002, configured.get(1).ModuleIdent);
        assertEquals(0x20, configured.get(1).ObjectDictionaryIndex);
        assertArrayEquals(new int[] {0x1001, 0x2003, 0x3003}, mdp.detectedModuleIdents());
        assertEquals(3, mdp.maxModuleCount());
        assertEquals(0, mdp.checkModuleMatch());

        // Writing 0x2003 into subindex 2 of 0xF030 makes the configured slot agree with the
        // detected one. The same mdp object then returns 1 where it returned 0 before, so
        // checkModuleMatch recomputes on each call instead of keeping its earlier result.
        assertTrue(master.slaves().get(2).coe().sdoWriteUInt32((short) 0xF030, (byte) 2, 0x2003).ok);
        assertEquals(1, mdp.checkModuleMatch());
    }

    @Test
    void aDeviceWithoutModuleListsIsUnknownRatherThanEmpty() {
        BSim.up(master, "b1", EcState.PRE_OP);
        assertFalse(master.slaves().get(0).hasMDP());
        MDP mdp = master.slaves().get(0).MDP();
        assertNull(mdp.configModuleIdents());
        assertNull(mdp.detectedModules());
        assertTrue(mdp.checkModuleMatch() < 0);
    }
}
