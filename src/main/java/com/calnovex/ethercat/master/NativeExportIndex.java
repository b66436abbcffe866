package com.calnovex.ethercat.master;

import com.sun.jna.NativeLibrary;

import java.io.File;

/**
 * 导出名解析: maps a bound method name to the export of the same name in the library file. No
 * ordinal table is kept; a name the library does not export resolves to null.
 */
final class NativeExportIndex {

    private NativeExportIndex() {}

    /** The export to bind for {@code methodName}, or null when the library does not export it. */
    static String resolveName(String methodName, File libraryFile) {
        if (methodName == null || libraryFile == null) {
            return null;
        }
        try {
            NativeLibrary.getInstance(libraryFile.getAbsolutePath()).getGlobalVariableAddress(methodName);
            return methodName;
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
    }

    /** Names the library file for error messages; never throws. */
    static String describe(File libraryFile) {
        return libraryFile == null ? "(当前进程)" : libraryFile.getAbsolutePath();
    }
}
