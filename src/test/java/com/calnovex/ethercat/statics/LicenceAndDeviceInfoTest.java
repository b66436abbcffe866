/*
 * Pins what the licence, version, device and kernel-driver queries report when no licence key is
 * accepted and no kernel driver is installed. Authorization.activate answers with a two-element
 * string array, and the master's cache pool follows the unverified licence status. Version strings
 * come from the loaded native library and the device name from the Linux hostname file.
 * KernelGuard and DriverVersionHelper report the missing driver both as a status and through a
 * thrown exception.
 */
package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.master.CachePoolMode;
import com.calnovex.ethercat.master.CachePoolStatus;
import com.calnovex.ethercat.master.CalnovexKernelNotAvailableException;
import com.calnovex.ethercat.master.CalnovexKernelStatus;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.master.KernelGuard;
import com.calnovex.ethercat.utils.DLL;
import com.calnovex.ethercat.utils.DriverVersionHelper;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LicenceAndDeviceInfoTest {

    @Test
    void licenceIsNeverGranted() {
        // A well-formed JSON key, an empty string and null all get the same answer: element 0 is
        // "false" and element 1 an explanation.
        for (String key : new String[] {"{\"key\":\"ABCD-1234\",\"expires\":\"2099-12-31\"}", "", null}) {
            String[] r = Authorization.activate(key);
            assertEquals("false", r[0]);
            assertTrue(r[1].contains("stand-in"), r[1]);
        }
        // A refused activation leaves the status at NOT_VERIFIED and the user email empty.
        assertEquals(Authorization.LicenseStatus.NOT_VERIFIED, Authorization.getLicenseStatus());
        assertEquals("", DeviceInfo.getUserEmail());

        EtherCATMaster m = EtherCATMaster.create();
        try {
            // Without a verified licence, the cache pool stays in mode NONE and is not ready, the
            // integrity check is false, and the error text names the missing licence.
            assertEquals(CachePoolStatus.NOT_VERIFIED, m.cachePoolStatus());
            assertEquals(CachePoolMode.NONE, m.cachePoolMode());
            assertFalse(m.isCachePoolReady());
            assertFalse(m.checkBufferIntegrity());
            assertTrue(m.cachePoolError().contains("No licence"));
        } finally {
            m.close();
        }
    }

    @Test
    void versionAndDeviceReportTheStandIn() throws Exception {
        assertTrue(DLL.isAvailable());
        // DLL reports a three-part version, while both VersionInfo classes report the four-part
        // form of the same number.
        assertEquals("1.0.0", DLL.getVersionNumber());
        assertEquals("1.0.0.0", VersionInfo.getDllVersion());
        assertEquals("1.0.0.0", com.calnovex.ethercat.utils.VersionInfo.getVersionNumber());
        assertFalse(VersionInfo.getBuildDate().isEmpty());
        // fingerprint of the library JNA loaded (jna.library.path, the platform's file name)
        assertTrue(com.calnovex.ethercat.utils.VersionInfo.getChecksum().matches("[0-9A-F]{5}"));

        // This path is read from the Linux procfs, so the test needs Linux; DeviceInfo must return
        // the same trimmed name.
        String host = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
        assertEquals(host, DeviceInfo.getDeviceName());
        assertEquals("", DeviceInfo.getSerialNumber());

        EtherCATMaster m = EtherCATMaster.create();
        try {
            // The master identity comes from the native side, with the same three-part version as
            // DLL.
            assertEquals("Calnovex.Core stand-in", m.getMasterIdentity().getDeviceNameString());
            assertEquals("1.0.0", m.getMasterIdentity().getSwVersionString());
        } finally {
            m.close();
        }
    }

    @Test
    void noKernelDriverHere() {
        // assertAvailable turns the NotInstalled status into an exception that carries it, with a
        // message starting with the same wording.
        assertEquals(CalnovexKernelStatus.NotInstalled, KernelGuard.probe());
        CalnovexKernelNotAvailableException e =
                assertThrows(CalnovexKernelNotAvailableException.class, KernelGuard::assertAvailable);
        assertEquals(CalnovexKernelStatus.NotInstalled, e.getStatus());
        assertTrue(e.getMessage().startsWith("Kernel driver is not installed"));
        assertFalse(KernelGuard.getInstallerUrl().isEmpty());

        DriverVersionHelper.DriverVersionInfo d = DriverVersionHelper.get();
        // Without the driver, the version falls back to N/A, the error text carries the native
        // error number, and checkCompatibility returns a message instead of throwing.
        assertFalse(d.Available);
        assertEquals("N/A", d.getVersion());
        assertTrue(d.ErrorMessage.contains("error 2"));
        assertTrue(DriverVersionHelper.checkCompatibility().Message.contains("跳过校验"));
    }
}
