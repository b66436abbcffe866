package com.calnovex.ethercat.master;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class MailboxGatewayServiceTest {

    private EtherCATMaster master;

    @BeforeEach
    void open() {
        master = EtherCATMaster.create();
        assertEquals(2, master.setNetwork("e0"));
        assertTrue(master.setState(EcState.PRE_OP));
    }

    @AfterEach
    void close() {
        master.close();
    }

    private int request(int slave, int bytes) {
        return SimControl.control("mbg " + master.masterNumber() + " " + slave + " " + bytes);
    }

    @Test
    void startsReportsRequestsAndStops() throws IOException {
        MailboxGatewayService gw = master.mailboxGateway();
        gw.setPort(40000);
        gw.start();
        assertTrue(gw.isRunning());
        assertEquals(40000, gw.getPort());

        assertEquals(0, request(0, 20));    // the master's own object dictionary
        assertEquals(0, request(1, 30));
        assertEquals(0, request(2, 30));
        assertEquals(0, request(9, 30));    // no such slave
        assertEquals(0, request(1, 3));     // shorter than a mailbox header
        MailboxGatewayService.Stats st = gw.getStatistics();
        assertEquals(5, st.rxPackets);
        assertEquals(113, st.rxBytes);
        assertEquals(3, st.txPackets);
        assertEquals(1, st.masterOdRequests);
        assertEquals(2, st.slaveRequests);
        assertEquals(1, st.dropMalformed);
        gw.resetStatistics();
        assertEquals(0, gw.getStatistics().rxPackets);

        gw.stop();
        assertFalse(gw.isRunning());
        assertEquals(-1, request(1, 30));
    }

    @Test
    void portIsTakenByOneMasterOnly() throws IOException {
        MailboxGatewayService gw = master.mailboxGateway();
        gw.start();
        EtherCATMaster other = EtherCATMaster.create();
        try {
            MailboxGatewayService gw2 = other.mailboxGateway();
            gw2.setPort(gw.getPort());
            assertThrows(IOException.class, gw2::start);   // not bound to a network yet
            assertEquals(1, other.setNetwork("e1"));
            assertThrows(IOException.class, gw2::start);   // port in use
            gw2.setPort(gw.getPort() + 100);
            gw2.start();
            assertTrue(gw2.isRunning());
        } finally {
            other.close();
        }
        gw.stop();
    }
}
