/*
 * Drives process data on simulated adapter b0 in three ways: through the per-slave PDO calls,
 * through the master's direct and batch calls, and through SlavePdo's raw image accessors. Single
 * reads and writes return a PdoIoStatus and fill one-element arrays. Batch writes return how many
 * items were written. The tests also cover image layout after a new PDO assignment, outputs
 * reaching the devices only in OP, image locking under mutex protection, group dividers and the
 * statistics counters. Each test creates its master in the field initializer, and close releases
 * it.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EtherCATTypes;
import com.calnovex.ethercat.internal.Structures;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.PDO.PdoIoStatus;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

/** Process data on adapter b0: BIO maps its inputs to its outputs, ECHO (no PDO lines) echoes them. */
class PdoTest {
    private final EtherCATMaster master = EtherCATMaster.create();

    @AfterEach
    void close() {
        master.close();
    }

    /**
     * Turns the 1-based slave number the tests use into the 0-based list index, so slave(1) is
     * element 0 of master.slaves().
     */
    private Slave slave(int n) {
        return master.slaves().get(n - 1);
    }

    @Test
    void outputsWrittenComeBackAsInputs() {
        BSim.up(master, "b0", EcState.OP);
        PDO bio = slave(1).PDO();
        // The calls fill these one-element arrays as out-parameters. When a size check fails,
        // required carries the image size the call needed.
        int[] n = new int[1], required = new int[1];
        assertEquals(PdoIoStatus.Success, bio.writeOutputPdo(new byte[] {1, 2, 3, 4}, n, required));
        byte[] in = new byte[4];
        assertEquals(PdoIoStatus.Success, bio.copyInputPdo(in, n, required));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, in);

