/*
 * Checks that the ESI XML reader turns each device entry of a file into a DeviceDescription, in
 * file order. Each description gets its product code, revision, name, mailbox protocol bits and DC
 * settings, and the vendor id and name are copied onto every device. A file that can't be read
 * yields an empty list rather than an exception.
 */
package com.calnovex.ethercat.utils;

import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EsiFileTest {

    /**
     * parseEsiFile takes a file system path, so the classpath resource URL is converted to one
     * through its URI.
     */
    private static String resource(String name) throws Exception {
        return Paths.get(EsiFileTest.class.getResource(name).toURI()).toString();
    }

    @Test
    void parseEsiFileReadsEveryDevice() throws Exception {
        List<ESI.DeviceDescription> devices = ESI.parseEsiFile(resource("/esi/two-devices.xml"));

        assertEquals(2, devices.size());
        ESI.DeviceDescription io = devices.get(0);
        assertEquals(0x1001, io.productCode);
        assertEquals(0x00010000, io.revisionNumber);
        assertEquals("DIO16 digital I/O", io.deviceName);
        assertEquals(0x04, io.mbxProtocol);
        // The first device declares no DC settings, so dcAssignActivate reads 0.
        assertEquals(0, io.dcAssignActivate);
        assertEquals(0xE99, io.vendorId);
        assertEquals("Test Vendor", io.vendorName);
        assertEquals("YY", io.physics);

        ESI.DeviceDescription drive = devices.get(1);
        assertEquals(0x2002, drive.productCode);
        assertEquals(3, drive.revisionNumber);
        assertEquals("SERVO1 servo drive", drive.deviceName);
        // mbxProtocol is a bit set: the drive declares two protocols, giving 0x04 | 0x08 = 0x0C.
        assertEquals(0x04 | 0x08, drive.mbxProtocol);
        assertEquals(0x0300, drive.dcAssignActivate);
        assertEquals(1000000, drive.dcSync0CycleNs);
        // Both devices carry the same vendor id 0xE99.
        assertEquals(0xE99, drive.vendorId);
    }

    @Test
    void unreadableFileGivesEmptyList() {
        assertTrue(ESI.parseEsiFile("/nonexistent/esi.xml").isEmpty());
    }
}
