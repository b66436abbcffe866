/*
 * Drives a drive's startup-parameter queue on a master that BSim binds to adapter b1, and checks
 * that each record lands only on the state transition it names. Records enter in two ways: through
 * the Java StartupParameterList, whose apply rebuilds the native queue, or by replacing the native
 * snapshot, which only succeeds while its generation and revision still match. Tests read object
 * 0x2000:0, 0x1C12:0 or a register before and after setState to see when a write took effect.
 * JUnit creates a fresh master per test method, and close releases it after each one.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.CalnovexCore;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.utils.StartupConfigurationVerifier;
import com.sun.jna.ptr.LongByReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Startup parameters of the DRIVE on adapter b1, applied on the transition they name. */
class StartupTest {
    private final EtherCATMaster master = EtherCATMaster.create();

    @AfterEach
    void close() {
        master.close();
    }

    /**
     * Slave 0 of the bound list, valid only after BSim.up has bound b1 inside the test.
     */
    private Slave drive() {
        return master.slaves().get(0);
    }

    /**
     * Builds a native record holding a two-byte value, in BSim.le's byte order, in the first two
     * bytes of Data, with DataLen 2. Index and priority are narrowed to short and transition to
     * byte, so out-of-range values wrap. Example: param(0x2000, 0x0042, 4, 0) writes 0x0042 to
     * 0x2000 on transition 4, which the first test shows firing on the SAFE_OP to PRE_OP step.
     */
    private static CalnovexCore.StartupParam param(int index, int value, int transition, int priority) {
        CalnovexCore.StartupParam p = new CalnovexCore.StartupParam();
        p.Index = (short) index;
        System.arraycopy(BSim.le(value, 2), 0, p.Data, 0, 2);
        p.DataLen = 2;
        p.Transition = (byte) transition;
        p.Priority = (short) priority;
        return p;
    }

    @Test
    void parametersAreAppliedOnTheirTransition() {
        BSim.up(master, "b1", EcState.PRE_OP);
        Startup.StartupParameterList list = drive().startupParameters();
        // The bytes {0x11, 0x22} later read back as 0x2211, so the data goes out little-endian.
        // The write is only queued, so 0x2000 still holds 0x1234 until the PRE_OP to SAFE_OP
        // transition.
        assertTrue(list.addParameter((short) 0x2000, (byte) 0, new byte[] {0x11, 0x22}, "PS", 10, false));
        EtherCATMaster.StartupSnapshot snap = master.readStartupSnapshot((short) 1);
        assertEquals(1, snap.params.length);
        assertEquals(0x2000, snap.params[0].Index);
        assertEquals(0x1234, drive().coe().sdoReadUInt16((short) 0x2000, (byte) 0).value);
        assertTrue(drive().setState(EcState.SAFE_OP));
        assertEquals(0x2211, drive().coe().sdoReadUInt16((short) 0x2000, (byte) 0).value);
        assertTrue(StartupConfigurationVerifier.verify(drive(), list).passed);

        // Receives the revision the native side assigns when a replace succeeds.
        LongByReference revision = new LongByReference();
        CalnovexCore.StartupParam[] replacement = {param(0x2000, 0x0042, 4, 0)};
        // The swap succeeds because generation and revision still match the snapshot read above.
        assertTrue(master.replaceStartupSnapshot((short) 1, replacement, snap.generation, snap.revision, revision));
        // The revision held in snap is stale after the first swap, so the same call is refused.
        assertFalse(master.replaceStartupSnapshot((short) 1, replacement, snap.generation, snap.revision, revision));
        assertTrue(drive().setState(EcState.PRE_OP));
        // The replacement used transition 4, so the step from SAFE_OP back to PRE_OP applied it.
        assertEquals(0x0042, drive().coe().sdoReadUInt16((short) 0x2000, (byte) 0).value);
    }

