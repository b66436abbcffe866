/*
 * Static pass-throughs that forward data-logging setup and the PDO, mailbox and debug logging
 * switches to StaticOther.
 */
package com.calnovex.ethercat.statics;

/**
 * 其他 Core 接口（日志）
 */
public class Other {
    
    private Other() {
    }
    
    // ==================== 数据日志 ====================
    
    public static void initializeLogging() {
        // Each method forwards its argument unchanged and keeps no state of its own.
        StaticOther.initializeLogging();
    }
    
    public static void enablePDOLogging(boolean enabled) {
        StaticOther.enablePDOLogging(enabled);
    }
    
    public static void enableMailboxLogging(boolean enabled) {
        StaticOther.enableMailboxLogging(enabled);
    }
    
    public static void enableDebugLogging(boolean enabled) {
        StaticOther.enableDebugLogging(enabled);
    }
}
