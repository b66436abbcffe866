/*
 * Reads and writes the ESC registers of the drive, slave 2 of the three on network a1main. It
 * checks SyncManager lengths and enables, FMMU mappings, watchdog settings and the DL port byte
 * across state changes. u16 reads a two-byte register low byte first, and most checks read their
 * values through it. The watchdog tests trace how millisecond requests become register units
 * through the divider, and what happens when a request is under two cycles or too large. The last
 * test shows the process-data watchdog status while cycles run and after they stop.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.master.Other;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** ESC registers, SyncManagers, FMMUs and watchdogs (segment-a1.txt: slave 2 of a1main is the drive). */
class EscRegisterTest {

    private EtherCATMaster master;
    private Slave drive;

    @BeforeEach
    void bind() {
        master = EtherCATMaster.create();
        assertEquals(3, master.setNetwork("a1main"));
        drive = master.getSlave(2);
    }

    @AfterEach
    void close() {
        master.close();
    }

    /**
     * Joins the two bytes low byte first. For example, 0x01 then 0x10 gives 0x1001.
     */
    private int u16(int address) {
        byte[] b = drive.readRegister(address, 2);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    }

    @Test
    void registersSyncManagersFmmusAndWatchdogsOfASlave() {
        assertEquals(0x1001, u16(0x0010));
        // The mailbox SMs are there from INIT on, as the EEPROM describes them.
        assertEquals(0x1000, u16(0x0800));
        // In INIT, SM0 already has its 256-byte length, while SM2 stays at 0 until SAFE_OP.
        assertEquals(256, master.slaveSmLength(2, 0));
        assertEquals(0, master.slaveSmLength(2, 2));

        assertTrue(master.setState(EcState.SAFE_OP));
        // In SAFE_OP, SM2 is 4 bytes and SM3 is 6 bytes, and the byte at 0x0816 reads 1.
        assertEquals(4, master.slaveSmLength(2, 2));
        assertEquals(6, master.slaveSmLength(2, 3));
        assertEquals(1, drive.readRegister(0x0816, 1)[0]);
        // FMMU0 maps the outputs, FMMU1 the inputs (behind all 5 output bytes of the segment).
        assertEquals(0, u16(0x0600));
        // FMMU0 maps 4 output bytes from logical 0 onto 0x1200. FMMU1 starts at logical 5 and maps
        // onto 0x1204, right after SM2's 4 bytes.
        assertEquals(4, u16(0x0604));
        assertEquals(0x1200, u16(0x0608));
        assertEquals(5, u16(0x0610));
        assertEquals(0x1204, u16(0x0618));
        // Disabling and then enabling the output SyncManager moves the byte at 0x0816 to 0 and
        // back to 1.
        assertTrue(drive.disableOutputSyncManager());
        assertEquals(0, drive.readRegister(0x0816, 1)[0]);
        assertTrue(drive.enableOutputSyncManager());
        assertEquals(1, drive.readRegister(0x0816, 1)[0]);

        assertTrue(drive.setWatchdog(50));
        assertTrue(drive.setPdiWatchdog(20));
        // The array holds the divider, the PDI value and the process-data value. With divider 2498
        // one unit is 0.1 ms, so 20 ms gives 200 and 50 ms gives 500.
        assertArrayEquals(new int[] {2498, 200, 500}, drive.getWatchdogConfig());
        assertTrue(drive.watchdogStatusKnown());
        // Writes every slave and reports 3; slave 3 then shows PDI 0.
        assertEquals(3, master.setAllSlavePdiWatchdog(0));
        assertEquals(0, master.getSlave(3).getWatchdogConfig()[1]);

        assertTrue(drive.writeRegister(0x0F80, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, drive.readRegister(0x0F80, 3));
        // A two-byte read at 0x0FFF returns null, while the three bytes at 0x0F80 are written and
        // read back.
        assertNull(drive.readRegister(0x0FFF, 2));
        assertTrue(drive.writeDLPort((byte) 0x0C));
        assertEquals(0x0C, drive.readDLPort());

        assertTrue(master.setState(EcState.PRE_OP));
        // Leaving SAFE_OP for PRE_OP sets the output SyncManager byte back to 0.
        assertEquals(0, drive.readRegister(0x0816, 1)[0]);
    }

    @Test
    void watchdogRaisedToTheFloorOrRefused() {
        // Shorter than two 1 ms cycles: written as 2 ms, and the caller is told so.
        IllegalStateException raised = assertThrows(IllegalStateException.class, () -> drive.setWatchdog(1));
        assertTrue(raised.getMessage().contains("2 ms"), raised.getMessage());
        // The value is raised and written even though setWatchdog throws: 2 ms is 20 units of 0.1
        // ms.
        assertEquals(20, drive.getWatchdogConfig()[2]);
        // The all-slave call does not throw for 1 ms and reports 3 slaves. The PDI watchdog
        // accepts 1 ms without raising it.
        assertEquals(3, master.setAllSlaveWatchdog(1));
        assertTrue(drive.setPdiWatchdog(1));

        // 10 us units: 1000 ms no longer fits the register, so nothing is written.
        assertTrue(drive.writeRegister(0x0400, new byte[] {(byte) 248, 0}));
        // With 10 µs units, 1000 ms is 100000 units, which is over the 65535 a two-byte register
        // holds.
        assertThrows(IllegalArgumentException.class, () -> drive.setWatchdog(1000));
        assertThrows(IllegalArgumentException.class, () -> drive.setPdiWatchdog(1000));
        assertThrows(IllegalArgumentException.class, () -> master.setAllSlaveWatchdog(1000));
        // The refused calls wrote nothing: both the drive and slave 3 still hold 20.
        assertEquals(20, drive.getWatchdogConfig()[2]);
        assertEquals(20, master.getSlave(3).getWatchdogConfig()[2]);
        // Other, built on the same master number, reports 0 for 7000 ms instead of throwing.
        assertEquals(0, new Other(master.masterNumber()).setAllSlaveWatchdog(7000));
        // 500 ms at 10 µs per unit is 50000 units, which fits in two bytes.
        assertTrue(drive.setWatchdog(500));
        assertEquals(50000, drive.getWatchdogConfig()[2]);
    }

    @Test
    void processDataWatchdogRunsOutInOpWithoutCycles() {
        assertTrue(master.setState(EcState.OP));
        master.start();
        // The status reads 1 while cycles run. After stop it reads 0, because the process-data
        // watchdog runs out, and setting the watchdog to 0 brings it back to 1.
        assertEquals(1, drive.getWatchdogStatus()[0]);
        master.stop();
        assertEquals(0, drive.getWatchdogStatus()[0]);
        assertTrue(drive.setWatchdog(0));
        assertEquals(1, drive.getWatchdogStatus()[0]);
    }
}
