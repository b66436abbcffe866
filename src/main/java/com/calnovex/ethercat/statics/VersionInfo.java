/*
 * Reads version, build, CPU core, master instance and serial number data from the native core
 * library through static calls. Each pointer-returning call is checked for null, then read either
 * as a DllVersionInfo structure or as a UTF-8 string, and any exception turns into a fallback
 * value. No state is kept; every call queries the native side afresh.
 */
package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;

public final class VersionInfo {
    private VersionInfo() {}
    public static String getDllVersion() {
        try {
            Pointer p = CalnovexCore.INSTANCE.GetDllVersionInfo();
            // Both a Java null and JNA's Pointer.NULL mean no data, so "unknown" is returned
            // before the structure is read.
            if (p == null || p == Pointer.NULL) return "unknown";
            CalnovexCore.DllVersionInfo info = new CalnovexCore.DllVersionInfo(p);
            return info.Major + "." + info.Minor + "." + info.Patch + "." + info.Build;
        } catch (Exception e) {
            return "unknown";
        }
    }
    public static CalnovexCore.DllVersionInfo getDllVersionInfo() {
        try {
            Pointer p = CalnovexCore.INSTANCE.GetDllVersionInfo();
            if (p == null || p == Pointer.NULL) return null;
            return new CalnovexCore.DllVersionInfo(p);
        } catch (Exception e) {
            return null;
        }
    }
    public static String getApiVersion() {
        // No separate API query is made; this returns the same dotted DLL version string.
        return getDllVersion();
    }
    public static int getBuildNumber() {
        try {
            Pointer p = CalnovexCore.INSTANCE.GetDllVersionInfo();
            // -1 signals a null pointer or a failed read.
            if (p == null || p == Pointer.NULL) return -1;
            return new CalnovexCore.DllVersionInfo(p).Build;
        } catch (Exception e) {
            return -1;
        }
    }
    public static String getBuildDate() {
        try {
            Pointer p = CalnovexCore.INSTANCE.GetDllVersionInfo();
            if (p == null || p == Pointer.NULL) return "";
            return new CalnovexCore.DllVersionInfo(p).getBuildDateString();
        } catch (Exception e) {
            return "";
        }
    }
    public static int getAvailableCpuCores() {
        // Unlike the pointer-based methods, exceptions from this native call are not caught.
        return CalnovexCore.INSTANCE.GetAvailableCpuCores();
    }
    public static int getMaxMasterInstances() {
        return CalnovexCore.INSTANCE.GetMaxMasterInstances();
    }
    public static String getSerialNumber() {
        try {
            Pointer p = CalnovexCore.INSTANCE.GetSerialNumber();
            if (p == null || p == Pointer.NULL) return "";
            // Reads a NUL-terminated UTF-8 string starting at offset 0 of the returned memory.
            return p.getString(0L, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
