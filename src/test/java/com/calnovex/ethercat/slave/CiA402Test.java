/*
 * Checks the CiA 402 helper on the DRIVE slave of adapter "b1". It walks the drive state machine
 * through controlword commands and enable(), sets the operation mode, and writes the target
 * position through the RxPDO at an offset looked up after initializePdoOffsets(). It then reads
 * the actual position back through both the helper and the raw input buffer. It also checks the
 * controlword bits set by an immediate setpoint, and how statuswords parse into states.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.CiA402.ModeCiA402;
import com.calnovex.ethercat.slave.CiA402.StateCiA402;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.*;

/** The CiA 402 DRIVE of adapter b1: controlword and target position mapped to its RxPDO,
 * statusword and actual position to its TxPDO. */
class CiA402Test {
    private final EtherCATMaster master = EtherCATMaster.create();

    @AfterEach
    void close() {
        master.close();
    }

    @Test
    void driveEnablesAndFollowsItsTargetsThroughPdoAndSdo() throws Exception {
        BSim.up(master, "b1", EcState.OP);
        Slave slave = master.slaves().get(0);
        CiA402 drive = slave.cia402();
        // enable() steps the state machine up to OperationEnabled, which the test checks after the
        // sleep below.
        assertTrue(drive.enable());
        Thread.sleep(5);   // some process-data cycles: the mapped controlword must hold
        assertEquals(StateCiA402.OperationEnabled, drive.stateDrive());
        assertTrue(drive.operationMode(ModeCiA402.CSP));
        assertEquals(ModeCiA402.CSP, drive.operationMode());
        assertTrue(drive.isModeSupported(ModeCiA402.CSP));

        // Offsets must be initialised before pdoOffset can look them up. The target position at
        // offset 2 follows the 16-bit controlword at offset 0.
        drive.initializePdoOffsets();
        int target = drive.pdoOffset(CiA402.OD_TARGET_POSITION, false);
        int actual = drive.pdoOffset(CiA402.OD_POSITION_ACTUAL, true);
        assertEquals(2, target);
        // le() writes 123456 as 4 little-endian bytes at the target offset, and the drive then
        // reports the same value as its actual position.
        assertTrue(slave.PDO().writeFromTyped(BSim.le(123456, 4), target));
        assertEquals(123456, drive.positionActual());
        ByteBuffer in = slave.PDO().getInputByteBuffer();
        assertEquals(123456, in.getInt(actual));
        // Masking with 0x6F keeps statusword bits 0 to 3, 5 and 6. In CiA 402, 0x27 under this
        // mask means Operation enabled.
        assertEquals(0x27, in.getShort(0) & 0x6F);
    }

    @Test
    void theStatuswordFollowsEachControlwordCommand() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CiA402 drive = master.slaves().get(0).cia402();
        assertEquals(StateCiA402.SwitchOnDisabled, drive.stateDrive());
        // Each controlword command moves the drive one state: Shutdown to ReadyToSwitchOn, then
        // Switch on to SwitchedOn. quickStop() then reaches QuickStopActive.
        assertTrue(drive.controlword(CiA402.CW_SHUTDOWN));
        assertEquals(StateCiA402.ReadyToSwitchOn, drive.stateDrive());
        assertTrue(drive.controlword(CiA402.CW_SWITCH_ON));
        assertEquals(StateCiA402.SwitchedOn, drive.stateDrive());
        assertTrue(drive.quickStop());
        assertEquals(StateCiA402.QuickStopActive, drive.stateDrive());
        assertTrue(drive.targetVelocity(-300));
        assertEquals(-300, drive.velocityActual());
        // Slave 1 is the IO401 module, so enable() fails there.
        assertFalse(master.slaves().get(1).cia402().enable());   // IO401 is no drive
    }

    @Test
    void anImmediateSetpointSetsChangeSetImmediatelyNotRelative() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CiA402 drive = master.slaves().get(0).cia402();
        assertTrue(drive.newSetpoint(1000, true));
        // 0x003F sets bits 0 to 5: the four enable bits, new setpoint (bit 4) and change set
        // immediately (bit 5). Bit 6, relative, stays clear.
        assertEquals(0x003F, drive.controlword());
        // bit 5 is free in the two states before ReadyToSwitchOn
        assertEquals(StateCiA402.SwitchOnDisabled, CiA402.parseState((short) 0x0260));
        // Both statuswords have bit 5 set, yet they parse to the two states below ReadyToSwitchOn,
        // so the parser ignores that bit there.
        assertEquals(StateCiA402.NotReadyToSwitchOn, CiA402.parseState((short) 0x0020));
    }
}