    @Test
    void aChangedListIsSentWholeOnApply() {
        BSim.up(master, "b1", EcState.PRE_OP);
        Startup.StartupParameterList list = drive().startupParameters();
        assertTrue(list.addParameter((short) 0x2000, (byte) 0, new byte[] {0x11, 0x22}, "PS", 10, false));
        assertTrue(list.addParameter((short) 0x2004, (byte) 1, new byte[] {0x03, 0x00}, "PS", 10, false));
        // replacing an entry makes apply rebuild the native queue from the whole list
        assertTrue(list.addParameter((short) 0x2000, (byte) 0, new byte[] {0x33, 0x44}, "PS", 10, false));
        // The snapshot then holds two records, not three, because the second add for 0x2000:0
        // replaced the first.
        assertTrue(list.apply(drive(), "PS", null));
        assertEquals(2, master.readStartupSnapshot((short) 1).params.length);
        assertTrue(drive().setState(EcState.SAFE_OP));
        // Only the replacing bytes {0x33, 0x44} reach the drive, and they read back as 0x4433.
        assertEquals(0x4433, drive().coe().sdoReadUInt16((short) 0x2000, (byte) 0).value);
        assertEquals((short) 3, drive().coe().sdoReadInt16((short) 0x2004, (byte) 1).value);
    }

    @Test
    void parametersRunInPriorityOrderAndAFailingOneRefusesTheTransition() {
        BSim.up(master, "b1", EcState.PRE_OP);
        LongByReference revision = new LongByReference();
        EtherCATMaster.StartupSnapshot snap = master.readStartupSnapshot((short) 1);
        // Both records write 0x2000 on transition 1. Priority 1 runs before priority 2, so the
        // final value is 0x0002, from the priority-2 record.
        CalnovexCore.StartupParam[] plan = {param(0x2000, 0x0002, 1, 2), param(0x2000, 0x0001, 1, 1)};
        assertTrue(master.replaceStartupSnapshot((short) 1, plan, snap.generation, snap.revision, revision));
        assertTrue(drive().setState(EcState.SAFE_OP));
        assertEquals(0x0002, drive().coe().sdoReadUInt16((short) 0x2000, (byte) 0).value);

        assertTrue(drive().setState(EcState.PRE_OP));
        // Returns 0 and empties the queue, so the next add is the only record left.
        assertEquals(0, master.clearAllStartupParameters());
        // Four zero bytes to 0x2002 on PS; the drive refuses this write.
        assertTrue(drive().startupParameters().addParameter((short) 0x2002, (byte) 0, new byte[4], "PS", 0, false));
        // One failing record refuses the whole transition, so the slave stays in PRE_OP.
        assertFalse(drive().setState(EcState.SAFE_OP));
        assertEquals(EcState.PRE_OP, drive().state());
    }

    @Test
    void aRegisterWriteGoesToItsRegisterAddress() {
        BSim.up(master, "b1", EcState.PRE_OP);
        Startup.StartupParameter p = new Startup.StartupParameter();
        p.IsRegisterWrite = true;
        p.RegisterAddress = 0x0F80;
        p.Data = new byte[] {0x5A};
        // A register record carries no CoE index; its address and one data byte go to the slave's
        // register space on PS.
        p.transition("PS");
        drive().startupParameters().add(p);
        assertTrue(drive().setState(EcState.SAFE_OP));
        assertEquals(0x5A, drive().readRegister(0x0F80, 1)[0]);
    }

    @Test
    void autoConfigurationQueuesTheDeclaredPdoAssignment() {
        BSim.up(master, "b1", EcState.PRE_OP);
        // Returns 2 and queues the drive's declared PDO assignment as six native records tagged
        // with source flag 1.
        assertEquals(2, master.autoConfigureSM((short) 1));
        EtherCATMaster.StartupSnapshot snap = master.readStartupSnapshot((short) 1);
        assertEquals(6, snap.params.length);
        assertEquals(1, snap.sourceFlags);
        assertFalse(master.slaves().get(1).configureFromEsi());   // IO401 declares no PDOs

        // applied at once for PS, the sync manager 2 records only when SM 2 is named
        assertTrue(drive().coe().sdoWrite((short) 0x1C12, (byte) 0, new byte[] {0}).ok);
        // With transition 1 and sync manager 3, three records are applied at once, but 0x1C12:0
        // keeps the 0 just written. Naming 2 also applies three records and sets it to 1.
        assertEquals(3, master.applyStartupParametersAll((byte) 3, (byte) 1));
        assertEquals(0, drive().coe().sdoReadUInt8((short) 0x1C12, (byte) 0).value);
        assertEquals(3, master.applyStartupParametersAll((byte) 2, (byte) 1));
        assertEquals(1, drive().coe().sdoReadUInt8((short) 0x1C12, (byte) 0).value);
        assertTrue(drive().setState(EcState.SAFE_OP));
        // Once in SAFE_OP, the assigned PDOs give the drive six output bytes.
        assertEquals(6, drive().obytes());
    }
}
