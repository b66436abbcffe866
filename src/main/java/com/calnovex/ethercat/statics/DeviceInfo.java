/*
 * Reads identifying strings from the native core through JNA pointers and decodes each as a
 * zero-terminated ASCII string. Serial number and email fall back to an empty string when the
 * pointer is null or the read fails. The device name instead falls back to the COMPUTERNAME
 * environment variable and then to the user.name property.
 */
package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.logging.LogManager;
import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Pointer;

/**
 * 设备信息管理
 */
public class DeviceInfo {
    
    private DeviceInfo() {
    }
    
    /**
     * 获取硬件序列号
     */
    public static String getSerialNumber() {
        try {
            Pointer serialPtr = CalnovexCore.INSTANCE.GetSerialNumber();
            // Both a Java null and JNA's Pointer.NULL count as no value.
            if (serialPtr == null || serialPtr == Pointer.NULL) {
                return "";
            }
            String serial = serialPtr.getString(0, "ASCII");
            return serial != null ? serial : "";
        } catch (Exception e) {
            // Only this getter logs its failure; the other two fail silently.
            LogManager.getInstance().addLog(LogManager.LogCategory.ERROR, "获取序列号失败: " + e.getMessage());
            return "";
        }
    }
    
    /**
     * 获取设备名称
     */
    public static String getDeviceName() {
        try {
            Pointer namePtr = CalnovexCore.INSTANCE.GetDeviceName();
            if (namePtr != null && namePtr != Pointer.NULL) {
                String deviceName = namePtr.getString(0, "ASCII");
                // A name that is blank after trimming moves on to the fallbacks, but a non-blank
                // name is returned untrimmed.
                if (deviceName != null && !deviceName.trim().isEmpty()) {
                    return deviceName;
                }
            }
        } catch (Exception ignored) {}
        
        try {
            String computerName = System.getenv("COMPUTERNAME");
            if (computerName != null && !computerName.isEmpty()) {
                return computerName;
            }
        } catch (Exception ignored) {}
        
        // "Unknown" is returned only when user.name is also unset.
        return System.getProperty("user.name", "Unknown");
    }
    
    /**
     * 获取用户邮箱
     */
    public static String getUserEmail() {
        try {
            Pointer emailPtr = CalnovexCore.INSTANCE.GetUserEmail();
            if (emailPtr == null || emailPtr == Pointer.NULL) {
                return "";
            }
            String email = emailPtr.getString(0, "ASCII");
            // An empty string read from the pointer is returned as an empty string.
            return (email == null || email.isEmpty()) ? "" : email;
        } catch (Exception e) {
            return "";
        }
    }
}
