/*
 * Checks how native log lines reach LogManager. setUp initializes logging, registers a listener
 * that records each line as category plus text, and creates a master. tearDown closes the master
 * and initializes logging again, so switches changed by one test do not carry into the next. The
 * tests cover network binding messages, the debug switch, a per-master callback that takes over
 * forwarding, and what close does to that callback.
 */
package com.calnovex.ethercat.logging;

import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.statics.StaticOther;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class NativeLogTest {

    /**
     * Copy-on-write, so the list can be streamed while lines are still being added.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final LogManager.LogMessageListener listener = (cat, msg) -> lines.add(cat + " " + msg);
    private EtherCATMaster m;

    @BeforeEach
    void setUp() {
        StaticOther.initializeLogging();
        LogManager.getInstance().addMessageListener(listener);
        m = EtherCATMaster.create();
    }

    @AfterEach
    void tearDown() {
        m.close();
        LogManager.getInstance().removeMessageListener(listener);
        StaticOther.initializeLogging();
    }

    private boolean logged(String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void nativeLinesReachLogManager() {
        m.setNetwork("a2bus");
        // Adapter a2bus reports three slaves, and the expected text includes this master's own
        // index.
        assertTrue(lines.contains("MESSAGE SetNetwork: master " + m.MasterIndex + " bound to a2bus, 3 slaves"), lines.toString());
        m.setNetwork("a2nowhere");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("ERROR SetNetwork: master " + m.MasterIndex + " cannot bind")));
    }

    @Test
    void debugChannelFollowsItsSwitch() {
        m.config().loopCycle(1500);
        // Debug lines are dropped until enableDebugLogging is on; the two different cycle values
        // keep the lines of the two calls apart.
        assertFalse(logged("loop cycle 1500"));
        StaticOther.enableDebugLogging(true);
        m.config().loopCycle(2500);
        assertTrue(lines.contains("DEBUG SetMasterLoopCycleTime: master " + m.MasterIndex + " loop cycle 2500"));
    }

    @Test
    void userLogCallbackTakesOverForwarding() {
        List<String> own = new CopyOnWriteArrayList<>();
        // msg.getString(0) reads the native text the callback receives, starting at offset 0.
        m.setLogCallback((level, msg) -> own.add(msg.getString(0)));
        m.setNetwork("a2bus");
        assertTrue(own.stream().anyMatch(l -> l.contains("bound to a2bus")));
        assertFalse(logged("bound to a2bus"));

        // With the SDK callback enabled, lines reach LogManager again even though the user
        // callback is still set.
        StaticOther.setSdkLogCallbackEnabled(true);
        m.setNetwork("a2bus");
        assertTrue(logged("bound to a2bus"));
    }

    @Test
    void closeGivesForwardingBackToLogManager() {
        List<String> own = new CopyOnWriteArrayList<>();
        m.setLogCallback((level, msg) -> own.add(msg.getString(0)));
        // After close, the next master's lines reach LogManager and the closed master's callback
        // receives none of them.
        m.close();
        EtherCATMaster other = EtherCATMaster.create();
        try {
            other.setNetwork("a2bus");
        } finally {
            other.close();
        }
        assertTrue(logged("bound to a2bus"));
        assertTrue(own.isEmpty(), own.toString());
    }
}
