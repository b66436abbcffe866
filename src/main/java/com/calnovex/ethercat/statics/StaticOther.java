/*
 * Connects the native library's logging to LogManager. initializeLogging registers one callback
 * that forwards each native log line under a category derived from its level, and one that records
 * crash notices as ERROR entries; it then turns PDO, mailbox and debug logging off. Both callbacks
 * are kept in static fields because JNA callbacks must stay strongly referenced while native code
 * holds them. The toggles call the library directly, and setSdkLogCallbackEnabled reuses the
 * stored callback, so initializeLogging must run first. readCString converts the native
 * NUL-terminated pointers into Java strings.
 */
package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

public class StaticOther {

    private static CalnovexCore.LogCallback logCallback;
    private static CalnovexCore.CrashNotifyCallback crashCallback;

    private StaticOther() {}

    public static void initializeLogging() {
        CalnovexCore lib = CalnovexCore.INSTANCE;

        logCallback = (level, message) -> {
            String msgStr = readCString(message);
            LogManager.LogCategory cat = LogManager.LogCategory.fromValue(level);
            LogManager.getInstance().addLog(cat, msgStr);
        };
        lib.SetLogCallback(logCallback);

        // Exceptions are swallowed here, so a failure while reading or logging a crash notice does
        // not propagate back through the native call.
        crashCallback = (crashCode, info) -> {
            try {
                String infoStr = readCString(info);
                LogManager.getInstance().addLog(LogManager.LogCategory.ERROR,
                        "[CRASH] " + infoStr);
            } catch (Exception ignored) {}
        };
        lib.SetCrashCallback(crashCallback);

        lib.SetPDOLogging(false);
        lib.SetMailboxLogging(false);
        lib.SetDebugLogging(false);
    }

    /**
     * Turns forwarding of native log lines into LogManager off (the callback registered by
     * initializeLogging is unset) or back on. Does nothing before initializeLogging.
     */
    public static void setSdkLogCallbackEnabled(boolean enabled) {
        if (logCallback == null) return;
        if (enabled) {
            CalnovexCore.INSTANCE.SetLogCallback(logCallback);
        } else {
            CalnovexCore.INSTANCE.UnsetLogCallback(logCallback);
        }
    }

    public static void enablePDOLogging(boolean enable) {
        CalnovexCore.INSTANCE.SetPDOLogging(enable);
    }

    public static void enableMailboxLogging(boolean enable) {
        CalnovexCore.INSTANCE.SetMailboxLogging(enable);
    }

    public static void enableDebugLogging(boolean enable) {
        CalnovexCore.INSTANCE.SetDebugLogging(enable);
    }

    /**
     * Counts bytes up to the first NUL and decodes them as UTF-8. A null pointer and an immediate
     * NUL both give "".
     */
    private static String readCString(Pointer ptr) {
        if (ptr == null || ptr == Pointer.NULL) return "";
        int len = 0;
        while (ptr.getByte(len) != 0) len++;
        if (len == 0) return "";
        byte[] data = ptr.getByteArray(0, len);
        return new String(data, StandardCharsets.UTF_8);
    }
}
