package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test side of area b: a master brought up on an adapter, and little-endian bytes. */
final class BSim {

    private BSim() {}

    /** Binds the master to the adapter and brings it to the state (NONE: left in INIT). */
    static void up(EtherCATMaster m, String adapter, EcState state) {
        assertTrue(m.setNetwork(adapter) > 0);
        if (state != EcState.NONE) assertTrue(m.setState(state));
    }

    static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }
}
