/*
 * Transfers files to and from slave 1 of network e0 over FoE in PRE_OP. It checks the progress and
 * busy hooks, the errors for missing files, passwords and cancelled transfers, and the mailbox
 * statistics the FoE object keeps. The first test writes a 1200-byte file and reads it back. The
 * second runs its failing cases in an order that matters, because a cancel blocks later transfers
 * until clearCancel and the statistics add up over the whole test.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.abstractions.MailboxStatistics;
import com.calnovex.ethercat.abstractions.MailboxStatus;
import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.data.EtherCATTypes.FoEErrorCode;
import com.calnovex.ethercat.master.EtherCATMaster;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FoETest {

    private EtherCATMaster master;
    private FoE foe;

    @BeforeEach
    void open() {
        master = EtherCATMaster.create();
        assertEquals(2, master.setNetwork("e0"));
        assertTrue(master.setState(EcState.PRE_OP));
        foe = master.getSlave(1).foe();
    }

    @AfterEach
    void close() {
        master.close();
    }

    /**
     * Fills byte i with i * 7 cut to a byte, so the values vary; for example index 37 gives 259,
     * stored as 3.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    @Test
    void fileWrittenIsReadBackWithProgress() {
        byte[] data = bytes(1200);
        List<int[]> progress = new ArrayList<>();
        List<FoE.FoEBusyEventArgs> busy = new ArrayList<>();
        // The hook receives the slave, the packets done, the packets in all and the percent; the
        // total is the estimate for 1200 bytes.
        foe.enableProgressHook((slave, done, entire, percent) -> progress.add(new int[] {slave, done, entire, percent}),
                foe.estimatePacketCount(data.length));
        foe.setBusyHook(busy::add);

        assertTrue(foe.upload("app.bin", data));
        assertArrayEquals(data, foe.download("app.bin"));

        // 1200 bytes go in three packets each way
        assertEquals(6, progress.size());
        // The upload reports three entries and the download three more. The first is 1 of 3, where
        // 100 * 1 / 3 cuts to 33; the last is 3 of 3 at 100.
        assertArrayEquals(new int[] {1, 1, 3, 33}, progress.get(0));
        assertArrayEquals(new int[] {1, 3, 3, 100}, progress.get(5));
        assertEquals(MailboxStatus.SUCCESS, foe.getLastStatus());
        assertEquals(2, foe.getStatistics().totalReceived);
        // the slave answers BUSY twice after the last packet of a write (foe-busy in segment-e.txt)
        assertEquals(2, busy.size());
        assertEquals(2, busy.get(1).Done);
        assertEquals(2, busy.get(1).Entire);
        assertEquals("writing flash", busy.get(1).Text);
    }

    @Test
    void missingFileWrongPasswordAndCancelGiveTheirErrors() {
        // A missing file gives null and NOT_FOUND.
        assertNull(foe.download("nothing.bin"));
        assertEquals(FoEErrorCode.NOT_FOUND, foe.getLastError());

        // secret.cfg is stored with password 0x1234
        assertNull(foe.download("secret.cfg"));
        assertEquals(FoEErrorCode.ACCESS_DENIED, foe.getLastError());
        // Uploading to the protected file without a password is refused as well.
        assertFalse(foe.upload("secret.cfg", new byte[] {1}));
        assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, foe.download("secret.cfg", 0x1234, null));

        // cancelled after its first packet: nothing is stored, and transfers fail until clearCancel
        foe.enableProgressHook((slave, done, entire, percent) -> foe.cancel(), 0);
        assertFalse(foe.upload("app.bin", bytes(1200)));
        // The hook is removed so that later transfers do not cancel themselves.
        foe.disableProgressHook();
        // The cancel still holds, so even the existing boot.bin fails, with a mailbox error.
        assertNull(foe.download("boot.bin"));
        assertEquals(MailboxStatus.MAILBOX_ERROR, foe.getLastStatus());
        assertTrue(foe.clearCancel());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, foe.download("boot.bin"));
        // app.bin was never stored, since the cancelled upload left nothing behind.
        assertNull(foe.download("app.bin"));
        assertEquals(FoEErrorCode.NOT_FOUND, foe.getLastError());

        MailboxStatistics st = foe.getStatistics();
        // The counters cover the whole test. The 2 cancelled are the cancelled upload and the
        // download refused after it. The 4 protocol errors are nothing.bin, the secret.cfg
        // download, the secret.cfg upload and app.bin.
        assertEquals(8, st.totalSent);
        assertEquals(2, st.totalCancelled);
        assertEquals(4, st.totalProtocolError);
        assertEquals(0x8001, st.lastErrorCode);
        foe.resetStatistics();
        assertEquals(0, foe.getStatistics().totalSent);
        // Resetting zeros the counters and sets the last status to PENDING.
        assertEquals(MailboxStatus.PENDING, foe.getLastStatus());
    }
}
