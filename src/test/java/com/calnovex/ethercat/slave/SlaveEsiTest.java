/*
 * Loads ESI XML files from test resources and binds them to the four slaves of simulated network
 * h0. Binding goes through EsiRegistry, through the per-slave Esi and Slave calls, and through
 * SlaveEsi, which parses a file for one slave without binding it. open resolves both file paths
 * and creates the master before each test. close releases the master and clears EsiRegistry's
 * loaded devices, so each test starts with none loaded.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.internal.EsiModel;
import com.calnovex.ethercat.internal.EsiRegistry;
import com.calnovex.ethercat.master.EsiDeclareState;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ESI devices bound to the slaves of adapter h0 (segment-h.txt) and read per slave. */
class SlaveEsiTest {

    private EtherCATMaster master;
    private String drive;
    private String io;

    @BeforeEach
    void open() throws Exception {
        // Resource URLs go through toURI and Paths, so the strings passed to the ESI calls are
        // file-system paths rather than URLs.
        drive = Paths.get(getClass().getResource("/esi/h/h-drive.xml").toURI()).toString();
        io = Paths.get(getClass().getResource("/esi/h/h-io.xml").toURI()).toString();
        master = EtherCATMaster.create();
        assertEquals(4, master.setNetwork("h0"));
    }

    @AfterEach
    void close() {
        master.close();
        EsiRegistry.clearLoaded();
    }

    private Slave slave(int i) {
        return master.slaves().get(i - 1);
    }

    @Test
    void bindDeviceToSlave() {
        // bindSlave returns 1 when the file's device matches slave 1 and is bound. It returns 0
        // for slave 4 further down, where the revision rule fails.
        assertEquals(1, EsiRegistry.bindSlave(master, 1, drive));
        assertTrue(slave(1).hasEsi());
        assertEquals("1.11", slave(1).esiVersion());
        assertEquals("Vendor H & Co", slave(1).vendorName());

        // An Esi handle built from the master index and position 2 reports no ESI and an empty
        // vendor name. That changes once SetEsiFile returns 0 for a matching file.
        Esi esi = new Esi(master.MasterIndex, (short) 2);
        assertFalse(esi.HasEsi());
        assertEquals("", esi.VendorName());
        assertEquals(0, esi.SetEsiFile(io));
        assertTrue(esi.HasEsi());
        assertEquals("1.11", esi.EsiVersion());
    }

    @Test
    void matchingFollowsIdentityAndRevisionRule() throws Exception {
        EsiRegistry.loadPath(Paths.get(drive).getParent().toString());
        // Slaves 2 and 3 (revision equal and greater) pass EQ_OR_G, slave 4 (older) does not.
        assertEquals(3, EsiRegistry.applyAllSlaves(master));
        assertTrue(slave(3).hasEsi());
        assertFalse(slave(4).hasEsi());
        // setEsiFile separates its failures. It returns -2 when the file's device does not fit the
        // slave (an older revision for slave 4, another product for slave 1), and -1 when the file
        // cannot be opened.
        assertEquals(-2, slave(4).setEsiFile(io));
        assertEquals(-2, slave(1).setEsiFile(io));                  // other product
        assertEquals(-1, slave(1).setEsiFile(io + ".missing"));
        assertEquals(0, EsiRegistry.bindSlave(master, 4, io));
        // Clearing the loaded devices also drops existing bindings, so slave 3, bound above,
        // reports no ESI afterwards.
        EsiRegistry.clearLoaded();
        assertFalse(slave(3).hasEsi());
    }

    @Test
    void deviceIdentityAndDetails() {
        // findDevice parses the file for slave 1's identity without binding it. The DC checks in
        // dcOpModesFromEsi still see the slave as unbound after the same call.
        EsiModel.SlaveInfo info = new SlaveEsi(master.MasterIndex, (short) 1).findDevice(drive);
        assertEquals(0xE48, info.vendorId);
        assertEquals(0x00480002, info.productCode);
        assertEquals(0x00010000, info.revision);
        assertEquals("H-DRIVE", info.deviceName);
        assertEquals("H-DRIVE servo <1 axis>", info.description);
        assertEquals("Drive", info.groupType);
        assertEquals("2.1", info.hardwareVersion);
        assertEquals("YYK", info.physics);
        assertEquals("EBUS", info.ports.get(2).link);
        assertTrue(info.supportsCoE && info.supportsFoE && !info.supportsEoE);
        assertTrue(info.supportFlags.supportsSdoInfo && info.supportFlags.supportsPdoAssign);
        assertFalse(info.supportFlags.supportsPdoConfig);
        // sdoTimeoutKnown and hasSdoTimeout together tell an attribute declared false apart from
        // one the file leaves out.
        assertTrue(info.supportFlags.sdoTimeoutKnown && !info.supportFlags.hasSdoTimeout);   // DiagHistory="0"
        assertEquals(100, info.mailboxTimeout.rxTimeout);
        assertEquals(2000, info.mailboxTimeout.txTimeout);
        assertEquals(2048, info.eeprom.size);
        assertEquals("080E00CC88130000", info.eeprom.data);
        assertEquals(0x1080, info.eeprom.bootstrap.txMailbox);
        assertEquals(0x80, info.eeprom.bootstrap.txSize);
        assertEquals(220, info.electrical.value);
    }

