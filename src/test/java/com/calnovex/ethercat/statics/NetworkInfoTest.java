/*
 * Exercises adapter listing and bus scanning on adapters a2bus, a2ring, a2empty and topobus,
 * comparing slave counts, identities, redundancy and per-adapter scan status. A scan of an unknown
 * adapter fails with a NetworkScanException carrying a native code, and a global abort flag makes
 * scans fail until it is reset. Binding a master marks its adapter occupied until the master
 * closes. The batch redundant-pair search keeps per-adapter results, which getLastQFBPerNICSlaves
 * and getLastQFBPerNICStatus read afterwards, so those calls must follow a batch call.
 */
package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class NetworkInfoTest {

    /**
     * Throws NoSuchElementException if no adapter has exactly that name, which fails the test.
     */
    private static NetworkInfo find(List<NetworkInfo> all, String name) {
        return all.stream().filter(n -> n.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void listAdaptersAndScanTheBus() throws Exception {
        List<NetworkInfo> all = NetworkInfo.getAvailableNetworks(true, true);
        NetworkInfo bus = find(all, "a2bus");
        assertEquals("A2 bus", bus.getDescription());
        assertEquals(3, bus.getSlaveCount());
        assertEquals(NetworkInfo.NicScanStatus.FOUND, bus.getScanStatus());
        assertEquals(NetworkInfo.NicScanStatus.IDLE_NO_SLAVE, find(all, "a2empty").getScanStatus());
        assertEquals(3, bus.getRedundantSlaveCount());                    // its ring, seen from a2ring
        assertEquals(3, find(all, "a2ring").getRedundantSlaveCount());
        // An adapter with no slaves reports null, not zero, as its redundant count.
        assertNull(find(all, "a2empty").getRedundantSlaveCount());

        assertEquals(3, NetworkInfo.quickSlaveCount("a2bus"));
        List<NetworkInfo.ScannedSlaveInfo> slaves = NetworkInfo.scanSlaves("a2bus");
        // Slaves come back in bus order; the third is the drive, checked for vendor, serial and
        // alias.
        assertEquals(List.of("A2COUPLER", "A2DIO", "A2DRIVE"), slaves.stream().map(s -> s.name).toList());
        assertEquals(0xE99, slaves.get(2).vendorId);
        assertEquals(2102, slaves.get(2).serialNumber);
        assertEquals(9, slaves.get(2).aliasAddr);
        // scanAsync completes its future with the slave count, 3 here.
        assertEquals(3, EtherCATMaster.scanAsync("a2bus").get(5, TimeUnit.SECONDS));

        // The five-element array returned is pinned as it stands.
        int[] pair = EtherCATMaster.quickFindRedundantPairBatch(new String[] {"a2empty", "a2bus", "a2ring"});
        assertArrayEquals(new int[] {1, 1, 2, 3, 3}, pair);
        int[] counts = new int[3];
        // Copies up to 3 per-adapter counts in call order and returns how many it wrote; only
        // a2bus reports slaves.
        assertEquals(3, NetworkInfo.getLastQFBPerNICSlaves(counts, 3));
        assertArrayEquals(new int[] {0, 3, 0}, counts);
    }

    @Test
    void couplersCountTheSlavesCabledBehindThem() {
        // topobus: coupler 1, terminal 2 on its port 3, coupler 3 on its port 1, drive 4 after 3
        List<NetworkInfo.ScannedSlaveInfo> slaves = NetworkInfo.scanSlaves("topobus");
        // The terminal's parent value 0x1000 names the coupler, with port 3 as in the layout
        // above.
        assertEquals(0x1000, slaves.get(1).parent);
        assertEquals(3, slaves.get(1).parentPort);
        // 0x0B has bits 0, 1 and 3 set, so the coupler uses ports 0, 1 and 3.
        assertEquals(0x0B, slaves.get(0).activePorts);
        List<Map<String, Object>> couplers = NetworkInfo.determineCouplerStatus(slaves);
        // Only direct children count. Coupler 1 has terminal 2 and coupler 3, giving 2, and
        // coupler 3 has the drive, giving 1; the drive is not added again to coupler 1.
        assertEquals(List.of(2, 1), couplers.stream().map(c -> c.get("child_count")).toList());
    }

    @Test
    void boundAdapterShowsOccupied() {
        EtherCATMaster m = EtherCATMaster.create();
        try {
            m.setNetwork("a2bus");
            // Binding a2bus in this process marks it occupied in a fresh listing.
            assertTrue(find(NetworkInfo.getAvailableNetworks(true, true), "a2bus").isOccupiedByMaster());
            NetworkInfo.NicScanStatus[] st = new NetworkInfo.NicScanStatus[2];
            EtherCATMaster.quickFindRedundantPairBatch(new String[] {"a2bus", "a2empty"});
            // The status comes from the last batch call, in the order its names were given.
            assertEquals(2, NetworkInfo.getLastQFBPerNICStatus(st, 2));
            assertArrayEquals(new NetworkInfo.NicScanStatus[] {NetworkInfo.NicScanStatus.OCCUPIED_BY_MASTER,
                    NetworkInfo.NicScanStatus.IDLE_NO_SLAVE}, st);
        } finally {
            m.close();
        }
        // Closing the master frees the adapter again.
        assertFalse(find(NetworkInfo.getAvailableNetworks(true, true), "a2bus").isOccupiedByMaster());
    }

    @Test
    void unknownAdapterFailsWithNativeCode() throws Exception {
        NetworkInfo.NetworkScanException e = assertThrows(NetworkInfo.NetworkScanException.class,
                () -> NetworkInfo.quickSlaveCount("a2nowhere"));
        assertTrue(e.hasNativeCode());
        assertFalse(e.getOutcome().isSuccess());
        assertThrows(NetworkInfo.NetworkScanException.class, () -> NetworkInfo.scanSlaves("a2nowhere"));
        // scanAsync reports failure as a negative count in the future rather than as an exception,
        // but an empty name is rejected at once with IllegalArgumentException.
        assertTrue(EtherCATMaster.scanAsync("a2nowhere").get(5, TimeUnit.SECONDS) < 0);
        assertThrows(IllegalArgumentException.class, () -> EtherCATMaster.scanAsync(""));
        // getNetworkInfo returns null for an unknown adapter rather than throwing.
        assertNull(NetworkInfo.getNetworkInfo("a2nowhere"));
    }

    @Test
    void abortedScanFailsFast() {
        NetworkInfo.NetworkScanException e;
        try {
            // The abort flag is global and stays set, so finally resets it even when the assertion
            // fails, leaving later scans unaffected.
            NetworkInfo.abortScan();
            e = assertThrows(NetworkInfo.NetworkScanException.class, () -> NetworkInfo.scanSlaves("a2bus"));
        } finally {
            NetworkInfo.resetScanAbort();
        }
        // An aborted scan ends with SCAN_CLOSING; after the reset the same scan finds all three
        // slaves.
        assertEquals(NetworkInfo.ScanOutcome.SCAN_CLOSING, e.getOutcome());
        assertEquals(3, NetworkInfo.scanSlaves("a2bus").size());
    }
}
