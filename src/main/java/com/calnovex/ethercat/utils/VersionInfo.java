/*
 * Reads the native core library's version record through JNA and the MD5 digest of the library
 * file on disk, and turns both into display strings. getInfo is where the native call is made, and
 * getVersionNumber and getBuildDate build on it. Successful results are kept in static fields and
 * reused. A failed version lookup is not stored, so later calls try again, whereas a failed
 * checksum is stored as N/A.
 */
package com.calnovex.ethercat.utils;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class VersionInfo {
    
    private static CalnovexCore.DllVersionInfo versionInfo = null;
    private static String versionNumber = null;
    private static String checksum = null;
    
    private VersionInfo() {}
    
    public static CalnovexCore.DllVersionInfo getInfo() {
        if (versionInfo != null) {
            return versionInfo;
        }
        
        try {
            Pointer ptr = CalnovexCore.INSTANCE.GetDllVersionInfo();
            if (ptr == null || ptr == Pointer.NULL) {
                return null;
            }
            versionInfo = new CalnovexCore.DllVersionInfo(ptr);
            return versionInfo;
        } catch (Exception e) {
            return null;
        }
    }
    
    public static String getVersionNumber() {
        if (versionNumber != null) {
            return versionNumber;
        }
        
        CalnovexCore.DllVersionInfo info = getInfo();
        if (info != null) {
            versionNumber = info.Major + "." + info.Minor + "." + info.Patch + "." + info.Build;
            return versionNumber;
        }
        
        return "0.0.0.0";
    }
    
    public static String getBuildDate() {
        CalnovexCore.DllVersionInfo info = getInfo();
        if (info != null) {
            // Not cached here, but once getInfo has succeeded its cached record means no further
            // native lookup is made.
            return info.getBuildDateString();
        }
        return "Unknown";
    }
    
    public static String getChecksum() {
        if (checksum != null) {
            return checksum;
        }
        
        try {
            // mapLibraryName adds the platform's prefix and suffix, such as lib and .so on Linux
            // or .dll on Windows, so the search looks for the real file name.
            String dllName = System.mapLibraryName("Calnovex.Core");
            String path = findFile(dllName);
            if (path == null) {
                // A missing file is cached as N/A too, so the file appearing later does not change
                // the result while the class stays loaded.
                checksum = "N/A";
                return checksum;
            }
            
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(path)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                // Streams the file in 8 KB blocks so the library is never held in memory whole;
                // read returns -1 at the end, which stops the loop.
                while ((bytesRead = fis.read(buffer)) > 0) {
                    md.update(buffer, 0, bytesRead);
                }
            }
            
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            String hex = sb.toString();
            
            int len = hex.length();
            if (len >= 9) {
                // The short code is five hex digits taken backward from the end of the 32-digit
                // digest, skipping every other one: indexes 31, 29, 27, 25 and 23. A digest ending
                // in a1b2c3d4e5 gives 54321.
                checksum = "" + hex.charAt(len - 1) + hex.charAt(len - 3) + hex.charAt(len - 5) + hex.charAt(len - 7) + hex.charAt(len - 9);
                checksum = checksum.toUpperCase();
                return checksum;
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file, is logged and falls through to the cached
            // N/A below.
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, "计算DLL校验码时出错: " + e.getMessage());
        }
        
        checksum = "N/A";
        return checksum;
    }
    
    /**
     * Looks in the working directory first, then in each jna.library.path and java.library.path
     * entry in order. The first existing file wins, and null means none was found.
     */
    private static String findFile(String filename) {
        String userDir = System.getProperty("user.dir");
        File file = new File(userDir, filename);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        
        String libPath = System.getProperty("jna.library.path", "") + File.pathSeparator
                + System.getProperty("java.library.path", "");
        for (String dir : libPath.split(File.pathSeparator)) {
            file = new File(dir, filename);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        
        return null;
    }
}