        // versioned partial write, then direct and batch access of the master
        assertEquals(1, bio.batchWrite(new int[] {2}, new byte[][] {{0x34, 0x12}}));
        // The batch item places its two bytes at offset 2 of the 4-byte outputs. Only bytes 2 and
        // 3 change, turning {1,2,3,4} into {1,2,0x34,0x12}.
        assertArrayEquals(new byte[] {1, 2, 0x34, 0x12}, slave(1).slavePdo().outputs());
        // Writes {9, 8} to slave 2 with 1 as the second argument. The two bytes read back from
        // slave 2 below are {0, 9}, so the write starts at byte 1.
        assertTrue(master.pdoWriteDirect((short) 2, (short) 1, pointer(new byte[] {9, 8}), 2));
        Memory a = new Memory(4), b = new Memory(2);
        int[] read = new int[2];
        // pdoBatchRead takes parallel arrays: slave numbers, destination buffers and buffer sizes.
        // It writes each slave's byte count into read, and its return value 2 counts the slaves
        // served.
        assertEquals(2, master.pdoBatchRead(new short[] {1, 2}, 2, new Pointer[] {a, b}, new int[] {4, 2}, read));
        assertArrayEquals(new byte[] {1, 2, 0x34, 0x12}, a.getByteArray(0, 4));
        assertArrayEquals(new byte[] {0, 9}, b.getByteArray(0, read[1]));
        // The image totals are 4 + 3 output bytes and 4 + 2 input bytes. Slave 2's input offset of
        // 7 + 4 = 11 places the input area after all 7 output bytes and after slave 1's 4 input
        // bytes.
        assertEquals(7, master.obytes());
        assertEquals(6, master.ibytes());
        assertEquals(7 + 4, slave(2).ioffset());
    }

    private static Pointer pointer(byte[] data) {
        Memory m = new Memory(data.length);
        m.write(0, data, 0, data.length);
        return m;
    }

    @Test
    void versionedWriteRetriesAConflictAndGivesUpAfterThree() {
        BSim.up(master, "b0", EcState.OP);
        PDO bio = slave(1).PDO();
        // The pdo-interfere command takes the master index, slave 1 and a count of conflicting
        // writes. With a count of 2 the versioned write still lands after retrying. With 3 it
        // gives up and returns 0, and the 7 written earlier stays in place.
        SimControl.control("pdo-interfere %d 1 2", master.MasterIndex);
        assertEquals(1, bio.batchWrite(new int[] {0}, new byte[][] {{7}}));
        SimControl.control("pdo-interfere %d 1 3", master.MasterIndex);
        assertEquals(0, bio.batchWrite(new int[] {0}, new byte[][] {{8}}));
        assertEquals(7, slave(1).slavePdo().outputs()[0]);
    }

    @Test
    void outputsReachTheDevicesOnlyInOp() {
        // In SAFE_OP both writes are accepted, but the inputs stay zero. Only after setState(OP)
        // do slave 1's four bytes, and the first two of slave 2's three bytes, show up as inputs.
        BSim.up(master, "b0", EcState.SAFE_OP);
        int[] n = new int[1], required = new int[1];
        assertEquals(PdoIoStatus.Success, slave(1).PDO().writeOutputPdo(new byte[] {5, 6, 7, 8}, n, required));
        assertEquals(PdoIoStatus.Success, slave(2).PDO().writeOutputPdo(new byte[] {5, 6, 7}, n, required));
        assertArrayEquals(new byte[4], slave(1).slavePdo().inputs());
        assertArrayEquals(new byte[2], slave(2).slavePdo().inputs());
        assertTrue(master.setState(EcState.OP));
        assertArrayEquals(new byte[] {5, 6, 7, 8}, slave(1).slavePdo().inputs());
        assertArrayEquals(new byte[] {5, 6}, slave(2).slavePdo().inputs());
    }

    @Test
    void sizeErrorsReportTheRequiredSize() {
        BSim.up(master, "b0", EcState.OP);
        PDO bio = slave(1).PDO();
        int[] n = new int[1], required = new int[1];
        // A 3-byte source for the 4-byte output image is a SizeMismatch, and a 2-byte destination
        // for the inputs is BufferTooSmall. Both calls put the image size, 4, into required.
        assertEquals(PdoIoStatus.SizeMismatch, bio.writeOutputPdo(new byte[3], n, required));
        assertEquals(4, required[0]);
        assertEquals(PdoIoStatus.BufferTooSmall, bio.copyInputPdo(new byte[2], n, required));
        assertEquals(4, required[0]);
        // a short source overwrites only the front of the outputs
        assertEquals(PdoIoStatus.Success, bio.writeOutputPdo(new byte[] {1, 2, 3, 4}, n, required));
        // The return value 2 is the number of bytes copied. writeOutputDataDirect does not apply
        // the exact-size check that writeOutputPdo does.
        assertEquals(2, bio.writeOutputDataDirect(new byte[] {9, 9}));
        assertArrayEquals(new byte[] {9, 9, 3, 4}, slave(1).slavePdo().outputs());
    }

    @Test
    void aNewAssignmentInPreopLaysTheImageOutAgainOnSafeOp() {
        BSim.up(master, "b0", EcState.PRE_OP);
        CoE coe = slave(1).coe();
        assertTrue(coe.sdoWrite((short) 0x1C12, (byte) 0, new byte[] {1}).ok);   // only 0x1600 stays
        // With one RxPDO left assigned, the move to SAFE_OP lays the image out again. Slave 1's
        // outputs shrink to 2 bytes, slave 2 moves to output offset 2, and the master total drops
        // to 2 + 3 = 5.
        assertTrue(master.setState(EcState.SAFE_OP));
        assertEquals(2, slave(1).obytes());
        assertEquals(2, slave(2).ooffset());
        assertEquals(5, master.obytes());
        CiA402 offsets = slave(1).cia402();
        // Called once SAFE_OP is reached, so its offsets follow the new layout. Object 0x7010 is
        // no longer mapped and yields -1, while 0x7000 sits at offset 0.
        offsets.initializePdoOffsets();
        assertEquals(0, offsets.pdoOffset((short) 0x7000, false));
        assertEquals(-1, offsets.pdoOffset((short) 0x7010, false));
        assertEquals(2, offsets.pdoOffset((short) 0x6010, true));
        // the mapping objects are writable in PREOP only
        assertEquals(0x08000022, coe.sdoWrite((short) 0x1C12, (byte) 0, new byte[] {2}).abortCode);
    }

    @Test
    void anInvalidAssignmentRefusesSafeOp() {
        BSim.up(master, "b0", EcState.PRE_OP);
        // The SDO write itself is accepted in PRE_OP. The assignment is only judged at the SAFE_OP
        // transition, which the slave refuses with INVALID_OUTPUT_CONFIG as its error code.
        assertTrue(slave(1).coe().sdoWrite((short) 0x1C12, (byte) 1, new byte[] {0x00, 0x1A}).ok);
        assertFalse(slave(1).setState(EcState.SAFE_OP));
        assertEquals(EtherCATTypes.EcALState.INVALID_OUTPUT_CONFIG, slave(1).errorCode());
    }

    @Test
    void aLockedImageIsBusyForOtherThreadsUnderMutexProtection() throws Exception {
        BSim.up(master, "b0", EcState.OP);
        // With mutex protection on, a locked image still serves the locking thread, but a call
        // from another thread returns Busy instead of waiting.
        master.setMutexProtection(true);
        SlavePdo pdo = slave(1).slavePdo();
        assertTrue(pdo.lockIOmap());
        try {
            int[] n = new int[1], required = new int[1];
            assertEquals(PdoIoStatus.Success, slave(1).PDO().copyInputPdo(new byte[4], n, required));
            assertEquals(PdoIoStatus.Busy, CompletableFuture.supplyAsync(
                    () -> slave(1).PDO().copyInputPdo(new byte[4], new int[1], new int[1])).get());
        } finally {
            // Unlocking in finally runs even when an assertion fails. Without it, the later read
            // from another thread and close would find the image still locked.
            pdo.unlockIOmap();
        }
        assertEquals(PdoIoStatus.Success, CompletableFuture.supplyAsync(
                () -> slave(1).PDO().copyInputPdo(new byte[4], new int[1], new int[1])).get());
    }

    @Test
    void groupsChangeOnlyBeforeSafeOpAndADividerThinsTheGroupsCycles() throws Exception {
        BSim.up(master, "b0", EcState.PRE_OP);
        // The group can be set while in PRE_OP. Once the slave is in OP, changing it throws
        // IllegalStateException, and a divider of 0 is rejected with IllegalArgumentException.
        slave(2).group((byte) 1);
        assertTrue(master.setState(EcState.OP));
        assertEquals(1, slave(2).group());
        assertThrows(IllegalStateException.class, () -> slave(2).group((byte) 2));
        assertThrows(IllegalArgumentException.class, () -> master.divider((byte) 1, (byte) 0));
        master.divider((byte) 1, (byte) 5);
        assertEquals(5, master.divider((byte) 1));

        // With divider 5 on group 1, slave 2's average cycle time over a 150 ms sample is expected
        // to be at least 4,000,000 ns. stopMonitoring sits in finally so monitoring always ends
        // with the test.
        slave(2).slavePdo().startMonitoring();
        try {
            slave(2).PDO().resetPerformanceStats();
            Thread.sleep(150);
            assertTrue(slave(2).PDO().avgCycleTimeNs() >= 4_000_000L);
        } finally {
            slave(2).slavePdo().stopMonitoring();
        }
    }

    @Test
    void statisticsCountReadsWritesAndFailures() {
        BSim.up(master, "b0", EcState.OP);
        PDO bio = slave(1).PDO();
        bio.resetPerformanceStats();
        int[] n = new int[1], required = new int[1];
        // The 1-byte write fails the size check and counts only in ErrorCount. WriteCount and
        // TotalBytesWritten therefore reflect just the 4-byte write.
        bio.writeOutputPdo(new byte[4], n, required);
        bio.writeOutputPdo(new byte[1], n, required);
        bio.copyInputPdo(new byte[4], n, required);
        Structures.PDOStats st = new Structures.PDOStats(bio.getPerformanceStats());
        assertEquals(1, st.WriteCount);
        assertEquals(1, st.ReadCount);
        assertEquals(1, st.ErrorCount);
        assertEquals(4, st.TotalBytesWritten);
        assertEquals(4, st.TotalBytesRead);
        assertEquals(1, bio.errorCount());
    }
}
