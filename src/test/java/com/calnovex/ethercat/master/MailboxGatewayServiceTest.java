/*
 * Runs the master's mailbox gateway on a UDP port of the loopback interface and checks what it
 * answers and counts. Requests come either from SimControl "mbg" commands or from real UDP
 * datagrams built by sdo(). Address 0 reaches the master's own object dictionary; a slave's
 * station address reaches that slave's CoE dictionary. Each test starts from a master on adapter
 * e0 in PRE_OP and closes it afterwards. A port can be held by only one gateway, and stop()
 * releases it.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.SimControl;
import com.calnovex.ethercat.data.EcState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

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

    /**
     * Makes the simulation send a mailbox request of the given length to the gateway for one
     * slave; the result is 0 once it has been sent, and -1 when no gateway is listening.
     */
    private int request(int slave, int bytes) {
        return SimControl.control("mbg " + master.masterNumber() + " " + slave + " " + bytes);
    }

    /** A UDP port of the local host that is free now. */
    private static int freePort() throws IOException {
        // Binding to port 0 lets the system pick a port; the port becomes free again when the
        // probe socket closes.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /** Sends a CoE SDO request (8 bytes after the CoE header) to the gateway; the reply after its mailbox header. */
    private static byte[] sdo(DatagramSocket udp, int port, int address, int command, int index, int sub, int data)
            throws IOException {
        // 18 bytes in little-endian order: a 2-byte header whose low bits hold the 16 bytes that
        // follow, a 6-byte mailbox header announcing 10 data bytes for the station address with
        // type byte 0x13, the 2-byte CoE header 0x2000, then the command byte, index, subindex and
        // four data bytes of the SDO.
        ByteBuffer f = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (0x5000 | 16)).putShort((short) 10).putShort((short) address)
                .put((byte) 0).put((byte) 0x13).putShort((short) 0x2000)
                .put((byte) command).putShort((short) index).put((byte) sub).putInt(data);
        udp.send(new DatagramPacket(f.array(), 18, InetAddress.getLoopbackAddress(), port));
        DatagramPacket r = new DatagramPacket(new byte[256], 256);
        udp.receive(r);
        // The first 8 bytes of the reply, the 2-byte header and the 6-byte mailbox header, are
        // skipped, so callers compare the CoE header and the SDO bytes.
        return Arrays.copyOfRange(r.getData(), 8, r.getLength());
    }

    @Test
    void startsReportsRequestsAndStops() throws IOException {
        MailboxGatewayService gw = master.mailboxGateway();
        int port = freePort();
        gw.setPort(port);
        gw.start();
        assertTrue(gw.isRunning());
        assertEquals(port, gw.getPort());

        // Five requests of 20, 30, 30, 30 and 3 bytes give 5 received packets and 113 received
        // bytes.
        assertEquals(0, request(0, 20));    // the master's own object dictionary
        assertEquals(0, request(1, 30));
        assertEquals(0, request(2, 30));
        assertEquals(0, request(9, 30));    // no such slave
        assertEquals(0, request(1, 3));     // shorter than a mailbox header
        MailboxGatewayService.Stats st = gw.getStatistics();
        assertEquals(5, st.rxPackets);
        assertEquals(113, st.rxBytes);
        // Only the requests for the master and for slaves 1 and 2 are answered; the request for
        // slave 9 gets no reply, and the 3-byte one is dropped as malformed.
        assertEquals(3, st.txPackets);
        assertEquals(1, st.masterOdRequests);
        assertEquals(2, st.slaveRequests);
        assertEquals(1, st.dropMalformed);
        gw.resetStatistics();
        assertEquals(0, gw.getStatistics().rxPackets);

        gw.stop();
        assertFalse(gw.isRunning());
        // With the gateway stopped, nothing listens, so the simulation request fails.
        assertEquals(-1, request(1, 30));
    }

    @Test
    void portIsTakenByOneMasterOnly() throws IOException {
        MailboxGatewayService gw = master.mailboxGateway();
        gw.setPort(freePort());
        gw.start();
        EtherCATMaster other = EtherCATMaster.create();
        try {
            MailboxGatewayService gw2 = other.mailboxGateway();
            gw2.setPort(gw.getPort());
            assertThrows(IOException.class, gw2::start);   // not bound to a network yet
            assertEquals(1, other.setNetwork("e1"));
            // The port is still held by the first gateway.
            assertThrows(IOException.class, gw2::start);   // port in use
            gw2.setPort(freePort());
            gw2.start();
            assertTrue(gw2.isRunning());
        } finally {
            other.close();
        }
        gw.stop();
    }

    @Test
    void udpSdoRequestsAreAnsweredFromTheObjectDictionary() throws IOException {
        MailboxGatewayService gw = master.mailboxGateway();
        int port = freePort();
        gw.setPort(port);
        gw.start();
        // SDO requests are addressed by the slave's configured station address, not by its index.
        int drive = master.getSlave(1).configAddr();
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(2000);
            // upload 0x1018:01 (vendor id), expedited answer
            assertArrayEquals(new byte[] {0, 0x30, 0x43, 0x18, 0x10, 1, (byte) 0x99, 0x0E, 0, 0},
                    sdo(udp, port, drive, 0x40, 0x1018, 1, 0));
            // expedited download of two bytes into 0x10F3:05
            assertArrayEquals(new byte[] {0, 0x30, 0x60, (byte) 0xF3, 0x10, 5, 0, 0, 0, 0},
                    sdo(udp, port, drive, 0x2B, 0x10F3, 5, 4));
            // The download is also visible through the ordinary CoE path: the value 4 written over
            // UDP is read back.
            assertEquals(4, master.getSlave(1).coe().sdoReadUInt16((short) 0x10F3, (byte) 5).value);
            // no such object: abort 0x06020000
            assertArrayEquals(new byte[] {0, 0x20, (byte) 0x80, 0, 0x60, 0, 0, 0, 2, 6},
                    sdo(udp, port, drive, 0x40, 0x6000, 0, 0));
            // address 0: the master's own OD, 0x8002:01 = the second slave's station address
            assertArrayEquals(new byte[] {0, 0x30, 0x4B, 2, (byte) 0x80, 1, 1, 0x10, 0, 0},
                    sdo(udp, port, 0, 0x40, 0x8002, 1, 0));
        }
        MailboxGatewayService.Stats st = gw.getStatistics();
        // Four datagrams in and four replies out; only the address-0 request counts as a master OD
        // request.
        assertEquals(4, st.rxPackets);
        assertEquals(4, st.txPackets);
        assertEquals(1, st.masterOdRequests);
        assertEquals(3, st.slaveRequests);
        gw.stop();
        // Binding this port would throw if the stopped gateway still held it.
        new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();   // the port is free again
    }
}
