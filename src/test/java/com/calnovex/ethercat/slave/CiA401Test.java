/*
 * Checks the CiA 401 helper on the simulated adapters "b1" and "b2" in PRE_OP. It covers reading
 * digital inputs, setting and clearing outputs, analog inputs, outputs and limits, and writing
 * virtual inputs that land in the RxPDO. Channels the module lacks read as null through the OrNull
 * variants, while writes to them throw IllegalStateException.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The CiA 401 module IO401 of adapter b1: DI 0x6000:01 = 0xA5, DO 0x6200:01, AI 0x6400:01 and
 * 0x6402:01 (limits 0x6424/0x6425:01), AO 0x6411:01. VDI of adapter b2 maps the virtual DI
 * 0x2120:01/02, read-only over SDO, in its RxPDO. */
class CiA401Test {
    /**
     * Under JUnit's default per-method lifecycle, each test gets a new instance and so its own
     * master.
     */
    private final EtherCATMaster master = EtherCATMaster.create();

    @AfterEach
    void close() {
        master.close();
    }

    @Test
    void digitalAndAnalogChannelsReadAndWrite() {
        BSim.up(master, "b1", EcState.PRE_OP);
        Slave slave = master.slaves().get(1);
        CiA401 io = slave.cia401();
        // 0xA5 is binary 1010 0101, with bits 0, 2, 5 and 7 set. So channels 0 and 7 read true and
        // channel 1 reads false.
        assertTrue(io.readDI(0));
        assertFalse(io.readDI(1));
        assertTrue(io.readDI(7));

        io.writeDO(0, true);
        io.writeDO(3, true);
        io.writeDO(0, false);
        assertTrue(io.readDO(3));
        assertFalse(io.readDO(0));
        // Setting DO 3 and then clearing DO 0 leaves only bit 3 set, 0x08, which is confirmed
        // through an SDO read of 0x6200:01.
        assertEquals(0x08, slave.coe().sdoReadUInt8(CiA401.OD_DO, (byte) 1).value);

        assertEquals(1234, io.readAI(0));
        assertEquals(0x80000001L, io.readAI32Unsigned(0));
        io.writeAO(0, (short) -300);
        assertEquals(-300, io.readAO(0));

        assertTrue(io.writeAIUpperLimit(0, 200));
        assertTrue(io.writeAILowerLimit(0, -200));
        assertEquals(200, io.readAIUpperLimit(0));
        assertEquals(-200, io.readAILowerLimit(0));
    }

    @Test
    void aVirtualInputWithoutSdoAccessIsWrittenToItsOwnPdoByte() {
        BSim.up(master, "b2", EcState.PRE_OP);
        Slave slave = master.slaves().get(0);
        slave.cia401().writeVirtualDI(2, true);
        slave.cia401().writeVirtualDI(1, false);
        // Virtual DI 1 and 2 each get their own output byte in channel order, so 1 = false and 2 =
        // true give {0, 1}.
        assertArrayEquals(new byte[] {0, 1}, slave.slavePdo().outputs());
    }

    @Test
    void channelsTheModuleLacksAreUnknownAndAreNotWritten() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CiA401 io = master.slaves().get(1).cia401();
        assertNull(io.readDIOrNull(8));
        assertNull(io.readAIOrNull(1));
        // DO 8 and AO 1 lie outside the channels the module provides.
        assertThrows(IllegalStateException.class, () -> io.writeDO(8, true));
        assertThrows(IllegalStateException.class, () -> io.writeAO(1, (short) 5));
    }
}
