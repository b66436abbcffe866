/*
 * Checks which slaves on network e0 a mailbox call reaches. Slave 2 supports only CoE, so its FoE,
 * SoE, EoE, AoE and VoE calls fail and it keeps no statistics for them. Slave 1, the drive, gets
 * no mailbox traffic before the master is set to PRE_OP, and answers once there, where its mailbox
 * counter cycles through 1..7. Each test starts a fresh master on e0, and open does not change its
 * state.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.IMailboxProtocol;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Which slaves a mailbox call reaches: only those with the protocol and a running mailbox. */
class MailboxSupportTest {

    private EtherCATMaster master;

    @BeforeEach
    void open() {
        master = EtherCATMaster.create();
        assertEquals(2, master.setNetwork("e0"));
    }

    @AfterEach
    void close() {
        master.close();
    }

    @Test
    void unsupportedProtocolFailsWithoutReachingTheSlave() {
        assertTrue(master.setState(EcState.PRE_OP));
        Slave io = master.getSlave(2);   // mbx=coe only
        // Each failed call returns its failure value: null for reads and the IP, false for uploads
        // and sends.
        assertNull(io.foe().download("boot.bin"));
        assertFalse(io.foe().upload("x.bin", new byte[] {1}));
        assertNull(io.soe().read((short) 0x0024));
        assertNull(io.eoe().IP());
        assertNull(io.aoe().Read(0x4020, 0, 2));
        assertFalse(io.voe().send(1, (short) 1, new byte[] {1}));
        // the slave keeps no counters for protocols it does not have
        for (IMailboxProtocol p : List.of(io.foe(), io.soe(), io.eoe(), io.aoe(), io.voe())) {
            // The protocol name serves as the assertion message, so a failure shows which protocol
            // broke.
            assertNull(p.getStatistics(), p.getProtocolName());
        }
    }

    @Test
    void mailboxDoesNotRunInInit() {
        Slave drive = master.getSlave(1);
        assertNull(drive.foe().download("boot.bin"));
        assertNull(drive.soe().read((short) 0x0024));
        assertFalse(drive.voe().send(1, (short) 1, new byte[] {1}));
        // Nothing was sent: the FoE counters exist, since the drive has FoE, but are zero, and the
        // mailbox counter is still 0.
        assertEquals(0, drive.foe().getStatistics().totalSent);
        assertEquals(0, drive.mbxCount());
        assertTrue(master.setState(EcState.PRE_OP));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, drive.foe().download("boot.bin"));
        int counter = drive.mbxCount();
        // After one exchange the counter can be anywhere in 1..7; its exact value is not fixed.
        assertTrue(counter >= 1 && counter <= 7, "mailbox counter " + counter);
        // Seven more exchanges go round the seven counter values once and land back on the start;
        // for example from 3 the counter runs 4, 5, 6, 7, 1, 2, 3.
        for (int i = 0; i < 7; i++) assertNotNull(drive.soe().read((short) 0x0024));
        assertEquals(counter, drive.mbxCount());   // 1..7 and round again, never 0
    }
}
