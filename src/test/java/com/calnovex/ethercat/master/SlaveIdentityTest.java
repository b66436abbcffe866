/*
 * Tests binding masters to adapter a1main and reading slave identity, naming, mailbox capabilities
 * and EEPROM-derived values from the bound slaves. Masters come from master(), which registers
 * each one for closing after the test. This matters because a bound adapter makes another master's
 * bind fail with EBUSY. Further tests cover a redundant adapter on the same ring, and bind
 * failures that leave a last error and no slaves. They also cover identity checks that compare
 * revision and serial only when their flags are set, one slave or all slaves at once.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.data.EtherCATTypes.MailboxProtocol;
import com.calnovex.ethercat.slave.Slave;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Binding a master to an adapter and reading its slaves (segment-a1.txt, adapter a1main). */
class SlaveIdentityTest {

    /**
     * Every master from master(); each is closed after the test.
     */
    private final List<EtherCATMaster> masters = new ArrayList<>();

    private EtherCATMaster master() {
        EtherCATMaster m = EtherCATMaster.create();
        masters.add(m);
        return m;
    }

    @AfterEach
    void closeMasters() {
        masters.forEach(EtherCATMaster::close);
    }

    @Test
    void bindListsSlavesWithIdentityNameAndCapabilities() {
        EtherCATMaster m = master();
        assertEquals(3, m.setNetwork("a1main"));
        assertEquals(3, m.slaves().size());

        Slave drive = m.getSlave(2);
        assertEquals("A1-DRIVE", drive.name());
        assertEquals("A1 servo drive", drive.driveName());
        // The identity array holds vendor, product code and two further values, 0x20 and 0, in
        // this order, matching the arguments of verifySlaveIdentity.
        assertArrayEquals(new int[] {0xE99, 0x3003, 0x20, 0}, drive.getSlaveIdentity());
        assertEquals(5, drive.aliasAddress());
        assertEquals(0x1001, drive.configAddr());
        assertEquals(EnumSet.of(MailboxProtocol.COE, MailboxProtocol.FOE, MailboxProtocol.EOE, MailboxProtocol.SOE),
                drive.mbxProto());
        assertTrue(drive.supportsCoE() && drive.supportsFoE() && drive.supportsEoE() && drive.supportsSoE());
        assertFalse(drive.supportsAoE() || drive.supportsVoE());
        assertEquals(0x27, drive.coeDetails());
        assertEquals(256, drive.mbxLength());
        assertEquals(0x1100, drive.mbxReadOffset());
        assertTrue(drive.blockLRW());
        assertEquals(120, drive.ebusCurrent());

        Slave io = m.getSlave(3);
        assertEquals(4711, io.serialNumber());
        assertTrue(io.mbxProto().isEmpty());
        // No mailbox: the EEPROM's general category says so, which is an answer, not "unknown".
        assertEquals(Boolean.FALSE, io.coeSupportState());
        assertEquals(Boolean.FALSE, io.foeSupportState());
        assertEquals(0, io.mbxLength());
        // The coupler reports a negative E-bus current.
        assertEquals(-2000, m.getSlave(1).ebusCurrent());
    }

    @Test
    void redundantAdapterBindsTheSameRing() {
        EtherCATMaster m = master();
        assertEquals(3, m.setNetwork("a1main", "a1ring"));
        assertEquals("a1ring", m.redundantNicName());
        assertEquals("A1-IO", m.getSlave(3).name());
    }

    @Test
    void bindFailuresLeaveNoSlavesAndAReason() {
        EtherCATMaster m = master();
        assertEquals(-1, m.setNetwork("a1none"));
        assertEquals(19, m.getLastError());   // ENODEV
        // A failing redundant adapter fails the whole bind, even though the primary exists, and
        // leaves no slaves.
        assertEquals(-1, m.setNetwork("a1main", "a1none"));
        assertTrue(m.slaves().isEmpty());

        assertEquals(3, m.setNetwork("a1main"));
        EtherCATMaster other = master();
        assertEquals(-1, other.setNetwork("a1main"));
        assertEquals(16, other.getLastError());   // EBUSY
    }

    @Test
    void identityChecksCompareRevisionAndSerialOnlyWhenAsked() {
        EtherCATMaster m = master();
        m.setNetwork("a1main");
        Slave io = m.getSlave(3);
        // Vendor and product are always compared. With both flags false, the wrong revision and
        // serial of 99 still pass.
        assertTrue(io.verifySlaveIdentity(0xE99, 0x1002, 99, 99, false, false));
        // The serial is right, but the revision flag is on and 99 does not match, so the check
        // fails.
        assertFalse(io.verifySlaveIdentity(0xE99, 0x1002, 99, 4711, true, false));
        // With both flags on, the serial 99 is wrong, so the check fails.
        assertFalse(io.verifySlaveIdentity(0xE99, 0x1002, 1, 99, true, true));
        // A wrong vendor fails even with no optional checks.
        assertFalse(io.verifySlaveIdentity(0xE98, 0x1002, 1, 4711, false, false));

        // Builds three expected entries from the live slaves' vendor and product only. Revision
        // and serial stay unset, which is harmless because both flags are false below.
        CalnovexCore.SlaveIdentity[] expected =
                (CalnovexCore.SlaveIdentity[]) new CalnovexCore.SlaveIdentity().toArray(3);
        for (int i = 0; i < 3; i++) {
            int[] id = m.getSlave(i + 1).getSlaveIdentity();
            expected[i].VendorId = id[0];
            expected[i].ProductCode = id[1];
        }
        // One-element out parameter for the mismatch mask.
        long[] mask = new long[1];
        assertTrue(m.verifyAllSlaveIdentities(expected, 3, false, false, mask));
        expected[1].ProductCode = 0x9999;
        assertFalse(m.verifyAllSlaveIdentities(expected, 3, false, false, mask));
        // Only entry 1, slave 2, was changed, so only bit 1 is set.
        assertEquals(0b010, mask[0]);
    }
}
