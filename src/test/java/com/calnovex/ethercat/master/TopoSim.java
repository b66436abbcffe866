package com.calnovex.ethercat.master;

import com.sun.jna.Library;
import com.sun.jna.Native;

/** Test side of the topology area: the stand-in's "link" and "cable" simulation commands. */
final class TopoSim {
    interface Lib extends Library {
        Lib INSTANCE = Native.load("Calnovex.Core", Lib.class);

        int CalnovexSimControl(String command);
    }

    private TopoSim() {}

    /** Runs one simulation command (format arguments as in String.format); the handler's result. */
    static int control(String format, Object... args) {
        return Lib.INSTANCE.CalnovexSimControl(String.format(format, args));
    }
}
