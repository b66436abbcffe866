/*
 * Offers static access to the native soft-realtime functions. enable and disable ask the core to
 * apply or restore settings for key 0. applyFor and onMasterBuilt record the latest positive
 * master index in activeMaster, and query reports the status for that master. Each native call is
 * wrapped so that any Throwable is logged through LogManager and turned into a fallback result
 * instead of propagating. queryStatus copies the native struct into a SoftRealtimeStatus,
 * formatting the reserved mask as hex and the reason buffer as UTF-8 text.
 */
package com.calnovex.ethercat.master;

import com.calnovex.ethercat.logging.LogManager;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class SoftRealtime {
    private static final String logPrefix = "[SoftRealtime]";
    private static final String emptyText = "(无)";

    private SoftRealtime() {
    }

    /**
     * volatile, so a master recorded on one thread is seen by query on another; while it is still
     * 0, query asks about key 0.
     */
    private static volatile short activeMaster = 0;

    public static SoftRealtimeStatus query() {
        return queryStatus(activeMaster);
    }

    public static SoftRealtimeStatus enable() {
        try {
            // A failure here is only logged; the status query that follows still runs and reports
            // what the native side returns.
            core().SoftRealtimeEnsure((short) 0, 1);
        } catch (Throwable t) {
            log(LogManager.LogCategory.ERROR,
                    "Enable 失败: " + describe(t));
        }
        // Status is read for key 0 whatever activeMaster holds.
        return queryStatus((short) 0);
    }

    public static SoftRealtimeStatus ensure() {
        return enable();
    }

    public static SoftRealtimeStatus ensureFor(int masterIndex) {
        return applyFor(masterIndex);
    }

    public static void disable() {
        try {
            core().SoftRealtimeRestore((short) 0, 1);
        } catch (Throwable t) {
            log(LogManager.LogCategory.ERROR,
                    "Disable 失败: " + describe(t));
        }
    }

    public static SoftRealtimeStatus applyFor(int masterIndex) {
        // Indexes of 0 or below become key 0, so -3 maps to 0 and 5 stays 5; the short cast wraps
        // larger values, so 70000 becomes 4464.
        short key = (short) (masterIndex > 0 ? masterIndex : 0);
        try {
            // Key 0 leaves activeMaster unchanged, so applyFor(0) does not replace a master
            // recorded earlier.
            if (key != 0) {
                // Recorded before the native call, so query targets this master even if the call
                // below throws.
                activeMaster = key;
            }
            core().SoftRealtimeEnsure(key, 0);
        } catch (Throwable t) {
            log(LogManager.LogCategory.ERROR,
                    "ApplyFor(master=" + masterIndex + ") 失败: " + describe(t));
        }
        return queryStatus(key);
    }

    /**
     * Only records indexes of 1 or more; for example, 0 or -1 leaves the remembered master as it
     * was.
     */
    static void onMasterBuilt(int masterIndex) {
        try {
            if (masterIndex >= 1) {
                activeMaster = (short) masterIndex;
            }
        } catch (Throwable t) {
            log(LogManager.LogCategory.ERROR,
                    "OnMasterBuilt 失败 (master=" + masterIndex + "): " + describe(t));
        }
    }

    public static boolean trySetThreadBasePriority(int masterIndex, int priority) {
        try {
            // Any Throwable is logged at DEBUG level and reported as false, so callers cannot tell
            // a native refusal from an exception.
            return core().SoftRealtimeSetThreadBasePriority(masterIndex, priority);
        } catch (Throwable t) {
            log(LogManager.LogCategory.DEBUG,
                    "SetThreadBasePriority 失败: " + describe(t));
            return false;
        }
    }

    private static CalnovexCore core() {
        return CalnovexCore.INSTANCE;
    }

    private static SoftRealtimeStatus queryStatus(short key) {
        try {
            CalnovexCore.SoftRealtimeNativeStatus ns = new CalnovexCore.SoftRealtimeNativeStatus();
            // The struct size goes to the native call along with the struct it fills.
            int size = ns.size();
            boolean ok = core().SoftRealtimeGetStatus(key, ns, size);
            // When the native call reports false, the fields are not read and a fixed UNSUPPORTED
            // status with PDO core -1 is returned.
            if (!ok) {
                return new SoftRealtimeStatus(
                        SoftRealtimeMode.UNSUPPORTED, false, false, false, 0,
                        emptyText, -1, "软实时状态查询失败 (native 未填充)");
            }
            return new SoftRealtimeStatus(
                    SoftRealtimeMode.fromValue(ns.Mode),
                    ns.Supported != 0,
                    ns.ProcessRealtime != 0,
                    ns.AppliedBySdk != 0,
                    ns.ReservedCoreCount,
                    hexOf(ns.ReservedMask),
                    ns.PdoCore,
                    decodeCString(ns.Reason),
                    ns.PdoThreadId,
                    ns.PdoPriority,
                    ns.ThreadPriorityApplied != 0,
                    ns.Policy);
        } catch (Throwable t) {
            // Failures are logged at WARNING and give the same UNSUPPORTED shape, with the
            // exception's class name in the reason.
            log(LogManager.LogCategory.WARNING,
                    "Query(master=" + key + ") 失败: " + describe(t));
            return new SoftRealtimeStatus(
                    SoftRealtimeMode.UNSUPPORTED, false, false, false, 0,
                    emptyText, -1,
                    "查询软实时状态失败: " + t.getClass().getSimpleName());
        }
    }

    // Writes the bytes from most to least significant
    private static String hexOf(long mask) {
        // A zero mask prints "(无)". Otherwise the output is always "0x" plus 16 digits; mask 0x3
        // prints "0x0000000000000003".
        if (mask == 0L) {
            return emptyText;
        }
        // 18 characters are "0x" plus two hex digits for each of the 8 bytes.
        StringBuilder sb = new StringBuilder(18);
        sb.append("0x");
        for (int i = 7; i >= 0; i--) {
            // For i = 7 the shift takes the top byte; 0x0102 gives 00 for each i from 7 to 2, then
            // 01 and 02.
            long b = (mask >>> (i * 8)) & 0xFFL;
            // Locale.ROOT keeps the hex digits the same in every default locale.
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }

    private static String decodeCString(byte[] buf) {
        if (buf == null) {
            return "";
        }
        int end = 0;
        // Stops at the first zero byte; a buffer with no zero byte is decoded across its whole
        // length.
        while (end < buf.length && buf[end] != 0) {
            end++;
        }
        if (end == 0) {
            return "";
        }
        return new String(buf, 0, end, StandardCharsets.UTF_8);
    }

    private static void log(LogManager.LogCategory level, String msg) {
        // Errors from logging itself are swallowed, so log can be called from the catch blocks
        // above without throwing again.
        try {
            LogManager.getInstance().addLog(level, logPrefix + " " + msg);
        } catch (Throwable ignore) {
        }
    }

    private static String describe(Throwable t) {
        if (t == null) {
            return "unknown";
        }
        String m = t.getMessage();
        // Gives, for example, "IllegalStateException: msg", or just the class name when the
        // message is null.
        return t.getClass().getSimpleName() + (m != null ? ": " + m : "");
    }
}
