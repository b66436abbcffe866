/*
 * Tests ESI handling in EsiRegistry, EsiNative and EsiParser against XML resources on the test
 * classpath. The tests load a folder and parse one device, reject broken, non-ESI and missing
 * files, check the revision matching rules and read the object dictionary of a loaded device.
 * Loaded files stay in a shared registry, and clear empties it after every test so that load
 * counts and device indexes start fresh.
 */
package com.calnovex.ethercat.internal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ESI files read by the stand-in: loading, the native parser view, revision rules and the OD. */
class EsiNativeTest {

    /**
     * Turns a classpath resource into a file system path because the loaders take path strings; a
     * missing resource makes getResource return null and fails the test.
     */
    static String res(String name) throws Exception {
        return Paths.get(EsiNativeTest.class.getResource(name).toURI()).toString();
    }

    @AfterEach
    void clear() {
        // Without this, a file loaded by an earlier test would make a later load of it return 0
        // and break the count assertions.
        EsiRegistry.clearLoaded();
    }

    @Test
    void loadFolderAndParseDevices() throws Exception {
        // The folder holds two ESI files; the key set check shows that the registry keys entries
        // by bare file name.
        assertEquals(2, EsiRegistry.loadPath(res("/esi/h")));
        assertEquals(2, EsiRegistry.getLoadedCount());
        assertEquals(Set.of("h-drive.xml", "h-io.xml"), EsiRegistry.getLoadedFiles().keySet());
        // A file loaded before adds no device.
        assertEquals(0, EsiNative.loadFile(res("/esi/h/h-io.xml")));

        // The drive file declares exactly one device, and parseEsiFile returns it as a list.
        List<EsiParser.DeviceInfo> devices = EsiParser.parseEsiFile(res("/esi/h/h-drive.xml"));
        assertEquals(1, devices.size());
        EsiParser.DeviceInfo drive = devices.get(0);
        assertEquals(0xE48, drive.vendorId);
        assertEquals(0x00480002, drive.productCode);
        assertEquals(0x00010000, drive.revision);
        assertEquals("H-DRIVE", drive.type);
        assertEquals("H-DRIVE servo <1 axis>", drive.name);
        assertEquals("Drive", drive.groupName);
        // The expected mask is 0x04 | 0x08, which is 12.
        assertEquals(0x04 | 0x08, drive.mailboxProtocols);   // FoE and CoE in the EsiNative bitmask
        // The lookup uses product 0x00480001 with revision 0, not the parsed 0x00480002, and
        // expects that device's check-revision text to parse to EQ_OR_G.
        assertEquals(EsiParser.RevisionMatch.EQ_OR_G, EsiNative.parseDcSyncMode(
                EsiNative.getLoadedDeviceText(EsiNative.findLoadedDevice(0xE48, 0x00480001, 0), EsiNative.FIELD_CHECK_REVISION)));
    }

    @Test
    void unreadableFilesAreNotLoaded(@TempDir Path dir) throws Exception {
        Path broken = dir.resolve("broken.xml");
        Files.writeString(broken, "<EtherCATInfo><Vendor><Id>1</Id></EtherCATInfo>");
        // A return of -1 marks a file that could not be loaded; here the Vendor element is never
        // closed.
        assertEquals(-1, EsiNative.loadFile(broken.toString()));
        assertEquals(-1, EsiNative.loadFile(res("/eni-h.xml")));          // well-formed, but not ESI
        assertEquals(-1, EsiNative.loadFile(dir.resolve("missing.xml").toString()));
        // Only files that load are counted, so a directory holding just broken.xml gives 0 and the
        // registry stays empty.
        assertEquals(0, EsiNative.loadDirectory(dir.toString()));
        assertEquals(0, EsiNative.getLoadedCount());
        assertTrue(EsiParser.parseEsiFile(broken.toString()).isEmpty());
    }

