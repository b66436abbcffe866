package com.calnovex.ethercat;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Test side of the native stand-in: its own export CalnovexSimControl, through which tests change the
 * simulated segment (commands are listed in the headers of stubs/native/*.c).
 */
public final class SimControl {
    interface Lib extends Library {
        Lib INSTANCE = Native.load("Calnovex.Core", Lib.class);

        int CalnovexSimControl(String command);
    }

    private SimControl() {}

    /** Runs one simulation command (format arguments as in String.format); the handler's result. */
    public static int control(String format, Object... args) {
        return Lib.INSTANCE.CalnovexSimControl(String.format(format, args));
    }
}
