/*
 * Reads and writes the SII EEPROM of the drive at position 2 on simulated network a1main. Access
 * goes two ways: through the slave's Sii calls, and through the pure ProtocolCodes and EsiParser
 * functions applied to a raw 2048-byte image from readEeprom. Sii calls return a SiiReadStatus and
 * deliver their results through one-element arrays. bind creates a master and binds the network
 * before each test, and close releases it afterwards.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.internal.EsiParser;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.statics.ProtocolCodes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.IntPredicate;

import static org.junit.jupiter.api.Assertions.*;

/** SII/EEPROM of a slave (segment-a1.txt: slave 2 of a1main is the drive, serial 0). */
class SiiEepromTest {

    private EtherCATMaster master;
    private Slave drive;

    @BeforeEach
    void bind() {
        master = EtherCATMaster.create();
        // setNetwork returns the number of slaves found, three for a1main. getSlave then takes the
        // 1-based position of the drive.
        assertEquals(3, master.setNetwork("a1main"));
        drive = master.getSlave(2);
    }

    @AfterEach
    void close() {
        master.close();
    }

    @Test
    void eepromGivesIdentityCategoriesAndGeneralInfo() {
        Sii sii = drive.sii();
        SiiIdentity[] id = new SiiIdentity[1];
        assertEquals(SiiReadStatus.OK, sii.tryReadIdentity(id));
        assertEquals(0xE99, id[0].vendorId);
        assertEquals(0x3003, id[0].productCode);
        assertEquals(0x20, id[0].revisionNo);

        SiiGeneralInfo[] gi = new SiiGeneralInfo[1];
        assertEquals(SiiReadStatus.OK, sii.tryGetGeneralInfo(gi));
        assertEquals(0x27, gi[0].coeDetails);
        assertTrue(gi[0].supportsFoE() && gi[0].supportsEoE() && gi[0].supportsSoE());
        assertEquals(120, gi[0].ebusCurrentMa);

        byte[] image = drive.readEeprom(0, 2048);
        assertEquals(2048, image.length);
        // The string indexes taken from the general info are resolved against the raw image, which
        // holds three strings in all.
        assertEquals("A1-DRIVE", ProtocolCodes.siiGetStringByIndex(image, gi[0].orderIdx));
        assertEquals("A1 servo drive", ProtocolCodes.siiGetStringByIndex(image, gi[0].nameIdx));
        assertEquals("Drive", ProtocolCodes.siiGetStringByIndex(image, gi[0].groupIdx));
        assertEquals(3, ProtocolCodes.siiGetStringCount(image));
        assertEquals(0xE99, ProtocolCodes.siiGetVendorId(image));
        assertEquals(5, ProtocolCodes.siiGetConfiguredAlias(image));
        assertTrue(EsiParser.verifyEepromCrc(image));
        short[] cats = ProtocolCodes.siiEnumerateCategories(image);
        // Arrays.copyOf keeps the comparison to the first four category types, in the order they
        // appear in the image.
        assertArrayEquals(new short[] {10, 30, 40, 41}, Arrays.copyOf(cats, 4));

        int[] off = new int[1], size = new int[1];
        // tryFindCategory and the pure siiFindCategory agree on the byte offset of category 30,
        // whose size is 32 bytes in both.
        assertEquals(SiiReadStatus.OK, sii.tryFindCategory(30, off, size));
        ProtocolCodes.SiiCategory pure = ProtocolCodes.siiFindCategory(image, 30);
        assertEquals(pure.byteOffset, off[0]);
        assertEquals(32, size[0]);
        assertEquals(32, pure.sizeBytes);
        byte[][] data = new byte[1][];
        assertEquals(SiiReadStatus.OK, sii.tryReadCategory(41, data, 256));
        int sm = ProtocolCodes.siiFindCategory(image, 41).byteOffset;
        // The bytes returned for category 41 equal the image slice starting at that category's
        // offset. The read therefore returns the category body itself.
        assertArrayEquals(Arrays.copyOfRange(image, sm, sm + data[0].length), data[0]);
        assertEquals(4 * 8, data[0].length);   // two mailbox SMs, outputs, inputs
    }

