/*
 * Static helpers over the native core's license functions; the private constructor stops
 * instantiation. One maps the core's integer status code onto the enum below. The other sends a
 * license key string to activation and turns the return code and the message buffer into a
 * two-element string array. Status lookup catches every Throwable, while activation catches only
 * Exception.
 */
package com.calnovex.ethercat.statics;

import com.calnovex.ethercat.master.CalnovexCore;

import java.nio.charset.StandardCharsets;

/**
 * 授权管理
 */
public class Authorization {
    
    private Authorization() {
    }
    
    /**
     * 授权状态枚举
     */
    public enum LicenseStatus {
        NOT_VERIFIED,        // 未验证
        VERIFYING,           // 验证中
        VERIFIED,            // 已授权
        FAILED,              // 验证失败
        EXPIRED,             // 已过期
        MACHINE_ID_MISMATCH, // 机器码不匹配
        TIME_ROLLBACK        // 检测到时间回拨
    }
    
    /**
     * 获取授权状态
     */
    public static LicenseStatus getLicenseStatus() {
        try {
            int status = CalnovexCore.INSTANCE.D_1737();
            // Codes 0 to 6 map in order onto the enum constants; any other value, such as 7 or -1,
            // falls to NOT_VERIFIED.
            return switch (status) {
                case 0 -> LicenseStatus.NOT_VERIFIED;
                case 1 -> LicenseStatus.VERIFYING;
                case 2 -> LicenseStatus.VERIFIED;
                case 3 -> LicenseStatus.FAILED;
                case 4 -> LicenseStatus.EXPIRED;
                case 5 -> LicenseStatus.MACHINE_ID_MISMATCH;
                case 6 -> LicenseStatus.TIME_ROLLBACK;
                default -> LicenseStatus.NOT_VERIFIED;
            };
        } catch (Throwable t) {
            // Catching Throwable also swallows Errors such as linkage failures, so callers get
            // NOT_VERIFIED instead of an exception.
            return LicenseStatus.NOT_VERIFIED;
        }
    }
    
    /**
     * 激活证书
     */
    public static String[] activate(String licenseKeyJson) {
        try {
            // The native call writes its message into this 512-byte buffer, bounded by the length
            // passed with it.
            byte[] msgBuffer = new byte[512];
            // A null key is sent as an empty string.
            String input = licenseKeyJson == null ? "" : licenseKeyJson;
            int success = CalnovexCore.INSTANCE.LicenseActivate(input, msgBuffer, msgBuffer.length);
            
            int msgLen = 0;
            // Scan to the first zero byte, or to the end if there is none, to find where the
            // C-style string stops; a 12-byte message followed by 0 gives msgLen 12.
            while (msgLen < msgBuffer.length && msgBuffer[msgLen] != 0) {
                msgLen++;
            }
            String message = new String(msgBuffer, 0, msgLen, java.nio.charset.StandardCharsets.UTF_8);
            // A return code of 0 means success; if the core wrote no message, a default success or
            // failure text is used.
            if (message.isEmpty()) {
                message = success == 0 ? "激活成功" : "激活失败";
            }
            
            // Element 0 is "true" or "false" and element 1 is the message.
            return new String[]{success == 0 ? "true" : "false", message};
        } catch (Exception e) {
            // Only Exception is caught here, so Errors reach the caller.
            return new String[]{"false", "激活异常: " + e.getMessage()};
        }
    }
}
