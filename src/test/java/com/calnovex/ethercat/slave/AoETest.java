/*
 * Checks ADS-over-EtherCAT access to slave 1 of the simulated adapter "e0", which is brought to
 * PRE_OP before each test. The tests cover memory reads and writes addressed by index group and
 * offset, device info and ADS state, notification subscriptions, net-ID configuration and raw
 * commands. They also check the status and error code left behind by failing calls, and CoE and
 * SoE access tunnelled through AoE. getLastStatus and getLastErrorCode reflect only the most
 * recent call; a later successful call resets the code to 0.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class AoETest {

    private EtherCATMaster master;
    private AoE aoe;

    @BeforeEach
    void open() {
        master = EtherCATMaster.create();
        assertEquals(2, master.setNetwork("e0"));
        // PRE_OP is required because the mailbox is closed in INIT, as
        // readsNeedWrittenBytesOfTheSameGroup shows.
        assertTrue(master.setState(EcState.PRE_OP));
        aoe = master.getSlave(1).aoe();
    }

    @AfterEach
    void close() {
        master.close();
    }

    @Test
    void memoryDeviceStateNotificationsAndConfig() {
        assertTrue(aoe.Write(0x4020, 0, new byte[] {1, 2, 3, 4}));
        // Bytes 1, 2, 3, 4 are written at offset 0, so reading 2 bytes from offset 2 gives {3, 4}.
        assertArrayEquals(new byte[] {3, 4}, aoe.Read(0x4020, 2, 2));
        // ReadWrite writes {9, 8} at offset 8 and returns 2 bytes, which equal what it just wrote.
        assertArrayEquals(new byte[] {9, 8}, aoe.ReadWrite(0x4020, 8, 2, new byte[] {9, 8}, 1000));

        AoE.DeviceInfo info = aoe.ReadDeviceInfo();
        assertTrue(info.Success);
        assertEquals(2, info.MajorVer);
        assertEquals(11, info.MinorVer);
        assertEquals(1234, info.Build);
        assertEquals("EDRIVE ADS device", info.DeviceName);

        // The device reports ADS state 5 before the write. WriteControl then sets ADS state 6 and
        // device state 1, both read back below.
        assertEquals(5, aoe.ReadState().AdsState);
        assertTrue(aoe.WriteControl((short) 6, (short) 1));
        AoE.AdsState state = aoe.ReadState();
        assertEquals(6, state.AdsState);
        assertEquals(1, state.DeviceState);

        int handle = aoe.Subscribe(0x4020, 0, 4, (port, h, data, ts) -> { }, 10);
        assertTrue(handle > 0);
        assertArrayEquals(new int[] {handle}, aoe.GetActiveSubscriptions());
        assertTrue(aoe.Unsubscribe(handle));
        // A handle can be released only once; the second Unsubscribe of the same handle returns
        // false.
        assertFalse(aoe.Unsubscribe(handle));

        byte[] target = {5, 1, 2, 3, 1, 1};
        byte[] source = {(byte) 192, (byte) 168, 0, 1, 1, 1};
        assertTrue(aoe.SetConfig(target, (short) 851, source, (short) 0x8000));
        AoE.AoEConfig config = aoe.GetConfig();
        assertTrue(config.Success);
        assertArrayEquals(target, config.TargetNetId);
        assertEquals(851, config.TargetPort);
        assertArrayEquals(source, config.SourceNetId);
        // 0x8000 cast to short is -32768, so the expected value needs the same cast to match the
        // stored port.
        assertEquals((short) 0x8000, config.SourcePort);
        assertEquals(1, aoe.SendCommand((short) 1, (short) 2, new byte[] {1}, 1000)[0]);
    }

    @Test
    void readsNeedWrittenBytesOfTheSameGroup() {
        assertTrue(aoe.Write(0x4020, 0, new byte[] {1, 2, 3, 4}));
        assertTrue(aoe.Write(0x4020, 2, new byte[] {7}));
        // After the two writes, offsets 0 to 3 hold 1, 2, 7, 4. Reading 3 bytes from offset 1
        // therefore gives {2, 7, 4}.
        assertArrayEquals(new byte[] {2, 7, 4}, aoe.Read(0x4020, 1, 3));
        assertEquals(MailboxStatus.SUCCESS, aoe.getLastStatus());
        // Offsets 2 to 5 are requested but only 0 to 3 were written, so the read fails with ADS
        // error 0x703.
        assertNull(aoe.Read(0x4020, 2, 4));     // runs past what was written
        assertEquals(MailboxStatus.MAILBOX_ERROR, aoe.getLastStatus());
        assertEquals(0x703, aoe.getLastErrorCode());
        assertNotNull(aoe.ReadDeviceInfo());
        // A successful call clears the last error code back to 0.
        assertEquals(0, aoe.getLastErrorCode());
        assertNull(aoe.Read(0x4021, 0, 1));     // another group
        // The statistics still hold 0x703 from the failed read of group 0x4021.
        assertEquals(0x703, aoe.getStatistics().lastErrorCode);
        assertTrue(master.setState(EcState.INIT));
        assertNull(aoe.Read(0x4020, 0, 1));     // the mailbox is closed: no ADS error
        assertEquals(MailboxStatus.MAILBOX_ERROR, aoe.getLastStatus());
        assertEquals(0, aoe.getLastErrorCode());
        assertTrue(master.setState(EcState.PRE_OP));
        // A subscription of length 0 is refused with -1.
        assertEquals(-1, aoe.Subscribe(0x4020, 0, 0, (port, h, data, ts) -> { }, 10));
    }

    @Test
    void notificationsCarryWrittenBytesOfTheSubscribedRange() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        AoE.NotificationCallback callback = (port, h, data, ts) -> got.add(h + "=" + Arrays.toString(data));
        // The first subscription covers offsets 2 to 3 with cycle 0, so it fires on every write.
        // The second covers offsets 0 to 3 with a 60000 ms cycle, so after its first notification
        // it stays silent for the rest of this test.
        int every = aoe.Subscribe(0x4030, 2, 2, callback, 0);
        int cycled = aoe.Subscribe(0x4030, 0, 4, callback, 60000);
        assertTrue(aoe.Write(0x4030, 0, new byte[] {1, 2, 3, 4}));
        // Compared as a set because the two callbacks from one write may arrive in either order.
        assertEquals(Set.of(every + "=[3, 4]", cycled + "=[1, 2, 3, 4]"), Set.of(got.poll(2, SECONDS), got.poll(2, SECONDS)));
        assertTrue(aoe.Write(0x4030, 3, new byte[] {9}));    // within the second one's cycle
        assertEquals(every + "=[3, 9]", got.poll(2, SECONDS));
        // Offset 0 lies outside the first subscription's range 2 to 3, and the second subscription
        // is still inside its cycle, so no notification arrives.
        assertTrue(aoe.Write(0x4030, 0, new byte[] {5}));    // outside the first range
        assertTrue(aoe.Unsubscribe(every));
        assertTrue(aoe.Write(0x4030, 2, new byte[] {7}));
        aoe.Subscribe(0x4030, 0, 1, callback, 0);
        aoe.UnsubscribeAll();
        assertTrue(aoe.Write(0x4030, 0, new byte[] {8}));
        // After UnsubscribeAll, including the handle added just before it, a write produces
        // nothing within 100 ms.
        assertNull(got.poll(100, MILLISECONDS));
    }

    @Test
    void coeAndSoeGroupsReachTheObjectDictionaryAndIdns() {
        Slave slave = master.getSlave(1);
        // A CoE read of 0x1018:01 with an 8-byte limit returns the 4 bytes of the entry.
        assertArrayEquals(new byte[] {(byte) 0x99, 0x0E, 0, 0}, aoe.ReadCoEViaAoE(0x1018, 1, 8));
        assertTrue(aoe.WriteCoEViaAoE(0x10F3, 5, new byte[] {0x34, 0x12}));
        assertArrayEquals(new byte[] {0x34, 0x12}, slave.coe().sdoRead((short) 0x10F3, (byte) 5).data);
        assertFalse(aoe.WriteCoEViaAoE(0x1018, 1, new byte[] {1, 0, 0, 0}));    // read-only
        assertEquals(0x704, aoe.getLastErrorCode());
        // A limit of 2 bytes is smaller than the 4-byte entry, which gives error 0x705.
        assertNull(aoe.ReadCoEViaAoE(0x1018, 1, 2));                            // buffer too small
        assertEquals(0x705, aoe.getLastErrorCode());

        assertArrayEquals(new byte[] {(byte) 0xE8, 0x03, 0, 0}, aoe.ReadSoEViaAoE(0x24, 4));
        assertTrue(aoe.WriteSoEViaAoE(0x24, new byte[] {(byte) 0xD0, 0x07, 0, 0}));
        assertArrayEquals(new byte[] {(byte) 0xD0, 0x07, 0, 0}, slave.soe().read((short) 0x24));
        assertNull(aoe.ReadSoEViaAoE(0x99, 4));                                 // no such IDN
        // An unknown IDN gives the same 0x703 error as a read of unwritten memory.
        assertEquals(0x703, aoe.getLastErrorCode());
    }
}