    @Test
    void writtenWordsAreReadBack() {
        // The master took the serial (0) from the EEPROM at its scan; tryGetSerialNumber then asks the EEPROM.
        assertEquals(0, drive.serialNumber());
        // 0x1C is a byte address. The four bytes written there read back as serial 0x12345678, and
        // reading 3 bytes from 0x1D returns {0x56, 0x34, 0x12}, so an odd start address is
        // accepted.
        assertTrue(drive.writeEeprom(0x1C, new byte[] {0x78, 0x56, 0x34, 0x12}));
        int[] sn = new int[1];
        assertTrue(drive.tryGetSerialNumber(sn));
        assertEquals(0x12345678, sn[0]);
        assertArrayEquals(new byte[] {0x56, 0x34, 0x12}, drive.readEeprom(0x1D, 3));
    }

    @Test
    void missingCategoriesShortReadsAndPdiOwnership() {
        Sii sii = drive.sii();
        int[] off = new int[1], size = new int[1];
        assertEquals(SiiReadStatus.NOT_FOUND, sii.tryFindCategory(60, off, size));
        // A read that runs past the 2048-byte end is cut to the 2 bytes left. A read that starts
        // at 2048 returns null.
        assertEquals(2, drive.readEeprom(2046, 4).length);
        assertNull(drive.readEeprom(2048, 2));

        // The EEPROM assigned to the PDI: the master can neither read nor write it.
        assertTrue(drive.writeRegister(0x0500, new byte[] {1}));
        // eepPDI reports the ownership value just written to register 0x0500. Writing 0 there
        // later hands the EEPROM back to the master, so the final step can write again.
        assertEquals(1, drive.eepPDI());
        SiiGeneralInfo[] gi = new SiiGeneralInfo[1];
        assertEquals(SiiReadStatus.READ_FAILED, sii.tryFindCategory(30, off, size));
        assertEquals(SiiReadStatus.READ_FAILED, sii.tryGetGeneralInfo(gi));
        assertNull(drive.readEeprom(0, 2));
        assertFalse(drive.writeEeprom(0, new byte[] {0, 0}));
        assertTrue(drive.writeRegister(0x0500, new byte[] {0}));

        // An end marker at the first category leaves no general category at all.
        assertTrue(drive.writeEeprom(0x80, new byte[] {(byte) 0xFF, (byte) 0xFF}));
        assertEquals(SiiReadStatus.NOT_FOUND, sii.tryGetGeneralInfo(gi));
    }

    @Test
    void pureParsersStayInsideTheImage() {
        byte[] image = drive.readEeprom(0, 2048);
        int general = ProtocolCodes.siiFindCategory(image, 30).byteOffset;
        // The cut falls halfway through the 32-byte general category. siiFindCategory then reports
        // offset -1, and enumeration stops after category 10 instead of reading past the array.
        byte[] cut = Arrays.copyOf(image, general + 16);
        assertEquals(-1, ProtocolCodes.siiFindCategory(cut, 30).byteOffset);
        assertArrayEquals(new short[] {10}, ProtocolCodes.siiEnumerateCategories(cut));
        // A 12-byte all-zero buffer gives vendor 0. String index 4, past the three strings, gives
        // an empty result rather than an exception.
        assertEquals(0, ProtocolCodes.siiGetVendorId(new byte[12]));
        assertEquals("", ProtocolCodes.siiGetStringByIndex(image, 4));
        // The CRC helper is pinned by a fixed expected value over the nine ASCII digits.
        assertEquals((byte) 0xFB, EsiParser.computeEepromCrc8("123456789".getBytes(StandardCharsets.US_ASCII), 9));

        IntPredicate[] coe = {ProtocolCodes::siiCoeEnabled, ProtocolCodes::siiCoeSdoInfo, ProtocolCodes::siiCoePdoAssign,
                ProtocolCodes::siiCoePdoConfig, ProtocolCodes::siiCoeUploadAtStartup, ProtocolCodes::siiCoeCompleteAccess};
        // Each CoE predicate tests one bit of the detail value. Bit k alone makes predicate k
        // true, and every other low bit set leaves it false. For example, siiCoePdoAssign is true
        // for 4 and false for 0xFB.
        for (int bit = 0; bit < coe.length; bit++) {
            assertTrue(coe[bit].test(1 << bit));
            assertFalse(coe[bit].test(0xFF & ~(1 << bit)));
        }
        // FoE and EoE each test bit 0 of their own detail value: 1 enables, and 0xFE, where every
        // other bit is set, does not.
        assertTrue(ProtocolCodes.siiFoeEnabled(1) && ProtocolCodes.siiEoeEnabled(1));
        assertFalse(ProtocolCodes.siiFoeEnabled(0xFE) || ProtocolCodes.siiEoeEnabled(0xFE));
    }
}
