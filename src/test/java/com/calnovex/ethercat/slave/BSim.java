package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.sun.jna.Library;
import com.sun.jna.Native;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test side of area b: the stand-in's simulation control and a master brought up on an adapter. */
final class BSim {
    interface Lib extends Library {
        Lib INSTANCE = Native.load("Calnovex.Core", Lib.class);

        int CalnovexSimControl(String command);
    }

    private BSim() {}

    /** Runs one simulation command (format arguments as in String.format); the handler's result. */
    static int control(String format, Object... args) {
        return Lib.INSTANCE.CalnovexSimControl(String.format(format, args));
    }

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