    @Test
    void revisionRules() {
        // The third argument selects the rule: -1 none, 0 equal, 1 equal or greater, 2 low word
        // equal, 3 high word equal, 4 low word equal or greater, 5 high word equal or greater.
        assertTrue(EsiRegistry.matchRevision(1, 5, -1));                    // NONE
        assertTrue(EsiRegistry.matchRevision(5, 5, 0));                     // EQ
        assertFalse(EsiRegistry.matchRevision(6, 5, 0));
        assertTrue(EsiRegistry.matchRevision(6, 5, 1));                     // EQ_OR_G
        assertFalse(EsiRegistry.matchRevision(4, 5, 1));
        // 0xFFFFFFFF passed as a long counts as greater than 1, so revisions are compared as
        // unsigned 32-bit values.
        assertTrue(EsiRegistry.matchRevision(0xFFFFFFFFL, 1, 1));           // compared unsigned
        assertTrue(EsiRegistry.matchRevision(0x00020005, 0x00010005, 2));   // LW_EQ
        assertFalse(EsiRegistry.matchRevision(0x00010006, 0x00010005, 2));
        assertTrue(EsiRegistry.matchRevision(0x00010009, 0x00010005, 3));   // HW_EQ
        assertFalse(EsiRegistry.matchRevision(0x00020005, 0x00010005, 3));
        // For rule 4, low word 0x0006 is at least 0x0005, so the check passes even though the high
        // word 0 is below 1; 0x0004 fails. For rule 5, high word 0x0002 is at least 0x0001
        // whatever the low word is.
        assertTrue(EsiRegistry.matchRevision(0x00000006, 0x00010005, 4));   // LW_EQ_OR_G
        assertFalse(EsiRegistry.matchRevision(0x00010004, 0x00010005, 4));
        assertTrue(EsiRegistry.matchRevision(0x00020000, 0x00010005, 5));   // HW_EQ_OR_G
        assertFalse(EsiRegistry.matchRevision(0x00000009, 0x00010005, 5));
    }

    @Test
    void objectDictionaryFromEsi() throws Exception {
        assertEquals(1, EsiNative.loadFile(res("/esi/h/h-drive.xml")));
        // The registry was emptied after the last test, so the one device loaded here is at index
        // 0.
        int dev = EsiNative.findLoadedDevice(0xE48, 0x00480002, 0x00010000);
        assertEquals(0, dev);

        List<EsiNative.OdObjectInfo> objects = EsiNative.getLoadedDeviceOdObjects(dev);
        assertEquals(4, objects.size());
        EsiNative.OdObjectInfo type = objects.get(0);
        assertEquals(0x1000, type.index);
        assertEquals(7, type.objectCode);
        assertEquals(0x0007, type.dataType);                                // UDINT
        assertEquals("Device type", type.objectName);
        EsiNative.OdObjectInfo identity = objects.get(1);
        assertEquals(9, identity.objectCode);
        assertEquals(3, identity.entryCount);
        // Three entries with a highest subindex of 2 means subindex 0 plus subindexes 1 and 2.
        assertEquals(2, identity.maxSub);
        EsiNative.OdObjectInfo target = objects.get(3);
        assertEquals(1, target.access);                                     // rw
        assertEquals(1, target.pdoMapping);                                 // RxPDO
        assertEquals(0x0004, target.dataType);                              // DINT

        // 0x1C12: sub 0 plus an array of two UINT elements.
        List<EsiNative.OdEntryInfo> assign = EsiNative.getLoadedDeviceOdEntries(dev, 0x1C12);
        assertEquals(3, assign.size());
        assertEquals(2, assign.get(2).subIndex);
        assertEquals(16, assign.get(2).bitLength);
        // Element 2 starts at bit 32, after the bits taken by subindex 0 and element 1.
        assertEquals(32, assign.get(2).bitOffset);
        assertEquals(0x0006, assign.get(2).dataType);
        assertEquals("SubIndex 002", assign.get(2).entryName);
        assertEquals("Product code", EsiNative.getLoadedDeviceOdEntries(dev, 0x1018).get(2).entryName);
        // An index the device's dictionary lacks gives an empty list, not null.
        assertTrue(EsiNative.getLoadedDeviceOdEntries(dev, 0x2000).isEmpty());
    }
}
