package com.calnovex.ethercat.slave;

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

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    @Test
    void fileWrittenIsReadBackWithProgress() {
        byte[] data = bytes(1200);
        List<int[]> progress = new ArrayList<>();
        foe.enableProgressHook((slave, done, entire, percent) -> progress.add(new int[] {slave, done, entire, percent}),
                foe.estimatePacketCount(data.length));

        assertTrue(foe.upload("app.bin", data));
        assertArrayEquals(data, foe.download("app.bin"));

        // 1200 bytes go in three packets each way
        assertEquals(6, progress.size());
        assertArrayEquals(new int[] {1, 1, 3, 33}, progress.get(0));
        assertArrayEquals(new int[] {1, 3, 3, 100}, progress.get(5));
        assertEquals(MailboxStatus.SUCCESS, foe.getLastStatus());
        assertEquals(2, foe.getStatistics().totalReceived);
    }
}
