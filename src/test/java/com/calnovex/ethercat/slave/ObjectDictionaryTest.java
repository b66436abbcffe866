/*
 * Exercises CoE SDO Information against slave 0 of simulated adapter b1, and the master's own
 * dictionary. loadObjectDictionary returns the object list, and find picks one object out of it by
 * index. getObjectDescription and getEntryDescription describe a single object or a single entry
 * without loading the whole list. The master side is read and written through
 * MasterObjectDictionary and Diagnostics. Every test brings the bus to PRE_OP with BSim.up before
 * any mailbox request.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.Diagnostics;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.master.MasterObjectDictionary;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** SDO Information on the DRIVE of adapter b1, and the master's own object dictionary. */
class ObjectDictionaryTest {
    private final EtherCATMaster master = EtherCATMaster.create();

    @AfterEach
    void close() {
        master.close();
    }

    /**
     * Masks Index with 0xFFFF so that a 16-bit index stored as a negative value still equals the
     * positive int argument. When no object matches, orElseThrow throws NoSuchElementException,
     * which fails the calling test instead of returning null.
     */
    private static CoE.ObjectDictionary find(CoE.OdListResult od, int index) {
        return od.objects.stream().filter(o -> (o.Index & 0xFFFF) == index).findFirst().orElseThrow();
    }

    @Test
    void slaveAndMasterDictionariesDescribeTheirObjects() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CoE coe = master.slaves().get(0).coe();
        CoE.OdListResult od = coe.loadObjectDictionary();
        assertTrue(od.ok);
        CoE.ObjectDictionary identity = find(od, 0x1018);
        assertEquals("Identity", identity.Name);
        assertEquals(4, identity.MaxSub);
        // The count is one more than MaxSub (5 against 4), so the entry list holds a slot for
        // subindex 0 as well. That is why get(2) is the entry of subindex 2, "Product code".
        assertEquals(5, identity.getCount());
        assertEquals("Product code", identity.getOEList().get(2).Name);
        assertEquals(32, identity.getOEList().get(2).BitLength);
        assertEquals(0x0007, find(od, 0x1000).Datatype);

        CoE.ObjectDescriptionResult limits = coe.getObjectDescription((short) 0x2004);
        assertTrue(limits.ok);
        assertEquals("Limits", limits.value.Name);
        assertEquals(9, limits.value.ObjectCode);
        assertEquals(3, limits.value.MaxSub);
        CoE.EntryDescriptionResult label = coe.getEntryDescription((short) 0x2001, (byte) 0);
        assertEquals(0x0009, label.value.DataType);
        assertEquals(128, label.value.BitLength);
        assertEquals(0x3F, label.value.ObjAccess);

        MasterObjectDictionary mod = master.masterOD();
        // Each readObject result is compared with a BSim.le encoding of the expected number at a
        // fixed width: 4 bytes here and 2 bytes in the Diagnostics check below.
        assertArrayEquals(BSim.le(0xB402, 4), mod.readObject(0x8001, (byte) 6));
        assertArrayEquals("IO401".getBytes(), mod.readObject(0x8002, (byte) 3));
        assertEquals(EcState.PRE_OP.getValue(), mod.alStatusExtended(3));
        assertEquals(0x03, mod.linkStatus(2));
        assertArrayEquals(new int[] {0x1000, 0x1002, 0, 0}, mod.fixedAddrConnPorts(2));
        assertArrayEquals(BSim.le(0x1001, 2), new Diagnostics(master.MasterIndex).readEtg1510Object(0x9002, (byte) 1));
    }

    @Test
    void missingObjectsAndReadOnlyEntriesAreRefused() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CoE.ObjectDescriptionResult none = master.slaves().get(0).coe().getObjectDescription((short) 0x2100);
        assertFalse(none.ok);
        // The request is refused with abort code 0x0602, yet wkc is 1. The mailbox exchange
        // therefore reached the slave, and only the request itself was rejected.
        assertEquals(0x0602, none.abortCode);
        assertEquals(1, none.wkc);

        MasterObjectDictionary mod = master.masterOD();
        assertNull(mod.readObject(0x8004, (byte) 1));
        assertNull(mod.readObject(0xA001, (byte) 0x0A));
        // Subindex 1 of 0x8001 refuses writes, while subindex 5 of 0xA001 takes a one-byte value
        // that linkPreset then reports. A two-byte payload to that same subindex is refused, so
        // the write size has to match the entry.
        assertFalse(mod.writeObject(0x8001, (byte) 1, new byte[2]));
        assertTrue(mod.writeObject(0xA001, (byte) 5, new byte[] {3}));
        assertEquals(3, mod.linkPreset(1));
        assertFalse(mod.writeObject(0xA001, (byte) 5, new byte[] {3, 0}));
    }

    @Test
    void completeAccessDataSplitsByTheObjectsEntries() {
        BSim.up(master, "b1", EcState.PRE_OP);
        CoE coe = master.slaves().get(0).coe();
        CoE.ObjectDictionary limits = find(coe.loadObjectDictionary(), 0x2004);
        // sdoRead with true as its third argument returns the complete-access payload of 0x2004.
        // parseCompleteAccessData cuts that payload into one array per subindex, following the
        // entries of the loaded description. Four keys come back for MaxSub 3, so subindex 0 is
        // included. Subindex 1 gets two bytes {-5, -1}, and subindex 3 gets one byte.
        Map<Integer, byte[]> subs = CoE.parseCompleteAccessData(coe.sdoRead((short) 0x2004, (byte) 0, true).data, limits);
        assertEquals(4, subs.size());
        assertArrayEquals(new byte[] {-5, -1}, subs.get(1));
        assertArrayEquals(new byte[] {5, 0}, subs.get(2));
        assertArrayEquals(new byte[] {1}, subs.get(3));
    }
}