    @Test
    void syncManagersAndPdos() {
        SlaveEsi esi = new SlaveEsi(master.MasterIndex, (short) 1);
        // listEntries gives the sync managers in file order, so index 1 is the second one and
        // index 2 the third.
        List<EsiModel.EepromHeader> sms = esi.listEntries(drive);
        assertEquals(4, sms.size());
        assertEquals("MBoxIn", sms.get(1).smName);
        assertEquals(0x1080, sms.get(1).startAddress);
        assertEquals(0x22, sms.get(1).smControl);
        assertEquals(3, sms.get(2).smType);
        assertEquals(6, sms.get(2).smLength);

        EsiModel.PdoMapping pdos = esi.getPdoConfig(drive);
        assertEquals(2, pdos.rxPdos.size());
        EsiModel.PdoInfo rx = pdos.rxPdos.get(0);
        assertEquals(0x1600, rx.pdoIndex);
        assertTrue(rx.fixed && rx.mandatory);
        assertEquals(2, rx.smAssignment);
        // excludes lists the PDO indexes that may not be assigned together with 0x1600.
        assertEquals(List.of(0x1601), rx.excludes);
        assertEquals(0x607A, rx.entries.get(1).index);
        assertEquals(32, rx.entries.get(1).bitLength);
        assertEquals("DINT", rx.entries.get(1).typeName);
        assertEquals("Statusword", pdos.txPdos.get(0).entries.get(0).entryName);
    }

    @Test
    void dcOpModesFromEsi() {
        EsiModel.SlaveInfo info = new SlaveEsi(master.MasterIndex, (short) 1).findDevice(drive);
        assertEquals(2, info.dcOpModes.entries.size());
        assertTrue(info.dcOpModes.hasSync1);
        EsiModel.SyncManagerInfo dc = info.dcOpModes.entries.get(1);
        assertEquals(0x0700, dc.dcMode);
        assertEquals(1000000, dc.cycleTime0);
        assertEquals(250000, dc.shift0);
        assertEquals(2, dc.sync1Type);

        assertEquals(-1, slave(1).DC().dcSyncModeFromEsi());        // not bound yet
        assertFalse(slave(1).DC().hasEsiDcSync());
        // Before binding, the DC queries report -1, false and UNREADABLE. That differs from a
        // bound file that declares no DC data, which shows up as isNotDeclared for slave 2 below.
        assertEquals(EsiDeclareState.UNREADABLE, slave(1).DC().esiDcAssignActivate().state);
        slave(1).setEsiFile(drive);
        assertEquals(3, slave(1).DC().esiDcSyncMode());             // SYNC0 and SYNC1
        // Once slave 1 is bound with setEsiFile, the AssignActivate value 0x0700 comes from the
        // file's DC op mode, matching dcMode above.
        assertEquals(0x0700, slave(1).DC().esiDcAssignActivate().value);
        slave(2).setEsiFile(io);
        assertTrue(slave(2).DC().esiDcAssignActivate().isNotDeclared());
    }

    @Test
    void initCommandsBecomeStartupParameters() {
        // Each InitCmd of the drive file becomes one StartupParameter, carrying its index, data
        // bytes, transition and comment. The second parameter is a complete-access command.
        List<Startup.StartupParameter> params = new SlaveEsi(master.MasterIndex, (short) 1).getStartupParameters(drive);
        assertEquals(2, params.size());
        assertEquals(0x6060, params.get(0).Index);
        assertArrayEquals(new byte[] {8}, params.get(0).Data);
        // transitionEnum maps the stored transition to Startup.Transition. PS is the step from
        // PRE_OP to SAFE_OP.
        assertEquals(Startup.Transition.PS, params.get(0).transitionEnum());
        assertEquals("Mode of operation: CSP", params.get(0).Description);
        assertTrue(params.get(1).CompleteAccess);
        assertArrayEquals(new byte[] {1, 0, 0, 0x16}, params.get(1).Data);
        // 264 data bytes do not fit the 256-byte InitCmd buffer: refused, not cut.
        assertThrows(IllegalArgumentException.class,
                () -> new SlaveEsi(master.MasterIndex, (short) 2).getStartupParameters(io));
    }
}
